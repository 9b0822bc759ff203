#!/usr/bin/env python3
"""Writes every resource the game loads under src/main/resources: data tables, maps, sprites,
placeholder images (plain coloured rectangles), MIDI tracks and a silent MP3. The map events,
data/ED.dat, come from tools/gen_events.py.

Run from anywhere: python3 tools/gen_resources.py. Paths, sizes and ids come from
src/main/java/GameConfig.java, parsed below. Formats follow DataManager, SpriteData, loadMap,
loadPng2 (stripped PNG) and initAssets (LV.dat).
"""
import os, re, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
OUT = os.path.join(ROOT, "src", "main", "resources")


def read_config():
    """Evaluates the literal constants of GameConfig.java ({..} -> lists) in declaration order."""
    src = open(os.path.join(ROOT, "src", "main", "java", "GameConfig.java"), encoding="utf-8").read()
    src = re.sub(r"/\*.*?\*/", "", src, flags=re.S)
    src = re.sub(r"(?m)^\s*//.*$|(?<=[,{}])\s*//.*$", "", src)
    cfg = {}
    for name, expr in re.findall(r"static final [\w\[\]]+ (\w+) = (.*?);\s*\n", src, re.S):
        expr = re.sub(r"\((byte|int|short)\)", "", expr).replace("{", "[").replace("}", "]")
        try:
            cfg[name] = eval(expr.replace("null", "None"), {}, dict(cfg))
        except Exception:
            pass
    return cfg


C = read_config()
for need in ("dataPath mapDir commonDir effectFolder spritePath uiPath imagePath BASE_PATH FRAME_PATH "
             "mapCount encounterColumns eventColumns FRAME_SETS FRAME_BASE FRAME_COUNTS panelSizes tileSets "
             "skillEffects missSpriteId COMPANION_RESOURCES portraitIds iconNames portraitFlags memberIds "
             "menuActions COUNTER_COUNT chapterFlags digitWidth digitHeight").split():
    assert need in C, "GameConfig value not found: " + need
MAPS = C["mapCount"]
# Sequences every battle sprite (6) and the hint sprite 152 (5) provide must cover GameConfig's ids.
assert max(C[k] for k in ("ACTION_IDLE", "ACTION_MOVE", "ACTION_SELECT", "ACTION_ATTACK", "byAllyAnim",
                          "byEnemyAnim", "deathAction", "celebrateAction")) < 6
assert max(C[k] for k in ("itemAnimId", "warnAnimId", "promptAnimation", "talkAnimId")) < 5


# ---------- binary helpers ----------

