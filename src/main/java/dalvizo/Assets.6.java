/*
 * Draws one game frame through the GameCanvas host, and handles equipment, card selection, attack
 * values and menu-state input, all on state inherited from FrameData. drawScene paints back to
 * front, so each later call covers the earlier ones. Equipment records are 7 shorts wide.
 * collectSlotsTypeZero and collectSlotsTypeTwo copy live paletteIndices records into animationFrames and
 * save each record's source offset in counts or timers. updateCardSelection then uses those
 * offsets to swap a chosen card with the equipped one, so a collect call must come before it. Key
 * input is read through getBestLevel rows; level2 is a 0/1 confirm flag that rows 5 and 6 flip.
 */
package dalvizo;

import game.GameConstants;
import game.Unit;

import javax.microedition.lcdui.Image;

public class Assets extends FrameData{
	/**
	 * Set by onKeyActionInit in state 7 and cleared by resetTurn in state 7.
	 */
	public boolean paused = false;
	/**
	 * Scratch slot for drawScene's actor loop; after a frame it still holds the last actor that
	 * findActor returned.
	 */
	game.Npc currentCreature = null;
	/**
	 * Maps a compact card position to the paletteIndices offset of a type-0 record; collectSlotsTypeZero
	 * rebuilds it on each call.
	 */
	int [] counts = new int[18];
	/**
	 * Same mapping for type-2 records, rebuilt by collectSlotsTypeTwo; the name does not match
	 * that use.
	 */
	int [] timers = new int[18];
	/**
	 * Confirm flag: 1 lets a pending selection go ahead and 0 cancels it; rows 5 and 6 of key bank
	 * 0 flip it.
	 */
	int level2 = 1;
	public Image[] extraImages = new Image[6];
	public Image extraImage = null;

