import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The status screen and bag (state 7), and the bag-full choice (state 26); helpers for the item tests. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BagTest {
    static GameDriver d;

    @BeforeClass
    public static void boot() throws Exception {
        d = GameDriver.start();
        d.keys(GameDriver.FIRE, GameDriver.FIRE).toMap(); // title, new game
    }

    /** Accepts any talk or event until the map takes keys. */
    static void settle() throws Exception {
        for (int i = 0; i < 40 && (d.num("state") == 9 || d.num("state") == 13 || d.num("state") == 17); i++) {
            d.keys(GameDriver.FIRE);
        }
    }

    /** Puts the hero on a tile through the map-change screen, as an exit does. */
    static void go(int map, int col, int row) throws Exception {
        d.go(map, col, row);
        settle();
    }

    /** A field along a path from the canvas, such as "party.hero.hp" or "party.items.0". */
    static Object at(String path) throws Exception {
        Object o = d.game;
        for (String f : path.split("\\.")) {
            o = Character.isDigit(f.charAt(0)) ? Array.get(o, Integer.parseInt(f)) : GameDriver.get(o, f);
        }
        return o;
    }

    static int n(String path) throws Exception {
        return ((Number) at(path)).intValue();
    }

    static void put(String path, Object v) throws Exception {
        int dot = path.lastIndexOf('.');
        Object o = dot < 0 ? d.game : at(path.substring(0, dot));
        String f = path.substring(dot + 1);
        if (Character.isDigit(f.charAt(0))) {
            Array.set(o, Integer.parseInt(f), v);
        } else {
            Field field = o.getClass().getDeclaredField(f);
            field.setAccessible(true);
            field.set(o, v);
        }
    }

    /** A fresh copy of item id, as the game makes them. */
    static Object item(int id) throws Exception {
        Object node = ((Object[]) d.staticField("DataManager", "items"))[id - 1];
        Method copy = node.getClass().getDeclaredMethod("copy");
        copy.setAccessible(true);
        return copy.invoke(node);
    }

    /** Empties the bag and puts these items in its first slots; a negative id is equipped. */
    static void bag(int... ids) throws Exception {
        for (int i = 0; i < 10; i++) {
            put("party.items." + i, i < ids.length ? item(Math.abs(ids[i])) : null);
            if (i < ids.length && ids[i] < 0) {
                put("party.items." + i + ".equipState", 1);
            }
        }
    }

    /** The bag as ids, "-" for an empty slot and "*" for an equipped item. */
    static String bag() throws Exception {
        StringBuilder s = new StringBuilder();
        for (Object it : (Object[]) at("party.items")) {
            s.append(it == null ? " -" : " " + GameDriver.get(it, "id") + ((Integer) GameDriver.get(it, "equipState") == 1 ? "*" : ""));
        }
        return s.toString().trim();
    }

    @Test
    public void a_pagesTurnHealingHealsEquippingMovesTheMark() throws Exception {
        go(4, 5, 30);
        bag(-6, 13, 1, 44); // 木剑 equipped, 止血草 (heals 3), 铜剑, 传送石
        put("party.hero.hp", 5);
        d.keys('#');
        assertEquals("7 3", d.num("state") + " " + d.num("detailMode")); // the bag page
        d.keys('6');
        assertEquals(0, d.num("detailMode")); // the hero, then wraps back
        d.keys('4', '8', '5');
        assertEquals("8 6* - 1 44 - - - - - -", n("party.hero.hp") + " " + bag());
        d.keys('8', '5');
        assertEquals("6 - 1* 44 - - - - - -", bag());
        d.keys('8', '5');
        assertEquals("1 44", d.num("subState") + " " + n("party.items.3.id")); // no teleport outside the maze
        d.keys('#');
        assertEquals(4, d.num("state"));
    }

    @Test
    public void b_stoneAndScrollTakeTheHeroToTheVillageWithoutTheOldFighters() throws Exception {
        for (int[] use : new int[][] {{88, 44}, {5, 42}}) { // effect 18 in the maze, 20 anywhere
            go(use[0], 4, 30);
            bag(use[1]);
            put("cellCursor", 0);
            d.keys('#', '5', '#');
            assertEquals("4 1 - 0", d.num("state") + " " + d.num("currentMap") + " " + bag().substring(0, 1) + " " + ((Object[]) d.get("mapEnemies")).length);
            assertEquals(8 * 32 + 16 + 16 + "," + (21 * 8 + 8), n("party.player.targetX") + "," + n("party.player.targetY"));
        }
    }

    @Test
    public void c_aFullBagSendsTheChosenItemToStorage() throws Exception {
        bag(-13, 13, 13, 13, 13, 13, 13, 13, 13, 1);
        d.invoke("addItem", 38, 1); // an event gives one more
        assertEquals(26, d.num("state"));
        d.keys('8', '5'); // the equipped 止血草 stays
        assertEquals(26, d.num("state"));
        d.keys('8', '8', '8', '8', '8', '8', '8', '8', '8', '5'); // 铜剑 goes
        assertEquals("4 1", d.num("state") + " " + n("party.storage.0"));
        assertEquals("13* 13 13 13 13 13 13 13 13 38", bag());
    }
}
