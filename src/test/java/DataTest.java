/*
 * Checks that the game's packed data loads completely and is consistent: the text, palette and
 * font tables; one sprite sheet per sprite entry, at the matching size; menu screen records read
 * exactly to their end; and the more-games property list. The device is started once for the
 * class. Each test then reads static GameUtil, MenuScreen and v state through reflection, so the
 * tests depend on those fields but not on each other.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataTest {

    @BeforeClass
    public static void device() {
        Phone.start();
    }

    @Test
    public void textsPaletteAndFontsLoad() {
        GameUtil.loadResource("/gt");
        GameUtil.loadResource("/c");
        GameUtil.loadResource("/f");
        // The three loads fill static tables that are read back by name. The texts table must hold
        // exactly two string arrays, and the second must not be empty.
        assertEquals(2, ((String[][]) Phone.field(GameUtil.class, null, "texts")).length);
        assertTrue(((String[][]) Phone.field(GameUtil.class, null, "texts"))[1].length > 0);
        assertTrue(((int[]) Phone.field(GameUtil.class, null, "palette")).length > 22);
        assertTrue(((Object[]) Phone.field(GameUtil.class, null, "fonts")).length > 2);
    }

    @Test
    public void everySpriteOfTheTableHasItsSheet() throws Exception {
        GameUtil.openResources();
        // Opening and then closing the resources leaves the static sprite table filled, which is
        // all this test reads.
        GameUtil.closeResources();
        int[][] sprites = (int[][]) Phone.field(GameUtil.class, null, "sprites");
        assertTrue(sprites.length > 121);
        for (int id = 0; id < sprites.length; id++) {
            assertNotNull("sprite " + id, sprites[id]);
            Image sheet = Image.createImage("/i" + id + ".png");
            // A sheet is a grid of frames: the frame width times spriteInfo column 2 across, and
            // the frame height times column 3 down. A 16-pixel frame with 4 in column 2 therefore
            // needs a 64-pixel-wide sheet.
            assertEquals("width of " + id, GameUtil.spriteWidth(id) * GameUtil.spriteInfo(id, 2), sheet.getWidth());
            assertEquals("height of " + id, GameUtil.spriteHeight(id) * GameUtil.spriteInfo(id, 3), sheet.getHeight());
        }
    }

    // every screen's records are read to their end, and every text they name exists
    @Test
    public void everyMenuScreenReadsWhole() throws Exception {
        java.lang.reflect.Field data = MenuScreen.class.getDeclaredField("screenData");
        data.setAccessible(true);
        // Clearing the cached array makes loadScreenData read the records again instead of keeping
        // an earlier copy.
        data.set(null, null);
        MenuScreen.loadScreenData();
        byte[][] screens = (byte[][]) data.get(null);
        assertTrue(screens.length > 26);
        Method loadItems = MenuScreen.class.getDeclaredMethod("loadItems", MenuScreen.class, DataInputStream.class);
        loadItems.setAccessible(true);
        for (int id = 0; id < screens.length; id++) {
            assertNotNull("screen " + id, screens[id]);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(screens[id]));
            // loadItems does not read the leading byte of each record, so it is skipped before the
            // call.
            in.readByte();
            MenuScreen screen = new MenuScreen();
            loadItems.invoke(null, screen, in);
            // Zero bytes left proves that loadItems consumed the record exactly, neither stopping
            // short nor running past it.
            assertEquals("screen " + id, 0, in.available());
            for (int i = 0; i < screen.itemCount; i++) {
                if (screen.getItem(i) instanceof Item) {
                    assertTrue("screen " + id + " item " + i, ((Item) screen.getItem(i)).text.length() > 0);
                }
            }
        }
    }

    @Test
    public void moreGamesListLinksStayOnThisMachine() {
        v list = new v();
        // loadProperties fills the table it is given, so a fresh one is set first.
        list.properties = new Hashtable();
        assertTrue(list.loadProperties());
        assertNotNull(list.getProperty("moregames.game.1.name"));
        Enumeration keys = list.properties.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.endsWith(".link") || key.endsWith(".url")) {
                assertTrue(key, list.getProperty(key).startsWith("http://localhost/"));
            }
        }
    }
}
