#!/usr/bin/env python3
"""Writes the map events, <dataPath>/ED.dat under src/main/resources, in the format that
DataManager.loadScenes documents. Run from anywhere: python3 tools/gen_events.py.

An event is (id, map, trigger conditions, steps, texts). Step 0 runs as soon as the trigger passes;
every later step first waits with condition 14 (no talk, scene sprite, camera move, flash or shake
running), and a last empty step lets the final action finish before the event returns to the map.
Maps, tiles and object codes are those of tools/gen_resources.py.
"""
import os, re, struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
CONFIG = open(os.path.join(ROOT, "src", "main", "java", "GameConfig.java"), encoding="utf-8").read()
DATA = re.search(r'dataPath = "(.*?)"', CONFIG).group(1)

# Conditions (GameCanvas.checkTriggerConditions).
def on_map(m): return [3, m]
def touched(m, code): return [6, m, code]                  # the object the hero pressed 5 at
def in_party(member): return [9, member, 0]
def flag_on(f): return [20, f, 0, 0]
def flag_off(f): return [20, f, 1, 0]
def stand_on(m, cols, rows): return [16, m] + [v for r in rows for c in cols for v in (c, r)]
CREDITS = [24, 0]                                           # last in a trigger: the event ends in the credits

# Actions (GameCanvas.runEventStep).
def talk(text): return [1, text]
def give(item, n): return [2, item, n]                      # item 0 is money, n x 100
def take(item, n): return [3, item, n]
def equip(item): return [4, item]
def recruit(member): return [5, member]
def dismiss(member): return [6, member]
# spawn: column -1 places the sprite at the map object of that type (the hero for 126), -2 at the follower
def spawn(sprite, col=-1, row=0, key=0): return [7, sprite, col, row, 0, 0, 0, -1, key]
def pose(sprite, animation, key=0): return [8, sprite, animation, 0, 0, key]
def remove(sprite, key=0): return [9, sprite, key]
def battle(enemy, flag, tutorial=()):  # flag set on a win; a loss goes on too
    return [10, enemy, -1, -1, flag, 0, 1] + list(tutorial)  # tutorial: 0, COST_STEP or COST_LIMIT
SHOP = [11]
def walk(sprite, col, row, key=0): return [12, sprite, key, col, row]
def set_flag(f): return [13, f, 1]
def go(m, col, row): return [14, m, col, row]
def flash(frames): return [15, frames, 255, 255, 255]
def shake(frames): return [16, frames]
HERO = spawn(126)                                           # the hero's stand-in: the hero ends where it stands

LINA, KARL, MIA = 41, 42, 43                                # companions; map sprites 114, 115 and 119
OPENED, TOLL, LINA_JOINED, LINA_LEFT, DUEL_WON, KARL_JOINED, MIA_MET = 20, 21, 22, 23, 24, 25, 26  # story flags
HERB, SWORD = 13, 1                                         # 止血草, 铜剑

EVENTS = [
    (0, 4, [on_map(4), flag_off(OPENED)],                   # new game: the start map, Lina walks up
     [[go(4, 6, 32), HERO, spawn(114)], [walk(114, 6, 30)], [talk(0)], [give(HERB, 2)],
      [walk(114, 6, 28), set_flag(OPENED)]],
     ["莉娜：阿雷克，你醒了！/昨晚北边的草原上/出现了好多怪物。/村长在找人去看看，/大家都说你最勇敢。/"
      "这两份止血草你带上，/受伤了就用它吧。/往北走就是草原。"]),
    (1, 4, [flag_on(OPENED), flag_off(TOLL), stand_on(4, range(2, 10), (25, 26))],  # on the way north
     [[HERO, spawn(116)], [talk(0)], [take(HERB, 1)], [talk(1)], [give(0, 5)], [pose(116, 2)],
      [walk(116, 6, 20)], [remove(116), set_flag(TOLL)]],
     ["老人：年轻人，等一等。/我的腿被怪物咬伤了，/能分我一份止血草吗？",
      "老人：谢谢你！/这点钱你拿去用吧。"]),
    (2, 4, [touched(4, 114), flag_on(OPENED), flag_off(LINA_JOINED)],  # press 5 at Lina
     [[HERO, spawn(114)], [talk(0)], [recruit(LINA), remove(114), set_flag(LINA_JOINED)]],
     ["莉娜：你要去草原吗？/我也一起去吧！"]),
    (3, 4, [in_party(LINA), flag_off(LINA_LEFT), stand_on(4, range(4, 9), (37, 38))],  # by the spring path
     [[HERO, spawn(114, -2)], [talk(0)], [dismiss(LINA), walk(114, 6, 40)],
      [remove(114), set_flag(LINA_LEFT)]],
     ["莉娜：我有点累了，/想去精灵泉休息。/需要我的时候，/就到精灵泉来找我。"]),
    (4, 2, [touched(2, 112)],                               # press 5 at the merchant: the shop
     [[HERO, spawn(112)], [talk(0)], [SHOP]],
     ["商人：欢迎光临！/武器、防具和药水都有。"]),
    (8, 2, [touched(2, 119), flag_off(MIA_MET)],           # press 5 at Mia: she joins, or waits at the spring
     [[HERO, spawn(119)], [talk(0)], [recruit(MIA), remove(119), set_flag(MIA_MET)]],
     ["米娅：你要去草原打怪物？/我会一点治疗术，/让我也一起去吧！"]),
    (5, 4, [flag_on(OPENED), flag_off(DUEL_WON), stand_on(4, range(9, 12), (23, 24))],  # before the maze
     [[HERO, spawn(115)], [talk(0), shake(6)], [battle(40, DUEL_WON, [0])]],
     ["卡尔：站住！/想进迷宫的话，/先让我看看你的本事！"]),
    (6, 4, [on_map(4), flag_on(DUEL_WON), flag_off(KARL_JOINED)],  # right after the duel is won
     [[HERO, spawn(115)], [talk(0)], [give(SWORD, 1)], [equip(SWORD)],
      [recruit(KARL), remove(115), set_flag(KARL_JOINED)]],
     ["卡尔：好身手！/这把铜剑送给你，/让我跟你一起走吧。"]),
    (7, 1, [flag_on(KARL_JOINED), stand_on(1, range(4, 7), (17, 18)), CREDITS],  # before the old man
     [[HERO, spawn(116)], [flash(3)], [talk(0)]],
     ["老人：阿雷克，/你和同伴们平安回来了。/草原上的怪物已经散去，/村子又恢复了平静。/谢谢你们！/"
      "……/（全剧终）"]),
]


def lists(ls):
    return bytes([len(ls)]) + b"".join(bytes([len(l)]) + bytes(v & 0xFF for v in l) for l in ls)


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


maps = max(e[1] for e in EVENTS)
out = struct.pack(">i", maps)
for m in range(1, maps + 1):
    events = [e for e in EVENTS if e[1] == m]
    out += bytes([len(events)])
    for eid, _, trigger, steps, texts in events:
        conds = [trigger] + [[[14]]] * len(steps)
        out += bytes([eid, len(conds)])
        out += b"".join(lists(c) + lists(a) for c, a in zip(conds, steps + [[]]))
        out += bytes([len(texts)]) + b"".join(utf(t) for t in texts)
path = os.path.join(ROOT, "src", "main", "resources", DATA.strip("/"), "ED.dat")
os.makedirs(os.path.dirname(path), exist_ok=True)
open(path, "wb").write(out)
print("events written to", os.path.normpath(path))
