/**
 * Constants, tables and texts shared by GameCanvas, GameState and DataManager, plus three small
 * helpers. Everything is static; the class is never instantiated. Positions are for the fixed
 * 240x320 screen.
 */
final class GameConfig {

    /*
     * Resource folders. All are absolute and have no trailing slash; callers append "/" + name.
     * Folders that hold different files with the same names (for example "126") are distinct.
     */

    /** TK, TI, ED, NI, EV, EN, roles and LV .dat files. */
    static final String dataPath = "/data";

    /** map<N>.dat, bat<K>.dat, tile<k> sheets and the map-object sprites 72..109 and 128 and up. */
    static final String mapDir = "/map";

    /**
     * Map sprites below 72 and 110..127: NPCs, companion followers (COMPANION_RESOURCES), image 40
     * and the hero's map sprite 126.dat with images 126 and 127.
     */
    static final String commonDir = "/common";

    /** Skill-effect sprites and images 46..71 (skillEffects, and cutscene sprites 46..71). */
    static final String effectFolder = "/effect";

    /** Battle sprites: hero 0, companions 41..45, enemies 1..40 and missSpriteId. */
    static final String spritePath = "/sprite";

    /** Battle interface images: hp, tb, hptxt, num, miss, 149 and 153.dat. */
    static final String uiPath = "/ui";

    /** Portraits and battle icons: 126 (hero) and the speakers 110..127 set in portraitFlags. */
    static final String imagePath = "/img";

    /** Title screen: title.png, m<code>.png per menuActions code, m8, 170, 171 and title.dat. */
    static final String BASE_PATH = "/title";

    /**
     * Panel sprites frame1..frame<FRAME_SETS>.dat, images FRAME_BASE and FRAME_BASE + 6, image 148,
     * hint sprite 152.dat and the list arrows arr.
     */
    static final String FRAME_PATH = "/frame";

    /*
     * Sizes of the party arrays and of the data files. The save record layout below depends on
     * FLAG_COUNT, BUFFER_SIZE, ITEM_COUNT, TILE_COUNT and COUNTER_COUNT.
     */

    /**
     * Story flags, one byte each. 256 covers every flag index a map object can name (one unsigned
     * byte) as well as the TI.dat flag bytes and the fixed indexes used in the code.
     */
    static final int FLAG_COUNT = 256;

    /** Bag slots: the status page shows 2 columns of 5 rows. */
    static final int ITEM_COUNT = 10;

    /** Key-item slots (items 10..12). */
    static final int TILE_COUNT = 3;

    /**
     * Storage count per item id - 1. Equal to the number of records in NI.dat (items 1..51: 1..44
     * are normal items, 45..51 the special store items).
     */
    static final int COUNTER_COUNT = 51;

    /** Party slots (0 hero, 1 and 2 companions); also the number of enemy slots in a battle. */
    static final int SLOT_COUNT = 3;

    /** Per-companion state indexed by id - 41 (-1 in the party, 1 waiting at the spring). */
    static final int BUFFER_SIZE = 5;

    /** Id of the first companion; companions are 41..45. */
    static final int heroIdBase = 41;

    /** Party slot of the first and second companion. */
    static final int UP_SLOT = 1;
    static final int BACK_SLOT = 2;

    /** EV.dat record: 1 header column + 4 enemy groups x (ids, levels). Must match EV.dat. */
    static final int eventColumns = 9;

    /**
     * Map files map1..map97. Numbers above this load bat<N - mapCount>.dat; maps 88..97 are the
     * maze.
     */
    static final int mapCount = 97;

    /**
     * Bytes per EN.dat row, one per map number 1..mapCount. Event targets must therefore be map
     * numbers up to mapCount.
     */
    static final int encounterColumns = mapCount;

    /*
     * Save record, written by saveGame and read back by loadState and drawSlotList. Layout:
     * FLAG_COUNT flag bytes, then map, column, row, level, hp (2 base-100 bytes), exp (4),
     * companion slots 1 and 2, BUFFER_SIZE companion bytes, ITEM_COUNT (id, equipped) pairs,
     * TILE_COUNT key-item ids, COUNTER_COUNT storage counts and gold (4 base-100 bytes).
     */

