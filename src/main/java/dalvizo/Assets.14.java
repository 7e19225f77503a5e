/*
 * Drives per-tick animation, stage setup and scene drawing for a game built on shared animation
 * tables inherited from FrameData. Units and Animation actors step through frames of animData,
 * where each frame row holds a duration and a frame id, and the row after the last frame holds a
 * loop count. Some frame durations of 0, -1 or -2 also act as markers that fire hits, spawn
 * effects or grant bonuses. Lightweight effects are plain int arrays laid out by initActor and
 * stepped by advanceFrameState. loadStage parses a stage row into targets and weighted drops, then
 * buildStatusLines turns them into text. renderScene picks what the host canvas draws from
 * sceneMode[0] and actionCode[0].
 */
package dalvizo;

import game.Animation;
import game.Npc;
import game.GameConstants;
import game.SpriteDrawer;
import game.Unit;

import javax.microedition.lcdui.Image;

/**
 * Extends FrameData so that every table and flag it reads through super is shared with the rest of
 * the game state; all drawing is delegated to host.
 */
public class Assets extends FrameData {
   /**
    * Canvas that receives every draw call made in renderScene.
    */
   private GameCanvas host = null;
   public int state = 0;
   /**
    * Passed unchanged to several host draw methods in renderScene.
    */
   int displayStyle = 1;
   public static int defaultCount = 40;
   /**
    * Image handed to host.drawDialog when actionCode[0] is 47 or 48.
    */
   public Image dialogImage = null;

   /**
    * Advances a Unit by one tick; tick[0] counts up to tick[1], and each full tick cycle adds one
    * frameRepeat.
    */
   private void advanceAnimation(Unit unit) {
      if (unit == null) {
         return;
      } else {
         int set = unit.animSet;
         // Every action row ends with one extra entry holding the loop count, so the last real
         // frame sits at length - 2.
         int lastFrame = animData[set][unit.actions[0]].length - 2;
         if (unit.tick[0] < unit.tick[1]) {
            ++unit.tick[0];
         }

         if (unit.tick[0] >= unit.tick[1]) {
            unit.tick[0] = 0;
            // frameRepeat restarts at 1 after each advance, so a frame with duration d is held for
            // d tick cycles. With a duration of 0 or a negative marker value, the first cycle
            // already exceeds it, so marker frames last one cycle.
            if (++unit.frameRepeat > animData[set][unit.actions[0]][unit.frame][0]) {
               if (unit.frame <= lastFrame) {
                  ++unit.frame;
                  unit.frameRepeat = 1;
               }

               // Stepping past the last frame clamps back to it, so the unit rests on lastFrame
               // whenever it does not loop.
               if (unit.frame + 0 > lastFrame) {
                  unit.frameRepeat = 1;
                  unit.frame = lastFrame;
                  // the entry after the last frame holds the loop count, 0 means endless
                  if (animData[set][unit.actions[0]][lastFrame + 1][0] == 0) {
                     unit.frame = 0;
                  } else {
                     // setActorAction starts loops at 1. For a count of 3, the first pass raises
                     // loops to 2 and restarts, and the second pass raises it to 3 and sets
                     // active; the animation plays twice.
                     if (unit.loops < animData[set][unit.actions[0]][lastFrame + 1][0]) {
                        ++unit.loops;
                     }

                     if (unit.loops >= animData[set][unit.actions[0]][lastFrame + 1][0]) {
                        // active marks the action as finished; setActorAction clears it again.
                        unit.active = true;
                     } else {
                        unit.frame = 0;
                        if (unit.actorKind == 0) {
                        }
                     }
                  }
               }
            }
         }

         // The frame id is looked up through spriteRef, while the timing above uses animSet.
         unit.frameId = super.animData[unit.spriteRef][unit.actions[0]][unit.frame][1];
         // Refreshes frameSize from the frame box of the frame id just chosen.
         updateAnimSpeed(unit);
      }
   }

