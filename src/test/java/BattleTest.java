import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game from a wandering fighter through every battle job, in order, with the rules they use. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static final int F = GameDriver.FIRE, UP = GameDriver.UP, DOWN = GameDriver.DOWN, BACK = GameDriver.SOFT_RIGHT;
    static GameDriver d;
    static Object party, hero;

    @BeforeClass
    public static void boot() throws Exception {
        d = GameDriver.start();
        newGame(true);
    }

    /** A new game from the title (with a sword for skill 14 and a potion, id 38), then map 5's field. */
    static void newGame(boolean gear) throws Exception {
        d.keys(F, F).toMap();
        party = d.get("party");
        hero = GameDriver.get(party, "hero");
        Object[] items = (Object[]) GameDriver.get(party, "items");
        Object[] nodes = (Object[]) d.staticField("DataManager", "items");
        if (gear) {
            items[1] = nodes[0].getClass().getMethod("copy").invoke(nodes[0]);
            items[2] = nodes[37].getClass().getMethod("copy").invoke(nodes[37]);
            put(hero, "gold", 500);
        }
        d.go(5, 4, 30);
    }

    static Object unit(String side, int i) throws Exception {
        return ((Object[]) d.get(side))[i];
    }

    static int val(Object o, String field) throws Exception {
        return ((Number) GameDriver.get(o, field)).intValue();
    }

    static void put(Object o, String field, Object v) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, v);
    }

    /** Gives a unit (if present) that many hit points, as both current and battle maximum. */
    static void hp(Object unit, int v) throws Exception {
        if (unit != null) {
            put(unit, "battleMaxHp", v);
            put(unit, "hp", v);
        }
    }

    static void sub(int s) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (d.num("state") != 1 || d.num("subState") != s) {
            assertTrue("state " + d.num("state") + "/" + d.num("subState") + ", expected 1/" + s, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Steps towards the fighters until one catches the hero; the wipe (5) builds the battle (1). */
    static void meetFighter() throws Exception {
        for (int i = 0; d.num("state") == 4; i++) {
            d.keys(i % 8 < 4 ? GameDriver.LEFT : GameDriver.RIGHT);
        }
        d.waitState(1, 10000);
    }

    /** Waits for a battle message, then closes it with fire. */
    static void say() throws Exception {
        while (!Boolean.TRUE.equals(d.get("messageActive"))) {
            Thread.sleep(20);
        }
        d.keys(F);
    }

    /** Leaves the battle with fire and waits for endBattle (a fighter at hand may start the next). */
    static void leave() throws Exception {
        d.keys(F);
        while (Boolean.TRUE.equals(d.get("battleStarted"))) {
            Thread.sleep(20);
        }
    }

    /** The number an action puts on the unit once it lands (subState 2). */
    static int hit(Object unit) throws Exception {
        sub(2);
        while (val(unit, "damage") == 0 && d.num("subState") == 2) {
            Thread.sleep(10);
        }
        return val(unit, "damage");
    }

    @Test
    public void a_fighterStartsBattle() throws Exception {
        meetFighter();
        for (int i = 0; i < 3; i++) {
            Object e = unit("enemyStats", i);
            assertEquals(e == null, unit("enemySprites", i) == null);
            if (e != null) {
                assertEquals(val(e, "maxHp"), val(e, "hp"));
                assertEquals(val(e, "maxHp"), val(e, "battleMaxHp"));
            }
        }
        assertNotNull(unit("enemyStats", 0));
        assertEquals(val(hero, "hp"), val(unit("heroes", 0), "hp"));
        assertNotNull(d.get("hpBarImage"));
        assertNotNull(((Object[]) d.get("iconImages"))[0]);
    }

    /** Gauges fill by (agility + bonus + 256) / 10 a frame in subState 0; a full hero gets the menu. */
    @Test
    public void b_gaugesAndCommandMenu() throws Exception {
        Object h = unit("heroes", 0);
        for (int i = 0; i < 4; i++) {
            hp(i == 0 ? h : unit("enemyStats", i - 1), 500);
        }
        int step = (val(h, "currentAgility") + val(h, "agilityBonus") + 256) / 10, g1 = val(h, "actionGauge");
        Thread.sleep(250);
        int g2 = val(h, "actionGauge");
        assertTrue(g1 + " -> " + g2, g2 == 1000 || g2 >= g1 && (g2 - g1) % step == 0);
        sub(18);
        assertEquals(1000, val(h, "actionGauge"));
        assertEquals(0, d.num("activeSide"));
        d.keys(UP);
        assertEquals(4, d.num("selectedIndex"));
        d.keys(DOWN);
        assertEquals(0, d.num("selectedIndex"));
    }

    /** Attack: target choice (back returns), damage = ceil((atk - def) / 2) * 8..10 / 10, or a miss. */
    @Test
    public void c_attackThenSkill() throws Exception {
        d.keys(F);
        assertEquals(5, d.num("subState"));
        d.keys(BACK, F, F);
        int t = d.num("selectedIndex");
        Object h = unit("heroes", 0), e = unit("enemyStats", t);
        int diff = val(h, "currentAttack") + val(h, "attackBonus") - val(e, "currentDefense") - val(e, "defenseBonus"), base = (diff + 1) / 2;
        int hit = hit(e);
        assertTrue("damage " + hit, hit == -30000 || hit >= Math.max(base * 8 / 10, 1) && hit <= Math.max(base, 1));
        // Skill 14 from the sword: the list (19), target choice (4), then 4/10 of attack.
        sub(18);
        d.keys(DOWN, F);
        assertEquals(19, d.num("subState"));
        assertEquals(14, ((int[]) d.get("skillList"))[0]);
        d.keys(F, F);
        e = unit("enemyStats", d.num("targetIndex") - 3);
        assertEquals(Math.max(val(h, "currentAttack") * 4 / 10, 1) >> (((int[]) GameDriver.get(e, "statusTimers"))[2] > 0 ? 1 : 0), hit(e));
    }

    /** Status 1 (attack up) holds attack at base + 15% + 5 while its countdown runs, then restores it. */
    @Test
    public void cc_statusCountsDown() throws Exception {
        sub(18);
        Object h = unit("heroes", 0);
        int base = val(h, "baseAttack");
        int[] slots = (int[]) GameDriver.get(h, "statusTimers");
        slots[0] = 300;
        d.keys(F, F);
        sub(18);
        assertTrue(slots[0] + " left", slots[0] > 0 && slots[0] < 300);
        assertEquals(base + base * 15 / 100 + 5, val(h, "currentAttack"));
        slots[0] = 1;
        d.keys(F, F);
        sub(18);
        assertEquals(0, slots[0]);
        assertEquals(base, val(h, "currentAttack"));
    }

    /** Bag (7): a full hero keeps the potion; a hurt one drinks it (+3) and it leaves the bag. */
    @Test
    public void d_itemInBattle() throws Exception {
        sub(18);
        Object h = unit("heroes", 0);
        put(h, "hp", val(h, "battleMaxHp"));
        d.keys(DOWN, DOWN, F);
        assertEquals(7, d.num("subState"));
        assertEquals(38, ((int[]) d.get("bagItemIds"))[0]);
        d.keys(F);
        assertTrue((Boolean) d.get("hpFull"));
        put(h, "hp", 1);
        d.keys(F);
        assertEquals(4, val(h, "hp"));
        assertNull(((Object[]) GameDriver.get(party, "items"))[2]);
        put(h, "hp", 500);
    }

    /** Shop (21-23) at twice the price; escape fails at level 3 and succeeds at level 110. */
    @Test
    public void e_shopAndEscape() throws Exception {
        sub(18);
        d.keys(UP, UP, F);
        assertEquals(21, d.num("subState"));
        Object[] nodes = (Object[]) d.staticField("DataManager", "items");
        int gold = val(hero, "gold"), price = val(nodes[((int[]) d.get("bagItemIds"))[0] - 1], "price");
        d.keys(F, GameDriver.LEFT, F);
        assertEquals("买入成功", d.get("shopMessage"));
        assertEquals(gold - 2 * price, val(hero, "gold"));
        d.keys(F, BACK, UP, F);
        assertEquals(0, d.num("escapeResult"));
        d.keys(F);
        sub(18);
        put(hero, "level", 110);
        d.keys(UP, F);
        assertEquals(1, d.num("escapeResult"));
        put(unit("heroes", 0), "hp", 7);
        leave();
        put(hero, "level", 3);
        assertEquals(7, val(hero, "hp"));
    }

    /** Victory (6) pays each enemy's exp and gold; enough exp raises the level from the LV table. */
    @Test
    public void f_victoryAndLevelUp() throws Exception {
        meetFighter();
        int exp = 0, gold = 0, had = val(hero, "gold");
        for (int i = 0; i < 3; i++) {
            Object e = unit("enemyStats", i);
            if (e != null) {
                exp += val(e, "expValue");
                gold += val(e, "gold");
                put(e, "hp", 0);
            }
        }
        put(hero, "exp", val(hero, "expValue") - exp);
        for (Object fighter : (Object[]) d.get("mapEnemies")) {
            put(fighter, "visible", false);
        }
        sub(18);
        d.keys(F, F);
        sub(6);
        assertEquals(0, d.num("battleResult"));
        assertEquals(exp, d.num("expGained"));
        d.keys(F);
        assertEquals(4, val(hero, "level"));
        leave();
        int[][] lv = (int[][]) d.staticField("DataManager", "levelTable");
        assertEquals(lv[2][0], val(hero, "exp"));
        assertEquals(had + gold, val(hero, "gold"));
        assertEquals(lv[3][1], val(hero, "hp"));
        assertEquals(lv[3][0], val(hero, "expValue"));
    }

    /**
     * An event's battle action with tutorial value 0 runs tutorial 14 up to the target choice; this
     * one goes on after a defeat, as Karl's duel does, and is won: mode 0 sets its flag.
     */
    @Test
    public void g_tutorialBattle() throws Exception {
        d.waitState(4, 5000);
        d.scene(new byte[][][] {{}}, new byte[][][] {{{10, 1, -1, -1, 30, 0, 1, 0}}});
        sub(14);
        assertTrue((Boolean) d.get("escapeBlocked"));
        say();
        say();
        assertEquals(0, d.num("subState"));
        sub(14);
        say();
        d.keys(F);
        say();
        sub(5);
        assertFalse((Boolean) d.get("cleared"));
        put(unit("enemyStats", 0), "hp", 0);
        d.keys(F);
        sub(6);
        leave();
        assertEquals(1, ((byte[]) d.get("flags"))[30]);
    }

    /**
     * Defeat, also after a scripted battle that went on after defeat: the hero falls (10), a
     * companion's or the hero's words follow (11), then the title, and a new game starts anew.
     */
    @Test
    public void h_defeat() throws Exception {
        for (Object fighter : (Object[]) d.get("mapEnemies")) {
            put(fighter, "visible", true); // f_ hid them
        }
        meetFighter();
        put(unit("heroes", 0), "hp", 1);
        hp(unit("enemyStats", 0), 500);
        for (long end = System.currentTimeMillis() + 60000; d.num("subState") != 11; ) {
            assertTrue("state " + d.num("state") + "/" + d.num("subState"), System.currentTimeMillis() < end);
            if (d.num("subState") == 18) {
                d.keys(F, F);
            }
            Thread.sleep(20);
        }
        assertEquals(0, val(unit("heroes", 0), "hp"));
        d.set("stepPhase", 1); // caught between two tiles
        say();
        d.waitState(2, 5000);
        // A new game without skill items: the opening plays, skills stay closed and escape is open again.
        String errors = GameDriver.errors(() -> newGame(false));
        assertFalse(errors, errors.contains("at GameCanvas.paint"));
        meetFighter();
        sub(18);
        assertFalse((Boolean) d.get("escapeBlocked"));
        d.keys(DOWN, F);
        assertEquals(18, d.num("subState"));
    }

    /** A companion's skill (Lina's 14: 4/10 of attack) is worked out from the companion's own attack. */
    @Test
    public void i_companionSkillUsesItsOwnAttack() throws Exception {
        party.getClass().getMethod("setMember", int.class, int.class, d.game.getClass()).invoke(party, 1, 41, d.game);
        put(hero, "level", 110);
        d.keys(UP, UP, F); // escape from h_'s battle; Lina joins the next
        leave();
        put(hero, "level", 3);
        meetFighter();
        for (int i = 0; i < 4; i++) {
            hp(i == 0 ? unit("heroes", 0) : unit("enemyStats", i - 1), 5000);
        }
        for (sub(18); d.num("activeSide") != 1; sub(18)) {
            d.keys(F, F); // the hero attacks
        }
        Object lina = unit("heroes", 1);
        put(lina, "baseAttack", 500);
        put(lina, "currentAttack", 500);
        d.keys(F);
        assertEquals(14, ((int[]) d.get("skillList"))[0]);
        d.keys(F, F);
        Object e = unit("enemyStats", d.num("targetIndex") - 3);
        assertEquals(200 >> (((int[]) GameDriver.get(e, "statusTimers"))[2] > 0 ? 1 : 0), hit(e));
    }
}
