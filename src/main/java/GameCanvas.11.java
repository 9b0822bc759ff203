/*
 * Runs the map and event layer of the game on a MIDP Canvas. It converts pixel positions to tile
 * coordinates on a staggered diamond grid and back, decides whether the player may step onto a
 * tile, and fires tile events or nearby-object prompts. canMoveTo drives the flow: it reads the
 * tile's collisionMap byte, asks checkEventAt about objects in drawObjects, and calls runEvent,
 * which may call triggerMapEvent to store a target and call setState. checkTriggerConditions tests
 * scripted conditions from the LevelData entries in entities against shared fields such as
 * animFrame3, backSlot, codeIndex and flags, and may set actionIndex as it goes.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Core game runtime canvas.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static DataInputStream dataInput = null;
    private static int stateMenu = 6;
    private static int stateBattle = 7;
    private static int stateShop = 5;
    private static int keyDown = 2;
    private long lastFrameTime;
    private long frameStartTime;

    private Random random = new Random();


    private static int screenWidth = 240;
    private static int screenHeight = 320;


    private static byte cellHeight3 = 18;
    private byte previousState;

    public static Graphics graphics;
    private int keyCode;
    /**
     * Prompt sprite that checkEventAt points at Constants.promptAnimation and places at the bottom
     * centre of the screen whenever a prompt is shown.
     */
    private Sprite background;
    private String message;
    /**
     * Set by checkEventAt whenever an object prompt is active. Cleared at the start of every
     * checkEventAt call, so it only reflects the most recent probe.
     */
    private boolean dialogShown;
    private int cooldown;
    private Image backBuffer;
    private Image barBack;
    private Image hpText;


    private boolean battleStarted;
    private int fieldSize = 2;

    public int stepX = 8;
    public int gridRows = 4;


    private int cameraTargetX;
    private int cameraTargetY;
    private GameState party;
    private int backSlot;
    /**
     * Per-game flag bytes indexed by number. runEvent reads index 82, findFreeMapSlot reads the
     * indexes listed in Constants.chapterFlags, and condition type 20 reads any index.
     */
    private byte[] flags;
    private int fileOffset;
    private int fileLength;


    /**
     * Sprites of the current scene. refreshEntities scans it for posX 126, and condition type 5
     * scans it for a type, speed and tile match. resetState empties it, so it must be non-null by
     * then.
     */
    private Vector sprites;
    private int itemCursor;
    private String talkText;
    private boolean talking;
    private int hitCount;
    private int missCount;

    private boolean moving;

    private int backgroundColor;
    private boolean fadeOut;
    private int bumpCount;
    private boolean bumping;
    /**
     * LevelData entries addressed by checkTriggerConditions through entryIndex. resetState empties
     * it, so it must be non-null by then.
     */
    private Vector entities;


    /**
     * Outcome slot written by condition types 7, 9, 20, 21 and 23 with a pass or fail action
     * number. It is not cleared on failure, so a value set by an earlier condition can survive a
     * later failure.
     */
    private int actionIndex;
    private int eventIndex;
    private int maxGold;
    private boolean eventBusy;
    private boolean actionRunning;
    private boolean inCutscene;
    private boolean aboutOpen;
    private int actionCost;
    /**
     * triggerMapEvent stores the map index, map x and map y of the last accepted map event in
     * these three fields, in that order, and rewrites them for the 88/89/90 code sequence.
     */
    private int damageDealt;
    private int damageTaken;
    private int comboCount2;
    /**
     * Set by triggerMapEvent. While true, canMoveTo skips runEvent on ordinary event tiles.
     * Stepping on a plain tile with check set clears it.
     */
    private boolean animating;
    /**
     * Type number (posX) of the object last found by checkEventAt, or -1 when nothing was found on
     * a triggering probe.
     */
    private int animFrame2;


    /**
     * For a non-79 object, checkEventAt records its index in drawObjects and its tile x and y
     * here.
     */
    private int animSpeed2;
    private int delayTicks;
    private int hitTileY;

    private Sprite[][] entryGrid;
    private boolean creditsDone;
    public static boolean debugMode;
    /**
     * One byte per tile, row-major with attrWidth columns. The arithmetic >> 6 yields the tile
     * kind from -2 to 1, and the low 4 bits hold a 1-based event number. For example, the byte
     * 0x85 (-123) gives kind -2 and event 5, which is eventData index 4.
     */
    private byte[] collisionMap;
    private int animFrame3;
    /**
     * Position in codeTable. Reset to 1 by map index 88, moved by 89 and 90, and compared by
     * condition type 19.
     */
    private int codeIndex;


    /**
     * 65-entry sequence built by buildCodeTable; index 0 stays 0.
     */
    private int[] codeTable;
    /**
     * Map size in tiles; canMoveTo rejects any tile outside 0..attrWidth-1 by 0..attrHeight-1.
     */
    private int attrWidth;
    private int attrHeight;
    /**
     * Interactive map objects. posX carries the object's type number and targetX/targetY its pixel
     * position. It may be null, in which case checkEventAt finds nothing.
     */
    private Sprite[] drawObjects;
    /**
     * Packed event words indexed by event number minus one; see runEvent for the bit layout.
     */
    private int[] eventData;

    /**
     * Half-step sizes of the pick grid used by pixelToTileX/Y. They must be nonzero before any
     * lookup, or the divisions fail.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * Full tile width and height used by cellIndex and rowCenterY to turn tile coordinates back
     * into pixel centres.
     */
    private int cellWidth2;
    private int cellHeight2;
    private int cameraX;
    private int cameraY;

    // Draws the image directly when both values are 20, otherwise maps the type to a drawRegion transform.
    private static void drawSprite(Graphics g, Image img, int x, int y, int anchor, int type) {
        // MIDP drawRegion transform codes: 0 none, 2 mirror, 1 mirror plus 180° rotation, 3 rotate
        // 180°, 6 rotate 270°, 5 rotate 90°. A type outside 0..4 leaves 0, so the image is drawn
        // untransformed but still through drawRegion.
        int transform = 0;

        // Anchor 20 is Graphics.TOP | Graphics.LEFT. Only when both arguments are 20 is the plain
        // drawImage path taken.
        if (anchor == 20 && type == 20) {
            g.drawImage(img, x, y, 20);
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
     * cellWidth2 32, column 2 on row 1 gives 64 + 16 + 16 = 96.
     */
    private int cellIndex(int col, int row) {
        return col * cellWidth2 + (row % 2) * (cellWidth2 >> 1) + (cellWidth2 >> 1);
    }

    /**
     * Tile to pixel: the y of the tile centre. Rows overlap by half a tile height, so with
     * cellHeight2 16, row 3 gives 24 + 8 = 32.
     */
    private int rowCenterY(int row) {
        return row * (cellHeight2 >> 1) + (cellHeight2 >> 1);
    }


    /**
     * Decides whether the point (x, y) is walkable, and runs the tile's event when check is true.
     * The tile is sampled one pixel below y. Returns false outside the map.
     */
    private boolean canMoveTo(int x, int y, boolean check) {


        int tileX = pixelToTileX(x, y + 1);
        int tileY = pixelToTileY(x, y + 1);
        new StringBuffer().append("xc1+yc1 ").append(tileX).append("  ").append(tileY).toString();


        if (tileX >= 0 && tileX <= attrWidth - 1 && tileY >= 0 && tileY <= attrHeight - 1) {
            // High bits hold the tile kind, low 4 bits an event number (1-based).
            int width = collisionMap[tileY * attrWidth + tileX] >> 6;
            int value = collisionMap[tileY * attrWidth + tileX] & 15;

            // A kind -2 tile is passable only through its event. Without check, or with no event
            // number, it always blocks. The condition reduces to value > 0, so the event runs even
            // while animating.
            if (width == -2) {
                boolean flag = false;
                if (check && (!animating && value > 0 || value > 0)) {
                    flag = runEvent(value - 1);
                }
                return flag;
            } else {
                // Any other kind first asks checkEventAt whether an object or the player occupies
                // the tile. If so, it blocks and may show a prompt.
                if (checkEventAt(x, y, check)) {
                    return false;
                } else {
                    if (value > 0) {
                        if (check) {
                            boolean flag = true;
                            // An event tile passes when not checking. When checking, it runs the
                            // event only if no map event is in progress. If animating is already
                            // set, the step is allowed without re-running the event.
                            if (!animating) {
                                flag = runEvent(value - 1);
                            }

                            return flag;
                        } else {
                            return true;
                        }
                    } else {
                        if (check) {
                            // Stepping onto a plain tile ends the animating latch, so the next
                            // event tile can fire again.
                            animating = false;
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
     * With trigger set, it looks for a drawObjects entry on the same tile as (x, y) and shows a
     * prompt. Without trigger, it reports only whether (x, y) shares a tile with the player, which
     * canMoveTo treats as blocking.
     */
    private boolean checkEventAt(int x, int y, boolean trigger) {
        dialogShown = false;
        if (drawObjects != null) {
            int tileX = pixelToTileX(x, y);
            int tileY = pixelToTileY(x, y);

            if (trigger) {
                int found = 0;

                for (byte i = 0; i < drawObjects.length; i++) {
                    // Type 79 objects are handled separately: only their type is recorded, and
                    // animFrame2, animSpeed2, delayTicks and hitTileY keep their old values.
                    if (drawObjects[i].posX != 79) {
                        int tileX2 = pixelToTileX(drawObjects[i].targetX, drawObjects[i].targetY);
                        int tileY2 = pixelToTileY(drawObjects[i].targetX, drawObjects[i].targetY);
                        if (tileX == tileX2 && tileY == tileY2) {
                            animFrame2 = drawObjects[i].posX;
                            animSpeed2 = i;
                            delayTicks = tileX2;
                            hitTileY = tileY2;
                            found = 1;
                            break;
                        }
                    } else {
                        int tileX3 = pixelToTileX(drawObjects[i].targetX, drawObjects[i].targetY);
                        int tileY3 = pixelToTileY(drawObjects[i].targetX, drawObjects[i].targetY);
                        if (tileX == tileX3 && tileY == tileY3) {
                            animFrame2 = drawObjects[i].posX;
                            found = 1;
                            break;
                        }
                    }
                }

                // Three outcomes. A non-79 object shows a prompt and blocks movement, with one
                // text for types 110..124 and another for the rest. No object resets animFrame2 to
                // -1 and allows movement. A type 79 object shows its own prompt but does not
                // block.
                if (found == 0 || animFrame2 != 79) {
                    if (found != 0) {
                        if (animFrame2 >= 110 && animFrame2 <= 124) {
                            message = "对话";
                        } else {
                            message = "调查";
                        }

                        dialogShown = true;
                        background.setAnimation(Constants.promptAnimation);
                        background.setTarget((screenWidth >> 1) - 15, screenHeight - 5);
                        return true;
                    } else {
                        animFrame2 = -1;
                        return false;
                    }
                } else {
                    dialogShown = true;
                    background.setAnimation(Constants.promptAnimation);
                    background.setTarget((screenWidth >> 1) - 15, screenHeight - 5);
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
                for (byte i = 0; i < party.tiles.length; i++) {
                    if (party.tiles[i] != null) {
                        ItemRecord item = party.tiles[i];
                        if (item.type == 11) {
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
        int slot = findFreeMapSlot();
        if (DataManager.encounters[slot][mapIndex - 1] != -1) {
            damageDealt = mapIndex;
            damageTaken = mapX;
            comboCount2 = mapY;
            pixelToTileX(party.player.targetX, party.player.targetY);
            pixelToTileY(party.player.targetX, party.player.targetY);
            // Latches the event so canMoveTo will not re-fire event tiles until the player steps
            // onto a plain tile.
            animating = true;
            // Map indexes 88, 89 and 90 do not name a fixed target. They restart, step back
            // through or step forward through codeTable, and the target becomes the table value.
            // Index 89 or 90 needs codeTable to have been built by an earlier 88.
            if (damageDealt == 88) {
                codeIndex = 1;
                buildCodeTable();
                damageDealt = codeTable[codeIndex];
            } else if (damageDealt == 89) {
                codeIndex--;
                // Past index 64 the walk wraps onto entries 21..64. For example, codeIndex 70
                // reads codeTable[(70-65) % 44 + 21] = codeTable[26].
                if (codeIndex >= 65) {
                    damageDealt = codeTable[(codeIndex - 65) % 44 + 21];
                } else {
                    damageDealt = codeTable[codeIndex];
                }
                // Stepping back onto position 10 or 20 forces the stored position to (1, 34).
                if (codeIndex == 10 || codeIndex == 20) {
                    damageTaken = 1;
                    comboCount2 = 34;
                }
            } else if (damageDealt == 90) {
                codeIndex++;
                if (codeIndex >= 65) {
                    damageDealt = codeTable[(codeIndex - 65) % 44 + 21];
                } else {
                    damageDealt = codeTable[codeIndex];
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
    private void buildCodeTable() {
        codeTable = null;
        codeTable = new int[65];
        int i;
        codeTable[1] = 88;
        for (i = 2; i < codeTable.length; i++) {
            if (i == 10) {
                codeTable[i] = 96;
            } else if (i == 20) {
                codeTable[i] = 97;
            } else if (i % 2 == 0) {
                codeTable[i] = randomInt(4) + 92;
            } else {
                codeTable[i] = randomInt(3) + 89;
            }
        }

    }

    /**
     * Returns the position of the first chapter flag still 0. For example, with the first two
     * flags set, it returns 2. If every flag is set, it returns the last position, never past the
     * end.
     */
    private int findFreeMapSlot() {
        for (int i = 0; i < Constants.chapterFlags.length; i++) {
            if (flags[Constants.chapterFlags[i]] == 0) {
                return i;
            }
        }
        return Constants.chapterFlags.length - 1;
    }

    /**
     * Clears scene-level state before a new scene. The file offset and length are marked -1.
     * sprites and entities must already exist, because both are emptied in place.
     */
    private void resetState() {
        aboutOpen = false;
        sprites.removeAllElements();
        talking = false;
        talkText = null;
        itemCursor = 0;
        hitCount = 0;
        missCount = 0;
        moving = false;
        backgroundColor = 0;
        fadeOut = false;
        bumpCount = 0;
        bumping = false;
        inCutscene = false;
        eventIndex = 0;
        actionIndex = 0;
        entities.removeAllElements();
        fileOffset = -1;
        fileLength = -1;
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
                if (entity.posX == 126) {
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

    // Every condition of the given entry must pass; some conditions set actionIndex on their outcome.
    private boolean checkTriggerConditions(int entryIndex, int conditionIndex) {
        LevelData level = (LevelData) entities.elementAt(entryIndex);

        for (byte i = 0; i < level.tiles[conditionIndex].length; i++) {
            boolean success = false;
            byte centerId = level.tiles[conditionIndex][i][0];
            int visible;
            int itemType;
            boolean found;
            int itemType2;
            boolean found2;
            int charId;
            boolean found3;
            int index;
            switch (centerId) {
                case 1:
                    success = true;
                    break;
                case 3:
                    byte expectedFrame1 = level.tiles[conditionIndex][i][1];
                    success = animFrame3 == expectedFrame1;
                    break;
                case 5:
                    byte expectedFrame = level.tiles[conditionIndex][i][1];
                    visible = level.tiles[conditionIndex][i][2];
                    int expectedSpeed = level.tiles[conditionIndex][i][3];
                    int tileX1 = level.tiles[conditionIndex][i][4];
                    int tileY1 = level.tiles[conditionIndex][i][5];
                    int tileX2 = level.tiles[conditionIndex][i][6];
                    int tileY2 = level.tiles[conditionIndex][i][7];
                    int tileX3 = level.tiles[conditionIndex][i][8];
                    int tileY3 = level.tiles[conditionIndex][i][9];
                    int tileX4 = level.tiles[conditionIndex][i][10];
                    int tileY4 = level.tiles[conditionIndex][i][11];
                    found2 = false;
                    // Type 5 passes when animFrame3 matches and some sprite with the given type
                    // and speed stands on any of the four listed tiles.
                    if (expectedFrame == animFrame3) {
                        for (itemType2 = 0; itemType2 < sprites.size(); itemType2++) {
                            Sprite sprite = (Sprite) sprites.elementAt(itemType2);
                            if (sprite.posX == visible && sprite.speedX == expectedSpeed) {
                                int spriteTileX = pixelToTileX(sprite.targetX, sprite.targetY);
                                int spriteTileY = pixelToTileY(sprite.targetX, sprite.targetY);
                                if ((spriteTileX == tileX1 && spriteTileY == tileY1) || (spriteTileX == tileX2 && spriteTileY == tileY2) || (spriteTileX == tileX3 && spriteTileY == tileY3) || (spriteTileX == tileX4 && spriteTileY == tileY4)) {
                                    found2 = true;
                                    break;
                                }
                            }
                        }
                    }
                    success = found2;
                    break;
                case 6:
                    byte expectedFrame2 = level.tiles[conditionIndex][i][1];
                    itemType = level.tiles[conditionIndex][i][2];
                    // A negative stored item type is remapped by 128 - value. For example, -5
                    // becomes 133. Type 6 then needs both animFrame3 and backSlot to match, or
                    // frame 0 with animFrame3 3, 14, 21 or 32 and backSlot 100.
                    if (itemType < 0) {
                        itemType = 128 - itemType;
                    }

                    if (animFrame3 == expectedFrame2 && backSlot == itemType) {
                        success = true;
                    } else {
                        success = expectedFrame2 == 0 && (animFrame3 == 3 || animFrame3 == 14 || animFrame3 == 21 || animFrame3 == 32) && backSlot == 100;
                    }
                    break;
                case 7:
                    byte itemId = level.tiles[conditionIndex][i][1];
                    visible = level.tiles[conditionIndex][i][2];
                    int compareMode = level.tiles[conditionIndex][i][3];
                    int passAction = level.tiles[conditionIndex][i][4];
                    int failAction = level.tiles[conditionIndex][i][5];
                    // Type 7 counts matching items either in the party's tiles or in its items,
                    // chosen by the node's score. Mode 0 passes when the count is at least the
                    // byte, and any other mode passes when the count is below it. Either outcome
                    // writes actionIndex.
                    if (DataManager.nodes[itemId - 1].score == 1) {
                        itemType = 0;
                        if (party.tiles != null) {
                            for (charId = 0; charId < party.tiles.length; charId++) {
                                if (party.tiles[charId] != null) {
                                    ItemRecord tile = party.tiles[charId];
                                    if (tile.type == itemId) {
                                        itemType++;
                                    }
                                }
                            }
                        }
                    } else {
                        itemType = 0;
                        if (party.items != null) {
                            for (charId = 0; charId < party.items.length; charId++) {
                                if (party.items[charId] != null) {
                                    ItemRecord item = party.items[charId];
                                    if (item.type == itemId) {
                                        itemType++;
                                    }
                                }
                            }
                        }
                    }

                    if (compareMode == 0) {
                        if (itemType >= visible) {
                            actionIndex = passAction;
                            success = true;
                        } else {
                            actionIndex = failAction;
                        }
                    } else if (itemType < visible) {
                        actionIndex = passAction;
                        success = true;
                    } else {
                        actionIndex = failAction;
                    }
                    break;
                case 8:
                    success = !battleStarted;
                    break;
                case 9:
                    byte slotItemId = level.tiles[conditionIndex][i][1];
                    visible = level.tiles[conditionIndex][i][2];
                    itemType = slotItemId;
                    found = false;

                    for (charId = 0; charId < party.slots.length; charId++) {
                        // Item id -1 in type 9 means any slot holding a positive value.
                        if (itemType == -1 && party.slots[charId] > 0) {
                            found = true;
                            break;
                        }

                        if (party.slots[charId] == itemType && itemType != -1) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        success = true;
                    } else {
                        actionIndex = visible;
                    }
                    break;
                case 11:
                    success = false;
                    break;
                case 12:
                    // Type 12 passes when the key code is 53 (Canvas.KEY_NUM5) or equals the value
                    // of stateShop.
                    success = keyCode == 53 || keyCode == stateShop;
                    break;
                case 14:
                    // Type 14 also marks the event as busy, and passes only when no cutscene,
                    // talk, move, fade or bump is in progress.
                    eventBusy = true;
                    actionRunning = !inCutscene && !talking && !moving && !fadeOut && !bumping;
                    success = actionRunning;
                    break;
                case 15:
                    success = !talking;
                    break;
                case 16:
                    // Remaining bytes are (x, y) tile pairs the player may stand on.
                    byte expectedFrame3 = level.tiles[conditionIndex][i][1];
                    byte[] condition = level.tiles[conditionIndex][i];
                    found3 = false;
                    if (animFrame3 == expectedFrame3) {
                        charId = pixelToTileX(party.player.targetX, party.player.targetY);
                        index = pixelToTileY(party.player.targetX, party.player.targetY);

                        // The loop count is (length - 2) >> 1, because subtraction binds before
                        // the shift. A 6-byte condition gives 2 pairs, at bytes 2-3 and 4-5.
                        for (int pair = 0; pair < condition.length - 2 >> 1; pair++) {
                            if (charId == condition[(pair << 1) + 2] && index == condition[(pair << 1) + 3]) {
                                found3 = true;
                                break;
                            }
                        }
                    }

                    success = found3;
                    break;

                case 18:
                    byte mapMode = level.tiles[conditionIndex][i][1];
                    StateCopy map = party.map;
                    // Type 18 with mode 0 passes when map.fieldP is positive. Any other mode
                    // passes when it is zero or negative.
                    if (map.fieldP > 0) {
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
                    byte expectedCode = level.tiles[conditionIndex][i][1];
                    success = codeIndex == expectedCode;
                    break;
                case 20:
                    byte flagIndex = level.tiles[conditionIndex][i][1];
                    visible = level.tiles[conditionIndex][i][2];
                    byte flagFailAction = level.tiles[conditionIndex][i][3];
                    itemType = flagIndex;
                    int visibleFlag = visible;
                    // Type 20 with mode 0 needs the flag to be 1, and any other mode needs it to
                    // be 0. On failure it writes the fail action.
                    if (visibleFlag == 0) {
                        if (flags[itemType] == 1) {
                            success = true;
                        } else {
                            actionIndex = flagFailAction;
                        }
                    } else if (flags[itemType] == 0) {
                        success = true;
                    } else {
                        actionIndex = flagFailAction;
                    }
                    break;
                case 21:
                    byte ownedItemId = level.tiles[conditionIndex][i][1];
                    visible = level.tiles[conditionIndex][i][2];
                    byte ownedFailAction = level.tiles[conditionIndex][i][3];
                    itemType = ownedItemId;
                    charId = visible;
                    found3 = false;
                    index = 0;
                    // Type 21 with mode 0 looks in the party slots first, then at the buffer entry
                    // at itemId minus Constants.itemIdOffset. Any other mode checks only the
                    // buffer entry. The loop tests the same entry each pass.
                    if (charId == 0) {
                        for (index = 0; index < party.slots.length; index++) {
                            if (party.slots[index] == itemType) {
                                found3 = true;
                                break;
                            }
                        }

                        if (!found3) {
                            for (index = 0; index < party.buffer.length; index++) {
                                if(party.buffer[itemType - Constants.itemIdOffset] == 1)
                                {
                                    found3 = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        for (index = 0; index < party.buffer.length; index++) {
                            if (party.buffer[itemType - Constants.itemIdOffset] == 1) {
                                found3 = true;
                                break;
                            }
                        }
                    }

                    if (found3) {
                        success = true;
                    } else {
                        actionIndex = ownedFailAction;
                    }
                    break;
                case 22:
                    byte expectedGold = level.tiles[conditionIndex][i][1];
                    // Type 22 compares maxGold with a signed byte, so it can only match values
                    // from -128 to 127.
                    success = maxGold == expectedGold;
                    break;
                case 23:
                    byte absentItemId = level.tiles[conditionIndex][i][1];
                    byte absentFailAction = level.tiles[conditionIndex][i][2];
                    itemType = absentItemId;
                    found3 = false;

                    for (charId = 0; charId < party.slots.length; charId++) {
                        // Type 23 is the inverse of type 9: it passes only when the item is absent
                        // (or, for -1, no slot is positive), and writes its fail action otherwise.
                        if (itemType == -1 && party.slots[charId] > 0) {
                            found3 = true;
                            break;
                        }

                        if (party.slots[charId] == itemType) {
                            found3 = true;
                            break;
                        }
                    }

                    if (found3) {
                        actionIndex = absentFailAction;
                        success = false;
                    } else {
                        success = true;
                    }
                    break;
                case 24:
                    // Type 24 always passes. It sets creditsDone when its byte is 0 and clears it
                    // otherwise.
                    byte creditsMode = level.tiles[conditionIndex][i][1];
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

}
