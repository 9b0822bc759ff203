/*
 * Exercises sound settings, music looping and pause through one GameDriver, reading the game's
 * fields by name and pressing its keys. The tests run in name order, and each starts in the state
 * the one before left: a and b end at the sound settings or the title, c reopens the settings, and
 * d and e start new games. track() looks up the Player at the current track index, and playing()
 * polls it until it has started, so the tests check the same Player objects the game keeps.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sound settings (state 23), the title track's loop, and pause (25) with its return. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundPauseTest {
    static GameDriver d;

    @BeforeClass
    public static void boot() throws Exception {
        // TitleMenuTest's driver is set as well, because its select() reads fields and presses
        // keys through that static field.
        d = TitleMenuTest.d = GameDriver.start();
        d.keys('0').waitState(11, 2000);
        // Title action 4 is the entry that opens the sound settings, state 23.
        TitleMenuTest.select(4);
        d.keys(GameDriver.FIRE).waitState(23, 1000);
    }

    static Player track() throws Exception {
        // A negative currentTrack means no track, and gives null instead of an array index.
        return d.num("currentTrack") < 0 ? null : ((Player[]) d.get("players"))[d.num("currentTrack")];
    }

    /** Waits out the frame that builds a player, so the next key is not pressed while it blocks. */
    static Player playing() throws Exception {
        // Polls at most 60 times at 50 ms, about three seconds, before the assertion below fails.
        for (int i = 0; i < 60 && (track() == null || track().getState() != Player.STARTED); i++) {
            Thread.sleep(50);
        }
        assertEquals(Player.STARTED, track().getState());
        return track();
    }

    @Test
    public void a_rowZeroSwitchesTheMusicAndRowOneSetsItsVolumeFrom0To5() throws Exception {
        assertEquals(true, d.get("musicOff")); // answered 否 at the prompt
        d.keys(GameDriver.LEFT);
        assertEquals(false, d.get("musicOff"));
        Player title = playing();
        d.keys(GameDriver.RIGHT);
        assertEquals(true, d.get("musicOff"));
        assertEquals(Player.PREFETCHED, title.getState());
        d.keys('4');
        assertSame(title, playing());

        // The game's VolumeControl for the current track is replaced by a proxy that records each
        // setLevel value.
        final List<Integer> levels = new Vector<Integer>();
        ((VolumeControl[]) d.get("volumeControls"))[d.num("currentTrack")] = (VolumeControl) Proxy.newProxyInstance(
                VolumeControl.class.getClassLoader(), new Class<?>[] {VolumeControl.class}, (p, m, a) -> {
                    if (m.getName().equals("setLevel")) {
                        levels.add((Integer) a[0]);
                    }
                    // Every other call returns 0 for int, false for boolean and null otherwise, so
                    // the game never unboxes a null result.
                    return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? (Object) false : null;
                });
        // Volume starts at 2. RIGHT gives 3 and level 60, and each '6' adds one. The third '6'
        // comes at 5 and sets nothing, so this records 60, 80, 100.
        d.keys(GameDriver.DOWN, GameDriver.RIGHT, '6', '6', '6');
        assertEquals(5, d.num("volume"));
        // The level is volume times 20, so going down records 80, 60, 40, 20, 0. The fifth '4'
        // comes at 0 and sets nothing, which makes eight levels in all.
        d.keys(GameDriver.LEFT, '4', '4', '4', '4', '4');
        assertEquals(0, d.num("volume"));
        assertEquals("[60, 80, 100, 80, 60, 40, 20, 0]", levels.toString());
    }

    @Test
    public void b_aTrackThatReachesItsEndStartsAgain() throws Exception {
        Player title = playing();
        // The player is stopped by hand, so only the END_OF_MEDIA event below can start it again.
        title.stop();
        d.invoke("playerUpdate", title, PlayerListener.END_OF_MEDIA, null);
        assertEquals(Player.STARTED, title.getState());
        // MicroEmulator closes a MIDI player at its end: that track is then built anew
        Player closed = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (p, m, a) -> { throw new IllegalStateException("closed"); });
        // Every method of this proxy throws, so the listener meets a player it cannot restart.
        // After the return to the title, playing() must find a different Player object for the
        // track.
        d.invoke("playerUpdate", closed, PlayerListener.END_OF_MEDIA, null);
        d.keys(GameDriver.SOFT_RIGHT).waitState(11, 1000);
        assertNotSame(title, playing());
    }

    @Test
    public void c_pauseStopsTheMusicAndReturnsToTheScreenLeft() throws Exception {
        TitleMenuTest.select(4);
        d.keys(GameDriver.FIRE).waitState(23, 1000);
        // The first hideNotify pauses into state 25. The second comes while already paused and
        // must leave no current track.
        d.invoke("hideNotify");
        d.waitState(25, 1000);
        d.invoke("hideNotify");
        assertNull(track());
        // SOFT_RIGHT leaves the pause for the sound settings, where the music must play again.
        d.keys(GameDriver.SOFT_RIGHT).waitState(23, 1000);
        playing();
        d.keys(GameDriver.SOFT_RIGHT).waitState(11, 1000);
    }

    /** Title action 0, then accept through the opening event until the map takes keys. */
    static void newGame() throws Exception {
        TitleMenuTest.select(0);
        d.toMap();
    }

    @Test
    public void d_onTheMapSoftRightPausesAndTheMenusLeadBackToTheTitleArt() throws Exception {
        newGame();
        assertNull(d.get("titleSprite")); // the map freed the title art
        // On the map SOFT_RIGHT pauses. A second SOFT_RIGHT returns to state 4, and the music
        // resumes.
        d.keys(GameDriver.SOFT_RIGHT).waitState(25, 1000);
        assertNull(track());
        d.keys(GameDriver.SOFT_RIGHT).waitState(4, 1000);
        playing();
        d.keys(GameDriver.SOFT_LEFT).waitState(18, 1000); // in-game menu: entry 3 sound, 4 main menu
        // Three DOWN presses move from menu entry 0 to entry 3, the sound settings.
        d.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE).waitState(23, 1000);
        d.keys(GameDriver.SOFT_RIGHT).waitState(18, 1000);
        // DOWN then FIRE picks the main menu entry, and SOFT_LEFT confirms the return to the
        // title, which must reload the images, sprite and banners.
        d.keys(GameDriver.DOWN, GameDriver.FIRE, GameDriver.SOFT_LEFT).waitState(11, 1000);
        assertNotNull(((Object[]) d.get("images"))[1]);
        assertNotNull(d.get("titleSprite"));
        assertNotNull(((Object[]) d.get("bannerImages"))[1]);
        playing();
        assertEquals(0, d.num("currentTrack")); // the title track
    }

    /** The first game's events leave nothing behind: the second opening draws no scene before its map. */
    @Test
    public void e_aSecondNewGamePlaysTheOpeningAsTheFirst() throws Exception {
        // errors() runs newGame and returns the error text collected meanwhile. A trace through
        // GameCanvas.paint would mean a scene was drawn before the map.
        String errors = GameDriver.errors(SoundPauseTest::newGame);
        assertFalse(errors, errors.contains("at GameCanvas.paint"));
        assertEquals("4 true", d.num("currentMap") + " " + d.get("mapReady"));
    }
}