def i32(v): return struct.pack(">i", v)
def i16(v): return struct.pack(">h", v)
def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def put(path, data):
    full = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def png(w, h, colors, pix=lambda x, y: 0, clear=False):
    """Indexed PNG; pix(x, y) picks the palette index; clear makes index 0 transparent."""
    def chunk(t, d): return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    rows = b"".join(b"\0" + bytes(pix(x, y) for x in range(w)) for y in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", bytes(c for rgb in colors for c in rgb))
            + (chunk(b"tRNS", b"\0") if clear else b"")
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def stripped(data):
    """loadPng2 format: int full length, then the PNG without its signature and IEND chunk."""
    return i32(len(data)) + data[8:-12]


def stripes(w, h, colors):
    """Image of len(colors) side-by-side blocks, each w x h (a box per colour)."""
    return png(w * len(colors), h, colors, lambda x, y: x // w)


def sprite(boxes, frames, seqs):
    """SpriteData.load: boxes (image, x, y, w, h); frames of parts (box, dx, dy, flags); sequences."""
    d = i16(len(boxes)) + b"".join(i16(v) for b in boxes for v in b) + i16(len(frames))
    for parts in frames:
        d += i16(len(parts)) + b"".join(i16(v) for p in parts for v in p) + i16(0) * 3
    d += i16(len(seqs)) + b"\0"
    return d + b"".join(i16(len(s)) + b"".join(i16(f) for f in s) for s in seqs)


def figure(folder, slot, w, h, colors):
    """Map sprite (hero, NPC, object): sequences 0 stand, 1 walk, 2 stand back, 3 walk back."""
    put("%s/%d" % (folder, slot), stripped(stripes(w, h, colors)))
    boxes = [(slot, 0, 0, w, h), (slot, w, 0, w, h)]
    frames = [[(b, -w // 2, -h + 4 - up, 0)] for b in (0, 1) for up in (0, 1)]
    put("%s/%d.dat" % (folder, slot), sprite(boxes, frames, [[0], [0, 1], [2], [2, 3]]))


def fighter(slot, w, h, color):
    """Battle sprite: 0 idle, 1 attack, 2 skill, 3 hurt, 4 down, 5 cheer (GameConfig ids)."""
    d = C["spritePath"]
    put("%s/%d" % (d, slot), stripped(stripes(w, h, [color, (250, 250, 250)])))
    boxes = [(slot, 0, 0, w, h), (slot, w, 0, w, h), (slot, 0, 0, w, h // 2)]
    frames = [[(0, -w // 2, -h, 0)], [(0, -w // 2, -h - 6, 0)], [(1, -w // 2, -h, 0)], [(2, -w // 2, -h // 2, 0)]]
    seqs = [[0] * 4, [1, 1, 0, 1, 1, 0], [1, 2, 1, 2, 1, 2], [2] * 4, [3] * 6, [1, 0, 1, 0, 1, 0]]
    put("%s/%d.dat" % (d, slot), sprite(boxes, frames, seqs))


def flash(folder, slot, w, h, color, dy, groups=2, n=5, dat=None):
    """One-box effect sprite (file dat, default <slot>.dat) shown for n frames per sequence."""
    put("%s/%d" % (folder, slot), stripped(png(w, h, [color])))
    put("%s/%s.dat" % (folder, dat or slot), sprite([(slot, 0, 0, w, h)], [[(0, -w // 2, dy, 0)]], [[0] * n] * groups))


# ---------- sprites and images ----------

def make_art():
    # Panels: box 0 (normal) and box 1 (highlighted) per row, placed where GameConfig's row comment says.
    base = C["FRAME_BASE"]
    tan = (217, 187, 104)  # behind the selected tab label, which is drawn dark
    for slot, cols in ((base, [(24, 40, 96), (60, 90, 160), tan]), (base + 6, [(40, 30, 80), (90, 70, 150), tan])):
        put("%s/%d" % (C["FRAME_PATH"], slot), stripped(stripes(240, 320, cols)))
    anchor = {  # row -> (dx, dy) of the box from the sprite's drawing point
        C.get("listPanel"): lambda w, h: (-92, 12), C.get("tradePanel"): lambda w, h: (-w // 2, 120),
        C.get("centerPanel"): lambda w, h: (-w // 2, -h // 2), C.get("statusEntry"): lambda w, h: (-w // 2, -h // 2),
        C.get("menuEntry"): lambda w, h: (-w // 2, -h // 2), C.get("descPanel"): lambda w, h: (-w // 2, 155 - h)}
    for row in range(C["FRAME_SETS"]):
        w, h = C["panelSizes"][row]
        img = base if row < 6 else base + 6
        dx, dy = anchor.get(row, lambda w, h: (-w // 2, -h))(w, h)
        frames = [[(0, dx, dy, 0)], [(1, dx, dy, 0)]]
        if row == C.get("tradePanel"):  # tabs: labels at x 25 / 180, y 55 ([0]) or 220 ([1])
            frames = [[(0, dx, dy, 0), (2, -100 + 155 * i, 127, 0)] for i in (0, 1)]
        put("%s/frame%d.dat" % (C["FRAME_PATH"], row + 1),
            sprite([(img, 0, 0, w, h), (img, 240, 0, w, h), (img, 480, 0, 50, 20)], frames, [[0], [1]]))
    # Hint sprite 152 on image 148: sequences 0 none, 1 item, 2 tip, 3 prompt, 4 talk marker.
    hint = [(60, 60, 60), (80, 200, 80), (230, 200, 60), (80, 160, 240), (240, 120, 60)]
    put(C["FRAME_PATH"] + "/148", stripped(stripes(16, 16, hint)))
    put(C["FRAME_PATH"] + "/152.dat", sprite([(148, 16 * i, 0, 16, 16) for i in range(5)],
                                             [[(i, -8, -16, 0)] for i in range(5)], [[i] for i in range(5)]))
    put(C["FRAME_PATH"] + "/arr", stripped(png(12, 8, [(250, 250, 250)])))
    # Title screen: title.png, menu entries m<code>.png, arrow m8, title sprite on images 170/171.
    t = C["BASE_PATH"]
    put(t + "/title.png", png(200, 60, [(200, 160, 40)]))
    for code in sorted(set(C["menuActions"])):
        put("%s/m%d.png" % (t, code), png(100, 24, [(60 + 25 * code, 200 - 20 * code, 90 + 20 * code)]))
    put(t + "/m8", stripped(png(16, 24, [(240, 240, 240)])))
    put(t + "/170", stripped(png(240, 200, [(90, 20, 30)])))
    put(t + "/171", stripped(png(60, 60, [(230, 190, 60)])))
    put(t + "/title.dat", sprite([(170, 0, 0, 240, 200), (171, 0, 0, 60, 60)],
                                 [[(0, -120, -100, 0), (1, -30, -30, 0)]], [[0]]))
    # Intro (TitleCanvas) and "more games" banner: ordinary PNGs.
    put("/gplus/gameLogo.png", png(120, 60, [(240, 240, 240)]))
    put("/gplus/sp0.png", png(176, 160, [(50, 50, 70)]))
    for i in range(1, 9):
        put("/gplus/sp%d.png" % i, png(40, 48, [(40 + 25 * i, 220 - 20 * i, 120)]))
    put("/gplus/moregame.png", png(240, 320, [(40, 120, 200)]))
    # Map tile sheets tile<k>: tile 1 ground, tile 2 exit marker, 16x8 each.
    grounds = [(70, 140, 60), (190, 170, 110), (120, 120, 130), (80, 60, 100)]
    for k in sorted({ts[0] for ts in C["tileSets"]}):
        put("%s/tile%d" % (C["mapDir"], k), stripped(stripes(16, 8, [grounds[(k - 1) % 4], (240, 230, 120)])))
    # Map sprites: hero 126 (images 126 front, 127 back), NPCs and followers, objects.
    com, md = C["commonDir"], C["mapDir"]
    put(com + "/126", stripped(png(16, 28, [(40, 80, 230)])))
    put(com + "/127", stripped(png(16, 28, [(20, 40, 150)])))
    put(com + "/126.dat", sprite([(126, 0, 0, 16, 28), (127, 0, 0, 16, 28)],
                                 [[(b, -8, 4 - 28 - up, 0)] for b in (0, 1) for up in (0, 1)], [[0], [0, 1], [2], [2, 3]]))
    put(com + "/40", stripped(png(16, 28, [(200, 200, 200)])))
    npc = {112: (150, 100, 50), 116: (160, 160, 160)}
    tints = [(240, 130, 180), (240, 150, 40), (170, 90, 230), (40, 190, 190), (250, 250, 210)]
    for i, r in enumerate(C["COMPANION_RESOURCES"]):
        npc[r] = tints[i % 5]
    for slot, col in npc.items():
        figure(com, slot, 16, 28, [col, tuple(c // 2 for c in col)])
    figure(md, 137, 20, 24, [(220, 40, 40), (140, 20, 20)])   # wandering fighter
    figure(md, 100, 24, 16, [(140, 90, 40), (100, 60, 30)])   # storage chest
    figure(md, 79, 24, 12, [(60, 220, 230), (30, 150, 160)])  # save point
    # Portraits / battle icons (48x48): hero 126, companions, flagged speakers 110..127.
    faces = {126: (40, 80, 230)}
    for i, pid in enumerate(C["portraitIds"] + C["iconNames"]):
        faces[pid] = tints[i % 5]
    for i, f in enumerate(C["portraitFlags"]):
        if f == 1:
            faces.setdefault(110 + i, npc.get(110 + i, (200, 200, 200)))
    for pid, col in faces.items():
        put("%s/%d" % (C["imagePath"], pid), stripped(png(48, 48, [col])))
    # Battle: hero 0, enemies 1..40, companions 41..45, defeat sprite; effects; interface.
    fighter(0, 24, 32, (40, 80, 230))
    for i in range(1, 41):
        fighter(i, 32, 32, (200 - 3 * i, 40 + 4 * i, 40))
    for i in range(41, 46):
        fighter(i, 24, 32, tints[i - 41])
    flash(C["spritePath"], C["missSpriteId"], 32, 16, (130, 130, 130), -16)
    for e in sorted({e for e in C["skillEffects"] if e >= 0}):
        flash(C["effectFolder"], e, 32, 32, (250, 230, 60 + 7 * (e - 46)), -32)
    ui = C["uiPath"]
    put(ui + "/hp", stripped(png(53, 4, [(60, 220, 60)])))
    put(ui + "/tb", stripped(png(53, 4, [(230, 200, 40)])))
    put(ui + "/hptxt", stripped(png(9, 16, [(220, 60, 60), (230, 200, 40)], lambda x, y: y // 8)))
    put("/mm_ha", stripped(png(12, 10, [(250, 250, 250)])))  # battle target cursor
    put(ui + "/miss", stripped(png(24, 10, [(200, 200, 200)])))
    flash(ui, 149, 16, 16, (250, 140, 40), -8, groups=1, n=3, dat=153)  # hit sprite 153 on image 149
    # Digit strip "num": 10 glyphs across; row 0 damage (white), row 1 healing (green).
    dw, dh = C["digitWidth"], C["digitHeight"]
    font = [0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF]  # 3x5 bits

    def num(x, y):
        gx, gy = (x % dw - 2) // 2, (y % dh - 1) // 2
        on = 0 <= gx < 3 and 0 <= gy < 5 and font[x // dw] >> (14 - gy * 3 - gx) & 1
        return (1 + y // dh) if on else 0
    put(ui + "/num", stripped(png(10 * dw, 2 * dh, [(0, 0, 0), (250, 250, 250), (80, 240, 80)], num, clear=True)))


# ---------- maps ----------

def map_file(w, h, exits=(), objs=()):
    """loadMap format. exits: (col, row, map, col2, row2); objs: (type, col, row, F[, flag word, 0 = always shown])."""
    attr = [0] * (w * h)
    cw, ch = 2 * w + 1, h + 1
    tiles = [1] * (cw * ch)
    for n, (c, r, *_) in enumerate(exits):
        attr[r * w + c] = n + 1
        x, y = 32 * c + 16 + 16 * (r % 2), 8 * r + 8
        for tx in (x // 16 - 1, x // 16):
            for ty in (y // 8 - 1, y // 8):
                tiles[ty * cw + tx] = 2
    d = struct.pack(">hhhh", cw, ch, w, h) + bytes(tiles) + bytes(attr) + i16(len(objs))
    for t, c, r, f, *shown in objs:
        g, idx = (0, t - 72) if 72 <= t < 136 else (2, 0) if t == 136 else (3, 0) if t == 137 else (2, t)
        d += i32(idx | g << 14 | c << 16 | r << 24) + i32(shown[0] if shown else 0) + i16(f)
    d += i16(len(exits))
    return d + b"".join(i32(1 | m << 4 | c2 << 11 | r2 << 18) for _, _, m, c2, r2 in exits)


START, MAZE = 4, range(88, 98)
# Wandering fighter with offset byte 0: it chases the hero anywhere on its map (a larger offset
# would make it chase only inside that diamond and wander around its home otherwise).
FIGHT = lambda c, r: (137, c, r, 0)
# Spring companions: flag byte 101 shows one only while it waits there (party.buffer 1), sent by an
# event's recruit with a full party, an event's dismiss or the who-leaves choice (tools/gen_events.py).
WAITS = 101
WORLD = {  # map: (width, height, exits, objects)
    4: (12, 44, [(6, 22, 5, 4, 32), (2, 31, 2, 4, 32), (10, 31, 3, 4, 32), (6, 40, 6, 4, 32),
                 (10, 22, 88, 4, 32), (2, 40, 1, 4, 32)],
        [(114, 6, 28, 0), (79, 4, 29, 0)]),
    1: (10, 40, [(4, 34, 4, 3, 38)], [(116, 5, 16, 0)]),
    2: (8, 40, [(4, 34, 4, 3, 31)], [(112, 4, 24, 0), (119, 6, 28, 0, 20 | 26 << 8)]),  # 米娅: from the opening (flag 20) until met (26)
    3: (8, 40, [(4, 34, 4, 9, 31)], [(100, 4, 24, 0)]),
    5: (8, 40, [(4, 34, 4, 6, 24)], [FIGHT(2, 16), FIGHT(5, 20), FIGHT(3, 10)]),
    6: (8, 40, [(4, 34, 4, 6, 38)], [(114, 2, 20, 0, WAITS), (115, 4, 20, 0, WAITS), (119, 6, 20, 0, WAITS),
                                      (122, 3, 24, 0, WAITS), (123, 5, 24, 0, WAITS)]),
}
for m in MAZE:  # up (event to map 90) and down (event to map 89); map 88 leads out to map 4
    down = (4, 34, 4, 10, 24) if m == 88 else (4, 34, 89, 4, 8)
    WORLD[m] = (8, 40, [(4, 6, 90, 4, 32), down], [FIGHT(2, 20), FIGHT(5, 14)])
TOWN = (1, 2, 3, 4, 6)
assert all(41 <= C["memberIds"][t - 110] <= 45 for t, *_ in WORLD[6][3])  # spring NPCs name companions


def make_maps():
    for m in range(1, MAPS + 1):
        w, h, ex, ob = WORLD.get(m, (3, 6, [(1, 3, START, 6, 24)], []))
        put("%s/map%d.dat" % (C["mapDir"], m), map_file(w, h, ex, ob))
    for k in sorted({ts[1] for ts in C["tileSets"]}):  # battle backdrops, one screen of tiles
        put("%s/bat%d.dat" % (C["mapDir"], k), struct.pack(">hhhh", 16, 41, 0, 0) + bytes([1] * 656) + i16(0) * 2)


# ---------- data tables ----------

ITEMS = [  # id order: name, price, effect codes, amounts, shop group (GameConfig.shopMaps)
    ("铜剑", 60, "1", "3", 1), ("火焰剑", 120, "1", "5", 1), ("冰霜剑", 180, "1", "7", 1),
    ("战斧", 240, "1", "9", 1), ("雷神锤", 300, "1", "12", 1), ("木剑", 10, "1", "2", 0),
    ("幸运符", 80, "8", "-1", 1), ("钢剑", 150, "1", "10", 0), ("回春鞋", 100, "11", "-1", 1),
    ("旧地图", 0, "19", "-1", 0), ("钥匙", 0, "10", "-1", 0), ("信物", 0, "19", "-1", 0),
    ("止血草", 10, "17", "3", 1), ("清心丹", 30, "17", "6", 1), ("智慧之石", 150, "14", "-1", 1),
    ("兽皮", 20, "12", "-1", 0), ("兽牙", 30, "12", "-1", 0), ("魔晶", 50, "12", "-1", 0),
    ("古币", 100, "12", "-1", 0), ("铁剑", 80, "1", "4", 0), ("银剑", 200, "1", "8", 0),
    ("长枪", 160, "1", "6", 0), ("弯刀", 220, "1", "9", 0), ("魔剑", 400, "1", "15", 0),
    ("布衣", 30, "15", "2", 1), ("皮甲", 80, "15", "4", 0), ("锁甲", 150, "15", "6", 0),
    ("铁甲", 220, "15", "8", 0), ("银甲", 300, "15", "10", 0), ("战甲", 380, "15", "12", 0),
    ("法袍", 260, "15,16", "5,5", 0), ("龙鳞甲", 500, "15", "15", 0), ("圣衣", 650, "15", "18", 0),
    ("皮靴", 40, "16", "3", 1), ("羽饰", 90, "16", "6", 0), ("戒指", 160, "16,1", "4,2", 0),
    ("项链", 200, "16,15", "5,3", 0), ("小药水", 15, "17", "3", 1), ("中药水", 40, "17", "8", 1),
    ("大药水", 90, "17", "15", 0), ("仙丹", 300, "17", "50", 0), ("回城卷轴", 50, "20", "-1", 1),
    ("护身符", 200, "9,13", "-1,-1", 1), ("传送石", 80, "18", "-1", 1), ("精灵之泪", 0, "17", "99", 0),
    ("力量果实", 0, "1", "5", 0), ("守护果实", 0, "15", "5", 0), ("疾风果实", 0, "16", "5", 0),
    ("生命果实", 0, "2", "10", 0), ("经验之书", 0, "3", "100", 0), ("成长之书", 0, "14", "-1", 0),
]
# name, level, max HP/10, defense, attack, agility, gold, exp, skill types, chances %, skill args
ENEMIES = {1: ("史莱姆", 1, 6, 1, 4, 15, 5, 4, "-", "-", "-"),
           2: ("野狼", 2, 8, 2, 5, 25, 6, 6, "17", "25", "0"),
           3: ("石像", 3, 12, 4, 6, 10, 10, 9, "1,18", "20,25", "0,0"),
           4: ("蝙蝠", 4, 12, 3, 10, 40, 8, 8, "18", "25", "0"),
           5: ("骷髅", 5, 18, 6, 12, 25, 12, 12, "14", "20", "0"),
           6: ("幽灵", 6, 20, 5, 13, 30, 15, 15, "17,22", "20,20", "0,0"),
           40: ("木人", 1, 30, 0, 1, 5, 0, 1, "-", "-", "-")}
MATES = ["14,1", "18,2", "17,21", "3,15", "8,23"]  # companion 41..45 skill types
TEXTS = ["阿雷克，早上好！/北边草原上有怪物，/西边是商店，东边是仓库，/南边是精灵泉。",
         "欢迎光临！/武器、防具和药水都有。",
         "这里是村庄。/在迷宫里迷路时，/就用回城卷轴吧。"]
TALK = {4: [(114, 0, 0)], 2: [(112, 0, 1)], 1: [(116, 0, 2)]}  # map: (object code, flag, TK index)


def make_data():
    dp = C["dataPath"]
    put(dp + "/TK.dat", i32(len(TEXTS)) + b"".join(utf(t) for t in TEXTS))
    ti = i32(MAPS)
    for m in range(1, MAPS + 1):
        scripts = TALK.get(m, [])
        ti += bytes([len(scripts)]) + b"".join(bytes([len(s)]) + struct.pack(">%db" % len(s), *s) for s in scripts)
    put(dp + "/TI.dat", ti)
    assert len(ITEMS) >= C["COUNTER_COUNT"]
    put(dp + "/NI.dat", i32(len(ITEMS)) + b"".join(
        utf(n) + i32(p) + utf(e) + utf(a) + utf("-") + bytes([g]) for n, p, e, a, g in ITEMS))
    # EV: table index = EN value - 1; groups (ids, level thresholds). 255 / 0 keep extra copies out.
    field = ["1", "255", "2", "255", "1,2", "255,255", "3", "255"]
    maze = ["4", "0", "5", "0", "4,5", "0,0", "6", "0"]
    assert C["eventColumns"] == 9
    put(dp + "/EV.dat", i32(56) + b"".join(
        b"\1" + b"".join(utf(s) for s in (maze if 52 <= t <= 55 else field)) for t in range(56)))
    # EN: rows per chapter (table + 1, -2 town music), rows 9..12 camera bounds (-1 = map edge).
    enc = [(-2 if m in TOWN else 54 if m in MAZE else 1 if m == 5 else 0) for m in range(1, C["encounterColumns"] + 1)]
    assert len(C["chapterFlags"]) <= 9
    rows = [enc] * 9 + [[-1] * C["encounterColumns"]] * 4
    put(dp + "/EN.dat", i32(len(rows)) + b"".join(struct.pack(">%db" % len(r), *r) for r in rows))
    roles = b""
    for i in range(1, 46):
        if i > 40:
            r = (C["shortLabels"][i - 41], 5, 20, 5, 10, 25, 0, 0, MATES[i - 41], "50,50", "0,0")
        else:
            r = ENEMIES.get(i, ("怪物%d" % i, i, 6 + 2 * i, i, 6 + i, 20 + i, 3 * i, 3 * i, "-", "-", "-"))
        n, lv, hp, df, at, ag, gold, exp, keys, chance, arg = r
        roles += utf(n) + bytes([0, lv, 0]) + b"".join(i32(v) for v in (hp, df, at, ag, gold, exp))
        roles += b"\0" + utf(keys) + utf(chance) + utf(arg) + b"\0"
    put(dp + "/roles.dat", i32(45) + roles)
    # LV: level L in row L-1: exp for the next level, max HP/10, attack, agility.
    put(dp + "/LV.dat", i32(128) + b"".join(
        i32(max(10 * L, 4 * L * L - 20) if L < 127 else 99999999) + i32(10 + 3 * L) + i32(6 + 2 * L) + i32(20 + 3 * L)
        for L in range(1, 129)))


# ---------- sound ----------

def midi(notes, program):
    """Format-0 MIDI file: one track, 96 ticks per quarter, a quarter note per pitch."""
    ev = b"\0\xc0" + bytes([program])
    for n in notes:
        ev += b"\0\x90" + bytes([n, 80]) + b"\x60\x80" + bytes([n, 0])
    ev += b"\0\xff\x2f\0"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(ev)) + ev


def make_sound():
    tunes = [[60, 64, 67, 72], [67, 65, 64, 62], [48, 55, 48, 55], [72, 67, 64, 60], [60, 62, 64, 65], [45, 48, 52, 48]]
    for i, t in enumerate(tunes):
        put("/music/%d.dot" % i, midi(t, [0, 24, 30, 11, 73, 48][i]))
    # MPEG-1 Layer III, 32 kbit/s, 48 kHz, mono: 96-byte frames; zero side info and data = silence.
    put("/gplus/sp_sound.mp3", (b"\xff\xfb\x14\xc0" + bytes(92)) * 20)


if __name__ == "__main__":
    make_art()
    make_maps()
    make_data()
    make_sound()
    print("resources written to", os.path.normpath(OUT))