    /** Save rows read from the record store; equal to FRAME_COUNTS[0], the slot panels. */
    static final int saveSlots = 3;

    /** Map number; 0 marks an empty slot. */
    static final int saveMapOffset = FLAG_COUNT;
    static final int saveColumnOffset = FLAG_COUNT + 1;
    static final int saveRowOffset = FLAG_COUNT + 2;
    static final int saveLevelOffset = FLAG_COUNT + 3;
    static final int saveHpOffset = FLAG_COUNT + 4;
    static final int saveExpOffset = FLAG_COUNT + 6;
    static final int saveMemberOneOffset = FLAG_COUNT + 10;
    static final int saveMemberTwoOffset = FLAG_COUNT + 11;
    static final int saveFlagsOffset = FLAG_COUNT + 12;
    static final int saveBagOffset = saveFlagsOffset + BUFFER_SIZE;
    static final int saveEquipOffset = saveBagOffset + 2 * ITEM_COUNT;
    static final int saveStockOffset = saveEquipOffset + TILE_COUNT;
    static final int saveGoldOffset = saveStockOffset + COUNTER_COUNT;

    /** Bytes in one save record (351 with the sizes above). */
    static final int saveSize = saveGoldOffset + 4;

    /*
     * Panel sprites. Row r of panelSprites is built from FRAME_PATH/frame<r + 1>.dat into resource
     * slot FRAME_BASE + r and holds FRAME_COUNTS[r] sprites. The .dat boxes draw from image slot
     * FRAME_BASE (file FRAME_PATH/154) or FRAME_BASE + 6 (file FRAME_PATH/160). Every row needs
     * animations 0 and 1 (normal and highlighted). Rows:
     *  0  save-slot panel, one per slot, anchor (120, s * (h + 10) + 20 + h)
     *  1  listPanel: shop, storage and bag list box, anchor (120, 100), box top-left (28, 82)
     *  2  tradePanel: [0] buy/sell or take/store tab header at (120, -75), [1] yes/no box at
     *     (120, 85)
     *  3  titlePanel: money banner at (46, 42) and battle title banner at (123, h)
     *  4  centerPanel: message box centred at (120, 160)
     *  5  cornerPanel: soft-key frames, [0] left at (10, 318), [1] right at (230, 318)
     *  6  menuPanel: in-game menu buttons, 5 entries at (120, 61 * i + 25 + h)
     *  7  descPanel: text box at the bottom, anchor (120, descTextY + h - 160), or (120, -73) for
     *     the status page; text starts 10 px below the top of the box
     *  8  selectedEntry: speaker name tag at (w / 2, descTextY), above the text box
     *  9  statusEntry: status page frame at (120, h / 2)
     *  10 menuEntry: battle command and skill/bag list window at (120, 152)
     */

    static final int FRAME_SETS = 11;

    /** First image/resource slot of the panels; slots 154..164 are free of every other use. */
    static final int FRAME_BASE = 154;

    /** Sprites per row: [0] = saveSlots, [menuPanel] = 5, [tradePanel] = [cornerPanel] = 2. */
    static final int[] FRAME_COUNTS = {saveSlots, 1, 2, 1, 1, 2, 5, 1, 1, 1, 1};

    static final int listPanel = 1;
    static final int tradePanel = 2;
    static final int titlePanel = 3;
    static final int centerPanel = 4;
    static final int cornerPanel = 5;
    static final int menuPanel = 6;
    static final int descPanel = 7;
    static final int selectedEntry = 8;
    static final int statusEntry = 9;
    static final int menuEntry = 10;

    /**
     * Width and height in pixels per row. [0][1] spaces the save slots, [listPanel] is the list box
     * (its width is also the highlight width), [titlePanel][1], [menuPanel][1], [descPanel][1],
     * [selectedEntry] and [statusEntry][1] place those panels.
     */
    static final int[][] panelSizes = {
        {220, 80},  // 0 save slot
        {184, 120}, // 1 list box
        {200, 40},  // 2 trade header / confirm box
        {88, 42},   // 3 title banner
        {240, 320}, // 4 centre panel, the backdrop of help, about and sound (they do not clear the screen)
        {40, 20},   // 5 soft-key corner
        {160, 40},  // 6 menu button
        {240, 90},  // 7 text box
        {92, 26},   // 8 speaker name tag
        {240, 320}, // 9 status page
        {110, 110}, // 10 battle list window
    };