	private void drawScene() {
		host.drawBackground(sceneryStage, mapLayer, currentMapId, tileSize, positionTable[0][0], positionTable[0][1]);

		// layers that repeat horizontally are drawn twice, 240 pixels apart
		for (int i = 0; i < tileGraphics.length; ++i) {
			if (tileGraphics[i] != null) {
				// Only layers above index 1 in stage 4, substages 29, 30, 32 and 33 take this
				// path; the second loop skips them.
				if (i > 1 && sceneryStage == 4 && (currentMapId == 29 || currentMapId == 30 || currentMapId == 32 || currentMapId == 33)) {
					int start = 0;
					if (positionTable[i][0] + 240 > 0) {
						// start counts how many 240-px widths the layer has moved right. For
						// x=100, start=(100+240)/240=1, so j=0 draws at 100-240=-140 and j=1 draws
						// at 100, which fills the gap on the left.
						start = (positionTable[i][0] + 240) / 240;
					}
					for (int j = 0; j < 2; ++j) {
						// The copy whose offset (j-start)*240 equals the layer's own x is not
						// drawn.
						if ((j - start) * 240 != positionTable[i][0]) {
							if (start > 0) {
								host.drawMapSprites(tileGraphics[i], mapTiles[sceneryStage], positionTable[i][0] + 240 * (j - start), positionTable[i][1], zoneAreas[sceneryStage], null, 240, 320);
							} else {
								host.drawMapSprites(tileGraphics[i], mapTiles[sceneryStage], positionTable[i][0] - 240 * (j - start), positionTable[i][1], zoneAreas[sceneryStage], null, 240, 320);
							}
						}
					}
				}
			}
		}

		// Second pass for all layers the wrap pass did not draw; the empty branch keeps wrapped
		// layers from being drawn again.
		for (int i = 0; i < tileGraphics.length; ++i) {
			if (tileGraphics[i] != null) {
				if (sceneryStage == 5 && currentMapId == 35) {
					// vertically repeating layers, strip height apart
					if (i == 0) {
						// In the vertical-wrap scene layer 0 is pinned at y=0 and only follows the
						// first layer's x.
						host.drawMapSprites(tileGraphics[i], mapTiles[sceneryStage], positionTable[0][0], 0, zoneAreas[sceneryStage], null, 240, 320);
					} else {
						int start = 0;
						if (positionTable[i][1] + viewHeight > 0) {
							// Same scheme on the y axis. With viewHeight=320 and y=100, start=1,
							// so j=0 draws at 100+320=420 and j=1 draws at 100.
							start = (positionTable[i][1] + viewHeight) / viewHeight;
						}
						for (int j = 0; j < 2; ++j) {
							if ((j - start) * viewHeight != positionTable[i][1]) {
								if (start > 0) {
									host.drawMapSprites(tileGraphics[i], mapTiles[sceneryStage], positionTable[i][0], positionTable[i][1] - viewHeight * (j - start), zoneAreas[sceneryStage], null, 240, 320);
								} else {
									host.drawMapSprites(tileGraphics[i], mapTiles[sceneryStage], positionTable[i][0], positionTable[i][1] + viewHeight * (j - start), zoneAreas[sceneryStage], null, 240, 320);
								}
							}
						}
					}
				} else if (i > 1 && sceneryStage == 4 && (currentMapId == 29 || currentMapId == 30 || currentMapId == 32 || currentMapId == 33)) {
				} else {
					host.drawMapSprites(tileGraphics[i], mapTiles[sceneryStage], positionTable[i][0], positionTable[i][1], zoneAreas[sceneryStage], null, 240, 320);
				}
			}
		}

		for (int i = 0; i < fontWidths.length; ++i) {
			if (fontWidths[i] != null) {
				host.drawMapSprites(fontWidths[i], mapTiles[sceneryStage], slotTable[i][0], slotTable[i][1], zoneAreas[sceneryStage], null, 240, 320);
			}
		}

		// In scene 0 the last defaultSlot units are held back here and drawn after the player, so
		// they appear in front of the player.
		if (menuItems != null) {
			if (sceneryStage == 0) {
				for (int i = 0; i < menuItems.length - defaultSlot; ++i) {
					if (menuItems[i] != null) {
						host.drawCharacter(menuItems[i],  uiImages, animModules, animFrameData, animData, bodyRects, hitRects, cameraOffset[0][0], cameraOffset[0][1]);

						for (int j = 0; j < menuItems[i].tileMap.length; ++j) {
							// Column 8 equal to 1 marks a part to draw; unit parts are offset 10
							// px right of the unit's x.
							if (menuItems[i].tileMap[j][8] == 1) {
								host.drawObject(menuItems[i].tileMap[j], menuItems[i].x + 10, menuItems[i].y, 1,  uiImages, animModules, animFrameData, animData, cameraOffset[0][0], cameraOffset[0][1]);
							}
						}
					}
				}
			} else {
				for (int i = 0; i < menuItems.length; ++i) {
					if (menuItems[i] != null) {
						host.drawCharacter(menuItems[i],  uiImages, animModules, animFrameData, animData, bodyRects, hitRects, cameraOffset[0][0], cameraOffset[0][1]);

						for (int j = 0; j < menuItems[i].tileMap.length; ++j) {
							if (menuItems[i].tileMap[j][8] == 1) {
								host.drawObject(menuItems[i].tileMap[j], menuItems[i].x + 10, menuItems[i].y, 1,  uiImages, animModules, animFrameData, animData, cameraOffset[0][0], cameraOffset[0][1]);
							}
						}
					}
				}
			}
		}

		// Player parts with column 9 equal to 0 are drawn before the body, so they sit behind it;
		// parts with 1 are drawn after the sprite sheets.
		for (int i = 0; i < player.tileMap.length; ++i) {
			if (player.tileMap[i][9] == 0) {
				host.drawObject(player.tileMap[i], player.x, player.y, 1, uiImages, animModules, animFrameData, animData, cameraOffset[0][0], cameraOffset[0][1]);
			}
		}

		host.drawCharacter(player, uiImages, animModules, animFrameData, animData, bodyRects, hitRects, cameraOffset[0][0], cameraOffset[0][1]);
		drawHitboxes(player);

		// Sprite sheets are placed by rowOffsets and use the same vertical wrap as the layers in
		// stage 5, substage 35.
		for (int i = 0; i < spriteSheets.length; ++i) {
			if (sceneryStage == 5 && currentMapId == 35) {
				int start = 0;
				if (rowOffsets[i][1] + viewHeight > 0) {
					start = (rowOffsets[i][1] + viewHeight) / viewHeight;
				}
				for (int j = 0; j < 2; ++j) {
					if ((j - start) * viewHeight != rowOffsets[i][1]) {
						if (start > 0) {
							host.drawMapSprites(spriteSheets[i], mapTiles[sceneryStage], rowOffsets[i][0], rowOffsets[i][1] - viewHeight * (j - start), zoneAreas[sceneryStage], null, 240, 320);
						} else {
							host.drawMapSprites(spriteSheets[i], mapTiles[sceneryStage], rowOffsets[i][0], rowOffsets[i][1] + viewHeight * (j - start), zoneAreas[sceneryStage], null, 240, 320);
						}
					}
				}
			} else if (spriteSheets[i] != null) {
				host.drawMapSprites(spriteSheets[i], mapTiles[sceneryStage], rowOffsets[i][0], rowOffsets[i][1], zoneAreas[sceneryStage], null, 240, 320);
			}
		}

		for (int i = 0; i < player.tileMap.length; ++i) {
			if (player.tileMap[i][9] == 1) {
				host.drawObject(player.tileMap[i], player.x, player.y, 1, uiImages, animModules, animFrameData, animData, cameraOffset[0][0], cameraOffset[0][1]);
			}
		}

		if (menuItems != null && sceneryStage == 0) {
			// If defaultSlot exceeds the list length the start is negative, and the i >= 0 test
			// ends the loop at once.
			for (int i = menuItems.length - defaultSlot; i < menuItems.length && i >= 0; ++i) {
				if (menuItems[i] != null) {
					host.drawCharacter(menuItems[i], uiImages, animModules, animFrameData, animData, bodyRects, hitRects, cameraOffset[0][0], cameraOffset[0][1]);

					for (int j = 0; j < menuItems[i].tileMap.length; ++j) {
						if (menuItems[i].tileMap[j][8] == 1) {
							host.drawObject(menuItems[i].tileMap[j], menuItems[i].x + 10, menuItems[i].y, 1, uiImages, animModules, animFrameData, animData, cameraOffset[0][0], cameraOffset[0][1]);
						}
					}
				}
			}
		}

		for (int i = 0; i < npcTemplates.length; ++i) {
			host.drawCharacter(npcTemplates[i], uiImages, animModules, animFrameData, animData, bodyRects, hitRects, cameraOffset[0][0], cameraOffset[0][1]);
		}

		// Two passes over the first activeCount actors. Pass i=1 draws actors with slots[18]==1 and
		// pass 0 draws the rest, so slot-1 actors end up behind.
		for (int i = 1; i >= 0; --i) {
			for (int j = 0; j < activeCount; ++j) {
				currentCreature = getUnit(actors, j);
				// Actors of kind (bonus) 13 to 39 are drawn only when slots[7] matches mapLayer; all
				// others are always drawn.
				if (currentCreature != null && (currentCreature.bonus < 13 || currentCreature.bonus > 39 || currentCreature.slots[7] == mapLayer) && currentCreature.slots[18] == i) {
					// Kinds 30 to 33 get drawHitboxes before the body, and every other kind gets it
					// after; the empty branches only pick that order.
					if (currentCreature.bonus < 30 || currentCreature.bonus > 33) {
					} else {
						drawHitboxes(currentCreature);
					}
					if (currentCreature.bonus < 13 || currentCreature.bonus > 39) {
					} else {
						// Row 0 is skipped. Flagged parts with column 9 equal to 0 go behind the
						// body, and those with 1 go in front after the focus marker.
						for (int j1 = 1; j1 < currentCreature.tileMap.length; ++j1) {
							if (currentCreature.tileMap[j1][8] == 1 && currentCreature.tileMap[j1][9] == 0) {
								host.drawObject(currentCreature.tileMap[j1], currentCreature.x, currentCreature.y, 1, uiImages, animModules, animFrameData, animData, cameraOffset[0][0], cameraOffset[0][1]);
							}
						}
					}
					host.drawCharacter(currentCreature, uiImages, animModules, animFrameData, animData, bodyRects, hitRects, cameraOffset[0][0], cameraOffset[0][1]);
					if (currentCreature.bonus < 30 || currentCreature.bonus > 33) {
						drawHitboxes(currentCreature);
					} else {
					}
					if (bossSprite != null) {
						if (bossSprite.equals(currentCreature)) {
							if ((game.Npc) bossSprite != null) {
								// Drawn in screen space: y is flipped against the 320-px height
								// using the frame's palette offset, and the camera offsets are
								// subtracted here, so 0,0 is passed in their place.
								host.drawObject(bossSprite.tileMap[0], bossSprite.x + getFrameCenterX((Unit) bossSprite) - cameraOffset[0][0], 320 - (bossSprite.y - bodyRects[bossSprite.spriteType][bossSprite.animState][1] - cameraOffset[0][1]), 0, uiImages, animModules, animFrameData, animData, 0, 0);
							}
							if ((game.Npc) shadowSprite != null) {
								host.drawObject(shadowSprite.tileMap[0], shadowSprite.x + getFrameCenterX((Unit) shadowSprite) - cameraOffset[0][0], 320 - (shadowSprite.y - bodyRects[shadowSprite.spriteType][shadowSprite.animState][1] - cameraOffset[0][1]), 0, uiImages, animModules, animFrameData, animData, 0, 0);
							}
						}
					}
					for (int j1 = 1; j1 < currentCreature.tileMap.length; ++j1) {
						if (currentCreature.tileMap[j1][8] == 1 && currentCreature.tileMap[j1][9] == 1) {
							host.drawObject(currentCreature.tileMap[j1], currentCreature.x, currentCreature.y, 1, uiImages, animModules, animFrameData, animData, cameraOffset[0][0], cameraOffset[0][1]);
						}
					}
				}
			}
		}

		// tileMetadata[44] equal to 1 enables the playerSprite parts (the room exit markers), which
		// use the same flipped-y screen conversion.
		if (tileMetadata[44] == 1) {
			for (int i = 0; i < playerSprite.tileMap.length; ++i) {
				if (playerSprite.tileMap[i][8] != 0) {
					host.drawObject(playerSprite.tileMap[i], playerSprite.x - cameraOffset[0][0], 320 - (playerSprite.y - cameraOffset[0][1]), 0, uiImages, animModules, animFrameData, animData, cameraOffset[0][0], cameraOffset[0][1]);
				}
			}
		}
		if (targetSprite != null) {
			for (int i = 0; i < targetSprite.tileMap.length; ++i) {
				if (targetSprite.tileMap[i][8] == 1) {
					host.drawObject(targetSprite.tileMap[i], targetSprite.x, targetSprite.y, 1, uiImages, animModules, animFrameData, animData, cameraOffset[0][0], cameraOffset[0][1]);
				}
			}
		}

		// The parity of tileMetadata[15] picks which full-screen image drawBackground shows.
		if (isShopOpen == true && weaponIndex == 1) {
			host.drawBackground((Image[][]) null, tileMetadata[15]);
		}
		// Countdown: each draw fills the screen white and lowers the value by one, so a value of N
		// shows the flash for N frames.
		if (tileMetadata[61] > 0) {
			host.fillWhiteBackground((Image[][]) null, tileMetadata[61]);
			tileMetadata[61] -= 1;
		}
	}

