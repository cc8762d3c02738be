/*
 * Drives the emulated phone from the main menu into About and checks its texts, then opens the
 * More games list and visits an entry. A MicroEmulator message listener catches the text the
 * emulator reports when the game asks the platform to open the entry's link.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class AboutTest {

    /**
     * Set by the listener callback, which may arrive after the key press returns, so the test
     * polls it.
     */
    static String requested;

    static String text(int index) {
        return ((Item) HG.topPanel().getItem(index)).text;
    }

    // the about screen shows the year and the suite's version; "More games" browses the list
    // (state 10) and its visit asks the phone to open the entry's link
    @Test
    public void aboutThenMoreGamesVisit() {
        Phone.start();
        // The property is set before About is opened, so the version item reads it.
        Phone.appProperty("MIDlet-Version", "1.2.3");
        Phone.press(Phone.FIRE);
        Phone.select("About");
        Phone.press(Phone.FIRE);
        assertEquals(26, Phone.screen());
        assertEquals("(c) 2009", text(0));
        assertEquals("1.2.3", text(3));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(13, Phone.screen());

        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                requested = text;
            }
        });
        Phone.select("More games");
        Phone.press(Phone.FIRE);
        assertEquals(10, Phone.state());
        // Two left presses move the list to the entry whose link the assertion below expects.
        Phone.press(Phone.LEFT, 2);
        Phone.press(Phone.LEFT_SOFT);
        // Polls up to 100 times at 10 ms intervals for the request to arrive.
        for (int i = 0; i < 100 && requested == null; i++) {
            Phone.sleep(10);
        }
        assertTrue(requested, requested.endsWith(" http://localhost/games/2"));
        assertEquals(10, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.state());
        assertEquals(13, Phone.screen());
    }
}
