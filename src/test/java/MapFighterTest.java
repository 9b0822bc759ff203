import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapFighterTest {
    @Test
    public void aFighterChasesTheHeroInItsRangeAndStartsABattle() throws Exception {
        GameDriver d = MapTest.d = GameDriver.start();
        MapTest.newGame();
        MapTest.go(5, 4, 24); // beside the range of the fighter at (5,20)
        for (int i = 0; i < 100 && d.num("encounterTimer") <= 50; i++) {
            Thread.sleep(100);
        }
        assertTrue(d.num("encounterTimer") > 50); // counts the frames of a chase
        for (int i = 0; i < 6 && d.num("state") == 4; i++) { // step towards the nearest fighter
            Sprite h = MapTest.hero(), f = null;
            for (Sprite s : (Sprite[]) d.get("mapEnemies")) {
                if (f == null || Math.abs(s.targetX - h.targetX) + Math.abs(s.targetY - h.targetY) < Math.abs(f.targetX - h.targetX) + Math.abs(f.targetY - h.targetY)) {
                    f = s;
                }
            }
            MapTest.tap(f.targetY < h.targetY ? (f.targetX >= h.targetX ? GameDriver.UP : GameDriver.LEFT) : (f.targetX >= h.targetX ? GameDriver.RIGHT : GameDriver.DOWN));
        }
        assertEquals(5, d.num("state")); // the wipe into the battle
    }
}
