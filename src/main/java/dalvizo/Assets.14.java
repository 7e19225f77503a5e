/*
 * Drives per-tick animation, stage setup and scene drawing for a game built on shared animation
 * tables inherited from FrameData. Units and Animation actors step through frames of animData,
 * where each frame row holds a duration and a frame id, and the row after the last frame holds a
 * loop count. Some frame durations of 0, -1 or -2 also act as markers that fire hits, spawn
 * effects or grant bonuses. Lightweight effects are plain int arrays laid out by initActor and
 * stepped by advanceFrameState. loadStage parses a stage row into targets and weighted drops, then
 * buildStatusLines turns them into text. renderScene picks what the host canvas draws from
 * animFrameIndex[0] and hitboxOffsets[0].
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
   public int state = 0;
   /**
    * Passed unchanged to several host draw methods in renderScene.
    */
   int displayStyle = 1;
   public static int defaultCount = 40;
   /**
    * Image handed to host.drawDialog when hitboxOffsets[0] is 47 or 48.
    */
   public Image dialogImage = null;
   /**
    * Number of target triples parseTargets found in the current mission row.
    */
   int targetCount = 0;
   /**
    * Number of whole (item, value, weight) drop triples setSlotValue found.
    */
   int objectiveCount = 0;
   /**
    * Row of npcDialogLines used by buildStatusLines, read from the -7 marker by readAwardIndex.
    */
   int rewardIndex = 0;
   /**
    * Timer handed to host.drawHudEffect by the map view (sub-screen 16).
    */
   int hudTimer = 0;

   /**
    * Advances a Unit by one tick; tick[0] counts up to tick[1], and each full tick cycle adds one
    * frameRepeat.
    */
   private void advanceAnimation(Unit unit) {
      if (unit == null) {
         return;
      } else {
         int set = unit.speed;
         // Every action row ends with one extra entry holding the loop count, so the last real
         // frame sits at length - 2.
         int lastFrame = animData[set][unit.facing[0]].length - 2;
         if (unit.tick[0] < unit.tick[1]) {
            ++unit.tick[0];
         }

         if (unit.tick[0] >= unit.tick[1]) {
            unit.tick[0] = 0;
            // frameRepeat restarts at 1 after each advance, so a frame with duration d is held for
            // d tick cycles. With a duration of 0 or a negative marker value, the first cycle
            // already exceeds it, so marker frames last one cycle.
            if (++unit.frameRepeat > animData[set][unit.facing[0]][unit.frame][0]) {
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
                  if (animData[set][unit.facing[0]][lastFrame + 1][0] == 0) {
                     unit.frame = 0;
                  } else {
                     // setActorAction starts loops at 1. For a count of 3, the first pass raises
                     // loops to 2 and restarts, and the second pass raises it to 3 and sets
                     // active; the animation plays twice.
                     if (unit.loops < animData[set][unit.facing[0]][lastFrame + 1][0]) {
                        ++unit.loops;
                     }

                     if (unit.loops >= animData[set][unit.facing[0]][lastFrame + 1][0]) {
                        // active marks the action as finished; setActorAction clears it again.
                        unit.active = true;
                     } else {
                        unit.frame = 0;
                        if (unit.bonus == 0) {
                        }
                     }
                  }
               }
            }
         }

         // The frame id is looked up through spriteType, while the timing above uses speed.
         unit.animState = super.animData[unit.spriteType][unit.facing[0]][unit.frame][1];
         // Refreshes position from the frame box of the frame id just chosen.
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
      int set = actor.speed;

      Animation current = actor;
      if (current.facingLeft) {
         // A duration of 0 marks the hit frame. When monsterStats column 8 is 1, grounded keeps
         // visible set on every later tick of the attack.
         if (animData[set][current.facing[0]][current.frame][0] == 0) {
            current.visible = true;
            if (monsterStats[current.delayTimer][8] == 1) {
               current.grounded = true;
            }
         }

         if (current.grounded) {
            current.visible = true;
         }
      }

      // A duration of -1 spawns an effect. tileMap[12] is used when its enabled entry [8] is 0,
      // otherwise tileMap[21] is tried. The spawn point is the aim point in matrix[0], taken
      // relative to the actor position.
      if (animData[set][current.facing[0]][current.frame][0] == -1) {
         if (current.tileMap[12][8] == 0) {
            if (current.attackEffect[1] >= 0) {
               initActor(current.tileMap[12], current.attackEffect[1], current.matrix[0][0] - current.x,
                     current.matrix[0][1] - current.y, player.team, 1, 1, current.attackEffect[2], -1, 0,
                     current.attackEffect[3], -1, 1, 1);
            }
         } else if (current.tileMap[21][8] == 0 && current.attackEffect[1] >= 0) {
            initActor(current.tileMap[21], current.attackEffect[1], current.matrix[0][0] - current.x,
                  current.matrix[0][1] - current.y, player.team, 1, 1, current.attackEffect[2], -1, 0,
                  current.attackEffect[3], -1, 1, 1);
         }
      }

      // Actor kinds 25 to 29 have extra burst, spawn and bonus markers.
      if (current.bonus >= 25 && current.bonus <= 29) {
         // && binds tighter than ||. Action 3 bursts only on a -2 frame, while actions 7, 11 and
         // 15 burst on every tick they are active.
         if (animData[set][current.facing[0]][current.frame][0] == -2 && current.facing[0] == 3
               || current.facing[0] == 7 || current.facing[0] == 11 || current.facing[0] == 15) {
            int kind = 0;

            for (int i = 0; i < 5; ++i) {
               // Kinds 25 and 28 spawn object kind 7, 26 spawns kind 9, and 27 and 29 spawn kind
               // 8.
               if (current.bonus != 25 && current.bonus != 28) {
                  if (current.bonus == 26) {
                     kind = 9;
                  } else if (current.bonus == 27 || current.bonus == 29) {
                     kind = 8;
                  }
               } else {
                  kind = 7;
               }

               // Each of the five spawns is skipped once activeCount reaches 12, so a burst can
               // add fewer than five objects.
               if (activeCount < 12) {
                  addActor((Animation) createObject(kind, current.x + randomRemainderSigned(100),
                        current.y + randomRemainderSigned(100)));
               }
            }
         }

         if (animData[set][current.facing[0]][current.frame][0] == -1) {
            initActor(current.tileMap[12], 40, getFrameCenterX((Unit) current), getFrameOffsetY((Unit) current),
                  current.team, 1, 1, 11, -1, 0, 1, -1, 1, 1);
         }

         // On the 0-marker frame of action 22 or 23, sets quest state and then applies the stat
         // bonus for whichever of itemCounts[8] and itemCounts[11] is larger. A tie picks 11.
         if ((current.facing[0] == 22 || current.facing[0] == 23)
               && animData[set][current.facing[0]][current.frame][0] == 0) {
            super.tileMetadata[61] = 2;
            player.stats[5] = 1;
            if (player.itemCounts[8] > player.itemCounts[11]) {
               applyStatBonus(8);
            } else {
               applyStatBonus(11);
            }

            initActor(player.tileMap[22], 40, getFrameCenterX((Unit) player), 0, player.team, 1, 1, 12, -1, 0,
                  0, -1, 1, 1);
         }
      }

   }

   /**
    * Loads stage row `stage` from weaponStats. Fixed fields sit at indices 1, 2, 4 and 6, and the
    * rest of the row is scanned for section markers. The first parameter is not read.
    */
   private void loadStage(int unused, int stage) {
      super.lastMapId = stage;
      super.killCount = super.weaponStats[stage][1];
      super.hitCounter = super.weaponStats[stage][2];
      super.comboCount = super.weaponStats[stage][4];
      super.frameCounter = super.weaponStats[stage][6];
      int count = 0;

      // -4 opens the weighted drop section and -3 opens the target section. Each parser returns
      // the index it stopped at, and the loop's ++i resumes after it.
      for (int i = 0; i < super.weaponStats[stage].length; ++i) {
         switch (super.weaponStats[stage][i]) {
            case -4:
               i = this.setSlotValue(i, super.weaponStats[stage]);
               break;
            case -3:
               i = this.parseTargets(i, super.weaponStats[stage]);
         }
      }

      // Needs equipmentSlots, colOffsets and killCount filled first, which the loop above does.
      this.buildStatusLines();
   }

   /**
    * Scans from start for the -7 marker and takes the value after it as rewardIndex. If no marker
    * is found, rewardIndex keeps its old value.
    */
   private void readAwardIndex(int start, int[] data) {
      for (int i = start; i < data.length; ++i) {
         if (data[i] == -7) {
            this.rewardIndex = data[++i];
            return;
         }
      }

   }

   /**
    * Returns the distinct item ids in colOffsets, in order of first appearance. For example,
    * [4,1,50, 4,2,30, 7,1,20] gives {4, 7}.
    */
   private int[] collectDropItems() {
      int count = 0;
      int[] items = new int[super.colOffsets.length / 3];

      for (int i = 0; i < items.length; ++i) {
         // Unused slots hold -1, so the lookup below treats them as absent; a negative result from
         // indexOfInt means the id has not been seen yet.
         items[i] = -1;
      }

      Object empty = null;
      int next = 0;

      // distinct item ids, one per three-value entry
      for (int i = 0; i < super.colOffsets.length; i += 3) {
         if (super.indexOfInt(super.colOffsets[i], items) < 0) {
            items[next++] = super.colOffsets[i];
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
    * Rebuilds mapNames in this order: one line per target, then location, reward, the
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
      super.mapNames = new String[super.equipmentSlots.length / maxWeaponLevel * 1 + 1 + 1 + drops.length + 1
            + super.npcDialogLines[this.rewardIndex].length];
      int line = 0;
      Object pending = null;
      int previous = -1;

      for (int i = 0; i < this.targetCount; ++i) {
         super.mapNames[line] = new StringBuffer().append("\u76ee\u6807")
               .append(numerals[i + 1]).append(":")
               .append(questNames[super.equipmentSlots[i * maxWeaponLevel]]).append(" ")
               .append(super.equipmentSlots[i * maxWeaponLevel + 1]).append(" \u4e2a").toString();
         ++line;
      }

      // killCount is 1-based, hence the - 1.
      super.mapNames[line++] = new StringBuffer().append("\u5730\u70b9:")
            .append(npcNames[super.killCount - 1]).toString();
      super.mapNames[line++] = new StringBuffer().append("\u62a5\u916c: ").append(super.frameCounter).toString();

      for (int i = 0; i < super.npcDialogLines[this.rewardIndex].length; ++i) {
         super.mapNames[line] = super.npcDialogLines[this.rewardIndex][i];
         // "@a" is replaced by the location name
         int marker = super.mapNames[line].indexOf("@a");
         if (marker >= 0) {
            StringBuffer buffer = new StringBuffer(super.mapNames[line]);
            buffer.delete(marker, marker + 2);
            buffer.insert(marker, npcNames[super.killCount - 1]);
            super.mapNames[line] = buffer.toString();
         }

         ++line;
      }

      super.mapNames[line++] = "\u53ef\u80fd\u83b7\u5f97\u7684\u5956\u52b1\u9053\u5177:";

      for (int i = 0; i < drops.length; ++i) {
         super.mapNames[line] = new StringBuffer().append("   ").append(GameConstants.itemNames[drops[i]])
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
      this.objectiveCount = 0;

      for (int i = start + 1; i < data.length; ++i) {
         if (data[i] < 0) {
            this.objectiveCount = (i - start - 1) / 3;
            break;
         }
      }

      int roll = 0;
      super.colOffsets = null;
      super.colOffsets = new int[this.objectiveCount * 3];
      super.effectTimers2Unused = new int[9];
      int picked = 0;

      // three weighted picks; the third value of each entry is its weight
      for (int pick = 0; pick < 3; ++pick) {
         int weight = 0;
         // The roll comes from randomModuloTildeSlash(100) and is matched against running weight ranges. With
         // weights 50, 30 and 20, a roll of 65 falls in [50, 80) and picks the second triple. A
         // roll outside every range leaves that pick at its previous contents.
         roll = this.randomModuloTildeSlash(100);

         for (int i = start + 1; i < data.length && data[i] >= 0; i += 3) {
            if (roll < weight + data[i + 2] && roll >= weight) {
               super.effectTimers2Unused[pick * 3] = data[i];
               super.effectTimers2Unused[pick * 3 + 1] = data[i + 1];
               super.effectTimers2Unused[pick * 3 + 2] = data[i + 2];
            }

            weight += data[i + 2];
         }
      }

      // Copies the section into colOffsets, using the last roll from the loop above.
      int i = start + 1;
      int slot = 0;

      for (; i < data.length; ++i) {
         super.colOffsets[slot] = data[i];
         if (roll < data[i + 2]) {
            super.colOffsets[++slot] = data[++i];
            super.colOffsets[++slot] = data[++i];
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
    * Parses the -3 section of triples into equipmentSlots. Each target takes maxWeaponLevel slots, and
    * the slot after the three copied values is reset to 0.
    */
   private int parseTargets(int start, int[] data) {
      this.targetCount = 0;

      for (int i = start + 1; i < data.length && data[i] >= 0; i += 3) {
         ++this.targetCount;
      }

      super.equipmentSlots = null;
      super.equipmentSlots = new int[this.targetCount * maxWeaponLevel];
      int i = start + 1;
      int slot = 0;

      // Stops when the value after the current triple is negative.
      for (; i < data.length; i += 3) {
         super.equipmentSlots[slot] = data[i];
         super.equipmentSlots[slot + 1] = data[i + 1];
         super.equipmentSlots[slot + 2] = data[i + 2];
         super.equipmentSlots[slot + 3] = 0;
         if (data[i + 3] < 0) {
            break;
         }

         slot += maxWeaponLevel;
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
    * Updates the player's current slot row, skillCooldownTable[selectedSkill][skillLevels[selectedSkill]],
    * through pushInt. It then stores the position of that row's entry 0 within list into entry
    * 2.
    */
   public void applyRoll(int value, short[] list) {
      this.pushInt(super.skillCooldownTable[super.selectedSkill][super.skillLevels[super.selectedSkill]], value);
      super.skillCooldownTable[super.selectedSkill][super.skillLevels[super.selectedSkill]][2] = SpriteDrawer.indexOfShort(
            super.skillCooldownTable[super.selectedSkill][super.skillLevels[super.selectedSkill]][0], list);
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
    * tileMetadata[3] becomes 5 when getBestLevel(5, 1) returns 1, or 6 only when the first check fails
    * and getBestLevel(6, 1) returns 1; otherwise it keeps its value.
    */
   public void equipItem(int item, int level) {
      if (this.getBestLevel(5, 1) == 1) {
         super.tileMetadata[3] = 5;
      } else if (this.getBestLevel(6, 1) == 1) {
         super.tileMetadata[3] = 6;
      }

      int slot = this.getSlotIndex(item);
      this.lastKeyCode = 0;
      // A negative slot index means the item has no slot, and the level is dropped.
      if (slot >= 0) {
         super.soundIds[slot] = level;
      }

   }

   /**
    * Widens each bound by 16 unless it lies within 32 of the map edge. minX 40 becomes 24 but minX
    * 20 stays 20; with mapWidth 480, maxX 440 becomes 456 and maxX 460 stays. The results are
    * stored in the order minX, maxX, maxY, minY.
    */
   private void setCameraBounds(int minX, int maxX, int maxY, int minY) {
      super.statBonuses[0] = minX > 32 ? minX - 16 : minX;
      super.statBonuses[1] = maxX < super.mapWidth - 32 ? maxX + 16 : maxX;
      super.statBonuses[2] = maxY < super.mapHeight - 32 ? maxY + 16 : maxY;
      super.statBonuses[3] = minY > 32 ? minY - 16 : minY;
   }

   /**
    * Draws one frame for the current scene. animFrameIndex[0] selects the screen and, for modes 4 and
    * 7, hitboxOffsets[0] selects the dialog or panel drawn on top.
    */
   private void renderScene() {
      switch (super.animFrameIndex[0]) {
         case 1:
            // Every 20 calls, tileMetadata[0] moves to the next non-null entry of bufferImages; it never moves
            // past the last page.
            super.keyRepeatCounter[3] = 20;
            ++super.keyRepeatCounter[2];
            this.host.drawProgressBar(super.keyRepeatCounter[0], super.keyRepeatCounter[1]);
            if (super.keyRepeatCounter[2] >= super.keyRepeatCounter[3]) {
               while (super.tileMetadata[0] < super.bufferImages.length - 1) {
                  ++super.tileMetadata[0];
                  if (super.bufferImages[super.tileMetadata[0]] != null) {
                     break;
                  }
               }

               super.keyRepeatCounter[2] = 0;
            }
            break;
         case 2:
            this.host.drawProgressBar(super.keyRepeatCounter[0], super.keyRepeatCounter[1]);
            break;
         case 4:
            switch (super.hitboxOffsets[0]) {
               case 0:
                  // Shows the progress bar until keyRepeatCounter[0] reaches keyRepeatCounter[1], then the character
                  // scene.
                  if (super.keyRepeatCounter[0] >= super.keyRepeatCounter[1]) {
                     this.host.drawNewGameConfirm(super.uiImages, super.animData,
                           super.animFrameData, super.animModules, super.bowSkillIds,
                           super.skillCooldownTable[super.selectedSkill][super.skillLevels[super.selectedSkill]],
                           super.tileMetadata[69], super.weaponIndex, this.displayStyle);
                  } else {
                     this.host.drawProgressBar(super.keyRepeatCounter[0], super.keyRepeatCounter[1]);
                  }
                  break;
               case 1:
                  this.host.drawMenuList(super.uiImages, potionIds, super.animModules, super.animFrameData,
                        super.animData, super.skillCooldownTable[super.selectedSkill][super.skillLevels[super.selectedSkill]]);
                  break;
               case 2:
                  this.host.drawSettingsScreen(super.uiImages, super.selectedSkill, super.skillLevels,
                        super.animModules, super.animFrameData, super.animData,
                        super.skillCooldownTable, super.weaponIndex, super.armorIndex);
                  break;
               case 3:
                  this.host.drawHelpScreen(super.uiImages, super.selectedSkill, super.skillLevels,
                        super.animModules, super.animFrameData, super.animData,
                        super.skillCooldownTable, super.weaponIndex, super.armorIndex);
                  break;
               case 4:
                  this.host.drawAboutScreen(super.uiImages, super.selectedSkill, super.skillLevels,
                        super.animModules, super.animFrameData, super.animData,
                        super.skillCooldownTable, super.weaponIndex, super.armorIndex);
                  break;
               case 32:
                  this.host.drawPurchaseDialog(super.uiImages, super.damageTable, super.animModules,
                        super.animFrameData, super.animData, super.skillLevels[super.selectedSkill],
                        super.skillCooldownTable[super.selectedSkill], super.attackFrames[super.selectedSkill][super.skillLevels[super.selectedSkill]],
                        super.weaponIndex, super.tileMetadata[60], this.cameraFocus);
                  break;
               case 39:
                  this.host.drawDetailPanel(super.uiImages, super.selectedSkill, super.skillLevels,
                        super.shopItems, super.pathWaypoints, super.animModules,
                        super.animFrameData, super.animData, super.paletteIndices,
                        super.skillCooldownTable, super.weaponIndex, super.armorIndex,
                        super.attackFrames[super.selectedSkill], super.tileMetadata[60], this.cameraFocus);
                  break;
               case 44:
                  this.host.drawConnectDialog();
                  break;
               case 47:
               case 48:
                  this.host.drawDialog(super.hitboxOffsets[0], this.dialogImage);
                  break;
               default:
                  break;
            }
            break;
         case 7:
            this.host.drawStatBar(super.uiImages, super.player, 0, 0, super.animModules,
                  super.animFrameData, super.animData);
            // The status bar is drawn at y 283 before any action-specific overlay, so overlays
            // appear on top of it.
            this.host.drawStatusBar(super.uiImages, 0, 283, null, super.chargeLevels, super.animModules,
                  super.animFrameData, super.animData, this.cameraFocus);
            if (super.bossSprite != null) {
               this.host.drawLevelBar(super.uiImages, (Npc) super.bossSprite, super.tileMetadata[28],
                     super.tileMetadata[29], super.animModules, super.animFrameData,
                     super.animData);
            }

            switch (super.hitboxOffsets[0]) {
               case 16:
                  // Offsets are stored as triples per frame index; entries 1 and 2 of the triple
                  // are scaled and added to the player position.
                  this.host.drawHudEffect(super.uiImages, super.animModules, super.animFrameData,
                        super.placementGrid[super.stageIndex], super.mapTiles[super.stageIndex],
                        super.zoneAreas[super.stageIndex], this.hudTimer,
                        super.player.x
                              + super.placementGrid[super.stageIndex][this.mapLayer * 3 + 1] * super.viewWidth,
                        super.player.y
                              + super.placementGrid[super.stageIndex][this.mapLayer * 3 + 2] * super.viewHeight,
                        0, 0);
                  break;
               case 18:
                  // blinking text: hidden one tick out of five
                  if (super.tileMetadata[47] >= 0) {
                     if (super.tileMetadata[47] > 0) {
                        --super.tileMetadata[47];
                     } else {
                        super.tileMetadata[47] = 4;
                     }

                     if (super.tileMetadata[47] < 4) {
                        this.host.drawCenteredLines(super.optionLabels, 120, 130, 16711680);
                     }
                  }

                  // Fires once when tileMetadata[83] is 1 and tileMetadata[41] is not positive. Setting
                  // tileMetadata[83] to 2 stops it repeating. stageIndex 3 and other values leave tileMetadata[83]
                  // at 1.
                  if (super.tileMetadata[83] == 1 && super.tileMetadata[41] <= 0) {
                     switch (super.stageIndex) {
                        case 2:
                           super.tileMetadata[26] = 60;
                           super.activeNpcIndex = 60;
                           this.pushByte(super.hitboxOffsets, 40);
                           // Per stageIndex, stateTable[2] gets set 1, action 0 and tick 5. The
                           // frame is 0 for stageIndex 2, 1 for 4, 2 for 5 and 6, and 3 for 7 and 8.
                           this.setPosition(super.stateTable[2], 1, 0, 0, 5);
                           super.tileMetadata[83] = 2;
                           break;
                        case 3:
                        default:
                           break;
                        case 4:
                           super.tileMetadata[26] = 60;
                           super.activeNpcIndex = 60;
                           this.pushByte(super.hitboxOffsets, 40);
                           this.setPosition(super.stateTable[2], 1, 1, 0, 5);
                           super.tileMetadata[83] = 2;
                           break;
                        case 5:
                        case 6:
                           super.tileMetadata[26] = 60;
                           super.activeNpcIndex = 60;
                           this.pushByte(super.hitboxOffsets, 40);
                           this.setPosition(super.stateTable[2], 1, 2, 0, 5);
                           super.tileMetadata[83] = 2;
                           break;
                        case 7:
                        case 8:
                           super.tileMetadata[26] = 60;
                           super.activeNpcIndex = 60;
                           this.pushByte(super.hitboxOffsets, 40);
                           this.setPosition(super.stateTable[2], 1, 3, 0, 5);
                           super.tileMetadata[83] = 2;
                     }
                  }
                  break;
               case 19:
               case 20:
               case 21:
                  this.host.drawTaskList(super.uiImages, 0, super.weaponTierRanges, super.frameTables, super.enemyBehaviors,
                        super.animModules, super.animFrameData, super.weaponIndex,
                        super.skillCooldownTable[super.selectedSkill][super.skillLevels[super.selectedSkill]]);
                  break;
               case 27:
                  // The reward dialog is drawn only when the current slot index is 1 and weaponIndex
                  // is 0, 1, 4 or 99; every other combination draws the notice dialog.
                  if (super.weaponIndex != 0 && super.weaponIndex != 4 && super.weaponIndex != 1 && super.weaponIndex != 99
                        || super.skillLevels[super.selectedSkill] != 1) {
                     this.host.drawItemMenu(super.uiImages, super.animationFrames, super.player.spawnTable,
                           super.animModules, super.animFrameData, super.animData,
                           super.skillCooldownTable[super.selectedSkill][super.skillLevels[super.selectedSkill]],
                           super.selectedSkill, super.skillLevels,
                           super.attackFrames[super.selectedSkill][super.skillLevels[super.selectedSkill]],
                           super.weaponIndex, this.displayStyle, this.cameraFocus);
                  } else {
                     this.host.drawTaskScreen(super.uiImages, super.currentMapId, super.weaponStats[super.lastMapId][8] - 1,
                           super.weaponStats, super.itemNames2, super.animModules, super.animFrameData,
                           super.animData, super.weaponIndex, this.displayStyle,
                           super.skillCooldownTable[super.selectedSkill][super.skillLevels[super.selectedSkill]],
                           this.cameraFocus);
                  }
                  break;
               case 30:
                  this.host.drawEquipmentPanel(super.uiImages, super.paletteIndices, super.player.spawnTable,
                        super.animModules, super.animFrameData, super.animData,
                        super.skillCooldownTable[super.selectedSkill][super.skillLevels[super.selectedSkill]],
                        super.selectedSkill, super.skillLevels,
                        super.attackFrames[super.selectedSkill][super.skillLevels[super.selectedSkill]],
                        super.weaponIndex, this.displayStyle, this.cameraFocus);
                  break;
               case 33:
                  this.host.drawCraftMenu(super.uiImages, super.animModules, super.animFrameData, super.charmIds,
                        super.weaponIndex, super.skillCooldownTable[super.selectedSkill][super.skillLevels[super.selectedSkill]]);
                  break;
               case 34:
                  this.host.drawPanel(super.uiImages, super.selectedSkill, super.skillLevels,
                        super.shopItems, super.pathWaypoints, super.animModules,
                        super.animFrameData, super.animData, super.paletteIndices,
                        super.skillCooldownTable, super.weaponIndex, super.armorIndex,
                        super.attackFrames[super.selectedSkill], this.displayStyle, this.cameraFocus);
                  break;
               case 35:
                  this.host.drawEnhanceDetails(super.uiImages, super.selectedSkill, super.skillLevels,
                        super.shopItems, super.animModules, super.animFrameData,
                        super.animData, super.paletteIndices, super.skillCooldownTable,
                        super.weaponIndex, super.armorIndex,
                        super.attackFrames[super.selectedSkill][super.skillLevels[super.selectedSkill]],
                        this.cameraFocus);
                  break;
               case 36:
                  this.host.drawUpgradePanel(super.uiImages, super.selectedSkill, super.skillLevels,
                        super.enemyIds, super.animModules, super.animFrameData,
                        super.animData, super.paletteIndices, super.skillCooldownTable, super.weaponIndex,
                        super.armorIndex,
                        super.attackFrames[super.selectedSkill][super.skillLevels[super.selectedSkill]],
                        this.cameraFocus);
                  break;
               case 38:
                  this.host.drawRewardDialog(super.uiImages, super.currentMapId, super.frameTables, super.animModules,
                        super.animFrameData, super.weaponIndex, super.menuCursors[0],
                        super.menuCursors[1], super.menuCursors[4], super.menuCursors[5],
                        super.menuCursors[5] >= super.menuCursors[3]);
                  break;
               case 40:
                  // A negative tileMetadata[41] draws nothing here.
                  if (super.tileMetadata[41] == 0) {
                     this.host.drawMessageBox(super.uiImages, super.objectiveText[super.tileMetadata[23]],
                           super.animModules, super.animFrameData, super.activeNpcIndex);
                  } else if (super.tileMetadata[41] > 0) {
                     this.host.drawMessageBox(super.uiImages, super.objectiveText[super.tileMetadata[23]],
                           super.animModules, super.animFrameData, super.activeNpcIndex);
                  }
                  break;
               case 41:
                  this.host.drawMessageBox(super.uiImages, super.objectiveText[super.tileMetadata[23]],
                        super.animModules, super.animFrameData, super.activeNpcIndex);
                  break;
               case 42:
                  this.host.drawNoticeDialog(super.uiImages, super.currentMapId, super.frameTables, super.animModules,
                        super.animFrameData, super.weaponIndex, super.menuCursors[0],
                        super.menuCursors[1], super.menuCursors[4], super.menuCursors[5], true);
                  break;
               case 45:
                  this.host.drawActionMenu(super.uiImages, super.damageTable, super.animModules,
                        super.animFrameData, super.animData, super.skillLevels[super.selectedSkill],
                        super.skillCooldownTable[super.selectedSkill], super.attackFrames[super.selectedSkill][super.skillLevels[super.selectedSkill]],
                        super.weaponIndex, super.tileMetadata[60], this.cameraFocus);
                  break;
               default:
                  break;
            }
            break;
         case 13:
         case 15:
            this.host.drawTitleBackground(super.uiImages, super.animData, super.animFrameData, super.animModules,
                  super.bowSkillIds, super.skillCooldownTable[super.selectedSkill][super.skillLevels[super.selectedSkill]],
                  super.playerAnimFrames[super.tileMetadata[70]][super.tileMetadata[69]]);
            // Covers the full 240 by 320 area, passing tileMetadata[71] as the first argument.
            this.host.fillTranslucentRect(super.tileMetadata[71], 0, 0, 0, 240, 320);
            // The hint text appears only in mode 13 and only after tileMetadata[69] has moved past the
            // first sequence entry.
            if (super.animFrameIndex[0] == 13 && super.tileMetadata[69] > 0) {
               this.host.drawTextWithFont("\u63090\u952e\u8df3\u8fc7", 120, 318, 33, 16777215,
                     GameConstants.smallFont);
            }
            break;
         case 21:
            this.host.drawSplashScreen(super.uiImages, super.selectedSkill, super.skillLevels, super.animModules,
                  super.animFrameData, super.animData, super.skillCooldownTable, super.weaponIndex,
                  super.armorIndex);
            break;
         case 22:
            this.host.drawProgressBar(super.keyRepeatCounter[0], super.keyRepeatCounter[1]);
            break;
         case 30:
            // The logo scene also advances game state before drawing.
            this.updateOverlay();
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
    * Switches an actor to an action, keeping the previous action in facing[1]. Frame state resets
    * only when the action changes or force is set, so requesting the running action again lets it
    * continue.
    */
   private void setActorAction(Animation actor, int action, int loops, boolean force) {
      actor.facing[1] = actor.facing[0];
      actor.facing[0] = (byte) action;
      int set = actor.speed;
      if (actor.facing[1] != actor.facing[0] || force) {
         actor.active = false;
         actor.frame = 0;
         actor.loops = 1;
         actor.frameRepeat = 1;
         actor.animState = super.animData[set][action][actor.frame][1];
      }

      int length = super.animData[set][action].length;
      // A non-negative loops value rewrites the shared loop-count entry, as initActor does.
      if (loops >= 0) {
         super.animData[set][action][length - 1][0] = (short) loops;
      }

   }

   /**
    * Keeps the difference between frame-box entries 3 and 1 for the current frame in position[0],
    * and the previous value in position[1]. On the first call, when the stored size is 0, both
    * become the current value.
    */
   private void updateAnimSpeed(Unit unit) {
      // Masking with -129 clears bit 7 of spriteType before it is used as a table index.
      int sprite = unit.spriteType & -129;
      byte action = unit.facing[0];
      int frame = unit.frame;
      short frameId = super.animData[sprite][action][unit.frame][1];
      int previous = unit.position[0];
      unit.position[0] = super.bodyRects[sprite][frameId][3] - super.bodyRects[sprite][frameId][1];
      if (previous != 0) {
         unit.position[1] = previous;
      } else {
         unit.position[1] = unit.position[0];
      }

   }

   /**
    * Moves the aim point in matrix[0] into matrix[1] and recomputes matrix[0] from the frame's
    * move offsets. updateActorState uses this point as the spawn point for effects.
    */
   private void updateAimPoint(Animation actor) {
      actor.matrix[1][0] = actor.matrix[0][0];
      actor.matrix[1][1] = actor.matrix[0][1];
      int sprite = actor.spriteType & -129;
      int frameId = actor.animState;
      short offsetX = super.hitRects[sprite][frameId][0];
      short offsetY = super.hitRects[sprite][frameId][1];
      // Facing 2 subtracts offset entry 2 rather than entry 0. Any other facing leaves matrix[0]
      // unchanged after the copy.
      switch (actor.team) {
         case 1:
            actor.matrix[0][0] = actor.x + offsetX;
            actor.matrix[0][1] = actor.y - offsetY;
            break;
         case 2:
            actor.matrix[0][0] = actor.x - super.hitRects[sprite][frameId][2];
            actor.matrix[0][1] = actor.y - offsetY;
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
      if (attacker.bonus >= 5 && attacker.parent == null) {
         kind = attacker.bonus;
      } else {
         kind = attacker.parent.bonus;
      }

      // costTable column 3 selects which defender counter resists: -1 for none, 0 for counters[5]
      // and 1 for counters[4].
      if (kind >= 5) {
         switch (super.tileAttributes[kind][3]) {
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
         if (attacker.bonus >= 13 && attacker.bonus <= 18) {
            kindFactor = 8L;
         } else if (attacker.bonus >= 19 && attacker.bonus <= 24) {
            kindFactor = 7L;
         } else if (attacker.bonus >= 25 && attacker.bonus <= 29) {
            kindFactor = 8L;
         } else if (attacker.bonus >= 30 && attacker.bonus <= 33) {
            kindFactor = 9L;
         } else {
            kindFactor = 10L;
         }
      }

      // Kind 38 takes its cost factor from its parent; kinds outside 13 to 38 keep 10.
      if (attacker.bonus >= 13 && attacker.bonus < 38) {
         costFactor = super.tileAttributes[attacker.bonus][0];
      } else if (attacker.bonus == 38 && attacker.parent != null) {
         costFactor = super.tileAttributes[attacker.parent.bonus][0];
      }

      // The first operand is cast to long, so the whole product is computed in long arithmetic
      // before dividing.
      return (int) ((long) (attack + 100) * (120 - resist) * (scale * kindFactor * costFactor)
            / (defense * 10000 + 1000000));
   }

}
