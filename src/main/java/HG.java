/*
 * Runs a MIDP game loop. startApp builds the canvas and calls run once; after that, run re-queues
 * itself through Display.callSerially every frame. Each frame is paced to about 30 ms, picks a
 * state from splash, loader, pause, pending command, menu panels or gameplay, and advances it;
 * paint then draws that state. Key events arrive through setTaskFlag, updateTasks folds them into
 * bit masks each frame, and handleKey routes them to panels, dialogs or mode code. Commands go
 * through handleCommand, whose upper bits pick a category, and a settings record of at least 15
 * bytes is loaded lazily, backed up, restored and written back through GameUtil.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class HG
extends MIDlet
implements Runnable {
    /**
     * Time at the end of the previous frame's pacing sleep; together with frameTime it gives how
     * long the last frame took.
     */
    private long prevFrameTime = System.currentTimeMillis();
    private long frameTime = System.currentTimeMillis();
    public static HG instance = null;
    /**
     * Game clock in milliseconds, advanced by a fixed 30 per unpaused frame rather than by wall
     * time; updateTasks stamps key presses with it.
     */
    public static int elapsed = 0;
    private static GameCanvas canvas;
    private static ActionThread loader;
    private static boolean started;
    private static boolean paused;
    /**
     * Selects what run updates and paint draws. -1 means undecided, so run recomputes it before
     * drawing. States 6 and 7 survive the unpaused recompute, as does 0, while the others are
     * rebuilt every frame.
     */
    private static int state;
    /**
     * Current mode, whose exit and entry hooks setMode runs; during the splash sequence it counts
     * which splash image is shown.
     */
    private static int mode;
    private static Image splash;
    /**
     * Countdown in ms for the current splash image; in state 0 it is reused as the delay before
     * pendingKey runs.
     */
    private static int splashTimer;
    private static int pendingKey;
    /**
     * Direction of the pending-command animation: 1 runs forward toward pendingArg, -1 plays it
     * back, 0 means none.
     */
    private static byte pendingCommand;
    private static int pendingArg;
    private static int timer;
    private static int timerLimit;
    /**
     * Stack of open menu panels with index 0 at the bottom; pushPanel grows it by one slot when
     * full.
     */
    private static MenuScreen[] panels;
    /**
     * Lowest panel index paint must draw, found by walking down from the top to a scrollable panel
     * or to index 0.
     */
    private static byte visibleBottom;
    /**
     * Index of the top panel, -1 when the stack is empty.
     */
    private static byte topPanel;
    /**
     * setPaused does nothing while this is false; startApp clears it.
     */
    public static boolean ready;
    /**
     * Digits typed on the pause screen, four bits each; every pause clears it.
     */
    private static long cheatCode;
    private static int pendingSlot;
    /**
     * Settings record, loaded on first access and never shorter than 15 bytes.
     */
    private static byte[] saveData;
    /**
     * Copy taken by backupSave so command 4099 can restore the settings.
     */
    private static byte[] backupData;
    // pairs of a key code and the text id of its name
    private static int[] keyCodes;
    // per action: action id, flags, time of the last press, then its key codes (turned into a bit mask by rebuildTasks)
    private static int[][] taskTable;
    /**
     * Groups of text ids; buildKeyText joins one group into a list.
     */
    private static int[][] textIds;
    public static String[] actionNames;
    public static int[][] actionKeyTexts;
    public static String[] contextNames;
    public static int[] contextFlags;
    /**
     * Key bits, indexed by keyCodes pair, held as of this frame.
     */
    private static int activeMask = 0;
    /**
     * Key bits pressed since the last updateTasks.
     */
    private static int pressedMask = 0;
    /**
     * Key bits released since the last updateTasks, or forced released by releaseKeys.
     */
    private static int releasedMask = 0;
    /**
     * Bits of taskTable rows whose keys matched this frame; lastTaskMask keeps last frame's value
     * so held keys can be told from fresh presses.
     */
    private static int taskMask = 0;
    private static int lastTaskMask = 0;

    /**
     * Lazily loads slot 0. The first byte is the stored length and that many bytes follow into an
     * array of at least 15, so a stored length of 10 leaves bytes 10 to 14 zero. A missing slot or
     * any read failure falls back to MenuScreen.createLayoutParams().
     */
    public static byte getSaveByte(int index) {
        if (saveData == null) {
            if (GameUtil.hasSaveSlot(0)) {
                try {
                    DataInputStream dataInputStream = GameUtil.openSaveInput(0);
                    int length = dataInputStream.readByte();
                    saveData = new byte[length >= 15 ? length : 15];
                    dataInputStream.read(saveData, 0, length);
                }
                catch (Throwable throwable) {
                    saveData = null;
                }
            }
            // Reached both when the slot is missing and when reading threw.
            if (saveData == null) {
                saveData = MenuScreen.createLayoutParams();
            }
        }
        return saveData[index];
    }

    /**
     * Forces the lazy load first, so a write before any read does not replace the stored record
     * with an empty one.
     */
    public static void setSaveByte(int index, int value) {
        if (saveData == null) {
            HG.getSaveByte(index);
        }
        saveData[index] = (byte)value;
    }

    /**
     * Writes a length byte of 15 and then the first 15 bytes, the layout getSaveByte reads back.
     * saveData must already be loaded, otherwise the write throws and, like any other failure
     * here, is silently dropped.
     */
    public static void writeSave() {
        try {
            DataOutputStream dataOutputStream = GameUtil.openSaveOutput(0);
            dataOutputStream.write(15);
            dataOutputStream.write(saveData, 0, 15);
            GameUtil.endSave();
        }
        catch (Throwable throwable) {
        }
    }

    /**
     * Snapshot taken before settings are edited: command 4098 keeps the edits and drops it, 4099
     * copies it back. The buffer is allocated once with 15 bytes and reused.
     */
    public static void backupSave() {
        if (backupData == null) {
            backupData = new byte[15];
        }
        System.arraycopy(saveData, 0, backupData, 0, saveData.length);
    }

    /**
     * Publishes the MIDlet so static code, such as command 4100, can reach destroyApp.
     */
    public HG() {
        instance = this;
    }

    /**
     * The body runs only while started is false, so a resume after pauseApp rebuilds nothing. The
     * first frame runs directly on the calling thread, and later frames come through callSerially.
     */
    protected final void startApp() {
        if (!started) {
            started = true;
            ready = false;
            elapsed = 0;
            canvas = null;
            loader = null;
            paused = false;
            state = -1;
            mode = -1;
            splash = null;
            splashTimer = 0;
            pendingKey = -1;
            pendingCommand = 0;
            pendingArg = -1;
            timer = 0;
            timerLimit = 0;
            panels = new MenuScreen[2];
            visibleBottom = -1;
            topPanel = -1;
            cheatCode = 0L;
            try {
                // If creating the canvas fails, destroyApp clears started, so the run call below
                // ends without queuing another frame.
                canvas = (GameCanvas) Class.forName("GameCanvas").newInstance();
                Display.getDisplay(this).setCurrent(canvas);
                GameUtil.screenWidth = canvas.getWidth();
                GameUtil.screenHeight = canvas.getHeight();
            }
            catch (Exception exception) {
                this.destroyApp(true);
            }
            // Starts in the splash state; run's first pass loads the first splash image.
            state = 8;
            this.run();
        }
    }

    /**
     * Clearing started stops run from re-queuing itself.
     */
    protected final void destroyApp(boolean unconditional) {
        started = false;
        this.notifyDestroyed();
    }

    public final void pauseApp() {
        HG.setPaused(true);
    }

    /**
     * Ignored before ready is set or when the pause state already matches. Pausing forces state 2
     * at once and wipes any partial cheat code.
     */
    private static void setPaused(boolean pause) {
        if (!ready) {
            return;
        }
        if (paused != pause) {
            paused = pause;
            if (pause) {
                state = 2;
                GameUtil.onPause();
                cheatCode = 0L;
            } else {
                GameUtil.onResume();
            }
        }
    }

    /**
     * Leaving mode 7 clears economy data and leaving mode 3 resets map menus, then the new mode's
     * entry hook runs. All panels are dropped and state becomes -1, so the next frame recomputes
     * what to show.
     */
    public static void setMode(int newMode) {
        int oldMode = mode;
        mode = newMode;
        switch (oldMode) {
            case 7: {
                EconomyManager.clearAll();
                break;
            }
            case 3: {
                MapController.resetMenus();
            }
        }
        MapController.clearPin(newMode);
        switch (newMode) {
            case 9: {
                MapController.startMenu();
                break;
            }
            case 11: {
                MapController.adjustSlider();
                break;
            }
            case 7: {
                EconomyManager.resetCities();
                break;
            }
            case 1: {
                MapController.resetText();
                break;
            }
        }
        // Clears every slot, not only those up to topPanel, so no stale panel stays reachable by
        // paint or pushPanel.
        int index = panels.length;
        do {
            if (--index < 0) break;
            HG.panels[index] = null;
        } while (true);
        visibleBottom = -1;
        topPanel = -1;
        state = -1;
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Opens screen 13 going forward, either switching the top panel or pushing a new one;
     * closeScreen does the same with screen 19 going backward.
     */
    public static final void openScreen() {
        HG.dispatchAction(13, -1, true);
    }

    public static final void closeScreen() {
        HG.dispatchAction(19, -1, false);
    }

    /**
     * With a panel open, the top panel switches screens in place and held keys are released, so
     * the triggering key does not act on the new screen. With none open, a new panel is pushed.
     */
    private static void dispatchAction(int screen, int arg, boolean forward) {
        if (topPanel != -1) {
            HG.panels[topPanel].switchScreen(screen, arg, forward);
            HG.releaseKeys();
        } else {
            HG.pushPanel(new MenuScreen(screen));
        }
    }

    /**
     * Grows the array by exactly one slot when full, then walks visibleBottom down from the new
     * top until a scrollable panel or index 0. Example: for stack [A scrollable, B, C] with C just
     * pushed, visibleBottom becomes 0 and paint draws A's background, then A, B and C.
     */
    public static final void pushPanel(MenuScreen menuScreen) {
        if (topPanel + 1 == panels.length) {
            MenuScreen[] grownPanels = new MenuScreen[panels.length + 1];
            System.arraycopy(panels, 0, grownPanels, 0, panels.length);
            panels = grownPanels;
        }
        panels[++topPanel] = menuScreen;
        visibleBottom = topPanel;
        if (panels[visibleBottom].scrollable) {
            // Layout, key release and the state reset happen on both exits.
            menuScreen.layout();
            HG.releaseKeys();
            state = -1;
            return;
        }
        do {
            if (visibleBottom <= 0 || panels[visibleBottom].scrollable) {
                menuScreen.layout();
                HG.releaseKeys();
                state = -1;
                return;
            }
            --visibleBottom;
        } while (true);
    }

    public static final boolean hasPanel() {
        if (topPanel > -1) {
            return true;
        }
        return false;
    }

    public static final MenuScreen topPanel() {
        if (topPanel > -1) {
            return panels[topPanel];
        }
        return null;
    }

    /**
     * With an empty stack, topPanel stays -1. Otherwise visibleBottom is recomputed as in
     * pushPanel and the new top is asked to relayout.
     */
    public static final void popPanel() {
        if (topPanel > -1) {
            panels[topPanel] = null;
            --topPanel;
        }
        visibleBottom = topPanel;
        while (visibleBottom > 0 && !panels[visibleBottom].scrollable) {
            --visibleBottom;
        }
        if (topPanel > -1) {
            panels[topPanel].relayout();
        }
        HG.releaseKeys();
        state = -1;
    }

    /**
     * Action 2 also loads s2.png and sets mode 2; paint draws that image above the progress bar,
     * and a failed image load is ignored. Loading runs on a separate thread whose progress paint
     * reads, and run's state 5 waits for it to end.
     */
    public static void startLoading(int action, int argument, int result) {
        if (action == 2) {
            try {
                splash = Image.createImage("/s2.png");
                mode = 2;
                splashTimer = 3000;
            }
            catch (Exception exception) {
            }
        }
        GameUtil.resetLoading();
        loader = new ActionThread(action, argument, result);
        loader.start();
        state = -1;
    }

    /**
     * Yielding gives the UI thread a chance to repaint with the new value; the call is ignored
     * when no loader exists.
     */
    public static void setProgress(int progress) {
        if (loader != null) {
            loader.progress = progress;
            Thread.yield();
        }
    }

    /**
     * The top four bits pick a category and the low twelve are its argument. 0x2000 starts
     * loading, 0x3000 sets a mode, 0x4000 switches screen, 0x5000 pushes a new screen, 0x6000 goes
     * to more-games code and 0x1000 are fixed system commands; anything else is a game command.
     * Example: 12289 is 0x3001, so it calls setMode(1). Any exception from a handler is swallowed.
     */
    public static void handleCommand(int command, int arg) {
        // -1 stands for no command, as pendingKey and pendingArg use it.
        if (command == -1) {
            return;
        }
        try {
            switch (command & 61440) {
                case 8192: {
                    HG.startLoading(command & 4095, arg, -1);
                    return;
                }
                case 16384: {
                    HG.dispatchAction(command & 4095, arg, true);
                    return;
                }
                case 24576: {
                    MenuScreen.moreGamesCommand(command & 4095);
                    return;
                }
                case 12288: {
                    HG.setMode(command & 4095);
                    return;
                }
                case 20480: {
                    MenuScreen menuScreen = new MenuScreen();
                    menuScreen.openScreen(command & 4095, arg);
                    HG.pushPanel(menuScreen);
                    return;
                }
                case 4096: {
                    // Matches the full value; 6145 and 6147 also land here because 6145 & 61440 is
                    // 4096.
                    switch (command) {
                        // Keeps edited settings: the backup is dropped, volumes and music are
                        // reapplied and the record is saved.
                        case 4098: {
                            backupData = null;
                            GameUtil.applyVolumes();
                            GameUtil.refreshMusic();
                            HG.writeSave();
                            HG.topPanel().goBack();
                            break;
                        }
                        case 4099: {
                            // Restores the backup. backupSave must have run first, otherwise the
                            // copy throws and the outer catch drops the rest of this command.
                            System.arraycopy(backupData, 0, saveData, 0, backupData.length);
                            backupData = null;
                            int track;
                            // When byte 4 is zero or less, a still-playing track is stopped before
                            // volumes are reapplied.
                            if (HG.getSaveByte(4) <= 0 && (track = GameUtil.playingTrack()) >= 0) {
                                GameUtil.stopSound(track);
                            }
                            GameUtil.applyVolumes();
                            GameUtil.refreshMusic();
                            HG.topPanel().goBack();
                            break;
                        }
                        case 4100: {
                            HG.instance.destroyApp(false);
                            break;
                        }
                        case 4101: {
                            if (topPanel != -1) {
                                HG.panels[topPanel].goBack();
                            }
                            EconomyManager.updateMusic();
                            break;
                        }
                        case 6145: {
                            HG.dispatchAction(24, -1, true);
                            break;
                        }
                        // Shows s0.png for 3000 ms; this is the last case, so it needs no break.
                        case 6147: {
                            try {
                                splash = Image.createImage("/s0.png");
                                splashTimer = 3000;
                                mode = 0;
                            }
                            catch (Exception exception) {
                            }
                        }
                    }
                    return;
                }
                default: {
                    // A panel of style 3 is popped first, so the command reaches the panel beneath
                    // it.
                    if (HG.hasPanel()) {
                        if (HG.topPanel().style == 3) {
                            HG.popPanel();
                        }
                        MenuScreen.runCommand(HG.topPanel(), command, arg);
                    }
                    // Every game command is also offered to the current dialog and, in mode 7, to
                    // the economy code before the specific cases below.
                    if (MapController.getCurrentDialog() != null) {
                        DialogInput.notifyCanvasKey(command);
                    }
                    switch (mode) {
                        case 7: {
                            EconomyManager.handleCommand(command);
                            break;
                        }
                    }
                    switch (command) {
                        case 42: {
                            // Zeroes bytes 4 and 5 in memory only; nothing here writes the save.
                            setSaveByte(4, 0);
                            setSaveByte(5, 0);
                            HG.topPanel().openConfirm();
                            break;
                        }
                        case 41: {
                            HG.setSaveByte(0, 0);
                            // If both bytes 4 and 5 are zero, byte 4 becomes 100.
                            if (HG.getSaveByte(4) == 0 && HG.getSaveByte(5) == 0) {
                                HG.setSaveByte(4, 100);
                            }
                            HG.getSaveByte(4);
                            HG.topPanel().openConfirm();
                            GameUtil.setAudio(0);
                            break;
                        }
                        case 1: {
                            MapController.openMenu(arg);
                            break;
                        }
                        case 2: {
                            MapController.popMenu();
                            break;
                        }
                        case 3: {
                            MapController.startPlacement(arg, 0);
                            if (arg != 1) break;
                            TutorialScript.triggerAdvice(1);
                            break;
                        }
                        case 4: {
                            MapController.startRoadMode();
                            break;
                        }
                        case 5: {
                            // The argument packs two 16-bit halves: arg 327687 is (5 << 16) | 7,
                            // giving 5 and 7.
                            GameState.getHome().getStructureAt(arg >> 16 & 65535, arg & 65535).demolish();
                            HG.setMode(1);
                            break;
                        }
                        case 6: {
                            GameState.getHome().getStructureAt(arg >> 16 & 65535, arg & 65535).upgrade();
                            HG.setMode(1);
                            break;
                        }
                        case 7: {
                            GameState.getHome().getStructureAt(arg >> 16 & 65535, arg & 65535).setPaused(true);
                            HG.setMode(1);
                            break;
                        }
                        case 8: {
                            GameState.getHome().getStructureAt(arg >> 16 & 65535, arg & 65535).setPaused(false);
                            HG.setMode(1);
                            break;
                        }
                        case 9: {
                            HG.setMode(1);
                            GameState.getHome().trainUnit((byte)arg, (byte)0);
                            break;
                        }
                        case 10: {
                            // Here the low half goes through a short cast, so values above 32767
                            // come out negative.
                            Unit unit = GameState.getHome().findUnitAt(arg >> 16, (short)arg);
                            if (unit != null) {
                                unit.stop();
                            }
                            HG.setMode(1);
                            break;
                        }
                        case 11: {
                            HG.setMode(1);
                            EconomyManager.render();
                            break;
                        }
                        case 12: {
                            // Finds the highest resource range, counting down from rangeCount() -
                            // 1 to 1, that has a nonzero total in any region. If none does, range
                            // ends at 0. One slider is then added for each range from 0 to that
                            // index.
                            int found;
                            MenuScreen menuScreen = new MenuScreen();
                            int range = TutorialScript.rangeCount();
                            do {
                                if (--range == 0) break;
                                found = 0;
                                int region = GameState.regionCount();
                                do {
                                    if (--region < 0) break;
                                    found |= 0 != GameState.getRegion(region).resourceTotals[range][0] ? 1 : 0;
                                    found |= 0 != GameState.getRegion(region).resourceTotals[range][1] ? 1 : 0;
                                } while (true);
                                if (found != 0) break;
                            } while (true);
                            // Left soft key target 13 is the game command that applies these
                            // sliders; right soft key target 12289 decodes to setMode(1).
                            menuScreen.leftSoftTarget = 13;
                            menuScreen.leftSoftMode = 1;
                            menuScreen.rightSoftTarget = 12289;
                            menuScreen.rightSoftMode = 0;
                            menuScreen.style = 7;
                            int index = 0;
                            do {
                                if (index > range) break;
                                // Slider ids encode the range as -index - 1, so range 0 gets id
                                // -1; case 13 turns the id back into the index.
                                Shape shape = new Shape((byte)(- index - 1), 50, 200, 10, 0, - 1, - 1);
                                shape.mode = 2;
                                shape.setValue(GameState.capacity[index]);
                                menuScreen.addItem(shape);
                                ++index;
                            } while (true);
                            HG.pushPanel(menuScreen);
                            break;
                        }
                        case 13: {
                            MenuScreen menuScreen = HG.topPanel();
                            int index = 0;
                            do {
                                if (index >= menuScreen.itemCount) break;
                                Entity entity = menuScreen.getItem(index);
                                if (entity instanceof Shape) {
                                    Shape shape = (Shape)entity;
                                    // Example: id -3 gives -(-3) - 1 = 2.
                                    int rangeIndex = - shape.id - 1;
                                    GameState.capacity[rangeIndex] = shape.getValue();
                                }
                                ++index;
                            } while (true);
                            HG.popPanel();
                            HG.setMode(1);
                            GameState.updateTotals();
                            TutorialScript.triggerAdvice(2);
                            break;
                        }
                        case 30: {
                            Unit unit = MapController.getSelectedUnit();
                            TileMap tileMap = GameState.getRegion(arg);
                            // A unit of kind 1 with amount(0) zero, heading into an era-2 region,
                            // gets a confirmation screen whose left soft key sends command 31 for
                            // the same region. Any other case falls through into 31 and moves at
                            // once.
                            if (unit.kind == 1 && tileMap.era == 2 && unit.amount(0) == 0) {
                                MenuScreen menuScreen = MenuScreen.create(GameUtil.getText(155), 31, 4101, -1);
                                menuScreen.leftSoftArg = arg;
                                break;
                            }
                        }
                        case 31: {
                            Unit unit = MapController.getSelectedUnit();
                            if (unit == null) break;
                            unit.moveTo(GameState.getRegion(arg));
                            HG.setMode(1);
                            break;
                        }
                        case 15: {
                            // Empties the occupant's kind-0 stock by taking its full amount.
                            Node node = GameState.getHome().getOccupant(arg >> 16, (short)arg);
                            if (node != null) {
                                node.take(node.amount(0), 0);
                            }
                            HG.setMode(1);
                            break;
                        }
                        case 21: {
                            HG.startLoading(3, arg, -1);
                            break;
                        }
                        case 23: {
                            GameState.save(false);
                            break;
                        }
                        case 24: {
                            // Case 24 saves with true and case 23 with false; 24 is the last case.
                            GameState.save(true);
                        }
                    }
                    return;
                }
            }
        }
        catch (Throwable throwable) {
        }
    }

    /**
     * Returns whether the key was consumed, which makes updateTasks stop offering keys for the
     * frame. State 1 hands keys to the top panel, 8 lets the splash be skipped and 2 resumes or
     * collects cheat digits. In gameplay a key goes to a dialog first, then to mode-specific code.
     */
    private static boolean handleKey(int action, boolean doubleTap, boolean repeated) {
        boolean handled = false;
        try {
            switch (state) {
                case 1: {
                    // Action 1 pauses from a panel or from gameplay, and resumes from the pause
                    // screen.
                    if (action == 1) {
                        HG.setPaused(true);
                        handled = true;
                        break;
                    }
                    handled = panels[topPanel].handleKey(action, repeated);
                    break;
                }
                case 8: {
                    if (action == 0) {
                        // Ends the current splash image; run loads the next one on the following
                        // frame.
                        splashTimer = -1;
                    }
                    break;
                }
                case 2: {
                    if (action == 1) {
                        HG.setPaused(false);
                        MapController.resetMotion();
                        handled = true;
                        break;
                    }
                    if (action >= 9 && action <= 18) {
                        // digit keys typed while paused build up a cheat code, one digit per four bits
                        long code = cheatCode = cheatCode << 4 | (long)(action - 9);
                        // Only an exact match acts, and every match resumes the game. Other values
                        // keep accumulating, with the oldest digits shifting out of the long after
                        // sixteen.
                        if (code == 493093L) {
                            EconomyManager.fillInitial();
                        } else if (code == 468807L) {
                            TutorialScript.spawnSlots(false);
                        } else if (code == 22886L) {
                            TutorialScript.spawnSlots(true);
                        } else if (code == 15121803379L) {
                            TileMap tileMap = GameState.getHome();
                            int range = TutorialScript.rangeCount();
                            do {
                                if (--range < 0) break;
                                tileMap.resourceTotals[range][0] = tileMap.resourceTotals[range][1];
                            } while (true);
                            HG.setPaused(false);
                            break;
                        } else if (code == 354438L) {
                            EconomyManager.addToStock(10000);
                        } else if (code == 9725495L) {
                            HG.setPaused(false);
                            GameState.leave(true);
                            break;
                        } else if (code == 354103L) {
                            HG.setPaused(false);
                            GameState.leave(false);
                            break;
                        } else if (code == 1182954598L) {
                            TutorialScript.setupFormation(GameState.getHome(), 2, 2);
                        } else if (code == 8002198774889L) {
                            Unit unit = new Unit((byte)1, (byte)2);
                            unit.addStock(4, 2);
                            unit.moveTo(GameState.getHome());
                        } else {
                            if (code != 138646101L) break;
                            int region = GameState.regionCount();
                            do {
                                if (--region < 0) break;
                                GameState.getRegion(region).complete = true;
                            } while (true);
                        }
                        HG.setPaused(false);
                    }
                    break;
                }
                case 3: {
                    // Confirms the pending command early: if it is still running forward it fires
                    // now, and the animation is cleared either way.
                    if (action == 0 && !repeated) {
                        if (pendingCommand == 1) {
                            HG.handleCommand(pendingArg, 0);
                        }
                        pendingCommand = 0;
                        handled = true;
                    }
                    break;
                }
                case 10: {
                    handled = MenuScreen.handleMoreGamesKey(action);
                    break;
                }
                case 0: {
                    if (action == 1) {
                        HG.setPaused(true);
                        handled = true;
                        break;
                    }
                    // An open dialog takes every key except the pause key.
                    if (MapController.getCurrentDialog() != null) {
                        handled = DialogInput.handleCanvasKey(action);
                        break;
                    }
                    switch (mode) {
                        case 3: 
                        case 9: 
                        case 10: 
                        case 11: {
                            handled = MapController.handleMenuInput(action, repeated);
                            if (handled) break;
                            switch (action) {
                                // In the menu modes, an action 8 the menu did not use returns to
                                // mode 1.
                                case 8: {
                                    handled = true;
                                    HG.setMode(1);
                                    EconomyManager.updateMusic();
                                    break;
                                }
                            }
                            break;
                        }
                        case 7: {
                            handled = EconomyManager.handleKey(action);
                            break;
                        }
                        default: {
                            handled = MapController.handleKey(action);
                            if (handled) break;
                            switch (action) {
                                case 8: {
                                    handled = true;
                                    // In other modes action 8 opens screen 23.
                                    HG.dispatchAction(23, -1, true);
                                    break;
                                }
                                case 7: {
                                    if (mode == 1) {
                                        MapController.openAlertList();
                                        handled = true;
                                        break;
                                    }
                                    break;
                                }
                                case 20: {
                                    MapController.focusNextRegion();
                                    handled = true;
                                    break;
                                }
                                case 19: {
                                    MapController.openMenu(0);
                                    handled = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable throwable) {
        }
        return handled;
    }

    /**
     * Releases are forwarded only in state 0; with a dialog open, the release is consumed without
     * reaching the map.
     */
    private static boolean handleKeyRelease(int action) {
        boolean handled = false;
        try {
            switch (state) {
                case 10: {
                    return false;
                }
                case 0: {
                    if (MapController.getCurrentDialog() != null) {
                        return true;
                    }
                    handled = MapController.handleKeyRelease(action);
                }
            }
            return handled;
        }
        catch (Throwable throwable) {
        }
        return handled;
    }

    public static void setScreenSize(int width, int height) {
        GameUtil.screenWidth = width;
        GameUtil.screenHeight = height;
    }

    /**
     * Interruptions are ignored, so the sleep may end early.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
            return;
        }
        catch (Exception exception) {
        }
    }

    /**
     * One frame: sleep to keep at least 30 ms between frames, settle the state, feed keys, then
     * advance the state. It then either queues the next frame and repaints or, if the frame left
     * state at -1, runs again at once so a decision is made before anything is drawn.
     */
    @Override
    public final void run() {
        try {
            long waitTime;
            this.frameTime = System.currentTimeMillis();
            long delta = this.frameTime - this.prevFrameTime;
            // Example: a frame that took 12 ms sleeps the remaining 18 ms; one that took 40 ms
            // does not sleep.
            if (delta < 30L && (waitTime = 30L - delta) > 0L) {
                HG.sleep(waitTime);
            }
            this.prevFrameTime = System.currentTimeMillis();
            // A pending save slot and pause take priority over everything else; the clock advances
            // only when neither applies.
            if (pendingSlot != -1) {
                state = 9;
            } else if (paused) {
                state = 2;
            } else {
                elapsed += 30;
                // Any state other than 0, 6 and 7 is rebuilt from loader, splash, pause, pending
                // command, more-games and the panel stack, in that priority.
                if (state != 0 && state != 6 && state != 7) {
                    if (loader != null) {
                        state = 5;
                    } else if (splash != null || state == 8) {
                        // Each image shows for 3000 ms. Loading then moves to the next image
                        // number, skipping missing files, until one loads or mode reaches 2; e.g.
                        // from mode -1 with s0.png missing, s0 then s1 are tried.
                        if ((splashTimer -= 30) <= 0) {
                            splashTimer = 3000;
                            do {
                                try {
                                    splash = Image.createImage("/s" + ++mode + ".png");
                                }
                                catch (Exception exception) {
                                    splash = null;
                                }
                            } while (splash == null && mode < 2);
                            // Reaching image 2 starts the action-2 load with result command 37. If
                            // mode was already 2 or more before the increment, only one image is
                            // tried; when it is missing, the splash ends, mode resets and command
                            // 6145 opens screen 24.
                            if (mode == 2) {
                                HG.startLoading(2, 0, 37);
                                state = 8;
                            } else if (splash == null) {
                                state = -1;
                                mode = -1;
                                HG.handleCommand(6145, 0);
                            } else {
                                state = 8;
                            }
                        } else {
                            state = 8;
                        }
                    } else if (paused) {
                        state = 2;
                    } else {
                        // A pending command beats the more-games screen, which beats panels; with
                        // none of these, gameplay state 0 is used.
                        state = pendingCommand != 0 ? 3 : (MenuScreen.isMoreGamesActive() ? 10 : (topPanel != -1 ? 1 : 0));
                    }
                }
            }
            HG.updateTasks();
            switch (state) {
                case 3: {
                    // timer moves by +1 or -1 each frame. Going forward, once it passes timerLimit
                    // the command fires and the animation turns back with timer and limit at 6, so
                    // it plays back over seven frames until timer drops below 0.
                    timer += pendingCommand;
                    if (pendingCommand == 1) {
                        if (timer > timerLimit) {
                            HG.handleCommand(pendingArg, 0);
                            pendingArg = -1;
                            pendingCommand = -1;
                            timerLimit = 6;
                            timer = 6;
                        }
                    } else if (timer < 0) {
                        pendingCommand = 0;
                    }
                    break;
                }
                case 1: {
                    if (!HG.hasPanel()) break;
                    // Guards against topPanel having changed since the state was chosen.
                    if (topPanel == -1 || topPanel >= panels.length) break;
                    MenuScreen.updateAnimation(panels[topPanel]);
                    break;
                }
                case 0: {
                    // Counts the delay in 30 ms steps and then runs pendingKey, which does nothing
                    // when it is -1.
                    if (splashTimer != 0 && (splashTimer -= 30) <= 0) {
                        splashTimer = 0;
                        HG.handleCommand(pendingKey, 0);
                    }
                    Background.update();
                    break;
                }
                case 10: {
                    MenuScreen.updateMoreGamesTicker();
                    break;
                }
                case 5: {
                    // Waits for the loader thread to end, then runs the command it reports with
                    // its argument and clears the loader so the next frame rebuilds the state.
                    if (loader == null || loader.isAlive()) break;
                    HG.handleCommand(loader.result, loader.argument);
                    HG.setPaused(false);
                    MapController.resetMotion();
                    loader = null;
                    break;
                }
            }
            Thread.yield();
        }
        catch (Throwable throwable) {
        }
        // Once destroyApp clears started, no further frame is queued.
        if (started) {
            if (state != -1) {
                Display.getDisplay(this).callSerially(this);
                canvas.repaint();
            } else {
                this.run();
            }
        }
    }

    /**
     * Draws the state run last chose; any exception is swallowed, leaving that frame partly drawn.
     */
    public static void paint(Graphics graphics) {
        try {
            switch (state) {
                case 6: {
                    return;
                }
                case 5: {
                    if (HG.loader == null) return;
                    int action = HG.loader.action;
                    int progress = HG.loader.progress;
                    // The bar is two thirds of the screen width and centred: on a 240-pixel screen
                    // barWidth is 160 and barX 40, and at progress 50 filled is 80.
                    int barWidth = (GameUtil.screenWidth << 1) / 3;
                    int barX = (GameUtil.screenWidth - barWidth) / 2;
                    int filled = barWidth * progress / 100;
                    switch (action) {
                        case 2: {
                            Image image = splash;
                            GameUtil.fillScreen(graphics, 16777215);
                            // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the image is
                            // centred; the bar sits 10 pixels below it.
                            graphics.drawImage(image, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
                            int barY = (GameUtil.screenHeight + image.getHeight()) / 2 + 10;
                            graphics.setColor(6916527);
                            graphics.drawRect(barX - 2, barY - 2, barWidth + 3, 8);
                            graphics.fillRect(barX, barY, filled, 5);
                            try {
                                String string = GameUtil.getText(256);
                                GameUtil.drawText(graphics, GameUtil.screenWidth / 2, barY + 5 + 5, string, 1, 17, 0, 6916527, 6916527);
                                return;
                            }
                            catch (Exception exception) {
                                return;
                            }
                        }
                        case 4: {
                            GameUtil.fillScreen(graphics, 0);
                            graphics.setColor(-1);
                            GameUtil.drawText(graphics, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, GameUtil.getText(256), 2, 3, 0, -1, -1);
                            return;
                        }
                        default: {
                            int topMargin = GameUtil.spriteHeight(9);
                            int bottomMargin = GameUtil.spriteHeight(10);
                            int areaHeight = GameUtil.screenHeight - topMargin - bottomMargin;
                            MenuScreen.drawBackground(graphics, false);
                            // Other loads move a sprite across the screen in proportion to
                            // progress, e.g. x 120 at 50 percent on a 240-pixel screen.
                            GameUtil.drawSprite(graphics, GameUtil.screenWidth * progress / 100, areaHeight, 12);
                            String string = GameUtil.getText(256);
                            int textWidth = GameUtil.measureText(string, GameUtil.getFont(2));
                            int padding = GameUtil.spriteWidth(13);
                            int boxHeight = GameUtil.spriteHeight(13);
                            int textY = areaHeight / 3;
                            GameUtil.drawTiled(graphics, (GameUtil.screenWidth - textWidth) / 2 - padding, textY - boxHeight / 2, textWidth + (padding << 1), 13);
                            GameUtil.drawText(graphics, GameUtil.screenWidth / 2, textY, string, 1, 3, 1, GameUtil.getColor(22), GameUtil.getColor(19));
                            return;
                        }
                    }
                }
                case 8: {
                    if (HG.splash == null) return;
                    // Background colour is chosen per splash image through mode.
                    GameUtil.fillScreen(graphics, GameUtil.getColor(0 + mode));
                    graphics.drawImage(HG.splash, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
                    return;
                }
                case 10: {
                    MenuScreen.drawMoreGames(graphics);
                    return;
                }
                case 9: {
                    GameUtil.fillScreen(graphics, 0);
                    return;
                }
                case 0: 
                case 1: 
                case 3: 
                case 7: {
                    // Drawing starts at visibleBottom, so panels under a scrollable one are
                    // skipped. The background comes from that panel when it is scrollable,
                    // otherwise from the game background, and only the top panel gets scroll
                    // arrows.
                    if (topPanel == -1) {
                        Background.paint(graphics);
                    } else {
                        if (panels[visibleBottom].scrollable) {
                            MenuScreen.drawScreenBackground(graphics, panels[visibleBottom]);
                        } else {
                            Background.paint(graphics);
                        }
                        for (int index = visibleBottom; index <= topPanel; ++index) {
                            MenuScreen.drawScreen(graphics, panels[index]);
                        }
                        MenuScreen.drawScrollArrows(graphics, panels[topPanel]);
                    }
                    // The animation overlay is drawn on top only while a pending command runs.
                    if (HG.pendingCommand == 0) return;
                    HG.paintCommandAnimation(graphics, timer, timerLimit, pendingCommand);
                    return;
                }
                case 2: {
                    int topMargin = GameUtil.spriteHeight(9);
                    int bottomMargin = GameUtil.spriteHeight(10);
                    int areaHeight = GameUtil.screenHeight - topMargin - bottomMargin;
                    MenuScreen.drawBackground(graphics, false);
                    int padding = GameUtil.spriteWidth(13);
                    int boxHeight = GameUtil.spriteHeight(13);
                    int titleY = 0;
                    if (GameState.getHome() != null) {
                        // Slot -1 shows a fixed title; otherwise slots are shown counted from 1,
                        // so slot 0 shows 1.
                        String string = GameState.slot == -1 ? GameUtil.getText(262) : GameUtil.getText(65558) + ' ' + (GameState.slot + 1);
                        int titleWidth = GameUtil.measureText(string, GameUtil.getFont(2));
                        titleY = areaHeight / 3;
                        GameUtil.drawTiled(graphics, (GameUtil.screenWidth - titleWidth) / 2 - padding, titleY - boxHeight / 2, titleWidth + (padding << 1), 13);
                        GameUtil.drawText(graphics, GameUtil.screenWidth / 2, titleY, string, 1, 3, 1, GameUtil.getColor(22), GameUtil.getColor(19));
                    }
                    int sideMargin = GameUtil.spriteWidth(8) + 5;
                    int textWidth = GameUtil.screenWidth - (sideMargin << 1);
                    // The help text ends with the key names of group 4 and is wrapped to the width
                    // between the side margins.
                    String[] lines = GameUtil.wrapText((GameUtil.getText(261) + '\n' + (GameUtil.getText(263) + ' ' + HG.buildKeyText(4, -1))).trim(), GameUtil.getFont(1), textWidth);
                    int maxWidth = 0;
                    int index = lines.length;
                    while (--index >= 0) {
                        maxWidth = Math.max(maxWidth, GameUtil.measureText(lines[index], GameUtil.getFont(1)));
                    }
                    int top = titleY;
                    int spaceBelow = GameUtil.screenHeight - top;
                    int lineHeight = GameUtil.fontHeight(1);
                    int lineStep = GameUtil.fontHeight(1);
                    // Centres the lines in the space below the title. Example: screen height 320,
                    // titleY 90 and three 16-pixel lines give spaceBelow 230 and lineY 90 + (230 -
                    // 32) / 2 = 189.
                    int lineY = top + (spaceBelow - (lines.length - 1) * lineHeight) / 2;
                    GameUtil.drawPanel(graphics, (GameUtil.screenWidth - maxWidth) / 2, lineY, maxWidth, lines.length * lineStep, 8, 60, 15919578);
                    int line = 0;
                    do {
                        if (line >= lines.length) return;
                        GameUtil.drawText(graphics, GameUtil.screenWidth / 2, lineY, lines[line], 1, 17, 1, 16777215, 0);
                        lineY += lineStep;
                        ++line;
                    } while (true);
                }
                case 4: 
            }
            return;
        }
        catch (Throwable throwable) {
            return;
        }
    }

    /**
     * Turns each row from key-code form into four ints: action id, flags, last press time, then a
     * bit mask of its keys from keyToBit. Example: {2, 3, 0, -1, 50} gets bits 2 and 9, mask 516.
     * updateTasks reads index 3 as this mask, so this must run before it and only once, since a
     * second pass would read the mask as a key code.
     */
    public static void rebuildTasks() {
        int index = taskTable.length;
        while (--index >= 0) {
            int[] keys = taskTable[index];
            int[] task = new int[4];
            taskTable[index] = task;
            System.arraycopy(keys, 0, task, 0, 3);
            int keyIndex = keys.length;
            while (--keyIndex >= 3) {
                task[3] = task[3] | 1 << HG.keyToBit(keys[keyIndex]);
            }
        }
    }

    /**
     * Called once per frame by run. Folds the frame's key events into activeMask, then calls
     * handleKey for rows whose keys are down and handleKeyRelease for rows that stopped matching.
     * Once a handler consumes a key, all keys are released and the walk ends, so rows earlier in
     * the table do not see that key.
     */
    private static void updateTasks() {
        lastTaskMask = taskMask;
        taskMask = 0;
        activeMask |= pressedMask;
        // A key pressed and released within the same frame stays active for this frame and is
        // dropped on the next, so short taps are not lost.
        if (releasedMask != 0) {
            releasedMask &= activeMask;
            int released = releasedMask & ~pressedMask;
            releasedMask &= ~released;
            activeMask &= ~released;
        }
        pressedMask = 0;
        int mask = activeMask;
        int index = taskTable.length;
        // Walks from the last row, so with digit 5 down, rows 14, 6 and 0 all match and row 14 is
        // offered the key first.
        while (--index >= 0) {
            boolean handled = false;
            boolean held = (lastTaskMask & 1 << index) != 0 && (releasedMask & 1 << index) == 0;
            int[] task = taskTable[index];
            int flags = task[1];
            if ((task[3] & mask) != 0) {
                taskMask |= 1 << index;
                if (held) {
                    // Flag 2 repeats the action every frame while the key is held.
                    if ((flags & 2) != 0) {
                        handled = HG.handleKey(task[0], false, true);
                    }
                } else {
                    boolean doubleTap = false;
                    int now = elapsed;
                    if ((flags & 4) != 0) {
                        // a second press within 500 ms counts as a double tap unless another action was pressed in between
                        int lastPress = task[2];
                        // Example: last press at 1200 and now 1620 gives 420, within 500.
                        doubleTap = now - lastPress <= 500;
                        if (doubleTap) {
                            int other = taskTable.length;
                            while (--other >= 0) {
                                if (taskTable[other][2] > lastPress && (taskTable[other][3] & task[3]) == 0) {
                                    doubleTap = false;
                                    break;
                                }
                            }
                        }
                    }
                    // The press time is stamped on every fresh match, even for rows that do not
                    // fire.
                    task[2] = now;
                    // Flag 1 fires on each fresh press; a row with only flag 4 would fire only on
                    // a double tap.
                    if ((flags & 1) != 0 || doubleTap) {
                        handled = HG.handleKey(task[0], doubleTap, false);
                    }
                }
            } else if (held) {
                handled = HG.handleKeyRelease(task[0]);
            }
            if (!handled) continue;
            HG.releaseKeys();
            return;
        }
    }

    /**
     * Scans pairs from the end and returns the pair index, e.g. key 50 at position 18 gives 9; an
     * unknown code gives -1.
     */
    private static int keyToBit(int keyCode) {
        int index = keyCodes.length;
        do {
            if ((index -= 2) < 0) {
                return -1;
            }
            if (keyCodes[index] != keyCode) continue;
            return index >> 1;
        } while (true);
    }

    /**
     * A new press first marks every held key released, so the next updateTasks keeps only the new
     * key active.
     */
    public static void setTaskFlag(int keyCode, boolean pressed) {
        int bit = HG.keyToBit(keyCode);
        if (pressed) {
            HG.releaseKeys();
            pressedMask |= 1 << bit;
        } else {
            releasedMask |= 1 << bit;
        }
    }

    /**
     * Marks all held and newly pressed keys as released; they leave activeMask on the next
     * updateTasks.
     */
    private static void releaseKeys() {
        releasedMask |= activeMask | pressedMask;
    }

    /**
     * Joins the texts of one textIds group with a comma and space. Unless titleId is -1, it adds a
     * colon, a line break and that text, and it always ends with two line breaks; e.g. group 1
     * gives the texts of 161 and 171 separated by a comma.
     */
    public static String buildKeyText(int group, int titleId) {
        StringBuffer stringBuffer = new StringBuffer();
        int[] ids = textIds[group];
        int count = ids.length;
        int index = 0;
        while (index < count) {
            stringBuffer = stringBuffer.append(GameUtil.getText(ids[index]));
            if (index + 1 < count) {
                stringBuffer = stringBuffer.append(',').append(' ');
            }
            ++index;
        }
        if (titleId != -1) {
            stringBuffer = stringBuffer.append(':').append('\n').append(GameUtil.getText(titleId));
        }
        return stringBuffer.append('\n').append('\n').toString();
    }

    /**
     * Draws the game scene, then the animation for the given direction: -1 hands off to the map's
     * menu drawing, and 1 moves a sprite from the map cursor toward the screen centre. Example:
     * centre 120, cursorX 40, duration 6 and progress 3 give x = 120 + (-80) * 3 / 6 = 80.
     */
    private static void paintCommandAnimation(Graphics graphics, int progress, int duration, int direction) {
        int centerX;
        int centerY;
        GameState.paint(graphics);
        switch (direction) {
            case -1: {
                MapController.drawMenuWithCursor(graphics, progress, duration);
                return;
            }
            case 1: {
                centerX = GameUtil.screenWidth / 2;
                centerY = GameUtil.screenHeight / 2;
                GameUtil.drawSprite(graphics, centerX + (MapController.cursorX - centerX) * (duration - progress) / duration, centerY + (MapController.cursorY - centerY) * (duration - progress) / duration, 95, 16405);
                return;
            }
        }
    }

    static {
        // Nineteen pairs of key code and text id; keyToBit uses the pair index as the key's bit,
        // so an int mask has room for at most 32 pairs.
        keyCodes = new int[]{-6, 178, -7, 179, -1, 165, -3, 163, -4, 164, -2, 162, -5, 161, 48, 166, 49, 167, 50, 168, 51, 169,
                52, 170, 53, 171, 54, 172, 55, 173, 56, 174, 57, 175, 42, 177, 35, 176};
        // Each row's action id equals its row index, so updateTasks' row bits and handleKey's
        // action numbers agree. Rows 2 to 5 carry flags 3, adding repeat while held.
        taskTable = new int[][]{{0, 1, 0, -5, -6, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35}, {1, 1, 0, 48},
                {2, 3, 0, -1, 50}, {3, 3, 0, -3, 52}, {4, 3, 0, -4, 54}, {5, 3, 0, -2, 56}, {6, 1, 0, -5, 53},
                {7, 1, 0, -6}, {8, 1, 0, -7}, {9, 1, 0, 48}, {10, 1, 0, 49}, {11, 1, 0, 50}, {12, 1, 0, 51},
                {13, 1, 0, 52}, {14, 1, 0, 53}, {15, 1, 0, 54}, {16, 1, 0, 55}, {17, 1, 0, 56}, {18, 1, 0, 57},
                {19, 1, 0, 42}, {20, 1, 0, 35}};
        textIds = new int[][]{{165, 163, 164, 162, 168, 170, 172, 174}, {161, 171}, {178}, {179}, {166}, {178}, {176}, {177}};
        actionNames = new String[]{"FORWARD", "ACTION", "MOVE", "MOTION"};
        actionKeyTexts = new int[][]{{178}, {161, 171}, {168, 170, 172, 174, 163, 164, 165, 162}, new int[0]};
        contextNames = new String[]{"MAIN", "CAMPAIGN", "POINTER"};
        contextFlags = new int[]{1, 1, 0};
        // The same defaults startApp sets.
        pendingCommand = 0;
        pendingArg = -1;
        timer = 0;
        timerLimit = 0;
        panels = new MenuScreen[2];
        visibleBottom = -1;
        topPanel = -1;
        pendingSlot = -1;
        saveData = null;
        backupData = null;
    }

}
