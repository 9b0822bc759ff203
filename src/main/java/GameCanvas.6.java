/*
 * Holds the state of a MIDP game canvas and the overworld and menu logic that works on it.
 * updateEnemies moves each active fighter by comparing the player and the fighter against
 * diamond-shaped ranges, and starts a battle when one gets close enough. movePlayer, scrollCamera
 * and clampCamera move the player and the camera, keeping the camera inside per-map bounds read
 * from DataManager.encounters. The party-swap, shop and trade methods all share bagItemIds and
 * listCursor, and subState or setState decides how those lists are read. setMessage and nextPage
 * split dialogue into pages, and loadState rebuilds the party, bag and camera from one save slot.
 */
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    private static DataInputStream dataInput;
    /**
     * Set by the static initializer below, together with the fields after it, to 6, 7, 5, 1, 2 and
     * 4. Each combined value is the OR of the single-bit values, for example 6 = 2 | 4.
     */
    private static int middleAndHighBits;
    private static int allThreeBits;
    private static int lowAndHighBits;
    private static int lowBit;
    private static int middleBit;
    private static int highBit;
    /**
     * updateEnemies reads this tick to let a wandering fighter choose a new direction only when
     * blinkTick % 10 == 0.
     */
    private int blinkTick;
    private Thread gameThread;
    private long lastFrameTime;
    private long frameStartTime;
    /**
     * In MIDP the arguments 0, 0 and 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL. setMessage
     * uses this font to measure line wrapping.
     */
    private static Font font = Font.getFont(0, 0, 8);
    /**
     * The screen size is halved throughout to find the screen centre, for example 240 >> 1 = 120,
     * which is where camera scrolling starts and stops.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    /**
     * setMessage uses this as the side margin of a message box, so the wrap width is 240 - (18 <<
     * 1) = 204 pixels.
     */
    private static byte cellWidth3  = 18;
    private static byte cellHeight3  = 18;
    private byte returnState;
    private byte subState;
    public static Graphics graphics;
    private Image[] images  = new Image[4];
    private Image backgroundImage;
    private Hero c_heroes[];
    /**
     * moveSelection treats this as three slots and skips any that are null.
     */
    private Hero memberSlots[];
    private boolean eventFlag;
    private int holdTimer;
    private Image overlayImage;
    private int optionHighlight  = 0;
    /**
     * When this is 0, prepareSkills lists baseSkills; any other value indexes c_heroes.
     */
    private int selectedHero = -2;
    private int lastSelectedHero = -2;
    private int[] baseSkills;
    private boolean hasBaseSkills;
    private int[] skillList;
    private int scrollOffset;
    private int walkFrame;
    /**
     * walkFrame counts up to this value and then wraps, so with 2 it alternates between 0 and 1.
     */
    private int walkFrameCount = 2;
    /**
     * Each player step is diagonal, 8 pixels across and 4 pixels down or up. scrollCamera shifts
     * the camera by the same amounts.
     */
    public int stepX = 8;
    public int stepY = 4;
    /**
     * Fighters step a quarter of the player's distance: 2 across and 1 vertically.
     */
    private int enemyStepX = 2;
    private int enemyStepY = 1;
    private int playerX;
    private int playerY;
    private int[] battlePartyIds;
    /**
     * updateEnemies fills this when an encounter starts. Only the first three entries are reset
     * beforehand.
     */
    private int[] c_enemyIds;
    private Party party;
    private Image headerImage;
    private Vector messageLines;
    private int messagePageCount;
    private int messagePage;
    private int messageImageId;
    private boolean messageShowing;
    private byte[] saveData;
    private int fileLength;
    private int readOffset;
    private Vector sprites;
    private int talkLine;
    private String talkText;
    private boolean talking;
    private int effectTimer;
    private int effectFrame;
    private int moveSpeed;
    private boolean moving;
    private int backgroundColor;
    private int flashFrames;
    private boolean inBattle;
    private int closeBoss;
    private int mapPressed;
    private int listCursor;
    private int listMode;
    /**
     * This list is reused by several menus. It holds member ids during a party swap, item ids in
     * the shop, and pending-plus-bag ids during a trade; -1 marks an entry that was removed.
     */
    private int[] bagItemIds;
    private String menuTitle;
    private int detailMode;
    /**
     * Holds the raw bytes of each save slot, read at the GameConfig.save*Offset positions.
     */
    private byte[][] saveSlots;
    private int pendingItemId;
    private int pendingItemCount;
    private Image[] bannerImages;
    /**
     * Counts frames spent chasing; a battle can start only once this passes 50.
     */
    private int encounterTimer;
    private Actor c_fighters[];
    public static boolean debugMode;
    private int
            currentMap,
            floorLevel,
            mapColumns,
            mapRows,
            cellWidth,
            cellHeight,
            cameraX,
            cameraY;
    static 
    {
        middleAndHighBits = 6;
        allThreeBits = 7;
        lowAndHighBits = 5;
        lowBit = 1;
        middleBit = 2;
        highBit = 4;
    }


    /**
     * Runs once per frame for every active fighter. When an encounter starts it deactivates that
     * fighter and returns at once, so the fighters after it in the array are not updated that
     * frame.
     */
    private void updateEnemies()
    {
        if(c_fighters != null)
        {
            for(byte index = 0; index < c_fighters.length; index++)
            {
                if(!c_fighters[index].active)
                    continue;
                // Reapplies the current animation when a change was queued on the fighter.
                if(c_fighters[index].animationPending)
                    c_fighters[index].setAnimation(c_fighters[index].animation);
                Actor player = party.sprite,
                        enemy = c_fighters[index];
                // The four triangles together make a diamond centred on the fighter, reaching
                // rangeX sideways and rangeY up and down. This branch runs when the player lies in
                // none of them.
                if(!GameConfig.inTriangle(player.x, player.y, enemy.x, enemy.y, enemy.x - enemy.rangeX, enemy.y, enemy.x, enemy.y + enemy.rangeY) && !GameConfig.inTriangle(player.x, player.y, enemy.x, enemy.y, enemy.x + enemy.rangeX, enemy.y, enemy.x, enemy.y + enemy.rangeY) && !GameConfig.inTriangle(player.x, player.y, enemy.x, enemy.y, enemy.x - enemy.rangeX, enemy.y, enemy.x, enemy.y - enemy.rangeY) && !GameConfig.inTriangle(player.x, player.y, enemy.x, enemy.y, enemy.x + enemy.rangeX, enemy.y, enemy.x, enemy.y - enemy.rangeY))
                {
                    int dx = 0;
                    int dy = 0;
                    encounterTimer++;
                    // The encounter needs both the timer and a box of ±16 pixels horizontally and
                    // ±8 vertically around the fighter. Take a fighter at (100, 50): a player at
                    // (110, 55) triggers it, and one at (117, 50) does not.
                    if(encounterTimer > 50 && party.sprite.x > c_fighters[index].x - 16 && party.sprite.x < c_fighters[index].x + 16 && party.sprite.y > c_fighters[index].y - 8 && party.sprite.y < c_fighters[index].y + 8)
                    {
                        int table;
                        // The table row depends on encounterTableRow() and the map column on
                        // currentMap - 1. A stored 0 gives -1 here, so no battle starts and the
                        // timer is reset instead.
                        if((table = DataManager.encounters[encounterTableRow()][currentMap - 1] - 1) >= 0)
                        {
                            // Table 53 is replaced according to floorLevel. For example, floor 5
                            // gives 52, floor 15 gives 53, floor 25 gives 54, and floor 40 or more
                            // gives 55.
                            if(table == 53)
                            {
                                if(floorLevel < 10)
                                    table = 52;
                                else
                                if(floorLevel < 20)
                                    table = 53;
                                else
                                if(floorLevel < 40)
                                    table = 54;
                                else
                                    table = 55;
                            }
                            // group is 1 to 4. Enemy ids are read from row group*2-1 (1, 3, 5 or
                            // 7), and the matching numbers from row group*2 (2, 4, 6 or 8).
                            int group = randomInt(4) + 1;
                            int count = DataManager.enemyTable[table][(group << 1) - 1].length;
                            int extra = 0;
                            for(byte slot = 0; slot < 3; slot++)
                                c_enemyIds[slot] = -1;

                            for(byte slot = 0; slot < count; slot++)
                                if(table >= 52 && table <= 55)
                                {
                                    // For tables 52 to 55, the stored entry plus 128 is multiplied
                                    // by floorLevel. For example, with floor 5 and an entry of
                                    // -127, level is 5 * 1 = 5, and a duplicate is added when
                                    // randomInt(100) is at most 15.
                                    int level = floorLevel * (DataManager.enemyTable[table][group << 1][slot] + 128);
                                    c_enemyIds[slot + extra] = DataManager.enemyTable[table][(group << 1) - 1][slot];
                                    if(randomInt(100) <= 3 * level && level > 0)
                                    {
                                        // A duplicate moves every later id one place along, so
                                        // extra shifts all the remaining slots.
                                        extra++;
                                        c_enemyIds[slot + extra] = DataManager.enemyTable[table][(group << 1) - 1][slot];
                                    }
                                } else
                                {
                                    // In other tables, a duplicate is possible only when
                                    // party.map.size is larger than the entry plus 128. For
                                    // example, size 3 and a shifted entry of 2 give level 34.
                                    int level = (party.map.size - (DataManager.enemyTable[table][group << 1][slot] + 128)) * 34;
                                    c_enemyIds[slot + extra] = DataManager.enemyTable[table][(group << 1) - 1][slot];
                                    if(randomInt(100) <= level && level > 0)
                                    {
                                        extra++;
                                        c_enemyIds[slot + extra] = DataManager.enemyTable[table][(group << 1) - 1][slot];
                                    }
                                }

                            // Copies the party's current slots so the battle state has its own
                            // list.
                            for(byte slot = 0; slot < battlePartyIds.length; slot++)
                                battlePartyIds[slot] = party.slots[slot];

                            // The wipe starts before the state switch, so the transition is
                            // already running when state 5 begins.
                            ScreenEffects.startWipe(3, false, 2, 0);
                            setState((byte)5);
                        } else
                        {
                            encounterTimer = 0;
                        }
                        c_fighters[index].active = false;
                        return;
                    }
                    // Steps toward the player on each axis by enemyStepX and enemyStepY. An axis
                    // where the positions are already equal stays at 0.
                    if(c_fighters[index].x < party.sprite.x)
                        dx = enemyStepX;
                    else
                    if(c_fighters[index].x > party.sprite.x)
                        dx = -enemyStepX;
                    if(c_fighters[index].y < party.sprite.y)
                        dy = enemyStepY;
                    else
                    if(c_fighters[index].y > party.sprite.y)
                        dy = -enemyStepY;
                    // canMoveTo is called with false, and setTarget is called only when the
                    // destination passes.
                    if(canMoveTo(c_fighters[index].x + dx, c_fighters[index].y + dy, false))
                        c_fighters[index].setTarget(c_fighters[index].x + dx, c_fighters[index].y + dy);
                } else
                {
                    Actor wanderer = c_fighters[index];
                    int x = c_fighters[index].x;
                    int y = c_fighters[index].y;
                    // This branch runs when the player is inside the fighter's diamond. The same
                    // four-triangle test is then applied to the fighter itself, using a diamond
                    // around its home point.
                    if(!GameConfig.inTriangle(x, y, wanderer.homeX, wanderer.homeY, wanderer.homeX - wanderer.rangeX, wanderer.homeY, wanderer.homeX, wanderer.homeY + wanderer.rangeY) && !GameConfig.inTriangle(x, y, wanderer.homeX, wanderer.homeY, wanderer.homeX + wanderer.rangeX, wanderer.homeY, wanderer.homeX, wanderer.homeY + wanderer.rangeY) && !GameConfig.inTriangle(x, y, wanderer.homeX, wanderer.homeY, wanderer.homeX - wanderer.rangeX, wanderer.homeY, wanderer.homeX, wanderer.homeY - wanderer.rangeY) && !GameConfig.inTriangle(x, y, wanderer.homeX, wanderer.homeY, wanderer.homeX + wanderer.rangeX, wanderer.homeY, wanderer.homeX, wanderer.homeY - wanderer.rangeY))
                    {
                        // On every tenth tick the fighter picks a new direction and does not move
                        // that frame.
                        if(blinkTick % 10 == 0)
                        {
                            byte direction = (byte)randomInt(8);
                            c_fighters[index].wanderDirection = direction;
                            c_fighters[index].setAnimation(c_fighters[index].animation);
                            continue;
                        }
                        // Only directions 0 to 3 have a case. Any other value leaves the fighter
                        // standing still until the next re-roll.
                        switch(c_fighters[index].wanderDirection)
                        {
                        case 0:
                            // The walkability probe looks a full cell ahead diagonally, but the
                            // step taken is only enemyStepX/enemyStepY. So the fighter stops while
                            // still short of ground that fails the probe.
                            if(canMoveTo(c_fighters[index].x + cellWidth, c_fighters[index].y + cellHeight, false))
                                c_fighters[index].setTarget(c_fighters[index].x + enemyStepX, c_fighters[index].y + enemyStepY);
                            break;

                        case 1:
                            if(canMoveTo(c_fighters[index].x + cellWidth, c_fighters[index].y - cellHeight, false))
                                c_fighters[index].setTarget(c_fighters[index].x + enemyStepX, c_fighters[index].y - enemyStepY);
                            break;

                        case 2:
                            if(canMoveTo(c_fighters[index].x - cellWidth, c_fighters[index].y + cellHeight, false))
                                c_fighters[index].setTarget(c_fighters[index].x - enemyStepX, c_fighters[index].y + enemyStepY);
                            break;

                        case 3:
                            if(canMoveTo(c_fighters[index].x - cellWidth, c_fighters[index].y - cellHeight, false))
                                c_fighters[index].setTarget(c_fighters[index].x - enemyStepX, c_fighters[index].y - enemyStepY);
                            break;
                        }
                        continue;
                    }
                    // When the fighter is inside its home diamond, it steps back toward
                    // homeX/homeY in the same axis-by-axis way used for chasing.
                    int dx = 0;
                    int dy = 0;
                    if(c_fighters[index].x < c_fighters[index].homeX)
                        dx = enemyStepX;
                    else
                    if(c_fighters[index].x > c_fighters[index].homeX)
                        dx = -enemyStepX;
                    if(c_fighters[index].y < c_fighters[index].homeY)
                        dy = enemyStepY;
                    else
                    if(c_fighters[index].y > c_fighters[index].homeY)
                        dy = -enemyStepY;
                    if(canMoveTo(c_fighters[index].x + dx, c_fighters[index].y + dy, false))
                        c_fighters[index].setTarget(c_fighters[index].x + dx, c_fighters[index].y + dy);
                }
            }

        }
    }


    /**
     * Moves the highlight up (selection 0) or down (any other value) among three slots, wrapping
     * from 0 to 2 and back. Null slots are skipped. For example, from 0 moving up with slot 2
     * null, it goes 2 (skipped) and then 1. If every other slot is null, the loop returns to the
     * start and the highlight stays where it was.
     */
    private void moveSelection(int selection)
    {
        int i = optionHighlight;
        if(selection == 0)
        {
            if(i > 0)
                i--;
            else
                i = 2;
            while(i != optionHighlight && memberSlots[i] == null) 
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
            while(i != optionHighlight && memberSlots[i] == null) 
                if(i < 2)
                    i++;
                else
                    i = 0;
        }
        optionHighlight = i;
    }

    /**
     * Copies the chosen hero's skill ids into skillList and switches to subState 19. If hero 0 is
     * chosen and hasBaseSkills is false, nothing changes and no skill list opens.
     */
    private void prepareSkills()
    {
        if(selectedHero == 0)
        {
            if(hasBaseSkills)
            {
                skillList = new int[baseSkills.length];
                for(byte i = 0; i < skillList.length; i++)
                    skillList[i] = baseSkills[i];

                optionHighlight = 0;
                subState = 19;
            }
        } else
        {
            skillList = new int[c_heroes[selectedHero].skillIds.length];
            for(byte i = 0; i < skillList.length; i++)
                skillList[i] = c_heroes[selectedHero].skillIds[i];

            optionHighlight = 0;
            subState = 19;
        }
    }

    private void loadMonsterImage(int monsterId)
    {
        // The old image reference is dropped before the new one loads, so both are not held at the
        // same time.
        bannerImages[0] = null;
        bannerImages[0] = loadPng(GameConfig.monsterPath + "/m" + monsterId);
    }

    /**
     * Returns the first slot from index 1 upward that is not -1; slot 0 is never checked. If all
     * are -1, it returns 0.
     */
    private int findEquippedItem()
    {
        for(byte i = 1; i < party.slots.length; i++)
            if(party.slots[i] != -1)
                return party.slots[i];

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
            playerX += stepX;
            playerY -= stepY;
            break;

        case 1:
            playerX -= stepX;
            playerY += stepY;
            break;

        case 2:
            playerX -= stepX;
            playerY -= stepY;
            break;

        case 3:
            playerX += stepX;
            playerY += stepY;
            break;
        }
        walkFrame++;
        if(walkFrame == walkFrameCount)
            walkFrame = 0;
        // While effect 11 is active, each step restores at least 1 HP, or 1% of party.map.length,
        // capped at length. For example, length 250 gives +2 per step and length 50 gives +1.
        if(hasEffect(11))
            party.map.hp = Math.min(party.map.length, Math.max(party.map.length / 100, 1) + party.map.hp);
    }

    private void scrollCamera(int direction, boolean allowMove)
    {
        // builds a debug string that is never used
        new StringBuffer().append("x").append(stepX).append(" y").append(stepY).toString();
        // The camera follows only while the player is at least half a screen away from the map
        // edge it moves toward. With a 320-pixel screen, a downward move scrolls only once playerY
        // is past 160. clampCamera runs afterwards even when allowMove is false.
        if(allowMove)
            switch(direction)
            {
            case 0:
                if(playerY < mapRows * cellHeight - (screenHeight >> 1))
                    cameraY -= stepY;
                if(playerX > screenWidth >> 1)
                    cameraX += stepX;
                break;

            case 1:
                if(playerY > screenHeight >> 1)
                    cameraY += stepY;
                if(playerX < mapColumns * cellWidth - (screenWidth >> 1))
                    cameraX -= stepX;
                break;

            case 2:
                if(playerY < mapRows * cellHeight - (screenHeight >> 1))
                    cameraY -= stepY;
                if(playerX < mapColumns * cellWidth - (screenWidth >> 1))
                    cameraX -= stepX;
                break;

            case 3:
                if(playerY > screenHeight >> 1)
                    cameraY += stepY;
                if(playerX > screenWidth >> 1)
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
        boolean flag = false;
        for(int i = 0; i < party.slots.length; i++)
            if(party.slots[i] == -1)
            {
                party.setSlot(i, GameConfig.memberIds[id - 110], this);
                party.memberFlags[GameConfig.memberIds[id - 110] - 41] = -1;
                flag = true;
                break;
            }

        if(flag)
        {
            subState = 3;
            return;
        }
        bagItemIds = null;
        bagItemIds = new int[3];
        bagItemIds[0] = party.slots[1];
        bagItemIds[1] = party.slots[2];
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

        if(count == party.slots.length - 1)
        {
            for(int k = 0; k < party.slots.length; k++)
                if(party.slots[k] == -1)
                {
                    party.setSlot(k, bagItemIds[2], this);
                    party.memberFlags[bagItemIds[2] - 41] = -1;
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
            party.memberFlags[bagItemIds[listCursor] - 41] = 1;
            bagItemIds[listCursor] = -1;
        } else
        {
            party.memberFlags[bagItemIds[listCursor] - 41] = 1;
            bagItemIds[listCursor] = -1;
            party.setSlot(listCursor + 1, -1, this);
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

        if(count == party.bag.length)
        {
            for(int k = 0; k < party.bag.length; k++)
                if(party.bag[k] == null)
                    party.bag[k] = DataManager.nodes[pendingItemId - 1].copy();

            setState(returnState);
        }
    }

    
    /**
     * Pending copies go first, at indices below pendingItemCount, and bag ids follow them. Empty
     * bag slots leave 0, which the positive-entry counts ignore. For example, a bag of 8 plus 2
     * pending items gives 10 entries.
     */
    private void beginTrade()
    {
        bagItemIds = null;
        bagItemIds = new int[party.bag.length + pendingItemCount];
        for(int i = 0; i < pendingItemCount; i++)
            bagItemIds[i] = pendingItemId;

        for(int j = 0; j < party.bag.length; j++)
            if(party.bag[j] != null)
                bagItemIds[j + pendingItemCount] = party.bag[j].id;

        listCursor = 0;
        setState((byte)26);
    }

    
    private void transferItem()
    {
        if(bagItemIds[listCursor] > 0)
        {
            if(listCursor >= pendingItemCount)
            {
                // Bag items with status 1 cannot be moved to stock. Stock is indexed by id - 1 and
                // is capped at 99.
                if(party.bag[listCursor - pendingItemCount].status != 1)
                {
                    party.stock[bagItemIds[listCursor] - 1] = Math.min(party.stock[bagItemIds[listCursor] - 1] + 1, 99);
                    party.bag[listCursor - pendingItemCount] = null;
                    bagItemIds[listCursor] = -1;
                }
            } else
            {
                party.stock[bagItemIds[listCursor] - 1] = Math.min(party.stock[bagItemIds[listCursor] - 1] + 1, 99);
                bagItemIds[listCursor] = -1;
            }
        }
    }

    
    private void loadHeader()
    {
        headerImage = null;
        // detailMode 0 shows the fixed image 126. For other values the portrait comes from the
        // member in party slot detailMode, and the header stays null if that slot holds no member.
        if(detailMode == 0)
        {
            headerImage = loadImage(GameConfig.imagePath + "/" + 126);
            return;
        }
        if(party.slots[detailMode] > 0)
            headerImage = loadImage(GameConfig.imagePath + "/" + GameConfig.portraitIds[party.slots[detailMode] - 41]);
    }

    private void setMessage(String text, int imageId)
    {
        headerImage = null;
        // Only ids 110 and up can carry a portrait, and only when portraitFlags[id - 110] is 1. Id
        // 127 uses the image of 126.
        if(imageId >= 110)
        {
            if(GameConfig.portraitFlags[imageId - 110] == 1)
                if(imageId == 127)
                    headerImage = loadImage(GameConfig.imagePath + "/" + (imageId - 1));
                else
                    headerImage = loadImage(GameConfig.imagePath + "/" + imageId);
        }
        messageLines = wrapText(font, text, screenWidth - (cellWidth3 << 1), "/", cellWidth3);
        // The page count rounds up. For example, 7 lines at 3 per page give 3 pages, 6 lines give
        // 2, and no lines give 0, in which case nextPage closes the message on the first call.
        messagePageCount = messageLines.size() % GameConfig.linesPerPage <= 0 ? messageLines.size() / GameConfig.linesPerPage : (messageLines.size() / GameConfig.linesPerPage) + 1;
        messagePage = 0;
        messageImageId = imageId;
        messageShowing = true;
    }

    /**
     * Allocates a fresh, zeroed save buffer and clears the event, battle and message flags before
     * a game is loaded or started.
     */
    private void resetMessage()
    {
        saveData = null;
        saveData = new byte[GameConfig.saveSize];
        eventFlag = false;
        inBattle = false;
        closeBoss = 0;
        mapPressed = 0;
        messageShowing = false;
        messageImageId = -1;
    }

    private void loadState(int slotIndex)
    {
        // A zero map byte marks an empty slot, which starts a new game on map 4.
        if(saveSlots[slotIndex][GameConfig.saveMapOffset] == 0)
        {
            resetMessage();
            loadLevel();
            currentMap = 4;
            initScene();
        } else
        {
            resetMessage();
            // saveData.length bytes are copied, so each slot must be at least GameConfig.saveSize
            // long.
            for(int i = 0; i < saveData.length; i++)
                saveData[i] = saveSlots[slotIndex][i];

            // The level is loaded before flags, equipment and the map are restored. After that,
            // the scene is set up before companions are placed and the party is moved.
            loadLevel();
            for(int j = 0; j < party.memberFlags.length; j++)
                party.memberFlags[j] = saveSlots[slotIndex][GameConfig.saveFlagsOffset + j];

            for(int k = 0; k < party.equipment.length; k++)
                if(saveSlots[slotIndex][GameConfig.saveEquipOffset + k] > 0)
                    party.equipment[k] = DataManager.nodes[saveSlots[slotIndex][GameConfig.saveEquipOffset + k] - 1].copy();
                else
                    party.equipment[k] = null;

            loadMap(saveSlots[slotIndex][GameConfig.saveMapOffset], true);
            initScene();
            party.setSlot(1, saveSlots[slotIndex][GameConfig.saveMemberOneOffset], this);
            party.setSlot(2, saveSlots[slotIndex][GameConfig.saveMemberTwoOffset], this);
            party.move(cellIndex(saveSlots[slotIndex][GameConfig.saveColumnOffset], saveSlots[slotIndex][GameConfig.saveRowOffset]), rowCenterY(saveSlots[slotIndex][GameConfig.saveRowOffset]), true, this);
            loadEnemy(saveSlots[slotIndex][GameConfig.saveEnemyOffset]);
            // HP is stored as two base-100 digits, so the bytes 3 and 45 give 345.
            party.map.hp = saveSlots[slotIndex][GameConfig.saveHpOffset] * 100 + saveSlots[slotIndex][GameConfig.saveHpOffset + 1];
            // Experience and gold use four base-100 digits. For example, the bytes 1, 2, 3 and 4
            // give 1*1000000 + 2*10000 + 3*100 + 4 = 1020304.
            party.map.exp = saveSlots[slotIndex][GameConfig.saveExpOffset] * 100 * 100 * 100 + saveSlots[slotIndex][GameConfig.saveExpOffset + 1] * 100 * 100 + saveSlots[slotIndex][GameConfig.saveExpOffset + 2] * 100 + saveSlots[slotIndex][GameConfig.saveExpOffset + 3];
            for(int bagSlot = 0; bagSlot < party.bag.length; bagSlot++)
                if(saveSlots[slotIndex][GameConfig.saveBagOffset + (bagSlot << 1)] > 0)
                {
                    party.bag[bagSlot] = DataManager.nodes[saveSlots[slotIndex][GameConfig.saveBagOffset + (bagSlot << 1)] - 1].copy();
                    party.bag[bagSlot].status = saveSlots[slotIndex][GameConfig.saveBagOffset + (bagSlot << 1) + 1];
                } else
                {
                    party.bag[bagSlot] = null;
                }

            for(int stockIndex = 0; stockIndex < party.stock.length; stockIndex++)
                party.stock[stockIndex] = saveSlots[slotIndex][GameConfig.saveStockOffset + stockIndex];

            // On field maps, the camera is centred on the party sprite, so playerX/playerY end up
            // equal to the sprite position. clampCamera at the end then pulls the camera back
            // inside the map bounds.
            if(saveSlots[slotIndex][GameConfig.saveMapOffset] < GameConfig.lastFieldMap + 1)
            {
                cameraX = party.sprite.x - (screenWidth >> 1);
                cameraY = party.sprite.y - (screenHeight >> 1);
                playerX = cameraX + (screenWidth >> 1);
                playerY = cameraY + (screenHeight >> 1);
                scrollOffset = 0;
            }
            party.map.gold = saveSlots[slotIndex][GameConfig.saveGoldOffset] * 100 * 100 * 100 + saveSlots[slotIndex][GameConfig.saveGoldOffset + 1] * 100 * 100 + saveSlots[slotIndex][GameConfig.saveGoldOffset + 2] * 100 + saveSlots[slotIndex][GameConfig.saveGoldOffset + 3];
            if(saveSlots[slotIndex][GameConfig.saveMapOffset] == 96)
            {
                floorLevel = 10;
                buildCodeTable();
            }
            clampCamera();
        }
        resetEvents();
    }

    /**
     * Sells the first bag item whose id matches the highlighted entry, for half its price rounded
     * down; price 75 gives 37. Gold is capped at 999999. Returns false if no matching item is
     * found.
     */
    private boolean consumeItem()
    {
        for(int i = 0; i < party.bag.length; i++)
            if(party.bag[i] != null && party.bag[i].id == bagItemIds[listCursor])
            {
                party.bag[i] = null;
                party.map.gold = Math.min(party.map.gold + DataManager.nodes[bagItemIds[listCursor] - 1].price / 2, 999999);
                return true;
            }

        return false;
    }

    /**
     * Returns 0 when gold is short, and 2 when the bag has no free slot; in neither case is gold
     * taken. Otherwise it returns 1. One copy is added to the bag, and gold drops by price times
     * cost.
     */
    private int tryPay(int cost)
    {
        int total = DataManager.nodes[bagItemIds[listCursor] - 1].price * cost;
        if(party.map.gold >= total)
        {
            boolean flag = false;
            for(int j = 0; j < party.bag.length; j++)
                if(party.bag[j] == null)
                {
                    party.bag[j] = DataManager.nodes[bagItemIds[listCursor] - 1].copy();
                    flag = true;
                    break;
                }

            if(!flag)
                return 2;
            party.map.gold -= total;
            return 1;
        }
        return 0;
    }

    private void enterShop()
    {
        subState = 0;
        menuTitle = "";
        listCursor = 0;
        listMode = 0;
        fillItemList(listMode);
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
        Vector vector = new Vector();
        if(mode == 0)
        {
            for(byte i = 0; i < GameConfig.shopItemCount; i++)
            {
                if(GameConfig.shopMaps[DataManager.nodes[i].shopGroup] == null)
                    continue;
                for(byte j = 0; j < GameConfig.shopMaps[DataManager.nodes[i].shopGroup].length; j++)
                    if(GameConfig.shopMaps[DataManager.nodes[i].shopGroup][j] == currentMap)
                    {
                        vector.addElement(DataManager.nodes[i]);
                        break;
                    }

            }

        } else
        if(mode == 1)
        {
            if(party != null && party.bag != null)
            {
                for(byte i = 0; i < party.bag.length; i++)
                    if(party.bag[i] != null && party.bag[i].price > 0)
                        vector.addElement(party.bag[i]);

            }
        } else
        if(mode == 2)
        {
            if(party != null && party.bag != null)
            {
                for(byte i = 0; i < party.bag.length; i++)
                    if(party.bag[i] != null && party.bag[i].id >= 38 && party.bag[i].id <= 41)
                        vector.addElement(party.bag[i]);

            }
        } else
        if(mode == 3)
        {
            for(byte i = 0; i < DataManager.nodes.length; i++)
                if(DataManager.nodes[i].id >= 38 && DataManager.nodes[i].id <= 41)
                    vector.addElement(DataManager.nodes[i]);

        }
        bagItemIds = null;
        bagItemIds = new int[vector.size()];
        for(byte i = 0; i < vector.size(); i++)
            bagItemIds[i] = ((ItemRecord)vector.elementAt(i)).id;

    }

    
    /**
     * Clears up to count bag items with the given id, in bag order. If fewer copies are held, it
     * removes them all without reporting the shortfall.
     */
    private void removeItems(int itemId, int count)
    {
        int remaining = count;
        for(byte i = 0; i < party.bag.length; i++)
            if(party.bag[i] != null && party.bag[i].id == itemId)
                if(remaining > 0)
                {
                    party.bag[i] = null;
                    remaining--;
                }

    }

    /**
     * Advances to the next page, or after the last page hides the message and switches to state 4.
     */
    private void nextPage()
    {
        if(messagePage < messagePageCount - 1)
            messagePage++;
        else
        {
            messageShowing = false;
            setState((byte)4);
        }
    }

}