	public int getSlotIndex(int slotId) {
		return indexOfInt(slotId, keyMap);
	}
	public int getSlotLevel(int slotId) {
		int idx = getSlotIndex(slotId);
		// An index of 0 counts as not found, the same as a negative one, and gives level 0.
		if (idx > 0)
			return soundIds[idx];
		return 0;
	}

	/**
	 * Returns the first level of 1 or more in the row's listed order, not the largest; callers
	 * test >= 1 to mean "a key in this row is active".
	 */
	public int getBestLevel(int slotRow, int bankIndex) {
		int id = 0;
		for (int i = 0; i < directionTable[bankIndex][slotRow].length; ++i) {
			id = getSlotLevel(directionTable[bankIndex][slotRow][i]);
			if (id >= 1)
				return id;
		}
		return 0;
	}

	/**
	 * The row comes first and the bank last, the reverse of getBestLevel's order; every id in the
	 * row is passed to equipItem with the same offset.
	 */
	public void applyToSlots(int arrayIndex, int offset, int arrayIndex2) {
		for (int i = 0; i < directionTable[arrayIndex2][arrayIndex].length; ++i) {
			equipItem(directionTable[arrayIndex2][arrayIndex][i], offset);
		}
	}

	/**
	 * The record at slotPos holds the gear index, then skill entries from slotPos+3
	 * (equipmentTable[g][5] of them), and a mode flag at slotPos+6. Example: stat6=20, stat7=3
	 * and multiplier 5 give 35. With baseAtk 10 and bonus 50, baseAtk becomes 15, and 35+35*15/100
	 * gives 40 with integer division.
	 */
	public int calcAttackWithGear(int slotPos, short[] gearArray) {
		short gearIndex = gearArray[slotPos];
		int modifier = 0, baseAtk = 0, baseBonus = 0;
		// pathX rows are id/value pairs; the values of every id-16 pair are summed as a
		// percent bonus.
		for (int i = 0; i < pathX[0][gearIndex].length; i += 2) {
			if (pathX[0][gearIndex][i] == 16) {
				baseBonus += pathX[0][gearIndex][i + 1];
			}
		}

		for (int i = 0; i < equipmentTable[gearIndex][5]; ++i) {
			int skillType = gearArray[slotPos + 3 + i] / 100;
			// A skill entry's hundreds digit is its type; only type 0 adds a valueCurves value,
			// indexed by the entry minus rangeSteps[0].
			switch (skillType) {
				case 0: {
					baseAtk += GameConstants.valueCurves[skillType][gearArray[slotPos + 3 + i] - GameConstants.rangeSteps[skillType]];
				}
				break;
			}
		}
		baseAtk += (baseAtk * baseBonus / 100);

		if (gearArray[slotPos + 6] == 1) {
			// A flag of 1 takes the multiplier from the player's equipped type-0 record; any other
			// value looks it up in paletteIndices through slotPos+2.
			modifier = equipmentTable[gearIndex][7] * player.spawnTable[0][2];
		} else {
			modifier = equipmentTable[gearIndex][7] * paletteIndices[gearArray[slotPos + 2] + 2];
		}

		int result = (equipmentTable[gearIndex][6]) + (modifier);
		result += (result * baseAtk / 100);
		return result;
	}

