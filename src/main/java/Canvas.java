// A story or message dialog: lines of text beside a portrait, and a camera move to a building or ship.
// MapController shows the queued dialogs one after another; the game keeps running under them.
public final class Canvas {
    // portrait sprite drawn at the corner of the panel, -1 for none
    public int kind = -1;
    // 10 and 20 run a script step when the dialog starts; MAX_VALUE wins the level and MIN_VALUE loses it when it ends
    public int code;
    // region to show, or null for the one on screen
    public TileMap region;
    // time of the camera move in ms
    public int duration = 1000;
    // camera position the dialog moves to
    public int targetX;
    public int targetY;
    // bits 0-1 backdrop (0 the map, 1 menu scene, 2 story scene), bit 4 skippable
    private int flags;
    private MenuScreen screen;
    private Node target;
    private boolean moving;
    private int fromX;
    private int fromY;
    private int time;

    public Canvas() {
        this(0);
    }

    public Canvas(int flags) {
        this.flags = flags;
    }

    public int getTheme() {
        return flags & 3;
    }

    public boolean isSkippable() {
        return (flags & 16) != 0;
    }

    public void setLabel(String text, int font, int color, int shadowColor) {
        if (screen == null) {
            screen = new MenuScreen();
            screen.style = 8;
        }
        Item item = new Item(text, font);
        item.color = color;
        item.shadowColor = shadowColor;
        screen.addItem(item);
    }

    public void setTarget(Node node) {
        target = node;
        aim();
    }

    private void aim() {
        TileMap map = GameState.getHome();
        if (target == null || map == null)
            return;
        int x = target.getGridX();
        int y = target.getGridY();
        // Cell centre in screen pixels, shifted to land mid-screen; cell (2, 3) on a 240-wide
        // screen gives 110 - 120 = -10.
        targetX = (x + y) * 44 / 2 - GameUtil.screenWidth / 2;
        targetY = (y - x) * 22 / 2 - GameUtil.screenHeight / 2;
        if (target instanceof Building) {
            Building building = (Building) target;
            // Raised by (w + h) * 22 / 4 pixels; a 2x2 building rises 22.
            targetY -= (building.getStat(10) + building.getStat(11)) * 22 / 2 / 2;
        }
        // keep the target inside the region's view bounds
        int cameraX = map.cameraX;
        int cameraY = map.cameraY;
        // The clamp works on the map's camera, so the target is put there, clamped, read back, and
        // the real camera restored.
        map.cameraX = targetX;
        map.cameraY = targetY;
        MapController.clampToBounds();
        targetX = map.cameraX;
        targetY = map.cameraY;
        map.cameraX = cameraX;
        map.cameraY = cameraY;
        moving = true;
    }

    public void start() {
        if (region != null && region != GameState.getHome()) {
            if (HG.getMode() != 1)
                HG.setMode(1);
            // The region switch comes before aim, which measures against GameState.getHome().
            GameState.setHome(region);
            MapController.clearSelections();
        }
        aim();
        if (moving) {
            // Read after aim so the move starts from the camera as it is now.
            fromX = GameState.getHome().cameraX;
            fromY = GameState.getHome().cameraY;
            time = 0;
        }
        if (screen != null) {
            screen.fireTarget = screen.leftSoftTarget = DialogInput.NEXT;
            screen.leftSoftMode = 1;
            if (isSkippable()) {
                screen.rightSoftTarget = DialogInput.SKIP;
                screen.rightSoftMode = 0;
            }
            // over the map the panel is see-through
            screen.scrollable = getTheme() != 0;
            HG.pushPanel(screen);
        }
    }

    // runs each frame while the dialog is on screen
    public void update() {
        // If the panel stack has been emptied, the text is shown again while the dialog lasts.
        if (screen != null && !HG.hasPanel())
            HG.pushPanel(screen);
        if (moving) {
            // 30 ms per frame: the default 1000 ms takes 34 frames, the last one clamped to
            // duration.
            if ((time += 30) >= duration) {
                time = duration;
                moving = false;
            }
            TileMap map = GameState.getHome();
            // Multiplied before dividing to keep precision; time == duration lands exactly on the
            // target.
            map.cameraX = fromX + (targetX - fromX) * time / duration;
            map.cameraY = fromY + (targetY - fromY) * time / duration;
        }
        // a dialog without text ends when the camera gets there
        if (!moving && screen == null)
            MapController.nextDialog();
    }

    public void finish() {
        if (moving) {
            moving = false;
            // Skipping jumps straight to the target.
            GameState.getHome().cameraX = targetX;
            GameState.getHome().cameraY = targetY;
        }
    }

    public boolean needsPop() {
        return screen != null && HG.topPanel() == screen;
    }
}
