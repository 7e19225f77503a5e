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
import javax.microedition.media.Player;

/**
 * Most fields here are flags and counters read elsewhere; the methods below work mainly on arrays
 * inherited from FrameData, such as cardPos, layerPos, particles and the per-type tables.
 */
public class Assets extends FrameData {

    private GameCanvas host = null;
    public int selectedIndex = -1;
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
    int columns = 4;
    int rows = 4;
    boolean dirty = false;
    int counter = 0;
    int offset = 0;
    private int tick = 0;
    public static boolean resumeRequested = false;
    public static boolean skipIntro = false;
    public static boolean muted = false;
    public static boolean soundOn = true;
    boolean ready = false;
    public Image backgroundImage = null;
    public Image overlayImage = null;
    public Image titleImage = null;
    public Image logoImage = null;
    public Image frameImage = null;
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
     * The direction is set on screenState before enterState runs, both with 30.
     */
    public Assets(GameCanvas host) {
        this.host = host;
        pushByte(animFrameIndex, 30);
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
     * that handleCommand recorded has then been dispatched, so it is cleared: a press moves a
     * cursor or starts an action once, while held keys stay visible through their key states.
     */
    public void endFrame() {
        lastKeyCode = 0;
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
    private Animation createEntity(int type, int roomX, int roomY, byte spriteType, int boxX, int boxY, int boxW, int boxH, int movementType) {
        Animation animation = null;
        // Indexed by type to give the initial state passed to resetState; only type 6 starts in
        // state 1.
        byte[] startStates = new byte[]{0, 0, 0, 0, 0, 0, 1, 0, 0, 0};
        // Types 0 to 4 become GameState objects, and types 5 to 39 become Npc objects.
        if (type < 5) {
            animation = new GameState();
        } else if (type < 40) {
            animation = new Npc();
        }
        if (animation != null) {
            animation.bonus = type;
            animation.itemIds = new short[10];
            animation.flags = new boolean[30];
            animation.tileMap = new int[30][13 + 1];
            animation.rawData = new byte[this.monsterStats.length];
            // One frame block per entryTable row, sized entryTable[idx][1] * entryTable[idx][9]
            // rows of 19 ints. For example, a row with 3 in column 1 and 4 in column 9 gets 12
            // rows.
            animation.spriteSize = new int[this.monsterStats.length][][];
            for (int idx = 0; idx < this.monsterStats.length; ++idx) {
                animation.spriteSize[idx] = new int[this.monsterStats[idx][1] * this.monsterStats[idx][9]][19];
            }
            // speedTable and spriteTypes are indexed by type, so they need an entry for every type
            // that reaches here.
            animation.speed = this.levelTable[type];
            animation.spriteType = this.levelBonus[type];
            animation.team = spriteType;

            Animation.setSize(animation, roomX, roomY, 0);
            Animation.setQuad(animation.hurtBox, boxX, boxY, boxW, boxH);
            Animation.resetState(animation, startStates[type]);
            // velocity and maxVelocity refer to the same array, so both components end up as 1000.
            int[] velocity = animation.maxVelocity;
            animation.maxVelocity[1] = 1000;
            velocity[0] = 1000;
            // Direction -1 is set last, after the size, hurt box and state have been set up.
            pushByte(animation.directionBytes, -1);
        }
        return animation;
    }

    /**
     * Returns 3000 unless distance is positive and applyHit gives 1000 or more, in which case that
     * value is returned. For example, an applyHit result of 1200 gives 1200, and 400 gives 3000.
     */
    protected int evaluateMove(Animation entity, int distance, boolean flip) {
        int penalty = 3000, cornerX = -1, cornerY = -1, deltaXdest = -1, deltaYdest = -1;
        if (distance > 0) {
            // The cast to Unit throws a ClassCastException for any entity that is not a Unit.
            int[] hitbox = this.getBodyBox((Unit) entity);
            int deltaXdirect = this.scanCollision(entity, hitbox[0], hitbox[1], hitbox[2], hitbox[3], this.tileSheets[0], distance, flip);
            if (deltaXdirect >= 1000) {
                return deltaXdirect;
            }
        }
        return penalty;
    }

    private void updateCooldown(Npc entity) {
        int dir = -1;
        // The limit is rewritten on every call, so a value stored in animFrames[3] elsewhere does
        // not last past this call.
        entity.itemIds[3] = 2250;
        // There are two phases. Outside direction 6 the entity counts up while idle. In direction
        // 6, once stepIndex is -1, it is placed at a new spot.
        if (entity.directionBytes[0] != 6) {
            if (entity.itemIds[2] < entity.itemIds[3]) {
                // The counter only advances while slots[7] holds emptySlot. Starting from 0, it
                // reaches the limit after 2250 such calls.
                if (entity.slots[7] == mapLayer) {
                    ++entity.itemIds[2];
                }
            } else if (mapCollision[stageIndex][entity.slots[4]].length > 1) {
                entity.visible2 = true;
                this.pushByte(entity.directionBytes, 6);
                entity.stepIndex = 0;
                entity.pendingBytes[0] = 2;
                optionLabels = this.storyText[0][2][0];
                tileMetadata[47] = 4;
                tileMetadata[88] = 1;
            } else {
                entity.itemIds[2] = 0;
            }
        } else if (entity.stepIndex == -1) {
            entity.itemIds[2] = 0;
            if (mapCollision[stageIndex][entity.slots[4]].length > 1) {
                byte chosenIndex;
                // Random choices are drawn until one is not emptySlot. Each draw also moves the
                // entity, so the last draw decides where it stands.
                do {
                    int choice = randomModuloTildeSlash(mapCollision[stageIndex][entity.slots[4]].length);
                    chosenIndex = mapCollision[stageIndex][entity.slots[4]][choice];
                    // When slots[4] is positive, the position comes from an offsetTable pair
                    // scaled by 20. For example, the pair 3, 5 gives x = 60 + jitter(100) and y =
                    // 120.
                    if (entity.slots[4] > 0) {
                        Animation.setSize(entity, this.itemRecipes[stageIndex][entity.slots[4]][choice * 2] * 20 + randomRemainderSigned(100), this.itemRecipes[stageIndex][entity.slots[4]][choice * 2 + 1] * 20 + 20, 0);
                    } else if (entity.slots[4] == 0) {
                        Animation.setSize(entity, (spawnRates[tileGroups[stageIndex][chosenIndex] * 2] * viewWidth >> 1) + randomRemainderSigned(60), (spawnRates[tileGroups[stageIndex][chosenIndex] * 2 + 1] * viewHeight >> 1) + randomRemainderSigned(100), 0);
                    }
                } while (chosenIndex == mapLayer);
                entity.slots[7] = chosenIndex;
                // The hurt box sits 20 in from each edge of the chosen frame. By this point
                // slots[7] equals chosenIndex, so both lookups read the same frame.
                Animation.setQuad(entity.hurtBox, 20, spawnRates[tileGroups[stageIndex][entity.slots[7]] * 2 + 1] * viewHeight - 20, spawnRates[tileGroups[stageIndex][chosenIndex] * 2] * viewWidth - 40, spawnRates[tileGroups[stageIndex][chosenIndex] * 2 + 1] * viewHeight - 40);
                entity.visible2 = true;
                // Setting the direction to directionBytes[1] ends direction 6, so the next calls
                // return to the counting phase.
                this.pushByte(entity.directionBytes, entity.directionBytes[1]);
                entity.stepIndex = 0;
            }
        }
    }

    private void changeHealth(int currentHealth) {
        // A non-negative amount is added, capped at money[1]. For example, 80 + 30 with a cap
        // of 100 stores 100.
        if (currentHealth >= 0) {
            if (player.money[0] + currentHealth <= player.money[1]) {
                player.money[0] += currentHealth;
            } else {
                player.money[0] = player.money[1];
            }
        } else if (player.money[0] - currentHealth > 0) {
            player.money[0] -= currentHealth;
        } else {
            player.money[0] = 0;
        }
    }

    // Slots are stored as (item, count, type) records of prim_inventoryLen shorts; returns what did not fit or was not removed.
    private int addToSlots(int currentObj, int howMuch, int max, int type, int extra, short[] inventory, short[] prim_inventory, int prim_inventoryLen) {
        // Zero is returned at once, and nothing is scanned.
        if (howMuch == 0) {
            return howMuch;
        } else {
            // Number of records. prim_inventory.length must be a multiple of prim_inventoryLen,
            // and if the array is empty the loops are skipped and howMuch is returned.
            int len = prim_inventory.length / prim_inventoryLen;
            int idx;
            if (howMuch > 0) {
                // Records are checked in index order, and at each index the match test runs before
                // the empty test. So an empty record that comes before a partial stack of the same
                // item gets used first.
                for (idx = 0; idx < len; ++idx) {
                    // Matches on item and type, and only a stack still below max is topped up.
                    if (prim_inventory[prim_inventoryLen * idx] == currentObj && prim_inventory[prim_inventoryLen * idx + 2] == type && prim_inventory[prim_inventoryLen * idx + 1] < max) {
                        if (prim_inventory[prim_inventoryLen * idx + 1] + howMuch <= max) {
                            prim_inventory[prim_inventoryLen * idx + 1] += howMuch;
                            return 0;
                        }

                        // The stack is filled to max and the surplus is placed by a new scan from
                        // index 0. For example, with max 10, adding 5 to a stack of 7 leaves 10
                        // and carries 2. Full stacks fail the below-max test, so the new scan
                        // moves on past them.
                        int remain = howMuch - (max - prim_inventory[prim_inventoryLen * idx + 1]);
                        prim_inventory[prim_inventoryLen * idx + 1] = (short) max;
                        return this.addToSlots(currentObj, remain, max, type, extra, inventory, prim_inventory, prim_inventoryLen);
                    }
                    // A count of 0 marks a free record. It is claimed with this item and type, and
                    // an amount above max spills into further records through the recursive call.
                    if (prim_inventory[prim_inventoryLen * idx + 1] == 0) {
                        if (howMuch <= max) {
                            prim_inventory[prim_inventoryLen * idx] = (short) currentObj;
                            prim_inventory[prim_inventoryLen * idx + 1] = (short) howMuch;
                            prim_inventory[prim_inventoryLen * idx + 2] = (short) type;
                            return 0;
                        }

                        int remain = howMuch - max;
                        prim_inventory[prim_inventoryLen * idx] = (short) currentObj;
                        prim_inventory[prim_inventoryLen * idx + 1] = (short) max;
                        prim_inventory[prim_inventoryLen * idx + 2] = (short) type;
                        return this.addToSlots(currentObj, remain, max, type, extra, inventory, prim_inventory, prim_inventoryLen);
                    }

                    // Reaching the last record without placing anything returns the whole amount
                    // as not stored.
                    if (idx == len - 1 && howMuch > 0) {
                        return howMuch;
                    }
                }
            } else {
                // For removal, only the first record matching both item and type is used.
                for (idx = 0; idx < len; ++idx) {
                    if (prim_inventory[prim_inventoryLen * idx] == currentObj && prim_inventory[prim_inventoryLen * idx + 2] == type) {
                        // If the record keeps a positive count, it is reduced and 0 is returned.
                        // For example, 7 + (-3) leaves 4.
                        if (prim_inventory[prim_inventoryLen * idx + 1] + howMuch > 0) {
                            prim_inventory[prim_inventoryLen * idx + 1] += howMuch;
                            return 0;
                        }

                        // When the removal uses up the record, all three fields are cleared and
                        // the original negative amount is returned.
                        if (prim_inventory[prim_inventoryLen * idx + 1] + howMuch <= 0) {
                            prim_inventory[prim_inventoryLen * idx] = 0;
                            prim_inventory[prim_inventoryLen * idx + 1] = 0;
                            prim_inventory[prim_inventoryLen * idx + 2] = 0;
                            return howMuch;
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
        // scanStart, scanEnd and moved are not read below.
        int scanStart = 0;
        int scanEnd = 0;
        int moved = 0;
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
                int pairIdx = 0;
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
        int[] rowOffsets = new int[]{0, 0, 68, 113, 157, 205};
        int[] scrollSpeeds = new int[]{0, 0, 8, 5, 3, 2};
        int i;
        // This branch scrolls vertically, and only in scene 35 with scenery 5.
        if (scenery == 5 && currentMapId == 35) {
            for (i = 0; i < positionTable.length; ++i) {
                if (scrollRates[scenery].length > 0) {
                    positionTable[i][0] = this.cameraOffset[0][0];
                    // Java division truncates toward zero. Card 3 moves by -30*100/100 = -30 each
                    // call, and card 1 by -750/100 = -7.
                    if (scrollRates[scenery][(i << 1) + 1] > 0) {
                        positionTable[i][1] += -30 * scrollRates[scenery][(i << 1) + 1] / 100;
                    }

                    // Keeps y between -tileH and 0 so the tiled strip wraps. Only one correction
                    // is made per call, so a step larger than tileH would leave y outside that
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
        } else if (scenery == 4 && (currentMapId == 29 || currentMapId == 30 || currentMapId == 32 || currentMapId == 33)) {
            for (i = 2; i < positionTable.length; ++i) {
                // The row is fixed from rowOffsets. For example, card 2 gets y = -(320 - 68) =
                // -252 and moves 8 to the right each call.
                positionTable[i][1] = -(320 - rowOffsets[i]);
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
        // Each row lists percentage pairs, x then y, of screenSize[0], one pair per card. For
        // example, the first pair of row 3 puts card 0 at x = screenX*20/100 and y = screenY.
        int[][] percentages = new int[][]{{50, 100, 50, 100}, {50, 100, 50, 100}, {50, 100, 50, 100}, {20, 100, 50, 100}, {50, 100, 50, 100}, {0, 100, 30, 100, 60, 100, 100, 100}, {50, 50}};

        int i;
        for (i = 0; i < percentages[scenery].length >> 1; ++i) {
            // Skips the cards that scrollLayers moves: all of them for kind 5 in scene 35, and
            // those from index 2 for kind 4 in scenes 29, 30, 32 and 33. This keeps their scroll
            // offsets from being reset.
            if ((this.sceneryStage != 5 || this.currentMapId != 35) && (i <= 1 || this.sceneryStage != 4 || this.currentMapId != 29 && this.currentMapId != 30 && this.currentMapId != 32 && this.currentMapId != 33) && percentages[scenery].length > 0) {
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
            if (this.sceneryStage != 5 || this.currentMapId != 35) {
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
            this.targetSprite = null;
            this.tileCollisionMap = (int[][]) null;
        } else {
            // An existing effectAnim is reused, and its cells are rebuilt below.
            if (this.targetSprite == null) {
                this.targetSprite = new Animation();
            }

            switch (kind) {
                case 0:
                    // Kind 0 gives 100 particles over a band 480 wide that starts 120 left of the
                    // screen position, all moving up and to the left. A particle starts alive only
                    // when randomBelow(10) is below 3; the rest wait for their countdown.
                    this.actionTimer = 100;
                    this.tileCollisionMap = new int[this.actionTimer][8];

                    for (i = 0; i < this.tileCollisionMap.length; ++i) {
                        this.tileCollisionMap[i][0] = this.cameraOffset[0][0] + randomModuloTildeSlash(480) - 120;
                        this.tileCollisionMap[i][1] = this.cameraOffset[0][1] + randomModuloTildeSlash(320) + 6;
                        this.tileCollisionMap[i][2] = -(randomModuloTildeSlash(2) + 1);
                        this.tileCollisionMap[i][3] = -(randomModuloTildeSlash(5 * 2) + 1);
                        this.tileCollisionMap[i][4] = 0;
                        this.tileCollisionMap[i][5] = 0;
                        this.tileCollisionMap[i][6] = randomRemainderSigned(10) + 1;
                        this.tileCollisionMap[i][7] = randomModuloTildeSlash(10) < 3 ? 1 : 0;
                    }
                    break;
                // Kinds 1 and 3 share this setup, with particles drifting downward and sideways by
                // jitter(3).
                case 1:
                case 3:
                    this.actionTimer = 50;
                    this.tileCollisionMap = new int[this.actionTimer][8];

                    for (i = 0; i < this.tileCollisionMap.length; ++i) {
                        this.tileCollisionMap[i][0] = this.targetSprite.x + this.cameraOffset[0][0] + randomModuloTildeSlash(480) - 120;
                        this.tileCollisionMap[i][1] = this.cameraOffset[0][1] + randomModuloTildeSlash(320);
                        this.tileCollisionMap[i][2] = randomRemainderSigned(3);
                        this.tileCollisionMap[i][3] = randomModuloTildeSlash(4) + 1;
                        this.tileCollisionMap[i][4] = 0;
                        this.tileCollisionMap[i][5] = 0;
                        this.tileCollisionMap[i][6] = randomModuloTildeSlash(10) + 1;
                        this.tileCollisionMap[i][7] = randomModuloTildeSlash(2);
                    }
                    break;
                // Kind 2 particles also have negative acceleration in both axes, so they move
                // faster up and to the left over time.
                case 2:
                    this.actionTimer = 30;
                    this.tileCollisionMap = new int[this.actionTimer][8];

                    for (i = 0; i < this.tileCollisionMap.length; ++i) {
                        this.tileCollisionMap[i][0] = this.cameraOffset[0][0] + randomModuloTildeSlash(240);
                        this.tileCollisionMap[i][1] = this.cameraOffset[0][1] + randomModuloTildeSlash(320) + 6;
                        this.tileCollisionMap[i][2] = -(randomModuloTildeSlash(6) + 1);
                        this.tileCollisionMap[i][3] = -(randomModuloTildeSlash(4) + 1);
                        this.tileCollisionMap[i][4] = -(randomModuloTildeSlash(3) + 1);
                        this.tileCollisionMap[i][5] = -randomModuloTildeSlash(2);
                        this.tileCollisionMap[i][6] = randomModuloTildeSlash(10) + 1;
                        this.tileCollisionMap[i][7] = randomModuloTildeSlash(10) < 3 ? 1 : 0;
                    }
                    break;
                default:
                    break;
            }

            // Cells are allocated after particleCount is set, so there is one cell row of 14 ints
            // per particle.
            this.targetSprite.tileMap = new int[this.actionTimer][13 + 1];

            for (i = 0; i < this.tileCollisionMap.length; ++i) {
                // Only particles that start alive get an actor now. The others are set up when
                // they respawn in updateParticles, and kind 3 gets no actor here.
                if (this.tileCollisionMap[i][7] > 0) {
                    if (kind == 2) {
                        initActor(this.targetSprite.tileMap[i], 40, this.tileCollisionMap[i][0], this.tileCollisionMap[i][1], 1, 1, 1, 14, -1, 1, 0, -1, 1, 1);
                    } else if (kind == 1) {
                        if (this.tileMetadata[11] == 0) {
                            initActor(this.targetSprite.tileMap[i], 40, this.tileCollisionMap[i][0], this.tileCollisionMap[i][1], 1, 1, 1, 15 + randomModuloTildeSlash(2), -1, 1, 0, -1, 1, 1);
                        } else {
                            initActor(this.targetSprite.tileMap[i], 40, this.tileCollisionMap[i][0], this.tileCollisionMap[i][1], 1, 1, 1, 38 + randomModuloTildeSlash(2), -1, 1, 0, -1, 1, 1);
                        }
                    } else if (kind == 0) {
                        initActor(this.targetSprite.tileMap[i], 40, this.tileCollisionMap[i][0], this.tileCollisionMap[i][1], 1, 1, 1, 40 + randomModuloTildeSlash(2), -1, 1, 0, -1, 1, 1);
                    }
                }
            }
        }

    }

    /**
     * kind must match the one given to spawnParticles, because it picks the respawn rules.
     */
    private void updateParticles(int kind) {
        if (this.targetSprite != null && this.tileCollisionMap != null) {
            for (int i = 0; i < this.tileCollisionMap.length; ++i) {
                // Position is advanced by velocity before velocity is advanced by acceleration, so
                // acceleration first shows in the next frame's movement.
                if (this.tileCollisionMap[i][7] > 0) {
                    this.tileCollisionMap[i][0] += this.tileCollisionMap[i][2];
                    this.tileCollisionMap[i][1] += this.tileCollisionMap[i][3];
                    this.tileCollisionMap[i][2] += this.tileCollisionMap[i][4];
                    this.tileCollisionMap[i][3] += this.tileCollisionMap[i][5];
                    // Slots 5 and 6 of the cell receive the new position, so the actor follows its
                    // particle.
                    this.targetSprite.tileMap[i][5] = this.tileCollisionMap[i][0];
                    this.targetSprite.tileMap[i][6] = this.tileCollisionMap[i][1];
                    // A particle dies once it goes past the screen position by 120 on the left, 20
                    // at the top, 380 on the right or 340 at the bottom. It then waits 1 to 10
                    // update calls, counted by randomBelow(10)+1. Its actor is re-initialised with
                    // 0 in the seventh argument, where spawns pass 1.
                    if (this.tileCollisionMap[i][0] <= this.cameraOffset[0][0] - 120 || this.tileCollisionMap[i][1] <= this.cameraOffset[0][1] - 20
                            || this.tileCollisionMap[i][0] >= this.cameraOffset[0][0] + 240 + 120 + 20 || this.tileCollisionMap[i][1] >= this.cameraOffset[0][1] + 320 + 20) {
                        this.tileCollisionMap[i][6] = randomModuloTildeSlash(10) + 1;
                        this.tileCollisionMap[i][7] = 0;
                        initActor(this.targetSprite.tileMap[i], 40, this.tileCollisionMap[i][0], this.tileCollisionMap[i][1], 1, 1, 0, 14, -1, 1, 0, -1, 1, 1);
                    }
                } else if (this.tileCollisionMap[i][6] > 0) {
                    --this.tileCollisionMap[i][6];
                    // When the countdown ends, the particle is marked alive and gets a new
                    // position and motion for its kind, then a new actor.
                    if (this.tileCollisionMap[i][6] <= 0) {
                        this.tileCollisionMap[i][7] = 1;
                        if (kind == 2) {
                            this.tileCollisionMap[i][0] = this.cameraOffset[0][0] + randomModuloTildeSlash(240);
                            this.tileCollisionMap[i][1] = this.cameraOffset[0][1] + randomModuloTildeSlash(320) + 6;
                            this.tileCollisionMap[i][2] = -(randomModuloTildeSlash(6) + 1);
                            this.tileCollisionMap[i][3] = -(randomModuloTildeSlash(4) + 1);
                            this.tileCollisionMap[i][4] = -(randomModuloTildeSlash(3) + 1);
                            this.tileCollisionMap[i][5] = -randomModuloTildeSlash(2);
                            this.tileCollisionMap[i][6] = randomRemainderSigned(10) + 1;
                        } else if (kind == 1) {
                            this.tileCollisionMap[i][0] = this.cameraOffset[0][0] + randomModuloTildeSlash(480) - 120;
                            this.tileCollisionMap[i][1] = this.cameraOffset[0][1] + randomModuloTildeSlash(320);
                            this.tileCollisionMap[i][2] = randomRemainderSigned(3);
                            this.tileCollisionMap[i][3] = randomModuloTildeSlash(4) + 1;
                            this.tileCollisionMap[i][4] = 0;
                            this.tileCollisionMap[i][5] = 0;
                            this.tileCollisionMap[i][6] = randomModuloTildeSlash(10) + 1;
                        } else if (kind == 0) {
                            this.tileCollisionMap[i][0] = this.cameraOffset[0][0] + randomModuloTildeSlash(480) - 120;
                            this.tileCollisionMap[i][1] = this.cameraOffset[0][1] + randomModuloTildeSlash(320) + 6;
                            this.tileCollisionMap[i][2] = -(randomModuloTildeSlash(3) + 1);
                            this.tileCollisionMap[i][3] = -(randomModuloTildeSlash(4) + 1);
                            this.tileCollisionMap[i][4] = 0;
                            this.tileCollisionMap[i][5] = 0;
                            this.tileCollisionMap[i][6] = randomRemainderSigned(10) + 1;
                        }

                        // Respawned actors pass 0 in the tenth argument, except kind 1 with
                        // vars[11] set, which keeps 1 as at spawn time.
                        if (kind == 2) {
                            initActor(this.targetSprite.tileMap[i], 40, this.tileCollisionMap[i][0], this.tileCollisionMap[i][1], 1, 1, 1, 14, -1, 0, 0, -1, 1, 1);
                        } else if (kind == 1) {
                            if (this.tileMetadata[11] == 0) {
                                initActor(this.targetSprite.tileMap[i], 40, this.tileCollisionMap[i][0], this.tileCollisionMap[i][1], 1, 1, 1, 15 + randomModuloTildeSlash(2), -1, 0, 0, -1, 1, 1);
                            } else {
                                initActor(this.targetSprite.tileMap[i], 40, this.tileCollisionMap[i][0], this.tileCollisionMap[i][1], 1, 1, 1, 38 + randomModuloTildeSlash(2), -1, 1, 0, -1, 1, 1);
                            }
                        } else if (kind == 0) {
                            initActor(this.targetSprite.tileMap[i], 40, this.tileCollisionMap[i][0], this.tileCollisionMap[i][1], 1, 1, 1, 40 + randomModuloTildeSlash(2), -1, 0, 0, -1, 1, 1);
                        }
                    }
                }
            }
        }

    }
}
