/*
 * Per-frame movement, view scrolling and scene-state logic for a level-based game drawn on a MIDP
 * canvas, built on state inherited from FrameData (gameVars, host, tile and map tables).
 * moveActorX drives horizontal motion through accelerate, accelerateToMax or adjustSpeed.
 * moveTowardTarget steps an actor toward a point using computeVelocity and clamps it to its
 * hurtBox, and applyGravity moves it vertically in 1/64-pixel units. followCamera scrolls the view
 * origin held in shopInventory[0]. update() is the tick entry point: it dispatches on
 * animFrameIndex[0] to a multi-tick scene load (22), the play tick (7) or a message ticker (4).
 */
package dalvizo;

import game.Animation;
import game.GameConstants;
import game.GameState;
import game.Npc;
import game.Unit;

import javax.microedition.lcdui.Image;

/**
 * Holds the scroll state shared with followCamera; the movement helpers read and write Unit fields
 * in place and return nothing except moveTowardTarget.
 */
public class Assets extends FrameData {
	/**
	 * When true, update() skips the play tick and the gameVars[17]/[19] timer.
	 */
	public boolean paused = false;
	public Image[] frameImages = new Image[6];
	public int level = 0;
	/**
	 * followCamera reuses these: columns is the horizontal scroll step, rows the vertical step,
	 * score the last horizontal direction (4 or 8) and combo the last vertical one (2 or 1).
	 */
	int rows = 4, columns = 4, score = 0, combo = 0, drawOrder = 72;

	/**
	 * Starts from unit.x, updates velocity[0], then writes the clamped result to posX. Bits 0xC of
	 * rotation carry direction: 4 for leftward, 8 for rightward. The cast at the first test means
	 * the unit must be a GameState.
	 */
	private void moveActorX(Unit unit, int minX, int maxX) {
		unit.posX = unit.x;
		if (((GameState) unit).flags[10] && host.counters[6] != 2 && host.variant[4] == 0 && !host.flags[7]) {
			// With no direction yet, the sign of the current velocity picks one, so a moving unit
			// keeps slowing or speeding in its own direction.
			if ((unit.rotation & 0xC) == 0) {
				if (unit.velocity[0] > 0) {
					unit.rotation |= 8;
				} else if (unit.velocity[0] < 0) {
					unit.rotation |= 4;
				}
			}
			if ((unit.rotation & 0xC) != 0) {
				// Both levels below 1 select accelerate, which slows the unit toward zero;
				// otherwise accelerateToMax. gameVars[8] counts down so either runs on every
				// second call.
				if (getBestLevel(5, 1) < 1 && getBestLevel(6, 1) < 1) {
					gameVars[8] -= 1;
					if (gameVars[8] <= 0) {
						gameVars[8] = 2;
						accelerate(unit, unit.rotation & 0xC);
					}
				} else {
					gameVars[8] -= 1;
					if (gameVars[8] <= 0) {
						gameVars[8] = 2;
						accelerateToMax(unit, unit.rotation & 0xC);
					}
				}
			}
		} else {
			// Without flags[10] speed is set outright to the top speed in velocity[1], with the
			// sign of the direction bits.
			if ((unit.rotation & 0xC) == 4) {
				unit.velocity[0] = -unit.velocity[1];
			} else if ((unit.rotation & 0xC) == 8) {
				unit.velocity[0] = unit.velocity[1];
			} else {
				unit.velocity[0] = 0;
				host.rotation &= 3;
			}
			// gameVars[9] and gameVars[10] come from tile code 1 in applyTriggerFlags; this push
			// runs every call, since the counter resets to 1.
			if (gameVars[9] == 1 && !((GameState) unit).flags[9] && host.variant[5] == 0 && host.modes[0] != 20) {
				gameVars[8] -= 1;
				if (gameVars[8] <= 0) {
					gameVars[8] = 1;
					adjustSpeed(unit, gameVars[10]);
				}
			}
		}
		if (unit.velocity[0] != 0) {
			unit.posX += unit.velocity[0];
		}
		// minX is tested first, so if minX exceeds maxX the result ends at maxX.
		if (unit.posX <= minX) {
			unit.posX = minX;
		}
		if (unit.posX >= maxX) {
			unit.posX = maxX;
		}
	}

