#!/usr/bin/env python3
"""Makes the game's placeholder content under src/main/resources: plain one-colour PNG images,
short valid MIDI tunes, and the data tables, animations and maps in the binary formats that the
game's readers (game.SpriteDrawer, the loaders in dalvizo.Assets) parse. It is a plain placeholder
world: one village and one task area of a few rooms, blank art, and just the rows the code reads.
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
    every action plays one frame endlessly, and every frame has the same body and attack box
    around the unit's feet."""
    w, hgt = size
    big = big or {}
    image_size = (max([w] + [b[0] for b in big.values()]), max([hgt] + [b[1] for b in big.values()]))
    slots = [i for i in IMAGE_SLOTS[skin] if i >= 0]
    modules = [[i % max(1, len(slots)), 0, 0] + list(big.get(i, size)) for i in range(max(frames, len(slots)))]
    parts = [[[f % len(modules), 1, 0, 0, 0, 1, 0]] for f in range(frames)]
    box = [[-w // 2, -hgt, w // 2, 0] for _ in range(frames)]
    rows = [[[1, a % frames], [0, 0]] for a in range(actions)]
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
#   tutorial phase 43=1: the board offers marker 100 = emgtasks tier 0 (training task);
#   tutorial phase 43=2: marker 101 = emgtasks tier 1 (emergency task; clearing it unlocks star 1);
#   tutorial phase 43=3 (technician), then 43=0: the board opens star level 1 = alltasks tier 0.
# Every task sends the player to stage TASK_STAGE, room ENTRY_ROOM, to kill COUNT units of
# TARGET_KIND, and pays MONEY plus REWARD_COUNT of item REWARD_ITEM.
#
# Row layout (int[]): [0] cleared flag, [1] stage, [2] entry room, [3] -, [4] banner id, [5] -,
# [6] reward money, [7] -, [8] level (star) >= 1, then sections:
#   -3, kind, count, 0          the one target; the value after it must be negative
#   -4, item, count, 100        the one reward item, weight 100 (always given); next value negative
#   -7, r                       r = row of taskstring.mid
TASK_STAGE = 1        # the stage the maps helper builds (the tutorial script itself waits for stage 3)
ENTRY_ROOM = 0
TARGET_KIND = 5       # enemy_a, spawned by spawnDrops in stage 1 rooms outside itemSlots[1] = {0,2,7}
COUNT = 3
MONEY = 100
REWARD_ITEM = 41      # potion
REWARD_COUNT = 1

N_TIERS = 12          # alltasks: star tiers 0..11 (weaponTierRanges)
N_EMG_TIERS = 14      # emgtasks: 0 training, n+1 unlocks star tier n, up to 13


def task(level, text_row, stage=TASK_STAGE, room=ENTRY_ROOM, kind=TARGET_KIND, count=COUNT,
         money=MONEY, item=REWARD_ITEM, item_count=REWARD_COUNT):
    return [0, stage, room, 0, 0, 0, money, 0, level,
            -3, kind, count, 0,
            -4, item, item_count, 100,
            -7, text_row]


def make_tasks():
    # star tier 0 (level 1) holds one task; the other tiers are empty, which the board treats as
    # done (no marker for them, the tier is shown "done", choosing it shows "not open").
    alltasks = [[task(1, 2)]] + [[] for _ in range(N_TIERS - 1)]
    # emergency tiers: 0 = training (marker 100), 1 = the emergency task that opens star tier 0
    # (marker 101); tiers 2.. stay empty (they would pair with star tiers 1.., which are empty).
    emgtasks = [[task(1, 0)], [task(1, 1)]] + [[] for _ in range(N_EMG_TIERS - 2)]
    out('/data/array/alltasks.mid', int3d(alltasks))
    out('/data/array/emgtasks.mid', int3d(emgtasks))

    # titles, same shapes as the task tables
    out('/data/array/taskname.mid', strings2d([[u'讨伐任务'] if t else [] for t in alltasks]))
    names = [u'训练任务', u'紧急任务']
    out('/data/array/emergencytaskname.mid',
        strings2d([[names[i]] if t else [] for i, t in enumerate(emgtasks)]))

    # task descriptions (row = the -7 value); "@a" becomes the location name. Three lines each, so
    # the task text (targets + place + reward + lines + drops header + drops = 8 lines) is longer
    # than one page of 6 (sub-screen 27) or 5 (pause menu) lines: one page divides by zero there.
    text = [u'到@a去', u'打倒三只怪物', u'完成后回村']
    out('/data/array/taskstring.mid', strings2d([text, text, text]))

    # location names, npcNames[stage - 1] for stages 1..9 (one spare)
    nums = u'一二三四五六七八九十'
    out('/data/array/scenenamea.mid', strings([u'地区' + c for c in nums]))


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
        # the ui skin's frame 75 is the backdrop of the menu screens
        anim(skin, size, colour, 96, 64, {75: (240, 320)} if skin == 44 else None)
    make_tasks()
