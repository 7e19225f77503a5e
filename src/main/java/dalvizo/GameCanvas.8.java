package dalvizo;
import game.Animation;
import game.GameConstants;
import game.SpriteDrawer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements GameConstants, Runnable {

    // 线程控制
    public static boolean running = false;
    private Graphics graphics;
    public GameWorld state;
    MIDlet midlet = null;

    int lineHeight = 20; // 行高

    /**
     * Packs a colour for row offset out of height. The green part rises from 0 to 0xff over the
     * first half; after that, the value shifted into bits 16 fades from 0xff to 0. For height 100
     * and offset 25: half is 50, green is 127, and the result is (0xff << 16) + (127 << 8). Height
     * must be at least 2 so that half is never zero.
     */
    private int gradientColor(int offset, int height) {
        int alpha = 0xff;
        int blue = 0x00;
        int green = 0xff;
        int half = height;
        half >>= 1;
        if (offset < half) {
            green = green * offset / half;
        }
        // Green only reaches 0xff once offset is at least half, so the fade runs only over the
        // second half.
        if (green >= 0xff) {
            alpha = 0xff - (0xff * (offset - half) / half);
        }
        // Past the full height the upper channel is forced to 0 instead of going negative.
        if (offset >= height) {
            alpha = 0;
        }
        return (alpha << 16) + (green << 8);
    }

    /**
     * Stat panel for the selected item at a base position of (15, 210), with four rows lineHeight
     * apart. When pid is 0 it shows two columns: the current item at half_font_width and a second
     * column 76 + 36 pixels further right. The second column reads entry item_index + 1 when
     * statItems is 10 or more.
     */
    private void drawStatPanel(Graphics g, Image[][] sprites, short[][][] MA,
            short[][][][] WH, short[][][][] FI, short[][] battleItemData,
            int pid, int[] itemPage, int[][][] itemList, short[] equipData) {
        String[] attributes = state.skillDescriptions;
        short[] d = equipData;
        int[] page = itemPage;
        int[] lv_color = {0xff0000, 0xffff00, 0x00ff00, 0x0000ff};
        int item_index = itemList[pid][itemPage[pid]][0];
        int delta = 0;
        int oy = 0;
        int delta_n = 0;
        
        
        int[][] ep = state.spawnPositions;
        
        short[] gg = new short[7];
        // With no shop items there is nothing to describe, and the index math below would read
        // outside the array.
        if (state.shopItems.length <= 0){
            return;
        }

        int px = 15; // 起始X
        int py = 210; // 起始Y
        int line_interval = 0; // 行距
        int half_font_width = GameConstants.smallFont.stringWidth("攻击") + 10;
        int line_width = 0;
        String[] lit = null;
        if (pid == 0) {
            lit = new String[]{"攻击:", "蓄力:", "附魔位置:",""};
        } else {
            lit = new String[]{"攻击", "蓄力", "附魔","特性"};
        }
        for (int i = 0; i < lit.length; i++) {
            g.setColor(0);
            g.drawString(lit[i], px + 0, py + (i * lineHeight) + line_interval, Graphics.TOP | Graphics.LEFT);
            if (pid == 0) {
                drawSprites(sprites[44], WH[44][82//选项标志
                    ], px + 86 + 36, py + 4 + (i * lineHeight), 0, MA[44], 1, 0, 0);
            }

        }
        short statItems;
        // Shop items are stored as records of 7 shorts, so item n starts at n * 7. Field 6 chooses
        // where statItems is read from, and field 2 indexes into paletteIndices.
        if(state.shopItems[itemList[pid][0][2] * 7 + 6] == 1){
            statItems = ((GameWorld.player.buttonStates[0][2])) ;
        } else {
            statItems = ((state.paletteIndices[state.shopItems[itemList[pid][0][2] * 7 + 2] + 2])) ;
        }
        // A negative item_index means no item is selected, so every block that depends on it is
        // skipped.
        if (item_index >= 0) {
            if (battleItemData[item_index][8] == 0) {
                g.setColor(0xFA1E0C);
            } else if (battleItemData[item_index][8] == 1) {
                g.setColor(0x5CE1FC);
            } else {
                g.setColor(0);
            }
            if(pid == 1){
                g.drawString("" + state.itemAttack(itemList[pid][0][2] * 7, state.shopItems), px + half_font_width, py, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString("" + state.itemAttack(itemList[pid][0][2] * 7, state.shopItems), px + half_font_width, py, Graphics.TOP | Graphics.LEFT);
                // Below 10 the second column repeats the same entry plus its bonus in field 7.
                // Otherwise it shows the next entry, but only when that entry's attack box is not
                // -1.
                if(statItems < 10){
                    g.drawString("" + (battleItemData[itemList[pid][page[pid]][0]][7] + state.itemAttack(itemList[pid][0][2] * 7, state.shopItems)), px + half_font_width + 76 + 36, py, Graphics.TOP | Graphics.LEFT);
                } else {
                    gg[0] = (short) (item_index + 1);
                    if(state.attackBoxes[item_index][1][0] != -1){
                        g.drawString("" + state.attackValue(0, gg), px + half_font_width + 76 + 36, py, Graphics.TOP | Graphics.LEFT);
                    }
                }
                
            }
        }

        int ind = 0;
        // Fields 1 to 4 of an item give how many level blocks it has in each colour of lv_color.
        // The first zero ends the run. pid 1 draws 10-pixel blocks and the other panel draws
        // 4-pixel blocks, and the outline width is the total count times the block width.
        if(pid == 1){
            for (ind = 1; ind < 5; ind++) {
                if (item_index < 0 || battleItemData[item_index][ind] == 0) {
                    break;
                }
                delta += battleItemData[item_index][ind];
                for (int k = 0; k < battleItemData[item_index][ind]; k++) {
                    g.setColor(lv_color[ind - 1]);
                    g.fillRect(px + half_font_width + delta_n + k * (10), py - 2 + line_interval + lineHeight + 5, 10, 10);
                }
                delta_n += (10 * battleItemData[item_index][ind]);
            }
            g.setColor(0xffffff);
            g.drawRect(px + half_font_width - 1, py - 2 + line_interval + lineHeight + 5 - 1, delta * 10, 11);
        } else {
            for (ind = 1; ind < 5; ind++) {
                if (item_index < 0 || battleItemData[item_index][ind] == 0) {
                    break;
                }
                delta += battleItemData[item_index][ind];
                for (int k = 0; k < battleItemData[item_index][ind]; k++) {
                    g.setColor(lv_color[ind - 1]);
                    g.fillRect(px + half_font_width + oy + k * 4, py - 2 + line_interval + lineHeight + 5, 4, 10);
                }
                oy += (4 * battleItemData[item_index][ind]);
            }
            g.setColor(0xffffff);
            g.drawRect(px + half_font_width - 1, py - 2 + line_interval + lineHeight + 5 - 1, delta * 4, 11);
            
            if(statItems < 10){
                ind = 1;
                oy = 0;
                delta = 0;
                for (ind = 1; ind < 5; ind++) {
                    if (item_index < 0 || battleItemData[item_index][ind] == 0) {
                        break;
                    }
                    delta += battleItemData[item_index][ind];
                    for (int k = 0; k < battleItemData[item_index][ind]; k++) {
                        g.setColor(lv_color[ind - 1]);
                        g.fillRect(px + 76 + 36 + half_font_width + oy + k * 4, py - 2 + line_interval + lineHeight + 5, 4, 10);
                    }
                    oy += 4 * battleItemData[item_index][ind];
                }
                g.setColor(0xffffff);
                g.drawRect(px + 76 + 36 + half_font_width - 1, py - 2 + line_interval + lineHeight + 5 - 1, delta * 4, 11);
            } else {
                ind = 1;
                oy = 0;
                delta = 0;
                if(state.attackBoxes[item_index][1][0] != -1){
                    for (ind = 1; ind < 5; ind++) {
                        // Reads the following entry (item_index + 1), the same one used for the
                        // second column's attack value.
                        if (item_index < 0 || battleItemData[item_index + 1][ind] == 0) {
                            break;
                        }
                        delta += battleItemData[item_index + 1][ind];
                        for (int k = 0; k < battleItemData[item_index + 1][ind]; k++) {
                            g.setColor(lv_color[ind - 1]);
                            g.fillRect(px + 76 + 36 + half_font_width + oy + k * 4, py - 2 + line_interval + lineHeight + 5, 4, 10);
                        }
                        oy += 4 * battleItemData[item_index + 1][ind];
                    }
                    g.setColor(0xffffff);
                    g.drawRect(px + 76 + 36 + half_font_width - 1, py - 2 + line_interval + lineHeight + 5 - 1, delta * 4, 11);
                }
            }
            
            
        }

        line_interval = 0;
        int actNum = itemList[pid][page[pid]][2];
        int actB = actNum * 7;

        if (item_index >= 0) {
            if(pid == 1){
                // Field 5 is the number of slots. Each slot value encodes partId * 100 + level, so
                // 305 means part 3, level 5. A level of 0 or less draws an empty grey slot. A
                // level above the colour count for that part is not drawn.
                for (int j = 0; j < battleItemData[item_index][5]; j++) {
                    int partId = d[actB + 3 + j] / 100;
                    int oo = d[actB + 3 + j] % 100;
                    if (oo <= 0) {
                        g.setColor(0x737376);
                        g.fillRect(px + half_font_width + j * 23, py - 2 + line_interval + lineHeight * 2, 20, 20);
                        SpriteDrawer.drawRegion(sprites[46][MA[46][0][0]], MA[46][0][1], MA[46][0][2], MA[46][0][3], MA[46][0][4], px + half_font_width + j * 23, py - 2 + line_interval + lineHeight * 2, Graphics.TOP | Graphics.LEFT, 0, g);
                    } else {
                        if (oo <= ep[partId].length) {
                            g.setColor(ep[partId][oo - 1]);
                            g.fillRect(px + half_font_width + j * 23, py - 2 + line_interval + lineHeight * 2, 20, 20);
                            SpriteDrawer.drawRegion(sprites[46][MA[46][equipIndex[partId]][0]], MA[46][equipIndex[partId]][1], MA[46][equipIndex[partId]][2], MA[46][equipIndex[partId]][3], MA[46][equipIndex[partId]][4], px + half_font_width + j * 23, py - 2 + line_interval + lineHeight * 2, Graphics.TOP | Graphics.LEFT, 0, g);
                        }
                    }
                }
            } else {
                g.setColor(0);
                g.drawString("" + battleItemData[item_index][5], px + half_font_width + 35, py + (2 * lineHeight) + line_interval, Graphics.TOP | Graphics.LEFT);
                if(statItems < 10){
                    g.drawString("" + battleItemData[item_index][5], px + half_font_width + 20 + 67 + 36, py + (2 * lineHeight) + line_interval, Graphics.TOP | Graphics.LEFT);
                } else {
                    if(state.attackBoxes[item_index][1][0] != -1){
                        g.drawString("" + battleItemData[item_index + 1][5], px + half_font_width + 20 + 67 + 36, py + (2 * lineHeight) + line_interval, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        g.setColor(0);
        
        if (item_index >= 0) {
            line_interval = 0; 
            if (pid == 1){
                g.drawString(attributes[item_index], px + half_font_width, py + (3 * lineHeight) + line_interval, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(attributes[item_index], px, py + (3 * lineHeight) + line_interval, Graphics.TOP | Graphics.LEFT);
                if(statItems < 10){
                    // substring(4) drops the first four characters of the description in the
                    // comparison column. Descriptions shorter than four characters would throw
                    // here.
                    g.drawString(attributes[item_index].substring(4), px + 86 + 20 + 36, py + (3 * lineHeight) + line_interval, Graphics.TOP | Graphics.LEFT);
                } else {
                    if(state.attackBoxes[item_index][1][0] != -1){
                        g.drawString(attributes[item_index + 1].substring(4), px + 86 + 20 + 36, py + (3 * lineHeight) + line_interval, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /**
     * Draws every part listed in MA at (x, y). Mode 0 uses each part's own transform code. Mode 1
     * takes offset, size and transform from state, flips y against the 320-pixel screen height,
     * and clips to each part before drawing it. A max of 2 mirrors the part horizontally.
     */
    public void drawSprites(Image[] images, short[][] MA,
            int x, int y, int index,
            short[][] WH, int max, int rw, int rh) {

        if (images == null) {
            return;
        }
        int[][] b2 = null;

        switch (index) {

            case 0:
                for (int i = 0; i < MA.length; i++) {
                    SpriteDrawer.drawRegion(images[WH[MA[i][0]][0]], WH[MA[i][0]][1], WH[MA[i][0]][2], WH[MA[i][0]][3], WH[MA[i][0]][4], MA[i][1] + x, MA[i][2] + y, Graphics.TOP | Graphics.LEFT, MA[i][3], graphics);
                }
                break;
            case 1:

                for (int i = 0; i < MA.length; i++) {
                    short b = MA[i][0];
                    int[] r1 = state.frameOffset(WH[b], MA[i]);
                    int[] r2 = state.frameSize(WH[b], MA[i], false);
                    int[][] k = state.frameTransform(MA[i]);
                    if (max == 2) {
                        // Mirroring moves the left edge to the negated right edge, so the part
                        // stays the same distance from the anchor on the other side.
                        r1[0] = 0 - (r1[0] + r2[0]);
                        b2 = state.combineTransform(SpriteDrawer.transforms[4], k);
                    }
                    int xx = x - rw;
                    int mody = y - rh;
                    mody = 320 - mody;
                    // b2 is only set when mirroring. When it gives no code (-1), the part's own
                    // transform k is used.
                    int cp = state.transformCode(b2);
                    if(cp == -1){
                        cp = state.transformCode(k);
                    }
                    graphics.setClip(xx + r1[0], mody + r1[1], r2[0], r2[1]);
                    SpriteDrawer.drawRegion(images[WH[b][0]], WH[b][1], WH[b][2], WH[b][3], WH[b][4], xx + r1[0], mody + r1[1], Graphics.TOP | Graphics.LEFT, cp, graphics);
                }
                break;

        }
    }

    /**
     * Fills a bar proportional to value / s. For example, 220 * 50 / 100 gives 110 pixels. s must
     * not be zero. The current colour is restored afterwards so callers keep their own colour.
     */
    public void fillBar(int x, int y, int maxWidth, int maxHeight, int value, int s, int b) {

        int tmpColor = graphics.getColor();
        graphics.setColor(b);
        graphics.fillRect(x, y, maxWidth * value / s, maxHeight);
        graphics.setColor(tmpColor);

    }

    public void drawProgressBar(int value, int maxValue) {

        graphics.setClip(0, 0, 240, 320);
        // 进度条高2像素,纵坐标在第290像素
        int px = 10;
        int py = 30;
        int h = 2;
        int w = 220;
        graphics.setColor(0x8CBE14);
        // The guard keeps fillBar from dividing by zero when there is no maximum. Only the outline
        // is drawn then.
        if (maxValue > 0) {
            fillBar(px, 320 - py, w, h, value, maxValue, 0x8CBE14);
        }
        graphics.setColor(0xBBBEB5);
        // The outline sits 2 pixels outside the 220 x 2 bar, which is drawn at y = 290.
        graphics.drawRect(px - 2, 320 - (py + 2), w + 4, h + 3);
    }

    public void drawCharacter(Animation anim, int dir, int type, int index,
            Image[][] sprites, short[][][] MA, short[][][][] WH, short[][][][] FI) {

        drawObject(anim.objects[dir], type, index, 0, sprites, MA, WH, FI, 0, 0);

    }

    public void drawObject(int[] obj, int x, int y, int frame, Image[][] sprites,
            short[][][] MA, short[][][][] WH, short[][][][] FI, int rw, int rh) {

        // Field 8 must be 1 for the object to be drawn. Field 11 == 1 means fields 5 and 6 are
        // absolute coordinates rather than offsets from (x, y). Field 12 picks the drawSprites
        // mode, and field 7 is passed through as its max.
        if (obj[8] != 1) {
            return;
        }

        int item = obj[0], action = obj[1], f = obj[2];

        // Actions with one frame or none are skipped entirely.
        if (FI[item][action].length <= 1) {
            return;
        }

        short[] data = FI[item][action][f];
        int ox, oy;
        if (obj[11] == 1) {
            ox = obj[5];
            oy = obj[6];
        } else {
            ox = x + obj[5];
            oy = y + obj[6];
        }
        graphics.setClip(0, 0, 240, 320);
        switch (obj[12]) {
            case 0:
                drawSprites(sprites[item], WH[item][data[1]], ox, oy, 0, MA[item], 1, rw, rh);
                break;
            case 1:
                drawSprites(sprites[item], WH[item][data[1]], ox, oy, 1, MA[item], (byte) obj[7], rw, rh);
                break;
        }
    }

    /**
     * Fills the background for the given phase. Scenes listed in blackoutScenes get plain black.
     * Otherwise each colour of the style fills the bottom (height - ch) rows, so scrolling by ch
     * shrinks each band. Later bands paint over earlier ones. Integer.MAX_VALUE bands always cover
     * the whole screen, and a height of 0 never draws.
     */
    public void drawBackground(int phase, int abc, int ddddd, int a, int b, int ch) {
        int[][] fs = {{0x10E2FA}, {0x1E002B, 0x00D2D3}, {0}, {0, 0x006EBC, 0x003471}, {0xF39600}, {0xBBEEFF}, {0}};
        short flag = state.backgroundStyles[phase];
        int[][] cahnnel_height = {{Integer.MAX_VALUE}, {Integer.MAX_VALUE, 60}, {0}, {Integer.MAX_VALUE, 180, 60}, {Integer.MAX_VALUE}, {Integer.MAX_VALUE}, {0}};
        boolean pass = false;
        if (GameWorld.blackoutScenes[phase].length > 0) {
            if (SpriteDrawer.indexOf((byte) abc, GameWorld.blackoutScenes[phase]) >= 0) {
                pass = true;
            } else {
                pass = false;
            }
        }
        if (pass) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            for (int i = 0; i < fs[flag].length; i++) {
                int yy = cahnnel_height[flag][i] - ch;
                if (yy > 0) {
                    if (yy <= 320) {
                        graphics.setClip(0, 320 - yy, 240, yy);
                        graphics.setColor(fs[flag][i]);
                        graphics.fillRect(0, 320 - yy, 240, yy);
                    } else {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(fs[flag][i]);
                        graphics.fillRect(0, 0, 240, 320);
                    }
                }
            }
        }

    }

    public void tileImage(Image image, int x, int y, int clipWid, int clipHei) {
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        graphics.setClip(x, y, clipWid, clipHei); // 创建可见区域,等同于设置画笔实际作用范围
        // Using <= in both loops adds one more row and column to cover a partial tile at the edge.
        // For a 100-wide clip and a 30-wide image that is 4 columns (120 pixels), and the clip
        // trims the excess. The image size must not be zero.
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
        state = new GameWorld(this);
    }

    /**
     * Helpers that use the graphics field only work during paint, which sets it.
     */
    public void showNotify() {
        state.resume();
    }

    public void hideNotify() {
        state.pause();
        // Repainting before the canvas is hidden lets the paused state be drawn at once.
        repaint();
        serviceRepaints();
    }

    //
    // 输入设备
    //
    public void keyPressed(int keyCode) {
        // A key that already holds a state other than 0 or 3 is marked 3. Otherwise it is marked
        // 1. keyDown is called after the state is stored.
        int gameKey = state.getKeyState(keyCode);
        if(gameKey != 0 && gameKey != 3){
            state.setKeyState(keyCode, 3);
        } else {
            state.setKeyState(keyCode, 1);
        }
        state.keyDown(keyCode);
    }

    public void keyReleased(int keyCode) {
        int gameKey = state.getKeyState(keyCode);
        if(gameKey == 2){
            state.setKeyState(keyCode, 0);
        }
        // In state 7 with hitbox offset 18, direction keys (number pad or codes -1 to -4) that
        // were still in state 1 become 3 instead of being cleared.
        if(state.animFrameIndex[0] == 7 && state.hitboxOffsets[0] == 18 &&
                ((keyCode == KEY_NUM2 || keyCode == KEY_NUM4 || keyCode == KEY_NUM6 ||
                keyCode == KEY_NUM8) || 
                (keyCode == -3 || keyCode == -4 || keyCode == -1 || keyCode == -2))){
            if(gameKey == 1){
                state.setKeyState(keyCode, 3);
            } else {
                state.setKeyState(keyCode, 0);
            }
        } else {
            state.setKeyState(keyCode, 0);
        }
    }

    //
    // canvas rendering
    //
    protected void paint(Graphics g) {
        // Stores the context for the helper methods, clears the whole 240 x 320 screen to black,
        // then lets the world draw.
        graphics = g;
        if (graphics != null) {
            graphics.setClip(0, 0, 240, 320);
            SpriteDrawer.fillArea(0, 0, 240, 320, 0, graphics);
            state.render();
        }
    }

    public void run() {

        try {

            // The loop runs while running is false, so setting it to true ends the game.
            while (!running) {

                long oldTime = System.currentTimeMillis();

                state.update();

                // State 30 holds its frame for 2 seconds and then moves to state 21. State 31
                // steps the story, waiting for the time in column 6 of each story frame. After the
                // last frame the story is closed, the saved button states are restored, and play
                // returns to state 1.
                switch (state.animFrameIndex[0]) {

                    case 30:

                        repaint();
                        serviceRepaints();
                        Thread.sleep(2000);
                        state.animFrameIndex[0] = 21;
                        break;

                    case 31:

                        if (GameWorld.storyIndex == 0) {
                            state.refreshStory();
                        }

                        repaint();
                        serviceRepaints();

                        Thread.sleep(state.storyFrames[GameWorld.storyIndex][6]);
                        GameWorld.storyIndex++;
                        if (GameWorld.storyIndex >= state.storyFrames.length) {
                            GameWorld.storyActive = false;
                            state.refreshStory();
                            state.buttonStates[0] = state.buttonStates[1];
                            state.animFrameIndex[0] = 1;
                        }
                        break;

                }

                repaint();
                serviceRepaints();
                state.endFrame();
                long curTime = System.currentTimeMillis();
                // Caps the loop at one frame per 80 ms, about 12.5 frames per second. Slower
                // frames are not made up.
                if (curTime - oldTime < 80L) {
                    Thread.sleep(80L - (curTime - oldTime));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        midlet.notifyDestroyed();
    }

    public void drawLogo() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(state.logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void drawBattleFrame() {

        graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.drawImage(state.storyBackground, 0, 0, 0);
        for (int j = 0; j < 3; j++) {
            // Each story frame holds (kind, value) pairs for three actors. -1 means empty. Kinds 0
            // to 2 adjust x by 11, -10 or 0. Kinds 3 and 4 take the first or third actor's x. Kind
            // 5 compares the value against poseCodes to choose an image. Other kinds use the value
            // as a y offset from 154.
            if (state.storyFrames[GameWorld.storyIndex][j * 2] != -1) {
                int offy = 0;
                int x = state.actorX[j];
                if (state.storyFrames[GameWorld.storyIndex][j * 2] == 2) {
                    offy = 0;
                } else if (state.storyFrames[GameWorld.storyIndex][j * 2] == 0) {
                    offy = 11;
                } else if (state.storyFrames[GameWorld.storyIndex][j * 2] == 1) {
                    offy = -10;
                }
                if (state.storyFrames[GameWorld.storyIndex][j * 2] == 3) {
                    x = state.actorX[0];
                } else if (state.storyFrames[GameWorld.storyIndex][j * 2] == 4) {
                    x = state.actorX[2];
                }
                if (state.storyFrames[GameWorld.storyIndex][j * 2] == 5) {
                    int[] kinoo = {0, -1, -1};
                    if (state.storyFrames[GameWorld.storyIndex][j * 2 + 1] == state.poseCodes[0]) {
                        graphics.drawImage(state.firstPoseImage, x + kinoo[j], 113, Graphics.HCENTER | Graphics.TOP);
                    } else if (state.storyFrames[GameWorld.storyIndex][j * 2 + 1] == state.poseCodes[1]) {
                        graphics.drawImage(state.actorImages[state.storyFrames[GameWorld.storyIndex][j * 2]], x + kinoo[j], 154, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (state.storyFrames[GameWorld.storyIndex][j * 2 + 1] == state.poseCodes[2]) {
                        graphics.drawImage(state.thirdPoseImage, x + kinoo[j], 113, Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    graphics.drawImage(state.actorImages[state.storyFrames[GameWorld.storyIndex][j * 2]], x + offy, state.storyFrames[GameWorld.storyIndex][j * 2 + 1] + 154, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
                
    }


    /**
     * A missing connection handler is ignored, so the request silently does nothing.
     */
    public void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException ce) {
        }

    }

    /**
     * Type 47 is the exit confirmation and type 48 the closing screen with a centred image. Any
     * other type draws nothing.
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
