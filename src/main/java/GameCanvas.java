/*
 * Draws every screen of the game from one Canvas, picking what to show from a byte State, with
 * subState as a second selector inside several screens. The constructor sets the starting values,
 * starts a thread that runs this object's run method, and enters state 0 through setState. A
 * loading flag overrides every state and draws a spinner. Otherwise paint hands each state to its
 * draw helpers, which read the shared fields the game logic fills in. hideNotify saves the current
 * state and switches to the pause screen, state 25. Many fields are written by game logic and only
 * read here.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * One instance holds the whole game: screen state, battle data, shop and item lists, dialog
 * progress, map buffers and audio handles all live as fields on this canvas.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    private static DataInputStream dis = null;

    private static int KEY_RIGHT = 6;

    private static int STATE_BATTLE = 7;

    private static int STATE_SHOP = 5;

    private static int keyUp = 1;

    private static int keyDown = 2;

    private static int KEY_LEFT = 3;

    private static int ACTION_DEFEND = 4;

    /**
     * Animation counter read by the title screen; blinkTick % 8 / 4 gives 0 for values 0 to 3 and
     * 1 for 4 to 7, so the prompt is hidden for four ticks and then shown for four.
     */
    private int blinkTick;

    private Thread gameThread;

    private long lastFrameTime;

    private long frameStartTime;

    private Random random = new Random();

    private static Font SMALL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Logical screen size used for every clip, fill and centred string in paint; centred text sits
     * at x = 240 >> 1 = 120.
     */
    private static int SCREEN_WIDTH = 240;
    private static int SCREEN_HEIGHT = 320;

    /**
     * CANVAS_HEIGHT acts as a text line height in paint: the pause title and the second line of
     * the bag-full screen are offset by it.
     */
    private static byte CANVAS_WIDTH = 18;
    private static byte CANVAS_HEIGHT = 18;

    private static byte NORMAL_SPEED = 100;

    /**
     * State picks the top-level branch in paint; unknown values fall to the default branch and
     * draw nothing.
     */
    private byte State;
    private byte prevState;
    /**
     * subState picks the inner branch inside states 1, 16, 19, 20, 21 and 29, so the same number
     * means a different screen in each state.
     */
    private byte subState;

    private boolean paused = false;

    public static Graphics g;

    /**
     * Holds the state that was active when the app was hidden; hideNotify never stores 25 here, so
     * the saved value is always a real screen.
     */
    private byte lastActiveState;

    private int frameCounter = 0;

    private int keyCode;

    private Image[] images = new Image[4];

    private Image backgroundImage;

    private static String gameName = "project_moon";

    /**
     * While true, paint draws only the spinner and ignores State entirely.
     */
    private boolean loading;

    /**
     * Counts paints during loading; its value modulo 4 picks the spinner character.
     */
    private int loadProgress;

    private String loadStringTitle;

    private ImageCache cache;

    private Sprite[] heroes;
    private Sprite[] enemies;

    private Actor[] actors;
    private Actor[] reserveActors;

    private Sprite[] allyEffectPlayers;

    private Sprite cursorSprite;

    private Sprite background;

    private String message;

    private boolean messageShown;

    private boolean dialogShown;

    private int expGained;

    private int expGain;

    /**
     * Read by the battle result screen: 0 means victory, GameConfig.RESULT_LOSE means defeat, any
     * other value shows the level-up gains.
     */
    private int battleResult;

    private int battleTurn;

    private int turnIndex;

    private Image panelImage;
    private Image iconImage;
    private Image frameImage;
    private Image arrowImage;

    /**
     * Battle subStates 13, 14 and 15 overwrite this in paint before drawing a menu list, so
     * painting itself changes the selection value.
     */
    private int selectedIndex = 0;

    private int scrollOffset = 0;

    /**
     * targetIndex and lastTargetIndex start at the same value -2, so they compare equal until one
     * is changed.
     */
    private int targetIndex = -2;

    private int lastTargetIndex = -2;

    private int shakeOffset = 0;

    private int[] shakeDelta = new int[2];

    private int effectTimer = 0;

    private int[] enemyIds;
    private int[] allIds;

    private boolean targetAll;

    private int[] hpValues;

    private Sprite activeEffect;

    private int comboCount;

    private int bagIndex;

    private int menuIndex;

    private boolean battleStarted;

    private boolean inputLocked;

    private int eventPhase;

    private int fieldSize = 2;

    public int direction;

    public int stepX = 8;

    public int gridRows = 4;

    private int animSpeed = 2;

    private int enemySpeedY = 1;

    private int cameraX;

    private int cameraY;

    private int[] heroImageIds;

    private int[] battleRoll;

    private Party party;

    private int currentIndex;

    private Image headerImage;

    private Image[] iconImages;

    private Vector eventQueue;

    private int fileOffset;

    private int fileLength;

    private int backSlot;

    private boolean aboutOpen;

    /**
     * One byte per flag; the array length comes from GameConfig.FLAG_COUNT, set in the
     * constructor.
     */
    private byte[] flags;

    private int hitCount;

    private int missCount;

    private Vector dialogLines;

    private int itemCursor;

    private String dialogText;

    private boolean talking;

    private int dialogLine;

    private int dialogPage;

    private int dialogTimer;

    private boolean dialogWaiting;

    private int backgroundColor;

    private int flashFrames;

    private boolean flashing;

    private int bumpCount;

    private boolean bumping;

    private Vector scriptQueue;

    private int eventIndex;

    private int eventId;

    private int eventParam;

    private int eventTimer;

    private boolean eventBusy;

    private boolean eventDone;

    private boolean actionRunning;

    private boolean mapLoaded;

    private boolean suspended;

    private boolean cleared;

    private int cursorA;

    private int cursorB;

    private boolean bossMode;

    private boolean autoBattle;

    private int actionIndex;

    private int actionIndex2;

    private int animFrame2;

    private int animSpeed2;

    private int actionTimer;

    private boolean actionDone;

    private int shopType;

    private int shopCursor;

    private int shopScroll;

    private int shopCount;

    private Sprite[][] entryGrid;

    private int listRow;

    private boolean slotSelected;

    private int useItemId;

    private int useItemCount;

    private int tradeCursor;

    private int discountFlag;

    private int[] buyItemIds;

    private String buyInfo;

    private int buyCount;

    private int sellFlag;

    private int[] sellItemIds;

    private String sellInfo;

    private boolean sellMode;

    private int itemCount;

    private int itemScroll;

    private int itemTop;

    private int itemPage;

    private byte[][] itemData;

    private int creditScroll;

    private int creditTimer;

    private String[] creditLines;

    private int creditIndex;

    private boolean creditsDone;

    private Image[] bannerImages;

    private int bannerX;

    private int bannerY;

    private String bannerText;

    private boolean bannerVisible;

    private Image logoImage;

    private Image titleImage;

    private boolean titleShown;

    private Sprite[] mobSprites;

    private Sprite playerSprite;

    private int currentTrack;

    private int pendingTrack;

    private int volumeLevel;

    private boolean[] trackLoop;

    /**
     * Static, so the player array is shared by every GameCanvas instance rather than held per
     * canvas.
     */
    private static Player[] players;

    private VolumeControl[] volumeControls;

    public static boolean debugMode;

    private int mapWidth;

    private int mapHeight;

    private byte[] mapTiles;

    private byte[] collisionMap;

    private int attrWidth;

    private int attrHeight;

    private int[] codeTable;

    private int mapId;

    private int cachedLeft;

    private int cachedRight;

    private int cachedTop;

    private int cachedBottom;

    private Image tileImage;

    private Sprite[] drawObjects;

    private Sprite[] npcSprites;

    private int[] npcXs;

    private int[] npcYs;

    private int[] npcFrames;

    private int eventCount;

    private int[] eventData;

    private Image mapBuffer;

    private boolean needsRedraw;

    private int scrollX;

    private int scrollY;

    private int lastScrollX;

    private int lastScrollY;

    private int bufferWidth;

    private int bufferHeight;

    private int cellWidth;

    private int cellHeight;

    private int cellWidth2;

    private int cellHeight2;

    private int scaleX;

    private int scaleY;

    // PNG 文件头
    private static byte[] pngHeader = {(byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A};

    // PNG 结束块
    private static byte[] iendChunk = {0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82};

    private int loadStage;

    private static String downloadUrl = "http://portal.example/gamecms/go/jpgd";

    private static boolean exitFlag = false;

    /**
     * Static image drawn centred by state 95; it is skipped while still null.
     */
    private static Image bannerImage;

    /**
     * 构造函数，在此进行游戏初始化
     */
    public GameCanvas() {
        byte[] defaultBytes = {8, 100};
        heroImageIds = new int[]{0x2d, 0, 0x2a};
        battleRoll = new int[]{30, 26, 26};
        currentIndex = 3;
        // Flag storage is allocated once here, so its size is fixed for the life of the canvas.
        flags = new byte[GameConfig.FLAG_COUNT];
        creditLines = new String[]{"全体游戏制作人员", "感谢您对本游戏支持"};
        char[] punctuation = {'\uff0c', '\u3002', '\uff1f', ',', '.', '!', '\uff01', '?', '\u3001'};
        // currentTrack starts at -1 while pendingTrack starts at 0, so the two differ from the
        // outset.
        currentTrack = -1;
        pendingTrack = 0;
        volumeLevel = 6;
        needsRedraw = true;
        // The buffer is 272 by 352, each 32 pixels larger than the 240 by 320 screen.
        bufferWidth = 272;
        bufferHeight = 352;
        cellWidth = 16;
        cellHeight = 8;
        cellWidth2 = 32;
        cellHeight2 = 16;
        scaleX = 100;
        scaleY = 100;
        loadStage = 0;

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
        // The guard keeps a second hideNotify from overwriting lastActiveState with 25, which
        // would lose the screen to return to.
        if (State != 25) {
            lastActiveState = State;
            setState((byte) 25);
            // Music is stopped and keyCode cleared together, so no key held at the moment of
            // hiding stays pressed after return.
            stopMIDI();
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

    protected final void paint(Graphics g2) {
        // The font is set on every paint because the Graphics object passed in may differ from
        // call to call.
        g2.setFont(SMALL_FONT);
        // Keeps the current Graphics in the public static g so code holding no Graphics parameter
        // can draw during this paint; it is replaced on every call.
        g = g2;

        // One buffer serves both spinner screens; only one of them runs per paint, so it is never
        // appended to twice.
        StringBuffer sb = new StringBuffer();

        if (loading) {
            // Each paint advances the spinner. With loadProgress at 6 the index is 6 % 4 = 2,
            // which selects the backslash.
            loadProgress++;
            g2.setColor(0x000000);
            g2.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g2.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g2.setColor(0xffffff);
            int dot = loadProgress % 4;
            char[] CHAR_DOT = {'/', '-', '\\', '|'};
            // The title and spinner are drawn top-anchored at the screen centre, (120, 160).
            g2.drawString(sb.append(loadStringTitle).append(" ").append(CHAR_DOT[dot]).toString(), SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, Graphics.HCENTER | Graphics.TOP);
        } else {
            switch (State) {
                // Title screen: the prompt is drawn at y = 280, bottom-anchored, only on the
                // visible half of the blink cycle.
                case 2:
                    drawTransition(g2);
                    drawTitle(g2);
                    if (blinkTick % 8 / 4 > 0) {
                        g2.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        g2.setColor(0xffffff);
                        g2.drawString("按任意键继续", SCREEN_WIDTH >> 1, SCREEN_HEIGHT - 40, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    break;
                // Fixed loading screen with the same four-character spinner as the loading flag,
                // but with a constant caption instead of loadStringTitle.
                case 17: {
                    loadProgress++;
                    g2.setColor(0x000000);
                    g2.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g2.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g2.setColor(0xffffff);
                    char[] CHAR_DOT = {'/', '-', '\\', '|'};
                    g2.drawString(sb.append("读取中").append(" ").append(CHAR_DOT[loadProgress % 4]).toString(), SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
                case 4:
                    // Nothing is drawn until eventDone is set; the canvas then keeps whatever the
                    // previous paint left.
                    if (eventDone == true) {
                        drawScene(g2);
                        collectVisibleSprites();
                        drawCornerSprite(g2);
                        g2.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

                        entryGrid[GameConfig.ENTRY_ROW][0].setAnimation(1);
                        // The entry sprite is repositioned on every paint to x 10, y 318, so a
                        // change made elsewhere to its target lasts only until the next frame.
                        entryGrid[GameConfig.ENTRY_ROW][0].setTarget(10, SCREEN_HEIGHT - 2);
                        entryGrid[GameConfig.ENTRY_ROW][0].drawFrame(0, 0);
                        background.drawFrame(0, 0);
                        g2.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        g2.setColor(0xffff00);
                        // The message starts just right of centre at x 125, bottom-anchored at y
                        // 315, and is skipped when null.
                        if (message != null) {
                            g2.drawString(message, (SCREEN_WIDTH >> 1) + 5, SCREEN_HEIGHT - 5, Graphics.LEFT | Graphics.BOTTOM);
                        }
                    }
                    break;
                case 5:
                    ScreenEffects.paintWipe(g2);
                    break;
                case 9:
                    // While suspended, nothing is drawn. When flashing, the whole screen is filled
                    // with backgroundColor and the break skips the scene.
                    if (!suspended) {
                        if (flashing) {
                            g2.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            g2.setColor(backgroundColor);
                            g2.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            break;
                        }
                        // The scene is drawn only while eventBusy; the dialog on top of it also
                        // needs talking, using itemCursor as its slot.
                        if (eventBusy == true) {
                            drawScene(g2);
                            updateSprites2();
                            if (talking == true) {
                                drawDialog(g2, itemCursor);
                            }
                        }
                    }
                    break;
                case 13:
                    drawScene(g2);
                    collectVisibleSprites();
                    drawDialog(g2, backSlot);
                    break;
                case 14: {
                    g2.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g2.setColor(0);
                    g2.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g2.setColor(0xffffff);
                    // useItemId is one-based: id 3 reads itemTable[2]. The prompt shows the count
                    // and item name, with yes and no at the bottom corners.
                    ItemInfo item = DataManager.itemTable[useItemId - 1];
                    g2.drawString(new StringBuffer().append("是否使用").append(useItemCount).append("个").append(item.name).append("？").toString(), SCREEN_WIDTH >> 1, (SCREEN_HEIGHT >> 1) - 10, Graphics.HCENTER | Graphics.TOP);
                    g2.drawString("是", 2, SCREEN_HEIGHT - 2, Graphics.LEFT | Graphics.BOTTOM);
                    g2.drawString("否", SCREEN_WIDTH - 2, SCREEN_HEIGHT - 2, Graphics.RIGHT | Graphics.BOTTOM);
                    break;
                }
                case 16:
                    drawScene(g2);
                    collectVisibleSprites();
                    drawTradeDialog(g2, 0, discountFlag);
                    // Buy screen: subState 0 shows the price list, 1 shows the same list drawn
                    // with false plus a confirm box, and 2 shows the result box in buy mode 0.
                    switch (subState) {
                        case 0:
                            drawPriceList(g2, true, 1);
                            break;
                        case 1:
                            drawPriceList(g2, false, 1);
                            drawConfirm(g2);
                            break;
                        case 2:
                            drawResultBox(g2, 0);
                            break;
                    }
                    break;
                case 10:
                    drawSlotList(g2);
                    break;
                case 23:
                    drawCenterSprite(g2);
                    drawSoundSettings(g2);
                    break;
                case 21:
                    drawScene(g2);
                    collectVisibleSprites();
                    drawBottomBar(g2);
                    // Shop list: subStates 0 and 1 draw the same list, and 2 shows the result box.
                    switch (subState) {
                        case 0:
                            drawShopItems(g2);
                            break;
                        case 1:
                            drawShopItems(g2);
                            break;
                        case 2:
                            drawResultBox(g2, 0);
                            break;
                    }
                    break;
                case 18:
                    if (eventDone == true) {
                        // loadStage 0 draws the in-game menu over the scene; any other value shows
                        // a full-screen confirm for returning to the main menu, with positions
                        // taken from ScreenEffects.layout.
                        if (loadStage == 0) {
                            drawScene(g2);
                            collectVisibleSprites();
                            drawMainMenu(g2);
                        } else {
                            g2.setColor(0);
                            g2.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            drawText(g2, "确定返回主菜单", ScreenEffects.layout[8], ScreenEffects.layout[11] + 30, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
                            drawText(g2, "确定", 2, ScreenEffects.layout[5] - 2, Graphics.LEFT | Graphics.BOTTOM, 0xFFFFFF);
                            drawText(g2, "返回", ScreenEffects.layout[4] - 2, ScreenEffects.layout[5] - 2, Graphics.RIGHT | Graphics.BOTTOM, 0xFFFFFF);
                        }
                    }
                    break;
                case 19:
                    drawScene(g2);
                    collectVisibleSprites();
                    drawTradeDialog(g2, 1, sellFlag);
                    // Sell screen mirrors the buy screen, with trade dialog mode 1, sellFlag and
                    // result box mode 1.
                    switch (subState) {
                        case 0:
                            drawSellList(g2);
                            break;
                        case 1:
                            drawSellList(g2);
                            drawConfirm(g2);
                            break;
                        case 2:
                            drawResultBox(g2, 1);
                            break;
                    }
                    break;
                case 11:
                    drawTransition(g2);
                    drawTitle(g2);
                    g2.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    // The first banner image is centred at x 120; the second is drawn once on each
                    // side of it. Shift binds looser than minus, so the left copy sits at ((240 -
                    // w0 - 10) >> 1) - w1. With w0 = 100 and w1 = 20 that is 65 - 20 = 45, so it
                    // spans 45 to 65. The right copy is right-anchored at 240 - 65 + 20 = 195, so
                    // it spans 175 to 195. The centre image spans 70 to 170, leaving a 5-pixel gap
                    // on each side.
                    drawSprite(g2, bannerImages[0], SCREEN_WIDTH >> 1, SCREEN_HEIGHT - 40, Graphics.HCENTER | Graphics.BOTTOM, 30);
                    drawSprite(g2, bannerImages[1], (SCREEN_WIDTH - bannerImages[0].getWidth() - 10 >> 1) - bannerImages[1].getWidth(), SCREEN_HEIGHT - 40, Graphics.LEFT | Graphics.BOTTOM, 0);
                    drawSprite(g2, bannerImages[1], SCREEN_WIDTH - (SCREEN_WIDTH - bannerImages[0].getWidth() - 10 >> 1) + bannerImages[1].getWidth(), SCREEN_HEIGHT - 40, Graphics.RIGHT | Graphics.BOTTOM, 20);
                    break;
                case 20:
                    switch (subState) {
                        case 0:
                            drawSlotList(g2);
                            break;
                        case 1:
                            g2.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            g2.setColor(0);
                            g2.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            g2.setColor(0xffffff);
                            // listRow is zero-based, so row 0 is offered as record 1.
                            g2.drawString(new StringBuffer().append("是否覆盖记录").append(listRow + 1).append("？").toString(), SCREEN_WIDTH >> 1, (SCREEN_HEIGHT >> 1) - 10, Graphics.HCENTER | Graphics.TOP);
                            g2.drawString("是", 2, SCREEN_HEIGHT - 2, Graphics.LEFT | Graphics.BOTTOM);
                            g2.drawString("否", SCREEN_WIDTH - 2, SCREEN_HEIGHT - 2, Graphics.RIGHT | Graphics.BOTTOM);
                            break;
                    }
                    break;
                case 7:
                    drawStatusPanel(g2);
                    break;
                case 27:
                    drawContinueMenu(g2);
                    break;
                case 25:
                    g2.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g2.setColor(0);
                    g2.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g2.setColor(0xffffff);
                    // The pause title sits at y = 160 - 10 - 18 - 20 = 112; the only soft key
                    // label is continue, at the bottom right.
                    g2.drawString("游戏暂停中", SCREEN_WIDTH >> 1, (SCREEN_HEIGHT >> 1) - 10 - CANVAS_HEIGHT - 20, Graphics.HCENTER | Graphics.TOP);
                    g2.drawString("继续", SCREEN_WIDTH - 8, SCREEN_HEIGHT - 5, Graphics.RIGHT | Graphics.BOTTOM);
                    break;
                case 26:
                    g2.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g2.setColor(0);
                    g2.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g2.setColor(0xffffff);
                    g2.drawString("背包已满", SCREEN_WIDTH >> 1, 5, Graphics.HCENTER | Graphics.TOP);
                    // The second line sits at y = 5 + 18 + 2 = 25, one text line below the first.
                    g2.drawString("选择送去仓库的道具", SCREEN_WIDTH >> 1, 5 + CANVAS_HEIGHT + 2, Graphics.HCENTER | Graphics.TOP);
                    drawBottomBar(g2);
                    drawShopItems(g2);
                    break;
                case 28:
                    drawCenterSprite(g2);
                    drawMenuText(g2, false);
                    break;
                case 29:
                    drawScene(g2);
                    collectVisibleSprites();
                    // Party screen: subState 0 shows dialog, 1 lists members to remove from the
                    // team, 2 shows the confirm box.
                    switch (subState) {
                        case 0:
                            drawDialog(g2, backSlot);
                            break;
                        case 1:
                            g2.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            g2.setColor(0);
                            g2.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            g2.setColor(0xffffff);
                            g2.drawString("选择离开队伍的精灵", SCREEN_WIDTH >> 1, 5, Graphics.HCENTER | Graphics.TOP);
                            drawBottomBar(g2);
                            drawPartyList(g2);
                            break;
                        case 2:
                            drawConfirm(g2);
                            break;
                    }
                    break;
                case 30:
                    drawCenterSprite(g2);
                    drawMenuText(g2, true);
                    break;
                case 95:
                    // The banner is drawn only once loaded; until then this state leaves the
                    // screen as it was.
                    if (bannerImage != null) {
                        g2.drawImage(bannerImage, ScreenEffects.layout[8], ScreenEffects.layout[11], Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                case 90:
                    g2.setColor(0);
                    g2.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    // Exit confirm: a red question at layout positions, with confirm on the left
                    // soft key and back on the right.
                    drawText(g2, "确定要退出游戏吗？", ScreenEffects.layout[8], ScreenEffects.layout[11], Graphics.HCENTER | Graphics.TOP, 0xFF0000);
                    drawText(g2, "确定", 2, ScreenEffects.layout[5] - 2, Graphics.LEFT | Graphics.BOTTOM, 0xFFFFFF);
                    drawText(g2, "返回", ScreenEffects.layout[4] - 2, ScreenEffects.layout[5] - 2, Graphics.RIGHT | Graphics.BOTTOM, 0xFFFFFF);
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
                            g2.setColor(0);
                            g2.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            drawMap(g2, 0, 0, true);
                            drawAllyBars(g2);
                            drawEnemyBars(g2);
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
                                    drawIcons(g2);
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
                            drawCornerSprite(g2);

                    }
                    // Third pass: the overlay for the current subState.
                    switch (subState) {
                        case 4:
                            drawCursor(g2);
                            break;
                        case 5:
                            drawCursor(g2);
                            break;
                        case 6:
                            drawCenterSprite(g2);
                            g2.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            g2.setColor(0xffffff);
                            int y;
                            // Victory lines start at y = (320 - 100) / 2 = 110 and step by 25,
                            // giving 110, 135, 160 and 185.
                            if (battleResult == 0) {
                                y = (SCREEN_HEIGHT - 100) / 2;
                                g2.drawString("战斗胜利！", SCREEN_WIDTH >> 1, y, Graphics.HCENTER | Graphics.TOP);
                                y += 25;
                                int gain = expGained;
                                // With effect 14 active, the experience shown is doubled by a left
                                // shift: 35 is shown as 70.
                                if (hasEffect(14)) {
                                    gain = gain << 1;
                                }
                                g2.drawString(new StringBuffer().append("战斗经验: +").append(gain).toString(), SCREEN_WIDTH >> 1, y, Graphics.HCENTER | Graphics.TOP);
                                y += 25;

                                g2.drawString(new StringBuffer().append("金钱: +").append(expGain).toString(), SCREEN_WIDTH >> 1, y, Graphics.HCENTER | Graphics.TOP);
                                y += 25;
                                g2.drawString("按'5'键继续！", SCREEN_WIDTH >> 1, y, Graphics.HCENTER | Graphics.TOP);
                            } else if (battleResult == GameConfig.RESULT_LOSE) {
                                y = (SCREEN_HEIGHT - 100) / 2;
                                g2.drawString("战斗失败，可惜了！", SCREEN_WIDTH >> 1, y, Graphics.HCENTER | Graphics.TOP);
                                g2.drawString("按'5'键继续！", SCREEN_WIDTH >> 1, y + 50, Graphics.HCENTER | Graphics.TOP);
                            } else {
                                y = (SCREEN_HEIGHT - 125) / 2;
                                g2.drawString("恭喜，升级了！", SCREEN_WIDTH >> 1, y, Graphics.HCENTER | Graphics.TOP);
                                y += 25;
                                // Each gain is the difference between the intGrid rows at
                                // party.map.size - 1 and size - 2, so this branch needs size to be
                                // at least 2; the first stat is multiplied by 10, so rows holding
                                // 12 and 10 show "+ 20".
                                g2.drawString(new StringBuffer().append("体 + ").append((DataManager.intGrid[party.map.size - 1][1] - DataManager.intGrid[party.map.size - 2][1]) * 10).toString(), SCREEN_WIDTH >> 1, y, Graphics.HCENTER | Graphics.TOP);
                                y += 25;
                                g2.drawString(new StringBuffer().append("攻 + ").append(DataManager.intGrid[party.map.size - 1][2] - DataManager.intGrid[party.map.size - 2][2]).toString(), SCREEN_WIDTH >> 1, y, Graphics.HCENTER | Graphics.TOP);
                                y += 25;
                                g2.drawString(new StringBuffer().append("敏 + ").append(DataManager.intGrid[party.map.size - 1][3] - DataManager.intGrid[party.map.size - 2][3]).toString(), SCREEN_WIDTH >> 1, y, Graphics.HCENTER | Graphics.TOP);
                                y += 25;
                                g2.drawString("按'5'键继续！", SCREEN_WIDTH >> 1, y, Graphics.HCENTER | Graphics.TOP);
                            }
                            break;
                        case 2:
                            // The effect sprite is drawn only while it exists and has not
                            // finished; damage numbers and the message are drawn after it, so they
                            // appear on top.
                            if (activeEffect != null && !activeEffect.finished) {
                                activeEffect.drawFrame(0, 0);
                            }
                            drawDamageEffects(g2);
                            drawMessage(g2);
                            break;
                        case 3:
                            drawHitFlash(g2);
                            break;
                        case 7:
                            drawBagList(g2);
                            break;
                        case 8:
                            drawDigits(g2, menuIndex, 1, GameConfig.MENU_POS[0][0], GameConfig.MENU_POS[0][1] - 10);
                            break;
                        case 11:
                            if (aboutOpen) {
                                drawDialog(g2, backSlot);
                            }
                            break;
                        case 12:
                            if (aboutOpen) {
                                drawDialog(g2, backSlot);
                            }
                            break;
                        case 13:
                            // actionIndex2 above 2 shows the bag list; 0 to 2 shows menu list 0
                            // with selection forced to 2; negative values show neither.
                            if (actionIndex2 > 2) {
                                drawBagList(g2);
                            }
                            if (actionIndex2 >= 0 && actionIndex2 <= 2) {
                                selectedIndex = 2;
                                drawMenuList(g2, 0);
                            }
                            if (dialogShown) {
                                // A finished background animation is restarted with its own
                                // animId, so it loops for as long as dialogShown stays true.
                                if (background.finished) {
                                    background.setAnimation(background.animId);
                                }
                                background.drawFrame(0, 0);
                            }

                            if (aboutOpen) {
                                drawDialog(g2, backSlot);
                            }
                            break;
                        case 14:
                            if (dialogShown) {
                                if (background.finished) {
                                    background.setAnimation(background.animId);
                                }
                                background.drawFrame(0, 0);
                            }

                            if (aboutOpen) {
                                drawDialog(g2, backSlot);
                            }

                            // Only actionIndex2 values 1, 3, 7 and anything above 7 draw a list or
                            // cursor here; 0, 2, 4, 5 and 6 show only the background and dialog.
                            if (actionIndex2 > 7) {
                                drawCursor(g2);
                            }
                            if (actionIndex2 == 7) {
                                selectedIndex = 0;
                                drawMenuList(g2, 0);
                            }
                            if (actionIndex2 == 1) {
                                drawSkillList(g2, 0);
                            }
                            if (actionIndex2 == 3) {
                                // Value 3 opens the same skill list as value 1 but starts at
                                // GameConfig.PRESET_ITEMS instead of 0.
                                drawSkillList(g2, GameConfig.PRESET_ITEMS);
                            }
                            break;
                        case 15:
                            if (dialogShown) {
                                if (background.finished) {
                                    background.setAnimation(background.animId);
                                }
                                background.drawFrame(0, 0);
                            }
                            // actionIndex2 from 0 to 4 shows menu list 0 with selection 1; above 4
                            // shows menu list 1 with selection 0.
                            if (actionIndex2 >= 0 && actionIndex2 <= 4) {
                                selectedIndex = 1;
                                drawMenuList(g2, 0);
                            }
                            if (actionIndex2 > 4) {
                                selectedIndex = 0;
                                drawMenuList(g2, 1);
                            }
                            if (aboutOpen) {
                                drawDialog(g2, backSlot);
                            }
                            break;
                        case 16:
                            drawCenterSprite(g2);
                            g2.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            g2.setColor(0xffffff);
                            // The number is joined into the text at run time, so the prompt reads
                            // with 127 in the middle of the sentence.
                            g2.drawString("是否购入等级" + 127 + "上限道具？", SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, Graphics.HCENTER | Graphics.BOTTOM);
                            g2.drawString("购入", 8, SCREEN_HEIGHT - 5, Graphics.LEFT | Graphics.BOTTOM);
                            g2.drawString("放弃", SCREEN_WIDTH - 8, SCREEN_HEIGHT - 5, Graphics.RIGHT | Graphics.BOTTOM);
                            break;
                        case 18:
                            drawMenuList(g2, 0);
                            drawMessage(g2);
                            break;
                        case 19:
                            drawMenuList(g2, 1);
                            drawMessage(g2);
                            break;
                        case 20:
                            drawMessage(g2);
                            break;
                        case 21:
                            // The shop inside battle reuses the buy dialog and price list, but
                            // passes 2 where the standalone shop passes 1.
                            drawTradeDialog(g2, 0, discountFlag);
                            drawPriceList(g2, true, 2);
                            break;
                        case 22:
                            drawTradeDialog(g2, 0, discountFlag);
                            drawPriceList(g2, false, 2);
                            drawConfirm(g2);
                            break;
                        case 23:
                            drawTradeDialog(g2, 0, discountFlag);
                            drawResultBox(g2, 0);
                            break;
                        case 24:
                            // Skipped by the first pass, so this screen does its own full fill
                            // before the centred return-to-map text.
                            g2.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            g2.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            g2.setColor(0xffffff);
                            g2.drawString("回地图", SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, Graphics.HCENTER | Graphics.TOP);
                            break;

                    }
                    break;

                default:
                    break;

            }
        }
        // The clip is reset to the full screen at the end, so the next paint, and anything drawing
        // through g, never inherits a clip left by a helper.
        g2.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

}