   /**
    * Runs the frame-marker side effects for an actor on its current frame. Call it after the frame
    * has been advanced for the tick, because it only inspects the frame, duration and action
    * values.
    */
   private void updateActorState(Animation actor) {
      if (actor == null) {
         return;
      }
      int set = actor.animSet;

      Animation current = actor;
      if (current.attacking) {
         // A duration of 0 marks the hit frame. When unitStats column 8 is 1, hitSticky keeps
         // hitReady set on every later tick of the attack.
         if (animData[set][current.actions[0]][current.frame][0] == 0) {
            current.hitReady = true;
            if (unitStats[current.statIndex][8] == 1) {
               current.hitSticky = true;
            }
         }

         if (current.hitSticky) {
            current.hitReady = true;
         }
      }

      // A duration of -1 spawns an effect. tileMap[12] is used when its enabled entry [8] is 0,
      // otherwise tileMap[21] is tried. The spawn point is the aim point in matrix[0], taken
      // relative to the actor position.
      if (animData[set][current.actions[0]][current.frame][0] == -1) {
         if (current.tileMap[12][8] == 0) {
            if (current.bounds[1] >= 0) {
               initActor(current.tileMap[12], current.bounds[1], current.matrix[0][0] - current.posX,
                     current.matrix[0][1] - current.posY, player.facing, 1, 1, current.bounds[2], -1, 0,
                     current.bounds[3], -1, 1, 1);
            }
         } else if (current.tileMap[21][8] == 0 && current.bounds[1] >= 0) {
            initActor(current.tileMap[21], current.bounds[1], current.matrix[0][0] - current.posX,
                  current.matrix[0][1] - current.posY, player.facing, 1, 1, current.bounds[2], -1, 0,
                  current.bounds[3], -1, 1, 1);
         }
      }

      // Actor kinds 25 to 29 have extra burst, spawn and bonus markers.
      if (current.actorKind >= 25 && current.actorKind <= 29) {
         // && binds tighter than ||. Action 3 bursts only on a -2 frame, while actions 7, 11 and
         // 15 burst on every tick they are active.
         if (animData[set][current.actions[0]][current.frame][0] == -2 && current.actions[0] == 3
               || current.actions[0] == 7 || current.actions[0] == 11 || current.actions[0] == 15) {
            int kind = 0;

            for (int i = 0; i < 5; ++i) {
               // Kinds 25 and 28 spawn object kind 7, 26 spawns kind 9, and 27 and 29 spawn kind
               // 8.
               if (current.actorKind != 25 && current.actorKind != 28) {
                  if (current.actorKind == 26) {
                     kind = 9;
                  } else if (current.actorKind == 27 || current.actorKind == 29) {
                     kind = 8;
                  }
               } else {
                  kind = 7;
               }

               // Each of the five spawns is skipped once effectCount reaches 12, so a burst can
               // add fewer than five objects.
               if (effectCount < 12) {
                  addActor((Animation) createObject(kind, current.posX + randomSigned(100),
                        current.posY + randomSigned(100)));
               }
            }
         }

         if (animData[set][current.actions[0]][current.frame][0] == -1) {
            initActor(current.tileMap[12], 40, getFrameCenterX((Unit) current), getFrameOffsetY((Unit) current),
                  current.facing, 1, 1, 11, -1, 0, 1, -1, 1, 1);
         }

         // On the 0-marker frame of action 22 or 23, sets quest state and then applies the stat
         // bonus for whichever of cooldowns[8] and cooldowns[11] is larger. A tie picks 11.
         if ((current.actions[0] == 22 || current.actions[0] == 23)
               && animData[set][current.actions[0]][current.frame][0] == 0) {
            super.flags[61] = 2;
            player.questFlags[5] = 1;
            if (player.cooldowns[8] > player.cooldowns[11]) {
               applyStatBonus(8);
            } else {
               applyStatBonus(11);
            }

            initActor(player.tileMap[22], 40, getFrameCenterX((Unit) player), 0, player.facing, 1, 1, 12, -1, 0,
                  0, -1, 1, 1);
         }
      }

   }

   /**
    * Loads stage row `stage` from stageData. Fixed fields sit at indices 1, 2, 4 and 6, and the
    * rest of the row is scanned for section markers. The first parameter is not read.
    */
   private void loadStage(int unused, int stage) {
      super.stageId = stage;
      super.locationId = super.stageData[stage][1];
      super.startTime = super.stageData[stage][2];
      super.bannerId = super.stageData[stage][4];
      super.reward = super.stageData[stage][6];
      int count = 0;

      // -4 opens the weighted drop section and -3 opens the target section. Each parser returns
      // the index it stopped at, and the loop's ++i resumes after it.
      for (int i = 0; i < super.stageData[stage].length; ++i) {
         switch (super.stageData[stage][i]) {
            case -4:
               i = this.setSlotValue(i, super.stageData[stage]);
               break;
            case -3:
               i = this.parseTargets(i, super.stageData[stage]);
         }
      }

      // Needs targetList, objectiveList and locationId filled first, which the loop above does.
      this.buildStatusLines();
   }

   /**
    * Scans from start for the -7 marker and takes the value after it as rewardIndex. If no marker
    * is found, rewardIndex keeps its old value.
    */
   private void readAwardIndex(int start, int[] data) {
      for (int i = start; i < data.length; ++i) {
         if (data[i] == -7) {
            super.rewardIndex = data[++i];
            return;
         }
      }

   }

   /**
    * Returns the distinct item ids in objectiveList, in order of first appearance. For example,
    * [4,1,50, 4,2,30, 7,1,20] gives {4, 7}.
    */
   private int[] collectDropItems() {
      int count = 0;
      int[] items = new int[super.objectiveList.length / 3];

      for (int i = 0; i < items.length; ++i) {
         // Unused slots hold -1, so the lookup below treats them as absent; a negative result from
         // indexOfInt means the id has not been seen yet.
         items[i] = -1;
      }

      Object empty = null;
      int next = 0;

      // distinct item ids, one per three-value entry
      for (int i = 0; i < super.objectiveList.length; i += 3) {
         if (super.indexOfInt(super.objectiveList[i], items) < 0) {
            items[next++] = super.objectiveList[i];
            ++count;
         }
      }

      // Trims the list to the number of distinct ids actually found.
      int[] result = new int[count];

      for (int i = 0; i < result.length; ++i) {
         result[i] = items[i];
      }

      return result;
   }

