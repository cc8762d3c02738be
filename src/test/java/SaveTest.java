import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {

    @BeforeClass
    public static void menu() {
        Phone.mainMenu();
    }

    static void skipIntro() {
        Phone.press(Phone.RIGHT_SOFT);
        for (int i = 0; i < 20 && MapController.getCurrentDialog() != null; i++) {
            Phone.press(Phone.FIRE);
        }
    }

    // the in-game menu (right soft on the map), its item at the index
    static void gameMenu(int item) {
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitScreen(23, 2000));
        Phone.press(Phone.DOWN, item);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(0, 10000));
    }

    // from the main menu: Play, its entry at the index, then the first entry of the screen that opens
    static void play(int entry, int screen) {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, entry);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(screen, 2000));
        Phone.press(Phone.FIRE);
        // Mode 1 means the chosen game is running on the map.
        assertTrue(Phone.waitMode(1, 10000));
    }

    static byte[] saved(int slot) {
        DataInputStream in = GameUtil.openSaveInput(slot);
        try {
            // Reads as many bytes as available() reports for the slot.
            byte[] data = new byte[in.available()];
            in.readFully(data);
            return data;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aSavedCampaignAndASavedFreeGameAreContinuedFromTheMenu() {
        HG.handleCommand(21, 1);
        assertTrue(Phone.waitMode(1, 10000));
        skipIntro();
        int regions = GameState.regionCount();
        int objective = EconomyManager.mode;
        // Item 2 saves and quits, storing the campaign in slot 2.
        gameMenu(2);
        assertTrue(GameUtil.hasSaveSlot(2));
        // Save and quit brings back the main menu of the start, More games in it
        assertTrue(Phone.waitScreen(13, 2000));
        assertEquals(24578, ((ActionItem) HG.topPanel().getItem(1)).command);
        // Continue, screen 15: the campaign comes back with the same regions and the same
        // objective step, and with no intro dialog.
        play(0, 15);
        assertEquals(1, GameState.slot);
        assertEquals(regions, GameState.regionCount());
        assertEquals(objective, EconomyManager.mode);
        assertNull(MapController.getCurrentDialog());

        gameMenu(3);
        play(1, 19);
        // A free game runs with slot -1.
        assertEquals(-1, GameState.slot);
        regions = GameState.regionCount();
        gameMenu(2);
        // The free game's save goes into slot 3.
        assertTrue(GameUtil.hasSaveSlot(3));
        play(1, 16);
        assertEquals(-1, GameState.slot);
        assertEquals(regions, GameState.regionCount());
        gameMenu(3);

        // a save cut short is not played: Continue comes back to its screen
        byte[] game = saved(3);
        // Slot 3 is rewritten without its last 4 bytes.
        GameUtil.beginSave(3);
        try {
            GameUtil.openSaveOutput(3).write(game, 0, game.length - 4);
            GameUtil.endSave();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(16, 2000));
        Phone.press(Phone.FIRE);
        // The short save fails to load, and the game returns to mode 0 on screen 16.
        assertTrue(Phone.waitMode(0, 10000));
        assertEquals(16, Phone.screen());
        GameUtil.clearSave(3);
    }

    @Test
    public void aGameLoadedBackSavesTheSameBytesAndQuittingWithoutSavingKeepsTheOldSave() throws Exception {
        // a map with a road that ends on the shore: that road's end and the coast beside it load back as they were saved
        Phone.seed(16);
        HG.handleCommand(21, 3);
        assertTrue(Phone.waitMode(1, 10000));
        skipIntro();
        // Sixty frames let the game move on from its starting state before it is saved.
        Phone.frames(60);
        HG.handleCommand(24, 0);
        assertTrue(Phone.waitMode(0, 10000));
        byte[] game = saved(2);
        // as Continue does it (no game runs at the menu)
        GameState.newGame();
        GameState.load(2);
        GameState.save(true);
        assertTrue(Phone.waitMode(0, 10000));
        // Loading and saving again gives the same bytes.
        assertArrayEquals(game, saved(2));

        HG.handleCommand(21, 4);
        assertTrue(Phone.waitMode(1, 10000));
        // a save the phone cannot store leaves the game running
        RecordStore store = (RecordStore) Phone.field(GameUtil.class, null, "store");
        // With the game's store closed, the save cannot be written.
        store.closeRecordStore();
        HG.handleCommand(24, 0);
        Phone.frames(10);
        assertEquals(1, HG.getMode());
        // Afterwards the store named "HG" is open again, and it is the same object the game holds.
        assertEquals(store, RecordStore.openRecordStore("HG", false));
        HG.handleCommand(23, 0);
        assertTrue(Phone.waitMode(0, 10000));
        // Quitting with command 23 leaves slot 2 with the bytes of the earlier save.
        assertArrayEquals(game, saved(2));

        // a level picked from the list over a saved campaign asks first, then drops the save
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(15, 2000));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(18, 2000));
        assertEquals(GameUtil.getText(208), Phone.label());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(1, 10000));
        // The new level runs with slot 0, and the campaign save in slot 2 is gone.
        assertEquals(0, GameState.slot);
        assertFalse(GameUtil.hasSaveSlot(2));
    }
}
