/*
 * Runs the per-tick logic for game actors on top of the tables inherited from FrameData. runScript
 * interprets the opcode stream at frames[bonus][directionBytes[0]], starting from stepIndex,
 * against a target actor. stepState drives a Npc through states kept in pendingBytes[0]: it picks
 * a script (directionBytes[0], with stepIndex reset to 0), runs it with the player as target
 * through runScript, and waits for the finished marker stepIndex == -1. stepHorizontal and
 * stepVertical move an actor and, for bonus 4 or less, keep the ground/fall flags and the shared
 * player toggles that script opcode -18 reads. buildEntryList and markUsedRows derive damageTable
 * and keyBuffers from the entry, item and slot tables.
 */
package dalvizo;
import game.Animation;
import game.Npc;
import game.SpriteDrawer;
import game.Unit;

public class Assets extends FrameData
{
	// dirty and enabled (declared in Assets.java) are set by updateStateFlags: dirty is true only
	// when player.directionBytes[0] matches none of the values listed there, and enabled is false
	// only while player.directionBytes[0] is 18.
	
	public static int tileSize = 40;
	
	// Runs the script opcodes of the actor's current action until it waits, ends or starts a new frame
	private boolean runScript(Animation a, Animation c)
	{
		// s picks the script row by the actor's bonus, directionBytes[0] picks the script within
		// it, and stepIndex is the read position.
		int s = a.bonus;
		int sprType = a.spriteType;
		int maxAnims = animData[sprType][a.facing[0]].length;
		long twofortyI = 0, twofortyJ = 0, zDist = 0;
		// lastAction is a wait counter loaded by opcode -10. While it is at least 1, each call
		// only decrements it. A value of 3 skips three calls and lets the fourth run opcodes.
		if((a.lastAction - 1) >= 0)
		{
			a.lastAction--;
			return true;
		}
		int u = 0, v = 0, ux = 0, vx = 0, ox = 0, ox2 = 0, ud = 0, vd = 0;
		// Scripts run only for an actor that is active or flagged visible2, or when the last entry
		// of its animation data starts at 0 or below. visible2 is cleared at the end of every
		// call, so it grants one run.
		if(a.visible2 || a.active || (animData[sprType][a.facing[0]][maxAnims - 1][0] <= 0))
		{
			int i = 0;
			// A negative script id means no script is selected.
			if(a.directionBytes[0] >= 0)
			{
				// stepIndex -1, written when a script ends, leaves the actor untouched here until
				// stepState resets it to 0.
				if((a.stepIndex > frames[s][a.directionBytes[0]].length) || (a.stepIndex < 0))
					return true;
				// Control opcodes (below -2) are consumed in one call. Each one advances stepIndex
				// past itself and its operands. The loop stops at a frame opcode (0 or more), at
				// the end marker -2, or at a waiting opcode that breaks without advancing.
				do
				{
					i++;
					// -2 ends the script. stepIndex -1 is what stepState treats as finished.
					if(frames[s][a.directionBytes[0]][a.stepIndex] == -2)
					{
						a.stepIndex = -1;
						break;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -28)
					{
						a.level = frames[s][a.directionBytes[0]][a.stepIndex + 1];
						a.stepIndex += 2;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -26)
					{
						// -26 with a non-negative operand pushes it as the new script id and
						// restarts at entry 0. A negative operand is skipped.
						if(frames[s][a.directionBytes[0]][a.stepIndex + 1] >= 0)
						{
							a.stepIndex++;
							pushByte(a.directionBytes, frames[s][a.directionBytes[0]][a.stepIndex]);
							a.stepIndex = 0;
						}
						else
							a.stepIndex += 2;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -25)
					{
						a.stepIndex++;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -24)
					{
						// -24 loads lives and delayTimer from one operand narrowed to byte.
						a.lives = (byte) frames[s][a.directionBytes[0]][++a.stepIndex];
						a.delayTimer = a.lives;
						a.stepIndex++;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -30)
					{
						// -30 takes two operands. The first sets facing; when it is positive and
						// bonus is 5 to 39, it also stores the target's frame-adjusted point and
						// the direction from matrix[0] to it in extraInts. A non-negative second
						// operand sets delayTimer.
						if(frames[s][a.directionBytes[0]][a.stepIndex + 1] <= 0)
							a.facingLeft = false;
						else
						{
							a.facingLeft = true;
							if(a.bonus >= 5 && a.bonus <= 39)
							{
								((Npc) a).extraInts[0] = c.x + getFrameCenterX((Unit) c);
								((Npc) a).extraInts[1] = c.y + getFrameOffsetY((Unit) c);
								((Npc) a).extraInts[2] = directionIndex(a.matrix[0][0], a.matrix[0][1], ((Npc) a).extraInts[0], ((Npc) a).extraInts[1]);
							}
						}
						if(frames[s][a.directionBytes[0]][a.stepIndex + 2] >= 0)
							a.delayTimer = frames[s][a.directionBytes[0]][a.stepIndex + 2];
						a.stepIndex += 3;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -31)
					{
						// -31 starts a jump described by the four following entries.
						a.jumping = true;
						a.shortBuffer[0] = frames[s][a.directionBytes[0]][a.stepIndex + 1];
						a.shortBuffer[1] = frames[s][a.directionBytes[0]][a.stepIndex + 2];
						a.shortBuffer[2] = frames[s][a.directionBytes[0]][a.stepIndex + 3];
						a.shortBuffer[3] = frames[s][a.directionBytes[0]][a.stepIndex + 4];
						a.stepIndex += 5;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -32)
					{
						// -32 spawns an actor from eight operands. The first operand indexes
						// a.tileMap.
						short fa = frames[s][a.directionBytes[0]][a.stepIndex + 1];
						short fb = frames[s][a.directionBytes[0]][a.stepIndex + 2];
						short fc = frames[s][a.directionBytes[0]][a.stepIndex + 3];
						short fd = frames[s][a.directionBytes[0]][a.stepIndex + 4];
						short fe = frames[s][a.directionBytes[0]][a.stepIndex + 5];
						short ff = frames[s][a.directionBytes[0]][a.stepIndex + 6];
						short ffx = frames[s][a.directionBytes[0]][a.stepIndex + 7];
						short fg = frames[s][a.directionBytes[0]][a.stepIndex + 8];
						initActor(a.tileMap[fa], fb, fe, ff, a.team, fg, 1, fc, -1, ffx, fd, -1, 1, 1);
						a.stepIndex += 9;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -34)
					{
						// -34 skips itself and the next five entries when quadInts[3] <
						// quadInts[1], otherwise only itself.
						if(a.quadInts[3] < a.quadInts[1])
							a.stepIndex += 6;
						else
							a.stepIndex++;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -35)
					{
						// -35 is a relative jump past its own two entries. At stepIndex 10 with
						// operand 4, reading resumes at 16.
						a.stepIndex += frames[s][a.directionBytes[0]][a.stepIndex + 1] + 2;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -37)
					{
						a.pathX[0] = frames[s][a.directionBytes[0]][a.stepIndex + 1];
						a.stepIndex += 2;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -12)
					{
						// -12 makes the actor visible. A non-negative operand also sets
						// delayTimer.
						a.visible = true;
						if(frames[s][a.directionBytes[0]][a.stepIndex + 1] >= 0)
							a.delayTimer = frames[s][a.directionBytes[0]][a.stepIndex + 1];
						a.stepIndex += 2;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -11)
					{
						a.stepIndex++;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -13)
					{
						// -13 sets speed. For bonus 0 the operand is scaled by modifiers[10]
						// percent and halved when slots[5] is 1: operand 200 with modifier 25
						// gives 250, then 125.
						if(a.bonus == 0)
						{
							if(player.stats[5] == 1)
							{
								Animation.clampSpeed(a, (frames[s][a.directionBytes[0]][a.stepIndex + 1] * (100 + player.itemCounts[10]) / 100) >> 1);
							}
							else
								Animation.clampSpeed(a, frames[s][a.directionBytes[0]][a.stepIndex + 1] * (100 + player.itemCounts[10]) / 100);
						}
						else
							Animation.clampSpeed(a, frames[s][a.directionBytes[0]][a.stepIndex + 1]);
						a.stepIndex += 2;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -3)
					{
						// -3 sets team 1 when the target is to the right of the actor (c.x > a.x),
						// else team 2. -4 below does the reverse.
						if(a.team != (c.x > a.x ? 1 : 2))
						{
							a.team = ((c.x > a.x) ? (byte) 1 : (byte) 2);
						}
						a.stepIndex++;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -4)
					{
						if(a.team != (c.x > a.x ? 2 : 1))
						{
							a.team = ((c.x > a.x) ? (byte) 2 : (byte) 1);
						}
						a.stepIndex++;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -22)
					{
						a.comboIndex = (byte) frames[s][a.directionBytes[0]][a.stepIndex + 1];
						a.stepIndex += 2;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -23)
					{
						a.attackPhase = (byte) frames[s][a.directionBytes[0]][a.stepIndex + 1];
						a.stepIndex += 2;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -14)
					{
						// -14 copies hitCount into team.
						a.team = a.hitCount;
						a.stepIndex++;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -29)
					{
						// -29 waits: it breaks without advancing while rotation is non-zero or
						// targetId is not -1, so the next call retries the same opcode.
						if(a.rotation != 0)
							break;
						if(a.targetId == -1)
						{
						}
						else
							break;
						a.stepIndex++;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -16)
					{
						// -16 waits while level is positive, then clears it.
						if(a.level > 0)
							break;
						a.stepIndex++;
						a.level = 0;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -18)
					{
						// -18 waits until flags[6] is set. It then consumes a pending counters[19]
						// and continues, or skips five entries when none is pending.
						if(!a.flags[6])
							break;
						else if(player.counters[19] == 1)
						{
							a.stepIndex++;
							player.counters[19] = 0;
						}
						else
							a.stepIndex += 5;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -21)
					{
						// -21 compares its operand with player.mode. A match with modes 0 to 2
						// continues past two entries; a mismatch skips five.
						if(frames[s][a.directionBytes[0]][a.stepIndex + 1] == player.mode)
						{
							switch(frames[s][a.directionBytes[0]][a.stepIndex + 1])
							{
							case 0:
							case 1:
							case 2:
								a.stepIndex += 2;
								break;
							}
						}
						else
							a.stepIndex += 5;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -10)
					{
						// -10 loads the wait counter checked at the top and ends this call.
						a.lastAction = frames[s][a.directionBytes[0]][++a.stepIndex];
						a.stepIndex++;
						break;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -8)
					{
						// -8 steps onto its operand and inspects the entry two further on. If that
						// is -3, -4 or -14 whose team result already holds, or -15 whose rotation
						// bits (8 for team 1, else 4) do not match, five more entries are skipped.
						a.stepIndex += 1;
						if(frames[s][a.directionBytes[0]][a.stepIndex + 2] == -3)
						{
							boolean toLeft = (c.x > a.x);
							if(a.team == (toLeft ? 1 : 2))
								a.stepIndex += 5;
						}
						else if(frames[s][a.directionBytes[0]][a.stepIndex + 2] == -4)
						{
							boolean toLeft = (c.x > a.x);
							if(a.team == (toLeft ? 2 : 1))
								a.stepIndex += 5;
						}
						else if(frames[s][a.directionBytes[0]][a.stepIndex + 2] == -14)
						{
							if(a.team == a.hitCount)
								a.stepIndex += 5;
						}
						else if(frames[s][a.directionBytes[0]][a.stepIndex + 2] == -15)
						{
							if((a.rotation & 12) != ((a.team == 1) ? 8 : 4))
								a.stepIndex += 5;
						}
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -9)
					{
						// Aim at the target with a little random spread
						twofortyI = c.x - a.x + randomRemainderSigned(40);
						// Zero components become 1 so that signum of twofortyJ in case ±3 never
						// yields 0.
						if(twofortyI == 0)
							twofortyI = 1;
						twofortyJ = c.y - a.y + randomModuloTildeSlash(30) + 40;
						if(twofortyJ == 0)
							twofortyJ = 1;
						// A speed operand of 0 means "the distance to the aim point", and anything
						// under 160 is raised to 160. An offset of 90, 120 gives 150, used as 160.
						long spd = frames[s][a.directionBytes[0]][a.stepIndex + 2];
						if(frames[s][a.directionBytes[0]][a.stepIndex + 2] == 0)
							spd = isqrt(twofortyI * twofortyI + twofortyJ * twofortyJ);
						if(spd < 160)
							spd = 160;
						int mx = 0, my = 0;
						// Mode ±1 aims at the point through computeVelocity, using a random offset
						// if the result is zero. ±2 moves horizontally, positive for team 1 and
						// flipped by a negative mode. ±3 moves vertically toward the aim point's
						// side, also flipped by a negative mode. Other modes leave both at 0.
						switch(frames[s][a.directionBytes[0]][a.stepIndex + 1])
						{
						case 1:
						case -1:
							int quadPoint[] = computeVelocity(twofortyI, twofortyJ, spd);
							mx = (int) quadPoint[0];
							my = (int) quadPoint[1];
							if(mx == 0 && my == 0)
							{
								mx = SpriteDrawer.randomRemainderSigned(30);
								my = SpriteDrawer.randomModuloTildeSlash(40);
							}
							break;
						case 2:
						case -2:
							my = 0;
							mx = (int) spd * (a.team == 1 ? 1 : -1) * sign(frames[s][a.directionBytes[0]][a.stepIndex + 1]);
							break;
						case 3:
						case -3:
							mx = 0;
							my = (int) spd * sign((int) twofortyJ) * sign(frames[s][a.directionBytes[0]][a.stepIndex + 1]);
							break;
						}
						// Records the move from the current position to the offset point in
						// quadInts.
						Animation.setQuad(a.quadInts, a.x, a.y, a.x + mx, a.y + my);
						a.stepIndex += 3;
					}
					else if(frames[s][a.directionBytes[0]][a.stepIndex] == -6)
					{
						// -6 sets targetId, which -29 and stepState wait on until it returns to
						// -1.
						a.targetId = (byte) frames[s][a.directionBytes[0]][a.stepIndex + 1];
						a.stepIndex += 2;
					}
					// A non-negative opcode starts a frame: action id followed by its parameter
					if(frames[s][a.directionBytes[0]][a.stepIndex] >= 0)
					{
						// After a frame, a following -18 is consumed only when flags[6] is set.
						// Any entry other than -2 ends the call so the frame plays, and -2 falls
						// through to the end handling.
						setActorAction(a, frames[s][a.directionBytes[0]][a.stepIndex], frames[s][a.directionBytes[0]][a.stepIndex + 1], false);
						a.stepIndex += 2;
						if(frames[s][a.directionBytes[0]][a.stepIndex] == -18)
						{
							if(a.flags[6])
								a.stepIndex++;
						}
						else if(frames[s][a.directionBytes[0]][a.stepIndex] != -2)
							break;
					}
					if(frames[s][a.directionBytes[0]][a.stepIndex] == -2)
					{
						a.stepIndex = -1;
						break;
					}
				}
				while(frames[s][a.directionBytes[0]][a.stepIndex] < -2);
			}
		}
		// Always reports true.
		a.visible2 = false;
		return true;
	}
	
