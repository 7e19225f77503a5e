/*
 * Moves actors toward goal coordinates a few pixels at a time, checking collision after every step
 * and changing the player's motion and status flags on certain collision results. It also places a
 * 240x320 camera, picks the nearest on-screen NPC as the focus target, and keeps a stamina value
 * with a level taken from a curve table. Other methods map hours of the day to table bands, snap a
 * vector to one of 24 rotation directions, run room-to-room transitions when the player crosses a
 * marked tile edge, and refresh marker actors. All state is shared through fields of FrameData.
 * updateTargets stores each NPC's direction code in spawnIndex, and chooseTarget later reads it
 * and sets counters[8], which updateTargets and regenStamina both consume.
 */
package dalvizo;

import game.Animation;
import game.GameConstants;
import game.Npc;
import game.Unit;
import game.Util;

public class Assets extends FrameData {
   /**
    * Set just before the transition check in tryStepOnTile and cleared only when findHitbox finds
    * a room, so it stays true after a failed lookup.
    */
   private boolean transitionPending;

   /**
    * Returns {x, y} for the top-left corner of a 240x320 view, clamped to statBonuses. Example:
    * actor.y 300 and position[0] 50 give camTop 159; actor.x 100 on team 1 gives 100 - 120 = -20,
    * which the left bound then raises to statBonuses[0].
    */
   private int[] computeCamera(Animation actor) {
      int[] cam = new int[2];
      int camTop = actor.y - actor.position[0] - 91;
      if (camTop < 0) {
         camTop = 0;
      }

      // Only teams 1 and 2 set an x; any other team leaves cam[0] at 0 before clamping.
      switch (actor.team) {
         case 1:
            cam[0] = actor.x - 80 - 40;
            break;
         case 2:
            cam[0] = actor.x - 80 - 40;
            break;
      }

      // The lower bound is tested first, so if the bounds are closer together than 240 the x clamp
      // ends at statBonuses[0].
      if (cam[0] < this.statBonuses[0]) {
         cam[0] = this.statBonuses[0];
      } else if (cam[0] > this.statBonuses[1] - 240) {
         cam[0] = this.statBonuses[1] - 240;
      }

      cam[1] = camTop;
      // Unlike x, the upper limit statBonuses[2] - 320 is tested before the lower limit
      // statBonuses[3].
      if (cam[1] > this.statBonuses[2] - 320) {
         cam[1] = this.statBonuses[2] - 320;
      } else if (cam[1] < this.statBonuses[3]) {
         cam[1] = this.statBonuses[3];
      }

      return cam;
   }

   /**
    * Steps actor.x 2 pixels at a time toward the goal held in actor.width, snapping to the goal so
    * it never overshoots: x 10 toward 15 goes 12, 14, 15. After every step it checks collision and
    * stops early on results 1000, 1006 or 1007. It returns the last result, or 3000 if x already
    * equalled width.
    */
   private int moveHorizontally(Animation actor) {
      int collision = 3000;
      int step = 2;

      while (actor.x != actor.width) {
         if (actor.x < actor.width) {
            actor.x += step;
            if (actor.x > actor.width) {
               actor.x = actor.width;
            }
         } else if (actor.x > actor.width) {
            actor.x -= step;
            if (actor.x < actor.width) {
               actor.x = actor.width;
            }
         }

         // The mask keeps only the 4 and 8 bits of scale as the collision argument.
         collision = this.evaluateMove(actor, actor.scale & 0xC, true);
         // On a stopping result the player's motion and momentum are zeroed even when the moving
         // actor is not the player. The 4 and 8 bits of rotation are cleared.
         if (collision - 1000 == 0 || collision - 1000 == 7 || collision - 1000 == 6) {
            this.player.pathX[1] = 0;
            this.player.pathX[0] = 0;
            this.player.velocity[0] = 0;
            this.player.rotation &= 3;
            if (this.player.counters[6] == 2) {
               this.player.counters[6] = 0;
            }
            break;
         }
      }

      // The goal is reset to wherever the actor ended, so a blocked move is not retried on the
      // next call.
      actor.width = actor.x;
      return collision;
   }

