/*
 * Holds the running game as static state: the region maps, the home region shown on screen, the
 * clock counters, and the per-resource stats and per-range averages. newGame clears everything and
 * sizes the arrays. load can then fill them, and resume starts fresh counters when no save was
 * read and prepares every region. tick runs each frame: it adds 30 to the clock, runs fixed
 * 90-unit simulation steps, and calls balance when progress crosses another 9000. save writes the
 * fields in the order load reads them and then tears the game down; leave tears it down and picks
 * the next screen.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class GameState {
  public static int slot;
  /**
   * Null between games: reset clears it, and createRegions or load rebuild it. Methods below index
   * it without a null check, so they need a game in place.
   */
  private static TileMap[] regions;
  /**
   * The region drawn by paint and used for the camera, visitors and sprites in tick; load sets it
   * to region 0.
   */
  private static TileMap homeRegion;
  /**
   * Game clock, raised by 30 each tick. lastTick trails it in steps of 90, and load sets both to
   * the saved value so no time is replayed.
   */
  public static int elapsed;
  /**
   * Grows by 90 per simulation pass; level is progress / 9000, so a new level comes every 100
   * passes.
   */
  public static int progress;
  private static int lastTick;
  private static int frameCounter;
  /**
   * Number of simulation passes run for each 90-unit step; resume sets it to 1.
   */
  private static int stepsPerFrame;
  public static int level;
  /**
   * Nine values, one per resource bit, kept within 0..100 by balance; updateTotals averages them
   * per range.
   */
  public static int[] stats;
  public static int[] avgLow;
  public static int[] avgHigh;
  public static int[] capacity;
  public static boolean started;
  public static long lastTime;
  public static int turn;
  public static int upkeep;
  public static int income;
  public static byte mode;
  private static int bonus;
  /**
   * 0 while no drifting sprite is shown; -1 or 1 gives its sideways direction. alertX and alertY
   * are offset by the camera position scaled by 130/100.
   */
  private static byte alertState = 0;
  private static int alertX;
  private static int alertY;

  public static void createRegions(int count) {
    regions = new TileMap[count];
    for (int i = count; --i >= 0; ) {
      regions[i] = new TileMap();
    }
  }

  public static boolean hasRegions() {
    return regions != null;
  }

  public static TileMap getRegion(int index) {
    return regions[index];
  }

  /**
   * Compares by identity and returns -1 for a region not in the array, null included; save writes
   * this value and load turns -1 back into null.
   */
  public static int indexOf(TileMap region) {
    for (int i = regions.length; --i >= 0; ) {
      if (regions[i] == region) return i;
    }
    return -1;
  }

  public static int regionCount() {
    return regions.length;
  }

  /**
   * Map bounds are recomputed from the new home.
   */
  public static void setHome(TileMap region) {
    homeRegion = region;
    MapController.computeBounds();
  }

  public static TileMap getHome() {
    return homeRegion;
  }

  /**
   * Tears the game down: drops the regions and every unit, dialog, animation, economy queue and
   * map controller state, then asks for garbage collection. newGame, save and leave call it.
   */
  private static void reset() {
    regions = null;
    homeRegion = null;
    TileMap.getAllUnits().removeAllElements();
    MapController.clearDialogs();
    Animation.clearAll();
    EconomyManager.clearQueue();
    EconomyManager.clearListeners();
    EconomyManager.resetTimers();
    MapController.reset();
    MapController.resetText();
    MapController.clearSelections();
    System.gc();
  }

  /**
   * The arrays are sized by the current range count. load writes into them without allocating, so
   * newGame has to run first.
   */
  public static void newGame() {
    reset();
    EconomyManager.resetAll();
    // the enemy is off (-1) until a script starts it; the clock of a previous game must not count
    level = 0;
    EconomyManager.reset(-1, 0, 0, 0, 5, 0, 0);
    started = true;
    turn = 0;
    stats = new int[9];
    avgLow = new int[TutorialScript.rangeCount()];
    avgHigh = new int[TutorialScript.rangeCount()];
    capacity = new int[TutorialScript.rangeCount()];
  }

  public static void resume() {
    MapController.initView();
    stepsPerFrame = 1;
    EconomyManager.markDirty();
    EconomyManager.recount();
    // A region 0 not flagged loaded is treated as a fresh start: counters, stats and averages
    // restart, with stat 4 and every range capacity at 50.
    if (!regions[0].loaded) {
      progress = 0;
      level = 0;
      lastTick = 0;
      elapsed = 0;
      stats = new int[9];
      avgLow = new int[TutorialScript.rangeCount()];
      avgHigh = new int[TutorialScript.rangeCount()];
      capacity = new int[TutorialScript.rangeCount()];
      stats[4] = 50;
      for (int i = capacity.length; --i >= 0; ) capacity[i] = 50;
      bonus = 0;
      // A slot of -1 marks a free game; its lastTime is -1 and flag 58 is cleared.
      if (slot == -1) {
        lastTime = -1L;
        TutorialScript.setFlagState(58, false);
      } else {
        lastTime = 0L;
      }
      mode = 0;
      TutorialScript.buildPhaseMessages();
    }
    updateTotals();
    for (int i = regions.length; --i >= 0; ) {
      TileMap region = regions[i];
      region.showGrid = true;
      // Clearing loaded here means a later resume with no new load takes the fresh-start branch.
      region.loaded = false;
      if (region.era == 0) {
        region.complete = true;
      }
      region.markDirty(true, true);
      region.refreshCache();
    }
    EconomyManager.resetTimers();
    // Music is started only when no track is playing.
    if (GameUtil.playingTrack() == -1) {
      EconomyManager.updateMusic();
    }
    MapController.enableFollow();
  }

  /**
   * Called once per frame. Each call adds 30 to elapsed and runs simulation steps while elapsed
   * leads lastTick by more than 90. With both at 0, the fourth call brings elapsed to 120 and runs
   * one step, which leaves lastTick at 90.
   */
  public static void tick() {
    elapsed += 30;
    Animation.tickAll();
    TileMap.tickTileAnimations();
    EconomyManager.tickNoise();
    EconomyManager.scheduleAmbientSound();
    // simulation runs in fixed steps of 90 time units
    while (elapsed - lastTick > 90) {
      for (int i = 0; i < stepsPerFrame; i++) {
        for (int r = regions.length; --r >= 0; ) {
          TileMap region = regions[r];
          if (region.home != null) region.updateFloaters();
          region.updateEffects();
          for (int o = region.extras.size(); --o >= 0; ) {
            Building st = (Building) region.extras.elementAt(o);
            switch (st.kind) {
              // Buildings of kinds 1 to 3 build up by 90 per pass and advance on reaching 30000.
              // Starting from 0, that first happens on the 334th pass.
              case 1:
              case 2:
              case 3:
                st.parts[0].level += 90;
                if (st.parts[0].level >= 30000) st.advance();
                break;
            }
          }
          // With long flag 47 set, each region may change the status of one type-1, kind-0
          // structure per pass. The bound 100000 / totalCount shrinks as totalCount grows; for
          // example, 1000 gives 100. target counts matching structures down from the end of the
          // list, and if fewer match than target, nothing changes.
          if (TutorialScript.isLongFlagSet(47)) {
            int totalCount = 0;
            for (int ri = TutorialScript.rangeCount(); --ri >= 0; ) {
              totalCount += region.resourceTotals[ri][2];
            }
            if (totalCount != 0 && GameUtil.random(100000 / totalCount) < 5) {
              int target = GameUtil.random(totalCount) + 1;
              for (int s = region.structures.size(); --s >= 0; ) {
                Building st = (Building) region.structures.elementAt(s);
                if (st.type != 1 || st.kind != 0) continue;
                target--;
                if (target == 0) {
                  int newIdx =
                      GameUtil.randomBit(TutorialScript.getRange(st.level, 5));
                  if (newIdx == -1) break;
                  st.setStatus(newIdx);
                  break;
                }
              }
            }
          }
          region.refreshCache();
        }
        homeRegion.spawnVisitors();
        homeRegion.updateSprites();
        // An idle alert sprite may start here. Direction 1 places it at the left screen edge and
        // -1 at the right edge. Random amounts push it further out and above, using the same
        // 130/100 camera scaling that paint subtracts.
        if (alertState == 0) {
          if (GameUtil.random(2000) <= 833) {
            alertState = GameUtil.randomBoolean() ? (byte) -1 : (byte) 1;
            alertX =
                (homeRegion.cameraX * 130) / 100
                    + GameUtil.screenWidth / 2
                    - (GameUtil.screenWidth / 2) * alertState;
            alertY = (homeRegion.cameraY * 130) / 100;
            alertX -= GameUtil.random(GameUtil.screenHeight / 2) * alertState;
            alertY -= GameUtil.random(GameUtil.screenWidth / 2);
          }
        }
        // The sprite moves 3 sideways in its direction and 2 down per pass; paint ends it once it
        // is 50 below the screen.
        if (alertState != 0) {
          alertX += 3 * alertState;
          alertY += 2;
        }
        TileMap.updateUnits();
        EconomyManager.tickQueue();
        EconomyManager.recount();
        // Progress counts passes, so a stepsPerFrame above 1 reaches levels sooner.
        progress += 90;
      }
      lastTick += 90;
      // Only the step that catches up with elapsed checks completion and passes true to
      // updateAlerts; earlier catch-up steps pass false.
      if (elapsed - lastTick > 90) {
        MapController.updateAlerts(false);
      } else {
        EconomyManager.checkCompletion();
        MapController.updateAlerts(true);
      }
      // This counts steps, not frames. On the 1st, 31st, 61st step and so on, the method returns
      // at once and skips the level check and camera update for this call.
      if (frameCounter++ % 30 == 0) {
        return;
      }
    }
    int oldLevel = level;
    // The block below runs once per call when the level rises, even if progress crossed several
    // levels.
    level = progress / 9000;
    if (level > oldLevel) {
      for (int r = regions.length; --r >= 0; ) {
        TileMap region = regions[r];
        for (int j = 0; j < region.pending.size(); j++) {
          MapObject sp = (MapObject) region.pending.elementAt(j);
          // Pending objects gain one level per game level, up to 30.
          if (sp.level < 30) sp.level++;
        }
        for (int j = 0; j < region.log.size(); j++) {
          MapObject sp = (MapObject) region.log.elementAt(j);
          // Log objects without flag 128 go back to frame and level 0. The others climb to level
          // 10 and pick a matching frame: with 5 frames, level 5 gives 5 * 4 / 10 = 2.
          if ((sp.flags & 128) == 0) {
            sp.frame = 0;
            sp.level = 0;
          } else if (sp.level < 10) {
            sp.level++;
            int lvlCount = GameUtil.spriteInfo(sp.baseSprite, 3);
            sp.frame = GameUtil.makeFrame(0, (sp.level * (lvlCount - 1)) / 10);
          }
        }
      }
      balance();
      TutorialScript.triggerEvent();
      EconomyManager.updateTimer();
      EconomyManager.update();
      // Render cache entries whose stamp lags HG.elapsed by more than 120000 are dropped.
      for (int r = regions.length; --r >= 0; ) {
        Hashtable cache = regions[r].renderCache;
        Enumeration keys = cache.keys();
        while (keys.hasMoreElements()) {
          Object key = keys.nextElement();
          Path path = (Path) cache.get(key);
          if (HG.elapsed - path.stamp > 120000) {
            cache.remove(key);
          }
        }
      }
    }
    // Stops here if reset has cleared the regions, since nothing is left to move.
    if (regions == null) return;
    switch (HG.getMode()) {
      case 1:
      case 4:
      case 5:
      case 6:
        MapController.updateMotion();
        MapController.refreshCursorClamp();
        break;
    }
  }

  /**
   * Runs once per new level, in four passes. First, resource stats rise or fall with stock. Next,
   * one structure per region may move a range up or down. Then range populations grow or shrink by
   * stateOf, and regions may advance their theme. Last, updateTotals settles income against
   * upkeep.
   */
  private static void balance() {
    // Each flag records whether clearing that alert returned false, and it is handed back when the
    // same alert is posted below.
    boolean silentAlert5 = !MapController.clearAlert((byte) 5);
    boolean silentAlert6 = !MapController.clearAlert((byte) 6);
    MapController.clearAlert((byte) 8);
    boolean silentAlert7 = !MapController.clearAlert((byte) 7);
    boolean silentAlert9 = !MapController.clearAlert((byte) 9);
    int rc = TutorialScript.rangeCount();
    for (int resIdx = 9; --resIdx >= 0; ) {
      int totalStock = 0;
      // Stock calls take the resource in the bits from 16 up and the amount below them; resource 3
      // with amount 12 is 0x3000C.
      int typeFlags = resIdx << 16;
      int hasUnlock = 0;
      // A range counts toward a resource when it or the next range lists the resource's bit.
      // hasUnlock needs nonzero stock in a range whose own mask has that bit.
      for (int ri = rc; --ri >= 0; ) {
        int curMask = TutorialScript.getRange(ri, 2);
        int fullMask = curMask;
        if (ri < rc - 1) {
          fullMask |= TutorialScript.getRange(ri + 1, 2);
        }
        if ((fullMask & (1 << resIdx)) != 0) {
          for (int r = regions.length; --r >= 0; ) {
            TileMap region = regions[r];
            totalStock += region.resourceTotals[ri][0];
            if (region.resourceTotals[ri][0] != 0 && (curMask & (1 << resIdx)) != 0) {
              hasUnlock = 1;
            }
          }
        }
      }
      if (totalStock != 0) {
        // One tenth of the total, rounded up, is charged, cut to 75% under flag bit 2: a total of
        // 23 charges 3, or 2 with the flag. Stock must exceed the charge, so equal stock counts as
        // a shortfall.
        int deduct = (totalStock + 9) / 10;
        if (TutorialScript.isFlagBitSet(2)) deduct = (deduct * 75) / 100;
        if (EconomyManager.stockOfType(typeFlags) > deduct) {
          EconomyManager.removeFromStock(typeFlags | deduct);
          stats[resIdx] += 10;
        } else {
          stats[resIdx] -= 10;
          if (hasUnlock != 0) {
            MapController.postAlert((byte) 7, null, silentAlert7);
          }
        }
        stats[resIdx] = Math.min(stats[resIdx], 100);
        stats[resIdx] = Math.max(stats[resIdx], 0);
      }
    }
    // at most one structure per region moves between ranges each level
    regionLoop:
    for (int r = regions.length; --r >= 0; ) {
      TileMap region = regions[r];
      for (int ri = 0; ri < TutorialScript.rangeCount(); ri++) {
        int current = region.resourceTotals[ri][0];
        int cap = region.resourceTotals[ri][1];
        int baseRate = region.resourceTotals[ri][2];
        int prevAvg = avgLow[ri];
        int nextAvg = avgHigh[ri];
        if (cap == 0) continue;
        // With a cap of 200, moving up needs a current above 110 and moving down a current below
        // 90. Since stats stay within 0..100, avgHigh reaches 200 only when the next range adds
        // bits and every stat behind both masks is 100.
        boolean canRelocateForward =
            ri < TutorialScript.rangeCount() - 1
                && nextAvg == 200
                && current > 55 * cap / 100;
        boolean canRelocateBackward =
            ri > 0 && prevAvg < 65 && current < 45 * cap / 100;
        int nextMask = canRelocateForward ? TutorialScript.getRange(ri + 1, 3) : 0;
        int curMask = TutorialScript.getRange(ri, 3);
        int numStructures = region.structures.size();
        // The scan starts at a random offset and wraps, so any eligible structure can come first.
        for (int offset = GameUtil.random(numStructures), si = numStructures;
            --si >= 0; ) {
          Building obj = (Building) region.structures.elementAt((si + offset) % numStructures);
          if (obj.owner != 0 || obj.type != 1 || obj.level != ri) continue;
          // A structure stays at its range when moving down is not allowed and its supply covers
          // the range mask; otherwise the else branch moves it one range down.
          if (!canRelocateBackward && (obj.supply & curMask) == curMask) {
            if (canRelocateForward && obj.kind == 0 && obj.active) {
              // Moving up needs the next range's mask covered by supply, with alert 5 when a
              // missing bit is unlocked. It also needs the scaled items in stock, with alert 6
              // otherwise.
              if ((obj.supply & nextMask) != nextMask) {
                if (TutorialScript.hasAnyUnlocked((long) (nextMask & ~obj.supply))) {
                  MapController.postAlert((byte) 5, obj, silentAlert5);
                }
              } else if (EconomyManager.hasStock(
                  TutorialScript.getScaledItems(1, ri + 1))) {
                // A share current / baseRate of the population moves with the structure; a current
                // of 120 with a base rate of 40 moves 3.
                int deduct = (current) / baseRate;
                region.resourceTotals[ri][0] -= deduct;
                obj.levelUp();
                region.resourceTotals[ri + 1][0] += deduct;
                TutorialScript.advanceTutorial(obj.level);
                continue regionLoop;
              } else {
                GameUtil.report(TutorialScript.getRange(ri, 0));
                MapController.postAlert((byte) 6, obj, silentAlert6);
              }
            }
          } else {
            int deduct = (current) / baseRate;
            region.resourceTotals[ri][0] -= deduct;
            Building st = obj;
            obj.setPaused(false);
            st.level -= 1;
            st.refresh();
            st.setActive(false);
            region.resourceTotals[ri - 1][0] += deduct;
            continue regionLoop;
          }
        }
      }
    }
    // Growth is limited by the number of active type-1 structures of this range across all era-0
    // regions. With 4 of them, attribute 10 and a current of 9, growth is min(4, 10 * 5 / 10 + 2)
    // = 4.
    for (int ri = rc; --ri >= 0; ) {
      int numCities = 0;
      for (int r = regions.length; --r >= 0; ) {
        TileMap region = regions[r];
        if (region.era != 0) continue;
        for (int s = region.structures.size(); --s >= 0; ) {
          Building obj = (Building) region.structures.elementAt(s);
          if (obj.type == 1 && obj.level == ri && obj.active) {
            numCities++;
          }
        }
      }
      for (int r = regions.length; --r >= 0; ) {
        TileMap region = regions[r];
        if (region.era != 0) continue;
        // This local capacity is the region's cap for the range and shadows the static array that
        // stateOf uses.
        int capacity = region.resourceTotals[ri][1];
        int current = region.resourceTotals[ri][0];
        int growth =
            Math.min(
                numCities,
                (TutorialScript.getAttribute(1, ri, 8) * (numCities + 1)) / (current + 1) + 2);
        if (capacity == 0) continue;
        // State 0 grows up to the cap; state 2 shrinks but keeps at least 1 and posts alert 9;
        // state 1 leaves the range alone.
        switch (stateOf(ri)) {
          case 0:
            region.resourceTotals[ri][0] += growth;
            if (region.resourceTotals[ri][0] > capacity) {
              region.resourceTotals[ri][0] = capacity;
            }
            break;
          case 2:
            region.resourceTotals[ri][0] -= growth;
            if (region.resourceTotals[ri][0] < 1) {
              region.resourceTotals[ri][0] = 1;
            }
            MapController.postAlert((byte) 9, null, silentAlert9);
            break;
        }
      }
    }
    for (int r = regions.length; --r >= 0; ) {
      TileMap region = regions[r];
      // A region that reaches the threshold of its theme moves up one theme per balance. count is
      // the number of regions now at that theme or higher, itself included.
      if (region.totalPopulation() < TutorialScript.thresholds[region.theme]) continue;
      region.theme++;
      int count = 0;
      for (int r2 = regions.length; --r2 >= 0; ) {
        if (regions[r2].theme >= region.theme) count++;
      }
      TutorialScript.applyAction(region, count);
    }
    updateTotals();
    MapController.clearAlert((byte) 11);
    // A surplus goes into stock type 0. On a deficit, alert 11 fires when the remaining stock is
    // less than ten times the shortfall, as with a shortfall of 30 and 250 left.
    if (income > upkeep) {
      EconomyManager.addToStock(0 | income - upkeep);
      return;
    }
    if (income < upkeep) {
      EconomyManager.removeFromStock(0 | upkeep - income);
      int shortfall = upkeep - income;
      if (shortfall * 10 > EconomyManager.stockOfType(0)) {
        MapController.postAlert((byte) 11, null);
      }
    }
  }

  public static int stateOf(int index) {
    return classify(index, capacity[index]);
  }

  /**
   * The thresholds are 50% and 125% of capacity; with capacity 50 they are 25 and 62. A low
   * average below 25 gives 2, otherwise a high average of 62 or more gives 0, else the result is
   * 1.
   */
  public static int classify(int index, int capacity) {
    int lowThr = (capacity * 50) / 100;
    int highThr = (capacity * 125) / 100;
    if (avgLow[index] < lowThr) return 2;
    if (avgHigh[index] >= highThr) return 0;
    return 1;
  }

  /**
   * For each range, avgLow is the mean stat over the range's own bits, and avgHigh adds the mean
   * over bits that only the next range adds. Own bits at 60 and 40 and a new bit at 80 give 50 and
   * 130; an empty set counts as 0.
   */
  public static void updateTotals() {
    upkeep = 0;
    income = 0;
    int n = TutorialScript.rangeCount();
    for (int i = n; --i >= 0; ) {
      int curMask = TutorialScript.getRange(i, 2);
      // bits that only the next range adds
      int nextMask = i + 1 < n ? ~curMask & TutorialScript.getRange(i + 1, 2) : 0;
      int fullMask = curMask | nextMask;
      int baseSum = 0;
      int baseCount = 0;
      int avrSum = 0;
      int avrCount = 0;
      int bit = 0;
      // The unsigned shift ends the loop even when bit 31 is set.
      for (int mask = fullMask; mask != 0; mask >>>= 1, bit++) {
        if ((mask & 1) == 1) {
          if ((nextMask & (1 << bit)) == 0) {
            baseSum += stats[bit];
            baseCount++;
          } else {
            avrSum += stats[bit];
            avrCount++;
          }
        }
      }
      avgLow[i] = baseCount == 0 ? 0 : baseSum / baseCount;
      avgHigh[i] = (avrCount == 0 ? 0 : avrSum / avrCount) + avgLow[i];
    }
    MapController.clearAlert((byte) 10);
    // Upkeep sums stat 7 of built structures owned by 0 in era-0 regions. Income adds current *
    // capacity * rate / 10000 per range; for example, 100 * 50 * 20 / 10000 = 10.
    for (int r = regions.length; --r >= 0; ) {
      TileMap region = regions[r];
      if (region.era != 0) continue;
      for (int s = region.structures.size(); --s >= 0; ) {
        Building obj = (Building) region.structures.elementAt(s);
        if (!obj.built || obj.owner != 0) continue;
        upkeep += obj.getStat(7);
      }
      for (int ri = TutorialScript.rangeCount(); --ri >= 0; ) {
        int current = region.resourceTotals[ri][0];
        int capacity = GameState.capacity[ri];
        int highThr = (capacity * 125) / 100;
        income += current * capacity * TutorialScript.getRange(ri, 6) / 10000;
        if (current == 0) continue;
        // Alert 10 fires for a populated range whose avgHigh is at least 20 above the 125%
        // threshold.
        if (avgHigh[ri] >= highThr + 20) {
          MapController.postAlert((byte) 10, null);
        }
      }
    }
  }

  /**
   * With async false nothing is written; the game is only torn down and loading starts.
   */
  public static void save(boolean async) {
    if (async) {
      if (slot != -1 && !Settings.isEnabled()) EconomyManager.saveCount();
      // A free game with slot -1 goes to save 3 and a numbered slot to save 2, the same saves
      // ActionThread loads for actions 8 and 6.
      GameUtil.beginSave(slot == -1 ? 3 : 2);
      try {
        DataOutputStream out = GameUtil.openSaveOutput(slot == -1 ? 3 : 2);
        // Fields are written in exactly the order load reads them, so both methods must change
        // together. Unit values and the unit count are single bytes, and region references are
        // stored as indexOf results.
        out.writeByte(slot);
        out.writeByte(regions.length);
        for (int i = 0; i < regions.length; i++) {
          regions[i].save(out);
        }
        out.writeByte(TileMap.getAllUnits().size());
        // Units are written from last to first, so load registers them in reverse order.
        for (int i = TileMap.getAllUnits().size(); --i >= 0; ) {
          Unit u = (Unit) TileMap.getAllUnits().elementAt(i);
          DataOutputStream d = out;
          d.writeByte(u.kind);
          d.writeByte(u.owner);
          d.writeByte(indexOf(u.pendingRoute));
          d.writeByte(u.startX);
          d.writeByte(u.startY);
          d.writeByte(indexOf(u.map));
          d.writeByte(u.posX);
          d.writeByte(u.posY);
          d.writeByte(u.waypointX);
          d.writeByte(u.waypointY);
          d.writeByte(u.state);
          d.writeByte(u.amount(u.owner));
        }
        for (int i = 0; i < 9; i++) {
          out.writeInt(stats[i]);
        }
        for (int i = 0; i < TutorialScript.rangeCount(); i++) {
          out.writeShort(capacity[i]);
        }
        EconomyManager.saveResources(out);
        EconomyManager.saveState(out);
        EconomyManager.saveObjectives(out);
        EconomyManager.saveQueue(out);
        out.writeInt(progress);
        out.writeInt(level);
        out.writeInt(elapsed);
        out.writeInt(bonus);
        out.writeByte(mode);
        out.writeBoolean(started);
        out.writeLong(lastTime);
        out.writeInt(turn);
        GameUtil.endSave();
      } catch (IOException e) {
        e.getMessage();
        GameUtil.beginSave(slot == -1 ? 3 : 2);
        // the game goes on: nothing of it is lost
        return;
      }
    }
    // Reached after a successful write or with async false.
    reset();
    HG.startLoading(0, 0, 12288);
  }

  /**
   * Ends the current game. With showRegion outside the final phase, settings are applied and a
   * numbered slot goes to command 21 with the next slot. With showRegion false, a numbered slot
   * goes to command 21 with its own slot. The final phase and free games start loading instead.
   */
  public static void leave(boolean showRegion) {
    reset();
    if (showRegion) {
      if (!TutorialScript.isFinalPhase()) {
        Settings.apply();
        if (!Settings.isEnabled()) EconomyManager.saveCount();
        // a won free game has no next level
        if (slot == -1) HG.startLoading(0, 0, 12288); else
        HG.handleCommand(21, slot + 1);
      } else {
        HG.startLoading(0, 0, 12288);
      }
    } else {
      if (slot == -1) {
        HG.startLoading(0, 0, 12288);
      } else {
        HG.handleCommand(21, slot);
      }
    }
  }

  public static void paint(Graphics g) {
    GameUtil.fillScreen(g, 495829);
    homeRegion.render(g);
    if (alertState != 0) {
      int screenX = alertX - (homeRegion.cameraX * 130) / 100;
      int screenY = alertY - (homeRegion.cameraY * 130) / 100;
      // The frame advances every 200 units of HG.elapsed and wraps at the sprite's frame count;
      // direction 1 also sets 16 in the frame argument.
      int frameCnt = GameUtil.spriteInfo(161, 2);
      GameUtil.drawSprite(
          g,
          screenX,
          screenY,
          161,
          ((HG.elapsed / 200) % frameCnt) | ((alertState == 1 ? 16 : 0)));
      if (screenY > GameUtil.screenHeight + 50) {
        alertState = 0;
      }
    }
  }

  /**
   * Reads the layout that save writes, and stats and capacity must already be allocated by
   * newGame. Any failure, a short file included, is rethrown as a RuntimeException carrying the
   * original's text.
   */
  public static void load(int saveIndex) {
    try {
      DataInputStream in = GameUtil.openSaveInput(saveIndex);
      slot = in.readByte();
      regions = new TileMap[in.readByte()];
      for (int i = 0; i < regions.length; i++) {
        regions[i] = new TileMap();
        regions[i].load(in);
      }
      for (int unitCount = in.readByte(); --unitCount >= 0; ) {
        Unit u = new Unit(in.readByte());
        DataInputStream d = in;
        u.owner = d.readByte();
        byte routeIdx = d.readByte();
        // An index of -1 means no region, matching indexOf in save.
        u.pendingRoute = routeIdx == -1 ? null : regions[routeIdx];
        u.startX = d.readByte();
        u.startY = d.readByte();
        byte targetIdx = d.readByte();
        u.map = targetIdx == -1 ? null : regions[targetIdx];
        u.posX = d.readByte();
        u.posY = d.readByte();
        u.waypointX = d.readByte();
        u.waypointY = d.readByte();
        u.state = d.readByte();
        u.addStock(d.readByte(), u.owner);
        u.updateFacing();
        TileMap.registerUnit(u);
      }
      for (int i = 0; i < 9; i++) {
        stats[i] = in.readInt();
      }
      for (int i = 0; i < TutorialScript.rangeCount(); i++) {
        capacity[i] = in.readShort();
      }
      homeRegion = regions[0];
      EconomyManager.loadResources(in);
      EconomyManager.loadState(in);
      EconomyManager.loadObjectives(in);
      EconomyManager.loadQueue(in);
      progress = in.readInt();
      level = in.readInt();
      lastTick = elapsed = in.readInt();
      bonus = in.readInt();
      mode = in.readByte();
      started = in.readBoolean();
      lastTime = in.readLong();
      turn = in.readInt();
    } catch (Throwable th) {
      throw new RuntimeException(th.toString());
    }
  }

  public static void showMenu() {
    HG.startLoading(6, -2, -1);
  }

  /**
   * The horizontal difference wins: (0,0) to (2,-5) gives 1. Codes are 0 for -y, 1 for +x, 2 for
   * +y and 3 for -x, matching deltaX and deltaY, and equal points give -1.
   */
  public static byte direction(int x1, int y1, int x2, int y2) {
    int dx = x2 - x1;
    int dy = y2 - y1;
    if (dx < 0) return 3;
    if (dx > 0) return 1;
    if (dy < 0) return 0;
    if (dy > 0) return 2;
    return -1;
  }

  public static int deltaX(int dir) {
    switch (dir) {
      case 1:
        return 1;
      case 3:
        return -1;
      default:
        return 0;
    }
  }

  public static int deltaY(int dir) {
    switch (dir) {
      case 0:
        return -1;
      case 2:
        return 1;
      default:
        return 0;
    }
  }

  /**
   * Turns a code half round, so 0 and 2 swap, and so do 1 and 3.
   */
  public static int opposite(int dir) {
    return (dir + 2) % 4;
  }

  /**
   * A b of 1 gives 1 whatever a is; otherwise equal values give 0 and different ones give 2.
   */
  public static byte relation(int a, int b) {
    if (b == 1) return 1;
    if (a == b) return 0;
    return 2;
  }

  /**
   * Only static members; the private constructor blocks instances from outside.
   */
  private GameState() {}
}
