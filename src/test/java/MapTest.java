import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One new game through the map jobs, in order: start, walk, exits, objects, hint, menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static GameDriver d;

    @BeforeClass
    public static void boot() throws Exception {
        d = GameDriver.start();
    }

    /** A number field of one of the game's objects. */
    static int num(Object of, String field) throws Exception {
        return ((Number) GameDriver.get(of, field)).intValue();
    }

    static Object hero() throws Exception {
        return GameDriver.get(d.get("party"), "player");
    }

    /** party.setMember(slot, id, canvas): a companion joins (id 41..45) or leaves (-1). */
    static void setMember(int slot, int id) throws Exception {
        Object party = d.get("party");
        for (java.lang.reflect.Method m : party.getClass().getDeclaredMethods()) {
            if (m.getName().equals("setMember")) {
                m.invoke(party, slot, id, d.game);
            }
        }
    }

    /** Title action 0, then accept through the opening event until the map takes keys. */
    static void newGame() throws Exception {
        d.keys(GameDriver.FIRE, GameDriver.FIRE).toMap();
    }

    /** Puts the hero on a tile through the map-change screen, as an exit does. */
    static void go(int map, int col, int row) throws Exception {
        d.go(map, col, row);
    }

    /** Presses a key right after a frame starts, so that an arrow makes exactly one step. */
    static void tap(int key) throws Exception {
        for (int t = d.num("blinkTick"); d.num("blinkTick") == t; ) {
            Thread.sleep(2);
        }
        d.keys(key);
    }

    /** The hero's position, which its sprite must show too. */
    static void assertHero(int x, int y) throws Exception {
        assertEquals(x + "," + y, d.num("cameraTargetX") + "," + d.num("cameraTargetY"));
        assertEquals(x + "," + y, num(hero(), "targetX") + "," + num(hero(), "targetY"));
    }

    @Test
    public void a_newGameShowsTheHeroOnTheStartMap() throws Exception {
        newGame();
        assertTrue(d.num("currentMap") == 4 && d.get("mapTiles") != null);
        assertHero(d.num("cameraTargetX"), d.num("cameraTargetY"));
        int sx = num(hero(), "targetX") - d.num("cameraX"), sy = num(hero(), "targetY") - d.num("cameraY");
        assertTrue(sx + "," + sy, sx > 0 && sx < 240 && sy > 0 && sy < 320);
    }

    @Test
    public void b_walkStepsFollowersTrailBlockedTilesStopTheCameraStaysInTheMap() throws Exception {
        setMember(1, 41);
        go(3, 5, 30);
        int x = num(hero(), "targetX"), y = num(hero(), "targetY");
        tap(GameDriver.UP);
        assertHero(x + 16, y - 8);
        tap('6');
        assertHero(x + 32, y);
        Object follower = ((Object[]) GameDriver.get(d.get("party"), "followers"))[0];
        assertEquals((x + 16) + "," + (y - 8), num(follower, "targetX") + "," + num(follower, "targetY"));
        int row = (y - 16) / 8, col = (x + 48 - 16 - row % 2 * 16) / 32;
        ((byte[]) d.get("collisionMap"))[row * d.num("tileColumns") + col] = (byte) 0x80; // kind -2
        tap(GameDriver.UP);
        assertHero(x + 32, y);
        assertEquals(d.num("mapColumns") * 16 - 240, d.num("cameraX")); // stopped at the right edge
        setMember(1, -1);
    }

    @Test
    public void c_exitsLoadTheTargetMapAndTheMazeChains() throws Exception {
        go(3, 3, 33);
        tap(GameDriver.RIGHT); // exit (4,34) of map 3: map 4 at (9,31)
        d.waitState(4, 10000);
        assertEquals(((String[]) d.staticField("GameConfig", "stageNames"))[3], d.get("loadTarget"));
        assertHero(9 * 32 + 32, 31 * 8 + 8);
        go(4, 9, 21);
        tap(GameDriver.RIGHT); // (10,22): code 88 enters the maze
        d.waitState(4, 10000);
        assertEquals("88 无限迷宫 1层", d.num("currentMap") + " " + d.get("loadTarget"));
        go(88, 4, 7);
        tap(GameDriver.LEFT); // (4,6): code 90, a floor on
        d.waitState(4, 10000);
        assertTrue(d.num("currentMap") >= 92 && d.num("currentMap") <= 95);
        assertEquals("无限迷宫 2层", d.get("loadTarget"));
    }

    /** Walks into the object beyond the tile, and accepts its prompt. */
    static void touch(int map, int col, int row, int key, String prompt, int state) throws Exception {
        go(map, col, row);
        tap(key);
        assertEquals(prompt, d.get("message"));
        d.keys(GameDriver.FIRE);
        assertEquals(state, d.num("state"));
    }

    @Test
    public void d_objectsRunTheirEvents() throws Exception {
        touch(1, 4, 15, GameDriver.RIGHT, "对话", 13); // a talk
        for (int i = 0; i < 5 && d.num("state") == 13; i++) {
            d.keys(GameDriver.FIRE);
        }
        assertEquals(4, d.num("state"));
        touch(4, 5, 28, GameDriver.DOWN, "保存", 20);
        d.keys(GameDriver.SOFT_RIGHT);
        touch(3, 3, 23, GameDriver.RIGHT, "调查", 19); // storage
        d.keys(GameDriver.SOFT_RIGHT);
        ((byte[]) GameDriver.get(d.get("party"), "companionStates"))[0] = 1; // 莉娜 waits at the spring
        touch(6, 1, 19, GameDriver.RIGHT, "对话", 29); // the spring
    }

    @Test
    public void e_hintShowsTheFirstRowWhoseFlagsAreAllSet() throws Exception {
        go(3, 5, 30);
        byte[] flags = (byte[]) d.get("flags");
        flags[6] = flags[15] = 1; // rows {82}, {38} unset; {15} and {6} set
        d.keys('*');
        assertEquals(13, d.num("state"));
        assertEquals(((String[]) d.staticField("GameConfig", "keyMessages"))[3], ((Vector) d.get("messageLines")).elementAt(0));
        d.keys(GameDriver.FIRE);
        flags[6] = flags[15] = 0;
    }

    @Test
    public void f_inGameMenu() throws Exception {
        d.keys(GameDriver.SOFT_LEFT, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(20, d.num("state")); // save
        d.keys(GameDriver.SOFT_RIGHT);
        go(88, 4, 30);
        d.keys(GameDriver.SOFT_LEFT, GameDriver.FIRE);
        assertEquals("18 2", d.num("state") + " " + d.num("gameMenuCursor")); // not in the maze
        d.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE, GameDriver.SOFT_RIGHT);
        assertEquals("18 0", d.num("state") + " " + d.num("menuStage")); // soft-right stays
        d.keys(GameDriver.FIRE, GameDriver.SOFT_LEFT);
        assertEquals(11, d.num("state")); // the title menu
    }
}