   /**
    * The sign of level >> 6 picks the direction: negative moves up toward height - yOffset,
    * positive moves down toward height, and zero returns 3000 without moving. Steps are 2 pixels
    * with no snapping, so an odd gap ends one pixel past the goal. Example: y 101 moving up to 90
    * stops at 89.
    */
   private int moveVertically(Animation actor) {
      int collision = 3000;
      int speed = 2;
      int yOffset = 0;
      if (this.player.counters[6] != 2) {
         yOffset = 5;
      }

      if (actor.level >> 6 < 0) {
         while (collision == 3000 && actor.y > actor.height - yOffset) {
            actor.y -= speed;
            collision = this.evaluateMove(actor, 2, true);
            // tileMetadata[66] always holds the result of the latest upward step.
            this.tileMetadata[66] = collision;
            actor.rotation &= 12;
            actor.scale = actor.rotation;
            // Flags 10 and 11 are cleared on every step and set again only by results 1007 and
            // 1006, so they describe the last step alone.
            this.player.flags[10] = false;
            this.player.flags[11] = false;
            // Result 1008, when not blocked and flags[7] is clear, lifts the player 17
            // pixels, sets flags[9] and switches directionBytes to state 10 with stepIndex
            // reset.
            if (collision - 1000 == 8) {
               if (!this.blocked && !this.player.flags[7]) {
                  this.player.rotation = 0;
                  this.player.scale = this.player.rotation;
                  this.player.flags[5] = false;
                  this.player.counters[5] = 0;
                  this.player.y -= 17;
                  this.player.flags[9] = true;
                  pushByte(this.player.directionBytes, 10);
                  this.player.stepIndex = 0;
               }
            } else if (collision - 1000 == 7) {
               if (this.player.itemCounts[4] < 100) {
                  this.player.rotation &= 12;
                  this.player.scale = this.player.rotation;
                  this.player.flags[10] = true;
               }
            } else if (collision - 1000 == 6 && this.player.itemCounts[3] < 100) {
               this.player.flags[11] = true;
            }
         }
      } else if (actor.level >> 6 > 0) {
         while (collision == 3000 && actor.y < actor.height) {
            actor.y += speed;
            collision = this.evaluateMove(actor, 1, true);
            actor.rotation &= 12;
            actor.scale = actor.rotation;
         }
      }

      return collision;
   }

   /**
    * Returns a direction code for the actor relative to the player, or 0 when the squared distance
    * between frame centres is under maxCameraX. The slope is dy/dx scaled by 65535 and compared
    * against keyDirections. Which table of thresholds applies depends on whether the actor's raw x
    * is right or left of the player's. The signed ±1, ±2, ±4, ±8 codes are returned when no
    * keyDirections test matches.
    */
   private int directionToward(Animation actor) {
      int dir = 0;
      long slope = 0L;
      int heroMid = this.player.x + this.getFrameCenterX(this.player);
      int heroMidY = this.player.y + this.getFrameOffsetY(this.player);
      int dx = actor.x + this.getFrameCenterX(actor) - heroMid;
      int dy = actor.y + this.getFrameOffsetY(actor) - heroMidY;
      if (dx != 0) {
         slope = dy * 65535 / dx;
      } else {
         // With equal centre x, the slope becomes ±2147483647 from the raw y values, so it lands
         // past any finite threshold.
         if (actor.y >= this.player.y) {
            slope = 2147483647L;
         }

         if (actor.y < this.player.y) {
            slope = -2147483647L;
         }
      }

      if (actor.x > this.player.x) {
         if (slope <= (long)this.keyDirections[0] && slope >= (long)this.keyDirections[1]) {
            dir = 8;
         } else if (slope <= (long)this.keyDirections[2]) {
            dir = 2;
         } else if (slope >= (long)this.keyDirections[7]) {
            dir = 1;
         } else if (slope >= 65535L) {
            dir = -1;
         } else if (slope < 65535L && slope >= -65535L) {
            dir = -8;
         } else if (slope < -65535L) {
            dir = -2;
         }
      } else if (actor.x < this.player.x) {
         if (slope >= (long)this.keyDirections[3]) {
            dir = 2;
         } else if (slope <= (long)this.keyDirections[4] && slope >= (long)this.keyDirections[5]) {
            dir = 4;
         } else if (slope <= (long)this.keyDirections[6]) {
            dir = 1;
         } else if (slope >= 65535L) {
            dir = -2;
         } else if (slope < 65535L && slope >= -65535L) {
            dir = -4;
         } else if (slope < -65535L) {
            dir = -1;
         }
      } else if (actor.y > heroMidY) {
         dir = 1;
      } else {
         dir = 2;
      }

      // maxCameraX is a squared range (1600 = 40 pixels); chooseTarget squares its Manhattan
      // distance before comparing with it.
      if (dx * dx + dy * dy < this.maxCameraX) {
         dir = 0;
      }

      return dir;
   }

