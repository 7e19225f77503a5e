package dalvizo;

import game.Animation;
import game.GameConstants;
import game.SpriteDrawer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// 图形画笔加工
public class GameCanvas extends Canvas implements GameConstants, Runnable {
	private Graphics graphics;// 操作接口
	public Assets state;

	MIDlet midlet = null;

	int lineHeight = 20;
	
	// 强化界面
	public void drawEnhanceDetails(Image imgArr[][], int id, int[] itemIndex,
			short[] data,
			short spriteRect[][][], short[][][][] sprite, short[][][][] sprite1,
			short sprite_index[], int beEnhance[][][],
			int isEnhance, int selectId, int[] msgInput, Animation anmSword) {
		graphics.setFont(smallFont);
		int x = 15; // 圆角矩形x
		int y = 105; // 圆角矩形y
		int i = 0, j = 0, wb = 0, hb = 0;
		int pg = 23; // 行距
		int[][] titleCorSet = state.itemColors;
		int[][][] cSBaseV = state.upgradeCosts;
		String[][] aSName = state.equipNames; // 装备名称
		String[] prop = state.propNames; // 属性
		short[] levIndex = state.levelTable;
		String[][] chineseNum = state.gradeNames;
		int gray = 0;
		String[] en_title = new String[] { "项链强化" };
		// The clip is reset to the full 240x320 screen before drawing, so a clip left by earlier
		// drawing does not cut this screen.
		graphics.setClip(0, 0, 240, 320);
		// 画背景
		drawSprites(imgArr[44], sprite[44][75], 0, 0, 0, spriteRect[44], 1, 0, 0);
		// menuIndex is offset by 56, so menuIndex 56 selects sprite 67.
		drawSprites(imgArr[44], sprite[44][67 + state.menuIndex - 56], 15, 52, 0, spriteRect[44], 1, 0, 0);
		// 标题
		drawSprites(imgArr[44], sprite[44][37], 15, 13, 0, spriteRect[44], 1, 0, 0);
		graphics.setColor(0);
		graphics.drawString(state.titles[1][1][id][itemIndex[id]], 120, 20, 16 | 1);
		if (selectId == 0) {
			for (i = 0; i < 4; i++) {
				drawSprites(imgArr[44], sprite[44][82], 136, 215 + i * lineHeight, 0, spriteRect[44], 1, 0, 0);
			}
		}
		// 画[强化]标题
		drawSprites(imgArr[44], sprite[44][41], 100, 54, 0, spriteRect[44], 1, 0, 0);
		graphics.setColor(0);
		// en_title has one entry, so this only works for id 0.
		graphics.drawString(en_title[id], 145, 63, 16 | 1);

		// 绘制属性边框
		drawSprites(imgArr[44], sprite[44][39], x, y - 10, 0, spriteRect[44], 1, 0, 0);
		// 边框下子框
		drawSprites(imgArr[44], sprite[44][40], x, y + 95, 0, spriteRect[44], 1, 0, 0);
		int img_index = 0;
		int base = 0;
		int gw = 0, gh = 0;
		// 绘制列表，每条记录占7个short
		for (int i1 = 0; i1 < msgInput[3]; i1++) {
			// Each record takes 7 shorts. This check only compares the row count with the array
			// length; base itself also depends on the scroll offset.
			if (data.length >= (i1 + 1) * 7) {
				// The list is scrolled so the selected record sits on cursor row msgInput[2]. With
				// selected record 5 and cursor row 2, row 0 shows record 3, so base = 3 * 7 = 21.
				base = (beEnhance[id][itemIndex[id]][2] - msgInput[2] + i1) * 7;
				img_index = data[base];
				// j is the hundreds group of the item id. titleCorSet[j] holds 3 ints per item:
				// sprite index, background colour and text colour. If rangeSteps[j] were 200, id
				// 203 would give hb = 9, so entries 9, 10 and 11 are read.
				j = img_index / 100;
				hb = (img_index - rangeSteps[j]) * 3;
				graphics.setColor(titleCorSet[j][hb + 1]);
				graphics.fillRect(x + gw, y + gh + i1 * pg, 20, 20);
				SpriteDrawer.drawRegion(imgArr[46][spriteRect[46][titleCorSet[j][hb]][0]],
						spriteRect[46][titleCorSet[j][hb]][1], spriteRect[46][titleCorSet[j][hb]][2],
						spriteRect[46][titleCorSet[j][hb]][3], spriteRect[46][titleCorSet[j][hb]][4],
						x + gw, y + gh + i1 * pg, 20, 0, graphics);
				// 等级
				if (id == 0) {
					// When field 6 is 1, field 2 is shown as the level directly. Otherwise field 2
					// is mapped through levIndex with an offset of 2.
					if (data[base + 6] == 1) {
						graphics.setColor(titleCorSet[j][hb + 2]);
						graphics.drawString(chineseNum[j][img_index - rangeSteps[j]], x + gw + 24, y + gh + i1
								* pg, 20);
						graphics.setColor(0);
						graphics.drawString(" 强化等级 " + data[base + 2], x + gw + 24
								+ smallFont.stringWidth(chineseNum[j][img_index - rangeSteps[j]]), y
								+ gh + i1 * pg, 20);
					} else {
						graphics.setColor(titleCorSet[j][hb + 2]);
						graphics.drawString(chineseNum[j][img_index - rangeSteps[j]], x + gw + 24, y + gh + i1
								* pg, 20);
						graphics.setColor(0);
						graphics.drawString(" 强化等级 " + levIndex[data[base + 2] + 2], x + gw + 24
								+ smallFont.stringWidth(chineseNum[j][img_index - rangeSteps[j]]), y
								+ gh + i1 * pg, 20);
					}
				}
			}
		}
		graphics.setColor(0);
		drawCharacter(anmSword, 0, x + gw, y + gh + msgInput[2] * pg, imgArr, spriteRect, sprite, sprite1);
		// 绘制滚动条
		int pageCount = data.length / 7 / msgInput[1];
		int page = beEnhance[id][itemIndex[id]][2] / msgInput[1];
		int barX = x + 204;
		int barY = y - 4;
		int barW = 3;
		int barH = 71;
		// With a single page nothing is drawn, and pageCount - 1 is never used as a divisor. With
		// 3 pages on page 1, the thumb top is barY + (71 - 20) * 1 / 2 = barY + 25.
		if (pageCount > 1) {
			graphics.setColor(0xd1bfa5);
			// 主体滚动区
			graphics.fillRect(barX, barY, barW, barH);
			// 主体滚动条
			graphics.fillRect(barX - 2, barY + (barH - 20) * page / (pageCount - 1), barW + 4, 20);
		}
		//绘制内容
		graphics.setColor(0);
		int gr = 20; // 材料列表x
		int gb = 212; // 材料列表y
		int nextX = 142; // 下一级数值x偏移
		int rowY = 107; // 属性行y偏移
		int hintY = 181; // 提示文字y
		base = beEnhance[id][itemIndex[id]][2] * 7;
		// With an empty data array, hb keeps its earlier value and no record fields are read
		// below.
		if (data.length > 0) {
			hb = data[base + 2];
		}
		if (selectId == 0) { //选装备
			img_index = beEnhance[id][itemIndex[id]][0];
			j = img_index / 100;
			graphics.setColor(0xffffff);
			graphics.drawString("按0键查看所需材料", 120, hintY, 16 | 1);
			graphics.setColor(0);
			if (data.length > 0) {
				if (data[base + 6] == 1) {
					//基本属性
					graphics.drawString("等级：" + data[base + 2], (x + 10),
							(y + rowY + 0 * lineHeight), 20);
					graphics.drawString("防御：" + (state.baseStats[j][img_index - rangeSteps[j]][0] + state.statBonus(img_index - rangeSteps[j], data[base + 2])), (x + 10),
							(y + rowY + 1 * lineHeight), 20);
					// 下一级数值
					if (data[base + 2] < 10) {
						graphics.drawString("" + (data[base + 2] + 1),
								(x + nextX), (y + rowY + 0 * lineHeight), 20);
						graphics.drawString("" + (state.baseStats[j][img_index - rangeSteps[j]][0] + state.statBonus(img_index - rangeSteps[j], data[base + 2] + 1)),
								(x + nextX), (y + rowY + 1 * lineHeight), 20);
					} else {
						// A -1 in the third-from-last cost slot marks an item with no next tier.
						// Otherwise, past level 10 the "next" column shows the next item id
						// (img_index + 1) at level 1.
						if (cSBaseV[j][img_index - rangeSteps[j]][cSBaseV[j][img_index - rangeSteps[j]].length - 3] != -1) {
							graphics.drawString("1", (x + nextX),
									(y + rowY + 0 * lineHeight), 20);
							graphics.drawString(
									"" + (state.baseStats[j][img_index + 1 - rangeSteps[j]][0] + state.statBonus(img_index + 1 - rangeSteps[j], 1)),
									(x + nextX), (y + rowY + 1 * lineHeight), 20);
						}
					}
				} else {
					//基本属性
					graphics.drawString("等级：" + levIndex[(hb + 2)],
							(x + 10), (y + rowY + 0 * lineHeight), 20);
					// In this branch the stat bonus uses field 1, while the level text uses
					// levIndex.
					graphics.drawString("防御：" + (state.baseStats[j][img_index - rangeSteps[j]][0] + state.statBonus(img_index - rangeSteps[j], data[base + 1])),
							(x + 10), (y + rowY + 1 * lineHeight), 20);
					// 下一级数值
					if (levIndex[(hb + 2)] < 10) {
						graphics.drawString("" + (levIndex[(hb + 2)] + 1),
								(x + nextX), (y + rowY + 0 * lineHeight), 20);
						graphics.drawString("" + (state.baseStats[j][img_index - rangeSteps[j]][0] + state.statBonus(img_index - rangeSteps[j], data[base + 1] + 1)),
								(x + nextX), (y + rowY + 1 * lineHeight), 20);
					} else {
						if (cSBaseV[j][img_index - rangeSteps[j]][cSBaseV[j][img_index - rangeSteps[j]].length - 3] != -1) {
							graphics.drawString("1", (x + nextX),
									(y + rowY + 0 * lineHeight), 20);
							graphics.drawString(
									"" + (state.baseStats[j][img_index + 1 - rangeSteps[j]][0] + state.statBonus(img_index + 1 - rangeSteps[j], 1)),
									(x + nextX), (y + rowY + 1 * lineHeight), 20);
						}
					}
				}

				// The level is chosen the same way as in the stat rows above, but here any
				// positive field 6 counts.
				short level;
				if (data[base + 6] > 0) {
					level = data[base + 2];
				} else {
					level = levIndex[(hb + 2)];
				}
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
						"火耐：" + state.baseStats[j][img_index - rangeSteps[j]][1],
						(x + 10), (y + rowY + 2 * lineHeight), 20);
				graphics.drawString(
						"冰耐：" + state.baseStats[j][img_index - rangeSteps[j]][2],
						(x + 10), (y + rowY + 3 * lineHeight), 20);
				// Below level 10 the fire and ice resistances do not change, so both columns show
				// the same value.
				if (level < 10) {
					graphics.drawString(""
							+ state.baseStats[j][img_index - rangeSteps[j]][1], (x + nextX),
							(y + rowY + 2 * lineHeight), 20);
					graphics.drawString(""
							+ state.baseStats[j][img_index - rangeSteps[j]][2], (x + nextX),
							(y + rowY + 3 * lineHeight), 20);
				} else {
					if (cSBaseV[j][img_index - rangeSteps[j]][cSBaseV[j][img_index - rangeSteps[j]].length - 3] != -1) {
						graphics.drawString(
								""
										+ (state.baseStats[j][img_index + 1
												- rangeSteps[j]][1]), (x + nextX),
								(y + rowY + 2 * lineHeight), 20);
						graphics.drawString(
								""
										+ (state.baseStats[j][img_index + 1
												- rangeSteps[j]][2]), (x + nextX),
								(y + rowY + 3 * lineHeight), 20);
					}
				}
			}
		} else if (selectId == 1) {
			graphics.setColor(0xffffff);
			graphics.drawString("按0键查看装备属性", 120, hintY, 16 | 1);
			if (data.length > 0) {
				img_index = data[beEnhance[id][itemIndex[id]][2] * 7];
				j = img_index / 100;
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
					// cost. This block indexes with 200 rather than rangeSteps[j].
					for (int slot = 0; slot < cSBaseV[j][img_index - 200].length - 3; slot += 2) {
						// The money cost is read inside the loop. If the row has no pairs it stays
						// 0.
						cost = cSBaseV[j][img_index - 200][cSBaseV[j][img_index - 200].length - 1];
						int material = cSBaseV[j][img_index - 200][slot];
						graphics.setColor(state.itemInfo[(material * 5) + 2]);
						graphics.fillRect(gr, gb - 2 + (slot >> 1) * 20, 20, 20);
						SpriteDrawer.drawRegion(imgArr[46][spriteRect[46][state.itemInfo[(material * 5) + 1]][0]],
								spriteRect[46][state.itemInfo[(material * 5) + 1]][1],
								spriteRect[46][state.itemInfo[(material * 5) + 1]][2],
								spriteRect[46][state.itemInfo[(material * 5) + 1]][3],
								spriteRect[46][state.itemInfo[(material * 5) + 1]][4],
								gr, gb - 2 + (slot >> 1) * 20, 20, 0, graphics);
						graphics.setColor(0);
						graphics.drawString(itemNames[material], gr + 22, gb + (slot >> 1) * 20, 20);
						int owned = state.countItem(material, state.db);
						// A material is shown in red when fewer are owned than required.
						if (cSBaseV[j][img_index - 200][slot + 1] > owned) {
							graphics.setColor(0xff0000);
						} else {
							graphics.setColor(0);
						}
						graphics.drawString(owned + "/"
										+ (cSBaseV[j][img_index - 200][slot + 1]), 145, gb + (slot >> 1) * 20,
										20);
					}
					// 钱
					if (cost > Assets.player.money[0]) {
						graphics.setColor(0xff0000);
					} else {
						graphics.setColor(0);
					}
					graphics.drawString(
							Assets.player.money[0] + "/" + cost,
							(gr + smallFont.stringWidth("花费金钱:")),
							(gb + 66), 20);
					graphics.setColor(0);
					// The label is drawn after the amount, and the amount is offset by the label's
					// width.
					graphics.drawString("花费金钱:", gr, (gb + 66), 20);
				} else {
					// Same layout as above, but only while a next tier exists. Otherwise the
					// max-level hint replaces the material list.
					if (cSBaseV[j][img_index - rangeSteps[j]][cSBaseV[j][img_index - rangeSteps[j]].length - 3] != -1) {
						for (int slot = 0; slot < cSBaseV[j][img_index - 200].length - 3; slot += 2) {
							cost = cSBaseV[j][img_index - 200][cSBaseV[j][img_index - 200].length - 1];
							int material = cSBaseV[j][img_index - 200][slot];
							graphics.setColor(state.itemInfo[(material * 5) + 2]);
							graphics.fillRect(gr, gb - 2 + (slot >> 1) * 20, 20, 20);
							SpriteDrawer.drawRegion(imgArr[46][spriteRect[46][state.itemInfo[(material * 5) + 1]][0]],
									spriteRect[46][state.itemInfo[(material * 5) + 1]][1],
									spriteRect[46][state.itemInfo[(material * 5) + 1]][2],
									spriteRect[46][state.itemInfo[(material * 5) + 1]][3],
									spriteRect[46][state.itemInfo[(material * 5) + 1]][4],
									gr, gb - 2 + (slot >> 1) * 20, 20, 0, graphics);
							graphics.setColor(0);
							graphics.drawString(itemNames[material], gr + 22, gb + (slot >> 1) * 20, 20);
							int owned = state.countItem(material, state.db);
							if (cSBaseV[j][img_index - 200][slot + 1] > owned) {
								graphics.setColor(0xff0000);
							} else {
								graphics.setColor(0);
							}
							graphics.drawString(owned + "/"
											+ (cSBaseV[j][img_index - 200][slot + 1]), 145, gb + (slot >> 1) * 20,
											20);
						}
						// 钱
						if (cost > Assets.player.money[0]) {
							graphics.setColor(0xff0000);
						} else {
							graphics.setColor(0);
						}
						graphics.drawString(
								Assets.player.money[0] + "/" + cost,
								(gr + smallFont.stringWidth("花费金钱:")),
								(gb + 66), 20);
						graphics.setColor(0);
						graphics.drawString("花费金钱:", gr, (gb + 66), 20);
					} else {
						//文字提示已达到最高等级
						graphics.setColor(0);
						graphics.drawString("已升到最高级！", 120, gb + 22, 16 | 1);
					}
				}
			}
		}
		// 绘制弹窗
		x = 42;
		y = 110;
		int wg = 162;
		int hg = 86;
		// The dimming overlay and the popup panel are drawn only for a nonzero state. Case 1 draws
		// the empty panel, and any other unknown value draws nothing.
		if (isEnhance > 0) {
			drawImage(graphics, 0, Assets.overlays[0], 0, 0, 240, 320);
			graphics.setColor(0xAE8650);
			graphics.fillRect(x, y, wg, hg); // 绘制背景色
			drawSprites(imgArr[44], sprite[44][42], x, y, 0, spriteRect[44], 1, 0, 0);
		}
		graphics.setColor(0);
		switch (isEnhance) {
			case 1:
				break;
			case 2:
				graphics.drawString("材料不足!", x + (wg >> 1), y
						+ (hg >> 1), 32 | 1);
				break;
			case 3:
				graphics.drawString("装备箱已满!", x + (wg >> 1), y
						+ (hg >> 1), 32 | 1);
				break;
			case 4:
				// vars[17] is progress and vars[18] is the total. Reaching or passing the total
				// switches the text to the finished message.
				if (state.vars[17] >= state.vars[18]) {
					graphics.drawString("加工完成!", x + (wg >> 1), y + (hg >> 1)
							+ lineHeight, 32 | 1);
				} else {
					graphics.drawString("加工中...", x + (wg >> 1), y + (hg >> 1)
							+ lineHeight, 32 | 1);
				}
				fillBarRatio(64, 137, 115, 6,
						state.vars[17], state.vars[18],
						gradientColor(state.vars[17], state.vars[18]));
				// 闪烁边框
				if ((state.vars[19]) % 2 == 0) {
					// 绘制边框
					graphics.setColor(0xffffff);
					graphics.drawRect(62, 135, 118, 9);
				}
				break;
			case 5:
				graphics.drawString("余额不足!", x + (wg >> 1), y
						+ (hg >> 1), 32 | 1);
				break;
			case 6:
				graphics.drawString("已经满级!", x + (wg >> 1), y
						+ (hg >> 1), 32 | 1);
				break;
			default:
				break;
		}
		// 绘制底部字符
		drawSprites(imgArr[44], sprite[44][48], 0, 304, 0, spriteRect[44], 1, 0, 0);
		drawSprites(imgArr[44], sprite[44][49], 224, 304, 0, spriteRect[44], 1, 0, 0);

	}

	// drawMenuList
	public void drawMenuList(Image imgArr[][], short[] index, short spriteRect[][][], short[][][][] sprite,
			short[][][][] sprite1, int[] msgInput) {
		int i, j;
		graphics.setClip(0, 0, 240, 320);
		graphics.setFont(smallFont);
		int x = 140, y = 120;
		int mrX = 105, mrY = 117;
		
		drawSprites(imgArr[44], sprite[44][5], mrX, mrY, 0, spriteRect[44], 1, 0, 0);
		j = 0;
		for (i = 0; i < index.length; i++) {
			// Unselected rows get the normal row sprite. The selected row gets a red 2px frame
			// filled with the colour picked by vars[4].
			if (i != msgInput[2]) {
				drawSprites(imgArr[44], sprite[44][6], mrX + 17, mrY + 17 + i * 30, 0, spriteRect[44], 1, 0, 0);
			} else {
				// 选中项
				graphics.setColor(0xff0000);
				graphics.fillRect(mrX + 15 - 2, mrY + 16 + i * 30 - 2, 93, 30);
				graphics.setColor(colors[state.vars[4]]);
				graphics.fillRect(mrX + 15, mrY + 16 + i * 30, 89, 26);
			}

			j = 0x946932;
			// 第二项不可用时变灰
			if (i == 1 && (state.vars[43] > 0 || state.mode == 0)) {
				j = 0x9c9c9c;
			}
			// The label is looked up by index[i], not by i, so index sets which labels appear and
			// in what order.
			drawOutlinedString(menuLabels[index[i]], mrX + 23, mrY + 23 - 2 + i * 30, 20, graphics,
					smallFont, j, 0xeedd88);
		}
		// 底部文字
		drawSprites(imgArr[44], sprite[44][48], 0, 300, 0, spriteRect[44], 1, 0, 0);
		drawSprites(imgArr[44], sprite[44][49], 220, 300, 0, spriteRect[44], 1, 0, 0);

	}
	
}
