/*
 * Handles menu key input by moving a selection and, on confirm, buying or upgrading entries of the
 * seven-short shopItems records. applyAction dispatches on the screen id in hitboxOffsets[0]: it
 * picks a list, a layout and a page size, may switch tabs through switchTab, then calls the
 * horizontal, vertical, grid or amount-adjusting mover. Every mover works on the row
 * skillCooldownTable[selectedSkill][skillLevels[selectedSkill]]: element 2 is the selected index
 * and element 0 an adjustable amount, while attackFrames keeps follower counters beside it. A tab
 * switch therefore has to happen before a move so the right row is used. handleKey leaves a result
 * code in weaponIndex that its next call consumes. updateSlotStates, scrollPage and advancePage
 * keep markers and text offsets in weaponTierRanges, comboTimings, keyStates and tileMetadata.
 */
package dalvizo;


import javax.microedition.lcdui.Image;

/**
 * Adds input handling to the state inherited from FrameData; every method here is private and
 * works directly on those inherited arrays.
 */
public class Assets extends FrameData {
	// frameImages, tileSize and background2 are declared once in other pieces.
	
	
	/**
	 * A pending result code in weaponIndex (2, 4, 5 or 6, set below) blocks purchases: the next
	 * qualifying key clears it, moves the selection and returns. Otherwise getBestLevel levels 0,
	 * 1 and 7 buy, discard the shop state, or toggle armorIndex.
	 */
	private void handleKey(int key){
		if (weaponIndex>0) {
			if (getSlotLevel(key)>= 1) {
				// While tileMetadata[17] is below tileMetadata[18] the key is ignored and the
				// result code stays set.
				if (tileMetadata[17]<tileMetadata[18])return;
				// Column 0 of each seven-short record forms the list the vertical mover walks;
				// e.g. 21 shorts give 3 entries taken from indices 0, 7 and 14.
				short[] mapList = new short[shopItems.length/7]; 
				
				for (int i = 0; i < mapList.length; i++) {
					mapList[i] = shopItems[ i*7];
				}
				moveCursorWrapped(mapList, key,mapList.length);
				weaponIndex = 0;
				
				// Only with this pair of tileMetadata values does clearing the result also reload
				// the area sound and push states 18 and 7.
				if (tileMetadata[43] == 3 && tileMetadata[41] == 2) {
					loadSound(areaMusicIndex[stageIndex], -1, 0);
					pushByte(hitboxOffsets, 18); 
					pushByte(animFrameIndex, 7);
					 
				}
				 equipItem(key,0);
			}
			return;
		} else if (getBestLevel(0, 0)>=1) {
			if (shopItems.length > 0) {
				short craft =0;
				int craftCount = 0;
				int craftBulkCount =0;
				// The selected index times the record width gives the record start; e.g. index 2
				// gives craftIndex 14, so shorts 14 to 20 belong to it.
				int craftIndex = skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]*7;
				craft = shopItems[craftIndex+0 ];
				int craftGroup = craft/100;
				// Field 6 decides where the owned count lives: 1 means player.spawnTable at
				// craft/100, otherwise paletteIndices at field 2 plus 2.
				if (shopItems[craftIndex+6]==1) { 
					craftCount = player.spawnTable[craft/100][2];
				}else{
					craftCount = paletteIndices[shopItems[craftIndex+2]+2];
				}
				// The cost is the last element of this item's projectileSprites row, found by subtracting
				// the group's rangeSteps from the id; e.g. craft 305 uses group 3 and row 305
				// minus rangeSteps[3].
				craftBulkCount =projectileSprites[craftGroup][craft-rangeSteps[craftGroup]][projectileSprites[craftGroup][craft-rangeSteps[craftGroup]].length-1];
				if (shopItems[craftIndex+6]==1) { 
					// Below 10 a purchase adds one to the count; at 10 the entry is replaced by
					// its next stage instead.
					if (craftCount<10) {
						if (meetsCraftRequirements(craft, craftCount)) {
							// The cost is compared with, and paid from,
							// player.money[0]; result codes are 4 bought, 5 cannot
							// afford, 2 when meetsCraftRequirements refuses.
							if (craftBulkCount<=player.money[0]) {
								applyCostEffects(shopItems[craftIndex+0]); 
								shopItems[craftIndex+2]+=1;
								player.money[0] -= craftBulkCount; 
								player.spawnTable[shopItems[craftIndex]/100][2]+=1;
								weaponIndex = 4;
								if (tileMetadata[43]==3&&tileMetadata[41]==2 && tileMetadata[89] == 1) {
									
									tileMetadata[53] = 1;
									
								}
								 
								// All four success paths rebuild list 0 and call
								// setAnimationTimer(10,7) after changing the counts.
								buildListFor(0); 
								setAnimationTimer(10,7); 
							}else{
								weaponIndex = 5;
							}
						} else {
							weaponIndex = 2;
						}
					}else{
						 
						// The element three from the end of the projectileSprites row is the next-stage
						// offset; -1 there marks a final stage and gives code 6.
						if (projectileSprites[craftGroup][craft-rangeSteps[craftGroup]][projectileSprites[craftGroup][craft-rangeSteps[craftGroup]].length-3]==-1) {
							weaponIndex = 6;
						}else{
							if (meetsCraftRequirements(craft,craftCount)) {
								if (craftBulkCount<=player.money[0]) {
									player.money[0] -= craftBulkCount; 
									applyCostEffects(shopItems[craftIndex+0]);
									// The stored id becomes the next-stage offset plus the group's
									// rangeSteps, and the count restarts at 1, so the new
									// stage again counts up to 10.
									player.spawnTable[shopItems[craftIndex]/100][0] = (short)
											(projectileSprites[craftGroup][craft-rangeSteps[craftGroup]][projectileSprites[craftGroup][craft-rangeSteps[craftGroup]].length-3]+rangeSteps[craftGroup]);
									player.spawnTable[shopItems[craftIndex]/100][2] = 1;
									weaponIndex = 4;
									
									buildListFor(0);
									setAnimationTimer(10,7);
								}else{
									weaponIndex = 5;
								}
							}else{
								weaponIndex = 2;
							}
						}
					}
				} else {
					// Here permission and cost are checked before the count, so a final-stage
					// entry the player cannot afford reports 5 rather than 6.
					if (meetsCraftRequirements(craft,craftCount)) {
							if (craftBulkCount<=player.money[0]) {
								
								if (craftCount<10) {
									applyCostEffects(shopItems[craftIndex+0]);
									paletteIndices[shopItems[craftIndex+2]+2] = (short)(paletteIndices[shopItems[craftIndex+2]+2] + 1 );
									player.money[0] -= craftBulkCount;
									
									weaponIndex = 4;
									if (tileMetadata[43]==3&&tileMetadata[41]==2&& tileMetadata[89] == 1) {
										
										tileMetadata[53] = 1;
										
									}
									buildListFor(0);
									setAnimationTimer(10,7);
								} else {
									if (projectileSprites[craftGroup][craft-rangeSteps[craftGroup]][projectileSprites[craftGroup][craft-rangeSteps[craftGroup]].length-3]==-1) { 
										weaponIndex = 6;
									}else{
										applyCostEffects(shopItems[craftIndex+0]);
										// Upgrading writes the new id at offset 0 and resets the
										// count at offset 2 of the same paletteIndices block.
										paletteIndices[shopItems[craftIndex+2]+0] = (short)
												(projectileSprites[craftGroup][craft-rangeSteps[craftGroup]][projectileSprites[craftGroup][craft-rangeSteps[craftGroup]].length-3]+rangeSteps[craftGroup]);
										paletteIndices[shopItems[craftIndex+2]+2] = 1;
										player.money[0] -= craftBulkCount;
										
										weaponIndex = 4;
										
										buildListFor(0);
										setAnimationTimer(10,7);
									}
								}
							}else{
								weaponIndex = 5;
							}
						
					}else{
							weaponIndex = 2;
					} 
				} 
				// Equipment and stats are recomputed after every confirm on a non-empty list,
				// whatever the result code.
				applyEquipment();
				computeStats(player);
				applyToSlots(0,0,0);
				 
			}
		} else if (getBestLevel(1, 0)>=1) {
			// Level 1 discards the shop list and every level layout, recomputes and saves stats,
			// resets the tab and counters, then pushes state 33 with the charm list.
			shopItems = null;
			for (int i = 0; i < levelLayouts.length; i++) {
				 levelLayouts[i] = null;
			} 
			applyEquipment();
			computeStats(player); 
			savePlayerData();
			clearUnitSlots(0,0,1,1);
			selectedSkill = 0; 
			resetCounters();
			resetAllCooldowns();  
 
			pushByte(hitboxOffsets, 33); 
			applyRoll(30,charmIds);

				applyToSlots(1,0,0);
		} else if (getBestLevel(7, 0)>=1) {
			// Level 7 flips armorIndex between 0 and 1; any value other than 0 becomes 0.
			armorIndex = (armorIndex==0)?1:0;
			applyToSlots(7,0,0);
		}
		// Reached only when no code was pending on entry, so this acts on a code the confirm
		// branch just set.
		if (weaponIndex>0) {
			 
			equipItem(key,0);
		}
	}
 
	

	/**
	 * Moves the selected index one step along a row, wrapping at both ends within 0..length-1.
	 * attackFrames element 0 moves with it but is clamped to element 1 minus 1, so it stops at
	 * that bound while the index keeps going. The chosen list value, or the raw index when list is
	 * null, is then passed to pushInt.
	 */
	private void moveCursor(short[] list, int key, int length) {
		// A negative length means the whole list, so list must be non-null in that case.
		if (length< 0)length = list.length;
		int pressed = getSlotLevel(key);
		// Levels 1 and 3 make different equipItem calls before the move; other levels make
		// neither.
		if (pressed== 1)equipItem(key,2);
		if (pressed== 3)equipItem(key,0);
		if (length> 0) {
			switch (key) {
			case -4: // right key
			case 54 : { // number key '6'
				 
				// Example with length 5: index 4 wraps to 0 and the follower resets to 0.
				if (skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]<length-1) {
					if (attackFrames[selectedSkill][skillLevels[selectedSkill]][0]<attackFrames[selectedSkill][skillLevels[selectedSkill]][1]-1) {
					attackFrames[selectedSkill][skillLevels[selectedSkill]][0]+=1; 
					}
					skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] += 1; 
				}else{
					attackFrames[selectedSkill][skillLevels[selectedSkill]][0]=0;
					skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]=0;
				}	
				tileMetadata[4]=0;
			} break;
			case -3 : // left key
			case 52 :{ // number key '4'
				if (skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]>0) {
					if (attackFrames[selectedSkill][skillLevels[selectedSkill]][0]>0) {
					attackFrames[selectedSkill][skillLevels[selectedSkill]][0]-=1; 
					}
					skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] -= 1;
				}else{
					// Wrapping backward puts the index on the last entry and the follower on its
					// own last position.
					attackFrames[selectedSkill][skillLevels[selectedSkill]][0]=attackFrames[selectedSkill][skillLevels[selectedSkill]][1]-1;
					skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]=length-1;
				} 
				tileMetadata[4]=0;
			} break;
				
			}
		}
		if (list!=null) { 
				pushInt(skillCooldownTable[selectedSkill][skillLevels[selectedSkill]] ,list[ skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] ] ); 
		}else{
				pushInt(skillCooldownTable[selectedSkill][skillLevels[selectedSkill]] ,  skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] ); 
		}
	}
	
	
	/**
	 * Vertical counterpart of moveCursor, using attackFrames elements 2 and 3 instead of 0 and 1.
	 * Before moving it copies the old element 2 into skillParams for the current tab and level.
	 * With a list, the do-while keeps stepping past negative entries, so they can never be
	 * selected.
	 */
	private void moveCursorWrapped(short[] list, int key, int length) {
		// A null list with a negative length keeps length negative, so no move happens and only
		// pushInt runs.
		if (list!=null&&length< 0)length = list.length;
		int pressed = getSlotLevel(key);
		if (pressed== 1)equipItem(key,2);
		if (pressed== 3)equipItem(key,0);
		if (length> 0) {
			switch (key) {
			case -2: // down key
			case 56: { // number key '8'
				skillParams[selectedSkill][skillLevels[selectedSkill]] = attackFrames[selectedSkill][skillLevels[selectedSkill]][2];
				// skip entries marked negative in the list
				do {
					if (skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]<length-1) {
						if (attackFrames[selectedSkill][skillLevels[selectedSkill]][2]<attackFrames[selectedSkill][skillLevels[selectedSkill]][3]-1) {
						attackFrames[selectedSkill][skillLevels[selectedSkill]][2]+=1; 
						}
						skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] += 1; 
					}else{
						attackFrames[selectedSkill][skillLevels[selectedSkill]][2]=0;
						skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]=0;
					}	
				} while (list!=null&&list[ skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] ]<0);
				tileMetadata[4]=0;
			} break;
			case -1: // up key
			case 50 : { // number key '2'
				skillParams[selectedSkill][skillLevels[selectedSkill]] = attackFrames[selectedSkill][skillLevels[selectedSkill]][2];
				do {
					if (skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]>0) {
						if (attackFrames[selectedSkill][skillLevels[selectedSkill]][2]>0) {
						attackFrames[selectedSkill][skillLevels[selectedSkill]][2]-=1; 
						}
						skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] -= 1;
					}else{
						 
						// Wrapping to the end sets the follower to the smaller of element 3 and
						// length, minus 1; e.g. length 3 with element 3 equal to 5 gives 2, length
						// 8 gives 4.
						if (length>=attackFrames[selectedSkill][skillLevels[selectedSkill]][3]) {
							attackFrames[selectedSkill][skillLevels[selectedSkill]][2]=attackFrames[selectedSkill][skillLevels[selectedSkill]][3]-1;
						}else{
							attackFrames[selectedSkill][skillLevels[selectedSkill]][2]=length-1;
						}
						skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]=length-1;
					}
				} while (list!=null&&list[ skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] ]<0);
				tileMetadata[4]=0;
			} break;
				
			}
		}
		if (list!=null) {
			// An empty list skips pushInt because there is no entry to report.
			if (list.length>0)pushInt(skillCooldownTable[selectedSkill][skillLevels[selectedSkill]] ,list[ skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] ] );
		}else{
				pushInt(skillCooldownTable[selectedSkill][skillLevels[selectedSkill]] ,  skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] ); 
		}
	}
	
	/**
	 * Moves the index over a grid of gridWidth columns and gridHeight rows stored row by row,
	 * wrapping at every edge. getBestLevel levels 3 and 4 move one row back or forward, levels 5
	 * and 6 one column back or forward. The attackFrames followers move as in the single-axis
	 * movers, and pushInt is not called here.
	 */
	private void moveGridCursor(short[] list, int key, int gridWidth, int gridHeight) {
		 
		int pressed = getSlotLevel(key);
		if (pressed== 1)equipItem(key,2);
		if (pressed== 3)equipItem(key,0);
		 
		if (getBestLevel(3,0)>=1) {
			if (skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]>=gridWidth) {
				if (attackFrames[selectedSkill][skillLevels[selectedSkill]][2]>0) {
					attackFrames[selectedSkill][skillLevels[selectedSkill]][2]-=1; 
				}
				skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] -= gridWidth;
			}else{ 
				attackFrames[selectedSkill][skillLevels[selectedSkill]][2] = attackFrames[selectedSkill][skillLevels[selectedSkill]][3]-1;
				// Wrapping from the first row adds the grid height in rows; e.g. width 9, height
				// 3: index 4 becomes 22.
				skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] += gridWidth * (gridHeight-1);
			}
		}  else if (getBestLevel(4,0)>=1) {
			if (skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]<(gridWidth * (gridHeight-1))) {
				if (attackFrames[selectedSkill][skillLevels[selectedSkill]][2]<attackFrames[selectedSkill][skillLevels[selectedSkill]][3]-1) {
					attackFrames[selectedSkill][skillLevels[selectedSkill]][2]+=1; 
				}
				skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] += gridWidth;
			}else{
				attackFrames[selectedSkill][skillLevels[selectedSkill]][2]=0;
				// From the last row it returns to the same column of the first row; e.g. index 22
				// with width 9 becomes 4.
				skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] =  skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]%gridWidth;
			}
		} else  if (getBestLevel(5,0)>=1) {
			if ((skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]%gridWidth)>0) {
				if (attackFrames[selectedSkill][skillLevels[selectedSkill]][0]>0) {
					attackFrames[selectedSkill][skillLevels[selectedSkill]][0]-=1; 
				}
				skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] -= 1;
			}else{
				attackFrames[selectedSkill][skillLevels[selectedSkill]][0]=attackFrames[selectedSkill][skillLevels[selectedSkill]][1]-1;
				// At column 0 it jumps to the last column of the same row; e.g. index 9 with width
				// 9 becomes 17.
				skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] += (gridWidth-1);
			}
		}else if (getBestLevel(6,0)>=1) {
			if ((skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]%gridWidth)<(gridWidth-1)) {
				if (attackFrames[selectedSkill][skillLevels[selectedSkill]][0]<attackFrames[selectedSkill][skillLevels[selectedSkill]][1]-1) {
					attackFrames[selectedSkill][skillLevels[selectedSkill]][0]+=1; 
				}
				skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] += 1;
			}else{
				attackFrames[selectedSkill][skillLevels[selectedSkill]][0]=0;
				// At the last column it returns to column 0 of the same row; e.g. index 17 with
				// width 9 becomes 9.
				skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] -= (gridWidth-1);
			}
			 
		} 
		
 
	}

	
	/**
	 * The first switch sets list, actionType (1 vertical list, 3 grid, 5 amount, 0 or 4 special
	 * handling), pageSize and tabCount, and may switch tabs and rebuild data on the way. The
	 * second part runs the matching mover. A pageSize or tabCount of -1 means not set; for a
	 * vertical list, pageSize -1 means the whole list.
	 */
	private void applyAction(int key){
		short[] list = null;
		int actionType = 0;
		int maxPage = 0;
		int pageSize = -1;
		int tabCount = -1;
		switch (hitboxOffsets[0]) {
		case 0:
			actionType = 1;
			list =bowSkillIds;
		break;
		case 1:
			actionType = 1;
			list =potionIds;
		break;
		case 3:
			actionType = 4;
		break;
		case 14:
			actionType = 0;
					
		break;
		case 19:
			actionType = 1;
			list =weaponTierRanges[0];
		break;
		case 27:
			if (skillLevels[selectedSkill] == 1) {
				tabCount = weaponStats.length;
			} else {
				tabCount = 9;
				// Grid row count: seven-short records shown 9 per row, rounded up; e.g. 70 shorts
				// give 10 entries and 2 rows.
				pageSize = animationFrames.length/7/tabCount + ((animationFrames.length/7)%tabCount==0?0:1);
				actionType = 3;
			}
		break; 
		case 31:
			actionType = 3;
			tabCount = 9;
			// The same rounding for three-short objectiveTextUnused records: 60 shorts give 20 entries, 20/9 =
			// 2 plus 1 for the remainder, so 3 rows.
			pageSize = objectiveTextUnused.length/3/tabCount +((objectiveTextUnused.length/3)%tabCount==0?0:1);
			if (selectedSkill==1) {
				actionType = 5;
			}
		break; 
		case 32: 
			if (skillLevels[selectedSkill] == 0) {
				actionType = 1;
				// On level 0 the length comes from tileMetadata[5] and list stays null, so moves
				// work on raw indices.
				pageSize = tileMetadata[5];
			} else if (skillLevels[selectedSkill] >= 1) {
				actionType = 5;
			}
		break; 
		case 33:
			actionType = 1;
			list =charmIds;
		break;
		case 34:
			if (selectedSkill == 0 && skillLevels[selectedSkill] == 1) {
				tabCount = 1;
				list = new short[itemCounts.length/7];
				for (int i = 0; i < list.length; i++) {
					list[i] = itemCounts[ i*7];
				}
			} else if (selectedSkill == 1 && skillLevels[selectedSkill] > 0) {
				tabCount = 1;
				if (skillLevels[selectedSkill] == 1) {
					list = new short[pathWaypoints.length/7];
					for (int i = 0; i < list.length; i++) {
						list[i] = pathWaypoints[ i*7];
					}
				} else if (skillLevels[selectedSkill] == 2) {
					list = new short[itemCounts.length/7];
					for (int i = 0; i < list.length; i++) {
						list[i] = itemCounts[ i*7];
					}
				}
			} else {
				// On other tabs switchTab is tried only when tileMetadata[87] is positive; with
				// pageSize still -1, only its levels 5 and 6 can change the tab.
				tabCount = 2;
				if (tileMetadata[87] > 0) {
					if (switchTab(key,tabCount,pageSize) >= 0) 
						buildVisibleEntries(selectedSkill);
				}
				list = new short[shopItems.length/7];
				for (int i = 0; i < list.length; i++) {
					list[i] = shopItems[ i*7];
				}
			}
			
			// pageSize is set after the list is built, so the vertical mover sees exactly its
			// entry count.
			pageSize = list.length;
			actionType = 1;
		break;
		case 35: 
			tabCount = 1;
			// A tab change swaps shopItems for the new tab's layout before the list is rebuilt
			// from it.
			if (switchTab(key,tabCount,pageSize) >= 0) 
				shopItems = levelLayouts[selectedSkill];
			list = new short[shopItems.length/7];
			for (int i = 0; i < list.length; i++) {
				list[i] = shopItems[ i*7];
			}
		
			pageSize = list.length;
			actionType = 1;
		break;
		case 36: 
			tabCount = 1;
			if (switchTab(key,tabCount,pageSize) >= 0) 
				buildSpecialList(selectedSkill);
			// enemyIds records are three shorts wide, unlike the seven-short tables above.
			list = new short[enemyIds.length/3];
			for (int i = 0; i < list.length; i++) {
				list[i] = enemyIds[ i*3];
			}
			
			pageSize = list.length;
			actionType = 1;
		break;
		case 39: 
			tabCount = 3;
			// The return value is ignored; tab 0 shows itemIcons, and other tabs keep list null.
			switchTab(key,tabCount,pageSize);
			
			if (selectedSkill==0) {
				list = itemIcons;
				pageSize = list.length;
			} 
			actionType = 4;
		break; 
		case 45:
			actionType = 1;
			pageSize = mapIds.length;
			list = mapIds;
		break;
		case 46: 
			actionType = 3;
			tabCount = 9;
			pageSize = objectiveTextUnused.length/3/tabCount +((objectiveTextUnused.length/3)%tabCount==0?0:1);
			if (selectedSkill==1) {
				actionType = 5;
			}
		break; 
		default: 
			actionType = 3;
		break; 
		}
		// Movers run only on level 1 or higher; actionType 4 and tab level 1 of screen 27 skip the
		// main dispatch and take the special handling in the else part.
		if (getSlotLevel(key)>= 1) {
			if (actionType != 4 && (hitboxOffsets[0] != 27 || skillLevels[selectedSkill] != 1)) {
			 
		switch (actionType) {
		case 1:
			moveCursorWrapped(list, key,pageSize);
			if (hitboxOffsets[0] == 32) {
				if (skillLevels[selectedSkill] == 0) {
					tileMetadata[60] = 160;
					// Each move on screen 32 level 0 also shows the help text named by the
					// selected damageTable record, two shorts wide, with tileMetadata[60] set to
					// 160.
					currentMessage = helpText[ damageTable[ skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]*2]][1];
				}
			}
			break;
		case 3:
			// Grid moves pass tabCount as the width and pageSize as the height, e.g. 9 wide and 3
			// rows for 20 objectiveTextUnused entries.
			moveGridCursor(null, key,tabCount,pageSize);
			if (hitboxOffsets[0] == 46) {
				tileMetadata[60] = 160;
				// Screen 46 reads the objectiveTextUnused record at tab 0's index: a positive second field
				// shows the help text named by the first field, otherwise the message is cleared.
				if (objectiveTextUnused[ skillCooldownTable[0][skillLevels[0]][2]*3+1] > 0)
					currentMessage = helpText[ objectiveTextUnused[ skillCooldownTable[0][skillLevels[0]][2]*3]][1];
				else
					currentMessage = "";
			}
			
			break;
		case 5: 
			if (hitboxOffsets[0] == 32) {
				// On screen 32 the amount changes only when the damageTable value for tab 0's
				// selection exceeds 32; other screens always adjust it, capped at 99.
				if (damageTable[ skillCooldownTable[0][0][2]*2] > 32)
					adjustValue(key,99);
			} else 
				adjustValue(key,99);
			switch (hitboxOffsets[0]) {
			case 31:
				if (selectedSkill == 1) {
					// adjustValue can step 10 past the objectiveTextUnused limit of tab 0's selection, so
					// screen 31 clamps the amount back to that limit; e.g. 8 with limit 12 rises
					// to 18, then becomes 12.
					if (skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] > objectiveTextUnused[ skillCooldownTable[selectedSkill-1][skillLevels[selectedSkill-1]][2]*3+1]) {
						skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] = 
								objectiveTextUnused[ skillCooldownTable[selectedSkill-1][skillLevels[selectedSkill-1]][2]*3+1];
					}
				}
				break;
			case 32: 
				if (skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] * Math.abs(damageTable[ skillCooldownTable[0][0][2]*2+1]) > player.money[0]) { 
					
				}
				break;
			}
			break;
		}
			
			} else {
			if (hitboxOffsets[0] == 27) {
				// Screen 27 at tab level 1 moves horizontally over tabCount entries with no list.
				moveCursor(list, key,tabCount); 
			}
			
			if (hitboxOffsets[0] == 39 && selectedSkill == 0) {
				moveCursorWrapped(list, key,pageSize);
				if (skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] > 0)
					currentMessage = helpText[ skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0]][1];
				tileMetadata[60] = 160;
			} else if (hitboxOffsets[0] == 27 || (hitboxOffsets[0] == 39 && selectedSkill == 2)) {
				// Left and right keys on screen 27 reset the text offset and load the weaponStats
				// entry at the new index for the preview.
				if ((key == -3 || key == -4
						|| key == 52 || key == 54) && hitboxOffsets[0] == 27) {
						tileMetadata[24]=0;
						readAwardIndex(8, weaponStats[ skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]]);
						loadStage(currentMapId, skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2]);	
				}
				// Up and down keys scroll the mapNames text on screen 27 and on tab 2 of screen
				// 39; screen 3 scrolls introText the same way.
				if (key == -1 || key == -2
						|| key == 50 || key == 56)  {
					scrollPage(key,mapNames);
				}
			}
			if (hitboxOffsets[0] == 3) {
				if (key == -1 || key == -2
						|| key == 50 || key == 56) {
					scrollPage(key,introText);
				}
			}
			}
		}
 
	}

	/**
	 * Moves the text offset in tileMetadata[24] by the step in tileMetadata[25]. Forward moves
	 * only when the new offset is still inside the array, e.g. offset 6, step 3, length 8 stays at
	 * 6; backward clamps at 0.
	 */
	private void scrollPage(int key, String[] scrollArray) {
		if (getBestLevel(4, 1) >= 1) { 
			if (scrollArray != null) {
			if (tileMetadata[24] + tileMetadata[25] < scrollArray.length) { 
				tileMetadata[24] += tileMetadata[25]; 
			} }
		} else if (getBestLevel(3, 1) >= 1) { 
			if (tileMetadata[24] - tileMetadata[25] >= 0) { 
				tileMetadata[24] -= tileMetadata[25]; 
			} else { 
				tileMetadata[24] = 0; 
			} 
	}   

	}

	/**
	 * Cycles selectedSkill among tabCount tabs and resets the level of the tab it lands on to 0.
	 * Levels 5 and 6 switch when tabCount is not negative; otherwise, or when neither is pressed,
	 * levels 3 and 4 switch when pageSize is positive. Returns the new tab, or -1 when nothing
	 * changed, which callers use to decide whether to rebuild their list.
	 */
	private int switchTab(int key, int tabCount, int pageSize) {
		if (tabCount >= 0) {
		int isPaging = getBestLevel(5, 0);
		if (isPaging >= 1) { 
			// Level 1 and level 3 make extra calls before the switch; the level 3/4 path makes
			// none.
			if (isPaging == 1) equipItem(key,2);
			if (isPaging == 3) applyToSlots(5, 0, 0);
			if (selectedSkill - 1 < 0) { 
				// Wraps from the first tab to the last; e.g. with tabCount 3, tab 0 becomes 2.
				selectedSkill = (tabCount - 1); 
				skillLevels[selectedSkill] = 0;
				return selectedSkill;
			} else { 
				selectedSkill -= 1; 
				skillLevels[selectedSkill] = 0;
				return selectedSkill;
			}  
		} else { 
			isPaging = getBestLevel(6, 0);
			if (isPaging >= 1) { 
				if (isPaging == 1) equipItem(key,2);
				if (isPaging == 3) applyToSlots(6, 0, 0);
				if (selectedSkill + 1 >= tabCount) { 
					selectedSkill = 0;
					skillLevels[selectedSkill] = 0;
					return selectedSkill;
				} else { 
					selectedSkill += 1; 
					skillLevels[selectedSkill] = 0;
					return selectedSkill;

				} 
			} 
		}   } if (pageSize > 0) {
			int isLeveled = getBestLevel(3, 0);
			if (isLeveled >= 1) { 
				if (selectedSkill - 1 < 0) { 
					selectedSkill = (tabCount - 1); 
					skillLevels[selectedSkill] = 0;
					return selectedSkill;
				} else { 
					selectedSkill -= 1; 
					skillLevels[selectedSkill] = 0;
					return selectedSkill;
				}  
			} else { 
				isLeveled = getBestLevel(4, 0);
				if (isLeveled >= 1) { 
					if (selectedSkill + 1 >= tabCount) { 
						selectedSkill = 0;
						skillLevels[selectedSkill] = 0;
						return selectedSkill;
					} else { 
						selectedSkill += 1; 
						skillLevels[selectedSkill] = 0;
						return selectedSkill;

					} 
				} 
			} 
		}
		return -1;
	}   
 

	/**
	 * Changes the amount in element 0 of the current row within 1..maxVal: levels 3 and 6 raise it
	 * by 10 or 1, levels 4 and 5 lower it by 10 or 1. Outside screen 32, raising also respects a
	 * limit from field 1 of the objectiveTextUnused record chosen in the previous tab, so selectedSkill must
	 * be at least 1 there.
	 */
	private void adjustValue(int key, int maxVal) {
		
		if (getBestLevel(3, 0)>=1) {
			if (skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] < maxVal) {
				
				// A step of 10 that would reach or pass maxVal sets the amount to maxVal; e.g. 95
				// with maxVal 99 becomes 99.
				if ((skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0]+10) < maxVal) {
					// An amount already at or above the limit is set to the limit; one below it
					// still gets the full 10, which the caller may clamp.
					if (hitboxOffsets[0] != 32 && skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] >= objectiveTextUnused[ skillCooldownTable[selectedSkill-1][skillLevels[selectedSkill-1]][2]*3+1]) {
						skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] = 
								objectiveTextUnused[ skillCooldownTable[selectedSkill-1][skillLevels[selectedSkill-1]][2]*3+1];
					} else {
						skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] += 10;
					}
				}else{
					skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] = maxVal;
				} 
			}
		}  else if (getBestLevel(4,  0)>=1) {
			if (skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] > 1) {
				if (skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] > 1) {
					skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] -= 10; 
				}
				// Lowering by 10 floors at 1; e.g. 5 becomes 1.
				if (skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] < 1) {
					skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] = 1;
				}
			}
		}   else  if (getBestLevel(5,  0)>=1) {
			if (skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] > 1) {
				skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0]-=1;
			}
			if (skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] < 1) {
				skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] = 1;
			}
		}else if (getBestLevel(6,  0)>=1) {
			if (skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] < maxVal) {
				if (hitboxOffsets[0] != 32 && skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] >= objectiveTextUnused[ skillCooldownTable[selectedSkill-1][skillLevels[selectedSkill-1]][2]*3+1]) {
					skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] = 
						objectiveTextUnused[ skillCooldownTable[selectedSkill-1][skillLevels[selectedSkill-1]][2]*3+1];
				} else {
					skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0]+=1;
				}
			}	
		}  
	}

	/**
	 * Computes a marker for list listId and stores it in element 0 of both
	 * weaponTierRanges[listId] and comboTimings[listId]; -1 means none. Elements from 1 on hold
	 * indices into frameTables and, shifted by one, into enemyBehaviors. The scan passes entries
	 * whose frameTables count is non-zero and stops at the first empty one; markers are 100 plus
	 * an index, and keyStates and rewardSlots are updated on the way.
	 */
	private void updateSlotStates(int listId) {
		boolean isFilled = false;
		boolean isSpawned = true;
		int skillIndex =0;
		weaponTierRanges[listId][0] = -1;
		comboTimings[listId][0] = -1;
		for (int i = 1; i < weaponTierRanges[listId].length; i++) {
			skillIndex = weaponTierRanges[listId][i];
			isFilled = sumFirstColumn(frameTables[skillIndex])!=0;
			isSpawned = sumFirstColumn(enemyBehaviors[skillIndex + 1])>0;
			if (isFilled) { 
				// Index 11 is special: when its frameTables is full, the marker names the first of
				// enemyBehaviors 12 and 13 that is not full, giving 112 or 113.
				if (skillIndex==11&&sumFirstColumn(frameTables[skillIndex])>=frameTables[skillIndex].length) {
					if (sumFirstColumn(enemyBehaviors[skillIndex + 1]) < enemyBehaviors[skillIndex + 1].length) {
						 
						weaponTierRanges[listId][0] = (short)(100+skillIndex + 1);
						comboTimings[listId][0] = (short)(100+skillIndex + 1);
					}else if (sumFirstColumn(enemyBehaviors[skillIndex + 2])<enemyBehaviors[skillIndex + 2].length){
						 
						weaponTierRanges[listId][0] = (short)(100+skillIndex + 2);
						comboTimings[listId][0] = (short)(100+skillIndex + 2);
					}
				}
				continue;
			}
			// An empty frameTables whose enemyBehaviors has started marks that entry if it is not
			// yet full, then ends the scan.
			if (isSpawned) {
				if (sumFirstColumn(enemyBehaviors[skillIndex + 1]) >= 0   && sumFirstColumn(enemyBehaviors[skillIndex + 1]) < enemyBehaviors[skillIndex + 1].length) {
					weaponTierRanges[listId][0] = (short)(100+skillIndex + 1);
					comboTimings[listId][0] = (short)(100+skillIndex + 1);
				}
				break;
			}
			// For list 0, the first entry gives marker 100 while keyStates[0] is still 0, and 100
			// plus its index plus 1 afterwards.
			if (i==1) {
				if (listId==0) { 
					if (keyStates[0]==0) {
						weaponTierRanges[listId][0] = 100;
						comboTimings[listId][0] = 100;
						keyStates[0] = 1;
						if (rewardSlots[listId] <= 0)
							rewardSlots[listId] = 0;
					} else {
						weaponTierRanges[listId][0] = (short)(100+skillIndex + 1);
						comboTimings[listId][0] = (short)(100+skillIndex + 1);
						keyStates[skillIndex + 1] = 1;
						if (rewardSlots[listId] <= 0)
							rewardSlots[listId] = 0;
					}
				} else if (sumFirstColumn(enemyBehaviors[skillIndex - 2 + 1]) >= enemyBehaviors[skillIndex - 2 + 1].length) {
					keyStates[skillIndex + 1] = 1;
					if (rewardSlots[listId] <= 0)
						rewardSlots[listId] = skillIndex + 1;
				}
			} else if (sumFirstColumn(frameTables[skillIndex-1])>= frameTables[skillIndex-1].length) {
				weaponTierRanges[listId][0] = (short)(100+skillIndex + 1);
				comboTimings[listId][0] = (short)(100+skillIndex + 1);
				keyStates[skillIndex + 1] = 1;
				if (rewardSlots[listId] <= 0)
					rewardSlots[listId] = skillIndex + 1;
			}
			// Whatever the outcome, the first empty entry ends the scan.
			break;
		}
	}
	
	/**
	 * On level 0, advances the objectiveText page chosen by tileMetadata[23] by tileMetadata[25]
	 * entries; when the next step would pass the last entry it pushes state 18 instead. A negative
	 * tileMetadata[23] leaves the offset alone, and only applyToSlots runs.
	 */
	private void advancePage() {
		if (getBestLevel(0, 0)>=1) {
			//move forward
			if (tileMetadata[23]>=0) {
				if (tileMetadata[24] + tileMetadata[25] <= objectiveText[tileMetadata[23]].length-1) { 
					tileMetadata[24] += tileMetadata[25]; 
				}else {
					pushByte(hitboxOffsets, 18);
				}
			}
			applyToSlots(0,0,0);
		}
	}
	
}