	/**
	 * Moves velocity one unit toward zero against the given direction and clears host.rotation's
	 * direction bits when it would cross zero. Example: direction 8, velocity 1 gives 0; velocity
	 * 0 gives -1, forced back to 0.
	 */
	private void accelerate(Unit unit, int direction) {
		unit.pathX[1] = 1;
		if (direction == 8) {
			unit.pathX[0] = -unit.pathX[1];
			unit.velocity[0] += unit.pathX[0];
			if (unit.velocity[0] < 0) {
				unit.velocity[0] = 0;
				host.rotation &= 3;
			}
		} else if (direction == 4) {
			unit.pathX[0] = unit.pathX[1];
			unit.velocity[0] += unit.pathX[0];
			if (unit.velocity[0] > 0) {
				unit.velocity[0] = 0;
				host.rotation &= 3;
			}
		}
	}

	/**
	 * Moves velocity one unit toward the direction, or five when the current velocity points the
	 * other way, capped at velocity[1]. Example: velocity -3, direction 8: 1 * -3 < 0 so the step
	 * is 5, giving 2, then capped if velocity[1] is below 2.
	 */
	private void accelerateToMax(Unit unit, int direction) {
		unit.pathX[1] = 1;
		if (direction == 8) {
			unit.pathX[0] = unit.pathX[1];
			if (unit.pathX[0] * unit.velocity[0] < 0) {
				unit.pathX[0] = 5;
			}
			unit.velocity[0] += unit.pathX[0];
			if (unit.velocity[0] > unit.velocity[1]) {
				unit.velocity[0] = unit.velocity[1];
			}
		} else if (direction == 4) {
			unit.pathX[0] = -unit.pathX[1];
			if (unit.pathX[0] * unit.velocity[0] < 0) {
				unit.pathX[0] = -5;
			}
			unit.velocity[0] += unit.pathX[0];
			if (unit.velocity[0] < -unit.velocity[1]) {
				unit.velocity[0] = -unit.velocity[1];
			}
		}
	}

