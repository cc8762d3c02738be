/*
 * Plays campaign levels and free games through HG commands and checks where each win or loss leads
 * and how it changes the Settings counts. The first test needs a fresh install: it checks the
 * intro dialogs, the open objective and a level list offering only level 0. The helpers read a
 * dialog's first item text through Phone.field reflection, start a level by command 21 and wait
 * for mode 1, and type a code word as task-flag presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the first test needs the game as first installed (no level played yet)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

    @BeforeClass
    public static void menu() {
        Phone.mainMenu();
    }

    static String dialogText() {
        Canvas dialog = MapController.getCurrentDialog();
        // With no dialog open, the text is null.
        MenuScreen panel = dialog == null ? null : (MenuScreen) Phone.field(Canvas.class, dialog, "screen");
        return panel == null ? null : ((Item) ((Object[]) Phone.field(MenuScreen.class, panel, "items"))[0]).text;
    }

    static void start(int level) {
        // Level -1 starts a free game, and its wins are counted in Settings.secondCount instead of
        // firstCount.
        HG.handleCommand(21, level);
        assertTrue(Phone.waitMode(1, 10000));
        assertEquals(level, GameState.slot);
    }

    // the digits of a code word, typed while paused ('0' pauses; the game clock stands still then)
    static void cheat(String digits) {
        digits = "0" + digits;
        for (int i = 0; i < digits.length(); i++) {
            // Each digit's flag is set and then cleared, with 100 ms around each change, so every
            // digit registers as a separate press.
            HG.setTaskFlag(digits.charAt(i), true);
            Phone.sleep(100);
            HG.setTaskFlag(digits.charAt(i), false);
            Phone.sleep(100);
        }
    }

    @Test
    public void playStartsTheFirstLevelWithItsIntroAndObjectiveThenTheLevelListOffersIt() {
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(14, 2000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(1, 10000));
        assertEquals(0, GameState.slot);
        assertEquals(GameUtil.getText(65577), dialogText());
        Phone.press(Phone.FIRE);
        assertEquals(GameUtil.getText(65578), dialogText());
        // right soft skips the rest of the story, not the advisor's lines
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(GameUtil.getText(65583), dialogText());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(GameUtil.getText(65583), dialogText());
        // Three presses pass the advisor's lines to the objective text, which is compared on its
        // first 10 characters only.
        Phone.press(Phone.FIRE, 3);
        assertEquals(GameUtil.getText(72).substring(0, 10), dialogText().substring(0, 10));
        Phone.press(Phone.FIRE);
        assertNull(MapController.getCurrentDialog());
        // One primary listener that is not done means the level's objective is still open.
        assertEquals(1, EconomyManager.primaryListeners.size());
        assertFalse(((GameEvent) EconomyManager.primaryListeners.elementAt(0)).isDone());
        HG.handleCommand(11, 0);
        assertTrue(dialogText().startsWith(GameUtil.getText(65557)));

        // Command 23 leaves the game for mode 0. Two presses then reach the level list, which
        // holds a single entry because only level 0 has been reached.
        HG.handleCommand(23, 0);
        assertTrue(Phone.waitMode(0, 5000));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(15, 2000));
        assertEquals(1, HG.topPanel().itemCount);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(1, 10000));
        assertEquals(0, GameState.slot);
    }

    @Test
    public void wonLevelLeadsToTheNextALostOneIsPlayedAgainTheLastOneEndsInTheMenu() {
        start(1);
        int wins = Settings.firstCount;
        cheat("946637");
        assertTrue(Phone.waitMode(1, 10000));
        assertEquals(2, GameState.slot);
        // A won campaign level lowers firstCount by one and starts the next slot.
        assertEquals(wins - 1, Settings.firstCount);
        cheat("56737");
        assertTrue(Phone.waitMode(1, 10000));
        assertEquals(2, GameState.slot);
        // A lost level restarts the same slot and leaves the count unchanged.
        assertEquals(wins - 1, Settings.firstCount);
        // Winning slot 6 returns to the menu instead of starting another level, and the count
        // stays where it was before this win.
        start(6);
        cheat("946637");
        assertTrue(Phone.waitMode(0, 10000));
        assertEquals(wins - 1, Settings.firstCount);
    }

    @Test
    public void wonOrLostFreeGameEndsInTheMenu() {
        start(-1);
        int wins = Settings.secondCount;
        cheat("946637");
        assertTrue(Phone.waitMode(0, 10000));
        assertEquals(wins - 1, Settings.secondCount);
        start(-1);
        cheat("56737");
        assertTrue(Phone.waitMode(0, 10000));
        // A lost free game also returns to the menu and leaves secondCount unchanged.
        assertEquals(wins - 1, Settings.secondCount);
    }
}
