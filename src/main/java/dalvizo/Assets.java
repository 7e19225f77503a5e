/*
 * Builds game entities, runs an NPC's wait-then-relocate cycle, keeps stackable slot inventories,
 * positions and scrolls background layers per scene, and drives a particle effect, all on state
 * and tables inherited from FrameData. Layers are placed by resetLayers and then advanced each
 * frame by scrollLayers, and resetLayers skips exactly the layers that scrollLayers moves in its
 * special scenes. A particle effect must be built by spawnParticles before updateParticles does
 * anything, since the update returns at once while the particle array is null. Both particle
 * methods should get the same kind, because that kind decides how dead particles respawn.
 */
package dalvizo;
import game.Animation;
import game.GameState;
import game.Npc;
import game.Unit;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import game.GameConstants;
import game.Util;
import game.SpriteDrawer;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.IOException;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import game.RecordStorage;

/**
 * Most fields here are flags and counters read elsewhere; the methods below work mainly on arrays
 * inherited from FrameData, such as positionTable, rowOffsets, particles and the per-type tables.
 */
public class Assets extends FrameData {

    private GameCanvas host = null;
    public int particleKind = -1;
    public boolean started = false;
    private boolean initialized = false;
    boolean loading = false;
    boolean blocked = false;
    boolean enabled = true;
    boolean locked = false;
    boolean finished = false;
    Npc targetNpc = null;
    public int mode = 0;
    int[] cooldownTimer = new int[18];
    int[] cooldownLimit = new int[18];
    int level = 1;
    int scrollStepX = 4;
    int scrollStepY = 4;
    boolean dirty = false;
    int counter = 0;
    int offset = 0;
    private int tick = 0;
    public static boolean resumeRequested = false;
    public static boolean skipIntro = false;
    public static boolean muted = false;
    public static boolean soundOn = true;
    boolean ready = false;
    public Image gameLogoImage = null;
    public Image overlayImage = null;
    public Image titleImage = null;
    public Image logoImage = null;
    public Image soundPromptImage = null;
    public Image[] icons = new Image[6];
    public static int globalCounter = 0;
    long lastTime = 0L;
    /**
     * Static and read only while an instance builds animationScript, so changing it affects only
     * Assets objects created afterwards.
     */
    public static int frameDelay = 40;
    public int[] rowPositions = {50, 120, 190};
    /**
     * Must stay declared above animationScript: field initialisers run top to bottom, and a later
     * declaration would still be null when the script reads it, throwing a NullPointerException.
     */
    public int[] poseOffsets = {16, 14, 5, 1, -3, -2, 2};
    public int[] bobOffsets = {16, 12, 2, -8, -12};
    public int[] stepOffsets = {18, 15, -2, 0};
    int panelHeight = 72;
    Player musicPlayer;
    /**
     * Each row holds three value pairs taken from poseOffsets or stepOffsets, then a duration, and
     * some rows have an eighth value. The values are copied when the object is built, so later
     * edits to poseOffsets or stepOffsets do not reach the script. The first row waits 500, the
     * last 1000, and every other row uses frameDelay.
     */
    public int[][] animationScript = {{2, poseOffsets[6], 0, poseOffsets[6], 1, poseOffsets[6], 500},
            {2, poseOffsets[2], 0, poseOffsets[2], 1, poseOffsets[2], Assets.frameDelay},
            {2, poseOffsets[1], 0, poseOffsets[1], 1, poseOffsets[1], Assets.frameDelay},
            {2, poseOffsets[0], 0, poseOffsets[0], 1, poseOffsets[0], Assets.frameDelay, 2},
            {-1, stepOffsets[0], -1, stepOffsets[0], -1, stepOffsets[0], Assets.frameDelay},
            {-1, stepOffsets[0], 5, stepOffsets[0], -1, stepOffsets[0], Assets.frameDelay},
            {-1, stepOffsets[0], 5, stepOffsets[1], -1, stepOffsets[0], Assets.frameDelay},
            {-1, stepOffsets[0], 5, stepOffsets[2], -1, stepOffsets[0], Assets.frameDelay},
            {-1, stepOffsets[0], 5, stepOffsets[3], -1, stepOffsets[0], Assets.frameDelay},
            {-1, stepOffsets[0], 5, stepOffsets[0], -1, stepOffsets[0], Assets.frameDelay},
            {-1, stepOffsets[0], 5, stepOffsets[1], 5, stepOffsets[0], Assets.frameDelay, 1},
            {-1, stepOffsets[0], 5, stepOffsets[2], 5, stepOffsets[1], Assets.frameDelay},
            {5, stepOffsets[0], 5, stepOffsets[3], 5, stepOffsets[2], Assets.frameDelay},
            {5, stepOffsets[1], 5, stepOffsets[0], 5, stepOffsets[3], Assets.frameDelay},
            {5, stepOffsets[2], 5, stepOffsets[1], 5, stepOffsets[0], Assets.frameDelay},
            {5, stepOffsets[3], 5, stepOffsets[2], 5, stepOffsets[1], Assets.frameDelay},
            {5, stepOffsets[0], 5, stepOffsets[3], 5, stepOffsets[2], Assets.frameDelay},
            {5, stepOffsets[1], 5, stepOffsets[0], 5, stepOffsets[3], Assets.frameDelay},
            {5, stepOffsets[2], 2, poseOffsets[0], 5, stepOffsets[0], Assets.frameDelay},
            {5, stepOffsets[3], 2, poseOffsets[1], 5, stepOffsets[1], Assets.frameDelay},
            {5, stepOffsets[0], 2, poseOffsets[2], 5, stepOffsets[2], Assets.frameDelay},
            {5, stepOffsets[1], 2, poseOffsets[3], 5, stepOffsets[3], Assets.frameDelay},
            {5, stepOffsets[2], 2, poseOffsets[4], 5, stepOffsets[0], Assets.frameDelay},
            {5, stepOffsets[3], 2, poseOffsets[5], 5, stepOffsets[1], Assets.frameDelay},
            {3, poseOffsets[0], 2, poseOffsets[6], 5, stepOffsets[2], Assets.frameDelay},
            {3, poseOffsets[1], 2, poseOffsets[6], 5, stepOffsets[3], Assets.frameDelay},
            {3, poseOffsets[2], 2, poseOffsets[6], 5, stepOffsets[0], Assets.frameDelay},
            {3, poseOffsets[3], 2, poseOffsets[6], 5, stepOffsets[1], Assets.frameDelay},
            {3, poseOffsets[4], 2, poseOffsets[6], 5, stepOffsets[2], Assets.frameDelay},
            {3, poseOffsets[5], 2, poseOffsets[6], 5, stepOffsets[3], Assets.frameDelay},
            {4, poseOffsets[0], 2, poseOffsets[6], 3, poseOffsets[6], Assets.frameDelay},
            {4, poseOffsets[1], 2, poseOffsets[6], 3, poseOffsets[6], Assets.frameDelay},
            {4, poseOffsets[2], 2, poseOffsets[6], 3, poseOffsets[6], Assets.frameDelay},
            {4, poseOffsets[6], 2, poseOffsets[6], 3, poseOffsets[6], 1000}};
    public Image bufferImage = null;

    /**
     * The direction is set on screenStack before enterState runs, both with 30.
     */
    public Assets(GameCanvas host) {
        this.host = host;
        pushByte(screenStack, 30);
        enterState(30);
    }

    /**
     * Prepares the screen about to be shown. Screen 30, the opening logo, needs the images that
     * loadLogos reads (the logo the canvas draws there, the music prompt and the story pictures
     * that follow it); the loading screen releases them again with releaseLogos.
     */
    private void enterState(int screen) {
        switch (screen) {
            case 30:
                loadLogos();
                break;
            default:
                break;
        }
    }

    /**
     * Called by the canvas after every frame, once update and the repaint are done. The key code
     * that handleCommand recorded is cleared once its key is up again; while it is still down it
     * stays for the handlers that run only every other tick (applyAction), which acknowledge it
     * through setKeyLevel.
     */
    public void endFrame() {
        if (getKeyLevel(lastKeyCode) == 0) {
            lastKeyCode = 0;
        }
    }

    /**
     * Called by the canvas when the opening story starts (storyIndex 0) and again after its last
     * frame, when it has cleared storyActive. The story plays the MIDI music from /logo while it
     * runs, if music was chosen on the prompt before it; at its end the player is closed.
     */
    public void refreshStory() {
        if (GameWorld.storyIndex == 0 && !GameWorld.storyActive) {
            GameWorld.storyActive = true;
            createMidiPlayer();
            toggleMusic();
        } else if (!GameWorld.storyActive && midiPlayer != null) {
            midiPlayer.close();
            midiPlayer = null;
        }
    }

    /**
     * Returns null when type is 40 or more, so callers must check the result.
     */
    private Animation createEntity(int type, int roomX, int roomY, byte team, int boxX, int boxY, int boxW, int boxH, int movementType) {
        Animation animation = null;
        // Indexed by type to give the initial state passed to resetState; only type 6 starts in
        // state 1.
        byte[] startStates = new byte[]{0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Types 0 to 4 become GameState objects, and types 5 to 39 become Npc objects.
        if (type < 5) {
            animation = new GameState();
        } else if (type < 40) {
            animation = new Npc();
        }
        if (animation != null) {
            animation.unitType = type;
            animation.itemIds = new short[10];
            animation.flags = new boolean[30];
            animation.tileMap = new int[30][13 + 1];
            animation.rawData = new byte[this.monsterStats.length];
            // One frame block per monsterStats row, sized monsterStats[idx][1] * monsterStats[idx][9]
            // rows of 19 ints. For example, a row with 3 in column 1 and 4 in column 9 gets 12
            // rows.
            animation.spriteSize = new int[this.monsterStats.length][][];
            for (int idx = 0; idx < this.monsterStats.length; ++idx) {
                animation.spriteSize[idx] = new int[this.monsterStats[idx][1] * this.monsterStats[idx][9]][19];
            }
            // levelTable and levelBonus are indexed by type, so they need an entry for every type
            // that reaches here.
            animation.animationSet = this.levelTable[type];
            animation.spriteType = this.levelBonus[type];
            animation.team = team;

            Animation.placeUnit(animation, roomX, roomY, 0);
            Animation.setQuad(animation.hurtBox, boxX, boxY, boxW, boxH);
            Animation.resetState(animation, startStates[type]);
            // Both components of hp are set to 1000.
            animation.hp[1] = 1000;
            animation.hp[0] = 1000;
            // Direction -1 is set last, after the size, hurt box and state have been set up.
            pushByte(animation.directionBytes, -1);
        }
        return animation;
    }

    /**
     * Returns 3000 unless distance is positive and scanCollision gives 1000 or more, in which case that
     * value is returned. For example, a scanCollision result of 1200 gives 1200, and 400 gives 3000.
     */
    protected int evaluateMove(Animation entity, int distance, boolean flip) {
        int penalty = 3000;
        if (distance > 0) {
            int[] hitbox = this.getBodyBox(entity);
            int deltaXdirect = this.scanCollision(entity, hitbox[0], hitbox[1], hitbox[2], hitbox[3], this.tileSheets[0], distance, flip);
            if (deltaXdirect >= 1000) {
                return deltaXdirect;
            }
        }
        return penalty;
    }

    private void updateCooldown(Npc entity) {
        // The limit is rewritten on every call, so a value stored in itemIds[3] elsewhere does
        // not last past this call.
        entity.itemIds[3] = 2250;
        // There are two phases. Outside direction 6 the entity counts up while idle. In direction
        // 6, once stepIndex is -1, it is placed at a new spot.
        if (entity.directionBytes[0] != 6) {
            if (entity.itemIds[2] < entity.itemIds[3]) {
                // The counter only advances while slots[7] holds mapLayer. Starting from 0, it
                // reaches the limit after 2250 such calls.
                if (entity.slots[7] == mapLayer) {
                    ++entity.itemIds[2];
                }
            } else if (mapCollision[stageIndex][entity.slots[4]].length > 1) {
                entity.stateChanged = true;
                this.pushByte(entity.directionBytes, 6);
                entity.stepIndex = 0;
                entity.pendingBytes[0] = 2;
                optionLabels = this.storyText[0][2][0];
                gameVars[47] = 4;
                gameVars[88] = 1;
            } else {
                entity.itemIds[2] = 0;
            }
        } else if (entity.stepIndex == -1) {
            entity.itemIds[2] = 0;
            if (mapCollision[stageIndex][entity.slots[4]].length > 1) {
                byte chosenIndex;
                // Random choices are drawn until one is not mapLayer. Each draw also moves the
                // entity, so the last draw decides where it stands.
                do {
                    int choice = randomBelow(mapCollision[stageIndex][entity.slots[4]].length);
                    chosenIndex = mapCollision[stageIndex][entity.slots[4]][choice];
                    // When slots[4] is positive, the position comes from an itemRecipes pair
                    // scaled by 20. For example, the pair 3, 5 gives x = 60 + jitter(100) and y =
                    // 120.
                    if (entity.slots[4] > 0) {
                        Animation.placeUnit(entity, this.itemRecipes[stageIndex][entity.slots[4]][choice * 2] * 20 + randomRemainderSigned(100), this.itemRecipes[stageIndex][entity.slots[4]][choice * 2 + 1] * 20 + 20, 0);
                    } else if (entity.slots[4] == 0) {
                        Animation.placeUnit(entity, (spawnRates[tileGroups[stageIndex][chosenIndex] * 2] * viewWidth >> 1) + randomRemainderSigned(60), (spawnRates[tileGroups[stageIndex][chosenIndex] * 2 + 1] * viewHeight >> 1) + randomRemainderSigned(100), 0);
                    }
                } while (chosenIndex == mapLayer);
                entity.slots[7] = chosenIndex;
                // The hurt box sits 20 in from each edge of the chosen frame. By this point
                // slots[7] equals chosenIndex, so both lookups read the same frame.
                Animation.setQuad(entity.hurtBox, 20, spawnRates[tileGroups[stageIndex][entity.slots[7]] * 2 + 1] * viewHeight - 20, spawnRates[tileGroups[stageIndex][chosenIndex] * 2] * viewWidth - 40, spawnRates[tileGroups[stageIndex][chosenIndex] * 2 + 1] * viewHeight - 40);
                entity.stateChanged = true;
                // Setting the direction to directionBytes[1] ends direction 6, so the next calls
                // return to the counting phase.
                this.pushByte(entity.directionBytes, entity.directionBytes[1]);
                entity.stepIndex = 0;
            }
        }
    }

    private void changeMoney(int amount) {
        // A non-negative amount is added, capped at money[1]. For example, 80 + 30 with a cap
        // of 100 stores 100.
        if (amount >= 0) {
            if (player.money[0] + amount <= player.money[1]) {
                player.money[0] += amount;
            } else {
                player.money[0] = player.money[1];
            }
        } else if (player.money[0] + amount > 0) {
            player.money[0] += amount;
        } else {
            player.money[0] = 0;
        }
    }

    // Slots are stored as (item, count, type) records of stride shorts; returns what did not fit or was not removed.
    private int addToSlots(int item, int howMuch, int max, int type, int extra, short[] inventory, short[] records, int stride) {
        // Zero is returned at once, and nothing is scanned.
        if (howMuch == 0) {
            return howMuch;
        } else {
            // Number of records. records.length must be a multiple of stride,
            // and if the array is empty the loops are skipped and howMuch is returned.
            int len = records.length / stride;
            int idx;
            if (howMuch > 0) {
                // Records are checked in index order, and at each index the match test runs before
                // the empty test. So an empty record that comes before a partial stack of the same
                // item gets used first.
                for (idx = 0; idx < len; ++idx) {
                    // Matches on item and type, and only a stack still below max is topped up.
                    if (records[stride * idx] == item && records[stride * idx + 2] == type && records[stride * idx + 1] < max) {
                        if (records[stride * idx + 1] + howMuch <= max) {
                            records[stride * idx + 1] += howMuch;
                            return 0;
                        }

                        // The stack is filled to max and the surplus is placed by a new scan from
                        // index 0. For example, with max 10, adding 5 to a stack of 7 leaves 10
                        // and carries 2. Full stacks fail the below-max test, so the new scan
                        // moves on past them.
                        int remain = howMuch - (max - records[stride * idx + 1]);
                        records[stride * idx + 1] = (short) max;
                        return this.addToSlots(item, remain, max, type, extra, inventory, records, stride);
                    }
                    // A count of 0 marks a free record. It is claimed with this item and type, and
                    // an amount above max spills into further records through the recursive call.
                    if (records[stride * idx + 1] == 0) {
                        if (howMuch <= max) {
                            records[stride * idx] = (short) item;
                            records[stride * idx + 1] = (short) howMuch;
                            records[stride * idx + 2] = (short) type;
                            return 0;
                        }

                        int remain = howMuch - max;
                        records[stride * idx] = (short) item;
                        records[stride * idx + 1] = (short) max;
                        records[stride * idx + 2] = (short) type;
                        return this.addToSlots(item, remain, max, type, extra, inventory, records, stride);
                    }

                    // Reaching the last record without placing anything returns the whole amount
                    // as not stored.
                    if (idx == len - 1 && howMuch > 0) {
                        return howMuch;
                    }
                }
            } else {
                // For removal, records matching both item and type are used in index order.
                for (idx = 0; idx < len; ++idx) {
                    if (records[stride * idx] == item && records[stride * idx + 2] == type) {
                        // If the record keeps a positive count, it is reduced and 0 is returned.
                        // For example, 7 + (-3) leaves 4.
                        if (records[stride * idx + 1] + howMuch > 0) {
                            records[stride * idx + 1] += howMuch;
                            return 0;
                        }

                        // When the removal uses up the record, all three fields are cleared and
                        // the surplus goes on to the further records; none left returns 0.
                        if (records[stride * idx + 1] + howMuch <= 0) {
                            howMuch += records[stride * idx + 1];
                            records[stride * idx] = 0;
                            records[stride * idx + 1] = 0;
                            records[stride * idx + 2] = 0;
                            if (howMuch == 0) {
                                return 0;
                            }
                        }
                    }

                    if (idx == len - 1 && howMuch < 0) {
                        return howMuch;
                    }
                }
            }

            return howMuch;
        }
    }

    // Sorts the (item, count, type) records and, when direction is negative, merges partial stacks up to max.
    private void compactSlots(short[] slots, int max, int direction, int stride) {
        int count = slots.length / stride;
        int j;
        short lowest;
        int lowestIdx;
        short swap;

        // Selection sort over whole records, ordered by item and then by type. Only records with a
        // positive count can be chosen to move forward, and record j itself is the starting
        // candidate whatever its count.
        for (j = 0; j < count; ++j) {
            lowest = slots[stride * j];
            lowestIdx = j;
            // Candidates are compared against lowestIdx, which changes as the scan goes on. Ties
            // on item are broken by the lower type.
            for (int p = j + 1; p < count; p++) {
                if (slots[stride * p + 1] > 0) {
                    if (slots[stride * p] < lowest) {
                        lowest = slots[stride * p];
                        lowestIdx = p;
                    } else if (slots[stride * p] == lowest && slots[stride * p + 2] < slots[stride * lowestIdx + 2]) {
                        lowest = slots[stride * p];
                        lowestIdx = p;
                    }
                }
            }

            // All stride values of the two records are swapped, so item, count and type stay
            // together.
            for (int p = 0; p < stride; ++p) {
                swap = slots[stride * j + p];
                slots[stride * j + p] = slots[stride * lowestIdx + p];
                slots[stride * lowestIdx + p] = swap;
            }
        }

        // Between neighbours with the same item and type, the larger count is moved to the front.
        // For example, counts 3 then 8 become 8 then 3.
        for (j = 0; j < count - 1; ++j) {
            if (slots[stride * j + 1] > 0) {
                if (slots[stride * j] == slots[stride * (j + 1)] && slots[stride * j + 2] == slots[stride * (j + 1) + 2] && slots[stride * j + 1] < slots[stride * (j + 1) + 1]) {
                    swap = slots[stride * (j + 1) + 1];
                    slots[stride * (j + 1) + 1] = slots[stride * j + 1];
                    slots[stride * j + 1] = swap;
                }
            }
        }

        // Merging runs only for a negative direction. Sorting alone keeps every stack as it is.
        if (direction < 0) {
            // Every later record with the same item and type is poured into record j while both
            // are below max.
            for (j = 0; j < count - 1; ++j) {
                for (int p = j + 1; p < count; p++) {
                    if (slots[stride * p + 1] > 0 && slots[stride * j] == slots[stride * p] && slots[stride * j + 2] == slots[stride * p + 2]
                            && slots[stride * j + 1] < max && slots[stride * p + 1] < max) {
                        // With max 10: 6 + 3 gives 9 in j and clears p; 6 + 4 gives 10 and clears
                        // p; 6 + 7 gives 10 in j and leaves 3 in p.
                        if (slots[stride * j + 1] + slots[stride * p + 1] < max) {
                            slots[stride * j + 1] = (short) (slots[stride * j + 1] + slots[stride * p + 1]);
                            slots[stride * p + 1] = 0;
                            slots[stride * p] = 0;
                            slots[stride * p + 2] = 0;
                        } else if (slots[stride * j + 1] + slots[stride * p + 1] == max) {
                            slots[stride * j + 1] = (short) max;
                            slots[stride * p + 1] = 0;
                            slots[stride * p] = 0;
                            slots[stride * p + 2] = 0;
                        } else if (slots[stride * j + 1] + slots[stride * p + 1] > max) {
                            slots[stride * p + 1] = (short) (slots[stride * j + 1] + slots[stride * p + 1] - max);
                            slots[stride * j + 1] = (short) max;
                        }
                    }
                }
            }

            // A single pass moves each filled record into an empty record just before it. One gap
            // closes fully, as [0,A,B] becomes [A,B,0], but a run of gaps only shrinks by one:
            // [A,0,0,B] becomes [A,0,B,0].
            for (int i = 0; i < count - 1; ++i) {
                if (slots[stride * i + 1] == 0 && slots[stride * (i + 1) + 1] != 0) {
                    for (j = 0; j < stride; ++j) {
                        slots[stride * i + j] = slots[stride * (i + 1) + j];
                        slots[stride * (i + 1) + j] = 0;
                    }
                }
            }
        }

    }

    private void scrollLayers(int scenery) {
        // Only row 5 has rates. The odd entries 0, 25, 60 and 100 are the percentages of a 30-unit
        // upward step for cards 0 to 3.
        int[][] scrollRates = new int[][]{{}, {}, {}, {}, {},
                {0, 0, 0, 25, 0, 60, 0, 100}, {}};
        // Indexed by card, like scrollSpeeds; entries 0 and 1 are not read, because the loop below
        // starts at card 2.
        int[] cardRows = new int[]{0, 0, 68, 113, 157, 205};
        int[] scrollSpeeds = new int[]{0, 0, 8, 5, 3, 2};
        int i;
        // This branch scrolls vertically, and only in scene 35 with scenery 5.
        if (scenery == 5 && roomMapId == 35) {
            for (i = 0; i < positionTable.length; ++i) {
                if (scrollRates[scenery].length > 0) {
                    positionTable[i][0] = this.cameraOffset[0][0];
                    // Java division truncates toward zero. Card 3 moves by -30*100/100 = -30 each
                    // call, and card 1 by -750/100 = -7.
                    if (scrollRates[scenery][(i << 1) + 1] > 0) {
                        positionTable[i][1] += -30 * scrollRates[scenery][(i << 1) + 1] / 100;
                    }

                    // Keeps y between -viewHeight and 0 so the tiled strip wraps. Only one correction
                    // is made per call, so a step larger than viewHeight would leave y outside that
                    // range.
                    if (positionTable[i][1] + viewHeight < 0) {
                        positionTable[i][1] += viewHeight;
                    }

                    if (positionTable[i][1] > 0) {
                        positionTable[i][1] -= viewHeight;
                    }
                }
            }

            // Every layer scrolls down by 3 per call and wraps with the same rule as the cards.
            for (i = 0; i < this.rowOffsets.length; ++i) {
                this.rowOffsets[i][1] += 3;
                if (this.rowOffsets[i][1] + viewHeight < 0) {
                    this.rowOffsets[i][1] += viewHeight;
                }

                if (this.rowOffsets[i][1] > 0) {
                    this.rowOffsets[i][1] -= viewHeight;
                }
            }
        } else if (scenery == 4 && (roomMapId == 29 || roomMapId == 30 || roomMapId == 32 || roomMapId == 33)) {
            for (i = 2; i < positionTable.length; ++i) {
                // The row is fixed from cardRows. For example, card 2 gets y = -(320 - 68) =
                // -252 and moves 8 to the right each call.
                positionTable[i][1] = -(320 - cardRows[i]);
                positionTable[i][0] += scrollSpeeds[i];
                // x wraps with a 240 period, and each call corrects it at most once.
                if (positionTable[i][0] + 240 < 0) {
                    positionTable[i][0] += 240;
                }

                if (positionTable[i][0] > 240) {
                    positionTable[i][0] -= 240;
                }
            }
        }

    }

    private void resetLayers(int scenery) {
        // Each row lists percentage pairs, x then y, of cameraOffset[0], one pair per card. For
        // example, the first pair of row 3 puts card 0 at x = cameraOffset[0][0]*20/100 and y = cameraOffset[0][1].
        int[][] percentages = new int[][]{{50, 100, 50, 100}, {50, 100, 50, 100}, {50, 100, 50, 100}, {20, 100, 50, 100}, {50, 100, 50, 100}, {0, 100, 30, 100, 60, 100, 100, 100}, {50, 50}};

        int i;
        for (i = 0; i < percentages[scenery].length >> 1; ++i) {
            // Skips the cards that scrollLayers moves: all of them for kind 5 in scene 35, and
            // those from index 2 for kind 4 in scenes 29, 30, 32 and 33. This keeps their scroll
            // offsets from being reset.
            if ((this.sceneryStage != 5 || this.roomMapId != 35) && (i <= 1 || this.sceneryStage != 4 || this.roomMapId != 29 && this.roomMapId != 30 && this.roomMapId != 32 && this.roomMapId != 33) && percentages[scenery].length > 0) {
                // An entry of -1 or lower leaves that coordinate as it was.
                if (percentages[scenery][i << 1] > -1) {
                    this.positionTable[i][0] = this.cameraOffset[0][0] * percentages[scenery][i << 1] / 100;
                }

                if (percentages[scenery][(i << 1) + 1] > -1) {
                    this.positionTable[i][1] = this.cameraOffset[0][1] * percentages[scenery][(i << 1) + 1] / 100;
                }
            }
        }

        // Every anchor is set to the current screen position, with no exception for any scene.
        for (i = 0; i < this.slotTable.length; ++i) {
            this.slotTable[i][0] = this.cameraOffset[0][0];
            this.slotTable[i][1] = this.cameraOffset[0][1];
        }

        // Layer positions are kept in scene 35 of kind 5, where scrollLayers moves them
        // vertically.
        for (i = 0; i < this.rowOffsets.length; ++i) {
            if (this.sceneryStage != 5 || this.roomMapId != 35) {
                this.rowOffsets[i][0] = this.cameraOffset[0][0];
                this.rowOffsets[i][1] = this.cameraOffset[0][1];
            }
        }

    }

    // Each particle holds x, y, dx, dy, ddx, ddy, respawn delay and an alive flag.
    private void spawnParticles(int kind) {
        int i;
        // Kind -1 drops the effect entirely, and updateParticles then does nothing until a new
        // spawn.
        if (kind == -1) {
            this.particleActor = null;
            this.particles = null;
        } else {
            // An existing particleActor is reused, and its cells are rebuilt below.
            if (this.particleActor == null) {
                this.particleActor = new Animation();
            }

            switch (kind) {
                case 0:
                    // Kind 0 gives 100 particles over a band 480 wide that starts 120 left of the
                    // screen position, all moving up and to the left. A particle starts alive only
                    // when randomBelow(10) is below 3; the rest wait for their countdown.
                    this.particleCount = 100;
                    this.particles = new int[this.particleCount][8];

                    for (i = 0; i < this.particles.length; ++i) {
                        this.particles[i][0] = this.cameraOffset[0][0] + randomBelow(480) - 120;
                        this.particles[i][1] = this.cameraOffset[0][1] + randomBelow(320) + 6;
                        this.particles[i][2] = -(randomBelow(2) + 1);
                        this.particles[i][3] = -(randomBelow(5 * 2) + 1);
                        this.particles[i][4] = 0;
                        this.particles[i][5] = 0;
                        this.particles[i][6] = randomRemainderSigned(10) + 1;
                        this.particles[i][7] = randomBelow(10) < 3 ? 1 : 0;
                    }
                    break;
                // Kinds 1 and 3 share this setup, with particles drifting downward and sideways by
                // jitter(3).
                case 1:
                case 3:
                    this.particleCount = 50;
                    this.particles = new int[this.particleCount][8];

                    for (i = 0; i < this.particles.length; ++i) {
                        this.particles[i][0] = this.particleActor.x + this.cameraOffset[0][0] + randomBelow(480) - 120;
                        this.particles[i][1] = this.cameraOffset[0][1] + randomBelow(320);
                        this.particles[i][2] = randomRemainderSigned(3);
                        this.particles[i][3] = randomBelow(4) + 1;
                        this.particles[i][4] = 0;
                        this.particles[i][5] = 0;
                        this.particles[i][6] = randomBelow(10) + 1;
                        this.particles[i][7] = randomBelow(2);
                    }
                    break;
                // Kind 2 particles also have negative acceleration in both axes, so they move
                // faster up and to the left over time.
                case 2:
                    this.particleCount = 30;
                    this.particles = new int[this.particleCount][8];

                    for (i = 0; i < this.particles.length; ++i) {
                        this.particles[i][0] = this.cameraOffset[0][0] + randomBelow(240);
                        this.particles[i][1] = this.cameraOffset[0][1] + randomBelow(320) + 6;
                        this.particles[i][2] = -(randomBelow(6) + 1);
                        this.particles[i][3] = -(randomBelow(4) + 1);
                        this.particles[i][4] = -(randomBelow(3) + 1);
                        this.particles[i][5] = -randomBelow(2);
                        this.particles[i][6] = randomBelow(10) + 1;
                        this.particles[i][7] = randomBelow(10) < 3 ? 1 : 0;
                    }
                    break;
                default:
                    break;
            }

            // Cells are allocated after particleCount is set, so there is one cell row of 14 ints
            // per particle.
            this.particleActor.tileMap = new int[this.particleCount][13 + 1];

            for (i = 0; i < this.particles.length; ++i) {
                // Only particles that start alive get an actor now. The others are set up when
                // they respawn in updateParticles, and kind 3 gets no actor here.
                if (this.particles[i][7] > 0) {
                    if (kind == 2) {
                        initActor(this.particleActor.tileMap[i], 40, this.particles[i][0], this.particles[i][1], 1, 1, 1, 14, -1, 1, 0, -1, 1, 1);
                    } else if (kind == 1) {
                        if (this.gameVars[11] == 0) {
                            initActor(this.particleActor.tileMap[i], 40, this.particles[i][0], this.particles[i][1], 1, 1, 1, 15 + randomBelow(2), -1, 1, 0, -1, 1, 1);
                        } else {
                            initActor(this.particleActor.tileMap[i], 40, this.particles[i][0], this.particles[i][1], 1, 1, 1, 38 + randomBelow(2), -1, 1, 0, -1, 1, 1);
                        }
                    } else if (kind == 0) {
                        initActor(this.particleActor.tileMap[i], 40, this.particles[i][0], this.particles[i][1], 1, 1, 1, 40 + randomBelow(2), -1, 1, 0, -1, 1, 1);
                    }
                }
            }
        }

    }

    /**
     * kind must match the one given to spawnParticles, because it picks the respawn rules.
     */
    private void updateParticles(int kind) {
        if (this.particleActor != null && this.particles != null) {
            for (int i = 0; i < this.particles.length; ++i) {
                // Position is advanced by velocity before velocity is advanced by acceleration, so
                // acceleration first shows in the next frame's movement.
                if (this.particles[i][7] > 0) {
                    this.particles[i][0] += this.particles[i][2];
                    this.particles[i][1] += this.particles[i][3];
                    this.particles[i][2] += this.particles[i][4];
                    this.particles[i][3] += this.particles[i][5];
                    // Slots 5 and 6 of the cell receive the new position, so the actor follows its
                    // particle.
                    this.particleActor.tileMap[i][5] = this.particles[i][0];
                    this.particleActor.tileMap[i][6] = this.particles[i][1];
                    // A particle dies once it goes past the screen position by 120 on the left, 20
                    // at the top, 380 on the right or 340 at the bottom. It then waits 1 to 10
                    // update calls, counted by randomBelow(10)+1. Its actor is re-initialised with
                    // 0 in the seventh argument, where spawns pass 1.
                    if (this.particles[i][0] <= this.cameraOffset[0][0] - 120 || this.particles[i][1] <= this.cameraOffset[0][1] - 20
                            || this.particles[i][0] >= this.cameraOffset[0][0] + 240 + 120 + 20 || this.particles[i][1] >= this.cameraOffset[0][1] + 320 + 20) {
                        this.particles[i][6] = randomBelow(10) + 1;
                        this.particles[i][7] = 0;
                        initActor(this.particleActor.tileMap[i], 40, this.particles[i][0], this.particles[i][1], 1, 1, 0, 14, -1, 1, 0, -1, 1, 1);
                    }
                } else if (this.particles[i][6] > 0) {
                    --this.particles[i][6];
                    // When the countdown ends, the particle is marked alive and gets a new
                    // position and motion for its kind, then a new actor.
                    if (this.particles[i][6] <= 0) {
                        this.particles[i][7] = 1;
                        if (kind == 2) {
                            this.particles[i][0] = this.cameraOffset[0][0] + randomBelow(240);
                            this.particles[i][1] = this.cameraOffset[0][1] + randomBelow(320) + 6;
                            this.particles[i][2] = -(randomBelow(6) + 1);
                            this.particles[i][3] = -(randomBelow(4) + 1);
                            this.particles[i][4] = -(randomBelow(3) + 1);
                            this.particles[i][5] = -randomBelow(2);
                            this.particles[i][6] = randomRemainderSigned(10) + 1;
                        } else if (kind == 1) {
                            this.particles[i][0] = this.cameraOffset[0][0] + randomBelow(480) - 120;
                            this.particles[i][1] = this.cameraOffset[0][1] + randomBelow(320);
                            this.particles[i][2] = randomRemainderSigned(3);
                            this.particles[i][3] = randomBelow(4) + 1;
                            this.particles[i][4] = 0;
                            this.particles[i][5] = 0;
                            this.particles[i][6] = randomBelow(10) + 1;
                        } else if (kind == 0) {
                            this.particles[i][0] = this.cameraOffset[0][0] + randomBelow(480) - 120;
                            this.particles[i][1] = this.cameraOffset[0][1] + randomBelow(320) + 6;
                            this.particles[i][2] = -(randomBelow(3) + 1);
                            this.particles[i][3] = -(randomBelow(4) + 1);
                            this.particles[i][4] = 0;
                            this.particles[i][5] = 0;
                            this.particles[i][6] = randomRemainderSigned(10) + 1;
                        }

                        // Respawned actors pass 0 in the tenth argument, except kind 1 with
                        // vars[11] set, which keeps 1 as at spawn time.
                        if (kind == 2) {
                            initActor(this.particleActor.tileMap[i], 40, this.particles[i][0], this.particles[i][1], 1, 1, 1, 14, -1, 0, 0, -1, 1, 1);
                        } else if (kind == 1) {
                            if (this.gameVars[11] == 0) {
                                initActor(this.particleActor.tileMap[i], 40, this.particles[i][0], this.particles[i][1], 1, 1, 1, 15 + randomBelow(2), -1, 0, 0, -1, 1, 1);
                            } else {
                                initActor(this.particleActor.tileMap[i], 40, this.particles[i][0], this.particles[i][1], 1, 1, 1, 38 + randomBelow(2), -1, 1, 0, -1, 1, 1);
                            }
                        } else if (kind == 0) {
                            initActor(this.particleActor.tileMap[i], 40, this.particles[i][0], this.particles[i][1], 1, 1, 1, 40 + randomBelow(2), -1, 0, 0, -1, 1, 1);
                        }
                    }
                }
            }
        }

    }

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
   /**
    * Set just before the transition check in tryStepOnTile and cleared only when findRoomAt finds
    * a room, so it stays true after a failed lookup.
    */
   private boolean transitionPending;

   /**
    * Returns {x, y} for the top-left corner of a 240x320 view, clamped to cameraBounds. Example:
    * actor.y 300 and position[0] 50 give camTop 159; actor.x 100 on team 1 gives 100 - 120 = -20,
    * which the left bound then raises to cameraBounds[0].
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
      // ends at cameraBounds[0].
      if (cam[0] < this.cameraBounds[0]) {
         cam[0] = this.cameraBounds[0];
      } else if (cam[0] > this.cameraBounds[1] - 240) {
         cam[0] = this.cameraBounds[1] - 240;
      }

      cam[1] = camTop;
      // Unlike x, the upper limit cameraBounds[2] - 320 is tested before the lower limit
      // cameraBounds[3].
      if (cam[1] > this.cameraBounds[2] - 320) {
         cam[1] = this.cameraBounds[2] - 320;
      } else if (cam[1] < this.cameraBounds[3]) {
         cam[1] = this.cameraBounds[3];
      }

      return cam;
   }

   /**
    * Steps actor.x 2 pixels at a time toward the goal held in actor.goalX, snapping to the goal so
    * it never overshoots: x 10 toward 15 goes 12, 14, 15. After every step it checks collision and
    * stops early on results 1000, 1006 or 1007. It returns the last result, or 3000 if x already
    * equalled goalX.
    */
   private int moveHorizontally(Animation actor) {
      int collision = 3000;
      int step = 2;

      while (actor.x != actor.goalX) {
         if (actor.x < actor.goalX) {
            actor.x += step;
            if (actor.x > actor.goalX) {
               actor.x = actor.goalX;
            }
         } else if (actor.x > actor.goalX) {
            actor.x -= step;
            if (actor.x < actor.goalX) {
               actor.x = actor.goalX;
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
      actor.goalX = actor.x;
      return collision;
   }

   /**
    * The sign of level >> 6 picks the direction: negative moves up toward goalY - yOffset,
    * positive moves down toward goalY, and zero returns 3000 without moving. Steps are 2 pixels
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
         while (collision == 3000 && actor.y > actor.goalY - yOffset) {
            actor.y -= speed;
            collision = this.evaluateMove(actor, 2, true);
            // gameVars[66] always holds the result of the latest upward step.
            this.gameVars[66] = collision;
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
         while (collision == 3000 && actor.y < actor.goalY) {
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
    * against slopeThresholds. Which table of thresholds applies depends on whether the actor's raw x
    * is right or left of the player's. The signed ±1, ±2, ±4, ±8 codes are returned when no
    * slopeThresholds test matches.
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
         if (slope <= this.slopeThresholds[0] && slope >= this.slopeThresholds[1]) {
            dir = 8;
         } else if (slope <= this.slopeThresholds[2]) {
            dir = 2;
         } else if (slope >= this.slopeThresholds[7]) {
            dir = 1;
         } else if (slope >= 65535L) {
            dir = -1;
         } else if (slope < 65535L && slope >= -65535L) {
            dir = -8;
         } else if (slope < -65535L) {
            dir = -2;
         }
      } else if (actor.x < this.player.x) {
         if (slope >= this.slopeThresholds[3]) {
            dir = 2;
         } else if (slope <= this.slopeThresholds[4] && slope >= this.slopeThresholds[5]) {
            dir = 4;
         } else if (slope <= this.slopeThresholds[6]) {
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
    * Units with unitType 13 to 39 are cast to Npc and qualify only when slots[7] equals mapLayer;
    * every other unit qualifies.
    */
   private boolean isTargetable(Unit unit) {
      return unit.unitType >= 13 && unit.unitType <= 39 ? ((Npc)unit).slots[7] == this.mapLayer : true;
   }

   /**
    * Scans all NPCs. counters[8] becomes 1 if any targetable NPC exists at all, on screen or
    * not. The closest candidate by Manhattan distance becomes currentTarget and the previous one
    * moves to previousTarget. Ties keep the earlier NPC because only a strictly smaller distance
    * replaces the best. currentTarget becomes null when nothing qualifies.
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
            // Runs once per targetable NPC. It arms the 20-tick countdown in gameVars[81] that
            // updateTargets consumes, and starts areaMusicIndex[11] or [12] at random. If one of those
            // is already current, it restarts only when that player reports ready.
            if (this.gameVars[80] > 0) {
               this.gameVars[81] = 20;
               if (this.soundQueue[0][0] != this.areaMusicIndex[11] && this.soundQueue[0][0] != this.areaMusicIndex[12]) {
                  this.unloadSounds();
                  this.loadSound(this.areaMusicIndex[11 + randomBelow(2)], -1, 0);
               } else if (Util.isPlayerReady(this.soundPlayers[this.soundQueue[0][0]])) {
                  this.loadSound(this.areaMusicIndex[11 + randomBelow(2)], -1, 0);
               }
            }

            if (npc.hp[0] > 0) {
               int centerX = npc.x + this.getFrameCenterX(npc);
               int centerY = npc.y + this.getFrameOffsetY(npc);
               // Mixes the player's raw x with the NPC's centre x, while the y part uses both
               // frame offsets.
               int distance = Math.abs(this.player.x - centerX) + Math.abs(this.player.y + this.getFrameOffsetY(this.player) - centerY);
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
         if (best.equals(this.currentTarget)) {
            if (best.spawnIndex > 0 && best.tileMap[0][1] != 9) {
               this.initActor(best.tileMap[0], 45, 0, 0, best.team, 1, 1, 9, -1, 0, 0, -1, 0, 1);
            }
         } else if (best.spawnIndex > 0) {
            if (best.tileMap[0][1] != 10) {
               this.initActor(best.tileMap[0], 45, 0, 0, best.team, 1, 1, 10, 9, 0, 1, 0, 0, 1);
            }

            if (this.currentTarget != null && best.tileMap[0][1] != 11) {
               this.initActor(this.currentTarget.tileMap[0], 45, 0, 0, this.currentTarget.team, 1, 1, 11, -1, 0, 1, -1, 0, 1);
            }
         } else {
            if (best.tileMap[0][1] != 10) {
               this.initActor(best.tileMap[0], 45, 0, 0, best.team, 1, 1, 10, 8, 0, 1, 0, 0, 1);
            }

            if (this.currentTarget != null && best.tileMap[0][1] != 11) {
               this.initActor(this.currentTarget.tileMap[0], 45, 0, 0, this.currentTarget.team, 1, 1, 11, -1, 0, 1, -1, 0, 1);
            }
         }
      }

      this.previousTarget = this.currentTarget;
      this.currentTarget = best;
   }

   /**
    * Builds a delta of -5 when counters[8] is 0, -10 when gameVars[14] is 1, and +5 when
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

      if (this.gameVars[14] == 1) {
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

      // The level is the first cumulative threshold the stamina does not exceed. With weapon charge segments
      // 5, 5, 5, 5 the thresholds are 50, 100, 150, 200, so stamina 120 gives level 3. Zero
      // stamina leaves counters[12] unchanged.
      int threshold = 0;
      if (this.player.counters[10] > 0) {
         for (int level = 0; level < 4; ++level) {
            threshold += this.equipmentTable[this.player.delayTimer][level + 1] * 10;
            if (this.player.counters[10] <= threshold) {
               this.player.counters[12] = level + 1;
               break;
            }
         }
      }

      // gameVars[14] is one-shot: it costs 10 once and is then cleared.
      if (this.gameVars[14] == 1) {
         this.gameVars[14] = 0;
      }
   }

   /**
    * The cap equals the last threshold regenStamina uses, so full stamina always lands in level 4.
    * regenStamina clamps to this value, so it must be recomputed whenever delayTimer changes.
    */
   private void computeMaxStamina() {
      this.player.counters[11] = 0;

      for (int level = 0; level < 4; ++level) {
         this.player.counters[11] = this.player.counters[11] + this.equipmentTable[this.player.delayTimer][level + 1] * 10;
      }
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

      if (Math.abs(dx) > Math.abs(dy)) {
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
            tableRatio = ((long)GameConstants.directionTable[step + quadrant * 6][0] << 16) / GameConstants.directionTable[step + quadrant * 6][1];
         } else {
            tableRatio = ((long)GameConstants.directionTable[step + quadrant * 6][1] << 16) / GameConstants.directionTable[step + quadrant * 6][0];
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
    * With a focus target it raises flags 33 and 57. Without one, gameVars[30] is rearmed to 20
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

      if (this.currentTarget != null) {
         this.gameVars[33] = 1;
         this.gameVars[57] = 1;
      } else {
         if (this.player.counters[8] == 1) {
            this.gameVars[30] = 20;
         }

         if (this.gameVars[30] > 0) {
            --this.gameVars[30];
            if (this.gameVars[30] == 0) {
               this.player.counters[8] = 0;
            }
         }

         // Counts down the timer armed in chooseTarget; on reaching 0 with no focus, playback
         // returns to the stage's own areaMusicIndex entry.
         if (this.gameVars[81] > 0) {
            --this.gameVars[81];
            if (this.gameVars[81] == 0) {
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

                  // On a found room, the method enters screen state 22, sets gameVars[51], and
                  // returns at once so later entries cannot start a second transition. A -1 lets
                  // the scan continue.
                  this.targetRoom = this.findRoomAt(room, targetX, targetY, side);
                  this.transitionPending = true;
                  if (this.targetRoom >= 0 && this.transitionPending) {
                     this.transitionPending = false;
                     this.loadProgress[0] = 0;
                     pushByte(this.screenStack, 22);
                     this.gameVars[51] = 1;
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
    * 59, 60 and 61 also fire is chosen by gameVars[43], with gameVars[41] deciding between 56
    * and 61 in state 3.
    */
   public void refreshMarkers() {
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

      if (this.gameVars[43] <= 0) {
         if (this.gameVars[75] == 1) {
            Npc marker = this.findUnitByType(60);
            if (marker != null) {
               this.initActor(marker.tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
            }
         }

         for (int type = 59; type <= 61; ++type) {
            // Types 59, 60 and 61 are gated by gameVars[77], [78] and [79] respectively.
            if (this.gameVars[77 + type - 59] == 0) {
               Npc marker = this.findUnitByType(type);
               if (marker != null) {
                  this.initActor(marker.tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
               }
            }
         }
      } else if (this.gameVars[43] <= 2) {
         Npc marker = this.findUnitByType(56);
         if (marker != null) {
            this.initActor(marker.tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
         }
      } else if (this.gameVars[43] == 3) {
         if (this.gameVars[41] == 1) {
            Npc marker = this.findUnitByType(56);
            if (marker != null) {
               this.initActor(marker.tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
            }
         } else if (this.gameVars[41] == 2) {
            Npc marker = this.findUnitByType(61);
            if (marker != null) {
               this.initActor(marker.tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
            }
         }
      }
   }

   /**
    * Handles actors of unitType up to 61, unitType 66, and unitType 62 except in the state-3, flag-41 = 2
    * case, where refreshMarkers uses type 61 instead. Bonus 59 switches to action 9 or 7 depending on
    * which side of the player it is, then back to facing - 1 once active.
    */
   private void updateObjects() {
      if (this.menuItems != null) {
         Npc actor = null;

         for (int index = 0; index < this.menuItems.length; ++index) {
            actor = this.menuItems[index];
            if (actor != null
               && (
                  actor.unitType <= 61
                     || actor.unitType == 66
                     || actor.unitType == 62 && (this.gameVars[43] != 3 || this.gameVars[41] != 2)
               )) {
               if (actor.unitType == 59) {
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
                  if (actor.unitType == 61 && actor.facing[0] == 13) {
                     this.setActorAction(actor, 14, 1, true);
                  }

                  // A unitType-66 actor sets team 2 when right of the player and 1 otherwise,
                  // matching the team convention computeCamera and overlapsBox use.
                  if (actor.unitType == 66) {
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
                  if (actor.unitType == 61 && actor.facing[0] == 14 && actor.active) {
                     this.setActorAction(actor, 13, 0, true);
                  }

                  if (actor.unitType == 66 && actor.facing[0] == 12) {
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
   private int findRoomAt(int room, int cellX, int cellY, int side) {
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

    /*
     * Runs the per-tick logic for game actors on top of the tables inherited from FrameData. runScript
     * interprets the opcode stream at frames[unitType][directionBytes[0]], starting from stepIndex,
     * against a target actor. stepState drives a Npc through states kept in pendingBytes[0]: it picks
     * a script (directionBytes[0], with stepIndex reset to 0), runs it with the player as target
     * through runScript, and waits for the finished marker stepIndex == -1. stepHorizontal and
     * stepVertical move an actor and, for unitType 4 or less, keep the ground/fall flags and the shared
     * player toggles that script opcode -18 reads. buildEntryList and markUsedRows derive shopGoods
     * and keyBuffers from the entry, item and slot tables.
     */
	// dirty and enabled are set by updateStateFlags: dirty is true only
	// when player.directionBytes[0] matches none of the values listed there, and enabled is false
	// only while player.directionBytes[0] is 18.
	
	public static int tileSize = 40;
	
	// Runs the script opcodes of the actor's current action until it waits, ends or starts a new frame
	private boolean runScript(Animation actor, Animation target)
	{
		// scriptRow picks the script row by the actor's unitType, directionBytes[0] picks the script within
		// it, and stepIndex is the read position.
		int scriptRow = actor.unitType;
		int sprType = actor.spriteType;
		int frameCount = animData[sprType][actor.facing[0]].length;
		long aimX = 0, aimY = 0;
		// lastAction is a wait counter loaded by opcode -10. While it is at least 1, each call
		// only decrements it. A value of 3 skips three calls and lets the fourth run opcodes.
		if((actor.lastAction - 1) >= 0)
		{
			actor.lastAction--;
			return true;
		}
		// Scripts run only for an actor that is active or flagged stateChanged, or when the last entry
		// of its animation data starts at 0 or below. stateChanged is cleared at the end of every
		// call, so it grants one run.
		if(actor.stateChanged || actor.active || (animData[sprType][actor.facing[0]][frameCount - 1][0] <= 0))
		{
			// A negative script id means no script is selected.
			if(actor.directionBytes[0] >= 0)
			{
				// stepIndex -1, written when a script ends, leaves the actor untouched here until
				// stepState resets it to 0.
				if((actor.stepIndex > frames[scriptRow][actor.directionBytes[0]].length) || (actor.stepIndex < 0))
					return true;
				// Control opcodes (below -2) are consumed in one call. Each one advances stepIndex
				// past itself and its operands. The loop stops at a frame opcode (0 or more), at
				// the end marker -2, or at a waiting opcode that breaks without advancing.
				do
				{
					// -2 ends the script. stepIndex -1 is what stepState treats as finished.
					if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -2)
					{
						actor.stepIndex = -1;
						break;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -28)
					{
						actor.level = frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 1];
						actor.stepIndex += 2;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -26)
					{
						// -26 with a non-negative operand pushes it as the new script id and
						// restarts at entry 0. A negative operand is skipped.
						if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 1] >= 0)
						{
							actor.stepIndex++;
							pushByte(actor.directionBytes, frames[scriptRow][actor.directionBytes[0]][actor.stepIndex]);
							actor.stepIndex = 0;
						}
						else
							actor.stepIndex += 2;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -25)
					{
						actor.stepIndex++;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -24)
					{
						// -24 loads lives and delayTimer from one operand narrowed to byte.
						actor.lives = (byte) frames[scriptRow][actor.directionBytes[0]][++actor.stepIndex];
						actor.delayTimer = actor.lives;
						actor.stepIndex++;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -30)
					{
						// -30 takes two operands. The first sets facing; when it is positive and
						// unitType is 5 to 39, it also stores the target's frame-adjusted point and
						// the direction from matrix[0] to it in extraInts. A non-negative second
						// operand sets delayTimer.
						if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 1] <= 0)
							actor.facingLeft = false;
						else
						{
							actor.facingLeft = true;
							if(actor.unitType >= 5 && actor.unitType <= 39)
							{
								((Npc) actor).extraInts[0] = target.x + getFrameCenterX(target);
								((Npc) actor).extraInts[1] = target.y + getFrameOffsetY(target);
								((Npc) actor).extraInts[2] = directionIndex(actor.matrix[0][0], actor.matrix[0][1], ((Npc) actor).extraInts[0], ((Npc) actor).extraInts[1]);
							}
						}
						if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 2] >= 0)
							actor.delayTimer = frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 2];
						actor.stepIndex += 3;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -31)
					{
						// -31 starts a jump described by the four following entries.
						actor.jumping = true;
						actor.shortBuffer[0] = frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 1];
						actor.shortBuffer[1] = frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 2];
						actor.shortBuffer[2] = frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 3];
						actor.shortBuffer[3] = frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 4];
						actor.stepIndex += 5;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -32)
					{
						// -32 spawns an actor from eight operands. The first operand indexes
						// actor.tileMap.
						short slot = frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 1];
						short set = frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 2];
						short action = frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 3];
						short loops = frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 4];
						short spawnX = frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 5];
						short spawnY = frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 6];
						short nextParam = frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 7];
						short layer = frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 8];
						initActor(actor.tileMap[slot], set, spawnX, spawnY, actor.team, layer, 1, action, -1, nextParam, loops, -1, 1, 1);
						actor.stepIndex += 9;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -34)
					{
						// -34 skips itself and the next five entries when moveSegment[3] <
						// moveSegment[1], otherwise only itself.
						if(actor.moveSegment[3] < actor.moveSegment[1])
							actor.stepIndex += 6;
						else
							actor.stepIndex++;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -35)
					{
						// -35 is a relative jump past its own two entries. At stepIndex 10 with
						// operand 4, reading resumes at 16.
						actor.stepIndex += frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 1] + 2;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -37)
					{
						actor.pathX[0] = frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 1];
						actor.stepIndex += 2;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -12)
					{
						// -12 makes the actor visible. A non-negative operand also sets
						// delayTimer.
						actor.visible = true;
						if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 1] >= 0)
							actor.delayTimer = frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 1];
						actor.stepIndex += 2;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -11)
					{
						actor.stepIndex++;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -13)
					{
						// -13 sets speed. For unitType 0 the operand is scaled by modifiers[10]
						// percent and halved when slots[5] is 1: operand 200 with modifier 25
						// gives 250, then 125.
						if(actor.unitType == 0)
						{
							if(player.stats[5] == 1)
							{
								Animation.clampSpeed(actor, (frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 1] * (100 + player.itemCounts[10]) / 100) >> 1);
							}
							else
								Animation.clampSpeed(actor, frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 1] * (100 + player.itemCounts[10]) / 100);
						}
						else
							Animation.clampSpeed(actor, frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 1]);
						actor.stepIndex += 2;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -3)
					{
						// -3 sets team 1 when the target is to the right of the actor (target.x > actor.x),
						// else team 2. -4 below does the reverse.
						if(actor.team != (target.x > actor.x ? 1 : 2))
						{
							actor.team = ((target.x > actor.x) ? (byte) 1 : (byte) 2);
						}
						actor.stepIndex++;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -4)
					{
						if(actor.team != (target.x > actor.x ? 2 : 1))
						{
							actor.team = ((target.x > actor.x) ? (byte) 2 : (byte) 1);
						}
						actor.stepIndex++;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -22)
					{
						actor.comboIndex = (byte) frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 1];
						actor.stepIndex += 2;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -23)
					{
						actor.attackPhase = (byte) frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 1];
						actor.stepIndex += 2;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -14)
					{
						// -14 copies hitCount into team.
						actor.team = actor.hitCount;
						actor.stepIndex++;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -15)
					{
						// -15 is tested by -8 (below) and passed over here.
						actor.stepIndex++;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -29)
					{
						// -29 waits: it breaks without advancing while rotation is non-zero or
						// targetId is not -1, so the next call retries the same opcode.
						if(actor.rotation != 0)
							break;
						if(actor.targetId == -1)
						{
						}
						else
							break;
						actor.stepIndex++;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -16)
					{
						// -16 waits while level is positive, then clears it.
						if(actor.level > 0)
							break;
						actor.stepIndex++;
						actor.level = 0;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -18)
					{
						// -18 waits until flags[6] is set. It then consumes a pending counters[19]
						// and continues, or skips five entries when none is pending.
						if(!actor.flags[6])
							break;
						else if(player.counters[19] == 1)
						{
							actor.stepIndex++;
							player.counters[19] = 0;
						}
						else
							actor.stepIndex += 5;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -21)
					{
						// -21 compares its operand with player.mode. A match with modes 0 to 2
						// continues past two entries; a mismatch skips five.
						if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 1] == player.mode)
						{
							switch(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 1])
							{
							case 0:
							case 1:
							case 2:
								actor.stepIndex += 2;
								break;
							}
						}
						else
							actor.stepIndex += 5;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -10)
					{
						// -10 loads the wait counter checked at the top and ends this call.
						actor.lastAction = frames[scriptRow][actor.directionBytes[0]][++actor.stepIndex];
						actor.stepIndex++;
						break;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -8)
					{
						// -8 steps onto its operand and inspects the entry two further on. If that
						// is -3, -4 or -14 whose team result already holds, or -15 whose rotation
						// bits (8 for team 1, else 4) do not match, five more entries are skipped.
						actor.stepIndex += 1;
						if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 2] == -3)
						{
							boolean targetOnRight = (target.x > actor.x);
							if(actor.team == (targetOnRight ? 1 : 2))
								actor.stepIndex += 5;
						}
						else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 2] == -4)
						{
							boolean targetOnRight = (target.x > actor.x);
							if(actor.team == (targetOnRight ? 2 : 1))
								actor.stepIndex += 5;
						}
						else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 2] == -14)
						{
							if(actor.team == actor.hitCount)
								actor.stepIndex += 5;
						}
						else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 2] == -15)
						{
							if((actor.rotation & 12) != ((actor.team == 1) ? 8 : 4))
								actor.stepIndex += 5;
						}
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -9)
					{
						// Aim at the target with a little random spread
						aimX = target.x - actor.x + randomRemainderSigned(40);
						// Zero components become 1 so that signum of aimY in case ±3 never
						// yields 0.
						if(aimX == 0)
							aimX = 1;
						aimY = target.y - actor.y + randomBelow(30) + 40;
						if(aimY == 0)
							aimY = 1;
						// A speed operand of 0 means "the distance to the aim point", and anything
						// under 160 is raised to 160. An offset of 90, 120 gives 150, used as 160.
						long speed = frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 2];
						if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 2] == 0)
							speed = isqrt(aimX * aimX + aimY * aimY);
						if(speed < 160)
							speed = 160;
						int mx = 0, my = 0;
						// Mode ±1 aims at the point through computeVelocity, using a random offset
						// if the result is zero. ±2 moves horizontally, positive for team 1 and
						// flipped by a negative mode. ±3 moves vertically toward the aim point's
						// side, also flipped by a negative mode. Other modes leave both at 0.
						switch(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 1])
						{
						case 1:
						case -1:
							int aimVelocity[] = computeVelocity(aimX, aimY, speed);
							mx = aimVelocity[0];
							my = aimVelocity[1];
							if(mx == 0 && my == 0)
							{
								mx = SpriteDrawer.randomRemainderSigned(30);
								my = SpriteDrawer.randomBelow(40);
							}
							break;
						case 2:
						case -2:
							my = 0;
							mx = (int) speed * (actor.team == 1 ? 1 : -1) * sign(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 1]);
							break;
						case 3:
						case -3:
							mx = 0;
							my = (int) speed * sign((int) aimY) * sign(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 1]);
							break;
						}
						// Records the move from the current position to the offset point in
						// moveSegment.
						Animation.setQuad(actor.moveSegment, actor.x, actor.y, actor.x + mx, actor.y + my);
						actor.stepIndex += 3;
					}
					else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -6)
					{
						// -6 sets targetId, which -29 and stepState wait on until it returns to
						// -1.
						actor.targetId = (byte) frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 1];
						actor.stepIndex += 2;
					}
					// A non-negative opcode starts a frame: action id followed by its parameter
					if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] >= 0)
					{
						// After a frame, a following -18 is consumed only when flags[6] is set.
						// Any entry other than -2 ends the call so the frame plays, and -2 falls
						// through to the end handling.
						setActorAction(actor, frames[scriptRow][actor.directionBytes[0]][actor.stepIndex], frames[scriptRow][actor.directionBytes[0]][actor.stepIndex + 1], false);
						actor.stepIndex += 2;
						if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -18)
						{
							if(actor.flags[6])
								actor.stepIndex++;
						}
						else if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] != -2)
							break;
					}
					if(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] == -2)
					{
						actor.stepIndex = -1;
						break;
					}
				}
				while(frames[scriptRow][actor.directionBytes[0]][actor.stepIndex] < -2);
			}
		}
		// Always reports true.
		actor.stateChanged = false;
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
	private void stepState(Npc npc)
	{
		// Indexed by unitType: extra ticks waited in state 1 before picking (pickDelays) and in state 2
		// after a script finishes (finishDelays). At 0 the wait passes on the first tick; only unitType 15
		// and 34 wait one more tick.
		int pickDelays[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0};
		int finishDelays[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0};
		int choice = 0;
		// Indexed by weightRow: percentage bands for choices 0 to 4. Empty rows match nothing, so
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

		if(npc == null)
			return;
		
		// Bit 128 of unitType is ignored when indexing weights.
		int weightRow = npc.unitType & ~128;
		
		// The state machine runs only after the actor has once overlapped the player by its
		// hitBox.
		if(!npc.awake)
		{
			if((overlapsBox(player, npc, npc.hitBox, 2)) > 0)
			{
				npc.awake = true;
			}
		}
		else
		{
			if(npc.inPlay)
			{
				if(npc.unitType >= 5 && npc.unitType <= 10)
				{
					// pendingBytes[0] is the AI state. 0 counts slots[2] down, 1 picks a script,
					// and 2 to 4 run it; a script counts as done when stepIndex is -1, rotation is
					// 0 and targetId is -1.
					switch(npc.pendingBytes[0])
					{
					case 0:
						if(npc.slots[2] > 0)
							npc.slots[2]--;
						else
							npc.pendingBytes[0] = 1;
						break;
					case 1:
						if(++npc.slots[2] > pickDelays[npc.unitType])
						{
							npc.slots[2] = 0;
							npc.pendingBytes[0] = 2;
							
							// Weighted random pick of the next action
							int roll = randomBelow(100) + 1;
							int bandEnd = 0;
							// Bands accumulate over the row. With row {0,20,40,20,20} and a roll
							// of 50, the band (20,60] gives choice 2.
							for(int num = 0; num < weights[weightRow].length; num++)
							{
								if(weights[weightRow][num] > 0)
									if(roll > bandEnd && roll <= bandEnd + weights[weightRow][num])
									{
										bandEnd = bandEnd + weights[weightRow][num];
										choice = num;
										break;
									}
								bandEnd = bandEnd + weights[weightRow][num];
							}
							
							// The loop draws again at least once. Choices 0 to 2 become scripts 0
							// to 2, and 3 or 4 become script 3. scriptRepeats counts runs of the same
							// script as directionBytes[1], and the draw repeats while that count
							// exceeds 3 and the row has another band to draw.
							
							do
							{
								roll = randomBelow(100) + 1;
								int redrawBandEnd = 0;
								for(int num = 0; num < weights[weightRow].length; num++)
								{
									if(weights[weightRow][num] > 0)
										if(roll > redrawBandEnd && roll <= redrawBandEnd + weights[weightRow][num])
										{
											redrawBandEnd = redrawBandEnd + weights[weightRow][num];
											choice = num;
											break;
										}
									redrawBandEnd = redrawBandEnd + weights[weightRow][num];
								}
								switch(choice)
								{
									case 0:
									case 1:
									case 2:
										npc.directionBytes[0] = (byte) choice;
										npc.stepIndex = 0;
										
										if(npc.directionBytes[0] == npc.directionBytes[1])
											npc.scriptRepeats += 1;
										else
											npc.scriptRepeats = 1;
										break;
									case 3:
									case 4:
										npc.directionBytes[0] = 3;
										npc.stepIndex = 0;
										
										if(npc.directionBytes[0] == npc.directionBytes[1])
											npc.scriptRepeats += 1;
										else
											npc.scriptRepeats = 1;
										break;
								}
							}
							while(npc.directionBytes[0] != -1 && npc.scriptRepeats > 3 && weights[weightRow].length > 0);
						}
						break;
					case 2:
						// State 2 returns to state 1 once the script is done and the finishDelays wait
						// has passed.
						runScript(npc, player);
						if(npc.stepIndex == -1 && npc.rotation == 0 && npc.targetId == -1)
						{
							if(++npc.slots[2] > finishDelays[npc.unitType])
							{
								npc.slots[2] = 0;
								npc.pendingBytes[0] = 1;
							}
						}
						break;
					case 3:
						runScript(npc, player);
						if(npc.active && npc.stepIndex == -1 && npc.rotation == 0 && npc.targetId == -1)
						{
							// State 3 finishes by playing action facing[1] and pushing
							// pendingBytes[1] as the next state.
							setActorAction(npc, npc.facing[1], -1, false);
							pushByte(npc.pendingBytes, npc.pendingBytes[1]);
						}
						break;
					case 4:
						runScript(npc, player);
						if(npc.active && npc.stepIndex == -1 && npc.rotation == 0 && npc.targetId == -1)
						{
							// State 4 removes the actor once its script is done.
							removeActorAt(indexOfActor(npc));
						}
						break;
					}
				}
				else
				{
					switch(npc.pendingBytes[0])
					{
					case 0:
						if(npc.slots[2] > 0)
							npc.slots[2]--;
						else
							npc.pendingBytes[0] = 1;
						break;
					case 1:
						if(++npc.slots[2] > pickDelays[npc.unitType])
						{
							npc.slots[2] = 0;
							npc.pendingBytes[0] = 2;
							// The more damaged the actor, the more actions it picks from
							while(true)
							{
								int roll = randomBelow(100) + 1;
								// More lost hp means more scripts to choose from, and
								// hp[1] must be non-zero. With 100 and 40, (60*99/100)/20
								// = 2, giving 4 equal bands of 25; an unhurt actor gets 2 bands of
								// 50.
								int extraBands = (npc.hp[1] - npc.hp[0]) * 99 / npc.hp[1] / 20;
								int bandWidth = 100 / (extraBands + 2);
								int bandEnd = 0;
								// choice is the first band whose upper edge is above the roll.
								// With 4 bands, a roll of 60 gives choice 2. A roll past the last
								// edge (100 with 2 bands of 50) keeps the previous choice.
								for(int num = 0; num < extraBands + 2; num++)
								{
									if(roll < bandEnd + bandWidth)
									{
										bandEnd = bandEnd + bandWidth;
										choice = num;
										break;
									}
									bandEnd = bandEnd + bandWidth;
								}
								// variant counts back-to-back picks of the current script. A pick
								// is accepted while variant is at most 2, so one script runs at
								// most three times in a row before the loop redraws.
								if(choice == npc.directionBytes[0])
								{
									npc.variant++;
								}
								else
									npc.variant = 0;
								if(npc.variant <= 2)
								{
									pushByte(npc.directionBytes, choice);
									npc.stepIndex = 0;
									break;
								}
							}
						}
						break;
					case 2:
						runScript(npc, player);
						if(npc.stepIndex == -1 && npc.rotation == 0 && npc.targetId == -1)
						{
							if(++npc.slots[2] > finishDelays[npc.unitType])
							{
								npc.slots[2] = 0;
								npc.pendingBytes[0] = 1;
							}
						}
						break;
					case 3:
						runScript(npc, player);
						if(npc.stepIndex == -1 && npc.rotation == 0 && npc.targetId == -1)
						{
							if(npc.active)
							{
								// State 3 here falls back to the countdown state 0 and resets
								// speedIndex.
								pushByte(npc.pendingBytes, 0);
								npc.speedIndex = 0;
							}
						}
						break;
					case 4:
						runScript(npc, player);
						if(npc.stepIndex == -1 && npc.rotation == 0 && npc.targetId == -1)
						{
							if(npc.active)
							{
								// State 4 clears children and calls setActorAt(null, ...) for unitType
								// below 38, and removes the actor otherwise.
								if(npc.unitType < 38)
								{
									npc.children = null;
									setActorAt(null, indexOfActor(npc));
								}
								else
									removeActorAt(indexOfActor(npc));
							}
						}
						break;
					}
				}
			}
			
			if(npc != null)
			{
				// flags[8] is set on every tick after the first overlap.
				npc.flags[8] = true;
			}
		}
	}
	
	private int stepHorizontal(Animation actor)
	{
		int collision = 0;
		
		// Actors with unitType above 4 are clamped between 6 and mapWidth - 6. Others are clamped
		// to their own bounds, from hurtBox[0] + 6 to hurtBox[0] + hurtBox[2] - 1.
		if(actor.unitType > 4)
		{
			moveActorX(actor, 6, mapWidth - 6);
		}
		else
			moveActorX(actor, actor.hurtBox[0] + 6, actor.hurtBox[0] + actor.hurtBox[2] - 1);

		collision = moveHorizontally(actor);
		// ox and goalX record the x reached this tick.
		actor.ox = actor.goalX = actor.x;
		
		return collision;
	}

	private int stepVertical(Animation actor)
	{
		int collision = 0;

		applyGravity(actor);
		collision = moveVertically(actor);
		actor.oy = actor.goalY = actor.y;
			
		// For unitType 4 or less, a move result below 1000 or at least 3000 counts as airborne. The
		// player toggles 4 and 5 are then raised once, when both are clear and player.flags[9] is
		// unset.
		if(actor.unitType <= 4)
		{
			if(collision < 1000 || collision >= 3000)
			{
				actor.flags[6] = false;
				if(player.counters[4] == 0 && player.counters[5] == 0 && !player.flags[9])
				{
					player.counters[4] = 1;
					player.counters[5] = 1;
				}
			}
			else
			{
				// Landing after a fall
				if(actor.flags[5] && actor.level < 0)
				{
					actor.flags[5] = false;
					if(!actor.flags[7])
						actor.rotation &= 3;
					// When flags[7] is clear, the two masks together leave rotation at 0;
					// otherwise only bits 4 and 8 survive.
					actor.rotation &= 12;
					actor.scale = actor.rotation;
					actor.flags[6] = true;
					// A fall that drove level below -screenWidthFixed, or flags[7], leaves
					// counters[19] pending for opcode -18.
					if(actor.level < -actor.screenWidthFixed)
						player.counters[19] = 1;
					else
						player.counters[19] = 0;
					if(actor.flags[7])
						player.counters[19] = 1;
					gameVars[27] = 0;
				}
				
				// Standing still and not falling resets level and the toggles. Otherwise level
				// becomes -10 and the low rotation bits are set to 2.
				if((actor.rotation & 3) == 0 && !actor.flags[5])
				{
					actor.flags[6] = true;
					actor.level = 0;
					player.counters[4] = 0;
					player.counters[5] = 0;
					gameVars[27] = 0;
				}
				else
				{
					actor.flags[6] = false;
					actor.level = -10;
					actor.rotation &= 12;
					actor.rotation |= 2;
				}
			}
		}
		
		return collision;
	}
	
	// Collects the entries available up to the given level as (id, price) pairs
	private void buildEntryList(int maxLevel)
	{
		int pos = 0, discountStep = 0, owned = 0;
		shopGoods = null;
		gameVars[5] = 0;
		
		// itemInfo holds records of five ints: id at 0, required level at 3 and base price at 4. An
		// entry is counted into gameVars[5] when its level is 1 to maxLevel and its id is above 32, or from
		// 1 to 32 and no id of its group of four (below) held in bagItems.
		for(int i = 0; i < itemInfo.length; i += 5)
		{
			owned = 0;
			if(itemInfo[i + 0] >= 1 && itemInfo[i + 0] <= 32)
				for(int j = 0; j < 4; j++)
					owned += countItem((itemInfo[i] - 1 >> 2 << 2) + j + 1, bagItems);
			if(itemInfo[i + 3] >= 1 && itemInfo[i + 3] <= maxLevel)
			{
				if((itemInfo[i + 0] > 32) || ((itemInfo[i + 0] >= 1) && owned == 0))
					gameVars[5]++;
			}
		}
		
		// Two ints per counted entry: id, then price.
		shopGoods = new int[gameVars[5]*2];
		
		for(int i = 0; i < itemInfo.length; i += 5)
		{
			owned = discountStep = 0;
			if(itemInfo[i + 0] >= 1 && itemInfo[i + 0] <= 32)
			{
				// Ownership here covers the group of four ids containing the id: id 7 gives (6 >>
				// 2) << 2 = 4, so ids 5 to 8, as in the first pass.
				for(int j = 0; j < 4; j++)
					owned += countItem((itemInfo[i] - 1 >> 2 << 2) + j + 1, bagItems);
			}
			if(itemInfo[i + 3] >= 1 && itemInfo[i + 3] <= maxLevel)
			{
				if((itemInfo[i + 0] > 32) || ((itemInfo[i + 0] >= 1) && owned == 0))
				{
					shopGoods[pos + 0] = (short) itemInfo[i + 0];
					// The price is the base times maxLevel. At maxLevel = 1 it loses 1%, rounded down,
					// gameVars[74] times in turn: 500 with 2 steps gives 495, then 491.
					shopGoods[pos + 1] = itemInfo[i + 4] * (maxLevel);
					if(maxLevel == 1)
						for(discountStep = 0; discountStep < gameVars[74]; discountStep++)
							shopGoods[pos + 1] -= (shopGoods[pos + 1] / 100);
					pos += 2;
				}
			}
		}
	}

	/**
	 * Flags only go from 0 to 1. A row is marked used when findOwnedItem reports any id at its
	 * even positions, with the last four entries of attributeUpgrades rows and the final entry of enchantCosts
	 * rows left out.
	 */
	private void markUsedRows()
	{
		int k, j, l;
		for(j = 0; j < attributeUpgrades.length; j++)
		{
			if(keyBuffers[0][j] == 0)
			for(k = 0; k < attributeUpgrades[j].length - 4; k += 2)
			{
				if(findOwnedItem(attributeUpgrades[j][k + 0]) > 0)
				{
					keyBuffers[0][j] = 1;
					break;
				}
			}
		}

		for(k = 1; k < enchantCosts.length; k++)
			for(l = 0; l < enchantCosts[k].length; l++)
			{
				if(keyBuffers[k][l] == 0)
					for(j = 0; j < enchantCosts[k][l].length - 1; j += 2)
					{
						if(findOwnedItem(enchantCosts[k][l][j + 0]) > 0)
						{
							keyBuffers[k][l] = 1;
							break;
						}
					}
			}
	}

    /*
     * Runs the menu lists and the per-frame play loop over a shared pool of inherited state: `gearBag`
     * and `bagItems` (flat short arrays of fixed-width records), the player's equip slots, and the
     * numbered `gameVars` and `counters` arrays. The list builders write 7-short rows into
     * `shopItems`, `socketEntries`, `enchantOffers` or `levelLayouts[mode]`, and point `subListEntries` at whichever one
     * the menu should show. The requirement checks read (item id, quantity) pairs from cost tables
     * through `countItem`, and the pay methods consume those pairs and subtract the table's last value
     * from `player.money[0]`. `updatePlay` steps the camera, player, spawned enemies, contact damage,
     * status timers and game-over handling in a fixed order each frame. `adjustHealth` is the shared
     * hit-point setter used by that loop.
     */

    /**
     * Together with `player.counters[6] == 2`, lets `updatePlay` run the vertical and horizontal
     * movement steps even while `player.attackPhase` is non-zero.
     */
    boolean actionReady = false;
    /**
     * Set to true by `updatePlay` whenever a contact hit is heavy enough to knock the player
     * back.
     */
    boolean hitFlag = false;

    /**
     * Rebuilds `shopItems` for tab `mode` from records in `gearBag` with a positive value in
     * slot 1 and an id below 100. The player's equipped row is placed first and marked with 1 in
     * slot 6. Tab kind 2 instead replaces the list with the sub-items of the row chosen in
     * `listCursors`.
     */
    private void buildVisibleEntries(int mode) {
        int count = 0, playerPresent = 0, playerSlot = 0, idx = 0;
        switch (mode) {
            case 1:
                // Kinds 0 and 1 keep only ids whose `equipmentTable` slot 5 is positive. That slot is
                // also the sub-item count read by the kind-2 branch and by `loadSubEntries`.
                if (tabDepths[mode] == 0 || tabDepths[mode] == 1) {
                    for (int i = 0; i < this.gearBag.length; i += 7) {
                        if (this.gearBag[i + 1] > 0 && this.gearBag[i] / 100 == 0 && this.equipmentTable[this.gearBag[i]][5] > 0) {
                            count++;
                        }
                    }

                    // The player row counts only if slot 0 holds an id at or above
                    // `rangeSteps[0]`, so an empty equip slot adds no row.
                    if (player.equippedGear[0][0] >= rangeSteps[0] && this.equipmentTable[player.equippedGear[0][0]][5] > 0) {
                        playerPresent = 1;
                        count++;
                    }

                    // Each row is 7 shorts: id, 0, offset of the source record in `gearBag`, three
                    // values copied from that record, and a player flag in slot 6.
                    shopItems = new short[count * 7];
                    if (playerPresent != 0) {
                        playerSlot = 0;

                        for (int i = 0; i < 7; i++) {
                            shopItems[playerSlot + i] = player.equippedGear[0][i];
                        }

                        // Slot 6 is copied from the equip slot on the line above and then
                        // overwritten with 1. This marks the row as the player's, so the kind-2
                        // branch reads sub-items from `equippedGear` instead of `gearBag`.
                        shopItems[playerSlot + 6] = 1;
                        playerSlot += 7;
                    }

                    idx = 0;

                    for (int i = 0; i < this.gearBag.length; i += 7) {
                        if (this.gearBag[i + 1] > 0 && this.gearBag[i] / 100 == 0 && this.equipmentTable[this.gearBag[i]][5] > 0) {
                            // `idx` stays 0 here, so `playerSlot` alone advances the write
                            // position. It starts at 7 when a player row exists and at 0
                            // otherwise.
                            shopItems[playerSlot + idx] = this.gearBag[i];
                            shopItems[playerSlot + idx + 1] = 0;
                            shopItems[playerSlot + idx + 2] = (short) i;
                            shopItems[playerSlot + idx + 3] = this.gearBag[i + 3];
                            shopItems[playerSlot + idx + 4] = this.gearBag[i + 4];
                            shopItems[playerSlot + idx + 5] = this.gearBag[i + 5];
                            playerSlot += 7;
                        }
                    }
                } else if (tabDepths[mode] == 2) {
                    // Expand the selected entry into its sub-items
                    int subCount = this.equipmentTable[listCursors[mode][0][0]][5];
                    boolean fromPlayer = false;
                    int recordOffset = 0;
                    // `listCursors[mode][0][2]` is a row number, so it is multiplied by 7 to reach
                    // the row. A flagged row takes its sub-items from the player. Any other row
                    // takes them from the `gearBag` record whose offset is stored in slot 2.
                    if (shopItems[listCursors[mode][0][2] * 7 + 6] == 1) {
                        fromPlayer = true;
                        recordOffset = 0;
                    } else {
                        recordOffset = shopItems[listCursors[mode][0][2] * 7 + 2];
                    }

                    // The new list has one 7-short row per sub-item. For example, subCount = 3 gives 21
                    // shorts, and only slot 0 plus slot 6 or slot 2 are filled.
                    shopItems = new short[subCount * 7];

                    for (int i = 0; i < subCount; i++) {
                        if (fromPlayer) {
                            // The player's sub-items sit at `equippedGear[0][3]` onward, the same
                            // positions that hold a record's sub-items at `gearBag[offset + 3]`
                            // onward.
                            shopItems[i * 7] = player.equippedGear[0][i + 3];
                            shopItems[i * 7 + 6] = 1;
                        } else {
                            shopItems[i * 7] = this.gearBag[recordOffset + 3 + i];
                            shopItems[i * 7 + 2] = (short) recordOffset;
                        }
                    }
                }
                break;
            case 0:
                for (int i = 0; i < this.gearBag.length; i += 7) {
                    // Same row layout as tab kind 1, but an item qualifies only when it has a
                    // non-empty `weaponUpgrades` row. That row is indexed by id minus
                    // `rangeSteps[0]`.
                    if (this.gearBag[i + 1] > 0 && this.gearBag[i] / 100 == 0 && this.weaponUpgrades[this.gearBag[i] - rangeSteps[0]].length > 0) {
                        count++;
                    }
                }

                if (player.equippedGear[0][0] >= rangeSteps[0] && this.weaponUpgrades[player.equippedGear[0][0] - rangeSteps[0]].length > 0) {
                    playerPresent = 1;
                    count++;
                }

                // Example: two qualifying records plus an equipped player item give count 3, a
                // 21-short list, the player row at 0..6 and the records at 7 and 14.
                shopItems = new short[count * 7];
                if (playerPresent != 0) {
                    idx = 0;

                    for (int ix = 0; ix < 7; ix++) {
                        shopItems[idx + ix] = player.equippedGear[0][ix];
                    }

                    shopItems[idx + 6] = 1;
                    idx += 7;
                }

                for (int i = 0; i < this.gearBag.length; i += 7) {
                    if (this.gearBag[i + 1] > 0 && this.gearBag[i] / 100 == 0 && this.weaponUpgrades[this.gearBag[i] - rangeSteps[0]].length > 0) {
                        shopItems[idx] = this.gearBag[i];
                        shopItems[idx + 1] = 0;
                        shopItems[idx + 2] = (short) i;
                        shopItems[idx + 3] = this.gearBag[i + 3];
                        shopItems[idx + 4] = this.gearBag[i + 4];
                        shopItems[idx + 5] = this.gearBag[i + 5];
                        idx += 7;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Walks `bagItems` in 3-short slots and returns `itemId` at the first slot holding it, or 0
     * when none does. Id 0 therefore always yields 0.
     */
    private int findOwnedItem(int itemId) {
        for (int i = 0; i < bagItems.length; i += 3) {
            if (bagItems[i] > 0 && bagItems[i] == itemId) {
                return itemId;
            }
        }
        return 0;
    }

    /**
     * Builds one 7-short row per group in `itemRanges`. Slot 0 holds the next upgrade id
     * (group * 100 + level) and slot 1 holds a state code; the result is shown through
     * `subListEntries`.
     */
    private void buildUpgradeStates(int itemId) {
        int cat = 0, lvl = 0;
        enchantOffers = new short[itemRanges.length * 7];

        int entry = 0;
        for (int i = 0; i < itemRanges.length; ++i) {
            int target;
            // When `socketEntries[itemId]` encodes this group with a level above 0, the next level after
            // it is offered; otherwise the group's default level plus 1. Example: 203 in group 2
            // gives 204, meaning group 2, level 4.
            if (socketEntries[itemId] % 100 > 0 && socketEntries[itemId] / 100 == i) {
                target = socketEntries[itemId] + 1;
            } else {
                target = itemRanges[i] + 1;
            }
            enchantOffers[entry] = (short) target;
            
            // 1 = affordable, 2 = requirements met but not enough money, 0 = requirements missing
            if (meetsUpgradeRequirements(enchantOffers[entry])) {
                enchantOffers[entry + 1] = 1;
                cat = enchantOffers[entry] / 100;
                lvl = enchantOffers[entry] % 100;
                // The last value of an upgrade cost row is its money price. Requirements being met
                // guarantees that `lvl` is inside the table, so this index is in range.
                if (player.money[0] < enchantCosts[cat][lvl][enchantCosts[cat][lvl].length - 1]) {
                    enchantOffers[entry + 1] = 2;
                }
            } else {
                enchantOffers[entry + 1] = 0;
            }
            
            entry += 7;
        }
        
        // `subListEntries` and `enchantOffers` now refer to the same array, so later writes to either show
        // in both.
        subListEntries = enchantOffers;
    }

    /**
     * Expects `index` to be the start of a row in `shopItems`. Sub-ids are read from positions
     * `index + 3` onward, and the row count comes from slot 5 of that item's `equipmentTable` entry.
     */
    private void loadSubEntries(int index) {
        short itemId = shopItems[index];
        socketEntries = new short[equipmentTable[itemId][5] * 7];
        for (int i = 0; i < equipmentTable[itemId][5]; ++i) {
            socketEntries[i * 7] = shopItems[i + index + 3];
            socketEntries[i * 7 + 1] = shopItems[i + index + 2];
        }
        subListEntries = socketEntries;
    }

    /**
     * Ids come in blocks of four: 5-8, 9-12, 13-16, 17-20 and 21-24. Returns true when the
     * inventory (`bagItems`) holds at least one of any id in the block containing `group`. For example, 10 sums
     * the counts of 9 through 12; values outside 5..24 return false.
     */
    public boolean isGroupOwned(int group) {
        int cnt = 0, result = 0;
        if (group >= 5 && group <= 8) {
            for (int i = 5; i <= 8; ++i) {
                cnt += countItem(i, bagItems);
            }
            if (cnt >= 1) {
                result = 1;
            }
        } else if (group >= 9 && group <= 12) {
            for (int i = 9; i <= 12; ++i) {
                cnt += countItem(i, bagItems);
            }
            if (cnt >= 1) {
                result = 1;
            }
        } else if (group >= 13 && group <= 16) {
            for (int i = 13; i <= 16; ++i) {
                cnt += countItem(i, bagItems);
            }
            if (cnt >= 1) {
                result = 1;
            }
        } else if (group >= 17 && group <= 20) {
            for (int i = 17; i <= 20; ++i) {
                cnt += countItem(i, bagItems);
            }
            if (cnt >= 1) {
                result = 1;
            }
        } else if (group >= 21 && group <= 24) {
            for (int i = 21; i <= 24; ++i) {
                cnt += countItem(i, bagItems);
            }
            if (cnt >= 1) {
                result = 1;
            }
        }
        return result != 0;
    }

    /**
     * Sums the quantities (slot 1) of every 3-short slot whose id matches, so one id spread over
     * several slots is totalled. An empty array gives 0.
     */
    public int countItem(int itemId, short[] slots) {
        int cnt = 0;
        for (int i = 0; i < slots.length; i += 3) {
            // The scan stops at the first slot whose quantity is not positive, so occupied slots
            // must be packed at the front. A match stored after an empty slot is not counted.
            if (slots[i + 1] <= 0) {
                break;
            }
            if (slots[i] == itemId) {
                cnt += slots[i + 1];
            }
        }
        return cnt;
    }

    /**
     * Stages up to 10 use cost set 0 and later stages use set 1. All (id, quantity) pairs must be
     * covered by the inventory (`bagItems`); money is not checked here. `itemId` indexes `weaponUpgrades` directly.
     */
    private boolean meetsRequirements(int itemId, int stage) {
        int check = 1;
        int mode = 0;
        if (stage <= 10) {
            mode = 0;
        } else {
            mode = 1;
        }
        // The last four values of a cost row are not pairs. The last one is the money that
        // `payCost` charges.
        for (int i = 0; i < weaponUpgrades[itemId][mode].length - 4; i += 2) {
            check &= weaponUpgrades[itemId][mode][i + 1] <= countItem(weaponUpgrades[itemId][mode][i], bagItems) ? 1 : 0;
        }
        return check != 0;
    }

    /**
     * Decodes group * 100 + level, such as 204 into group 2, level 4. A level past the end of the
     * group's table means no further upgrade and returns false. Money is not checked here;
     * `buildUpgradeStates` compares it separately.
     */
    private boolean meetsUpgradeRequirements(int upgradeId) {
        int group = upgradeId / 100;
        int level = upgradeId % 100;
        // This early return is what keeps the money lookup in `buildUpgradeStates` in range.
        if (level >= enchantCosts[group].length) {
            return false;
        }
        for (int i = 0; i < enchantCosts[group][level].length - 2; i += 2) {
            if (countItem(enchantCosts[group][level][i], bagItems) < enchantCosts[group][level][i + 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The recipe index is relative to the start of its category in `rangeSteps`. The
     * last three values of the row are skipped, and the check stops at the first item in short
     * supply.
     */
    private boolean meetsCraftRequirements(int craftId, int stage) {
        int ok = 1;
        int category = craftId / 100;
        int recipe = craftId - rangeSteps[category];
        for (int i = 0; i < equipmentUpgrades[category][recipe].length - 3; i += 2) {
            if (countItem(equipmentUpgrades[category][recipe][i], bagItems) < equipmentUpgrades[category][recipe][i + 1]) {
                ok = 0;
                break;
            }
        }
        return ok != 0;
    }

    /**
     * `attributeUpgrades` rows follow the `weaponUpgrades` layout: pairs, then four trailing values.
     */
    private boolean meetsAltRequirements(int itemId) {
        for (int i = 0; i < attributeUpgrades[itemId].length - 4; i += 2) {
            if (countItem(attributeUpgrades[itemId][i], bagItems) < attributeUpgrades[itemId][i + 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Expects the requirements for the same `itemId` and cost set to have been checked first.
     * `mode` is the 0 or 1 that `meetsRequirements` derives from the stage. Each pair's quantity
     * is passed negated to both `addToSlots` and `compactSlots`.
     */
    private void payCost(int itemId, int mode) {
        int i = 0;
        for (i = 0; i < weaponUpgrades[itemId][mode].length - 4; i += 2) {
            this.addToSlots(weaponUpgrades[itemId][mode][i], -weaponUpgrades[itemId][mode][i + 1], 99, 1, -1, null, bagItems, 3);
            compactSlots(bagItems, 99, -weaponUpgrades[itemId][mode][i + 1], 3);
        }
        // Money is charged from the row's last value and clamped at 0 if it goes negative.
        player.money[0] -= weaponUpgrades[itemId][mode][weaponUpgrades[itemId][mode].length - 1];
        if (player.money[0] < 0) {
            player.money[0] = 0;
        }
    }

    /**
     * Counterpart of `meetsUpgradeRequirements`: consumes every (id, quantity) pair of the upgrade
     * row, then subtracts the last value from money, never going below 0.
     */
    private void payUpgradeCost(int upgradeId) {
        int group = upgradeId / 100;
        int level = upgradeId % 100;
        for (int i = 0; i < enchantCosts[group][level].length - 2; i += 2) {
            this.addToSlots(enchantCosts[group][level][i], -enchantCosts[group][level][i + 1], 99, 1, -1, null, bagItems, 3);
            compactSlots(bagItems, 99, -enchantCosts[group][level][i + 1], 3);
        }
        player.money[0] -= enchantCosts[group][level][enchantCosts[group][level].length - 1];
        if (player.money[0] < 0) {
            player.money[0] = 0;
        }
    }

    /**
     * Counterpart of `meetsAltRequirements` for `attributeUpgrades` rows: consumes the pairs, then
     * charges the row's last value as money.
     */
    private void payAltCost(int itemId) {
        for (int i = 0; i < attributeUpgrades[itemId].length - 4; i += 2) {
            this.addToSlots(attributeUpgrades[itemId][i], -attributeUpgrades[itemId][i + 1], 99, 1, -1, null, bagItems, 3);
            compactSlots(bagItems, 99, -attributeUpgrades[itemId][i + 1], 3);
        }
        player.money[0] -= attributeUpgrades[itemId][attributeUpgrades[itemId].length - 1];
        if (player.money[0] < 0) {
            player.money[0] = 0;
        }
    }

    /**
     * Consumes the item pairs checked by `meetsCraftRequirements` using the same category-relative
     * recipe index. No table value is subtracted from money here; only the clamp to 0 runs.
     */
    private void applyCostEffects(int craftId) {
        int category = craftId / 100;
        int recipe = craftId - rangeSteps[category];

        for (int i = 0; i < equipmentUpgrades[category][recipe].length - 3; i += 2) {
            this.addToSlots(equipmentUpgrades[category][recipe][i], -equipmentUpgrades[category][recipe][i + 1], 99, 1, -1, null, bagItems, 3);
            compactSlots(bagItems, 99, -equipmentUpgrades[category][recipe][i + 1], 3);
        }
        if (player.money[0] < 0) {
            player.money[0] = 0;
        }
    }

    /**
     * Lists ids of 100 and above, that is category 1 and up. First come the player's equip slots 1
     * and on, each filled when it holds an id at or above its category start. Then come `gearBag`
     * records with a positive slot 1. The result is stored in `levelLayouts[mode]` and left in
     * `shopItems`.
     */
    private void buildListFor(int mode) {
        int count = 0, playerPresent = 0, idx = 0;
        shopItems = null;
        for (int i = 0; i < this.gearBag.length; i += 7) {
            if (this.gearBag[i + 1] > 0 && this.gearBag[i] / 100 > 0) {
                ++count;
            }
        }
        // Slot 0 of `equippedGear` is skipped here because category 0 is listed by
        // `buildVisibleEntries`.
        for (int i = 1; i < player.equippedGear.length; ++i) {
            if (player.equippedGear[i][0] >= rangeSteps[i]) {
                ++count;
                playerPresent = 1;
            }
        }
        shopItems = new short[count * 7];
        if (playerPresent != 0) {
            idx = 0;
            for (int i = 1; i < player.equippedGear.length; ++i) {
                if (player.equippedGear[i][0] >= rangeSteps[i]) {
                    // Player rows carry the id, slot 2 of the equip slot, and the flag 1 in slot
                    // 6. Record rows below carry the id, the record's slot 2 value in slot 1, and
                    // the record's offset in slot 2.
                    shopItems[idx] = player.equippedGear[i][0];
                    shopItems[idx + 2] = player.equippedGear[i][2];
                    shopItems[idx + 6] = 1;
                    idx += 7;
                }
            }
        }
        for (int i = 0; i < this.gearBag.length; i += 7) {
            if (this.gearBag[i + 1] > 0 && this.gearBag[i] / 100 > 0) {
                shopItems[idx] = this.gearBag[i];
                shopItems[idx + 1] = this.gearBag[i + 2];
                shopItems[idx + 2] = (short) i;
                idx += 7;
            }
        }
        this.levelLayouts[mode] = shopItems;
    }

    /**
     * Copies every inventory (`bagItems`) slot with an id from 1 to 32 into 3-short rows of id, quantity and
     * inventory offset. It counts first so the array is exactly sized. Unlike `countItem`, it
     * scans past empty slots.
     */
    private void buildSpecialList(int mode) {
        int count = 0, idx = 0;
        for (int i = 0; i < bagItems.length; i += 3) {
            if (bagItems[i] >= 1 && bagItems[i] <= 32) {
                ++count;
            }
        }
        this.ownedCards = new short[count * 3];
        idx = 0;
        for (int i = 0; i < bagItems.length; i += 3) {
            if (bagItems[i] >= 1 && bagItems[i] <= 32) {
                this.ownedCards[idx] = bagItems[i];
                this.ownedCards[idx + 1] = bagItems[i + 1];
                this.ownedCards[idx + 2] = (short) i;
                idx += 3;
            }
        }
    }

    /**
     * Adds `amount` to `entity.hp[0]`, clamped to the range 0 to `hp[1]`, and does nothing while a
     * menu is open. A zero amount takes the damage branch, so it still arms the hit timers.
     */
    private void adjustHealth(Animation entity, int amount) {
        if (isShopOpen) {
            return;
        }
        int maxHp = entity.hp[1];
        int health = entity.hp[0] + amount;
        if (amount > 0) {
            if (health > maxHp) {
                health = maxHp;
            }
        } else {
            if (health <= 0) {
                health = 0;
            }
            // Kinds 13 to 39 arm `gameVars[68]` and kind 0 arms `gameVars[67]` for 5 frames, and only
            // when idle. `updatePlay` counts them down, so repeated hits do not restart them.
            if (entity.unitType >= 13 && entity.unitType <= 39) {
                if (gameVars[68] == 0) {
                    gameVars[68] = 5;
                }
            }
            if (entity.unitType == 0) {
                if (gameVars[67] == 0) {
                    gameVars[67] = 5;
                }
            }
        }
        entity.hp[0] = health;
        // Any change to kind 0 refreshes `gameVars[58]` to 20, which keeps `gameVars[57]` at 1 for
        // those frames in `updatePlay`.
        if (entity.unitType == 0) {
            gameVars[58] = 20;
        }
    }

    /**
     * Advances one frame of play. The order matters: the camera and layers follow the player's
     * previous position, player movement precedes enemy contact, and death is checked only after
     * every source of damage this frame.
     */
    private void updatePlay() {
        if (gameVars[67] > 0) {
            --gameVars[67];
        }
        if (gameVars[68] > 0) {
            --gameVars[68];
        }
        this.followCamera(player, 0, 0, 0, 0);
        this.resetLayers(sceneryStage);
        this.scrollLayers(sceneryStage);

        if (player.counters[7] > 0) {
            --player.counters[7];
        }
        // `counters[6]` is cleared once the `counters[7]` countdown runs out. This closes the
        // `counters[6] == 2` window that lets movement run during an action.
        if (player.counters[7] == 0 && player.counters[6] > 0) {
            player.counters[6] = 0;
        }
        if (player.counters[1] > 0) {
            --player.counters[1];
        }
        this.updatePlayerState();
        // Movement runs only when the player is idle or the `actionReady` window is open, and
        // never in a menu. `runScript` between the two calls always runs.
        if ((player.attackPhase == 0 || this.actionReady && player.counters[6] == 2) && !this.isShopOpen) {
            this.stepVertical(player);
        }
        runScript(player, null);
        if (player.attackPhase == 0 || this.actionReady && player.counters[6] == 2) {
            if (!this.isShopOpen) {
                this.moveVertically(player);
                this.stepHorizontal(player);
            }
        }
        if (!this.isShopOpen) {
            updateFrames(player, cameraOffset[0][0], cameraOffset[0][1]);
        }
        Npc enemy = null;
        gameVars[80] = 0;
        for (int idx = 0; idx < this.activeCount; ++idx) {
            enemy = this.getUnit(this.actors, idx);
            if (enemy != null) {
                this.stepState(enemy);
                // Kinds 13 to 33, except in scenery 5, run the room wait-and-relocate cycle of
                // `updateCooldown`. Those whose `slots[7]` (room) differs from `mapLayer` skip
                // contact, animation and movement this frame; one in it arms the battle music
                // (`gameVars[80]`, read by `chooseTarget`).
                if (enemy.unitType >= 13 && enemy.unitType <= 33 && sceneryStage != 5) {
                    this.updateCooldown(enemy);
                    if (enemy.slots[7] != this.mapLayer) {
                        continue;
                    }
                    gameVars[80] = 1;
                }
                // Contact damage is skipped while the player is knocked back (`flags[7]`), during
                // the 10-frame grace set by `counters[1]`, and after game over.
                if (!player.flags[7]) {
                    if (player.counters[1] <= 0) {
                        if (!isPlayerDead) {
                            if (evaluateMove(enemy, 0, player, 0, enemy.rotation) != null) {
                                player.counters[1] = 10;
                                int dmg = this.calcDamage(enemy, player);
                                this.adjustHealth(player, -dmg);
                                int hitEffect;
                                // Compared with hit points already reduced by this hit, and `*`
                                // binds before `>>`. Example: 20 hp left and 31 damage exceeds (20
                                // * 3) >> 1 = 30, so effect 7 plays; otherwise effect 8.
                                if (dmg > player.hp[0] * 3 >> 1) {
                                    hitEffect = 7;
                                } else {
                                    hitEffect = 8;
                                }
                                initActor(player.tileMap[10], 40, player.x + getFrameCenterX(player), player.y + getFrameOffsetY(player), enemy.team, 1, 1, hitEffect, -1, 1, 1, -1, 1, 1);
                                initActor(player.tileMap[11], 40, player.x + getFrameCenterX(player), player.y + getFrameOffsetY(player), enemy.team, 1, 1, 9, -1, 1, 1, -1, 1, 1);
                                this.drawNumber(player, dmg);
                                // A kind 9 enemy can set `stats[5]` and raise whichever of
                                // itemCounts 8 and 11 is larger, choosing 11 on a tie. `stats[5]` stays set
                                // until `counters[16]` reaches 0 further down.
                                if (enemy.unitType == 9 && randomBelow(100) <= 30) {
                                    player.stats[5] = 1;
                                    if (player.itemCounts[8] > player.itemCounts[11]) {
                                        this.applyStatBonus(8);
                                    } else {
                                        this.applyStatBonus(11);
                                    }
                                    initActor(player.tileMap[22], 40, getFrameCenterX(player), 0, player.team, 1, 1, 12, -1, 0, 0, -1, 1, 1);
                                }
                                // Both thresholds use the reduced hit points. Example: 60 hp left
                                // gives a knockback threshold of 60 * 15 / 100 = 9, so 10 damage
                                // knocks back. The lighter threshold 60 / 100 is 0, so any hit
                                // interrupts while hit points are below 100.
                                if (!this.isPlayerDead) {
                                    // Heavy hits knock the player back, lighter ones only interrupt
                                    if (dmg >= player.hp[0] * 15 / 100) {
                                        player.flags[7] = true;
                                        player.flags[9] = false;
                                        // Only bits 4 and 8 of `scale` are kept before bit 1 is
                                        // set. Bits 4 and 8 of `rotation` are cleared and one is
                                        // chosen below.
                                        player.scale = (short) ((player.scale & 12) | 1);
                                        player.flags[5] = true;
                                        player.counters[5] = 1;
                                        player.counters[6] = 0;
                                        player.rotation = (short) (player.rotation & 3);
                                        // A stationary enemy with no target pushes away from its
                                        // own position. Otherwise the push follows its travel: bit
                                        // 4 when the point it left (`ox`) is to its right, bit 8
                                        // otherwise.
                                        if (enemy.rotation == 0 && enemy.targetId == -1) {
                                            player.rotation = (enemy.x > player.x) ? (player.rotation |= 4) : (player.rotation |= 8);
                                        } else {
                                            player.rotation = (enemy.ox > enemy.x) ? (player.rotation |= 4) : (player.rotation |= 8);
                                        }
                                        // The player turns toward the enemy: 1 when the enemy is
                                        // to the right, otherwise 2.
                                        player.team = (enemy.x > player.x) ? (byte) 1 : (byte) 2;
                                        this.hitFlag = true;
                                        player.stateChanged = true;
                                        this.pushByte(player.directionBytes, 12);
                                        player.stepIndex = 0;
                                        player.level = 1280;
                                    } else if (dmg >= player.hp[0] / 100) {
                                        player.flags[9] = false;
                                        player.stateChanged = true;
                                        this.pushByte(player.directionBytes, 11);
                                        player.stepIndex = 0;
                                        player.rotation = (short) (player.rotation & 3);
                                        player.counters[6] = 0;
                                    }
                                }
                            }
                        }
                    }
                }
                this.updateFrames(enemy, this.cameraOffset[0][0], this.cameraOffset[0][1]);
                this.spawnUnits(enemy);
                if (enemy.targetId >= 0) {
                    this.moveTowardTarget(enemy);
                }
            }
        }
        this.regenStamina();
        this.chooseTarget();
        this.updateTargets();
        this.updateObjects();
        if (gameVars[44] > 0) {
            if (!isPlayerDead) {
                this.tryStepOnTile(mapLayer);
            }
        }
        this.updateAimPoint(player);
        this.spawnUnits(player);
        // When `gameVars[27]` is 0, keys 4 and 6 are passed to `setKeyLevel` whenever their level
        // is 3 or more.
        if (gameVars[27] == 0) {
            if (this.getKeyLevel(Canvas.KEY_NUM4) >= 3) {
                this.setKeyLevel(Canvas.KEY_NUM4, 0);
            }
            if (this.getKeyLevel(Canvas.KEY_NUM6) >= 3) {
                this.setKeyLevel(Canvas.KEY_NUM6, 0);
            }
        }
        if (player.counters[8] == 1) {
            gameVars[58] = 20;
            gameVars[35] = 20;
        }
        if (gameVars[58] > 0) {
            --gameVars[58];
            gameVars[57] = 1;
        }
        if (gameVars[58] <= 0) {
            gameVars[57] = 0;
        }
        // `gameVars[29]` slides between -35 and 0. It rises by 8 while `gameVars[57]` or `gameVars[59]`
        // is 1, taking 5 frames from -35 to 0. Otherwise it falls by 4, taking 9 frames to reach
        // -35.
        if (gameVars[57] != 1 && gameVars[59] != 1) {
            if (gameVars[29] > -35) {
                gameVars[29] -= 4;
                if (gameVars[29] < -35) {
                    gameVars[29] = -35;
                }
            }
        } else if (gameVars[29] < 0) {
            gameVars[29] += 8;
            if (gameVars[29] > 0) {
                gameVars[29] = 0;
            }
        }
        if (gameVars[35] > 0) {
            gameVars[33] = 1;
            --gameVars[35];
        }
        if (gameVars[35] <= 0) {
            gameVars[33] = 0;
        }
        // The same kind of slide for `gameVars[32]` between 0 and 46, driven by `gameVars[33]` and
        // `gameVars[49]`. Rising by 8 takes 6 frames (48 clamps to 46).
        if (gameVars[33] != 1 && gameVars[49] != 1) {
            if (gameVars[32] > 0) {
                gameVars[32] -= 4;
                if (gameVars[32] < 0) {
                    gameVars[32] = 0;
                }
            }
        } else if (gameVars[32] < 46) {
            gameVars[32] += 8;
            if (gameVars[32] > 46) {
                gameVars[32] = 46;
            }
        }
        if (!this.isPlayerDead) {
            // Heals only while `stats[4]` is 0, state 1 is running and hit points are below
            // max. Example: `itemCounts[6]` of 20 gives 5 * 120 / 100 = 6 per frame.
            if (player.stats[4] == 0 && player.directionBytes[0] == 1) {
                if (player.hp[0] < player.hp[1]) {
                    this.adjustHealth(player, 5 * (100 + player.itemCounts[6]) / 100);
                }
            }
        }
        if (player.flags[11]) {
            if (player.itemCounts[3] < 100) {
                // The bitwise `&` of the two 0/1 values acts as a logical and: 3 damage per frame
                // while alive with neither direction bit 4 nor 8 set.
                if (((player.hp[0] > 0 ? 1 : 0) & ((player.rotation & 12) == 0 ? 1 : 0)) != 0) {
                    gameVars[58] = 20;
                    this.adjustHealth(player, -3);
                }
                if (player.hp[0] < 0) {
                    player.hp[0] = 0;
                }
            }
            // `gameVars[40]` alternates between 1 and 0, so one of effects 23-25 is started every
            // other frame in the first slot whose slot 8 is 0.
            if (gameVars[40] <= 0) {
                for (int idx = 0; idx < 3; ++idx) {
                    if (player.tileMap[23 + idx][8] == 0) {
                        initActor(player.tileMap[23 + idx], 42, player.x, player.y + 5, player.team, 1, 1, 0, -1, 1, 1, -1, 1, 1);
                        break;
                    }
                }
                gameVars[40] = 1;
            } else {
                --gameVars[40];
            }
        } else {
            for (int idx = 0; idx < 3; ++idx) {
                initActor(player.tileMap[23 + idx], 42, 0, 0, player.team, 1, 0, 0, -1, 0, 0, -1, 1, 1);
            }
        }
        if (gameVars[36] > 0) {
            --gameVars[36];
        }
        // `gameVars[36]` is a 750-frame cooldown that starts counting down once set. This check runs
        // before the `counters[15]` test below, so `stats[4]` stays 1 past this frame only while
        // `counters[15]` is positive.
        if (gameVars[11] == 1) {
            if (gameVars[36] <= 0) {
                gameVars[36] = 750;
                player.stats[4] = 1;
                this.applyDefenseBonus();
                initActor(player.tileMap[21], 40, getFrameCenterX(player), 45, player.team, 1, 1, 13, -1, 0, 0, -1, 1, 1);
            }
        }
        if (player.counters[15] > 0) {
            --player.counters[15];
            if (player.hp[0] > 0) {
                gameVars[58] = 20;
                this.adjustHealth(player, -3);
            }
            if (player.hp[0] < 0) {
                player.hp[0] = 0;
            }
        }
        // When the countdown is at 0, the status is cleared and effect 21 is restarted with 0 in
        // place of the 1 used to start it, but only if its slot 8 shows it active.
        if (player.counters[15] == 0) {
            player.stats[4] = 0;
            if (player.tileMap[21][8] == 1) {
                initActor(player.tileMap[21], 40, 0, 45, player.team, 1, 0, 13, -1, 0, 0, -1, 1, 1);
            }
        }
        if (player.counters[16] > 0) {
            --player.counters[16];
        }
        if (player.counters[16] == 0) {
            player.stats[5] = 0;
            if (player.tileMap[22][8] == 1) {
                initActor(player.tileMap[22], 40, 0, 0, player.team, 1, 0, 12, -1, 0, 0, -1, 1, 1);
            }
        }
        this.runStageScript();
        // Runs once, on the first frame hit points reach 0. It resets status, starts death
        // animation 13 and zeroes every slot counter.
        if (player.hp[0] <= 0 && !this.isPlayerDead) {
            this.isPlayerDead = true;
            player.stats = new int[6];
            player.counters[10] = 0;
            player.counters[8] = 0;
            player.stateChanged = true;
            this.pushByte(player.directionBytes, 13);
            player.stepIndex = 0;
            player.level = 1280;
            for (int i = 0; i < this.keyPressStates.length; ++i) {
                this.keyPressStates[i] = 0;
            }
            this.unloadSounds();
            this.popupState = 0;
        }
        if (!this.isShopOpen && this.isPlayerDead) {
            // A script position of -1 in state 13 is taken as the end of the death animation.
            // Outside menus, sub-screen 42 (failed) and the failed tune areaMusicIndex[14] are then
            // set up.
            if (player.directionBytes[0] == 13 && player.stepIndex == -1) {
                this.pushByte(subScreenStack, 42);
                this.unloadSounds();
                this.loadSound(areaMusicIndex[14], 1, 1);
                this.popupState = 0;
            }
        }
    }

    /**
     * Selects `data[idx]` as the scene and stores the three parameters in `gameVars[23]` to
     * `gameVars[25]`.
     */
    private void setSceneData(String[][][] data, int idx, int param1, int param2, int param3) {
        objectiveText = data[idx];
        gameVars[23] = param1;
        gameVars[24] = param2;
        gameVars[25] = param3;
    }

    /*
     * Runs per-call game logic on shared state inherited from FrameData. runStageScript is a step
     * machine over gameVars that scripts three boss encounters by waiting on flags, counters and HUD
     * values before it redraws map tiles, resets spawns or shows text. updateFrames advances every
     * animation slot of one actor: speed, movement, range expiry and frame timing. For boss actors it
     * also tests overlap against the player, and for player-side slots it deals damage to on-screen
     * units once per slot. drawNumber shows a damage value as up to four digit effects above a unit.
     * The remaining methods compute upgrade prices, step through frame ranges and read units out of an
     * array.
     */
    /**
     * Extends FrameData, whose arrays and helpers (gameVars, player, initActor, pushByte and the
     * lookup tables) all methods here read and mutate directly, so call order between these methods
     * and the rest of the game loop matters.
     */
    public Image[] storyImages = new Image[6];
    
    /**
     * Part of game logic controlling bosses and waves.
     */
    private void runStageScript(){
        // gameVars[41] is the current script step; zero or below disables all boss scripting,
        // and each branch advances it by one only when its wait condition is met, so one call
        // performs at most one step.
        if (gameVars[41]>0){
            //boss 1 battle
            if (gameVars[43]==1){
                  if (gameVars[41]==1){
                      // gameVars[40] works as a delay: each call spends one tick, so a value of
                      // 3 postpones the setup by three calls.
                      if (gameVars[40]>0) gameVars[40]--;
                      else {
                          activeNpcIndex = 56;
                          pushByte(subScreenStack, 40);
                          // Rewrites the player's equipment table (equippedGear) before the stats are
                          // rebuilt. Row 0 gets 3 and two values derived from
                          // GameConstants.rangeSteps; rows 1, 3 and 4 are set to -1 and row 2 to
                          // 200. applyPlayerStats must run after this so it sees the new table.
                          player.counters[18] = 0;
                          player.equippedGear[0][0] = 3;
                          player.equippedGear[0][3] = (short)(GameConstants.rangeSteps[1]+1);
                          player.equippedGear[0][4] = (short)(GameConstants.rangeSteps[4]+5);
                          player.equippedGear[1][0] = -1;
                          player.equippedGear[2][0] = 200;
                          player.equippedGear[3][0] = -1;
                          player.equippedGear[4][0] = -1;
                          // The usual order applyPlayerStats, computeMaxStamina, applyEquipment,
                          // computeStats rebuilds the player's stats from the equipment written
                          // above.
                          applyPlayerStats();
                          computeMaxStamina();
                          applyEquipment();
                          computeStats(player);
                          setSceneData(storyText[0], 0, 0 , 0, 5);
                          // gameVars[26] is set to 56, the same value written to activeNpcIndex
                          // above.
                          gameVars[26]=56;
                          gameVars[41]++;
                      }
                  }else  if (gameVars[41]==2){
                      // Waits until the game reaches stage 3 with mapLayer 0; until then this step
                      // does nothing on every call.
                      if (stageIndex==3 && mapLayer==0){
                          // Turns skipping off (gameVars[44] is set back to 1 at the end of the
                          // message sequence).
                          gameVars[44]=0;
                          pushByte(subScreenStack, 41);
                          setSceneData(storyText[0], 0, 1 , 0,5);
                          // Three item entries are added to the inventory (bagItems)
                          // before compactSlots merges it, and the quick-item counts
                          // (initAttackCosts) and used rows (markUsedRows) are refreshed only after
                          // all item changes so they see the final contents.
                          addToSlots(41, 10,  99,  1, -1,  null, bagItems, 3);
                          addToSlots(58, 10,  99,  1, -1,  null, bagItems, 3);
                          addToSlots(62, 1,  1,  1, -1,  null, bagItems, 3);

                          compactSlots(bagItems, 99, -1, 3);

                          initAttackCosts();
                          markUsedRows();
                          //going to print boss message
                          gameVars[41]++;
                      }
                  }else
                  if (gameVars[41]==3){
                      // subScreenStack[0]==18 is the common gate for text steps; the script only
                      // starts a message when this action code is current.
                      if (subScreenStack[0]==18){
                          gameVars[49] = 1;
                          // Starting a message means choosing a text frame from storyText[0][0],
                          // setting gameVars[47] to 4 to show it, and clearing gameVars[45],
                          // which must later become 1 before the next step proceeds.
                          optionLabels = storyText[0][0][6];
                          gameVars[47] = 4;
                          gameVars[45] = 0;
                          gameVars[41]++;
                          // gameVars[89] starts a nested counter that walks through the message
                          // lines in step 4.
                          gameVars[89] =1;
                      }
                  }else
                  if (gameVars[41]==4){
                      // Each sub-step shows one line and clears one of gameVars[86], [85] or
                      // [84]; the next sub-step waits until that flag is set to 1 again. Lines
                      // therefore appear in the order frames 12, 13, 14, one per confirmed flag.
                      if (subScreenStack[0]==18 && gameVars[45]==1){
                          //print messages using state machine -> 4 lines
                          if (gameVars[89] == 1){
                              optionLabels = storyText[0][0][12];
                              gameVars[47] = 4;
                              gameVars[86] = 0;//end print state
                              gameVars[89]++;
                          }else
                          if (gameVars[89] == 2){
                              if (gameVars[86]==1){
                                    optionLabels = storyText[0][0][13];
                                    gameVars[47] = 4;
                                    gameVars[85] = 0;//end print state
                                    gameVars[89]++;
                              }
                          }else
                          if (gameVars[89] == 3){
                              if (gameVars[85]==1){
                                    optionLabels = storyText[0][0][14];
                                    gameVars[47] = 4;
                                    gameVars[84] = 0;//end print state
                                    gameVars[89]++;
                              }
                          }else
                          if (gameVars[89] == 4){
                              if (gameVars[84]==1){
                                // After the last line, hiding text (-1), clearing gameVars[49]
                                // and re-enabling skip must all happen together, or the text
                                // remains visible while the script moves on.
                                gameVars[47]=-1;
                                gameVars[49]=0;
                                gameVars[44]=1;// turn skip on
                                gameVars[41]++;
                              }
                          }
                          
                      }
                  }else
                  if (gameVars[41]==5){
                      // Waits for sub-screen 18 and also for a target (currentTarget) to be
                      // chosen; while currentTarget stays null the script remains at step 5.
                      if (subScreenStack[0]==18 && currentTarget!=null){//waiting for player to move
                          optionLabels = storyText[0][0][7];
                          gameVars[47] = 4;
                          pushByte(subScreenStack, 41);
                          setSceneData(storyText[0], 0, 2 , 0, 5);
                          // gameVars[50] is cleared here and not set again anywhere in this
                          // method.
                          gameVars[50]=0;//ordered not to show texts
                          gameVars[41]++;
                      }
                  }else
                  if (gameVars[41]==6){
                      // Steps 6 to 8 only act while the mission target list
                      // (taskTargets) starts with kind 5; otherwise they neither toggle
                      // text nor advance.
                      if (taskTargets[0]==5){
                          //print message in the middle of the screen
                          if (player.counters[8]>0){
                              if (gameVars[47]<0) gameVars[47] =4;
                          }else{
                              gameVars[47] =-1;
                          }
                          // Advances once the progress taskTargets[3] reaches 3; step 7
                          // reuses the same pattern with a threshold of 7, so the counter is
                          // expected to keep growing between the two steps.
                          if (taskTargets[3]>=3){
                              optionLabels = storyText[0][0][8];
                              gameVars[47] = 4;
                              pushByte(subScreenStack, 41);
                              setSceneData(storyText[0], 0, 3 , 0, 5);
                              gameVars[41]++;
                          }
                      }
                  }else
                  if (gameVars[41]==7){
                      if (taskTargets[0]==5){
                          //print message in the middle of the screen
                          if (player.counters[8]>0){
                              if (gameVars[47]<0) gameVars[47] =4;
                          }else{
                              gameVars[47] =-1;
                          }
                          if (taskTargets[3]>=7){
                              optionLabels = storyText[0][0][9];
                              gameVars[47] = 4;
                              pushByte(subScreenStack, 41);
                              setSceneData(storyText[0], 0, 4 , 0, 5);
                              gameVars[41]++;
                          }
                      }
                  }else
                  if (gameVars[41]==8){
                      if (taskTargets[0]==5){
                          //print message in the middle of the screen
                          if (player.counters[8]>0){
                              if (gameVars[47]<0) gameVars[47] =4;
                          }else{
                              gameVars[47] =-1;
                          }
                          // Unlike steps 6 and 7, this step tests taskTargets[1] with a
                          // strict bound: it advances only at 8 or more.
                          if (taskTargets[1]>7){
                              setSceneData(storyText[0], 0, 9 , 0, 5);
                              gameVars[47] =-1;
                              gameVars[41]++;
                          }
                      }
                  }else
                  if (gameVars[41]==9){
                      // Step 9 is the last step of boss 1; it only keeps the message visibility
                      // tied to player.counters[8] and never advances gameVars[41].
                      if (player.counters[8]>0){
                          if (gameVars[47]<0) gameVars[47]=4;
                      }else{
                          gameVars[47]=-1;
                      }
                  }
            }else
            //boss 2 battle
            if (gameVars[43]==2){
                // Boss 2 begins at step 2, which runs immediately with no wait. It sets new
                // equipment values for row 0 only, rebuilds the stats and arms a 4-call delay in
                // gameVars[40] for step 3.
                if (gameVars[41]==2){
                    player.counters[18] = 0;
                    player.equippedGear[0][0] = 8;
                    player.equippedGear[0][3] = (short)(GameConstants.rangeSteps[2]+5);
                    applyPlayerStats();
                    
                    computeMaxStamina();
                    applyEquipment();
                    computeStats(player);
                    pushByte(subScreenStack, 41);
                    setSceneData(storyText[0], 1, 1 , 0,5);
                    gameVars[40] = 4;
                    gameVars[41]++;
                }else
                if (gameVars[41]==3){
                    // Waits for action code 18 and gameVars[51] at least 1. While both hold,
                    // gameVars[40] counts down one per call, so the text appears on the fifth
                    // qualifying call after step 2.
                    if (subScreenStack[0]==18 && gameVars[51]>=1){
                        if (gameVars[40]>0) gameVars[40]--;
                        else{
                                        //print messages using state machine -> 2 lines
                                        pushByte(subScreenStack, 41);
                                        setSceneData(storyText[0], 1, 2 , 0, 5);
                                    optionLabels = storyText[0][0][6];
                                    gameVars[47] = 4;
                                    gameVars[45] = 0;
                                    gameVars[49] = 1;
                                    // Besides starting the message, this also sets gameVars[33]
                                    // and disables skip until the message is confirmed in step 4.
                                    gameVars[33] = 1;
                                    gameVars[44] = 0;
                            gameVars[41]++;
                        }
                    }
                }else
                if (gameVars[41]==4){
                    // Waits until gameVars[45] becomes 1, the same confirmation flag cleared
                    // when the message was started.
                    if (subScreenStack[0]==18 && gameVars[45]==1){
                            gameVars[49] = 0;
                            gameVars[41]++;
                            gameVars[47] = -1;
                            gameVars[44] = 1;
                    }
                }else
                if (gameVars[41]==5){
                    if (subScreenStack[0]==18){
                        // Looks at actor slots 0 to 5 (the stage's fixed units, its boss) and stops
                        // at the first one that stands in the current mapLayer. It advances only if
                        // that unit is within 240 pixels horizontally of the player; a farther unit
                        // still ends the search, so a closer unit in a later slot is not checked on
                        // that call.
                        for (int i=0; i<6; i++){
                            Npc unit =  (Npc)getActorAt(i);
                            if (unit!=null && unit.slots[7]==mapLayer){
                                if (unit.x - player.x>= 240 || unit.x - player.x<=-240){
                                } else {
                                    pushByte(subScreenStack, 41);
                                    setSceneData(storyText[0], 1, 3 , 0, 5);
                                    gameVars[41]++;
                                }
                                break;
                            }
                        }
                    }
                }
              
            }else
            if (gameVars[43]==3 && gameVars[41]==2){
                // Boss 3 runs only at step 2 and is driven by the nested counter gameVars[89].
                // Value 1 waits for gameVars[53]; value 3 waits for gameVars[52]. This method
                // never moves the counter from 2 to 3, and value 5 does nothing.
                if (gameVars[89] == 1){
                    if (gameVars[53] == 1){
                        gameVars[47] = -1;
                        gameVars[89]++;
                        // Spawns effect 57 on tileMap[2] of the unit returned for 56 and clears
                        // gameVars[52], which the value-3 branch then waits to see set to 1.
                        initActor(findUnitByType(56).tileMap[2], 57,  0,  0, 1, 1, 1, 0, -1, 0,  0, -1, 1, 1);
                        gameVars[52] = 0;
                    }
                }else
                if (gameVars[89] == 3){
                    if (gameVars[52]==1){
                        gameVars[47] = -1;
                        gameVars[41]++;
                        // Resets the nested counter so the next message sequence starts from its
                        // first value.
                        gameVars[89] = 1;
                    }
                }else
                if (gameVars[89] == 5){
                }
            }
        }
    }
    /**
     * Expects a non-negative value: it is clamped to 9999 and split into at most four digits. With
     * value 305 the digit array becomes {-1,3,0,5}. Each slot with a digit spawns a digit effect
     * and each -1 slot clears its effect, so a value of 0 or less clears all four.
     */
    private void drawNumber(Animation unit, int value){
        // Right-aligned digit buffer; -1 marks an empty leading position.
        int[] digits = new int[]{-1,-1,-1,-1};
        // Horizontal spacing in pixels between digits; digit j is drawn at 13*j-25 from the unit's
        // frame centre.
        int digitSpacing = 13;
        int num = value;
        if (value>9999){
            num =9999;
        }
        int i=0;
        // Fills from the last slot backwards, so the lowest digit always ends up at index 3 and
        // unused leading slots stay -1.
        while (num>0){
            if (num>0){
                digits[digits.length-i-1] = num%10;
                i++;
                num /=10;
            }
        }
        // Digit frame offset added to each digit; kind 0 units use 42 instead of 17, giving them
        // a different digit set.
        int frameIndex = 17;
        if (unit.unitType==0){
            frameIndex = 42;
        }
        // The unit owns two banks of four digit effects, at tileMap 13 to 16 and 17 to 20. The
        // bank chosen is the one whose tileMap entry [2] at index 13 is greater than that at index
        // 17, so successive numbers can alternate between banks.
        if (unit.tileMap[13][2]>unit.tileMap[17][2]){
            for (int j=0; j<digits.length; j++){
                if (digits[j] >= 0){
                    initActor(unit.tileMap[13+j], 40,
                            unit.x + getFrameCenterX(unit)+digitSpacing*j-25,
                            unit.y + getFrameOffsetY(unit)+20, 1,  1, 1,  digits[j]+frameIndex, -1, 1,1,-1,1,1);
                }else{
                    // An empty digit slot still gets an initActor call, with flag 0 and frame 0,
                    // so that a digit left from an earlier longer number is replaced.
                    initActor(unit.tileMap[13+j], 40,0,0, 1, 1, 0,  0, -1, 1,  1, -1, 1 , 1);
                }
            }
        }else{
            for (int j=0; j<digits.length; j++){
                if (digits[j] >= 0){
                    initActor(unit.tileMap[17+j], 40,
                            unit.x + getFrameCenterX(unit)+digitSpacing*j-25,
                            unit.y + getFrameOffsetY(unit)+20, 1,  1, 1,  digits[j]+frameIndex, -1, 1,1,-1,1,1);
                }else{
                    initActor(unit.tileMap[17+j], 40,0,0, 1, 1, 0,  0, -1, 1,  1, -1, 1 , 1);
                }
            }
        }
    }

    /**
     * Called once per tick for one actor. Each spriteSize[i] is one animation value and each
     * spriteSize[i][j] is an int slot for one instance. Slots are grouped into spans of
     * monsterStats[i][9]: the first slot of a span leads, and the rest follow and copy its
     * position. Slot fields, by how they are used here: [0] active state, [1],[2] origin, [3],[4]
     * position, [5] rotation, [6] frame, [7] sequence, [8] frame timer, [9] direction, [10]
     * cooldown count, [11] table, [12] move flag, [13] chain counter, [14] to [16] next sequence
     * values, [17] follow-owner flag, [18] speed.
     */
    private void updateFrames(Animation actor, int cameraX, int cameraY) {
        int dir = 0;
        // Declared outside both loops, so an animation type that no switch case assigns keeps the
        // value left by the previous slot processed.
        int endMode = 0;
        int lastFrame = 0;
        int[] leader = null;
        // Actors without animation data are skipped entirely, including collision tests.
        if (actor.spriteSize == null) {
            return;
        }//no sprite animations
        int dmg = 0;

        int spanPos = 0;
        for (int i = 0; i < actor.spriteSize.length; i++) { //through all animation types
            if (actor.spriteSize[i] != null) {
                spanPos = 0; //this can be form 0 to X depending on spans
                for (int j = 0; j < actor.spriteSize[i].length; j++) {
                    // Wraps the position within the current span; a span size of 1 makes every
                    // slot a leader.
                    if (spanPos >= monsterStats[i][9]) {
                        spanPos =0;
                    }
                    int slot[] = actor.spriteSize[i][j];//frame data
                    // leader always points to the current span's leader so followers in the
                    // same span can copy its state.
                    if (spanPos==0){
                        leader =  slot;
                    }                    
                    // Parsed as (leader and active) or follower: inactive leaders are skipped, but
                    // followers are always processed so they can be switched off or revived from
                    // the leader.
                    if (spanPos==0 && (slot[0] >= 1)|| spanPos > 0) {//if actually drawn
                        // The bounding-box index comes from entry [1] of the current frame of this
                        // slot's sequence; it selects the hitbox in hitRects used below.
                        short bboxIndex = animData[slot[11]][
                                slot[7]][slot[6]][1];
                        int currentRotation = slot[5];
                        //test for collisions
                        if (actor.unitType >= 5) {//logic for attacks by boss
                            if (player.counters[1]==0 && player.itemIds[0] >= player.itemIds[1]) {
                                    if (actor.hp[0]>0){
                                        if (((Npc) actor).flags[2]) {
                                            if (player.counters[1]==0){
                                                if (player.directionBytes[0]!=18){
                                                    if (actor.inPlay){
                                                        if (spanPos==0){
                                                            // Compares this slot's hitbox, offset from its
                                                            // position in slot[3], slot[4], against the player's
                                                            // box for its current pose. The player box is
                                                            // mirrored by team: for team 1 it adds the box's
                                                            // left edge, otherwise it subtracts the right edge.
                                                            // A hit is a return value of 1000.
                                                            if (checkOverlap(
                                                                    slot[3] +
                                                            hitRects[slot[11]][bboxIndex][0],
                                                            slot[4] -
                                                            hitRects[slot[11]][bboxIndex][1],
                                                    hitRects[slot[11]][bboxIndex][2] -
                                                    hitRects[slot[11]][bboxIndex][0],
                                                    hitRects[slot[11]][bboxIndex][3] -
                                                    hitRects[slot[11]][bboxIndex][1],
                                                    player.x + (player.team == 1 ?
                                                                bodyRects[player.spriteType][player.animState][0] :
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
                                                                 // chance (randomBelow(100)<=50) of starting one.
                                                                 if (tileSolidity[i-22]==0 ){
                                                                    if (player.stats[4]==0){
                                                                        if (randomBelow(100)<=50){
                                                                            //spawn crash animation on dest
                                                                            player.stats[4]=1;
                                                                            initActor(player.tileMap[21], 40,
                                                                            getFrameCenterX(player), 45,  player.team, 1, 1, 13, -1,  0, 0, -1, 1, 1);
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
                                                                        dmg = calcDamage( actor,  player, 0);
                                                                        // Thresholds are relative to the player's current
                                                                        // hp[0], the value damage is taken from.
                                                                        // With 200 left, dmg 30 or more (15%) knocks down,
                                                                        // dmg 2 to 29 (1%) knocks back, and dmg 0 or 1 only
                                                                        // hurts.
                                                                        if (dmg >= player.hp[0] * 15 / 100) {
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
                                                                            if (actor.rotation == 0&&actor.targetId==-1) {
                                                                              player.rotation |= actor.
                                                                                      x > player.x ?
                                                                                      4 : 8;
                                                                            }
                                                                            else {
                                                                        player.rotation |= actor.ox >
                                                                                actor.x ? 4 : 8;
                                                                            }
                                                                           
                                                                    // team is overwritten to face the attacker, which
                                                                    // also changes the box mirroring used for the player
                                                                    // in later checks.
                                                                    player.team = (byte) (actor.
                                                                                                x > player.x ? 1 : 2);
                                                                            hitFlag = true;
                                                                            player.stateChanged = true;
                                                                            pushByte(player.directionBytes, 12);
                                                                            player.stepIndex = 0;
                                                                            // A knockdown also sets hitFlag and a stun timer of
                                                                            // 1280, unlike the knockback branch below.
                                                                            player.level = 1280;

                                                                        } else if (dmg >= player.hp[0] / 100) {
                                                                            player.flags[9] = false;
                                                                            player.stateChanged = true;
                                                                            pushByte(
                                                                                    player
                                                                                    .directionBytes, 11); //knockback
                                                                            player.stepIndex = 0;
                                                                            player.rotation =  (byte) (player.rotation & 3);
                                                                            player.counters[6] = 0;

                                                                        }
                                                                }
                                                                //create damage splash on player
                                                                int splashFrame = 0;
                                                                // Multiplication binds before the shift, so this
                                                                // reads (hp[0]*3)>>1. With 40 left the
                                                                // threshold is 60: dmg 61 picks splash frame 7 and
                                                                // anything less picks 8. Here the test runs before
                                                                // adjustHealth, so it uses the health from before
                                                                // the hit.
                                                                if (dmg > player.hp[0] * 3 >> 1) {
                                                                    splashFrame = 7;
                                                                } else {
                                                                    splashFrame = 8;
                                                                }
                                                                //damage effect on dest
                                                                initActor(
                                                                        player.tileMap[10],
                                                                        40,
                                                                        player.x +
                                                                        getFrameCenterX(player),
                                                                        player.y +
                                                                        getFrameOffsetY(player),
                                                                        actor.team, 1, 1,
                                                                        splashFrame, -1, 1, 1, -1, 1,
                                                                        1);
                                                                initActor(
                                                                        player.tileMap[11],
                                                                        40,
                                                                        player.x +
                                                                        getFrameCenterX(player),
                                                                        player.y +
                                                                        getFrameOffsetY(player),
                                                                        actor.team, 1, 1, 9,
                                                                        -1, 1, 1, -1, 1, 1);
                                                                // After adjustHealth, any negative result is clamped
                                                                // at zero so later checks of hp[0] never
                                                                // see a negative value.
                                                                adjustHealth(player, -dmg);
                                                                if (player.hp[0] < 0) {
                                                                    player.hp[0] = 0;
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
                            // Player-side slots test units only while slot[0] is exactly 1. After
                            // the scan it is set to 2, so each slot deals damage once even though
                            // it stays drawn.
                            if (slot[0]==1){
                                //test collisions to other units
                                for (int k=0; k<activeCount; k++){
                                    // activeCount bounds the loop, and getUnit returns null past the
                                    // array end, so slots beyond the list are skipped.
                                    Npc unit = getUnit(actors,k);
                                    if (unit!=null){
                                        if (unit.hp[0]>0){
                                            // Units of kind 13 to 39 only count when they belong
                                            // to the current mapLayer.
                                            if (unit.unitType>=13 && unit.unitType<=39){
                                                if (unit.slots[7]!=mapLayer){
                                                    continue;
                                                }
                                            }
                                            int hitIndex = -1;
                                            if (unit.hp[0]>0){
                                                // Only units whose pendingBytes[0] is 2 or less and
                                                // whose centre lies inside the 240 by 320 view
                                                // starting at cameraOffset[0] are tested;
                                                // findTarget returning a negative value means no
                                                // hit.
                                                if (unit.pendingBytes[0]<=2 ){
                                                    int xpos = unit.x + getFrameCenterX(unit);
                                                    int ypos = unit.y + getFrameOffsetY(unit);
                                                    
                                                    if ((xpos) > cameraOffset[0][0]&&
                                                        (xpos) < cameraOffset[0][0] + 240 &&
                                                        (ypos) > cameraOffset[0][1] &&
                                                        (ypos) < cameraOffset[0][1] + 320
                                                    ) {
                                                        hitIndex = findTarget(unit);
                                                    }else{
                                                        hitIndex = -1;
                                                    }
                                                    
                                                }
                                            }
                                            if (hitIndex>=0){
                                                dmg = calcDamage(player, unit, 0);
                                                adjustHealth(unit, -dmg);
                                                // Life steal heals the player by a percentage of
                                                // damage dealt: dmg 50 with itemCounts[15] of 10 heals
                                                // 5 (integer division rounds down).
                                                if (player.itemCounts[15]>0) adjustHealth(player,dmg*player.itemCounts[15]/100);//life steal  
                                                //random chance to interrupt the unit
                                                if (unit.hp[0]>0){
                                                    if (unit.pendingBytes[0]!=3){//not in here yet?
                                                        // A hit unit not already in state 3 is interrupted
                                                        // with a probability taken from experienceThresholds
                                                        // at player.counters[17], using its kind's first state
                                                        // animation.
                                                        if(randomBelow(100) < experienceThresholds[
                                                        player.counters[17]]){
                                                            pushByte(unit.pendingBytes, 3);
                                                            pushByte(unit.directionBytes, monsterDropIds[unit.unitType][0]);
                                                            unit.stateChanged = true;
                                                            unit.stepIndex = 0;
                                                            unit.facingLeft = false;
                                                            unit.grounded = false;
                                                        }
                                                    }
                                                }
                                                // Keeps the player's value at or below its cap in
                                                // hp[1], since life steal can raise it.
                                                if (player.hp[0] > player.hp[1]) {
                                                    player.hp[0] = player.hp[1];
                                                }
                                                //splash damage on enemy
                                                int splashFrame = 0;
                                                // For enemies, adjustHealth has already been
                                                // applied, so the splash choice compares dmg with
                                                // the unit's remaining value rather than its value
                                                // before the hit.
                                                if (dmg > unit.hp[0] * 3 >> 1) {
                                                    splashFrame = 7;
                                                } else {
                                                    splashFrame = 8;
                                                }
                                                //damage effect on unit
                                                initActor(
                                                        unit.
                                                        tileMap[
                                                        10],
                                                        40,
                                                        unit.x + getFrameCenterX(unit),
                                                        unit.y + getFrameOffsetY(unit),
                                                        player.team, 1, 1,
                                                        splashFrame, -1, 1, 1, -1, 1, 1);
                                                initActor(
                                                        unit.
                                                        tileMap[
                                                        11],
                                                        40,
                                                        unit.x + getFrameCenterX(unit),
                                                        unit.y + getFrameOffsetY(unit),
                                                        player.team, 1, 1, 9, -1,
                                                        1, 1, -1, 1, 1);
                                                
                                                drawNumber(unit, dmg);
                                                // A unit at zero or less is put into state 4 with
                                                // its kind's second state animation, and
                                                // updateQuestProgress is told its kind. Each child is
                                                // zeroed and put into the same death state, so
                                                // linked parts die with their parent.
                                                if (unit.hp[0] <= 0) {
                                                    pushByte(unit.pendingBytes, 4);
                                                    pushByte(unit.directionBytes,
                                                            monsterDropIds[unit.
                                                            unitType][1]);
                                                    unit.stateChanged = true;
                                                    unit.stepIndex = 0;
                                                    unit.rotation = 0;
                                                    unit.targetId = -1;
                                                    updateQuestProgress(unit.
                                                            unitType);
                                                    unit.
                                                            facingLeft = false;
                                                    unit.grounded = false;
                                                    if (unit.children != null) {
                                                        for (int m = 0;
                                                                m < unit.children.length; m++) {
                                                            unit.children[m].
                                                                    hp[0] = 0;
                                                            pushByte(unit.children[m].pendingBytes, 4);
                                                            pushByte(unit.children[m].
                                                                    directionBytes,
                                                                    monsterDropIds[unit.children[m]
                                                                    .
                                                                    unitType][
                                                                    1]);
                                                            unit.children[m].
                                                                    stateChanged = true;
                                                            unit.children[m].
                                                                    stepIndex = 0;
                                                            unit.children[m].
                                                                    rotation = 0;
                                                            unit.children[m].
                                                                    targetId = -1;
                                                        }
                                                    }

                                                }
                                                
                                            }
                                            
                                        }
                                    }
                                    
                                }
                                //check for damages
                                slot[0] = 2;
                            }
                        }
                        //if there is slave to master position matching
                        if (slot[17] == 1) {
                            // Slots flagged in slot[17] are pinned to the owner's frame centre each
                            // tick, with origin and position reset together so the range check
                            // below never expires them.
                            slot[1] = slot[3] = getFrameCenterX(actor) + actor.x;
                            slot[2] = slot[4] = getFrameOffsetY(actor) + actor.y;
                        }
                        //cycle logic + actions
                        if (slot[0] >= 1 && spanPos==0){
                            // Types 0 to 20 default to the three-frame mode; the switch below only
                            // names types of 22 and higher.
                            if (i >=0 && i <= 20) {
                                endMode=2;
                            }
                            
                            // slot[18] ramps toward monsterStats[i][2] by monsterStats[i][11] per
                            // tick and is clamped at it. With a target of 6 and a step of 4 it
                            // goes 0, 4, then 8 clamped to 6. A negative target ramps downward in
                            // the same way, and a target of 0 leaves the speed unchanged.
                            if (monsterStats[i][2]>0){
                                if (slot[18]<monsterStats[i][2]){
                                    slot[18]+=monsterStats[i][11];
                                }
                                if (slot[18]>monsterStats[i][2]){
                                    slot[18]=monsterStats[i][2];
                                }
                            }else
                            if (monsterStats[i][2]<0){
                                if (slot[18]>monsterStats[i][2]){
                                    slot[18]-=monsterStats[i][11];
                                }
                                if (slot[18]<monsterStats[i][2]){
                                    slot[18]=monsterStats[i][2];
                                }
                            }
                            switch (i) {
                                    case 22:
                                    case 23:
                                    case 47:
                                    case 56:
                                    case 57:
                                    case 64:
                                        endMode = 1;
                                        //down
                                        if (slot[12]==1){
                                            slot[4] +=slot[18];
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
                                        endMode = 1;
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
                                        endMode = 0;
                                        dir = slot[9];
                                        currentRotation = slot[5];
                                        if (slot[12]==1){
                                            //projectile animation
                                            slot[3] += ((GameConstants.directionTable[dir][0]*(slot[18]))>>16);
                                            slot[4] += ((GameConstants.directionTable[dir][1]*(slot[18]))>>16);
                                        }
                                        break;
                                    case 27:
                                    case 28:
                                        endMode = 0;

                                        if (slot[12]==1){
                                            // These types move only horizontally, with the sign
                                            // taken from directionSigns at the slot's rotation.
                                            slot[3] += GameConstants.directionSigns[currentRotation]*slot[18];
                                        }
                                        break;
                                    case 59:
                                    case 60:
                                    case 61:
                                    case 62:
                                        endMode = 0;
                                        break;
                                    default: {
                                        break;
                                    }
                            }
                            
                        }
                        //life span concept
                        if (monsterStats[i][5]>0){
                            if (spanPos==0){
                                if (slot[0]>0){
                                    if (Math.abs(slot[3]-slot[1])+Math.abs(slot[4]-slot[2])>Math.abs(monsterStats[i][5])) {
                                        slot[0]=0;
                                        actor.rawData[i]--;
                                    }
                                }
                            }
                        }
                        
                        // Modes 0 (loop) and 1 (end) share the timing code and differ only when a
                        // sequence with no further chain finishes; mode 2 is a fixed three-frame
                        // run.
                        switch (endMode) {
                            case 0: //loop
                            case 1: {
                                if (slot[0] >= 1) {
                                    // Each sequence in animData holds drawable frames plus a
                                    // final entry whose [0] is a repeat count. lastFrame is
                                    // the last drawable frame, and each frame's [0] is how many
                                    // ticks it stays.
                                    lastFrame = animData[
                                            slot[11]][slot[7]].length -
                                            2;
                                    // A frame with duration 3 stays while the timer goes 0, 1, 2,
                                    // then moves on, so durations of 0 or 1 both last one tick.
                                    if (slot[8] <
                                            animData[slot[11]
                                            ]
                                            [slot[7]][slot[6]][
                                            0] - 1) { //if frame timer valid
                                        slot[8]++;
                                    } else {
                                        slot[8] = 0;
                                        if (slot[6] < lastFrame) {
                                            slot[6]++;
                                        } else if (animData[slot[
                                                   11]]
                                                   [slot[7]][lastFrame +
                                                   1]
                                                   [0] ==
                                                   0) { // return to zero if next is 0 -> cycle
                                            slot[6] = 0;
                                            if (spanPos>0){
                                                slot[6] = 0;
                                                slot[3] = leader[3]+randomRemainderSigned(4);
                                                slot[4] = leader[4]+randomRemainderSigned(4);
                                            }
                                        } else { //last cycle is 0 -> cool-down period interval
                                            // A non-zero final entry limits repeats. With a count
                                            // of 2, the first finish restarts the sequence and the
                                            // second falls through to the chaining or ending logic
                                            // below.
                                            slot[10]++;
                                            if (slot[10] <
                                                animData[
                                                slot[11]][slot[7]][
                                                lastFrame + 1][0]) {
                                                slot[6] = 0;
                                            } else {
                                                if (spanPos>0){
                                                    slot[6] = 0;
                                                    slot[3] = leader[3]+randomRemainderSigned(4);
                                                    slot[4] = leader[4]+randomRemainderSigned(4);
                                                }else{
                                                    // A non-negative chain counter switches once to the
                                                    // sequence, move flag and data stored in slot[14] to
                                                    // slot[16]. setLoopCount is called with them, and the
                                                    // counter is then set to -1 so a second chain never
                                                    // follows.
                                                    if (slot[13] >= 0) {
                                                        slot[6] = 0;
                                                        slot[10] = 0;
                                                        slot[13]++;
                                                        slot[7] = slot[14];
                                                        slot[12] = slot[15];
                                                        setLoopCount(slot[11], slot[7], slot[16]);
                                                        if (slot[13] >= 1) {
                                                            slot[13] = -1;
                                                        }
                                                    } else {
                                                        // With no chain left, loop mode restarts from frame
                                                        // 0 while end mode deactivates the slot and
                                                        // decrements its type's active count.
                                                        if (endMode == 0) {
                                                            slot[6] = 0;
                                                        } else {
                                                            slot[0] = 0;
                                                            actor.rawData[i]--;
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
                                if (slot[6] < 2) {
                                    slot[6]++;
                                } else {
                                    slot[0] = 0;
                                    actor.rawData[i]--;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // Followers mirror their leader: they are switched off whenever it is
                        // inactive. An inactive follower is revived with the leader's position,
                        // rotation, sequence and table only once the leader has no chain left
                        // (slot[13] of -1).
                        if (spanPos>0){
                            
                            if (leader[0]==0){
                                if (slot[0]!=0){
                                    slot[0]=0;
                                }
                            }else{
                                if (slot[0]==0&& leader[13]==-1){
                                    slot[0]=1;
                                    slot[3]=leader[3];
                                    slot[4]=leader[4];
                                    slot[5]=leader[5];
                                    slot[10]=1;
                                    slot[6]=0;
                                    slot[7] = leader[7];
                                    slot[11] = leader[11];
                                    // After a revival, the rest of the span is skipped. For a span
                                    // of 3, a follower at j=4 (position 1) sets j to 5 and
                                    // spanPos to -1, so the loop continues at j=6 with
                                    // spanPos 0 as a new leader.
                                    j=j-spanPos+(monsterStats[i][9]-1);
                                    spanPos=-1;
                                }
                            }
                            
                        }
                        //end life cycle logic
                    }
                    spanPos++;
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
        int[] groupFactors = new int[]{
            10,5,50,2,2
        };
        int[][] tierBases = new int[][]{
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
           cost = (startLevel)*groupFactors[(upgId-5)/4]+tierBases[(upgId-5)/4][(upgId-5)%4];
       }
       else{
           cost = (startLevel)*groupFactors[(upgId-5)/4]*2+tierBases[(upgId-5)/4][(upgId-5)%4];
       }
       return cost;
    }
    
    /**
     * Returns a new {type, id} pair for the next step. While id is below the value third from the
     * end of attributeUpgrades[type], only the id increases by one. Otherwise the type is replaced by
     * the value fourth from the end and the id is kept. Each row must have at least four entries.
     */
    public int[] frameRange(int type, int id){
        int[] next = new int[]{type,id};
        int length = attributeUpgrades[type].length;
        if (id < attributeUpgrades[type][length-3]){
            next[1]++;
        }else{
            next[0]=attributeUpgrades[type][length-4];
        }
        return next;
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

    /*
     * Draws one game frame through the GameCanvas host, and handles equipment, card selection, attack
     * values and menu-state input, all on state inherited from FrameData. drawScene paints back to
     * front, so each later call covers the earlier ones. Equipment records are 7 shorts wide.
     * collectSlotsTypeZero and collectSlotsTypeTwo copy live gearBag records into gearChoices and
     * save each record's source offset in typeZeroOffsets or typeTwoOffsets. updateCardSelection then uses those
     * offsets to swap a chosen card with the equipped one, so a collect call must come before it. Key
     * input is read through getActionLevel rows; confirmChoice is a 0/1 confirm flag that rows 5 and 6 flip.
     */
	/**
	 * Set by onKeyActionInit in state 7 and cleared by resetTurn in state 7.
	 */
	public boolean paused = false;
	/**
	 * Scratch slot for drawScene's actor loop; after a frame it still holds the last actor that
	 * getUnit returned.
	 */
	game.Npc currentCreature = null;
	/**
	 * Maps a compact card position to the gearBag offset of a type-0 record; collectSlotsTypeZero
	 * rebuilds it on each call.
	 */
	int [] typeZeroOffsets = new int[18];
	/**
	 * Same mapping for type-2 records, rebuilt by collectSlotsTypeTwo.
	 */
	int [] typeTwoOffsets = new int[18];
	/**
	 * Confirm flag: 1 lets a pending selection go ahead and 0 cancels it; rows 5 and 6 of key bank
	 * 0 flip it.
	 */
	int confirmChoice = 1;
	public Image[] extraImages = new Image[6];
	public Image extraImage = null;

	private void drawScene() {
		host.drawBackground(stageIndex, mapLayer, roomMapId, tileSize, positionTable[0][0], positionTable[0][1]);

		// layers that repeat horizontally are drawn twice, 240 pixels apart
		for (int i = 0; i < tileGraphics.length; ++i) {
			if (tileGraphics[i] != null) {
				// Only layers above index 1 in stage 4, substages 29, 30, 32 and 33 take this
				// path; the second loop skips them.
				if (i > 1 && sceneryStage == 4 && (roomMapId == 29 || roomMapId == 30 || roomMapId == 32 || roomMapId == 33)) {
					int start = 0;
					if (positionTable[i][0] + 240 > 0) {
						// start counts how many 240-px widths the layer has moved right. For
						// x=100, start=(100+240)/240=1, so j=0 draws at 100-240=-140 and j=1 draws
						// at 100, which fills the gap on the left.
						start = (positionTable[i][0] + 240) / 240;
					}
					for (int j = 0; j < 2; ++j) {
						// The copy whose offset (j-start)*240 equals the layer's own x is not
						// drawn.
						if ((j - start) * 240 != positionTable[i][0]) {
							if (start > 0) {
								host.drawMapSprites(tileGraphics[i], mapTiles[sceneryStage], positionTable[i][0] + 240 * (j - start), positionTable[i][1], zoneAreas[sceneryStage], null, 240, 320);
							} else {
								host.drawMapSprites(tileGraphics[i], mapTiles[sceneryStage], positionTable[i][0] - 240 * (j - start), positionTable[i][1], zoneAreas[sceneryStage], null, 240, 320);
							}
						}
					}
				}
			}
		}

		// Second pass for all layers the wrap pass did not draw; the empty branch keeps wrapped
		// layers from being drawn again.
		for (int i = 0; i < tileGraphics.length; ++i) {
			if (tileGraphics[i] != null) {
				if (sceneryStage == 5 && roomMapId == 35) {
					// vertically repeating layers, strip height apart
					if (i == 0) {
						// In the vertical-wrap scene layer 0 is pinned at y=0 and only follows the
						// first layer's x.
						host.drawMapSprites(tileGraphics[i], mapTiles[sceneryStage], positionTable[0][0], 0, zoneAreas[sceneryStage], null, 240, 320);
					} else {
						int start = 0;
						if (positionTable[i][1] + viewHeight > 0) {
							// Same scheme on the y axis. With viewHeight=320 and y=100, start=1,
							// so j=0 draws at 100+320=420 and j=1 draws at 100.
							start = (positionTable[i][1] + viewHeight) / viewHeight;
						}
						for (int j = 0; j < 2; ++j) {
							if ((j - start) * viewHeight != positionTable[i][1]) {
								if (start > 0) {
									host.drawMapSprites(tileGraphics[i], mapTiles[sceneryStage], positionTable[i][0], positionTable[i][1] - viewHeight * (j - start), zoneAreas[sceneryStage], null, 240, 320);
								} else {
									host.drawMapSprites(tileGraphics[i], mapTiles[sceneryStage], positionTable[i][0], positionTable[i][1] + viewHeight * (j - start), zoneAreas[sceneryStage], null, 240, 320);
								}
							}
						}
					}
				} else if (i > 1 && sceneryStage == 4 && (roomMapId == 29 || roomMapId == 30 || roomMapId == 32 || roomMapId == 33)) {
				} else {
					host.drawMapSprites(tileGraphics[i], mapTiles[sceneryStage], positionTable[i][0], positionTable[i][1], zoneAreas[sceneryStage], null, 240, 320);
				}
			}
		}

		for (int i = 0; i < fontWidths.length; ++i) {
			if (fontWidths[i] != null) {
				host.drawMapSprites(fontWidths[i], mapTiles[sceneryStage], slotTable[i][0], slotTable[i][1], zoneAreas[sceneryStage], null, 240, 320);
			}
		}

		// In scene 0 the last defaultSlot units are held back here and drawn after the player, so
		// they appear in front of the player.
		if (menuItems != null) {
			if (stageIndex == 0) {
				for (int i = 0; i < menuItems.length - defaultSlot; ++i) {
					if (menuItems[i] != null) {
						host.drawCharacter(menuItems[i],  uiImages, animModules, animFrameData, animData, bodyRects, hitRects, cameraOffset[0][0], cameraOffset[0][1]);

						for (int j = 0; j < menuItems[i].tileMap.length; ++j) {
							// Column 8 equal to 1 marks a part to draw; unit parts are offset 10
							// px right of the unit's x.
							if (menuItems[i].tileMap[j][8] == 1) {
								host.drawObject(menuItems[i].tileMap[j], menuItems[i].x + 10, menuItems[i].y, 1,  uiImages, animModules, animFrameData, animData, cameraOffset[0][0], cameraOffset[0][1]);
							}
						}
					}
				}
			} else {
				for (int i = 0; i < menuItems.length; ++i) {
					if (menuItems[i] != null) {
						host.drawCharacter(menuItems[i],  uiImages, animModules, animFrameData, animData, bodyRects, hitRects, cameraOffset[0][0], cameraOffset[0][1]);

						for (int j = 0; j < menuItems[i].tileMap.length; ++j) {
							if (menuItems[i].tileMap[j][8] == 1) {
								host.drawObject(menuItems[i].tileMap[j], menuItems[i].x + 10, menuItems[i].y, 1,  uiImages, animModules, animFrameData, animData, cameraOffset[0][0], cameraOffset[0][1]);
							}
						}
					}
				}
			}
		}

		// Player parts with column 9 equal to 0 are drawn before the body, so they sit behind it;
		// parts with 1 are drawn after the sprite sheets.
		for (int i = 0; i < player.tileMap.length; ++i) {
			if (player.tileMap[i][9] == 0) {
				host.drawObject(player.tileMap[i], player.x, player.y, 1, uiImages, animModules, animFrameData, animData, cameraOffset[0][0], cameraOffset[0][1]);
			}
		}

		host.drawCharacter(player, uiImages, animModules, animFrameData, animData, bodyRects, hitRects, cameraOffset[0][0], cameraOffset[0][1]);
		drawHitboxes(player);

		// Sprite sheets are placed by rowOffsets and use the same vertical wrap as the layers in
		// stage 5, substage 35.
		for (int i = 0; i < spriteSheets.length; ++i) {
			if (sceneryStage == 5 && roomMapId == 35) {
				int start = 0;
				if (rowOffsets[i][1] + viewHeight > 0) {
					start = (rowOffsets[i][1] + viewHeight) / viewHeight;
				}
				for (int j = 0; j < 2; ++j) {
					if ((j - start) * viewHeight != rowOffsets[i][1]) {
						if (start > 0) {
							host.drawMapSprites(spriteSheets[i], mapTiles[sceneryStage], rowOffsets[i][0], rowOffsets[i][1] - viewHeight * (j - start), zoneAreas[sceneryStage], null, 240, 320);
						} else {
							host.drawMapSprites(spriteSheets[i], mapTiles[sceneryStage], rowOffsets[i][0], rowOffsets[i][1] + viewHeight * (j - start), zoneAreas[sceneryStage], null, 240, 320);
						}
					}
				}
			} else if (spriteSheets[i] != null) {
				host.drawMapSprites(spriteSheets[i], mapTiles[sceneryStage], rowOffsets[i][0], rowOffsets[i][1], zoneAreas[sceneryStage], null, 240, 320);
			}
		}

		for (int i = 0; i < player.tileMap.length; ++i) {
			if (player.tileMap[i][9] == 1) {
				host.drawObject(player.tileMap[i], player.x, player.y, 1, uiImages, animModules, animFrameData, animData, cameraOffset[0][0], cameraOffset[0][1]);
			}
		}

		if (menuItems != null && stageIndex == 0) {
			// If defaultSlot exceeds the list length the start is negative, and the i >= 0 test
			// ends the loop at once.
			for (int i = menuItems.length - defaultSlot; i < menuItems.length && i >= 0; ++i) {
				if (menuItems[i] != null) {
					host.drawCharacter(menuItems[i], uiImages, animModules, animFrameData, animData, bodyRects, hitRects, cameraOffset[0][0], cameraOffset[0][1]);

					for (int j = 0; j < menuItems[i].tileMap.length; ++j) {
						if (menuItems[i].tileMap[j][8] == 1) {
							host.drawObject(menuItems[i].tileMap[j], menuItems[i].x + 10, menuItems[i].y, 1, uiImages, animModules, animFrameData, animData, cameraOffset[0][0], cameraOffset[0][1]);
						}
					}
				}
			}
		}

		for (int i = 0; i < npcTemplates.length; ++i) {
			host.drawCharacter(npcTemplates[i], uiImages, animModules, animFrameData, animData, bodyRects, hitRects, cameraOffset[0][0], cameraOffset[0][1]);
		}

		// Two passes over the first activeCount actors. Pass i=1 draws actors with slots[18]==1 and
		// pass 0 draws the rest, so slot-1 actors end up behind.
		for (int i = 1; i >= 0; --i) {
			for (int j = 0; j < activeCount; ++j) {
				currentCreature = getUnit(actors, j);
				// Actors of kind (unitType) 13 to 39 are drawn only when slots[7] matches mapLayer; all
				// others are always drawn.
				if (currentCreature != null && (currentCreature.unitType < 13 || currentCreature.unitType > 39 || currentCreature.slots[7] == mapLayer) && currentCreature.slots[18] == i) {
					// Kinds 30 to 33 get drawHitboxes before the body, and every other kind gets it
					// after; the empty branches only pick that order.
					if (currentCreature.unitType < 30 || currentCreature.unitType > 33) {
					} else {
						drawHitboxes(currentCreature);
					}
					if (currentCreature.unitType < 13 || currentCreature.unitType > 39) {
					} else {
						// Row 0 is skipped. Flagged parts with column 9 equal to 0 go behind the
						// body, and those with 1 go in front after the focus marker.
						for (int j1 = 1; j1 < currentCreature.tileMap.length; ++j1) {
							if (currentCreature.tileMap[j1][8] == 1 && currentCreature.tileMap[j1][9] == 0) {
								host.drawObject(currentCreature.tileMap[j1], currentCreature.x, currentCreature.y, 1, uiImages, animModules, animFrameData, animData, cameraOffset[0][0], cameraOffset[0][1]);
							}
						}
					}
					host.drawCharacter(currentCreature, uiImages, animModules, animFrameData, animData, bodyRects, hitRects, cameraOffset[0][0], cameraOffset[0][1]);
					if (currentCreature.unitType < 30 || currentCreature.unitType > 33) {
						drawHitboxes(currentCreature);
					} else {
					}
					if (currentTarget != null) {
						if (currentTarget.equals(currentCreature)) {
							if (currentTarget != null) {
								// Drawn in screen space: y is flipped against the 320-px height
								// using the frame's palette offset, and the camera offsets are
								// subtracted here, so 0,0 is passed in their place.
								host.drawObject(currentTarget.tileMap[0], currentTarget.x + getFrameCenterX(currentTarget) - cameraOffset[0][0], 320 - (currentTarget.y - bodyRects[currentTarget.spriteType][currentTarget.animState][1] - cameraOffset[0][1]), 0, uiImages, animModules, animFrameData, animData, 0, 0);
							}
							if (previousTarget != null) {
								host.drawObject(previousTarget.tileMap[0], previousTarget.x + getFrameCenterX(previousTarget) - cameraOffset[0][0], 320 - (previousTarget.y - bodyRects[previousTarget.spriteType][previousTarget.animState][1] - cameraOffset[0][1]), 0, uiImages, animModules, animFrameData, animData, 0, 0);
							}
						}
					}
					for (int j1 = 1; j1 < currentCreature.tileMap.length; ++j1) {
						if (currentCreature.tileMap[j1][8] == 1 && currentCreature.tileMap[j1][9] == 1) {
							host.drawObject(currentCreature.tileMap[j1], currentCreature.x, currentCreature.y, 1, uiImages, animModules, animFrameData, animData, cameraOffset[0][0], cameraOffset[0][1]);
						}
					}
				}
			}
		}

		// gameVars[44] equal to 1 enables the playerSprite parts (the room exit markers), which
		// use the same flipped-y screen conversion.
		if (gameVars[44] == 1) {
			for (int i = 0; i < playerSprite.tileMap.length; ++i) {
				if (playerSprite.tileMap[i][8] != 0) {
					host.drawObject(playerSprite.tileMap[i], playerSprite.x - cameraOffset[0][0], 320 - (playerSprite.y - cameraOffset[0][1]), 0, uiImages, animModules, animFrameData, animData, cameraOffset[0][0], cameraOffset[0][1]);
				}
			}
		}
		if (particleActor != null) {
			for (int i = 0; i < particleActor.tileMap.length; ++i) {
				if (particleActor.tileMap[i][8] == 1) {
					host.drawObject(particleActor.tileMap[i], particleActor.x, particleActor.y, 1, uiImages, animModules, animFrameData, animData, cameraOffset[0][0], cameraOffset[0][1]);
				}
			}
		}

		// The parity of gameVars[15] picks which full-screen image drawBackground shows.
		if (isShopOpen == true && popupState == 1) {
			host.drawBackground(null, gameVars[15]);
		}
		// Countdown: each draw fills the screen white and lowers the value by one, so a value of N
		// shows the flash for N frames.
		if (gameVars[61] > 0) {
			host.fillWhiteBackground(null, gameVars[61]);
			gameVars[61] -= 1;
		}
	}

	public int getKeyIndex(int keyCode) {
		return indexOfInt(keyCode, keyMap);
	}
	public int getKeyLevel(int keyCode) {
		int idx = getKeyIndex(keyCode);
		// An index of 0 counts as not found, the same as a negative one, and gives level 0.
		if (idx > 0)
			return keyPressStates[idx];
		return 0;
	}

	/**
	 * Returns the first level of 1 or more in the action's listed order, not the largest; callers
	 * test >= 1 to mean "a key of this action is active".
	 */
	public int getActionLevel(int action, int bankIndex) {
		int keyLevel = 0;
		for (int i = 0; i < actionKeys[bankIndex][action].length; ++i) {
			keyLevel = getKeyLevel(actionKeys[bankIndex][action][i]);
			if (keyLevel >= 1)
				return keyLevel;
		}
		return 0;
	}

	/**
	 * The action comes first and the bank last, as in getActionLevel; every key code of the
	 * action is passed to setKeyLevel with the same keyLevel.
	 */
	public void setActionLevel(int action, int keyLevel, int bankIndex) {
		for (int i = 0; i < actionKeys[bankIndex][action].length; ++i) {
			setKeyLevel(actionKeys[bankIndex][action][i], keyLevel);
		}
	}

	/**
	 * The record at slotPos holds the gear index, then skill entries from slotPos+3
	 * (equipmentTable[g][5] of them), and a mode flag at slotPos+6. Example: stat6=20, stat7=3
	 * and multiplier 5 give 35. With baseAtk 10 and bonus 50, baseAtk becomes 15, and 35+35*15/100
	 * gives 40 with integer division.
	 */
	public int calcAttackWithGear(int slotPos, short[] gearArray) {
		short gearIndex = gearArray[slotPos];
		int modifier = 0, baseAtk = 0, baseBonus = 0;
		// equipmentStats rows are id/value pairs; the values of every id-16 pair are summed as a
		// percent bonus.
		for (int i = 0; i < equipmentStats[0][gearIndex].length; i += 2) {
			if (equipmentStats[0][gearIndex][i] == 16) {
				baseBonus += equipmentStats[0][gearIndex][i + 1];
			}
		}

		for (int i = 0; i < equipmentTable[gearIndex][5]; ++i) {
			int skillType = gearArray[slotPos + 3 + i] / 100;
			// A skill entry's hundreds digit is its type; only type 0 adds a valueCurves value,
			// indexed by the entry minus rangeSteps[0].
			switch (skillType) {
				case 0: {
					baseAtk += GameConstants.valueCurves[skillType][gearArray[slotPos + 3 + i] - GameConstants.rangeSteps[skillType]];
				}
				break;
			}
		}
		baseAtk += (baseAtk * baseBonus / 100);

		if (gearArray[slotPos + 6] == 1) {
			// A flag of 1 takes the multiplier from the player's equipped type-0 record; any other
			// value looks it up in gearBag through slotPos+2.
			modifier = equipmentTable[gearIndex][7] * player.equippedGear[0][2];
		} else {
			modifier = equipmentTable[gearIndex][7] * gearBag[gearArray[slotPos + 2] + 2];
		}

		int result = (equipmentTable[gearIndex][6]) + (modifier);
		result += (result * baseAtk / 100);
		return result;
	}

	public int calcAttackBasic(int slotPos, short[] gearArray) {
		short gearIndex = gearArray[slotPos];
		int modifier = 0, baseAtk = 0, baseBonus = 0;
		for (int i = 0; i < equipmentStats[0][gearIndex].length; i += 2) {
			if (equipmentStats[0][gearIndex][i] == 16) {
				baseBonus += equipmentStats[0][gearIndex][i + 1];
			}
		}

		for (int i = 0; i < equipmentTable[gearIndex][5]; ++i) {
			int skillType = gearArray[slotPos + 3 + i] / 100;
			switch (skillType) {
				case 0: {
					baseAtk += GameConstants.valueCurves[skillType][gearArray[slotPos + 3 + i] - GameConstants.rangeSteps[skillType]];
				}
				break;
			}
		}
		baseAtk += (baseAtk * baseBonus / 100);
		// The multiplier is read from absolute index 2, not slotPos+2, unlike the other two
		// calculations.
		modifier = equipmentTable[gearIndex][7] * gearArray[2];

		int result = (equipmentTable[gearIndex][6]) + (modifier);
		result += (result * baseAtk / 100);
		return result;
	}

	/**
	 * Mode 0 reads the record at index 0 and the player's equipped multiplier. Mode 1 reads the
	 * record at slotPos. Any other mode also reads slotPos but leaves the modifier at 0.
	 */
	public int calcAttackByMode(int slotPos, short[] gearArray, int mode) {
		short gearIndex = 0;
		if (mode == 0) {
			gearIndex = gearArray[0];
		} else {
			gearIndex = gearArray[slotPos];
		}
		int modifier = 0, baseAtk = 0, curseValue = 0, baseBonus = 0;
		for (int i = 0; i < equipmentStats[0][gearIndex].length; i += 2) {
			if (equipmentStats[0][gearIndex][i] == 16) {
				baseBonus += equipmentStats[0][gearIndex][i + 1];
			}
		}

		if (mode == 0) {
			for (int i = 0; i < equipmentTable[gearIndex][5]; ++i) {
				int skillType = gearArray[3 + i] / 100;
				switch (skillType) {
					case 0: {
						baseAtk += GameConstants.valueCurves[skillType][gearArray[3 + i] - GameConstants.rangeSteps[skillType]];
					}
					break;
				}
			}
		} else {
			for (int i = 0; i < equipmentTable[gearIndex][5]; ++i) {
				int skillType = gearArray[slotPos + 3 + i] / 100;
				switch (skillType) {
					case 0: {
						baseAtk += GameConstants.valueCurves[skillType][gearArray[slotPos + 3 + i] - GameConstants.rangeSteps[skillType]];
					}
					break;
				}
			}
		}

		// bagItems is read in triples; the last triple with id 5 wins, and its third value times 10 is
		// added after the percent step, so it is never scaled.
		for (int i = 0; i < bagItems.length; i += 3) {
			if (bagItems[i] == 5) {
				curseValue = bagItems[i + 2] * 10;
			}
		}

		baseAtk += (baseAtk * baseBonus / 100);

		if (mode == 0) {
			modifier = equipmentTable[gearIndex][7] * player.equippedGear[0][2];
		} else if (mode == 1) {
			modifier = equipmentTable[gearIndex][7] * gearArray[slotPos + 2];
		}

		int result = (equipmentTable[gearIndex][6]) + (modifier);
		result += (result * baseAtk / 100);
		result += curseValue;
		return result;
	}

	private void countReadyItemsInit() {
		int count = 0;
		// Starts at index 2 and counts behaviours whose helper result is positive and reaches the
		// array's length; the total is stored in gameVars[74].
		for (int i = 2; i < enemyBehaviors.length; ++i) {
			byte clearedCount = sumFirstColumn(enemyBehaviors[i]);
			if (clearedCount > 0) {
				if (clearedCount >= enemyBehaviors[i].length) {
					count++;
				}
			}
		}
		gameVars[74] = count;
	}

	/**
	 * Loading steps keyed by even step numbers; any other step does nothing.
	 */
	private void handleStepInit(int step, int lastStep) {
		switch (step) {
			case 0:
				releaseLogos();
				break;
			case 2:
				for (int i = 0; i < buttonImages.length; ++i) {
					// Only missing grid images are loaded, so repeating step 2 does not load them
					// again.
					if (buttonImages[i] == null) {
						buttonImages[i] = loadImage("/data/img/grid_" + i + ".png");
					}
				}
				loadAnimations(48);
				break;
			case 4:
				loadAnimations(47);
				break;
			case 6:
				loadAnimations(44);
				break;
			case 8:
				initActorArray(defaultCount);
				for (int i = 0; i < 6; ++i) {
					addActor(null);
				}
				break;
			case 12:
				loadImages(44);
				break;
			default:
				break;
		}
	}
	public void onKeyActionInit() {
		unloadSounds();
		// Dispatches on the current top of the screenStack and subScreenStack state stacks.
		switch (screenStack[0]) {
			case 4:
				switch (subScreenStack[0]) {
					case 0:
						loadProgress[0] = 5;
						loadProgress[1] = 5;
						break;
				}
				break;
			case 7:
				switch (subScreenStack[0]) {
					case 16:
						hasChanged = true;
						break;
				}
				if (!paused) {
					paused = true;
				}
				break;
			default:
				break;
		}
	}

	public void resetTurn() {
		if (subScreenStack[0] != 0) {
		}
		// State 7, menu 18 is the state that handleItemSaleInput pushes. This path pushes states 4
		// and 1 on the way back; every state-7 call unpauses, and the garbage collector is always
		// requested.
		switch (screenStack[0]) {
			case 7:
				switch (subScreenStack[0]) {
					case 18:
						gameVars[27] = 0;
						pushByte(screenStack, 4);
						pushByte(subScreenStack, 1);
						loadProgress[0] = loadProgress[1];
						selectMenuEntry(19, potionIds);
						break;
				}

				if (paused) {
					paused = false;
				}
				break;
		}
		System.gc();
	}

	/**
	 * Writes one 7-short record from gearChoices back into gearBag.
	 */
	public void restoreCard(int choicePos, int bagPos) {
		for (int i = 0; i < 7; ++i) {
			gearBag[bagPos + i] = gearChoices[choicePos + i];
		}
	}

	/**
	 * First marks every record in gearChoices empty (id -1, count 0). It then packs each
	 * gearBag record with a positive count and type 0 at the front. Example: records at offsets 0
	 * (id 5, count 2) and 7 (id 205, count 1) give one copy, typeZeroOffsets[0]=0, and a return of 1. At
	 * most 18 matches fit in typeZeroOffsets.
	 */
	public int collectSlotsTypeZero() {
		typeZeroOffsets = new int[18];
		int k = 0, pos = 0;
		for (int i = 0; i < gearChoices.length; i += 7) {
			gearChoices[i] = -1;
			gearChoices[i + 1] = 0;
		}
		for (int i = 0; i < gearBag.length; i += 7) {
			if (gearBag[i + 1] > 0) {
				if ((gearBag[i] / 100) == 0) {
					for (int j = 0; j < 7; ++j) {
						gearChoices[pos + j] = gearBag[i + j];
					}
					typeZeroOffsets[k++] = i;
					pos += 7;
				}
			}
		}
		return pos / 7;
	}

	/**
	 * Shares gearChoices with collectSlotsTypeZero, so only the last call's cards are held
	 * there.
	 */
	public int collectSlotsTypeTwo() {
		typeTwoOffsets = new int[18];
		int k = 0, pos = 0;
		for (int i = 0; i < gearChoices.length; i += 7) {
			gearChoices[i] = -1;
			gearChoices[i + 1] = 0;
		}
		for (int i = 0; i < gearBag.length; i += 7) {
			if (gearBag[i + 1] > 0) {
				if ((gearBag[i] / 100) == 2) {
					for (int j = 0; j < 7; ++j) {
						gearChoices[pos + j] = gearBag[i + j];
					}
					typeTwoOffsets[k++] = i;
					pos += 7;
				}
			}
		}
		return pos / 7;
	}

	private void verifyPlayer() {
		if (player == null) return;
	}

	private void initAttackCosts() {
		// Fills at most three entries; chargeLevels must not be longer than costIds.
		int[] costIds = {41, 58, 62};
		for (int i = 0; i < chargeLevels.length; ++i) {
			chargeLevels[i] = countItem(costIds[i], bagItems);

		}
	}

	private void resetSkillTable(int cost) {
		// Resets row 0 of each non-empty frame set to -1 followed by 0 through 9.
		for (int i = 0; i < moveTable.length; ++i) {
			if (moveTable[i].length > 0) {
				moveTable[i][0][0] = -1;
				moveTable[i][0][1] = 0;
				moveTable[i][0][2] = 1;
				moveTable[i][0][3] = 2;
				moveTable[i][0][4] = 3;
				moveTable[i][0][5] = 4;
				moveTable[i][0][6] = 5;
				moveTable[i][0][7] = 6;
				moveTable[i][0][8] = 7;
				moveTable[i][0][9] = 8;
				moveTable[i][0][10] = 9;
			}
		}
	}

	private void updateCardSelection(int key) {
		// place is the selected card's compact position, so its record starts at place*7 in
		// gearChoices and its source offset is typeZeroOffsets[place] or typeTwoOffsets[place].
		int place = listCursors[menuTab][tabDepths[menuTab]][2];
		int offset = place * 7 + 0;
		if (getActionLevel(0, 0) >= 1) {
			if (popupState == 0) {
				if (gearChoices[offset + 1] > 0) {
					if (tabDepths[menuTab] == 2) {
						popupState = 2;
					} else if (tabDepths[menuTab] == 3) {
						popupState = 3;
					}
					confirmChoice = 1;
				}
			} else if (popupState == 2 || popupState == 3) {
				if (confirmChoice == 1) {
					if (gearChoices[offset + 1] > 0) {
						// swap the chosen card with the one the player has equipped
						int kind = gearChoices[offset] / 100;
						// The equipped card is copied out before equipped is overwritten;
						// reversing these steps would lose it.
						for (int j = 0; j < 7; ++j) {
							gearChoices[offset + j] = player.equippedGear[kind][j];
						}
						if (kind == 0) {
							player.equippedGear[kind][0] = gearBag[typeZeroOffsets[place] + 0];
							player.equippedGear[kind][1] = gearBag[typeZeroOffsets[place] + 1];
							player.equippedGear[kind][2] = gearBag[typeZeroOffsets[place] + 2];
							player.equippedGear[kind][3] = gearBag[typeZeroOffsets[place] + 3];
							player.equippedGear[kind][4] = gearBag[typeZeroOffsets[place] + 4];
							player.equippedGear[kind][5] = gearBag[typeZeroOffsets[place] + 5];
							player.equippedGear[kind][6] = 0;
						} else if (kind == 2) {
							player.equippedGear[kind][0] = gearBag[typeTwoOffsets[place] + 0];
							player.equippedGear[kind][1] = 1;
							player.equippedGear[kind][2] = gearBag[typeTwoOffsets[place] + 2];
							player.equippedGear[kind][3] = 0;
							player.equippedGear[kind][4] = 0;
							player.equippedGear[kind][5] = 0;
							player.equippedGear[kind][6] = 0;
						}

						// By now gearChoices[offset] holds the previously equipped card, so
						// that card's type picks typeZeroOffsets or typeTwoOffsets.
						if ((gearChoices[offset] / 100) == 0) {
							restoreCard(offset, typeZeroOffsets[place]);
						} else {
							restoreCard(offset, typeTwoOffsets[place]);
						}
						compactSlots(gearChoices, 1, -1, 7);
						applyPlayerStats();
						computeMaxStamina();
					}
					popupState = 0;
					applyEquipment();
					computeStats(player);
				} else if (confirmChoice == 0) {
					popupState = 0;
				}
			}
			setActionLevel(0, 0, 0);
		} else if (getActionLevel(1, 0) >= 1) {
			// Only screen 30 gets here (updateMenuState calls this on index 0): it saves and
			// leaves to play at the depth the home menu had.
			popupState = 0;
			tabDepths[menuTab] = 0;
			savePlayerData();
			pushByte(subScreenStack, 18);
			setActionLevel(1, 0, 0);
		}
		if (popupState == 2 || popupState == 3) {
			if (getActionLevel(5, 0) >= 1 || getActionLevel(6, 0) >= 1) {
				// While a selection is pending, rows 5 and 6 flip the confirm flag.
				confirmChoice = (confirmChoice == 0 ? 1 : 0);
				setActionLevel(5, 0, 0);
			}
		}

		if (popupState > 0) {
			setKeyLevel(key, 0);
		}
	}

	private void applyPlayerStats() {
		if (player.equippedGear[0][0] >= 0) {
			// A negative equipped id skips the update.
			player.delayTimer = player.equippedGear[0][0] - GameConstants.rangeSteps[0];
			player.health = player.equippedGear[0][2];
		}
	}

	private void handleItemSaleInput(int key) {
		short startX = 0, endX = 0;
		// Row 1 takes priority over row 0. At skill 0 it saves and pushes state 7, menu 18, which
		// resetTurn handles; otherwise it steps back one skill.
		if (getActionLevel(1, 0) >= 1) {
			if (menuTab <= 0) {
				savePlayerData();
				pushByte(screenStack, 7);
				pushByte(subScreenStack, 18);
			} else {
				menuTab--;
				if (menuTab == 0) {
					initActor(cameraFocus.tileMap[0], 44, 11, 13, 1, 0, 1, 0, -1, 0, -1, -1, 0, 1);
				}
			}
			if (popupState > 0) {
				popupState = 0;
			}
			setActionLevel(1, 0, 0);
		} else if (getActionLevel(0, 0) >= 1) {
			int place = listCursors[0][tabDepths[0]][2];
			// bagItems triples at place*3 hold startX, cost and endX; startX and endX stay 0 when the
			// cost is not positive.
			short cost = bagItems[place * 3 + 1];
			if (cost > 0) {
				startX = bagItems[place * 3];
				endX = bagItems[place * 3 + 2];
			}
			if (menuTab == 0) {
				if (cost > 0) {
					menuTab++;
					listCursors[menuTab][tabDepths[menuTab]][0] = 1;
					initActor(cameraFocus.tileMap[0], 44, 110, 83, 1, 0, 1, 1, -1, 0, -1, -1, 0, 1);
				}
			} else if (menuTab == 1) {
				if (popupState == 0) {
					if (cost > 0) {
						popupState = 1;
						confirmChoice = 1;
					}
				} else if (popupState == 1) {
					if (confirmChoice == 1) {
						addToSlots(startX, -listCursors[menuTab][tabDepths[menuTab]][0], 99, bagItems[listCursors[0][tabDepths[0]][2] * 3 + 2], -1, null, bagItems, 3);
						compactSlots(bagItems, 99, -1, 3);
						int price = 0;
						if (itemInfo[startX * 5 + 4] > 0) {
							// Example: a value of 10 gives 5. For v=-4 and endX=3, * binds before
							// >>, so the result is -((-12)>>1)=6.
							price = itemInfo[startX * 5 + 4] >> 1;
						} else {
							price = -(itemInfo[startX * 5 + 4] * endX >> 1);
						}
						changeMoney(price * listCursors[menuTab][tabDepths[menuTab]][0]);
					}
					initActor(cameraFocus.tileMap[0], 44, 11, 13, 1, 0, 1, 0, -1, 0, -1, -1, 0, 1);

					// The weapon and skill reset whether or not confirmChoice confirmed the strike.
					popupState = 0;
					menuTab = 0;
				}
			}
			setActionLevel(0, 0, 0);
		}

		if (popupState == 1) {
			if (getActionLevel(5, 1) >= 1 || getActionLevel(6, 1) >= 1) {
				confirmChoice = (confirmChoice == 0 ? 1 : 0);
				setActionLevel(5, 0, 0);
			}
		}
	}

    /*
     * Menu and screen-state handlers for the game state inherited from FrameData. Each handler checks
     * getActionLevel for one input index (0, 1, 5, 6 or 7), acts on it, and then passes that index to
     * setActionLevel. They share a few values: popupState (0 idle, 1 to 5 sub-states whose meaning
     * depends on the screen, 99 a two-way prompt), the confirmChoice choice, the per-tab tabDepths and
     * listCursors arrays, and the gameVars array. Together they cover stage selection,
     * setting up kill statistics before a stage, the return to the home frame after a round, and paid
     * card level-ups, evolutions and attribute upgrades. Whenever popupState ends above zero, the
     * handled key is cleared through setKeyLevel(key, 0), so a prompt is not dismissed by the same press.
     */
    /**
     * confirmChoice holds the answer to a two-way prompt: 1 carries on with the action, 0 backs out.
     */
    /**
     * Six slots, each null until something assigns an Image to it.
     */
    public Image[] images = new Image[6];
    public Image background2 = null;

    /**
     * Runs only when getActionLevel reports index 0 or 1 at level 1 or more. The full rebuild of the
     * home scene happens only while popupState is 2. In every case where the outer check passes,
     * indices 1 and 0 are both handed to setActionLevel.
     */
    private void resetToMenu(int key)
    {
        if (getActionLevel(0, 0) >= 1 || getActionLevel(1, 0) >= 1)
        {
            if (popupState == 2)
            {
                //set start frame
                targetRoom = 0;
                nextStage = 0;
                loadProgress[0] = 0;
                popupState = 0;
                // The offset 280/80 is the home view position; starting a stage in updateMenuState
                // sets 120/80 instead.
                playerPosition[0] = 280;
                playerPosition[1] = 80;
                clearAllSlots();
                clearSlots(1);
                //set skin state
                player.team = 2;
                // Clears the same counters and states as the home reset in finishRound. This path
                // also sets team 2 and flags[6] to true, which finishRound does not.
                player.counters[10] = 0;
                player.counters[8] = 0;
                player.flags[7] = false;
                player.flags[9] = false;
                player.flags[5] = false;
                player.flags[6] = true;
                // Replaced by a fresh six-entry array of zeros, not cleared in place.
                player.stats = new int[6];
                isShopOpen = false;
                isPlayerDead = false;
                // Set to an empty array rather than null, so the kill tally loop in
                // updateMenuState runs zero times instead of failing on taskTargets.length.
                taskTargets = new int[0];
                // Slot 0 is restored from slot 1, and needsRedraw makes the player be drawn again
                // with it.
                player.hp[0] = player.hp[1];
                player.stateChanged = true;
                pushByte(player.directionBytes, 1);
                player.stepIndex = 0; //current command
                optionLabels = null;
                // Frames 18 and 22 are the same pair set when a round ends normally and when a
                // stage starts.
                pushByte(subScreenStack, 18);
                pushByte(screenStack, 22);
                // Runs after the states and status bits above are cleared, so the stats it
                // computes use the reset values.
                computeStats(player);
                player.counters[16] = 0;
                player.counters[15] = 0;
                gameVars[11] = 0;
                gameVars[41] = 0;
                gameVars[47] = -1;
            }
            // Runs whether or not popupState was 2, as long as index 0 or 1 was reported.
            setActionLevel(1, 0, 0);
            setActionLevel(0, 0, 0);
        }
    }

    /**
     * Moves a round-end sequence forward by one step per call while index 0 is reported. State 2
     * waits until menuCursors[1] reaches menuCursors[5], state 3 goes to 4 on the next call, and
     * state 4 commits any loot, resets the player and returns to the home frame.
     */
    private void finishRound(int key)
    {
        if (getActionLevel(0, 0) >= 1)
        {
            if (popupState == 2)
            {
                // For example, menuCursors[1] = 5 and menuCursors[5] = 5 moves to state 3;
                // menuCursors[1] = 4 leaves the state at 2.
                if (menuCursors[1] >= menuCursors[5])
                {
                    popupState = 3;
                }
            }
            else if (popupState == 3)
            {
                popupState = 4;
            }
            else if (popupState == 4)
            {
                if (isShopOpen)
                {
                    // rewardItems holds one group of three ints per item, and only the first two
                    // ints of each group are stored. A length of 6 stores two items, from j = 0 and
                    // j = 3. Each group start must have a following entry, or j + 1 goes past the
                    // end.
                    for (int j = 0; j < rewardItems.length; j += 3)
                    {
                        addToSlots(rewardItems[j], rewardItems[j + 1], 99, 1, -1, null, bagItems, 3);
                    }
                    // Sorted once after all inserts. The stride 3 matches the row width that
                    // addToSlots writes into bagItems.
                    compactSlots(bagItems, 99, -1, 3);
                    // Health is applied and rows are marked before both saves, so the saved game
                    // and player data already include the loot.
                    changeMoney(rewardMoney);
                    markUsedRows();
                    saveGameData();
                    savePlayerData();
                }
                // Everything from here on runs on every state-4 call, whether loot was pending or
                // not.
                targetRoom = 0;
                nextStage = 0;
                popupState = 0;
                playerPosition[0] = 280;
                playerPosition[1] = 80;
                loadProgress[0] = 0;
                //*********RESET GUI********//
                clearAllSlots();
                clearSlots(1);
                //set skin state
                player.counters[10] = 0;
                player.counters[8] = 0;
                player.flags[7] = false;
                player.flags[9] = false;
                player.flags[5] = false;
                // Unlike resetToMenu, this path also clears the vertical speed (level) but leaves
                // team and flags[6] as they were.
                player.level = 0;
                //RESET STATUS TABLE
                player.stats = new int[6];
                isShopOpen = false;
                isPlayerDead = false;
                taskTargets = new int[0];
                player.hp[0] = player.hp[1];
                player.stateChanged = true;
                pushByte(player.directionBytes, 1);
                player.stepIndex = 0; //current command
                optionLabels = null;
                computeStats(player);
                player.counters[16] = 0;
                player.counters[15] = 0;
                // gameVars[76] is 0 for a normal stage and 1 for a bonus stage, as set in
                // confirmSelection. The event therefore fires only for normal stage 7 with
                // gameVars[73] still 0, and only when sumFirstColumn reports every mission in
                // weaponStats as cleared.
                if (gameVars[76] < 1 && currentMapId == 7 && gameVars[73] == 0 && sumFirstColumn(weaponStats) >= weaponStats.length)
                {
                    // Flags 69 to 72 are written before loadAnimations and loadImages, so the event
                    // sees them when it begins.
                    gameVars[71] = 345;
                    gameVars[72] = 1;
                    gameVars[70] = 1;
                    gameVars[69] = 0;
                    loadAnimations(47);
                    loadImages(47);
                    // The event path shows command frame 15 in place of the usual 22.
                    pushByte(screenStack, 15);
                    pushByte(subScreenStack, 18);
                }
                else
                {
                    pushByte(subScreenStack, 18);
                    pushByte(screenStack, 22);
                }
            }
            // Only index 0 is handed on here, because index 0 is the only input this method
            // responds to.
            setActionLevel(0, 0, 0);
        }
    }

    /**
     * Advances menu states on index 0 (carry on) and index 1 (back out). It then lets input 5 or 6
     * flip confirmChoice while a prompt state is open, and clears the key through setKeyLevel whenever
     * popupState is above zero afterwards.
     */
    private void updateMenuState(int key)
    {
        if (getActionLevel(0, 0) >= 1)
        {
            if (popupState == 0)
            {
                // At depth 1, a selected entry (cursor value 0 or more) opens prompt state 1 with
                // the answer preset to carry on.
                if (tabDepths[menuTab] == 1)
                {
                    if (listCursors[menuTab][tabDepths[menuTab]][0] >= 0)
                    {
                        popupState = 1;
                        confirmChoice = 1;
                    }
                }
                else if (tabDepths[menuTab] == 2)
                {
                    updateCardSelection(key);
                }
                else if (tabDepths[menuTab] == 3)
                {
                    updateCardSelection(key);
                }
            }
            else if (popupState == 1)
            {
                if (confirmChoice == 1)
                {
                    // Either collection returning a positive count opens prompt 99 with confirmChoice at
                    // 0. Otherwise state 4 is set, and on the next call state 4 starts the stage.
                    if (collectSlotsTypeZero() > 0)
                    {
                        popupState = 99;
                        confirmChoice = 0;
                    }
                    else if (collectSlotsTypeTwo() > 0)
                    {
                        popupState = 99;
                        confirmChoice = 0;
                    }
                    else
                    {
                        popupState = 4;
                        tabDepths[menuTab] = 1;
                    }
                }
                else
                {
                    // Here popupState is 1, so the decrement returns it to 0.
                    popupState--;
                }
            }
            else if (popupState == 2)
            {
                if (confirmChoice == 1)
                {
                    updateCardSelection(key);
                    if (collectSlotsTypeTwo() > 0)
                    {
                        popupState = 0;
                        tabDepths[menuTab] = 3;
                        // Moves the cursor to depth 3, sets its value to gearBag[0] and its
                        // list index to 0, then shows the tip and list style. The same steps appear
                        // in state 99 and in the index-1 branch.
                        listCursors[menuTab][tabDepths[menuTab]][0] = gearBag[0];
                        listCursors[menuTab][tabDepths[menuTab]][2] = 0;
                        initActor(cameraFocus.tileMap[0], 44, 24, 53, 1, 0, 1, 0, -1, 0, -1, -1, 0, 1);
                        setPosition(listViews[0][tabDepths[0]], 0, 0, 9, 1);
                    }
                    else
                    {
                        popupState = 4;
                        tabDepths[menuTab] = 1;
                    }
                }
                else
                {
                    popupState = 0;
                    tabDepths[menuTab] = 2;
                }
            }
            else if (popupState == 3)
            {
                if (confirmChoice == 1)
                {
                    updateCardSelection(key);
                    popupState = 4;
                    tabDepths[menuTab] = 1;
                }
                else
                {
                    popupState = 0;
                    tabDepths[menuTab] = 3;
                }
            }
            else if (popupState == 4)
            {
                // Both indices stay at -1 until confirmSelection picks a stage, so state 4 only
                // clears itself until then.
                if (currentMapId >= 0 && lastMapId >= 0)
                {
                    //SET SKIN
                    targetRoom = hitCounter;
                    // nextStage is set before the itemColumns and blackoutRooms lookups below,
                    // because they index by it.
                    nextStage = taskLocation;
                    playerPosition[0] = 120;
                    playerPosition[1] = 80;
                    gameVars[44] = 1;
                    loadProgress[0] = 0;

                    player.team = 1;
                    gameVars[21] = 1;
                    gameVars[51] = 0;
                    pushByte(subScreenStack, 18);
                    pushByte(screenStack, 22);
                    //计算杀敌情况
                    roomKillCounts = new int[itemColumns[nextStage][0] * 6];
                    for (int j = 0; j < roomKillCounts.length; j += 6)
                    {
                        if (indexOfByte((byte)(j / 6), blackoutRooms[nextStage]) < 0)
                        {
                            roomKillCounts[j + 5] = itemColumns[nextStage][2];
                        }
                    }
                    int extraGiven = 0;
                    // Records in taskTargets are maxWeaponLevel ints apart: the type is at +0
                    // and the count at +1. extraGiven restarts for every record, so each record hands
                    // out its own remainder.
                    for (int j = 0; j < taskTargets.length; j += maxWeaponLevel)
                    {
                        int remainder = taskTargets[j + 1] % itemColumns[nextStage][1];
                        extraGiven = 0;
                        for (int k = 0; k < roomKillCounts.length; k += 6)
                        {
                            // Only record types 5 to 9 count, and they map to slots 0 to 4 of each
                            // entry. As in the loop above, only entries missing from blackoutRooms
                            // are touched.
                            if (taskTargets[j] >= 5 && taskTargets[j] <= 9 && indexOfByte((byte)(k / 6), blackoutRooms[nextStage]) < 0)
                            {
                                // spread the logged count evenly, handing out the remainder one by one
                                roomKillCounts[k + (taskTargets[j] - 5)] = (taskTargets[j + 1] << 1) / itemColumns[nextStage][1];
                                if (extraGiven < remainder)
                                {
                                    // Worked case: type 7, count 7 and divisor 3 give remainder = 1 and
                                    // a base of 14 / 3 = 4. Slot 2 becomes 4 in every eligible
                                    // entry, and the first eligible entry gets 5.
                                    roomKillCounts[k + (taskTargets[j] - 5)]++;
                                    extraGiven++;
                                }
                            }
                        }
                    }
                    //kill information
                    for (int j = 0; j < taskLines.length; j++)
                    {
                        // taskLines and each of its entries must be non-null here. Entries that
                        // equal the fixed text literal exactly become empty strings.
                        if (taskLines[j].equals("\u672c\u6b21\u6740\u6b7b\u6570\u91cf: 0"))
                        {
                            taskLines[j] = "";
                        }
                    }
                }
                // The state is cleared even when no stage was selected.
                popupState = 0;
            }
            else if (popupState == 99)
            {
                // Answer 0 jumps to state 4 at depth 1. Answer 1 goes one level deeper and seeds
                // that level's cursor from gearBag[0].
                if (confirmChoice == 0)
                {
                    popupState = 4;
                    tabDepths[menuTab] = 1;
                }
                else
                {
                    popupState = 0;
                    tabDepths[menuTab]++;
                    listCursors[menuTab][tabDepths[menuTab]][0] = gearBag[0];
                    listCursors[menuTab][tabDepths[menuTab]][2] = 0;
                    initActor(cameraFocus.tileMap[0], 44, 24, 53, 1, 0, 1, 0, -1, 0, -1, -1, 0, 1);
                    setPosition(listViews[0][tabDepths[0]], 0, 0, 9, 1);
                }
            }
            setActionLevel(0, 0, 0);
        }
        else if (getActionLevel(1, 0) >= 1)
        {
            // While gameVars[43] is above zero, index 1 changes nothing here, but it is still
            // passed to setActionLevel.
            if (gameVars[43] <= 0)
            {
                if (popupState == 0)
                {
                    if (tabDepths[menuTab] == 3)
                    {
                        popupState = 4;
                        tabDepths[menuTab] = 1;
                    }
                    else if (tabDepths[menuTab] == 2)
                    {
                        if (collectSlotsTypeTwo() > 0)
                        {
                            popupState = 0;
                            tabDepths[menuTab] = 3;
                            listCursors[menuTab][tabDepths[menuTab]][0] = gearBag[0];
                            listCursors[menuTab][tabDepths[menuTab]][2] = 0;
                            initActor(cameraFocus.tileMap[0], 44, 24, 53, 1, 0, 1, 0, -1, 0, -1, -1, 0, 1);
                            setPosition(listViews[0][tabDepths[0]], 0, 0, 9, 1);
                        }
                        else
                        {
                            popupState = 4;
                            tabDepths[menuTab] = 1;
                        }
                    }
                    else if (menuTab == 0 && tabDepths[menuTab] == 1)
                    {
                        // Leaves the mission view on tab 0. lastMapId goes back to -1, and
                        // subScreenStack goes back to the screen stored in its own element 1. The
                        // depth drops to 0, and the stage results and battle log are dropped.
                        lastMapId = -1;
                        pushByte(subScreenStack, subScreenStack[1]);
                        tabDepths[menuTab]--;
                        taskLines = null;
                        taskTargets = new int[0];
                    }
                }
                else if (popupState == 1)
                {
                    popupState = 0;
                }
                else if (popupState == 99)
                {
                    popupState = 4;
                    tabDepths[menuTab] = 1;
                }
            }
            setActionLevel(1, 0, 0);
        }
        // The flip happens once even when both 5 and 6 are reported, because the check uses OR.
        if (popupState == 1 || popupState == 2 || popupState == 3 || popupState == 99)
        {
            if (getActionLevel(5, 0) >= 1 || getActionLevel(6, 0) >= 1)
            {
                confirmChoice = confirmChoice == 0 ? 1 : 0;
                setActionLevel(5, 0, 0);
                setActionLevel(6, 0, 0);
            }
        }
        if (popupState > 0)
        {
            setKeyLevel(key, 0);
        }
    }

    /**
     * Confirms a stage choice on index 0, or leaves the scene on index 1. If a prompt is open and
     * getKeyLevel(key) is at least 1, the prompt is dismissed first and nothing else
     * happens.
     */
    private void confirmSelection(int key)
    {
        if (popupState > 0 && getKeyLevel(key) >= 1)
        {
            popupState = 0;
            setKeyLevel(key, 0);
            return;
        }
        if (getActionLevel(0, 0) >= 1)
        {
            if (listCursors[menuTab][tabDepths[menuTab]][0] >= 0)
            {
                // values below 100 are normal stages, the rest bonus stages
                if (listCursors[menuTab][tabDepths[menuTab]][0] < 100)
                {
                    // A normal stage n opens only when openStarLevels[n + 1] is positive and
                    // enemyBehaviors[n + 1] is fully cleared or empty. For example, cursor 3 checks
                    // openStarLevels[4] and enemyBehaviors[4]. Failing either check sets state 1.
                    if (openStarLevels[listCursors[menuTab][tabDepths[menuTab]][0] + 1] > 0 && (sumFirstColumn(enemyBehaviors[listCursors[menuTab][tabDepths[menuTab]][0] + 1]) >= enemyBehaviors[listCursors[menuTab][tabDepths[menuTab]][0] + 1].length || enemyBehaviors[listCursors[menuTab][tabDepths[menuTab]][0] + 1].length == 0))
                    {
                        gameVars[76] = 0;
                        currentMapId = listCursors[menuTab][tabDepths[menuTab]][0];
                        weaponStats = frameTables[currentMapId];
                        taskNames = questTitles;
                        popupState = 0;
                    }
                    else
                    {
                        popupState = 1;
                    }
                }
                else
                {
                    gameVars[76] = 1;
                    // Cursor values of 100 and up select bonus stages; for example, 102 gives
                    // currentMapId 2 with enemyBehaviors[2] and emergencyTaskNames.
                    currentMapId = listCursors[menuTab][tabDepths[menuTab]][0] - 100;
                    weaponStats = enemyBehaviors[currentMapId];
                    taskNames = emergencyTaskNames;
                    popupState = 0;
                }
                // Shared setup for both stage kinds. It starts at mission 0 one level deeper,
                // shows frame 27 and reads mission info for the first entry.
                if (popupState == 0)
                {
                    lastMapId = 0;
                    tabDepths[menuTab]++;
                    pushByte(subScreenStack, 27);
                    pushInt(listCursors[menuTab][tabDepths[menuTab]], 0);
                    listCursors[menuTab][tabDepths[menuTab]][2] = 0;
                    // The list index was just zeroed, so both calls describe the first mission of
                    // the chosen stage.
                    readAwardIndex(8, weaponStats[listCursors[menuTab][tabDepths[menuTab]][2]]);
                    loadStage(currentMapId, listCursors[menuTab][tabDepths[menuTab]][2]);
                    gameVars[24] = 0;
                    gameVars[25] = 6;
                }
            }
            setActionLevel(0, 0, 0);
        }
        else if (getActionLevel(1, 0) >= 1)
        {
            if (gameVars[43] <= 0)
            {
                // Leaving resets currentMapId and lastMapId to -1, which stops state 4 in
                // updateMenuState from starting a stage.
                loadSound(areaMusicIndex[stageIndex], -1, 0);
                pushByte(screenStack, 7);
                pushByte(subScreenStack, 18);
                currentMapId = -1;
                lastMapId = -1;
            }
            setActionLevel(1, 0, 0);
        }
    }

    /**
     * Acts on the option under the cursor on index 0, or leaves the scene on index 1. An open
     * prompt (states 1 to 98, not 99) is dismissed first when getKeyLevel(key) is at least
     * 1.
     */
    private void handleOptionAction(int key)
    {
        if (popupState > 0 && popupState < 99 && getKeyLevel(key) >= 1)
        {
            popupState = 0;
            setKeyLevel(key, 0);
            return;
        }
        if (getActionLevel(0, 0) >= 1)
        {
            switch (listCursors[menuTab][tabDepths[menuTab]][0])
            {
                case 28: //exit
                    loadSound(areaMusicIndex[stageIndex], -1, 0);
                    pushByte(subScreenStack, 18);
                    pushByte(screenStack, 7);
                    break;
                case 29:
                    // When gameVars 43, 41 and 89 hold 3, 2 and a certain step value, the
                    // option only opens a message state instead of its screen. Cases 30 and 31
                    // check other step values.
                    if (gameVars[43] == 3 && gameVars[41] == 2 && gameVars[89] == 1)
                    {
                        popupState = 1;
                    }
                    else
                    {
                        pushByte(subScreenStack, 34);
                        // Gives every tab's depth-0 list style (1, 3); the inner loop repeats the
                        // same call once per depth.
                        for (int j = 0; j < listCursors.length; j++)
                        {
                            for (int k = 0; k < listCursors[j].length; k++)
                            {
                                setPosition(listViews[j][0], 0, 0, 1, 3);
                            }
                        }
                        buildVisibleEntries(menuTab);
                        if (shopItems.length > 0)
                        {
                            // The old list index picks the entry before the index is reset to 0 on
                            // the next line.
                            listCursors[menuTab][tabDepths[menuTab]][0] = shopItems[listCursors[menuTab][tabDepths[menuTab]][2]];
                        }
                        listCursors[menuTab][tabDepths[menuTab]][2] = 0; //index
                        infoMode = 0;
                    }
                    break;
                case 30:
                    if (gameVars[43] == 3 && gameVars[41] == 2 && gameVars[89] == 3)
                    {
                        popupState = 2;
                    }
                    else if (gameVars[43] == 3 && gameVars[41] == 2 && gameVars[89] == 4)
                    {
                        popupState = 4;
                    }
                    else
                    {
                        pushByte(subScreenStack, 35);
                        for (int j = 0; j < tabDepths.length; j++)
                        {
                            setPosition(listViews[j][tabDepths[j]], 0, 0, 1, 3);
                        }
                        // List 0 is built, but shopItems then takes levelLayouts[menuTab].
                        buildListFor(0);
                        shopItems = levelLayouts[menuTab];
                        if (shopItems.length > 0)
                        {
                            listCursors[menuTab][tabDepths[menuTab]][0] = shopItems[0];
                        }
                        listCursors[menuTab][tabDepths[menuTab]][2] = 0;
                        infoMode = 0;
                    }
                    break;
                case 31:
                    if (gameVars[43] == 3 && gameVars[41] == 2 && gameVars[89] == 1)
                    {
                        popupState = 1;
                    }
                    else if (gameVars[43] == 3 && gameVars[41] == 2 && gameVars[89] == 3)
                    {
                        popupState = 2;
                    }
                    else if (gameVars[43] == 3 && gameVars[41] == 2 && gameVars[89] == 4)
                    {
                        popupState = 4;
                    }
                    else
                    {
                        pushByte(subScreenStack, 36);
                        setPosition(listViews[0][tabDepths[0]], 0, 0, 1, 4);
                        // The first special entry, if any, becomes the cursor value with index 0.
                        buildSpecialList(menuTab);
                        if (ownedCards.length > 0)
                        {
                            listCursors[menuTab][tabDepths[menuTab]][0] = ownedCards[0];
                        }
                        listCursors[menuTab][tabDepths[menuTab]][2] = 0; //index
                        infoMode = 0;
                    }
                    break;
                default:
                    break;
            }
            setActionLevel(0, 0, 0);
        }
        else if (getActionLevel(1, 0) >= 1)
        {
            // Index 1 always leaves to areaMusicIndex[stageIndex], with no gameVars[43] check.
            loadSound(areaMusicIndex[stageIndex], -1, 0);
            pushByte(subScreenStack, 18);
            pushByte(screenStack, 7);
            setActionLevel(1, 0, 0);
        }
    }

    /**
     * The home menu (7/28 over chainIds), opened at object 66. 26 changes equipment (7/30), 27
     * sells items (7/31) and 32 sells equipment (7/37); 28 and index 1 return to play. 25 does
     * nothing.
     */
    private void handleHomeMenu(int key)
    {
        if (getActionLevel(0, 0) >= 1)
        {
            switch (listCursors[menuTab][tabDepths[menuTab]][0])
            {
                case 26:
                case 32:
                    // 7/30 swaps a bow: the bows are collected at depth 2, as the task setup's
                    // equipment step has them. 7/37 sells from the equipment box. Both show the box.
                    if (listCursors[menuTab][tabDepths[menuTab]][0] == 26)
                    {
                        pushByte(subScreenStack, 30);
                        collectSlotsTypeZero();
                        tabDepths[menuTab] = 2;
                    }
                    else
                    {
                        pushByte(subScreenStack, 37);
                    }
                    listCursors[menuTab][tabDepths[menuTab]][0] = gearBag[0];
                    listCursors[menuTab][tabDepths[menuTab]][2] = 0;
                    initActor(cameraFocus.tileMap[0], 44, 22, 125, 1, 0, 1, 0, -1, 0, -1, -1, 0, 1);
                    setPosition(listViews[0][tabDepths[0]], 0, 0, 9, 1);
                    break;
                case 27:
                    pushByte(subScreenStack, 31);
                    setUpSale();
                    break;
                case 28:
                    pushByte(subScreenStack, 18);
                    break;
                default:
                    break;
            }
            setActionLevel(0, 0, 0);
        }
        else if (getActionLevel(1, 0) >= 1)
        {
            pushByte(subScreenStack, 18);
            setActionLevel(1, 0, 0);
        }
    }

    /**
     * Handles the main screen actions. With a prompt open, it only dismisses it. Index 1 backs up
     * one depth or leaves the screen after saving. Index 0 runs the paid actions of tab 0 (card
     * level-up, evolution, skill change) and tab 1 (attribute upgrade). Index 7 toggles
     * infoMode.
     */
    private void handleCardUpgradeInput(int key)
    {
        int j = 0;
        int k = 0;
        int l = 0;
        int i = 0;
        if (popupState > 0 && popupState < 99)
        {
            if (getKeyLevel(key) >= 1)
            {
                // Returns without changing popupState, so the message stays up until
                // gameVars[17] reaches gameVars[18].
                if (gameVars[17] < gameVars[18])
                {
                    return; //间隔避免误操作
                }
                popupState = 0;
                if (gameVars[43] == 3 && gameVars[41] == 3)
                {
                    loadSound(areaMusicIndex[stageIndex], -1, 0);
                    pushByte(subScreenStack, 18);
                    pushByte(screenStack, 7);
                    listCursors[menuTab][tabDepths[menuTab]][2] = 0;
                }
                else if (gameVars[43] == 3 && gameVars[41] == 2 && gameVars[89] == 5)
                {
                    // Clearing gameVars 41 and 43 here ends the special flag case before the
                    // scene is left.
                    gameVars[41] = 0;
                    gameVars[43] = 0;
                    loadSound(areaMusicIndex[stageIndex], -1, 0);
                    pushByte(subScreenStack, 18);
                    pushByte(screenStack, 7);
                    listCursors[menuTab][tabDepths[menuTab]][2] = 0;
                }
                setKeyLevel(key, 0);
            }
            // Every state from 1 to 98 returns here, dismissed or not, so no other input is
            // handled while one is open.
            return;
        }
        if (popupState == 99)
        {
            if (getActionLevel(5, 0) >= 1 || getActionLevel(6, 0) >= 1)
            {
                // Only index 5 is handed to setActionLevel on this path.
                confirmChoice = confirmChoice == 0 ? 1 : 0;
                setActionLevel(5, 0, 0);
            }
        }
        if (getActionLevel(1, 0) >= 1)
        {
            if (popupState <= 0)
            {
                if (tabDepths[menuTab] > 0)
                {
                    // Going back to depth 1 on tab 1 rebuilds the sub-entries of the row picked at
                    // depth 0. Rows are seven ints wide, so row 2 starts at offset 14.
                    tabDepths[menuTab]--;
                    infoMode = 0;
                    if (tabDepths[menuTab] == 1)
                    {
                        if (menuTab == 1)
                        {
                            buildVisibleEntries(menuTab);
                            loadSubEntries(listCursors[menuTab][0][2] * 7);
                        }
                    }
                    else if (tabDepths[menuTab] == 0)
                    {
                        buildVisibleEntries(menuTab);
                    }
                }
                else
                {
                    // && binds tighter than ||, so leaving is allowed when gameVars[43] is 0 or
                    // below, or when 43, 41 and 89 are 3, 2 and anything but 2.
                    if (gameVars[43] <= 0 || gameVars[43] == 3 && gameVars[41] == 2 && gameVars[89] != 2)
                    {
                        //CLEAN UP
                        shopItems = null;
                        // Player stats, maximum stamina, equipment and final stats are recomputed
                        // in this order before saving; the same chain follows each paid change
                        // below.
                        applyPlayerStats();
                        computeMaxStamina();
                        applyEquipment();
                        computeStats(player);
                        //SAVE
                        if (gameVars[41] <= 0)
                        {
                            // The save is skipped while gameVars[41] is above zero.
                            savePlayerData();
                        }
                        resetListViews(0, 0, 1, 1);
                        menuTab = 0;
                        resetCounters();
                        resetAllCooldowns();
                        pushByte(subScreenStack, 33);
                        selectMenuEntry(29, charmIds);
                    }
                    setKeyLevel(key, 0);
                }
            }
            else
            {
                // Only state 99 reaches this point, because states 1 to 98 returned earlier; index
                // 1 closes the prompt.
                popupState = 0;
            }
            setActionLevel(1, 0, 0);
        }
        else if (getActionLevel(0, 0) >= 1)
        {
            switch (menuTab)
            {
                case 0:
                    if (gameVars[43] == 3 && gameVars[41] == 2 && gameVars[89] == 4)
                    {
                        popupState = 4;
                    }
                    else if (shopItems.length > 0)
                    {
                        if (tabDepths[menuTab] == 0)
                        {
                            // List index 0 is the player's own card. For any other index i,
                            // shopItems[i * 7 + 2] is that card's row offset in gearBag,
                            // with the type at +0 and the level at +2. For example, i = 2 reads
                            // shopItems[16].
                            i = listCursors[menuTab][tabDepths[menuTab]][2];
                            if (i == 0)
                            {
                                j = player.equippedGear[0][0];
                                k = player.equippedGear[0][2];
                            }
                            else
                            {
                                j = gearBag[shopItems[i * 7 + 2] + 0];
                                k = gearBag[shopItems[i * 7 + 2] + 2];
                            }
                            //升级
                            if (k < 10)
                            {
                                if (meetsRequirements(j, k))
                                {
                                    // The price is the last element of weaponUpgrades[j][0]; for a
                                    // length of 4, that is element 3. Too little gold gives state
                                    // 3, and a failed meetsRequirements gives state 2.
                                    if (player.money[0] >= weaponUpgrades[j][0][weaponUpgrades[j][0].length - 1])
                                    {
                                        payCost(j, 0);
                                        if (i == 0)
                                        {
                                            player.equippedGear[0][2]++;
                                        }
                                        else
                                        {
                                            gearBag[shopItems[i * 7 + 2] + 2]++;
                                        }
                                        gameVars[52] = 1;
                                        // In this flag case, gameVars[41] goes from 2 to 3, a
                                        // tip is shown and the player card's slots 3 to 5 are
                                        // zeroed.
                                        if (gameVars[43] == 3 && gameVars[41] == 2)
                                        {
                                            gameVars[47] = -1;
                                            gameVars[41]++;
                                            initActor(findUnitByType(56).tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
                                            player.equippedGear[0][3] = 0;
                                            player.equippedGear[0][4] = 0;
                                            player.equippedGear[0][5] = 0;
                                        }
                                        applyPlayerStats();
                                        computeMaxStamina();
                                        applyEquipment();
                                        computeStats(player);
                                        player.counters[18] = 0;
                                        setAnimationTimer(10, 7);
                                        buildVisibleEntries(menuTab);
                                        popupState = 1; //升级完成
                                    }
                                    else
                                    {
                                        popupState = 3;
                                    }
                                }
                                else
                                {
                                    popupState = 2;
                                }
                            }
                            else if (weaponUpgrades[j][1][0] == -1)
                            {
                                popupState = 5;
                            }
                            else
                            {
                                //进化
                                if (meetsRequirements(j, k))
                                {
                                    if (player.money[0] >= weaponUpgrades[j][0][weaponUpgrades[j][0].length - 1])
                                    {
                                        payCost(j, 0);
                                        if (i == 0)
                                        {
                                            // The evolved type is taken from the fourth-from-last
                                            // element of weaponUpgrades[j][1] (index 2 for a length
                                            // of 6), and the level restarts at 0.
                                            player.equippedGear[0][0] = (short)weaponUpgrades[j][1][weaponUpgrades[j][1].length - 4];
                                            player.equippedGear[0][2] = 0;
                                        }
                                        else
                                        {
                                            gearBag[shopItems[i * 7 + 2] + 0] = (short)weaponUpgrades[j][1][weaponUpgrades[j][1].length - 4];
                                            gearBag[shopItems[i * 7 + 2] + 2] = 0;
                                        }
                                        setAnimationTimer(10, 7);
                                        buildVisibleEntries(menuTab);
                                        popupState = 1; //进化完成
                                    }
                                    else
                                    {
                                        popupState = 3;
                                    }
                                }
                                else
                                {
                                    popupState = 2;
                                }
                            }
                        }
                        else if (tabDepths[menuTab] == 1)
                        {
                            // The first press opens prompt 99 with confirmChoice at 1; a second press
                            // with confirmChoice at 1 commits.
                            if (popupState == 0)
                            {
                                popupState = 99;
                                confirmChoice = 1;
                            }
                            else if (popupState == 99)
                            {
                                if (confirmChoice == 1)
                                {
                                    // enchantOffers rows are seven ints wide. Slot +1 equal to 1
                                    // allows the change, above 1 sets state 3, and 0 or below sets
                                    // state 2.
                                    if (enchantOffers[listCursors[menuTab][tabDepths[menuTab]][2] * 7 + 1] > 0)
                                    {
                                        if (enchantOffers[listCursors[menuTab][tabDepths[menuTab]][2] * 7 + 1] > 1)
                                        {
                                            popupState = 3;
                                        }
                                        else
                                        {
                                            //CONFIRM
                                            payCost(listCursors[menuTab][tabDepths[menuTab] - 1][0], listCursors[menuTab][tabDepths[menuTab]][2]);
                                            //SET SKILL
                                            shopItems[listCursors[menuTab][0][2] * 7] = (short)listCursors[menuTab][tabDepths[menuTab]][0];
                                            // Slot 6 equal to 1 marks the row as the player's own
                                            // card. Otherwise slot 2 gives the card's offset in
                                            // gearBag.
                                            if (shopItems[listCursors[menuTab][0][2] * 7 + 6] == 1)
                                            {
                                                player.equippedGear[0][0] = (short)listCursors[menuTab][tabDepths[menuTab]][0];
                                            }
                                            else
                                            {
                                                gearBag[shopItems[listCursors[menuTab][0][2] * 7 + 2]] = (short)listCursors[menuTab][tabDepths[menuTab]][0];
                                            }
                                            popupState = 1;
                                            gameVars[52] = 1;
                                            if (gameVars[43] == 3 && gameVars[41] == 2)
                                            {
                                                gameVars[47] = -1;
                                                gameVars[41]++;
                                                initActor(findUnitByType(56).tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
                                                player.equippedGear[0][3] = 0;
                                                player.equippedGear[0][4] = 0;
                                                player.equippedGear[0][5] = 0;
                                            }
                                            applyPlayerStats();
                                            computeMaxStamina();
                                            applyEquipment();
                                            computeStats(player);
                                            player.counters[18] = 0;
                                            // The sorts can move rows, so the list goes back to
                                            // depth 0, is rebuilt, and the cursor jumps to the
                                            // first entry.
                                            compactSlots(gearBag, 1, -1, 7);
                                            compactSlots(bagItems, 1, -1, 3);
                                            tabDepths[menuTab] = 0;
                                            buildVisibleEntries(menuTab);
                                            setPosition(listViews[menuTab][tabDepths[menuTab]], 0, 0, 1, 3);
                                            if (shopItems.length > 0)
                                            {
                                                listCursors[menuTab][tabDepths[menuTab]][0] = shopItems[0];
                                                listCursors[menuTab][tabDepths[menuTab]][2] = 0; //index
                                            }
                                            setAnimationTimer(10, 7);
                                        }
                                    }
                                    else
                                    {
                                        popupState = 2;
                                    }
                                }
                                else
                                {
                                    popupState = 0;
                                }
                            }
                        }
                    }
                    break;
                case 1:
                    if (shopItems.length > 0)
                    {
                        if (tabDepths[menuTab] == 0)
                        {
                            // Loads the chosen row's sub-entries (row times 7) before going
                            // deeper, so the first sub-entry can seed the cursor.
                            loadSubEntries(listCursors[menuTab][tabDepths[menuTab]][2] * 7);
                            tabDepths[menuTab]++;
                            setPosition(listViews[menuTab][tabDepths[menuTab]], 0, 0, 1, 3);
                            listCursors[menuTab][tabDepths[menuTab]][0] = socketEntries[0]; //index
                            listCursors[menuTab][tabDepths[menuTab]][2] = 0;
                        }
                        else if (tabDepths[menuTab] == 1)
                        {
                            // A cursor value of 0 or below opens the growth view. A positive value
                            // is an attribute to upgrade.
                            if (listCursors[menuTab][tabDepths[menuTab]][0] <= 0)
                            {
                                //进入属性成长情况
                                tabDepths[menuTab]++;
                                buildVisibleEntries(menuTab);
                                buildUpgradeStates(listCursors[menuTab][tabDepths[menuTab] - 1][2] * 7);
                                // The multiplication runs before the division. For example, a
                                // sub-entry of 305 reads enchantOffers[2135 / 100] =
                                // enchantOffers[21], and its type 305 / 100 = 3 becomes the list
                                // index.
                                listCursors[menuTab][tabDepths[menuTab]][0] = enchantOffers[socketEntries[listCursors[menuTab][tabDepths[menuTab] - 1][2] * 7] * 7 / 100];
                                if (socketEntries[listCursors[menuTab][tabDepths[menuTab] - 1][2] * 7] / 100 < 4)
                                {
                                    setPosition(listViews[menuTab][tabDepths[menuTab]], 0, 0, 1, 3);
                                    listCursors[menuTab][tabDepths[menuTab]][2] = socketEntries[listCursors[menuTab][tabDepths[menuTab] - 1][2] * 7] / 100;
                                }
                                else
                                {
                                    setPosition(listViews[menuTab][tabDepths[menuTab]], 0, 1, 1, 3);
                                    listCursors[menuTab][tabDepths[menuTab]][2] = socketEntries[listCursors[menuTab][tabDepths[menuTab] - 1][2] * 7] / 100;
                                }
                            }
                            else //升级属性
                            {
                                // the value holds the attribute type in the hundreds and its level below
                                i = listCursors[menuTab][tabDepths[menuTab]][0];
                                // For example, i = 205 gives type j = 2 and level l = 5. It
                                // upgrades only while 5 is below enchantCosts[2].length - 1,
                                // checks requirements for 206, and charges the last element of
                                // enchantCosts[2][5].
                                j = i / 100;
                                l = i % 100;
                                if (l < enchantCosts[j].length - 1) //等级未达上限
                                {
                                    if (meetsUpgradeRequirements(i + 1))
                                    {
                                        if (player.money[0] < enchantCosts[j][l][enchantCosts[j][l].length - 1])
                                        {
                                            popupState = 5;
                                        }
                                        else
                                        {
                                            setAnimationTimer(10, 7);
                                            popupState = 1; //升级完成
                                            // l is reused here: it now holds the card's
                                            // gearBag offset, not the level.
                                            l = shopItems[listCursors[menuTab][tabDepths[menuTab] - 1][2] * 7 + 2];
                                            payUpgradeCost(i + 1);
                                            if (shopItems[listCursors[menuTab][tabDepths[menuTab] - 1][2] * 7 + 6] == 1)
                                            {
                                                // The player's card keeps attribute values in slots
                                                // 3 and up. The list index chooses the slot, so
                                                // index 1 raises cards[0][4].
                                                player.equippedGear[0][3 + listCursors[menuTab][tabDepths[menuTab]][2]]++;
                                                buildVisibleEntries(menuTab);
                                                loadSubEntries(listCursors[menuTab][tabDepths[menuTab] - 1][2] * 7); //再次加载数据
                                            }
                                            else
                                            {
                                                gearBag[l + 3 + listCursors[menuTab][tabDepths[menuTab]][2]]++;
                                                buildVisibleEntries(menuTab);
                                                loadSubEntries(listCursors[menuTab][tabDepths[menuTab] - 1][2] * 7); //再次加载数据
                                            }
                                            // After the sub-entries are reloaded, the view still
                                            // returns to depth 0 and the list is rebuilt.
                                            tabDepths[menuTab] = 0;
                                            buildVisibleEntries(menuTab);
                                        }
                                    }
                                    else
                                    {
                                        popupState = 2;
                                    }
                                }
                                else
                                {
                                    popupState = 4; //MAX LEVEL
                                }
                            }
                        }
                        else if (popupState == 0)
                        {
                            popupState = 99;
                            confirmChoice = 1;
                        }
                        else if (popupState == 99)
                        {
                            if (confirmChoice == 1)
                            {
                                i = listCursors[menuTab][tabDepths[menuTab]][0];
                                j = i / 100;
                                // This check compares the level against the full table length, and
                                // enchantOffers rows are seven ints wide.
                                if (i % 100 < enchantCosts[j].length)
                                {
                                    if (enchantOffers[listCursors[menuTab][tabDepths[menuTab]][2] * 7 + 1] > 0)
                                    {
                                        if (enchantOffers[listCursors[menuTab][tabDepths[menuTab]][2] * 7 + 1] > 1)
                                        {
                                            popupState = 5;
                                        }
                                        else
                                        {
                                            payUpgradeCost(listCursors[menuTab][tabDepths[menuTab]][0]);
                                            l = shopItems[listCursors[menuTab][tabDepths[menuTab] - 1][2] * 7 + 2];
                                            if (shopItems[listCursors[menuTab][tabDepths[menuTab] - 1][2] * 7 + 6] == 1)
                                            {
                                                // The chosen value, which holds the type in the
                                                // hundreds and the level below, is written into slot
                                                // 3 plus the parent list index.
                                                player.equippedGear[0][3 + listCursors[menuTab][tabDepths[menuTab] - 1][2]] = (short)listCursors[menuTab][tabDepths[menuTab]][0];
                                            }
                                            else
                                            {
                                                gearBag[l + 3 + listCursors[menuTab][tabDepths[menuTab] - 1][2]] = (short)listCursors[menuTab][tabDepths[menuTab]][0];
                                            }
                                            tabDepths[menuTab] = 0;
                                            buildVisibleEntries(menuTab);
                                            popupState = 1; //升级完成
                                            setAnimationTimer(10, 7);
                                            // Step 4 of gameVars[89] moves to 5, and both
                                            // player and game data are saved straight away.
                                            if (gameVars[89] == 4)
                                            {
                                                gameVars[89] = 5;
                                                gameVars[47] = -1;
                                                gameVars[87] = 1;
                                                rewardSlots[0] = 0;
                                                savePlayerData();
                                                saveGameData();
                                            }
                                        }
                                    }
                                    else
                                    {
                                        popupState = 2;
                                    }
                                }
                                else
                                {
                                    popupState = 4; //最高等级
                                    // The break only leaves the switch; the recompute and
                                    // setActionLevel after it still run.
                                    break;
                                }
                            }
                            else
                            {
                                popupState = 0;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // Runs after every tab action on index 0, including ones that only opened a message,
            // so stats always match the current cards.
            applyEquipment();
            computeStats(player);
            setActionLevel(0, 0, 0);
        }
        else if (getActionLevel(7, 0) >= 1)
        {
            // The filter toggles on tab 0, on tab 1 away from depth 0, and on tab 2 at depth 2;
            // anywhere else index 7 changes nothing.
            if ((menuTab == 0) || (menuTab == 1 && tabDepths[menuTab] != 0) || (menuTab == 2 && tabDepths[menuTab] == 2))
            {
                infoMode = infoMode == 0 ? 1 : 0; //filter
            }
            setActionLevel(7, 0, 0);
        }
        // With any result or prompt state set above, the key is cleared through setKeyLevel.
        if (popupState > 0)
        {
            setKeyLevel(key, 0);
        }
    }

    /*
     * Handles menu key input by moving a selection and, on confirm, buying or upgrading entries of the
     * seven-short shopItems records. applyAction dispatches on the screen id in subScreenStack[0]: it
     * picks a list, a layout and a page size, may switch tabs through switchTab, then calls the
     * horizontal, vertical, grid or amount-adjusting mover. Every mover works on the row
     * listCursors[menuTab][tabDepths[menuTab]]: element 2 is the selected index
     * and element 0 an adjustable amount, while listViews keeps follower counters beside it. A tab
     * switch therefore has to happen before a move so the right row is used. handleKey leaves a result
     * code in popupState that its next call consumes. updateSlotStates, scrollPage and advancePage
     * keep markers and text offsets in boardStarLevels, comboTimings, openStarLevels and gameVars.
     */
    /**
     * The input methods below are private and work directly on arrays inherited from FrameData.
     */
	
	
	/**
	 * A pending result code in popupState (2, 4, 5 or 6, set below) blocks purchases: the next
	 * qualifying key clears it, moves the selection and returns. Otherwise getActionLevel levels 0,
	 * 1 and 7 buy, discard the shop state, or toggle infoMode.
	 */
	private void handleKey(int key){
		if (popupState>0) {
			if (getKeyLevel(key)>= 1) {
				// While gameVars[17] is below gameVars[18] the key is ignored and the
				// result code stays set.
				if (gameVars[17]<gameVars[18])return;
				// Column 0 of each seven-short record forms the list the vertical mover walks;
				// e.g. 21 shorts give 3 entries taken from indices 0, 7 and 14.
				short[] itemList = new short[shopItems.length/7]; 
				
				for (int i = 0; i < itemList.length; i++) {
					itemList[i] = shopItems[ i*7];
				}
				moveCursorWrapped(itemList, key,itemList.length);
				popupState = 0;
				
				// Only with this pair of gameVars values does clearing the result also reload
				// the area sound and push states 18 and 7.
				if (gameVars[43] == 3 && gameVars[41] == 2) {
					loadSound(areaMusicIndex[stageIndex], -1, 0);
					pushByte(subScreenStack, 18); 
					pushByte(screenStack, 7);
					 
				}
				 setKeyLevel(key,0);
			}
			return;
		} else if (getActionLevel(0, 0)>=1) {
			if (shopItems.length > 0) {
				short craft =0;
				int craftCount = 0;
				int craftCost =0;
				// The selected index times the record width gives the record start; e.g. index 2
				// gives craftIndex 14, so shorts 14 to 20 belong to it.
				int craftIndex = listCursors[menuTab][tabDepths[menuTab]][2]*7;
				craft = shopItems[craftIndex+0 ];
				int craftGroup = craft/100;
				// Field 6 decides where the owned count lives: 1 means player.equippedGear at
				// craft/100, otherwise gearBag at field 2 plus 2.
				if (shopItems[craftIndex+6]==1) { 
					craftCount = player.equippedGear[craft/100][2];
				}else{
					craftCount = gearBag[shopItems[craftIndex+2]+2];
				}
				// The cost is the last element of this item's equipmentUpgrades row, found by subtracting
				// the group's rangeSteps from the id; e.g. craft 305 uses group 3 and row 305
				// minus rangeSteps[3].
				craftCost =equipmentUpgrades[craftGroup][craft-rangeSteps[craftGroup]][equipmentUpgrades[craftGroup][craft-rangeSteps[craftGroup]].length-1];
				if (shopItems[craftIndex+6]==1) { 
					// Below 10 a purchase adds one to the count; at 10 the entry is replaced by
					// its next stage instead.
					if (craftCount<10) {
						if (meetsCraftRequirements(craft, craftCount)) {
							// The cost is compared with, and paid from,
							// player.money[0]; result codes are 4 bought, 5 cannot
							// afford, 2 when meetsCraftRequirements refuses.
							if (craftCost<=player.money[0]) {
								applyCostEffects(shopItems[craftIndex+0]); 
								shopItems[craftIndex+2]+=1;
								player.money[0] -= craftCost; 
								player.equippedGear[shopItems[craftIndex]/100][2]+=1;
								popupState = 4;
								if (gameVars[43]==3&&gameVars[41]==2 && gameVars[89] == 1) {
									
									gameVars[53] = 1;
									
								}
								 
								// All four success paths rebuild list 0 and call
								// setAnimationTimer(10,7) after changing the counts.
								buildListFor(0); 
								setAnimationTimer(10,7); 
							}else{
								popupState = 5;
							}
						} else {
							popupState = 2;
						}
					}else{
						 
						// The element three from the end of the equipmentUpgrades row is the next-stage
						// offset; -1 there marks a final stage and gives code 6.
						if (equipmentUpgrades[craftGroup][craft-rangeSteps[craftGroup]][equipmentUpgrades[craftGroup][craft-rangeSteps[craftGroup]].length-3]==-1) {
							popupState = 6;
						}else{
							if (meetsCraftRequirements(craft,craftCount)) {
								if (craftCost<=player.money[0]) {
									player.money[0] -= craftCost; 
									applyCostEffects(shopItems[craftIndex+0]);
									// The stored id becomes the next-stage offset plus the group's
									// rangeSteps, and the count restarts at 1, so the new
									// stage again counts up to 10.
									player.equippedGear[shopItems[craftIndex]/100][0] = (short)
											(equipmentUpgrades[craftGroup][craft-rangeSteps[craftGroup]][equipmentUpgrades[craftGroup][craft-rangeSteps[craftGroup]].length-3]+rangeSteps[craftGroup]);
									player.equippedGear[shopItems[craftIndex]/100][2] = 1;
									popupState = 4;
									
									buildListFor(0);
									setAnimationTimer(10,7);
								}else{
									popupState = 5;
								}
							}else{
								popupState = 2;
							}
						}
					}
				} else {
					// Here permission and cost are checked before the count, so a final-stage
					// entry the player cannot afford reports 5 rather than 6.
					if (meetsCraftRequirements(craft,craftCount)) {
							if (craftCost<=player.money[0]) {
								
								if (craftCount<10) {
									applyCostEffects(shopItems[craftIndex+0]);
									gearBag[shopItems[craftIndex+2]+2] = (short)(gearBag[shopItems[craftIndex+2]+2] + 1 );
									player.money[0] -= craftCost;
									
									popupState = 4;
									if (gameVars[43]==3&&gameVars[41]==2&& gameVars[89] == 1) {
										
										gameVars[53] = 1;
										
									}
									buildListFor(0);
									setAnimationTimer(10,7);
								} else {
									if (equipmentUpgrades[craftGroup][craft-rangeSteps[craftGroup]][equipmentUpgrades[craftGroup][craft-rangeSteps[craftGroup]].length-3]==-1) { 
										popupState = 6;
									}else{
										applyCostEffects(shopItems[craftIndex+0]);
										// Upgrading writes the new id at offset 0 and resets the
										// count at offset 2 of the same gearBag block.
										gearBag[shopItems[craftIndex+2]+0] = (short)
												(equipmentUpgrades[craftGroup][craft-rangeSteps[craftGroup]][equipmentUpgrades[craftGroup][craft-rangeSteps[craftGroup]].length-3]+rangeSteps[craftGroup]);
										gearBag[shopItems[craftIndex+2]+2] = 1;
										player.money[0] -= craftCost;
										
										popupState = 4;
										
										buildListFor(0);
										setAnimationTimer(10,7);
									}
								}
							}else{
								popupState = 5;
							}
						
					}else{
							popupState = 2;
					} 
				} 
				// Equipment and stats are recomputed after every confirm on a non-empty list,
				// whatever the result code.
				applyEquipment();
				computeStats(player);
				setActionLevel(0,0,0);
				 
			}
		} else if (getActionLevel(1, 0)>=1) {
			// Level 1 discards the shop list and every level layout, recomputes and saves stats,
			// resets the tab and counters, then pushes state 33 with the charm list.
			shopItems = null;
			for (int i = 0; i < levelLayouts.length; i++) {
				 levelLayouts[i] = null;
			} 
			applyEquipment();
			computeStats(player); 
			savePlayerData();
			resetListViews(0,0,1,1);
			menuTab = 0; 
			resetCounters();
			resetAllCooldowns();  
 
			pushByte(subScreenStack, 33); 
			selectMenuEntry(30,charmIds);

				setActionLevel(1,0,0);
		} else if (getActionLevel(7, 0)>=1) {
			// Level 7 flips infoMode between 0 and 1; any value other than 0 becomes 0.
			infoMode = (infoMode==0)?1:0;
			setActionLevel(7,0,0);
		}
		// Reached only when no code was pending on entry, so this acts on a code the confirm
		// branch just set.
		if (popupState>0) {
			 
			setKeyLevel(key,0);
		}
	}
 
	

	/**
	 * Moves the selected index one step along a row, wrapping at both ends within 0..length-1.
	 * listViews element 0 moves with it but is clamped to element 1 minus 1, so it stops at
	 * that bound while the index keeps going. The chosen list value, or the raw index when list is
	 * null, is then passed to pushInt.
	 */
	private void moveCursor(short[] list, int key, int length) {
		// A negative length means the whole list, so list must be non-null in that case.
		if (length< 0)length = list.length;
		int pressed = getKeyLevel(key);
		// Levels 1 and 3 make different setKeyLevel calls before the move; other levels make
		// neither.
		if (pressed== 1)setKeyLevel(key,2);
		if (pressed== 3)setKeyLevel(key,0);
		if (length> 0) {
			switch (key) {
			case -4: // right key
			case Canvas.KEY_NUM6 : { // number key '6'
				 
				// Example with length 5: index 4 wraps to 0 and the follower resets to 0.
				if (listCursors[menuTab][tabDepths[menuTab]][2]<length-1) {
					if (listViews[menuTab][tabDepths[menuTab]][0]<listViews[menuTab][tabDepths[menuTab]][1]-1) {
					listViews[menuTab][tabDepths[menuTab]][0]+=1; 
					}
					listCursors[menuTab][tabDepths[menuTab]][2] += 1; 
				}else{
					listViews[menuTab][tabDepths[menuTab]][0]=0;
					listCursors[menuTab][tabDepths[menuTab]][2]=0;
				}	
				gameVars[4]=0;
			} break;
			case -3 : // left key
			case Canvas.KEY_NUM4 :{ // number key '4'
				if (listCursors[menuTab][tabDepths[menuTab]][2]>0) {
					if (listViews[menuTab][tabDepths[menuTab]][0]>0) {
					listViews[menuTab][tabDepths[menuTab]][0]-=1; 
					}
					listCursors[menuTab][tabDepths[menuTab]][2] -= 1;
				}else{
					// Wrapping backward puts the index on the last entry and the follower on its
					// own last position.
					listViews[menuTab][tabDepths[menuTab]][0]=listViews[menuTab][tabDepths[menuTab]][1]-1;
					listCursors[menuTab][tabDepths[menuTab]][2]=length-1;
				} 
				gameVars[4]=0;
			} break;
				
			}
		}
		if (list!=null) { 
				pushInt(listCursors[menuTab][tabDepths[menuTab]] ,list[ listCursors[menuTab][tabDepths[menuTab]][2] ] ); 
		}else{
				pushInt(listCursors[menuTab][tabDepths[menuTab]] ,  listCursors[menuTab][tabDepths[menuTab]][2] ); 
		}
	}
	
	
	/**
	 * Vertical counterpart of moveCursor, using listViews elements 2 and 3 instead of 0 and 1.
	 * Before moving it copies the old element 2 into skillParams for the current tab and level.
	 * With a list, the do-while keeps stepping past negative entries, so they can never be
	 * selected.
	 */
	private void moveCursorWrapped(short[] list, int key, int length) {
		// A null list with a negative length keeps length negative, so no move happens and only
		// pushInt runs.
		if (list!=null&&length< 0)length = list.length;
		int pressed = getKeyLevel(key);
		if (pressed== 1)setKeyLevel(key,2);
		if (pressed== 3)setKeyLevel(key,0);
		if (length> 0) {
			switch (key) {
			case -2: // down key
			case Canvas.KEY_NUM8: { // number key '8'
				skillParams[menuTab][tabDepths[menuTab]] = listViews[menuTab][tabDepths[menuTab]][2];
				// skip entries marked negative in the list
				do {
					if (listCursors[menuTab][tabDepths[menuTab]][2]<length-1) {
						if (listViews[menuTab][tabDepths[menuTab]][2]<listViews[menuTab][tabDepths[menuTab]][3]-1) {
						listViews[menuTab][tabDepths[menuTab]][2]+=1; 
						}
						listCursors[menuTab][tabDepths[menuTab]][2] += 1; 
					}else{
						listViews[menuTab][tabDepths[menuTab]][2]=0;
						listCursors[menuTab][tabDepths[menuTab]][2]=0;
					}	
				} while (list!=null&&list[ listCursors[menuTab][tabDepths[menuTab]][2] ]<0);
				gameVars[4]=0;
			} break;
			case -1: // up key
			case Canvas.KEY_NUM2 : { // number key '2'
				skillParams[menuTab][tabDepths[menuTab]] = listViews[menuTab][tabDepths[menuTab]][2];
				do {
					if (listCursors[menuTab][tabDepths[menuTab]][2]>0) {
						if (listViews[menuTab][tabDepths[menuTab]][2]>0) {
						listViews[menuTab][tabDepths[menuTab]][2]-=1; 
						}
						listCursors[menuTab][tabDepths[menuTab]][2] -= 1;
					}else{
						 
						// Wrapping to the end sets the follower to the smaller of element 3 and
						// length, minus 1; e.g. length 3 with element 3 equal to 5 gives 2, length
						// 8 gives 4.
						if (length>=listViews[menuTab][tabDepths[menuTab]][3]) {
							listViews[menuTab][tabDepths[menuTab]][2]=listViews[menuTab][tabDepths[menuTab]][3]-1;
						}else{
							listViews[menuTab][tabDepths[menuTab]][2]=length-1;
						}
						listCursors[menuTab][tabDepths[menuTab]][2]=length-1;
					}
				} while (list!=null&&list[ listCursors[menuTab][tabDepths[menuTab]][2] ]<0);
				gameVars[4]=0;
			} break;
				
			}
		}
		if (list!=null) {
			// An empty list skips pushInt because there is no entry to report.
			if (list.length>0)pushInt(listCursors[menuTab][tabDepths[menuTab]] ,list[ listCursors[menuTab][tabDepths[menuTab]][2] ] );
		}else{
				pushInt(listCursors[menuTab][tabDepths[menuTab]] ,  listCursors[menuTab][tabDepths[menuTab]][2] ); 
		}
	}
	
	/**
	 * Moves the index over a grid of gridWidth columns and gridHeight rows stored row by row,
	 * wrapping at every edge. getActionLevel levels 3 and 4 move one row back or forward, levels 5
	 * and 6 one column back or forward. The listViews followers move as in the single-axis
	 * movers, and pushInt is not called here.
	 */
	private void moveGridCursor(short[] list, int key, int gridWidth, int gridHeight) {
		 
		int pressed = getKeyLevel(key);
		if (pressed== 1)setKeyLevel(key,2);
		if (pressed== 3)setKeyLevel(key,0);
		 
		if (getActionLevel(3,0)>=1) {
			if (listCursors[menuTab][tabDepths[menuTab]][2]>=gridWidth) {
				if (listViews[menuTab][tabDepths[menuTab]][2]>0) {
					listViews[menuTab][tabDepths[menuTab]][2]-=1; 
				}
				listCursors[menuTab][tabDepths[menuTab]][2] -= gridWidth;
			}else{ 
				listViews[menuTab][tabDepths[menuTab]][2] = listViews[menuTab][tabDepths[menuTab]][3]-1;
				// Wrapping from the first row adds the grid height in rows; e.g. width 9, height
				// 3: index 4 becomes 22.
				listCursors[menuTab][tabDepths[menuTab]][2] += gridWidth * (gridHeight-1);
			}
		}  else if (getActionLevel(4,0)>=1) {
			if (listCursors[menuTab][tabDepths[menuTab]][2]<(gridWidth * (gridHeight-1))) {
				if (listViews[menuTab][tabDepths[menuTab]][2]<listViews[menuTab][tabDepths[menuTab]][3]-1) {
					listViews[menuTab][tabDepths[menuTab]][2]+=1; 
				}
				listCursors[menuTab][tabDepths[menuTab]][2] += gridWidth;
			}else{
				listViews[menuTab][tabDepths[menuTab]][2]=0;
				// From the last row it returns to the same column of the first row; e.g. index 22
				// with width 9 becomes 4.
				listCursors[menuTab][tabDepths[menuTab]][2] =  listCursors[menuTab][tabDepths[menuTab]][2]%gridWidth;
			}
		} else  if (getActionLevel(5,0)>=1) {
			if ((listCursors[menuTab][tabDepths[menuTab]][2]%gridWidth)>0) {
				if (listViews[menuTab][tabDepths[menuTab]][0]>0) {
					listViews[menuTab][tabDepths[menuTab]][0]-=1; 
				}
				listCursors[menuTab][tabDepths[menuTab]][2] -= 1;
			}else{
				listViews[menuTab][tabDepths[menuTab]][0]=listViews[menuTab][tabDepths[menuTab]][1]-1;
				// At column 0 it jumps to the last column of the same row; e.g. index 9 with width
				// 9 becomes 17.
				listCursors[menuTab][tabDepths[menuTab]][2] += (gridWidth-1);
			}
		}else if (getActionLevel(6,0)>=1) {
			if ((listCursors[menuTab][tabDepths[menuTab]][2]%gridWidth)<(gridWidth-1)) {
				if (listViews[menuTab][tabDepths[menuTab]][0]<listViews[menuTab][tabDepths[menuTab]][1]-1) {
					listViews[menuTab][tabDepths[menuTab]][0]+=1; 
				}
				listCursors[menuTab][tabDepths[menuTab]][2] += 1;
			}else{
				listViews[menuTab][tabDepths[menuTab]][0]=0;
				// At the last column it returns to column 0 of the same row; e.g. index 17 with
				// width 9 becomes 9.
				listCursors[menuTab][tabDepths[menuTab]][2] -= (gridWidth-1);
			}
			 
		} 
		
 
	}

	
	/**
	 * The first switch sets list, actionType (1 vertical list, 3 grid, 5 amount, 0 or 4 special
	 * handling), pageSize and tabCount, and may switch tabs and rebuild data on the way. The
	 * second part runs the matching mover. A pageSize or tabCount of -1 means not set; for a
	 * vertical list, pageSize -1 means the whole list.
	 */
	private void applyAction(int key){
		short[] list = null;
		int actionType = 0;
		int pageSize = -1;
		int tabCount = -1;
		switch (subScreenStack[0]) {
		case 0:
			actionType = 1;
			list =mainMenuEntries;
		break;
		case 1:
			actionType = 1;
			list =potionIds;
		break;
		case 3:
			actionType = 4;
		break;
		case 14:
			actionType = 0;
					
		break;
		case 19:
			actionType = 1;
			list =boardStarLevels[0];
		break;
		case 30:
		case 27:
			if (tabDepths[menuTab] == 1) {
				tabCount = weaponStats.length;
			} else {
				tabCount = 9;
				// Grid row count: seven-short records shown 9 per row, rounded up; e.g. 70 shorts
				// give 10 entries and 2 rows.
				pageSize = gearChoices.length/7/tabCount + ((gearChoices.length/7)%tabCount==0?0:1);
				actionType = 3;
			}
		break; 
		case 31:
			actionType = 3;
			tabCount = 9;
			// The same rounding for three-short bagItems records: 60 shorts give 20 entries, 20/9 =
			// 2 plus 1 for the remainder, so 3 rows.
			pageSize = bagItems.length/3/tabCount +((bagItems.length/3)%tabCount==0?0:1);
			if (menuTab==1) {
				actionType = 5;
			}
		break; 
		case 32: 
			if (tabDepths[menuTab] == 0) {
				actionType = 1;
				// On level 0 the length comes from gameVars[5] and list stays null, so moves
				// work on raw indices.
				pageSize = gameVars[5];
			} else if (tabDepths[menuTab] >= 1) {
				actionType = 5;
			}
		break; 
		case 33:
			actionType = 1;
			list =charmIds;
		break;
		case 28:
			actionType = 1;
			list =chainIds;
		break;
		case 37:
			// The equipment box that handleSellInput sells from, 9 cells a row.
			actionType = 3;
			tabCount = 9;
			pageSize = gearBag.length/7/tabCount;
		break;
		case 34:
			if (menuTab == 0 && tabDepths[menuTab] == 1) {
				tabCount = 1;
				list = new short[enchantOffers.length/7];
				for (int i = 0; i < list.length; i++) {
					list[i] = enchantOffers[ i*7];
				}
			} else if (menuTab == 1 && tabDepths[menuTab] > 0) {
				tabCount = 1;
				if (tabDepths[menuTab] == 1) {
					list = new short[socketEntries.length/7];
					for (int i = 0; i < list.length; i++) {
						list[i] = socketEntries[ i*7];
					}
				} else if (tabDepths[menuTab] == 2) {
					list = new short[enchantOffers.length/7];
					for (int i = 0; i < list.length; i++) {
						list[i] = enchantOffers[ i*7];
					}
				}
			} else {
				// On other tabs switchTab is tried only when gameVars[87] is positive; with
				// pageSize still -1, only its levels 5 and 6 can change the tab.
				tabCount = 2;
				if (gameVars[87] > 0) {
					if (switchTab(key,tabCount,pageSize) >= 0) 
						buildVisibleEntries(menuTab);
				}
				list = new short[shopItems.length/7];
				for (int i = 0; i < list.length; i++) {
					list[i] = shopItems[ i*7];
				}
			}
			
			// pageSize is set after the list is built, so the vertical mover sees exactly its
			// entry count.
			pageSize = list.length;
			actionType = 1;
		break;
		case 35: 
			tabCount = 1;
			// A tab change swaps shopItems for the new tab's layout before the list is rebuilt
			// from it.
			if (switchTab(key,tabCount,pageSize) >= 0) 
				shopItems = levelLayouts[menuTab];
			list = new short[shopItems.length/7];
			for (int i = 0; i < list.length; i++) {
				list[i] = shopItems[ i*7];
			}
		
			pageSize = list.length;
			actionType = 1;
		break;
		case 36: 
			tabCount = 1;
			if (switchTab(key,tabCount,pageSize) >= 0) 
				buildSpecialList(menuTab);
			// ownedCards records are three shorts wide, unlike the seven-short tables above.
			list = new short[ownedCards.length/3];
			for (int i = 0; i < list.length; i++) {
				list[i] = ownedCards[ i*3];
			}
			
			pageSize = list.length;
			actionType = 1;
		break;
		case 39: 
			tabCount = 3;
			// The return value is ignored; tab 0 shows itemIcons, and other tabs keep list null.
			switchTab(key,tabCount,pageSize);
			
			if (menuTab==0) {
				list = itemIcons;
				pageSize = list.length;
			} 
			actionType = 4;
		break; 
		case 45:
			actionType = 1;
			pageSize = mapIds.length;
			list = mapIds;
		break;
		case 46: 
			actionType = 3;
			tabCount = 9;
			pageSize = bagItems.length/3/tabCount +((bagItems.length/3)%tabCount==0?0:1);
			if (menuTab==1) {
				actionType = 5;
			}
		break; 
		default: 
			actionType = 3;
		break; 
		}
		// Movers run only on level 1 or higher; actionType 4 and tab level 1 of screen 27 skip the
		// main dispatch and take the special handling in the else part.
		if (getKeyLevel(key)>= 1) {
			if (actionType != 4 && (subScreenStack[0] != 27 || tabDepths[menuTab] != 1)) {
			 
		switch (actionType) {
		case 1:
			moveCursorWrapped(list, key,pageSize);
			if (subScreenStack[0] == 32) {
				if (tabDepths[menuTab] == 0) {
					gameVars[60] = 160;
					// Each move on screen 32 level 0 also shows the help text named by the
					// selected shopGoods record, two shorts wide, with gameVars[60] set to
					// 160.
					currentMessage = helpText[ shopGoods[ listCursors[menuTab][tabDepths[menuTab]][2]*2]][1];
				}
			}
			break;
		case 3:
			// Grid moves pass tabCount as the width and pageSize as the height, e.g. 9 wide and 3
			// rows for 20 bagItems entries.
			moveGridCursor(null, key,tabCount,pageSize);
			if (subScreenStack[0] == 46 || subScreenStack[0] == 31) {
				gameVars[60] = 160;
				// The sell screens read the bagItems record at tab 0's index: a positive
				// second field shows the help text named by the first field, otherwise the message
				// is cleared.
				if (bagItems[ listCursors[0][tabDepths[0]][2]*3+1] > 0)
					currentMessage = helpText[ bagItems[ listCursors[0][tabDepths[0]][2]*3]][1];
				else
					currentMessage = "";
			}
			
			break;
		case 5: 
			if (subScreenStack[0] == 32) {
				// On screen 32 the amount changes only when the shopGoods value for tab 0's
				// selection exceeds 32; other screens always adjust it, capped at 99.
				if (shopGoods[ listCursors[0][0][2]*2] > 32)
					adjustValue(key,99);
			} else 
				adjustValue(key,99);
			switch (subScreenStack[0]) {
			case 31:
			case 46:
				if (menuTab == 1) {
					// adjustValue can step 10 past the bagItems limit of tab 0's selection, so
					// the sell screens clamp the amount back to that limit; e.g. 8 with limit 12 rises
					// to 18, then becomes 12.
					if (listCursors[menuTab][tabDepths[menuTab]][0] > bagItems[ listCursors[menuTab-1][tabDepths[menuTab-1]][2]*3+1]) {
						listCursors[menuTab][tabDepths[menuTab]][0] = 
								bagItems[ listCursors[menuTab-1][tabDepths[menuTab-1]][2]*3+1];
					}
				}
				break;
			case 32: 
				if (listCursors[menuTab][tabDepths[menuTab]][0] * Math.abs(shopGoods[ listCursors[0][0][2]*2+1]) > player.money[0]) { 
					
				}
				break;
			}
			break;
		}
			
			} else {
			if (subScreenStack[0] == 27) {
				// Screen 27 at tab level 1 moves horizontally over tabCount entries with no list.
				moveCursor(list, key,tabCount); 
			}
			
			if (subScreenStack[0] == 39 && menuTab == 0) {
				moveCursorWrapped(list, key,pageSize);
				if (listCursors[menuTab][tabDepths[menuTab]][0] > 0)
					currentMessage = helpText[ listCursors[menuTab][tabDepths[menuTab]][0]][1];
				gameVars[60] = 160;
			} else if (subScreenStack[0] == 27 || (subScreenStack[0] == 39 && menuTab == 2)) {
				// Left and right keys on screen 27 reset the text offset and load the weaponStats
				// entry at the new index for the preview.
				if ((key == -3 || key == -4
						|| key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) && subScreenStack[0] == 27) {
						gameVars[24]=0;
						readAwardIndex(8, weaponStats[ listCursors[menuTab][tabDepths[menuTab]][2]]);
						loadStage(currentMapId, listCursors[menuTab][tabDepths[menuTab]][2]);	
				}
				// Up and down keys scroll the taskLines text on screen 27 and on tab 2 of screen
				// 39; screen 3 scrolls introText the same way.
				if (key == -1 || key == -2
						|| key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8)  {
					scrollPage(key,taskLines);
				}
			}
			if (subScreenStack[0] == 3) {
				if (key == -1 || key == -2
						|| key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8) {
					scrollPage(key,introText);
				}
			}
			}
		}
 
	}

	/**
	 * Moves the text offset in gameVars[24] by the step in gameVars[25]. Forward moves
	 * only when the new offset is still inside the array, e.g. offset 6, step 3, length 8 stays at
	 * 6; backward clamps at 0.
	 */
	private void scrollPage(int key, String[] scrollArray) {
		if (getActionLevel(4, 1) >= 1) { 
			if (scrollArray != null) {
			if (gameVars[24] + gameVars[25] < scrollArray.length) { 
				gameVars[24] += gameVars[25]; 
			} }
		} else if (getActionLevel(3, 1) >= 1) { 
			if (gameVars[24] - gameVars[25] >= 0) { 
				gameVars[24] -= gameVars[25]; 
			} else { 
				gameVars[24] = 0; 
			} 
	}   

	}

	/**
	 * Cycles menuTab among tabCount tabs and resets the level of the tab it lands on to 0.
	 * Levels 5 and 6 switch when tabCount is not negative; otherwise, or when neither is pressed,
	 * levels 3 and 4 switch when pageSize is positive. Returns the new tab, or -1 when nothing
	 * changed, which callers use to decide whether to rebuild their list.
	 */
	private int switchTab(int key, int tabCount, int pageSize) {
		if (tabCount >= 0) {
		int pressed = getActionLevel(5, 0);
		if (pressed >= 1) { 
			// Level 1 and level 3 make extra calls before the switch; the level 3/4 path makes
			// none.
			if (pressed == 1) setKeyLevel(key,2);
			if (pressed == 3) setActionLevel(5, 0, 0);
			if (menuTab - 1 < 0) { 
				// Wraps from the first tab to the last; e.g. with tabCount 3, tab 0 becomes 2.
				menuTab = (tabCount - 1); 
				tabDepths[menuTab] = 0;
				return menuTab;
			} else { 
				menuTab -= 1; 
				tabDepths[menuTab] = 0;
				return menuTab;
			}  
		} else { 
			pressed = getActionLevel(6, 0);
			if (pressed >= 1) { 
				if (pressed == 1) setKeyLevel(key,2);
				if (pressed == 3) setActionLevel(6, 0, 0);
				if (menuTab + 1 >= tabCount) { 
					menuTab = 0;
					tabDepths[menuTab] = 0;
					return menuTab;
				} else { 
					menuTab += 1; 
					tabDepths[menuTab] = 0;
					return menuTab;

				} 
			} 
		}   } if (pageSize > 0) {
			int pressed = getActionLevel(3, 0);
			if (pressed >= 1) { 
				if (menuTab - 1 < 0) { 
					menuTab = (tabCount - 1); 
					tabDepths[menuTab] = 0;
					return menuTab;
				} else { 
					menuTab -= 1; 
					tabDepths[menuTab] = 0;
					return menuTab;
				}  
			} else { 
				pressed = getActionLevel(4, 0);
				if (pressed >= 1) { 
					if (menuTab + 1 >= tabCount) { 
						menuTab = 0;
						tabDepths[menuTab] = 0;
						return menuTab;
					} else { 
						menuTab += 1; 
						tabDepths[menuTab] = 0;
						return menuTab;

					} 
				} 
			} 
		}
		return -1;
	}   
 

	/**
	 * Changes the amount in element 0 of the current row within 1..maxVal: levels 3 and 6 raise it
	 * by 10 or 1, levels 4 and 5 lower it by 10 or 1. Outside screen 32, raising also respects a
	 * limit from field 1 of the bagItems record chosen in the previous tab, so menuTab must
	 * be at least 1 there.
	 */
	private void adjustValue(int key, int maxVal) {
		
		if (getActionLevel(3, 0)>=1) {
			if (listCursors[menuTab][tabDepths[menuTab]][0] < maxVal) {
				
				// A step of 10 that would reach or pass maxVal sets the amount to maxVal; e.g. 95
				// with maxVal 99 becomes 99.
				if ((listCursors[menuTab][tabDepths[menuTab]][0]+10) < maxVal) {
					// An amount already at or above the limit is set to the limit; one below it
					// still gets the full 10, which the caller may clamp.
					if (subScreenStack[0] != 32 && listCursors[menuTab][tabDepths[menuTab]][0] >= bagItems[ listCursors[menuTab-1][tabDepths[menuTab-1]][2]*3+1]) {
						listCursors[menuTab][tabDepths[menuTab]][0] = 
								bagItems[ listCursors[menuTab-1][tabDepths[menuTab-1]][2]*3+1];
					} else {
						listCursors[menuTab][tabDepths[menuTab]][0] += 10;
					}
				}else{
					listCursors[menuTab][tabDepths[menuTab]][0] = maxVal;
				} 
			}
		}  else if (getActionLevel(4,  0)>=1) {
			if (listCursors[menuTab][tabDepths[menuTab]][0] > 1) {
				if (listCursors[menuTab][tabDepths[menuTab]][0] > 1) {
					listCursors[menuTab][tabDepths[menuTab]][0] -= 10; 
				}
				// Lowering by 10 floors at 1; e.g. 5 becomes 1.
				if (listCursors[menuTab][tabDepths[menuTab]][0] < 1) {
					listCursors[menuTab][tabDepths[menuTab]][0] = 1;
				}
			}
		}   else  if (getActionLevel(5,  0)>=1) {
			if (listCursors[menuTab][tabDepths[menuTab]][0] > 1) {
				listCursors[menuTab][tabDepths[menuTab]][0]-=1;
			}
			if (listCursors[menuTab][tabDepths[menuTab]][0] < 1) {
				listCursors[menuTab][tabDepths[menuTab]][0] = 1;
			}
		}else if (getActionLevel(6,  0)>=1) {
			if (listCursors[menuTab][tabDepths[menuTab]][0] < maxVal) {
				if (subScreenStack[0] != 32 && listCursors[menuTab][tabDepths[menuTab]][0] >= bagItems[ listCursors[menuTab-1][tabDepths[menuTab-1]][2]*3+1]) {
					listCursors[menuTab][tabDepths[menuTab]][0] = 
						bagItems[ listCursors[menuTab-1][tabDepths[menuTab-1]][2]*3+1];
				} else {
					listCursors[menuTab][tabDepths[menuTab]][0]+=1;
				}
			}	
		}  
	}

	/**
	 * Computes a marker for list listId and stores it in element 0 of both
	 * boardStarLevels[listId] and comboTimings[listId]; -1 means none. Elements from 1 on hold
	 * indices into frameTables and, shifted by one, into enemyBehaviors. The scan passes entries
	 * whose frameTables count is non-zero and stops at the first empty one; markers are 100 plus
	 * an index, and openStarLevels and rewardSlots are updated on the way.
	 */
	private void updateSlotStates(int listId) {
		boolean isFilled = false;
		boolean isSpawned = true;
		int mapId =0;
		boardStarLevels[listId][0] = -1;
		comboTimings[listId][0] = -1;
		for (int i = 1; i < boardStarLevels[listId].length; i++) {
			mapId = boardStarLevels[listId][i];
			isFilled = sumFirstColumn(frameTables[mapId])!=0;
			isSpawned = sumFirstColumn(enemyBehaviors[mapId + 1])>0;
			if (isFilled) { 
				// Index 11 is special: when its frameTables is full, the marker names the first of
				// enemyBehaviors 12 and 13 that is not full, giving 112 or 113.
				if (mapId==11&&sumFirstColumn(frameTables[mapId])>=frameTables[mapId].length) {
					if (sumFirstColumn(enemyBehaviors[mapId + 1]) < enemyBehaviors[mapId + 1].length) {
						 
						boardStarLevels[listId][0] = (short)(100+mapId + 1);
						comboTimings[listId][0] = (short)(100+mapId + 1);
					}else if (sumFirstColumn(enemyBehaviors[mapId + 2])<enemyBehaviors[mapId + 2].length){
						 
						boardStarLevels[listId][0] = (short)(100+mapId + 2);
						comboTimings[listId][0] = (short)(100+mapId + 2);
					}
				}
				continue;
			}
			// An empty frameTables whose enemyBehaviors has started marks that entry if it is not
			// yet full, then ends the scan.
			if (isSpawned) {
				if (sumFirstColumn(enemyBehaviors[mapId + 1]) >= 0   && sumFirstColumn(enemyBehaviors[mapId + 1]) < enemyBehaviors[mapId + 1].length) {
					boardStarLevels[listId][0] = (short)(100+mapId + 1);
					comboTimings[listId][0] = (short)(100+mapId + 1);
				}
				break;
			}
			// For list 0, the first entry gives marker 100 while openStarLevels[0] is still 0, and 100
			// plus its index plus 1 afterwards.
			if (i==1) {
				if (listId==0) { 
					if (openStarLevels[0]==0) {
						boardStarLevels[listId][0] = 100;
						comboTimings[listId][0] = 100;
						openStarLevels[0] = 1;
						if (rewardSlots[listId] <= 0)
							rewardSlots[listId] = 0;
					} else {
						boardStarLevels[listId][0] = (short)(100+mapId + 1);
						comboTimings[listId][0] = (short)(100+mapId + 1);
						openStarLevels[mapId + 1] = 1;
						if (rewardSlots[listId] <= 0)
							rewardSlots[listId] = 0;
					}
				} else if (sumFirstColumn(enemyBehaviors[mapId - 2 + 1]) >= enemyBehaviors[mapId - 2 + 1].length) {
					openStarLevels[mapId + 1] = 1;
					if (rewardSlots[listId] <= 0)
						rewardSlots[listId] = mapId + 1;
				}
			} else if (sumFirstColumn(frameTables[mapId-1])>= frameTables[mapId-1].length) {
				boardStarLevels[listId][0] = (short)(100+mapId + 1);
				comboTimings[listId][0] = (short)(100+mapId + 1);
				openStarLevels[mapId + 1] = 1;
				if (rewardSlots[listId] <= 0)
					rewardSlots[listId] = mapId + 1;
			}
			// Whatever the outcome, the first empty entry ends the scan.
			break;
		}
	}
	
	/**
	 * On level 0, advances the objectiveText page chosen by gameVars[23] by gameVars[25]
	 * entries; when the next step would pass the last entry it pushes state 18 instead. A negative
	 * gameVars[23] leaves the offset alone, and only setActionLevel runs.
	 */
	private void advancePage() {
		if (getActionLevel(0, 0)>=1) {
			//move forward
			if (gameVars[23]>=0) {
				if (gameVars[24] + gameVars[25] <= objectiveText[gameVars[23]].length-1) { 
					gameVars[24] += gameVars[25]; 
				}else {
					pushByte(subScreenStack, 18);
				}
			}
			setActionLevel(0,0,0);
		}
	}

    /*
     * Turns key input into game actions. dispatchInput sends each key to a handler chosen by
     * screenStack[0] and then subScreenStack[0]. In scene 18, handleCommand, updateMenuInput and the latch
     * in gameVars[27] set the player's movement bits, jumps, attacks and double-tap moves.
     * checkEventTriggers then starts an interaction that loads scene 40 and records the interacting
     * level in gameVars[26]. In scene 40, updateState plays the animation named by gameVars[23];
     * when it ends, it acts on gameVars[26] and on the progress counters gameVars[41], [43] and
     * [89]. All shared state is inherited from FrameData, mostly the gameVars array.
     */
	int hudOffset = 72;
	/**
	 * The key code handleCommand last received; dispatchInput is called with it every tick.
	 */
	int lastKeyCode = 0;

	/**
	 * Reached from dispatchInput for scene 40. While action 1 is idle and action 0 is active, it
	 * steps the animation; on the last frame it acts on the level stored in gameVars[26] by
	 * checkEventTriggers. Pressing action 1 skips this and leaves the scene at once.
	 */
	private void updateState() {
		// Action 1 takes priority: its branch below only closes the scene (when gameVars[43] <=
		// 0) and sets gameVars[83] from 2 to 3.
		if (getActionLevel(1, 0) < 1) {
			if (getActionLevel(0, 0) < 1) {
				return;
			}

			// A negative animation ID means no animation is playing, so the code falls through to
			// scene 18 at once.
			if (gameVars[23] >= 0) {
				// The frame advances by gameVars[25] only while it stays within the frame set.
				// Example: with 10 frames, frame 6 and step 3, 6+3=9 <= 9 moves to frame 9; on the
				// next call 9+3=12 > 9, so the animation counts as finished.
				if (gameVars[24] + gameVars[25] <= objectiveText[gameVars[23]].length - 1) {
					gameVars[24] += gameVars[25];
				} else {
					// From here the animation is over; menuTab and every tabDepths entry go
					// back to 0 before a follow-up screen is chosen.
					menuTab = 0;

					resetCounters();
					if (gameVars[83] != 2) {
						switch (gameVars[26]) {
							case 61:
								// Returns to scene 18 unless gameVars[43] <= 0, or gameVars[43]
								// is 3 and gameVars[41] is 2 and gameVars[89] is not 2. Those
								// two cases open scene 33 instead.
								if (gameVars[43] > 0 && (gameVars[43] != 3 || gameVars[41] != 2 || gameVars[89] == 2)) {
									pushByte(subScreenStack, 18);
								} else {
									unloadSounds();
									pushByte(subScreenStack, 33);
									selectMenuEntry(29, charmIds);

									initActor(cameraFocus.tileMap[0], 44, 0, 0, 1, 0, 1, 2, -1, 0, -1, -1, 0, 1);

								}
								// Uses the last key stored by handleCommand, whichever branch
								// above ran.
								setKeyLevel(lastKeyCode, 0);
								break;
							case 60:
								unloadSounds();
								buildEntryList(2);
								pushByte(screenStack, 4);
								pushByte(subScreenStack, 32);

								// Seeds the list cursor: column 2 is zeroed first, so the help
								// text index becomes shopGoods[0*2], i.e. shopGoods[0].
								listCursors[menuTab][tabDepths[menuTab]][0] = shopGoods[0];
								listCursors[menuTab][tabDepths[menuTab]][2] = 0;
								currentMessage = helpText[shopGoods[listCursors[menuTab][tabDepths[menuTab]][2] * 2]][1];
								setPosition(listViews[menuTab][tabDepths[menuTab]], 0, 0, 1, 5);
								initActor(cameraFocus.tileMap[0], 44, 0, 0, 1, 0, 1, 2, -1, 0, -1, -1, 0, 1);

								break;
							case 59:
								// Her buy/sell menu opens only while gameVars[43] <= 0; otherwise the
								// interaction returns to scene 18.
								if (gameVars[43] <= 0) {
									loadProgress[0] = loadProgress[1];
									pushByte(subScreenStack, 45);
									selectMenuEntry(37, mapIds);
								} else {
									pushByte(subScreenStack, 18);
								}
								break;
							case 56:
								if (gameVars[43] != 3) {
									unloadSounds();
									pushByte(subScreenStack, 19);
									int value = 0;
									// Scans boardStarLevels[0] from index 1 for the first entry whose
									// item value lies in 0..9 (0..8 at index 6), and records that
									// index minus one. Example: a value of 4 at i=3 makes value 2.
									for (int i = 1; i < boardStarLevels[0].length; i++) {
										value = sumFirstColumn(frameTables[boardStarLevels[0][i]]);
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
									// A positive stored choice in boardStarLevels[0][0] wins; otherwise
									// gameVars[73] == 1 forces 0; otherwise the scanned index is
									// used.
									if (boardStarLevels[0][0] > 0) {
										selectMenuEntry(boardStarLevels[0][0], boardStarLevels[0]);
									} else {
										if (gameVars[73] == 1) {
											selectMenuEntry(0, boardStarLevels[0]);
										} else {
											selectMenuEntry(value, boardStarLevels[0]);
										}
									}

									if (gameVars[41] >= 1 && gameVars[43] == 2) {
										gameVars[41] = 2;
									}
									// gameVars[87] is set to 2 by checkEventTriggers unlock case
									// 0. It moves straight into progress stage 43=3, 41=2, 89=4
									// and opens another dialogue for the same row.
									if (gameVars[87] == 2) {
										gameVars[43] = 3;
										gameVars[41] = 2;
										gameVars[89] = 4;
										pushByte(subScreenStack, 40);
										setSceneData(ruleText, activeNpcIndex - 56, 14, 0, 5);
									}
								} else {
									pushByte(subScreenStack, 18);
									// Stage 41 == 1: grants items and points, gives one of each of
									// items 5, 9, 13, 17 and 21 if none is held, then advances to
									// stage 2.
									if (gameVars[41] == 1) {
										player.counters[18] = 1;
										player.equippedGear[0][0] = -1;
										changeMoney(1000);
										addToSlots(115, 5, 99, 1, -1, null, bagItems, 3);
										addToSlots(135, 5, 99, 1, -1, null, bagItems, 3);
										compactSlots(bagItems, 99, -1, 3);
										if (findOwnedItem(5) == 0) {
											addToSlots(5, 1, 99, 1, -1, null, bagItems, 3);
										}
										if (findOwnedItem(9) == 0) {
											addToSlots(9, 1, 99, 1, -1, null, bagItems, 3);
										}
										if (findOwnedItem(13) == 0) {
											addToSlots(13, 1, 99, 1, -1, null, bagItems, 3);
										}
										if (findOwnedItem(17) == 0) {
											addToSlots(17, 1, 99, 1, -1, null, bagItems, 3);
										}
										if (findOwnedItem(21) == 0) {
											addToSlots(21, 1, 99, 1, -1, null, bagItems, 3);
										}

										// Stats are rebuilt in this fixed order after the slot
										// changes; the gameVars[89] == 2 branch below repeats the
										// same sequence.
										applyPlayerStats();
										computeMaxStamina();

										applyEquipment();
										computeStats(player);
										compactSlots(bagItems, 99, -1, 3);
										initAttackCosts();
										markUsedRows();
										gameVars[41]++;
										optionLabels = storyText[0][1][7];
										gameVars[47] = 4;
										gameVars[52] = 0;
										initActor(findUnitByType(61).tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
									} else if (gameVars[41] == 2) {
										optionLabels = storyText[0][1][7];
										gameVars[47] = 4;
										// Within stage 2, gameVars[89] == 2 pays out once and
										// steps to 3; gameVars[89] == 4 grants a further item
										// set. Other values only set the title.
										if (gameVars[89] == 2) {
											changeMoney(500);
											player.equippedGear[0][0] = 0;
											addToSlots(110, 3, 99, 1, -1, null, bagItems, 3);

											applyPlayerStats();
											computeMaxStamina();

											applyEquipment();
											computeStats(player);
											compactSlots(bagItems, 99, -1, 3);
											initAttackCosts();
											markUsedRows();
											gameVars[52] = 0;
											gameVars[89]++;
											initActor(findUnitByType(61).tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
										} else if (gameVars[89] == 4) {
											addToSlots(143, 2, 99, 1, -1, null, bagItems, 3);
											addToSlots(148, 2, 99, 1, -1, null, bagItems, 3);
											addToSlots(135, 2, 99, 1, -1, null, bagItems, 3);
											addToSlots(125, 5, 99, 1, -1, null, bagItems, 3);
											changeMoney(1000);
											initActor(findUnitByType(61).tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
										}
									} else if (gameVars[41] == 3) {
										screenShake = 3;
										gameVars[41] = 0;
										gameVars[43] = 0;
										player.counters[18] = 0;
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
						// When gameVars[83] is 2 at the animation end, the follow-up is skipped:
						// play returns to scene 18 and the flag moves to 3.
						pushByte(subScreenStack, 18);
						pushByte(screenStack, 7);
						gameVars[83] = 3;
					}
				}
			} else {
				pushByte(subScreenStack, 18);
			}
			setActionLevel(0, 0, 0);
		} else {
			if (gameVars[43] <= 0) {
				pushByte(subScreenStack, 18);
			}
			if (gameVars[83] == 2) {
				gameVars[83] = 3;
			}
			setActionLevel(1, 0, 0);
		}
	}

	/**
	 * Runs setPosition with the given arguments on every list view and clears column 2 (the
	 * list cursor) of each matching cooldown row.
	 */
	private void resetListViews(int column, int row, int visibleColumns, int visibleRows) {
		for (int i = 0; i < listCursors.length; i++) {
			for (int j = 0; j < listCursors[i].length; j++) {
				setPosition(listViews[i][j], column, row, visibleColumns, visibleRows);
				listCursors[i][j][2] = 0;
			}
		}
	}

	/**
	 * Assumes every innermost cooldown row has at least three entries, and zeroes indices 0 to 2.
	 */
	private void resetAllCooldowns() {
		for (int i = 0; i < listCursors.length; i++) {
			for (int j = 0; j < listCursors[i].length; j++) {
				listCursors[i][j][0] = 0;
				listCursors[i][j][1] = 0;
				listCursors[i][j][2] = 0;
			}
		}
	}

	private void resetCounters() {
		for (int i = 0; i < tabDepths.length; i++) {
			tabDepths[i] = 0;
		}
	}

	/**
	 * Called from dispatchInput in scene 18 when mapLayer is 0. Every non-null menuItems entry
	 * with slots[0] == 1 starts an interaction while action 0 is pressed. Its level (56 to 61)
	 * picks row level-56 of levelExits and boardStarLevels.
	 */
	private void checkEventTriggers() {
		for (int i = 0; i < menuItems.length; i++) {
			if (menuItems[i] != null && menuItems[i].slots[0] == 1 && getActionLevel(0, 0) >= 1) {
				switch (menuItems[i].unitType) {
					case 56:
					case 59:
					case 60:
					case 61:

						// Stored in gameVars[26] so that updateState knows which branch to run
						// when the scene 40 animation finishes.
						activeNpcIndex = menuItems[i].unitType;
						gameVars[26] = activeNpcIndex;

						initActor(findUnitByType(gameVars[26]).tileMap[2], 57, 0, 0, 1, 1, 0, 0, -1, 0, 0, -1, 1, 1);
						// With no progress stage (gameVars[43] == 0), the dialogue line comes
						// from levelExits. Levels 56 to 58 depend on key and unlock state, and
						// levels 59 and 60 show column 1 only on the first visit.
						if (gameVars[43] == 0) {
							int lineIndex;
							if (activeNpcIndex <= 58) {
								if (openStarLevels[boardStarLevels[activeNpcIndex - 56][1] + 1] == 0) {
									lineIndex = levelExits[activeNpcIndex - 56][2];
								} else {
									if (boardStarLevels[activeNpcIndex - 56][0] >= 0) {
										lineIndex = levelExits[activeNpcIndex - 56][3];
									} else {
										if (rewardSlots[activeNpcIndex - 56] > 0) {
											// The column is 5 plus
											// (rewardSlots-2-boardStarLevels[row][1]). Example: with
											// rewardSlots 4 and boardStarLevels[row][1] equal to 1, the
											// line comes from column 6.
											lineIndex = levelExits[activeNpcIndex - 56][5 + (rewardSlots[activeNpcIndex - 56] - 2 - boardStarLevels[activeNpcIndex - 56][1])];
											// rewardSlots-2 between 0 and 3 selects the items
											// placed into gearBag; case 0 also sets
											// gameVars[87] to 2 when it was still 0.
											switch (rewardSlots[activeNpcIndex - 56] - 2) {
												case 0:
													addToSlots(8, 1, 1, 1, -1, null, gearBag, 7);
													addToSlots(204, 1, 1, 1, -1, null, gearBag, 7);
													if (gameVars[87] == 0) {
														gameVars[87] = 2;
													}
													break;
												case 1:
													addToSlots(3, 1, 1, 1, -1, null, gearBag, 7);
													addToSlots(202, 1, 1, 1, -1, null, gearBag, 7);
													break;
												case 2:
													addToSlots(13, 1, 1, 1, -1, null, gearBag, 7);
													addToSlots(206, 1, 1, 1, -1, null, gearBag, 7);
													break;
												case 3:
													addToSlots(16, 1, 1, 1, -1, null, gearBag, 7);
													break;
											}
											// The pending unlock is used up here, so the next
											// visit falls to the random line. The save is skipped
											// when gameVars[87] is 2.
											rewardSlots[activeNpcIndex - 56] = 0;
											if (gameVars[87] != 2) {
												saveGameData();
												savePlayerData();
											}
										} else {
											lineIndex = randomBelow(levelExits[activeNpcIndex - 56][0] + 1);
										}
									}
								}
							} else if (activeNpcIndex <= 60) {
								// gameVars[77] (level 59) and gameVars[78] (level 60) are
								// first-visit flags, set and saved so that column 1 is shown only
								// once.
								if (gameVars[77 + activeNpcIndex - 59] == 0) {
									lineIndex = levelExits[activeNpcIndex - 56][1];
									gameVars[77 + activeNpcIndex - 59] = 1;
									saveGameData();
								} else if (gameVars[75] == 1) {
									lineIndex = levelExits[activeNpcIndex - 56][3];
									gameVars[75] = 0;
								} else {
									lineIndex = randomBelow(levelExits[activeNpcIndex - 56][0] + 1);
								}
							} else {
								lineIndex = randomBelow(levelExits[activeNpcIndex - 56][0] + 1);
							}

							pushByte(subScreenStack, 40);
							setSceneData(ruleText, activeNpcIndex - 56, lineIndex, 0, 5);
						} else if (gameVars[43] == 2) {
							pushByte(subScreenStack, 40);
							if (activeNpcIndex == 56) {
								setSceneData(storyText[0], 1, 0, 0, 5);
							} else if (activeNpcIndex != 56 && gameVars[89] == 0) {
								setSceneData(storyText[0], 0, 11, 0, 5);
							} else if (activeNpcIndex != 56 && gameVars[89] == 1) {
								setSceneData(storyText[0], 0, 11, 0, 5);
							} else if (activeNpcIndex != 56 && gameVars[89] == 2) {
								setSceneData(storyText[0], 0, 11, 0, 5);
							}
						} else if (gameVars[43] == 3) {
							if (gameVars[41] == 1 || gameVars[41] == 3) {
								if (activeNpcIndex == 56) {
									pushByte(subScreenStack, 40);
									if (gameVars[41] == 1) {
										setSceneData(storyText[0], 1, 4, 0, 5);
									} else if (gameVars[41] == 3) {
										setSceneData(storyText[0], 1, 6, 0, 5);
									}
								} else {
									pushByte(subScreenStack, 40);
									setSceneData(storyText[0], 0, 11, 0, 5);
								}
							} else if (gameVars[41] == 2) {
								if (gameVars[89] == 1 || gameVars[89] == 3 || gameVars[89] == 4) {
									if (activeNpcIndex == 61) {
										int lineIndex;
										// gameVars[79] is the matching first-visit flag for level
										// 61.
										if (gameVars[79] == 0) {
											lineIndex = levelExits[activeNpcIndex - 56][1];
											gameVars[79] = 1;
											saveGameData();
										} else {
											lineIndex = randomBelow(levelExits[activeNpcIndex - 56][0] + 1);
										}
										pushByte(subScreenStack, 40);
										setSceneData(ruleText, 5, lineIndex, 0, 5);
									} else {
										pushByte(subScreenStack, 40);
										setSceneData(storyText[0], 1, 5, 0, 5);
									}
								} else if (gameVars[89] == 2) {
									if (activeNpcIndex == 56) {
										pushByte(subScreenStack, 40);
										setSceneData(storyText[0], 1, 8, 0, 5);
									} else {
										pushByte(subScreenStack, 40);
										setSceneData(storyText[0], 0, 11, 0, 5);
									}
								} else if (activeNpcIndex == 61) {
									int lineIndex = randomBelow(levelExits[activeNpcIndex - 56][0] + 1);
									pushByte(subScreenStack, 40);
									setSceneData(ruleText, 5, lineIndex, 0, 5);
								}
							}
						}
						break;
					case 66:
						// The home menu opens only while gameVars[43] <= 0, as the merchant's
						// menu does; otherwise this falls to the default case.
						if (gameVars[43] <= 0) {
							menuTab = 0;
							resetCounters();
							pushByte(subScreenStack, 28);
							selectMenuEntry(25, chainIds);
							initActor(cameraFocus.tileMap[0], 44, 0, 0, 1, 0, 1, 2, -1, 0, -1, -1, 0, 1);
						}
					default:
						activeNpcIndex = -1;
						gameVars[23] = -1; //rodomos animacijos ID (neigiamu - laukimas)
						gameVars[24] = 0; //dabartinis kadras
						break;
				}
				// Runs after any handled entry, including the default case that cleared the
				// animation.
				setActionLevel(0, 0, 0);
			}
		}
	}

	/**
	 * Handles held input each frame in scene 18. First come the scene 18 shortcuts to scenes 39
	 * and 1, then early exits, then direction, jump, attack and special actions. key is the raw
	 * key passed from dispatchInput.
	 */
	private void updateMenuInput(int key) {
		int pressed = 0;
		if (subScreenStack[0] == 18) {
			if (getActionLevel(1, 1) >= 1) {
				gameVars[27] = 0;
				// Only the stage 43=3 and 41=2 combination blocks opening scene 39.
				if ((gameVars[43] != 3 || gameVars[41] != 2)) {
					menuTab = 1;
					unloadSounds();
					pushByte(screenStack, 4);
					pushByte(subScreenStack, 39);
					loadProgress[0] = loadProgress[1];
					gameVars[24] = 0;

					setActionLevel(5, 0, 1);
					setActionLevel(6, 0, 1);
					setActionLevel(2, 0, 1);
					gameVars[25] = 5;
					int iconCount = 0;
					// bagItems is read in triples; counting stops at the first triple whose
					// second entry is not positive. Example: {5,2,0, 9,1,0, 0,0,0} gives itemIcons
					// {5,9}.
					for (int i = 0; i < bagItems.length; i += 3) {
						if (bagItems[i + 1] > 0) {
							iconCount++;
						} else {
							break;
						}
					}
					itemIcons = new short[iconCount];
					for (int i = 0; i < itemIcons.length; i++) {
						itemIcons[i] = bagItems[i * 3];
					}
					tabDepths[0] = 0;
					listCursors[0][tabDepths[0]][2] = 0;
					// An empty list leaves the cursor's column 0 unset rather than indexing
					// itemIcons.
					if (itemIcons.length > 0) {
						listCursors[0][tabDepths[0]][0] = itemIcons[listCursors[0][tabDepths[0]][2]];
					}

					setPosition(listViews[0][tabDepths[0]], 0, 0, 1, 3);

					initActor(cameraFocus.tileMap[0], 44, 0, 0, 1, 0, 1, 2, -1, 0, -1, -1, 0, 1);
				}
				setActionLevel(1, 0, 1);
			}

			if (getActionLevel(0, 1) >= 1) {
				unloadSounds();
				gameVars[27] = 0;
				pushByte(screenStack, 4);
				pushByte(subScreenStack, 1);
				loadProgress[0] = loadProgress[1];

				selectMenuEntry(19, potionIds);
				setActionLevel(0, 0, 1);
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
		if (isPlayerDead) {
			return;
		}

		// Latches a direction in gameVars[27] (51 gives 2, 49 gives 1). dispatchInput reapplies
		// it after this method, and gameVars[84] records that the latch was used.
		if (getKeyLevel(Canvas.KEY_NUM3) >= 1) {
			gameVars[27] = 2;
			setKeyLevel(Canvas.KEY_NUM2, 1);
			setKeyLevel(Canvas.KEY_NUM3, 0);
			gameVars[84] = 1;
		}
		if (getKeyLevel(Canvas.KEY_NUM1) >= 1) {
			gameVars[27] = 1;
			setKeyLevel(Canvas.KEY_NUM2, 1);
			setKeyLevel(Canvas.KEY_NUM1, 0);
			gameVars[84] = 1;
		}
		//--------------------------------------------------------------
		if (!player.flags[9]) {
			// Direction 5 keeps the low two bits of inputBits and sets bit 4. It pairs with keys
			// 52 and -3 and facing 2, which match handleCommand.
			pressed = getActionLevel(5, 1);
			if (pressed >= 1) {
				// While status[6] is 2 (the double-tap state from handleCommand), a held direction
				// does not rewrite the movement bits.
				if (player.counters[6] != 2) {
					player.rotation &= 0x3;
					player.rotation |= 4;
					if (dirty) {
						player.team = 2;
					}
					player.scale = player.rotation;
					// Holding a direction clears the latch unless the key is the one that set that
					// same direction.
					if (key != Canvas.KEY_NUM1) {
						gameVars[27] = 0;
					}
				}
				if (getKeyLevel(Canvas.KEY_NUM4) == 1) {
					setKeyLevel(Canvas.KEY_NUM4, 2);
				}
				if (getKeyLevel(-3) == 1) {
					setKeyLevel(-3, 2);
				}
				// A level of 3 triggers an extra setActionLevel call for this direction.
				if (pressed == 3) {
					setActionLevel(5, 0, 1);
				}
			}

			// Mirror of direction 5: sets bit 8, facing 1, and pairs with keys 54 and -4.
			pressed = getActionLevel(6, 1);
			if (pressed >= 1) {
				if (player.counters[6] != 2) {
					player.rotation &= 0x3;
					player.rotation |= 8;
					if (dirty) {
						player.team = 1;
					}
					player.scale = player.rotation;
					if (key != Canvas.KEY_NUM3) {
						gameVars[27] = 0;
					}
				}
				if (getKeyLevel(Canvas.KEY_NUM6) == 1) {
					setKeyLevel(Canvas.KEY_NUM6, 2);
				}
				if (getKeyLevel(-4) == 1) {
					setKeyLevel(-4, 2);
				}
				if (pressed == 3) {
					setActionLevel(6, 0, 1);
				}
			}
		}
		//--------------------------------------------------------------

		if (getActionLevel(3, 1) >= 1) {
			// The first press starts a jump (status[5] 0 to 1), unless the pose is 14. A second
			// press while status[5] is 1 moves it to 2 and sets jumpPhase. Masking with 0xC keeps
			// direction bits 4 and 8 and replaces the low bits with 1.
			if (player.counters[5] == 0 && player.directionBytes[0] != 14) {
				player.flags[9] = false;
				player.scale &= 0xC;
				player.scale |= 1;
				player.flags[5] = true;
				player.counters[5] = 1;
				player.counters[6] = 0;
				hitFlag = true;
			} else if (player.counters[5] == 1 && player.counters[6] != 2) {
				player.scale &= 0xC;
				player.scale |= 1;
				player.flags[5] = true;
				player.counters[5] = 2;
				player.counters[6] = 0;
				player.attackPhase = 1;
				gameVars[85] = 1;
				hitFlag = true;
			}
			setKeyLevel(Canvas.KEY_NUM2, 0);
			setKeyLevel(-1, 0);
		}

		int attackType = -1;
		if (getActionLevel(4, 1) >= 1) {
			if (player.flags[6] || player.flags[9]) {
				// Only the last three digits of gameVars[66] choose the attack type. Example:
				// 2008 % 1000 = 8, which gives the upward boost.
				attackType = gameVars[66] % 1000;
				if (attackType == 1 || attackType == 8) {
					player.y -= 4;
					player.flags[5] = true;
					player.flags[9] = false;
					player.stateChanged = true;
					pushByte(player.directionBytes, 4);
					player.stepIndex = 7;
				}
			}
			setKeyLevel(Canvas.KEY_NUM8, 0);
			setKeyLevel(-2, 0);
		}


		// The special action needs a positive activeCount, a room other than 0 (the village, a
		// camp), a clear flags[9] and a non-negative status[10].
		if (activeCount > 0 && mapLayer != 0 && !player.flags[9] && player.counters[10] >= 0) {
			if (getActionLevel(2, 1) >= 1) {
				// No low input bits selects action 16, and any low bit selects 17. Both leave
				// states 16, 17, 18 and 10 running rather than restarting them.
				if ((player.rotation & 0x3) == 0) {
					switch (player.directionBytes[0]) {
						case 16:
						case 17:
						case 18:
						case 10:
							break;
						default:
							player.stateChanged = true;
							pushByte(player.directionBytes, 16);
							player.stepIndex = 0;

							updateTargetState();
							break;
					}

				} else {
					switch (player.directionBytes[0]) {
						case 16:
						case 17:
						case 18:
						case 10:
							break;
						default:
							player.stateChanged = true;
							pushByte(player.directionBytes, 17);
							player.stepIndex = 0;
							updateTargetState();
							break;
					}

				}
				setKeyLevel(Canvas.KEY_NUM5, 0);
				setKeyLevel(-5, 0);
			}
		}
	}

	/**
	 * Chooses the player's frame and targetType from the target's spawnIndex, which is cast to
	 * Npc. ±1 gives frame 0 and type 1, ±2 gives frame 18 and type 2, and anything else
	 * (including no target) gives frame 9 and type 0.
	 */
	private void updateTargetState() {
		if (currentTarget == null) {
			player.stepIndex = 9;
			player.mode = 0;
		} else {
			switch (((Npc) currentTarget).spawnIndex) {
				case -8:
				case -4:
				case 4:
				case 8:
					player.stepIndex = 9;
					player.mode = 0;
					break;
				case -2:
				case 2:
					player.stepIndex = 18;
					player.mode = 2;
					break;
				case -1:
				case 1:
					player.stepIndex = 0;
					player.mode = 1;
					break;
				default:
					player.stepIndex = 9;
					player.mode = 0;
					break;
			}
		}
		// Only a positive spawnIndex turns the player: facing 1 when the target lies at a larger
		// x, otherwise facing 2.
		if (currentTarget != null && ((Npc) currentTarget).spawnIndex > 0) {
			player.team = (currentTarget.x > player.x) ? (byte) 1 : (byte) 2;
		}
	}

	/**
	 * Records every key in lastKeyCode for updateState. In scene 18, direction keys count presses
	 * in status[6], and a second press within the same count window starts action 18 in that key's
	 * direction.
	 */
	public void handleCommand(int key) {
		lastKeyCode = key;
		switch (screenStack[0]) {
			case 7:
				if (subScreenStack[0] == 18) {
					if (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6 || key == -4 || key == -3) {
						if (player.counters[6] < 2) {
							player.counters[7] = 4;
							if (player.directionBytes[0] != 14 && player.directionBytes[0] != 15) {
								// gameVars[3] holds 5 or 6. The count restarts when that
								// direction is no longer held, or when the opposite one is.
								switch (gameVars[3]) {
									case 5:
										if (getActionLevel(5, 1) == 0 || getActionLevel(6, 1) >= 1) {
											player.counters[6] = 0;
										}
										break;
									case 6:
										if (getActionLevel(6, 1) == 0 || getActionLevel(5, 1) >= 1) {
											player.counters[6] = 0;
										}
										break;
								}
							}
							// Presses are not counted while the player is in action state 10, 8 or
							// 12, or while flags[9] is set.
							actionReady = !(player.directionBytes[0] == 10 || player.directionBytes[0] == 8 || player.directionBytes[0] == 12 || player.flags[9]);
							if (actionReady) {
								player.counters[6]++;
							}
							// Example: two quick presses of key 54 take status[6] from 0 to 2,
							// which loads action 18, sets inputBits bit 8 and facing 1.
							if (player.counters[6] == 2) {
								gameVars[86] = 1;
								gameVars[14] = 1;
								player.flags[9] = false;
								player.stateChanged = true;
								pushByte(player.directionBytes, 18);
								player.stepIndex = 0;
								player.rotation &= 0x3;
								if (key == Canvas.KEY_NUM4 || key == -3) {
									player.rotation |= 4;
									player.team = 2;
								} else if (key == Canvas.KEY_NUM6 || key == -4) {
									player.rotation |= 8;
									player.team = 1;
								}
								player.scale = player.rotation;
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * Routes one key to the handler for the current screenStack[0] and subScreenStack[0]; unlisted
	 * combinations ignore the key.
	 */
	private void dispatchInput(int key) {
		switch (screenStack[0]) {
			case 4: {
				switch (subScreenStack[0]) {
					case 44:
						handleConnectKey(key);
						break;
					case 1:
						handleGameMenuInput(key);
						break;
					case 39:
						handleBackToMenu(key);
						break;
					case 32:
						handlePurchaseInput(key);
						break;
					case 2:
						handleSoundKey(key);
						break;
					case 46:
						handleItemSaleInput(key);
						break;
					case 47:
					case 48:
						handleExitScreenKey(key);
						break;
					case 3:
						handleHelpKey(key);
						break;
					case 0:
						handleMainMenuInput(key);
						break;
					case 4:
						handleAboutKey(key);
						break;
				}
				break;
			}
			case 7: {
				switch (subScreenStack[0]) {
					case 18:
						if (!isPlayerDead) {
							useQuickItem(key);
							updateMenuInput(key);
							// Applies the direction latched by updateMenuInput after that call, so
							// a latch survives frames with no direction key. It is skipped during
							// action 16 or 17, or while status[6] is 2.
							if (player.counters[6] != 2) {
								if (player.directionBytes[0] != 16 && player.directionBytes[0] != 17) {
									if (gameVars[27] == 1) {
										player.rotation &= 0x3;
										player.rotation |= 4;
										if (dirty) {
											player.team = 2;
										}
										player.scale = player.rotation;
									} else if (gameVars[27] == 2) {
										player.rotation &= 0x3;
										player.rotation |= 8;
										if (dirty) {
											player.team = 1;
										}
										player.scale = player.rotation;
									}
								}
							}
						}
						// Interactions start only in room 0 (the village, or a task area's camp
						// with the travelling merchant), and they are checked even when the skill
						// menu is open.
						if (mapLayer == 0) {
							checkEventTriggers();
						}
						break;
					case 45:
						handleMerchantMenuInput(key);
						break;
					case 37:
						handleSellInput(key);
						break;
					case 41:
						advancePage();
						break;
					case 33:
						handleOptionAction(key);
						break;
					case 28:
						handleHomeMenu(key);
						break;
					case 35:
						handleKey(key);
						break;
					case 42:
						resetToMenu(key);
						break;
					case 27:
						updateMenuState(key);
						break;
					case 16:
						handleMapKey(key);
						break;
					case 31:
						handleItemSaleInput(key);
						break;
					case 34:
						handleCardUpgradeInput(key);
						break;
					case 38:
						finishRound(key);
						break;
					case 36:
						handleUpgradeInput(key);
						break;
					case 19:
					case 20:
					case 21:
						confirmSelection(key);
						break;
					case 30:
						updateCardSelection(key);
						break;
					// Scene 40 ignores the key value; updateState reads the action levels itself.
					case 40:
						updateState();
						break;
				}
				break;

			}
			case 13: {
				handleIntroKey(key);
				break;
			}
			case 21:
				selectMusicMode(key);
				break;
		}
	}

    /*
     * Loads and sets up game content: enterStage runs one numbered setup step per call, lazily reading
     * data tables, per-skin animation tables and images from packaged resources, creating the player
     * and the fixed NPC sprites, and resetting or restoring saved progress. loadAnimations must fill a
     * skin's tables before loadImages sizes that skin's image array from animModules. clearSlots and
     * spawnDrops work as a pair on actor slots. Slots 0 to 5 hold fixed units and slots from 6 on hold
     * spawned objects, and statValues carries child data from the clear into the respawn.
     * useQuickItem spends chargeLevels entries in response to key states and plays matching effects.
     */



    /**
     * Checks key states 5, 6 and 0 in that order and handles only the first that reads at least 1
     * in state 2. Each branch sets gameVars[35] to 20, starts its own effect from a cameraFocus.tileMap
     * row, and then clears that key state with setActionLevel(k, 0, 2), whether or not an item was
     * left.
     */
    private void useQuickItem(int key) {
        int used = 0;
        if (this.getActionLevel(5, 2) >= 1) {
            gameVars[35] = 20;
            this.initActor(cameraFocus.tileMap[1], 45, 0, 0, 1, 0, 1, 4, 3, 0, 1, 0, 0, 1);
            // Consumes one chargeLevels[0] only when some remain. Health is restored by a fifth of
            // hp[1] with integer division, so a hp[1] of 203 restores 40.
            if (chargeLevels[0] > 0) {
                chargeLevels[0]--;
                gameVars[46] = 1;
                gameVars[54] = 20;
                this.adjustHealth(player, player.hp[1] / 5);
                this.addToSlots(41, -1, 99, 1, -1, null, bagItems, 3);
                used = 1;
            }
            this.setActionLevel(5, 0, 2);
        } else if (this.getActionLevel(6, 2) >= 1) {
            gameVars[35] = 20;
            this.initActor(cameraFocus.tileMap[2], 45, 0, 0, 1, 0, 1, 6, 5, 0, 1, 0, 0, 1);
            // The second item kind decrements chargeLevels[1] and zeroes player.counters[15].
            // With none left, only the effect plays.
            if (chargeLevels[1] > 0) {
                chargeLevels[1]--;
                player.counters[15] = 0;
                this.addToSlots(58, -1, 99, 1, -1, null, bagItems, 3);
                used = 1;
            }
            this.setActionLevel(6, 0, 2);
        } else if (this.getActionLevel(0, 2) >= 1) {
            gameVars[35] = 20;
            gameVars[46] = 1;
            this.initActor(cameraFocus.tileMap[3], 45, 0, 0, 1, 0, 1, 7, -1, 0, 1, -1, 0, 1);
            this.unloadSounds();
            hasChanged = true;
            this.pushByte(subScreenStack, 16);
            gameVars[45] = 1;
            used = 0;
            this.setActionLevel(0, 0, 2);
        }
        // Runs only after an item was actually consumed. If flags[6] is set and flags[7] is not,
        // the player is made visible with buff 20 and its action restarts at step 0. The effect is
        // then placed at the player's frame center and offset, on the player's team.
        if (used != 0) {
            if (player.flags[6] && !player.flags[7]) {
                player.stateChanged = true;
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
            // of animModules, uiImages and the tables in loadImages.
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
     * Runs one numbered setup step; step numbers other than 0, 1, 10, 11, 15, 18 and 21 do
     * nothing. Later steps rely on earlier ones: step 21 resets frameTables and enemyBehaviors from step 11
     * and loads images whose array sizes come from animModules filled in steps 15 and 18.
     */
    private void enterStage(int step, int stepCount) {
        switch (step) {
            // Starts a fresh game. It clears image slots 48 and 47, resets the effect and
            // tile-group tile sets, selects stage 0 map 0, loads that map and creates the player
            // actor.
            case 0:
                this.clearImage(48);

                this.clearImage(47);

                // These are fresh 10 by 14 arrays, so any earlier effect data in cameraFocus is dropped
                // before rows 5 and 6 are set up.
                cameraFocus.tileMap = new int[10][14];
                this.initActor(cameraFocus.tileMap[5], 44, 0, 0, 1, 0, 1, 4, -1, 0, 0, -1, 0, 0);

                this.initActor(cameraFocus.tileMap[6], 44, 0, 0, 1, 0, 1, 5, -1, 0, 0, -1, 0, 0);

                this.unloadSounds();

                playerSprite.tileMap = new int[15][14];
                playerSprite.ox = 0;
                playerSprite.oy = 0;

                nextStage = 0;
                gameVars[83] = 0;

                stageIndex = 0;

                // With nextStage and stageIndex both just set to 0, the first test clears hasChanged
                // and the second sets it again, so hasChanged ends true here.
                if (nextStage != stageIndex) {
                    hasChanged = true;
                } else {
                    hasChanged = false;
                }
                if (nextStage == 0) {
                    hasChanged = true;
                }

                // Sound, trigger flags and map are all looked up by stageIndex and mapLayer, so both
                // must be set before applyTriggerFlags and loadStage run.
                sceneryStage = stageScenery[stageIndex];
                mapLayer = 0;
                applyTriggerFlags(stageIndex, mapLayer);

                roomMapId = tileGroups[stageIndex][mapLayer];
                this.loadMapData(roomMapId);

                // Creates the player at 176, 80, passing the screen size. The cast requires
                // createEntity with type 0 to return a GameState.
                player = (GameState) this.createEntity(0, 176, 80, (byte) 1, 0, viewWidth, viewHeight, viewWidth, 0);
                player.flags[6] = true;
                player.counters[6] = 0;
                player.counters[11] = 100;

                gameVars[38] = 1;

                this.applyPlayerStats();

                this.computeMaxStamina();

                gameVars[23] = -1;
                gameVars[25] = 5;

                // Replaced with new arrays of the same length, which Java fills with zeros, so the
                // equipment records and the inventory of a previous game are cleared.
                gearBag = new short[gearBag.length];
                bagItems = new short[bagItems.length];

                player.stateChanged = true;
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
                if (this.frames == null) {
                    this.frames = this.readShortTable3D(this.getResourceStream("/data/array/achain.mid"));
                }

                if (this.damageFactors == null) {
                    this.damageFactors = this.readResourceBytes("/data/array/attmodbullet.mid");
                }

                if (this.tileAttributes == null) {
                    this.tileAttributes = this.readShortTable2D(this.getResourceStream("/data/array/enemyproperty.mid"));
                }

                if (this.equipmentNames == null) {
                    this.equipmentNames = this.readStringTable2D(this.getResourceStream("/data/array/equipname.mid"));
                }

                if (this.itemInfo == null) {
                    this.itemInfo = this.readIntArray(this.getResourceStream("/data/array/propdata.mid"));
                }

                if (this.frameTables == null) {
                    this.frameTables = this.readIntTable3D(this.getResourceStream("/data/array/alltasks.mid"));
                }

                if (this.enemyBehaviors == null) {
                    this.enemyBehaviors = this.readIntTable3D(this.getResourceStream("/data/array/emgtasks.mid"));
                }

                if (this.emergencyTaskNames == null) {
                    this.emergencyTaskNames = this.readStringTable2D(this.getResourceStream("/data/array/emergencytaskname.mid"));
                }

                if (this.itemDisplay == null) {
                    this.itemDisplay = this.readIntTable2D(this.getResourceStream("/data/array/equipdata.mid"));
                }

                if (this.helpText == null) {
                    this.helpText = this.readStringTable2D(this.getResourceStream("/data/array/propdesc.mid"));
                }

                if (this.setBonusTexts == null) {
                    this.setBonusTexts = this.readStringTable2D(this.getResourceStream("/data/array/equipsuitdes.mid"));
                }

                if (this.setNames == null) {
                    this.setNames = this.readStringTable(this.getResourceStream("/data/array/equipsuitname.mid"));
                }

                if (this.equipmentUpgrades == null) {
                    this.equipmentUpgrades = this.readIntTable3D(this.getResourceStream("/data/array/equipdirections.mid"));
                }

                if (this.equipmentStats == null) {
                    this.equipmentStats = this.readIntTable3D(this.getResourceStream("/data/array/equipproperty.mid"));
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

                if (this.enchantColors == null) {
                    this.enchantColors = this.readIntTable2D(this.getResourceStream("/data/array/magiccolor.mid"));
                }

                if (this.enchantEffects == null) {
                    this.enchantEffects = this.readStringTable2D(this.getResourceStream("/data/array/magicdesc.mid"));
                }

                if (this.attributeUpgrades == null) {
                    this.attributeUpgrades = this.readIntTable2D(this.getResourceStream("/data/array/proppromotedirections.mid"));
                }

                if (this.weaponUpgrades == null) {
                    this.weaponUpgrades = this.readIntTable3D(this.getResourceStream("/data/array/weaponpromote.mid"));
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

                if (this.enchantCosts == null) {
                    this.enchantCosts = this.readIntTable3D(this.getResourceStream("/data/array/magicdirections.mid"));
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
            // The first eight skins depend on levelBonus entries, followed by the four eff sets 40
            // to 43. createSprites then builds menuItems from objectSpawns.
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

                gameVars[44] = 1;
                gameVars[47] = -1;

                // gameVars[39] selects a new game (0) or a continue (1). Any other value skips
                // both branches and keeps the state already in memory.
                if (gameVars[39] == 0) {
                    // For a new game, progress arrays are recreated zeroed and column 0 of every
                    // frameTables and enemyBehaviors entry is reset. Both save records are then written, so
                    // a later continue reads this reset state.
                    openStarLevels = new byte[14];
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
                } else if (gameVars[39] == 1) {
                    player.counters[18] = 0;
                    this.loadGameData();
                    this.loadPlayerData();
                    this.releaseLogos();
                    // As the room load does, the player's box covers the whole village map.
                    Animation.setQuad(player.hurtBox, 0, mapHeight, mapWidth, mapHeight);
                }

                // Derived values are rebuilt after either branch, in this order: player stats, max
                // stamina, equipment, computeStats, then attack costs. This makes reset or loaded
                // data take effect before play.
                this.applyPlayerStats();

                this.computeMaxStamina();

                this.applyEquipment();

                this.computeStats(player);

                this.initAttackCosts();

                // The first condition that holds picks the opening: openStarLevels[0] still 0, then
                // openStarLevels[1] still 0, then screenShake below 3. Otherwise gameVars[43] and
                // gameVars[41] become 0. The gameVars[43] value set here is read by
                // buildSprites, which creates bossSpawns ids 60 and 66 only when it is 0 or less.
                if (openStarLevels[0] == 0) {
                    player.counters[18] = 1;

                    gameVars[40] = 10;
                    gameVars[41] = 1;

                    // Moves the player to 420, 80 for this opening.
                    Animation.placeUnit(player, 420, 80, 0);

                    gameVars[43] = 1;
                    gameVars[47] = -1;

                    this.initActor(this.findUnitByType(56).tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
                } else if (openStarLevels[1] == 0) {
                    player.counters[18] = 0;
                    gameVars[41] = 1;
                    gameVars[43] = 2;
                    gameVars[47] = -1;

                    this.initActor(this.findUnitByType(56).tileMap[1], 57, 0, 0, 1, 1, 1, 2, -1, 0, 0, -1, 1, 1);
                } else if (screenShake < 3) {
                    gameVars[41] = 1;
                    gameVars[43] = 3;
                    gameVars[89] = 1;
                    player.counters[18] = 0;


                    this.initActor(this.findUnitByType(56).tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
                } else {
                    gameVars[43] = 0;
                    gameVars[41] = 0;
                }

                this.refreshMarkers();
                break;
        }
    }

    //已激活的套装效果
    public int[] getActiveSetBonuses() {
        // Returns up to two setBonusTexts row indices, with -1 in any unused entry. Rows come in
        // pairs per type, i*2 and i*2+1, and the first string of each row is parsed as a numeric
        // threshold.
        int[] activeBonuses = new int[2];
        activeBonuses[0] = -1;
        activeBonuses[1] = -1;

        int count = 0;

        int[] pieceCountBySet = new int[18];
        // Row 0 of equippedGear is skipped. Each row's first value minus rangeSteps for the same row
        // gives a type code, and negative codes are not counted. For example, a value of 23 with a
        // rangeSteps entry of 20 counts one toward type 3.
        for (int i = 1; i < player.equippedGear.length; ++i) {
            int code = player.equippedGear[i][0] - GameConstants.rangeSteps[i];
            if (code >= 0) {
                pieceCountBySet[code]++;
            }
        }

        for (int i = 0; i < pieceCountBySet.length; ++i) {
            // Checks the odd row i*2+1 before the even row i*2 and stops at the first whose
            // threshold is met, so each type adds at most one entry. With 4 of type 3 and
            // thresholds 5 in row 7 and 2 in row 6, row 7 fails and row 6 is recorded. Empty rows
            // and rows past the end are skipped.
            for (int j = 1; j >= 0 && i * 2 + j < this.setBonusTexts.length; --j) {
                if (this.setBonusTexts[i * 2 + j].length > 0
                        && pieceCountBySet[i] >= Integer.parseInt(this.setBonusTexts[i * 2 + j][0])) {
                    activeBonuses[count] = i * 2 + j;
                    ++count;
                    break;
                }
            }
        }

        return activeBonuses;
    }

    /**
     * Nulling the slot makes the next loadImages call for this skin allocate a new array and read
     * the file again.
     */
    private void clearImage(int skinType) {
        this.uiImages[skinType] = null;
    }

    /**
     * Loads the packaged images of one skin into uiImages. Each indices row lists, in file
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

                    this.uiImages[skinType][indices[skinType][i]] = SpriteDrawer.decodeImage(data, 0);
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
     * Builds menuItems from objectSpawns, with one Npc per non-empty row and null for empty rows.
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
                this.menuItems[i].animationSet = 56;
                this.menuItems[i].spriteType = 56;
                this.menuItems[i].unitType = this.objectSpawns[i][0];
                this.menuItems[i].team = (byte) this.objectSpawns[i][1];
                Animation.placeUnit(this.menuItems[i], this.objectSpawns[i][3],
                        320 - this.objectSpawns[i][4], 0);
                Animation.resetState(this.menuItems[i], types[this.menuItems[i].unitType - 56]);
                // Only ids 56 to 62 have an eyeTable entry, and for those an effect is set up on
                // tile row 1 using that entry. For example, id 58 uses types[2] = 4 and
                // eyeTable[2] = 7.
                if (this.menuItems[i].unitType - 56 < eyeTable.length
                        && eyeTable[this.menuItems[i].unitType - 56] >= 0) {
                    this.initActor(this.menuItems[i].tileMap[1], 57, 0, 0, 1, 1, 1, eyeTable[this.menuItems[i].unitType - 56],
                            -1, 0, 0, -1, 1, 1);
                }
            }
        }
    }

    /**
     * Works like createSprites but reads bossSpawns, uses its own types and eyeTable, and takes y
     * as viewHeight minus [4]. Ids must lie in 56 to 71. Rows with id 60 or 66 leave their menuItems
     * entry null while gameVars[43] is above 0.
     */
    private void buildSprites() {
        byte[] types = {0, 2, 4, 6, 10, 14, 15, 16, 18, 17, 11, 19, 21, 21, 23, 24};
        byte[] eyeTable = {2, 6, 7, 4, 5, 8, 3};
        this.menuItems = new Npc[this.bossSpawns.length];

        for (int i = 0; i < this.bossSpawns.length; ++i) {
            if (this.bossSpawns[i].length > 0 &&
                    ((this.bossSpawns[i][0] != 60 && this.bossSpawns[i][0] != 66) ||
                            gameVars[43] <= 0)) {
                this.menuItems[i] = new Npc();
                this.menuItems[i].animationSet = 56;
                this.menuItems[i].spriteType = 56;
                this.menuItems[i].unitType = this.bossSpawns[i][0]; //序号
                this.menuItems[i].team = (byte) this.bossSpawns[i][1]; //队伍
                Animation.placeUnit(this.menuItems[i], this.bossSpawns[i][3],
                        viewHeight - this.bossSpawns[i][4], 0);
                Animation.resetState(this.menuItems[i], types[this.menuItems[i].unitType - 56]);
                if (this.menuItems[i].unitType - 56 < eyeTable.length
                        && eyeTable[this.menuItems[i].unitType - 56] >= 0) {
                    this.initActor(this.menuItems[i].tileMap[1], 57, 0, 0, 1, 1, 1,
                            eyeTable[this.menuItems[i].unitType - 56], -1, 0, 0, -1, 1, 1);
                }
            }
        }
    }

    /**
     * Steps through the first ten tile rows of anim, one per call. A row is emitted only when its
     * column 8 is 0; otherwise animTimer stays put and the same row is checked on the next call.
     * The effect is placed at the frame center and offset plus jitter from randomSigned(4).
     */
    private void playFrame(Animation anim, int layer, int depth, int alpha) {
        if (anim.animTimer < 10) {
            if (anim.tileMap[anim.animTimer][8] == 0) {
                this.initActor(anim.tileMap[anim.animTimer], layer,
                        anim.ox + this.getFrameCenterX(anim) + this.randomRemainderSigned(4),
                        anim.oy + this.getFrameOffsetY(anim) + this.randomRemainderSigned(4),
                        anim.team, 0, 1, depth, -1, 1, alpha, -1, 1, 1);
                ++anim.animTimer;
            }
        } else {
            // After row 9, the index wraps to 1 rather than 0, so row 0 is used only on the first
            // pass.
            anim.animTimer = 1;
        }
    }

    /**
     * The first pass over slots 0 to 5 handles units with unitType 34 to 37. For each unitType 38 object
     * found from slot 6 on, it writes a pair into statValues: the object's hp[0] and its
     * parent's unitType. It then drops the unit's children. spawnDrops later reads these pairs.
     */
    private void clearSlots(int mode) {
        this.currentTarget = null;
        this.previousTarget = null;

        for (int i = 0; i < 6; ++i) {
            Npc target = this.getUnit(this.actors, i);
            if (target != null) {
                if (target.unitType >= 34 && target.unitType <= 37) {
                    int existingCount = 0;

                    for (int j = 6; j < this.activeCount; ++j) {
                        Npc child = this.getUnit(this.actors, j);
                        if (child.unitType == 38) {
                            if (child == null) {
                                this.statValues[existingCount * 2] = 0;
                                this.statValues[existingCount * 2 + 1] = target.unitType;
                            } else {
                                this.statValues[existingCount * 2] = child.hp[0];
                                this.statValues[existingCount * 2 + 1] = child.parent.unitType;
                            }
                            ++existingCount;
                        }
                    }

                    target.children = null;
                }
            }
        }


        int i = 6;
        while (i < this.activeCount) {
            Npc obj = this.getUnit(this.actors, i);
            // An empty spawn slot (spawnDrops places by spawn point) is passed over.
            if (obj == null) {
                ++i;
                continue;
            }


            // Links are cut on both sides before removal, so no fixed unit keeps a reference to a
            // removed object.
            if (obj.parent != null) {
                obj.parent.children = null;
                obj.parent = null;
            }

            int type = obj.unitType;

            // With mode 1, every object from slot 6 on is removed. Otherwise, objects of unitType 13
            // and above are kept, except unitType 38.
            if (type >= 13 && type != 38 && mode != 1) {
                ++i;
                continue;
            }

            obj.children = null;
            obj.parent = null;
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
     * Returns a new Npc for kinds 5 to 39 and null for any other kind, so callers must check the
     * result. animationSet and spriteType are looked up in levelTable and levelBonus at the kind, and
     * kinds 38 and 39 get a frameX of -1.
     */
    private Npc createObject(int kind, int x, int y) {
        Npc npc = null;
        if (kind >= 5 && kind <= 39) {
            npc = new Npc();
            npc.itemIds = new short[20];
            npc.flags = new boolean[20];
            npc.unitType = kind;
            npc.animationSet = this.levelTable[npc.unitType];
            npc.spriteType = this.levelBonus[npc.unitType];
            npc.velocity[0] = 1;
            if (npc.unitType >= 38 && npc.unitType <= 39) {
                npc.frameX = -1;
            }

            if (npc.unitType >= 5 && npc.unitType <= 39) {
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

            npc.slots[2] = this.randomBelow(10);
            // The hurt box is built from the screen size with margins of 60 and 120.
            Animation.setQuad(npc.hurtBox, 60, viewWidth - 60, viewHeight - 120, viewWidth - 120);
            npc.inPlay = true;
            npc.flags[2] = true;
            npc.awake = true;
            Animation.placeUnit(npc, x, y, 0);
        }

        return npc;
    }

    /**
     * Refills the spawned-object slots for one stage and wave. clearSlots(0) must run first
     * because it records the unitType 38 children in statValues, which the last loop reads to
     * rebuild them.
     */
    private void spawnDrops(int stage, int wave, int diff) {
        this.clearSlots(0);
        Npc obj = null;
        int typeCount = 0;
        int[] types = new int[4];

        // Collects taskTargets entries with values 5 to 9 into types, stepping by maxWeaponLevel.
        // One of them is drawn at random for each spawn point.
        if (this.taskTargets.length > 0) {
            for (int j = 0; j < this.taskTargets.length; j += this.maxWeaponLevel) {
                if (this.taskTargets[j] >= 5 && this.taskTargets[j] <= 9) {
                    ++typeCount;
                    types[typeCount - 1] = this.taskTargets[j];
                }
            }
        }

        int prop = 5;

        if (this.dialogueScripts[stage][wave].length > 0) {
            // dialogueScripts entries are triples of grid x, grid y and team. Coordinates are scaled by
            // 20, so a cell value of 4 becomes 80.
            for (int j = 0; j < this.dialogueScripts[stage][wave][diff].length; j += 3) {
                int rand = this.randomBelow(100);

                if (typeCount > 0) {
                    prop = types[this.randomBelow(typeCount)];
                }

                // roomKillCounts holds six entries per wave: five for props 5 to 9 and a sixth, at
                // wave*6+5, for the random spawnWeights pick. Wave 2 with prop 7 checks index 14.
                // If that chance is positive, rand above 40 tries the random pick and 40 or below
                // spawns the prop. Otherwise only the random pick is tried.
                if (prop >= 5 && this.roomKillCounts[wave * 6 + (prop - 5)] > 0) {
                    if (rand > 40) {
                        if (this.roomKillCounts[wave * 6 + 5] > 0) {
                            obj = this.createObject(this.spawnWeights[stage][this.randomBelow(this.spawnWeights[stage].length)],
                                    this.dialogueScripts[stage][wave][diff][j + 0] * 20,
                                    this.dialogueScripts[stage][wave][diff][j + 1] * 20);
                        }
                    } else {
                        obj = this.createObject(prop, this.dialogueScripts[stage][wave][diff][j + 0] * 20,
                                this.dialogueScripts[stage][wave][diff][j + 1] * 20);
                    }
                } else if (this.roomKillCounts[wave * 6 + 5] > 0) {
                    obj = this.createObject(this.spawnWeights[stage][this.randomBelow(this.spawnWeights[stage].length)],
                            this.dialogueScripts[stage][wave][diff][j + 0] * 20,
                            this.dialogueScripts[stage][wave][diff][j + 1] * 20);
                }

                // The object takes its team from the triple and both hp[0] and [1] from
                // calcSkillValue. It then goes to slot j/3 + 6, so the third triple (j = 6) lands in
                // slot 8.
                if (obj != null) {
                    obj.team = (byte) this.dialogueScripts[stage][wave][diff][j + 2];
                    obj.hp[0] = obj.hp[1] = this.calcSkillValue(obj.unitType, 0);
                    this.computeStats(obj);
                    this.insertActor(obj, j / 3 + 6);
                }
            }
        }


        for (int j = 0; j < 6; ++j) {
            Npc target = this.getUnit(this.actors, j);
            // Units whose slots[7] matches the wave get a children array half the length of
            // statValues, with one place per recorded pair.
            if (target != null && wave == target.slots[7]) {
                target.children = new Npc[this.statValues.length >> 1];

                for (int k = 0; k < this.statValues.length; k += 2) {
                    // A pair is rebuilt only if its stored value is positive and its parent level
                    // matches. jumpPatterns holds a triple per pair starting at k*3>>1: x offset, y
                    // offset and slots[18]. For k = 2 these are entries 3, 4 and 5. The child
                    // gets a quarter of the parent's hp[1] and the stored hp[0], and is
                    // linked both ways before addActor.
                    if (this.statValues[k] > 0 && target.unitType == this.statValues[k + 1]) {
                        Npc entity = this.createObject(38, target.ox +
                                        this.jumpPatterns[target.unitType - 34][k * 3 >> 1],
                                target.oy + this.jumpPatterns[target.unitType -
                                        34][(k * 3 >> 1) + 1]);
                        entity.slots[7] = target.slots[7];
                        entity.slots[18] = this.jumpPatterns[target.unitType - 34][(k * 3 >> 1) + 2];
                        entity.hp[1] = target.hp[1] / 4;
                        entity.hp[0] = this.statValues[k];
                        entity.parent = target;
                        target.children[k >> 1] = entity;
                        this.addActor(entity);
                    }
                }
            }
        }
    }

    /*
     * Builds and tears down the pieces of a stage. spawnUnits turns the flat taskTargets into Unit
     * objects, puts them on routes and registers them in slots. loadMapData parses a map resource into
     * a tile grid, grouped coordinate triples and scenery animations. loadStageImages and
     * releaseStageImages manage per-stage image arrays, which they publish through uiImages. The two
     * draw methods render an actor's spriteSize rows relative to cameraOffset, and updateStateMachine runs
     * once per tick: it switches on screenStack[0] to run multi-tick loading and teardown sequences,
     * in-play actions and scripted transitions.
     */
    /**
     * taskTargets, mapCollision, gameVars, screenStack and the other tables used below are
     * inherited fields, so these methods all read and write the same shared stage state.
     */
    /**
     * Read only in state 7 substate 18, where a value of 1 restarts that substate's phase 1 and is
     * then reset to 0.
     */
    private int restartPending = 0;
    /**
     * Toggles between 1 and 0 on every tick of states 4 and 7, so applyAction runs at most every
     * other tick.
     */
    private int actionCooldown = 0;

    /**
     * Walks taskTargets in records of maxWeaponLevel ints: entry+0 is the unit type, entry+1 the count
     * and entry+3 a value compared against that count. Slots are numbered across all spawning
     * records in order, one per count, whether or not a unit is built. For example, spawning
     * records with counts 2 and 3 use slots 0–1 and 2–4.
     */
    private void spawnUnits() {
        if (taskTargets.length <= 0) {
            return;
        }
        int slot = 0;
        for (int entry = 0; entry < taskTargets.length; entry += maxWeaponLevel) {
            // Records whose type is below 13 are skipped entirely and consume no slot numbers.
            if (taskTargets[entry] >= 13) {
                int count = 0;
                while (count < taskTargets[entry + 1]) {
                    // An occupied slot is left alone, but the slot number still advances, so later
                    // units keep their fixed positions.
                    if (getActorAt(slot) == null) {
                        // The type's images are requested before the creation check below, so they
                        // load even when that record builds nothing.
                        loadImages(levelBonus[taskTargets[entry]]);
                        // A unit is built only while entry+3 is smaller than the count; otherwise
                        // the record still reserves its slots.
                        if (taskTargets[entry + 3] < taskTargets[entry + 1]) {
                            Npc unit = new Npc();
                            unit.itemIds = new short[20];
                            unit.flags = new boolean[20];
                            unit.unitType = taskTargets[entry];
                            unit.facing[0] = 3;
                            unit.slots[2] = randomBelow(20);
                            unit.animationSet = levelTable[unit.unitType];
                            unit.spriteType = levelBonus[unit.unitType];
                            // slots[4] selects which of the stage's route lists is used: list 2
                            // with direction 1 for types 13–18, list 1 with direction -1 for
                            // 34–37, and list 0 with the direction untouched for the rest.
                            if (taskTargets[entry] >= 13 && taskTargets[entry] <= 18) {
                                unit.slots[4] = 2;
                                unit.direction = 1;
                            } else if (taskTargets[entry] >= 34 && taskTargets[entry] <= 37) {
                                unit.slots[4] = 1;
                                unit.direction = -1;
                            } else {
                                unit.slots[4] = 0;
                            }
                            // A random route id from the selected list becomes both slots[6] and
                            // slots[7], so the two start equal.
                            unit.slots[6] = unit.slots[7] = mapCollision[stageIndex][unit.slots[4]][randomBelow(mapCollision[stageIndex][unit.slots[4]].length)];
                            if (unit.unitType >= 30 && unit.unitType <= 33) {
                                // unit.mode is read here before it is set to 2 below, so this call
                                // gets the value a new Unit starts with. The sixth-from-last
                                // argument steps by two per type: 30 gives 6, 31 gives 8, 32 gives
                                // 10 and 33 gives 12.
                                initActor(unit.tileMap[13], 30, 0, 0, unit.mode, 1, 1, 6 + (unit.unitType - 30) * 2, -1, 0, 0, -1, 1, 1);
                            }
                            // Both stat slots start from the same value, computed from the type
                            // and the record's count.
                            unit.hp[0] = unit.hp[1] = calcSkillValue(unit.unitType, taskTargets[entry + 1]);
                            // spawnRates holds pairs for each area: the even entry is scaled by
                            // viewWidth and the odd one by viewHeight, and a 60-pixel margin is
                            // taken from each side. For a 10 by 8 area with 20-pixel cells, the
                            // arguments are 60, 100, 80, 40.
                            Animation.setQuad(unit.hurtBox, 60, spawnRates[tileGroups[stageIndex][unit.slots[7]] * 2 + 1] * viewHeight - 60,
                                    spawnRates[tileGroups[stageIndex][unit.slots[7]] * 2] * viewWidth - 120, spawnRates[tileGroups[stageIndex][unit.slots[7]] * 2 + 1] * viewHeight - 120);
                            unit.mode = 2;
                            unit.active = true;
                            unit.visible = true;

                            // position of the chosen route within the stage's route list
                            int routeSlot = 0;
                            // The route was drawn from this same list, so a match always exists.
                            // If the id appears more than once, the last position wins.
                            for (int idx = 0; idx < mapCollision[stageIndex][unit.slots[4]].length; idx++) {
                                if (mapCollision[stageIndex][unit.slots[4]][idx] == unit.slots[7]) {
                                    routeSlot = idx;
                                }
                            }
                            unit.flags[2] = true;
                            // Awake from the start, as createObject's units are: no code sets the
                            // hitBox that stepState would wake it by.
                            unit.awake = true;
                            // Reset for every unit built, so only the most recently spawned unit
                            // of types 34–37 keeps part entries.
                            statValues = new int[0];
                            if (unit.unitType >= 34 && unit.unitType <= 37) {
                                // itemRecipes holds one tile pair per route position, scaled by
                                // the same 20 pixels per tile that loadMapData uses, with y placed
                                // one tile lower. Coordinates (3, 5) give (60, 120).
                                Animation.placeUnit(unit, itemRecipes[stageIndex][unit.slots[4]][routeSlot * 2] * 20, itemRecipes[stageIndex][unit.slots[4]][routeSlot * 2 + 1] * 20 + 20, 0);
                                if (unit.unitType >= 34 && unit.unitType <= 37) {
                                    System.gc();
                                    // jumpPatterns lists three ints per part, and statValues stores
                                    // two per part: a quarter of hp[1] and the unit type. Nine
                                    // entries give three parts and an array of six.
                                    statValues = new int[jumpPatterns[unit.unitType - 34].length / 3 * 2];
                                    for (int part = 0; part < jumpPatterns[unit.unitType - 34].length; part += 3) {
                                        statValues[part / 3 * 2] = unit.hp[1] / 4;
                                        statValues[part / 3 * 2 + 1] = unit.unitType;
                                    }
                                }
                            } else if (unit.unitType >= 13 && unit.unitType <= 18) {
                                // Same placement as above, with a random horizontal spread added
                                // on x.
                                Animation.placeUnit(unit, itemRecipes[stageIndex][unit.slots[4]][routeSlot * 2] * 20 + randomRemainderSigned(100),
                                        itemRecipes[stageIndex][unit.slots[4]][routeSlot * 2 + 1] * 20 + 20, 0);
                            } else {
                                // Other types start near the middle of their route's area,
                                // computed with a one-bit right shift, plus a random spread on
                                // each axis.
                                Animation.placeUnit(unit, (spawnRates[tileGroups[stageIndex][unit.slots[7]] * 2] * viewWidth >> 1) + randomRemainderSigned(60),
                                        (spawnRates[tileGroups[stageIndex][unit.slots[7]] * 2 + 1] * viewHeight >> 1) + randomRemainderSigned(100), 0);
                            }
                            if (unit.unitType >= 5 && unit.unitType <= 39) {
                                // There is one spriteSize entry per monsterStats set, but only sets
                                // that indexOfByte finds in tileFlags[type] get rows:
                                // monsterStats[set][1] times monsterStats[set][9] rows of 19 ints.
                                // Sets that are not listed stay null, and drawHitboxes skips them.
                                unit.spriteSize = new int[monsterStats.length][][];
                                unit.rawData = new byte[monsterStats.length];
                                for (int set = 0; set < unit.spriteSize.length; set++) {
                                    if (indexOfByte((byte) set, tileFlags[unit.unitType]) >= 0) {
                                        unit.spriteSize[set] = new int[monsterStats[set][1] * monsterStats[set][9]][19];
                                    }
                                }
                            }
                            // Runs after spriteSize exists and before any effect is applied: the
                            // effects start from the aim point it sets in matrix[0].
                            updateAimPoint(unit);
                            // Each spawnUnits call takes its effect from delayTimer with
                            // visible raised, so both fields are set again before every
                            // call. Types 26 and 29 get two and three effects in sequence.
                            if (unit.unitType == 26) {
                                unit.delayTimer = 59;
                                unit.visible = true;
                                spawnUnits(unit);
                                unit.delayTimer = 60;
                                unit.visible = true;
                                spawnUnits(unit);
                            } else if (unit.unitType == 27) {
                                unit.delayTimer = 59;
                                unit.visible = true;
                                spawnUnits(unit);
                            } else if (unit.unitType == 28) {
                                unit.delayTimer = 59;
                                unit.visible = true;
                                spawnUnits(unit);
                            } else if (unit.unitType == 29) {
                                unit.delayTimer = 59;
                                unit.visible = true;
                                spawnUnits(unit);
                                unit.delayTimer = 60;
                                unit.visible = true;
                                spawnUnits(unit);
                                unit.delayTimer = 61;
                                unit.visible = true;
                                spawnUnits(unit);
                            }
                            computeStats(unit);
                            // The unit enters the game only here, in the slot counted above.
                            setActorAt(unit, slot);
                        }
                    }
                    count++;
                    slot++;
                }
            }
        }
    }

    /**
     * Reads /data/map/m<mapId>.mid. The header is 6 skipped bytes, then one byte giving the field
     * width, then the layer total, tilesX and tilesY as fields of that width. The three count
     * tables have 42 entries, and mapId indexes them directly.
     */
    private void loadMapData(int mapId) {
        byte[] valueBytes = new byte[4];
        byte[] dataOneCounts = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 6, 6, 6, 6, 6, 6, 6,
                6, 4, 4, 4, 4, 4, 4, 0, 0};
        byte groupOne = -1;
        byte[] dataFourCounts = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
                2, 2, 2, 2, 2, 2, 2, 0, 0};
        byte groupFour = -1;
        byte[] dataTwoCounts = {3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
                3, 2, 2, 2, 2, 2, 2, 4, 4};
        byte groupTwo = -1;
        byte sceneryLayer = 0;
        try {
            String path = new StringBuffer().append("/data/map/m").append(mapId).append(".mid").toString();
            InputStream resourceAsStream = "".getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            stream.skip(6L);
            // The width-sized fieldBytes buffer is reused for every coordinate field, while values
            // always use the 4-byte buffer.
            byte[] fieldBytes = new byte[stream.readByte()];
            stream.read(fieldBytes);
            byte layerTotal = (byte) bytesToLong(fieldBytes);
            stream.read(fieldBytes);
            int tilesX = (int) bytesToLong(fieldBytes);
            stream.read(fieldBytes);
            int tilesY = (int) bytesToLong(fieldBytes);
            // Each tile is 20 pixels, matching the scaling spawnUnits and the scenery code apply
            // to tile coordinates.
            mapHeight = tilesY * 20;
            mapWidth = tilesX * 20;
            // Group arrays are sized per map from the tables above and filled group by group as
            // layers of types 1, 2 and 4 appear. There is a single tile grid of tilesX by tilesY.
            fontWidths = new short[dataTwoCounts[mapId]][];
            tileGraphics = new short[dataOneCounts[mapId]][];
            tileSheets = new short[1][tilesX][tilesY];
            spriteSheets = new short[dataFourCounts[mapId]][];
            rowOffsets = new int[dataFourCounts[mapId]][2];
            slotTable = new int[dataTwoCounts[mapId]][2];
            positionTable = new int[dataOneCounts[mapId]][2];
            cameraOffset = new int[1][2];
            // Shared animation and map state are reset before any layer is read, so a map load
            // always starts from empty.
            Unit.nextId = 0;
            resetGrid();
            // Reads alternate between the DataInputStream and the raw stream; DataInputStream adds
            // no buffering, so both consume the same bytes in order.
            resourceAsStream.read(fieldBytes);
            // next is a one-field lookahead: a value below -1 marks a layer header, and a
            // non-negative value is the x of the next entry.
            short next = (short) bytesToLong(fieldBytes);
            for (int layer = 0; layer < layerTotal; layer++) {
                // A pass of the loop reads a layer only when the lookahead is a header marker;
                // otherwise that pass reads nothing.
                if (next < -1) {
                    // A layer header is a type byte, a 4-byte entry count and then the first
                    // entry's x field.
                    byte layerType = stream.readByte();
                    short index = 0;
                    resourceAsStream.read(valueBytes);
                    int entryCount = (int) bytesToLong(valueBytes);
                    resourceAsStream.read(fieldBytes);
                    next = (short) bytesToLong(fieldBytes);
                    // Types 1, 2 and 4 open the next group with three shorts per entry, and type 3
                    // needs none, as it writes into the grid. Type 5 fills npcTemplates the first time and
                    // monsterTemplates the second; a third scenery layer allocates nothing.
                    switch (layerType) {
                        case 1:
                            groupOne++;
                            tileGraphics[groupOne] = new short[entryCount * 3];
                            break;
                        case 2:
                            groupTwo++;
                            fontWidths[groupTwo] = new short[entryCount * 3];
                            break;
                        case 3:
                            break;
                        case 4:
                            // Maps whose dataFourCounts entry is 0 allocate no group, but the
                            // entries below are still read, so the stream stays aligned.
                            if (spriteSheets.length > 0) {
                                groupFour++;
                                spriteSheets[groupFour] = new short[entryCount * 3];
                            }
                            break;
                        case 5:
                            sceneryLayer++;
                            if (sceneryLayer == 1) {
                                npcTemplates = new Animation[entryCount];
                            } else if (sceneryLayer == 2) {
                                monsterTemplates = new Animation[entryCount];
                            }
                            break;
                        default:
                            break;
                    }
                    // entries are (x, y, value) triples until a negative x ends the layer
                    for (; next >= 0; next = (short) bytesToLong(fieldBytes)) {
                        short tileX = next;
                        resourceAsStream.read(fieldBytes);
                        short tileY = (short) bytesToLong(fieldBytes);
                        // Every case reads its 4-byte value, even when it is discarded, so the
                        // next x field is always at the right offset.
                        switch (layerType) {
                            case 0:
                                resourceAsStream.read(valueBytes);
                                break;
                            case 1:
                                resourceAsStream.read(valueBytes);
                                tileGraphics[groupOne][index++] = tileX;
                                tileGraphics[groupOne][index++] = tileY;
                                tileGraphics[groupOne][index++] = (short) bytesToLong(valueBytes);
                                break;
                            case 2:
                                resourceAsStream.read(valueBytes);
                                fontWidths[groupTwo][index++] = tileX;
                                fontWidths[groupTwo][index++] = tileY;
                                fontWidths[groupTwo][index++] = (short) bytesToLong(valueBytes);
                                break;
                            case 3:
                                resourceAsStream.read(valueBytes);
                                // Type 3 writes straight into the grid, so its coordinates must
                                // fall within tilesX and tilesY.
                                tileSheets[0][tileX][tileY] = (short) bytesToLong(valueBytes);
                                break;
                            case 4:
                                resourceAsStream.read(valueBytes);
                                if (spriteSheets.length > 0) {
                                    spriteSheets[groupFour][index++] = tileX;
                                    spriteSheets[groupFour][index++] = tileY;
                                    spriteSheets[groupFour][index++] = (short) bytesToLong(valueBytes);
                                }
                                break;
                            case 5: {
                                resourceAsStream.read(valueBytes);
                                int value = (int) bytesToLong(valueBytes);
                                if (sceneryLayer == 1) {
                                    npcTemplates[index] = new Animation();
                                    npcTemplates[index].animationSet = sceneryStage + 49;
                                    npcTemplates[index].spriteType = sceneryStage + 49;
                                    // The value's upper bits, above the low three, select the
                                    // scenery type, and unitFrames maps that type to a starting
                                    // state. A value of 42 gives type 5.
                                    npcTemplates[index].unitType = value >> 3;
                                    npcTemplates[index].x = tileX * 20;
                                    npcTemplates[index].y = tileY * 20;
                                    Animation.resetState(npcTemplates[index], (byte) unitFrames[sceneryStage][value >> 3]);
                                } else if (sceneryLayer == 2) {
                                    monsterTemplates[index] = new Animation();
                                    monsterTemplates[index].animationSet = sceneryStage + 49;
                                    monsterTemplates[index].spriteType = sceneryStage + 49;
                                    monsterTemplates[index].unitType = value >> 3;
                                    monsterTemplates[index].x = tileX * 20;
                                    monsterTemplates[index].y = tileY * 20;
                                    Animation.resetState(monsterTemplates[index], (byte) unitFrames[sceneryStage][value >> 3]);
                                }
                                // The index advances for every scenery entry, including those of
                                // layers past the second, which are not stored.
                                index++;
                                break;
                            }
                            case 6:
                                resourceAsStream.read(valueBytes);
                                break;
                            case 7:
                                resourceAsStream.read(valueBytes);
                                break;
                            default:
                                resourceAsStream.read(valueBytes);
                                break;
                        }
                        // Fetches the next x field, which the loop update converts. A negative
                        // value ends this layer and becomes the lookahead the next pass tests.
                        resourceAsStream.read(fieldBytes);
                    }
                }
            }
            resourceAsStream.close();
        } catch (Exception e) {
            // A failed read is only logged with its mapId, and whatever arrays were already filled
            // remain in place.
            System.out.println(new StringBuffer().append("mapId = ").append(mapId).toString());
            e.printStackTrace();
        }
    }

    /**
     * Fills the slots listed in imageSlots for a stage from /data/img/s<stageId>.mid. Slot 0 of
     * each stage array is never filled here.
     */
    private void loadStageImages(int stageId) {
        int[] imageCounts = {2, 3, 4, 4, 4, 4, 0};
        int[][] imageSlots = {{1}, {1, 2}, {1, 2, 3}, {1, 2, 3}, {1, 2, 3}, {1, 2, 3}, {-1}};
        // The array is allocated only when missing or empty, so images already loaded survive a
        // repeat call.
        if (mapTiles[stageId] == null || mapTiles[stageId].length <= 0) {
            mapTiles[stageId] = new Image[imageCounts[stageId]];
        }
        try {
            String path = new StringBuffer().append("/data/img/s").append(stageId).append(".mid").toString();
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
            stream.skip(4L);
            // image bytes are XOR-masked with this value
            int mask = stream.readInt();
            for (int slot = 0; slot < imageSlots[stageId].length; slot++) {
                if (mapTiles[stageId][imageSlots[stageId][slot]] == null) {
                    // Each image is a 4-byte length followed by that many masked bytes.
                    int length = stream.readInt();
                    byte[] data = new byte[length];
                    for (int pos = 0; pos < length; pos++) {
                        data[pos] = (byte) (stream.readByte() ^ mask);
                    }
                    mapTiles[stageId][imageSlots[stageId][slot]] = SpriteDrawer.decodeImage(data, 0);
                }
            }
            // Published at stageId + 49, the same index scheme scenery animations use for their
            // sprite and image index.
            uiImages[stageId + 49] = mapTiles[stageId];
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("stageId = ").append(stageId).toString());
        }
    }

    /**
     * Drops both references to the stage's images, so the next loadStageImages call allocates a
     * new array.
     */
    private void releaseStageImages(int stageId) {
        uiImages[stageId + 49] = null;
        mapTiles[stageId] = null;
    }

    /**
     * Draws a line from (x0, y0) along (dx, dy) out to a screen edge. When |dx| >= |dy|, x ends
     * 240 pixels from the camera x in dx's direction and y follows the slope with integer
     * division. With camera x 0, x0 100, y0 50, dx 20 and dy 10, the end is (240, 120).
     */
    public void drawAimLine(int x0, int y0, int dx, int dy, int color) {
        computeVelocity(dx, dy, maxCameraX);

        int ex = 1;
        // If dx and dy are both zero, the first branch runs and ey keeps this starting value of 1.
        int ey = 1;
        int signX = sign(dx);
        int signY = sign(dy);
        isqrt(dx * dx + dy * dy);
        // extend the line to the screen edge along its dominant axis
        if (dx * dx >= dy * dy) {
            ex = cameraOffset[0][0] + 240 * signX;
            if (dx != 0) {
                ey = y0 + (ex - x0) * dy / dx;
            }
        } else {
            // In the vertical case, the end lies 320 pixels from the camera y and x follows the
            // inverse slope.
            ey = 320 * signY + cameraOffset[0][1];
            if (dy != 0) {
                ex = x0 + (ey - y0) * dx / dy;
            }
        }

        // The line starts at (x0, y0). The fifth argument carries the colour
        // drawHitboxes chooses.
        host.drawLine(x0, y0, ex, ey, color, cameraOffset[0][0], cameraOffset[0][1]);
    }

    /**
     * Draws every live row (state[0] > 0) of the actor's spriteSize. Sets 0–20 are drawn as lines
     * through (state[1], state[2]) and (state[3], state[4]), extended by drawAimLine to the screen
     * edge. Other sets are drawn as sprites, whose frame is looked up from the type in state[11]
     * and the indices in state[7] and state[6].
     */
    public void drawHitboxes(Animation actor) {
        int color = 0;

        for (int i = 0; i < actor.spriteSize.length; i++) {
            if (actor.spriteSize[i] != null) {
                for (int j = 0; j < actor.spriteSize[i].length; j++) {
                    int[] state = actor.spriteSize[i][j];
                    if (state[0] > 0) {
                        if (i >= 0 && i <= 20) {
                            // state[6] of 0 or 1 draws white and 2 draws red; any other value
                            // keeps the previous row's colour, which starts as black.
                            if (state[6] <= 1) {
                                color = 0xFFFFFF;
                            } else if (state[6] == 2) {
                                color = 0xFF0000;
                            }

                            drawAimLine(state[1], state[2], state[3] - state[1], state[4] - state[2], color);
                        } else {
                            int type = state[11];
                            int frame = animData[type][state[7]][state[6]][1];
                            host.drawSprites(uiImages[type], animFrameData[type][frame], state[3], state[4], 1, animModules[type], state[5], cameraOffset[0][0], cameraOffset[0][1]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called once per tick. Input is dispatched before the switch, so actions applied below see
     * this tick's lastKeyCode.
     */
    public void updateStateMachine() {
        if (!paused && screenStack[0] == 7) {
            updateStateFlags();
        }

        if (!paused) {
            dispatchInput(lastKeyCode);
        }

        switch (screenStack[0]) {
            case 1:
                // The step counter climbs to the fixed target of 50, with handleStepInit given 49. The
                // transition happens once the counter has reached 50 and gameVars[0] has reached
                // the last bufferImages index.
                loadProgress[1] = 50;
                if (loadProgress[0] < loadProgress[1] - 0) loadProgress[0] += 1;
                handleStepInit(loadProgress[0], loadProgress[1] - 1);

                if (loadProgress[0] != loadProgress[1] - 1 && loadProgress[0] >= loadProgress[1] && gameVars[0] >= bufferImages.length - 1) {
                    // The task tables are read only once and kept across later passes.
                    if (frameTables == null) frameTables = readIntTable3D(getResourceStream("/data/array/alltasks.mid"));
                    if (enemyBehaviors == null) enemyBehaviors = readIntTable3D(getResourceStream("/data/array/emgtasks.mid"));

                    // Replaces all game variables with a fresh 100-int array, so every earlier
                    // value is lost; gameVars[69] is therefore set afterwards.
                    gameVars = new int[100];
                    loadGameData();
                    loadImages(48);
                    loadImages(47);

                    loadGameData();
                    // openStarLevels[0] selects whether the main-menu cursor starts on start (0) or
                    // continue (1).
                    if (openStarLevels[0] == 0) {
                        selectMenuEntry(0, mainMenuEntries);
                    } else {
                        selectMenuEntry(1, mainMenuEntries);
                    }

                    pushByte(screenStack, 4);
                    pushByte(subScreenStack, 0);
                    // Both step counters are 5, so state 4 starts in its finished branch and skips
                    // the teardown steps.
                    loadProgress[0] = 5;
                    loadProgress[1] = 5;
                    initActor(cameraFocus.tileMap[4], 48, 0, 0, 1, 0, 1, 1, -1, 0, 1, -1, 0, 0);
                    initActor(cameraFocus.tileMap[5], 48, 120, 287, 1, 0, 1, 0, -1, 0, 0, -1, 0, 0);
                    // Starts gameVars[69] somewhere from 7 upward, depending on randomBelow(7).
                    gameVars[69] = 7 + randomBelow(7);
                    loadProgress[0] = 5;
                }

                break;
            case 2:
                loadProgress[1] = 30;
                // Receives the counter before it is incremented. After the tick that moves it to
                // 30, the stage stats are finalised and play begins in state 7.
                enterStage(loadProgress[0], loadProgress[1]);
                if (loadProgress[0] < loadProgress[1]) loadProgress[0] += 1;
                if (loadProgress[0] >= loadProgress[1]) {
                    applyPlayerStats();
                    computeMaxStamina();
                    applyEquipment();
                    computeStats(player);

                    pushByte(screenStack, 7);
                    loadProgress[0] = 0;
                    // The stage sound is reloaded only when hasChanged is set, and the flag is
                    // cleared so this happens once.
                    if (hasChanged) {
                        loadSound(areaMusicIndex[stageIndex], -1, 0);
                        hasChanged = false;
                    }
                }
                break;
            case 4:
                if (loadProgress[0] >= loadProgress[1]) {
                    // The cooldown toggles between 1 and 0 and is tested before it changes, so
                    // applyAction runs at most every other tick, and only while gameVars[17] is at
                    // least gameVars[18].
                    if (actionCooldown == 0 && gameVars[17] >= gameVars[18]) {
                        applyAction(lastKeyCode);
                    }

                    if (actionCooldown > 0) {
                        actionCooldown--;
                    } else {
                        actionCooldown = 1;
                    }
                } else if (loadProgress[0] < loadProgress[1]) {
                    // The teardown runs one numbered step per tick in substate 0, from 1 through
                    // 5.
                    loadProgress[0] += 1;

                    switch (subScreenStack[0]) {
                        case 0:
                            if (loadProgress[0] == 1) {
                                clearImage(0);
                                clearImage(45);
                                clearImage(46);
                                clearImage(56);
                                // stageIndex is passed through stageScenery to choose which stage
                                // image set is released.
                                releaseStageImages(stageScenery[stageIndex]);
                                clearImage(40);
                                clearImage(42);

                                clearAllSlots();
                                clearSlots(1);

                                menuItems = null;
                                player = null;
                            } else if (loadProgress[0] == 2) {
                                taskLines = null;
                                // Clears the map arrays loadMapData filled and empties taskTargets,
                                // so a later spawnUnits call returns at once until both are
                                // rebuilt.
                                taskTargets = new int[0];
                                fontWidths = null;
                                tileGraphics = null;
                                tileSheets = null;
                                spriteSheets = null;
                                slotTable = null;
                                positionTable = null;
                                cameraOffset = null;
                                roomKillCounts = null;
                                player = null;
                            } else if (loadProgress[0] == 3) {
                                // nothing to do in this step
                            } else if (loadProgress[0] == 4) {
                                // Releases by the same levelBonus values that spawnUnits passes to
                                // loadImages.
                                clearImage(levelBonus[13]);
                                clearImage(levelBonus[15]);
                                clearImage(levelBonus[17]);
                                clearImage(levelBonus[19]);
                                clearImage(levelBonus[22]);
                                clearImage(levelBonus[25]);
                                clearImage(levelBonus[30]);
                                clearImage(levelBonus[34]);
                            } else if (loadProgress[0] == 5) {
                                // Reloads the shared images and game data and resets the menu cursor, as
                                // state 1 does before entering this state.
                                loadImages(48);
                                loadImages(47);
                                loadGameData();

                                if (openStarLevels[0] == 0) {
                                    selectMenuEntry(0, mainMenuEntries);
                                } else {
                                    selectMenuEntry(1, mainMenuEntries);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 7:
                if (!paused) {
                    switch (subScreenStack[0]) {
                        case 18:
                            // A restartPending value of 1 restarts this substate in phase (popupState) 1 and clears
                            // restartPending, so the restart happens once.
                            if (restartPending == 1) {
                                pushByte(subScreenStack, 18);
                                popupState = 1;
                                restartPending = 0;
                            }

                            if (popupState == 1) {
                                // Phase 1 lasts 15 ticks. On its first tick the sounds are
                                // unloaded and the sound at areaMusicIndex[13] is loaded.
                                gameVars[16] = 15;
                                if (gameVars[15] == 0) {
                                    unloadSounds();
                                    loadSound(areaMusicIndex[13], 1, 1);
                                }

                                if (gameVars[15] < gameVars[16]) {
                                    gameVars[15] += 1;
                                } else {
                                    // After the count, control passes to substate 38 in phase 2
                                    // with the cursor values reset.
                                    pushByte(subScreenStack, 38);
                                    gameVars[15] = 0;
                                    popupState = 2;
                                    menuCursors[0] = 0x78;
                                    menuCursors[1] = 0xa0;
                                    menuCursors[2] = 0xf0;
                                    menuCursors[3] = 0x3c;
                                    menuCursors[4] = 0;
                                    menuCursors[5] = 0;
                                }
                            } else if (popupState == 2) {
                                // menuCursors[4] grows by 30 until it passes [2], then [5] by 15
                                // until it passes [3]. From 0, [4] ends at 270 after 9 ticks and
                                // [5] at 75 after 5 more.
                                if (menuCursors[4] <= menuCursors[2]) {
                                    menuCursors[4] += 0x1e;
                                } else if (menuCursors[5] <= menuCursors[3]) {
                                    menuCursors[5] += 0xf;
                                }
                            }

                            updatePlay();
                            break;
                        default:
                            // Same every-other-tick action gating as in state 4.
                            if (actionCooldown == 0 && gameVars[17] >= gameVars[18]) {
                                applyAction(lastKeyCode);
                            }

                            if (actionCooldown > 0) {
                                actionCooldown--;
                            } else {
                                actionCooldown = 1;
                            }

                            // scroll the message text to the left and wrap it around
                            if (currentMessage != null) {
                                // gameVars[60] moves 3 pixels left per tick until the whole
                                // message has scrolled past its own width, then restarts at 246.
                                if (gameVars[60] > -GameConstants.smallFont.stringWidth(currentMessage)) {
                                    gameVars[60] -= 3;
                                } else {
                                    gameVars[60] = 0xf6;
                                }
                            }

                            if (subScreenStack[0] == 38) {
                                // Phase 1 here lasts 10 ticks and loads the sound without
                                // unloading the others first. When reached from substate 18, the phase
                                // is already 2, so only the growth steps run.
                                if (popupState == 1) {
                                    gameVars[16] = 10;
                                    if (gameVars[15] == 0) {
                                        loadSound(areaMusicIndex[13], 1, 1);
                                    }

                                    if (gameVars[15] < gameVars[16]) {
                                        gameVars[15] += 1;
                                    } else {
                                        gameVars[15] = 0;
                                        popupState = 2;
                                        menuCursors[0] = 0x78;
                                        menuCursors[1] = 0xa0;
                                        menuCursors[2] = 0xf0;
                                        menuCursors[3] = 0x3c;
                                        menuCursors[4] = 0;
                                        menuCursors[5] = 0;
                                    }
                                } else if (popupState == 2) {
                                    if (menuCursors[4] <= menuCursors[2]) {
                                        menuCursors[4] += 0x1e;
                                    } else if (menuCursors[5] <= menuCursors[3]) {
                                        menuCursors[5] += 0xf;
                                    }
                                }
                            } else if (subScreenStack[0] == 42) {
                                // Phase 0 sets the cursors once, with menuCursors[5] at 320. Phase
                                // 1 then lowers it by 10 per tick to [3], taking 32 ticks, clamps
                                // it and saves exactly once on entering phase 2.
                                if (popupState == 0) {
                                    menuCursors[0] = 0x78;
                                    menuCursors[1] = 0xa0;
                                    menuCursors[2] = 0xf0;
                                    menuCursors[3] = 0;
                                    menuCursors[4] = 0xf0;
                                    menuCursors[5] = 0x140;
                                    popupState = 1;
                                } else if (popupState == 1) {
                                    if (menuCursors[5] > menuCursors[3]) {
                                        menuCursors[5] -= 10;
                                    }

                                    if (menuCursors[5] <= menuCursors[3]) {
                                        menuCursors[5] = menuCursors[3];
                                        popupState = 2;
                                        savePlayerData();
                                    }
                                }
                            }
                            break;
                    }
                }
                break;
            case 13:
            case 15:
                if (subScreenStack[0] == 18) {
                    // gameVars[72] gives the swing direction: 1 moves gameVars[71] left by 15 down
                    // to a clamp at -150 and flips to 2, and 2 moves it right to a clamp at 305
                    // and flips back to 1.
                    if (gameVars[72] == 1) {
                        if (gameVars[71] > -150) {
                            gameVars[71] -= 15;
                            if (gameVars[71] <= -150) {
                                gameVars[71] = -150;
                                gameVars[72] = 2;
                            }
                        }
                    } else if (gameVars[72] == 2 && gameVars[71] < 0x131) {
                        gameVars[71] += 15;
                        if (gameVars[71] >= 0x131) {
                            gameVars[71] = 0x131;
                            gameVars[72] = 1;
                        }
                    }

                    // gameVars[69] advances through playerAnimFrames[gameVars[70]] when gameVars[71]
                    // sits at 305. Once the sequence is finished, state 13 returns to state 2, and
                    // state 15 saves and moves to state 22.
                    if (gameVars[71] == 0x131) {
                        if (gameVars[69] < playerAnimFrames[gameVars[70]].length - 1) {
                            gameVars[69] = gameVars[69] + 1;
                        } else if (screenStack[0] == 13) {
                            pushByte(screenStack, 2);
                            pushByte(subScreenStack, 18);
                        } else if (screenStack[0] == 15) {
                            gameVars[73] = 1;
                            loadProgress[0] = 0;
                            savePlayerData();
                            pushByte(subScreenStack, 18);
                            pushByte(screenStack, 22);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /*
     * Per-frame movement, view scrolling and scene-state logic for a level-based game drawn on a MIDP
     * canvas, built on state inherited from FrameData (gameVars, player, tile and map tables).
     * moveActorX drives horizontal motion through accelerate, accelerateToMax or adjustSpeed.
     * moveTowardTarget steps an actor toward a point using computeVelocity and clamps it to its
     * hurtBox, and applyGravity moves it vertically in 1/64-pixel units. followCamera scrolls the view
     * origin held in cameraOffset[0]. update() is the tick entry point: it first runs
     * updateStateMachine (input, screen logic and the play tick), then dispatches on
     * screenStack[0] to a multi-tick scene load (22), the animation tick (7) or a message ticker (4).
     */
    /**
     * Holds the scroll state shared with followCamera; the movement helpers read and write Unit fields
     * in place and return nothing except moveTowardTarget.
     */
	/**
	 * followCamera reuses these: columns is the horizontal scroll step, rows the vertical step,
	 * scrollDirX the last horizontal direction (4 or 8) and scrollDirY the last vertical one (2 or 1).
	 */
	int scrollDirX = 0, scrollDirY = 0, drawOrder = 72;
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
	int nextStage = 0, targetRoom = 0;
	/**
	 * Image set of the current stage, stageScenery[stageIndex].
	 */
	int sceneryStage = 0;

	/**
	 * Starts from unit.x, updates velocity[0], then writes the clamped result to goalX. Bits 0xC of
	 * rotation carry direction: 4 for leftward, 8 for rightward. The cast at the first test means
	 * the unit must be a GameState.
	 */
	private void moveActorX(Unit unit, int minX, int maxX) {
		unit.goalX = unit.x;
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
				// otherwise accelerateToMax. gameVars[8] counts down so either runs on every
				// second call.
				if (getActionLevel(5, 1) < 1 && getActionLevel(6, 1) < 1) {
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
				player.rotation &= 3;
			}
			// gameVars[9] and gameVars[10] come from tile code 1 in applyTriggerFlags; this push
			// runs every call, since the counter resets to 1.
			if (gameVars[9] == 1 && !((GameState) unit).flags[9] && player.itemCounts[5] == 0 && player.directionBytes[0] != 20) {
				gameVars[8] -= 1;
				if (gameVars[8] <= 0) {
					gameVars[8] = 1;
					adjustSpeed(unit, gameVars[10]);
				}
			}
		}
		if (unit.velocity[0] != 0) {
			unit.goalX += unit.velocity[0];
		}
		// minX is tested first, so if minX exceeds maxX the result ends at maxX.
		if (unit.goalX <= minX) {
			unit.goalX = minX;
		}
		if (unit.goalX >= maxX) {
			unit.goalX = maxX;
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
	 * Resets gameVars[9], gameVars[11] and particleKind, then scans buffTable[stage] for codes;
	 * later codes overwrite particleKind, so the last one wins.
	 */
	private void applyTriggerFlags(int stage, int layer) {
		int i = 0;
		if (1 != 0) {
			gameVars[9] = 0;
			gameVars[11] = 0;
			particleKind = -1;
			for (i = 0; i < buffTable[stage].length; i++) {
				switch (buffTable[stage][i]) {
					case 5:
						particleKind = 0;
						break;
					case 4:
						particleKind = 2;
						break;
					case 3:
						particleKind = 1;
						break;
					case 2:
						gameVars[11] = 1;
						particleKind = 1;
						break;
					case 1:
						gameVars[9] = 1;
						// Code 1 takes the next entry as the push direction and skips past it, so
						// a code 1 needs a following entry in the table.
						gameVars[10] = buffTable[stage][++i];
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
		int startX = actor.x, startY = actor.y, targetX = actor.moveSegment[2], targetY = actor.moveSegment[3];
		int[] step = new int[] {0, 0, 0};
		if (actor.unitType <= 18 && actor.unitType >= 13) {
			actor.velocity[0] = actor.velocity[1];
		} else if (actor.rotation == 0 && actor.targetId == -1) {
			if (actor.velocity[0] >= 1) {
				actor.velocity[0] -= actor.pathX[0];
				if (actor.velocity[0] < 0) {
					actor.velocity[0] = 0;
				}
			} else {
				// An idle actor at speed below 1 creeps at 1 unless its unitType is 19–24 or 30–33,
				// which stop.
				if ((actor.unitType >= 19 && actor.unitType <= 24) || (actor.unitType >= 30 && actor.unitType <= 33)) {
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
		step = computeVelocity(actor.frameX, actor.frameY, actor.velocity[0]);
		int dx = -targetX + actor.goalX, dy = -targetY + actor.goalY;
		// Snaps to the target when the remaining distance is within one step. Example: from (0,0)
		// to (30,40) at speed 10 the distance is 50, so the step is (6,8).
		if ((dx * dx + dy * dy) <= (actor.velocity[0] * actor.velocity[0])) {
			step[2] = 1;
			actor.goalX = targetX;
			actor.goalY = targetY;
		} else {
			actor.goalX += step[0];
			actor.goalY += step[1];
		}
		// Leaving the box in x [hurtBox[0], hurtBox[0]+hurtBox[2]] or y [hurtBox[1]-hurtBox[3],
		// hurtBox[1]] clamps and counts as arrival.
		if (actor.goalX < actor.hurtBox[0]) {
			actor.goalX = actor.hurtBox[0];
			step[2] = 1;
		} else if (actor.goalX > actor.hurtBox[0] + actor.hurtBox[2]) {
			actor.goalX = actor.hurtBox[0] + actor.hurtBox[2];
			step[2] = 1;
		}
		if (actor.goalY > actor.hurtBox[1]) {
			actor.goalY = actor.hurtBox[1];
			step[2] = 1;
		} else if (actor.goalY < actor.hurtBox[1] - actor.hurtBox[3]) {
			actor.goalY = actor.hurtBox[1] - actor.hurtBox[3];
			step[2] = 1;
		}
		actor.x = actor.goalX;
		actor.y = actor.goalY;
		if (actor.active) {
			step[2] = 1;
		}
		// Arrival returns the actor to idle, so the next call takes the coasting branch; layer-1
		// actors also store the position in goalX/ox and depth/oy.
		if (step[2] == 1) {
			if (actor.layer == 1) {
				actor.goalX = actor.ox = (actor.x = actor.goalX);
				actor.depth = actor.oy = (actor.y = actor.goalY);
			}
			actor.rotation = 0;
			actor.targetId = -1;
			actor.scale = actor.rotation;
		}
		return step;
	}

	/**
	 * Scales (dx, dy) to length speed using isqrt, with integer division truncating toward zero.
	 * A zero vector returns {0, 0, 1}.
	 */
	private int[] computeVelocity(long dx, long dy, long speed) {
		int[] step = new int[] {0, 0, 0};
		int diagonalLen = isqrt(dx * dx + dy * dy);
		if (diagonalLen == 0) {
			step[2] = 1;
			return step;
		}
		if (dy != 0) {
			step[0] = (int) ((speed * dx) / diagonalLen);
		}
		if (dx != 0) {
			step[1] = (int) ((speed * dy) / diagonalLen);
		}
		// Axis-aligned movement: full speed with the sign of the non-zero component
		if (dx == 0) {
			step[0] = 0;
			// The mask and shift give -1 for a negative dy and 0 otherwise. Example: dy = -5,
			// speed 4 gives 4 + 8 * -1 = -4.
			step[1] = (int) (speed + 2 * speed * ((dy & 0xFFFFFFFF80000000L) >> 31));
		}
		if (dy == 0) {
			step[1] = 0;
			step[0] = (int) (speed + 2 * speed * ((dx & 0xFFFFFFFF80000000L) >> 31));
		}
		return step;
	}

	/**
	 * level is vertical speed in 1/64 pixels; >> 6 turns it into pixels. Without flags[5] it
	 * is -256, 4 pixels per tick, or 0 when flags[9] is set.
	 */
	private void applyGravity(Animation actor) {
		int margin = 20;
		if (actor.flags[5]) {
			// A non-negative speed that the subtraction would take to zero or below is first reset
			// to 0, so the result is exactly -screenHeightFixed.
			if (actor.level >> 6 >= 0 && actor.level - actor.screenHeightFixed <= 0) {
				actor.level = 0;
			}
			actor.level = actor.level - actor.screenHeightFixed;
			if (actor.level < -actor.screenWidthFixed - margin) {
				actor.level = -actor.screenWidthFixed - margin;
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
		actor.goalY += actor.level >> 6;
		// Only the bottom is limited, 20 pixels above mapHeight.
		if (actor.goalY >= mapHeight - margin) {
			actor.goalY = mapHeight - margin;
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
		if (scrollStepX < fullLenX) {
			scrollStepX += moveX;
			if (scrollStepX > fullLenX) {
				scrollStepX = fullLenX;
			}
		}
		scrollStepY = fullLenX;
		if (target != null) {
			if (target.x - offsetX < cameraOffset[0][0]) {
				if (scrollDirX != 4) {
					scrollStepX = 0;
				}
				cameraOffset[0][0] -= scrollStepX;
				// Together with the check below, this always leaves the left edge at target.x -
				// 120, then at least 0. Example: target.x 500 gives 380.
				if (cameraOffset[0][0] < target.x - offsetX) {
					cameraOffset[0][0] = target.x - offsetX;
				}
				scrollDirX = 4;
				if (target.x - offsetX < cameraOffset[0][0]) {
					cameraOffset[0][0] = target.x - offsetX;
				}
				if (cameraOffset[0][0] < 0) {
					cameraOffset[0][0] = 0;
				}
			} else if (target.x + offsetX > cameraOffset[0][0] + 240) {
				if (scrollDirX != 8) {
					scrollStepX = 0;
				}
				cameraOffset[0][0] += scrollStepX;
				// Both checks set the left edge to target.x + 120 - 240, then keep the right edge
				// within mapWidth.
				if (cameraOffset[0][0] + 240 > target.x + offsetX) {
					cameraOffset[0][0] = target.x + offsetX - 240;
				}
				scrollDirX = 8;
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
				cameraOffset[0][1] -= scrollStepY;
				if (cameraOffset[0][1] < target.y - offsetY) {
					cameraOffset[0][1] = target.y - offsetY;
				}
				scrollDirY = 2;
				if (cameraOffset[0][1] < 0) {
					cameraOffset[0][1] = 0;
				}
			} else if (target.y + offsetY > cameraOffset[0][1] + 320) {
				cameraOffset[0][1] += scrollStepY;
				if (cameraOffset[0][1] + 320 > target.y + offsetY) {
					cameraOffset[0][1] = target.y + offsetY - 320;
				}
				scrollDirY = 1;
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
		// Input, the screen logic and, in screen 7 / sub-screen 18, the play tick (updatePlay)
		// run first; the animation and scene-load work below then sees this tick's results.
		updateStateMachine();
		// Case 22 loads a scene over several ticks, one step per tick, using loadProgress[0] as
		// the step counter. It runs steps 0, 1, 2, 3, then idles on 4 and finishes when the
		// counter reaches 5.
		switch (screenStack[0]) {
			case 22:
				loadProgress[1] = 5;
				switch (loadProgress[0]) {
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
						if (indexOfByte((byte) mapLayer, blackoutRooms[stageIndex]) < 0) {
							spawnParticles(particleKind);
						} else {
							gameVars[9] = 0;
							gameVars[11] = 0;
							particleKind = -1;
							this.spawnParticles(particleKind);
						}
					break;
					case 0:
						if (gameVars[88] == 1) {
							gameVars[47] = -1;
							gameVars[88] = 0;
						}
						player.counters[8] = 0;
						player.counters[6] = 0;
						// hasChanged marks a stage switch, and stage 0 always counts as one; the stage
						// image set is swapped only when it differs.
						if (nextStage != stageIndex) {
							hasChanged = true;
						} else {
							hasChanged = false;
						}
						if (nextStage == 0) {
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
						if (stageScenery[stageIndex] != stageScenery[nextStage]) {
							releaseStageImages(stageScenery[stageIndex]);
							loadStageImages(stageScenery[nextStage]);
						}
						stageIndex = nextStage;
						sceneryStage = stageScenery[stageIndex];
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
						roomMapId = tileGroups[stageIndex][mapLayer];
						loadMapData(roomMapId);
						Animation.placeUnit(player, playerPosition[0], playerPosition[1], 0);
						setCameraBounds(0, mapWidth, mapHeight, 0);
						Animation.setQuad(player.hurtBox, 0, mapHeight, mapWidth, mapHeight);
						// Sets the view origin that followCamera scrolls.
						cameraOffset[0] = computeCamera(player);
						if (mapLayer == 0) {
							if (stageIndex == 0) {
								roomKillCounts = null;
								taskLines = null;
								taskTargets = new int[0];
								createSprites();
								resetCounters();
								resetAllCooldowns();
								// On the first room of stage 0, openStarLevels and screenShake choose
								// one of four setups; each of the first three also resets the same
								// part of the type-56 unit.
								if (openStarLevels[0] == 0) {
									player.counters[18] = 1;
									gameVars[40] = 10;
									gameVars[41] = 1;
									Animation.placeUnit(player, 360, 64, 0);
									gameVars[43] = 1;
									gameVars[47] = -1;
									initActor(findUnitByType(56).tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
								} else if (openStarLevels[1] == 0) {
									player.counters[18] = 0;
									gameVars[41] = 1;
									gameVars[43] = 2;
									gameVars[47] = -1;
									initActor(findUnitByType(56).tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
								} else if (screenShake < 3) {
									gameVars[41] = 1;
									gameVars[43] = 3;
									gameVars[89] = 1;
									player.counters[18] = 0;
									initActor(findUnitByType(56).tileMap[2], 57, 0, 0, 1, 1, 1, 0, -1, 0, 0, -1, 1, 1);
								} else {
									gameVars[43] = 0;
									gameVars[41] = 0;
								}
							} else {
								menuItems = null;
								buildSprites();
							}
							refreshMarkers();
						} else {
							menuItems = null;
						}
					break;
					case 2:
						if (!isPlayerDead) {
							if (gameVars[21] == 1) {
								spawnUnits();
								gameVars[21] = 0;
							}
							spawnDrops(stageIndex, mapLayer, 0);
						}
					break;
					case 3:
						Object actor = null;
						// Clears frame data of the first six actors and recentres those on this
						// layer whose slots[4] is 0 or 2.
						for (int i0 = 0; i0 < 6; i0++) {
							actor = getActorAt(i0);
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
										Animation.placeUnit((Unit) actor, mapWidth >> 1, mapHeight >> 1, 0);
									} else if (((Npc) actor).slots[4] == 2) {
										Animation.placeUnit((Unit) actor, mapWidth >> 1, mapHeight >> 1, 1);
									}
								}
							}
						}
					break;
					default:
					break;
				}
				// After the last step the counter returns to 0 and stats and equipment are
				// recomputed; defense and stage setup run only after a stage change.
				if (loadProgress[0] >= loadProgress[1]) {
					loadProgress[0] = 0;
					if (gameVars[83] == 0) {
						gameVars[83] = 1;
					}
					if (stageIndex == 0) {
						gameVars[83] = 0;
					}
					countReadyItemsInit();
					applyPlayerStats();
					computeMaxStamina();
					applyEquipment();
					computeStats(player);
					pushByte(screenStack, 7);
					pushByte(subScreenStack, 18);

					if (hasChanged) {
						applyDefenseBonus();
						loadSound(areaMusicIndex[stageIndex], -1, 0);
						hasChanged = false;
					}
				} else {
					loadProgress[0]++;
				}
			break;
			case 7:
				if (paused) {
					break;
				}
				// subScreenStack[0] == 18 runs the full world tick; other values only advance the
				// curve index and an oscillator.
				switch (subScreenStack[0]) {
					case 18: {
						this.updateParticles(particleKind);
						for (int i0 = 0; i0 < cameraFocus.tileMap.length; i0++) {
							advanceFrameState(cameraFocus.tileMap[i0], 0, 0);
						}
						for (int i0 = 0; i0 < playerSprite.tileMap.length; i0++) {
							advanceFrameState(playerSprite.tileMap[i0], 0, 0);
						}
						if (!isShopOpen) {
							if (player != null && player.unitType == 0) {
								advanceAnimation(player);
							}
							for (int i0 = 0; i0 < player.tileMap.length; i0++) {
								advanceFrameState(player.tileMap[i0], 0, 0);
							}
						}
						for (int i0 = 0; i0 < npcTemplates.length; i0++) {
							advanceAnimation(npcTemplates[i0]);
						}
						if (particleActor != null) {
							for (int i0 = 0; i0 < particleActor.tileMap.length; i0++) {
								advanceFrameState(particleActor.tileMap[i0], 0, 0);
							}
						}
						Object o = null;
						for (int i0 = 0; i0 < activeCount; i0++) {
							o = getActorAt(i0);
							Npc npc = (Npc) (o);
							// NPCs of levels 13–39 update only on their own layer;
							// questRequirements needs a row for every unitType reached here.
							if (npc != null && (npc.unitType < 13 || npc.unitType > 39 || npc.slots[7] == mapLayer)) {
								advanceAnimation((Unit) o);
								updateAimPoint(npc);
								updateActorState(npc);
								for (int i1 = 1; i1 < npc.tileMap.length; i1++) {
									advanceFrameState(npc.tileMap[i1], npc.x, npc.y);
								}
								switch (npc.unitType) {
									case 13:
										if (npc.rotation == 0 && npc.targetId == -1) {
											if (questRequirements[npc.unitType].length > 0) {
												playFrame(npc, questRequirements[npc.unitType][0], questRequirements[npc.unitType][1], 1);
											}
										} else {
											playFrame(npc, 13, 3, 3);
										}
									break;
									default:
										if (questRequirements[npc.unitType].length > 0) {
											playFrame(npc, questRequirements[npc.unitType][0], questRequirements[npc.unitType][1], 1);
										}
									break;
								}
							}
						}
						if (menuItems != null) {
							for (int i0 = 0; i0 < menuItems.length; i0++) {
								if (menuItems[i0] != null) {
									advanceAnimation(menuItems[i0]);
									for (int i1 = 0; i1 < menuItems[i0].tileMap.length; i1++) {
										advanceFrameState(menuItems[i0].tileMap[i1], menuItems[i0].x, menuItems[i0].y);
									}
								}
							}
						}
						if (currentTarget != null) {
							advanceFrameState(currentTarget.tileMap[0], currentTarget.x, currentTarget.y);
						}
						if (previousTarget != null) {
							advanceFrameState(previousTarget.tileMap[0], previousTarget.x, previousTarget.y);
						}
						// With flags[10] the direction bits clear once the player stops. Otherwise
						// velocity is zeroed in the cases tested, and the bits clear when
						// gameVars[27] is 0.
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
									if (gameVars[27] == 0) {
										player.rotation &= 3;
									}
								}
							}
							player.scale = player.rotation;
						}
						break;
					}
					default:
						// gameVars[4] stops at the last index of colors.
						if ((gameVars[4] + (1)) < (GameConstants.colors.length)) {
							gameVars[4] += (1);
						}
						for (int i0 = 0; i0 < cameraFocus.tileMap.length; i0++) {
							advanceFrameState(cameraFocus.tileMap[i0], 0, 0);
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
				if (loadProgress[0] >= loadProgress[1]) {
					if ((gameVars[4] + (1)) < (GameConstants.colors.length)) {
						gameVars[4] += (1);
					}
					for (int i0 = 0; i0 < cameraFocus.tileMap.length; i0++) {
						advanceFrameState(cameraFocus.tileMap[i0], 0, 0);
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

    /*
     * Drives per-frame behaviour for an animated scene on top of FrameData's shared state: the player,
     * the current target (currentTarget), lookup tables such as monsterStats, bulletPaths and bodyRects,
     * and the screen number screenStack. render is the public entry the canvas paints with; it draws
     * the scene only when screenStack[0] is 7 and paused is false,
     * and it always renders. spawnUnits fills free slots in an animation's spriteSize for its current
     * action. It copies team, positions and table values into each slot and advances rawData and
     * speedIndex, so later calls carry on with the same batch. findTarget tests one animation against
     * the player's aiming line. updatePlayerState moves the player's direction state on from the
     * rotation bits, counters, flags and the one-shot hitFlag.
     */
	// paused: while true, render skips drawScene in screen 7 but still
	// calls renderScene, so the last scene keeps being rendered. hitFlag:
	// one-shot signal read by updatePlayerState; it is cleared there only when isPlayerDead is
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
				int baseIndex = animation.speedIndex * monsterStats[currentAction][9];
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
								// placeUnit calls on the player's first tile map.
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
								if (this.currentTarget != null) {
									f[3] = this.currentTarget.x + this.getFrameCenterX(this.currentTarget);
									f[4] = this.currentTarget.y + this.getFrameOffsetY(this.currentTarget);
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
										this.setLoopCount(f[11], f[7], 1);
										break;
									}
									case 24:
									case 25:
									case 42: {
										// Action 24 uses bulletPaths row 0 for unitType 13 to 18 and row
										// 8 for 19 to 24. Action 25 uses rows 1 and 9 the same
										// way, and action 42 always uses row 2. Any other unitType
										// leaves offsetGroup at 0.
										if (currentAction == 24) {
											if (animation.unitType >= 13 && animation.unitType <= 18) {
												offsetGroup = 0;
											} else if (animation.unitType >= 19 && animation.unitType <= 24) {
												offsetGroup = 8;
											}
										} else if (currentAction == 25) {
											if (animation.unitType >= 13 && animation.unitType <= 18) {
												offsetGroup = 1;
											} else if (animation.unitType >= 19 && animation.unitType <= 24) {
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
										this.setLoopCount(f[11], f[7], 1);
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
										this.setLoopCount(f[11], f[7], 1);
										this.setLoopCount(f[11], f[14], 1);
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
										this.setLoopCount(f[11], f[7], 1);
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
										this.setLoopCount(f[11], f[7], 1);
										break;
									}
									case 31:
									case 40:
									case 41:
									case 50:
									case 51: {
										// x is jittered around the player by randomRemainderSigned(20), and
										// y is the player's y.
										f[3] = f[1] = this.player.x + this.randomRemainderSigned(20);
										f[4] = f[2] = this.player.y;
										f[11] = 42;
										f[7] = 5;
										f[12] = 0;
										this.setLoopCount(f[11], f[7], 1);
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
										// setLoopCount after f[7].
										f[14] = 1 + this.hourBand(f[9]);
										if (f[9] > 6 && f[9] < 18) {
											f[5] = 2;
										} else {
											f[5] = 1;
										}
										f[15] = 1;
										f[16] = 1;
										this.setLoopCount(f[11], f[7], 1);
										this.setLoopCount(f[11], f[14], 1);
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
										this.setLoopCount(f[11], f[7], 1);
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
											this.setLoopCount(f[11], f[7], 1);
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
										this.setLoopCount(f[11], f[7], 1);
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
										this.setLoopCount(f[11], f[7], 1);
										this.setLoopCount(f[11], f[14], 1);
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
										this.setLoopCount(f[11], f[7], 1);
										break;
									}
								}
								// This second switch runs after the first for every action above
								// 20. Only actions 56 to 62 match here, and they pass 0 as the
								// last setLoopCount argument where the first switch passes 1.
								switch (currentAction) {
									case 56:
									case 57: {
										f[3] = f[1] = animation.x + this.randomRemainderSigned(200);
										// y is the first spawn point's y minus 15, and x is
										// randomized within randomRemainderSigned(200) of the animation.
										f[4] = f[2] = this.cameraOffset[0][1] - 15;
										f[11] = 42;
										f[7] = 6;
										f[12] = 1;
										this.setLoopCount(f[11], f[7], 0);
										break;
									}
									// Actions 59 to 62 differ only in the value looked up from
									// codeToAttackNumber; all of them set f[17] to 1.
									case 59: {
										f[11] = 43;
										f[7] = codeToAttackNumber[currentAction - 59];
										f[12] = 0;
										f[17] = 1;
										this.setLoopCount(f[11], f[7], 0);
										break;
									}
									case 60: {
										f[11] = 43;
										f[7] = codeToAttackNumber[currentAction - 59];
										f[12] = 0;
										f[17] = 1;
										this.setLoopCount(f[11], f[7], 0);
										break;
									}
									case 61: {
										f[11] = 43;
										f[7] = codeToAttackNumber[currentAction - 59];
										f[12] = 0;
										f[17] = 1;
										this.setLoopCount(f[11], f[7], 0);
										break;
									}
									case 62: {
										f[11] = 43;
										f[7] = codeToAttackNumber[currentAction - 59];
										f[12] = 0;
										f[17] = 1;
										this.setLoopCount(f[11], f[7], 0);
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
	 * returns its unitType when that point lies ahead of the player and inside the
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
		int startX = animation.x + this.getFrameCenterX(animation);
		int startY = animation.y + this.getFrameOffsetY(animation);
		int targetX = this.currentTarget == null ? sx + (this.player.team == 1 ? 240 : -240)
				: this.currentTarget.x + this.getFrameCenterX(this.currentTarget);
		int targetY = this.currentTarget == null ? sy : this.currentTarget.y + this.getFrameOffsetY(this.currentTarget);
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
			return animation.unitType;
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
		switch (this.screenStack[0]) {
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
		// follow one pattern: set stateChanged, call pushByte with the new state, then reset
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
						this.player.stateChanged = true;
						this.pushByte(this.player.directionBytes, 1);
						this.player.stepIndex = 0;
					}
					if ((this.player.rotation & 0xC) != 0) {
						this.player.stateChanged = true;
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
					this.player.stateChanged = true;
					if (this.player.counters[8] == 0) {
						this.pushByte(this.player.directionBytes, 1);
						this.player.stepIndex = 0;
						break;
					}
					if ((this.player.rotation & 0xC) != 0) {
						this.player.stateChanged = true;
						this.pushByte(this.player.directionBytes, 0);
						this.player.stepIndex = 0;
						break;
					}
					this.pushByte(this.player.directionBytes, 14);
					if (this.player.counters[8] != 0) {
						this.updateTargetState();
						break;
					}
					this.player.stateChanged = true;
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
						this.player.stateChanged = true;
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
						this.player.stateChanged = true;
						this.pushByte(this.player.directionBytes, 8);
						this.player.stepIndex = 0;
						this.player.level = this.player.screenWidthFixed;
						break;
					}
					break;
				}
				// After the step finishes, this clears flags[7], masks rotation to its low two
				// bits and moves to state 6 with level 0. Until then, placeUnit runs on each call
				// while tileMap[1][8] is 0.
				case 12: {
					if (this.player.active && this.player.stepIndex == -1) {
						this.player.stateChanged = true;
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
					this.player.stateChanged = true;
					this.pushByte(this.player.directionBytes, 2);
					this.player.stepIndex = 0;
					break;
				}
				case 10: {
					if (this.player.flags[9] || this.player.stepIndex != -1 || !this.player.active)
						break;
					this.player.stateChanged = true;
					this.pushByte(this.player.directionBytes, 0);
					this.player.stepIndex = 0;
					break;
				}
				// When the step finishes, the state becomes 15. Then updateTargetState runs, or,
				// with counters[8] at 0, stepIndex is set to 8 and mode to 0. The rotation and
				// counters checks that follow can override this in the same call.
				case 14: {
					if (this.player.active && this.player.stepIndex == -1) {
						this.player.stateChanged = true;
						this.pushByte(this.player.directionBytes, 15);
						if (this.player.counters[8] != 0) {
							this.updateTargetState();
						} else {
							this.player.stepIndex = 8;
							this.player.mode = 0;
						}
					}
					if ((this.player.rotation & 0xC) != 0) {
						this.player.stateChanged = true;
						this.pushByte(this.player.directionBytes, 0);
						this.player.stepIndex = 0;
						break;
					}
					if (this.player.counters[8] != 0)
						break;
					this.player.stateChanged = true;
					this.pushByte(this.player.directionBytes, 1);
					this.player.stepIndex = 0;
					break;
				}
				// State 15 picks 1, 0 or 15 from counters[8] and rotation. Low rotation bits equal
				// to 1 then force state 4, overriding that choice.
				case 15: {
					if (this.player.counters[8] == 0) {
						this.player.stateChanged = true;
						this.pushByte(this.player.directionBytes, 1);
						this.player.stepIndex = 0;
					} else if ((this.player.rotation & 0xC) != 0) {
						this.player.stateChanged = true;
						this.pushByte(this.player.directionBytes, 0);
						this.player.stepIndex = 0;
					} else {
						this.player.stateChanged = true;
						this.pushByte(this.player.directionBytes, 15);
						if (this.player.counters[8] != 0) {
							this.updateTargetState();
						} else {
							this.player.stateChanged = true;
							this.pushByte(this.player.directionBytes, 1);
							this.player.stepIndex = 0;
						}
					}
					if ((this.player.rotation & 3) == 1) {
						this.player.stateChanged = true;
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
							this.player.stateChanged = true;
							this.pushByte(this.player.directionBytes, 14);
							if (this.player.counters[8] != 0) {
								this.updateTargetState();
							} else {
								this.player.stepIndex = 8;
								this.player.mode = 0;
							}
						} else {
							this.player.stateChanged = true;
							this.pushByte(this.player.directionBytes, 7);
							this.player.stepIndex = 0;
						}
					} else if (this.player.team != this.player.hitCount) {
						this.player.stateChanged = true;
						this.pushByte(this.player.directionBytes, 0);
						this.player.stepIndex = 0;
					}
					if ((this.player.rotation & 0x3) != 1)
						break;
					this.player.stateChanged = true;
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
								this.player.stateChanged = true;
								this.pushByte(this.player.directionBytes, 0);
								this.player.stepIndex = 0;
							}
						} else {
							this.player.stateChanged = true;
							this.pushByte(this.player.directionBytes, 2);
							this.player.stepIndex = 0;
						}
					} else if ((this.player.rotation & 0x3) == 1) {
						this.player.stateChanged = true;
						this.pushByte(this.player.directionBytes, 4);
						this.player.stepIndex = 0;
					}
					if (this.player.counters[8] == 1) {
						this.player.stateChanged = true;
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
						this.player.stateChanged = true;
						this.pushByte(this.player.directionBytes, 2);
						this.player.stepIndex = 0;
					}
					break;
				}
				case 11: {
					if (this.player.stepIndex != -1 || !this.player.active)
						break;
					this.player.stateChanged = true;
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
					this.player.stateChanged = true;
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
					this.player.stateChanged = true;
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
					this.player.stateChanged = true;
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
					this.player.stateChanged = true;
					this.pushByte(this.player.directionBytes, 4);
					this.player.stepIndex = 0;
					this.player.level = this.player.screenWidthFixed;
					this.player.attackPhase = 0;
					break;
				}
				case 7: {
					this.player.stateChanged = true;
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
					this.player.stateChanged = true;
					this.player.flags[5] = true;
					this.pushByte(this.player.directionBytes, 6);
					this.player.stepIndex = 0;
					break;
				}
				case 10: {
					if (this.player.flags[9])
						break;
					this.player.stateChanged = true;
					this.pushByte(this.player.directionBytes, 6);
					this.player.stepIndex = 0;
					this.player.flags[5] = true;
					break;
				}
				// Unlisted states act only on a reset request, clearing flags[9].
				default: {
					if (!this.isPlayerDead)
						break;
					this.player.flags[9] = false;
				}
			}
		}
		// A pending hit overrides whatever the switches chose, unless flags[7] is set. counters[5]
		// of 2 leads to state 8 with level 0; otherwise the state becomes 4 or 5 from rotation
		// bits 2–3, with level set to screenWidthFixed.
		if (this.hitFlag && !this.isPlayerDead) {
			if (!this.player.flags[7]) {
				if (this.player.counters[5] == 2) {
					this.player.stateChanged = true;
					this.pushByte(this.player.directionBytes, 8);
					this.player.stepIndex = 0;
					this.player.level = 0;
				} else {
					if ((this.player.rotation & 0xC) == 0) {
						this.player.stateChanged = true;
						this.pushByte(this.player.directionBytes, 4);
						this.player.stepIndex = 0;
					} else {
						this.player.stateChanged = true;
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
						this.player.stateChanged = true;
						this.pushByte(this.player.directionBytes, 0);
						this.player.stepIndex = 0;
					} else {
						this.player.stateChanged = true;
						this.pushByte(this.player.directionBytes, 2);
						this.player.stepIndex = 0;
					}
					this.player.counters[6] = 0;
				}
				// A reset request in state 18 gives slots a fresh six-element array and clears
				// counters[10], counters[8] and keyPressStates. It then moves to state 13 with level
				// 1280, unloads sounds and restarts popupState. It runs after the exit check
				// above, so it overrides that move.
				if (this.isPlayerDead) {
					this.player.stats = new int[6];
					this.player.counters[10] = 0;
					this.player.counters[8] = 0;
					this.player.stateChanged = true;
					this.pushByte(this.player.directionBytes, 13);
					this.player.stepIndex = 0;
					this.player.level = 1280;
					for (int i = 0; i < this.keyPressStates.length; ++i) {
						this.keyPressStates[i] = 0;
					}
					this.unloadSounds();
					this.popupState = 0;
				}
				break;
			}
			default: {
				break;
			}
		}
	}

    /*
     * Drives per-tick animation, stage setup and scene drawing for a game built on shared animation
     * tables inherited from FrameData. Units and Animation actors step through frames of animData,
     * where each frame row holds a duration and a frame id, and the row after the last frame holds a
     * loop count. Some frame durations of 0, -1 or -2 also act as markers that fire hits, spawn
     * effects or grant bonuses. Lightweight effects are plain int arrays laid out by initActor and
     * stepped by advanceFrameState. loadStage parses a stage row into targets and weighted drops, then
     * buildStatusLines turns them into text. renderScene picks what the host canvas draws from
     * screenStack[0] and subScreenStack[0].
     */
    /**
     * Extends FrameData so that every table and flag it reads through super is shared with the rest of
     * the game state; all drawing is delegated to host.
     */
   public int state = 0;
   public static int defaultCount = 40;
   /**
    * Number of target triples parseTargets found in the current mission row.
    */
   int targetCount = 0;
   /**
    * Number of whole (item, value, weight) drop triples parseDrops found.
    */
   int dropCount = 0;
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
         int set = unit.animationSet;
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
                        if (unit.unitType == 0) {
                        }
                     }
                  }
               }
            }
         }

         // The frame id is looked up through spriteType, while the timing above uses animationSet.
         unit.animState = super.animData[unit.spriteType][unit.facing[0]][unit.frame][1];
         // Refreshes position from the frame box of the frame id just chosen.
         updateFrameHeight(unit);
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
      int set = actor.animationSet;

      if (actor.facingLeft) {
         // A duration of 0 marks the hit frame. When monsterStats column 8 is 1, grounded keeps
         // visible set on every later tick of the attack.
         if (animData[set][actor.facing[0]][actor.frame][0] == 0) {
            actor.visible = true;
            if (monsterStats[actor.delayTimer][8] == 1) {
               actor.grounded = true;
            }
         }

         if (actor.grounded) {
            actor.visible = true;
         }
      }

      // A duration of -1 spawns an effect. tileMap[12] is used when its enabled entry [8] is 0,
      // otherwise tileMap[21] is tried. The spawn point is the aim point in matrix[0], taken
      // relative to the actor position.
      if (animData[set][actor.facing[0]][actor.frame][0] == -1) {
         if (actor.tileMap[12][8] == 0) {
            if (actor.attackEffect[1] >= 0) {
               initActor(actor.tileMap[12], actor.attackEffect[1], actor.matrix[0][0] - actor.x,
                     actor.matrix[0][1] - actor.y, player.team, 1, 1, actor.attackEffect[2], -1, 0,
                     actor.attackEffect[3], -1, 1, 1);
            }
         } else if (actor.tileMap[21][8] == 0 && actor.attackEffect[1] >= 0) {
            initActor(actor.tileMap[21], actor.attackEffect[1], actor.matrix[0][0] - actor.x,
                  actor.matrix[0][1] - actor.y, player.team, 1, 1, actor.attackEffect[2], -1, 0,
                  actor.attackEffect[3], -1, 1, 1);
         }
      }

      // Actor kinds 25 to 29 have extra burst, spawn and bonus markers.
      if (actor.unitType >= 25 && actor.unitType <= 29) {
         // && binds tighter than ||. Action 3 bursts only on a -2 frame, while actions 7, 11 and
         // 15 burst on every tick they are active.
         if (animData[set][actor.facing[0]][actor.frame][0] == -2 && actor.facing[0] == 3
               || actor.facing[0] == 7 || actor.facing[0] == 11 || actor.facing[0] == 15) {
            int kind = 0;

            for (int i = 0; i < 5; ++i) {
               // Kinds 25 and 28 spawn object kind 7, 26 spawns kind 9, and 27 and 29 spawn kind
               // 8.
               if (actor.unitType != 25 && actor.unitType != 28) {
                  if (actor.unitType == 26) {
                     kind = 9;
                  } else if (actor.unitType == 27 || actor.unitType == 29) {
                     kind = 8;
                  }
               } else {
                  kind = 7;
               }

               // Each of the five spawns is skipped once activeCount reaches 12, so a burst can
               // add fewer than five objects.
               if (activeCount < 12) {
                  addActor(createObject(kind, actor.x + randomRemainderSigned(100),
                        actor.y + randomRemainderSigned(100)));
               }
            }
         }

         if (animData[set][actor.facing[0]][actor.frame][0] == -1) {
            initActor(actor.tileMap[12], 40, getFrameCenterX(actor), getFrameOffsetY(actor),
                  actor.team, 1, 1, 11, -1, 0, 1, -1, 1, 1);
         }

         // On the 0-marker frame of action 22 or 23, sets quest state and then applies the stat
         // bonus for whichever of itemCounts[8] and itemCounts[11] is larger. A tie picks 11.
         if ((actor.facing[0] == 22 || actor.facing[0] == 23)
               && animData[set][actor.facing[0]][actor.frame][0] == 0) {
            super.gameVars[61] = 2;
            player.stats[5] = 1;
            if (player.itemCounts[8] > player.itemCounts[11]) {
               applyStatBonus(8);
            } else {
               applyStatBonus(11);
            }

            initActor(player.tileMap[22], 40, getFrameCenterX(player), 0, player.team, 1, 1, 12, -1, 0,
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
      super.taskLocation = super.weaponStats[stage][1];
      super.hitCounter = super.weaponStats[stage][2];
      super.comboCount = super.weaponStats[stage][4];
      super.rewardMoney = super.weaponStats[stage][6];

      // -4 opens the weighted drop section and -3 opens the target section. Each parser returns
      // the index it stopped at, and the loop's ++i resumes after it.
      for (int i = 0; i < super.weaponStats[stage].length; ++i) {
         switch (super.weaponStats[stage][i]) {
            case -4:
               i = this.parseDrops(i, super.weaponStats[stage]);
               break;
            case -3:
               i = this.parseTargets(i, super.weaponStats[stage]);
         }
      }

      // Needs taskTargets, rewardItems and taskLocation filled first, which the loop above does.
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
    * Returns the distinct item ids in rewardItems, in order of first appearance. For example,
    * [4,1,50, 4,2,30, 7,1,20] gives {4, 7}.
    */
   private int[] collectDropItems() {
      int count = 0;
      int[] items = new int[super.rewardItems.length / 3];

      for (int i = 0; i < items.length; ++i) {
         // Unused slots hold -1, so the lookup below treats them as absent; a negative result from
         // indexOfInt means the id has not been seen yet.
         items[i] = -1;
      }

      int next = 0;

      // distinct item ids, one per three-value entry
      for (int i = 0; i < super.rewardItems.length; i += 3) {
         if (super.indexOfInt(super.rewardItems[i], items) < 0) {
            items[next++] = super.rewardItems[i];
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
    * Rebuilds taskLines in this order: one line per target, then location, reward, the
    * objective lines for rewardIndex, a drops header and one line per drop.
    */
   private void buildStatusLines() {
      // Indexed by target number plus one, so eleven entries cover at most ten targets.
      String[] numerals = new String[]{"\u96f6", "\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d", "\u4e03",
            "\u516b", "\u4e5d", "\u5341"};
      int[] drops = this.collectDropItems();
      // The size adds up every line written below. With 2 targets, 3 objective lines and 2 drops
      // it is 2 + 1 + 1 + 3 + 1 + 2 = 10.
      super.taskLines = new String[super.taskTargets.length / maxWeaponLevel * 1 + 1 + 1 + drops.length + 1
            + super.npcDialogLines[this.rewardIndex].length];
      int line = 0;

      for (int i = 0; i < this.targetCount; ++i) {
         super.taskLines[line] = new StringBuffer().append("\u76ee\u6807")
               .append(numerals[i + 1]).append(":")
               .append(questNames[super.taskTargets[i * maxWeaponLevel]]).append(" ")
               .append(super.taskTargets[i * maxWeaponLevel + 1]).append(" \u4e2a").toString();
         ++line;
      }

      // taskLocation is 1-based, hence the - 1.
      super.taskLines[line++] = new StringBuffer().append("\u5730\u70b9:")
            .append(npcNames[super.taskLocation - 1]).toString();
      super.taskLines[line++] = new StringBuffer().append("\u62a5\u916c: ").append(super.rewardMoney).toString();

      for (int i = 0; i < super.npcDialogLines[this.rewardIndex].length; ++i) {
         super.taskLines[line] = super.npcDialogLines[this.rewardIndex][i];
         // "@a" is replaced by the location name
         int marker = super.taskLines[line].indexOf("@a");
         if (marker >= 0) {
            StringBuffer buffer = new StringBuffer(super.taskLines[line]);
            buffer.delete(marker, marker + 2);
            buffer.insert(marker, npcNames[super.taskLocation - 1]);
            super.taskLines[line] = buffer.toString();
         }

         ++line;
      }

      super.taskLines[line++] = "\u53ef\u80fd\u83b7\u5f97\u7684\u5956\u52b1\u9053\u5177:";

      for (int i = 0; i < drops.length; ++i) {
         super.taskLines[line] = new StringBuffer().append("   ").append(GameConstants.itemNames[drops[i]])
               .toString();
         ++line;
      }

   }

   /**
    * Parses the -4 section of (item, value, weight) triples, which ends at the next negative
    * value. dropCount becomes the number of whole triples and stays 0 if no end marker
    * exists.
    */
   private int parseDrops(int start, int[] data) {
      this.dropCount = 0;

      for (int i = start + 1; i < data.length; ++i) {
         if (data[i] < 0) {
            this.dropCount = (i - start - 1) / 3;
            break;
         }
      }

      int roll = 0;
      super.rewardItems = null;
      super.rewardItems = new int[this.dropCount * 3];
      super.effectTimers2Unused = new int[9];

      // three weighted picks; the third value of each entry is its weight
      for (int pick = 0; pick < 3; ++pick) {
         int weight = 0;
         // The roll comes from randomBelow(100) and is matched against running weight ranges. With
         // weights 50, 30 and 20, a roll of 65 falls in [50, 80) and picks the second triple. A
         // roll outside every range leaves that pick at its previous contents.
         roll = this.randomBelow(100);

         for (int i = start + 1; i < data.length && data[i] >= 0; i += 3) {
            if (roll < weight + data[i + 2] && roll >= weight) {
               super.effectTimers2Unused[pick * 3] = data[i];
               super.effectTimers2Unused[pick * 3 + 1] = data[i + 1];
               super.effectTimers2Unused[pick * 3 + 2] = data[i + 2];
            }

            weight += data[i + 2];
         }
      }

      // Copies the section into rewardItems, using the last roll from the loop above.
      int i = start + 1;
      int slot = 0;

      for (; i < data.length; ++i) {
         super.rewardItems[slot] = data[i];
         if (roll < data[i + 2]) {
            super.rewardItems[++slot] = data[++i];
            super.rewardItems[++slot] = data[++i];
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
    * Parses the -3 section of triples into taskTargets. Each target takes maxWeaponLevel slots, and
    * the slot after the three copied values is reset to 0.
    */
   private int parseTargets(int start, int[] data) {
      this.targetCount = 0;

      for (int i = start + 1; i < data.length && data[i] >= 0; i += 3) {
         ++this.targetCount;
      }

      super.taskTargets = null;
      super.taskTargets = new int[this.targetCount * maxWeaponLevel];
      int i = start + 1;
      int slot = 0;

      // Stops when the value after the current triple is negative.
      for (; i < data.length; i += 3) {
         super.taskTargets[slot] = data[i];
         super.taskTargets[slot + 1] = data[i + 1];
         super.taskTargets[slot + 2] = data[i + 2];
         super.taskTargets[slot + 3] = 0;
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
    * Puts entry into the current menu cursor row, listCursors[menuTab][tabDepths[menuTab]],
    * through pushInt. It then stores the position of that row's entry 0 within list into entry
    * 2.
    */
   public void selectMenuEntry(int entry, short[] list) {
      this.pushInt(super.listCursors[super.menuTab][super.tabDepths[super.menuTab]], entry);
      super.listCursors[super.menuTab][super.tabDepths[super.menuTab]][2] = SpriteDrawer.indexOfShort(
            super.listCursors[super.menuTab][super.tabDepths[super.menuTab]][0], list);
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
   private void setLoopCount(int set, int action, int value) {
      int length = animData[set][action].length;
      animData[set][action][length - 1][0] = (short) value;
   }

   /**
    * gameVars[3] becomes 5 when getActionLevel(5, 1) returns 1, or 6 only when the first check fails
    * and getActionLevel(6, 1) returns 1; otherwise it keeps its value.
    */
   public void setKeyLevel(int key, int level) {
      if (this.getActionLevel(5, 1) == 1) {
         super.gameVars[3] = 5;
      } else if (this.getActionLevel(6, 1) == 1) {
         super.gameVars[3] = 6;
      }

      int slot = this.getKeyIndex(key);
      this.lastKeyCode = 0;
      // A negative slot index means the key has no slot, and the level is dropped.
      if (slot >= 0) {
         super.keyPressStates[slot] = level;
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
    * Draws one frame for the current scene. screenStack[0] selects the screen and, for modes 4 and
    * 7, subScreenStack[0] selects the dialog or panel drawn on top.
    */
   private void renderScene() {
      switch (super.screenStack[0]) {
         case 1:
            // Every 20 calls, gameVars[0] moves to the next non-null entry of bufferImages; it never moves
            // past the last page.
            super.loadProgress[3] = 20;
            ++super.loadProgress[2];
            this.host.drawProgressBar(super.loadProgress[0], super.loadProgress[1]);
            if (super.loadProgress[2] >= super.loadProgress[3]) {
               while (super.gameVars[0] < super.bufferImages.length - 1) {
                  ++super.gameVars[0];
                  if (super.bufferImages[super.gameVars[0]] != null) {
                     break;
                  }
               }

               super.loadProgress[2] = 0;
            }
            break;
         case 2:
            this.host.drawProgressBar(super.loadProgress[0], super.loadProgress[1]);
            break;
         case 4:
            switch (super.subScreenStack[0]) {
               case 0:
                  // Shows the progress bar until loadProgress[0] reaches loadProgress[1], then the character
                  // scene.
                  if (super.loadProgress[0] >= super.loadProgress[1]) {
                     this.host.drawNewGameConfirm(super.uiImages, super.animData,
                           super.animFrameData, super.animModules, super.mainMenuEntries,
                           super.listCursors[super.menuTab][super.tabDepths[super.menuTab]],
                           super.gameVars[69], super.popupState, this.confirmChoice);
                  } else {
                     this.host.drawProgressBar(super.loadProgress[0], super.loadProgress[1]);
                  }
                  break;
               case 1:
                  this.host.drawMenuList(super.uiImages, potionIds, super.animModules, super.animFrameData,
                        super.animData, super.listCursors[super.menuTab][super.tabDepths[super.menuTab]]);
                  break;
               case 2:
                  this.host.drawSettingsScreen(super.uiImages, super.menuTab, super.tabDepths,
                        super.animModules, super.animFrameData, super.animData,
                        super.listCursors, super.popupState, super.infoMode);
                  break;
               case 3:
                  this.host.drawHelpScreen(super.uiImages, super.menuTab, super.tabDepths,
                        super.animModules, super.animFrameData, super.animData,
                        super.listCursors, super.popupState, super.infoMode);
                  break;
               case 4:
                  this.host.drawAboutScreen(super.uiImages, super.menuTab, super.tabDepths,
                        super.animModules, super.animFrameData, super.animData,
                        super.listCursors, super.popupState, super.infoMode);
                  break;
               case 32:
                  this.host.drawPurchaseDialog(super.uiImages, super.shopGoods, super.animModules,
                        super.animFrameData, super.animData, super.tabDepths[super.menuTab],
                        super.listCursors[super.menuTab], super.listViews[super.menuTab][super.tabDepths[super.menuTab]],
                        super.popupState, super.gameVars[60], this.cameraFocus);
                  break;
               case 46:
                  this.host.drawSaleDialog(super.uiImages, super.animModules, super.animFrameData, super.animData,
                        super.menuTab, super.listCursors[0][super.tabDepths[0]],
                        super.listCursors[1][super.tabDepths[1]], super.listViews[0][super.tabDepths[0]],
                        super.popupState, this.confirmChoice, super.gameVars[60], this.cameraFocus);
                  break;
               case 39:
                  this.host.drawDetailPanel(super.uiImages, super.menuTab, super.tabDepths,
                        super.shopItems, super.socketEntries, super.animModules,
                        super.animFrameData, super.animData, super.gearBag,
                        super.listCursors, super.popupState, super.infoMode,
                        super.listViews[super.menuTab], super.gameVars[60], this.cameraFocus);
                  break;
               case 44:
                  this.host.drawConnectDialog();
                  break;
               case 47:
               case 48:
                  this.host.drawDialog(super.subScreenStack[0], this.background2);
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
            if (super.currentTarget != null) {
               this.host.drawLevelBar(super.uiImages, (Npc) super.currentTarget, super.gameVars[28],
                     super.gameVars[29], super.animModules, super.animFrameData,
                     super.animData);
            }

            switch (super.subScreenStack[0]) {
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
                  if (super.gameVars[47] >= 0) {
                     if (super.gameVars[47] > 0) {
                        --super.gameVars[47];
                     } else {
                        super.gameVars[47] = 4;
                     }

                     if (super.gameVars[47] < 4) {
                        this.host.drawCenteredLines(super.optionLabels, 120, 130, 16711680);
                     }
                  }

                  // Fires once when gameVars[83] is 1 and gameVars[41] is not positive. Setting
                  // gameVars[83] to 2 stops it repeating. stageIndex 3 and other values leave gameVars[83]
                  // at 1.
                  if (super.gameVars[83] == 1 && super.gameVars[41] <= 0) {
                     switch (super.stageIndex) {
                        case 2:
                           super.gameVars[26] = 60;
                           super.activeNpcIndex = 60;
                           this.pushByte(super.subScreenStack, 40);
                           // The merchant's hint on the area, storyText[2][1][line]: line 0 for
                           // stageIndex 2, 1 for 4, 2 for 5 and 6, and 3 for 7 and 8.
                           this.setSceneData(super.storyText[2], 1, 0, 0, 5);
                           super.gameVars[83] = 2;
                           break;
                        case 3:
                        default:
                           break;
                        case 4:
                           super.gameVars[26] = 60;
                           super.activeNpcIndex = 60;
                           this.pushByte(super.subScreenStack, 40);
                           this.setSceneData(super.storyText[2], 1, 1, 0, 5);
                           super.gameVars[83] = 2;
                           break;
                        case 5:
                        case 6:
                           super.gameVars[26] = 60;
                           super.activeNpcIndex = 60;
                           this.pushByte(super.subScreenStack, 40);
                           this.setSceneData(super.storyText[2], 1, 2, 0, 5);
                           super.gameVars[83] = 2;
                           break;
                        case 7:
                        case 8:
                           super.gameVars[26] = 60;
                           super.activeNpcIndex = 60;
                           this.pushByte(super.subScreenStack, 40);
                           this.setSceneData(super.storyText[2], 1, 3, 0, 5);
                           super.gameVars[83] = 2;
                     }
                  }
                  break;
               case 19:
               case 20:
               case 21:
                  this.host.drawTaskList(super.uiImages, 0, super.boardStarLevels, super.frameTables, super.enemyBehaviors,
                        super.animModules, super.animFrameData, super.popupState,
                        super.listCursors[super.menuTab][super.tabDepths[super.menuTab]]);
                  break;
               case 27:
                  // The reward dialog is drawn only when the current slot index is 1 and popupState
                  // is 0, 1, 4 or 99; every other combination draws the notice dialog.
                  if (super.popupState != 0 && super.popupState != 4 && super.popupState != 1 && super.popupState != 99
                        || super.tabDepths[super.menuTab] != 1) {
                     this.host.drawItemMenu(super.uiImages, super.gearChoices, super.player.equippedGear,
                           super.animModules, super.animFrameData, super.animData,
                           super.listCursors[super.menuTab][super.tabDepths[super.menuTab]],
                           super.menuTab, super.tabDepths,
                           super.listViews[super.menuTab][super.tabDepths[super.menuTab]],
                           super.popupState, this.confirmChoice, this.cameraFocus);
                  } else {
                     this.host.drawTaskScreen(super.uiImages, super.currentMapId, super.weaponStats[super.lastMapId][8] - 1,
                           super.weaponStats, super.taskNames, super.animModules, super.animFrameData,
                           super.animData, super.popupState, this.confirmChoice,
                           super.listCursors[super.menuTab][super.tabDepths[super.menuTab]],
                           this.cameraFocus);
                  }
                  break;
               case 30:
               case 37:
                  // The panel's question is its state 1: updateCardSelection asks on popupState 2 or
                  // 3 (a bow, a necklace). 7/37, selling from the same box, draws its own over it.
                  this.host.drawEquipmentPanel(super.uiImages, super.gearBag, super.player.equippedGear,
                        super.animModules, super.animFrameData, super.animData,
                        super.listCursors[super.menuTab][super.tabDepths[super.menuTab]],
                        super.menuTab, super.tabDepths,
                        super.listViews[super.menuTab][super.tabDepths[super.menuTab]],
                        super.subScreenStack[0] == 30 && super.popupState > 0 ? 1 : 0, this.confirmChoice, this.cameraFocus);
                  if (super.subScreenStack[0] == 37) {
                     this.host.drawEquipmentSale(super.uiImages, super.animModules, super.animFrameData,
                           super.listCursors[super.menuTab][super.tabDepths[super.menuTab]],
                           super.popupState, this.confirmChoice);
                  }
                  break;
               case 31:
                  this.host.drawSaleDialog(super.uiImages, super.animModules, super.animFrameData, super.animData,
                        super.menuTab, super.listCursors[0][super.tabDepths[0]],
                        super.listCursors[1][super.tabDepths[1]], super.listViews[0][super.tabDepths[0]],
                        super.popupState, this.confirmChoice, super.gameVars[60], this.cameraFocus);
                  break;
               case 28:
                  this.host.drawCraftMenu(super.uiImages, super.animModules, super.animFrameData, super.chainIds,
                        super.popupState, super.listCursors[super.menuTab][super.tabDepths[super.menuTab]]);
                  break;
               case 33:
                  this.host.drawCraftMenu(super.uiImages, super.animModules, super.animFrameData, super.charmIds,
                        super.popupState, super.listCursors[super.menuTab][super.tabDepths[super.menuTab]]);
                  break;
               case 34:
                  this.host.drawPanel(super.uiImages, super.menuTab, super.tabDepths,
                        super.shopItems, super.subListEntries, super.animModules,
                        super.animFrameData, super.animData, super.gearBag,
                        super.listCursors, super.popupState, super.infoMode,
                        super.listViews[super.menuTab], this.confirmChoice, this.cameraFocus);
                  break;
               case 35:
                  this.host.drawEnhanceDetails(super.uiImages, super.menuTab, super.tabDepths,
                        super.shopItems, super.animModules, super.animFrameData,
                        super.animData, super.gearBag, super.listCursors,
                        super.popupState, super.infoMode,
                        super.listViews[super.menuTab][super.tabDepths[super.menuTab]],
                        this.cameraFocus);
                  break;
               case 36:
                  this.host.drawUpgradePanel(super.uiImages, super.menuTab, super.tabDepths,
                        super.ownedCards, super.animModules, super.animFrameData,
                        super.animData, super.gearBag, super.listCursors, super.popupState,
                        super.infoMode,
                        super.listViews[super.menuTab][super.tabDepths[super.menuTab]],
                        this.cameraFocus);
                  break;
               case 38:
                  this.host.drawRewardDialog(super.uiImages, super.currentMapId, super.frameTables, super.animModules,
                        super.animFrameData, super.popupState, super.menuCursors[0],
                        super.menuCursors[1], super.menuCursors[4], super.menuCursors[5],
                        super.menuCursors[5] >= super.menuCursors[3]);
                  break;
               case 40:
                  // A negative gameVars[41] draws nothing here.
                  if (super.gameVars[41] == 0) {
                     this.host.drawMessageBox(super.uiImages, super.objectiveText[super.gameVars[23]],
                           super.animModules, super.animFrameData, super.activeNpcIndex);
                  } else if (super.gameVars[41] > 0) {
                     this.host.drawMessageBox(super.uiImages, super.objectiveText[super.gameVars[23]],
                           super.animModules, super.animFrameData, super.activeNpcIndex);
                  }
                  break;
               case 41:
                  this.host.drawMessageBox(super.uiImages, super.objectiveText[super.gameVars[23]],
                        super.animModules, super.animFrameData, super.activeNpcIndex);
                  break;
               case 42:
                  this.host.drawNoticeDialog(super.uiImages, super.currentMapId, super.frameTables, super.animModules,
                        super.animFrameData, super.popupState, super.menuCursors[0],
                        super.menuCursors[1], super.menuCursors[4], super.menuCursors[5], true);
                  break;
               case 45:
                  this.host.drawActionMenu(super.uiImages, super.shopGoods, super.animModules,
                        super.animFrameData, super.animData, super.tabDepths[super.menuTab],
                        super.listCursors[super.menuTab], super.listViews[super.menuTab][super.tabDepths[super.menuTab]],
                        super.popupState, super.gameVars[60], this.cameraFocus);
                  break;
               default:
                  break;
            }
            break;
         case 13:
         case 15:
            this.host.drawTitleBackground(super.uiImages, super.animData, super.animFrameData, super.animModules,
                  super.mainMenuEntries, super.listCursors[super.menuTab][super.tabDepths[super.menuTab]],
                  super.playerAnimFrames[super.gameVars[70]][super.gameVars[69]]);
            // Covers the full 240 by 320 area, passing gameVars[71] as the first argument.
            this.host.fillTranslucentRect(super.gameVars[71], 0, 0, 0, 240, 320);
            // The hint text appears only in mode 13 and only after gameVars[69] has moved past the
            // first sequence entry.
            if (super.screenStack[0] == 13 && super.gameVars[69] > 0) {
               this.host.drawTextWithFont("\u63090\u952e\u8df3\u8fc7", 120, 318, Graphics.HCENTER | Graphics.BOTTOM, 16777215,
                     GameConstants.smallFont);
            }
            break;
         case 21:
            this.host.drawSplashScreen(super.uiImages, super.menuTab, super.tabDepths, super.animModules,
                  super.animFrameData, super.animData, super.listCursors, super.popupState,
                  super.infoMode);
            break;
         case 22:
            this.host.drawProgressBar(super.loadProgress[0], super.loadProgress[1]);
            break;
         case 30:
            // The logo scene also advances game state before drawing.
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
      int set = actor.animationSet;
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
   private void updateFrameHeight(Unit unit) {
      // Masking with -129 clears bit 7 of spriteType before it is used as a table index.
      int sprite = unit.spriteType & -129;
      byte action = unit.facing[0];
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
      long scale = 100L;
      long kindFactor = 10L;
      long costFactor = 10L;
      int kind;
      // An attacker below kind 5, or one with a parent, takes its damage kind from the parent.
      if (attacker.unitType >= 5 && attacker.parent == null) {
         kind = attacker.unitType;
      } else {
         kind = attacker.parent.unitType;
      }

      // tileAttributes column 3 selects which defender counter resists: -1 for none, 0 for counters[5]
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
         if (attacker.unitType >= 13 && attacker.unitType <= 18) {
            kindFactor = 8L;
         } else if (attacker.unitType >= 19 && attacker.unitType <= 24) {
            kindFactor = 7L;
         } else if (attacker.unitType >= 25 && attacker.unitType <= 29) {
            kindFactor = 8L;
         } else if (attacker.unitType >= 30 && attacker.unitType <= 33) {
            kindFactor = 9L;
         } else {
            kindFactor = 10L;
         }
      }

      // Kind 38 takes its cost factor from its parent; kinds outside 13 to 38 keep 10.
      if (attacker.unitType >= 13 && attacker.unitType < 38) {
         costFactor = super.tileAttributes[attacker.unitType][0];
      } else if (attacker.unitType == 38 && attacker.parent != null) {
         costFactor = super.tileAttributes[attacker.parent.unitType][0];
      }

      // The first operand is cast to long, so the whole product is computed in long arithmetic
      // before dividing.
      return (int) ((long) (attack + 100) * (120 - resist) * (scale * kindFactor * costFactor)
            / (defense * 10000 + 1000000));
   }

    /*
     * Supplies combat arithmetic and bookkeeping on top of the shared tables in FrameData.
     * computeStats fills each actor's six counters, and calcDamage turns those counters into a hit
     * value with a random spread. applyEquipment clears and rebuilds player.itemCounts, which
     * computeStats reads for the player, so it should run before the player's stats are computed.
     * updateQuestProgress counts kills against the trigger records and, once every goal is met, resets
     * the battle state and pushes the next menu. A fixed-capacity actors array, with activeCount as
     * its live length, is kept packed by the add, insert and remove helpers; logo, exit and MIDI
     * resources are loaded lazily and dropped by nulling them.
     */
    // Holds the cached logo images and the MIDI player, plus stat and damage calculations,
    // quest progress, sound slots, the actor list handling and the logo and exit image loading.
    /**
     * Read by toggleMusic: true starts the MIDI player, false closes it and drops it.
     */
    public static boolean musicEnabled = false;
    public Image logo51Image = null;
    public Image logo52Image = null;
    public Image background = null;
    /**
     * Created once by createMidiPlayer and then started or closed by toggleMusic.
     */
    Player midiPlayer;

    /**
     * Attack comes from counters 0+1 and defense from counters 2+3, as written by computeStats. A
     * per-type selector picks defender counter 4 or 5 as the reduction. Power, factor and level
     * start at 100, 10 and 10, and each attacker kind overrides some of them.
     */
    private int calcDamage(Animation attacker, Animation defender, int slot) {
        int attackerStats = attacker.counters[0] + attacker.counters[1];
        int defenderStats = defender.counters[2] + defender.counters[3];
        int reduction = 0;
        short power = 100;
        byte factor = 10;
        short level = 10;
        if (attacker == null) {
            return 0;
        }
        // Player kind: equipmentTable column 8 picks the reduction. -1 means none, 0 uses counter 5 and
        // 1 uses counter 4, while any other value keeps 0. Power comes from experienceLevels indexed by
        // player.counters[12].
        if (attacker.unitType == 0) {
            switch (equipmentTable[attacker.delayTimer][8]) {
                case -1:
                    reduction = 0;
                    break;
                case 0:
                    reduction = defender.counters[5];
                    break;
                case 1:
                    reduction = defender.counters[4];
                    break;
                default:
                    break;
            }
            level = 10;
            power = experienceLevels[player.counters[12]];
            factor = 10;
        } else if (attacker.unitType >= 5 && attacker.unitType <= 9) {
            reduction = 0;
        } else if (attacker.unitType >= 13) {
            switch (tileAttributes[attacker.unitType][3]) {
                case -1:
                    reduction = 0;
                    break;
                case 0:
                    reduction = defender.counters[5];
                    break;
                case 1:
                    reduction = defender.counters[4];
                    break;
                default:
                    break;
            }
            // Kinds 13 to 37 use their own tileAttributes level. Kind 38 borrows its parent's level,
            // and with no parent it stays at 10.
            if (attacker.unitType >= 13 && attacker.unitType < 38) {
                level = tileAttributes[attacker.unitType][0];
            } else if (attacker.unitType == 38 && attacker.parent != null) {
                level = tileAttributes[attacker.parent.unitType][0];
            }
            power = 100;
            // The damageFactors index is delayTimer minus 22, and any index past the table falls
            // back to factor 10.
            if (attacker.delayTimer - 22 < damageFactors.length) {
                factor = damageFactors[attacker.delayTimer - 22];
            } else {
                factor = 10;
            }
        }
        // base damage, then a random spread of up to ten percent either way
        long baseDamage = (long) (attackerStats + 100) * (150 - reduction) * (power * factor * level) / (defenderStats * 10000 + 1000000);
        // With a spread value of 5, the result is 325 + 325*5/100 = 341, the fraction being
        // truncated.
        return (int) (baseDamage + baseDamage * randomRemainderSigned(10) / 100L);
    }

    /**
     * Writes counters 0 to 5 for one actor and always returns 0. For the player it also updates
     * player.stats[0] and [1] and player.limits.
     */
    private int computeStats(Animation actor) {
        int hp = 0;
        int fireResist = 0;
        int def = 0;
        int iceResist = 0;
        int spd = 0;
        int defense = 0;
        if (actor.unitType == 0) {
            // Row 0 is skipped. A later row counts only when its column 0 is at or above
            // rangeSteps[i] and its hundreds digit is 2. The table row is that value minus
            // rangeSteps[i]; for example 205 with a step of 200 selects row 5.
            for (int i = 1; i < player.equippedGear.length; i++) {
                if (player.equippedGear[i][0] - GameConstants.rangeSteps[i] >= 0 && player.equippedGear[i][0] / 100 == 2) {
                    // Adds the cost row's column 0 plus equippedGear[i][2] times the second-to-last
                    // entry of the matching equipmentUpgrades row.
                    defense += equipmentStats[i][player.equippedGear[i][0] - GameConstants.rangeSteps[i]][0] + player.equippedGear[i][2]
                            * equipmentUpgrades[i][player.equippedGear[i][0] - GameConstants.rangeSteps[i]][equipmentUpgrades[i][player.equippedGear[i][0] - GameConstants.rangeSteps[i]].length - 2];
                    fireResist += equipmentStats[i][player.equippedGear[i][0] - GameConstants.rangeSteps[i]][1];
                    iceResist += equipmentStats[i][player.equippedGear[i][0] - GameConstants.rangeSteps[i]][2];
                }
            }
            short baseAttack = equipmentTable[player.delayTimer][6];
            // Example: base 100, itemCounts[1]=20, column 7 = 5 and equippedGear[0][2]=3 give 20+15
            // = 35. The +50 below then makes counter 1 equal 85.
            int attackBonus = hp + (baseAttack * player.itemCounts[1] / 100 + equipmentTable[player.delayTimer][7] * player.equippedGear[0][2]);
            int defenseBonus = spd + defense * player.itemCounts[2] / 100;
            // Reads itemCounts[1] and [2], so the result reflects whatever applyEquipment last
            // wrote there.
            actor.counters[0] = baseAttack;
            actor.counters[1] = attackBonus;
            actor.counters[2] = defense;
            actor.counters[3] = defenseBonus;
            actor.counters[4] = iceResist;
            actor.counters[5] = fireResist;
            actor.counters[1] += 50;
        } else if (actor.unitType >= 5 && actor.unitType <= 9) {
            switch (actor.unitType) {
                case 5:
                    actor.counters[0] = 60 * def * def;
                    actor.counters[2] = 15 * def;
                    break;
                case 6:
                    actor.counters[0] = 100 * def * def;
                    actor.counters[2] = 10 * def;
                    break;
                case 7:
                    actor.counters[0] = 30 * def * def;
                    actor.counters[2] = 30 * def;
                    break;
                case 8:
                    actor.counters[0] = 40 * def * def;
                    actor.counters[2] = 20 * def;
                    break;
                case 9:
                    actor.counters[0] = 50 * def * def;
                    actor.counters[2] = 10 * def;
                    break;
                default:
                    break;
            }
            actor.counters[4] = tileAttributes[actor.unitType][2];
            actor.counters[5] = tileAttributes[actor.unitType][1];
        } else if (actor.unitType >= 13 && actor.unitType < 38) {
            int level = weaponStats[lastMapId][8];
            actor.counters[0] = 20 * level * level * level / 3;
            actor.counters[2] = 50 * level;
            actor.counters[4] = tileAttributes[actor.unitType][2];
            actor.counters[5] = tileAttributes[actor.unitType][1];
        } else if (actor.unitType >= 38) {
            actor.counters[0] = actor.parent.counters[0];
            actor.counters[2] = actor.parent.counters[2];
            actor.counters[4] = actor.parent.counters[4];
            actor.counters[5] = actor.parent.counters[5];
        }
        // Inventory is a flat list of triples (type, count, level), and only entries with a count
        // above zero add their upgrade value. Types 5 to 8 feed counter 1, 9 to 12 counter 3, 13
        // to 16 the limit, 17 to 20 counter 5, and 21 to 24 counter 4. The length must be a
        // multiple of 3.
        if (actor.unitType == 0) {
            int itemAttack = 0;
            for (int type = 5; type <= 8; type++) {
                for (int j = 0; j < bagItems.length; j += 3) {
                    if (bagItems[j] == type && bagItems[j + 1] > 0) {
                        itemAttack += getUpgradeCost(bagItems[j], bagItems[j + 2]);
                    }
                }
            }
            actor.counters[1] += itemAttack;
            // Flag is 1 whenever counter 1 ends up positive.
            player.stats[0] = actor.counters[1] > 0 ? 1 : 0;
            int itemDef = 0;
            for (int type = 9; type <= 12; type++) {
                for (int j = 0; j < bagItems.length; j += 3) {
                    if (bagItems[j] == type && bagItems[j + 1] > 0) {
                        itemDef += getUpgradeCost(bagItems[j], bagItems[j + 2]);
                    }
                }
            }
            actor.counters[3] += itemDef;
            player.stats[1] = actor.counters[3] > 0 ? 1 : 0;
            int itemHealth = 0;
            for (int type = 13; type <= 16; type++) {
                for (int j = 0; j < bagItems.length; j += 3) {
                    if (bagItems[j] == type && bagItems[j + 1] > 0) {
                        itemHealth += getUpgradeCost(bagItems[j], bagItems[j + 2]);
                    }
                }
            }
            // When the current value equals the maximum, both are raised so the actor stays full:
            // 1000,1000 with a bonus of 30 become 1030,1030. Otherwise only the maximum moves, so
            // 800,1000 become 800,1030.
            if (player.hp[0] == player.hp[1]) {
                player.hp[0] = player.hp[1] = 1000 + itemHealth;
            } else {
                player.hp[1] = 1000 + itemHealth;
            }
            int itemFireResist = 0;
            for (int type = 17; type <= 20; type++) {
                for (int j = 0; j < bagItems.length; j += 3) {
                    if (bagItems[j] == type && bagItems[j + 1] > 0) {
                        itemFireResist += getUpgradeCost(bagItems[j], bagItems[j + 2]);
                    }
                }
            }
            actor.counters[5] += itemFireResist;
            int itemIceResist = 0;
            for (int type = 21; type <= 24; type++) {
                for (int j = 0; j < bagItems.length; j += 3) {
                    if (bagItems[j] == type && bagItems[j + 1] > 0) {
                        itemIceResist += getUpgradeCost(bagItems[j], bagItems[j + 2]);
                    }
                }
            }
            actor.counters[4] += itemIceResist;
        }
        // Caps each pair's sum at 9999 by trimming the second counter, never below 0. For example
        // 9000+1500 sets counter 1 to 999. Counters 4 and 5 are capped at 99.
        if (actor.unitType == 0) {
            if (actor.counters[0] + actor.counters[1] > 9999) {
                actor.counters[1] = 9999 - actor.counters[0];
                if (actor.counters[1] < 0) {
                    actor.counters[1] = 0;
                }
            }
            if (actor.counters[2] + actor.counters[3] > 9999) {
                actor.counters[3] = 9999 - actor.counters[2];
                if (actor.counters[3] < 0) {
                    actor.counters[3] = 0;
                }
            }
            if (actor.counters[5] > 99) {
                actor.counters[5] = 99;
            }
            if (actor.counters[4] > 99) {
                actor.counters[4] = 99;
            }
        }
        return 0;
    }

    /**
     * Walks the equipped character's equipmentTable[...][5] slots, stored from equippedGear[0][3] on. The
     * hundreds digit picks category 0 to 4, and the curve index is the value minus
     * rangeSteps[category].
     */
    private void sumEquipStats() {
        int weaponAtk = 0;
        int armorDef = 0;
        int shieldDef = 0;
        int accessorySpd = 0;
        int accessoryAtk = 0;
        int accessoryEvade = 0;
        short equipped = player.equippedGear[0][0];
        if (equipped >= 0) {
            for (int i = 0; i < equipmentTable[equipped][5]; i++) {
                int category = player.equippedGear[0][i + 3] / 100;
                switch (category) {
                    case 0:
                        armorDef += GameConstants.valueCurves[category][player.equippedGear[0][i + 3] - GameConstants.rangeSteps[category]];
                        break;
                    case 1:
                        accessoryAtk += GameConstants.valueCurves[category][player.equippedGear[0][i + 3] - GameConstants.rangeSteps[category]];
                        break;
                    case 2:
                        shieldDef += GameConstants.valueCurves[category][player.equippedGear[0][i + 3] - GameConstants.rangeSteps[category]];
                        break;
                    case 3:
                        accessorySpd += GameConstants.valueCurves[category][player.equippedGear[0][i + 3] - GameConstants.rangeSteps[category]];
                        break;
                    case 4:
                        accessoryEvade += GameConstants.valueCurves[category][player.equippedGear[0][i + 3] - GameConstants.rangeSteps[category]];
                        break;
                    default:
                        break;
                }
            }
        }
        // Each sum is scaled by a percentage bonus from itemCounts 16 to 20. For example 40 with
        // itemCounts[16]=25 adds 40*125/100 = 50 to itemCounts[1].
        player.itemCounts[1] += armorDef * (100 + player.itemCounts[16]) / 100;
        player.itemCounts[6] += accessoryAtk * (100 + player.itemCounts[17]) / 100;
        player.itemCounts[15] += shieldDef * (100 + player.itemCounts[18]) / 100;
        player.itemCounts[10] += accessorySpd * (100 + player.itemCounts[19]) / 100;
        player.itemCounts[12] += accessoryEvade * (100 + player.itemCounts[20]) / 100;
    }

    /**
     * Every step below uses +=, so the reset must come first; without it, repeated calls would
     * pile bonuses on top of each other.
     */
    private void applyEquipment() {
        for (int i = 0; i < player.itemCounts.length; i++) {
            player.itemCounts[i] = 0;
        }
        if (player.equippedGear[0][0] >= 0) {
            // equipmentStats[0][character] holds (itemCounts index, amount) pairs.
            for (int i = 0; i < equipmentStats[0][player.equippedGear[0][0]].length; i += 2) {
                player.itemCounts[equipmentStats[0][player.equippedGear[0][0]][i]] += equipmentStats[0][player.equippedGear[0][0]][i + 1];
            }
        }
        sumEquipStats();
        int[] equipped = getActiveSetBonuses();
        for (int i = 0; i < equipped.length; i++) {
            if (equipped[i] >= 0) {
                // itemEffectTable rows are (itemCounts index, amount) pairs, like the cost rows.
                for (int j = 0; j < itemEffectTable[equipped[i]].length; j += 2) {
                    player.itemCounts[itemEffectTable[equipped[i]][j]] += itemEffectTable[equipped[i]][j + 1];
                }
                if (equipped[i] >= 0) {
                    // Shifting right by one maps ids 0 and 1 to icon 27, ids 2 and 3 to icon 28,
                    // and so on.
                    initActor(player.tileMap[27], 40, 0, 0, player.team, 0, 1, 27 + (equipped[i] >> 1), -1, 0, 0, -1, 1, 1);
                } else {
                    initActor(player.tileMap[27], 40, 0, 0, player.team, 0, 0, 0, -1, 0, 0, -1, 1, 1);
                }
            }
        }
    }

    /**
     * Multiplier is the current unit's column 8 when lastMapId is not negative, and 1 otherwise.
     * Types 13 to 37 divide 7 by level, so level must be non-zero for them. Types outside 5 to 37
     * yield 0.
     */
    private int calcSkillValue(int type, int level) {
        short base = tileAttributes[type][0];
        int multiplier = 1;
        if (lastMapId >= 0) {
            multiplier = weaponStats[lastMapId][8];
        }
        // The attack pair computeStats wrote sits in the Animation counters; GameState.counters
        // (the player's status values) hides them behind the GameState type.
        int totalStats = ((Animation) player).counters[0] + ((Animation) player).counters[1];
        int value = 0;
        if (type >= 13 && type <= 37) {
            // 7/level is integer division: level 1 gives 10, 2 gives 6, 3 gives 5 and 8 or more
            // gives 3. Example: base 2, multiplier 1, total 0 and level 1 give 2*1*3*2000*10/100 =
            // 1200.
            value = base * multiplier * (multiplier + 2) * (totalStats + 2000) * (3 + 7 / level) / 100;
        } else if (type >= 5 && type < 13) {
            // For example a multiplier of 2 gives 2*3*100 = 600.
            value = multiplier * (multiplier + 1) * 100;
        }
        return value;
    }

    private void applyDefenseBonus() {
        // Applies only while stats[4] is 1 and itemCounts[7] is at least itemCounts[8] and [11].
        // For example factor 2 with itemCounts[7]=20 sets counters[15] to 250*2*80/100 = 400.
        if (player.stats[4] == 1 && player.itemCounts[7] >= player.itemCounts[8] && player.itemCounts[7] >= player.itemCounts[11]) {
            player.counters[15] = 250 * expGainTable[lastMapId] * (100 - player.itemCounts[7]) / 100;
        }
    }

    private void applyStatBonus(int stat) {
        // The two checks are independent, so one call can set both counters[15] and counters[16].
        if (player.stats[4] == 1 && player.itemCounts[stat] >= 0 && player.itemCounts[stat] >= player.itemCounts[7]) {
            player.counters[15] = 250 * expGainTable[lastMapId] * (100 - player.itemCounts[stat]) / 100;
        }
        if (player.stats[5] == 1 && player.itemCounts[stat] >= 0) {
            // For example a value of 25 gives 60*75/100 = 45.
            player.counters[16] = 60 * (100 - player.itemCounts[stat]) / 100;
        }
    }

    /**
     * Linear in level. A second-to-last entry of 15 at level 4 costs 60.
     */
    public int calcCost(int index, int level) {
        return 0 + level * equipmentUpgrades[2][index][equipmentUpgrades[2][index].length - 2];
    }

    /**
     * taskTargets holds records of maxWeaponLevel ints: kind at +0, target at +1 and progress at +3.
     * Every record, not just the matching ones, must reach its target. An empty trigger list
     * counts as done.
     */
    private boolean updateQuestProgress(int kind) {
        boolean done = true;
        for (int i = 0; i < taskTargets.length; i += maxWeaponLevel) {
            if (kind == taskTargets[i]) {
                taskTargets[i + 3]++;
                // Kinds 5 to 9 also use up one of their own roomKillCounts slots, which sit at
                // mapLayer*6 + kind - 5, while that slot is positive.
                if (taskTargets[i] >= 5 && taskTargets[i] <= 9 && roomKillCounts[mapLayer * 6 + taskTargets[i] - 5] > 0) {
                    roomKillCounts[mapLayer * 6 + taskTargets[i] - 5]--;
                }
            } else if (roomKillCounts != null && roomKillCounts[mapLayer * 6 + 5] > 0) {
                // Each record that does not match decrements the shared slot at offset 5, so one
                // kill can take several from it.
                roomKillCounts[mapLayer * 6 + 5]--;
            }
            done &= taskTargets[i + 3] >= taskTargets[i + 1];
        }
        isShopOpen = done;
        // On completion this pushes menu 18, marks the unit row done and resets the battle status.
        // player.stats is replaced with a fresh array, which also clears the stats[4] and [5]
        // switches the bonus methods read.
        if (done) {
            pushByte(subScreenStack, 18);
            restartPending = 1;
            weaponStats[lastMapId][0] = 1;
            // gameVars[75] is set only when gameVars[76] is on and the counted units fill the table.
            if (gameVars[76] >= 1) {
                if (sumFirstColumn(weaponStats) >= weaponStats.length) {
                    gameVars[75] = 1;
                } else {
                    gameVars[75] = 0;
                }
            } else {
                gameVars[75] = 0;
            }
            player.counters[10] = 0;
            player.counters[8] = 0;
            player.stats = new int[6];
            isPlayerDead = false;
            gameVars[11] = 0;
            gameVars[47] = -1;
            // openStarLevels[1] of 0 selects 1/2 for flags 41/43. Otherwise a party under 3 selects 1/3
            // and sets flags[89], and a larger party clears both.
            if (openStarLevels[1] == 0) {
                gameVars[41] = 1;
                gameVars[43] = 2;
            } else if (screenShake < 3) {
                gameVars[43] = 3;
                gameVars[41] = 1;
                gameVars[89] = 1;
            } else {
                gameVars[43] = 0;
                gameVars[41] = 0;
            }
            player.counters[18] = 0;
        }
        return done;
    }

    /**
     * Linear scan that returns the first actor of that kind, or null when the array is missing or
     * nothing matches.
     */
    private Npc findUnitByType(int kind) {
        if (menuItems == null) {
            return null;
        }
        for (int i = 0; i < menuItems.length; i++) {
            if (menuItems[i] != null && menuItems[i].unitType == kind) {
                return menuItems[i];
            }
        }
        return null;
    }

    private void loadSound(int slot, int volume, int soundId) {
        // The new slot goes into soundQueue[0] before unloadSounds, because unloadSounds releases
        // whichever player soundQueue[0][0] names. That way the slot's old player is freed before
        // it is replaced. A volume of 0 only stops the slot.
        soundQueue[1] = soundQueue[0];
        soundQueue[0][0] = slot;
        soundQueue[0][1] = volume;
        soundQueue[0][2] = soundId;
        unloadSounds();
        if (volume != 0) {
            soundPlayers[slot] = itemDatabase.createPlayer(new StringBuffer().append("/data/snd/").append(musicTracks[slot]).toString(), 1);
            itemDatabase.playSound(soundPlayers[slot], 1, 1, volume, 1);
        }
    }

    /**
     * Releases only the player at the index in soundQueue[0][0]; the other slots are untouched.
     */
    public void unloadSounds() {
        for (int i = 0; i < soundPlayers.length; i++) {
            if (soundQueue[0][0] == i) {
                Util.releasePlayer(soundPlayers[i], 1);
                soundPlayers[i] = null;
            }
        }
    }

    /**
     * Shifts the later entries left one place and nulls the vacated tail. [A,B,C] with count 3,
     * removing index 0, becomes [B,C,null] with count 2. An index at or past the count is ignored.
     */
    private void removeActorAt(int index) {
        if (index < activeCount && activeCount > 0) {
            actors[index] = null;
            for (int i = index; i < activeCount && i < actors.length - 1; i++) {
                actors[i] = actors[i + 1];
                actors[i + 1] = null;
            }
            activeCount--;
        }
    }

    /**
     * Overwrites a slot within capacity without changing actorCount.
     */
    private void setActorAt(Animation actor, int index) {
        if (index < actors.length) {
            actors[index] = actor;
        }
    }

    /**
     * Matches by equals among live entries only and returns -1 when the actor is absent. The
     * argument must not be null.
     */
    private int indexOfActor(Animation actor) {
        for (int i = 0; i < activeCount; i++) {
            if (actor.equals(actors[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Bounds are checked against capacity, not actorCount, so slots past the live length return
     * whatever they hold, often null.
     */
    private Object getActorAt(int index) {
        if (index >= 0 && index < actors.length) {
            return actors[index];
        }
        return null;
    }

    /**
     * Appends at the live end; when the array is full, nothing happens.
     */
    private void addActor(Animation actor) {
        if (activeCount < actors.length) {
            activeCount++;
            actors[activeCount - 1] = actor;
        }
    }

    /**
     * Shifts entries right from the end to open the slot: [A,B] with X inserted at 1 becomes
     * [A,X,B]. index must be between 0 and the old count. When full, a trace is printed and the
     * list is left unchanged.
     */
    private void insertActor(Animation actor, int index) {
        if (activeCount < actors.length) {
            activeCount++;
            for (int i = activeCount - 1; i > index; i--) {
                actors[i] = actors[i - 1];
            }
            actors[index] = actor;
        } else {
            new Throwable("Array is full!").printStackTrace();
        }
    }

    /**
     * Allocates only when there is no array or it is empty. Otherwise it prints a trace and keeps
     * the existing actors and count.
     */
    private void initActorArray(int size) {
        if (actors != null && actors.length >= 1) {
            new Throwable("You can't size the array enemy, it is not null!").printStackTrace();
        } else {
            actors = new Animation[size];
            activeCount = 0;
        }
    }

    /**
     * Loads only images that are still null, so repeated calls reuse what is already cached.
     */
    public void loadLogos() {
        if (gameLogoImage == null) {
            gameLogoImage = SpriteDrawer.loadImage("/logo/gameLogo.png");
        }
        if (soundPromptImage == null) {
            soundPromptImage = SpriteDrawer.loadImage("/logo/soundAsk.png");
        }
        if (background == null) {
            background = SpriteDrawer.loadImage("/logo/bg.png");
        }
        for (int i = 0; i < 6; i++) {
            if (storyImages[i] == null) {
                storyImages[i] = SpriteDrawer.loadImage(new StringBuffer().append("/logo/logo").append(i).append(".png").toString());
            }
        }
        if (logo51Image == null) {
            logo51Image = SpriteDrawer.loadImage("/logo/logo51.png");
        }
        if (logo52Image == null) {
            logo52Image = SpriteDrawer.loadImage("/logo/logo52.png");
        }
    }

    /**
     * Drops every logo reference, the MIDI player and patterns, then asks the VM to collect the
     * freed memory.
     */
    public void releaseLogos() {
        gameLogoImage = null;
        soundPromptImage = null;
        background = null;
        storyImages = null;
        logo51Image = null;
        logo52Image = null;
        midiPlayer = null;
        animationScript = null;
        System.gc();
    }

    public void createMidiPlayer() {
        try {
            if (midiPlayer == null) {
                // The player is realized here but not started; toggleMusic starts it. The volume
                // is set to 60 on the 0 to 100 VolumeControl scale. Any exception is swallowed.
                midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/logo/sound1.mid"), "audio/midi");
                midiPlayer.realize();
                VolumeControl control = (VolumeControl) midiPlayer.getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(60);
                }
            }
        } catch (Exception e) {}
    }

    public void toggleMusic() {
        try {
            if (musicEnabled) {
                if (midiPlayer != null) {
                    midiPlayer.start();
                }
            } else if (midiPlayer != null) {
                // Closing also drops the reference, so the player must be built again by
                // createMidiPlayer before music can resume.
                midiPlayer.close();
                midiPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadExitImage() {
        if (background2 == null) {
            try {
                // A failed load leaves background2 null.
                background2 = Image.createImage("/logo/exit.png");
            } catch (IOException e) {}
        }
    }

    public void releaseExitImage() {
        if (background2 != null) {
            background2 = null;
        }
        System.gc();
    }

    public void handleExitScreenKey(int key) {
        // Only menu states 47 and 48 react. The two getActionLevel checks are independent, so both
        // branches can run on one call.
        switch (subScreenStack[0]) {
            case 47:
                // Leaves the exit screen by restoring the saved menu and key set from slot 1 after
                // selecting menu entry 7.
                if (getActionLevel(0, 0) >= 1) {
                    releaseExitImage();
                    selectMenuEntry(7, mainMenuEntries);
                    pushByte(subScreenStack, subScreenStack[1]);
                    pushByte(screenStack, screenStack[1]);
                    setActionLevel(0, 0, 0);
                }
                // Moves to state 48 with key set 4, saving the current state and keys in slot 1 so
                // they can be restored later.
                if (getActionLevel(1, 0) >= 1) {
                    unloadSounds();
                    subScreenStack[1] = subScreenStack[0];
                    subScreenStack[0] = 48;
                    screenStack[1] = screenStack[0];
                    screenStack[0] = 4;
                    setActionLevel(1, 0, 0);
                }
                break;
            case 48:
                if (getActionLevel(0, 0) >= 1) {
                    // Opens the external page, stops sounds and sets GameCanvas.exitRequested.
                    host.openUrl("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
                    unloadSounds();
                    GameCanvas.exitRequested = true;
                }
                if (getActionLevel(1, 0) >= 1) {
                    unloadSounds();
                    GameCanvas.exitRequested = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The first branch matches state 48's page-opening branch. The second restores the saved menu
     * like state 47 but selects menu entry 35 and keeps the exit image.
     */
    public void handleConnectKey(int action) {
        if (getActionLevel(0, 0) >= 1) {
            host.openUrl("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
            unloadSounds();
            GameCanvas.exitRequested = true;
        }
        if (getActionLevel(1, 0) >= 1) {
            unloadSounds();
            selectMenuEntry(35, mainMenuEntries);
            pushByte(subScreenStack, subScreenStack[1]);
            pushByte(screenStack, screenStack[1]);
            setActionLevel(0, 0, 0);
        }
    }

    /*
     * Handles menu, confirmation-popup, shop and upgrade input, and saves progress to two record
     * stores. Each handler tests getActionLevel with a slot index, changes popupState, the menu cursor
     * or the game stage through loadStage, and then calls setActionLevel with the same index. The field
     * confirmChoice is the shared yes/no choice that every popup handler toggles and reads. savePlayerData
     * and loadPlayerData use recordStoreNames[0], and saveGameData and loadGameData use
     * recordStoreNames[1]. Each of them flattens a fixed list of arrays into ints stored as 4 bytes
     * each in record 1, so a save and its load must walk the same fields in the same order, because
     * position is the only key.
     */

    public static boolean musicModeChosen = false;

    /**
     * Follows musicEnabled in selectMusicMode and is set true only after
     * itemDatabase.restoreSoundSlot(1) has been called.
     */
    boolean loaded = false;

    /**
     * Confirms using an item. Slot 1 either saves and leaves (sub-screen 28, selectMenuEntry(32, chainIds))
     * or, if a popup is open, only closes it. Slot 0 opens the popup on the first press and
     * applies the item on the second press when confirmChoice is 1. Slots 5 and 6 toggle the yes/no
     * choice while the popup is open.
     */
    private void handleSellInput(int input)
    {
        if(getActionLevel(1,0) >= 1)
        {
            if( popupState <= 0)
            {
                // Player data is written before the stage changes, so the exit starts from a saved
                // state.
                savePlayerData();
                pushByte(subScreenStack, 28);
                selectMenuEntry(32,chainIds);
            }
            else
                popupState = 0;
            setActionLevel(1,0,0);
        }
        else if(getActionLevel(0,0) >= 1)
        {
            if(popupState == 0)
            {
                // gearBag holds groups of 7 shorts. listCursors[..][2] picks the group, and offset
                // 1 must be positive before the popup opens; for entry 3 that is gearBag[22].
                if(gearBag[listCursors[menuTab][tabDepths[menuTab]][2] * 7 + 1] > 0)
                    popupState = 1;
            }
            else if(popupState == 1)
            {
                if(confirmChoice == 1)
                {
                    // Half of the sold piece's getItemValue, read before its slot is emptied,
                    // through an arithmetic shift: 30 >> 1 gives 15 and 7 >> 1 gives 3. A negative
                    // value rounds toward minus infinity, so -7 >> 1 gives -4.
                    int salePrice = (getItemValue(gearBag[listCursors[menuTab][tabDepths[menuTab]][2]*7]))>>1;
                    // Passes the group's offset 0 value, its offset 1 value negated, and its
                    // offset 2 value to addToSlots over gearBag with stride 7, and then compacts
                    // the slots.
                    addToSlots(gearBag[listCursors[menuTab][tabDepths[menuTab]][2] * 7 + 0], -gearBag[listCursors[menuTab][tabDepths[menuTab]][2] * 7 + 1], 1, gearBag[listCursors[menuTab][tabDepths[menuTab]][2] * 7 + 2], -1, null, gearBag, 7);
                    compactSlots(gearBag, 1, -1, 7);
                    changeMoney(+ salePrice);
                }
                popupState = 0;
            }
            setActionLevel(0,0,0);
        }

        // Toggling only happens while popupState is exactly 1, so slots 5 and 6 do nothing while
        // no popup is shown.
        if(popupState == 1 && (getActionLevel(5,1) >= 1 || getActionLevel(6,1) >= 1))
        {
            confirmChoice = confirmChoice == 0 ? 1 : 0;
            setActionLevel(5,0,0);
        }
    }

    /**
     * Returns the last element of the table row that describes item id. Ids below 100
     * are first looked up in weaponUpgrades, matching each row's fourth-from-last element, and then
     * in npcPositions[id]. Ids of 100 or more split into category = id / 100 and index = id -
     * rangeSteps[category]. For example, id 215 with an offset of 200 reads row 15 of
     * equipmentUpgrades[2]. A matched but empty row gives 0.
     */
    public int getItemValue(int id)
    {
        int data = -1;
        int category = (id/100);
        int index = id - GameConstants.rangeSteps[category];
        if (id < 100)
        {
            for (int i = 0 ;i < weaponUpgrades.length; i++)
            {
                for (int j = 0; j < weaponUpgrades[i].length; j++)
                {
                    // Skips empty rows. The first row whose fourth-from-last element equals the id
                    // wins, so a duplicate id later in the tables is never reached.
                    if (weaponUpgrades[i][j].length-1>= 0)
                    {
                        if (weaponUpgrades[i][j][weaponUpgrades[i][j].length - 4] == id)
                        {
                            data = weaponUpgrades[i][j][weaponUpgrades[i][j].length - 1];
                            return data;
                        }
                    }
                }
            }
            // Reached only when no weaponUpgrades row matched; npcPositions is indexed directly by the
            // id.
            if(npcPositions[id].length-1 >= 0)
            {
                data = npcPositions[id][npcPositions[id].length - 1];
                return data;
            }
            else
            {
                data = 0;
            }
        }
        else
        {
            if(equipmentUpgrades[category][index].length-1>= 0)
            {
                data = equipmentUpgrades[category][index][equipmentUpgrades[category][index].length - 1];
            }
            else
            {
                data = 0;
            }
        }

        return data;
    }

    /**
     * Writes every frameTables[i][j][0], every enemyBehaviors[i][j][0], each openStarLevels byte,
     * screenShake, each rewardSlots entry and gameVars[77..79]. For example, with 3x4 level
     * records, 2x5 quest records, 8 flags and 10 persistent values, the total is 12+10+8+1+10+3 =
     * 44 ints, or 176 bytes.
     */
    private void saveGameData()
    {
        RecordStorage store;
        int totalValues, idx; // values to write to file
        store = new RecordStorage(GameConstants.recordStoreNames[1]);
        // calculate number of values to write to file
        totalValues = 0;
        for(int i = 0; i < frameTables.length; i++)
        {
            for(int j = 0; j < frameTables[i].length; j++)
            {
                totalValues++;
            }
        }
        for(int i = 0; i < enemyBehaviors.length; i++)
        {
            for(int j = 0; j < enemyBehaviors[i].length; j++)
            {
                totalValues++;
            }
        }
        totalValues += openStarLevels.length;
        // The 1 is the slot for screenShake.
        totalValues += 1;
        totalValues += rewardSlots.length;
        // The 3 covers gameVars[77], gameVars[78] and gameVars[79], written last.
        totalValues += 3;
        // store values into buffer
        int[] values = new int[totalValues];
        idx = 0;
        for(int i = 0; i < frameTables.length; i++)
        {
            for(int j = 0; j < frameTables[i].length; j++)
            {
                values[idx] = frameTables[i][j][0];
                idx++;
            }
        }
        for(int i = 0; i < enemyBehaviors.length; i++)
        {
            for(int j = 0; j < enemyBehaviors[i].length; j++)
            {
                values[idx] = enemyBehaviors[i][j][0];
                idx++;
            }
        }
        for(int i = 0; i < openStarLevels.length; i++)
        {
            values[idx] = openStarLevels[i];
            idx++;
        }
        values[idx] = screenShake;
        idx++;
        for(int i = 0; i < rewardSlots.length; i++)
        {
            values[idx] = rewardSlots[i];
            idx++;
        }
        values[idx] = gameVars[77];
        idx++;
        values[idx] = gameVars[78];
        idx++;
        values[idx] = gameVars[79];
        idx++;
        // Each int takes exactly 4 bytes at offset i*4; the byte order is whatever
        // longToBytes produces, and loadGameData decodes it with bytesToLong.
        byte[] buffer = new byte[totalValues * 4];
        for(int i = 0; i < values.length; i++)
        {
            System.arraycopy(longToBytes(values[i], 4), 0, buffer, i * 4, 4);
        }
        // Record 1 is created by addRecord on the first save and overwritten in place by
        // setRecord on later saves.
        System.gc();
        // write values to record
        if(store.getNumRecords() == 0)
            store.addRecord(buffer, 0, buffer.length);
        else
            store.setRecord(1, buffer, 0, buffer.length);
        store.closeStore();
    }

    /**
     * Reads back the layout written by saveGameData. totalValues is computed the same way from the
     * current array sizes, so both methods must list the same fields in the same order.
     */
    private void loadGameData()
    {
        RecordStorage store = new RecordStorage(GameConstants.recordStoreNames[1]);
        int totalValues, idx; // values to read from file

        // calculate number of values to read from file
        totalValues = 0;
        for(int i = 0; i < frameTables.length; i++)
        {
            totalValues += frameTables[i].length;
        }
        for(int i = 0; i < enemyBehaviors.length; i++)
        {
            totalValues += enemyBehaviors[i].length;
        }
        totalValues += openStarLevels.length;
        totalValues += 1;
        totalValues += rewardSlots.length;
        totalValues += 3;

        int[] values = new int[totalValues];
        byte[] buffer = new byte[4];
        byte[] bufferAll = new byte[totalValues * 4];

        // read values from file
        if(store.getNumRecords() == 0)
            return;
        // A stored record shorter than the current layout, for example after an array has grown,
        // is replaced by a zero buffer of the expected size, so every field below then loads as 0.
        if(store.getRecord(1).length < totalValues * 4)
            store.setRecord(1, bufferAll, 0, bufferAll.length);
        bufferAll = store.getRecord(1);
        for(int i = 0; i < values.length; i++)
        {
            System.arraycopy(bufferAll, i * 4, buffer, 0, 4);
            // The cast keeps the low 32 bits, which restores the int passed to longToBytes
            // on save.
            values[i] = (int)bytesToLong(buffer);
        }

        // copy values
        idx = 0;
        for(int i = 0; i < frameTables.length; i++)
        {
            for(int j = 0; j < frameTables[i].length; j++)
            {
                frameTables[i][j][0] = values[idx];
                idx++;
            }
        }
        for(int i = 0; i < enemyBehaviors.length; i++)
        {
            for(int j = 0; j < enemyBehaviors[i].length; j++)
            {
                enemyBehaviors[i][j][0] = values[idx];
                idx++;
            }
        }
        for(int i = 0; i < openStarLevels.length; i++)
        {
            // Only the low 8 bits are kept; this loses nothing because the saved values came from
            // the byte array openStarLevels.
            openStarLevels[i] = (byte)values[idx];
            idx++;
        }
        screenShake = values[idx];
        idx++;
        for(int i = 0; i < rewardSlots.length; i++)
        {
            rewardSlots[i] = values[idx];
            idx++;
        }
        gameVars[77] = values[idx];
        idx++;
        gameVars[78] = values[idx];
        idx++;
        gameVars[79] = values[idx];
        idx++;
        store.closeStore();
    }

    /**
     * Reads bagItems, the flattened player.equippedGear, gearBag, player.money[0], keyBuffers rows
     * 0 to 4, gameVars[87] and gameVars[73], in that order.
     */
    private void loadPlayerData()
    {
        RecordStorage store = new RecordStorage(GameConstants.recordStoreNames[0]);
        int totalValues, idx; // values to read from file

        // calculate number of values to read from file
        totalValues = 0;
        totalValues += bagItems.length;
        for (int i = 0; i < player.equippedGear.length; i++)
        {
            totalValues += player.equippedGear[i].length;
        }
        totalValues += gearBag.length;
        totalValues += 1;
        // The count names keyBuffers rows 0 to 4 explicitly, while the copy loops walk every row, so
        // the two agree only while keyBuffers has exactly five rows.
        totalValues += keyBuffers[0].length;
        totalValues += keyBuffers[1].length;
        totalValues += keyBuffers[2].length;
        totalValues += keyBuffers[3].length;
        totalValues += keyBuffers[4].length;
        totalValues += 1;
        totalValues += 1;

        int[] values = new int[totalValues];
        byte[] buffer = new byte[4];
        byte[] bufferAll = new byte[totalValues * 4];

        // read values from file
        if(store.getNumRecords() == 0)
            return;
        bufferAll = store.getRecord(1);
        // Unlike loadGameData, any size mismatch, larger or smaller, switches to zeros in memory
        // only, and the stored record is left as it is.
        if(bufferAll.length != values.length * 4)
        {
            // record has an unexpected size: read zeros instead
            bufferAll = new byte[values.length * 4];
            System.gc();
        }
        for(int i = 0; i < values.length; i++)
        {
            System.arraycopy(bufferAll, i * 4, buffer, 0, 4);
            values[i] = (int)bytesToLong(buffer);
        }

        // copy values
        idx = 0;
        for(int i = 0; i < bagItems.length; i++)
        {
            // The short cast truncates to 16 bits; the saved values came from shorts, so they
            // round-trip.
            bagItems[i] = (short)values[idx];
            idx++;
        }
        for(int i = 0; i < player.equippedGear.length; i++)
        {
            for(int j = 0; j < player.equippedGear[i].length; j++)
            {
                player.equippedGear[i][j] = (short)values[idx];
                idx++;
            }
        }
        for(int i = 0; i < gearBag.length; i++)
        {
            gearBag[i] = (short)values[idx];
            idx++;
        }
        player.money[0] = values[idx];
        idx++;
        for(int i = 0; i < keyBuffers.length; i++)
        {
            for(int j = 0; j < keyBuffers[i].length; j++)
            {
                keyBuffers[i][j] = (byte)values[idx];
                idx++;
            }
        }
        gameVars[87] = values[idx];
        idx++;
        gameVars[73] = values[idx];
        idx++;
        store.closeStore();
    }

    /**
     * Must write fields in exactly the order loadPlayerData reads them, and count them the same
     * way.
     */
    private void savePlayerData()
    {
        RecordStorage store;
        int totalValues, idx; // values to write to file

        store = new RecordStorage(GameConstants.recordStoreNames[0]);
        // calculate number of values to write to file
        totalValues = 0;
        totalValues += bagItems.length;
        for (int i = 0; i < player.equippedGear.length; i++)
        {
            totalValues += player.equippedGear[i].length;
        }
        totalValues += gearBag.length;
        totalValues += 1;
        totalValues += keyBuffers[0].length;
        totalValues += keyBuffers[1].length;
        totalValues += keyBuffers[2].length;
        totalValues += keyBuffers[3].length;
        totalValues += keyBuffers[4].length;
        totalValues += 1;
        totalValues += 1;
        // store values into buffer
        int[] values = new int[totalValues];
        idx = 0;
        for(int i = 0; i < bagItems.length; i++)
        {
            values[idx] = bagItems[i];
            idx++;
        }
        for(int i = 0; i < player.equippedGear.length; i++)
        {
            for(int j = 0; j < player.equippedGear[i].length; j++)
            {
                values[idx] = player.equippedGear[i][j];
                idx++;
            }
        }
        for(int i = 0; i < gearBag.length; i++)
        {
            values[idx] = gearBag[i];
            idx++;
        }
        // Gold is stored as a full int, unlike the short-typed slot arrays around it.
        values[idx] = player.money[0];
        idx++;
        for(int i = 0; i < keyBuffers.length; i++)
        {
            for(int j = 0; j < keyBuffers[i].length; j++)
            {
                values[idx] = keyBuffers[i][j];
                idx++;
            }
        }
        values[idx] = gameVars[87];
        idx++;
        values[idx] = gameVars[73];
        idx++;
        byte[] buffer = new byte[totalValues * 4];
        for(int i = 0; i < values.length; i++)
        {
            System.arraycopy(longToBytes(values[i], 4), 0, buffer, i * 4, 4);
        }
        System.gc();
        // write values to record
        if(store.getNumRecords() == 0)
            store.addRecord(buffer, 0, buffer.length);
        else
            store.setRecord(1, buffer, 0, buffer.length);
        store.closeStore();
    }

    /**
     * On slot 7, points gameVars[69] at the last page of playerAnimFrames[gameVars[70]] (4 pages give 3), then
     * switches to screen 2 and sub-screen 18.
     */
    private void handleIntroKey(int input)                  {
        if(getActionLevel(7, 0) >= 1)
        {
            gameVars[69] = playerAnimFrames[gameVars[70]].length - 1;
            pushByte(screenStack, 2);
            pushByte(subScreenStack, 18);
            setActionLevel(7,0,0);
        }
    }

    /**
     * Ignores input until loadProgress[0] reaches loadProgress[1]. With a popup open, slots 5 and 6
     * flip the yes/no choice and slot 1 closes the popup. Any input other than slot 0 is passed to
     * applyAction. Slot 0 with "no" closes the popup, while slot 0 with "yes" falls through to the
     * menu switch with popupState still set.
     */
    private void handleMainMenuInput(int input)           {
        if(this.loadProgress[0] >= this.loadProgress[1])
        {
            if( popupState > 0)             {
                if(getActionLevel(5, 0) >= 1 || getActionLevel(6,0) >= 1)
                {
                    confirmChoice = confirmChoice == 0 ? 1 : 0;
                    setActionLevel(5, 0,0);
                }
                else if(getActionLevel(1, 0) >= 1)
                {
                    popupState = 0;
                    setActionLevel(1,0,0);
                }
                if(getActionLevel(0, 0) < 1)
                {
                    setKeyLevel(input, 0);
                    return;
                }
                else
                {
                    if(confirmChoice == 0)
                    {
                        popupState = 0;
                        setActionLevel(0,0,0);
                        return;
                    }
                }
            }
            if(getActionLevel(0, 0) >= 1)
            {

                switch(listCursors[menuTab][tabDepths[menuTab]][0])
                {
                    case 0:
                        // The game starts at once when there is no save. Otherwise the first press
                        // opens a popup with confirmChoice at 0, so "no" is preselected, and only a
                        // confirmed "yes" runs the start below.
                        if(openStarLevels[0] == 0)             // 没有游戏待加载
                        {
                            popupState = 0;
                            menuTab = 0;
                            loadProgress[0] = 0;
                            gameVars[39] = 0;
                            pushByte(screenStack, 13);
                            pushByte(subScreenStack, 18);
                            gameVars[69] = 0;
                            gameVars[70] = 0;
                            gameVars[71] = 355;
                            gameVars[72] = 1;
                        }
                        else if(popupState == 0)
                        {
                            popupState = 1;
                            confirmChoice = 0;
                        }
                        else if(confirmChoice == 1)
                        {
                            // This is the same start sequence as the no-save branch above, so the
                            // two blocks must be kept in step.
                            popupState = 0;
                            menuTab = 0;
                            loadProgress[0] = 0;
                            gameVars[39] = 0;
                            pushByte(screenStack, 13);
                            pushByte(subScreenStack, 18);
                            gameVars[69] = 0;
                            gameVars[70] = 0;
                            gameVars[71] = 355;
                            gameVars[72] = 1;
                        }
                        break;
                    case 1:           // 加载游戏
                        loadProgress[0] = 0;
                        // gameVars[39] is 1 only when a save exists. Without a save the branch falls
                        // back to the new-game start and sets gameVars[39] back to 0.
                        gameVars[39] = 1;
                        if(openStarLevels[0] != 0)
                        {
                            pushByte(screenStack, 2);
                            pushByte(subScreenStack, 18);
                        }
                        else
                        {
                            gameVars[39] = 0;
                            pushByte(screenStack, 13);
                            pushByte(subScreenStack, 18);
                            gameVars[69] = 0;
                            gameVars[70] = 0;
                            gameVars[71] = 355;
                            gameVars[72] = 1;
                        }
                        break;
                    case 2:
                        // handleGameMenuInput case 2 sets the same two vars and stages.
                        gameVars[24] = 0;
                        gameVars[25] = 10;
                        pushByte(screenStack, 4);
                        pushByte(subScreenStack, 3);
                        break;
                    case 3:
                        pushByte(screenStack, 4);
                        pushByte(subScreenStack, 4);
                        break;
                    case 6:
                        pushByte(screenStack, 4);
                        pushByte(subScreenStack, 2);
                        break;
                    case 7:
                        // loadExitImage runs before the stage switch that goes to sub-screen 47.
                        loadExitImage();
                        pushByte(screenStack, 4);
                        pushByte(subScreenStack, 47);
                        break;
                    case 35:
                        pushByte(screenStack, 4);
                        pushByte(subScreenStack, 44);
                        break;
                }
                setActionLevel(0, 0, 0);
            }
        }
    }

    /**
     * Clearing hasChanged makes the stage music restart only once, not on every later back
     * press.
     */
    private void handleMapKey(int input)            {
        if(getActionLevel(1, 1) >= 1 || getActionLevel(7, 0) >= 1)
        {
            if(hasChanged)
            {
                loadSound(areaMusicIndex[stageIndex], -1, 0);
                hasChanged = false;
            }
            pushByte(subScreenStack, 18);
            setKeyLevel(input, 0);
        }
    }

    /**
     * Runs selectMenuEntry(2, mainMenuEntries) and then reloads each state from its own index 1, sub-screen before
     * screen; handleAboutKey and handleSoundKey follow the same pattern with menu entries 3 and
     * 6.
     */
    private void handleHelpKey(int input)               {
        if(getActionLevel(1, 1) >= 1 || getActionLevel(7, 0) >= 1)
        {
            selectMenuEntry(2,mainMenuEntries);
            pushByte(subScreenStack, subScreenStack[1]);
            pushByte(screenStack, screenStack[1]);
            setKeyLevel(input,0);
        }
    }

    private void handleSoundKey(int input)           {
        if(getActionLevel(1,1) >= 1)        {
            this.selectMenuEntry(6,mainMenuEntries);
            pushByte(subScreenStack, subScreenStack[1]);
            pushByte(screenStack, screenStack[1]);
            setActionLevel(1,0,0);
        }
        else if(getActionLevel(5,0) >= 1)
        {
            // Slot 5 calls adjustVolume with false and slot 6 with true. Only a true result saves
            // the state and replays soundTable[0]'s sound, stopped first so that play starts it
            // again.
            if(Util.adjustVolume((byte)1, false))
            {
                Util.saveState();
                itemDatabase.stopSound(soundPlayers[soundQueue[0][0]], 1);
                itemDatabase.playSound(soundPlayers[soundQueue[0][0]], 1, 1, soundQueue[0][1], 0);
            }
            setActionLevel(5, 0 ,0);
        }
        else if(getActionLevel(6,0) >= 1)
        {
            if(Util.adjustVolume((byte)1, true))
            {
                Util.saveState();
                itemDatabase.stopSound(soundPlayers[soundQueue[0][0]], 1);
                itemDatabase.playSound(soundPlayers[soundQueue[0][0]], 1, 1, soundQueue[0][1], 0);
            }
            setActionLevel(6, 0 ,0);
        }
    }

    private void handleAboutKey(int input)            {
        if(getActionLevel(1, 1) >= 1 || getActionLevel(7, 0) >= 1)
        {
            selectMenuEntry(3,mainMenuEntries);
            pushByte(subScreenStack, subScreenStack[1]);
            pushByte(screenStack, screenStack[1]);
            setKeyLevel(input, 0);
        }
    }

    /**
     * Slot 0 turns music on and loads audio slot 1; slot 1 turns it off and resets sound slot 1.
     * Both set musicModeChosen, save the state and go to screen 31.
     */
    public void selectMusicMode(int mode)  {
        if(getActionLevel(0, 0) >= 1)
        {
            musicEnabled = true;
            musicModeChosen = true;
            loaded = true;
            itemDatabase.restoreSoundSlot(1);
            Util.saveState();
            // Setting loadProgress[0] equal to loadProgress[1] satisfies the delay check in
            // handleMainMenuInput at once.
            loadProgress[0] = loadProgress[1];
            pushByte(screenStack, 31);
            setActionLevel(0, 0, 0);
        }
        else if(getActionLevel(1, 0) >= 1)
        {
            musicEnabled = false;
            musicModeChosen = true;
            loaded = false;
            Util.resetSoundSlot(1);
            Util.saveState();
            loadProgress[0] = loadProgress[1];
            pushByte(screenStack, 31);
            setActionLevel(1, 0, 0);
        }
    }

    private void handleGameMenuInput(int input)                      {
        if(getActionLevel(0, 0) >= 1)
        {
            switch(listCursors[menuTab][tabDepths[menuTab]][0])
            {
                case 2:
                    gameVars[24] = 0;
                    gameVars[25] = 10;
                    pushByte(screenStack, 4);
                    pushByte(subScreenStack, 3);
                    break;
                case 5:
                    // The stage restarts only when gameVars[43] is at most 0 and stageIndex is not 0;
                    // otherwise the press changes nothing but the setActionLevel call.
                    if(gameVars[43] <= 0 && stageIndex != 0)
                    {
                        targetRoom = 0;
                        nextStage = 0;
                        popupState = 0;
                        // The player respawns at (280, 80).
                        playerPosition[0] = 280;
                        playerPosition[1] = 80;

                        // Slots are cleared before screen 22 rebuilds the scene.
                        clearAllSlots();
                        clearSlots(1);

                        player.counters[10] = 0;
                        player.counters[8] = 0;
                        player.flags[7] = false;
                        player.flags[9] = false;
                        player.flags[5] = false;
                        player.level = 0;

                        // The player gets fresh arrays: six zeroed effects and no pending events.
                        player.stats = new int[6];
                        isShopOpen = false;
                        isPlayerDead = false;
                        taskTargets = new int[0];

                        // Health is refilled to the maximum held in hp[1].
                        player.hp[0] = player.hp[1];
                        player.stateChanged = true;
                        pushByte(player.directionBytes, 1);
                        player.stepIndex = 0;
                        optionLabels = null;
                        applyPlayerStats();
                        computeMaxStamina();
                        // computeStats(player) comes after applyEquipment here, the same order
                        // used when leaving the shop and the upgrade screens.
                        applyEquipment();
                        computeStats(player);
                        pushByte(subScreenStack, 18);
                        pushByte(screenStack, 22);
                        player.counters[16] = 0;
                        player.counters[15] = 0;
                        gameVars[11] = 0;
                        gameVars[41] = 0;
                        gameVars[47] = -1;
                        loadProgress[0] = 0;
                    }
                    break;
                case 6:
                    pushByte(screenStack, 4);
                    pushByte(subScreenStack, 2);
                    break;
                case 16:
                    pushByte(screenStack, 4);
                    pushByte(subScreenStack, 0);
                    this.loadProgress[0] = 0;
                    this.loadProgress[1] = 5;
                    initAttackCosts();
                    initActor(cameraFocus.tileMap[4], 48, 0, 0, 1, 0, 1, 1, -1, 0, 1, -1, 0, 0);
                    initActor(cameraFocus.tileMap[5], 48, 120, 287, 1, 0, 1, 0, -1, 0, 0, -1, 0, 0);
                    // The save has to happen before vars is replaced on the next line, because
                    // savePlayerData stores gameVars[87] and gameVars[73].
                    if(gameVars[41] <= 0)
                        savePlayerData();
                    // A new array discards every value; gameVars[69] is set from randomBelow(7) plus 7 only
                    // after this reset, so it keeps its value.
                    gameVars = new int[100];
                    gameVars[69] = randomBelow(7) + 7;
                    break;
                case 19:
                    loadSound(areaMusicIndex[stageIndex], -1, 0);
                    pushByte(screenStack, 7);
                    pushByte(subScreenStack, 18);
                    break;
            }
            setActionLevel(0, 0, 0);
        }
        else if(getActionLevel(1, 0) >= 1)            {
            loadSound(areaMusicIndex[stageIndex], -1, 0);
            pushByte(screenStack, 7);
            pushByte(subScreenStack, 18);
            setActionLevel(1, 0 ,0);
        }
    }

    /**
     * Shares the exit sequence of handleGameMenuInput for slot 1; only the loadStage order differs.
     */
    private void handleBackToMenu(int input)                {
        if(getActionLevel(1, 0) >= 1)
        {
            loadSound(areaMusicIndex[stageIndex], -1, 0);
            pushByte(subScreenStack, 18);
            pushByte(screenStack, 7);
            setActionLevel(1, 0, 0);
        }
    }

    /**
     * Upgrades the selected item. While a popup is open, a pressed key is released, and the popup
     * closes only once the timer gameVars[17] has reached gameVars[18] as set by setAnimationTimer.
     * Otherwise slot 0 tries to buy the upgrade, slot 1 saves and leaves, and slot 7 toggles
     * infoMode.
     */
    private void handleUpgradeInput(int input)                {
        if(popupState > 0)
        {
            if(getKeyLevel(input) >= 1)
            {
                if(gameVars[17] >= gameVars[18])
                    popupState = 0;
                setKeyLevel(input, 0);
            }
        }
        else
        {
            int slot = 0;
            int rowLength = 0;
            if(getActionLevel(0, 0) >= 1)
            {
                if(ownedCards.length > 0)
                {
                    // The attributeUpgrades row is read from its end. The last element is compared with
                    // gold, length-3 caps bagItems[slot + 2], and length-4 replaces
                    // bagItems[slot] when it is 0 or more.
                    rowLength = attributeUpgrades[listCursors[menuTab][tabDepths[menuTab]][0]].length;
                    // ownedCards holds groups of 3; offset 2 gives the bagItems index used
                    // below, and offset 0 gives the entry id restored at the end.
                    slot = ownedCards[listCursors[menuTab][tabDepths[menuTab]][2] * 3 + 2];
                    if(popupState > 0)
                    {
                        setKeyLevel(input, 0);
                        return;
                    }
                    else if(meetsAltRequirements(listCursors[menuTab][tabDepths[menuTab]][0]))
                    {
                        // For example, with a price of 500 and gold of 600 the cost is paid; with
                        // gold of 400 the branch sets popupState 3.
                        if(attributeUpgrades[listCursors[menuTab][tabDepths[menuTab]][0]][rowLength - 1] <= player.money[0])
                        {
                            payAltCost(listCursors[menuTab][tabDepths[menuTab]][0]);
                            if(slot >= 0)
                            {
                                // Below the cap the level rises by one; for example, level 2 with
                                // a cap of 3 becomes 3, showing popup 1 with timer length 10 and
                                // count 7.
                                if(bagItems[slot + 2] < attributeUpgrades[listCursors[menuTab][tabDepths[menuTab]][0]][rowLength - 3])
                                {
                                    bagItems[slot + 2]++;
                                    popupState = 1;
                                    setAnimationTimer(10, 7);
                                }
                                else
                                {
                                    // At the cap, a non-negative length-4 value replaces the item
                                    // and resets its level to 1; a negative value shows popup 5
                                    // instead.
                                    if(attributeUpgrades[listCursors[menuTab][tabDepths[menuTab]][0]][rowLength - 4] >= 0)
                                    {
                                        bagItems[slot] = (short)attributeUpgrades[listCursors[menuTab][tabDepths[menuTab]][0]][rowLength - 4];
                                        bagItems[slot + 2] = 1;
                                        popupState = 1;
                                        setAnimationTimer(10, 7);
                                    }
                                    else
                                        popupState = 5;
                                }
                            }
                        }
                        else
                            popupState = 3;
                    }
                    else
                        popupState = 4;
                    // The list is rebuilt after every attempt, and the selected entry's id is
                    // refreshed from ownedCards offset 0.
                    buildSpecialList(menuTab);
                    listCursors[menuTab][tabDepths[menuTab]][0] = this.ownedCards[listCursors[menuTab][tabDepths[menuTab]][2] * 3];
                }
                setActionLevel(0, 0, 0);
            }
            else if(getActionLevel(1, 0) >= 1)
            {
                // Leaving recomputes equipment and stats before saving, so the saved player data
                // matches them.
                resetListViews(0, 0, 1, 1);
                applyEquipment();
                computeStats(player);
                savePlayerData();
                menuTab = 0;
                resetCounters();
                resetAllCooldowns();
                pushByte(subScreenStack, 33);
                selectMenuEntry(31,charmIds);
                setActionLevel(1,0,0);
            }
            else if(getActionLevel(7, 0) >= 1)
            {
                infoMode = infoMode == 0 ? 1 : 0;
                setActionLevel(7, 0,0);
            }
        }
    }

    /**
     * Restarts the popup timer. gameVars[17] counts up toward the length in gameVars[18], and gameVars[19]
     * counts toward gameVars[20].
     */
    private void setAnimationTimer(int length, int count)      {
        gameVars[18] = length;
        gameVars[17] = 0;
        gameVars[20] = count;
        gameVars[19] = 0;
    }

    /**
     * True when one more of item id cannot be stored: the inventory (id, count, type records,
     * stacks of up to 99) holds no type-1 stack of id below 99 and no free record, so the
     * addToSlots call of a purchase would store nothing.
     */
    private boolean isInventoryFull(int id)
    {
        for(int i = 0; i < bagItems.length; i += 3)
        {
            if(bagItems[i + 1] == 0)
                return false;
            if(bagItems[i] == id && bagItems[i + 2] == 1 && bagItems[i + 1] < 99)
                return false;
        }
        return true;
    }

    /**
     * Leaves the shop: every menu cursor and list view goes back to its first entry, as the other
     * screens reset them when they are left.
     */
    private void closeShop()
    {
        resetListViews(0, 0, 1, 1);
        menuTab = 0;
        resetCounters();
        resetAllCooldowns();
    }

    /**
     * Unlike the other handlers, this one acts only when getActionLevel returns exactly 1. Case 36
     * opens the equipment screen on its first entry, and case 37 opens the shop with the first
     * shopItems id selected.
     */
    private void handleMerchantMenuInput(int input) {
        if (getActionLevel(0, 0) == 1) {
            switch (listCursors[menuTab][tabDepths[menuTab]][0]) {
                case 36:
                    pushByte(screenStack, 4);
                    pushByte(subScreenStack, 46);
                    setUpSale();
                    break;
                case 37:
                    loadProgress[0] = loadProgress[1];
                    buildEntryList(1);
                    menuTab = 0;
                    tabDepths[menuTab] = 0;

                    initAttackCosts();
                    pushByte(screenStack, 4);
                    pushByte(subScreenStack, 32);
                    // 240 - 80 gives 160, the same value setUpSale uses.
                    gameVars[60] = (240 - 80);
                    listCursors[menuTab][tabDepths[menuTab]][0] = shopGoods[0];
                    listCursors[menuTab][tabDepths[menuTab]][2] = 0;
                    // shopItems holds (id, price) pairs; entry 0 takes the first id, shopItems[0].
                    currentMessage = helpText[shopGoods[listCursors[menuTab][tabDepths[menuTab]][2] * 2]][1];
                    setPosition(this.listViews[menuTab][tabDepths[menuTab]], 0, 0, 1, 5);
                    initActor(this.cameraFocus.tileMap[0], 44, 0, 0, 1, 0, 1, 2, -1, 0, -1, -1, 0, 1);
                    break;
            }
            setActionLevel(0, 0, 0);
        } else if (getActionLevel(1, 0) == 1) {
            pushByte(screenStack, 7);
            pushByte(subScreenStack, 18);
            setActionLevel(1, 0, 0);
        }
    }

    /**
     * Sets a sell screen up (4/46 at the merchant's, 7/31 at the home menu) as handleItemSaleInput
     * reads it: the bag's first cell, its grid and cursor, and the cell's help text.
     */
    private void setUpSale() {
        menuTab = 0;
        tabDepths[menuTab] = 0;
        listCursors[menuTab][tabDepths[menuTab]][0] = bagItems[0];
        listCursors[menuTab][tabDepths[menuTab]][2] = 0;
        initActor(this.cameraFocus.tileMap[0], 44, 11, 13, 1, 0, 1, 0, -1, 0, -1, -1, 0, 1);
        setPosition(this.listViews[0][tabDepths[0]], 0, 0, 9, 3);
        gameVars[60] = (240 - 80);
        // bagItems holds groups of 3 (id, count, third value). The item name from
        // itemNames[id][1] is shown only when the count is positive, and the text is
        // empty otherwise.
        if (bagItems[listCursors[0][tabDepths[0]][2] * 3 + 1] > 0) {
            currentMessage = (helpText[bagItems[listCursors[0][tabDepths[0]][2] * 3]][1]);
        }
        else
        {
            currentMessage = ("");
        }
    }

    /**
     * Handles a two-step purchase. At cursor 0 the player picks an item, and at cursor 1 the
     * player picks a quantity kept in listCursors[menuTab][1][0]. Slot 0 moves forward or buys,
     * and slot 1 steps back or closes the shop. Popup codes are 1 for too little gold, 2 for
     * bought and 3 for inventory full.
     */
    private void handlePurchaseInput(int input)    {
        boolean refreshSprite = false;
        int altIdx = 0;
        int unitPrice = 0;
        if(popupState > 0)
        {
            if(getKeyLevel(input) >= 1)
            {
                popupState = 0;
                setKeyLevel(input, 0);
            }
        }
        else
        {
            // unit price of the selected shop item
            unitPrice = shopGoods[listCursors[menuTab][0][2] * 2 + 1];
            // A negative stored price is used as its magnitude, so -50 costs 50.
            if(unitPrice < 0)
                unitPrice = -shopGoods[listCursors[menuTab][0][2] * 2 + 1];
            if(getActionLevel(0, 0) >= 1)
            {
                if(tabDepths[menuTab] == 0)
                {
                    // Gold is checked against a single unit before moving to quantity choice.
                    if(player.money[0] < unitPrice)
                        popupState = 1;
                    else
                    {
                        tabDepths[menuTab]++;
                        // The quantity starts at 1 each time the item step is confirmed.
                        listCursors[menuTab][tabDepths[menuTab]][0] = 1;
                        refreshSprite = true;
                    }
                }
                else if(tabDepths[menuTab] == 1)
                {
                    if(isInventoryFull(shopGoods[listCursors[menuTab][0][2] * 2 + 0]))	  {
                        popupState = 3;
                    }
                    else
                    {
                        // The total cost is quantity times unit price; for example, 3 × 50 = 150
                        // fails with gold of 120 and succeeds with gold of 200, leaving 50.
                        if(player.money[0] < listCursors[menuTab][tabDepths[menuTab]][0] * unitPrice)
                        {
                            popupState = 1;
                        }
                        else
                        {
                            player.money[0] -= listCursors[menuTab][tabDepths[menuTab]][0] * unitPrice;
                            // Clamps gold at 0 after the deduction.
                            if(player.money[0] < 0)
                                player.money[0] = 0;
                            // Adds the bought quantity of the item into bagItems, with groups of
                            // 3 and a cap of 99, then compacts the slots.
                            addToSlots(shopGoods[listCursors[menuTab][0][2] * 2], listCursors[menuTab][tabDepths[menuTab]][0], 99, 1, -1, null, bagItems, 3);
                            compactSlots(bagItems, 99, 1, 3);
                            if(altIdx > 0)
                            {
                                addToSlots(shopGoods[listCursors[menuTab][0][2] * 2], altIdx, 99, 1, -1, null, bagItems, 3);
                                compactSlots(bagItems, 99, 1, 3);
                                tabDepths[menuTab] = 0;
                                popupState = 4;
                            }
                            else
                            {
                                tabDepths[menuTab] = 0;
                                popupState = 2;
                            }
                            markUsedRows();
                            refreshSprite = true;
                            // Ids up to 32 also rebuild the entry list, from activeNpcIndex - 58.
                            if(shopGoods[listCursors[menuTab][0][2] * 2] <= 32)
                                buildEntryList(activeNpcIndex - (59 - 1));
                        }
                    }

                }
                setActionLevel(0, 0, 0);
            }
            else if(getActionLevel(1, 0) >= 1)
            {
                // Back from the quantity step returns to item choice. Back from item choice closes
                // the shop, recomputes equipment and stats, saves, and restarts the stage music.
                if(tabDepths[menuTab] > 0)
                    tabDepths[menuTab]--;
                else if(tabDepths[menuTab] == 0)
                {
                    closeShop();
                    applyEquipment();
                    computeStats(player);
                    savePlayerData();
                    loadSound(areaMusicIndex[stageIndex], -1, 0);
                    pushByte(subScreenStack, 18);
                    pushByte(screenStack, 7);
                }
                refreshSprite = true;
                setActionLevel(1, 0, 0);
            }

            // The sprite is refreshed for the new cursor step: argument 2 for item choice, as when
            // the shop opens in handleMerchantMenuInput, and 1 for the quantity step.
            if(refreshSprite)
            {
                if(tabDepths[menuTab] == 0)
                    initActor(this.cameraFocus.tileMap[0], 44, 0, 0, 1, 0, 1, 2, -1, 0, -1, -1, 0, 1);
                else if(tabDepths[menuTab] == 1)
                    initActor(this.cameraFocus.tileMap[0], 44, 0, 0, 1, 0, 1, 1, -1, 0, -1, -1, 0, 1);
            }
        }
    }
}
