/*
 * Models a building on a region's grid and keeps the map's cells, structure list, per-level counts
 * and house totals in step with it. Its stats are looked up from TutorialScript by type, level and
 * column. create builds only the origin object; placeAt tests a footprint at the cursor, and
 * occupy or load then run settle to claim the cells and register the building, which demolish
 * undoes. tick links the building to the town hall by path, hires workers and hands them their
 * script. deposit fills either the shared stock or the building's own goods slots, and setStatus
 * drives disaster overlays and alerts.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A building on a region: its stats come from TutorialScript's table by type and level.
public final class Building extends Node {
    public int type;
    public int level;
    // condition: 0 normal, 1..3 a disaster with a timer in parts[0].level, 10 a one-shot effect
    public int kind;
    // [0] the origin cell object, [1..] its fields
    public MapObject[] parts;
    // bit per building type whose service range covers this house
    public int supply;
    public boolean visible;
    public boolean built;
    public boolean active;
    // production stopped by the player
    public boolean paused;
    // goods waiting for a carrier: good << 16 | amount
    public int[] counts;
    public int[] params;
    /**
     * Three parallel lists, one entry per batch of goods taken into stock: the good's id (good >>
     * 16), its display value and the GameState.progress at that moment.
     */
    public IntList messageIds = new IntList(4);
    public IntList messageValues = new IntList(4);
    public IntList messageTimes = new IntList(4);
    /**
     * Workers hired by hire, up to stat 6; demolish takes them off the map.
     */
    private Vector workers = new Vector(4);
    /**
     * Level under which this building was counted in map.stats and resourceTotals, so refresh and
     * demolish take back exactly the counts that were raised.
     */
    private int countedLevel;

    private Building() {
    }

    /**
     * Nothing is put on the map here; settle does that later through occupy or load. A good from
     * getRewardLevel opens one slot holding 0 of it, e.g. good 5 gives counts {5 << 16}.
     */
    public static Building create(TileMap map, int type, int level, byte owner) {
        Building b = new Building();
        b.map = map;
        b.type = type;
        b.level = level;
        b.owner = owner;
        MapObject o = new MapObject();
        o.kind = 112;
        o.extra = b;
        o.map = map;
        o.baseSprite = b.getStat(13);
        b.parts = new MapObject[] {o};
        int good = TutorialScript.getRewardLevel(type, level);
        if (good != -1) {
            b.counts = new int[] {good << 16};
        }
        return b;
    }

    // Reads what TileMap.save writes for one building and puts it on the map.
    public static void load(TileMap map, DataInputStream in) throws IOException {
        int type = in.readByte();
        int kind = in.readByte();
        int level = in.readByte();
        Building b = create(map, type, level, in.readByte());
        b.posX = in.readByte();
        b.posY = in.readByte();
        // A count of 0 or less leaves params null.
        int n = in.readByte();
        if (n > 0) {
            b.params = new int[n];
            for (int i = 0; i < n; i++) {
                b.params[i] = in.readInt();
            }
        }
        b.settle();
        if (b.getStat(15) > 0) {
            b.troops = in.readByte();
        }
        if (b.getStat(14) != 0) {
            // The stored count includes the origin object, so fields are read from j = 1.
            n = in.readByte();
            Vector v = new Vector(n);
            v.addElement(b.parts[0]);
            for (int j = 1; j < n; j++) {
                MapObject f = MapObject.createFromTemplate(b, 0);
                f.kind = in.readShort();
                f.map = map;
                f.gridX = in.readByte();
                f.gridY = in.readByte();
                f.flags = in.readInt();
                f.level = in.readInt();
                f.frame = in.readInt();
                f.occupy();
                v.addElement(f);
            }
            b.setParts(v);
        }
        if (b.hasFlag(262144)) {
            b.parts[0].level = in.readInt();
        }
        if (kind != 0) {
            b.setStatus(kind);
        }
    }

    public final int getStat(int col) {
        return TutorialScript.getAttribute(type, level, col);
    }

    public final boolean hasFlag(int mask) {
        return (getStat(1) & mask) != 0;
    }

    public final int getCapacity() {
        return getStat(15);
    }

    public final String getLabel() {
        return GameUtil.getText(getStat(0));
    }

    private boolean cellFits(int x, int y) {
        return map.inBounds(x, y) && map.getStructureAt(x, y) == null && parts[0].placeAt(map, x, y);
    }

    // The footprint runs stat 10 cells toward +x and stat 11 cells toward -y from the origin.
    public final boolean placeAt(TileMap m, int gx, int gy) {
        map = m;
        posX = gx;
        posY = gy;
        boolean fits = true;
        for (int dx = getStat(10); --dx >= 0; ) {
            for (int dy = getStat(11); --dy >= 0; ) {
                fits &= cellFits(gx + dx, gy - dy);
            }
        }
        // the origin object stands on the footprint's top corner
        parts[0].placeAt(m, gx, gy - getStat(11) + 1);
        return fits;
    }

    public final boolean occupy() {
        // settle registers the footprint first, so the field scan below already sees these cells
        // as taken.
        settle();
        if (type == 0) {
            // a new town hall claims its region for its owner
            map.setEra(owner);
        }
        if (getStat(14) != 0) {
            // Fields grow in a ring of radius stat 9 (at least 1) around the footprint. For a 2x2
            // building at (5, 7) with r = 1, x runs 4..7 and y runs 5..8. Cells holding a
            // structure or an object with an extra are skipped, and fields whose placeAt fails are
            // dropped.
            int r = Math.max(getStat(9), 1);
            Vector v = new Vector();
            v.addElement(parts[0]);
            for (int x = posX - r; x < posX + getStat(10) + r; x++) {
                for (int y = posY - getStat(11) - r + 1; y <= posY + r; y++) {
                    if (!map.inBounds(x, y) || map.getStructureAt(x, y) != null
                            || map.objects[x][y] != null && map.objects[x][y].extra != null) {
                        continue;
                    }
                    MapObject f = MapObject.createFromTemplate(this, -1);
                    if (f.placeAt(map, x, y)) {
                        f.occupy();
                        v.addElement(f);
                    }
                }
            }
            setParts(v);
        }
        TutorialScript.handleStep(this);
        return true;
    }

    // Puts the footprint on the map and registers the building with its region.
    private void settle() {
        // For flag 262144, the level of the object at (posX, posY - 1) is kept in the origin
        // before the footprint covers that cell; demolish turns it back into a stone of that
        // level.
        if (hasFlag(262144) && map.objects[posX][posY - 1] != null) {
            parts[0].level = map.objects[posX][posY - 1].level;
        }
        for (int dx = getStat(10); --dx >= 0; ) {
            for (int dy = getStat(11); --dy >= 0; ) {
                MapObject o = parts[0];
                // Every footprint cell points back here through extra. The top corner reuses
                // parts[0]; the other cells get kind 128 fillers with no sprite.
                if (dx != 0 || dy != getStat(11) - 1) {
                    o = new MapObject();
                    o.kind = 128;
                    o.extra = this;
                    o.baseSprite = -1;
                }
                o.map = map;
                o.gridX = posX + dx;
                o.gridY = posY - dy;
                o.occupy();
            }
        }
        map.structures.addElement(this);
        if (type == 0) {
            map.home = this;
        }
        if (type == 3) {
            map.headquarters = this;
        }
        countedLevel = level;
        map.stats[type][level]++;
        tally(1);
        map.markDirty(true, true);
        EconomyManager.markDirty();
    }

    public final void demolish() {
        for (int dx = getStat(10); --dx >= 0; ) {
            for (int dy = getStat(11); --dy >= 0; ) {
                // Only cells that still point back to this building are cleared, so a different
                // object standing there is left alone.
                if (map.objects[posX + dx][posY - dy] != null && map.objects[posX + dx][posY - dy].extra == this) {
                    map.objects[posX + dx][posY - dy] = null;
                }
            }
        }
        // Fields from index 1 up are cleared only where the grid still holds that same object, and
        // they are also dropped from map.log and map.pending; the origin object stays.
        for (int i = parts.length; --i >= 1; ) {
            MapObject f = parts[i];
            if (map.objects[f.gridX][f.gridY] == f) {
                map.objects[f.gridX][f.gridY] = null;
            }
            map.log.removeElement(f);
            map.pending.removeElement(f);
        }
        parts = new MapObject[] {parts[0]};
        if (hasFlag(262144)) {
            MapObject deposit = MapObject.createStone(parts[0].level);
            deposit.placeAt(map, posX, posY - 1);
            deposit.occupy();
        }
        map.structures.removeElement(this);
        map.extras.removeElement(this);
        if (map.home == this) {
            map.home = null;
        }
        if (map.headquarters == this) {
            map.headquarters = null;
        }
        if (type == 1) {
            // the house's share of its class leaves with it
            map.resourceTotals[countedLevel][0] -= map.resourceTotals[countedLevel][0] / map.resourceTotals[countedLevel][2];
        }
        tally(-1);
        map.stats[type][countedLevel]--;
        map.releaseClaim(this);
        for (int i = workers.size(); --i >= 0; ) {
            Worker w = (Worker) workers.elementAt(i);
            map.floaters.removeElement(w);
            w.removeFromCell();
        }
        workers.removeAllElements();
        map.renderCache.clear();
        map.markDirty(true, true);
        EconomyManager.markDirty();
    }

    // Raises the building one level if the stock pays for it.
    public final void upgrade() {
        // The cost is the item list for level + 1; when the stock lacks it, menu 125 opens and
        // nothing changes.
        if (!EconomyManager.hasStock(TutorialScript.getScaledItems(type, level + 1))) {
            MenuScreen.openById(125);
            return;
        }
        levelUp();
    }

    // Moves up one level (a house up one class), paying its cost.
    public final void levelUp() {
        // Pays without checking the stock, so callers must check it first, as upgrade does.
        EconomyManager.consumeAll(TutorialScript.getScaledItems(type, level + 1));
        level++;
        refresh();
    }

    // Takes up a changed level: sprite, counts per level, workers.
    public final void refresh() {
        // Counts move from countedLevel to the new level, and the origin takes stat 13 as its
        // sprite. Workers lose their script until the next tick, and a built building hires up to
        // the new worker count.
        tally(-1);
        map.stats[type][countedLevel]--;
        countedLevel = level;
        map.stats[type][level]++;
        tally(1);
        parts[0].baseSprite = getStat(13);
        for (int i = workers.size(); --i >= 0; ) {
            ((Worker) workers.elementAt(i)).setScript(null);
        }
        if (built) {
            hire();
        }
        map.markDirty(true, true);
        EconomyManager.markDirty();
    }

    // A house's room (stat 8) and count in the totals of its class.
    private void tally(int sign) {
        // Only houses count here: column 1 sums the class's stat 8 and column 2 counts its houses.
        // For example, two level-0 houses with stat 8 = 4 add 8 and 2.
        if (type == 1) {
            map.resourceTotals[countedLevel][1] += sign * TutorialScript.getAttribute(1, countedLevel, 8);
            map.resourceTotals[countedLevel][2] += sign;
        }
    }

    private void hire() {
        // Buildings with no reward items hire no one. Otherwise workers are topped up to stat 6,
        // each starting on the origin cell with this building as both base and focus.
        if (TutorialScript.getRewardItems(type, level) == null) {
            return;
        }
        for (int i = getStat(6) - workers.size(); --i >= 0; ) {
            Worker w = Worker.create(map, 0);
            w.tileX = posX;
            w.tileY = posY;
            w.setBase(this);
            w.setFocus(this);
            workers.addElement(w);
        }
    }

    private boolean reaches(Building b) {
        // Searches from origin to origin with mode 1; a returned path object without a path counts
        // as unreachable.
        Path p = Path.findPath(map, posX, posY, b.posX, b.posY, 1);
        return p != null && p.hasPath();
    }

    // Re-evaluated whenever the region's map changes.
    public final void tick() {
        // The town hall is always linked; any other building is linked only when a path reaches
        // the town hall. The first time it is linked it becomes built and hires workers, and a
        // house whose class has no people yet seeds that class with 1.
        boolean linked = type == 0 || map.home != null && reaches(map.home);
        if (!built && linked) {
            built = true;
            hire();
            if (type == 1 && map.resourceTotals[level][0] == 0) {
                // the first settlers of a class move in
                map.resourceTotals[level][0] = 1;
            }
        }
        // Workers get the reward script only while the building is active, and null otherwise.
        active = built && linked && !paused && economy == null && kind == 0;
        int[] script = active ? TutorialScript.getRewardItems(type, level) : null;
        for (int i = workers.size(); --i >= 0; ) {
            ((Worker) workers.elementAt(i)).setScript(script);
        }
    }

    public final void setActive(boolean on) {
        active = on;
    }

    public final void setPaused(boolean on) {
        paused = on;
        map.markDirty(true, false);
    }

    public final void setStatus(int k) {
        // Old overlays and disaster alerts are cleared first, so repeated calls do not stack.
        // Kinds 1..9 start a timer at 0, join map.extras and post alert 12; kind 10 only shows the
        // fast animation.
        kind = k;
        map.extras.removeElement(this);
        MapController.removeAlert((byte) 12, this);
        if (parts[0].overlay != null) {
            parts[0].overlay.unregister();
            parts[0].overlay = null;
        }
        if (k != 0) {
            parts[0].overlay = new Animation(k == 10 ? Animation.fastSeq : Animation.defaultSeq);
            if (k < 10) {
                parts[0].level = 0;
                map.extras.addElement(this);
                MapController.postAlert((byte) 12, this);
            }
        }
        map.markDirty(true, false);
    }

    // A disaster left alone too long destroys the building.
    public final void advance() {
        setStatus(0);
        demolish();
    }

    public final void setParts(Vector v) {
        parts = new MapObject[v.size()];
        v.copyInto(parts);
    }

    public final void setEra(int faction) {
        // Unlike setOwner, this leaves the region's era and the dirty flags untouched.
        owner = (byte) faction;
    }

    public final void setOwner(int faction) {
        super.setOwner(faction);
        map.setEra(faction);
        map.markDirty(true, true);
        EconomyManager.markDirty();
    }

    // Captured and razed.
    public final void stop() {
        super.stop();
        demolish();
    }

    public final boolean accepts(Building base) {
        return base != this && base.owner == owner;
    }

    public final boolean hasSlots() {
        return counts != null;
    }

    public final int maxSlots() {
        return getStat(8);
    }

    /**
     * Entries match on bits 16-23 and the low 16 bits are summed. For example, counts {0x50003,
     * 0x50002} give countOf(0x50000) = 5.
     */
    public final int countOf(int good) {
        int n = 0;
        for (int i = hasSlots() ? counts.length : 0; --i >= 0; ) {
            if ((counts[i] & 0xff0000) == (good & 0xff0000)) {
                n += counts[i] & 0xffff;
            }
        }
        return n;
    }

    public final int pendingCount() {
        int n = 0;
        for (int i = hasSlots() ? counts.length : 0; --i >= 0; ) {
            n += counts[i] & 0xffff;
        }
        return n;
    }

    // Takes goods in; returns the room left for that good.
    public final int deposit(int good, int n) {
        // A flag 2 building feeds the shared stock and logs a rising message whenever addStock
        // returns more than 0. It returns the stock cap minus what is held of that type.
        if (hasFlag(2)) {
            n = EconomyManager.addStock(good, n);
            if (n > 0) {
                messageIds.add(good >> 16);
                messageValues.add(EconomyManager.displayValue(good | n));
                messageTimes.add(GameState.progress);
            }
            return EconomyManager.stockCap - EconomyManager.stockOfType(good);
        }
        for (int i = hasSlots() ? counts.length : 0; --i >= 0; ) {
            if ((counts[i] & 0xff0000) == (good & 0xff0000)) {
                // A matching slot fills up to stat 8: with 6 held, 5 arriving and stat 8 = 8, it
                // holds 8 and 0 is returned. With no matching slot, 0 is returned.
                int amount = Math.min((counts[i] & 0xffff) + n, maxSlots());
                counts[i] = (counts[i] & 0xff0000) | amount;
                map.registerClaim(this);
                return maxSlots() - amount;
            }
        }
        return 0;
    }

    // Raises or clears the alert of this id for this building (-1: none).
    public final void setAlert(int alert, int on) {
        if (alert >= 0) {
            if (on != 0) {
                MapController.postAlert((byte) alert, this);
            } else {
                MapController.removeAlert((byte) alert, this);
            }
        }
    }

    public final int goodsCount() {
        return hasSlots() ? counts.length : 0;
    }

    public final boolean showsFirstGood() {
        return !hasSlots() || (counts[0] & 0xff0000) != 0;
    }

    public final int goodAt(int i) {
        return counts[i];
    }

    // Goods just taken into stock rise above the building.
    public final void draw(Graphics g, int sx, int sy) {
        for (int k = messageIds.size; --k >= 0; ) {
            // Each message starts 40 pixels above sy and rises one pixel per 100 units of progress
            // since it was logged, e.g. sy - 55 after 1500 units.
            int y = sy - 40 - (GameState.progress - messageTimes.get(k)) / 100;
            GameUtil.drawSprite(g, sx, y, 114, EconomyManager.iconFrame(messageIds.get(k) << 16));
            GameUtil.drawNumber(g, sx, y - 15, messageValues.get(k), 3, 96);
        }
    }

    // The footprint at the cursor (frame 16 where it does not fit) and the building on it.
    public final void drawOverlay(Graphics g) {
        for (int dx = getStat(10); --dx >= 0; ) {
            for (int dy = getStat(11); --dy >= 0; ) {
                int px = posX + dx;
                int py = posY - dy;
                // Grid to screen is x = (px + py) * 22 and y = (py - px) * 11 before the camera
                // shift; cell (2, 3) lands at (110, 11).
                GameUtil.drawSprite(g, (px + py) * 22 - map.cameraX, (py - px) * 11 - map.cameraY, 46, cellFits(px, py) ? 0 : 16);
            }
        }
        int top = posY - getStat(11) + 1;
        // The origin object is moved to the footprint's top corner each time the overlay is drawn,
        // so it follows the cursor.
        parts[0].placeAt(map, posX, top);
        parts[0].draw(g, (posX + top) * 22 - map.cameraX, (top - posX) * 11 - map.cameraY);
    }
}
