/*
 * Builds and tears down the pieces of a stage. spawnUnits turns the flat spawnTable into Unit
 * objects, puts them on routes and registers them in slots. loadMapData parses a map resource into
 * a tile grid, grouped coordinate triples and scenery animations. loadStageImages and
 * releaseStageImages manage per-stage image arrays, which they publish through imageTable. The two
 * draw methods render an actor's frameData relative to cameraOffset, and updateStateMachine runs
 * once per tick: it switches on states[0] to run multi-tick loading and teardown sequences,
 * in-play actions and scripted transitions.
 */
package dalvizo;

import game.Animation;
import game.GameConstants;
import game.Unit;
import game.Util;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The tables used below without a declaration here (spawnTable, routeTable, counters, states and
 * the others) are inherited, so every method in this class reads and writes the same shared stage
 * state.
 */
public class Assets extends FrameData {
    /**
     * Both draw methods forward their line and sprite calls to this canvas.
     */
    private GameCanvas host = null;
    /**
     * When set, updateStateMachine skips the state-flag update, input dispatch and all of state
     * 7's per-tick work, but states 1, 2, 4, 13 and 15 still advance.
     */
    public boolean paused = false;
    public int level = 0;
    /**
     * Read only in state 7 substate 18, where a value of 1 restarts that substate's phase 1 and is
     * then reset to 0.
     */
    private int lives = 0;
    public Image[] frameImages = new Image[6];

