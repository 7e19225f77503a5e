/*
 * Drives per-frame behaviour for an animated scene on top of FrameData's shared state: the player,
 * the current target (bossSprite), lookup tables such as monsterStats, bulletPaths and bodyRects,
 * and the screen number animFrameIndex. render is the public entry the canvas paints with; it draws
 * the scene only when animFrameIndex[0] is 7 and paused is false,
 * and it always renders. spawnUnits fills free slots in an animation's spriteSize for its current
 * action. It copies team, positions and table values into each slot and advances rawData and
 * speedIndex, so later calls carry on with the same batch. findTarget tests one animation against
 * the player's aiming line. updatePlayerState moves the player's direction state on from the
 * rotation bits, counters, flags and the one-shot hitFlag.
 */
package dalvizo;
import game.Animation;
import game.Npc;
import game.Unit;

public class Assets extends FrameData {
	// paused (declared in Assets.6): while true, render skips drawScene in screen 7 but still
	// calls renderScene, so the last scene keeps being rendered. hitFlag (declared in Assets.4):
	// one-shot signal read by updatePlayerState; it is cleared there only when isSkillMenuOpen is
	// false, so a hit seen during a reset stays pending for a later call.

	/**
	 * Starts the next batch of frame entries for the animation's current action
	 * and sets each new entry up according to the action type.
	 */
	private void spawnUnits(Animation animation) {
		// The action index comes from delayTimer and picks the row of rawData, spriteSize and
		// monsterStats used for the rest of the method.
		int currentAction = animation.delayTimer;
		// visible works as a trigger: without it nothing spawns, and the last line clears it after
		// every spawning pass, so each arming of visible yields at most one batch.
		if (!animation.visible) {
			return;
		}
		// created counts the entries claimed in this call and is capped by monsterStats[a][0];
		// offsetGroup picks the row of bulletPaths for the patterned actions.
		int created = 0;
		int offsetGroup = 0;
		// rawData[a] is the running count of entries spawned for this action and is capped by
		// monsterStats[a][1]; an action with no spriteSize never spawns.
		if (animation.rawData[currentAction] < monsterStats[currentAction][1]
				&& animation.spriteSize[currentAction] != null) {
			// A batch starts only when the running count is a multiple of monsterStats[a][0]. With
			// a batch size of 4, counts 0, 4 and 8 pass while 5 does not; each claimed entry adds
			// one to rawData, so a full batch lands the count on the next multiple again.
			if (animation.rawData[currentAction] % monsterStats[currentAction][0] == 0) {
				// The scan starts at speedIndex times the stride monsterStats[a][9] and steps by
				// that stride: with speedIndex 2 and stride 3 it visits entries 6, 9, 12 and so
				// on.
				int speed = animation.speedIndex * monsterStats[currentAction][9];
				int baseIndex = speed;
				int[] baseSpawn = animation.spriteSize[currentAction][0];
				for (int i = baseIndex; i < animation.spriteSize[currentAction].length; i += monsterStats[currentAction][9]) {
					int[] f = animation.spriteSize[currentAction][i];
					// Only free entries (f[0] == 0) are claimed; busy ones are skipped but still
					// use up a step of the scan.
					if (f[0] == 0) {
						if (created < monsterStats[currentAction][0]) {
							++created;
							animation.rawData[currentAction]++;
							// Generic setup shared by every action: mark the entry in use, put
							// both position pairs at the animation's first matrix point, copy its
							// team and take f[18] from monsterStats[a][10]. The branches below
							// overwrite parts of this.
							f[0] = 1;
							f[3] = f[1] = animation.matrix[0][0];
							f[4] = f[2] = animation.matrix[0][1];
							f[5] = animation.team;
							f[6] = 0;
							f[8] = 0;
							f[10] = 10;
							f[13] = -1;
							f[12] = 1;
							f[17] = 0;
							f[18] = monsterStats[currentAction][10];
							// Actions 0 to 20 share one setup aimed at the target. Higher actions
							// go through the two switches below, and an action that matches no
							// case keeps only the generic setup.
							if (currentAction <= 20) {
								// Runs once per claimed entry, so a batch of n entries makes n
								// setSize calls on the player's first tile map.
								initActor(this.player.tileMap[0], 40, animation.matrix[0][0], animation.matrix[0][1],
										this.player.team, 1, 1, 3 + this.player.counters[12] - 1, -1, 1, 1, -1, 1, 1);
								// When counters[10] is at least 10, counters[12] is copied into
								// counters[17] and counters[10] loses 20, floored at zero: 35
								// becomes 15, while 15 would drop to -5 and is clamped to 0.
								if (this.player.counters[10] >= 10) {
									this.player.counters[17] = this.player.counters[12];
									this.player.counters[10] -= 20;
									if (this.player.counters[10] < 0) {
										this.player.counters[10] = 0;
									}
								}
								// The end point is the target's frame center when there is a
								// target. Otherwise it is 240 to the right for team 1 and 240 to
								// the left for any other team, at the same height.
								if (this.bossSprite != null) {
									f[3] = this.bossSprite.x + this.getFrameCenterX((Unit) this.bossSprite);
									f[4] = this.bossSprite.y + this.getFrameOffsetY((Unit) this.bossSprite);
								} else {
									f[3] = f[1] + (animation.team == 1 ? 240 : -240);
									f[4] = f[2];
								}
							} else {
								// Maps actions 59 to 62 onto 11 to 14 by subtracting 59 from the
								// action; action 61 gives index 2 and value 13.
								int[] codeToAttackNumber = { 11, 12, 13, 14 };
								switch (currentAction) {
									case 22:
									case 23:
									case 47: {
										// Spawns on the player's position with y shifted by 200.
										f[3] = f[1] = this.player.x;
										f[4] = f[2] = this.player.y + 200 + 0;
										f[11] = 41;
										f[7] = 0;
										f[12] = 0;
										f[13] = 0;
										f[14] = 2;
										f[15] = 1;
										f[16] = 0;
										this.setLastFrame(f[11], f[7], 1);
										break;
									}
									case 24:
									case 25:
									case 42: {
										// Action 24 uses bulletPaths row 0 for bonus 13 to 18 and row
										// 8 for 19 to 24. Action 25 uses rows 1 and 9 the same
										// way, and action 42 always uses row 2. Any other bonus
										// leaves offsetGroup at 0.
										if (currentAction == 24) {
											if (animation.bonus >= 13 && animation.bonus <= 18) {
												offsetGroup = 0;
											} else if (animation.bonus >= 19 && animation.bonus <= 24) {
												offsetGroup = 8;
											}
										} else if (currentAction == 25) {
											if (animation.bonus >= 13 && animation.bonus <= 18) {
												offsetGroup = 1;
											} else if (animation.bonus >= 19 && animation.bonus <= 24) {
												offsetGroup = 9;
											}
										} else if (currentAction == 42) {
											offsetGroup = 2;
										}
										// Offsets are read as x, y pairs indexed by the entry
										// index i, so the chosen row needs at least twice as many
										// values as spriteSize[a] has entries.
										f[3] = f[1] = animation.x + bulletPaths[offsetGroup][i * 2];
										f[4] = f[2] = animation.y + bulletPaths[offsetGroup][i * 2 + 1];
										f[11] = 41;
										f[7] = 3;
										f[12] = 0;
										f[13] = 0;
										f[14] = 16;
										f[15] = 0;
										f[16] = 1;
										this.setLastFrame(f[11], f[7], 1);
										break;
									}
									case 26:
									case 43:
									case 44:
									case 45: {
										// f[9] comes from the Npc's extraInts[2] through wrapHour,
										// so the animation must be an Npc here or the cast throws
										// ClassCastException. An f[9] of 7 to 17 puts team 2 in
										// f[5] and anything else team 1; the same test recurs in
										// later cases.
										f[9] = this.wrapHour(((Npc) animation).extraInts[2], 0);
										f[3] = f[1] = animation.matrix[0][0];
										f[4] = f[2] = animation.matrix[0][1];
										f[11] = 41;
										f[7] = 5 + this.hourBand(f[9]);
										f[12] = 1;
										if (f[9] > 6 && f[9] < 18) {
											f[5] = 2;
										} else {
											f[5] = 1;
										}
										this.setLastFrame(f[11], f[7], 1);
										this.setLastFrame(f[11], f[14], 1);
										// The tile map steps with speedIndex, so successive
										// entries read tileMap[13], tileMap[14] and so on.
										this.initActor(animation.tileMap[13 + animation.speedIndex], 41, f[1], f[2],
												this.player.team, 1, 1, 4, -1, 1, 1, -1, 1, 1);
										break;
									}
									case 27: {
										// Only the y pair moves to the animation's y; x keeps the
										// matrix point from the generic setup.
										f[4] = f[2] = animation.y;
										f[7] = 2;
										f[11] = 42;
										this.setLastFrame(f[11], f[7], 1);
										break;
									}
									case 28: {
										f[4] = f[2] = animation.y;
										f[11] = 42;
										f[7] = 1;
										break;
									}
									case 29:
									case 30:
									case 36: {
										// Actions 29, 30 and 36 use bulletPaths rows 3, 4 and 5, laid
										// out as x, y pairs per entry index like the earlier
										// patterned group.
										if (currentAction == 29) {
											offsetGroup = 3;
										} else if (currentAction == 30) {
											offsetGroup = 4;
										} else if (currentAction == 36) {
											offsetGroup = 5;
										}
										f[3] = f[1] = animation.x + bulletPaths[offsetGroup][i * 2];
										f[4] = f[2] = animation.y + bulletPaths[offsetGroup][i * 2 + 1];
										f[11] = 42;
										f[7] = 4;
										f[12] = 0;
										f[13] = -1;
										this.setLastFrame(f[11], f[7], 1);
										break;
									}
									case 31:
									case 40:
									case 41:
									case 50:
									case 51: {
										// x is jittered around the player by randomRemainderSigned(20), and
										// y is the player's y.
										f[3] = f[2] = this.player.x + this.randomRemainderSigned(20);
										f[4] = f[2] = this.player.y;
										f[11] = 42;
										f[7] = 5;
										f[12] = 0;
										this.setLastFrame(f[11], f[7], 1);
										break;
									}
									case 32:
									case 33:
									case 48:
									case 63: {
										// The second wrapHour argument is half the batch size
										// minus speedIndex. With monsterStats[a][0] = 6 and
										// speedIndex running 0 to 5 it goes 3, 2, 1, 0, -1, -2, so
										// each entry in the batch gets a different f[9].
										f[9] = this.wrapHour(((Npc) animation).extraInts[2],
												(monsterStats[currentAction][0] >> 1) - animation.speedIndex);
										f[3] = f[1] = animation.matrix[0][0];
										f[4] = f[2] = animation.matrix[0][1];
										f[11] = 43;
										f[7] = 0;
										f[12] = 0;
										f[13] = 0;
										// f[14] is one more than hourBand of f[9] and is passed to
										// setLastFrame after f[7].
										f[14] = 1 + this.hourBand(f[9]);
										if (f[9] > 6 && f[9] < 18) {
											f[5] = 2;
										} else {
											f[5] = 1;
										}
										f[15] = 1;
										f[16] = 1;
										this.setLastFrame(f[11], f[7], 1);
										this.setLastFrame(f[11], f[14], 1);
										break;
									}
									case 34:
									case 35: {
										// Actions 34 and 35 use bulletPaths rows 6 and 7.
										if (currentAction == 34) {
											offsetGroup = 6;
										} else if (currentAction == 35) {
											offsetGroup = 7;
										}
										f[3] = f[1] = animation.x + bulletPaths[offsetGroup][i * 2];
										f[4] = f[2] = animation.y + bulletPaths[offsetGroup][i * 2 + 1];
										f[11] = 43;
										f[7] = 10;
										f[12] = 0;
										f[13] = -1;
										this.setLastFrame(f[11], f[7], 1);
										break;
									}
									case 37:
									case 38:
									case 39:
									case 64: {
										// Action 64 is handled apart from 37 to 39. It spawns at a
										// random x within randomRemainderSigned(200) of the animation and
										// at a fixed y of 300, then leaves the case early.
										if (currentAction == 64) {
											f[3] = f[1] = animation.x + this.randomRemainderSigned(200);
											f[2] = 300;
											f[4] = 300;
											f[11] = 41;
											f[7] = 0;
											f[12] = 0;
											f[13] = 0;
											f[14] = 2;
											f[15] = 1;
											f[16] = 0;
											this.setLastFrame(f[11], f[7], 1);
											break;
										}
										f[9] = this.wrapHour(((Npc) animation).extraInts[2], 0);
										f[3] = f[1] = animation.matrix[0][0];
										f[4] = f[2] = animation.matrix[0][1];
										f[11] = 42;
										f[7] = 3;
										f[12] = 1;
										if (f[9] > 6 && f[9] < 18) {
											f[5] = 2;
										} else {
											f[5] = 1;
										}
										f[13] = -1;
										this.setLastFrame(f[11], f[7], 1);
										break;
									}
									case 46: {
										// Unlike its neighbours, this case uses extraInts[2]
										// directly without wrapHour.
										f[9] = ((Npc) animation).extraInts[2];
										f[3] = f[1] = animation.matrix[0][0];
										f[4] = f[2] = animation.matrix[0][1];
										f[11] = 41;
										f[7] = 0;
										f[12] = 0;
										f[13] = 0;
										f[14] = 1;
										if (f[9] > 6 && f[9] < 18) {
											f[5] = 2;
										} else {
											f[5] = 1;
										}
										f[15] = 1;
										f[16] = 0;
										this.setLastFrame(f[11], f[7], 1);
										this.setLastFrame(f[11], f[14], 1);
										break;
									}
									case 52:
									case 53:
									case 54:
									case 55: {
										// Same spread of f[9] as actions 32 and 33, but f[7] comes
										// from hourGroup and the frame group is 30.
										f[9] = this.wrapHour(((Npc) animation).extraInts[2],
												(monsterStats[currentAction][0] >> 1) - animation.speedIndex);
										f[3] = f[1] = animation.matrix[0][0];
										f[4] = f[2] = animation.matrix[0][1];
										f[11] = 30;
										f[7] = 25 + this.hourGroup(f[9]);
										f[12] = 1;
										f[13] = -1;
										if (f[9] > 6 && f[9] < 18) {
											f[5] = 2;
										} else {
											f[5] = 1;
										}
										this.setLastFrame(f[11], f[7], 1);
										break;
									}
								}
								// This second switch runs after the first for every action above
								// 20. Only actions 56 to 62 match here, and they pass 0 as the
								// last setLastFrame argument where the first switch passes 1.
								switch (currentAction) {
									case 56:
									case 57: {
										f[3] = f[2] = animation.x + this.randomRemainderSigned(200);
										// y is the first spawn point's y minus 15, and x is
										// randomized within randomRemainderSigned(200) of the animation.
										f[4] = f[2] = this.cameraOffset[0][1] - 15;
										f[11] = 42;
										f[7] = 6;
										f[12] = 1;
										this.setLastFrame(f[11], f[7], 0);
										break;
									}
									// Actions 59 to 62 differ only in the value looked up from
									// codeToAttackNumber; all of them set f[17] to 1.
									case 59: {
										f[11] = 43;
										f[7] = codeToAttackNumber[currentAction - 59];
										f[12] = 0;
										f[17] = 1;
										this.setLastFrame(f[11], f[7], 0);
										break;
									}
									case 60: {
										f[11] = 43;
										f[7] = codeToAttackNumber[currentAction - 59];
										f[12] = 0;
										f[17] = 1;
										this.setLastFrame(f[11], f[7], 0);
										break;
									}
									case 61: {
										f[11] = 43;
										f[7] = codeToAttackNumber[currentAction - 59];
										f[12] = 0;
										f[17] = 1;
										this.setLastFrame(f[11], f[7], 0);
										break;
									}
									case 62: {
										f[11] = 43;
										f[7] = codeToAttackNumber[currentAction - 59];
										f[12] = 0;
										f[17] = 1;
										this.setLastFrame(f[11], f[7], 0);
									}
								}
							}
							// speedIndex advances once per claimed entry and wraps to 0 at
							// monsterStats[a][1]. On the wrap, an action whose monsterStats[a][8] is
							// 1 also clears facingLeft and grounded. The new speedIndex also sets
							// where the next call's scan begins.
							++animation.speedIndex;
							if (animation.speedIndex >= monsterStats[currentAction][1]) {
								animation.speedIndex = 0;
								if (monsterStats[currentAction][8] == 1) {
									animation.facingLeft = false;
									animation.grounded = false;
								}
							}
						}
					}
				}
			}
		}
		// Reached after every spawning pass, whether or not any entry was claimed.
		animation.visible = false;
	}