   /**
    * Units with bonus 13 to 39 are cast to Npc and qualify only when slots[7] equals mapLayer;
    * every other unit qualifies.
    */
   private boolean isTargetable(Unit unit) {
      return unit.bonus >= 13 && unit.bonus <= 39 ? ((Npc)unit).slots[7] == this.mapLayer : true;
   }

   /**
    * Scans all NPCs. counters[8] becomes 1 if any targetable NPC exists at all, on screen or
    * not. The closest candidate by Manhattan distance becomes bossSprite and the previous one
    * moves to shadowSprite. Ties keep the earlier NPC because only a strictly smaller distance
    * replaces the best. bossSprite becomes null when nothing qualifies.
    */
   private void chooseTarget() {
      int bestDistance = 0;
      Npc best = null;
      this.player.counters[8] = 0;
      int count = this.activeCount;

      for (int index = 0; index < count; ++index) {
         Npc npc = getUnit(this.actors, index);
         if (npc != null && this.isTargetable(npc)) {
            this.player.counters[8] = 1;
            // Runs once per targetable NPC. It arms the 20-tick countdown in tileMetadata[81] that
            // updateTargets consumes, and starts areaMusicIndex[11] or [12] at random. If one of those
            // is already current, it restarts only when that player reports ready.
            if (this.tileMetadata[80] > 0) {
               this.tileMetadata[81] = 20;
               if (this.slotCounts[0][0] != this.areaMusicIndex[11] && this.slotCounts[0][0] != this.areaMusicIndex[12]) {
                  this.unloadSounds();
                  this.loadSound(this.areaMusicIndex[11 + randomModuloTildeSlash(2)], -1, 0);
               } else if (Util.isPlayerReady(this.dialogSlots[this.slotCounts[0][0]])) {
                  this.loadSound(this.areaMusicIndex[11 + randomModuloTildeSlash(2)], -1, 0);
               }
            }

            if (npc.maxVelocity[0] > 0) {
               int centerX = npc.x + this.getFrameCenterX(npc);
               int centerY = npc.y + this.getFrameOffsetY(npc);
               // Mixes the player's raw x with the NPC's centre x, while the y part uses both
               // frame offsets.
               int distance = this.absValue(this.player.x - centerX) + this.absValue(this.player.y + this.getFrameOffsetY(this.player) - centerY);
               // only units inside the visible screen area are candidates
               if (distance * distance >= this.maxCameraX) {
                  if (centerX >= this.cameraOffset[0][0] && centerX <= this.cameraOffset[0][0] + 240) {
                     if (centerY >= this.cameraOffset[0][1] && centerY <= this.cameraOffset[0][1] + 320) {
                        // slots[3] keeps the unadjusted distance. The bump to 1 below only keeps 0
                        // free to mean that no best distance has been recorded yet.
                        npc.slots[3] = distance;
                        if (distance == 0) {
                           distance = 1;
                        }

                        if (bestDistance == 0) {
                           best = npc;
                           bestDistance = distance;
                        }

                        if (distance < bestDistance) {
                           best = npc;
                           bestDistance = distance;
                        }
                     }
                  }
               }
            }
         }
      }

      if (best != null) {
         // spawnIndex holds the code updateTargets last stored from directionToward. A kept target
         // is re-initialised with code 9, and a new one with code 10, passing 9 for positive codes
         // and 8 otherwise. The replaced focus gets code 11. Each call is skipped when
         // tileMap[0][1] already shows that code.
         if (best.equals(this.bossSprite)) {
            if (best.spawnIndex > 0 && best.tileMap[0][1] != 9) {
               this.initActor(best.tileMap[0], 45, 0, 0, best.team, 1, 1, 9, -1, 0, 0, -1, 0, 1);
            }
         } else if (best.spawnIndex > 0) {
            if (best.tileMap[0][1] != 10) {
               this.initActor(best.tileMap[0], 45, 0, 0, best.team, 1, 1, 10, 9, 0, 1, 0, 0, 1);
            }

            if (this.bossSprite != null && best.tileMap[0][1] != 11) {
               this.initActor(this.bossSprite.tileMap[0], 45, 0, 0, this.bossSprite.team, 1, 1, 11, -1, 0, 1, -1, 0, 1);
            }
         } else {
            if (best.tileMap[0][1] != 10) {
               this.initActor(best.tileMap[0], 45, 0, 0, best.team, 1, 1, 10, 8, 0, 1, 0, 0, 1);
            }

            if (this.bossSprite != null && best.tileMap[0][1] != 11) {
               this.initActor(this.bossSprite.tileMap[0], 45, 0, 0, this.bossSprite.team, 1, 1, 11, -1, 0, 1, -1, 0, 1);
            }
         }
      }

      this.shadowSprite = this.bossSprite;
      this.bossSprite = best;
   }