    /**
     * Walks spawnTable in records of spawnStride ints: entry+0 is the unit type, entry+1 the count
     * and entry+3 a value compared against that count. Slots are numbered across all spawning
     * records in order, one per count, whether or not a unit is built. For example, spawning
     * records with counts 2 and 3 use slots 0–1 and 2–4.
     */
    private void spawnUnits() {
        if (spawnTable.length <= 0) {
            return;
        }
        int slot = 0;
        for (int entry = 0; entry < spawnTable.length; entry += spawnStride) {
            // Records whose type is below 13 are skipped entirely and consume no slot numbers.
            if (spawnTable[entry] >= 13) {
                int count = 0;
                while (count < spawnTable[entry + 1]) {
                    // An occupied slot is left alone, but the slot number still advances, so later
                    // units keep their fixed positions.
                    if (findUnit(slot) == null) {
                        // The type's images are requested before the creation check below, so they
                        // load even when that record builds nothing.
                        loadImages(unitTypes[spawnTable[entry]]);
                        // A unit is built only while entry+3 is smaller than the count; otherwise
                        // the record still reserves its slots.
                        if (spawnTable[entry + 3] < spawnTable[entry + 1]) {
                            Unit unit = new Unit();
                            unit.attributes = new short[20];
                            unit.flags = new boolean[20];
                            unit.type = spawnTable[entry];
                            unit.actions[0] = 3;
                            unit.params[2] = randomBelow(20);
                            unit.spriteIndex = unitSpriteIndex[unit.type];
                            unit.imageIndex = unitTypes[unit.type];
                            // params[4] selects which of the stage's route lists is used: list 2
                            // with direction 1 for types 13–18, list 1 with direction -1 for
                            // 34–37, and list 0 with the direction untouched for the rest.
                            if (spawnTable[entry] >= 13 && spawnTable[entry] <= 18) {
                                unit.params[4] = 2;
                                unit.direction = 1;
                            } else if (spawnTable[entry] >= 34 && spawnTable[entry] <= 37) {
                                unit.params[4] = 1;
                                unit.direction = -1;
                            } else {
                                unit.params[4] = 0;
                            }
                            // A random route id from the selected list becomes both params[6] and
                            // params[7], so the two start equal.
                            unit.params[6] = unit.params[7] = (short) routeTable[stageIndex][unit.params[4]][randomBelow(routeTable[stageIndex][unit.params[4]].length)];
                            if (unit.type >= 30 && unit.type <= 33) {
                                // unit.mode is read here before it is set to 2 below, so this call
                                // gets the value a new Unit starts with. The sixth-from-last
                                // argument steps by two per type: 30 gives 6, 31 gives 8, 32 gives
                                // 10 and 33 gives 12.
                                setQuad(unit.tileMap[13], 30, 0, 0, unit.mode, 1, 1, 6 + (unit.type - 30) * 2, -1, 0, 0, -1, 1, 1);
                            }
                            // Both stat slots start from the same value, computed from the type
                            // and the record's count.
                            unit.stats[0] = unit.stats[1] = calcUnitStat(unit.type, spawnTable[entry + 1]);
                            // areaSizes holds pairs for each area: the even entry is scaled by
                            // cellWidth and the odd one by cellHeight, and a 60-pixel margin is
                            // taken from each side. For a 10 by 8 area with 20-pixel cells, the
                            // arguments are 60, 100, 80, 40.
                            Animation.setArea(unit.bounds, 60, areaSizes[areaIndex[stageIndex][unit.params[7]] * 2 + 1] * cellHeight - 60,
                                    areaSizes[areaIndex[stageIndex][unit.params[7]] * 2] * cellWidth - 120, areaSizes[areaIndex[stageIndex][unit.params[7]] * 2 + 1] * cellHeight - 120);
                            unit.mode = 2;
                            unit.active = true;
                            unit.visible = true;

                            // position of the chosen route within the stage's route list
                            int routeSlot = 0;
                            // The route was drawn from this same list, so a match always exists.
                            // If the id appears more than once, the last position wins.
                            for (int idx = 0; idx < routeTable[stageIndex][unit.params[4]].length; idx++) {
                                if (routeTable[stageIndex][unit.params[4]][idx] == unit.params[7]) {
                                    routeSlot = idx;
                                }
                            }
                            unit.flags[2] = true;
                            // Reset for every unit built, so only the most recently spawned unit
                            // of types 34–37 keeps part entries.
                            partHealth = new int[0];
                            if (unit.type >= 34 && unit.type <= 37) {
                                // spawnCoords holds one tile pair per route position, scaled by
                                // the same 20 pixels per tile that loadMapData uses, with y placed
                                // one tile lower. Coordinates (3, 5) give (60, 120).
                                Animation.setPosition(unit, spawnCoords[stageIndex][unit.params[4]][routeSlot * 2] * 20, spawnCoords[stageIndex][unit.params[4]][routeSlot * 2 + 1] * 20 + 20, 0);
                                if (unit.type >= 34 && unit.type <= 37) {
                                    System.gc();
                                    // bossParts lists three ints per part, and partHealth stores
                                    // two per part: a quarter of stats[1] and the unit type. Nine
                                    // entries give three parts and an array of six.
                                    partHealth = new int[bossParts[unit.type - 34].length / 3 * 2];
                                    for (int part = 0; part < bossParts[unit.type - 34].length; part += 3) {
                                        partHealth[part / 3 * 2] = unit.stats[1] / 4;
                                        partHealth[part / 3 * 2 + 1] = unit.type;
                                    }
                                }
                            } else if (unit.type >= 13 && unit.type <= 18) {
                                // Same placement as above, with a random horizontal spread added
                                // on x.
                                Animation.setPosition(unit, spawnCoords[stageIndex][unit.params[4]][routeSlot * 2] * 20 + spreadOffset(100),
                                        spawnCoords[stageIndex][unit.params[4]][routeSlot * 2 + 1] * 20 + 20, 0);
                            } else {
                                // Other types start near the middle of their route's area,
                                // computed with a one-bit right shift, plus a random spread on
                                // each axis.
                                Animation.setPosition(unit, (areaSizes[areaIndex[stageIndex][unit.params[7]] * 2] * cellWidth >> 1) + spreadOffset(60),
                                        (areaSizes[areaIndex[stageIndex][unit.params[7]] * 2 + 1] * cellWidth >> 1) + spreadOffset(100), 0);
                            }
                            if (unit.type >= 5 && unit.type <= 39) {
                                // There is one frameData entry per frameConfig set, but only sets
                                // that findFrameSlot finds in unitFrameSets[type] get rows:
                                // frameConfig[set][1] times frameConfig[set][9] rows of 19 ints.
                                // Sets that are not listed stay null, and drawHitboxes skips them.
                                unit.frameData = new int[frameConfig.length][][];
                                unit.frameFlags = new byte[frameConfig.length];
                                for (int set = 0; set < unit.frameData.length; set++) {
                                    if (findFrameSlot((byte) set, unitFrameSets[unit.type]) >= 0) {
                                        unit.frameData[set] = new int[frameConfig[set][1] * frameConfig[set][9]][19];
                                    }
                                }
                            }
                            // Runs after frameData exists and before any effect is applied.
                            initUnit(unit);
                            // Each applyEffect call takes its effect from effectId with
                            // effectPending raised, so both fields are set again before every
                            // call. Types 26 and 29 get two and three effects in sequence.
                            if (unit.type == 26) {
                                unit.effectId = 59;
                                unit.effectPending = true;
                                applyEffect(unit);
                                unit.effectId = 60;
                                unit.effectPending = true;
                                applyEffect(unit);
                            } else if (unit.type == 27) {
                                unit.effectId = 59;
                                unit.effectPending = true;
                                applyEffect(unit);
                            } else if (unit.type == 28) {
                                unit.effectId = 59;
                                unit.effectPending = true;
                                applyEffect(unit);
                            } else if (unit.type == 29) {
                                unit.effectId = 59;
                                unit.effectPending = true;
                                applyEffect(unit);
                                unit.effectId = 60;
                                unit.effectPending = true;
                                applyEffect(unit);
                                unit.effectId = 61;
                                unit.effectPending = true;
                                applyEffect(unit);
                            }
                            reseedRandom(unit);
                            // The unit enters the game only here, in the slot counted above.
                            registerUnit(unit, slot);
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
        byte layerCount = -1;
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
            byte layerTotal = (byte) (int) bytesToLong(fieldBytes);
            stream.read(fieldBytes);
            int tilesX = (int) bytesToLong(fieldBytes);
            stream.read(fieldBytes);
            int tilesY = (int) bytesToLong(fieldBytes);
            // Each tile is 20 pixels, matching the scaling spawnUnits and the scenery code apply
            // to tile coordinates.
            mapPixelHeight = tilesY * 20;
            mapPixelWidth = tilesX * 20;
            mapPixelWidth = tilesX * 20;
            mapPixelHeight = tilesY * 20;
            // Group arrays are sized per map from the tables above and filled group by group as
            // layers of types 1, 2 and 4 appear. There is a single tile grid of tilesX by tilesY.
            dataTwo = new short[dataTwoCounts[mapId]][];
            dataOne = new short[dataOneCounts[mapId]][];
            tileLayers = new short[1][tilesX][tilesY];
            dataFour = new short[dataFourCounts[mapId]][];
            groupTableB = new int[dataFourCounts[mapId]][2];
            groupTableA = new int[dataTwoCounts[mapId]][2];
            groupTableC = new int[dataOneCounts[mapId]][2];
            cameraOffset = new int[1][2];
            // Shared animation and map state are reset before any layer is read, so a map load
            // always starts from empty.
            Animation.activeCount = 0;
            resetMapState();
            // Reads alternate between the DataInputStream and the raw stream; DataInputStream adds
            // no buffering, so both consume the same bytes in order.
            resourceAsStream.read(fieldBytes);
            // next is a one-field lookahead: a value below -1 marks a layer header, and a
            // non-negative value is the x of the next entry.
            short next = (short) (int) bytesToLong(fieldBytes);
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
                    next = (short) (int) bytesToLong(fieldBytes);
                    // Types 1, 2 and 4 open the next group with three shorts per entry, and type 3
                    // only counts tile layers. Type 5 fills sceneryFront the first time and
                    // sceneryBack the second; a third scenery layer allocates nothing.
                    switch (layerType) {
                        case 1:
                            groupOne++;
                            dataOne[groupOne] = new short[entryCount * 3];
                            break;
                        case 2:
                            groupTwo++;
                            dataTwo[groupTwo] = new short[entryCount * 3];
                            break;
                        case 3:
                            layerCount++;
                            break;
                        case 4:
                            // Maps whose dataFourCounts entry is 0 allocate no group, but the
                            // entries below are still read, so the stream stays aligned.
                            if (dataFour.length > 0) {
                                groupFour++;
                                dataFour[groupFour] = new short[entryCount * 3];
                            }
                            break;
                        case 5:
                            sceneryLayer++;
                            if (sceneryLayer == 1) {
                                sceneryFront = new Animation[entryCount];
                            } else if (sceneryLayer == 2) {
                                sceneryBack = new Animation[entryCount];
                            }
                            break;
                        default:
                            break;
                    }
                    // entries are (x, y, value) triples until a negative x ends the layer
                    for (; next >= 0; next = (short) (int) bytesToLong(fieldBytes)) {
                        short tileX = next;
                        resourceAsStream.read(fieldBytes);
                        short tileY = (short) (int) bytesToLong(fieldBytes);
                        // Every case reads its 4-byte value, even when it is discarded, so the
                        // next x field is always at the right offset.
                        switch (layerType) {
                            case 0:
                                resourceAsStream.read(valueBytes);
                                break;
                            case 1:
                                resourceAsStream.read(valueBytes);
                                dataOne[groupOne][index++] = tileX;
                                dataOne[groupOne][index++] = tileY;
                                dataOne[groupOne][index++] = (short) (int) bytesToLong(valueBytes);
                                break;
                            case 2:
                                resourceAsStream.read(valueBytes);
                                dataTwo[groupTwo][index++] = tileX;
                                dataTwo[groupTwo][index++] = tileY;
                                dataTwo[groupTwo][index++] = (short) (int) bytesToLong(valueBytes);
                                break;
                            case 3:
                                resourceAsStream.read(valueBytes);
                                // Type 3 writes straight into the grid, so its coordinates must
                                // fall within tilesX and tilesY.
                                tileLayers[0][tileX][tileY] = (short) (int) bytesToLong(valueBytes);
                                break;
                            case 4:
                                resourceAsStream.read(valueBytes);
                                if (dataFour.length > 0) {
                                    dataFour[groupFour][index++] = tileX;
                                    dataFour[groupFour][index++] = tileY;
                                    dataFour[groupFour][index++] = (short) (int) bytesToLong(valueBytes);
                                }
                                break;
                            case 5: {
                                resourceAsStream.read(valueBytes);
                                int value = (int) bytesToLong(valueBytes);
                                if (sceneryLayer == 1) {
                                    sceneryFront[index] = new Animation();
                                    sceneryFront[index].spriteIndex = sceneryStage + 49;
                                    sceneryFront[index].imageIndex = sceneryStage + 49;
                                    // The value's upper bits, above the low three, select the
                                    // scenery type, and sceneryStates maps that type to a starting
                                    // state. A value of 42 gives type 5.
                                    sceneryFront[index].type = value >> 3;
                                    sceneryFront[index].x = tileX * 20;
                                    sceneryFront[index].y = tileY * 20;
                                    Animation.changeState(sceneryFront[index], (byte) sceneryStates[sceneryStage][value >> 3]);
                                } else if (sceneryLayer == 2) {
                                    sceneryBack[index] = new Animation();
                                    sceneryBack[index].spriteIndex = sceneryStage + 49;
                                    sceneryBack[index].imageIndex = sceneryStage + 49;
                                    sceneryBack[index].type = value >> 3;
                                    sceneryBack[index].x = tileX * 20;
                                    sceneryBack[index].y = tileY * 20;
                                    Animation.changeState(sceneryBack[index], (byte) sceneryStates[sceneryStage][value >> 3]);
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
        if (stageImages[stageId] == null || stageImages[stageId].length <= 0) {
            stageImages[stageId] = new Image[imageCounts[stageId]];
        }
        try {
            String path = new StringBuffer().append("/data/img/s").append(stageId).append(".mid").toString();
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
            stream.skip(4L);
            // image bytes are XOR-masked with this value
            int mask = stream.readInt();
            for (int slot = 0; slot < imageSlots[stageId].length; slot++) {
                if (stageImages[stageId][imageSlots[stageId][slot]] == null) {
                    // Each image is a 4-byte length followed by that many masked bytes.
                    int length = stream.readInt();
                    byte[] data = new byte[length];
                    for (int pos = 0; pos < length; pos++) {
                        data[pos] = (byte) (stream.readByte() ^ mask);
                    }
                    stageImages[stageId][imageSlots[stageId][slot]] = Util.createImage(data, 0);
                }
            }
            // Published at stageId + 49, the same index scheme scenery animations use for their
            // sprite and image index.
            imageTable[stageId + 49] = stageImages[stageId];
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("stageId = ").append(stageId).toString());
        }
    }

    /**
     * Drops both references to the stage's images, so the next loadStageImages call allocates a
     * new array.
     */
    private void releaseStageImages(int stageId) {
        imageTable[stageId + 49] = null;
        stageImages[stageId] = null;
    }

    /**
     * Draws a line from (x0, y0) along (dx, dy) out to a screen edge. When |dx| >= |dy|, x ends
     * 240 pixels from the camera x in dx's direction and y follows the slope with integer
     * division. With camera x 0, x0 100, y0 50, dx 20 and dy 10, the end is (240, 120).
     */
    public void drawAimLine(int x0, int y0, int dx, int dy, int hitAlpha) {
        setAimVector((long) dx, (long) dy, (long) maxVelocityLimit);

        int ex = 1;
        // If dx and dy are both zero, the first branch runs and ey keeps this starting value of 1.
        int ey = 1;
        int signX = signum(dx);
        int signY = signum(dy);
        isqrt((long) (dx * dx + dy * dy));
        int sx = 0;
        int sy = 0;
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

        // sx and sy stay 0, so the line starts at (x0, y0). The fifth argument carries the colour
        // drawHitboxes chooses.
        host.drawLine(x0 + sx, y0 + sy, ex, ey, hitAlpha, cameraOffset[0][0], cameraOffset[0][1]);
    }

    /**
     * Draws every live row (state[0] > 0) of the actor's frameData. Sets 0–20 are drawn as lines
     * through (state[1], state[2]) and (state[3], state[4]), extended by drawAimLine to the screen
     * edge. Other sets are drawn as sprites, whose frame is looked up from the type in state[11]
     * and the indices in state[7] and state[6].
     */
    public void drawHitboxes(Animation actor) {
        int color = 0;

        for (int i = 0; i < actor.frameData.length; i++) {
            if (actor.frameData[i] != null) {
                for (int j = 0; j < actor.frameData[i].length; j++) {
                    int[] state = actor.frameData[i][j];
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
                            int frame = frameIndex[type][state[7]][state[6]][1];
                            host.drawSprites(imageTable[type], spriteTable[type][frame], state[3], state[4], 1, frameSetTable[type], state[5], cameraOffset[0][0], cameraOffset[0][1]);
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
        if (!paused && states[0] == 7) {
            updateStateFlags();
        }

        if (!paused) {
            dispatchInput(lastKeyCode);
        }

        switch (states[0]) {
            case 1:
                // The step counter climbs to the fixed target of 50, with handleStep given 49. The
                // transition happens once the counter has reached 50 and counters[0] has reached
                // the last statusTable index.
                stepCounters[1] = 50;
                if (stepCounters[0] < stepCounters[1] - 0) stepCounters[0] += 1;
                handleStep(stepCounters[0], stepCounters[1] - 1);

                if (stepCounters[0] != stepCounters[1] - 1 && stepCounters[0] >= stepCounters[1] && counters[0] >= statusTable.length - 1) {
                    // The task tables are read only once and kept across later passes.
                    if (allTasks == null) allTasks = readIntTable3D(openResource("/data/array/alltasks.mid"));
                    if (emgTasks == null) emgTasks = readIntTable3D(openResource("/data/array/emgtasks.mid"));

                    // Replaces all counters with a fresh 100-int array, so every earlier counter
                    // value is lost; counters[69] is therefore set afterwards.
                    counters = new int[100];
                    loadGameData();
                    loadImages(48);
                    loadImages(47);

                    loadGameData();
                    // keyStates[0] selects which of the two calcCost modes runs.
                    if (keyStates[0] == 0) {
                        calcCost(0, costParam);
                    } else {
                        calcCost(1, costParam);
                    }

                    setState(states, 4);
                    setState(subStates, 0);
                    // Both step counters are 5, so state 4 starts in its finished branch and skips
                    // the teardown steps.
                    stepCounters[0] = 5;
                    stepCounters[1] = 5;
                    setQuad(focusActor.tileMap[4], 48, 0, 0, 1, 0, 1, 1, -1, 0, 1, -1, 0, 0);
                    setQuad(focusActor.tileMap[5], 48, 120, 287, 1, 0, 1, 0, -1, 0, 0, -1, 0, 0);
                    // Starts counters[69] somewhere from 7 upward, depending on randomBelow(7).
                    counters[69] = 7 + randomBelow(7);
                    stepCounters[0] = 5;
                }

                break;
            case 2:
                stepCounters[1] = 30;
                // Receives the counter before it is incremented. After the tick that moves it to
                // 30, the stage stats are finalised and play begins in state 7.
                handleTransitionStep(stepCounters[0], stepCounters[1]);
                if (stepCounters[0] < stepCounters[1]) stepCounters[0] += 1;
                if (stepCounters[0] >= stepCounters[1]) {
                    applyPlayerStats();
                    computeMaxStamina();
                    applyEquipment();
                    reseedRandom(player);

                    setState(states, 7);
                    stepCounters[0] = 0;
                    // The stage sound is reloaded only when hasChanged is set, and the flag is
                    // cleared so this happens once.
                    if (hasChanged) {
                        loadSound(soundIds[stageIndex], -1, 0);
                        hasChanged = false;
                    }
                }
                break;
            case 4:
                if (stepCounters[0] >= stepCounters[1]) {
                    // The cooldown toggles between 1 and 0 and is tested before it changes, so
                    // applyAction runs at most every other tick, and only while counters[17] is at
                    // least counters[18].
                    if (spawnCooldown == 0 && counters[17] >= counters[18]) {
                        applyAction(lastKeyCode);
                    }

                    if (spawnCooldown > 0) {
                        spawnCooldown--;
                    } else {
                        spawnCooldown = 1;
                    }
                } else if (stepCounters[0] < stepCounters[1]) {
                    // The teardown runs one numbered step per tick in substate 0, from 1 through
                    // 5.
                    stepCounters[0] += 1;

                    switch (subStates[0]) {
                        case 0:
                            if (stepCounters[0] == 1) {
                                releaseSound(0);
                                releaseSound(45);
                                releaseSound(46);
                                releaseSound(56);
                                // stageIndex is passed through soundTable to choose which stage
                                // image set is released.
                                releaseStageImages(soundTable[stageIndex]);
                                releaseSound(40);
                                releaseSound(42);

                                clearAllSlots();
                                clearSlots(1);

                                menuItems = null;
                                player = null;
                            } else if (stepCounters[0] == 2) {
                                mapNames = null;
                                // Clears the map arrays loadMapData filled and empties spawnTable,
                                // so a later spawnUnits call returns at once until both are
                                // rebuilt.
                                spawnTable = new int[0];
                                dataTwo = (short[][]) null;
                                dataOne = (short[][]) null;
                                tileLayers = (short[][][]) null;
                                dataFour = (short[][]) null;
                                groupTableA = (int[][]) null;
                                groupTableC = (int[][]) null;
                                cameraOffset = (int[][]) null;
                                lastPath = null;
                                player = null;
                            } else if (stepCounters[0] == 3) {
                                // nothing to do in this step
                            } else if (stepCounters[0] == 4) {
                                // Releases by the same unitTypes values that spawnUnits passes to
                                // loadImages.
                                releaseSound(unitTypes[13]);
                                releaseSound(unitTypes[15]);
                                releaseSound(unitTypes[17]);
                                releaseSound(unitTypes[19]);
                                releaseSound(unitTypes[22]);
                                releaseSound(unitTypes[25]);
                                releaseSound(unitTypes[30]);
                                releaseSound(unitTypes[34]);
                            } else if (stepCounters[0] == 5) {
                                // Reloads the shared images and game data and reruns calcCost, as
                                // state 1 does before entering this state.
                                loadImages(48);
                                loadImages(47);
                                loadGameData();

                                if (keyStates[0] == 0) {
                                    calcCost(0, costParam);
                                } else {
                                    calcCost(1, costParam);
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
                    switch (subStates[0]) {
                        case 18:
                            // A lives value of 1 restarts this substate in phase 1 and clears
                            // lives, so the restart happens once.
                            if (lives == 1) {
                                setState(subStates, 18);
                                phase = 1;
                                lives = 0;
                            }

                            if (phase == 1) {
                                // Phase 1 lasts 15 ticks. On its first tick the sounds are
                                // unloaded and the sound at soundIds[13] is loaded.
                                counters[16] = 15;
                                if (counters[15] == 0) {
                                    unloadSounds();
                                    loadSound(soundIds[13], 1, 1);
                                }

                                if (counters[15] < counters[16]) {
                                    counters[15] += 1;
                                } else {
                                    // After the count, control passes to substate 38 in phase 2
                                    // with the cursor values reset.
                                    setState(subStates, 38);
                                    counters[15] = 0;
                                    phase = 2;
                                    menuCursors[0] = 0x78;
                                    menuCursors[1] = 0xa0;
                                    menuCursors[2] = 0xf0;
                                    menuCursors[3] = 0x3c;
                                    menuCursors[4] = 0;
                                    menuCursors[5] = 0;
                                }
                            } else if (phase == 2) {
                                // menuCursors[4] grows by 30 until it passes [2], then [5] by 15
                                // until it passes [3]. From 0, [4] ends at 270 after 9 ticks and
                                // [5] at 75 after 5 more.
                                if (menuCursors[4] <= menuCursors[2]) {
                                    menuCursors[4] += 0x1e;
                                } else if (menuCursors[5] <= menuCursors[3]) {
                                    menuCursors[5] += 0xf;
                                }
                            }

                            updateOverlay();
                            break;
                        default:
                            // Same every-other-tick action gating as in state 4.
                            if (spawnCooldown == 0 && counters[17] >= counters[18]) {
                                applyAction(lastKeyCode);
                            }

                            if (spawnCooldown > 0) {
                                spawnCooldown--;
                            } else {
                                spawnCooldown = 1;
                            }

                            // scroll the message text to the left and wrap it around
                            if (currentMessage != null) {
                                // counters[60] moves 3 pixels left per tick until the whole
                                // message has scrolled past its own width, then restarts at 246.
                                if (counters[60] > -GameConstants.smallFont.stringWidth(currentMessage)) {
                                    counters[60] -= 3;
                                } else {
                                    counters[60] = 0xf6;
                                }
                            }

                            if (subStates[0] == 38) {
                                // Phase 1 here lasts 10 ticks and loads the sound without
                                // unloading the others first. When reached from substate 18, phase
                                // is already 2, so only the growth steps run.
                                if (phase == 1) {
                                    counters[16] = 10;
                                    if (counters[15] == 0) {
                                        loadSound(soundIds[13], 1, 1);
                                    }

                                    if (counters[15] < counters[16]) {
                                        counters[15] += 1;
                                    } else {
                                        counters[15] = 0;
                                        phase = 2;
                                        menuCursors[0] = 0x78;
                                        menuCursors[1] = 0xa0;
                                        menuCursors[2] = 0xf0;
                                        menuCursors[3] = 0x3c;
                                        menuCursors[4] = 0;
                                        menuCursors[5] = 0;
                                    }
                                } else if (phase == 2) {
                                    if (menuCursors[4] <= menuCursors[2]) {
                                        menuCursors[4] += 0x1e;
                                    } else if (menuCursors[5] <= menuCursors[3]) {
                                        menuCursors[5] += 0xf;
                                    }
                                }
                            } else if (subStates[0] == 42) {
                                // Phase 0 sets the cursors once, with menuCursors[5] at 320. Phase
                                // 1 then lowers it by 10 per tick to [3], taking 32 ticks, clamps
                                // it and saves exactly once on entering phase 2.
                                if (phase == 0) {
                                    menuCursors[0] = 0x78;
                                    menuCursors[1] = 0xa0;
                                    menuCursors[2] = 0xf0;
                                    menuCursors[3] = 0;
                                    menuCursors[4] = 0xf0;
                                    menuCursors[5] = 0x140;
                                    phase = 1;
                                } else if (phase == 1) {
                                    if (menuCursors[5] > menuCursors[3]) {
                                        menuCursors[5] -= 10;
                                    }

                                    if (menuCursors[5] <= menuCursors[3]) {
                                        menuCursors[5] = menuCursors[3];
                                        phase = 2;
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
                if (subStates[0] == 18) {
                    // counters[72] gives the swing direction: 1 moves counters[71] left by 15 down
                    // to a clamp at -150 and flips to 2, and 2 moves it right to a clamp at 305
                    // and flips back to 1.
                    if (counters[72] == 1) {
                        if (counters[71] > -150) {
                            counters[71] -= 15;
                            if (counters[71] <= -150) {
                                counters[71] = -150;
                                counters[72] = 2;
                            }
                        }
                    } else if (counters[72] == 2 && counters[71] < 0x131) {
                        counters[71] += 15;
                        if (counters[71] >= 0x131) {
                            counters[71] = 0x131;
                            counters[72] = 1;
                        }
                    }

                    // counters[69] advances through frameSequences[counters[70]] when counters[71]
                    // sits at 305. Once the sequence is finished, state 13 returns to state 2, and
                    // state 15 saves and moves to state 22.
                    if (counters[71] == 0x131) {
                        if (counters[69] < frameSequences[counters[70]].length - 1) {
                            counters[69] = counters[69] + 1;
                        } else if (states[0] == 13) {
                            setState(states, 2);
                            setState(subStates, 18);
                        } else if (states[0] == 15) {
                            counters[73] = 1;
                            stepCounters[0] = 0;
                            savePlayerData();
                            setState(subStates, 18);
                            setState(states, 22);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