	public int calcAttackBasic(int slotPos, short[] gearArray) {
		short gearIndex = gearArray[slotPos];
		int modifier = 0, baseAtk = 0, baseBonus = 0;
		for (int i = 0; i < pathX[0][gearIndex].length; i += 2) {
			if (pathX[0][gearIndex][i] == 16) {
				baseBonus += pathX[0][gearIndex][i + 1];
			}
		}

		for (int i = 0; i < equipmentTable[gearIndex][5]; ++i) {
			int skillType = gearArray[slotPos + 3 + i] / 100;
			switch (skillType) {
				case 0: {
					baseAtk += GameConstants.valueCurves[skillType][gearArray[slotPos + 3 + i] - GameConstants.rangeSteps[skillType]];
				}
				break;
			}
		}
		baseAtk += (baseAtk * baseBonus / 100);
		// The multiplier is read from absolute index 2, not slotPos+2, unlike the other two
		// calculations.
		modifier = equipmentTable[gearIndex][7] * gearArray[2];

		int result = (equipmentTable[gearIndex][6]) + (modifier);
		result += (result * baseAtk / 100);
		return result;
	}

	/**
	 * Mode 0 reads the record at index 0 and the player's equipped multiplier. Mode 1 reads the
	 * record at slotPos. Any other mode also reads slotPos but leaves the modifier at 0.
	 */
	public int calcAttackByMode(int slotPos, short[] gearArray, int mode) {
		short gearIndex = 0;
		if (mode == 0) {
			gearIndex = gearArray[0];
		} else {
			gearIndex = gearArray[slotPos];
		}
		int modifier = 0, baseAtk = 0, curseValue = 0, baseBonus = 0;
		for (int i = 0; i < pathX[0][gearIndex].length; i += 2) {
			if (pathX[0][gearIndex][i] == 16) {
				baseBonus += pathX[0][gearIndex][i + 1];
			}
		}

		if (mode == 0) {
			for (int i = 0; i < equipmentTable[gearIndex][5]; ++i) {
				int skillType = gearArray[3 + i] / 100;
				switch (skillType) {
					case 0: {
						baseAtk += GameConstants.valueCurves[skillType][gearArray[3 + i] - GameConstants.rangeSteps[skillType]];
					}
					break;
				}
			}
		} else {
			for (int i = 0; i < equipmentTable[gearIndex][5]; ++i) {
				int skillType = gearArray[slotPos + 3 + i] / 100;
				switch (skillType) {
					case 0: {
						baseAtk += GameConstants.valueCurves[skillType][gearArray[slotPos + 3 + i] - GameConstants.rangeSteps[skillType]];
					}
					break;
				}
			}
		}

		// objectiveTextUnused is read in triples; the last triple with id 5 wins, and its third value times 10 is
		// added after the percent step, so it is never scaled.
		for (int i = 0; i < objectiveTextUnused.length; i += 3) {
			if (objectiveTextUnused[i] == 5) {
				curseValue = objectiveTextUnused[i + 2] * 10;
			}
		}

		baseAtk += (baseAtk * baseBonus / 100);

		if (mode == 0) {
			modifier = equipmentTable[gearIndex][7] * player.spawnTable[0][2];
		} else if (mode == 1) {
			modifier = equipmentTable[gearIndex][7] * gearArray[slotPos + 2];
		}

		int result = (equipmentTable[gearIndex][6]) + (modifier);
		result += (result * baseAtk / 100);
		result += curseValue;
		return result;
	}

