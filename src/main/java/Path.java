/**
 * Finds routes across a TileMap grid with a best-first search that ranks cells by accumulated cost
 * plus Manhattan distance to the goal. findPath rejects trivial or out-of-range requests and looks
 * the endpoint pair up in the map's renderCache. It calls search only on a miss and caches any
 * route found. search shares static scratch grids with pickLowest and relax; these are grown to
 * the largest map or region and wiped at the start of each call, so calls must not overlap. A
 * searched route lists its cells from the reached end back to the start, while straightPath builds
 * an L-shaped route without consulting the map.
 */
public final class Path {

    public IntList xs = new IntList();
    public IntList ys = new IntList();
    private int stepCount;
    public int length;
    public int goalKey;
    public int startKey;
    /**
     * Set when the route is created and refreshed by findPath on each cache hit.
     */
    int stamp = HG.elapsed;
    private static int bestX;
    private static int bestY;
    private static boolean[][] openSet;
    /**
     * Per cell, 0 means unvisited, 1 to 4 give the step back toward the predecessor, and -128
     * marks a start cell. The value is negated once the cell is closed.
     */
    private static byte[][] directions;
    private static int[][] costs;
    /**
     * Holds the cost so far plus the Manhattan distance to the goal; Integer.MAX_VALUE marks cells
     * never reached.
     */
    private static int[][] heuristics;

    public static Path findPath(TileMap map, int fromX, int fromY, int toX, int toY, int mode) {
        if(fromX == toX && fromY == toY) {
            return null;
        } else {
            try {
                if(!map.inBounds(fromX, fromY) || !map.inBounds(toX, toY)) {
                    return null;
                }

                // both endpoints packed into one key, ordered so that either direction hits the same entry
                Integer key = new Integer(fromX <= toX && (fromX != toX || fromY <= toY)?fromX << 24 | fromY << 16 | toX << 8 | toY:toX << 24 | toY << 16 | fromX << 8 | fromY);
                Path path;
                if((path = (Path)map.renderCache.get(key)) == null) {
                    if((path = search(map, fromX, fromY, toX, toY, mode)) != null) {
                        map.renderCache.put(key, path);
                    }

                    // A failed mode 1 search still yields a one-cell route to the target. Its
                    // length of -1 makes hasPath report false, and this route is not cached.
                    if(path == null && mode == 1) {
                        (path = new Path()).xs.add(toX);
                        path.ys.add(toY);
                        path.length = -1;
                    }

                    if(path != null) {
                        // Each key packs x above bit 16. The keys are set only when a route is
                        // built, not when it comes from the cache.
                        path.goalKey = toX << 16 | toY;
                        path.startKey = fromX << 16 | fromY;
                    }
                } else {
                    path.stamp = HG.elapsed;
                }

                return path;
            } catch (Throwable e) {
                // Any exception during the lookup or the search becomes a null result.
                e.printStackTrace();
                return null;
            }
        }
    }

