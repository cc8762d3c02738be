/*
 * Unit is a Node on a tile map with a small state machine held in state. moveTo attaches it to a
 * map and selects running for a first attachment or open for a later one. setState repositions it
 * for each state, and handleEvent reacts to incoming events by resetting to stopped and possibly
 * entering another state. draw renders it with a time-based bob and sub-cell offsets.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit extends Node {
    public static final byte STATE_STOPPED = 0;
    public static final byte STATE_OPEN = 1;
    public static final byte STATE_RUNNING = 2;
    public static final byte STATE_FREE = 3;

    public byte kind;
    /**
     * One of the STATE_ constants, or 4 after stop; handleEvent resets it to STATE_STOPPED before
     * dispatching.
     */
    byte state;
    public byte facing = 0;

    /**
     * Map the unit is heading to; setState(STATE_RUNNING) copies it into map.
     */
    public TileMap pendingRoute;
    public int startX;
    public int startY;
    public int offsetX;
    public int offsetY;
    /**
     * Target cell set by each state; in STATE_FREE it holds screen-style coordinates snapped to
     * multiples of 4.
     */
    int waypointX;
    int waypointY;

    public Unit(byte type) {
        this(type, (byte) 0);
    }

    public Unit(byte type, byte owner) {
        kind = type;
        this.owner = owner;
    }

    public final boolean placeAt(TileMap tm, int gx, int gy) {
        // True when the cell is off the map or hidden, the reverse of an ordinary open-cell test.
        return !tm.inBounds(gx, gy) || tm.tiles[gx][gy].isHidden();
    }

    public final boolean occupy() {
        return true;
    }

    public final int getCapacity() {
        // Owner 2 always gets 6. For owner 0 only kind 1 has capacity, rising from 4 to 5 to 6 as
        // tutorial flag bits 4 and 5 are set; any other owner gets 0.
        switch (owner) {
            default:
                return 0;
            case 2:
                return 6;
            case 0:
                break;
        }
        switch (kind) {
            case 1:
                if (TutorialScript.isFlagBitSet(5)) {
                    return 6;
                }
                if (TutorialScript.isFlagBitSet(4)) {
                    return 5;
                }
                return 4;
            default:
                return 0;
        }
    }

    public final void moveTo(TileMap tm) {
        // Moving to the current map does nothing.
        if (tm == this.map) {
            return;
        }

        if (pendingRoute != null) {
            pendingRoute.removeFromTile(this);
        }
        tm.placeUnit(this);

        // A first attachment (no map yet) enters running from the start cell; a unit that already
        // has a map enters the open state instead.
        if (this.map == null) {
            this.map = pendingRoute = tm;
            waypointX = startX;
            waypointY = startY;
            setState(STATE_RUNNING);
        } else {
            pendingRoute = tm;
            setState(STATE_OPEN);
        }
    }

    public final void stop() {
        super.stop();
        // State 4 resets facing to 0, and draw then shows sprite 185 frame 0.
        setState((byte) 4);
        if (owner == 0) {
            GameUtil.vibrate(1000);
        }
    }

    public final boolean isIdle() {
        return state == STATE_STOPPED;
    }

    private void setState(byte newState) {
        state = newState;
        switch (newState) {
            case STATE_OPEN:
                updateFacing();
                // Facing is computed first, and the waypoint is then 5 cells ahead in that
                // direction.
                waypointX = posX + 5 * GameState.deltaX(facing);
                waypointY = posY + 5 * GameState.deltaY(facing);
                offsetX = 0;
                offsetY = 0;
                break;

            case STATE_RUNNING:
                map = pendingRoute;
                waypointX = startX;
                waypointY = startY;
                offsetX = 0;
                offsetY = 0;
                updateFacing();
                // The unit starts 5 cells behind the start cell, opposite its facing, so it
                // approaches the start.
                posX = waypointX + 5 * GameState.deltaX(GameState.opposite(facing));
                posY = waypointY + 5 * GameState.deltaY(GameState.opposite(facing));
                break;

            case 4:
                facing = 0;
                break;

            case STATE_FREE:
                posX = map.homeX;
                posY = map.homeY;
                offsetX = map.biasX;
                offsetY = map.biasY + 75;
                waypointX = offsetX;
                waypointY = 100;
                // Snaps each offset down to a multiple of 4 by truncating division: a biasY of 10
                // gives offsetY 85, then 84. The map is cleared only after its home and bias
                // values are read.
                offsetX = offsetX / 4 << 2;
                offsetY = offsetY / 4 << 2;
                waypointX = waypointX / 4 << 2;
                waypointY = waypointY / 4 << 2;
                map = null;
                break;
        }
    }

    final void updateFacing() {
        switch (state) {
            case STATE_RUNNING:
                // Running compares against the waypoint and start row; open compares against the
                // current position.
                if (waypointX < map.height - startY) {
                    facing = 1;
                } else {
                    facing = 0;
                }
                break;

            case STATE_OPEN:
                if (posX < map.height - posY) {
                    facing = 3;
                } else {
                    facing = 2;
                }
                break;
        }
    }

    final void handleEvent(int event) {
        // Events 2, 4 and unknown codes leave the unit stopped (isIdle true); events 1 and 3 move
        // it into free or running.
        state = STATE_STOPPED;
        switch (event) {
            case 2:
                TutorialScript.checkProgress(this, map);
                EconomyManager.onItemArrived(this, map);
                return;

            case 1:
                setState(STATE_FREE);
                return;

            case 3:
                setState(STATE_RUNNING);
                return;

            case 4:
                TileMap.unregisterUnit(this);
                break;
        }
    }

    public final int getSpriteId() {
        switch (kind) {
            case 1:
                return 177;
            case 0:
                return 176;
            default:
                return -1;
        }
    }

    public final int getFacingFrame() {
        switch (facing) {
            case 0:
                return 16;
            case 1:
                return 32;
            case 2:
                return 48;
            case 3:
                return 0;
            default:
                return -1;
        }
    }

    public final void draw(Graphics g, int sx, int sy) {
        if (state != 4) {
            // (elapsed & 2047) repeats every 2048 ticks and is scaled so the sine argument stays
            // below its 411774 wrap. posX adds a per-unit phase shift, and the amplitude is halved
            // by <<1 followed by /65536.
            int phase = (GameState.elapsed & 2047) * 205887 >> 10;
            // Vertical bobbing derived from a sine of time and position
            int bob = GameUtil.sin((phase + 205887 * posX / 5) % 411774) << 1;
            bob /= 65536;
            int dx = offsetX * 44 / 2;
            int dy = offsetY * 22 / 2;
            // This reduces to x + 2·offsetX + 2·offsetY and y + offsetY − offsetX (with integer
            // rounding): offsetX = 4 moves the sprite 8 right and 4 up. The economy overlay is
            // drawn at the unshifted position.
            GameUtil.drawSprite(g, sx + dx / 11 + dy / 11 * 2, (sy + dy / 11) - dx / 22 + bob, getSpriteId(), getFacingFrame());
            if (economy != null) {
                economy.draw(g, sx, sy);
            }
        } else {
            GameUtil.drawSprite(g, sx, sy, 185, facing);
        }
    }

    public final void drawOverlay(Graphics g) {
    }
}
