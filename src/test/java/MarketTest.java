/*
 * Trades goods for gold at the market of a free game, using the same keys a player uses. The class
 * starts one game and sets flag 56 so the market is open. Before each test, openMarket resets the
 * stocks and opens the goods list (mode 9); fire then opens a slider (mode 10), and fire again
 * completes the trade. step calls the menu input handler directly on the game thread, so a test
 * moves the slider by an exact number of steps rather than depending on key timing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MarketTest {

    @BeforeClass
    public static void freeGame() {
        Phone.start();
        Phone.freeGame();
        Phone.onGame(new Runnable() {
            public void run() {
                TutorialScript.setFlagState(56, true); // the market opens at city rank 2
            }
        });
    }

    @Before
    public void openMarket() {
        // Command 12289 runs before the stocks are reset. The stock list then gives 1000 gold, 600
        // wood (type 1) and none of type 8.
        BuildTest.command(12289, 0);
        BuildTest.stocks(new int[] {1000, 1 << 16 | 600, 8 << 16});
        Phone.press(Phone.STAR);
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        assertEquals(9, HG.getMode());
    }

    private static int slider() {
        return ((Integer) Phone.field(MapController.class, null, "sliderValue")).intValue();
    }

    /** One step of the slider, as one frame of a held arrow key gives it. */
    private static void step(final int action, int times) {
        for (int i = 0; i < times; i++) {
            Phone.onGame(new Runnable() {
                public void run() {
                    // Action 4 moves the slider up and action 3 moves it down, as the tests below
                    // show.
                    MapController.handleMenuInput(action, false);
                }
            });
        }
    }

    @Test
    public void woodIsBoughtAndSoldForGold() {
        assertEquals("Wood", Phone.field(MapController.class, null, "textString"));
        Phone.press(Phone.FIRE);
        assertEquals(10, HG.getMode());
        assertEquals(600, slider());
        Phone.press(Phone.RIGHT);
        int bought = slider() - 600;
        assertTrue(bought > 0);
        Phone.press(Phone.FIRE);
        assertEquals(9, HG.getMode());
        assertEquals(600 + bought, BuildTest.stock(1));
        // Buying costs 20 gold per 100 units, rounded down, so 100 units bought take 20 gold.
        assertEquals(1000 - bought * 20 / 100, BuildTest.stock(0));

        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        int sold = 600 + bought - slider();
        Phone.press(Phone.FIRE);
        assertEquals(600 + bought - sold, BuildTest.stock(1));
        // Selling returns only 2 gold per 100 units.
        assertEquals(1000 - bought * 20 / 100 + sold * 2 / 100, BuildTest.stock(0));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, HG.getMode());
    }

    @Test
    public void buyingCostsMoreThanSellingGives() {
        Phone.press(Phone.FIRE);
        step(4, 1);
        Phone.press(Phone.FIRE);
        assertEquals(980, BuildTest.stock(0));
        Phone.press(Phone.FIRE);
        step(3, 1);
        Phone.press(Phone.FIRE);
        assertEquals(600, BuildTest.stock(1));
        // One step bought 100 wood for 20 gold, and selling it back returned 2, so gold ends at
        // 1000 - 20 + 2 = 982.
        assertEquals("a round trip loses the difference", 982, BuildTest.stock(0));
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void theSliderStopsAtWhatTheGoldPaysForAndAtTheStorageRoom() {
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.RIGHT);
        assertEquals("Silk", Phone.field(MapController.class, null, "textString"));
        Phone.press(Phone.FIRE);
        step(4, 5);
        // Five steps up stop where the 1000 gold runs out, at 250 silk, so silk costs 4 gold a
        // unit. Buying 100 then leaves 600 gold.
        assertEquals("all the gold buys 250", 250, slider());
        step(3, 1);
        assertEquals("a step back rounds down to whole units", 100, slider());
        Phone.press(Phone.FIRE);
        assertEquals(600, BuildTest.stock(0));
        assertEquals(100, BuildTest.stock(8));
        Phone.press(Phone.RIGHT_SOFT);

        openMarket();
        Phone.press(Phone.FIRE);
        step(4, 30);
        // With gold to spare, thirty steps stop at the storage cap.
        assertEquals(EconomyManager.stockCap, slider());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back leaves the slider without a trade", 9, HG.getMode());
        assertEquals(600, BuildTest.stock(1));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, HG.getMode());
    }
}
