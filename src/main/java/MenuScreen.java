/*
 * Holds one menu screen: an ordered list of Entity items laid out in a vertical list whose bounds
 * depend on the style number, a selection that key presses move, and a scroll position that eases
 * toward a target each frame so the selected item sits at the list's vertical middle. Screen
 * definitions are read once from the "/mt" resource by loadScreenData. switchScreen then decodes
 * one definition through loadItems, lets populateMenu patch items by screen id, and calls layout;
 * it pushes the previous screen onto a history stack that goBack and the right soft key unwind.
 * Drawing runs as drawScreenBackground, drawScreen and drawScrollArrows, and drawScreen sets the
 * shared static item rectangle before each item's paint so drawText and drawLines place text
 * relative to it. Static counters advanced by updateAnimation drive the decorated background, and
 * a separate more-games page is set up from properties by initMoreGames and then drawn and driven
 * by its own static methods.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
    /**
     * Id of the loaded definition in screenData, or -1 for a screen built in code; switchScreen
     * records the current screen in history only when this is not -1.
     */
    private int screenId = -1;
    public int style = -1;
    /**
     * Argument given to switchScreen; kept in history entries and read by populateMenu for screen
     * 18.
     */
    private int screenArg = -1;
    /**
     * Value stored with each history entry and put back by goBack after the earlier screen has
     * been rebuilt.
     */
    private Object savedState = null;
    public boolean scrollable = true;
    /**
     * Sum of all item heights, recomputed by computeOffsets; compared with listHeight for the
     * scroll clamps and the arrow flags.
     */
    private int contentHeight;
    /**
     * Margins measured inward from the top, left, right and bottom screen edges; set per style in
     * layout and moved inward by the centering step for styles 3 and 8.
     */
    private int topBound;
    private int paddingLeft;
    private int paddingRight;
    private int bottomBound;
    /**
     * Item area derived in layout from the margins: four pixels below topBound, three pixels
     * inside each side padding, and bottomBound above the screen bottom.
     */
    private int listTop;
    public int listLeft;
    public int listRight;
    private int listBottom;
    public int listWidth;
    private int listHeight;
    /**
     * True while scrollPos has not yet reached scrollTarget; while it is true, drawText draws
     * plain clipped text instead of scrolling text.
     */
    private boolean scrolling;
    /**
     * Whether content lies below or above the visible window; drawScreen recomputes both every
     * frame and drawScrollArrows reads them.
     */
    private boolean hasBelow;
    private boolean hasAbove;
    /**
     * Soft-key settings: the mode is the icon frame drawScrollArrows draws for the key, the target
     * is the command handed to HG.handleCommand together with the arg, and a target of -1 leaves
     * the key to the fallback behaviour in handleKey.
     */
    public int leftSoftMode;
    public int leftSoftTarget;
    public int leftSoftArg;
    public int rightSoftMode;
    public int rightSoftTarget;
    private int rightSoftArg;
    /**
     * Command sent on key 6 before the selected item gets a chance to activate; -1 lets the item
     * handle the key.
     */
    public int fireTarget;
    /**
     * Soft-key icon anchor points at the bottom-left and bottom-right corners, set by initBounds.
     */
    private int leftArrowX;
    private int leftArrowY;
    private int rightArrowX;
    private int rightArrowY;
    /**
     * Index into items of the current selection; -1 until layout picks the first resting place.
     * Once the screen is laid out and has items it must be a valid index, since scrollToItem and
     * handleKey read items at it.
     */
    private int selectedIndex;
    /**
     * Both are y positions in content coordinates, with 0 at the top of the first item, of the
     * point shown at the middle of the list; scrollToItem and handleKey set the target and
     * drawScreen moves scrollPos toward it.
     */
    private int scrollTarget;
    private int scrollPos;
    public int itemCount;
    /**
     * Backing array; only the first itemCount entries are live, and it grows by four slots when
     * full.
     */
    private Entity[] items;
    /**
     * Top offset of each item in content coordinates, plus a final slot holding contentHeight, so
     * itemOffsets[i + 1] is the bottom of item i.
     */
    private int[] itemOffsets;
    /**
     * Makes layout run once; relayout clears it to force a rebuild.
     */
    private boolean laidOut;
    /**
     * Created on the first history push; each entry is Object[]{Integer screen id, Integer arg,
     * Integer selected index, savedState}.
     */
    private Stack history = null;
    /**
     * Rectangle of the item currently being painted, written by drawScreen just before item.paint
     * so the text helpers can use it; itemTextY is the item's vertical middle.
     */
    public static int itemX;
    public static int itemY;
    public static int itemTextY;
    public static int itemWidth;
    public static int itemHeight;
    /**
     * One byte array per screen definition, rearranged by loadScreenData into the form
     * switchScreen and loadItems read: a style byte, an item count byte, then per record a type
     * byte, a length byte and big-endian ints.
     */
    private static byte[][] screenData;
    /**
     * Layout produced by GameUtil.layoutScrollText for the focused item's text, shared by all
     * screens; wrapCached is cleared whenever the selection, scroll or screen changes, so the
     * layout is rebuilt on the next draw.
     */
    private static int[] wrapCache;
    private static boolean wrapCached;
    /**
     * Countdown for updateAnimation: it loses 30 per call, and when it would reach zero or below,
     * the animation advances one step and it returns to 100. From 100 the values run 70, 40, 10,
     * so the fourth call steps.
     */
    private static int animTimer;
    /**
     * Background animation state advanced by updateAnimation and read by drawBackground: animPhase
     * feeds the sine wave, flashX sweeps horizontally, bounceX swings between -4 and 4, pulse and
     * blinkFrame pick sprite frames, and slideOffset moves toward slideTarget, which populateMenu
     * sets to 500 or 0.
     */
    private static int animPhase;
    private static int flashX;
    private static int bounceX;
    private static int bounceStep;
    private static int pulse;
    private static int pulseStep;
    private static int blinkFrame;
    private static int slideOffset;
    private static int slideTarget;
    /**
     * Instance created by initMoreGames from a class name; it stays null when that fails, and
     * every more-games method here then returns without acting.
     */
    private static v moreGames = null;
    /**
     * Whether the more-games page is active; moreGamesCommand sets it and the page's key 8 clears
     * it.
     */
    private static boolean moreGamesActive = false;

    static {
        animTimer = 100;
        animPhase = 0;
        flashX = -99;
        bounceX = 0;
        bounceStep = 1;
        pulse = 0;
        pulseStep = 1;
        blinkFrame = 0;
        slideOffset = 0;
        slideTarget = 0;
        screenData = null;
        wrapCache = null;
        wrapCached = false;
    }

    /**
     * Reads every screen definition from "/mt" once; later calls return at once unless an earlier
     * read failed before screenData was allocated. Counts are read as signed bytes, so each must
     * be below 128 to give a usable array size and loop bound.
     */
    public static void loadScreenData() {
        if (screenData == null) {
            DataInputStream in = null;
            try {
                in = new DataInputStream(GameUtil.openResource("/mt"));
                int count = in.readByte();
                screenData = new byte[count][];

                for(int i = 0; i < count; ++i) {
                    int type = in.readByte();
                    int itemCount = in.readByte();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bos.write(type);
                    bos.write(itemCount);

                    for(int j = 1; j <= itemCount; ++j) {
                        // The length byte counts the record's ints plus three, so textLen - 3
                        // four-byte ints follow. A length of 6 carries three ints, as type 101
                        // reads, and a length of 8 carries the five ints of type 108.
                        int textLen = in.readByte();
                        // In the resource the length precedes the type; writing the type byte
                        // first puts the pair in the order loadItems reads.
                        bos.write(in.read());
                        bos.write(textLen);

                        for(int k = 3; k < textLen; ++k) {
                            bos.write(in.read());
                            bos.write(in.read());
                            bos.write(in.read());
                            bos.write(in.read());
                        }
                    }

                    screenData[i] = bos.toByteArray();
                }
            } catch (Throwable ex) {
                // A failure is only printed; screens read before it keep their data and the later
                // slots of screenData stay null, which switchScreen checks for.
                ex.printStackTrace();
            } finally {
                // If the resource could not be opened, in is still null and close throws; the
                // inner catch absorbs that.
                try {
                    in.close();
                } catch (Throwable ignore) {
                }
            }
        }

    }

    /**
     * Shows the text with the given id in a message dialog built by create.
     */
    public static MenuScreen openById(int textId) {
        return create(GameUtil.getText(textId), -1, 4101, 4101);
    }

    public static MenuScreen fromText(String text) {
        return create(text, -1, 4101, 4101);
    }

    /**
     * Builds a one-item message dialog of style 3, lays it out and hands it to HG.pushPanel. A
     * leftTarget of -1 leaves the left soft key empty, and a fireTarget of -1 falls back to
     * command 4101, the value openById and fromText pass for both keys. The right key always gets
     * rightTarget with mode 0.
     */
    public static MenuScreen create(String text, int leftTarget, int rightTarget, int fireTarget) {
        MenuScreen screen = new MenuScreen();
        screen.addItem(new Item(text, 1));
        if (leftTarget != -1) {
            screen.leftSoftTarget = leftTarget;
            screen.leftSoftMode = 1;
        }

        screen.rightSoftTarget = rightTarget;
        screen.rightSoftMode = 0;
        if (fireTarget != -1) {
            screen.fireTarget = fireTarget;
        } else {
            screen.fireTarget = 4101;
        }

        // layout's style 3 branch then writes its own padding and quarter-screen bounds, so the
        // final list rectangle comes from there.
        screen.paddingRight = 8;
        screen.paddingLeft = 8;
        screen.bottomBound = GameUtil.screenHeight / 6;
        screen.topBound = GameUtil.screenHeight / 6;
        screen.style = 3;
        screen.scrollable = false;
        screen.layout();
        HG.pushPanel(screen);
        return screen;
    }

    /**
     * Empty screen with the reset defaults, including style 1, to be filled with addItem before
     * layout.
     */
    public MenuScreen() {
        this.reset();
    }

    /**
     * Loads definition screenId at once without recording history.
     */
    public MenuScreen(int screenId) {
        this.switchScreen(screenId, -1, false);
    }

    /**
     * Clears layout, soft-key, selection and item state. screenId, screenArg, savedState and
     * history are left as they are, so switchScreen can push the old screen first and the stack
     * survives screen changes. The new items array starts with eight slots.
     */
    private void reset() {
        this.topBound = 0;
        this.paddingLeft = 0;
        this.paddingRight = 0;
        this.bottomBound = 0;
        this.listWidth = 0;
        this.listHeight = 0;
        this.hasBelow = false;
        this.hasAbove = false;
        this.leftSoftMode = 0;
        this.leftSoftTarget = -1;
        this.rightSoftMode = 0;
        this.rightSoftTarget = -1;
        this.fireTarget = -1;
        this.leftSoftArg = -1;
        this.rightSoftArg = -1;
        initBounds(this);
        this.selectedIndex = -1;
        this.scrollTarget = 0;
        this.scrollPos = 0;
        this.style = 1;
        this.scrollable = true;
        this.laidOut = false;
        this.itemCount = 0;
        this.itemOffsets = null;
        this.items = new Entity[8];
        // wrapCached is static, so this also forces a new text layout on whichever screen draws
        // the focused text next.
        wrapCached = false;
    }

    /**
     * Computes the list rectangle from the style's margins, sets each item's owner and measures
     * it, builds offsets, and then picks and scrolls to the initial selection without animation.
     * Does nothing while laidOut is true.
     */
    public final void layout() {
        if (!this.laidOut) {
            // One slot more than the item count, for the closing contentHeight entry.
            this.itemOffsets = new int[this.itemCount + 1];
            this.contentHeight = 0;
            initBounds(this);
            MenuScreen def;
            switch (this.style) {
                case 3:
                    def = this;
                    def.paddingLeft = def.paddingRight = 2 * GameUtil.spriteWidth(7);
                    def.bottomBound = def.topBound = GameUtil.screenHeight / 4;
                    def.scrollable = false;
                    break;
                case 4:
                    def = this;
                    def.topBound = GameUtil.screenHeight / 4;
                    def.bottomBound = GameUtil.screenHeight / 4;
                    def.scrollable = true;
                    break;
                case 5:
                    def = this;
                    def.bottomBound = def.topBound = def.listTop = GameUtil.screenHeight / 10;
                    def.bottomBound = def.topBound;
                    break;
                case 7:
                    def = this;
                    def.paddingRight = 5;
                    def.paddingLeft = 5;
                    def.bottomBound = GameUtil.spriteHeight(9);
                    def.topBound = GameUtil.spriteHeight(97) + GameUtil.spriteHeight(98);
                    break;
                case 8:
                    def = this;
                    def.paddingLeft = GameUtil.spriteWidth(8) * 3 / 2;
                    def.paddingLeft += GameUtil.spriteWidth(88) / 2;
                    def.paddingRight = def.paddingLeft;
                    def.bottomBound = GameUtil.spriteHeight(9);
                    def.topBound = GameUtil.screenHeight / 3;
                    break;
                // Styles without a case of their own, including style 1 from reset, get fixed
                // 37-pixel side padding.
                default:
                    def = this;
                    def.paddingRight = 37;
                    def.paddingLeft = 37;
                    def.bottomBound = 40 + GameUtil.spriteHeight(9);
                    def.topBound = GameUtil.spriteHeight(0);
                    def.scrollable = true;
            }

            // Example in the default style with screenWidth 240: listLeft = 37 + 3 = 40, listRight
            // = 240 - 37 - 3 = 200, so listWidth is 160.
            this.listTop = this.topBound + 4;
            this.listLeft = this.paddingLeft + 3;
            this.listRight = GameUtil.screenWidth - this.paddingRight - 3;
            this.listBottom = GameUtil.screenHeight - this.bottomBound;
            this.listWidth = this.listRight - this.listLeft;
            this.listHeight = this.listBottom - this.listTop;

            for(int i = 0; i < this.itemCount; ++i) {
                // Every item is measured after its owner is set and before computeOffsets sums the
                // heights.
                this.items[i].owner = this;
                this.items[i].measure();
            }

            this.computeOffsets();
            // Initial arrow flags only; drawScreen recalculates both every frame.
            if (this.contentHeight > this.listHeight) {
                this.hasBelow = true;
                this.hasAbove = false;
            }

            MenuScreen centered = this;
            int extra;
            int temp;
            switch (this.style) {
                case 3:
                case 8:
                    // shrink the list to its content and center it vertically
                    extra = 0;
                    // Example: listHeight 200 and contentHeight 100 give extra = 98, so listHeight
                    // becomes 102 and the top and bottom edges each move inward by 49.
                    temp = centered.contentHeight + 2;
                    if (temp < centered.listHeight) {
                        extra = centered.listHeight - centered.contentHeight - 2;
                    }

                    centered.listHeight -= extra;
                    temp = extra / 2;
                    centered.listTop += temp;
                    centered.topBound += temp;
                    centered.listBottom -= temp;
                    centered.bottomBound -= temp;
                // Styles 3 and 8 fall through to here after centering. A selection already set, as
                // populateMenu sets for screen 18, is kept.
                default:
                    if (this.selectedIndex == -1) {
                        this.selectedIndex = this.findFirstVisible();
                    }

                    // laidOut has to be true before scrollToItem so that it computes scrollTarget
                    // instead of only storing the index; copying the target into scrollPos shows
                    // the screen already in place.
                    this.laidOut = true;
                    this.scrollToItem(this.selectedIndex, -1);
                    this.scrollPos = this.scrollTarget;
            }
        }

    }

    /**
     * Rebuilds the layout after items changed in size or number. It keeps the selected index and
     * the current scroll position, so drawScreen eases from where the list was to the new target.
     */
    public final void relayout() {
        int selected = this.selectedIndex;
        int scrollPos = this.scrollPos;
        this.laidOut = false;
        this.layout();
        this.scrollToItem(selected, -1);
        this.scrollPos = scrollPos;
    }

    /**
     * Opens screen 13 without recording the current screen in history.
     */
    public final void openConfirm() {
        this.switchScreen(13, -1, false);
    }

    /**
     * Opens a screen and records the current one so goBack or the right soft key can return to it.
     */
    public final void openScreen(int screenId, int arg) {
        this.switchScreen(screenId, arg, true);
    }

    /**
     * Pushes the current screen to history when asked and when one is loaded, resets, decodes the
     * new definition if it exists, lets populateMenu patch it, and lays it out. Any exception is
     * swallowed and leaves the screen where it stopped; a non-negative id needs loadScreenData to
     * have run, or the lookup throws and the screen stays reset and empty.
     */
    public final void switchScreen(int screenId, int arg, boolean pushHistory) {
        try {
            int prevId = this.screenId;
            if (pushHistory && prevId != -1) {
                if (this.history == null) {
                    this.history = new Stack();
                }

                this.history.push(new Object[]{new Integer(this.screenId), new Integer(this.screenArg), new Integer(this.selectedIndex), this.savedState});
            }

            this.reset();
            this.screenId = screenId;
            this.screenArg = arg;
            // An id of -1, or a definition that failed to load, gives a screen whose items come
            // only from populateMenu.
            if (screenId != -1 && screenData[screenId] != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(screenData[screenId]));
                this.style = in.readByte();
                loadItems(this, in);
            }

            populateMenu(this, screenId);
            this.layout();
        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds the previous screen from the newest history entry, restores its selection and snaps
     * scrollPos to the target so no scroll animation plays; with no history left it calls
     * HG.popPanel instead.
     */
    public final void goBack() {
        if (this.history != null && this.history.size() > 0) {
            Object[] state = (Object[])this.history.pop();
            // The rebuild passes false so that returning does not push the screen being left.
            this.switchScreen(((Integer)state[0]).intValue(), ((Integer)state[1]).intValue(), false);
            this.scrollToItem(((Integer)state[2]).intValue(), -1);
            this.savedState = state[3];
            this.scrollPos = this.scrollTarget;
        } else {
            HG.popPanel();
        }

    }

    private boolean hasHistory() {
        return this.history != null && this.history.size() > 0;
    }

    /**
     * Scans history from newest to oldest and returns true as soon as an entry's screen id is 13.
     */
    public final boolean containsConfirm(int targetScreen) {
        if (this.history != null) {
            int i = this.history.size();
            while (--i >= 0) {
                if (((Integer)((Object[])this.history.elementAt(i))[0]).intValue() == 13) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Appends and grows the array by four slots when it is full; on a fresh screen, the ninth add
     * copies eight entries into a twelve-slot array.
     */
    public final void addItem(Entity entity) {
        if (this.itemCount >= this.items.length) {
            Entity[] newItems = new Entity[this.items.length + 4];
            System.arraycopy(this.items, 0, newItems, 0, this.items.length);
            this.items = newItems;
        }

        this.items[this.itemCount++] = entity;
    }

    /**
     * Shifts the items from index upward by one to make room, growing first if needed; index may
     * equal itemCount to append.
     */
    private void insertItem(Entity entity, int index) {
        if (this.itemCount >= this.items.length) {
            Entity[] newItems = new Entity[this.items.length + 4];
            System.arraycopy(this.items, 0, newItems, 0, this.items.length);
            this.items = newItems;
        }

        for(int i = this.itemCount++; i > index; --i) {
            this.items[i] = this.items[i - 1];
        }

        this.items[index] = entity;
    }

    /**
     * Shifts later items down over the removed one; the old last slot keeps its reference but lies
     * beyond itemCount. index must be below itemCount.
     */
    private void removeItem(int index) {
        --this.itemCount;

        while(index < this.itemCount) {
            this.items[index] = this.items[index + 1];
            ++index;
        }

    }

    public final Entity getItem(int index) {
        return this.items[index];
    }

    /**
     * Returns null when nothing is selected or the index is out of range, which drawScrollArrows
     * checks for.
     */
    public final Entity getSelectedItem() {
        return this.selectedIndex >= 0 && this.selectedIndex < this.itemCount ? this.items[this.selectedIndex] : null;
    }

    /**
     * An item counts as a resting place for the selection when it is selectable or taller than a
     * third of the list.
     */
    private boolean isFullHeight(int index) {
        return this.items[index].selectable || this.items[index].height > this.listHeight / 3;
    }

    /**
     * Returns the first resting place: the first item that passes isFullHeight or whose running
     * height total exceeds a third of the list. Example: listHeight 150 and three plain 20-pixel
     * items give totals 20, 40, 60, so index 2 is returned; if none qualifies, the result is 0.
     */
    private int findFirstVisible() {
        int accum = 0;

        for(int i = 0; i < this.itemCount; ++i) {
            accum += this.items[i].height;
            if (this.isFullHeight(i) || accum > this.listHeight / 3) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Moves the selection to index, clamped between the first and last resting places, and sets
     * scrollTarget. Before layout it only records the index. direction is the key code causing the
     * move, or -1. After layout, selectedIndex must already be a valid index, because the old item
     * is read from it.
     */
    private void scrollToItem(int index, int direction) {
        if (this.itemCount > 0 && index < this.itemCount) {
            int first = this.findFirstVisible();

            // last item the selection may rest on, searched from the end
            int accum = 0;
            int limit = this.itemCount - 1;
            for (int i = this.itemCount - 1; i >= 0; --i) {
                accum += this.items[i].height;
                if (this.isFullHeight(i) || accum > this.listHeight / 3) {
                    limit = i;
                    break;
                }
            }

            if (index < first) {
                index = first;
            }

            if (index >= limit) {
                index = limit;
            }

            if (!this.laidOut) {
                this.selectedIndex = index;
            } else {
                // The old and new items are measured again and the offsets rebuilt before the
                // target is read from them.
                Entity item = this.items[this.selectedIndex];
                Entity dest = this.items[index];
                int prevIndex = this.selectedIndex;
                this.selectedIndex = index;
                item.measure();
                dest.measure();
                this.computeOffsets();
                // A selectable item is centred in the list. Moving from a selectable item onto a
                // plain one puts the plain item's top at the list middle, or its bottom when
                // stepping back by exactly one with key 2. When neither item is selectable, the
                // target keeps the value handleKey gave it.
                if (dest.selectable) {
                    this.scrollTarget = this.itemOffsets[index] + dest.height / 2;
                } else if (item.selectable) {
                    this.scrollTarget = this.itemOffsets[index];
                    if (prevIndex == index + 1 && direction == 2) {
                        this.scrollTarget += dest.height;
                    }
                }

                // Clamps to [listHeight / 2, contentHeight - listHeight / 2], and the lower bound
                // is applied last so it wins for short content. Example: listHeight 100 and
                // contentHeight 80 first clamp to 30, then rise to 50, which places the first item
                // at the top of the list.
                if (this.scrollTarget > this.contentHeight - this.listHeight / 2) {
                    this.scrollTarget = this.contentHeight - this.listHeight / 2;
                }

                if (this.scrollTarget < this.listHeight / 2) {
                    this.scrollTarget = this.listHeight / 2;
                }

                wrapCached = false;
            }
        }

    }

    /**
     * Returns what the item's activate reports; handleKey uses it as its handled flag.
     */
    private boolean activateItem(int index) {
        return this.items[index].activate();
    }

    /**
     * Offsets are running sums of the heights: heights 20 and 30 give offsets 0 and 20 and a final
     * entry of 50. Null slots are skipped and add no height.
     */
    private void computeOffsets() {
        this.contentHeight = 0;

        for(int i = 0; i < this.itemCount; ++i) {
            Entity item;
            if ((item = this.items[i]) != null) {
                this.itemOffsets[i] = this.contentHeight;
                this.contentHeight += item.height;
            }
        }

        this.itemOffsets[this.itemCount] = this.contentHeight;
    }

    /**
     * Offers the key to the selected item first and handles it here only if the item does not: 2
     * and 5 move back and forward, 6 fires, and 7 and 8 are the left and right soft keys. readOnly
     * makes keys 2 and 5 do nothing on a selectable item, stops wrap-around at either end and
     * blocks key 6; keys 7 and 8 ignore it. Returns whether the key was handled.
     */
    public final boolean handleKey(int keyCode, boolean readOnly) {
        boolean handled = this.itemCount != 0 && this.items[this.selectedIndex].handleKey(keyCode, readOnly);
        if (!handled) {
            switch (keyCode) {
                case 2:
                    wrapCached = false;
                    if (this.itemCount != 0) {
                        // On a selectable item, key 2 jumps to the nearest earlier item that
                        // passes isFullHeight.
                        if (this.items[this.selectedIndex].selectable) {
                            if (!readOnly) {
                                int newIndex = this.selectedIndex - 1;
                                if (newIndex >= 0) {
                                    // If no earlier item passes isFullHeight, the immediately
                                    // previous index is kept.
                                    int found = newIndex;
                                    for (int i = newIndex; i >= 0; --i) {
                                        if (this.isFullHeight(i)) {
                                            found = i;
                                            break;
                                        }
                                    }
                                    newIndex = found;
                                }

                                // Going before the first resting place wraps to the end, and
                                // scrollToItem then clamps itemCount - 1 to the last resting
                                // place.
                                if (newIndex < 0 || newIndex < this.findFirstVisible()) {
                                    newIndex = this.itemCount - 1;
                                }

                                this.scrollToItem(newIndex, keyCode);
                            }
                            break;
                        }

                        // On a plain item each press scrolls 16 pixels; the selection stays while
                        // the target is still at or below the item's top and not above the top
                        // clamp.
                        this.scrollTarget -= 16;
                        if (this.scrollTarget >= this.itemOffsets[this.selectedIndex] && this.scrollTarget >= this.listHeight / 2) {
                            break;
                        }

                        // Past the item's top the selection steps to the previous item; at the
                        // first resting place it wraps to the end, or with readOnly the view is
                        // pinned to the top.
                        if (this.selectedIndex > 0 && this.selectedIndex > this.findFirstVisible()) {
                            this.scrollToItem(this.selectedIndex - 1, keyCode);
                            break;
                        }

                        if (!readOnly) {
                            this.scrollToItem(this.itemCount - 1, keyCode);
                            return true;
                        }

                        this.scrollTarget = this.listHeight / 2;
                    }
                    break;
                case 5:
                    wrapCached = false;
                    if (this.itemCount != 0) {
                        if (this.items[this.selectedIndex].selectable) {
                            if (!readOnly) {
                                int newIndex = this.selectedIndex + 1;
                                if (newIndex < this.itemCount) {
                                    // If no later item passes isFullHeight, the next index is
                                    // kept; running past the end wraps to 0, which scrollToItem
                                    // raises to the first resting place.
                                    int found = newIndex;
                                    for (int i = newIndex; i < this.itemCount; ++i) {
                                        if (this.isFullHeight(i)) {
                                            found = i;
                                            break;
                                        }
                                    }
                                    newIndex = found;
                                }

                                if (newIndex >= this.itemCount) {
                                    newIndex = 0;
                                }

                                this.scrollToItem(newIndex, keyCode);
                            }
                            break;
                        }

                        // On a plain item each press scrolls 16 pixels down. Once the target
                        // reaches the next item's top or the bottom clamp, the selection moves to
                        // the next item, or on the last item it wraps to the start, or with
                        // readOnly the view is pinned to the bottom.
                        this.scrollTarget += 16;
                        if (this.scrollTarget >= this.itemOffsets[this.selectedIndex + 1] || this.scrollTarget > this.contentHeight - this.listHeight / 2) {
                            if (this.selectedIndex < this.itemCount - 1) {
                                this.scrollToItem(this.selectedIndex + 1, keyCode);
                            } else {
                                if (readOnly) {
                                    // Same clamping as in scrollToItem, with the top bound winning
                                    // for short content.
                                    this.scrollTarget = this.contentHeight - this.listHeight / 2;
                                    if (this.scrollTarget < this.listHeight / 2) {
                                        this.scrollTarget = this.listHeight / 2;
                                    }
                                    break;
                                }

                                this.scrollToItem(0, keyCode);
                                return true;
                            }
                        }
                    }
                    break;
                case 6:
                    // A screen-level fire command takes priority over activating the selected
                    // item.
                    if (this.fireTarget != -1 && !readOnly) {
                        HG.handleCommand(this.fireTarget, -1);
                        handled = true;
                        break;
                    }

                    if (this.itemCount != 0 && !readOnly) {
                        handled = this.activateItem(this.selectedIndex);
                    }
                    break;
                case 7:
                    // Runs the left soft-key command if one is set, otherwise activates the
                    // selected item; unlike key 6, readOnly does not block this.
                    if (this.leftSoftTarget != -1) {
                        HG.handleCommand(this.leftSoftTarget, this.leftSoftArg);
                        handled = true;
                    }

                    if (!handled && this.itemCount != 0) {
                        handled = this.activateItem(this.selectedIndex);
                    }
                    break;
                case 8:
                    // Runs the right soft-key command if one is set, otherwise goes back one
                    // screen when history exists.
                    if (this.rightSoftTarget != -1) {
                        HG.handleCommand(this.rightSoftTarget, this.rightSoftArg);
                        handled = true;
                    }

                    if (!handled && this.hasHistory()) {
                        handled = true;
                        this.goBack();
                    }
                    break;
                default:
                    break;
            }
        }

        return handled;
    }

    /**
     * Draws an item's text inside the current item rectangle. When scroll is requested, no scroll
     * animation is running and HG.topPanel() returns this screen, the cached scrolling layout is
     * used. Otherwise the text is clipped to the list, moved to the item's horizontal middle when
     * it fits, and drawn at itemTextY from itemX with anchor 6 when it is too wide.
     */
    public final void drawText(Graphics g, String text, int font, int anchor, int mode, int color, int shadowColor, boolean scroll) {
        if (scroll && !this.scrolling && HG.topPanel() == this) {
            // text of the focused item scrolls; its layout is cached until the selection changes
            if (!wrapCached) {
                wrapCached = true;
                wrapCache = GameUtil.layoutScrollText(wrapCache, text, font, itemX, itemY, itemWidth, itemHeight, mode, color, shadowColor);
            }

            GameUtil.drawScrollText(g, wrapCache, text, font);
            GameUtil.resetClip(g);
        } else {
            g.setClip(itemX, this.listTop, itemWidth, this.listHeight);
            int x = itemX;
            int y = itemTextY;
            if (GameUtil.measureText(text, GameUtil.getFont(font)) < itemWidth) {
                x += itemWidth / 2;
            } else {
                anchor = 6;
            }

            GameUtil.drawText(g, x, y, text, font, anchor, mode, color, shadowColor);
        }

    }

    /**
     * Draws text with x at the middle of the current item and at the given y, in font 2 with
     * anchor 17.
     */
    public static void drawCenteredText(Graphics g, String text, int font, int anchor, int mode, int color, int shadowColor, int y) {
        String[] lines = new String[1];
        lines[0] = text;
        int textX = itemX + itemWidth / 2;

        for(int i = 0; i < lines.length; ++i) {
            GameUtil.drawText(g, textX, y + i * GameUtil.fontHeight(2), lines[i], 2, 17, mode, color, shadowColor);
        }

    }

    public final void drawLines(Graphics g, String[] lines, int font, int anchor, int mode, int color, int shadowColor) {
        drawLinesRange(g, lines, 0, lines.length, font, anchor, mode, color, shadowColor);
    }

    /**
     * Draws lines from start for count lines, beginning at itemY and one font height apart,
     * clipped vertically to the list. Anchor bit 1 (Graphics.HCENTER) moves x to the item's middle
     * and bit 8 (Graphics.RIGHT) to its right edge. A range past the array is cut: start 2 with
     * count 10 on five lines ends at 5. Lines ending above listTop are skipped but still advance
     * y, and drawing stops once y passes listBottom.
     */
    public final void drawLinesRange(Graphics g, String[] lines, int start, int count, int font, int anchor, int mode, int color, int shadowColor) {
        int lineHeight = GameUtil.fontHeight(font);
        int end = start + count;
        int textX = itemX;
        int dy = itemY;
        if ((anchor & 1) != 0) {
            textX += itemWidth / 2;
        } else if ((anchor & 8) != 0) {
            textX += itemWidth;
        }

        if (end > lines.length) {
            end = lines.length;
        }

        g.setClip(g.getClipX(), this.listTop, g.getClipWidth(), this.listHeight);

        for(; start < end; ++start) {
            if (dy + lineHeight > this.listTop) {
                GameUtil.drawText(g, textX, dy, lines[start], font, anchor, mode, color, shadowColor);
            }

            dy += lineHeight;
            if (dy > this.listBottom) {
                break;
            }
        }

    }

    /**
     * Decodes the records of one definition after its style byte. Types 2 and 3 set the left and
     * right soft key's mode, target and arg; the other listed types build an item from their ints
     * and append it. The length byte is read and dropped; a type not listed here reads no ints, so
     * such a record must carry none for the following records to line up.
     */
    private static void loadItems(MenuScreen screen, DataInputStream in) throws IOException {
        int count = in.readByte();

        for(int i = 0; i < count; ++i) {
            int type = in.readByte();
            in.readByte();
            Entity item = null;
            switch (type) {
                case 2:
                    screen.leftSoftMode = in.readInt();
                    screen.leftSoftTarget = in.readInt();
                    screen.leftSoftArg = in.readInt();
                    break;
                case 3:
                    screen.rightSoftMode = in.readInt();
                    screen.rightSoftTarget = in.readInt();
                    screen.rightSoftArg = in.readInt();
                    break;
                case 101:
                    int txtId = in.readInt();
                    int cmdTarget = in.readInt();
                    int cmdArg = in.readInt();
                    item = new ActionItem(txtId, cmdTarget, cmdArg);
                    break;
                case 104:
                    int stateTxtId = in.readInt();
                    // Ints cast to byte or short keep only their low 8 or 16 bits.
                    byte toggleAddress = (byte)in.readInt();
                    byte toggleMode = (byte)in.readInt();
                    byte toggleValue = (byte)in.readInt();
                    item = new ToggleItem(stateTxtId, toggleAddress, toggleMode, toggleValue);
                    break;
                case 106:
                    int boxTextId = in.readInt();
                    short boxWidth = (short)in.readInt();
                    short boxHeight = (short)in.readInt();
                    item = new RectItem(boxTextId, boxWidth, boxHeight);
                    break;
                case 107:
                    int iconTextId = in.readInt();
                    int iconSprite = in.readInt();
                    int iconFrame = in.readInt();
                    item = new IconItem(iconTextId, iconSprite, iconFrame);
                    break;
                case 108:
                    byte sliderId = (byte)in.readInt();
                    int sliderMin = in.readInt();
                    int sliderMax = in.readInt();
                    int sliderStep = in.readInt();
                    int sliderValue = in.readInt();
                    item = new Shape(sliderId, sliderMin, sliderMax, sliderStep, sliderValue);
                    break;
                case 109:
                    byte labeledId = (byte)in.readInt();
                    int labeledMin = in.readInt();
                    int labeledMax = in.readInt();
                    int labeledStep = in.readInt();
                    int labeledValue = in.readInt();
                    int leftText = in.readInt();
                    int rightText = in.readInt();
                    item = new Shape(labeledId, labeledMin, labeledMax, labeledStep, labeledValue, leftText, rightText);
                    break;
                case 110:
                    byte height = (byte)in.readInt();
                    item = new SpacerItem(height);
                    break;
                case 111:
                    int textId = in.readInt();
                    byte fontId = (byte)in.readInt();
                    byte anchor = (byte)in.readInt();
                    item = new Item(textId, fontId, anchor);
                    break;
                default:
                    break;
            }

            if (item != null) {
                screen.addItem(item);
            }
        }

    }

    /**
     * Advances the shared background animation one step on every fourth call, as animTimer
     * describes; style 8 only updates Background and leaves these counters alone. screen must be
     * non-null because its style is read first.
     */
    public static void updateAnimation(MenuScreen screen) {
        switch (screen.style) {
            case 8:
                Background.update();
                return;
            default:
                if (screen != null) {
                    int timer;
                    if ((timer = animTimer - 30) <= 0) {
                        timer = 100;
                        // flashX advances one pixel per step from -screenWidth until it passes
                        // twice the screen width, then restarts.
                        if (++flashX > GameUtil.screenWidth << 1) {
                            flashX = -GameUtil.screenWidth;
                        }

                        // From 0 with step 1, bounceX runs 1, 2, 3, 4, reverses, and goes down to
                        // -4 before reversing again.
                        if (Math.abs(bounceX += bounceStep) >= 4) {
                            bounceStep = -bounceStep;
                        }

                        // slideOffset moves 30 per step and stops exactly on the target; going
                        // from 0 to 500 takes 17 steps, the last one clamping 510 to 500.
                        if (slideOffset != slideTarget) {
                            if (slideOffset < slideTarget) {
                                if ((slideOffset += 30) > slideTarget) {
                                    slideOffset = slideTarget;
                                }
                            } else if ((slideOffset -= 30) < slideTarget) {
                                slideOffset = slideTarget;
                            }
                        }

                        animPhase += 10294;
                        animPhase %= 411774;
                        // The pulse frame animates only while flashX is in the middle third of the
                        // screen width; elsewhere it is held at 0 with its step reset to 1.
                        if (flashX <= GameUtil.screenWidth / 3 || flashX >= (GameUtil.screenWidth << 1) / 3) {
                            pulseStep = 1;
                            pulse = 0;
                        } else {
                            if (pulse == 0) {
                                pulse = 1;
                            }

                            // Inside that band, pulse bounces between 1 and one below
                            // GameUtil.spriteInfo(5, 2), reversing at either end.
                            if ((pulse += pulseStep) <= 1 || pulse >= GameUtil.spriteInfo(5, 2) - 1) {
                                pulseStep = -pulseStep;
                            }
                        }

                        // blinkFrame cycles from 0 up to one below GameUtil.spriteInfo(1, 2).
                        blinkFrame = ++blinkFrame % GameUtil.spriteInfo(1, 2);
                    }

                    animTimer = timer;
                }

        }
    }

    private static void populateMenu(MenuScreen screen, int screenId) {
        v mg;
        int pos;
        if (moreGames != null) {
            mg = moreGames;
            // The entry is added only when initMoreGames found a URL or counted at least one
            // entry.
            if (screen != null && mg.mode != -1 && (mg.url != null || mg.entryCount != 0)) {
                switch (screen.screenId) {
                    case 13:
                        // The entry goes at index 1, after the first item, or at 0 when the screen
                        // is still empty; its command depends on the mode.
                        pos = screen.itemCount;
                        if (pos > 0) {
                            pos = 1;
                        }

                        if (mg.mode == 0) {
                            screen.insertItem(new ActionItem(mg.nameTextId, 24577), pos);
                        } else {
                            screen.insertItem(new ActionItem(mg.nameTextId, 24578), pos);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        switch (screenId) {
            case 13:
                GameUtil.playSound(1);
                break;
            case 14:
                // Screen 14's definition must hold ActionItems at indexes 0 and 1, since both are
                // cast and rewired here.
                if (!GameUtil.hasSaveSlot(2) && HG.getSaveByte(14) == -1) {
                    ((ActionItem)screen.items[0]).setCommand(21, 0);
                    EconomyManager.resetSavedCount();
                }

                if (GameUtil.hasSaveSlot(3)) {
                    ((ActionItem)screen.items[1]).command = 16400;
                } else {
                    ((ActionItem)screen.items[1]).command = 16403;
                }

                // Removing index 0 shifts the second entry down, so the second removal uses index
                // 0 when the first entry was already removed and 1 otherwise.
                if (Settings.restricted && Settings.firstCount <= 0) {
                    screen.removeItem(0);
                }

                if (Settings.restricted && Settings.secondCount <= 0) {
                    screen.removeItem(Settings.firstCount <= 0 ? 0 : 1);
                }
                break;
            case 15:
                boolean isChallenge = GameUtil.hasSaveSlot(2);
                int command;
                if (isChallenge) {
                    screen.addItem(new ActionItem(206, 35));
                    command = 20498;
                } else {
                    command = 32;
                }

                // One entry per value from 0 to HG.getSaveByte(14) inclusive, labelled with text
                // 65558 and a number starting at 1: a stored 2 gives three entries numbered 1 to
                // 3, and -1 gives none.
                for(pos = 0; pos <= HG.getSaveByte(14); ++pos) {
                    screen.addItem(new ActionItem(GameUtil.getText(65558) + ' ' + (pos + 1), command, pos));
                }
                break;
            case 18:
                ((ActionItem)screen.items[2]).setCommand(32, screen.screenArg);
                screen.selectedIndex = 2;
                break;
            case 25:
                HG.backupSave();
                break;
            case 26:
                screen.insertItem(new Item("(c) " + "25-11-2009 17:33:09".substring(6, 10)), 0);
                screen.insertItem(new Item(HG.instance.getAppProperty("MIDlet-Version")), 3);
                break;
            default:
                break;
        }

        if (screen.style == 2) {
            slideTarget = 500;
        } else {
            slideTarget = 0;
        }

    }

    /**
     * Places both soft-key icons in the bottom corners, one pixel in from the screen edges.
     */
    private static void initBounds(MenuScreen screen) {
        screen.leftArrowX = 1;
        screen.leftArrowY = GameUtil.screenHeight - 1;
        screen.rightArrowX = GameUtil.screenWidth - 1;
        screen.rightArrowY = GameUtil.screenHeight - 1;
    }

    /**
     * Runs menu commands that act on this screen or on game state; command 40 and unknown commands
     * do nothing.
     */
    public static void runCommand(MenuScreen screen, int command, int arg) {
        switch (command) {
            case 32:
                GameUtil.clearSave(1);
                GameUtil.clearSave(2);
                EconomyManager.resetSavedCount();
                HG.handleCommand(21, arg);
                break;
            case 33:
                GameUtil.clearSave(3);
                // After HG.closeScreen, the panel returned by HG.topPanel gets right soft-key
                // command 16397 with mode 2.
                HG.closeScreen();
                HG.topPanel().rightSoftTarget = 16397;
                HG.topPanel().rightSoftMode = 2;
                break;
            case 34:
                HG.startLoading(8, -2, -1);
                break;
            case 35:
                GameState.newGame();
                GameState.showMenu();
                break;
            case 36:
                HG.writeSave();
                HG.startLoading(3, -1, -1);
                break;
            case 38:
                // Replaces the current screen with screen 14 without recording history.
                screen.switchScreen(14, -1, false);
                break;
            case 39:
                HG.startLoading(0, 0, 12288);
                break;
            case 40:
                break;
            default:
                break;
        }

    }

    /**
     * Fills the background colour, tiles ground sprites 10 and 11 along the row above the bottom
     * bar, adds animated decoration in high-detail mode when centerDraw is true, and finally tiles
     * sprite 9 along the bottom edge.
     */
    public static void drawBackground(Graphics g, boolean centerDraw) {
        GameUtil.fillScreen(g, GameUtil.getColor(9));
        int groundHeight = GameUtil.spriteHeight(10);
        int groundWidth = GameUtil.spriteWidth(10);
        int barHeight = GameUtil.spriteHeight(9);
        int groundY = GameUtil.screenHeight - barHeight - groundHeight;

        for(int i = 0; i < GameUtil.screenWidth; i += groundWidth) {
            GameUtil.drawSprite(g, i, groundY, 10);
            GameUtil.drawSprite(g, i, groundY, 11);
        }

        if (GameUtil.isHighDetail() && centerDraw) {
            // Side decorations move outward by up to half their width as slideOffset goes from 0
            // to 500: a 40-pixel-wide sprite 2 at slideOffset 500 shifts 40 * 500 / 500 / 2 = 20
            // pixels left. They also drop by up to half the ground height.
            int leftShift = GameUtil.spriteWidth(2) * slideOffset / 500 / 2;
            int rightShift = GameUtil.spriteWidth(3) * slideOffset / 500 / 2;
            int baseY = GameUtil.screenHeight - barHeight;
            // fixed-point sine, 65536 == 1.0
            int waveY = baseY - GameUtil.spriteHeight(2) + GameUtil.sin(animPhase) * 3 / 65536;
            int sideY = baseY + groundHeight * slideOffset / 500 / 2;
            GameUtil.drawSprite(g, flashX, groundY + bounceX / 2, 12);
            // With that sine scale, wave sprite 4 bobs up to 3 pixels around its resting height.
            GameUtil.drawSprite(g, 0 - leftShift, waveY, 4);
            GameUtil.drawSprite(g, 0 - leftShift, sideY, 2);
            GameUtil.drawSprite(g, GameUtil.screenWidth + rightShift, sideY, 3);
            GameUtil.drawSprite(g, GameUtil.screenWidth + rightShift, sideY, 5, pulse);
            GameUtil.drawSprite(g, GameUtil.screenWidth + rightShift - 41, sideY - 163, 1, blinkFrame);
            GameUtil.drawSprite(g, GameUtil.screenWidth + rightShift - 14, sideY - 167, 1, blinkFrame);
        }

        GameUtil.drawTiled(g, 0, GameUtil.screenHeight, GameUtil.screenWidth, 9);
    }

    /**
     * Draws sprite 6 as a horizontal band across the middle of the screen and fills colour 10
     * above and colour 11 below. Example: screenHeight 320 and a 40-pixel band give y = 140, so
     * the top fill covers 0 to 140, the band 140 to 180 and the bottom fill 180 to 320.
     */
    public static void drawHalfBackground(Graphics g) {
        int w6 = GameUtil.spriteWidth(6);
        int h6 = GameUtil.spriteHeight(6);
        int y = (GameUtil.screenHeight - h6) / 2;
        g.setColor(GameUtil.getColor(10));
        g.fillRect(0, 0, GameUtil.screenWidth, y);
        g.setColor(GameUtil.getColor(11));
        g.fillRect(0, y + h6, GameUtil.screenWidth, y);

        for(int x = 0; x < GameUtil.screenWidth; x += w6) {
            GameUtil.drawSprite(g, x, y, 6);
        }

    }

    /**
     * Per-style background: style 4 defers to Settings, 5 is a plain fill, 7 and the default draw
     * the animated background plus a header or sprite 0 at the top centre, and 8 depends on the
     * theme of the current map dialog.
     */
    public static void drawScreenBackground(Graphics g, MenuScreen screen) {
        switch (screen.style) {
            case 4:
                Settings.paintBackground(g);
                break;
            case 5:
                GameUtil.fillScreen(g, 16777215);
                break;
            case 7:
                drawBackground(g, true);
                MapController.drawHeader(g);
                break;
            case 8:
                switch (MapController.getCurrentDialog().getTheme()) {
                    case 1:
                        drawBackground(g, false);
                        break;
                    case 2:
                        GameUtil.fillScreen(g, GameUtil.getColor(13));
                        int cornerWidth = GameUtil.spriteWidth(83);
                        int step = GameUtil.spriteWidth(85);
                        int corner = cornerWidth;

                        // The do-while always draws at least one sprite 85, then keeps filling the
                        // top edge between corner sprites 83 and 84.
                        do {
                            GameUtil.drawSprite(g, corner, 0, 85);
                            corner += step;
                        } while(corner < GameUtil.screenWidth - cornerWidth);

                        GameUtil.drawSprite(g, 0, 0, 83);
                        GameUtil.drawSprite(g, GameUtil.screenWidth, 0, 84);
                        GameUtil.drawSprite(g, GameUtil.screenWidth / 2, 0, 86);
                        break;
                    default:
                        break;
                }
                break;
            default:
                drawBackground(g, true);
                GameUtil.drawSprite(g, GameUtil.screenWidth / 2, 0, 0);
        }

    }

    /**
     * Draws the panel frame for styles 3 and 8, advances the scroll easing by one frame, updates
     * the arrow flags and paints the visible items.
     */
    public static void drawScreen(Graphics g, MenuScreen screen) {
        switch (screen.style) {
            case 3:
                g.setColor(8421504);
                GameUtil.fillShaded(g, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                GameUtil.drawPanel(g, screen.listLeft, screen.listTop, screen.listWidth, screen.listHeight, 7, 60, GameUtil.getColor(12));
                break;
            case 8:
                GameUtil.drawPanel(g, screen.listLeft, screen.listTop, screen.listWidth, screen.listHeight, 8, 60, 15919578);
                GameUtil.drawSprite(g, screen.listLeft - GameUtil.spriteWidth(8), screen.listTop - GameUtil.spriteHeight(8), MapController.getCurrentDialog().kind, 0);
                break;
            default:
                break;
        }

        // move the scroll position halfway towards its target each frame
        int target = screen.scrollTarget;
        // Integer halving cannot close a gap of one, because the result is 0, so that gap is
        // closed by a single step here. Example: position 0 with target 10 goes to 5, 7, 8 and 9,
        // and the one-pixel rule then lands on 10.
        if (screen.scrollPos - target == 1) {
            --screen.scrollPos;
        }

        if (screen.scrollPos - target == -1) {
            ++screen.scrollPos;
        }

        screen.scrollPos += (target - screen.scrollPos) / 2;
        if (screen.scrolling = screen.scrollPos != screen.scrollTarget) {
            wrapCached = false;
        }

        screen.hasAbove = true;
        screen.hasBelow = true;
        if (screen.scrollPos <= screen.listHeight / 2) {
            screen.hasAbove = false;
        }

        // hasBelow is also off when the whole content fits in the list.
        if (screen.scrollPos >= screen.contentHeight - screen.listHeight / 2 || screen.listHeight > screen.contentHeight) {
            screen.hasBelow = false;
        }

        // Content y scrollPos maps to the list's vertical middle: listTop 40, listHeight 200 and
        // scrollPos 100 put the first item's top at 40.
        int itemTop = screen.listTop + screen.listHeight / 2 - screen.scrollPos;

        for (int i = 0; i < screen.itemCount; ++i) {
            Entity item = screen.items[i];
            int height = item.height;
            // Items wholly above topBound are skipped, and the loop stops once an item's bottom
            // passes listBottom.
            if (itemTop + height > screen.topBound) {
                // The statics are set just before paint, so the item's own drawing, and any
                // drawText or drawLines it calls, use this item's rectangle.
                itemX = screen.listLeft;
                itemY = itemTop;
                itemTextY = itemTop + height / 2;
                itemWidth = screen.listWidth;
                itemHeight = height;
                g.setClip(itemX, itemTop < screen.listTop ? screen.listTop : itemTop, itemWidth, itemHeight);
                // The clip in force during paint spans the item's horizontal extent and the full
                // list height.
                g.setClip(g.getClipX(), screen.listTop, g.getClipWidth(), screen.listHeight);
                item.paint(g);
            }

            itemTop += height;
            if (itemTop > screen.listBottom) {
                break;
            }
        }

        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    }

    /**
     * Draws the more-below and more-above arrows and the soft-key icons; style 4 draws none of
     * them.
     */
    public static void drawScrollArrows(Graphics g, MenuScreen screen) {
        GameUtil.resetClip(g);
        switch (screen.style) {
            case 4:
                return;
            default:
                Entity selected = screen.getSelectedItem();
                int itemIcon = selected != null ? selected.getSoftKeyIcon() : -1;
                // Left icon precedence: the selected item's own icon, then the left soft-key mode
                // if a target is set, then frame 1 when the selected item is selectable. The right
                // icon is the right mode when a target is set, else frame 2 when history exists,
                // matching what key 8 does.
                int leftIcon = itemIcon != -1 ? itemIcon : screen.leftSoftTarget != -1 ? screen.leftSoftMode : selected != null && selected.selectable ? 1 : -1;
                int rightIcon = screen.rightSoftTarget != -1 ? screen.rightSoftMode : screen.hasHistory() ? 2 : -1;

                if (screen.hasBelow) {
                    GameUtil.drawFrameAnchored(g, GameUtil.screenWidth / 2 + 2, GameUtil.screenHeight, 18, 2, 36);
                }

                if (screen.hasAbove) {
                    GameUtil.drawFrameAnchored(g, GameUtil.screenWidth / 2 - 2, GameUtil.screenHeight, 18, 0, 40);
                }

                if (leftIcon != -1) {
                    GameUtil.drawFrameAnchored(g, screen.leftArrowX, screen.leftArrowY, 121, leftIcon, 36);
                }

                if (rightIcon != -1) {
                    GameUtil.drawFrameAnchored(g, screen.rightArrowX, screen.rightArrowY, 121, rightIcon, 40);
                }
        }
    }

    /**
     * Returns a new 15-byte array with fixed values; entries not assigned stay 0.
     */
    public static byte[] createLayoutParams() {
        byte[] out = new byte[15];
        out[6] = 1;
        out[7] = 0;
        out[9] = 2;
        out[10] = 1;
        out[11] = 1;
        out[12] = 1;
        out[13] = 1;
        out[14] = -1;
        out[4] = 50;
        out[5] = 50;
        return out;
    }

    public static boolean isMoreGamesActive() {
        return moreGames != null ? moreGamesActive : false;
    }

    /**
     * Creates the moreGames object from the class named v and fills it from its properties. Its
     * mode ends as -1 when the properties fail to load, 0 when a URL is found, and 2 when entries
     * are listed one by one. Any failure is swallowed; if it comes after the object exists, the
     * object keeps whatever was set up to that point.
     */
    public static void initMoreGames() {
        try {
            moreGames = (v)Class.forName("v").newInstance();
            if (moreGames != null) {
                moreGames.properties = new Hashtable();
                if (!moreGames.loadProperties()) {
                    moreGames.mode = -1;
                } else {
                    String name = moreGames.getProperty("moregames.name");
                    if (name == null) {
                        // Without a configured name, text 242 is used.
                        moreGames.nameTextId = 242;
                    } else {
                        moreGames.nameTextId = GameUtil.addText(name, false);
                    }

                    // A URL named through an application property key takes precedence over a
                    // literal URL property.
                    moreGames.url = GameUtil.getAppProperty(moreGames.getProperty("moregames.url.jad.key"));
                    if (moreGames.url == null) {
                        moreGames.url = moreGames.getProperty("moregames.url");
                    }

                    if (moreGames.url != null) {
                        moreGames.mode = 0;
                    } else {
                        int index = 0;

                        // Entries are counted while moregames.game.1.name, moregames.game.2.name
                        // and so on exist without a gap; an operator entry adds one more, and
                        // drawMoreGames treats index entryCount as that operator entry.
                        while(moreGames.getProperty("moregames.game." + (index + 1) + ".name") != null) {
                            ++index;
                            ++moreGames.entryCount;
                        }

                        if (moreGames.getProperty("moregames.operator.name") != null) {
                            ++moreGames.entryCount;
                        }

                        if (moreGames.getProperty("moregames.text.visit") != null) {
                            moreGames.visitText = moreGames.getProperty("moregames.text.visit");
                        }

                        if (moreGames.getProperty("moregames.text.back") != null) {
                            moreGames.backText = moreGames.getProperty("moregames.text.back");
                        }

                        if (moreGames.getProperty("moregames.device.platformrequest") != null) {
                            moreGames.platformRequest = moreGames.getProperty("moregames.device.platformrequest").equals("true");
                        }

                        if (moreGames.getProperty("moregames.text.exitapp") != null) {
                            moreGames.exitOnVisit = true;
                        }

                        String colorStr;
                        if ((colorStr = moreGames.getProperty("moregames.color.game.bg")) != null) {
                            // Colours are hexadecimal RGB strings, so "FF0000" parses to 16711680.
                            // Missing background colours default to 0 and missing text colours to
                            // 16777215.
                            moreGames.colors[0] = Integer.parseInt(colorStr, 16);
                        } else {
                            moreGames.colors[0] = 0;
                        }

                        if ((colorStr = moreGames.getProperty("moregames.color.game.desc")) != null) {
                            moreGames.colors[1] = Integer.parseInt(colorStr, 16);
                        } else {
                            moreGames.colors[1] = 16777215;
                        }

                        if ((colorStr = moreGames.getProperty("moregames.color.operator.bg")) != null) {
                            moreGames.colors[2] = Integer.parseInt(colorStr, 16);
                        } else {
                            moreGames.colors[2] = 0;
                        }

                        if ((colorStr = moreGames.getProperty("moregames.color.operator.desc")) != null) {
                            moreGames.colors[3] = Integer.parseInt(colorStr, 16);
                        } else {
                            moreGames.colors[3] = 16777215;
                        }

                        if ((colorStr = moreGames.getProperty("moregames.color.na.bg")) != null) {
                            moreGames.colors[4] = Integer.parseInt(colorStr, 16);
                        } else {
                            moreGames.colors[4] = 0;
                        }

                        if ((colorStr = moreGames.getProperty("moregames.color.na.desc")) != null) {
                            moreGames.colors[5] = Integer.parseInt(colorStr, 16);
                        } else {
                            moreGames.colors[5] = 16777215;
                        }

                        moreGames.mode = 2;
                    }
                }
            }
        } catch (Throwable ex) {
        }

    }

    /**
     * Command 1 opens the URL if one is set and deactivates the page; any other command calls
     * refresh and activates the page.
     */
    public static void moreGamesCommand(int command) {
        if (moreGames != null) {
            boolean val;
            switch (command) {
                case 1:
                    if (moreGames.url != null && moreGames.url.length() != 0) {
                        GameUtil.openUrl(moreGames.url);
                    }

                    val = false;
                    break;
                default:
                    moreGames.refresh();
                    val = true;
            }

            moreGamesActive = val;
        }

    }

    /**
     * Called once per frame. Once lines exist and the delay has run out, the text moves one pixel
     * per call, but only when it is taller than the text area; otherwise the delay drops by 30 per
     * call.
     */
    public static void updateMoreGamesTicker() {
        if (moreGames != null) {
            v mg;
            if ((mg = moreGames).lines != null && mg.scrollDelay <= 0) {
                if (mg.lines.length * GameUtil.fontHeight(1) > mg.textHeight) {
                    ++mg.scrollOffset;
                }
            } else {
                mg.scrollDelay -= 30;
            }
        }

    }

    /**
     * Draws the more-games page: background and logo, then the looping description, then the
     * paging, visit and back buttons. The operator entry, at index entryCount, uses the operator
     * colours when platformRequest is set and the fallback colours otherwise, with the logo in the
     * bottom-right corner.
     */
    public static void drawMoreGames(Graphics g) {
        if (moreGames != null) {
            v mg = moreGames;
            GameUtil.resetClip(g);
            GameUtil.fillScreen(g, mg.colors[0]);
            g.setColor(mg.colors[1]);
            if (!mg.showingMessage) {
                if (mg.getProperty("moregames.operator.name") == null || mg.current != mg.entryCount) {
                    if (mg.logo != null) {
                        g.drawImage(mg.logo, GameUtil.screenWidth >> 1, 5, 17);
                    }
                } else {
                    if (mg.platformRequest) {
                        GameUtil.fillScreen(g, mg.colors[2]);
                        g.setColor(mg.colors[3]);
                    } else {
                        GameUtil.fillScreen(g, mg.colors[4]);
                        g.setColor(mg.colors[5]);
                    }

                    if (mg.logo != null) {
                        g.drawImage(mg.logo, GameUtil.screenWidth, GameUtil.screenHeight - mg.buttonHeight, 40);
                    }
                }
            }

            if (mg.lines != null && mg.lines.length > 1) {
                // description text scrolls upwards in a loop, with two blank lines between passes
                int fontHeight = GameUtil.fontHeight(1);
                int numLines = mg.lines.length + 2;
                int y = mg.textY - mg.scrollOffset % fontHeight;
                int index = mg.scrollOffset / fontHeight % numLines;
                g.setClip(mg.textX, mg.textY, mg.textWidth, mg.textHeight);
                g.setFont(GameUtil.getFont(1));

                for(int i = 0; i < numLines; ++i) {
                    if (index < mg.lines.length) {
                        GameUtil.drawText(g, GameUtil.screenWidth >> 1, y, mg.lines[index], 1, 17, 0, mg.colors[1], 0);
                    }

                    y += fontHeight;
                    ++index;
                    if (index >= numLines) {
                        index = 0;
                    }
                }
            }

            // The visit control shows when the current game has a link, or a link key that
            // resolves to an application property. On the operator entry it depends only on
            // platformRequest, and a message page hides it unless platformRequest is set.
            boolean showLink;
            showLink = mg.getProperty("moregames.game." + mg.current + ".link") != null;
            String jad;
            if ((jad = mg.getProperty("moregames.game." + mg.current + ".link.jad.key")) != null && GameUtil.getAppProperty(jad) != null) {
                showLink = true;
            }

            if (mg.getProperty("moregames.operator.link") != null && mg.current == mg.entryCount) {
                showLink = mg.platformRequest;
            }

            if (mg.showingMessage && !mg.platformRequest) {
                showLink = false;
            }

            // The buttons image is a strip of buttonWidth-wide cells, and each clip shows one
            // cell: cells 5 and 4 at the left and right middle for paging, cell 0 at the bottom
            // left for visiting and cell 1 at the bottom right for back. Paging cells appear only
            // with more than one entry and no message showing.
            if (mg.buttons != null && mg.entryCount > 1 && !mg.showingMessage) {
                g.setClip(0, 0, mg.buttonWidth, GameUtil.screenHeight);
                g.drawImage(mg.buttons, -(5 * mg.buttonWidth), (GameUtil.screenHeight >> 1) - (mg.buttonHeight >> 1), 20);
                g.setClip(GameUtil.screenWidth - mg.buttonWidth, 0, mg.buttonWidth, GameUtil.screenHeight);
                g.drawImage(mg.buttons, GameUtil.screenWidth - mg.buttonWidth - 4 * mg.buttonWidth, (GameUtil.screenHeight >> 1) - (mg.buttonHeight >> 1), 20);
            }

            if (showLink && mg.buttons != null) {
                g.setClip(0, GameUtil.screenHeight - mg.buttonHeight, mg.buttonWidth, mg.buttonHeight);
                g.drawImage(mg.buttons, 0 * mg.buttonWidth, GameUtil.screenHeight - mg.buttonHeight, 20);
            } else if (showLink && mg.buttons == null && mg.visitText != null) {
                g.setClip(0, GameUtil.screenHeight - mg.buttonHeight, GameUtil.screenWidth, mg.buttonHeight);
                g.drawString(mg.visitText, 0, GameUtil.screenHeight, 36);
            }

            // The back cell is drawn whenever the image exists, even when the visit control is
            // hidden.
            if (mg.buttons != null) {
                g.setClip(GameUtil.screenWidth - mg.buttonWidth, GameUtil.screenHeight - mg.buttonHeight, mg.buttonWidth, mg.buttonHeight);
                g.drawImage(mg.buttons, GameUtil.screenWidth - mg.buttonWidth - 1 * mg.buttonWidth, GameUtil.screenHeight - mg.buttonHeight, 20);
            } else if (showLink && mg.buttons == null && mg.backText != null) {
                g.setClip(0, GameUtil.screenHeight - mg.buttonHeight, GameUtil.screenWidth, mg.buttonHeight);
                g.drawString(mg.backText, GameUtil.screenWidth, GameUtil.screenHeight, 40);
            }
        }

    }

    /**
     * Handles a key on the more-games page and returns whether it was used. On a message page, key
     * 7 visits only when platformRequest is set, and key 8 clears the text area and returns to the
     * list. Otherwise keys 3 and 4 page backward and forward with wrap-around, key 7 visits or
     * shows a message, and key 8 deactivates the page.
     */
    public static boolean handleMoreGamesKey(int keyCode) {
        if (moreGames == null) {
            return false;
        }

        v mg = moreGames;
        boolean val;
        if (mg.showingMessage) {
            switch (keyCode) {
                case 7:
                    if (mg.platformRequest) {
                        mg.visit(mg.current);
                        val = true;
                    } else {
                        val = false;
                    }
                    break;
                case 8:
                    mg.textHeight = 0;
                    mg.textWidth = 0;
                    mg.textY = 0;
                    mg.textX = 0;
                    mg.lines = null;
                    mg.showingMessage = false;
                    mg.refresh();
                    val = true;
                    break;
                default:
                    val = false;
            }
        } else {
            switch (keyCode) {
                case 3:
                    // Entries are numbered from 1: with four entries, key 3 from entry 1 wraps to
                    // 4, and key 4 from 4 wraps to 1.
                    if (mg.current > 1) {
                        --mg.current;
                    } else {
                        mg.current = mg.entryCount;
                    }

                    mg.refresh();
                    val = true;
                    break;
                case 4:
                    if (mg.current < mg.entryCount) {
                        ++mg.current;
                    } else {
                        mg.current = 1;
                    }

                    mg.refresh();
                    val = true;
                    break;
                case 7:
                    if (mg.entryCount > 0) {
                        // With only the operator entry, nothing happens unless platformRequest is
                        // set; a configured exit text is shown as a message first, and key 7 on
                        // that message then visits.
                        if (mg.getProperty("moregames.operator.name") != null && mg.entryCount == 1) {
                            if (!mg.platformRequest) {
                                val = true;
                                break;
                            }

                            if (mg.exitOnVisit) {
                                mg.showMessage(mg.getProperty("moregames.text.exitapp"));
                            } else {
                                mg.visit(mg.current);
                            }
                        } else if (mg.platformRequest) {
                            if (mg.exitOnVisit) {
                                mg.showMessage(mg.getProperty("moregames.text.exitapp"));
                            } else {
                                mg.visit(mg.current);
                            }
                        } else {
                            // Without platformRequest, a game entry shows the no-browser text,
                            // while the operator entry does nothing.
                            if (mg.getProperty("moregames.operator.name") != null && mg.entryCount == mg.current) {
                                val = true;
                                break;
                            }

                            mg.showMessage(mg.getProperty("moregames.text.nobrowser"));
                        }
                    }

                    val = true;
                    break;
                case 8:
                    moreGamesActive = false;
                    val = true;
                    break;
                default:
                    val = false;
            }
        }

        boolean result = val;
        if (!val && moreGames != null && keyCode == 8 && moreGamesActive) {
            moreGamesActive = false;
            result = true;
        }

        return result;
    }
}
