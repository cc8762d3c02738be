/*
 * MapObject is one occupant of a tile-map cell: a grid position, a kind code, a level, flag bits,
 * a sprite and a frame. placeAt tests whether a cell accepts the object and records the map and
 * position as a side effect. occupy then writes it into map.objects, adds helper marker objects
 * for multi-cell kinds, registers it in the map's log or pending list, and drops spawns touching
 * the cell. remove undoes that. drawOverlay previews the footprint by calling placeAt per cell,
 * while draw chooses sprite and frame by kind. The static factories build preset kinds that these
 * switches recognise.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapObject implements Action {
    /**
     * Set to Integer.MIN_VALUE by the constructor until placeAt runs, so drawOverlay's bounds test
     * rejects an object that was never placed.
     */
    public int gridX;
    public int gridY;
    public byte tag;
    /**
     * Kind code that every switch here dispatches on; occupy can rewrite 192 to 80.
     */
    public int kind;
    /**
     * Meaning depends on kind: a frame threshold for 33–37, a bitmask tested by placeAt for kind
     * 65 markers, and the overlay sprite id for kinds 160/161.
     */
    public int level;
    /**
     * Bit 2 is tested by hasFlag2 (cells that may be overbuilt), bit 4 by hasFlag4, and 0x80
     * enables the extra sprite layer in draw for kind 38.
     */
    public int flags;
    public int baseSprite;
    public int frame;
    /**
     * Second frame: used as the full-level frame for kind 37 and as the sprite-156 variant for
     * kind 38.
     */
    public int altFrame;
    /**
     * Running animation whose current frame replaces or offsets the static frame; for kinds
     * 160/161 a frame of -1 means it has finished.
     */
    public Animation overlay;
    /**
     * Building this object belongs to; its parts array lists the objects that make it up, which is
     * why remove rewrites that array.
     */
    public Building extra;
    public TileMap map;

    MapObject() {
        gridX = Integer.MIN_VALUE;
        gridY = Integer.MIN_VALUE;
    }

    /**
     * Draws at screen position (sx, sy), already projected by the caller. Most cases return after
     * drawing; cases that break fall through to the plain baseSprite/frame draw at the end.
     */
    public final void draw(Graphics g, int sx, int sy) {
        switch (kind) {

            case 33:
            case 34:
            case 35:
            case 36:
                // Below level 15 the frame is forced to one of two fixed frames, but only when
                // sprite 30's info slot 3 is at most 2. For example, level 10 selects 16404 and
                // level 5 selects 16403.
                if (level < 15 && GameUtil.spriteInfo(30, 3) <= 2) {
                    frame = (level > 8) ? 16404 : 16403;
                }
                GameUtil.drawSprite(g, sx, sy, baseSprite, frame);
                return;

            case 37: {
                // Same threshold as kinds 33–36 but with the two frames swapped (level 10 gives
                // 16403). At level 15 or above altFrame is shown, which createBarrier sets equal
                // to its random frame.
                if (level < 15) {
                    frame = (level > 8) ? 16403 : 16404;
                } else {
                    frame = altFrame;
                }
                GameUtil.drawSprite(g, sx, sy, baseSprite, frame);
                return;
            }

            case 38:
                GameUtil.drawSprite(g, sx, sy, baseSprite, frame);
                if ((flags & 0x80) != 0) {
                    // Toggles between variants 0 and 1 every 500 ticks of HG.elapsed: 0–499 gives
                    // 0, 500–999 gives 1.
                    int cycle = (HG.elapsed / 500) & 1;
                    GameUtil.drawSprite(g, sx, sy, 156, GameUtil.makeFrame(cycle, altFrame));
                }
                return;

            case 64:
                // Shifts by one cell along gridY in the projection used by drawOverlay
                // ((px+py)*22, (py-px)*11), then falls through to the default draw.
                sx += 22;
                sy += 11;
                break;

            case 112: {
                int yy = sy;
                if (extra != null) {
                    // Footprint attribute 11 centres the sprite over a larger base: with fp = 3, x
                    // moves by 44 and y by 22, while fp = 1 leaves it in place.
                    int fp = TutorialScript.getAttribute(extra.type, extra.level, 11);
                    sx += (44 * (fp - 1)) / 2;
                    yy = sy + (22 * (fp - 1)) / 2;
                } else {
                    break;
                }
                // The marker sprite is drawn only when this object is the one actually stored at
                // its in-bounds grid cell, not for a floating placement preview.
                if (extra.hasFlag(262144)) {
                    boolean placed = map != null
                            && gridX >= 0 && gridX < map.width && gridY >= 0 && gridY < map.height
                            && map.objects[gridX][gridY] == this;
                    if (placed) {
                        GameUtil.drawSprite(g, sx, yy, 37);
                    }
                }
                extra.visible = true;
                // An unbuilt building adds the overlay's frame as an offset to the base frame
                // instead of replacing it.
                if (!extra.built) {
                    if (overlay != null) {
                        GameUtil.drawSprite(g, sx, yy, baseSprite, frame + overlay.frame);
                    } else {
                        GameUtil.drawSprite(g, sx, yy, baseSprite, frame);
                    }
                } else {
                    GameUtil.drawSprite(g, sx, yy, baseSprite, frame);
                    if (extra.visible) {
                        // Per-type decoration anchored at an offset from the building's position
                        switch (extra.type) {
                            case 0:
                            case 2:
                            case 3:
                            case 4: {
                                int offX = 0;
                                int offY = 0;
                                switch (extra.type) {
                                    case 0:
                                        switch (extra.level) {
                                            case 0:
                                                offX = 16;
                                                offY = -83;
                                                break;
                                            case 1:
                                                offX = 15;
                                                offY = -95;
                                                break;
                                            case 2:
                                                offX = 12;
                                                offY = -98;
                                                break;
                                        }
                                        break;
                                    case 2:
                                        switch (extra.level) {
                                            case 0:
                                                offX = 11;
                                                offY = -91;
                                                break;
                                            case 1:
                                                offX = 20;
                                                offY = -97;
                                                break;
                                            case 2:
                                                offX = 39;
                                                offY = -66;
                                                break;
                                        }
                                        break;
                                    case 3:
                                        switch (extra.level) {
                                            case 0:
                                                offX = 24;
                                                offY = -62;
                                                break;
                                            case 1:
                                                offX = 24;
                                                offY = -72;
                                                break;
                                            case 2:
                                                offX = 25;
                                                offY = -75;
                                                break;
                                        }
                                        break;
                                    case 4:
                                        switch (extra.level) {
                                            case 0:
                                                offX = -4;
                                                offY = -115;
                                                break;
                                            case 1:
                                                offX = 2;
                                                offY = -127;
                                                break;
                                            case 2:
                                                offX = -24;
                                                offY = -139;
                                                break;
                                        }
                                        break;
                                }
                                if (offX != 0 || offY != 0) {
                                    // The last argument, posX + posY, is passed through to
                                    // drawCoinIcon unchanged.
                                    MapController.drawCoinIcon(g, sx + offX, yy + offY, extra.posX + extra.posY);
                                }
                                break;
                            }

                            case 5:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                                // Active buildings of these types get an animated sprite 183 at a
                                // per-type offset.
                                if (extra.active) {
                                    int offX = 0;
                                    int offY = 0;
                                    switch (extra.type) {
                                        case 5:
                                            offX = 2;
                                            offY = -56;
                                            break;
                                        case 8:
                                            offX = -6;
                                            offY = -66;
                                            break;
                                        case 9:
                                            offX = -12;
                                            offY = -61;
                                            break;
                                        case 10:
                                            offX = 14;
                                            offY = -58;
                                            break;
                                        case 11:
                                            offX = -2;
                                            offY = -61;
                                            break;
                                        case 12:
                                            offX = 6;
                                            offY = -69;
                                            break;
                                    }
                                    if (offX != 0 || offY != 0) {
                                        int frames = GameUtil.spriteInfo(183, 2);
                                        GameUtil.drawSprite(g, sx + offX, yy + offY, 183,
                                                ((HG.elapsed / 100 + sx + yy) % frames + frames) % frames);
                                    }
                                }
                                break;
                        }

                        // A second layer keyed on the building's own kind, animated from the first
                        // part's overlay. It assumes parts[0] and its overlay exist.
                        switch (extra.kind) {
                            case 1:
                                GameUtil.drawSprite(g, sx, yy, 179, extra.parts[0].overlay.frame);
                                break;
                            case 2:
                                GameUtil.drawSprite(g, sx, yy, 182, extra.parts[0].overlay.frame);
                                break;
                            case 3:
                                GameUtil.drawSprite(g, sx, yy, 181, extra.parts[0].overlay.frame);
                                break;
                            case 10:
                                GameUtil.drawSprite(g, sx, yy, 184, extra.parts[0].overlay.frame);
                                // For kind 10, reaching overlay frame 7 resets the building's
                                // status to 0 during drawing.
                                if (extra.parts[0].overlay.frame == 7) {
                                    extra.setStatus(0);
                                }
                                break;
                        }
                    }
                }
                return;
            }

            case 160:
            case 161: {
                GameUtil.drawSprite(g, sx, sy, baseSprite, frame);
                if (overlay != null) {
                    // The finished animation is unregistered and dropped here, so later draws show
                    // only the base sprite. Otherwise the overlay is drawn using level as the
                    // sprite id, which createUnit sets to 185.
                    if (overlay.frame == -1) {
                        overlay.unregister();
                        overlay = null;
                    } else {
                        GameUtil.drawSprite(g, sx, sy, level, overlay.frame);
                    }
                }
                return;
            }

            case 192:
                return;

            default:
                // For any other kind a live overlay's frame replaces the stored frame entirely.
                if (overlay != null) {
                    GameUtil.drawSprite(g, sx, sy, baseSprite, overlay.frame);
                    return;
                }
                break;
        }
        GameUtil.drawSprite(g, sx, sy, baseSprite, frame);
    }

    public final void drawOverlay(Graphics g) {
        // Accepts positions up to one cell outside the map on each side; an unplaced object
        // (MIN_VALUE) fails immediately.
        if (gridX < -1 || gridY < -1 || gridX >= map.width + 1 || gridY >= map.height + 1) {
            return;
        }

        int baseX = gridX;
        int baseY = gridY;
        // Stats 10 and 11 give the building's footprint width and height in cells; a plain object
        // covers one cell.
        int spanX = (extra == null) ? 1 : extra.getStat(10);
        int spanY = (extra == null) ? 1 : extra.getStat(11);

        // Cells are visited from the far corner down to (0,0). Because placeAt overwrites
        // gridX/gridY with each cell tested, ending at dx = dy = 0 leaves the object's position
        // back at the base cell.
        for (int dx = spanX; --dx >= 0; ) {
            for (int dy = spanY; --dy >= 0; ) {
                int px = baseX + dx;
                int py = baseY + dy;
                int sx = (px + py) * 22 - map.cameraX;
                int sy = (py - px) * 11 - map.cameraY;
                int frameIndex = 0;
                // Tile sprite 46 frame 0 marks a valid cell and frame 16 an invalid one. The
                // object itself is drawn once, on the base cell, after its tile is tinted.
                if (!placeAt(map, px, py)) {
                    frameIndex = 16;
                }
                GameUtil.drawSprite(g, sx, sy, 46, frameIndex);
                if (dx == 0 && dy == 0) {
                    draw(g, sx, sy);
                }
            }
        }
    }

    /**
     * Callers are expected to have set map, gridX and gridY (for instance via placeAt). Any
     * previous occupant is removed first, so its list registration and markers are undone before
     * this object takes the cell. Always returns false.
     */
    public final boolean occupy() {
        if (map.objects[gridX][gridY] != null) {
            map.objects[gridX][gridY].remove();
        }
        map.objects[gridX][gridY] = this;

        switch (kind) {
            case 33:
            case 34:
            case 35:
            case 36:
            case 38:
                map.log.addElement(this);
                break;

            case 37:
                map.pending.addElement(this);
                break;

            case 64: {
                // A kind 64 stone covers a 2×2 block: one shared kind 65 marker, copying the
                // stone's level, fills the three cells to +x, +y and the diagonal. placeAt later
                // tests that level as a bitmask.
                MapObject marker = new MapObject();
                marker.kind = 65;
                marker.level = level;
                marker.baseSprite = -1;
                map.objects[gridX + 1][gridY] = marker;
                map.objects[gridX][gridY + 1] = marker;
                map.objects[gridX + 1][gridY + 1] = marker;
                break;
            }

            case 161: {
                // Kind 161 covers (x,y), (x+1,y), (x,y-1) and (x+1,y-1). The kind 162 marker
                // stores the owner's grid position so that removing any marker cell can find and
                // remove the owner.
                MapObject marker = new MapObject();
                marker.kind = 162;
                marker.baseSprite = -1;
                marker.frame = 0;
                marker.flags = 2;
                marker.map = map;
                marker.gridX = gridX;
                marker.gridY = gridY;
                map.objects[gridX + 1][gridY] = marker;
                map.objects[gridX][gridY - 1] = marker;
                map.objects[gridX + 1][gridY - 1] = marker;
                break;
            }

            case 192:
                // On a disabled tile a kind 192 object is stored as kind 80, which changes how
                // later switches treat it.
                if (map.tiles[gridX][gridY].isDisabled()) {
                    kind = 80;
                }
                break;
        }

        // Packs the cell into one int with x in the high 16 bits and y in the low bits: cell (3,5)
        // gives 0x30005. This matches the route start and goal keys compared below.
        int targetKey = (gridX << 16) | gridY;
        int i = map.spawns.size();
        // Iterates backwards so removeElementAt does not shift an unvisited element into the
        // current index. A spawn standing on the cell, or with a route starting or ending there,
        // is detached and dropped.
        while (--i >= 0) {
            Worker unit = (Worker) map.spawns.elementAt(i);
            if ((unit.tileX == gridX && unit.tileY == gridY)
                    || (unit.route != null && unit.route.startKey == targetKey)
                    || (unit.route != null && unit.route.goalKey == targetKey)) {
                unit.removeFromCell();
                map.spawns.removeElementAt(i);
            }
        }

        int count = GameState.regionCount();
        // Every region's render cache is cleared so the changed cell is redrawn.
        while (--count >= 0) {
            if (GameState.getRegion(count) != null) {
                GameState.getRegion(count).renderCache.clear();
            }
        }

        return false;
    }

    public final void remove() {
        // Without a map only the building parts list is updated.
        if (map != null) {
            switch (kind) {
                case 33:
                case 34:
                case 35:
                case 36:
                case 38:
                    map.log.removeElement(this);
                    break;

                case 37:
                    map.pending.removeElement(this);
                    break;

                case 161: {
                    // Clears the whole 2×2 block, including this cell, by mirroring the offsets
                    // occupy used: dx and dy each take 1 then 0.
                    for (int dx = 2; --dx >= 0; ) {
                        for (int dy = 2; --dy >= 0; ) {
                            map.objects[gridX + dx][gridY - dy] = null;
                        }
                    }
                    break;
                }

                case 162: {
                    // A marker's grid position is its owner's cell. Removing the owner clears all
                    // four cells, so the early return skips both the own-cell clear and the parts
                    // update.
                    MapObject linked = map.objects[gridX][gridY];
                    if (linked != null && linked.kind == 161) {
                        linked.remove();
                    }
                    return;
                }
            }
            map.objects[gridX][gridY] = null;
        }

        if (extra != null) {
            // The parts array is copied into a Vector so this object can be dropped by identity
            // and the shortened list handed back to the building.
            Vector remaining = new Vector(extra.parts.length);
            for (int i = 0; i < extra.parts.length; i++) {
                remaining.addElement(extra.parts[i]);
            }
            remaining.removeElement(this);
            extra.setParts(remaining);
        }
    }

    /**
     * The map and position are recorded before any test, so even a failed check moves the object.
     * The result is true only when the cell can take it.
     */
    public final boolean placeAt(TileMap map, int gx, int gy) {
        this.map = map;
        this.gridX = gx;
        this.gridY = gy;

        if (!map.inBounds(gx, gy)) {
            return false;
        }

        TileInfo tile = map.tiles[gx][gy];
        MapObject occupant = map.objects[gx][gy];

        int sizeMask = (extra == null) ? 0 : extra.getStat(12);
        int constraintMask = (extra == null) ? 0 : extra.getStat(1);

        switch (kind) {
            default:
                break;

            case 64: {
                // A stone needs both coordinates even and the tile bit 0x1000 set. Passing this
                // only lets it continue to the general tests below.
                if ((gx & 1) != 1 && (gy & 1) != 1) {
                    TileInfo sourceTile = map.tiles[gx][gy];
                    if ((sourceTile.flags & 0x1000) == 0) {
                        return false;
                    }
                } else {
                    return false;
                }
                break;
            }

            case 192: {
                // The high nibble of the low byte gives the terrain class.
                int terrain = tile.flags & 0xF0;
                // An enabled tile must be plain and either empty or hold an occupant with flag 4
                // or flag 2. A disabled tile is accepted only for terrain values 80 or 160.
                if (!tile.isDisabled()) {
                    return tile.isPlain()
                            && (occupant == null || occupant.hasFlag4() || occupant.hasFlag2());
                }
                return terrain == 80 || terrain == 160;
            }
        }

        if (sizeMask != 0) {
            // The building footprint is read as a 4-wide bit grid, with bit = column offset + 4 ×
            // row offset measured from (posX, posY) with y counted downward. For posX = 2, posY =
            // 5 and cell (3,4): 1 + 4 = bit 5.
            int gridRy = (extra.posY - gy) << 2;
            int bitIndex = (gx - extra.posX) + gridRy;
            // A low-half bit requires a hidden tile, and the same bit shifted up 16 requires tile
            // flag 0x2000. A cell with neither bit set continues to the later tests.
            if ((sizeMask & (1 << bitIndex)) != 0) {
                return tile.isHidden();
            }
            if ((sizeMask & (1 << bitIndex << 16)) != 0) {
                return (tile.flags & 0x2000) != 0;
            }
        }

        // With constraint bit 0x40000 the cell must already hold stone ground: a 65 marker
        // anywhere, or the 64 stone itself only at (posX, posY - 1). Case 64 falls through into
        // 65.
        if ((constraintMask & 0x40000) != 0) {
            if (occupant == null) {
                return false;
            }
            switch (occupant.kind) {
                default:
                    return false;

                case 64:
                    if (gx != extra.posX || gy != extra.posY - 1) {
                        return false;
                    }
                case 65:
                    break;
            }
            int requiredLevel = TutorialScript.getRewardLevel(extra.type, extra.level);
            // The stone's level is a bitmask of allowed reward levels: a required level of 2
            // passes only if bit value 4 is set.
            return (occupant.level & (1 << requiredLevel)) != 0;
        }

        // Default rule: the cell is empty or its occupant has flag 2, and the tile is both blocked
        // and plain.
        if ((map.objects[gx][gy] == null || map.objects[gx][gy].hasFlag2())
                && tile.isBlocked() && tile.isPlain()) {
            return true;
        }
        return false;
    }

    public static MapObject createBarrier() {
        MapObject obj = new MapObject();
        obj.kind = 37;
        obj.level = 30;
        obj.baseSprite = 30;
        // altFrame matches the random frame because level 30 makes draw show altFrame for kind 37.
        obj.frame = GameUtil.randomBoolean() ? 16401 : 16402;
        obj.altFrame = obj.frame;
        obj.flags |= 3;
        return obj;
    }

    public static MapObject createFence() {
        MapObject obj = new MapObject();
        obj.kind = 48;
        obj.level = Integer.MAX_VALUE;
        obj.baseSprite = 36;
        // Info slot 3 of a sprite is used throughout as the variant count passed to random.
        int variant = GameUtil.spriteInfo(obj.baseSprite, 3);
        obj.frame = GameUtil.makeFrame(0, GameUtil.random(variant));
        obj.flags |= 2;
        return obj;
    }

    public static MapObject createTower() {
        MapObject obj = new MapObject();
        obj.kind = 49;
        obj.level = Integer.MAX_VALUE;
        obj.baseSprite = 38;
        int variant = GameUtil.spriteInfo(obj.baseSprite, 3);
        obj.frame = GameUtil.makeFrame(0, GameUtil.random(variant));
        // No flag 2, so by the final placeAt rule a tower cannot be overbuilt.
        obj.overlay = new Animation(Animation.halfTurnSlowSeq);
        return obj;
    }

    public static MapObject createStone(int level) {
        MapObject obj = new MapObject();
        obj.kind = 64;
        obj.level = level;
        obj.baseSprite = 37;
        int variant = GameUtil.spriteInfo(obj.baseSprite, 3);
        obj.frame = GameUtil.makeFrame(0, GameUtil.random(variant));
        return obj;
    }

    public static MapObject createWall(int sprite) {
        MapObject obj = new MapObject();
        obj.kind = 176;
        obj.flags |= 2;
        obj.baseSprite = sprite;
        return obj;
    }

    public static MapObject createFromTemplate(Building building, int level) {
        MapObject obj = new MapObject();
        obj.extra = building;
        // Attribute 14 of the building's type and level decides the object's kind.
        obj.kind = TutorialScript.getAttribute(building.type, building.level, 14);
        obj.flags |= 2;
        obj.level = level;
        obj.frame = 0;

        switch (obj.kind) {
            default:
                break;

            case 33:
            case 34:
            case 35:
            case 36: {
                switch (obj.kind) {
                    default:
                        break;
                    case 33:
                        obj.baseSprite = 32;
                        break;
                    case 34:
                        obj.baseSprite = 33;
                        break;
                    case 35:
                        obj.baseSprite = 34;
                        break;
                    case 36:
                        obj.baseSprite = 35;
                        break;
                }

                if (level >= 0) {
                    int variants = GameUtil.spriteInfo(obj.baseSprite, 3);
                    obj.flags |= 0x80;
                    // The level picks a variant proportionally over a 0–10 scale. With 5 variants,
                    // level 10 gives variant 4 and level 5 gives 2. Only levels of 0 or more set
                    // 0x80 and scale.
                    obj.frame = GameUtil.makeFrame(0, obj.level * (variants - 1) / 10);
                }
                break;
            }

            case 37:
                obj.baseSprite = 30;
                obj.level = Math.max(level, 0);
                break;

            case 38:
                obj.baseSprite = 31;
                obj.level = Math.max(level, 0);
                // Only a nonzero level gets the sprite-156 layer, whose variant is stored in
                // altFrame and drawn by case 38.
                if (obj.level != 0) {
                    obj.flags |= 0x80;
                    int variant = GameUtil.spriteInfo(156, 3);
                    obj.altFrame = GameUtil.random(variant);
                }
                break;
        }

        return obj;
    }

    public static MapObject createUnit(int kind, boolean busy) {
        MapObject obj = new MapObject();
        obj.kind = kind;
        obj.baseSprite = 79;
        obj.flags = 2;
        // For kinds 160/161, level 185 is the sprite id draw uses for the overlay.
        obj.level = 185;
        obj.frame = 0;

        if (kind == 160) {
            obj.baseSprite = 80 + GameUtil.random(3);
        }

        // Only an idle (not busy) kind 161 gets the spinning overlay.
        if (!busy && kind == 161) {
            obj.overlay = new Animation();
            obj.overlay.setSequence(Animation.spinSeq);
        }

        return obj;
    }

    public static MapObject createCastle() {
        MapObject obj = new MapObject();
        obj.kind = 192;
        obj.level = 10;
        // 0x64 sets bits 4, 32 and 64, so hasFlag4 is true and hasFlag2 false.
        obj.flags |= 0x64;
        obj.baseSprite = 39 + GameState.getHome().theme;
        return obj;
    }

    public final int getGridX() {
        return gridX;
    }

    public final int getGridY() {
        return gridY;
    }

    public final String getLabel() {
        switch (kind) {
            case 64:
            case 65:
                return GameUtil.getText(62);

            case 112:
            // Assumes extra is set for these kinds.
            case 128:
                return extra.getLabel();

            default:
                return null;
        }
    }

    public final boolean hasFlag8() {
        return (flags & 8) != 0;
    }

    public final boolean hasFlag16() {
        return (flags & 16) != 0;
    }

    public final boolean hasFlag2() {
        return (flags & 2) != 0;
    }

    public final boolean hasFlag4() {
        return (flags & 4) != 0;
    }
}
