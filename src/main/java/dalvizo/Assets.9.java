/*
 * Turns key input into game actions. dispatchInput sends each key to a handler chosen by
 * animFrameIndex[0] and then scene[0]. In scene 18, handleCommand, updateMenuInput and the latch
 * in stateVars[27] set the player's movement bits, jumps, attacks and double-tap moves.
 * checkEventTriggers then starts an interaction that loads scene 40 and records the interacting
 * level in stateVars[26]. In scene 40, updateState plays the animation named by stateVars[23];
 * when it ends, it acts on stateVars[26] and on the progress counters stateVars[41], [43] and
 * [89]. All shared state is inherited from FrameData, mostly the stateVars array.
 */
package dalvizo;

import game.Npc;

import javax.microedition.lcdui.Image;

public class Assets extends FrameData {
	/**
	 * When true, held or latched direction input also turns player.facing; when false, only
	 * inputBits and moveBits change.
	 */
	boolean dirty = false;
	/**
	 * Set by handleCommand on each qualifying direction press; false while the player is in action
	 * state 10, 8 or 12, or while player.flags[9] is set.
	 */
	boolean actionReady = false;
	/**
	 * Set to true whenever a jump press starts or continues a jump in updateMenuInput; this class
	 * never clears it.
	 */
	boolean hitFlag = false;

	public int level = 0;

	public Image[] frameImages = new Image[6];

	public static int tileSize = 40;
	int hudOffset = 72;

	public Image background2 = null;