	/**
	 * dirty ends false as soon as a listed value equals player.directionBytes[0], and true
	 * otherwise. Script 6 gives false, script 3 gives true.
	 */
	private void updateStateFlags()
	{
		byte vals1[] = {0, 1, 6, 14, 15, 16, 17};
		
		for(int i = 0; i < vals1.length; i++)
		{
			dirty = vals1[i] != player.directionBytes[0];
			if(!dirty)
				break;
		}
		enabled = player.directionBytes[0] != 18;
	}

	// Advances the AI state machine of a non-player actor
	private void stepState(Npc c)
	{
		// Indexed by bonus: extra ticks waited in state 1 before picking (weight) and in state 2
		// after a script finishes (weight2). At 0 the wait passes on the first tick; only bonus 15
		// and 34 wait one more tick.
		int weight[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0};
		int weight2[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0};
		int choice = 0;
		// Indexed by step: percentage bands for choices 0 to 4. Empty rows match nothing, so
		// choice stays 0.
		int weights[][] = 
			{
				{},
				{},
				{},
				{},
				{},
				{00, 20, 40, 20, 20},
				{20, 20, 30, 15, 15},
				{00, 60, 20, 10, 10},
				{00, 20, 40, 20, 20},
				{10, 30, 30, 15, 15},
				{},
				{},
				{},
				{},
				{},
				{00, 00, 00, 03, 01},
				{},
				{},
				{}
			};

		if(c == null)
			return;
		
		// Bit 128 of bonus is ignored when indexing weights.
		int step = c.bonus & ~128;
		
		// The state machine runs only after the actor has once overlapped the player by its
		// hitBox.
		if(!c.hurt)
		{
			if((overlapsBox(player, c, c.hitBox, 2)) > 0)
			{
				c.hurt = true;
			}
		}
		else
		{
			if(c.active2)
			{
				if(c.bonus >= 5 && c.bonus <= 10)
				{
					// pendingBytes[0] is the AI state. 0 counts slots[2] down, 1 picks a script,
					// and 2 to 4 run it; a script counts as done when stepIndex is -1, rotation is
					// 0 and targetId is -1.
					switch((int) c.pendingBytes[0])
					{
					case 0:
						if(c.slots[2] > 0)
							c.slots[2]--;
						else
							c.pendingBytes[0] = 1;
						break;
					case 1:
						if(++c.slots[2] > weight[c.bonus])
						{
							c.slots[2] = 0;
							c.pendingBytes[0] = 2;
							
							// Weighted random pick of the next action
							int weightVal = randomModuloTildeSlash(100) + 1;
							int rem = 0;
							// Bands accumulate over the row. With row {0,20,40,20,20} and a roll
							// of 50, the band (20,60] gives choice 2.
							for(int num = 0; num < weights[step].length; num++)
							{
								if(rem > 0)
									if(weightVal > rem && weightVal <= rem + weights[step][num])
									{
										rem = rem + weights[step][num];
										choice = num;
										break;
									}
								rem = rem + weights[step][num];
							}
							
							// The loop draws again at least once. Choices 0 to 2 become scripts 0
							// to 2, and 3 or 4 become script 3. hitPoints2 counts runs of the same
							// script as directionBytes[1], and the draw repeats while that count
							// exceeds 3.
							int tries = 0;
							
							do
							{
								tries += 1;
								weightVal = randomModuloTildeSlash(100) + 1;
								int rem2 = 0;
								for(int num = 0; num < weights[step].length; num++)
								{
									if(rem2 > 0)
										if(weightVal > rem2 && weightVal <= rem2 + weights[step][num])
										{
											rem2 = rem2 + weights[step][num];
											choice = num;
											break;
										}
									rem2 = rem2 + weights[step][num];
								}
								switch(choice)
								{
									case 0:
									case 1:
									case 2:
										c.directionBytes[0] = (byte) choice;
										c.stepIndex = 0;
										
										if(c.directionBytes[0] == c.directionBytes[1])
											c.hitPoints2 += 1;
										else
											c.hitPoints2 = 1;
										break;
									case 3:
									case 4:
										c.directionBytes[0] = 3;
										c.stepIndex = 0;
										
										if(c.directionBytes[0] == c.directionBytes[1])
											c.hitPoints2 += 1;
										else
											c.hitPoints2 = 1;
										break;
								}
							}
							while(c.directionBytes[0] != -1 && c.hitPoints2 > 3);
						}
						break;
					case 2:
						// State 2 returns to state 1 once the script is done and the weight2 wait
						// has passed.
						runScript(c, player);
						if(c.stepIndex == -1 && c.rotation == 0 && c.targetId == -1)
						{
							if(++c.slots[2] > weight2[c.bonus])
							{
								c.slots[2] = 0;
								c.pendingBytes[0] = 1;
							}
						}
						break;
					case 3:
						runScript(c, player);
						if(c.active && c.stepIndex == -1 && c.rotation == 0 && c.targetId == -1)
						{
							// State 3 finishes by playing action facing[1] and pushing
							// pendingBytes[1] as the next state.
							setActorAction(c, c.facing[1], -1, false);
							pushByte(c.pendingBytes, c.pendingBytes[1]);
						}
						break;
					case 4:
						runScript(c, player);
						if(c.active && c.stepIndex == -1 && c.rotation == 0 && c.targetId == -1)
						{
							// State 4 removes the actor once its script is done.
							removeActorAt(indexOfActor(c));
						}
						break;
					}
				}
				else
				{
					switch((int) c.pendingBytes[0])
					{
					case 0:
						if(c.slots[2] > 0)
							c.slots[2]--;
						else
							c.pendingBytes[0] = 1;
						break;
					case 1:
						int f = 0, g = 0, h = 0;
						if(++c.slots[2] > weight[c.bonus])
						{
							c.slots[2] = 0;
							c.pendingBytes[0] = 2;
							// The more damaged the actor, the more actions it picks from
							while(true)
							{
								int weightVal = randomModuloTildeSlash(100) + 1;
								// More lost maxVelocity means more scripts to choose from, and
								// maxVelocity[1] must be non-zero. With 100 and 40, (60*99/100)/20
								// = 2, giving 4 equal bands of 25; an unhurt actor gets 2 bands of
								// 50.
								int numWeight = (c.maxVelocity[1] - c.maxVelocity[0]) * 99 / c.maxVelocity[1] / 20;
								int dx = 100 / (numWeight + 2);
								int rem = 0;
								// choice is the first band whose upper edge is above the roll.
								// With 4 bands, a roll of 60 gives choice 2. A roll past the last
								// edge (100 with 2 bands of 50) keeps the previous choice.
								for(int num = 0; num < numWeight + 2; num++)
								{
									if(weightVal < rem + dx)
									{
										rem = rem + dx;
										choice = num;
										break;
									}
									rem = rem + dx;
								}
								// variant counts back-to-back picks of the current script. A pick
								// is accepted while variant is at most 2, so one script runs at
								// most three times in a row before the loop redraws.
								if(choice == c.directionBytes[0])
								{
									c.variant++;
								}
								else
									c.variant = 0;
								if(c.variant <= 2)
								{
									pushByte(c.directionBytes, choice);
									c.stepIndex = 0;
									break;
								}
							}
						}
						break;
					case 2:
						runScript(c, player);
						if(c.stepIndex == -1 && c.rotation == 0 && c.targetId == -1)
						{
							if(++c.slots[2] > weight2[c.bonus])
							{
								c.slots[2] = 0;
								c.pendingBytes[0] = 1;
							}
						}
						break;
					case 3:
						runScript(c, player);
						if(c.stepIndex == -1 && c.rotation == 0 && c.targetId == -1)
						{
							if(c.active)
							{
								// State 3 here falls back to the countdown state 0 and resets
								// speedIndex.
								pushByte(c.pendingBytes, 0);
								c.speedIndex = 0;
							}
						}
						break;
					case 4:
						runScript(c, player);
						if(c.stepIndex == -1 && c.rotation == 0 && c.targetId == -1)
						{
							if(c.active)
							{
								// State 4 clears children and calls setActorAt(null, ...) for bonus
								// below 38, and removes the actor otherwise.
								if(c.bonus < 38)
								{
									c.children = null;
									setActorAt(null, indexOfActor(c));
								}
								else
									removeActorAt(indexOfActor(c));
							}
						}
						break;
					}
				}
			}
			
			if(c != null)
			{
				// flags[8] is set on every tick after the first overlap.
				c.flags[8] = true;
			}
		}
	}
	
