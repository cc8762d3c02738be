/*
 * Tests building in one free game started once for the whole class, so stocks, structures and
 * roads left by one test stay for the next. Game-state changes run on the game thread through
 * Phone.onGame, while key presses go through the emulated phone. The helpers find a free spot in
 * rings around the hall, work out the shortest road between the sides of two footprints, and build
 * a building already joined to the hall. The tests cover placing and paying, refusals, stopping
 * production, upgrading the hall, demolishing and clearing an area.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BuildTest {

    @BeforeClass
    public static void freeGame() {
        Phone.start();
        Phone.freeGame();
    }

    static TileMap map() {
        return GameState.getHome();
    }

    static int stock(int good) {
        // A stock key carries the good in its upper 16 bits. The packed arrays given to stocks use
        // the same layout with the amount in the low half: 1 << 16 | 50 is 50 of good 1, and a
        // bare 100 is 100 of good 0.
        return EconomyManager.stockOfType(good << 16);
    }

    static void stocks(final int[] packed) {
        Phone.onGame(new Runnable() {
            public void run() {
                EconomyManager.setStocks(packed);
            }
        });
    }

    static void command(final int command, final int arg) {
        Phone.onGame(new Runnable() {
            public void run() {
                HG.handleCommand(command, arg);
            }
        });
        // Four frames let the command take effect before the caller asserts.
        Phone.frames(4);
    }

    /** Runs the game on to the start of the next month. */
    static void month() {
        final int level = GameState.level;
        Phone.onGame(new Runnable() {
            public void run() {
                // Each level spans 9000 progress units, so progress set 90 short of the next
                // boundary ends the month within a few frames. The loop then waits up to 20 frames
                // for the level to change.
                GameState.progress = (level + 1) * 9000 - 90;
            }
        });
        for (int i = 0; i < 20 && GameState.level == level; i++) {
            Phone.frames(1);
        }
        Phone.frames(1);
    }

    /** The free cells along the sides of the building's footprint. */
    static java.util.Vector doors(Building b) {
        java.util.Vector v = new java.util.Vector();
        // Stats 10 and 11 are used as the footprint's width and height; the footprint spans
        // posX..posX+w-1 and posY-h+1..posY.
        int w = b.getStat(10), h = b.getStat(11);
        for (int x = b.posX - 1; x <= b.posX + w; x++) {
            for (int y = b.posY - h; y <= b.posY + 1; y++) {
                // The XOR keeps cells where exactly one holds: the column is outside the
                // footprint, or the row is just above or below it. For a 2x2 footprint at (10,10),
                // this keeps (9,9), (9,10), (12,9), (12,10), (10,8), (11,8), (10,11) and (11,11),
                // but drops the corners such as (9,8).
                if ((x < b.posX || x == b.posX + w) != (y == b.posY - h || y == b.posY + 1) && map().isWalkable(x, y)) {
                    v.addElement(new int[] {x, y});
                }
            }
        }
        return v;
    }

    /** The shortest road {x1, y1, x2, y2} from a side of the building to a side of the hall, or null. */
    static int[] road(Building b) {
        int[] best = null;
        java.util.Vector from = doors(b), to = doors(map().home);
        for (int i = from.size(); --i >= 0; ) {
            for (int j = to.size(); --j >= 0; ) {
                int[] f = (int[]) from.elementAt(i), t = (int[]) to.elementAt(j);
                // asked as road mode asks it (cursor to start): the path cache keeps the first asker's order
                Path p = Path.findPath(map(), t[0], t[1], f[0], f[1], 2);
                // Touching sides at the same cell count as length 1. A found path uses its own
                // length, and 999 marks a pair with no path. The length is kept as a fifth
                // element, after the four coordinates.
                int length = f[0] == t[0] && f[1] == t[1] ? 1 : p != null && p.hasPath() ? p.length : 999;
                if (length < 999 && (best == null || length < best[4])) {
                    best = new int[] {f[0], f[1], t[0], t[1], length};
                }
            }
        }
        return best;
    }

    /** The cell nearest the hall (at least r cells off) where a building of the type fits. */
    static int[] spot(final int type, final int r0) {
        // A one-element array lets the Runnable pass its result back from the game thread.
        final int[][] at = new int[1][];
        Phone.onGame(new Runnable() {
            public void run() {
                // A building of the type is created only so placeAt can test each cell. The search
                // walks rings of growing radius from r0 up to 13, and the first cell that fits
                // wins.
                Building b = Building.create(map(), type, 0, (byte) 0), hall = map().home;
                for (int r = r0; r < 14 && at[0] == null; r++) {
                    for (int dx = -r; dx <= r && at[0] == null; dx++) {
                        for (int dy = -r; dy <= r && at[0] == null; dy++) {
                            // Only cells whose larger offset equals r lie on ring r; for r = 3,
                            // that keeps the 24 border cells of the 7x7 square.
                            if (Math.max(Math.abs(dx), Math.abs(dy)) == r && b.placeAt(map(), hall.posX + dx, hall.posY + dy)) {
                                at[0] = new int[] {hall.posX + dx, hall.posY + dy};
                            }
                        }
                    }
                }
            }
        });
        return at[0];
    }

    /** Builds a building of the type near the hall with the build command and joins it to the hall by road. */
    static Building connected(final int type) {
        final int[] at = spot(type, 3);
        final Building[] b = new Building[1];
        Phone.onGame(new Runnable() {
            public void run() {
                HG.handleCommand(3, type);
                // The building is placed through MapController's placing object at the found spot,
                // and mode 1 is set afterwards, as the tests expect after an action.
                MapController.getPlacing().placeAt(map(), at[0], at[1]);
                MapController.handleKey(6);
                HG.setMode(1);
                b[0] = map().getStructureAt(at[0], at[1]);
                int[] r = road(b[0]);
                // When both sides meet at one cell, a one-cell straight path is laid; otherwise
                // the path runs from the building's side to the hall's side.
                map().applyPath(r[4] == 1 ? Path.straightPath(r[0], r[1], r[0], r[1]) : Path.findPath(map(), r[0], r[1], r[2], r[3], 2));
                map().markDirty(true, false);
            }
        });
        Phone.frames(3);
        // A building becomes active once it is joined by road, so this checks the road was laid.
        assertTrue(b[0].active);
        return b[0];
    }

    static boolean waitFor(int good, int above, int seconds) {
        // Polls every 100 ms, up to seconds * 10 times, until the stock exceeds the given amount.
        for (int i = 0; i < seconds * 10 && stock(good) <= above; i++) {
            Phone.sleep(100);
        }
        return stock(good) > above;
    }

    /** Puts the cursor on the building (on a cell where nothing stands in front of it) and opens its menu. */
    static void openMenuOf(Building b) {
        for (int i = 0; i < 16 && MapController.getSelectedBuilding() != b; i++) {
            // Tries 16 cells inside the footprint, using column i % 4 % width and row i / 4 %
            // height, and stops once the building is selected. For a 2x2 building, i = 5 gives
            // offsets (1, 1).
            Phone.cursorTo(b.posX + i % 4 % b.getStat(10), b.posY - i / 4 % b.getStat(11));
        }
        assertSame(b, MapController.getSelectedBuilding());
        Phone.press(Phone.FIRE);
        assertEquals(3, HG.getMode());
    }

    @Test
    public void aWoodcutterIsChosenPlacedPaidAndJoinedByRoadAndItsWoodIsCarriedHome() {
        int[] at = spot(5, 3);
        Phone.onGame(new Runnable() {
            public void run() {
                GameState.progress = GameState.level * 9000; // no month ends while paying
            }
        });
        int gold = stock(0), wood = stock(1);
        Phone.press(Phone.STAR);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // The menu keys must end in mode 4, the placing mode, before the cursor picks the cell.
        assertEquals(4, HG.getMode());
        Phone.cursorTo(at[0], at[1]);
        Phone.press(Phone.FIRE);
        final Building w = map().getStructureAt(at[0], at[1]);
        assertEquals(5, w.type);
        // Placing takes 100 gold at once, but the building stays inactive until a road reaches it.
        assertEquals(gold - 100, stock(0));
        assertFalse(w.active);

        final int[][] r = new int[1][];
        Phone.onGame(new Runnable() {
            public void run() {
                // The road is computed on the game thread before road mode is entered with keys.
                r[0] = road(w);
            }
        });
        Phone.press(Phone.STAR);
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        assertEquals(5, HG.getMode());
        Phone.cursorTo(r[0][0], r[0][1]);
        Phone.press(Phone.FIRE);
        Phone.cursorTo(r[0][2], r[0][3]);
        Phone.press(Phone.FIRE);
        assertEquals(1, HG.getMode());
        // Road cells get kind 192, the same kind roadsAround counts.
        assertEquals(192, map().objects[r[0][2]][r[0][3]].kind);
        Phone.frames(3);
        assertTrue(w.active);
        assertTrue("the carriers bring wood", waitFor(1, wood, 40));
    }

    @Test
    public void placingIsRefusedOnTakenCellsAndWithoutTheCostAndIsPaidOnce() {
        Building hall = map().home;
        int count = map().structures.size();
        // Command 3 with type 1 enters placing. A press on the hall's cell adds nothing and stays
        // in mode 4.
        command(3, 1);
        Phone.cursorTo(hall.posX, hall.posY);
        Phone.press(Phone.FIRE);
        assertEquals(count, map().structures.size());
        assertEquals(4, HG.getMode());

        int[] at = spot(1, 3);
        // With only 50 wood, the placing is refused and a panel opens; the next FIRE closes it.
        stocks(new int[] {1 << 16 | 50});
        Phone.cursorTo(at[0], at[1]);
        Phone.press(Phone.FIRE);
        assertEquals(count, map().structures.size());
        assertEquals(50, stock(1));
        assertTrue("not enough goods", HG.hasPanel());
        Phone.press(Phone.FIRE);

        // With 1000 wood, two presses on the same cell add one building and take 100 wood only
        // once.
        stocks(new int[] {1 << 16 | 1000});
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(count + 1, map().structures.size());
        assertEquals(900, stock(1));
        Building hut = map().getStructureAt(at[0], at[1]);
        // the origin object stands on the footprint's top corner, where drawing and hit test expect it
        assertEquals(112, map().objects[at[0]][at[1] - 1].kind);
        assertSame(hut, map().objects[at[0] + 1][at[1]].extra);
        // such an object with no building is drawn as its sprite alone
        MapObject bare = new MapObject();
        bare.kind = 112;
        bare.draw(javax.microedition.lcdui.Image.createImage(44, 44).getGraphics(), 22, 22);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, HG.getMode());
    }

    @Test
    public void stoppedProductionGivesNoWoodUntilItIsStartedAgain() {
        Building w = connected(5);
        openMenuOf(w);
        Phone.press(Phone.LEFT);
        assertEquals("Stop production", Phone.field(MapController.class, null, "textString"));
        Phone.press(Phone.FIRE);
        assertTrue(w.paused);
        assertFalse(w.active);
        // Waits up to 15 s for the wood the building holds to empty, then 12 s more to show that
        // no new wood appears.
        for (int i = 0; i < 150 && w.countOf(1 << 16) > 0; i++) {
            Phone.sleep(100);
        }
        Phone.sleep(12000);
        assertEquals(0, w.countOf(1 << 16));

        int wood = stock(1);
        // Positions are packed as posX << 16 | posY for building commands.
        command(8, w.posX << 16 | w.posY);
        assertTrue(w.active);
        assertTrue(waitFor(1, wood, 40));
        command(5, w.posX << 16 | w.posY); // no stock is left behind for the carriers of the next tests
    }

    @Test
    public void upgradeTakesTheNextLevelsCostAndRaisesTheLevel() {
        Building hall = map().home;
        // 100 gold does not cover the upgrade, so the level and stock stay unchanged; FIRE closes
        // the refusal.
        stocks(new int[] {100});
        command(6, hall.posX << 16 | hall.posY);
        assertEquals(0, hall.level);
        assertEquals(100, stock(0));
        Phone.press(Phone.FIRE);

        stocks(new int[] {1000});
        command(6, hall.posX << 16 | hall.posY);
        assertEquals(1, hall.level);
        // The upgrade took 200 gold, from 1000 down to 800.
        assertEquals(800, stock(0));
        assertEquals(4000, EconomyManager.stockCap);
        // the cost up to a level sums its levels: gold 200 + 100, wood 600
        assertArrayEquals(new int[] {300, 1 << 16 | 600}, TutorialScript.getRewardSummary(2, 1));
    }

    static int roadsAround(Building b) {
        int n = 0;
        // An 8x8 window from (posX-3, posY+3) to (posX+4, posY-4), the same corners the clear-area
        // test picks with the cursor.
        for (int x = b.posX - 3; x <= b.posX + 4; x++) {
            for (int y = b.posY - 4; y <= b.posY + 3; y++) {
                n += map().inBounds(x, y) && map().objects[x][y] != null && map().objects[x][y].kind == 192 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void demolishFreesTheCellsAndClearingAnAreaTakesRoadsButNoBuildings() {
        Building w = connected(5);
        command(5, w.posX << 16 | w.posY);
        assertFalse(map().structures.contains(w));
        for (int dx = 0; dx < 2; dx++) {
            for (int dy = 0; dy < 2; dy++) {
                // The check covers a 2x2 footprint, the size this test assumes for type 5.
                assertNull(map().objects[w.posX + dx][w.posY - dy]);
            }
        }

        Building farm = connected(8);
        assertTrue(roadsAround(farm) > 0);
        Phone.press(Phone.STAR);
        Phone.press(Phone.RIGHT, 3);
        Phone.press(Phone.FIRE);
        // The menu keys must end in mode 6, where two corner presses clear the area between them.
        assertEquals(6, HG.getMode());
        Phone.cursorTo(farm.posX - 3, farm.posY + 3);
        Phone.press(Phone.FIRE);
        Phone.cursorTo(farm.posX + 4, farm.posY - 4);
        Phone.press(Phone.FIRE);
        assertEquals(1, HG.getMode());
        assertTrue(map().structures.contains(farm));
        assertEquals(0, roadsAround(farm));
        command(5, farm.posX << 16 | farm.posY);
    }
}
