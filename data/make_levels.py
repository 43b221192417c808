#!/usr/bin/env python3
"""Writes src/main/resources/levels.dat, mazes.dat and constellations.dat from data/levels.txt,
data/mazes.txt and data/constellations.txt (formats described at the top of each file).
Run from the repo root:  python3 data/make_levels.py"""
import struct

SIZES = {'byte': 1, 'short': 2, 'int': 4}
FORMATS = {'byte': '>b', 'short': '>h', 'int': '>i'}


def jdiv(a, b):
    """Java integer division (truncates toward zero)."""
    q = abs(a) // abs(b)
    return q if (a < 0) == (b < 0) else -q


def lines_of(path):
    for line in open(path):
        line = line.split('#')[0].rstrip()
        if line.strip():
            yield line


# ---------------------------------------------------------------- levels.dat

def direct_value(rows, col, level):
    """Value of column col at a level for a directly indexed table."""
    prev = [r for r in rows if r[0] <= level][-1]
    later = [r for r in rows if r[0] > level]
    a = prev[1][col]
    if '/' in a:                                   # a/b/c/d: cycles with the level
        cycle = a.split('/')
        return int(cycle[level % len(cycle)])
    if not later or '/' in later[0][1][col]:
        return int(a)
    b = later[0][1][col]
    return int(a) + jdiv((level - prev[0]) * (int(b) - int(a)), later[0][0] - prev[0])


def build_section(sec, regions):
    rows, cols, n = sec['rows'], sec['cols'], sec['n']
    levels = [level for level, _ in rows]
    assert levels and levels[0] == 0 and levels == sorted(set(levels)), sec['name'] + ': rows must rise from level 0'
    for level, values in rows:
        assert len(values) == len(cols), '%s: row %d has %d values' % (sec['name'], level, len(values))
    if sec['keys'] is not None:                    # interpolated: thresholds plus their values
        off, expr = sec['keys']
        keys = [eval(expr.replace('/', '//'), {'level': level}) for level, _ in rows]
        assert keys[0] <= 1 and keys == sorted(set(keys)) and keys[-1] <= 127, sec['name']
        keys = [-128] + keys                       # wrapped byte levels get the last row
        rows = rows[-1:] + rows
        assert len(rows) <= n, sec['name'] + ': too many rows'
        pad = n - len(rows)
        regions.append((off, 'byte', keys + keys[-1:] * pad, sec['name'] + ' keys'))
        for i, (coff, ctype, cname) in enumerate(cols):
            values = [int(v[i]) for _, v in rows]
            regions.append((coff, ctype, values + values[-1:] * pad, sec['name'] + ' ' + cname))
    else:                                          # indexed by level 0..n-1
        for i, (coff, ctype, cname) in enumerate(cols):
            values = [direct_value(rows, i, level) for level in range(n)]
            regions.append((coff, ctype, values, sec['name'] + ' ' + cname))


def make_levels(src, dst):
    regions, sections = [], []
    for line in lines_of(src):
        w = line.split()
        if line.startswith('['):
            sections.append({'name': line.strip('[]'), 'keys': None, 'n': 0, 'cols': [], 'rows': []})
            continue
        sec = sections[-1]
        if w[0] == 'lookup':
            sec['n'] = int(w[2])
            if w[1] == 'thresholds':
                sec['keys'] = (int(w[3].lstrip('@')), w[4].split('=', 1)[1])
        elif w[0] == 'col':
            sec['cols'].append((int(w[1]), w[2], w[3]))
        elif w[0] == 'unused':
            regions.append((int(w[1]), w[3], [0] * int(w[2]), sec['name'] + ' unused'))
        elif w[0] == 'row':
            sec['rows'].append((int(w[1]), w[2:]))
        else:
            raise ValueError('levels.txt: cannot read: ' + line)
    for sec in sections:
        build_section(sec, regions)

    regions.sort()
    end = 0
    for off, ctype, values, name in regions:
        assert off >= end, 'overlap at %d: %s' % (off, name)
        end = off + len(values) * SIZES[ctype]
    data = bytearray(max(end, 8279 + 48))          # readIntTable always reads 48 bytes at 8279
    for off, ctype, values, name in regions:
        for i, v in enumerate(values):
            struct.pack_into(FORMATS[ctype], data, off + i * SIZES[ctype], v)
    open(dst, 'wb').write(data)
    print('%s: %d bytes, %d tables' % (dst, len(data), len(regions)))


# ---------------------------------------------------------------- mazes.dat

