/*
 * Turns key input into game actions. dispatchInput sends each key to a handler chosen by
 * animFrameIndex[0] and then hitboxOffsets[0]. In scene 18, handleCommand, updateMenuInput and the latch
 * in tileMetadata[27] set the player's movement bits, jumps, attacks and double-tap moves.
 * checkEventTriggers then starts an interaction that loads scene 40 and records the interacting
 * level in tileMetadata[26]. In scene 40, updateState plays the animation named by tileMetadata[23];
 * when it ends, it acts on tileMetadata[26] and on the progress counters tileMetadata[41], [43] and
 * [89]. All shared state is inherited from FrameData, mostly the tileMetadata array.
 */
package dalvizo;

import game.Npc;

import javax.microedition.lcdui.Image;

public class Assets extends FrameData {
	int hudOffset = 72;
	/**
	 * The key code handleCommand last received; dispatchInput is called with it every tick.
	 */
	int lastKeyCode = 0;

	/**
	 * Reached from dispatchInput for scene 40. While action 1 is idle and action 0 is active, it
	 * steps the animation; on the last frame it acts on the level stored in tileMetadata[26] by
	 * checkEventTriggers. Pressing action 1 skips this and leaves the scene at once.
	 */
	private void updateState() {
		// Action 1 takes priority: its branch below only closes the scene (when tileMetadata[43] <=
		// 0) and sets tileMetadata[83] from 2 to 3.
		if (getBestLevel(1, 0) < 1) {
			if (getBestLevel(0, 0) < 1) {
				return;
			}

			// A negative animation ID means no animation is playing, so the code falls through to
			// scene 18 at once.
			if (tileMetadata[23] >= 0) {
				// The frame advances by tileMetadata[25] only while it stays within the frame set.
				// Example: with 10 frames, frame 6 and step 3, 6+3=9 <= 9 moves to frame 9; on the
				// next call 9+3=12 > 9, so the animation counts as finished.
				if (tileMetadata[24] + tileMetadata[25] <= objectiveText[tileMetadata[23]].length - 1) {
					tileMetadata[24] += tileMetadata[25];
				} else {
					// From here the animation is over; selectedSkill and every skillLevels entry go
					// back to 0 before a follow-up screen is chosen.
					selectedSkill = 0;

					resetCounters();
					if (tileMetadata[83] != 2) {
						switch (tileMetadata[26]) {
							case 61:
								// Returns to scene 18 unless tileMetadata[43] <= 0, or tileMetadata[43]
								// is 3 and tileMetadata[41] is 2 and tileMetadata[89] is not 2. Those
								// two cases open scene 33 instead.
								if (tileMetadata[43] > 0 && (tileMetadata[43] != 3 || tileMetadata[41] != 2 || tileMetadata[89] == 2)) {
									pushByte(hitboxOffsets, 18);
								} else {
									unloadSounds();
									pushByte(hitboxOffsets, 33);
									applyRoll(29, charmIds);

									initActor(cameraFocus.tileMap[0], 44, 0, 0, 1, 0, 1, 2, -1, 0, -1, -1, 0, 1);

								}
								// Uses the last key stored by handleCommand, whichever branch
								// above ran.
								equipItem(lastKeyCode, 0);
								break;
							case 60:
								unloadSounds();
								buildEntryList(2);
								pushByte(animFrameIndex, 4);
								pushByte(hitboxOffsets, 32);

								// Seeds the list cursor: column 2 is zeroed first, so the help
								// text index becomes damageTable[0*2], i.e. damageTable[0].
								skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] = damageTable[0];
								skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] = 0;
								currentMessage = helpText[damageTable[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] * 2]][1];
								setPosition(attackFrames[selectedSkill][skillLevels[selectedSkill]], 0, 0, 1, 5);
								initActor(cameraFocus.tileMap[0], 44, 0, 0, 1, 0, 1, 2, -1, 0, -1, -1, 0, 1);

								break;
							case 59:
								// The list opens only while tileMetadata[43] <= 0; otherwise the
								// interaction returns to scene 18.
								if (tileMetadata[43] <= 0) {
									keyRepeatCounter[0] = keyRepeatCounter[1];
									buildEntryList(1);
									selectedSkill = 0;
									skillLevels[selectedSkill] = 0;
									unloadSounds();
									pushByte(animFrameIndex, 4);
									pushByte(hitboxOffsets, 32);

									tileMetadata[60] = 160;
									skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][0] = damageTable[0];
									skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] = 0;
									currentMessage = helpText[damageTable[skillCooldownTable[selectedSkill][skillLevels[selectedSkill]][2] * 2]][1];
									setPosition(attackFrames[selectedSkill][skillLevels[selectedSkill]], 0, 0, 1, 5);
									initActor(cameraFocus.tileMap[0], 44, 0, 0, 1, 0, 1, 2, -1, 0, -1, -1, 0, 1);
								} else {
									pushByte(hitboxOffsets, 18);
								}
								break;
							case 56:
								if (tileMetadata[43] != 3) {
									unloadSounds();
									pushByte(hitboxOffsets, 19);
									int value = 0;
									// Scans weaponTierRanges[0] from index 1 for the first entry whose
									// item value lies in 0..9 (0..8 at index 6), and records that
									// index minus one. Example: a value of 4 at i=3 makes value 2.
									for (int i = 1; i < weaponTierRanges[0].length; i++) {
										value = sumFirstColumn(frameTables[weaponTierRanges[0][i]]);
										if (i == 6) {
											if (value >= 0 && value < 9) {
												value = i - 1;
												break;
											}
										} else {
											if (value >= 0 && value < 10) {
												value = i - 1;
												break;
											}
										}
									}
									// A positive stored choice in weaponTierRanges[0][0] wins; otherwise
									// tileMetadata[73] == 1 forces 0; otherwise the scanned index is
									// used.
									if (weaponTierRanges[0][0] > 0) {
										applyRoll(weaponTierRanges[0][0], weaponTierRanges[0]);
									} else {
										if (tileMetadata[73] == 1) {
											applyRoll(0, weaponTierRanges[0]);
										} else {
											applyRoll(value, weaponTierRanges[0]);
										}
									}

									if (tileMetadata[41] >= 1 && tileMetadata[43] == 2) {
										tileMetadata[41] = 2;
									}
									// tileMetadata[87] is set to 2 by checkEventTriggers unlock case
									// 0. It moves straight into progress stage 43=3, 41=2, 89=4
									// and opens another dialogue for the same row.
									if (tileMetadata[87] == 2) {
										tileMetadata[43] = 3;
										tileMetadata[41] = 2;
										tileMetadata[89] = 4;
										pushByte(hitboxOffsets, 40);
										setSceneData(ruleText, activeNpcIndex - 56, 14, 0, 5);
									}
								} else {
									pushByte(hitboxOffsets, 18);
									// Stage 41 == 1: grants items and points, gives one of each of
									// items 5, 9, 13, 17 and 21 if none is held, then advances to
									// stage 2.
									if (tileMetadata[41] == 1) {
										player.counters[18] = 1;
										player.spawnTable[0][0] = -1;
										changeHealth(1000);
										addToSlots(115, 5, 99, 1, -1, null, objectiveTextUnused, 3);
										addToSlots(135, 5, 99, 1, -1, null, objectiveTextUnused, 3);
										compactSlots(objectiveTextUnused, 99, -1, 3);
										if (findOwnedItem(5) == 0) {
											addToSlots(5, 1, 99, 1, -1, null, objectiveTextUnused, 3);
										}
										if (findOwnedItem(9) == 0) {
											addToSlots(9, 1, 99, 1, -1, null, objectiveTextUnused, 3);
										}
										if (findOwnedItem(13) == 0) {
											addToSlots(13, 1, 99, 1, -1, null, objectiveTextUnused, 3);
										}
										if (findOwnedItem(17) == 0) {
											addToSlots(17, 1, 99, 1, -1, null, objectiveTextUnused, 3);
										}
										if (findOwnedItem(21) == 0) {
											addToSlots(21, 1, 99, 1, -1, null, objectiveTextUnused, 3);
										}

										// Stats are rebuilt in this fixed order after the slot
										// changes; the tileMetadata[89] == 2 branch below repeats the
										// same sequence.
										applyPlayerStats();
										computeMaxStamina();

										applyEquipment();
										computeStats(player);
										compactSlots(objectiveTextUnused, 99, -1, 3);
										initAttackCosts();
										markUsedRows();
										tileMetadata[41]++;
										optionLabels = storyText[0][1][7];
										tileMetadata[47] = 4;
										tileMetadata[52] = 0;
										initActor(findUnitByType(61).tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
									} else if (tileMetadata[41] == 2) {
										optionLabels = storyText[0][1][7];
										tileMetadata[47] = 4;
										// Within stage 2, tileMetadata[89] == 2 pays out once and
										// steps to 3; tileMetadata[89] == 4 grants a further item
										// set. Other values only set the title.
										if (tileMetadata[89] == 2) {
											changeHealth(500);
											player.spawnTable[0][0] = 0;
											addToSlots(110, 3, 99, 1, -1, null, objectiveTextUnused, 3);

											applyPlayerStats();
											computeMaxStamina();

											applyEquipment();
											computeStats(player);
											compactSlots(objectiveTextUnused, 99, -1, 3);
											initAttackCosts();
											markUsedRows();
											tileMetadata[52] = 0;
											tileMetadata[89]++;
											initActor(findUnitByType(61).tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
										} else if (tileMetadata[89] == 4) {
											addToSlots(143, 2, 99, 1, -1, null, objectiveTextUnused, 3);
											addToSlots(148, 2, 99, 1, -1, null, objectiveTextUnused, 3);
											addToSlots(135, 2, 99, 1, -1, null, objectiveTextUnused, 3);
											addToSlots(125, 5, 99, 1, -1, null, objectiveTextUnused, 3);
											changeHealth(1000);
											initActor(findUnitByType(61).tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
										}
									} else if (tileMetadata[41] == 3) {
										screenShake = 3;
										tileMetadata[41] = 0;
										tileMetadata[43] = 0;
										player.counters[18] = 0;
										saveGameData();
										savePlayerData();
									}
								}
								break;
							default:
								activeNpcIndex = -1;
								break;
						}
					} else {
						// When tileMetadata[83] is 2 at the animation end, the follow-up is skipped:
						// play returns to scene 18 and the flag moves to 3.
						pushByte(hitboxOffsets, 18);
						pushByte(animFrameIndex, 7);
						tileMetadata[83] = 3;
					}
				}
			} else {
				pushByte(hitboxOffsets, 18);
			}
			applyToSlots(0, 0, 0);
		} else {
			if (tileMetadata[43] <= 0) {
				pushByte(hitboxOffsets, 18);
			}
			if (tileMetadata[83] == 2) {
				tileMetadata[83] = 3;
			}
			applyToSlots(1, 0, 0);
		}
	}

	/**
	 * Runs setPosition with the given arguments on every list view and clears column 2 (the
	 * list cursor) of each matching cooldown row.
	 */
	private void clearUnitSlots(int a, int b, int c, int d) {
		for (int i = 0; i < skillCooldownTable.length; i++) {
			for (int i2 = 0; i2 < skillCooldownTable[i].length; i2++) {
				setPosition(attackFrames[i][i2], a, b, c, d);
				skillCooldownTable[i][i2][2] = 0;
			}
		}
	}

	/**
	 * Assumes every innermost cooldown row has at least three entries, and zeroes indices 0 to 2.
	 */
	private void resetAllCooldowns() {
		for (int i = 0; i < skillCooldownTable.length; i++) {
			for (int i2 = 0; i2 < skillCooldownTable[i].length; i2++) {
				skillCooldownTable[i][i2][0] = 0;
				skillCooldownTable[i][i2][1] = 0;
				skillCooldownTable[i][i2][2] = 0;
			}
		}
	}

	private void resetCounters() {
		for (int i = 0; i < skillLevels.length; i++) {
			skillLevels[i] = 0;
		}
	}

	/**
	 * Called from dispatchInput in scene 18 when stageIndex is 0. Every non-null menuItems entry
	 * with slots[0] == 1 starts an interaction while action 0 is pressed. Its level (56 to 61)
	 * picks row level-56 of levelExits and weaponTierRanges.
	 */
	private void checkEventTriggers() {
		int lineIndex = 0;
		for (int i = 0; i < menuItems.length; i++) {
			if (menuItems[i] != null && menuItems[i].slots[0] == 1 && getBestLevel(0, 0) >= 1) {
				switch (menuItems[i].bonus) {
					case 56:
					case 59:
					case 60:
					case 61:

						// Stored in tileMetadata[26] so that updateState knows which branch to run
						// when the scene 40 animation finishes.
						activeNpcIndex = menuItems[i].bonus;
						tileMetadata[26] = activeNpcIndex;

						initActor(findUnitByType(tileMetadata[26]).tileMap[2], 57, 0, 0, 1, 1, 0, 0, -1, 0, 0, -1, 1, 1);
						// With no progress stage (tileMetadata[43] == 0), the dialogue line comes
						// from levelExits. Levels 56 to 58 depend on key and unlock state, and
						// levels 59 and 60 show column 1 only on the first visit.
						if (tileMetadata[43] == 0) {
							int value;
							if (activeNpcIndex <= 58) {
								if (keyStates[weaponTierRanges[activeNpcIndex - 56][1] + 1] == 0) {
									value = levelExits[activeNpcIndex - 56][2];
								} else {
									if (weaponTierRanges[activeNpcIndex - 56][0] >= 0) {
										value = levelExits[activeNpcIndex - 56][3];
									} else {
										if (rewardSlots[activeNpcIndex - 56] > 0) {
											// The column is 5 plus
											// (rewardSlots-2-weaponTierRanges[row][1]). Example: with
											// rewardSlots 4 and weaponTierRanges[row][1] equal to 1, the
											// line comes from column 6.
											value = levelExits[activeNpcIndex - 56][5 + (rewardSlots[activeNpcIndex - 56] - 2 - weaponTierRanges[activeNpcIndex - 56][1])];
											// rewardSlots-2 between 0 and 3 selects the items
											// placed into paletteIndices; case 0 also sets
											// tileMetadata[87] to 2 when it was still 0.
											switch (rewardSlots[activeNpcIndex - 56] - 2) {
												case 0:
													addToSlots(8, 1, 1, 1, -1, null, paletteIndices, 7);
													addToSlots(204, 1, 1, 1, -1, null, paletteIndices, 7);
													if (tileMetadata[87] == 0) {
														tileMetadata[87] = 2;
													}
													break;
												case 1:
													addToSlots(3, 1, 1, 1, -1, null, paletteIndices, 7);
													addToSlots(202, 1, 1, 1, -1, null, paletteIndices, 7);
													break;
												case 2:
													addToSlots(13, 1, 1, 1, -1, null, paletteIndices, 7);
													addToSlots(206, 1, 1, 1, -1, null, paletteIndices, 7);
													break;
												case 3:
													addToSlots(16, 1, 1, 1, -1, null, paletteIndices, 7);
													break;
											}
											// The pending unlock is used up here, so the next
											// visit falls to the random line. The save is skipped
											// when tileMetadata[87] is 2.
											rewardSlots[activeNpcIndex - 56] = 0;
											if (tileMetadata[87] != 2) {
												saveGameData();
												savePlayerData();
											}
										} else {
											value = randomModuloTildeSlash(levelExits[activeNpcIndex - 56][0] + 1);
										}
									}
								}
							} else if (activeNpcIndex <= 60) {
								// tileMetadata[77] (level 59) and tileMetadata[78] (level 60) are
								// first-visit flags, set and saved so that column 1 is shown only
								// once.
								if (tileMetadata[77 + activeNpcIndex - 59] == 0) {
									value = levelExits[activeNpcIndex - 56][1];
									tileMetadata[77 + activeNpcIndex - 59] = 1;
									saveGameData();
								} else if (tileMetadata[75] == 1) {
									value = levelExits[activeNpcIndex - 56][3];
									tileMetadata[75] = 0;
								} else {
									value = randomModuloTildeSlash(levelExits[activeNpcIndex - 56][0] + 1);
								}
							} else {
								value = randomModuloTildeSlash(levelExits[activeNpcIndex - 56][0] + 1);
							}

							pushByte(hitboxOffsets, 40);
							setSceneData(ruleText, activeNpcIndex - 56, value, 0, 5);
						} else if (tileMetadata[43] == 2) {
							pushByte(hitboxOffsets, 40);
							if (activeNpcIndex == 56) {
								setSceneData(storyText[0], 1, 0, 0, 5);
							} else if (activeNpcIndex != 56 && tileMetadata[89] == 0) {
								setSceneData(storyText[0], 0, 11, 0, 5);
							} else if (activeNpcIndex != 56 && tileMetadata[89] == 1) {
								setSceneData(storyText[0], 0, 11, 0, 5);
							} else if (activeNpcIndex != 56 && tileMetadata[89] == 2) {
								setSceneData(storyText[0], 0, 11, 0, 5);
							}
						} else if (tileMetadata[43] == 3) {
							if (tileMetadata[41] == 1 || tileMetadata[41] == 3) {
								if (activeNpcIndex == 56) {
									pushByte(hitboxOffsets, 40);
									if (tileMetadata[41] == 1) {
										setSceneData(storyText[0], 1, 4, 0, 5);
									} else if (tileMetadata[41] == 3) {
										setSceneData(storyText[0], 1, 6, 0, 5);
									}
								} else {
									pushByte(hitboxOffsets, 40);
									setSceneData(storyText[0], 0, 11, 0, 5);
								}
							} else if (tileMetadata[41] == 2) {
								if (tileMetadata[89] == 1 || tileMetadata[89] == 3 || tileMetadata[89] == 4) {
									if (activeNpcIndex == 61) {
										int value2;
										// tileMetadata[79] is the matching first-visit flag for level
										// 61.
										if (tileMetadata[79] == 0) {
											value2 = levelExits[activeNpcIndex - 56][1];
											tileMetadata[79] = 1;
											saveGameData();
										} else {
											value2 = randomModuloTildeSlash(levelExits[activeNpcIndex - 56][0] + 1);
										}
										pushByte(hitboxOffsets, 40);
										setSceneData(ruleText, 5, value2, 0, 5);
									} else {
										pushByte(hitboxOffsets, 40);
										setSceneData(storyText[0], 1, 5, 0, 5);
									}
								} else if (tileMetadata[89] == 2) {
									if (activeNpcIndex == 56) {
										pushByte(hitboxOffsets, 40);
										setSceneData(storyText[0], 1, 8, 0, 5);
									} else {
										pushByte(hitboxOffsets, 40);
										setSceneData(storyText[0], 0, 11, 0, 5);
									}
								} else if (activeNpcIndex == 61) {
									int value2 = randomModuloTildeSlash(levelExits[activeNpcIndex - 56][0] + 1);
									pushByte(hitboxOffsets, 40);
									setSceneData(ruleText, 5, value2, 0, 5);
								}
							}
						}
						break;
					default:
						activeNpcIndex = -1;
						tileMetadata[23] = -1; //rodomos animacijos ID (neigiamu - laukimas)
						tileMetadata[24] = 0; //dabartinis kadras
						break;
				}
				// Runs after any handled entry, including the default case that cleared the
				// animation.
				applyToSlots(0, 0, 0);
			}
		}
	}

	/**
	 * Handles held input each frame in scene 18. First come the scene 18 shortcuts to scenes 39
	 * and 1, then early exits, then direction, jump, attack and special actions. action is the raw
	 * key passed from dispatchInput.
	 */
	private void updateMenuInput(int action) {
		int value = 0;
		if (hitboxOffsets[0] == 18) {
			if (getBestLevel(1, 1) >= 1) {
				tileMetadata[27] = 0;
				// Only the stage 43=3 and 41=2 combination blocks opening scene 39.
				if ((tileMetadata[43] != 3 || tileMetadata[41] != 2)) {
					selectedSkill = 1;
					unloadSounds();
					pushByte(animFrameIndex, 4);
					pushByte(hitboxOffsets, 39);
					keyRepeatCounter[0] = keyRepeatCounter[1];
					tileMetadata[24] = 0;

					applyToSlots(5, 0, 1);
					applyToSlots(6, 0, 1);
					applyToSlots(2, 0, 1);
					tileMetadata[25] = 5;
					int tempMapCount = 0;
					// objectiveTextUnused is read in triples; counting stops at the first triple whose
					// second entry is not positive. Example: {5,2,0, 9,1,0, 0,0,0} gives itemIcons
					// {5,9}.
					for (int i = 0; i < objectiveTextUnused.length; i += 3) {
						if (objectiveTextUnused[i + 1] > 0) {
							tempMapCount++;
						} else {
							break;
						}
					}
					itemIcons = new short[tempMapCount];
					for (int i = 0; i < itemIcons.length; i++) {
						itemIcons[i] = objectiveTextUnused[i * 3];
					}
					skillLevels[0] = 0;
					skillCooldownTable[0][skillLevels[0]][2] = 0;
					// An empty list leaves the cursor's column 0 unset rather than indexing
					// itemIcons.
					if (itemIcons.length > 0) {
						skillCooldownTable[0][skillLevels[0]][0] = itemIcons[skillCooldownTable[0][skillLevels[0]][2]];
					}

					setPosition(attackFrames[0][skillLevels[0]], 0, 0, 1, 3);

					initActor(cameraFocus.tileMap[0], 44, 0, 0, 1, 0, 1, 2, -1, 0, -1, -1, 0, 1);
				}
				applyToSlots(1, 0, 1);
			}

			if (getBestLevel(0, 1) >= 1) {
				unloadSounds();
				tileMetadata[27] = 0;
				pushByte(animFrameIndex, 4);
				pushByte(hitboxOffsets, 1);
				keyRepeatCounter[0] = keyRepeatCounter[1];

				applyRoll(19, potionIds);
				applyToSlots(0, 0, 1);
			}
		}
		// Nothing below runs while the shop or skill menu is open or player.flags[7] is set; the
		// scene 18 shortcuts above still work.
		if (isShopOpen) {
			return;
		}

		if (player.flags[7]) {
			return;
		}
		if (isSkillMenuOpen) {
			return;
		}

		// Latches a direction in tileMetadata[27] (51 gives 2, 49 gives 1). dispatchInput reapplies
		// it after this method, and tileMetadata[84] records that the latch was used.
		if (getSlotLevel(51) >= 1) {
			tileMetadata[27] = 2;
			equipItem(50, 1);
			equipItem(51, 0);
			tileMetadata[84] = 1;
		}
		if (getSlotLevel(49) >= 1) {
			tileMetadata[27] = 1;
			equipItem(50, 1);
			equipItem(49, 0);
			tileMetadata[84] = 1;
		}
		//--------------------------------------------------------------
		if (!player.flags[9]) {
			// Direction 5 keeps the low two bits of inputBits and sets bit 4. It pairs with keys
			// 52 and -3 and facing 2, which match handleCommand.
			value = getBestLevel(5, 1);
			if (value >= 1) {
				// While status[6] is 2 (the double-tap state from handleCommand), a held direction
				// does not rewrite the movement bits.
				if (player.counters[6] != 2) {
					player.rotation &= 0x3;
					player.rotation |= 4;
					if (dirty) {
						player.team = 2;
					}
					player.scale = player.rotation;
					// Holding a direction clears the latch unless the key is the one that set that
					// same direction.
					if (action != 49) {
						tileMetadata[27] = 0;
					}
				}
				if (getSlotLevel(52) == 1) {
					equipItem(52, 2);
				}
				if (getSlotLevel(-3) == 1) {
					equipItem(-3, 2);
				}
				// A level of 3 triggers an extra applyToSlots call for this direction.
				if (value == 3) {
					applyToSlots(5, 0, 1);
				}
			}

			// Mirror of direction 5: sets bit 8, facing 1, and pairs with keys 54 and -4.
			value = getBestLevel(6, 1);
			if (value >= 1) {
				if (player.counters[6] != 2) {
					player.rotation &= 0x3;
					player.rotation |= 8;
					if (dirty) {
						player.team = 1;
					}
					player.scale = player.rotation;
					if (action != 51) {
						tileMetadata[27] = 0;
					}
				}
				if (getSlotLevel(54) == 1) {
					equipItem(54, 2);
				}
				if (getSlotLevel(-4) == 1) {
					equipItem(-4, 2);
				}
				if (value == 3) {
					applyToSlots(6, 0, 1);
				}
			}
		}
		//--------------------------------------------------------------

		if (getBestLevel(3, 1) >= 1) {
			// The first press starts a jump (status[5] 0 to 1), unless the pose is 14. A second
			// press while status[5] is 1 moves it to 2 and sets jumpPhase. Masking with 0xC keeps
			// direction bits 4 and 8 and replaces the low bits with 1.
			if (player.counters[5] == 0 && player.directionBytes[0] != 14) {
				player.flags[9] = false;
				player.scale &= 0xC;
				player.scale |= 1;
				player.flags[5] = true;
				player.counters[5] = 1;
				player.counters[6] = 0;
				hitFlag = true;
			} else if (player.counters[5] == 1 && player.counters[6] != 2) {
				player.scale &= 0xC;
				player.scale |= 1;
				player.flags[5] = true;
				player.counters[5] = 2;
				player.counters[6] = 0;
				player.attackPhase = 1;
				tileMetadata[85] = 1;
				hitFlag = true;
			}
			equipItem(50, 0);
			equipItem(-1, 0);
		}

		int attackType = -1;
		if (getBestLevel(4, 1) >= 1) {
			if (player.flags[6] || player.flags[9]) {
				// Only the last three digits of tileMetadata[66] choose the attack type. Example:
				// 2008 % 1000 = 8, which gives the upward boost.
				attackType = tileMetadata[66] % 1000;
				if (attackType == 1 || attackType == 8) {
					player.y -= 4;
					player.flags[5] = true;
					player.flags[9] = false;
					player.visible2 = true;
					pushByte(player.directionBytes, 4);
					player.stepIndex = 7;
				}
			}
			equipItem(56, 0);
			equipItem(-2, 0);
		}


		// The special action needs a positive activeCount, a non-zero stageIndex, a clear
		// flags[9] and a non-negative status[10].
		if (activeCount > 0 && stageIndex != 0 && !player.flags[9] && player.counters[10] >= 0) {
			if (getBestLevel(2, 1) >= 1) {
				// No low input bits selects action 16, and any low bit selects 17. Both leave
				// states 16, 17, 18 and 10 running rather than restarting them.
				if ((player.rotation & 0x3) == 0) {
					switch (player.directionBytes[0]) {
						case 16:
						case 17:
						case 18:
						case 10:
							break;
						default:
							player.visible2 = true;
							pushByte(player.directionBytes, 16);
							player.stepIndex = 0;

							updateTargetState();
							break;
					}

				} else {
					switch (player.directionBytes[0]) {
						case 16:
						case 17:
						case 18:
						case 10:
							break;
						default:
							player.visible2 = true;
							pushByte(player.directionBytes, 17);
							player.stepIndex = 0;
							updateTargetState();
							break;
					}

				}
				equipItem(53, 0);
				equipItem(-5, 0);
			}
		}
	}

	/**
	 * Chooses the player's frame and targetType from the target's spawnIndex, which is cast to
	 * Actor. ±1 gives frame 0 and type 1, ±2 gives frame 18 and type 2, and anything else
	 * (including no target) gives frame 9 and type 0.
	 */
	private void updateTargetState() {
		if (bossSprite == null) {
			player.stepIndex = 9;
			player.mode = 0;
		} else {
			switch (((Npc) bossSprite).spawnIndex) {
				case -8:
				case -4:
				case 4:
				case 8:
					player.stepIndex = 9;
					player.mode = 0;
					break;
				case -2:
				case 2:
					player.stepIndex = 18;
					player.mode = 2;
					break;
				case -1:
				case 1:
					player.stepIndex = 0;
					player.mode = 1;
					break;
				default:
					player.stepIndex = 9;
					player.mode = 0;
					break;
			}
		}
		// Only a positive spawnIndex turns the player: facing 1 when the target lies at a larger
		// x, otherwise facing 2.
		if (bossSprite != null && ((Npc) bossSprite).spawnIndex > 0) {
			player.team = (bossSprite.x > player.x) ? (byte) 1 : (byte) 2;
		}
	}

	/**
	 * Records every key in lastKeyCode for updateState. In scene 18, direction keys count presses
	 * in status[6], and a second press within the same count window starts action 18 in that key's
	 * direction.
	 */
	public void handleCommand(int value) {
		lastKeyCode = value;
		switch (animFrameIndex[0]) {
			case 7:
				if (hitboxOffsets[0] == 18) {
					if (value == 52 || value == 54 || value == -4 || value == -3) {
						if (player.counters[6] < 2) {
							player.counters[7] = 4;
							if (player.directionBytes[0] != 14 && player.directionBytes[0] != 15) {
								// tileMetadata[3] holds 5 or 6. The count restarts when that
								// direction is no longer held, or when the opposite one is.
								switch (tileMetadata[3]) {
									case 5:
										if (getBestLevel(5, 1) == 0 || getBestLevel(6, 1) >= 1) {
											player.counters[6] = 0;
										}
										break;
									case 6:
										if (getBestLevel(6, 1) == 0 || getBestLevel(5, 1) >= 1) {
											player.counters[6] = 0;
										}
										break;
								}
							}
							// Presses are not counted while the player is in action state 10, 8 or
							// 12, or while flags[9] is set.
							actionReady = !(player.directionBytes[0] == 10 || player.directionBytes[0] == 8 || player.directionBytes[0] == 12 || player.flags[9]);
							if (actionReady) {
								player.counters[6]++;
							}
							// Example: two quick presses of key 54 take status[6] from 0 to 2,
							// which loads action 18, sets inputBits bit 8 and facing 1.
							if (player.counters[6] == 2) {
								tileMetadata[86] = 1;
								tileMetadata[14] = 1;
								player.flags[9] = false;
								player.visible2 = true;
								pushByte(player.directionBytes, 18);
								player.stepIndex = 0;
								player.rotation &= 0x3;
								if (value == 52 || value == -3) {
									player.rotation |= 4;
									player.team = 2;
								} else if (value == 54 || value == -4) {
									player.rotation |= 8;
									player.team = 1;
								}
								player.scale = player.rotation;
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * Routes one key to the handler for the current animFrameIndex[0] and hitboxOffsets[0]; unlisted
	 * combinations ignore the key.
	 */
	private void dispatchInput(int value) {
		switch (animFrameIndex[0]) {
			case 4: {
				switch (hitboxOffsets[0]) {
					case 44:
						handleMenuAction(value);
						break;
					case 1:
						handleMainAction(value);
						break;
					case 39:
						handleBackToMenu(value);
						break;
					case 32:
						handleSelectionInput(value);
						break;
					case 2:
						handleSoundKey(value);
						break;
					case 46:
						updateBattleInput(value);
						break;
					case 47:
					case 48:
						handleSoftKey(value);
						break;
					case 3:
						handleUseKey(value);
						break;
					case 0:
						handleActionSelect(value);
						break;
					case 4:
						handleMenuOption(value);
						break;
				}
				break;
			}
			case 7: {
				switch (hitboxOffsets[0]) {
					case 18:
						if (!isSkillMenuOpen) {
							useQuickItem(value);
							updateMenuInput(value);
							// Applies the direction latched by updateMenuInput after that call, so
							// a latch survives frames with no direction key. It is skipped during
							// action 16 or 17, or while status[6] is 2.
							if (player.counters[6] != 2) {
								if (player.directionBytes[0] != 16 && player.directionBytes[0] != 17) {
									if (tileMetadata[27] == 1) {
										player.rotation &= 0x3;
										player.rotation |= 4;
										if (dirty) {
											player.team = 2;
										}
										player.scale = player.rotation;
									} else if (tileMetadata[27] == 2) {
										player.rotation &= 0x3;
										player.rotation |= 8;
										if (dirty) {
											player.team = 1;
										}
										player.scale = player.rotation;
									}
								}
							}
						}
						// Interactions start only while stageIndex is 0, and they are checked even
						// when the skill menu is open.
						if (stageIndex == 0) {
							checkEventTriggers();
						}
						break;
					case 45:
						handleEquipAction(value);
						break;
					case 37:
						handleMenuInput(value);
						break;
					case 41:
						advancePage();
						break;
					case 33:
						handleOptionAction(value);
						break;
					case 35:
						handleKey(value);
						break;
					case 42:
						resetToMenu(value);
						break;
					case 27:
						updateMenuState(value);
						break;
					case 16:
						handleBackKey(value);
						break;
					case 31:
						updateBattleInput(value);
						break;
					case 34:
						handleBackInput(value);
						break;
					case 38:
						finishRound(value);
						break;
					case 36:
						handleTargetInput(value);
						break;
					case 19:
					case 20:
					case 21:
						confirmSelection(value);
						break;
					case 30:
						updateCardSelection(value);
						break;
					// Scene 40 ignores the key value; updateState reads the action levels itself.
					case 40:
						updateState();
						break;
				}
				break;

			}
			case 13: {
				handleOptionKey(value);
				break;
			}
			case 21:
				selectMusicMode(value);
				break;
		}
	}


}
