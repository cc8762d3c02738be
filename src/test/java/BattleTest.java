import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles and the enemy's moves in a free game with a hostile region; the enemy is driven through its own AI calls. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * These fields carry over between tests, and each test builds on the state the one before it
     * left, so the a_ to e_ name order matters.
     */
    static TileMap home, enemy;
    static Building first, second; // two of the hostile region's troop buildings (its hall, garrisons)
    static Vector forts;

    @BeforeClass
    public static void game() {
        ShipTest.play(1);
        home = GameState.getRegion(0);
        enemy = GameState.getRegion(2);
        forts = enemy.getStructuresOfType(2);
        first = (Building) forts.elementAt(0);
        // At least two troop buildings are needed, or elementAt(1) throws.
        second = (Building) forts.elementAt(1);
    }

    /** Troops of a faction arrive at a node, as at the end of a troop move: Node.receive. */
    static void attack(final Node node, final int defenders, final int troops, final int faction) {
        // The node is changed and the troops arrive on the game thread, so the test never writes
        // game state beside the running loop.
        Phone.onGame(new Runnable() {
            public void run() {
                node.troops = defenders;
                node.receive(troops, faction);
            }
        });
        // A battle is under way while node.economy is non-null. The loop gives it up to 3000
        // frames to end.
        assertNotNull(node.economy);
        for (int i = 0; i < 300 && node.economy != null; i++) {
            Phone.frames(10);
        }
        assertNull(node.economy);
    }

    static void cheat(String digits) {
        // Capped at 50 presses so a dialog that never closes cannot hang the test.
        for (int i = 0; i < 50 && MapController.getCurrentDialog() != null; i++) {
            Phone.press(Phone.FIRE); // reads past the battle reports
        }
        ShipTest.show(home); // the cheats act on the region in view
        Phone.press('0');
        for (int i = 0; i < digits.length(); i++) {
            Phone.tap(digits.charAt(i));
        }
        Phone.frames(3);
        assertEquals(0, Phone.state());
    }

    /** Waits until no battle runs at the node and no troops are on their way to it. */
    static void settle(Node node) {
        for (int i = 0; i < 300 && (node.economy != null || node.map.countEffectsFor(node, 2) > 0); i++) {
            Phone.frames(10);
        }
        assertNull(node.economy);
    }

    @Test
    public void a_enemyShipSailsWhenItsTroopsReachTheThresholdAndLands() {
        Phone.onGame(new Runnable() {
            public void run() {
                // Every troop building gets 4 troops, so the enemy's total is exactly the
                // threshold set below.
                for (int i = forts.size(); --i >= 0; ) {
                    ((Node) forts.elementAt(i)).troops = 4;
                }
                home.home.troops = 20;
                // The first argument equals the enemy's whole garrison, so a transfer goes out.
                // The ship carries 6, as checked below.
                EconomyManager.setThreshold(4 * forts.size(), 6);
                EconomyManager.dispatchTransfer(enemy);
            }
        });
        Unit carrier = ShipTest.ship(1, 2);
        assertNotNull(carrier);
        assertEquals(6, carrier.troops);
        assertEquals(home, carrier.pendingRoute);
        assertTrue(enemy.countOwned(2) < 4 * forts.size());
        ShipTest.sail(carrier, 1500);
        assertEquals(0, carrier.troops); // landed on the hall
        settle(home.home);
        // 20 defenders outlast the 6 landed troops, so the hall stays ours.
        assertEquals(0, home.home.owner);
        assertEquals(0, home.era);
    }

    @Test
    public void b_battleOutcomeFollowsTheTroopCounts() {
        attack(first, 1, 5, 0); // a lone defender falls at every blow
        assertEquals(0, first.owner);
        assertEquals(5, first.troops);
        assertEquals(2, enemy.era); // the enemy still holds troop buildings
        // 1 attacker against 40 defenders: the node keeps its owner and most of its troops.
        attack(second, 40, 1, 0);
        assertEquals(2, second.owner);
        assertTrue(second.troops > 30);
    }

    @Test
    public void c_takingTheLastEnemyTroopBuildingTakesTheRegion() {
        // Starts at 1 because the first troop building already fell in b_.
        for (int i = 1; i < forts.size(); i++) {
            assertEquals(2, enemy.era);
            attack((Node) forts.elementAt(i), 0, 2, 0);
            assertEquals(0, ((Node) forts.elementAt(i)).owner);
        }
        assertEquals(0, enemy.era);
        for (int i = 0; i < enemy.structures.size(); i++) {
            assertEquals(0, ((Building) enemy.structures.elementAt(i)).owner);
        }
    }

    @Test
    public void d_piratesLandOnTheHallAndTheirEmptyShipIsSunk() {
        // The ship from a_ may still be found, so the pirates must be a different ship.
        Unit carrier = ShipTest.ship(1, 2);
        cheat("74728372469"); // PIRATESAHOY
        Unit pirates = ShipTest.ship(1, 2);
        assertTrue(pirates != carrier);
        assertEquals(4, pirates.troops);
        ShipTest.sail(pirates, 1500);
        assertEquals(home, pirates.map);
        assertEquals(0, pirates.troops);
        settle(home.home);
        assertEquals(0, home.home.owner);
        // With its troops landed, the pirate ship is taken by a single attacker, then it leaves
        // the unit list within 60 frames.
        attack(pirates, 0, 1, 0);
        assertEquals(0, pirates.owner);
        Phone.frames(60);
        assertTrue(!TileMap.getAllUnits().contains(pirates));
    }

    @Test
    public void e_invasionCheatRaisesAnEnemyTownAtHome() {
        int before = home.getStructuresOfType(2).size();
        Building own = home.home;
        cheat("46827466"); // INVASION
        assertTrue(home.getStructuresOfType(2).size() > before);
        assertEquals(0, own.owner);
        assertEquals(0, home.era); // our hall still holds troops here
    }
}
