import javax.microedition.lcdui.Graphics;

// The in-game scene: runs the game each frame and draws the screen of the current mode.
// With no game running it shows the menu backdrop and brings the main menu back.
public final class Background {
    private Background() {
    }

    public static void update() {
        if (HG.getMode() == 0 || GameState.getHome() == null) {
            if (!HG.hasPanel())
                HG.openScreen();
            return;
        }
        GameState.tick();
        Canvas dialog = MapController.getCurrentDialog();
        if (dialog != null)
            dialog.update();
    }

    public static void paint(Graphics g) {
        int mode = HG.getMode();
        if (mode == 0 || GameState.getHome() == null) {
            MenuScreen.drawBackground(g, true);
            return;
        }
        switch (mode) {
        case 7:
            EconomyManager.paint(g);
            return;

        case 9:
            MapController.drawPanelGrid(g);
            return;

        case 10:
            MapController.drawSlider(g);
            return;
        }
        GameState.paint(g);
        boolean dialog = MapController.hasDialogs();
        if (!dialog && mode != 3 && mode != 11)
            MapController.drawCursor(g);
        MapController.drawHeader(g);
        if (dialog)
            return;
        switch (mode) {
        case 1:
            MapController.drawInfo(g);
            MapController.drawAlerts(g);
            break;

        case 3:
            MapController.drawMenu(g);
            break;

        case 11:
            MapController.drawCapacityBar(g);
            break;

        default:
            // placing a building, a road or clearing an area
            MapController.drawTextBox(g);
            MapController.drawSoftKey(g, 121, 1);
            MapController.drawCorner(g, 0);
            break;
        }
    }
}
