import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Companions who join, leave and wait at the spring (state 29), then a save (state 20) and Continue (state 10) of all of it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartySaveTest {
    static GameDriver d;

    @BeforeClass
    public static void boot() throws Exception {
        BagTest.boot();
        d = BagTest.d;
    }

    static String party() throws Exception {
        return Arrays.toString((byte[]) BagTest.at("party.members")) + Arrays.toString((byte[]) BagTest.at("party.companionStates"))
                + BagTest.at("party.followers.0.imageId") + " " + BagTest.at("party.followers.1.imageId");
    }

    /** The types of the figures that stand on this map: on the spring, who waits there. */
    static String figures() throws Exception {
        String types = "";
        for (Object figure : (Object[]) d.get("interactiveObjects")) {
            types += " " + GameDriver.get(figure, "imageId");
        }
        return types.trim();
    }

    /** Presses the keys, then plays the event they start until the map takes keys again. */
    static void play(int... keys) throws Exception {
        d.keys(keys).waitState(9, 5000);
        BagTest.settle();
        while (!(Boolean) d.get("mapReady")) {
            Thread.sleep(20);
        }
    }

    /** Presses 5 at the companion who stands at (6,28) of the map, and plays the event. */
    static void meet(int map) throws Exception {
        BagTest.go(map, 6, 29);
        play('4', '5');
    }

    @Test
    public void a_theSpringShowsWhoWaitsThereAndAFullPartyChoosesWhoLeaves() throws Exception {
        BagTest.go(6, 4, 30);
        assertEquals("", figures()); // nobody waits there in a new game
        meet(4); // 莉娜 joins
        BagTest.go(4, 6, 36);
        play(GameDriver.DOWN); // onto the spring path: she leaves for the spring
        meet(2); // 米娅 joins
        BagTest.go(4, 5, 30);
        BagTest.put("flags.24", (byte) 1); // Karl's duel won: he joins
        play();
        BagTest.go(6, 2, 21);
        assertEquals("114", figures());
        d.keys('4', '5');
        while (d.num("state") == 29 && d.num("subState") == 0) {
            d.keys('5');
        }
        d.keys('4', '5'); // yes
        assertEquals("29 1 [43, 42, 41]", d.num("state") + " " + d.num("subState") + " " + Arrays.toString((int[]) d.get("bagItemIds")));
        d.keys('5'); // 米娅 leaves, 莉娜 takes her place
        Thread.sleep(300);
        assertEquals(4, d.num("state"));
        assertEquals("[0, 41, 42][-1, -1, 1, 0, 0]114 115", party());
        assertEquals("119", figures());
        // An event's recruit with a negative id and a full party sends her to the spring as well.
        d.scene(new byte[][][] {{}}, new byte[][][] {{{5, -43}}}).waitState(9, 5000);
        BagTest.settle();
        assertEquals(4, d.num("state"));
        assertEquals("[0, 41, 42][-1, -1, 1, 0, 0]114 115", party());
    }

    @Test
    public void b_continueResumesTheSavedGame() throws Exception {
        BagTest.go(4, 5, 30);
        d.invoke("setHeroLevel", 7);
        BagTest.put("party.hero.hp", 1234);
        BagTest.put("party.hero.exp", 1234567);
        BagTest.put("party.hero.gold", 654321);
        BagTest.put("flags.200", (byte) 1);
        BagTest.bag(13, -1);
        BagTest.put("party.keyItems.0", BagTest.item(11));
        BagTest.put("party.storage.40", 7);
        d.keys(GameDriver.SOFT_LEFT, '8', '8', '5'); // menu: 保存进度
        d.keys('5', '5'); // slot 1, yes
        assertEquals("20 0 4", d.num("state") + " " + d.num("subState") + " " + BagTest.n("savedData.0.256"));
        d.keys(GameDriver.SOFT_RIGHT);
        String saved = party();
        BagTest.go(1, 8, 21);
        BagTest.bag(6);
        BagTest.put("party.hero.gold", 0);
        d.keys(GameDriver.SOFT_LEFT, '8', '8', '8', '8', '5', GameDriver.SOFT_LEFT); // 主菜单, 确定
        d.waitState(11, 5000);
        while (((int[]) d.staticField("GameConfig", "menuActions"))[d.num("titleMenuIndex")] != 1) {
            d.keys('8');
        }
        d.keys('5', '5'); // continue, slot 1
        d.waitState(4, 10000);
        assertEquals("4 176,248", d.num("currentMap") + " " + BagTest.n("party.player.targetX") + "," + BagTest.n("party.player.targetY"));
        assertEquals("7 1234 1234567 654321 1", BagTest.n("party.hero.level") + " " + BagTest.n("party.hero.hp") + " "
                + BagTest.n("party.hero.exp") + " " + BagTest.n("party.hero.gold") + " " + BagTest.n("flags.200"));
        assertEquals("13 1* - - - - - - - - 11 7", BagTest.bag() + " " + BagTest.n("party.keyItems.0.id") + " " + BagTest.n("party.storage.40"));
        assertEquals(saved, party());
    }
}
