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
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Main game canvas that extends LCDUI Canvas.
 * Implements Runnable for the game loop and PlayerListener
 * for media player events.
 */
public final class GameCanvas extends Canvas
        implements Runnable, PlayerListener {
    private static DataInputStream dataInput = null;
    private static int stateMenu = 6;
    private static int stateBattle = 7;
    private static int stateShop = 5;
    private static int keyDown = 2;
    private int blinkTick;
    private Thread gameThread;
    private long lastFrameTime;
    private long frameStartTime;
    /**
     * Under the MIDP Font constants this asks for the system face, plain style and small size.
     */
    private static Font font = Font.getFont(0, 0, 8);
    /**
     * All layout math below is based on these values, for example screenWidth >> 1 = 120 as the
     * horizontal center.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    /**
     * Used as the left margin of description text and, as cellHeight3 + 2 = 20, as the spacing
     * between status lines.
     */
    private static byte cellWidth3 = 18;
    private static byte cellHeight3 = 18;
    private byte subState;
    public static Graphics graphics;
    private Image[] images = new Image[4];
    private Image backgroundImage;
    private Sprite[] playerSprites;
    private Sprite[] enemySprites;
    private StateCopy[] heroes;
    private StateCopy[] enemyStats;
    private Sprite[] effectSprites;
    private Sprite overlaySprite;
    private boolean paused2;
    private int cameraLeft;
    private int cooldown;
    private Image iconImage;
    /**
     * The highlighted row in drawMenuList. Values of 4 or more make the list scroll.
     */
    private int selectedIndex = 0;
    /**
     * In drawMenuList, 0 greys row 1 unless dirty2 is set, and 1 or 2 grey rows 0 and 2. Any other
     * value, including the initial -2, leaves the row colors alone.
     */
    private int activeSide = -2;
    /**
     * Reveal progress for drawDigits, at two steps per digit.
     */
    private int animStep = 0;
    private int[] allIds;
    private boolean dirty2;
    /**
     * The entries are used as indices into GameConfig.itemNames and itemDescriptions when
     * drawMenuList runs with n == 1.
     */
    private int[] hpValues;
    private int bagIndex;
    private int eventPhase;
    public int stepX = 8;
    public int gridRows = 4;
    private int cameraTargetY;
    private int[] heroImageIds;
    private int[] battleRoll;
    private GameState party;
    private int currentIndex;
    private Image headerImage;
    private int comboCount2;
    private boolean animating;
    /**
     * Sprites are indexed by GameConfig entry constants. Only column 0 is used in this code.
     */
    private Sprite[][] entryGrid;
    /**
     * The ids are 1-based: drawBagList reads DataManager.nodes[id - 1].
     */
    private int[] bagItemIds;
    /**
     * The slot in the inventory grid, where column = cellCursor / 5 and row = cellCursor % 5.
     */
    private int cellCursor;
    /**
     * 0 shows the hero sheet and 3 the inventory grid. Any other value is used as an index into
     * party.slots.
     */
    private int detailMode;
    private boolean actionPending;
    private Image cursorImage;
    private Image arrowImage;
    private boolean gameOver;
    private Sprite[] enemies;
    public static boolean debugMode;
    private Sprite[] mobSprites;
    private Sprite[] drawObjects;
    private int cameraX;
    private int cameraY;

    /**
     * n selects the content: 0 lists GameConfig.menuLabels, and 1 lists the item names in hpValues
     * plus a description box for the selected item. At most four rows are visible at a time.
     */
    private void drawMenuList(Graphics graphics2, int n) {
        graphics2.setClip(0, 0, screenWidth, screenHeight);
        // Centers the menu frame sprite at (120, 152) on the 240x320 screen.
        entryGrid[GameConfig.menuEntry][0].setTarget(screenWidth >> 1, (screenHeight >> 1) - 8);
        entryGrid[GameConfig.menuEntry][0].drawFrame(0, 0);
        graphics2.setClip(0, 0, screenWidth, screenHeight);
        // Below index 4 the window shows rows 0 to 3 at fixed slots. The text of row r is drawn at
        // y = 108 + r * 24, so the rows sit at 108, 132, 156 and 180.
        if (selectedIndex < 4) {
            for (int i = 0; i < 4; ++i) {
                if (selectedIndex == i) {
                    graphics2.setColor(0xa0a0a0);
                    // Highlight bar 99 px wide from x = 70. For example, selectedIndex 2 gives y =
                    // 100 + 48 + 3 = 151.
                    graphics2.fillRect((screenWidth >> 1) - 50, ((screenHeight >> 1) - 60) + selectedIndex * 24 + 3, 99, 25);
                    graphics2.setColor(0xffff00);
                } else {
                    graphics2.setColor(0xffffff);
                }
                if (n == 0) {
                    // These branches set the row color last when activeSide is 0, 1 or 2, so they
                    // decide each row's final text color, the selected row included.
                    if (activeSide == 0) {
                        if (i == 1 && !dirty2) {
                            graphics2.setColor(0xa0a0a0);
                        } else {
                            graphics2.setColor(0xffffff);
                        }
                    } else if (activeSide == 1 || activeSide == 2) {
                        if (i == 0 || i == 2) {
                            graphics2.setColor(0xa0a0a0);
                        } else {
                            graphics2.setColor(0xffffff);
                        }
                    }
                    // menuLabels may hold fewer than four entries, so rows past its end are left
                    // blank.
                    if (i < GameConfig.menuLabels.length) {
                        if (i == 4 && actionPending) {
                            graphics2.setColor(0xff0000);
                        }
                        // Anchor 17 is HCENTER | TOP, so each label is centered on x = 120.
                        graphics2.drawString(GameConfig.menuLabels[i], screenWidth >> 1, ((screenHeight >> 1) - 60) + 8 + i * 24, 17);
                    }
                } else if (n == 1 && i < this.hpValues.length) {
                    graphics2.drawString(GameConfig.itemNames[this.hpValues[i]], screenWidth >> 1, ((screenHeight >> 1) - 60) + 8 + i * 24, 17);
                }
            }
        } else {
            // Scrolled window that keeps the selected row pinned in the bottom slot. For example,
            // selectedIndex 6 draws rows 3 to 6 in slots 0 to 3 through the formula i + 3 -
            // selectedIndex.
            for (int i = selectedIndex - 3; i <= selectedIndex; ++i) {
                if (selectedIndex == i) {
                    graphics2.setColor(0xa0a0a0);
                    // The bar always sits on slot 3 here: y = 100 + 72 + 3 = 175.
                    graphics2.fillRect((screenWidth >> 1) - 50, ((screenHeight >> 1) - 60) + 72 + 3, 99, 25);
                    graphics2.setColor(0xffff00);
                } else {
                    graphics2.setColor(0xffffff);
                }
                if (n == 0) {
                    if (activeSide == 0) {
                        if (i == 1 && !dirty2) {
                            graphics2.setColor(0xa0a0a0);
                        } else {
                            graphics2.setColor(0xffffff);
                        }
                    } else if (activeSide == 1 || activeSide == 2) {
                        if (i == 0 || i == 2) {
                            graphics2.setColor(0xa0a0a0);
                        } else {
                            graphics2.setColor(0xffffff);
                        }
                    }
                    if (i < GameConfig.menuLabels.length) {
                        if (i == 4 && actionPending) {
                            graphics2.setColor(0xff0000);
                        }
                        graphics2.drawString(GameConfig.menuLabels[i], screenWidth >> 1, ((screenHeight >> 1) - 60) + 8 + (i + 3 - selectedIndex) * 24, 17);
                    }
                } else if (n == 1 && i < this.hpValues.length) {
                    graphics2.drawString(GameConfig.itemNames[this.hpValues[i]], screenWidth >> 1, ((screenHeight >> 1) - 60) + 8 + (i + 3 - selectedIndex) * 24, 17);
                }
            }
        }
        // The description box reads hpValues[selectedIndex], so in mode 1 selectedIndex must be a
        // valid index into hpValues.
        if (n == 1) {
            this.entryGrid[GameConfig.cursorEntry][0].setAnimation(0);
            this.entryGrid[GameConfig.cursorEntry][0].drawFrame(-(screenWidth >> 1), -(GameConfig.textBaseY - (screenHeight >> 1) + GameConfig.entryOffsets[GameConfig.cursorEntry][1]));
            graphics2.setClip(0, 0, screenWidth, screenHeight);
            graphics2.setColor(217, 187, 104);
            int xx = 0;
            // The text is drawn left-aligned (anchor 20 is TOP | LEFT) at x = 18, inside the
            // cursor-entry frame drawn just above.
            graphics2.drawString(GameConfig.itemDescriptions[this.hpValues[selectedIndex]], xx + cellWidth3, GameConfig.textBaseY + 5, 24 - 4);
        }
        // scroll arrows when the list is longer than four rows
        if (n == 0) {
            if (GameConfig.menuLabels.length > 4) {
                // The down arrow shows while the selection is not the last entry. With 6 labels,
                // selectedIndex 4 gives 6 - 4 = 2 > 1, so it is drawn; at 5 it is not.
                if (GameConfig.menuLabels.length - selectedIndex > 1) {
                    drawSprite(graphics2, arrowImage, screenWidth >> 1, 227, 33, 20);
                }
                // The up arrow shows only once the window has scrolled, meaning the first row is
                // hidden.
                if (selectedIndex > 3) {
                    drawSprite(graphics2, arrowImage, screenWidth >> 1, 86, 17, 1);
                }
            }
        } else if (this.hpValues.length > 4) {
            if (this.hpValues.length - selectedIndex > 1) {
                drawSprite(graphics2, arrowImage, screenWidth >> 1, 227, 33, 20);
            }
            if (selectedIndex > 3) {
                drawSprite(graphics2, arrowImage, screenWidth >> 1, 86, 17, 1);
            }
        }
    }

    /**
     * Same four-row scrolling window as drawMenuList, but over bagItemIds, with labels from
     * DataManager.nodes. An empty bag draws only the frame, the two soft-key labels and no rows.
     */
    private void drawBagList(Graphics graphics2) {
        graphics2.setClip(0, 0, screenWidth, screenHeight);
        this.entryGrid[GameConfig.menuEntry][0].setTarget(screenWidth >> 1, (screenHeight >> 1) - 8);
        this.entryGrid[GameConfig.menuEntry][0].drawFrame(0, 0);
        graphics2.setClip(0, 0, screenWidth, screenHeight);
        // The description box below reads bagItemIds[bagIndex], so rows are drawn only when at
        // least one item exists.
        if (this.bagItemIds.length > 0) {
            if (this.bagIndex < 4) {
                for (int i = 0; i < 4; ++i) {
                    if (this.bagIndex == i) {
                        graphics2.setColor(0xa0a0a0);
                        graphics2.fillRect((screenWidth >> 1) - 50, ((screenHeight >> 1) - 60) + this.bagIndex * 24 + 3, 99, 25);
                        graphics2.setColor(0xffff00);
                    } else {
                        graphics2.setColor(0xffffff);
                    }
                    if (i < this.bagItemIds.length) {
                        ItemRecord itemRecord;
                        // Ids are 1-based, so an id of 0 would index nodes[-1].
                        graphics2.drawString((itemRecord = DataManager.nodes[this.bagItemIds[i] - 1]).label, screenWidth >> 1, ((screenHeight >> 1) - 60) + 8 + i * 24, 17);
                    }
                }
                // When gameOver is set, a fixed message replaces the item description in the same
                // box, drawn 10 px higher than the description in drawMenuList.
                if (this.gameOver) {
                    this.entryGrid[GameConfig.cursorEntry][0].drawFrame(-(screenWidth >> 1), -(GameConfig.textBaseY - (screenHeight >> 1) + GameConfig.entryOffsets[GameConfig.cursorEntry][1]));
                    graphics2.setClip(0, 0, screenWidth, screenHeight);
                    graphics2.setColor(217, 187, 104);
                    int xx = 0;
                    graphics2.drawString("\u4f53\u529b\u6ee1\uff0c\u4e0d\u80fd\u4f7f\u7528", xx + cellWidth3, GameConfig.textBaseY - 5, 24 - 4);
                } else {
                    // Passes mode 0. The status panel passes 1 for the same helper.
                    drawItemDescription(graphics2, this.bagItemIds[this.bagIndex], 0);
                }
            } else {
                // Scrolled case, with the same slot formula and pinned bottom bar as in
                // drawMenuList.
                for (int i = this.bagIndex - 3; i <= this.bagIndex; ++i) {
                    if (this.bagIndex == i) {
                        graphics2.setColor(0xa0a0a0);
                        graphics2.fillRect((screenWidth >> 1) - 50, ((screenHeight >> 1) - 60) + 72 + 3, 99, 25);
                        graphics2.setColor(0xffff00);
                    } else {
                        graphics2.setColor(0xffffff);
                    }
                    if (i < this.bagItemIds.length) {
                        ItemRecord itemRecord;
                        graphics2.drawString((itemRecord = DataManager.nodes[this.bagItemIds[i] - 1]).label, screenWidth >> 1, ((screenHeight >> 1) - 60) + 8 + (i + 3 - this.bagIndex) * 24, 17);
                    }
                }
                if (this.gameOver) {
                    this.entryGrid[GameConfig.cursorEntry][0].drawFrame(-(screenWidth >> 1), -(GameConfig.textBaseY - (screenHeight >> 1) + GameConfig.entryOffsets[GameConfig.cursorEntry][1]));
                    graphics2.setClip(0, 0, screenWidth, screenHeight);
                    graphics2.setColor(217, 187, 104);
                    int xx = 0;
                    graphics2.drawString("\u4f53\u529b\u6ee1\uff0c\u4e0d\u80fd\u4f7f\u7528", xx + cellWidth3, GameConfig.textBaseY - 5, 24 - 4);
                } else {
                    drawItemDescription(graphics2, this.bagItemIds[this.bagIndex], 0);
                }
            }
        }
        graphics2.setClip(0, 0, screenWidth, screenHeight);
        graphics2.setColor(0xffffff);
        // Soft-key labels: anchor 36 is BOTTOM | LEFT at x = 8, and anchor 40 is BOTTOM | RIGHT at
        // x = 232, both 5 px above the screen edge.
        graphics2.drawString("\u786e\u5b9a", 8, screenHeight - 5, 36);
        graphics2.drawString("\u8fd4\u56de", screenWidth - 8, screenHeight - 5, 40);
        // Arrow rules match drawMenuList, here measured on bagItemIds.
        if (this.bagItemIds.length > 4) {
            if (this.bagItemIds.length - this.bagIndex > 1) {
                drawSprite(graphics2, arrowImage, screenWidth >> 1, 227, 33, 20);
            }
            if (this.bagIndex > 3) {
                drawSprite(graphics2, arrowImage, screenWidth >> 1, 86, 17, 1);
            }
        }
    }

    /**
     * Clears the screen to black, draws the status frame and then one of three pages chosen by
     * detailMode. The totals n, n2 and n3 hold the equipment bonuses that the hero sheet shows in
     * parentheses.
     */
    private void drawStatusPanel(Graphics graphics2) {
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        graphics2.setClip(0, 0, screenWidth, screenHeight);
        graphics2.setColor(0);
        graphics2.fillRect(0, 0, screenWidth, screenHeight);
        this.entryGrid[GameConfig.statusEntry][0].setTarget(screenWidth >> 1, GameConfig.entryOffsets[GameConfig.statusEntry][1] >> 1);
        this.entryGrid[GameConfig.statusEntry][0].drawFrame(0, 0);
        graphics2.setClip(0, 0, screenWidth, screenHeight);
        graphics2.setColor(0xffffff);
        // sum the bonuses of the equipped items
        for (int i = 0; i < this.party.items.length; ++i) {
            ItemRecord itemRecord;
            // Only non-null items whose width is 1 count toward the totals. The inventory page
            // marks the same items with an added suffix.
            if (this.party.items[i] == null || (itemRecord = this.party.items[i]).width != 1) continue;
            for (int j = 0; j < (itemRecord = this.party.items[i]).data.length; ++j) {
                // data[j] is a code and values[j] its amount. For example, an item with data {1,
                // 16} and values {5, 2} adds 5 to n and 2 to n3. Codes other than 1, 15 and 16 are
                // ignored.
                switch ((itemRecord = this.party.items[i]).data[j]) {
                    case 1: {
                        n += (itemRecord = this.party.items[i]).values[j];
                        break;
                    }
                    case 15: {
                        n2 += (itemRecord = this.party.items[i]).values[j];
                        break;
                    }
                    case 16: {
                        n3 += (itemRecord = this.party.items[i]).values[j];
                        break;
                    }
                }
            }
        }
        if (this.detailMode == 0) {
            if (this.headerImage != null) {
                drawSprite(graphics2, this.headerImage, GameConfig.iconX, GameConfig.iconY, 20, 20);
            }
            StateCopy hero;
            graphics2.drawString("\u7b49\u7ea7  " + (hero = this.party.map).size + "", GameConfig.infoX, GameConfig.infoY + 22, 24 - 4);
            graphics2.drawString((hero = this.party.map).label, GameConfig.infoX, GameConfig.infoY, 24 - 4);
            // hp and length are both shown times ten, so hp 7 with length 12 reads "70/120".
            // drawDigits scales damage the same way.
            graphics2.drawString("\u4f53\u529b: " + (hero = this.party.map).hp * 10 + "/" + (hero = this.party.map).length * 10, GameConfig.statX, GameConfig.statY, 24 - 4);
            // The lines step 20 px apart. In the next lines, cellHeight3 + 2 << 1 parses as (18 +
            // 2) << 1 = 40, because + binds tighter than <<.
            graphics2.drawString("\u653b\u51fb: " + (hero = this.party.map).position + "(+" + n + ")", GameConfig.statX, GameConfig.statY + cellHeight3 + 2, 24 - 4);
            graphics2.drawString("\u9632\u5fa1: " + (hero = this.party.map).offset + "(+" + n2 + ")", GameConfig.statX, GameConfig.statY + (cellHeight3 + 2 << 1), 24 - 4);
            graphics2.drawString("\u654f\u6377: " + (hero = this.party.map).limit + "(+" + n3 + ")", GameConfig.statX, GameConfig.statY + (cellHeight3 + 2) * 3, 24 - 4);
            graphics2.drawString("\u91d1\u94b1: " + (hero = this.party.map).start, GameConfig.statX, GameConfig.statY + (cellHeight3 + 2 << 2), 24 - 4);
            graphics2.drawString("\u4e0b\u4e00\u7ea7: " + (hero = this.party.map).end, GameConfig.statX, GameConfig.statY + (cellHeight3 + 2) * 5, 24 - 4);
            graphics2.drawString("\u7ecf\u9a8c: " + (hero = this.party.map).exp, GameConfig.statX, GameConfig.statY + (cellHeight3 + 2) * 6, 24 - 4);
        } else if (this.detailMode == 3) {
            ItemRecord itemRecord;
            graphics2.setColor(0xa0a0a0);
            // Centers seven rows of 28 px (cellHeight3 + 10) in the space below the header.
            int rowOffset = (screenHeight - GameConfig.headerHeight - (cellHeight3 + 10) * 7) / 2;
            // Columns are 108 px apart (cellWidth3 * 6) with five rows each. For example,
            // cellCursor 7 highlights column 1, row 2.
            graphics2.fillRect(GameConfig.gridX + this.cellCursor / 5 * (cellWidth3 * 6) - 2, GameConfig.headerHeight + (cellHeight3 + 10) * (this.cellCursor % 5) + rowOffset, cellWidth3 * 6 + 2, cellHeight3 + 2);
            graphics2.setColor(0xffffff);
            for (int i = 0; i < this.party.items.length; ++i) {
                if (this.party.items[i] == null) continue;
                if ((itemRecord = this.party.items[i]).width == 1) {
                    graphics2.drawString((itemRecord = this.party.items[i]).label + "(\u88c5)", GameConfig.gridX + i / 5 * (cellWidth3 * 6), GameConfig.headerHeight + (cellHeight3 + 10) * (i % 5) + rowOffset, 24 - 4);
                    continue;
                }
                graphics2.drawString((itemRecord = this.party.items[i]).label, GameConfig.gridX + i / 5 * (cellWidth3 * 6), GameConfig.headerHeight + (cellHeight3 + 10) * (i % 5) + rowOffset, 24 - 4);
            }
            // The description and soft-key label appear only when the slot under the cursor holds
            // an item. subState 1 swaps the description for a fixed message.
            if (this.party.items[this.cellCursor] != null) {
                if (this.subState == 1) {
                    this.entryGrid[GameConfig.cursorEntry][0].drawFrame(-(screenWidth >> 1), 73);
                    graphics2.setClip(0, 0, screenWidth, screenHeight);
                    graphics2.setColor(217, 187, 104);
                    int xx = 0;
                    graphics2.drawString("\u73b0\u5728\u8fd8\u4e0d\u80fd\u4f7f\u7528", xx + cellWidth3, 15, 24 - 4);
                } else {
                    drawItemDescription(graphics2, (itemRecord = this.party.items[this.cellCursor]).id, 1);
                }
                graphics2.setClip(0, 0, screenWidth, screenHeight);
                graphics2.setColor(0xffffff);
                // Scores 2 to 4 show one left soft-key label and score 0 another. Any other score
                // shows no left label.
                if (this.party.items[this.cellCursor].score > 1 && this.party.items[this.cellCursor].score < 5) {
                    graphics2.drawString("\u88c5\u5907", 8, screenHeight - 5, 36);
                } else if (this.party.items[this.cellCursor].score == 0) {
                    graphics2.drawString("\u4f7f\u7528", 8, screenHeight - 5, 36);
                }
            }
        } else if (this.party.slots[this.detailMode] > 0) {
            if (this.headerImage != null) {
                drawSprite(graphics2, this.headerImage, GameConfig.iconX, GameConfig.iconY, 20, 20);
            }
            StateCopy role;
            graphics2.drawString((role = DataManager.roles[this.party.slots[this.detailMode] - 1]).label, GameConfig.infoX, GameConfig.infoY, 24 - 4);
            graphics2.drawString(GameConfig.skillNames[this.party.slots[this.detailMode] - 41], GameConfig.infoX, GameConfig.infoY + 22, 24 - 4);
            // Each key of the role takes two lines, its name and then its description, so
            // consecutive keys are 40 px apart.
            for (int i = 0; i < (role = DataManager.roles[this.party.slots[this.detailMode] - 1]).keys.length; ++i) {
                graphics2.drawString(GameConfig.itemNames[(role = DataManager.roles[this.party.slots[this.detailMode] - 1]).keys[i]], GameConfig.gridX, GameConfig.headerHeight + (cellHeight3 + 2) * (i << 1), 24 - 4);
                graphics2.drawString(GameConfig.itemDescriptions[(role = DataManager.roles[this.party.slots[this.detailMode] - 1]).keys[i]], GameConfig.gridX, GameConfig.headerHeight + (cellHeight3 + 2) * ((i << 1) + 1), 24 - 4);
            }
        } else {
            graphics2.drawString("\u6ca1\u6709\u540c\u4f34", GameConfig.infoX, GameConfig.infoY, 24 - 4);
        }
        graphics2.setColor(0xffffff);
        // The page arrows sit on either side of the bottom center, and the back label sits bottom
        // right.
        graphics2.drawString("->", (screenWidth >> 1) + 5, screenHeight - 4, 36);
        graphics2.drawString("<-", (screenWidth >> 1) - 5, screenHeight - 4, 40);
        graphics2.drawString("\u8fd4\u56de", screenWidth - 8, screenHeight - 5, 40);
    }

    private void drawHitFlash(Graphics graphics2) {
        // While cooldown is positive the screen turns fully red on every third blinkTick, and no
        // effect sprites are drawn during that time.
        if (this.cooldown > 0) {
            if (this.blinkTick % 3 == 0) {
                graphics2.setClip(0, 0, screenWidth, screenHeight);
                graphics2.setColor(0xff0000);
                graphics2.fillRect(0, 0, screenWidth, screenHeight);
            }
        } else {
            for (byte b = 0; b < this.effectSprites.length; ++b) {
                // Only effect sprites that are non-null, visible and not finished are drawn.
                if (this.effectSprites[b] == null || !this.effectSprites[b].visible || this.effectSprites[b].finished) continue;
                this.effectSprites[b].drawFrame(0, 0);
            }
        }
    }

    /**
     * Builds a depth-ordered list of the sprites that are near the screen and draws it back to
     * front with the camera offset.
     */
    private void collectVisibleSprites() {
        Vector<Sprite> vector = new Vector<Sprite>();
        if (this.mobSprites != null) {
            for (byte i = 0; i < this.mobSprites.length; ++i) {
                // Mob sprites are culled using half-extents from GameConfig.spriteTable row posX -
                // 72, with column 6 for x and column 7 for y, so every mob's posX must be at least
                // 72.
                if (this.mobSprites[i].targetX - this.cameraX + GameConfig.spriteTable[this.mobSprites[i].posX - 72][6] <= 0 || this.mobSprites[i].targetX - this.cameraX - GameConfig.spriteTable[this.mobSprites[i].posX - 72][6] >= screenWidth || this.mobSprites[i].targetY - this.cameraY + GameConfig.spriteTable[this.mobSprites[i].posX - 72][7] <= 0 || this.mobSprites[i].targetY - this.cameraY - GameConfig.spriteTable[this.mobSprites[i].posX - 72][7] >= screenHeight)
                    continue;
                GameCanvas.insertByDepth(this.mobSprites[i], vector);
            }
        }
        // Party sprites and the player are always added, without culling.
        for (int i = 0; i < this.party.sprites.length; ++i) {
            if (this.party.sprites[i] == null) continue;
            GameCanvas.insertByDepth(this.party.sprites[i], vector);
        }
        GameCanvas.insertByDepth(this.party.player, vector);
        if (this.drawObjects != null) {
            for (byte i = 0; i < this.drawObjects.length; ++i) {
                // Fixed margins of 16 px horizontally and 32 px vertically. For example, with
                // cameraX 0, a targetX of 250 gives 250 - 16 = 234 < 240, so the sprite is kept;
                // 260 gives 244 and is skipped.
                if (this.drawObjects[i].targetX - this.cameraX + 16 <= 0 || this.drawObjects[i].targetX - this.cameraX - 16 >= screenWidth || this.drawObjects[i].targetY - this.cameraY + 32 <= 0 || this.drawObjects[i].targetY - this.cameraY - 32 >= screenHeight)
                    continue;
                GameCanvas.insertByDepth(this.drawObjects[i], vector);
            }
        }
        if (this.enemies != null) {
            for (byte i = 0; i < this.enemies.length; ++i) {
                // Enemies must also be visible to be drawn.
                if (!this.enemies[i].visible || this.enemies[i].targetX - this.cameraX + 16 <= 0 || this.enemies[i].targetX - this.cameraX - 16 >= screenWidth || this.enemies[i].targetY - this.cameraY + 32 <= 0 || this.enemies[i].targetY - this.cameraY - 32 >= screenHeight)
                    continue;
                GameCanvas.insertByDepth(this.enemies[i], vector);
            }
        }
        // Index order is draw order, so later entries paint over earlier ones.
        for (byte i = 0; i < vector.size(); ++i) {
            Sprite sprite;
            (sprite = (Sprite)vector.elementAt(i)).drawFrame(this.cameraX, this.cameraY);
        }
    }

    /**
     * Inserts the sprite into the draw list so that sprites in front are drawn later.
     */
    private static void insertByDepth(Sprite sprite, Vector vector) {
        boolean bl = false;
        // The first sprite needs no comparison.
        if (vector.size() == 0) {
            vector.insertElementAt(sprite, 0);
            bl = true;
        } else if (sprite.posX == 79) {
            vector.insertElementAt(sprite, 0);
            bl = true;
        } else if (sprite.posX == 40) {
            bl = false;
        } else {
            // Scans from the front and inserts before the first existing sprite for which
            // hasClearLine returns false. If the scan never stops, the sprite is appended. The
            // result depends on the order of earlier insertions.
            for (byte b = 0; b < vector.size(); ++b) {
                Sprite sprite2 = (Sprite)vector.elementAt(b);
                int n = 0;
                int n2 = 0;
                int n3 = 0;
                int n4 = 0;
                int n5 = 0;
                int n6 = 0;
                int n7 = 0;
                int n8 = 0;
                // For posX 72 to 108, columns 0 to 5 of spriteTable row posX - 72 give three
                // reference points as (x, y) offset pairs: (0, 1), (2, 3) and (4, 5). Any other
                // sprite uses a single point 8 px below its target.
                if (sprite.posX > 71 && sprite.posX < 109) {
                    n = GameConfig.spriteTable[sprite.posX - 72][1];
                    n2 = GameConfig.spriteTable[sprite.posX - 72][0];
                    n3 = GameConfig.spriteTable[sprite.posX - 72][3];
                    n4 = GameConfig.spriteTable[sprite.posX - 72][2];
                    n5 = GameConfig.spriteTable[sprite.posX - 72][5];
                    n6 = GameConfig.spriteTable[sprite.posX - 72][4];
                } else {
                    n = 8;
                }
                // The sprite already in the list contributes one point, taken from columns 0 and 1
                // or defaulting to (0, 8).
                if (sprite2.posX > 71 && sprite2.posX < 109) {
                    n7 = GameConfig.spriteTable[sprite2.posX - 72][1];
                    n8 = GameConfig.spriteTable[sprite2.posX - 72][0];
                } else {
                    n7 = 8;
                }
                // x offsets are subtracted for a sprite facing left and added otherwise. The four
                // branches cover every facing combination of the two sprites.
                if (sprite2.facingLeft) {
                    if (sprite.facingLeft) {
                        if (GameCanvas.hasClearLine(sprite.targetX - n2, sprite.targetY + n, sprite.targetX - n4, sprite.targetY + n3, sprite.targetX - n6, sprite.targetY + n5, sprite2.targetX - n8, sprite2.targetY + n7)) continue;
                        vector.insertElementAt(sprite, b);
                        bl = true;
                        break;
                    }
                    if (GameCanvas.hasClearLine(sprite.targetX + n2, sprite.targetY + n, sprite.targetX + n4, sprite.targetY + n3, sprite.targetX + n6, sprite.targetY + n5, sprite2.targetX - n8, sprite2.targetY + n7)) continue;
                    vector.insertElementAt(sprite, b);
                    bl = true;
                    break;
                }
                if (sprite.facingLeft) {
                    if (GameCanvas.hasClearLine(sprite.targetX - n2, sprite.targetY + n, sprite.targetX - n4, sprite.targetY + n3, sprite.targetX - n6, sprite.targetY + n5, sprite2.targetX + n8, sprite2.targetY + n7)) continue;
                    vector.insertElementAt(sprite, b);
                    bl = true;
                    break;
                }
                if (GameCanvas.hasClearLine(sprite.targetX + n2, sprite.targetY + n, sprite.targetX + n4, sprite.targetY + n3, sprite.targetX + n6, sprite.targetY + n5, sprite2.targetX + n8, sprite2.targetY + n7)) continue;
                vector.insertElementAt(sprite, b);
                bl = true;
                break;
            }
        }
        if (!bl) {
            vector.addElement(sprite);
        }
    }

    /**
     * Draws pending value markers over heroes and enemies. An index of 0 draws nothing. A positive
     * index draws style-0 digits, after the overlay sprite while paused2 is set and it is
     * unfinished. -30000 draws cursorImage above the sprite. Any other negative index draws
     * style-1 digits.
     */
    private void drawDamageEffects(Graphics graphics2) {
        int n;
        int n2;
        for (byte b = 0; b < this.playerSprites.length; ++b) {
            // heroes is read in step with playerSprites, so it needs at least as many entries.
            if (this.playerSprites[b] == null || this.heroes[b].index == 0) continue;
            graphics2.setClip(0, 0, screenWidth, screenHeight);
            if (this.heroes[b].index > 0) {
                if (this.paused2 && !this.overlaySprite.finished) {
                    // The single overlaySprite is moved to each entry in turn, 35 px above its
                    // position.
                    this.overlaySprite.setTarget(GameConfig.heroPositions[b][0], GameConfig.heroPositions[b][1] - 35);
                    this.overlaySprite.drawFrame(0, 0);
                }
                this.drawDigits(graphics2, this.heroes[b].index, 0, GameConfig.heroPositions[b][0], GameConfig.heroPositions[b][1] - 10);
                continue;
            }
            if (this.heroes[b].index >= 0) continue;
            if (this.heroes[b].index == -30000) {
                drawSprite(graphics2, this.cursorImage, this.playerSprites[b].targetX, this.playerSprites[b].targetY - 10, 17, 20);
                continue;
            }
            this.drawDigits(graphics2, this.heroes[b].index, 1, GameConfig.heroPositions[b][0], GameConfig.heroPositions[b][1] - 10);
        }
        for (byte b = 0; b < this.enemySprites.length; ++b) {
            // Enemy slots may also have null stats, which are skipped.
            if (this.enemySprites[b] == null || this.enemyStats[b] == null || this.enemyStats[b].index == 0) continue;
            graphics2.setClip(0, 0, screenWidth, screenHeight);
            if (this.enemyStats[b].index > 0) {
                if (this.paused2 && !this.overlaySprite.finished) {
                    this.overlaySprite.setTarget(GameConfig.enemyPositions[b][0], GameConfig.enemyPositions[b][1] - 35);
                    this.overlaySprite.drawFrame(0, 0);
                }
                n2 = 0;
                n = this.enemyStats[b].index;
                this.drawDigits(graphics2, n, n2, GameConfig.enemyPositions[b][0], GameConfig.enemyPositions[b][1] - 10);
                continue;
            }
            if (this.enemyStats[b].index >= 0) continue;
            if (this.enemyStats[b].index == -30000) {
                drawSprite(graphics2, this.cursorImage, this.enemySprites[b].targetX, this.enemySprites[b].targetY - 10, 17, 20);
                continue;
            }
            n2 = 1;
            n = this.enemyStats[b].index;
            this.drawDigits(graphics2, n, n2, GameConfig.enemyPositions[b][0], GameConfig.enemyPositions[b][1] - 10);
        }
    }

    /**
     * Draws the value times ten with the digit strip, one digit rising after another.
     */
    private void drawDigits(Graphics graphics2, int n, int n2, int n3, int n4) {
        // Digits come from the absolute value, so the sign shows only through the style chosen by
        // n2. For example, n = -25 is drawn as "250".
        int n5 = n * 10;
        String string = Math.abs(n5) + "";
        // Starts half the string's width left of the center x. Each digit window then begins one
        // digitWidth further right, at (i + 1).
        int n6 = n3 - string.length() * GameConfig.digitWidth / 2;
        for (int i = 0; i < string.length(); ++i) {
            int n7 = GameCanvas.powerOfTen(string.length() - i);
            // The last digit divides by 1 because powerOfTen(0) returns 0. Tracing 250: i = 0
            // gives 250 % 1000 / 100 = 2, i = 1 gives 250 % 100 / 10 = 5, and i = 2 gives 250 % 10
            // / 1 = 0.
            int n8 = i == string.length() - 1 ? 1 : GameCanvas.powerOfTen(string.length() - 1 - i);
            int n9 = Math.abs(n5) % n7 / n8;
            n3 = n4;
            // animStep / 2 is the digit currently rising. On odd steps that digit is lifted 6 px,
            // and digits before it sit 12 px up. With animStep 3, digit 0 is at y - 12, digit 1 at
            // y - 6 and digit 2 is hidden.
            if (this.animStep % 2 == 1 && this.animStep / 2 == i) {
                n3 = n4 - 6;
            } else if (this.animStep / 2 > i) {
                n3 = n4 - 12;
            }
            // The clip is a window one glyph wide. The strip is drawn shifted left by digit *
            // digitWidth, so glyph column n9 falls into the window. The clip stays set when the
            // method returns.
            graphics2.setClip(n6 + (i + 1) * GameConfig.digitWidth, n3, GameConfig.digitWidth, GameConfig.digitHeight);
            // Digits not yet reached keep their clip but are not drawn.
            if (this.animStep / 2 < i) continue;
            if (n2 == 0) {
                graphics2.drawImage(this.iconImage, n6 + (i + 1) * GameConfig.digitWidth - n9 * GameConfig.digitWidth, n3, 20);
                continue;
            }
            // Style 1 draws the strip 13 px higher, showing its second row of glyphs in the same
            // window.
            graphics2.drawImage(this.iconImage, n6 + (i + 1) * GameConfig.digitWidth - n9 * GameConfig.digitWidth, n3 - 13, 20);
        }
    }

    /**
     * Returns 10^n for n > 0 and 0 otherwise. Results are exact only up to n = 9, since 10^10
     * exceeds int.
     */
    private static int powerOfTen(int n) {
        if (n > 0) {
            int n2 = 1;
            for (int i = 0; i < n; ++i) {
                n2 *= 10;
            }
            return n2;
        }
        return 0;
    }

}
