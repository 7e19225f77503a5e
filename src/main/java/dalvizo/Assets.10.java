/*
 * Loads and sets up game content: enterStage runs one numbered setup step per call, lazily reading
 * data tables, per-skin animation tables and images from packaged resources, creating the player
 * and the fixed NPC sprites, and resetting or restoring saved progress. loadAnimations must fill a
 * skin's tables before loadImages sizes that skin's image array from animModules. clearSlots and
 * spawnDrops work as a pair on actor slots. Slots 0 to 5 hold fixed units and slots from 6 on hold
 * spawned objects, and selectedIndex carries child data from the clear into the respawn.
 * useQuickItem spends itemCounts entries in response to key states and plays matching effects.
 */
package dalvizo;

import game.Animation;
import game.GameConstants;
import game.GameState;
import game.Npc;
import game.SpriteDrawer;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class Assets extends FrameData {

    public int level = 0;
    public Image[] frameImages = new Image[6];


    /**
     * Checks key states 5, 6 and 0 in that order and handles only the first that reads at least 1
     * in state 2. Each branch sets tileMetadata[35] to 20, starts its own effect from a cameraFocus.tileMap
     * row, and then clears that key state with applyToSlots(k, 0, 2), whether or not an item was
     * left.
     */
    private void useQuickItem(int slot) {
        int used = 0;
        if (this.getBestLevel(5, 2) >= 1) {
            tileMetadata[35] = 20;
            this.initActor(cameraFocus.tileMap[1], 45, 0, 0, 1, 0, 1, 4, 3, 0, 1, 0, 0, 1);
            // Consumes one chargeLevels[0] only when some remain. Health is restored by a fifth of
            // stats[1] with integer division, so a stats[1] of 203 restores 40.
            if (chargeLevels[0] > 0) {
                chargeLevels[0]--;
                tileMetadata[46] = 1;
                tileMetadata[54] = 20;
                this.adjustHealth(player, player.maxVelocity[1] / 5);
                this.addToSlots(41, -1, 99, 1, -1, null, objectiveTextUnused, 3);
                used = 1;
            }
            this.applyToSlots(5, 0, 2);
        } else if (this.getBestLevel(6, 2) >= 1) {
            tileMetadata[35] = 20;
            this.initActor(cameraFocus.tileMap[2], 45, 0, 0, 1, 0, 1, 6, 5, 0, 1, 0, 0, 1);
            // The second item kind decrements chargeLevels[1] and zeroes player.counters[15].
            // With none left, only the effect plays.
            if (chargeLevels[1] > 0) {
                chargeLevels[1]--;
                player.counters[15] = 0;
                this.addToSlots(58, -1, 99, 1, -1, null, objectiveTextUnused, 3);
                used = 1;
            }
            this.applyToSlots(6, 0, 2);
        } else if (this.getBestLevel(0, 2) >= 1) {
            tileMetadata[35] = 20;
            tileMetadata[46] = 1;
            this.initActor(cameraFocus.tileMap[3], 45, 0, 0, 1, 0, 1, 7, -1, 0, 1, -1, 0, 1);
            this.unloadSounds();
            hasChanged = true;
            this.pushByte(hitboxOffsets, 16);
            tileMetadata[45] = 1;
            used = 0;
            this.applyToSlots(0, 0, 2);
        }
        // Runs only after an item was actually consumed. If flags[6] is set and flags[7] is not,
        // the player is made visible with buff 20 and its action restarts at step 0. The effect is
        // then placed at the player's frame center and offset, on the player's team.
        if (used != 0) {
            if (player.flags[6] && !player.flags[7]) {
                player.visible2 = true;
                this.pushByte(player.directionBytes, 20);
                player.stepIndex = 0;
            }
            this.initActor(player.tileMap[26], 40, this.getFrameCenterX(player), this.getFrameOffsetY(player),
                    player.team, 1, 1, 10, -1, 0, 1, -1, 1, 1);
        }
    }

    /**
     * Loads five per-skin tables (module, frame, collision, attack and action) for one index into
     * folderNames. Each table is read only while its cached array has length 0, so repeated calls
     * do no work, and these arrays must start as empty arrays rather than null.
     */
    private void loadAnimations(int skinType) {
        try {
            // The position in this list is the skinType. Index 0 is player, 5 to 12 are the enemy
            // sets, 40 to 43 the eff sets, and 56 and 57 npc and npct. The same index selects rows
            // of animModules, imageSlots and the tables in loadImages.
            String[] folderNames = {
                    //玩家
                    "player", "b", "c", "d", "e",
                    //敌人 帧动画
                    "enemy_a", "enemy_b", "enemy_c", "enemy_d", "enemy_e", "enemy_f", "enemy_g", "enemy_h",
                    //boss 帧动画
                    "boss_a0", "boss_a1", "boss_a2", "boss_a3", "boss_a4", "boss_a5",
                    "boss_b0", "boss_b1", "boss_b2", "boss_b3", "boss_b4", "boss_b5",
                    "boss_c0", "boss_c1", "boss_c2", "boss_c3", "boss_c4",
                    "boss_d0", "boss_d12", "boss_d", "boss_d3",
                    "boss_e0", "boss_e1", "boss_e2", "boss_e3",
                    "boss_f0", "boss_f1",
                    //特效、界面、场景 帧动画
                    "eff", "eff01", "eff02", "eff03", "ui", "uis", "prop", "pre", "cover",
                    "scene0", "scene1", "scene2", "scene3", "scene4", "scene5", "scene6", "npc", "npct"
            };

            String prefix = "/data/anim/";
            InputStream is;

            if (this.animModules[skinType].length == 0) {
                is = getResourceStream(prefix + folderNames[skinType] + "_module.mid");
                this.animModules[skinType] = this.readShortTable2D(is);
                if (is != null) {
                    is.close();
                }
            }

            if (this.animFrameData[skinType].length == 0) {
                is = getResourceStream(prefix + folderNames[skinType] + "_frame.mid");
                this.animFrameData[skinType] = this.readShortTable3D(is);
                if (is != null) {
                    is.close();
                }
            }

            if (this.bodyRects[skinType].length == 0) {
                is = getResourceStream(prefix + folderNames[skinType] + "_colli.mid");
                this.bodyRects[skinType] = this.readShortTable2D(is);
                if (is != null) {
                    is.close();
                }
            }

            if (this.hitRects[skinType].length == 0) {
                is = getResourceStream(prefix + folderNames[skinType] + "_att.mid");
                this.hitRects[skinType] = this.readShortTable2D(is);
                if (is != null) {
                    is.close();
                }
            }

            if (this.animData[skinType].length == 0) {
                is = getResourceStream(prefix + folderNames[skinType] + "_action.mid");
                this.animData[skinType] = this.readShortTable3D(is);
                if (is != null) {
                    is.close();
                }
            }

        } catch (Exception e) {
            System.out.println("skinType = " + skinType);
            e.printStackTrace();
        }
    }


    /**
     * Runs one numbered setup step; stage numbers other than 0, 1, 10, 11, 15, 18 and 21 do
     * nothing. Later steps rely on earlier ones: step 21 resets frameTables and enemyBehaviors from step 11
     * and loads images whose array sizes come from animModules filled in steps 15 and 18.
     */
    private void enterStage(int stage, int difficulty) {
        switch (stage) {
            // Starts a fresh game. It clears image slots 48 and 47, resets the effect and
            // tile-group tile sets, selects stage 0 map 0, loads that map and creates the player
            // actor.
            case 0:
                this.clearImage(48);

                this.clearImage(47);

                // These are fresh 10 by 14 arrays, so any earlier effect data in focus is dropped
                // before rows 5 and 6 are set up.
                cameraFocus.tileMap = new int[10][14];
                this.initActor(cameraFocus.tileMap[5], 44, 0, 0, 1, 0, 1, 4, -1, 0, 0, -1, 0, 0);

                this.initActor(cameraFocus.tileMap[6], 44, 0, 0, 1, 0, 1, 5, -1, 0, 0, -1, 0, 0);

                this.unloadSounds();

                playerSprite.tileMap = new int[15][14];
                playerSprite.ox = 0;
                playerSprite.oy = 0;

                nextTab = 0;
                tileMetadata[83] = 0;

                stageIndex = 0;

                // With nextTab and stageIndex both just set to 0, the first test clears hasChanged
                // and the second sets it again, so hasChanged ends true here.
                if (nextTab != stageIndex) {
                    hasChanged = true;
                } else {
                    hasChanged = false;
                }
                if (nextTab == 0) {
                    hasChanged = true;
                }

                // Sound, trigger flags and map are all looked up by stageIndex and mapLayer, so both
                // must be set before applyTriggerFlags and loadStage run.
                sceneryStage = soundTable[stageIndex];
                mapLayer = 0;
                applyTriggerFlags(stageIndex, mapLayer);

                currentMapId = tileGroups[stageIndex][mapLayer];
                this.loadMapData(currentMapId);

                // Creates the player at 176, 80, passing the screen size. The cast requires
                // createActor with type 0 to return a GameState.
                player = (GameState) this.createEntity(0, 176, 80, (byte) 1, 0, viewWidth, viewHeight, viewWidth, 0);
                player.flags[6] = true;
                player.counters[6] = 0;
                player.counters[11] = 100;

                tileMetadata[38] = 1;

                this.applyPlayerStats();

                this.computeMaxStamina();

                tileMetadata[23] = -1;
                tileMetadata[25] = 5;

                // Replaced with new arrays of the same length, which Java fills with zeros, so NPC
                // positions and map data from a previous game are cleared.
                paletteIndices = new short[paletteIndices.length];
                objectiveTextUnused = new short[objectiveTextUnused.length];

                player.visible2 = true;
                this.pushByte(player.directionBytes, 1);
                player.stepIndex = 0;
                break;
            case 1:
                this.loadStageImages(0);
                break;
            case 10:
                this.resetSkillTable(0);
                break;
            // Each shared data table is loaded only while its field is null. Running step 11 again
            // therefore keeps tables already read, including task progress that step 21 changed in
            // frameTables and enemyBehaviors.
            case 11:
                if (this.baseStats == null) {
                    this.baseStats = this.readShortTable3D(this.getResourceStream("/data/array/achain.mid"));
                }

                if (this.dirtyFlags == null) {
                    this.dirtyFlags = this.readResourceBytes("/data/array/attmodbullet.mid");
                }

                if (this.tileAttributes == null) {
                    this.tileAttributes = this.readShortTable2D(this.getResourceStream("/data/array/enemyproperty.mid"));
                }

                if (this.tooltipText == null) {
                    this.tooltipText = this.readStringTable2D(this.getResourceStream("/data/array/equipname.mid"));
                }

                if (this.tempBuffer == null) {
                    this.tempBuffer = this.readIntArray(this.getResourceStream("/data/array/propdata.mid"));
                }

                if (this.frameTables == null) {
                    this.frameTables = this.readIntTable3D(this.getResourceStream("/data/array/alltasks.mid"));
                }

                if (this.enemyBehaviors == null) {
                    this.enemyBehaviors = this.readIntTable3D(this.getResourceStream("/data/array/emgtasks.mid"));
                }

                if (this.tipText == null) {
                    this.tipText = this.readStringTable2D(this.getResourceStream("/data/array/emergencytaskname.mid"));
                }

                if (this.effectTimers == null) {
                    this.effectTimers = this.readIntTable2D(this.getResourceStream("/data/array/equipdata.mid"));
                }

                if (this.helpText == null) {
                    this.helpText = this.readStringTable2D(this.getResourceStream("/data/array/propdesc.mid"));
                }

                if (this.menuLabels2 == null) {
                    this.menuLabels2 = this.readStringTable2D(this.getResourceStream("/data/array/equipsuitdes.mid"));
                }

                if (this.statusMessages == null) {
                    this.statusMessages = this.readStringTable(this.getResourceStream("/data/array/equipsuitname.mid"));
                }

                if (this.projectileSprites == null) {
                    this.projectileSprites = this.readIntTable3D(this.getResourceStream("/data/array/equipdirections.mid"));
                }

                if (this.pathX == null) {
                    this.pathX = this.readIntTable3D(this.getResourceStream("/data/array/equipproperty.mid"));
                }

                if (this.questNames == null) {
                    this.questNames = this.readStringTable(this.getResourceStream("/data/array/enemyname.mid"));
                }

                if (this.npcNames == null) {
                    this.npcNames = this.readStringTable(this.getResourceStream("/data/array/scenenamea.mid"));
                }

                if (this.npcDialogLines == null) {
                    this.npcDialogLines = this.readStringTable2D(this.getResourceStream("/data/array/taskstring.mid"));
                }

                if (this.questTitles == null) {
                    this.questTitles = this.readStringTable2D(this.getResourceStream("/data/array/taskname.mid"));
                }

                if (this.spawnPositions == null) {
                    this.spawnPositions = this.readIntTable2D(this.getResourceStream("/data/array/magiccolor.mid"));
                }

                if (this.dialogText == null) {
                    this.dialogText = this.readStringTable2D(this.getResourceStream("/data/array/magicdesc.mid"));
                }

                if (this.paramTable == null) {
                    this.paramTable = this.readIntTable2D(this.getResourceStream("/data/array/proppromotedirections.mid"));
                }

                if (this.attackBoxes == null) {
                    this.attackBoxes = this.readIntTable3D(this.getResourceStream("/data/array/weaponpromote.mid"));
                }

                if (this.npcPositions == null) {
                    this.npcPositions = this.readIntTable2D(this.getResourceStream("/data/array/weaponproduce.mid"));
                }

                if (this.mapData == null) {
                    this.mapData = this.readByteTable3D(this.getResourceStream("/data/array/arrowcoords.mid"));
                }

                if (this.placementGrid == null) {
                    this.placementGrid = this.readShortTable2D(this.getResourceStream("/data/array/roomsinfo.mid"));
                }

                if (this.zoneAreas == null) {
                    this.zoneAreas = this.readShortTable3D(this.getResourceStream("/data/array/mapmodule.mid"));
                }

                if (this.hitFrames == null) {
                    this.hitFrames = this.readIntTable3D(this.getResourceStream("/data/array/magicdirections.mid"));
                }

                if (this.mapCollision == null) {
                    this.mapCollision = this.readByteTable3D(this.getResourceStream("/data/array/bossarea.mid"));
                }
                break;
            // Loads animation tables for player (0), uis (45), prop (46), scene1 (50), npc (56),
            // npct (57) and enemy_a to enemy_e (5 to 9).
            case 15:
                this.loadAnimations(0);

                this.loadAnimations(45);
                this.loadAnimations(46);
                this.loadAnimations(50);
                this.loadAnimations(56);
                this.loadAnimations(57);

                this.loadAnimations(5);
                this.loadAnimations(6);
                this.loadAnimations(7);
                this.loadAnimations(8);
                this.loadAnimations(9);
                break;
            // The first eight skins depend on bonusIds entries, followed by the four eff sets 40
            // to 43. createSprites then builds spriteList from bonusSpawns.
            case 18:
                this.loadAnimations(this.levelBonus[13]);
                this.loadAnimations(this.levelBonus[15]);
                this.loadAnimations(this.levelBonus[17]);
                this.loadAnimations(this.levelBonus[19]);
                this.loadAnimations(this.levelBonus[22]);
                this.loadAnimations(this.levelBonus[25]);
                this.loadAnimations(this.levelBonus[30]);
                this.loadAnimations(this.levelBonus[34]);

                this.loadAnimations(40);
                this.loadAnimations(41);
                this.loadAnimations(42);
                this.loadAnimations(43);

                this.createSprites();
                break;
            // Image loading follows step 15, except that scene1 (50) is not loaded. Slots 6 to 9
            // share the array loaded for skin 5 instead of reading their own files.
            case 21:
                this.loadImages(0);

                this.loadImages(45);
                this.loadImages(46);
                this.loadImages(56);
                this.loadImages(57);

                this.loadImages(5);

                // The same array object is shared, so a change to any of slots 5 to 9 shows in all
                // of them, and clearImage on one slot leaves the others holding it.
                this.uiImages[6] = this.uiImages[5];
                this.uiImages[7] = this.uiImages[5];
                this.uiImages[8] = this.uiImages[5];
                this.uiImages[9] = this.uiImages[5];

                this.loadImages(40);
                this.loadImages(41);
                this.loadImages(42);
                this.loadImages(43);

                tileMetadata[44] = 1;
                tileMetadata[47] = -1;

                // tileMetadata[39] selects a new game (0) or a continue (1). Any other value skips
                // both branches and keeps the state already in memory.
                if (tileMetadata[39] == 0) {
                    // For a new game, progress arrays are recreated zeroed and column 0 of every
                    // frameTables and enemyBehaviors entry is reset. Both save records are then written, so
                    // a later continue reads this reset state.
                    keyStates = new byte[14];
                    keyBuffers[0] = new byte[22];
                    keyBuffers[1] = new byte[12];
                    keyBuffers[2] = new byte[14];
                    keyBuffers[3] = new byte[16];
                    keyBuffers[4] = new byte[18];
                    rewardSlots = new int[3];

                    screenShake = 0;

                    for (int i = 0; i < this.frameTables.length; ++i) {
                        for (int j = 0; j < this.frameTables[i].length; ++j) {
                            this.frameTables[i][j][0] = 0;
                        }
                    }

                    for (int i = 0; i < this.enemyBehaviors.length; ++i) {
                        for (int j = 0; j < this.enemyBehaviors[i].length; ++j) {
                            this.enemyBehaviors[i][j][0] = 0;
                        }
                    }

                    player.money[0] = 10000;
                    this.saveGameData();
                    this.savePlayerData();
                } else if (tileMetadata[39] == 1) {
                    player.counters[18] = 0;
                    this.loadGameData();
                    this.loadPlayerData();
                    this.releaseLogos();
                }

                // Derived values are rebuilt after either branch, in this order: player stats, max
                // stamina, equipment, computeStats, then attack costs. This makes reset or loaded
                // data take effect before play.
                this.applyPlayerStats();

                this.computeMaxStamina();

                this.applyEquipment();

                this.computeStats(player);

                this.initAttackCosts();

                // The first condition that holds picks the opening: keyStates[0] still 0, then
                // keyStates[1] still 0, then screenShake below 3. Otherwise tileMetadata[43] and
                // tileMetadata[41] become 0. The tileMetadata[43] value set here is read by
                // buildSprites, which creates bossSpawns ids 60 and 66 only when it is 0 or less.
                if (keyStates[0] == 0) {
                    player.counters[18] = 1;

                    tileMetadata[40] = 10;
                    tileMetadata[41] = 1;

                    // Moves the player to 420, 80 for this opening.
                    Animation.setSize(player, 420, 80, 0);

                    tileMetadata[43] = 1;
                    tileMetadata[47] = -1;

                    this.initActor(this.findUnitByType(56).tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
                } else if (keyStates[1] == 0) {
                    player.counters[18] = 0;
                    tileMetadata[41] = 1;
                    tileMetadata[43] = 2;
                    tileMetadata[47] = -1;

                    this.initActor(this.findUnitByType(56).tileMap[1], 57, 0, 0, 1, 1, 1, 2, -1, 0, 0, -1, 1, 1);
                } else if (screenShake < 3) {
                    tileMetadata[41] = 1;
                    tileMetadata[43] = 3;
                    tileMetadata[89] = 1;
                    player.counters[18] = 0;


                    this.initActor(this.findUnitByType(56).tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
                } else {
                    tileMetadata[43] = 0;
                    tileMetadata[41] = 0;
                }

                this.drawEffects();
                break;
        }
    }

    //已激活的套装效果
    public int[] getUnlockedSlots() {
        // Returns up to two menuLabels2 row indices, with -1 in any unused entry. Rows come in
        // pairs per type, i*2 and i*2+1, and the first string of each row is parsed as a numeric
        // threshold.
        int[] unlockedSlots = new int[2];
        unlockedSlots[0] = -1;
        unlockedSlots[1] = -1;

        int count = 0;

        int[] skillCountByType = new int[18];
        // Row 0 of spawnTable is skipped. Each row's first value minus rangeSteps for the same row
        // gives a type code, and negative codes are not counted. For example, a value of 23 with a
        // rangeSteps entry of 20 counts one toward type 3.
        for (int i = 1; i < player.spawnTable.length; ++i) {
            int code = player.spawnTable[i][0] - GameConstants.rangeSteps[i];
            if (code >= 0) {
                skillCountByType[code]++;
            }
        }

        for (int i = 0; i < skillCountByType.length; ++i) {
            // Checks the odd row i*2+1 before the even row i*2 and stops at the first whose
            // threshold is met, so each type adds at most one entry. With 4 of type 3 and
            // thresholds 5 in row 7 and 2 in row 6, row 7 fails and row 6 is recorded. Empty rows
            // and rows past the end are skipped.
            for (int j = 1; j >= 0 && i * 2 + j < this.menuLabels2.length; --j) {
                if (this.menuLabels2[i * 2 + j].length > 0
                        && skillCountByType[i] >= Integer.parseInt(this.menuLabels2[i * 2 + j][0])) {
                    unlockedSlots[count] = i * 2 + j;
                    ++count;
                    break;
                }
            }
        }

        return unlockedSlots;
    }

    /**
     * Nulling the slot makes the next loadImages call for this skin allocate a new array and read
     * the file again.
     */
    private void clearImage(int skinType) {
        this.uiImages[skinType] = null;
    }

    /**
     * Loads the packaged images of one skin into imageSlots. Each indices row lists, in file
     * order, the slots that the file's images fill. A first entry of -1 means the skin has no
     * image file, and nothing is read.
     */
    private void loadImages(int skinType) {
        int[] imageCounts = {
                2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
                , 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
                , 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 2, 2, 1, 7
                , 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
        };
        int[][] indices = {
                {0, 1}, {-1}

                , {-1}, {-1}, {-1}, {0}, {0}, {0}
                , {0}, {0}, {-1}, {-1}, {-1}, {0}
                , {0}, {0}, {0}, {0}, {0}, {0}
                , {0}, {0}, {0}, {0}, {0}, {0}
                , {0}, {0}, {0}, {0}, {0}, {0}
                , {0}, {0}, {0}, {0}, {0}, {0}
                , {0}, {0}, {0, 1}, {0}, {0}, {0}
                , {0, 1}, {0, 1}, {0}, {0, 1, 2, 3, 4, 5, 6}, {0}, {-1}
                , {-1}, {-1}, {-1}, {-1}, {-1}, {-1}
                , {0}, {0}
        };
        try {
            if (this.uiImages[skinType] == null) {
                // The array length comes from animModules, so loadAnimations must already have run
                // for this skin. With an empty table, the slot lookup below throws and the
                // exception is only printed.
                this.uiImages[skinType] = new Image[this.animModules[skinType].length];
            }

            // The file is read only when the first listed slot is still empty, so a skin is loaded
            // once until clearImage runs.
            if (indices[skinType][0] != -1
                    && this.uiImages[skinType][indices[skinType][0]] == null) {
                String path = "/data/img/img_" + skinType + ".mid";
                // File layout: 4 skipped bytes, an int key, then one block per listed slot, each
                // an int length followed by that many bytes. For skinType 47, seven blocks fill
                // slots 0 to 6.
                DataInputStream ds = new DataInputStream("".getClass().getResourceAsStream(path));
                ds.skip(4L);
                int xorKey = ds.readInt();

                for (int i = 0; i < indices[skinType].length; ++i) {
                    int length = ds.readInt();
                    byte[] data = new byte[length];

                    for (int j = 0; j < length; ++j) {
                        // Each byte is XORed with the key. After the cast to byte, only the key's
                        // low eight bits affect the result.
                        data[j] = (byte) (ds.readByte() ^ xorKey);
                    }

                    this.uiImages[skinType][indices[skinType][i]] = SpriteDrawer.createImageScaled(data, 0);
                }
            }
        } catch (Exception e) {
            // A missing file or a short read ends loading for this skin. Slots already filled stay
            // filled, and if the first one was set, later calls skip this skin.
            System.out.println("skinType = " + skinType);
            e.printStackTrace();
        }
    }

    /**
     * Builds spriteList from bonusSpawns, with one Npc per non-empty row and null for empty rows.
     * Each row gives the id in [0], the team in [1], the x position in [3] and a y position of 320
     * minus [4]. The id minus 56 indexes types, so ids must lie in 56 to 73.
     */
    private void createSprites() { //创建 Npc
        byte[] types = {4, 2, 4, 6, 10, 13, 15, 16, 18, 17, 11, 19, 20, 21, 23, 24, 23, 24};
        byte[] eyeTable = {7, 6, 7, 4, 5, 8, 3};
        this.menuItems = new Npc[this.objectSpawns.length];

        for (int i = 0; i < this.objectSpawns.length; ++i) {
            if (this.objectSpawns[i].length > 0) {
                this.menuItems[i] = new Npc();
                this.menuItems[i].speed = 56;
                this.menuItems[i].spriteType = 56;
                this.menuItems[i].bonus = this.objectSpawns[i][0];
                this.menuItems[i].team = (byte) this.objectSpawns[i][1];
                Animation.setSize(this.menuItems[i], this.objectSpawns[i][3],
                        320 - this.objectSpawns[i][4], 0);
                Animation.resetState(this.menuItems[i], types[this.menuItems[i].bonus - 56]);
                // Only ids 56 to 62 have an eyeTable entry, and for those an effect is set up on
                // tile row 1 using that entry. For example, id 58 uses types[2] = 4 and
                // eyeTable[2] = 7.
                if (this.menuItems[i].bonus - 56 < eyeTable.length
                        && eyeTable[this.menuItems[i].bonus - 56] >= 0) {
                    this.initActor(this.menuItems[i].tileMap[1], 57, 0, 0, 1, 1, 1, eyeTable[this.menuItems[i].bonus - 56],
                            -1, 0, 0, -1, 1, 1);
                }
            }
        }
    }

    /**
     * Works like createSprites but reads bossSpawns, uses its own types and eyeTable, and takes y
     * as viewHeight minus [4]. Ids must lie in 56 to 71. Rows with id 60 or 66 leave their spriteList
     * entry null while tileMetadata[43] is above 0.
     */
    private void buildSprites() {
        byte[] types = {0, 2, 4, 6, 10, 14, 15, 16, 18, 17, 11, 19, 21, 21, 23, 24};
        byte[] eyeTable = {2, 6, 7, 4, 5, 8, 3};
        this.menuItems = new Npc[this.bossSpawns.length];

        for (int i = 0; i < this.bossSpawns.length; ++i) {
            if (this.bossSpawns[i].length > 0 &&
                    ((this.bossSpawns[i][0] != 60 && this.bossSpawns[i][0] != 66) ||
                            tileMetadata[43] <= 0)) {
                this.menuItems[i] = new Npc();
                this.menuItems[i].speed = 56;
                this.menuItems[i].spriteType = 56;
                this.menuItems[i].bonus = this.bossSpawns[i][0]; //序号
                this.menuItems[i].team = (byte) this.bossSpawns[i][1]; //队伍
                Animation.setSize(this.menuItems[i], this.bossSpawns[i][3],
                        viewHeight - this.bossSpawns[i][4], 0);
                Animation.resetState(this.menuItems[i], types[this.menuItems[i].bonus - 56]);
                if (this.menuItems[i].bonus - 56 < eyeTable.length
                        && eyeTable[this.menuItems[i].bonus - 56] >= 0) {
                    this.initActor(this.menuItems[i].tileMap[1], 57, 0, 0, 1, 1, 1,
                            eyeTable[this.menuItems[i].bonus - 56], -1, 0, 0, -1, 1, 1);
                }
            }
        }
    }

    /**
     * Steps through the first ten tile rows of anim, one per call. A row is emitted only when its
     * column 8 is 0; otherwise stepIndex stays put and the same row is checked on the next call.
     * The effect is placed at the frame center and offset plus jitter from randomSigned(4).
     */
    private void playFrame(Animation anim, int layer, int depth, int alpha) {
        if (anim.stepIndex < 10) {
            if (anim.tileMap[anim.stepIndex][8] == 0) {
                this.initActor(anim.tileMap[anim.stepIndex], layer,
                        anim.ox + this.getFrameCenterX(anim) + this.randomRemainderSigned(4),
                        anim.oy + this.getFrameOffsetY(anim) + this.randomRemainderSigned(4),
                        anim.team, 0, 1, depth, -1, 1, alpha, -1, 1, 1);
                ++anim.stepIndex;
            }
        } else {
            // After row 9, the index wraps to 1 rather than 0, so row 0 is used only on the first
            // pass.
            anim.stepIndex = 1;
        }
    }

    /**
     * The first pass over slots 0 to 5 handles units with level 34 to 37. For each level 38 object
     * found from slot 6 on, it writes a pair into selectedIndex: the object's stats[0] and its
     * parent's level. It then drops the unit's children. spawnDrops later reads these pairs.
     */
    private void clearSlots(int mode) {
        Object boss = null;
        Object boss2 = null;
        this.bossSprite = null;
        this.shadowSprite = null;
        int base = -1;

        for (int i = 0; i < 6; ++i) {
            Npc target = this.getUnit(this.actors, i);
            if (target != null) {
                if (target.bonus >= 34 && target.bonus <= 37) {
                    int existingCount = 0;

                    for (int j = 6; j < this.activeCount; ++j) {
                        Npc child = this.getUnit(this.actors, j);
                        if (child.bonus == 38) {
                            if (child == null) {
                                this.statValues[existingCount * 2] = 0;
                                this.statValues[existingCount * 2 + 1] = target.bonus;
                            } else {
                                this.statValues[existingCount * 2] = child.maxVelocity[0];
                                this.statValues[existingCount * 2 + 1] = child.parent.bonus;
                            }
                            ++existingCount;
                        }
                    }

                    target.children = null;
                }

                boss = null;
            }
        }


        int i = 6;
        while (i < this.activeCount) {
            Npc obj = this.getUnit(this.actors, i);
            if (obj == null) {
                continue;
            }


            // Links are cut on both sides before removal, so no fixed unit keeps a reference to a
            // removed object.
            if (obj.parent != null) {
                obj.parent.children = null;
                obj.parent = null;
            }

            int type = obj.bonus;

            // With mode 1, every object from slot 6 on is removed. Otherwise, objects of level 13
            // and above are kept, except level 38.
            if (type >= 13 && type != 38 && mode != 1) {
                ++i;
                continue;
            }

            obj.children = null;
            obj.parent = null;
            boss2 = null;
            //移除后索引不递增
            this.removeActorAt(i);
        }
    }

    /**
     * Only the six fixed unit slots are emptied; spawned objects from slot 6 on are untouched.
     */
    private void clearAllSlots() { //清除全部位置
        for (int i = 0; i < 6; ++i) {
            this.setActorAt(null, i);
        }
    }

    /**
     * Returns a new Npc for levels 5 to 39 and null for any other level, so callers must check the
     * result. speed and spriteType are looked up in levelTable and bonusIds at the level, and
     * levels 38 and 39 get a frameX of -1.
     */
    private Npc createObject(int level, int x, int y) {
        Npc npc = null;
        if (level >= 5 && level <= 39) {
            npc = new Npc();
            npc.itemIds = new short[20];
            npc.flags = new boolean[20];
            npc.bonus = level;
            npc.speed = this.levelTable[npc.bonus];
            npc.spriteType = this.levelBonus[npc.bonus];
            npc.velocity[0] = 1;
            if (npc.bonus >= 38 && npc.bonus <= 39) {
                npc.frameX = -1;
            }

            if (npc.bonus >= 5 && npc.bonus <= 39) {
                npc.spriteSize = new int[this.monsterStats.length][][];
                npc.rawData = new byte[this.monsterStats.length];
                // A frameData row is allocated only for monsterStats rows whose index appears in
                // some tileFlags entry, with a size of monsterStats[i][1] times
                // monsterStats[i][9], by 19. Other rows stay null. For example, [1] = 3 and [9] =
                // 4 give a 12 by 19 row.
                for (int i = 0; i < npc.spriteSize.length; ++i) {
                    for (int j = 0; j < this.tileFlags.length; ++j) {
                        if (this.indexOfByte((byte) i, this.tileFlags[j]) >= 0) {
                            npc.spriteSize[i] = new int[this.monsterStats[i][1] * this.monsterStats[i][9]][19];
                        }
                    }
                }
            }

            npc.slots[2] = this.randomModuloTildeSlash(10);
            // The hurt box is built from the screen size with margins of 60 and 120.
            Animation.setQuad(npc.hurtBox, 60, viewWidth - 60, viewHeight - 120, viewWidth - 120);
            npc.active2 = true;
            npc.flags[2] = true;
            npc.hurt = true;
            Animation.setSize(npc, x, y, 0);
        }

        return npc;
    }

    /**
     * Refills the spawned-object slots for one stage and wave. clearSlots(0) must run first
     * because it records the level 38 children in selectedIndex, which the last loop reads to
     * rebuild them.
     */
    private void spawnDrops(int stage, int wave, int diff) {
        this.clearSlots(0);
        Npc obj = null;
        Object boss2 = null;
        int ndif = diff;
        int count1 = 0;
        int[] types = new int[4];

        // Collects weaponIndex entries with values 5 to 9 into types, stepping by weaponEntrySize.
        // One of them is drawn at random for each spawn point.
        if (this.equipmentSlots.length > 0) {
            for (int j = 0; j < this.equipmentSlots.length; j += this.maxWeaponLevel) {
                if (this.equipmentSlots[j] >= 5 && this.equipmentSlots[j] <= 9) {
                    ++count1;
                    types[count1 - 1] = this.equipmentSlots[j];
                }
            }
        }

        int prop = 5;

        if (this.dialogueScripts[stage][wave].length > 0) {
            // spawnQueue entries are triples of grid x, grid y and team. Coordinates are scaled by
            // 20, so a cell value of 4 becomes 80.
            for (int j = 0; j < this.dialogueScripts[stage][wave][ndif].length; j += 3) {
                int rand = this.randomModuloTildeSlash(100);

                if (count1 > 0) {
                    prop = types[this.randomModuloTildeSlash(count1)];
                }

                // lootChances holds six entries per wave: five for props 5 to 9 and a sixth, at
                // wave*6+5, for the random spawnWeights pick. Wave 2 with prop 7 checks index 14.
                // If that chance is positive, rand above 40 tries the random pick and 40 or below
                // spawns the prop. Otherwise only the random pick is tried.
                if (prop >= 5 && this.lineOffsets[wave * 6 + (prop - 5)] > 0) {
                    if (rand > 40) {
                        if (this.lineOffsets[wave * 6 + 5] > 0) {
                            obj = this.createObject(this.spawnWeights[stage][this.randomModuloTildeSlash(this.spawnWeights[stage].length)],
                                    this.dialogueScripts[stage][wave][ndif][j + 0] * 20,
                                    this.dialogueScripts[stage][wave][ndif][j + 1] * 20);
                        }
                    } else {
                        obj = this.createObject(prop, this.dialogueScripts[stage][wave][ndif][j + 0] * 20,
                                this.dialogueScripts[stage][wave][ndif][j + 1] * 20);
                    }
                } else if (this.lineOffsets[wave * 6 + 5] > 0) {
                    obj = this.createObject(this.spawnWeights[stage][this.randomModuloTildeSlash(this.spawnWeights[stage].length)],
                            this.dialogueScripts[stage][wave][ndif][j + 0] * 20,
                            this.dialogueScripts[stage][wave][ndif][j + 1] * 20);
                }

                // The object takes its team from the triple and both stats[0] and stats[1] from
                // getItemValue. It then goes to slot j/3 + 6, so the third triple (j = 6) lands in
                // slot 8.
                if (obj != null) {
                    obj.team = (byte) this.dialogueScripts[stage][wave][ndif][j + 2];
                    obj.maxVelocity[0] = obj.maxVelocity[1] = this.calcSkillValue(obj.bonus, 0);
                    this.computeStats(obj);
                    this.insertActor(obj, j / 3 + 6);
                }
            }
        }


        for (int j = 0; j < 6; ++j) {
            Npc target = this.getUnit(this.actors, j);
            // Units whose stateE[7] matches the wave get a children array half the length of
            // selectedIndex, with one place per recorded pair.
            if (target != null && wave == target.slots[7]) {
                target.children = new Npc[this.statValues.length >> 1];

                for (int k = 0; k < this.statValues.length; k += 2) {
                    // A pair is rebuilt only if its stored value is positive and its parent level
                    // matches. attackBoxes holds a triple per pair starting at k*3>>1: x offset, y
                    // offset and stateE[18]. For k = 2 these are entries 3, 4 and 5. The child
                    // gets a quarter of the parent's stats[1] and the stored stats[0], and is
                    // linked both ways before addActor.
                    if (this.statValues[k] > 0 && target.bonus == this.statValues[k + 1]) {
                        Npc entity = this.createObject(38, target.ox +
                                        this.jumpPatterns[target.bonus - 34][k * 3 >> 1],
                                target.oy + this.jumpPatterns[target.bonus -
                                        34][(k * 3 >> 1) + 1]);
                        entity.slots[7] = target.slots[7];
                        entity.slots[18] = this.jumpPatterns[target.bonus - 34][(k * 3 >> 1) + 2];
                        entity.maxVelocity[1] = target.maxVelocity[1] / 4;
                        entity.maxVelocity[0] = this.statValues[k];
                        entity.parent = target;
                        target.children[k >> 1] = entity;
                        this.addActor((Animation) entity);
                    }
                }
            }
        }
    }

}
