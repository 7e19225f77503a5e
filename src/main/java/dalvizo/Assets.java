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

    private GameCanvas playManager = null;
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
    public Assets(GameCanvas playManager) {
        this.playManager = playManager;
        setDirection(screenState, 30);
        enterState(30);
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
            animation.type = type;
            animation.animFrames = new short[10];
            animation.flags = new boolean[30];
            animation.cells = new int[30][13 + 1];
            animation.rawData = new byte[this.entryTable.length];
            // One frame block per entryTable row, sized entryTable[idx][1] * entryTable[idx][9]
            // rows of 19 ints. For example, a row with 3 in column 1 and 4 in column 9 gets 12
            // rows.
            animation.frameData = new int[this.entryTable.length][][];
            for (int idx = 0; idx < this.entryTable.length; ++idx) {
                animation.frameData[idx] = new int[this.entryTable[idx][1] * this.entryTable[idx][9]][19];
            }
            // speedTable and spriteTypes are indexed by type, so they need an entry for every type
            // that reaches here.
            animation.speed = this.speedTable[type];
            animation.spriteType = this.spriteTypes[type];
            animation.team = spriteType;

            Animation.setSize(animation, roomX, roomY, 0);
            Animation.setQuad(animation.hurtBox, boxX, boxY, boxW, boxH);
            Animation.resetState(animation, startStates[type]);
            // velocity and maxVelocity refer to the same array, so both components end up as 1000.
            int[] velocity = animation.maxVelocity;
            animation.maxVelocity[1] = 1000;
            velocity[0] = 1000;
            // Direction -1 is set last, after the size, hurt box and state have been set up.
            setDirection(animation.directionBytes, -1);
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
            int[] hitbox = this.hitboxOf((Unit) entity);
            int deltaXdirect = this.applyHit(entity, hitbox[0], hitbox[1], hitbox[2], hitbox[3], this.damageTable[0], distance, flip);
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
        entity.animFrames[3] = 2250;
        // There are two phases. Outside direction 6 the entity counts up while idle. In direction
        // 6, once stepIndex is -1, it is placed at a new spot.
        if (entity.directionBytes[0] != 6) {
            if (entity.animFrames[2] < entity.animFrames[3]) {
                // The counter only advances while slots[7] holds emptySlot. Starting from 0, it
                // reaches the limit after 2250 such calls.
                if (entity.slots[7] == emptySlot) {
                    ++entity.animFrames[2];
                }
            } else if (choiceTable[setIndex][entity.slots[4]].length > 1) {
                entity.visible2 = true;
                this.setDirection(entity.directionBytes, 6);
                entity.stepIndex = 0;
                entity.pending[0] = 2;
                brush = this.spriteSets[0][2][0];
                vars[47] = 4;
                vars[88] = 1;
            } else {
                entity.animFrames[2] = 0;
            }
        } else if (entity.stepIndex == -1) {
            entity.animFrames[2] = 0;
            if (choiceTable[setIndex][entity.slots[4]].length > 1) {
                byte chosenIndex;
                // Random choices are drawn until one is not emptySlot. Each draw also moves the
                // entity, so the last draw decides where it stands.
                do {
                    int choice = randomBelow(choiceTable[setIndex][entity.slots[4]].length);
                    chosenIndex = choiceTable[setIndex][entity.slots[4]][choice];
                    // When slots[4] is positive, the position comes from an offsetTable pair
                    // scaled by 20. For example, the pair 3, 5 gives x = 60 + jitter(100) and y =
                    // 120.
                    if (entity.slots[4] > 0) {
                        Animation.setSize(entity, this.offsetTable[setIndex][entity.slots[4]][choice * 2] * 20 + jitter(100), this.offsetTable[setIndex][entity.slots[4]][choice * 2 + 1] * 20 + 20, 0);
                    } else if (entity.slots[4] == 0) {
                        Animation.setSize(entity, (frameTable[indexTable[setIndex][chosenIndex] * 2] * tileW >> 1) + jitter(60), (frameTable[indexTable[setIndex][chosenIndex] * 2 + 1] * tileH >> 1) + jitter(100), 0);
                    }
                } while (chosenIndex == emptySlot);
                entity.slots[7] = chosenIndex;
                // The hurt box sits 20 in from each edge of the chosen frame. By this point
                // slots[7] equals chosenIndex, so both lookups read the same frame.
                Animation.setQuad(entity.hurtBox, 20, frameTable[indexTable[setIndex][entity.slots[7]] * 2 + 1] * tileH - 20, frameTable[indexTable[setIndex][chosenIndex] * 2] * tileW - 40, frameTable[indexTable[setIndex][chosenIndex] * 2 + 1] * tileH - 40);
                entity.visible2 = true;
                // Setting the direction to directionBytes[1] ends direction 6, so the next calls
                // return to the counting phase.
                this.setDirection(entity.directionBytes, entity.directionBytes[1]);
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
        if (scenery == 5 && sceneId == 35) {
            for (i = 0; i < cardPos.length; ++i) {
                if (scrollRates[scenery].length > 0) {
                    cardPos[i][0] = this.screenSize[0][0];
                    // Java division truncates toward zero. Card 3 moves by -30*100/100 = -30 each
                    // call, and card 1 by -750/100 = -7.
                    if (scrollRates[scenery][(i << 1) + 1] > 0) {
                        cardPos[i][1] += -30 * scrollRates[scenery][(i << 1) + 1] / 100;
                    }

                    // Keeps y between -tileH and 0 so the tiled strip wraps. Only one correction
                    // is made per call, so a step larger than tileH would leave y outside that
                    // range.
                    if (cardPos[i][1] + tileH < 0) {
                        cardPos[i][1] += tileH;
                    }

                    if (cardPos[i][1] > 0) {
                        cardPos[i][1] -= tileH;
                    }
                }
            }

            // Every layer scrolls down by 3 per call and wraps with the same rule as the cards.
            for (i = 0; i < this.layerPos.length; ++i) {
                this.layerPos[i][1] += 3;
                if (this.layerPos[i][1] + tileH < 0) {
                    this.layerPos[i][1] += tileH;
                }

                if (this.layerPos[i][1] > 0) {
                    this.layerPos[i][1] -= tileH;
                }
            }
        } else if (scenery == 4 && (sceneId == 29 || sceneId == 30 || sceneId == 32 || sceneId == 33)) {
            for (i = 2; i < cardPos.length; ++i) {
                // The row is fixed from rowOffsets. For example, card 2 gets y = -(320 - 68) =
                // -252 and moves 8 to the right each call.
                cardPos[i][1] = -(320 - rowOffsets[i]);
                cardPos[i][0] += scrollSpeeds[i];
                // x wraps with a 240 period, and each call corrects it at most once.
                if (cardPos[i][0] + 240 < 0) {
                    cardPos[i][0] += 240;
                }

                if (cardPos[i][0] > 240) {
                    cardPos[i][0] -= 240;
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
            if ((this.sceneKind != 5 || this.sceneId != 35) && (i <= 1 || this.sceneKind != 4 || this.sceneId != 29 && this.sceneId != 30 && this.sceneId != 32 && this.sceneId != 33) && percentages[scenery].length > 0) {
                // An entry of -1 or lower leaves that coordinate as it was.
                if (percentages[scenery][i << 1] > -1) {
                    this.cardPos[i][0] = this.screenSize[0][0] * percentages[scenery][i << 1] / 100;
                }

                if (percentages[scenery][(i << 1) + 1] > -1) {
                    this.cardPos[i][1] = this.screenSize[0][1] * percentages[scenery][(i << 1) + 1] / 100;
                }
            }
        }

        // Every anchor is set to the current screen position, with no exception for any scene.
        for (i = 0; i < this.anchors.length; ++i) {
            this.anchors[i][0] = this.screenSize[0][0];
            this.anchors[i][1] = this.screenSize[0][1];
        }

        // Layer positions are kept in scene 35 of kind 5, where scrollLayers moves them
        // vertically.
        for (i = 0; i < this.layerPos.length; ++i) {
            if (this.sceneKind != 5 || this.sceneId != 35) {
                this.layerPos[i][0] = this.screenSize[0][0];
                this.layerPos[i][1] = this.screenSize[0][1];
            }
        }

    }

    // Each particle holds x, y, dx, dy, ddx, ddy, respawn delay and an alive flag.
    private void spawnParticles(int kind) {
        int i;
        // Kind -1 drops the effect entirely, and updateParticles then does nothing until a new
        // spawn.
        if (kind == -1) {
            this.effectAnim = null;
            this.particles = (int[][]) null;
        } else {
            // An existing effectAnim is reused, and its cells are rebuilt below.
            if (this.effectAnim == null) {
                this.effectAnim = new Animation();
            }

            switch (kind) {
                case 0:
                    // Kind 0 gives 100 particles over a band 480 wide that starts 120 left of the
                    // screen position, all moving up and to the left. A particle starts alive only
                    // when randomBelow(10) is below 3; the rest wait for their countdown.
                    this.particleCount = 100;
                    this.particles = new int[this.particleCount][8];

                    for (i = 0; i < this.particles.length; ++i) {
                        this.particles[i][0] = this.screenSize[0][0] + randomBelow(480) - 120;
                        this.particles[i][1] = this.screenSize[0][1] + randomBelow(320) + 6;
                        this.particles[i][2] = -(randomBelow(2) + 1);
                        this.particles[i][3] = -(randomBelow(5 * 2) + 1);
                        this.particles[i][4] = 0;
                        this.particles[i][5] = 0;
                        this.particles[i][6] = jitter(10) + 1;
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
                        this.particles[i][0] = this.effectAnim.baseX + this.screenSize[0][0] + randomBelow(480) - 120;
                        this.particles[i][1] = this.screenSize[0][1] + randomBelow(320);
                        this.particles[i][2] = jitter(3);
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
                        this.particles[i][0] = this.screenSize[0][0] + randomBelow(240);
                        this.particles[i][1] = this.screenSize[0][1] + randomBelow(320) + 6;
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
            this.effectAnim.cells = new int[this.particleCount][13 + 1];

            for (i = 0; i < this.particles.length; ++i) {
                // Only particles that start alive get an actor now. The others are set up when
                // they respawn in updateParticles, and kind 3 gets no actor here.
                if (this.particles[i][7] > 0) {
                    if (kind == 2) {
                        initActor(this.effectAnim.cells[i], 40, this.particles[i][0], this.particles[i][1], 1, 1, 1, 14, -1, 1, 0, -1, 1, 1);
                    } else if (kind == 1) {
                        if (this.vars[11] == 0) {
                            initActor(this.effectAnim.cells[i], 40, this.particles[i][0], this.particles[i][1], 1, 1, 1, 15 + randomBelow(2), -1, 1, 0, -1, 1, 1);
                        } else {
                            initActor(this.effectAnim.cells[i], 40, this.particles[i][0], this.particles[i][1], 1, 1, 1, 38 + randomBelow(2), -1, 1, 0, -1, 1, 1);
                        }
                    } else if (kind == 0) {
                        initActor(this.effectAnim.cells[i], 40, this.particles[i][0], this.particles[i][1], 1, 1, 1, 40 + randomBelow(2), -1, 1, 0, -1, 1, 1);
                    }
                }
            }
        }

    }

    /**
     * kind must match the one given to spawnParticles, because it picks the respawn rules.
     */
    private void updateParticles(int kind) {
        if (this.effectAnim != null && this.particles != null) {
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
                    this.effectAnim.cells[i][5] = this.particles[i][0];
                    this.effectAnim.cells[i][6] = this.particles[i][1];
                    // A particle dies once it goes past the screen position by 120 on the left, 20
                    // at the top, 380 on the right or 340 at the bottom. It then waits 1 to 10
                    // update calls, counted by randomBelow(10)+1. Its actor is re-initialised with
                    // 0 in the seventh argument, where spawns pass 1.
                    if (this.particles[i][0] <= this.screenSize[0][0] - 120 || this.particles[i][1] <= this.screenSize[0][1] - 20
                            || this.particles[i][0] >= this.screenSize[0][0] + 240 + 120 + 20 || this.particles[i][1] >= this.screenSize[0][1] + 320 + 20) {
                        this.particles[i][6] = randomBelow(10) + 1;
                        this.particles[i][7] = 0;
                        initActor(this.effectAnim.cells[i], 40, this.particles[i][0], this.particles[i][1], 1, 1, 0, 14, -1, 1, 0, -1, 1, 1);
                    }
                } else if (this.particles[i][6] > 0) {
                    --this.particles[i][6];
                    // When the countdown ends, the particle is marked alive and gets a new
                    // position and motion for its kind, then a new actor.
                    if (this.particles[i][6] <= 0) {
                        this.particles[i][7] = 1;
                        if (kind == 2) {
                            this.particles[i][0] = this.screenSize[0][0] + randomBelow(240);
                            this.particles[i][1] = this.screenSize[0][1] + randomBelow(320) + 6;
                            this.particles[i][2] = -(randomBelow(6) + 1);
                            this.particles[i][3] = -(randomBelow(4) + 1);
                            this.particles[i][4] = -(randomBelow(3) + 1);
                            this.particles[i][5] = -randomBelow(2);
                            this.particles[i][6] = jitter(10) + 1;
                        } else if (kind == 1) {
                            this.particles[i][0] = this.screenSize[0][0] + randomBelow(480) - 120;
                            this.particles[i][1] = this.screenSize[0][1] + randomBelow(320);
                            this.particles[i][2] = jitter(3);
                            this.particles[i][3] = randomBelow(4) + 1;
                            this.particles[i][4] = 0;
                            this.particles[i][5] = 0;
                            this.particles[i][6] = randomBelow(10) + 1;
                        } else if (kind == 0) {
                            this.particles[i][0] = this.screenSize[0][0] + randomBelow(480) - 120;
                            this.particles[i][1] = this.screenSize[0][1] + randomBelow(320) + 6;
                            this.particles[i][2] = -(randomBelow(3) + 1);
                            this.particles[i][3] = -(randomBelow(4) + 1);
                            this.particles[i][4] = 0;
                            this.particles[i][5] = 0;
                            this.particles[i][6] = jitter(10) + 1;
                        }

                        // Respawned actors pass 0 in the tenth argument, except kind 1 with
                        // vars[11] set, which keeps 1 as at spawn time.
                        if (kind == 2) {
                            initActor(this.effectAnim.cells[i], 40, this.particles[i][0], this.particles[i][1], 1, 1, 1, 14, -1, 0, 0, -1, 1, 1);
                        } else if (kind == 1) {
                            if (this.vars[11] == 0) {
                                initActor(this.effectAnim.cells[i], 40, this.particles[i][0], this.particles[i][1], 1, 1, 1, 15 + randomBelow(2), -1, 0, 0, -1, 1, 1);
                            } else {
                                initActor(this.effectAnim.cells[i], 40, this.particles[i][0], this.particles[i][1], 1, 1, 1, 38 + randomBelow(2), -1, 1, 0, -1, 1, 1);
                            }
                        } else if (kind == 0) {
                            initActor(this.effectAnim.cells[i], 40, this.particles[i][0], this.particles[i][1], 1, 1, 1, 40 + randomBelow(2), -1, 0, 0, -1, 1, 1);
                        }
                    }
                }
            }
        }

    }
}
