import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator without a window, answers the music prompt and waits for
 * the GameCanvas that TitleCanvas hands over to, then presses keys and reads fields the way a
 * player's keys and the screen would show them. One game a JVM: surefire forks a JVM per test
 * class.
 */
final class GameDriver {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    final GameCanvas game;

    private GameDriver(GameCanvas game) {
        this.game = game;
    }

    /** Boots to the GameCanvas title screen (state 2), with music off. */
    static GameDriver start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        long end = System.currentTimeMillis() + 30000;
        while (current() == null || !(current() instanceof TitleCanvas)) {
            check(end, "TitleCanvas");
        }
        Canvas title = (Canvas) current();
        while (!(current() instanceof GameCanvas)) {
            press(title, SOFT_RIGHT);
            check(end, "GameCanvas");
        }
        GameDriver d = new GameDriver((GameCanvas) current());
        d.waitState(2, 20000);
        return d;
    }

    private static Displayable current() {
        return GameMIDlet.instance == null ? null : Display.getDisplay(GameMIDlet.instance).getCurrent();
    }

    private static void check(long end, String what) throws InterruptedException {
        if (System.currentTimeMillis() > end) {
            throw new AssertionError("no " + what);
        }
        Thread.sleep(100);
    }

    private static void press(Canvas c, int code) throws Exception {
        call(c, "keyPressed", code);
        Thread.sleep(250);
        call(c, "keyReleased", code);
        Thread.sleep(150);
    }

    private static void call(Canvas c, String name, int code) throws Exception {
        Method m;
        try {
            m = c.getClass().getDeclaredMethod(name, int.class);
        } catch (NoSuchMethodException e) { // TitleCanvas declares keyPressed only
            m = Canvas.class.getDeclaredMethod(name, int.class);
        }
        m.setAccessible(true);
        m.invoke(c, code);
    }

    /** Presses and releases each key in turn, a few frames apart. */
    GameDriver keys(int... codes) throws Exception {
        for (int code : codes) {
            press(game, code);
        }
        return this;
    }

    int num(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    Object get(String field) throws Exception {
        return field(field).get(game);
    }

    void set(String field, Object value) throws Exception {
        field(field).set(game, value);
    }

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Waits until state is s, failing after ms milliseconds. */
    GameDriver waitState(int s, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (num("state") != s) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + num("state") + " / " + num("subState") + ", expected " + s);
            }
            Thread.sleep(50);
        }
        return this;
    }
}
