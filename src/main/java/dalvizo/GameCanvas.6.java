package dalvizo;
import game.GameConstants;
import game.Animation;
import game.SpriteDrawer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements GameConstants, Runnable {

    private Graphics graphics;
    public Assets state;
    MIDlet midlet = null;
    int lineHeight = 20;

  /** 绘制任务列表 */
  public void drawTaskList(Image[][] images,int symbolIndex, short[][] tasks, int[][][] goals, int[][][] unlockGoals, short[][][] clips, short[][][][] frames, int popupState, int[] cursor) {
     graphics.setFont(smallFont);
     String[] numerals = new String[]{"一", "二", "三", "四", "五", "六", "七", "八", "九",""};
     int[] levelColors = new int[]{16711680, 16776960, '\uff00'};
     int frame = 0;
     
     // 绘制背景
     drawSprites(images[44],frames[44][75], 0, 0, frame, clips[44], 1, 0, 0);
     
     // 绘制标题
     drawSprites(images[44],frames[44][37], 15, 13, frame, clips[44], 1, 0, 0);
     graphics.setColor(0);
     this.graphics.drawString(this.state.storyText[1][4][0][0], 120, 20, 17);
     graphics.setColor(9726258);
     graphics.fillRect(15, 13+6, 210, 22);
     graphics.setColor(0);
     graphics.drawString("请选择任务级别", 120, 13+8, 17);
     
     // 任务列表绘制的配置项
     int offsetX = 33;
     int offsetY = 57;
     int rk_width = 175;
     int rk_height = 23;
     int gap = 2;
     int statusX = 147;
     
     // 绘制任务列表内容项目
     for(int i = 0; i < tasks[symbolIndex].length; ++i) {
        if(i == cursor[2]) {
           // 绘制选中状态的背景
           graphics.setColor(16711680);
           graphics.fillRect(offsetX, offsetY + i*gap + i*rk_height, rk_width, rk_height);
           graphics.setColor(colors[this.state.tileMetadata[4]]);
           graphics.fillRect(offsetX + gap, offsetY + gap + i*gap + i*rk_height, rk_width - gap*2, rk_height - gap*2);
        } else {
           graphics.setColor(9726258);
        }
                
        // A negative task entry marks the slot as having no emergency task.
        if(tasks[symbolIndex][i] < 0) {
           graphics.setColor(16711680);
           drawOutlinedString("无紧急事态任务", 120, offsetY, 17, graphics, smallFont, 16711680, 16777215);
        } else {
           // 显示任务状态
           if(tasks[symbolIndex][i] < 0 || tasks[symbolIndex][i] >= 100) {
              graphics.setColor(16711680);
              drawOutlinedString("紧急事态任务!!!", 120, offsetY+2, 17, graphics, smallFont, 16711680, 16777215);
           } else {
             // 显示任务进度
              byte state = this.state.progressOf(goals[tasks[symbolIndex][i] + symbolIndex*2]);
              byte unlock = this.state.progressOf(unlockGoals[tasks[symbolIndex][i] + symbolIndex*2 + 1]);
              
              // A task row reads as locked when it is past the first symbol, has no unlock goals
              // and its runtime state is 0, or when it has unlock goals and fewer of them are met
              // than it lists.
              if(symbolIndex > 0 && unlockGoals[tasks[symbolIndex][i] + symbolIndex*2 + 1].length == 0 && this.state.runtimeStates[tasks[symbolIndex][i] + symbolIndex*2 + 1] == 0 || unlockGoals[tasks[symbolIndex][i] + symbolIndex*2 + 1].length > 0 && unlock < unlockGoals[tasks[symbolIndex][i] + symbolIndex*2 + 1].length) {
                 drawOutlinedString("未开启", statusX, 59 + i * 25, 17, graphics, smallFont, 9726258, 16711680);
                 // Locked, in-progress and finished icons sit 8 frames apart (8, 16, 24 plus the
                 // task number), so the task number must stay below 8.
                 drawSprites(images[44],frames[44][8 + tasks[symbolIndex][i]], 60, 59 + i*25, frame, clips[44], 1, 0, 0);
                 // The numeral table has nine entries plus a trailing empty string, so task
                 // numbers above 9 are out of range.
                 drawOutlinedString(numerals[tasks[symbolIndex][i]], 43 - 3, 59 + i * 25, 20, graphics, smallFont, 9726258, 16711680);              
              } else if(state < goals[tasks[symbolIndex][i] + symbolIndex*2].length && state >= 0) {
                 // An in-progress task is drawn only once its runtime state is positive; otherwise
                 // the row stays blank.
                 if(this.state.runtimeStates[tasks[symbolIndex][i] + symbolIndex*2 + 1] > 0) {
                    
                    drawOutlinedString("" + state + "/" + goals[tasks[symbolIndex][i] + symbolIndex*2].length, statusX, 59 + i * 25, 17, graphics, smallFont, 9726258, 16711680);
                    drawSprites(images[44],frames[44][16 + tasks[symbolIndex][i]], 60, 59 + i*25, frame, clips[44], 1, 0, 0);
                    drawOutlinedString(numerals[tasks[symbolIndex][i]], 43 - 3, 59 + i * 25, 20, graphics, smallFont, 9726258, 16711680);
                 }
              } else {
                 drawOutlinedString("已完成", statusX, 59 + i * 25, 17, graphics, smallFont, 9726258, 65280);
                 drawSprites(images[44],frames[44][24 + tasks[symbolIndex][i]], 60, 59 + i * 25, frame, clips[44], 1, 0, 0);

                 drawOutlinedString(numerals[tasks[symbolIndex][i]], 43 - 3, 59 + i*25, 20, graphics, smallFont, 9726258, 65280);
              }
           }
        }
     }
    
      // 绘制临时消息
      int x = 42;
      int y = 110;
      int width = 162;
      int height = 86;
      String[] infos = new String[]{"该星级尚未开启!", "完成紧急事态任务", "就可开启新的星级"};
      // Any positive popup state draws the same locked-tier notice over a full-screen overlay.
      if(popupState > 0) {
         drawImage(graphics,0,Assets.overlayImages[0],0,0,240,320);
         graphics.setColor(11437648);
         graphics.fillRect(x, y, width, height);
         drawSprites(images[44],frames[44][42], x, y, frame, clips[44], 1, 0, 0);
         graphics.setColor(0);
         for(int line = 0; line < infos.length; ++line) {
            graphics.drawString(infos[line], 120, y+4+2+line*lineHeight, 17);
         }
      }
            
      drawSprites(images[44],frames[44][48], 0, 320-16, frame, clips[44], 1, 0, 0);
      // The right-hand soft key sprite is hidden while tileMetadata[43] is positive.
      if(this.state.tileMetadata[43] <= 0) {         
         drawSprites(images[44],frames[44][49], 224, 320-16, frame, clips[44], 1, 0, 0);
      }
   }
   
  /** 绘制加工列表 */ 
  public void drawCraftMenu(Image[][] images, short[][][] clips, short[][][][] frames, short[] entries, int popupState, int[] cursor) {
     graphics.setFont(smallFont);
     graphics.setClip(0, 0, 240, 320);
     drawImage(graphics,0,Assets.overlayImages[0],0,0,240,320);

     int left = 15;
     int top = 95;
     drawSprites(images[44],frames[44][4], 15, 95, 0, clips[44], 1, 0, 0);
    
    // 绘制加工列表
    for(int i=0;i<entries.length;++i){
      if(i==cursor[2]){
        graphics.setColor(16711680);
        graphics.fillRect(left+15-2, top+16+i*30-2, 90+3, 30);
        graphics.setColor(colors[this.state.tileMetadata[4]]);
        graphics.fillRect(left+15, top+16+i*30, 90-1, 30-4);
      }else{
        graphics.setColor(9726258);
      }
      drawSprites(images[44],frames[44][6], left+17, top+17+i*30, 0, clips[44], 1, 0, 0);
      drawOutlinedString(GameConstants.menuLabels[entries[i]], left+0+20, top+20+i*30, 20, graphics,GameConstants.smallFont,9726258,15654280);
      // The soft key sprites are redrawn on every pass of the loop, not once after it.
      drawSprites(images[44],frames[44][48], 0, 320-20, 0, clips[44], 1, 0, 0);
      drawSprites(images[44],frames[44][49], 220, 320-20, 0, clips[44], 1, 0, 0);

    }
           
      int x = 42;
      int y = 110;
      int width = 162;
      int height = 86;

      String[] hint = null;      
      if(popupState > 0) {
         drawImage(graphics,0,Assets.overlayImages[0],0,0,240,320);
         graphics.setColor(11437648);
         graphics.fillRect(x, y, width, height);
         drawSprites(images[44],frames[44][42], x, y, 0, clips[44], 1, 0, 0);
      }

      graphics.setColor(0);
      // Popup states 2 and 4 share one hint; any state not listed draws no text.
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
  public void drawDetailPanel(Image[][] images, int tab, int[] cursor, short[] equipIds, short[] itemIds, short[][][] clips, short[][][][] frames, short[][][][] iconFrames, short[] questIds, int[][][] listStates, int offsetX, int offsetY, int[][] listViews, int messageX, Animation cursorAnim) {
    graphics.setFont(smallFont);
    int panelX = 15;
    int panelY = 105;
    int listX = 15;
    int listY = 97;
    int bgX = 0;
    int bgY = 0;
    int scale = 1;
    int frame = 0;
    int[][] effectTimers = state.effectTimers;
    short[][] weaponStatTable = state.weaponStatTable;
    int[][] spawnPositions = state.spawnPositions;
    short[][] buttonStates = Assets.player.buttonStates;
    int[][] labelPositions = new int[][]{{44, 180}, {44, 204}, {44, 228}, {148, 204}, {148, 228}};
    int[][] slotPositions = new int[][]{{139, 179}, {169, 179}, {199, 179}};
    String[][] tooltipText = state.tooltipText;
    graphics.setClip(0, 0, 240, 320);
    
    // 绘制背景
    drawSprites(images[44],frames[44][75], bgX, bgY, frame, clips[44], 1, 0, 0);
    switch(tab) {
    case 0: {
      drawSprites(images[44],frames[44][44], 0, 265, frame, clips[44], 1, 0, 0);
      drawSprites(images[44],frames[44][54], listX, listY+45, frame, clips[44], 1, 0, 0);
      graphics.setColor(0);
      if(this.state.currentMessage != null) {
         graphics.drawString(this.state.currentMessage, messageX, 277-5, 20);
      }
      
      // 绘制物品栏标题
      drawSprites(images[44],frames[44][39], listX, listY+77, frame, clips[44], 1, 0, 0);
      // The visible row count comes from the list view, but is capped by the number of item icons.
      for(int row = 0; row < listViews[cursor[tab]][3]; ++row) {
         if(row >= this.state.itemIcons.length) {
            break;
         }

         // Stops once the first visible row would map before the start of the item table; each
         // item takes three entries in tileMap, with the count in the second.
         if((listStates[tab][cursor[tab]][2] - listViews[cursor[tab]][2] + row) * 3 < 0) {
            break;
         }
         
         // 取得物品
         short item = this.state.tileMap[(listStates[tab][cursor[tab]][2]-listViews[cursor[tab]][2]+row)*3];
         
         // 物品的底板颜色
         graphics.setColor(this.state.tempBuffer[item*5+2]);
         graphics.fillRect(listX+9, listY+82+5+row*23, 20, 20);

         // 绘制物品图标、名称和数量
         SpriteDrawer.drawClip(images[46][clips[46][this.state.tempBuffer[item*5+1]][0]], clips[46][this.state.tempBuffer[item*5+1]][1], clips[46][this.state.tempBuffer[item*5+1]][2], clips[46][this.state.tempBuffer[item*5+1]][3], clips[46][this.state.tempBuffer[item*5+1]][4], listX+9, listY+82+5+row*23, 20, 0, graphics);
         graphics.setColor(0);
         graphics.drawString(GameConstants.itemNames[item], listX+9+24, listY+82+5+row*23, 20);
         graphics.drawString(" x " + this.state.tileMap[(listStates[tab][cursor[tab]][2]-listViews[cursor[tab]][2]+row)*3+1], 145, listY+82+5+row*23,20);
      }

      // 在选中行绘制动画
      drawCharacter(cursorAnim, 0, listX+9, listY+82+5+listViews[cursor[tab]][2]*23, images, clips, frames, iconFrames);
      // 绘制滚动条
      int count = this.state.itemIcons.length;
      int position = listStates[tab][cursor[tab]][2];
      // The scroll bar is skipped for zero or one item, which also avoids dividing by count - 1.
      if(count > 1) {
         graphics.setColor(13746085);
         graphics.fillRect(219-2, listY+82+5, 3, 64);
         // 按当前位置和物品数量绘制滑块
         int thumbRange = 63 - 19;
         // The thumb travels 44 pixels. With 5 items at position 2, it sits 44*2/4 = 22 pixels
         // down.
         graphics.fillRect(219-4, listY+82+5+thumbRange*position/(count-1), 7, 20);
      }
      break;
    }
    case 1: {
     drawSprites(images[44],frames[44][54], listX, listY+45, frame, clips[44], 1, 0, 0);

     for(int slot=0;slot<buttonStates.length;++slot){
      // Only slots 0 and 2 of the button states are shown on this tab.
      if(slot!=0&&slot!=2)continue;
       // A button id packs a group in its hundreds; subtracting the group's range step gives the
       // entry, and each entry takes three effectTimers values: clip, backing colour, text colour.
       int group = buttonStates[slot][0]/100;
       int index = (buttonStates[slot][0]-GameConstants.rangeSteps[group])*3;
       
       graphics.setColor(effectTimers[group][index+2]);
       graphics.drawString(tooltipText[group][buttonStates[slot][0]-GameConstants.rangeSteps[group]]+Assets.player.buttonStates[group][2], labelPositions[group][0], labelPositions[group][1], 20);
       graphics.setColor(effectTimers[group][index+1]);
       graphics.fillRect(labelPositions[group][0]-23, labelPositions[group][1]-1, 20, 20);
       SpriteDrawer.drawClip(images[46][clips[46][effectTimers[group][index]][0]], clips[46][effectTimers[group][index]][1],clips[46][effectTimers[group][index]][2],clips[46][effectTimers[group][index]][3],clips[46][effectTimers[group][index]][4], labelPositions[group][0]-23, labelPositions[group][1]-1, 20, 0, graphics);
     }
     graphics.setColor(0);
     graphics.drawString(""+this.state.skillDescriptions[buttonStates[0][0]],23,labelPositions[buttonStates[0][0]/100][1]+lineHeight,20);
     
     // 绘制装备镶嵌槽
     int group = 0;
     int index = 0;
     // The socket count comes from column 5 of the weapon stat row, and at most three socket
     // positions exist.
     for(int slot = 0; slot < weaponStatTable[buttonStates[0][0]][5]; ++slot) {
         if(buttonStates[0][3+slot] == 0) {
             graphics.setColor(10395294);
         } else {
             group = buttonStates[0][3+slot]/100;
             // A socket value packs group in the hundreds and a 1-based index below them; 0 means
             // empty and draws the default clip 0.
             index = buttonStates[0][3+slot] % 100;
             graphics.setColor(spawnPositions[group][index-1]);
         }

         graphics.fillRect(slotPositions[slot][0], slotPositions[slot][1], 20, 20);
         if(buttonStates[0][3+slot] > 0) {
             SpriteDrawer.drawClip(images[46][clips[46][GameConstants.codeIds[group]][0]], clips[46][GameConstants.codeIds[group]][1], clips[46][GameConstants.codeIds[group]][2], clips[46][GameConstants.codeIds[group]][3], clips[46][GameConstants.codeIds[group]][4], slotPositions[slot][0], slotPositions[slot][1], 20, 0, graphics);
         } else {
             SpriteDrawer.drawClip(images[46][clips[46][0][0]], clips[46][0][1], clips[46][0][2], clips[46][0][3], clips[46][0][4], slotPositions[slot][0], slotPositions[slot][1], 20, 0, graphics);
         }
      }

      // 绘制提示信息
     graphics.setColor(0);
     
     int top = 256;
     int[] lootEntries = state.lootChances();
     int line = 0;

     for(int entry = 0; entry < lootEntries.length; ++entry) {
        // Negative loot entries are left out.
        if(lootEntries[entry] >= 0) {
           // The counter n starts at 1 in effect, so the first label of each loot entry is
           // skipped, while line keeps growing across entries.
           for(int n = 0; n < state.menuLabels2[lootEntries[entry]].length - 1; ++line) {
              graphics.drawString(state.menuLabels2[lootEntries[entry]][n + 1], 23, top + line * lineHeight, 20);
              ++n;
           }
        }
     }
     break;
    }
    case 2: {
     // 绘制背景
     drawSprites(images[44],frames[44][54], listX, listY+45, frame, clips[44], 1, 0, 0);
     
     int barX = 220;
     int barY = 180;
     int barWidth = 3;
     int barHeight = 109;
     if(state.mapNames != null) {
       // 滚动条
       int pages = state.mapNames.length / state.tileMetadata[25] + (state.mapNames.length % state.tileMetadata[25] == 0 ? 0 : 1);

       // With a single page the thumb fills the bar, and the offset below divides by zero pages
       // minus one.
       int thumbHeight = barHeight / pages;
       graphics.setColor(13746085);
       graphics.fillRect(barX, barY, barWidth, barHeight);
       // Dividing the first visible index by the page size first gives a whole page number before
       // it is scaled to the free track length.
       graphics.fillRect(barX-2, barY+state.tileMetadata[24]/state.tileMetadata[25]*(barHeight-thumbHeight)/(pages-1), barWidth+4, thumbHeight);
       graphics.setColor(0);
       drawTextLines(state.mapNames, state.tileMetadata[24],state.tileMetadata[25],20,178,lineHeight,20,0,16711680,16777215);
     } else {
       graphics.setColor(0);
       graphics.drawString("尚未接受任务", 120, 178, 17);
     }
     break;
    }
   default:
     break;
   }

   drawSprites(images[44],frames[44][53], 15, 13, 0, clips[44], 1, 0, 0);
   drawSprites(images[44],frames[44][52], 103, 13, 0, clips[44], 1, 0, 0);
   graphics.setColor(0);
   graphics.drawString("生命 " + Assets.player.uiImages[0] + "/" + Assets.player.uiImages[1], 104, 25, 20);
   graphics.drawString("攻击 " + state.computeAttack(0, buttonStates[0], 0), 104, 25+lineHeight, 20);
  graphics.drawString("防御 " + (Assets.player.unlockedTiers[2] + Assets.player.unlockedTiers[3]), 104, 25+lineHeight*2, 20);
  graphics.drawString("火耐 " + Assets.player.unlockedTiers[5], 104, 25+lineHeight*3, 20);
  graphics.drawString("冰耐 " + Assets.player.unlockedTiers[4], 104, 25+lineHeight*4, 20);

  // 绘制标识及标签
  final int[][] tabs = new int[][]{{179, 25, 102}, {102, 179, 25}, {25, 102, 179}};
  drawSprites(images[44],frames[44][55], 75, 153, 0, clips[44], 1, 0, 0);
  drawSprites(images[44],frames[44][56], 145, 153, 0, clips[44], 1, 0, 0);
  graphics.drawString("装备", tabs[tab][0], 153, 20);
  graphics.drawString("任务", tabs[tab][1], 153, 20);
  graphics.drawString("道具", tabs[tab][2], 153, 20);

   // 绘制返回按钮
      drawSprites(images[44],frames[44][49], 220, 320-20, 0, clips[44], 1, 0, 0);
   
   // The clip is reset again because the drawing calls above may change it.
   graphics.setClip(0, 0, 240, 320);
    
   // 绘制头像底板
   drawSprites(images[44],frames[44][74], listX+11, 43+25, 0, clips[44], 1, 0, 0); 
   
   drawUpgradePanel(null, 0, 0, 1, Assets.bosses, clips, this.state.bossFrames, Assets.bossLayouts[0], 69, -228, this.state.weaponStatTable[Assets.player.mapId][0], 0, 0);
  }
}