	private int stepHorizontal(Animation a)
	{
		int g = 0;
		int minDistance = 3000;
		
		// Actors with bonus above 4 are clamped between 6 and mapWidth - 6. Others are clamped
		// to their own bounds, from hurtBox[0] + 6 to hurtBox[0] + hurtBox[2] - 1.
		if(a.bonus > 4)
		{
			moveActorX((Unit) a, 6, mapWidth - 6);
		}
		else
			moveActorX((Unit) a, a.hurtBox[0] + 6, a.hurtBox[0] + a.hurtBox[2] - 1);

		g = moveHorizontally(a);
		// ox and width record the x reached this tick.
		a.ox = a.width = a.x;
		
		return g;
	}

	private int stepVertical(Animation a)
	{
		int g = 0;
		int minDistance = 3000;

		applyGravity(a);
		g = moveVertically(a);
		a.oy = a.height = a.y;
			
		// For bonus 4 or less, a move result below 1000 or at least 3000 counts as airborne. The
		// player toggles 4 and 5 are then raised once, when both are clear and player.flags[9] is
		// unset.
		if(a.bonus <= 4)
		{
			if(g < 1000 || g >= 3000)
			{
				a.flags[6] = false;
				if(player.counters[4] == 0 && player.counters[5] == 0 && !player.flags[9])
				{
					player.counters[4] = 1;
					player.counters[5] = 1;
				}
			}
			else
			{
				// Landing after a fall
				if(a.flags[5] && a.level < 0)
				{
					a.flags[5] = false;
					if(!a.flags[7])
						a.rotation &= 3;
					// When flags[7] is clear, the two masks together leave rotation at 0;
					// otherwise only bits 4 and 8 survive.
					a.rotation &= 12;
					a.scale = a.rotation;
					a.flags[6] = true;
					// A fall that drove level below -screenWidthFixed, or flags[7], leaves
					// counters[19] pending for opcode -18.
					if(a.level < -a.screenWidthFixed)
						player.counters[19] = 1;
					else
						player.counters[19] = 0;
					if(a.flags[7])
						player.counters[19] = 1;
					tileMetadata[27] = 0;
				}
				
				// Standing still and not falling resets level and the toggles. Otherwise level
				// becomes -10 and the low rotation bits are set to 2.
				if((a.rotation & 3) == 0 && !a.flags[5])
				{
					a.flags[6] = true;
					a.level = 0;
					player.counters[4] = 0;
					player.counters[5] = 0;
					tileMetadata[27] = 0;
				}
				else
				{
					a.flags[6] = false;
					a.level = -10;
					a.rotation &= 12;
					a.rotation |= 2;
				}
			}
		}
		
		return g;
	}
	
