import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {

    /** A free game of two regions (the second hostile) on the map, started once per class. */
    static TileMap map() {
        // The running game is reused when it already has two regions.
        if (GameState.getHome() == null || GameState.regionCount() != 2)
            FreeGameTest.play(2, 1, 1, 1, 1);
        assertEquals(1, HG.getMode());
        // Region 0 is made home again, since a test may have left region 1 as home.
        GameState.setHome(GameState.getRegion(0));
        return GameState.getHome();
    }

    static int field(String name) {
        return ((Integer) Phone.field(MapController.class, null, name)).intValue();
    }

    /**
     * The key is held for the given number of frames, then 10 more frames let the motion settle.
     */
    static void hold(int key, int frames) {
        HG.setTaskFlag(key, true);
        Phone.frames(frames);
        HG.setTaskFlag(key, false);
        Phone.frames(10);
    }

    /**
     * Action numbers of the four directions, each followed by a space, so " 4 " cannot match 14 or
     * 40.
     */
    static String menu() {
        ContextMenuItem[][] menu = (ContextMenuItem[][]) Phone.field(MapController.class, null, "menu");
        StringBuffer s = new StringBuffer();
        for (int d = 0; d < 4; d++)
            for (int i = 0; i < menu[d].length; i++)
                s.append(menu[d][i].action).append(' ');
        return s.toString();
    }

    @Test
    public void cursorCameraMenusRegionsAndWorldMap() {
        TileMap home = map();
        int cameraX = home.cameraX;
        hold(Phone.RIGHT, 60); // the cursor runs to the right edge, then the camera follows it
        // The cursor stops 2 pixels short of the right edge.
        assertEquals(GameUtil.screenWidth - 2, MapController.cursorX);
        assertTrue(home.cameraX > cameraX);

        Phone.press(Phone.STAR); // the radial build menu
        assertEquals(3, HG.getMode());
        assertEquals(0, field("menuKind"));
        assertTrue(menu().indexOf(" 4 ") >= 0); // build road
        FreeGameTest.paint();
        Phone.press(Phone.STAR);
        assertEquals(1, HG.getMode());

        Phone.press(Phone.POUND); // far from the capital: the camera flies back to it first
        Phone.frames(20);
        assertTrue(GameState.getHome() == GameState.getRegion(0));
        Phone.press(Phone.POUND);
        assertTrue(GameState.getHome() == GameState.getRegion(1));
        Phone.press(Phone.POUND);
        assertTrue(GameState.getHome() == GameState.getRegion(0));

        Phone.press(Phone.STAR);
        Phone.press(Phone.DOWN); // the world map entry
        Phone.press(Phone.FIRE);
        assertEquals(7, HG.getMode());
        FreeGameTest.paint();
        Phone.press(Phone.RIGHT); // the arrows pick the city to the right
        assertTrue(Phone.field(EconomyManager.class, null, "selectedCityRef") == GameState.getRegion(1));
        Phone.press(Phone.FIRE); // and fire goes there
        assertEquals(1, HG.getMode());
        assertTrue(GameState.getHome() == GameState.getRegion(1));
    }

    @Test
    public void fireOpensTheContextMenuOfTheCell() {
        TileMap home = map();
        Building hall = (Building) home.home;
        // These '0' taps come in pairs, so each test leaves the game running.
        Phone.tap('0'); // paused: the game thread keeps off the cursor
        MapController.resetMotion();
        // Cell (x, y) draws at screen x (x + y)·22 and y (y − x)·11, a diamond 44 wide and 22
        // high. The cursor goes 11 above the draw point, which is the diamond's centre. For
        // example, cell (7, 9) draws at (352, 22).
        home.cameraX = (hall.posX + hall.posY) * 22 - GameUtil.screenWidth / 2;
        home.cameraY = (hall.posY - hall.posX) * 11 - GameUtil.screenHeight / 2;
        MapController.clampToBounds();
        MapController.cursorX = (hall.posX + hall.posY) * 22 - home.cameraX;
        MapController.cursorY = (hall.posY - hall.posX) * 11 - 11 - home.cameraY;
        MapController.updateMotion();
        Phone.tap('0');
        assertTrue(MapController.getSelectedBuilding() == hall);
        FreeGameTest.paint(); // with the hall's goods and storage
        Phone.press(Phone.FIRE);
        assertEquals(3, HG.getMode());
        assertEquals(1, field("menuKind")); // the building's own entries
        assertTrue(menu().indexOf("12 ") >= 0); // the hall sets the taxes
        FreeGameTest.paint();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, HG.getMode());
    }

    @Test
    public void theCursorPointIsInTheCellWhoseDiamondHoldsIt() {
        TileMap home = map();
        Phone.tap('0');
        MapController.resetMotion();
        int cursorX = MapController.cursorX, cursorY = MapController.cursorY;
        // offsets from a cell's draw point (the bottom corner of its diamond) and the cell they fall in
        int[][] points = {{0, -11, 0, 0}, {-20, -11, 0, 0}, {20, -11, 0, 0}, {0, -20, 0, 0}, {0, -2, 0, 0},
                {-24, -11, -1, -1}, {0, -24, 1, -1}, {24, -11, 1, 1}};
        for (int i = 0; i < points.length; i++) {
            int x = 7, y = 9;
            home.cameraX = (x + y) * 22 + points[i][0] - cursorX;
            home.cameraY = (y - x) * 11 + points[i][1] - cursorY;
            MapController.updateMotion();
            assertEquals(x + points[i][2], MapController.cursorTileX);
            assertEquals(y + points[i][3], MapController.cursorTileY);
        }
        // The camera is clamped so it is not left outside the map for later tests.
        MapController.clampToBounds();
        Phone.tap('0');
    }

    @Test
    public void theCameraStaysInsideTheMapsOutline() {
        TileMap home = map();
        Phone.tap('0');
        int[][] corners = {{field("leftX"), field("leftY")}, {field("rightX"), field("rightY")},
                {field("topX"), field("topY")}, {field("bottomX"), field("bottomY")}};
        // The midpoint between the corners lies inside the outline, so clamping must leave it
        // unchanged.
        int centreX = (corners[0][0] + corners[1][0]) / 2, centreY = (corners[2][1] + corners[3][1]) / 2;
        home.cameraX = centreX;
        home.cameraY = centreY;
        MapController.clampToBounds();
        assertEquals(centreX, home.cameraX);
        assertEquals(centreY, home.cameraY);
        // far beyond an edge the view is pulled back to that corner
        int[][] far = {{-9999, centreY}, {9999, centreY}, {centreX, -9999}, {centreX, 9999}};
        for (int i = 0; i < 4; i++) {
            home.cameraX = far[i][0];
            home.cameraY = far[i][1];
            MapController.clampToBounds();
            // A tolerance of one pixel allows for rounding at the corners.
            assertTrue(Math.abs(home.cameraX - corners[i][0]) <= 1);
            assertTrue(Math.abs(home.cameraY - corners[i][1]) <= 1);
        }
        Phone.tap('0');
        // 200 frames are enough to reach the left corner, and the 20 frames after it show the view
        // no longer moves.
        hold(Phone.LEFT, 200); // the cursor pushes the view left until the left corner holds it
        assertEquals(0, MapController.cursorX);
        assertEquals(corners[0][0], home.cameraX);
        hold(Phone.LEFT, 20);
        assertEquals(corners[0][0], home.cameraX);
    }
}