   /**
    * Builds a delta of -5 when counters[8] is 0, -10 when tileMetadata[14] is 1, and +5 when
    * directionBytes[0] is 15, or +1 if none applied. It scales the delta by (100 +
    * variant[12])/100 with integer division: -5 with variant 20 gives -6. Stamina is clamped to
    * 0..counters[11].
    */
   private void regenStamina() {
      int delta = 0;
      boolean adjusted = false;
      if (this.player.counters[8] == 0) {
         delta -= 5;
         adjusted = true;
      }

      if (this.tileMetadata[14] == 1) {
         delta -= 10;
         adjusted = true;
      }

      if (this.player.directionBytes[0] == 15) {
         delta += 5;
         adjusted = true;
      }

      if (!adjusted) {
         ++delta;
      }

      this.player.counters[10] = this.player.counters[10] + delta * (100 + this.player.itemCounts[12]) / 100;
      if (this.player.counters[10] > this.player.counters[11]) {
         this.player.counters[10] = this.player.counters[11];
      }

      if (this.player.counters[10] < 0) {
         this.player.counters[10] = 0;
      }

      // The level is the first cumulative threshold the stamina does not exceed. With curve values
      // 5, 5, 5, 5 the thresholds are 50, 100, 150, 200, so stamina 120 gives level 3. Zero
      // stamina leaves counters[12] unchanged.
      int threshold = 0;
      if (this.player.counters[10] > 0) {
         for (int level = 0; level < 4; ++level) {
            threshold += GameConstants.valueCurves[this.player.delayTimer][level + 1] * 10;
            if (this.player.counters[10] <= threshold) {
               this.player.counters[12] = level + 1;
               break;
            }
         }
      }

      // tileMetadata[14] is one-shot: it costs 10 once and is then cleared.
      if (this.tileMetadata[14] == 1) {
         this.tileMetadata[14] = 0;
      }
   }

   /**
    * The cap equals the last threshold regenStamina uses, so full stamina always lands in level 4.
    * regenStamina clamps to this value, so it must be recomputed whenever delayTimer changes.
    */
   private void computeMaxStamina() {
      this.player.counters[11] = 0;

      for (int level = 0; level < 4; ++level) {
         this.player.counters[11] = this.player.counters[11] + GameConstants.valueCurves[this.player.delayTimer][level + 1] * 10;
      }
   }

   /**
    * Magnitude of value: -7 gives 7, 7 and 0 stay as they are.
    */
   private int absValue(int value) {
      return value < 0 ? -value : value;
   }

   /**
    * Normalises base + offset into 0..23 by adding or subtracting 24 repeatedly: 22 + 5 gives 3,
    * and -30 gives 18.
    */
   private int wrapHour(int base, int offset) {
      int hour = base + offset;

      while (hour < 0 || hour >= 24) {
         if (hour < 0) {
            hour += 24;
         } else {
            hour -= 24;
         }
      }

      return hour;
   }

   /**
    * Hours 7 to 11 are mirrored to 12 - hour (5 down to 1) and hours 13 to 17 to 36 - hour (23
    * down to 19), so they reuse the early-morning and evening entries. Example: hour 9 becomes 3
    * and returns 6; hour 15 becomes 21 and returns 2. Hour 12 stays 12 and falls to the default 4.
    */
   private int hourBand(int hour) {
      int mirrored = hour;
      if (hour >= 7 && hour < 12) {
         mirrored = 12 - hour;
      }

      if (hour >= 13 && hour < 18) {
         mirrored = 36 - hour;
      }

      if ((mirrored < 0 || mirrored > 6) && (mirrored < 18 || mirrored > 24)) {
         return 4;
      } else {
         switch (mirrored) {
            case 0:
               return 4;
            case 1:
            case 2:
               return 5;
            case 3:
               return 6;
            case 4:
            case 5:
               return 7;
            case 6:
               return 8;
            case 18:
               return 0;
            case 19:
            case 20:
               return 1;
            case 21:
               return 2;
            case 22:
            case 23:
               return 3;
            case 24:
               return 4;
            default:
               return 4;
         }
      }
   }

