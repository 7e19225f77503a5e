#!/usr/bin/env python3
"""Makes the game's placeholder content under src/main/resources: plain one-colour PNG images,
short valid MIDI tunes, and the data tables, animations and maps in the binary formats that the
game's readers (game.SpriteDrawer, the loaders in dalvizo.Assets) parse. It is a plain placeholder
world: one village and three task areas (stages 1 and 3, three rooms each, and stage 2, two rooms), blank art, and just the rows the code reads.
Run from the project's root: python3 tools/gen_content.py
"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def out(path, data):
    path = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(w, h, rgb):
    """A plain one-colour w x h PNG."""
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def midi(notes):
    """A one-track MIDI file playing the given notes, a quarter note each."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20'
    for n in notes:
        track += bytes([0, 0x90, n, 96]) + bytes([0x60, 0x80, n, 0])
    track += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def h(n):
    return struct.pack('>h', n)


def short2d(rows):
    return h(len(rows)) + b''.join(h(len(r)) + b''.join(h(v) for v in r) for r in rows)


def short3d(t):
    return h(len(t)) + b''.join(short2d(rows) for rows in t)


def int2d(rows):
    return h(len(rows)) + b''.join(h(len(r)) + b''.join(struct.pack('>i', v) for v in r) for r in rows)


def int3d(t):
    return h(len(t)) + b''.join(int2d(rows) for rows in t)


def byte3d(t):
    return h(len(t)) + b''.join(h(len(rows)) + b''.join(h(len(r)) + bytes(v & 0xff for v in r) for r in rows) for rows in t)


def intarray(values):
    return h(len(values)) + b''.join(struct.pack('>i', v) for v in values)


def string(text):
    return bytes([len(text)]) + text.encode('utf-16-be')


def strings(texts):
    return h(len(texts)) + b''.join(string(t) for t in texts)


def strings2d(rows):
    return h(len(rows)) + b''.join(strings(r) for r in rows)


def logos():
    out('/logo/gameLogo.png', png(200, 120, (40, 80, 140)))
    out('/logo/soundAsk.png', png(240, 40, (90, 90, 90)))
    out('/logo/bg.png', png(240, 320, (30, 30, 60)))
    for i in range(6):
        out('/logo/logo%d.png' % i, png(40, 60, (120 + 20 * i, 100, 80)))
    out('/logo/logo51.png', png(40, 60, (160, 60, 60)))
    out('/logo/logo52.png', png(40, 60, (60, 160, 60)))
    out('/logo/exit.png', png(200, 120, (40, 40, 40)))
    for i in range(3):
        out('/data/img/grid_%d.png' % i, png(240, 320, (150 - 30 * i, 110, 70)))


def sounds():
    out('/logo/sound1.mid', midi([60, 64, 67, 72]))
    for i, name in enumerate(['0_village', '1_lake_forest', '2_valley', '3_hell_cliff', '4_inbattle_0',
                              '5_inbattle_1', '6_accomplished', '7_failed']):
        out('/data/snd/%s.mid' % name, midi([57 + i, 60 + i, 64 + i, 60 + i]))


SKINS = ["player", "b", "c", "d", "e",
         "enemy_a", "enemy_b", "enemy_c", "enemy_d", "enemy_e", "enemy_f", "enemy_g", "enemy_h",
         "boss_a0", "boss_a1", "boss_a2", "boss_a3", "boss_a4", "boss_a5",
         "boss_b0", "boss_b1", "boss_b2", "boss_b3", "boss_b4", "boss_b5",
         "boss_c0", "boss_c1", "boss_c2", "boss_c3", "boss_c4",
         "boss_d0", "boss_d12", "boss_d", "boss_d3",
         "boss_e0", "boss_e1", "boss_e2", "boss_e3",
         "boss_f0", "boss_f1",
         "eff", "eff01", "eff02", "eff03", "ui", "uis", "prop", "pre", "cover",
         "scene0", "scene1", "scene2", "scene3", "scene4", "scene5", "scene6", "npc", "npct"]
# image slots each skin's img_<n>.mid fills (Assets.loadImages); -1: the skin has no image file
IMAGE_SLOTS = [[0, 1], [-1], [-1], [-1], [-1], [0], [0], [0], [0], [0], [-1], [-1], [-1]] + [[0]] * 27 + \
    [[0, 1], [0], [0], [0], [0, 1], [0, 1], [0], list(range(7)), [0], [-1], [-1], [-1], [-1], [-1], [-1], [-1], [0], [0]]


