/*
 * Covers the sound prompt and the options screen, reading the settings as save bytes 0, 4, 5 and
 * 6. The test first writes the layout defaults so its expected bytes don't depend on earlier runs.
 * The record it writes to slot 0 is cleared after the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.AfterClass;
import org.junit.Test;

public class OptionsTest {

    static String bytes(int... index) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < index.length; i++) {
            s.append(HG.getSaveByte(index[i])).append(' ');
        }
        // The trailing space is trimmed so the result can be compared with a plain string.
        return s.toString().trim();
    }

    // sound prompt "No" silences both volumes; the options screen (music, sounds, mute, vibration)
    // keeps its changes with OK and the record in slot 0, and drops them with Cancel
    @Test
    public void soundPromptThenOptionsCancelAndOk() throws Exception {
        Phone.start();
        byte[] defaults = MenuScreen.createLayoutParams();
        for (int i = 0; i < defaults.length; i++) {
            HG.setSaveByte(i, defaults[i]);
        }
        Phone.select("No");
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScreen(13, 3000));
        assertEquals("0 0 0 1", bytes(0, 4, 5, 6));
        assertFalse(GameUtil.hasSound());

        Phone.select("Options");
        Phone.press(Phone.FIRE);
        assertEquals(25, Phone.screen());
        // Each right step adds 10 to byte 4, so two steps give 20.
        Phone.press(Phone.RIGHT, 2);
        Phone.select("Mute");
        Phone.press(Phone.FIRE);
        Phone.select("Vibration");
        Phone.press(Phone.FIRE);
        assertEquals("1 20 0 0", bytes(0, 4, 5, 6));
        // Cancel restores all four bytes to the values they had before the screen opened.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(13, Phone.screen());
        assertEquals("0 0 0 1", bytes(0, 4, 5, 6));

        Phone.select("Options");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.select("Mute");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(13, Phone.screen());
        DataInputStream in = GameUtil.openSaveInput(0);
        // The record starts with its length, 15, followed by the 15 setting bytes: mute is 1, and
        // byte 4 is 10 after one right step.
        assertEquals(15, in.readByte());
        byte[] stored = new byte[15];
        in.readFully(stored);
        assertEquals("1 10", stored[0] + " " + stored[4]);
        assertFalse(GameUtil.hasSound());

        // "Yes" at the sound prompt unmutes, and brings the music back when both volumes are silent
        HG.handleCommand(41, -1);
        assertEquals("0 10", bytes(0, 4));
        assertTrue(GameUtil.hasSound());
        HG.setSaveByte(4, 0);
        // When byte 4 is zero, Yes sets it to 100.
        HG.handleCommand(41, -1);
        assertEquals(100, HG.getSaveByte(4));
    }

    @AfterClass
    public static void defaults() {
        GameUtil.clearSave(0);
    }
}
