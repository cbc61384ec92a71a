/*
 * Drives the game for tests. start launches the headless emulator with in-memory record stores and
 * GameMIDlet on the system class loader, then keeps the canvas and the display access used for key
 * events. The key helpers post presses through that display, and waitFor polls the game state
 * every 5 ms for up to 30 s, so tests react to what the game did rather than to fixed delays. get
 * and set reach private and static fields by reflection, searching superclasses.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts GameMIDlet in MicroEmulator's headless host on its own thread (each test class runs in
 * its own JVM), presses keys on its canvas and waits on the game's own state.
 */
public class GameHarness {
    static GameCanvas canvas;
    static DisplayAccess keypad;
    static Thread host;

    static void start(String... extra) {
        // Four fixed options, then any extra ones, then the MIDlet class last: five slots plus the
        // extras.
        String[] args = new String[5 + extra.length];
        System.arraycopy(new String[] {"--rms", "memory", "--appclassloader", "system"}, 0, args, 0, 4);
        System.arraycopy(extra, 0, args, 4, extra.length);
        args[args.length - 1] = "GameMIDlet";
        host = new Thread(() -> org.microemu.app.Headless.main(args));
        // A daemon thread, so the emulator does not keep the test JVM alive.
        host.setDaemon(true);
        host.start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet, "the MIDlet");
        canvas = ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).canvas;
        // The display access is taken only once the title menu is up.
        waitFor(() -> res().menuState == 3, "the title menu");
        keypad = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static GameUi res() {
        return (GameUi) get(canvas, "res");
    }

    // Keys go through the display's event queue, as the phone's keypad sends them, so they keep
    // their order with the repaints.
    static void down(int key) {
        keypad.keyPressed(key);
    }

    static void up(int key) {
        keypad.keyReleased(key);
    }

    // Held past one tick, as the world and battles read the key once a tick.
    static void press(int key) {
        down(key);
        sleep(120);
        up(key);
    }

    // Holds a key for a while: the leader walks a tile a tick until something stops it.
    static void hold(int key, int millis) {
        down(key);
        sleep(millis);
        up(key);
        sleep(100);
    }

    // Waits for menuState s (a panel until painted: paint pages its text), then presses keys.
    static void on(int s, int... keys) {
        waitFor(() -> res().menuState == s, "menuState " + s);
        if (s == 2) {
            // Reset first, so a paint from before this call cannot satisfy the wait.
            res().textEnd = -1;
            waitFor(() -> res().textEnd >= 0, "the panel painted");
        }
        for (int k : keys) {
            press(k);
        }
    }

    // A world key, pressed two ticks after the player walks again (or a closing panel clears it).
    static void walk(int k, BooleanSupplier until) {
        waitFor(() -> (int) get(canvas, "phase") == 3 && res().menuState == 0, "the player walking");
        int f = GameCanvas.frameCounter;
        // Waits until the counter passes f + 1, two ticks after walking resumed.
        waitFor(() -> GameCanvas.frameCounter > f + 1, "two ticks");
        down(k);
        waitFor(until, "the key's effect");
        up(k);
    }

    static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(5);
        }
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            Field f = field(target, name);
            // A Class target means a static field, read with a null instance.
            return f.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // Walks up the superclasses so inherited fields are found, and rethrows once there
                // is no superclass left.
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }
}
