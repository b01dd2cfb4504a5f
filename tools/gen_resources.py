#!/usr/bin/env python3
"""Writes every placeholder resource of the game into src/main/resources (standard library only).

Art is blank: each image is a flat single-colour PNG of the size its painter expects. Files use
MainMIDlet's packed format: a 3-byte little-endian count N, N 3-byte offsets counted from the end
of the header, chunk i = [off[i], off[i+1]). Image chunks hold PNG chunks (1 IHDR, 2 PLTE, 4 IDAT);
table chunks hold decodeShorts tables.
Run: python3 tools/gen_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png_chunks(w, h, rgb):
    """The PNG chunks of a flat 1-bit indexed image: (type id, data) pairs."""
    ihdr = struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0)
    plte = bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255))
    raw = (b'\0' + b'\0' * ((w + 7) // 8)) * h
    return [(1, ihdr), (2, plte), (4, zlib.compress(raw, 9))]


PNG_TYPES = {1: b'IHDR', 2: b'PLTE', 3: b'tRNS', 4: b'IDAT'}


def image_chunk(images):
    """An image chunk: count byte, then per image its PNG chunks (length, type id, data, CRC)."""
    out = bytearray([len(images)])
    for (w, h, rgb) in images:
        chunks = png_chunks(w, h, rgb)
        out.append(len(chunks))
        for (tid, data) in chunks:
            assert len(data) < 32768
            out += struct.pack('>HB', len(data), tid) + data
            out += struct.pack('>I', zlib.crc32(PNG_TYPES[tid] + data) & 0xFFFFFFFF)
    return bytes(out)


def encode_values(values):
    """decodeShorts values: a byte other than 0x80 is a literal; 0x80 and a word mode<<12|count
    give mode 1 raw shorts, mode 2 a repeated byte, mode 3 a repeated short."""
    out = bytearray()
    i = 0
    while i < len(values):
        v = values[i]
        run = 1
        while i + run < len(values) and values[i + run] == v and run < 4095:
            run += 1
        if run >= 3:
            if -128 <= v <= 127:
                out += struct.pack('>BHb', 0x80, 0x2000 | run, v)
            else:
                out += struct.pack('>BHh', 0x80, 0x3000 | run, v)
            i += run
        elif -127 <= v <= 127:
            out += struct.pack('>b', v)
            i += 1
        else:
            out += struct.pack('>BHh', 0x80, 0x1001, v)
            i += 1
    return bytes(out)


def table(rows):
    """A table for decodeShortRows: rectangular rows in the plain form, ragged ones with the
    row-length flag (the first values are the row lengths)."""
    if rows and all(len(r) == len(rows[0]) for r in rows) and rows[0]:
        head = len(rows) << 16 | len(rows[0])
        values = [v for r in rows for v in r]
    else:
        values = [v for r in rows for v in r]
        head = len(rows) << 16 | 0x8000 | len(values)
        values = [len(r) for r in rows] + values
    return struct.pack('>I', head) + encode_values(values)


def flat(values):
    """A one-row table for decodeShorts."""
    return struct.pack('>I', 1 << 16 | len(values)) + encode_values(values)


def packed(chunks):
    offsets = [0]
    for c in chunks:
        offsets.append(offsets[-1] + len(c))
    head = struct.pack('<I', len(offsets))[:3] + b''.join(struct.pack('<I', o)[:3] for o in offsets)
    return head + b''.join(chunks)


def write(path, data):
    full = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def img(name, w, h, rgb):
    write('img/' + name, packed([image_chunk([(w, h, rgb)])]))


ANCHORS = {'c': lambda w, h: (-w // 2, -h // 2), 'tl': lambda w, h: (0, 0), 'bl': lambda w, h: (0, -h),
           'br': lambda w, h: (-w, -h), 'bc': lambda w, h: (-w // 2, -h), 'tr': lambda w, h: (-w, 0),
           'b': lambda w, h: (-w // 2, -h)}


def sprite_chunks(w, h, rgb, frames, sequences, anchor='c', anchors=None, tiles=None, empty=(), offsets=None):
    """One image, one module (the whole image); frames 0..frames-1 each place it by its anchor
    (anchors overrides per frame id, offsets places it at (dx, dy); tiles repeats it n times to the
    right for a frame id; the frame ids in empty draw nothing)."""
    rows = []
    for f in range(frames):
        dx, dy = (offsets or {}).get(f) or ANCHORS[(anchors or {}).get(f, anchor)](w, h)
        n = 0 if f in empty else (tiles or {}).get(f, 1)
        rows.append([v for k in range(n) for v in (0, 0, dx + k * w, dy)])
    return [image_chunk([(w, h, rgb)]), flat([0, 0, w, h]), table(rows), table(sequences)]


def spr(name, w, h, rgb, frames=1, sequences=None, **kw):
    write('spr/' + name, packed(sprite_chunks(w, h, rgb, frames, sequences or [[0]], **kw)))


def data(name, *chunks):
    write('data/' + name, packed(list(chunks)))


def startup():
    img('logo1', 120, 60, 0x2050A0)
    img('logo2', 120, 60, 0xA02050)
    img('logo3', 120, 60, 0x20A050)
    img('title', 320, 320, 0x102040)
    img('name', 160, 40, 0xC0A030)
    img('loading', 100, 30, 0x404060)
    img('panel', 320, 320, 0x1A1A22)
    img('menuShadow', 40, 8, 0x303030)
    img('digits', 70, 11, 0xFFFFFF)
    img('smallDigits', 84, 11, 0xFFFFFF)
    img('colorDigits', 98, 30, 0xFFD040)
    img('items', 100, 40, 0x50C0C0)
    img('buttons', 132, 44, 0x6080C0)
    spr('menuBack', 320, 320, 0x203050, 1, [[0]])
    # sequence 0 is the intro, sequence k + 1 rests on frame k + 1 for menu item k
    spr('menuShip', 24, 16, 0x8090A0, 8, [[0, 0, 0, 0, 0, 0, 0, 0]] + [[k] for k in range(1, 8)])
    spr('menuFlame', 10, 10, 0xFF6020)
    spr('menuGlow', 4, 4, 0xFFFF80)
    spr('menuFront', 2, 2, 0x203050)
    # 8 values per menuShip frame, entries 4 and 5 the cursor offset of that frame
    offsets = []
    for f in range(8):
        offsets += [0, 0, 0, 0, -90, -70 + (f - 1) * 20 if f else 0, 0, 0]
    data('menuOffsets', flat(offsets))
    # ui: frames 0..110; sequences 0..3 the game-menu pages, 4 the map bar at the bottom-left
    spr('ui', 8, 8, 0x00ADA7, 111, [[0], [0], [0], [0], [110]], anchors={110: 'bl'}, tiles={110: 40})
    spr('softKeys', 10, 10, 0xE0E0E0, 14, [[0]],
        anchors={0: 'br', 1: 'bl', 6: 'br', 7: 'bl', 9: 'bl', 10: 'br', 11: 'bc', 12: 'bl', 13: 'bl'})


# actorData columns: 0 type, 1 blocking, 2 width, 3 height, 4 footprint width, 5 depth, 6 shadow,
# 7 drawn behind the map layer when 0, 8 step; the colour of the type's placeholder sprite
ACTOR_TYPES = [
    ([0, 1, 16, 24, 12, 6, 1, 1, 4], 0x4060E0),   # 0 hero 阿尔里斯
    ([1, 1, 16, 24, 12, 6, 1, 1, 4], 0x40A0FF),   # 1 hero 赞恩 (the player)
    ([2, 1, 16, 24, 12, 6, 1, 1, 2], 0xE0A040),   # 2 talking NPC
    ([3, 0, 24, 16, 16, 8, 0, 1, 0], 0x80FF80),   # 3 console (drawn as its marker only)
    ([4, 0, 10, 12, 8, 4, 0, 1, 0], 0xFFFF00),    # 4 switch (drawn as its marker only)
    ([5, 0, 10, 10, 8, 4, 0, 1, 0], 0xFF80FF),    # 5 pick-up
    ([6, 1, 16, 16, 12, 6, 1, 1, 2], 0xC06030),   # 6 mover
    ([7, 0, 20, 20, 0, 0, 0, 1, 0], 0xFF0000),    # 7 encounter zone (no sprite drawn)
    ([8, 0, 16, 8, 12, 4, 0, 1, 0], 0xA0A0A0),    # 8 trap
    ([9, 1, 16, 20, 12, 6, 1, 1, 0], 0xFF4040),   # 9 turret
    ([10, 1, 8, 24, 24, 24, 0, 1, 0], 0x806040),  # 10 door
    ([11, 1, 16, 24, 12, 6, 1, 1, 2], 0xD0D0D0),  # 11 password door
    ([12, 1, 16, 24, 12, 6, 1, 1, 2], 0x60E060),  # 12 planet guard
    ([13, 1, 24, 32, 16, 8, 1, 1, 2], 0x800080),  # 13 boss
    ([14, 0, 8, 8, 8, 4, 0, 1, 0], 0x404040),     # 14 spare
    ([15, 0, 24, 24, 24, 24, 0, 0, 2], 0x7070A0), # 15 lift (under the map layer)
]


def actors():
    data('actorData', table([row for (row, rgb) in ACTOR_TYPES]))
    for t, (row, rgb) in enumerate(ACTOR_TYPES):
        w, h = row[2], row[3]
        if t == 1:
            # stand 0-3, walk 4-7, hit 8-11 (six ticks, then the hit animation loops)
            seqs = [[0]] * 4 + [[0, 0]] * 4 + [[1, 1, 1, 1, 1, 1]] * 4
        elif t == 8:
            seqs = [[0], [0, 1, 0, 1], [2]]             # idle, sprung, spent
        elif t == 9:
            seqs = [[0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3]]  # frame 3 fires
        elif t in (10, 11):
            seqs = [[0], [1]]                          # closed, open
        else:
            seqs = [[0]] * 8
        spr('actor%d' % t, w, h, rgb, 4, seqs, anchor='b', empty=(1,) if t in (10, 11) else (2,) if t == 8 else ())
    spr('marker', 8, 8, 0xFFFF40, 1, [[0]], anchor='b')
    spr('effect', 12, 12, 0xFFFFFF, 1, [[0]], anchor='b')
    img('sky', 320, 48, 0x3050A0)


def rects(mask):
    """Splits the true cells of a grid into rectangles (x, y, w, h) of cells."""
    rows, cols = len(mask), len(mask[0])
    used = [[False] * cols for _ in range(rows)]
    out = []
    for y in range(rows):
        for x in range(cols):
            if mask[y][x] and not used[y][x]:
                w = 1
                while x + w < cols and mask[y][x + w] and not used[y][x + w]:
                    w += 1
                h = 1
                while y + h < rows and all(mask[y + h][x + k] and not used[y + h][x + k] for k in range(w)):
                    h += 1
                for yy in range(y, y + h):
                    for xx in range(x, x + w):
                        used[yy][xx] = True
                out.append((x, y, w, h))
    return out


def game_map(n, cols, rows, walls, holes, actor_rows, header, rgb):
    """A map: 0 the ground sheet, 1 its modules, 2 frames (0 ground = the floor rectangles, 1 the
    empty foreground), 3 the collision grid, 4 the actor rows, 5 the header."""
    grid = [[0] * cols for _ in range(rows)]
    for (x, y, w, h) in walls:
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                grid[yy][xx] = 1
    floor = [[grid[y][x] == 0 for x in range(cols)] for y in range(rows)]
    for (x, y, w, h) in holes:
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                floor[yy][xx] = False
    parts = rects(floor)
    modules = [v for (x, y, w, h) in parts for v in (0, 0, w * 8, h * 8)]
    ground = [v for i, (x, y, w, h) in enumerate(parts) for v in (i, 0, x * 8, y * 8)]
    write('map/%d' % n, packed([image_chunk([(cols * 8, rows * 8, rgb)]), flat(modules), table([ground, []]),
                                table(grid), table(actor_rows), flat(header)]))


def maps():
    # rows: kind, typeId, groupId, spawnIndex, linkA, linkB, linkC, direction, targetId, tileX, tileY
    game_map(0, 60, 50,
             walls=[(0, 0, 60, 4), (0, 49, 60, 1), (0, 0, 1, 50), (59, 0, 1, 50),
                    (30, 0, 1, 20), (30, 23, 1, 27), (14, 14, 4, 4)],
             holes=[(22, 38, 4, 9)],
             actor_rows=[
                 [0, 1, 0, 1, -1, -1, -1, 1, 0, 8, 10],      # player, level 6
                 [3, 2, 0, 0, -1, -1, -1, 1, 1, 12, 10],     # NPC, talk event 1
                 [9, 3, 0, 0, -1, -1, -1, 0, 5, 20, 5],      # console, launch event 5
                 [6, 4, 0, 5, -1, -1, -1, 0, 0, 27, 24],     # switch of door group 5
                 [7, 10, 5, 0, -1, -1, -1, 0, 0, 30, 22],    # door, group 5
                 [8, 5, 0, 0, -1, -1, -1, 0, 0, 8, 20],      # pick-up
                 [1, 6, 0, 0, 12, -1, -1, 7, -1, 5, 30],     # mover, 12 tiles to the right and back
                 [3, 15, 0, 0, -1, -1, -1, 0, 2, 24, 40],    # lift, ride event 2
                 [2, 7, 0, 2, 3, -1, -1, 0, 0, 45, 21],      # encounter zone: shape 3, level 2
                 [5, 8, 0, 3, 3, -1, -1, 0, 0, 40, 36],      # trap: shape 3, level 3
                 [4, 9, 0, 3, 4, 5, -1, 0, 0, 56, 6],        # turret: shapes 4 and 5
             ],
             # width, height, locationIndex, mapId, eventId, eventParam, entry event (-1 none)
             header=[480, 400, 0, 0, 3, 0, 4], rgb=0x506070)
    game_map(80, 40, 40,
             walls=[(0, 0, 40, 4), (0, 39, 40, 1), (0, 0, 1, 40), (39, 0, 1, 40), (20, 0, 1, 10), (20, 13, 1, 27)],
             holes=[],
             actor_rows=[
                 [0, 1, 0, 1, -1, -1, -1, 0, 0, 6, 34],      # player
                 [3, 11, 0, 6, -1, -1, -1, 3, 6, 17, 12],    # password panel of door group 6, event 6
                 [7, 10, 6, 0, -1, -1, -1, 0, 0, 20, 12],    # door, group 6
                 [2, 7, 0, 3, 5, 6, -1, 0, 0, 30, 8],        # quest encounter: shapes 5 and 6
                 [3, 13, 0, 0, -1, -1, -1, 2, 8, 32, 28],    # the boss, event 8
             ],
             header=[320, 320, 1, 80, 7, 0, 9], rgb=0x705040)


# fighter shapes: 0 and 1 the heroes (with 4 skills), 2..7 enemies, 8 the boss; colour, size
SHAPES = [(0x4060E0, 24, 32), (0x40A0FF, 24, 32), (0xC04040, 24, 28), (0xC08040, 24, 20), (0xA040C0, 20, 24),
          (0x40C0A0, 24, 28), (0xC0C040, 20, 20), (0x808080, 28, 32), (0x800080, 40, 48)]


def battle():
    for n, (rgb, w, h) in enumerate(SHAPES):
        # 0 idle, 1 attack, 2 dead, 3 dying, 4 finished, 5 hurt, 6 item, 7-8 spare, 9.. skills
        seqs = [[0], [1] * 6, [3], [2] * 4, [0], [0], [1] * 4, [0], [0]] + ([[1] * 6] * 4 if n < 2 else [])
        spr('fighter%d' % n, w, h, rgb, 4, seqs, anchor='b', empty=(3,))
    write('img/icons', packed([image_chunk([(16, 16, rgb) for (rgb, w, h) in SHAPES])]))
    # shapeStats: 0, 0, move range, label height
    data('shapeStats', table([[0, 0, 40, h] for (rgb, w, h) in SHAPES]))
    # enemyBaseStats: attack, speed, hp bonus points
    data('enemyBaseStats', table([[2, 3, 2], [3, 2, 3], [1, 4, 1], [4, 1, 2]]))
    img('battle', 320, 260, 0x283820)
    img('gauge', 45, 17, 0xFF2020)
    img('portrait', 68, 68, 0x40A0FF)
    img('fail', 120, 40, 0xA01010)
    # the boss battle's roster: 5-short header, then shape 8, an enemy, level 5
    data('rosters', flat([0, 1, 0, 0, 0, 8, 1, 0, 5]))
    # the command bar: frames 1..3 mark attack, skill and item; 11 list header, 15 target, 16 pointer
    spr('battleUi', 20, 10, 0xFFD040, 17, [[0], [1], [2], [3]], empty=(0,),
        offsets={1: (-70, -95), 2: (-10, -95), 3: (50, -95)})
    spr('banner', 100, 14, 0x604020)
    spr('hit', 16, 16, 0xFFFFFF, 1, [[0, 0, 0]], anchor='b')
    spr('ring', 28, 6, 0xFF3030)


def parts():
    """upgradeTable: one chunk per part, a row per level: 0 the price in part points, on row 0
    columns 1..11 the links (column j to node j - 1), 17 the bonus (percent for parts 0 and 1)."""
    links = {0: (2, 3), 1: (4, 5), 2: (6,), 3: (7,), 4: (8,), 5: (9,), 6: (10,)}
    chunks = []
    for n in range(12):
        rows = []
        for level in range(3):
            row = [level + 1] + [0] * 17
            if level == 0:
                for node in links.get(n, ()):
                    row[node + 1] = 1
            row[17] = (level + 1) * (10 if n < 2 else 5 if n < 6 else 0)
            rows.append(row)
        chunks.append(table(rows))
    data('upgradeTable', *chunks)
    spr('nameLabel', 60, 14, 0x40A0FF, 1, [[0]], anchor='tl')
    img('expBar', 48, 9, 0xFFFF00)


# opcodes of the event scripts (GameContext.OP_*)
END, TALK, NOTICE, STORY, WAIT, MOVE, SET, POINTS, TASK, BATTLE, MAP, LAUNCH, STARMAP, PASSWORD, MOSAIC, SCREEN, IF = range(17)


def scripts():
    """One chunk per event id; flags 2 and up are the scripts' own (1 and 5 are the trial's)."""
    data('scripts',
         flat([STORY, 0, MAP, 0, -1, -1]),                                 # 0 new game
         flat([TALK, 0, 0, 1, 0, 1, TASK, 2, END]),                         # 1 the captain's talk
         flat([MOVE, 7, 24, 45, WAIT, 10, MOVE, 7, 24, 40, END]),           # 2 the lift's ride
         flat([BATTLE, -1, 0, 0, END]),                                     # 3 map 0's encounters
         flat([IF, 2, 0, 7, NOTICE, 0, SET, 2, 1, TASK, 0, END]),          # 4 map 0's entry
         flat([LAUNCH, WAIT, 15, TALK, 1, 0, 1, WAIT, 10, STARMAP, MOSAIC, MAP, 80, 6, 34]),  # 5 launch
         flat([IF, 3, 0, 9, TALK, 2, 0, 0, PASSWORD, 0, SET, 3, 1, END]),   # 6 the password panel
         flat([BATTLE, -1, 0, 1, END]),                                     # 7 map 80's quest battle
         flat([IF, 4, 0, 22, TALK, 3, 3, 0, BATTLE, 0, 1, 0, TALK, 4, 3, MOVE, 4, 36, 36, SET, 4, 1, POINTS, 2,
               SCREEN, 0, END]),                                            # 8 the boss
         flat([IF, 6, 0, 10, TALK, 5, 0, TASK, 3, TASK, 4, SET, 6, 1, END]))  # 9 map 80's entry


def scenes():
    img('story', 320, 320, 0x102030)
    for n in range(6):
        img('stripe%d' % n, 64, 56, 0x101840 + n * 0x141008)
    img('starMap', 320, 320, 0x080820)
    # planet markers: frames 10..29 (key + 10, + 10 more once locked); the planet is frame 0
    spr('planet', 12, 12, 0x60C0FF, 30, [[0]], anchors={f: 'tl' for f in range(10, 30)})
    # keyboard: 0 the keys, 1 the input field, 2 and 3 the key highlights
    spr('keyboard', 20, 16, 0x808080, 4, [[0]], anchors={2: 'tl', 3: 'tl'})
    spr('letters', 12, 14, 0xFFFFFF, 26, [[0]], anchor='tl')
    for n, rgb in enumerate((0x303050, 0x404070, 0x505090)):
        img('talk%d' % n, 80, 80, rgb)
    for n in range(5):
        write('head/head_%d' % n, packed([image_chunk([(48, 48, 0x806050 + n * 0x101010)])]))


def books():
    """Six chapters, UTF-8 with a BOM (BookScreen never draws the first character)."""
    titles = ['第一节  苏    醒', '第二节  酷    刑', '第三节  宠    物', '第四节  擂    台', '第五节  意    外', '第六节  朋    友']
    for n, title in enumerate(titles):
        lines = [title, '']
        for k in range(1, 31):
            lines.append('第%d段：这是第%d章的占位文字，用来检验翻页、滚动和书签。' % (k, n + 1))
        write('book/%d.txt' % n, ('\ufeff' + '\n'.join(lines) + '\n').encode('utf-8'))


if __name__ == '__main__':
    startup()
    actors()
    maps()
    battle()
    parts()
    scripts()
    scenes()
    books()
