package dalvizo;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import game.Animation;
import game.GameConstants;
import game.SpriteDrawer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the game's menu screens onto the shared Graphics field g, which must be set before any
 * draw method runs. Screen coordinates assume a 240x320 display.
 */
public class GameCanvas extends Canvas implements GameConstants, Runnable {
    private Graphics g;
    public GameWorld state;
    int lineHeight = 20;

    public void drawEquipmentPanel(Image[][] sheets, short[] armorLevel, short[][] buttonStates, short[][][] sprites, short[][][][] sequenceTable, short[][][][] framePositions,
                                   int[] sharedVariable, int cursorSlot, int[] itemSTime, int[] buttonDownTime, int playerCharacterTotal, int playerDirection, Animation characterController) {
        g.setFont(smallFont);
        drawSprites(sheets[44], sequenceTable[44][75], 0, 0, 0, sprites[44], 1, 0, 0);
        g.setColor(0);
        int panelX = 0;
        int x = 0;
        int y = 6;
        int slotCol = 0;
        int slotRow = 0;
        int cursorX = 0;
        int plyerSkill = 0;
        int animeID = 0;
        int itemCount = 0;
        int itemTier = 0;
        int offsetX = 0;
        int offsetY = 0;
        int[][] slotDynmnHeights = new int[][]{{17, 25}, {17, 54}, {17, 84}, {133, 54}, {133, 84}};
        // inventory entries are 7 shorts wide
        int itemBasicInfoHead = sharedVariable[2] * 7;
        // An inventory id divided by 100 gives its category, e.g. id 203 gives category 2. That
        // category indexes buttonStates, rangeSteps and the per-category display tables.
        int itemBasicInfoNow = armorLevel[itemBasicInfoHead] / 100;
        // Index 1 of an entry acts as a count or presence flag. When it is zero or below, the
        // selected cell is empty and the panel lists everything equipped instead of comparing two
        // items.
        if (armorLevel[itemBasicInfoHead + 1] > 0) {
            // currently equipped item of the selected item's category
            drawSprites(sheets[44], sequenceTable[44][33], 13, y, 0, sprites[44], 1, 0, 0);
            // A negative id in slot 0 means nothing is equipped in this category, so only the
            // frame is drawn on the left side.
            if (buttonStates[itemBasicInfoNow][0] >= 0) {
                // Subtracting the category base turns a global id into an index within its
                // category. For example, 203 minus a base of 200 gives index 3.
                int equippedIndex = buttonStates[itemBasicInfoNow][0] - rangeSteps[itemBasicInfoNow];
                short equippedLevel = buttonStates[itemBasicInfoNow][2];
                // itemDisplayInfo holds three ints per item: the icon, the background colour and
                // the name colour. This reads the third one.
                g.setColor(state.itemDisplayInfo[itemBasicInfoNow][equippedIndex * 3 + 2]);
                g.drawString(state.tooltipText[itemBasicInfoNow][equippedIndex], 22, y + 6, 20);
                g.setColor(0);
                if (itemBasicInfoNow == 0) {
                    // Column 8 of a weapon row picks the colour of the attack line: 0 and 1 each
                    // get their own colour, and any other value draws in black.
                    if (state.weaponStatTable[equippedIndex][8] == 0) {
                        g.setColor(16391692);
                    } else if (state.weaponStatTable[equippedIndex][8] == 1) {
                        g.setColor(6087164);
                    } else {
                        g.setColor(0);
                    }
                    g.drawString("攻击: " + (GameWorld.player.unlockedTiers[0] + state.getStatBonus(0, GameWorld.player.buttonStates[0])), 17, y + 6 + lineHeight, 20);
                    g.setColor(0);
                    g.drawString("魔法: ", 17, y + 6 + 2 * lineHeight, 20);
                    // Column 5 of a weapon row is the number of gem sockets. Socket values start
                    // at buttonStates index 3, so at most three sockets fit the layout shown.
                    for (int slot = 0; slot < state.weaponStatTable[equippedIndex][5]; slot++) {
                        if (buttonStates[itemBasicInfoNow][3 + slot] == 0) {
                            g.setColor(10395294);
                        } else {
                            // A socket value packs the gem kind times 100 plus its tier. For
                            // example, 512 means kind 5, tier 12. Because tiers start at 1, the
                            // colour lookup uses tier - 1.
                            animeID = buttonStates[itemBasicInfoNow][3 + slot] / 100;
                            int tier = buttonStates[itemBasicInfoNow][3 + slot] % 100;
                            g.setColor(state.spawnPositions[animeID][tier - 1]);
                        }
                        // Sockets are 20 px squares placed 27 px apart, starting at x = 21 on the
                        // left side.
                        g.fillRect(21 + slot * 27, 81, 20, 20);
                        if (buttonStates[itemBasicInfoNow][3 + slot] > 0) {
                            SpriteDrawer.drawFrame(sheets[46][sprites[46][codeIds[animeID]][0]], sprites[46][codeIds[animeID]][1], sprites[46][codeIds[animeID]][2], sprites[46][codeIds[animeID]][3], sprites[46][codeIds[animeID]][4], 21 + slot * 27, 81, 20, 0, g);
                        } else {
                            SpriteDrawer.drawFrame(sheets[46][sprites[46][0][0]], sprites[46][0][1], sprites[46][0][2], sprites[46][0][3], sprites[46][0][4], 21 + slot * 27, 81, 20, 0, g);
                        }
                    }
                } else {
                    g.drawString("防御:" + (state.monsterSprites[itemBasicInfoNow][equippedIndex][0] + state.getArmorBonus(equippedIndex, equippedLevel)), 12, y + 6 + lineHeight, 20);
                    g.drawString("火耐:" + state.monsterSprites[itemBasicInfoNow][equippedIndex][1], 12, y + 6 + 2 * lineHeight, 20);
                    g.drawString("冰耐:" + state.monsterSprites[itemBasicInfoNow][equippedIndex][2], 12, y + 6 + 3 * lineHeight, 20);
                }
            }
            drawSprites(sheets[44], sequenceTable[44][56], 109, 33, 0, sprites[44], 1, 0, 0);
            drawSprites(sheets[44], sequenceTable[44][56], 109, 64, 0, sprites[44], 1, 0, 0);
            // the selected inventory item
            int selectedIndex = armorLevel[itemBasicInfoHead] - rangeSteps[itemBasicInfoNow];
            short selectedLevel = armorLevel[itemBasicInfoHead + 2];
            drawSprites(sheets[44], sequenceTable[44][33], 137, y, 0, sprites[44], 1, 0, 0);
            g.setColor(state.itemDisplayInfo[itemBasicInfoNow][selectedIndex * 3 + 2]);
            g.drawString(state.tooltipText[itemBasicInfoNow][selectedIndex], 146, y + 6, 20);
            g.setColor(0);
            if (itemBasicInfoNow == 0) {
                if (state.weaponStatTable[selectedIndex][8] == 0) {
                    g.setColor(16391692);
                } else if (state.weaponStatTable[selectedIndex][8] == 1) {
                    g.setColor(6087164);
                } else {
                    g.setColor(0);
                }
                g.drawString("攻击: " + (state.weaponStatTable[selectedIndex][6] + state.getStatBonus(itemBasicInfoHead, armorLevel)), 141, y + 6 + lineHeight, 20);
                g.drawString("魔法: ", 141, y + 6 + 2 * lineHeight, 20);
                for (int slot = 0; slot < state.weaponStatTable[selectedIndex][5]; slot++) {
                    if (armorLevel[itemBasicInfoHead + 3 + slot] == 0) {
                        g.setColor(10395294);
                    } else {
                        animeID = armorLevel[itemBasicInfoHead + 3 + slot] / 100;
                        int tier = armorLevel[itemBasicInfoHead + 3 + slot] % 100;
                        g.setColor(state.spawnPositions[animeID][tier - 1]);
                    }
                    g.fillRect(145 + slot * 27, 81, 20, 20);
                    if (armorLevel[itemBasicInfoHead + 3 + slot] > 0) {
                        SpriteDrawer.drawFrame(sheets[46][sprites[46][codeIds[animeID]][0]], sprites[46][codeIds[animeID]][1], sprites[46][codeIds[animeID]][2], sprites[46][codeIds[animeID]][3], sprites[46][codeIds[animeID]][4], 145 + slot * 27, 81, 20, 0, g);
                    } else {
                        SpriteDrawer.drawFrame(sheets[46][sprites[46][0][0]], sprites[46][0][1], sprites[46][0][2], sprites[46][0][3], sprites[46][0][4], 145 + slot * 27, 81, 20, 0, g);
                    }
                }
            } else {
                g.drawString("防御:" + (state.monsterSprites[itemBasicInfoNow][selectedIndex][0] + state.getArmorBonus(selectedIndex, selectedLevel)), 137, y + 6 + lineHeight, 20);
                g.drawString("火耐:" + state.monsterSprites[itemBasicInfoNow][selectedIndex][1], 137, y + 6 + 2 * lineHeight, 20);
                g.drawString("冰耐:" + state.monsterSprites[itemBasicInfoNow][selectedIndex][2], 137, y + 6 + 3 * lineHeight, 20);
            }
        } else {
            // empty slot selected: list everything equipped
            drawSprites(sheets[44], sequenceTable[44][34], 11, y, 0, sprites[44], 1, 0, 0);
            g.setColor(0);
            // While this loop runs, itemBasicInfoNow is overwritten with each equipped item's
            // category, so it no longer refers to the selected cell after the loop.
            for (int slot = 0; slot < buttonStates.length; slot++) {
                // This test uses the category left over from the previous iteration. It is not the
                // category of the slot being checked.
                if (buttonStates[slot][0] - rangeSteps[itemBasicInfoNow] >= 0) {
                    itemBasicInfoNow = buttonStates[slot][0] / 100;
                    int infoBase = (buttonStates[slot][0] - rangeSteps[itemBasicInfoNow]) * 3;
                    g.setColor(state.itemDisplayInfo[itemBasicInfoNow][infoBase + 2]);
                    // slotDynmnHeights gives the icon position for each of the five categories.
                    // The item name is drawn 22 px to the right of the icon.
                    g.drawString(state.tooltipText[itemBasicInfoNow][buttonStates[slot][0] - rangeSteps[itemBasicInfoNow]], slotDynmnHeights[itemBasicInfoNow][0] + 22, slotDynmnHeights[itemBasicInfoNow][1], 20);
                    g.setColor(state.itemDisplayInfo[itemBasicInfoNow][infoBase + 1]);
                    g.fillRect(slotDynmnHeights[itemBasicInfoNow][0], slotDynmnHeights[itemBasicInfoNow][1], 20, 20);
                    SpriteDrawer.drawFrame(sheets[46][sprites[46][state.itemDisplayInfo[itemBasicInfoNow][infoBase]][0]], sprites[46][state.itemDisplayInfo[itemBasicInfoNow][infoBase]][1], sprites[46][state.itemDisplayInfo[itemBasicInfoNow][infoBase]][2], sprites[46][state.itemDisplayInfo[itemBasicInfoNow][infoBase]][3], sprites[46][state.itemDisplayInfo[itemBasicInfoNow][infoBase]][4], slotDynmnHeights[itemBasicInfoNow][0], slotDynmnHeights[itemBasicInfoNow][1], 20, 0, g);
                }
            }
            int[][] slotAnchor = new int[][]{{139, 25}, {169, 25}, {199, 25}};
            // Slot 0 holds the weapon, and its socket count decides how many of the three anchors
            // are drawn. The raw id in buttonStates[0][0] is used directly as the weapon row, with
            // no base subtracted.
            for (int slot = 0; slot < state.weaponStatTable[buttonStates[0][0]][5]; slot++) {
                if (buttonStates[0][3 + slot] == 0) {
                    g.setColor(10395294);
                } else {
                    animeID = buttonStates[0][3 + slot] / 100;
                    int tier = buttonStates[0][3 + slot] % 100;
                    g.setColor(state.spawnPositions[animeID][tier - 1]);
                }
                g.fillRect(slotAnchor[slot][0], slotAnchor[slot][1], 20, 20);
                if (buttonStates[0][3 + slot] > 0) {
                    SpriteDrawer.drawFrame(sheets[46][sprites[46][codeIds[animeID]][0]], sprites[46][codeIds[animeID]][1], sprites[46][codeIds[animeID]][2], sprites[46][codeIds[animeID]][3], sprites[46][codeIds[animeID]][4], slotAnchor[slot][0], slotAnchor[slot][1], 20, 0, g);
                } else {
                    SpriteDrawer.drawFrame(sheets[46][sprites[46][0][0]], sprites[46][0][1], sprites[46][0][2], sprites[46][0][3], sprites[46][0][4], slotAnchor[slot][0], slotAnchor[slot][1], 20, 0, g);
                }
            }
        }
        g.setColor(0);
        drawSprites(sheets[44], sequenceTable[44][1], x + 11, y + 108, 0, sprites[44], 1, 0, 0);
        // visible page of the inventory grid
        int itemIndex = (sharedVariable[2] / buttonDownTime[1] - buttonDownTime[2]) * buttonDownTime[1];
        for (int cell = 0; cell < buttonDownTime[1] * buttonDownTime[3]; cell++) {
            int entry = itemIndex * 7;
            if (armorLevel[entry + 1] > 0) {
                int category = armorLevel[entry] / 100;
                int icon = state.itemDisplayInfo[category][(armorLevel[entry] - rangeSteps[category]) * 3];
                g.setColor(state.itemDisplayInfo[category][(armorLevel[entry] - rangeSteps[category]) * 3 + 1]);
                // Cells are 22 px apart in both directions. The column comes from cell % columns
                // and the row from cell / columns.
                g.fillRect(x + 24 - 2 + cell % buttonDownTime[1] * 22, y + 114 + 5 + cell / buttonDownTime[1] * 22, 20, 20);
                SpriteDrawer.drawFrame(sheets[46][sprites[46][icon][0]], sprites[46][icon][1], sprites[46][icon][2], sprites[46][icon][3], sprites[46][icon][4], x + 24 - 2 + cell % buttonDownTime[1] * 22, y + 114 + 5 + cell / buttonDownTime[1] * 22, 20, 0, g);
            }
            itemIndex++;
        }
        // The cursor is placed on the grid from buttonDownTime[0] (column) and [2] (row), 22 px
        // per cell.
        drawCharacter(characterController, 0, buttonDownTime[0] * 22, buttonDownTime[2] * 22, sheets, sprites, sequenceTable, framePositions);
        drawSprites(sheets[44], sequenceTable[44][38], 11, 247, 0, sprites[44], 1, 0, 0);
        g.setColor(0);
        int[] activeSkillItems = state.lootChances();
        int shownCount = 0;
        int lineCount = 0;
        // Each active set bonus prints a header line. If its required piece count is above 1, the
        // count and "件" are added to the header. Every further label in menuLabels2 is then drawn
        // as its own line, indented past the header's width.
        for (int k = 0; k < activeSkillItems.length; k++) {
            if (activeSkillItems[k] >= 0) {
                int widthOffset;
                // Element 0 of a label row must be a numeric string, or parseInt throws
                // NumberFormatException.
                if (Integer.parseInt(state.menuLabels2[activeSkillItems[k]][0]) > 1) {
                    g.drawString(state.statusMessages[activeSkillItems[k] / 2] + state.menuLabels2[activeSkillItems[k]][0] + "件 : ", 29, 256 + lineCount * lineHeight, 20);
                    widthOffset = smallFont.stringWidth(state.statusMessages[activeSkillItems[k] / 2] + state.menuLabels2[activeSkillItems[k]][0] + "件 : ");
                } else {
                    g.drawString(state.statusMessages[activeSkillItems[k] / 2] + " : ", 29, 256 + lineCount * lineHeight, 20);
                    widthOffset = smallFont.stringWidth(state.statusMessages[activeSkillItems[k] / 2] + " : ");
                }
                int b = 0;
                while (b < state.menuLabels2[activeSkillItems[k]].length - 1) {
                    g.drawString(state.menuLabels2[activeSkillItems[k]][b + 1], widthOffset + 29, 256 + lineCount * lineHeight, 20);
                    b++;
                    lineCount++;
                }
            }
        }
        int boundaryBoxX = 42;
        int boundaryBoxY = 110;
        int boundaryBoxWidth = 162;
        int boundaryBoxHeight = 86;
        // playerCharacterTotal selects the dialog to show: 0 shows none, 1 asks to confirm the
        // swap, and 2 reports that the swap is done. The backdrop and box are drawn for any value
        // above 0.
        if (playerCharacterTotal > 0) {
            drawImage(g, 0, GameWorld.buttonImages[0], 0, 0, 240, 320);
            g.setColor(11437648);
            g.fillRect(boundaryBoxX, boundaryBoxY, boundaryBoxWidth, boundaryBoxHeight);
            drawSprites(sheets[44], sequenceTable[44][65], boundaryBoxX, boundaryBoxY, 0, sprites[44], 1, 0, 0);
        }
        g.setColor(0);
        if (playerCharacterTotal == 1) {
            // Moves the cursor sprite to x 40 when playerDirection is 1 ("是", yes), and to x 123
            // otherwise ("否", no).
            drawSprites(sheets[44], sequenceTable[44][56], playerDirection == 1 ? 40 : 123, 161, 0, sprites[44], 1, 0, 0);
            g.drawString("是否更换?", 120, boundaryBoxY + 23, 17);
            g.drawString("是", boundaryBoxX + 45, boundaryBoxY + 51, 17);
            g.drawString("否", boundaryBoxX + 108, boundaryBoxY + 51, 17);
        } else if (playerCharacterTotal == 2) {
            g.drawString("装备更换完成!", boundaryBoxX + (boundaryBoxWidth >> 1), boundaryBoxY + (boundaryBoxHeight >> 1), 33);
        }
    }

