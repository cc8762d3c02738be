/*
 * Holds one region's tile grid and generates or restores it. Fresh maps are built by initialize:
 * tile templates, then terrain, then stones, barriers, fences and decorations, then spawn points.
 * Saved maps are rebuilt by load, which reads fields in the order save writes them. Each frame,
 * refreshCache recomputes object frames, connection tags and building supply once markDirty has
 * flagged a change, and render then paints the grid back to front in isometric rows. The popups
 * list carries amounts in transit between cells; queueEffect adds them, updateEffects moves them
 * along, and the Node found at the target cell receives them. allUnits is static and shared by
 * every map, while occupants holds only the units given a rally cell on this map.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
  public String levelName;
  public int cameraX;
  public int cameraY;
  /**
   * Cell of this map on the region grid. findNearestUnit measures squared distances between maps
   * with it, and updateUnits walks free units toward it.
   */
  public byte homeX;
  public byte homeY;
  /**
   * Offset inside the home cell that ends a free unit's walk. initialize draws it from -100 to
   * 100, which fits in a byte.
   */
  public byte biasX = 0;
  public byte biasY = 0;
  public byte theme = 0;
  public byte era = 1;
  public boolean complete = false;
  /**
   * Bit set read by hasFlag. Starting at -1 sets every bit, so every index passes until load
   * replaces the value.
   */
  public int flags = -1;

  /**
   * Indexed [x][y]. Entries point at the static template arrays, so a write to one entry's flags
   * shows in every cell that shares that template.
   */
  public TileInfo[][] tiles;
  public MapObject[][] objects;
  /**
   * Head of a per-cell linked list of workers chained by cellNext and cellPrev. render re-sorts it
   * by offsetY each frame.
   */
  public Worker[][] sprites;

  /**
   * Emptied whenever refreshCache handles a tile change.
   */
  Hashtable renderCache = new Hashtable(100);
  /**
   * Buildings on this map. Supply, save, getStructure and the owner queries all iterate over this
   * list.
   */
  protected Vector structures = new Vector(32, 16);
  protected Vector extras = new Vector();
  public Building home;
  public Vector pending = new Vector(32, 16);
  public Vector log = new Vector(16, 8);
  public int[][] stats = new int[TutorialScript.buildingTypeCount()][5];
  public int[][] reserves = new int[TutorialScript.buildingTypeCount()][5];
  /**
   * Maps each claimed Building to the GameState.progress value at which it was registered.
   * findBestTarget ages claims from that value.
   */
  private Hashtable claimed = new Hashtable();
  /**
   * Buildings handed out by findBestTarget. registerClaim refuses these until releaseClaim drops
   * them.
   */
  private Vector released = new Vector();
  public Building headquarters = null;
  /**
   * Units that hold a rally cell on this map, meaning their pendingRoute is this map. Slot
   * searches in placeUnit test startX and startY against this list.
   */
  private Vector occupants = new Vector();
  private static Vector allUnits = new Vector();
  public Vector floaters = new Vector(32, 16);
  /**
   * Column 0 is summed by totalPopulation and written by save. Column 2 drives spawnVisitors.
   */
  public int[][] resourceTotals = new int[5][3];
  /**
   * Workers created by collectSpawnPoints and ticked by updateSprites. They are rebuilt at random
   * on every load and never saved.
   */
  public Vector spawns = new Vector();

  public int width;
  public int height;
  public boolean showGrid = false;
  public boolean loaded = false;

  /**
   * Shared by all maps and built once by initTileTemplates. tickTileAnimations advances their
   * animations once per call for every map together.
   */
  private static TileInfo[] grassTiles;
  private static TileInfo[] woodTiles;
  private static TileInfo[] floorTiles;
  private static TileInfo[] roadTiles;
  private static TileInfo[] edgeTiles;
  private static TileInfo[] coastTiles;
  private static Animation roadDecalA;
  private static Animation roadDecalB;

  // entries: amount, fromX, fromY, toX, toY, type, duration, elapsed
  private Vector popups = new Vector();
  /**
   * markDirty sets unitsDirty whenever it sets tilesDirty, so a tile change always triggers the
   * supply recalculation too.
   */
  private boolean tilesDirty;
  private boolean unitsDirty;

  /**
   * buildMinimap sets both to 45.
   */
  public static int mapPixelW;
  public static int mapPixelH;
  private Image minimap;

  /**
   * Each cost is the larger of its figure and 30, so none falls below 30. For example, costSmall
   * evaluates to 120.
   */
  public static final int costSmall = Math.max(120, 30);
  public static final int costMedium = Math.max(60, 30);
  public static final int costLarge = Math.max(60, 30);
  public static final int costHuge = Math.max(150, 30);
  public static final int costCastle = Math.max(150, 30);
  public static final int costWall = Math.max(150, 30);

  /**
   * Valid cells run from 0 to width-1 and from 0 to height-1.
   */
  public final boolean inBounds(int x, int y)
  {
    if ((x < 0) || (y < 0) || (x >= this.width) || (y >= this.height))
    {
      return false;
    }
    return true;
  }

  /**
   * Off-map cells and hidden tiles block movement. An empty cell is walkable. Objects of kind 0xC0
   * never block, and any other object blocks unless hasFlag2 is set.
   */
  public final boolean isWalkable(int x, int y)
  {
    if (!this.inBounds(x, y))
    {
      return false;
    }

    if (this.tiles[x][y].isHidden())
    {
      return false;
    }

    MapObject obj;
    if ((obj = this.objects[x][y]) != null)
    {
      switch (obj.kind)
      {
        case 0xC0:
        {
          return true;
        }
      }

      if (!obj.hasFlag2())
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Lazily fills each static template array once. Both load and initialize call it before writing
   * any tile, because every cell refers to one of these entries.
   */
  private static void initTileTemplates()
  {
    if (grassTiles == null)
    {
      // The number of grass variants comes from the sprite table entry 20. Variant i uses frame i.
      grassTiles = new TileInfo[GameUtil.spriteInfo(20, 3)];
      for (short i = 0; i < grassTiles.length; ++i)
      {
        grassTiles[i] = new TileInfo();
        grassTiles[i].flags = 0;
        grassTiles[i].tileId = 20;
        grassTiles[i].paletteId = GameUtil.makeFrame(0, i);
      }
    }
    if (woodTiles == null)
    {
      woodTiles = new TileInfo[GameUtil.spriteInfo(21, 3)];
      for (short i = 0; i < woodTiles.length; ++i)
      {
        woodTiles[i] = new TileInfo();
        // Flag 0x1000 marks a tile that placeLargeTiles spreads over a 2x2 block. render draws
        // such a tile only at the even-coordinate corner.
        woodTiles[i].flags = 0x1000;
        woodTiles[i].tileId = 21;
        woodTiles[i].paletteId = GameUtil.makeFrame(0, i);
      }
    }
    if (floorTiles == null)
    {
      floorTiles = new TileInfo[32];
      for (short i = 0; i < floorTiles.length; ++i)
      {
        floorTiles[i] = new TileInfo();

        // load treats bit 0x200 in saved flags as floor, as opposed to grass.
        floorTiles[i].flags = 0x300;
        floorTiles[i].overlayItem = new Animation(Animation.fastSeq);
        // Each floor tile randomizes its starting frame so that water does not animate in
        // lockstep. unregister leaves ticking to tickTileAnimations.
        floorTiles[i].overlayItem.randomizeIndex();
        floorTiles[i].overlayItem.unregister();
        floorTiles[i].topItem = new Animation(Animation.halfTurnSeq);
        floorTiles[i].topItem.randomizeIndex();
        floorTiles[i].topItem.unregister();
      }
    }

    if (roadTiles == null)
    {
      // Sixteen slots, one per connection mask. Mask 0 and mask 15 have no template and stay null.
      roadTiles = new TileInfo[16];

      roadDecalA = new Animation(Animation.leftSeq);
      roadDecalA.unregister();

      roadDecalB = new Animation(Animation.halfTurnFastSeq);
      roadDecalB.unregister();

      // indexed by the mask of connected directions
      roadTiles[10] = new TileInfo(27, 0);
      roadTiles[5] = new TileInfo(27, 32);
      roadTiles[12] = new TileInfo(27, 64);
      roadTiles[9] = new TileInfo(27, 80);

      // Masks 3, 6, 9 and 12 join two adjacent directions. The earlier four entries (10, 5, 12, 9)
      // and these cover pairs; 14, 11, 13 and 7 join three directions.
      roadTiles[3] = new TileInfo(27, 96);
      roadTiles[6] = new TileInfo(27, 112);
      roadTiles[14] = new TileInfo(28, 0);
      roadTiles[11] = new TileInfo(28, 16);

      roadTiles[13] = new TileInfo(28, 32);
      roadTiles[7] = new TileInfo(28, 48);

      // Single-direction masks 1, 2, 4 and 8 are road ends and get flag 0x400.
      roadTiles[1] = new TileInfo(29, 0);
      roadTiles[1].flags |= 0x400;
      roadTiles[4] = new TileInfo(29, 16);
      roadTiles[4].flags |= 0x400;
      roadTiles[8] = new TileInfo(29, 32);
      roadTiles[8].flags |= 0x400;
      roadTiles[2] = new TileInfo(29, 48);
      roadTiles[2].flags |= 0x400;

      int i = roadTiles.length;
      while (--i >= 0)
      {
        TileInfo ln;
        if ((ln = roadTiles[i]) != null)
        {
          // The connection mask is stored in flag bits 4 to 7. Road building reads it back with
          // (flags >> 4) & 0xF to add links, and load uses it to pick the template again.
          ln.flags |= 0x4000;
          ln.flags |= i << 4;

          if (ln.isBlinking())
          {
            ln.topItem = new Animation(Animation.upSeq);
            ln.topItem.randomizeIndex();
            ln.topItem.unregister();
          }

          // The overlay depends on the sprite-table value for the tile image. Tiles sharing an
          // image share roadDecalA or roadDecalB, so each decal animates once for all of them.
          switch (GameUtil.spriteInfo(ln.tileId, 2))
          {
            case 2:
            {
              ln.overlayItem = roadDecalA;
              break;
            }
            case 4:
            {
              ln.overlayItem = roadDecalB;
              break;
            }
          }
        }
      }
    }

    if (edgeTiles == null)
    {
      // Indexed by the four-bit mask of water quadrants computed in generateTerrain.
      edgeTiles = new TileInfo[16];

      // Masks 0, 5, 10 and 15 have no edge art. A cell with mask 5, 10 or 15 is turned into water
      // instead.
      edgeTiles[0] = null;
      edgeTiles[5] = null;
      edgeTiles[10] = null;
      edgeTiles[15] = null;

      edgeTiles[1] = new TileInfo();
      edgeTiles[1].flags = 0x800;
      edgeTiles[1].paletteId = GameUtil.makeFrame(0, 10);

      edgeTiles[2] = new TileInfo();
      edgeTiles[2].flags = 0x800;
      edgeTiles[2].paletteId = GameUtil.makeFrame(0, 9);

      edgeTiles[3] = new TileInfo();
      edgeTiles[3].flags = 0x800;
      edgeTiles[3].paletteId = GameUtil.makeFrame(0, 1);

      edgeTiles[4] = new TileInfo();
      edgeTiles[4].flags = 0x800;
      edgeTiles[4].paletteId = GameUtil.makeFrame(0, 8);

      edgeTiles[6] = new TileInfo();
      edgeTiles[6].flags = 0x800;
      edgeTiles[6].paletteId = GameUtil.makeFrame(0, 3);

      edgeTiles[7] = new TileInfo();
      edgeTiles[7].flags = 0x800;
      edgeTiles[7].paletteId = GameUtil.makeFrame(0, 7);

      edgeTiles[8] = new TileInfo();
      edgeTiles[8].flags = 0x800;
      edgeTiles[8].paletteId = GameUtil.makeFrame(0, 11);

      // Entries 9 and 11 start from 0x400 instead of 0x800, and the loop below adds only 0x400, so
      // these two never carry 0x800.
      edgeTiles[9] = new TileInfo();
      edgeTiles[9].flags = 0x400;
      edgeTiles[9].paletteId = GameUtil.makeFrame(0, 2);
      edgeTiles[11] = new TileInfo();
      edgeTiles[11].flags = 0x400;
      edgeTiles[11].paletteId = GameUtil.makeFrame(0, 4);

      edgeTiles[12] = new TileInfo();
      edgeTiles[12].flags = 0x800;
      edgeTiles[12].paletteId = GameUtil.makeFrame(0, 0);

      edgeTiles[13] = new TileInfo();
      edgeTiles[13].flags = 0x800;
      edgeTiles[13].paletteId = GameUtil.makeFrame(0, 5);

      edgeTiles[14] = new TileInfo();
      edgeTiles[14].flags = 0x800;
      edgeTiles[14].paletteId = GameUtil.makeFrame(0, 6);

      for (int i = 0; i < edgeTiles.length; ++i)
      {
        if (edgeTiles[i] != null)
        {
          edgeTiles[i].tileId = 25;
          // Storing the mask in the low four flag bits lets load and roadDirections recover it
          // from flags.
          edgeTiles[i].flags |= i;
          edgeTiles[i].flags |= 0x400;

          edgeTiles[i].topItem = new Animation(Animation.upSeq);
          edgeTiles[i].topItem.randomizeIndex();
          edgeTiles[i].topItem.unregister();
        }
      }
    }

    if (coastTiles == null)
    {
      // fixTileEdges reads indices up to variant + 3, which is 5, so this sprite needs at least
      // six frames.
      coastTiles = new TileInfo[GameUtil.spriteInfo(26, 3)];
      for (short i = 0; i < coastTiles.length; ++i)
      {
        coastTiles[i] = new TileInfo();
        coastTiles[i].flags = 0x2500;
        coastTiles[i].tileId = 26;
        coastTiles[i].paletteId = GameUtil.makeFrame(0, i);

        coastTiles[i].topItem = new Animation(Animation.upSeq);
        coastTiles[i].topItem.randomizeIndex();
        coastTiles[i].topItem.unregister();
      }
    }
  }

  /**
   * Lays grass, carves lakes, erodes the borders and scatters ponds. It then smooths water edges
   * with mask tiles and runs roads out from towers toward the coast. Finally it adds coast
   * variants and 2x2 wood blocks and randomizes the water art. Water is written only as
   * floorTiles[0] until the last loop picks random floor variants.
   */
  private void generateTerrain(int reserved, int lakeCount, int roadCount, int pondCount)
  {
    for (int x = 0; x < this.width; ++x)
    {
      for (int y = 0; y < this.height; ++y)
      {
        this.tiles[x][y] = grassTiles[GameUtil.random(grassTiles.length)];
      }
    }

    if (lakeCount > 0)
    {
      // The two anchors pick the map corner for the first lake. Both flip after each lake, so a
      // second lake lands in the diagonally opposite corner.
      boolean leftAnchor = GameUtil.randomBoolean();
      boolean topAnchor = GameUtil.randomBoolean();
      GameUtil.randomBoolean();

      while (--lakeCount >= 0)
      {
        // Each lake is a rectangle between a sixth and a third of the map on each axis, flush with
        // its corner.
        int sectionWidth = GameUtil.randomRange(this.width / 6, this.width / 3);
        int sectionHeight = GameUtil.randomRange(this.height / 6, this.height / 3);

        int left = leftAnchor ? 0 : this.width - sectionWidth;
        int top = topAnchor ? 0 : this.height - sectionHeight;

        int x = left + sectionWidth;
        while (--x >= left)
        {
          int y = top + sectionHeight;
          while (--y >= top)
          {
            this.tiles[x][y] = floorTiles[0];
          }
        }
        leftAnchor = !leftAnchor;
        topAnchor = !topAnchor;
      }
    }

    int westTop = Integer.MAX_VALUE;
    int westBottom = Integer.MIN_VALUE;
    int northWest = Integer.MAX_VALUE;
    int northEast = Integer.MIN_VALUE;

    // Finds the span of plain tiles on column 0 and on the last row. The spans are then shrunk
    // inward so the entrance boxes of isNearStart stay off the lakes.
    for (int y = 0; y < this.height; ++y)
    {
      if (this.tiles[0][y].isPlain())
      {
        westTop = Math.min(westTop, y);
        westBottom = Math.max(westBottom, y);
      }
    }

    for (int x = 0; x < this.width; ++x)
    {
      if (this.tiles[x][this.height - 1].isPlain())
      {
        northWest = Math.min(northWest, x);
        northEast = Math.max(northEast, x);
      }
    }

    westTop = westTop + 7;
    westBottom = westBottom - 4;
    northWest = northWest + 4;
    northEast = northEast - 7;

    // two entrance points that are kept clear of water and roads
    int westX = GameUtil.random(2);
    // The west entrance sits on column 0 or 1, and the north entrance within the last three rows.
    int westY = GameUtil.randomRange(westTop, westBottom);
    int northX = GameUtil.randomRange(northWest, northEast);
    int northY = GameUtil.randomRange(this.height - 3, this.height - 1);

    // erode the map border with water
    int side = 4;
    // Handles sides 3 down to 0. The mask 0xF includes every side. Sides 1 and 3 step along y and
    // sides 0 and 2 along x. Side 1 starts at x = width-1 and side 2 at y = height-1.
    while (--side >= 0)
    {
      if ((0xF & (1 << side)) != 0)
      {
        int inward = GameState.opposite(side);
        int stepY = side & 1;
        int stepX = 1 - stepY;
        int startX = side == 1 ? this.width - 1 : 0;
        int startY = side == 2 ? this.height - 1 : 0;

        do
        {
          int x = startX;
          int y = startY;
          int limit = 10;
          // Skips inward over up to 10 tiles that are already hidden, so erosion continues where
          // earlier water ends.
          for (; --limit >= 0 && this.tiles[x][y].isHidden(); x += GameState.deltaX(inward), y += GameState.deltaY(inward))
          {
          }
          int count = 3;
          while (--count >= 0)
          {
            this.tiles[x][y] = floorTiles[0];
            x = x + GameState.deltaX(inward);
            y = y + GameState.deltaY(inward);
            // Writes one to three water tiles, stopping on a coin flip. Inside an entrance box the
            // loop breaks while count is 2, so exactly one tile is written there.
            if (isNearStart(x, y, westX, westY, northX, northY) ? count == 2 : GameUtil.randomBoolean())
            {
              break;
            }
          }
          startX += stepX;
          startY += stepY;
        }
        while (startX < this.width && startY < this.height);
      }
    }

    int roadTotal = Math.abs(roadCount);

    // Each pond is one water cell in the middle half of the map, plus each of its four neighbours
    // on its own coin flip. Centres inside an entrance box are skipped.
    for (int i = 0; i < pondCount; i++)
    {
      int x = GameUtil.randomRange(this.width / 4, this.width * 3 / 4);
      int y = GameUtil.randomRange(this.height / 4, this.height * 3 / 4);
      if (!isNearStart(x, y, westX, westY, northX, northY))
      {
        this.tiles[x][y] = floorTiles[0];

        if (GameUtil.randomBoolean())
        {
          this.tiles[x + 1][y] = floorTiles[0];
        }
        if (GameUtil.randomBoolean())
        {
          this.tiles[x][y + 1] = floorTiles[0];
        }
        if (GameUtil.randomBoolean())
        {
          this.tiles[x][y - 1] = floorTiles[0];
        }
        if (GameUtil.randomBoolean())
        {
          this.tiles[x - 1][y] = floorTiles[0];
        }
      }
    }

    // pick edge tiles from the mask of water neighbours
    for (int x = 0; x < this.width; x++)
    {
      for (int y = 0; y < this.height; y++)
      {
        if (this.tiles[x][y].isHidden())
        {
          continue;
        }

        int mask = 0;

        int right = Math.min(x + 1, this.width - 1);
        int up = Math.max(y - 1, 0);
        // Bit 1 covers the x+1, y-1 block, bit 2 the x-1, y-1 block, bit 4 the x-1, y+1 block and
        // bit 8 the x+1, y+1 block. Neighbours are clamped at the border, so the cell itself
        // stands in for missing ones.
        if (this.tiles[right][up].isHidden() || this.tiles[x][up].isHidden() || this.tiles[right][y].isHidden())
        {
          mask = 1;
        }

        int left = Math.max(x - 1, 0);
        int up2 = Math.max(y - 1, 0);
        if (this.tiles[left][up2].isHidden() || this.tiles[x][up2].isHidden() || this.tiles[left][y].isHidden())
        {
          mask |= 2;
        }

        int left2 = Math.max(x - 1, 0);
        int down = Math.min(y + 1, this.height - 1);
        if (this.tiles[left2][down].isHidden() || this.tiles[x][down].isHidden() || this.tiles[left2][y].isHidden())
        {
          mask |= 4;
        }

        int right2 = Math.min(x + 1, this.width - 1);
        int down2 = Math.min(y + 1, this.height - 1);
        if (this.tiles[right2][down2].isHidden() || this.tiles[x][down2].isHidden() || this.tiles[right2][y].isHidden())
        {
          mask |= 8;
        }

        if (edgeTiles[mask] != null)
        {
          this.tiles[x][y] = edgeTiles[mask];
        }
        else if (mask != 0)
        {
          // With mask 5, 10 or 15 there is no edge art, so the cell becomes water. Both loop
          // variables back up by two so neighbours already given edge tiles are recomputed. For
          // example, at (5,7) the scan resumes at x 3, y 6.
          this.tiles[x][y] = floorTiles[0];
          x = Math.max(x - 2, 0);
          y = Math.max(y - 2, 0);
        }
      }
    }

    int built = 0;
    roads:
    while (built < roadTotal)
    {
      // Up to 98 random tries in the middle third of the map look for a pair of empty plain cells
      // stacked in y. If all fail, the outer loop breaks and the remaining roads are not built.
      int tries = 99;
      while (--tries != 0)
      {
        int x = GameUtil.random(this.width / 3) + this.width / 3;
        int y = GameUtil.random(this.height / 3) + this.height / 3;
        if (this.tiles[x][y].isPlain() && this.objects[x][y] == null && this.tiles[x][y + 1].isPlain() && this.objects[x][y + 1] == null)
        {
          MapObject tower = MapObject.createTower();
          tower.placeAt(this, x, y);
          tower.occupy();

          // The road starts just below the tower as mask 1, a single link toward direction 0.
          y++;
          this.tiles[x][y] = roadTiles[1];
          TileInfo next;
          do
          {
            // prefer heading towards the nearest map edge
            int nearest = Integer.MAX_VALUE;
            int edgeDir = 0;
            // Distances are checked from direction 3 down to 0 with a strict comparison, so on a
            // tie the higher direction wins. At (10,10) on a 30 by 30 map, directions 3 and 0 both
            // give 10, and direction 3 is kept.
            int dir = 4;
            while (--dir >= 0)
            {
              int distance = Integer.MAX_VALUE;
              switch (dir)
              {
                case 0:
                {
                  distance = y;
                  break;
                }
                case 1:
                {
                  distance = this.width - x;
                  break;
                }
                case 2:
                {
                  distance = this.height - y;
                  break;
                }
                case 3:
                {
                  distance = x;
                  break;
                }
              }
              if (nearest > distance)
              {
                nearest = distance;
                edgeDir = dir;
              }
            }

            int options;
            if ((options = this.roadDirections(x, y, edgeDir, westX, westY, northX, northY, 4)) == 0)
            {
              break;
            }

            boolean towardEdge = (options & (1 << edgeDir)) != 0;
            // The walk heads to the nearest edge on a coin flip when that step is allowed.
            // Otherwise it takes a random allowed direction.
            int step = GameUtil.randomBoolean() && towardEdge ? edgeDir : GameUtil.randomBit(options);
            int back = GameState.opposite(step);

            // Adds the step bit to the current cell's mask and the reverse bit to the next cell's
            // mask, so both ends show the joint.
            int links = (this.tiles[x][y].flags >> 4) & 0xF;
            this.tiles[x][y] = roadTiles[links | (1 << step)];
            x = x + GameState.deltaX(step);
            y = y + GameState.deltaY(step);

            links = ((next = this.tiles[x][y]).flags >> 4) & 0xF;
            this.tiles[x][y] = roadTiles[links | (1 << back)];
          }
          while (!next.isDisabled() && !next.isBlinking());

          built++;
          continue roads;
        }
      }
      break;
    }

    this.fixTileEdges();

    this.placeLargeTiles();

    for (int x = 0; x < this.width; ++x)
    {
      for (int y = 0; y < this.height; ++y)
      {
        if (this.tiles[x][y].isHidden())
        {
          // Swaps the uniform floorTiles[0] water for random variants so their animations are out
          // of phase.
          this.tiles[x][y] = floorTiles[GameUtil.random(floorTiles.length)];
        }
      }
    }
  }

  /**
   * Returns a mask of directions a road may take from (x,y). The direction away from the nearest
   * edge, occupied cells and entrance boxes are excluded. A plain neighbour counts only if a road
   * could continue from it for depth more levels. With depth 4 and three recursing directions per
   * level, a query makes at most 121 calls.
   */
  private int roadDirections(int x, int y, int edgeDir, int westX, int westY, int northX, int northY, int depth)
  {
    int excluded = GameState.opposite(edgeDir);
    int mask = 0;

    int dir = 4;
    while (--dir >= 0)
    {
      int back = GameState.opposite(dir);
      int nx = x + GameState.deltaX(dir);
      int ny = y + GameState.deltaY(dir);
      TileInfo ln = this.tiles[nx][ny];

      int shoreMask = 0;
      boolean usable = false;

      switch (dir)
      {
        case 0:
        {
          // The shore masks pair the two quadrant bits that lie straight ahead. For direction 0,
          // the y-1 side, that is bits 1 and 2, which gives 3. A shore tile qualifies only when
          // its water is exactly ahead of the step.
          shoreMask = 3;
          break;
        }
        case 1:
        {
          shoreMask = 9;
          break;
        }
        case 2:
        {
          shoreMask = 12;
          break;
        }
        case 3:
        {
          shoreMask = 6;
          break;
        }
      }

      if (dir != excluded && this.objects[nx][ny] == null && !isNearStart(nx, ny, westX, westY, northX, northY))
      {
        if (ln.isBlinking() && (ln.flags & 0xF) == shoreMask)
        {
          usable = true;
        }
        // An existing road qualifies if it has no link back yet, the combined mask has a template,
        // and it has fewer than three links.
        if (ln.isDisabled() && (ln.flags & (16 << back)) == 0 && roadTiles[((ln.flags >> 4) & 0xF) | (1 << back)] != null
            && GameUtil.bitCount((ln.flags >> 4) & 0xF) < 3)
        {
          usable = true;
        }
        if (ln.isPlain() && (depth == 0 || this.roadDirections(nx, ny, edgeDir, westX, westY, northX, northY, depth - 1) != 0))
        {
          usable = true;
        }
        if (usable)
        {
          mask |= 1 << dir;
        }
      }
    }

    return mask;
  }

  /**
   * Creates a building at 0,0 for the owner and moves it to the first cell tryPlaceStructure
   * finds. Returns null when no cell fits.
   */
  public final Building placeNewStructure(byte owner)
  {
    Building plot = Building.create(this, 0, 0, owner);

    if (this.tryPlaceStructure(plot))
    {
      return plot;
    }
    return null;
  }

  /**
   * Scans two edges: side 3 from the x = 0 column, then side 2 from the y = height-1 row. From
   * each edge cell it tries up to 10 cells inward. The first placeAt that succeeds is occupied and
   * ends the search.
   */
  private boolean tryPlaceStructure(Building candidate)
  {
    int side = 3;

    while (side >= 2)
    {
      int inward = GameState.opposite(side);
      int stepY = side & 1;
      int stepX = 1 - stepY;
      int startX = side == 1 ? this.width - 1 : 0;
      int startY = side == 2 ? this.height - 1 : 0;

      do
      {
        int x = startX;
        int y = startY;
        int steps = 10;

        while (--steps >= 0)
        {
          if (candidate.placeAt(this, x, y))
          {
            candidate.occupy();
            return true;
          }

          x = x + GameState.deltaX(inward);
          y = y + GameState.deltaY(inward);
        }

        startX = startX + stepX;
        startY = startY + stepY;
      }
      while (startX < this.width && startY < this.height);

      side--;
    }

    return false;
  }

  /**
   * The west box covers x from westX-2 to westX+3 and y from westY-6 to westY+1. For example, with
   * westX 1 and westY 20, x runs -1 to 4 and y 14 to 21. The north box covers x from northX-1 to
   * northX+6 and y from northY-3 to northY+2.
   */
  private static boolean isNearStart(int x, int y, int westX, int westY, int northX, int northY)
  {
    if (x >= westX - 2 && x <= westX + 3)
    {
      if (y >= westY - 6 && y <= westY + 1)
      {
        return true;
      }
    }
    if (x >= northX - 1 && x <= northX + 6)
    {
      if (y >= northY - 3 && y <= northY + 2)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * True when (x,y) is blinking or plain, its neighbour along dir is hidden, and its neighbour in
   * the opposite direction is plain. The caller must keep all three cells on the map.
   */
  private boolean isCoastline(int dir, int x, int y)
  {
    int back = GameState.opposite(dir);
    if (this.tiles[x][y].isBlinking() || this.tiles[x][y].isPlain())
    {
      if (this.tiles[x + GameState.deltaX(dir)][y + GameState.deltaY(dir)].isHidden())
      {
        if (this.tiles[x + GameState.deltaX(back)][y + GameState.deltaY(back)].isPlain())
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Walks even-aligned 2x2 blocks. Each block of four plain tiles gets one random wood template on
   * all four cells, and render draws it once from the even corner.
   */
  private void placeLargeTiles()
  {
    for (int i = 0; i < this.width - 1; i += 2)
    {
      for (int l = 0; l < this.height - 1; l += 2)
      {
        if (!this.tiles[i][l].isPlain())
        {
          continue;
        }
        if (!this.tiles[i][l + 1].isPlain())
        {
          continue;
        }
        if (!this.tiles[i + 1][l].isPlain())
        {
          continue;
        }
        if (!this.tiles[i + 1][l + 1].isPlain())
        {
          continue;
        }

        TileInfo ln = woodTiles[GameUtil.random(woodTiles.length)];

        this.tiles[i][l] = ln;
        this.tiles[i][l + 1] = ln;
        this.tiles[i + 1][l] = ln;
        this.tiles[i + 1][l + 1] = ln;
      }
    }
  }

  /**
   * The loop runs modes 3 and 2; modes 1 and 0 are skipped. For each cell on that edge it walks
   * inward up to half the map, reaches the first blinking tile and stops there.
   */
  private void fixTileEdges()
  {
    int mode = 4;

    while (--mode >= 0)
    {
      if (mode < 2)
      {
        continue;
      }
      int inward = GameState.opposite(mode);
      int leftDir = (mode + 3) % 4;
      int rightDir = (mode + 1) % 4;
      int stepY = mode & 1;
      int stepX = 1 - stepY;
      int startX = mode == 1 ? this.width - 1 : 0;
      int startY = mode == 2 ? this.height - 1 : 0;

      do
      {
        int x = startX;
        int y = startY;
        int steps = 0;

        switch (mode)
        {
          case 0:
          case 2:
          {
            steps = this.height / 2;
            break;
          }
          case 1:
          case 3:
          {
            steps = this.width / 2;
            break;
          }
        }

        // only the first shore tile along each ray is considered
        while (--steps >= 0)
        {
          x = x + GameState.deltaX(inward);
          y = y + GameState.deltaY(inward);
          if (!this.tiles[x][y].isBlinking())
          {
            continue;
          }

          int leftX = GameState.deltaX(leftDir);
          int leftY = GameState.deltaY(leftDir);
          int rightX = GameState.deltaX(rightDir);
          int rightY = GameState.deltaY(rightDir);
          // The tile must not be disabled, and both sideways neighbours must be coastline facing
          // the edge. Coastline two cells out then selects the art: both sides give the middle
          // piece 1, left only gives 0, right only gives 2, and neither leaves the tile as it is.
          if (!this.tiles[x][y].isDisabled() && this.isCoastline(mode, x + leftX, y + leftY) && this.isCoastline(mode, x + rightX, y + rightY))
          {
            boolean farLeft = this.isCoastline(mode, x + (leftX << 1), y + (leftY << 1));
            boolean farRight = this.isCoastline(mode, x + (rightX << 1), y + (rightY << 1));
            int variant = -1;
            if (farLeft && farRight)
            {
              variant = 1;
            }
            else if (farLeft && !farRight)
            {
              variant = 0;
            }
            else if (!farLeft && farRight)
            {
              variant = 2;
            }

            if (variant >= 0)
            {
              int oldFlags;
              switch (mode)
              {
                case 2:
                {
                  oldFlags = this.tiles[x][y].flags;
                  // The old flags, including the edge mask, are written onto the shared coast
                  // template with 0x2000 added. Every cell using that entry sees the flags of the
                  // last cell written.
                  this.tiles[x][y] = coastTiles[2 - variant];
                  this.tiles[x][y].flags = oldFlags | 0x2000;
                  break;
                }
                case 3:
                {
                  oldFlags = this.tiles[x][y].flags;
                  this.tiles[x][y] = coastTiles[variant + 3];
                  this.tiles[x][y].flags = oldFlags | 0x2000;
                  break;
                }
              }
            }
          }
          break;
        }

        startX += stepX;
        startY += stepY;
      }
      while (startX < this.width && startY < this.height);
    }
  }

  /**
   * Places three kinds of object: buildingCount stones, stoneCount barriers, then buildingCount
   * fences. A failed placement repeats the same index. After 101 failures in a row the pass ends.
   */
  private void spawnInitialUnits(int buildingCount, int stoneCount, int spread)
  {
    int placedLarge = 0;
    int failCount = 0;

    for (int i = 0; i < buildingCount; ++i)
    {
      int bit = 0;
      int template = 4;

      // The first stone is always template 12. Later ones pick 12 or 4 on a coin flip.
      if (placedLarge == 0 || GameUtil.randomBoolean())
      {
        template = 12;
        bit = 1;
      }

      MapObject obj = MapObject.createStone(template);
      // Stones land on even coordinates and must be more than 3 cells from any blinking tile.
      int x = GameUtil.random(this.width) & ~1;
      int y = GameUtil.random(this.height) & ~1;

      if (obj.placeAt(this, x, y) && this.shoreDistance(x, y, 5) > 3)
      {
        obj.placeAt(this, x, y);
        obj.occupy();
        placedLarge |= bit;
        failCount = 0;
      }
      else
      {
        if (++failCount > 100)
        {
          break;
        }
        i--;
      }
    }

    failCount = 0;
    for (int i = 0; i < stoneCount; ++i)
    {
      MapObject obj = MapObject.createBarrier();

      int a = 0;
      int b = 0;
      for (int n = 0; n < Math.abs(-1); n++)
      {
        a += GameUtil.random(this.width);
        b += GameUtil.random(this.height);
      }
      a /= Math.abs(-1);
      b /= Math.abs(-1);
      // Math.abs(-1) is 1, so each barrier uses one random cell shifted by half the map and
      // wrapped. On a width of 40, a draw of 10 becomes 30 and a draw of 25 becomes 5.
      a -= this.width / 2;
      b -= this.height / 2;
      if (a < 0)
      {
        a = this.width + a;
      }
      if (b < 0)
      {
        b = this.height + b;
      }

      if (obj.placeAt(this, a, b))
      {
        obj.placeAt(this, a, b);
        obj.occupy();
        failCount = 0;
      }
      else
      {
        if (++failCount > 100)
        {
          break;
        }
        i--;
      }
    }

    failCount = 0;

    for (int i = 0; i < buildingCount; ++i)
    {
      MapObject obj = MapObject.createFence();
      int a = GameUtil.random(this.width);
      int b = GameUtil.random(this.height);

      if (obj.placeAt(this, a, b))
      {
        obj.placeAt(this, a, b);
        obj.occupy();
        failCount = 0;
      }
      else
      {
        if (++failCount > 100)
        {
          return;
        }
        i--;
      }
    }
  }

  /**
   * Each empty cell that is plain and blocked gets a wall of kind 127 plus random(9) with
   * treeChance percent odds. Empty hidden cells get kind 136 plus random(4) with rockChance
   * percent odds.
   */
  private void spawnDecorations(int treeChance, int rockChance)
  {
    for (int x = 0; x < this.width; x++)
    {
      for (int y = 0; y < this.height; y++)
      {
        if (this.objects[x][y] == null && this.tiles[x][y].isPlain() && this.tiles[x][y].isBlocked()
            && GameUtil.random(100) < treeChance)
        {
          MapObject obj = MapObject.createWall(127 + GameUtil.random(9));
          obj.placeAt(this, x, y);
          obj.occupy();
        }
      }
    }

    for (int x = 0; x < this.width; x++)
    {
      for (int y = 0; y < this.height; y++)
      {
        if (this.objects[x][y] == null && this.tiles[x][y].isHidden() && GameUtil.random(100) < rockChance)
        {
          MapObject obj = MapObject.createWall(136 + GameUtil.random(4));
          obj.placeAt(this, x, y);
          obj.occupy();
        }
      }
    }
  }

  /**
   * Rebuilds spawns from scratch over interior cells only, skipping the outer ring. Each empty
   * plain cell has a one-in-100 chance of a worker, of kind 9 or kind 7 on a random pick.
   */
  private void collectSpawnPoints()
  {
    this.spawns.removeAllElements();

    int x = this.width - 1;
    while (--x > 0)
    {
      int y = this.height - 1;
      while (--y > 0)
      {
        if (this.tiles[x][y].isPlain() && this.objects[x][y] == null && GameUtil.random(100) == 0)
        {
          int kind;
          switch (GameUtil.random(2))
          {
            case 0:
            {
              kind = 9;
              break;
            }
            default:
            {
              kind = 7;
              break;
            }
          }
          Worker u = Worker.create(this, kind);
          u.tileX = x;
          u.tileY = y;
          u.setScript(TutorialScript.unitMasks);
          this.spawns.addElement(u);
        }
      }
    }
  }

  /**
   * Buildings of type 0 or 3 use the edge scan of tryPlaceStructure. Everything else is dropped on
   * random cells until placeAt succeeds, and gives up silently after 101 failures.
   */
  public final void performAction(Action action)
  {
    if (action instanceof Building)
    {
      Building la = (Building) action;
      switch (la.type)
      {
        case 0:
        case 3:
        {
          this.tryPlaceStructure(la);
          return;
        }
      }
    }

    int failCount = 0;
    boolean failed;

    do
    {
      int a = GameUtil.random(this.width);
      int b = GameUtil.random(this.height);

      // Math.abs(0) is zero, so this loop does not run, and each attempt uses the cell drawn just
      // above.
      for (int n = 0; n < Math.abs(0); n++)
      {
        int candidateX = GameUtil.random(this.width);
        int candidateY = GameUtil.random(this.height);

        if (action.placeAt(this, candidateX, candidateY) && Math.abs(a) >= Math.abs(candidateX) && Math.abs(b) >= Math.abs(candidateY))
        {
          a = candidateX;
          b = candidateY;
        }
      }

      if (action.placeAt(this, a, b))
      {
        action.occupy();
        failed = false;
      }
      else
      {
        failCount++;
        failed = true;
        if (failCount > 100)
        {
          return;
        }
      }
    }
    while (failed);
  }

  /**
   * Places a castle object on each step of the path where it fits. TutorialScript.scheduleStart is
   * signalled only when a path exists.
   */
  public final void applyPath(Path path)
  {
    if (path != null && path.hasPath())
    {
      for (int i = 0; i < path.length; i++)
      {
        int x = path.xs.get(i);
        int y = path.ys.get(i);
        Action act = MapObject.createCastle();
        if (act.placeAt(this, x, y))
        {
          act.occupy();
        }
      }

      TutorialScript.scheduleStart();
    }
  }

  /**
   * Only objects of kind 112 or 128 lead to a building, through their extra field.
   */
  public final Building getStructureAt(int x, int y)
  {
    MapObject obj;
    if (this.inBounds(x, y) && (obj = this.objects[x][y]) != null)
    {
      switch (obj.kind)
      {
        case 112:
        case 128:
        {
          return obj.extra;
        }
      }
    }

    return null;
  }

  /**
   * An index of -1 means no requirement and always passes. For example, with flags 5, index 2
   * passes and index 1 fails.
   */
  public final boolean hasFlag(int g)
  {
    if (g == -1)
    {
      return true;
    }
    if ((this.flags & (1 << g)) != 0)
    {
      return true;
    }
    return false;
  }

  public final int totalPopulation()
  {
    int i = 0;
    int l = this.resourceTotals.length;
    while (--l >= 0)
    {
      i += this.resourceTotals[l][0];
    }
    return i;
  }

  /**
   * Stamps the claim with the current progress time. A building already claimed, or already handed
   * out and not yet released, is ignored.
   */
  public final void registerClaim(Building plot)
  {
    if (this.claimed.containsKey(plot) || this.released.contains(plot))
    {
      return;
    }

    this.claimed.put(plot, new Integer(GameState.progress));
  }

  public final boolean hasClaims()
  {
    if (this.claimed.size() == 0)
    {
      return false;
    }
    return true;
  }

  /**
   * Scores each claimed building that accepts the worker's base and has a path; the lowest score
   * wins and a tie keeps the earlier one. The winner moves from claimed to released. For example,
   * a path of 40, an age of 2 and 1 of 4 slots pending give 8 - 2 - 2 = 4, or 54 when its stock is
   * at the cap.
   */
  public final Building findBestTarget(Worker u)
  {
    Enumeration enumeration = this.claimed.keys();
    Building chosen = null;
    int closest = Integer.MAX_VALUE;

    while (enumeration.hasMoreElements())
    {
      Building cl;
      if (!(cl = (Building) enumeration.nextElement()).accepts(u.base))
      {
        continue;
      }

      // Age counts whole periods of 9000 progress units since the claim, so older claims score
      // lower.
      int age = (GameState.progress - ((Integer) this.claimed.get(cl)).intValue()) / 9000;
      Path path;
      if ((path = Path.findPath(this, u.base.posX, u.base.posY, cl.posX, cl.posY, 1)) != null && path.hasPath())
      {
        int score = path.length / 5;

        score -= age;

        if (cl.maxSlots() > 0)
        {
          score -= 10 * cl.pendingCount() / cl.maxSlots();
        }
        if (EconomyManager.stockOfType(cl.counts[0]) >= EconomyManager.stockCap)
        {
          score += 50;
        }

        if (chosen != null && score >= closest)
        {
          continue;
        }

        chosen = cl;
        closest = score;
      }
    }

    if (chosen != null)
    {
      this.releaseClaim(chosen);
      this.released.addElement(chosen);
    }

    return chosen;
  }

  public final void releaseClaim(Building plot)
  {
    this.claimed.remove(plot);
    this.released.removeElement(plot);
  }

  /**
   * Refuses when any building with a nonzero stat 15 belongs to another owner. Otherwise it
   * updates the era on the map and on every building, then lets TutorialScript react to the
   * previous value. Returns true even when the era was unchanged.
   */
  public final boolean setEra(int faction)
  {
    int i = this.structures.size();
    while (--i >= 0)
    {
      Building l = (Building) this.structures.elementAt(i);

      if (l.getStat(15) != 0 && l.owner != faction)
      {
        return false;
      }
    }

    if (this.era != faction)
    {
      byte previousId = this.era;
      this.era = (byte) faction;

      i = this.structures.size();
      while (--i >= 0)
      {
        ((Building) this.structures.elementAt(i)).setEra(faction);
      }

      TutorialScript.checkAdvance(this, previousId);
    }
    return true;
  }

  /**
   * Needs an occupant at the target cell. A transfer that matches source, target and type and has
   * not started moving absorbs the new amount. Otherwise a new entry lasts 270 per cell of the
   * larger axis distance. For example, from (2,3) to (5,4) gives 810, which takes 9 updates at 90
   * each.
   */
  public final boolean queueEffect(int sx, int sy, int tx, int ty, int amount, int type)
  {
    if (this.getOccupant(tx, ty) == null)
    {
      return false;
    }

    int oldLen = this.popups.size();

    while (--oldLen >= 0)
    {
      int[] old;
      if ((old = (int[]) this.popups.elementAt(oldLen))[1] == sx && old[2] == sy && old[3] == tx && old[4] == ty
          && old[5] == type && old[7] == 0)
      {
        old[0] += amount;
        return true;
      }
    }

    this.popups.addElement(new int[] {amount, sx, sy, tx, ty, type, 270 * Math.max(Math.abs(sx - tx), Math.abs(sy - ty)), 0});

    return true;
  }

  private void drawEffects(Graphics g)
  {
    int oldLen = this.popups.size();

    while (--oldLen >= 0)
    {
      int[] old = (int[]) this.popups.elementAt(oldLen);

      int elapsed = old[7];
      int totalFrames = old[6];

      int amt = old[0];
      int sx = old[1];
      int sy = old[2];

      int tx = old[3];
      int ty = old[4];

      int val = old[5];

      // Converts grid to screen with the isometric rule: x = (col + row) * 22 and y = (row - col)
      // * 11. The same rule appears throughout render.
      int posX = (sx + sy) * 22;
      int posY = (sy - sx) * 11;
      int targetX = (tx + ty) * 22;
      int targetY = (ty - tx) * 11;

      int centerX = GameUtil.interpolate(0, posX, targetX, elapsed, totalFrames) - this.cameraX;
      int centerY = GameUtil.interpolate(0, posY, targetY, elapsed, totalFrames) - this.cameraY;

      GameUtil.drawSprite(g, centerX, centerY, (val == 0) ? 112 : 111);

      GameUtil.drawNumber(g, centerX, centerY - 15, amt, 3, 96);
    }
  }

  /**
   * Adds 90 to each transfer's elapsed time and delivers it to the target occupant when the
   * duration is reached. The list is walked from the end, so entries removed or requeued here are
   * not revisited in the same call.
   */
  public final void updateEffects()
  {
    int oldLen = this.popups.size();

    while (--oldLen >= 0)
    {
      int[] same = (int[]) this.popups.elementAt(oldLen);

      if ((same[7] += 90) >= same[6])
      {
        Node target = this.getOccupant(same[3], same[4]);
        this.popups.removeElement(same);
        if (target == null)
        {
          // target is gone: send it back the other way
          this.queueEffect(same[3], same[4], same[1], same[2], same[0], same[5]);
          continue;
        }
        target.receive(same[0], same[5]);
      }
    }
  }

  /**
   * Sums the amounts of one type that are in transit toward the node's cell.
   */
  public final int countEffectsFor(Node n, int type)
  {
    int c = 0;
    int oldLen = this.popups.size();

    while (--oldLen >= 0)
    {
      int[] old;
      if ((old = (int[]) this.popups.elementAt(oldLen))[5] == type && old[3] == n.posX && old[4] == n.posY)
      {
        c += old[0];
      }
    }

    return c;
  }

  /**
   * Adds the resource held by every building to that held by idle units on this map.
   */
  public final int countOwned(int resource)
  {
    int c = 0;

    int i = this.structures.size();
    while (--i >= 0)
    {
      c += ((Building) this.structures.elementAt(i)).amount(resource);
    }

    i = allUnits.size();
    while (--i >= 0)
    {
      Unit u;
      if ((u = (Unit) allUnits.elementAt(i)).map == this && u.isIdle())
      {
        c += u.amount(resource);
      }
    }

    return c;
  }

  /**
   * Owned stock plus every in-transit amount of that type, whatever its target.
   */
  public final int countEffectsOfType(byte type)
  {
    int a = this.countOwned(type);
    int b = 0;
    int oldLen = this.popups.size();
    while (--oldLen >= 0)
    {
      int[] old;
      if ((old = (int[]) this.popups.elementAt(oldLen))[5] == type)
      {
        b += old[0];
      }
    }
    return a + b;
  }

  /**
   * Returns a new list of buildings with the given owner and a positive stat 15.
   */
  public final Vector getStructuresOfType(int owner)
  {
    Vector list = new Vector();

    int i = this.structures.size();
    while (--i >= 0)
    {
      Building la;
      if ((la = (Building) this.structures.elementAt(i)).getStat(15) > 0 && la.owner == owner)
      {
        list.addElement(la);
      }
    }

    return list;
  }

  /**
   * Extends the building list with idle units on this map that have capacity and the same owner.
   */
  public final Vector getUnitsOfType(int owner)
  {
    Vector vec = this.getStructuresOfType(owner);

    int i = allUnits.size();
    while (--i >= 0)
    {
      Unit u;
      if ((u = (Unit) allUnits.elementAt(i)).map == this && u.getCapacity() > 0 && u.isIdle() && u.owner == owner)
      {
        vec.addElement(u);
      }
    }

    return vec;
  }

  /**
   * A building with positive stat 15 takes precedence over a unit with capacity on the same cell.
   */
  public final Node getOccupant(int x, int y)
  {
    Building cur;
    if ((cur = this.getStructureAt(x, y)) != null && cur.getStat(15) > 0)
    {
      return cur;
    }
    Unit l;
    if ((l = this.findUnitAt(x, y)) != null && l.getCapacity() > 0)
    {
      return l;
    }
    return null;
  }

  public static Vector getAllUnits()
  {
    return allUnits;
  }

  public final int countMyUnits(int owner)
  {
    int c = 0;

    int i = allUnits.size();
    while (--i >= 0)
    {
      Unit unit;
      if ((unit = (Unit) allUnits.elementAt(i)).map == this && unit.owner == owner)
      {
        c++;
      }
    }

    return c;
  }

  /**
   * Counts owner-0 units assigned to this map's rally cells, whichever map they stand on.
   */
  public final int countSpawned(int owner)
  {
    int total = 0;

    int i = allUnits.size();
    while (--i >= 0)
    {
      Unit unit;
      if ((unit = (Unit) allUnits.elementAt(i)).pendingRoute == this && unit.owner == 0)
      {
        total++;
      }
    }

    return total;
  }

  /**
   * Works only while the headquarters belongs to owner 0. Returns the smaller of this
   * headquarters' free stat-8 room and the room left across all owner-0 headquarters. For example,
   * totals of 4 and 6 give 10; with 8 owner-0 units overall, and 1 assigned here to a headquarters
   * of 4, the result is min(3, 2) = 2.
   */
  public final int getAvailableSlots(byte type)
  {
    if (this.headquarters != null && this.headquarters.owner == 0)
    {
      int s = 0;

      int i = GameState.regionCount();
      while (--i >= 0)
      {
        TileMap region;
        if ((region = GameState.getRegion(i)).headquarters != null && region.headquarters.owner == 0)
        {
          s += region.headquarters.getStat(8);
        }
      }

      int local = this.headquarters.getStat(8) - this.countSpawned(0);
      int total = s;

      int used = 0;
      int z = allUnits.size();
      while (--z >= 0)
      {
        if (((Unit) allUnits.elementAt(z)).owner == 0)
        {
          used++;
        }
      }

      return Math.min(local, total - used);
    }
    return 0;
  }

  /**
   * Checks room, then stock; a shortfall opens menu 125. The cost is consumed only after placeUnit
   * succeeds, so a failed placement charges nothing. The unit then moves onto its rally cell on
   * this map.
   */
  public final boolean trainUnit(byte unitKind, byte b)
  {
    if (this.getAvailableSlots((byte) 0) <= 0)
    {
      return false;
    }

    int[] cost;
    if (!EconomyManager.hasStock(cost = TutorialScript.rewardTable[unitKind]))
    {
      MenuScreen.openById(125);
      return false;
    }

    Unit unit = new Unit(unitKind);

    if (!this.placeUnit(unit))
    {
      return false;
    }
    EconomyManager.consumeAll(cost);

    unit.map = unit.pendingRoute;
    unit.posX = unit.startX;
    unit.posY = unit.startY;

    EconomyManager.scheduleSound(HG.elapsed, 9);

    return true;
  }

  /**
   * Adds the unit to the global list and to its assigned map's occupants, never twice.
   */
  public static void registerUnit(Unit target)
  {
    if (!allUnits.contains(target))
    {
      allUnits.addElement(target);
    }

    if (target.pendingRoute != null && !target.pendingRoute.occupants.contains(target))
    {
      target.pendingRoute.occupants.addElement(target);
    }
  }

  /**
   * Picks a free rally cell by the unit owner's relation to this map's era. A slot is taken when
   * any occupant already starts there. Assigning a slot removes the unit from its previous map.
   */
  public final boolean placeUnit(Unit unit)
  {
    switch (GameState.relation(unit.owner, this.era))
    {
      case 0:
      {
        if (this.headquarters != null)
        {
          int slot = 0;

          slots:
          while (slot < 5)
          {
            int hqX = this.headquarters.posX;
            int rY = this.headquarters.posY + 3;
            // Slots alternate around the headquarters column on the row 3 below it, at offsets +1,
            // -1, +3, -3 and +5 for slots 0 to 4.
            int rX = hqX + ((slot / 2 << 1) + 1) * ((slot & 1) == 0 ? 1 : -1);

            int sz = this.occupants.size();
            while (--sz >= 0)
            {
              Unit other;
              if ((other = (Unit) this.occupants.elementAt(sz)).startX == rX && other.startY == rY)
              {
                slot++;
                continue slots;
              }
            }

            if (unit.pendingRoute != null)
            {
              unit.pendingRoute.removeFromTile(unit);
            }

            unit.pendingRoute = this;
            unit.startX = rX;
            unit.startY = rY;
            this.occupants.addElement(unit);

            if (!allUnits.contains(unit))
            {
              allUnits.addElement(unit);
            }

            return true;
          }
        }

        break;
      }
      case 2:
      {
        Node p;
        // Only units of kind 1 use this case, beside a random type-0 building of any owner. The
        // rally column is 3 to its left, with rows at ±1, ±3, ±5, ±7 and then +9. When no slot is
        // free, control falls into case 1.
        if (unit.kind == 1 && (p = this.getStructure(0, -1)) != null)
        {
          int slot = 0;

          slots:
          while (slot < 9)
          {
            int rx = p.posX - 3;
            int baseY = p.posY;
            int ry = baseY + ((slot / 2 << 1) + 1) * ((slot & 1) == 0 ? 1 : -1);

            int sz = this.occupants.size();
            while (--sz >= 0)
            {
              Unit other;
              if ((other = (Unit) this.occupants.elementAt(sz)).startX == rx && other.startY == ry)
              {
                slot++;
                continue slots;
              }
            }

            if (unit.pendingRoute != null)
            {
              unit.pendingRoute.removeFromTile(unit);
            }

            unit.pendingRoute = this;
            unit.startX = rx;
            unit.startY = ry;
            this.occupants.addElement(unit);

            if (!allUnits.contains(unit))
            {
              allUnits.addElement(unit);
            }

            return true;
          }
        }
      }
      // fall through
      case 1:
      {
        // Only the first kind-0 unit on a map with no home and no occupants gets here. A probe
        // building is tested row by row, up to 10 cells inward, and the unit starts on the first
        // cell where the probe fits. The probe is never occupied.
        if (this.home == null && this.occupants.size() == 0 && unit.kind == 0)
        {
          Building probe = Building.create(this, 0, 0, this.era);

          int dir = GameState.opposite(3);
          int row = 0;

          do
          {
            int vx = 0;
            int vy = row;
            int steps = 10;

            while (--steps >= 0)
            {
              if (probe.placeAt(this, vx, vy))
              {
                unit.startX = vx;
                unit.startY = vy;
                unit.pendingRoute = this;
                this.occupants.addElement(unit);

                if (!allUnits.contains(unit))
                {
                  allUnits.addElement(unit);
                }

                return true;
              }

              vx = vx + GameState.deltaX(dir);
              vy = vy + GameState.deltaY(dir);
            }
          }
          while (0 < this.width && ++row < this.height);
        }

        break;
      }
    }

    return false;
  }

  /**
   * Resets the start cell to -1, so slot searches no longer match it.
   */
  public final void removeFromTile(Unit unit)
  {
    this.occupants.removeElement(unit);
    unit.pendingRoute = null;
    unit.startX = -1;
    unit.startY = -1;
  }

  public static void unregisterUnit(Unit target)
  {
    allUnits.removeElement(target);

    if (target.pendingRoute != null)
    {
      target.pendingRoute.removeFromTile(target);
    }
  }

  /**
   * Returns the last kind-1 occupant owned by owner 2, or null.
   */
  public final Unit findRoadUnit(byte val, byte pos)
  {
    int idx = this.occupants.size();
    while (--idx >= 0)
    {
      Unit unit;
      if ((unit = (Unit) this.occupants.elementAt(idx)).kind == 1 && unit.owner == 2)
      {
        return unit;
      }
    }

    return null;
  }

  /**
   * Searches only this map's occupants by their current cell.
   */
  public final Unit findUnitAt(int x, int y)
  {
    int i = this.occupants.size();

    while (--i >= 0)
    {
      Unit unit;
      if ((unit = (Unit) this.occupants.elementAt(i)).posX == x && unit.posY == y)
      {
        return unit;
      }
    }

    return null;
  }

  /**
   * Considers units of the given type that stand on their assigned map, other than this one.
   * Distance is the squared gap between map home cells; for example, homes (2,2) and (4,3) give 5.
   * Type 1 prefers the largest amount(0) and breaks ties by distance. Other types take the
   * nearest.
   */
  public static Unit findNearestUnit(TileMap map, byte type)
  {
    int bestDistance = Integer.MAX_VALUE;
    int bestCount = -1;
    Unit best = null;
    int z = allUnits.size();

    while (--z >= 0)
    {
      Unit unit;
      TileMap unitMap = (unit = (Unit) allUnits.elementAt(z)).map;

      if (unit.kind != type || unit.map != unit.pendingRoute || unit.map == map)
      {
        continue;
      }

      int dx = unitMap.homeX - map.homeX;
      int dy = unitMap.homeY - map.homeY;
      int distance = dx * dx + dy * dy;

      switch (type)
      {
        case 1:
        {
          int count = unit.amount(0);
          if (bestCount < count || (bestCount == count && bestDistance > distance))
          {
            bestCount = count;
            bestDistance = distance;
            best = unit;
          }
          break;
        }
        default:
        {
          if (bestDistance > distance && unit != null)
          {
            bestDistance = distance;
            best = unit;
          }
          break;
        }
      }
    }

    return best;
  }

  /**
   * Advances every unit on every map once per call, according to its state.
   */
  public static void updateUnits()
  {
    int id = allUnits.size();

    while (--id >= 0)
    {
      Unit h;
      switch ((h = (Unit) allUnits.elementAt(id)).state)
      {
        case Unit.STATE_OPEN:
        case Unit.STATE_RUNNING:
        {
          // Offsets count elevenths of a cell. Crossing 11 or going below 0 carries into posX or
          // posY.
          h.offsetX += GameState.deltaX(h.facing);
          h.offsetY += GameState.deltaY(h.facing);
          if (h.offsetX >= 11)
          {
            h.offsetX -= 11;
            h.posX++;
          }
          if (h.offsetX < 0)
          {
            h.offsetX += 11;
            h.posX--;
          }
          if (h.offsetY >= 11)
          {
            h.offsetY -= 11;
            h.posY++;
          }
          if (h.offsetY < 0)
          {
            h.offsetY += 11;
            h.posY--;
          }
          // An open unit arrives on reaching the waypoint cell. A running unit must also be
          // centred, with both offsets at 0.
          if (h.posX == h.waypointX && h.posY == h.waypointY && (h.state == Unit.STATE_OPEN || (h.offsetX == 0 && h.offsetY == 0)))
          {
            h.handleEvent(h.state);
          }
          continue;
        }
        case Unit.STATE_FREE:
        {
          // travel across the region grid towards the station's home cell
          if (h.offsetX == h.waypointX && h.offsetY == h.waypointY)
          {
            if (h.posX != h.pendingRoute.homeX || h.posY != h.pendingRoute.homeY)
            {
              if (h.offsetX == 100)
              {
                h.offsetX = -100;
                h.waypointX = -100;
                h.posX++;
              }
              if (h.offsetY == 100)
              {
                h.offsetY = -100;
                h.waypointY = -100;
                h.posY++;
              }
            }

            if (h.posX == h.pendingRoute.homeX + 1 && h.offsetX == -100)
            {
              h.offsetX = 100;
              h.waypointX = 100;
              h.posX--;
            }

            if (h.posY == h.pendingRoute.homeY + 1 && h.offsetY == -100)
            {
              h.offsetY = 100;
              h.waypointY = 100;
              h.posY--;
            }

            if (h.posX == h.pendingRoute.homeX && h.posY == h.pendingRoute.homeY)
            {
              if (h.offsetY == -100)
              {
                h.waypointY = 100;
              }
              else
              {
                // Final targets are rounded toward zero to multiples of 4 so the ±4 steps reach
                // them. For example, biasX -37 gives -36, and biasY 10 gives 85 / 4 * 4 = 84.
                h.waypointX = h.pendingRoute.biasX / 4 << 2;
                h.waypointY = (h.pendingRoute.biasY + 75) / 4 << 2;
                if (h.offsetX == h.waypointX && h.offsetY == h.waypointY)
                {
                  h.handleEvent(h.state);
                  continue;
                }
              }
            }
            else if (h.offsetX != -100)
            {
              h.waypointX = h.pendingRoute.homeX > h.posX ? 100 : -100;
            }
            else if (h.posX < h.pendingRoute.homeX)
            {
              h.waypointX = 100;
            }
            else if (h.posX > h.pendingRoute.homeX)
            {
              h.posX--;
              h.offsetX = 100;
              h.waypointX = -100;
            }
            else if (h.posY < h.pendingRoute.homeY)
            {
              h.waypointY = 100;
            }
            else if (h.posY > h.pendingRoute.homeY)
            {
              h.posY--;
              h.offsetY = 100;
              h.waypointY = -100;
            }
          }

          if (h.waypointX < h.offsetX)
          {
            h.offsetX -= 4;
            continue;
          }
          if (h.waypointX > h.offsetX)
          {
            h.offsetX += 4;
            continue;
          }
          if (h.waypointY < h.offsetY)
          {
            h.offsetY -= 4;
            continue;
          }
          if (h.waypointY > h.offsetY)
          {
            h.offsetY += 4;
          }
          continue;
        }
        case 4:
        {
          // facing serves as the frame counter until the last frame of sprite 185, when the
          // state's event fires.
          if (++h.facing >= GameUtil.spriteInfo(185, 2) - 1)
          {
            h.handleEvent(h.state);
          }
          continue;
        }
        default:
        {
          continue;
        }
      }
    }
  }

  /**
   * Does nothing when any corner is -1. The rectangle is normalized, then objects without a
   * building that have flag 4 or flag 2 are removed from the home map's grid, not from this map's
   * grid.
   */
  public final void clearArea(int x1, int y1, int x2, int y2)
  {
    if (x1 != -1 && x2 != -1 && y1 != -1 && y2 != -1)
    {
      int minX = x1 < x2 ? x1 : x2;
      int maxX = x1 < x2 ? x2 : x1;
      int minY = y1 < y2 ? y1 : y2;
      int maxY = y1 < y2 ? y2 : y1;
      for (int x = minX; x <= maxX; x++)
      {
        for (int y = minY; y <= maxY; y++)
        {
          MapObject obj;
          if ((obj = GameState.getHome().objects[x][y]) != null && obj.extra == null && (obj.hasFlag4() || obj.hasFlag2()))
          {
            obj.remove();
          }
        }
      }
      this.markDirty(true, false);
    }
  }

  public final void markDirty(boolean tilesChanged, boolean unitsChanged)
  {
    this.tilesDirty |= tilesChanged;
    this.unitsDirty |= tilesChanged | unitsChanged;
  }

  /**
   * Does nothing until markDirty is called. A tile change recomputes object frames and tags and
   * ticks buildings. A unit change recomputes which buildings are supplied.
   */
  public final void refreshCache()
  {
    if (this.tilesDirty)
    {
      this.tilesDirty = false;
      this.renderCache.clear();

      int ni = this.objects.length;
      while (--ni >= 0)
      {
        MapObject[] column = this.objects[ni];
        int nj = column.length;
        while (--nj >= 0)
        {
          if (column[nj] != null)
          {
            MapObject obj = column[nj];
            switch (obj.kind)
            {
              case 80:
              {
                obj.frame = 45;
                // Kind 80 picks a straight-road art from the road mask under it: mask 5 gives
                // altFrame 16 and mask 10 gives 0. Any other mask clears it to -1.
                switch (obj.map.tiles[obj.gridX][obj.gridY].flags & 0xF0)
                {
                  case 0x50:
                  {
                    obj.altFrame = 16;
                    break;
                  }
                  case 0xA0:
                  {
                    obj.altFrame = 0;
                    break;
                  }
                  default:
                  {
                    obj.altFrame = -1;
                    break;
                  }
                }
                break;
              }

              case 112:
              case 128:
              {
                obj.tag = 0;
                break;
              }

              case 192:
              {
                obj.frame = 39 + obj.map.theme;
                obj.tag = 0;

                int dir = 4;
                while (--dir >= 0)
                {
                  int nx = obj.gridX + GameState.deltaX(dir);
                  int ny = obj.gridY + GameState.deltaY(dir);

                  MapObject neighbour;
                  // Kind 192 sets a tag bit for each neighbour whose object flags include 0x40. An
                  // isolated one with no building gets tag 10.
                  if ((neighbour = this.objects[nx][ny]) != null && (neighbour.flags & 0x40) != 0)
                  {
                    obj.tag |= 1 << dir;
                  }
                }

                if (obj.tag == 0 && obj.extra == null)
                {
                  obj.tag = 10;
                }
                break;
              }
            }
          }
        }
      }

      int z = this.structures.size();
      while (--z >= 0)
      {
        Building building = (Building) this.structures.elementAt(z);
        boolean wasActive = building.active;
        building.tick();
        // For owner 0, a building that stops being active posts an alert, and one that becomes
        // active clears it.
        if (building.owner == 0)
        {
          if (wasActive && !building.active)
          {
            MapController.postAlert((byte) 1, building);
            continue;
          }
          if (!wasActive && building.active)
          {
            MapController.removeAlert((byte) 1, building);
          }
        }
      }
    }

    if (this.unitsDirty)
    {
      this.unitsDirty = false;

      int ww = this.structures.size();
      while (--ww >= 0)
      {
        ((Building) this.structures.elementAt(ww)).supply = 0;
      }

      ww = this.structures.size();
      while (--ww >= 0)
      {
        Building source;
        int range;
        if ((source = (Building) this.structures.elementAt(ww)).active && (range = source.getStat(9)) != 0)
        {
          int wd = source.getStat(10);
          int he = source.getStat(11);
          // The area test uses footprint centres, x plus half width and y minus half height. For
          // example, a source at (10,10), 2 by 2, with range 3 centres at (11,9). A type-1 target
          // at (14,9), also 2 by 2, centres at (15,8), which is within 5 on both axes and so is
          // supplied.
          int centreX = source.posX + wd / 2;
          int centreY = source.posY - he / 2;

          int qs = this.structures.size();
          while (--qs >= 0)
          {
            Building target;
            if ((target = (Building) this.structures.elementAt(qs)).type == 1)
            {
              int tw = target.getStat(10);
              int th = target.getStat(11);
              if (Math.abs(target.posX + tw / 2 - centreX) <= range + tw && Math.abs(target.posY - th / 2 - centreY) <= range + th)
              {
                target.supply |= 1 << source.type;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Marks the link between each pair of consecutive path cells in both objects' tags. Every cell
   * on the path must hold an object. refreshCache clears tags on kinds 112 and 128 and recomputes
   * them on kind 192 at the next tile refresh.
   */
  public final void linkPath(Path steps)
  {
    int xx2 = steps.xs.get(0);
    int yy2 = steps.ys.get(0);

    for (int z = 1; z < steps.length; z++)
    {
      int xx1 = xx2;
      int yy1 = yy2;
      xx2 = steps.xs.get(z);
      yy2 = steps.ys.get(z);

      byte a;
      int back = GameState.opposite(a = GameState.direction(xx1, yy1, xx2, yy2));

      this.objects[xx1][yy1].tag |= (1 << a);
      this.objects[xx2][yy2].tag |= (1 << back);
    }
  }

  /**
   * Applies the supply test of refreshCache to a building that need not be on the map or of type
   * 1. It returns the mask of source types that would reach it.
   */
  public final int getOverlapMask(Building candidate)
  {
    int mask = 0;
    int ww = this.structures.size();

    while (--ww >= 0)
    {
      Building source;
      int range;
      if ((source = (Building) this.structures.elementAt(ww)).active && (range = source.getStat(9)) != 0)
      {
        int wd = source.getStat(10);
        int he = source.getStat(11);
        int centreX = source.posX + wd / 2;
        int centreY = source.posY - he / 2;

        int cw = candidate.getStat(10);
        int ch = candidate.getStat(11);

        if (Math.abs(candidate.posX + cw / 2 - centreX) <= range + cw && Math.abs(candidate.posY - ch / 2 - centreY) <= range + ch)
        {
          mask |= (1 << source.type);
        }
      }
    }

    return mask;
  }

  public final void updateFloaters()
  {
    int z = this.floaters.size();
    while (--z >= 0)
    {
      ((Worker) this.floaters.elementAt(z)).tick();
    }
  }

  /**
   * The chance per call is one in 1000 / rate, with rate = total * 0.9 rounded down. A total of 10
   * gives rate 9 and odds of 1 in 111. A total of 1 gives rate 0, so nothing spawns.
   */
  public final void spawnVisitors()
  {
    int total = 0;
    int k = TutorialScript.rangeCount();
    while (--k >= 0)
    {
      total += this.resourceTotals[k][2];
    }

    int rate;
    if ((rate = total * 10 * 90 / 1000) != 0 && GameUtil.random(1000 / rate) == 0)
    {
      int count;
      // Starts at a random building and takes the first one of type 1 in circular order, so homes
      // are chosen evenly.
      int offset = GameUtil.random(count = this.structures.size());
      Building chosen = null;
      int i = count;
      while (--i >= 0)
      {
        Building building;
        if ((building = (Building) this.structures.elementAt((i + offset) % count)).type == 1)
        {
          chosen = building;
          break;
        }
      }

      if (chosen != null)
      {
        Worker u = Worker.create(this, 1);
        u.tileX = chosen.posX;
        u.tileY = chosen.posY;
        u.setBase(chosen);
        u.setScript(TutorialScript.pairMasks);
      }
    }
  }

  public final void updateSprites()
  {
    for (int i = 0; i < this.spawns.size(); i++)
    {
      ((Worker) this.spawns.elementAt(i)).tick();
    }
  }

  /**
   * Paints in screen order, top row first: ground, road joints, mode overlays, then objects and
   * sprites per cell, then visible buildings, units and transfers. Later rows overdraw earlier
   * ones, which gives depth.
   */
  public final void render(Graphics g)
  {
    for (int i = 0; i < this.structures.size(); i++)
    {
      ((Building) this.structures.elementAt(i)).visible = false;
    }

    int ox = 0 + this.cameraX;
    int oy = 0 + this.cameraY;
    // Inverts the isometric rule to find the tile at the top-left of the screen: col = (sx/2 -
    // sy)/22 and row = (sx/2 + sy)/22. Margins of 1 and 3 tiles cover partial tiles.
    int off1X = (ox / 2 - oy) / 22 - 1;
    int off1Y = (ox / 2 + oy) / 22 - 3;
    int lines = GameUtil.screenWidth / 44 + 5;
    int iter = GameUtil.screenHeight / 11 + 7;

    // ground
    int dx = off1X;
    int dy = off1Y;
    for (int iq = 0; iq < iter; iq++)
    {
      int odd = iq & 1;
      int cx = dx;
      int cy = dy;
      int iw = lines + odd;
      while (--iw >= 0)
      {
        int sx = (cx + cy) * 22 - this.cameraX;
        int sy = (cy - cx) * 11 - this.cameraY;

        if (this.inBounds(cx, cy))
        {
          TileInfo ln;
          // 2x2 tiles are drawn from their even corner only
          if (((ln = this.tiles[cx][cy]).flags & 0x1000) == 0 || ((cx & 1) == 0 && (cy & 1) == 0))
          {
            ln.draw(g, sx, sy);
          }
        }
        else
        {
          // Off-map cells show water chosen by position, so the surround does not flicker between
          // frames.
          floorTiles[(cx + cy + 8) % floorTiles.length].draw(g, sx, sy);
        }
        cx++;
        cy++;
      }

      // Each row is 11 px lower than the last. Even rows step col down and odd rows step row up,
      // so rows shift half a tile back and forth. Odd rows draw one extra tile to fill the gap.
      if (odd == 0)
      {
        dx--;
      }
      else
      {
        dy++;
      }
    }

    // road connections
    dx = off1X;
    dy = off1Y;
    for (int iq = 0; iq < iter; iq++)
    {
      int odd = iq & 1;
      int cx = dx;
      int cy = dy;
      int iw = lines + odd;
      while (--iw >= 0)
      {
        int sx = (cx + cy) * 22 - this.cameraX;
        int sy = (cy - cx) * 11 - this.cameraY;

        MapObject obj;
        if (this.inBounds(cx, cy) && (obj = this.objects[cx][cy]) != null && obj.tag != 0)
        {
          int frame = obj.frame;
          boolean connects = true;
          switch (obj.kind)
          {
            case 112:
            case 128:
            {
              frame = 39 + obj.map.theme;
              break;
            }
            case 192:
            {
              break;
            }
            default:
            {
              connects = false;
              break;
            }
          }

          if (connects)
          {
            for (int d = 0; d < 4; d++)
            {
              if ((obj.tag & (1 << d)) != 0)
              {
                // One joint sprite per set tag bit, with frame offset direction * 16.
                GameUtil.drawSprite(g, sx, sy, frame, d << 4);
              }
            }
          }
        }
        cx++;
        cy++;
      }

      if (odd == 0)
      {
        dx--;
      }
      else
      {
        dy++;
      }
    }

    switch (HG.getMode())
    {
      case 4:
      {
        MapController.drawFootprint(g);
      }
      // fall through
      case 5:
      {
        g.setColor(0);

        for (int i = 0; i < this.width; i++)
        {
          // Draws each constant-column line from row -1 to row height, then each constant-row line
          // from column -1 to column width, giving cell borders.
          g.drawLine((i - 1) * 22 - this.cameraX, (-1 - i) * 11 - this.cameraY, (i + this.height) * 22 - this.cameraX,
              (this.height - i) * 11 - this.cameraY);
        }

        for (int i = 0; i < this.height; i++)
        {
          g.drawLine((i - 1) * 22 - this.cameraX, (i + 1) * 11 - this.cameraY, (this.width + i) * 22 - this.cameraX,
              (i - this.width) * 11 - this.cameraY);
        }

        break;
      }
      case 6:
      {
        if (MapController.pinX == -1)
        {
          if (MapController.isFollowing())
          {
            GameUtil.drawSprite(g, (MapController.cursorTileX + MapController.cursorTileY) * 22 - this.cameraX,
                (MapController.cursorTileY - MapController.cursorTileX) * 11 - this.cameraY, 46, 16);
          }
          break;
        }

        // With a pinned corner, every cell between the pin and the cursor gets the selection
        // sprite.
        int minCol = MapController.pinX < MapController.cursorTileX ? MapController.pinX : MapController.cursorTileX;
        int maxCol = MapController.pinX < MapController.cursorTileX ? MapController.cursorTileX : MapController.pinX;
        int minRow = MapController.pinY < MapController.cursorTileY ? MapController.pinY : MapController.cursorTileY;
        int maxRow = MapController.pinY < MapController.cursorTileY ? MapController.cursorTileY : MapController.pinY;

        for (int col = minCol; col <= maxCol; col++)
        {
          for (int row = minRow; row <= maxRow; row++)
          {
            GameUtil.drawSprite(g, (col + row) * 22 - this.cameraX, (row - col) * 11 - this.cameraY, 46, 16);
          }
        }

        break;
      }
    }

    // objects and sprites
    dx = off1X;
    dy = off1Y;
    for (int iq = 0; iq < iter; iq++)
    {
      int odd = iq & 1;
      int cx = dx;
      int cy = dy;
      int iw = lines + odd;

      while (--iw >= 0)
      {
        if (this.inBounds(cx, cy))
        {
          int sx2 = (cx + cy) * 22 - this.cameraX;
          int sy2 = (cy - cx) * 11 - this.cameraY;

          MapObject obj;
          if ((obj = this.objects[cx][cy]) != null)
          {
            modes:
            switch (HG.getMode())
            {
              case 4:
              case 5:
              case 6:
              {
                switch (obj.kind)
                {
                  case 32:
                  case 33:
                  case 34:
                  case 35:
                  case 36:
                  case 37:
                  case 38:
                  {
                    // In the build modes, object kinds 32 to 38 that carry a building and every
                    // kind-112 object draw as flat coloured footprints instead of their art. The
                    // kind-112 colour follows the top byte of stat 1.
                    if (obj.extra != null)
                    {
                      drawDiamond(g, sx2, sy2, 1, 1, 16771214);
                      break modes;
                    }
                    break;
                  }
                  case 112:
                  {
                    int wd = obj.extra.getStat(10);
                    int he = obj.extra.getStat(11);
                    int color;

                    switch (obj.extra.getStat(1) & 0xFF000000)
                    {
                      case 0x1000000:
                      {
                        color = 16544802;
                        break;
                      }
                      case 0x2000000:
                      {
                        color = 16767804;
                        break;
                      }
                      case 0x3000000:
                      {
                        color = 4360702;
                        break;
                      }
                      case 0x4000000:
                      {
                        color = 829074;
                        break;
                      }
                      default:
                      {
                        color = 12003368;
                        break;
                      }
                    }
                    drawDiamond(g, sx2, sy2, wd, he, color);
                    break modes;
                  }
                }

                // Objects with flag 2 are hidden in modes 4 and 5.
                if (obj.hasFlag2() && HG.getMode() != 6)
                {
                  break;
                }
                obj.draw(g, sx2, sy2);
                break;
              }

              default:
              {
                obj.draw(g, sx2, sy2);
                break;
              }
            }
          }

          // keep each cell's sprite list sorted by depth
          Worker head = this.sprites[cx][cy];
          Worker cur = head;
          Worker first = head;
          Worker sorted;

          if (head == null)
          {
            sorted = null;
          }
          else
          {
            while (cur != null)
            {
              // When a sprite lies lower in the cell than the next one, they swap. The walk then
              // steps back two links to recheck earlier pairs, leaving the list in ascending
              // offsetY. The head is then found by walking cellPrev.
              if (cur.cellNext != null && cur.cellNext.offsetY < cur.offsetY)
              {
                if (cur.cellPrev != null)
                {
                  cur.cellPrev.cellNext = cur.cellNext;
                }
                cur.cellNext.cellPrev = cur.cellPrev;
                cur.cellPrev = cur.cellNext;

                Worker after = cur.cellNext.cellNext;
                cur.cellNext.cellNext = cur;
                cur.cellNext = after;

                if (after != null)
                {
                  after.cellPrev = cur;
                }

                if (cur.cellPrev.cellPrev != null)
                {
                  cur = cur.cellPrev.cellPrev;
                }
                continue;
              }
              cur = cur.cellNext;
            }

            while (first.cellPrev != null)
            {
              first = first.cellPrev;
            }
            sorted = first;
          }

          this.sprites[cx][cy] = sorted;

          for (Worker s = sorted; s != null; s = s.cellNext)
          {
            // Converts eleventh-cell offsets into pixels. An offsetX of 11 moves the sprite by
            // +22, -11, and an offsetY of 11 by +22, +11, matching one cell along each axis.
            int offX = s.offsetX * 44 / 2 / 11;
            int offY = s.offsetY * 22 / 2 / 11;
            int px = sx2 + offX + (offY << 1);
            int py = sy2 + offY - offX / 2;
            if (s.reachable)
            {
              py -= 11;
            }
            GameUtil.drawSprite(g, px, py, s.animation, s.facing + s.sprites.frame);
          }
        }

        cx++;
        cy++;
      }

      if (odd == 0)
      {
        dx--;
      }
      else
      {
        dy++;
      }
    }

    for (int i = 0; i < this.structures.size(); i++)
    {
      Building building;
      if ((building = (Building) this.structures.elementAt(i)).visible)
      {
        // drop messages older than five seconds
        if (building.messageValues.size > 0)
        {
          for (int k = 0; k < building.messageTimes.size; k++)
          {
            // removeAt shifts later entries down, so k steps back to test the same index again.
            if (GameState.progress - building.messageTimes.get(k) > 5000)
            {
              building.messageIds.removeAt(k);
              building.messageValues.removeAt(k);
              building.messageTimes.removeAt(k);
              k--;
            }
          }
        }
        building.draw(g, building.posX * 22 + building.posY * 22 - this.cameraX, building.posY * 11 - building.posX * 11 - this.cameraY);
      }
    }

    int ind = allUnits.size();
    while (--ind >= 0)
    {
      Unit u;
      if ((u = (Unit) allUnits.elementAt(ind)).map == this)
      {
        int px = u.posX;
        int py = u.posY;
        u.draw(g, (px + py) * 22 - this.cameraX, (py - px) * 11 - this.cameraY);
      }
    }

    this.drawEffects(g);
  }

  /**
   * Fills two triangles forming a footprint w by h tiles with its bottom point at (x,y) for a 1 by
   * 1 footprint. For w = h = 1, the points are (x,y), (x±22, y-11) and (x, y-22).
   */
  private static void drawDiamond(Graphics g, int x, int y, int width, int height, int color)
  {
    int cx = x + (width - 1) * 22;
    int cy = y + (height - 1) * 11;

    g.setColor(color);

    g.fillTriangle(cx, cy, cx - width * 22, cy - height * 11, cx, cy - (height * 11 << 1));
    g.fillTriangle(cx, cy, cx + width * 22, cy - height * 11, cx, cy - (height * 11 << 1));
  }

  public final void drawMinimap(Graphics g, int x, int y)
  {
    g.drawImage(this.minimap, x, y, Graphics.HCENTER | Graphics.VCENTER);
  }

  /**
   * Reads the minimap height, so buildMinimap must have run since the last clearMinimap. Each
   * owner-0 unit stacks sprite 169 to the right, rising 2 px per unit. Owner-2 units stack the
   * same way on the left.
   */
  public final void drawBanner(Graphics g, int a, int b)
  {
    int n = b + this.minimap.getHeight() / 3;

    GameUtil.drawSprite(g, a, n, 168, this.era);

    int center = GameUtil.spriteWidth(168);
    int i = this.countMyUnits(0);
    int j = this.countMyUnits(2);
    while (--i >= 0)
    {
      GameUtil.drawSprite(g, a + center + (i << 1), n - (i << 1), 169, 0);
    }
    int k = j;
    while (--k >= 0)
    {
      GameUtil.drawSprite(g, a - center - (k << 1), n - (k << 1), 169, 1);
    }
  }

  public final void clearMinimap()
  {
    this.minimap = null;
  }

  /**
   * Draws each tile as a 3 by 3 sheared diamond on a canvas 3(w+h+2) pixels square. The canvas is
   * then shrunk 4 times into an image with alpha. Writes that fall outside the canvas are
   * swallowed by the catch.
   */
  public final void buildMinimap()
  {
    mapPixelW = 45;
    mapPixelH = 45;
    int cols = (this.width + this.height + 2) * 3;
    int rows = (this.width + this.height + 2) * 3;
    int[][] data = new int[cols][rows];
    for (int i = 0; i < this.width; i++)
    {
      for (int j = 0; j < this.height; j++)
      {
        TileInfo tile = this.tiles[i][j];
        MapObject obj = this.objects[i][j];
        int col;

        if (tile.isHidden())
        {
          // 255 has a zero top byte, so the filter treats hidden tiles as transparent, like cells
          // that are never written.
          col = 255;
        }
        else if (!tile.isBlinking() && !tile.isDisabled())
        {
          // Dry land is shaded by distance to the shore, from 0 to 5, with full alpha forced on.
          col = GameUtil.blendColor(-8441088, -2973601, this.shoreDistance(i, j, 5), 5) | 0xFF000000;
        }
        else
        {
          col = -8441088;
        }

        if (obj != null)
        {
          if (obj.hasFlag4())
          {
            col = -6250336;
          }
          else
          {
            switch (obj.kind)
            {
              case 112:
              case 128:
              {
                col = -11788800;
                break;
              }
            }
          }
        }

        int px = (i + j) * 3;
        int py = (j - i) * 3 + rows / 2;

        try
        {
          for (int w = 0; w < 3; w++)
          {
            for (int h = 0; h < 3; h++)
            {
              data[px + w + h][py + h - w] = col;
              data[px + w + h + 1][py + h - w] = col;
            }
          }
        }
        catch (Throwable e)
        {
        }
      }
    }

    int scaledW = cols / 4;
    int scaledH = rows / 4;
    int[][] scaled = new int[scaledW][scaledH];

    // 4x4 box filter, only keeping cells that are mostly opaque
    int sx = scaledW;
    while (--sx >= 0)
    {
      int sy = scaledH;
      while (--sy >= 0)
      {
        int r = 0;
        int gr = 0;
        int b = 0;
        int count = 0;

        int ddx = 4;
        while (--ddx >= 0)
        {
          int ddy = 4;
          while (--ddy >= 0)
          {
            int pixel;
            if (((pixel = data[(sx << 2) + ddx][(sy << 2) + ddy]) & 0xFF000000) != 0)
            {
              r += (pixel >> 16) & 0xFF;
              gr += (pixel >> 8) & 0xFF;
              b += pixel & 0xFF;
              count++;
            }
          }
        }

        // A block of 16 keeps its average colour only when at least 8 pixels are opaque. Otherwise
        // it stays 0 and clear, which trims ragged edges.
        if (count >= 8)
        {
          scaled[sx][sy] = 0xFF000000 | (r / count) << 16 | (gr / count) << 8 | (b / count);
        }
      }
    }

    int[] rgb = new int[scaledW * scaledH];

    sx = scaledW;
    while (--sx >= 0)
    {
      int sy = scaledH;
      while (--sy >= 0)
      {
        rgb[sx + sy * scaledW] = scaled[sx][sy];
      }
    }

    this.minimap = Image.createRGBImage(rgb, scaledW, scaledH, true);
  }

  /**
   * Returns the Manhattan distance to the nearest blinking tile within a square of ±5 cells,
   * capped at 5. For example, a blinking tile at (x+2, y-1) gives 3.
   */
  private int shoreDistance(int x, int y, int radius)
  {
    int result = 5;

    for (int a = -5; a <= 5; a++)
    {
      for (int b = -5; b <= 5; b++)
      {
        if (this.inBounds(x + a, y + b) && this.tiles[x + a][y + b].isBlinking())
        {
          result = Math.min(result, Math.abs(a) + Math.abs(b));
        }
      }
    }

    return result;
  }

  /**
   * Templates are shared by all maps, so one call per frame advances every map's tile animations.
   * initTileTemplates must have run first.
   */
  public static void tickTileAnimations()
  {
    for (int i = 0; i < edgeTiles.length; i++)
    {
      if (edgeTiles[i] != null)
      {
        edgeTiles[i].topItem.tick();
      }
    }

    for (int i = 0; i < roadTiles.length; i++)
    {
      if (roadTiles[i] != null && roadTiles[i].topItem != null)
      {
        roadTiles[i].topItem.tick();
      }
    }

    roadDecalA.tick();
    roadDecalB.tick();

    for (int i = 0; i < coastTiles.length; i++)
    {
      coastTiles[i].topItem.tick();
    }

    for (int i = 0; i < floorTiles.length; i++)
    {
      floorTiles[i].topItem.tick();
      floorTiles[i].overlayItem.tick();
    }
  }

  /**
   * With a type, it matches that type under a given owner, or under any owner when owner is -1.
   * With type -1, it matches any non-zero type with exactly that owner. Returns a random match, or
   * null when there is none.
   */
  public final Building getStructure(int type, int owner)
  {
    Vector target = new Vector();

    if (type != -1)
    {
      for (int i = 0; i < this.structures.size(); i++)
      {
        Building building;
        if ((building = (Building) this.structures.elementAt(i)).type == type && (owner == -1 || building.owner == owner))
        {
          target.addElement(building);
        }
      }
    }
    else
    {
      for (int i = 0; i < this.structures.size(); i++)
      {
        Building building;
        if ((building = (Building) this.structures.elementAt(i)).type != 0 && building.owner == owner)
        {
          target.addElement(building);
        }
      }
    }

    if (target.size() > 0)
    {
      return (Building) target.elementAt(GameUtil.random(target.size()));
    }

    return null;
  }

  public final void save(DataOutputStream file) throws IOException
  {
    // deliver effects still in flight before saving
    int num = this.popups.size();
    // Delivers each transfer to its target, or to its source when the target is empty. Amounts
    // with neither are dropped, and the list is cleared before writing.
    while (--num >= 0)
    {
      int[] popup = (int[]) this.popups.elementAt(num);

      Node n;
      if ((n = this.getOccupant(popup[3], popup[4])) == null)
      {
        n = this.getOccupant(popup[1], popup[2]);
      }

      if (n != null)
      {
        n.receive(popup[0], popup[5]);
      }
    }
    this.popups.removeAllElements();

    // load reads the size back with the signed readByte, so only sizes from 1 to 127 round-trip.
    file.writeByte(this.width);
    file.writeByte(this.height);

    // Only flags are stored, column by column in the order load reads them. Grass, floor, wood and
    // coast variants are rebuilt on load from these bits.
    for (int j = 0; j < this.tiles.length; j++)
    {
      for (int i = 0; i < this.tiles[j].length; i++)
      {
        file.writeShort(this.tiles[j][i].flags);
      }
    }

    for (int j = 0; j < this.objects.length; j++)
    {
      for (int i = 0; i < this.objects[j].length; i++)
      {
        // Objects that belong to a building are written as -1, and Building.load restores them.
        // Kind 0x40 also stores the level that load passes to createStone.
        if (this.objects[j][i] != null && this.objects[j][i].extra == null)
        {
          MapObject obj = this.objects[j][i];

          switch (obj.kind)
          {
            case 37:
            {
              file.writeShort(obj.extra == null ? obj.kind : -1);
              break;
            }
            case 0x30:
            case 0x31:
            case 0xA0:
            case 0xA1:
            {
              file.writeShort(obj.kind);
              break;
            }
            case 0x40:
            {
              file.writeShort(obj.kind);
              file.writeInt(obj.level);
              break;
            }
            case 0x50:
            {
              file.writeShort(obj.kind);
              break;
            }
            case 0xC0:
            {
              file.writeShort(obj.kind);
              break;
            }
            default:
            {
              file.writeShort(-1);
              break;
            }
          }
        }
        else
        {
          file.writeShort(-1);
        }
      }
    }

    file.writeInt(this.structures.size());

    for (int i = 0; i < this.structures.size(); i++)
    {
      Building la = (Building) this.structures.elementAt(i);

      file.writeByte(la.type);
      file.writeByte(la.kind);
      file.writeByte(la.level);
      file.writeByte(la.owner);
      file.writeByte(la.posX);
      file.writeByte(la.posY);

      // The parameter count is written as one byte, so it must stay under 256.
      int count = la.params == null ? 0 : la.params.length;

      file.writeByte(count);

      for (int j = 0; j < count; j++)
      {
        file.writeInt(la.params[j]);
      }

      // The optional fields depend on stat 15, stat 14 and flag 262144. Building.load must test
      // the same conditions to stay aligned with the stream.
      if (la.getStat(15) > 0)
      {
        file.writeByte(la.economy == null ? la.amount(la.owner) : 0);
      }

      if (la.getStat(14) != 0)
      {
        file.writeByte(la.parts.length);

        // The part count includes part 0, but only parts 1 onward are written.
        for (int j = 1; j < la.parts.length; j++)
        {
          file.writeShort(la.parts[j].kind);
          file.writeByte(la.parts[j].gridX);
          file.writeByte(la.parts[j].gridY);
          file.writeInt(la.parts[j].flags);
          file.writeInt(la.parts[j].level);
          file.writeInt(la.parts[j].frame);
        }
      }

      if (la.hasFlag(262144))
      {
        file.writeInt(la.parts[0].level);
      }
    }

    for (int i = 0; i < TutorialScript.rangeCount(); i++)
    {
      file.writeShort(this.resourceTotals[i][0]);
    }

    file.writeBoolean(this.complete);
    file.writeInt(this.flags);
    file.writeByte(this.theme);
    file.writeByte(this.era);
    file.writeByte(this.homeX);
    file.writeByte(this.homeY);
    file.writeByte(this.biasX);
    file.writeByte(this.biasY);
    file.writeUTF(this.levelName);
  }

  /**
   * Reads fields in exactly the order save writes them. Each saved short is then turned back into
   * a shared template.
   */
  public final void load(DataInputStream file) throws IOException
  {
    GameState.setHome(this);
    // Loading progress advances by region. For example, region 2 of 4 reports 2 * 25 / 4 = 12.
    HG.setProgress(GameState.indexOf(this) * 25 / GameState.regionCount());

    this.loaded = true;

    this.width = file.readByte();
    this.height = file.readByte();

    this.tiles = new TileInfo[this.width][this.height];
    this.objects = new MapObject[this.width][this.height];
    this.sprites = new Worker[this.width][this.height];

    new Vector();

    TileMap.initTileTemplates();

    for (int i = 0; i < this.width; i++)
    {
      for (int j = 0; j < this.height; j++)
      {
        short tileFlags;
        // Road bits win, then edge masks, then the 0x200 floor bit. Anything else becomes random
        // grass. Road bits are zero in the edge case, so & 0xFF equals the edge mask.
        if (((tileFlags = file.readShort()) & 0xF0) != 0)
        {
          this.tiles[i][j] = roadTiles[(tileFlags >> 4) & 0xF];
        }
        else if ((tileFlags & 0xF) != 0)
        {
          this.tiles[i][j] = edgeTiles[tileFlags & 0xFF];
        }
        else if ((tileFlags & 0x200) == 0)
        {
          this.tiles[i][j] = grassTiles[GameUtil.random(grassTiles.length)];
        }
        else
        {
          this.tiles[i][j] = floorTiles[GameUtil.random(floorTiles.length)];
        }
      }
    }

    // Wood blocks and coast art are not stored, so they are derived again from the restored tiles.
    this.placeLargeTiles();

    this.fixTileEdges();

    for (int i = 0; i < this.width; i++)
    {
      for (int j = 0; j < this.height; j++)
      {
        MapObject obj = null;
        short s;
        switch (s = file.readShort())
        {
          case 37:
          {
            obj = MapObject.createBarrier();
            break;
          }
          case 0x30:
          {
            obj = MapObject.createFence();
            break;
          }
          case 0x31:
          {
            obj = MapObject.createTower();
            break;
          }
          case 0x40:
          {
            obj = MapObject.createStone(file.readInt());
            break;
          }
          // Both 0x50 and 0xC0 come back as castle objects.
          case 0x50:
          case 0xC0:
          {
            obj = MapObject.createCastle();
            break;
          }
          case 0xA0:
          case 0xA1:
          {
            obj = MapObject.createUnit(s, true);
            break;
          }
        }

        if (obj != null)
        {
          obj.placeAt(this, i, j);
          obj.occupy();
        }
      }
    }

    int count = file.readInt();
    for (int i = 0; i < count; i++)
    {
      Building.load(this, file);
    }

    for (int i = 0; i < TutorialScript.rangeCount(); i++)
    {
      this.resourceTotals[i][0] = file.readShort();
    }

    // Spawn workers are not saved, so a new random set is drawn on every load.
    this.collectSpawnPoints();

    this.complete = file.readBoolean();
    this.flags = file.readInt();
    this.theme = file.readByte();
    this.era = file.readByte();
    this.homeX = file.readByte();
    this.homeY = file.readByte();
    this.biasX = file.readByte();
    this.biasY = file.readByte();
    this.levelName = file.readUTF();
  }

  /**
   * Builds a new region from scratch. Home and size come from the caller, lakes from a random
   * pick, and the counts and percentages from the remaining arguments. The order matters:
   * templates must exist before terrain, and objects are placed only after the terrain settles.
   */
  public final void initialize(String name, int w, int h, int homeX, int homeY, int roadCount, int pondCount, int buildingCount,
      int stoneCount, int treeChance, int rockChance)
  {
    GameState.setHome(this);
    HG.setProgress(GameState.indexOf(this) * 25 / GameState.regionCount());

    this.levelName = name;
    this.width = w;
    this.height = h;

    this.homeX = (byte) homeX;
    this.homeY = (byte) homeY;

    this.biasX = (byte) GameUtil.randomRange(-100, 100);
    this.biasY = (byte) GameUtil.randomRange(-100, 100);

    this.tiles = new TileInfo[w][h];
    this.objects = new MapObject[w][h];
    this.sprites = new Worker[w][h];

    new Vector();

    TileMap.initTileTemplates();

    this.generateTerrain(15, GameUtil.random(2), roadCount, pondCount);

    this.spawnInitialUnits(buildingCount, stoneCount, -1);

    this.spawnDecorations(treeChance, rockChance);

    this.collectSpawnPoints();
  }
}