	/**
	 * Resets gameVars[9], gameVars[11] and selectedIndex, then scans tileMetadata[tab] for codes;
	 * later codes overwrite selectedIndex, so the last one wins.
	 */
	private void applyTriggerFlags(int tab, int layer) {
		int locOfsX = 0;
		if (1 != 0) {
			gameVars[9] = 0;
			gameVars[11] = 0;
			selectedIndex = -1;
			for (locOfsX = 0; locOfsX < tileMetadata[tab].length; locOfsX++) {
				switch (tileMetadata[tab][locOfsX]) {
					case 5:
						selectedIndex = 0;
						break;
					case 4:
						selectedIndex = 2;
						break;
					case 3:
						selectedIndex = 1;
						break;
					case 2:
						gameVars[11] = 1;
						selectedIndex = 1;
						break;
					case 1:
						gameVars[9] = 1;
						// Code 1 takes the next entry as the push direction and skips past it, so
						// a code 1 needs a following entry in the table.
						gameVars[10] = tileMetadata[tab][++locOfsX];
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Direction 4 lowers velocity, 8 raises it: by 1 with no direction bits set, then recording
	 * the new sign in scale bits, or by 3 once moving. Example: bits 0, velocity 0, direction 8
	 * gives velocity 1 and scale |= 8.
	 */
	private void adjustSpeed(Unit unit, int direction) {
		if (direction == 4) {
			if ((unit.rotation & 0xC) == 0) {
				unit.velocity[0] -= 1;
				if (unit.velocity[0] > 0) {
					unit.scale |= 8;
				} else if (unit.velocity[0] < 0) {
					unit.scale |= 4;
				}
			} else if ((unit.rotation & 0xC) == 8) {
				unit.velocity[0] -= 3;
			} else {
				unit.velocity[0] -= 3;
			}
		} else if (direction == 8) {
			if ((unit.rotation & 0xC) == 0) {
				unit.velocity[0] += 1;
				if (unit.velocity[0] > 0) {
					unit.scale |= 8;
				} else if (unit.velocity[0] < 0) {
					unit.scale |= 4;
				}
			} else if ((unit.rotation & 0xC) == 4) {
				unit.velocity[0] += 3;
			} else {
				unit.velocity[0] += 3;
			}
		}
	}

	/**
	 * Returns {stepX, stepY, arrived}. An actor is idle when rotation is 0 and targetId is -1;
	 * idle actors decay speed by pathX[0], others ramp by pathX[0] up to velocity[1].
	 */
	public int[] moveTowardTarget(Animation actor) {
		int startX = actor.x, startY = actor.y, targetX = actor.quadInts[2], targetY = actor.quadInts[3];
		int[] flag = new int[] {0, 0, 0};
		if (actor.level <= 18 && actor.level >= 13) {
			actor.velocity[0] = actor.velocity[1];
		} else if (actor.rotation == 0 && actor.targetId == -1) {
			if (actor.velocity[0] >= 1) {
				actor.velocity[0] -= actor.pathX[0];
				if (actor.velocity[0] < 0) {
					actor.velocity[0] = 0;
				}
			} else {
				// An idle actor at speed below 1 creeps at 1 unless its level is 19–24 or 30–33,
				// which stop.
				if ((actor.level >= 19 && actor.level <= 24) || (actor.level >= 30 && actor.level <= 33)) {
					actor.velocity[0] = 0;
				} else {
					actor.velocity[0] = 1;
				}
			}
		} else {
			if (actor.velocity[0] < actor.velocity[1]) {
				actor.velocity[0] += actor.pathX[0];
				if (actor.velocity[0] > actor.velocity[1]) {
					actor.velocity[0] = actor.velocity[1];
				}
			}
		}
		// Only a targeted actor refreshes its heading; an idle one keeps the last heading while it
		// coasts.
		if (!(actor.rotation == 0 && actor.targetId == -1)) {
			actor.frameX = targetX - startX;
			actor.frameY = targetY - startY;
		}
		flag = computeVelocity((long) (actor.frameX), (long) (actor.frameY), (long) (actor.velocity[0]));
		int dx = -targetX + actor.posX, dy = -targetY + actor.posY;
		// Snaps to the target when the remaining distance is within one step. Example: from (0,0)
		// to (30,40) at speed 10 the distance is 50, so the step is (6,8).
		if ((dx * dx + dy * dy) <= (actor.velocity[0] * actor.velocity[0])) {
			flag[2] = 1;
			actor.posX = targetX;
			actor.posY = targetY;
		} else {
			actor.posX += flag[0];
			actor.posY += flag[1];
		}
		// Leaving the box in x [hurtBox[0], hurtBox[0]+hurtBox[2]] or y [hurtBox[1]-hurtBox[3],
		// hurtBox[1]] clamps and counts as arrival.
		if (actor.posX < actor.hurtBox[0]) {
			actor.posX = actor.hurtBox[0];
			flag[2] = 1;
		} else if (actor.posX > actor.hurtBox[0] + actor.hurtBox[2]) {
			actor.posX = actor.hurtBox[0] + actor.hurtBox[2];
			flag[2] = 1;
		}
		if (actor.posY > actor.hurtBox[1]) {
			actor.posY = actor.hurtBox[1];
			flag[2] = 1;
		} else if (actor.posY < actor.hurtBox[1] - actor.hurtBox[3]) {
			actor.posY = actor.hurtBox[1] - actor.hurtBox[3];
			flag[2] = 1;
		}
		actor.x = actor.posX;
		actor.y = actor.posY;
		if (actor.active) {
			flag[2] = 1;
		}
		// Arrival returns the actor to idle, so the next call takes the coasting branch; layer-1
		// actors also store the position in width/ox and depth/oy.
		if (flag[2] == 1) {
			if (actor.layer == 1) {
				actor.width = actor.ox = (actor.x = actor.posX);
				actor.depth = actor.oy = (actor.y = actor.posY);
			}
			actor.rotation = 0;
			actor.targetId = -1;
			actor.scale = actor.rotation;
		}
		return flag;
	}

	/**
	 * Scales (dx, dy) to length speed using intSqrt, with integer division truncating toward zero.
	 * A zero vector returns {0, 0, 1}.
	 */
	private int[] computeVelocity(long dx, long dy, long speed) {
		int[] flag = new int[] {0, 0, 0};
		int diagonalLen = intSqrt(dx * dx + dy * dy);
		if (diagonalLen == 0) {
			flag[2] = 1;
			return flag;
		}
		if (dy != 0) {
			flag[0] = (int) ((speed * dx) / diagonalLen);
		}
		if (dx != 0) {
			flag[1] = (int) ((speed * dy) / diagonalLen);
		}
		// Axis-aligned movement: full speed with the sign of the non-zero component
		if (dx == 0) {
			flag[0] = 0;
			// The mask and shift give -1 for a negative dy and 0 otherwise. Example: dy = -5,
			// speed 4 gives 4 + 8 * -1 = -4.
			flag[1] = (int) (speed + 2 * speed * ((dy & 0xFFFFFFFF80000000L) >> 31));
		}
		if (dy == 0) {
			flag[1] = 0;
			flag[0] = (int) (speed + 2 * speed * ((dx & 0xFFFFFFFF80000000L) >> 31));
		}
		return flag;
	}

	/**
	 * stepIndex is vertical speed in 1/64 pixels; >> 6 turns it into pixels. Without flags[5] it
	 * is -256, 4 pixels per tick, or 0 when flags[9] is set.
	 */
	private void applyGravity(Animation actor) {
		int i1 = 20;
		if (actor.flags[5]) {
			// A non-negative speed that the subtraction would take to zero or below is first reset
			// to 0, so the result is exactly -screenHeightFixed.
			if (actor.stepIndex >> 6 >= 0 && actor.stepIndex - actor.screenHeightFixed <= 0) {
				actor.stepIndex = 0;
			}
			actor.stepIndex = actor.stepIndex - actor.screenHeightFixed;
			if (actor.stepIndex < -actor.screenWidthFixed - i1) {
				actor.stepIndex = -actor.screenWidthFixed - i1;
			} else if (actor.stepIndex > actor.screenWidthFixed) {
				actor.stepIndex = actor.screenWidthFixed;
			}
		} else {
			if (actor.flags[9]) {
				actor.stepIndex = 0;
			} else {
				actor.stepIndex = -256;
			}
		}
		// host.counters[6] == 2 freezes vertical motion, as it also disables the acceleration mode
		// in moveActorX.
		if (host.counters[6] == 2) {
			actor.stepIndex = 0;
		}
		actor.posY += actor.stepIndex >> 6;
		// Only the bottom is limited, 20 pixels above worldHeight.
		if (actor.posY >= worldHeight - i1) {
			actor.posY = worldHeight - i1;
		}
	}

	/**
	 * Fills every cell of tileGroups[0] with -1; returns if that group is null.
	 */
	private void resetGrid() {
		if (tileGroups[0] == null) {
			return;
		}
		for (int i0 = 0; i0 < tileGroups[0].length; i0++) {
			for (int i1 = 0; i1 < tileGroups[0][i0].length; i1++) {
				tileGroups[0][i0][i1] = -1;
			}
		}
	}

	/**
	 * Scrolls a view 240 wide and 320 tall so the target stays 120 pixels from the side edges and
	 * 100 from the top and bottom. The result is always false.
	 */
	private boolean followCamera(Animation target, int minX, int minY, int maxX, int maxY) {
		boolean flagX = false, flagY = false;
		int moveX = 1, moveY = 1, offsetX = 120, offsetY = 100, fullLenX = 30;
		// The horizontal step grows by 1 per call up to 30 and restarts at 0 when the scroll
		// direction changes.
		if (columns < fullLenX) {
			columns += moveX;
			if (columns > fullLenX) {
				columns = fullLenX;
			}
		}
		rows = fullLenX;
		if (target != null) {
			if (target.x - offsetX < shopInventory[0][0]) {
				if (score != 4) {
					columns = 0;
				}
				shopInventory[0][0] -= columns;
				// Together with the check below, this always leaves the left edge at target.x -
				// 120, then at least 0. Example: target.x 500 gives 380.
				if (shopInventory[0][0] < target.x - offsetX) {
					shopInventory[0][0] = target.x - offsetX;
				}
				score = 4;
				if (target.x - offsetX < shopInventory[0][0]) {
					shopInventory[0][0] = target.x - offsetX;
				}
				if (shopInventory[0][0] < 0) {
					shopInventory[0][0] = 0;
				}
			} else if (target.x + offsetX > shopInventory[0][0] + 240) {
				if (score != 8) {
					columns = 0;
				}
				shopInventory[0][0] += columns;
				// Both checks set the left edge to target.x + 120 - 240, then keep the right edge
				// within worldWidth.
				if (shopInventory[0][0] + 240 > target.x + offsetX) {
					shopInventory[0][0] = target.x + offsetX - 240;
				}
				score = 8;
				if (target.x + offsetX > shopInventory[0][0] + 240) {
					shopInventory[0][0] = target.x + offsetX - 240;
				}
				if (shopInventory[0][0] + 240 > worldWidth) {
					shopInventory[0][0] = worldWidth - 240;
				}
			}
			// Vertical scrolling moves at most 30 per call and stops at the margin. Example:
			// origin 0, target.y 400 needs 180; it reaches it over six calls.
			if (target.y - offsetY < shopInventory[0][1]) {
				shopInventory[0][1] -= rows;
				if (shopInventory[0][1] < target.y - offsetY) {
					shopInventory[0][1] = target.y - offsetY;
				}
				combo = 2;
				if (shopInventory[0][1] < 0) {
					shopInventory[0][1] = 0;
				}
			} else if (target.y + offsetY > shopInventory[0][1] + 320) {
				shopInventory[0][1] += rows;
				if (shopInventory[0][1] + 320 > target.y + offsetY) {
					shopInventory[0][1] = target.y + offsetY - 320;
				}
				combo = 1;
				if (shopInventory[0][1] + 320 > worldHeight) {
					shopInventory[0][1] = worldHeight - 320;
				}
			}
		}
		return flagX | flagY;
	}

	/**
	 * Midpoint of entries 0 and 2 of the unit's current frameTable row.
	 */
	private int getItemValue(Unit unit) {
		return (frameTable[unit.spriteType][unit.animState][2] + frameTable[unit.spriteType][unit.animState][0]) >> 1;
	}

	/**
	 * Negated midpoint of entries 1 and 3. Example: 10 and 30 give -20.
	 */
	private int getFrameOffsetY(Unit unit) {
		return -((frameTable[unit.spriteType][unit.animState][3] + frameTable[unit.spriteType][unit.animState][1]) >> 1);
	}

	public void update() {
		// Case 22 loads a scene over several ticks, one step per tick, using buttonStates[0] as
		// the step counter. It runs steps 0, 1, 2, 3, then idles on 4 and finishes when the
		// counter reaches 5.
		switch (animFrameIndex[0]) {
			case 22:
				buttonStates[1] = 5;
				switch (buttonStates[0]) {
					case 1:
						this.resetHost();
						host.visible = false;
						// Clears the host's frame data and resets every part except 27–34.
						for (int i0 = 0; i0 < host.frameData.length; i0++) {
							host.rawData[i0] = 0;
							for (int i1 = 0; i1 < host.frameData[i0].length; i1++) {
								host.frameData[i0][i1][0] = 0;
							}
						}
						for (int i0 = 0; i0 < (host.parts.length); i0++) {
							if (i0 < 27 || i0 > 34) {
								setPart(host.parts[i0], 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1);
							}
						}
						// On success the trigger results are reset before handleBackKey, so it
						// always gets -1 there.
						if (fillSlots((byte) mapLayer, slotData[currentTab]) < 0) {
							handleBackKey(selectedIndex);
						} else {
							gameVars[9] = 0;
							gameVars[11] = 0;
							selectedIndex = -1;
							this.handleBackKey(selectedIndex);
						}
					break;
					case 0:
						if (gameVars[88] == 1) {
							gameVars[47] = -1;
							gameVars[88] = 0;
						}
						host.counters[8] = 0;
						host.counters[6] = 0;
						// hasChanged marks a tab switch, and tab 0 always counts as one; the sound
						// tab is swapped only when it differs.
						if (nextTab != currentTab) {
							hasChanged = true;
						} else {
							hasChanged = false;
						}
						if (nextTab == 0) {
							hasChanged = true;
							clearImage(rotationTable[13]);
							clearImage(rotationTable[15]);
							clearImage(rotationTable[17]);
							clearImage(rotationTable[19]);
							clearImage(rotationTable[22]);
							clearImage(rotationTable[25]);
							clearImage(rotationTable[30]);
							clearImage(rotationTable[34]);
						}
						if (soundTable[currentTab] != soundTable[nextTab]) {
							releaseTab(soundTable[currentTab]);
							applyTab(soundTable[nextTab]);
						}
						currentTab = nextTab;
						currentMusic = soundTable[currentTab];
						mapLayer = nextLayer;
						for (int i0 = 0; i0 < playerSprite.parts.length; i0++) {
							playerSprite.parts[i0][8] = 0;
						}
						int partAnim = 1;
						// mapData holds triples (x, y, type) in 20-pixel tiles with y negated.
						// Unknown types reuse the previous animation. Parts are indexed by the
						// triple's start offset, so parts 0, 3, 6… are used.
						for (int i0 = 0; i0 < mapData[currentTab][mapLayer].length; i0 += 3) {
							switch (mapData[currentTab][mapLayer][i0 + 2]) {
								case 1:
									partAnim = 21;
								break;
								case 2:
									partAnim = 20;
								break;
								case 3:
									partAnim = 18;
								break;
								case 4:
									partAnim = 19;
								break;
								default:
								break;
							}
							setPart(playerSprite.parts[i0], 45, mapData[currentTab][mapLayer][i0 + 0] * 20, -mapData[currentTab][mapLayer][i0 + 1] * 20, mapData[currentTab][mapLayer][i0 + 2], 1, 1, partAnim, -1, 0, 0, -1, 0, 1);
						}
						// Trigger flags are read before the layout is applied; the host's hurtBox
						// then covers the whole world, so moveTowardTarget keeps the host inside
						// it.
						applyTriggerFlags(currentTab, mapLayer);
						currentLayout = layoutIndex[currentTab][mapLayer];
						setSceneData(currentLayout);
						Animation.setSize(host, playerPosition[0], playerPosition[1], 0);
						setSize(0, worldWidth, worldHeight, 0);
						Animation.setQuad(host.hurtBox, 0, worldHeight, worldWidth, worldHeight);
						// Sets the view origin that followCamera scrolls.
						shopInventory[0] = computeStats(host);
						if (mapLayer == 0) {
							if (currentTab == 0) {
								lastPath = null;
								mapNames = null;
								equipmentSlots = new int[0];
								resetSession();
								resetCounters();
								resetCounters2();
								// On the first layer of tab 0, keyStates and screenShake choose
								// one of four setups; each of the first three also resets the same
								// part of the type-56 unit.
								if (keyStates[0] == 0) {
									host.counters[18] = 1;
									gameVars[40] = 10;
									gameVars[41] = 1;
									Animation.setSize(host, 360, 64, 0);
									gameVars[43] = 1;
									gameVars[47] = -1;
									setPart(findUnitByType(56).parts[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
								} else if (keyStates[1] == 0) {
									host.counters[18] = 0;
									gameVars[41] = 1;
									gameVars[43] = 2;
									gameVars[47] = -1;
									setPart(findUnitByType(56).parts[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
								} else if (screenShake < 3) {
									gameVars[41] = 1;
									gameVars[43] = 3;
									gameVars[89] = 1;
									host.counters[18] = 0;
									setPart(findUnitByType(56).parts[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
								} else {
									gameVars[43] = 0;
									gameVars[41] = 0;
								}
							} else {
								menuItems = null;
								resetStage();
							}
							setCameraBounds2();
						} else {
							menuItems = null;
						}
					break;
					case 2:
						if (!isSkillMenuOpen) {
							if (gameVars[21] == 1) {
								resetCounters3();
								gameVars[21] = 0;
							}
							setActorAction(currentTab, mapLayer, 0);
						}
					break;
					case 3:
						Object actor = null;
						// Clears frame data of the first six actors and recentres those on this
						// layer whose slots[4] is 0 or 2.
						for (int i0 = 0; i0 < 6; i0++) {
							actor = (Object) getActorAt((int) i0);
							if (actor != null) {
								for (int i1 = 0; i1 < ((Unit) actor).frameData.length; i1++) {
									if (((Unit) actor).frameData[i1] != null) {
										for (int i2 = 0; i2 < ((Unit) actor).frameData[i1].length; i2++) {
											((Unit) actor).frameData[i1][i2][0] = 0;
											((Unit) actor).rawData[i1] = 0;
										}
									}
								}
								if (((Unit) actor).slots[7] == mapLayer) {
									if (((Unit) actor).slots[4] == 0) {
										Animation.setSize((Unit) actor, worldWidth >> 1, worldHeight >> 1, 0);
									} else if (((Unit) actor).slots[4] == 2) {
										Animation.setSize((Unit) actor, worldWidth >> 1, worldHeight >> 1, 1);
									}
								}
							}
						}
					break;
					default:
					break;
				}
				// After the last step the counter returns to 0 and stats and equipment are
				// recomputed; defense and stage setup run only after a tab change.
				if (buttonStates[0] >= buttonStates[1]) {
					buttonStates[0] = 0;
					if (gameVars[83] == 0) {

					}
					if (currentTab == 0) {
						gameVars[83] = 0;
					}
					countReadyItems();
					applyPlayerStats();
					computeMaxStamina();
					applyEquipment();
					evaluateHost(host);
					clearRange(animFrameIndex, 7);
					clearRange(hitboxOffsets, 18);

					if (hasChanged) {
						applyDefenseBonus();
						directionIndex(stageNames[currentTab], -1, 0);
						hasChanged = false;
					}
				} else {
					buttonStates[0]++;
				}
			break;
			case 7:
				if (paused) {
					break;
				}
				// hitboxOffsets[0] == 18 runs the full world tick; other values only advance the
				// curve index and an oscillator.
				switch (hitboxOffsets[0]) {
					case 18: {
						this.updateParticles(selectedIndex);
						for (int i0 = 0; i0 < cameraFocus.parts.length; i0++) {
							updatePart(cameraFocus.parts[i0], 0, 0);
						}
						for (int i0 = 0; i0 < playerSprite.parts.length; i0++) {
							updatePart(playerSprite.parts[i0], 0, 0);
						}
						if (!isShopOpen) {
							if (host != null && host.kind == 0) {
								advanceAnimation((Unit) host);
							}
							for (int i0 = 0; i0 < host.parts.length; i0++) {
								updatePart(host.parts[i0], 0, 0);
							}
						}
						for (int i0 = 0; i0 < npcTemplates.length; i0++) {
							advanceAnimation(npcTemplates[i0]);
						}
						if (targetSprite != null) {
							for (int i0 = 0; i0 < targetSprite.parts.length; i0++) {
								updatePart(targetSprite.parts[i0], 0, 0);
							}
						}
						Object o = null;
						for (int i0 = 0; i0 < actorCount; i0++) {
							o = (Object) getActorAt(i0);
							Npc e = (Npc) (o);
							// NPCs of levels 13–39 update only on their own layer;
							// questRequirements needs a row for every level reached here.
							if (e != null && (e.level < 13 || e.level > 39 || e.slots[7] == mapLayer)) {
								advanceAnimation((Unit) o);
								updateAimPoint((Npc) e);
								updateNpc(e);
								for (int i1 = 1; i1 < e.parts.length; i1++) {
									updatePart(e.parts[i1], e.x, e.y);
								}
								switch (e.level) {
									case 13:
										if (e.rotation == 0 && e.targetId == -1) {
											if (questRequirements[e.level].length > 0) {
												setCameraBounds(e, questRequirements[e.level][0], questRequirements[e.level][1], 1);
											}
										} else {
											setCameraBounds(e, 13, 3, 3);
										}
									break;
									default:
										if (questRequirements[e.level].length > 0) {
											setCameraBounds(e, questRequirements[e.level][0], questRequirements[e.level][1], 1);
										}
									break;
								}
							}
						}
						if (menuItems != null) {
							for (int i0 = 0; i0 < menuItems.length; i0++) {
								if (menuItems[i0] != null) {
									advanceAnimation((Unit) menuItems[i0]);
									for (int i1 = 0; i1 < menuItems[i0].parts.length; i1++) {
										updatePart(menuItems[i0].parts[i1], menuItems[i0].x, menuItems[i0].y);
									}
								}
							}
						}
						if (bossSprite != null) {
							updatePart(bossSprite.parts[0], bossSprite.x, bossSprite.y);
						}
						if (shadowSprite != null) {
							updatePart(shadowSprite.parts[0], shadowSprite.x, shadowSprite.y);
						}
						// With flags[10] the direction bits clear once the host stops. Otherwise
						// velocity is zeroed in the cases tested, and the bits clear when
						// gameVars[27] is 0.
						if (host.counters[6] != 2) {
							if (!host.flags[7]) {
								if (host.flags[10]) {
									if (host.velocity[0] == 0) {
										host.rotation &= 3;
									}
								} else {
									if ((host.rotation & 0xC) == 4 && host.velocity[0] >= 0) {
										host.velocity[0] = 0;
									} else if ((host.rotation & 0xC) == 8 && host.velocity[1] <= 0) {
										host.velocity[0] = 0;
									}
									if (gameVars[27] == 0) {
										host.rotation &= 3;
									}
								}
							}
							host.scale = host.rotation;
						}
						break;
					}
					default:
						// gameVars[4] stops at the last index of levelCurves.
						if ((gameVars[4] + (1)) < (GameConstants.levelCurves.length)) {
							gameVars[4] += (1);
						}
						for (int i0 = 0; i0 < cameraFocus.parts.length; i0++) {
							updatePart(cameraFocus.parts[i0], 0, 0);
						}
						// Swings between -20 and 20 in steps of 8. Example: 16 becomes 24, is held
						// at 20, and the direction flips.
						gameVars[37] += 8 * gameVars[38];
						if (gameVars[38] > 0 && gameVars[37] >= 20) {
							gameVars[37] = 20;
							gameVars[38] = (0) - 1;
						} else if (gameVars[38] < 0 && gameVars[37] <= (0) - 20) {
							gameVars[37] = (0) - 20;
							gameVars[38] = 1;
						}
					break;
				}
			break;
			case 4:
				if (buttonStates[0] >= buttonStates[1]) {
					if ((gameVars[4] + (1)) < (GameConstants.levelCurves.length)) {
						gameVars[4] += (1);
					}
					for (int i0 = 0; i0 < cameraFocus.parts.length; i0++) {
						updatePart(cameraFocus.parts[i0], 0, 0);
					}
					if (currentMessage != null) {
						// Scrolls the message left 3 pixels per tick until it has fully left, then
						// restarts at x 246.
						if (gameVars[60] > -GameConstants.smallFont.stringWidth(currentMessage)) {
							gameVars[60] -= (3);
						} else {
							gameVars[60] = 246;
						}
					}
				}
			break;
			default:
			break;
		}
		// A negative gameVars[17] disables the timer. Otherwise it counts up to gameVars[18], then
		// gameVars[19] counts up to gameVars[20].
		if (!paused && gameVars[17] >= 0) {
			if (gameVars[17] < gameVars[18]) {
				gameVars[17]++;
			} else {
				if (gameVars[19] < gameVars[20]) {
					gameVars[19]++;
				}
			}
		}
	}
}
