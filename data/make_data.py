#!/usr/bin/env python3
"""Makes the resource packs in src/main/resources from the readable sources beside this file:
sprites.txt (sprite and font entries), strings.txt (the string table, entry 42), params.txt (the game
parameters, entry 21) and sounds.txt (the clips, entries 51..70). The pack names and every entry's offset
and size are read from GameCanvas.loadResource, so each entry lands where the game looks for it.
Run from the repository root: python3 data/make_data.py"""
import math, os, re, struct

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DATA = os.path.join(ROOT, 'data')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
PARAMS_ID, STRINGS_ID, SOUND_IDS = 21, 42, range(51, 71)
FONT_SIZES = {'small': 8, 'medium': 0, 'large': 16}
FONT_COLORS = [0x000000, 0xa01010, 0x3060ff, 0xff60c0, 0xffe040, 0xff9020, 0xffffff, 0xd0d0d0,
               0x40e0ff, 0x1030a0, 0xff3030, 0xe040e0, 0x40d040, 0xffa0a0, 0x404040, 0x808080]
BOX_COLORS = [0xe08a1e, 0xe04040, 0x40c040, 0x4080ff, 0xf0d040, 0xff8020, 0x50a0d0, 0xa060e0,
              0xffffff, 0x808080, 0x40e0e0, 0xe060b0, 0x906030, 0x2050a0, 0x207040, 0x000000]


def read_layout():
    """{id: (pack file name, offset, size)} from GameCanvas.loadResource's three switches."""
    src = open(os.path.join(ROOT, 'src', 'main', 'java', 'GameCanvas.java')).read()
    body = src[src.index('private static byte[] loadResource('):]
    body = body[:body.index('\n  }\n')]
    switches = re.split(r'switch \(id\)', body)[1:]

    def cases(text, value_re):
        result, pending = {}, []
        for m in re.finditer(r'case (\d+):|default:|' + value_re, text):
            if m.group(0).startswith('case'):
                pending.append(int(m.group(1)))
            elif m.group(0).startswith('default'):
                pending = []
            else:
                for i in pending:
                    result[i] = m.group(m.lastindex)
                pending = []
        return result
    packs = cases(switches[0], r'pack = (-?\d+);')
    offsets = cases(switches[1], r'offset = (\d+);')
    sizes = cases(switches[2], r'size = (\d+);')
    names = cases(switches[3], r'fileName = "(\w+)";')
    return {i: (names[i], int(offsets[i]), int(sizes[i])) for i in packs if int(packs[i]) >= 0}


def read_sprites():
    entries, cur = {}, None
    for line in open(os.path.join(DATA, 'sprites.txt')):
        words = line.split('#')[0].split()
        if not words:
            continue
        if words[0] == 'entry':
            cur = {'font': None, 'gap': 0, 'frames': [], 'anims': {}, 'palettes': 'boxes'}
            entries[int(words[1])] = cur
            default = (100, 24, 24, 0, 0)
            i = 2
            while i < len(words):
                if words[i] == 'font':
                    cur['font'] = words[i + 1]; cur['palettes'] = 'font'; i += 2
                elif words[i] == 'gap':
                    cur['gap'] = int(words[i + 1]); i += 2
                elif words[i] == 'palettes':
                    cur['palettes'] = words[i + 1]; i += 2
                elif words[i] == 'frames':
                    vals = [int(v) for v in words[i + 1:i + 6] if re.match(r'-?\d+$', v)]
                    default = tuple(vals + [0] * (5 - len(vals))); i += 1 + len(vals)
            cur['frames'] = [list(default[1:]) for _ in range(default[0])]
        elif words[0] == 'frame':
            first, _, last = words[1].partition('-')
            first, last = int(first), int(last or first)
            for k, f in enumerate(range(first, last + 1)):
                while len(cur['frames']) <= f:
                    cur['frames'].append([24, 24, 0, 0])
                w = words[2]
                if '+' in w:
                    a, b = w.rstrip('k').split('+')
                    w = int(a) + int(b) * k
                cur['frames'][f] = [int(w), int(words[3]), int(words[4]), int(words[5])]
        elif words[0] == 'colors':
            cur['palettes'] = [int(c, 16) for c in words[1:]]
        elif words[0] == 'anim':
            cur['anims'][int(words[1])] = [tuple(int(x) for x in s.split(':')) for s in words[2:]]
    return entries


