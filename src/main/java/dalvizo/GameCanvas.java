/*
 * Runs the game on a full-screen 240x320 MIDP canvas. The constructor builds the Assets state
 * object and starts a thread whose run loop calls state.update, handles two timed screens,
 * repaints, calls state.endFrame and stretches each pass to at least 80 ms. paint keeps the
 * Graphics it receives in the graphics field, clears the screen to black and hands control to
 * state.render; the draw methods write through that field, so they work only while it holds a
 * Graphics. Key events set per-key levels kept in state and pass the code on to
 * state.handleCommand. Sprites share one model: module rows give an image index and a source
 * rectangle, frames list parts that each name a module with an offset and transform, and
 * animations map an action and step to a frame. World positions become screen positions by
 * subtracting the camera and flipping y against the 320-pixel height.
 */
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
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Font;
import game.Util;
import javax.microedition.io.ConnectionNotFoundException;

/**
 * Implementing GameConstants lets the draw code use smallFont, itemNames, menuLabels, rangeSteps
 * and enchantIconModules without a prefix; Runnable supplies the loop that the constructor starts
 * on its own thread.
 */
public class GameCanvas extends Canvas implements GameConstants, Runnable {

    /**
     * Static, so one value is shared by every GameCanvas in the VM. run checks it once per pass;
     * once it is true the loop ends and notifyDestroyed is called on the MIDlet.
     */
    public static boolean exitRequested = false;
    /**
     * Assigned only in paint, from the Graphics the platform passes in. It is null until the first
     * paint, so a draw method that touches it before then fails with NullPointerException.
     */
    private Graphics graphics;
    /**
     * Holds the game tables, player data, key levels and screen stacks. It is created in initGame
     * with this canvas passed in, and almost every draw method reads lookups such as itemInfo,
     * equipmentTable and gameVars from it.
     */
    public Assets state;
    MIDlet midlet = null;
    /**
     * Row spacing in pixels for stacked text. Most layouts place row n at a base y plus n *
     * lineHeight, so 20 puts the third row 40 pixels below the first.
     */
    int     lineHeight = 20;
    int     viewX = 0, viewY = 0;
    /**
     * Used as the letter colour of outlined headings in the help and settings screens, where black
     * is passed as the outline colour.
     */
    public int  backgroundColor = 0xd0a460;
    boolean    needsRepaint = false;
    long    frameTime = 0;
    String  message = "";
    int     mode = 0;

    /**
     * Order matters here: the MIDlet is stored and the state is built before the thread starts,
     * because run calls state.update at once and midlet.notifyDestroyed when it ends.
     */
    public GameCanvas(MIDlet _midlet) {
        midlet = _midlet;
        initGame();
        // Cleared after initGame and just before the loop thread starts. Because the flag is
        // static, a true value left by an earlier canvas would otherwise end the new loop on its
        // first check.
        exitRequested = false;
        (new Thread(this)).start();
    }

    /**
     * Draws the parts of one frame after composing each part with parentMatrix, so a layer can
     * hang on a host part. drawCharacter passes a weapon frame with the host part's matrix;
     * drawDetailPanel passes a null unit with transformMatrices[0]. offsetX and offsetY shift
     * every part, team 2 mirrors the parts horizontally, and sheetIndex picks the row of imageSet
     * that the module images come from.
     */
    private void drawLayers(Unit unit, int spriteType, int sheetIndex, int team, Image[][] imageSet, short[][][] modules, short[][][][] frames, int[][] parentMatrix, int offsetX, int offsetY, int frameIndex, int deltaX, int deltaY) {
        int baseX;
        int baseY;

        if (unit == null) {
            baseX = 0;
            // A null unit anchors at screen x 0 and y 320 + deltaY. With deltaY 0 that is the
            // bottom edge, so offsetY has to lift the parts onto the screen; drawDetailPanel
            // passes -228, which puts the anchor at y 92.
            baseY = 320 - (0 - deltaY);
        } else {
            baseX = unit.x - deltaX;
            baseY = 320 - (unit.y - deltaY);
        }

        // Starts as the parent matrix so unmirrored parts use it unchanged. For team 2 it is
        // replaced on every part by transformMatrices[4] times the parent.
        int[][] flipMatrix = parentMatrix;

        for (int part = 0; part < frames[spriteType][frameIndex].length; part++) {
            short moduleId = frames[spriteType][frameIndex][part][0];
            // offset is the part's position from transformPoint and rectangle its unscaled size.
            // scaledSize is that size run through the parent matrix, and it is used only for the
            // shiftPoint call below.
            int[] offset = this.state.transformPoint(modules[spriteType][moduleId], frames[spriteType][frameIndex][part]);
            int[] rectangle = this.state.multiplyVectorShort(modules[spriteType][moduleId], frames[spriteType][frameIndex][part], false);
            int[] scaledSize = this.state.multiplyVector(parentMatrix, rectangle, false);
            int[][] localMatrix = this.state.toMatrix(frames[spriteType][frameIndex][part]);
            // The y component is negated before and after the multiply by the parent matrix. The
            // rotation is therefore applied with y pointing the opposite way from the screen's
            // downward y, and the result is then turned back.
            offset[1] = -1 * offset[1];
            int[] rotated = this.state.multiplyVector(parentMatrix, offset, false);
            rotated[1] = -1 * rotated[1];
            // When the parent matrix classifies as code 7, both components are negated once more
            // before the clip origin is worked out.
            if (this.state.classifyRotation(parentMatrix) == 7) {
                rotated[0] = -1 * rotated[0];
                rotated[1] = -1 * rotated[1];
            }

            // shiftPoint uses the box scaled by parentMatrix, so the clip origin follows the rotated
            // part.
            offset = this.state.shiftPoint(rotated, this.state.classifyRotation(parentMatrix), scaledSize[0], scaledSize[1]);
            // The size is multiplied by the parent again, this time with the flag set to true.
            // This result, not scaledSize, becomes the clip width and height below and the width
            // that the team 2 mirror subtracts.
            rectangle = this.state.multiplyVector(parentMatrix, rectangle, true);
            // Mirroring moves the part's left edge to -(x + width). A part at x 5 that is 10 wide
            // ends up spanning -15 to -5.
            if (team == 2) {
                offset[0] = 0 - (offset[0] + rectangle[0]);
                flipMatrix = this.state.multiplyMatrix(SpriteDrawer.transformMatrices[4], parentMatrix);
            }

            short anchor = Graphics.TOP | Graphics.LEFT;
            // The drawing transform is classified from the mirror-or-parent matrix times the
            // part's own matrix. Parent rotation, mirroring and the part's own transform therefore
            // reach drawRegion as one code.
            int transform = this.state.classifyRotation(this.state.multiplyMatrix(flipMatrix, localMatrix));

            // The clip is set to exactly the part's box so drawRegion cannot paint outside it. It
            // stays set when the method returns.
            graphics.setClip(baseX + offsetX + offset[0], baseY + offsetY + offset[1], rectangle[0], rectangle[1]);
            SpriteDrawer.drawRegion(imageSet[sheetIndex][modules[spriteType][moduleId][0]], modules[spriteType][moduleId][1], modules[spriteType][moduleId][2], modules[spriteType][moduleId][3], modules[spriteType][moduleId][4], baseX + offsetX + offset[0], baseY + offsetY + offset[1], anchor, transform, graphics);
        }
    }

