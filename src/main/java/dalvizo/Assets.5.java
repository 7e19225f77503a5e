/*
 * Runs per-call game logic on shared state inherited from FrameData. runStageScript is a step
 * machine over tileMetadata that scripts three boss encounters by waiting on flags, counters and HUD
 * values before it redraws map tiles, resets spawns or shows text. updateFrames advances every
 * animation slot of one actor: speed, movement, range expiry and frame timing. For boss actors it
 * also tests overlap against the player, and for player-side slots it deals damage to on-screen
 * units once per slot. drawNumber shows a damage value as up to four digit effects above a unit.
 * The remaining methods compute upgrade prices, step through frame ranges and read units out of an
 * array.
 */
package dalvizo;

import game.Animation;
import game.GameConstants;
import game.Npc;
import game.Unit;

import javax.microedition.lcdui.Image;

/**
 * Extends FrameData, whose arrays and helpers (tileMetadata, player, initActor, pushByte and the
 * lookup tables) all methods here read and mutate directly, so call order between these methods
 * and the rest of the game loop matters.
 */
public class Assets extends FrameData {
    public Image[] frameImages = new Image[6];
    
    /**
     * Part of game logic controlling bosses and waves.
     */
    private void runStageScript(){
        // Passed as a null item-data argument to every addToSlots call below.
        short[] dummy = null;
        // tileMetadata[41] is the current script step; zero or below disables all boss scripting,
        // and each branch advances it by one only when its wait condition is met, so one call
        // performs at most one step.
        if (tileMetadata[41]>0){
            //boss 1 battle
            if (tileMetadata[43]==1){
                  if (tileMetadata[41]==1){
                      // tileMetadata[40] works as a delay: each call spends one tick, so a value of
                      // 3 postpones the setup by three calls.
                      if (tileMetadata[40]>0) tileMetadata[40]--;
                      else {
                          activeNpcIndex = 56;
                          pushByte(hitboxOffsets, 40);
                          // Rewrites the player's equipment table (spawnTable) before the stats are
                          // rebuilt. Row 0 gets 3 and two values derived from
                          // GameConstants.rangeSteps; rows 1, 3 and 4 are set to -1 and row 2 to
                          // 200. applyPlayerStats must run after this so it sees the new table.
                          player.counters[18] = 0;
                          player.spawnTable[0][0] = 3;
                          player.spawnTable[0][3] = (short)(GameConstants.rangeSteps[1]+1);
                          player.spawnTable[0][4] = (short)(GameConstants.rangeSteps[4]+5);
                          player.spawnTable[1][0] = -1;
                          player.spawnTable[2][0] = 200;
                          player.spawnTable[3][0] = -1;
                          player.spawnTable[4][0] = -1;
                          // The usual order applyPlayerStats, computeMaxStamina, applyEquipment,
                          // computeStats rebuilds the player's stats from the equipment written
                          // above.
                          applyPlayerStats();
                          computeMaxStamina();
                          applyEquipment();
                          computeStats(player);
                          setSceneData(storyText[0], 0, 0 , 0, 5);
                          // tileMetadata[26] is set to 56, the same value written to activeNpcIndex
                          // above.
                          tileMetadata[26]=56;
                          tileMetadata[41]++;
                      }
                  }else  if (tileMetadata[41]==2){
                      // Waits until the game reaches stage 3 with mapLayer 0; until then this step
                      // does nothing on every call.
                      if (stageIndex==3 && mapLayer==0){
                          // Turns skipping off (tileMetadata[44] is set back to 1 at the end of the
                          // message sequence).
                          tileMetadata[44]=0;
                          pushByte(hitboxOffsets, 41);
                          setSceneData(storyText[0], 0, 1 , 0,5);
                          // Three item entries are added to the inventory (objectiveTextUnused)
                          // before compactSlots merges it, and the quick-item counts
                          // (initAttackCosts) and used rows (markUsedRows) are refreshed only after
                          // all item changes so they see the final contents.
                          addToSlots(41, 10,  99,  1, -1,  dummy, objectiveTextUnused, 3);
                          addToSlots(58, 10,  99,  1, -1,  dummy, objectiveTextUnused, 3);
                          addToSlots(62, 1,  1,  1, -1,  dummy, objectiveTextUnused, 3);

                          compactSlots(objectiveTextUnused, 99, -1, 3);

                          initAttackCosts();
                          markUsedRows();
                          //going to print boss message
                          tileMetadata[41]++;
                      }
                  }else
                  if (tileMetadata[41]==3){
                      // hitboxOffsets[0]==18 is the common gate for text steps; the script only
                      // starts a message when this action code is current.
                      if (hitboxOffsets[0]==18){
                          tileMetadata[49] = 1;
                          // Starting a message means choosing a text frame from storyText[0][0],
                          // setting tileMetadata[47] to 4 to show it, and clearing tileMetadata[45],
                          // which must later become 1 before the next step proceeds.
                          optionLabels = storyText[0][0][6];
                          tileMetadata[47] = 4;
                          tileMetadata[45] = 0;
                          tileMetadata[41]++;
                          // tileMetadata[89] starts a nested counter that walks through the message
                          // lines in step 4.
                          tileMetadata[89] =1;
                      }
                  }else
                  if (tileMetadata[41]==4){
                      // Each sub-step shows one line and clears one of tileMetadata[86], [85] or
                      // [84]; the next sub-step waits until that flag is set to 1 again. Lines
                      // therefore appear in the order frames 12, 13, 14, one per confirmed flag.
                      if (hitboxOffsets[0]==18 && tileMetadata[45]==1){
                          //print messages using state machine -> 4 lines
                          if (tileMetadata[89] == 1){
                              optionLabels = storyText[0][0][12];
                              tileMetadata[47] = 4;
                              tileMetadata[86] = 0;//end print state
                              tileMetadata[89]++;
                          }else
                          if (tileMetadata[89] == 2){
                              if (tileMetadata[86]==1){
                                    optionLabels = storyText[0][0][13];
                                    tileMetadata[47] = 4;
                                    tileMetadata[85] = 0;//end print state
                                    tileMetadata[89]++;
                              }
                          }else
                          if (tileMetadata[89] == 3){
                              if (tileMetadata[85]==1){
                                    optionLabels = storyText[0][0][14];
                                    tileMetadata[47] = 4;
                                    tileMetadata[84] = 0;//end print state
                                    tileMetadata[89]++;
                              }
                          }else
                          if (tileMetadata[89] == 4){
                              if (tileMetadata[84]==1){
                                // After the last line, hiding text (-1), clearing tileMetadata[49]
                                // and re-enabling skip must all happen together, or the text
                                // remains visible while the script moves on.
                                tileMetadata[47]=-1;
                                tileMetadata[49]=0;
                                tileMetadata[44]=1;// turn skip on
                                tileMetadata[41]++;
                              }
                          }
                          
                      }
                  }else
                  if (tileMetadata[41]==5){
                      // Waits for sub-screen 18 and also for a target (bossSprite) to be
                      // chosen; while bossSprite stays null the script remains at step 5.
                      if (hitboxOffsets[0]==18 && bossSprite!=null){//waiting for player to move
                          optionLabels = storyText[0][0][7];
                          tileMetadata[47] = 4;
                          pushByte(hitboxOffsets, 41);
                          setSceneData(storyText[0], 0, 2 , 0, 5);
                          // tileMetadata[50] is cleared here and not set again anywhere in this
                          // method.
                          tileMetadata[50]=0;//ordered not to show texts
                          tileMetadata[41]++;
                      }
                  }else
                  if (tileMetadata[41]==6){
                      // Steps 6 to 8 only act while the mission target list
                      // (equipmentSlots) starts with kind 5; otherwise they neither toggle
                      // text nor advance.
                      if (equipmentSlots[0]==5){
                          //print message in the middle of the screen
                          if (player.counters[8]>0){
                              if (tileMetadata[47]<0) tileMetadata[47] =4;
                          }else{
                              tileMetadata[47] =-1;
                          }
                          // Advances once the progress equipmentSlots[3] reaches 3; step 7
                          // reuses the same pattern with a threshold of 7, so the counter is
                          // expected to keep growing between the two steps.
                          if (equipmentSlots[3]>=3){
                              optionLabels = storyText[0][0][8];
                              tileMetadata[47] = 4;
                              pushByte(hitboxOffsets, 41);
                              setSceneData(storyText[0], 0, 3 , 0, 5);
                              tileMetadata[41]++;
                          }
                      }
                  }else
                  if (tileMetadata[41]==7){
                      if (equipmentSlots[0]==5){
                          //print message in the middle of the screen
                          if (player.counters[8]>0){
                              if (tileMetadata[47]<0) tileMetadata[47] =4;
                          }else{
                              tileMetadata[47] =-1;
                          }
                          if (equipmentSlots[3]>=7){
                              optionLabels = storyText[0][0][9];
                              tileMetadata[47] = 4;
                              pushByte(hitboxOffsets, 41);
                              setSceneData(storyText[0], 0, 4 , 0, 5);
                              tileMetadata[41]++;
                          }
                      }
                  }else
                  if (tileMetadata[41]==8){
                      if (equipmentSlots[0]==5){
                          //print message in the middle of the screen
                          if (player.counters[8]>0){
                              if (tileMetadata[47]<0) tileMetadata[47] =4;
                          }else{
                              tileMetadata[47] =-1;
                          }
                          // Unlike steps 6 and 7, this step tests equipmentSlots[1] with a
                          // strict bound: it advances only at 8 or more.
                          if (equipmentSlots[1]>7){
                              setSceneData(storyText[0], 0, 9 , 0, 5);
                              tileMetadata[47] =-1;
                              tileMetadata[41]++;
                          }
                      }
                  }else
                  if (tileMetadata[41]==9){
                      // Step 9 is the last step of boss 1; it only keeps the message visibility
                      // tied to player.counters[8] and never advances tileMetadata[41].
                      if (player.counters[8]>0){
                          if (tileMetadata[47]<0) tileMetadata[47]=4;
                      }else{
                          tileMetadata[47]=-1;
                      }
                  }
            }else
            //boss 2 battle
            if (tileMetadata[43]==2){
                // Boss 2 begins at step 2, which runs immediately with no wait. It sets new
                // equipment values for row 0 only, rebuilds the stats and arms a 4-call delay in
                // tileMetadata[40] for step 3.
                if (tileMetadata[41]==2){
                    player.counters[18] = 0;
                    player.spawnTable[0][0] = 8;
                    player.spawnTable[0][3] = (short)(GameConstants.rangeSteps[2]+5);
                    applyPlayerStats();
                    
                    computeMaxStamina();
                    applyEquipment();
                    computeStats(player);
                    pushByte(hitboxOffsets, 41);
                    setSceneData(storyText[0], 1, 1 , 0,5);
                    tileMetadata[40] = 4;
                    tileMetadata[41]++;
                }else
                if (tileMetadata[41]==3){
                    // Waits for action code 18 and tileMetadata[51] at least 1. While both hold,
                    // tileMetadata[40] counts down one per call, so the text appears on the fifth
                    // qualifying call after step 2.
                    if (hitboxOffsets[0]==18 && tileMetadata[51]>=1){
                        if (tileMetadata[40]>0) tileMetadata[40]--;
                        else{
                                        //print messages using state machine -> 2 lines
                                        pushByte(hitboxOffsets, 41);
                                        setSceneData(storyText[0], 1, 2 , 0, 5);
                                    optionLabels = storyText[0][0][6];
                                    tileMetadata[47] = 4;
                                    tileMetadata[45] = 0;
                                    tileMetadata[49] = 1;
                                    // Besides starting the message, this also sets tileMetadata[33]
                                    // and disables skip until the message is confirmed in step 4.
                                    tileMetadata[33] = 1;
                                    tileMetadata[44] = 0;
                            tileMetadata[41]++;
                        }
                    }
                }else
                if (tileMetadata[41]==4){
                    // Waits until tileMetadata[45] becomes 1, the same confirmation flag cleared
                    // when the message was started.
                    if (hitboxOffsets[0]==18 && tileMetadata[45]==1){
                            tileMetadata[49] = 0;
                            tileMetadata[41]++;
                            tileMetadata[47] = -1;
                            tileMetadata[44] = 1;
                    }
                }else
                if (tileMetadata[41]==5){
                    if (hitboxOffsets[0]==18){
                        // Looks at unit types 0 to 5 and stops at the first one that exists in the
                        // current mapLayer. It advances only if that unit is within 240 pixels
                        // horizontally of the player; a farther unit still ends the search, so a
                        // closer unit of a later type is not checked on that call.
                        for (int i=0; i<6; i++){
                            Npc tmp =  (Npc)findUnitByType(i);
                            if (tmp!=null && tmp.slots[7]==mapLayer){
                                if (tmp.x - player.x>= 240 || tmp.x - player.x<=-240){
                                } else {
                                    pushByte(hitboxOffsets, 41);
                                    setSceneData(storyText[0], 1, 3 , 0, 5);
                                    tileMetadata[41]++;
                                }
                                break;
                            }
                        }
                    }
                }
              
            }else
            if (tileMetadata[43]==3 && tileMetadata[41]==2){
                // Boss 3 runs only at step 2 and is driven by the nested counter tileMetadata[89].
                // Value 1 waits for tileMetadata[53]; value 3 waits for tileMetadata[52]. This method
                // never moves the counter from 2 to 3, and value 5 does nothing.
                if (tileMetadata[89] == 1){
                    if (tileMetadata[53] == 1){
                        tileMetadata[47] = -1;
                        tileMetadata[89]++;
                        // Spawns effect 57 on tileMap[2] of the unit returned for 56 and clears
                        // tileMetadata[52], which the value-3 branch then waits to see set to 1.
                        initActor(findUnitByType(56).tileMap[2], 57,  0,  0, 1, 1, 1, 0, -1, 0,  0, -1, 1, 1);
                        tileMetadata[52] = 0;
                    }
                }else
                if (tileMetadata[89] == 3){
                    if (tileMetadata[52]==1){
                        tileMetadata[47] = -1;
                        tileMetadata[41]++;
                        // Resets the nested counter so the next message sequence starts from its
                        // first value.
                        tileMetadata[89] = 1;
                    }
                }else
                if (tileMetadata[89] == 5){
                }
            }
        }
    }
    /**
     * Expects a non-negative value: it is clamped to 9999 and split into at most four digits. With
     * type 305 the digit array becomes {-1,3,0,5}. Each slot with a digit spawns a digit effect
     * and each -1 slot clears its effect, so a value of 0 or less clears all four.
     */
    private void drawNumber(Animation cdata, int type){
        // Right-aligned digit buffer; -1 marks an empty leading position.
        int[] tab = new int[]{-1,-1,-1,-1};
        // Horizontal spacing in pixels between digits; digit j is drawn at 13*j-25 from the unit's
        // frame centre.
        int multiplier = 13;
        int num = type;
        if (type>9999){
            num =9999;
        }
        int i=0;
        // Fills from the last slot backwards, so the lowest digit always ends up at index 3 and
        // unused leading slots stay -1.
        while (num>0){
            if (num>0){
                tab[tab.length-i-1] = num%10;
                i++;
                num /=10;
            }
        }
        // Digit frame offset added to each digit; kind 0 units use 42 instead of 17, giving them
        // a different digit set.
        int frameIndex = 17;
        if (cdata.bonus==0){
            frameIndex = 42;
        }
        // The unit owns two banks of four digit effects, at tileMap 13 to 16 and 17 to 20. The
        // bank chosen is the one whose tileMap entry [2] at index 13 is greater than that at index
        // 17, so successive numbers can alternate between banks.
        if (cdata.tileMap[13][2]>cdata.tileMap[17][2]){
            for (int j=0; j<tab.length; j++){
                if (tab[j] >= 0){
                    initActor(cdata.tileMap[13+j], 40,
                            cdata.x + getFrameCenterX((Unit) cdata)+multiplier*j-25,
                            cdata.y + getFrameOffsetY((Unit) cdata)+20, 1,  1, 1,  tab[j]+frameIndex, -1, 1,1,-1,1,1);
                }else{
                    // An empty digit slot still gets an initActor call, with flag 0 and frame 0,
                    // so that a digit left from an earlier longer number is replaced.
                    initActor(cdata.tileMap[13+j], 40,0,0, 1, 1, 0,  0, -1, 1,  1, -1, 1 , 1);
                }
            }
        }else{
            for (int j=0; j<tab.length; j++){
                if (tab[j] >= 0){
                    initActor(cdata.tileMap[17+j], 40,
                            cdata.x + getFrameCenterX((Unit) cdata)+multiplier*j-25,
                            cdata.y + getFrameOffsetY((Unit) cdata)+20, 1,  1, 1,  tab[j]+frameIndex, -1, 1,1,-1,1,1);
                }else{
                    initActor(cdata.tileMap[17+j], 40,0,0, 1, 1, 0,  0, -1, 1,  1, -1, 1 , 1);
                }
            }
        }
    }