   /**
    * Rebuilds objectiveText in this order: one line per target, then location, reward, the
    * objective lines for rewardIndex, a drops header and one line per drop.
    */
   private void buildStatusLines() {
      // Indexed by target number plus one, so eleven entries cover at most ten targets.
      String[] numerals = new String[]{"\u96f6", "\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d", "\u4e03",
            "\u516b", "\u4e5d", "\u5341"};
      int first = 0;
      int[] drops = this.collectDropItems();
      // The size adds up every line written below. With 2 targets, 3 objective lines and 2 drops
      // it is 2 + 1 + 1 + 3 + 1 + 2 = 10.
      super.objectiveText = new String[super.targetList.length / targetStride * 1 + 1 + 1 + drops.length + 1
            + super.objectiveLines[super.rewardIndex].length];
      int line = 0;
      Object pending = null;
      int previous = -1;

      for (int i = 0; i < super.targetCount; ++i) {
         super.objectiveText[line] = new StringBuffer().append("\u76ee\u6807")
               .append(numerals[i + 1]).append(":")
               .append(enemyNames[super.targetList[i * targetStride]]).append(" ")
               .append(super.targetList[i * targetStride + 1]).append(" \u4e2a").toString();
         ++line;
      }

      // locationId is 1-based, hence the - 1.
      super.objectiveText[line++] = new StringBuffer().append("\u5730\u70b9:")
            .append(locationNames[super.locationId - 1]).toString();
      super.objectiveText[line++] = new StringBuffer().append("\u62a5\u916c: ").append(super.reward).toString();

      for (int i = 0; i < super.objectiveLines[super.rewardIndex].length; ++i) {
         super.objectiveText[line] = super.objectiveLines[super.rewardIndex][i];
         // "@a" is replaced by the location name
         int marker = super.objectiveText[line].indexOf("@a");
         if (marker >= 0) {
            StringBuffer buffer = new StringBuffer(super.objectiveText[line]);
            buffer.delete(marker, marker + 2);
            buffer.insert(marker, locationNames[super.locationId - 1]);
            super.objectiveText[line] = buffer.toString();
         }

         ++line;
      }

      super.objectiveText[line++] = "\u53ef\u80fd\u83b7\u5f97\u7684\u5956\u52b1\u9053\u5177:";

      for (int i = 0; i < drops.length; ++i) {
         super.objectiveText[line] = new StringBuffer().append("   ").append(GameConstants.itemNames[drops[i]])
               .toString();
         ++line;
      }

   }

   /**
    * Parses the -4 section of (item, value, weight) triples, which ends at the next negative
    * value. objectiveCount becomes the number of whole triples and stays 0 if no end marker
    * exists.
    */
   private int setSlotValue(int start, int[] data) {
      super.objectiveCount = 0;

      for (int i = start + 1; i < data.length; ++i) {
         if (data[i] < 0) {
            super.objectiveCount = (i - start - 1) / 3;
            break;
         }
      }

      int roll = 0;
      super.objectiveList = null;
      super.objectiveList = new int[super.objectiveCount * 3];
      super.rollPicks = new int[9];
      int picked = 0;

      // three weighted picks; the third value of each entry is its weight
      for (int pick = 0; pick < 3; ++pick) {
         int weight = 0;
         // The roll comes from randomBelow(100) and is matched against running weight ranges. With
         // weights 50, 30 and 20, a roll of 65 falls in [50, 80) and picks the second triple. A
         // roll outside every range leaves that pick at its previous contents.
         roll = this.randomBelow(100);

         for (int i = start + 1; i < data.length && data[i] >= 0; i += 3) {
            if (roll < weight + data[i + 2] && roll >= weight) {
               super.rollPicks[pick * 3] = data[i];
               super.rollPicks[pick * 3 + 1] = data[i + 1];
               super.rollPicks[pick * 3 + 2] = data[i + 2];
            }

            weight += data[i + 2];
         }
      }

      // Copies the section into objectiveList, using the last roll from the loop above.
      int i = start + 1;
      int slot = 0;

      for (; i < data.length; ++i) {
         super.objectiveList[slot] = data[i];
         if (roll < data[i + 2]) {
            super.objectiveList[++slot] = data[++i];
            super.objectiveList[++slot] = data[++i];
         }

         if (data[i + 1] < 0) {
            break;
         }

         ++slot;
      }

      // loadStage resumes its marker scan from this index.
      return i;
   }

