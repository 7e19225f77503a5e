/*
 * Per-frame movement, view scrolling and scene-state logic for a level-based game drawn on a MIDP
 * canvas, built on state inherited from FrameData (tileMetadata, player, tile and map tables).
 * moveActorX drives horizontal motion through accelerate, accelerateToMax or adjustSpeed.
 * moveTowardTarget steps an actor toward a point using computeVelocity and clamps it to its
 * hurtBox, and applyGravity moves it vertically in 1/64-pixel units. followCamera scrolls the view
 * origin held in cameraOffset[0]. update() is the tick entry point: it first runs
 * updateStateMachine (input, screen logic and the play tick), then dispatches on
 * animFrameIndex[0] to a multi-tick scene load (22), the animation tick (7) or a message ticker (4).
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
	 * followCamera reuses these: columns is the horizontal scroll step, rows the vertical step,
	 * score the last horizontal direction (4 or 8) and combo the last vertical one (2 or 1).
	 * rows and columns are declared in Assets.java.
	 */
	int score = 0, combo = 0, drawOrder = 72;
	/**
	 * Top-left corner of the 240x320 view in world pixels, in cameraOffset[0][0] and [0][1];
	 * followCamera scrolls it and loadMapData gives each map a fresh one.
	 */
	int[][] cameraOffset = new int[1][2];
	/**
	 * Room of the current stage (stageIndex) the player is in; NPCs with slots[7] equal to it are
	 * updated.
	 */
	int mapLayer = 0;
	/**
	 * Stage and room that screen 22 loads next; the player is placed at playerPosition.
	 */
	int nextTab = 0, targetRoom = 0;
	/**
	 * Image set of the current stage, soundTable[stageIndex].
	 */
	int sceneryStage = 0;

	/**
	 * Starts from unit.x, updates velocity[0], then writes the clamped result to width. Bits 0xC of
	 * rotation carry direction: 4 for leftward, 8 for rightward. The cast at the first test means
	 * the unit must be a GameState.
	 */
	private void moveActorX(Unit unit, int minX, int maxX) {
		unit.width = unit.x;
		if (((GameState) unit).flags[10] && player.counters[6] != 2 && player.itemCounts[4] == 0 && !player.flags[7]) {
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
				// otherwise accelerateToMax. tileMetadata[8] counts down so either runs on every
				// second call.
				if (getBestLevel(5, 1) < 1 && getBestLevel(6, 1) < 1) {
					tileMetadata[8] -= 1;
					if (tileMetadata[8] <= 0) {
						tileMetadata[8] = 2;
						accelerate(unit, unit.rotation & 0xC);
					}
				} else {
					tileMetadata[8] -= 1;
					if (tileMetadata[8] <= 0) {
						tileMetadata[8] = 2;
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
				player.rotation &= 3;
			}
			// tileMetadata[9] and tileMetadata[10] come from tile code 1 in applyTriggerFlags; this push
			// runs every call, since the counter resets to 1.
			if (tileMetadata[9] == 1 && !((GameState) unit).flags[9] && player.itemCounts[5] == 0 && player.directionBytes[0] != 20) {
				tileMetadata[8] -= 1;
				if (tileMetadata[8] <= 0) {
					tileMetadata[8] = 1;
					adjustSpeed(unit, tileMetadata[10]);
				}
			}
		}
		if (unit.velocity[0] != 0) {
			unit.width += unit.velocity[0];
		}
		// minX is tested first, so if minX exceeds maxX the result ends at maxX.
		if (unit.width <= minX) {
			unit.width = minX;
		}
		if (unit.width >= maxX) {
			unit.width = maxX;
		}
	}

	/**
	 * Moves velocity one unit toward zero against the given direction and clears player.rotation's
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
				player.rotation &= 3;
			}
		} else if (direction == 4) {
			unit.pathX[0] = unit.pathX[1];
			unit.velocity[0] += unit.pathX[0];
			if (unit.velocity[0] > 0) {
				unit.velocity[0] = 0;
				player.rotation &= 3;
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
	 * Resets tileMetadata[9], tileMetadata[11] and selectedIndex, then scans buffTable[tab] for codes;
	 * later codes overwrite selectedIndex, so the last one wins.
	 */
	private void applyTriggerFlags(int tab, int layer) {
		int locOfsX = 0;
		if (1 != 0) {
			tileMetadata[9] = 0;
			tileMetadata[11] = 0;
			selectedIndex = -1;
			for (locOfsX = 0; locOfsX < buffTable[tab].length; locOfsX++) {
				switch (buffTable[tab][locOfsX]) {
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
						tileMetadata[11] = 1;
						selectedIndex = 1;
						break;
					case 1:
						tileMetadata[9] = 1;
						// Code 1 takes the next entry as the push direction and skips past it, so
						// a code 1 needs a following entry in the table.
						tileMetadata[10] = buffTable[tab][++locOfsX];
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
		if (actor.bonus <= 18 && actor.bonus >= 13) {
			actor.velocity[0] = actor.velocity[1];
		} else if (actor.rotation == 0 && actor.targetId == -1) {
			if (actor.velocity[0] >= 1) {
				actor.velocity[0] -= actor.pathX[0];
				if (actor.velocity[0] < 0) {
					actor.velocity[0] = 0;
				}
			} else {
				// An idle actor at speed below 1 creeps at 1 unless its bonus is 19–24 or 30–33,
				// which stop.
				if ((actor.bonus >= 19 && actor.bonus <= 24) || (actor.bonus >= 30 && actor.bonus <= 33)) {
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
		int dx = -targetX + actor.width, dy = -targetY + actor.height;
		// Snaps to the target when the remaining distance is within one step. Example: from (0,0)
		// to (30,40) at speed 10 the distance is 50, so the step is (6,8).
		if ((dx * dx + dy * dy) <= (actor.velocity[0] * actor.velocity[0])) {
			flag[2] = 1;
			actor.width = targetX;
			actor.height = targetY;
		} else {
			actor.width += flag[0];
			actor.height += flag[1];
		}
		// Leaving the box in x [hurtBox[0], hurtBox[0]+hurtBox[2]] or y [hurtBox[1]-hurtBox[3],
		// hurtBox[1]] clamps and counts as arrival.
		if (actor.width < actor.hurtBox[0]) {
			actor.width = actor.hurtBox[0];
			flag[2] = 1;
		} else if (actor.width > actor.hurtBox[0] + actor.hurtBox[2]) {
			actor.width = actor.hurtBox[0] + actor.hurtBox[2];
			flag[2] = 1;
		}
		if (actor.height > actor.hurtBox[1]) {
			actor.height = actor.hurtBox[1];
			flag[2] = 1;
		} else if (actor.height < actor.hurtBox[1] - actor.hurtBox[3]) {
			actor.height = actor.hurtBox[1] - actor.hurtBox[3];
			flag[2] = 1;
		}
		actor.x = actor.width;
		actor.y = actor.height;
		if (actor.active) {
			flag[2] = 1;
		}
		// Arrival returns the actor to idle, so the next call takes the coasting branch; layer-1
		// actors also store the position in width/ox and depth/oy.
		if (flag[2] == 1) {
			if (actor.layer == 1) {
				actor.width = actor.ox = (actor.x = actor.width);
				actor.depth = actor.oy = (actor.y = actor.height);
			}
			actor.rotation = 0;
			actor.targetId = -1;
			actor.scale = actor.rotation;
		}
		return flag;
	}

	/**
	 * Scales (dx, dy) to length speed using isqrt, with integer division truncating toward zero.
	 * A zero vector returns {0, 0, 1}.
	 */
	private int[] computeVelocity(long dx, long dy, long speed) {
		int[] flag = new int[] {0, 0, 0};
		int diagonalLen = isqrt(dx * dx + dy * dy);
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
	 * level is vertical speed in 1/64 pixels; >> 6 turns it into pixels. Without flags[5] it
	 * is -256, 4 pixels per tick, or 0 when flags[9] is set.
	 */
	private void applyGravity(Animation actor) {
		int i1 = 20;
		if (actor.flags[5]) {
			// A non-negative speed that the subtraction would take to zero or below is first reset
			// to 0, so the result is exactly -screenHeightFixed.
			if (actor.level >> 6 >= 0 && actor.level - actor.screenHeightFixed <= 0) {
				actor.level = 0;
			}
			actor.level = actor.level - actor.screenHeightFixed;
			if (actor.level < -actor.screenWidthFixed - i1) {
				actor.level = -actor.screenWidthFixed - i1;
			} else if (actor.level > actor.screenWidthFixed) {
				actor.level = actor.screenWidthFixed;
			}
		} else {
			if (actor.flags[9]) {
				actor.level = 0;
			} else {
				actor.level = -256;
			}
		}
		// player.counters[6] == 2 freezes vertical motion, as it also disables the acceleration mode
		// in moveActorX.
		if (player.counters[6] == 2) {
			actor.level = 0;
		}
		actor.height += actor.level >> 6;
		// Only the bottom is limited, 20 pixels above mapHeight.
		if (actor.height >= mapHeight - i1) {
			actor.height = mapHeight - i1;
		}
	}

	/**
	 * Fills every cell of tileSheets[0] with -1; returns if that group is null.
	 */
	private void resetGrid() {
		if (tileSheets[0] == null) {
			return;
		}
		for (int i0 = 0; i0 < tileSheets[0].length; i0++) {
			for (int i1 = 0; i1 < tileSheets[0][i0].length; i1++) {
				tileSheets[0][i0][i1] = -1;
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
			if (target.x - offsetX < cameraOffset[0][0]) {
				if (score != 4) {
					columns = 0;
				}
				cameraOffset[0][0] -= columns;
				// Together with the check below, this always leaves the left edge at target.x -
				// 120, then at least 0. Example: target.x 500 gives 380.
				if (cameraOffset[0][0] < target.x - offsetX) {
					cameraOffset[0][0] = target.x - offsetX;
				}
				score = 4;
				if (target.x - offsetX < cameraOffset[0][0]) {
					cameraOffset[0][0] = target.x - offsetX;
				}
				if (cameraOffset[0][0] < 0) {
					cameraOffset[0][0] = 0;
				}
			} else if (target.x + offsetX > cameraOffset[0][0] + 240) {
				if (score != 8) {
					columns = 0;
				}
				cameraOffset[0][0] += columns;
				// Both checks set the left edge to target.x + 120 - 240, then keep the right edge
				// within mapWidth.
				if (cameraOffset[0][0] + 240 > target.x + offsetX) {
					cameraOffset[0][0] = target.x + offsetX - 240;
				}
				score = 8;
				if (target.x + offsetX > cameraOffset[0][0] + 240) {
					cameraOffset[0][0] = target.x + offsetX - 240;
				}
				if (cameraOffset[0][0] + 240 > mapWidth) {
					cameraOffset[0][0] = mapWidth - 240;
				}
			}
			// Vertical scrolling moves at most 30 per call and stops at the margin. Example:
			// origin 0, target.y 400 needs 180; it reaches it over six calls.
			if (target.y - offsetY < cameraOffset[0][1]) {
				cameraOffset[0][1] -= rows;
				if (cameraOffset[0][1] < target.y - offsetY) {
					cameraOffset[0][1] = target.y - offsetY;
				}
				combo = 2;
				if (cameraOffset[0][1] < 0) {
					cameraOffset[0][1] = 0;
				}
			} else if (target.y + offsetY > cameraOffset[0][1] + 320) {
				cameraOffset[0][1] += rows;
				if (cameraOffset[0][1] + 320 > target.y + offsetY) {
					cameraOffset[0][1] = target.y + offsetY - 320;
				}
				combo = 1;
				if (cameraOffset[0][1] + 320 > mapHeight) {
					cameraOffset[0][1] = mapHeight - 320;
				}
			}
		}
		return flagX | flagY;
	}

	/**
	 * Midpoint of entries 0 and 2 of the unit's current bodyRects row.
	 */
	private int getFrameCenterX(Unit unit) {
		return (bodyRects[unit.spriteType][unit.animState][2] + bodyRects[unit.spriteType][unit.animState][0]) >> 1;
	}

	/**
	 * Negated midpoint of entries 1 and 3. Example: 10 and 30 give -20.
	 */
	private int getFrameOffsetY(Unit unit) {
		return -((bodyRects[unit.spriteType][unit.animState][3] + bodyRects[unit.spriteType][unit.animState][1]) >> 1);
	}

	public void update() {
		// Input, the screen logic and, in screen 7 / sub-screen 18, the play tick (updateOverlay)
		// run first; the animation and scene-load work below then sees this tick's results.
		updateStateMachine();
		// Case 22 loads a scene over several ticks, one step per tick, using keyRepeatCounter[0] as
		// the step counter. It runs steps 0, 1, 2, 3, then idles on 4 and finishes when the
		// counter reaches 5.
		switch (animFrameIndex[0]) {
			case 22:
				keyRepeatCounter[1] = 5;
				switch (keyRepeatCounter[0]) {
					case 1:
						this.verifyPlayer();
						player.visible = false;
						// Clears the player's frame data and resets every part except 27–34.
						for (int i0 = 0; i0 < player.spriteSize.length; i0++) {
							player.rawData[i0] = 0;
							for (int i1 = 0; i1 < player.spriteSize[i0].length; i1++) {
								player.spriteSize[i0][i1][0] = 0;
							}
						}
						for (int i0 = 0; i0 < (player.tileMap.length); i0++) {
							if (i0 < 27 || i0 > 34) {
								initActor(player.tileMap[i0], 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1);
							}
						}
						// On success the trigger results are reset before spawnParticles, so it
						// always gets -1 there.
						if (indexOfByte((byte) mapLayer, itemSlots[stageIndex]) < 0) {
							spawnParticles(selectedIndex);
						} else {
							tileMetadata[9] = 0;
							tileMetadata[11] = 0;
							selectedIndex = -1;
							this.spawnParticles(selectedIndex);
						}
					break;
					case 0:
						if (tileMetadata[88] == 1) {
							tileMetadata[47] = -1;
							tileMetadata[88] = 0;
						}
						player.counters[8] = 0;
						player.counters[6] = 0;
						// hasChanged marks a tab switch, and tab 0 always counts as one; the sound
						// tab is swapped only when it differs.
						if (nextTab != stageIndex) {
							hasChanged = true;
						} else {
							hasChanged = false;
						}
						if (nextTab == 0) {
							hasChanged = true;
							clearImage(levelBonus[13]);
							clearImage(levelBonus[15]);
							clearImage(levelBonus[17]);
							clearImage(levelBonus[19]);
							clearImage(levelBonus[22]);
							clearImage(levelBonus[25]);
							clearImage(levelBonus[30]);
							clearImage(levelBonus[34]);
						}
						if (soundTable[stageIndex] != soundTable[nextTab]) {
							releaseStageImages(soundTable[stageIndex]);
							loadStageImages(soundTable[nextTab]);
						}
						stageIndex = nextTab;
						sceneryStage = soundTable[stageIndex];
						mapLayer = targetRoom;
						for (int i0 = 0; i0 < playerSprite.tileMap.length; i0++) {
							playerSprite.tileMap[i0][8] = 0;
						}
						int partAnim = 1;
						// mapData holds triples (x, y, type) in 20-pixel tiles with y negated.
						// Unknown types reuse the previous animation. Parts are indexed by the
						// triple's start offset, so tileMap 0, 3, 6… are used.
						for (int i0 = 0; i0 < mapData[stageIndex][mapLayer].length; i0 += 3) {
							switch (mapData[stageIndex][mapLayer][i0 + 2]) {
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
							initActor(playerSprite.tileMap[i0], 45, mapData[stageIndex][mapLayer][i0 + 0] * 20, -mapData[stageIndex][mapLayer][i0 + 1] * 20, mapData[stageIndex][mapLayer][i0 + 2], 1, 1, partAnim, -1, 0, 0, -1, 0, 1);
						}
						// Trigger flags are read before the layout is applied; the player's hurtBox
						// then covers the whole world, so moveTowardTarget keeps the player inside
						// it.
						applyTriggerFlags(stageIndex, mapLayer);
						currentMapId = tileGroups[stageIndex][mapLayer];
						loadMapData(currentMapId);
						Animation.setSize(player, playerPosition[0], playerPosition[1], 0);
						setCameraBounds(0, mapWidth, mapHeight, 0);
						Animation.setQuad(player.hurtBox, 0, mapHeight, mapWidth, mapHeight);
						// Sets the view origin that followCamera scrolls.
						cameraOffset[0] = computeCamera(player);
						if (mapLayer == 0) {
							if (stageIndex == 0) {
								lineOffsets = null;
								mapNames = null;
								equipmentSlots = new int[0];
								createSprites();
								resetCounters();
								resetAllCooldowns();
								// On the first layer of tab 0, keyStates and screenShake choose
								// one of four setups; each of the first three also resets the same
								// part of the type-56 unit.
								if (keyStates[0] == 0) {
									player.counters[18] = 1;
									tileMetadata[40] = 10;
									tileMetadata[41] = 1;
									Animation.setSize(player, 360, 64, 0);
									tileMetadata[43] = 1;
									tileMetadata[47] = -1;
									initActor(findUnitByType(56).tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
								} else if (keyStates[1] == 0) {
									player.counters[18] = 0;
									tileMetadata[41] = 1;
									tileMetadata[43] = 2;
									tileMetadata[47] = -1;
									initActor(findUnitByType(56).tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
								} else if (screenShake < 3) {
									tileMetadata[41] = 1;
									tileMetadata[43] = 3;
									tileMetadata[89] = 1;
									player.counters[18] = 0;
									initActor(findUnitByType(56).tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
								} else {
									tileMetadata[43] = 0;
									tileMetadata[41] = 0;
								}
							} else {
								menuItems = null;
								buildSprites();
							}
							drawEffects();
						} else {
							menuItems = null;
						}
					break;
					case 2:
						if (!isSkillMenuOpen) {
							if (tileMetadata[21] == 1) {
								resetAllCooldowns();
								tileMetadata[21] = 0;
							}
							spawnDrops(stageIndex, mapLayer, 0);
						}
					break;
					case 3:
						Object actor = null;
						// Clears frame data of the first six actors and recentres those on this
						// layer whose slots[4] is 0 or 2.
						for (int i0 = 0; i0 < 6; i0++) {
							actor = (Object) getActorAt((int) i0);
							if (actor != null) {
								for (int i1 = 0; i1 < ((Npc) actor).spriteSize.length; i1++) {
									if (((Npc) actor).spriteSize[i1] != null) {
										for (int i2 = 0; i2 < ((Npc) actor).spriteSize[i1].length; i2++) {
											((Npc) actor).spriteSize[i1][i2][0] = 0;
											((Npc) actor).rawData[i1] = 0;
										}
									}
								}
								if (((Npc) actor).slots[7] == mapLayer) {
									if (((Npc) actor).slots[4] == 0) {
										Animation.setSize((Unit) actor, mapWidth >> 1, mapHeight >> 1, 0);
									} else if (((Npc) actor).slots[4] == 2) {
										Animation.setSize((Unit) actor, mapWidth >> 1, mapHeight >> 1, 1);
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
				if (keyRepeatCounter[0] >= keyRepeatCounter[1]) {
					keyRepeatCounter[0] = 0;
					if (tileMetadata[83] == 0) {

					}
					if (stageIndex == 0) {
						tileMetadata[83] = 0;
					}
					countReadyItemsInit();
					applyPlayerStats();
					computeMaxStamina();
					applyEquipment();
					computeStats(player);
					pushByte(animFrameIndex, 7);
					pushByte(hitboxOffsets, 18);

					if (hasChanged) {
						applyDefenseBonus();
						loadSound(areaMusicIndex[stageIndex], -1, 0);
						hasChanged = false;
					}
				} else {
					keyRepeatCounter[0]++;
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
						for (int i0 = 0; i0 < cameraFocus.tileMap.length; i0++) {
							advanceFrameState(cameraFocus.tileMap[i0], 0, 0);
						}
						for (int i0 = 0; i0 < playerSprite.tileMap.length; i0++) {
							advanceFrameState(playerSprite.tileMap[i0], 0, 0);
						}
						if (!isShopOpen) {
							if (player != null && player.bonus == 0) {
								advanceAnimation((Unit) player);
							}
							for (int i0 = 0; i0 < player.tileMap.length; i0++) {
								advanceFrameState(player.tileMap[i0], 0, 0);
							}
						}
						for (int i0 = 0; i0 < npcTemplates.length; i0++) {
							advanceAnimation(npcTemplates[i0]);
						}
						if (targetSprite != null) {
							for (int i0 = 0; i0 < targetSprite.tileMap.length; i0++) {
								advanceFrameState(targetSprite.tileMap[i0], 0, 0);
							}
						}
						Object o = null;
						for (int i0 = 0; i0 < activeCount; i0++) {
							o = (Object) getActorAt(i0);
							Npc e = (Npc) (o);
							// NPCs of levels 13–39 update only on their own layer;
							// questRequirements needs a row for every bonus reached here.
							if (e != null && (e.bonus < 13 || e.bonus > 39 || e.slots[7] == mapLayer)) {
								advanceAnimation((Unit) o);
								updateAimPoint((Npc) e);
								updateActorState(e);
								for (int i1 = 1; i1 < e.tileMap.length; i1++) {
									advanceFrameState(e.tileMap[i1], e.x, e.y);
								}
								switch (e.bonus) {
									case 13:
										if (e.rotation == 0 && e.targetId == -1) {
											if (questRequirements[e.bonus].length > 0) {
												playFrame(e, questRequirements[e.bonus][0], questRequirements[e.bonus][1], 1);
											}
										} else {
											playFrame(e, 13, 3, 3);
										}
									break;
									default:
										if (questRequirements[e.bonus].length > 0) {
											playFrame(e, questRequirements[e.bonus][0], questRequirements[e.bonus][1], 1);
										}
									break;
								}
							}
						}
						if (menuItems != null) {
							for (int i0 = 0; i0 < menuItems.length; i0++) {
								if (menuItems[i0] != null) {
									advanceAnimation((Unit) menuItems[i0]);
									for (int i1 = 0; i1 < menuItems[i0].tileMap.length; i1++) {
										advanceFrameState(menuItems[i0].tileMap[i1], menuItems[i0].x, menuItems[i0].y);
									}
								}
							}
						}
						if (bossSprite != null) {
							advanceFrameState(bossSprite.tileMap[0], bossSprite.x, bossSprite.y);
						}
						if (shadowSprite != null) {
							advanceFrameState(shadowSprite.tileMap[0], shadowSprite.x, shadowSprite.y);
						}
						// With flags[10] the direction bits clear once the player stops. Otherwise
						// velocity is zeroed in the cases tested, and the bits clear when
						// tileMetadata[27] is 0.
						if (player.counters[6] != 2) {
							if (!player.flags[7]) {
								if (player.flags[10]) {
									if (player.velocity[0] == 0) {
										player.rotation &= 3;
									}
								} else {
									if ((player.rotation & 0xC) == 4 && player.velocity[0] >= 0) {
										player.velocity[0] = 0;
									} else if ((player.rotation & 0xC) == 8 && player.velocity[1] <= 0) {
										player.velocity[0] = 0;
									}
									if (tileMetadata[27] == 0) {
										player.rotation &= 3;
									}
								}
							}
							player.scale = player.rotation;
						}
						break;
					}
					default:
						// tileMetadata[4] stops at the last index of colors.
						if ((tileMetadata[4] + (1)) < (GameConstants.colors.length)) {
							tileMetadata[4] += (1);
						}
						for (int i0 = 0; i0 < cameraFocus.tileMap.length; i0++) {
							advanceFrameState(cameraFocus.tileMap[i0], 0, 0);
						}
						// Swings between -20 and 20 in steps of 8. Example: 16 becomes 24, is held
						// at 20, and the direction flips.
						tileMetadata[37] += 8 * tileMetadata[38];
						if (tileMetadata[38] > 0 && tileMetadata[37] >= 20) {
							tileMetadata[37] = 20;
							tileMetadata[38] = (0) - 1;
						} else if (tileMetadata[38] < 0 && tileMetadata[37] <= (0) - 20) {
							tileMetadata[37] = (0) - 20;
							tileMetadata[38] = 1;
						}
					break;
				}
			break;
			case 4:
				if (keyRepeatCounter[0] >= keyRepeatCounter[1]) {
					if ((tileMetadata[4] + (1)) < (GameConstants.colors.length)) {
						tileMetadata[4] += (1);
					}
					for (int i0 = 0; i0 < cameraFocus.tileMap.length; i0++) {
						advanceFrameState(cameraFocus.tileMap[i0], 0, 0);
					}
					if (currentMessage != null) {
						// Scrolls the message left 3 pixels per tick until it has fully left, then
						// restarts at x 246.
						if (tileMetadata[60] > -GameConstants.smallFont.stringWidth(currentMessage)) {
							tileMetadata[60] -= (3);
						} else {
							tileMetadata[60] = 246;
						}
					}
				}
			break;
			default:
			break;
		}
		// A negative tileMetadata[17] disables the timer. Otherwise it counts up to tileMetadata[18], then
		// tileMetadata[19] counts up to tileMetadata[20].
		if (!paused && tileMetadata[17] >= 0) {
			if (tileMetadata[17] < tileMetadata[18]) {
				tileMetadata[17]++;
			} else {
				if (tileMetadata[19] < tileMetadata[20]) {
					tileMetadata[19]++;
				}
			}
		}
	}
}
