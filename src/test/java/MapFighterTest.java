/*
 * Boots a game in its own JVM, puts the hero beside a map fighter's range on map 5, waits for the
 * chase counter, then steps towards the nearest fighter until the map state (4) ends in the battle
 * wipe (5).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapFighterTest {
    @Test
    public void aFighterChasesTheHeroInItsRangeAndStartsABattle() throws Exception {
        // MapTest's helpers read its static driver, so this test's driver must be stored there
        // before any of them is called.
        GameDriver d = MapTest.d = GameDriver.start();
        MapTest.newGame();
        MapTest.go(5, 4, 24); // beside the range of the fighter at (5,20)
        // Waits at most 100 polls of 100 ms, about ten seconds.
        for (int i = 0; i < 100 && d.num("encounterTimer") <= 50; i++) {
            Thread.sleep(100);
        }
        assertTrue(d.num("encounterTimer") > 50); // counts the frames of a chase
        for (int i = 0; i < 6 && d.num("state") == 4; i++) { // step towards the nearest fighter
            int hx = MapTest.num(MapTest.hero(), "targetX"), hy = MapTest.num(MapTest.hero(), "targetY");
            // 999 makes the first fighter always count as nearer.
            int dx = 999, dy = 999;
            for (Object f : (Object[]) d.get("mapEnemies")) {
                int fx = MapTest.num(f, "targetX") - hx, fy = MapTest.num(f, "targetY") - hy;
                if (Math.abs(fx) + Math.abs(fy) < Math.abs(dx) + Math.abs(dy)) {
                    dx = fx;
                    dy = fy;
                }
            }
            // Picks the arrow by the quadrant the nearest fighter lies in, so each step moves
            // towards it.
            MapTest.tap(dy < 0 ? (dx >= 0 ? GameDriver.UP : GameDriver.LEFT) : (dx >= 0 ? GameDriver.RIGHT : GameDriver.DOWN));
        }
        assertEquals(5, d.num("state")); // the wipe into the battle
    }
}