def anim(skin, size, colour, frames, actions, big=None):
    """One skin: every module shows the one-colour image (the frames in big show a larger part of
    a larger image, such as a full-screen menu background), every frame is one part on its module,
    every action plays one frame endlessly (the player's action 0: three), and every frame has the same body and attack box
    around the unit's feet."""
    w, hgt = size
    big = big or {}
    image_size = (max([w] + [b[0] for b in big.values()]), max([hgt] + [b[1] for b in big.values()]))
    slots = [i for i in IMAGE_SLOTS[skin] if i >= 0]
    modules = [[i % max(1, len(slots)), 0, 0] + list(big.get(i, size)) for i in range(max(frames, len(slots)))]
    parts = [[[f % len(modules), 1, 0, 0, 0, 1, 0]] for f in range(frames)]
    box = [[-w // 2, -hgt, w // 2, 0] for _ in range(frames)]
    rows = [[[1, a % frames], [0, 0]] for a in range(actions)]
    if skin == 0:
        rows[0][:1] = [[1, 0]] * 3    # the bow shot's line runs frames 0..2 of the player's action 0
    name = '/data/anim/%s_' % SKINS[skin]
    out(name + 'module.mid', short2d(modules))
    out(name + 'frame.mid', short3d(parts))
    out(name + 'colli.mid', short2d(box))
    out(name + 'att.mid', short2d(box))
    out(name + 'action.mid', short3d(rows))
    if slots:
        image = png(image_size[0], image_size[1], colour)
        blob = b''.join(struct.pack('>i', len(image)) + image for _ in slots)
        out('/data/img/img_%d.mid' % skin, b'\0' * 4 + struct.pack('>i', 0) + blob)


# Task content: the chief's task board (NPC 56) and the tasks it hands out.
#
# Flow on a new game (Assets: updateSlotStates, confirmSelection, updateQuestProgress, the village
# set-up at room load):
#   tutorial phase 43=1: the board offers marker 100 = emgtasks tier 0 (training task, in stage
#   TRAINING_STAGE, where the tutorial script gives its lessons);
#   tutorial phase 43=2: marker 101 = emgtasks tier 1 (emergency task; clearing it unlocks star 1);
#   tutorial phase 43=3 (technician), then 43=0: the board opens star level 1 = alltasks tier 0.
# Then, on the chief's board (boardStarLevels[0]: star tiers 0..7), once every task of star tier
# t-1 is cleared, marker 100+t+1 offers emgtasks tier t+1, whose clearing opens star tier t.
# Clearing every task of star tier 7 (its last) the first time shows the ending (finishRound:
# state 15), then the village.
# Every task sends the player to stage TASK_STAGE, room ENTRY_ROOM, to kill COUNT units of
# TARGET_KIND and its boss (BOSS_KIND, spawnUnits: in room 1), and pays MONEY plus
# REWARD_COUNT of item REWARD_ITEM. The training task also counts one PARALYSING_KIND.
#
# Row layout (int[]): [0] cleared flag, [1] stage, [2] entry room, [3] -, [4] banner id, [5] -,
# [6] reward money, [7] -, [8] level (star) >= 1, then sections:
#   -3, kind, count, 0, boss, 1, 0   the targets; the value after them must be negative
#   -4, item, count, 100        the one reward item, weight 100 (always given); next value negative
#   -7, r                       r = row of taskstring.mid
TASK_STAGE = 1        # the stage the maps helper builds
TRAINING_STAGE = 3    # runStageScript's phase-1 lessons wait for stage 3, room 0
MERCHANT_STAGE = 2    # star level 1's task: the travelling merchant (NPC 60) greets the player in stages 2, 4..8
ENTRY_ROOM = 0
TARGET_KIND = 5       # enemy_a, spawned by spawnDrops in rooms outside blackoutRooms[1] = {0,2,7}, [2] = {0,4}, [3] = {0,2,4}
COUNT = 1             # enterStage spreads a kind's kills over six rooms (roomKillCounts: count * 2 / itemColumns[stage][1], the
                      # remainder one each to the first rooms); a stage here has one spawning room, room 1, which gets
                      # exactly 1 of a count of 1, and its kind spawns there until that kill is made
PARALYSING_KIND = 9   # enemy_e: its touch paralyses the player at random (Assets.updatePlay, kind 9)
BOSS_KIND = 13        # boss_a0: kinds 13..18 take their room and spot from bossarea / itemRecipes[1][2]
MONEY = 100
REWARD_ITEM = 41      # potion
REWARD_COUNT = 1

N_TIERS = 12          # alltasks: star tiers 0..11 (boardStarLevels)
N_EMG_TIERS = 14      # emgtasks: 0 training, n+1 unlocks star tier n, up to 13


def task(level, text_row, stage=TASK_STAGE, room=ENTRY_ROOM, kind=TARGET_KIND, count=COUNT,
         money=MONEY, item=REWARD_ITEM, item_count=REWARD_COUNT, more=()):
    return [0, stage, room, 0, 0, 0, money, 0, level,
            -3, kind, count, 0] + [v for k, n in more for v in (k, n, 0)] + [BOSS_KIND, 1, 0,
            -4, item, item_count, 100,
            -7, text_row]


def make_tasks():
    # the chief's star tiers 0..7 hold one task each, all of level 1 (the level scales the
    # monsters' and the boss's strength); tier 0's goes to stage 2, where the travelling merchant
    # waits; tiers 8..11 (another board's) are empty, which the board treats as done (no marker for them).
    alltasks = [[task(1, 2, stage=MERCHANT_STAGE)]] + [[task(1, 2)] for t in range(1, 8)] + [[] for _ in range(N_TIERS - 8)]
    # emergency tiers: 0 = training (marker 100), n = 1..8 the emergency task that opens star tier
    # n-1 (marker 100+n); tiers 9.. stay empty (they would pair with star tiers 8.., which are empty).
    # The training task also counts one PARALYSING_KIND, so that kind spawns in its room 1 too.
    emgtasks = [[task(1, 0, stage=TRAINING_STAGE, more=[(PARALYSING_KIND, 1)])]] + [[task(1, 1)] for n in range(1, 9)] + \
        [[] for _ in range(N_EMG_TIERS - 9)]
    out('/data/array/alltasks.mid', int3d(alltasks))
    out('/data/array/emgtasks.mid', int3d(emgtasks))

    # titles, same shapes as the task tables
    out('/data/array/taskname.mid', strings2d([[u'讨伐任务'] if t else [] for t in alltasks]))
    out('/data/array/emergencytaskname.mid',
        strings2d([[u'紧急任务' if i else u'训练任务'] if t else [] for i, t in enumerate(emgtasks)]))

    # task descriptions (row = the -7 value); "@a" becomes the location name. Three lines each, so
    # the task text (targets + place + reward + lines + drops header + drops = 8 lines) is longer
    # than one page of 6 (sub-screen 27) or 5 (pause menu) lines: one page divides by zero there.
    text = [u'到@a去', u'打倒一只怪物', u'完成后回村']
    out('/data/array/taskstring.mid', strings2d([text, text, text]))

    # location names, npcNames[stage - 1] for stages 1..9 (one spare)
    nums = u'一二三四五六七八九十'
    out('/data/array/scenenamea.mid', strings([u'地区' + c for c in nums]))


# The world: the village map, the stage-1 and stage-3 task areas (three joined rooms each), stage 2's (two), the stage scenery images
# and the /data/array tables that place rooms, exits, bosses and enemy stats.
#
# Fixed tables in GameWorld that this content follows:
#   tileGroups[0] = {0}                      village = stage 0, room 0, map 0 (2 x 1 cells)
#   tileGroups[1] = {1, 8, 6, ...}           stage 1: room 0 = map 1 (1 x 1), room 1 = map 8 (3 x 1), room 2 = map 6 (2 x 2)
#   tileGroups[2] = {1, 10, ...}             stage 2: room 0 = map 1 (stage 1's), room 1 = map 10 (3 x 1)
#   tileGroups[3] = {12, 16, 15, ...}        stage 3: room 0 = map 12 (1 x 1), room 1 = map 16 (3 x 1), room 2 = map 15 (2 x 2)
#   spawnRates[2*id], [2*id+1]               room size in cells of 280 x 320 px (14 x 16 tiles)
#   stageScenery[stage]                      scenery kind: stage 0 -> 0, stages 1, 2 -> 1, stage 3 -> 2
#   blackoutRooms[1] = {0, 2, 7}, [3] = {0, 2, 4} rooms without ordinary spawns (rooms 0 and 2 are quiet)
#   dialogueScripts[1][1][0]                 ordinary spawn points of room 1: tiles (11,5) (26,6) (33,8)
#   itemRecipes[1][2] = {21, 2, 16, 3}       boss (kinds 13..18, list 2) spot per route room: tile x 21 (+-100 px), y 60 in
#   itemRecipes[3][2] = {21, 3, 14, 3}       the first, x 16 (14 in stage 3), y 80 in the second: rooms 1 and 2 fit them
#   objectSpawns                             village NPCs stand at y 60..80 px, x 30..530

CELL_W, CELL_H = 14, 16          # tiles per cell (280 x 320 px, 20-px tiles)
SPAWN_RATES = {0: (2, 1), 1: (1, 1), 8: (3, 1), 6: (2, 2), 10: (3, 1), 12: (1, 1), 16: (3, 1), 15: (2, 2)}   # copies of GameWorld.spawnRates for the shipped maps
# group counts per map id (loadMapData: dataOneCounts, dataTwoCounts, dataFourCounts)
GROUPS = {0: (2, 3, 2), 1: (2, 4, 2), 8: (2, 4, 2), 6: (2, 4, 2), 10: (2, 4, 2), 12: (2, 4, 3), 16: (2, 4, 3), 15: (2, 4, 3)}
FLOOR_ROWS = 3                   # tile rows 0..2 are solid ground: its top is at y = 60 px
SOLID = 0                        # tile value: value >> 3 = 0 -> moveTable shape 0 (solid block)
LEDGE = 64                       # tile value: value >> 3 = 8 -> shape 8, a ledge the falling player grabs
BURNING = 48                     # tile value: value >> 3 = 6 -> shape 6, solid ground whose result 1006 burns the player on it
FLOOR_ART = 0                    # packed sprite value: module 0 of zoneAreas[kind], transform 0


def map_file(tiles_x, tiles_y, layers):
    """/data/map/m<id>.mid in loadMapData's layout with 2-byte fields: 6 skipped bytes, the width,
    layer total, tilesX, tilesY, a layer marker (-2), then per layer: type byte, s32 entry count,
    (x, y, s32 value) entries, and a negative field that ends the layer (-2 = next layer's marker,
    -1 at the very end)."""
    data = b'\0' * 6 + bytes([2]) + h(len(layers)) + h(tiles_x) + h(tiles_y) + h(-2)
    for i, (kind, entries) in enumerate(layers):
        data += bytes([kind]) + struct.pack('>i', len(entries))
        for x, y, v in entries:
            assert 0 <= x < tiles_x and 0 <= y < tiles_y
            data += h(x) + h(y) + struct.pack('>i', v)
        data += h(-1 if i == len(layers) - 1 else -2)
    return data


def make_map(map_id, steps=(), ledges=(), burning=()):
    """Flat ground over the whole room (tile rows 0..2), plus one-tile steps: (x0, x1, row)
    makes tiles x0..x1 of that row solid, ledges, in the same form, tiles to hang from, and
    burning, in the same form, solid tiles of burning ground. The
    ground and ledges are also drawn: the same cells as sprites in the first type-2 group (drawn
    at the camera, on top of the background)."""
    cells_x, cells_y = SPAWN_RATES[map_id]
    tx, ty = cells_x * CELL_W, cells_y * CELL_H
    solid = [(x, y) for x in range(tx) for y in range(FLOOR_ROWS)]
    for x0, x1, row in steps:
        solid += [(x, row) for x in range(x0, x1 + 1)]
    ones, twos, fours = GROUPS[map_id]
    edge = [(x, row) for x0, x1, row in ledges for x in range(x0, x1 + 1)]
    hot = [(x, row) for x0, x1, row in burning for x in range(x0, x1 + 1)]
    layers = [(3, [(x, y, BURNING if (x, y) in hot else SOLID) for x, y in solid] + [(x, y, LEDGE) for x, y in edge])]
    layers.append((2, [(x, y, FLOOR_ART) for x, y in solid + edge]))
    layers += [(2, [])] * (twos - 1)
    layers += [(1, [])] * ones
    layers += [(4, [])] * fours
    layers.append((5, []))          # empty scenery list: resets npcTemplates for this map
    out('/data/map/m%d.mid' % map_id, map_file(tx, ty, layers))


def image_pack(images):
    """img container of loadStageImages: 4 skipped bytes, key 0, then per slot length + PNG."""
    return b'\0' * 4 + struct.pack('>i', 0) + b''.join(struct.pack('>i', len(i)) + i for i in images)


def make_world():
    # maps: the village and the three rooms of stages 1 and 3
    make_map(0)                                  # village, 560 x 320, ground top y = 60
    make_map(1, ledges=[(2, 3, 6)])              # stage 1 room 0 (entry), 280 x 320, ledge x 40..79 top y = 140
    make_map(8, steps=[(4, 7, 3)])               # stage 1 room 1, 840 x 320, step x 80..159 top y = 80
    make_map(6)                                  # stage 1 room 2, 560 x 640 (the boss's second room)
    make_map(10)                                 # stage 2 room 1 (room 0 is map 1, shared with stage 1), 840 x 320
    # stage 3 (the training task) room 0, as stage 1's, with burning ground at its left wall (x 0..19)
    make_map(12, ledges=[(2, 3, 6)], burning=[(0, 0, 2)])
    make_map(16, steps=[(4, 7, 3)])              # stage 3 room 1, as stage 1's
    make_map(15)                                 # stage 3 room 2, as stage 1's

    # scenery images: s0 fills mapTiles[0][1], s1 fills mapTiles[1][1..2] (20 x 20 ground tiles)
    out('/data/img/s0.mid', image_pack([png(20, 20, (110, 160, 70))]))
    out('/data/img/s1.mid', image_pack([png(20, 20, (120, 90, 60)), png(20, 20, (90, 70, 50))]))
    out('/data/img/s2.mid', image_pack([png(20, 20, (120, 90, 60))] * 3))   # stage 3: mapTiles[2][1..3]

    stages = 10
    # roomsinfo -> placementGrid[stage]: (room, origin cell x, origin cell y) per room, ordinal = room
    rooms = [[0, 0, 0] for _ in range(stages)]
    rooms[1] = [0, 0, 0,     # room 0 (map 1, 1 x 1) at cell (0, 0)
                1, 1, 0,     # room 1 (map 8, 3 x 1) at cell (1, 0)
                2, 4, 0]     # room 2 (map 6, 2 x 2) at cell (4, 0)
    rooms[2] = rooms[1][:6]  # stage 2: map 1 (1 x 1) and map 10 (3 x 1), as stage 1's first two
    rooms[3] = rooms[1]      # stage 3: maps 12 (1 x 1), 16 (3 x 1) and 15 (2 x 2), the same layout
    out('/data/array/roomsinfo.mid', short2d(rooms))

    # arrowcoords -> mapData[stage][room]: exit triples (local cell x, cell y, side bits 1 top,
    # 2 bottom, 4 left, 8 right)
    exits = [[[]] for _ in range(stages)]
    exits[1] = [[0, 0, 8],   # room 0: right edge of its cell -> room 1, entering at x = 20
                [0, 0, 4,    # room 1: left edge of its first cell -> room 0, entering at x = 260
                 2, 0, 8],   #   and right edge of its last cell -> room 2
                [0, 0, 4]]   # room 2: left edge of its lower left cell -> room 1
    exits[2] = [[0, 0, 8], [0, 0, 4]]   # stage 2: rooms 0 and 1 only
    exits[3] = exits[1]
    out('/data/array/arrowcoords.mid', byte3d(exits))

    # mapmodule -> zoneAreas[scenery kind][module] = {image slot, x, y, w, h}; 10 rows so that
    # zoneAreas[stageIndex] (area map view) also exists for stages 0..9
    out('/data/array/mapmodule.mid', short3d([[[1, 0, 0, 20, 20]] for _ in range(stages)]))

    # bossarea -> mapCollision[stage][list]: rooms a unit of kind >= 13 may stand in (list 2 for
    # kinds 13..18, list 1 for 34..37, list 0 for the others), one per spot of itemRecipes[stage][list].
    # A unit starts in one of its rooms at random; one with two rooms flees (updateCooldown) to the
    # other after a long wait in the player's room.
    boss_rooms = [[[0], [0], [0]] for _ in range(stages)]
    boss_rooms[1] = boss_rooms[3] = [[1], [1], [1, 2]]   # stages 1, 3: the boss is in room 1 or 2
    boss_rooms[2] = [[1], [1], [1]]                      # stage 2: in room 1
    out('/data/array/bossarea.mid', byte3d(boss_rooms))

    # enemyproperty -> tileAttributes[kind] = {level, fire res., ice res., resist selector -1 none}
    # level multiplies boss damage and hit points (calcDamage, calcSkillValue); 5 keeps a kind-13
    # boss at about 80 damage a hit against the player's 1000 hit points.
    out('/data/array/enemyproperty.mid', short2d([[5, 0, 0, -1] for _ in range(40)]))

    # enemyname -> questNames[kind] (task targets, boss bar), kinds 0..39
    names = [SKINS[k].replace('_', ' ').title() for k in range(40)]
    out('/data/array/enemyname.mid', strings(names))


def make_scripts():
    """achain.mid, the actor scripts (Assets.runScript): for every kind, 24 scripts that each set
    the kind's top speed (-13 speed: the player 8, monsters 3, others still) and play the action of
    their own number, with no-op steps (-25) after it. The player's play it once (loop count 1) and
    end (-2), as its state machine (updatePlayerState) moves on from a jump, double jump, hang, hit
    or death only once the action ended; the others' play it endlessly and start over (-26 script),
    so they never end. Except:
    - the player's shots 16 and 17 (entered at step 0, 9 or 18 by the aim, updateTargetState):
      -12 -1 fires the equipped bow (visible, delayTimer kept), the action plays once, -2 ends;
    - monsters 5..39, scripts 0..3 (stepState's picks): -37 acceleration, -9 aim at the player,
      -6 move (moveTowardTarget), the action plays while -29 waits for the arrival, -2 ends;
      scripts 4 and 5 (monsterDropIds of kinds 5..9: hurt, death) play their action once and end,
      as do scripts 7 and 8 of kinds 13..39 (their monsterDropIds), so a hit unit leaves state 3;
    - kinds 13..33, script 6 (updateCooldown: the flee) plays its action once and ends, whereupon
      the unit moves to another room of its route."""
    def speed(kind):
        return 8 if kind == 0 else 3 if 5 <= kind < 40 else 0

    def script(kind, s):
        if kind == 0 and s in (16, 17):
            return ([-12, -1, s, 1, -2] + [-25] * 4) * 3
        if 5 <= kind < 40 and s < 4:
            return [-13, speed(kind), -37, 1, -9, 1, 0, -6, 0, s, 0, -29, -2]
        if 5 <= kind < 40 and s in (4, 5) or 13 <= kind < 40 and s in (7, 8) or 13 <= kind <= 33 and s == 6:
            return [s, 1, -2]
        return [-13, speed(kind), s, int(kind == 0)] + [-25] * 8 + ([-2] if kind == 0 else [-26, s])
    out('/data/array/achain.mid', short3d([[script(kind, s) for s in range(24)] for kind in range(74)]))


# Items, equipment, the merchant's shop and the technician's tables (/data/array).
#
# Item ids (GameConstants.itemNames, 182 ids): 1..32 attribute cards (5 strength, 9 defence, 13 HP,
# 17 fire res., 21 ice res. are the ones the code hands out), 41 potion (HUD slot 0, heals 1/5 HP),
# 58 antidote (HUD slot 1, clears poison), 62 map (HUD slot 2), and the tutorial's materials
# 110, 115, 125, 135 (also 143, 148).
# Equipment ids: rangeSteps {0,100,200,300,400}; id/100 = category, id - rangeSteps[cat] = row.
#   category 0: bows 0..21 (GameWorld.equipmentTable has 22 rows; the code gives out 0, 3, 8, 13, 16)
#   category 2: necklaces 200..213 (armorDescriptions has 14 rows; the code gives out 200..206)
#   categories 1, 3, 4: only their row 0 (100, 300, 400 sit in GameState.equippedGear at a new game)
#
# What each technician job pays (material x count + money) is set so that the tutorial (phase 43=3)
# can be played with the materials it gives: 115 for the necklace step, 110 for the weapon step,
# 125 for the enchant step, 135 for attributes. The shop also sells them.

N_ITEMS = 182
N_WEAPONS = 22
N_NECKLACES = 14
CAT_ROWS = [N_WEAPONS, 1, N_NECKLACES, 1, 1]

POTION, ANTIDOTE, MAP = 41, 58, 62
MAT_WEAPON, MAT_NECKLACE, MAT_ENCHANT, MAT_ATTRIBUTE = 110, 115, 125, 135
# attribute cards: id -> the two characters helpText[id][1].substring(4, 6) must give
CARDS = {5: u'力量', 9: u'防御', 13: u'血量', 17: u'火耐', 21: u'冰耐'}
# the shop list: id -> price (propdata +4). All are shop level 1, so both shops (NPC 59: level 1,
# NPC 60: level 2) list them. drawPurchaseDialog draws 5 rows without a length check, so the
# list must never be shorter than 5: only one is a card (ids <= 32 drop out once owned), the
# strength card the technician's attribute upgrade (sub-screen 36) lists.
SHOP = {5: 200, POTION: 50, ANTIDOTE: 50, MAT_WEAPON: 100, MAT_NECKLACE: 100, MAT_ENCHANT: 100,
        MAT_ATTRIBUTE: 100}

# GameWorld.equipmentTable[w][6] (base attack): the bows' plain price in weaponproduce
WEAPON_ATTACK = [100, 200, 400, 200, 300, 500, 800, 1200, 200, 300, 500, 800, 1200, 500, 800,
                 1200, 800, 1200, 1800, 800, 800, 1200]
# enchant kinds 0..4 (GameConstants.buffNames, valueCurves): the socket value is kind*100 + level,
# levels 1..len(curve)-1 (valueCurves[kind][level] is read by the attack and stat sums)
BUFF_NAMES = [u'攻击强化', u'回复加速', u'吸取生命', u'移动加速', u'蓄力加速']
VALUE_CURVES = [[0, 10, 15, 20, 30, 40, 55, 70, 85, 100], [0, 40, 60, 80, 100, 120, 140, 160, 180, 200],
                [0, 2, 3, 4, 6, 8, 10, 12, 15, 20], [0, 10, 20, 30, 40, 60], [0, 25, 50, 75, 100, 150]]
BUFF_COLOURS = [0xE04040, 0x40C040, 0xA040C0, 0x4080E0, 0xE0C040]

# skin 46 (prop) module ids used as icons
ICON_ITEM, ICON_MATERIAL, ICON_CARD, ICON_BOW, ICON_NECKLACE, ICON_PART = 1, 2, 3, 4, 5, 6


def make_items():
    # propdata.mid -> itemInfo (int[]): record i (5 ints) describes item id i:
    # id, icon (skin 46 module), background colour, shop level (0 = not sold), price (selling gives
    # half; the shop charges price * shop level)
    names = {POTION: u'回复药', ANTIDOTE: u'解毒药', MAP: u'地图', MAT_WEAPON: u'麻痹蜂刺',
             MAT_NECKLACE: u'幻兽之皮', MAT_ENCHANT: u'精灵之丝', MAT_ATTRIBUTE: u'亡灵骨碎片'}
    names.update({i: c + u'等级' for i, c in CARDS.items()})
    records = []
    for i in range(N_ITEMS):
        if i == 0:
            records += [0, 0, 0, 0, 0]
        elif i <= 32:
            records += [i, ICON_CARD, 0xFFD080, 1 if i in SHOP else 0, 200]
        elif i in (POTION, ANTIDOTE, MAP):
            records += [i, ICON_ITEM, 0x80C0FF, 1 if i in SHOP else 0, SHOP.get(i, 20)]
        else:
            records += [i, ICON_MATERIAL, 0xC0A080, 1 if i in SHOP else 0, SHOP.get(i, 20)]
    out('/data/array/propdata.mid', intarray(records))

    # propdesc.mid -> helpText[id]: {name, description}; [1] is shown in the shop and the bag.
    # For ids 1..32 the attribute screen shows [1].substring(4, 6) as the attribute's name.
    desc = {POTION: u'回复五分之一的生命', ANTIDOTE: u'解除中毒状态', MAP: u'查看区域地图',
            MAT_WEAPON: u'技师升级武器的材料', MAT_NECKLACE: u'技师强化项链的材料',
            MAT_ENCHANT: u'技师附魔武器的材料', MAT_ATTRIBUTE: u'技师升级属性的材料'}
    rows = []
    for i in range(N_ITEMS):
        if 5 <= i <= 24:
            text = u'永久增加' + CARDS[5 + (i - 5) // 4 * 4] + u'，技师可升级'
        elif 1 <= i <= 32:
            text = u'道具说明文字'
        else:
            text = desc.get(i, u'道具')
        rows.append([names.get(i, u''), text])
    out('/data/array/propdesc.mid', strings2d(rows))

    # equipname.mid -> equipmentNames[cat][row]: equipment names (the canvas appends the level digits)
    bows = [u'木弓'] + [u'%d号弓' % k for k in range(1, N_WEAPONS)]
    necklaces = [u'旧项链'] + [u'%d号项链' % k for k in range(1, N_NECKLACES)]
    out('/data/array/equipname.mid', strings2d([bows, [u'部件一'], necklaces, [u'部件三'], [u'部件四']]))

    # equipdata.mid -> itemDisplay[cat]: 3 ints per row: icon (skin 46 module), background, text colour
    looks = [(ICON_BOW, 0xD0B080), (ICON_PART, 0xC0C0C0), (ICON_NECKLACE, 0xB0D0F0),
             (ICON_PART, 0xC0C0C0), (ICON_PART, 0xC0C0C0)]
    out('/data/array/equipdata.mid',
        int2d([[v for _ in range(n) for v in (icon, back, 0x000000)] for n, (icon, back) in zip(CAT_ROWS, looks)]))

    # equipproperty.mid -> equipmentStats[cat][row]: bows: (itemCounts index, value) pairs (16 = attack %),
    # none here; necklaces and the other parts: {defence, fire res., ice res.}
    out('/data/array/equipproperty.mid', int3d([[[] for _ in range(N_WEAPONS)], [[0, 0, 0]],
                                               [[10, 0, 0] for _ in range(N_NECKLACES)],
                                               [[0, 0, 0]], [[0, 0, 0]]]))

    # equipdirections.mid -> equipmentUpgrades[cat][row]: necklace enhancement (sub-screen 35):
    # (material, count) pairs, then [len-3] next row at level 10 (-1: none), [len-2] defence per
    # level, [len-1] money. Category 0 (bows) is never read: the bows have weaponpromote.
    necklace_row = [MAT_NECKLACE, 1, -1, 2, 200]
    out('/data/array/equipdirections.mid', int3d([[], [[-1, 0, 0]],
                                                  [list(necklace_row) for _ in range(N_NECKLACES)],
                                                  [[-1, 0, 0]], [[-1, 0, 0]]]))

    # equipsuitname.mid / equipsuitdes.mid -> setNames / setBonusTexts: set bonuses. A set type
    # is the necklace's row k (with categories 1, 3, 4 cleared by the tutorial only the necklace
    # counts); rows 2k and 2k+1 are {threshold, effect lines...}, the effect itself is
    # GameWorld.itemEffectTable[row] (pairs of player.itemCounts index, value): row 1 {8, 50} the
    # old necklace's halved paralysis (and poison from shots), row 3 {1, 10, 3, 100} necklace 201's
    # immunity to burning ground (itemCounts[3] 100), row 5 {2, 10, 4, 100} necklace 202's footing
    # on ice. Empty rows: no bonus.
    out('/data/array/equipsuitname.mid', strings([u'旧项链套装', u'1号项链套装', u'2号项链套装']))
    out('/data/array/equipsuitdes.mid', strings2d([[], [u'1', u'异常抗性+50%'], [], [u'1', u'攻击+10%', u'火焰地面无伤'], [],
                                                   [u'1', u'防御+10%', u'冰上不滑']]))

    # weaponpromote.mid -> weaponUpgrades[bow]: [0] level-up cost (levels 0..9 -> +1; evolving at
    # level 10 pays it too), [1] evolution at level 10; each (material, count) pairs, then [len-4]
    # result bow id, two unread values, [len-1] the result's price (selling it gives half).
    # [1][0] == -1: the bow does not evolve. Each bow evolves into the next row, which the
    # technician's screen shows as the result; the last does not.
    out('/data/array/weaponpromote.mid',
        int3d([[[MAT_WEAPON, 1, -1, 0, 0, 200],
                [w + 1, 0, 0, WEAPON_ATTACK[w + 1]] if w + 1 < N_WEAPONS else [-1, 0, 0, 0]]
               for w in range(N_WEAPONS)]))

    # weaponproduce.mid -> npcPositions[bow]: {price}; selling a bow gives half
    out('/data/array/weaponproduce.mid', int2d([[p] for p in WEAPON_ATTACK]))

    # magicdirections.mid -> enchantCosts[kind][level]: enchant cost of reaching that level
    # (sub-screen 34, tab 1): (material, count) pairs, then an unread value and the money.
    # Levels 0..len(valueCurves[kind])-1 (markUsedRows allows at most 12/14/16/18 for kinds 1..4).
    out('/data/array/magicdirections.mid',
        int3d([[[MAT_ENCHANT, 1, 0, 100] for _ in curve] for curve in VALUE_CURVES]))

    # magiccolor.mid -> enchantColors[kind][level - 1]: socket colour
    out('/data/array/magiccolor.mid',
        int2d([[c] * (len(curve) - 1) for c, curve in zip(BUFF_COLOURS, VALUE_CURVES)]))

    # magicdesc.mid -> enchantEffects[kind][level]: the enchant's effect text
    out('/data/array/magicdesc.mid',
        strings2d([[u'无'] + [u'%s+%d%%' % (name[:2], v) for v in curve[1:]]
                   for name, curve in zip(BUFF_NAMES, VALUE_CURVES)]))

    # proppromotedirections.mid -> attributeUpgrades[card id]: attribute upgrade (sub-screen 36):
    # (material, count) pairs, then [len-4] card that replaces it at the cap (-1: none), [len-3]
    # level cap, an unread value, [len-1] money. 22 rows: markUsedRows flags them in a byte[22].
    out('/data/array/proppromotedirections.mid',
        int2d([[MAT_ATTRIBUTE, 1, -1, 10, 0, 300] if i in CARDS else [-1, 0, 0, 0] for i in range(22)]))

    # attmodbullet.mid -> damageFactors: damage factor per monster attack set 22..64 (10 = normal)
    out('/data/array/attmodbullet.mid', h(43) + bytes([10] * 43))


if __name__ == '__main__':
    logos()
    sounds()
    for skin in range(len(SKINS)):
        if skin == 0:
            size, colour = (20, 40), (230, 200, 60)
        elif skin < 13:
            size, colour = (30, 30), (200, 60, 60)
        elif skin < 40:
            size, colour = (60, 60), (150, 30, 150)
        elif skin < 44:
            size, colour = (16, 16), (250, 250, 200)
        elif skin in (47, 48):
            size, colour = (240, 320), (60, 90, 60)
        elif skin < 56:
            size, colour = (24, 24), (200, 190, 150)
        else:
            size, colour = (30, 40), (60, 160, 200)
        # the ui skin's frame 75 is the backdrop of the menu screens; the player's frames run to
        # the last bow's (equipmentTable[21][0] = 126) and its two layer frames after it
        anim(skin, size, colour, 129 if skin == 0 else 96, 64, {75: (240, 320)} if skin == 44 else None)
    make_tasks()
    make_world()
    make_scripts()
    make_items()