	private void countReadyItemsInit() {
		int count = 0, idx = 0;
		// Starts at index 2 and counts behaviours whose helper result is positive and reaches the
		// array's length; the total is stored in tileMetadata[74].
		for (int i = 2; i < enemyBehaviors.length; ++i) {
			byte va2 = sumFirstColumn(enemyBehaviors[i]);
			if (va2 > 0) {
				if (va2 >= enemyBehaviors[i].length) {
					count++;
				}
			}
		}
		tileMetadata[74] = count;
	}

	/**
	 * Loading steps keyed by even step numbers; any other step does nothing.
	 */
	private void handleStepInit(int p1, int p2) {
		switch (p1) {
			case 0:
				releaseLogos();
				break;
			case 2:
				for (int i = 0; i < buttonImages.length; ++i) {
					// Only missing grid images are loaded, so repeating step 2 does not load them
					// again.
					if (buttonImages[i] == null) {
						buttonImages[i] = loadImage("/data/img/grid_" + i + ".png");
					}
				}
				loadAnimations(48);
				break;
			case 4:
				loadAnimations(47);
				break;
			case 6:
				loadAnimations(44);
				break;
			case 8:
				for (int i = 0; i < 6; ++i) {
					addActor((game.Animation) null);
				}
				break;
			case 12:
				loadImages(44);
				break;
			default:
				break;
		}
	}
	public void onKeyActionInit() {
		unloadSounds();
		// Dispatches on the current top of the animFrameIndex and hitboxOffsets state stacks.
		switch (animFrameIndex[0]) {
			case 4:
				switch (hitboxOffsets[0]) {
					case 0:
						keyRepeatCounter[0] = 5;
						keyRepeatCounter[1] = 5;
						break;
				}
				break;
			case 7:
				switch (hitboxOffsets[0]) {
					case 16:
						hasChanged = true;
						break;
				}
				if (!paused) {
					paused = true;
				}
				break;
			default:
				break;
		}
	}