def sprite_bytes(spec, size):
    if spec is None:
        spec = {'font': None, 'gap': 0, 'frames': [[24, 24, 0, 0]] * 100, 'anims': {}, 'palettes': 'boxes'}
    frames = spec['frames']
    anims = spec['anims'] or {a: [(f, 4) for f in range(4)] for a in range(10)}
    colors = spec['palettes'] if isinstance(spec['palettes'], list) else FONT_COLORS if spec['palettes'] == 'font' else BOX_COLORS

    def build(frames):
        out = bytearray([FONT_SIZES.get(spec['font'], 0), spec['gap']])
        out += struct.pack('>H', len(frames))
        for w, h, ox, oy in frames:
            out += struct.pack('>HHhh', w, h, ox, oy)
        out += struct.pack('>H', max(anims) + 1)
        for a in range(max(anims) + 1):
            steps = [(f, d) for f, d in anims.get(a, []) if f < len(frames)]
            out += struct.pack('>H', len(steps))
            for f, d in steps:
                out += struct.pack('>HH', f, d)
        out += struct.pack('>H', len(colors))
        for c in colors:
            out += bytes([c >> 16 & 255, c >> 8 & 255, c & 255])
        return out
    out = build(frames)
    while len(out) > size:          # a small entry keeps as many frames as fit
        frames = frames[:-1]
        out = build(frames)
    return out


def string_table(size):
    texts = {}
    for line in open(os.path.join(DATA, 'strings.txt'), encoding='ascii'):
        line = line.rstrip('\n')
        if line and not line.startswith('#'):
            index, _, text = line.partition('\t')
            texts[int(index)] = text
    count = max(texts) + 1
    body, offsets = bytearray(), []
    for i in range(count):
        offsets.append(len(body))
        body += texts.get(i, '').encode('ascii') + b'\0'
    # width 2, count, then the offsets and the texts (GameCanvas.readString)
    head = bytearray([2]) + struct.pack('>H', count)
    for off in offsets:
        head += struct.pack('>H', off)
    return head + body


def params():
    values = []
    for line in open(os.path.join(DATA, 'params.txt')):
        values += [int(v) for v in line.split('#')[0].split()]
    return b''.join(struct.pack('>H', v) for v in values)


def sound(number, size):
    freq = {}
    for line in open(os.path.join(DATA, 'sounds.txt')):
        words = line.split('#')[0].split()
        if words:
            freq[int(words[0])] = int(words[1])
    n = size - 44
    samples = bytes(128 + int(90 * math.sin(2 * math.pi * freq[number] * t / 8000)) for t in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', n) + samples)


def main():
    layout = read_layout()
    sprites = read_sprites()
    packs = {}
    for i, (name, offset, size) in sorted(layout.items()):
        if i == STRINGS_ID:
            data = string_table(size)
        elif i == PARAMS_ID:
            data = params()
        elif i in SOUND_IDS:
            data = sound(i - 51, size)
        else:
            data = sprite_bytes(sprites.get(i), size)
        if len(data) > size:
            raise SystemExit('entry %d: %d bytes do not fit in %d' % (i, len(data), size))
        pack = packs.setdefault(name, bytearray())
        if len(pack) < offset + size:
            pack += bytes(offset + size - len(pack))
        pack[offset:offset + len(data)] = data
    os.makedirs(OUT, exist_ok=True)
    for name, data in packs.items():
        open(os.path.join(OUT, name), 'wb').write(data)
    lock = os.path.join(OUT, 'lock.png')
    open(lock, 'wb').write(png(16, 16, (200, 160, 40)))


def png(w, h, rgb):
    """A plain one-colour PNG (the padlock drawn by GameCanvas.drawLock)."""
    import zlib
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


if __name__ == '__main__':
    main()
