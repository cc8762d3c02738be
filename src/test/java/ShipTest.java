import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Ships in one free game of three regions (home, a free one, a hostile one): train, settle, load, sail, attack. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShipTest {
    /**
     * The tests run in name order and share this one game. The settler ship from a sails in b, b's
     * free region is passed through in d, and c's army ship fights in e and f.
     */
    static TileMap home, free, enemy;
    static Building harbour;

    @BeforeClass
    public static void game() {
        play(1);
        home = GameState.getRegion(0);
        free = GameState.getRegion(1);
        enemy = GameState.getRegion(2);
        Phone.onGame(new Runnable() {
            public void run() {
                // The harbour (type 3) is built on the game thread, so no frame runs while it is
                // half placed.
                harbour = Building.create(home, 3, 0, (byte) 0);
                home.performAction(harbour);
            }
        });
    }

    /** Starts a free game of three regions, the last one hostile of the given kind, and shows the home region. */
    static void play(int hostile) {
        Phone.start();
        // Save byte 9 is set to 3 regions and byte 13 to the hostile kind before the game is made.
        // Both are then set to 2 and 1 and written.
        HG.setSaveByte(9, 3);
        HG.setSaveByte(13, hostile);
        Phone.freeGame();
        HG.setSaveByte(9, 2);
        HG.setSaveByte(13, 1);
        HG.writeSave();
    }

    static void run(final int command, final int arg) {
        // Runs on the game thread so that the command does not race a frame.
        Phone.onGame(new Runnable() {
            public void run() {
                HG.handleCommand(command, arg);
            }
        });
    }

    static void stock(final int gold, final int wood, final int stone) {
        Phone.onGame(new Runnable() {
            public void run() {
                // Each stock id carries its type in the high 16 bits and its amount in the low 16.
                // For example, wood (1) with 500 gives 1 << 16 | 500 = 66036, so amounts must stay
                // under 65536.
                EconomyManager.setStocks(new int[] {gold, 1 << 16 | wood, 3 << 16 | stone});
            }
        });
    }

    static void show(final TileMap region) {
        Phone.onGame(new Runnable() {
            public void run() {
                GameState.setHome(region);
            }
        });
    }

    /** Puts the map cursor on the node and presses fire: the node's radial menu opens. */
    static void open(final Node node) {
        // the cursor's cell is its column / 22, cut toward 0: left of the map's edge it aims one cell further left
        final int x = node.posX < 0 ? node.posX - 1 : node.posX;
        // Retries up to 10 times, because the cursor's cell is only known after a frame.
        for (int i = 0; i < 10 && (MapController.cursorTileX != node.posX || MapController.cursorTileY != node.posY); i++) {
            Phone.onGame(new Runnable() {
                public void run() {
                    // The same projection as in Phone.cursorTo, with the adjusted column.
                    MapController.cursorX = (x + node.posY) * 22 - node.map.cameraX;
                    MapController.cursorY = (node.posY - x) * 11 - 11 - node.map.cameraY;
                }
            });
            Phone.frames(2);
        }
        Phone.press(Phone.FIRE);
        // Mode 3 is the radial menu, opened on this node.
        assertEquals(3, HG.getMode());
        assertTrue(MapController.isSelected(node));
    }

    /** Opens the ship's or building's cargo slider, moves it up by the presses and confirms. */
    static void slide(Node node, int presses) {
        open(node);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // RIGHT picks the cargo entry, and mode 11 is the slider.
        assertEquals(11, HG.getMode());
        Phone.press(Phone.RIGHT, presses);
        Phone.press(Phone.FIRE);
    }

    static boolean until(Node node, int troops, int frames) {
        // Polls in steps of 10 frames. frames is a cap, not an exact count.
        for (int i = 0; i < frames && node.troops != troops; i += 10) {
            Phone.frames(10);
        }
        return node.troops == troops;
    }

    static Unit ship(int kind, int owner) {
        Vector all = TileMap.getAllUnits();
        // Searches from the end backwards, so the last unit added of that kind and owner is the
        // one returned.
        for (int i = all.size(); --i >= 0; ) {
            Unit u = (Unit) all.elementAt(i);
            if (u.kind == kind && u.owner == owner) {
                return u;
            }
        }
        return null;
    }

    static void sail(Unit ship, int frames) {
        // Done when the ship is in the region it was routed to and idle, checked every 20 frames.
        for (int i = 0; i < frames && (ship.map != ship.pendingRoute || !ship.isIdle()); i += 20) {
            Phone.frames(20);
        }
    }

    @Test
    public void a_trainingRefusedWhenStockIsShortThenPaidOnce() {
        // foreign ships at all five berths by the harbour: no room, nothing paid
        Vector berths = (Vector) Phone.field(TileMap.class, home, "occupants");
        Unit[] moored = new Unit[5];
        for (int slot = 0; slot < 5; slot++) {
            moored[slot] = new Unit((byte) 1, (byte) 1);
            // The x offsets are +1, -1, +3, -3 and +5 for slots 0 to 4, all 3 rows below the
            // harbour. Slot 2 gives (2 / 2 * 2 + 1) * 1 = +3.
            moored[slot].startX = harbour.posX + (slot / 2 * 2 + 1) * ((slot & 1) == 0 ? 1 : -1);
            moored[slot].startY = harbour.posY + 3;
            berths.addElement(moored[slot]);
        }
        stock(2000, 2000, 0);
        run(9, 0);
        // With every berth taken, no gold is paid and no ship is made.
        assertEquals(2000, EconomyManager.stockOfType(0));
        assertNull(ship(0, 0));
        for (int slot = 0; slot < 5; slot++) {
            berths.removeElement(moored[slot]);
        }

        stock(400, 500, 0);
        // 400 gold and 500 wood do not cover an army ship. A message with text 125 comes up, and
        // nothing is built.
        run(9, 1);
        assertNull(ship(1, 0));
        assertTrue(HG.hasPanel());
        assertEquals(GameUtil.getText(125), ((Item) HG.topPanel().getItem(0)).text);
        Phone.press(Phone.FIRE);
        assertTrue(!HG.hasPanel());
        run(9, 0);
        Unit settler = ship(0, 0);
        assertNotNull(settler);
        assertEquals(home, settler.map);
        assertEquals(harbour.posY + 3, settler.posY);
        // The settler ship costs 200 gold and 500 wood, so 400 becomes 200 and 500 becomes 0.
        assertEquals(200, EconomyManager.stockOfType(0));
        assertEquals(0, EconomyManager.stockOfType(1 << 16));
        stock(2000, 2000, 0);
        run(9, 0); // the harbour's one berth is taken
        assertEquals(2000, EconomyManager.stockOfType(0));
        // The only unit is still the first settler ship.
        assertEquals(1, TileMap.getAllUnits().size());
    }

    @Test
    public void b_settlerShipFoundsATownInTheFreeRegion() {
        // an enemy ship sent to the free region finds no hall to dock at
        final Unit raider = new Unit((byte) 1, (byte) 2);
        Phone.onGame(new Runnable() {
            public void run() {
                // moveTo runs on the game thread. The raider is never added to the units.
                raider.moveTo(free);
            }
        });
        assertTrue(!TileMap.getAllUnits().contains(raider));
        Unit settler = ship(0, 0);
        open(settler);
        Phone.press(Phone.LEFT); // the only destination of a settler: the free region
        Phone.press(Phone.FIRE);
        assertEquals(free, settler.pendingRoute);
        // Sails for up to 1500 frames.
        sail(settler, 1500);
        assertEquals(0, free.era);
        assertNotNull(free.home);
        // The free region gets a hall in era 0, owned by player 0.
        assertEquals(0, free.home.owner);
        Phone.frames(60);
        assertNull(ship(0, 0)); // the settlers went ashore
    }

    @Test
    public void c_armyShipLoadsUpToItsCapacityAndUnloads() {
        stock(2000, 2000, 2000);
        run(9, 1);
        Unit army = ship(1, 0);
        assertNotNull(army);
        // The army ship costs 500 gold, so 2000 becomes 1500.
        assertEquals(1500, EconomyManager.stockOfType(0));
        // That makes 6 troops ashore. Asking for six with a capacity of four leaves 2 ashore.
        home.home.troops = 3;
        harbour.troops = 3;
        slide(army, 6); // six troops ashore, room for four
        assertTrue(until(army, 4, 600));
        assertEquals(2, home.home.troops + harbour.troops);
        open(army);
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE); // command 15: unload
        assertEquals(0, army.troops);
        // Waits until no troop move toward either building is left.
        for (int i = 0; i < 600 && home.countEffectsFor(home.home, 0) + home.countEffectsFor(harbour, 0) > 0; i += 10) {
            Phone.frames(10);
        }
        assertEquals(6, home.home.troops + harbour.troops);
        // troops sent along a move that has not set off yet join it, all of them
        Phone.onGame(new Runnable() {
            public void run() {
                // Both moves are queued inside one onGame call, so no frame sends the first before
                // the second joins it: 1 + 3 gives 4.
                home.queueEffect(home.home.posX, home.home.posY, harbour.posX, harbour.posY, 1, 0);
                home.queueEffect(home.home.posX, home.home.posY, harbour.posX, harbour.posY, 3, 0);
                assertEquals(4, home.countEffectsFor(harbour, 0));
            }
        });
    }

    @Test
    public void d_emptyArmyShipAsksBeforeSailingToTheEnemy() {
        Unit army = ship(1, 0);
        open(army);
        Phone.press(Phone.LEFT, 2); // the free region (now ours), then the hostile one
        Phone.press(Phone.FIRE);
        assertTrue(HG.hasPanel());
        assertEquals(GameUtil.getText(155), ((Item) HG.topPanel().getItem(0)).text);
        // Declining keeps the ship at home and idle.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.frames(20);
        assertEquals(home, army.pendingRoute);
        assertTrue(army.isIdle());
        Phone.press(Phone.RIGHT_SOFT); // closes the ship's menu
        assertEquals(1, HG.getMode());
    }

    @Test
    public void e_loadedArmyShipTakesTheEnemyHall() {
        Unit army = ship(1, 0);
        // Four of the six troops at home go aboard.
        slide(army, 4);
        assertTrue(until(army, 4, 600));
        open(army);
        Phone.press(Phone.LEFT, 2);
        Phone.press(Phone.FIRE);
        assertTrue(!HG.hasPanel());
        sail(army, 1500);
        assertEquals(enemy, army.map);
        show(enemy);
        Building hall = enemy.home;
        int defenders = hall.troops;
        // The attack can only win against fewer than four defenders.
        assertTrue(defenders < 4);
        // The slider on the enemy hall sends the ship's four troops.
        slide(hall, 4);
        for (int i = 0; i < 100 && hall.owner != 0; i++) {
            Phone.frames(10);
        }
        assertEquals(0, hall.owner);
        // What is left of the four after the fight holds the hall.
        assertTrue(hall.troops > 0 && hall.troops <= 4);
        assertNull(hall.economy);
    }

    @Test
    public void f_armyShipOffTheMapsEdgeUnloadsToo() {
        for (int i = 0; i < 10 && MapController.getCurrentDialog() != null; i++) {
            Phone.press(Phone.FIRE); // the message of the victory
        }
        Unit army = ship(1, 0);
        Building hall = enemy.home;
        assertTrue(army.posX < 0); // docked on a sea cell off the edge
        int troops = hall.troops;
        // One troop moves from the hall to the ship, so unloading it brings the hall back to its
        // old count.
        slide(army, 1);
        assertTrue(until(army, 1, 600));
        open(army);
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE); // command 15: unload
        assertEquals(0, army.troops);
        assertTrue(until(hall, troops, 600));
    }
}