	public void resetTurn() {
		if (hitboxOffsets[0] != 0) {
		}
		// State 7, menu 18 is the state that updateBattleInput pushes. This path pushes states 4
		// and 1 on the way back; every state-7 call unpauses, and the garbage collector is always
		// requested.
		switch (animFrameIndex[0]) {
			case 7:
				switch (hitboxOffsets[0]) {
					case 18:
						tileMetadata[27] = 0;
						pushByte(animFrameIndex, 4);
						pushByte(hitboxOffsets, 1);
						keyRepeatCounter[0] = keyRepeatCounter[1];
						applyRoll(19, potionIds);
						break;
				}

				if (paused) {
					paused = false;
				}
				break;
		}
		System.gc();
	}

	/**
	 * Writes one 7-short record from animationFrames back into paletteIndices.
	 */
	public void restoreCard(int offset1_r, int offset2_s) {
		for (int i = 0; i < 7; ++i) {
			paletteIndices[offset2_s + i] = animationFrames[offset1_r + i];
		}
	}

	/**
	 * First marks every record in animationFrames empty (id -1, count 0). It then packs each
	 * paletteIndices record with a positive count and type 0 at the front. Example: records at offsets 0
	 * (id 5, count 2) and 7 (id 205, count 1) give one copy, counts[0]=0, and a return of 1. At
	 * most 18 matches fit in counts.
	 */
	public int collectSlotsTypeZero() {
		counts = new int[18];
		int k = 0, l = 0, pos = 0;
		for (int i = 0; i < animationFrames.length; i += 7) {
			animationFrames[i] = -1;
			animationFrames[i + 1] = 0;
		}
		for (int i = 0; i < paletteIndices.length; i += 7) {
			if (paletteIndices[i + 1] > 0) {
				if ((paletteIndices[i] / 100) == 0) {
					for (int j = 0; j < 7; ++j) {
						animationFrames[pos + j] = paletteIndices[i + j];
					}
					counts[k++] = i;
					pos += 7;
				}
			}
		}
		l = pos / 7;
		return l;
	}