   /**
    * Same mirroring as hourBand with a coarser table: hour 8 becomes 4 and returns 5, hour 16
    * becomes 20 and returns 1, and hour 12 returns 4.
    */
   private int hourGroup(int hour) {
      int mirrored = hour;
      if (hour >= 7 && hour < 12) {
         mirrored = 12 - hour;
      }

      if (hour >= 13 && hour < 18) {
         mirrored = 36 - hour;
      }

      if ((mirrored < 0 || mirrored > 6) && (mirrored < 18 || mirrored > 24)) {
         return 4;
      } else {
         switch (mirrored) {
            case 0:
               return 3;
            case 1:
            case 2:
            case 3:
               return 4;
            case 4:
            case 5:
               return 5;
            case 6:
               return 6;
            case 18:
               return 0;
            case 19:
            case 20:
            case 21:
               return 1;
            case 22:
            case 23:
               return 2;
            case 24:
               return 0;
            default:
               return 4;
         }
      }
   }

   /**
    * Returns an index 0 to 23 into directionTable, six entries per quadrant. Exact axis vectors
    * return 0, 6, 12 or 18 directly. Otherwise the quadrant is 0 for (+,+), 1 for (-,+), 2 for
    * (-,-) and 3 for (+,-).
    */
   private int directionIndex(int fromX, int fromY, int toX, int toY) {
      int dx = toX - fromX;
      int dy = toY - fromY;
      long closestDiff = 0L;
      int bestIndex = 0;
      int quadrant = 0;
      boolean wide = false;
      if (dx > 0 && dy < 0) {
         quadrant = 3;
      } else if (dx > 0 && dy > 0) {
         quadrant = 0;
      } else if (dx < 0 && dy < 0) {
         quadrant = 2;
      } else if (dx < 0 && dy > 0) {
         quadrant = 1;
      } else {
         if (dx == 0 && dy > 0) {
            return 6;
         }

         if (dx == 0 && dy < 0) {
            return 18;
         }

         if (dy == 0 && dx > 0) {
            return 0;
         }

         if (dy == 0 && dx < 0) {
            return 12;
         }
      }

      if (this.absValue(dx) > this.absValue(dy)) {
         wide = true;
      }

      // The larger component is divided by the smaller in 16.16 fixed point. Example: dx 10 and dy
      // 5 are wide and give 655360/5 = 131072, which is 2.0.
      long ratio;
      if (wide) {
         ratio = (dx << 16) / dy;
      } else {
         ratio = (dy << 16) / dx;
      }

      // pick the table direction whose slope is closest to the requested one
      for (int step = 5; step > 0; --step) {
         long tableRatio;
         if (wide) {
            tableRatio = ((long)GameConstants.directionTable[step + quadrant * 6][0] << 16) / (long)GameConstants.directionTable[step + quadrant * 6][1];
         } else {
            tableRatio = ((long)GameConstants.directionTable[step + quadrant * 6][1] << 16) / (long)GameConstants.directionTable[step + quadrant * 6][0];
         }

         long diff = Math.abs(ratio - tableRatio);
         // Only steps 5 down to 1 are tried, so step 0 is never chosen here. Because of <=, a tie
         // goes to the smaller step visited later.
         if (step == 5) {
            closestDiff = diff;
            bestIndex = step;
         } else if (diff <= closestDiff) {
            closestDiff = diff;
            bestIndex = step;
         }
      }

      return bestIndex + quadrant * 6;
   }