	/**
	 * Projects the animation's center onto the aiming line from the player and
	 * returns its bonus when that point lies ahead of the player and inside the
	 * animation's box; -1 otherwise.
	 */
	private int findTarget(Animation animation) {
		// A null animation never matches.
		if (animation == null) {
			return -1;
		}
		// The aiming line runs from the player's first matrix point to the target's frame center.
		// With no target it runs to a point 240 ahead: right for team 1, left otherwise.
		int sx = this.player.matrix[0][0];
		int sy = this.player.matrix[0][1];
		int startX = animation.x + this.getFrameCenterX((Unit) animation);
		int startY = animation.y + this.getFrameOffsetY((Unit) animation);
		int targetX = this.bossSprite == null ? sx + (this.player.team == 1 ? 240 : -240)
				: this.bossSprite.x + this.getFrameCenterX((Unit) this.bossSprite);
		int targetY = this.bossSprite == null ? sy : this.bossSprite.y + this.getFrameOffsetY((Unit) this.bossSprite);
		int deltaX = targetX - sx;
		int deltaY = targetY - sy;
		int startDeltaX = startX - sx;
		int startDeltaY = startY - sy;
		int x = 0;
		int y = 0;
		// The animation's center is projected onto that line along its dominant axis: for a mostly
		// horizontal line x is kept and y is computed on the line, otherwise y is kept and x is
		// computed. Example: player (0,0), target (200,100), center (100,80) gives x = 100 and y =
		// 100·100/200 = 50. Integer division truncates toward zero.
		if (Math.abs(deltaX) >= Math.abs(deltaY)) {
			x = startX;
			y = deltaX == 0 ? sy + startDeltaY : sy + (deltaY * startDeltaX) / deltaX;
		} else {
			y = startY;
			x = deltaY == 0 ? sx + startDeltaX : sx + (deltaX * startDeltaY) / deltaY;
		}
		this.boxCorners(
				animation.x + this.bodyRects[animation.spriteType][animation.animState][0],
				animation.y - this.bodyRects[animation.spriteType][animation.animState][1],
				this.bodyRects[animation.spriteType][animation.animState][2]
						- this.bodyRects[animation.spriteType][animation.animState][0],
				this.bodyRects[animation.spriteType][animation.animState][3]
						- this.bodyRects[animation.spriteType][animation.animState][1]);
		// The point must lie on the target's side of the player along x; when deltaX is 0 neither
		// test holds and the result is -1. The box starts at animation.x plus bodyRects column 0
		// and at animation.y minus column 1, spanning columns 0 to 2 in width and 1 to 3 in
		// height.
		if ((deltaX > 0 && x > sx || deltaX < 0 && x < sx) && this.isInside(x, y,
				this.boxCorners(
						animation.x + this.bodyRects[animation.spriteType][animation.animState][0],
						animation.y - this.bodyRects[animation.spriteType][animation.animState][1],
						this.bodyRects[animation.spriteType][animation.animState][2]
								- this.bodyRects[animation.spriteType][animation.animState][0],
						this.bodyRects[animation.spriteType][animation.animState][3]
								- this.bodyRects[animation.spriteType][animation.animState][1]))) {
			return animation.bonus;
		}
		return -1;
	}