	/**
	 * Shares animationFrames with collectSlotsTypeZero, so only the last call's cards are held
	 * there.
	 */
	public int collectSlotsTypeTwo() {
		timers = new int[18];
		int k = 0, l = 0, pos = 0;
		for (int i = 0; i < animationFrames.length; i += 7) {
			animationFrames[i] = -1;
			animationFrames[i + 1] = 0;
		}
		for (int i = 0; i < paletteIndices.length; i += 7) {
			if (paletteIndices[i + 1] > 0) {
				if ((paletteIndices[i] / 100) == 2) {
					for (int j = 0; j < 7; ++j) {
						animationFrames[pos + j] = paletteIndices[i + j];
					}
					timers[k++] = i;
					pos += 7;
				}
			}
		}
		l = pos / 7;
		return l;
	}

	private void verifyPlayer() {
		if (player == null) return;
	}

	private void initAttackCosts() {
		// Fills at most three entries; chargeLevels must not be longer than costIds.
		int[] costIds = {41, 58, 62};
		for (int i = 0; i < chargeLevels.length; ++i) {
			chargeLevels[i] = countItem(costIds[i], objectiveTextUnused);

		}
	}

	private void resetSkillTable(int cost) {
		// Resets row 0 of each non-empty frame set to -1 followed by 0 through 9.
		for (int i = 0; i < moveTable.length; ++i) {
			if (moveTable[i].length > 0) {
				moveTable[i][0][0] = -1;
				moveTable[i][0][1] = 0;
				moveTable[i][0][2] = 1;
				moveTable[i][0][3] = 2;
				moveTable[i][0][4] = 3;
				moveTable[i][0][5] = 4;
				moveTable[i][0][6] = 5;
				moveTable[i][0][7] = 6;
				moveTable[i][0][8] = 7;
				moveTable[i][0][9] = 8;
				moveTable[i][0][10] = 9;
			}
		}
	}

	private void updateCardSelection(int spawnMetaIndex) {
		// place is the selected card's compact position, so its record starts at place*7 in
		// animationFrames and its source offset is counts[place] or timers[place].
		int place = skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2];
		int offset = place * 7 + 0;
		int positionY = 0, positionX = 0;
		if (getBestLevel(0, 0) >= 1) {
			if (weaponIndex == 0) {
				if (animationFrames[offset + 1] > 0) {
					if (skillLevels[selectedSkill] == 2) {
						weaponIndex = 2;
					} else if (skillLevels[selectedSkill] == 3) {
						weaponIndex = 3;
					}
					level2 = 1;
				}
			} else if (weaponIndex == 2 || weaponIndex == 3) {
				if (level2 == 1) {
					if (animationFrames[offset + 1] > 0) {
						// swap the chosen card with the one the player has equipped
						int kind = animationFrames[offset] / 100;
						// The equipped card is copied out before equipped is overwritten;
						// reversing these steps would lose it.
						for (int j = 0; j < 7; ++j) {
							animationFrames[offset + j] = player.spawnTable[kind][j];
						}
						if (kind == 0) {
							player.spawnTable[kind][0] = paletteIndices[counts[place] + 0];
							player.spawnTable[kind][1] = paletteIndices[counts[place] + 1];
							player.spawnTable[kind][2] = paletteIndices[counts[place] + 2];
							player.spawnTable[kind][3] = paletteIndices[counts[place] + 3];
							player.spawnTable[kind][4] = paletteIndices[counts[place] + 4];
							player.spawnTable[kind][5] = paletteIndices[counts[place] + 5];
							player.spawnTable[kind][6] = 0;
						} else if (kind == 2) {
							player.spawnTable[kind][0] = paletteIndices[timers[place] + 0];
							player.spawnTable[kind][1] = 1;
							player.spawnTable[kind][2] = paletteIndices[timers[place] + 2];
							player.spawnTable[kind][3] = 0;
							player.spawnTable[kind][4] = 0;
							player.spawnTable[kind][5] = 0;
							player.spawnTable[kind][6] = 0;
						}

						// By now animationFrames[offset] holds the previously equipped card, so
						// that card's type picks counts or timers.
						if ((animationFrames[offset] / 100) == 0) {
							restoreCard(offset, counts[place]);
						} else {
							restoreCard(offset, timers[place]);
						}
						compactSlots(animationFrames, 1, -1, 7);
						applyPlayerStats();
						computeMaxStamina();
					}
					weaponIndex = 0;
					applyEquipment();
					computeStats(player);
				} else if (level2 == 0) {
					weaponIndex = 0;
				}
			}
			applyToSlots(0, 0, 0);
		}
		if (weaponIndex == 2 || weaponIndex == 3) {
			if (getBestLevel(5, 0) >= 1 || getBestLevel(6, 0) >= 1) {
				// While a selection is pending, rows 5 and 6 flip the confirm flag.
				level2 = (level2 == 0 ? 1 : 0);
				applyToSlots(5, 0, 0);
			}
		}