	// Collects the entries available up to the given level as (id, price) pairs
	private void buildEntryList(int i1)
	{
		int pos = 0, rem = 0, owned = 0;
		damageTable = null;
		tileMetadata[5] = 0;
		
		// tempBuffer holds records of five ints: id at 0, required level at 3 and base price at 4. An
		// entry is counted into tileMetadata[5] when its level is 1 to i1 and its id is above 32, or from
		// 1 to 32 and not held in objectiveTextUnused.
		for(int i = 0; i < tempBuffer.length; i += 5)
		{
			owned = 0;
			if(tempBuffer[i + 0] >= 1 && tempBuffer[i + 0] <= 32)
				owned = countItem(tempBuffer[i], objectiveTextUnused);
			if(tempBuffer[i + 3] >= 1 && tempBuffer[i + 3] <= i1)
			{
				if((tempBuffer[i + 0] > 32) || ((tempBuffer[i + 0] >= 1) && owned == 0))
					tileMetadata[5]++;
			}
		}
		
		// Two ints per counted entry: id, then price.
		damageTable = new int[tileMetadata[5]*2];
		
		for(int i = 0; i < tempBuffer.length; i += 5)
		{
			owned = rem = 0;
			if(tempBuffer[i + 0] >= 1 && tempBuffer[i + 0] <= 32)
			{
				// Ownership here covers the group of four ids containing the id: id 7 gives (6 >>
				// 2) << 2 = 4, so ids 5 to 8. The first pass checks only the id itself, so entries
				// dropped here leave zero pairs at the end of the array.
				for(int j = 0; j < 4; j++)
					owned += countItem((tempBuffer[i] - 1 >> 2 << 2) + j + 1, objectiveTextUnused);
			}
			if(tempBuffer[i + 3] >= 1 && tempBuffer[i + 3] <= i1)
			{
				if((tempBuffer[i + 0] > 32) || ((tempBuffer[i + 0] >= 1) && owned == 0))
				{
					damageTable[pos + 0] = (short) tempBuffer[i + 0];
					// The price is the base times i1. At i1 = 1 it loses 1%, rounded down,
					// tileMetadata[74] times in turn: 500 with 2 steps gives 495, then 491.
					damageTable[pos + 1] = tempBuffer[i + 4] * (i1);
					if(i1 == 1)
						for(rem = 0; rem < tileMetadata[74]; rem++)
							damageTable[pos + 1] -= (damageTable[pos + 1] / 100);
					pos += 2;
				}
			}
		}
	}

	/**
	 * Flags only go from 0 to 1. A row is marked used when findOwnedItem reports any id at its
	 * even positions, with the last four entries of paramTable rows and the final entry of hitFrames
	 * rows left out.
	 */
	private void markUsedRows()
	{
		int k, j, l;
		for(j = 0; j < paramTable.length; j++)
		{
			if(keyBuffers[0][j] == 0)
			for(k = 0; k < paramTable[j].length - 4; k += 2)
			{
				if(findOwnedItem(paramTable[j][k + 0]) > 0)
				{
					keyBuffers[0][j] = 1;
					break;
				}
			}
		}

		for(k = 1; k < hitFrames.length; k++)
			for(l = 0; l < hitFrames[k].length; l++)
			{
				if(keyBuffers[k][l] == 0)
					for(j = 0; j < hitFrames[k][l].length - 1; j += 2)
					{
						if(findOwnedItem(hitFrames[k][l][j + 0]) > 0)
						{
							keyBuffers[k][l] = 1;
							break;
						}
					}
			}
	}
}