    public void drawNewGameConfirm(Image[][] sheets, short[][][][] framePositionTable, short[][][][] sequenceTable, short[][][] sprites, short[] activeObstacles, int[] userItemNums, int frame, int index, int selected) {
        g.setFont(smallFont);
        // The clip is reset first, because earlier draws may leave a smaller clip in place.
        g.setClip(0, 0, 240, 320);
        SpriteDrawer.fillRect(0, 0, 240, 320, 0, g);
        drawSprites(sheets[44], sequenceTable[44][75], 0, 0, 0, sprites[44], 1, 0, 0);
        // Restricts the animated title frame to a 200x280 inset. The clip must be restored to the
        // full screen afterwards so the overlay and characters are not cut off.
        g.setClip(20, 20, 200, 280);
        drawSprites(sheets[47], sequenceTable[47][frame], 0, 0, 0, sprites[47], 1, 0, 0);
        g.setClip(0, 0, 240, 320);
        drawSprites(sheets[48], sequenceTable[48][0], 0, 0, 0, sprites[48], 1, 0, 0);
        drawCharacter(GameWorld.cameraFocus, 4, 0, 0, sheets, sprites, sequenceTable, framePositionTable);
        drawCharacter(GameWorld.cameraFocus, 5, 0, 0, sheets, sprites, sequenceTable, framePositionTable);
        // The type icon frame is 9 plus the position of userItemNums[0] within itemTypeIds.
        drawSprites(sheets[48], sequenceTable[48][9 + SpriteDrawer.findTypeIndex(userItemNums[0], itemTypeIds)], 120, 287, 0, sprites[48], 1, 0, 0);
        int boundaryBoxX = 42;
        int boundaryBoxY = 110;
        int boundaryBoxWidth = 162;
        int boundaryBoxHeight = 86;
        if (index == 1) {
            drawImage(g, 0, GameWorld.buttonImages[0], 0, 0, 240, 320);
            g.setColor(11437648);
            g.fillRect(boundaryBoxX, boundaryBoxY, boundaryBoxWidth, boundaryBoxHeight);
            g.setColor(0);
            drawSprites(sheets[44], sequenceTable[44][42], boundaryBoxX, boundaryBoxY, 0, sprites[44], 1, 0, 0);
            g.drawString("新游戏会清除存档!", boundaryBoxX + (boundaryBoxWidth >> 1), boundaryBoxY + 3 + (boundaryBoxHeight >> 1) - lineHeight, 33);
            g.drawString("确定新游戏吗!", boundaryBoxX + (boundaryBoxWidth >> 1), boundaryBoxY + (boundaryBoxHeight >> 1) + 3, 33);
            // The cursor sits at x 60 when selected is 1 ("是", yes), and at x 123 otherwise.
            drawSprites(sheets[44], sequenceTable[44][56], selected == 1 ? 60 : 123, 161, 0, sprites[44], 1, 0, 0);
            g.drawString("是", 87, 161, 20);
            g.drawString("否", 150, 161, 20);
        }
    }