		if (weaponIndex > 0) {
			equipItem(spawnMetaIndex, 0);
		}
	}

	private void applyPlayerStats() {
		if (player.spawnTable[0][0] >= 0) {
			// A negative equipped id skips the update.
			player.delayTimer = player.spawnTable[0][0] - GameConstants.rangeSteps[0];
			player.health = player.spawnTable[0][2];
		}
	}

	private void updateBattleInput(int var) {
		int threshold = 0;
		short startX = 0, endX = 0;
		int k = 0;
		// Row 1 takes priority over row 0. At skill 0 it saves and pushes state 7, menu 18, which
		// resetTurn handles; otherwise it steps back one skill.
		if (getBestLevel(1, 0) >= 1) {
			if (selectedSkill <= 0) {
				savePlayerData();
				pushByte(animFrameIndex, 7);
				pushByte(hitboxOffsets, 18);
			} else {
				selectedSkill--;
				if (selectedSkill == 0) {
					initActor(cameraFocus.tileMap[0], 44, 11, 13, 1, 0, 1, 0, -1, 0, -1, -1, 0, 1);
				}
			}
			if (weaponIndex > 0) {
				weaponIndex = 0;
			}
			applyToSlots(1, 0, 0);
		} else if (getBestLevel(0, 0) >= 1) {
			int place = skillCooldownTable[0][skillLevels[0]][2];
			// objectiveTextUnused triples at place*3 hold startX, cost and endX; startX and endX stay 0 when the
			// cost is not positive.
			short cost = objectiveTextUnused[place * 3 + 1];
			if (cost > 0) {
				startX = objectiveTextUnused[place * 3];
				endX = objectiveTextUnused[place * 3 + 2];
			}
			if (selectedSkill == 0) {
				if (cost > 0) {
					selectedSkill++;
					skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] = 1;
					initActor(cameraFocus.tileMap[0], 44, 110, 83, 1, 0, 1, 1, -1, 0, -1, -1, 0, 1);
				}
			} else if (selectedSkill == 1) {
				if (weaponIndex == 0) {
					if (cost > 0) {
						weaponIndex = 1;
						level2 = 1;
					}
				} else if (weaponIndex == 1) {
					if (level2 == 1) {
						// k is always 0 here, so column 0 of the cooldown entry is used.
						addToSlots(startX, -skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][k], 99, objectiveTextUnused[skillCooldownTable[0][skillLevels[0]][2] * 3 + 2], -1, null, objectiveTextUnused, 3);
						compactSlots(objectiveTextUnused, 99, -1, 3);
						int c = 0;
						if (tempBuffer[startX * 5 + 4] > 0) {
							// Example: a value of 10 gives 5. For v=-4 and endX=3, * binds before
							// >>, so the result is -((-12)>>1)=6.
							c = tempBuffer[startX * 5 + 4] >> 1;
						} else {
							c = -(tempBuffer[startX * 5 + 4] * endX >> 1);
						}
						changeHealth(c * skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0]);
					}
					initActor(cameraFocus.tileMap[0], 44, 11, 13, 1, 0, 1, 0, -1, 0, -1, -1, 0, 1);

					// The weapon and skill reset whether or not level2 confirmed the strike.
					weaponIndex = 0;
					selectedSkill = 0;
				}
			}
			applyToSlots(0, 0, 0);
		}

		if (weaponIndex == 1) {
			if (getBestLevel(5, 1) >= 1 || getBestLevel(6, 1) >= 1) {
				level2 = (level2 == 0 ? 1 : 0);
				applyToSlots(5, 0, 0);
			}
		}
	}

}
