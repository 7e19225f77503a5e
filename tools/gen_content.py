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


def logos():
    out('/logo/gameLogo.png', png(200, 120, (40, 80, 140)))
    out('/logo/soundAsk.png', png(240, 40, (90, 90, 90)))
    out('/logo/bg.png', png(240, 320, (30, 30, 60)))
    for i in range(6):
        out('/logo/logo%d.png' % i, png(40, 60, (120 + 20 * i, 100, 80)))
    out('/logo/logo51.png', png(40, 60, (160, 60, 60)))
    out('/logo/logo52.png', png(40, 60, (60, 160, 60)))
    out('/logo/exit.png', png(200, 120, (40, 40, 40)))


def sounds():
    out('/logo/sound1.mid', midi([60, 64, 67, 72]))
    for i, name in enumerate(['0_village', '1_lake_forest', '2_valley', '3_hell_cliff', '4_inbattle_0',
                              '5_inbattle_1', '6_accomplished', '7_failed']):
        out('/data/snd/%s.mid' % name, midi([57 + i, 60 + i, 64 + i, 60 + i]))


if __name__ == '__main__':
    logos()
    sounds()