    /**
     * Draws a unit in world space. animations[animationSet][facing][frame][1] picks the frame, and
     * each of its parts is placed relative to the unit position minus the camera deltas, with y
     * flipped against the 320-pixel screen. Team 2 units are mirrored. For sprite type 0, some
     * modules are skipped or replaced by weapon layers.
     */
    public void drawCharacter(Unit unit, Image[][] imageSet, short[][][] modules, short[][][][] frames, short[][][][] animations, short[][][] bodyRects, short[][][] hitRects, int deltaX, int deltaY) {
        // Units whose unitType, with bit 0x80 masked off, lies in 5..39 are treated as Npc and are
        // skipped unless flags[2] is set and the unit is inPlay. Any other unit in that range
        // would fail the cast.
        if (((unit.unitType & ~0x80) >= 5 && (unit.unitType & ~0x80) < 40) && (!((Npc) unit).flags[2] || !((Npc) unit).inPlay)) {
            return;
        }

        // animationSet picks the animations table and also the row of imageSet that module images
        // come from (see the drawRegion call). spriteType picks the modules and frames tables.
        int moveType = unit.animationSet;
        int spriteType = unit.spriteType;
        int frame = unit.frame;
        int baseX;
        int baseY;

        // Camera to screen: a unit at world (130, 200) with deltas (100, 0) lands at screen x 30
        // and y 320 - 200 = 120.
        baseX = unit.x - deltaX;
        baseY = 320 - (unit.y - deltaY);

        // Only the first facing entry is used as the direction index.
        byte facing = unit.facing[0];
        short frameIndex = 0;
        // animations maps movement type, facing and state to a row of frames. Its [1] entry
        // chooses which part list gets drawn.
        frameIndex = animations[moveType][facing][frame][1];

        // Left null for units not on team 2. The transform choice below falls back to the part's
        // own matrix whenever classifyRotation reports -1.
        int[][] flipMatrix = null;

        for (int part = 0; part < frames[spriteType][frameIndex].length; part++) {
            short moduleId = frames[spriteType][frameIndex][part][0];
            byte anchor = Graphics.TOP | Graphics.LEFT;
            int[] offset = this.state.transformPoint(modules[spriteType][moduleId], frames[spriteType][frameIndex][part]);
            int[] rectangle = this.state.multiplyVectorShort(modules[spriteType][moduleId], frames[spriteType][frameIndex][part], false);
            int[][] matrix = this.state.toMatrix(frames[spriteType][frameIndex][part]);
            // Team 2 is drawn mirrored: the part's x offset becomes -(x + width), and the mirror
            // matrix transformMatrices[4] is folded into its transform, as in drawLayers and
            // drawSprites.
            if (unit.team == 2) {
                offset[0] = 0 - (offset[0] + rectangle[0]);
                flipMatrix = this.state.multiplyMatrix(SpriteDrawer.transformMatrices[4], matrix);
            }

            // Sprite type 0 is cast to GameState here, so only GameState units may carry that
            // sprite type. While counters[18] is non-zero, modules 126 and 163 are left out.
            if (spriteType == 0 && ((GameState) unit).counters[18] != 0 && (moduleId == 126 || moduleId == 163)) {
                continue;
            }

            int transform;
            // For type 0, frames 115..117 are slots rather than images. The layer set they draw is
            // chosen from the weapon table row of the unit's equipped weapon plus the slot number.
            // They are drawn only while counters[18] is zero.
            if (spriteType != 0 || moduleId < 115 || moduleId > 117) {
                transform = this.state.classifyRotation(flipMatrix);
                if (transform == -1) {
                    transform = this.state.classifyRotation(matrix);
                }

                // Each part is clipped to its own box before drawing, so a module never paints
                // outside its rectangle.
                graphics.setClip(baseX + offset[0], baseY + offset[1], rectangle[0], rectangle[1]);
                SpriteDrawer.drawRegion(imageSet[moveType][modules[spriteType][moduleId][0]], modules[spriteType][moduleId][1], modules[spriteType][moduleId][2], modules[spriteType][moduleId][3], modules[spriteType][moduleId][4], baseX + offset[0], baseY + offset[1], anchor, transform, graphics);
            } else if (((GameState) unit).counters[18] == 0) {
                // Worked example: if the equipped weapon's table row starts with 40 and this slot
                // is module 116, layer frame 41 is drawn. The host part's matrix and offset become
                // the parent matrix and shift for drawLayers.
                int layerFrame = this.state.equipmentTable[((GameState) unit).equippedGear[0][0]][0] + (moduleId - 115);
                drawLayers(unit, unit.spriteType, unit.animationSet, unit.team, imageSet, modules, frames, matrix, offset[0], offset[1], layerFrame, deltaX, deltaY);
            }

            // The clip is reset after every part, including layer slots, so the next part and any
            // later drawing start from the full 240x320 screen.
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xff0000);
        }
    }

    /**
     * tiles holds triples: tile x, tile y, and a packed value with the frame in the high bits
     * and the transform in the low 3 bits. A negative packed value marks an empty entry.
     */
    public void drawMapSprites(short[] tiles, Image[] images, int cameraX, int cameraY, short[][] frames, Graphics g, int width, int height) {
        // A null g draws onto the canvas Graphics field; otherwise the given Graphics is used,
        // such as one obtained from an off-screen image.
        Graphics target = g != null ? g : graphics;
        // Tiles are 20 pixels square, so a camera x of 130 sits in tile column 6. The cull test
        // below compares tile coordinates against this cell.
        int tileX = cameraX / 20;
        int tileY = cameraY / 20;
        target.setClip(0, 0, width, height);
        int frame = -1;
        int spriteWidth = 0;
        int transform = 0;
        // Entries are read three at a time, and tiles[i + 2] is read for every step, so the array
        // length is expected to be a multiple of 3.
        for (int i = 0; i < tiles.length; i += 3) {
            // A packed value of 43 gives frame 5 and transform code 3. Any negative value skips
            // the entry.
            if (tiles[i + 2] >= 0) {
                frame = tiles[i + 2] >> 3;
                int spriteHeight = 0;
                transform = tiles[i + 2] & 7;
                // Codes 5 and 7 are swapped between the map data and drawRegion; the other six
                // codes pass through unchanged.
                if (transform == 5) {
                    transform = 7;
                } else if (transform == 7) {
                    transform = 5;
                }

                // odd transforms are rotated by 90 degrees, so width and height swap
                if (transform % 2 == 1) {
                    spriteWidth = frames[frame][4];
                    spriteHeight = frames[frame][3];
                } else {
                    spriteWidth = frames[frame][3];
                    spriteHeight = frames[frame][4];
                }

                // Culling works in whole tiles. With width 240 the view spans 12 tile columns from
                // tileX, and vertically one extra row is allowed past the bottom. The sprite size
                // divided by 20 widens the test, so a sprite that overlaps the view's edge is
                // still drawn.
                if (tiles[i] + spriteWidth / 20 < tileX || tiles[i] > tileX + width / 20 || tiles[i + 1] + spriteHeight / 20 < tileY || tiles[i + 1] > tileY + height / 20 + 1) {
                    continue;
                }

                // The anchor is BOTTOM|LEFT, so the tile's screen row is the sprite's bottom edge.
                // This matches the flipped y axis.
                SpriteDrawer.drawRegion(images[frames[frame][0]], frames[frame][1], frames[frame][2], frames[frame][3], frames[frame][4], tiles[i] * 20 - cameraX, height - (tiles[i + 1] * 20 - cameraY), Graphics.BOTTOM | Graphics.LEFT, transform, target);
            }
        }
    }

    /**
     * Repeats the image across the given rectangle through tileImage, which also leaves the clip
     * set to that rectangle.
     */
    public void drawImage(Graphics g, int alpha, Image image, int x, int y, int width, int height) {
        tileImage(image, x, y, width, height);
    }

    /**
     * Converts both endpoints from world to screen with the same camera offset and y flip as the
     * sprite code, so a point at the camera's height maps to y 320.
     */
    public void drawLine(int startX, int startY, int endX, int endY, int rgbValue, int cameraX, int cameraY) {
        int savedColor = graphics.getColor();
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(rgbValue);
        graphics.drawLine(startX - cameraX, 320 - (startY - cameraY), endX - cameraX, 320 - (endY - cameraY));
        // The caller's colour is restored. The clip is left at full screen.
        graphics.setColor(savedColor);
    }

    /**
     * Draws the screen for picking a replacement weapon (menuMode 2) or necklace (menuMode 3). It
     * shows detail rows for the item at cursor[2], a page of the inventory grid, the cursor
     * animation and an optional yes/no popup. playerItems holds 7-short records: id, count,
     * quality, then enchant sockets from slot 3.
     */
    public void drawItemMenu(Image[][] imageSet, short[] playerItems, short[][] equipped, short[][][] modules, short[][][][] frames, short[][][][] animations, int[] cursor, int dialogState, int[] menuMode, int[] layout, int popupState, int chosen, Animation cursorAnimation) {
        graphics.setFont(smallFont);

        // Frame 75 of sheet 44 at the origin is the full menu background, which most screens here
        // draw first.
        drawSprites(imageSet[44], frames[44][75], 0, 0, 0, modules[44], 1, 0, 0);

        drawSprites(imageSet[44], frames[44][37], 11, 6, 0, modules[44], 1, 0, 0);
        drawSprites(imageSet[44], frames[44][37], 11, 269, 0, modules[44], 1, 0, 0);
        drawSprites(imageSet[44], frames[44][84], 12, 41, 0, modules[44], 1, 0, 0);

        graphics.setColor(0x000000);
        // The heading asks the player to choose a weapon to change in mode 2 and a necklace in
        // mode 3; other modes draw no heading.
        if (menuMode[dialogState] == 2) {
            graphics.drawString("请选择要更换的武器", 120, 12, Graphics.TOP | Graphics.HCENTER);
        } else if (menuMode[dialogState] == 3) {
            graphics.drawString("请选择要更换的项链", 120, 12, Graphics.TOP | Graphics.HCENTER);
        }

        graphics.setColor(0xffffff);
        // The white footer says key 5 confirms and the right soft key skips.
        graphics.drawString("按5键确定,右软键跳过", 120, 275, Graphics.TOP | Graphics.HCENTER);

        int[][] itemTable = this.state.itemDisplay;
        short[][] weaponStats = this.state.equipmentTable;
        int[][][] armorStats = this.state.equipmentStats;
        int[][] enchantColors = this.state.enchantColors;
        String[][] itemNames = this.state.equipmentNames;

        int x = 20;
        // Detail rows start at y 105 and step by lineHeight. For weapons the order is name,
        // element, attack, enchant sockets from row 3, and trait on row 6.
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
            // Inventory records are 7 shorts wide, so cursor slot 3 starts at short 21.
            itemOffset = cursor[2] * 7;
            category = playerItems[itemOffset] / 100;
            // A count above zero marks an occupied cell. An empty cell draws only the labels in
            // the else branch.
            if (playerItems[itemOffset + 1] > 0) {
                itemIndex = playerItems[itemOffset] - rangeSteps[category];
                quality = playerItems[itemOffset + 2];

                graphics.setColor(0);
                graphics.drawString("武器: ", x, y, Graphics.TOP | Graphics.LEFT);
                // itemTable keeps three ints per item, and the third is the name colour.
                graphics.setColor(itemTable[category][itemIndex * 3 + 2]);
                graphics.drawString(itemNames[category][itemIndex], x + valueOffset, y, Graphics.TOP | Graphics.LEFT);

                graphics.setColor(0);
                graphics.drawString("攻击:", x, y + 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
                // Attack comes from calcAttackByMode, called with this record's offset and mode 1.
                graphics.drawString("" + this.state.calcAttackByMode(itemOffset, playerItems, 1), x + valueOffset, y + 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("属性:", x, y + 1 * lineHeight, Graphics.TOP | Graphics.LEFT);
                // Column 8 of the weapon row selects the damage text: 0 fire, 1 ice, anything else
                // physical.
                if (weaponStats[itemIndex][8] == 0) {
                    graphics.drawString("火焰伤害", x + valueOffset, y + 1 * lineHeight, Graphics.TOP | Graphics.LEFT);
                } else if (weaponStats[itemIndex][8] == 1) {
                    graphics.drawString("冰冻伤害", x + valueOffset, y + 1 * lineHeight, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawString("物理伤害", x + valueOffset, y + 1 * lineHeight, Graphics.TOP | Graphics.LEFT);
                }
                // The trait text is looked up by the raw item id, not by the category-relative
                // index used for the name.
                graphics.drawString("特性:" + this.state.skillDescriptions[playerItems[itemOffset]], x, y + 6 * lineHeight, Graphics.TOP | Graphics.LEFT);

                graphics.drawString("附魔:", x, y + 3 * lineHeight, Graphics.TOP | Graphics.LEFT);
                // Column 5 gives how many sockets to draw, one per lineHeight row starting at row
                // 3.
                int enchantCount = weaponStats[itemIndex][5];
                for (int slot = 0; slot < enchantCount; slot++) {
                    // Socket values pack type and level as type * 100 + level, so 205 is type 2 at
                    // level 5. A level below 1 draws the grey 0x9E9E9E backing.
                    int enchantType = playerItems[itemOffset + (slot + 3)] / 100;
                    int enchantLevel = playerItems[itemOffset + (slot + 3)] % 100;
                    if (enchantLevel < 1) {
                        graphics.setColor(0x9E9E9E);
                    } else {
                        graphics.setColor(enchantColors[enchantType][enchantLevel - 1]);
                    }
                    graphics.fillRect(x + valueOffset, y + 3 * lineHeight + slot * lineHeight, 20, 20);
                    // A filled socket draws its type's icon and the effect text for its level. An
                    // empty one draws module 0 of sheet 46 as the blank socket.
                    if (playerItems[itemOffset + (slot + 3)] > 0) {
                        SpriteDrawer.drawRegion(imageSet[46][modules[46][enchantIconModules[enchantType]][0]], modules[46][enchantIconModules[enchantType]][1], modules[46][enchantIconModules[enchantType]][2], modules[46][enchantIconModules[enchantType]][3], modules[46][enchantIconModules[enchantType]][4], x + valueOffset, y + 3 * lineHeight + slot * lineHeight, Graphics.TOP | Graphics.LEFT, 0, graphics);
                        graphics.setColor(0);
                        graphics.drawString(this.state.enchantEffects[enchantType][enchantLevel], x + valueOffset + 24, y + 3 * lineHeight + slot * lineHeight, Graphics.TOP | Graphics.LEFT);
                    } else {
                        SpriteDrawer.drawRegion(imageSet[46][modules[46][0][0]], modules[46][0][1], modules[46][0][2], modules[46][0][3], modules[46][0][4], x + valueOffset, y + 3 * lineHeight + slot * lineHeight, Graphics.TOP | Graphics.LEFT, 0, graphics);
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
            itemOffset = cursor[2] * 7;
            category = playerItems[itemOffset] / 100;
            if (playerItems[itemOffset + 1] > 0) {
                itemIndex = playerItems[itemOffset] - rangeSteps[category];
                quality = playerItems[itemOffset + 2];
                graphics.setColor(0);
                graphics.drawString("项链: ", x, y, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(itemNames[category][itemIndex], x + valueOffset, y, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("防御: ", x, y + lineHeight, Graphics.TOP | Graphics.LEFT);
                // Defence is the base value in column 0 plus calcCost for this index and the
                // record's quality. Fire and ice resistances are shown as stored.
                graphics.drawString("" + (armorStats[category][itemIndex][0] + this.state.calcCost(itemIndex, quality)), x + valueOffset, y + lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("火耐: ", x, y + 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("" + armorStats[category][itemIndex][1], x + valueOffset, y + 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("冰耐: ", x, y + 3 * lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("" + armorStats[category][itemIndex][2], x + valueOffset, y + 3 * lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("特性: ", x, y + 4 * lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(this.state.armorDescriptions[itemIndex], x + valueOffset, y + 4 * lineHeight, Graphics.TOP | Graphics.LEFT);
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
        int gridIndex = (cursor[2] / layout[1] - layout[2]) * layout[1];
        // The page starts at record (cursor[2] / layout[1] - layout[2]) * layout[1]: cursor 13, 5
        // columns and screen row 1 give record 5. layout[1] * layout[3] cells are drawn 22 pixels
        // apart from (24, 53), occupied ones only. gridIndex advances on empty cells too, so
        // positions stay aligned.
        for (int cell = 0; cell < layout[1] * layout[3]; cell++) {
            int gridOffset = gridIndex * 7;
            if (playerItems[gridOffset + 1] > 0) {
                int gridCategory = playerItems[gridOffset] / 100;
                int iconId = itemTable[gridCategory][(playerItems[gridOffset] - rangeSteps[gridCategory]) * 3];
                graphics.setColor(itemTable[gridCategory][(playerItems[gridOffset] - rangeSteps[gridCategory]) * 3 + 1]);
                graphics.fillRect(24 + cell % layout[1] * 22, 53 + cell / layout[1] * 22, 20, 20);
                SpriteDrawer.drawRegion(imageSet[46][modules[46][iconId][0]], modules[46][iconId][1], modules[46][iconId][2], modules[46][iconId][3], modules[46][iconId][4], 24 + cell % layout[1] * 22, 53 + cell / layout[1] * 22, Graphics.TOP | Graphics.LEFT, 0, graphics);
            }
            gridIndex++;
        }

        //角色贴图
        drawCharacter(cursorAnimation, 0, layout[0] * 22, layout[2] * 22, imageSet, modules, frames, animations);

        //对话框
        x = 42;
        y = 110;
        int w = 162;
        int h = 86;
        // When popupState is above 0, a confirm dialog is drawn over the menu.
        if (popupState > 0) {
            // The popup first covers the whole screen by tiling buttonImages[0], then fills the
            // 162x86 box at (42, 110) and draws frame 65 over it.
            drawImage(graphics, 0, Assets.buttonImages[0], 0, 0, 240, 320);

            graphics.setColor(0xae8650);
            graphics.fillRect(x, y, w, h);
            drawSprites(imageSet[44], frames[44][65], x, y, 0, modules[44], 1, 0, 0);
        }

        //是否
        graphics.setColor(0);
        // States 2 and 3 ask whether to change. chosen 1 puts the marker at x 57, near 是 (yes);
        // any other value puts it at x 120, near 否 (no).
        if (popupState == 2 || popupState == 3) {
            drawSprites(imageSet[44], frames[44][56], (chosen == 1 ? 57 : 120), 161, 0, modules[44], 1, 0, 0);
            graphics.drawString("是否更换?", 120, y + 23, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("是", x + 45, y + 51, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("否", x + 108, y + 51, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws the game's menu screens onto the shared Graphics field graphics, which must be set before any
     * draw method runs. Screen coordinates assume a 240x320 display.
     */

    public void drawEquipmentPanel(Image[][] sheets, short[] playerItems, short[][] equipped, short[][][] modules, short[][][][] frames, short[][][][] animations,
                                   int[] cursor, int cursorSlot, int[] itemSTime, int[] layout, int popupState, int chosen, Animation cursorAnimation) {
        // When the selected cell holds an item, two items are compared side by side: the equipped
        // piece of the same category on the left from x 13, and the selected piece on the right
        // from x 137. An empty cell instead lists every equipped piece. The inventory page,
        // cursor, active set bonuses and a popup follow in both cases.
        graphics.setFont(smallFont);
        drawSprites(sheets[44], frames[44][75], 0, 0, 0, modules[44], 1, 0, 0);
        graphics.setColor(0);
        int x = 0;
        int y = 6;
        int enchantType = 0;
        // Icon positions indexed by category. The empty-cell view draws each equipped piece's icon
        // at its category's position, with the name to the right.
        int[][] slotPositions = new int[][]{{17, 25}, {17, 54}, {17, 84}, {133, 54}, {133, 84}};
        // inventory entries are 7 shorts wide
        int itemOffset = cursor[2] * 7;
        // An inventory id divided by 100 gives its category, e.g. id 203 gives category 2. That
        // category indexes equipped, rangeSteps and the per-category display tables.
        int itemCategory = playerItems[itemOffset] / 100;
        if (playerItems[itemOffset + 1] > 0) {
            // currently equipped item of the selected item's category
            drawSprites(sheets[44], frames[44][33], 13, y, 0, modules[44], 1, 0, 0);
            // A negative equipped id means nothing is worn in that category, and the left column
            // stays blank apart from its frame.
            if (equipped[itemCategory][0] >= 0) {
                int equippedIndex = equipped[itemCategory][0] - rangeSteps[itemCategory];
                short equippedLevel = equipped[itemCategory][2];
                graphics.setColor(state.itemDisplay[itemCategory][equippedIndex * 3 + 2]);
                graphics.drawString(state.equipmentNames[itemCategory][equippedIndex], 22, y + 6, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0);
                if (itemCategory == 0) {
                    // The attack text is tinted by the weapon's element: column 8 value 0 gives
                    // 0xFA1E0C and 1 gives 0x5CE1FC, the same pair that drawStatPanel uses.
                    if (state.equipmentTable[equippedIndex][8] == 0) {
                        graphics.setColor(16391692);
                    } else if (state.equipmentTable[equippedIndex][8] == 1) {
                        graphics.setColor(6087164);
                    } else {
                        graphics.setColor(0);
                    }
                    // The worn weapon's attack is the player's counters[0] plus calcAttackBasic
                    // over the equipped record. GameWorld.player is cast to Animation to reach
                    // counters.
                    graphics.drawString("攻击: " + (((Animation) GameWorld.player).counters[0] + state.calcAttackBasic(0, GameWorld.player.equippedGear[0])), 17, y + 6 + lineHeight, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0);
                    graphics.drawString("魔法: ", 17, y + 6 + 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
                    // Column 5 of a weapon row is the number of gem sockets. Socket values start
                    // at equipped index 3, so at most three sockets fit the layout shown.
                    for (int slot = 0; slot < state.equipmentTable[equippedIndex][5]; slot++) {
                        // A zero socket value draws the grey backing 10395294 (0x9E9E9E) and the
                        // blank socket icon.
                        if (equipped[itemCategory][3 + slot] == 0) {
                            graphics.setColor(10395294);
                        } else {
                            enchantType = equipped[itemCategory][3 + slot] / 100;
                            int tier = equipped[itemCategory][3 + slot] % 100;
                            graphics.setColor(state.enchantColors[enchantType][tier - 1]);
                        }
                        // Sockets sit 27 pixels apart at y 81, so three fit between x 21 and x 95.
                        graphics.fillRect(21 + slot * 27, 81, 20, 20);
                        if (equipped[itemCategory][3 + slot] > 0) {
                            SpriteDrawer.drawRegion(sheets[46][modules[46][enchantIconModules[enchantType]][0]], modules[46][enchantIconModules[enchantType]][1], modules[46][enchantIconModules[enchantType]][2], modules[46][enchantIconModules[enchantType]][3], modules[46][enchantIconModules[enchantType]][4], 21 + slot * 27, 81, Graphics.TOP | Graphics.LEFT, 0, graphics);
                        } else {
                            SpriteDrawer.drawRegion(sheets[46][modules[46][0][0]], modules[46][0][1], modules[46][0][2], modules[46][0][3], modules[46][0][4], 21 + slot * 27, 81, Graphics.TOP | Graphics.LEFT, 0, graphics);
                        }
                    }
                } else {
                    // Non-weapon categories show defence (base plus calcCost for the worn level),
                    // then fire and ice resistance, on three rows.
                    graphics.drawString("防御:" + (state.equipmentStats[itemCategory][equippedIndex][0] + state.calcCost(equippedIndex, equippedLevel)), 12, y + 6 + lineHeight, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("火耐:" + state.equipmentStats[itemCategory][equippedIndex][1], 12, y + 6 + 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("冰耐:" + state.equipmentStats[itemCategory][equippedIndex][2], 12, y + 6 + 3 * lineHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Two frame-56 markers at x 109 sit between the columns on the first two stat rows.
            drawSprites(sheets[44], frames[44][56], 109, 33, 0, modules[44], 1, 0, 0);
            drawSprites(sheets[44], frames[44][56], 109, 64, 0, modules[44], 1, 0, 0);
            // the selected inventory item
            int selectedIndex = playerItems[itemOffset] - rangeSteps[itemCategory];
            short selectedLevel = playerItems[itemOffset + 2];
            drawSprites(sheets[44], frames[44][33], 137, y, 0, modules[44], 1, 0, 0);
            graphics.setColor(state.itemDisplay[itemCategory][selectedIndex * 3 + 2]);
            graphics.drawString(state.equipmentNames[itemCategory][selectedIndex], 146, y + 6, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0);
            if (itemCategory == 0) {
                if (state.equipmentTable[selectedIndex][8] == 0) {
                    graphics.setColor(16391692);
                } else if (state.equipmentTable[selectedIndex][8] == 1) {
                    graphics.setColor(6087164);
                } else {
                    graphics.setColor(0);
                }
                // The selected weapon's attack adds column 6 of its row to calcAttackBasic over
                // its inventory record.
                graphics.drawString("攻击: " + (state.equipmentTable[selectedIndex][6] + state.calcAttackBasic(itemOffset, playerItems)), 141, y + 6 + lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("魔法: ", 141, y + 6 + 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
                for (int slot = 0; slot < state.equipmentTable[selectedIndex][5]; slot++) {
                    if (playerItems[itemOffset + 3 + slot] == 0) {
                        graphics.setColor(10395294);
                    } else {
                        enchantType = playerItems[itemOffset + 3 + slot] / 100;
                        int tier = playerItems[itemOffset + 3 + slot] % 100;
                        graphics.setColor(state.enchantColors[enchantType][tier - 1]);
                    }
                    // The selected item's sockets use the same layout, shifted to x 145.
                    graphics.fillRect(145 + slot * 27, 81, 20, 20);
                    if (playerItems[itemOffset + 3 + slot] > 0) {
                        SpriteDrawer.drawRegion(sheets[46][modules[46][enchantIconModules[enchantType]][0]], modules[46][enchantIconModules[enchantType]][1], modules[46][enchantIconModules[enchantType]][2], modules[46][enchantIconModules[enchantType]][3], modules[46][enchantIconModules[enchantType]][4], 145 + slot * 27, 81, Graphics.TOP | Graphics.LEFT, 0, graphics);
                    } else {
                        SpriteDrawer.drawRegion(sheets[46][modules[46][0][0]], modules[46][0][1], modules[46][0][2], modules[46][0][3], modules[46][0][4], 145 + slot * 27, 81, Graphics.TOP | Graphics.LEFT, 0, graphics);
                    }
                }
            } else {
                graphics.drawString("防御:" + (state.equipmentStats[itemCategory][selectedIndex][0] + state.calcCost(selectedIndex, selectedLevel)), 137, y + 6 + lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("火耐:" + state.equipmentStats[itemCategory][selectedIndex][1], 137, y + 6 + 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("冰耐:" + state.equipmentStats[itemCategory][selectedIndex][2], 137, y + 6 + 3 * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // empty slot selected: list everything equipped
            drawSprites(sheets[44], frames[44][34], 11, y, 0, modules[44], 1, 0, 0);
            graphics.setColor(0);
            // While this loop runs, itemCategory is overwritten with each equipped item's
            // category, so it no longer refers to the selected cell after the loop.
            for (int slot = 0; slot < equipped.length; slot++) {
                if (equipped[slot][0] - rangeSteps[itemCategory] >= 0) {
                    itemCategory = equipped[slot][0] / 100;
                    // infoBase is the three-int itemDisplay block of the worn piece: icon, backing
                    // colour, name colour.
                    int infoBase = (equipped[slot][0] - rangeSteps[itemCategory]) * 3;
                    graphics.setColor(state.itemDisplay[itemCategory][infoBase + 2]);
                    // slotPositions gives the icon position for each of the five categories.
                    // The item name is drawn 22 px to the right of the icon.
                    graphics.drawString(state.equipmentNames[itemCategory][equipped[slot][0] - rangeSteps[itemCategory]], slotPositions[itemCategory][0] + 22, slotPositions[itemCategory][1], Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(state.itemDisplay[itemCategory][infoBase + 1]);
                    graphics.fillRect(slotPositions[itemCategory][0], slotPositions[itemCategory][1], 20, 20);
                    SpriteDrawer.drawRegion(sheets[46][modules[46][state.itemDisplay[itemCategory][infoBase]][0]], modules[46][state.itemDisplay[itemCategory][infoBase]][1], modules[46][state.itemDisplay[itemCategory][infoBase]][2], modules[46][state.itemDisplay[itemCategory][infoBase]][3], modules[46][state.itemDisplay[itemCategory][infoBase]][4], slotPositions[itemCategory][0], slotPositions[itemCategory][1], Graphics.TOP | Graphics.LEFT, 0, graphics);
                }
            }
            int[][] slotAnchor = new int[][]{{139, 25}, {169, 25}, {199, 25}};
            // Slot 0 holds the weapon, and its socket count decides how many of the three anchors
            // are drawn. The raw id in equipped[0][0] is used directly as the weapon row, with
            // no base subtracted.
            for (int slot = 0; slot < state.equipmentTable[equipped[0][0]][5]; slot++) {
                if (equipped[0][3 + slot] == 0) {
                    graphics.setColor(10395294);
                } else {
                    enchantType = equipped[0][3 + slot] / 100;
                    int tier = equipped[0][3 + slot] % 100;
                    graphics.setColor(state.enchantColors[enchantType][tier - 1]);
                }
                graphics.fillRect(slotAnchor[slot][0], slotAnchor[slot][1], 20, 20);
                if (equipped[0][3 + slot] > 0) {
                    SpriteDrawer.drawRegion(sheets[46][modules[46][enchantIconModules[enchantType]][0]], modules[46][enchantIconModules[enchantType]][1], modules[46][enchantIconModules[enchantType]][2], modules[46][enchantIconModules[enchantType]][3], modules[46][enchantIconModules[enchantType]][4], slotAnchor[slot][0], slotAnchor[slot][1], Graphics.TOP | Graphics.LEFT, 0, graphics);
                } else {
                    SpriteDrawer.drawRegion(sheets[46][modules[46][0][0]], modules[46][0][1], modules[46][0][2], modules[46][0][3], modules[46][0][4], slotAnchor[slot][0], slotAnchor[slot][1], Graphics.TOP | Graphics.LEFT, 0, graphics);
                }
            }
        }
        graphics.setColor(0);
        // Frame 1 of sheet 44 frames the inventory grid at (11, 114).
        drawSprites(sheets[44], frames[44][1], x + 11, y + 108, 0, modules[44], 1, 0, 0);
        // visible page of the inventory grid
        int itemIndex = (cursor[2] / layout[1] - layout[2]) * layout[1];
        for (int cell = 0; cell < layout[1] * layout[3]; cell++) {
            int entry = itemIndex * 7;
            if (playerItems[entry + 1] > 0) {
                int category = playerItems[entry] / 100;
                int icon = state.itemDisplay[category][(playerItems[entry] - rangeSteps[category]) * 3];
                graphics.setColor(state.itemDisplay[category][(playerItems[entry] - rangeSteps[category]) * 3 + 1]);
                // Cells sit 22 pixels apart from (22, 119). A record with count 0 leaves its cell
                // empty.
                graphics.fillRect(x + 24 - 2 + cell % layout[1] * 22, y + 114 + 5 + cell / layout[1] * 22, 20, 20);
                SpriteDrawer.drawRegion(sheets[46][modules[46][icon][0]], modules[46][icon][1], modules[46][icon][2], modules[46][icon][3], modules[46][icon][4], x + 24 - 2 + cell % layout[1] * 22, y + 114 + 5 + cell / layout[1] * 22, Graphics.TOP | Graphics.LEFT, 0, graphics);
            }
            itemIndex++;
        }
        // The cursor is placed on the grid from layout[0] (column) and [2] (row), 22 px
        // per cell.
        drawCharacter(cursorAnimation, 0, layout[0] * 22, layout[2] * 22, sheets, modules, frames, animations);
        // Frame 38 at (11, 247) is the box behind the set bonus lines, which start at y 256.
        drawSprites(sheets[44], frames[44][38], 11, 247, 0, modules[44], 1, 0, 0);
        graphics.setColor(0);
        int[] activeSkillItems = state.getActiveSetBonuses();
        int lineCount = 0;
        // Each active set bonus prints a header line. If its required piece count is above 1, the
        // count and "件" are added to the header. Every further label in setBonusTexts is then drawn
        // as its own line, indented past the header's width.
        for (int k = 0; k < activeSkillItems.length; k++) {
            if (activeSkillItems[k] >= 0) {
                int widthOffset;
                if (Integer.parseInt(state.setBonusTexts[activeSkillItems[k]][0]) > 1) {
                    // setNames holds one name for every two bonus indices, so bonus 5 uses name 2.
                    graphics.drawString(state.setNames[activeSkillItems[k] / 2] + state.setBonusTexts[activeSkillItems[k]][0] + "件 : ", 29, 256 + lineCount * lineHeight, Graphics.TOP | Graphics.LEFT);
                    widthOffset = smallFont.stringWidth(state.setNames[activeSkillItems[k] / 2] + state.setBonusTexts[activeSkillItems[k]][0] + "件 : ");
                } else {
                    graphics.drawString(state.setNames[activeSkillItems[k] / 2] + " : ", 29, 256 + lineCount * lineHeight, Graphics.TOP | Graphics.LEFT);
                    widthOffset = smallFont.stringWidth(state.setNames[activeSkillItems[k] / 2] + " : ");
                }
                int b = 0;
                while (b < state.setBonusTexts[activeSkillItems[k]].length - 1) {
                    graphics.drawString(state.setBonusTexts[activeSkillItems[k]][b + 1], widthOffset + 29, 256 + lineCount * lineHeight, Graphics.TOP | Graphics.LEFT);
                    b++;
                    lineCount++;
                }
            }
        }
        int boundaryBoxX = 42;
        int boundaryBoxY = 110;
        int boundaryBoxWidth = 162;
        int boundaryBoxHeight = 86;
        // popupState selects the dialog to show: 0 shows none, 1 asks to confirm the
        // swap, and 2 reports that the swap is done. The backdrop and box are drawn for any value
        // above 0.
        if (popupState > 0) {
            drawImage(graphics, 0, GameWorld.buttonImages[0], 0, 0, 240, 320);
            graphics.setColor(11437648);
            graphics.fillRect(boundaryBoxX, boundaryBoxY, boundaryBoxWidth, boundaryBoxHeight);
            drawSprites(sheets[44], frames[44][65], boundaryBoxX, boundaryBoxY, 0, modules[44], 1, 0, 0);
        }
        graphics.setColor(0);
        if (popupState == 1) {
            // Moves the cursor sprite to x 40 when chosen is 1 ("是", yes), and to x 123
            // otherwise ("否", no).
            drawSprites(sheets[44], frames[44][56], chosen == 1 ? 40 : 123, 161, 0, modules[44], 1, 0, 0);
            graphics.drawString("是否更换?", 120, boundaryBoxY + 23, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("是", boundaryBoxX + 45, boundaryBoxY + 51, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("否", boundaryBoxX + 108, boundaryBoxY + 51, Graphics.TOP | Graphics.HCENTER);
        } else if (popupState == 2) {
            // The done message is anchored BOTTOM | HCENTER on the box centre, (123, 153).
            graphics.drawString("装备更换完成!", boundaryBoxX + (boundaryBoxWidth >> 1), boundaryBoxY + (boundaryBoxHeight >> 1), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public void drawNewGameConfirm(Image[][] sheets, short[][][][] animations, short[][][][] frames, short[][][] modules, short[] activeObstacles, int[] cursor, int frame, int popupState, int selected) {
        // Draws the title screen with a new-game warning. The screen is cleared to black, then the
        // method draws the background, an animated sheet-47 frame clipped to the inner 200x280
        // area, frame 0 of sheet 48, two cameraFocus objects and the icon for the current menu
        // entry. With popupState 1 it overlays a box warning that a new game erases the save.
        graphics.setFont(smallFont);
        graphics.setClip(0, 0, 240, 320);
        SpriteDrawer.fillClipRect(0, 0, 240, 320, 0, graphics);
        drawSprites(sheets[44], frames[44][75], 0, 0, 0, modules[44], 1, 0, 0);
        // Clipping 20 pixels in on each side keeps sheet 47's frame inside the border drawn after
        // it; the clip is widened again right after.
        graphics.setClip(20, 20, 200, 280);
        drawSprites(sheets[47], frames[47][frame], 0, 0, 0, modules[47], 1, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        drawSprites(sheets[48], frames[48][0], 0, 0, 0, modules[48], 1, 0, 0);
        // Objects 4 and 5 of cameraFocus are drawn at no extra offset, so their own position
        // fields place them.
        drawCharacter(GameWorld.cameraFocus, 4, 0, 0, sheets, modules, frames, animations);
        drawCharacter(GameWorld.cameraFocus, 5, 0, 0, sheets, modules, frames, animations);
        // The type icon frame is 9 plus the position of cursor[0] within mainMenuEntries.
        drawSprites(sheets[48], frames[48][9 + SpriteDrawer.indexOfShort(cursor[0], state.mainMenuEntries)], 120, 287, 0, modules[48], 1, 0, 0);
        int boundaryBoxX = 42;
        int boundaryBoxY = 110;
        int boundaryBoxWidth = 162;
        int boundaryBoxHeight = 86;
        if (popupState == 1) {
            drawImage(graphics, 0, GameWorld.buttonImages[0], 0, 0, 240, 320);
            graphics.setColor(11437648);
            graphics.fillRect(boundaryBoxX, boundaryBoxY, boundaryBoxWidth, boundaryBoxHeight);
            graphics.setColor(0);
            drawSprites(sheets[44], frames[44][42], boundaryBoxX, boundaryBoxY, 0, modules[44], 1, 0, 0);
            graphics.drawString("新游戏会清除存档!", boundaryBoxX + (boundaryBoxWidth >> 1), boundaryBoxY + 3 + (boundaryBoxHeight >> 1) - lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawString("确定新游戏吗!", boundaryBoxX + (boundaryBoxWidth >> 1), boundaryBoxY + (boundaryBoxHeight >> 1) + 3, Graphics.BOTTOM | Graphics.HCENTER);
            // selected 1 puts the marker at x 60, by 是 (yes) at x 87. Any other value puts it at x
            // 123, by 否 (no) at x 150.
            drawSprites(sheets[44], frames[44][56], selected == 1 ? 60 : 123, 161, 0, modules[44], 1, 0, 0);
            graphics.drawString("是", 87, 161, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("否", 150, 161, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawTitleBackground(Image[][] sheets, short[][][][] animations, short[][][][] frames, short[][][] modules, short[] activeObstacles,
                                    int[] cursor, int frame) {
        // Draws only the background and sheet 47's frame at the screen centre (120, 160), with no
        // text or popup.
        graphics.setClip(0, 0, 240, 320);
        drawSprites(sheets[44], frames[44][75], 0, 0, 0, modules[44], 1, 0, 0);
        drawSprites(sheets[47], frames[47][frame], 240 / 2, 320 / 2, 0, modules[47], 1, 0, 0);
    }

    /**
     * Alpha values 1 to 254 fill through the Nokia DirectGraphics polygon fill, which takes a
     * packed ARGB colour. Alpha 255 or above falls back to an opaque fillRect, and 0 or below
     * draws nothing.
     */
    public void fillTranslucentRect(int alpha, int rgb, int x, int y, int w, int h) {
        // The four corners run clockwise from the top left, with x values in row 0 and y values in
        // row 1, the form fillPolygon takes.
        int[][] corners = new int[][]{{x, w + x, w + x, x}, {y, y, h + y, h + y}};
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        // The clip is anchored at the origin with the rectangle's size, so only the part of the
        // rectangle inside (0, 0, w, h) shows. Full-screen callers pass (0, 0, 240, 320).
        graphics.setClip(0, 0, w, h);
        if (alpha < 255 && alpha > 0) {
            // Alpha goes in the top byte: alpha 200 with black gives 0xC8000000.
            int argb = ((alpha & 0xFF) << 24) + rgb;
            dg.fillPolygon(corners[0], 0, corners[1], 0, corners[0].length, argb);
            return;
        }
        if (alpha > 0) {
            graphics.setColor(rgb);
            graphics.fillRect(x, y, w, h);
        }
    }

    /**
     * Draws each string with a black outline and the given colour as its fill. An empty array
     * draws nothing.
     */
    public void drawCenteredLines(String[] msgs, int x, int y, int color) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.setFont(smallFont);
        for (int i = 0; i < msgs.length; ++i) {
            // The block is centred vertically on y. With 3 lines at a line height of 20, the first
            // line starts at y-20, then y and y+20. The TOP | HCENTER anchor centres each line horizontally on x.
            drawOutlinedString(msgs[i], x, y - (msgs.length >> 1) * lineHeight + i * lineHeight, Graphics.TOP | Graphics.HCENTER, graphics, smallFont, 0, color);
        }
    }

    // 图形画笔加工


	
	// 强化界面
	public void drawEnhanceDetails(Image images[][], int id, int[] itemIndex,
			short[] data,
			short modules[][][], short[][][][] frames, short[][][][] animations,
			short sprite_index[], int listStates[][][],
			int popupState, int infoMode, int[] layout, Animation cursorAnimation) {
		// Draws the necklace enhancement screen for id 0. It shows a scrolled list of 7-short gear
		// records from data with their enhancement levels, the cursor and a scroll bar. For the
		// selected record it then shows either current and next-level stats (infoMode 0) or the
		// materials and money needed (infoMode 1). Finally it draws a popup chosen by popupState.
		graphics.setFont(smallFont);
		int x = 15; // 圆角矩形x
		int y = 105; // 圆角矩形y
		int i = 0, kind = 0, hb = 0;
		int rowHeight = 23; // 行距
		int[][] itemDisplay = state.itemDisplay;
		// Each upgradeCosts row lists (material, count) pairs followed by three closing values. A
		// -1 in the third from last marks no next tier, and the last value is the money cost.
		int[][][] upgradeCosts = state.equipmentUpgrades;
		short[] levIndex = state.gearBag;
		String[][] gearNames = state.equipmentNames;
		int gray = 0;
		String[] titles = new String[] { "项链强化" };
		graphics.setClip(0, 0, 240, 320);
		// 画背景
		drawSprites(images[44], frames[44][75], 0, 0, 0, modules[44], 1, 0, 0);
		// activeNpcIndex is offset by 56, so NPC 56 selects sprite 67.
		drawSprites(images[44], frames[44][67 + state.activeNpcIndex - 56], 15, 52, 0, modules[44], 1, 0, 0);
		// 标题
		drawSprites(images[44], frames[44][37], 15, 13, 0, modules[44], 1, 0, 0);
		graphics.setColor(0);
		// The title text comes from storyText[1][1] for this id and its current sub-index.
		graphics.drawString(state.storyText[1][1][id][itemIndex[id]], 120, 20, Graphics.TOP | Graphics.HCENTER);
		if (infoMode == 0) {
			// Four frame-82 arrows at x 136 point from the current column to the next-level
			// column, one per stat row.
			for (i = 0; i < 4; i++) {
				drawSprites(images[44], frames[44][82], 136, 215 + i * lineHeight, 0, modules[44], 1, 0, 0);
			}
		}
		// 画[强化]标题
		drawSprites(images[44], frames[44][41], 100, 54, 0, modules[44], 1, 0, 0);
		graphics.setColor(0);
		// titles has one entry, so this only works for id 0.
		graphics.drawString(titles[id], 145, 63, Graphics.TOP | Graphics.HCENTER);

		// 绘制属性边框
		drawSprites(images[44], frames[44][39], x, y - 10, 0, modules[44], 1, 0, 0);
		// 边框下子框
		drawSprites(images[44], frames[44][40], x, y + 95, 0, modules[44], 1, 0, 0);
		int itemId = 0;
		int base = 0;
		int gw = 0, gh = 0;
		// 绘制列表，每条记录占7个short
		for (int i1 = 0; i1 < layout[3]; i1++) {
			// Each record takes 7 shorts. Rows past the last record, counted from the scroll
			// offset as base is below, are left blank.
			if (data.length >= (listStates[id][itemIndex[id]][2] - layout[2] + i1 + 1) * 7) {
				// The list is scrolled so the selected record sits on cursor row layout[2]. With
				// selected record 5 and cursor row 2, row 0 shows record 3, so base = 3 * 7 = 21.
				base = (listStates[id][itemIndex[id]][2] - layout[2] + i1) * 7;
				itemId = data[base];
				// kind is the hundreds group of the item id. itemDisplay[kind] holds 3 ints per item:
				// sprite index, background colour and text colour. If rangeSteps[kind] were 200, id
				// 203 would give hb = 9, so entries 9, 10 and 11 are read.
				kind = itemId / 100;
				hb = (itemId - rangeSteps[kind]) * 3;
				graphics.setColor(itemDisplay[kind][hb + 1]);
				graphics.fillRect(x + gw, y + gh + i1 * rowHeight, 20, 20);
				SpriteDrawer.drawRegion(images[46][modules[46][itemDisplay[kind][hb]][0]],
						modules[46][itemDisplay[kind][hb]][1], modules[46][itemDisplay[kind][hb]][2],
						modules[46][itemDisplay[kind][hb]][3], modules[46][itemDisplay[kind][hb]][4],
						x + gw, y + gh + i1 * rowHeight, Graphics.TOP | Graphics.LEFT, 0, graphics);
				// 等级
				if (id == 0) {
					// Flag slot 6 equal to 1 means the level is the record's own slot 2. Otherwise
					// slot 2 is an index into gearBag, and the level sits two shorts further on.
					if (data[base + 6] == 1) {
						graphics.setColor(itemDisplay[kind][hb + 2]);
						graphics.drawString(gearNames[kind][itemId - rangeSteps[kind]], x + gw + 24, y + gh + i1
								* rowHeight, Graphics.TOP | Graphics.LEFT);
						graphics.setColor(0);
						graphics.drawString(" 强化等级 " + data[base + 2], x + gw + 24
								+ smallFont.stringWidth(gearNames[kind][itemId - rangeSteps[kind]]), y
								+ gh + i1 * rowHeight, Graphics.TOP | Graphics.LEFT);
					} else {
						graphics.setColor(itemDisplay[kind][hb + 2]);
						graphics.drawString(gearNames[kind][itemId - rangeSteps[kind]], x + gw + 24, y + gh + i1
								* rowHeight, Graphics.TOP | Graphics.LEFT);
						graphics.setColor(0);
						graphics.drawString(" 强化等级 " + levIndex[data[base + 2] + 2], x + gw + 24
								+ smallFont.stringWidth(gearNames[kind][itemId - rangeSteps[kind]]), y
								+ gh + i1 * rowHeight, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
		graphics.setColor(0);
		drawCharacter(cursorAnimation, 0, x + gw, y + gh + layout[2] * rowHeight, images, modules, frames, animations);
		// 绘制滚动条
		int pageCount = data.length / 7 / layout[1];
		int page = listStates[id][itemIndex[id]][2] / layout[1];
		int barX = x + 204;
		int barY = y - 4;
		int barW = 3;
		int barH = 71;
		// The 71-pixel track leaves 51 pixels of travel for the 20-pixel thumb, so page 1 of 2
		// puts it at the bottom.
		if (pageCount > 1) {
			graphics.setColor(0xd1bfa5);
			// 主体滚动区
			graphics.fillRect(barX, barY, barW, barH);
			// 主体滚动条
			graphics.fillRect(barX - 2, barY + (barH - 20) * page / (pageCount - 1), barW + 4, 20);
		}
		//绘制内容
		graphics.setColor(0);
		int materialX = 20; // 材料列表x
		int materialY = 212; // 材料列表y
		int nextX = 142; // 下一级数值x偏移
		int rowY = 107; // 属性行y偏移
		int hintY = 181; // 提示文字y
		// From here, base and hb refer to the selected record. hb becomes its slot 2 value, which
		// is the gearBag index when flag slot 6 is not 1.
		base = listStates[id][itemIndex[id]][2] * 7;
		if (data.length > 0) {
			hb = data[base + 2];
		}
		if (infoMode == 0) { //选装备
			// In this mode the item id comes from listStates[id][..][0]; infoMode 1 reads it from
			// the record itself.
			itemId = listStates[id][itemIndex[id]][0];
			kind = itemId / 100;
			graphics.setColor(0xffffff);
			// The white hint says key 0 switches to the materials view; infoMode 1 shows the
			// matching hint for going back.
			graphics.drawString("按0键查看所需材料", 120, hintY, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(0);
			if (data.length > 0) {
				if (data[base + 6] == 1) {
					//基本属性
					graphics.drawString("等级：" + data[base + 2], (x + 10),
							(y + rowY + 0 * lineHeight), Graphics.TOP | Graphics.LEFT);
					graphics.drawString("防御：" + (state.equipmentStats[kind][itemId - rangeSteps[kind]][0] + state.calcCost(itemId - rangeSteps[kind], data[base + 2])), (x + 10),
							(y + rowY + 1 * lineHeight), Graphics.TOP | Graphics.LEFT);
					// 下一级数值
					if (data[base + 2] < 10) {
						// Below level 10 the right column shows the next level and the defence
						// calcCost gives for it, so level 9 shows 10.
						graphics.drawString("" + (data[base + 2] + 1),
								(x + nextX), (y + rowY + 0 * lineHeight), Graphics.TOP | Graphics.LEFT);
						graphics.drawString("" + (state.equipmentStats[kind][itemId - rangeSteps[kind]][0] + state.calcCost(itemId - rangeSteps[kind], data[base + 2] + 1)),
								(x + nextX), (y + rowY + 1 * lineHeight), Graphics.TOP | Graphics.LEFT);
					} else {
						// A -1 in the third-from-last cost slot marks an item with no next tier.
						// Otherwise, past level 10 the "next" column shows the next item id
						// (itemId + 1) at level 1.
						if (upgradeCosts[kind][itemId - rangeSteps[kind]][upgradeCosts[kind][itemId - rangeSteps[kind]].length - 3] != -1) {
							graphics.drawString("1", (x + nextX),
									(y + rowY + 0 * lineHeight), Graphics.TOP | Graphics.LEFT);
							graphics.drawString(
									"" + (state.equipmentStats[kind][itemId + 1 - rangeSteps[kind]][0] + state.calcCost(itemId + 1 - rangeSteps[kind], 1)),
									(x + nextX), (y + rowY + 1 * lineHeight), Graphics.TOP | Graphics.LEFT);
						}
					}
				} else {
					//基本属性
					graphics.drawString("等级：" + levIndex[(hb + 2)],
							(x + 10), (y + rowY + 0 * lineHeight), Graphics.TOP | Graphics.LEFT);
					// In the gearBag case the level shown comes from gearBag, while the defence
					// passes record slot 1 to calcCost.
					graphics.drawString("防御：" + (state.equipmentStats[kind][itemId - rangeSteps[kind]][0] + state.calcCost(itemId - rangeSteps[kind], data[base + 1])),
							(x + 10), (y + rowY + 1 * lineHeight), Graphics.TOP | Graphics.LEFT);
					// 下一级数值
					if (levIndex[(hb + 2)] < 10) {
						graphics.drawString("" + (levIndex[(hb + 2)] + 1),
								(x + nextX), (y + rowY + 0 * lineHeight), Graphics.TOP | Graphics.LEFT);
						graphics.drawString("" + (state.equipmentStats[kind][itemId - rangeSteps[kind]][0] + state.calcCost(itemId - rangeSteps[kind], data[base + 1] + 1)),
								(x + nextX), (y + rowY + 1 * lineHeight), Graphics.TOP | Graphics.LEFT);
					} else {
						if (upgradeCosts[kind][itemId - rangeSteps[kind]][upgradeCosts[kind][itemId - rangeSteps[kind]].length - 3] != -1) {
							graphics.drawString("1", (x + nextX),
									(y + rowY + 0 * lineHeight), Graphics.TOP | Graphics.LEFT);
							graphics.drawString(
									"" + (state.equipmentStats[kind][itemId + 1 - rangeSteps[kind]][0] + state.calcCost(itemId + 1 - rangeSteps[kind], 1)),
									(x + nextX), (y + rowY + 1 * lineHeight), Graphics.TOP | Graphics.LEFT);
						}
					}
				}

				// The level used for the grey value and the resistance columns comes from the same
				// source as above: slot 2 when flag slot 6 is positive, gearBag otherwise.
				short level;
				if (data[base + 6] > 0) {
					level = data[base + 2];
				} else {
					level = levIndex[(hb + 2)];
				}
				// Level bands map to grey codes: 0x51 below 10, 0x52 below 15, 0x53 below 20, and
				// 0x54 above that.
				if (level < 10) {
					gray = 0x51;
				} else if (level < 15) {
					gray = 0x52;
				} else if (level < 20) {
					gray = 0x53;
				} else {
					gray = 0x54;
				}
				graphics.setColor(0);
				//属性 火冰
				graphics.drawString(
						"火耐：" + state.equipmentStats[kind][itemId - rangeSteps[kind]][1],
						(x + 10), (y + rowY + 2 * lineHeight), Graphics.TOP | Graphics.LEFT);
				graphics.drawString(
						"冰耐：" + state.equipmentStats[kind][itemId - rangeSteps[kind]][2],
						(x + 10), (y + rowY + 3 * lineHeight), Graphics.TOP | Graphics.LEFT);
				// Below level 10 the next column repeats the same resistances. From level 10 it
				// shows the next item's values, if a next tier exists.
				if (level < 10) {
					graphics.drawString(""
							+ state.equipmentStats[kind][itemId - rangeSteps[kind]][1], (x + nextX),
							(y + rowY + 2 * lineHeight), Graphics.TOP | Graphics.LEFT);
					graphics.drawString(""
							+ state.equipmentStats[kind][itemId - rangeSteps[kind]][2], (x + nextX),
							(y + rowY + 3 * lineHeight), Graphics.TOP | Graphics.LEFT);
				} else {
					if (upgradeCosts[kind][itemId - rangeSteps[kind]][upgradeCosts[kind][itemId - rangeSteps[kind]].length - 3] != -1) {
						graphics.drawString(
								""
										+ (state.equipmentStats[kind][itemId + 1
												- rangeSteps[kind]][1]), (x + nextX),
								(y + rowY + 2 * lineHeight), Graphics.TOP | Graphics.LEFT);
						graphics.drawString(
								""
										+ (state.equipmentStats[kind][itemId + 1
												- rangeSteps[kind]][2]), (x + nextX),
								(y + rowY + 3 * lineHeight), Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		} else if (infoMode == 1) {
			graphics.setColor(0xffffff);
			graphics.drawString("按0键查看装备属性", 120, hintY, Graphics.TOP | Graphics.HCENTER);
			if (data.length > 0) {
				// Here the id is read from the selected record, and kind is its hundreds group.
				itemId = data[listStates[id][itemIndex[id]][2] * 7];
				kind = itemId / 100;
				int cost = 0;
				short level;
				if (data[base + 6] > 0) {
					level = data[base + 2];
				} else {
					level = levIndex[(hb + 2)];
				}
				// 显示所需材料
				if (level < 10) {
					// Up to the last 3 entries, a cost row holds (material, count) pairs, so slot
					// steps by 2 and slot >> 1 is the display row. The last entry is the money
					// cost.
					for (int slot = 0; slot < upgradeCosts[kind][itemId - rangeSteps[kind]].length - 3; slot += 2) {
						// The money cost is the last entry. It is read on every pass, so it is set
						// only when the row has at least one pair.
						cost = upgradeCosts[kind][itemId - rangeSteps[kind]][upgradeCosts[kind][itemId - rangeSteps[kind]].length - 1];
						int material = upgradeCosts[kind][itemId - rangeSteps[kind]][slot];
						// itemInfo keeps 5 ints per item: +1 is the icon row in sheet 46 and +2 is
						// the backing colour.
						graphics.setColor(state.itemInfo[(material * 5) + 2]);
						graphics.fillRect(materialX, materialY - 2 + (slot >> 1) * 20, 20, 20);
						SpriteDrawer.drawRegion(images[46][modules[46][state.itemInfo[(material * 5) + 1]][0]],
								modules[46][state.itemInfo[(material * 5) + 1]][1],
								modules[46][state.itemInfo[(material * 5) + 1]][2],
								modules[46][state.itemInfo[(material * 5) + 1]][3],
								modules[46][state.itemInfo[(material * 5) + 1]][4],
								materialX, materialY - 2 + (slot >> 1) * 20, Graphics.TOP | Graphics.LEFT, 0, graphics);
						graphics.setColor(0);
						graphics.drawString(itemNames[material], materialX + 22, materialY + (slot >> 1) * 20, Graphics.TOP | Graphics.LEFT);
						// The owned count comes from bagItems. The owned/required figure turns red
						// when the bag holds fewer than the row asks for.
						int owned = state.countItem(material, state.bagItems);
						if (upgradeCosts[kind][itemId - rangeSteps[kind]][slot + 1] > owned) {
							graphics.setColor(0xff0000);
						} else {
							graphics.setColor(0);
						}
						graphics.drawString(owned + "/"
										+ (upgradeCosts[kind][itemId - rangeSteps[kind]][slot + 1]), 145, materialY + (slot >> 1) * 20,
										Graphics.TOP | Graphics.LEFT);
					}
					// 钱
					if (cost > Assets.player.money[0]) {
						graphics.setColor(0xff0000);
					} else {
						graphics.setColor(0);
					}
					// Money is compared against the last cost read in the loop. The value text is
					// placed just past the width of the 花费金钱: (money cost) label, which is drawn
					// after it.
					graphics.drawString(
							Assets.player.money[0] + "/" + cost,
							(materialX + smallFont.stringWidth("花费金钱:")),
							(materialY + 66), Graphics.TOP | Graphics.LEFT);
					graphics.setColor(0);
					graphics.drawString("花费金钱:", materialX, (materialY + 66), Graphics.TOP | Graphics.LEFT);
				} else {
					// From level 10 the same list is shown for the step to the next tier. If the
					// -1 marker says there is none, a max-level message is drawn instead.
					if (upgradeCosts[kind][itemId - rangeSteps[kind]][upgradeCosts[kind][itemId - rangeSteps[kind]].length - 3] != -1) {
						for (int slot = 0; slot < upgradeCosts[kind][itemId - rangeSteps[kind]].length - 3; slot += 2) {
							cost = upgradeCosts[kind][itemId - rangeSteps[kind]][upgradeCosts[kind][itemId - rangeSteps[kind]].length - 1];
							int material = upgradeCosts[kind][itemId - rangeSteps[kind]][slot];
							graphics.setColor(state.itemInfo[(material * 5) + 2]);
							graphics.fillRect(materialX, materialY - 2 + (slot >> 1) * 20, 20, 20);
							SpriteDrawer.drawRegion(images[46][modules[46][state.itemInfo[(material * 5) + 1]][0]],
									modules[46][state.itemInfo[(material * 5) + 1]][1],
									modules[46][state.itemInfo[(material * 5) + 1]][2],
									modules[46][state.itemInfo[(material * 5) + 1]][3],
									modules[46][state.itemInfo[(material * 5) + 1]][4],
									materialX, materialY - 2 + (slot >> 1) * 20, Graphics.TOP | Graphics.LEFT, 0, graphics);
							graphics.setColor(0);
							graphics.drawString(itemNames[material], materialX + 22, materialY + (slot >> 1) * 20, Graphics.TOP | Graphics.LEFT);
							int owned = state.countItem(material, state.bagItems);
							if (upgradeCosts[kind][itemId - rangeSteps[kind]][slot + 1] > owned) {
								graphics.setColor(0xff0000);
							} else {
								graphics.setColor(0);
							}
							graphics.drawString(owned + "/"
											+ (upgradeCosts[kind][itemId - rangeSteps[kind]][slot + 1]), 145, materialY + (slot >> 1) * 20,
											Graphics.TOP | Graphics.LEFT);
						}
						// 钱
						if (cost > Assets.player.money[0]) {
							graphics.setColor(0xff0000);
						} else {
							graphics.setColor(0);
						}
						graphics.drawString(
								Assets.player.money[0] + "/" + cost,
								(materialX + smallFont.stringWidth("花费金钱:")),
								(materialY + 66), Graphics.TOP | Graphics.LEFT);
						graphics.setColor(0);
						graphics.drawString("花费金钱:", materialX, (materialY + 66), Graphics.TOP | Graphics.LEFT);
					} else {
						//文字提示已达到最高等级
						graphics.setColor(0);
						graphics.drawString("已升到最高级！", 120, materialY + 22, Graphics.TOP | Graphics.HCENTER);
					}
				}
			}
		}
		// 绘制弹窗
		x = 42;
		y = 110;
		int wg = 162;
		int hg = 86;
		// Any popup state above 0 darkens the screen with buttonImages[0] and draws the 162x86 box
		// at (42, 110).
		if (popupState > 0) {
			drawImage(graphics, 0, GameWorld.buttonImages[0], 0, 0, 240, 320);
			graphics.setColor(0xAE8650);
			graphics.fillRect(x, y, wg, hg); // 绘制背景色
			drawSprites(images[44], frames[44][42], x, y, 0, modules[44], 1, 0, 0);
		}
		graphics.setColor(0);
		// Messages: 1 none, 2 not enough materials, 3 gear box full, 4 progress with bar, 5 not
		// enough money, 6 already at max level.
		switch (popupState) {
			case 1:
				break;
			case 2:
				graphics.drawString("材料不足!", x + (wg >> 1), y
						+ (hg >> 1), Graphics.BOTTOM | Graphics.HCENTER);
				break;
			case 3:
				graphics.drawString("装备箱已满!", x + (wg >> 1), y
						+ (hg >> 1), Graphics.BOTTOM | Graphics.HCENTER);
				break;
			case 4:
				// Once progress gameVars[17] reaches target gameVars[18], the text switches from
				// 加工中... (processing) to 加工完成! (done).
				if (state.gameVars[17] >= state.gameVars[18]) {
					graphics.drawString("加工完成!", x + (wg >> 1), y + (hg >> 1)
							+ lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
				} else {
					graphics.drawString("加工中...", x + (wg >> 1), y + (hg >> 1)
							+ lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
				}
				// Worked example: progress 30 of 60 fills 115 * 30 / 60 = 57 pixels of the bar,
				// coloured by gradientColor for the same pair.
				fillBar(64, 137, 115, 6,
						state.gameVars[17], state.gameVars[18],
						gradientColor(state.gameVars[17], state.gameVars[18]));
				// 闪烁边框
				if ((state.gameVars[19]) % 2 == 0) {
					// 绘制边框
					graphics.setColor(0xffffff);
					graphics.drawRect(62, 135, 118, 9);
				}
				break;
			case 5:
				graphics.drawString("余额不足!", x + (wg >> 1), y
						+ (hg >> 1), Graphics.BOTTOM | Graphics.HCENTER);
				break;
			case 6:
				graphics.drawString("已经满级!", x + (wg >> 1), y
						+ (hg >> 1), Graphics.BOTTOM | Graphics.HCENTER);
				break;
			default:
				break;
		}
		// 绘制底部字符
		drawSprites(images[44], frames[44][48], 0, 304, 0, modules[44], 1, 0, 0);
		// Soft-key sprites: frame 48 at the bottom left (0, 304) and frame 49 at (224, 304).
		drawSprites(images[44], frames[44][49], 224, 304, 0, modules[44], 1, 0, 0);

	}

	// drawMenuList
	public void drawMenuList(Image imgArr[][], short[] index, short modules[][][], short[][][][] frames,
			short[][][][] animations, int[] cursor) {
		// Draws a vertical menu with one 30-pixel row per entry of index, starting at (105, 117).
		// Labels come from menuLabels[index[i]], and the row at cursor[2] is highlighted. Row 1 is
		// greyed while gameVars[43] is positive or state.mode is 0.
		int i, textColor;
		graphics.setClip(0, 0, 240, 320);
		graphics.setFont(smallFont);
		int menuX = 105, menuY = 117;
		
		// Frame 5 is the menu panel. Each unselected row gets frame 6 as its button; the selected
		// row gets a coloured block instead.
		drawSprites(imgArr[44], frames[44][5], menuX, menuY, 0, modules[44], 1, 0, 0);
		textColor = 0;
		for (i = 0; i < index.length; i++) {
			if (i != cursor[2]) {
				drawSprites(imgArr[44], frames[44][6], menuX + 17, menuY + 17 + i * 30, 0, modules[44], 1, 0, 0);
			} else {
				// 选中项
				graphics.setColor(0xff0000);
				// The highlight is a 93x30 red block with an 89x26 fill inside it, leaving a
				// 2-pixel red border. The fill colour is colors[gameVars[4]].
				graphics.fillRect(menuX + 15 - 2, menuY + 16 + i * 30 - 2, 93, 30);
				graphics.setColor(colors[state.gameVars[4]]);
				graphics.fillRect(menuX + 15, menuY + 16 + i * 30, 89, 26);
			}

			textColor = 0x946932;
			// 第二项不可用时变灰
			if (i == 1 && (state.gameVars[43] > 0 || state.mode == 0)) {
				textColor = 0x9c9c9c;
			}
			// textColor is passed as the outline colour of drawOutlinedString, so greying changes
			// the outline while the letters stay 0xeedd88.
			drawOutlinedString(menuLabels[index[i]], menuX + 23, menuY + 23 - 2 + i * 30, Graphics.TOP | Graphics.LEFT, graphics,
					smallFont, textColor, 0xeedd88);
		}
		// 底部文字
		drawSprites(imgArr[44], frames[44][48], 0, 300, 0, modules[44], 1, 0, 0);
		drawSprites(imgArr[44], frames[44][49], 220, 300, 0, modules[44], 1, 0, 0);

	}



    //属性升级界面
    public void drawUpgradePanel(Image[][] pics, int page, int[] subPages, short[] entries, short[][][] modules, short[][][][] frames, short[][][][] animations, short[] shopIndex, int[][][] listStates, int popupState, int infoMode, int[] layout, Animation cursorAnimation) {
        // Draws the attribute upgrade screen. entries holds triples with the item id at 0 and a
        // bag index at 2. After the scrolled list, cursor and scroll bar, the selected entry shows
        // either its current and next bonus (infoMode 0) or the materials and money needed
        // (infoMode 1). A popup comes last.
        this.graphics.setFont(smallFont);
        int shopX = 15;
        int shopY = 105;

        short itemID = 0;
        short itemLevel = 0;
        short itemIndex = 0;
        int rowHeight = 22;
        int[] itemInfo = this.state.itemInfo;
        String[][] descriptions = this.state.helpText;
        // attributeUpgrades rows hold (material, count) pairs followed by four closing values,
        // with the money cost last.
        int[][] upgradeCosts = this.state.attributeUpgrades;
        short[] bag = this.state.bagItems;
        String[] title = {"属性升级"};


        this.graphics.setClip(0, 0, 240, 320);

        //背景

        drawSprites(pics[44], frames[44][75], 0, 0, 0, modules[44], 1, 0, 0);

        // Portrait frame 67 plus the NPC offset, drawn at x 15 as on the other shop screens.
        drawSprites(pics[44], frames[44][67 + this.state.activeNpcIndex - 56], shopX, 52, 0, modules[44], 1, 0, 0);
        drawSprites(pics[44], frames[44][37], shopX, 13, 0, modules[44], 1, 0, 0);
        this.graphics.setColor(0);
        this.graphics.drawString(this.state.storyText[1][2][page][subPages[page]], 120, 20, Graphics.TOP | Graphics.HCENTER);
        drawSprites(pics[44], frames[44][41], shopX - 15 + 100, 54, 0, modules[44], 1, 0, 0);
        this.graphics.setColor(0);
        // title has a single entry, so page is expected to be 0 on this screen.
        this.graphics.drawString(title[page], shopX + 130, 53 + 10, Graphics.TOP | Graphics.HCENTER);

        drawSprites(pics[44], frames[44][40], shopX, shopY - 10, 0, modules[44], 1, 0, 0);
        drawSprites(pics[44], frames[44][40], shopX, shopY + 10 + 85, 0, modules[44], 1, 0, 0);

        int px = 5;
        int py = -3;
        for (int i = 0; i < layout[3]; i++) {
            // Rows past the last entry, counted from the window offset as the reads below are,
            // are left blank.
            if (entries.length >= (listStates[page][subPages[page]][2] - layout[2] + i + 1) * 3) {
                // Entries are triples of shorts: element 0 is the item ID and element 2 is a bag
                // index. The visible window starts layout[2] rows above the selected
                // entry.
                itemID = entries[(listStates[page][subPages[page]][2] - layout[2] + i) * 3];
                itemIndex = entries[(listStates[page][subPages[page]][2] - layout[2] + i) * 3 + 2];
                if (itemIndex >= 0) {
                    // Levels are stored at bag[index + 2], two past the stored index.
                    itemLevel = bag[itemIndex + 2];
                }

                // itemInfo uses five ints per item: element 1 selects the icon frame in
                // modules[46], and element 2 is the background fill colour.
                this.graphics.setColor(itemInfo[itemID * 5 + 2]);
                // Icons are 20x20 with their backing block at the same spot, 24 pixels left of the
                // name.
                this.graphics.fillRect(shopX + px, shopY + py + i * rowHeight, 20, 20);
                SpriteDrawer.drawRegion(pics[46][modules[46][itemInfo[itemID * 5 + 1]][0]], modules[46][itemInfo[itemID * 5 + 1]][1], modules[46][itemInfo[itemID * 5 + 1]][2], modules[46][itemInfo[itemID * 5 + 1]][3], modules[46][itemInfo[itemID * 5 + 1]][4], shopX + px, shopY + py + i * rowHeight, Graphics.TOP | Graphics.LEFT, 0, this.graphics);
                this.graphics.setColor(0);
                // Items 5 to 32 show their level after the name, followed by 级 (level); other
                // items show the name only.
                if (itemID >= 5 && itemID <= 32) {
                    this.graphics.drawString(itemNames[itemID] + " " + itemLevel + "级", shopX + px + 24, shopY + py + i * rowHeight, Graphics.TOP | Graphics.LEFT);
                } else {
                    this.graphics.drawString(itemNames[itemID], shopX + px + 24, shopY + py + i * rowHeight, Graphics.TOP | Graphics.LEFT);
                }


            }
        }

        drawCharacter(cursorAnimation, 0, shopX + px, shopY + py + layout[2] * rowHeight, pics, modules, frames, animations);


        // Number of scroll rows, counting three shorts per entry; if layout[1] is 0 this
        // division throws ArithmeticException.
        int rowNum = (entries.length / 3) / layout[1];
        // The thumb position is the selected entry's page: entry 12 with 5 entries per page is row
        // 2.
        int row = listStates[page][subPages[page]][2] / layout[1];

        int barX = shopX + 180 + 15;
        int barY = shopY - 4;
        int barWidth = 3;
        int barHeight = 18 * 5 - 1;

        if (rowNum > 1) {
            this.graphics.setColor(0xD1BFA5);
            this.graphics.fillRect(barX, barY, barWidth, barHeight);
            // The scroll thumb is 20 px tall and travels barHeight - 20 px: with barHeight = 89, rowNum = 5 and
            // row = 2 it sits at barY + 69 * 2 / 4 = barY + 34.
            this.graphics.fillRect(barX - 2, barY + (barHeight - 20) * row / (rowNum - 1), barWidth + 4, 20);
        }

        int margin = 20;
        int iconY = 216;
        int textY = 216;

        int[] need = null;

        this.graphics.setColor(0);
        if (entries.length > 0) {
            // Details for the selected entry. If its bag index is negative, itemLevel keeps
            // whatever value the list loop last set.
            itemID = entries[listStates[page][subPages[page]][2] * 3];
            itemIndex = entries[listStates[page][subPages[page]][2] * 3 + 2];
            if (itemIndex >= 0) {
                itemLevel = bag[itemIndex + 2];
            }

            // frameRange gives the next (item, level) pair, and need[0] below 0 means the entry is
            // at max level. need stays null when entries is empty, and every use below sits behind
            // an entries.length check.
            need = this.state.frameRange(itemID, itemLevel);
        }

        if (infoMode == 0) {
            this.graphics.setColor(0xFFFFFF);
            this.graphics.drawString("按0键查看升级所需", 120, textY + 3 * lineHeight, Graphics.TOP | Graphics.HCENTER);
            // Frame 82 is the arrow between the current bonus and the next one, both on the second
            // text row.
            drawSprites(pics[44], frames[44][82], margin + 108, textY + 3 + 1 * lineHeight, 0, modules[44], 1, 0, 0);

            //装备等级描述
            this.graphics.setColor(0);
            if (entries.length > 0) {
                if (listStates[page][subPages[page]][0] > 0) {
                    this.graphics.drawString(descriptions[itemID][1], margin + 10, textY, Graphics.TOP | Graphics.LEFT);

                    // Characters 4 and 5 of the description become the label before the current
                    // bonus, which getUpgradeCost works out for this item and level.
                    this.graphics.drawString(descriptions[itemID][1].substring(4, 6) + "：+" + this.state.getUpgradeCost(itemID, itemLevel), margin + 10, textY + 1 * lineHeight, Graphics.TOP | Graphics.LEFT);
                    if (need[0] >= 0) {
                        this.graphics.drawString("+" + this.state.getUpgradeCost(need[0], need[1]), margin + 122 + 10, textY + 1 * lineHeight, Graphics.TOP | Graphics.LEFT);
                    } else {
                        this.graphics.drawString("满级", margin + 110 + 12, textY + lineHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }


        } else if (infoMode == 1) {
            this.graphics.setColor(0xFFFFFF);
            this.graphics.drawString("按0键查看属性增强", 120, textY + 3 * lineHeight, Graphics.TOP | Graphics.HCENTER);
            //属性增强描述
            this.graphics.setColor(0);
            if (entries.length > 0) {
                if (need[0] >= 0) {
                    // needLength is the last index, which holds the money cost. The material loop
                    // stops 4 entries short of the row's length.
                    int needLength = upgradeCosts[itemID].length - 1;
                    for (int k = 0; k < upgradeCosts[itemID].length - 4; k += 2) {
                        this.graphics.setColor(this.state.itemInfo[upgradeCosts[itemID][k] * 5 + 2]);
                        // Material rows here are 16 pixels apart, tighter than the list rows.
                        this.graphics.fillRect(margin, iconY + (k >> 1) * 16, 16, 16);
                        SpriteDrawer.drawRegion(pics[46][modules[46][this.state.itemInfo[upgradeCosts[itemID][k] * 5 + 1]][0]], modules[46][this.state.itemInfo[upgradeCosts[itemID][k] * 5 + 1]][1], modules[46][this.state.itemInfo[upgradeCosts[itemID][k] * 5 + 1]][2], modules[46][this.state.itemInfo[upgradeCosts[itemID][k] * 5 + 1]][3], modules[46][this.state.itemInfo[upgradeCosts[itemID][k] * 5 + 1]][4], margin, iconY + (k >> 1) * 16, Graphics.TOP | Graphics.LEFT, 0, this.graphics);

                        this.graphics.setColor(0);
                        this.graphics.drawString(itemNames[upgradeCosts[itemID][k]], margin + 32, textY + (k >> 1) * 16, Graphics.TOP | Graphics.LEFT);
                        int haveItemNum = this.state.countItem(upgradeCosts[itemID][k], this.state.bagItems);

                        if (upgradeCosts[itemID][k + 1] > haveItemNum) {
                            this.graphics.setColor(0xff0000);
                        } else {
                            this.graphics.setColor(0x000000);
                        }

                        this.graphics.drawString(haveItemNum + "/" + upgradeCosts[itemID][k + 1], 120 + 25, textY + (k >> 1) * 16, Graphics.TOP | Graphics.LEFT);

                    }

                    // money[0] holds the player's money. The price is shown in red when it
                    // exceeds that amount.
                    if (upgradeCosts[itemID][needLength] > Assets.player.money[0]) {
                        this.graphics.setColor(0xff0000);
                    } else {
                        this.graphics.setColor(0x000000);
                    }
                    this.graphics.drawString(Assets.player.money[0] + "/" + upgradeCosts[itemID][needLength], margin + smallFont.stringWidth("花费金钱:"), textY + 22, Graphics.TOP | Graphics.LEFT);

                    this.graphics.setColor(0);
                    this.graphics.drawString("花费金钱:", margin, textY + 22, Graphics.TOP | Graphics.LEFT);
                } else {
                    this.graphics.setColor(0);
                    this.graphics.drawString("已经满级", margin, textY, Graphics.TOP | Graphics.LEFT);
                }
            }


        }

        int x = 42;
        int y = 110;
        int width = 145 + 17;
        int height = 72 + 14;

        if (popupState > 0) {
            drawImage(this.graphics, 0, Assets.buttonImages[0], 0, 0, 240, 320);

            //显示升级消息
            this.graphics.setColor(0xAE8650);
            this.graphics.fillRect(x, y, width, height);
            drawSprites(pics[44], frames[44][42], x, y, 0, modules[44], 1, 0, 0);
        }
        this.graphics.setColor(0);
        // Popup codes: 1 progress (升级中... until gameVars[17] reaches gameVars[18], then 属性升级成功!,
        // success), 2 failure, 3 not enough money, 4 not enough materials, 5 already at max level.
        switch (popupState) {
            case 1:
                if (this.state.gameVars[17] >= this.state.gameVars[18]) {
                    this.graphics.drawString("属性升级成功!", x + (width >> 1), y + (height >> 1) + lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    this.graphics.drawString("升级中...", x + (width >> 1), y + (height >> 1) + lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
                }
                //绘制升级进度条
                this.fillBar(64, 137, 115, 6, this.state.gameVars[17], this.state.gameVars[18], this.gradientColor(this.state.gameVars[17], this.state.gameVars[18]));

                if (this.state.gameVars[19] % 2 == 0) {
                    this.graphics.setColor(0xFFFFFF);
                    this.graphics.drawRect(62, 135, 118, 9);
                }
                break;

            case 2:
                this.graphics.drawString("属性升级失败!", x + (width >> 1), y + (height >> 1), Graphics.BOTTOM | Graphics.HCENTER);

                break;
            case 3:
                this.graphics.drawString("金钱不足!", x + (width >> 1), y + (height >> 1), Graphics.BOTTOM | Graphics.HCENTER);
                break;

            case 4:
                this.graphics.drawString("升级材料不足!", x + (width >> 1), y + (height >> 1), Graphics.BOTTOM | Graphics.HCENTER);
                break;

            case 5:
                this.graphics.drawString("已经满级!", x + (width >> 1), y + (height >> 1), Graphics.BOTTOM | Graphics.HCENTER);
                break;
        }

        drawSprites(pics[44], frames[44][48], 0, 300, 0, modules[44], 1, 0, 0);
        drawSprites(pics[44], frames[44][49], 220, 304, 0, modules[44], 1, 0, 0);


    }


    public void drawActionMenu(Image[][] pics, int[] animationIndex, short[][][] modules, short[][][][] frames, short[][][][] animations, int menu, int[][] listStates, int[] selectItem, int xx, int yy, Animation cursorAnimation) {
        // Draws an overlay asking what to do next (你需要进行什么操作?). There is one 25-pixel row per
        // state.mapIds entry from y 110, labelled from menuLabels, and the row in
        // listStates[menu][2] is highlighted.
        int x = 12;
        int y = 76;
        this.graphics.setFont(smallFont);
        this.graphics.setClip(0, 0, 240, 320);
        //外围背景

        drawImage(this.graphics, 0, Assets.buttonImages[0], 0, 0, 240, 320);


        // Frame 3 is the panel at (12, 76), and frame 79 sits 45 pixels above it.
        drawSprites(pics[44], frames[44][3], x, y, 0, modules[44], 1, 0, 0);
        drawSprites(pics[44], frames[44][79], x - 12, y - 45, 0, modules[44], 1, 0, 0);
        this.graphics.setColor(0);
        this.graphics.drawString("你需要进行什么操作?", 120, y + 15, Graphics.TOP | Graphics.HCENTER);

        for (int i = 0; i < this.state.mapIds.length; i++) {
            // listStates[menu][2] is the highlighted row. It gets a red border 2 px wide and an
            // inner fill taken from colors[status[4]].
            if (i == listStates[menu][2]) {
                this.graphics.setColor(16711680);
                this.graphics.fillRect(49, 110 + i * 25 - 2, 74, 24);
                this.graphics.setColor(colors[this.state.gameVars[4]]);
                this.graphics.fillRect(49 + 2, 110 + i * 25, 74 - 2 - 2, 24 - 2 - 2);
            }

            // Every row gets the frame-6 button; on the highlighted row it is drawn over the
            // coloured fill.
            drawSprites(pics[44], frames[44][6], 49 + 2, 110 + i * 25, 0, modules[44], 1, 0, 0);

            this.graphics.setColor(0);
            // The HCENTER | TOP anchor centres the label on x = 120.
            this.graphics.drawString(menuLabels[this.state.mapIds[i]], 120, 110 + 2 + i * 25, Graphics.TOP | Graphics.HCENTER);
        }

    }


    public void drawPurchaseDialog(Image[][] pics, int[] goods, short[][][] modules, short[][][][] frames, short[][][][] animations, int page, int[][] listStates, int[] layout, int popupState, int messageX, Animation cursorAnimation) {
        // Draws the shop purchase screen. goods holds (item id, price) pairs. Page 0 lists a
        // window of layout[3] goods with prices and the cursor; page 1 shows the quantity and
        // total for the good at listStates[0][2]. The held count, money, shop message and a result
        // popup are drawn on both pages.
        int rowHeight = 23;
        this.graphics.setFont(smallFont);
        int x = 15;
        int y = 13;
        int shopX = 0;
        // The lower info panel starts 89 pixels above the bottom, at y 231.
        int shopY = 320 - 89;
        //背景
        drawSprites(pics[44], frames[44][75], 0, 0, 0, modules[44], 1, 0, 0);

        GameState player = Assets.player;
        //商店人像
        drawSprites(pics[44], frames[44][67 + this.state.activeNpcIndex - 56], x, 52, 0, modules[44], 1, 0, 0);

        //店员的名字
        drawSprites(pics[44], frames[44][37], x - 4, y, 0, modules[44], 1, 0, 0);

        this.graphics.setColor(0);
        // The shopkeeper title comes from storyText[1][3][0][0].
        this.graphics.drawString(this.state.storyText[1][3][0][0], 120, 20, Graphics.TOP | Graphics.HCENTER);


        drawSprites(pics[44], frames[44][35], x, y + 82, 0, modules[44], 1, 0, 0);
        drawSprites(pics[44], frames[44][44], shopX, shopY - 7, 0, modules[44], 1, 0, 0);


        this.graphics.setColor(0);
        if (this.state.currentMessage != null) {
            // messageX is the x position, so callers move the message horizontally by changing it.
            this.graphics.drawString(this.state.currentMessage, messageX, shopY, Graphics.TOP | Graphics.LEFT);
        }

        drawSprites(pics[44], frames[44][37], x - 4, y + 82 + 171, 0, modules[44], 1, 0, 0);
        this.graphics.setColor(0);
        // The held count is taken from bagItems for the good selected on page 0, whichever page is
        // showing.
        this.graphics.drawString("持有数量: " + this.state.countItem(goods[listStates[0][2] * 2], this.state.bagItems), shopX + 20, shopY + 40, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawString("金钱: " + player.money[0], shopX + 20 + 100, shopY + 40, Graphics.TOP | Graphics.LEFT);



        int[] itemInfo = this.state.itemInfo;


        switch (page) {

            case 0:
                for (int i = 0; i < layout[3]; i++) {
                    // goods holds (itemID, price) pairs. The window starts layout[2]
                    // rows above the selection, just as in the upgrade list.
                    int itemID = goods[(listStates[page][2] - layout[2] + i) * 2];
                    // Prices are shown through Math.abs, so a good stored at -50 displays as $50.
                    int perItemCost = Math.abs(goods[(listStates[page][2] - layout[2] + i) * 2 + 1]);

                    this.graphics.setColor(itemInfo[itemID * 5 + 2]);
                    this.graphics.fillRect(x + 9, y + 82 + 5 + i * rowHeight, 20, 20);
                    SpriteDrawer.drawRegion(pics[46][modules[46][itemInfo[itemID * 5 + 1]][0]], modules[46][itemInfo[itemID * 5 + 1]][1], modules[46][itemInfo[itemID * 5 + 1]][2], modules[46][itemInfo[itemID * 5 + 1]][3], modules[46][itemInfo[itemID * 5 + 1]][4], x + 9, y + 82 + 5 + i * rowHeight, Graphics.TOP | Graphics.LEFT, 0, this.graphics);
                    this.graphics.setColor(0);
                    this.graphics.drawString(itemNames[itemID], x + 9 + 24, y + 82 + 5 + i * rowHeight, Graphics.TOP | Graphics.LEFT);

                    this.graphics.drawString("$" + perItemCost, 120 + 25, y + 82 + 5 + i * rowHeight, Graphics.TOP | Graphics.LEFT);
                }
                // The cursor sits on screen row layout[2], in line with the list rows.
                drawCharacter(cursorAnimation, 0, x + 9, y + 82 + 5 + layout[2] * rowHeight, pics, modules, frames, animations);
                drawSprites(pics[44], frames[44][48], 0, 320 - 20, 0, modules[44], 1, 0, 0);
                drawSprites(pics[44], frames[44][49], 240 - 20, 320 - 20, 0, modules[44], 1, 0, 0);

                break;

            case 1:
                // Quantity mode always reads the item selected in listStates[0][2], not the row for the
                // current page.
                int unitPrice = goods[listStates[0][2] * 2 + 1];
                this.graphics.setColor(0);
                this.graphics.drawString(itemNames[goods[listStates[0][2] * 2]], 120, y + 87 + 10, Graphics.TOP | Graphics.HCENTER);
                this.graphics.drawString("购买数量:", 30, 150, Graphics.TOP | Graphics.LEFT);
                // The quantity is listStates[page][0], the first field of the page-1 state.
                this.graphics.drawString("" + listStates[page][0], 120 + 25, 150 + 12, Graphics.BOTTOM | Graphics.HCENTER);
                this.graphics.drawString("购买花费:", 30, 150 + 40, Graphics.TOP | Graphics.LEFT);
                // The total is the quantity times the unit price, made positive: 3 at -50 shows
                // 150.
                this.graphics.drawString("" + Math.abs(listStates[page][0] * unitPrice), 120 + 25, 150 + 40, Graphics.TOP | Graphics.HCENTER);
                // The quantity cursor appears only for goods whose id is above 32.
                if (goods[listStates[0][2] * 2] > 32) {
                    drawCharacter(cursorAnimation, 0, 120 + 15, 150 - 5, pics, modules, frames, animations);
                }
                drawSprites(pics[44], frames[44][48], 0, 320 - 20, 0, modules[44], 1, 0, 0);
                drawSprites(pics[44], frames[44][49], 240 - 20, 320 - 20, 0, modules[44], 1, 0, 0);
                break;

        }
        // rowNum is the number of goods, two ints each; the bar shows only when there are at least
        // two.
        int rowNum = goods.length >> 1;
        int row = listStates[page][2];

        int barX = 217;
        int barY = y + 82 + 5;
        int barWidth = 3;
        int barHeight = 114;

        if (rowNum > 1) {
            this.graphics.setColor(0xD1BFA5);
            this.graphics.fillRect(barX, barY, barWidth, barHeight);
            // With barHeight = 114 the thumb travels 94 px: row 3 of 5 lands at barY + 94 * 3 / 4 = barY +
            // 70.
            this.graphics.fillRect(barX - 2, barY + (barHeight - 20) * row / (rowNum - 1), barWidth + 4, 20);
        }


        int dialogX = 42;
        int dialogY = 110;
        int dialogWidth = 145 + 17;
        int dialogHeight = 72 + 14;

        if (popupState > 0) {
            drawImage(this.graphics, 0, Assets.buttonImages[0], 0, 0, 240, 320);

            //显示购买消息
            this.graphics.setColor(0xAE8650);
            this.graphics.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
            drawSprites(pics[44], frames[44][42], dialogX, dialogY, 0, modules[44], 1, 0, 0);
        }
        this.graphics.setColor(0);
        // Results: 1 not enough money, 2 bought, 3 this kind of charm cannot be bought again, 4
        // bought and placed in the item box (two lines).
        if (popupState == 1) {

            this.graphics.drawString("金钱不足!", dialogX + (dialogWidth >> 1), dialogY + (dialogHeight >> 1), Graphics.BOTTOM | Graphics.HCENTER);

        } else if (popupState == 2) {

            this.graphics.drawString("购买成功!", dialogX + (dialogWidth >> 1), dialogY + (dialogHeight >> 1), Graphics.BOTTOM | Graphics.HCENTER);

        } else if (popupState == 3) {

            this.graphics.drawString("该类型护符不能再购买!", dialogX + (dialogWidth >> 1), dialogY + (dialogHeight >> 1), Graphics.BOTTOM | Graphics.HCENTER);

        } else if (popupState == 4) {

            this.graphics.drawString("购买成功!", dialogX + (dialogWidth >> 1), dialogY + (dialogHeight >> 1), Graphics.BOTTOM | Graphics.HCENTER);
            this.graphics.drawString("已放入道具箱!", dialogX + (dialogWidth >> 1), dialogY + (dialogHeight >> 1) + lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    //出售界面: a page of the bag's grid (layout: column, width, row on the page, rows a page), the amount, yes/no
    public void drawSaleDialog(Image[][] pics, short[][][] modules, short[][][][] frames, short[][][][] animations, int page, int[] cursor, int[] amount, int[] layout, int ask, int yes, int messageX, Animation cursorAnimation) {
        this.graphics.setFont(smallFont);
        // bagItems holds three shorts per slot: item id, count, and a third value that the sale
        // price uses for items whose itemInfo price is negative.
        short[] bag = this.state.bagItems;
        int[] itemInfo = this.state.itemInfo;
        //背景
        drawSprites(pics[44], frames[44][75], 0, 0, 0, modules[44], 1, 0, 0);

        //光标, under the bag and the amount it points at
        if (page == 0) {
            // Page 0 puts the cursor object on the grid cell at 22 pixels per step; page 1 draws
            // it with its own offsets only.
            drawCharacter(cursorAnimation, 0, layout[0] * 22, layout[2] * 22, pics, modules, frames, animations);
        } else {
            drawCharacter(cursorAnimation, 0, 0, 0, pics, modules, frames, animations);
        }

        //行囊
        int bagIndex = (cursor[2] / layout[1] - layout[2]) * layout[1];
        for (int cell = 0; cell < layout[1] * layout[3]; cell++) {
            int itemID = bag[(bagIndex + cell) * 3];
            if (bag[(bagIndex + cell) * 3 + 1] > 0) {
                this.graphics.setColor(itemInfo[itemID * 5 + 2]);
                // Cells are 22 pixels apart from (11, 13), and the count is drawn in each cell's
                // bottom-right corner.
                this.graphics.fillRect(11 + cell % layout[1] * 22, 13 + cell / layout[1] * 22, 20, 20);
                SpriteDrawer.drawRegion(pics[46][modules[46][itemInfo[itemID * 5 + 1]][0]], modules[46][itemInfo[itemID * 5 + 1]][1], modules[46][itemInfo[itemID * 5 + 1]][2], modules[46][itemInfo[itemID * 5 + 1]][3], modules[46][itemInfo[itemID * 5 + 1]][4], 11 + cell % layout[1] * 22, 13 + cell / layout[1] * 22, Graphics.TOP | Graphics.LEFT, 0, this.graphics);
                this.graphics.setColor(0);
                this.graphics.drawString("" + bag[(bagIndex + cell) * 3 + 1], 11 + cell % layout[1] * 22 + 20, 13 + cell / layout[1] * 22 + 20, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        int place = cursor[2] * 3;
        this.graphics.setColor(0);
        // The name and held count appear only when the selected slot is not empty.
        if (bag[place + 1] > 0) {
            this.graphics.drawString(itemNames[bag[place]], 120, 130, Graphics.TOP | Graphics.HCENTER);
            this.graphics.drawString("持有数量: " + bag[place + 1], 20, 150, Graphics.TOP | Graphics.LEFT);
        }
        if (this.state.currentMessage != null) {
            this.graphics.drawString(this.state.currentMessage, messageX, 320 - 89, Graphics.TOP | Graphics.LEFT);
        }
        this.graphics.drawString("金钱: " + Assets.player.money[0], 120, 320 - 49, Graphics.TOP | Graphics.LEFT);

        if (page == 1) {
            // the money it fetches, as handleItemSaleInput pays it
            int value = itemInfo[bag[place] * 5 + 4];
            // A positive price is halved, so 40 gives 20 each. A negative price is scaled by the
            // slot's third value, then halved and negated: -40 with 3 gives 60.
            value = value > 0 ? value >> 1 : -(value * bag[place + 2] >> 1);
            this.graphics.drawString("出售数量:", 20, 83, Graphics.TOP | Graphics.LEFT);
            this.graphics.drawString("" + amount[0], 120, 100, Graphics.BOTTOM | Graphics.HCENTER);
            this.graphics.drawString("出售所得:", 20, 170, Graphics.TOP | Graphics.LEFT);
            // Proceeds are the per-item value times amount[0]: 20 each for 4 items shows 80.
            this.graphics.drawString("" + value * amount[0], 120, 170, Graphics.TOP | Graphics.HCENTER);
        }
        drawSprites(pics[44], frames[44][48], 0, 320 - 20, 0, modules[44], 1, 0, 0);
        drawSprites(pics[44], frames[44][49], 240 - 20, 320 - 20, 0, modules[44], 1, 0, 0);

        if (ask == 1) {
            drawSellQuestion(pics, modules, frames, yes);
        }
    }

    //出售装备: over drawEquipmentPanel's box, what the piece at the cursor fetches (half its value, as handleSellInput pays it), yes/no
    public void drawEquipmentSale(Image[][] pics, short[][][] modules, short[][][][] frames, int[] cursor, int ask, int yes) {
        short[] box = this.state.gearBag;
        int place = cursor[2] * 7;
        this.graphics.setFont(smallFont);
        this.graphics.setColor(0);
        if (box[place + 1] > 0) {
            // Half the item value, rounded down by the shift: 251 gives 125. Nothing is shown for
            // an empty slot.
            this.graphics.drawString("出售所得: " + (this.state.getItemValue(box[place]) >> 1), 20, 200, Graphics.TOP | Graphics.LEFT);
        }
        this.graphics.drawString("金钱: " + Assets.player.money[0], 20, 220, Graphics.TOP | Graphics.LEFT);
        if (ask == 1) {
            drawSellQuestion(pics, modules, frames, yes);
        }
    }

    /**
     * Shared sell confirmation: the darkened screen, the 162x86 box at (42, 110) with frame 65,
     * and the question 是否出售? (sell?). yes 1 puts the marker at x 57; any other value puts it at x
     * 120.
     */
    private void drawSellQuestion(Image[][] pics, short[][][] modules, short[][][][] frames, int yes) {
        drawImage(this.graphics, 0, Assets.buttonImages[0], 0, 0, 240, 320);
        this.graphics.setColor(0xAE8650);
        this.graphics.fillRect(42, 110, 162, 86);
        drawSprites(pics[44], frames[44][65], 42, 110, 0, modules[44], 1, 0, 0);
        this.graphics.setColor(0);
        drawSprites(pics[44], frames[44][56], (yes == 1 ? 57 : 120), 161, 0, modules[44], 1, 0, 0);
        this.graphics.drawString("是否出售?", 120, 110 + 23, Graphics.TOP | Graphics.HCENTER);
        this.graphics.drawString("是", 42 + 45, 110 + 51, Graphics.TOP | Graphics.HCENTER);
        this.graphics.drawString("否", 42 + 108, 110 + 51, Graphics.TOP | Graphics.HCENTER);
    }

    public void drawStatBar(Image[][] pics, GameState player, int x, int y, short[][][] modules, short[][][][] frames, short[][][][] animations) {
        // Draws the in-battle status bar at (x, y): sheet 45's frame, the HP bar, the weapon
        // charge bar with coloured level blocks, and the active quest lines along the right edge.
        this.graphics.setFont(smallFont);
        int hpWidth = 183;
        int blockSpacing = 10;
        short[][] levelSegments = this.state.equipmentTable;
        // Block colours by level tier: red, yellow, green, blue.
        int[] levelColors = {16711680, 16776960, 65280, 255};
        this.graphics.setClip(0, 0, 240, 320);

        drawSprites(pics[45], frames[45][0], x + 0, y + 0, 0, modules[45], 1, 0, 0);

        //画血条
        this.graphics.setColor(0x00FF00);
        if (this.state.gameVars[67] % 3 == 1) {
            this.graphics.setColor(0xFF0000);
        }
        // HP width is hp * 183 / maxHp, so 50 of 200 gives 45 pixels. The bar turns red when
        // gameVars[67] % 3 is 1, so it flashes as that counter runs.
        this.graphics.fillRect(x + 45, y + 21, player.hp[0] * hpWidth / player.hp[1], 4);

        this.graphics.setColor(0x89DB);
        // The charge bar is revealed through its clip width, counters[10] * 101 / 100; blocks
        // beyond that width are hidden.
        this.graphics.setClip(x + 44, y + 27, player.counters[10] * 101 / 100, 4);
        // Columns 1 to 4 of the weapon row count the blocks of each colour, 10 pixels each, laid
        // end to end. Counts 2, 1, 0 draw red at 0 and 10 and yellow at 20, then stop at the zero.
        // The negative-id test comes first in the ||, so an unarmed player never indexes the
        // table.
        for (int l = 0, k = 0; l < 4; k += 10 * levelSegments[player.equippedGear[0][0]][l + 1], l++) {
            if (player.equippedGear[0][0] < 0 || levelSegments[player.equippedGear[0][0]][l + 1] == 0) {
                break;
            }

            for (int ll = 0; ll < levelSegments[player.equippedGear[0][0]][l + 1]; ll++) {
                this.graphics.setColor(levelColors[l]);
                this.graphics.fillRect(x + 45 + k + ll * blockSpacing, y + 26 + 1, 10, 4);
            }
        }
        this.graphics.setClip(0, 0, 240, 320);
        this.graphics.setColor(0);
        this.graphics.drawRect(x + 44, y + 20, hpWidth + 1, 5);

        // The charge outline is counters[11] wide, and icon module 10 of sheet 45 is drawn just
        // past its right end with transform 6.
        this.graphics.drawRect(x + 44, y + 26, player.counters[11], 5);

        int iconFrame = 10;

        SpriteDrawer.drawRegion(pics[45][modules[45][iconFrame][0]], modules[45][iconFrame][1], modules[45][iconFrame][2], modules[45][iconFrame][3], modules[45][iconFrame][4], 44 + player.counters[11] + x + 1, y + 26, Graphics.TOP | Graphics.LEFT, 6, this.graphics);

        // Quest records are maxWeaponLevel ints apart. The loop stops at the end of taskTargets or
        // at the first record whose id is below 5. Each line shows the name, then slot 3 / slot 1.
        for (int slot = 0; slot < this.state.taskTargets.length && this.state.taskTargets[slot] >= 5; slot += this.state.maxWeaponLevel) {
            // With the TOP | RIGHT anchor the quest text is right-aligned at x = 230. Rows are
            // spaced one lineHeight apart for each stride.
            drawOutlinedString(this.state.questNames[this.state.taskTargets[slot]] + " " + this.state.taskTargets[slot + 3] + "/" + this.state.taskTargets[slot + 1], 230, (y + 33 + slot * lineHeight / this.state.maxWeaponLevel), Graphics.TOP | Graphics.RIGHT, this.graphics, smallFont, 16711680, 16777215);
        }
    }

    /**
     * The area map (sub-screen 16): each room of the stage as a box at a tenth of its size, rooms
     * being (room, cell x, cell y) triples of the stage; the player's room blinks with timer, and
     * the room holding the boss, the big target, is marked red. px and py are the player's
     * position in the whole area.
     */
    public void drawHudEffect(Image[][] pics, short[][][] modules, short[][][][] frames, short[] rooms, Image[] tiles, short[][] areas, int timer, int px, int py, int offsetX, int offsetY) {
        graphics.setClip(0, 0, 240, 320);
        // Darkens the whole screen with black at alpha 200 before drawing the map.
        fillTranslucentRect(200, 0, 0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        // One map cell is a tenth of the view, so a 240-pixel view width gives 24.
        int cellW = state.viewWidth / 10;
        int cellH = state.viewHeight / 10;
        // slots[7] of the current target names the boss room. With no target it is -1, and no room
        // turns red.
        int bossRoom = state.currentTarget == null ? -1 : ((Npc) state.currentTarget).slots[7];
        // A trailing group shorter than three entries is not read.
        for (int i = 0; i + 2 < rooms.length; i += 3) {
            // tileGroups gives the room's size class for this stage, and spawnRates holds a width
            // and a height in cells for each class.
            short size = state.tileGroups[state.stageIndex][rooms[i]];
            int w = state.spawnRates[size * 2] * cellW;
            int h = state.spawnRates[size * 2 + 1] * cellH;
            int x = offsetX + 20 + rooms[i + 1] * cellW;
            // Rooms grow upward from y 300: a room at cell y 2, with 32-pixel cells and 64 pixels
            // tall, has its top at 300 - 64 - 64 = 172.
            int y = offsetY + 300 - rooms[i + 2] * cellH - h;
            // i / 3 is compared with the boss room index, so rooms count from 0 in triple order.
            graphics.setColor(i / 3 == bossRoom ? 0xFF0000 : 0x2060A0);
            graphics.fillRect(x, y, w, h);
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(x, y, w, h);
        }
        // The player's dot blinks: drawn on even timer ticks only.
        if (timer % 2 == 0) {
            graphics.setColor(0xFFFF00);
            // The dot is a 5x5 square centred on the player position scaled to a tenth, using the
            // same 20 and 300 origins as the rooms.
            graphics.fillRect(offsetX + 20 + px / 10 - 2, offsetY + 300 - py / 10 - 2, 5, 5);
        }
    }

    public void drawLevelBar(Image[][] pics, Npc npc, int x, int y, short[][][] modules, short[][][][] frames, short[][][][] animations) {
        // Draws the boss health bar at fixed positions near the bottom of the screen, from (49,
        // 256).
        int hp = npc.hp[0];
        int hpMax = npc.hp[1];

        int index = 0;
        // The boss bar is drawn only for unitType values of 13 or more; that same value indexes
        // questNames.
        if (npc.unitType >= 13) {
            index = npc.unitType;

            hp = npc.hp[0];
            hpMax = npc.hp[1];

            this.graphics.setColor(16711680);
            // The boss name is outlined in red with white letters.
            drawOutlinedString(this.state.questNames[index], 49, 256, Graphics.TOP | Graphics.HCENTER, this.graphics, smallFont, 16711680, 16777215);
            this.graphics.setColor(65280);
            // The bar turns red when gameVars[68] % 3 is 1, so it flashes as that counter runs.
            if (this.state.gameVars[68] % 3 == 1) {
                this.graphics.setColor(16711680);
            }
            // Width is 118 * hp / hpMax, so 300 of 1200 gives 29 pixels; hpMax must not be zero.
            this.graphics.fillRect(49 + 62, 256 + 11, 118 * hp / hpMax, 3);
            this.graphics.setColor(0);
            this.graphics.drawRect(49 + 62, 256 + 10, 118, 4);
            drawSprites(pics[45], frames[45][17], 101, 263, 0, modules[45], 1, 0, 0);
        }
    }

    //绘制描边文字
    public void drawOutlinedString(String s, int x, int y, int anchor, Graphics g, Font f, int outlineColor, int textColor) {
        // Draws the outline by overdrawing: the string goes down four times, one pixel up, down,
        // left and right, in outlineColor, then once on top in textColor. The colour is restored,
        // but the font stays set to f.
        int savedColor = g.getColor();
        g.setFont(f);
        int[][] offset = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};

        g.setColor(outlineColor);
        for (int i = 0; i < offset.length; i++) {
            g.drawString(s, x + offset[i][0], y + offset[i][1], anchor);
        }

        g.setColor(textColor);
        g.drawString(s, x, y, anchor);

        g.setColor(savedColor);
    }






    /**
     * 绘制状态栏：三个头像和对应的道具图标，以及前两个道具的剩余数量。
     */
    public void drawStatusBar(Image[][] assets, int x, int y, short[] d, int[] counts, short[][][] modules, short[][][][] frames, short[][][][] animations, Animation animation) {
        // Draws the quick-slot bar: frame 1 of sheet 45, three portrait objects of animation,
        // three item slots, and the counts for the first two. Slots 0 and 1 turn grey 0x737376
        // when their count is 0; slot 2 always uses its item colour.
        int[] itemInfo = state.itemInfo;

        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(smallFont);
        drawSprites(assets[45], frames[45][1], x, y, 0, modules[45],
                1, 0, 0);
        // x, y pairs of the three item slots relative to the bar: (22, 18), (96, 18) and (169,
        // 18).
        int[] slotPositions = {22, 18, 96, 18, 169, 18};

        //绘制头像
        graphics.setClip(0, 0, 240, 320);

        drawCharacter(animation, 1, x + 29, y + 6, assets, modules, frames, animations);
        // Offset 205 is the block of item 41, 290 that of item 58, and 310 that of item 62.
        int infoOffset = 205;
        int slot = 0;
        if (counts[slot] > 0) {
            graphics.setColor(itemInfo[infoOffset + 2]);
        } else {
            graphics.setColor(0x737376);
        }
        graphics.fillRect(x + slotPositions[slot * 2], y + slotPositions[slot * 2 + 1], 20, 20);
        // Each item occupies 5 ints in itemInfo. Offset +1 picks the row in sprite table 46 and
        // offset +2 is the slot background colour. The base offsets 205, 290 and 310 are item ids
        // times 5.
        SpriteDrawer.drawRegion(assets[46][modules[46][itemInfo[infoOffset + 1]][0]],
                modules[46][itemInfo[infoOffset + 1]][1],
                modules[46][itemInfo[infoOffset + 1]][2], modules[46][itemInfo[infoOffset + 1]][3],
                modules[46][itemInfo[infoOffset + 1]][4],
                x + slotPositions[slot * 2], y + slotPositions[slot * 2 + 1], Graphics.TOP | Graphics.LEFT, 0,
                graphics);
        //绘制消耗品2头像
        drawCharacter(animation, 2, x + 103, y + 6, assets, modules, frames, animations);

        infoOffset = 290;
        slot = 1;
        if (counts[slot] > 0) {
            graphics.setColor(itemInfo[infoOffset + 2]);
        } else {
            graphics.setColor(0x737376);
        }
        graphics.fillRect(x + slotPositions[slot * 2], y + slotPositions[slot * 2 + 1], 20, 20);
        SpriteDrawer.drawRegion(assets[46][modules[46][itemInfo[infoOffset + 1]][0]],
                modules[46][itemInfo[infoOffset + 1]][1],
                modules[46][itemInfo[infoOffset + 1]][2], modules[46][itemInfo[infoOffset + 1]][3],
                modules[46][itemInfo[infoOffset + 1]][4],
                x + slotPositions[slot * 2], y + slotPositions[slot * 2 + 1], Graphics.TOP | Graphics.LEFT, 0,
                graphics);
        //绘制第三个头像
        drawCharacter(animation, 3, x + 176, y + 6, assets, modules, frames, animations);

        infoOffset = 310;
        slot = 2;
        graphics.setColor(itemInfo[infoOffset + 2]);
        graphics.fillRect(x + slotPositions[slot * 2], y + slotPositions[slot * 2 + 1], 20, 20);
        SpriteDrawer.drawRegion(assets[46][modules[46][itemInfo[infoOffset + 1]][0]],
                modules[46][itemInfo[infoOffset + 1]][1],
                modules[46][itemInfo[infoOffset + 1]][2], modules[46][itemInfo[infoOffset + 1]][3],
                modules[46][itemInfo[infoOffset + 1]][4],
                x + slotPositions[slot * 2], y + slotPositions[slot * 2 + 1], Graphics.TOP | Graphics.LEFT, 0,
                graphics);

        //绘制文字
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        // Only the first two slot counts are printed.
        graphics.drawString("x" + counts[0], x + 45, y + 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("x" + counts[1], x + 119, y + 20, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 从 startRow 行起最多绘制 rowsDraw 行文字，isBorder 非 0 时带描边绘制。
     */
    private void drawTextLines(String[] items, int startRow, int rowsDraw, int x, int y, int lineH, int anchor, int isBorder, int outlineColor, int textColor) {
        // startRow 5 with 3 rows and 6 items draws only item 5. Each drawn line goes k rows below
        // y, so the first drawn line sits at y whatever startRow is.
        if (items != null && items.length > 0) {
            int k = 0;
            for (int j = startRow; j < startRow + rowsDraw && j < items.length; j++) {
                if (isBorder == 0) {
                    graphics.drawString(items[j], x, y + k * lineH, anchor);
                } else {
                    drawOutlinedString(items[j], x, y + k * lineH, anchor, graphics, smallFont,
                            outlineColor, textColor);
                }
                k++;
            }
        }
    }

    /**
     * 使用明确的颜色和字体绘制文字。
     */
    public void drawTextWithFont(String text, int x, int y, int anchor, int color, Font font) {
        // applyStyle also resets the clip, so the text is never cut off by a part clip left by
        // earlier sprite drawing.
        applyStyle(color, font);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * 重置剪切区域为全屏并应用颜色和字体。
     */
    public void applyStyle(int color, Font font) {
        graphics.setColor(color);
        graphics.setFont(font);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * 逐行绘制游戏玩法帮助文本和滚动条。
     */
    public void drawHelpScreen(Image[][] assets, int tab, int[] cursor, short[][][] modules, short[][][][] frames, short[][][][] animations, int[][][] listStates, int popupState, int infoMode) {
        // Draws the help screen: a scroll bar on the right, the outlined title 游戏帮助 (game help),
        // then gameVars[25] lines of introText from row gameVars[24], and the OK key sprite.
        graphics.setClip(0, 0, 240, 320);
        drawSprites(assets[44], frames[44][75],
                0, 0, 0, modules[44], 1, 0, 0);

        int scrollBarWidth = 3;
        int scrollBarHeight = 280;
        int scrollBarTop = 18;
        int scrollBarLeft = 222;
        int scrollBarColor = 0xD1BFA5;
        // gameVars[25] is the number of lines shown at once and gameVars[24] the first line shown;
        // both come from state.
        int visibleLineCount = state.gameVars[25];
        int totalLineCount = state.introText.length;
        // Page count is the ceiling of total lines over visible lines. For example, 23 lines with
        // 7 visible gives 3 + 1 = 4 pages. gameVars[25] has to be positive for this division.
        int totalPage = totalLineCount / visibleLineCount + (totalLineCount % visibleLineCount == 0 ? 0 : 1);
        int sliderLength = scrollBarHeight / totalPage;

        graphics.setColor(scrollBarColor);
        graphics.fillRect(scrollBarLeft, scrollBarTop, scrollBarWidth, scrollBarHeight);
        // Slider top = track top + page index × free track length / (pages − 1). The page index is
        // the start row (gameVars[24]) divided by the visible count, using integer division.
        // For example, with 4 pages the slider is 280 / 4 = 70 long; start row 14 with 7 visible
        // is page 2, so the top is 18 + 2 × 210 / 3 = 158. The last page puts the slider flush
        // with the track bottom. A single page leaves the slider at the track top.
        graphics.fillRect(scrollBarLeft - 2, scrollBarTop + (totalPage > 1 ? state.gameVars[24] / visibleLineCount * (scrollBarHeight - sliderLength) / (totalPage - 1) : 0),
                scrollBarWidth + 4, sliderLength);

        drawOutlinedString("游戏帮助", 120, 40, Graphics.TOP | Graphics.HCENTER, graphics,
                smallFont, 0, backgroundColor);

        graphics.setColor(0);
        graphics.setFont(smallFont);
        //打印帮助文本
        drawTextLines(state.introText, state.gameVars[24], state.gameVars[25],
                20, 70, lineHeight, Graphics.TOP | Graphics.LEFT, 0, 0xFF0000, 0xFFFFFF);
        //绘制OK按钮
        drawSprites(assets[44], frames[44][49], 220, 300,
                0, modules[44], 1, 0, 0);
    }

    /**
     * 绘制关于页面。
     */
    public void drawAboutScreen(Image[][] assets, int tab, int[] cursor, short[][][] modules, short[][][][] frames, short[][][][] animations, int[][][] listStates, int popupState, int infoMode) {
        // Draws eight fixed lines centred on x 120, 20 pixels apart from y 70, over the menu
        // background, with the OK key sprite.
        graphics.setClip(0, 0, 240, 320);
        drawSprites(assets[44], frames[44][75],
                0, 0, 0, modules[44], 1, 0, 0);
        String[] lines = new String[]{"关  于", "七神器-羿神之弓", "公司信息:", "名称:示例互动（某市）", "网络技术有限公司", "简称:示例互动",
                "客服邮箱:service@studio.example", "客服电话:000-00000000"};
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(smallFont);
        graphics.setColor(0);

        int top = 70;
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], 120,
                    top + 20 * i, Graphics.TOP | Graphics.HCENTER);
        }

        //绘制OK按钮
        drawSprites(assets[44], frames[44][49], 220, 300,
                0, modules[44], 1, 0, 0);
    }

    /**
     * 绘制设置菜单和音乐音量控件。
     */
    public void drawSettingsScreen(Image[][] assets, int tab, int[] cursor, short[][][] modules, short[][][][] frames, short[][][][] animations, int[][][] listStates, int popupState, int infoMode) {
        // Draws the settings screen: a title outlined in largeFont, the background music label,
        // and a four-bar volume meter whose filled count comes from Util.getSoundVolume for
        // channel 1.
        graphics.setClip(0, 0, 240, 320);
        drawSprites(assets[44], frames[44][75],
                0, 0, 0, modules[44], 1, 0, 0);

        drawOutlinedString("游戏设置", 120, 20, Graphics.TOP | Graphics.HCENTER, graphics, largeFont,
                0, backgroundColor);

        graphics.setFont(smallFont);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);

        int left = 46;
        int barCount = 4;
        // The bars start at 46 plus the label's width, which places them past the label text.
        int labelWidth = smallFont.stringWidth("背景音乐 : ");
        drawOutlinedString("背景音乐 : ", left + 30, 155, Graphics.TOP | Graphics.HCENTER, graphics, smallFont,
                0, backgroundColor);
        int volume = Util.getSoundVolume((byte) 1);
        drawBars(left + labelWidth, 150, 0x000000, 0xffffff, volume, barCount);

        //绘制OK按钮
        drawSprites(assets[44], frames[44][49], 220, 300,
                0, modules[44], 1, 0, 0);
    }

    /**
     * 绘制启动页画面。
     */
    public void drawSplashScreen(Image[][] assets, int tab, int[] cursor, short[][][] modules, short[][][][] frames, short[][][][] animations, int[][][] listStates, int popupState, int infoMode) {
        // Draws a black screen with the logo centred at (120, 160) and the sound prompt image
        // pinned to the bottom-left corner at x -1.
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // The HCENTER | VCENTER anchor centres the splash at the screen midpoint.
        graphics.drawImage(state.gameLogoImage, 120,
                160, Graphics.HCENTER | Graphics.VCENTER);

        // The BOTTOM | LEFT anchor pins the image to the bottom edge.
        graphics.drawImage(state.soundPromptImage, -1, 320, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * 绘制逐级升高的等级条：共 density 格描边，其中前 ratio 格填充。
     */
    private void drawBars(int pointx, int pointy, int color0, int color1, int ratio, int density) {
        // Bar i is 8 pixels wide at x + 11 * i and (i + 1) * 4 tall, with its top at y + (density
        // - i) * 4, so every bar ends on the same line, y + 4 * (density + 1). With density 4, bar
        // 0 is 4 pixels tall and bar 3 is 16.
        int w = 8;
        int unith = 4;

        graphics.setColor(color0);
        // The first ratio bars are filled in color0; a ratio of 0 or below fills none.
        if (ratio > 0) {
            for (int i = 0; i < ratio; i++) {
                graphics.fillRect(pointx + i * (w + 3), pointy + (density - i) * unith, w, i * unith + unith);
            }
        }
        graphics.setColor(color1);
        // All density bars are outlined in color1, over the fills.
        for (int i = 0; i < density; i++) {
            graphics.drawRect(pointx + i * (w + 3), pointy + (density - i) * unith, w, i * unith + unith);
        }
    }

    /**
     * 绘制副本选择和二级任务菜单页面。
     */
    public void drawTaskScreen(Image[][] assets, int currentPage, int subPage, int[][] instProgress, String[][] instText, short[][][] modules, short[][][][] frames, short[][][][] animations, int dialogState, int selection, int[] cursor, Animation player) {
        // numerals gives the label shown for subPage: 一 to 九 for 0 to 8, and an empty string for
        // 9.
        String[] numerals = {"一", "二", "三", "四", "五", "六", "七", "八", "九", ""};
        // Colour by taskState: red for 0, yellow for 1, green for 2.
        int[] stateColors = {0xFF0000, 0xFFFF00, 0x00FF00};

        graphics.setFont(smallFont);
        int lastInstance = instProgress.length - 1;
        int taskState = instProgress[cursor[0]][0];
        int totalTaskDone = 0;
        // After the loop taskState is 2 when the summed progress reaches the instance count, and 1
        // otherwise. This replaces the value read from cursor[0] whenever the array is not empty.
        // It is used both as the stateColors index and as the 8-frame block offset below.
        for (int i = 0; i < instProgress.length; i++) {
            totalTaskDone += instProgress[i][0];
            if (i == instProgress.length - 1) {
                if (totalTaskDone >= instProgress.length) {
                    taskState = 2;
                } else {
                    taskState = 1;
                }
            }
        }

        int titleTextY = 21;
        // The darkening backdrop is tiled first, and the full background frame 75 is drawn over
        // it.
        drawImage(graphics, 0, Assets.buttonImages[0], 0, 0, 240, 320);

        //标题
        int x = 15;
        int y = 13;
        drawSprites(assets[44], frames[44][75], 0, 0, 0,
                modules[44], 1, 0, 0);

        // A 210x22 block of 0x946931 sits behind the title frame.
        graphics.setColor(0x946931);
        graphics.fillRect(x, y + 6, 210, 22);
        drawSprites(assets[44], frames[44][37], x, y,
                0, modules[44], 1, 0, 0);
        graphics.setColor(0);
        // The title row index is gameVars[26] − 56 + 5. For example, a value of 56 reads
        // storyText[1][5].
        graphics.drawString(state.storyText[1][state.gameVars[26] - 56 + 5][0][0], 120, titleTextY, Graphics.TOP | Graphics.HCENTER);

        //绘制角色头像
        int portraitFrame = 67 + state.activeNpcIndex - 56;
        x = 15;
        y = 52;
        drawSprites(assets[44], frames[44][portraitFrame], x, y,
                0, modules[44], 1, 0, 0);

        //绘制副本名称栏
        x = 71;
        y = 53;
        graphics.setColor(0x946931);
        graphics.fillRect(x, y + 6, 154, 26);
        drawSprites(assets[44], frames[44][45], x, y,
                0, modules[44], 1, 0, 0);
        //绘制副本状态编号
        drawSprites(assets[44], frames[44][8 + subPage + taskState * 8], x + 35, y + 9,
                0, modules[44], 1, 0, 0);
        // numerals has ten entries, so subPage must stay within 0..9. Index 9 draws an empty label.
        drawOutlinedString(numerals[subPage], x + 12, y + 9, 0, graphics, smallFont,
                0x946932, stateColors[taskState]);
        graphics.setColor(0xFFF799);
        // Shown 1-based. For example, cursor[2] = 0 with 3 instances reads "1/3".
        graphics.drawString((cursor[2] + 1) + "/" + (lastInstance + 1), x + 100, y + 10, Graphics.TOP | Graphics.LEFT);

        //文字框
        x = 15;
        y = 97;
        graphics.setColor(0x946931);
        graphics.fillRect(x, y + 6, 210, 191);
        drawSprites(assets[44], frames[44][36], x, y,
                0, modules[44], 1, 0, 0);
        // Frame 66 at (102, 140) appears when the selected instance has progress and the text is
        // scrolled to its first line.
        if (instProgress[cursor[0]][0] > 0 && state.gameVars[24] == 0) {
            x = 102;
            y = 140;
            drawSprites(assets[44], frames[44][66], x, y,
                    0, modules[44], 1, 0, 0);
        }
        x = 16;
        y = 80;
        graphics.setColor(0);
        // The text for the current page and cursor[2] is centred on x 120 at y 107.
        graphics.drawString(instText[currentPage][cursor[2]], 120, 107, Graphics.TOP | Graphics.HCENTER);

        //绘制滚动条
        int scrollBarWidth = 3;
        int scrollBarHeight = 141;
        int scrollBarTop = 138;
        int scrollBarLeft = 216;
        int scrollBarColor = 0xD1BFA5;
        int visibleLineCount = state.gameVars[25];
        // Pages of task text, rounded up: 10 lines with 4 shown gives 3 pages. gameVars[25] must
        // be positive.
        int totalPage = state.taskLines.length / visibleLineCount + (state.taskLines.length % visibleLineCount == 0 ? 0 : 1);
        int sliderLength = scrollBarHeight / totalPage;

        graphics.setColor(scrollBarColor);
        graphics.fillRect(scrollBarLeft, scrollBarTop, scrollBarWidth, scrollBarHeight);
        // Slider offset uses the help screen formula. With 3 pages the slider is 141 / 3 = 47
        // long, and page 1 sits 1 × 94 / 2 = 47 below the track top. A single page leaves it at
        // the top.
        graphics.fillRect(scrollBarLeft - 2, scrollBarTop + (totalPage > 1 ? state.gameVars[24] / visibleLineCount * (scrollBarHeight - sliderLength) / (totalPage - 1) : 0),
                scrollBarWidth + 4, sliderLength);

        //绘制副本名称
        graphics.setColor(0);
        drawTextLines(state.taskLines, state.gameVars[24], state.gameVars[25],
                21, 138, lineHeight, Graphics.TOP | Graphics.LEFT, 0, 0xFF0000, 0xFFFFFF);

        // The left and right arrows are drawn only while gameVars[76] is 0.
        if (state.gameVars[76] == 0) {
            //绘制左右箭头
            drawCharacter(player, 5, 20, 107, assets, modules, frames, animations);
            drawCharacter(player, 6, 196, 107, assets, modules, frames, animations);
        }

        //弹出框的坐标
        int dialogX = 42;
        int dialogY = 110;
        int dialogWidth = 162;
        int dialogHeight = 86;

        //绘制OK按钮
        if (dialogState > 0) {
            drawImage(graphics, 0, Assets.buttonImages[0], 0, 0, 240, 320);
        } else {
            x = 0;
            y = 300;
            drawSprites(assets[44], frames[44][48], x, y,
                    0, modules[44], 1, 0, 0);
            // The right-hand button is hidden whenever gameVars[43] is positive.
            if (state.gameVars[43] <= 0) {
                x = 220;
                y = 300;
                drawSprites(assets[44], frames[44][49], x, y,
                        0, modules[44], 1, 0, 0);
            }
        }
        //选择副本提示弹出框
        graphics.setColor(0);
        // Dialog 1 asks whether to accept the task (确定接受这项任务吗?) in the large frame-43 box.
        // selection 1 puts the marker at x 33, by 是; any other value puts it at x 141, by 否.
        if (dialogState == 1) {
            graphics.setColor(0xAE8650);
            graphics.fillRect(dialogX - 19, dialogY - 36 + 7, 196, 158);
            drawSprites(assets[44], frames[44][43], dialogX - 19, dialogY - 36,
                    0, modules[44], 1, 0, 0);
            graphics.setColor(0);

            // With the BOTTOM | HCENTER anchor the text's baseline box ends at this y.
            graphics.drawString("确定接受这项任务吗?", 120, dialogY + 10 + lineHeight * 2, Graphics.BOTTOM | Graphics.HCENTER);

            x = (selection == 1) ? 33 : 141;
            y = 213;
            drawSprites(assets[44], frames[44][56], x, y,
                    0, modules[44], 1, 0, 0);
            graphics.drawString("是", 63, dialogY + 104, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("否", 171, dialogY + 104, Graphics.TOP | Graphics.HCENTER);
        }
        //任务出发提示框
        else if (dialogState == 4) {
            // Dialog 4 reports that the task is starting (任务出发!), centred in the standard box.
            graphics.setColor(0xAE8650);
            graphics.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
            drawSprites(assets[44], frames[44][42], dialogX, dialogY,
                    0, modules[44], 1, 0, 0);
            graphics.setColor(0);

            graphics.drawString("任务出发!", dialogX + (dialogWidth >> 1), dialogY + (dialogHeight >> 1), Graphics.BOTTOM | Graphics.HCENTER);
        }//换装备
        else if (dialogState == 99) {
            // Dialog 99 asks whether to change equipment (需要更换装备吗?). The marker sits at x 50 for
            // selection 1 and at x 119 otherwise.
            graphics.setColor(0xAE8650);
            graphics.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
            drawSprites(assets[44], frames[44][65], dialogX, dialogY,
                    0, modules[44], 1, 0, 0);
            graphics.setColor(0);

            graphics.drawString("需要更换装备吗?", 120, dialogY + 23, Graphics.TOP | Graphics.HCENTER);

            x = (selection == 1) ? 50 : 119;
            y = 161;
            drawSprites(assets[44], frames[44][56], x, y,
                    0, modules[44], 1, 0, 0);

            graphics.drawString("是", dialogX + 45, dialogY + 51, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("否", dialogX + 108, dialogY + 51, Graphics.TOP | Graphics.HCENTER);

        }

    }

    /**
     * 使用菜单精灵层绘制小型消息框。
     */
    public void drawMessageBox(Image[][] assets, String[] txt, short[][][] modules, short[][][][] frames, int wave) {
        // offsetY 40 moves the whole box down: the fill starts at y 108, frame 3 at y 100, and the
        // text at y 120.
        int offsetY = 40;
        graphics.setFont(smallFont);
        graphics.setClip(0, 0, 240, 320);
        drawImage(graphics, 0, Assets.buttonImages[0], 0, 0, 240, 320);
        graphics.setColor(0xAE8650);
        graphics.fillRect(23, 68 + offsetY, 200, 140);
        drawSprites(assets[44], frames[44][3], 15, 60 + offsetY,
                0, modules[44], 1, 0, 0);
        // Waves 56 to 61 add portrait frames 76 to 81 above the box; other values show no
        // portrait.
        if (wave >= 56 && wave <= 61) {
            drawSprites(assets[44], frames[44][76 + wave - 56], 15, 20 + offsetY,
                    0, modules[44], 1, 0, 0);
        }
        graphics.setColor(0);
        drawTextLines(txt, state.gameVars[24], state.gameVars[25],
                25, 80 + offsetY, lineHeight, Graphics.TOP | Graphics.LEFT, 0, 0xFF0000, 0xFFFFFF);
        //绘制OK按钮
        drawSprites(assets[44], frames[44][48], 0, 300,
                0, modules[44], 1, 0, 0);
        // The right soft key is drawn only while gameVars[43] is 0 or below.
        if (state.gameVars[43] <= 0) {
            drawSprites(assets[44], frames[44][49], 220, 300,
                    0, modules[44], 1, 0, 0);
        }
    }

    /**
     * 用白色底色填充屏幕。
     */
    public void fillWhiteBackground(Image[][] assets, int type) {
        // Resets the clip and fills the whole 240x320 screen with white.
        graphics.setClip(0, 0, 240, 320);
        if (type % 2 == 0) {
            graphics.setColor(0xffffff);
        } else {
            graphics.setColor(0xffffff);
        }
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * 按 type 的奇偶交替绘制两张全屏背景图之一。
     */
    public void drawBackground(Image[][] assets, int type) {
        // An even type tiles buttonImages[1]; any other type tiles buttonImages[2]. -1 % 2 is -1,
        // so negative odd types take the second image.
        graphics.setClip(0, 0, 240, 320);
        if (type % 2 == 0) {
            tileImage(Assets.buttonImages[1], 0, 0, 240, 320);
        } else {
            tileImage(Assets.buttonImages[2], 0, 0, 240, 320);
        }
    }

    /**
     * type 为 0 时以 (x, y) 为中心绘制带黄边的黑框；type 为 1 时绘制上下两条黑边。
     */
    public void drawHighlightRect(int x, int y, int w, int h, int type) {
        // Type 0 uses all four values; type 1 uses only w and h.
        graphics.setColor(0x000000);

        if (type == 0) {
            // Type 0 draws a black w x h box centred on (x, y), with a yellow outline one pixel
            // wider on the left and right.
            graphics.fillRect(x - (w >> 1), y - (h >> 1), w, h);

            graphics.setColor(0xffff00);//边缘黄色
            graphics.drawRect(x - (w >> 1) - 1, y - (h >> 1), w + 2, h);
        } else if (type == 1) {//绘制上下两条黑边
            // The shift binds after the sum, so this is (320 - h) >> 1. With h 200 the top bar is
            // 60 tall and the bottom bar starts at 260; its 260-pixel height reaches past the
            // screen, where it is clipped.
            graphics.fillRect(0, 0, w, 320 - h >> 1);
            graphics.fillRect(0, 320 + h >> 1, w, 320 + h >> 1);
        }
    }

    /**
     * 绘制过场画面、任务完成提示和奖励界面。
     */
    public void drawRewardDialog(Image[][] assets, int page, int[][][] data, short[][][] modules, short[][][][] frames, int stage, int m, int hole, int N, int cur, boolean btnetype) {
        // Draws story and reward overlays by stage: 1 is frame 91 centred, 2 the same plus a skip
        // hint, 3 a task-complete box, and 4 the reward list with the money. Stages above 1 first
        // black out 60 pixels at the top and bottom and darken the screen.
        graphics.setFont(smallFont);
        graphics.setColor(0);
        int[] rewards = state.rewardItems;
        int[] itemInfo = state.itemInfo;

        if (stage > 1) {
            graphics.fillRect(0, 0, 240, 60);
            graphics.fillRect(0, 260, 240, 60);
            drawImage(graphics, 0, Assets.buttonImages[0], 0, 0, 240, 320);
        }

        //弹出框的坐标
        int dialogX = 42;
        int dialogY = 110;
        int dialogWidth = 162;
        int dialogHeight = 86;

        if (stage == 1) {
            drawSprites(assets[44], frames[44][91], 120,
                    160,
                    0, modules[44], 1, 0, 0);
        } else if (stage == 2) {
            drawSprites(assets[44], frames[44][91], 120,
                    160,
                    0, modules[44], 1, 0, 0);
            // The skip hint (按5键跳过, press 5 to skip) shows once hole reaches cur.
            if (hole >= cur) {
                drawOutlinedString("按5键跳过", 120, 310, Graphics.BOTTOM | Graphics.HCENTER, graphics, smallFont,
                        0xFF0000, 0xFFFFFF);
            }
        } else if (stage == 3) {
            //完成任务弹出框
            graphics.setColor(0xAE8650);
            graphics.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
            drawSprites(assets[44], frames[44][42], dialogX, dialogY,
                    0, modules[44], 1, 0, 0);
            graphics.setColor(0);

            // Two centred lines: the task is complete, and the reward is collected.
            graphics.drawString("恭喜任务完成!", dialogX + (dialogWidth >> 1), dialogY + 10, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("收取任务奖励!", dialogX + (dialogWidth >> 1), dialogY + 10 + lineHeight, Graphics.TOP | Graphics.HCENTER);

        } else if (stage == 4) {
            graphics.setColor(0xAE8650);

            // The large box is 194x158 at (23, 81), with frame 43 drawn 7 pixels higher.
            graphics.fillRect(23, 81, 194, 158);

            drawSprites(assets[44], frames[44][43], 23, 74,
                    0, modules[44], 1, 0, 0);

            for (int i = 0; i < rewards.length; i += 3) {//绘制奖励道具图片
                // rewards holds triples, read here as item id then count. Row number i / 3 spaces the
                // icons lineHeight + 1 apart, for example 85, 106, 127 with lineHeight 20.
                graphics.setColor(itemInfo[rewards[i] * 5 + 2]);
                graphics.fillRect(dialogX + 0, 75 + 10 + (i / 3) * (lineHeight + 1), 20, 20);

                SpriteDrawer.drawRegion(assets[46][modules[46][itemInfo[rewards[i] * 5 + 1]][0]],
                        modules[46][itemInfo[rewards[i] * 5 + 1]][1],
                        modules[46][itemInfo[rewards[i] * 5 + 1]][2], modules[46][itemInfo[rewards[i] * 5 + 1]][3],
                        modules[46][itemInfo[rewards[i] * 5 + 1]][4],
                        dialogX + 0, 75 + 10 + (i / 3) * (lineHeight + 1), Graphics.TOP | Graphics.LEFT, 0,
                        graphics);

                //绘制道具名称和数量
                graphics.setColor(0);
                // Item name and count for the same triple, keyed by rewards[i] into itemNames.
                graphics.drawString(itemNames[rewards[i]] + " x" + rewards[i + 1], dialogX - 40 + (dialogWidth >> 1), 75 + 10 + (i / 3) * (lineHeight + 1), Graphics.TOP | Graphics.LEFT);
            }

            //绘制钱数
            graphics.setColor(0);
            // The reward money is shown below the item rows, followed by a line saying the rewards
            // went into the item bag.
            graphics.drawString("奖励金钱:" + state.rewardMoney, 120, dialogY + 84, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("奖励已放入道具包", 120, dialogY + 101, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * 绘制上下黑边，并在角色倒下时绘制提示框。
     */
    public void drawNoticeDialog(Image[][] assets, int page, int[][][] data, short[][][] modules, short[][][][] frames, int stage, int x, int y, int w, int h, boolean btnetype) {

        // The screen is always darkened. A stage above 0 adds letterbox bars through
        // drawHighlightRect type 1, and stage 2 adds the knocked-out box.
        drawImage(graphics, 0, Assets.buttonImages[0], 0, 0, 240, 320);
        //弹出框的坐标
        int dialogX = 42;
        int dialogY = 110;
        int dialogWidth = 162;
        int dialogHeight = 86;

        if (stage > 0) {
            drawHighlightRect(x, y, w, h, 1);
        }
        if (stage == 2) {//人物死亡

            graphics.setColor(0xAE8650);
            graphics.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
            drawSprites(assets[44], frames[44][42], dialogX, dialogY,
                    0, modules[44], 1, 0, 0);
            graphics.setColor(0);
            // Two centred lines from y 136, lineHeight apart, say the character collapsed and
            // invite the player to try again.
            drawTextLines(new String[]{"角色重伤昏倒", "重新来挑战吧!"}, 0, 2, 120,
                    160 - lineHeight - 4, lineHeight, Graphics.TOP | Graphics.HCENTER, 0, 0xFF0000, 0xFFFFFF);
        }
    }



  /** 绘制任务列表 */
  public void drawTaskList(Image[][] images,int symbolIndex, short[][] tasks, int[][][] goals, int[][][] unlockGoals, short[][][] modules, short[][][][] frames, int popupState, int[] cursor) {
     // Draws the task level list for symbolIndex. Each entry of tasks[symbolIndex] is a level: a
     // negative entry shows a no-urgent-task line, 100 and up an urgent-task line, and anything
     // else a locked, in-progress or done row with its level numeral.
     graphics.setFont(smallFont);
     String[] numerals = new String[]{"一", "二", "三", "四", "五", "六", "七", "八", "九",""};
     int frame = 0;
     
     // 绘制背景
     drawSprites(images[44],frames[44][75], 0, 0, frame, modules[44], 1, 0, 0);
     
     // 绘制标题
     drawSprites(images[44],frames[44][37], 15, 13, frame, modules[44], 1, 0, 0);
     graphics.setColor(0);
     this.graphics.drawString(this.state.storyText[1][4][0][0], 120, 20, Graphics.TOP | Graphics.HCENTER);
     graphics.setColor(9726258);
     graphics.fillRect(15, 13+6, 210, 22);
     graphics.setColor(0);
     graphics.drawString("请选择任务级别", 120, 13+8, Graphics.TOP | Graphics.HCENTER);
     
     // 任务列表绘制的配置项
     int offsetX = 33;
     int offsetY = 57;
     int rowWidth = 175;
     int rowHeight = 23;
     int gap = 2;
     int statusX = 147;
     
     // 绘制任务列表内容项目
     for(int i = 0; i < tasks[symbolIndex].length; ++i) {
        if(i == cursor[2]) {
           // 绘制选中状态的背景
           graphics.setColor(16711680);
           // Rows are 25 pixels apart from y 57 (23 tall plus a 2-pixel gap). The selected row
           // gets a red block with a 2-pixel border around colors[gameVars[4]].
           graphics.fillRect(offsetX, offsetY + i*gap + i*rowHeight, rowWidth, rowHeight);
           graphics.setColor(colors[this.state.gameVars[4]]);
           graphics.fillRect(offsetX + gap, offsetY + gap + i*gap + i*rowHeight, rowWidth - gap*2, rowHeight - gap*2);
        } else {
           graphics.setColor(9726258);
        }
                
        if(tasks[symbolIndex][i] < 0) {
           graphics.setColor(16711680);
           // This message is drawn at the top of the list, whichever row the entry is in.
           drawOutlinedString("无紧急事态任务", 120, offsetY, Graphics.TOP | Graphics.HCENTER, graphics, smallFont, 16711680, 16777215);
        } else {
           // 显示任务状态
           if(tasks[symbolIndex][i] < 0 || tasks[symbolIndex][i] >= 100) {
              graphics.setColor(16711680);
              drawOutlinedString("紧急事态任务!!!", 120, offsetY+2, Graphics.TOP | Graphics.HCENTER, graphics, smallFont, 16711680, 16777215);
           } else {
             // 显示任务进度
              byte goalsMet = this.state.sumFirstColumn(goals[tasks[symbolIndex][i] + symbolIndex*2]);
              byte unlock = this.state.sumFirstColumn(unlockGoals[tasks[symbolIndex][i] + symbolIndex*2 + 1]);
              
              // && binds before ||, so a row is locked when either side holds. One side is a
              // symbolIndex above 0 with no unlock goals and openStarLevels 0 at that index; the
              // other is unlock goals that exist with a sum below their count. For example, 3
              // unlock goals summing to 2 stay locked.
              if(symbolIndex > 0 && unlockGoals[tasks[symbolIndex][i] + symbolIndex*2 + 1].length == 0 && this.state.openStarLevels[tasks[symbolIndex][i] + symbolIndex*2 + 1] == 0 || unlockGoals[tasks[symbolIndex][i] + symbolIndex*2 + 1].length > 0 && unlock < unlockGoals[tasks[symbolIndex][i] + symbolIndex*2 + 1].length) {
                 drawOutlinedString("未开启", statusX, 59 + i * 25, Graphics.TOP | Graphics.HCENTER, graphics, smallFont, 9726258, 16711680);
                 drawSprites(images[44],frames[44][8 + tasks[symbolIndex][i]], 60, 59 + i*25, frame, modules[44], 1, 0, 0);
                 drawOutlinedString(numerals[tasks[symbolIndex][i]], 43 - 3, 59 + i * 25, Graphics.TOP | Graphics.LEFT, graphics, smallFont, 9726258, 16711680);              
              } else if(goalsMet < goals[tasks[symbolIndex][i] + symbolIndex*2].length && goalsMet >= 0) {
                 if(this.state.openStarLevels[tasks[symbolIndex][i] + symbolIndex*2 + 1] > 0) {
                    
                    drawOutlinedString("" + goalsMet + "/" + goals[tasks[symbolIndex][i] + symbolIndex*2].length, statusX, 59 + i * 25, Graphics.TOP | Graphics.HCENTER, graphics, smallFont, 9726258, 16711680);
                    drawSprites(images[44],frames[44][16 + tasks[symbolIndex][i]], 60, 59 + i*25, frame, modules[44], 1, 0, 0);
                    drawOutlinedString(numerals[tasks[symbolIndex][i]], 43 - 3, 59 + i * 25, Graphics.TOP | Graphics.LEFT, graphics, smallFont, 9726258, 16711680);
                 }
              } else {
                 // Done: the status text and numeral turn green, and frame 24 + t is used.
                 drawOutlinedString("已完成", statusX, 59 + i * 25, Graphics.TOP | Graphics.HCENTER, graphics, smallFont, 9726258, 65280);
                 drawSprites(images[44],frames[44][24 + tasks[symbolIndex][i]], 60, 59 + i * 25, frame, modules[44], 1, 0, 0);

                 drawOutlinedString(numerals[tasks[symbolIndex][i]], 43 - 3, 59 + i*25, Graphics.TOP | Graphics.LEFT, graphics, smallFont, 9726258, 65280);
              }
           }
        }
     }
    
      // 绘制临时消息
      int x = 42;
      int y = 110;
      int width = 162;
      int height = 86;
      // The popup lines say the star level is not open yet and that finishing an urgent task opens
      // a new one.
      String[] infos = new String[]{"该星级尚未开启!", "完成紧急事态任务", "就可开启新的星级"};
      if(popupState > 0) {
         drawImage(graphics,0,GameWorld.buttonImages[0],0,0,240,320);
         graphics.setColor(11437648);
         graphics.fillRect(x, y, width, height);
         drawSprites(images[44],frames[44][42], x, y, frame, modules[44], 1, 0, 0);
         graphics.setColor(0);
         for(int line = 0; line < infos.length; ++line) {
            graphics.drawString(infos[line], 120, y+4+2+line*lineHeight, Graphics.TOP | Graphics.HCENTER);
         }
      }
            
      drawSprites(images[44],frames[44][48], 0, 320-16, frame, modules[44], 1, 0, 0);
      // The right-hand soft key sprite is hidden while gameVars[43] is positive.
      if(this.state.gameVars[43] <= 0) {         
         drawSprites(images[44],frames[44][49], 224, 320-16, frame, modules[44], 1, 0, 0);
      }
   }
   
  /** 绘制加工列表 */ 
  public void drawCraftMenu(Image[][] images, short[][][] modules, short[][][][] frames, short[] entries, int popupState, int[] cursor) {
     // Draws the crafting menu: one 30-pixel row per entry from y 111, labelled from
     // menuLabels[entries[i]], with the row at cursor[2] highlighted in red around
     // colors[gameVars[4]]. Popups 1 to 4 point the player to the page they need.
     graphics.setFont(smallFont);
     graphics.setClip(0, 0, 240, 320);
     drawImage(graphics,0,GameWorld.buttonImages[0],0,0,240,320);

     int left = 15;
     int top = 95;
     drawSprites(images[44],frames[44][4], 15, 95, 0, modules[44], 1, 0, 0);
    
    // 绘制加工列表
    for(int i=0;i<entries.length;++i){
      if(i==cursor[2]){
        graphics.setColor(16711680);
        graphics.fillRect(left+15-2, top+16+i*30-2, 90+3, 30);
        graphics.setColor(colors[this.state.gameVars[4]]);
        graphics.fillRect(left+15, top+16+i*30, 90-1, 30-4);
      }else{
        graphics.setColor(9726258);
      }
      drawSprites(images[44],frames[44][6], left+17, top+17+i*30, 0, modules[44], 1, 0, 0);
      drawOutlinedString(GameConstants.menuLabels[entries[i]], left+0+20, top+20+i*30, Graphics.TOP | Graphics.LEFT, graphics,GameConstants.smallFont,9726258,15654280);
      drawSprites(images[44],frames[44][48], 0, 320-20, 0, modules[44], 1, 0, 0);
      drawSprites(images[44],frames[44][49], 220, 320-20, 0, modules[44], 1, 0, 0);

    }
           
      int x = 42;
      int y = 110;
      int width = 162;
      int height = 86;

      String[] hint = null;      
      if(popupState > 0) {
         drawImage(graphics,0,GameWorld.buttonImages[0],0,0,240,320);
         graphics.setColor(11437648);
         graphics.fillRect(x, y, width, height);
         drawSprites(images[44],frames[44][42], x, y, 0, modules[44], 1, 0, 0);
      }

      graphics.setColor(0);
      // Popup 1 points to equipment crafting, 2 and 4 to weapon crafting, and 3 to the enchant
      // page, reached with left and right.
      switch(popupState) {
      case 1:
         hint = new String[]{"请选择\"装备加工\""};
         graphics.drawString(hint[0], x+(width>>1), y+(height>>1), Graphics.BOTTOM|Graphics.HCENTER);
         break;
      case 2:
      case 4:
         hint = new String[]{"请选择\"武器加工\""};
         graphics.drawString(hint[0], x+(width>>1), y+(height>>1), Graphics.BOTTOM|Graphics.HCENTER);
         break;
      case 3:
         hint = new String[]{"请按左右到附魔页面"};
         graphics.drawString(hint[0], x+(width>>1), y+(height>>1), Graphics.BOTTOM|Graphics.HCENTER);
      }
   }

  /** 绘制角色状态面板 */
  public void drawDetailPanel(Image[][] images, int tab, int[] cursor, short[] equipIds, short[] itemIds, short[][][] modules, short[][][][] frames, short[][][][] animations, short[] questIds, int[][][] listStates, int popupState, int infoMode, int[][] listViews, int messageX, Animation cursorAnim) {
    // Draws the character panel with three tabs: 0 the item bag list, 1 worn equipment with
    // sockets and set bonuses, 2 the accepted task text. Every tab then draws the stat header, the
    // tab labels, the portrait frame and a preview of the worn weapon.
    graphics.setFont(smallFont);
    int listX = 15;
    int listY = 97;
    int bgX = 0;
    int bgY = 0;
    int frame = 0;
    int[][] itemDisplay = state.itemDisplay;
    short[][] weaponStats = state.equipmentTable;
    int[][] enchantColors = state.enchantColors;
    short[][] equipped = Assets.player.equippedGear;
    // Label positions by equipment group; each icon box sits 23 pixels left of its label.
    int[][] labelPositions = new int[][]{{44, 180}, {44, 204}, {44, 228}, {148, 204}, {148, 228}};
    int[][] slotPositions = new int[][]{{139, 179}, {169, 179}, {199, 179}};
    String[][] gearNames = state.equipmentNames;
    graphics.setClip(0, 0, 240, 320);
    
    // 绘制背景
    drawSprites(images[44],frames[44][75], bgX, bgY, frame, modules[44], 1, 0, 0);
    switch(tab) {
    case 0: {
      drawSprites(images[44],frames[44][44], 0, 265, frame, modules[44], 1, 0, 0);
      drawSprites(images[44],frames[44][54], listX, listY+45, frame, modules[44], 1, 0, 0);
      graphics.setColor(0);
      if(this.state.currentMessage != null) {
         graphics.drawString(this.state.currentMessage, messageX, 277-5, Graphics.TOP | Graphics.LEFT);
      }
      
      // 绘制物品栏标题
      drawSprites(images[44],frames[44][39], listX, listY+77, frame, modules[44], 1, 0, 0);
      // Rows stop at the layout's row count, at itemIcons.length, or once the first shown record
      // would be negative.
      for(int row = 0; row < listViews[cursor[tab]][3]; ++row) {
         if(row >= this.state.itemIcons.length) {
            break;
         }

         if((listStates[tab][cursor[tab]][2] - listViews[cursor[tab]][2] + row) * 3 < 0) {
            break;
         }
         
         // 取得物品
         short item = this.state.bagItems[(listStates[tab][cursor[tab]][2]-listViews[cursor[tab]][2]+row)*3];
         
         // 物品的底板颜色
         graphics.setColor(this.state.itemInfo[item*5+2]);
         // Bag records are three shorts (id, count, third value). The row shows the selected
         // record minus its screen row, plus row.
         graphics.fillRect(listX+9, listY+82+5+row*23, 20, 20);

         // 绘制物品图标、名称和数量
         SpriteDrawer.drawRegion(images[46][modules[46][this.state.itemInfo[item*5+1]][0]], modules[46][this.state.itemInfo[item*5+1]][1], modules[46][this.state.itemInfo[item*5+1]][2], modules[46][this.state.itemInfo[item*5+1]][3], modules[46][this.state.itemInfo[item*5+1]][4], listX+9, listY+82+5+row*23, Graphics.TOP | Graphics.LEFT, 0, graphics);
         graphics.setColor(0);
         graphics.drawString(GameConstants.itemNames[item], listX+9+24, listY+82+5+row*23, Graphics.TOP | Graphics.LEFT);
         graphics.drawString(" x " + this.state.bagItems[(listStates[tab][cursor[tab]][2]-listViews[cursor[tab]][2]+row)*3+1], 145, listY+82+5+row*23,Graphics.TOP | Graphics.LEFT);
      }

      // 在选中行绘制动画
      drawCharacter(cursorAnim, 0, listX+9, listY+82+5+listViews[cursor[tab]][2]*23, images, modules, frames, animations);
      // 绘制滚动条
      int count = this.state.itemIcons.length;
      // The thumb travels 44 pixels: position 3 of 12 items puts it 44 * 3 / 11 = 12 pixels down.
      int position = listStates[tab][cursor[tab]][2];
      if(count > 1) {
         graphics.setColor(13746085);
         graphics.fillRect(219-2, listY+82+5, 3, 64);
         // 按当前位置和物品数量绘制滑块
         int thumbRange = 63 - 19;
         graphics.fillRect(219-4, listY+82+5+thumbRange*position/(count-1), 7, 20);
      }
      break;
    }
    case 1: {
     drawSprites(images[44],frames[44][54], listX, listY+45, frame, modules[44], 1, 0, 0);

     for(int slot=0;slot<equipped.length;++slot){
      // Only slots 0 and 2 of the equipped items are shown on this tab.
      if(slot!=0&&slot!=2)continue;
       // An item id packs a group in its hundreds; subtracting the group's range step gives the
       // entry, and each entry takes three itemDisplay values: clip, backing colour, text colour.
       int group = equipped[slot][0]/100;
       int index = (equipped[slot][0]-GameConstants.rangeSteps[group])*3;
       
       graphics.setColor(itemDisplay[group][index+2]);
       // The worn level from equippedGear[group][2] is appended to the name.
       graphics.drawString(gearNames[group][equipped[slot][0]-GameConstants.rangeSteps[group]]+Assets.player.equippedGear[group][2], labelPositions[group][0], labelPositions[group][1], Graphics.TOP | Graphics.LEFT);
       graphics.setColor(itemDisplay[group][index+1]);
       graphics.fillRect(labelPositions[group][0]-23, labelPositions[group][1]-1, 20, 20);
       SpriteDrawer.drawRegion(images[46][modules[46][itemDisplay[group][index]][0]], modules[46][itemDisplay[group][index]][1],modules[46][itemDisplay[group][index]][2],modules[46][itemDisplay[group][index]][3],modules[46][itemDisplay[group][index]][4], labelPositions[group][0]-23, labelPositions[group][1]-1, Graphics.TOP | Graphics.LEFT, 0, graphics);
     }
     graphics.setColor(0);
     // The trait text for the worn weapon goes one row below the weapon label.
     graphics.drawString(""+this.state.skillDescriptions[equipped[0][0]],23,labelPositions[equipped[0][0]/100][1]+lineHeight,Graphics.TOP | Graphics.LEFT);
     
     // 绘制装备镶嵌槽
     int group = 0;
     int index = 0;
     // Sockets use the same type * 100 + level code as the other screens and are drawn at the
     // three slotPositions.
     for(int slot = 0; slot < weaponStats[equipped[0][0]][5]; ++slot) {
         if(equipped[0][3+slot] == 0) {
             graphics.setColor(10395294);
         } else {
             group = equipped[0][3+slot]/100;
             index = equipped[0][3+slot] % 100;
             graphics.setColor(enchantColors[group][index-1]);
         }

         graphics.fillRect(slotPositions[slot][0], slotPositions[slot][1], 20, 20);
         if(equipped[0][3+slot] > 0) {
             SpriteDrawer.drawRegion(images[46][modules[46][GameConstants.enchantIconModules[group]][0]], modules[46][GameConstants.enchantIconModules[group]][1], modules[46][GameConstants.enchantIconModules[group]][2], modules[46][GameConstants.enchantIconModules[group]][3], modules[46][GameConstants.enchantIconModules[group]][4], slotPositions[slot][0], slotPositions[slot][1], Graphics.TOP | Graphics.LEFT, 0, graphics);
         } else {
             SpriteDrawer.drawRegion(images[46][modules[46][0][0]], modules[46][0][1], modules[46][0][2], modules[46][0][3], modules[46][0][4], slotPositions[slot][0], slotPositions[slot][1], Graphics.TOP | Graphics.LEFT, 0, graphics);
         }
      }

      // 绘制提示信息
     graphics.setColor(0);
     
     int top = 256;
     int[] lootEntries = state.getActiveSetBonuses();
     int line = 0;

     for(int entry = 0; entry < lootEntries.length; ++entry) {
        if(lootEntries[entry] >= 0) {
           // line advances once per drawn text and is never reset, so each bonus continues below
           // the one before it, from y 256.
           for(int n = 0; n < state.setBonusTexts[lootEntries[entry]].length - 1; ++line) {
              graphics.drawString(state.setBonusTexts[lootEntries[entry]][n + 1], 23, top + line * lineHeight, Graphics.TOP | Graphics.LEFT);
              ++n;
           }
        }
     }
     break;
    }
    case 2: {
     // 绘制背景
     drawSprites(images[44],frames[44][54], listX, listY+45, frame, modules[44], 1, 0, 0);
     
     int barX = 220;
     int barY = 180;
     int barWidth = 3;
     int barHeight = 109;
     // Pages of task text are rounded up, so gameVars[25] must be positive; the thumb is one
     // page's share of the 109-pixel bar.
     if(state.taskLines != null) {
       // 滚动条
       int pages = state.taskLines.length / state.gameVars[25] + (state.taskLines.length % state.gameVars[25] == 0 ? 0 : 1);

       // With a single page the thumb fills the bar from its top.
       int thumbHeight = barHeight / pages;
       graphics.setColor(13746085);
       graphics.fillRect(barX, barY, barWidth, barHeight);
       graphics.fillRect(barX-2, barY+(pages > 1 ? state.gameVars[24]/state.gameVars[25]*(barHeight-thumbHeight)/(pages-1) : 0), barWidth+4, thumbHeight);
       graphics.setColor(0);
       drawTextLines(state.taskLines, state.gameVars[24],state.gameVars[25],20,178,lineHeight,Graphics.TOP | Graphics.LEFT,0,16711680,16777215);
     } else {
       graphics.setColor(0);
       graphics.drawString("尚未接受任务", 120, 178, Graphics.TOP | Graphics.HCENTER);
     }
     break;
    }
   default:
     break;
   }

   drawSprites(images[44],frames[44][53], 15, 13, 0, modules[44], 1, 0, 0);
   drawSprites(images[44],frames[44][52], 103, 13, 0, modules[44], 1, 0, 0);
   graphics.setColor(0);
   // Header: HP as current/max, attack from calcAttackByMode, defence as counters[2] +
   // counters[3], fire resistance counters[5], ice resistance counters[4].
   graphics.drawString("生命 " + Assets.player.hp[0] + "/" + Assets.player.hp[1], 104, 25, Graphics.TOP | Graphics.LEFT);
   graphics.drawString("攻击 " + state.calcAttackByMode(0, equipped[0], 0), 104, 25+lineHeight, Graphics.TOP | Graphics.LEFT);
  graphics.drawString("防御 " + (((Animation) Assets.player).counters[2] + ((Animation) Assets.player).counters[3]), 104, 25+lineHeight*2, Graphics.TOP | Graphics.LEFT);
  graphics.drawString("火耐 " + ((Animation) Assets.player).counters[5], 104, 25+lineHeight*3, Graphics.TOP | Graphics.LEFT);
  graphics.drawString("冰耐 " + ((Animation) Assets.player).counters[4], 104, 25+lineHeight*4, Graphics.TOP | Graphics.LEFT);

  // 绘制标识及标签
  final int[][] tabs = new int[][]{{179, 25, 102}, {102, 179, 25}, {25, 102, 179}};
  drawSprites(images[44],frames[44][55], 75, 153, 0, modules[44], 1, 0, 0);
  drawSprites(images[44],frames[44][56], 145, 153, 0, modules[44], 1, 0, 0);
  // Each tabs row places 装备 (equipment), 任务 (tasks) and 道具 (items) so that the current tab's label
  // lands at x 102, between the markers at 75 and 145.
  graphics.drawString("装备", tabs[tab][0], 153, Graphics.TOP | Graphics.LEFT);
  graphics.drawString("任务", tabs[tab][1], 153, Graphics.TOP | Graphics.LEFT);
  graphics.drawString("道具", tabs[tab][2], 153, Graphics.TOP | Graphics.LEFT);

   // 绘制返回按钮
      drawSprites(images[44],frames[44][49], 220, 320-20, 0, modules[44], 1, 0, 0);
   
   graphics.setClip(0, 0, 240, 320);
    
   // 绘制头像底板
   drawSprites(images[44],frames[44][74], listX+11, 43+25, 0, modules[44], 1, 0, 0); 
   
   // Weapon preview: drawLayers with no unit, transformMatrices[0] as parent and offset (69,
   // -228), so the frame named by column 0 of the worn weapon's row lands around y 92.
   drawLayers(null, 0, 0, 1, GameWorld.uiImages, modules, this.state.animFrameData, SpriteDrawer.transformMatrices[0], 69, -228, this.state.equipmentTable[Assets.player.equippedGear[0][0]][0], 0, 0);
  }



  // Draws the weapon upgrade (page 0) and weapon enchant (page 1) screen
  public void drawPanel(Image[][] images, int page, int[] subPages, short[] data, short[] data2,  short[][][] modules, short[][][][] frames, short[][][][] animations, 
    short[] storyProgress, int[][][] listStates, int popupState, int infoMode, int[][] layouts, int chosen, Animation npc) {
    
    // Draws the weapon upgrade (page 0) and enchant (page 1) screen. subPages[page] picks the
    // list: 0 for the weapon records in data, 1 and 2 for the records in data2. The list, scroll
    // bar and cursor come first, then details by infoMode, then a popup by popupState.
    graphics.setFont(smallFont);

    int startX = 15;
    int startY = 105;


    int startX1 = startX;
    int startY1 = startY;
    int rowHeight = 23;


    // rand is scratch space for enchant codes and required counts.
    int rand = 0;
    // level is shared by the header, the list loop and the info views, so its value carries from
    // one part to the next.
    int level = 1;
    short effect = 0;
    
    final int [][]itemDisplay=state.itemDisplay;
    final short [][]weaponStats=state.equipmentTable;
   
    final int[][]enchantColors=state.enchantColors;
    final int[][][]upgradeCosts=state.weaponUpgrades;
    final String[][]enchantEffects=state.enchantEffects;
    final String[][]gearNames=state.equipmentNames;
    


    
    // Sockets start at x 15 + 105 + 13 = 133 and step by 24.
    int COLUMN_WIDTH = 105;
    int barX = 210;        //进度条位置
    int barY = 102;
    int barWidth = 3;  //进度条大小
    int barHeight = 71;

    String[] title = {
      "武器升级",
      "武器附魔"};


    //background Widget
    graphics.setClip(0, 0, 240, 320);
    //背板
    drawSprites(images[44], frames[44][75], 0, 0, 0, modules[44], 1, 0, 0);
    //图标名
    drawSprites(images[44], frames[44][67 + state.activeNpcIndex - 56], 15, 52, 0, modules[44], 1, 0, 0);
    //npc
    if (state.gameVars[87] > 0)
    {
      // The NPC is drawn twice, with action 5 at x 61 and action 6 at x 205, and only while
      // gameVars[87] is positive.
      drawCharacter(npc, /*action*/ 5, 
                  /*postion*/ 61, 63,
                  images, modules, frames, animations);
      drawCharacter(npc, /*action*/ 6, 
                  /*postion*/ 205, 63,
                  images, modules, frames, animations);
    }  //上标题
    drawSprites(images[44], frames[44][37], 15, 13, 0, modules[44], 1, 0, 0);
    //line 主标题
    graphics.setColor(0x000000);
    
    // The title text comes from storyText[1][0] for this page and sub page.
    graphics.drawString(state.storyText[1][0][page][subPages[page]], 120, 20, Graphics.HCENTER | Graphics.TOP);
    
    //字框
    drawSprites(images[44], frames[44][41], 100, 54, 0, modules[44], 1, 0, 0);
    //line 副标题/子标题
    graphics.setColor(0x000000);
    graphics.drawString(title[page], 145, 63, Graphics.HCENTER | Graphics.TOP);
    //上下箭头
    drawSprites(images[44], frames[44][39], startX, startY - 10, 0, modules[44], 1, 0, 0);
    drawSprites(images[44], frames[44][40], startX, startY + 95, 0, modules[44], 1, 0, 0);
    // Item lists are flat short arrays with 7 shorts per record. Slot 0 holds the item code, slot
    // 2 an index used with gearBag, slots 3 and up hold enchant codes, and slot 6 is a
    // flag. Sub pages 1 and 2 switch the list to data2, but the first record code is still read
    // from data.
    short[] records =data;
    if (subPages[page] == 0) { 
      startX1 = startX;
      startY1 = startY;
    } else if (subPages[page] == 1) {
      if (page == 0 || page == 1) {
        short code = records[listStates[page][subPages[page] - 1][2] * 7];
        int kind = code / 100;
        int itemIndex = (code - itemRanges[kind]) * 3;
        records = data2;
      }
    } else if (subPages[page] == 2 && page == 1) {
        // The header shows the enchant chosen on sub page 1, read from data at that list's
        // selected record.
        short code = records[listStates[page][subPages[page] - 1][2] * 7];
        int kind = code / 100;
        level = code % 100;
        // Level 0 means an empty enchant slot, so the header icon and name are drawn only for
        // levels 1 and up. enchantColors rows are indexed by level - 1.
        if (level > 0){
          graphics.setColor(enchantColors[kind][level-1]);
          graphics.fillRect(startX, startY + 0, 20, 20);
          SpriteDrawer.drawRegion(images[46][modules[46][enchantIconModules[kind]][0]], modules[46][enchantIconModules[kind]][1], modules[46][enchantIconModules[kind]][2], modules[46][enchantIconModules[kind]][3], modules[46][enchantIconModules[kind]][4], startX, startY + 0, Graphics.TOP | Graphics.LEFT, 0, graphics);
          graphics.setColor(0x000000);
          graphics.drawString(buffNames[kind], startX+24, startY+0, Graphics.TOP | Graphics.LEFT);
        }
        records = data2;
    }

    int index = 0;
    short itemId = 0;


    // layouts[sub][3] is the number of visible rows. Rows past the end of the list are skipped by
    // the length check below, so a short list still draws without indexing out of bounds.
    for (int i = 0; i < layouts[subPages[page]][3]; i++)
    {
      if (records.length < (listStates[page][subPages[page]][2] - layouts[subPages[page]][2] + i + 1) * 7)
        continue;
      
      // The first visible record is the cursor's absolute index, listStates[..][2], minus its row on
      // screen, layouts[sub][2]. Example: absolute index 7 and screen row 2 give a top record of
      // 5, so row i reads from offset (5 + i) * 7.
      index = (listStates[page][subPages[page]][2] - layouts[subPages[page]][2] + i) * 7;
      itemId = records[index];

      // Negative item ids are skipped, leaving their row blank.
      if (itemId < 0)
        continue;

      //random for Equipment show
      if (page == 0 || page == 1 && subPages[page] == 0)
      {

        // When flag slot 6 is 1, the shared button state value is shown. Otherwise the value comes
        // from gearBag, located through record slot 2.
        if (records[index+6] == 1) {
          // Flag 1 takes the level from the worn weapon's equippedGear[0][2]; other records look
          // it up in gearBag two past slot 2. effect is appended to the name.
          effect = Assets.player.equippedGear[0][2];
        }else{
           effect = state.gearBag[records[index + 2] + 2];
        }
        
      }
      int kind = itemId / 100;
  
      if ((page == 1) && (subPages[page] > 0)) {
        level = itemId % 100;
        
        // An unfilled slot is drawn in grey 0x737376. A level above the length of the enchantColors row
        // sets no new colour and keeps whatever colour was set last.
        if (level <= 0){
          graphics.setColor(0x737376);
        }
        else if (level <= enchantColors[kind].length){
          graphics.setColor(enchantColors[kind][level-1]);
        }
      } 
      else{

        // Each item has three ints in itemDisplay, starting at (itemId - itemRanges[kind]) * 3.
        // Offset 0 is the icon index, 1 the background colour and 2 the text colour. The text
        // colour is set before the name is drawn, and the background colour after it, for the
        // fillRect below.
        graphics.setColor(itemDisplay[kind][(itemId - itemRanges[kind]) * 3+2]);
        if ((page == 0))
          graphics.drawString(gearNames[kind][itemId - itemRanges[kind]]+effect, startX1 + 24, startY1 + i * rowHeight, Graphics.TOP | Graphics.LEFT); 
        else 
          graphics.drawString(gearNames[kind][itemId - itemRanges[kind]]+effect, startX1 + 24, startY1 + i * rowHeight, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(itemDisplay[kind][(itemId - itemRanges[kind]) * 3+1]);
      }
      
      //画背框
      graphics.fillRect(startX1, startY1 + i * rowHeight, 20, 20);
      
      //画折叠框
      
      if ((page == 1) && (subPages[page] > 0)) {
        if (subPages[page] == 1 ) {
          if (level > 0)
            SpriteDrawer.drawRegion(images[46][modules[46][enchantIconModules[kind]][0]], modules[46][enchantIconModules[kind]][1], modules[46][enchantIconModules[kind]][2], modules[46][enchantIconModules[kind]][3], modules[46][enchantIconModules[kind]][4], startX1, startY1 + i * rowHeight, Graphics.TOP | Graphics.LEFT, 0, graphics);
          else
            SpriteDrawer.drawRegion(images[46][modules[46][0][0]], modules[46][0][1], modules[46][0][2], modules[46][0][3], modules[46][0][4], startX1, startY1 + i * rowHeight, Graphics.TOP | Graphics.LEFT, 0, graphics);
        } else if (subPages[page] == 2) {
          
         SpriteDrawer.drawRegion(images[46][modules[46][enchantIconModules[kind]][0]], modules[46][enchantIconModules[kind]][1], modules[46][enchantIconModules[kind]][2], modules[46][enchantIconModules[kind]][3], modules[46][enchantIconModules[kind]][4], startX1, startY1 + i * rowHeight, Graphics.TOP | Graphics.LEFT, 0, graphics);
          
        }
      } else {
          int colorIndex = (itemId - itemRanges[kind]) * 3;
          SpriteDrawer.drawRegion(images[46][modules[46][itemDisplay[kind][colorIndex + 0]][0]], modules[46][itemDisplay[kind][colorIndex + 0]][1], modules[46][itemDisplay[kind][colorIndex + 0]][2], modules[46][itemDisplay[kind][colorIndex + 0]][3], modules[46][itemDisplay[kind][colorIndex + 0]][4], startX1, startY1 + i * rowHeight, Graphics.TOP | Graphics.LEFT, 0, graphics);
        // weaponStats[itemId][5] is the number of enchant slots on the item. Slot j sits 24
        // pixels to the right of the one before it, and its code is read from record offset 3 + j.
        for (int j = 0; j < weaponStats[itemId][5]; j++) 
        {
        // The socket level is code % 100 and the type is code / 100. Level 0 draws grey 0x737376
        // and the blank socket module.
        level = records[index+3+j]%100;
          
        if(level > 0)
          graphics.setColor(enchantColors[records[index+3+j]/100][level-1]);
        else
          graphics.setColor(0x737376);
        
        //背框
        graphics.fillRect(startX1 + COLUMN_WIDTH + 13 + j *24, startY1 + i * rowHeight, 20, 20);
        
        //折叠框
        if(level > 0)
          SpriteDrawer.drawRegion(images[46][modules[46][enchantIconModules[records[index+3+j]/100]][0]], modules[46][enchantIconModules[records[index+3+j]/100]][1], modules[46][enchantIconModules[records[index+3+j]/100]][2], modules[46][enchantIconModules[records[index+3+j]/100]][3], modules[46][enchantIconModules[records[index+3+j]/100]][4], startX1 + COLUMN_WIDTH + 13 +j *24, startY1 + i * rowHeight, Graphics.TOP | Graphics.LEFT, 0, graphics);   
        else
          SpriteDrawer.drawRegion(images[46][modules[46][0][0]], modules[46][0][1], modules[46][0][2], modules[46][0][3], modules[46][0][4], startX1 + COLUMN_WIDTH + 13 +j *24, startY1 + i * rowHeight, Graphics.TOP | Graphics.LEFT, 0, graphics);
        
      }
    }
      //小折叠框
       
    graphics.setColor(0x000000);
    // Enchant rows on sub page 1 show the type and level, or 空附魔位置 (empty enchant slot) for level
    // 0.
    if ((page == 1) && (subPages[page] > 0)) {
        if (subPages[page] == 1 ) {
            if (level > 0)
            graphics.drawString(buffNames[kind] + " " + level+"级",startX1 + 24,startY1 + i * rowHeight,Graphics.TOP | Graphics.LEFT);
            else
            graphics.drawString("空附魔位置",startX1 + 24,startY1 + i * rowHeight,Graphics.TOP | Graphics.LEFT);
        } else if (subPages[page] == 2) {
            // A level below the last index of enchantCosts for this kind can still be raised. At or
            // past that index the row reads as max level.
            if (level <= state.enchantCosts[kind].length - 1){
                graphics.drawString(buffNames[kind] + " " + level+"级",startX1 + 24,startY1 + i * rowHeight,Graphics.TOP | Graphics.LEFT);} else {
                graphics.drawString(buffNames[kind] + " " + "已满级",startX1 + 24,startY1 + i * rowHeight,Graphics.TOP | Graphics.LEFT);
            }
        }
    }
  }

    if (subPages[page] == 1) {
      if (page == 0) {
          int cursorX = 137;
          int cursorY = 40;
      } else if (page == 2) {
          int cursorX = 137;
          int cursorY = 40;
      }
    }

    int textX=40;
    int textY=212;
    int hintY=181;
  
    graphics.setColor(0x000000);
    if(infoMode==0)
    {
    // The hint shows on page 0 and on page 1 sub page 2.
    if(page==0||(page==0&&subPages[page]!=0)||(page==1&&subPages[page]==2))
    {
      graphics.setColor(0xffffff);
      graphics.drawString("按0键查看所需材料",120,hintY,Graphics.HCENTER|Graphics.TOP);
    }
    
    if(page==0)
    {
      if(records.length>0)
      {
        if(subPages[page]==0)
        {
           // Page 0 passes shopItems for sub page 0 and subListEntries for sub page 1 to
           // drawStatPanel.
           drawStatPanel(graphics,images,modules,frames,animations,weaponStats,page,subPages,listStates,state.shopItems);
        }
        else if(subPages[page]==1)
        {
           drawStatPanel(graphics,images,modules,frames,animations,weaponStats,page,subPages,listStates,state.subListEntries);
        }
      }
    }
    else if(page==1)
    {
      if(subPages[page]==0)
      {
        if(records.length>0)
        {
           drawStatPanel(graphics,images,modules,frames,animations,weaponStats,page,subPages,listStates,data);
        }
      }
      else if(subPages[page]==1)
      {
          // Sub page 1 reads the enchant code from listStates[page][1][0]. Level 0 reports that
          // nothing is enchanted here; otherwise the current enchant, the weapon trait and the
          // effect text are shown.
          rand=listStates[page][subPages[page]][0];
          int kind=rand/100;
          level = rand % 100;
          
          if(level<=0){
            graphics.drawString("当前位置未附魔", textX-22, textY, Graphics.TOP | Graphics.LEFT);
          }
          else{
            graphics.setColor(0xffffff);
            graphics.drawString("按0键查看所需材料",120,hintY,Graphics.HCENTER|Graphics.TOP);
            graphics.setColor(0x000000);
            graphics.drawString("当前附魔: "+buffNames[kind]+level+"级", textX-22, textY, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("武器特性: "+state.skillDescriptions[listStates[page][0][0]], textX-22, textY+lineHeight, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("附魔效果: "+enchantEffects[kind][level], textX-22, textY+2*lineHeight, Graphics.TOP | Graphics.LEFT);
          }
      }
      else if(subPages[page]==2)
      {
          rand=listStates[page][subPages[page]][0];
          int kind=rand/100;
          level = rand % 100;
          graphics.setColor(0x000000);
          // Levels past the effect table fall back to the effect at enchantCosts[kind].length - 1,
          // which is also the one shown as the max-level effect.
          if(level < enchantEffects[kind].length)
            graphics.drawString("当前效果:"+enchantEffects[kind][level], textX-22, textY, Graphics.TOP | Graphics.LEFT);
          else
            graphics.drawString("当前效果:"+enchantEffects[kind][state.enchantCosts[kind].length-1], textX-22, textY, Graphics.TOP | Graphics.LEFT);
          graphics.drawString("满级效果:"+enchantEffects[kind][state.enchantCosts[kind].length-1], textX-22, textY+lineHeight, Graphics.TOP | Graphics.LEFT);
      }
    }
    }
    else if(infoMode==1)
    {
    if(page==0||(page==0&&subPages[page]!=0)||(page==1&&subPages[page]==2))
    {
      graphics.setColor(0xffffff);
      graphics.drawString("按0键查看武器属性",120,hintY,Graphics.HCENTER|Graphics.TOP);
    }
    if(page==0)
    {
      int selected=listStates[page][subPages[page]][2];
      if(records.length>0)
      {
          short weaponId;
          // Cursor row 0 is the worn weapon; other rows take the weapon id from gearBag at record
          // slot 2 of data.
          if(selected==0){
            weaponId=Assets.player.equippedGear[0][0];
          }else{
            weaponId=state.gearBag[data[selected*7+2]+0];
          }
          int tier=0;
          // Only cost row 0 (tier 0) of the weapon is shown, and moneyIndex is its last entry.
          int moneyIndex=upgradeCosts[weaponId][tier].length-1;
          
          // A cost row is laid out as pairs of (material id, required count), and its last int is
          // the money cost. The row ends in four values that are not pairs, so the loop stops 4
          // short of its length, as meetsRequirements does. Each pair is drawn 22 pixels below the
          // one before it ((j >> 1) * 22).
          for(int j = 0 ; j<upgradeCosts[weaponId][tier].length-4 ;j+=2)
          {
          // itemInfo holds 5 ints per material. Offset 1 is the icon index and offset 2 the
          // background colour.
          graphics.setColor(state.itemInfo[  upgradeCosts[weaponId][tier][j]*5+2  ] );        
          graphics.fillRect(textX-22, textY+(j>>1)*22-2, 20, 20);      
                          
          SpriteDrawer.drawRegion(images[46][modules[46][ state.itemInfo[  upgradeCosts[weaponId][tier][j]*5+1  ] ][0]],
                         modules[46][ state.itemInfo[  upgradeCosts[weaponId][tier][j+0]*5+1] ][1],
                         modules[46][ state.itemInfo[  upgradeCosts[weaponId][tier][j+0]*5+1] ][2],
                         modules[46][ state.itemInfo[  upgradeCosts[weaponId][tier][j+0]*5+1] ][3],
                         modules[46][ state.itemInfo[  upgradeCosts[weaponId][tier][j+0]*5+1] ][4],
                         (textX-22),
                         (textY+((j>>1)*22-2)),
                         Graphics.TOP | Graphics.LEFT, 0, graphics);
          graphics.setColor(0x000000);
          graphics.drawString(itemNames[upgradeCosts[weaponId][tier][j]], textX, textY+(j>>1)*22, Graphics.TOP | Graphics.LEFT);    
            
          int originNum = state.countItem(upgradeCosts[weaponId][tier][j], state.bagItems);
          
          if(upgradeCosts[weaponId][tier][j+1]>originNum)
            graphics.setColor(0xff0000);
          else
            graphics.setColor(0x000000);
              
          graphics.drawString(originNum+"/"+upgradeCosts[weaponId][tier][j+1], 145, textY+(j>>1)*22, Graphics.TOP | Graphics.LEFT);  
          }
          
          // Money is shown as held/needed, in red when the cost is above what the player holds.
          if(upgradeCosts[weaponId][tier][moneyIndex]>Assets.player.money[0])
            graphics.setColor(0xff0000);
          else
            graphics.setColor(0x000000);
          graphics.drawString(Assets.player.money[0]+"/"+upgradeCosts[weaponId][tier][moneyIndex], textX+GameConstants.smallFont.stringWidth("花费金钱:"), textY+66, Graphics.TOP | Graphics.LEFT); 
          graphics.setColor(0x000000);
          graphics.drawString("花费金钱:", textX, textY+66, Graphics.TOP | Graphics.LEFT);
      }
    }
    else if(page==1)
    {
      if(subPages[page]==0)
      {
        if(records.length>0)
        {
          drawStatPanel(graphics,images,modules,frames,animations,weaponStats,page,subPages,listStates,data);
        }
      }
      else if(subPages[page]==1)
      {
          rand=listStates[page][subPages[page]][0];
          int kind=rand/100;
          level = rand % 100;
          
          if(level<=0){
            graphics.drawString("当前位置未附魔", textX-22, textY, Graphics.TOP | Graphics.LEFT);
          }
          else{

          // Enchant info mode shows the cost of the next level, so the level is raised by one
          // before it is used as an index into enchantCosts. When that level runs past the table, the
          // row shows max level.
          level++;
          
          graphics.setColor(0xffffff);
          graphics.drawString("按0键查看武器属性",120,hintY,Graphics.HCENTER|Graphics.TOP);
          
          graphics.setColor(0x000000);
          
          // Below the table's length, the next level's materials and money are listed; otherwise
          // the type is shown at max level.
          if(level < state.enchantCosts[kind].length)
          {
          // itemIndex is the last entry, the money cost. Pairs run to two short of the length, so
          // a 7-entry row has three pairs and the cost.
          int itemIndex=state.enchantCosts[kind][level].length-1;
            
          for(int j = 0 ; j<state.enchantCosts[kind][level].length-2 ;j+=2)
          {
          graphics.setColor(state.itemInfo[  state.enchantCosts[kind][level][j]*5+2  ] );        
          graphics.fillRect(textX-22, textY+(j>>1)*22-2, 20, 20);      
                          
          SpriteDrawer.drawRegion(images[46][modules[46][ state.itemInfo[  state.enchantCosts[kind][level][j]*5+1  ] ][0]],
                         modules[46][ state.itemInfo[  state.enchantCosts[kind][level][j]*5+1] ][1],
                         modules[46][ state.itemInfo[  state.enchantCosts[kind][level][j]*5+1] ][2],
                         modules[46][ state.itemInfo[  state.enchantCosts[kind][level][j]*5+1] ][3],
                         modules[46][ state.itemInfo[  state.enchantCosts[kind][level][j]*5+1] ][4],
                         (textX-22),
                         (textY+((j>>1)*22-2)),
                         Graphics.TOP | Graphics.LEFT, 0, graphics);
          graphics.setColor(0x000000);
          graphics.drawString(itemNames[state.enchantCosts[kind][level][j]], textX, textY+(j>>1)*22, Graphics.TOP | Graphics.LEFT);    
          int originNum = state.countItem(state.enchantCosts[kind][level][j], state.bagItems);
          rand = state.enchantCosts[kind][level][j+1];
          
          if(rand>originNum)
          graphics.setColor(0xff0000);
          else
          graphics.setColor(0x000000);
          
          graphics.drawString(originNum+"/"+rand, 145, textY+(j>>1)*22, Graphics.TOP | Graphics.LEFT);  
          }
          
          if(state.enchantCosts[kind][level][itemIndex]>Assets.player.money[0])
          graphics.setColor(0xff0000);
          else
            graphics.setColor(0x000000);
          graphics.drawString(Assets.player.money[0]+"/"+state.enchantCosts[kind][level][itemIndex], textX+GameConstants.smallFont.stringWidth("花费金钱:"), textY+60, Graphics.TOP | Graphics.LEFT); 
          graphics.setColor(0x000000);
          graphics.drawString("花费金钱:", textX, textY+60, Graphics.TOP | Graphics.LEFT);
          
          }
          else
          graphics.drawString(buffNames[kind]+" 已满级", textX-22, textY, Graphics.TOP | Graphics.LEFT);
          }
      }
      else if(subPages[page]==2)
      {
          rand=listStates[page][subPages[page]][0];
          int kind=rand/100;
          level = rand % 100;
          
          // Sub page 2 lists the cost of raising the enchant from its current level, or reports
          // max level once that level reaches the cost table's length.
          if(level < state.enchantCosts[kind].length)
          {          
          int itemIndex=state.enchantCosts[kind][level].length-1;
              
          for(int j = 0 ; j<state.enchantCosts[kind][level].length-2 ;j+=2)
          {
          graphics.setColor(state.itemInfo[  state.enchantCosts[kind][level][j]*5+2  ] );        
          graphics.fillRect(textX-22, textY+(j>>1)*22-2, 20, 20);      

          SpriteDrawer.drawRegion(images[46][modules[46][ state.itemInfo[  state.enchantCosts[kind][level][j]*5+1  ] ][0]],
                         modules[46][ state.itemInfo[  state.enchantCosts[kind][level][j]*5+1] ][1],
                         modules[46][ state.itemInfo[  state.enchantCosts[kind][level][j]*5+1] ][2],
                         modules[46][ state.itemInfo[  state.enchantCosts[kind][level][j]*5+1] ][3],
                         modules[46][ state.itemInfo[  state.enchantCosts[kind][level][j]*5+1] ][4],
                         (textX-22),
                         (textY+((j>>1)*22-2)),
                         Graphics.TOP | Graphics.LEFT, 0, graphics);
          graphics.setColor(0x000000);
          graphics.drawString(itemNames[state.enchantCosts[kind][level][j]], textX, textY+(j>>1)*22, Graphics.TOP | Graphics.LEFT);    
          
          int originNum = state.countItem(state.enchantCosts[kind][level][j], state.bagItems);
          rand = state.enchantCosts[kind][level][j+1];
          
          if(rand>originNum)
          graphics.setColor(0xff0000);
          else
          graphics.setColor(0x000000);
          
          graphics.drawString(originNum+"/"+rand, 145, textY+(j>>1)*22, Graphics.TOP | Graphics.LEFT);                    
          }

          if(state.enchantCosts[kind][level][itemIndex]>Assets.player.money[0])
          graphics.setColor(0xff0000);
          else
            graphics.setColor(0x000000);
          graphics.drawString(Assets.player.money[0]+"/"+state.enchantCosts[kind][level][itemIndex], textX+GameConstants.smallFont.stringWidth("花费金钱:"), textY+66, Graphics.TOP | Graphics.LEFT); 
          graphics.setColor(0x000000);
          
          graphics.drawString("花费金钱:" , textX, textY+66, Graphics.TOP | Graphics.LEFT);

          }
          else
            graphics.drawString(buffNames[kind]+" 已满级", textX-22, textY, Graphics.TOP | Graphics.LEFT);
      }
    }
    }

   
    //arrow
    drawSprites(images[44], frames[44][48], 0, 300, 0, modules[44], 1, 0, 0);
    drawSprites(images[44], frames[44][49], 220, 300, 0, modules[44], 1, 0, 0);


    //选择光标
    drawCharacter(npc, /*action*/ 0, 
                  /*postion*/ startX1, startY1 + layouts[subPages[page]][2] * rowHeight,
                  images, modules, frames, animations);
    
    //进度条
    int maxPage  = (records.length / 7) / layouts[subPages[page]][1];
    // The scroll bar position is measured in pages of layouts[sub][1] rows each. Example: 35
    // records at 7 rows per page give maxPage 5, and a cursor at index 14 gives nowPage 2.
    int nowPage  = listStates[page][subPages[page]][2] / layouts[subPages[page]][1];

    if (maxPage > 1)
    {
      graphics.setColor(0xd1bfa5);
      graphics.fillRect(barX, barY, barWidth, barHeight);
      // Travel is barHeight - 20 = 51, so nowPage 2 of 5 sits 51 * 2 / 4 = 25 pixels down.
      graphics.fillRect(barX - 2, barY + (barHeight - 20) * nowPage / (maxPage - 1), barWidth + 4, 20);
    }


    //弹出框
   
    int startX2 = 42;
    int startY2 = 110;
    int boxWidth = 162;
    int boxHeight = 86;


    if (popupState > 0)
    {
      
      // Popup frame: the darkened screen, a 162x86 box of 0xAE8650 at (42, 110), and frame 42 on
      // top.
      drawImage(graphics, 0, Assets.buttonImages[0], 0, 0, 240, 320);
      graphics.setColor(0xae8650);
      graphics.fillRect(startX2, startY2, boxWidth, boxHeight);
      drawSprites(images[44], frames[44][42], startX2, startY2, 0, modules[44], 1, 0, 0);
    }


    //message show

    graphics.setColor(0x000000);
    // What each popupState code means depends on the page. On page 0, 3 is low funds and 5 is max
    // level. On page 1, 3 is failure, 4 is max level and 5 is low funds.
    switch(page){
          case 0:
            if(popupState == 1){
              // gameVars[17] is the progress so far and [18] is the target. The message
              // switches to its done form once progress reaches the target.
              if(state.gameVars[17]>=state.gameVars[18])
              graphics.drawString("升级完成!", startX2+(boxWidth>>1), startY2+(boxHeight>>1)+lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
              else
              graphics.drawString("升级中...", startX2+(boxWidth>>1), startY2+(boxHeight>>1)+lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
          
          fillBar(64, 137, 115, 6, state.gameVars[17], state.gameVars[18], gradientColor(state.gameVars[17], state.gameVars[18]));
          // The white outline is drawn only while gameVars[19] is even, so it blinks as that
          // counter advances.
          if (state.gameVars[19] % 2 == 0) {
            
          graphics.setColor(0xffffff);
          graphics.drawRect(62, 135, 118, 9); 
          }
       
            }
            else if(popupState ==2){
              graphics.drawString("材料不足!", startX2+(boxWidth>>1), startY2+(boxHeight>>1), Graphics.BOTTOM | Graphics.HCENTER);    
            }
            else if(popupState == 3){
              graphics.drawString("余额不足!", startX2+(boxWidth>>1), startY2+(boxHeight>>1), Graphics.BOTTOM | Graphics.HCENTER);
            }
            else if(popupState == 4){
              // On page 0, code 4 is a two-line note sending the player to the enchant page.
              graphics.drawString("请按左右到附魔页", startX2+(boxWidth>>1), startY2+6+22, Graphics.BOTTOM | Graphics.HCENTER);
              graphics.drawString("面!", startX2+(boxWidth>>1), startY2+6+44, Graphics.BOTTOM | Graphics.HCENTER);
            }
            else if(popupState == 5){
              graphics.drawString("已经满级!", startX2+(boxWidth>>1), startY2+(boxHeight>>1), Graphics.BOTTOM | Graphics.HCENTER);
            }
            
            break;
            
          case 1:
            if(popupState == 1){
              if(state.gameVars[17]>=state.gameVars[18])
              graphics.drawString("附魔成功!", startX2+(boxWidth>>1), startY2+(boxHeight>>1)+lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
              else
              graphics.drawString("附魔中...", startX2+(boxWidth>>1), startY2+(boxHeight>>1)+lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
          
          fillBar(64, 137, 115, 6, state.gameVars[17], state.gameVars[18], gradientColor(state.gameVars[17], state.gameVars[18]));
          if (state.gameVars[19] % 2 == 0) {
            
          graphics.setColor(0xffffff);
          graphics.drawRect(62, 135, 118, 9); 
          }
              
            }
            else if(popupState ==2){
              graphics.drawString("材料不足!", startX2+(boxWidth>>1), startY2+(boxHeight>>1), Graphics.BOTTOM | Graphics.HCENTER);    
            }
            else if(popupState == 3){
              graphics.drawString("附魔失败!", startX2+(boxWidth>>1), startY2+(boxHeight>>1), Graphics.BOTTOM | Graphics.HCENTER);
            }
            else if(popupState == 4){
              graphics.drawString("已经满级!", startX2+(boxWidth>>1), startY2+(boxHeight>>1), Graphics.BOTTOM | Graphics.HCENTER);
            }
            else if(popupState == 5){
              graphics.drawString("余额不足!", startX2+(boxWidth>>1), startY2+(boxHeight>>1), Graphics.BOTTOM | Graphics.HCENTER);
            }
            
            break;
          default:
            break;
          }

    // Confirmation text by page, upgrade for 0 and enchant for 1, shown with popupState 99.
    String[]hint={"确定要升级?","确定要附魔?"};
    
    if (popupState == 99) {
      // chosen selects the highlighted answer. A value of 1 puts the marker at x 60, under "是", and any
      // other value puts it at x 123, under "否".
      drawSprites(images[44], frames[44][56], (chosen == 1? 60:123), 161, 0, modules[44], 1, 0, 0);
      graphics.drawString(hint[page], 120, startY2+23, Graphics.HCENTER | Graphics.TOP);
      graphics.drawString("是", startX2+45, startY2+51, Graphics.HCENTER | Graphics.TOP);
      graphics.drawString("否", startX2+108, startY2+51, Graphics.HCENTER | Graphics.TOP);
    }
  }




    /**
     * Returns a progress colour with no blue: red rises to yellow over the first half of height,
     * then red falls off to green. With height 100, offset 25 gives 0xFF7F00, offset 75 gives
     * 0x80FF00, and 100 or more gives 0x00FF00. height must be at least 2, since its half is a
     * divisor.
     */
    private int gradientColor(int offset, int height) {
        int red = 0xff;
        int green = 0xff;
        int half = height;
        half >>= 1;
        if (offset < half) {
            green = green * offset / half;
        }
        if (green >= 0xff) {
            red = 0xff - (0xff * (offset - half) / half);
        }
        if (offset >= height) {
            red = 0;
        }
        return (red << 16) + (green << 8);
    }

    /**
     * Stat panel for the selected item at a base position of (15, 210), with four rows lineHeight
     * apart. When page is 0 it shows two columns: the current item at half_font_width and a second
     * column 76 + 36 pixels further right. The second column reads entry item_index + 1 when
     * statItems is 10 or more.
     */
    private void drawStatPanel(Graphics g, Image[][] sprites, short[][][] modules,
            short[][][][] frames, short[][][][] animations, short[][] weaponStats,
            int page, int[] subPages, int[][][] listStates, short[] records) {
        String[] attributes = state.skillDescriptions;
        int[] levelColors = {0xff0000, 0xffff00, 0x00ff00, 0x0000ff};
        // item_index is the weapon row of the selected record, taken from the first field of this
        // page's list state.
        int item_index = listStates[page][subPages[page]][0];
        int delta = 0;
        int oy = 0;
        int delta_n = 0;
        
        
        int[][] enchantColors = state.enchantColors;
        
        short[] nextRecord = new short[7];
        // Nothing is drawn while shopItems is empty.
        if (state.shopItems.length <= 0){
            return;
        }

        int px = 15; // 起始X
        int py = 210; // 起始Y
        int line_interval = 0; // 行距
        // Values start the width of 攻击 (attack) plus 10 pixels to the right of the labels.
        int half_font_width = GameConstants.smallFont.stringWidth("攻击") + 10;
        String[] labels = null;
        if (page == 0) {
            // Labels are attack, charge, enchant slots and an empty fourth on page 0, and attack,
            // charge, enchant and trait on page 1.
            labels = new String[]{"攻击:", "蓄力:", "附魔位置:",""};
        } else {
            labels = new String[]{"攻击", "蓄力", "附魔","特性"};
        }
        for (int i = 0; i < labels.length; i++) {
            g.setColor(0);
            g.drawString(labels[i], px + 0, py + (i * lineHeight) + line_interval, Graphics.TOP | Graphics.LEFT);
            if (page == 0) {
                drawSprites(sprites[44], frames[44][82//选项标志
                    ], px + 86 + 36, py + 4 + (i * lineHeight), 0, modules[44], 1, 0, 0);
            }

        }
        short statItems;
        // Shop items are stored as records of 7 shorts, so item n starts at n * 7. Field 6 chooses
        // where statItems is read from, and field 2 indexes into gearBag.
        if(state.shopItems[listStates[page][0][2] * 7 + 6] == 1){
            statItems = ((GameWorld.player.equippedGear[0][2])) ;
        } else {
            statItems = ((state.gearBag[state.shopItems[listStates[page][0][2] * 7 + 2] + 2])) ;
        }
        if (item_index >= 0) {
            if (weaponStats[item_index][8] == 0) {
                g.setColor(0xFA1E0C);
            } else if (weaponStats[item_index][8] == 1) {
                g.setColor(0x5CE1FC);
            } else {
                g.setColor(0);
            }
            if(page == 1){
                // Both pages show attack from calcAttackWithGear over the shopItems record at
                // listStates[page][0][2].
                g.drawString("" + state.calcAttackWithGear(listStates[page][0][2] * 7, state.shopItems), px + half_font_width, py, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString("" + state.calcAttackWithGear(listStates[page][0][2] * 7, state.shopItems), px + half_font_width, py, Graphics.TOP | Graphics.LEFT);
                // For statItems below 10, the next column adds column 7 of the same weapon row.
                // From 10 it shows the next weapon's base attack through a one-field record, when
                // weaponUpgrades marks a next weapon.
                if(statItems < 10){
                    g.drawString("" + (weaponStats[listStates[page][subPages[page]][0]][7] + state.calcAttackWithGear(listStates[page][0][2] * 7, state.shopItems)), px + half_font_width + 76 + 36, py, Graphics.TOP | Graphics.LEFT);
                } else {
                    nextRecord[0] = (short) (item_index + 1);
                    if(state.weaponUpgrades[item_index][1][0] != -1){
                        g.drawString("" + state.calcAttackBasic(0, nextRecord), px + half_font_width + 76 + 36, py, Graphics.TOP | Graphics.LEFT);
                    }
                }
                
            }
        }

        int ind = 0;
        // Fields 1 to 4 of an item give how many level blocks it has in each colour of levelColors.
        // The first zero ends the run. page 1 draws 10-pixel blocks and the other panel draws
        // 4-pixel blocks, and the outline width is the total count times the block width.
        if(page == 1){
            for (ind = 1; ind < 5; ind++) {
                if (item_index < 0 || weaponStats[item_index][ind] == 0) {
                    break;
                }
                delta += weaponStats[item_index][ind];
                for (int k = 0; k < weaponStats[item_index][ind]; k++) {
                    g.setColor(levelColors[ind - 1]);
                    g.fillRect(px + half_font_width + delta_n + k * (10), py - 2 + line_interval + lineHeight + 5, 10, 10);
                }
                delta_n += (10 * weaponStats[item_index][ind]);
            }
            g.setColor(0xffffff);
            // Worked example: counts 2 and 3 give 5 blocks and a 50-pixel outline on page 1, or 20
            // pixels on page 0.
            g.drawRect(px + half_font_width - 1, py - 2 + line_interval + lineHeight + 5 - 1, delta * 10, 11);
        } else {
            for (ind = 1; ind < 5; ind++) {
                if (item_index < 0 || weaponStats[item_index][ind] == 0) {
                    break;
                }
                delta += weaponStats[item_index][ind];
                for (int k = 0; k < weaponStats[item_index][ind]; k++) {
                    g.setColor(levelColors[ind - 1]);
                    g.fillRect(px + half_font_width + oy + k * 4, py - 2 + line_interval + lineHeight + 5, 4, 10);
                }
                oy += (4 * weaponStats[item_index][ind]);
            }
            g.setColor(0xffffff);
            g.drawRect(px + half_font_width - 1, py - 2 + line_interval + lineHeight + 5 - 1, delta * 4, 11);
            
            // The second column's charge bar shows the same weapon below 10, and from 10 the next
            // weapon when one exists.
            if(statItems < 10){
                ind = 1;
                oy = 0;
                delta = 0;
                for (ind = 1; ind < 5; ind++) {
                    if (item_index < 0 || weaponStats[item_index][ind] == 0) {
                        break;
                    }
                    delta += weaponStats[item_index][ind];
                    for (int k = 0; k < weaponStats[item_index][ind]; k++) {
                        g.setColor(levelColors[ind - 1]);
                        g.fillRect(px + 76 + 36 + half_font_width + oy + k * 4, py - 2 + line_interval + lineHeight + 5, 4, 10);
                    }
                    oy += 4 * weaponStats[item_index][ind];
                }
                g.setColor(0xffffff);
                g.drawRect(px + 76 + 36 + half_font_width - 1, py - 2 + line_interval + lineHeight + 5 - 1, delta * 4, 11);
            } else {
                ind = 1;
                oy = 0;
                delta = 0;
                if(item_index >= 0 && state.weaponUpgrades[item_index][1][0] != -1){
                    for (ind = 1; ind < 5; ind++) {
                        if (item_index < 0 || weaponStats[item_index + 1][ind] == 0) {
                            break;
                        }
                        delta += weaponStats[item_index + 1][ind];
                        for (int k = 0; k < weaponStats[item_index + 1][ind]; k++) {
                            g.setColor(levelColors[ind - 1]);
                            g.fillRect(px + 76 + 36 + half_font_width + oy + k * 4, py - 2 + line_interval + lineHeight + 5, 4, 10);
                        }
                        oy += 4 * weaponStats[item_index + 1][ind];
                    }
                    g.setColor(0xffffff);
                    g.drawRect(px + 76 + 36 + half_font_width - 1, py - 2 + line_interval + lineHeight + 5 - 1, delta * 4, 11);
                }
            }
            
            
        }

        line_interval = 0;
        int recordIndex = listStates[page][subPages[page]][2];
        int recordOffset = recordIndex * 7;

        if (item_index >= 0) {
            if(page == 1){
                // Field 5 is the number of slots. Each slot value encodes enchantKind * 100 + level, so
                // 305 means part 3, level 5. A level of 0 or less draws an empty grey slot. A
                // level above the colour count for that part is not drawn.
                for (int j = 0; j < weaponStats[item_index][5]; j++) {
                    int enchantKind = records[recordOffset + 3 + j] / 100;
                    int enchantLevel = records[recordOffset + 3 + j] % 100;
                    if (enchantLevel <= 0) {
                        g.setColor(0x737376);
                        g.fillRect(px + half_font_width + j * 23, py - 2 + line_interval + lineHeight * 2, 20, 20);
                        SpriteDrawer.drawRegion(sprites[46][modules[46][0][0]], modules[46][0][1], modules[46][0][2], modules[46][0][3], modules[46][0][4], px + half_font_width + j * 23, py - 2 + line_interval + lineHeight * 2, Graphics.TOP | Graphics.LEFT, 0, g);
                    } else {
                        if (enchantLevel <= enchantColors[enchantKind].length) {
                            g.setColor(enchantColors[enchantKind][enchantLevel - 1]);
                            g.fillRect(px + half_font_width + j * 23, py - 2 + line_interval + lineHeight * 2, 20, 20);
                            SpriteDrawer.drawRegion(sprites[46][modules[46][enchantIconModules[enchantKind]][0]], modules[46][enchantIconModules[enchantKind]][1], modules[46][enchantIconModules[enchantKind]][2], modules[46][enchantIconModules[enchantKind]][3], modules[46][enchantIconModules[enchantKind]][4], px + half_font_width + j * 23, py - 2 + line_interval + lineHeight * 2, Graphics.TOP | Graphics.LEFT, 0, g);
                        }
                    }
                }
            } else {
                g.setColor(0);
                // Page 0 shows the socket count as a number in both columns.
                g.drawString("" + weaponStats[item_index][5], px + half_font_width + 35, py + (2 * lineHeight) + line_interval, Graphics.TOP | Graphics.LEFT);
                if(statItems < 10){
                    g.drawString("" + weaponStats[item_index][5], px + half_font_width + 20 + 67 + 36, py + (2 * lineHeight) + line_interval, Graphics.TOP | Graphics.LEFT);
                } else {
                    if(state.weaponUpgrades[item_index][1][0] != -1){
                        g.drawString("" + weaponStats[item_index + 1][5], px + half_font_width + 20 + 67 + 36, py + (2 * lineHeight) + line_interval, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        g.setColor(0);
        
        if (item_index >= 0) {
            line_interval = 0; 
            if (page == 1){
                g.drawString(attributes[item_index], px + half_font_width, py + (3 * lineHeight) + line_interval, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(attributes[item_index], px, py + (3 * lineHeight) + line_interval, Graphics.TOP | Graphics.LEFT);
                if(statItems < 10){
                    // The right column drops the first four characters of the trait text.
                    g.drawString(attributes[item_index].substring(4), px + 86 + 20 + 36, py + (3 * lineHeight) + line_interval, Graphics.TOP | Graphics.LEFT);
                } else {
                    if(state.weaponUpgrades[item_index][1][0] != -1){
                        g.drawString(attributes[item_index + 1].substring(4), px + 86 + 20 + 36, py + (3 * lineHeight) + line_interval, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /**
     * Draws every part listed in parts at (x, y). Mode 0 uses each part's own transform code. Mode 1
     * takes offset, size and transform from state, flips y against the 320-pixel screen height,
     * and clips to each part before drawing it. A flip of 2 mirrors the part horizontally.
     */
    public void drawSprites(Image[] images, short[][] parts,
            int x, int y, int drawMode,
            short[][] modules, int flip, int cameraX, int cameraY) {

        // A null image row draws nothing.
        if (images == null) {
            return;
        }
        int[][] flipMatrix = null;

        switch (drawMode) {

            case 0:
                for (int i = 0; i < parts.length; i++) {
                    // In mode 0 the part fields are module id, x offset, y offset and transform
                    // code, with no clipping or flip.
                    SpriteDrawer.drawRegion(images[modules[parts[i][0]][0]], modules[parts[i][0]][1], modules[parts[i][0]][2], modules[parts[i][0]][3], modules[parts[i][0]][4], parts[i][1] + x, parts[i][2] + y, Graphics.TOP | Graphics.LEFT, parts[i][3], graphics);
                }
                break;
            case 1:

                for (int i = 0; i < parts.length; i++) {
                    short moduleId = parts[i][0];
                    int[] offset = state.transformPoint(modules[moduleId], parts[i]);
                    int[] size = state.multiplyVectorShort(modules[moduleId], parts[i], false);
                    int[][] matrix = state.toMatrix(parts[i]);
                    if (flip == 2) {
                        offset[0] = 0 - (offset[0] + size[0]);
                        flipMatrix = state.multiplyMatrix(SpriteDrawer.transformMatrices[4], matrix);
                    }
                    // Mode 1 turns (x, y) into screen space by subtracting the camera and then
                    // flipping y, so y 100 with camera 0 becomes 220.
                    int baseX = x - cameraX;
                    int baseY = y - cameraY;
                    baseY = 320 - baseY;
                    // flipMatrix is only set when mirroring. When it gives no code (-1), the part's own
                    // matrix is used.
                    int transform = state.classifyRotation(flipMatrix);
                    if(transform == -1){
                        transform = state.classifyRotation(matrix);
                    }
                    // Each part is clipped to its box, and the clip stays set afterwards.
                    graphics.setClip(baseX + offset[0], baseY + offset[1], size[0], size[1]);
                    SpriteDrawer.drawRegion(images[modules[moduleId][0]], modules[moduleId][1], modules[moduleId][2], modules[moduleId][3], modules[moduleId][4], baseX + offset[0], baseY + offset[1], Graphics.TOP | Graphics.LEFT, transform, graphics);
                }
                break;

        }
    }

    /**
     * Fills a bar proportional to value / maxValue. For example, 220 * 50 / 100 gives 110 pixels. maxValue must
     * not be zero. The current colour is restored afterwards so callers keep their own colour.
     */
    public void fillBar(int x, int y, int maxWidth, int maxHeight, int value, int maxValue, int color) {

        int tmpColor = graphics.getColor();
        graphics.setColor(color);
        graphics.fillRect(x, y, maxWidth * value / maxValue, maxHeight);
        graphics.setColor(tmpColor);

    }

    /**
     * Draws a loading bar near the bottom: a 220x2 fill at (10, 290), drawn only when maxValue is
     * positive, and a 224x5 outline at (8, 288) drawn in every case.
     */
    public void drawProgressBar(int value, int maxValue) {

        graphics.setClip(0, 0, 240, 320);
        // 进度条高2像素,纵坐标在第290像素
        int px = 10;
        int py = 30;
        int h = 2;
        int w = 220;
        graphics.setColor(0x8CBE14);
        if (maxValue > 0) {
            fillBar(px, 320 - py, w, h, value, maxValue, 0x8CBE14);
        }
        graphics.setColor(0xBBBEB5);
        graphics.drawRect(px - 2, 320 - (py + 2), w + 4, h + 3);
    }

    public void drawCharacter(Animation anim, int objectIndex, int x, int y,
            Image[][] sprites, short[][][] modules, short[][][][] frames, short[][][][] animations) {

        // Draws entry objectIndex of anim.tileMap through drawObject with no camera offset; (x, y)
        // is the base that the object's offsets are added to.
        drawObject(anim.tileMap[objectIndex], x, y, 0, sprites, modules, frames, animations, 0, 0);

    }

    public void drawObject(int[] obj, int x, int y, int frame, Image[][] sprites,
            short[][][] modules, short[][][][] frames, short[][][][] animations, int cameraX, int cameraY) {

        // Field 8 must be 1 for the object to be drawn. Field 11 == 1 means fields 5 and 6 are
        // absolute coordinates rather than offsets from (x, y). Field 12 picks the drawSprites
        // mode, and field 7 is passed through as its flip.
        if (obj[8] != 1) {
            return;
        }

        // Field 0 picks the sheet, field 1 the action, and field 2 the step within that action.
        int item = obj[0], action = obj[1], f = obj[2];

        // Actions with one step or none are skipped.
        if (animations[item][action].length <= 1) {
            return;
        }

        // Entry 1 of the step data is the frame number that gets drawn.
        short[] data = animations[item][action][f];
        int ox, oy;
        if (obj[11] == 1) {
            ox = obj[5];
            oy = obj[6];
        } else {
            ox = x + obj[5];
            oy = y + obj[6];
        }
        // The clip is reset first, so a clip left by earlier parts does not cut the object.
        graphics.setClip(0, 0, 240, 320);
        switch (obj[12]) {
            case 0:
                // Mode 0 ignores field 7 and passes flip 1.
                drawSprites(sprites[item], frames[item][data[1]], ox, oy, 0, modules[item], 1, cameraX, cameraY);
                break;
            case 1:
                drawSprites(sprites[item], frames[item][data[1]], ox, oy, 1, modules[item], (byte) obj[7], cameraX, cameraY);
                break;
        }
    }

    /**
     * Fills the background for the given stage. Rooms listed in blackoutRooms get plain black.
     * Otherwise each colour of the style fills the bottom (height - scrollY) rows, so scrolling by scrollY
     * shrinks each band. Later bands paint over earlier ones. Integer.MAX_VALUE bands always cover
     * the whole screen, and a height of 0 never draws.
     */
    public void drawBackground(int stage, int room, int roomMapId, int tileSize, int scrollX, int scrollY) {
        int[][] bandColors = {{0x10E2FA}, {0x1E002B, 0x00D2D3}, {0}, {0, 0x006EBC, 0x003471}, {0xF39600}, {0xBBEEFF}, {0}};
        // The stage's scenery style selects the same row in both band tables.
        short style = state.stageScenery[stage];
        int[][] bandHeights = {{Integer.MAX_VALUE}, {Integer.MAX_VALUE, 60}, {0}, {Integer.MAX_VALUE, 180, 60}, {Integer.MAX_VALUE}, {Integer.MAX_VALUE}, {0}};
        boolean blackout = false;
        // room is narrowed to a byte for the lookup in the stage's blackout list.
        if (GameWorld.blackoutRooms[stage].length > 0) {
            if (SpriteDrawer.indexOfByte((byte) room, GameWorld.blackoutRooms[stage]) >= 0) {
                blackout = true;
            } else {
                blackout = false;
            }
        }
        if (blackout) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            for (int i = 0; i < bandColors[style].length; i++) {
                // Style 3 with scrollY 100: the first band still covers the screen, the second
                // fills the bottom 80 rows, and the third (60 - 100) is skipped.
                int bandHeight = bandHeights[style][i] - scrollY;
                if (bandHeight > 0) {
                    // Bands taller than the screen fill all of it; others fill only the bottom
                    // bandHeight rows.
                    if (bandHeight <= 320) {
                        graphics.setClip(0, 320 - bandHeight, 240, bandHeight);
                        graphics.setColor(bandColors[style][i]);
                        graphics.fillRect(0, 320 - bandHeight, 240, bandHeight);
                    } else {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(bandColors[style][i]);
                        graphics.fillRect(0, 0, 240, 320);
                    }
                }
            }
        }

    }

    /**
     * Draws the image in a grid from (x, y), clipped to the rectangle. The loops run to <= so a
     * partial last row and column are covered: 240 wide with a 100-pixel image draws columns at 0,
     * 100 and 200.
     */
    public void tileImage(Image image, int x, int y, int clipWid, int clipHei) {
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        graphics.setClip(x, y, clipWid, clipHei); // 创建可见区域,等同于设置画笔实际作用范围
        int rowCount = clipHei / imgH;
        int colCount = clipWid / imgW;
        for (int i = 0; i <= rowCount; i++) {
            for (int j = 0; j <= colCount; j++) {
                graphics.drawImage(image, x + j * imgW, y + i * imgH, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    //
    // 游戏生命周期处理方法
    //
    private void initGame() {
        // 全屏模式
        setFullScreenMode(true);
        // Full-screen mode is set before Assets is built with this canvas.
        state = new Assets(this);
    }

    public void showNotify() {
        // The platform calls this when the canvas is shown, and state.resetTurn runs then.
        state.resetTurn();
    }

    public void hideNotify() {
        // When the canvas is hidden, key handling in state is re-initialised and one paint is
        // forced through.
        state.onKeyActionInit();
        repaint();
        serviceRepaints();
    }

    //
    // 输入设备
    //
    public void keyPressed(int keyCode) {
        // Key levels: a key at 0 or 3 goes to 1, and a key at any other level goes to 3. The code
        // is then passed to handleCommand.
        int keyState = state.getKeyLevel(keyCode);
        if(keyState != 0 && keyState != 3){
            state.setKeyLevel(keyCode, 3);
        } else {
            state.setKeyLevel(keyCode, 1);
        }
        state.handleCommand(keyCode);
    }

    public void keyReleased(int keyCode) {
        // A key at level 2 is cleared first.
        int keyState = state.getKeyLevel(keyCode);
        if(keyState == 2){
            state.setKeyLevel(keyCode, 0);
        }
        // On screen 7 with sub-screen 18, direction keys (2, 4, 6, 8, or codes -1 to -4) released
        // at level 1 go to 3 instead of 0. Every other case ends at 0.
        if(state.screenStack[0] == 7 && state.subScreenStack[0] == 18 &&
                ((keyCode == KEY_NUM2 || keyCode == KEY_NUM4 || keyCode == KEY_NUM6 ||
                keyCode == KEY_NUM8) || 
                (keyCode == -3 || keyCode == -4 || keyCode == -1 || keyCode == -2))){
            if(keyState == 1){
                state.setKeyLevel(keyCode, 3);
            } else {
                state.setKeyLevel(keyCode, 0);
            }
        } else {
            state.setKeyLevel(keyCode, 0);
        }
    }

    //
    // canvas rendering
    //
    protected void paint(Graphics g) {
        // The Graphics is kept in the field so the draw methods reached from state.render can use
        // it; the screen is cleared to black first.
        graphics = g;
        if (graphics != null) {
            graphics.setClip(0, 0, 240, 320);
            SpriteDrawer.fillClipRect(0, 0, 240, 320, 0, graphics);
            state.render();
        }
    }

    public void run() {

        try {

            // The loop runs until exitRequested is set.
            while (!exitRequested) {

                long oldTime = System.currentTimeMillis();

                state.update();

                switch (state.screenStack[0]) {

                    // Screen 30 is shown for 2 seconds, then replaced by screen 21.
                    case 30:

                        repaint();
                        serviceRepaints();
                        Thread.sleep(2000);
                        state.screenStack[0] = 21;
                        break;

                    case 31:

                        // Screen 31 plays the story script with one repaint per step, each held
                        // for the step's column 6 in milliseconds. After the last step, story mode
                        // ends, loading progress is set to complete, and screen 1 follows.
                        if (GameWorld.storyIndex == 0) {
                            state.refreshStory();
                        }

                        repaint();
                        serviceRepaints();

                        Thread.sleep(state.animationScript[GameWorld.storyIndex][6]);
                        GameWorld.storyIndex++;
                        if (GameWorld.storyIndex >= state.animationScript.length) {
                            GameWorld.storyActive = false;
                            state.refreshStory();
                            state.loadProgress[0] = state.loadProgress[1];
                            state.screenStack[0] = 1;
                        }
                        break;

                }

                repaint();
                serviceRepaints();
                state.endFrame();
                long curTime = System.currentTimeMillis();
                // Frame pacing: a pass that took 30 ms sleeps 50 ms more, so each pass lasts at
                // least 80 ms; slower passes carry on at once.
                if (curTime - oldTime < 80L) {
                    Thread.sleep(80L - (curTime - oldTime));
                }

            }

        } catch (Exception e) {
            // Any exception, including an interrupted sleep, ends the loop; the MIDlet is
            // destroyed either way.
            e.printStackTrace();
        }

        midlet.notifyDestroyed();
    }

    public void drawLogo() {
        // Draws the logo centred on a black screen, as the splash screen does but without the
        // sound prompt.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(state.gameLogoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void drawBattleFrame() {

        // Draws a story frame: the background image, then up to three actors from the current
        // script row, each a (pose, value) pair. Pose -1 leaves the actor out.
        graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.drawImage(state.background, 0, 0, 0);
        for (int actor = 0; actor < 3; actor++) {
            if (state.animationScript[GameWorld.storyIndex][actor * 2] != -1) {
                int xOffset = 0;
                // Pose 0 shifts the actor right by 11, pose 1 left by 10, and pose 2 not at all.
                // Poses 3 and 4 move the actor to rowPositions 0 or 2.
                int x = state.rowPositions[actor];
                if (state.animationScript[GameWorld.storyIndex][actor * 2] == 2) {
                    xOffset = 0;
                } else if (state.animationScript[GameWorld.storyIndex][actor * 2] == 0) {
                    xOffset = 11;
                } else if (state.animationScript[GameWorld.storyIndex][actor * 2] == 1) {
                    xOffset = -10;
                }
                if (state.animationScript[GameWorld.storyIndex][actor * 2] == 3) {
                    x = state.rowPositions[0];
                } else if (state.animationScript[GameWorld.storyIndex][actor * 2] == 4) {
                    x = state.rowPositions[2];
                }
                // Pose 5 picks an image by matching the second value against stepOffsets 0, 1 or
                // 2. Other poses draw storyImages[pose] centred at y 154 plus the second value.
                if (state.animationScript[GameWorld.storyIndex][actor * 2] == 5) {
                    int[] poseXOffsets = {0, -1, -1};
                    if (state.animationScript[GameWorld.storyIndex][actor * 2 + 1] == state.stepOffsets[0]) {
                        graphics.drawImage(state.logo51Image, x + poseXOffsets[actor], 113, Graphics.HCENTER | Graphics.TOP);
                    } else if (state.animationScript[GameWorld.storyIndex][actor * 2 + 1] == state.stepOffsets[1]) {
                        graphics.drawImage(state.storyImages[state.animationScript[GameWorld.storyIndex][actor * 2]], x + poseXOffsets[actor], 154, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (state.animationScript[GameWorld.storyIndex][actor * 2 + 1] == state.stepOffsets[2]) {
                        graphics.drawImage(state.logo52Image, x + poseXOffsets[actor], 113, Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    graphics.drawImage(state.storyImages[state.animationScript[GameWorld.storyIndex][actor * 2]], x + xOffset, state.animationScript[GameWorld.storyIndex][actor * 2 + 1] + 154, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
                
    }


    /**
     * Passes the URL to platformRequest. ConnectionNotFoundException is caught and dropped, so a
     * failed request leaves the game running.
     */
    public void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException ce) {
        }

    }

    /**
     * Type 47 is an exit confirmation on black, with 否 (no) at the bottom left and 是 (yes) at the
     * bottom right. Type 48 shows an image centred vertically with three centred text lines, 确定
     * (OK) at the left and 退出 (exit) at the right.
     */
    public void drawDialog(int type, Image image) {
        if (type == 47) {
            graphics.setColor(0);
            graphics.setFont(GameConstants.smallFont);
            graphics.fillRect(0, 0, 240, 320);

            graphics.setColor(0xA9C1CD);
            graphics.drawString("确认退出", 120, 160, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("否", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString("是", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (type == 48) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(image, 120, (320 - image.getHeight()) >> 1, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(GameConstants.smallFont);

            graphics.drawString("更多精彩游戏", 120, 140, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("尽在游戏频道", 120, 160, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("wap.gamechannel.example", 120, 180, Graphics.TOP | Graphics.HCENTER);

            graphics.drawString("确定", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString("退出", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        }

    }

    /**
     * Asks the player to confirm going online (确认联网), with 是 (yes) at the bottom left and 否 (no)
     * at the bottom right, the reverse of the exit dialog.
     */
    public void drawConnectDialog() {

        graphics.setColor(0);
        graphics.setFont(GameConstants.smallFont);
        graphics.fillRect(0, 0, 240, 320);

        graphics.setColor(0xA9C1CD);
        graphics.drawString("确认联网", 120, 160, Graphics.TOP | Graphics.HCENTER);

        graphics.drawString("是", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("否", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
