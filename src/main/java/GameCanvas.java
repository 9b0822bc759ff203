/*
 * Draws every screen of the game from one Canvas, picking what to show from a byte State, with
 * subState as a second selector inside several screens. The constructor sets the starting values,
 * starts a thread that runs this object's run method, and enters state 0 through setState. A
 * loading flag overrides every state and draws a spinner. Otherwise paint hands each state to its
 * draw helpers, which read the shared fields the game logic fills in. hideNotify saves the current
 * state and switches to the pause screen, state 25. Many fields are written by game logic and only
 * read here.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * One instance holds the whole game: screen state, battle data, shop and item lists, dialog
 * progress, map buffers and audio handles all live as fields on this canvas.
 * Core game runtime canvas.
 * Main game canvas that extends LCDUI Canvas.
 * Implements Runnable for the game loop and PlayerListener
 * for media player events.
 * As a Runnable, run is the whole frame loop. The Canvas side supplies repaint and
 * serviceRepaints, which the loop calls at the end of every frame to draw the current state.
 * Implements PlayerListener so an attached Player calls playerUpdate, which can replay a finished
 * track.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    /**
     * Shared static stream used in turn by loadMap and loadSaveData; each sets it to null after
     * closing it.
     * Shared by every loadPng2 call, which opens, reads and closes it within one call.
     */
    private static DataInputStream dataInput = null;

    /**
     * Plain int constants; none of these state or key values is read by the drawing methods shown.
     */
   // mapped key codes
    /**
     * Set again by the instance initializer after run, together with the fields after it, to 6, 7,
     * 5, 1, 2 and 4.
     * Logical key codes; each handler also accepts the standard MIDP keypad codes, such as 53 for
     * KEY_NUM5 and 35 for KEY_POUND.
     */
	// Internal key codes compared against keyCode next to the numeric keypad codes
    private static int KEY_SOFT_LEFT = 6;

   /**
    * The mapped codes are tested next to raw keypad codes: 50 is '2', 56 is '8', 52 is '4', 54 is
    * '6', 53 is '5', 35 is '#' and 42 is '*'. So both the digit keys and the mapped direction and
    * soft keys drive every menu.
    */
    private static int KEY_SOFT_RIGHT = 7;

    private static int KEY_FIRE = 5;

    private static int KEY_UP = 1;

    private static int KEY_DOWN = 2;

    private static int KEY_LEFT = 3;

    private static int KEY_RIGHT = 4;

    /**
     * Animation counter read by the title screen; blinkTick % 8 / 4 gives 0 for values 0 to 3 and
     * 1 for 4 to 7, so the prompt is hidden for four ticks and then shown for four.
     * Parity counter for drawCursor: even values draw the cursor white, odd values draw it red.
     * Its parity picks the flash colour of full charge bars, and its value modulo 4 picks the
     * cursor offset.
     * Incremented once per frame and reset to 0 after reaching 30240. The map state reads it as
     * blinkTick % 200 / 100 to flip a hint animation every 100 frames.
     * updateEnemies reads this tick to let a wandering fighter choose a new direction only when
     * blinkTick % 10 == 0.
     */
	//! 按键处理
    private int blinkTick;

	// 运行线程
	//! 游戏循环线程
    private Thread gameThread;

   /**
    * lastFrameTime is taken at the top of each frame, and frameElapsed is measured after the
    * repaint. Together they set how long the loop waits before the next frame.
    */
    private long lastFrameTime;

    private long frameElapsed;

    private Random random = new Random();

    /**
     * The system face, plain style, small size; drawItemDescription wraps its text with this font.
     * setMessage uses this font to measure line wrapping.
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Fixed screen size used for every clip rectangle and for all centred positions (screenWidth
     * >> 1 = 120, screenHeight >> 1 = 160).
     * Screen size used for every full-screen clip reset and fill; startBattle also divides the
     * width to get its wait length.
     * The screen size is halved throughout to find the screen centre, for example 240 >> 1 = 120,
     * which is where camera scrolling starts and stops.
     * The default screen size is 240 by 320; with an 18-pixel cell, text is wrapped to 240 - 2 *
     * 18 = 204 pixels.
     * Screen size in pixels, used to centre the camera and as the size of every blit from the
     * background buffer.
     * Used to centre the camera on a tile, to cull sprites and to clip dialog drawing.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;

    /**
     * textUnit acts as a text line height in paint: the pause title and the second line of
     * the bag-full screen are offset by it.
     * Layout unit for list and text rows: a list row is lineHeight + 2 = 20 pixels tall, and the
     * price column starts at (textUnit << 2) + 25 = 97 pixels past the name.
     * Used as the left margin of description text and, as lineHeight + 2 = 20, as the spacing
     * between status lines.
     * setMessage uses this as the side margin of a message box, so the wrap width is 240 - (18 <<
     * 1) = 204 pixels.
     */
    //! 对话文字左边距及单字宽度
    private static byte textUnit = 18;
	/**
	 * Fixed row height in pixels, shared as a static constant by every instance.
	 */
    //! 对话文字每行高度
    private static byte lineHeight = 18;

   /**
    * Target frame length in milliseconds. A frame that finishes early waits the remainder, so the
    * loop runs at most about ten frames per second.
    */
    private static byte baseSpeed = 100;

    /**
     * state picks the top-level branch in paint; unknown values fall to the default branch and
     * draw nothing.
     * state selects the top-level handler in run. subState selects the step inside a screen.
     * previousState is the return target that states 12, 14, 23, 28 and 30 restore with setState.
     * Current screen state; setState is the only shown writer and runs state-specific setup before
     * storing it.
     */
    //! 当前状态
    private byte state;
    //! 之前状态
    private byte previousState;
    /**
     * subState picks the inner branch inside states 1, 16, 19, 20, 21 and 29, so the same number
     * means a different screen in each state.
     * Selects which title drawBattleCaption shows: 2 for an action name, 18 or 19 for a hero label, 20
     * for the escape message.
     * Battle sub-phase that the turn methods switch between, such as 1, 4, 5, 13, 14, 15 and 18.
     */
    private byte subState;

   /**
    * The loop condition: once true, run leaves the loop at the next frame boundary and quits the
    * application.
    */
    private boolean quitRequested = false;

    public static Graphics graphics;

    /**
     * Holds the state that was active when the app was hidden; hideNotify never stores 25 here, so
     * the saved value is always a real screen.
     * Saved before entering pause state 25 from battle or the map, so soft-right in state 25 can
     * return to exactly that state.
     */
    private byte pendingState;

    private int titleMenuIndex = 0;

    /**
     * The one pending key for this frame. Handlers compare it against raw and mapped codes and then
     * set it to 0, so a key cannot trigger two handlers or repeat on the next frame.
     * Absolute code of the key now held, or 0 after release; only one key is tracked at a time.
     */
    private int keyCode;

    private Image[] images = new Image[4];

    private Image targetMarkerImage;

   /**
    * RecordStore name; saveGame and loadSaveData both open the store by this name, creating it if
    * needed.
    */
    private static String gameName = "project_moon";

    /**
     * While true, paint draws only the spinner and ignores state entirely.
     */
    private boolean loading;

    /**
     * Counts paints during loading; its value modulo 4 picks the spinner character.
     */
    private int loadProgress;

    private String loadTarget;

    private RepaintThread loader;

    private Sprite[] playerSprites;
    private Sprite[] enemySprites;

    /**
     * Battle stat copies, one per player slot, at the same index as the sprite in playerSprites.
     * Party stats. Index 0 is the lead hero and is assumed non-null; the UP_SLOT and BACK_SLOT
     * entries may be null.
     */
    private StateCopy[] heroes;
    /**
     * moveSelection treats this as three slots and skips any that are null.
     * Entries are set to null when an enemy dies, so an all-null array means every enemy is gone.
     * Enemy stats, parallel to enemySprites; an enemy takes part only when both entries at the
     * same index are non-null.
     */
    private StateCopy[] enemyStats;

    /**
     * Effect sprites are indexed by enemy slot; resolveDeaths sets one active when its enemy dies.
     */
    private Sprite[] effectSprites;

    private Sprite hitSprite;

    /**
     * Prompt sprite that checkEventAt points at GameConfig.promptAnimation and places at the bottom
     * centre of the screen whenever a prompt is shown.
     */
    private Sprite hintSprite;

    private String message;

    private boolean hitShown;

    /**
     * Set by checkEventAt whenever an object prompt is active. Cleared at the start of every
     * checkEventAt call, so it only reflects the most recent probe.
     */
    private boolean dialogShown;

    private int expGained;

    private int goldGained;

    /**
     * Read by the battle result screen: 0 means victory, GameConfig.defeatResult means defeat, any
     * other value shows the level-up gains.
     * Holds 0, GameConfig.defeatResult or GameConfig.levelUpResult, and it decides how
     * checkBattleOver, checkLevelUp and endBattle go on.
     */
    private int battleResult;

    private int battleTurn;

    /**
     * Counts down by one on each checkBattleOver call while it is above zero.
     */
    private int cooldown;

    /**
     * These four bar and number images are loaded on the first battle and reused by every later
     * one.
     */
    private Image hpBarImage;
    private Image chargeBarImage;
    private Image hpLabelImage;
    private Image digitImage;

    /**
     * Battle subStates 13, 14 and 15 overwrite this in paint before drawing a menu list, so
     * painting itself changes the selection value.
     * The highlighted row in drawMenuList. Values of 4 or more make the list scroll.
     * Row of GameConfig.enemySlotPositions where the cursor is drawn; startBattle places enemy and
     * effect sprites at the same rows, so the cursor lands on the enemy slot with the same index.
     */
    private int selectedIndex = 0;

	/**
	 * Animation id that updateMoveAnimation plays on the acting sprite while it travels to actionTargetPos.
	 */
    private int actionAnimation = 0;

	/**
	 * activeSide and targetIndex start at the same value -2, so they compare equal until one
	 * is changed.
	 * Index into heroes for drawBattleCaption in sub-states 18 and 19; it starts at -2, so it must be
	 * set to a valid index before those sub-states are drawn.
	 * In drawMenuList, 0 greys row 1 unless hasItemSkills is set, and 1 or 2 grey rows 0 and 2. Any other
	 * value, including the initial -2, leaves the row colors alone.
	 * activeSide indexes heroes and playerSprites for the acting unit. targetIndex is set to 3 +
	 * enemy slot when an enemy is picked, so enemy slot 1 becomes 4. Both start at -2 before any
	 * battle.
	 * When this is 0, prepareSkills lists itemSkillIds; any other value indexes heroes.
	 */
	// 行动者（0、1、2）：我方；（3、4、5）：对方
	/**
	 * Side whose turn is running: 0 to 2 for heroes, 3 and up for enemy index plus 3. It holds -2
	 * until a turn first sets it.
	 */
    private int activeSide = -2;

	// 目标索引
	/**
	 * Chosen target: 0 to 2 are heroes, 3 and up are enemyStats index plus 3, and 6 and 7 are
	 * fixed values set for some skill types.
	 */
    private int targetIndex = -2;

    /**
     * Index into GameConfig.actionNames; drawBattleCaption shows a title in sub-state 2 only when this
     * is above 0.
     */
	// 已选择技能
    private int actionType = 0;

   /**
    * Two-element x, y buffer filled from a sprite's target position just before subState 1 starts
    * an action animation.
    */
	// 移动目标地点坐标（x,y）
	/**
	 * Screen x and y saved from the acting sprite, or from a point offset from the lead hero, when
	 * an action starts.
	 */
    private int[] actionTargetPos = new int[2];

    /**
     * Reveal progress for drawDigits, at two steps per digit.
     */
	// 动画帧
    private int animStep = 0;

    private int[] itemSkillIds;
    private int[] paddedItemSkillIds;

    private boolean hasItemSkills;

    /**
     * The entries are used as indices into GameConfig.actionNames and skillDescriptions when
     * drawMenuList runs with n == 1.
     */
    private int[] skillList;

	/**
	 * Null when the skill has no effect image; updateAttackPhase treats null the same as a
	 * finished effect.
	 */
    private Sprite activeEffect;

    /**
     * Counts startBattle calls made after the wipe has finished; it is reset to zero once the
     * battle is built.
     */
    private int wipeWaitCount;

    private int bagIndex;

    private int healAmount;

    private boolean battleStarted;

    private boolean companionMessageShown;

    private int stepPhase;

    /**
     * stepPhase counts up to this value and then wraps, so with 2 it alternates between 0 and 1.
     */
    private int stepsPerTile = 2;

	// 地图移动方向
    public int direction;

    /**
     * Camera step per frame of a map move, 8 across and 4 down. This 2:1 ratio matches the diagonal
     * moves taken in the map state.
     * Each player step is diagonal, 8 pixels across and 4 pixels down or up. scrollCamera shifts
     * the camera by the same amounts.
     * Horizontal camera step; updateCamera multiplies it by moveSpeed each frame, and stepY is
     * the matching vertical step.
     */
    public int stepX = 8;

    public int stepY = 4;

    /**
     * Fighters step a quarter of the player's distance: 2 across and 1 vertically.
     * Per-step offsets that updateMonsters gives to setTarget, while canMoveTo checks a full
     * cellWidth and cellHeight ahead.
     */
    private int enemyStepX = 2;

    private int enemyStepY = 1;

	/**
	 * Screen centre in map coordinates, set in initScene and passed again to party.move by
	 * exitScene.
	 */
    private int cameraTargetX;

    private int cameraTargetY;

    /**
     * Ids for the three hero slots, with -1 for an empty slot; companion ids also index
     * GameConfig.agilityFactors as id - 41.
     */
    private int[] heroImageIds;

    /**
     * Enemy ids for up to three slots, with -1 for an empty slot; each id indexes
     * DataManager.roles as id - 1.
     * updateEnemies fills this when an encounter starts. Only the first three entries are reset
     * beforehand.
     */
    private int[] battleEnemyIds;

    private GameState party;

    private int startLevel;

    private Image portraitImage;

    private Image[] iconImages;

    private Vector messageLines;

    private int pageCount;

    private int pageIndex;

    private int speakerCode;

    private boolean messageActive;

    /**
     * One byte per flag; the array length comes from GameConfig.FLAG_COUNT, set in the
     * constructor.
     * Story flags; a value of 0 means not yet done, and both event scripts and scripted battle
     * outcomes read or set them.
     * Per-game flag bytes indexed by number. runEvent reads index 82, currentChapter reads the
     * indexes listed in GameConfig.chapterFlags, and condition type 20 reads any index.
     * spawnSprite creates a sprite only when flags[flagIndex] is 1, or when flagIndex is -1.
     */
    private byte[] flags;

    /**
     * The running event: its step, and its index in mapEvents (-1 when none runs). resetState sets
     * both to -1.
     */
    private int eventStep;

    private int eventEntry;

    /**
     * Sprites of the current scene. refreshEntities scans it for imageId 126, and condition type 5
     * scans it for a type, speed and tile match. resetState empties it, so it must be non-null by
     * then.
     */
    private Vector sprites;

    private int talkSpeaker;

    private String talkText;

    private boolean talking;

	/**
	 * panColumn and panRow are the column and row of the tile updateCamera pans toward while
	 * moving is set.
	 */
    private int panColumn;

    private int panRow;

    private int moveSpeed;

    private boolean moving;

    private int backgroundColor;

	/**
	 * Counted down once per updateCamera call while flashing is set; flashing clears when it reaches
	 * zero.
	 */
    private int flashFrames;

    private boolean flashing;

	/**
	 * Remaining shake frames; each frame moves the camera 2 pixels up or down depending on parity.
	 */
    private int bumpCount;

    private boolean bumping;

    /**
     * LevelData entries addressed by checkTriggerConditions through entryIndex. resetState empties
     * it, so it must be non-null by then.
     */
    private Vector mapEvents;

    /**
     * Outcome slot written by condition types 7, 9, 20, 21 and 23 with a pass or fail action
     * number. It is not cleared on failure, so a value set by an earlier condition can survive a
     * later failure.
     */
    private int eventAction;

    private int eventId;

    private int eventParam;

    private int eventTimer;

    private boolean eventBusy;

    private boolean mapReady;

    private boolean actionRunning;

    private boolean inCutscene;

    private boolean suspended;

    private boolean scriptedBattle;

    private int battleFlagIndex;

    private int battleFlagMode;

    private boolean continueAfterDefeat;

    private boolean cleared;

    private int actionCost;

    private int tutorialStep;

    /**
     * triggerMapEvent stores the map index, map x and map y of the last accepted map event in
     * these three fields, in that order, and rewrites them for the 88/89/90 code sequence.
     */
    private int targetMap;

    private int targetColumn;

    private int targetRow;

    /**
     * Set by triggerMapEvent. While true, canMoveTo skips runEvent on ordinary event tiles.
     * Stepping on a plain tile with check set clears it.
     */
    private boolean mapEventLatch;

    /**
     * Code, interactiveObjects index and expected tile of the object the player touched;
     * handleTouchedEvent checks all four before it acts.
     * Type number (imageId) of the object last found by checkEventAt, or -1 when nothing was found on
     * a triggering probe.
     */
    private int touchedCode;

    /**
     * For a non-79 object, checkEventAt records its index in interactiveObjects and its tile x and y
     * here.
     */
    private int touchedIndex;

    private int touchedColumn;

    private int touchedRow;

    /**
     * Sprite table indexed first by a GameConfig panel constant and then by an entry within that
     * panel, such as a save slot, menu row or trade dialog variant.
     * Sprites are indexed by GameConfig entry constants. Only column 0 is used in this code.
     * Sprites per frame set; row b holds FRAME_COUNTS[b] sprites that all use resource slot b plus
     * FRAME_BASE.
     */
    private Sprite[][] panelSprites;

    private int slotCursor;

    private boolean purchased;

    private int promptItemId;

    private int promptItemCount;

    /**
     * Cursor position in bagItemIds for the shop and price lists; it picks the highlighted row,
     * the scroll window and the item whose description is shown.
     */
    private int listCursor;

    /**
     * When 1, drawPriceList halves every price with integer division.
     */
    private int shopTab;

    /**
     * Item ids in the shop list. Ids 1 to 44 index DataManager.items at id - 1, ids above 44 index
     * extraItemNames at id - 45, and 0 draws an empty row.
     * The ids are 1-based: drawBagList reads DataManager.items[id - 1].
     * This list is reused by several menus. It holds member ids during a party swap, item ids in
     * the shop, and pending-plus-bag ids during a trade; -1 marks an entry that was removed.
     */
    private int[] bagItemIds;

    private String shopMessage;

    /**
     * Cursor into storageItems for drawStorageList, with the same scrolling rules as listCursor.
     */
    private int storageIndex;

    /**
     * When 0, drawStorageList adds a column showing how many of each item the party holds.
     */
    private int storageTab;

    /**
     * Item ids shown by drawStorageList; each must be at least 1, because it is read as
     * DataManager.items[id - 1].
     * Item ids of the rows shown in the current exchange tab; storageIndex indexes this array.
     */
    private int[] storageItems;

    private String storageMessage;

    /**
     * Chooses which of the two drawConfirm labels is highlighted: true highlights the left label
     * and picks animation 0.
     */
    private boolean confirmYes;

    /**
     * Index of the highlighted main-menu entry in drawMainMenu.
     */
    private int gameMenuCursor;

    /**
     * The slot in the inventory grid, where column = cellCursor / 5 and row = cellCursor % 5.
     * Index into party.items, kept within 0 to items.length - 1 by the up and down keys.
     */
    private int cellCursor;

    /**
     * 0 shows the hero sheet and 3 the inventory grid. Any other value is used as an index into
     * party.members.
     * Cycles from 0 to party.members.length; only the value 3 lets the fire key use or equip the
     * selected bag item.
     */
    private int detailMode;

    /**
     * Which GameConfig.helpPages page drawHelp shows when showPage is true.
     */
    private int detailIndex;

    /**
     * Per-slot save bytes read by drawSlotList at the GameConfig hero, level and hp offsets.
     * Holds the raw bytes of each save slot, read at the GameConfig.save*Offset positions.
     */
    private byte[][] savedData;

	/**
	 * Set to 4 on even steps and 0 on odd steps during group skill 20, then forced back to 0 when
	 * the steps end.
	 */
    private int battleShakeY;

    private int leftoverItemId;

    private String[] creditLines;

    private int leftoverItemCount;

    private boolean creditsDone;

    private Image[] bannerImages;

    private int escapeResult;

    /**
     * Counts frames spent chasing; a battle can start only once this passes 50.
     */
    private int encounterTimer;

    private String escapeMessage;

    private boolean escapeBlocked;

    private Image missImage;

    private Image arrowImage;

    private boolean hpFull;

    private Sprite[] mapEnemies;

    private Sprite titleSprite;

    private int currentTrack;

   /**
    * Replay counter read by playerUpdate: a positive value is the number of extra plays left, a
    * negative value loops for good, and zero lets the track end.
    */
    private int loopCount;

    private int trackCount;

	/**
	 * Per-track flag that forces playMusic to rebuild the cached player even when one exists.
	 */
    private boolean[] trackStale;

    /**
     * Static, so the player array is shared by every GameCanvas instance rather than held per
     * canvas.
     * Cached MIDI players by track index; playMusic ignores indexes at or above trackCount.
     */
    private static Player[] players;

    private VolumeControl[] volumeControls;

    /**
     * Chooses which of the two sound option labels is yellow: when true the right-hand label is
     * yellow, otherwise the left-hand one.
     */
    public static boolean musicOff;

    /**
     * Focused row on the sound settings screen: 0 draws the upper heading yellow, 1 draws the
     * volume heading yellow.
     */
    private int optionRow;

    /**
     * Number of filled volume bars; 0 fills none and any value of GameConfig.volumeLevels or more
     * fills them all.
     * Volume step; the level sent to VolumeControl is this times 20, so 3 gives 60 on its 0 to 100
     * scale.
     */
    private int volume;

    private byte[] mapTiles;

    /**
     * One byte per tile, row-major with tileColumns columns. The arithmetic >> 6 yields the tile
     * kind from -2 to 1, and the low 4 bits hold a 1-based event number. For example, the byte
     * 0x85 (-123) gives kind -2 and event 5, which is eventData index 4.
     * Row-major grid of tileColumns by tileRows bytes; findFreeCell skips any cell whose signed
     * byte shifted right by 6 equals -2.
     */
    private byte[] collisionMap;

    /**
     * One-based map number; event scripts are looked up at currentMap - 1.
     * Current map number, counted from 1; map files, music choice and the save record all use it.
     */
    private int currentMap;

    private int dungeonCount;

    /**
     * Position in mazeMaps. Reset to 1 by map index 88, moved by 89 and 90, and compared by
     * condition type 19.
     */
    private int mazeFloor;

    /**
     * 65-entry sequence built by buildMazeMaps; index 0 stays 0.
     */
    private int[] mazeMaps;

   /**
    * Map number that was current before the last reload in loadMap.
    */
    private int returnMap;

    private int mapColumns;

    private int mapRows;

    /**
     * Map size in tiles; canMoveTo rejects any tile outside 0..tileColumns-1 by 0..tileRows-1.
     */
    private int tileColumns;

    private int tileRows;

    private Image tileImage;

    private Sprite[] sceneryObjects;

    /**
     * Map sprites stepped by updateMonsters; a null array skips that method.
     * Interactive map objects. imageId carries the object's type number and targetX/targetY its pixel
     * position. It may be null, in which case checkEventAt finds nothing.
     */
    private Sprite[] interactiveObjects;

    private int[] objectWords;

    private int[] objectFlags;

    private int[] objectExtras;

    private int eventCount;

    /**
     * Packed event words indexed by event number minus one; see runEvent for the bit layout.
     */
    private int[] eventData;

    private Image bgImage;

   /**
    * When true, the next drawMap redraws the whole visible tile range into bgImage instead of only
    * the strips exposed by scrolling.
    */
    private boolean needsRedraw;

   /**
    * Tile column and row range last drawn into bgImage; drawMap compares it with the new view to
    * find the strips that need drawing.
    */
    private int cachedLeft;

    private int cachedRight;

    private int cachedTop;

    private int cachedBottom;

   /**
    * Pixel size of bgImage, the wrap-around buffer; every blit offset is taken modulo these
    * values.
    */
    private int bufferWidth;

    private int bufferHeight;

    /**
     * Used to probe the neighbouring cell in canMoveTo before a step is accepted. The camera target
     * itself moves by stepX and stepY instead.
     * Half-step sizes of the pick grid used by pixelToTileX/Y. They must be nonzero before any
     * lookup, or the divisions fail.
     */
    private int cellWidth;

    private int cellHeight;

    /**
     * Full tile width and height used by tileCenterX and rowCenterY to turn tile coordinates back
     * into pixel centres.
     */
    private int tileWidth;

    private int tileHeight;

    private int cameraX;

    private int cameraY;

    // PNG 文件头
	//! 资源文件不含 PNG 文件头与 IEND 块，加载时补回
    private static byte[] pngHeader = {(byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A};

    // PNG 结束块
	/**
	 * Standard PNG end chunk: a zero length, the IEND type and its CRC, appended by loadPng2 to
	 * every loaded image.
	 */
    private static byte[] iendChunk = {0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82};

    private int menuStage;

    private static String downloadUrl = "http://portal.example/gamecms/go/jpgd";

   /**
    * Checked once after the frame loop ends; when true, openDownloadPage runs before exitGame.
    */
    private static boolean exitFlag = false;

    /**
     * Static image drawn centred by state 95; it is skipped while still null.
     */
    private static Image bannerImage;

    /**
     * 构造函数，在此进行游戏初始化
     */
    public GameCanvas() {
        heroImageIds = new int[]{0x2d, 0, 0x2a};
        battleEnemyIds = new int[]{30, 26, 26};
        startLevel = 3;
        // Flag storage is allocated once here, so its size is fixed for the life of the canvas.
        flags = new byte[GameConfig.FLAG_COUNT];
        sprites = new Vector();
        mapEvents = new Vector();
        creditLines = new String[]{"全体游戏制作人员", "感谢您对本游戏支持"};
        // currentTrack starts at -1: no track has been played yet.
        currentTrack = -1;
        loopCount = 0;
        trackCount = 6;
        needsRedraw = true;
        // The buffer is 272 by 352, each 32 pixels larger than the 240 by 320 screen.
        bufferWidth = 272;
        bufferHeight = 352;
        cellWidth = 16;
        cellHeight = 8;
        tileWidth = 32;
        tileHeight = 16;
        cameraX = 100;
        cameraY = 100;
        menuStage = 0;

        // The thread is started before setState runs, so run may begin while the constructor is
        // still finishing; State is already 0 by its default value at that point.
        gameThread = new Thread(this);
        gameThread.start();

        // Entering state 0 goes through setState rather than relying on the field default, so
        // whatever setState does on entry runs.
        setState((byte) 0);
    }

    //当程序进入非激活状态时调用该方法，该方法自动包括重置按键状态的功能
    protected final void hideNotify() {
        // The guard keeps a second hideNotify from overwriting pendingState with 25, which
        // would lose the screen to return to.
        if (state != 25) {
            pendingState = state;
            setState((byte) 25);
            // Music is stopped and keyCode cleared together, so no key held at the moment of
            // hiding stays pressed after return.
            stopMusic();
            keyCode = 0;
        }
    }

    /* 当程序恢复激活状态时被调用 */
    protected final void showNotify() {
    }

    private void exitGame() {
        // The thread field is cleared before the MIDlet is destroyed through its static instance.
        gameThread = null;
        GameMIDlet.instance.destroyApp(true);
    }

    protected final void paint(Graphics g) {
        // The font is set on every paint because the Graphics object passed in may differ from
        // call to call.
        g.setFont(font);
        // Keeps the current Graphics in the public static graphics so code holding no Graphics parameter
        // can draw during this paint; it is replaced on every call.
        graphics = g;

        // One buffer serves both spinner screens; only one of them runs per paint, so it is never
        // appended to twice.
        StringBuffer sb = new StringBuffer();

        if (loading) {
            // Each paint advances the spinner. With loadProgress at 6 the index is 6 % 4 = 2,
            // which selects the backslash.
            loadProgress++;
            g.setColor(0x000000);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            int dot = loadProgress % 4;
            char[] spinner = {'/', '-', '\\', '|'};
            // The title and spinner are drawn top-anchored at the screen centre, (120, 160).
            g.drawString(sb.append(loadTarget).append(" ").append(spinner[dot]).toString(), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
        } else {
            switch (state) {
                // Title screen: the prompt is drawn at y = 280, bottom-anchored, only on the
                // visible half of the blink cycle.
                case 2:
                    drawTitleAnimation(g);
                    drawTitle(g);
                    if (blinkTick % 8 / 4 > 0) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0xffffff);
                        g.drawString("按任意键继续", screenWidth >> 1, screenHeight - 40, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    break;
                // Fixed loading screen with the same four-character spinner as the loading flag,
                // but with a constant caption instead of loadTarget.
                case 17: {
                    loadProgress++;
                    g.setColor(0x000000);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                    char[] spinner = {'/', '-', '\\', '|'};
                    g.drawString(sb.append("读取中").append(" ").append(spinner[loadProgress % 4]).toString(), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
                case 4:
                    // Nothing is drawn until mapReady is set; the canvas then keeps whatever the
                    // previous paint left.
                    if (mapReady) {
                        drawScene(g);
                        drawMapSprites();
                        drawCornerSprite(g);
                        g.setClip(0, 0, screenWidth, screenHeight);

                        panelSprites[GameConfig.cornerPanel][0].setAnimation(1);
                        // The entry sprite is repositioned on every paint to x 10, y 318, so a
                        // change made elsewhere to its target lasts only until the next frame.
                        panelSprites[GameConfig.cornerPanel][0].setTarget(10, screenHeight - 2);
                        panelSprites[GameConfig.cornerPanel][0].drawFrame(0, 0);
                        hintSprite.drawFrame(0, 0);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0xffff00);
                        // The message starts just right of centre at x 125, bottom-anchored at y
                        // 315, and is skipped when null.
                        if (message != null) {
                            g.drawString(message, (screenWidth >> 1) + 5, screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM);
                        }
                    }
                    break;
                case 5:
                    ScreenEffects.paintWipe(g);
                    break;
                case 9:
                    // While suspended, nothing is drawn. When flashing, the whole screen is filled
                    // with backgroundColor and the break skips the scene.
                    if (!suspended) {
                        if (flashing) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(backgroundColor);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            break;
                        }
                        // The scene is drawn only while eventBusy; the dialog on top of it also
                        // needs talking, using talkSpeaker as its slot.
                        if (eventBusy) {
                            drawScene(g);
                            drawVisibleSprites();
                            if (talking) {
                                drawDialog(g, talkSpeaker);
                            }
                        }
                    }
                    break;
                case 13:
                    drawScene(g);
                    drawMapSprites();
                    drawDialog(g, speakerCode);
                    break;
                case 14: {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                    // promptItemId is one-based: id 3 reads DataManager.items[2]. The prompt shows the count
                    // and item name, with yes and no at the bottom corners.
                    ItemRecord item = DataManager.items[promptItemId - 1];
                    g.drawString(new StringBuffer().append("是否使用").append(promptItemCount).append("个").append(item.name).append("？").toString(), screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("是", 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
                    g.drawString("否", screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
                    break;
                }
                case 16:
                    drawScene(g);
                    drawMapSprites();
                    drawTradeDialog(g, 0, shopTab);
                    // Buy screen: subState 0 shows the price list, 1 shows the same list drawn
                    // with false plus a confirm box, and 2 shows the result box in buy mode 0.
                    switch (subState) {
                        case 0:
                            drawPriceList(g, true, 1);
                            break;
                        case 1:
                            drawPriceList(g, false, 1);
                            drawConfirm(g);
                            break;
                        case 2:
                            drawTradeResult(g, 0);
                            break;
                    }
                    break;
                case 10:
                    drawSlotList(g);
                    break;
                case 23:
                    drawCenterSprite(g);
                    drawSoundSettings(g);
                    break;
                case 21:
                    drawScene(g);
                    drawMapSprites();
                    drawListPanel(g);
                    // Shop list: subStates 0 and 1 draw the same list, and 2 shows the result box.
                    switch (subState) {
                        case 0:
                            drawShopItems(g);
                            break;
                        case 1:
                            drawShopItems(g);
                            break;
                        case 2:
                            drawTradeResult(g, 0);
                            break;
                    }
                    break;
                case 18:
                    if (mapReady) {
                        // menuStage 0 draws the in-game menu over the scene; any other value shows
                        // a full-screen confirm for returning to the main menu, with positions
                        // taken from ScreenEffects.layout.
                        if (menuStage == 0) {
                            drawScene(g);
                            drawMapSprites();
                            drawMainMenu(g);
                        } else {
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            drawText(g, "确定返回主菜单", ScreenEffects.layout[8], ScreenEffects.layout[11] + 30, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
                            drawText(g, "确定", 2, ScreenEffects.layout[5] - 2, Graphics.LEFT | Graphics.BOTTOM, 0xFFFFFF);
                            drawText(g, "返回", ScreenEffects.layout[4] - 2, ScreenEffects.layout[5] - 2, Graphics.RIGHT | Graphics.BOTTOM, 0xFFFFFF);
                        }
                    }
                    break;
                case 19:
                    drawScene(g);
                    drawMapSprites();
                    drawTradeDialog(g, 1, storageTab);
                    // Sell screen mirrors the buy screen, with trade dialog mode 1, storageTab and
                    // result box mode 1.
                    switch (subState) {
                        case 0:
                            drawStorageList(g);
                            break;
                        case 1:
                            drawStorageList(g);
                            drawConfirm(g);
                            break;
                        case 2:
                            drawTradeResult(g, 1);
                            break;
                    }
                    break;
                case 11:
                    drawTitleAnimation(g);
                    drawTitle(g);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // The first banner image is centred at x 120; the second is drawn once on each
                    // side of it. Shift binds looser than minus, so the left copy sits at ((240 -
                    // w0 - 10) >> 1) - w1. With w0 = 100 and w1 = 20 that is 65 - 20 = 45, so it
                    // spans 45 to 65. The right copy is right-anchored at 240 - 65 + 20 = 195, so
                    // it spans 175 to 195. The centre image spans 70 to 170, leaving a 5-pixel gap
                    // on each side.
                    drawSprite(g, bannerImages[0], screenWidth >> 1, screenHeight - 40, Graphics.HCENTER | Graphics.BOTTOM, 30);
                    drawSprite(g, bannerImages[1], (screenWidth - bannerImages[0].getWidth() - 10 >> 1) - bannerImages[1].getWidth(), screenHeight - 40, Graphics.LEFT | Graphics.BOTTOM, 0);
                    drawSprite(g, bannerImages[1], screenWidth - (screenWidth - bannerImages[0].getWidth() - 10 >> 1) + bannerImages[1].getWidth(), screenHeight - 40, Graphics.RIGHT | Graphics.BOTTOM, 20);
                    break;
                case 20:
                    switch (subState) {
                        case 0:
                            drawSlotList(g);
                            break;
                        case 1:
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.setColor(0xffffff);
                            // slotCursor is zero-based, so row 0 is offered as record 1.
                            g.drawString(new StringBuffer().append("是否覆盖记录").append(slotCursor + 1).append("？").toString(), screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.HCENTER | Graphics.TOP);
                            g.drawString("是", 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
                            g.drawString("否", screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
                            break;
                    }
                    break;
                case 7:
                    drawStatusPanel(g);
                    break;
                case 27:
                    drawCredits(g);
                    break;
                case 25:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                    // The pause title sits at y = 160 - 10 - 18 - 20 = 112; the only soft key
                    // label is continue, at the bottom right.
                    g.drawString("游戏暂停中", screenWidth >> 1, (screenHeight >> 1) - 10 - lineHeight - 20, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("继续", screenWidth - 8, screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
                    break;
                case 26:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                    g.drawString("背包已满", screenWidth >> 1, 5, Graphics.HCENTER | Graphics.TOP);
                    // The second line sits at y = 5 + 18 + 2 = 25, one text line below the first.
                    g.drawString("选择送去仓库的道具", screenWidth >> 1, 5 + lineHeight + 2, Graphics.HCENTER | Graphics.TOP);
                    drawListPanel(g);
                    drawShopItems(g);
                    break;
                case 28:
                    drawCenterSprite(g);
                    drawHelp(g, false);
                    break;
                case 29:
                    drawScene(g);
                    drawMapSprites();
                    // Party screen: subState 0 shows dialog, 1 lists members to remove from the
                    // team, 2 shows the confirm box.
                    switch (subState) {
                        case 0:
                            drawDialog(g, speakerCode);
                            break;
                        case 1:
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.setColor(0xffffff);
                            g.drawString("选择离开队伍的精灵", screenWidth >> 1, 5, Graphics.HCENTER | Graphics.TOP);
                            drawListPanel(g);
                            drawMemberList(g);
                            break;
                        case 2:
                            drawConfirm(g);
                            break;
                    }
                    break;
                case 30:
                    drawCenterSprite(g);
                    drawHelp(g, true);
                    break;
                case 95:
                    // The banner is drawn only once loaded; until then this state leaves the
                    // screen as it was.
                    if (bannerImage != null) {
                        g.drawImage(bannerImage, ScreenEffects.layout[8], ScreenEffects.layout[11], Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                case 90:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Exit confirm: a red question at layout positions, with confirm on the left
                    // soft key and back on the right.
                    drawText(g, "确定要退出游戏吗？", ScreenEffects.layout[8], ScreenEffects.layout[11], Graphics.HCENTER | Graphics.TOP, 0xFF0000);
                    drawText(g, "确定", 2, ScreenEffects.layout[5] - 2, Graphics.LEFT | Graphics.BOTTOM, 0xFFFFFF);
                    drawText(g, "返回", ScreenEffects.layout[4] - 2, ScreenEffects.layout[5] - 2, Graphics.RIGHT | Graphics.BOTTOM, 0xFFFFFF);
                    break;

                /**
                 ------------------------------------战斗界面--------------------------------------------*/
                case 1:
                    // Battle drawing is layered in three passes. First, unless subState is 24, the
                    // screen is cleared and the map and both health bar sets are drawn, with icons
                    // omitted under full-screen overlays.
                    switch (subState) {
                        case 24:
                            break;
                        default:
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            drawMap(g, 0, 0, true);
                            drawEnemyHud(g);
                            drawHeroHud(g);
                            switch (subState) {
                                case 7:
                                case 19:
                                case 21:
                                case 22:
                                case 23:
                                case 15:
                                case 14:
                                case 13:
                                    break;
                                default:
                                    drawIcons(g);
                                    break;
                            }
                            break;
                    }

                    // Second pass: the corner sprite is drawn except in the listed subStates,
                    // which either cover the screen or show the target cursor.
                    switch (subState) {
                        case 7:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 4:
                        case 5:
                            break;
                        default:
                            drawCornerSprite(g);

                    }
                    // Third pass: the overlay for the current subState.
                    switch (subState) {
                        case 4:
                            drawCursor(g);
                            break;
                        case 5:
                            drawCursor(g);
                            break;
                        case 6:
                            drawCenterSprite(g);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0xffffff);
                            int y;
                            // Victory lines start at y = (320 - 100) / 2 = 110 and step by 25,
                            // giving 110, 135, 160 and 185.
                            if (battleResult == 0) {
                                y = (screenHeight - 100) / 2;
                                g.drawString("战斗胜利！", screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
                                y += 25;
                                int gain = expGained;
                                // With effect 14 active, the experience shown is doubled by a left
                                // shift: 35 is shown as 70.
                                if (hasEffect(14)) {
                                    gain = gain << 1;
                                }
                                g.drawString(new StringBuffer().append("战斗经验: +").append(gain).toString(), screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
                                y += 25;

                                g.drawString(new StringBuffer().append("金钱: +").append(goldGained).toString(), screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
                                y += 25;
                                g.drawString("按'5'键继续！", screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
                            } else if (battleResult == GameConfig.defeatResult) {
                                y = (screenHeight - 100) / 2;
                                g.drawString("战斗失败，可惜了！", screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
                                g.drawString("按'5'键继续！", screenWidth >> 1, y + 50, Graphics.HCENTER | Graphics.TOP);
                            } else {
                                y = (screenHeight - 125) / 2;
                                g.drawString("恭喜，升级了！", screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
                                y += 25;
                                // Each gain is the difference between the levelTable rows at
                                // party.hero.level - 1 and level - 2, so this branch needs level to be
                                // at least 2; the first stat is multiplied by 10, so rows holding
                                // 12 and 10 show "+ 20".
                                g.drawString(new StringBuffer().append("体 + ").append((DataManager.levelTable[party.hero.level - 1][1] - DataManager.levelTable[party.hero.level - 2][1]) * 10).toString(), screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
                                y += 25;
                                g.drawString(new StringBuffer().append("攻 + ").append(DataManager.levelTable[party.hero.level - 1][2] - DataManager.levelTable[party.hero.level - 2][2]).toString(), screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
                                y += 25;
                                g.drawString(new StringBuffer().append("敏 + ").append(DataManager.levelTable[party.hero.level - 1][3] - DataManager.levelTable[party.hero.level - 2][3]).toString(), screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
                                y += 25;
                                g.drawString("按'5'键继续！", screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
                            }
                            break;
                        case 2:
                            // The effect sprite is drawn only while it exists and has not
                            // finished; damage numbers and the message are drawn after it, so they
                            // appear on top.
                            if (activeEffect != null && !activeEffect.finished) {
                                activeEffect.drawFrame(0, 0);
                            }
                            drawDamageEffects(g);
                            drawBattleCaption(g);
                            break;
                        case 3:
                            drawHitFlash(g);
                            break;
                        case 7:
                            drawBagList(g);
                            break;
                        case 8:
                            drawDigits(g, healAmount, 1, GameConfig.heroPositions[0][0], GameConfig.heroPositions[0][1] - 10);
                            break;
                        case 11:
                            if (messageActive) {
                                drawDialog(g, speakerCode);
                            }
                            break;
                        case 12:
                            if (messageActive) {
                                drawDialog(g, speakerCode);
                            }
                            break;
                        case 13:
                            // tutorialStep above 2 shows the bag list; 0 to 2 shows menu list 0
                            // with selection forced to 2; negative values show neither.
                            if (tutorialStep > 2) {
                                drawBagList(g);
                            }
                            if (tutorialStep >= 0 && tutorialStep <= 2) {
                                selectedIndex = 2;
                                drawMenuList(g, 0);
                            }
                            if (dialogShown) {
                                // A finished hintSprite animation is restarted with its own
                                // animId, so it loops for as long as dialogShown stays true.
                                if (hintSprite.finished) {
                                    hintSprite.setAnimation(hintSprite.animId);
                                }
                                hintSprite.drawFrame(0, 0);
                            }

                            if (messageActive) {
                                drawDialog(g, speakerCode);
                            }
                            break;
                        case 14:
                            if (dialogShown) {
                                if (hintSprite.finished) {
                                    hintSprite.setAnimation(hintSprite.animId);
                                }
                                hintSprite.drawFrame(0, 0);
                            }

                            if (messageActive) {
                                drawDialog(g, speakerCode);
                            }

                            // Only tutorialStep values 1, 3, 7 and anything above 7 draw a list or
                            // cursor here; 0, 2, 4, 5 and 6 show only the background and dialog.
                            if (tutorialStep > 7) {
                                drawCursor(g);
                            }
                            if (tutorialStep == 7) {
                                selectedIndex = 0;
                                drawMenuList(g, 0);
                            }
                            if (tutorialStep == 1) {
                                drawCursor(g, 0);
                            }
                            if (tutorialStep == 3) {
                                // Value 3 opens the same skill list as value 1 but starts at
                                // GameConfig.PRESET_ITEMS instead of 0.
                                drawCursor(g, GameConfig.PRESET_ITEMS);
                            }
                            break;
                        case 15:
                            if (dialogShown) {
                                if (hintSprite.finished) {
                                    hintSprite.setAnimation(hintSprite.animId);
                                }
                                hintSprite.drawFrame(0, 0);
                            }
                            // tutorialStep from 0 to 4 shows menu list 0 with selection 1; above 4
                            // shows menu list 1 with selection 0.
                            if (tutorialStep >= 0 && tutorialStep <= 4) {
                                selectedIndex = 1;
                                drawMenuList(g, 0);
                            }
                            if (tutorialStep > 4) {
                                selectedIndex = 0;
                                drawMenuList(g, 1);
                            }
                            if (messageActive) {
                                drawDialog(g, speakerCode);
                            }
                            break;
                        case 16:
                            drawCenterSprite(g);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0xffffff);
                            // The number is joined into the text at run time, so the prompt reads
                            // with 127 in the middle of the sentence.
                            g.drawString("是否购入等级" + 127 + "上限道具？", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
                            g.drawString("购入", 8, screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM);
                            g.drawString("放弃", screenWidth - 8, screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
                            break;
                        case 18:
                            drawMenuList(g, 0);
                            drawBattleCaption(g);
                            break;
                        case 19:
                            drawMenuList(g, 1);
                            drawBattleCaption(g);
                            break;
                        case 20:
                            drawBattleCaption(g);
                            break;
                        case 21:
                            // The shop inside battle reuses the buy dialog and price list, but
                            // passes 2 where the standalone shop passes 1.
                            drawTradeDialog(g, 0, shopTab);
                            drawPriceList(g, true, 2);
                            break;
                        case 22:
                            drawTradeDialog(g, 0, shopTab);
                            drawPriceList(g, false, 2);
                            drawConfirm(g);
                            break;
                        case 23:
                            drawTradeDialog(g, 0, shopTab);
                            drawTradeResult(g, 0);
                            break;
                        case 24:
                            // Skipped by the first pass, so this screen does its own full fill
                            // before the centred return-to-map text.
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.setColor(0xffffff);
                            g.drawString("回地图", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                            break;

                    }
                    break;

                default:
                    break;

            }
        }
        // The clip is reset to the full screen at the end, so the next paint, and anything drawing
        // through graphics, never inherits a clip left by a helper.
        g.setClip(0, 0, screenWidth, screenHeight);
    }


    /*
     * Draws the screens of a phone game from shared canvas state: the main menu, help pages, the
     * save-slot list, sound settings, the shop and bag lists with their item descriptions, trade and
     * confirm dialogs, and battle title messages. Most panels are Sprite objects in panelSprites, picked
     * by a GameConfig panel index; each is given a target with setTarget and then drawn with
     * drawFrame. The list methods read the list panel's targetX/targetY, so drawListPanel or
     * drawTradeDialog must place that panel earlier in the same paint. After each sprite draw the clip
     * is reset to the full 240x320 screen, so text drawn afterwards is not cut by any clip left in
     * place. Cursor fields such as listCursor, storageIndex and gameMenuCursor choose which row is highlighted
     * and how far a list scrolls.
     */


    /**
     * Draws the description panel at the same offset drawItemDescription uses in mode 0, then
     * draws each non-null icon image along y = 312, 70 pixels apart starting at x = 15 (15, 85,
     * 155, ...).
     */
    private void drawIcons(Graphics g) {
        panelSprites[GameConfig.descPanel][0].setAnimation(1);
        panelSprites[GameConfig.descPanel][0].drawFrame(-(screenWidth >> 1), -(GameConfig.descTextY - (screenHeight >> 1) + GameConfig.panelSizes[GameConfig.descPanel][1]));
        g.setClip(0, 0, screenWidth, screenHeight);

        if (this.iconImages != null) {
            for (byte slot = 0; slot < this.iconImages.length; slot++) {
                if (this.iconImages[slot] != null) {
                    drawSprite(g, this.iconImages[slot], 15 + slot * 70, 312, 36, 20);
                }
            }
        }
    }

    /**
     * Outlines one of two rows next to enemyBarPositions[0]. For row 0 the rectangle's top is 9 pixels
     * above the anchor y, and for any other row 1 pixel above it; each outline covers 55 by 6
     * pixels. Colours are RGB ints: 16777215 is white and 16711680 is red.
     */
    private void drawCursor(Graphics g, int row) {
        // alternate colours so the cursor blinks
        if (this.blinkTick % 2 == 0) {
            g.setColor(16777215);
        } else {
            g.setColor(16711680);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (row == 0) {
            g.drawRect(GameConfig.enemyBarPositions[0][0] + 10 - 1, GameConfig.enemyBarPositions[0][1] - 8 - 1, 54, 5);
        } else {
            g.drawRect(GameConfig.enemyBarPositions[0][0] + 10 - 1, GameConfig.enemyBarPositions[0][1] - 1, 54, 5);
        }
    }

    /**
     * Shows the highlight bar and item names only while listCursor is inside the first page; when
     * listCursor reaches visibleRows nothing is drawn. The bar top is targetY - 16 + listCursor *
     * 20, so listCursor 2 puts it at targetY + 24. Names come from companionNames[id - 41], so id
     * 41 maps to entry 0.
     */
    private void drawMemberList(Graphics g) {
        if (this.bagItemIds != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (this.listCursor < GameConfig.visibleRows) {
                g.setColor(10526880);
                g.fillRect(this.panelSprites[GameConfig.listPanel][0].targetX - 92, this.panelSprites[GameConfig.listPanel][0].targetY - 18 + 2 + this.listCursor * (lineHeight + 2), GameConfig.panelSizes[GameConfig.listPanel][0], lineHeight + 3);
                g.setColor(16777215);
                // Draws at most visibleRows rows, fewer when the list is shorter; ids of 0 or less
                // leave their row empty.
                for (int i = 0; i < (GameConfig.visibleRows < this.bagItemIds.length ? GameConfig.visibleRows : this.bagItemIds.length); ++i) {
                    if (this.bagItemIds[i] > 0) {
                        g.drawString(GameConfig.companionNames[this.bagItemIds[i] - 41], this.panelSprites[GameConfig.listPanel][0].targetX - 92 + 5, this.panelSprites[GameConfig.listPanel][0].targetY - 18 + i * (lineHeight + 2) + 5, Graphics.LEFT | Graphics.TOP);
                    }
                }

            }
        }
    }

    /**
     * Draws either one help page (showPage true) or the help index, centred vertically with a
     * 20-pixel line pitch. The start y is (320 - n * 20) >> 1, so a 5-line page starts at 110 and
     * runs to 190. Shift binds weaker than subtraction, so the whole difference is halved.
     */
    private void drawHelp(Graphics g, boolean showPage) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        int i;
        if (showPage) {
            for (i = 0; i < GameConfig.helpPages[this.detailIndex].length; ++i) {
                g.drawString(GameConfig.helpPages[this.detailIndex][i], screenWidth >> 1, (lineHeight + 2) * i + (screenHeight - GameConfig.helpPages[this.detailIndex].length * (lineHeight + 2) >> 1), Graphics.HCENTER | Graphics.TOP);
            }

            // Paging arrows sit on either side of the centre line: anchor 36 (BOTTOM|LEFT) starts
            // "->" at x 125, and anchor 40 (BOTTOM|RIGHT) ends "<-" at x 115.
            g.drawString("->", (screenWidth >> 1) + 5, screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("<-", (screenWidth >> 1) - 5, screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
        } else {
            for (i = 0; i < GameConfig.aboutLines.length; ++i) {
                g.drawString(GameConfig.aboutLines[i], screenWidth >> 1, (lineHeight + 2) * i + (screenHeight - GameConfig.aboutLines.length * (lineHeight + 2) >> 1), Graphics.HCENTER | Graphics.TOP);
            }
        }

        g.drawString("\u8fd4\u56de", screenWidth - 8, screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Clears the screen to black and lists creditLines horizontally centred, 18 pixels apart from
     * y = 40, without the +2 gap used by the list rows, with a label at the bottom left.
     */
    private void drawCredits(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);

        for (int i = 0; i < this.creditLines.length; ++i) {
            g.drawString(this.creditLines[i], screenWidth >> 1, lineHeight * i + 40, Graphics.HCENTER | Graphics.TOP);
        }

        g.drawString("\u7ee7\u7eed", 4, screenHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Lays out the sound screen around y = 150 (screen centre minus 10): heading at y 112, the two
     * option labels at y 142, the volume heading at y 170 and the bar row at y 200.
     */
    private void drawSoundSettings(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (this.optionRow == 0) {
            g.setColor(16776960);
        } else {
            g.setColor(16777215);
        }

        g.drawString("\u97f3\u4e50\u5f00\u5173", screenWidth >> 1, (screenHeight >> 1) - 10 - lineHeight - 20, Graphics.HCENTER | Graphics.TOP);
        if (musicOff) {
            g.setColor(16777215);
            g.drawString("\u5f00", 50, (screenHeight >> 1) - 10 + 2 - 10, Graphics.LEFT | Graphics.TOP);
            g.setColor(16776960);
            g.drawString("\u5173", screenWidth - 50, (screenHeight >> 1) - 10 + 2 - 10, Graphics.RIGHT | Graphics.TOP);
        } else {
            g.setColor(16776960);
            g.drawString("\u5f00", 50, (screenHeight >> 1) - 10 + 2 - 10, Graphics.LEFT | Graphics.TOP);
            g.setColor(16777215);
            g.drawString("\u5173", screenWidth - 50, (screenHeight >> 1) - 10 + 2 - 10, Graphics.RIGHT | Graphics.TOP);
        }

        if (this.optionRow == 1) {
            g.setColor(16776960);
        } else {
            g.setColor(16777215);
        }

        g.drawString("\u8c03\u8282\u97f3\u91cf", screenWidth >> 1, (screenHeight >> 1) - 10 + 2 + lineHeight, Graphics.HCENTER | Graphics.TOP);
        g.setColor(255);
        // Splits the 200 pixels between x 20 and x 220 into volumeLevels bars with 2-pixel gaps.
        // With 10 levels each bar is (200 - 20) / 10 = 18 wide, so bar i starts at 20 + 20i and
        // the last one ends at 218. Integer division can only shrink bars, so they never pass x
        // 220.
        int barWidth = (screenWidth - 40 - (GameConfig.volumeLevels << 1)) / GameConfig.volumeLevels;

        // one filled bar per volume step up to the current level
        for (int i = 0; i < GameConfig.volumeLevels; ++i) {
            if (i <= this.volume - 1) {
                g.fillRect(i * (barWidth + 2) + 20, (screenHeight >> 1) - 10 + 2 + 2 + (lineHeight << 1) + 10, barWidth, 8);
            }
        }

        g.setColor(16777215);
        g.drawString("\u8fd4\u56de", screenWidth - 8, screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Draws one panel per save slot down the screen at y = slot * (h + 10) + 20 + h, where h is
     * the panel height. A map byte of 0 shows a fixed label; any other value shows the stage name,
     * the level and hp against the level's maximum.
     */
    private void drawSlotList(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);

        for (byte slot = 0; slot < this.panelSprites[0].length; ++slot) {
            this.panelSprites[0][slot].setTarget(screenWidth >> 1, slot * (GameConfig.panelSizes[0][1] + 10) + 20 + GameConfig.panelSizes[0][1]);
            this.panelSprites[0][slot].drawFrame(0, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            // A zero map byte marks an empty slot; otherwise it is a 1-based index into
            // stageNames.
            if (this.savedData[slot][GameConfig.saveMapOffset] == 0) {
                g.drawString("\u65b0\u6e38\u620f", this.panelSprites[0][slot].targetX, this.panelSprites[0][slot].targetY - lineHeight - (GameConfig.panelSizes[0][1] >> 1), Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString(GameConfig.stageNames[this.savedData[slot][GameConfig.saveMapOffset] - 1] + "(等级 " + this.savedData[slot][GameConfig.saveLevelOffset] + ")", this.panelSprites[0][slot].targetX, this.panelSprites[0][slot].targetY - lineHeight - (GameConfig.panelSizes[0][1] >> 1), Graphics.HCENTER | Graphics.TOP);
                // stored as two bytes: hundreds and remainder
                int hp = this.savedData[slot][GameConfig.saveHpOffset] * 100 + this.savedData[slot][GameConfig.saveHpOffset + 1];
                // Both numbers are shown ten times their stored value: bytes 3 and 45 give hp 345,
                // displayed as 3450. The maximum comes from DataManager.levelTable at the saved level
                // minus 1, so a filled slot needs a level of at least 1.
                g.drawString("体 " + (hp * 10) + "/" + DataManager.levelTable[this.savedData[slot][GameConfig.saveLevelOffset] - 1][1] * 10, this.panelSprites[0][slot].targetX, this.panelSprites[0][slot].targetY - lineHeight + lineHeight + 2 - (GameConfig.panelSizes[0][1] >> 1), Graphics.HCENTER | Graphics.TOP);
            }
        }

        g.drawString("\u786e\u5b9a", 8, screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("\u8fd4\u56de", screenWidth - 8, screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Places the list panel at (120, 100) and paints its box black before drawing the frame. The
     * box starts at targetX - 92 and targetY - 18, which the list methods use as the top-left of
     * their rows, so this must run before them.
     */
    private void drawListPanel(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        this.panelSprites[GameConfig.listPanel][0].setTarget(screenWidth >> 1, 100);
        g.setColor(0);
        g.fillRect(this.panelSprites[GameConfig.listPanel][0].targetX - 92, this.panelSprites[GameConfig.listPanel][0].targetY - 18, GameConfig.panelSizes[GameConfig.listPanel][0], GameConfig.panelSizes[GameConfig.listPanel][1]);
        this.panelSprites[GameConfig.listPanel][0].drawFrame(0, 30);
    }

    /**
     * Draws the two-choice header above the list. Mode 0 picks one label pair and any other mode
     * picks the second pair. selected 0 highlights the left label and picks animation 0; any other
     * value highlights the right label. The list panel is then placed exactly as in drawListPanel.
     */
    private void drawTradeDialog(Graphics g, int mode, int selected) {
        g.setClip(0, 0, screenWidth, screenHeight);
        this.panelSprites[GameConfig.tradePanel][0].setTarget(screenWidth >> 1, -75);
        this.panelSprites[GameConfig.tradePanel][0].drawFrame(0, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        String leftLabel = null;
        String rightLabel = null;
        if (mode == 0) {
            leftLabel = "买入";
            rightLabel = "卖出";
        } else {
            leftLabel = "取出";
            rightLabel = "存入";
        }

        if (selected == 0) {
            this.panelSprites[GameConfig.tradePanel][0].setAnimation(0);
            // The highlighted label gets the dark RGB (46, 17, 34) and the other label gets the
            // gold (217, 187, 104).
            g.setColor(46, 17, 34);
            g.drawString(leftLabel, 25, 55, Graphics.LEFT | Graphics.TOP);
            g.setColor(217, 187, 104);
            g.drawString(rightLabel, 180, 55, Graphics.LEFT | Graphics.TOP);
        } else {
            this.panelSprites[GameConfig.tradePanel][0].setAnimation(1);
            g.setColor(217, 187, 104);
            g.drawString(leftLabel, 25, 55, Graphics.LEFT | Graphics.TOP);
            g.setColor(46, 17, 34);
            g.drawString(rightLabel, 180, 55, Graphics.LEFT | Graphics.TOP);
        }

        this.panelSprites[GameConfig.listPanel][0].setTarget(screenWidth >> 1, 100);
        g.setColor(0);
        g.fillRect(this.panelSprites[GameConfig.listPanel][0].targetX - 92, this.panelSprites[GameConfig.listPanel][0].targetY - 18, GameConfig.panelSizes[GameConfig.listPanel][0], GameConfig.panelSizes[GameConfig.listPanel][1]);
        this.panelSprites[GameConfig.listPanel][0].drawFrame(0, 30);
    }

    /**
     * Draws the shop list with the cursor at listCursor, then the description of the item under the
     * cursor. Rows sit 15 pixels lower than in drawMemberList.
     */
    private void drawShopItems(Graphics g) {
        if (this.bagItemIds != null) {
            g.setClip(0, 0, screenWidth, screenHeight);

            int row;
            int itemIndex;
            // While the cursor is on the first page the list starts at item 0 and the bar follows
            // the cursor.
            if (this.listCursor < GameConfig.visibleRows) {
                g.setColor(10526880);
                g.fillRect(this.panelSprites[GameConfig.listPanel][0].targetX - 92, this.panelSprites[GameConfig.listPanel][0].targetY - 18 + 2 + this.listCursor * (lineHeight + 2) + 15, GameConfig.panelSizes[GameConfig.listPanel][0], lineHeight + 3);
                g.setColor(16777215);
                for (row = 0; row < (GameConfig.visibleRows < this.bagItemIds.length ? GameConfig.visibleRows : this.bagItemIds.length); ++row) {
                    // ids 1..44 are regular items, higher ids use the extra name table
                    if (this.bagItemIds[row] > 0 && this.bagItemIds[row] < 45) {
                        itemIndex = this.bagItemIds[row] - 1;
                        ItemRecord item = DataManager.items[itemIndex];
                        g.drawString(item.name, this.panelSprites[GameConfig.listPanel][0].targetX - 92 + 5, this.panelSprites[GameConfig.listPanel][0].targetY - 18 + row * (lineHeight + 2) + 5 + 15, Graphics.LEFT | Graphics.TOP);
                    } else if (this.bagItemIds[row] > 44) {
                        g.drawString(GameConfig.extraItemNames[this.bagItemIds[row] - 45], this.panelSprites[GameConfig.listPanel][0].targetX - 92 + 5, this.panelSprites[GameConfig.listPanel][0].targetY - 18 + row * (lineHeight + 2) + 5 + 15, Graphics.LEFT | Graphics.TOP);
                    }
                }
                drawItemDescription(g, this.bagItemIds[this.listCursor], 0);
            } else {
                g.setColor(10526880);
                g.fillRect(this.panelSprites[GameConfig.listPanel][0].targetX - 92, this.panelSprites[GameConfig.listPanel][0].targetY - 18 + 2 + (GameConfig.visibleRows - 1) * (lineHeight + 2) + 15, GameConfig.panelSizes[GameConfig.listPanel][0], lineHeight + 3);
                g.setColor(16777215);

                for (row = 0; row < GameConfig.visibleRows; ++row) {
                    if (this.listCursor - GameConfig.visibleRows + 1 + row < this.bagItemIds.length) {
                        if (this.bagItemIds[this.listCursor - GameConfig.visibleRows + 1 + row] > 0 && this.bagItemIds[this.listCursor - GameConfig.visibleRows + 1 + row] < 45) {
                            itemIndex = this.bagItemIds[this.listCursor - GameConfig.visibleRows + 1 + row] - 1;
                            ItemRecord item = DataManager.items[itemIndex];
                            g.drawString(item.name, this.panelSprites[GameConfig.listPanel][0].targetX - 92 + 5, this.panelSprites[GameConfig.listPanel][0].targetY - 18 + row * (lineHeight + 2) + 5 + 15, Graphics.LEFT | Graphics.TOP);
                        } else if (this.bagItemIds[this.listCursor - GameConfig.visibleRows + 1 + row] > 44) {
                            g.drawString(GameConfig.extraItemNames[this.bagItemIds[this.listCursor - GameConfig.visibleRows + 1 + row] - 45], this.panelSprites[GameConfig.listPanel][0].targetX - 92 + 5, this.panelSprites[GameConfig.listPanel][0].targetY - 18 + row * (lineHeight + 2) + 5 + 15, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }

                // listCursor must be below bagItemIds.length here, as this call reads that entry
                // without a bounds check.
                drawItemDescription(g, this.bagItemIds[this.listCursor], 0);
            }
        }

    }

    /**
     * Draws a priced list using the same paging as drawShopItems, then the money total and scroll
     * arrows. Every id must be at least 1, because each row reads DataManager.items[id - 1] with
     * no check for 0. showDescription adds the description panel only when the cursor is inside
     * the list.
     */
    private void drawPriceList(Graphics g, boolean showDescription, int priceFactor) {
        if (this.bagItemIds != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            int row;
            int itemIndex;
            if (this.listCursor < GameConfig.visibleRows) {
                g.setColor(10526880);
                g.fillRect(this.panelSprites[GameConfig.listPanel][0].targetX - 92, this.panelSprites[GameConfig.listPanel][0].targetY - 18 + 22 + this.listCursor * (lineHeight + 2), GameConfig.panelSizes[GameConfig.listPanel][0], lineHeight + 3);
                g.setColor(16777215);

                for (row = 0; row < (GameConfig.visibleRows < this.bagItemIds.length ? GameConfig.visibleRows : this.bagItemIds.length); ++row) {
                    itemIndex = this.bagItemIds[row] - 1;
                    ItemRecord item = DataManager.items[itemIndex];
                    // Price is the item's count times priceFactor, with integer halving under the
                    // discount: count 25 and factor 3 give 75, or 37 when discounted.
                    int price = item.price * priceFactor;
                    if (this.shopTab == 1) {
                        price /= 2;
                    }

                    itemIndex = this.bagItemIds[row] - 1;
                    ItemRecord labelItem = DataManager.items[itemIndex];
                    g.drawString(labelItem.name, this.panelSprites[GameConfig.listPanel][0].targetX - 92 + 5, this.panelSprites[GameConfig.listPanel][0].targetY - 18 + row * (lineHeight + 2) + 25, Graphics.LEFT | Graphics.TOP);
                    // The price column starts 102 pixels right of the panel's left edge: 5 + (18
                    // << 2) + 25.
                    g.drawString(price + " \u94f6", this.panelSprites[GameConfig.listPanel][0].targetX - 92 + 5 + (textUnit << 2) + 25, this.panelSprites[GameConfig.listPanel][0].targetY - 18 + row * (lineHeight + 2) + 25, Graphics.LEFT | Graphics.TOP);
                }

                if (showDescription && this.listCursor < this.bagItemIds.length) {
                    drawItemDescription(g, this.bagItemIds[this.listCursor], 0);
                }
            } else {
                g.setColor(10526880);
                g.fillRect(this.panelSprites[GameConfig.listPanel][0].targetX - 92, this.panelSprites[GameConfig.listPanel][0].targetY - 18 + 22 + (GameConfig.visibleRows - 1) * (lineHeight + 2), GameConfig.panelSizes[GameConfig.listPanel][0], lineHeight + 3);
                g.setColor(16777215);

                for (row = 0; row < GameConfig.visibleRows; ++row) {
                    if (this.listCursor - GameConfig.visibleRows + 1 + row < this.bagItemIds.length) {
                        itemIndex = this.bagItemIds[this.listCursor - GameConfig.visibleRows + 1 + row] - 1;
                        ItemRecord item = DataManager.items[itemIndex];
                        int price = item.price * priceFactor;
                        if (this.shopTab == 1) {
                            price /= 2;
                        }

                        itemIndex = this.bagItemIds[this.listCursor - GameConfig.visibleRows + 1 + row] - 1;
                        ItemRecord labelItem = DataManager.items[itemIndex];
                        g.drawString(labelItem.name, this.panelSprites[GameConfig.listPanel][0].targetX - 92 + 5, this.panelSprites[GameConfig.listPanel][0].targetY - 18 + row * (lineHeight + 2) + 25, Graphics.LEFT | Graphics.TOP);
                        g.drawString(price + " \u94f6", this.panelSprites[GameConfig.listPanel][0].targetX - 92 + 5 + (textUnit << 2) + 25, this.panelSprites[GameConfig.listPanel][0].targetY - 18 + row * (lineHeight + 2) + 25, Graphics.LEFT | Graphics.TOP);
                    }
                }

                if (showDescription && this.listCursor < this.bagItemIds.length) {
                    drawItemDescription(g, this.bagItemIds[this.listCursor], 0);
                }
            }

            // The title panel at (46, 42) carries the party's money, party.hero.gold, centred at x
            // 46 near the top.
            this.panelSprites[GameConfig.titlePanel][0].setTarget(46, 42);
            this.panelSprites[GameConfig.titlePanel][0].drawFrame(0, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(217, 187, 104);
            g.drawString(this.party.hero.gold + "\u94f6", 46, 5, Graphics.HCENTER | Graphics.TOP);
            // scroll arrows when the list is longer than one page
            if (this.bagItemIds.length > 4) {
                // The lower arrow shows while at least two entries remain from the cursor (length
                // - listCursor > 1), and the upper one once the cursor passes index 3. These fixed
                // 4 and 3 are separate from visibleRows.
                if (this.bagItemIds.length - this.listCursor > 1) {
                    drawSprite(g, this.arrowImage, screenWidth >> 1, 205, 33, 20);
                }

                if (this.listCursor > 3) {
                    drawSprite(g, this.arrowImage, screenWidth >> 1, 86, 17, 1);
                }
            }

        }
    }

    /**
     * Builds one string from the item's effect codes and amounts, wraps it to 204 pixels
     * (screenWidth - 36) using "/" as a separator, and draws it on the description panel. Ids of 0
     * or less draw nothing. Mode 0 places the panel from GameConfig.descTextY, mode 1 places it at
     * a fixed offset with text from y 15, and other modes build the text but draw nothing.
     */
    private void drawItemDescription(Graphics g, int itemId, int mode) {
        if (itemId > 0) {
            String text = "";
            byte[] effects = DataManager.items[itemId - 1].effectTypes;
            int[] amounts = DataManager.items[itemId - 1].effectValues;

            for (int i = 0; i < effects.length; ++i) {
                // A null amounts array or a negative amount shows the label alone. When amounts is
                // present it must be at least as long as data, because it is read at the same
                // index.
                if (amounts != null && amounts[i] >= 0) {
                    // Effect code 17 is shown ten times its stored amount, matching the ten-times
                    // hp shown in the slot list; effect codes are 1-based indices into
                    // effectLabels.
                    text = text + GameConfig.effectLabels[effects[i] - 1] + (effects[i] == 17 ? amounts[i] * 10 : amounts[i]) + "";
                } else {
                    text = text + GameConfig.effectLabels[effects[i] - 1] + "";
                }
            }

            Vector lines = wrapText(font, text, screenWidth - (textUnit << 1), "/", textUnit);
            this.panelSprites[GameConfig.descPanel][0].setAnimation(1);
            if (mode == 0) {
                this.panelSprites[GameConfig.descPanel][0].drawFrame(-(screenWidth >> 1), -(GameConfig.descTextY - (screenHeight >> 1) + GameConfig.panelSizes[GameConfig.descPanel][1]));
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(217, 187, 104);

                for (byte line = 0; line < lines.size(); ++line) {
                    g.drawString(lines.elementAt(line).toString(), textUnit, GameConfig.descTextY + line * lineHeight - 5, Graphics.LEFT | Graphics.TOP);
                }
            } else if (mode == 1) {
                this.panelSprites[GameConfig.descPanel][0].drawFrame(-(screenWidth >> 1), 73);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(217, 187, 104);

                for (byte line = 0; line < lines.size(); ++line) {
                    g.drawString(lines.elementAt(line).toString(), textUnit, line * lineHeight + 15, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

    }

    /**
     * Draws the bag list from storageItems with the cursor at storageIndex, using the same first-page and
     * scrolled-window rules as the shop list. If storageIndex is not below the list length, including
     * an empty list, the rows and description are skipped but the arrow checks still run.
     */
    private void drawStorageList(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int row;
        ItemRecord item;
        if (this.storageIndex < this.storageItems.length) {
            if (this.storageIndex < GameConfig.visibleRows) {
                g.setColor(10526880);
                g.fillRect(this.panelSprites[GameConfig.listPanel][0].targetX - 92, this.panelSprites[GameConfig.listPanel][0].targetY - 18 + 22 + this.storageIndex * (lineHeight + 2), GameConfig.panelSizes[GameConfig.listPanel][0], lineHeight + 3);
                g.setColor(16777215);

                for (row = 0; row < (GameConfig.visibleRows < this.storageItems.length ? GameConfig.visibleRows : this.storageItems.length); ++row) {
                    item = DataManager.items[this.storageItems[row] - 1];
                    g.drawString(item.name, this.panelSprites[GameConfig.listPanel][0].targetX - 92 + 5, this.panelSprites[GameConfig.listPanel][0].targetY - 18 + row * (lineHeight + 2) + 25, Graphics.LEFT | Graphics.TOP);
                    // The count column reads party.storage at the same zero-based index as
                    // DataManager.items.
                    if (this.storageTab == 0) {
                        g.drawString(this.party.storage[this.storageItems[row] - 1] + "", this.panelSprites[GameConfig.listPanel][0].targetX - 92 + 5 + (textUnit << 2) + 25, this.panelSprites[GameConfig.listPanel][0].targetY - 18 + row * (lineHeight + 2) + 25, Graphics.LEFT | Graphics.TOP);
                    }
                }

                drawItemDescription(g, this.storageItems[this.storageIndex], 0);
            } else {
                g.setColor(10526880);
                g.fillRect(this.panelSprites[GameConfig.listPanel][0].targetX - 92, this.panelSprites[GameConfig.listPanel][0].targetY - 18 + 22 + (GameConfig.visibleRows - 1) * (lineHeight + 2), GameConfig.panelSizes[GameConfig.listPanel][0], lineHeight + 3);
                g.setColor(16777215);

                for (row = 0; row < GameConfig.visibleRows; ++row) {
                    if (this.storageIndex - GameConfig.visibleRows + 1 + row < this.storageItems.length) {
                        item = DataManager.items[this.storageItems[this.storageIndex - GameConfig.visibleRows + 1 + row] - 1];
                        g.drawString(item.name, this.panelSprites[GameConfig.listPanel][0].targetX - 92 + 5, this.panelSprites[GameConfig.listPanel][0].targetY - 18 + row * (lineHeight + 2) + 25, Graphics.LEFT | Graphics.TOP);
                        if (this.storageTab == 0) {
                            g.drawString(this.party.storage[this.storageItems[this.storageIndex - GameConfig.visibleRows + 1 + row] - 1] + "", this.panelSprites[GameConfig.listPanel][0].targetX - 92 + 5 + (textUnit << 2) + 25, this.panelSprites[GameConfig.listPanel][0].targetY - 18 + row * (lineHeight + 2) + 25, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }

                drawItemDescription(g, this.storageItems[this.storageIndex], 0);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        // Scroll arrows follow the same fixed thresholds as drawPriceList, tested against storageItems
        // and storageIndex.
        if (this.storageItems.length > 4) {
            if (this.storageItems.length - this.storageIndex > 1) {
                drawSprite(g, this.arrowImage, screenWidth >> 1, 205, 33, 20);
            }

            if (this.storageIndex > 3) {
                drawSprite(g, this.arrowImage, screenWidth >> 1, 86, 17, 1);
            }
        }

    }

    /**
     * Shows shopMessage when which is 0 and storageMessage otherwise, centred at the list panel's target
     * (anchor 17 is TOP|HCENTER).
     */
    private void drawTradeResult(Graphics g, int which) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        if (which == 0) {
            g.drawString(this.shopMessage, this.panelSprites[GameConfig.listPanel][0].targetX, this.panelSprites[GameConfig.listPanel][0].targetY, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.drawString(this.storageMessage, this.panelSprites[GameConfig.listPanel][0].targetX, this.panelSprites[GameConfig.listPanel][0].targetY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Centres the centerPanel sprite on the screen at (120, 160).
     */
    private void drawCenterSprite(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        this.panelSprites[GameConfig.centerPanel][0].setTarget(screenWidth >> 1, screenHeight >> 1);
        this.panelSprites[GameConfig.centerPanel][0].drawFrame(0, 0);
    }

    /**
     * Draws entry 1 of the cornerPanel sprites with animation 0, targeted 10 pixels from the right
     * edge and 2 from the bottom.
     */
    private void drawCornerSprite(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        this.panelSprites[GameConfig.cornerPanel][1].setAnimation(0);
        this.panelSprites[GameConfig.cornerPanel][1].setTarget(screenWidth - 10, screenHeight - 2);
        this.panelSprites[GameConfig.cornerPanel][1].drawFrame(0, 0);
    }

    /**
     * Stacks the menu panels 61 pixels apart from y = 25 + panel height. Each panel is drawn
     * before its animation is chosen, so setAnimation here comes after that frame's drawFrame
     * call. The entry at gameMenuCursor gets yellow text and animation 0; the others get white text and
     * animation 1.
     */
    private void drawMainMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < this.panelSprites[GameConfig.menuPanel].length; ++i) {
            this.panelSprites[GameConfig.menuPanel][i].setTarget(screenWidth >> 1, i * 61 + 25 + GameConfig.panelSizes[GameConfig.menuPanel][1]);
            this.panelSprites[GameConfig.menuPanel][i].drawFrame(0, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (this.gameMenuCursor == i) {
                g.setColor(16776960);
                this.panelSprites[GameConfig.menuPanel][i].setAnimation(0);
            } else {
                g.setColor(16777215);
                this.panelSprites[GameConfig.menuPanel][i].setAnimation(1);
            }

            // third entry is greyed out while currentMap is in 88..97; elsewhere only the
            // highlighted entry is yellow
            if (i == 2) {
                if (this.currentMap >= 88 && this.currentMap <= 97) {
                    g.setColor(10526880);
                } else if (this.gameMenuCursor != i) {
                    g.setColor(16777215);
                }
            }

            // Anchor 33 is BOTTOM|HCENTER, so each label ends 10 pixels above its panel's target.
            g.drawString(GameConfig.menuLabels[i], this.panelSprites[GameConfig.menuPanel][i].targetX, this.panelSprites[GameConfig.menuPanel][i].targetY - 10, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Draws the battle title panel centred near the top of the screen, with one of three texts
     * chosen by subState; any other subState draws nothing.
     */
    private void drawBattleCaption(Graphics g) {
        if (this.subState == 2) {
            if (this.actionType > 0) {
                this.panelSprites[GameConfig.titlePanel][0].setTarget((screenWidth >> 1) + 3, GameConfig.panelSizes[GameConfig.titlePanel][1]);
                this.panelSprites[GameConfig.titlePanel][0].drawFrame(0, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                g.drawString(GameConfig.actionNames[this.actionType], screenWidth >> 1, 14, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (this.subState == 18 || this.subState == 19) {
            this.panelSprites[GameConfig.titlePanel][0].setTarget((screenWidth >> 1) + 3, GameConfig.panelSizes[GameConfig.titlePanel][1]);
            this.panelSprites[GameConfig.titlePanel][0].drawFrame(0, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            // heroes[activeSide] must exist, so activeSide has to hold a valid index in sub-states
            // 18 and 19.
            g.drawString(this.heroes[this.activeSide].name, screenWidth >> 1, 14, Graphics.HCENTER | Graphics.TOP);
        } else if (this.subState == 20) {
            this.panelSprites[GameConfig.titlePanel][0].setTarget((screenWidth >> 1) + 3, GameConfig.panelSizes[GameConfig.titlePanel][1]);
            this.panelSprites[GameConfig.titlePanel][0].drawFrame(0, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.drawString(this.escapeMessage, screenWidth >> 1, 14, Graphics.HCENTER | Graphics.TOP);
        }

    }

    /**
     * Draws the second tradePanel sprite at (120, 85) with two fixed labels at y 220 (screenHeight
     * - 100), highlighting one of them by confirmYes with the same dark and gold pair as
     * drawTradeDialog.
     */
    private void drawConfirm(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        this.panelSprites[GameConfig.tradePanel][1].setTarget(screenWidth >> 1, 85);
        this.panelSprites[GameConfig.tradePanel][1].drawFrame(0, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (this.confirmYes) {
            this.panelSprites[GameConfig.tradePanel][1].setAnimation(0);
            g.setColor(46, 17, 34);
            g.drawString("确定", 25, screenHeight - 100, Graphics.LEFT | Graphics.TOP);
            g.setColor(217, 187, 104);
            g.drawString("取消", 180, screenHeight - 100, Graphics.LEFT | Graphics.TOP);
        } else {
            this.panelSprites[GameConfig.tradePanel][1].setAnimation(1);
            g.setColor(217, 187, 104);
            g.drawString("确定", 25, screenHeight - 100, Graphics.LEFT | Graphics.TOP);
            g.setColor(46, 17, 34);
            g.drawString("取消", 180, screenHeight - 100, Graphics.LEFT | Graphics.TOP);
        }
    }

    /*
     * Draws several screens of a game on a fixed 240 by 320 canvas: a scrolling four-row menu or item
     * list, the bag list, a status and inventory panel, battle hit flashes and rising damage numbers,
     * and the map view, where on-screen sprites are sorted by depth before drawing. Each draw method
     * takes a Graphics and reads selection indices, party data and animation counters that other code
     * sets. Sprite drawing can change the clip, so the methods reset it to the full screen before
     * drawing text. The map path culls sprites against the camera, orders them through insertByDepth
     * in a Vector, then draws them with the camera offset. Damage numbers go through drawDigits, which
     * shows one digit of a strip image at a time as animStep advances.
     */

    /**
     * mode selects the content: 0 lists GameConfig.battleCommandLabels, and 1 lists the item names in skillList
     * plus a description box for the selected item. At most four rows are visible at a time.
     */
    private void drawMenuList(Graphics g, int mode) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Centers the menu frame sprite at (120, 152) on the 240x320 screen.
        panelSprites[GameConfig.menuEntry][0].setTarget(screenWidth >> 1, (screenHeight >> 1) - 8);
        panelSprites[GameConfig.menuEntry][0].drawFrame(0, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Below index 4 the window shows rows 0 to 3 at fixed slots. The text of row r is drawn at
        // y = 108 + r * 24, so the rows sit at 108, 132, 156 and 180.
        if (selectedIndex < 4) {
            for (int i = 0; i < 4; ++i) {
                if (selectedIndex == i) {
                    g.setColor(0xa0a0a0);
                    // Highlight bar 99 px wide from x = 70. For example, selectedIndex 2 gives y =
                    // 100 + 48 + 3 = 151.
                    g.fillRect((screenWidth >> 1) - 50, ((screenHeight >> 1) - 60) + selectedIndex * 24 + 3, 99, 25);
                    g.setColor(0xffff00);
                } else {
                    g.setColor(0xffffff);
                }
                if (mode == 0) {
                    // These branches set the row color last when activeSide is 0, 1 or 2, so they
                    // decide each row's final text color, the selected row included.
                    if (activeSide == 0) {
                        if (i == 1 && !hasItemSkills) {
                            g.setColor(0xa0a0a0);
                        } else {
                            g.setColor(0xffffff);
                        }
                    } else if (activeSide == 1 || activeSide == 2) {
                        if (i == 0 || i == 2) {
                            g.setColor(0xa0a0a0);
                        } else {
                            g.setColor(0xffffff);
                        }
                    }
                    // battleCommandLabels may hold fewer than four entries, so rows past its end are left
                    // blank.
                    if (i < GameConfig.battleCommandLabels.length) {
                        if (i == 4 && escapeBlocked) {
                            g.setColor(0xff0000);
                        }
                        // Anchor 17 is HCENTER | TOP, so each label is centered on x = 120.
                        g.drawString(GameConfig.battleCommandLabels[i], screenWidth >> 1, ((screenHeight >> 1) - 60) + 8 + i * 24, Graphics.HCENTER | Graphics.TOP);
                    }
                } else if (mode == 1 && i < this.skillList.length) {
                    g.drawString(GameConfig.actionNames[this.skillList[i]], screenWidth >> 1, ((screenHeight >> 1) - 60) + 8 + i * 24, Graphics.HCENTER | Graphics.TOP);
                }
            }
        } else {
            // Scrolled window that keeps the selected row pinned in the bottom slot. For example,
            // selectedIndex 6 draws rows 3 to 6 in slots 0 to 3 through the formula i + 3 -
            // selectedIndex.
            for (int i = selectedIndex - 3; i <= selectedIndex; ++i) {
                if (selectedIndex == i) {
                    g.setColor(0xa0a0a0);
                    // The bar always sits on slot 3 here: y = 100 + 72 + 3 = 175.
                    g.fillRect((screenWidth >> 1) - 50, ((screenHeight >> 1) - 60) + 72 + 3, 99, 25);
                    g.setColor(0xffff00);
                } else {
                    g.setColor(0xffffff);
                }
                if (mode == 0) {
                    if (activeSide == 0) {
                        if (i == 1 && !hasItemSkills) {
                            g.setColor(0xa0a0a0);
                        } else {
                            g.setColor(0xffffff);
                        }
                    } else if (activeSide == 1 || activeSide == 2) {
                        if (i == 0 || i == 2) {
                            g.setColor(0xa0a0a0);
                        } else {
                            g.setColor(0xffffff);
                        }
                    }
                    if (i < GameConfig.battleCommandLabels.length) {
                        if (i == 4 && escapeBlocked) {
                            g.setColor(0xff0000);
                        }
                        g.drawString(GameConfig.battleCommandLabels[i], screenWidth >> 1, ((screenHeight >> 1) - 60) + 8 + (i + 3 - selectedIndex) * 24, Graphics.HCENTER | Graphics.TOP);
                    }
                } else if (mode == 1 && i < this.skillList.length) {
                    g.drawString(GameConfig.actionNames[this.skillList[i]], screenWidth >> 1, ((screenHeight >> 1) - 60) + 8 + (i + 3 - selectedIndex) * 24, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
        // The description box reads skillList[selectedIndex], so in mode 1 selectedIndex must be a
        // valid index into skillList.
        if (mode == 1) {
            this.panelSprites[GameConfig.descPanel][0].setAnimation(0);
            this.panelSprites[GameConfig.descPanel][0].drawFrame(-(screenWidth >> 1), -(GameConfig.descTextY - (screenHeight >> 1) + GameConfig.panelSizes[GameConfig.descPanel][1]));
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(217, 187, 104);
            int x = 0;
            // The text is drawn left-aligned (anchor 20 is TOP | LEFT) at x = 18, inside the
            // cursor-entry frame drawn just above.
            g.drawString(GameConfig.skillDescriptions[this.skillList[selectedIndex]], x + textUnit, GameConfig.descTextY + 5, Graphics.LEFT | Graphics.TOP);
        }
        // scroll arrows when the list is longer than four rows
        if (mode == 0) {
            if (GameConfig.battleCommandLabels.length > 4) {
                // The down arrow shows while the selection is not the last entry. With 6 labels,
                // selectedIndex 4 gives 6 - 4 = 2 > 1, so it is drawn; at 5 it is not.
                if (GameConfig.battleCommandLabels.length - selectedIndex > 1) {
                    drawSprite(g, arrowImage, screenWidth >> 1, 227, 33, 20);
                }
                // The up arrow shows only once the window has scrolled, meaning the first row is
                // hidden.
                if (selectedIndex > 3) {
                    drawSprite(g, arrowImage, screenWidth >> 1, 86, 17, 1);
                }
            }
        } else if (this.skillList.length > 4) {
            if (this.skillList.length - selectedIndex > 1) {
                drawSprite(g, arrowImage, screenWidth >> 1, 227, 33, 20);
            }
            if (selectedIndex > 3) {
                drawSprite(g, arrowImage, screenWidth >> 1, 86, 17, 1);
            }
        }
    }

    /**
     * Same four-row scrolling window as drawMenuList, but over bagItemIds, with labels from
     * DataManager.items. An empty bag draws only the frame, the two soft-key labels and no rows.
     */
    private void drawBagList(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        this.panelSprites[GameConfig.menuEntry][0].setTarget(screenWidth >> 1, (screenHeight >> 1) - 8);
        this.panelSprites[GameConfig.menuEntry][0].drawFrame(0, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        // The description box below reads bagItemIds[bagIndex], so rows are drawn only when at
        // least one item exists.
        if (this.bagItemIds.length > 0) {
            if (this.bagIndex < 4) {
                for (int i = 0; i < 4; ++i) {
                    if (this.bagIndex == i) {
                        g.setColor(0xa0a0a0);
                        g.fillRect((screenWidth >> 1) - 50, ((screenHeight >> 1) - 60) + this.bagIndex * 24 + 3, 99, 25);
                        g.setColor(0xffff00);
                    } else {
                        g.setColor(0xffffff);
                    }
                    if (i < this.bagItemIds.length) {
                        // Ids are 1-based, so an id of 0 would index items[-1].
                        g.drawString(DataManager.items[this.bagItemIds[i] - 1].name, screenWidth >> 1, ((screenHeight >> 1) - 60) + 8 + i * 24, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                // When hpFull is set, a fixed message replaces the item description in the same
                // box, drawn 10 px higher than the description in drawMenuList.
                if (this.hpFull) {
                    this.panelSprites[GameConfig.descPanel][0].drawFrame(-(screenWidth >> 1), -(GameConfig.descTextY - (screenHeight >> 1) + GameConfig.panelSizes[GameConfig.descPanel][1]));
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(217, 187, 104);
                    int x = 0;
                    g.drawString("\u4f53\u529b\u6ee1\uff0c\u4e0d\u80fd\u4f7f\u7528", x + textUnit, GameConfig.descTextY - 5, Graphics.LEFT | Graphics.TOP);
                } else {
                    // Passes mode 0. The status panel passes 1 for the same helper.
                    drawItemDescription(g, this.bagItemIds[this.bagIndex], 0);
                }
            } else {
                // Scrolled case, with the same slot formula and pinned bottom bar as in
                // drawMenuList.
                for (int i = this.bagIndex - 3; i <= this.bagIndex; ++i) {
                    if (this.bagIndex == i) {
                        g.setColor(0xa0a0a0);
                        g.fillRect((screenWidth >> 1) - 50, ((screenHeight >> 1) - 60) + 72 + 3, 99, 25);
                        g.setColor(0xffff00);
                    } else {
                        g.setColor(0xffffff);
                    }
                    if (i < this.bagItemIds.length) {
                        g.drawString(DataManager.items[this.bagItemIds[i] - 1].name, screenWidth >> 1, ((screenHeight >> 1) - 60) + 8 + (i + 3 - this.bagIndex) * 24, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                if (this.hpFull) {
                    this.panelSprites[GameConfig.descPanel][0].drawFrame(-(screenWidth >> 1), -(GameConfig.descTextY - (screenHeight >> 1) + GameConfig.panelSizes[GameConfig.descPanel][1]));
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(217, 187, 104);
                    int x = 0;
                    g.drawString("\u4f53\u529b\u6ee1\uff0c\u4e0d\u80fd\u4f7f\u7528", x + textUnit, GameConfig.descTextY - 5, Graphics.LEFT | Graphics.TOP);
                } else {
                    drawItemDescription(g, this.bagItemIds[this.bagIndex], 0);
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        // Soft-key labels: anchor 36 is BOTTOM | LEFT at x = 8, and anchor 40 is BOTTOM | RIGHT at
        // x = 232, both 5 px above the screen edge.
        g.drawString("\u786e\u5b9a", 8, screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("\u8fd4\u56de", screenWidth - 8, screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
        // Arrow rules match drawMenuList, here measured on bagItemIds.
        if (this.bagItemIds.length > 4) {
            if (this.bagItemIds.length - this.bagIndex > 1) {
                drawSprite(g, arrowImage, screenWidth >> 1, 227, 33, 20);
            }
            if (this.bagIndex > 3) {
                drawSprite(g, arrowImage, screenWidth >> 1, 86, 17, 1);
            }
        }
    }

    /**
     * Clears the screen to black, draws the status frame and then one of three pages chosen by
     * detailMode. The totals attackBonus, defenseBonus and agilityBonus hold the equipment bonuses that the hero sheet shows in
     * parentheses.
     */
    private void drawStatusPanel(Graphics g) {
        int attackBonus = 0;
        int defenseBonus = 0;
        int agilityBonus = 0;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        this.panelSprites[GameConfig.statusEntry][0].setTarget(screenWidth >> 1, GameConfig.panelSizes[GameConfig.statusEntry][1] >> 1);
        this.panelSprites[GameConfig.statusEntry][0].drawFrame(0, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        // sum the bonuses of the equipped items
        for (int i = 0; i < this.party.items.length; ++i) {
            // Only non-null items whose equipState is 1 count toward the totals. The inventory page
            // marks the same items with an added suffix.
            if (this.party.items[i] == null || this.party.items[i].equipState != 1) continue;
            for (int j = 0; j < this.party.items[i].effectTypes.length; ++j) {
                // data[j] is a code and values[j] its amount. For example, an item with data {1,
                // 16} and values {5, 2} adds 5 to attackBonus and 2 to agilityBonus. Codes other than 1, 15 and 16 are
                // ignored.
                switch (this.party.items[i].effectTypes[j]) {
                    case 1: {
                        attackBonus += this.party.items[i].effectValues[j];
                        break;
                    }
                    case 15: {
                        defenseBonus += this.party.items[i].effectValues[j];
                        break;
                    }
                    case 16: {
                        agilityBonus += this.party.items[i].effectValues[j];
                        break;
                    }
                }
            }
        }
        if (this.detailMode == 0) {
            if (this.portraitImage != null) {
                drawSprite(g, this.portraitImage, GameConfig.iconX, GameConfig.iconY, 20, 20);
            }
            g.drawString("\u7b49\u7ea7  " + this.party.hero.level + "", GameConfig.infoX, GameConfig.infoY + 22, Graphics.LEFT | Graphics.TOP);
            g.drawString(this.party.hero.name, GameConfig.infoX, GameConfig.infoY, Graphics.LEFT | Graphics.TOP);
            // hp and maxHp are both shown times ten, so hp 7 with maxHp 12 reads "70/120".
            // drawDigits scales damage the same way.
            g.drawString("\u4f53\u529b: " + this.party.hero.hp * 10 + "/" + this.party.hero.maxHp * 10, GameConfig.statX, GameConfig.statY, Graphics.LEFT | Graphics.TOP);
            // The lines step 20 px apart. In the next lines, lineHeight + 2 << 1 parses as (18 +
            // 2) << 1 = 40, because + binds tighter than <<.
            g.drawString("\u653b\u51fb: " + this.party.hero.attack + "(+" + attackBonus + ")", GameConfig.statX, GameConfig.statY + lineHeight + 2, Graphics.LEFT | Graphics.TOP);
            g.drawString("\u9632\u5fa1: " + this.party.hero.defense + "(+" + defenseBonus + ")", GameConfig.statX, GameConfig.statY + (lineHeight + 2 << 1), Graphics.LEFT | Graphics.TOP);
            g.drawString("\u654f\u6377: " + this.party.hero.agility + "(+" + agilityBonus + ")", GameConfig.statX, GameConfig.statY + (lineHeight + 2) * 3, Graphics.LEFT | Graphics.TOP);
            g.drawString("\u91d1\u94b1: " + this.party.hero.gold, GameConfig.statX, GameConfig.statY + (lineHeight + 2 << 2), Graphics.LEFT | Graphics.TOP);
            g.drawString("\u4e0b\u4e00\u7ea7: " + this.party.hero.expValue, GameConfig.statX, GameConfig.statY + (lineHeight + 2) * 5, Graphics.LEFT | Graphics.TOP);
            g.drawString("\u7ecf\u9a8c: " + this.party.hero.exp, GameConfig.statX, GameConfig.statY + (lineHeight + 2) * 6, Graphics.LEFT | Graphics.TOP);
        } else if (this.detailMode == 3) {
            g.setColor(0xa0a0a0);
            // Centers seven rows of 28 px (lineHeight + 10) in the space below the header.
            int rowOffset = (screenHeight - GameConfig.headerHeight - (lineHeight + 10) * 7) / 2;
            // Columns are 108 px apart (textUnit * 6) with five rows each. For example,
            // cellCursor 7 highlights column 1, row 2.
            g.fillRect(GameConfig.gridX + this.cellCursor / 5 * (textUnit * 6) - 2, GameConfig.headerHeight + (lineHeight + 10) * (this.cellCursor % 5) + rowOffset, textUnit * 6 + 2, lineHeight + 2);
            g.setColor(0xffffff);
            for (int i = 0; i < this.party.items.length; ++i) {
                if (this.party.items[i] == null) continue;
                if (this.party.items[i].equipState == 1) {
                    g.drawString(this.party.items[i].name + "(\u88c5)", GameConfig.gridX + i / 5 * (textUnit * 6), GameConfig.headerHeight + (lineHeight + 10) * (i % 5) + rowOffset, Graphics.LEFT | Graphics.TOP);
                    continue;
                }
                g.drawString(this.party.items[i].name, GameConfig.gridX + i / 5 * (textUnit * 6), GameConfig.headerHeight + (lineHeight + 10) * (i % 5) + rowOffset, Graphics.LEFT | Graphics.TOP);
            }
            // The description and soft-key label appear only when the slot under the cursor holds
            // an item. subState 1 swaps the description for a fixed message.
            if (this.party.items[this.cellCursor] != null) {
                if (this.subState == 1) {
                    this.panelSprites[GameConfig.descPanel][0].drawFrame(-(screenWidth >> 1), 73);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(217, 187, 104);
                    int x = 0;
                    g.drawString("\u73b0\u5728\u8fd8\u4e0d\u80fd\u4f7f\u7528", x + textUnit, 15, Graphics.LEFT | Graphics.TOP);
                } else {
                    drawItemDescription(g, this.party.items[this.cellCursor].id, 1);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                // Categories 2 to 4 show one left soft-key label and category 0 another. Any other category
                // shows no left label.
                if (this.party.items[this.cellCursor].category > 1 && this.party.items[this.cellCursor].category < 5) {
                    g.drawString("\u88c5\u5907", 8, screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM);
                } else if (this.party.items[this.cellCursor].category == 0) {
                    g.drawString("\u4f7f\u7528", 8, screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM);
                }
            }
        } else if (this.party.members[this.detailMode] > 0) {
            if (this.portraitImage != null) {
                drawSprite(g, this.portraitImage, GameConfig.iconX, GameConfig.iconY, 20, 20);
            }
            g.drawString(DataManager.roles[this.party.members[this.detailMode] - 1].name, GameConfig.infoX, GameConfig.infoY, Graphics.LEFT | Graphics.TOP);
            g.drawString(GameConfig.skillNames[this.party.members[this.detailMode] - 41], GameConfig.infoX, GameConfig.infoY + 22, Graphics.LEFT | Graphics.TOP);
            // Each key of the role takes two lines, its name and then its description, so
            // consecutive keys are 40 px apart.
            for (int i = 0; i < DataManager.roles[this.party.members[this.detailMode] - 1].skillIds.length; ++i) {
                g.drawString(GameConfig.actionNames[DataManager.roles[this.party.members[this.detailMode] - 1].skillIds[i]], GameConfig.gridX, GameConfig.headerHeight + (lineHeight + 2) * (i << 1), Graphics.LEFT | Graphics.TOP);
                g.drawString(GameConfig.skillDescriptions[DataManager.roles[this.party.members[this.detailMode] - 1].skillIds[i]], GameConfig.gridX, GameConfig.headerHeight + (lineHeight + 2) * ((i << 1) + 1), Graphics.LEFT | Graphics.TOP);
            }
        } else {
            g.drawString("\u6ca1\u6709\u540c\u4f34", GameConfig.infoX, GameConfig.infoY, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0xffffff);
        // The page arrows sit on either side of the bottom center, and the back label sits bottom
        // right.
        g.drawString("->", (screenWidth >> 1) + 5, screenHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("<-", (screenWidth >> 1) - 5, screenHeight - 4, Graphics.RIGHT | Graphics.BOTTOM);
        g.drawString("\u8fd4\u56de", screenWidth - 8, screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
    }

    private void drawHitFlash(Graphics g) {
        // While cooldown is positive the screen turns fully red on every third blinkTick, and no
        // effect sprites are drawn during that time.
        if (this.cooldown > 0) {
            if (this.blinkTick % 3 == 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xff0000);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
        } else {
            for (byte i = 0; i < this.effectSprites.length; ++i) {
                // Only effect sprites that are non-null, visible and not finished are drawn.
                if (this.effectSprites[i] == null || !this.effectSprites[i].visible || this.effectSprites[i].finished) continue;
                this.effectSprites[i].drawFrame(0, 0);
            }
        }
    }

    /**
     * Builds a depth-ordered list of the sprites that are near the screen and draws it back to
     * front with the camera offset.
     */
    private void drawMapSprites() {
        Vector<Sprite> drawList = new Vector<Sprite>();
        if (this.sceneryObjects != null) {
            for (byte i = 0; i < this.sceneryObjects.length; ++i) {
                // Mob sprites are culled using half-extents from GameConfig.spriteTable row imageId -
                // 72, with column 6 for x and column 7 for y, so every mob's imageId must be at least
                // 72.
                if (this.sceneryObjects[i].targetX - this.cameraX + GameConfig.spriteTable[this.sceneryObjects[i].imageId - 72][6] <= 0 || this.sceneryObjects[i].targetX - this.cameraX - GameConfig.spriteTable[this.sceneryObjects[i].imageId - 72][6] >= screenWidth || this.sceneryObjects[i].targetY - this.cameraY + GameConfig.spriteTable[this.sceneryObjects[i].imageId - 72][7] <= 0 || this.sceneryObjects[i].targetY - this.cameraY - GameConfig.spriteTable[this.sceneryObjects[i].imageId - 72][7] >= screenHeight)
                    continue;
                GameCanvas.insertByDepth(this.sceneryObjects[i], drawList);
            }
        }
        // Party sprites and the player are always added, without culling.
        for (int i = 0; i < this.party.followers.length; ++i) {
            if (this.party.followers[i] == null) continue;
            GameCanvas.insertByDepth(this.party.followers[i], drawList);
        }
        GameCanvas.insertByDepth(this.party.player, drawList);
        if (this.interactiveObjects != null) {
            for (byte i = 0; i < this.interactiveObjects.length; ++i) {
                // Fixed margins of 16 px horizontally and 32 px vertically. For example, with
                // cameraX 0, a targetX of 250 gives 250 - 16 = 234 < 240, so the sprite is kept;
                // 260 gives 244 and is skipped.
                if (this.interactiveObjects[i].targetX - this.cameraX + 16 <= 0 || this.interactiveObjects[i].targetX - this.cameraX - 16 >= screenWidth || this.interactiveObjects[i].targetY - this.cameraY + 32 <= 0 || this.interactiveObjects[i].targetY - this.cameraY - 32 >= screenHeight)
                    continue;
                GameCanvas.insertByDepth(this.interactiveObjects[i], drawList);
            }
        }
        if (this.mapEnemies != null) {
            for (byte i = 0; i < this.mapEnemies.length; ++i) {
                // Enemies must also be visible to be drawn.
                if (!this.mapEnemies[i].visible || this.mapEnemies[i].targetX - this.cameraX + 16 <= 0 || this.mapEnemies[i].targetX - this.cameraX - 16 >= screenWidth || this.mapEnemies[i].targetY - this.cameraY + 32 <= 0 || this.mapEnemies[i].targetY - this.cameraY - 32 >= screenHeight)
                    continue;
                GameCanvas.insertByDepth(this.mapEnemies[i], drawList);
            }
        }
        // Index order is draw order, so later entries paint over earlier ones.
        for (byte i = 0; i < drawList.size(); ++i) {
            drawList.elementAt(i).drawFrame(this.cameraX, this.cameraY);
        }
    }

    /**
     * Inserts the sprite into the draw list so that sprites in front are drawn later.
     */
    private static void insertByDepth(Sprite sprite, Vector drawList) {
        boolean inserted = false;
        // The first sprite needs no comparison.
        if (drawList.size() == 0) {
            drawList.insertElementAt(sprite, 0);
            inserted = true;
        } else if (sprite.imageId == 79) {
            drawList.insertElementAt(sprite, 0);
            inserted = true;
        } else if (sprite.imageId == 40) {
            inserted = false;
        } else {
            // Scans from the front and inserts before the first existing sprite for which
            // hasClearLine returns false. If the scan never stops, the sprite is appended. The
            // result depends on the order of earlier insertions.
            for (byte i = 0; i < drawList.size(); ++i) {
                Sprite other = (Sprite)drawList.elementAt(i);
                int dy1 = 0;
                int dx1 = 0;
                int dy2 = 0;
                int dx2 = 0;
                int dy3 = 0;
                int dx3 = 0;
                int otherDy = 0;
                int otherDx = 0;
                // For imageId 72 to 108, columns 0 to 5 of spriteTable row imageId - 72 give three
                // reference points as (x, y) offset pairs: (0, 1), (2, 3) and (4, 5). Any other
                // sprite uses a single point 8 px below its target.
                if (sprite.imageId > 71 && sprite.imageId < 109) {
                    dy1 = GameConfig.spriteTable[sprite.imageId - 72][1];
                    dx1 = GameConfig.spriteTable[sprite.imageId - 72][0];
                    dy2 = GameConfig.spriteTable[sprite.imageId - 72][3];
                    dx2 = GameConfig.spriteTable[sprite.imageId - 72][2];
                    dy3 = GameConfig.spriteTable[sprite.imageId - 72][5];
                    dx3 = GameConfig.spriteTable[sprite.imageId - 72][4];
                } else {
                    dy1 = 8;
                }
                // The sprite already in the list contributes one point, taken from columns 0 and 1
                // or defaulting to (0, 8).
                if (other.imageId > 71 && other.imageId < 109) {
                    otherDy = GameConfig.spriteTable[other.imageId - 72][1];
                    otherDx = GameConfig.spriteTable[other.imageId - 72][0];
                } else {
                    otherDy = 8;
                }
                // x offsets are subtracted for a sprite facing left and added otherwise. The four
                // branches cover every facing combination of the two sprites.
                if (other.facingLeft) {
                    if (sprite.facingLeft) {
                        if (GameCanvas.hasClearLine(sprite.targetX - dx1, sprite.targetY + dy1, sprite.targetX - dx2, sprite.targetY + dy2, sprite.targetX - dx3, sprite.targetY + dy3, other.targetX - otherDx, other.targetY + otherDy)) continue;
                        drawList.insertElementAt(sprite, i);
                        inserted = true;
                        break;
                    }
                    if (GameCanvas.hasClearLine(sprite.targetX + dx1, sprite.targetY + dy1, sprite.targetX + dx2, sprite.targetY + dy2, sprite.targetX + dx3, sprite.targetY + dy3, other.targetX - otherDx, other.targetY + otherDy)) continue;
                    drawList.insertElementAt(sprite, i);
                    inserted = true;
                    break;
                }
                if (sprite.facingLeft) {
                    if (GameCanvas.hasClearLine(sprite.targetX - dx1, sprite.targetY + dy1, sprite.targetX - dx2, sprite.targetY + dy2, sprite.targetX - dx3, sprite.targetY + dy3, other.targetX + otherDx, other.targetY + otherDy)) continue;
                    drawList.insertElementAt(sprite, i);
                    inserted = true;
                    break;
                }
                if (GameCanvas.hasClearLine(sprite.targetX + dx1, sprite.targetY + dy1, sprite.targetX + dx2, sprite.targetY + dy2, sprite.targetX + dx3, sprite.targetY + dy3, other.targetX + otherDx, other.targetY + otherDy)) continue;
                drawList.insertElementAt(sprite, i);
                inserted = true;
                break;
            }
        }
        if (!inserted) {
            drawList.addElement(sprite);
        }
    }

    /**
     * Draws pending value markers over heroes and enemies. An index of 0 draws nothing. A positive
     * index draws style-0 digits, after the overlay sprite while hitShown is set and it is
     * unfinished. -30000 draws missImage above the sprite. Any other negative index draws
     * style-1 digits.
     */
    private void drawDamageEffects(Graphics g) {
        int value;
        int style;
        for (byte i = 0; i < this.playerSprites.length; ++i) {
            // heroes is read in step with playerSprites, so it needs at least as many entries.
            if (this.playerSprites[i] == null || this.heroes[i].damage == 0) continue;
            g.setClip(0, 0, screenWidth, screenHeight);
            if (this.heroes[i].damage > 0) {
                if (this.hitShown && !this.hitSprite.finished) {
                    // The single hitSprite is moved to each entry in turn, 35 px above its
                    // position.
                    this.hitSprite.setTarget(GameConfig.heroPositions[i][0], GameConfig.heroPositions[i][1] - 35);
                    this.hitSprite.drawFrame(0, 0);
                }
                this.drawDigits(g, this.heroes[i].damage, 0, GameConfig.heroPositions[i][0], GameConfig.heroPositions[i][1] - 10);
                continue;
            }
            if (this.heroes[i].damage >= 0) continue;
            if (this.heroes[i].damage == -30000) {
                drawSprite(g, this.missImage, this.playerSprites[i].targetX, this.playerSprites[i].targetY - 10, 17, 20);
                continue;
            }
            this.drawDigits(g, this.heroes[i].damage, 1, GameConfig.heroPositions[i][0], GameConfig.heroPositions[i][1] - 10);
        }
        for (byte i = 0; i < this.enemySprites.length; ++i) {
            // Enemy slots may also have null stats, which are skipped.
            if (this.enemySprites[i] == null || this.enemyStats[i] == null || this.enemyStats[i].damage == 0) continue;
            g.setClip(0, 0, screenWidth, screenHeight);
            if (this.enemyStats[i].damage > 0) {
                if (this.hitShown && !this.hitSprite.finished) {
                    this.hitSprite.setTarget(GameConfig.enemySlotPositions[i][0], GameConfig.enemySlotPositions[i][1] - 35);
                    this.hitSprite.drawFrame(0, 0);
                }
                style = 0;
                value = this.enemyStats[i].damage;
                this.drawDigits(g, value, style, GameConfig.enemySlotPositions[i][0], GameConfig.enemySlotPositions[i][1] - 10);
                continue;
            }
            if (this.enemyStats[i].damage >= 0) continue;
            if (this.enemyStats[i].damage == -30000) {
                drawSprite(g, this.missImage, this.enemySprites[i].targetX, this.enemySprites[i].targetY - 10, 17, 20);
                continue;
            }
            style = 1;
            value = this.enemyStats[i].damage;
            this.drawDigits(g, value, style, GameConfig.enemySlotPositions[i][0], GameConfig.enemySlotPositions[i][1] - 10);
        }
    }

    /**
     * Draws the value times ten with the digit strip, one digit rising after another.
     */
    private void drawDigits(Graphics g, int value, int style, int pos, int y) {
        // Digits come from the absolute value, so the sign shows only through the style chosen by
        // style. For example, value = -25 is drawn as "250".
        int scaled = value * 10;
        String digits = Math.abs(scaled) + "";
        // Starts half the string's width left of the center x. Each digit window then begins one
        // digitWidth further right, at (i + 1).
        // The centre x arrives in pos, which the loop then reuses for each digit's y.
        int left = pos - digits.length() * GameConfig.digitWidth / 2;
        for (int i = 0; i < digits.length(); ++i) {
            int modulus = GameCanvas.powerOfTen(digits.length() - i);
            // The last digit divides by 1 because powerOfTen(0) returns 0. Tracing 250: i = 0
            // gives 250 % 1000 / 100 = 2, i = 1 gives 250 % 100 / 10 = 5, and i = 2 gives 250 % 10
            // / 1 = 0.
            int divisor = i == digits.length() - 1 ? 1 : GameCanvas.powerOfTen(digits.length() - 1 - i);
            int digit = Math.abs(scaled) % modulus / divisor;
            pos = y;
            // animStep / 2 is the digit currently rising. On odd steps that digit is lifted 6 px,
            // and digits before it sit 12 px up. With animStep 3, digit 0 is at y - 12, digit 1 at
            // y - 6 and digit 2 is hidden.
            if (this.animStep % 2 == 1 && this.animStep / 2 == i) {
                pos = y - 6;
            } else if (this.animStep / 2 > i) {
                pos = y - 12;
            }
            // The clip is a window one glyph wide. The strip is drawn shifted left by digit *
            // digitWidth, so glyph column digit falls into the window. The clip stays set when the
            // method returns.
            g.setClip(left + (i + 1) * GameConfig.digitWidth, pos, GameConfig.digitWidth, GameConfig.digitHeight);
            // Digits not yet reached keep their clip but are not drawn.
            if (this.animStep / 2 < i) continue;
            if (style == 0) {
                g.drawImage(this.digitImage, left + (i + 1) * GameConfig.digitWidth - digit * GameConfig.digitWidth, pos, Graphics.LEFT | Graphics.TOP);
                continue;
            }
            // Style 1 draws the strip 13 px higher, showing its second row of glyphs in the same
            // window.
            g.drawImage(this.digitImage, left + (i + 1) * GameConfig.digitWidth - digit * GameConfig.digitWidth, pos - 13, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Returns 10^exponent for exponent > 0 and 0 otherwise. Results are exact only up to exponent = 9, since 10^10
     * exceeds int.
     */
    private static int powerOfTen(int exponent) {
        if (exponent > 0) {
            int result = 1;
            for (int i = 0; i < exponent; ++i) {
                result *= 10;
            }
            return result;
        }
        return 0;
    }


    /*
     * Draws a battle HUD on a MIDP canvas and builds the combatants when a battle begins. startBattle
     * waits for the screen wipe to end and for a number of further calls to pass. It then fills the
     * heroes, enemyStats, playerSprites, enemySprites and effectSprites arrays that drawEnemyHud and
     * drawHeroHud read when drawing, so those draw methods must not run before a battle has been
     * built. Each bar helper narrows the Graphics clip to show only part of a bar image, and the full
     * 240 by 320 clip is restored before any full-size drawing. The shared blinkTick counter drives
     * both the cursor bob and the flashing frame around full charge bars.
     */

    /**
     * Draws the cursor with a two-tick bob. When blinkTick % 4 is 2 or 3, the integer division
     * gives 1 and the cursor sits at the slot's x. Values 0 and 1 give 0 and shift it 3 pixels
     * left. The y position is always 10 above the slot.
     */
    private void drawCursor(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (this.blinkTick % 4 / 2 > 0) {
            drawSprite(g, this.targetMarkerImage, GameConfig.enemySlotPositions[this.selectedIndex][0], GameConfig.enemySlotPositions[this.selectedIndex][1] - 10, 20, 20);
        } else {
            drawSprite(g, this.targetMarkerImage, GameConfig.enemySlotPositions[this.selectedIndex][0] - 3, GameConfig.enemySlotPositions[this.selectedIndex][1] - 10, 20, 20);
        }

    }

    /**
     * For each occupied enemySprites/enemyStats slot, draws the sprite plus an HP bar 8 pixels
     * above its GameConfig.enemyBarPositions point and a charge bar at that point. The order array
     * has three entries, so enemySprites may not have more than three.
     */
    private void drawEnemyHud(Graphics g) {
        byte[] order = new byte[]{0, 1, 2};

        for (byte i = 0; i < this.enemySprites.length; ++i) {
            if (this.enemySprites[order[i]] != null) {
                this.enemySprites[order[i]].drawFrame(0, 0);
                drawBar(g, GameConfig.enemyBarPositions[order[i]][0] + 10, GameConfig.enemyBarPositions[order[i]][1] - 8);
                // 绘制血条
                g.setClip(GameConfig.enemyBarPositions[order[i]][0] + 10, GameConfig.enemyBarPositions[order[i]][1] - 8, this.enemyStats[order[i]].hp * 53 / this.enemyStats[order[i]].battleMaxHp, 6);
                // The clip set above cuts the 53-pixel bar image to the remaining HP. For example,
                // hp 30 of maxHp 120 gives 30 * 53 / 120 = 13 pixels shown; a maxHp of zero would
                // divide by zero.
                drawSprite(g, this.hpBarImage, GameConfig.enemyBarPositions[order[i]][0] + 10, GameConfig.enemyBarPositions[order[i]][1] - 8, 20, 20);
                // hpLabelImage is drawn twice at the same origin through two 9 by 8 clips. This
                // one shows the image's top 8 rows beside the HP bar. The next clip starts 8 rows
                // lower while the image still starts at y - 8, so it shows the following 8 rows
                // beside the charge bar.
                g.setClip(2, GameConfig.enemyBarPositions[order[i]][1] - 8, 9, 8);
                drawSprite(g, this.hpLabelImage, 2, GameConfig.enemyBarPositions[order[i]][1] - 8, 20, 20);
                g.setClip(2, GameConfig.enemyBarPositions[order[i]][1], 9, 8);
                drawSprite(g, this.hpLabelImage, 2, GameConfig.enemyBarPositions[order[i]][1] - 8, 20, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
                // 绘制MP条
                g.setColor(16777215);
                drawBar(g, GameConfig.enemyBarPositions[order[i]][0] + 10, GameConfig.enemyBarPositions[order[i]][1]);
                // 绘制MP条进度
                g.setClip(GameConfig.enemyBarPositions[order[i]][0] + 10, GameConfig.enemyBarPositions[order[i]][1], this.enemyStats[order[i]].actionGauge * 53 / GameConfig.barMaxValue, 6);
                // The clip set above scales the charge bar against GameConfig.barMaxValue the same
                // way: a full charge shows all 53 pixels, and half of it shows 26.
                drawSprite(g, this.chargeBarImage, GameConfig.enemyBarPositions[order[i]][0] + 10, GameConfig.enemyBarPositions[order[i]][1], 20, 20);
                // A full charge bar gets a 54 by 5 frame one pixel outside the bar. The frame is
                // yellow (0xFFFF00) when blinkTick is even and white (0xFFFFFF) when it is odd, so
                // it flashes as the counter advances.
                if (this.enemyStats[order[i]].actionGauge == GameConfig.barMaxValue) {
                    if (this.blinkTick % 2 == 0) {
                        g.setColor(16776960);
                    } else {
                        g.setColor(16777215);
                    }

                    // The clip is widened again because the one left by the fill covers only the
                    // filled part of the bar.
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawRect(GameConfig.enemyBarPositions[order[i]][0] - 1 + 10, GameConfig.enemyBarPositions[order[i]][1] - 1, 54, 5);
                }
            }
        }

    }

    /**
     * Draws every hero sprite and its bars at GameConfig.heroBarPositions. Only slot 0 gets an HP
     * bar, with its label to the left and a charge bar 8 pixels below. Slots 1 and 2 show only a
     * charge bar at their point.
     */
    private void drawHeroHud(Graphics g) {
        for (byte i = 0; i < this.playerSprites.length; ++i) {
            if (this.playerSprites[i] != null) {
                this.playerSprites[i].drawFrame(0, 0);
                // 绘制血条底图
                if (i == 0) {
                    drawBar(g, GameConfig.heroBarPositions[i][0], GameConfig.heroBarPositions[i][1]);
                    // 绘制血条
                    g.setClip(GameConfig.heroBarPositions[i][0], GameConfig.heroBarPositions[i][1], this.heroes[i].hp * 53 / this.heroes[i].battleMaxHp, 6);
                    drawSprite(g, this.hpBarImage, GameConfig.heroBarPositions[i][0], GameConfig.heroBarPositions[i][1], 20, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Subtracting the label's width puts it 2 pixels left of the bar, and the
                    // full-screen clip lets the whole image show.
                    drawSprite(g, this.hpLabelImage, GameConfig.heroBarPositions[i][0] - 2 - this.hpLabelImage.getWidth(), GameConfig.heroBarPositions[i][1], 20, 20);
                    drawBar(g, GameConfig.heroBarPositions[i][0], GameConfig.heroBarPositions[i][1] + 8);

                    // The charge bar uses the same 53-pixel scale, here mp over
                    // GameConfig.barMaxValue, drawn 8 pixels under the HP bar.
                    g.setClip(GameConfig.heroBarPositions[i][0], GameConfig.heroBarPositions[i][1] + 8, this.heroes[i].actionGauge * 53 / GameConfig.barMaxValue, 6);
                    drawSprite(g, this.chargeBarImage, GameConfig.heroBarPositions[i][0], GameConfig.heroBarPositions[i][1] + 8, 20, 20);
                    if (this.heroes[i].actionGauge == GameConfig.barMaxValue) {
                        if (this.blinkTick % 2 == 0) {
                            g.setColor(16776960);
                        } else {
                            g.setColor(16777215);
                        }

                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawRect(GameConfig.heroBarPositions[i][0] - 1, GameConfig.heroBarPositions[i][1] + 8 - 1, 54, 5);
                    }
                } else {
                    drawBar(g, GameConfig.heroBarPositions[i][0], GameConfig.heroBarPositions[i][1]);
                    g.setClip(GameConfig.heroBarPositions[i][0], GameConfig.heroBarPositions[i][1], this.heroes[i].actionGauge * 53 / GameConfig.barMaxValue, 6);
                    drawSprite(g, this.chargeBarImage, GameConfig.heroBarPositions[i][0], GameConfig.heroBarPositions[i][1], 20, 20);
                    if (this.heroes[i].actionGauge == GameConfig.barMaxValue) {
                        if (this.blinkTick % 2 == 0) {
                            g.setColor(16776960);
                        } else {
                            g.setColor(16777215);
                        }

                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawRect(GameConfig.heroBarPositions[i][0] - 1, GameConfig.heroBarPositions[i][1] - 1, 54, 5);
                    }
                }
            }
        }

    }

    /**
     * Draws the empty bar track: a black 53 by 4 fill and a dark grey (31,31,31) outline starting
     * at x - 1, y - 1, which makes it 54 by 5. The clip is reset first so a narrowed clip left by
     * the previous bar cannot cut the track.
     */
    private static void drawBar(Graphics g, int x, int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(x, y, 53, 4);
        g.setColor(31, 31, 31);
        g.drawRect(x - 1, y - 1, 54, 5);
    }

    //转场效果
    private void drawTitleAnimation(Graphics g) {
        // Clears the whole screen to black, then draws titleSprite over it. Once the animation
        // reports finished it is restarted at animation 0, so it keeps looping for as long as this
        // method is called.
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        this.titleSprite.drawFrame(0, 0);
        if (this.titleSprite.finished) {
            this.titleSprite.setAnimation(0);
        }

    }

    private void drawTitle(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Draws at x = screenWidth >> 1, which is 120 on the 240-wide screen. The 17 passed
        // matches the MIDP anchor value TOP | HCENTER, while the 20 used elsewhere matches TOP |
        // LEFT.
        drawSprite(g, this.images[1], screenWidth >> 1, 35, 17, 20);
    }

    /**
     * Does nothing until ScreenEffects reports the wipe done. After that, every call stops the
     * wipe and counts itself in wipeWaitCount. When the count reaches screenWidth /
     * GameConfig.barDivisor, the whole battle is built in this one call and the state switches to
     * 1. For example, a divisor of 20 would mean 12 calls.
     */
    private void startBattle() {
        if (ScreenEffects.isWipeDone()) {
            ScreenEffects.stopWipe();
            // 等待若干帧后再进入战斗
            if (this.wipeWaitCount >= screenWidth / GameConfig.barDivisor) {
                this.wipeWaitCount = 0;
                this.startLoading("战斗");
                // tileSets is indexed by currentMap - 1, so currentMap must be at least 1; column
                // 1 plus mapCount is the map id passed to loadMap.
                this.loadMap(GameConfig.tileSets[this.currentMap - 1][1] + GameConfig.mapCount, false);
                // Per-battle counters are zeroed here so results from an earlier battle do not
                // carry over.
                this.battleShakeY = 0;
                this.battleStarted = true;
                this.battleResult = 0;
                this.expGained = 0;
                this.goldGained = 0;
                Vector ids = new Vector();
                // itemCount counts qualifying items, not distinct types, so two items of the same
                // type both count and both append their id lists.
                int itemCount = 0;

                // 收集类型为1到5的道具对应的编号
                for (int itemIndex = 0; itemIndex < this.party.items.length; ++itemIndex) {
                    // For example, items of types 1 and 3 give five ids and an itemCount of 2 if
                    // itemSkillTable[0] holds 2 ids and itemSkillTable[2] holds 3.
                    if (this.party.items[itemIndex] != null && this.party.items[itemIndex].id > 0 && this.party.items[itemIndex].id < 6) {
                        for (int j = 0; j < GameConfig.itemSkillTable[this.party.items[itemIndex].id - 1].length; ++j) {
                            // The ids are stored in the Vector as strings and parsed back to ints
                            // below.
                            ids.addElement(GameConfig.itemSkillTable[this.party.items[itemIndex].id - 1][j] + "");
                        }

                        ++itemCount;
                    }
                }

                if (itemCount > 0) {
                    this.hasItemSkills = true;
                }

                int size = ids.size();
                // With exactly five qualifying items, two extra slots are reserved and filled with
                // 24 and 25 after the collected ids.
                if (itemCount == 5) {
                    size += 2;
                }

                int[] idArray = new int[size];

                for (byte index = 0; index < ids.size(); ++index) {
                    idArray[index] = Integer.parseInt(ids.elementAt(index).toString());
                }

                if (itemCount == 5) {
                    idArray[size - 2] = 24;
                    idArray[size - 1] = 25;
                }

                this.itemSkillIds = idArray;
                this.paddedItemSkillIds = null;
                // paddedItemSkillIds always has GameConfig.itemCapacity entries, with the collected ids at the
                // front and zeros after them. If more ids were collected than itemCapacity,
                // System.arraycopy throws IndexOutOfBoundsException.
                this.paddedItemSkillIds = new int[GameConfig.itemCapacity];
                System.arraycopy(this.itemSkillIds, 0, this.paddedItemSkillIds, 0, this.itemSkillIds.length);
                // 敌方首位为40号时，同伴不参战
                if (this.battleEnemyIds[0] != -1 && this.battleEnemyIds[0] == 40) {
                    // Setting slots 1 and 2 to -1 makes the hero loop below null their sprite and
                    // Role, and hasItemSkills is cleared even if items had set it.
                    this.heroImageIds[1] = -1;
                    this.heroImageIds[2] = -1;
                    this.hasItemSkills = false;
                }

                this.playerSprites = null;
                this.playerSprites = new Sprite[3];
                this.enemySprites = null;
                this.enemySprites = new Sprite[3];
                this.heroes = null;
                this.heroes = new StateCopy[3];
                // Slot 0 is loaded without a -1 check, so heroImageIds[0] must always be a valid
                // image id.
                ScreenEffects.images[this.heroImageIds[0]] = null;
                ScreenEffects.images[this.heroImageIds[0]] = this.loadImage(GameConfig.spritePath + "/" + this.heroImageIds[0]);
                ScreenEffects.loadResource(GameConfig.spritePath + "/" + this.heroImageIds[0] + ".dat", this.heroImageIds[0]);
                this.playerSprites[0] = new Sprite(1, this.heroImageIds[0]);
                this.playerSprites[0].setAnimation(0);
                this.playerSprites[0].setTarget(GameConfig.heroPositions[0][0], GameConfig.heroPositions[0][1]);
                this.heroes[0] = null;
                this.heroes[0] = new StateCopy();
                // Hero 0 takes its stats straight from party.hero. maxHp becomes battleMaxHp, attack
                // becomes both baseAttack and currentAttack, agility becomes both agility and currentAgility, and hp
                // is the current HP. baseDefense starts at 0.
                this.heroes[0].level = this.party.hero.level;
                this.heroes[0].name = this.party.hero.name;
                this.heroes[0].battleMaxHp = this.party.hero.maxHp;
                this.heroes[0].baseAttack = this.party.hero.attack;
                this.heroes[0].currentAgility = this.party.hero.agility;
                this.heroes[0].agility = this.party.hero.agility;
                this.heroes[0].baseDefense = 0;
                this.heroes[0].hp = this.party.hero.hp;
                this.heroes[0].currentAttack = this.party.hero.attack;
                this.heroes[0].actionGauge = 0;
                this.heroes[0].currentDefense = 0;
                this.applyEffects(0);

                // Slot 0 was built above, so only companions are built here; a slot holding -1
                // gets a null sprite and Role.
                for (byte index = 0; index < this.heroImageIds.length; ++index) {
                    if (this.heroImageIds[index] != -1) {
                        if (index != 0) {
                            ScreenEffects.images[this.heroImageIds[index]] = null;
                            ScreenEffects.images[this.heroImageIds[index]] = this.loadImage(GameConfig.spritePath + "/" + this.heroImageIds[index]);
                            ScreenEffects.loadResource(GameConfig.spritePath + "/" + this.heroImageIds[index] + ".dat", this.heroImageIds[index]);
                            this.playerSprites[index] = new Sprite(1, this.heroImageIds[index]);
                            this.playerSprites[index].setAnimation(0);
                            this.playerSprites[index].setTarget(GameConfig.heroPositions[index][0], GameConfig.heroPositions[index][1]);
                            this.heroes[index] = null;
                            this.heroes[index] = new StateCopy();
                            this.heroes[index].level = this.party.hero.level;
                            // Companion stats start from a copy of DataManager.roles[id - 1], and
                            // the following lines override its caps from party.hero.
                            this.heroes[index] = DataManager.roles[this.heroImageIds[index] - 1].copy();
                            this.heroes[index].battleMaxHp = this.party.hero.maxHp;
                            // A companion's baseAttack is twice party.hero.attack, and its attack
                            // takes party.hero.baseAttack.
                            this.heroes[index].baseAttack = this.party.hero.attack << 1;
                            this.heroes[index].attack = this.party.hero.baseAttack;
                            // The agility is scaled by agilityFactors[id - 41] in tenths, so companion
                            // ids must be 41 or above. For example, a limit of 50 with a factor of
                            // 12 gives 50 * 12 / 10 = 60.
                            this.heroes[index].currentAgility = this.party.hero.agility * GameConfig.agilityFactors[this.heroImageIds[index] - 41] / 10;
                            this.heroes[index].agility = this.party.hero.agility * GameConfig.agilityFactors[this.heroImageIds[index] - 41] / 10;
                            this.heroes[index].actionGauge = 0;
                        }
                    } else {
                        this.playerSprites[index] = null;
                        this.heroes[index] = null;
                    }
                }

                this.enemyStats = null;
                this.enemyStats = new StateCopy[3];
                this.effectSprites = new Sprite[3];
                // The miss image is loaded once, and every enemy's effect sprite shares it.
                ScreenEffects.images[GameConfig.missSpriteId] = null;
                ScreenEffects.images[GameConfig.missSpriteId] = this.loadImage(GameConfig.spritePath + "/" + GameConfig.missSpriteId);

                // Each enemy slot gets a hidden effect sprite and its own sprite, both at that
                // slot's GameConfig.enemySlotPositions, the points drawCursor also uses. The miss
                // .dat is reloaded for each enemy. battleEnemyIds may hold at most three entries to
                // fit these arrays.
                for (byte index = 0; index < this.battleEnemyIds.length; ++index) {
                    if (this.battleEnemyIds[index] != -1) {
                        ScreenEffects.loadResource(GameConfig.spritePath + "/" + GameConfig.missSpriteId + ".dat", GameConfig.missSpriteId);
                        this.effectSprites[index] = new Sprite(1, GameConfig.missSpriteId);
                        this.effectSprites[index].setTarget(GameConfig.enemySlotPositions[index][0], GameConfig.enemySlotPositions[index][1]);
                        this.effectSprites[index].setAnimation(0);
                        this.effectSprites[index].visible = false;
                        ScreenEffects.images[this.battleEnemyIds[index]] = null;
                        ScreenEffects.images[this.battleEnemyIds[index]] = this.loadImage(GameConfig.spritePath + "/" + this.battleEnemyIds[index]);
                        ScreenEffects.loadResource(GameConfig.spritePath + "/" + this.battleEnemyIds[index] + ".dat", this.battleEnemyIds[index]);
                        this.enemySprites[index] = new Sprite(1, this.battleEnemyIds[index]);
                        this.enemySprites[index].setAnimation(0);
                        this.enemySprites[index].setTarget(GameConfig.enemySlotPositions[index][0], GameConfig.enemySlotPositions[index][1]);
                        this.enemyStats[index] = null;
                        this.enemyStats[index] = new StateCopy();
                        // Enemy stats come from a copy of DataManager.roles[id - 1] and start
                        // full: hp equals maxHp, currentAttack equals attack, currentAgility equals agility,
                        // and both offsets equal offset.
                        this.enemyStats[index] = DataManager.roles[this.battleEnemyIds[index] - 1].copy();
                        this.enemyStats[index].battleMaxHp = this.enemyStats[index].maxHp;
                        this.enemyStats[index].baseAttack = this.enemyStats[index].attack;
                        this.enemyStats[index].currentAgility = this.enemyStats[index].agility;
                        this.enemyStats[index].baseDefense = this.enemyStats[index].defense;
                        this.enemyStats[index].defense = this.enemyStats[index].defense;
                        this.enemyStats[index].hp = this.enemyStats[index].maxHp;
                        this.enemyStats[index].currentAttack = this.enemyStats[index].attack;
                        this.enemyStats[index].actionGauge = 0;
                        this.enemyStats[index].currentDefense = this.enemyStats[index].defense;
                    } else {
                        this.enemySprites[index] = null;
                        this.enemyStats[index] = null;
                    }
                }

                if (this.hpBarImage == null) {
                    this.hpBarImage = this.loadImage(GameConfig.uiPath + "/hp");
                }

                if (this.chargeBarImage == null) {
                    this.chargeBarImage = this.loadImage(GameConfig.uiPath + "/tb");
                }

                if (this.hpLabelImage == null) {
                    this.hpLabelImage = this.loadImage(GameConfig.uiPath + "/hptxt");
                }

                if (this.digitImage == null) {
                    this.digitImage = this.loadImage(GameConfig.uiPath + "/num");
                }

                // Image slot 149 and resource 153 are loaded here for hitSprite, which is built
                // from resource 153.
                ScreenEffects.images[149] = null;
                ScreenEffects.images[149] = this.loadImage(GameConfig.uiPath + "/" + 149);
                ScreenEffects.loadResource(GameConfig.uiPath + "/153.dat", 153);
                this.hitSprite = null;
                this.hitSprite = new Sprite(153, 153);
                this.hitShown = false;
                this.dialogShown = false;
                this.subState = 0;
                // When cleared is set and actionCost is 0, the battle opens in sub-state 14 with
                // tutorialStep at 0. cleared is then reset, so this happens only once.
                if (this.cleared && this.actionCost == 0) {
                    this.cleared = false;
                    this.subState = 14;
                    this.tutorialStep = 0;
                }

                // iconImages has three entries and index 0 always gets icon 126, so party.members
                // may have at most three entries. Other slots get an icon only when their value is
                // positive, looked up as GameConfig.iconIds[value - 41].
                this.iconImages = new Image[3];
                this.iconImages[0] = null;
                this.iconImages[0] = this.loadImage(GameConfig.imagePath + "/" + 126);

                for (byte index = 1; index < this.party.members.length; ++index) {
                    this.iconImages[index] = null;
                    if (this.party.members[index] > 0) {
                        this.iconImages[index] = this.loadImage(GameConfig.imagePath + "/" + GameConfig.iconIds[this.party.members[index] - 41]);
                    }
                }

                this.missImage = null;
                this.missImage = this.loadImage(GameConfig.uiPath + "/miss");
                // Loading ends only after every resource is in place, and then state 1 takes over.
                this.stopLoading();
                this.setState((byte) 1);
            } else {
                // Counts this call toward the wait that follows the wipe.
                ++this.wipeWaitCount;
            }
        }
    }


    /*
     * Runs the game's frame loop as a state machine on its own thread. Each frame stamps the start
     * time and advances a wrapping blink counter. It then dispatches on the top-level state, and on
     * subState inside battle, shop, storage, save and party screens. Each handler reads the single
     * buffered keyCode and usually clears it, so one key press acts once. Every frame then calls
     * playStateMusic, repaints synchronously and waits out the rest of baseSpeed milliseconds. When
     * quitRequested becomes true the loop ends, music stops and the application quits, first calling
     * openDownloadPage if exitFlag is set.
     */

   /**
    * Loops one frame per pass until quitRequested is set. Any exception thrown inside the loop also ends
    * it. In both cases execution continues to the exit calls after the try block.
    */
   public final void run() {
      try {
         while(!quitRequested) {
            lastFrameTime = System.currentTimeMillis();
            // Wraps the counter instead of letting it grow forever. 30240 is divisible by 200, so
            // the 100-frame blink phase still lines up after the reset.
            if(blinkTick < 30240) {
               ++blinkTick;
            } else {
               blinkTick = 0;
            }

            // States without a case, 3, 6, 15, 24 and any other value, fall to the default and do
            // nothing that frame apart from the common repaint and wait.
            switch(state) {
            // Boot state: a loading screen covers initAssets, then the loop moves to state 22.
            // keyCode is cleared so a key pressed during loading is not read by the next state.
            case 0:
               startLoading("读取中");
               initAssets();
               setState((byte)22);
               stopLoading();
               keyCode = 0;
               break;
            case 1:
               // Enemy units then player units are updated every battle frame before input is
               // read, so animations advance even while a menu waits for keys.
               updateHeroGauges();
               updateEnemyGauges();
               // Soft-right opens pause state 25 from battle, except in the listed subStates.
               // Those are the item, message, command, skill, escape, shop and target screens,
               // where soft-right means back or is ignored. stopMusic runs on entry, and
               // pendingState remembers where to return.
               if(keyCode == KEY_SOFT_RIGHT && subState != 7 && subState != 16 && subState != 17 && subState != 18 && subState != 19 && subState != 21 && subState != 22 && subState != 23 && subState != 4 && subState != 5) {
                  pendingState = state;
                  setState((byte)25);
                  stopMusic();
                  keyCode = 0;
               }

               switch(subState) {
               case 0:
                  selectReadyUnit();
                  break;
               case 1:
                  updateMoveAnimation();
                  break;
               case 2:
                  updateAttackPhase();
                  break;
               case 3:
                  checkBattleOver();
                  break;
               // Target choice for the acting hero. '2' or up calls moveSelection(0), and '8' or
               // down calls moveSelection(1). Fire, '5' or soft-left accepts only a slot whose
               // stats and sprite both exist. Soft-right goes back to command menu 18 with cursor
               // 0 for side 0 and 1 otherwise.
               case 4:
                  if(keyCode != Canvas.KEY_NUM2 && keyCode != KEY_UP) {
                     if(keyCode != Canvas.KEY_NUM8 && keyCode != KEY_DOWN) {
                        if(keyCode != Canvas.KEY_NUM5 && keyCode != KEY_FIRE && keyCode != KEY_SOFT_LEFT) {
                           if(keyCode == KEY_SOFT_RIGHT) {
                              if(activeSide == 0) {
                                 selectedIndex = 0;
                              } else {
                                 selectedIndex = 1;
                              }

                              subState = 18;
                           }
                        } else if(this.enemyStats[this.selectedIndex] != null && this.enemySprites[this.selectedIndex] != null) {
                           // Enemy targets are numbered from 3, so enemy slot 0 becomes target 3.
                           // The acting hero's gauge actionGauge is emptied so the hero waits for a full
                           // refill before acting again.
                           this.targetIndex = 3 + this.selectedIndex;
                           this.heroes[this.activeSide].actionGauge = 0;
                           this.subState = 1;
                        }
                     } else {
                        this.moveSelection(1);
                     }
                  } else {
                     this.moveSelection(0);
                  }
                  break;
               // Same target choice as subState 4, but it also seeds actionTargetPos 25 pixels left of and
               // 10 below the chosen enemy's target. It always resets heroes[0] rather than the
               // active side.
               case 5:
                  if(keyCode != Canvas.KEY_NUM2 && keyCode != KEY_UP) {
                     if(keyCode != Canvas.KEY_NUM8 && keyCode != KEY_DOWN) {
                        if(keyCode != Canvas.KEY_NUM5 && keyCode != KEY_FIRE && keyCode != KEY_SOFT_LEFT) {
                           if(keyCode == KEY_SOFT_RIGHT) {
                              if(this.activeSide == 0) {
                                 this.selectedIndex = 0;
                              } else {
                                 this.selectedIndex = 1;
                              }

                              this.subState = 18;
                           }
                        } else if(this.enemyStats[this.selectedIndex] != null && this.enemySprites[this.selectedIndex] != null) {
                           this.targetIndex = 3 + this.selectedIndex;
                           this.actionTargetPos[0] = this.enemySprites[this.selectedIndex].targetX - 25;
                           this.actionTargetPos[1] = this.enemySprites[this.selectedIndex].targetY + 10;
                           this.heroes[0].actionGauge = 0;
                           this.subState = 1;
                        }
                     } else {
                        this.moveSelection(1);
                     }
                  } else {
                     this.moveSelection(0);
                  }
                  break;
               case 6:
                  checkLevelUp();
                  break;
               // Item bag. Up and down move bagIndex within 0 .. bagItemIds.length - 1 without
               // wrapping, and clear hpFull so the full HP notice hides after a move. Fire
               // uses the item. Soft-right or '#' returns to subState 0.
               case 7:
                  if(keyCode != Canvas.KEY_NUM2 && keyCode != KEY_UP) {
                     if(keyCode != Canvas.KEY_NUM8 && keyCode != KEY_DOWN) {
                        if(keyCode != Canvas.KEY_NUM5 && keyCode != KEY_FIRE && keyCode != KEY_SOFT_LEFT) {
                           if(keyCode == KEY_SOFT_RIGHT || keyCode == Canvas.KEY_POUND) {
                              this.subState = 0;
                           }
                        } else {
                           this.useHealingItem();
                        }
                     } else {
                        // The bound comes from bagItemIds, so the bag screen relies on the list
                        // filled into that array by fillItemList(2) before entering subState 7.
                        if(this.bagIndex < this.bagItemIds.length - 1) {
                           ++this.bagIndex;
                        }

                        this.hpFull = false;
                     }
                  } else {
                     if(this.bagIndex > 0) {
                        --this.bagIndex;
                     }

                     this.hpFull = false;
                  }
                  break;
               case 8:
                  updateCelebration();
                  break;
               case 10:
                  enterSubMenu();
                  break;
               // On the first frame companionMessageShown is false, and the message is chosen from
               // firstCompanionId. A result of 0 uses messages[0]. Any other result id uses
               // messages[id - 40] with labels[id - 41], so id = 42 picks messages[2] and labels[1].
               // Later frames only page through the text.
               case 11:
                  if(this.companionMessageShown) {
                     if((keyCode == Canvas.KEY_NUM5 || keyCode == KEY_FIRE || keyCode == KEY_SOFT_LEFT) && this.messageActive) {
                        // Shared paging rule: each accept key moves to the next page until the
                        // last, pageCount - 1. The next accept closes the message and runs the
                        // follow-up, here openTitleMenu.
                        if(this.pageIndex < this.pageCount - 1) {
                           ++this.pageIndex;
                        } else {
                           this.messageActive = false;
                           this.openTitleMenu();
                        }
                     }
                  } else {
                     this.companionMessageShown = true;
                     int companionId;
                     if((companionId = firstCompanionId()) == 0) {
                        this.setMessage(GameConfig.messages[0], 126);
                     } else {
                        this.setMessage(GameConfig.messages[companionId - 40], GameConfig.defeatPortraitIds[companionId - 41]);
                     }
                  }

                  this.keyCode = 0;
                  break;
               // Battle message whose dismissal restores hero 0 with reviveHero and returns to unit
               // selection.
               case 12:
                  if((keyCode == Canvas.KEY_NUM5 || keyCode == KEY_FIRE || keyCode == KEY_SOFT_LEFT) && this.messageActive) {
                     if(this.pageIndex < this.pageCount - 1) {
                        ++this.pageIndex;
                     } else {
                        this.messageActive = false;
                        this.reviveHero();
                        this.subState = 0;
                     }
                  }
                  break;
               // Scripted tutorial driven by tutorialStep. Even steps post a message and step to
               // an odd value. Odd steps have no case and wait until the paging code above closes
               // the message and increments again. So 0 posts, 1 waits, 2 waits for fire on a talk
               // animation, and so on up to 7, which opens the bag.
               case 13:
                  if((keyCode == Canvas.KEY_NUM5 || keyCode == KEY_FIRE || keyCode == KEY_SOFT_LEFT) && this.messageActive) {
                     if(this.pageIndex < this.pageCount - 1) {
                        ++this.pageIndex;
                     } else {
                        this.messageActive = false;
                        ++this.tutorialStep;
                     }

                     this.keyCode = 0;
                  }

                  switch(this.tutorialStep) {
                  case 0:
                     this.setMessage(GameConfig.msgStart, 122);
                     ++this.tutorialStep;
                     break;
                  case 2:
                     if(!this.dialogShown) {
                        // Centres the talk animation near the top of the screen. Setting
                        // dialogShown makes the target and animation be applied only once, not
                        // re-applied every frame.
                        this.hintSprite.setTarget((screenWidth >> 1) - 7, 30);
                        this.hintSprite.setAnimation(GameConfig.talkAnimId);
                        this.dialogShown = true;
                     }

                     // Only fire or '5' advances here, not soft-left. The flag is cleared so the
                     // next talk step sets its animation afresh.
                     if(keyCode == Canvas.KEY_NUM5 || keyCode == KEY_FIRE) {
                        this.bagIndex = 0;
                        this.fillItemList(2);
                        ++this.tutorialStep;
                        this.dialogShown = false;
                     }
                     break;
                  case 3:
                     this.setMessage(GameConfig.msgAfter, 122);
                     ++this.tutorialStep;
                     break;
                  case 5:
                     this.setMessage(GameConfig.msgEnd, 126);
                     ++this.tutorialStep;
                     break;
                  case 7:
                     this.bagIndex = 0;
                     this.fillItemList(2);
                     this.subState = 7;
                     this.hpFull = false;
                  }
                  break;
               // Second tutorial script with the same even-posts, odd-waits pattern. Step 4 hands
               // control back to subState 0 and sets cleared. Step 7 waits on a talk prompt. Step
               // 10 calls resetTurn.
               case 14:
                  if((keyCode == Canvas.KEY_NUM5 || keyCode == KEY_FIRE || keyCode == KEY_SOFT_LEFT) && this.messageActive) {
                     if(this.pageIndex < this.pageCount - 1) {
                        ++this.pageIndex;
                     } else {
                        this.messageActive = false;
                        ++this.tutorialStep;
                     }

                     this.keyCode = 0;
                  }

                  switch(this.tutorialStep) {
                  case 0:
                     this.setMessage(GameConfig.msgIntro1, 114);
                     ++this.tutorialStep;
                     break;
                  case 2:
                     this.setMessage(GameConfig.msgIntro2, 114);
                     ++this.tutorialStep;
                     break;
                  case 4:
                     this.subState = 0;
                     this.cleared = true;
                     break;
                  case 5:
                     this.setMessage(GameConfig.msgIntro3, 114);
                     ++this.tutorialStep;
                     break;
                  case 7:
                     if(!this.dialogShown) {
                        this.hintSprite.setTarget((screenWidth >> 1) - 7, 30);
                        this.hintSprite.setAnimation(GameConfig.talkAnimId);
                        this.dialogShown = true;
                     }

                     if(keyCode == Canvas.KEY_NUM5 || keyCode == KEY_FIRE) {
                        this.dialogShown = false;
                        this.selectedIndex = 0;
                        ++this.tutorialStep;
                     }
                     break;
                  case 8:
                     this.setMessage(GameConfig.msgIntro4, 114);
                     ++this.tutorialStep;
                     break;
                  case 10:
                     this.resetTurn();
                  }
                  break;
               // Third script. At step 4 an accept calls startBattle and keeps subState at 15, so
               // the script continues with the message at step 5. At step 7 it moves to skill menu
               // 19.
               case 15:
                  if((keyCode == Canvas.KEY_NUM5 || keyCode == KEY_FIRE || keyCode == KEY_SOFT_LEFT) && this.messageActive) {
                     if(this.pageIndex < this.pageCount - 1) {
                        ++this.pageIndex;
                     } else {
                        this.messageActive = false;
                        ++this.tutorialStep;
                     }

                     this.keyCode = 0;
                  }

                  switch(this.tutorialStep) {
                  case 0:
                     this.setMessage(GameConfig.msgLeave, 122);
                     ++this.tutorialStep;
                     break;
                  case 2:
                     this.setMessage(GameConfig.msgLeave2, 122);
                     ++this.tutorialStep;
                     break;
                  case 4:
                     if(!this.dialogShown) {
                        this.hintSprite.setTarget((screenWidth >> 1) - 7, 30);
                        this.hintSprite.setAnimation(GameConfig.talkAnimId);
                        this.dialogShown = true;
                     }

                     if(keyCode == Canvas.KEY_NUM5 || keyCode == KEY_FIRE) {
                        this.dialogShown = false;
                        this.selectedIndex = 0;
                        ++this.tutorialStep;
                        this.prepareSkills();
                        this.subState = 15;
                     }
                     break;
                  case 5:
                     this.setMessage(GameConfig.msgBattle, 122);
                     ++this.tutorialStep;
                     break;
                  case 7:
                     this.subState = 19;
                  }
                  break;
               // Battle command menu with five entries, 0 to 4, that wrap in both directions.
               // Entries 0 and 2 do nothing unless side 0 is acting. Entry 3 opens the in-battle
               // shop list. Entry 4 tries to escape unless escapeBlocked is set.
               case 18:
                  if(keyCode != Canvas.KEY_NUM2 && keyCode != KEY_UP) {
                     if(keyCode != Canvas.KEY_NUM8 && keyCode != KEY_DOWN) {
                        if(keyCode == Canvas.KEY_NUM5 || keyCode == KEY_FIRE || keyCode == KEY_SOFT_LEFT) {
                           switch(this.selectedIndex) {
                           case 0:
                              if(this.activeSide == 0) {
                                 this.resetTurn();
                              }
                              break;
                           case 1:
                              this.prepareSkills();
                              break;
                           case 2:
                              if(this.activeSide == 0) {
                                 this.bagIndex = 0;
                                 this.fillItemList(2);
                                 this.subState = 7;
                                 this.hpFull = false;
                              }
                              break;
                           case 3:
                              this.fillItemList(3);
                              this.subState = 21;
                              this.listCursor = 0;
                              this.shopTab = 0;
                              break;
                           case 4:
                              if(!this.escapeBlocked) {
                                 // Escape chance grows with the map level: the roll must be below
                                 // level - 10. For example, at level 40 a roll of 0 to 29 escapes.
                                 // A level of 10 or less makes the bound zero or negative.
                                 if(this.randomInt(100) < this.party.hero.getLevel() - 10) {
                                    this.escapeResult = 1;
                                    this.escapeMessage = "逃跑成功";
                                 } else {
                                    this.escapeResult = 0;
                                    this.escapeMessage = "逃跑失败";
                                 }

                                 // The result text is held in subState 20 until the player
                                 // confirms it.
                                 this.subState = 20;
                              }
                           }
                        }
                     } else if(this.selectedIndex < 4) {
                        ++this.selectedIndex;
                     } else {
                        this.selectedIndex = 0;
                     }
                  } else if(this.selectedIndex > 0) {
                     --this.selectedIndex;
                  } else {
                     this.selectedIndex = 4;
                  }

                  keyCode = 0;
                  break;
               // Skill list over skillList, wrapping at both ends. Soft-right returns to the
               // command menu. On fire, tryAction is given the highlighted skill, the acting side
               // and 0, and nothing changes if it returns false.
               case 19:
                  if(keyCode != Canvas.KEY_NUM2 && keyCode != KEY_UP) {
                     if(keyCode != Canvas.KEY_NUM8 && keyCode != KEY_DOWN) {
                        if(keyCode != Canvas.KEY_NUM5 && keyCode != KEY_FIRE && keyCode != KEY_SOFT_LEFT) {
                           if(keyCode == KEY_SOFT_RIGHT) {
                              if(this.activeSide == 0) {
                                 this.selectedIndex = 0;
                              } else {
                                 this.selectedIndex = 1;
                              }

                              this.subState = 18;
                           }
                        } else if(this.tryAction(this.skillList[this.selectedIndex], this.activeSide, 0)) {
                           // On success the action starts from the acting hero's sprite position,
                           // and actionAnimation comes from GameConfig depending on whether side 0 or an
                           // ally acts.
                           this.actionTargetPos[0] = this.playerSprites[this.activeSide].targetX;
                           this.actionTargetPos[1] = this.playerSprites[this.activeSide].targetY;
                           this.selectedIndex = 0;
                           if(this.activeSide == 0) {
                              this.actionAnimation = GameConfig.HERO_SKILL_ACTION;
                           } else {
                              this.actionAnimation = GameConfig.SKILL_ACTION;
                              // For an ally, target values 0, 6 and 7 skip enemy selection and go
                              // straight to the action animation with the gauge actionGauge emptied.
                              if(this.targetIndex == 0 || this.targetIndex == 7 || this.targetIndex == 6) {
                                 this.subState = 1;
                                 this.heroes[this.activeSide].actionGauge = 0;
                              }
                           }

                           // Any other case needs a target. The cursor is pre-placed on the enemy
                           // chosen by findWeakestIndex and subState 4 takes over.
                           if(this.subState != 1) {
                              this.selectedIndex = this.findWeakestIndex(this.enemyStats);
                              this.subState = 4;
                           }
                        }
                     } else if(this.selectedIndex < this.skillList.length - 1) {
                        ++this.selectedIndex;
                     } else {
                        this.selectedIndex = 0;
                     }
                  } else if(this.selectedIndex > 0) {
                     --this.selectedIndex;
                  } else {
                     this.selectedIndex = this.skillList.length - 1;
                  }
                  break;
               // Waits for fire or '5' on the escape result. A failure empties the active hero's
               // gauge actionGauge and returns to unit selection. A success zeroes both experience
               // counters and goes to 24, where endBattle runs.
               case 20:
                  if(keyCode == Canvas.KEY_NUM5 || keyCode == KEY_FIRE) {
                     if(this.escapeResult == 0) {
                        this.heroes[this.activeSide].actionGauge = 0;
                        this.subState = 0;
                     } else {
                        this.expGained = 0;
                        this.goldGained = 0;
                        this.subState = 24;
                     }
                  }
                  break;
               // In-battle shop list, opened by command 3. An accept with an index inside
               // bagItemIds opens confirmation 22. A null list or an index past the end shows the
               // no-selection message in 23 instead.
               case 21:
                  if(keyCode != Canvas.KEY_NUM2 && keyCode != KEY_UP) {
                     if(keyCode != Canvas.KEY_NUM8 && keyCode != KEY_DOWN) {
                        if(keyCode != Canvas.KEY_NUM5 && keyCode != KEY_FIRE) {
                           if(keyCode == KEY_SOFT_RIGHT) {
                              this.selectedIndex = 0;
                              this.subState = 18;
                           }
                        } else if(this.bagItemIds != null && this.listCursor < this.bagItemIds.length) {
                           this.subState = 22;
                        } else {
                           this.subState = 23;
                           this.shopMessage = "没有选择商品";
                        }
                     } else if(this.bagItemIds != null && this.listCursor < this.bagItemIds.length - 1) {
                        ++this.listCursor;
                     }
                  } else if(this.listCursor > 0) {
                     --this.listCursor;
                  }
                  break;
               // Yes/no confirmation where '4' or left selects yes and '6' or right selects no. An
               // accept with yes calls tryPay(2): a result of 1 means bought, 0 means not enough
               // money, and any other value means the bag is full. An accept with no returns to
               // the list.
               case 22:
                  if(keyCode != Canvas.KEY_NUM4 && keyCode != KEY_LEFT) {
                     if(keyCode != Canvas.KEY_NUM6 && keyCode != KEY_RIGHT) {
                        if(keyCode == Canvas.KEY_NUM5 || keyCode == KEY_FIRE || keyCode == KEY_SOFT_LEFT) {
                           if(this.confirmYes) {
                              this.subState = 23;
                              int payResult;
                              if((payResult = this.tryPay(2)) == 1) {
                                 this.shopMessage = "买入成功";
                              } else if(payResult == 0) {
                                 this.shopMessage = "金钱不够";
                              } else {
                                 this.shopMessage = "道具已满";
                              }
                           } else {
                              this.subState = 21;
                           }
                        }
                     } else {
                        this.confirmYes = false;
                     }
                  } else {
                     this.confirmYes = true;
                  }
                  break;
               case 23:
                  if(keyCode == Canvas.KEY_NUM5 || keyCode == KEY_FIRE) {
                     this.subState = 21;
                  }
                  break;
               // endBattle is called every frame while subState stays 24, so it decides when to
               // leave this subState.
               case 24:
                  this.endBattle();
               }

               // Cleared after every battle subState, so keys a subState ignores are dropped
               // instead of being seen by the next subState.
               this.keyCode = 0;
               break;
            // Any key leaves this screen for state 11.
            case 2:
               if(keyCode != 0) {
                  this.setState((byte)11);
               }

               this.keyCode = 0;
               break;
            // Map exploration. startEvent is checked every frame. The rest runs only once the map
            // is ready.
            case 4:
               this.startEvent();
               if(this.mapReady) {
                  // While a dialog is up, its animation restarts each time it finishes, so it
                  // loops. Otherwise a hint alternates between two animations.
                  if(this.dialogShown && this.hintSprite.finished) {
                     this.hintSprite.setAnimation(this.hintSprite.animId);
                  } else if(!this.dialogShown) {
                     // blinkTick % 200 / 100 is 0 for counts 0 to 99 and 1 for 100 to 199. For
                     // example, 150 % 200 / 100 = 1 shows the item hint. The animId checks stop
                     // the animation from restarting every frame while its phase is unchanged.
                     if(this.blinkTick % 200 / 100 > 0) {
                        if(this.hintSprite.animId != GameConfig.itemAnimId) {
                           this.hintSprite.setAnimation(GameConfig.itemAnimId);
                           this.message = "道具";
                           this.hintSprite.setTarget((screenWidth >> 1) - 15, screenHeight - 5);
                        }
                     } else if(this.hintSprite.animId != GameConfig.warnAnimId) {
                        this.hintSprite.setAnimation(GameConfig.warnAnimId);
                        this.hintSprite.setTarget((screenWidth >> 1) - 15, screenHeight - 5);
                        this.message = "提示";
                     }
                  }

                  // With no key and no step in progress, the player faces the current direction on
                  // frame 0 and party animations reset to idle.
                  if(this.keyCode == 0 && this.stepPhase == 0) {
                     setFacing(this.direction, this.party.player, 0);
                     this.party.resetAnimations();
                  } else if(this.keyCode == KEY_SOFT_RIGHT) {
                     this.pendingState = this.state;
                     this.setState((byte)25);
                     this.stopMusic();
                     this.keyCode = 0;
                  } else if(this.keyCode == Canvas.KEY_STAR) {
                     // pick the first key row whose flags are all set
                     int keyRowIndex = 0;

                     for(int k = 0; k < GameConfig.keyRows.length; ++k) {
                        int allComplete = 0;

                        for(int j = 0; j < GameConfig.keyRows[k].length; ++j) {
                           // One flag other than 1 rejects the row. An empty row leaves
                           // allComplete at 0 and never matches. If no row matches, keyRowIndex
                           // stays 0 and keyMessages[0] is shown.
                           if(this.flags[GameConfig.keyRows[k][j]] != 1) {
                              allComplete = 0;
                              break;
                           }

                           allComplete = 1;
                        }

                        if(allComplete != 0) {
                           keyRowIndex = k;
                           break;
                        }
                     }

                     this.setMessage(GameConfig.keyMessages[keyRowIndex], 126);
                     this.setState((byte)13);
                     this.keyCode = 0;
                  } else if(this.keyCode == KEY_SOFT_LEFT) {
                     this.setState((byte)18);
                     this.keyCode = 0;
                  } else if(this.stepPhase == 0) {
                     if(this.keyCode != Canvas.KEY_NUM5 && this.keyCode != KEY_FIRE) {
                        if(this.keyCode != Canvas.KEY_NUM2 && this.keyCode != KEY_UP) {
                           if(this.keyCode != Canvas.KEY_NUM8 && this.keyCode != KEY_DOWN) {
                              if(this.keyCode != Canvas.KEY_NUM4 && this.keyCode != KEY_LEFT) {
                                 if(this.keyCode != Canvas.KEY_NUM6 && this.keyCode != KEY_RIGHT) {
                                    // '#' opens state 7 with detailMode 3 and subState reset.
                                    if(this.keyCode == Canvas.KEY_POUND) {
                                       this.detailMode = 3;
                                       this.subState = 0;
                                       this.setState((byte)7);
                                       if(this.detailMode < 3) {
                                          this.loadPortrait();
                                       }

                                       this.keyCode = 0;
                                    }
                                 } else {
                                    // Moves follow screen diagonals. Right (3) is +x +y, left (2)
                                    // is −x −y, down (1) is −x +y and up (0) is +x −y. The target
                                    // cell is tested one cell away in that direction, and the
                                    // camera target then shifts by stepX and stepY in the same
                                    // signs.
                                    if(this.canMoveTo(this.cameraTargetX + this.cellWidth, this.cameraTargetY + this.cellHeight, true)) {
                                       // The party history is pushed and sprites are refreshed
                                       // before the camera scrolls, so following members record
                                       // the leader's previous spot. A blocked move still turns
                                       // the player to face the pressed direction.
                                       this.party.pushHistory(this);
                                       this.party.updateFollowers(this);
                                       this.direction = 3;
                                       this.scrollCamera(this.direction, true);
                                       this.cameraTargetX += this.stepX;
                                       this.cameraTargetY += this.stepY;
                                       // A non-zero stepPhase marks a step in progress. From the
                                       // next frame, movePlayer continues the step in this
                                       // direction.
                                       ++this.stepPhase;
                                    } else {
                                       this.direction = 3;
                                    }

                                    // Frame 1 is the walking pose, used whether or not the move
                                    // was allowed.
                                    setFacing(this.direction, this.party.player, 1);
                                 }
                              } else {
                                 if(this.canMoveTo(this.cameraTargetX - this.cellWidth, this.cameraTargetY - this.cellHeight, true)) {
                                    this.party.pushHistory(this);
                                    this.party.updateFollowers(this);
                                    this.direction = 2;
                                    this.scrollCamera(this.direction, true);
                                    this.cameraTargetX -= this.stepX;
                                    this.cameraTargetY -= this.stepY;
                                    ++this.stepPhase;
                                 } else {
                                    this.direction = 2;
                                 }

                                 setFacing(this.direction, this.party.player, 1);
                              }
                           } else {
                              if(this.canMoveTo(this.cameraTargetX - this.cellWidth, this.cameraTargetY + this.cellHeight, true)) {
                                 this.party.pushHistory(this);
                                 this.party.updateFollowers(this);
                                 this.direction = 1;
                                 this.scrollCamera(this.direction, true);
                                 this.cameraTargetX -= this.stepX;
                                 this.cameraTargetY += this.stepY;
                                 ++this.stepPhase;
                              } else {
                                 this.direction = 1;
                              }

                              setFacing(this.direction, this.party.player, 1);
                           }
                        } else {
                           if(this.canMoveTo(this.cameraTargetX + this.cellWidth, this.cameraTargetY - this.cellHeight, true)) {
                              this.party.pushHistory(this);
                              this.party.updateFollowers(this);
                              this.direction = 0;
                              this.scrollCamera(this.direction, true);
                              this.cameraTargetX += this.stepX;
                              this.cameraTargetY -= this.stepY;
                              ++this.stepPhase;
                           } else {
                              this.direction = 0;
                           }

                           setFacing(this.direction, this.party.player, 1);
                        }
                     } else {
                        // Fire or '5' hands the interaction to handleTouchedEvent.
                        this.handleTouchedEvent();
                        this.keyCode = 0;
                     }
                  } else {
                     this.movePlayer(this.direction);
                     this.party.updateFollowers(this);
                  }

                  // The hero's sprite, monsters, enemies and the camera update every frame on a
                  // ready map, whether or not a key was pressed.
                  this.exitScene();
                  this.updateMonsters();
                  this.updateEnemies();
                  this.updateCamera();
                  break;
               }

               this.keyCode = 0;
               break;
            case 5:
               this.startBattle();
               this.keyCode = 0;
               break;
            case 6:
            default:
               break;
            case 7:
               this.handleBagKey();
               this.keyCode = 0;
               break;
            // Stage load. Ids 88 to 97 are maze stages titled with the current mazeFloor. Any
            // other id looks up GameConfig.stageNames[targetMap - 1], so stage 1 uses entry 0.
            case 8:
               String msg;
               if(this.targetMap >= 88 && this.targetMap <= 97) {
                  msg = new StringBuffer().append("无限迷宫 ").append(this.mazeFloor).append("层").toString();
               } else {
                  msg = GameConfig.stageNames[this.targetMap - 1];
               }

               this.startLoading(msg);
               // The map loads before initViewport and before entering state 4. Ready events run
               // only if mapReady was set, and leftover message, slot and dialog state is cleared
               // before the loading screen closes.
               this.loadMap(this.targetMap, false);
               this.initViewport(this.targetMap);
               this.mapEventLatch = false;
               this.setState((byte)4);
               this.stepPhase = 0;
               if(this.mapReady) {
                  this.activateReadyEvents();
                  this.startEvent();
               }

               this.messageActive = false;
               this.speakerCode = -1;
               this.dialogShown = false;
               this.stopLoading();
               this.keyCode = 0;
               break;
            // Event or cutscene playback. An accept key advances the talk, while the script step,
            // sprites and event camera advance every frame regardless of input.
            case 9:
               if(this.keyCode == Canvas.KEY_NUM5 || this.keyCode == KEY_FIRE || this.keyCode == KEY_SOFT_LEFT) {
                  this.advanceTalk();
               }

               this.runEventStep();
               this.updateSprites();
               this.updateCamera();
               this.keyCode = 0;
               break;
            // Load-slot list. slotCursor moves between 0 and GameConfig.FRAME_COUNTS[0] - 1 without wrapping. An
            // accept loads that slot behind a loading screen and resumes on the map. Soft-right
            // goes to state 11.
            case 10:
               if(this.keyCode != Canvas.KEY_NUM2 && this.keyCode != KEY_UP) {
                  if(this.keyCode != Canvas.KEY_NUM8 && this.keyCode != KEY_DOWN) {
                     if(this.keyCode != Canvas.KEY_NUM5 && this.keyCode != KEY_FIRE && this.keyCode != KEY_SOFT_LEFT) {
                        if(this.keyCode == KEY_SOFT_RIGHT) {
                           this.setState((byte)11);
                        }
                     } else {
                        this.startLoading("读取中");
                        this.loadState(this.slotCursor);
                        this.setState((byte)4);
                        this.activateReadyEvents();
                        this.startEvent();
                        this.stopLoading();
                     }
                  } else if(this.slotCursor < GameConfig.FRAME_COUNTS[0] - 1) {
                     ++this.slotCursor;
                  }
               } else if(this.slotCursor > 0) {
                  --this.slotCursor;
               }

               this.highlightMenu();
               this.keyCode = 0;
               break;
            // States 11, 18, 90 and 95 hand the frame to their own key methods, and run does not
            // clear keyCode for them: the methods of 11, 18 and 90 clear it themselves.
            case 11:
               this.handleNavigateKey();
               break;
            // A one-frame state that marks the purchase done and immediately returns to
            // previousState. The purchase store sets previousState before entering it.
            case 12:
               this.purchased = true;
               this.setState(this.previousState);
               this.keyCode = 0;
               break;
            case 13:
               if(this.keyCode == Canvas.KEY_NUM5 || this.keyCode == KEY_FIRE || this.keyCode == KEY_SOFT_LEFT) {
                  this.nextPage();
               }

               this.keyCode = 0;
               break;
            // Prompt to use a pending item. Soft-left removes promptItemCount of promptItemId
            // and sets purchased, soft-right declines and clears purchased, and both return to
            // previousState.
            case 14:
               if(this.keyCode == KEY_SOFT_LEFT) {
                  this.purchased = true;
                  this.removeItems(this.promptItemId, this.promptItemCount);
                  this.setState(this.previousState);
               } else if(this.keyCode == KEY_SOFT_RIGHT) {
                  this.purchased = false;
                  this.setState(this.previousState);
               }

               this.keyCode = 0;
               break;
            // Map shop with two tabs, where tab 0 buys and tab 1 sells. Left and right switch
            // tabs, reset the cursor and refill bagItemIds. Up and down move within the list
            // without wrapping. An index past the end shows the no-selection message instead of
            // opening confirmation.
            case 16:
               switch(this.subState) {
               case 0:
                  if(this.keyCode != Canvas.KEY_NUM2 && this.keyCode != KEY_UP) {
                     if(this.keyCode != Canvas.KEY_NUM8 && this.keyCode != KEY_DOWN) {
                        if(this.keyCode != Canvas.KEY_NUM4 && this.keyCode != KEY_LEFT) {
                           if(this.keyCode != Canvas.KEY_NUM6 && this.keyCode != KEY_RIGHT) {
                              if(this.keyCode != Canvas.KEY_NUM5 && this.keyCode != KEY_FIRE && this.keyCode != KEY_SOFT_LEFT) {
                                 if(this.keyCode == KEY_SOFT_RIGHT) {
                                    this.setState((byte)4);
                                 }
                              } else if(this.bagItemIds != null && this.listCursor < this.bagItemIds.length) {
                                 this.subState = 1;
                              } else {
                                 this.subState = 2;
                                 this.shopMessage = "没有选择商品";
                              }
                           } else if(this.shopTab == 0) {
                              this.shopTab = 1;
                              this.listCursor = 0;
                              this.fillItemList(this.shopTab);
                           }
                        } else if(this.shopTab == 1) {
                           this.shopTab = 0;
                           this.listCursor = 0;
                           this.fillItemList(this.shopTab);
                        }
                     } else if(this.bagItemIds != null && this.listCursor < this.bagItemIds.length - 1) {
                        ++this.listCursor;
                     }
                  } else if(this.listCursor > 0) {
                     --this.listCursor;
                  }
                  break;
               case 1:
                  if(this.keyCode != Canvas.KEY_NUM4 && this.keyCode != KEY_LEFT) {
                     if(this.keyCode != Canvas.KEY_NUM6 && this.keyCode != KEY_RIGHT) {
                        if(this.keyCode == Canvas.KEY_NUM5 || this.keyCode == KEY_FIRE || this.keyCode == KEY_SOFT_LEFT) {
                           if(this.confirmYes) {
                              // Buying calls tryPay(1) with the same three outcomes as the battle
                              // shop. Selling calls sellItem and refills the list only on
                              // success, so the displayed stock matches the bag.
                              if(this.shopTab == 0) {
                                 this.subState = 2;
                                 int payResult;
                                 if((payResult = this.tryPay(1)) == 1) {
                                    this.shopMessage = "买入成功";
                                 } else if(payResult == 0) {
                                    this.shopMessage = "金钱不够";
                                 } else {
                                    this.shopMessage = "道具已满";
                                 }
                              } else {
                                 this.subState = 2;
                                 if(this.sellItem()) {
                                    this.shopMessage = "卖出成功";
                                    this.fillItemList(this.shopTab);
                                 } else {
                                    this.shopMessage = "不能卖出";
                                 }
                              }
                           } else {
                              this.subState = 0;
                           }
                        }
                     } else {
                        this.confirmYes = false;
                     }
                  } else {
                     this.confirmYes = true;
                  }
                  break;
               case 2:
                  if(this.keyCode == Canvas.KEY_NUM5 || this.keyCode == KEY_FIRE || this.keyCode == KEY_SOFT_LEFT) {
                     this.subState = 0;
                  }
               }

               this.keyCode = 0;
               break;
            // Waits until loadProgress reaches 10, then starts event playback in state 9. The test is
            // >= because a paint of the loading screen may also count it up.
            case 17:
               if(this.loadProgress >= 10) {
                  this.setState((byte)9);
               }

               this.keyCode = 0;
               break;
            case 18:
               this.handleEditKey();
               break;
            // Storage screen with two tabs, where tab 0 takes items out via takeItem and tab 1
            // stores them via storeItem. It uses the same tab, list and yes/no pattern as the map
            // shop.
            case 19:
               switch(this.subState) {
               case 0:
                  if(this.keyCode != Canvas.KEY_NUM2 && this.keyCode != KEY_UP) {
                     if(this.keyCode != Canvas.KEY_NUM8 && this.keyCode != KEY_DOWN) {
                        if(this.keyCode != Canvas.KEY_NUM4 && this.keyCode != KEY_LEFT) {
                           if(this.keyCode != Canvas.KEY_NUM6 && this.keyCode != KEY_RIGHT) {
                              if(this.keyCode != Canvas.KEY_NUM5 && this.keyCode != KEY_FIRE) {
                                 if(this.keyCode == KEY_SOFT_RIGHT) {
                                    this.setState((byte)4);
                                 }
                              } else if(this.storageItems != null && this.storageIndex < this.storageItems.length) {
                                 this.subState = 1;
                              } else {
                                 this.subState = 2;
                                 this.storageMessage = "没有选择物品";
                              }
                           } else if(this.storageTab == 0) {
                              this.storageTab = 1;
                              this.storageIndex = 0;
                              this.buildExchangeList(this.storageTab);
                           }
                        } else if(this.storageTab == 1) {
                           this.storageTab = 0;
                           this.storageIndex = 0;
                           this.buildExchangeList(this.storageTab);
                        }
                     } else if(this.storageItems != null && this.storageIndex < this.storageItems.length - 1) {
                        ++this.storageIndex;
                     }
                  } else if(this.storageIndex > 0) {
                     --this.storageIndex;
                  }
                  break;
               case 1:
                  if(this.keyCode != Canvas.KEY_NUM4 && this.keyCode != KEY_LEFT) {
                     if(this.keyCode != Canvas.KEY_NUM6 && this.keyCode != KEY_RIGHT) {
                        if(this.keyCode == Canvas.KEY_NUM5 || this.keyCode == KEY_FIRE || this.keyCode == KEY_SOFT_LEFT) {
                           if(this.confirmYes) {
                              if(this.storageTab == 0) {
                                 this.subState = 2;
                                 // On success the cursor returns to 0 and the list is rebuilt,
                                 // because the moved item may have left the list.
                                 if(this.takeItem()) {
                                    this.storageMessage = "成功取出";
                                    this.storageIndex = 0;
                                    this.buildExchangeList(this.storageTab);
                                 } else {
                                    this.storageMessage = "不能取出";
                                 }
                              } else {
                                 this.subState = 2;
                                 if(this.storeItem()) {
                                    this.storageMessage = "成功存入";
                                    this.storageIndex = 0;
                                    this.buildExchangeList(this.storageTab);
                                 } else {
                                    this.storageMessage = "不能存入";
                                 }
                              }
                           } else {
                              this.subState = 0;
                           }
                        }
                     } else {
                        this.confirmYes = false;
                     }
                  } else {
                     this.confirmYes = true;
                  }
                  break;
               case 2:
                  if(this.keyCode == Canvas.KEY_NUM5 || this.keyCode == KEY_FIRE || this.keyCode == KEY_SOFT_LEFT) {
                     this.subState = 0;
                  }
               }

               this.keyCode = 0;
               break;
            // Save screen. Up and down pick a row within 0 .. GameConfig.FRAME_COUNTS[0] - 1, and an accept
            // asks for confirmation in subState 1.
            case 20:
               switch(this.subState) {
               case 0:
                  if(this.keyCode != Canvas.KEY_NUM2 && this.keyCode != KEY_UP) {
                     if(this.keyCode != Canvas.KEY_NUM8 && this.keyCode != KEY_DOWN) {
                        if(this.keyCode == Canvas.KEY_NUM5 || this.keyCode == KEY_FIRE || this.keyCode == KEY_SOFT_LEFT) {
                           this.subState = 1;
                        } else if(this.keyCode == KEY_SOFT_RIGHT) {
                           this.setState((byte)4);
                        }
                     } else if(this.slotCursor < GameConfig.FRAME_COUNTS[0] - 1) {
                        ++this.slotCursor;
                     }
                  } else if(this.slotCursor > 0) {
                     --this.slotCursor;
                  }

                  this.highlightMenu();
                  break;
               case 1:
                  if(this.keyCode != Canvas.KEY_NUM5 && this.keyCode != KEY_FIRE && this.keyCode != KEY_SOFT_LEFT) {
                     if(this.keyCode == KEY_SOFT_RIGHT) {
                        this.subState = 0;
                     }
                  } else {
                     // Save slots are numbered from 1, so row 0 writes slot 1. loadSaveData follows
                     // the write.
                     this.saveGame(this.slotCursor + 1);
                     this.loadSaveData();
                     this.subState = 0;
                  }
               }

               this.keyCode = 0;
               break;
            // Purchase store. Item ids 8 and 46 to 50 can always be bought, and other ids fall
            // through with canBuy still true. A permitted pick sets previousState to this state
            // and passes through state 12 with subState 1, so the result is reported when state 12
            // returns here.
            case 21:
               switch(this.subState) {
               case 0:
                  if(this.keyCode != Canvas.KEY_NUM2 && this.keyCode != KEY_UP) {
                     if(this.keyCode != Canvas.KEY_NUM8 && this.keyCode != KEY_DOWN) {
                        if(this.keyCode != Canvas.KEY_NUM5 && this.keyCode != KEY_FIRE && this.keyCode != KEY_SOFT_LEFT) {
                           if(this.keyCode == KEY_SOFT_RIGHT) {
                              this.setState((byte)18);
                           }
                        } else if(this.bagItemIds != null && this.listCursor < this.bagItemIds.length) {
                           boolean canBuy = true;
                           switch(this.bagItemIds[this.listCursor]) {
                           case 8:
                           case 46:
                           case 47:
                           case 48:
                           case 49:
                           case 50:
                              canBuy = true;
                              break;
                           case 51:
                              // Id 51 is allowed only while the map level is at most 18, which
                              // also satisfies the two larger bounds.
                              canBuy = this.party.hero.getLevel() <= 18 && this.party.hero.getLevel() <= 38 && this.party.hero.getLevel() <= 125;
                              break;
                           default:
                              break;
                           }

                           if(canBuy) {
                              this.previousState = this.state;
                              this.setState((byte)12);
                              this.subState = 1;
                           } else {
                              this.shopMessage = "不能再次购买";
                              this.subState = 2;
                           }
                        } else {
                           this.subState = 2;
                           this.shopMessage = "没有选择商品";
                        }
                     } else if(this.bagItemIds != null && this.listCursor < this.bagItemIds.length - 1) {
                        ++this.listCursor;
                     }
                  } else if(this.listCursor > 0) {
                     --this.listCursor;
                  }
                  break;
               case 1:
                  // Reached on return from state 12 or 14. purchased decides whether to report the
                  // item as sent to storage or not bought, and subState 2 waits for an accept.
                  if(this.purchased) {
                     this.shopMessage = "送入仓库";
                  } else {
                     this.shopMessage = "没有购买";
                  }

                  this.subState = 2;
                  break;
               case 2:
                  if(this.keyCode == Canvas.KEY_NUM5 || this.keyCode == KEY_FIRE || this.keyCode == KEY_SOFT_LEFT) {
                     this.subState = 0;
                  }
               }

               this.keyCode = 0;
               break;
            // Follows the boot load: it sets the default volume of 2 before openTitleMenu.
            case 22:
               this.volume = 2;
               this.openTitleMenu();
               this.keyCode = 0;
               break;
            // Options screen with two rows. Up selects row 0 and down selects row 1. On row 0,
            // left (开) clears musicOff and restarts the music, and right (关) sets it and stops
            // the music. On row 1, right and left step volume within 0 to 5, each step followed by
            // updateVolume. Soft-right returns to previousState.
            case 23:
               if(this.keyCode != Canvas.KEY_NUM2 && this.keyCode != KEY_UP) {
                  if(this.keyCode != Canvas.KEY_NUM8 && this.keyCode != KEY_DOWN) {
                     if(this.keyCode != Canvas.KEY_NUM4 && this.keyCode != KEY_LEFT) {
                        if(this.keyCode != Canvas.KEY_NUM6 && this.keyCode != KEY_RIGHT) {
                           if(this.keyCode == KEY_SOFT_RIGHT) {
                              this.setState(this.previousState);
                           }
                        } else if(this.optionRow == 0) {
                           musicOff = true;
                           pauseMusic();
                        } else if(this.volume < 5) {
                           ++this.volume;
                           updateVolume();
                        }
                     } else if(this.optionRow == 0) {
                        musicOff = false;
                        restartMusic();
                     } else if(this.volume > 0) {
                        --this.volume;
                        updateVolume();
                     }
                  } else if(this.optionRow == 0) {
                     this.optionRow = 1;
                  }
               } else if(this.optionRow == 1) {
                  this.optionRow = 0;
               }

               this.keyCode = 0;
               break;
            // Pause screen. Only soft-right leaves it, returning to the state saved in
            // pendingState and calling restartMusic.
            case 25:
               if(this.keyCode == KEY_SOFT_RIGHT) {
                  this.setState(this.pendingState);
                  restartMusic();
               }

               this.keyCode = 0;
               break;
            // Trade list. An accept calls transferItem on the highlighted entry, and confirmTrade
            // runs every frame after the input.
            case 26:
               if(this.keyCode != Canvas.KEY_NUM2 && this.keyCode != KEY_UP) {
                  if(this.keyCode != Canvas.KEY_NUM8 && this.keyCode != KEY_DOWN) {
                     if(this.keyCode == Canvas.KEY_NUM5 || this.keyCode == KEY_FIRE || this.keyCode == KEY_SOFT_LEFT) {
                        this.transferItem();
                     }
                  } else if(this.bagItemIds != null && this.listCursor < this.bagItemIds.length - 1) {
                     ++this.listCursor;
                  }
               } else if(this.listCursor > 0) {
                  --this.listCursor;
               }

               this.confirmTrade();
               this.keyCode = 0;
               break;
            // An accept key moves on with openTitleMenu.
            case 27:
               if(this.keyCode == Canvas.KEY_NUM5 || this.keyCode == KEY_FIRE || this.keyCode == KEY_SOFT_LEFT) {
                  this.openTitleMenu();
               }

               this.keyCode = 0;
               break;
            case 28:
               if(this.keyCode == KEY_SOFT_RIGHT) {
                  this.setState(this.previousState);
               }

               this.keyCode = 0;
               break;
            // Party change flow. SubState 0 pages a message and then asks yes/no in 2. Yes calls
            // addMember with speakerCode. No goes to 3, which reloads the currentMap map and places
            // the party back at the player's target before returning to the map state.
            case 29:
               switch(this.subState) {
               case 0:
                  if(this.keyCode == Canvas.KEY_NUM5 || this.keyCode == KEY_FIRE || this.keyCode == KEY_SOFT_LEFT) {
                     if(this.pageIndex < this.pageCount - 1) {
                        ++this.pageIndex;
                     } else {
                        this.messageActive = false;
                        this.subState = 2;
                     }
                  }
                  break;
               // Member list: an accept calls removeMember on the highlighted row, and checkParty
               // runs every frame after the input.
               case 1:
                  if(this.keyCode != Canvas.KEY_NUM2 && this.keyCode != KEY_UP) {
                     if(this.keyCode != Canvas.KEY_NUM8 && this.keyCode != KEY_DOWN) {
                        if(this.keyCode == Canvas.KEY_NUM5 || this.keyCode == KEY_FIRE || this.keyCode == KEY_SOFT_LEFT) {
                           this.removeMember();
                        }
                     } else if(this.bagItemIds != null && this.listCursor < this.bagItemIds.length - 1) {
                        ++this.listCursor;
                     }
                  } else if(this.listCursor > 0) {
                     --this.listCursor;
                  }

                  this.checkParty();
                  break;
               case 2:
                  if(this.keyCode != Canvas.KEY_NUM4 && this.keyCode != KEY_LEFT) {
                     if(this.keyCode != Canvas.KEY_NUM6 && this.keyCode != KEY_RIGHT) {
                        if(this.keyCode == Canvas.KEY_NUM5 || this.keyCode == KEY_FIRE || this.keyCode == KEY_SOFT_LEFT) {
                           if(this.confirmYes) {
                              this.addMember(this.speakerCode);
                           } else {
                              this.subState = 3;
                           }
                        }
                     } else {
                        this.confirmYes = false;
                     }
                  } else {
                     this.confirmYes = true;
                  }
                  break;
               case 3:
                  this.startLoading("读取中");
                  this.loadMap(this.currentMap, true);
                  this.setState((byte)4);
                  // The party is moved to the player's own target position on the reloaded map, so
                  // followers regroup on the leader.
                  this.party.move(this.party.player.targetX, this.party.player.targetY, true, this);
                  this.stepPhase = 0;
                  this.dialogShown = false;
                  this.stopLoading();
               }

               this.keyCode = 0;
               break;
            // Help pages over GameConfig.helpPages, wrapping at both ends: left on page 0 jumps to
            // the last page. Soft-right returns to previousState.
            case 30:
               if(this.keyCode != Canvas.KEY_NUM4 && this.keyCode != KEY_LEFT) {
                  if(this.keyCode != Canvas.KEY_NUM6 && this.keyCode != KEY_RIGHT) {
                     if(this.keyCode == KEY_SOFT_RIGHT) {
                        this.setState(this.previousState);
                     }
                  } else if(this.detailIndex < GameConfig.helpPages.length - 1) {
                     ++this.detailIndex;
                  } else {
                     this.detailIndex = 0;
                  }
               } else if(this.detailIndex > 0) {
                  --this.detailIndex;
               } else {
                  this.detailIndex = GameConfig.helpPages.length - 1;
               }

               this.keyCode = 0;
               break;
            case 90:
               this.handleSoftKeyPress();
               break;
            case 95:
               this.handleExitKey();
            }

            // Runs after the dispatch and before the repaint, so the frame draws the state as it
            // stands after any pending change.
            this.playStateMusic();
            repaint();
            serviceRepaints();
            // The frame waits only for what is left of baseSpeed. A 30 ms frame waits 70 ms, and a
            // frame of 100 ms or more does not wait. wait needs the monitor of this, hence the
            // synchronized block, and a notify on this object ends the wait early.
            this.frameElapsed = System.currentTimeMillis() - this.lastFrameTime;
            synchronized(this) {
               if(this.frameElapsed < baseSpeed) {
                  this.wait(baseSpeed - this.frameElapsed);
               }
            }
         }

         // Reached only when the loop ends because quitRequested was set. An exception skips this call
         // and goes straight to the exit steps below.
         this.stopMusic();
      } catch (Exception e) {
         new StringBuffer().append("GameCanvas - run() error: ").append(e).toString();
      }

      // Runs after the loop ends for either reason. The download page opens first when exitFlag is
      // set, and exitGame is called last in every case.
      if(exitFlag) {
         this.openDownloadPage();
      }

      this.exitGame();
   }

    /*
     * Holds the state of a MIDP game canvas and the overworld and menu logic that works on it.
     * updateEnemies moves each active fighter by comparing the player and the fighter against
     * diamond-shaped ranges, and starts a battle when one gets close enough. movePlayer, scrollCamera
     * and clampCamera move the player and the camera, keeping the camera inside per-map bounds read
     * from DataManager.encounters. The party-swap, shop and trade methods all share bagItemIds and
     * listCursor, and subState or setState decides how those lists are read. setMessage and nextPage
     * split dialogue into pages, and loadState rebuilds the party, bag and camera from one save slot.
     */
    static 
    {
        KEY_SOFT_LEFT = 6;
        KEY_SOFT_RIGHT = 7;
        KEY_FIRE = 5;
        KEY_UP = 1;
        KEY_DOWN = 2;
        KEY_RIGHT = 4;
    }

    /**
     * Runs once per frame for every active fighter. When an encounter starts it deactivates that
     * fighter and returns at once, so the fighters after it in the array are not updated that
     * frame.
     */
    private void updateEnemies()
    {
        if(mapEnemies != null)
        {
            for(byte index = 0; index < mapEnemies.length; index++)
            {
                if(!mapEnemies[index].visible)
                    continue;
                // Reapplies the current animation when a change was queued on the fighter.
                if(mapEnemies[index].finished)
                    mapEnemies[index].setAnimation(mapEnemies[index].animId);
                Sprite player = party.player,
                        enemy = mapEnemies[index];
                // The four quarters together make a diamond centred on the fighter, reaching
                // offsetX sideways and offsetY up and down. This branch runs when the player lies
                // beyond none of their outer edges, that is inside the diamond.
                if(!GameConfig.inTriangle(player.targetX, player.targetY, enemy.targetX, enemy.targetY, enemy.targetX - enemy.offsetX, enemy.targetY, enemy.targetX, enemy.targetY + enemy.offsetY) && !GameConfig.inTriangle(player.targetX, player.targetY, enemy.targetX, enemy.targetY, enemy.targetX + enemy.offsetX, enemy.targetY, enemy.targetX, enemy.targetY + enemy.offsetY) && !GameConfig.inTriangle(player.targetX, player.targetY, enemy.targetX, enemy.targetY, enemy.targetX - enemy.offsetX, enemy.targetY, enemy.targetX, enemy.targetY - enemy.offsetY) && !GameConfig.inTriangle(player.targetX, player.targetY, enemy.targetX, enemy.targetY, enemy.targetX + enemy.offsetX, enemy.targetY, enemy.targetX, enemy.targetY - enemy.offsetY))
                {
                    int dx = 0;
                    int dy = 0;
                    encounterTimer++;
                    // The encounter needs both the timer and a box of ±16 pixels horizontally and
                    // ±8 vertically around the fighter. Take a fighter at (100, 50): a player at
                    // (110, 55) triggers it, and one at (117, 50) does not.
                    if(encounterTimer > 50 && party.player.targetX > mapEnemies[index].targetX - 16 && party.player.targetX < mapEnemies[index].targetX + 16 && party.player.targetY > mapEnemies[index].targetY - 8 && party.player.targetY < mapEnemies[index].targetY + 8)
                    {
                        int table;
                        // The table row depends on currentChapter() and the map column on
                        // currentMap - 1. A stored 0 gives -1 here, so no battle starts and the
                        // timer is reset instead.
                        if((table = DataManager.encounters[currentChapter()][currentMap - 1] - 1) >= 0)
                        {
                            // Table 53 is replaced according to mazeFloor. For example, floor 5
                            // gives 52, floor 15 gives 53, floor 25 gives 54, and floor 40 or more
                            // gives 55.
                            if(table == 53)
                            {
                                if(mazeFloor < 10)
                                    table = 52;
                                else
                                if(mazeFloor < 20)
                                    table = 53;
                                else
                                if(mazeFloor < 40)
                                    table = 54;
                                else
                                    table = 55;
                            }
                            // group is 1 to 4. Enemy ids are read from row group*2-1 (1, 3, 5 or
                            // 7), and the matching numbers from row group*2 (2, 4, 6 or 8).
                            int group = randomInt(4) + 1;
                            int count = DataManager.enemyGroups[table][(group << 1) - 1].length;
                            int extra = 0;
                            for(byte slot = 0; slot < 3; slot++)
                                battleEnemyIds[slot] = -1;

                            for(byte slot = 0; slot < count; slot++)
                                if(table >= 52 && table <= 55)
                                {
                                    // For tables 52 to 55, the stored entry plus 128 is multiplied
                                    // by mazeFloor. For example, with floor 5 and an entry of
                                    // -127, level is 5 * 1 = 5, and a duplicate is added when
                                    // randomInt(100) is at most 15.
                                    int level = mazeFloor * (DataManager.enemyGroups[table][group << 1][slot] + 128);
                                    battleEnemyIds[slot + extra] = DataManager.enemyGroups[table][(group << 1) - 1][slot];
                                    if(randomInt(100) <= 3 * level && level > 0)
                                    {
                                        // A duplicate moves every later id one place along, so
                                        // extra shifts all the remaining slots.
                                        extra++;
                                        battleEnemyIds[slot + extra] = DataManager.enemyGroups[table][(group << 1) - 1][slot];
                                    }
                                } else
                                {
                                    // In other tables, a duplicate is possible only when
                                    // party.hero.level is larger than the entry plus 128. For
                                    // example, level 3 and a shifted entry of 2 give level 34.
                                    int level = (party.hero.level - (DataManager.enemyGroups[table][group << 1][slot] + 128)) * 34;
                                    battleEnemyIds[slot + extra] = DataManager.enemyGroups[table][(group << 1) - 1][slot];
                                    if(randomInt(100) <= level && level > 0)
                                    {
                                        extra++;
                                        battleEnemyIds[slot + extra] = DataManager.enemyGroups[table][(group << 1) - 1][slot];
                                    }
                                }

                            // Copies the party's current slots so the battle state has its own
                            // list.
                            for(byte slot = 0; slot < heroImageIds.length; slot++)
                                heroImageIds[slot] = party.members[slot];

                            // The wipe starts before the state switch, so the transition is
                            // already running when state 5 begins.
                            ScreenEffects.startWipe(3, false, 2, 0);
                            setState((byte)5);
                        } else
                        {
                            encounterTimer = 0;
                        }
                        mapEnemies[index].visible = false;
                        return;
                    }
                    // Steps toward the player on each axis by enemyStepX and enemyStepY. An axis
                    // where the positions are already equal stays at 0.
                    if(mapEnemies[index].targetX < party.player.targetX)
                        dx = enemyStepX;
                    else
                    if(mapEnemies[index].targetX > party.player.targetX)
                        dx = -enemyStepX;
                    if(mapEnemies[index].targetY < party.player.targetY)
                        dy = enemyStepY;
                    else
                    if(mapEnemies[index].targetY > party.player.targetY)
                        dy = -enemyStepY;
                    // canMoveTo is called with false, and setTarget is called only when the
                    // destination passes.
                    if(canMoveTo(mapEnemies[index].targetX + dx, mapEnemies[index].targetY + dy, false))
                        mapEnemies[index].setTarget(mapEnemies[index].targetX + dx, mapEnemies[index].targetY + dy);
                } else
                {
                    Sprite wanderer = mapEnemies[index];
                    int x = mapEnemies[index].targetX;
                    int y = mapEnemies[index].targetY;
                    // This branch runs when the player is outside the fighter's diamond. The same
                    // four-quarter test is then applied to the fighter itself, using a diamond
                    // around its home point: inside it the fighter wanders.
                    if(!GameConfig.inTriangle(x, y, wanderer.homeX, wanderer.homeY, wanderer.homeX - wanderer.offsetX, wanderer.homeY, wanderer.homeX, wanderer.homeY + wanderer.offsetY) && !GameConfig.inTriangle(x, y, wanderer.homeX, wanderer.homeY, wanderer.homeX + wanderer.offsetX, wanderer.homeY, wanderer.homeX, wanderer.homeY + wanderer.offsetY) && !GameConfig.inTriangle(x, y, wanderer.homeX, wanderer.homeY, wanderer.homeX - wanderer.offsetX, wanderer.homeY, wanderer.homeX, wanderer.homeY - wanderer.offsetY) && !GameConfig.inTriangle(x, y, wanderer.homeX, wanderer.homeY, wanderer.homeX + wanderer.offsetX, wanderer.homeY, wanderer.homeX, wanderer.homeY - wanderer.offsetY))
                    {
                        // On every tenth tick the fighter picks a new direction and does not move
                        // that frame.
                        if(blinkTick % 10 == 0)
                        {
                            byte direction = (byte)randomInt(8);
                            mapEnemies[index].wanderDirection = direction;
                            mapEnemies[index].setAnimation(mapEnemies[index].animId);
                            continue;
                        }
                        // Only directions 0 to 3 have a case. Any other value leaves the fighter
                        // standing still until the next re-roll.
                        switch(mapEnemies[index].wanderDirection)
                        {
                        case 0:
                            // The walkability probe looks a full cell ahead diagonally, but the
                            // step taken is only enemyStepX/enemyStepY. So the fighter stops while
                            // still short of ground that fails the probe.
                            if(canMoveTo(mapEnemies[index].targetX + cellWidth, mapEnemies[index].targetY + cellHeight, false))
                                mapEnemies[index].setTarget(mapEnemies[index].targetX + enemyStepX, mapEnemies[index].targetY + enemyStepY);
                            break;

                        case 1:
                            if(canMoveTo(mapEnemies[index].targetX + cellWidth, mapEnemies[index].targetY - cellHeight, false))
                                mapEnemies[index].setTarget(mapEnemies[index].targetX + enemyStepX, mapEnemies[index].targetY - enemyStepY);
                            break;

                        case 2:
                            if(canMoveTo(mapEnemies[index].targetX - cellWidth, mapEnemies[index].targetY + cellHeight, false))
                                mapEnemies[index].setTarget(mapEnemies[index].targetX - enemyStepX, mapEnemies[index].targetY + enemyStepY);
                            break;

                        case 3:
                            if(canMoveTo(mapEnemies[index].targetX - cellWidth, mapEnemies[index].targetY - cellHeight, false))
                                mapEnemies[index].setTarget(mapEnemies[index].targetX - enemyStepX, mapEnemies[index].targetY - enemyStepY);
                            break;
                        }
                        continue;
                    }
                    // When the fighter has left its home diamond, it steps back toward
                    // width/height in the same axis-by-axis way used for chasing.
                    int dx = 0;
                    int dy = 0;
                    if(mapEnemies[index].targetX < mapEnemies[index].homeX)
                        dx = enemyStepX;
                    else
                    if(mapEnemies[index].targetX > mapEnemies[index].homeX)
                        dx = -enemyStepX;
                    if(mapEnemies[index].targetY < mapEnemies[index].homeY)
                        dy = enemyStepY;
                    else
                    if(mapEnemies[index].targetY > mapEnemies[index].homeY)
                        dy = -enemyStepY;
                    if(canMoveTo(mapEnemies[index].targetX + dx, mapEnemies[index].targetY + dy, false))
                        mapEnemies[index].setTarget(mapEnemies[index].targetX + dx, mapEnemies[index].targetY + dy);
                }
            }

        }
    }

    /**
     * Moves the highlight up (direction 0) or down (any other value) among three slots, wrapping
     * from 0 to 2 and back. Null slots are skipped. For example, from 0 moving up with slot 2
     * null, it goes 2 (skipped) and then 1. If every other slot is null, the loop returns to the
     * start and the highlight stays where it was.
     */
    private void moveSelection(int direction)
    {
        int i = selectedIndex;
        if(direction == 0)
        {
            if(i > 0)
                i--;
            else
                i = 2;
            while(i != selectedIndex && enemyStats[i] == null) 
                if(i > 0)
                    i--;
                else
                    i = 2;
        } else
        {
            if(i < 2)
                i++;
            else
                i = 0;
            while(i != selectedIndex && enemyStats[i] == null) 
                if(i < 2)
                    i++;
                else
                    i = 0;
        }
        selectedIndex = i;
    }

    /**
     * Copies the chosen hero's skill ids into skillList and switches to subState 19. If hero 0 is
     * chosen and hasItemSkills is false, nothing changes and no skill list opens.
     */
    private void prepareSkills()
    {
        if(activeSide == 0)
        {
            if(hasItemSkills)
            {
                skillList = new int[itemSkillIds.length];
                for(byte i = 0; i < skillList.length; i++)
                    skillList[i] = itemSkillIds[i];

                selectedIndex = 0;
                subState = 19;
            }
        } else
        {
            skillList = new int[heroes[activeSide].skillIds.length];
            for(byte i = 0; i < skillList.length; i++)
                skillList[i] = heroes[activeSide].skillIds[i];

            selectedIndex = 0;
            subState = 19;
        }
    }

    private void loadMonsterImage(int monsterId)
    {
        // The old image reference is dropped before the new one loads, so both are not held at the
        // same time.
        bannerImages[0] = null;
        bannerImages[0] = loadPng(GameConfig.BASE_PATH + "/m" + monsterId);
    }

    /**
     * Returns the first slot from index 1 upward that is not -1; slot 0 is never checked. If all
     * are -1, it returns 0.
     */
    private int firstCompanionId()
    {
        for(byte i = 1; i < party.members.length; i++)
            if(party.members[i] != -1)
                return party.members[i];

        return 0;
    }

    private void movePlayer(int direction)
    {
        // The camera is moved first, so scrollCamera tests the player's position from before this
        // step.
        scrollCamera(direction, true);
        switch(direction)
        {
        // The directions map to steps as follows: 0 is right-up, 1 is left-down, 2 is left-up and
        // 3 is right-down. Each is ±stepX across and ±stepY vertically.
        case 0:
            cameraTargetX += stepX;
            cameraTargetY -= stepY;
            break;

        case 1:
            cameraTargetX -= stepX;
            cameraTargetY += stepY;
            break;

        case 2:
            cameraTargetX -= stepX;
            cameraTargetY -= stepY;
            break;

        case 3:
            cameraTargetX += stepX;
            cameraTargetY += stepY;
            break;
        }
        stepPhase++;
        if(stepPhase == stepsPerTile)
            stepPhase = 0;
        // While effect 11 is active, each step restores at least 1 HP, or 1% of party.hero.maxHp,
        // capped at length. For example, length 250 gives +2 per step and length 50 gives +1.
        if(hasEffect(11))
            party.hero.hp = Math.min(party.hero.maxHp, Math.max(party.hero.maxHp / 100, 1) + party.hero.hp);
    }

    private void scrollCamera(int direction, boolean allowMove)
    {
        // builds a debug string that is never used
        new StringBuffer().append("x").append(stepX).append(" y").append(stepY).toString();
        // The camera follows only while the player is at least half a screen away from the map
        // edge it moves toward. With a 320-pixel screen, a downward move scrolls only once cameraTargetY
        // is past 160. clampCamera runs afterwards even when allowMove is false.
        if(allowMove)
            switch(direction)
            {
            case 0:
                if(cameraTargetY < mapRows * cellHeight - (screenHeight >> 1))
                    cameraY -= stepY;
                if(cameraTargetX > screenWidth >> 1)
                    cameraX += stepX;
                break;

            case 1:
                if(cameraTargetY > screenHeight >> 1)
                    cameraY += stepY;
                if(cameraTargetX < mapColumns * cellWidth - (screenWidth >> 1))
                    cameraX -= stepX;
                break;

            case 2:
                if(cameraTargetY < mapRows * cellHeight - (screenHeight >> 1))
                    cameraY -= stepY;
                if(cameraTargetX < mapColumns * cellWidth - (screenWidth >> 1))
                    cameraX -= stepX;
                break;

            case 3:
                if(cameraTargetY > screenHeight >> 1)
                    cameraY += stepY;
                if(cameraTargetX > screenWidth >> 1)
                    cameraX += stepX;
                break;
            }
        clampCamera();
    }

    private void clampCamera()
    {
        // Encounter rows 9 to 12 hold the camera bounds for each map: top, bottom, left and right.
        // A negative entry means that side uses the map edge instead.
        int yMin = DataManager.encounters[9][currentMap - 1] * cellHeight;
        if(DataManager.encounters[9][currentMap - 1] < 0)
            yMin = 0;
        // The bottom bound adds two rows to the stored row. The horizontal bounds are doubled,
        // because * binds tighter than <<, giving (entry * cellWidth) << 1.
        int yMax = (DataManager.encounters[10][currentMap - 1] + 2) * cellHeight;
        if(DataManager.encounters[10][currentMap - 1] < 0)
            yMax = mapRows * cellHeight;
        int xMin = DataManager.encounters[11][currentMap - 1] * cellWidth << 1;
        if(DataManager.encounters[11][currentMap - 1] < 0)
            xMin = 0;
        int xMax = DataManager.encounters[12][currentMap - 1] * cellWidth << 1;
        if(DataManager.encounters[12][currentMap - 1] < 0)
            xMax = mapColumns * cellWidth;
        // When the area is shorter than the screen, the lower bound becomes (yMax - screenHeight)
        // >> 1, which is negative, and the max picks it, so the area is centred. For example, yMax
        // 200 gives cameraY = -60. Otherwise cameraY is clamped to the range from yMin to yMax -
        // screenHeight.
        cameraY = Math.max(yMax - screenHeight <= 0 ? yMax - screenHeight >> 1 : yMin, Math.min(yMax - screenHeight, cameraY));
        // There is no centring horizontally. If xMax - screenWidth falls below xMin, the max makes
        // xMin win.
        cameraX = Math.max(xMin, Math.min(xMax - screenWidth, cameraX));
    }

    
    /**
     * id is offset by 110 into GameConfig.memberIds. If an empty slot exists, the member joins
     * directly and the flag is set to -1. Otherwise the two current companions and the newcomer
     * are offered in bagItemIds so the player can drop one (subState 1).
     */
    private void addMember(int id)
    {
        boolean joined = false;
        for(int i = 0; i < party.members.length; i++)
            if(party.members[i] == -1)
            {
                party.setMember(i, GameConfig.memberIds[id - 110], this);
                party.companionStates[GameConfig.memberIds[id - 110] - 41] = -1;
                joined = true;
                break;
            }

        if(joined)
        {
            subState = 3;
            return;
        }
        bagItemIds = null;
        bagItemIds = new int[3];
        bagItemIds[0] = party.members[1];
        bagItemIds[1] = party.members[2];
        bagItemIds[2] = GameConfig.memberIds[id - 110];
        listCursor = 0;
        subState = 1;
    }

    /**
     * This is called after removeMember. It proceeds only when exactly one entry has been cleared;
     * for example, with three slots, two positive ids must remain. It then places the newcomer
     * from index 2 into the freed slot.
     */
    private void checkParty()
    {
        int count = 0;
        for(int j = 0; j < bagItemIds.length; j++)
            if(bagItemIds[j] > 0)
            {
                count++;
                continue;
            }

        if(count == party.members.length - 1)
        {
            for(int k = 0; k < party.members.length; k++)
                if(party.members[k] == -1)
                {
                    party.setMember(k, bagItemIds[2], this);
                    party.companionStates[bagItemIds[2] - 41] = -1;
                    break;
                }

            subState = 3;
            return;
        }
    }

    /**
     * List entries 0 and 1 are party slots 1 and 2, so dropping either also clears that slot.
     * Entry 2 is the newcomer, who is not yet in the party, so only its flag changes. A dropped
     * member's flag becomes 1.
     */
    private void removeMember()
    {
        if(listCursor > 1)
        {
            party.companionStates[bagItemIds[listCursor] - 41] = 1;
            bagItemIds[listCursor] = -1;
        } else
        {
            party.companionStates[bagItemIds[listCursor] - 41] = 1;
            bagItemIds[listCursor] = -1;
            party.setMember(listCursor + 1, -1, this);
        }
    }

    /**
     * The trade finishes only when the positive entries left in the list equal the bag size.
     * Because transferItem empties the bag slot of every bag item it moves out, the number of
     * empty bag slots then equals the number of pending copies still listed. Each empty slot gets
     * a copy of the pending item.
     */
    private void confirmTrade()
    {
        int count = 0;
        for(int j = 0; j < bagItemIds.length; j++)
            if(bagItemIds[j] > 0)
            {
                count++;
                continue;
            }

        if(count == party.items.length)
        {
            for(int k = 0; k < party.items.length; k++)
                if(party.items[k] == null)
                    party.items[k] = DataManager.items[leftoverItemId - 1].copy();

            setState(previousState);
        }
    }

    
    /**
     * Pending copies go first, at indices below leftoverItemCount, and bag ids follow them. Empty
     * bag slots leave 0, which the positive-entry counts ignore. For example, a bag of 8 plus 2
     * pending items gives 10 entries.
     */
    private void beginTrade()
    {
        bagItemIds = null;
        bagItemIds = new int[party.items.length + leftoverItemCount];
        for(int i = 0; i < leftoverItemCount; i++)
            bagItemIds[i] = leftoverItemId;

        for(int j = 0; j < party.items.length; j++)
            if(party.items[j] != null)
                bagItemIds[j + leftoverItemCount] = party.items[j].id;

        listCursor = 0;
        setState((byte)26);
    }

    
    private void transferItem()
    {
        if(bagItemIds[listCursor] > 0)
        {
            if(listCursor >= leftoverItemCount)
            {
                // Bag items with status 1 cannot be moved to stock. Stock is indexed by id - 1 and
                // is capped at 99.
                if(party.items[listCursor - leftoverItemCount].equipState != 1)
                {
                    party.storage[bagItemIds[listCursor] - 1] = Math.min(party.storage[bagItemIds[listCursor] - 1] + 1, 99);
                    party.items[listCursor - leftoverItemCount] = null;
                    bagItemIds[listCursor] = -1;
                }
            } else
            {
                party.storage[bagItemIds[listCursor] - 1] = Math.min(party.storage[bagItemIds[listCursor] - 1] + 1, 99);
                bagItemIds[listCursor] = -1;
            }
        }
    }

    
    private void loadPortrait()
    {
        portraitImage = null;
        // detailMode 0 shows the fixed image 126. For other values the portrait comes from the
        // member in party slot detailMode, and the header stays null if that slot holds no member.
        if(detailMode == 0)
        {
            portraitImage = loadImage(GameConfig.imagePath + "/" + 126);
            return;
        }
        if(party.members[detailMode] > 0)
            portraitImage = loadImage(GameConfig.imagePath + "/" + GameConfig.portraitIds[party.members[detailMode] - 41]);
    }

    private void setMessage(String text, int imageId)
    {
        portraitImage = null;
        // Only ids 110 and up can carry a portrait, and only when portraitFlags[id - 110] is 1. Id
        // 127 uses the image of 126.
        if(imageId >= 110)
        {
            if(GameConfig.portraitFlags[imageId - 110] == 1)
                if(imageId == 127)
                    portraitImage = loadImage(GameConfig.imagePath + "/" + (imageId - 1));
                else
                    portraitImage = loadImage(GameConfig.imagePath + "/" + imageId);
        }
        messageLines = wrapText(font, text, screenWidth - (textUnit << 1), "/", textUnit);
        // The page count rounds up. For example, 7 lines at 3 per page give 3 pages, 6 lines give
        // 2, and no lines give 0, in which case nextPage closes the message on the first call.
        pageCount = messageLines.size() % GameConfig.linesPerPage <= 0 ? messageLines.size() / GameConfig.linesPerPage : (messageLines.size() / GameConfig.linesPerPage) + 1;
        pageIndex = 0;
        speakerCode = imageId;
        messageActive = true;
    }

    /**
     * Allocates a fresh, zeroed save buffer and clears the event, battle and message flags before
     * a game is loaded or started.
     */
    private void resetProgress()
    {
        flags = null;
        flags = new byte[GameConfig.FLAG_COUNT];
        dialogShown = false;
        scriptedBattle = false;
        continueAfterDefeat = false;
        battleFlagIndex = 0;
        battleFlagMode = 0;
        // A lost battle goes to the title without endBattle, so its flags are cleared here too,
        // and so is the step that the battle interrupted.
        stepPhase = 0;
        battleStarted = false;
        hasItemSkills = false;
        escapeBlocked = false;
        messageActive = false;
        speakerCode = -1;
    }

    private void loadState(int slotIndex)
    {
        // A zero map byte marks an empty slot, which starts a new game on map 4.
        if(savedData[slotIndex][GameConfig.saveMapOffset] == 0)
        {
            resetProgress();
            createHero();
            currentMap = 4;
            initScene();
        } else
        {
            resetProgress();
            // flags.length bytes are copied, so each slot must be at least GameConfig.FLAG_COUNT
            // long.
            for(int i = 0; i < flags.length; i++)
                flags[i] = savedData[slotIndex][i];

            // The level is loaded before flags, equipment and the map are restored. After that,
            // the scene is set up before companions are placed and the party is moved.
            createHero();
            for(int j = 0; j < party.companionStates.length; j++)
                party.companionStates[j] = savedData[slotIndex][GameConfig.saveFlagsOffset + j];

            for(int k = 0; k < party.keyItems.length; k++)
                if(savedData[slotIndex][GameConfig.saveEquipOffset + k] > 0)
                    party.keyItems[k] = DataManager.items[savedData[slotIndex][GameConfig.saveEquipOffset + k] - 1].copy();
                else
                    party.keyItems[k] = null;

            loadMap(savedData[slotIndex][GameConfig.saveMapOffset], true);
            initScene();
            party.setMember(1, savedData[slotIndex][GameConfig.saveMemberOneOffset], this);
            party.setMember(2, savedData[slotIndex][GameConfig.saveMemberTwoOffset], this);
            party.move(tileCenterX(savedData[slotIndex][GameConfig.saveColumnOffset], savedData[slotIndex][GameConfig.saveRowOffset]), rowCenterY(savedData[slotIndex][GameConfig.saveRowOffset]), true, this);
            setHeroLevel(savedData[slotIndex][GameConfig.saveLevelOffset]);
            // HP is stored as two base-100 digits, so the bytes 3 and 45 give 345.
            party.hero.hp = savedData[slotIndex][GameConfig.saveHpOffset] * 100 + savedData[slotIndex][GameConfig.saveHpOffset + 1];
            // Experience and gold use four base-100 digits. For example, the bytes 1, 2, 3 and 4
            // give 1*1000000 + 2*10000 + 3*100 + 4 = 1020304.
            party.hero.exp = savedData[slotIndex][GameConfig.saveExpOffset] * 100 * 100 * 100 + savedData[slotIndex][GameConfig.saveExpOffset + 1] * 100 * 100 + savedData[slotIndex][GameConfig.saveExpOffset + 2] * 100 + savedData[slotIndex][GameConfig.saveExpOffset + 3];
            for(int bagSlot = 0; bagSlot < party.items.length; bagSlot++)
                if(savedData[slotIndex][GameConfig.saveBagOffset + (bagSlot << 1)] > 0)
                {
                    party.items[bagSlot] = DataManager.items[savedData[slotIndex][GameConfig.saveBagOffset + (bagSlot << 1)] - 1].copy();
                    party.items[bagSlot].equipState = savedData[slotIndex][GameConfig.saveBagOffset + (bagSlot << 1) + 1];
                } else
                {
                    party.items[bagSlot] = null;
                }

            for(int stockIndex = 0; stockIndex < party.storage.length; stockIndex++)
                party.storage[stockIndex] = savedData[slotIndex][GameConfig.saveStockOffset + stockIndex];

            // On field maps, the camera is centred on the party sprite, so cameraTargetX/cameraTargetY end up
            // equal to the sprite position. clampCamera at the end then pulls the camera back
            // inside the map bounds.
            if(savedData[slotIndex][GameConfig.saveMapOffset] < GameConfig.mapCount + 1)
            {
                cameraX = party.player.targetX - (screenWidth >> 1);
                cameraY = party.player.targetY - (screenHeight >> 1);
                cameraTargetX = cameraX + (screenWidth >> 1);
                cameraTargetY = cameraY + (screenHeight >> 1);
                wipeWaitCount = 0;
            }
            party.hero.gold = savedData[slotIndex][GameConfig.saveGoldOffset] * 100 * 100 * 100 + savedData[slotIndex][GameConfig.saveGoldOffset + 1] * 100 * 100 + savedData[slotIndex][GameConfig.saveGoldOffset + 2] * 100 + savedData[slotIndex][GameConfig.saveGoldOffset + 3];
            if(savedData[slotIndex][GameConfig.saveMapOffset] == 96)
            {
                mazeFloor = 10;
                buildMazeMaps();
            }
            clampCamera();
        }
        resetState();
    }

    /**
     * Sells the first bag item whose id matches the highlighted entry, for half its price rounded
     * down; price 75 gives 37. Gold is capped at 999999. Returns false if no matching item is
     * found.
     */
    private boolean sellItem()
    {
        for(int i = 0; i < party.items.length; i++)
            if(party.items[i] != null && party.items[i].id == bagItemIds[listCursor])
            {
                party.items[i] = null;
                party.hero.gold = Math.min(party.hero.gold + DataManager.items[bagItemIds[listCursor] - 1].price / 2, 999999);
                return true;
            }

        return false;
    }

    /**
     * Returns 0 when gold is short, and 2 when the bag has no free slot; in neither case is gold
     * taken. Otherwise it returns 1. One copy is added to the bag, and gold drops by price times
     * priceMultiplier.
     */
    private int tryPay(int priceMultiplier)
    {
        int total = DataManager.items[bagItemIds[listCursor] - 1].price * priceMultiplier;
        if(party.hero.gold >= total)
        {
            boolean placed = false;
            for(int j = 0; j < party.items.length; j++)
                if(party.items[j] == null)
                {
                    party.items[j] = DataManager.items[bagItemIds[listCursor] - 1].copy();
                    placed = true;
                    break;
                }

            if(!placed)
                return 2;
            party.hero.gold -= total;
            return 1;
        }
        return 0;
    }

    private void enterShop()
    {
        subState = 0;
        shopMessage = "";
        listCursor = 0;
        shopTab = 0;
        fillItemList(shopTab);
        setState((byte)16);
    }

    /**
     * Mode 0 lists the first shopItemCount items sold on the current map. Mode 1 lists bag items
     * with a price above 0, mode 2 lists bag items with ids 38 to 41, and mode 3 lists every item
     * with those ids. Any other mode gives an empty list. Bag modes repeat an id once for each
     * copy held.
     */
    private void fillItemList(int mode)
    {
        Vector list = new Vector();
        if(mode == 0)
        {
            for(byte i = 0; i < GameConfig.shopItemCount; i++)
            {
                if(GameConfig.shopMaps[DataManager.items[i].shopGroup] == null)
                    continue;
                for(byte j = 0; j < GameConfig.shopMaps[DataManager.items[i].shopGroup].length; j++)
                    if(GameConfig.shopMaps[DataManager.items[i].shopGroup][j] == currentMap)
                    {
                        list.addElement(DataManager.items[i]);
                        break;
                    }

            }

        } else
        if(mode == 1)
        {
            if(party != null && party.items != null)
            {
                for(byte i = 0; i < party.items.length; i++)
                    if(party.items[i] != null && party.items[i].price > 0)
                        list.addElement(party.items[i]);

            }
        } else
        if(mode == 2)
        {
            if(party != null && party.items != null)
            {
                for(byte i = 0; i < party.items.length; i++)
                    if(party.items[i] != null && party.items[i].id >= 38 && party.items[i].id <= 41)
                        list.addElement(party.items[i]);

            }
        } else
        if(mode == 3)
        {
            for(byte i = 0; i < DataManager.items.length; i++)
                if(DataManager.items[i].id >= 38 && DataManager.items[i].id <= 41)
                    list.addElement(DataManager.items[i]);

        }
        bagItemIds = null;
        bagItemIds = new int[list.size()];
        for(byte i = 0; i < list.size(); i++)
            bagItemIds[i] = ((ItemRecord)list.elementAt(i)).id;

    }

    
    /**
     * Clears up to count bag items with the given id, in bag order. If fewer copies are held, it
     * removes them all without reporting the shortfall.
     */
    private void removeItems(int itemId, int count)
    {
        int remaining = count;
        for(byte i = 0; i < party.items.length; i++)
            if(party.items[i] != null && party.items[i].id == itemId)
                if(remaining > 0)
                {
                    party.items[i] = null;
                    remaining--;
                }

    }

    /**
     * Advances to the next page, or after the last page hides the message and switches to state 4.
     */
    private void nextPage()
    {
        if(pageIndex < pageCount - 1)
            pageIndex++;
        else
        {
            messageActive = false;
            setState((byte)4);
        }
    }


    /*
     * Handles what happens after the player touches a map object, the exchange of items between stored
     * counts and the party bag, key input on the bag screen, and the end of a battle. The screen in
     * use is picked by setState with a byte code and by the subState step within it; many handlers
     * only set subState and let the next tick act on it. The party object holds the hero's stats, the
     * bag slots and the per-item storage counts, and the exchange, bag and battle code all read and
     * write them. The five battle arrays are parallel, indexed by fighter slot, and endBattle empties
     * them and frees their cached images before the return map is loaded.
     */

    /**
     * Runs the event of a touched object, but only while that object still exists and still stands
     * on the recorded tile; any failure clears messageActive and sets speakerCode to -1.
     */
    private void handleTouchedEvent() {
        if (touchedCode > 0 && touchedCode != 79) {
            if (touchedIndex >= interactiveObjects.length || interactiveObjects[touchedIndex] == null) {
                messageActive = false;
                speakerCode = -1;
                return;
            }
            int column = pixelToTileX(interactiveObjects[touchedIndex].targetX, interactiveObjects[touchedIndex].targetY);
            int row = pixelToTileY(interactiveObjects[touchedIndex].targetX, interactiveObjects[touchedIndex].targetY);
            // the touched object must still stand on the expected tile
            if (column != touchedColumn || row != touchedRow) {
                messageActive = false;
                speakerCode = -1;
                return;
            }
            speakerCode = touchedCode;
            // On maps 3, 14, 21 and 32, code 100 opens the item exchange; every other case goes
            // through the event scripts.
            if (currentMap != 3 && currentMap != 14 && currentMap != 21 && currentMap != 32 || speakerCode != 100) {
                // Events are refreshed first so that mapReady reflects the current flags
                // before the check.
                startEvent();
                if (mapReady) {
                    // On map 6 these five codes show the shared special text in state 29 instead
                    // of the normal dialog.
                    if (currentMap == 6 && (speakerCode == 114 || speakerCode == 115 || speakerCode == 119
                            || speakerCode == 122 || speakerCode == 123)) {
                        int code = speakerCode;
                        setState((byte) 29);
                        subState = 0;
                        portraitImage = null;
                        // portraitFlags is indexed from code 110, so code 114 reads entry 4.
                        if (GameConfig.portraitFlags[code - 110] == 1) {
                            portraitImage = loadImage(GameConfig.imagePath + "/" + code);
                        }
                        messageLines = wrapText(font, GameConfig.specialText, screenWidth - (textUnit << 1), "/", textUnit);
                        // Ceiling division by linesPerPage: with 3 lines per page, 7 lines give 3
                        // pages and 6 lines give 2.
                        pageCount = messageLines.size() % GameConfig.linesPerPage > 0
                                ? messageLines.size() / GameConfig.linesPerPage + 1
                                : messageLines.size() / GameConfig.linesPerPage;
                        pageIndex = 0;
                    } else {
                        String text;
                        byte shownState = state;
                        // A null result is shown as the placeholder "...", unless the script
                        // itself switched screens.
                        if ((text = findEventText(speakerCode)) == null) {
                            if (state != shownState) {
                                return;
                            }
                            text = "...";
                        }
                        portraitImage = null;
                        // Codes 41 to 45 map to portraitIds entries 0 to 4.
                        if (speakerCode < 46 && speakerCode > 40) {
                            portraitImage = loadImage(GameConfig.imagePath + "/" + GameConfig.portraitIds[speakerCode - 41]);
                        } else if (speakerCode >= 110 && speakerCode < 127 && GameConfig.portraitFlags[speakerCode - 110] == 1) {
                            portraitImage = loadImage(GameConfig.imagePath + "/" + speakerCode);
                        }
                        messageLines = wrapText(font, text, screenWidth - (textUnit << 1), "/", textUnit);
                        pageCount = messageLines.size() % GameConfig.linesPerPage > 0
                                ? messageLines.size() / GameConfig.linesPerPage + 1
                                : messageLines.size() / GameConfig.linesPerPage;
                        pageIndex = 0;
                        setState((byte) 13);
                        messageActive = true;
                    }
                } else {
                    messageActive = false;
                    speakerCode = -1;
                }
            } else {
                openExchange();
            }
        } else {
            messageActive = false;
            speakerCode = -1;
            // code 79 opens the save screen
            if (touchedCode == 79) {
                loadSaveData();
                slotCursor = 0;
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
        if (currentMap <= DataManager.eventScripts.length) {
            // Scripts are stored per map, and the first script whose leading entry equals the code
            // is the one used.
            for (int entry = 0; entry < DataManager.eventScripts[currentMap - 1].length; entry++) {
                byte[] script = DataManager.eventScripts[currentMap - 1][entry];
                if (code == script[0]) {
                    // the script holds pairs of (flag index, action) after the event code
                    for (int pair = 1; pair <= script.length - 1 >> 1; pair++) {
                        if (flags[script[(pair << 1) - 1]] == 0) {
                            int action = script[pair << 1];
                            // Actions -1 and -5 end the lookup with no text and no side effect; a
                            // non-negative action indexes DataManager.scriptTexts.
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
                                    return DataManager.scriptTexts[action];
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
     * occupied bag slots. Only the item ids are kept in storageItems.
     */
    private void buildExchangeList(int tab) {
        Vector list = new Vector();
        if (tab == 0) {
            if (party != null && party.storage != null) {
                for (byte index = 0; index < party.storage.length; index++) {
                    // Storage counts are indexed by item id minus one, the same index
                    // DataManager.items uses.
                    if (party.storage[index] > 0) {
                        list.addElement(DataManager.items[index]);
                    }
                }
            }
        } else if (party != null && party.items != null) {
            for (byte index = 0; index < party.items.length; index++) {
                if (party.items[index] != null) {
                    list.addElement(party.items[index]);
                }
            }
        }
        storageItems = null;
        storageItems = new int[list.size()];
        for (byte index = 0; index < list.size(); index++) {
            storageItems[index] = ((ItemRecord) list.elementAt(index)).id;
        }
    }

    /**
     * Moves the first bag entry with the selected id into storage. The storage count is capped at
     * 99, and false means no bag entry has that id.
     */
    private boolean storeItem() {
        for (int index = 0; index < party.items.length; index++) {
            if (party.items[index] != null && party.items[index].id == storageItems[storageIndex]) {
                party.storage[party.items[index].id - 1] = Math.min(party.storage[party.items[index].id - 1] + 1, 99);
                party.items[index] = null;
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
        if (party.storage[storageItems[storageIndex] - 1] > 0) {
            for (int index = 0; index < party.items.length; index++) {
                if (party.items[index] == null) {
                    party.items[index] = DataManager.items[storageItems[storageIndex] - 1].copy();
                    party.storage[storageItems[storageIndex] - 1]--;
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
        storageMessage = "";
        storageIndex = 0;
        storageTab = 0;
        buildExchangeList(storageTab);
        setState((byte) 19);
    }

    /**
     * Gives the entry under slotCursor action 1 and every other entry in the first row of
     * panelSprites action 0.
     */
    private void highlightMenu() {
        for (byte index = 0; index < GameConfig.FRAME_COUNTS[0]; index++) {
            if (index == slotCursor) {
                panelSprites[0][index].setAnimation(1);
            } else {
                panelSprites[0][index].setAnimation(0);
            }
        }
    }

    /**
     * Restores battle hero 0 to the stats in levelTable row 126, which is the row setHeroLevel
     * reads for level 127. It then clears status and charge, gives every living fighter a fresh
     * 26-slot effect array, and adds one stored item at index 40, capped at 99.
     */
    private void reviveHero() {
        playerSprites[0].setAnimation(0);
        heroes[0].battleMaxHp = DataManager.levelTable[126][1];
        heroes[0].baseAttack = DataManager.levelTable[126][2];
        heroes[0].currentAgility = DataManager.levelTable[126][3];
        heroes[0].baseDefense = 0;
        heroes[0].hp = DataManager.levelTable[126][1];
        heroes[0].currentAttack = DataManager.levelTable[126][2];
        heroes[0].actionGauge = 0;
        heroes[0].currentDefense = 0;
        applyEffects(0);
        for (int index = 0; index < heroes.length; index++) {
            if (heroes[index] != null) {
                heroes[index].statusTimers = null;
                heroes[index].statusTimers = new int[26];
            }
        }
        party.storage[40] = Math.min(party.storage[40] + 1, 99);
    }

    private void enterSubMenu() {
        // Remembers the current state so the submenu can return to it.
        previousState = state;
        subState = 11;
        companionMessageShown = false;
        purchased = false;
    }

    /**
     * The first call only starts the celebrate animation; later calls wait until it has finished,
     * then go back to the idle action and subState 0.
     */
    private void updateCelebration() {
        animStep++;
        if (playerSprites[0].animId != GameConfig.celebrateAction) {
            playerSprites[0].setAnimation(GameConfig.celebrateAction);
            return;
        }
        if (playerSprites[0].finished) {
            playerSprites[0].setAnimation(0);
            animStep = 0;
            subState = 0;
        }
    }

    /**
     * Uses the selected usable item on battle hero 0. Only the first effect of type 17 counts, and
     * nothing happens when bagItemIds is empty or the item has no such effect.
     */
    private void useHealingItem() {
        if (bagItemIds.length > 0) {
            ItemRecord item = DataManager.items[bagItemIds[bagIndex] - 1];
            healAmount = 0;
            for (byte index = 0; index < item.effectTypes.length; index++) {
                // effect type 17 restores hit points
                if (item.effectTypes[index] == 17) {
                    if (heroes[0].hp < heroes[0].battleMaxHp) {
                        healAmount = healAmount + item.effectValues[index];
                        // With effect 8 active, the item is spent only when randomInt(100) returns
                        // 80 or more; otherwise it stays in the bag.
                        if (!hasEffect(8) || randomInt(100) >= 80) {
                            // The first bag slot holding the same id is cleared, since bagItemIds
                            // holds ids and not slots.
                            for (byte slot = 0; slot < party.items.length; slot++) {
                                if (party.items[slot] != null && party.items[slot].id == bagItemIds[bagIndex]) {
                                    party.items[slot] = null;
                                    break;
                                }
                            }
                        }
                        // HP is clamped to heroes[0].battleMaxHp, so for example 90 HP out of 100 plus a
                        // 30-point item gives 100.
                        heroes[0].hp = Math.min(heroes[0].hp + healAmount, heroes[0].battleMaxHp);
                        heroes[0].actionGauge = 0;
                        animStep = 0;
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
        if (keyCode != Canvas.KEY_POUND && keyCode != KEY_SOFT_RIGHT) {
            if (keyCode != Canvas.KEY_NUM2 && keyCode != KEY_UP) {
                if (keyCode != Canvas.KEY_NUM8 && keyCode != KEY_DOWN) {
                    if (keyCode != Canvas.KEY_NUM4 && keyCode != KEY_LEFT) {
                        if (keyCode != Canvas.KEY_NUM6 && keyCode != KEY_RIGHT) {
                            if ((keyCode == Canvas.KEY_NUM5 || keyCode == KEY_FIRE || keyCode == KEY_SOFT_LEFT) && detailMode == 3) {
                                boolean used = true;
                                if (party.items[cellCursor] != null) {
                                    if (party.items[cellCursor].category == 0) {
                                        switch (party.items[cellCursor].effectTypes[0]) {
                                            case 17:
                                                // This heals the map-side hero in party.hero, not
                                                // the battle copy, and uses the same effect-8 rule
                                                // for keeping the item.
                                                if (party.hero.hp < party.hero.maxHp) {
                                                    party.hero.hp = Math.min(party.hero.hp + party.items[cellCursor].effectValues[0],
                                                            party.hero.maxHp);
                                                    if (!hasEffect(8) || randomInt(100) >= 80) {
                                                        party.items[cellCursor] = null;
                                                    }
                                                    break;
                                                }
                                                used = false;
                                                break;
                                            case 18:
                                                // Teleport works only on maps inside the configured
                                                // range. The first table row whose map range
                                                // contains currentMap supplies the target map, column and
                                                // row.
                                                if (currentMap >= GameConfig.teleportMinMap && currentMap <= GameConfig.teleportMaxMap) {
                                                    startLoading("\u8bfb\u53d6\u4e2d");
                                                    party.items[cellCursor] = null;
                                                    int[] target = new int[3];
                                                    for (int index = 0; index < GameConfig.teleportTable.length; index++) {
                                                        if (currentMap >= GameConfig.teleportTable[index][0]
                                                                && currentMap <= GameConfig.teleportTable[index][1]) {
                                                            target[0] = GameConfig.teleportTable[index][2];
                                                            target[1] = GameConfig.teleportTable[index][3];
                                                            target[2] = GameConfig.teleportTable[index][4];
                                                            break;
                                                        }
                                                    }
                                                    // The loading text is drawn before the map load, and
                                                    // the item is removed before the move.
                                                    moveHeroTo(target[0], target[1], target[2]);
                                                    stopLoading();
                                                    break;
                                                }
                                                used = false;
                                                break;
                                            case 20:
                                                startLoading("\u8bfb\u53d6\u4e2d");
                                                party.items[cellCursor] = null;
                                                // Effect type 20 always returns to map 1 at column
                                                // 8, row 21, on any map.
                                                moveHeroTo(1, 8, 21);
                                                stopLoading();
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (party.items[cellCursor].category == 2) {
                                        // Equipping clears the equipped mark on every other bag
                                        // item of the same category, so at most one item per
                                        // category 2, 3 or 4 is equipped.
                                        for (int index = 0; index < party.items.length; index++) {
                                            if (party.items[index] != null && party.items[index].category == 2
                                                    && party.items[index].equipState == 1) {
                                                party.items[index].equipState = 0;
                                            }
                                        }
                                        party.items[cellCursor].equipState = 1;
                                    } else if (party.items[cellCursor].category == 3) {
                                        for (int index = 0; index < party.items.length; index++) {
                                            if (party.items[index] != null && party.items[index].category == 3
                                                    && party.items[index].equipState == 1) {
                                                party.items[index].equipState = 0;
                                            }
                                        }
                                        party.items[cellCursor].equipState = 1;
                                    } else if (party.items[cellCursor].category == 4) {
                                        for (int index = 0; index < party.items.length; index++) {
                                            if (party.items[index] != null && party.items[index].category == 4
                                                    && party.items[index].equipState == 1) {
                                                party.items[index].equipState = 0;
                                            }
                                        }
                                        party.items[cellCursor].equipState = 1;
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
                        // Right steps up and wraps from party.members.length to 0. The equipment view
                        // is refreshed only for values below 3, so with a length of 3, stepping
                        // from 2 to 3 opens bag-use mode without a refresh.
                        if (detailMode < party.members.length) {
                            detailMode++;
                            if (detailMode < 3) {
                                loadPortrait();
                            }
                        } else {
                            detailMode = 0;
                            loadPortrait();
                        }
                        subState = 0;
                        return;
                    }
                    // Left steps down and wraps from 0 to party.members.length, with no refresh on the
                    // wrap.
                    if (detailMode > 0) {
                        detailMode--;
                        loadPortrait();
                    } else {
                        detailMode = party.members.length;
                    }
                    subState = 0;
                    return;
                }
                if (cellCursor < party.items.length - 1) {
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
     * tile's pixel position: with a width of 240 and a tile at x 500, cameraX is 380 and cameraTargetX is
     * 500.
     */
    private void moveHeroTo(int mapNumber, int column, int row) {
        loadMap(mapNumber, true);
        cameraX = tileCenterX(column, row) - (screenWidth >> 1);
        cameraY = rowCenterY(row) - (screenHeight >> 1);
        cameraTargetX = cameraX + (screenWidth >> 1);
        cameraTargetY = cameraY + (screenHeight >> 1);
        party.move(cameraTargetX, cameraTargetY, true, this);
        wipeWaitCount = 0;
        updateCamera();
        // Each move onto a map within the dungeon entry's range of the teleport table uses up one
        // of dungeonCount.
        if (mapNumber >= GameConfig.teleportTable[GameConfig.dungeonIndex][0]
                && mapNumber <= GameConfig.teleportTable[GameConfig.dungeonIndex][1]) {
            dungeonCount--;
        }
        // Events are rebuilt for the new map and then refreshed against the current flags.
        if (mapReady) {
            activateReadyEvents();
            startEvent();
        }
    }

    /**
     * On the fire key, previews the experience before endBattle adds it. It raises the level
     * repeatedly while the hero is below 128 and exp plus the gain reaches the threshold, and
     * effect 14 doubles the gain here just as in endBattle. If a level was gained, this press only
     * marks the result; the next press moves on to subState 24.
     */
    private void checkLevelUp() {
        if (keyCode == Canvas.KEY_NUM5 || keyCode == KEY_FIRE || keyCode == KEY_SOFT_LEFT) {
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
        party.hero.maxHp = DataManager.levelTable[level - 1][1];
        party.hero.attack = DataManager.levelTable[level - 1][2];
        party.hero.agility = DataManager.levelTable[level - 1][3];
        party.hero.expValue = DataManager.levelTable[level - 1][0];
        party.hero.hp = DataManager.levelTable[level - 1][1];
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
                if (effectSprites[index] != null && effectSprites[index].visible && !effectSprites[index].finished) {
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
        if (battleEnemyIds[0] != -1 && battleEnemyIds[0] == 40) {
            party.hero.hp = party.hero.maxHp;
        }
        for (byte index = 0; index < heroImageIds.length; index++) {
            if (heroImageIds[index] != -1) {
                ScreenEffects.images[heroImageIds[index]] = null;
            }
            playerSprites[index] = null;
            heroes[index] = null;
        }
        // effectSprites shares the enemy indexing, so it is cleared in this loop.
        for (byte index = 0; index < battleEnemyIds.length; index++) {
            effectSprites[index] = null;
            if (battleEnemyIds[index] != -1) {
                ScreenEffects.images[battleEnemyIds[index]] = null;
            }
            enemySprites[index] = null;
            enemyStats[index] = null;
        }
        playerSprites = null;
        enemySprites = null;
        heroes = null;
        enemyStats = null;
        effectSprites = null;
        ScreenEffects.images[GameConfig.battleImageIndex] = null;
        hpBarImage = null;
        chargeBarImage = null;
        iconImages[0] = null;
        iconImages[1] = null;
        iconImages[2] = null;
        iconImages = null;
        missImage = null;
        battleStarted = false;
        hasItemSkills = false;
        escapeBlocked = false;
        loadMap(returnMap, false);
        // The outcome flag is written before activateReadyEvents, so the rebuilt events already see the
        // result.
        if (scriptedBattle) {
            scriptedBattle = false;
            continueAfterDefeat = false;
            // mode 0 sets the flag on a win, mode 1 on a loss
            if (battleFlagMode == 0 && party.hero.hp > 0) {
                flags[battleFlagIndex] = 1;
            } else if (battleFlagMode == 1 && party.hero.hp <= 0) {
                flags[battleFlagIndex] = 1;
            }
            mapEvents.removeAllElements();
            activateReadyEvents();
        }
        hintSprite.setAnimation(GameConfig.itemAnimId);
        message = "\u9053\u5177";
        hintSprite.setTarget((screenWidth >> 1) - 15, screenHeight - 5);
        setState((byte) 4);
        startEvent();
    }

    /**
     * Checks the hero first; a dead hero ends the battle as a loss, and the enemies are not
     * examined. Each dead enemy adds its experience and gold, is removed from both arrays, and
     * starts its effect sprite, which checkBattleOver waits on. subState 3 follows either way.
     */
    private void resolveDeaths() {
        battleTurn = 0;
        if (heroes[0].hp <= 0) {
            playerSprites[0].setAnimation(GameConfig.deathAction);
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
                    effectSprites[index].visible = true;
                    battleTurn++;
                }
            }
            if (battleTurn == GameConfig.comboTarget) {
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
        ScreenEffects.loadResource(GameConfig.commonDir + "/126.dat", 126);
        if (ScreenEffects.images[126] == null) {
            ScreenEffects.images[126] = loadImage(GameConfig.commonDir + "/126");
        }
        if (ScreenEffects.images[127] == null) {
            ScreenEffects.images[127] = loadImage(GameConfig.commonDir + "/127");
        }
        party = null;
        party = new GameState();
        party.player = null;
        party.player = new Sprite(126, 126);
        party.hero.name = "\u963f\u96f7\u514b";
    }

    /*
     * A Canvas that runs both a map scene and a turn-based battle. On the map, initScene and exitScene
     * drive the party through GameState.move, and updateMonsters makes map sprites wander at random.
     * In battle, attackTarget picks the acting unit from activeSide and hands it to applySkill, which
     * writes the result into the target's damage field and hp. updateAttackPhase steps an eight-tick
     * shake for the group chosen by targetIndex, and loadSkillEffect loads the effect sprite.
     * applyStatusEffects counts down the timed slots that applySkill fills. These methods share
     * activeSide, targetIndex, actionType, animStep and activeEffect, so they must change in step with
     * one another.
     */


	/**
	 * Sets up the map: the player faces type 3 in mode 0 (animation 0, facing right), and the
	 * camera target is the screen centre. For example, cameraX 0 gives x 120 and cameraY 0 gives y
	 * 160. The party then moves there with the true flag, the combo count resets, and the enemy at
	 * startLevel loads.
	 */
	private void initScene() {
		setFacing(3, party.player, 0);
		direction = 3;
		 cameraTargetX = cameraX + (screenWidth >> 1);
		cameraTargetY = cameraY + (screenHeight >> 1);
		party.move(cameraTargetX, cameraTargetY, true, this);
		wipeWaitCount = 0;
		setHeroLevel(startLevel);
		party.hero.name = "阿雷克";
		// Item slot 0 gets a copy of item record 5, and that copy's equipState is set to 1 without changing
		// DataManager.items.
		party.items[0] = DataManager.items[5].copy();
		party.items[0].equipState = 1;
	}

	/**
	 * Nothing happens when there is no player sprite; otherwise its current animation restarts if
	 * it has finished, and the party moves to the same target with the false flag.
	 */
	private void exitScene() {
		if (party.player != null) {
			if (party.player.finished) {
				party.player.setAnimation(party.player.animId);
			}
			party.move(cameraTargetX, cameraTargetY, false, this);
		}
	}

	/**
	 * Only sprites with wanderMode 1 and imageId above 109 wander; every other sprite just loops its
	 * animation whenever it finishes.
	 */
	private void updateMonsters() {
		if (interactiveObjects != null)
			for (byte index = 0; index < interactiveObjects.length; index++) {
				if (interactiveObjects[index].wanderMode == 1) {
					if (interactiveObjects[index].imageId > 109) {
						// A new choice is made only when the current animation has finished and
						// blinkTick is a multiple of 10, which limits how often turns happen.
						if (interactiveObjects[index].finished && blinkTick % 10 == 0) {
							// Even choices only turn the sprite (facing 0 or 2). Odd choices also
							// step diagonally: x is negative when facing left, and y is positive
							// for facing 1 and negative for facing 3.
							int choice = randomInt(8);
							int facing = 0;
							switch (choice) {
							case 0:
								facing = 0;
								interactiveObjects[index].facingLeft = false;
								break;
							case 1:
								facing = 1;
								interactiveObjects[index].facingLeft = false;
								if (canMoveTo(interactiveObjects[index].targetX
										+ cellWidth, interactiveObjects[index].targetY
										+ cellHeight, false))
									interactiveObjects[index]
											.setTarget(
													interactiveObjects[index].targetX
															+ enemyStepX,
													interactiveObjects[index].targetY
															+ enemyStepY);
								break;
							case 2:
								facing = 2;
								interactiveObjects[index].facingLeft = false;
								break;
							case 3:
								facing = 3;
								interactiveObjects[index].facingLeft = false;
								if (canMoveTo(interactiveObjects[index].targetX
										+ cellWidth, interactiveObjects[index].targetY
										- cellHeight, false))
									interactiveObjects[index]
											.setTarget(
													interactiveObjects[index].targetX
															+ enemyStepX,
													interactiveObjects[index].targetY
															- enemyStepY);
								break;
							case 4:
								facing = 0;
								interactiveObjects[index].facingLeft = true;
								break;
							case 5:
								facing = 1;
								interactiveObjects[index].facingLeft = true;
								if (canMoveTo(interactiveObjects[index].targetX
										- cellWidth, interactiveObjects[index].targetY
										+ cellHeight, false))
									interactiveObjects[index]
											.setTarget(
													interactiveObjects[index].targetX
															- enemyStepX,
													interactiveObjects[index].targetY
															+ enemyStepY);
								break;
							case 6:
								facing = 2;
								interactiveObjects[index].facingLeft = true;
								break;
							case 7:
								facing = 3;
								interactiveObjects[index].facingLeft = true;
								if (canMoveTo(interactiveObjects[index].targetX
										- cellWidth, interactiveObjects[index].targetY
										- cellHeight, false))
									interactiveObjects[index]
											.setTarget(
													interactiveObjects[index].targetX
															- enemyStepX,
													interactiveObjects[index].targetY
															- enemyStepY);
								break;
							}

							// The chosen facing doubles as the animation id, so animIds 1 and 3
							// mark a walking sprite in the branch below.
							interactiveObjects[index].setAnimation(facing);
						} else {
							// While a walking animation is still playing, the sprite keeps
							// stepping along the same diagonal, as long as canMoveTo allows the
							// cell ahead.
							switch (interactiveObjects[index].animId) {
							case 1:
								if (interactiveObjects[index].facingLeft) {
									if (canMoveTo(interactiveObjects[index].targetX
											- cellWidth,
											interactiveObjects[index].targetY
													+ cellHeight, false))
										interactiveObjects[index]
												.setTarget(
														interactiveObjects[index].targetX
																- enemyStepX,
														interactiveObjects[index].targetY
																+ enemyStepY);
								} else {
									if (canMoveTo(interactiveObjects[index].targetX
											+ cellWidth,
											interactiveObjects[index].targetY
													+ cellHeight, false))
										interactiveObjects[index]
												.setTarget(
														interactiveObjects[index].targetX
																+ enemyStepX,
														interactiveObjects[index].targetY
																+ enemyStepY);
								}
								break;
							case 3:
								if (interactiveObjects[index].facingLeft) {
									if (canMoveTo(interactiveObjects[index].targetX
											- cellWidth,
											interactiveObjects[index].targetY
													- cellHeight, false))
										interactiveObjects[index]
												.setTarget(
														interactiveObjects[index].targetX
																- enemyStepX,
														interactiveObjects[index].targetY
																- enemyStepY);
								} else {
									if (canMoveTo(interactiveObjects[index].targetX
											+ cellWidth,
											interactiveObjects[index].targetY
													- cellHeight, false))
										interactiveObjects[index]
												.setTarget(
														interactiveObjects[index].targetX
																+ enemyStepX,
														interactiveObjects[index].targetY
																- enemyStepY);
								}
								break;
							}
						}
					}
				} else if (interactiveObjects[index].finished) {
					interactiveObjects[index]
							.setAnimation(interactiveObjects[index].animId);
				}
			}
	}

	/** 设置精灵的朝向和对应动画 */
	private static void setFacing(final int type, Sprite sprite,int mode) {
		int anim = 0;
		switch (type) {
		case 0:
			if (mode == 0)
				anim = 2;
			else
				anim = 3;
			sprite.facingLeft = false;
			break;
		case 1:
			if (mode == 0)
				anim = 0;
			else
				anim = 1;
			sprite.facingLeft = true;
			break;
		case 2:
			if (mode == 0)
				anim = 2;
			else
				anim = 3;
			sprite.facingLeft = true;
			break;
		case 3:
			if (mode == 0)
				anim = 0;
			else
				anim = 1;
			sprite.facingLeft = false;
			break;
		}
		// 设置对应的动画
		if (sprite.animId != anim) {
			sprite.setAnimation(anim);
		}
	}

	/**
	 * 更新所有状态计数，刷新角色属性
	 */
	private static void applyStatusEffects(StateCopy unit) {
		for (byte index = 0; index < unit.statusTimers.length; index++) {
			switch (index + 1) {
			case 1:
				if (unit.statusTimers[index] > 0) {
					unit.statusTimers[index]--;
					// With baseAttack 100: 100 + (15 + 5) = 120.
					unit.currentAttack = unit.baseAttack + (unit.baseAttack * 15 / 100 + 5);
				} else if (unit.statusTimers[index] == 0 && unit.statusTimers[3] == 0
						&& unit.statusTimers[5] == 0 && unit.statusTimers[6] == 0)
					unit.currentAttack = unit.baseAttack;
				break;
			case 2:
				if (unit.statusTimers[index] > 0) {
					unit.statusTimers[index]--;
					// With limit 200: 200 + (40 + 50) = 290.
					unit.currentAgility = unit.agility + (unit.agility * 20 / 100 +50);
				} else if (unit.statusTimers[index] == 0 && unit.statusTimers[4] == 0
						&& unit.statusTimers[6] == 0)
					unit.currentAgility = unit.agility;
				break;
			case 3:
				if (unit.statusTimers[index] > 0) {
					unit.statusTimers[index]--;
					// With baseDefense 50 and defenseBonus 10: 50 + (6 + 2) = 58.
					unit.currentDefense = unit.baseDefense
							+ ((unit.baseDefense + unit.defenseBonus) * 10 / 100 + 2);
				} else if (unit.statusTimers[index] == 0 && unit.statusTimers[6] == 0)
					unit.currentDefense = unit.baseDefense;
				break;
			case 4:
				if (unit.statusTimers[index] > 0) {
					unit.statusTimers[index]--;
					unit.currentAttack = unit.baseAttack - (unit.baseAttack * 15 / 100 + 5);
				} else if (unit.statusTimers[index] == 0 && unit.statusTimers[0] == 0
						&& unit.statusTimers[5] == 0 && unit.statusTimers[6] == 0)
					unit.currentAttack = unit.baseAttack;
				break;
			case 5:
				if (unit.statusTimers[index] > 0) {
					unit.statusTimers[index]--;
					// With limit 200: max(200 - 110, 1) = 90; the floor keeps the value at 1 or
					// more.
					unit.currentAgility = Math.max(unit.agility - (unit.agility * 30 / 100 +50), 1);
				} else if (unit.statusTimers[index] == 0 && unit.statusTimers[1] == 0
						&& unit.statusTimers[6] == 0)
					unit.currentAgility = unit.agility;
				break;

			case 6:
				if (unit.statusTimers[index] > 0) {
					unit.statusTimers[index]--;
					// With baseAttack 100, frailMode gives 100 - (12 << 1) = 76; otherwise the
					// result is 88.
					if (unit.mode == GameConfig.frailMode) {
						unit.currentAttack = unit.baseAttack - ((unit.baseAttack * 10 / 100 + 2) << 1);
					} else {
						unit.currentAttack = unit.baseAttack - (unit.baseAttack * 10 / 100 + 2);
					}
				} else if (unit.statusTimers[index] == 0 && unit.statusTimers[0] == 0
						&& unit.statusTimers[3] == 0 && unit.statusTimers[6] == 0)
					unit.currentAttack = unit.baseAttack;

				break;
			// Slot 6 raises all three stats, so its restore waits until slots 0 to 5 are all zero.
			case 7:
				if (unit.statusTimers[index] > 0) {
					unit.statusTimers[index]--;
					unit.currentAttack = unit.baseAttack
							+ (unit.baseAttack * 10 / 100);
					unit.currentAgility = unit.agility + (unit.agility * 20 / 100);
					unit.currentDefense = unit.baseDefense
							+ (unit.baseDefense * 10 / 100);
				} else if (unit.statusTimers[index] == 0 && unit.statusTimers[0] == 0
						&& unit.statusTimers[1] == 0 && unit.statusTimers[2] == 0
						&& unit.statusTimers[3] == 0 && unit.statusTimers[4] == 0
						&& unit.statusTimers[5] == 0) {
					unit.currentAttack = unit.baseAttack;
					unit.currentAgility = unit.agility;
					unit.currentDefense = unit.baseDefense;
				}
				break;

			// Slots 11 and 20 are never decremented, so a value of -1 from applySkill holds
			// actionGauge at 0 until the slot is cleared.
			case 12:
				if (unit.statusTimers[index] != 0)
					unit.actionGauge = 0;
				break;
			case 13:
				// Slots 12 and 18 hold the gauge at 0 only while their countdown lasts.
				if (unit.statusTimers[index] > 0) {
					unit.statusTimers[index]--;
					unit.actionGauge = 0;
				}
				break;
			case 19:
				if (unit.statusTimers[index] > 0) {
					unit.statusTimers[index]--;
					unit.actionGauge = 0;
				}
				break;
			case 21:
				if (unit.statusTimers[index] != 0)
					unit.actionGauge = 0;
				break;
			}
		}
	}

	/**
	 * Positive index is damage, negative index is healing, and -30000 marks a miss. At the end the
	 * result is subtracted from hp, and callers reset damage to 0 after the animation.
	 */
	private void applySkill(StateCopy target, StateCopy user) {
		// 对目标结算技能效果
		switch (actionType) {
		case 0:
			int attackPower = user.currentAttack
					+ user.attackBonus ; 
			int defenseValue = target.currentDefense
					+ target.defenseBonus ;
			// Each added term is 1 only when randomInt returns 10 or more, so the base is 8 to 10.
			int damageBase = 8 + randomInt(11) * 10 / 100
					+ randomInt(11) * 10 / 100;
			// The difference times 5, then divided by 10 and rounded up. For example, attack 30
			// against defense 17 gives 65, then 7, then max(7 * 8 / 10, 1) = 5. A negative
			// difference falls to the floor of 1.
			int scaled = (attackPower - defenseValue) * 10 >> 1;
			int rounded = (scaled % 10 > 0 ? scaled + 10 : scaled) / 10;
			target.damage = Math.max(rounded * damageBase / 10, 1);
			if (target.statusTimers[2] > 0) {
				// Cuts damage to three quarters, and only when the target's slot 2 is active and
				// the user is in guardedMode.
				if (user.mode == GameConfig.guardedMode)
					target.damage = Math.max(target.damage * 3 / 4, 1);
			}
			// The miss chance itself is random: a roll under 100 is compared with a threshold of 0
			// to 19, so a miss becomes more likely when that threshold rolls high.
			int hitRoll = randomInt(20);
			if (randomInt(100) < hitRoll)
				target.damage = -30000;
			// Only real damage plays the hit sprite and sets hitShown.
			if (target.damage > 0) {
				hitSprite.setAnimation(0);
				hitShown = true;
			}
			break;
		case 1:
			// Cases 1 to 7 start the countdown in slot n - 1 that applyStatusEffects consumes.
			target.statusTimers[actionType - 1] = 300;
			break;
		case 2:
			target.statusTimers[actionType - 1] = 300;
			break;
		case 3:
			target.statusTimers[actionType - 1] = 300;
			break;
		case 4:
			target.statusTimers[actionType - 1] = 300;
			break;
		case 5:
			target.statusTimers[actionType - 1] = 300;
			break;
		case 6:
			target.statusTimers[actionType - 1] = 300;
			break;
		case 7:
			target.statusTimers[actionType - 1] = 400;
			break;
		case 8:
			// Heals 20 percent of battleMaxHp (battleMaxHp 150 gives 30). Effect 13 doubles this, but only for
			// heroes[0].
			target.damage = -Math.max((target.battleMaxHp << 1) / 10, 1);
			if (target == heroes[0] && hasEffect(13)) {
				target.damage <<= 1;
			}
			break;
		case 9:
			// Clears the raising slots 0, 1, 2 and 6, while case 10 clears the lowering slots 3, 4
			// and 5.
			target.statusTimers[0] = 0;
			target.statusTimers[1] = 0;
			target.statusTimers[2] = 0;
			target.statusTimers[6] = 0;
			break;
		case 10:
			target.statusTimers[3] = 0;
			target.statusTimers[4] = 0;
			target.statusTimers[5] = 0;
			break;
		case 11:
			// Damage of hp - 1 leaves the target at exactly 1 hp.
			target.damage = target.hp - 1;
			break;
		case 12:
			target.statusTimers[11] = -1;
			break;
		case 13:
			// Sizes 40 and 20 give 10 * (5 + 4) = 90 ticks; effect 9 makes heroes[0] immune.
			target.statusTimers[12] = 10 * (5 + (user.level - target.level) / 5);
			if (target == heroes[0] && hasEffect(9))
				target.statusTimers[12] = 0;
			break;
		case 14:
			target.damage = Math.max((user.currentAttack << 2) / 10, 1);
			if (target.statusTimers[2] > 0) {
				target.damage >>= 1;
			}
			break;
		case 15:
			target.damage = Math.max(user.currentAttack * 3 / 10, 1);
			if (target.statusTimers[2] > 0) {
				target.damage >>= 1;
			}
			break;
		case 16:
			target.actionGauge = 0;
			break;
		case 17:
			target.damage = Math.max((user.currentAttack << 1) / 10, 1);
			break;
		case 18:
			target.damage = Math.max(user.currentAttack * 3 / 10, 1);
			break;
		case 19:
			// Size 40 gives a 12 percent chance and lasts 50 * (3 - 1) = 100 ticks.
			if (randomInt(100) < 10 + 100 / target.level) {
				target.statusTimers[18] = 50 * (3 - target.level / 40);
			}
			break;
		case 20:
			if (target.immunity == 0) {
				// Acts only on targets with immunity 0: deals 5 percent of attack plus 5, and halves
				// the action gauge.
				target.damage = Math.max(user.currentAttack * 5 / 100 + 5, 1);
				target.actionGauge >>= 1;
			}
			break;
		case 21:
			target.statusTimers[20] = -1;
			break;
		case 22:
			target.damage = Math.max(user.currentAttack / 10, 1);
			break;
		case 23:
			target.damage = -Math.max(target.battleMaxHp * 3 / 10, 1);
			break;
		case 24:
			target.damage = Math.max(1, target.hp / 3);
			break;
		case 25:
			target.damage = Math.max(1, target.hp >> 1);
			break;
		case 26:
			target.damage = Math.max(user.currentAttack * 12 / 10, 1);
			break;
		default:
		}

		// A miss leaves hp alone; otherwise hp is clamped to the range 0 to battleMaxHp, so healing
		// cannot go past battleMaxHp.
		if (target.damage != -30000)
			target.hp = Math.min(Math.max(target.hp - target.damage, 0),
					target.battleMaxHp);
	}

	/**
	 * The acting unit is the user: a hero side (0 to 2) uses that hero's stats, an enemy side its
	 * own entry.
	 */
	private void attackTarget(StateCopy target) {
		switch (activeSide) {
		case 0:
		case 1:
		case 2:
			applySkill(target, heroes[activeSide]);
			break;
		case 3:
		case 4:
		case 5:
			applySkill(target, enemyStats[activeSide - 3]);
			break;
		}
	}

	private void updateAttackPhase() {
		// Each branch applies the skill once at the start, then waits for the animation and the
		// effect before clearing index and calling resolveDeaths.
		switch (targetIndex) {
		case 0:
			// Hero 0 reacts with its own animation instead of shaking. animId 0 means the hit has
			// not been applied yet, and the reaction chosen depends on which side attacked.
			if (playerSprites[0].animId == 0) {
				if (activeSide < 3) {
					attackTarget(heroes[0]);
					playerSprites[0].setAnimation(GameConfig.byAllyAnim);

				} else {
					attackTarget(heroes[0]);
					playerSprites[0].setAnimation(GameConfig.byEnemyAnim);
				}
				loadSkillEffect(GameConfig.heroPositions[0][0], GameConfig.heroPositions[0][1]);
				if (activeEffect != null && activeEffect.finished)
					activeEffect.setAnimation(activeEffect.animId);
			} else if (animStep < 8) {
				animStep++;
				return;
			} else if (playerSprites[0].finished && animStep == 8
					&& ((activeEffect != null && activeEffect.finished) || activeEffect == null)) {
				activeEffect = null;
				animStep = 0;
				playerSprites[0].setAnimation(0);
				heroes[0].damage = 0;
				resolveDeaths();
			}
			break;
		case 1:
		case 2:
			if (animStep < 8) {
				// Alternating x by 2 pixels on every step makes the target shake for eight ticks.
				if (animStep % 2 == 0)
					playerSprites[targetIndex].setTarget(
							GameConfig.heroPositions[targetIndex][0],
							GameConfig.heroPositions[targetIndex][1]);
				else
					playerSprites[targetIndex].setTarget(
							GameConfig.heroPositions[targetIndex][0] + 2,
							GameConfig.heroPositions[targetIndex][1]);

				if (animStep == 0) {
					attackTarget(heroes[targetIndex]);
					loadSkillEffect(GameConfig.heroPositions[targetIndex][0],
							GameConfig.heroPositions[targetIndex][1]);
				}
				animStep++;
				// An effect that has already finished right after the first step is restarted so
				// it gets played.
				if (activeEffect != null && activeEffect.finished
						&& animStep == 1)
					activeEffect.setAnimation(activeEffect.animId);
			} else if ((activeEffect != null && activeEffect.finished)
					|| activeEffect == null) {
				activeEffect = null;
				playerSprites[targetIndex].setTarget(GameConfig.heroPositions[targetIndex][0],
						GameConfig.heroPositions[targetIndex][1]);
				animStep = 0;
				heroes[targetIndex].damage = 0;
				resolveDeaths();
			}
			break;
		case 3:
		case 4:
		case 5:
			if (animStep < 8) {
				if (animStep % 2 == 0)
					enemySprites[targetIndex - 3].setTarget(GameConfig.enemySlotPositions[targetIndex - 3][0],
							GameConfig.enemySlotPositions[targetIndex - 3][1]);
				else
					enemySprites[targetIndex - 3].setTarget(GameConfig.enemySlotPositions[targetIndex - 3][0] + 2,
							GameConfig.enemySlotPositions[targetIndex - 3][1]);

				if (animStep == 0) {
					attackTarget(enemyStats[targetIndex - 3]);
					loadSkillEffect(GameConfig.enemySlotPositions[targetIndex - 3][0],
							GameConfig.enemySlotPositions[targetIndex - 3][1]);
				}
				animStep++;
				if (activeEffect != null && activeEffect.finished
						&& animStep == 1)
					activeEffect.setAnimation(activeEffect.animId);
			} else if ((activeEffect != null && activeEffect.finished)
					|| activeEffect == null) {
				activeEffect = null;
				enemySprites[targetIndex - 3].setTarget(GameConfig.enemySlotPositions[targetIndex - 3][0],
						GameConfig.enemySlotPositions[targetIndex - 3][1]);
				animStep = 0;
				enemyStats[targetIndex - 3].damage = 0;
				resolveDeaths();
			}
			break;
		case 6:
			if (animStep < 8) {
				for (byte index = 0; index < playerSprites.length; index++) {
					if (playerSprites[index] != null) {
						if (animStep % 2 == 0)
							playerSprites[index].setTarget(GameConfig.heroPositions[index][0],
									GameConfig.heroPositions[index][1]);
						else
							playerSprites[index].setTarget(
									GameConfig.heroPositions[index][0] + 2,
									GameConfig.heroPositions[index][1]);
						if (animStep == 0) {
							attackTarget(heroes[index]);
						}

						// Only heroes[0].damage survives until the end of the animation; the other
						// heroes' results are cleared at once.
						if (index != 0)
							heroes[index].damage = 0;
					}
				}

				// The shared effect is drawn once, at hero 0's home position.
				if (animStep == 0)
					loadSkillEffect(GameConfig.heroPositions[0][0], GameConfig.heroPositions[0][1]);
				if (actionType == 20)
					if (animStep % 2 == 0)
						battleShakeY = 4;
					else
						battleShakeY = 0;
				animStep++;
			} else {
				battleShakeY = 0;
				if ((activeEffect != null && activeEffect.finished)
						|| activeEffect == null) {
					activeEffect = null;
					for (byte index = 0; index < playerSprites.length; index++) {
						if (playerSprites[index] != null) {
							playerSprites[index].setTarget(GameConfig.heroPositions[index][0],
									GameConfig.heroPositions[index][1]);
							heroes[index].damage = 0;
						}
					}
					animStep = 0;
					resolveDeaths();
				}
			}
			break;
		case 7:
			if (animStep < 8) {
				for (byte index = 0; index < enemySprites.length; index++) {
					// Enemy slots need both a sprite and stats, so empty slots are skipped
					// throughout.
					if (enemySprites[index] != null && enemyStats[index] != null) {
						if (animStep % 2 == 0)
							enemySprites[index].setTarget(GameConfig.enemySlotPositions[index][0],
									GameConfig.enemySlotPositions[index][1]);
						else
							enemySprites[index].setTarget(GameConfig.enemySlotPositions[index][0] + 2,
									GameConfig.enemySlotPositions[index][1]);

						if (animStep == 0) {
							attackTarget(enemyStats[index]);
						}
					}
				}

				// The shared effect is placed at enemy slot 0's position, even when that slot is
				// empty.
				if (animStep == 0)
					loadSkillEffect(GameConfig.enemySlotPositions[0][0], GameConfig.enemySlotPositions[0][1]);
				if (actionType == 20)
					if (animStep % 2 == 0)
						battleShakeY = 4;
					else
						battleShakeY = 0;
				animStep++;
			} else {
				battleShakeY = 0;
				if ((activeEffect != null && activeEffect.finished)
						|| activeEffect == null) {
					activeEffect = null;
					for (byte index = 0; index < enemySprites.length; index++) {
						if (enemySprites[index] != null && enemyStats[index] != null) {
							enemySprites[index].setTarget(GameConfig.enemySlotPositions[index][0],
									GameConfig.enemySlotPositions[index][1]);
							enemyStats[index].damage = 0;
						}
					}
					animStep = 0;
					resolveDeaths();
				}
			}
			break;
		}
	}

	/**
	 * Image slots 46 to 70 are released first, so only the newest effect's images stay loaded. The
	 * plain attack, or a skill mapped to -1, leaves activeEffect null.
	 */
	private void loadSkillEffect(int targetX, int targetY) {
		activeEffect = null;
		for (byte index = 46; index < 71; index++) {
			ScreenEffects.images[index] = null;
		}

		if (actionType > 0) {
			if (GameConfig.skillEffects[actionType - 1] != -1) {

				// Effect 59 builds its sprite with type 14 and plays animation 1 for skill 14;
				// every other effect uses actionType as the type and plays animation 0.
				if (GameConfig.skillEffects[actionType - 1] == 59) {
					ScreenEffects.images[GameConfig.skillEffects[actionType - 1]] = loadImage(GameConfig.effectFolder + "/"
							+ GameConfig.skillEffects[actionType - 1]);
					ScreenEffects.loadResource(GameConfig.effectFolder + "/"
							+ GameConfig.skillEffects[actionType - 1] + ".dat",
							GameConfig.skillEffects[actionType - 1]);
					activeEffect = new Sprite(14, GameConfig.skillEffects[actionType - 1]);
					activeEffect.setTarget(targetX, targetY);
					if (actionType == 14)
						activeEffect.setAnimation(1);
					else
						activeEffect.setAnimation(0);
				} else {
					ScreenEffects.images[GameConfig.skillEffects[actionType - 1]] = loadImage(GameConfig.effectFolder + "/"
							+ GameConfig.skillEffects[actionType - 1]);
					ScreenEffects.loadResource(GameConfig.effectFolder + "/"
							+ GameConfig.skillEffects[actionType - 1] + ".dat",
							GameConfig.skillEffects[actionType - 1]);
					activeEffect = new Sprite(actionType, GameConfig.skillEffects[actionType - 1]);
					activeEffect.setAnimation(0);
					activeEffect.setTarget(targetX, targetY);
				}
			}
		}
	}
 

	/**
	 * Idle means the move has not started, so the sprite is sent to actionTargetPos. When that animation
	 * finishes, the sprite returns home, goes idle and sets subState to 2.
	 */
	private void updateMoveAnimation() {

		switch (activeSide) {
		case 0:
		case 1:
		case 2:
			if (playerSprites[activeSide].animId == 0) {
				playerSprites[activeSide].setTarget(
						actionTargetPos[0], actionTargetPos[1]);
				playerSprites[activeSide].setAnimation(actionAnimation);
			} else if (playerSprites[activeSide].finished) {
				playerSprites[activeSide].setTarget(
						GameConfig.heroPositions[activeSide][0],
						GameConfig.heroPositions[activeSide][1]);
				playerSprites[activeSide].setAnimation(0);
				subState = 2;
			}
			break;
		case 3:
		case 4:
		case 5:
			if (enemySprites[activeSide - 3].animId == 0) {
				enemySprites[activeSide - 3].setTarget(actionTargetPos[0],
						actionTargetPos[1]);
				enemySprites[activeSide - 3].setAnimation(actionAnimation);
			} else if (enemySprites[activeSide - 3].finished) {
				enemySprites[activeSide - 3].setTarget(
						GameConfig.enemySlotPositions[activeSide - 3][0],
						GameConfig.enemySlotPositions[activeSide - 3][1]);
				enemySprites[activeSide - 3].setAnimation(0);
				subState = 2;
			}
			break;
		}
	}

	/**
	 * slot is 1-based, so slot 1 tests statusTimers[0]. Returns the first non-null unit whose slot is
	 * zero, or -1 if there is none.
	 */
	static private int findIdleIndex(StateCopy[] units, int slot) {
		byte found = -1;
		for (byte index = 0; index < units.length; index++) {
			if (units[index] != null && units[index].statusTimers[slot - 1] == 0) {
				found = index;
				break;
			}
		}
		return found;
	}

	/**
	 * Keeps the first unit on a tie. Returns 0 when no unit has hp above 0, even if units[0] is
	 * null.
	 */
	static private int findStrongestIndex(StateCopy[] units) {
		byte best = 0;
		int bestValue = 0;
		for (byte index = 0; index < units.length; index++) {
			if (units[index] != null && units[index].hp > bestValue) {
				bestValue = units[index].hp;
				best = index;
			}
		}
		return best;
	}

	/**
	 * A best value of 0 counts as no pick yet, so a unit at 0 hp is replaced by the next non-null
	 * unit. For example, hp values [0, 50, 30] give index 2.
	 */
	static private int findWeakestIndex(StateCopy[] units) {
		byte best = 0;
		int bestValue = 0;
		for (byte index = 0; index < units.length; index++) {
			if (units[index] != null
					&& (bestValue == 0 || units[index].hp < bestValue)) {
				bestValue = units[index].hp;
				best = index;
			}
		}
		return best;
	}

	/**
	 * Skill 2 needs at least one of statusTimers 0 to 2 to be nonzero. Skill 3 needs hp at or below a
	 * quarter of battleMaxHp (battleMaxHp 200 allows up to 50). Every other skill is always allowed.
	 */
	static private boolean canUseSkill(int skill, StateCopy unit) {
		boolean valid = true;
		switch (skill) {
		case 2:
			if (unit.statusTimers[0] == 0 && unit.statusTimers[1] == 0 && unit.statusTimers[2] == 0)
				valid = false;
			break;
		case 3:
			int hp = unit.hp;
			if (hp > unit.battleMaxHp >> 2)
				valid = false;
			break;
		}
		return valid;
	}


    /*
     * Runs battle turns, asset loading, key input and music for a MIDP game canvas, with all methods
     * sharing its instance fields. In battle, each unit's actionGauge gauge is raised toward barMaxValue by
     * the two gauge updates, and selectReadyUnit then takes the first unit whose gauge is full.
     * For a full enemy it rolls that enemy's skill table through tryAction, which sets targetIndex and
     * actionType. Asset loaders fill the shared ScreenEffects image and resource tables by index, and
     * MIDI players are cached per track index together with their volume controls and stale flags.
     */

	// Chooses a target for the given skill type used from the given slot; false if it can't be used.
	private boolean tryAction(int type, int slot, int skill) {
		// Each case handles one skill type. Slot 0 is the lead hero, slots 1 and 2 the other
		// heroes, and 3 and up an enemy at enemyStats index slot minus 3. A case either sets
		// targetIndex and actionType and returns true, or breaks and returns false.
		switch (type) {
		default:
			break;

		case 4:
		case 5:
		case 6:
			// A hero in slot 1 or 2 aims at the enemy chosen by findStrongestIndex; the result
			// still depends on canUseSkill for that enemy.
			if (slot == 1 || slot == 2) {
				targetIndex = findStrongestIndex(enemyStats) + 3;
				actionType = type;
				return canUseSkill(skill, enemyStats[targetIndex - 3]);
			} 
			// An enemy uses these types on the lead hero only while that hero's status counter for
			// the type, statusTimers[type - 1], is zero, so the same status is not stacked.
			if (slot >= 3 && heroes[0].statusTimers[type - 1] == 0) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			break;

		case 12:
			// Tries the hero in slot 1 first and then slot 2; a slot that is null or already
			// carries status 11 is skipped.
			if (slot >= 3)
				if (heroes[1] != null && heroes[1].statusTimers[11] == 0) {
					targetIndex = 1;
					actionType = type;
					return true;
				} else if (heroes[2] != null && heroes[2].statusTimers[11] == 0) {
					targetIndex = 2;
					actionType = type;
					return true;
				}
			break;

		case 13:
			if (slot >= 3 && heroes[0].statusTimers[12] == 0) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			break;

		case 9:
			if (slot == 1 || slot == 2) {
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			if (slot >= 3 && canUseSkill(skill, heroes[0])) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			break;

		case 20:
			if (slot == 0) {
				// beginPhase is called before targetIndex is set, so for the lead hero this case
				// overwrites the target that beginPhase chose.
				beginPhase(1);
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			if (slot == 1 || slot == 2) {
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			if (slot >= 3) {
				targetIndex = 6;
				actionType = type;
				return true;
			} 
			break;

		case 21:
			if (slot >= 3) {
				if (heroes[0].statusTimers[20] == 0) {
					targetIndex = 0;
					actionType = type;
					return true;
				} 
				break;
			} else if (slot == 0) {
				beginPhase(0);
				actionType = type;
				return true;
			} 
			// findIdleIndex result plus 3 is at least 3 only when it returns 0 or more, so a
			// negative result falls through to false even though actionType is already set.
			targetIndex = findIdleIndex(enemyStats, 21) + 3;
			actionType = type;
			if (targetIndex >= 3)
				return true;
			break;

		case 22:
			if (slot == 0) {
				beginPhase(1);
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			if (slot == 1 || slot == 2) {
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			if (slot >= 3) {
				targetIndex = 6;
				actionType = type;
				return true;
			} 
			break;

		case 1:
		case 2:
		case 3:
		case 7:
			if (slot == 1 || slot == 2) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			// Here the enemy checks its own status counter, not the hero's, and then targets the
			// strongest enemy. For example, an enemy in slot 4 reads enemyStats[1].statusTimers[type -
			// 1].
			if (slot >= 3 && enemyStats[slot - 3].statusTimers[type - 1] == 0) {
				targetIndex = findStrongestIndex(enemyStats) + 3;
				actionType = type;
				return true;
			} 
			break;

		case 19:
			if (slot >= 3) {
				if (heroes[0].statusTimers[18] == 0) {
					targetIndex = 0;
					actionType = type;
					return true;
				} 
				break;
			} else if (slot == 0) {
				beginPhase(0);
				actionType = type;
				return true;
			} 
			targetIndex = findIdleIndex(enemyStats, 19) + 3;
			actionType = type;
			if (targetIndex >= 3)
				return true;
			break;

		case 17:
			if (slot == 0) {
				beginPhase(0);
				actionType = type;
				return true;
			} 
			if (slot == 1 || slot == 2) {
				targetIndex = findWeakestIndex(enemyStats) + 3;
				actionType = type;
				return canUseSkill(skill, enemyStats[targetIndex - 3]);
			}
			if (slot >= 3 && canUseSkill(skill, heroes[0])) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			break;

		case 18:
			if (slot == 0) {
				beginPhase(0);
				actionType = type;
				return true;
			} 
			if (slot == 1 || slot == 2) {
				targetIndex = findWeakestIndex(enemyStats) + 3;
				actionType = type;
				return canUseSkill(skill, enemyStats[targetIndex - 3]);
			}
			if (slot >= 3 && canUseSkill(skill, heroes[0])) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			break;

		case 23:
			if (slot == 0) {
				beginPhase(1);
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			if (slot == 1 || slot == 2) {
				if (canUseSkill(skill, heroes[0])) {
					targetIndex = 0;
					actionType = type;
					return true;
				} 
			} else if (slot >= 3) {
				targetIndex = findWeakestIndex(enemyStats) + 3;
				actionType = type;
				return canUseSkill(skill, enemyStats[targetIndex - 3]);
			} 
			break;

		case 25:
			if (slot == 0) {
				beginPhase(0);
				actionType = type;
				return true;
			} 
			if (slot == 1 || slot == 2) {
				targetIndex = findWeakestIndex(enemyStats) + 3;
				actionType = type;
				return canUseSkill(skill, enemyStats[targetIndex - 3]);
			}
			if (slot >= 3 && canUseSkill(skill, heroes[0])) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			break;

		case 24:
			if (slot == 0) {
				beginPhase(1);
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			if (slot == 1 || slot == 2) {
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			if (slot >= 3 && canUseSkill(skill, heroes[0])) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			break;

		case 16:
			if (slot == 0) {
				beginPhase(1);
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			if (slot == 1 || slot == 2) {
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			if (slot >= 3) {
				targetIndex = 6;
				actionType = type;
				return true;
			} 
			break;

		case 15:
			if (slot == 0) {
				beginPhase(1);
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			if (slot == 1 || slot == 2) {
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			if (slot >= 3 && canUseSkill(skill, heroes[0])) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			break;

		case 14:
			if (slot == 0) {
				beginPhase(0);
				actionType = type;
				return true;
			} 
			// Slot 0 already returned above, so only slots 1 and 2 reach this branch.
			if (slot == 0 || slot == 1 || slot == 2) {
				targetIndex = findWeakestIndex(enemyStats) + 3;
				actionType = type;
				return canUseSkill(skill, enemyStats[targetIndex - 3]);
			}
			
			if (slot >= 3 && canUseSkill(skill, heroes[0])) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			break;

		case 8:
			if (slot == 1 || slot == 2) {
				if (canUseSkill(skill, heroes[0])) {
					targetIndex = 0;
					actionType = type;
					return true;
				} 
			} else if (slot >= 3) {
				targetIndex = findWeakestIndex(enemyStats) + 3;
				actionType = type;
				if (canUseSkill(skill, enemyStats[targetIndex - 3]))
					return true;
			} 
			break;

		case 10:
			if (slot == 1 || slot == 2) {
				// Hero slots 1 and 2 can use type 10 only while the lead hero carries any of
				// statuses 4, 5 or 6, counters statusTimers[3] to statusTimers[5].
				if (heroes[0].statusTimers[3] > 0 || heroes[0].statusTimers[4] > 0 || heroes[0].statusTimers[5] > 0) {
					targetIndex = 0;
					actionType = type;
					return true;
				} 
			} else if (slot >= 3) {
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			break;

		case 11:
			if (slot == 1 || slot == 2) {
				targetIndex = findStrongestIndex(enemyStats) + 3;
				actionType = type;
				return canUseSkill(skill, enemyStats[targetIndex - 3]);
			} 
			if (slot >= 3 && canUseSkill(skill, heroes[0])) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			break;

		case 26:
			if (slot == 1 || slot == 2) {
				targetIndex = findWeakestIndex(enemyStats) + 3;
				actionType = type;
				return canUseSkill(skill, enemyStats[targetIndex - 3]);
			} 
			if (slot >= 3 && canUseSkill(skill, heroes[0])) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			break;
		}
		return false;
	}
	
	/**
	 * Opens the hero command phase and places the selection on the first enemy that has both stats
	 * and a sprite. With no such enemy, selectedIndex keeps its old value.
	 */
	private void resetTurn() {
		subState = 5;
		for (byte index = 0; index < enemyStats.length; index++) {
			if (enemyStats[index] != null && enemySprites[index] != null) {
				selectedIndex = index;
				break;
			} 
		} 
		actionAnimation = GameConfig.HERO_ATTACK_ACTION;
		activeSide = 0;
		actionType = 0;
	}
	
	/**
	 * Mode 0 starts target selection on the weakest enemy. Mode 1 saves the lead hero's sprite
	 * position for the action. Both empty the lead hero's gauge so the hero waits for a full
	 * refill.
	 */
	private void beginPhase(int mode) {
		if (mode == 0) {
			subState = 4;
			selectedIndex = findWeakestIndex(enemyStats);
			heroes[0].actionGauge = 0;
			actionAnimation = GameConfig.HERO_SKILL_ACTION;
			activeSide = 0;
		} else {
			heroes[0].actionGauge = 0;
			actionTargetPos[0] = playerSprites[0].targetX;
			actionTargetPos[1] = playerSprites[0].targetY;
			actionAnimation = GameConfig.HERO_SKILL_ACTION;
			activeSide = 0;
			subState = 1;
		} 
	}
	
	/**
	 * Priority goes to the lead hero, then UP_SLOT, then BACK_SLOT, then enemies in index order.
	 * Only the first unit with a full gauge acts on each call; the rest wait for later calls.
	 */
	private void selectReadyUnit() {
		if (heroes[0].actionGauge == GameConfig.barMaxValue) {
			activeSide = 0;
			selectedIndex = 0;
			// Clears the held key so a press from before the turn is not read as the hero's first
			// command.
			keyCode = 0;
			if (cleared) {
				// With cleared set, actionCost picks the follow-up: 0 goes to sub-phase 14 and
				// advances tutorialStep, COST_STEP goes to 13 and resets it, and anything else
				// falls back to the normal phase 18.
				if (actionCost == 0) {
					cleared = false;
					subState = 14;
					tutorialStep = tutorialStep + 1;
				} else if (actionCost == GameConfig.COST_STEP) {
					cleared = false;
					subState = 13;
					tutorialStep = 0;
				} else {
					subState = 18;
				} 
			} else {
				subState = 18;
			} 
			return;
		} 
		if (heroes[GameConfig.UP_SLOT] != null && heroes[GameConfig.UP_SLOT].actionGauge == GameConfig.barMaxValue) {
			activeSide = 1;
			selectedIndex = 1;
			if (cleared) {
				if (actionCost == GameConfig.COST_LIMIT) {
					cleared = false;
					subState = 15;
					tutorialStep = 0;
				} else {
					subState = 18;
				} 
			} else {
				subState = 18;
			} 
			return;
		} 
		if (heroes[GameConfig.BACK_SLOT] != null && heroes[GameConfig.BACK_SLOT].actionGauge == GameConfig.barMaxValue) {
			activeSide = 2;
			selectedIndex = 1;
			if (cleared) {
				if (actionCost == GameConfig.COST_LIMIT) {
					cleared = false;
					subState = 15;
					tutorialStep = 0;
				} else {
					subState = 18;
				} 
			} else {
				subState = 18;
			} 
			return;
		} 
		// An enemy with a full gauge rolls through its skill table to pick an action.
		for (byte index = 0; index < GameConfig.SLOT_COUNT; index++) {
			if (enemySprites[index] != null && enemyStats[index] != null && enemyStats[index].actionGauge == GameConfig.barMaxValue) {
				subState = 1;
				enemyStats[index].actionGauge = 0;
				activeSide = index + 3;
				StateCopy enemy = enemyStats[activeSide - 3];
				int side = activeSide;
				boolean found = false;
				if (enemy.skillIds != null)
					for (byte i = 0; i < enemy.skillIds.length; i++) {
						if (enemy.skillIds[i] > 0) {
							// The roll is compared with data[i] as a percent chance, so an entry
							// with data 30 passes only when randomInt(100) returns less than 30.
							// An entry that passes but fails tryAction moves on to the next entry.
							if (randomInt(100) < enemy.skillChances[i]) {
								if (tryAction(enemy.skillIds[i], side, enemy.skillArgs[i])) {
									found = true;
									break;
								}
								continue;
							} 
							continue;
						} 
						if (side >= 3) {
							targetIndex = 0;
							actionType = 0;
							break;
						} 
					}  
				// When no entry produced an action, the enemy falls back to a plain move at the
				// lead hero. This also clears any actionType that a failed tryAction had already
				// set.
				if (!found && side >= 3) {
					targetIndex = 0;
					actionType = 0;
				} 
				if (actionType > 0) {
					actionAnimation = GameConfig.SKILL_ACTION;
					actionTargetPos[0] = enemySprites[index].targetX;
					actionTargetPos[1] = enemySprites[index].targetY;
				} else {
					actionAnimation = GameConfig.ENEMY_ATTACK_ACTION;
					// The move target is 25 pixels right of and 10 pixels above the lead hero's
					// sprite.
					actionTargetPos[0] = playerSprites[0].targetX + 25;
					actionTargetPos[1] = playerSprites[0].targetY - 10;
				} 
				return;
			} 
		} 
	}
	
	/**
	 * Refreshes enemy idle animations and, only in sub-phase 0, fills enemy gauges and applies
	 * their statuses. Each tick adds (currentAgility + agilityBonus + 256) / 10, capped at barMaxValue; with currentAgility
	 * 30 and agilityBonus 14 that is 30 per tick.
	 */
	private void updateEnemyGauges() {
		for (byte index = 0; index < enemySprites.length; index++) {
			if (enemySprites[index] != null && enemyStats[index] != null) {
				// A finished animation is reset to 0 only while statuses 19 and 21 (slots 18 and
				// 20) are both clear, so those states keep their own pose.
				if (enemySprites[index].finished && enemySprites[index].animId == 0 && enemyStats[index].statusTimers[18] == 0 && enemyStats[index].statusTimers[20] == 0)
					enemySprites[index].setAnimation(0);  
				if (subState == 0) {
					enemyStats[index].actionGauge = Math.min(enemyStats[index].actionGauge + (enemyStats[index].currentAgility + enemyStats[index].agilityBonus + 256) / 10, GameConfig.barMaxValue);
					applyStatusEffects(enemyStats[index]);
				} 
			} 
		} 
	}
	
	/**
	 * Same gauge and animation refresh as the enemy pass, but for the heroes. It indexes heroes by
	 * sprite index, so every non-null player sprite needs a matching hero.
	 */
	private void updateHeroGauges() {
		for (byte index = 0; index < playerSprites.length; index++) {
			if (playerSprites[index] != null) {
				if (playerSprites[index].finished && playerSprites[index].animId == 0 && heroes[index].statusTimers[18] == 0 && heroes[index].statusTimers[20] == 0)
					playerSprites[index].setAnimation(0);  
				if (subState == 0) {
					heroes[index].actionGauge = Math.min(heroes[index].actionGauge + (heroes[index].currentAgility + heroes[index].agilityBonus + 256) / 10, GameConfig.barMaxValue);
					applyStatusEffects(heroes[index]);
				} 
			} 
		} 
	}
	
	/**
	 * Adds the value of each effect 16, 15 and 1 from every item whose equipState is positive to
	 * agilityBonus, defenseBonus and attackBonus. The bonus is added on top of the current stats, so each call
	 * stacks it again.
	 */
	private void applyEffects(int slot) {
		for (byte item = 0; item < party.items.length; item++) {
			if (party.items[item] != null)
				for (byte j = 0; j < party.items[item].effectTypes.length; j++) {
					if (party.items[item].equipState > 0) {
						switch (party.items[item].effectTypes[j]) {
						case 16:
							heroes[slot].agilityBonus += party.items[item].effectValues[j];
							break;
						case 15:
							heroes[slot].defenseBonus += party.items[item].effectValues[j];
							break;
						case 1:
							heroes[slot].attackBonus += party.items[item].effectValues[j];
							break;
						}
					}
				}  
		} 
	}
	
	/**
	 * Reports whether any held item lists the effect code, whatever its width. It returns at the
	 * first match.
	 */
	private boolean hasEffect(int effect) {
		for (byte item = 0; item < party.items.length; item++) {
			if (party.items[item] != null)
				for (byte j = 0; j < party.items[item].effectTypes.length; j++) {
					if (party.items[item].effectTypes[j] == effect)
						return true; 
				}  
		} 
		return false;
	}
	
	/**
	 * Reloads the title art and the picture of the selected title-menu entry before switching to
	 * state 2. The second banner is reloaded only if it was released earlier.
	 */
	private void openTitleMenu() {
		bgImage = null;
		loadTitleAssets();
		loadMonsterImage(GameConfig.menuActions[titleMenuIndex]);
		if (bannerImages[1] == null)
			bannerImages[1] = loadImage(GameConfig.BASE_PATH + "/m" + 8); 
		setState((byte) 2);
	}
	
	private void loadTitleAssets() {
		images[1] = loadPng(GameConfig.BASE_PATH + "/title");
		// Images 170 and 171 load only once and stay in the shared table, while the title picture
		// and title.dat resource are loaded again on every call.
		if (ScreenEffects.images[170] == null)
			ScreenEffects.images[170] = loadImage(GameConfig.BASE_PATH + "/" + 170); 
		if (ScreenEffects.images[171] == null)
			ScreenEffects.images[171] = loadImage(GameConfig.BASE_PATH + "/" + 171); 
		ScreenEffects.loadResource(GameConfig.BASE_PATH + "/title.dat", 170);
		if (titleSprite == null) {
			titleSprite = new Sprite(170, 170);
			// Created once and centred on screen; with the 240 by 320 size it sits at 120, 160.
			titleSprite.setTarget(screenWidth >> 1, screenHeight >> 1);
		} 
	}
	
	private void initAssets() {
		int count = 0;
		try {
			targetMarkerImage = loadImage("/mm_ha");
		} catch (Exception exception) {}
		// ScreenEffects takes the screen size before any of its resources are loaded.
		ScreenEffects.screenWidth = screenWidth;
		ScreenEffects.screenHeight = screenHeight;
		DataManager.loadRoles();
		String path = GameConfig.dataPath + "/LV.dat";
		DataInputStream in = null;
		try {
			InputStream levels = "a".getClass().getResourceAsStream(path);
			if (levels != null) {
				in = new DataInputStream(levels);
				// LV.dat starts with a record count, followed by four ints per record; a count of
				// 3 is followed by 12 ints. A missing file leaves levelTable as it was, and a read
				// error is caught and does not stop the later loaders.
				count = in.readInt();
				DataManager.levelTable = null;
				DataManager.levelTable = new int[count][4];
				for (int row = 0; row < count; row++) {
					DataManager.levelTable[row][0] = in.readInt();
					DataManager.levelTable[row][1] = in.readInt();
					DataManager.levelTable[row][2] = in.readInt();
					DataManager.levelTable[row][3] = in.readInt();
				} 
				in.close();
			} 
		} catch (Exception exception) {
			String error = "DataManager.initAllLV():" + exception;
			try { in.close(); } catch (Exception closing) {}
		} 
		DataManager.loadEncounters();
		DataManager.loadEnemyGroups();
		DataManager.loadItems();
		DataManager.loadScenes();
		DataManager.loadEventScripts();
		DataManager.loadScriptTexts();
		// The shared tables are replaced here, before loadGameAssets fills them. Reversing the two
		// steps would drop the frames it just loaded.
		ScreenEffects.images = new Image[180];
		ScreenEffects.resources = new SpriteData[180];
		loadGameAssets();
		// The music arrays are all sized by trackCount, which playMusic then uses as its upper
		// bound on track indexes.
		trackStale = new boolean[trackCount];
		players = new Player[trackCount];
		volumeControls = new VolumeControl[trackCount];
	}
	
	private void loadGameAssets() {
		// One try covers every step, so an exception stops the rest of the loading and leaves the
		// later fields null.
		try {
			panelSprites = null;
			panelSprites = new Sprite[GameConfig.FRAME_SETS][];
			ScreenEffects.images[0 + GameConfig.FRAME_BASE] = null;
			ScreenEffects.images[0 + GameConfig.FRAME_BASE] = loadImage(GameConfig.FRAME_PATH + "/" + (0 + GameConfig.FRAME_BASE));
			ScreenEffects.images[6 + GameConfig.FRAME_BASE] = null;
			ScreenEffects.images[6 + GameConfig.FRAME_BASE] = loadImage(GameConfig.FRAME_PATH + "/" + (6 + GameConfig.FRAME_BASE));
			for (byte frameSet = 0; frameSet < GameConfig.FRAME_SETS; frameSet++) {
				// Frame set frameSet reads frame(frameSet + 1).dat into slot frameSet plus FRAME_BASE, so set 0 uses
				// frame1.dat. Each of its sprites starts on animation 0.
				ScreenEffects.loadResource(GameConfig.FRAME_PATH + "/frame" + (frameSet + 1) + ".dat", frameSet + GameConfig.FRAME_BASE);
				panelSprites[frameSet] = new Sprite[GameConfig.FRAME_COUNTS[frameSet]];
				for (byte index = 0; index < panelSprites[frameSet].length; index++) {
					panelSprites[frameSet][index] = new Sprite(frameSet + GameConfig.FRAME_BASE, frameSet + GameConfig.FRAME_BASE);
					panelSprites[frameSet][index].setAnimation(0);
				} 
			} 
			bannerImages = null;
			bannerImages = new Image[2];
			bannerImages[0] = loadPng(GameConfig.BASE_PATH + "/m" + 0);
			bannerImages[1] = loadImage(GameConfig.BASE_PATH + "/m" + 8);
			ScreenEffects.images[148] = null;
			ScreenEffects.images[148] = loadImage(GameConfig.FRAME_PATH + "/148");
			ScreenEffects.loadResource(GameConfig.FRAME_PATH + "/152.dat", 152);
			hintSprite = null;
			hintSprite = new Sprite(152, 152);
			arrowImage = null;
			arrowImage = loadImage(GameConfig.FRAME_PATH + "/arr");
		} catch (Exception exception) {}
	}
	
	/**
	 * Returns null instead of throwing when loading fails, so callers must check the result.
	 */
	public final Image loadImage(String fileName) {
		Image img = null;
		try {
			img = loadPng2(fileName);
		} catch (Exception e) {
			String error = "loadImg pic_" + fileName + " error";
		} 
		return img;
	}
	
	/**
	 * Adds the .png extension to the given path and returns null if the image cannot be created.
	 */
	private static Image loadPng(String fileName) {
		Image img = null;
		try {
			img = Image.createImage(fileName + ".png");
		} catch (Exception e) {
			String error = "loadImg pic_" + fileName + " error";
		} 
		return img;
	}
	
	/**
	 * Any release clears the stored key, even if a different key is still held.
	 */
	protected final void keyReleased(int code) {
		keyCode = 0;
	}
	
	protected final void keyPressed(int code) {
		keyCode = Math.abs(code);
	}
	
	/**
	 * Repeats go through keyPressed, so a held key keeps setting the same code.
	 */
	protected final void keyRepeated(int code) {
		keyPressed(Math.abs(code));
	}
	
	private void setState(byte state) {
		// Only states 18 and 95 need setup. State 18 resets stage, and state 95 loads its banner
		// only once because the image is kept in a static field.
		switch (state) {
		case 18:
			menuStage = 0;
			break;

		case 95:
			try {
				if (bannerImage == null)
					bannerImage = Image.createImage("/gplus/moregame.png"); 
			} catch (Exception e) {
				e.printStackTrace();
			} 
			break;
		} 
		this.state = state;
	}
	
	// Plays a MIDI track, creating a new player when none is cached or the cached one is stale.
	private void playMusic(int index, int loop) {
		// Does nothing before initAssets has made the arrays, and for tracks beyond trackCount.
		if (players == null || index >= trackCount)
			return; 
		try {
			if (!musicOff) {
				// Changing tracks closes the old player first, so only one track holds a player at
				// a time.
				if (index != currentTrack)
					stopMusic(); 
				if (players[index] == null || trackStale[index]) {
					players[index] = Manager.createPlayer(getClass().getResourceAsStream("music/" + index + ".dot"), "audio/midi");
					players[index].realize();
					players[index].prefetch();
					volumeControls[index] = (VolumeControl)players[index].getControl("VolumeControl");
					// The level is volume times 20; a new player also gets this canvas as
					// listener and has its stale flag cleared.
					volumeControls[index].setLevel(volume * 20);
					players[index].addPlayerListener(this);
					trackStale[index] = false;
				} 
				loopCount = loop;
				if (loopCount != 0) {
					players[index].prefetch();
					players[index].start();
				} else {
					pauseMusic();
				} 
			} 
			// The track is recorded even in debug mode, so restartMusic and updateVolume later act
			// on it.
			currentTrack = index;
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Closes and drops the current player so the next playMusic builds a new one.
	 */
	private void stopMusic() {
		if (players == null || currentTrack < 0)
			return; 
		try {
			if (players[currentTrack] != null) {
				players[currentTrack].stop();
				players[currentTrack].close();
				players[currentTrack] = null;
				System.gc();
			} 
			loopCount = 0;
		} catch (Exception exception) {}
	}
	
	/**
	 * Applies the volume to the current track's control, if one exists.
	 */
	private void updateVolume() {
		if (volumeControls == null || currentTrack < 0)
			return; 
		try {
			if (volumeControls[currentTrack] != null)
				volumeControls[currentTrack].setLevel(volume * 20); 
		} catch (Exception exception) {}
	}
	
	private void restartMusic() {
		if (!musicOff)
			playMusic(currentTrack, -1); 
	}
	
	/**
	 * Stops the player without closing it, so the cached player can be started again later.
	 */
	private void pauseMusic() {
		if (players == null || currentTrack < 0)
			return; 
		try {
			if (players[currentTrack] != null)
				players[currentTrack].stop(); 
		} catch (Exception exception) {}
	}

    /*
     * Runs a MIDP game canvas that picks background music for the current state, restarts tracks when
     * a Player reports end of media, saves and reads progress in a RecordStore, loads map files into
     * tile, attribute and sprite arrays, and draws the map through a wrap-around off-screen buffer.
     * The fields are shared across these steps: currentMap holds the current map number and feeds
     * music choice, saving and loading, while party and flags drive which objects appear and what is
     * saved. loadMap must run before drawing, because it creates bgImage, tileImage and mapTiles and
     * sets needsRedraw so the first drawMap fills the buffer. After that, drawMap draws only the tile
     * rows and columns that scrolling newly exposes, tracked in the cached bounds.
     */

   // Picks the background music for the current state.
   private void playStateMusic() {
      switch (this.state) {
         case 1:
            switch (this.subState) {
               case 6:
                  // In subState 6, music changes only when battleResult is zero; otherwise it returns
                  // and whatever is playing keeps playing.
                  if (this.battleResult == 0) {
                     this.playMusic(3, -1);
                  }
                  return;
               default:
                  this.playMusic(2, -1);
                  return;
            }
         case 2:
         case 11:
         case 27:
            this.playMusic(0, -1);
            break;
         case 4:
            // A map inside GameConfig.teleportTable's maze range gets track 5 before the encounter
            // table is checked at all.
            if (this.currentMap >= GameConfig.teleportTable[GameConfig.dungeonIndex][0] && this.currentMap <= GameConfig.teleportTable[GameConfig.dungeonIndex][1]) {
               this.playMusic(5, -1);
            } else if (DataManager.encounters[this.currentChapter()][this.currentMap - 1] > 0) {
               this.playMusic(4, -1);
            } else if (DataManager.encounters[this.currentChapter()][this.currentMap - 1] == -2) {
               this.playMusic(1, -1);
            } else {
               this.playMusic(4, -1);
            }
            return;
         case 9:
            boolean special = false;

            for (int i = 0; i < GameConfig.specialEvents.length; i++) {
               // specialEvents entries are one-based, so an entry of 5 matches eventId 4.
               if (GameConfig.specialEvents[i] - 1 == this.eventId) {
                  special = true;
                  break;
               }
            }

            if (special) {
               this.playMusic(2, -1);
            } else if (this.eventId == 0) {
               this.playMusic(1, -1);
            } else if (DataManager.encounters[this.currentChapter()][this.currentMap - 1] > 0) {
               if (this.currentMap >= GameConfig.teleportTable[GameConfig.dungeonIndex][0] && this.currentMap <= GameConfig.teleportTable[GameConfig.dungeonIndex][1]) {
                  this.playMusic(5, -1);
               } else {
                  this.playMusic(4, -1);
               }
            } else if (DataManager.encounters[this.currentChapter()][this.currentMap - 1] == -2) {
               this.playMusic(1, -1);
            } else {
               this.playMusic(4, -1);
            }
            return;
         case 25:
            this.stopMusic();
            return;
         default:
            break;
      }
   }

   public final void playerUpdate(Player player, String event, Object eventData) {
      try {
         // Replay happens only on endOfMedia, and never while loading or in state 25, which is the
         // state in which playStateMusic stops the music.
         if (!this.loading && this.state != 25 && event.equals("endOfMedia")) {
            // With loopCount at 2, the track plays two more times and then ends once the counter
            // reaches zero.
            if (this.loopCount > 0) {
               player.setMediaTime(0L);
               player.prefetch();
               player.start();
               this.loopCount--;
            } else if (this.loopCount < 0) {
               player.setMediaTime(0L);
               player.prefetch();
               player.start();
            }
         }
      } catch (Exception ex) {
         // A player that cannot start again (MicroEmulator closes a MIDI player at its end) is
         // marked stale, so the next playMusic of the track builds a new one.
         this.trackStale[this.currentTrack] = true;
      }
   }

   /**
    * Writes one fixed-size record of GameConfig.saveSize bytes: flags, map number, tile position, hero
    * values split into base-100 byte groups, party members, companionStates, items, keyItems, storage and
    * hero.gold.
    */
   private void saveGame(int recordId) {
      try {
         RecordStore store = RecordStore.openRecordStore(gameName, true);
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(stream);
         byte[] data = new byte[GameConfig.saveSize];

         for (int i = 0; i < this.flags.length; i++) {
            data[i] = this.flags[i];
         }

         int offset = this.flags.length;
         data[offset] = (byte)this.currentMap;
         // The saved position is the tile under the player's target pixel, not the current pixel
         // position.
         data[offset + 1] = (byte)this.pixelToTileX(this.party.player.targetX, this.party.player.targetY);
         data[offset + 2] = (byte)this.pixelToTileY(this.party.player.targetX, this.party.player.targetY);
         // The compound assignment in the index advances offset by 3 before the write, so hero.level
         // lands just after the three position bytes.
         data[offset += 3] = (byte)this.party.hero.level;
         // Points are split into two base-100 digits so each fits a byte; for example, 1234 is
         // saved as 12 and 34.
         data[offset + 1] = (byte)(this.party.hero.hp / 100);
         data[offset + 2] = (byte)(this.party.hero.hp % 100);
         // Score is split into four base-100 groups; for example, 12345678 is saved as 12, 34, 56
         // and 78.
         data[offset + 3] = (byte)(this.party.hero.exp / 1000000);
         data[offset + 4] = (byte)(this.party.hero.exp % 1000000 / 10000);
         data[offset + 5] = (byte)(this.party.hero.exp % 10000 / 100);
         data[offset + 6] = (byte)(this.party.hero.exp % 100);
         // offset again advances inside the index, here by 7 past the map-value bytes.
         data[offset += 7] = this.party.members[1];
         data[offset + 1] = this.party.members[2];
         offset += 2;

         for (int i = 0; i < this.party.companionStates.length; i++) {
            data[offset + i] = this.party.companionStates[i];
         }

         offset += this.party.companionStates.length;

         // Each item takes two bytes, type then width; a null item leaves both bytes at zero from
         // the new array.
         for (int i = 0; i < this.party.items.length; i++) {
            if (this.party.items[i] != null) {
               data[offset + (i << 1)] = (byte)this.party.items[i].id;
               data[offset + (i << 1) + 1] = (byte)this.party.items[i].equipState;
            }
         }

         offset += 2 * this.party.items.length;

         // Each keyItems entry takes one byte holding its id; a null entry leaves a zero.
         for (int i = 0; i < this.party.keyItems.length; i++) {
            if (this.party.keyItems[i] != null) {
               data[offset + i] = (byte)this.party.keyItems[i].id;
            }
         }

         offset += this.party.keyItems.length;

         for (int i = 0; i < this.party.storage.length; i++) {
            data[offset + i] = (byte)this.party.storage[i];
         }

         // hero.gold uses the same four-group base-100 split as exp, written after the storage counts.
         data[offset += this.party.storage.length] = (byte)(this.party.hero.gold / 1000000);
         data[offset + 1] = (byte)(this.party.hero.gold % 1000000 / 10000);
         data[offset + 2] = (byte)(this.party.hero.gold % 10000 / 100);
         data[offset + 3] = (byte)(this.party.hero.gold % 100);

         // Pad the store with empty records up to the requested slot.
         while (store.getNumRecords() < recordId) {
            byte[] empty = new byte[0];
            store.addRecord(empty, 0, empty.length);
         }

         store.setRecord(recordId, data, 0, data.length);
         store.closeRecordStore();
         output.close();
         stream.close();
      } catch (Exception ex) {
      }
   }

   /**
    * Fills the savedData field, one row per slot, reading record slot + 1 for slot index slot;
    * slots with no record or an empty one stay all zero.
    */
   private byte[][] loadSaveData() {
      try {
         RecordStore store = RecordStore.openRecordStore(gameName, true);
         this.savedData = null;
         // Allocates a new zeroed array on every call, so slots from an earlier read never
         // survive.
         this.savedData = new byte[GameConfig.saveSlots][GameConfig.saveSize];

         for (int slot = 0; slot < GameConfig.saveSlots; slot++) {
            if (slot < store.getNumRecords()) {
               new StringBuffer().append(slot).append("").toString();
               if (store.getRecord(slot + 1) != null) {
                  ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(slot + 1));
                  if (stream.available() > 0) {
                     dataInput = null;
                     dataInput = new DataInputStream(stream);

                     // Reads exactly GameConfig.saveSize bytes, the fixed length saveGame writes.
                     for (int i = 0; i < GameConfig.saveSize; i++) {
                        this.savedData[slot][i] = dataInput.readByte();
                     }

                     dataInput.close();
                     dataInput = null;
                  }

                  stream.close();
               }
            }
         }

         store.closeRecordStore();
      } catch (Exception ex) {
      }
      return null;
   }

   private void startLoading(String target) {
      // Setting loading stops playerUpdate from replaying music until stopLoading clears it.
      this.loading = true;
      this.loadProgress = 0;
      this.loadTarget = target;
      this.loader = null;
      // The RepaintThread is given this canvas, and its thread is started at once.
      this.loader = new RepaintThread(this);
      this.loader.thread.start();
   }

   private void stopLoading() {
      this.loading = false;
      // Only the flag and the reference are cleared here; nothing in this method touches the
      // thread itself.
      this.loader = null;
   }

   private void loadMap(int newMap, boolean force) {
      // Lazily create the scrolling background buffer, freeing other images first.
      if (this.bgImage == null) {
         this.bannerImages[0] = null;
         this.bannerImages[1] = null;
         for (byte i = 0; i < 3; i++) {
            this.images[i] = null;
         }
         ScreenEffects.images[170] = null;
         ScreenEffects.images[171] = null;
         this.titleSprite = null;
         this.bgImage = Image.createImage(this.bufferWidth, this.bufferHeight);
      }

      try {
         boolean rebuildEnemies = false;
         // The mapEnemies array is rebuilt only in states 7 (an item's teleport), 8, 9 and 10; in
         // other states it is left as it is.
         if (this.state == 8 || this.state == 10 || this.state == 9 || this.state == 7) {
            rebuildEnemies = true;
         }

         // Reloads when the map changes or force is set, and always for maps 88 to 97, even if the
         // same one is requested again.
         if (this.currentMap != newMap || force || this.currentMap >= 88 && this.currentMap <= 97) {
            this.portraitImage = null;
            // Numbers above GameConfig.mapCount are read from bat files and keep the current
            // tileImage; if mapCount were 50, map 52 would read bat2.dat.
            if (newMap <= GameConfig.mapCount) {
               this.tileImage = null;
               this.tileImage = this.loadImage(GameConfig.mapDir + "/tile" + GameConfig.tileSets[newMap - 1][0]);
            }

            if (this.interactiveObjects != null) {
               for (byte i = 0; i < this.interactiveObjects.length; i++) {
                  this.interactiveObjects[i] = null;
               }
            }

            this.interactiveObjects = null;
            if (this.sceneryObjects != null) {
               for (byte i = 0; i < this.sceneryObjects.length; i++) {
                  this.sceneryObjects[i] = null;
               }
            }

            this.sceneryObjects = null;
            if (rebuildEnemies && this.mapEnemies != null) {
               for (byte i = 0; i < this.mapEnemies.length; i++) {
                  this.mapEnemies[i] = null;
               }
            }

            // Only image and resource slots 0 to 124 are released; slots at 125 and above, such as
            // types 136 and 137, stay loaded across maps.
            for (byte i = 0; i < 125; i++) {
               ScreenEffects.images[i] = null;
            }

            for (byte i = 0; i < 125; i++) {
               ScreenEffects.resources[i] = null;
            }

            dataInput = null;
            System.gc();
            // The old map number is kept in returnMap before currentMap takes the new one.
            this.returnMap = this.currentMap;
            this.currentMap = newMap;
            if (newMap < GameConfig.mapCount + 1) {
               dataInput = new DataInputStream(
                  "a".getClass()
                     .getResourceAsStream(GameConfig.mapDir + "/map" + newMap + ".dat")
               );
            } else {
               dataInput = new DataInputStream(
                  "a".getClass()
                     .getResourceAsStream(GameConfig.mapDir + "/bat" + (newMap - GameConfig.mapCount) + ".dat")
               );
            }

            // File layout: four shorts for the tile and attribute grid sizes, the tile bytes row
            // by row, the attribute bytes, an object count followed by int, int and short per
            // object, then an event count followed by one int each.
            this.mapColumns = dataInput.readShort();
            this.mapRows = dataInput.readShort();
            this.tileColumns = dataInput.readShort();
            this.tileRows = dataInput.readShort();
            int tileCount = this.mapColumns * this.mapRows;
            this.mapTiles = null;
            this.mapTiles = new byte[tileCount];

            for (int i = 0; i < tileCount; i++) {
               this.mapTiles[i] = dataInput.readByte();
            }

            int attrCount = this.tileColumns * this.tileRows;
            this.collisionMap = null;
            this.collisionMap = new byte[attrCount];

            for (int i = 0; i < attrCount; i++) {
               this.collisionMap[i] = dataInput.readByte();
            }

            short objectCount = dataInput.readShort();
            this.objectWords = null;
            this.objectWords = new int[objectCount];
            this.objectFlags = null;
            this.objectFlags = new int[objectCount];
            this.objectExtras = null;
            this.objectExtras = new int[objectCount];
            if (objectCount > 0) {
               for (int i = 0; i < objectCount; i++) {
                  this.objectWords[i] = dataInput.readInt();
                  this.objectFlags[i] = dataInput.readInt();
                  this.objectExtras[i] = dataInput.readShort();
               }
            }

            short eventCount = dataInput.readShort();
            this.eventCount = eventCount;
            this.eventData = new int[eventCount];

            for (int i = 0; i < eventCount; i++) {
               this.eventData[i] = dataInput.readInt();
            }

            dataInput.close();
            dataInput = null;
            System.gc();
            // The new map invalidates bgImage, so the next drawMap redraws the full visible range.
            this.needsRedraw = true;
            Vector mapObjects = new Vector();
            Vector topObjects = new Vector();
            Vector battleObjects = new Vector();
            boolean swapped = false;

            for (int i = 0; i < this.objectWords.length; i++) {
               // Bits 14 and 15 of objectWords select a group and the low six bits an index; for
               // example, group 1 with index 3 gives type 72 + 3 + 32 = 107.
               int group = (this.objectWords[i] & 49152) >> 14;
               int index = this.objectWords[i] & 63;
               int type;
               if (group < 2) {
                  type = index + 72 + (group << 5);
               } else if (group == 2 && index == 0) {
                  type = 136;
               } else if (group == 3 && index == 0) {
                  type = 137;
               } else {
                  // Groups 2 and 3 with a nonzero index map to index and index + 32.
                  type = index + (group % 2 << 5);
               }

               new StringBuffer().append("i=").append(i).append(",type=").append(type).toString();
               // The four bytes of objectFlags are two pairs of flag indices; an object shows when the
               // first flag of either pair is 1 and its second flag is 0.
               int flagA = this.objectFlags[i] & 0xFF;
               int clearA = this.objectFlags[i] >> 8 & 0xFF;
               int flagB = this.objectFlags[i] >> 16 & 0xFF;
               int clearB = this.objectFlags[i] >>> 24;
               boolean visible = false;
               // A first byte of zero means the object is always shown.
               if (flagA == 0) {
                  visible = true;
               } else if (flagA == 101) {
                  byte pickupIndex = -1;

                  for (byte j = 0; j < GameConfig.pickupTypes.length; j++) {
                     if (type == GameConfig.pickupTypes[j]) {
                        pickupIndex = j;
                        break;
                     }
                  }

                  if (pickupIndex != -1 && this.party.companionStates[pickupIndex] == 1) {
                     visible = true;
                  }
               } else if (type == 133) {
                  if (this.flags[78] == 0) {
                     for (byte j = 1; j < this.party.members.length; j++) {
                        if (this.party.members[j] == 45) {
                           visible = true;
                           break;
                        }
                     }
                  }
               } else if (type == 135) {
                  for (byte j = 0; j < this.party.keyItems.length; j++) {
                     if (this.party.keyItems[j] != null && this.party.keyItems[j].id == 10) {
                        visible = true;
                     }
                  }
               } else if (this.flags[flagA] == 1 && this.flags[clearA] == 0 || this.flags[flagB] == 1 && this.flags[clearB] == 0) {
                  visible = true;
                  if (type == 137 && this.flags[6] == 1 && this.flags[8] == 1 && this.flags[9] == 0) {
                     visible = false;
                  }
               }

               // Visible type 137 objects are built only in the states in which rebuildEnemies is true,
               // and they go into the enemies list with pixel offsets scaled by tileWidth and
               // tileHeight.
               if (type == 137 && rebuildEnemies && visible) {
                  ScreenEffects.loadResource(GameConfig.mapDir + "/" + type + ".dat", type);
                  if (ScreenEffects.images[type] == null) {
                     ScreenEffects.images[type] = this.loadImage(GameConfig.mapDir + "/" + type);
                  }

                  Sprite sprite = new Sprite(type, type);
                  // Bits 6 to 10 give the animation, bits 11 to 13 equal to 1 mirror the sprite,
                  // bits 16 to 23 give the column, and bits 24 and up give the row.
                  sprite.setAnimation((this.objectWords[i] & 1984) >> 6);
                  int column = this.objectWords[i] >> 16 & 0xFF;
                  int row = this.objectWords[i] >> 24;
                  sprite.wanderMode = this.objectExtras[i] & 0xFF;
                  sprite.setTarget(this.tileCenterX(column, row), this.rowCenterY(row));
                  if ((this.objectWords[i] & 14336) >> 11 == 1) {
                     sprite.facingLeft = true;
                  }

                  sprite.wanderMode = this.objectExtras[i] & 0xFF;
                  sprite.homeX = this.tileCenterX(column, row);
                  sprite.homeY = this.rowCenterY(row);
                  sprite.offsetX = (this.objectExtras[i] >> 8 & 0xFF) * this.tileWidth;
                  sprite.offsetY = (this.objectExtras[i] >> 8 & 0xFF) * this.tileHeight;
                  battleObjects.addElement(sprite);
               } else if (type != 137 && visible) {
                  boolean onTop;
                  // Types below 72 and from 110 to 127 load from the common directory and go to
                  // the top layer; the others load from the map directory, and only the listed few
                  // of them go on top.
                  if (type > 109 && type < 128 || type < 72) {
                     onTop = true;
                     ScreenEffects.loadResource(GameConfig.commonDir + "/" + type + ".dat", type);
                     if (ScreenEffects.images[type] == null) {
                        ScreenEffects.images[type] = this.loadImage(GameConfig.commonDir + "/" + type);
                     }
                  } else {
                     onTop = false;
                     if (type == 100
                        || type == 102
                        || type == 133
                        || type == 93
                        || type == 79
                        || type == 135
                        || type == 137) {
                        onTop = true;
                     }

                     ScreenEffects.loadResource(GameConfig.mapDir + "/" + type + ".dat", type);
                     if (ScreenEffects.images[type] == null) {
                        ScreenEffects.images[type] = this.loadImage(GameConfig.mapDir + "/" + type);
                     }
                  }

                  Sprite sprite = new Sprite(type, type);
                  sprite.setAnimation((this.objectWords[i] & 1984) >> 6);
                  int column = this.objectWords[i] >> 16 & 0xFF;
                  int row = this.objectWords[i] >> 24;
                  sprite.wanderMode = this.objectExtras[i] & 0xFF;
                  if (type == 137) {
                     sprite.homeX = column;
                     sprite.homeY = row;
                     sprite.offsetX = this.objectExtras[i] >> 8 & 0xFF;
                     sprite.offsetY = this.objectExtras[i] >> 8 & 0xFF;
                  }

                  sprite.setTarget(this.tileCenterX(column, row), this.rowCenterY(row));
                  if ((this.objectWords[i] & 14336) >> 11 == 1) {
                     sprite.facingLeft = true;
                  }

                  if (!onTop) {
                     // On map 3, with flag 15 set and flag 38 clear, the first layer object whose
                     // imageId is 81 switches to animation 2 and loads image 40; swapped stops any
                     // later match.
                     if (this.currentMap == 3
                        && !swapped
                        && sprite.imageId == 81
                        && this.flags[15] == 1
                        && this.flags[38] == 0) {
                        if (ScreenEffects.images[40] == null) {
                           ScreenEffects.images[40] = this.loadImage(GameConfig.commonDir + "/" + 40);
                        }

                        sprite.setAnimation(2);
                        swapped = true;
                     }

                     mapObjects.addElement(sprite);
                  } else {
                     topObjects.addElement(sprite);
                  }
               }
            }

            // Only in states 7 to 10 are the enemies replaced by this load's objects.
            if (rebuildEnemies) {
               if (this.mapEnemies != null) {
                  for (byte i = 0; i < this.mapEnemies.length; i++) {
                     this.mapEnemies[i] = null;
                  }
               }

               this.mapEnemies = new Sprite[battleObjects.size()];

               for (byte i = 0; i < battleObjects.size(); i++) {
                  this.mapEnemies[i] = (Sprite)battleObjects.elementAt(i);
               }
            }

            this.sceneryObjects = new Sprite[mapObjects.size()];
            this.interactiveObjects = new Sprite[topObjects.size()];

            for (byte i = 0; i < mapObjects.size(); i++) {
               this.sceneryObjects[i] = (Sprite)mapObjects.elementAt(i);
            }

            for (byte i = 0; i < topObjects.size(); i++) {
               this.interactiveObjects[i] = (Sprite)topObjects.elementAt(i);
            }

            // The animation counters are reset so the new map's sprites start from frame zero.
            this.speakerCode = -1;
            this.pageCount = 0;
            this.pageIndex = 0;
            this.messageActive = false;
            mapObjects.removeAllElements();
            topObjects.removeAllElements();
            battleObjects.removeAllElements();
         }

         // Party sprites use imageId as their image and resource index; they are reloaded after the
         // clearing above, which may have released them.
         if (this.party.followers[0] != null) {
            if (ScreenEffects.images[this.party.followers[0].imageId] == null) {
               ScreenEffects.images[this.party.followers[0].imageId] = this.loadImage(
                  GameConfig.commonDir + "/" + this.party.followers[0].imageId
               );
            }

            ScreenEffects.loadResource(
               GameConfig.commonDir + "/" + this.party.followers[0].imageId + ".dat",
               this.party.followers[0].imageId
            );
         }

         if (this.party.followers[1] != null) {
            if (ScreenEffects.images[this.party.followers[1].imageId] == null) {
               ScreenEffects.images[this.party.followers[1].imageId] = this.loadImage(
                  GameConfig.commonDir + "/" + this.party.followers[1].imageId
               );
            }

            ScreenEffects.loadResource(
               GameConfig.commonDir + "/" + this.party.followers[1].imageId + ".dat",
               this.party.followers[1].imageId
            );
         }

         System.gc();
      } catch (Exception ex) {
         new StringBuffer().append("loadmap err ").append(ex.toString()).toString();
      }
   }

   /**
    * Treats targetColumn and targetRow as a tile column and row and centres the camera on that
    * cell; this runs only for regular maps, not for bat maps.
    */
   private void initViewport(int map) {
      if (map < GameConfig.mapCount + 1) {
         // If the cell centre is at (400, 300), the camera starts at (280, 140), and the target
         // returns to (400, 300).
         this.cameraX = this.tileCenterX(this.targetColumn, this.targetRow) - (screenWidth >> 1);
         this.cameraY = this.rowCenterY(this.targetRow) - (screenHeight >> 1);
         this.cameraTargetX = this.cameraX + (screenWidth >> 1);
         this.cameraTargetY = this.cameraY + (screenHeight >> 1);
         this.party.move(this.cameraTargetX, this.cameraTargetY, true, this);
         this.wipeWaitCount = 0;
         this.scrollCamera(this.direction, false);
      }
   }

   private void drawScene(Graphics g) {
      // Clears the screen to black first, so any area not covered by tiles stays black.
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      this.drawMap(g, this.cameraX, this.cameraY, false);
   }

   // Draws the map through a wrap-around tile buffer, redrawing only newly exposed rows and columns.
   private void drawMap(Graphics g, int srcX, int srcY, boolean battle) {
      // px and py are the first visible tile column and row; right and bottom add one more, so
      // partly visible edge tiles are included. For example, with cellWidth 16 and srcX 100, px is
      // 6 and right is 22.
      int px = srcX / this.cellWidth;
      int right = px + screenWidth / this.cellWidth + 1;
      int py = srcY / this.cellHeight;
      int bottom = py + screenHeight / this.cellHeight + 1;
      Graphics buf = this.bgImage.getGraphics();
      // This branch redraws the visible tiles at most once and blits the screen shifted down by
      // battleShakeY, reading the buffer from (16, 8).
      if (battle) {
         if (this.needsRedraw) {
            this.needsRedraw = false;
            this.drawTiles(buf, px, py, px + screenWidth / this.cellWidth, py + screenHeight / this.cellHeight);
         }

         this.drawImageRegion(g, 0, this.battleShakeY, screenWidth, screenHeight, 16, 8);
      } else {
         if (this.needsRedraw) {
            this.needsRedraw = false;
            this.drawTiles(buf, px, py, right, bottom);
            this.cachedLeft = px;
            this.cachedRight = right;
            this.cachedTop = py;
            this.cachedBottom = bottom;
         }

         // On a horizontal scroll, only the newly exposed columns are drawn; for example, moving
         // from cachedLeft 5 to px 6 with cachedRight 21 and right 22 draws column 22 alone.
         if (this.cachedLeft != px) {
            int minX;
            int maxX;
            if (this.cachedLeft < px) {
               minX = this.cachedRight + 1;
               maxX = right;
            } else {
               minX = px;
               maxX = this.cachedLeft - 1;
            }

            // The strip spans the new row range, and the vertical check below uses the new column
            // range, so no corner cell is missed.
            this.drawTiles(buf, minX, py, maxX, bottom);
            this.cachedLeft = px;
            this.cachedRight = right;
         }

         if (this.cachedTop != py) {
            int minY;
            int maxY;
            if (this.cachedTop < py) {
               minY = this.cachedBottom + 1;
               maxY = bottom;
            } else {
               minY = py;
               maxY = this.cachedTop - 1;
            }

            this.drawTiles(buf, px, minY, right, maxY);
            this.cachedTop = py;
            this.cachedBottom = bottom;
         }

         // Buffer coordinates wrap, so the visible window can cross the buffer's right or bottom
         // edge and must then be blitted in two or four pieces.
         int x1 = srcX % this.bufferWidth;
         int y1 = srcY % this.bufferHeight;
         int x2 = (srcX + screenWidth) % this.bufferWidth;
         int y2 = (srcY + screenHeight) % this.bufferHeight;
         // x2 greater than x1 means the window does not wrap horizontally; this relies on the
         // buffer being wider than the screen.
         if (x2 > x1) {
            if (y2 > y1) {
               this.drawImageRegion(g, 0, 0, screenWidth, screenHeight, x1, y1);
            } else {
               this.drawImageRegion(g, 0, 0, screenWidth, screenHeight - y2, x1, y1);
               this.drawImageRegion(
                  g, 0, screenHeight - y2, screenWidth, y2, x1, 0
               );
            }
         } else if (y2 > y1) {
            // For example, with bufferWidth 256 and srcX 100, x1 is 100 and x2 is 84, so 156
            // columns come from buffer x 100 and the last 84 from buffer x 0.
            this.drawImageRegion(g, 0, 0, screenWidth - x2, screenHeight, x1, y1);
            this.drawImageRegion(
               g, screenWidth - x2, 0, x2, screenHeight, 0, y1
            );
         } else {
            this.drawImageRegion(
               g, 0, 0, screenWidth - x2, screenHeight - y2, x1, y1
            );
            this.drawImageRegion(
               g,
               0,
               screenHeight - y2,
               screenWidth - x2,
               y2,
               x1,
               0
            );
            this.drawImageRegion(
               g,
               screenWidth - x2,
               0,
               x2,
               screenHeight - y2,
               0,
               y1
            );
            this.drawImageRegion(
               g,
               screenWidth - x2,
               screenHeight - y2,
               x2,
               y2,
               0,
               0
            );
         }
      }
   }

   /**
    * Draws tile columns startX to endX and rows startY to endY, both ends inclusive, into the
    * wrap-around buffer at the same positions modulo the buffer size.
    */
   private void drawTiles(Graphics g, int startX, int startY, int endX, int endY) {
      int py = startY * this.cellHeight % this.bufferHeight;

      for (int y = startY; y <= endY; y++) {
         // The start position is taken modulo the buffer size once, then stepped and wrapped by
         // subtraction for each cell.
         int px = startX * this.cellWidth % this.bufferWidth;

         for (int x = startX; x <= endX; x++) {
            if (x < this.mapColumns && y < this.mapRows && x > -1 && y > -1) {
               int index = this.mapTiles[y * this.mapColumns + x] & 255;
               // Tile index 0 draws nothing, so that buffer cell keeps whatever it held before.
               if (index > 0) {
                  // The clip limits the blit to one cell, and the tile sheet is shifted so the
                  // wanted tile falls inside it; with a sheet 128 wide and cellWidth 16, index 11
                  // sits at sheet column 2 and row 1.
                  g.setClip(px, py, this.cellWidth, this.cellHeight);
                  this.drawSprite(
                     g,
                     this.tileImage,
                     px - (index - 1) % (this.tileImage.getWidth() / this.cellWidth) * this.cellWidth,
                     py - (index - 1) / (this.tileImage.getWidth() / this.cellWidth) * this.cellHeight,
                     Graphics.TOP | Graphics.LEFT,
                     20
                  );
               }
            } else if (x > -1 && y > -1) {
               g.setClip(px, py, this.cellWidth, this.cellHeight);
               g.setColor(0);
               g.fillRect(px, py, this.cellWidth, this.cellHeight);
            }

            px += this.cellWidth;
            if (px >= this.bufferWidth) {
               px -= this.bufferWidth;
            }
         }

         py += this.cellHeight;
         if (py >= this.bufferHeight) {
            py -= this.bufferHeight;
         }
      }
   }

   /**
    * Clips to the screen window and draws bgImage shifted so that buffer point (srcX, srcY) lands
    * at the window's top-left corner; the anchor 20 is TOP plus LEFT.
    */
   private void drawImageRegion(
      Graphics g, int windowX, int windowY, int windowW, int windowH, int srcX, int srcY
   ) {
      // The clip is left set after the call, so later drawing on this Graphics stays limited to
      // the window.
      g.setClip(windowX, windowY, windowW, windowH);
      g.drawImage(this.bgImage, windowX - srcX, windowY - srcY, Graphics.TOP | Graphics.LEFT);
   }

    /*
     * Runs the map and event layer of the game on a MIDP Canvas. It converts pixel positions to tile
     * coordinates on a staggered diamond grid and back, decides whether the player may step onto a
     * tile, and fires tile events or nearby-object prompts. canMoveTo drives the flow: it reads the
     * tile's collisionMap byte, asks checkEventAt about objects in interactiveObjects, and calls runEvent,
     * which may call triggerMapEvent to store a target and call setState. checkTriggerConditions tests
     * scripted conditions from the LevelData entries in mapEvents against shared fields such as
     * currentMap, speakerCode, mazeFloor and flags, and may set eventAction as it goes.
     */


    // Draws the image directly when both values are 20, otherwise maps the type to a drawRegion transform.
    private static void drawSprite(Graphics g, Image img, int x, int y, int anchor, int type) {
        // MIDP drawRegion transform codes: 0 none, 2 mirror, 1 mirror plus 180° rotation, 3 rotate
        // 180°, 6 rotate 270°, 5 rotate 90°. A type outside 0..4 leaves 0, so the image is drawn
        // untransformed but still through drawRegion.
        int transform = 0;

        // Anchor 20 is Graphics.TOP | Graphics.LEFT. Only when both arguments are 20 is the plain
        // drawImage path taken.
        if (anchor == (Graphics.TOP | Graphics.LEFT) && type == 20) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            switch (type) {
                case 0:
                    transform = 2;
                    break;
                case 1:
                    transform = 1;
                    break;
                case 2:
                    transform = 3;
                    break;
                case 3:
                    transform = 6;
                    break;
                case 4:
                    transform = 5;
                    break;
            }

            // The whole image is the source region, so the transform applies to the full image,
            // and anchor positions the transformed result.
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }
    }

    /**
     * Picks the tile column by splitting the pixel grid into half-tile cells and testing which
     * side of the cell's diagonal the point lies on. Rows are staggered, so even columns can
     * belong to the tile to the left. With cellWidth 16 and cellHeight 8, the point (2,6) is in
     * cell (0,0), and |2*1000/(6-8)| = 1000 < 2000, so it returns -1. The point (4,6) gives
     * exactly 2000, so it returns 0.
     */
    private int pixelToTileX(int px, int py) {
        int col = px / cellWidth;
        int row = py / cellHeight;

        // The factor 1000 keeps the slope test in integers: |dx| < 2|dy| means the point lies
        // beyond a diagonal with a 1:2 rise, the shape of the diamond edge. The non-zero check on
        // dy avoids dividing by zero on a cell boundary.
        if (col % 2 == 0 && row % 2 == 0) {
            if (py - (row + 1) * cellHeight != 0 && Math.abs((px - col * cellWidth) * 1000 / (py - (row + 1) * cellHeight)) < 2000) {
                return (col >> 1) - 1;
            } else {
                return col >> 1;
            }
        } else {
            if (col % 2 == 0 && row % 2 == 1) {
                if (py - row * cellHeight != 0 && Math.abs((px - col * cellWidth) * 1000 / (py - row * cellHeight)) < 2000) {
                    return (col >> 1) - 1;
                } else {
                    return col >> 1;
                }
            } else {
                // For odd columns both outcomes of the slope test return col >> 1.
                if (col % 2 == 1 && row % 2 == 0) {
                    if (py - (row + 1) * cellHeight != 0 && Math.abs((px - (col + 1) * cellWidth) * 1000 / (py - (row + 1) * cellHeight)) <= 2000) {
                        return col >> 1;
                    } else {
                        return col >> 1;
                    }
                } else {
                    if (py - row * cellHeight != 0 && Math.abs((px - (col + 1) * cellWidth) * 1000 / (py - row * cellHeight)) <= 2000) {
                        return col >> 1;
                    } else {
                        return col >> 1;
                    }
                }
            }
        }
    }

    /**
     * Picks the tile row with the same half-cell and diagonal test as pixelToTileX. Depending on
     * the side of the diagonal, it returns the cell row or the row above. With cellWidth 16 and
     * cellHeight 8, the point (2,6) gives 1000 <= 2000 in cell (0,0), so it returns row -1. On odd
     * rows the sense is reversed, and a point on the diagonal side keeps its own row.
     */
    private int pixelToTileY(int px, int py) {
        int col = px / cellWidth;
        int row = py / cellHeight;

        if (col % 2 == 0 && row % 2 == 0) {
            // This method uses <= where pixelToTileX uses < for even columns, so a point exactly
            // on the diagonal counts toward the upper tile here.
            if (py - (row + 1) * cellHeight != 0 && Math.abs((px - col * cellWidth) * 1000 / (py - (row + 1) * cellHeight)) <= 2000) {
                return row - 1;
            } else {
                return row;
            }
        } else {
            if (col % 2 == 0 && row % 2 == 1) {
                if (py - row * cellHeight != 0 && Math.abs((px - col * cellWidth) * 1000 / (py - row * cellHeight)) <= 2000) {
                    return row;
                } else {
                    return row - 1;
                }
            } else {
                if (col % 2 == 1 && row % 2 == 0) {
                    if (py - (row + 1) * cellHeight != 0 && Math.abs((px - (col + 1) * cellWidth) * 1000 / (py - (row + 1) * cellHeight)) <= 2000) {
                        return row - 1;
                    } else {
                        return row;
                    }
                } else {
                    if (py - row * cellHeight != 0 && Math.abs((px - (col + 1) * cellWidth) * 1000 / (py - row * cellHeight)) <= 2000) {
                        return row;
                    } else {
                        return row - 1;
                    }
                }
            }
        }
    }

    /**
     * Tile to pixel: the x of the tile centre, with odd rows shifted right by half a tile. With
     * tileWidth 32, column 2 on row 1 gives 64 + 16 + 16 = 96.
     */
    private int tileCenterX(int col, int row) {
        return col * tileWidth + (row % 2) * (tileWidth >> 1) + (tileWidth >> 1);
    }

    /**
     * Tile to pixel: the y of the tile centre. Rows overlap by half a tile height, so with
     * tileHeight 16, row 3 gives 24 + 8 = 32.
     */
    private int rowCenterY(int row) {
        return row * (tileHeight >> 1) + (tileHeight >> 1);
    }

    /**
     * Decides whether the point (x, y) is walkable, and runs the tile's event when check is true.
     * The tile is sampled one pixel below y. Returns false outside the map.
     */
    private boolean canMoveTo(int x, int y, boolean check) {

        int tileX = pixelToTileX(x, y + 1);
        int tileY = pixelToTileY(x, y + 1);
        new StringBuffer().append("xc1+yc1 ").append(tileX).append("  ").append(tileY).toString();

        if (tileX >= 0 && tileX <= tileColumns - 1 && tileY >= 0 && tileY <= tileRows - 1) {
            // High bits hold the tile kind, low 4 bits an event number (1-based).
            int kind = collisionMap[tileY * tileColumns + tileX] >> 6;
            int eventNumber = collisionMap[tileY * tileColumns + tileX] & 15;

            // A kind -2 tile is passable only through its event. Without check, or with no event
            // number, it always blocks. The condition reduces to value > 0, so the event runs even
            // while mapEventLatch is set.
            if (kind == -2) {
                boolean passable = false;
                if (check && (!mapEventLatch && eventNumber > 0 || eventNumber > 0)) {
                    passable = runEvent(eventNumber - 1);
                }
                return passable;
            } else {
                // Any other kind first asks checkEventAt whether an object or the player occupies
                // the tile. If so, it blocks and may show a prompt.
                if (checkEventAt(x, y, check)) {
                    return false;
                } else {
                    if (eventNumber > 0) {
                        if (check) {
                            boolean passable = true;
                            // An event tile passes when not checking. When checking, it runs the
                            // event only if no map event is in progress. If mapEventLatch is already
                            // set, the step is allowed without re-running the event.
                            if (!mapEventLatch) {
                                passable = runEvent(eventNumber - 1);
                            }

                            return passable;
                        } else {
                            return true;
                        }
                    } else {
                        if (check) {
                            // Stepping onto a plain tile clears mapEventLatch, so the next
                            // event tile can fire again.
                            mapEventLatch = false;
                        }

                        return true;
                    }
                }
            }
        } else {
            return false;
        }
    }

    /**
     * With trigger set, it looks for a interactiveObjects entry on the same tile as (x, y) and shows a
     * prompt. Without trigger, it reports only whether (x, y) shares a tile with the player, which
     * canMoveTo treats as blocking.
     */
    private boolean checkEventAt(int x, int y, boolean trigger) {
        dialogShown = false;
        if (interactiveObjects != null) {
            int tileX = pixelToTileX(x, y);
            int tileY = pixelToTileY(x, y);

            if (trigger) {
                int found = 0;

                for (byte i = 0; i < interactiveObjects.length; i++) {
                    // Type 79 objects are handled separately: only their type is recorded, and
                    // touchedIndex, touchedColumn and touchedRow keep their old values.
                    if (interactiveObjects[i].imageId != 79) {
                        int objectTileX = pixelToTileX(interactiveObjects[i].targetX, interactiveObjects[i].targetY);
                        int objectTileY = pixelToTileY(interactiveObjects[i].targetX, interactiveObjects[i].targetY);
                        if (tileX == objectTileX && tileY == objectTileY) {
                            touchedCode = interactiveObjects[i].imageId;
                            touchedIndex = i;
                            touchedColumn = objectTileX;
                            touchedRow = objectTileY;
                            found = 1;
                            break;
                        }
                    } else {
                        int objectTileX = pixelToTileX(interactiveObjects[i].targetX, interactiveObjects[i].targetY);
                        int objectTileY = pixelToTileY(interactiveObjects[i].targetX, interactiveObjects[i].targetY);
                        if (tileX == objectTileX && tileY == objectTileY) {
                            touchedCode = interactiveObjects[i].imageId;
                            found = 1;
                            break;
                        }
                    }
                }

                // Three outcomes. A non-79 object shows a prompt and blocks movement, with one
                // text for types 110..124 and another for the rest. No object resets touchedCode to
                // -1 and allows movement. A type 79 object shows its own prompt but does not
                // block.
                if (found == 0 || touchedCode != 79) {
                    if (found != 0) {
                        if (touchedCode >= 110 && touchedCode <= 124) {
                            message = "对话";
                        } else {
                            message = "调查";
                        }

                        dialogShown = true;
                        hintSprite.setAnimation(GameConfig.promptAnimation);
                        hintSprite.setTarget((screenWidth >> 1) - 15, screenHeight - 5);
                        return true;
                    } else {
                        touchedCode = -1;
                        return false;
                    }
                } else {
                    dialogShown = true;
                    hintSprite.setAnimation(GameConfig.promptAnimation);
                    hintSprite.setTarget((screenWidth >> 1) - 15, screenHeight - 5);
                    message = "保存";
                    return false;
                }
            }

            int playerTileX = pixelToTileX(party.player.targetX, party.player.targetY);
            int playerTileY = pixelToTileY(party.player.targetX, party.player.targetY);
            if (tileX == playerTileX && tileY == playerTileY) {
                return true;
            }
        }

        return false;
    }

    // Event word: bits 0-3 type, bits 4-10 map index, bits 11-17 map x, bits 18-24 map y.
    private boolean runEvent(int index) {
        int eventType = eventData[index] & 0xF;
        new StringBuffer().append("event  ").append(eventType).toString();
        boolean handled = false;
        switch (eventType) {
            case 1: {
                int mapIndex = (eventData[index] >> 4) & 0x7F;
                int mapX = (eventData[index] >> 11) & 0x7F;
                int mapY = (eventData[index] >> 18) & 0x7F;
                new StringBuffer().append("mapIndex  ").append(mapIndex).append("mapX  ").append(mapX).append("mapY  ").append(mapY).toString();
                triggerMapEvent(mapIndex, mapX, mapY);
                handled = true;
                break;
            }
            case 2: {
                // Type 2 passes only if the party holds an entry in tiles whose type is 11. It
                // returns from inside the loop at the first match.
                for (byte i = 0; i < party.keyItems.length; i++) {
                    if (party.keyItems[i] != null) {
                        if (party.keyItems[i].id == 11) {
                            handled = true;
                            return handled;
                        }
                    }
                }
                break;
            }
            case 3: {
                // Type 3 uses the same layout as type 1 but adds 64 to the map index, so 7 bits
                // reach map indexes 64..191.
                int mapIndex = ((eventData[index] >> 4) & 0x7F) + 64;
                int mapX = (eventData[index] >> 11) & 0x7F;
                int mapY = (eventData[index] >> 18) & 0x7F;
                new StringBuffer().append("mapIndex  ").append(mapIndex).append("mapX  ").append(mapX).append("mapY  ").append(mapY).toString();
                triggerMapEvent(mapIndex, mapX, mapY);
                handled = true;
                break;
            }
            case 4:
                // Type 4 passes only when flag 82 is exactly 1.
                if (flags[82] == 1) {
                    handled = true;
                }
                break;
        }

        return handled;
    }

    /**
     * Accepts a map event only if DataManager.encounters has an entry other than -1 for the
     * current chapter slot and this map index. mapIndex must be at least 1. Otherwise nothing
     * changes, and the caller still reports the event as handled.
     */
    private void triggerMapEvent(int mapIndex, int mapX, int mapY) {
        int slot = currentChapter();
        if (DataManager.encounters[slot][mapIndex - 1] != -1) {
            targetMap = mapIndex;
            targetColumn = mapX;
            targetRow = mapY;
            pixelToTileX(party.player.targetX, party.player.targetY);
            pixelToTileY(party.player.targetX, party.player.targetY);
            // Latches the event so canMoveTo will not re-fire event tiles until the player steps
            // onto a plain tile.
            mapEventLatch = true;
            // Map indexes 88, 89 and 90 do not name a fixed target. They restart, step back
            // through or step forward through mazeMaps, and the target becomes the table value.
            // Index 89 or 90 needs mazeMaps to have been built by an earlier 88.
            if (targetMap == 88) {
                mazeFloor = 1;
                buildMazeMaps();
                targetMap = mazeMaps[mazeFloor];
            } else if (targetMap == 89) {
                mazeFloor--;
                // Past index 64 the walk wraps onto entries 21..64. For example, mazeFloor 70
                // reads mazeMaps[(70-65) % 44 + 21] = mazeMaps[26].
                if (mazeFloor >= 65) {
                    targetMap = mazeMaps[(mazeFloor - 65) % 44 + 21];
                } else {
                    targetMap = mazeMaps[mazeFloor];
                }
                // Stepping back onto position 10 or 20 forces the stored position to (1, 34).
                if (mazeFloor == 10 || mazeFloor == 20) {
                    targetColumn = 1;
                    targetRow = 34;
                }
            } else if (targetMap == 90) {
                mazeFloor++;
                if (mazeFloor >= 65) {
                    targetMap = mazeMaps[(mazeFloor - 65) % 44 + 21];
                } else {
                    targetMap = mazeMaps[mazeFloor];
                }
            }

            // Every accepted map event hands over to state 8. The stored fields carry the target.
            setState((byte) 8);
        }
    }

    /**
     * Fills a fresh 65-entry table. Entry 0 stays 0, entry 1 is 88, entries 10 and 20 are fixed at
     * 96 and 97, other even positions get randomInt(4) + 92, and odd positions get randomInt(3) +
     * 89.
     */
    private void buildMazeMaps() {
        mazeMaps = null;
        mazeMaps = new int[65];
        int i;
        mazeMaps[1] = 88;
        for (i = 2; i < mazeMaps.length; i++) {
            if (i == 10) {
                mazeMaps[i] = 96;
            } else if (i == 20) {
                mazeMaps[i] = 97;
            } else if (i % 2 == 0) {
                mazeMaps[i] = randomInt(4) + 92;
            } else {
                mazeMaps[i] = randomInt(3) + 89;
            }
        }

    }

    /**
     * Returns the position of the first chapter flag still 0. For example, with the first two
     * flags set, it returns 2. If every flag is set, it returns the last position, never past the
     * end.
     */
    private int currentChapter() {
        for (int i = 0; i < GameConfig.chapterFlags.length; i++) {
            if (flags[GameConfig.chapterFlags[i]] == 0) {
                return i;
            }
        }
        return GameConfig.chapterFlags.length - 1;
    }

    /**
     * Clears scene-level state before a new scene. The running event's step and entry are marked
     * -1.
     * sprites and mapEvents must already exist, because both are emptied in place.
     */
    private void resetState() {
        suspended = false;
        sprites.removeAllElements();
        talking = false;
        talkText = null;
        talkSpeaker = 0;
        panColumn = 0;
        panRow = 0;
        moving = false;
        backgroundColor = 0;
        flashing = false;
        bumpCount = 0;
        bumping = false;
        inCutscene = false;
        eventBusy = false;
        eventId = 0;
        eventAction = 0;
        mapEvents.removeAllElements();
        eventStep = -1;
        eventEntry = -1;
    }

    /**
     * Every sprite of type 126 in sprites moves the camera and the party to its position. If
     * several match, the last one wins. State 4 is entered even when sprites is null or has no
     * such sprite.
     */
    private void refreshEntities() {
        Sprite entity;
        if (sprites != null) {
            for (byte i = 0; i < sprites.size(); i++) {
                entity = (Sprite) sprites.elementAt(i);
                if (entity.imageId == 126) {
                    // The camera is placed so the marker sits at the screen centre.
                    cameraX = entity.targetX - (screenWidth >> 1);
                    cameraY = entity.targetY - (screenHeight >> 1);
                    party.move(entity.targetX, entity.targetY, true, this);
                    // Clearing the low bit of the animation id picks the even animation of the
                    // pair. For example, 7 becomes 6.
                    party.player.setAnimation(party.player.animId >> 1 << 1);
                    cameraTargetX = entity.targetX;
                    cameraTargetY = entity.targetY;
                    party.player.facingLeft = entity.facingLeft;
                }
            }
        }

        setState((byte) 4);
    }

    // Every condition of the given entry must pass; some conditions set eventAction on their outcome.
    private boolean checkTriggerConditions(int entryIndex, int conditionIndex) {
        LevelData event = (LevelData) mapEvents.elementAt(entryIndex);

        for (byte i = 0; i < event.conditions[conditionIndex].length; i++) {
            boolean success = false;
            byte conditionType = event.conditions[conditionIndex][i][0];
            int param;
            int value;
            boolean found;
            int spriteIndex;
            boolean spriteOnTile;
            int j;
            boolean match;
            int index;
            switch (conditionType) {
                case 1:
                    success = true;
                    break;
                case 3:
                    byte mapId = event.conditions[conditionIndex][i][1];
                    success = currentMap == mapId;
                    break;
                case 5:
                    byte spriteMapId = event.conditions[conditionIndex][i][1];
                    param = event.conditions[conditionIndex][i][2];
                    int spriteKey = event.conditions[conditionIndex][i][3];
                    int tileX1 = event.conditions[conditionIndex][i][4];
                    int tileY1 = event.conditions[conditionIndex][i][5];
                    int tileX2 = event.conditions[conditionIndex][i][6];
                    int tileY2 = event.conditions[conditionIndex][i][7];
                    int tileX3 = event.conditions[conditionIndex][i][8];
                    int tileY3 = event.conditions[conditionIndex][i][9];
                    int tileX4 = event.conditions[conditionIndex][i][10];
                    int tileY4 = event.conditions[conditionIndex][i][11];
                    spriteOnTile = false;
                    // Type 5 passes when currentMap matches and some sprite with the given type
                    // and speed stands on any of the four listed tiles.
                    if (spriteMapId == currentMap) {
                        for (spriteIndex = 0; spriteIndex < sprites.size(); spriteIndex++) {
                            Sprite sprite = (Sprite) sprites.elementAt(spriteIndex);
                            if (sprite.imageId == param && sprite.sceneKey == spriteKey) {
                                int spriteTileX = pixelToTileX(sprite.targetX, sprite.targetY);
                                int spriteTileY = pixelToTileY(sprite.targetX, sprite.targetY);
                                if ((spriteTileX == tileX1 && spriteTileY == tileY1) || (spriteTileX == tileX2 && spriteTileY == tileY2) || (spriteTileX == tileX3 && spriteTileY == tileY3) || (spriteTileX == tileX4 && spriteTileY == tileY4)) {
                                    spriteOnTile = true;
                                    break;
                                }
                            }
                        }
                    }
                    success = spriteOnTile;
                    break;
                case 6:
                    byte touchMapId = event.conditions[conditionIndex][i][1];
                    value = event.conditions[conditionIndex][i][2];
                    // A negative stored item type is remapped by 128 - value. For example, -5
                    // becomes 133. Type 6 then needs both currentMap and speakerCode to match, or
                    // map 0 with currentMap 3, 14, 21 or 32 and speakerCode 100.
                    if (value < 0) {
                        value = 128 - value;
                    }

                    if (currentMap == touchMapId && speakerCode == value) {
                        success = true;
                    } else {
                        success = touchMapId == 0 && (currentMap == 3 || currentMap == 14 || currentMap == 21 || currentMap == 32) && speakerCode == 100;
                    }
                    break;
                case 7:
                    byte itemId = event.conditions[conditionIndex][i][1];
                    param = event.conditions[conditionIndex][i][2];
                    int compareMode = event.conditions[conditionIndex][i][3];
                    int passAction = event.conditions[conditionIndex][i][4];
                    int failAction = event.conditions[conditionIndex][i][5];
                    // Type 7 counts matching items either in the party's tiles or in its items,
                    // chosen by the item's category. Mode 0 passes when the count is at least the
                    // byte, and any other mode passes when the count is below it. Either outcome
                    // writes eventAction.
                    if (DataManager.items[itemId - 1].category == 1) {
                        value = 0;
                        if (party.keyItems != null) {
                            for (j = 0; j < party.keyItems.length; j++) {
                                if (party.keyItems[j] != null) {
                                    ItemRecord keyItem = party.keyItems[j];
                                    if (keyItem.id == itemId) {
                                        value++;
                                    }
                                }
                            }
                        }
                    } else {
                        value = 0;
                        if (party.items != null) {
                            for (j = 0; j < party.items.length; j++) {
                                if (party.items[j] != null) {
                                    ItemRecord item = party.items[j];
                                    if (item.id == itemId) {
                                        value++;
                                    }
                                }
                            }
                        }
                    }

                    if (compareMode == 0) {
                        if (value >= param) {
                            eventAction = passAction;
                            success = true;
                        } else {
                            eventAction = failAction;
                        }
                    } else if (value < param) {
                        eventAction = passAction;
                        success = true;
                    } else {
                        eventAction = failAction;
                    }
                    break;
                case 8:
                    success = !battleStarted;
                    break;
                case 9:
                    byte slotItemId = event.conditions[conditionIndex][i][1];
                    param = event.conditions[conditionIndex][i][2];
                    value = slotItemId;
                    found = false;

                    for (j = 0; j < party.members.length; j++) {
                        // Item id -1 in type 9 means any slot holding a positive value.
                        if (value == -1 && party.members[j] > 0) {
                            found = true;
                            break;
                        }

                        if (party.members[j] == value && value != -1) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        success = true;
                    } else {
                        eventAction = param;
                    }
                    break;
                case 11:
                    success = false;
                    break;
                case 12:
                    // Type 12 passes when the key code is 53 (Canvas.KEY_NUM5) or equals the value
                    // of KEY_FIRE.
                    success = keyCode == Canvas.KEY_NUM5 || keyCode == KEY_FIRE;
                    break;
                case 14:
                    // Type 14 also marks the event as busy, and passes only when no cutscene,
                    // talk, move, fade or bump is in progress.
                    eventBusy = true;
                    actionRunning = !inCutscene && !talking && !moving && !flashing && !bumping;
                    success = actionRunning;
                    break;
                case 15:
                    success = !talking;
                    break;
                case 16:
                    // Remaining bytes are (x, y) tile pairs the player may stand on.
                    byte playerMapId = event.conditions[conditionIndex][i][1];
                    byte[] condition = event.conditions[conditionIndex][i];
                    match = false;
                    if (currentMap == playerMapId) {
                        j = pixelToTileX(party.player.targetX, party.player.targetY);
                        index = pixelToTileY(party.player.targetX, party.player.targetY);

                        // The loop count is (length - 2) >> 1, because subtraction binds before
                        // the shift. A 6-byte condition gives 2 pairs, at bytes 2-3 and 4-5.
                        for (int pair = 0; pair < condition.length - 2 >> 1; pair++) {
                            if (j == condition[(pair << 1) + 2] && index == condition[(pair << 1) + 3]) {
                                match = true;
                                break;
                            }
                        }
                    }

                    success = match;
                    break;

                case 18:
                    byte mapMode = event.conditions[conditionIndex][i][1];
                    // Type 18 with mode 0 passes when party.hero.hp is positive. Any other mode
                    // passes when it is zero or negative.
                    if (party.hero.hp > 0) {
                        if (mapMode == 0) {
                            success = true;
                        } else {
                            success = false;
                        }
                    } else if (mapMode == 0) {
                        success = false;
                    } else {
                        success = true;
                    }
                    break;
                case 19:
                    byte expectedFloor = event.conditions[conditionIndex][i][1];
                    success = mazeFloor == expectedFloor;
                    break;
                case 20:
                    byte flagIndex = event.conditions[conditionIndex][i][1];
                    param = event.conditions[conditionIndex][i][2];
                    byte flagFailAction = event.conditions[conditionIndex][i][3];
                    value = flagIndex;
                    // Type 20 with mode 0 needs the flag to be 1, and any other mode needs it to
                    // be 0. On failure it writes the fail action.
                    if (param == 0) {
                        if (flags[value] == 1) {
                            success = true;
                        } else {
                            eventAction = flagFailAction;
                        }
                    } else if (flags[value] == 0) {
                        success = true;
                    } else {
                        eventAction = flagFailAction;
                    }
                    break;
                case 21:
                    byte ownedItemId = event.conditions[conditionIndex][i][1];
                    param = event.conditions[conditionIndex][i][2];
                    byte ownedFailAction = event.conditions[conditionIndex][i][3];
                    value = ownedItemId;
                    match = false;
                    index = 0;
                    // Type 21 with mode 0 looks in the party slots first, then at the buffer entry
                    // at ownedItemId minus GameConfig.heroIdBase. Any other mode checks only the
                    // buffer entry. The loop tests the same entry each pass.
                    if (param == 0) {
                        for (index = 0; index < party.members.length; index++) {
                            if (party.members[index] == value) {
                                match = true;
                                break;
                            }
                        }

                        if (!match) {
                            for (index = 0; index < party.companionStates.length; index++) {
                                if(party.companionStates[value - GameConfig.heroIdBase] == 1)
                                {
                                    match = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        for (index = 0; index < party.companionStates.length; index++) {
                            if (party.companionStates[value - GameConfig.heroIdBase] == 1) {
                                match = true;
                                break;
                            }
                        }
                    }

                    if (match) {
                        success = true;
                    } else {
                        eventAction = ownedFailAction;
                    }
                    break;
                case 22:
                    byte objectCode = event.conditions[conditionIndex][i][1];
                    // Type 22 compares eventParam with a signed byte, so it can only match values
                    // from -128 to 127.
                    success = eventParam == objectCode;
                    break;
                case 23:
                    byte absentItemId = event.conditions[conditionIndex][i][1];
                    byte absentFailAction = event.conditions[conditionIndex][i][2];
                    value = absentItemId;
                    match = false;

                    for (j = 0; j < party.members.length; j++) {
                        // Type 23 is the inverse of type 9: it passes only when the item is absent
                        // (or, for -1, no slot is positive), and writes its fail action otherwise.
                        if (value == -1 && party.members[j] > 0) {
                            match = true;
                            break;
                        }

                        if (party.members[j] == value && value != -1) {
                            match = true;
                            break;
                        }
                    }

                    if (match) {
                        eventAction = absentFailAction;
                        success = false;
                    } else {
                        success = true;
                    }
                    break;
                case 24:
                    // Type 24 always passes. It sets creditsDone when its byte is 0 and clears it
                    // otherwise.
                    byte creditsMode = event.conditions[conditionIndex][i][1];
                    if (creditsMode == 0) {
                        creditsDone = true;
                    } else {
                        creditsDone = false;
                    }
                    success = true;
                    break;
            }

            if (!success) {
                return false;
            } else {
                new StringBuffer().append("deal_eventTriggerJudge ").append(i).append(" success! ").toString();
                new StringBuffer().append("eventID ").append(entryIndex).append(" success! ").toString();
            }
        }

        return true;
    }


    /*
     * Runs a tile-map scene: the camera pans toward a target tile and shakes, sprites near the view
     * are culled and drawn, and a paged dialog box shows wrapped text. Script-style actions add or
     * remove items, money, party members and scene sprites, and most end by calling startTalk, which
     * wraps the message into messageLines, sets the page count in pageCount and resets the page index
     * pageIndex that drawDialog reads. Scene sprites live in the sprites Vector, identified by their
     * imageId and sceneKey pair, and findFreeCell places new ones using collisionMap and the other sprites'
     * tile offsets. Images come from resources whose PNG signature and IEND chunk are rebuilt on load.
     */


	/**
	 * Called once per frame to move the camera. Panning uses fixed steps, so the camera can step
	 * past the exact pixel target; it stops when the tile under the screen centre equals
	 * (panColumn, panRow), not when the pixels match.
	 */
	private void updateCamera()
	{

		if (moving)
		{
			// The destination is the target tile's pixel position minus half the screen, which
			// puts that tile at the screen centre.
			int destinationX = tileCenterX(panColumn, panRow) - (screenWidth >> 1);
			int destinationY = rowCenterY(panRow) - (screenHeight >> 1);

			int tileX = pixelToTileX(cameraX + (screenWidth >> 1), cameraY + (screenHeight >> 1));
			int tileY = pixelToTileY(cameraX + (screenWidth >> 1), cameraY + (screenHeight >> 1));
			if (tileX == panColumn && tileY == panRow)
			{
				moving = false;
			}
			else
			{

				if (cameraX < destinationX)
				{
					cameraX += stepX * moveSpeed;
				}
				else if (cameraX > destinationX)
				{
					cameraX -= stepX * moveSpeed;
				}

				if (cameraY < destinationY)
				{
					cameraY += stepY * moveSpeed;
				}
				else if (cameraY > destinationY)
				{
					cameraY -= stepY * moveSpeed;
				}
				moving = true;
			}
		}
		if (bumping)
		{ //屏幕上下震动
			if (bumpCount > 0)
			{
				// Parity gives alternating offsets: with bumpCount 4 the camera moves +2, -2, +2,
				// -2 and ends where it started.
				cameraY += (bumpCount % 2 == 0 ? 2 : -2);
				bumpCount--;
			}
			else
			{
				bumping = false;
			}
		}
		if (flashing)
		{ //计时递减，到零时结束
			flashFrames--;
			if (flashFrames == 0)
			{
				flashing = false;
			}
		}
		// Clamping is skipped while panning or shaking, so neither movement is cut short by the
		// map edge.
		if (!moving && !bumping)
		{
			clampCamera();
		}
	}

	/**
	 * Collects every sprite whose box overlaps the screen into one list through insertByDepth,
	 * then draws the list in the order that method leaves it. Mob sprites take their half-extents
	 * from GameConfig.spriteTable row imageId - 72, columns 6 and 7; scene sprites use a fixed 16 by
	 * 32.
	 */
	private void drawVisibleSprites()
	{
		Vector visible = new Vector();
		if (sceneryObjects != null)
		{
			for (byte index = 0; index < sceneryObjects.length; ++index)
			{
				if (sceneryObjects[index].targetX - cameraX + GameConfig.spriteTable[sceneryObjects[index].imageId - 72][6] > 0 && sceneryObjects[index].targetX - cameraX - GameConfig.spriteTable[sceneryObjects[index].imageId - 72][6] < screenWidth && sceneryObjects[index].targetY - cameraY + GameConfig.spriteTable[sceneryObjects[index].imageId - 72][7] > 0 && sceneryObjects[index].targetY - cameraY - GameConfig.spriteTable[sceneryObjects[index].imageId - 72][7] < screenHeight)
				{
					insertByDepth(sceneryObjects[index], visible);
				}
			}
		}
		if (sprites != null)
		{
			for (byte index = 0; index < sprites.size(); ++index)
			{
				Sprite sprite = (Sprite) sprites.elementAt(index);
				if (sprite.targetX - cameraX + 16 > 0 && sprite.targetX - cameraX - 16 < screenWidth && sprite.targetY - cameraY + 32 > 0 && sprite.targetY - cameraY - 32 < screenHeight)
				{
					insertByDepth(sprite, visible);
				}
			}
		}
		for (byte index = 0; index < visible.size(); ++index)
		{
			Sprite sprite = (Sprite) visible.elementAt(index);
			sprite.drawFrame(cameraX, cameraY);
		}
	}

	/**
	 * Draws the dialog box at GameConfig.descTextY. It draws the optional header image aligned to the
	 * right edge, then the portrait frame, the speaker name and the current page of messageLines.
	 * Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER.
	 */
	private void drawDialog(Graphics g, int speakerId)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		if (portraitImage != null)
		{
			drawSprite(g, portraitImage, screenWidth - portraitImage.getWidth(), GameConfig.descTextY - portraitImage.getHeight(), 20, 20);
		}
		//! 绘制头像框
		panelSprites[GameConfig.selectedEntry][0].setTarget(GameConfig.panelSizes[GameConfig.selectedEntry][0] >> 1, GameConfig.descTextY);
		panelSprites[GameConfig.selectedEntry][0].drawFrame(0, 0);

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(16777215);
		// The speaker name depends on the id range. Ids below 46 index shortLabels from 41, ids of
		// 110 and above index longLabels from 110, and everything between uses one fixed name.
		if (speakerId < 46)
		{
			g.drawString(GameConfig.shortLabels[speakerId - 41], 46, GameConfig.descTextY - GameConfig.panelSizes[GameConfig.selectedEntry][1] + 8, Graphics.HCENTER | Graphics.TOP);
		}
		else if (speakerId >= 110)
		{
			g.drawString(GameConfig.longLabels[speakerId - 110], 46, GameConfig.descTextY - GameConfig.panelSizes[GameConfig.selectedEntry][1] + 8, Graphics.HCENTER | Graphics.TOP);
		}
		else
		{
			g.drawString("莱布尼尔", 46, GameConfig.descTextY - GameConfig.panelSizes[GameConfig.selectedEntry][1] + 8, Graphics.HCENTER | Graphics.TOP);
		}
		panelSprites[GameConfig.descPanel][0].setAnimation(1);
		panelSprites[GameConfig.descPanel][0].setAnimation(0);
		panelSprites[GameConfig.descPanel][0].drawFrame(-(screenWidth >> 1), -(GameConfig.descTextY - (screenHeight >> 1) + GameConfig.panelSizes[GameConfig.descPanel][1]));

		g.setClip(0, 0, screenWidth, screenHeight);
		int firstLine;
		for (int line = firstLine = pageIndex * GameConfig.linesPerPage; line < firstLine + GameConfig.linesPerPage; line++)
		{
			if (line < messageLines.size())
			{
				g.drawString(messageLines.elementAt(line).toString(), textUnit, GameConfig.descTextY + 10 + (line - firstLine) * lineHeight, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Stores the three roll values, copies the current party slots into heroImageIds, starts a
	 * wipe effect and switches to state 5.
	 */
	private void beginTransition(int roll0, int roll1, int roll2)
	{

		battleEnemyIds[0] = roll0;
		battleEnemyIds[1] = roll1;
		battleEnemyIds[2] = roll2;

		for (byte slot = 0; slot < heroImageIds.length; ++slot)
		{
			heroImageIds[slot] = party.members[slot];
		}

		escapeBlocked = true;
		ScreenEffects.startWipe(3, false, 2, 0);
		setState((byte) 5);
	}

	/**
	 * Replaces the current dialog. The speaker is always defaultTalkId, which must be at least 110
	 * because it indexes GameConfig.portraitFlags from 110.
	 */
	private void startTalk(String text)
	{

		talkSpeaker = GameConfig.defaultTalkId;
		talkText = text;
		talking = true;
		// Cleared first so the previous speaker's header image is never drawn with the new text.
		portraitImage = null;
		if (GameConfig.portraitFlags[talkSpeaker - 110] == 1)
		{

			portraitImage = loadImage(GameConfig.imagePath + "/" + talkSpeaker);
		}
		new StringBuffer().append("action_sysTalk eventTalk=").append(talkText).toString();
		// The wrap width is the screen minus a margin on each side, 240 - 36 = 204, with a fixed
		// 18 pixels per character. That allows 11 characters per line, because 11 * 18 = 198 fits
		// and 12 * 18 = 216 does not.
		messageLines = wrapText(font, talkText, screenWidth - (textUnit << 1), "/", textUnit);
		new StringBuffer().append("action_sysTalk mapTalkContent.size=").append(messageLines.size()).toString();
		// The page count rounds up. For example, 7 lines at 3 per page gives 7 / 3 + 1 = 3 pages.
		pageCount = messageLines.size() % GameConfig.linesPerPage > 0 ? messageLines.size() / GameConfig.linesPerPage + 1 : messageLines.size() / GameConfig.linesPerPage;
		pageIndex = 0;
	}

	/**
	 * Here the item's width field serves as its equipped flag. Every held copy of itemId is marked
	 * equipped, and any other equipped item whose category matches the definition's category is
	 * unequipped, so only one kind per category stays equipped.
	 */
	private void equipItem(int itemId)
	{

		if (party != null)
		{

			for (byte slot = 0; slot < party.items.length; ++slot)
			{

				if (party.items[slot] != null && party.items[slot].id == itemId)
				{

					party.items[slot].equipState = 1;
					continue;

				}
				if (party.items[slot] != null && DataManager.items[itemId - 1].category == party.items[slot].category && party.items[slot].equipState == 1)
				{

					party.items[slot].equipState = 0;

				}
			}
			startTalk("装备了" + DataManager.items[itemId - 1].name);
		}
	}

	/**
	 * Items with category 1 are kept in party.keyItems, and only the first match is removed whatever
	 * count says. Other items are removed from party.items, up to count copies. The message always
	 * reports the requested count.
	 */
	private void removeItem(int itemId, int count)
	{

		int remaining = count;
		if (party != null)
		{

			if (DataManager.items[itemId - 1].category == 1)
			{

				for (byte slot = 0; slot < party.keyItems.length; ++slot)
				{

					if (party.keyItems[slot] != null && party.keyItems[slot].id == itemId)
					{

						party.keyItems[slot] = null;
						startTalk("失去了" + count + "个" + DataManager.items[itemId - 1].name);
						return;

					}
				}

			}
			else
			{

				for (byte slot = 0; slot < party.items.length; ++slot)
				{

					if (party.items[slot] != null && remaining > 0 && party.items[slot].id == itemId)
					{

						party.items[slot] = null;
						--remaining;

					}
				}
				startTalk("失去了" + count + "个" + DataManager.items[itemId - 1].name);

			}
		}
	}

	/**
	 * An itemId of 0 or less means money. Items with category 1 go into the first empty keyItems slot,
	 * and no message appears if none is free. Other items fill empty item slots one copy at a
	 * time, and any copies left over are handed to beginTrade.
	 */
	private void addItem(int itemId, int count)
	{

		int remaining = count;
		if (itemId > 0)
		{

			if (party != null)
			{

				if (DataManager.items[itemId - 1].category == 1)
				{

					for (byte slot = 0; slot < party.keyItems.length; ++slot)
					{

						if (party.keyItems[slot] == null)
						{

							party.keyItems[slot] = DataManager.items[itemId - 1].copy();
							startTalk("取得了" + count + "个" + DataManager.items[itemId - 1].name);
							return;

						}
					}

				}
				else
				{

					for (byte slot = 0; slot < party.items.length; ++slot)
					{

						if (party.items[slot] == null && remaining > 0)
						{

							party.items[slot] = DataManager.items[itemId - 1].copy();
							--remaining;

						}
					}

					if (itemId == 6)
					{

						party.storage[5] = 0;
					}
					if (remaining > 0)
					{

						// The leftover id and amount are kept, and the current state is saved,
						// before beginTrade takes over.
						leftoverItemId = itemId;
						leftoverItemCount = remaining;

						previousState = state;
						beginTrade();
					}
					startTalk("取得了" + count + "个" + DataManager.items[itemId - 1].name);

				}

			}

		}
		else
		{

			// Each unit is worth 100, capped at 999999. For example, a count of 5 adds 500.
			party.hero.gold = Math.min(party.hero.gold + count * 100, 999999);
			startTalk("取得了" + count * 100 + "银");
		}
	}

	/**
	 * Puts the member in the first slot holding -1. A positive id also sets its buffer entry to
	 * -1, while a negative id is made positive and leaves the buffer alone. When every slot is
	 * taken, the buffer entry is set to 1 instead and a different message is shown.
	 */
	private void recruitMember(int memberId)
	{

		boolean joined = false;

		for (byte slot = 0; slot < party.members.length; ++slot)
		{

			if (party.members[slot] != -1)
			{

				continue;
			}

			if (memberId > 0)
			{

				party.setMember(slot, memberId, this);
				party.companionStates[memberId - GameConfig.heroIdBase] = -1;

			}
			else
			{

				memberId = Math.abs(memberId);
				party.setMember(slot, memberId, this);
			}

			startTalk(GameConfig.shortLabels[memberId - GameConfig.heroIdBase] + "加入了队伍");
			joined = true;
			break;
		}

		if (!joined)
		{

			memberId = Math.abs(memberId);
			party.companionStates[memberId - GameConfig.heroIdBase] = 1;
			startTalk(GameConfig.shortLabels[memberId - GameConfig.heroIdBase] + "回到了精灵泉");
		}
	}

	/**
	 * Only the first slot holding memberId is cleared to -1, and that member's buffer entry is set
	 * back to 1.
	 */
	private void dismissMember(int memberId)
	{

		for (byte slot = 0; slot < party.members.length; ++slot)
		{

			if (party.members[slot] == memberId)
			{

				party.companionStates[memberId - GameConfig.heroIdBase] = 1;
				party.setMember(slot, -1, this);
				startTalk(GameConfig.shortLabels[memberId - GameConfig.heroIdBase] + "离开了队伍");
				return;
			}
		}
	}

	/**
	 * Finds the first scene sprite with this imageId and sceneKey pair and changes its animation and
	 * alpha. A flip value of 1 turns it to face left, and any other value leaves its facing as it
	 * was.
	 */
	private void setSpriteFlags(int posX, int animation, int alpha, int flip, int speedX)
	{

		Sprite target = null;

		if (sprites != null)
		{

			for (byte index = 0; index < sprites.size(); ++index)
			{

				if (((Sprite) sprites.elementAt(index)).imageId == posX && ((Sprite) sprites.elementAt(index)).sceneKey == speedX)
				{

					target = (Sprite) sprites.elementAt(index);
					break;
				}
			}
		}

		target.setAnimation(animation);
		target.alpha = alpha;
		if (flip == 1)
		{

			target.facingLeft = true;
		}

		inCutscene = true;
	}

	/**
	 * Creates or updates a scene sprite keyed by spriteId and sceneKey. A tileX of -1 copies the
	 * position from the player (id 126) or from a matching interactiveObjects entry, and otherwise uses
	 * the free cell nearest the first sprite with imageId 126 or 0 and sceneKey 0. A tileX of -2 copies
	 * the position from party.followers. Any other tileX places the sprite at (tileX, tileY) with
	 * the given animation.
	 */
	private void spawnSprite(int spriteId, int tileX, int tileY, int animation, int alpha, int flip, int flagIndex, int speedX)
	{

		if (flagIndex == -1 || flags[flagIndex] == 1)
		{

			boolean isNew = true;
			Sprite sprite = null;
			int nearX = 0;
			int nearY = 0;
			boolean found = false;

			if (sprites != null)
			{

				for (byte index = 0; index < sprites.size(); ++index)
				{

					if (((Sprite) sprites.elementAt(index)).imageId == spriteId && ((Sprite) sprites.elementAt(index)).sceneKey == speedX)
					{

						sprite = (Sprite) sprites.elementAt(index);
						isNew = false;
						break;
					}
				}
			}

			if (isNew)
			{

				// The resource folder depends on the id range: 46 to 71 use effectFolder, 72 to 109
				// use mapDir, and all other ids use commonDir. The image is loaded only if
				// loadResource left images[spriteId] empty.
				if (spriteId > 45 && spriteId < 72)
				{

					ScreenEffects.loadResource(GameConfig.effectFolder + "/" + spriteId + ".dat", spriteId);
					if (ScreenEffects.images[spriteId] == null)
					{

						ScreenEffects.images[spriteId] = loadImage(GameConfig.effectFolder + "/" + spriteId);
					}

				}
				else if (spriteId >= 72 && spriteId < 110)
				{

					ScreenEffects.loadResource(GameConfig.mapDir + "/" + spriteId + ".dat", spriteId);
					if (ScreenEffects.images[spriteId] == null)
					{

						ScreenEffects.images[spriteId] = loadImage(GameConfig.mapDir + "/" + spriteId);
					}

				}
				else
				{

					ScreenEffects.loadResource(GameConfig.commonDir + "/" + spriteId + ".dat", spriteId);
					if (ScreenEffects.images[spriteId] == null)
					{

						ScreenEffects.images[spriteId] = loadImage(GameConfig.commonDir + "/" + spriteId);
					}
				}

				sprite = new Sprite(spriteId, spriteId);

			}

			sprite.speedY = 1;
			sprite.sceneKey = speedX;

			if (tileX == -1)
			{

				if (spriteId == 126)
				{

					sprite.offsetX = pixelToTileX(party.player.targetX, party.player.targetY);
					sprite.offsetY = pixelToTileY(party.player.targetX, party.player.targetY);

					// Shifting right then left by 1 clears the lowest bit of the copied animation
					// id, so 5 becomes 4.
					sprite.setAnimation(party.player.animId >> 1 << 1);

					sprite.setTarget(party.player.targetX, party.player.targetY);
					sprite.facingLeft = party.player.facingLeft;

				}
				else
				{

					if (interactiveObjects != null)
					{

						for (byte index = 0; index < interactiveObjects.length; ++index)
						{

							if (interactiveObjects[index].imageId == spriteId && interactiveObjects[index].sceneKey == speedX)
							{

								sprite.offsetX = pixelToTileX(interactiveObjects[index].targetX, interactiveObjects[index].targetY);
								sprite.offsetY = pixelToTileY(interactiveObjects[index].targetX, interactiveObjects[index].targetY);
								found = true;
								sprite.setAnimation(interactiveObjects[index].animId >> 1 << 1);
								sprite.facingLeft = interactiveObjects[index].facingLeft;
								break;

							}
						}
					}

					if (!found)
					{

						for (byte index = 0; index < sprites.size(); ++index)
						{

							if ((((Sprite) sprites.elementAt(index)).imageId == 126 || ((Sprite) sprites.elementAt(index)).imageId == 0) && ((Sprite) sprites.elementAt(index)).sceneKey == 0)
							{

								nearX = ((Sprite) sprites.elementAt(index)).offsetX;
								nearY = ((Sprite) sprites.elementAt(index)).offsetY;
								break;
							}
						}

						int[] cell = findFreeCell(nearX, nearY);
						sprite.offsetX = cell[0];
						sprite.offsetY = cell[1];
						sprite.setAnimation(party.player.animId >> 1 << 1);
						sprite.facingLeft = party.player.facingLeft;
					}
					new StringBuffer().append(sprite.offsetX).append(" ").append(sprite.offsetY).toString();
					sprite.setTarget(tileCenterX(sprite.offsetX, sprite.offsetY), rowCenterY(sprite.offsetY));
				}

			}
			else if (tileX == -2)
			{

				for (int index = 0; index < party.followers.length; ++index)
				{

					if (party.followers[index] != null && party.followers[index].imageId == spriteId)
					{

						sprite.offsetX = pixelToTileX(party.followers[index].targetX, party.followers[index].targetY);
						sprite.offsetY = pixelToTileY(party.followers[index].targetX, party.followers[index].targetY);
						sprite.setAnimation(party.followers[index].animId >> 1 << 1);
						sprite.facingLeft = party.followers[index].facingLeft;

						sprite.setTarget(party.followers[index].targetX, party.followers[index].targetY);
						break;
					}
				}

			}
			else
			{

				sprite.offsetX = tileX;
				sprite.offsetY = tileY;
				sprite.setAnimation(animation);
				sprite.setTarget(tileCenterX(tileX, tileY), rowCenterY(tileY));

			}

			sprite.alpha = alpha;

			// Flip is applied only when the tile is given explicitly; the copy modes keep the
			// facing they copied.
			if (tileX > -1)
			{

				if (flip == 1)
				{

					sprite.facingLeft = true;
				}
				else
				{

					sprite.facingLeft = false;
				}
			}

			// A new sprite is appended only after it is fully placed, so the searches above never
			// see it half set up.
			if (isNew)
			{

				sprites.addElement(sprite);
			}

			inCutscene = true;
		}
	}

	/**
	 * Searches square rings around the centre, which is itself never tested. For each ring r it
	 * walks four edges of 2r cells each: the top edge left to right, the right edge downward, the
	 * bottom edge right to left and the left edge upward. For r = 1 that is (cx-1,cy-1),
	 * (cx,cy-1), (cx+1,cy-1), (cx+1,cy), (cx+1,cy+1), (cx,cy+1), (cx-1,cy+1), (cx-1,cy). A cell is
	 * taken if it lies inside the map, is not marked -2 and has no sprite on it. If none is found,
	 * {0, 0} is returned.
	 */
	private int[] findFreeCell(int centerX, int centerY)
	{

		int[] cell = new int[2];

		// The search stops once the ring's right edge reaches tileColumns, even if rows above or
		// below are still unsearched.
		for (int ring = 1; centerX + ring < tileColumns; ring++)
		{
			for (int step = 0; step < ring << 1; step++)
			{

				if (centerX - ring + step >= 0 && centerX - ring + step <= tileColumns - 1 && centerY - ring >= 0 && centerY - ring <= tileRows - 1 && (collisionMap[(centerY - ring) * tileColumns + centerX - ring + step] >> 6) != -2)
				{

					boolean free = true;
					for (byte index = 0; index < sprites.size(); index++)
					{

						Sprite sprite = (Sprite) sprites.elementAt(index);
						if (centerX - ring + step == sprite.offsetX && centerY - ring == sprite.offsetY)
						{

							free = false;
							break;
						}
					}

					if (free)
					{

						cell[0] = centerX - ring + step;
						cell[1] = centerY - ring;
						return cell;
					}
				}

				if (centerX + ring >= 0 && centerX + ring <= tileColumns - 1 && centerY - ring + step >= 0 && centerY - ring + step <= tileRows - 1 && (collisionMap[(centerY - ring + step) * tileColumns + centerX + ring] >> 6) != -2)
				{

					boolean free = true;
					for (byte index = 0; index < sprites.size(); index++)
					{

						Sprite sprite = (Sprite) sprites.elementAt(index);
						if (centerX + ring == sprite.offsetX && centerY - ring + step == sprite.offsetY)
						{

							free = false;
							break;
						}
					}

					if (free)
					{

						cell[0] = centerX + ring;
						cell[1] = centerY - ring + step;
						return cell;
					}
				}

				if (centerX + ring - step >= 0 && centerX + ring - step <= tileColumns - 1 && centerY + ring >= 0 && centerY + ring <= tileRows - 1 && (collisionMap[(centerY + ring) * tileColumns + centerX + ring - step] >> 6) != -2)
				{

					boolean free = true;
					for (byte index = 0; index < sprites.size(); index++)
					{

						Sprite sprite = (Sprite) sprites.elementAt(index);
						if (centerX + ring - step == sprite.offsetX && centerY + ring == sprite.offsetY)
						{

							free = false;
							break;
						}
					}

					if (free)
					{

						cell[0] = centerX + ring - step;
						cell[1] = centerY + ring;
						return cell;
					}
				}

				if (centerX - ring >= 0 && centerX - ring <= tileColumns - 1 && centerY + ring - step >= 0 && centerY + ring - step <= tileRows - 1 && (collisionMap[(centerY + ring - step) * tileColumns + centerX - ring] >> 6) != -2)
				{

					boolean free = true;
					for (byte index = 0; index < sprites.size(); index++)
					{

						Sprite sprite = (Sprite) sprites.elementAt(index);
						if (centerX - ring == sprite.offsetX && centerY + ring - step == sprite.offsetY)
						{

							free = false;
							break;
						}
					}

					if (free)
					{

						cell[0] = centerX - ring;
						cell[1] = centerY + ring - step;
						return cell;
					}
				}
			}
		}

		return cell;
	}

	/**
	 * Removes only the first sprite matching both imageId and sceneKey.
	 */
	private void removeSprite(int posX, int speedX)
	{

		if (sprites != null)
		{

			for (byte index = 0; index < sprites.size(); ++index)
			{

				if (((Sprite) sprites.elementAt(index)).imageId == posX && ((Sprite) sprites.elementAt(index)).sceneKey == speedX)
				{

					sprites.removeElementAt(index);
					return;
				}
			}
		}
	}

	private int randomInt(int bound)
	{

		// Shifting left then unsigned right by 1 clears the sign bit, so the remainder is never
		// negative. A bound of 0 or less returns 0.
		return bound > 0 ? (random.nextInt() << 1 >>> 1) % bound : 0;
	}

	/**
	 * Splits text into lines. A positive charWidth counts each character as that many pixels, and
	 * a negative one measures with textFont. A separator ends a line when the text before it fits;
	 * otherwise the cut is searched starting from the previous line's length. Any exception stops
	 * the split and returns the lines found so far.
	 */
	private static Vector wrapText(Font textFont, String text, int maxWidth, String separator, int charWidth)
	{
		Vector lines = new Vector();
		String rest = text;
		int lastCut = 1;
		int direction = 0;
		int cut = 0;
		int unitWidth = 0;

		if (charWidth > 0)
		{

			unitWidth = charWidth;
		}

		try
		{

			while (!rest.equals(""))
			{
				// Ignores a separator at cut when the text before it, which is substring(0, cut -
				// 1), is already at least maxWidth wide.
				if ((cut = rest.indexOf(separator)) > 0 && (charWidth < 0 && textFont.stringWidth(rest.substring(0, cut - 1)) >= maxWidth || charWidth > 0 && rest.substring(0, cut - 1).length() * unitWidth >= maxWidth))
				{

					cut = -1;
				}

				if (cut == -1)
				{

					if (lastCut > rest.length())
					{

						cut = rest.length();

					}
					else
					{

						cut = lastCut;
						// The search shrinks when the previous cut is too wide and grows
						// otherwise, one character at a time.
						if (charWidth > 0 ? rest.substring(0, cut).length() * unitWidth > maxWidth : textFont.stringWidth(rest.substring(0, cut)) > maxWidth)
						{

							direction = -1;
						}
						else
						{

							direction = 1;
						}

						if (cut < rest.length())
						{

							if (charWidth < 0)
							{

								while ((textFont.stringWidth(rest.substring(0, cut)) > maxWidth || textFont.stringWidth(rest.substring(0, cut + 1)) <= maxWidth) && (cut += direction) != rest.length())
								{

								}

							}
							else
							{

								// In fixed-width mode the cut stops on a character found in
								// breakChars. It also stops where the text no longer fits, unless
								// the character there is in keepChars, in which case it keeps
								// moving.
								while (GameConfig.breakChars.indexOf(rest.charAt(cut)) < 0 && (rest.substring(0, cut).length() * unitWidth <= maxWidth && rest.substring(0, cut + 1).length() * unitWidth <= maxWidth || GameConfig.keepChars.indexOf(rest.charAt(cut)) >= 0) && (cut += direction) != rest.length())
								{

								}
							}
						}
					}
				}

				lastCut = cut;
				lines.addElement(rest.substring(0, cut));
				if (cut == rest.length())
				{

					rest = "";

				}
				else
				{

					rest = rest.substring(cut);
					// A separator at the start of the remaining text is dropped, so it never opens
					// the next line.
					if (rest.substring(0, 1).equals(separator))
					{

						rest = rest.substring(1);
					}
				}
			}
		}
		catch (Exception exception)
		{

			new StringBuffer().append("getSubsection:").append(exception).toString();
		}

		return lines;
	}

	/**
	 * Returns true when a is level with or below p, meaning ay >= py. Otherwise it returns false
	 * if any of the three points has |dx| * 5 < 10 * |dy|, which means |dx| < 2|dy|. For example,
	 * a = (10, 0) and p = (13, 5) give 15 < 50, so the result is false.
	 */
	private static boolean hasClearLine(int ax, int ay, int bx, int by, int cx, int cy, int px, int py)
	{

		if (ay - py >= 0)
		{

			return true;
		}
		else if (Math.abs(ax - px) * 5 < 10 * Math.abs(ay - py) || Math.abs(bx - px) * 5 < 10 * Math.abs(by - py) || Math.abs(cx - px) * 5 < 10 * Math.abs(cy - py))
		{

			return false;
		}
		else
		{

			return true;
		}
	}

	/**
	 * The resource starts with an int giving the full PNG length, followed by that length minus 20
	 * bytes of body. The buffer is rebuilt as an 8-byte signature, the body, then the 12-byte
	 * IEND. For a length of 1000, the body fills offsets 8 to 987 and IEND fills 988 to 999. Any
	 * failure returns null.
	 */
	private static Image loadPng2(String path)
	{
		Image image = null;

		try
		{

			dataInput = null;
			dataInput = new DataInputStream("a".getClass().getResourceAsStream(path));
			DataInputStream stream = dataInput;
			int length;
			byte[] data = new byte[length = dataInput.readInt()];
			System.arraycopy(pngHeader, 0, data, 0, 8);
			stream.readFully(data, 8, length - 20);
			System.arraycopy(iendChunk, 0, data, length - 12, 12);
			image = Image.createImage(data, 0, data.length);
			dataInput.close();
			dataInput = null;
		}
		catch (Exception exception)
		{

			new StringBuffer().append("Error! === LoadImage").append(exception).toString();
			try { dataInput.close(); } catch (Exception closing) {}
		}

		return image;
	}


    /*
     * Turns the key press stored in keyCode into menu navigation and screen changes for a MIDP game
     * canvas. The navigate and edit handlers read keyCode, move a cursor, and on confirm call setState
     * with a numeric state code. They often save the current state in previousState first. Both
     * handlers clear keyCode at the end so each press is acted on once, and so does the exit
     * confirm; the exit key handler leaves it set, while text drawing and the loading accessor are
     * standalone helpers.
     */


	/**
	 * Left/up and right/down share one pair of branches, so the menu is a single list. The index
	 * wraps at both ends: with four actions, pressing up at 0 gives 3. Confirm dispatches on the
	 * action code stored at GameConfig.menuActions[titleMenuIndex], not on the index itself.
	 */
	private void handleNavigateKey() {
		if (this.keyCode == Canvas.KEY_NUM4 || this.keyCode == KEY_LEFT || this.keyCode == Canvas.KEY_NUM2 || this.keyCode == KEY_UP) {
			if (this.titleMenuIndex > 0) {
				--this.titleMenuIndex;
				this.loadMonsterImage(GameConfig.menuActions[this.titleMenuIndex]);
			} else {
				this.titleMenuIndex = GameConfig.menuActions.length - 1;
				this.loadMonsterImage(GameConfig.menuActions[this.titleMenuIndex]);
			}
		} else if (this.keyCode == Canvas.KEY_NUM6 || this.keyCode == KEY_RIGHT || this.keyCode == Canvas.KEY_NUM8 || this.keyCode == KEY_DOWN) {
			if (this.titleMenuIndex < GameConfig.menuActions.length - 1) {
				++this.titleMenuIndex;
				this.loadMonsterImage(GameConfig.menuActions[this.titleMenuIndex]);
			} else {
				this.titleMenuIndex = 0;
				this.loadMonsterImage(GameConfig.menuActions[this.titleMenuIndex]);
			}
		} else if (this.keyCode == Canvas.KEY_NUM5 || this.keyCode == KEY_FIRE || this.keyCode == KEY_SOFT_LEFT) {
			// Action 0 loads the level, builds scene 4, enters state 4 and starts the ready
			// events. All of this runs between startLoading and stopLoading, so the loading flag
			// covers the whole sequence.
			if (GameConfig.menuActions[this.titleMenuIndex] == 0) {
				this.startLoading("\u8bfb\u53d6\u4e2d");
				this.createHero();
				this.currentMap = 4;
				this.initScene();
				this.resetProgress();
				this.setState((byte)4);
				this.resetState();
				this.activateReadyEvents();
				this.startEvent();
				this.stopLoading();
			} else if (GameConfig.menuActions[this.titleMenuIndex] == 1) {
				// Save data is loaded before slotCursor is reset and state 10 is entered.
				this.loadSaveData();
				this.slotCursor = 0;
				this.setState((byte)10);
			} else if (GameConfig.menuActions[this.titleMenuIndex] == 2) {
				previousState = state;
				detailIndex = 0;
				setState((byte)30);
			} else if (GameConfig.menuActions[this.titleMenuIndex] == 3) {
				previousState = state;
				detailIndex = 0;
				setState((byte)28);
			} else if (GameConfig.menuActions[this.titleMenuIndex] == 4) {
				previousState = state;
				setState((byte)23);
			} else if (GameConfig.menuActions[this.titleMenuIndex] == 5) {
				openDownloadPage();
			} else if (GameConfig.menuActions[this.titleMenuIndex] == 6) {
				setState((byte)90);
			}
		} else if (this.keyCode == KEY_SOFT_RIGHT) {
			this.openTitleMenu();
		}
		this.keyCode = 0;
	}

	/**
	 * menuStage selects between two modes. In mode 0, gameMenuCursor moves within 0 to
	 * GameConfig.FRAME_COUNTS[GameConfig.menuPanel] - 1 without wrapping, and confirm dispatches on it. In mode 1, only the
	 * two soft keys are answered.
	 */
	private void handleEditKey() {
		if (this.menuStage == 0) {
			if (this.keyCode == Canvas.KEY_NUM2 || this.keyCode == KEY_UP) {
				if (this.gameMenuCursor > 0) {
					--this.gameMenuCursor;
				}
			} else if (this.keyCode == Canvas.KEY_NUM8 || this.keyCode == KEY_DOWN) {
				if (this.gameMenuCursor < GameConfig.FRAME_COUNTS[GameConfig.menuPanel] - 1) {
					++this.gameMenuCursor;
				}
			} else if (this.keyCode == Canvas.KEY_NUM5 || this.keyCode == KEY_FIRE || this.keyCode == KEY_SOFT_LEFT) {
				switch (this.gameMenuCursor) {
					case 0: {
						this.setState((byte)4);
						break;
					}
					case 1: {
						this.previousState = this.state;
						this.detailIndex = 0;
						this.setState((byte)30);
						break;
					}
					case 2: {
						// For currentMap 88 to 97 inclusive, item 2 does nothing and the state is
						// left unchanged.
						if (this.currentMap >= 88 && this.currentMap <= 97) {
							break;
						}
						this.loadSaveData();
						this.slotCursor = 0;
						this.subState = 0;
						this.setState((byte)20);
						// Unlike the other cases, previousState is assigned after setState here.
						this.previousState = this.state;
						break;
					}
					case 3: {
						this.previousState = this.state;
						this.setState((byte)23);
						break;
					}
					case 4: {
						// switch to the confirmation handled by the soft keys below
						this.menuStage = 1;
						break;
					}
					default:
						break;
				}
			} else if (this.keyCode == KEY_SOFT_RIGHT) {
				this.setState((byte)4);
			}
			// Runs after every key in mode 0, giving the selected button animation 0 and all
			// others animation 1, so the highlight always follows gameMenuCursor.
			for (byte button = 0; button < GameConfig.FRAME_COUNTS[GameConfig.menuPanel]; ++button) {
				if (this.gameMenuCursor == button) {
					this.panelSprites[GameConfig.menuPanel][button].setAnimation(0);
				} else {
					this.panelSprites[GameConfig.menuPanel][button].setAnimation(1);
				}
			}
		} else if (this.isKey(KEY_SOFT_LEFT)) {
			this.bgImage = null;
			this.loadTitleAssets();
			this.loadMonsterImage(GameConfig.menuActions[this.titleMenuIndex]);
			if (this.bannerImages[1] == null) {
				this.bannerImages[1] = this.loadImage(GameConfig.BASE_PATH + "/m" + 8);
			}
			this.setState((byte)11);
		} else if (this.isKey(KEY_SOFT_RIGHT)) {
			// Declining returns to mode 0 with gameMenuCursor unchanged.
			this.menuStage = 0;
		}
		this.keyCode = 0;
	}

	private boolean isKey(final int key) {
		return this.keyCode == key;
	}

	private static void openDownloadPage() {
		try {
			GameMIDlet.instance.platformRequest(GameCanvas.downloadUrl);
		} catch (ConnectionNotFoundException ex) {
		}
	}

	/**
	 * The soft keys move to state 95 or state 11. keyCode is cleared, as the menu handlers do, so a
	 * key still held on the next frame is not read again by state 95 or the title menu.
	 */
	private void handleSoftKeyPress() {
		if (this.isKey(KEY_SOFT_LEFT)) {
			this.setState((byte)95);
		} else if (this.isKey(KEY_SOFT_RIGHT)) {
			this.setState((byte)11);
		}
		this.keyCode = 0;
	}

	private static void drawText(final Graphics g, final String text, final int x, final int y, final int anchor, final int color) {
		g.setColor(color);
		// MIDP font constants: monospace face, plain style, small size.
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString(text, x, y, anchor);
	}

	/**
	 * The left soft key sets both quitRequested and the static exitFlag, shared by all instances; the
	 * right soft key only pauses.
	 */
	private void handleExitKey() {
		if (this.isKey(KEY_SOFT_LEFT)) {
			this.quitRequested = true;
			GameCanvas.exitFlag = true;
		} else if (this.isKey(KEY_SOFT_RIGHT)) {
			this.quitRequested = true;
		}
	}

	static boolean isLoading(GameCanvas canvas) {
		return canvas.loading;
	}


    /*
     * The event engine. Each entry of mapEvents is one event of the current map (a LevelData read by
     * DataManager.loadScenes): conditions[step] holds the step's conditions, actions[step] its actions,
     * talkTexts its talk texts and id its id. startEvent starts the first entry whose step-0
     * conditions pass; in state 9 runEventStep plays the later steps, each once its conditions
     * pass, usually type 14, which waits for the talk, the scene sprites, the camera, the flash and
     * the shake.
     */

    /**
     * Clears the scene and fills mapEvents with the current map's events. Runs after a map load, a
     * saved game's load, a scripted battle and at the end of every event.
     */
    private void activateReadyEvents() {
        resetState();
        if (DataManager.scenes != null && currentMap <= DataManager.scenes.length) {
            for (int i = 0; i < DataManager.scenes[currentMap - 1].length; i++) {
                mapEvents.addElement(DataManager.scenes[currentMap - 1][i]);
            }
        }
    }

    /**
     * Starts the first entry whose step-0 conditions pass, through state 17 into state 9, and
     * clears speakerCode so that a type-6 event does not start again. mapReady stays true, the map
     * free for input, when nothing starts. Nothing starts while the hero is between two tiles.
     */
    private void startEvent() {
        mapReady = true;
        if (stepPhase != 0) {
            return;
        }
        for (int i = 0; i < mapEvents.size(); i++) {
            if (checkTriggerConditions(i, 0)) {
                eventEntry = i;
                eventStep = 0;
                eventId = ((LevelData) mapEvents.elementAt(i)).id;
                speakerCode = -1;
                mapReady = false;
                loadProgress = 0;
                setState((byte) 17);
                return;
            }
        }
    }

    /**
     * Runs the actions of the running event's next step once its conditions pass (step 0's passed
     * in startEvent). Each action is a byte list, its code first:
     * 1 talk text; 2 addItem id count; 3 removeItem id count; 4 equipItem id; 5 recruitMember id;
     * 6 dismissMember id; 7 spawnSprite id column row animation alpha flip flag key;
     * 8 setSpriteFlags id animation alpha flip key; 9 removeSprite id key;
     * 10 battle enemy enemy enemy flag mode continue [tutorial] (-1 = no enemy; endBattle sets the
     * flag on a win with mode 0, on a loss with mode 1; a tutorial value 0, COST_STEP or COST_LIMIT
     * sets cleared and actionCost for tutorial 14, 13 or 15); 11 shop; 12 walk id key column row (updateFollowers
     * walks the sprite there); 13 flag index value; 14 moveHeroTo map column row;
     * 15 flash frames red green blue; 16 shake frames.
     * A battle or the shop ends the event; after the last step the event returns to the map with
     * refreshEntities, or shows the credits (state 27) when a type-24 condition set creditsDone.
     */
    private void runEventStep() {
        if (eventEntry < 0) {
            return;
        }
        LevelData event = (LevelData) mapEvents.elementAt(eventEntry);
        if (eventStep == event.conditions.length) {
            if (creditsDone) {
                creditsDone = false;
                setState((byte) 27);
            } else {
                refreshEntities();
            }
            activateReadyEvents();
            return;
        }
        if (eventStep > 0 && !checkTriggerConditions(eventEntry, eventStep)) {
            return;
        }
        byte[][] actions = event.actions[eventStep++];
        for (int i = 0; i < actions.length; i++) {
            byte[] action = actions[i];
            switch (action[0]) {
            case 1:
                startTalk(event.talkTexts[action[1]]);
                break;
            case 2:
                addItem(action[1], action[2]);
                break;
            case 3:
                removeItem(action[1], action[2]);
                break;
            case 4:
                equipItem(action[1]);
                break;
            case 5:
                recruitMember(action[1]);
                break;
            case 6:
                dismissMember(action[1]);
                break;
            case 7:
                spawnSprite(action[1], action[2], action[3], action[4], action[5], action[6], action[7], action[8]);
                break;
            case 8:
                setSpriteFlags(action[1], action[2], action[3], action[4], action[5]);
                break;
            case 9:
                removeSprite(action[1], action[2]);
                break;
            case 10:
                scriptedBattle = true;
                battleFlagIndex = action[4];
                battleFlagMode = action[5];
                continueAfterDefeat = action[6] == 1;
                cleared = action.length > 7 && action[7] >= 0;
                actionCost = cleared ? action[7] : 0;
                activateReadyEvents();
                beginTransition(action[1], action[2], action[3]);
                return;
            case 11:
                activateReadyEvents();
                enterShop();
                return;
            case 12:
                for (int j = 0; j < sprites.size(); j++) {
                    Sprite sprite = (Sprite) sprites.elementAt(j);
                    if (sprite.imageId == action[1] && sprite.sceneKey == action[2]) {
                        sprite.offsetX = action[3];
                        sprite.offsetY = action[4];
                        inCutscene = true;
                        break;
                    }
                }
                break;
            case 13:
                flags[action[1]] = action[2];
                break;
            case 14:
                moveHeroTo(action[1], action[2], action[3]);
                break;
            case 15:
                flashFrames = action[1];
                backgroundColor = (action[2] & 0xFF) << 16 | (action[3] & 0xFF) << 8 | action[4] & 0xFF;
                flashing = true;
                break;
            case 16:
                bumpCount = action[1];
                bumping = true;
                break;
            }
        }
    }

    /**
     * Turns the page of the talk that startTalk set up; after its last page the talk ends.
     */
    private void advanceTalk() {
        if (pageIndex < pageCount - 1) {
            pageIndex++;
        } else {
            talking = false;
        }
    }

    /**
     * TI script actions -2 and -3: starts the touched object's event, the entry with a type-22
     * condition on its code, which eventParam holds while startEvent tests the entries.
     */
    private void triggerScriptEvent() {
        eventParam = speakerCode;
        startEvent();
        eventParam = 0;
    }

    /**
     * Walks every scene sprite a step (stepX, stepY) toward the tile in its offsetX/offsetY,
     * with the map's walking animations and the standing one on arrival, and clears inCutscene
     * once each sprite stands on its tile with its animation played out.
     */
    private void updateSprites() {
        boolean done = true;
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            int dx = tileCenterX(sprite.offsetX, sprite.offsetY) - sprite.targetX;
            int dy = rowCenterY(sprite.offsetY) - sprite.targetY;
            if (dx != 0 || dy != 0) {
                // Directions as in movePlayer: 0 right-up, 1 left-down, 2 left-up, 3 right-down.
                setFacing(dy < 0 ? (dx < 0 ? 2 : 0) : (dx < 0 ? 1 : 3), sprite, 1);
                if (sprite.finished) {
                    sprite.setAnimation(sprite.animId);
                }
                int stepDx = Math.max(-stepX, Math.min(stepX, dx));
                int stepDy = Math.max(-stepY, Math.min(stepY, dy));
                sprite.setTarget(sprite.targetX + stepDx, sprite.targetY + stepDy);
                if (stepDx == dx && stepDy == dy) {
                    sprite.setAnimation(sprite.animId >> 1 << 1);
                }
                done = false;
            } else if (!sprite.finished) {
                done = false;
            }
        }
        if (done) {
            inCutscene = false;
        }
    }
}