    /*
     * Screen layout.
     */

    /** Top of the dialog and description text; the text box runs from here - 10 to 310. */
    static final int descTextY = 230;

    /** Dialog lines per page. */
    static final int linesPerPage = 3;

    /** Rows shown at once in the shop, price, storage and bag lists. */
    static final int visibleRows = 4;

    /** Bars of the volume setting (volume 0..5). */
    static final int volumeLevels = 5;

    /** One glyph of the uiPath "num" strip: 10 digits across, style 0 in row 0, style 1 below. */
    static final int digitWidth = 10;
    static final int digitHeight = 13;

    /** Status page: portrait top-left, name (level 22 px lower), 7 stat lines from statY. */
    static final int iconX = 10;
    static final int iconY = 10;
    static final int infoX = 90;
    static final int infoY = 20;
    static final int statX = 30;
    static final int statY = 90;

    /** Status page: left edge and top of the bag grid and of the companion skill list. */
    static final int gridX = 12;
    static final int headerHeight = 110;

    /** Title-menu entry codes in menu order: new game, load, help, about, sound, download, exit. */
    static final int[] menuActions = {0, 1, 2, 3, 4, 5, 6};

    /*
     * Battle layout. Heroes stand on the left and enemies on the right.
     */

    /** Home (x, y) of hero slots 0..2. */
    static final int[][] heroPositions = {{60, 200}, {35, 160}, {35, 240}};

    /** Home (x, y) of enemy slots 0..2; the target cursor is drawn at (x, y - 10). */
    static final int[][] enemySlotPositions = {{180, 200}, {205, 160}, {205, 240}};

    /** Per enemy slot: HP bar at (x + 10, y - 8), gauge bar at (x + 10, y); labels at x = 2. */
    static final int[][] enemyBarPositions = {{2, 20}, {2, 40}, {2, 60}};

    /** Per hero slot: slot 0 HP bar at (x, y) and gauge at (x, y + 8); slots 1 and 2 gauge only. */
    static final int[][] heroBarPositions = {{180, 12}, {180, 40}, {180, 54}};

    /*
     * Battle rules.
     */

    /** Full action gauge. */
    static final int barMaxValue = 1000;

    /** The battle is built screenWidth / barDivisor frames after the wipe (12). */
    static final int barDivisor = 20;

    /** Companion agility in tenths of the hero's, indexed by id - 41. */
    static final int[] agilityFactors = {10, 10, 10, 10, 10};

    /** Skill types granted in battle by held item types 1..5; holding all five adds 24 and 25. */
    static final int[][] itemSkillTable = {
        {14},
        {17},
        {18},
        {15, 22},
        {20, 23},
    };

    /** Length of paddedItemSkillIds: every bag slot holding an item with the longest row, plus 24 and 25. */
    static final int itemCapacity = ITEM_COUNT * 2 + 2;

    /**
     * Effect image/.dat id per skill type - 1 (types 1..26), -1 for none. 59 is built as sprite
     * type 14 and plays animation 1 for skill 14 and animation 0 for skill 26.
     */
    static final int[] skillEffects = {
        46, 47, 48, 49, 50, 51, 52, 53, 54, 55,
        56, 57, 58, 59, 60, 61, 62, 63, 64, 65,
        66, 67, 68, 69, 70, 59,
    };

    /** Image/resource slot and spritePath file of the per-enemy defeat sprite. */
    static final int missSpriteId = 150;

    /** Battle-only image slot released when a battle ends. */
    static final int battleImageIndex = missSpriteId;

    /** battleResult codes; 0 is a victory. */
    static final int defeatResult = 1;
    static final int levelUpResult = 2;

    /**
     * Enemies felled by one action that flash the screen red (resolveDeaths counts them) instead
     * of showing their defeat sprites.
     */
    static final int comboTarget = 3;