   /**
    * Stores each targetable NPC's directionToward code in spawnIndex for chooseTarget to read.
    * With a focus target it raises flags 33 and 57. Without one, tileMetadata[30] is rearmed to 20
    * while counters[8] is 1 and clears counters[8] when it counts down to 0.
    */
   private void updateTargets() {
      int count = this.activeCount;

      for (int index = 0; index < count; ++index) {
         Npc npc = getUnit(this.actors, index);
         if (npc != null && this.isTargetable(npc)) {
            npc.spawnIndex = this.directionToward(npc);
         }
      }

      if (this.bossSprite != null) {
         this.tileMetadata[33] = 1;
         this.tileMetadata[57] = 1;
      } else {
         if (this.player.counters[8] == 1) {
            this.tileMetadata[30] = 20;
         }

         if (this.tileMetadata[30] > 0) {
            --this.tileMetadata[30];
            if (this.tileMetadata[30] == 0) {
               this.player.counters[8] = 0;
            }
         }

         // Counts down the timer armed in chooseTarget; on reaching 0 with no focus, playback
         // returns to the stage's own areaMusicIndex entry.
         if (this.tileMetadata[81] > 0) {
            --this.tileMetadata[81];
            if (this.tileMetadata[81] == 0) {
               this.unloadSounds();
               this.loadSound(this.areaMusicIndex[this.stageIndex], -1, 0);
            }
         }
      }
   }

   /**
    * Returns 1 when the actor's position lies strictly inside a box relative to the NPC, else 0.
    * Mode 0 tests x only, in front of the NPC: up to box[3] to the right for team 1, or box[0] to
    * the left for team 2. Mode 1 tests x in (npc.x + box[0], npc.x + box[0] + box[2]). Mode 2 also
    * requires y in (npc.y + box[1] - box[3], npc.y + box[1]).
    */
   private byte overlapsBox(Animation actor, Npc npc, int[] box, int mode) {
      byte result = 0;
      switch (mode) {
         case 0:
            if (npc.team == 1) {
               if (actor.x < npc.x + box[3] && actor.x > npc.x) {
                  result = 1;
               }
            } else if (npc.team == 2 && actor.x > npc.x - box[0] && actor.x < npc.x) {
               result = 1;
            }
            break;
         case 1:
            if (actor.x < npc.x + box[0] + box[2] && actor.x > npc.x + box[0]) {
               result = 1;
            }
            break;
         case 2:
            if (actor.x < npc.x + box[0] + box[2]
               && actor.x > npc.x + box[0]
               && actor.y > npc.y + box[1] - box[3]
               && actor.y < npc.y + box[1]) {
               result = 1;
            }
            break;
         default:
            break;
      }

      return result;
   }

   /**
    * mapData[stageIndex][room] holds triples of cell x, cell y and side mask. For the player's
    * cell, each set bit builds a thin edge strip: 1 is 20 tall below the cell, 2 is at y 20 with
    * height 40, and 4 and 8 are 3-wide strips on the left and right.
    */
   private void tryStepOnTile(int room) {
      int cellX = this.player.x / this.viewWidth;
      int cellY = this.player.y / this.viewHeight;
      int edgeX = 0;
      int edgeY = 0;
      int edgeWidth = 0;
      int edgeHeight = 0;

      for (int entry = 0; entry < this.mapData[this.stageIndex][room].length; entry += 3) {
         if (this.mapData[this.stageIndex][room][entry + 0] == cellX && this.mapData[this.stageIndex][room][entry + 1] == cellY) {
            for (int bit = 0; bit < 4; ++bit) {
               int side = this.mapData[this.stageIndex][room][entry + 2] & 1 << bit;
               int[] hitbox = this.getBodyBox(this.player);
               switch (side) {
                  case 1:
                     edgeX = cellX * this.viewWidth + 0;
                     edgeY = (cellY + 1) * this.viewHeight;
                     edgeWidth = this.viewWidth;
                     edgeHeight = 20;
                     break;
                  case 2:
                     edgeX = cellX * this.viewWidth + 0;
                     edgeY = 20;
                     edgeWidth = this.viewWidth;
                     edgeHeight = 40;
                     break;
                  case 4:
                     edgeX = cellX * this.viewWidth;
                     edgeY = (cellY + 1) * this.viewHeight - 20;
                     edgeWidth = 3;
                     edgeHeight = this.viewHeight;
                     break;
                  case 8:
                     edgeX = (cellX + 1) * this.viewWidth - 3;
                     edgeY = (cellY + 1) * this.viewHeight - 20;
                     edgeWidth = 3;
                     edgeHeight = this.viewHeight;
               }

               // The neighbour cell in stage coordinates is the room origin from placementGrid plus
               // the local cell, shifted one cell across the side that was hit.
               int targetX = this.placementGrid[this.stageIndex][room * 3 + 1] + cellX;
               int targetY = this.placementGrid[this.stageIndex][room * 3 + 2] + cellY;
               // The probe is a 20-pixel-tall strip of the player's hitbox width starting at
               // hitbox[1] - (hitbox[3] - 20). For example, a y of 200 and a height of 50 start it
               // at 170.
               if (this.checkOverlap(edgeX, edgeY, edgeWidth, edgeHeight, hitbox[0], hitbox[1] - (hitbox[3] - 20), hitbox[2], 20, side) < 3000) {
                  switch (side) {
                     case 1:
                        ++targetY;
                        break;
                     case 2:
                        --targetY;
                        break;
                     case 4:
                        --targetX;
                        break;
                     case 8:
                        ++targetX;
                  }

                  // On a found room, the method enters screen state 22, sets tileMetadata[51], and
                  // returns at once so later entries cannot start a second transition. A -1 lets
                  // the scan continue.
                  this.targetRoom = this.findHitbox(room, targetX, targetY, side);
                  this.transitionPending = true;
                  if (this.targetRoom >= 0 && this.transitionPending) {
                     this.transitionPending = false;
                     this.keyRepeatCounter[0] = 0;
                     pushByte(this.animFrameIndex, 22);
                     this.tileMetadata[51] = 1;
                     return;
                  }
               }
            }
         }
      }
   }