   /**
    * Parses the -3 section of triples into targetList. Each target takes targetStride slots, and
    * the slot after the three copied values is reset to 0.
    */
   private int parseTargets(int start, int[] data) {
      super.targetCount = 0;

      for (int i = start + 1; i < data.length && data[i] >= 0; i += 3) {
         ++super.targetCount;
      }

      super.targetList = null;
      super.targetList = new int[super.targetCount * targetStride];
      int i = start + 1;
      int slot = 0;

      // Stops when the value after the current triple is negative.
      for (; i < data.length; i += 3) {
         super.targetList[slot] = data[i];
         super.targetList[slot + 1] = data[i + 1];
         super.targetList[slot + 2] = data[i + 2];
         super.targetList[slot + 3] = 0;
         if (data[i + 3] < 0) {
            break;
         }

         slot += targetStride;
      }

      // Returns the first index of the last triple. loadStage then rescans that triple's other two
      // values, so only a negative value among them would act as a marker.
      return i;
   }

   /**
    * Advances one tick of an effect array laid out by initActor: 0 set, 1 action, 2 frame, 3 tick,
    * 4 loops done, 8 enabled, 10 next action and 13 remove-when-done. Only the first argument is
    * read.
    */
   private void advanceFrameState(int[] effect, int unusedA, int unusedB) {
      if (effect == null) {
         return;
      } else if (effect[8] <= 0) {
         return;
      } else {
         int set = effect[0];
         int lastFrame = animData[set][effect[1]].length - 2;
         // Unlike advanceAnimation, the tick counter is compared directly to the duration, so a
         // frame with duration d lasts d calls.
         if (++effect[3] >= animData[set][effect[1]][effect[2]][0]) {
            effect[3] = 0;
            if (effect[2] < lastFrame) {
               ++effect[2];
            } else if (effect[2] + 0 >= lastFrame) {
               if (animData[set][effect[1]][lastFrame + 1][0] == 0) {
                  effect[2] = 0;
               } else {
                  // loops starts at 0 here. With a count of 2, the first pass reaches 1 and
                  // restarts and the second reaches 2, so the count equals the number of passes.
                  if (effect[4] < animData[set][effect[1]][lastFrame + 1][0]) {
                     ++effect[4];
                  }

                  if (effect[4] >= animData[set][effect[1]][lastFrame + 1][0]) {
                     effect[4] = animData[set][effect[1]][lastFrame + 1][0];
                     // When the loops are done, the effect either chains into nextAction from
                     // frame 0 or, if removeWhenDone is 1, disables itself. Clearing [8] also
                     // frees the array for reuse by updateActorState. If neither applies, it rests
                     // on the last frame.
                     if (effect[10] >= 0) {
                        effect[1] = effect[10];
                        effect[2] = 0;
                        effect[4] = 0;
                     } else if (effect[13] == 1) {
                        effect[8] = 0;
                     }
                  } else {
                     effect[2] = 0;
                  }
               }
            }
         }

      }
   }

   /**
    * Updates the player's current slot row, slotData[playerIndex][slotIndices[playerIndex]],
    * through assignSlot. It then stores the position of that row's entry 0 within list into entry
    * 2.
    */
   public void applyRoll(int value, short[] list) {
      this.assignSlot(super.slotData[super.playerIndex][super.slotIndices[super.playerIndex]], value);
      super.slotData[super.playerIndex][super.slotIndices[super.playerIndex]][2] = SpriteDrawer.indexOfShort(
            super.slotData[super.playerIndex][super.slotIndices[super.playerIndex]][0], list);
   }

   /**
    * Overwrites the set, action, frame and tick of an effect array; a negative argument leaves
    * that field unchanged. The arguments come in the order set, frame, action, tick, so
    * setPosition(e, 1, 2, 0, 5) stores action 0 at [1] and frame 2 at [2].
    */
   private void setPosition(int[] effect, int set, int frame, int action, int tick) {
      if (set >= 0) {
         effect[0] = set;
      }

      if (action >= 0) {
         effect[1] = action;
      }

      if (frame >= 0) {
         effect[2] = frame;
      }

      if (tick >= 0) {
         effect[3] = tick;
      }

   }

   /**
    * Resets every field of an effect array and enables it according to `enabled`. The array must
    * have at least 14 entries.
    */
   private void initActor(int[] effect, int set, int x, int y, int facing, int layer, int enabled, int action,
         int nextAction, int nextParam, int loops, int nextLoops, int option, int removeWhenDone) {
      int length = animData[set][action].length;
      effect[0] = set;
      effect[1] = action;
      effect[2] = 0;
      effect[3] = 0;
      effect[8] = enabled;
      effect[4] = 0;
      effect[5] = x;
      effect[6] = y;
      effect[7] = facing;
      effect[9] = layer;
      effect[10] = nextAction;
      effect[11] = nextParam;
      effect[12] = option;
      effect[13] = removeWhenDone;
      // Writes the loop count into the shared animData row, so it changes the loop count for every
      // unit and effect using this set and action. Pass -1 to keep the table value.
      if (loops >= 0) {
         animData[set][action][length - 1][0] = (short) loops;
      }

      if (nextAction >= 0) {
         length = animData[set][nextAction].length;
      }

      if (nextLoops >= 0) {
         animData[set][nextAction][length - 1][0] = (short) nextLoops;
      }

   }

