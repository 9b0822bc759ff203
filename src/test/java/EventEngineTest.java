import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * From a new game: the opening event plays and returns to the map with the two herbs Lina gives;
 * then walking north onto the old man's spot plays his event, which takes a herb and gives 500
 * silver, and returns to the map. Then an event of its own: condition 23 and a figure with no animation.
 */
public class EventEngineTest {

    @Test
    public void eventsPlayAndReturnToTheMap() throws Exception {
        GameDriver d = GameDriver.start();
        d.keys(GameDriver.FIRE).waitState(11, 5000).keys(GameDriver.FIRE).waitState(9, 10000);
        talkUntilMap(d);
        assertEquals(4, d.num("currentMap"));
        assertEquals(2, herbs(d));
        int gold = gold(d);

        for (int i = 0; d.num("state") == 4; i++) {
            assertTrue(i < 12);
            d.keys(i % 2 == 0 ? GameDriver.UP : GameDriver.LEFT);
        }
        talkUntilMap(d);
        assertEquals(1, herbs(d));
        assertEquals(gold + 500, gold(d));

        // Condition 23 with -1 passes while no companion is in the party (empty slots hold -1). Its
        // event gives the hero's stand-in no animation (-1); the next step's scene draws it as nothing
        // and goes on (condition 14), setting flag 99.
        d.scene(new byte[][][] {{{23, -1, 5}}, {{14}}},
                new byte[][][] {{{7, 126, -1, 0, 0, 0, 0, -1, 0}, {8, 126, -1, 0, 0, 0}}, {{13, 99, 1}}});
        String errors = GameDriver.errors(() -> {
            for (int i = 0; d.num("state") == 4; i++) {
                assertTrue("the event did not start", i < 100);
                Thread.sleep(50);
            }
            talkUntilMap(d);
        });
        assertFalse(errors, errors.contains("at Sprite.drawFrame"));
        assertEquals(1, ((byte[]) d.get("flags"))[99]);
    }

    /** Pages the event's talks with 5, Return and soft-left until it is back on the map. */
    private static void talkUntilMap(GameDriver d) throws Exception {
        int[] accept = {GameDriver.FIRE, Canvas.KEY_NUM5, GameDriver.SOFT_LEFT};
        for (int i = 0; d.num("state") != 4; i++) {
            assertTrue(i < 40);
            d.keys(accept[i % 3]);
        }
    }

    private static int herbs(GameDriver d) throws Exception {
        int n = 0;
        for (Object item : (Object[]) GameDriver.get(d.get("party"), "items")) {
            n += item != null && (Integer) GameDriver.get(item, "id") == 13 ? 1 : 0;
        }
        return n;
    }

    private static int gold(GameDriver d) throws Exception {
        return (Integer) GameDriver.get(GameDriver.get(d.get("party"), "hero"), "gold");
    }
}
