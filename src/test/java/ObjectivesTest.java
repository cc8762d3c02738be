/*
 * Plays through the objectives, alerts and tips of scripted levels, starting from the main menu.
 * start loads a level with command 21 and clears its intro dialogs; dialogLines reads the text
 * items of the open dialog; pause toggles the game's pause with the '0' key. The tests check the
 * colouring of the objectives list, how the alert key behaves with and without a blinking alert,
 * that a tip appears only once, that building the tutorial's house advances its mode, and the
 * measure each GameEvent kind uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class ObjectivesTest {

    @BeforeClass
    public static void menu() {
        Phone.mainMenu();
    }

    // starts a level and skips its intro
    static void start(int level) {
        HG.handleCommand(21, level);
        // The map may take up to ten seconds to appear. The right soft key then skips the intro,
        // and fire clears up to 20 queued dialogs.
        assertTrue(Phone.waitMode(1, 10000));
        Phone.press(Phone.RIGHT_SOFT);
        for (int i = 0; i < 20 && MapController.getCurrentDialog() != null; i++) {
            Phone.press(Phone.FIRE);
        }
        assertNull(MapController.getCurrentDialog());
    }

    static Item[] dialogLines() {
        MenuScreen panel = (MenuScreen) Phone.field(Canvas.class, MapController.getCurrentDialog(), "screen");
        Object[] items = (Object[]) Phone.field(MenuScreen.class, panel, "items");
        // Only the first itemCount entries are copied, so the result's length equals the number of
        // lines.
        Item[] lines = new Item[panel.itemCount];
        System.arraycopy(items, 0, lines, 0, lines.length);
        return lines;
    }

    // '0' pauses and resumes the game
    static void pause() {
        HG.setTaskFlag('0', true);
        // Each sleep gives the running game thread time to see the key go down and then up. One
        // call pauses the game and the next resumes it.
        Phone.sleep(100);
        HG.setTaskFlag('0', false);
        Phone.sleep(100);
    }

    static Alert activeAlert() {
        return (Alert) Phone.field(MapController.class, null, "activeAlert");
    }

    @Test
    public void objectivesAlertsAndTipsOfALevel() {
        start(1);
        // objectives: the required ones in black, the optional ones grey
        HG.handleCommand(11, 0);
        Item[] lines = dialogLines();
        assertEquals(7, lines.length);
        assertEquals(0, lines[0].color);
        assertEquals(0x707070, lines[6].color);
        Phone.press(Phone.FIRE);
        assertNull(MapController.getCurrentDialog());

        // a building in danger raises an alert; its key (left soft) pans to the blinking alert's building,
        // with none blinking it lists them. The game runs on meanwhile (buildings stop and start and raise
        // alerts of their own), so the key's handler is called straight after the setting up.
        ((Building) GameState.getHome().home).setStatus(1);
        // Calling setStatus(1) on the hall raises an alert at once, with text 137.
        Alert blinking = activeAlert();
        assertEquals(GameUtil.getText(137), blinking.text);
        MapController.openAlertList();
        Canvas pan = MapController.getCurrentDialog();
        assertTrue(blinking.entities.contains(Phone.field(Canvas.class, pan, "target")));
        // The pan dialog runs for at most 100 frames and closes when the camera reaches its
        // target.
        for (int i = 0; i < 100 && MapController.getCurrentDialog() != null; i++) {
            Phone.frames(1);
        }
        assertEquals(pan.targetX, GameState.getHome().cameraX);
        try {
            java.lang.reflect.Field active = MapController.class.getDeclaredField("activeAlert");
            active.setAccessible(true);
            // With no active alert, the same key lists every alert instead of panning.
            active.set(null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        MapController.openAlertList();
        assertEquals(7, HG.topPanel().style);
        Vector alerts = (Vector) Phone.field(MapController.class, null, "alerts");
        assertEquals(alerts.size(), HG.topPanel().itemCount);
        // Fire on an entry closes the list (style 7) and opens a pan dialog for that alert.
        Phone.press(Phone.FIRE);
        assertTrue(HG.topPanel() == null || HG.topPanel().style != 7);
        assertNotNull(MapController.getCurrentDialog());

        // a tip comes once
        while (MapController.getCurrentDialog() != null) {
            MapController.nextDialog();
        }
        TutorialScript.triggerAdvice(5);
        assertEquals(GameUtil.getText(101), dialogLines()[0].text);
        MapController.nextDialog();
        // Triggering tip 5 a second time queues nothing, because it was already shown.
        TutorialScript.triggerAdvice(5);
        assertNull(MapController.getCurrentDialog());
    }

    @Test
    public void buildingTheAskedHouseMovesTheTutorialOn() {
        start(0);
        assertEquals(1, EconomyManager.mode);
        // Command 3 with argument 1 starts placing the tutorial's house, and the dialogs it raises
        // are cleared before placing.
        HG.handleCommand(3, 1);
        while (MapController.getCurrentDialog() != null) {
            Phone.press(Phone.FIRE);
        }
        // a free spot for the house, then fire as on the cursor
        Action house = (Action) Phone.field(MapController.class, null, "placing");
        TileMap home = GameState.getHome();
        // Cells are tried in row order, with cell i at (i % width, i / width); on a 20-wide map, i
        // = 45 is (5, 2). The loop stops at the first cell placeAt accepts.
        for (int i = 0; i < home.width * home.height && !house.placeAt(home, i % home.width, i / home.width); i++) {
        }
        Phone.press(Phone.FIRE);
        // The game thread advances the tutorial, so the test waits up to 100 frames for mode 2.
        for (int i = 0; i < 100 && EconomyManager.mode == 1; i++) {
            Phone.frames(1);
        }
        assertEquals(2, EconomyManager.mode);
        assertFalse(((GameEvent) EconomyManager.primaryListeners.elementAt(0)).isDone());
    }

    @Test
    public void eachKindOfObjectiveIsMetByItsOwnMeasure() {
        start(1);
        pause();
        assertEquals(2, Phone.state());
        TileMap home = GameState.getHome();
        int people = home.totalPopulation();
        // Kind 12288 is met only when the population is above its target, so matching the current
        // count is not enough.
        assertTrue(new GameEvent(12288, 0, 0, people - 1, null).isDone());
        assertFalse(new GameEvent(12288, 0, 0, people, null).isDone());
        int gold = EconomyManager.stockOfType(0);
        // Kind 16384 is met as soon as gold reaches the target exactly.
        assertTrue(new GameEvent(16384, 0, 0, gold, null).isDone());
        assertFalse(new GameEvent(16384, 0, 0, gold + 1, null).isDone());
        assertTrue(new GameEvent(4096, 0, 0, ((Building) home.home).type, null).isDone());
        assertTrue(new GameEvent(40960, 0, home, 0).isDone());
        assertFalse(new GameEvent(40960, 0, GameState.getRegion(1), 0).isDone());
        // Kind 24576 compares the region's theme with the target: it is met when they are equal,
        // but not when the target is one higher.
        assertTrue(new GameEvent(24576, 0, home, home.theme).isDone());
        assertFalse(new GameEvent(24576, 0, home, home.theme + 1).isDone());
        // earnings count from the objective on
        GameEvent earn = new GameEvent(32768, 0, 0, 5, null);
        EconomyManager.secondaryListeners.addElement(earn);
        // Only gold added after the listener is registered counts: 3 falls short of 5, and 3 + 2
        // meets it.
        EconomyManager.addToStock(3);
        assertFalse(earn.isDone());
        EconomyManager.addToStock(2);
        assertTrue(earn.isDone());
        // The second pause resumes the game for the tests that follow.
        pause();
    }
}
