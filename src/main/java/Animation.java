/*
 * Drives frame-by-frame animations from shared tables of (frame, duration) pairs. Every
 * constructor registers the instance in a static list and builds the tables on first use. tickAll
 * then advances each registered animation, and setSequence, randomizeIndex or stop change a single
 * instance's position. applyFrame is the one place where the current pair is read; it turns the
 * pair's duration into an absolute deadline on the instance's clock. Instances stay in the list
 * until unregister or clearAll removes them.
 */
import java.util.Vector;

public final class Animation {

    public int frame;
    private int[] sequence;
    private int index;
    private int nextChangeTime;
    private boolean useAltClock = false;
    public static int[] defaultSeq;
    public static int[] turnSeq;
    public static int[] turnAltSeq;
    public static int[] bendSeq;
    public static int[] flipSeq;
    public static int[] idleSeq;
    public static int[] leftSeq;
    public static int[] rightSeq;
    public static int[] upSeq;
    public static int[] spinSeq;
    public static int[] slowDownSeq;
    public static int[] slowSeq;
    public static int[] halfTurnSeq;
    public static int[] halfTurnSlowSeq;
    public static int[] halfTurnFastSeq;
    public static int[] fastSeq;
    /**
     * Registry walked by tickAll; entries leave it only through unregister or clearAll.
     */
    private static Vector instances = new Vector(32, 16);

    // Sequences are pairs of (frame, duration); a negative duration means a random delay up to its magnitude.
    private static void initSequences() {

        int[] seq = new int[]{0, 90, 1, 90, 2, 90};
        slowDownSeq = seq;
        seq = new int[]{0, 90, 1, 90, 2, 90, 3, 90};
        slowSeq = seq;
        seq = new int[]{0, 180, 1, 180};
        halfTurnSeq = seq;
        seq = new int[]{0, 180, 1, 180, 2, 180};
        halfTurnSlowSeq = seq;
        seq = new int[]{0, 180, 1, 180, 2, 180, 3, 180};
        halfTurnFastSeq = seq;
        seq = new int[]{0, 90, 1, 90, 2, 90, 3, 90, 4, 90, 5, 90, 6, 90, 7, 90};
        fastSeq = seq;
        seq = new int[]{0, 90, 1, 90, 2, 90, 3, 90};
        defaultSeq = seq;
        seq = new int[]{0, 360, 1, 90, 0, 90, 2, -270, 2, 90, 1, 90, 2, -270, 2, 90, 1, 90, 0, 90, 1, 90};
        turnSeq = seq;
        seq = new int[]{16, 360, 17, 90, 16, 90, 18, -270, 18, 90, 17, 90, 18, -270, 18, 90, 17, 90, 16, 90, 17, 90};
        turnAltSeq = seq;
        seq = new int[]{0, 90, 1, 90, 0, 90, 2, -180, 2, 90, 1, 90, 2, -180, 2, 90, 1, 90, 0, 90, 1, 90};
        bendSeq = seq;
        seq = new int[]{32, 1350, 48, 1350, 0, 1350, 48, 1350, 32, 1350, 16, 1350, 0, 1350, 16, 1350};
        flipSeq = seq;
        // idleSeq is the same array object as halfTurnSeq, so setSequence treats a switch between
        // them as no change. slowSeq and defaultSeq hold equal values in separate arrays, so
        // switching between those two does restart.
        seq = idleSeq = halfTurnSeq;
        seq = new int[]{0, -TileMap.costSmall, 0, TileMap.costMedium, 1, -TileMap.costSmall, 1, TileMap.costMedium, 2, -TileMap.costSmall, 2, TileMap.costMedium, 3, -TileMap.costSmall, 3, TileMap.costMedium};
        leftSeq = seq;
        seq = new int[]{0, -TileMap.costLarge, 0, TileMap.costHuge, 1, -TileMap.costLarge, 1, TileMap.costHuge, 2, -TileMap.costLarge, 2, TileMap.costHuge, 3, -TileMap.costLarge, 3, TileMap.costHuge};
        rightSeq = seq;
        seq = new int[]{0, -TileMap.costCastle, 0, TileMap.costWall, 1, -TileMap.costCastle, 1, TileMap.costWall, 2, -TileMap.costCastle, 2, TileMap.costWall, 3, -TileMap.costCastle, 3, TileMap.costWall};
        upSeq = seq;
        // The last pair has duration 0, so after the sixth frame the animation holds frame -1 with
        // no further deadline.
        seq = new int[]{0, 90, 1, 90, 2, 90, 3, 90, 4, 90, 5, 90, -1, 0};
        spinSeq = seq;
    }

