import java.lang.reflect.Field;

import org.microemu.app.Headless;

/** Starts the game under MicroEmulator's Headless host and plays it with key presses, as a player would. */
final class Phone {
    /**
     * Key codes as the game receives them: negative codes for soft keys and navigation, and the
     * character codes of '*' and '#' for STAR and POUND.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int STAR = 42, POUND = 35;

    /** Starts HG (once per JVM) and skips the splash screens until the sound prompt (screen 24) is up. */
    static void start() {
        // HG.instance is set once the emulator runs HG, so a second start only skips screens.
        if (HG.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader", "HG"});
        }
        // At most 100 presses, after which the check below fails the test.
        for (int i = 0; i < 100 && screen() != 24; i++) {
            press(FIRE);
        }
        if (screen() != 24) {
            throw new AssertionError("the sound prompt did not come up");
        }
    }

    /** Starts the game and answers the sound prompt, which leads to the main menu (screen 13). */
    static void mainMenu() {
        start();
        press(FIRE);
        if (!waitScreen(13, 3000)) {
            throw new AssertionError("the main menu did not come up");
        }
    }

    /** Presses and releases a key, giving the game a few frames for each. */
    static void press(int keyCode) {
        // Each edge of the key is held for three frames, so the game loop sees both the press and
        // the release.
        HG.setTaskFlag(keyCode, true);
        frames(3);
        HG.setTaskFlag(keyCode, false);
        frames(3);
    }

    /** Presses and releases a key by the wall clock, for while the game clock stands still (paused). */
    static void tap(int keyCode) {
        HG.setTaskFlag(keyCode, true);
        sleep(120);
        HG.setTaskFlag(keyCode, false);
        sleep(120);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Waits until the game has run n more frames. */
    static void frames(int n) {
        // Each frame is counted as 30 units of HG.elapsed. The wall-clock deadline, 200 ms per
        // frame plus 2 s, lets frames return even while paused; for example, frames(3) gives up
        // after 2.6 s.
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
        // screenId is private and read by reflection.
        return top == null ? -1 : ((Integer) field(MenuScreen.class, top, "screenId")).intValue();
    }

    static int state() {
        return ((Integer) field(HG.class, null, "state")).intValue();
    }

    /** Moves the selection down until the entry with this label is selected. */
    static void select(String label) {
        // At most 30 presses of DOWN, then the entry counts as absent.
        for (int i = 0; i < 30 && !label.equals(label()); i++) {
            press(DOWN);
        }
        if (!label.equals(label())) {
            throw new AssertionError("no entry " + label);
        }
    }

    static String label() {
        Entity selected = HG.topPanel().getSelectedItem();
        // Entries that are not Items have no label, so select never stops on them.
        return selected instanceof Item ? ((Item) selected).text : null;
    }

    /** Sets a JAD property, as the suite's manifest gives it on a phone. */
    static void appProperty(String key, String value) {
        // The JAD is held in the emulator's private jad field.
        Object emulator = org.microemu.MIDletBridge.getMicroEmulator();
        ((java.util.jar.Manifest) field(org.microemu.app.Common.class, emulator, "jad")).getMainAttributes().putValue(key, value);
    }

    /** Waits up to the given time for the screen to come up. */
    static boolean waitScreen(int id, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (screen() != id && System.currentTimeMillis() < deadline) {
            sleep(10);
        }
        return screen() == id;
    }

    /** Waits up to the given time until no loading runs and HG is in the mode (1 a game on the map, 0 no game). */
    static boolean waitMode(int mode, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        // Also waits for the loader to clear, so the mode alone does not end the wait in the
        // middle of a load.
        while ((HG.getMode() != mode || field(HG.class, null, "loader") != null) && System.currentTimeMillis() < deadline) {
            sleep(10);
        }
        // Lets the new mode run a few frames before the result is read.
        frames(3);
        return HG.getMode() == mode && field(HG.class, null, "loader") == null;
    }

    /** Runs the code on the game's own thread, between two frames, and waits for it; its errors are thrown here. */
    static void onGame(final Runnable code) {
        // One-element arrays let the anonymous Runnable hand back its result and error to this
        // thread.
        final Throwable[] error = new Throwable[1];
        final boolean[] done = new boolean[1];
        javax.microedition.lcdui.Display.getDisplay(HG.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    code.run();
                } catch (Throwable t) {
                    error[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                try {
                    // The wait has a timeout and rechecks done under the lock, so a notify sent
                    // before the wait began is not lost.
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        if (error[0] != null) {
            throw new AssertionError(error[0]);
        }
    }

    /** Seeds the game's random numbers, so that the next map is the same on every run. */
    static void seed(long seed) {
        ((java.util.Random) field(GameUtil.class, null, "rnd")).setSeed(seed);
    }

    /** From the sound prompt, starts a free game with the default settings and reads past its opening dialogs. */
    static void freeGame() {
        // Sound prompt, main menu (13), screen 14, then screen 19 for the free game's settings.
        press(FIRE);
        waitScreen(13, 3000);
        press(FIRE);
        waitScreen(14, 3000);
        press(DOWN);
        press(FIRE);
        waitScreen(19, 3000);
        // the same map on every run: the tests place their buildings on it by search
        seed(2);
        press(FIRE);
        // Generating the map may take up to 20 s, and then up to 50 presses clear the opening
        // dialogs.
        long deadline = System.currentTimeMillis() + 20000;
        while ((HG.getMode() != 1 || field(HG.class, null, "loader") != null) && System.currentTimeMillis() < deadline) {
            sleep(10);
        }
        for (int i = 0; i < 50 && MapController.getCurrentDialog() != null; i++) {
            press(FIRE);
        }
        if (HG.getMode() != 1 || MapController.getCurrentDialog() != null) {
            throw new AssertionError("the free game did not start");
        }
    }

    /** Scrolls the view so that the map cursor stands on cell (x, y) of the region shown. */
    static void cursorTo(final int x, final int y) {
        onGame(new Runnable() {
            public void run() {
                TileMap map = GameState.getHome();
                // Cell (x, y) lies at screen point ((x + y) * 22, (y - x) * 11 - 11). Cell (2, 3)
                // gives (110, 0), and the camera centres on it.
                map.cameraX = (x + y) * 22 - GameUtil.screenWidth / 2;
                map.cameraY = (y - x) * 11 - 11 - GameUtil.screenHeight / 2;
            }
        });
        frames(2);
        onGame(new Runnable() {
            public void run() {
                TileMap map = GameState.getHome();
                // The cursor is worked out from the camera the game kept after those frames, so it
                // lands on the cell even if the camera was moved.
                MapController.cursorX = (x + y) * 22 - map.cameraX;
                MapController.cursorY = (y - x) * 11 - 11 - map.cameraY;
            }
        });
        frames(2);
    }

    /**
     * A null owner reads a static field. Any reflection failure fails the test.
     */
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
