import java.lang.reflect.Field;

import org.microemu.app.Headless;

/** Starts the game under MicroEmulator's Headless host and plays it with key presses, as a player would. */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int STAR = 42, POUND = 35;

    /** Starts HG (once per JVM) and skips the splash screens until the sound prompt (screen 24) is up. */
    static void start() {
        if (HG.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader", "HG"});
        }
        for (int i = 0; i < 100 && screen() != 24; i++) {
            press(FIRE);
        }
        if (screen() != 24) {
            throw new AssertionError("the sound prompt did not come up");
        }
    }

    /** Presses and releases a key, giving the game a few frames for each. */
    static void press(int keyCode) {
        HG.setTaskFlag(keyCode, true);
        frames(3);
        HG.setTaskFlag(keyCode, false);
        frames(3);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Waits until the game has run n more frames. */
    static void frames(int n) {
        int until = HG.elapsed + 30 * n;
        long deadline = System.currentTimeMillis() + 200L * n + 2000;
        while (HG.elapsed < until && System.currentTimeMillis() < deadline) {
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The id of the menu screen on top, or -1 with none. */
    static int screen() {
        MenuScreen top = HG.topPanel();
        return top == null ? -1 : ((Integer) field(MenuScreen.class, top, "screenId")).intValue();
    }

    static int state() {
        return ((Integer) field(HG.class, null, "state")).intValue();
    }

    /** Waits up to the given time for the screen to come up. */
    static boolean waitScreen(int id, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (screen() != id && System.currentTimeMillis() < deadline) {
            sleep(10);
        }
        return screen() == id;
    }

    static Object field(Class type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
