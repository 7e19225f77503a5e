package dalvizo;
import game.Animation;
import game.GameConstants;
import game.SpriteDrawer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Members used here that are declared in other parts of the class:
//   void drawImage(Graphics, int, Image, int, int, int, int)
//   void drawSprites(Image[], short[][], int, int, int, short[][], int, int, int)
//   void drawCharacter(Animation, int, int, int, Image[][], short[][][], short[][][][], short[][][][])
//   void drawStatPanel(Graphics, Image[][], short[][][], short[][][][], short[][][][], short[][], int, int[], int[][][], short[])
//   int gradientColor(int, int)
//   void fillBarRatio(int, int, int, int, int, int, int)
public class GameCanvas extends Canvas implements GameConstants , Runnable {
  //render target
  private Graphics graphics;
  public Assets state;
  MIDlet midlet = null;

  int lineHeight = 20;
  int mode = 0;

  // Draws the weapon upgrade (page 0) and weapon enchant (page 1) screen
  public void drawPanel(Image[][] res, int page, int[] subPages, short[] data, short[] data2,  short[][][] staSrc, short[][][][] staImgSrc, short[][][][] staImgSrc1, 
    short[] storyProgress, int[][][] itemIds, int alpha, int infoMode, int[][] lengths, int side, Animation npc) {
    
    graphics.setFont(smallFont);

    int startX = 15;
    int startY = 105;


    int startX1 = startX;
    int startY1 = startY;
    int delY = 23;

    int endX = 210;
    int endY = 100;
    int delEndY = 3;
    int radius = 71;

    int selectIndex = 0;
    int rand = 0;
    int level = 1;
    short effect = 0;
    
    final int [][]cColor=state.effectTimers;
    final short [][]cArmor=state.weaponStatTable;
   
    final int[][]cStar=state.spawnPositions;
    final int[][]cHoler=state.lootChances;
    final int[][][]cTool2=state.attackBoxes;
    final String[][]cStarmag=state.dialogText;
    final String[][]cShopitem=state.tooltipText;
    
    int isShop=0;
    int openNum=0;
    int storeshop=0;


    
    int COLUMN_WIDTH = 105;
    int proEndPos = endX;        //进度条位置
    int proEndY = 102;
    int proEndHeightX = delEndY;  //进度条大小
    int proEndHeightY = radius;

    String[] title = {
      "武器升级",
      "武器附魔"};


    //background Widget
    graphics.setClip(0, 0, 240, 320);
    //背板
    drawSprites(res[44], staImgSrc[44][75], 0, 0, 0, staSrc[44], 1, 0, 0);
    //图标名
    drawSprites(res[44], staImgSrc[44][67 + state.activeNpcIndex - 56], 15, 52, 0, staSrc[44], 1, 0, 0);
    //npc
    if (state.tileMetadata[87] > 0)
    {
      // The NPC is drawn twice, with action 5 at x 61 and action 6 at x 205, and only while
      // tileMetadata[87] is positive.
      drawCharacter(npc, /*action*/ 5, 
                  /*postion*/ 61, 63,
                  res, staSrc, staImgSrc, staImgSrc1);
      drawCharacter(npc, /*action*/ 6, 
                  /*postion*/ 205, 63,
                  res, staSrc, staImgSrc, staImgSrc1);
    }  //上标题
    drawSprites(res[44], staImgSrc[44][37], 15, 13, 0, staSrc[44], 1, 0, 0);
    //line 主标题
    graphics.setColor(0x000000);
    
    // The main title text is chosen by both the page and that page's current sub page, so
    // storyText[1][0] needs an entry for every sub page a page can reach.
    graphics.drawString(state.storyText[1][0][page][subPages[page]], 120, 20, Graphics.HCENTER | Graphics.TOP);
    
    //字框
    drawSprites(res[44], staImgSrc[44][41], 100, 54, 0, staSrc[44], 1, 0, 0);
    //line 副标题/子标题
    graphics.setColor(0x000000);
    graphics.drawString(title[page], 145, 63, Graphics.HCENTER | Graphics.TOP);
    //上下箭头
    drawSprites(res[44], staImgSrc[44][39], startX, startY - 10, 0, staSrc[44], 1, 0, 0);
    drawSprites(res[44], staImgSrc[44][40], startX, startY + 95, 0, staSrc[44], 1, 0, 0);
    // Item lists are flat short arrays with 7 shorts per record. Slot 0 holds the item code, slot
    // 2 an index used with paletteIndices, slots 3 and up hold enchant codes, and slot 6 is a
    // flag. Sub pages 1 and 2 switch the list to data2, but the first record code is still read
    // from data.
    short[] scrData =data;
    if (subPages[page] == 0) { 
      startX1 = startX;
      startY1 = startY;
    } else if (subPages[page] == 1) {
      if (page == 0 || page == 1) {
        // The code of the record selected on the previous sub page decides what this sub page
        // shows. Codes pack a kind and a level: 305 means kind 3 (305 / 100) at level 5 (305 %
        // 100).
        short code = scrData[itemIds[page][subPages[page] - 1][2] * 7];
        int item2_main = code / 100;
        int itemIndex = (code - itemRanges[item2_main]) * 3;
        scrData = data2;
      }
    } else if (subPages[page] == 2 && page == 1) {
        short code = scrData[itemIds[page][subPages[page] - 1][2] * 7];
        int item2_main = code / 100;
        level = code % 100;
        // Level 0 means an empty enchant slot, so the header icon and name are drawn only for
        // levels 1 and up. cStar rows are indexed by level - 1.
        if (level > 0){
          graphics.setColor(cStar[item2_main][level-1]);
          graphics.fillRect(startX, startY + 0, 20, 20);
          SpriteDrawer.drawClip(res[46][staSrc[46][buffIds[item2_main]][0]], staSrc[46][buffIds[item2_main]][1], staSrc[46][buffIds[item2_main]][2], staSrc[46][buffIds[item2_main]][3], staSrc[46][buffIds[item2_main]][4], startX, startY + 0, 20, 0, graphics);
          graphics.setColor(0x000000);
          graphics.drawString(buffNames[item2_main], startX+24, startY+0, Graphics.TOP | Graphics.LEFT);
        }
        scrData = data2;
    }

    int index = 0;
    short itemId = 0;


    // lengths[sub][3] is the number of visible rows. Rows past the end of the list are skipped by
    // the length check below, so a short list still draws without indexing out of bounds.
    for (int i = 0; i < lengths[subPages[page]][3]; i++)
    {
      if (scrData.length < (i + 1) * 7)
        continue;
      
      // The first visible record is the cursor's absolute index, itemIds[..][2], minus its row on
      // screen, lengths[sub][2]. Example: absolute index 7 and screen row 2 give a top record of
      // 5, so row i reads from offset (5 + i) * 7.
      index = (itemIds[page][subPages[page]][2] - lengths[subPages[page]][2] + i) * 7;
      itemId = scrData[index];

      // A negative item code marks an empty record, and that row is left blank.
      if (itemId < 0)
        continue;

      //random for Equipment show
      if (page == 0 || page == 1 && subPages[page] == 0)
      {

        // When flag slot 6 is 1, the shared button state value is shown. Otherwise the value comes
        // from paletteIndices, located through record slot 2.
        if (data[index+6] == 1) {
          effect = Assets.player.buttonStates[0][2];
        }else{
           effect = state.paletteIndices[data[index + 2] + 2];
        }
        
      }
      int item2_main = itemId / 100;
  
      if ((page == 1) && (subPages[page] > 0)) {
        level = itemId % 100;
        
        // An unfilled slot is drawn in grey 0x737376. A level above the length of the cStar row
        // sets no new colour and keeps whatever colour was set last.
        if (level <= 0){
          graphics.setColor(0x737376);
        }
        else if (level <= cStar[item2_main].length){
          graphics.setColor(cStar[item2_main][level-1]);
        }
      } 
      else{

        // Each item has three ints in effectTimers, starting at (itemId - itemRanges[kind]) * 3.
        // Offset 0 is the icon index, 1 the background colour and 2 the text colour. The text
        // colour is set before the name is drawn, and the background colour after it, for the
        // fillRect below.
        graphics.setColor(cColor[item2_main][(itemId - itemRanges[item2_main]) * 3+2]);
        if ((page == 0))
          graphics.drawString(cShopitem[item2_main][itemId - itemRanges[item2_main]]+effect, startX1 + 24, startY1 + i * delY, Graphics.TOP | Graphics.LEFT); 
        else 
          graphics.drawString(cShopitem[item2_main][itemId - itemRanges[item2_main]]+effect, startX1 + 24, startY1 + i * delY, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(cColor[item2_main][(itemId - itemRanges[item2_main]) * 3+1]);
      }
      
      //画背框
      graphics.fillRect(startX1, startY1 + i * delY, 20, 20);
      
      //画折叠框
      
      if ((page == 1) && (subPages[page] > 0)) {
        if (subPages[page] == 1 ) {
          if (level > 0)
            SpriteDrawer.drawClip(res[46][staSrc[46][buffIds[item2_main]][0]], staSrc[46][buffIds[item2_main]][1], staSrc[46][buffIds[item2_main]][2], staSrc[46][buffIds[item2_main]][3], staSrc[46][buffIds[item2_main]][4], startX1, startY1 + i * delY, 20, 0, graphics);
          else
            SpriteDrawer.drawClip(res[46][staSrc[46][0][0]], staSrc[46][0][1], staSrc[46][0][2], staSrc[46][0][3], staSrc[46][0][4], startX1, startY1 + i * delY, 20, 0, graphics);
        } else if (subPages[page] == 2) {
          
         SpriteDrawer.drawClip(res[46][staSrc[46][buffIds[item2_main]][0]], staSrc[46][buffIds[item2_main]][1], staSrc[46][buffIds[item2_main]][2], staSrc[46][buffIds[item2_main]][3], staSrc[46][buffIds[item2_main]][4], startX1, startY1 + i * delY, 20, 0, graphics);
          
        }
      } else {
          int colorIndex = (itemId - itemRanges[item2_main]) * 3;
          SpriteDrawer.drawClip(res[46][staSrc[46][cColor[item2_main][colorIndex + 0]][0]], staSrc[46][cColor[item2_main][colorIndex + 0]][1], staSrc[46][cColor[item2_main][colorIndex + 0]][2], staSrc[46][cColor[item2_main][colorIndex + 0]][3], staSrc[46][cColor[item2_main][colorIndex + 0]][4], startX1, startY1 + i * delY, 20, 0, graphics);
        // weaponStatTable[itemId][5] is the number of enchant slots on the item. Slot j sits 24
        // pixels to the right of the one before it, and its code is read from record offset 3 + j.
        for (int j = 0; j < cArmor[itemId][5]; j++) 
        {
        level = scrData[index+3+j]%100;
          
        if(level > 0)
          graphics.setColor(cStar[scrData[index+3+j]/100][level-1]);
        else
          graphics.setColor(0x737376);
        
        //背框
        graphics.fillRect(startX1 + COLUMN_WIDTH + 13 + j *24, startY1 + i * delY, 20, 20);
        
        //折叠框
        if(level > 0)
          SpriteDrawer.drawClip(res[46][staSrc[46][buffIds[scrData[index+3+j]/100]][0]], staSrc[46][buffIds[scrData[index+3+j]/100]][1], staSrc[46][buffIds[scrData[index+3+j]/100]][2], staSrc[46][buffIds[scrData[index+3+j]/100]][3], staSrc[46][buffIds[scrData[index+3+j]/100]][4], startX1 + COLUMN_WIDTH + 13 +j *24, startY1 + i * delY, 20, 0, graphics);   
        else
          SpriteDrawer.drawClip(res[46][staSrc[46][0][0]], staSrc[46][0][1], staSrc[46][0][2], staSrc[46][0][3], staSrc[46][0][4], startX1 + COLUMN_WIDTH + 13 +j *24, startY1 + i * delY, 20, 0, graphics);
        
      }
    }
      //小折叠框
       
    graphics.setColor(0x000000);
    if ((page == 1) && (subPages[page] > 0)) {
        if (subPages[page] == 1 ) {
            if (level > 0)
            graphics.drawString(buffNames[item2_main] + " " + level+"级",startX1 + 24,startY1 + i * delY,Graphics.TOP | Graphics.LEFT);
            else
            graphics.drawString("空附魔位置",startX1 + 24,startY1 + i * delY,Graphics.TOP | Graphics.LEFT);
        } else if (subPages[page] == 2) {
            // A level below the last index of hitFrames for this kind can still be raised. At or
            // past that index the row reads as max level.
            if (level <= state.hitFrames[item2_main].length - 1){
                graphics.drawString(buffNames[item2_main] + " " + level+"级",startX1 + 24,startY1 + i * delY,Graphics.TOP | Graphics.LEFT);} else {
                graphics.drawString(buffNames[item2_main] + " " + "已满级",startX1 + 24,startY1 + i * delY,Graphics.TOP | Graphics.LEFT);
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
    int textXS=0;
    int hintY=181;
  
    graphics.setColor(0x000000);
    if(infoMode==0)
    {
    // Only the page 0 test and the page 1 sub page 2 test can pass here, because the middle test
    // is covered by the first.
    if(page==0||(page==0&&subPages[page]!=0)||(page==1&&subPages[page]==2))
    {
      graphics.setColor(0xffffff);
      graphics.drawString("按0键查看所需材料",120,hintY,Graphics.HCENTER|Graphics.TOP);
    }
    
    if(page==0)
    {
      if(scrData.length>0)
      {
        if(subPages[page]==0)
        {
           drawStatPanel(graphics,res,staSrc,staImgSrc,staImgSrc1,cArmor,page,subPages,itemIds,state.shopItems);
        }
        else if(subPages[page]==1)
        {
           drawStatPanel(graphics,res,staSrc,staImgSrc,staImgSrc1,cArmor,page,subPages,itemIds,state.shopPrices);
        }
      }
    }
    else if(page==1)
    {
      if(subPages[page]==0)
      {
        if(scrData.length>0)
        {
           drawStatPanel(graphics,res,staSrc,staImgSrc,staImgSrc1,cArmor,page,subPages,itemIds,data);
        }
      }
      else if(subPages[page]==1)
      {
          rand=itemIds[page][subPages[page]][0];
          int item2_main=rand/100;
          level = rand % 100;
          
          if(level<=0){
            int slotCode=itemIds[page][subPages[page]][0];
            int slotKind=slotCode/100;
            int slotLevel=slotCode%100;
            graphics.drawString("当前位置未附魔", textX-22, textY, Graphics.TOP | Graphics.LEFT);
          }
          else{
            graphics.setColor(0xffffff);
            graphics.drawString("按0键查看所需材料",120,hintY,Graphics.HCENTER|Graphics.TOP);
            graphics.setColor(0x000000);
            graphics.drawString("当前附魔: "+buffNames[item2_main]+level+"级", textX-22, textY, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("武器特性: "+state.skillDescriptions[itemIds[page][0][0]], textX-22, textY+lineHeight, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("附魔效果: "+cStarmag[item2_main][level], textX-22, textY+2*lineHeight, Graphics.TOP | Graphics.LEFT);
          }
      }
      else if(subPages[page]==2)
      {
          rand=itemIds[page][subPages[page]][0];
          int item2_main=rand/100;
          level = rand % 100;
          graphics.setColor(0x000000);
          if(level < cStarmag[item2_main].length)
            graphics.drawString("当前效果:"+cStarmag[item2_main][level], textX-22, textY, Graphics.TOP | Graphics.LEFT);
          else
            graphics.drawString("当前效果:"+cStarmag[item2_main][state.hitFrames[item2_main].length-1], textX-22, textY, Graphics.TOP | Graphics.LEFT);
          graphics.drawString("满级效果:"+cStarmag[item2_main][state.hitFrames[item2_main].length-1], textX-22, textY+lineHeight, Graphics.TOP | Graphics.LEFT);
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
      int selected=itemIds[page][subPages[page]][2];
      if(scrData.length>0)
      {
          short weaponId;
          if(selected==0){
            weaponId=Assets.player.buttonStates[0][0];
          }else{
            weaponId=state.paletteIndices[data[selected*7+2]+0];
          }
          int tier=0;
          int moneyIndex=cTool2[weaponId][tier].length-1;
          
          // A cost row is laid out as pairs of (material id, required count), and its last int is
          // the money cost. On this page the loop stops 4 short of the row length, so the last
          // pairs are not listed. Each pair is drawn 22 pixels below the one before it ((j >> 1) *
          // 22).
          for(int j = 0 ; j<cTool2[weaponId][tier].length-4 ;j+=2)
          {
          // tempBuffer holds 5 ints per material. Offset 1 is the icon index and offset 2 the
          // background colour.
          graphics.setColor(state.tempBuffer[  cTool2[weaponId][tier][j]*5+2  ] );        
          graphics.fillRect(textX-22, textY+(j>>1)*22-2, 20, 20);      
                          
          SpriteDrawer.drawClip(res[46][staSrc[46][ state.tempBuffer[  cTool2[weaponId][tier][j]*5+1  ] ][0]],
                         staSrc[46][ state.tempBuffer[  cTool2[weaponId][tier][j+0]*5+1] ][1],
                         staSrc[46][ state.tempBuffer[  cTool2[weaponId][tier][j+0]*5+1] ][2],
                         staSrc[46][ state.tempBuffer[  cTool2[weaponId][tier][j+0]*5+1] ][3],
                         staSrc[46][ state.tempBuffer[  cTool2[weaponId][tier][j+0]*5+1] ][4],
                         (textX-22),
                         (textY+((j>>1)*22-2)),
                         (20), 0, graphics);
          graphics.setColor(0x000000);
          graphics.drawString(itemNames[cTool2[weaponId][tier][j]], textX, textY+(j>>1)*22, Graphics.TOP | Graphics.LEFT);    
            
          int originNum = state.countItem(cTool2[weaponId][tier][j], state.tileMap);
          
          // The count turns red when the player owns fewer of the material than the recipe needs.
          if(cTool2[weaponId][tier][j+1]>originNum)
            graphics.setColor(0xff0000);
          else
            graphics.setColor(0x000000);
              
          graphics.drawString(originNum+"/"+cTool2[weaponId][tier][j+1], 145, textY+(j>>1)*22, Graphics.TOP | Graphics.LEFT);  
          }
          
          // deathCount[0] is compared against the money cost and printed as the owned amount.
          if(cTool2[weaponId][tier][moneyIndex]>Assets.player.money[0])
            graphics.setColor(0xff0000);
          else
            graphics.setColor(0x000000);
          // The number is placed right after the "花费金钱:" label, using the width of that label in
          // the small font, so the two never overlap. The number is drawn first and the label
          // second.
          graphics.drawString(Assets.player.money[0]+"/"+cTool2[weaponId][tier][moneyIndex], textX+GameConstants.smallFont.stringWidth("花费金钱:"), textY+66, Graphics.TOP | Graphics.LEFT); 
          graphics.setColor(0x000000);
          graphics.drawString("花费金钱:", textX, textY+66, Graphics.TOP | Graphics.LEFT);
      }
    }
    else if(page==1)
    {
      if(subPages[page]==0)
      {
        if(scrData.length>0)
        {
          drawStatPanel(graphics,res,staSrc,staImgSrc,staImgSrc1,cArmor,page,subPages,itemIds,data);
        }
      }
      else if(subPages[page]==1)
      {
          rand=itemIds[page][subPages[page]][0];
          int item2_main=rand/100;
          level = rand % 100;
          
          if(level<=0){
            int slotCode=itemIds[page][subPages[page]][0];
            int slotKind=slotCode/100;
            int slotLevel=slotCode%100;
            graphics.drawString("当前位置未附魔", textX-22, textY, Graphics.TOP | Graphics.LEFT);
          }
          else{

          // Enchant info mode shows the cost of the next level, so the level is raised by one
          // before it is used as an index into hitFrames. When that level runs past the table, the
          // row shows max level.
          level++;
          
          graphics.setColor(0xffffff);
          graphics.drawString("按0键查看武器属性",120,hintY,Graphics.HCENTER|Graphics.TOP);
          
          graphics.setColor(0x000000);
          
          if(level < state.hitFrames[item2_main].length)
          {
          int itemIndex=state.hitFrames[item2_main][level].length-1;
            
          // Here the loop stops 2 short of the row length, so every material pair except the
          // trailing money cost is listed.
          for(int j = 0 ; j<state.hitFrames[item2_main][level].length-2 ;j+=2)
          {
          graphics.setColor(state.tempBuffer[  state.hitFrames[item2_main][level][j]*5+2  ] );        
          graphics.fillRect(textX-22, textY+(j>>1)*22-2, 20, 20);      
                          
          SpriteDrawer.drawClip(res[46][staSrc[46][ state.tempBuffer[  state.hitFrames[item2_main][level][j]*5+1  ] ][0]],
                         staSrc[46][ state.tempBuffer[  state.hitFrames[item2_main][level][j]*5+1] ][1],
                         staSrc[46][ state.tempBuffer[  state.hitFrames[item2_main][level][j]*5+1] ][2],
                         staSrc[46][ state.tempBuffer[  state.hitFrames[item2_main][level][j]*5+1] ][3],
                         staSrc[46][ state.tempBuffer[  state.hitFrames[item2_main][level][j]*5+1] ][4],
                         (textX-22),
                         (textY+((j>>1)*22-2)),
                         (20), 0, graphics);
          graphics.setColor(0x000000);
          graphics.drawString(itemNames[state.hitFrames[item2_main][level][j]], textX, textY+(j>>1)*22, Graphics.TOP | Graphics.LEFT);    
          int originNum = state.countItem(state.hitFrames[item2_main][level][j], state.tileMap);
          rand = state.hitFrames[item2_main][level][j+1];
          
          if(rand>originNum)
          graphics.setColor(0xff0000);
          else
          graphics.setColor(0x000000);
          
          graphics.drawString(originNum+"/"+rand, 145, textY+(j>>1)*22, Graphics.TOP | Graphics.LEFT);  
          }
          
          if(state.hitFrames[item2_main][level][itemIndex]>Assets.player.money[0])
          graphics.setColor(0xff0000);
          else
            graphics.setColor(0x000000);
          graphics.drawString(Assets.player.money[0]+"/"+state.hitFrames[item2_main][level][itemIndex], textX+GameConstants.smallFont.stringWidth("花费金钱:"), textY+60, Graphics.TOP | Graphics.LEFT); 
          graphics.setColor(0x000000);
          graphics.drawString("花费金钱:", textX, textY+60, Graphics.TOP | Graphics.LEFT);
          
          }
          else
          graphics.drawString(buffNames[item2_main]+" 已满级", textX-22, textY, Graphics.TOP | Graphics.LEFT);
          }
      }
      else if(subPages[page]==2)
      {
          rand=itemIds[page][subPages[page]][0];
          int item2_main=rand/100;
          level = rand % 100;
          
          // On sub page 2 the current level is used without adding 1. The cost shown is the row at
          // that level.
          if(level < state.hitFrames[item2_main].length)
          {          
          int itemIndex=state.hitFrames[item2_main][level].length-1;
              
          for(int j = 0 ; j<state.hitFrames[item2_main][level].length-2 ;j+=2)
          {
          graphics.setColor(state.tempBuffer[  state.hitFrames[item2_main][level][j]*5+2  ] );        
          graphics.fillRect(textX-22, textY+(j>>1)*22-2, 20, 20);      

          SpriteDrawer.drawClip(res[46][staSrc[46][ state.tempBuffer[  state.hitFrames[item2_main][level][j]*5+1  ] ][0]],
                         staSrc[46][ state.tempBuffer[  state.hitFrames[item2_main][level][j]*5+1] ][1],
                         staSrc[46][ state.tempBuffer[  state.hitFrames[item2_main][level][j]*5+1] ][2],
                         staSrc[46][ state.tempBuffer[  state.hitFrames[item2_main][level][j]*5+1] ][3],
                         staSrc[46][ state.tempBuffer[  state.hitFrames[item2_main][level][j]*5+1] ][4],
                         (textX-22),
                         (textY+((j>>1)*22-2)),
                         (20), 0, graphics);
          graphics.setColor(0x000000);
          graphics.drawString(itemNames[state.hitFrames[item2_main][level][j]], textX, textY+(j>>1)*22, Graphics.TOP | Graphics.LEFT);    
          
          int originNum = state.countItem(state.hitFrames[item2_main][level][j], state.tileMap);
          rand = state.hitFrames[item2_main][level][j+1];
          
          if(rand>originNum)
          graphics.setColor(0xff0000);
          else
          graphics.setColor(0x000000);
          
          graphics.drawString(originNum+"/"+rand, 145, textY+(j>>1)*22, Graphics.TOP | Graphics.LEFT);                    
          }

          if(state.hitFrames[item2_main][level][itemIndex]>Assets.player.money[0])
          graphics.setColor(0xff0000);
          else
            graphics.setColor(0x000000);
          graphics.drawString(Assets.player.money[0]+"/"+state.hitFrames[item2_main][level][itemIndex], textX+GameConstants.smallFont.stringWidth("花费金钱:"), textY+66, Graphics.TOP | Graphics.LEFT); 
          graphics.setColor(0x000000);
          
          graphics.drawString("花费金钱:" , textX, textY+66, Graphics.TOP | Graphics.LEFT);

          }
          else
            graphics.drawString(buffNames[item2_main]+" 已满级", textX-22, textY, Graphics.TOP | Graphics.LEFT);
      }
    }
    }

   
    //arrow
    drawSprites(res[44], staImgSrc[44][48], 0, 300, 0, staSrc[44], 1, 0, 0);
    drawSprites(res[44], staImgSrc[44][49], 220, 300, 0, staSrc[44], 1, 0, 0);


    //选择光标
    drawCharacter(npc, /*action*/ 0, 
                  /*postion*/ startX1, startY1 + lengths[subPages[page]][2] * delY,
                  res, staSrc, staImgSrc, staImgSrc1);
    
    //进度条
    int maxPage  = (scrData.length / 7) / lengths[subPages[page]][1];
    // The scroll bar position is measured in pages of lengths[sub][1] rows each. Example: 35
    // records at 7 rows per page give maxPage 5, and a cursor at index 14 gives nowPage 2.
    int nowPage  = itemIds[page][subPages[page]][2] / lengths[subPages[page]][1];

    // The maxPage > 1 test keeps the divide by (maxPage - 1) below from ever being a divide by
    // zero.
    if (maxPage > 1)
    {
      graphics.setColor(0xd1bfa5);
      graphics.fillRect(proEndPos, proEndY, proEndHeightX, proEndHeightY);
      // The 20 pixel thumb moves over (71 - 20) pixels of track. Example: nowPage 2 of 5 gives y =
      // 102 + 51 * 2 / 4 = 127.
      graphics.fillRect(proEndPos - 2, proEndY + (proEndHeightY - 20) * nowPage / (maxPage - 1), proEndHeightX + 4, 20);
    }


    //弹出框
   
    int startX2 = 42;
    int startY2 = 110;
    int boxWidth = 162;
    int boxHeight = 86;


    if (alpha > 0)
    {
      
      // When any popup is up, the full screen overlay image is drawn first, then the box on top of
      // it.
      drawImage(graphics, 0, Assets.buttonImages[0], 0, 0, 240, 320);
      graphics.setColor(0xae8650);
      graphics.fillRect(startX2, startY2, boxWidth, boxHeight);
      drawSprites(res[44], staImgSrc[44][42], startX2, startY2, 0, staSrc[44], 1, 0, 0);
    }


    //message show

    graphics.setColor(0x000000);
    // What each alpha code means depends on the page. On page 0, 3 is low funds and 5 is max
    // level. On page 1, 3 is failure, 4 is max level and 5 is low funds.
    switch(page){
          case 0:
            if(alpha == 1){
              // tileMetadata[17] is the progress so far and [18] is the target. The message
              // switches to its done form once progress reaches the target.
              if(state.tileMetadata[17]>=state.tileMetadata[18])
              graphics.drawString("升级完成!", startX2+(boxWidth>>1), startY2+(boxHeight>>1)+lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
              else
              graphics.drawString("升级中...", startX2+(boxWidth>>1), startY2+(boxHeight>>1)+lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
          
          // The bar is filled as the ratio of [17] to [18], with a colour that moves along a
          // gradient as progress grows.
          fillBarRatio(64, 137, 115, 6, state.tileMetadata[17], state.tileMetadata[18], gradientColor(state.tileMetadata[17], state.tileMetadata[18]));
          // The white outline is drawn only while tileMetadata[19] is even, so it blinks as that
          // counter advances.
          if (state.tileMetadata[19] % 2 == 0) {
            
          graphics.setColor(0xffffff);
          graphics.drawRect(62, 135, 118, 9); 
          }
       
            }
            else if(alpha ==2){
              graphics.drawString("材料不足!", startX2+(boxWidth>>1), startY2+(boxHeight>>1), Graphics.BOTTOM | Graphics.HCENTER);    
            }
            else if(alpha == 3){
              graphics.drawString("余额不足!", startX2+(boxWidth>>1), startY2+(boxHeight>>1), Graphics.BOTTOM | Graphics.HCENTER);
            }
            else if(alpha == 4){
              graphics.drawString("请按左右到附魔页", startX2+(boxWidth>>1), startY2+6+22, Graphics.BOTTOM | Graphics.HCENTER);
              graphics.drawString("面!", startX2+(boxWidth>>1), startY2+6+44, Graphics.BOTTOM | Graphics.HCENTER);
            }
            else if(alpha == 5){
              graphics.drawString("已经满级!", startX2+(boxWidth>>1), startY2+(boxHeight>>1), Graphics.BOTTOM | Graphics.HCENTER);
            }
            
            break;
            
          case 1:
            if(alpha == 1){
              if(state.tileMetadata[17]>=state.tileMetadata[18])
              graphics.drawString("附魔成功!", startX2+(boxWidth>>1), startY2+(boxHeight>>1)+lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
              else
              graphics.drawString("附魔中...", startX2+(boxWidth>>1), startY2+(boxHeight>>1)+lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
          
          fillBarRatio(64, 137, 115, 6, state.tileMetadata[17], state.tileMetadata[18], gradientColor(state.tileMetadata[17], state.tileMetadata[18]));
          if (state.tileMetadata[19] % 2 == 0) {
            
          graphics.setColor(0xffffff);
          graphics.drawRect(62, 135, 118, 9); 
          }
              
            }
            else if(alpha ==2){
              graphics.drawString("材料不足!", startX2+(boxWidth>>1), startY2+(boxHeight>>1), Graphics.BOTTOM | Graphics.HCENTER);    
            }
            else if(alpha == 3){
              graphics.drawString("附魔失败!", startX2+(boxWidth>>1), startY2+(boxHeight>>1), Graphics.BOTTOM | Graphics.HCENTER);
            }
            else if(alpha == 4){
              graphics.drawString("已经满级!", startX2+(boxWidth>>1), startY2+(boxHeight>>1), Graphics.BOTTOM | Graphics.HCENTER);
            }
            else if(alpha == 5){
              graphics.drawString("余额不足!", startX2+(boxWidth>>1), startY2+(boxHeight>>1), Graphics.BOTTOM | Graphics.HCENTER);
            }
            
            break;
          default:
            break;
          }

    // hint has one entry per page, so the confirm dialog works only for pages 0 and 1.
    String[]hint={"确定要升级?","确定要附魔?"};
    
    if (alpha == 99) {
      // side selects the highlighted answer. Side 1 puts the marker at x 60, under "是", and any
      // other value puts it at x 123, under "否".
      drawSprites(res[44], staImgSrc[44][56], (side == 1? 60:123), 161, 0, staSrc[44], 1, 0, 0);
      graphics.drawString(hint[page], 120, startY2+23, Graphics.HCENTER | Graphics.TOP);
      graphics.drawString("是", startX2+45, startY2+51, Graphics.HCENTER | Graphics.TOP);
      graphics.drawString("否", startX2+108, startY2+51, Graphics.HCENTER | Graphics.TOP);
    }
  }
}