	/**
	 * Per-frame drawing: in screen 7 the scene is drawn unless paused, then the
	 * scene is rendered.
	 */
	public void render() {
		// Screen 7 is the only screen that draws the scene; renderScene still runs afterwards in every
		// screen.
		switch (this.animFrameIndex[0]) {
			case 7: {
				if (this.paused)
					break;
				this.drawScene();
				break;
			}
			default: {
				break;
			}
		}
		this.renderScene();
	}

	/**
	 * Player state machine: picks the next direction state from the current
	 * state, the input bits and the player's counters and flags.
	 */
	private void updatePlayerState() {
		// hitCount is derived from rotation bits 2 and 3: 8 gives 1, 4 gives 2, and 0 or 12 fall
		// back to team. Rotation 9 masks to 8, so hitCount becomes 1.
		this.player.hitCount = (this.player.rotation & 0xC) == 8 ? 1
				: (this.player.rotation & 0xC) == 4 ? 2 : this.player.team;
		// With flags[6] set, the current state in directionBytes[0] chooses the move. Transitions
		// follow one pattern: set visible2, call pushByte with the new state, then reset
		// stepIndex to 0. Most of them wait until active is true and stepIndex is -1.
		if (this.player.flags[6]) {
			switch (this.player.directionBytes[0]) {
				// With flags[6] set, state 17 turns back into 16; the other branch does the
				// reverse.
				case 17: {
					this.player.directionBytes[0] = 16;
					break;
				}
				case 7: {
					if (this.player.active && this.player.stepIndex == -1) {
						this.player.visible2 = true;
						this.pushByte(this.player.directionBytes, 1);
						this.player.stepIndex = 0;
					}
					if ((this.player.rotation & 0xC) != 0) {
						this.player.visible2 = true;
						this.pushByte(this.player.directionBytes, 0);
						this.player.stepIndex = 0;
					}
					break;
				}
				// Once the step finishes: counters[8] at zero leads to state 1, set rotation bits
				// 2–3 lead to 0, and otherwise the state becomes 14 and updateTargetState runs.
				case 16: {
					if (!(this.player.active && this.player.stepIndex == -1))
						break;
					this.player.visible2 = true;
					if (this.player.counters[8] == 0) {
						this.pushByte(this.player.directionBytes, 1);
						this.player.stepIndex = 0;
						break;
					}
					if ((this.player.rotation & 0xC) != 0) {
						this.player.visible2 = true;
						this.pushByte(this.player.directionBytes, 0);
						this.player.stepIndex = 0;
						break;
					}
					this.pushByte(this.player.directionBytes, 14);
					if (this.player.counters[8] != 0) {
						this.updateTargetState();
						break;
					}
					this.player.visible2 = true;
					this.pushByte(this.player.directionBytes, 1);
					this.player.stepIndex = 0;
					break;
				}
				case 20:
				case 8:
				case 6:
				case 5:
				case 4: {
					if (this.player.active && this.player.stepIndex == -1) {
						this.player.visible2 = true;
						if ((this.player.rotation & 0xC) != 0) {
							this.pushByte(this.player.directionBytes, 2);
						} else {
							this.pushByte(this.player.directionBytes, 1);
						}
						this.player.stepIndex = 0;
					}
					// counters[5] equal to 2 overrides any earlier move in this call with state 8,
					// and level takes screenWidthFixed.
					if (this.player.counters[5] == 2) {
						this.player.visible2 = true;
						this.pushByte(this.player.directionBytes, 8);
						this.player.stepIndex = 0;
						this.player.level = this.player.screenWidthFixed;
						break;
					}
					break;
				}
				// After the step finishes, this clears flags[7], masks rotation to its low two
				// bits and moves to state 6 with level 0. Until then, setSize runs on each call
				// while tileMap[1][8] is 0.
				case 12: {
					if (this.player.active && this.player.stepIndex == -1) {
						this.player.visible2 = true;
						this.player.flags[7] = false;
						this.player.rotation &= 3;
						this.player.flags[5] = true;
						this.pushByte(this.player.directionBytes, 6);
						this.player.stepIndex = 0;
						this.player.level = 0;
						break;
					}
					if (this.player.tileMap[1][8] != 0)
						break;
					this.initActor(this.player.tileMap[0], 40, 0, 0, this.player.team, 0, 1, 0, -1, 0, 1, -1, 1, 1);
					break;
				}
				case 21: {
					if (!(this.player.active && this.player.stepIndex == -1))
						break;
					this.player.visible2 = true;
					this.pushByte(this.player.directionBytes, 2);
					this.player.stepIndex = 0;
					break;
				}
				case 10: {
					if (this.player.flags[9] || this.player.stepIndex != -1 || !this.player.active)
						break;
					this.player.visible2 = true;
					this.pushByte(this.player.directionBytes, 0);
					this.player.stepIndex = 0;
					break;
				}
				// When the step finishes, the state becomes 15. Then updateTargetState runs, or,
				// with counters[8] at 0, stepIndex is set to 8 and mode to 0. The rotation and
				// counters checks that follow can override this in the same call.
				case 14: {
					if (this.player.active && this.player.stepIndex == -1) {
						this.player.visible2 = true;
						this.pushByte(this.player.directionBytes, 15);
						if (this.player.counters[8] != 0) {
							this.updateTargetState();
						} else {
							this.player.stepIndex = 8;
							this.player.mode = 0;
						}
					}
					if ((this.player.rotation & 0xC) != 0) {
						this.player.visible2 = true;
						this.pushByte(this.player.directionBytes, 0);
						this.player.stepIndex = 0;
						break;
					}
					if (this.player.counters[8] != 0)
						break;
					this.player.visible2 = true;
					this.pushByte(this.player.directionBytes, 1);
					this.player.stepIndex = 0;
					break;
				}
				// State 15 picks 1, 0 or 15 from counters[8] and rotation. Low rotation bits equal
				// to 1 then force state 4, overriding that choice.
				case 15: {
					if (this.player.counters[8] == 0) {
						this.player.visible2 = true;
						this.pushByte(this.player.directionBytes, 1);
						this.player.stepIndex = 0;
					} else if ((this.player.rotation & 0xC) != 0) {
						this.player.visible2 = true;
						this.pushByte(this.player.directionBytes, 0);
						this.player.stepIndex = 0;
					} else {
						this.player.visible2 = true;
						this.pushByte(this.player.directionBytes, 15);
						if (this.player.counters[8] != 0) {
							this.updateTargetState();
						} else {
							this.player.visible2 = true;
							this.pushByte(this.player.directionBytes, 1);
							this.player.stepIndex = 0;
						}
					}
					if ((this.player.rotation & 3) == 1) {
						this.player.visible2 = true;
						this.pushByte(this.player.directionBytes, 4);
						this.player.stepIndex = 0;
						break;
					}
					break;
				}
				// A rotation of exactly 0 leads to 14 when counters[8] is 1 and to 7 otherwise.
				// With a nonzero rotation, a hitCount different from team leads to 0. Low rotation
				// bits of 1 then override with state 4.
				case 2: {
					if (this.player.rotation == 0) {
						if (this.player.counters[8] == 1) {
							this.player.visible2 = true;
							this.pushByte(this.player.directionBytes, 14);
							if (this.player.counters[8] != 0) {
								this.updateTargetState();
							} else {
								this.player.stepIndex = 8;
								this.player.mode = 0;
							}
						} else {
							this.player.visible2 = true;
							this.pushByte(this.player.directionBytes, 7);
							this.player.stepIndex = 0;
						}
					} else if (this.player.team != this.player.hitCount) {
						this.player.visible2 = true;
						this.pushByte(this.player.directionBytes, 0);
						this.player.stepIndex = 0;
					}
					if ((this.player.rotation & 0x3) != 1)
						break;
					this.player.visible2 = true;
					this.pushByte(this.player.directionBytes, 4);
					this.player.stepIndex = 0;
					break;
				}
				// With rotation bits 2–3 set, a hitCount matching team leads to 2; a different one
				// leads to 0 only when the low bits are 0. Without them, low bits of 1 lead to 4.
				// counters[8] equal to 1 then moves to 14 whatever was chosen.
				case 1: {
					if ((this.player.rotation & 0xC) != 0) {
						if (this.player.team != this.player.hitCount) {
							if ((this.player.rotation & 0x3) == 0) {
								this.player.visible2 = true;
								this.pushByte(this.player.directionBytes, 0);
								this.player.stepIndex = 0;
							}
						} else {
							this.player.visible2 = true;
							this.pushByte(this.player.directionBytes, 2);
							this.player.stepIndex = 0;
						}
					} else if ((this.player.rotation & 0x3) == 1) {
						this.player.visible2 = true;
						this.pushByte(this.player.directionBytes, 4);
						this.player.stepIndex = 0;
					}
					if (this.player.counters[8] == 1) {
						this.player.visible2 = true;
						this.pushByte(this.player.directionBytes, 14);
						if (this.player.counters[8] != 0) {
							this.updateTargetState();
							break;
						}
						this.player.stepIndex = 8;
						this.player.mode = 0;
					}
					break;
				}
				case 0: {
					if (this.player.active && this.player.stepIndex == -1 && (this.player.rotation & 0x3) == 0) {
						this.player.visible2 = true;
						this.pushByte(this.player.directionBytes, 2);
						this.player.stepIndex = 0;
					}
					break;
				}
				case 11: {
					if (this.player.stepIndex != -1 || !this.player.active)
						break;
					this.player.visible2 = true;
					this.pushByte(this.player.directionBytes, 0);
					this.player.stepIndex = 0;
					break;
				}
			}
		} else {
			// Without flags[6], the low two rotation bits are forced to 2 while bits 2–3 are kept,
			// so rotation 13 becomes 14. scale then copies the result.
			this.player.rotation &= 0xC;
			this.player.rotation |= 2;
			this.player.scale = this.player.rotation;
			switch (this.player.directionBytes[0]) {
				case 17: {
					if (!(this.player.active && this.player.stepIndex == -1))
						break;
					this.player.visible2 = true;
					// State 17 returns to the state saved in directionBytes[1] once the step
					// finishes.
					this.pushByte(this.player.directionBytes, this.player.directionBytes[1]);
					this.player.stepIndex = 0;
					this.player.level = 0;
					break;
				}
				case 16: {
					this.player.directionBytes[0] = 17;
					break;
				}
				case 12: {
					if (!(this.player.active && this.player.stepIndex == -1))
						break;
					this.player.visible2 = true;
					this.player.flags[7] = false;
					this.player.rotation &= 3;
					this.player.flags[5] = true;
					this.pushByte(this.player.directionBytes, 6);
					this.player.stepIndex = 0;
					this.player.level = 0;
					break;
				}
				case 6: {
					this.player.flags[5] = true;
					break;
				}
				case 11: {
					if (this.player.stepIndex != -1 || !this.player.active)
						break;
					this.player.visible2 = true;
					this.player.flags[5] = true;
					this.pushByte(this.player.directionBytes, 6);
					this.player.stepIndex = 0;
					break;
				}
				case 5:
				case 4: {
					if ((this.player.rotation & 0xC) == 0 || !this.player.flags[6])
						break;
					this.player.directionBytes[0] = (byte) (this.player.directionBytes[0] == 4 ? 5 : 4);
					break;
				}
				case 8: {
					if (!(this.player.active && this.player.stepIndex == -1))
						break;
					this.player.visible2 = true;
					this.pushByte(this.player.directionBytes, 4);
					this.player.stepIndex = 0;
					this.player.level = this.player.screenWidthFixed;
					this.player.attackPhase = 0;
					break;
				}
				case 7: {
					this.player.visible2 = true;
					this.pushByte(this.player.directionBytes, 6);
					this.player.stepIndex = 0;
					this.player.level = 0;
					break;
				}
				// Any of these states moves straight to 6 and sets flags[5] without waiting for
				// the step to finish.
				case 2:
				case 3:
				case 15:
				case 14:
				case 1:
				case 0: {
					this.player.visible2 = true;
					this.player.flags[5] = true;
					this.pushByte(this.player.directionBytes, 6);
					this.player.stepIndex = 0;
					break;
				}
				case 10: {
					if (this.player.flags[9])
						break;
					this.player.visible2 = true;
					this.pushByte(this.player.directionBytes, 6);
					this.player.stepIndex = 0;
					this.player.flags[5] = true;
					break;
				}
				// Unlisted states act only on a reset request, clearing flags[9].
				default: {
					if (!this.isSkillMenuOpen)
						break;
					this.player.flags[9] = false;
				}
			}
		}
		// A pending hit overrides whatever the switches chose, unless flags[7] is set. counters[5]
		// of 2 leads to state 8 with level 0; otherwise the state becomes 4 or 5 from rotation
		// bits 2–3, with level set to screenWidthFixed.
		if (this.hitFlag && !this.isSkillMenuOpen) {
			if (!this.player.flags[7]) {
				if (this.player.counters[5] == 2) {
					this.player.visible2 = true;
					this.pushByte(this.player.directionBytes, 8);
					this.player.stepIndex = 0;
					this.player.level = 0;
				} else {
					if ((this.player.rotation & 0xC) == 0) {
						this.player.visible2 = true;
						this.pushByte(this.player.directionBytes, 4);
						this.player.stepIndex = 0;
					} else {
						this.player.visible2 = true;
						this.pushByte(this.player.directionBytes, 5);
						this.player.stepIndex = 0;
					}
					this.player.level = this.player.screenWidthFixed;
				}
			}
			this.hitFlag = false;
		}
		// directionBytes[0] is read again here, so this switch sees the state left by the moves
		// above.
		switch (this.player.directionBytes[0]) {
			case 18: {
				// Leaving state 18 needs either a finished step or counters[6] at 0. The new state
				// is 0 when rotation bits 2–3 are clear and 2 otherwise, and counters[6] is
				// zeroed.
				if (this.player.active && this.player.stepIndex == -1 || this.player.counters[6] == 0) {
					if ((this.player.rotation & 0xC) == 0) {
						this.player.visible2 = true;
						this.pushByte(this.player.directionBytes, 0);
						this.player.stepIndex = 0;
					} else {
						this.player.visible2 = true;
						this.pushByte(this.player.directionBytes, 2);
						this.player.stepIndex = 0;
					}
					this.player.counters[6] = 0;
				}
				// A reset request in state 18 gives slots a fresh six-element array and clears
				// counters[10], counters[8] and soundIds. It then moves to state 13 with level
				// 1280, unloads sounds and restarts dialogIndex. It runs after the exit check
				// above, so it overrides that move.
				if (this.isSkillMenuOpen) {
					this.player.stats = new int[6];
					this.player.counters[10] = 0;
					this.player.counters[8] = 0;
					this.player.visible2 = true;
					this.pushByte(this.player.directionBytes, 13);
					this.player.stepIndex = 0;
					this.player.level = 1280;
					for (int i = 0; i < this.soundIds.length; ++i) {
						this.soundIds[i] = 0;
					}
					this.unloadSounds();
					this.dialogIndex = 0;
				}
				break;
			}
			default: {
				break;
			}
		}
	}

}
