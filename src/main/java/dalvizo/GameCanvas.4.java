package dalvizo;

import game.GameConstants;
import game.GameState;
import game.Animation;
import game.Npc;
import game.SpriteDrawer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements GameConstants, Runnable {

    private Graphics graphics;
    public Assets state;
    //主小程序引用
    MIDlet midlet = null;
    int lineHeight = 20;

    //属性升级界面
    public void drawUpgradePanel(Image[][] pics, int page, int[] shopSelect, short[] selectedCharacter, short[][][] region, short[][][][] graphics2, short[][][][] sprite1, short[] shopIndex, int[][][] info, int button, int character, int[] animationIndex, Animation animation) {
        this.graphics.setFont(smallFont);
        int shopX = 15;
        int shopY = 105;

        short itemID = 0;
        short itemLevel = 0;
        short itemIndex = 0;
        int lh = 22;
        int[] items = this.state.itemInfo;
        String[][] descriptions = this.state.itemDescriptions;
        int[][] upgradeCosts = this.state.upgradeCosts;
        short[] map = this.state.map;
        String[] title = {"属性升级"};
        int shopNum = 0;


        this.graphics.setClip(0, 0, 240, 320);

        //背景

        drawSprites(pics[44], graphics2[44][75], 0, 0, 0, region[44], 1, 0, 0);

        // The shop portrait frame is chosen from currentShop, offset so that shop 56 maps to frame
        // 67.
        drawSprites(pics[44], graphics2[44][67 + this.state.currentShop - 56], shopX, 52, 0, region[44], 1, 0, 0);
        drawSprites(pics[44], graphics2[44][37], shopX, 13, 0, region[44], 1, 0, 0);
        this.graphics.setColor(0);
        this.graphics.drawString(this.state.story[1][2][page][shopSelect[page]], 120, 20, 17);
        drawSprites(pics[44], graphics2[44][41], shopX - 15 + 100, 54, 0, region[44], 1, 0, 0);
        this.graphics.setColor(0);
        this.graphics.drawString(title[page], shopX + 130, 53 + 10, 17);

        drawSprites(pics[44], graphics2[44][40], shopX, shopY - 10, 0, region[44], 1, 0, 0);
        drawSprites(pics[44], graphics2[44][40], shopX, shopY + 10 + 85, 0, region[44], 1, 0, 0);

        int px = 5;
        int py = -3;
        for (int i = 0; i < animationIndex[3]; i++) {
            // This guard only checks that row i fits in the array. It does not account for the
            // window offset, so the offset index is not bounds-checked here.
            if (selectedCharacter.length >= (i + 1) * 3) {
                // Entries are triples of shorts: element 0 is the item ID and element 2 is a map
                // index. The visible window starts animationIndex[2] rows above the selected
                // entry.
                itemID = selectedCharacter[(info[page][shopSelect[page]][2] - animationIndex[2] + i) * 3];
                // A negative index means the item has no level slot, so itemLevel keeps whatever
                // value the previous row left in it.
                itemIndex = selectedCharacter[(info[page][shopSelect[page]][2] - animationIndex[2] + i) * 3 + 2];
                if (itemIndex >= 0) {
                    // Levels are stored at map[index + 2], two past the stored index.
                    itemLevel = map[itemIndex + 2];
                }

                // itemInfo uses five ints per item: element 1 selects the icon frame in
                // region[46], and element 2 is the background fill colour.
                this.graphics.setColor(items[itemID * 5 + 2]);
                this.graphics.fillRect(shopX + px, shopY + py + i * lh, 20, 20);
                SpriteDrawer.drawRegion(pics[46][region[46][items[itemID * 5 + 1]][0]], region[46][items[itemID * 5 + 1]][1], region[46][items[itemID * 5 + 1]][2], region[46][items[itemID * 5 + 1]][3], region[46][items[itemID * 5 + 1]][4], shopX + px, shopY + py + i * lh, 20, 0, this.graphics);
                this.graphics.setColor(0);
                // Only IDs 5 to 32 show a level suffix; other items show the name alone.
                if (itemID >= 5 && itemID <= 32) {
                    this.graphics.drawString(itemNames[itemID] + " " + itemLevel + "级", shopX + px + 24, shopY + py + i * lh, 20);
                } else {
                    this.graphics.drawString(itemNames[itemID], shopX + px + 24, shopY + py + i * lh, 20);
                }


            }
        }

        drawCharacter(animation, 0, shopX + px, shopY + py + animationIndex[2] * lh, pics, region, graphics2, sprite1);


        // Number of scroll rows, counting three shorts per entry; if animationIndex[1] is 0 this
        // division throws ArithmeticException.
        int rowNum = (selectedCharacter.length / 3) / animationIndex[1];
        int row = info[page][shopSelect[page]][2] / animationIndex[1];

        int rx = shopX + 180 + 15;
        int ry = shopY - 4;
        int rw = 3;
        int rh = 18 * 5 - 1;

        if (rowNum > 1) {
            this.graphics.setColor(0xD1BFA5);
            this.graphics.fillRect(rx, ry, rw, rh);
            // The scroll thumb is 20 px tall and travels rh - 20 px: with rh = 89, rowNum = 5 and
            // row = 2 it sits at ry + 69 * 2 / 4 = ry + 34.
            this.graphics.fillRect(rx - 2, ry + (rh - 20) * row / (rowNum - 1), rw + 4, 20);
        }

        int margin = 20;
        int paddleY = 216;
        int leftPos = 216;

        int coin = 0;
        int[] need = null;

        this.graphics.setColor(0);
        if (selectedCharacter.length > 0) {
            itemID = selectedCharacter[info[page][shopSelect[page]][2] * 3];
            itemIndex = selectedCharacter[info[page][shopSelect[page]][2] * 3 + 2];
            if (itemIndex >= 0) {
                itemLevel = map[itemIndex + 2];
            }

            // need is assigned only when entries exist. Both panel branches below read need[0],
            // and they do so only inside the same length > 0 check, so they never see a null.
            need = this.state.getNextLevel(itemID, itemLevel);
        }

        if (character == 0) {
            this.graphics.setColor(0xFFFFFF);
            this.graphics.drawString("按0键查看升级所需", 120, leftPos + 3 * lineHeight, 17);
            drawSprites(pics[44], graphics2[44][82], margin + 108, leftPos + 3 + 1 * lineHeight, 0, region[44], 1, 0, 0);

            //装备等级描述
            this.graphics.setColor(0);
            if (selectedCharacter.length > 0) {
                if (info[page][shopSelect[page]][0] > 0) {
                    this.graphics.drawString(descriptions[itemID][1], margin + 10, leftPos, 20);

                    // substring(4, 6) requires the description to be at least six characters long,
                    // otherwise it throws StringIndexOutOfBoundsException.
                    this.graphics.drawString(descriptions[itemID][1].substring(4, 6) + "：+" + this.state.getBonusValue(itemID, itemLevel), margin + 10, leftPos + 1 * lineHeight, 20);
                    // A negative need[0] means there is no next level, so "max level" is shown
                    // instead of the next bonus.
                    if (need[0] >= 0) {
                        this.graphics.drawString("+" + this.state.getBonusValue(need[0], need[1]), margin + 122 + 10, leftPos + 1 * lineHeight, 20);
                    } else {
                        this.graphics.drawString("满级", margin + 110 + 12, leftPos + lineHeight, 20);
                    }
                }
            }


        } else if (character == 1) {
            this.graphics.setColor(0xFFFFFF);
            this.graphics.drawString("按0键查看属性增强", 120, leftPos + 3 * lineHeight, 17);
            //属性增强描述
            this.graphics.setColor(0);
            if (selectedCharacter.length > 0) {
                if (need[0] >= 0) {
                    // The last element of an upgrade-cost row is the money price. The loop below
                    // reads (itemID, count) pairs and stops before the final four elements.
                    int needLength = upgradeCosts[itemID].length - 1;
                    for (int k = 0; k < upgradeCosts[itemID].length - 4; k += 2) {
                        this.graphics.setColor(this.state.itemInfo[upgradeCosts[itemID][k] * 5 + 2]);
                        // k steps by 2, so k >> 1 gives the material row; each row is 16 px tall.
                        this.graphics.fillRect(margin, paddleY + (k >> 1) * 16, 16, 16);
                        SpriteDrawer.drawRegion(pics[46][region[46][this.state.itemInfo[upgradeCosts[itemID][k] * 5 + 1]][0]], region[46][this.state.itemInfo[upgradeCosts[itemID][k] * 5 + 1]][1], region[46][this.state.itemInfo[upgradeCosts[itemID][k] * 5 + 1]][2], region[46][this.state.itemInfo[upgradeCosts[itemID][k] * 5 + 1]][3], region[46][this.state.itemInfo[upgradeCosts[itemID][k] * 5 + 1]][4], margin, paddleY + (k >> 1) * 16, 20, 0, this.graphics);

                        this.graphics.setColor(0);
                        this.graphics.drawString(itemNames[upgradeCosts[itemID][k]], margin + 32, leftPos + (k >> 1) * 16, 20);
                        int haveItemNum = this.state.countItem(upgradeCosts[itemID][k], this.state.map);

                        // Red marks a material the player holds too few of.
                        if (upgradeCosts[itemID][k + 1] > haveItemNum) {
                            this.graphics.setColor(0xff0000);
                        } else {
                            this.graphics.setColor(0x000000);
                        }

                        this.graphics.drawString(haveItemNum + "/" + upgradeCosts[itemID][k + 1], 120 + 25, leftPos + (k >> 1) * 16, 20);

                    }

                    // money[0] holds the player's money. The price is shown in red when it
                    // exceeds that amount.
                    if (upgradeCosts[itemID][needLength] > Assets.player.money[0]) {
                        this.graphics.setColor(0xff0000);
                    } else {
                        this.graphics.setColor(0x000000);
                    }
                    this.graphics.drawString(Assets.player.money[0] + "/" + upgradeCosts[itemID][needLength], margin + smallFont.stringWidth("花费金钱:"), leftPos + 22, 20);

                    this.graphics.setColor(0);
                    this.graphics.drawString("花费金钱:", margin, leftPos + 22, 20);
                } else {
                    this.graphics.setColor(0);
                    this.graphics.drawString("已经满级", margin, leftPos, 20);
                }
            }


        }

        int x = 42;
        int y = 110;
        int width = 145 + 17;
        int height = 72 + 14;

        // Any nonzero result code dims the screen with the overlay image and draws a message box
        // on top.
        if (button > 0) {
            drawImage(this.graphics, 0, Assets.buttonImages[0], 0, 0, 240, 320);

            //显示升级消息
            this.graphics.setColor(0xAE8650);
            this.graphics.fillRect(x, y, width, height);
            drawSprites(pics[44], graphics2[44][42], x, y, 0, region[44], 1, 0, 0);
        }
        this.graphics.setColor(0);
        switch (button) {
            case 1:
                // status[17] is progress and status[18] is its target. The text changes to success
                // once progress reaches the target.
                if (this.state.status[17] >= this.state.status[18]) {
                    this.graphics.drawString("属性升级成功!", x + (width >> 1), y + (height >> 1) + lineHeight, 0x21);
                } else {
                    this.graphics.drawString("升级中...", x + (width >> 1), y + (height >> 1) + lineHeight, 0x21);
                }
                //绘制升级进度条
                this.fillBarRatio(64, 137, 115, 6, this.state.status[17], this.state.status[18], this.gradientColor(this.state.status[17], this.state.status[18]));

                // The frame around the progress bar is drawn only on even values of status[19],
                // which makes it blink.
                if (this.state.status[19] % 2 == 0) {
                    this.graphics.setColor(0xFFFFFF);
                    this.graphics.drawRect(62, 135, 118, 9);
                }
                break;

            case 2:
                this.graphics.drawString("属性升级失败!", x + (width >> 1), y + (height >> 1), 0x21);

                break;
            case 3:
                this.graphics.drawString("金钱不足!", x + (width >> 1), y + (height >> 1), 0x21);
                break;

            case 4:
                this.graphics.drawString("升级材料不足!", x + (width >> 1), y + (height >> 1), 0x21);
                break;

            case 5:
                this.graphics.drawString("已经满级!", x + (width >> 1), y + (height >> 1), 0x21);
                break;
        }

        drawSprites(pics[44], graphics2[44][48], 0, 300, 0, region[44], 1, 0, 0);
        drawSprites(pics[44], graphics2[44][49], 220, 304, 0, region[44], 1, 0, 0);


    }


    public void drawActionMenu(Image[][] pics, int[] animationIndex, short[][][] sprit1, short[][][][] graphics2, short[][][][] graphics3, int menu, int[][] pageIndex, int[] selectItem, int xx, int yy, Animation peraNpc) {
        int x = 12;
        int y = 76;
        this.graphics.setFont(smallFont);
        this.graphics.setClip(0, 0, 240, 320);
        //外围背景

        drawImage(this.graphics, 0, Assets.buttonImages[0], 0, 0, 240, 320);


        drawSprites(pics[44], graphics2[44][3], x, y, 0, sprit1[44], 1, 0, 0);
        drawSprites(pics[44], graphics2[44][79], x - 12, y - 45, 0, sprit1[44], 1, 0, 0);
        this.graphics.setColor(0);
        this.graphics.drawString("你需要进行什么操作?", 120, y + 15, 1 | 0x10);

        for (int i = 0; i < this.state.menuItems.length; i++) {
            // pageIndex[menu][2] is the highlighted row. It gets a red border 2 px wide and an
            // inner fill taken from colors[status[4]].
            if (i == pageIndex[menu][2]) {
                this.graphics.setColor(16711680);
                this.graphics.fillRect(49, 110 + i * 25 - 2, 74, 24);
                this.graphics.setColor(colors[this.state.status[4]]);
                this.graphics.fillRect(49 + 2, 110 + i * 25, 74 - 2 - 2, 24 - 2 - 2);
            }

            drawSprites(pics[44], graphics2[44][6], 49 + 2, 110 + i * 25, 0, sprit1[44], 1, 0, 0);

            this.graphics.setColor(0);
            // Anchor 1 | 0x10 is HCENTER | TOP, which centres the label on x = 120.
            this.graphics.drawString(menuLabels[this.state.menuItems[i]], 120, 110 + 2 + i * 25, 1 | 0x10);
        }

    }


    public void drawPurchaseDialog(Image[][] pics, int[] spendPills, short[][][] sprit1, short[][][][] graphics2, short[][][][] graphics3, int index, int[][] state, int[] animationIndex, int shop, int scroll, Animation peraNpc) {
        int lh = 23;
        this.graphics.setFont(smallFont);
        int x = 15;
        int y = 13;
        int shopX = 0;
        int shopY = 320 - 89;
        //背景
        drawSprites(pics[44], graphics2[44][75], 0, 0, 0, sprit1[44], 1, 0, 0);

        GameState player = Assets.player;
        //商店人像
        drawSprites(pics[44], graphics2[44][67 + this.state.currentShop - 56], x, 52, 0, sprit1[44], 1, 0, 0);

        //店员的名字
        drawSprites(pics[44], graphics2[44][37], x - 4, y, 0, sprit1[44], 1, 0, 0);

        this.graphics.setColor(0);
        this.graphics.drawString(this.state.story[1][3][0][0], 120, 20, 17);


        drawSprites(pics[44], graphics2[44][35], x, y + 82, 0, sprit1[44], 1, 0, 0);
        drawSprites(pics[44], graphics2[44][44], shopX, shopY - 7, 0, sprit1[44], 1, 0, 0);


        this.graphics.setColor(0);
        if (this.state.currentMessage != null) {
            // scroll is the x position, so callers move the message horizontally by changing it.
            this.graphics.drawString(this.state.currentMessage, scroll, shopY, 20);
        }

        drawSprites(pics[44], graphics2[44][37], x - 4, y + 82 + 171, 0, sprit1[44], 1, 0, 0);
        this.graphics.setColor(0);
        this.graphics.drawString("持有数量: " + this.state.countItem(spendPills[state[0][2] * 2], this.state.map), shopX + 20, shopY + 40, 20);
        this.graphics.drawString("金钱: " + player.money[0], shopX + 20 + 100, shopY + 40, 20);


        int coin = 0;

        int[] needItemInfo = this.state.itemInfo;

        int needItemID = 0;

        switch (index) {

            case 0:
                for (int i = 0; i < animationIndex[3]; i++) {
                    // spendPills holds (itemID, price) pairs. The window starts animationIndex[2]
                    // rows above the selection, just as in the upgrade list.
                    int itemID = spendPills[(state[index][2] - animationIndex[2] + i) * 2];
                    // Prices may be stored with a sign, so the absolute value is what gets
                    // displayed.
                    int perItemCost = Math.abs(spendPills[(state[index][2] - animationIndex[2] + i) * 2 + 1]);

                    this.graphics.setColor(needItemInfo[itemID * 5 + 2]);
                    this.graphics.fillRect(x + 9, y + 82 + 5 + i * lh, 20, 20);
                    SpriteDrawer.drawRegion(pics[46][sprit1[46][needItemInfo[itemID * 5 + 1]][0]], sprit1[46][needItemInfo[itemID * 5 + 1]][1], sprit1[46][needItemInfo[itemID * 5 + 1]][2], sprit1[46][needItemInfo[itemID * 5 + 1]][3], sprit1[46][needItemInfo[itemID * 5 + 1]][4], x + 9, y + 82 + 5 + i * lh, 20, 0, this.graphics);
                    this.graphics.setColor(0);
                    this.graphics.drawString(itemNames[itemID], x + 9 + 24, y + 82 + 5 + i * lh, 20);

                    this.graphics.drawString("$" + perItemCost, 120 + 25, y + 82 + 5 + i * lh, 20);
                }
                drawCharacter(peraNpc, 0, x + 9, y + 82 + 5 + animationIndex[2] * lh, pics, sprit1, graphics2, graphics3);
                drawSprites(pics[44], graphics2[44][48], 0, 320 - 20, 0, sprit1[44], 1, 0, 0);
                drawSprites(pics[44], graphics2[44][49], 240 - 20, 320 - 20, 0, sprit1[44], 1, 0, 0);

                break;

            case 1:
                // Quantity mode always reads the item selected in state[0][2], not the row for the
                // current index.
                int unitPrice = spendPills[state[0][2] * 2 + 1];
                this.graphics.setColor(0);
                this.graphics.drawString(itemNames[spendPills[state[0][2] * 2]], 120, y + 87 + 10, 0x11);
                this.graphics.drawString("购买数量:", 30, 150, 20);
                this.graphics.drawString("" + state[index][0], 120 + 25, 150 + 12, 0x21);
                this.graphics.drawString("购买花费:", 30, 150 + 40, 20);
                // Total cost is quantity times unit price, shown as an absolute value to match the
                // list.
                this.graphics.drawString("" + Math.abs(state[index][0] * unitPrice), 120 + 25, 150 + 40, 0x11);
                // The NPC cursor only appears for item IDs above 32.
                if (spendPills[state[0][2] * 2] > 32) {
                    drawCharacter(peraNpc, 0, 120 + 15, 150 - 5, pics, sprit1, graphics2, graphics3);
                }
                drawSprites(pics[44], graphics2[44][48], 0, 320 - 20, 0, sprit1[44], 1, 0, 0);
                drawSprites(pics[44], graphics2[44][49], 240 - 20, 320 - 20, 0, sprit1[44], 1, 0, 0);
                break;

        }
        // Rows are counted as pairs, so an array of length 10 gives 5 rows.
        int rowNum = spendPills.length >> 1;
        int row = state[index][2];

        int rx = 217;
        int ry = y + 82 + 5;
        int rw = 3;
        int rh = 114;

        if (rowNum > 1) {
            this.graphics.setColor(0xD1BFA5);
            this.graphics.fillRect(rx, ry, rw, rh);
            // With rh = 114 the thumb travels 94 px: row 3 of 5 lands at ry + 94 * 3 / 4 = ry +
            // 70.
            this.graphics.fillRect(rx - 2, ry + (rh - 20) * row / (rowNum - 1), rw + 4, 20);
        }


        int nx = 42;
        int ny = 110;
        int nwidth = 145 + 17;
        int nheight = 72 + 14;

        if (shop > 0) {
            drawImage(this.graphics, 0, Assets.buttonImages[0], 0, 0, 240, 320);

            //显示购买消息
            this.graphics.setColor(0xAE8650);
            this.graphics.fillRect(nx, ny, nwidth, nheight);
            drawSprites(pics[44], graphics2[44][42], nx, ny, 0, sprit1[44], 1, 0, 0);
        }
        this.graphics.setColor(0);
        if (shop == 1) {

            this.graphics.drawString("金钱不足!", nx + (nwidth >> 1), ny + (nheight >> 1), 0x21);

        } else if (shop == 2) {

            this.graphics.drawString("购买成功!", nx + (nwidth >> 1), ny + (nheight >> 1), 0x21);

        } else if (shop == 3) {

            this.graphics.drawString("该类型护符不能再购买!", nx + (nwidth >> 1), ny + (nheight >> 1), 0x21);

        } else if (shop == 4) {

            this.graphics.drawString("购买成功!", nx + (nwidth >> 1), ny + (nheight >> 1), 0x21);
            this.graphics.drawString("已放入道具箱!", nx + (nwidth >> 1), ny + (nheight >> 1) + lineHeight, 0x21);
        }
    }

    public void drawStatBar(Image[][] pics, GameState player, int x, int y, short[][][] sprit1, short[][][][] graphics2, short[][][][] graphics3) {
        this.graphics.setFont(smallFont);
        int picListLength = 0;
        int hpWidth = 183;
        int hpIconSpace = 10;
        short[][] levelSegments = this.state.levelSegments;
        int[] levelColors = {16711680, 16776960, 65280, 255};
        this.graphics.setClip(0, 0, 240, 320);

        drawSprites(pics[45], graphics2[45][0], x + 0, y + 0, 0, sprit1[45], 1, 0, 0);

        //画血条
        this.graphics.setColor(0x00FF00);
        // The health bar flashes red whenever status[67] % 3 == 1.
        if (this.state.status[67] % 3 == 1) {
            this.graphics.setColor(0xFF0000);
        }
        // Bar width is proportional to health: 50 of 100 health gives 183 * 50 / 100 = 91 px.
        // healthRange[1] must not be 0.
        this.graphics.fillRect(x + 45, y + 21, player.healthRange[0] * hpWidth / player.healthRange[1], 4);

        this.graphics.setColor(0x89DB);
        // The clip width reveals counters[10] percent of the segment strip (scaled by 101 / 100),
        // so any segments past that width stay hidden.
        this.graphics.setClip(x + 44, y + 27, player.counters[10] * 101 / 100, 4);
        // Each level l adds levelSegments[row][l + 1] ten-pixel blocks in levelColors[l]. k
        // advances by 10 px per block, so each colour starts where the previous one ended.
        for (int l = 0, k = 0; l < 4; k += 10 * levelSegments[player.spawnTable[0][0]][l + 1], l++) {
            // A negative spawn row, or a zero block count, ends the strip. The negative check sits
            // inside the loop, but the loop's own update expression has already indexed with that
            // row.
            if (player.spawnTable[0][0] < 0 || levelSegments[player.spawnTable[0][0]][l + 1] == 0) {
                break;
            }

            for (int ll = 0; ll < levelSegments[player.spawnTable[0][0]][l + 1]; ll++) {
                this.graphics.setColor(levelColors[l]);
                this.graphics.fillRect(x + 45 + k + ll * hpIconSpace, y + 26 + 1, 10, 4);
            }
        }
        this.graphics.setClip(0, 0, 240, 320);
        this.graphics.setColor(0);
        this.graphics.drawRect(x + 44, y + 20, hpWidth + 1, 5);

        this.graphics.drawRect(x + 44, y + 26, player.counters[11], 5);

        int iconFrame = 10;

        // The marker icon is drawn just right of the outline box, whose width is counters[11].
        SpriteDrawer.drawRegion(pics[45][sprit1[45][iconFrame][0]], sprit1[45][iconFrame][1], sprit1[45][iconFrame][2], sprit1[45][iconFrame][3], sprit1[45][iconFrame][4], 44 + player.counters[11] + x + 1, y + 26 + picListLength, 20, 6, this.graphics);

        // Slots are stored in strides of maxWeaponLevel. The loop stops at the first entry whose
        // ID is below 5; element 3 is the current value and element 1 is the target.
        for (int slot = 0; slot < this.state.equipmentSlots.length && this.state.equipmentSlots[slot] >= 5; slot += this.state.maxWeaponLevel) {
            // Anchor 24 is TOP | RIGHT, so the quest text is right-aligned at x = 230. Rows are
            // spaced one lineHeight apart for each stride.
            drawOutlinedString(this.state.questNames[this.state.equipmentSlots[slot]] + " " + this.state.equipmentSlots[slot + 3] + "/" + this.state.equipmentSlots[slot + 1], 230, (y + 33 + slot * lineHeight / this.state.maxWeaponLevel), 24, this.graphics, smallFont, 16711680, 16777215);
        }
    }

    public void drawLevelBar(Image[][] pics, Npc npc, int x, int y, short[][][] sprit1, short[][][][] graphics2, short[][][][] graphics3) {
        int hp = npc.hpPair[0];
        int hpMax = npc.hpPair[1];

        int index = 0;
        // The boss bar is drawn only for bonus values of 13 or more; that same value indexes
        // questNames.
        if (npc.bonus >= 13) {
            index = npc.bonus;

            hp = npc.hpPair[0];
            hpMax = npc.hpPair[1];

            this.graphics.setColor(16711680);
            drawOutlinedString(this.state.questNames[index], 49, 256, 17, this.graphics, smallFont, 16711680, 16777215);
            this.graphics.setColor(65280);
            if (this.state.status[68] % 3 == 1) {
                this.graphics.setColor(16711680);
            }
            // Fill width is 118 * hp / hpMax, so hpMax must not be 0.
            this.graphics.fillRect(49 + 62, 256 + 11, 118 * hp / hpMax, 3);
            this.graphics.setColor(0);
            this.graphics.drawRect(49 + 62, 256 + 10, 118, 4);
            drawSprites(pics[45], graphics2[45][17], 101, 263, 0, sprit1[45], 1, 0, 0);
        }
    }

    //绘制描边文字
    public void drawOutlinedString(String s, int x, int y, int anchor, Graphics g, Font f, int color1, int color2) {
        int color = g.getColor();
        g.setFont(f);
        // Four one-pixel offsets (up, down, left, right) form the outline before the main text is
        // drawn on top.
        int[][] offset = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};

        g.setColor(color1);
        for (int i = 0; i < offset.length; i++) {
            g.drawString(s, x + offset[i][0], y + offset[i][1], anchor);
        }

        g.setColor(color2);
        g.drawString(s, x, y, anchor);

        // The caller's colour is restored; the font is left set to f.
        g.setColor(color);
    }
}
