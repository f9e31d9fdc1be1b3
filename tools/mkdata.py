#!/usr/bin/env python3
"""Writes the suite's data files into src/main/resources (run from anywhere: python3 tools/mkdata.py).

Launcher: /controls /components (big-endian records), packs /s /l /i /f /spr /fm, /cards.m3g.
Game: the /DITW/... libraries and /lock.png (see game() below).
Art is blank placeholder (plain rectangles); text is drawn with system-font glyph sprites.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- little helpers
def u8(v): return struct.pack('<B', v & 0xFF)
def le16(v): return struct.pack('<H', v & 0xFFFF)
def s16(v): return struct.pack('<h', v)
def le32(v): return struct.pack('<I', v & 0xFFFFFFFF)

def pack(entries):
    """ResourceCache pack: u16 n (= entries + 1), n x u32 offsets from the header end, data."""
    offs, pos = [], 0
    for e in entries:
        offs.append(pos); pos += len(e)
    offs.append(pos)
    return le16(len(offs)) + b''.join(le32(o) for o in offs) + b''.join(entries)

def png(w, h, rgb, edge=None):
    """A plain rectangle in colour rgb (0xRRGGBB), optionally with a 1-px border in colour edge."""
    rows = b''
    for y in range(h):
        row = b'\0'
        for x in range(w):
            c = edge if edge is not None and (x in (0, w - 1) or y in (0, h - 1)) else rgb
            row += bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255))
        rows += row
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))

def wav(freq=880, ms=150, rate=8000):
    """8-bit mono PCM square wave."""
    n = rate * ms // 1000
    data = bytes(200 if (i * freq * 2 // rate) % 2 else 56 for i in range(n))
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    body = b'WAVE' + b'fmt ' + le32(len(fmt)) + fmt + b'data' + le32(len(data)) + data
    return b'RIFF' + le32(len(body)) + body

def midi(notes=(72,), ticks=96):
    """Format-0 MIDI file, one track, the notes one after another."""
    ev = b''
    for n in notes:
        ev += b'\x00\x90' + bytes((n, 100)) + bytes((ticks,)) + b'\x80' + bytes((n, 0))
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev

def sprite(modules, frames, anims, palettes, font=None):
    """The team's sprite record (little-endian): modules (kind,w,h,colour), frames [(module,dx,dy,flags)],
    animations [(frame,ticks,dx,dy,flags)], palettes [[0xAARRGGBB..]], font block (spacing, line spacing, space)."""
    b = u8(1) + u8(1 if font else 0) + le16(len(modules))
    for k, w, h, c in modules:
        b += u8(k) + u8(w) + u8(h) + u8(c)
    b += le16(len(frames))
    for fr in frames:
        b += u8(len(fr)) + b''.join(le16(m) + s16(dx) + s16(dy) + u8(fl) for m, dx, dy, fl in fr)
    b += le16(len(anims))
    for an in anims:
        b += u8(len(an)) + b''.join(le16(f) + u8(t) + s16(dx) + s16(dy) + u8(fl) for f, t, dx, dy, fl in an)
    b += u8(len(palettes)) + u8(len(palettes[0])) + b''.join(le32(c) for p in palettes for c in p)
    if font:
        b += bytes(font)
    return b

# Advance widths of SansSerif 12 (MicroEmulator's medium system font), chars 32..126, as chr(48 + w).
WIDTHS = "455:8;:3556:4444888888888844:::6=888987993376:998988798;779545:66887884883373;8888575869665848:"

def font(colours, codes=range(32, 127), height=15, spacing=0, linesp=2):
    """A text font: one kind-3 (system-font glyph) module and one frame per char code, in that order."""
    mods = [(3, ord(WIDTHS[c - 32]) - 48 if 32 <= c < 127 else 12, height, c) for c in codes]
    return sprite(mods, [[(i, 0, 0, 0)] for i in range(len(mods))], [], [[c] for c in colours],
                  (spacing, linesp, ord(WIDTHS[0]) - 48))

def write(path, data):
    p = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f:
        f.write(data)

# ---------------------------------------------------------------- launcher text (/l: English, German)
TEXT = [  # (id name, English, German); ASCII only, the panel font maps char c to glyph c - 32
    ('TITLE', 'Game collection', 'Spielesammlung'),
    ('VERSION', 'VERSION %*', 'VERSION %*'),
    ('PLAYS', 'PLAYS LEFT: %*', 'SPIELE FREI: %*'),
    ('PLAY', 'Play', 'Spielen'),
    ('BUY', 'Buy full version', 'Vollversion kaufen'),
    ('OPTIONS', 'Options', 'Optionen'),
    ('CARDS', 'Cards', 'Karten'),
    ('HELP', 'Help', 'Hilfe'),
    ('EXIT', 'Exit', 'Beenden'),
    ('LOADING', 'loading...', 'laden...'),
    ('SELECT', 'select', 'auswahl'),
    ('BACK', 'back', 'zurueck'),
    ('ENGLISH', 'Language: English', 'Sprache: Englisch'),
    ('GERMAN', 'Language: German', 'Sprache: Deutsch'),
    ('SOUNDON', 'Sound on', 'Ton an'),
    ('SOUNDOFF', 'Sound off', 'Ton aus'),
    ('CARD1', 'First card', 'Erste Karte'),
    ('CARD2', 'Second card', 'Zweite Karte'),
    ('CARD3', 'Third card', 'Dritte Karte'),
    ('HELPTEXT', 'Move with 2 and 8 or the arrow keys, choose with 5 or FIRE. The right soft key goes back. '
                 'This version has a few plays per game; buy the full version to play on.',
                 'Mit 2 und 8 oder den Pfeiltasten bewegen, mit 5 oder FIRE waehlen. Die rechte Taste geht '
                 'zurueck. Diese Version hat wenige Spiele pro Spiel; die Vollversion spielt weiter.'),
    ('HINT', 'Press 5 to choose', 'Mit 5 waehlen'),
]
S = {name: i for i, (name, _, _) in enumerate(TEXT)}

def lang(k):
    b = u8(0) + le16(len(TEXT))
    for t in TEXT:
        s = t[k].encode('utf-8')
        b += le16(len(s)) + s
    return b

# ---------------------------------------------------------------- /components (big-endian)
def rec(data, kids=None, text=None):
    """One record: flag, data ints, child ids (compound) or a string (actions and conditions)."""
    b = struct.pack('>bb', 1 if kids else 0, len(data)) + b''.join(struct.pack('>i', d) for d in data)
    if kids:
        b += b''.join(struct.pack('>h', k) for k in kids)
    elif text is not None:
        t = text.encode('utf-8')
        b += struct.pack('>h', len(t)) + t
    return b

def category(cid, records):
    return struct.pack('>bh', cid, len(records)) + b''.join(records)

# Variables (category 1): kind 0 app property, 1 saved byte, 2 system var, 3 ticker, 4 plain, 5 key mask, 6 pointer
V = ['LANG {1,0}', 'PLAYS {1,4}', 'DONE {2,2}', 'FIRE {5,22}', 'UP {5,20}', 'DOWN {5,21}', 'LEFT {5,17}',
     'RIGHT {5,18}', 'RSK {5,6}', 'LSK {5,5}', 'MENU {4,0}', 'PTR {6,0}', 'TICK {3,0}', 'VER {0,0}',
     'OPT {4,0}', 'KEY0 {5,7}', 'KEY1 {5,8}', 'CARD {4,0}']
VI = {v.split()[0]: i for i, v in enumerate(V)}
VD = [eval(v.split()[1].replace('{', '[').replace('}', ']')) for v in V]

# Conditions (category 4): leaf (variable, op, text); compound = AND of children
C = [('FIRE', 'FIRE', 0, ''), ('UP', 'UP', 0, ''), ('DOWN', 'DOWN', 0, ''), ('LEFT', 'LEFT', 0, ''),
     ('RIGHT', 'RIGHT', 0, ''), ('RSK', 'RSK', 0, ''), ('KEY0', 'KEY0', 0, ''),
     ('LOADED', 'DONE', 2, '1'), ('HASPLAYS', 'PLAYS', 5, '0'), ('NOPLAYS', 'PLAYS', 1, '0'),
     ('PLAYOK', ['FIRE', 'HASPLAYS']), ('PLAYNO', ['FIRE', 'NOPLAYS']), ('TAP', 'PTR', 2, ''),
     ('EARLY', 'TICK', 0, '3000'), ('LSK', 'LSK', 0, ''), ('KEY1', 'KEY1', 0, ''),
     ('UPREP', 'UP', 1, ''), ('DOWNREP', 'DOWN', 1, '')]
CI = {c[0]: i for i, c in enumerate(C)}

# Screens
LOADING, MENU, OPTIONS, CARDSCR, HELPSCR = range(5)

# Actions (category 3): (name, data, text) or (name, [child action names])
A = [('TOMENU', [1, MENU, 0], ''), ('PUSHOPT', [1, OPTIONS, 1], ''), ('PUSHCARDS', [1, CARDSCR, 1], ''),
     ('BACK', [1, 1, 2], ''), ('LAUNCH', [0, 0], ''), ('BUY', [2, 6], ''), ('SNDON', [3, 1], ''),
     ('SNDOFF', [3, 0], ''), ('MIDI', [4, 0], ''), ('LANG0', [5, 0], ''), ('LANG1', [5, 1], ''),
     ('EXIT', [8, 0], ''), ('INJFIRE', [9, 3], ''), ('MENUTOP', [10, VI['MENU']], '0'),
     ('HIDE', [6, 0], ''), ('PREV', [7, 0], ''), ('NEXT', [7, 1], ''), ('SNDONBEEP', ['SNDON', 'MIDI']),
     ('WAV', [4, 1], ''), ('PUSHHELP', [1, HELPSCR, 1], ''), ('REFRESH', [1, 0, 2], ''),
     ('SETLANG0', ['LANG0', 'REFRESH']), ('SETLANG1', ['LANG1', 'REFRESH'])]
AI = {a[0]: i for i, a in enumerate(A)}

def components():
    cats = [
        category(0, [rec([1, -1, 0])]),                 # F0: panel font on panel ref 0, char c -> glyph c - 32
        category(1, [rec(d) for d in VD]),
        category(2, [rec([0] * 16),                     # A0: still (keeps scroll arrows ticking)
                     rec([0, 0, 1, 400] + [0] * 12)]),  # A1: blink every 400 ms
        category(3, [rec([len(a[1])], [AI[k] for k in a[1]]) if len(a) == 2 else rec(a[1], text=a[2]) for a in A]),
        category(4, [rec([len(c[1])], [CI[k] for k in c[1]]) if len(c) == 2 else rec([VI[c[1]], c[2]], text=c[3])
                     for c in C]),
        category(5, [rec([4, 6, 3])]),                  # E0: save byte 4, Full-Version-URL-DITW, product DITW
        category(6, [rec([0]), rec([1])]),              # P0: font sprite, P1: art sprite
    ]
    return b''.join(cats)

# ---------------------------------------------------------------- /controls (big-endian)
def node(kind, x, y, w, h, anchor=0, attrs=(), res=-1, cmds=(), kids=()):
    b = struct.pack('>b5hb', kind, x, y, w, h, anchor, len(attrs)) + b''.join(struct.pack('>i', a) for a in attrs)
    b += struct.pack('>hb', res, len(cmds)) + b''.join(struct.pack('>hh', CI[c], AI[a]) for c, a in cmds)
    return b + struct.pack('>B', len(kids)) + b''.join(kids)

def argb(c): return c - (1 << 32) if c >= 1 << 31 else c

TOP_L, TOP_C, TOP_R, BOT_C = 20, 17, 24, 33
WHITE, YELLOW, GREY = 0, 1, 2   # palettes of the font sprite

def text(x, y, w, sid, case=0, pal=WHITE, anchor=TOP_C, args=(), wrap=0, h=16, res=-1, cmds=()):
    return node(1, x, y, w, h, anchor, [S[sid], case, wrap, 0, pal] + [VI[a] for a in args], res, cmds)

def fill(x, y, w, h, colour, kind=0, colour2=0, cmds=(), kids=()):
    return node(0, x, y, w, h, 0, [kind, argb(colour), argb(colour2)], -1, cmds, kids)

def softkeys(left=None, right='BACK'):
    k = []
    if left:
        k.append(text(4, 302, 80, left, 4, YELLOW, TOP_L, cmds=[('TAP', 'INJFIRE')]))
    if right:
        k.append(text(236, 302, 80, right, 4, YELLOW, TOP_R, cmds=[('TAP', 'BACK')]))
    return k

def arrow(x, y, anchor, positive):
    return node(7, x, y, 8, 8, anchor, [1 if positive else 0, 1, 2], res=0)   # resourceId 0 keeps it ticking

def screens():
    loading = fill(0, 0, 240, 320, 0xFF000000, cmds=[('LOADED', 'TOMENU')], kids=[
        text(120, 130, 200, 'LOADING', 4),
        node(10, 20, 160, 200, 14, 0, [0, 0, argb(0xFFFFFFFF), argb(0xFF00C000), 2, 0])])

    items = [('PLAY', [('PLAYOK', 'LAUNCH'), ('PLAYNO', 'BUY')]), ('BUY', [('FIRE', 'BUY')]),
             ('OPTIONS', [('FIRE', 'PUSHOPT')]), ('CARDS', [('FIRE', 'PUSHCARDS')]),
             ('HELP', [('FIRE', 'PUSHHELP')]), ('EXIT', [('FIRE', 'EXIT')])]
    cells = [node(5, 40, 120 + 30 * i, 160, 30, 0, [], -1, cmds, [text(120, 127 + 30 * i, 156, sid)])
             for i, (sid, cmds) in enumerate(items)]
    menu = fill(0, 0, 240, 320, 0xFF102060, 1, 0xFF000010,
                cmds=[('LSK', 'INJFIRE'), ('KEY0', 'MENUTOP'), ('KEY1', 'WAV')], kids=[
        text(120, 8, 220, 'TITLE', 1, YELLOW),
        node(2, 20, 34, 48, 24, TOP_L, [0, 0, 255]),            # image (placeholder rectangle)
        node(3, 196, 34, 24, 24, 0, [1, 0, -1, 0]),             # sprite: panel 1, animation 0
        text(120, 36, 120, 'VERSION', 2, GREY, args=['VER']),
        text(120, 80, 220, 'PLAYS', 3, WHITE, args=['PLAYS']),
        node(4, 40, 120, 160, 120, 0, [0, 0, 1, 0, len(items), VI['MENU'], VI['MENU']], -1,
             [('UP', 'PREV'), ('DOWN', 'NEXT'), ('UPREP', 'PREV'), ('DOWNREP', 'NEXT')],
             cells + [node(6, 40, 120, 160, 30, 0, [], -1, [], [fill(40, 120, 160, 30, 0xFFFFFF00, 4)]),
                      arrow(120, 120, TOP_C, False), arrow(120, 240, BOT_C, True)]),
        node(0, 0, 254, 240, 20, 0, [3, 0, 0], 1, [('EARLY', 'HIDE')],    # hidden for 3 s, then blinks (A1)
             [text(120, 256, 220, 'HINT', 0, GREY)]),
    ] + softkeys('SELECT', None))

    opts = [('ENGLISH', 'SETLANG0'), ('GERMAN', 'SETLANG1'), ('SOUNDON', 'SNDONBEEP'), ('SOUNDOFF', 'SNDOFF')]
    ocells = [node(5, 20 + 200 * min(i, 1), 140, 200, 30, 0, [], -1, [('FIRE', a)],   # slots 0 and 1 of the
                   [fill(20 + 200 * min(i, 1), 140, 200, 30, 0xFF305080),              # two-slot layout
                    text(120 + 200 * min(i, 1), 147, 180, sid)]) for i, (sid, a) in enumerate(opts)]
    options = fill(0, 0, 240, 320, 0xFF202020, cmds=[('RSK', 'BACK')], kids=[
        text(120, 8, 220, 'OPTIONS', 1, YELLOW),
        node(4, 20, 140, 200, 30, 0, [1, 1, 1, 2, len(opts), VI['OPT'], VI['OPT']], -1,   # one cell, slide
             [('LEFT', 'PREV'), ('RIGHT', 'NEXT'), ('UP', 'PREV'), ('DOWN', 'NEXT')],
             ocells + [arrow(20, 151, TOP_L, False), arrow(220, 151, TOP_R, True)]),
    ] + softkeys('SELECT'))

    cnames = ['CARD1', 'CARD2', 'CARD3']
    cards = fill(0, 0, 240, 320, 0xFF002000, cmds=[('RSK', 'BACK')], kids=[
        text(120, 8, 220, 'CARDS', 1, YELLOW),
        node(8, 0, 30, 240, 220, 0, [len(cnames), VI['CARD'], VI['CARD']], -1,
             [('LEFT', 'NEXT'), ('RIGHT', 'PREV')], [node(9, 0, 0, 0, 0, 0, [3, 4]) for _ in cnames]),
        node(4, 40, 260, 160, 24, 0, [1, 2, 1, 0, len(cnames), VI['CARD'], -1], -1, [],   # follows the carousel, fade
             [node(5, 40, 260, 160, 24, 0, [], -1, [], [text(120, 264, 156, n)]) for n in cnames]),
    ] + softkeys())

    helps = fill(0, 0, 240, 320, 0xFF200020, cmds=[('RSK', 'BACK')], kids=[
        text(120, 8, 220, 'HELP', 1, YELLOW),
        text(10, 40, 220, 'HELPTEXT', 0, WHITE, TOP_L, wrap=1, h=250),
    ] + softkeys())

    blocks = [loading, menu, options, cards, helps]
    return struct.pack('>bbbb', len(blocks), LOADING, MENU, 0) + b''.join(struct.pack('>i', len(b)) + b for b in blocks)

def launcher():
    write('s', pack([midi((72, 76, 79)), wav()]))
    write('l', pack([lang(1), lang(2)]))
    write('i', pack([png(48, 24, 0x808080, 0xFFFFFF),    # I0 image on the main screen
                     png(8, 8, 0x606060), png(8, 8, 0xFFFFFF),   # I1/I2 scroll arrow, normal and lit
                     png(64, 96, 0xC0C0C0, 0x000000), png(64, 96, 0x4040A0, 0xFFFFFF)]))  # I3/I4 card faces
    write('f', pack([]))
    art = sprite([(0, 24, 24, 1), (1, 24, 24, 2), (0, 12, 12, 3)],
                 [[(0, 0, 0, 0), (1, 0, 0, 0)], [(0, 0, 0, 0), (2, 6, 6, 0), (1, 0, 0, 0)]],
                 [[(0, 6, 0, 0, 0), (1, 6, 0, 0, 0)]],
                 [[0xFF000000, 0xFF4080C0, 0xFFFFFFFF, 0xFFFFC000]])
    write('spr', pack([font([0xFFFFFFFF, 0xFFFFFF00, 0xFFA0A0A0]), art]))
    write('fm', pack([]))
    write('cards.m3g', bytes([0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, 0xBB, 0x0D, 0x0A, 0x1A, 0x0A]))  # header only
    write('components', components())
    write('controls', screens())

# ---------------------------------------------------------------- game (DITW): libraries /DITW/<name>
def rspr(frames, anims=((0, 2),), pals=((0xFFFFFFFF, 0xFFC0C0C0, 0xFFFFFF00, 0xFF808080),), font=None):
    """Sprite from frames given as rectangles (kind, x, y, w, h, colour); anims as lists of (frame, ticks)."""
    mods, fr = [], []
    for f in frames:
        items = []
        for k, x, y, w, h, c in f:
            if (k, w, h, c) not in mods:
                mods.append((k, w, h, c))
            items.append((mods.index((k, w, h, c)), x, y, 0))
        fr.append(items)
    if anims and not isinstance(anims[0][0], (list, tuple)):
        anims = [anims]
    return sprite(mods, fr, [[(f, t, 0, 0, 0) for f, t in a] for a in anims], [list(p) for p in pals], font)

HUES = [0xFF3050A0, 0xFF308040, 0xFF904040, 0xFF806020, 0xFF603090, 0xFF207080, 0xFF707070, 0xFF405060]

def pals(n):
    """n palettes: [unused, main colour, white, yellow]."""
    return [(0xFFFFFFFF, HUES[i % 8], 0xFFFFFFFF, 0xFFFFFF00) for i in range(n)]

def box(w, h, nf=8, na=4, af=2, npal=1, centred=True):
    """Placeholder: every frame an outline w x h (odd frames with a small filled square inside);
    na animations of af frames alternating 0 and 1."""
    x, y = (-(w // 2), -(h // 2)) if centred else (0, 0)
    frames = [[(1, x, y, w, h, 1)] + ([(0, x + w // 4, y + h // 4, w // 2, h // 2, 2)] if k % 2 else [])
              for k in range(nf)]
    return rspr(frames, [[(i % 2, 2) for i in range(af)] for _ in range(na)], pals(npal))

def blank(nf=1, na=1, af=2, npal=1):
    """Placeholder with nothing to draw: nf empty frames, na animations of af of them."""
    return sprite([], [[]] * nf, [[(0, 2, 0, 0, 0)] * af] * na, pals(npal))

def screen(colour_index=1, npal=1):
    """Full-screen filled background, frame 0 at (0,0) (module sizes are bytes, so two halves)."""
    return rspr([[(0, 0, 0, 240, 160, colour_index), (0, 0, 160, 240, 160, colour_index)]], pals=pals(npal))

def tile(colour):
    """A board tile centred on the cell centre: 0 normal, 1 colour changer, 2 lit."""
    f0 = [(0, -13, -13, 26, 26, 1)]
    f1 = f0 + [(0, -5, -5, 10, 10, 2)]
    f2 = f0 + [(1, -15, -15, 30, 30, 3)]
    lit = [(i % 2 * 2, 1) for i in range(12)]
    return rspr([f0, f1, f2], [[(0, 2)], lit, [(2, 2), (0, 2)], lit, [(2, 1), (0, 1)]],
                [(0xFFFFFFFF, colour, 0xFFFFFFFF, 0xFFFFFF00)])

GCODES = list(range(32, 127)) + [0xA9]                                     # ASCII and the copyright sign
CHARMAP = bytes(GCODES.index(c) if c in GCODES else 0xFF for c in range(256))   # char code -> glyph frame
GFONT = font([0xFFFFFFFF, 0xFFFFFF00, 0xFFFFA040, 0xFFA0A0A0], GCODES)     # palettes 0..3

# Strings 0..339 (ISO-8859-1, NUL-terminated, no offset table). '' where only locked or unreachable
# screens (story, gallery, statistics) read the id; formats the code parses are kept (see ditw.md 3.3).
GSTR = {
    0: 'Main menu', 1: 'Plays left: ', 2: 'Get the full game', 3: 'Play', 4: 'Game modes', 5: 'Story',
    6: 'Extras', 7: 'Options', 8: 'About', 9: 'Exit', 10: 'Hidden items', 11: 'Score target',
    12: 'Fill the board', 13: 'Collector', 14: 'Puzzle', 15: 'Memory', 16: 'Star hunt', 17: 'Endless',
    18: 'Statistics', 19: 'Help', 20: 'Gallery', 21: 'Achievement!', 22: 'Achievements', 24: 'Reset progress',
    25: 'Sound: on', 26: 'Sound: off', 27: 'Hints: none', 28: 'Hints: 1', 29: 'Hints: 2', 30: 'Tips',
    31: 'Goal', 32: 'Resume', 33: 'Restart level', 34: 'Change mode', 35: 'Exit the game?', 36: 'Yes',
    37: 'No', 38: 'Reset all progress?', 39: 'Yes', 40: 'No', 41: 'Back to the main menu?', 42: 'Yes',
    43: 'No', 44: 'Back to the mode menu?', 45: 'Yes', 46: 'No', 47: 'Restart this level?', 48: 'Yes',
    49: 'No', 50: 'Time is up!', 51: 'Try again', 52: 'Main menu', 53: 'Play with sound?', 54: 'Yes',
    55: 'No', 56: 'How to play', 58: 'Back', 59: 'Select', 60: 'Skip', 61: 'Next', 62: 'Main menu',
    65: '', 66: 'No more moves! The board is shuffled.', 67: 'Time over', 70: 'Press any key', 71: 'Level',
    72: 'Level', 73: 'Best', 74: 'Pause', 76: 'Moves', 77: 'No moves', 78: 'Results',
    79: 'Games played', 80: 'Tiles cleared', 81: 'Best chain', 82: 'Specials made', 83: 'Time played',
    84: 'Levels won', 85: 'Hints used', 86: 'Shuffles', 87: 'Stars found', 88: 'Items found',
    89: 'Pairs found', 90: 'Puzzles solved', 91: 'Unlocked', 96: 'Score', 97: 'Score', 98: 'Money',
    99: 'Time', 100: 'Find the 5 hidden items.', 101: 'Score * points.', 102: 'Earn * to move on.',
    103: 'Make as many matches as you can before the time runs out.', 104: 'Clear every tile from the board.',
    105: 'Find the *.', 106: 'Find the *!', 107: 'Find the star on the board.', 108: 'Collect * tiles.',
    109: 'Collect * tiles of the marked kind.', 110: 'Match on every cell to fill the board.',
    111: 'Find all the pairs.', 112: 'Reach the goal to win.', 113: 'All levels done!',
    114: 'All levels done!', 115: 'All levels done!', 116: 'All levels done!', 117: 'All levels done!',
    118: 'All levels done!', 119: 'All levels done!', 121: 'Tip', 122: 'Help',
    123: 'First match', 124: 'Chain of 3', 125: 'Chain of 5', 126: 'Line blast', 127: 'Colour change',
    128: 'Bomb', 129: 'Wildcard', 130: 'Star found', 131: 'Quick hands', 132: 'No hints', 133: 'Big score',
    134: 'Collector', 135: 'Marathon', 136: 'Make a match.', 137: 'Make a chain of 3.',
    138: 'Make a chain of 5.', 139: 'Set off a line blast.', 140: 'Use a colour changer.',
    141: 'Set off a bomb.', 142: 'Use a wildcard.',
    169: 'New item: ', 170: 'New mode: ', 171: 'New city: ', 172: 'Locked',
    175: 'Swap', 176: 'Swap two tiles next to each other to line up three of a kind.',
    177: 'Specials', 178: 'Lines of four make a line blast, lines of five a colour changer.',
    179: 'Line blast', 180: 'Lines of four make a line blast.',                      # 179..190: the specials'
    181: 'Match it to clear a whole line of tiles.', 182: 'Bomb',                      # tutorial pages and
    183: 'A chain of three matches makes a bomb.',                                    # their Tips pages
    184: 'Bombs clear the tiles around them.', 185: 'Colour changer',
    186: 'Lines of five make a colour changer.',
    187: 'Swap it with a tile to change that colour everywhere.', 188: 'Wildcard',
    189: 'Two lines at once make a wildcard.',
    190: 'Select it when it shows the colour you want.', 191: 'How to play', 192: 'Tips', 193: 'Specials',
    194: 'Game modes', 195: 'Find the hidden items under the tiles.', 196: 'Reach the score before time runs out.',
    197: 'Match on every cell.', 198: 'Collect the marked tiles.', 199: 'Clear the board in few moves.',
    200: 'Turn the cards and find the pairs.', 201: 'Find it on the board.',
    217: 'Longer lines and chains score more points.', 218: 'Plan ahead: the tiles above fall down.',
    219: 'This city is locked.',
    220: 'Tile matching game', 221: 'Version', 222: '', 223: 'Swap tiles to line up', 224: 'three or more.',
    225: '*', 226: '\xa9 2009 Example Studio', 228: 'This trial gives', 229: '90 seconds per play.',
    231: '*', 232: 'Get the full game', 233: 'from the main menu.', 234: 'Thanks for playing!',  # 220-235: About
    328: 'Welcome', 329: 'Ready?', 330: 'Press any key', 331: '0', 332: 'Score', 333: 'Prize', 334: 'Good!',
    335: 'Great!', 336: 'Super!', 337: 'Amazing!', 338: 'Fantastic!', 339: 'Level complete!',
}
for _i in range(202, 217):
    GSTR[_i] = 'Item %d: a thing to find' % (_i - 201)      # text before ':' is the item name
for _i in range(320, 328):
    GSTR[_i] = '0'                                          # story values parsed as integers

def strings():
    return b''.join(GSTR.get(i, '').encode('latin-1') + b'\0' for i in range(340))

def game():
    g = lambda name, entries: write('DITW/' + name, pack(entries))
    g('d14', [rspr([[(0, -80, -40, 160, 80, 1), (1, -80, -40, 160, 80, 2)]], [[(0, 20)]], pals(1))] * 2)
    spin = [[(0, -12 + 16 * (k % 2), -12 + 16 * (k // 2), 8, 8, 3)] for k in range(4)]
    g('d12', [box(32, 32, nf=8, na=2, af=4, npal=8), b'', b'',
              rspr(spin, [[(0, 3)], [(0, 3), (1, 3), (3, 3), (2, 3)]], pals(1))])
    dialog = bytes([3, 0, 0, 156, 0, 1, 0, 0, 0, 0, 0, 100, 0,      # page 1: tiles 0 1 0 (x -100/0/100)
                    3, 0, 0, 156, 0, 0, 0, 0, 0, 1, 0, 100, 0])     # page 2: after the swap: 0 0 1
    import math
    g('d1', [GFONT, GFONT, b'', GFONT, GFONT, CHARMAP, dialog,
             b''.join(le32(120) for _ in range(65)),                # story level times (s)
             b''.join(le32(1000) for _ in range(65)),               # story level scores
             b''.join(s16(round(4096 * math.sin(math.radians(a)))) for a in range(181))])
    d2 = {0: screen(1), 1: screen(1, 8), 6: blank(41, npal=8), 8: blank(4, 19, 4),   # UI frames, overlays: blank
          9: rspr([[(1, -90, -11, 180, 22, 3)]], pals=pals(3)), 10: box(8, 8, nf=1, npal=3),
          11: rspr([[(1, -6, -6, 12, 12, 1)], [(0, -6, -6, 12, 12, 2)], [], [], [], []], [[(0, 2), (1, 2)]] * 4), 12: box(34, 34, nf=11, na=2, af=4),
          13: box(10, 10, nf=2, na=3, af=6, npal=2), 14: blank(), 15: blank(),
          16: box(16, 16, nf=16), 17: box(8, 8, nf=1, npal=2), 18: box(200, 4, nf=2), 19: box(8, 8, nf=1, npal=2),
          20: box(16, 16)}
    g('d2', [d2.get(i, b'') for i in range(21)])     # 2-5 and 7 are story art, never loaded by the trial
    g('d3', [b''] * 6 + [box(16, 16, nf=1)])           # 0-5 achievement icons are never loaded
    g('d4', [box(24, 24, nf=7)])
    cell = lambda c: [(1, 0, 0, 32, 32, c)]
    d5 = [box(10, 10, nf=2, na=1, af=4), box(32, 32, nf=2, na=4, af=4), box(30, 30, nf=2, na=1, af=8),
          box(30, 30, nf=2, na=1, af=13), box(20, 20, nf=10),
          rspr([[(0, 0, 0, 32, 32, 3)] + cell(1)] + [[(0, 0, 0, 32, 32, 2)] + cell(1)] * 9, [[(0, 2), (1, 2)]] * 4,
               [(0xFFFFFFFF, 0xFF606060, 0xFF202020, h) for h in HUES]),           # opaque cell backgrounds
          box(20, 20, nf=1, na=1, af=8), box(24, 24, nf=46, na=8, af=4), box(20, 12, nf=2, na=4, af=16),
          box(28, 28, nf=1, na=3, af=16)]
    d5 += [tile(c) for c in (0xFFE03030, 0xFF30C030, 0xFF3060F0, 0xFFE0E030, 0xFFE040E0, 0xFF40E0E0)]
    g('d5', d5)
    g('s', [strings()])
    g('snd', [midi((60, 64, 67, 72), 48), midi((84,), 24)] + [b''] * 7 + [wav(440, 80)] + [b''] * 21)
    board = [(0, -120, -118, 240, 236, 1), (1, -114, -114, 228, 228, 2)]   # opaque: repaints erase old pixels
    g('c1', [rspr([board, cell(2)] + [board] * 8, pals=pals(1)), box(60, 80, nf=2), blank(3)])
    write('lock.png', png(10, 12, 0xC0C0C0, 0x404040))

if __name__ == '__main__':
    launcher()
    if 'game' in globals():
        game()