    /** actionCost values that open the second (13) and third (15) tutorial steps. */
    static final int COST_STEP = 1;
    static final int COST_LIMIT = 2;

    /** Row of the enemy-bar cursor shown in tutorial step 3: 1 = the gauge bar. */
    static final int PRESET_ITEMS = 1;

    /** StateCopy.mode values from roles.dat (0 = normal). */
    static final int frailMode = 1;
    static final int guardedMode = 2;

    /*
     * Battle sprite animations. Every battle sprite .dat has the sequences 0 idle, 1 attack,
     * 2 skill, 3 hurt, 4 down and 5 cheer. 0 means "not started" to the battle code, so none of
     * these may be 0.
     */

    /** Hero plain attack. */
    static final int HERO_ATTACK_ACTION = 1;

    /** Enemy plain attack. */
    static final int ENEMY_ATTACK_ACTION = 1;

    /** Hero skill. */
    static final int HERO_SKILL_ACTION = 2;

    /** Companion and enemy skill. */
    static final int SKILL_ACTION = 2;

    /** Hero 0 reacting to an action of its own side, and to an enemy action. */
    static final int byAllyAnim = 5;
    static final int byEnemyAnim = 3;

    static final int deathAction = 4;
    static final int celebrateAction = 5;

    /*
     * Hint sprite FRAME_PATH/152.dat sequences: 0 none, 1 item hint, 2 tip hint, 3 prompt,
     * 4 tutorial talk marker.
     */

    static final int itemAnimId = 1;
    static final int warnAnimId = 2;
    static final int promptAnimation = 3;
    static final int talkAnimId = 4;

    /*
     * World tables.
     */

