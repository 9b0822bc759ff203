/*
 * Draws the screens of a phone game from shared canvas state: the main menu, help pages, the
 * save-slot list, sound settings, the shop and bag lists with their item descriptions, trade and
 * confirm dialogs, and battle title messages. Most panels are Sprite objects in entryGrid, picked
 * by a GameConfig panel index; each is given a target with setTarget and then drawn with
 * drawFrame. The list methods read the list panel's targetX/targetY, so drawBottomBar or
 * drawTradeDialog must place that panel earlier in the same paint. After each sprite draw the clip
 * is reset to the full 240x320 screen, so text drawn afterwards is not cut by any clip left in
 * place. Cursor fields such as costTotal, bagIndex2 and cursorPos choose which row is highlighted
 * and how far a list scrolls.
 */
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static DataInputStream dataInput = null;
    /**
     * Plain int constants; none of these state or key values is read by the drawing methods shown.
     */
    private static int stateMenu = 6;
    private static int stateBattle = 7;
    private static int stateShop = 5;
    private static int keyUp = 1;

    private static int keyDown = 2;
    private static int ACTION_DEFEND = 4;
    /**
     * Parity counter for drawCursor: even values draw the cursor white, odd values draw it red.
     */
    private int blinkTick;
    /**
     * Font.getFont(0, 0, 8) is the system face, plain style, small size; drawItemDescription wraps
     * its text with this font.
     */
    private static Font font = Font.getFont(0, 0, 8);

    /**
     * Fixed screen size used for every clip rectangle and for all centred positions (screenWidth
     * >> 1 = 120, screenHeight >> 1 = 160).
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    /**
     * Layout unit for list and text rows: a list row is cellHeight3 + 2 = 20 pixels tall, and the
     * price column starts at (cellWidth3 << 2) + 25 = 97 pixels past the name.
     */
    private static byte cellWidth3 = 18;
    private static byte cellHeight3 = 18;

    /**
     * Selects which title drawMessage shows: 2 for an action name, 18 or 19 for a hero label, 20
     * for the escape message.
     */
    private byte subState;
    private StateCopy[] heroes;
    /**
     * Index into heroes for drawMessage in sub-states 18 and 19; it starts at -2, so it must be
     * set to a valid index before those sub-states are drawn.
     */
    private int activeSide = -2;

    /**
     * Index into GameConfig.actionNames; drawMessage shows a title in sub-state 2 only when this
     * is above 0.
     */
    private int actionType = 0;

    public int stepX = 8;

    public int gridRows = 4;

    private GameState party;
    private Image[] iconImages;
    private boolean eventDone;

    /**
     * Sprite table indexed first by a GameConfig panel constant and then by an entry within that
     * panel, such as a save slot, menu row or trade dialog variant.
     */
    private Sprite[][] entryGrid;
    /**
     * Cursor position in bagItemIds for the shop and price lists; it picks the highlighted row,
     * the scroll window and the item whose description is shown.
     */
    private int costTotal;
    /**
     * When 1, drawPriceList halves every price with integer division.
     */
    private int discountFlag;
    /**
     * Item ids in the shop list. Ids 1 to 44 index DataManager.nodes at id - 1, ids above 44 index
     * extraItemNames at id - 45, and 0 draws an empty row.
     */
    private int[] bagItemIds;
    private String menuTitle;
    /**
     * Cursor into bagItems for drawBuyList, with the same scrolling rules as costTotal.
     */
    private int bagIndex2;
    /**
     * When 0, drawBuyList adds a column showing how many of each item the party holds.
     */
    private int bagTab;

    /**
     * Item ids shown by drawBuyList; each must be at least 1, because it is read as
     * DataManager.nodes[id - 1].
     */
    private int[] bagItems;
    private String bagMessage;
    /**
     * Chooses which of the two drawConfirm labels is highlighted: true highlights the left label
     * and picks animation 0.
     */
    private boolean actionPressed;
    /**
     * Index of the highlighted main-menu entry in drawMainMenu.
     */
    private int cursorPos;
    /**
     * Which GameConfig.helpPages page drawMenuText shows when showPage is true.
     */
    private int detailIndex;

    /**
     * Per-slot save bytes read by drawSlotList at the GameConfig hero, level and hp offsets.
     */
    private byte[][] savedData;
    private String[] creditLines;
    private String escapeMessage;
    private Image arrowImage;
    /**
     * Chooses which of the two sound option labels is yellow: when true the right-hand label is
     * yellow, otherwise the left-hand one.
     */
    public static boolean debugMode;
    /**
     * Focused row on the sound settings screen: 0 draws the upper heading yellow, 1 draws the
     * volume heading yellow.
     */
    private int fastMode;
    /**
     * Number of filled volume bars; 0 fills none and any value of GameConfig.volumeLevels or more
     * fills them all.
     */
    private int musicLength;
    private int animFrame3;

    /**
     * Draws the description panel at the same offset drawItemDescription uses in mode 0, then
     * draws each non-null icon image along y = 312, 70 pixels apart starting at x = 15 (15, 85,
     * 155, ...).
     */
    private void drawIcons(Graphics g) {
        entryGrid[GameConfig.descPanel][0].setAnimation(1);
        entryGrid[GameConfig.descPanel][0].drawFrame(-(screenWidth >> 1), -(GameConfig.descTextY - (screenHeight >> 1) + GameConfig.spriteSizes[GameConfig.descPanel][1]));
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
     * Outlines one of two rows next to cursorAnchors[0]. For row 0 the rectangle's top is 9 pixels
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
            g.drawRect(GameConfig.cursorAnchors[0][0] + 10 - 1, GameConfig.cursorAnchors[0][1] - 8 - 1, 54, 5);
        } else {
            g.drawRect(GameConfig.cursorAnchors[0][0] + 10 - 1, GameConfig.cursorAnchors[0][1] - 1, 54, 5);
        }
    }

    /**
     * Shows the highlight bar and item names only while costTotal is inside the first page; when
     * costTotal reaches visibleRows nothing is drawn. The bar top is targetY - 16 + costTotal *
     * 20, so costTotal 2 puts it at targetY + 24. Names come from specialItemNames[id - 41], so id
     * 41 maps to entry 0.
     */
    private void drawItemHighlight(Graphics g) {
        if (this.bagItemIds != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (this.costTotal < GameConfig.visibleRows) {
                g.setColor(10526880);
                g.fillRect(this.entryGrid[GameConfig.listPanel][0].targetX - 92, this.entryGrid[GameConfig.listPanel][0].targetY - 18 + 2 + this.costTotal * (cellHeight3 + 2), GameConfig.spriteSizes[GameConfig.listPanel][0], cellHeight3 + 3);
                g.setColor(16777215);
                // Draws at most visibleRows rows, fewer when the list is shorter; ids of 0 or less
                // leave their row empty.
                for (int i = 0; i < (GameConfig.visibleRows < this.bagItemIds.length ? GameConfig.visibleRows : this.bagItemIds.length); ++i) {
                    if (this.bagItemIds[i] > 0) {
                        g.drawString(GameConfig.specialItemNames[this.bagItemIds[i] - 41], this.entryGrid[GameConfig.listPanel][0].targetX - 92 + 5, this.entryGrid[GameConfig.listPanel][0].targetY - 18 + i * (cellHeight3 + 2) + 5, 20);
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
    private void drawMenuText(Graphics g, boolean showPage) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        int i;
        if (showPage) {
            for (i = 0; i < GameConfig.helpPages[this.detailIndex].length; ++i) {
                g.drawString(GameConfig.helpPages[this.detailIndex][i], screenWidth >> 1, (cellHeight3 + 2) * i + (screenHeight - GameConfig.helpPages[this.detailIndex].length * (cellHeight3 + 2) >> 1), 17);
            }

            // Paging arrows sit on either side of the centre line: anchor 36 (BOTTOM|LEFT) starts
            // "->" at x 125, and anchor 40 (BOTTOM|RIGHT) ends "<-" at x 115.
            g.drawString("->", (screenWidth >> 1) + 5, screenHeight - 5, 36);
            g.drawString("<-", (screenWidth >> 1) - 5, screenHeight - 5, 40);
        } else {
            for (i = 0; i < GameConfig.helpLines.length; ++i) {
                g.drawString(GameConfig.helpLines[i], screenWidth >> 1, (cellHeight3 + 2) * i + (screenHeight - GameConfig.helpLines.length * (cellHeight3 + 2) >> 1), 17);
            }
        }

        g.drawString("\u8fd4\u56de", screenWidth - 8, screenHeight - 5, 40);
    }

    /**
     * Clears the screen to black and lists creditLines horizontally centred, 18 pixels apart from
     * y = 40, without the +2 gap used by the list rows, with a label at the bottom left.
     */
    private void drawContinueMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);

        for (int i = 0; i < this.creditLines.length; ++i) {
            g.drawString(this.creditLines[i], screenWidth >> 1, cellHeight3 * i + 40, 17);
        }

        g.drawString("\u7ee7\u7eed", 4, screenHeight - 4, 36);
    }

    /**
     * Lays out the sound screen around y = 150 (screen centre minus 10): heading at y 112, the two
     * option labels at y 142, the volume heading at y 170 and the bar row at y 200.
     */
    private void drawSoundSettings(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (this.fastMode == 0) {
            g.setColor(16776960);
        } else {
            g.setColor(16777215);
        }

        g.drawString("\u97f3\u4e50\u5f00\u5173", screenWidth >> 1, (screenHeight >> 1) - 10 - cellHeight3 - 20, 17);
        if (debugMode) {
            g.setColor(16777215);
            g.drawString("\u5f00", 50, (screenHeight >> 1) - 10 + 2 - 10, 20);
            g.setColor(16776960);
            g.drawString("\u5173", screenWidth - 50, (screenHeight >> 1) - 10 + 2 - 10, 24);
        } else {
            g.setColor(16776960);
            g.drawString("\u5f00", 50, (screenHeight >> 1) - 10 + 2 - 10, 20);
            g.setColor(16777215);
            g.drawString("\u5173", screenWidth - 50, (screenHeight >> 1) - 10 + 2 - 10, 24);
        }

        if (this.fastMode == 1) {
            g.setColor(16776960);
        } else {
            g.setColor(16777215);
        }

        g.drawString("\u8c03\u8282\u97f3\u91cf", screenWidth >> 1, (screenHeight >> 1) - 10 + 2 + cellHeight3, 17);
        g.setColor(255);
        // Splits the 200 pixels between x 20 and x 220 into volumeLevels bars with 2-pixel gaps.
        // With 10 levels each bar is (200 - 20) / 10 = 18 wide, so bar i starts at 20 + 20i and
        // the last one ends at 218. Integer division can only shrink bars, so they never pass x
        // 220.
        int barWidth = (screenWidth - 40 - (GameConfig.volumeLevels << 1)) / GameConfig.volumeLevels;

        // one filled bar per volume step up to the current level
        for (int i = 0; i < GameConfig.volumeLevels; ++i) {
            if (i <= this.musicLength - 1) {
                g.fillRect(i * (barWidth + 2) + 20, (screenHeight >> 1) - 10 + 2 + 2 + (cellHeight3 << 1) + 10, barWidth, 8);
            }
        }

        g.setColor(16777215);
        g.drawString("\u8fd4\u56de", screenWidth - 8, screenHeight - 5, 40);
    }

    /**
     * Draws one panel per save slot down the screen at y = slot * (h + 10) + 20 + h, where h is
     * the panel height. A hero byte of 0 shows a fixed label; any other value shows the hero name,
     * the level and hp against the level's maximum.
     */
    private void drawSlotList(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);

        for (byte slot = 0; slot < this.entryGrid[0].length; ++slot) {
            this.entryGrid[0][slot].setTarget(screenWidth >> 1, slot * (GameConfig.spriteSizes[0][1] + 10) + 20 + GameConfig.spriteSizes[0][1]);
            this.entryGrid[0][slot].drawFrame(0, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            // A zero hero byte marks an empty slot; otherwise it is a 1-based index into
            // heroNames.
            if (this.savedData[slot][GameConfig.saveHeroOffset] == 0) {
                g.drawString("\u65b0\u6e38\u620f", this.entryGrid[0][slot].targetX, this.entryGrid[0][slot].targetY - cellHeight3 - (GameConfig.spriteSizes[0][1] >> 1), 17);
            } else {
                g.drawString(GameConfig.heroNames[this.savedData[slot][GameConfig.saveHeroOffset] - 1] + "(等级 " + this.savedData[slot][GameConfig.saveLevelOffset] + ")", this.entryGrid[0][slot].targetX, this.entryGrid[0][slot].targetY - cellHeight3 - (GameConfig.spriteSizes[0][1] >> 1), 17);
                // stored as two bytes: hundreds and remainder
                int hp = this.savedData[slot][GameConfig.saveHpOffset] * 100 + this.savedData[slot][GameConfig.saveHpOffset + 1];
                // Both numbers are shown ten times their stored value: bytes 3 and 45 give hp 345,
                // displayed as 3450. The maximum comes from DataManager.intGrid at the saved level
                // minus 1, so a filled slot needs a level of at least 1.
                g.drawString("体 " + (hp * 10) + "/" + DataManager.intGrid[this.savedData[slot][GameConfig.saveLevelOffset] - 1][1] * 10, this.entryGrid[0][slot].targetX, this.entryGrid[0][slot].targetY - cellHeight3 + cellHeight3 + 2 - (GameConfig.spriteSizes[0][1] >> 1), 17);
            }
        }

        g.drawString("\u786e\u5b9a", 8, screenHeight - 5, 36);
        g.drawString("\u8fd4\u56de", screenWidth - 8, screenHeight - 5, 40);
    }

    /**
     * Places the list panel at (120, 100) and paints its box black before drawing the frame. The
     * box starts at targetX - 92 and targetY - 18, which the list methods use as the top-left of
     * their rows, so this must run before them.
     */
    private void drawBottomBar(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        this.entryGrid[GameConfig.listPanel][0].setTarget(screenWidth >> 1, 100);
        g.setColor(0);
        g.fillRect(this.entryGrid[GameConfig.listPanel][0].targetX - 92, this.entryGrid[GameConfig.listPanel][0].targetY - 18, GameConfig.spriteSizes[GameConfig.listPanel][0], GameConfig.spriteSizes[GameConfig.listPanel][1]);
        this.entryGrid[GameConfig.listPanel][0].drawFrame(0, 30);
    }

    /**
     * Draws the two-choice header above the list. Mode 0 picks one label pair and any other mode
     * picks the second pair. selected 0 highlights the left label and picks animation 0; any other
     * value highlights the right label. The list panel is then placed exactly as in drawBottomBar.
     */
    private void drawTradeDialog(Graphics g, int mode, int selected) {
        g.setClip(0, 0, screenWidth, screenHeight);
        this.entryGrid[GameConfig.tradePanel][0].setTarget(screenWidth >> 1, -75);
        this.entryGrid[GameConfig.tradePanel][0].drawFrame(0, 0);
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
            this.entryGrid[GameConfig.tradePanel][0].setAnimation(0);
            // The highlighted label gets the dark RGB (46, 17, 34) and the other label gets the
            // gold (217, 187, 104).
            g.setColor(46, 17, 34);
            g.drawString(leftLabel, 25, 55, 20);
            g.setColor(217, 187, 104);
            g.drawString(rightLabel, 180, 55, 20);
        } else {
            this.entryGrid[GameConfig.tradePanel][0].setAnimation(1);
            g.setColor(217, 187, 104);
            g.drawString(leftLabel, 25, 55, 20);
            g.setColor(46, 17, 34);
            g.drawString(rightLabel, 180, 55, 20);
        }

        this.entryGrid[GameConfig.listPanel][0].setTarget(screenWidth >> 1, 100);
        g.setColor(0);
        g.fillRect(this.entryGrid[GameConfig.listPanel][0].targetX - 92, this.entryGrid[GameConfig.listPanel][0].targetY - 18, GameConfig.spriteSizes[GameConfig.listPanel][0], GameConfig.spriteSizes[GameConfig.listPanel][1]);
        this.entryGrid[GameConfig.listPanel][0].drawFrame(0, 30);
    }

    /**
     * Draws the shop list with the cursor at costTotal, then the description of the item under the
     * cursor. Rows sit 15 pixels lower than in drawItemHighlight.
     */
    private void drawShopItems(Graphics g) {
        if (this.bagItemIds != null) {
            g.setClip(0, 0, screenWidth, screenHeight);

            int row;
            int itemIndex;
            // While the cursor is on the first page the list starts at item 0 and the bar follows
            // the cursor.
            if (this.costTotal < GameConfig.visibleRows) {
                g.setColor(10526880);
                g.fillRect(this.entryGrid[GameConfig.listPanel][0].targetX - 92, this.entryGrid[GameConfig.listPanel][0].targetY - 18 + 2 + this.costTotal * (cellHeight3 + 2) + 15, GameConfig.spriteSizes[GameConfig.listPanel][0], cellHeight3 + 3);
                g.setColor(16777215);
                for (row = 0; row < (GameConfig.visibleRows < this.bagItemIds.length ? GameConfig.visibleRows : this.bagItemIds.length); ++row) {
                    // ids 1..44 are regular items, higher ids use the extra name table
                    if (this.bagItemIds[row] > 0 && this.bagItemIds[row] < 45) {
                        itemIndex = this.bagItemIds[row] - 1;
                        ItemRecord item = DataManager.nodes[itemIndex];
                        g.drawString(item.label, this.entryGrid[GameConfig.listPanel][0].targetX - 92 + 5, this.entryGrid[GameConfig.listPanel][0].targetY - 18 + row * (cellHeight3 + 2) + 5 + 15, 20);
                    } else if (this.bagItemIds[row] > 44) {
                        g.drawString(GameConfig.extraItemNames[this.bagItemIds[row] - 45], this.entryGrid[GameConfig.listPanel][0].targetX - 92 + 5, this.entryGrid[GameConfig.listPanel][0].targetY - 18 + row * (cellHeight3 + 2) + 5 + 15, 20);
                    }
                }
                drawItemDescription(g, this.bagItemIds[this.costTotal], 0);
            } else {
                g.setColor(10526880);
                g.fillRect(this.entryGrid[GameConfig.listPanel][0].targetX - 92, this.entryGrid[GameConfig.listPanel][0].targetY - 18 + 2 + (GameConfig.visibleRows - 1) * (cellHeight3 + 2) + 15, GameConfig.spriteSizes[GameConfig.listPanel][0], cellHeight3 + 3);
                g.setColor(16777215);

                for (row = 0; row < GameConfig.visibleRows; ++row) {
                    if (this.costTotal - GameConfig.visibleRows + 1 + row < this.bagItemIds.length) {
                        if (this.bagItemIds[this.costTotal - GameConfig.visibleRows + 1 + row] > 0 && this.bagItemIds[this.costTotal - GameConfig.visibleRows + 1 + row] < 45) {
                            itemIndex = this.bagItemIds[this.costTotal - GameConfig.visibleRows + 1 + row] - 1;
                            ItemRecord item = DataManager.nodes[itemIndex];
                            g.drawString(item.label, this.entryGrid[GameConfig.listPanel][0].targetX - 92 + 5, this.entryGrid[GameConfig.listPanel][0].targetY - 18 + row * (cellHeight3 + 2) + 5 + 15, 20);
                        } else if (this.bagItemIds[this.costTotal - GameConfig.visibleRows + 1 + row] > 44) {
                            g.drawString(GameConfig.extraItemNames[this.bagItemIds[this.costTotal - GameConfig.visibleRows + 1 + row] - 45], this.entryGrid[GameConfig.listPanel][0].targetX - 92 + 5, this.entryGrid[GameConfig.listPanel][0].targetY - 18 + row * (cellHeight3 + 2) + 5 + 15, 20);
                        }
                    }
                }

                // costTotal must be below bagItemIds.length here, as this call reads that entry
                // without a bounds check.
                drawItemDescription(g, this.bagItemIds[this.costTotal], 0);
            }
        }

    }

    /**
     * Draws a priced list using the same paging as drawShopItems, then the money total and scroll
     * arrows. Every id must be at least 1, because each row reads DataManager.nodes[id - 1] with
     * no check for 0. showDescription adds the description panel only when the cursor is inside
     * the list.
     */
    private void drawPriceList(Graphics g, boolean showDescription, int priceFactor) {
        if (this.bagItemIds != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            int row;
            int itemIndex;
            if (this.costTotal < GameConfig.visibleRows) {
                g.setColor(10526880);
                g.fillRect(this.entryGrid[GameConfig.listPanel][0].targetX - 92, this.entryGrid[GameConfig.listPanel][0].targetY - 18 + 22 + this.costTotal * (cellHeight3 + 2), GameConfig.spriteSizes[GameConfig.listPanel][0], cellHeight3 + 3);
                g.setColor(16777215);

                for (row = 0; row < (GameConfig.visibleRows < this.bagItemIds.length ? GameConfig.visibleRows : this.bagItemIds.length); ++row) {
                    itemIndex = this.bagItemIds[row] - 1;
                    ItemRecord item = DataManager.nodes[itemIndex];
                    // Price is the item's count times priceFactor, with integer halving under the
                    // discount: count 25 and factor 3 give 75, or 37 when discounted.
                    int price = item.count * priceFactor;
                    if (this.discountFlag == 1) {
                        price /= 2;
                    }

                    itemIndex = this.bagItemIds[row] - 1;
                    ItemRecord labelItem = DataManager.nodes[itemIndex];
                    g.drawString(labelItem.label, this.entryGrid[GameConfig.listPanel][0].targetX - 92 + 5, this.entryGrid[GameConfig.listPanel][0].targetY - 18 + row * (cellHeight3 + 2) + 25, 20);
                    // The price column starts 102 pixels right of the panel's left edge: 5 + (18
                    // << 2) + 25.
                    g.drawString(price + " \u94f6", this.entryGrid[GameConfig.listPanel][0].targetX - 92 + 5 + (cellWidth3 << 2) + 25, this.entryGrid[GameConfig.listPanel][0].targetY - 18 + row * (cellHeight3 + 2) + 25, 20);
                }

                if (showDescription && this.costTotal < this.bagItemIds.length) {
                    drawItemDescription(g, this.bagItemIds[this.costTotal], 0);
                }
            } else {
                g.setColor(10526880);
                g.fillRect(this.entryGrid[GameConfig.listPanel][0].targetX - 92, this.entryGrid[GameConfig.listPanel][0].targetY - 18 + 22 + (GameConfig.visibleRows - 1) * (cellHeight3 + 2), GameConfig.spriteSizes[GameConfig.listPanel][0], cellHeight3 + 3);
                g.setColor(16777215);

                for (row = 0; row < GameConfig.visibleRows; ++row) {
                    if (this.costTotal - GameConfig.visibleRows + 1 + row < this.bagItemIds.length) {
                        itemIndex = this.bagItemIds[this.costTotal - GameConfig.visibleRows + 1 + row] - 1;
                        ItemRecord item = DataManager.nodes[itemIndex];
                        int price = item.count * priceFactor;
                        if (this.discountFlag == 1) {
                            price /= 2;
                        }

                        itemIndex = this.bagItemIds[this.costTotal - GameConfig.visibleRows + 1 + row] - 1;
                        ItemRecord labelItem = DataManager.nodes[itemIndex];
                        g.drawString(labelItem.label, this.entryGrid[GameConfig.listPanel][0].targetX - 92 + 5, this.entryGrid[GameConfig.listPanel][0].targetY - 18 + row * (cellHeight3 + 2) + 25, 20);
                        g.drawString(price + " \u94f6", this.entryGrid[GameConfig.listPanel][0].targetX - 92 + 5 + (cellWidth3 << 2) + 25, this.entryGrid[GameConfig.listPanel][0].targetY - 18 + row * (cellHeight3 + 2) + 25, 20);
                    }
                }

                if (showDescription && this.costTotal < this.bagItemIds.length) {
                    drawItemDescription(g, this.bagItemIds[this.costTotal], 0);
                }
            }

            // The title panel at (46, 42) carries the party's money, party.map.start, centred at x
            // 46 near the top.
            this.entryGrid[GameConfig.titlePanel][0].setTarget(46, 42);
            this.entryGrid[GameConfig.titlePanel][0].drawFrame(0, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(217, 187, 104);
            g.drawString(this.party.map.start + "\u94f6", 46, 5, 17);
            // scroll arrows when the list is longer than one page
            if (this.bagItemIds.length > 4) {
                // The lower arrow shows while at least two entries remain from the cursor (length
                // - costTotal > 1), and the upper one once the cursor passes index 3. These fixed
                // 4 and 3 are separate from visibleRows.
                if (this.bagItemIds.length - this.costTotal > 1) {
                    drawSprite(g, this.arrowImage, screenWidth >> 1, 205, 33, 20);
                }

                if (this.costTotal > 3) {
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
            byte[] effects = DataManager.nodes[itemId - 1].data;
            int[] amounts = DataManager.nodes[itemId - 1].values;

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

            Vector lines = wrapText(font, text, screenWidth - (cellWidth3 << 1), "/", cellWidth3);
            this.entryGrid[GameConfig.descPanel][0].setAnimation(1);
            if (mode == 0) {
                this.entryGrid[GameConfig.descPanel][0].drawFrame(-(screenWidth >> 1), -(GameConfig.descTextY - (screenHeight >> 1) + GameConfig.spriteSizes[GameConfig.descPanel][1]));
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(217, 187, 104);

                for (byte line = 0; line < lines.size(); ++line) {
                    g.drawString(lines.elementAt(line).toString(), 0 + cellWidth3, GameConfig.descTextY + line * cellHeight3 - 5, 20);
                }
            } else if (mode == 1) {
                this.entryGrid[GameConfig.descPanel][0].drawFrame(-(screenWidth >> 1), 73);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(217, 187, 104);

                for (byte line = 0; line < lines.size(); ++line) {
                    g.drawString(lines.elementAt(line).toString(), 0 + cellWidth3, line * cellHeight3 + 15, 20);
                }
            }
        }

    }

    /**
     * Draws the bag list from bagItems with the cursor at bagIndex2, using the same first-page and
     * scrolled-window rules as the shop list. If bagIndex2 is not below the list length, including
     * an empty list, the rows and description are skipped but the arrow checks still run.
     */
    private void drawBuyList(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int row;
        ItemRecord item;
        if (this.bagIndex2 < this.bagItems.length) {
            if (this.bagIndex2 < GameConfig.visibleRows) {
                g.setColor(10526880);
                g.fillRect(this.entryGrid[GameConfig.listPanel][0].targetX - 92, this.entryGrid[GameConfig.listPanel][0].targetY - 18 + 22 + this.bagIndex2 * (cellHeight3 + 2), GameConfig.spriteSizes[GameConfig.listPanel][0], cellHeight3 + 3);
                g.setColor(16777215);

                for (row = 0; row < (GameConfig.visibleRows < this.bagItems.length ? GameConfig.visibleRows : this.bagItems.length); ++row) {
                    item = DataManager.nodes[this.bagItems[row] - 1];
                    g.drawString(item.label, this.entryGrid[GameConfig.listPanel][0].targetX - 92 + 5, this.entryGrid[GameConfig.listPanel][0].targetY - 18 + row * (cellHeight3 + 2) + 25, 20);
                    // The count column reads party.counters at the same zero-based index as
                    // DataManager.nodes.
                    if (this.bagTab == 0) {
                        g.drawString(this.party.counters[this.bagItems[row] - 1] + "", this.entryGrid[GameConfig.listPanel][0].targetX - 92 + 5 + (cellWidth3 << 2) + 25, this.entryGrid[GameConfig.listPanel][0].targetY - 18 + row * (cellHeight3 + 2) + 25, 20);
                    }
                }

                drawItemDescription(g, this.bagItems[this.bagIndex2], 0);
            } else {
                g.setColor(10526880);
                g.fillRect(this.entryGrid[GameConfig.listPanel][0].targetX - 92, this.entryGrid[GameConfig.listPanel][0].targetY - 18 + 22 + (GameConfig.visibleRows - 1) * (cellHeight3 + 2), GameConfig.spriteSizes[GameConfig.listPanel][0], cellHeight3 + 3);
                g.setColor(16777215);

                for (row = 0; row < GameConfig.visibleRows; ++row) {
                    if (this.bagIndex2 - GameConfig.visibleRows + 1 + row < this.bagItems.length) {
                        item = DataManager.nodes[this.bagItems[this.bagIndex2 - GameConfig.visibleRows + 1 + row] - 1];
                        g.drawString(item.label, this.entryGrid[GameConfig.listPanel][0].targetX - 92 + 5, this.entryGrid[GameConfig.listPanel][0].targetY - 18 + row * (cellHeight3 + 2) + 25, 20);
                        if (this.bagTab == 0) {
                            g.drawString(this.party.counters[this.bagItems[this.bagIndex2 - GameConfig.visibleRows + 1 + row] - 1] + "", this.entryGrid[GameConfig.listPanel][0].targetX - 92 + 5 + (cellWidth3 << 2) + 25, this.entryGrid[GameConfig.listPanel][0].targetY - 18 + row * (cellHeight3 + 2) + 25, 20);
                        }
                    }
                }

                drawItemDescription(g, this.bagItems[this.bagIndex2], 0);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        // Scroll arrows follow the same fixed thresholds as drawPriceList, tested against bagItems
        // and bagIndex2.
        if (this.bagItems.length > 4) {
            if (this.bagItems.length - this.bagIndex2 > 1) {
                drawSprite(g, this.arrowImage, screenWidth >> 1, 205, 33, 20);
            }

            if (this.bagIndex2 > 3) {
                drawSprite(g, this.arrowImage, screenWidth >> 1, 86, 17, 1);
            }
        }

    }

    /**
     * Shows menuTitle when which is 0 and bagMessage otherwise, centred at the list panel's target
     * (anchor 17 is TOP|HCENTER).
     */
    private void drawTitle(Graphics g, int which) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        if (which == 0) {
            g.drawString(this.menuTitle, this.entryGrid[GameConfig.listPanel][0].targetX, this.entryGrid[GameConfig.listPanel][0].targetY, 17);
        } else {
            g.drawString(this.bagMessage, this.entryGrid[GameConfig.listPanel][0].targetX, this.entryGrid[GameConfig.listPanel][0].targetY, 17);
        }
    }

    /**
     * Centres the centerPanel sprite on the screen at (120, 160).
     */
    private void drawCenterSprite(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        this.entryGrid[GameConfig.centerPanel][0].setTarget(screenWidth >> 1, screenHeight >> 1);
        this.entryGrid[GameConfig.centerPanel][0].drawFrame(0, 0);
    }

    /**
     * Draws entry 1 of the cornerPanel sprites with animation 0, targeted 10 pixels from the right
     * edge and 2 from the bottom.
     */
    private void drawCornerSprite(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        this.entryGrid[GameConfig.cornerPanel][1].setAnimation(0);
        this.entryGrid[GameConfig.cornerPanel][1].setTarget(screenWidth - 10, screenHeight - 2);
        this.entryGrid[GameConfig.cornerPanel][1].drawFrame(0, 0);
    }

    /**
     * Stacks the menu panels 61 pixels apart from y = 25 + panel height. Each panel is drawn
     * before its animation is chosen, so setAnimation here comes after that frame's drawFrame
     * call. The entry at cursorPos gets yellow text and animation 0; the others get white text and
     * animation 1.
     */
    private void drawMainMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < this.entryGrid[GameConfig.menuPanel].length; ++i) {
            this.entryGrid[GameConfig.menuPanel][i].setTarget(screenWidth >> 1, i * 61 + 25 + GameConfig.spriteSizes[GameConfig.menuPanel][1]);
            this.entryGrid[GameConfig.menuPanel][i].drawFrame(0, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (this.cursorPos == i) {
                g.setColor(16776960);
                this.entryGrid[GameConfig.menuPanel][i].setAnimation(0);
            } else {
                g.setColor(16777215);
                this.entryGrid[GameConfig.menuPanel][i].setAnimation(1);
            }

            // third entry is greyed out while animFrame3 is in 88..97
            if (i == 2) {
                if (this.animFrame3 >= 88 && this.animFrame3 <= 97) {
                    g.setColor(10526880);
                } else {
                    g.setColor(16777215);
                }
            }

            // Anchor 33 is BOTTOM|HCENTER, so each label ends 10 pixels above its panel's target.
            g.drawString(GameConfig.menuLabels[i], this.entryGrid[GameConfig.menuPanel][i].targetX, this.entryGrid[GameConfig.menuPanel][i].targetY - 10, 33);
        }
    }

    /**
     * Draws the battle title panel centred near the top of the screen, with one of three texts
     * chosen by subState; any other subState draws nothing.
     */
    private void drawMessage(Graphics g) {
        if (this.subState == 2) {
            if (this.actionType > 0) {
                this.entryGrid[GameConfig.titlePanel][0].setTarget((screenWidth >> 1) + 3, GameConfig.spriteSizes[GameConfig.titlePanel][1]);
                this.entryGrid[GameConfig.titlePanel][0].drawFrame(0, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                g.drawString(GameConfig.actionNames[this.actionType], screenWidth >> 1, 14, 17);
            }
        } else if (this.subState == 18 || this.subState == 19) {
            this.entryGrid[GameConfig.titlePanel][0].setTarget((screenWidth >> 1) + 3, GameConfig.spriteSizes[GameConfig.titlePanel][1]);
            this.entryGrid[GameConfig.titlePanel][0].drawFrame(0, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            // heroes[activeSide] must exist, so activeSide has to hold a valid index in sub-states
            // 18 and 19.
            g.drawString(this.heroes[this.activeSide].label, screenWidth >> 1, 14, 17);
        } else if (this.subState == 20) {
            this.entryGrid[GameConfig.titlePanel][0].setTarget((screenWidth >> 1) + 3, GameConfig.spriteSizes[GameConfig.titlePanel][1]);
            this.entryGrid[GameConfig.titlePanel][0].drawFrame(0, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.drawString(this.escapeMessage, screenWidth >> 1, 14, 17);
        }

    }

    /**
     * Draws the second tradePanel sprite at (120, 85) with two fixed labels at y 220 (screenHeight
     * - 100), highlighting one of them by actionPressed with the same dark and gold pair as
     * drawTradeDialog.
     */
    private void drawConfirm(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        this.entryGrid[GameConfig.tradePanel][1].setTarget(screenWidth >> 1, 85);
        this.entryGrid[GameConfig.tradePanel][1].drawFrame(0, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (this.actionPressed) {
            this.entryGrid[GameConfig.tradePanel][1].setAnimation(0);
            g.setColor(46, 17, 34);
            g.drawString("确定", 25, screenHeight - 100, 20);
            g.setColor(217, 187, 104);
            g.drawString("取消", 180, screenHeight - 100, 20);
        } else {
            this.entryGrid[GameConfig.tradePanel][1].setAnimation(1);
            g.setColor(217, 187, 104);
            g.drawString("确定", 25, screenHeight - 100, 20);
            g.setColor(46, 17, 34);
            g.drawString("取消", 180, screenHeight - 100, 20);
        }
    }
}
