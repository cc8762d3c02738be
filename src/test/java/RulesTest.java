/*
 * Exercises GameUtil's helpers directly: random numbers, text ids, line wrapping and save slots in
 * the record store. The game is started once for the class, so that GameUtil's state exists. Each
 * test then calls GameUtil directly and not through keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {

    @BeforeClass
    public static void device() {
        Phone.start();
    }

    @Test
    public void randomStaysInItsBoundsAndRangeIsInclusive() {
        // A bound of 0 gives 0 rather than an error.
        assertEquals(0, GameUtil.random(0));
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 300; i++) {
            int r = GameUtil.random(3);
            assertTrue(r >= 0 && r < 3);
            int n = GameUtil.randomRange(5, 7);
            assertTrue(n >= 5 && n <= 7);
            // Maps 5, 6, 7 to 0, 1, 2; seeing both 0 and 2 shows that the upper bound 7 is
            // reachable.
            seen[n - 5] = true;
        }
        assertTrue(seen[0] && seen[2]);
    }

    @Test
    public void textIdIsTableAndIndex() {
        assertEquals("Play", GameUtil.getText(210));
        // Bit 0x4000 does not change which text is found.
        assertEquals("Play", GameUtil.getText(210 | 0x4000));
        assertTrue(GameUtil.getText(65536).length() > 0);
        // Id 65535 yields the empty string.
        assertEquals("", GameUtil.getText(65535));
        int id = GameUtil.addText("Region X", true);
        // Added texts go to table 2, the high half of the id.
        assertEquals(2, id >>> 16);
        assertEquals("Region X", GameUtil.getText(id));
        // With true, the same text gives back its earlier id; with false it gets a new one.
        assertEquals(id, GameUtil.addText("Region X", true));
        assertTrue(id != GameUtil.addText("Region X", false));
    }

    @Test
    public void wrappedLinesFitTheWidth() {
        Font font = GameUtil.getFont(1);
        String text = "a settlement and economy strategy game\nAnotherverylongwordthatcannotfit";
        String[] lines = GameUtil.wrapText(text, font, 60);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 60);
            all.append(lines[i]);
        }
        assertTrue(lines.length > 3);
        // Only spaces and line breaks may be dropped, so the overlong word must be split, not
        // lost.
        assertEquals(text.replace(" ", "").replace("\n", ""), all.toString().replace(" ", ""));
    }

    @Test
    public void saveIsWrittenAndReadBackThroughTheRecordStore() throws Exception {
        DataOutputStream out = GameUtil.openSaveOutput(7);
        // A null array is written so that it reads back as null, not as an empty array.
        GameUtil.writeIntArray(out, null);
        GameUtil.writeIntArray(out, new int[] {3, -1, 70000});
        out.writeUTF("end");
        GameUtil.endSave();
        assertTrue(GameUtil.hasSaveSlot(7));
        DataInputStream in = GameUtil.openSaveInput(7);
        assertNull(GameUtil.readIntArray(in));
        assertArrayEquals(new int[] {3, -1, 70000}, GameUtil.readIntArray(in));
        assertEquals("end", in.readUTF());
        GameUtil.clearSave(7);
        assertFalse(GameUtil.hasSaveSlot(7));
        // A cleared slot still opens, as an empty stream.
        assertEquals(0, GameUtil.openSaveInput(7).available());
    }
}