    public void drawTitleBackground(Image[][] sheets, short[][][][] framePositionTable, short[][][][] sequenceTable, short[][][] sprites, short[] activeObstacles,
                                    int[] userItemNums, int state) {
        g.setClip(0, 0, 240, 320);
        drawSprites(sheets[44], sequenceTable[44][75], 0, 0, 0, sprites[44], 1, 0, 0);
        drawSprites(sheets[47], sequenceTable[47][state], 240 / 2, 320 / 2, 0, sprites[47], 1, 0, 0);
    }

    public void fillTranslucentRect(int alpha, int rgb, int x, int y, int w, int h) {
        // Lists the rectangle's four corners as separate x and y arrays in clockwise order, in the
        // form fillPolygon expects.
        int[][] packet = new int[][]{{x, w + x, w + x, x}, {y, y, h + y, h + y}};
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The clip starts at the origin and is w by h in size, so a rectangle drawn away from 0,0
        // can be clipped partly or completely.
        g.setClip(0, 0, w, h);
        // Only a partial alpha needs DirectGraphics' ARGB polygon fill. Alpha 255 falls through to
        // a plain opaque fillRect, and alpha 0 or below draws nothing.
        if (alpha < 255 && alpha > 0) {
            // Alpha is placed in the top byte. For example, alpha 128 with rgb 0x000000 gives
            // 0x80000000. rgb must fit in 24 bits, because higher bits would carry into the alpha
            // byte.
            int realColor = ((alpha & 0xFF) << 24) + rgb;
            dg.fillPolygon(packet[0], 0, packet[1], 0, packet[0].length, realColor);
            return;
        }
        if (alpha > 0) {
            g.setColor(rgb);
            g.fillRect(x, y, w, h);
        }
    }

    public void drawCenteredLines(String[] msgs, int x, int y, int color) {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.setFont(smallFont);
        for (int i = 0; i < msgs.length; ++i) {
            // The block is centred vertically on y. With 3 lines at a line height of 20, the first
            // line starts at y-20, then y and y+20. Anchor 17 centres each line horizontally on x.
            drawOutlinedString(msgs[i], x, y - (msgs.length >> 1) * lineHeight + i * lineHeight, 17, g, smallFont, 0, color);
        }
    }
}
