/*
 * Starts a fresh game answering yes to the music prompt, then walks the exit path. The driver is
 * stored into SoundPauseTest and TitleMenuTest so that their playing() and select() helpers act on
 * it, and test b relies on test a having set it.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 是 at the music prompt, then exit: the question (90), the download offer (95), the end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleExitTest {

    @Test
    public void a_musicOnPlaysTheTitleTrack() throws Exception {
        SoundPauseTest.d = TitleMenuTest.d = GameDriver.start(GameDriver.SOFT_LEFT);
        assertEquals(false, TitleMenuTest.d.get("musicOff"));
        SoundPauseTest.playing();
        assertEquals(0, TitleMenuTest.d.num("currentTrack"));
    }

    @Test
    public void b_exitAsksThenOpensTheDownloadPageAndEndsTheMidlet() throws Exception {
        GameDriver d = TitleMenuTest.d;
        TitleMenuTest.catchPlatformRequests();
        d.keys('0').waitState(11, 2000);
        TitleMenuTest.select(6);
        d.keys(GameDriver.FIRE).waitState(90, 1000);
        // each soft key is read once: a key still held on the next frame changes nothing more
        assertEquals(11, d.keys(GameDriver.SOFT_RIGHT).num("state"));
        d.keys('5').waitState(90, 1000);
        // SOFT_LEFT at the question only opens the download offer: the midlet must still be
        // running, and no URL has been requested yet.
        assertEquals(95, d.keys(GameDriver.SOFT_LEFT).num("state"));
        // MIDlet's private destroyed field is read by reflection to tell whether the game has
        // ended itself.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertFalse(destroyed.getBoolean(d.midlet));
        assertTrue(TitleMenuTest.requests.isEmpty());

        d.keys(GameDriver.SOFT_LEFT);
        // Polls up to 40 times at 50 ms, two seconds, for the midlet to end.
        for (int i = 0; i < 40 && !destroyed.getBoolean(d.midlet); i++) {
            Thread.sleep(50);
        }
        assertTrue(destroyed.getBoolean(d.midlet));
        assertEquals(1, TitleMenuTest.requests.size());
        assertEquals(d.get("downloadUrl"), TitleMenuTest.requests.get(0));
    }
}