   /**
    * Overwrites the loop-count entry after the last frame of the given set and action in the
    * shared table.
    */
   private void setLastFrame(int set, int action, int value) {
      int length = animData[set][action].length;
      animData[set][action][length - 1][0] = (short) value;
   }

   /**
    * flags[3] becomes 5 when getBestLevel(5, 1) returns 1, or 6 only when the first check fails
    * and getBestLevel(6, 1) returns 1; otherwise it keeps its value.
    */
   public void equipItem(int item, int level) {
      if (this.getBestLevel(5, 1) == 1) {
         super.flags[3] = 5;
      } else if (this.getBestLevel(6, 1) == 1) {
         super.flags[3] = 6;
      }

      int slot = this.getSlotIndex(item);
      super.pendingFlag = 0;
      // A negative slot index means the item has no slot, and the level is dropped.
      if (slot >= 0) {
         super.slotLevels[slot] = level;
      }

   }

   /**
    * Widens each bound by 16 unless it lies within 32 of the map edge. minX 40 becomes 24 but minX
    * 20 stays 20; with mapWidth 480, maxX 440 becomes 456 and maxX 460 stays. The results are
    * stored in the order minX, maxX, maxY, minY.
    */
   private void setCameraBounds(int minX, int maxX, int maxY, int minY) {
      super.cameraBounds[0] = minX > 32 ? minX - 16 : minX;
      super.cameraBounds[1] = maxX < super.mapWidth - 32 ? maxX + 16 : maxX;
      super.cameraBounds[2] = maxY < super.mapHeight - 32 ? maxY + 16 : maxY;
      super.cameraBounds[3] = minY > 32 ? minY - 16 : minY;
   }

