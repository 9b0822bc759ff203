/*
 * Checks the title menu against GameConfig's action table, with one driver booted to state 11 and
 * its platform requests captured. select() presses DOWN until the entry at titleMenuIndex holds
 * the wanted action, so the tests find entries by action rather than by position. The test order
 * is not fixed, so each test starts and ends in the title menu. TitleExitTest also uses the
 * requests list and the capture.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Title menu (state 11): browsing with its pictures, back to the splash, help, about, download. */
public class TitleMenuTest {
    static GameDriver d;
    /**
     * A synchronized Vector, because the proxy adds to it from whichever thread the game calls
     * platformRequest on.
     */
    static final List<String> requests = new Vector<String>();

    @BeforeClass
    public static void boot() throws Exception {
        d = GameDriver.start();
        catchPlatformRequests();
        d.keys('0').waitState(11, 2000);
    }

    /** The phone is asked for the URL, and nothing is opened or fetched. */
    static void catchPlatformRequests() {
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        // The proxy forwards every other MicroEmulator call to the real one. platformRequest only
        // records its URL and returns false.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, m, args) -> {
                    if (!m.getName().equals("platformRequest")) {
                        return m.invoke(real, args);
                    }
                    requests.add((String) args[0]);
                    return false;
                }));
    }

    static int[] actions() throws Exception {
        return (int[]) d.staticField("GameConfig", "menuActions");
    }

    static void select(int action) throws Exception {
        // Loops without end if no entry carries the action.
        while (actions()[d.num("titleMenuIndex")] != action) {
            d.keys(GameDriver.DOWN);
        }
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        // getRGB fills one ARGB int per pixel, row by row, with the image width as the scan
        // length.
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    private static void assertEntry(int index) throws Exception {
        assertEquals(index, d.num("titleMenuIndex"));
        // The expected banner is the picture m<action>.png under BASE_PATH, compared pixel for
        // pixel with banner image 0.
        String file = d.staticField("GameConfig", "BASE_PATH") + "/m" + actions()[index] + ".png";
        Image expected = Image.createImage(TitleMenuTest.class.getResourceAsStream(file));
        assertArrayEquals(file, pixels(expected), pixels(((Image[]) d.get("bannerImages"))[0]));
    }

    @Test
    public void menuWrapsBothWaysAndShowsEachActionsPicture() throws Exception {
        select(0);
        int last = actions().length - 1;
        // From entry 0 the keys alternate. UP, '2' and '4' wrap back to the last entry, and '8',
        // '6' and DOWN wrap forward to 0, so even k expects last and odd k expects 0.
        int[] keys = {GameDriver.UP, '8', '2', '6', '4', GameDriver.DOWN};
        for (int k = 0; k < keys.length; k++) {
            d.keys(keys[k]);
            assertEntry(k % 2 == 0 ? last : 0);
        }
        // Pressing DOWN last + 1 times visits every entry and wraps. With last 6, i = 7 gives 7 %
        // 7 = 0.
        for (int i = 1; i <= last + 1; i++) {
            d.keys(GameDriver.DOWN);
            assertEntry(i % (last + 1));
        }
    }

    @Test
    public void softRightReturnsToTheSplashWithTheTitleArt() throws Exception {
        // SOFT_RIGHT goes back to the splash, state 2, which must have reloaded its image and
        // sprite. '#' then returns to the menu.
        d.keys(GameDriver.SOFT_RIGHT).waitState(2, 1000);
        assertNotNull(((Image[]) d.get("images"))[1]);
        assertNotNull(d.get("titleSprite"));
        d.keys('#').waitState(11, 1000);
    }

    @Test
    public void helpPagesTurnAndWrapThenHelpAndAboutGoBack() throws Exception {
        select(2);
        d.keys(GameDriver.FIRE).waitState(30, 1000);
        int last = ((String[][]) d.staticField("GameConfig", "helpPages")).length - 1;
        // LEFT on page 0 wraps to the last page, '6' wraps back to 0, RIGHT turns to 1 and '4'
        // goes back to 0.
        int[] keys = {GameDriver.LEFT, '6', GameDriver.RIGHT, '4'};
        int[] pages = {last, 0, 1, 0};
        for (int k = 0; k < keys.length; k++) {
            assertEquals(pages[k], d.keys(keys[k]).num("detailIndex"));
        }
        d.keys(GameDriver.SOFT_RIGHT).waitState(11, 1000);
        // Action 3 opens the about screen, state 28, and SOFT_RIGHT closes it.
        select(3);
        d.keys('5').waitState(28, 1000);
        d.keys(GameDriver.SOFT_RIGHT).waitState(11, 1000);
    }

    @Test
    public void downloadActionAsksThePhoneToOpenTheDownloadUrl() throws Exception {
        select(5);
        requests.clear();
        d.keys(GameDriver.FIRE);
        // Exactly the game's downloadUrl must be requested, and the menu stays in state 11.
        assertEquals(d.get("downloadUrl"), requests.isEmpty() ? null : requests.get(0));
        assertEquals(11, d.num("state"));
    }
}
