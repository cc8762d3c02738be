import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FreeGameTest {

    /** From wherever the game stands, back to the main menu (screen 13). */
    static void toMainMenu() {
        // With no instance, the app is started and one fire leads on to the menu.
        if (HG.instance == null) {
            Phone.start();
            Phone.press(Phone.FIRE);
        } else if (GameState.getHome() != null) {
            // '0' toggles the pause, so in state 2 the game is resumed before the soft key.
            if (Phone.state() == 2)
                Phone.tap('0');
            Phone.press(Phone.RIGHT_SOFT);
            assertTrue(Phone.waitScreen(23, 3000));
            Phone.press(Phone.DOWN, 3);
            Phone.press(Phone.FIRE); // quit without saving
        }
        assertTrue(waitMenu());
    }

    static boolean waitMenu() {
        return Phone.waitScreen(13, 8000);
    }

    /** Opens the free-game set-up (screen 19) from the main menu. */
    static void openSetUp() {
        toMainMenu();
        Phone.press(Phone.FIRE); // Play
        assertTrue(Phone.waitScreen(14, 3000));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Free game
        // Screen 16 shows only when a free game is saved. The short 300 ms wait keeps the usual
        // case quick.
        if (Phone.waitScreen(16, 300)) { // a saved free game: start a new one
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
        }
        assertTrue(Phone.waitScreen(19, 3000));
    }

    /** Starts a free game with the set-up bytes 9-13 (regions, map size, picks, stock, hostile region). */
    static void play(int regions, int size, int picks, int stock, int hostile) {
        openSetUp();
        int[] set = {regions, size, picks, stock, hostile};
        for (int i = 0; i < 5; i++)
            HG.setSaveByte(9 + i, set[i]);
        Phone.press(Phone.FIRE); // Start
        waitMap();
    }

    /** Waits for the map of a started game (mode 1, state 0), then puts the stored set-up back to its defaults. */
    static void waitMap() {
        // Polls every 20 ms for up to 20 s. The asserts that follow report which condition never
        // came true.
        long deadline = System.currentTimeMillis() + 20000;
        while (!(GameState.getHome() != null && HG.getMode() == 1 && Phone.state() == 0)
                && System.currentTimeMillis() < deadline)
            Phone.sleep(20);
        assertEquals(1, HG.getMode());
        assertEquals(0, Phone.state());
        // The default set-up bytes are written back and saved, so a later set-up does not inherit
        // these.
        byte[] defaults = MenuScreen.createLayoutParams();
        for (int i = 9; i < 14; i++)
            HG.setSaveByte(i, defaults[i]);
        HG.writeSave();
    }

    /** Draws the game screen of the current mode; a failure in the drawing code is thrown here. */
    static void paint() {
        // Draws onto an off-screen image the size of the screen.
        Background.paint(Image.createImage(GameUtil.screenWidth, GameUtil.screenHeight).getGraphics());
    }

    @Test
    public void setUpByKeysThenStartBringsUpTheMap() {
        openSetUp();
        // DOWN 3 here and UP 3 later bring the selection back to the Start entry.
        Phone.press(Phone.DOWN, 3); // the "3" of the region count
        Phone.press(Phone.FIRE);
        assertEquals(3, HG.getSaveByte(9));
        Phone.press(Phone.UP, 3);
        Phone.press(Phone.FIRE); // Start: command 36
        waitMap();
        assertEquals(-1, GameState.slot);
        assertEquals(3, GameState.regionCount());
        assertTrue(GameState.getHome() == GameState.getRegion(0));
        Building hall = (Building) GameState.getHome().home;
        assertEquals(0, hall.type);
        assertEquals(0, hall.owner);
        assertEquals(0, GameState.getHome().era);
        paint();
    }

    @Test
    public void setUpBytesShapeRegionsMapSizeGoodsAndEnemy() {
        play(4, 0, 0, 0, 0);
        assertEquals(4, GameState.regionCount());
        for (int i = 0; i < 4; i++) {
            TileMap region = GameState.getRegion(i);
            assertTrue(region.width >= 18 && region.width <= 20 && region.height >= 18 && region.height <= 20);
            assertTrue(region.era != 2);
            // the first four regions take the corners of the world map
            assertEquals((i & 1) * 2, region.homeX);
            assertEquals((i >> 1) * 2, region.homeY);
        }
        // each of the four picked resources (bits 3, 6, 7, 8) goes to picks = byte 11 + 1 regions
        for (int bit = 0; bit < 9; bit++) {
            int owners = 0;
            for (int i = 0; i < 4; i++)
                if ((GameState.getRegion(i).flags & 1 << bit) != 0)
                    owners++;
            // 0x1c8 sets bits 3, 6, 7 and 8. With picks byte 0, each of these goes to one region,
            // while every other bit goes to all four.
            assertEquals((0x1c8 & 1 << bit) != 0 ? 1 : 4, owners);
        }
        assertEquals(500, EconomyManager.stockOfType(0));

        // Stock byte 0 gives 500 gold and byte 2 gives 2000. Size byte 2 gives 30 to 32 cells a
        // side.
        play(3, 2, 3, 2, 2);
        assertEquals(3, GameState.regionCount());
        TileMap enemy = GameState.getRegion(2);
        assertTrue(enemy.width >= 30 && enemy.width <= 32);
        assertEquals(2, enemy.era);
        // 511 sets all nine bits.
        assertEquals(511, enemy.flags);
        // the hostile region takes no part in the picks: both others hold every picked resource
        assertEquals(511, GameState.getRegion(0).flags);
        assertEquals(511, GameState.getRegion(1).flags);
        assertEquals(2000, EconomyManager.stockOfType(0));

        // one region: no hostile region is made, so the only region gets its flags and the picks
        play(1, 1, 1, 1, 2);
        assertEquals(1, GameState.regionCount());
        assertEquals(511, GameState.getRegion(0).flags);
    }
}