   /**
    * Draws one frame for the current scene. sceneMode[0] selects the screen and, for modes 4 and
    * 7, actionCode[0] selects the dialog or panel drawn on top.
    */
   private void renderScene() {
      switch (super.sceneMode[0]) {
         case 1:
            // Every 20 calls, flags[0] moves to the next non-null entry of pages; it never moves
            // past the last page.
            super.timers[3] = 20;
            ++super.timers[2];
            this.host.drawProgressBar(super.timers[0], super.timers[1]);
            if (super.timers[2] >= super.timers[3]) {
               while (super.flags[0] < super.pages.length - 1) {
                  ++super.flags[0];
                  if (super.pages[super.flags[0]] != null) {
                     break;
                  }
               }

               super.timers[2] = 0;
            }
            break;
         case 2:
            this.host.drawProgressBar(super.timers[0], super.timers[1]);
            break;
         case 4:
            switch (super.actionCode[0]) {
               case 0:
                  // Shows the progress bar until timers[0] reaches timers[1], then the character
                  // scene.
                  if (super.timers[0] >= super.timers[1]) {
                     this.host.drawCharacterScene(super.g, super.animData,
                           super.frameImages, super.images, super.animatorData,
                           super.slotData[super.playerIndex][super.slotIndices[super.playerIndex]],
                           super.flags[69], super.stageMode, this.displayStyle);
                  } else {
                     this.host.drawProgressBar(super.timers[0], super.timers[1]);
                  }
                  break;
               case 1:
                  this.host.drawStatusPanel(super.g, statusData, super.images, super.frameImages,
                        super.animData, super.slotData[super.playerIndex][super.slotIndices[super.playerIndex]]);
                  break;
               case 2:
                  this.host.drawSlotList(super.g, super.playerIndex, super.slotIndices,
                        super.images, super.frameImages, super.animData,
                        super.slotData, super.stageMode, super.dialogData);
                  break;
               case 3:
                  this.host.drawEquipSlots(super.g, super.playerIndex, super.slotIndices,
                        super.images, super.frameImages, super.animData,
                        super.slotData, super.stageMode, super.dialogData);
                  break;
               case 4:
                  this.host.drawPurchaseDialog(super.g, super.playerIndex, super.slotIndices,
                        super.images, super.frameImages, super.animData,
                        super.slotData, super.stageMode, super.dialogData);
                  break;
               case 32:
                  this.host.drawActionMenu(super.g, super.menuPage, super.images,
                        super.frameImages, super.animData, super.slotIndices[super.playerIndex],
                        super.slotData[super.playerIndex], super.slotPositions[super.playerIndex][super.slotIndices[super.playerIndex]],
                        super.stageMode, super.flags[60], this.fontSet);
                  break;
               case 39:
                  this.host.drawItemMenu(super.g, super.playerIndex, super.slotIndices,
                        super.menuCursor, super.menuExtra, super.images,
                        super.frameImages, super.animData, super.parameters,
                        super.slotData, super.stageMode, super.dialogData,
                        super.slotPositions[super.playerIndex], super.flags[60], this.fontSet);
                  break;
               case 44:
                  this.host.drawConnectDialog();
                  break;
               case 47:
               case 48:
                  this.host.drawDialog(super.actionCode[0], this.dialogImage);
                  break;
               default:
                  break;
            }
            break;
         case 7:
            this.host.drawBackground(super.g, super.player, 0, 0, super.images,
                  super.frameImages, super.animData);
            // The status bar is drawn at y 283 before any action-specific overlay, so overlays
            // appear on top of it.
            this.host.drawStatusBar(super.g, 0, 283, null, super.statusLines, super.images,
                  super.frameImages, super.animData, this.fontSet);
            if (super.npc != null) {
               this.host.drawSprites(super.g, (Npc) super.npc, super.flags[28],
                     super.flags[29], super.images, super.frameImages,
                     super.animData);
            }

            switch (super.actionCode[0]) {
               case 16:
                  // Offsets are stored as triples per frame index; entries 1 and 2 of the triple
                  // are scaled and added to the player position.
                  this.host.drawHudEffect(super.g, super.images, super.frameImages,
                        super.hudOffsets[super.hudIndex], super.hudImages[super.hudIndex],
                        super.hudSlots[super.hudIndex], super.hudTimer,
                        super.player.posX
                              + super.hudOffsets[super.hudIndex][super.frameIndex * 3 + 1] * super.scaleX,
                        super.player.posY
                              + super.hudOffsets[super.hudIndex][super.frameIndex * 3 + 2] * super.scaleY,
                        0, 0);
                  break;
               case 18:
                  // blinking text: hidden one tick out of five
                  if (super.flags[47] >= 0) {
                     if (super.flags[47] > 0) {
                        --super.flags[47];
                     } else {
                        super.flags[47] = 4;
                     }

                     if (super.flags[47] < 4) {
                        this.host.drawCenteredText(super.textFont, 120, 130, 16711680);
                     }
                  }

                  // Fires once when flags[83] is 1 and flags[41] is not positive. Setting
                  // flags[83] to 2 stops it repeating. hudIndex 3 and other values leave flags[83]
                  // at 1.
                  if (super.flags[83] == 1 && super.flags[41] <= 0) {
                     switch (super.hudIndex) {
                        case 2:
                           super.flags[26] = 60;
                           super.holdTimer = 60;
                           this.changeState(super.actionCode, 40);
                           // Per hudIndex, stateTable[2] gets set 1, action 0 and tick 5. The
                           // frame is 0 for hudIndex 2, 1 for 4, 2 for 5 and 6, and 3 for 7 and 8.
                           this.setPosition(super.stateTable[2], 1, 0, 0, 5);
                           super.flags[83] = 2;
                           break;
                        case 3:
                        default:
                           break;
                        case 4:
                           super.flags[26] = 60;
                           super.holdTimer = 60;
                           this.changeState(super.actionCode, 40);
                           this.setPosition(super.stateTable[2], 1, 1, 0, 5);
                           super.flags[83] = 2;
                           break;
                        case 5:
                        case 6:
                           super.flags[26] = 60;
                           super.holdTimer = 60;
                           this.changeState(super.actionCode, 40);
                           this.setPosition(super.stateTable[2], 1, 2, 0, 5);
                           super.flags[83] = 2;
                           break;
                        case 7:
                        case 8:
                           super.flags[26] = 60;
                           super.holdTimer = 60;
                           this.changeState(super.actionCode, 40);
                           this.setPosition(super.stateTable[2], 1, 3, 0, 5);
                           super.flags[83] = 2;
                     }
                  }
                  break;
               case 19:
               case 20:
               case 21:
                  this.host.drawTaskList(super.g, 0, super.taskList, super.listCursor, super.listScroll,
                        super.images, super.frameImages, super.stageMode,
                        super.slotData[super.playerIndex][super.slotIndices[super.playerIndex]]);
                  break;
               case 27:
                  // The reward dialog is drawn only when the current slot index is 1 and stageMode
                  // is 0, 1, 4 or 99; every other combination draws the notice dialog.
                  if (super.stageMode != 0 && super.stageMode != 4 && super.stageMode != 1 && super.stageMode != 99
                        || super.slotIndices[super.playerIndex] != 1) {
                     this.host.drawNoticeDialog(super.g, super.noticeData, super.player.bagItems,
                           super.images, super.frameImages, super.animData,
                           super.slotData[super.playerIndex][super.slotIndices[super.playerIndex]],
                           super.playerIndex, super.slotIndices,
                           super.slotPositions[super.playerIndex][super.slotIndices[super.playerIndex]],
                           super.stageMode, this.displayStyle, this.fontSet);
                  } else {
                     this.host.drawRewardDialog(super.g, super.selection, super.stageData[super.stageId][8] - 1,
                           super.stageData, super.rewardData, super.images, super.frameImages,
                           super.animData, super.stageMode, this.displayStyle,
                           super.slotData[super.playerIndex][super.slotIndices[super.playerIndex]],
                           this.fontSet);
                  }
                  break;
               case 30:
                  this.host.drawHelpScreen(super.g, super.parameters, super.player.bagItems,
                        super.images, super.frameImages, super.animData,
                        super.slotData[super.playerIndex][super.slotIndices[super.playerIndex]],
                        super.playerIndex, super.slotIndices,
                        super.slotPositions[super.playerIndex][super.slotIndices[super.playerIndex]],
                        super.stageMode, this.displayStyle, this.fontSet);
                  break;
               case 33:
                  this.host.drawLevelBar(super.g, super.images, super.frameImages, super.levelData,
                        super.stageMode, super.slotData[super.playerIndex][super.slotIndices[super.playerIndex]]);
                  break;
               case 34:
                  this.host.drawStatBar(super.g, super.playerIndex, super.slotIndices,
                        super.menuCursor, super.menuExtra, super.images,
                        super.frameImages, super.animData, super.parameters,
                        super.slotData, super.stageMode, super.dialogData,
                        super.slotPositions[super.playerIndex], this.displayStyle, this.fontSet);
                  break;
               case 35:
                  this.host.drawDetailPanel(super.g, super.playerIndex, super.slotIndices,
                        super.menuCursor, super.images, super.frameImages,
                        super.animData, super.parameters, super.slotData,
                        super.stageMode, super.dialogData,
                        super.slotPositions[super.playerIndex][super.slotIndices[super.playerIndex]],
                        this.fontSet);
                  break;
               case 36:
                  this.host.drawEnhanceDetails(super.g, super.playerIndex, super.slotIndices,
                        super.enhanceCursor, super.images, super.frameImages,
                        super.animData, super.enhanceData, super.slotData, super.stageMode,
                        super.dialogData,
                        super.slotPositions[super.playerIndex][super.slotIndices[super.playerIndex]],
                        this.fontSet);
                  break;
               case 38:
                  this.host.drawSettingsScreen(super.g, super.selection, super.listCursor, super.images,
                        super.frameImages, super.stageMode, super.sliderValues[0],
                        super.sliderValues[1], super.sliderValues[4], super.sliderValues[5],
                        super.sliderValues[5] >= super.sliderValues[3]);
                  break;
               case 40:
                  // A negative flags[41] draws nothing here.
                  if (super.flags[41] == 0) {
                     this.host.drawMapSprites(super.g, super.lineImages[super.flags[23]],
                           super.images, super.frameImages, super.holdTimer);
                  } else if (super.flags[41] > 0) {
                     this.host.drawMapSprites(super.g, super.lineImages[super.flags[23]],
                           super.images, super.frameImages, super.holdTimer);
                  }
                  break;
               case 41:
                  this.host.drawMapSprites(super.g, super.lineImages[super.flags[23]],
                        super.images, super.frameImages, super.holdTimer);
                  break;
               case 42:
                  this.host.drawSettingsPanel(super.g, super.selection, super.listCursor, super.images,
                        super.frameImages, super.stageMode, super.sliderValues[0],
                        super.sliderValues[1], super.sliderValues[4], super.sliderValues[5], true);
                  break;
               case 45:
                  this.host.drawObject(super.g, super.menuPage, super.images,
                        super.frameImages, super.animData, super.slotIndices[super.playerIndex],
                        super.slotData[super.playerIndex], super.slotPositions[super.playerIndex][super.slotIndices[super.playerIndex]],
                        super.stageMode, super.flags[60], this.fontSet);
                  break;
               default:
                  break;
            }
            break;
         case 13:
         case 15:
            this.host.drawCharacter(super.g, super.animData, super.frameImages, super.images,
                  super.animatorData, super.slotData[super.playerIndex][super.slotIndices[super.playerIndex]],
                  super.sequences[super.flags[70]][super.flags[69]]);
            // Covers the full 240 by 320 area, passing flags[71] as the first argument.
            this.host.fillTranslucentRect(super.flags[71], 0, 0, 0, 240, 320);
            // The hint text appears only in mode 13 and only after flags[69] has moved past the
            // first sequence entry.
            if (super.sceneMode[0] == 13 && super.flags[69] > 0) {
               this.host.drawTextWithFont("\u63090\u952e\u8df3\u8fc7", 120, 318, 33, 16777215,
                     GameConstants.smallFont);
            }
            break;
         case 21:
            this.host.drawBars(super.g, super.playerIndex, super.slotIndices, super.images,
                  super.frameImages, super.animData, super.slotData, super.stageMode,
                  super.dialogData);
            break;
         case 22:
            this.host.drawProgressBar(super.timers[0], super.timers[1]);
            break;
         case 30:
            // The logo scene also advances game state before drawing.
            this.updateFrame();
            this.update();
            this.host.drawLogo();
            break;
         case 31:
            this.host.drawBattleFrame();
            break;
         default:
            break;
      }

   }

