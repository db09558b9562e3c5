"""Writes the binary assets of the game into src/main/resources (Python 3, stdlib only):

  fnt       glyph maps + two bitmap font descriptors (type 1)       read by loadAssets(2)
  outfits   58 sprite records, palettes, frame entries              loadAssets(2)
  images    pixel data: one type-2 (palette index) block per entry  processPending, readFrame
  audio     six Standard MIDI Files (0 menu, 1-3 levels, 4 won, 5 lost) openAudioStream, loadNextTrack
  logo.png, logo.png2   splash pictures                             initialize

Every sprite is a sheet (cell width/height in the descriptor, one frame entry), so a frame number of any size
just selects cell `frame % cells`.  Only the font sheets and the score digits carry real pictures; everything else
is a flat placeholder box of a plausible size.  Palette index 0 is transparent (tRNS written by writePng).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'src', 'main', 'resources')
FONTDATA_MAX = 18280          # size of Main.ioBuffer: every readResource file and every built PNG must fit


def u16(v):
    return struct.pack('>H', v)


# ---------------------------------------------------------------------------------------------------------
# Glyphs.  One entry per char of GLYPH_CHARS (= frame number in the sheet), separated by spaces.  Each digit
# (base 32) is one pixel row from the cap line down (bit 16 = leftmost column, trailing empty rows omitted);
# big font: 7 rows to the baseline + 2 descender rows, small font: 5 + 1.
GLYPH_CHARS = (''.join(chr(c) for c in range(33, 127) if chr(c) not in '{|}')
               + '¡¢£¥§©ª«¬®°±²³µ¶·¹º»¿Æ\u00d7\u00d8Þßæð÷øþı')
BIG = (
    "ggggg0g kkk aavavaa 4fke5u4 op248j3 cik8lid ggg 8ggggg8 g88888g 04lel4 044v44 0000088g 000u "
    "00000g 2248gg ehjlphe 8o8888s eh1248v v2421he 26aiv22 vgu11he 68guhhe v124888 ehhehhe ehhf12c "
    "00g000g 0080088g 248g842 00u0u g84248g eh12404 ehnlngf ehhvhhh uhhuhhu ehggghe sihhhis vgguggv "
    "vgguggg ehgnhhf hhhvhhh s88888s 72222ic hikokih ggggggv hrllhhh hhpljhh ehhhhhe uhhuggg ehhhlid "
    "uhhukih fgge11u v444444 hhhhhhe hhhhha4 hhhllla hha4ahh hha4444 v1248gv sgggggs gg8422 s44444s "
    "8k 0000000v g8 00c2eie ggsiiis 00eggge 22eiiie 00ciuge 48s8888 00eiiie2c ggsiiii g0ggggg "
    "80888888g ggikoki gggggg8 00qllll 00siiii 00ciiic 00siiisgg 00eiiie22 00koggg 00egc2s 88s8884 "
    "00iiiie 00iiicc 00hhlla 00iicii 00iiiie2c 00u2cgu 009m 00g0ggggg 44ekke44 698s88v ha4v4v4 "
    "egcic2s ehlplhe c2eie0u 05aka5 000v1 ehtrrhe 8k8 44v440v o48s oc4o 00iiiisgg fttd555 000g 8o8s "
    "ciic0u 0ka5ak 4048ghe fkkvkkn 0ha4ah ejlllpe guhhugg ciisiim 00q5fkf a4a1fhe 040v04 00emqis "
    "ggsiiisgg 0088888 "
)
SMALL = (
    "ggg0g kk ksksk coco8 k48gk 8k8kc gg 8ggg8 g888g 0k8k 08s8 0000gg 00s 0000g 448gg 8kkk8 8o88s "
    "o48gs o484o kks44 sgo4o cgsks s4888 sksks sks4o 0g00g 0g00gg 48g84 0s0s g848g o4808 8ksgc 8kskk "
    "okoko cgggc okkko sgogs sgogg cgkkc kkskk s888s 444k8 kkokk ggggs hrlhh iqmii 8kkk8 okogg 8kkoc "
    "okokk cg84o s8888 kkkk8 kkk88 hhlrh kk8kk kk888 s48gs ogggo gg844 o888o 8k 00000s g8 0ckkc gokko "
    "0cggc 4ckkc 08koc 8gogg 0ckc4o gokkk g0ggg 80888g gkokk ggggg 0qlll 0okkk 08kk8 0okkog 0ckkc4 "
    "0kogg 0co4o 8s884 0kkkc 0kkk8 0hlla 0k88k 0kkc4o 0s48s 0co 0g0gggg 8cgc8 c8s8s k8s88 cokco elple "
    "ock0s 0aka 00s4 erpre 8k8 8s80s o8s oco 0kkkog csc44 00g o88 8k80s 0kak 808gc fkvkn 0k8k cksko "
    "gokog 8kokog 0qeke 84ck8 80s08 0ckko gokkog 00888 "
)
# Accent marks drawn as overlay glyphs (font descriptor [8]/[9]); two rows each, for base glyphs 3, 4, 5 wide.
ACCENTS = {
    'g': ("#.. .#.", ".#.. ..#.", ".#... ..#.."),        # grave
    'a': ("..# .#.", "..#. .#..", "...#. ..#.."),        # acute
    'c': (".#. #.#", ".##. #..#", "..#.. .#.#."),        # circumflex
    't': (".## ##.", ".#.# #.#.", ".##.# #.##."),        # tilde
    'd': ("... #.#", "... #..#", "... .#.#."),           # dieresis
    'z': (".#. ##.", "..#. .##.", "..#.. .##.."),        # cedilla (below the baseline)
}
# char, base char, accent
COMPOSED = ("ÀAgÁAaÂAcÃAtÄAdÈEgÉEaÊEcËEdÌIgÍIaÎIcÏIdÑNtÒOgÓOaÔOcÕOtÖOdÙUgÚUaÛUcÜUdÝYaÇCz"
            "àagáaaâacãatäadèegéeaêecëedìıgíıaîıcïıdñntòogóoaôocõotöodùugúuaûucüudýyaÿydçcz")
ALIASES = {'´': "'", '\xad': '-', '¸': ','}      # drawn with another char's glyph
# font 0 (titles, menus, soft keys) = big, font 1 (subtitles, HUD, pager text) = small
# (glyph sheet = sprite `sheet`, accent sheet = `sheet`+1; cell cw x ch incl. a 1px shadow; descender rows; space)
FONTS = [dict(table=BIG, sheet=1, cw=6, ch=12, desc=2, space=3),
         dict(table=SMALL, sheet=3, cw=6, ch=9, desc=1, space=2)]
TOP = 2                       # rows above the cap line in each cell (room for accents on capitals)
INK, SHADOW = 0xFFFFFF, 0x101010


class Img:
    def __init__(self, w, h, colours):
        self.w, self.h, self.colours = w, h, list(colours)   # pixel value v>0 = colours[v-1]
        self.px = bytearray(w * h)

    def fill(self, x, y, w, h, v):
        for yy in range(max(y, 0), min(y + h, self.h)):
            for xx in range(max(x, 0), min(x + w, self.w)):
                self.px[yy * self.w + xx] = v

    def frame(self, x, y, w, h, v, t=1):
        for i in range(t):
            self.fill(x + i, y + i, w - 2 * i, 1, v); self.fill(x + i, y + h - 1 - i, w - 2 * i, 1, v)
            self.fill(x + i, y + i, 1, h - 2 * i, v); self.fill(x + w - 1 - i, y + i, 1, h - 2 * i, v)

    def disc(self, x, y, d, v):
        r = d / 2.0
        for yy in range(d):
            for xx in range(d):
                if (xx + .5 - r) ** 2 + (yy + .5 - r) ** 2 <= r * r:
                    self.fill(x + xx, y + yy, 1, 1, v)

    def bits(self, x, y, rows, v, shadow=0):
        """rows: pixel rows as ints (bit 16 = column 0); a shadow (value `shadow`) is put one pixel down-right."""
        for dx, dy, val in ((1, 1, shadow), (0, 0, v)) if shadow else ((0, 0, v),):
            for r, bits in enumerate(rows):
                for c in range(5):
                    if bits & (16 >> c):
                        self.fill(x + c + dx, y + r + dy, 1, 1, val)


def decode(table):
    return [[int(d, 32) for d in g] for g in table.split()]


def art(s):
    return [int(row.replace('#', '1').replace('.', '0').ljust(5, '0'), 2) for row in s.split()]


def ink_width(rows):
    return max([5 - (r & -r).bit_length() + 1 for r in rows if r] or [0])


def font_assets(f, add_sheet):
    """Builds one font: glyph sheet, accent sheet, glyph map (446 bytes) and descriptor (235 bytes)."""
    glyphs = decode(f['table'])
    assert len(glyphs) == len(GLYPH_CHARS) <= 128, len(glyphs)
    cw, ch, cols = f['cw'], f['ch'], 16
    sheet = Img(cols * cw, -(-len(glyphs) // cols) * ch, [INK, SHADOW])
    for i, rows in enumerate(glyphs):
        sheet.bits(i % cols * cw, i // cols * ch + TOP, rows, 1, 2)
    gmap = [-2] * 446                   # -2 = unsupported (red box), -1 = nothing drawn
    adv = [cw + 1] * 223                # advance table, value = ink width + 1 (pitch = cw + 1 => 1px spacing)
    for c in list(range(127, 160)) + [ord(x) for x in '{|}']:
        gmap[c - 33], adv[c - 33] = -1, 0
    gmap[0xA0 - 33], adv[0xA0 - 33] = -1, f['space'] + 1                # no-break space
    width = {}
    for i, c in enumerate(GLYPH_CHARS):
        width[c] = ink_width(glyphs[i])
        if ord(c) < 256:            # dotless i (U+0131) is only a base for accented i's
            gmap[ord(c) - 33], adv[ord(c) - 33] = i, width[c] + 1
    for c, b in ALIASES.items():
        gmap[ord(c) - 33], adv[ord(c) - 33] = gmap[ord(b) - 33], adv[ord(b) - 33]
    marks = []                          # (accent, row, width class) in frame order
    below = ch - 1 - f['desc']          # first row under the baseline (cedilla)
    for k in range(0, len(COMPOSED), 3):
        c, b, a = COMPOSED[k:k + 3]
        key = (a, below if a == 'z' else 0 if b.isupper() else 1, min(max(width[b], 3), 5))
        if key not in marks:
            marks.append(key)
        gmap[ord(c) - 33], adv[ord(c) - 33] = GLYPH_CHARS.index(b), width[b] + 1
        gmap[223 + ord(c) - 33] = marks.index(key)
    for c in range(33, 256):            # no overlay for the rest
        if gmap[223 + c - 33] == -2:
            gmap[223 + c - 33] = -1
    ov = Img(len(marks) * cw, ch, [INK, SHADOW])
    for i, (a, row, w) in enumerate(marks):
        rows = art(ACCENTS[a][w - 3])
        ov.bits(i * cw, row, rows[:ch - 1 - row] if a == 'z' else rows, 1)    # no shadow: it would hit the letter
    add_sheet(f['sheet'], 0, cw, ch, [sheet])
    add_sheet(f['sheet'] + 1, 0, cw, ch, [ov])
    # fontInfo (drawText): type 1 (bitmap), pitch, space width, y offset, extra below (font height = ch + [3] + [4]),
    # line gap (line height = ch + [3] + [5]), overlay y offset, sheet, overlays on, overlay sheet, proportional.
    # [4] = [5]: TextPager lays its pages out with fontHeight but drawLines steps lines by lineHeight.
    desc = [1, cw + 1, f['space'], -TOP, 1, 1, 0, f['sheet'], 1, f['sheet'] + 1, 1]
    return gmap, desc, adv


# ---------------------------------------------------------------------------------------------------------
# Sprites: id -> (anchor, cell w, cell h, draw(cell image, cell index), colours, cells).  Anchor (MIDP bits)
# only shifts a sheet sprite: 3 = centre, 17 = top centre, 33 = bottom centre, 40 = bottom right, 0 = top left.
def boxed(fill=1, line=2, inset=(0, 0, 0, 0)):
    def draw(im, x, y, w, h, i):
        l, t, r, b = inset
        im.fill(x + l, y + t, w - l - r, h - t - b, fill)
        if line:
            im.frame(x + l, y + t, w - l - r, h - t - b, line)
    return draw


def outline(t=1):
    return lambda im, x, y, w, h, i: im.frame(x, y, w, h, 1, t)


def arrow(im, x, y, w, h, i):
    for r in range(h):
        im.fill(x, y + r, min(r, h - 1 - r) + 1, 1, 1)


def wheel(im, x, y, w, h, i):
    im.disc(x, y, w, 1)
    im.fill(x + w // 2, y + h // 2, 1, 1, 2)


def badge(im, x, y, w, h, i):          # 0 locked, 1 target not reached, 2 target reached
    [boxed(1, 2), outline(), boxed(3, 2)][i](im, x, y, w, h, i)


def tile(im, x, y, w, h, i):           # ground with a lighter top edge
    im.fill(x, y, w, h, 1)
    im.fill(x, y, w, 2, 2)


SPRITES = {
    0: (0, 128, 32, outline(), [0xFA8A37]),                        # title of the main menu (drawTitle(null))
    6: (3, 64, 40, boxed(), [0x303848, 0xA0A8B8]),                 # picture of state 68
    11: (40, 36, 14, outline(), [0xFA8A37]),                        # logo corner of the menus
    12: (3, 4, 7, arrow, [0xFA8A37]),                               # menu cursor
    13: (3, 9, 9, badge, [0x707070, 0xFFD040, 0xFFD040], 3),        # level badge: lock / empty / full
    14: (3, 12, 12, boxed(), [0xFFD040, 0xFFFFFF]),                 # achievement flash
    15: (3, 28, 28, outline(2), [0xFA8A37]),                        # level-select cursor
    17: (3, 9, 9, wheel, [0x303030, 0xC0C0C0]),                     # wheel
    18: (0, 16, 16, boxed(1, 2, (0, 4, 0, 4)), [0xD03030, 0x601010]),    # body pieces, car 0
    19: (0, 16, 16, boxed(1, 2, (0, 4, 0, 4)), [0x3060D0, 0x102060]),    # car 1
    20: (0, 16, 16, boxed(1, 2, (0, 4, 0, 4)), [0x30A040, 0x105020]),    # car 2
    21: (0, 5, 5, boxed(), [0xFFC020, 0xFF5010]),                   # flame
    22: (0, 8, 6, boxed(), [0x909090, 0x404040]),                   # extra body piece
    23: (40, 44, 20, boxed(), [0x263A56, 0x6D8BB0]),                # in-game menu header
    24: (0, 8, 4, lambda im, x, y, w, h, i: im.fill(x, y, w - 1, h, i + 1), [0x606060, 0xFA8A37], 2),
    25: (0, 4, 4, boxed(1, 0), [0xFA8A37]),
    26: (3, 12, 12, outline(), [0xFFFFFF]),                          # marker icons
    27: (3, 12, 12, outline(), [0xFFFF40]),
    28: (3, 12, 12, outline(), [0x40FF40]),
    29: (3, 12, 12, outline(), [0x40C0FF]),
    30: (3, 12, 12, outline(), [0xFF40FF]),
    31: (3, 12, 12, lambda im, x, y, w, h, i: im.fill(x + 2, y + 2, 2 + 3 * i, 8, 1) or im.frame(x, y, w, h, 1),
         [0xFFFFFF], 3),
    32: (0, 8, 8, boxed(), [0xFFD040, 0x806000]),                   # bonus icon above the other car
    33: (17, 11, 11, boxed(), [0x202020, 0x808080]),                # marker background
    34: (0, 12, 12, tile, [0x5A8490, 0x9ACCE0]),                    # water
    57: None,
}
for theme, (ground, edge) in enumerate([(0x6B4A2B, 0x4CA03C), (0x55555D, 0x9A9AA4), (0xB08850, 0xE0C080)]):
    for v in range(4):          # 35 + theme*4 + variant; variants 2, 3 are 24 px high (drawTerrain)
        SPRITES[35 + theme * 4 + v] = (0, 12, 24 if v >= 2 else 12, tile, [ground, edge])
    for kind in range(4):       # pickups 47 + theme*3 + kind (kind 0 is always 47)
        SPRITES[47 + theme * 3 + kind] = (33, 8, 10, boxed(), [[0xE04040, 0x40C0E0, 0xE0E040, 0xC060E0][kind],
                                                               0x202020])
WIDGETS = {7: (10, 11), 8: (10, 11), 9: (24, 8), 10: (24, 8), 16: (28, 6)}   # drawn by drawWidget, no image


def digits_strip():
    """Sprite 5: 10 digits stacked at 10 px (drawScore draws frame 0 at y = -digit*10 inside a clip)."""
    im = Img(8, 100, [0xFFFFFF, SHADOW])
    big = decode(BIG)
    for d in range(10):
        im.bits(1, d * 10 + 1, big[GLYPH_CHARS.index(str(d))], 1, 2)
    return im


# ---------------------------------------------------------------------------------------------------------
def build_graphics():
    records, images = {}, []

    def add_sheet(sid, anchor, w, h, cells):
        """One sheet image (cells side by side) = one frame entry; descriptor d = 7 bytes, no sequence."""
        if len(cells) > 1:
            im = Img(w * len(cells), h, cells[0].colours)
            for i, c in enumerate(cells):
                for y in range(h):
                    im.px[y * im.w + i * w:y * im.w + i * w + w] = c.px[y * c.w:y * c.w + w]
        else:
            im = cells[0]
        records[sid] = (bytes([anchor, 1, 0, 0, w, h, 0]), [len(images)])
        images.append(im)

    fnt_maps, fnt_descs = [], []
    for f in FONTS:
        gmap, desc, adv = font_assets(f, add_sheet)
        desc.append(len(fnt_maps))
        fnt_maps.append(bytes(v & 0xFF for v in gmap))
        fnt_descs.append(bytes(v & 0xFF for v in desc + adv))
    add_sheet(5, 0, 8, 100, [digits_strip()])
    for sid, spec in SPRITES.items():
        if spec is None:
            continue
        anchor, w, h, draw, colours = spec[:5]
        cells = []
        for i in range(spec[5] if len(spec) > 5 else 1):
            im = Img(w, h, colours)
            draw(im, 0, 0, w, h, i)
            cells.append(im)
        add_sheet(sid, anchor, w, h, cells)
    for sid, (w, h) in WIDGETS.items():
        records[sid] = (bytes([0, 1, 0, 0, w, h, 0]), [])
    for sid in range(58):           # id not drawn by the code (57): empty record, draws nothing
        records.setdefault(sid, (bytes(7), []))

    fnt = b'FNT' + bytes([len(fnt_maps)]) + b''.join(u16(len(m)) + m for m in fnt_maps)
    fnt += bytes([len(fnt_descs)]) + b''.join(u16(len(d)) + d for d in fnt_descs)
    out = b'OUT' + u16(len(records))
    for sid in sorted(records):
        d, entries = records[sid]
        out += u16(sid) + u16(len(d)) + d + u16(len(entries)) + b''.join(u16(e) for e in entries)
    out += u16(len(images)) + b''.join(u16(len(im.colours) + 1) + b''.join(struct.pack('>I', c)[1:] for c in
                                                                     [0] + im.colours) for im in images)
    # entry i: palette i, no transform, group key i (one block per entry)
    out += u16(len(images)) + b''.join(u16(i) + b'\0' + u16(i) for i in range(len(images)))
    img = b'IMG\0\0'
    for im in images:
        assert max(im.px) <= len(im.colours)
        assert 100 + 3 * (len(im.colours) + 1) + im.h * (im.w + 1) <= FONTDATA_MAX, (im.w, im.h)
        img += b'\x02' + u16(im.w) + u16(im.h) + bytes(im.px)
    return fnt, out, img


# ---------------------------------------------------------------------------------------------------------
# Music: (program, beats per minute, notes as MIDI numbers, 0 = rest), every note one eighth.
TUNES = [
    (0, 120, "60 64 67 64 65 69 72 69 67 71 74 71 72 67 64 0"),       # 0 menu (loops)
    (81, 150, "45 45 57 45 48 50 52 50 45 45 57 45 55 52 50 48"),     # 1 level tune (loops)
    (81, 160, "40 40 52 40 43 45 47 45 40 40 52 40 50 47 45 43"),     # 2 level tune (loops)
    (81, 140, "50 53 57 53 48 52 55 52 46 50 53 50 45 49 52 57"),     # 3 level tune (loops)
    (56, 140, "60 64 67 72 0 67 72 72"),                               # 4 level completed
    (0, 100, "67 66 65 64 0 0"),                                       # 5 level failed
]
LOOPS = 4                     # tracks 0..3 loop (setLoopCount(-1)) and are not restarted while playing


def midi(program, bpm, notes):
    """A Standard MIDI File, format 0, 96 ticks per quarter."""
    ev = b'\x00\xff\x51\x03' + struct.pack('>I', 60000000 // bpm)[1:] + bytes([0, 0xC0, program])
    rest = 0
    for n in map(int, notes.split()):
        if n == 0:
            rest += 48
            continue
        ev += vlq(rest) + bytes([0x90, n, 100]) + vlq(44) + bytes([0x80, n, 0])
        rest = 4
    ev += vlq(rest) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def vlq(v):
    out = bytes([v & 0x7F])
    while v > 0x7F:
        v >>= 7
        out = bytes([0x80 | (v & 0x7F)]) + out
    return out


def build_audio():
    """Header(3) u8 count, per track: enabled, loop, flags (bit 0: keep playing if current), link -1, u16 size, SMF."""
    out = b'AUD' + bytes([len(TUNES)])
    for k, tune in enumerate(TUNES):
        data = midi(*tune)
        out += bytes([1, k < LOOPS, k < LOOPS, 0xFF]) + u16(len(data)) + data
    return out


def png(w, h, colours, px):
    """A plain 8-bit indexed PNG (palette index 0 transparent)."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    rows = b''.join(b'\0' + bytes(px[y * w:(y + 1) * w]) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in [0] + colours))
            + chunk(b'tRNS', b'\0') + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def logo(edge):
    im = Img(64, 32, [0x202830, edge])
    boxed(1, 2)(im, 0, 0, 64, 32, 0)
    return png(im.w, im.h, im.colours, im.px)


def main():
    fnt, outfits, images = build_graphics()
    files = {'fnt': fnt, 'outfits': outfits, 'images': images, 'audio': build_audio(),
             'logo.png': logo(0xFA8A37), 'logo.png2': logo(0x3E99D8)}
    assert len(fnt) <= FONTDATA_MAX
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-10s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