    public static void tickAll() {
        for(int i = 0; i < instances.size(); ++i) {
            ((Animation)instances.elementAt(i)).tick();
        }

    }

    public final void tick() {
        if(this.sequence != null) {
            // The comparison is strict, so a deadline of Integer.MAX_VALUE is never passed; that
            // is how held or stopped animations stay put. Each call advances at most one pair,
            // however late the tick is.
            if(this.nextChangeTime < this.currentTime()) {
                // Steps to the next pair and wraps to pair 0; for example, with 8 entries index 6
                // goes to 0.
                this.index = (this.index + 2) % this.sequence.length;
                this.applyFrame();
            }

        }
    }

    public final void setSequence(int[] sequence) {
        // Compares array identity. Calling again with the same running array keeps its position,
        // while a held or stopped one restarts from pair 0.
        if(this.sequence != sequence || this.nextChangeTime == Integer.MAX_VALUE) {
            this.sequence = sequence;
            this.index = 0;
            this.applyFrame();
        }
    }

    private final void applyFrame() {
        if(this.sequence != null) {
            this.frame = this.sequence[this.index];
            int duration;
            // Duration 0 holds this frame forever, a positive duration sets a fixed deadline, and
            // a negative one uses a random delay bounded by its magnitude.
            if((duration = this.sequence[this.index + 1]) == 0) {
                this.nextChangeTime = Integer.MAX_VALUE;
            } else if(duration > 0) {
                this.nextChangeTime = this.currentTime() + duration;
            } else {
                this.nextChangeTime = this.currentTime() + GameUtil.random(Math.abs(duration));
            }
        } else {
            // With no sequence the instance resets to frame 0 and never advances.
            this.index = 0;
            this.frame = 0;
            this.nextChangeTime = Integer.MAX_VALUE;
        }

    }

    public final void randomizeIndex() {
        if(this.sequence != null) {
            // Halving and then shifting left clears the low bit, so the index lands on a frame
            // entry; for example, 7 becomes 6, and modulo a length of 4 that gives 2. Each table
            // built in initSequences has even length, so the modulo keeps the index even.
            this.index = GameUtil.random(Integer.MAX_VALUE) / 2 << 1;
            this.index %= this.sequence.length;
        }

        this.applyFrame();
    }

    private final int currentTime() {
        // Instances made with the no-argument constructor follow GameState.progress; the others
        // follow HG.elapsed.
        return this.useAltClock?GameState.progress:HG.elapsed;
    }

    public final void stop() {
        // Only the deadline changes, so frame and index stay as they are. A later setSequence with
        // any array, even the same one, restarts the animation.
        this.nextChangeTime = Integer.MAX_VALUE;
    }

    /**
     * Uses HG.elapsed as its clock and starts with no sequence, showing frame 0.
     */
    public Animation(byte marker) {
        instances.addElement(this);
        if(defaultSeq == null) {
            initSequences();
        }

    }

    public Animation() {
        instances.addElement(this);
        if(defaultSeq == null) {
            initSequences();
        }

        this.useAltClock = true;
    }

    /**
     * A null argument leaves the instance idle at frame 0, because setSequence then sees no
     * change.
     */
    public Animation(int[] sequence) {
        instances.addElement(this);
        if(defaultSeq == null) {
            initSequences();
        }

        this.setSequence(sequence);
    }

    public final void unregister() {
        instances.removeElement(this);
    }

    public static void clearAll() {
        instances.removeAllElements();
    }
}
