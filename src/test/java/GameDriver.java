import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator without a window, answers the music prompt and waits for
 * the GameCanvas that TitleCanvas hands over to, then presses keys and reads fields the way a
 * player's keys and the screen would show them. MicroEmulator loads the game's classes through
 * its own class loader (which lets them read their resources as on a phone), so the game is
 * reached by reflection only: the test's GameCanvas class is not the running one. One game a
 * JVM: surefire forks a JVM per test class.
 */
final class GameDriver {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    final Canvas game;
    final MIDlet midlet;

    private GameDriver(MIDlet midlet, Canvas game) {
        this.midlet = midlet;
        this.game = game;
    }

    /** Boots to the GameCanvas title screen (state 2), with music off. */
    static GameDriver start() throws Exception {
        return start(SOFT_RIGHT);
    }

    /** Boots to state 2, answering the music prompt with SOFT_LEFT (music on) or SOFT_RIGHT (off). */
    static GameDriver start(int answer) throws Exception {
        Headless.main(new String[] {"--rms", "memory", "GameMIDlet"});
        long end = System.currentTimeMillis() + 30000;
        while (current() == null || !current().getClass().getName().equals("TitleCanvas")) {
            check(end, "TitleCanvas");
        }
        Canvas title = (Canvas) current();
        while (!current().getClass().getName().equals("GameCanvas")) {
            press(title, answer);
            check(end, "GameCanvas");
        }
        GameDriver d = new GameDriver(MIDletBridge.getCurrentMIDlet(), (Canvas) current());
        d.waitState(2, 20000);
        return d;
    }

    private static Displayable current() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m == null || !m.getClass().getName().equals("GameMIDlet") ? null : Display.getDisplay(m).getCurrent();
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
        } catch (NoSuchMethodException inherited) { // TitleCanvas keeps Canvas's keyReleased
            m = Canvas.class.getDeclaredMethod(name, int.class);
        }
        m.setAccessible(true);
        m.invoke(c, code);
    }

    /** Calls one of the game's methods by name, with the given arguments (ints, booleans). */
    Object invoke(String name, Object... args) throws Exception {
        for (Method m : game.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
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
        return field(game.getClass(), field).get(game);
    }

    void set(String field, Object value) throws Exception {
        field(game.getClass(), field).set(game, value);
    }

    /** Reads a field of any of the game's objects (party, a sprite, a StateCopy ...). */
    static Object get(Object of, String field) throws Exception {
        return field(of.getClass(), field).get(of);
    }

    /** Reads a static field of another game class, such as DataManager or GameConfig. */
    Object staticField(String cls, String field) throws Exception {
        return field(game.getClass().getClassLoader().loadClass(cls), field).get(null);
    }

    private static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Puts the hero on a tile through the map-change screen (state 8), as an exit does. */
    GameDriver go(int map, int col, int row) throws Exception {
        set("targetMap", map);
        set("targetColumn", col);
        set("targetRow", row);
        set("state", (byte) 8);
        return waitState(4, 10000);
    }

    /** Adds an event, each step's conditions and actions as ED.dat holds them, to the map's list: the map starts it. */
    GameDriver scene(byte[][][] conditions, byte[][][] actions) throws Exception {
        Object scene = game.getClass().getClassLoader().loadClass("LevelData").newInstance();
        field(scene.getClass(), "conditions").set(scene, conditions);
        field(scene.getClass(), "actions").set(scene, actions);
        field(scene.getClass(), "talkTexts").set(scene, new String[0]);
        ((java.util.Vector) get("mapEvents")).addElement(scene);
        return this;
    }

    /** Accepts through an event (the opening, say) until the map takes keys. */
    GameDriver toMap() throws Exception {
        for (int i = 0; i < 30 && !(num("state") == 4 && (Boolean) get("mapReady")); i++) {
            keys(FIRE);
        }
        return this;
    }

    interface Steps {
        void run() throws Exception;
    }

    /** What was printed to System.err while the steps ran: MicroEmulator prints paint's exceptions there. */
    static String errors(Steps steps) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            steps.run();
        } finally {
            System.setErr(err);
        }
        return printed.toString();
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