    /**
     * Called once per tick for one actor. Each spriteSize[i] is one animation type and each
     * spriteSize[i][j] is an int slot for one instance. Slots are grouped into spans of
     * monsterStats[i][9]: the first slot of a span leads, and the rest follow and copy its
     * position. Slot fields, by how they are used here: [0] active state, [1],[2] origin, [3],[4]
     * position, [5] rotation, [6] frame, [7] sequence, [8] frame timer, [9] direction, [10]
     * cooldown count, [11] table, [12] move flag, [13] chain counter, [14] to [16] next sequence
     * values, [17] follow-owner flag, [18] speed.
     */
    private void updateFrames(Animation cdata, int stage, int index) {
        int dir = 0;
        // Declared outside both loops, so an animation type that no switch case assigns keeps the
        // value left by the previous slot processed.
        int endFrame = 0;
        int hitFrameIndex = 0;
        int[] prevFrame = null;
        // Actors without animation data are skipped entirely, including collision tests.
        if (cdata.spriteSize == null) {
            return;
        }//no sprite animations
        int dmg = 0;

        int frameStyle = 0;
        for (int i = 0; i < cdata.spriteSize.length; i++) { //through all animation types
            if (cdata.spriteSize[i] != null) {
                frameStyle = 0; //this can be form 0 to X depending on spans
                for (int j = 0; j < cdata.spriteSize[i].length; j++) {
                    // Wraps the position within the current span; a span size of 1 makes every
                    // slot a leader.
                    if (frameStyle >= monsterStats[i][9]) {
                        frameStyle =0;
                    }
                    int arr[] = cdata.spriteSize[i][j];//frame data
                    // prevFrame always points to the current span's leader so followers in the
                    // same span can copy its state.
                    if (frameStyle==0){
                        prevFrame =  arr;
                    }                    
                    // Parsed as (leader and active) or follower: inactive leaders are skipped, but
                    // followers are always processed so they can be switched off or revived from
                    // the leader.
                    if (frameStyle==0 && (arr[0] >= 1)|| frameStyle > 0) {//if actually drawn
                        // The bounding-box index comes from entry [1] of the current frame of this
                        // slot's sequence; it selects the hitbox in hitRects used below.
                        short bboxIndex = animData[arr[11]][
                                arr[7]][arr[6]][1];
                        int currentRotation = arr[5];
                        //test for collisions
                        if (cdata.bonus >= 5) {//logic for attacks by boss
                            if (player.counters[1]==0 && player.itemIds[0] >= player.itemIds[1]) {
                                    if (cdata.maxVelocity[0]>0){
                                        if (((Npc) cdata).flags[2]) {
                                            if (player.counters[1]==0){
                                                if (player.directionBytes[0]!=18){
                                                    if (cdata.active2){
                                                        if (frameStyle==0){
                                                            // Compares this slot's hitbox, offset from its
                                                            // position in arr[3], arr[4], against the player's
                                                            // box for its current pose. The player box is
                                                            // mirrored by team: for team 1 it adds the box's
                                                            // left edge, otherwise it subtracts the right edge.
                                                            // A hit is a return value of 1000.
                                                            if (checkOverlap(
                                                                    arr[3] +
                                                            hitRects[arr[11]][bboxIndex][0],
                                                            arr[4] -
                                                            hitRects[arr[11]][bboxIndex][1],
                                                    hitRects[arr[11]][bboxIndex][2] -
                                                    hitRects[arr[11]][bboxIndex][0],
                                                    hitRects[arr[11]][bboxIndex][3] -
                                                    hitRects[arr[11]][bboxIndex][1],
                                                    player.x + (player.team == 1 ?
                                                                (int) bodyRects[player.spriteType][player.animState][0] :
                                                                -bodyRects[player.spriteType][player.animState][2]),
                                                    player.y -
                                                                bodyRects[player.spriteType][player.animState][1],
                                                    bodyRects[player.spriteType][player.animState][2] -
                                                                bodyRects[player.spriteType][player.animState][0],
                                                    bodyRects[player.spriteType][player.animState][3] -
                                                                bodyRects[player.spriteType][player.animState][1],
                                                    4) == 1000) {
                                                                // Gives the player 10 ticks of immunity, since the
                                                                // outer check requires counters[1] to be zero.
                                                                player.counters[1]=10;
                                                                
                                                                 // Indexes tileSolidity with i-22, so only animation
                                                                 // types 22 and above can reach this test without an
                                                                 // index error. When that entry is zero and the
                                                                 // player has no crash yet, there is a 51 in 100
                                                                 // chance (randomModuloTildeSlash(100)<=50) of starting one.
                                                                 if (tileSolidity[i-22]==0 ){
                                                                    if (player.stats[4]==0){
                                                                        if (randomModuloTildeSlash(100)<=50){
                                                                            //spawn crash animation on dest
                                                                            player.stats[4]=1;
                                                                            initActor(player.tileMap[21], 40,
                                                                            getFrameCenterX((Unit) player), 45,  player.team, 1, 1, 13, -1,  0, 0, -1, 1, 1);
                                                                        }
                                                                    }
                                                                    //activate shield on player
                                                                    if (player.stats[4]==1){
                                                                        // Once stats[4] is 1, each such hit renews the
                                                                        // shield and applies whichever boost, 8 or 11, has
                                                                        // the larger player.itemCounts value; ties go to 11.
                                                                        applyDefenseBonus();
                                                                        if (player.itemCounts[8] > player.itemCounts[11]){
                                                                            applyStatBonus(8);
                                                                        }else{
                                                                            applyStatBonus(11);
                                                                        }
                                                                    }
                                                                }
                                                                // flags[7] marks the player as already knocked down;
                                                                // while it is set, no new knockdown or knockback is
                                                                // started and dmg stays 0 for the splash choice and
                                                                // number below.
                                                                if (!player.flags[7]) {
                                                                        dmg = calcDamage( cdata,  player, 0);
                                                                        // Thresholds are relative to the player's current
                                                                        // maxVelocity[0], the value damage is taken from.
                                                                        // With 200 left, dmg 30 or more (15%) knocks down,
                                                                        // dmg 2 to 29 (1%) knocks back, and dmg 0 or 1 only
                                                                        // hurts.
                                                                        if (dmg >= player.maxVelocity[0] * 15 / 100) {
                                                                            player.flags[7] = true;
                                                                            player.flags[9] = false;
                                                                            // Keeps bits 4 and 8 of scale and sets bit 1,
                                                                            // clearing bit 2.
                                                                            player.scale = (byte) (player.scale & 12 | 1);
                                                                            player.flags[5] = true;
                                                                            player.counters[5] = 1;
                                                                            player.counters[6] = 0;
                                                                            // Only the low two rotation bits survive; bit 4 or 8
                                                                            // is then added to show which side the hit came
                                                                            // from, using the attacker's position when it is
                                                                            // unrotated and has no target, otherwise its
                                                                            // direction of travel from ox.
                                                                            player.rotation = (byte) (player.rotation & 3);
                                                                            if (cdata.rotation == 0&&cdata.targetId==-1) {
                                                                              player.rotation |= cdata.
                                                                                      x > player.x ?
                                                                                      4 : 8;
                                                                            }
                                                                            else {
                                                                        player.rotation |= cdata.ox >
                                                                                cdata.x ? 4 : 8;
                                                                            }
                                                                           
                                                                    // team is overwritten to face the attacker, which
                                                                    // also changes the box mirroring used for the player
                                                                    // in later checks.
                                                                    player.team = (byte) (cdata.
                                                                                                x > player.x ? 1 : 2);
                                                                            hitFlag = true;
                                                                            player.visible2 = true;
                                                                            pushByte(player.directionBytes, 12);
                                                                            player.stepIndex = 0;
                                                                            // A knockdown also sets hitFlag and a stun timer of
                                                                            // 1280, unlike the knockback branch below.
                                                                            player.level = 1280;

                                                                        } else if (dmg >= player.maxVelocity[0] / 100) {
                                                                            player.flags[9] = false;
                                                                            player.visible2 = true;
                                                                            pushByte(
                                                                                    player
                                                                                    .directionBytes, 11); //knockback
                                                                            player.stepIndex = 0;
                                                                            player.rotation =  (byte) (player.rotation & 3);
                                                                            player.counters[6] = 0;

                                                                        }
                                                                }
                                                                //create damage splash on player
                                                                int spus = 0;
                                                                // Multiplication binds before the shift, so this
                                                                // reads (maxVelocity[0]*3)>>1. With 40 left the
                                                                // threshold is 60: dmg 61 picks splash frame 7 and
                                                                // anything less picks 8. Here the test runs before
                                                                // adjustHealth, so it uses the health from before
                                                                // the hit.
                                                                if (dmg > player.maxVelocity[0] * 3 >> 1) {
                                                                    spus = 7;
                                                                } else {
                                                                    spus = 8;
                                                                }
                                                                //damage effect on dest
                                                                initActor(
                                                                        player.tileMap[10],
                                                                        40,
                                                                        player.x +
                                                                        getFrameCenterX((Unit) player),
                                                                        player.y +
                                                                        getFrameOffsetY((Unit) player),
                                                                        cdata.team, 1, 1,
                                                                        spus, -1, 1, 1, -1, 1,
                                                                        1);
                                                                initActor(
                                                                        player.tileMap[11],
                                                                        40,
                                                                        player.x +
                                                                        getFrameCenterX((Unit) player),
                                                                        player.y +
                                                                        getFrameOffsetY((Unit) player),
                                                                        cdata.team, 1, 1, 9,
                                                                        -1, 1, 1, -1, 1, 1);
                                                                // After adjustHealth, any negative result is clamped
                                                                // at zero so later checks of maxVelocity[0] never
                                                                // see a negative value.
                                                                adjustHealth(player, -dmg);
                                                                if (player.maxVelocity[0] < 0) {
                                                                    player.maxVelocity[0] = 0;
                                                                }
                                                                        
                                                                        // Shows the same dmg that was subtracted, which is 0
                                                                        // when the player was already knocked down.
                                                                        drawNumber(player, dmg);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                                
                                        }
                                    }
                            } //ends test for boss collision
                            
                        }//else test player collision
                        else {
                            // Player-side slots test units only while arr[0] is exactly 1. After
                            // the scan it is set to 2, so each slot deals damage once even though
                            // it stays drawn.
                            if (arr[0]==1){
                                //test collisions to other units
                                for (int k=0; k<activeCount; k++){
                                    // activeCount bounds the loop, and getUnit returns null past the
                                    // array end, so slots beyond the list are skipped.
                                    Npc unit0 = getUnit(actors,k);
                                    if (unit0!=null){
                                        if (unit0.maxVelocity[0]>0){
                                            // Units of kind 13 to 39 only count when they belong
                                            // to the current mapLayer.
                                            if (unit0.bonus>=13 && unit0.bonus<=39){
                                                if (unit0.slots[7]!=mapLayer){
                                                    continue;
                                                }
                                            }
                                            int hitIndex = -1;
                                            if (unit0.maxVelocity[0]>0){
                                                // Only units whose pendingBytes[0] is 2 or less and
                                                // whose centre lies inside the 240 by 320 view
                                                // starting at cameraOffset[0] are tested;
                                                // findTarget returning a negative value means no
                                                // hit.
                                                if (unit0.pendingBytes[0]<=2 ){
                                                    int xpos = unit0.x + getFrameCenterX((Unit) unit0);
                                                    int ypos = unit0.y + getFrameOffsetY((Unit) unit0);
                                                    
                                                    if ((xpos) > cameraOffset[0][0]&&
                                                        (xpos) < cameraOffset[0][0] + 240 &&
                                                        (ypos) > cameraOffset[0][1] &&
                                                        (ypos) < cameraOffset[0][1] + 320
                                                    ) {
                                                        hitIndex = findTarget(unit0);
                                                    }else{
                                                        hitIndex = -1;
                                                    }
                                                    
                                                }
                                            }
                                            if (hitIndex>=0){
                                                dmg = calcDamage(player, unit0, 0);
                                                adjustHealth(unit0, -dmg);
                                                // Life steal heals the player by a percentage of
                                                // damage dealt: dmg 50 with itemCounts[15] of 10 heals
                                                // 5 (integer division rounds down).
                                                if (player.itemCounts[15]>0) adjustHealth(player,dmg*player.itemCounts[15]/100);//life steal  
                                                //random chance to interrupt the unit
                                                if (unit0.maxVelocity[0]>0){
                                                    if (unit0.pendingBytes[0]!=3){//not in here yet?
                                                        // A hit unit not already in state 3 is interrupted
                                                        // with a probability taken from experienceThresholds
                                                        // at player.counters[17], using its kind's first state
                                                        // animation.
                                                        if(randomModuloTildeSlash(100) < experienceThresholds[
                                                        player.counters[17]]){
                                                            pushByte(unit0.pendingBytes, 3);
                                                            pushByte(unit0.directionBytes, monsterDropIds[unit0.bonus][0]);
                                                            unit0.visible2 = true;
                                                            unit0.stepIndex = 0;
                                                            unit0.facingLeft = false;
                                                            unit0.grounded = false;
                                                        }
                                                    }
                                                }
                                                // Keeps the player's value at or below its cap in
                                                // maxVelocity[1], since life steal can raise it.
                                                if (player.maxVelocity[0] > player.maxVelocity[1]) {
                                                    player.maxVelocity[0] = player.maxVelocity[1];
                                                }
                                                //splash damage on enemy
                                                int spus = 0;
                                                // For enemies, adjustHealth has already been
                                                // applied, so the splash choice compares dmg with
                                                // the unit's remaining value rather than its value
                                                // before the hit.
                                                if (dmg > unit0.maxVelocity[0] * 3 >> 1) {
                                                    spus = 7;
                                                } else {
                                                    spus = 8;
                                                }
                                                //damage effect on unit
                                                initActor(
                                                        unit0.
                                                        tileMap[
                                                        10],
                                                        40,
                                                        unit0.x + getFrameCenterX((Unit) unit0),
                                                        unit0.y + getFrameOffsetY((Unit) unit0),
                                                        player.team, 1, 1,
                                                        spus, -1, 1, 1, -1, 1, 1);
                                                initActor(
                                                        unit0.
                                                        tileMap[
                                                        11],
                                                        40,
                                                        unit0.x + getFrameCenterX((Unit) unit0),
                                                        unit0.y + getFrameOffsetY((Unit) unit0),
                                                        player.team, 1, 1, 9, -1,
                                                        1, 1, -1, 1, 1);
                                                
                                                drawNumber(unit0, dmg);
                                                // A unit at zero or less is put into state 4 with
                                                // its kind's second state animation, and
                                                // updateQuestProgress is told its kind. Each child is
                                                // zeroed and put into the same death state, so
                                                // linked parts die with their parent.
                                                if (unit0.maxVelocity[0] <= 0) {
                                                    pushByte(unit0.pendingBytes, 4);
                                                    pushByte(unit0.directionBytes,
                                                            monsterDropIds[unit0.
                                                            bonus][1]);
                                                    unit0.visible2 = true;
                                                    unit0.stepIndex = 0;
                                                    unit0.rotation = 0;
                                                    unit0.targetId = -1;
                                                    updateQuestProgress(unit0.
                                                            bonus);
                                                    unit0.
                                                            facingLeft = false;
                                                    unit0.grounded = false;
                                                    if (unit0.children != null) {
                                                        for (int m = 0;
                                                                m < unit0.children.length; m++) {
                                                            unit0.children[m].
                                                                    maxVelocity[0] = 0;
                                                            pushByte(unit0.children[m].pendingBytes, 4);
                                                            pushByte(unit0.children[m].
                                                                    directionBytes,
                                                                    monsterDropIds[unit0.children[m]
                                                                    .
                                                                    bonus][
                                                                    1]);
                                                            unit0.children[m].
                                                                    visible2 = true;
                                                            unit0.children[m].
                                                                    stepIndex = 0;
                                                            unit0.children[m].
                                                                    rotation = 0;
                                                            unit0.children[m].
                                                                    targetId = -1;
                                                        }
                                                    }

                                                }
                                                
                                            }
                                            
                                        }
                                    }
                                    
                                }
                                //check for damages
                                arr[0] = 2;
                            }
                        }
                        //if there is slave to master position matching
                        if (arr[17] == 1) {
                            // Slots flagged in arr[17] are pinned to the owner's frame centre each
                            // tick, with origin and position reset together so the range check
                            // below never expires them.
                            arr[1] = arr[3] = getFrameCenterX((Unit) cdata) + cdata.x;
                            arr[2] = arr[4] = getFrameOffsetY((Unit) cdata) + cdata.y;
                        }
                        //cycle logic + actions
                        if (arr[0] >= 1 && frameStyle==0){
                            // Types 0 to 20 default to the three-frame mode; the switch below only
                            // names types of 22 and higher.
                            if (i >=0 && i <= 20) {
                                endFrame=2;
                            }
                            
                            // arr[18] ramps toward monsterStats[i][2] by monsterStats[i][11] per
                            // tick and is clamped at it. With a target of 6 and a step of 4 it
                            // goes 0, 4, then 8 clamped to 6. A negative target ramps downward in
                            // the same way, and a target of 0 leaves the speed unchanged.
                            if (monsterStats[i][2]>0){
                                if (arr[18]<monsterStats[i][2]){
                                    arr[18]+=monsterStats[i][11];
                                }
                                if (arr[18]>monsterStats[i][2]){
                                    arr[18]=monsterStats[i][2];
                                }
                            }else
                            if (monsterStats[i][2]<0){
                                if (arr[18]>monsterStats[i][2]){
                                    arr[18]-=monsterStats[i][11];
                                }
                                if (arr[18]<monsterStats[i][2]){
                                    arr[18]=monsterStats[i][2];
                                }
                            }
                            switch (i) {
                                    case 22:
                                    case 23:
                                    case 47:
                                    case 56:
                                    case 57:
                                    case 64:
                                        endFrame = 1;
                                        //down
                                        if (arr[12]==1){
                                            arr[4] +=arr[18];
                                        }
                                        break;
                                    case 24:
                                    case 25:
                                    case 29:
                                    case 30:
                                    case 31:
                                    case 34:
                                    case 35:
                                    case 36:
                                    case 40:
                                    case 41:
                                    case 42:
                                    case 50:
                                    case 51:
                                        endFrame = 1;
                                        break;
                                    case 26:
                                    case 32:
                                    case 33:
                                    case 37:
                                    case 38:
                                    case 39:
                                    case 43:
                                    case 44:
                                    case 45:
                                    case 46:
                                    case 48:
                                    case 52:
                                    case 53:
                                    case 54:
                                    case 55:
                                    case 63:
                                        endFrame = 0;
                                        dir = arr[9];
                                        currentRotation = arr[5];
                                        if (arr[12]==1){
                                            //projectile animation
                                            arr[3] += ((GameConstants.directionTable[dir][0]*(arr[18]))>>16);
                                            arr[4] += ((GameConstants.directionTable[dir][1]*(arr[18]))>>16);
                                        }
                                        break;
                                    case 27:
                                    case 28:
                                        endFrame = 0;

                                        if (arr[12]==1){
                                            // These types move only horizontally, with the sign
                                            // taken from directionSigns at the slot's rotation.
                                            arr[3] += GameConstants.directionSigns[currentRotation]*arr[18];
                                        }
                                        break;
                                    case 59:
                                    case 60:
                                    case 61:
                                    case 62:
                                        endFrame = 0;
                                        break;
                                    default: {
                                        break;
                                    }
                            }
                            
                        }
                        //life span concept
                        if (monsterStats[i][5]>0){
                            if (frameStyle==0){
                                if (arr[0]>0){
                                    if (absValue(arr[3]-arr[1])+absValue(arr[4]-arr[2])>absValue(monsterStats[i][5])) {
                                        arr[0]=0;
                                        cdata.rawData[i]--;
                                    }
                                }
                            }
                        }
                        
                        // Modes 0 (loop) and 1 (end) share the timing code and differ only when a
                        // sequence with no further chain finishes; mode 2 is a fixed three-frame
                        // run.
                        switch (endFrame) {
                            case 0: //loop
                            case 1: {
                                if (arr[0] >= 1) {
                                    // Each sequence in animData holds drawable frames plus a
                                    // final entry whose [0] is a repeat count. hitFrameIndex is
                                    // the last drawable frame, and each frame's [0] is how many
                                    // ticks it stays.
                                    hitFrameIndex = animData[
                                            arr[11]][arr[7]].length -
                                            2;
                                    // A frame with duration 3 stays while the timer goes 0, 1, 2,
                                    // then moves on, so durations of 0 or 1 both last one tick.
                                    if (arr[8] <
                                            animData[arr[11]
                                            ]
                                            [arr[7]][arr[6]][
                                            0] - 1) { //if frame timer valid
                                        arr[8]++;
                                    } else {
                                        arr[8] = 0;
                                        if (arr[6] < hitFrameIndex) {
                                            arr[6]++;
                                        } else if (animData[arr[
                                                   11]]
                                                   [arr[7]][hitFrameIndex +
                                                   1]
                                                   [0] ==
                                                   0) { // return to zero if next is 0 -> cycle
                                            arr[6] = 0;
                                            if (frameStyle>0){
                                                arr[6] = 0;
                                                arr[3] = prevFrame[3]+randomRemainderSigned(4);
                                                arr[4] = prevFrame[4]+randomRemainderSigned(4);
                                            }
                                        } else { //last cycle is 0 -> cool-down period interval
                                            // A non-zero final entry limits repeats. With a count
                                            // of 2, the first finish restarts the sequence and the
                                            // second falls through to the chaining or ending logic
                                            // below.
                                            arr[10]++;
                                            if (arr[10] <
                                                animData[
                                                arr[11]][arr[7]][
                                                hitFrameIndex + 1][0]) {
                                                arr[6] = 0;
                                            } else {
                                                if (frameStyle>0){
                                                    arr[6] = 0;
                                                    arr[3] = prevFrame[3]+randomRemainderSigned(4);
                                                    arr[4] = prevFrame[4]+randomRemainderSigned(4);
                                                }else{
                                                    // A non-negative chain counter switches once to the
                                                    // sequence, move flag and data stored in arr[14] to
                                                    // arr[16]. setLastFrame is called with them, and the
                                                    // counter is then set to -1 so a second chain never
                                                    // follows.
                                                    if (arr[13] >= 0) {
                                                        arr[6] = 0;
                                                        arr[10] = 0;
                                                        arr[13]++;
                                                        arr[7] = arr[14];
                                                        arr[12] = arr[15];
                                                        setLastFrame(arr[11], arr[7], arr[16]);
                                                        if (arr[13] >= 1) {
                                                            arr[13] = -1;
                                                        }
                                                    } else {
                                                        // With no chain left, loop mode restarts from frame
                                                        // 0 while end mode deactivates the slot and
                                                        // decrements its type's active count.
                                                        if (endFrame == 0) {
                                                            arr[6] = 0;
                                                        } else {
                                                            arr[0] = 0;
                                                            cdata.rawData[i]--;
                                                        }
                                                    }
                                                }
                                                
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            case 2: {
                                // Shows frames 0, 1 and 2, one per tick, then deactivates the
                                // slot; it ignores frame timings.
                                if (arr[6] < 2) {
                                    arr[6]++;
                                } else {
                                    arr[0] = 0;
                                    cdata.rawData[i]--;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // Followers mirror their leader: they are switched off whenever it is
                        // inactive. An inactive follower is revived with the leader's position,
                        // rotation, sequence and table only once the leader has no chain left
                        // (arr[13] of -1).
                        if (frameStyle>0){
                            
                            if (prevFrame[0]==0){
                                if (arr[0]!=0){
                                    arr[0]=0;
                                }
                            }else{
                                if (arr[0]==0&& prevFrame[13]==-1){
                                    arr[0]=1;
                                    arr[3]=prevFrame[3];
                                    arr[4]=prevFrame[4];
                                    arr[5]=prevFrame[5];
                                    arr[10]=1;
                                    arr[6]=0;
                                    arr[7] = prevFrame[7];
                                    arr[11] = prevFrame[11];
                                    // After a revival, the rest of the span is skipped. For a span
                                    // of 3, a follower at j=4 (position 1) sets j to 5 and
                                    // frameStyle to -1, so the loop continues at j=6 with
                                    // frameStyle 0 as a new leader.
                                    j=j-frameStyle+(monsterStats[i][9]-1);
                                    frameStyle=-1;
                                }
                            }
                            
                        }
                        //end life cycle logic
                    }
                    frameStyle++;
                }
            }
        }
    }
    

    
    /**
     * Cost of an upgrade at the given level.
     */
    public int getUpgradeCost(int upgId, int startLevel){
        // Valid upgId values are 5 to 24. (upgId-5)/4 picks one of five groups and (upgId-5)%4 the
        // tier within it; other ids index outside the tables.
        int cost = 0;
        int[] fact = new int[]{
            10,5,50,2,2
        };
        int[][] add = new int[][]{
            {0,100,200,300},
            {0,50,100,150},
            {0,400,800,1200},
            {0,20,40,60},
            {0,20,40,60}
        };
       // Tiers 0 to 2 cost level times the group factor plus the tier's base; tier 3 doubles the
       // factor. For upgId 8 at level 2 this gives 2*10*2+300=340, and upgId 5 at level 2 gives
       // 2*10+0=20.
       if ((upgId-5)%4<3){
           cost = (startLevel)*fact[(upgId-5)/4]+add[(upgId-5)/4][(upgId-5)%4];
       }
       else{
           cost = (startLevel)*fact[(upgId-5)/4]*2+add[(upgId-5)/4][(upgId-5)%4];
       }
       return cost;
    }
    
    /**
     * Returns a new {type, id} pair for the next step. While iD is below the value third from the
     * end of paramTable[type], only the id increases by one. Otherwise the type is replaced by
     * the value fourth from the end and the id is kept. Each row must have at least four entries.
     */
    public int[] frameRange(int type, int iD){
        int[] spa = new int[]{type,iD};
        int length = paramTable[type].length;
        if (iD < paramTable[type][length-3]){
            spa[1]++;
        }else{
            spa[0]=paramTable[type][length-4];
        }
        return spa;
    }
    
    /**
     * Returns null only when index is past the end; a negative index throws, and an element that
     * is not an Npc fails the cast. The result may also be null when the array holds a null entry.
     */
    public Npc getUnit(Animation[] items, int index) {
        if (index<items.length){
            return ((Npc)items[index]);
        }else{
            return null;
        }
    }
    
}
