import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests run in name order, splash then starts then stops, each relying on the screen the last one
 * left, so a rename can reorder them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void splashAndLoadingLeadToTheSoundPromptThenTheMainMenu() {
        Phone.start();
        assertTrue(HG.ready);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(13, 3000));
    }

    // with the demo spent the Play screen has no entries: its keys start nothing, and Back leads out
    @Test
    public void startsNoGameFromAnEmptiedPlayScreen() {
        int first = Settings.firstCount, second = Settings.secondCount;
        Settings.firstCount = Settings.secondCount = 0;
        Phone.select("Play");
        Phone.press(Phone.FIRE);
        assertEquals(0, HG.topPanel().itemCount);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.FIRE);
        assertEquals(14, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(13, Phone.screen());
        // Restored so later tests see the original counts.
        Settings.firstCount = first;
        Settings.secondCount = second;
    }

    // runs after the start test, from the main menu it left
    @Test
    public void stopsWithExitFromTheMainMenu() {
        Phone.select("Exit");
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.field(HG.class, null, "started"));
        int elapsed = HG.elapsed;
        // An unchanged HG.elapsed after 300 ms shows nothing still ticks after Exit.
        Phone.sleep(300);
        assertEquals(elapsed, HG.elapsed);
    }
}