def parse_maze(art):
    """Box drawing -> (w, h, cells, start, goal); w and h include the extra right column/bottom row."""
    w, h = (len(art[0]) - 1) // 3, (len(art) - 1) // 2
    walls = [[0] * (h + 1) for _ in range(w + 1)]
    marks = {}
    for y in range(h + 1):
        for x in range(w + 1):
            top = x < w and art[2 * y][3 * x + 1] == '-'
            left = y < h and art[2 * y + 1][3 * x] == '|'
            walls[x][y] = (1 if top else 0) | (2 if left else 0)
            if x < w and y < h and art[2 * y + 1][3 * x + 1] in 'SG':
                marks[art[2 * y + 1][3 * x + 1]] = (x, y)
    frame = all(walls[x][0] & 1 and walls[x][h] & 1 for x in range(w)) and \
        all(walls[0][y] & 2 and walls[w][y] & 2 for y in range(h))
    assert frame and 'S' in marks and 'G' in marks and marks['S'] != marks['G'], art
    return w + 1, h + 1, walls, marks['S'], marks['G']


def roll(walls, w, h, x, y, o, goal):
    """The ball rolls like LevelScreen.stepPlayer: o = 0 down, 1 left, 2 up, 3 right."""
    while (x, y) != goal:
        if o == 0 and y < h - 1 and not walls[x][y + 1] & 1:
            y += 1
        elif o == 1 and x > 0 and not walls[x][y] & 2:
            x -= 1
        elif o == 2 and y > 0 and not walls[x][y] & 1:
            y -= 1
        elif o == 3 and x < w - 1 and not walls[x + 1][y] & 2:
            x += 1
        else:
            break
    return x, y


def solve(w, h, walls, start, goal):
    """Fewest turns to the goal; fails if the ball can reach a place it cannot win from."""
    first = roll(walls, w, h, start[0], start[1], 0, goal) + (0,)
    turns, todo, moves = {first: 0}, [first], {}
    for s in todo:                                 # breadth first over (x, y, orientation)
        if s[:2] == goal:
            continue
        moves[s] = [roll(walls, w, h, s[0], s[1], (s[2] + d) % 4, goal) + ((s[2] + d) % 4,) for d in (1, 3)]
        for t in moves[s]:
            if t not in turns:
                turns[t] = turns[s] + 1
                todo.append(t)
    winnable = {s for s in turns if s[:2] == goal}
    fewest = min(turns[s] for s in winnable)
    while True:
        more = {s for s in moves if s not in winnable and any(t in winnable for t in moves[s])}
        if not more:
            break
        winnable |= more
    assert winnable == set(turns), 'the ball can get stuck'
    return fewest


def make_mazes(src, dst):
    mazes, order, count, name, art = {}, {}, 0, None, []
    for line in list(lines_of(src)) + ['end']:
        if name and line.startswith(('+', '|')):
            art.append(line)
            continue
        if name:
            mazes[name] = parse_maze(art)
            turns = solve(*mazes[name])
            assert turns > 0, name + ': the first roll already reaches G'
            print('maze %s: %d turns' % (name, turns))
            name, art = None, []
        w = line.split()
        if w and w[0] == 'maze':
            name = w[1]
        elif w and w[0] == 'count':
            count = int(w[1])
        elif w and w[0] == 'order':
            first, last = map(int, w[1].split('-'))
            for i in range(first, last + 1):
                order[i] = w[2 + (i - first) % (len(w) - 2)]
    assert 1 <= count <= 255 and sorted(order) == list(range(count)), 'order must cover 0..count-1'
    data = bytearray([count])
    for i in range(count):
        w, h, walls, start, goal = mazes[order[i]]
        cells = ''.join(' -|+'[walls[x][y]] for y in range(h) for x in range(w)).encode()
        data += bytes([w * h + 6, w, h]) + cells + bytes(start + goal)
    open(dst, 'wb').write(data)
    print('%s: %d bytes, %d records' % (dst, len(data), count))


# ---------------------------------------------------------------- constellations.dat

def make_constellations(src, dst):
    blocks, lines = [], list(lines_of(src))
    for i, line in enumerate(lines):
        if line.startswith('constellation '):
            blocks.append((line.split(' ', 1)[1], lines[i + 1].split()[1:], lines[i + 2:i + 16]))
    data = bytearray([len(blocks)])
    for name, path, grid in blocks:
        stars = sorted((col, row, ch) for row, text in enumerate(grid)
                       for col, ch in enumerate(text.split()) if ch != '.')
        assert len(grid) == 14 and len(stars) <= 40, name
        assert len({col for col, row, ch in stars}) == len(stars), name + ': two stars in one column'
        index = {ch: i for i, (col, row, ch) in enumerate(stars)}
        links = [frozenset(p) for p in zip(path, path[1:])]
        assert len(path) >= 2 and all(c.isupper() for c in path) and len(set(links)) == len(links), name
        data += name.encode('ascii') + b'\0' + bytes([len(stars)])
        data += bytes(col << 4 | row for col, row, ch in stars)
        data += bytes([len(path)]) + bytes(index[c] for c in path)
    open(dst, 'wb').write(data)
    print('%s: %d bytes, %d constellations' % (dst, len(data), len(blocks)))


if __name__ == '__main__':
    make_levels('data/levels.txt', 'src/main/resources/levels.dat')
    make_mazes('data/mazes.txt', 'src/main/resources/mazes.dat')
    make_constellations('data/constellations.txt', 'src/main/resources/constellations.dat')
