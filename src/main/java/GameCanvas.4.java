/*
 * Draws a battle HUD on a MIDP canvas and builds the combatants when a battle begins. startBattle
 * waits for the screen wipe to end and for a number of further calls to pass. It then fills the
 * heroes, enemyStats, playerSprites, enemySprites and effectSprites arrays that drawAllyBars and
 * drawEnemyBars read when drawing, so those draw methods must not run before a battle has been
 * built. Each bar helper narrows the Graphics clip to show only part of a bar image, and the full
 * 240 by 320 clip is restored before any full-size drawing. The shared blinkTick counter drives
 * both the cursor bob and the flashing frame around full charge bars.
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
    private static int stateShop = 5;
    private static int keyDown = 2;
    private static int ACTION_DEFEND = 4;
    /**
     * Its parity picks the flash colour of full charge bars, and its value modulo 4 picks the
     * cursor offset.
     */
    private int blinkTick;
    private Thread gameThread;
    private long lastFrameTime;
    private long frameStartTime;
    private Random random = new Random();
    /**
     * Font.getFont(0, 0, 8) asks for the MIDP system face in plain style and small size.
     */
    private static Font font = Font.getFont(0, 0, 8);
    /**
     * Screen size used for every full-screen clip reset and fill; startBattle also divides the
     * width to get its wait length.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private static byte cellWidth3 = 18;
    private static byte cellHeight3 = 18;
    private byte previousState;
    private byte subState;
    public static Graphics graphics;
    private Image[] images = new Image[4];
    private Image backgroundImage;
    private static String gameName = "project_moon";
    private boolean loading;
    private Sprite[] playerSprites;
    private Sprite[] enemySprites;
    private Role[] heroes;
    private Role[] enemyStats;
    private Sprite[] effectSprites;
    private Sprite hitSprite;
    private String message;
    private boolean paused2;
    private boolean dialogShown;
    private int expGained;
    private int expGain;
    private int battleResult;
    private int cameraLeft;
    /**
     * These four bar and number images are loaded on the first battle and reused by every later
     * one.
     */
    private Image hpBarImage;
    private Image chargeBarImage;
    private Image hpLabelImage;
    private Image numberImage;
    /**
     * Row of GameConfig.cursorPositions where the cursor is drawn; startBattle places enemy and
     * effect sprites at the same rows, so the cursor lands on the enemy slot with the same index.
     */
    private int selectedIndex = 0;
    private int activeSide = -2;
    private int[] enemyIds;
    private int[] allIds;
    private boolean dirty2;
    /**
     * Counts startBattle calls made after the wipe has finished; it is reset to zero once the
     * battle is built.
     */
    private int comboCount;
    private boolean battleStarted;
    public int stepX = 8;
    public int gridRows = 4;
    /**
     * Ids for the three hero slots, with -1 for an empty slot; companion ids also index
     * GameConfig.levelFactor as id - 41.
     */
    private int[] heroImageIds;
    /**
     * Enemy ids for up to three slots, with -1 for an empty slot; each id indexes
     * DataManager.roles as id - 1.
     */
    private int[] battleRoll;
    private Party party;
    private Image[] iconImages;
    private boolean cleared;
    private int actionCost;
    private int actionIndex2;
    private int coinFrame;
    private Image missImage;
    private Sprite activeTrigger;
    public static boolean debugMode;
    private int animFrame3;

    /**
     * Draws the cursor with a two-tick bob. When blinkTick % 4 is 2 or 3, the integer division
     * gives 1 and the cursor sits at the slot's x. Values 0 and 1 give 0 and shift it 3 pixels
     * left. The y position is always 10 above the slot.
     */
    private void drawCursor(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (this.blinkTick % 4 / 2 > 0) {
            drawSprite(g, this.backgroundImage, GameConfig.cursorPositions[this.selectedIndex][0], GameConfig.cursorPositions[this.selectedIndex][1] - 10, 20, 20);
        } else {
            drawSprite(g, this.backgroundImage, GameConfig.cursorPositions[this.selectedIndex][0] - 3, GameConfig.cursorPositions[this.selectedIndex][1] - 10, 20, 20);
        }

    }

    /**
     * For each occupied enemySprites/enemyStats slot, draws the sprite plus an HP bar 8 pixels
     * above its GameConfig.allyBarPositions point and a charge bar at that point. The order array
     * has three entries, so enemySprites may not have more than three.
     */
    private void drawAllyBars(Graphics g) {
        byte[] order = new byte[]{0, 1, 2};

        for (byte i = 0; i < this.enemySprites.length; ++i) {
            if (this.enemySprites[order[i]] != null) {
                this.enemySprites[order[i]].draw(0, 0);
                drawBar(g, GameConfig.allyBarPositions[order[i]][0] + 10, GameConfig.allyBarPositions[order[i]][1] - 8);
                // 绘制血条
                g.setClip(GameConfig.allyBarPositions[order[i]][0] + 10, GameConfig.allyBarPositions[order[i]][1] - 8, this.enemyStats[order[i]].hp * 53 / this.enemyStats[order[i]].maxHp, 6);
                // The clip set above cuts the 53-pixel bar image to the remaining HP. For example,
                // hp 30 of maxHp 120 gives 30 * 53 / 120 = 13 pixels shown; a maxHp of zero would
                // divide by zero.
                drawSprite(g, this.hpBarImage, GameConfig.allyBarPositions[order[i]][0] + 10, GameConfig.allyBarPositions[order[i]][1] - 8, 20, 20);
                // hpLabelImage is drawn twice at the same origin through two 9 by 8 clips. This
                // one shows the image's top 8 rows beside the HP bar. The next clip starts 8 rows
                // lower while the image still starts at y - 8, so it shows the following 8 rows
                // beside the charge bar.
                g.setClip(2, GameConfig.allyBarPositions[order[i]][1] - 8, 9, 8);
                drawSprite(g, this.hpLabelImage, 2, GameConfig.allyBarPositions[order[i]][1] - 8, 20, 20);
                g.setClip(2, GameConfig.allyBarPositions[order[i]][1], 9, 8);
                drawSprite(g, this.hpLabelImage, 2, GameConfig.allyBarPositions[order[i]][1] - 8, 20, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
                // 绘制MP条
                g.setColor(16777215);
                drawBar(g, GameConfig.allyBarPositions[order[i]][0] + 10, GameConfig.allyBarPositions[order[i]][1]);
                // 绘制MP条进度
                g.setClip(GameConfig.allyBarPositions[order[i]][0] + 10, GameConfig.allyBarPositions[order[i]][1], this.enemyStats[order[i]].mp * 53 / GameConfig.barMaxValue, 6);
                // The clip set above scales the charge bar against GameConfig.barMaxValue the same
                // way: a full charge shows all 53 pixels, and half of it shows 26.
                drawSprite(g, this.chargeBarImage, GameConfig.allyBarPositions[order[i]][0] + 10, GameConfig.allyBarPositions[order[i]][1], 20, 20);
                // A full charge bar gets a 54 by 5 frame one pixel outside the bar. The frame is
                // yellow (0xFFFF00) when blinkTick is even and white (0xFFFFFF) when it is odd, so
                // it flashes as the counter advances.
                if (this.enemyStats[order[i]].mp == GameConfig.barMaxValue) {
                    if (this.blinkTick % 2 == 0) {
                        g.setColor(16776960);
                    } else {
                        g.setColor(16777215);
                    }

                    // The clip is widened again because the one left by the fill covers only the
                    // filled part of the bar.
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawRect(GameConfig.allyBarPositions[order[i]][0] - 1 + 10, GameConfig.allyBarPositions[order[i]][1] - 1, 54, 5);
                }
            }
        }

    }

    /**
     * Draws every hero sprite and its bars at GameConfig.enemyBarPositions. Only slot 0 gets an HP
     * bar, with its label to the left and a charge bar 8 pixels below. Slots 1 and 2 show only a
     * charge bar at their point.
     */
    private void drawEnemyBars(Graphics g) {
        for (byte i = 0; i < this.playerSprites.length; ++i) {
            if (this.playerSprites[i] != null) {
                this.playerSprites[i].draw(0, 0);
                // 绘制血条底图
                if (i == 0) {
                    drawBar(g, GameConfig.enemyBarPositions[i][0], GameConfig.enemyBarPositions[i][1]);
                    // 绘制血条
                    g.setClip(GameConfig.enemyBarPositions[i][0], GameConfig.enemyBarPositions[i][1], this.heroes[i].hp * 53 / this.heroes[i].maxHp, 6);
                    drawSprite(g, this.hpBarImage, GameConfig.enemyBarPositions[i][0], GameConfig.enemyBarPositions[i][1], 20, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Subtracting the label's width puts it 2 pixels left of the bar, and the
                    // full-screen clip lets the whole image show.
                    drawSprite(g, this.hpLabelImage, GameConfig.enemyBarPositions[i][0] - 2 - this.hpLabelImage.getWidth(), GameConfig.enemyBarPositions[i][1], 20, 20);
                    drawBar(g, GameConfig.enemyBarPositions[i][0], GameConfig.enemyBarPositions[i][1] + 8);

                    // The charge bar uses the same 53-pixel scale, here mp over
                    // GameConfig.barMaxValue, drawn 8 pixels under the HP bar.
                    g.setClip(GameConfig.enemyBarPositions[i][0], GameConfig.enemyBarPositions[i][1] + 8, this.heroes[i].mp * 53 / GameConfig.barMaxValue, 6);
                    drawSprite(g, this.chargeBarImage, GameConfig.enemyBarPositions[i][0], GameConfig.enemyBarPositions[i][1] + 8, 20, 20);
                    if (this.heroes[i].mp == GameConfig.barMaxValue) {
                        if (this.blinkTick % 2 == 0) {
                            g.setColor(16776960);
                        } else {
                            g.setColor(16777215);
                        }

                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawRect(GameConfig.enemyBarPositions[i][0] - 1, GameConfig.enemyBarPositions[i][1] + 8 - 1, 54, 5);
                    }
                } else {
                    drawBar(g, GameConfig.enemyBarPositions[i][0], GameConfig.enemyBarPositions[i][1]);
                    g.setClip(GameConfig.enemyBarPositions[i][0], GameConfig.enemyBarPositions[i][1], this.heroes[i].mp * 53 / GameConfig.barMaxValue, 6);
                    drawSprite(g, this.chargeBarImage, GameConfig.enemyBarPositions[i][0], GameConfig.enemyBarPositions[i][1], 20, 20);
                    if (this.heroes[i].mp == GameConfig.barMaxValue) {
                        if (this.blinkTick % 2 == 0) {
                            g.setColor(16776960);
                        } else {
                            g.setColor(16777215);
                        }

                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawRect(GameConfig.enemyBarPositions[i][0] - 1, GameConfig.enemyBarPositions[i][1] - 1, 54, 5);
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
    private void drawTransition(Graphics g) {
        // Clears the whole screen to black, then draws activeTrigger over it. Once the animation
        // reports finished it is restarted at animation 0, so it keeps looping for as long as this
        // method is called.
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        this.activeTrigger.draw(0, 0);
        if (this.activeTrigger.finished) {
            this.activeTrigger.setAnimation(0);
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
     * Does nothing until screenEffects reports the wipe done. After that, every call stops the
     * wipe and counts itself in comboCount. When the count reaches screenWidth /
     * GameConfig.barDivisor, the whole battle is built in this one call and the state switches to
     * 1. For example, a divisor of 20 would mean 12 calls.
     */
    private void startBattle() {
        if (screenEffects.isWipeDone()) {
            screenEffects.stopWipe();
            // 等待若干帧后再进入战斗
            if (this.comboCount >= screenWidth / GameConfig.barDivisor) {
                this.comboCount = 0;
                this.startLoading("战斗");
                // mapTable is indexed by animFrame3 - 1, so animFrame3 must be at least 1; column
                // 1 plus mapOffset is the map id passed to loadMap.
                this.loadMap(GameConfig.mapTable[this.animFrame3 - 1][1] + GameConfig.mapOffset, false);
                // Per-battle counters are zeroed here so results from an earlier battle do not
                // carry over.
                this.coinFrame = 0;
                this.battleStarted = true;
                this.battleResult = 0;
                this.expGained = 0;
                this.expGain = 0;
                Vector ids = new Vector();
                // itemCount counts qualifying items, not distinct types, so two items of the same
                // type both count and both append their id lists.
                int itemCount = 0;

                // 收集类型为1到5的道具对应的编号
                for (int itemIndex = 0; itemIndex < this.party.items.length; ++itemIndex) {
                    // For example, items of types 1 and 3 give five ids and an itemCount of 2 if
                    // enemyPositions[0] holds 2 ids and enemyPositions[2] holds 3.
                    if (this.party.items[itemIndex] != null && this.party.items[itemIndex].type > 0 && this.party.items[itemIndex].type < 6) {
                        for (int j = 0; j < GameConfig.enemyPositions[this.party.items[itemIndex].type - 1].length; ++j) {
                            // The ids are stored in the Vector as strings and parsed back to ints
                            // below.
                            ids.addElement(GameConfig.enemyPositions[this.party.items[itemIndex].type - 1][j] + "");
                        }

                        ++itemCount;
                    }
                }

                if (itemCount > 0) {
                    this.dirty2 = true;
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

                this.enemyIds = idArray;
                this.allIds = null;
                // allIds always has GameConfig.itemCapacity entries, with the collected ids at the
                // front and zeros after them. If more ids were collected than itemCapacity,
                // System.arraycopy throws IndexOutOfBoundsException.
                this.allIds = new int[GameConfig.itemCapacity];
                System.arraycopy(this.enemyIds, 0, this.allIds, 0, this.enemyIds.length);
                // 敌方首位为40号时，同伴不参战
                if (this.battleRoll[0] != -1 && this.battleRoll[0] == 40) {
                    // Setting slots 1 and 2 to -1 makes the hero loop below null their sprite and
                    // Role, and dirty2 is cleared even if items had set it.
                    this.heroImageIds[1] = -1;
                    this.heroImageIds[2] = -1;
                    this.dirty2 = false;
                }

                this.playerSprites = null;
                this.playerSprites = new Sprite[3];
                this.enemySprites = null;
                this.enemySprites = new Sprite[3];
                this.heroes = null;
                this.heroes = new Role[3];
                // Slot 0 is loaded without a -1 check, so heroImageIds[0] must always be a valid
                // image id.
                screenEffects.images[this.heroImageIds[0]] = null;
                screenEffects.images[this.heroImageIds[0]] = this.loadImage(GameConfig.spritePath + "/" + this.heroImageIds[0]);
                screenEffects.loadResource(GameConfig.spritePath + "/" + this.heroImageIds[0] + ".dat", this.heroImageIds[0]);
                this.playerSprites[0] = new Sprite(1, this.heroImageIds[0]);
                this.playerSprites[0].setAnimation(0);
                this.playerSprites[0].setTarget(GameConfig.heroPositions[0][0], GameConfig.heroPositions[0][1]);
                this.heroes[0] = null;
                this.heroes[0] = new Role();
                // Hero 0 takes its stats straight from party.map. length becomes maxHp, position
                // becomes both maxPower and power, limit becomes both limit and maxLimit, and hp
                // is the current HP. mp starts at 0.
                this.heroes[0].size = this.party.map.size;
                this.heroes[0].label = this.party.map.label;
                this.heroes[0].maxHp = this.party.map.length;
                this.heroes[0].maxPower = this.party.map.position;
                this.heroes[0].maxLimit = this.party.map.limit;
                this.heroes[0].limit = this.party.map.limit;
                this.heroes[0].startOffset = 0;
                this.heroes[0].hp = this.party.map.hp;
                this.heroes[0].power = this.party.map.position;
                this.heroes[0].mp = 0;
                this.heroes[0].currentOffset = 0;
                this.applyEffects(0);

                // Slot 0 was built above, so only companions are built here; a slot holding -1
                // gets a null sprite and Role.
                for (byte index = 0; index < this.heroImageIds.length; ++index) {
                    if (this.heroImageIds[index] != -1) {
                        if (index != 0) {
                            screenEffects.images[this.heroImageIds[index]] = null;
                            screenEffects.images[this.heroImageIds[index]] = this.loadImage(GameConfig.spritePath + "/" + this.heroImageIds[index]);
                            screenEffects.loadResource(GameConfig.spritePath + "/" + this.heroImageIds[index] + ".dat", this.heroImageIds[index]);
                            this.playerSprites[index] = new Sprite(1, this.heroImageIds[index]);
                            this.playerSprites[index].setAnimation(0);
                            this.playerSprites[index].setTarget(GameConfig.heroPositions[index][0], GameConfig.heroPositions[index][1]);
                            this.heroes[index] = null;
                            this.heroes[index] = new Role();
                            this.heroes[index].size = this.party.map.size;
                            // Companion stats start from a copy of DataManager.roles[id - 1], and
                            // the following lines override its caps from party.map.
                            this.heroes[index] = DataManager.roles[this.heroImageIds[index] - 1].copy();
                            this.heroes[index].maxHp = this.party.map.length;
                            // A companion's maxPower is twice party.map.position, and its position
                            // takes party.map.maxPower.
                            this.heroes[index].maxPower = this.party.map.position << 1;
                            this.heroes[index].position = this.party.map.maxPower;
                            // The limit is scaled by levelFactor[id - 41] in tenths, so companion
                            // ids must be 41 or above. For example, a limit of 50 with a factor of
                            // 12 gives 50 * 12 / 10 = 60.
                            this.heroes[index].maxLimit = this.party.map.limit * GameConfig.levelFactor[this.heroImageIds[index] - 41] / 10;
                            this.heroes[index].limit = this.party.map.limit * GameConfig.levelFactor[this.heroImageIds[index] - 41] / 10;
                            this.heroes[index].mp = 0;
                        }
                    } else {
                        this.playerSprites[index] = null;
                        this.heroes[index] = null;
                    }
                }

                this.enemyStats = null;
                this.enemyStats = new Role[3];
                this.effectSprites = new Sprite[3];
                // The miss image is loaded once, and every enemy's effect sprite shares it.
                screenEffects.images[GameConfig.missSpriteId] = null;
                screenEffects.images[GameConfig.missSpriteId] = this.loadImage(GameConfig.spritePath + "/" + GameConfig.missSpriteId);

                // Each enemy slot gets a hidden effect sprite and its own sprite, both at that
                // slot's GameConfig.cursorPositions, the points drawCursor also uses. The miss
                // .dat is reloaded for each enemy. battleRoll may hold at most three entries to
                // fit these arrays.
                for (byte index = 0; index < this.battleRoll.length; ++index) {
                    if (this.battleRoll[index] != -1) {
                        screenEffects.loadResource(GameConfig.spritePath + "/" + GameConfig.missSpriteId + ".dat", GameConfig.missSpriteId);
                        this.effectSprites[index] = new Sprite(1, GameConfig.missSpriteId);
                        this.effectSprites[index].setTarget(GameConfig.cursorPositions[index][0], GameConfig.cursorPositions[index][1]);
                        this.effectSprites[index].setAnimation(0);
                        this.effectSprites[index].visible = false;
                        screenEffects.images[this.battleRoll[index]] = null;
                        screenEffects.images[this.battleRoll[index]] = this.loadImage(GameConfig.spritePath + "/" + this.battleRoll[index]);
                        screenEffects.loadResource(GameConfig.spritePath + "/" + this.battleRoll[index] + ".dat", this.battleRoll[index]);
                        this.enemySprites[index] = new Sprite(1, this.battleRoll[index]);
                        this.enemySprites[index].setAnimation(0);
                        this.enemySprites[index].setTarget(GameConfig.cursorPositions[index][0], GameConfig.cursorPositions[index][1]);
                        this.enemyStats[index] = null;
                        this.enemyStats[index] = new Role();
                        // Enemy stats come from a copy of DataManager.roles[id - 1] and start
                        // full: hp equals length, power equals position, maxLimit equals limit,
                        // and both offsets equal offset.
                        this.enemyStats[index] = DataManager.roles[this.battleRoll[index] - 1].copy();
                        this.enemyStats[index].maxHp = this.enemyStats[index].length;
                        this.enemyStats[index].maxPower = this.enemyStats[index].position;
                        this.enemyStats[index].maxLimit = this.enemyStats[index].limit;
                        this.enemyStats[index].startOffset = this.enemyStats[index].offset;
                        this.enemyStats[index].offset = this.enemyStats[index].offset;
                        this.enemyStats[index].hp = this.enemyStats[index].length;
                        this.enemyStats[index].power = this.enemyStats[index].position;
                        this.enemyStats[index].mp = 0;
                        this.enemyStats[index].currentOffset = this.enemyStats[index].offset;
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

                if (this.numberImage == null) {
                    this.numberImage = this.loadImage(GameConfig.uiPath + "/num");
                }

                // Image slot 149 and resource 153 are loaded here for hitSprite, which is built
                // from resource 153.
                screenEffects.images[149] = null;
                screenEffects.images[149] = this.loadImage(GameConfig.uiPath + "/" + 149);
                screenEffects.loadResource(GameConfig.uiPath + "/153.dat", 153);
                this.hitSprite = null;
                this.hitSprite = new Sprite(153, 153);
                this.paused2 = false;
                this.dialogShown = false;
                this.subState = 0;
                // When cleared is set and actionCost is 0, the battle opens in sub-state 14 with
                // actionIndex2 at 0. cleared is then reset, so this happens only once.
                if (this.cleared && this.actionCost == 0) {
                    this.cleared = false;
                    this.subState = 14;
                    this.actionIndex2 = 0;
                }

                // iconImages has three entries and index 0 always gets icon 126, so party.slots
                // may have at most three entries. Other slots get an icon only when their value is
                // positive, looked up as GameConfig.iconNames[value - 41].
                this.iconImages = new Image[3];
                this.iconImages[0] = null;
                this.iconImages[0] = this.loadImage(GameConfig.iconPath + "/" + 126);

                for (byte index = 1; index < this.party.slots.length; ++index) {
                    this.iconImages[index] = null;
                    if (this.party.slots[index] > 0) {
                        this.iconImages[index] = this.loadImage(GameConfig.iconPath + "/" + GameConfig.iconNames[this.party.slots[index] - 41]);
                    }
                }

                this.missImage = null;
                this.missImage = this.loadImage(GameConfig.uiPath + "/miss");
                // Loading ends only after every resource is in place, and then state 1 takes over.
                this.stopLoading();
                this.setState((byte) 1);
            } else {
                // Counts this call toward the wait that follows the wipe.
                ++this.comboCount;
            }
        }
    }

}
