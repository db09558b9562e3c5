#!/usr/bin/env python3
"""Builds the string tables /en /de /es /fr /it and /$check.

Sources: strings/<lang>.txt (181 lines, line n = string id n; escapes \\n \\t \\\\ \\uXXXX)
and strings/check.txt.  Output: src/main/resources/.  Python 3, stdlib only.
"""
import os, re, struct, sys

HERE = os.path.dirname(os.path.abspath(__file__))
SRC = os.path.join(HERE, 'strings')
OUT = os.path.normpath(os.path.join(HERE, '..', '..', 'src', 'main', 'resources'))
LANGS = ('en', 'de', 'es', 'fr', 'it')      # applyLanguage, detectLanguage
COUNT = 181                                  # stringTable = new String[181]
NEED_ARG = (91, 119, 120, 178)               # replacePlaceholder(.., 0, ..) callers
HEADER = b'STR'                              # 3 bytes, skipped by loadAssets


def unescape(s):
    return re.sub(r'\\(u[0-9a-fA-F]{4}|.)', lambda m: {'n': '\n', 't': '\t', '\\': '\\'}.get(
        m.group(1), chr(int(m.group(1)[1:], 16)) if m.group(1)[0] == 'u' else m.group(0)), s)


def mutf8(s):
    """DataOutputStream.writeUTF encoding (modified UTF-8)."""
    b = bytearray()
    data = s.encode('utf-16-be')                 # Java chars = UTF-16 code units
    for u in struct.unpack('>%dH' % (len(data) // 2), data):
        if 0 < u < 0x80:
            b.append(u)
        elif u < 0x800:
            b += bytes((0xC0 | u >> 6, 0x80 | u & 0x3F))
        else:
            b += bytes((0xE0 | u >> 12, 0x80 | u >> 6 & 0x3F, 0x80 | u & 0x3F))
    if len(b) > 0xFFFF:
        raise ValueError('string too long')
    return struct.pack('>H', len(b)) + bytes(b)


def read_lang(lang):
    with open(os.path.join(SRC, lang + '.txt'), encoding='utf-8') as f:
        rows = [unescape(l.rstrip('\r\n')) for l in f.read().split('\n')]
    if rows and rows[-1] == '':
        rows.pop()
    if len(rows) != COUNT:
        sys.exit('%s.txt: %d lines, need %d' % (lang, len(rows), COUNT))
    return rows


def check_lang(lang, rows, ref):
    tags = lambda s: sorted(re.findall(r'\{\d+\}', s))
    for i, s in enumerate(rows):
        bad = [c for c in s if ord(c) > 0xFF or ord(c) < 0x20 and c != '\n']
        if bad:   # glyph maps only cover '!'..'\u00ff' (glyphIndex)
            sys.exit('%s id %d: characters outside Latin-1: %r' % (lang, i, bad))
        if tags(s) != tags(ref[i]):
            sys.exit('%s id %d: placeholders %s differ from en %s' % (lang, i, tags(s), tags(ref[i])))
        if re.search(r'\{[^}]{0,3}\}$', s):   # lineLength overruns on a tag at the end
            sys.exit('%s id %d: string ends with a tag' % (lang, i))
    for i in NEED_ARG:
        if '{0}' not in rows[i]:
            sys.exit('%s id %d: needs {0}' % (lang, i))
    labels = rows[40:88]
    if labels.count(rows[69]) != 1 or rows[69] in rows[92:96]:   # drawMenuItem: GameLink label
        sys.exit('%s: string 69 must differ from every other label' % lang)


def lang_file(rows):
    out = bytearray(HEADER + struct.pack('>H', len(rows)))
    for i, s in enumerate(rows):          # ascending ids (readNextString only skips forward)
        u = mutf8(s)
        out += struct.pack('>HH', i, len(u)) + u     # len = utflen + 2
    return bytes(out)


def check_file():
    out = bytearray()
    seen = set()
    with open(os.path.join(SRC, 'check.txt'), encoding='utf-8') as f:
        for n, line in enumerate(f, 1):
            line = line.split('#', 1)[0].split()
            if not line:
                continue
            ids, width, font, mode = line
            for part in ids.split(','):
                a, _, b = part.partition('-')
                for i in range(int(a), int(b or a) + 1):
                    if not 0 <= i < COUNT or i in seen:
                        sys.exit('check.txt:%d: bad or repeated id %d' % (n, i))
                    seen.add(i)
                    out += struct.pack('>hHBB', i, int(width), int(font), mode == 'm')
    return bytes(out + struct.pack('>h', -1))     # read by validateResources


def main():
    os.makedirs(OUT, exist_ok=True)
    ref = read_lang('en')
    for lang in LANGS:
        rows = read_lang(lang)
        check_lang(lang, rows, ref)
        with open(os.path.join(OUT, lang), 'wb') as f:
            f.write(lang_file(rows))
    with open(os.path.join(OUT, '$check'), 'wb') as f:
        f.write(check_file())


if __name__ == '__main__':
    main()