   /**
    * Refreshes marker actors, which are found by type and re-initialised on tileMap[2] with code
    * 57. Types 56 to 58 each run updateSlotStates first. For those types the same init may fire
    * twice, once for a positive spawn count and once for a non-negative timer. Which of types 56,
    * 59, 60 and 61 also fire is chosen by tileMetadata[43], with tileMetadata[41] deciding between 56
    * and 61 in state 3.
    */
   public void drawEffects() {
      for (int slot = 0; slot < 3; ++slot) {
         Npc marker = this.findUnitByType(56 + slot);
         if (marker != null) {
            this.updateSlotStates(slot);
            if (this.rewardSlots[slot] > 0) {
               this.initActor(marker.tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
            }

            if (this.comboTimings[slot][0] >= 0) {
               this.initActor(marker.tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
            }
         }
      }

      if (this.tileMetadata[43] <= 0) {
         if (this.tileMetadata[75] == 1) {
            Npc marker = this.findUnitByType(60);
            if (marker != null) {
               this.initActor(marker.tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
            }
         }

         for (int type = 59; type <= 61; ++type) {
            // Types 59, 60 and 61 are gated by tileMetadata[77], [78] and [79] respectively.
            if (this.tileMetadata[77 + type - 59] == 0) {
               Npc marker = this.findUnitByType(type);
               if (marker != null) {
                  this.initActor(marker.tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
               }
            }
         }
      } else if (this.tileMetadata[43] <= 2) {
         Npc marker = this.findUnitByType(56);
         if (marker != null) {
            this.initActor(marker.tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
         }
      } else if (this.tileMetadata[43] == 3) {
         if (this.tileMetadata[41] == 1) {
            Npc marker = this.findUnitByType(56);
            if (marker != null) {
               this.initActor(marker.tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
            }
         } else if (this.tileMetadata[41] == 2) {
            Npc marker = this.findUnitByType(61);
            if (marker != null) {
               this.initActor(marker.tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
            }
         }
      }
   }

   /**
    * Handles actors of bonus up to 61, bonus 66, and bonus 62 except in the state-3, flag-41 = 2
    * case, where drawEffects uses type 61 instead. Bonus 59 switches to action 9 or 7 depending on
    * which side of the player it is, then back to facing - 1 once active.
    */
   private void updateObjects() {
      if (this.menuItems != null) {
         Npc actor = null;

         for (int index = 0; index < this.menuItems.length; ++index) {
            actor = this.menuItems[index];
            if (actor != null
               && (
                  actor.bonus <= 61
                     || actor.bonus == 66
                     || actor.bonus == 62 && (this.tileMetadata[43] != 3 || this.tileMetadata[41] != 2)
               )) {
               if (actor.bonus == 59) {
                  if (actor.facing[0] == 6) {
                     if (actor.x > this.player.x) {
                        this.setActorAction(actor, 9, 1, true);
                     }
                  } else if (actor.facing[0] == 8 && actor.x <= this.player.x) {
                     this.setActorAction(actor, 7, 1, true);
                  }

                  if ((actor.facing[0] == 7 || actor.facing[0] == 9) && actor.active) {
                     this.setActorAction(actor, actor.facing[0] - 1, 0, true);
                  }
               }

               // slots[0] latches contact with the player, so each initActor call fires once per
               // entry or exit rather than every frame. The seventh argument is 1 on entering and
               // 0 on leaving.
               if (this.evaluateMove(this.player, 0, actor, 0, 0) != null) {
                  if (actor.bonus == 61 && actor.facing[0] == 13) {
                     this.setActorAction(actor, 14, 1, true);
                  }

                  // A bonus-66 actor sets team 2 when right of the player and 1 otherwise,
                  // matching the team convention computeCamera and overlapsBox use.
                  if (actor.bonus == 66) {
                     if (actor.x > this.player.x) {
                        actor.team = 2;
                     } else {
                        actor.team = 1;
                     }

                     if (actor.facing[0] == 11) {
                        this.setActorAction(actor, 12, 0, true);
                     }
                  }

                  if (actor.slots[0] == 0) {
                     actor.slots[0] = 1;
                     this.initActor(actor.tileMap[0], 57, 0, 0, 1, 1, 1, 1, -1, 0, 0, -1, 1, 1);
                  }
               } else {
                  if (actor.bonus == 61 && actor.facing[0] == 14 && actor.active) {
                     this.setActorAction(actor, 13, 0, true);
                  }

                  if (actor.bonus == 66 && actor.facing[0] == 12) {
                     this.setActorAction(actor, 11, 0, true);
                  }

                  if (actor.slots[0] == 1) {
                     actor.slots[0] = 0;
                     this.initActor(actor.tileMap[0], 57, 0, 0, 1, 1, 0, 1, -1, 0, 0, -1, 1, 1);
                  }
               }
            }
         }
      }
   }

   // Returns the room that contains the given cell and sets the entry position for the given side.
   private int findHitbox(int room, int cellX, int cellY, int side) {
      // placementGrid[stageIndex] holds triples of frame index, origin x and origin y in cells.
      // spawnRates gives each room's width and height in cells. The result is entry / 3, or -1
      // with playerPosition unchanged.
      for (int entry = 0; entry < this.placementGrid[this.stageIndex].length; entry += 3) {
         short size = this.tileGroups[this.stageIndex][this.placementGrid[this.stageIndex][entry]];
         if (cellX >= this.placementGrid[this.stageIndex][entry + 1]
            && cellX < this.placementGrid[this.stageIndex][entry + 1] + this.spawnRates[size * 2]
            && cellY >= this.placementGrid[this.stageIndex][entry + 2]
            && cellY < this.placementGrid[this.stageIndex][entry + 2] + this.spawnRates[size * 2 + 1]) {
            // The axis along the crossing keeps the player's position shifted by the origin
            // difference. Example: origins 2 and 3 with viewWidth 240 turn x 300 into 60. The
            // other axis is placed 20 in from the entered edge, or 60 up from the bottom when
            // moving up.
            switch (side) {
               case 1:
                  this.playerPosition[0] = this.player.x - (this.placementGrid[this.stageIndex][entry + 1] - this.placementGrid[this.stageIndex][room * 3 + 1])
                     * this.viewWidth;
                  this.playerPosition[1] = 20;
                  break;
               case 2:
                  this.playerPosition[0] = this.player.x - (this.placementGrid[this.stageIndex][entry + 1] - this.placementGrid[this.stageIndex][room * 3 + 1])
                     * this.viewWidth;
                  this.playerPosition[1] = this.spawnRates[size * 2 + 1] * this.viewHeight - 60;
                  break;
               case 4:
                  this.playerPosition[0] = this.spawnRates[size * 2] * this.viewWidth - 20;
                  this.playerPosition[1] = this.player.y - (this.placementGrid[this.stageIndex][entry + 2] - this.placementGrid[this.stageIndex][room * 3 + 2])
                     * this.viewHeight;
                  break;
               case 8:
                  this.playerPosition[0] = 20;
                  this.playerPosition[1] = this.player.y - (this.placementGrid[this.stageIndex][entry + 2] - this.placementGrid[this.stageIndex][room * 3 + 2])
                     * this.viewHeight;
            }

            return entry / 3;
         }
      }

      return -1;
   }
}
