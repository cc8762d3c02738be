/*
 * Drives one free game through its economy in a fixed order: the tax screen, a month of food use
 * and taxes, the effect of taxes on growth, house upgrades tied to a chapel, and the city rank.
 * NAME_ASCENDING runs the tests by their letter prefixes. Each test relies on the population,
 * stocks and hut left by the ones before, so none can run alone or out of order. Changes are made
 * on the game thread through Phone.onGame, and tests that change the rate put it back to 50 before
 * they end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EconomyTest {
    private static Building hut;

    @BeforeClass
    public static void freeGame() {
        Phone.start();
        Phone.freeGame();
        // Each entry packs a stock type above bit 16 and an amount below it, as the later reads
        // show: 5000 gold, then 2000 each of types 1 and 4.
        BuildTest.stocks(new int[] {5000, 1 << 16 | 2000, 4 << 16 | 2000});
        hut = BuildTest.connected(1);
    }

    private static int[] classZero() {
        return BuildTest.map().resourceTotals[0];
    }

    /**
     * Sets class 0's rate on the game thread and recomputes income and upkeep at once, without
     * waiting for a month to pass.
     */
    private static void tax(final int rate) {
        Phone.onGame(new Runnable() {
            public void run() {
                GameState.capacity[0] = rate;
                GameState.updateTotals();
            }
        });
    }

    @Test
    public void a_theTaxScreenHasASliderPerClassAndItsLeftSoftKeySetsTheRates() {
        Phone.press(Phone.STAR);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        MenuScreen screen = HG.topPanel();
        assertEquals(7, screen.style);
        assertEquals(1, screen.itemCount);
        // Two right steps leave 70 as the rate, and the left soft key applies it while closing the
        // panel.
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(70, GameState.capacity[0]);
        assertFalse(HG.hasPanel());
        assertEquals(1, HG.getMode());

        Phone.press(Phone.STAR);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT, 5);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("right soft leaves the rates", 70, GameState.capacity[0]);
        tax(50);
    }

    @Test
    public void b_aMonthUsesFoodGrowsTheHouseAndBooksTaxesLessUpkeep() {
        assertEquals("the first settlers move in", 1, classZero()[0]);
        assertEquals(12, classZero()[1]);
        // Runs at most six months, stopping early once three people live in the house.
        for (int i = 0; i < 6 && classZero()[0] < 3; i++) {
            int people = classZero()[0], food = BuildTest.stock(4), gold = BuildTest.stock(0);
            BuildTest.month();
            // Food falls by a tenth of the people, rounded up: 1 person uses 1, and 12 would use
            // (12 + 9) / 10 = 2.
            assertEquals(food - (people + 9) / 10, BuildTest.stock(4));
            assertEquals(gold + GameState.income - GameState.upkeep, BuildTest.stock(0));
        }
        assertTrue("the town grows", classZero()[0] >= 3);
    }

    @Test
    public void c_higherTaxesBringMoreIncomeButStopTheGrowth() {
        tax(50);
        int income = GameState.income;
        assertEquals(0, GameState.stateOf(0));
        tax(200);
        assertTrue(GameState.income > income);
        assertFalse(GameState.stateOf(0) == 0);
        int people = classZero()[0];
        BuildTest.month();
        assertFalse(classZero()[0] > people);
        tax(50);
    }

    @Test
    public void d_aHouseMovesUpWithItsGoodsAndChapelAndDownWithoutTheChapel() {
        BuildTest.stocks(new int[] {5 << 16 | 2000, 1 << 16 | 2000});
        Building chapel = BuildTest.connected(13);
        // Bit 13 of the house's supply marks the chapel that was just connected.
        assertTrue((hut.supply & 1 << 13) != 0);
        for (int i = 0; i < 20 && hut.level == 0; i++) {
            BuildTest.month();
        }
        assertEquals(1, hut.level);
        assertTrue(BuildTest.map().resourceTotals[1][0] > 0);
        assertEquals(20, BuildTest.map().resourceTotals[1][1]);

        // Command 5 at the chapel's packed position (x in the high half, y in the low half)
        // removes the chapel, and the next month drops the house back a level.
        BuildTest.command(5, chapel.posX << 16 | chapel.posY);
        BuildTest.month();
        assertEquals(0, hut.level);
        assertEquals(0, BuildTest.map().resourceTotals[1][1]);
    }

    @Test
    public void e_theCityRankRisesWithThePopulationAndOpensTheMarket() {
        assertFalse(TutorialScript.isLongFlagSet(56));
        Phone.onGame(new Runnable() {
            public void run() {
                // Setting both totals to 500 raises the theme by one per month, from 0 to 1 to 2.
                // Reaching 2 sets flag 56 and queues dialogs.
                BuildTest.map().resourceTotals[0][1] = 500;
                BuildTest.map().resourceTotals[0][0] = 500;
            }
        });
        BuildTest.month();
        assertEquals(1, BuildTest.map().theme);
        BuildTest.month();
        assertEquals(2, BuildTest.map().theme);
        assertTrue(TutorialScript.isLongFlagSet(56));
        assertTrue(MapController.hasDialogs());
    }
}