   /**
    * Adds column 0 of every row into a byte, so totals wrap. Rows starting with 100 and 50 give
    * 150, which wraps to -106. An empty array returns -1.
    */
   public byte sumFirstColumn(int[][] rows) {
      byte sum = 0;
      if (rows.length <= 0) {
         sum = -1;
      }

      for (int i = 0; i < rows.length; ++i) {
         sum += rows[i][0];
      }

      return sum;
   }

   /**
    * Switches an actor to an action, keeping the previous action in actions[1]. Frame state resets
    * only when the action changes or force is set, so requesting the running action again lets it
    * continue.
    */
   private void setActorAction(Animation actor, int action, int loops, boolean force) {
      actor.actions[1] = actor.actions[0];
      actor.actions[0] = (byte) action;
      int set = actor.animSet;
      if (actor.actions[1] != actor.actions[0] || force) {
         actor.active = false;
         actor.frame = 0;
         actor.loops = 1;
         actor.frameRepeat = 1;
         actor.frameId = super.animData[set][action][actor.frame][1];
      }

      int length = super.animData[set][action].length;
      // A non-negative loops value rewrites the shared loop-count entry, as initActor does.
      if (loops >= 0) {
         super.animData[set][action][length - 1][0] = (short) loops;
      }

   }

   /**
    * Keeps the difference between frame-box entries 3 and 1 for the current frame in frameSize[0],
    * and the previous value in frameSize[1]. On the first call, when the stored size is 0, both
    * become the current value.
    */
   private void updateAnimSpeed(Unit unit) {
      // Masking with -129 clears bit 7 of spriteRef before it is used as a table index.
      int sprite = unit.spriteRef & -129;
      byte action = unit.actions[0];
      int frame = unit.frame;
      short frameId = super.animData[sprite][action][unit.frame][1];
      int previous = unit.frameSize[0];
      unit.frameSize[0] = super.frameBoxes[sprite][frameId][3] - super.frameBoxes[sprite][frameId][1];
      if (previous != 0) {
         unit.frameSize[1] = previous;
      } else {
         unit.frameSize[1] = unit.frameSize[0];
      }

   }