	/**
	 * Reached from dispatchInput for scene 40. While action 1 is idle and action 0 is active, it
	 * steps the animation; on the last frame it acts on the level stored in stateVars[26] by
	 * checkEventTriggers. Pressing action 1 skips this and leaves the scene at once.
	 */
	private void updateState() {
		// Action 1 takes priority: its branch below only closes the scene (when stateVars[43] <=
		// 0) and sets stateVars[83] from 2 to 3.
		if (getBestLevel(1, 0) < 1) {
			if (getBestLevel(0, 0) < 1) {
				return;
			}

			// A negative animation ID means no animation is playing, so the code falls through to
			// scene 18 at once.
			if (stateVars[23] >= 0) {
				// The frame advances by stateVars[25] only while it stays within the frame set.
				// Example: with 10 frames, frame 6 and step 3, 6+3=9 <= 9 moves to frame 9; on the
				// next call 9+3=12 > 9, so the animation counts as finished.
				if (stateVars[24] + stateVars[25] <= frameSets[stateVars[23]].length - 1) {
					stateVars[24] += stateVars[25];
				} else {
					// From here the animation is over; activeSlot and every skillLevels entry go
					// back to 0 before a follow-up screen is chosen.
					activeSlot = 0;

					resetCounters();
					if (stateVars[83] != 2) {
						switch (stateVars[26]) {
							case 61:
								// Returns to scene 18 unless stateVars[43] <= 0, or stateVars[43]
								// is 3 and stateVars[41] is 2 and stateVars[89] is not 2. Those
								// two cases open scene 33 instead.
								if (stateVars[43] > 0 && (stateVars[43] != 3 || stateVars[41] != 2 || stateVars[89] == 2)) {
									loadStage(scene, 18);
								} else {
									unloadSounds();
									loadStage(scene, 33);
									applyItem(29, charmIds);

									followCamera(cameraFocus.sprites[0], 44, 0, 0, 1, 0, 1, 2, -1, 0, -1, -1, 0, 1);

								}
								// Uses the last key stored by handleCommand, whichever branch
								// above ran.
								equipItem(lastKeyCode, 0);
								break;
							case 60:
								unloadSounds();
								buildEntryList(2);
								loadStage(animFrameIndex, 4);
								loadStage(scene, 32);

								// Seeds the list cursor: column 2 is zeroed first, so the help
								// text index becomes damageTable[0*2], i.e. damageTable[0].
								skillCooldownTable[activeSlot][skillLevels[activeSlot]][0] = damageTable[0];
								skillCooldownTable[activeSlot][skillLevels[activeSlot]][2] = 0;
								currentMessage = helpText[damageTable[skillCooldownTable[activeSlot][skillLevels[activeSlot]][2] * 2]][1];
								followCamera(attackFrames[activeSlot][skillLevels[activeSlot]], 0, 0, 1, 5);
								followCamera(cameraFocus.sprites[0], 44, 0, 0, 1, 0, 1, 2, -1, 0, -1, -1, 0, 1);

								break;
							case 59:
								// The list opens only while stateVars[43] <= 0; otherwise the
								// interaction returns to scene 18.
								if (stateVars[43] <= 0) {
									buttonStates[0] = buttonStates[1];
									buildEntryList(1);
									activeSlot = 0;
									skillLevels[activeSlot] = 0;
									unloadSounds();
									loadStage(animFrameIndex, 4);
									loadStage(scene, 32);

									stateVars[60] = 160;
									skillCooldownTable[activeSlot][skillLevels[activeSlot]][0] = damageTable[0];
									skillCooldownTable[activeSlot][skillLevels[activeSlot]][2] = 0;
									currentMessage = helpText[damageTable[skillCooldownTable[activeSlot][skillLevels[activeSlot]][2] * 2]][1];
									followCamera(attackFrames[activeSlot][skillLevels[activeSlot]], 0, 0, 1, 5);
									followCamera(cameraFocus.sprites[0], 44, 0, 0, 1, 0, 1, 2, -1, 0, -1, -1, 0, 1);
								} else {
									loadStage(scene, 18);
								}
								break;
							case 56:
								if (stateVars[43] != 3) {
									unloadSounds();
									loadStage(scene, 19);
									int value = 0;
									// Scans menuOrder[0] from index 1 for the first entry whose
									// item value lies in 0..9 (0..8 at index 6), and records that
									// index minus one. Example: a value of 4 at i=3 makes value 2.
									for (int i = 1; i < menuOrder[0].length; i++) {
										value = getItemValue(rotationSeq[menuOrder[0][i]]);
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
									// A positive stored choice in menuOrder[0][0] wins; otherwise
									// stateVars[73] == 1 forces 0; otherwise the scanned index is
									// used.
									if (menuOrder[0][0] > 0) {
										applyItem(menuOrder[0][0], menuOrder[0]);
									} else {
										if (stateVars[73] == 1) {
											applyItem(0, menuOrder[0]);
										} else {
											applyItem(value, menuOrder[0]);
										}
									}

									if (stateVars[41] >= 1 && stateVars[43] == 2) {
										stateVars[41] = 2;
									}
									// stateVars[87] is set to 2 by checkEventTriggers unlock case
									// 0. It moves straight into progress stage 43=3, 41=2, 89=4
									// and opens another dialogue for the same row.
									if (stateVars[87] == 2) {
										stateVars[43] = 3;
										stateVars[41] = 2;
										stateVars[89] = 4;
										loadStage(scene, 40);
										setSceneData(ruleText, activeNpcIndex - 56, 14, 0, 5);
									}
								} else {
									loadStage(scene, 18);
									// Stage 41 == 1: grants items and points, gives one of each of
									// items 5, 9, 13, 17 and 21 if none is held, then advances to
									// stage 2.
									if (stateVars[41] == 1) {
										player.status[18] = 1;
										player.slotGrid[0][0] = -1;
										addPoints(1000);
										fillSlots(115, 5, 99, 1, -1, null, levelExits, 3);
										fillSlots(135, 5, 99, 1, -1, null, levelExits, 3);
										compactSlots(levelExits, 99, -1, 3);
										if (getItemCount(5) == 0) {
											fillSlots(5, 1, 99, 1, -1, null, levelExits, 3);
										}
										if (getItemCount(9) == 0) {
											fillSlots(9, 1, 99, 1, -1, null, levelExits, 3);
										}
										if (getItemCount(13) == 0) {
											fillSlots(13, 1, 99, 1, -1, null, levelExits, 3);
										}
										if (getItemCount(17) == 0) {
											fillSlots(17, 1, 99, 1, -1, null, levelExits, 3);
										}
										if (getItemCount(21) == 0) {
											fillSlots(21, 1, 99, 1, -1, null, levelExits, 3);
										}

										// Stats are rebuilt in this fixed order after the slot
										// changes; the stateVars[89] == 2 branch below repeats the
										// same sequence.
										applyPlayerStats();
										computeMaxStamina();

										applyEquipment();
										computeStats(player);
										compactSlots(levelExits, 99, -1, 3);
										initAttackCosts();
										markUsedRows();
										stateVars[41]++;
										storyTitle = storyText[0][1][7];
										stateVars[47] = 4;
										stateVars[52] = 0;
										followCamera(findUnitByType(61).sprites[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
									} else if (stateVars[41] == 2) {
										storyTitle = storyText[0][1][7];
										stateVars[47] = 4;
										// Within stage 2, stateVars[89] == 2 pays out once and
										// steps to 3; stateVars[89] == 4 grants a further item
										// set. Other values only set the title.
										if (stateVars[89] == 2) {
											addPoints(500);
											player.slotGrid[0][0] = 0;
											fillSlots(110, 3, 99, 1, -1, null, levelExits, 3);

											applyPlayerStats();
											computeMaxStamina();

											applyEquipment();
											computeStats(player);
											compactSlots(levelExits, 99, -1, 3);
											initAttackCosts();
											markUsedRows();
											stateVars[52] = 0;
											stateVars[89]++;
											followCamera(findUnitByType(61).sprites[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
										} else if (stateVars[89] == 4) {
											fillSlots(143, 2, 99, 1, -1, null, levelExits, 3);
											fillSlots(148, 2, 99, 1, -1, null, levelExits, 3);
											fillSlots(135, 2, 99, 1, -1, null, levelExits, 3);
											fillSlots(125, 5, 99, 1, -1, null, levelExits, 3);
											addPoints(1000);
											followCamera(findUnitByType(61).sprites[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
										}
									} else if (stateVars[41] == 3) {
										screenShake = 3;
										stateVars[41] = 0;
										stateVars[43] = 0;
										player.status[18] = 0;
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
						// When stateVars[83] is 2 at the animation end, the follow-up is skipped:
						// play returns to scene 18 and the flag moves to 3.
						loadStage(scene, 18);
						loadStage(animFrameIndex, 7);
						stateVars[83] = 3;
					}
				}
			} else {
				loadStage(scene, 18);
			}
			applyToSlots(0, 0, 0);
		} else {
			if (stateVars[43] <= 0) {
				loadStage(scene, 18);
			}
			if (stateVars[83] == 2) {
				stateVars[83] = 3;
			}
			applyToSlots(1, 0, 0);
		}
	}

	/**
	 * Runs followCamera with the given arguments on every attack frame and clears column 2 (the
	 * list cursor) of each matching cooldown row.
	 */
	private void clearUnitSlots(int a, int b, int c, int d) {
		for (int i = 0; i < skillCooldownTable.length; i++) {
			for (int i2 = 0; i2 < skillCooldownTable[i].length; i2++) {
				followCamera(attackFrames[i][i2], a, b, c, d);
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
	 * Called from dispatchInput in scene 18 when menuTimer is 0. Every non-null menuItems entry
	 * with slots[0] == 1 starts an interaction while action 0 is pressed. Its level (56 to 61)
	 * picks row level-56 of dialogueTable and menuOrder.
	 */
	private void checkEventTriggers() {
		int lineIndex = 0;
		for (int i = 0; i < menuItems.length; i++) {
			if (menuItems[i] != null && menuItems[i].slots[0] == 1 && getBestLevel(0, 0) >= 1) {
				switch (menuItems[i].level) {
					case 56:
					case 59:
					case 60:
					case 61:

						// Stored in stateVars[26] so that updateState knows which branch to run
						// when the scene 40 animation finishes.
						activeNpcIndex = menuItems[i].level;
						stateVars[26] = activeNpcIndex;

						followCamera(findUnitByType(stateVars[26]).sprites[2], 57, 0, 0, 1, 1, 0, 0, -1, 0, 0, -1, 1, 1);
						// With no progress stage (stateVars[43] == 0), the dialogue line comes
						// from dialogueTable. Levels 56 to 58 depend on key and unlock state, and
						// levels 59 and 60 show column 1 only on the first visit.
						if (stateVars[43] == 0) {
							int value;
							if (activeNpcIndex <= 58) {
								if (keyStates[menuOrder[activeNpcIndex - 56][1] + 1] == 0) {
									value = dialogueTable[activeNpcIndex - 56][2];
								} else {
									if (menuOrder[activeNpcIndex - 56][0] >= 0) {
										value = dialogueTable[activeNpcIndex - 56][3];
									} else {
										if (unlockCounts[activeNpcIndex - 56] > 0) {
											// The column is 5 plus
											// (unlockCounts-2-menuOrder[row][1]). Example: with
											// unlockCounts 4 and menuOrder[row][1] equal to 1, the
											// line comes from column 6.
											value = dialogueTable[activeNpcIndex - 56][5 + (unlockCounts[activeNpcIndex - 56] - 2 - menuOrder[activeNpcIndex - 56][1])];
											// unlockCounts-2 between 0 and 3 selects the items
											// placed into paletteIndices; case 0 also sets
											// stateVars[87] to 2 when it was still 0.
											switch (unlockCounts[activeNpcIndex - 56] - 2) {
												case 0:
													fillSlots(8, 1, 1, 1, -1, null, paletteIndices, 7);
													fillSlots(204, 1, 1, 1, -1, null, paletteIndices, 7);
													if (stateVars[87] == 0) {
														stateVars[87] = 2;
													}
													break;
												case 1:
													fillSlots(3, 1, 1, 1, -1, null, paletteIndices, 7);
													fillSlots(202, 1, 1, 1, -1, null, paletteIndices, 7);
													break;
												case 2:
													fillSlots(13, 1, 1, 1, -1, null, paletteIndices, 7);
													fillSlots(206, 1, 1, 1, -1, null, paletteIndices, 7);
													break;
												case 3:
													fillSlots(16, 1, 1, 1, -1, null, paletteIndices, 7);
													break;
											}
											// The pending unlock is used up here, so the next
											// visit falls to the random line. The save is skipped
											// when stateVars[87] is 2.
											unlockCounts[activeNpcIndex - 56] = 0;
											if (stateVars[87] != 2) {
												saveGameData();
												savePlayerData();
											}
										} else {
											value = randomRange(dialogueTable[activeNpcIndex - 56][0] + 1);
										}
									}
								}
							} else if (activeNpcIndex <= 60) {
								// stateVars[77] (level 59) and stateVars[78] (level 60) are
								// first-visit flags, set and saved so that column 1 is shown only
								// once.
								if (stateVars[77 + activeNpcIndex - 59] == 0) {
									value = dialogueTable[activeNpcIndex - 56][1];
									stateVars[77 + activeNpcIndex - 59] = 1;
									saveGameData();
								} else if (stateVars[75] == 1) {
									value = dialogueTable[activeNpcIndex - 56][3];
									stateVars[75] = 0;
								} else {
									value = randomRange(dialogueTable[activeNpcIndex - 56][0] + 1);
								}
							} else {
								value = randomRange(dialogueTable[activeNpcIndex - 56][0] + 1);
							}

							loadStage(scene, 40);
							setSceneData(ruleText, activeNpcIndex - 56, value, 0, 5);
						} else if (stateVars[43] == 2) {
							loadStage(scene, 40);
							if (activeNpcIndex == 56) {
								setSceneData(storyText[0], 1, 0, 0, 5);
							} else if (activeNpcIndex != 56 && stateVars[89] == 0) {
								setSceneData(storyText[0], 0, 11, 0, 5);
							} else if (activeNpcIndex != 56 && stateVars[89] == 1) {
								setSceneData(storyText[0], 0, 11, 0, 5);
							} else if (activeNpcIndex != 56 && stateVars[89] == 2) {
								setSceneData(storyText[0], 0, 11, 0, 5);
							}
						} else if (stateVars[43] == 3) {
							if (stateVars[41] == 1 || stateVars[41] == 3) {
								if (activeNpcIndex == 56) {
									loadStage(scene, 40);
									if (stateVars[41] == 1) {
										setSceneData(storyText[0], 1, 4, 0, 5);
									} else if (stateVars[41] == 3) {
										setSceneData(storyText[0], 1, 6, 0, 5);
									}
								} else {
									loadStage(scene, 40);
									setSceneData(storyText[0], 0, 11, 0, 5);
								}
							} else if (stateVars[41] == 2) {
								if (stateVars[89] == 1 || stateVars[89] == 3 || stateVars[89] == 4) {
									if (activeNpcIndex == 61) {
										int value2;
										// stateVars[79] is the matching first-visit flag for level
										// 61.
										if (stateVars[79] == 0) {
											value2 = dialogueTable[activeNpcIndex - 56][1];
											stateVars[79] = 1;
											saveGameData();
										} else {
											value2 = randomRange(dialogueTable[activeNpcIndex - 56][0] + 1);
										}
										loadStage(scene, 40);
										setSceneData(ruleText, 5, value2, 0, 5);
									} else {
										loadStage(scene, 40);
										setSceneData(storyText[0], 1, 5, 0, 5);
									}
								} else if (stateVars[89] == 2) {
									if (activeNpcIndex == 56) {
										loadStage(scene, 40);
										setSceneData(storyText[0], 1, 8, 0, 5);
									} else {
										loadStage(scene, 40);
										setSceneData(storyText[0], 0, 11, 0, 5);
									}
								} else if (activeNpcIndex == 61) {
									int value2 = randomRange(dialogueTable[activeNpcIndex - 56][0] + 1);
									loadStage(scene, 40);
									setSceneData(ruleText, 5, value2, 0, 5);
								}
							}
						}
						break;
					default:
						activeNpcIndex = -1;
						stateVars[23] = -1; //rodomos animacijos ID (neigiamu - laukimas)
						stateVars[24] = 0; //dabartinis kadras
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
		if (scene[0] == 18) {
			if (getBestLevel(1, 1) >= 1) {
				stateVars[27] = 0;
				// Only the stage 43=3 and 41=2 combination blocks opening scene 39.
				if ((stateVars[43] != 3 || stateVars[41] != 2)) {
					activeSlot = 1;
					unloadSounds();
					loadStage(animFrameIndex, 4);
					loadStage(scene, 39);
					buttonStates[0] = buttonStates[1];
					stateVars[24] = 0;

					applyToSlots(5, 0, 1);
					applyToSlots(6, 0, 1);
					applyToSlots(2, 0, 1);
					stateVars[25] = 5;
					int tempMapCount = 0;
					// levelExits is read in triples; counting stops at the first triple whose
					// second entry is not positive. Example: {5,2,0, 9,1,0, 0,0,0} gives menuSlots
					// {5,9}.
					for (int i = 0; i < levelExits.length; i += 3) {
						if (levelExits[i + 1] > 0) {
							tempMapCount++;
						} else {
							break;
						}
					}
					menuSlots = new short[tempMapCount];
					for (int i = 0; i < menuSlots.length; i++) {
						menuSlots[i] = levelExits[i * 3];
					}
					skillLevels[0] = 0;
					skillCooldownTable[0][skillLevels[0]][2] = 0;
					// An empty list leaves the cursor's column 0 unset rather than indexing
					// menuSlots.
					if (menuSlots.length > 0) {
						skillCooldownTable[0][skillLevels[0]][0] = menuSlots[skillCooldownTable[0][skillLevels[0]][2]];
					}

					followCamera(attackFrames[0][skillLevels[0]], 0, 0, 1, 3);

					followCamera(cameraFocus.sprites[0], 44, 0, 0, 1, 0, 1, 2, -1, 0, -1, -1, 0, 1);
				}
				applyToSlots(1, 0, 1);
			}

			if (getBestLevel(0, 1) >= 1) {
				unloadSounds();
				stateVars[27] = 0;
				loadStage(animFrameIndex, 4);
				loadStage(scene, 1);
				buttonStates[0] = buttonStates[1];

				applyItem(19, potionIds);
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

		// Latches a direction in stateVars[27] (51 gives 2, 49 gives 1). dispatchInput reapplies
		// it after this method, and stateVars[84] records that the latch was used.
		if (getEquipState(51) >= 1) {
			stateVars[27] = 2;
			equipItem(50, 1);
			equipItem(51, 0);
			stateVars[84] = 1;
		}
		if (getEquipState(49) >= 1) {
			stateVars[27] = 1;
			equipItem(50, 1);
			equipItem(49, 0);
			stateVars[84] = 1;
		}
		//--------------------------------------------------------------
		if (!player.flags[9]) {
			// Direction 5 keeps the low two bits of inputBits and sets bit 4. It pairs with keys
			// 52 and -3 and facing 2, which match handleCommand.
			value = getBestLevel(5, 1);
			if (value >= 1) {
				// While status[6] is 2 (the double-tap state from handleCommand), a held direction
				// does not rewrite the movement bits.
				if (player.status[6] != 2) {
					player.inputBits &= 0x3;
					player.inputBits |= 4;
					if (dirty) {
						player.facing = 2;
					}
					player.moveBits = player.inputBits;
					// Holding a direction clears the latch unless the key is the one that set that
					// same direction.
					if (action != 49) {
						stateVars[27] = 0;
					}
				}
				if (getEquipState(52) == 1) {
					equipItem(52, 2);
				}
				if (getEquipState(-3) == 1) {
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
				if (player.status[6] != 2) {
					player.inputBits &= 0x3;
					player.inputBits |= 8;
					if (dirty) {
						player.facing = 1;
					}
					player.moveBits = player.inputBits;
					if (action != 51) {
						stateVars[27] = 0;
					}
				}
				if (getEquipState(54) == 1) {
					equipItem(54, 2);
				}
				if (getEquipState(-4) == 1) {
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
			if (player.status[5] == 0 && player.poseState[0] != 14) {
				player.flags[9] = false;
				player.moveBits &= 0xC;
				player.moveBits |= 1;
				player.flags[5] = true;
				player.status[5] = 1;
				player.status[6] = 0;
				hitFlag = true;
			} else if (player.status[5] == 1 && player.status[6] != 2) {
				player.moveBits &= 0xC;
				player.moveBits |= 1;
				player.flags[5] = true;
				player.status[5] = 2;
				player.status[6] = 0;
				player.jumpPhase = 1;
				stateVars[85] = 1;
				hitFlag = true;
			}
			equipItem(50, 0);
			equipItem(-1, 0);
		}

		int attackType = -1;
		if (getBestLevel(4, 1) >= 1) {
			if (player.flags[6] || player.flags[9]) {
				// Only the last three digits of stateVars[66] choose the attack type. Example:
				// 2008 % 1000 = 8, which gives the upward boost.
				attackType = stateVars[66] % 1000;
				if (attackType == 1 || attackType == 8) {
					player.ySpeed -= 4;
					player.flags[5] = true;
					player.flags[9] = false;
					player.stateChanged = true;
					loadStage(player.actionState, 4);
					player.frameIndex = 7;
				}
			}
			equipItem(56, 0);
			equipItem(-2, 0);
		}


		// The special action needs a positive cooldownCount, a non-zero menuTimer, a clear
		// flags[9] and a non-negative status[10].
		if (cooldownCount > 0 && menuTimer != 0 && !player.flags[9] && player.status[10] >= 0) {
			if (getBestLevel(2, 1) >= 1) {
				// No low input bits selects action 16, and any low bit selects 17. Both leave
				// states 16, 17, 18 and 10 running rather than restarting them.
				if ((player.inputBits & 0x3) == 0) {
					switch (player.actionState[0]) {
						case 16:
						case 17:
						case 18:
						case 10:
							break;
						default:
							player.stateChanged = true;
							loadStage(player.actionState, 16);
							player.frameIndex = 0;

							updateTargetState();
							break;
					}

				} else {
					switch (player.actionState[0]) {
						case 16:
						case 17:
						case 18:
						case 10:
							break;
						default:
							player.stateChanged = true;
							loadStage(player.actionState, 17);
							player.frameIndex = 0;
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
		if (target == null) {
			player.frameIndex = 9;
			player.targetType = 0;
		} else {
			switch (((Npc) target).spawnIndex) {
				case -8:
				case -4:
				case 4:
				case 8:
					player.frameIndex = 9;
					player.targetType = 0;
					break;
				case -2:
				case 2:
					player.frameIndex = 18;
					player.targetType = 2;
					break;
				case -1:
				case 1:
					player.frameIndex = 0;
					player.targetType = 1;
					break;
				default:
					player.frameIndex = 9;
					player.targetType = 0;
					break;
			}
		}
		// Only a positive spawnIndex turns the player: facing 1 when the target lies at a larger
		// x, otherwise facing 2.
		if (target != null && ((Npc) target).spawnIndex > 0) {
			player.facing = (target.x > player.x) ? (byte) 1 : (byte) 2;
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
				if (scene[0] == 18) {
					if (value == 52 || value == 54 || value == -4 || value == -3) {
						if (player.status[6] < 2) {
							player.status[7] = 4;
							if (player.actionState[0] != 14 && player.actionState[0] != 15) {
								// stateVars[3] holds 5 or 6. The count restarts when that
								// direction is no longer held, or when the opposite one is.
								switch (stateVars[3]) {
									case 5:
										if (getBestLevel(5, 1) == 0 || getBestLevel(6, 1) >= 1) {
											player.status[6] = 0;
										}
										break;
									case 6:
										if (getBestLevel(6, 1) == 0 || getBestLevel(5, 1) >= 1) {
											player.status[6] = 0;
										}
										break;
								}
							}
							// Presses are not counted while the player is in action state 10, 8 or
							// 12, or while flags[9] is set.
							actionReady = !(player.actionState[0] == 10 || player.actionState[0] == 8 || player.actionState[0] == 12 || player.flags[9]);
							if (actionReady) {
								player.status[6]++;
							}
							// Example: two quick presses of key 54 take status[6] from 0 to 2,
							// which loads action 18, sets inputBits bit 8 and facing 1.
							if (player.status[6] == 2) {
								stateVars[86] = 1;
								stateVars[14] = 1;
								player.flags[9] = false;
								player.stateChanged = true;
								loadStage(player.actionState, 18);
								player.frameIndex = 0;
								player.inputBits &= 0x3;
								if (value == 52 || value == -3) {
									player.inputBits |= 4;
									player.facing = 2;
								} else if (value == 54 || value == -4) {
									player.inputBits |= 8;
									player.facing = 1;
								}
								player.moveBits = player.inputBits;
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * Routes one key to the handler for the current animFrameIndex[0] and scene[0]; unlisted
	 * combinations ignore the key.
	 */
	private void dispatchInput(int value) {
		switch (animFrameIndex[0]) {
			case 4: {
				switch (scene[0]) {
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
						handleSoftKey(value);
						break;
					case 46:
						updateBattleInput(value);
						break;
					case 47:
					case 48:
						updateQuestProgress(value);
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
				switch (scene[0]) {
					case 18:
						if (!isSkillMenuOpen) {
							triggerSkill(value);
							updateMenuInput(value);
							// Applies the direction latched by updateMenuInput after that call, so
							// a latch survives frames with no direction key. It is skipped during
							// action 16 or 17, or while status[6] is 2.
							if (player.status[6] != 2) {
								if (player.actionState[0] != 16 && player.actionState[0] != 17) {
									if (stateVars[27] == 1) {
										player.inputBits &= 0x3;
										player.inputBits |= 4;
										if (dirty) {
											player.facing = 2;
										}
										player.moveBits = player.inputBits;
									} else if (stateVars[27] == 2) {
										player.inputBits &= 0x3;
										player.inputBits |= 8;
										if (dirty) {
											player.facing = 1;
										}
										player.moveBits = player.inputBits;
									}
								}
							}
						}
						// Interactions start only while menuTimer is 0, and they are checked even
						// when the skill menu is open.
						if (menuTimer == 0) {
							checkEventTriggers();
						}
						break;
					case 45:
						handleEquipAction(value);
						break;
					case 37:
						selectMusicMode(value);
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
				handleCommandKey(value);
				break;
		}
	}


}
