/*
 * Handles what happens after the player touches a map object, the exchange of items between stored
 * counts and the party bag, key input on the bag screen, and the end of a battle. The screen in
 * use is picked by setState with a byte code and by the subState step within it; many handlers
 * only set subState and let the next tick act on it. The party object holds the hero's stats, the
 * bag slots and the per-item storage counts, and the exchange, bag and battle code all read and
 * write them. The five battle arrays are parallel, indexed by fighter slot, and endBattle empties
 * them and frees their cached images before the return map is loaded.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static DataInputStream dataInput = null;
    /**
     * Logical key codes; each handler also accepts the standard MIDP keypad codes, such as 53 for
     * KEY_NUM5 and 35 for KEY_POUND.
     */
    private static int keySelect = 6;
    private static int keyBack = 7;
    private static int keyFire = 5;
    private static int keyUp = 1;
    private static int keyDown = 2;
    private static int keyLeft = 3;
    private static int keyRight = 4;
    private int tickCount;
    private long frameStart;
    private long frameEnd;
    private Random random = new Random();
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The default screen size is 240 by 320; with an 18-pixel cell, text is wrapped to 240 - 2 *
     * 18 = 204 pixels.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private static byte cellWidth = 18;
    private static byte cellHeight = 18;
    private static byte baseSpeed = 100;
    private byte state;
    private byte previousState;
    private byte subState;
    private boolean paused = false;
    public static Graphics graphics;
    private byte pendingState;
    private int keyState = 0;
    private int keyCode;
    private Image[] images = new Image[4];
    private Sprite[] playerSprites;
    private Sprite[] enemySprites;
    /**
     * Battle stat copies, one per player slot, at the same index as the sprite in playerSprites.
     */
    private StateCopy[] heroes;
    /**
     * Entries are set to null when an enemy dies, so an all-null array means every enemy is gone.
     */
    private StateCopy[] enemyStats;
    /**
     * Effect sprites are indexed by enemy slot; resolveDeaths sets one active when its enemy dies.
     */
    private Sprite[] effectSprites;
    private Sprite background;
    private String message;
    private int expGained;
    private int goldGained;
    /**
     * Holds 0, GameConfig.defeatResult or GameConfig.levelUpResult, and it decides how
     * checkBattleOver, checkLevelUp and endBattle go on.
     */
    private int battleResult;
    private int comboCount;
    /**
     * Counts down by one on each checkBattleOver call while it is above zero.
     */
    private int cooldown;
    private Image backBuffer;
    private Image barBack;
    private Image iconImage;
    private int scrollOffset = 0;
    private int focusIndex = -2;
    private int animCounter = 0;
    private boolean battleStarted;
    private int moveStep;
    private int useIndex;
    private int healAmount;
    private boolean battleDrawn;
    private boolean inputLocked;
    public int stepX = 8;
    public int gridRows = 4;
    private int heroX;
    private int heroY;
    private int[] heroImageIds;
    private int[] enemyImageIds;
    private GameState party;
    private Image headerImage;
    private Image[] iconImages;
    private Vector textLines;
    private int pageCount;
    private int pageIndex;
    private int eventCode;
    private boolean dialogOpen;
    /**
     * Story flags; a value of 0 means not yet done, and both event scripts and scripted battle
     * outcomes read or set them.
     */
    private byte[] flags;
    private Vector entities;
    private int eventId;
    private int eventStep;
    private int eventTimer;
    private boolean eventsEnabled;
    private boolean scriptedBattle;
    private int battleFlagIndex;
    private int battleFlagMode;
    private boolean continueAfterDefeat;
    /**
     * Code, drawObjects index and expected tile of the object the player touched;
     * handleTouchedEvent checks all four before it acts.
     */
    private int touchedCode;
    private int touchedIndex;
    private int touchedColumn;
    private int touchedRow;
    private Sprite[][] entryGrid;
    private int menuCursor;
    private boolean closing;
    private int[] usableItems;
    private int exchangeCursor;
    private int exchangeTab;
    /**
     * Item ids of the rows shown in the current exchange tab; exchangeCursor indexes this array.
     */
    private int[] exchangeIds;
    private String bagMessage;
    /**
     * Index into party.bag, kept within 0 to bag.length - 1 by the up and down keys.
     */
    private int cellCursor;
    /**
     * Cycles from 0 to party.equipment.length; only the value 3 lets the fire key use or equip the
     * selected bag item.
     */
    private int detailMode;
    private boolean actionPending;
    private Image overlayImage;
    private boolean hpFull;
    public static boolean debugMode;
    /**
     * One-based map number; event scripts are looked up at mapId - 1.
     */
    private int mapId;
    private int dungeonCount;
    private int returnMap;
    private Sprite[] drawObjects;
    private int cameraX;
    private int cameraY;

    /**
     * Runs the event of a touched object, but only while that object still exists and still stands
     * on the recorded tile; any failure clears dialogOpen and sets eventCode to -1.
     */
    private void handleTouchedEvent() {
        if (touchedCode > 0 && touchedCode != 79) {
            if (touchedIndex >= drawObjects.length || drawObjects[touchedIndex] == null) {
                dialogOpen = false;
                eventCode = -1;
                return;
            }
            int column = tileColumn(drawObjects[touchedIndex].x, drawObjects[touchedIndex].y);
            int row = tileRow(drawObjects[touchedIndex].x, drawObjects[touchedIndex].y);
            // the touched object must still stand on the expected tile
            if (column != touchedColumn || row != touchedRow) {
                dialogOpen = false;
                eventCode = -1;
                return;
            }
            eventCode = touchedCode;
            // On maps 3, 14, 21 and 32, code 100 opens the item exchange; every other case goes
            // through the event scripts.
            if (mapId != 3 && mapId != 14 && mapId != 21 && mapId != 32 || eventCode != 100) {
                // Events are refreshed first so that eventsEnabled reflects the current flags
                // before the check.
                refreshEvents();
                if (eventsEnabled) {
                    // On map 6 these five codes show the shared special text in state 29 instead
                    // of the normal dialog.
                    if (mapId == 6 && (eventCode == 114 || eventCode == 115 || eventCode == 119
                            || eventCode == 122 || eventCode == 123)) {
                        int code = eventCode;
                        setState((byte) 29);
                        subState = 0;
                        headerImage = null;
                        // hasPicture is indexed from code 110, so code 114 reads entry 4.
                        if (GameConfig.hasPicture[code - 110] == 1) {
                            headerImage = loadImage(GameConfig.imagePath + "/" + code);
                        }
                        textLines = wrapText(font, GameConfig.specialText, screenWidth - (cellWidth << 1), "/", cellWidth);
                        // Ceiling division by linesPerPage: with 3 lines per page, 7 lines give 3
                        // pages and 6 lines give 2.
                        pageCount = textLines.size() % GameConfig.linesPerPage > 0
                                ? textLines.size() / GameConfig.linesPerPage + 1
                                : textLines.size() / GameConfig.linesPerPage;
                        pageIndex = 0;
                    } else {
                        String text;
                        // A null result, which also comes back when the script itself switched
                        // screens, is shown as the placeholder "...".
                        if ((text = findEventText(eventCode)) == null) {
                            text = "...";
                        }
                        headerImage = null;
                        // Codes 41 to 45 map to pictureNames entries 0 to 4.
                        if (eventCode < 46 && eventCode > 40) {
                            headerImage = loadImage(GameConfig.imagePath + "/" + GameConfig.pictureNames[eventCode - 41]);
                        } else if (eventCode >= 110 && eventCode < 127 && GameConfig.hasPicture[eventCode - 110] == 1) {
                            headerImage = loadImage(GameConfig.imagePath + "/" + eventCode);
                        }
                        textLines = wrapText(font, text, screenWidth - (cellWidth << 1), "/", cellWidth);
                        pageCount = textLines.size() % GameConfig.linesPerPage > 0
                                ? textLines.size() / GameConfig.linesPerPage + 1
                                : textLines.size() / GameConfig.linesPerPage;
                        pageIndex = 0;
                        setState((byte) 13);
                        dialogOpen = true;
                    }
                } else {
                    dialogOpen = false;
                    eventCode = -1;
                }
            } else {
                openExchange();
            }
        } else {
            dialogOpen = false;
            eventCode = -1;
            // code 79 opens the save screen
            if (touchedCode == 79) {
                loadSaveSlots();
                menuCursor = 0;
                subState = 0;
                setState((byte) 20);
            }
        }
    }

    /**
     * Returns the dialog text for an event code on the current map, or null. A null result comes
     * back when no script matches, when every flag is already set, or when the script's action
     * switched screens itself.
     */
    private String findEventText(int code) {
        if (mapId <= GameData.eventScripts.length) {
            // Scripts are stored per map, and the first script whose leading entry equals the code
            // is the one used.
            for (int entry = 0; entry < GameData.eventScripts[mapId - 1].length; entry++) {
                int[] script = GameData.eventScripts[mapId - 1][entry];
                if (code == script[0]) {
                    // the script holds pairs of (flag index, action) after the event code
                    for (int pair = 1; pair <= script.length - 1 >> 1; pair++) {
                        if (flags[script[(pair << 1) - 1]] == 0) {
                            int action = script[pair << 1];
                            // Actions -1 and -5 end the lookup with no text and no side effect; a
                            // non-negative action indexes eventTexts.
                            if (action != -1) {
                                if (action == -2) {
                                    triggerScriptEvent();
                                    return null;
                                }
                                if (action == -3) {
                                    triggerScriptEvent();
                                    return null;
                                }
                                if (action == -4) {
                                    openExchange();
                                    return null;
                                }
                                if (action != -5) {
                                    return GameData.eventTexts[action];
                                }
                            }
                            return null;
                        }
                    }
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Tab 0 lists every item with a positive storage count, in item order; any other tab lists the
     * occupied bag slots. Only the item ids are kept in exchangeIds.
     */
    private void buildExchangeList(int tab) {
        Vector list = new Vector();
        if (tab == 0) {
            if (party != null && party.itemCounts != null) {
                for (byte index = 0; index < party.itemCounts.length; index++) {
                    // Storage counts are indexed by item id minus one, the same index
                    // GameData.items uses.
                    if (party.itemCounts[index] > 0) {
                        list.addElement(GameData.items[index]);
                    }
                }
            }
        } else if (party != null && party.bag != null) {
            for (byte index = 0; index < party.bag.length; index++) {
                if (party.bag[index] != null) {
                    list.addElement(party.bag[index]);
                }
            }
        }
        exchangeIds = null;
        exchangeIds = new int[list.size()];
        for (byte index = 0; index < list.size(); index++) {
            exchangeIds[index] = ((ItemRecord) list.elementAt(index)).id;
        }
    }

    /**
     * Moves the first bag entry with the selected id into storage. The storage count is capped at
     * 99, and false means no bag entry has that id.
     */
    private boolean storeItem() {
        for (int index = 0; index < party.bag.length; index++) {
            if (party.bag[index] != null && party.bag[index].id == exchangeIds[exchangeCursor]) {
                party.itemCounts[party.bag[index].id - 1] = Math.min(party.itemCounts[party.bag[index].id - 1] + 1, 99);
                party.bag[index] = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Moves one selected item from storage into the first empty bag slot. A fresh record from
     * copy() goes into the bag, and the count drops only when a slot was found.
     */
    private boolean takeItem() {
        if (party.itemCounts[exchangeIds[exchangeCursor] - 1] > 0) {
            for (int index = 0; index < party.bag.length; index++) {
                if (party.bag[index] == null) {
                    party.bag[index] = GameData.items[exchangeIds[exchangeCursor] - 1].copy();
                    party.itemCounts[exchangeIds[exchangeCursor] - 1]--;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The exchange always opens on the storage tab with the cursor and message reset, and its list
     * is built before the state change.
     */
    private void openExchange() {
        subState = 0;
        bagMessage = "";
        exchangeCursor = 0;
        exchangeTab = 0;
        buildExchangeList(exchangeTab);
        setState((byte) 19);
    }

    /**
     * Gives the entry under menuCursor action 1 and every other entry in the first row of
     * entryGrid action 0.
     */
    private void highlightMenu() {
        for (byte index = 0; index < GameConfig.menuItemCounts[0]; index++) {
            if (index == menuCursor) {
                entryGrid[0][index].setAction(1);
            } else {
                entryGrid[0][index].setAction(0);
            }
        }
    }

    /**
     * Restores battle hero 0 to the stats in levelTable row 126, which is the row setHeroLevel
     * reads for level 127. It then clears status and charge, gives every living fighter a fresh
     * 26-slot effect array, and adds one stored item at index 40, capped at 99.
     */
    private void reviveHero() {
        playerSprites[0].setAction(0);
        heroes[0].baseMaxHp = GameData.levelTable[126][1];
        heroes[0].baseAttack = GameData.levelTable[126][2];
        heroes[0].baseDefense = GameData.levelTable[126][3];
        heroes[0].bonus = 0;
        heroes[0].hp = GameData.levelTable[126][1];
        heroes[0].currentAttack = GameData.levelTable[126][2];
        heroes[0].status = 0;
        heroes[0].charge = 0;
        resetFighter(0);
        for (int index = 0; index < heroes.length; index++) {
            if (heroes[index] != null) {
                heroes[index].effects = null;
                heroes[index].effects = new int[26];
            }
        }
        party.itemCounts[40] = Math.min(party.itemCounts[40] + 1, 99);
    }

    private void enterSubMenu() {
        // Remembers the current state so the submenu can return to it.
        previousState = state;
        subState = 11;
        inputLocked = false;
        closing = false;
    }

    /**
     * The first call only starts the celebrate animation; later calls wait until it has finished,
     * then go back to the idle action and subState 0.
     */
    private void updateCelebration() {
        animCounter++;
        if (playerSprites[0].action != GameConfig.celebrateAction) {
            playerSprites[0].setAction(GameConfig.celebrateAction);
            return;
        }
        if (playerSprites[0].finished) {
            playerSprites[0].setAction(0);
            animCounter = 0;
            subState = 0;
        }
    }

    /**
     * Uses the selected usable item on battle hero 0. Only the first effect of type 17 counts, and
     * nothing happens when usableItems is empty or the item has no such effect.
     */
    private void useHealingItem() {
        if (usableItems.length > 0) {
            ItemRecord item = GameData.items[usableItems[useIndex] - 1];
            healAmount = 0;
            for (byte index = 0; index < item.effectTypes.length; index++) {
                // effect type 17 restores hit points
                if (item.effectTypes[index] == 17) {
                    if (heroes[0].hp < heroes[0].baseMaxHp) {
                        healAmount = healAmount + item.effectValues[index];
                        // With effect 8 active, the item is spent only when randomInt(100) returns
                        // 80 or more; otherwise it stays in the bag.
                        if (!hasEffect(8) || randomInt(100) >= 80) {
                            // The first bag slot holding the same id is cleared, since usableItems
                            // holds ids and not slots.
                            for (byte slot = 0; slot < party.bag.length; slot++) {
                                if (party.bag[slot] != null && party.bag[slot].id == usableItems[useIndex]) {
                                    party.bag[slot] = null;
                                    break;
                                }
                            }
                        }
                        // HP is clamped to baseMaxHp, so for example 90 HP out of 100 plus a
                        // 30-point item gives 100.
                        heroes[0].hp = Math.min(heroes[0].hp + healAmount, heroes[0].baseMaxHp);
                        heroes[0].status = 0;
                        animCounter = 0;
                        subState = 8;
                        return;
                    }
                    // At full HP the item is kept, and hpFull is set for the display to react to.
                    hpFull = true;
                    return;
                }
            }
        }
    }

    /**
     * The nested tests pick one action per key. Back returns to state 4, up and down move
     * cellCursor within the bag, left and right cycle detailMode, and fire or select uses or
     * equips the selected item only when detailMode is 3.
     */
    private void handleBagKey() {
        if (keyCode != 35 && keyCode != keyBack) {
            if (keyCode != 50 && keyCode != keyUp) {
                if (keyCode != 56 && keyCode != keyDown) {
                    if (keyCode != 52 && keyCode != keyLeft) {
                        if (keyCode != 54 && keyCode != keyRight) {
                            if ((keyCode == 53 || keyCode == keyFire || keyCode == keySelect) && detailMode == 3) {
                                boolean used = true;
                                if (party.bag[cellCursor] != null) {
                                    if (party.bag[cellCursor].category == 0) {
                                        switch (party.bag[cellCursor].effectTypes[0]) {
                                            case 17:
                                                // This heals the map-side hero in party.hero, not
                                                // the battle copy, and uses the same effect-8 rule
                                                // for keeping the item.
                                                if (party.hero.hp < party.hero.maxHp) {
                                                    party.hero.hp = Math.min(party.hero.hp + party.bag[cellCursor].effectValues[0],
                                                            party.hero.maxHp);
                                                    if (!hasEffect(8) || randomInt(100) >= 80) {
                                                        party.bag[cellCursor] = null;
                                                    }
                                                    break;
                                                }
                                                used = false;
                                                break;
                                            case 18:
                                                // Teleport works only on maps inside the configured
                                                // range. The first table row whose map range
                                                // contains mapId supplies the target map, column and
                                                // row.
                                                if (mapId >= GameConfig.teleportMinMap && mapId <= GameConfig.teleportMaxMap) {
                                                    showLoading("\u8bfb\u53d6\u4e2d");
                                                    party.bag[cellCursor] = null;
                                                    int[] target = new int[3];
                                                    for (int index = 0; index < GameConfig.teleportTable.length; index++) {
                                                        if (mapId >= GameConfig.teleportTable[index][0]
                                                                && mapId <= GameConfig.teleportTable[index][1]) {
                                                            target[0] = GameConfig.teleportTable[index][2];
                                                            target[1] = GameConfig.teleportTable[index][3];
                                                            target[2] = GameConfig.teleportTable[index][4];
                                                            break;
                                                        }
                                                    }
                                                    // The loading text is drawn before the map load, and
                                                    // the item is removed before the move.
                                                    moveHeroTo(target[0], target[1], target[2]);
                                                    finishTeleport();
                                                    break;
                                                }
                                                used = false;
                                                break;
                                            case 20:
                                                showLoading("\u8bfb\u53d6\u4e2d");
                                                party.bag[cellCursor] = null;
                                                // Effect type 20 always returns to map 1 at column
                                                // 8, row 21, on any map.
                                                moveHeroTo(1, 8, 21);
                                                finishTeleport();
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (party.bag[cellCursor].category == 2) {
                                        // Equipping clears the equipped mark on every other bag
                                        // item of the same category, so at most one item per
                                        // category 2, 3 or 4 is equipped.
                                        for (int index = 0; index < party.bag.length; index++) {
                                            if (party.bag[index] != null && party.bag[index].category == 2
                                                    && party.bag[index].equipped == 1) {
                                                party.bag[index].equipped = 0;
                                            }
                                        }
                                        party.bag[cellCursor].equipped = 1;
                                    } else if (party.bag[cellCursor].category == 3) {
                                        for (int index = 0; index < party.bag.length; index++) {
                                            if (party.bag[index] != null && party.bag[index].category == 3
                                                    && party.bag[index].equipped == 1) {
                                                party.bag[index].equipped = 0;
                                            }
                                        }
                                        party.bag[cellCursor].equipped = 1;
                                    } else if (party.bag[cellCursor].category == 4) {
                                        for (int index = 0; index < party.bag.length; index++) {
                                            if (party.bag[index] != null && party.bag[index].category == 4
                                                    && party.bag[index].equipped == 1) {
                                                party.bag[index].equipped = 0;
                                            }
                                        }
                                        party.bag[cellCursor].equipped = 1;
                                    }
                                }
                                // A consumable that had no effect, because HP was full or the map
                                // was out of range, stays in the bag, and subState 1 is set.
                                if (!used) {
                                    subState = 1;
                                }
                            }
                            return;
                        }
                        // Right steps up and wraps from equipment.length to 0. The equipment view
                        // is refreshed only for values below 3, so with a length of 3, stepping
                        // from 2 to 3 opens bag-use mode without a refresh.
                        if (detailMode < party.equipment.length) {
                            detailMode++;
                            if (detailMode < 3) {
                                refreshEquipment();
                            }
                        } else {
                            detailMode = 0;
                            refreshEquipment();
                        }
                        subState = 0;
                        return;
                    }
                    // Left steps down and wraps from 0 to equipment.length, with no refresh on the
                    // wrap.
                    if (detailMode > 0) {
                        detailMode--;
                        refreshEquipment();
                    } else {
                        detailMode = party.equipment.length;
                    }
                    subState = 0;
                    return;
                }
                if (cellCursor < party.bag.length - 1) {
                    cellCursor++;
                }
                subState = 0;
                return;
            }
            if (cellCursor > 0) {
                cellCursor--;
            }
            subState = 0;
            return;
        }
        setState((byte) 4);
    }

    /**
     * Loads a map and centres the camera on the target tile. The hero's world position equals the
     * tile's pixel position: with a width of 240 and a tile at x 500, cameraX is 380 and heroX is
     * 500.
     */
    private void moveHeroTo(int mapNumber, int column, int row) {
        loadMap(mapNumber, true);
        cameraX = tileToPixelX(column, row) - (screenWidth >> 1);
        cameraY = tileToPixelY(row) - (screenHeight >> 1);
        heroX = cameraX + (screenWidth >> 1);
        heroY = cameraY + (screenHeight >> 1);
        party.moveTo(heroX, heroY, true, this);
        moveStep = 0;
        updateCamera();
        // Each move onto a map within the dungeon entry's range of the teleport table uses up one
        // of dungeonCount.
        if (mapNumber >= GameConfig.teleportTable[GameConfig.dungeonIndex][0]
                && mapNumber <= GameConfig.teleportTable[GameConfig.dungeonIndex][1]) {
            dungeonCount--;
        }
        // Events are rebuilt for the new map and then refreshed against the current flags.
        if (eventsEnabled) {
            rebuildEvents();
            refreshEvents();
        }
    }

    /**
     * On the fire key, previews the experience before endBattle adds it. It raises the level
     * repeatedly while the hero is below 128 and exp plus the gain reaches the threshold, and
     * effect 14 doubles the gain here just as in endBattle. If a level was gained, this press only
     * marks the result; the next press moves on to subState 24.
     */
    private void checkLevelUp() {
        if (keyCode == 53 || keyCode == keyFire || keyCode == keySelect) {
            if (battleResult != GameConfig.levelUpResult) {
                int gained = expGained;
                if (hasEffect(14)) {
                    gained <<= 1;
                }
                boolean leveled = false;
                while (party.hero.level < 128 && party.hero.exp + gained >= party.hero.expValue) {
                    setHeroLevel(party.hero.level + 1);
                    leveled = true;
                }
                if (leveled) {
                    battleResult = GameConfig.levelUpResult;
                    return;
                }
            }
            subState = 24;
        }
    }

    /**
     * Levels are one-based, so level 5 reads levelTable row 4. HP is refilled to the new maximum,
     * and column 0 is the experience threshold.
     */
    private void setHeroLevel(int level) {
        party.hero.level = level;
        party.hero.maxHp = GameData.levelTable[level - 1][1];
        party.hero.attack = GameData.levelTable[level - 1][2];
        party.hero.defense = GameData.levelTable[level - 1][3];
        party.hero.expValue = GameData.levelTable[level - 1][0];
        party.hero.hp = GameData.levelTable[level - 1][1];
    }

    /**
     * On each call, while the battle is not lost, the battle waits until every active effect
     * sprite has finished. After that, it goes to subState 6 when all enemies are gone or back to
     * subState 0 otherwise. On defeat it waits for the death animation; continueAfterDefeat sends
     * it to subState 6 once, and otherwise it goes to subState 10.
     */
    private void checkBattleOver() {
        if (battleResult != GameConfig.defeatResult) {
            if (cooldown > 0) {
                cooldown--;
            }
            boolean effectsDone = true;
            for (byte index = 0; index < effectSprites.length; index++) {
                if (effectSprites[index] != null && effectSprites[index].active && !effectSprites[index].finished) {
                    effectsDone = false;
                    break;
                }
            }
            boolean enemiesGone = true;
            if (effectsDone) {
                for (byte index = 0; index < enemyStats.length; index++) {
                    if (enemyStats[index] != null) {
                        enemiesGone = false;
                        break;
                    }
                }
                if (enemiesGone) {
                    battleResult = 0;
                    subState = 6;
                    return;
                }
                subState = 0;
                return;
            }
            return;
        }
        if (playerSprites[0].finished) {
            if (continueAfterDefeat) {
                continueAfterDefeat = false;
                subState = 6;
                return;
            }
            subState = 10;
            battleResult = 0;
        }
    }

    /**
     * Pays out the rewards, writes the battle HP back to the map hero, frees all battle sprites,
     * stats and cached images, and reloads the map the battle came from.
     */
    private void endBattle() {
        if (hasEffect(14)) {
            expGained <<= 1;
        }
        party.hero.exp = party.hero.exp + expGained;
        // Gold is capped at 999999.
        party.hero.gold = Math.min(party.hero.gold + goldGained, 999999);
        // After a level-up, setHeroLevel has already refilled HP, so the battle HP is copied back
        // only when no level was gained, and clamped to the maximum.
        if (battleResult != GameConfig.levelUpResult) {
            if (heroes[0].hp > party.hero.maxHp) {
                party.hero.hp = party.hero.maxHp;
            } else {
                party.hero.hp = heroes[0].hp;
            }
        }
        // A fight whose first enemy uses image id 40 always ends with full HP.
        if (enemyImageIds[0] != -1 && enemyImageIds[0] == 40) {
            party.hero.hp = party.hero.maxHp;
        }
        for (byte index = 0; index < heroImageIds.length; index++) {
            if (heroImageIds[index] != -1) {
                ResourceCache.images[heroImageIds[index]] = null;
            }
            playerSprites[index] = null;
            heroes[index] = null;
        }
        // effectSprites shares the enemy indexing, so it is cleared in this loop.
        for (byte index = 0; index < enemyImageIds.length; index++) {
            effectSprites[index] = null;
            if (enemyImageIds[index] != -1) {
                ResourceCache.images[enemyImageIds[index]] = null;
            }
            enemySprites[index] = null;
            enemyStats[index] = null;
        }
        playerSprites = null;
        enemySprites = null;
        heroes = null;
        enemyStats = null;
        effectSprites = null;
        ResourceCache.images[GameConfig.battleImageIndex] = null;
        backBuffer = null;
        barBack = null;
        iconImages[0] = null;
        iconImages[1] = null;
        iconImages[2] = null;
        iconImages = null;
        overlayImage = null;
        battleDrawn = false;
        battleStarted = false;
        actionPending = false;
        loadMap(returnMap, false);
        // The outcome flag is written before rebuildEvents, so the rebuilt events already see the
        // result.
        if (scriptedBattle) {
            scriptedBattle = false;
            // mode 0 sets the flag on a win, mode 1 on a loss
            if (battleFlagMode == 0 && party.hero.hp > 0) {
                flags[battleFlagIndex] = 1;
            } else if (battleFlagMode == 1 && party.hero.hp <= 0) {
                flags[battleFlagIndex] = 1;
            }
            entities.removeAllElements();
            rebuildEvents();
        }
        background.setAction(GameConfig.idleAction);
        message = "\u9053\u5177";
        background.setPosition((screenWidth >> 1) - 15, screenHeight - 5);
        setState((byte) 4);
        refreshEvents();
    }

    /**
     * Checks the hero first; a dead hero ends the battle as a loss, and the enemies are not
     * examined. Each dead enemy adds its experience and gold, is removed from both arrays, and
     * starts its effect sprite, which checkBattleOver waits on. subState 3 follows either way.
     */
    private void resolveDeaths() {
        comboCount = 0;
        if (heroes[0].hp <= 0) {
            playerSprites[0].setAction(GameConfig.deathAction);
            battleResult = GameConfig.defeatResult;
        } else {
            for (byte index = 0; index < enemySprites.length; index++) {
                if (enemySprites[index] != null && enemyStats[index] != null && enemyStats[index].hp <= 0) {
                    expGained += enemyStats[index].expValue;
                    // The bonus is applied to the running total after each kill, with integer
                    // division. Under flag 37, two 10-point kills give 10 * 120 / 100 = 12, then
                    // (12 + 10) * 120 / 100 = 26, and flag 37 takes precedence over flag 42.
                    if (flags[37] == 1) {
                        expGained = expGained * 120 / 100;
                    } else if (flags[42] == 1) {
                        expGained = expGained * 150 / 100;
                    }
                    goldGained += enemyStats[index].gold;
                    enemySprites[index] = null;
                    enemyStats[index] = null;
                    effectSprites[index].active = true;
                    comboCount = 0;
                }
            }
            if (comboCount == GameConfig.comboTarget) {
                cooldown = 10;
            } else {
                cooldown = 0;
            }
        }
        subState = 3;
    }

    /**
     * Loads the data and the two images in cache slots 126 and 127 when they are absent. It then
     * replaces party with a new GameState whose sprite uses slot 126 and whose hero gets a fixed
     * name.
     */
    private void createHero() {
        ResourceCache.loadData(GameConfig.heroPath + "/126.dat", 126);
        if (ResourceCache.images[126] == null) {
            ResourceCache.images[126] = loadImage(GameConfig.heroPath + "/126");
        }
        if (ResourceCache.images[127] == null) {
            ResourceCache.images[127] = loadImage(GameConfig.heroPath + "/127");
        }
        party = null;
        party = new GameState();
        party.sprite = null;
        party.sprite = new Sprite(126, 126);
        party.hero.name = "\u963f\u96f7\u514b";
    }
}
