package dalvizo;

import game.Animation;
import game.GameConstants;
import game.GameState;
import game.Npc;
import game.SpriteDrawer;
import game.Unit;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements GameConstants, Runnable {

    public static boolean running = false;
    private Graphics graphics;
    public Assets assets;
    MIDlet midlet = null;
    int     lineHeight = 20;
    int     viewX = 0, viewY = 0;
    public int  backgroundColor = 0xd0a460;
    boolean    needsRepaint = false;
    long    frameTime = 0;
    String  message = "";
    int     mode = 0;

    public GameCanvas(MIDlet _midlet) {
        midlet = _midlet;
        initGame();
        running = false;
        (new Thread(this)).start();
    }

    private void drawLayers(Unit unit, int bigType, int bigIndex, int team, Image[][] imageSet, short[][][] spriteData, short[][][][] actorpos, int[][] matrix0, int offsetX, int offsetY, int spriteIndex, int deltaX, int deltaY) {
        int state = -1;
        int baseX;
        int baseY;

        if (unit == null) {
            baseX = 0;
            // With no unit the base point is the view origin, so the layers are placed purely by
            // offsetX, offsetY and the given deltas.
            baseY = 320 - (0 - deltaY);
        } else {
            baseX = unit.x - deltaX;
            baseY = 320 - (unit.y - deltaY);
        }

        int[][] baseMatrix = matrix0;
        int[][] flipMatrix = matrix0;
        int[] point = new int[2];
        int[] size = new int[2];
        int[] origin = new int[2];

        for (int part = 0; part < actorpos[bigType][spriteIndex].length; part++) {
            short frameId = actorpos[bigType][spriteIndex][part][0];
            int[] offset = assets.transformPoint(spriteData[bigType][frameId], actorpos[bigType][spriteIndex][part]);
            int[] rectangle = assets.multiplyVectorShort(spriteData[bigType][frameId], actorpos[bigType][spriteIndex][part], false);
            int[] scaledSize = assets.multiplyVector(matrix0, rectangle, false);
            int[][] localMatrix = assets.toMatrix(actorpos[bigType][spriteIndex][part]);
            // The offset is negated into a y-up frame before the parent matrix rotates it, then
            // negated back afterwards so it matches screen rows again.
            offset[1] = -1 * offset[1];
            int[] rotated = assets.multiplyVector(matrix0, offset, false);
            rotated[1] = -1 * rotated[1];
            // For rotation class 7 both components get one more negation, so the rotated offset
            // flips through the origin before shiftPoint adjusts it.
            if (assets.classifyRotation(matrix0) == 7) {
                rotated[0] = -1 * rotated[0];
                rotated[1] = -1 * rotated[1];
            }

            // shiftPoint uses the box scaled by matrix0, so the clip origin follows the rotated
            // part.
            offset = assets.shiftPoint(rotated, assets.classifyRotation(matrix0), scaledSize[0], scaledSize[1]);
            rectangle = assets.multiplyVector(matrix0, rectangle, true);
            // Team 2 is drawn mirrored. The left edge becomes -(offset + width), so a part at x =
            // 5 with width 10 moves to x = -15. flipMatrix then keeps the mirror for every later
            // part in the loop.
            if (team == 2) {
                offset[0] = 0 - (offset[0] + rectangle[0]);
                flipMatrix = assets.multiplyMatrix(SpriteDrawer.rotationMatrices[4], matrix0);
            }

            short anchor = 20;
            // The part's own matrix is combined with the parent, or with the mirrored parent, so
            // the drawn transform includes both rotations.
            int transform = assets.classifyRotation(assets.multiplyMatrix(flipMatrix, localMatrix));

            // The clip is set to the part's rectangle so drawFrame cannot spill outside that
            // part's box.
            graphics.setClip(baseX + offsetX + offset[0], baseY + offsetY + offset[1], rectangle[0], rectangle[1]);
            SpriteDrawer.drawFrame(imageSet[bigIndex][spriteData[bigType][frameId][0]], spriteData[bigType][frameId][1], spriteData[bigType][frameId][2], spriteData[bigType][frameId][3], spriteData[bigType][frameId][4], baseX + offsetX + offset[0], baseY + offsetY + offset[1], anchor, transform, graphics);
        }
    }

    public void drawCharacter(Unit unit, Image[][] imageSet, short[][][] spriteData, short[][][][] actorpos, short[][][][] actorpos2, short[][][] nowframe, short[][][] armorInfo, int deltaX, int deltaY) {
        // Units whose bonus, with bit 0x80 masked off, lies in 5..39 are treated as Npc and are
        // skipped unless flags[2] is set and the unit is visible. Any other unit in that range
        // would fail the cast.
        if (((unit.bonus & ~0x80) >= 5 && (unit.bonus & ~0x80) < 40) && (!((Npc) unit).flags[2] || !((Npc) unit).visible)) {
            return;
        }

        int moveType = unit.facing_right;
        int bigType = unit.spriteType;
        int bigIndex = unit.bonus;
        int orient = unit.state;
        int state = -1;
        int baseX;
        int baseY;

        baseX = unit.x - deltaX;
        // Screen y is flipped against a 320-pixel-high view. A unit at y = 100 with deltaY = 0
        // lands at screen row 220.
        baseY = 320 - (unit.y - deltaY);

        byte nowdir = unit.facing[0];
        short nowstate = 0;
        // actorpos2 maps movement type, facing and state to a row of actorpos. Its [1] entry
        // chooses which part list gets drawn.
        nowstate = actorpos2[moveType][nowdir][orient][1];

        int[][] transformMatrix = new int[2][3];
        // flipMatrix stays null unless the unit is on team 2. In that case classifyRotation(null)
        // must return -1, so the fallback below uses the part's own matrix.
        int[][] flipMatrix = (int[][]) null;
        int[] point = new int[2];
        int[] size = new int[2];
        int layerCount;
        int partCount = layerCount = 0;

        for (int part = 0; part < actorpos[bigType][nowstate].length; part++) {
            short frameId = actorpos[bigType][nowstate][part][0];
            int partIndex = part;
            short stateCopy = nowstate;
            byte anchor = 20;
            int[] offset = assets.transformPoint(spriteData[bigType][frameId], actorpos[bigType][nowstate][partIndex]);
            int[] rectangle = assets.multiplyVectorShort(spriteData[bigType][frameId], actorpos[bigType][nowstate][partIndex], false);
            int[][] matrix = assets.toMatrix(actorpos[bigType][nowstate][partIndex]);
            if (unit.team == 2) {
                offset[0] = 0 - (offset[0] + rectangle[0]);
                flipMatrix = assets.multiplyMatrix(SpriteDrawer.rotationMatrices[4], matrix);
            }

            // For sprite type 0, parts 126 and 163 are hidden while counters[18] is nonzero. The
            // unit must then be a GameState.
            if (bigType == 0 && ((GameState) unit).counters[18] != 0 && (frameId == 126 || frameId == 163)) {
                continue;
            }

            int transform;
            // For type 0, frames 115..117 are slots rather than images. The layer set they draw is
            // chosen from the weapon table row for the unit's frameIndex plus the slot number.
            // They are drawn only while counters[18] is zero.
            if (bigType != 0 || frameId < 115 || frameId > 117) {
                transform = assets.classifyRotation(flipMatrix);
                if (transform == -1) {
                    transform = assets.classifyRotation(matrix);
                }

                graphics.setClip(baseX + offset[0], baseY + offset[1], rectangle[0], rectangle[1]);
                SpriteDrawer.drawFrame(imageSet[moveType][spriteData[bigType][frameId][0]], spriteData[bigType][frameId][1], spriteData[bigType][frameId][2], spriteData[bigType][frameId][3], spriteData[bigType][frameId][4], baseX + offset[0], baseY + offset[1], anchor, transform, graphics);
            } else if (((GameState) unit).counters[18] == 0) {
                // With a table base of 40, slot frame 116 selects layer sprite 41.
                int layerFrame = assets.weaponStatTable[((Animation) unit).frameIndex][0] + (frameId - 115);
                drawLayers(unit, unit.spriteType, unit.facing_right, unit.team, imageSet, spriteData, actorpos, matrix, offset[0], offset[1], layerFrame, deltaX, deltaY);
            }

            // The clip is reset to the full 240x320 screen after each part, so later drawing is
            // not cut to the last part's rectangle.
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xff0000);
        }
    }

    /**
     * enemies holds triples: tile x, tile y, and a packed value with the frame in the high bits
     * and the transform in the low 3 bits. A negative packed value marks an empty entry.
     */
    public void drawMapSprites(short[] enemies, Image[] monsterImages, int x0, int height3, short[][] x, Graphics g, int width, int height) {
        Graphics target = g != null ? g : graphics;
        // The camera position is in pixels, and tiles are 20 pixels. A camera at 45 starts at tile
        // 2.
        int tileX = x0 / 20;
        int tileY = height3 / 20;
        target.setClip(0, 0, width, height);
        int frame = -1;
        int drawn = 0;
        int spriteWidth = 0;
        int transform = 0;
        for (int i1 = 0; i1 < enemies.length; i1 += 3) {
            if (enemies[i1 + 2] >= 0) {
                // A packed value of 43 gives frame 5 and transform 3.
                frame = enemies[i1 + 2] >> 3;
                int spriteHeight = 0;
                transform = enemies[i1 + 2] & 7;
                // Codes 5 and 7 are swapped, so the stored transform numbering differs from
                // drawFrame's numbering for these two codes.
                if (transform == 5) {
                    transform = 7;
                } else if (transform == 7) {
                    transform = 5;
                }

                // odd transforms are rotated by 90 degrees, so width and height swap
                if (transform % 2 == 1) {
                    spriteWidth = x[frame][4];
                    spriteHeight = x[frame][3];
                } else {
                    spriteWidth = x[frame][3];
                    spriteHeight = x[frame][4];
                }

                // Sprites lying completely outside the visible tile window are culled. An extra
                // row is allowed at the top.
                if (enemies[i1] + spriteWidth / 20 < tileX || enemies[i1] > tileX + width / 20 || enemies[i1 + 1] + spriteHeight / 20 < tileY || enemies[i1 + 1] > tileY + height / 20 + 1) {
                    continue;
                }

                // Anchor 36 is BOTTOM|LEFT, so the tile's screen row is the sprite's bottom edge.
                // This matches the flipped y axis.
                SpriteDrawer.drawFrame(monsterImages[x[frame][0]], x[frame][1], x[frame][2], x[frame][3], x[frame][4], enemies[i1] * 20 - x0, height - (enemies[i1 + 1] * 20 - height3), 36, transform, target);
            }
        }
    }

    /**
     * g and alpha are ignored. The image is always tiled onto this canvas's own graphics.
     */
    public void drawImage(Graphics g, int alpha, Image image, int x, int y, int width, int height) {
        tileImage(image, x, y, width, height);
    }

    public void drawLine(int x2, int y2, int x3, int y3, int rgbValue, int x, int height3) {
        // The previous colour is restored, so callers keep their own colour. The clip is not
        // restored, though, and stays at the full screen.
        int savedColor = graphics.getColor();
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(rgbValue);
        graphics.drawLine(x2 - x, 320 - (y2 - height3), x3 - x, 320 - (y3 - height3));
        graphics.setColor(savedColor);
    }

    public void drawItemMenu(Image[][] imageSet, short[] playerItems, short[][] gladiatorStats, short[][][] itemParams, short[][][][] itemEnchantGfx, short[][][][] enchantSymbol, int[] menuInt, int dialogState, int[] menuMode, int[] layout, int bigState, int chosen, Animation unit) {
        graphics.setFont(smallFont);

        drawSprites(imageSet[44], itemEnchantGfx[44][75], 0, 0, 0, itemParams[44], 1, 0, 0);

        drawSprites(imageSet[44], itemEnchantGfx[44][37], 11, 6, 0, itemParams[44], 1, 0, 0);
        drawSprites(imageSet[44], itemEnchantGfx[44][37], 11, 269, 0, itemParams[44], 1, 0, 0);
        drawSprites(imageSet[44], itemEnchantGfx[44][84], 12, 41, 0, itemParams[44], 1, 0, 0);

        graphics.setColor(0x000000);
        if (menuMode[dialogState] == 2) {
            graphics.drawString("请选择要更换的武器", 120, 12, Graphics.TOP | Graphics.HCENTER);
        } else if (menuMode[dialogState] == 3) {
            graphics.drawString("请选择要更换的项链", 120, 12, Graphics.TOP | Graphics.HCENTER);
        }

        graphics.setColor(0xffffff);
        graphics.drawString("按5键确定,右软键跳过", 120, 275, Graphics.TOP | Graphics.HCENTER);

        int[][] itemTable = assets.effectTimers;
        short[][] weaponStats = assets.weaponStatTable;
        int[][][] armorStats = assets.monsterSprites;
        int[][] enchantColors = assets.spawnPositions;
        String[][] itemNames = assets.tooltipText;
        int row = 0;
        int column = 0;
        int page = 0;
        int maxEnchants = 6;
        int tabIndex = 0;
        int cursor = 0;
        int scroll = 0;
        int selected = 0;
        int focus = 0;
        int count = 0;
        int total = 0;
        int offsetX = 0;
        int offsetY = 0;

        int[][] slotPositions = new int[][]{
                {17, 25},
                {17, 54},
                {17, 84},
                {133, 54},
                {133, 84}
        };

        int x = 20;
        int y = 120 - 23 + 8;
        int valueOffset = 47;
        if (menuMode[dialogState] == 2 || menuMode[dialogState] == 3) {
        }

        //武器详细资料
        int category;
        int itemOffset;
        int itemIndex;
        short quality;
        if (menuMode[dialogState] == 2) {
            // Each inventory entry takes 7 shorts: id, count, quality, then enchant slots starting
            // at offset 3. The id divided by 100 gives the category.
            itemOffset = menuInt[2] * 7;
            category = playerItems[itemOffset] / 100;
            if (playerItems[itemOffset + 1] > 0) {
                // The item index is the id minus the category's rangeSteps base.
                itemIndex = playerItems[itemOffset] - rangeSteps[category];
                quality = playerItems[itemOffset + 2];

                graphics.setColor(0);
                graphics.drawString("武器: ", x, y, Graphics.TOP | Graphics.LEFT);
                // Each item takes three entries in the effect table: icon, background colour and
                // name colour.
                graphics.setColor(itemTable[category][itemIndex * 3 + 2]);
                graphics.drawString(itemNames[category][itemIndex], x + valueOffset, y, Graphics.TOP | Graphics.LEFT);

                graphics.setColor(0);
                graphics.drawString("攻击:", x, y + 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("" + assets.getItemValue(itemOffset, playerItems, 1), x + valueOffset, y + 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("属性:", x, y + 1 * lineHeight, Graphics.TOP | Graphics.LEFT);
                if (weaponStats[itemIndex][8] == 0) {
                    graphics.drawString("火焰伤害", x + valueOffset, y + 1 * lineHeight, Graphics.TOP | Graphics.LEFT);
                } else if (weaponStats[itemIndex][8] == 1) {
                    graphics.drawString("冰冻伤害", x + valueOffset, y + 1 * lineHeight, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawString("物理伤害", x + valueOffset, y + 1 * lineHeight, Graphics.TOP | Graphics.LEFT);
                }
                graphics.drawString("特性:" + assets.skillDescriptions[playerItems[itemOffset]], x, y + 6 * lineHeight, Graphics.TOP | Graphics.LEFT);

                graphics.drawString("附魔:", x, y + 3 * lineHeight, Graphics.TOP | Graphics.LEFT);
                int enchantCount = weaponStats[itemIndex][5];
                // iconRow is computed but never used.
                int iconRow = (itemIndex - rangeSteps[category]) * 3;
                for (int slot = 0; slot < enchantCount; slot++) {
                    int enchantType = playerItems[itemOffset + (slot + 3)] / 100;
                    int enchantLevel = playerItems[itemOffset + (slot + 3)] % 100;
                    // An enchant level of 0 means an empty slot and draws grey. Otherwise the
                    // level is 1-based into the colour row.
                    if (enchantLevel < 1) {
                        graphics.setColor(0x9E9E9E);
                    } else {
                        graphics.setColor(enchantColors[enchantType][enchantLevel - 1]);
                    }
                    graphics.fillRect(x + valueOffset, y + 3 * lineHeight + slot * lineHeight, 20, 20);
                    // This tests only the first enchant slot, so every slot gets an icon and text
                    // if slot 0 is set.
                    if (playerItems[itemOffset + 3] > 0) {
                        SpriteDrawer.drawFrame(imageSet[46][itemParams[46][codeIds[enchantType]][0]], itemParams[46][codeIds[enchantType]][1], itemParams[46][codeIds[enchantType]][2], itemParams[46][codeIds[enchantType]][3], itemParams[46][codeIds[enchantType]][4], x + valueOffset, y + 3 * lineHeight + slot * lineHeight, 20, 0, graphics);
                        graphics.setColor(0);
                        graphics.drawString(assets.dialogText[enchantType][enchantLevel], x + valueOffset + 24, y + 3 * lineHeight + slot * lineHeight, Graphics.TOP | Graphics.LEFT);
                    } else {
                        SpriteDrawer.drawFrame(imageSet[46][itemParams[46][0][0]], itemParams[46][0][1], itemParams[46][0][2], itemParams[46][0][3], itemParams[46][0][4], x + valueOffset, y + 3 * lineHeight + slot * lineHeight, 20, 0, graphics);
                    }
                }
            } else {
                graphics.setColor(0);
                graphics.drawString("武器: ", x, y, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("攻击:", x, y + 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("属性:", x, y + 1 * lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("特性:", x, y + 6 * lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("附魔:", x, y + 3 * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        } else if (menuMode[dialogState] == 3) {
            itemOffset = menuInt[2] * 7;
            category = playerItems[itemOffset] / 100;
            if (playerItems[itemOffset + 1] > 0) {
                itemIndex = playerItems[itemOffset] - rangeSteps[category];
                quality = playerItems[itemOffset + 2];
                graphics.setColor(0);
                graphics.drawString("项链: ", x, y, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(itemNames[category][itemIndex], x + valueOffset, y, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("防御: ", x, y + lineHeight, Graphics.TOP | Graphics.LEFT);
                // The displayed defence is the base table value plus the quality bonus from
                // getBodyBox.
                graphics.drawString("" + (armorStats[category][itemIndex][0] + assets.getBodyBox(itemIndex, quality)), x + valueOffset, y + lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("火耐: ", x, y + 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("" + armorStats[category][itemIndex][1], x + valueOffset, y + 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("冰耐: ", x, y + 3 * lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("" + armorStats[category][itemIndex][2], x + valueOffset, y + 3 * lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("特性: ", x, y + 4 * lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(assets.armorDescriptions[itemIndex], x + valueOffset, y + 4 * lineHeight, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setColor(0);
                graphics.drawString("项链: ", x, y, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("防御: ", x, y + lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("火耐: ", x, y + 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("冰耐: ", x, y + 3 * lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("特性: ", x, y + 4 * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }

        //行囊
        int gridIndex = (menuInt[2] / layout[1] - layout[2]) * layout[1];
        for (int cell = 0; cell < layout[1] * layout[3]; cell++) {
            int gridOffset = gridIndex * 7;
            // Entries with a count of zero leave their cell blank.
            if (playerItems[gridOffset + 1] > 0) {
                int gridCategory = playerItems[gridOffset] / 100;
                int iconId = itemTable[gridCategory][(playerItems[gridOffset] - rangeSteps[gridCategory]) * 3];
                graphics.setColor(itemTable[gridCategory][(playerItems[gridOffset] - rangeSteps[gridCategory]) * 3 + 1]);
                graphics.fillRect(24 + cell % layout[1] * 22, 53 + cell / layout[1] * 22, 20, 20);
                SpriteDrawer.drawFrame(imageSet[46][itemParams[46][iconId][0]], itemParams[46][iconId][1], itemParams[46][iconId][2], itemParams[46][iconId][3], itemParams[46][iconId][4], 24 + cell % layout[1] * 22, 53 + cell / layout[1] * 22, 20, 0, graphics);
            }
            gridIndex++;
        }

        //角色贴图
        drawUnitPreview(unit, 0, layout[0] * 22, layout[2] * 22, imageSet, itemParams, itemEnchantGfx, enchantSymbol);

        //对话框
        x = 42;
        y = 110;
        int w = 162;
        int h = 86;
        // When bigState is above 0, a confirm dialog is drawn over the menu.
        if (bigState > 0) {
            drawImage(graphics, 0, Assets.buttonImages[0], 0, 0, 240, 320);

            graphics.setColor(0xae8650);
            graphics.fillRect(x, y, w, h);
            drawSprites(imageSet[44], itemEnchantGfx[44][65], x, y, 0, itemParams[44], 1, 0, 0);
        }

        //是否
        graphics.setColor(0);
        if (bigState == 2 || bigState == 3) {
            // The selection marker moves to "yes" when chosen is 1 and to "no" otherwise.
            drawSprites(imageSet[44], itemEnchantGfx[44][56], (chosen == 1 ? 57 : 120), 161, 0, itemParams[44], 1, 0, 0);
            graphics.drawString("是否更换?", 120, y + 23, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("是", x + 45, y + 51, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("否", x + 108, y + 51, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
