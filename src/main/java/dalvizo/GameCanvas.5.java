package dalvizo;

import game.Animation;
import game.GameConstants;
import game.SpriteDrawer;
import game.Util;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements GameConstants, Runnable {

    private Graphics graphics;

    public Assets state;

    MIDlet midlet = null;

    //字体行高
    int lineHeight = 20;
    //标题文字的描边颜色
    public int backgroundColor = 13673568;
    String message = "";

    /**
     * 绘制状态栏：三个头像和对应的道具图标，以及前两个道具的剩余数量。
     */
    public void drawStatusBar(Image[][] assets, int x, int y, short[] d, int[] buffer, short[][][] p, short[][][][] plist, short[][][][] drawOffsets, Animation animation) {
        int[] tmpBuffer = state.tempBuffer;
        String[] itemTbl = itemNames;

        // The clip is reset to the full 240×320 screen before each section so an earlier clip
        // cannot cut off later drawing.
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(smallFont);
        drawSprites(assets[45], plist[45][1], x, y, 0, p[45],
                1, 0, 0);
        int[] xys = {22, 18, 96, 18, 169, 18};

        //绘制头像
        graphics.setClip(0, 0, 240, 320);

        drawAnimationFrame(animation, 1, x + 29, y + 6, assets, p, plist, drawOffsets);
        int itemIndex = 205;
        int param = 0;
        // A slot with a zero or negative count is filled grey instead of the item's own colour.
        if (buffer[param] > 0) {
            graphics.setColor(tmpBuffer[itemIndex + 2]);
        } else {
            graphics.setColor(0x737376);
        }
        graphics.fillRect(x + xys[param * 2], y + xys[param * 2 + 1], 20, 20);
        // Each item occupies 5 ints in tempBuffer. Offset +1 picks the row in sprite table 46 and
        // offset +2 is the slot background colour. The base offsets 205, 290 and 310 are item ids
        // times 5.
        SpriteDrawer.drawRegion(assets[46][p[46][tmpBuffer[itemIndex + 1]][0]],
                p[46][tmpBuffer[itemIndex + 1]][1],
                p[46][tmpBuffer[itemIndex + 1]][2], p[46][tmpBuffer[itemIndex + 1]][3],
                p[46][tmpBuffer[itemIndex + 1]][4],
                x + xys[param * 2], y + xys[param * 2 + 1], 20, 0,
                graphics);
        //绘制消耗品2头像
        drawAnimationFrame(animation, 2, x + 103, y + 6, assets, p, plist, drawOffsets);

        itemIndex = 290;
        param = 1;
        if (buffer[param] > 0) {
            graphics.setColor(tmpBuffer[itemIndex + 2]);
        } else {
            graphics.setColor(0x737376);
        }
        graphics.fillRect(x + xys[param * 2], y + xys[param * 2 + 1], 20, 20);
        SpriteDrawer.drawRegion(assets[46][p[46][tmpBuffer[itemIndex + 1]][0]],
                p[46][tmpBuffer[itemIndex + 1]][1],
                p[46][tmpBuffer[itemIndex + 1]][2], p[46][tmpBuffer[itemIndex + 1]][3],
                p[46][tmpBuffer[itemIndex + 1]][4],
                x + xys[param * 2], y + xys[param * 2 + 1], 20, 0,
                graphics);
        //绘制第三个头像
        drawAnimationFrame(animation, 3, x + 176, y + 6, assets, p, plist, drawOffsets);

        itemIndex = 310;
        param = 2;
        // The third slot has no count check and always uses the item colour. No count text is
        // drawn for it below.
        graphics.setColor(tmpBuffer[itemIndex + 2]);
        graphics.fillRect(x + xys[param * 2], y + xys[param * 2 + 1], 20, 20);
        SpriteDrawer.drawRegion(assets[46][p[46][tmpBuffer[itemIndex + 1]][0]],
                p[46][tmpBuffer[itemIndex + 1]][1],
                p[46][tmpBuffer[itemIndex + 1]][2], p[46][tmpBuffer[itemIndex + 1]][3],
                p[46][tmpBuffer[itemIndex + 1]][4],
                x + xys[param * 2], y + xys[param * 2 + 1], 20, 0,
                graphics);

        //绘制文字
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        // Anchor 20 is TOP | LEFT. Only the first two slot counts are printed.
        graphics.drawString("x" + buffer[0], x + 45, y + 20, 20);
        graphics.drawString("x" + buffer[1], x + 119, y + 20, 20);
    }

    /**
     * 从 startRow 行起最多绘制 rowsDraw 行文字，isBorder 非 0 时带描边绘制。
     */
    private void drawTextLines(String[] items, int startRow, int rowsDraw, int x, int y, int lineH, int anc, int isBorder, int c, int borderColor) {
        if (items != null && items.length > 0) {
            int k = 0;
            // Stops at whichever comes first: rowsDraw lines or the end of items. A startRow past
            // the end draws nothing.
            for (int j = startRow; j < startRow + rowsDraw && j < items.length; j++) {
                if (isBorder == 0) {
                    // k counts drawn lines, so the first drawn row sits at y whatever startRow is.
                    graphics.drawString(items[j], x, y + k * lineH, anc);
                } else {
                    drawOutlinedString(items[j], x, y + k * lineH, anc, graphics, smallFont,
                            c, borderColor);
                }
                k++;
            }
        }
    }

    /**
     * 使用明确的颜色和字体绘制文字。
     */
    public void drawTextWithFont(String lines, int x, int y, int anchor, int color, Font font) {
        applyStyle(color, font);
        graphics.drawString(lines, x, y, anchor);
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
    public void drawHelpScreen(Image[][] assets, int anim, int[] index, short[][][] animationIndexes, short[][][][] animationFrames, short[][][][] drawOffsets, int[][][] amp, int wave, int eDge) {
        graphics.setClip(0, 0, 240, 320);
        drawSprites(assets[44], animationFrames[44][75],
                0, 0, 0, animationIndexes[44], 1, 0, 0);

        int scrollBarWidth = 3;
        int scrollBarHeight = 280;
        int scrollBarTop = 18;
        int scrollBarLeft = 222;
        int scrollBarColor = 0xD1BFA5;
        int visibleLineCount = state.tileMetadata[25];
        int totalLineCount = state.introText.length;
        int showStartLineIndex = 0;
        // Page count is the ceiling of total lines over visible lines. For example, 23 lines with
        // 7 visible gives 3 + 1 = 4 pages. tileMetadata[25] has to be positive for this division.
        int totalPage = totalLineCount / visibleLineCount + (totalLineCount % visibleLineCount == 0 ? 0 : 1);
        int sliderLength = scrollBarHeight / totalPage;

        graphics.setColor(scrollBarColor);
        graphics.fillRect(scrollBarLeft, scrollBarTop, scrollBarWidth, scrollBarHeight);
        // Slider top = track top + page index × free track length / (pages − 1). The page index is
        // the start row (tileMetadata[24]) divided by the visible count, using integer division.
        // For example, with 4 pages the slider is 280 / 4 = 70 long; start row 14 with 7 visible
        // is page 2, so the top is 18 + 2 × 210 / 3 = 158. The last page puts the slider flush
        // with the track bottom.
        graphics.fillRect(scrollBarLeft - 2, scrollBarTop + state.tileMetadata[24] / visibleLineCount * (scrollBarHeight - sliderLength) / (totalPage - 1),
                scrollBarWidth + 4, sliderLength);

        drawOutlinedString("游戏帮助", 120, 40, Graphics.TOP | Graphics.HCENTER, graphics,
                smallFont, 0, backgroundColor);

        graphics.setColor(0);
        graphics.setFont(smallFont);
        //打印帮助文本
        drawTextLines(state.introText, state.tileMetadata[24], state.tileMetadata[25],
                20, 70, lineHeight, Graphics.TOP | Graphics.LEFT, 0, 0xFF0000, 0xFFFFFF);
        //绘制OK按钮
        drawSprites(assets[44], animationFrames[44][49], 220, 300,
                0, animationIndexes[44], 1, 0, 0);
    }

    /**
     * 绘制关于页面。
     */
    public void drawAboutScreen(Image[][] assets, int anim, int[] index, short[][][] animationIndexes, short[][][][] animationFrames, short[][][][] drawOffsets, int[][][] amp, int wave, int eDge) {
        graphics.setClip(0, 0, 240, 320);
        drawSprites(assets[44], animationFrames[44][75],
                0, 0, 0, animationIndexes[44], 1, 0, 0);
        String[] gonghaoText = new String[]{"关  于", "七神器-羿神之弓", "公司信息:", "名称:示例互动（某市）", "网络技术有限公司", "简称:示例互动",
                "客服邮箱:service@studio.example", "客服电话:000-00000000"};
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(smallFont);
        graphics.setColor(0);

        int j = 70;
        for (int i1 = 0; i1 < gonghaoText.length; i1++) {
            graphics.drawString(gonghaoText[i1], 120,
                    j + 20 * i1, Graphics.TOP | Graphics.HCENTER);
        }

        //绘制OK按钮
        drawSprites(assets[44], animationFrames[44][49], 220, 300,
                0, animationIndexes[44], 1, 0, 0);
    }

    /**
     * 绘制设置菜单和音乐音量控件。
     */
    public void drawSettingsScreen(Image[][] assets, int anim, int[] index, short[][][] animationIndexes, short[][][][] animationFrames, short[][][][] drawOffsets, int[][][] amp, int wave, int eDge) {
        graphics.setClip(0, 0, 240, 320);
        drawSprites(assets[44], animationFrames[44][75],
                0, 0, 0, animationIndexes[44], 1, 0, 0);

        drawOutlinedString("游戏设置", 120, 20, Graphics.TOP | Graphics.HCENTER, graphics, largeFont,
                0, backgroundColor);

        graphics.setFont(smallFont);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);

        int left = 46;
        int padding = 5;
        // The volume control always shows 4 slots. The level from Util.getLevel sets how many are
        // filled.
        int lenBgMusic = 4;
        int widthitem1 = smallFont.stringWidth("背景音乐 : ");
        drawOutlinedString("背景音乐 : ", left + 30, 155, Graphics.TOP | Graphics.HCENTER, graphics, smallFont,
                0, backgroundColor);
        int bgMusicOper = Util.getLevel((byte) 1);
        // The bars start right after the measured label width, so they follow the label for any
        // font.
        drawBars(left + widthitem1, 150, 0x000000, 0xffffff, bgMusicOper, lenBgMusic);

        //绘制OK按钮
        drawSprites(assets[44], animationFrames[44][49], 220, 300,
                0, animationIndexes[44], 1, 0, 0);
    }

    /**
     * 绘制启动页画面。
     */
    public void drawSplashScreen(Image[][] assets, int anim, int[] index, short[][][] animationIndexes, short[][][][] animationFrames, short[][][][] drawOffsets, int[][][] amp, int wave, int eDge) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // Anchor 3 is HCENTER | VCENTER, which centres the splash at the screen midpoint.
        graphics.drawImage(state.splashImage, 120,
                160, 3);

        // Anchor 36 is BOTTOM | LEFT, which pins the image to the bottom edge.
        graphics.drawImage(state.bottomImage, -1, 320, 36);
    }

    /**
     * 绘制逐级升高的等级条：共 density 格描边，其中前 ratio 格填充。
     */
    private void drawBars(int pointx, int pointy, int color0, int color1, int ratio, int density) {
        int w = 8;
        int unith = 4;

        graphics.setColor(color0);
        if (ratio > 0) {
            for (int i = 0; i < ratio; i++) {
                // Bar i is drawn 11 px to the right of bar i−1. Its top is (density − i) × 4 below
                // pointy and its height is (i + 1) × 4, so every bar ends at pointy + (density +
                // 1) × 4. For example, with density 4 bar 0 spans y+16..y+20 and bar 3 spans
                // y+4..y+20.
                graphics.fillRect(pointx + i * (w + 3), pointy + (density - i) * unith, w, i * unith + unith);
            }
        }
        graphics.setColor(color1);
        // Outlines are drawn for all density slots after the fills, so empty slots still show
        // their frame and filled ones get an edge in color1.
        for (int i = 0; i < density; i++) {
            graphics.drawRect(pointx + i * (w + 3), pointy + (density - i) * unith, w, i * unith + unith);
        }
    }

    /**
     * 绘制副本选择和二级任务菜单页面。
     */
    public void drawTaskScreen(Image[][] assets, int currentPage, int subPage, int[][] instProgress, String[][] instText, short[][][] animationIndexes, short[][][][] animationFrames, short[][][][] drawOffsets, int dialogState, int selection, int[] txtID, Animation player) {
        String[] orderN = {"一", "二", "三", "四", "五", "六", "七", "八", "九", ""};
        int[] stateC = {0xFF0000, 0xFFFF00, 0x00FF00};

        graphics.setFont(smallFont);
        int lastInstance = instProgress.length - 1;
        int isTast = instProgress[txtID[0]][0];
        int totalTaskDone = 0;
        // After the loop isTast is 2 when the summed progress reaches the instance count, and 1
        // otherwise. This replaces the value read from txtID[0] whenever the array is not empty.
        // It is used both as the stateC index and as the 8-frame block offset below.
        for (int i = 0; i < instProgress.length; i++) {
            totalTaskDone += instProgress[i][0];
            if (i == instProgress.length - 1) {
                if (totalTaskDone >= instProgress.length) {
                    isTast = 2;
                } else {
                    isTast = 1;
                }
            }
        }

        int titleTextY = 21;
        drawImage(graphics, 0, Assets.buttonImages[0], 0, 0, 240, 320);

        //标题
        int titlex = 15;
        int titley = 13;
        drawSprites(assets[44], animationFrames[44][75], 0, 0, 0,
                animationIndexes[44], 1, 0, 0);

        graphics.setColor(0x946931);
        graphics.fillRect(titlex, titley + 6, 210, 22);
        drawSprites(assets[44], animationFrames[44][37], titlex, titley,
                0, animationIndexes[44], 1, 0, 0);
        graphics.setColor(0);
        // The title row index is tileMetadata[26] − 56 + 5. For example, a value of 56 reads
        // storyText[1][5].
        graphics.drawString(state.storyText[1][state.tileMetadata[26] - 56 + 5][0][0], 120, titleTextY, Graphics.TOP | Graphics.HCENTER);

        //绘制角色头像
        int headCircle = 67 + state.activeNpcIndex - 56;
        titlex = 15;
        titley = 52;
        drawSprites(assets[44], animationFrames[44][headCircle], titlex, titley,
                0, animationIndexes[44], 1, 0, 0);

        //绘制副本名称栏
        titlex = 71;
        titley = 53;
        graphics.setColor(0x946931);
        graphics.fillRect(titlex, titley + 6, 154, 26);
        drawSprites(assets[44], animationFrames[44][45], titlex, titley,
                0, animationIndexes[44], 1, 0, 0);
        //绘制副本状态编号
        drawSprites(assets[44], animationFrames[44][8 + subPage + isTast * 8], titlex + 35, titley + 9,
                0, animationIndexes[44], 1, 0, 0);
        // orderN has ten entries, so subPage must stay within 0..9. Index 9 draws an empty label.
        drawOutlinedString(orderN[subPage], titlex + 12, titley + 9, 0, graphics, smallFont,
                0x946932, stateC[isTast]);
        graphics.setColor(0xFFF799);
        // Shown 1-based. For example, txtID[2] = 0 with 3 instances reads "1/3".
        graphics.drawString((txtID[2] + 1) + "/" + (lastInstance + 1), titlex + 100, titley + 10, Graphics.TOP | Graphics.LEFT);

        //文字框
        titlex = 15;
        titley = 97;
        graphics.setColor(0x946931);
        graphics.fillRect(titlex, titley + 6, 210, 191);
        drawSprites(assets[44], animationFrames[44][36], titlex, titley,
                0, animationIndexes[44], 1, 0, 0);
        // The marker shows only for an instance with progress and while the list is scrolled to
        // the top.
        if (instProgress[txtID[0]][0] > 0 && state.tileMetadata[24] == 0) {
            titlex = 102;
            titley = 140;
            drawSprites(assets[44], animationFrames[44][66], titlex, titley,
                    0, animationIndexes[44], 1, 0, 0);
        }
        titlex = 16;
        titley = 80;
        graphics.setColor(0);
        graphics.drawString(instText[currentPage][txtID[2]], 120, 107, Graphics.TOP | Graphics.HCENTER);

        //绘制滚动条
        int scrollBarWidth = 3;
        int scrollBarHeight = 141;
        int scrollBarTop = 138;
        int scrollBarLeft = 216;
        int scrollBarColor = 0xD1BFA5;
        int visibleLineCount = state.tileMetadata[25];
        int showStartLineIndex = 0;
        // Same ceiling division as the help screen, but over the map names. For example, 10 names
        // with 4 visible gives 3 pages.
        int totalPage = state.mapNames.length / visibleLineCount + (state.mapNames.length % visibleLineCount == 0 ? 0 : 1);
        int sliderLength = scrollBarHeight / totalPage;

        graphics.setColor(scrollBarColor);
        graphics.fillRect(scrollBarLeft, scrollBarTop, scrollBarWidth, scrollBarHeight);
        // Slider offset uses the help screen formula. With 3 pages the slider is 141 / 3 = 47
        // long, and page 1 sits 1 × 94 / 2 = 47 below the track top.
        graphics.fillRect(scrollBarLeft - 2, scrollBarTop + state.tileMetadata[24] / visibleLineCount * (scrollBarHeight - sliderLength) / (totalPage - 1),
                scrollBarWidth + 4, sliderLength);

        //绘制副本名称
        graphics.setColor(0);
        drawTextLines(state.mapNames, state.tileMetadata[24], state.tileMetadata[25],
                21, 138, lineHeight, Graphics.TOP | Graphics.LEFT, 0, 0xFF0000, 0xFFFFFF);

        // The left and right arrows are drawn only while tileMetadata[76] is 0.
        if (state.tileMetadata[76] == 0) {
            //绘制左右箭头
            drawAnimationFrame(player, 5, 20, 107, assets, animationIndexes, animationFrames, drawOffsets);
            drawAnimationFrame(player, 6, 196, 107, assets, animationIndexes, animationFrames, drawOffsets);
        }

        //弹出框的坐标
        int dialogX = 42;
        int dialogY = 110;
        int iconWidth = 162;
        int iconHeight = 86;

        //绘制OK按钮
        if (dialogState > 0) {
            drawImage(graphics, 0, Assets.buttonImages[0], 0, 0, 240, 320);
        } else {
            titlex = 0;
            titley = 300;
            drawSprites(assets[44], animationFrames[44][48], titlex, titley,
                    0, animationIndexes[44], 1, 0, 0);
            // The right-hand button is hidden whenever tileMetadata[43] is positive.
            if (state.tileMetadata[43] <= 0) {
                titlex = 220;
                titley = 300;
                drawSprites(assets[44], animationFrames[44][49], titlex, titley,
                        0, animationIndexes[44], 1, 0, 0);
            }
        }
        //选择副本提示弹出框
        graphics.setColor(0);
        // Dialog states handled here are 1 (accept task), 4 (departure notice) and 99 (change
        // equipment). Any other positive state only gets the full-screen overlay.
        if (dialogState == 1) {
            graphics.setColor(0xAE8650);
            graphics.fillRect(dialogX - 19, dialogY - 36 + 7, 196, 158);
            drawSprites(assets[44], animationFrames[44][43], dialogX - 19, dialogY - 36,
                    0, animationIndexes[44], 1, 0, 0);
            graphics.setColor(0);

            // Anchor 33 is BOTTOM | HCENTER, so the text's baseline box ends at this y.
            graphics.drawString("确定接受这项任务吗?", 120, dialogY + 10 + lineHeight * 2, 33);

            // selection 1 places the cursor on the left "是" option, and any other value places it
            // on "否".
            titlex = (selection == 1) ? 33 : 141;
            titley = 213;
            drawSprites(assets[44], animationFrames[44][56], titlex, titley,
                    0, animationIndexes[44], 1, 0, 0);
            graphics.drawString("是", 63, dialogY + 104, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("否", 171, dialogY + 104, Graphics.TOP | Graphics.HCENTER);
        }
        //任务出发提示框
        else if (dialogState == 4) {
            graphics.setColor(0xAE8650);
            graphics.fillRect(dialogX, dialogY, iconWidth, iconHeight);
            drawSprites(assets[44], animationFrames[44][42], dialogX, dialogY,
                    0, animationIndexes[44], 1, 0, 0);
            graphics.setColor(0);

            graphics.drawString("任务出发!", dialogX + (iconWidth >> 1), dialogY + (iconHeight >> 1), 33);
        }//换装备
        else if (dialogState == 99) {
            graphics.setColor(0xAE8650);
            graphics.fillRect(dialogX, dialogY, iconWidth, iconHeight);
            drawSprites(assets[44], animationFrames[44][65], dialogX, dialogY,
                    0, animationIndexes[44], 1, 0, 0);
            graphics.setColor(0);

            graphics.drawString("需要更换装备吗?", 120, dialogY + 23, Graphics.TOP | Graphics.HCENTER);

            // Same selection rule as the accept dialog, with positions matched to the smaller box.
            titlex = (selection == 1) ? 50 : 119;
            titley = 161;
            drawSprites(assets[44], animationFrames[44][56], titlex, titley,
                    0, animationIndexes[44], 1, 0, 0);

            graphics.drawString("是", dialogX + 45, dialogY + 51, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("否", dialogX + 108, dialogY + 51, Graphics.TOP | Graphics.HCENTER);

        }

    }

    /**
     * 使用菜单精灵层绘制小型消息框。
     */
    public void drawMessageBox(Image[][] assets, String[] txt, short[][][] animationIndexes, short[][][][] animationFrames, int wave) {
        int offseltY = 40;
        graphics.setFont(smallFont);
        graphics.setClip(0, 0, 240, 320);
        drawImage(graphics, 0, Assets.buttonImages[0], 0, 0, 240, 320);
        graphics.setColor(0xAE8650);
        graphics.fillRect(23, 68 + offseltY, 200, 140);
        drawSprites(assets[44], animationFrames[44][3], 15, 60 + offseltY,
                0, animationIndexes[44], 1, 0, 0);
        // Only waves 56 to 61 have a banner, mapping to frames 76 to 81.
        if (wave >= 56 && wave <= 61) {
            drawSprites(assets[44], animationFrames[44][76 + wave - 56], 15, 20 + offseltY,
                    0, animationIndexes[44], 1, 0, 0);
        }
        graphics.setColor(0);
        drawTextLines(txt, state.tileMetadata[24], state.tileMetadata[25],
                25, 80 + offseltY, lineHeight, Graphics.TOP | Graphics.LEFT, 0, 0xFF0000, 0xFFFFFF);
        //绘制OK按钮
        drawSprites(assets[44], animationFrames[44][48], 0, 300,
                0, animationIndexes[44], 1, 0, 0);
        if (state.tileMetadata[43] <= 0) {
            drawSprites(assets[44], animationFrames[44][49], 220, 300,
                    0, animationIndexes[44], 1, 0, 0);
        }
    }

    /**
     * 用白色底色填充屏幕。
     */
    public void fillWhiteBackground(Image[][] assets, int type) {
        graphics.setClip(0, 0, 240, 320);
        // Both branches set white, so type has no effect on the result.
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
        graphics.setClip(0, 0, 240, 320);
        // Even types draw buttonImages[1] and odd types draw buttonImages[2]. A negative odd type
        // gives −1 here and also selects image 2.
        if (type % 2 == 0) {
            drawImage(Assets.buttonImages[1], 0, 0, 240, 320);
        } else {
            drawImage(Assets.buttonImages[2], 0, 0, 240, 320);
        }
    }

    /**
     * type 为 0 时以 (x, y) 为中心绘制带黄边的黑框；type 为 1 时绘制上下两条黑边。
     */
    public void drawHighlightRect(int x, int y, int w, int h, int type) {
        graphics.setColor(0x000000);

        if (type == 0) {
            graphics.fillRect(x - (w >> 1), y - (h >> 1), w, h);

            graphics.setColor(0xffff00);//边缘黄色
            graphics.drawRect(x - (w >> 1) - 1, y - (h >> 1), w + 2, h);
        } else if (type == 1) {//绘制上下两条黑边
            // Shift binds looser than + and −, so this is (320 − h) >> 1. For h = 200 the top band
            // is 60 px tall.
            graphics.fillRect(0, 0, w, 320 - h >> 1);
            // The bottom band starts at (320 + h) >> 1, which is 260 for h = 200. It is given the
            // same value as its height, so it runs past the 320 px screen edge.
            graphics.fillRect(0, 320 + h >> 1, w, 320 + h >> 1);
        }
    }

    /**
     * 绘制过场画面、任务完成提示和奖励界面。
     */
    public void drawRewardDialog(Image[][] assets, int page, int[][][] data, short[][][] animationIndexes, short[][][][] animationFrames, int stage, int m, int hole, int N, int cur, boolean btnetype) {
        graphics.setFont(smallFont);
        graphics.setColor(0);
        int[] dc = state.colOffsets;
        int[] tmpBuffer = state.tempBuffer;

        // From stage 2 on, 60 px black bands cover the top and bottom before the overlay is drawn.
        if (stage > 1) {
            graphics.fillRect(0, 0, 240, 60);
            graphics.fillRect(0, 260, 240, 60);
            drawImage(graphics, 0, Assets.buttonImages[0], 0, 0, 240, 320);
        }

        //弹出框的坐标
        int dialogX = 42;
        int dialogY = 110;
        int iconWidth = 162;
        int iconHeight = 86;

        if (stage == 1) {
            drawSprites(assets[44], animationFrames[44][91], 120,
                    160,
                    0, animationIndexes[44], 1, 0, 0);
        } else if (stage == 2) {
            drawSprites(assets[44], animationFrames[44][91], 120,
                    160,
                    0, animationIndexes[44], 1, 0, 0);
            // The skip hint appears only once hole has reached cur.
            if (hole >= cur) {
                drawOutlinedString("按5键跳过", 120, 310, 33, graphics, smallFont,
                        0xFF0000, 0xFFFFFF);
            }
        } else if (stage == 3) {
            //完成任务弹出框
            graphics.setColor(0xAE8650);
            graphics.fillRect(dialogX, dialogY, iconWidth, iconHeight);
            drawSprites(assets[44], animationFrames[44][42], dialogX, dialogY,
                    0, animationIndexes[44], 1, 0, 0);
            graphics.setColor(0);

            // The text is centred on the dialog: 42 + 81 = 120.
            graphics.drawString("恭喜任务完成!", dialogX + (iconWidth >> 1), dialogY + 10, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("收取任务奖励!", dialogX + (iconWidth >> 1), dialogY + 10 + lineHeight, Graphics.TOP | Graphics.HCENTER);

        } else if (stage == 4) {
            graphics.setColor(0xAE8650);

            graphics.fillRect(23, 81, 194, 158);

            drawSprites(assets[44], animationFrames[44][43], 23, 74,
                    0, animationIndexes[44], 1, 0, 0);

            for (int i = 0; i < dc.length; i += 3) {//绘制奖励道具图片
                // dc holds triples, read here as item id then count. Row number i / 3 spaces the
                // icons lineHeight + 1 apart, for example 85, 106, 127 with lineHeight 20.
                graphics.setColor(tmpBuffer[dc[i] * 5 + 2]);
                graphics.fillRect(dialogX + 0, 75 + 10 + (i / 3) * (lineHeight + 1), 20, 20);

                SpriteDrawer.drawRegion(assets[46][animationIndexes[46][tmpBuffer[dc[i] * 5 + 1]][0]],
                        animationIndexes[46][tmpBuffer[dc[i] * 5 + 1]][1],
                        animationIndexes[46][tmpBuffer[dc[i] * 5 + 1]][2], animationIndexes[46][tmpBuffer[dc[i] * 5 + 1]][3],
                        animationIndexes[46][tmpBuffer[dc[i] * 5 + 1]][4],
                        dialogX + 0, 75 + 10 + (i / 3) * (lineHeight + 1), 20, 0,
                        graphics);

                //绘制道具名称和数量
                graphics.setColor(0);
                // Item name and count for the same triple, keyed by dc[i] into itemNames.
                graphics.drawString(itemNames[dc[i]] + " x" + dc[i + 1], dialogX - 40 + (iconWidth >> 1), 75 + 10 + (i / 3) * (lineHeight + 2), Graphics.TOP | Graphics.LEFT);
            }

            //绘制钱数
            graphics.setColor(0);
            graphics.drawString("奖励金钱:" + state.frameCounter, 120, dialogY + 84, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("奖励已放入道具包", 120, dialogY + 101, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * 绘制上下黑边，并在角色倒下时绘制提示框。
     */
    public void drawNoticeDialog(Image[][] assets, int page, int[][][] data, short[][][] animationIndexes, short[][][][] animationFrames, int stage, int x, int y, int w, int h, boolean btnetype) {

        drawImage(graphics, 0, Assets.buttonImages[0], 0, 0, 240, 320);
        //弹出框的坐标
        int dialogX = 42;
        int dialogY = 110;
        int iconWidth = 162;
        int iconHeight = 86;

        // The bands are drawn in every non-zero stage, and stage 2 adds the fainted notice on top.
        if (stage > 0) {
            drawHighlightRect(x, y, w, h, 1);
        }
        if (stage == 2) {//人物死亡

            graphics.setColor(0xAE8650);
            graphics.fillRect(dialogX, dialogY, iconWidth, iconHeight);
            drawSprites(assets[44], animationFrames[44][42], dialogX, dialogY,
                    0, animationIndexes[44], 1, 0, 0);
            graphics.setColor(0);
            // Two lines starting lineHeight + 4 above the screen centre. With lineHeight 20 they
            // sit at 136 and 156, around y = 160.
            drawTextLines(new String[]{"角色重伤昏倒", "重新来挑战吧!"}, 0, 2, 120,
                    160 - lineHeight - 4, lineHeight, Graphics.TOP | Graphics.HCENTER, 0, 0xFF0000, 0xFFFFFF);
        }
    }
}