    /** Per map - 1: {tile sheet k of mapDir/tile<k>, bat number of its battles}. */
    static final int[][] tileSets = {
        {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, // maps 1-5
        {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, // maps 6-10
        {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, // maps 11-15
        {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, // maps 16-20
        {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, // maps 21-25
        {1, 1}, {1, 1}, {1, 1}, {1, 1}, {2, 2}, // maps 26-30
        {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, // maps 31-35
        {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, // maps 36-40
        {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, // maps 41-45
        {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, // maps 46-50
        {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, // maps 51-55
        {2, 2}, {2, 2}, {2, 2}, {2, 2}, {3, 3}, // maps 56-60
        {3, 3}, {3, 3}, {3, 3}, {3, 3}, {3, 3}, // maps 61-65
        {3, 3}, {3, 3}, {3, 3}, {3, 3}, {3, 3}, // maps 66-70
        {3, 3}, {3, 3}, {3, 3}, {3, 3}, {3, 3}, // maps 71-75
        {3, 3}, {3, 3}, {3, 3}, {3, 3}, {3, 3}, // maps 76-80
        {3, 3}, {3, 3}, {3, 3}, {3, 3}, {3, 3}, // maps 81-85
        {3, 3}, {3, 3}, {4, 4}, {4, 4}, {4, 4}, // maps 86-90
        {4, 4}, {4, 4}, {4, 4}, {4, 4}, {4, 4}, // maps 91-95
        {4, 4}, {4, 4}, // maps 96-97
    };

    /**
     * Rows {minMap, maxMap, targetMap, column, row}. Item effect 18 moves the hero to the target of
     * the first row containing the current map; row dungeonIndex is the maze, which plays the
     * dungeon track.
     */
    static final int[][] teleportTable = {
        {88, 97, 1, 8, 21},
    };

    static final int dungeonIndex = 0;

    /** Maps where item effect 18 works; every map in this range must lie in a teleportTable row. */
    static final int teleportMinMap = 88;
    static final int teleportMaxMap = 97;

    /** Event ids (1-based) that play the battle track. */
    static final int[] specialEvents = {10, 20};

    /**
     * Chapter flags; the index of the first one still 0 selects the EN.dat encounter row (rows
     * 0..3; rows 9..12 are the camera bounds).
     */
    static final int[] chapterFlags = {6, 15, 38, 82};

    /**
     * Shop group (NI.dat flags byte) -> maps whose shop sells it. Group 0 is not sold. Only the
     * first shopItemCount items are offered.
     */
    static final int[][] shopMaps = {
        null,
        {2},
        {2, 30},
        {2, 30, 60},
    };

    static final int shopItemCount = 44;

    /** Spring NPC type - 110 -> companion id; the spring NPCs are 114, 115, 119, 122 and 123. */
    static final int[] memberIds = {0, 0, 0, 0, 41, 42, 0, 0, 0, 43, 0, 0, 44, 45};

    /** Map-object type shown (flag byte 101) while companion 41 + j waits at the spring. */
    static final int[] pickupTypes = {114, 115, 119, 122, 123};

    /** commonDir map sprite of each companion follower, by id - 41. */
    static final byte[] COMPANION_RESOURCES = {114, 115, 119, 122, 123};

    /**
     * Map sprites by object type - 72 (types 72..136). Columns 0-5 are three (x, y) depth points
     * used for types 72..108; columns 6 and 7 are the half-width and half-height used for culling
     * every map object that is not drawn on the top layer.
     */
    static final int[][] spriteTable = {
        {0, 8, -16, 8, 16, 8, 32, 64}, // 72
        {0, 8, -16, 8, 16, 8, 32, 64}, // 73
        {0, 8, -16, 8, 16, 8, 32, 64}, // 74
        {0, 8, -16, 8, 16, 8, 32, 64}, // 75
        {0, 8, -16, 8, 16, 8, 32, 64}, // 76
        {0, 8, -16, 8, 16, 8, 32, 64}, // 77
        {0, 8, -16, 8, 16, 8, 32, 64}, // 78
        {0, 8, -16, 8, 16, 8, 32, 64}, // 79
        {0, 8, -16, 8, 16, 8, 32, 64}, // 80
        {0, 8, -16, 8, 16, 8, 32, 64}, // 81
        {0, 8, -16, 8, 16, 8, 32, 64}, // 82
        {0, 8, -16, 8, 16, 8, 32, 64}, // 83
        {0, 8, -16, 8, 16, 8, 32, 64}, // 84
        {0, 8, -16, 8, 16, 8, 32, 64}, // 85
        {0, 8, -16, 8, 16, 8, 32, 64}, // 86
        {0, 8, -16, 8, 16, 8, 32, 64}, // 87
        {0, 8, -16, 8, 16, 8, 32, 64}, // 88
        {0, 8, -16, 8, 16, 8, 32, 64}, // 89
        {0, 8, -16, 8, 16, 8, 32, 64}, // 90
        {0, 8, -16, 8, 16, 8, 32, 64}, // 91
        {0, 8, -16, 8, 16, 8, 32, 64}, // 92
        {0, 8, -16, 8, 16, 8, 32, 64}, // 93
        {0, 8, -16, 8, 16, 8, 32, 64}, // 94
        {0, 8, -16, 8, 16, 8, 32, 64}, // 95
        {0, 8, -16, 8, 16, 8, 32, 64}, // 96
        {0, 8, -16, 8, 16, 8, 32, 64}, // 97
        {0, 8, -16, 8, 16, 8, 32, 64}, // 98
        {0, 8, -16, 8, 16, 8, 32, 64}, // 99
        {0, 8, -16, 8, 16, 8, 32, 64}, // 100
        {0, 8, -16, 8, 16, 8, 32, 64}, // 101
        {0, 8, -16, 8, 16, 8, 32, 64}, // 102
        {0, 8, -16, 8, 16, 8, 32, 64}, // 103
        {0, 8, -16, 8, 16, 8, 32, 64}, // 104
        {0, 8, -16, 8, 16, 8, 32, 64}, // 105
        {0, 8, -16, 8, 16, 8, 32, 64}, // 106
        {0, 8, -16, 8, 16, 8, 32, 64}, // 107
        {0, 8, -16, 8, 16, 8, 32, 64}, // 108
        {0, 8, -16, 8, 16, 8, 32, 64}, // 109
        {0, 8, -16, 8, 16, 8, 32, 64}, // 110
        {0, 8, -16, 8, 16, 8, 32, 64}, // 111
        {0, 8, -16, 8, 16, 8, 32, 64}, // 112
        {0, 8, -16, 8, 16, 8, 32, 64}, // 113
        {0, 8, -16, 8, 16, 8, 32, 64}, // 114
        {0, 8, -16, 8, 16, 8, 32, 64}, // 115
        {0, 8, -16, 8, 16, 8, 32, 64}, // 116
        {0, 8, -16, 8, 16, 8, 32, 64}, // 117
        {0, 8, -16, 8, 16, 8, 32, 64}, // 118
        {0, 8, -16, 8, 16, 8, 32, 64}, // 119
        {0, 8, -16, 8, 16, 8, 32, 64}, // 120
        {0, 8, -16, 8, 16, 8, 32, 64}, // 121
        {0, 8, -16, 8, 16, 8, 32, 64}, // 122
        {0, 8, -16, 8, 16, 8, 32, 64}, // 123
        {0, 8, -16, 8, 16, 8, 32, 64}, // 124
        {0, 8, -16, 8, 16, 8, 32, 64}, // 125
        {0, 8, -16, 8, 16, 8, 32, 64}, // 126
        {0, 8, -16, 8, 16, 8, 32, 64}, // 127
        {0, 8, -16, 8, 16, 8, 32, 64}, // 128
        {0, 8, -16, 8, 16, 8, 32, 64}, // 129
        {0, 8, -16, 8, 16, 8, 32, 64}, // 130
        {0, 8, -16, 8, 16, 8, 32, 64}, // 131
        {0, 8, -16, 8, 16, 8, 32, 64}, // 132
        {0, 8, -16, 8, 16, 8, 32, 64}, // 133
        {0, 8, -16, 8, 16, 8, 32, 64}, // 134
        {0, 8, -16, 8, 16, 8, 32, 64}, // 135
        {0, 8, -16, 8, 16, 8, 32, 64}, // 136
    };

    /*
     * Names and texts.
     */

    /** Stage name per map - 1 (slot list and stage title). */
    static final String[] stageNames = {
        "地图1", "地图2", "地图3", "地图4", "地图5", "地图6", "地图7", "地图8",
        "地图9", "地图10", "地图11", "地图12", "地图13", "地图14", "地图15", "地图16",
        "地图17", "地图18", "地图19", "地图20", "地图21", "地图22", "地图23", "地图24",
        "地图25", "地图26", "地图27", "地图28", "地图29", "地图30", "地图31", "地图32",
        "地图33", "地图34", "地图35", "地图36", "地图37", "地图38", "地图39", "地图40",
        "地图41", "地图42", "地图43", "地图44", "地图45", "地图46", "地图47", "地图48",
        "地图49", "地图50", "地图51", "地图52", "地图53", "地图54", "地图55", "地图56",
        "地图57", "地图58", "地图59", "地图60", "地图61", "地图62", "地图63", "地图64",
        "地图65", "地图66", "地图67", "地图68", "地图69", "地图70", "地图71", "地图72",
        "地图73", "地图74", "地图75", "地图76", "地图77", "地图78", "地图79", "地图80",
        "地图81", "地图82", "地图83", "地图84", "地图85", "地图86", "地图87", "无限迷宫",
        "无限迷宫", "无限迷宫", "无限迷宫", "无限迷宫", "无限迷宫", "无限迷宫", "无限迷宫", "无限迷宫",
        "无限迷宫",
    };

    /** Skill name per skill type 0..26 (0 = plain attack): battle title, skill lists. */
    static final String[] actionNames = {
        "攻击", "强攻", "疾风", "铁壁", "弱化", "迟缓", "诅咒", "祝福", "回复",
        "驱散", "净化", "死神", "封印", "眩晕", "重击", "横扫", "震慑", "火球",
        "冰箭", "石化", "地震", "定身", "雷暴", "治愈", "裂空", "断魂", "必杀",
    };

    /** One-line description per skill type 0..26. */
    static final String[] skillDescriptions = {
        "普通攻击",
        "一段时间内攻击上升",
        "一段时间内敏捷上升",
        "一段时间内防御上升",
        "一段时间内攻击下降",
        "一段时间内敏捷下降",
        "使目标变得虚弱",
        "攻击防御敏捷都上升",
        "回复少量体力",
        "消除目标的增益状态",
        "消除我方的不良状态",
        "使目标体力只剩1点",
        "使目标无法行动",
        "使目标晕眩一段时间",
        "对一个敌人造成重创",
        "攻击全部敌人",
        "清空全部敌人行动槽",
        "火焰攻击一个敌人",
        "冰箭攻击一个敌人",
        "有几率使敌人石化",
        "震击全部敌人",
        "使一个敌人无法行动",
        "雷电攻击全部敌人",
        "回复自身体力",
        "削减敌人三成体力",
        "削减敌人一半体力",
        "强力的必杀一击",
    };

    /**
     * Item effect label per effect code - 1 (codes 1..20), followed by the amount when it is not
     * negative. The leading space is a breakChars character, so each effect gets its own line.
     */
    static final String[] effectLabels = {
        " 攻击+",
        " 体力上限+",
        " 经验+",
        " 金钱+",
        " 命中+",
        " 闪避+",
        " 暴击+",
        " 有几率不消耗",
        " 免疫眩晕",
        " 钥匙",
        " 行走时回复体力",
        " 特殊道具",
        " 回复效果加倍",
        " 经验加倍",
        " 防御+",
        " 敏捷+",
        " 回复体力",
        " 离开迷宫",
        " 剧情道具",
        " 回到村庄",
    };

    /** Names of the special store items 45..51 (index id - 45); same as their NI.dat labels. */
    static final String[] extraItemNames = {
        "精灵之泪", "力量果实", "守护果实", "疾风果实", "生命果实", "经验之书", "成长之书",
    };

    /**
     * Companion names by id - 41, for the list of who leaves the party (state 29, subState 1,
     * drawMemberList); same as shortLabels.
     */
    static final String[] companionNames = {"莉娜", "卡尔", "米娅", "塞恩", "诺娃"};

    /** In-game menu entries (menuPanel). */
    static final String[] menuLabels = {"返回游戏", "游戏帮助", "保存进度", "声音设置", "主菜单"};

    /** Battle commands: attack, skill, item, shop, escape. */
    static final String[] battleCommandLabels = {"攻击", "技能", "道具", "商店", "逃跑"};

    /** Help pages (state 30), one array of centred lines per page. */
    static final String[][] helpPages = {
        {
            "【操作说明】",
            "2/4/6/8键：移动",
            "5键：确认、对话、调查",
            "左软键：游戏菜单",
            "右软键：暂停",
            "#键：状态与道具",
            "*键：查看提示",
        },
        {
            "【战斗说明】",
            "行动槽满时可以行动",
            "攻击：普通攻击",
            "技能：装备带来的技能",
            "道具：使用回复道具",
            "逃跑：有几率脱离战斗",
        },
        {
            "【道具与同伴】",
            "装备道具可以提升能力",
            "仓库可以存放道具",
            "在精灵泉可以更换同伴",
            "在存档点保存进度",
        },
    };

    /** About screen (state 28). */
    static final String[] aboutLines = {
        "【关于】",
        "角色扮演游戏",
        "版本 1.0",
        "适用于240x320屏幕",
    };

    /** Companion names by id - 41. */
    static final String[] shortLabels = {"莉娜", "卡尔", "米娅", "塞恩", "诺娃"};

    /** Companion subtitle on the status page, by id - 41. */
    static final String[] skillNames = {"剑士", "弓手", "法师", "骑士", "祭司"};

    /** Speaker names for ids 110..127 (index id - 110); 126 is the hero, 127 the narrator. */
    static final String[] longLabels = {
        "村长", "村民", "商人", "卫兵", "莉娜", "卡尔", "老人", "少女", "旅人",
        "米娅", "铁匠", "店主", "塞恩", "诺娃", "神秘人", "精灵", "阿雷克", "旁白",
    };

    /** 1 = speaker id 110 + i has a portrait imagePath/<110 + i>. */
    static final byte[] portraitFlags = {0, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0};

    /** Portrait image per companion id - 41 (status page and dialogs). */
    static final int[] portraitIds = {114, 115, 119, 122, 123};

    /** Battle icon image per companion id - 41. */
    static final int[] iconIds = {114, 115, 119, 122, 123};

    /** Speaker of system messages (party changes). */
    static final int defaultTalkId = 127;

    /** Spring text on map 6 (state 29). */
    static final String specialText = "同伴在精灵泉边等你。/要让他加入队伍吗？";

    /**
     * wrapText character classes: a line is cut at a breakChars character; a keepChars character
     * may hang past the right margin.
     */
    static final String breakChars = " ";
    static final String keepChars = "，。！？、：；,.!?:;";

    /**
     * Message after a lost battle: [0] without companions (speaker 126), [id - 40] from companion
     * id 41..45, whose portrait id is labels[id - 41].
     */
    static final String[] messages = {
        "我……还不能倒在这里……",
        "阿雷克！振作一点！",
        "阿雷克，快醒醒！",
        "不要放弃，阿雷克！",
        "阿雷克，站起来！",
        "阿雷克，我们还没输！",
    };

    static final int[] defeatPortraitIds = {114, 115, 119, 122, 123};

    /** Tutorial battle texts: items (13), bars and targets (14), companion skills (15). */
    static final String msgStart = "体力减少时，可以使用道具来回复。";
    static final String msgAfter = "选择回复道具，按5键使用。";
    static final String msgEnd = "明白了，我试试看。";
    static final String msgIntro1 = "这是敌人的体力，变成零时敌人就会倒下。";
    static final String msgIntro2 = "这是行动槽，槽满的一方可以行动。";
    static final String msgIntro3 = "轮到你行动了，先选择指令吧。";
    static final String msgIntro4 = "用上下键选择目标，按5键攻击。";
    static final String msgLeave = "同伴的行动槽也满了。";
    static final String msgLeave2 = "同伴可以使用各自的技能。";
    static final String msgBattle = "选择一个技能，按5键使用。";

    /**
     * '*' hints on the map: the first row whose flags are all 1 picks keyMessages[row]; row 0 is
     * empty, so keyMessages[0] is the default.
     */
    static final int[][] keyRows = {
        {},
        {82},
        {38},
        {15},
        {6},
    };

    static final String[] keyMessages = {
        "先去村里四处看看吧。",
        "门已经打开了，继续前进吧。",
        "去找同伴们商量一下吧。",
        "这附近应该还有线索。",
        "先把周围调查清楚吧。",
    };

    /*
     * Helpers.
     */

    /**
     * Parses a comma-separated list of decimal numbers, such as "1,15,-3"; spaces around a number
     * are allowed. Rule for every caller: null or "-" means no list, "" an empty list. parseInts
     * returns null for no list (NI values, tested for null) and int[0] for an empty list (EV.dat
     * columns, read with .length).
     */
    static int[] parseInts(String text) {
        if (text == null) {
            return null;
        }
        String list = text.trim();
        if (list.equals("-")) {
            return null;
        }
        if (list.length() == 0) {
            return new int[0];
        }
        int count = 1;
        for (int i = 0; i < list.length(); i++) {
            if (list.charAt(i) == ',') {
                count++;
            }
        }
        int[] values = new int[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = list.indexOf(',', start);
            if (end < 0) {
                end = list.length();
            }
            values[i] = Integer.parseInt(list.substring(start, end).trim());
            start = end + 1;
        }
        return values;
    }

    /**
     * Same list format as parseInts, each value cast to a byte (-128..127). Its callers read
     * .length without a null test (NI data, roles keys), so no list (null or "-") and an empty
     * list both give byte[0]; it never returns null.
     */
    static byte[] parseBytes(String text) {
        int[] values = parseInts(text);
        if (values == null) {
            return new byte[0];
        }
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * True when (px, py) lies beyond the edge b-c, on the side away from a. updateEnemies passes a
     * = the centre of a diamond and b, c = two neighbouring corners, for each quarter in turn, so
     * a point that no call reports is inside the diamond (edges included) and a point outside it
     * is reported by the call of its quarter.
     */
    static boolean inTriangle(int px, int py, int ax, int ay, int bx, int by, int cx, int cy) {
        int dp = (cx - bx) * (py - by) - (cy - by) * (px - bx);
        int da = (cx - bx) * (ay - by) - (cy - by) * (ax - bx);
        return dp != 0 && (da == 0 || dp < 0 != da < 0);
    }
}
