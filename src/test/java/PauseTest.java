/*
 * Checks pausing and the codes typed on the pause screen. Hiding the canvas or pressing 0 puts
 * HG's state to 2 and stops HG.elapsed, another 0 resumes, and a full code typed during a pause
 * applies it and resumes. Keys go through Phone.tap, which waits by the wall clock, because
 * Phone.press waits for game frames that do not come while paused. The last test spends a demo
 * game and puts the old count back in the "demo" record store, even on failure.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PauseTest {

    /** Types the digits on the keypad. */
    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++)
            Phone.tap(digits.charAt(i));
    }

    /**
     * Expects a running game (state 0); the single 0 tap must leave it paused (state 2).
     */
    static void pause() {
        Phone.tap('0');
        assertEquals(2, Phone.state());
    }

    @Test
    public void hidingOrZeroPausesZeroResumesAndACheatResumes() throws Exception {
        MapTest.map();
        Object canvas = Phone.field(HG.class, null, "canvas");
        // hideNotify is protected on the lcdui Canvas, so it is reached by reflection.
        Method hide = canvas.getClass().getDeclaredMethod("hideNotify");
        hide.setAccessible(true);
        hide.invoke(canvas);
        // Gives the game's thread time to react to the hide before the state is read.
        Phone.sleep(200);
        assertEquals(2, Phone.state());
        int time = HG.elapsed;
        Phone.sleep(300);
        assertEquals(time, HG.elapsed); // the game stands still
        Phone.tap('0');
        assertEquals(0, Phone.state());
        assertTrue(HG.elapsed > time);

        pause();
        // Type 0 is read as gold here; the other resources carry their type in the upper 16 bits.
        int gold = EconomyManager.stockOfType(0);
        type("56886"); // LOTTO
        assertEquals(0, Phone.state());
        assertEquals(gold + 10000, EconomyManager.stockOfType(0));
    }

    @Test
    public void theCodeStartsAfreshOnEachPause() {
        MapTest.map();
        int gold = EconomyManager.stockOfType(0);
        pause();
        type("156886"); // a wrong digit before the code spoils it
        assertEquals(2, Phone.state());
        assertEquals(gold, EconomyManager.stockOfType(0));
        Phone.tap('0');
        pause(); // a new pause starts a new code
        type("56886");
        assertEquals(0, Phone.state());
        assertEquals(gold + 10000, EconomyManager.stockOfType(0));
    }

    @Test
    public void stockAndViewAllCheats() {
        MapTest.map();
        int[] before = new int[9];
        for (int r = 1; r < 9; r++)
            before[r] = EconomyManager.stockOfType(r << 16);
        pause();
        type("78625"); // STOCK
        assertEquals(0, Phone.state());
        for (int r = 1; r < 9; r++)
            assertEquals(Math.min(before[r] + 1000, EconomyManager.stockCap), EconomyManager.stockOfType(r << 16));

        GameState.getRegion(1).complete = false;
        pause();
        type("8439255"); // VIEWALL
        assertEquals(0, Phone.state());
        assertTrue(GameState.getRegion(1).complete);
    }

    @Test
    public void winnerEndsTheFreeGameAndUsesOneDemoGame() throws Exception {
        MapTest.map();
        int left = Settings.secondCount;
        try {
            pause();
            type("946637"); // WINNER
            assertTrue(FreeGameTest.waitMenu());
            assertEquals(0, HG.getMode());
            // A count already at 0 stays at 0.
            assertEquals(Math.max(left - 1, 0), Settings.secondCount);
        } finally {
            // give the demo game back, so that later runs still find the free game
            Settings.secondCount = left;
            RecordStore store = RecordStore.openRecordStore("demo", true);
            // Record 1 holds two bytes, firstCount then the second count.
            store.setRecord(1, new byte[] {(byte) Settings.firstCount, (byte) left}, 0, 2);
            store.closeRecordStore();
        }
    }
}