    private static int manhattan(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    private Path() {
    }

    // takes the open cell with the lowest estimate and closes it by negating its direction
    private static final boolean pickLowest() {
        int lowest = Integer.MAX_VALUE;

        for(int x = 0; x < openSet.length; ++x) {
            for(int y = 0; y < openSet[0].length; ++y) {
                // The strict less-than keeps the first cell found in x-then-y order among equal
                // estimates. The scan covers the whole grid on every call.
                if(openSet[x][y] && heuristics[x][y] < lowest) {
                    bestX = x;
                    bestY = y;
                    lowest = heuristics[x][y];
                }
            }
        }

        if(lowest < Integer.MAX_VALUE) {
            openSet[bestX][bestY] = false;
            // Negating keeps the direction code for the walk back but makes the cell fail the >= 0
            // test that admits neighbours; a value of -128 stays -128.
            directions[bestX][bestY] = (byte)(-Math.abs(directions[bestX][bestY]));
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasPath() {
        return this.length != -1;
    }

    public static Path straightPath(int fromX, int fromY, int toX, int toY) {
        // length starts at 1 for the target, which is added last, and grows with each intermediate
        // cell, so it equals the point count. For example, (0,0) to (2,1) yields (0,0), (1,0),
        // (2,0), (2,1) and a length of 4.
        Path path;
        (path = new Path()).length = 1;

        // Moves along x first, then along y; unlike search results, these points run from the
        // start to the target.
        while(fromX != toX) {
            path.xs.add(fromX);
            path.ys.add(fromY);
            ++path.length;
            if(fromX < toX) {
                ++fromX;
            } else {
                --fromX;
            }
        }

        while(fromY != toY) {
            path.xs.add(fromX);
            path.ys.add(fromY);
            ++path.length;
            if(fromY < toY) {
                ++fromY;
            } else {
                --fromY;
            }
        }

        path.xs.add(toX);
        path.ys.add(toY);
        return path;
    }

    private static Path search(TileMap map, int startX, int startY, int goalX, int goalY, int mode) {
        // The grids are rebuilt only when the current map outgrows them. They are then sized to
        // the widest and tallest of this map and every region, so later searches on any of them
        // reuse the arrays.
        if(openSet == null || openSet.length < map.width || openSet[0].length < map.height) {
            int width = map.width;
            int height = map.height;
            if(GameState.hasRegions()) {
                int region = GameState.regionCount();
                while(--region >= 0) {
                    TileMap other;
                    if((other = GameState.getRegion(region)) != null) {
                        width = Math.max(width, other.width);
                        height = Math.max(height, other.height);
                    }
                }
            }

            openSet = new boolean[width][height];
            directions = new byte[width][height];
            costs = new int[width][height];
            heuristics = new int[width][height];
        }

        // Every search wipes the whole grid, not just the map's area. costs needs no reset because
        // relax writes it together with the estimate.
        for(int x = 0; x < openSet.length; ++x) {
            for(int y = 0; y < openSet[x].length; ++y) {
                openSet[x][y] = false;
                directions[x][y] = 0;
                heuristics[x][y] = Integer.MAX_VALUE;
            }
        }

        Building startBuilding = map.getStructureAt(startX, startY);
        Building goalBuilding = map.getStructureAt(goalX, goalY);
        costs[startX][startY] = 0;
        heuristics[startX][startY] = 0;
        // The start cell is marked closed, and the do loop processes it first without going
        // through pickLowest.
        directions[startX][startY] = -128;
        bestX = startX;
        bestY = startY;
        switch(mode) {
        case 0:
        case 1:
        case 3:
            // a path leaving a building may start from any of its border cells
            if(startBuilding != null) {
                int spanX = startBuilding.getStat(10);
                int spanY = startBuilding.getStat(11);
                int dx = spanX;
                while(--dx >= 0) {
                    int dy = spanY;
                    while(--dy >= 0) {
                        // Interior cells are skipped, so only the building's outline seeds the
                        // search. Cells run from posX toward larger x and from posY toward smaller
                        // y.
                        if(dx >= 1 && dx < spanX - 1 && dy >= 1 && dy < spanY - 1) {
                            continue;
                        }
                        int cellX = startBuilding.posX + dx;
                        int cellY = startBuilding.posY - dy;
                        // The seeds share the start marker, so arriving on one of them counts as
                        // taking no step.
                        relax(cellX, cellY, (byte)-128, manhattan(cellX, cellY, goalX, goalY), 0);
                    }
                }
                // Starts the loop from the seed with the lowest estimate instead of the original
                // start cell.
                pickLowest();
            }
            break;
        default:
            break;
        }

        do {
            int curX = bestX;
            int curY = bestY;
            boolean reached;
            switch(mode) {
            // Mode 3 stops at any cell holding an object with flag 4; otherwise it falls back to
            // the mode 0 and 1 rules.
            case 3:
                if(map.objects[curX][curY] != null && map.objects[curX][curY].hasFlag4()) {
                    reached = true;
                    break;
                }
            case 0:
            case 1:
                // With a goal building, entering any of its cells counts as arrival; without one,
                // only the exact goal cell does.
                if(goalBuilding != null) {
                    reached = map.getStructureAt(curX, curY) == goalBuilding;
                    break;
                }
            default:
                reached = curX == goalX && curY == goalY;
                break;
            }

            if(reached) {
                int x = curX;
                int y = curY;
                // Arriving on a start cell means no step was taken, which yields null rather than
                // an empty route.
                if(directions[x][y] == -128) {
                    return null;
                }

                // walk back along the stored directions to the start
                Path path = new Path();
                // Follows direction codes 1 to 4 as y-1, y+1, x+1 and x-1 until it reaches the
                // start marker. xs and ys therefore begin at the arrival cell and end at the
                // start; length counts cells, while stepCount counts moves.
                do {
                    path.xs.add(x);
                    path.ys.add(y);
                    switch(Math.abs(directions[x][y])) {
                    case 1:
                        ++path.stepCount;
                        --y;
                        break;
                    case 2:
                        ++path.stepCount;
                        ++y;
                        break;
                    case 3:
                        ++path.stepCount;
                        ++x;
                        break;
                    case 4:
                        ++path.stepCount;
                        --x;
                        break;
                    default:
                        break;
                    }
                } while(directions[x][y] != -128);

                path.xs.add(x);
                path.ys.add(y);
                path.length = path.xs.size;
                return path;
            }

            // Tries the four neighbours from direction 3 down to 0, taking offsets and opposites
            // from GameState.
            int dir = 4;
            while(--dir >= 0) {
                int backDir = GameState.opposite(dir);
                int nextX = curX + GameState.deltaX(dir);
                int nextY = curY + GameState.deltaY(dir);
                // Converts the opposite direction into the 1-to-4 code that the walk back decodes.
                switch(backDir) {
                case 0:
                    backDir = 1;
                    break;
                case 1:
                    backDir = 3;
                    break;
                case 2:
                    backDir = 2;
                    break;
                case 3:
                    backDir = 4;
                    break;
                default:
                    break;
                }

                // Closed cells hold negative codes, so they are never reopened.
                if(map.inBounds(nextX, nextY) && directions[nextX][nextY] >= 0) {
                    boolean passable;
                    // Odd directions are checked as moves along x. An object with flag 8 in the
                    // left of the two cells blocks the move; otherwise a kind 80 object in either
                    // cell decides by its own flag 8; otherwise a hidden tile on the far side
                    // blocks. Even directions repeat this along y, using flag 16 and the cell with
                    // the larger y.
                    if((dir & 1) == 1) {
                        int edgeX = Math.min(curX, nextX);
                        MapObject edge;
                        if((edge = map.objects[edgeX][curY]) != null && edge.hasFlag8()) {
                            passable = false;
                        } else if((edge = map.objects[curX][curY]) != null && edge.kind == 80) {
                            passable = !edge.hasFlag8();
                        } else if((edge = map.objects[nextX][curY]) != null && edge.kind == 80) {
                            passable = !edge.hasFlag8();
                        } else {
                            passable = !map.tiles[nextX][curY].isHidden();
                        }
                    } else {
                        int edgeY = Math.max(curY, nextY);
                        MapObject edge;
                        if((edge = map.objects[curX][edgeY]) != null && edge.hasFlag16()) {
                            passable = false;
                        } else if((edge = map.objects[curX][curY]) != null && edge.kind == 80) {
                            passable = !edge.hasFlag16();
                        } else if((edge = map.objects[curX][nextY]) != null && edge.kind == 80) {
                            passable = !edge.hasFlag16();
                        } else {
                            passable = !map.tiles[curX][nextY].isHidden();
                        }
                    }

                    if(!passable) {
                        continue;
                    }

                    MapObject obj = map.objects[nextX][nextY];
                    TileInfo tile = map.tiles[nextX][nextY];
                    boolean allowed = true;

                    // Mode 0 refuses only objects of kind 112 or 128.
                    switch(mode) {
                    case 0:
                        if(obj != null) {
                            boolean blocking;
                            switch(obj.kind) {
                            case 112:
                            case 128:
                                blocking = true;
                                break;
                            default:
                                blocking = false;
                                break;
                            }
                            if(blocking) {
                                allowed = false;
                            }
                        }
                        break;
                    // Mode 1 refuses every cell without an object. Kinds 80 and 192 pass, and
                    // kinds 112 and 128 pass only when the object's extra is the goal building and
                    // the step starts outside any structure.
                    case 1:
                        if(obj != null) {
                            switch(obj.kind) {
                            case 80:
                            case 192:
                                break;
                            case 112:
                            case 128:
                                {
                                    Building target;
                                    if((target = map.getStructureAt(goalX, goalY)) != null && target == obj.extra
                                            && map.getStructureAt(curX, curY) == null) {
                                        break;
                                    }
                                    allowed = false;
                                    break;
                                }
                            default:
                                allowed = false;
                                break;
                            }
                            break;
                        }
                        allowed = false;
                        break;
                    // Mode 3 admits objects with flag 4 and goal-building objects entered from
                    // outside, and otherwise applies the mode 2 rules below.
                    case 3:
                        if(obj != null) {
                            if(obj.hasFlag4()) {
                                allowed = true;
                                break;
                            }
                            Building target;
                            if((target = map.getStructureAt(goalX, goalY)) != null && target == obj.extra && map.getStructureAt(curX, curY) == null) {
                                allowed = true;
                                break;
                            }
                        }
                    // A disabled tile refuses entry only when its flags hold the bit for this
                    // direction or its opposite; 16 << dir gives 16, 32, 64 or 128 for directions
                    // 0 to 3. Any other tile must be plain and either empty or holding an object
                    // with flag 4 or flag 2.
                    case 2:
                        if(tile.isDisabled()) {
                            int sideMask = 16 << dir | 16 << GameState.opposite(dir);
                            if((tile.flags & sideMask) != 0) {
                                allowed = false;
                            }
                            break;
                        }
                        if(tile.isPlain() && (obj == null || obj.hasFlag4() || obj.hasFlag2())) {
                            break;
                        }
                        allowed = false;
                        break;
                    // Any other mode admits every cell that passed the edge checks.
                    default:
                        break;
                    }

                    if(allowed) {
                        // turns and flagged tiles cost extra
                        int cost = costs[curX][curY] + 1;
                        // A change of direction costs 2 more. A start cell's code of -128 matches
                        // none of the codes 1 to 4, so the first step always pays it. For example,
                        // from cost 4, a turn onto a tile with flag 2048 costs 4+1+2+3 = 10, and
                        // with the goal 3 cells away the estimate is 13.
                        if(Math.abs(directions[curX][curY]) != backDir) {
                            cost += 2;
                        }

                        if((map.tiles[nextX][nextY].flags & 2048) != 0) {
                            cost += 3;
                        }

                        relax(nextX, nextY, (byte)backDir, cost + manhattan(nextX, nextY, goalX, goalY), cost);
                    }
                }
            }
        } while(pickLowest());
        return null;
    }

    private static void relax(int x, int y, byte direction, int estimate, int cost) {
        // Overwrites any cell that is not yet open, and an open cell when the new estimate is
        // equal or lower, so ties go to the neighbour tried later.
        if(!openSet[x][y] || heuristics[x][y] >= estimate) {
            openSet[x][y] = true;
            directions[x][y] = direction;
            heuristics[x][y] = estimate;
            costs[x][y] = cost;
        }
    }
}
