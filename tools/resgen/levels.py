#!/usr/bin/env python3
"""Writes the 27 level files movie-<board>-level-<stage> (jar root) from levels.txt.

Layout (read by startLevel; big-endian):
  s8 NP, u16 NC, s8 NM, s8 NB | NP x (u16 x, u16 y) ground spline points
  | u16 height of column 0, (NC-1) x s8 (height[i-1] - height[i]) | ceil(NC/2) column types, 2 per byte, high first
  | NM x (s8 type, u16 x, u16 y [, s8 dir for types 2-5 and 22]) | NB x (u16 x, u16 y, u8 kind | 0x10 = behind terrain)
File units: the loader scales every coordinate by 0.75 to screen pixels, and 6 px make one metre, so one metre is 8 file
units; y grows downwards. levels.txt uses metres (x to the right, h upwards, h = 0 -> file y 200); see its header.
"""
import os

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', '..', 'src', 'main', 'resources')
Y0, M = 200, 8                      # file y of height 0, file units per metre
COL = 2.0                           # a terrain column is 12 px = 2 m wide
NAMES = {'start': 0, 'finish': 1, 'bomb': 2, 'barrel': 3, 'blast': 4, 'target': 5, 'glass': 6, 'glass2': 7,
         'up': 8, 'diag': 9, 'fwd': 10, 'hint11': 11, 'hint12': 12, 'hint13': 13, 'race': 14, 'follow': 15,
         'heli': 16, 'ladder': 17, 'backflip': 18, 'frontflip': 19, 'height': 20, 'dist': 21, 'mark': 22,
         'endfollow': 23, 'heliaway': 24, 'zoneend': 25, 'stopzone': 26, 'go': 27}
FLAGS = {'hit': 1, 'avoid': 2, 'stop': 4, 'wreck': 8}   # dir byte, the loader keeps it <<4 (0x10 0x20 0x40 0x80)
OBJ_H = 2.0                         # default height of the round markers 2-10 above the ground (car body height)


def cr(p0, p1, p2, p3, t):          # the game's spline (interpolateCurve): Catmull-Rom through p1..p2
    return (p1 * (2 * t**3 - 3 * t**2 + 1) + (p2 - p0) / 2 * (t**3 - 2 * t**2 + t)
            + p2 * (3 * t**2 - 2 * t**3) + (p3 - p1) / 2 * (t**3 - t**2))


def ground(pts, x):
    """Height (m) of the ground spline at x, as buildSegments samples it (flat outside the sampled curve)."""
    n = len(pts)
    for i in range(n - 1):
        if pts[i][0] <= x < pts[i + 1][0]:
            q = [pts[max(0, i - 1)], pts[i], pts[i + 1], pts[min(n - 1, i + 2)]]
            lo, hi = 0.0, 1.0
            for _ in range(40):     # solve X(t) = x; X is monotonic for evenly spaced points (checked by the test)
                t = (lo + hi) / 2
                if cr(*[p[0] for p in q], t) < x:
                    lo = t
                else:
                    hi = t
            return cr(*[p[1] for p in q], lo)
    return pts[-2][1] if x >= pts[-1][0] else pts[0][1]


def parse(path):
    levels, cur = {}, None
    for raw in open(path, encoding='utf-8'):
        line = raw.split('#')[0].split()
        if not line:
            continue
        key, args = line[0], line[1:]
        if key == 'level':
            cur = levels[(int(args[0]), int(args[1]))] = {'ground': [], 'water': [], 'marks': [], 'props': []}
        elif key == 'ground':
            cur['ground'] += [tuple(float(v) for v in a.split(',')) for a in args]
        elif key == 'water':
            cur['water'].append(tuple(float(v) for v in args))
        elif key == 'prop':
            cur['props'].append((float(args[0]), int(args[1]), 'back' in args))
        else:
            typ = NAMES[key] if key in NAMES else int(key)
            h = next((float(a) for a in args[1:] if a not in FLAGS), None)
            cur['marks'].append((typ, float(args[0]), h, sum(FLAGS.get(a, 0) for a in args[1:])))
    return levels


def build(lv):
    pts = lv['ground']
    fy = lambda h: int(round(Y0 - M * h))
    ncol = int(pts[-1][0] / COL) + 1
    types = [0] * ncol
    heights = [fy(ground(pts, c * COL + COL / 2)) for c in range(ncol)]
    for x1, x2, h in lv['water']:   # water columns: type 7, column height = water surface
        for c in range(int(x1 / COL), int(x2 / COL)):
            types[c], heights[c] = 7, fy(h)
    out = bytearray([len(pts)]) + ncol.to_bytes(2, 'big') + bytes([len(lv['marks']), len(lv['props'])])
    for x, h in pts:
        out += int(round(x * M)).to_bytes(2, 'big') + fy(h).to_bytes(2, 'big')
    out += heights[0].to_bytes(2, 'big')
    out += bytes((heights[i - 1] - heights[i]) & 0xFF for i in range(1, ncol))
    types += [0] * (ncol & 1)
    out += bytes(types[i] << 4 | types[i + 1] for i in range(0, ncol, 2))
    for typ, x, h, flag in lv['marks']:
        if h is None:
            h = ground(pts, x) + (OBJ_H if 2 <= typ <= 10 else 0)
        out += bytes([typ]) + int(round(x * M)).to_bytes(2, 'big') + fy(h).to_bytes(2, 'big')
        if typ in (2, 3, 4, 5, 22):
            out.append(flag)
    for x, kind, back in lv['props']:
        out += int(round(x * M)).to_bytes(2, 'big') + fy(ground(pts, x)).to_bytes(2, 'big') + bytes([kind | (0x10 if back else 0)])
    return bytes(out)


def main():
    levels = parse(os.path.join(HERE, 'levels.txt'))
    os.makedirs(OUT, exist_ok=True)
    for board in range(3):
        for stage in range(9):
            data = build(levels[(board, stage)])
            assert len(data) <= 18280
            with open(os.path.join(OUT, 'movie-%d-level-%d' % (board, stage)), 'wb') as f:
                f.write(data)


if __name__ == '__main__':
    main()
