/*
 * Drives storage and the map shop on the game BagTest booted, setting bag, storage and gold
 * directly and pressing keys. Each test opens its screen by invoking the game method that events
 * call. confirm() then runs accept, yes, accept, reads the named message field while it shows, and
 * presses accept once more to return to the list.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Storage (state 19) and the map shop (state 16): their yes/no steps, messages, limits and prices. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StorageShopTest {
    static GameDriver d;

    @BeforeClass
    public static void boot() throws Exception {
        BagTest.boot();
        d = BagTest.d;
    }

    /** Accept, yes, accept: the result message; then back to the list. */
    static String confirm(String message) throws Exception {
        d.keys('5', '4', '5');
        String shown = (String) d.get(message);
        d.keys('5');
        return shown;
    }

    @Test
    public void a_storageTakesOutOnlyIntoAFreeSlotAndStores() throws Exception {
        BagTest.go(3, 4, 25);
        // Ten items fill every bag slot, so the take-out must be refused and the stored count
        // stays 2.
        BagTest.bag(13, 13, 13, 13, 13, 13, 13, 13, 13, 13);
        BagTest.put("party.storage.37", 2); // two 小药水 stored
        d.invoke("openExchange"); // a storage object or script action -4
        assertEquals("不能取出 2", confirm("storageMessage") + " " + BagTest.n("party.storage.37"));
        // '6' switches to storing, and item 13 lands in storage slot 12. Taking from slot 37 below
        // puts item 38 in the bag, so in both cases the slot index is the item id minus one.
        d.keys('6');
        assertEquals("成功存入 1", confirm("storageMessage") + " " + BagTest.n("party.storage.12"));
        d.keys('4', '8'); // storage lists 止血草 then 小药水
        assertEquals("成功取出 1", confirm("storageMessage") + " " + BagTest.n("party.storage.37"));
        assertEquals("38 13 13 13 13 13 13 13 13 13", BagTest.bag());
        d.keys(GameDriver.SOFT_RIGHT);
        assertEquals(4, d.num("state"));
    }

    @Test
    public void b_shopChargesThePriceAndBuysBackAtHalf() throws Exception {
        BagTest.go(2, 4, 25);
        BagTest.bag(6); // 木剑, price 10
        BagTest.put("party.hero.gold", 100);
        d.invoke("enterShop"); // opened by an event
        assertEquals(1, ((int[]) d.get("bagItemIds"))[0]); // 铜剑, 60
        // Buying the 60-gold sword from 100 leaves 40. A second buy with 40 is refused, and
        // nothing is charged.
        assertEquals("买入成功 40", confirm("shopMessage") + " " + BagTest.n("party.hero.gold"));
        assertEquals("金钱不够 40", confirm("shopMessage") + " " + BagTest.n("party.hero.gold"));
        BagTest.bag(6, 6, 6, 6, 6, 6, 6, 6, 6, 6);
        BagTest.put("party.hero.gold", 100);
        assertEquals("道具已满 100", confirm("shopMessage") + " " + BagTest.n("party.hero.gold"));
        // '6' switches to selling. The 木剑, priced 10, sells for half, 5, so gold goes from 100 to
        // 105 and the first bag slot empties.
        d.keys('6');
        assertEquals("卖出成功 105", confirm("shopMessage") + " " + BagTest.n("party.hero.gold"));
        assertEquals("- 6 6 6 6 6 6 6 6 6", BagTest.bag());
        d.keys(GameDriver.SOFT_RIGHT);
        assertEquals(4, d.num("state"));
    }
}