   /**
    * Moves the aim point in matrix[0] into matrix[1] and recomputes matrix[0] from the frame's
    * move offsets. updateActorState uses this point as the spawn point for effects.
    */
   private void updateAimPoint(Animation actor) {
      actor.matrix[1][0] = actor.matrix[0][0];
      actor.matrix[1][1] = actor.matrix[0][1];
      int sprite = actor.spriteRef & -129;
      int frameId = actor.frameId;
      short offsetX = super.moveOffsets[sprite][frameId][0];
      short offsetY = super.moveOffsets[sprite][frameId][1];
      // Facing 2 subtracts offset entry 2 rather than entry 0. Any other facing leaves matrix[0]
      // unchanged after the copy.
      switch (actor.facing) {
         case 1:
            actor.matrix[0][0] = actor.posX + offsetX;
            actor.matrix[0][1] = actor.posY - offsetY;
            break;
         case 2:
            actor.matrix[0][0] = actor.posX - super.moveOffsets[sprite][frameId][2];
            actor.matrix[0][1] = actor.posY - offsetY;
      }

   }

   /**
    * Computes damage as (attack + 100) * (120 - resist) * 100 * kindFactor * costFactor / (defense
    * * 10000 + 1000000). With attack 50, resist 20, both factors 10 and defense 0 this gives 150,
    * and defense 100 halves it to 75.
    */
   private int calcDamage(Animation attacker, Animation defender) {
      int attack = attacker.counters[0] + attacker.counters[1];
      int defense = defender.counters[2] + defender.counters[3];
      int resist = 0;
      long total = 0L;
      long scale = 100L;
      long kindFactor = 10L;
      long costFactor = 10L;
      int kind;
      // An attacker below kind 5, or one with a parent, takes its damage kind from the parent.
      if (attacker.actorKind >= 5 && attacker.parent == null) {
         kind = attacker.actorKind;
      } else {
         kind = attacker.parent.actorKind;
      }

      // costTable column 3 selects which defender counter resists: -1 for none, 0 for counters[5]
      // and 1 for counters[4].
      if (kind >= 5) {
         switch (super.costTable[kind][3]) {
            case -1:
               resist = 0;
               break;
            case 0:
               resist = defender.counters[5];
               break;
            case 1:
               resist = defender.counters[4];
         }

         // kindFactor follows the attacker's own kind range, not the resolved kind.
         if (attacker.actorKind >= 13 && attacker.actorKind <= 18) {
            kindFactor = 8L;
         } else if (attacker.actorKind >= 19 && attacker.actorKind <= 24) {
            kindFactor = 7L;
         } else if (attacker.actorKind >= 25 && attacker.actorKind <= 29) {
            kindFactor = 8L;
         } else if (attacker.actorKind >= 30 && attacker.actorKind <= 33) {
            kindFactor = 9L;
         } else {
            kindFactor = 10L;
         }
      }

      // Kind 38 takes its cost factor from its parent; kinds outside 13 to 38 keep 10.
      if (attacker.actorKind >= 13 && attacker.actorKind < 38) {
         costFactor = super.costTable[attacker.actorKind][0];
      } else if (attacker.actorKind == 38 && attacker.parent != null) {
         costFactor = super.costTable[attacker.parent.actorKind][0];
      }

      // The first operand is cast to long, so the whole product is computed in long arithmetic
      // before dividing.
      return (int) ((long) (attack + 100) * (120 - resist) * (scale * kindFactor * costFactor)
            / (defense * 10000 + 1000000));
   }

}
