/*
 * Keeps most game-wide economy state in static fields and drives it from several timed entry
 * points. update periodically refills, decays and redistributes resource 2 in every region. The
 * stock methods keep nine resource totals, clamped by clampStock, and report every change to the
 * three listener vectors. Each instance binds to one Node, waits in the static queue, and is
 * advanced by tickQueue until its slot counters decide which owner finish hands the node to. A
 * time-sorted sound list, the objective checks and the region-map screen share the same statics,
 * and each save method has a load partner that must read the same fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Most members are static and act on one shared game; an instance exists only while it sits in
 * queue, bound to a single Node.
 */
public final class EconomyManager {

    /**
     * Level ticks between two update passes; update adds it to the level at which a pass fires.
     */
    private static int interval;
    /**
     * Level that update must pass before its next run; -1 stops update entirely.
     */
    private static int nextTime;
    /**
     * Set by reset and carried through saveState and loadState.
     */
    private static int baseDelay;
    /**
     * Smallest remaining amount dispatchTransfer will hand to a target; below it nothing is given.
     */
    private static int minAmount;
    /**
     * Most resource 2 that one dispatchTransfer call gives to a target.
     */
    private static int maxAmount;
    /**
     * tickQueue stops a building that owner 2 just took over when GameUtil.random(100) falls below
     * this; reset sets it to 0.
     */
    private static int accumulated;
    /**
     * Upper bound per building on what refillCity adds in one pass.
     */
    private static int batchSize;
    /**
     * Target count of type 2 effects per city; refillCity fills only the gap below it.
     */
    private static int capacity;
    /**
     * Type 2 effect count a city needs before dispatchTransfer sends carriers; reset sets
     * Integer.MAX_VALUE so nothing is sent until setThreshold lowers it.
     */
    private static int threshold;
    /**
     * Most troops one carrier dispatch moves out of a city; 0 turns off both the carrier branch
     * and onItemArrived.
     */
    private static int rate;
    /**
     * Cleared by reset and stored by saveState as a count followed by its entries.
     */
    private static IntList cycleList;
    public static int savedCount;
    public static int savedTotal;
    /**
     * Node this instance is bound to; the constructor sets node.economy to this, and finish or the
     * no-winner case in tickQueue clears it.
     */
    private Node unit;
    /**
     * Created per instance and unregistered whenever the instance leaves the queue.
     */
    private Animation queueTimer;
    /**
     * Three counters indexed like resource types; tickQueue pits index 0 against index 2, and
     * finish adds every positive entry to the node's stock of that index.
     */
    private int[] slots;
    /**
     * GameState.progress value at or after which tickQueue next handles this instance.
     */
    private int timeout;
    /**
     * Phase read by tickQueue: 0 waits, 1 runs rounds, 2 settles the result.
     */
    private int state;
    /**
     * Set by markDirty so that recount rebuilds stockCap only when something changed.
     */
    private static boolean dirty;
    /**
     * Held amount per resource type, indexed by bits 16-23 of a packed value; clampStock keeps
     * entry 0 within 0..50000 and the rest within 0..stockCap.
     */
    private static int[] stock;
    /**
     * Reloaded from pendingAlt each time updateTimer turns active on.
     */
    private static int[] reserve;
    /**
     * Reloaded from pending each time updateTimer turns active on.
     */
    private static int[] reserveCopy;
    /**
     * Per-type amounts written by setCapacities.
     */
    private static int[] limits;
    /**
     * Packed list copied into reserveCopy when the timer turns on; null leaves reserveCopy as it
     * is.
     */
    private static int[] pending;
    /**
     * Packed list copied into reserve when the timer turns on; null leaves reserve as it is.
     */
    private static int[] pendingAlt;
    /**
     * Ceiling for every stock entry except type 0; recount sums it from owner 0 buildings flagged
     * 2, and resetAll sets it to 0.
     */
    public static int stockCap;
    /**
     * Which of the two updateTimer phases is running.
     */
    private static boolean active;
    /**
     * Bounds passed to GameUtil.randomRange for the phase that follows the end of an active phase.
     */
    private static int minOn;
    private static int maxOn;
    /**
     * Bounds for the phase length drawn when an inactive phase ends and active turns on.
     */
    private static int minOff;
    private static int maxOff;
    /**
     * Level at which updateTimer next flips phase; -1, set by resetAll, leaves the timer idle.
     */
    private static int nextEvent;
    /**
     * One row per resource type: column 0 is a text id for resourceName, column 1 the icon frame,
     * column 2 the alert type.
     */
    private static int[][] resourceTable;
    /**
     * Every live instance in creation or load order; tickQueue walks it and updateMusic checks
     * whether it is empty.
     */
    private static Vector queue;
    /**
     * Set to 110 by resetAll and carried through saveResources.
     */
    public static int defaultLimit;
    /**
     * Sound ids, parallel to timeList; entry i plays at time i.
     */
    private static IntList valueList;
    /**
     * Play times in HG.elapsed units, consumed from the front by tickNoise.
     */
    private static IntList timeList;
    /**
     * Earliest HG.elapsed after which tickNoise looks at the list again.
     */
    private static int nextCheckTime;
    /**
     * HG.elapsed after which scheduleAmbientSound may pick another ambient sound.
     */
    private static int nextNoiseTime;
    /**
     * Both set by resetTimers, to 1..4 and 1..12, from the elapsed time.
     */
    private static int cycleA;
    private static int cycleB;
    /**
     * Stored and restored by the objective save methods.
     */
    private static int seed;
    /**
     * Text id of the objective panel label; -1 means render draws no label.
     */
    private static int titleText;
    /**
     * Objective listeners; all three vectors receive onStock, onArrive and onLeave, and only the
     * primary ones decide advanceStage in checkCompletion.
     */
    public static Vector primaryListeners;
    public static Vector secondaryListeners;
    /**
     * Listeners whose unfinished state makes checkCompletion call finishStage.
     */
    private static Vector tertiaryListeners;
    /**
     * City the map screen is centred on and acts upon.
     */
    private static TileMap selectedCityRef;
    /**
     * City selected before the last selectCity; paint slides from it while transitionTimer is
     * above 0.
     */
    private static TileMap previousCity;
    /**
     * Slide progress from 200 down to 0, lowered by 30 on each paint.
     */
    private static int transitionTimer;
    /**
     * Stored and restored with the objectives.
     */
    public static int mode;

    /**
     * Starts a fresh redistribution schedule: with level 40 and timeBase 60 the first update pass
     * fires once level exceeds 100. threshold goes to Integer.MAX_VALUE and rate to 0, which keeps
     * dispatchTransfer from sending carriers until setThreshold is called after this.
     */
    public static void reset(int timeBase, int newInterval, int newBaseDelay,
                            int newMinAmount, int newMaxAmount,
                            int newBatchSize, int newCapacity) {
        cycleList.clear();
        nextTime = timeBase + GameState.level;
        interval = newInterval;
        baseDelay = newBaseDelay;
        accumulated = 0;
        minAmount = newMinAmount;
        maxAmount = newMaxAmount;
        batchSize = newBatchSize;
        capacity = newCapacity;
        threshold = Integer.MAX_VALUE;
        rate = 0;
    }

    /**
     * Turns on carrier dispatch: a city with at least newThreshold type 2 effects sends up to
     * newRate troops away; reset undoes it.
     */
    public static void setThreshold(int newThreshold, int newRate) {
        threshold = newThreshold;
        rate = newRate;
    }

    /**
     * Runs one pass once the level is strictly above nextTime and schedules the next pass interval
     * ticks after the current level, not after the old nextTime. With nextTime 100 and interval
     * 50, a pass fires at level 101 and the next at 152.
     */
    public static void update() {
        if(nextTime == -1) return;
        if(GameState.level > nextTime) {
            nextTime = GameState.level + interval;
            int index = GameState.regionCount();
            while(--index >= 0) {
    TileMap region;
    // Per region the order is refill, then decay, then dispatch, so refillCity's additions are
    // decayed in the same pass and dispatchTransfer sees the counts after both.
    refillCity(region = GameState.getRegion(index));
                refreshCity(region);
                // Dispatch runs only for regions that own some resource 2.
                if(region.countOwned(2) > 0) {
                    dispatchTransfer(region);
                }
            }
        }
    }

    /**
     * Spreads the gap between capacity and the city's type 2 effect count over type 4 buildings
     * that owner 2 holds and that have no economy instance, walking structures from last to first.
     * Each gets at most batchSize and at most its stat 15 minus what it holds. With capacity 10
     * and 4 effects the gap is 6; with batchSize 4, a building with room 3 gets 3, the next with
     * room 5 gets 3, and the walk stops.
     */
    public static void refillCity(TileMap city) {
        int deficit;
        // A city already at or above capacity is left alone.
        if((deficit = capacity - city.countEffectsOfType((byte)2)) <= 0) return;
        int size = city.structures.size();
        while(--size >= 0) {
            Building building;
            if((building = (Building)city.structures.elementAt(size)).type == 4
                    && building.owner == 2 && building.economy == null) {
                int batch = batchSize;
                int min = Math.min(Math.min(batch, building.getStat(15) - building.amount(2)), deficit);
                building.addStock(min, 2);
                if((deficit -= min) <= 0) return;
            }
        }
    }

    /**
     * Tops up and decays resource 2. A building bound to an instance is given its stat 15 amount
     * and skips the decay below; any other type 4 building loses one unit, never going under 0.
     */
    private static void refreshCity(TileMap city) {
        int size = city.structures.size();
        while(--size >= 0) {
            Building building;
            if((building = (Building)city.structures.elementAt(size)).economy != null) {
                building.give(building.getStat(15), 2);
                continue;
            }
            if(building.type == 4) {
                building.setStock(Math.max(0, building.amount(2) - 1), 2);
            }
        }
    }

    /**
     * Hands resource 2 to a type 0 unit in the city. When there is no such unit and rate is set,
     * it moves troops to another era 0 region in carrier units instead.
     */
    public static void dispatchTransfer(TileMap city) {
    Vector units = city.getUnitsOfType(0);
    Node node = null;
        // The home unit is dropped from the draw only when some other unit is left, so a lone home
        // unit can still be picked here.
        if(units.size() > 1) {
            if(city.home != null) units.removeElement(city.home);
        }
        if(units.size() > 0) {
            node = (Node)units.elementAt(GameUtil.random(units.size()));
        }
        // With no unit drawn, home is the fallback unless owner 2 holds it.
        if(node == null && city.home != null) {
            if(city.home.owner != 2) node = city.home;
        }
    Node target = node;
        if(target != null) {
            int size = city.getUnitsOfType(2).size();
            int available;
            // In era 2 the type 2 units present are subtracted from the owned count. With 12 owned
            // and 3 such units, remaining is 9; with minAmount 5 and maxAmount 6 the target gets
            // 6, and with minAmount 10 it gets nothing.
            int remaining = available = city.countOwned(2);
            if(city.era == 2) remaining = available - size;
            if(remaining >= minAmount) target.give(Math.min(remaining, maxAmount), 2);
        } else if(rate > 0) {
            // The carrier branch needs rate above 0, no type 0 effects in the city and at least
            // threshold type 2 effects.
            if(city.countEffectsOfType((byte)0) == 0) {
                if(city.countEffectsOfType((byte)2) >= threshold) {
                    Vector buildings = city.getUnitsOfType(2);
                    Vector candidates = new Vector();
                    int index = GameState.regionCount();
                    // Candidates are every other region still in era 0; one is picked at random.
                    while(--index >= 0) {
                        if(GameState.getRegion(index).era == 0 && GameState.getRegion(index) != city) {
                            candidates.addElement(GameState.getRegion(index));
                        }
                    }
    TileMap destination = candidates.size() > 0 ? (TileMap)candidates.elementAt(GameUtil.random(candidates.size())) : null;
    int moved = 0;
                    // Without a destination, nothing is taken from the buildings.
                    if(destination == null) return;
                    int size = buildings.size();
                    // Only entries that owner 2 holds give troops, each giving at most what it has
                    // and what is still short of rate; the others add 0. The walk ends once rate
                    // is reached.
                    while(--size >= 0) {
                        Node building;
                        if((building = (Node)buildings.elementAt(size)).amount(2) > 0) {
                            int desired = rate - moved;
                            int taken;
                            if(2 != building.owner) {
                                taken = 0;
                            } else {
                                if(desired > building.troops) desired = building.troops;
                                building.troops -= desired;
                                taken = desired;
                            }
                            moved += taken;
                        }
                        if(moved >= rate) break;
                    }
                    // Decay and top-up run again after the troops are taken and before the
                    // carriers are spawned.
                    refreshCity(city);
                    // Splits the moved troops into carriers of getCapacity each: rate 10 with
                    // capacity 4 gives loads of 4, 4 and 2. Each carrier is stocked, placed in the
                    // city and sent to the destination.
                    while(moved > 0) {
                        Unit carrier = new Unit((byte)1, (byte)2);
                        int load = moved > carrier.getCapacity() ? carrier.getCapacity() : moved;
                        moved -= load;
                        carrier.addStock(load, 2);
                        city.placeUnit(carrier);
                        carrier.moveTo(destination);
                    }
                }
            }
        }
    }

    /**
     * When an owner 2 unit reaches an era 0 city while rate is set, that city dispatches at once,
     * so one transfer can trigger the next.
     */
    public static void onItemArrived(Unit unit, TileMap city) {
        if(unit.owner == 2 && city.era == 0 && rate != 0) {
            dispatchTransfer(city);
        }
    }

    /**
     * Writes the schedule fields, then cycleList as a count followed by its entries; loadState
     * reads them back in this exact order.
     */
    public static void saveState(DataOutputStream stream) throws IOException {
        stream.writeInt(interval);
        stream.writeInt(nextTime);
        stream.writeInt(baseDelay);
        stream.writeInt(minAmount);
        stream.writeInt(maxAmount);
        stream.writeInt(accumulated);
        stream.writeInt(batchSize);
        stream.writeInt(capacity);
        stream.writeInt(threshold);
        stream.writeInt(rate);
        stream.writeInt(cycleList.size);
        for(int index = 0; index < cycleList.size; ++index) {
            stream.writeInt(cycleList.get(index));
        }
    }

    public static void loadState(DataInputStream stream) throws IOException {
        interval = stream.readInt();
        nextTime = stream.readInt();
        baseDelay = stream.readInt();
        minAmount = stream.readInt();
        maxAmount = stream.readInt();
        accumulated = stream.readInt();
        batchSize = stream.readInt();
        capacity = stream.readInt();
        threshold = stream.readInt();
        rate = stream.readInt();
        int count = stream.readInt();
        // Entries are appended to cycleList; it is not cleared here.
        for(int index = 0; index < count; ++index) {
            cycleList.add(stream.readInt());
        }
    }

    /**
     * Instances are made only through the Node constructor.
     */
    private EconomyManager() {}

    public static void resetSavedCount() {
        savedCount = 0;
    }

    /**
     * Writes savedCount to save slot 1 between beginSave and endSave; any exception is swallowed,
     * so a failed write passes silently.
     */
    public static void saveCount() {
        try {
            GameUtil.beginSave(1);
            GameUtil.openSaveOutput(1).writeInt(savedCount);
            GameUtil.endSave();
        } catch(Exception e) {}
    }

    /**
     * On a read failure, including a null stream, savedCount keeps its old value; closing is tried
     * in its own block, so it still runs after a failed read.
     */
    public static void loadCount() {
        DataInputStream stream = GameUtil.openSaveInput(1);
        try {
            savedCount = stream.readInt();
        } catch(Exception e) {}
        try {
            stream.close();
        } catch(Exception e) {}
    }

    /**
     * Returns the stock system to its start: all stock, limit and reserve entries are zeroed, the
     * pending lists are dropped, and nextEvent goes to -1 so updateTimer stays idle until
     * something schedules it.
     */
    public static void resetAll() {
        defaultLimit = 110;
        stockCap = 0;
        TutorialScript.activate();
        for(int index = 0; index < stock.length; ++index) {
            stock[index] = 0;
        }
        active = false;
        // Relies on limits, reserve and reserveCopy being at least as long as stock.
        for(int index = 0; index < stock.length; ++index) {
            limits[index] = 0;
            reserveCopy[index] = 0;
            reserve[index] = 0;
        }
        pending = null;
        pendingAlt = null;
        nextEvent = -1;
        minOn = 0;
        maxOn = 0;
        minOff = 0;
        maxOff = 0;
    }

    /**
     * Only flags the change; the cap is rebuilt on the next recount.
     */
    public static void markDirty() {
        dirty = true;
    }

    /**
     * Rebuilds stockCap as the sum of stat 8 over every building that owner 0 holds with flag 2
     * across all regions, then clamps, so stock above a lowered cap is cut at once. Two such
     * buildings with stat 8 of 300 and 200 give a cap of 500.
     */
    public static void recount() {
        if(dirty) {
            dirty = false;
            stockCap = 0;
            int index = GameState.regionCount();
            while(--index >= 0) {
        TileMap region;
                int size = (region = GameState.getRegion(index)).structures.size();
                while(--size >= 0) {
        Building building;
                    if((building = (Building)region.structures.elementAt(size)).owner == 0 && building.hasFlag(2)) {
                        stockCap += building.getStat(8);
                    }
                }
            }
            clampStock();
        }
    }

    // spec packs the wanted amount in bits 0-7 and the minimum accepted in bits 8-15
    public static int takeFromStock(int resource, int spec) {
    // The type index is resource >> 16 without a mask, so callers pass values whose bits 24 and up
    // are clear.
    int typeIndex = resource >> 16;
    int min;
        // Takes as much as is held, up to the wanted amount, or nothing if that falls short of the
        // minimum. With spec 0x0305 (want 5, minimum 3), a stock of 4 gives 4, and a stock of 2
        // gives 0 and leaves stock unchanged.
        if((min = Math.min(spec & 0xFF, stock[typeIndex])) < (spec >> 8 & 0xFF)) return 0;
        stock[typeIndex] -= min;
        clampStock();
        notifyListeners(resource, -min);
        return min;
    }

    /**
     * All or nothing: the full amount is removed and returned only if it is held; otherwise stock
     * is untouched and 0 is returned.
     */
    public static int consumeStock(int resource, int amount) {
    int typeIndex = resource >> 16;
        if(amount <= stock[typeIndex]) {
            stock[typeIndex] -= amount;
            clampStock();
            notifyListeners(resource, -amount);
            return amount;
        }
        return 0;
    }

    /**
     * Adds at most the room left under stockCap and returns what was added, posting alert 4
     * whenever the add reaches or passes the cap. With cap 100, 90 held and 15 offered, room is
     * 10, the alert fires and 10 is returned; a negative room adds 0.
     */
    public static int addStock(int resource, int amount) {
    int room;
        if((room = stockCap - stock[resource >> 16]) <= amount) MapController.postAlert((byte)4, null);
        int max = Math.max(0, Math.min(room, amount));
        stock[resource >> 16] += max;
        clampStock();
        notifyListeners(resource, max);
        return max;
    }

    /**
     * Lowers target.level by amount, stopping at 0, and returns the requested amount even when
     * less was removed.
     */
    public static int drain(int amount, MapObject target) {
        target.level = Math.max(0, target.level - amount);
        return amount;
    }

    /**
     * Keeps bits 24-31 of a packed value.
     */
    public static int typeMask(int value) {
        return value & -16777216;
    }

    /**
     * Keeps the amount, bits 0-15.
     */
    public static int valueMask(int value) {
        return value & 65535;
    }

    /**
     * Keeps the resource type, bits 16-23, without shifting it down.
     */
    public static int categoryMask(int value) {
        return value & 16711680;
    }

    /**
     * Reads one resourceTable column for the type held in bits 16 and up of index.
     */
    public static int tableValue(int index, int field) {
        return resourceTable[index >> 16][field];
    }

    /**
     * Looks up the display text for the row's text id.
     */
    public static String resourceName(int index) {
        return GameUtil.getText(resourceTable[index >> 16][0]);
    }

    public static int iconFrame(int index) {
        return resourceTable[index >> 16][1];
    }

    public static int alertType(int index) {
        return resourceTable[index >> 16][2];
    }

    /**
     * Type 0 amounts are shown as stored; every other type is divided by 100, matching unitFactor,
     * so 0x100FA (type 1, amount 250) shows as 2.
     */
    public static int displayValue(int value) {
        switch(value & 16711680) {
            default:
                return (value & 65535) / 100;
            case 0:
                return value & 65535;
        }
    }

    /**
     * Scale between stored and shown amounts: 1 for type 0 and 100 for the rest, the same split
     * that displayValue uses.
     */
    public static int unitFactor(int value) {
        switch(value & 16711680) {
            default:
                return 100;
            case 0:
                return 1;
        }
    }

    /**
     * Returns the held amount of the value's type repacked with its type bits, so the result can
     * be passed back to the packed-value methods.
     */
    public static int stockOf(int value) {
        int typeBits;
    int typeIndex = (typeBits = value & 16711680) >> 16;
        return stock[typeIndex] | typeBits;
    }

    /**
     * Masks the type to eight bits before indexing, unlike the methods that index with resource >>
     * 16.
     */
    public static int stockOfType(int value) {
        return stock[value >> 16 & 255];
    }

    // Packed values: resource type in bits 16-23, amount in bits 0-15
    public static void setStocks(int[] values) {
        // Overwrites each listed type's amount without notifying listeners; unlisted types keep
        // their stock, and the clamp runs once after the loop.
        for(int index = 0; index < values.length; ++index) {
    int typeIndex = values[index] >> 16 & 255;
    int packed = values[index];
            stock[typeIndex] = packed & 65535;
        }
        clampStock();
    }

    /**
     * True only when every listed amount is held; an empty array returns true.
     */
    public static boolean hasStock(int[] values) {
        for(int index = 0; index < values.length; ++index) {
    int typeIndex = values[index] >> 16 & 255;
    int amount = values[index] & 65535;
            if((stock[typeIndex] & 65535) < amount) return false;
        }
        return true;
    }

    /**
     * Adds without checking room; clampStock then cuts the total to its ceiling, but listeners are
     * told the full requested amount.
     */
    public static void addToStock(int value) {
    int typeIndex = value >> 16 & 255;
    int amount = value & 65535;
        stock[typeIndex] += amount;
        clampStock();
        notifyListeners(value, amount);
    }

    /**
     * Subtracts without checking the balance; clampStock floors the result at 0 while listeners
     * still get the full negative amount.
     */
    public static void removeFromStock(int value) {
    int typeIndex = value >> 16 & 255;
    int amount = value & 65535;
        stock[typeIndex] -= amount;
        clampStock();
        notifyListeners(value, -amount);
    }

    public static void consumeAll(int[] values) {
        for(int index = 0; index < values.length; ++index) {
            // Entries of -1 are skipped, and no balance check is made here, so pairing a call with
            // hasStock beforehand gives an all-or-nothing spend.
            if(values[index] != -1) {
        int packed;
                int valueCopy = packed = values[index];
        int typeIndex = valueCopy >> 16 & 255;
        int amount = packed & 65535;
                stock[typeIndex] -= amount;
                clampStock();
                notifyListeners(packed, -amount);
            }
        }
    }

    /**
     * Type 0 is capped at 50000 regardless of stockCap; the other types are capped at stockCap, so
     * with a cap of 0 they are all emptied.
     */
    private static void clampStock() {
        for(int index = 0; index < stock.length; ++index) {
            if(index == 0) {
                stock[index] = Math.min(stock[index], 50000);
                stock[index] = Math.max(stock[index], 0);
            } else {
                stock[index] = Math.min(stock[index], stockCap);
                stock[index] = Math.max(stock[index], 0);
            }
        }
    }

    /**
     * Gives types 1 to 8 a thousand each through addToStock, so listeners hear of each add and the
     * cap still applies; type 0 is skipped.
     */
    public static void fillInitial() {
        for(int index = 9; --index >= 0; )
            if(index != 0) addToStock((index << 16) | 1000);
    }

    /**
     * Stores each listed amount in limits by type, leaving unlisted types as they were.
     */
    public static void setCapacities(int[] values) {
        for(int index = 0; index < values.length; ++index) {
    int typeIndex = values[index] >> 16 & 255;
    int packed = values[index];
            limits[typeIndex] = packed & 65535;
        }
    }

    /**
     * Alternates between an inactive and an active phase whose lengths are random level counts;
     * the same sound plays on both transitions.
     */
    public static void updateTimer() {
        if(nextEvent == -1) return;
        if(active) {
            // Ending the active phase schedules the next switch with the minOn..maxOn bounds.
            if(GameState.level >= nextEvent) {
                nextEvent = GameState.level + GameUtil.randomRange(minOn, maxOn);
                active = false;
                GameUtil.playSound(8);
            }
        } else if(GameState.level >= nextEvent) {
            // Starting the active phase draws its length from minOff..maxOff and reloads both
            // reserve arrays.
            nextEvent = GameState.level + GameUtil.randomRange(minOff, maxOff);
            active = true;
    int[] pendingCopy;
            if((pendingCopy = pending) != null) {
                // Zeroing first means a type missing from pending ends the reload at 0 rather than
                // keeping an old amount.
                for(int index = 0; index < reserveCopy.length; ++index) {
                    reserveCopy[index] = 0;
                }
                for(int index = 0; index < pendingCopy.length; ++index) {
    int typeIndex = pendingCopy[index] >> 16 & 255;
    int packed = pendingCopy[index];
                    reserveCopy[typeIndex] = packed & 65535;
                }
            }
    int[] pendingAltCopy;
            if((pendingAltCopy = pendingAlt) != null) {
                for(int index = 0; index < reserve.length; ++index) {
                    reserve[index] = 0;
                }
                for(int index = 0; index < pendingAltCopy.length; ++index) {
    int typeIndex = pendingAltCopy[index] >> 16 & 255;
    int packed = pendingAltCopy[index];
                    reserve[typeIndex] = packed & 65535;
                }
            }
            GameUtil.playSound(8);
        }
    }

    /**
     * Clamps before writing so the stored totals are in range. The array lengths travel with the
     * data through writeIntArray, and loadResources must read the fields in this same order.
     */
    public static void saveResources(DataOutputStream stream) throws IOException {
        clampStock();
        GameUtil.writeIntArray(stream, stock);
        GameUtil.writeIntArray(stream, reserve);
        GameUtil.writeIntArray(stream, reserveCopy);
        stream.writeInt(stockCap);
        stream.writeInt(defaultLimit);
        stream.writeBoolean(active);
        stream.writeInt(nextEvent);
        stream.writeInt(minOn);
        stream.writeInt(maxOn);
        stream.writeInt(minOff);
        stream.writeInt(maxOff);
        GameUtil.writeIntArray(stream, pendingAlt);
        GameUtil.writeIntArray(stream, pending);
        stream.writeInt(savedTotal);
    }

    /**
     * Replaces the arrays outright with the ones read, so their lengths come from the stream.
     */
    public static void loadResources(DataInputStream stream) throws IOException {
        stock = GameUtil.readIntArray(stream);
        reserve = GameUtil.readIntArray(stream);
        reserveCopy = GameUtil.readIntArray(stream);
        stockCap = stream.readInt();
        defaultLimit = stream.readInt();
        active = stream.readBoolean();
        nextEvent = stream.readInt();
        minOn = stream.readInt();
        maxOn = stream.readInt();
        minOff = stream.readInt();
        maxOff = stream.readInt();
        pendingAlt = GameUtil.readIntArray(stream);
        pending = GameUtil.readIntArray(stream);
        savedTotal = stream.readInt();
    }

    /**
     * Ends the instance and hands its node to newOwner. The node is unpaused if it is a building,
     * unlinked, given the new owner and all positive slot counts as stock, and stopped if it is a
     * unit whose owner changed. Selection is refreshed, the timer unregistered, slots zeroed and
     * alert 13 removed; updateMusic runs last so it sees the queue without this instance.
     */
    private void finish(int newOwner) {
    byte previousOwner = unit.owner;
        if(unit instanceof Building) {
            ((Building)unit).setPaused(false);
        }
        unit.economy = null;
        unit.setOwner(newOwner);
        queue.removeElement(this);
        int length = slots.length;
        while(--length >= 0) {
            // Slots must be paid out here, before clearSlots zeroes them below.
            if(slots[length] > 0) unit.addStock(slots[length], length);
        }
        if(unit instanceof Unit && previousOwner != newOwner) {
            unit.stop();
        }
        if(MapController.isSelected(unit)) {
            MapController.select(unit);
        }
        queueTimer.unregister();
        clearSlots();
        MapController.removeAlert((byte)13, unit);
        updateMusic();
    }

    /**
     * Draws the sprite with slot 0's count above and slot 2's count below.
     */
    public final void draw(Graphics graphics, int x, int y) {
    int slotA = slots[0];
    int slotB = slots[2];
        // For a unit, the anchor is kept at least half a sprite from the left and right edges and
        // above the bottom bar by half a sprite height; the top edge is not clamped.
        if(unit instanceof Unit) {
    int width = GameUtil.spriteWidth(113);
    int height = GameUtil.spriteHeight(113);
    int halfWidth = width / 2;
    int halfHeight = height / 2;
    int maxY = GameUtil.screenHeight - GameUtil.spriteHeight(9) - halfHeight;
    int maxX = GameUtil.screenWidth - halfWidth;
            if(x < halfWidth) x = halfWidth;
            if(x > maxX) x = maxX;
            if(y > maxY) y = maxY;
        }
        GameUtil.drawSprite(graphics, x, y, 113);
        GameUtil.drawNumber(graphics, x + 1 + 6, y - 12 + 5, slotA, 3, 96);
        GameUtil.drawNumber(graphics, x + 1 + 6, y + 2 + 5, slotB, 3, 96);
    }

    public final int getValue(int index) {
        return slots[index];
    }

    /**
     * Advances each instance whose timeout has passed. State 0 waits 1800 progress ticks and then
     * moves to state 1, where each due round takes one from slot 0 or slot 2 and waits another
     * 1800. Once either counter is 0, state 2 follows 900 ticks later and settles the node.
     */
    public static void tickQueue() {
        for(int i = 0; i < queue.size(); ++i) {
    EconomyManager eco;
            if((eco = (EconomyManager)queue.elementAt(i)).timeout <= GameState.progress) {
                switch(eco.state) {
                    default:
                        break;
                    case 0:
                        eco.timeout = GameState.progress + 1800;
                        eco.state = 1;
                        break;
                    case 1:
                        {
    int first = eco.slots[0];
    int second = eco.slots[2];
                            if(first > 0 && second > 0) {
                            // With TutorialScript flag bit 3 set, slot 0 counts half as much again
                            // for this roll only: 10 becomes 15.
                            if(TutorialScript.isFlagBitSet(3)) first = first * 150 / 100;
                            // Each side rolls GameUtil.random of its own count; when side 0's roll
                            // is at least side 2's, slot 2 loses one, otherwise slot 0 does.
                            if(GameUtil.random(first) >= GameUtil.random(second)) {
                                eco.slots[2]--;
                            } else {
                                eco.slots[0]--;
                            }
                            scheduleSound(HG.elapsed, 22);
                            eco.timeout = GameState.progress + 1800;
                            eco.state = 1;
                        } else {
                            // One side has run out, so the result is settled after a shorter wait.
                            eco.timeout = GameState.progress + 900;
                            eco.state = 2;
                        }
                        }
                        break;
                    case 2:
                        {
    int firstSlot = eco.slots[0];
                            // Any count left in slot 2 settles for owner 2, and listeners get
                            // onLeave.
                            if(eco.slots[2] > 0) {
                            scheduleSound(HG.elapsed, 10);
    // The owner checks compare against the owner read before finish, because finish replaces it.
    byte previousOwner = eco.unit.owner;
                            eco.finish(2);
                            if(previousOwner != eco.unit.owner) {
                            if(eco.unit instanceof Building) {
                                Building building = (Building)eco.unit;
                                if(GameUtil.random(100) < accumulated) {
                                    building.stop();
                                }
                            }
                            TutorialScript.sendUnitNotice(eco.unit, false);
                        } else {
                            TutorialScript.sendUnitNotice(eco.unit, true);
                        }
                        Node node = eco.unit;
                        int size = primaryListeners.size();
                        while(--size >= 0) {
                            ((GameEvent)primaryListeners.elementAt(size)).onLeave(node);
                        }
                        size = secondaryListeners.size();
                        while(--size >= 0) {
                            ((GameEvent)secondaryListeners.elementAt(size)).onLeave(node);
                        }
                        size = tertiaryListeners.size();
                        while(--size >= 0) {
                            ((GameEvent)tertiaryListeners.elementAt(size)).onLeave(node);
                        }
                    } else if(firstSlot > 0) {
                            // Otherwise a count left in slot 0 settles for owner 0, and listeners
                            // get onArrive.
                            scheduleSound(HG.elapsed, 27);
    byte previousOwner = eco.unit.owner;
                            eco.finish(0);
                            if(previousOwner != eco.unit.owner) {
                            TutorialScript.sendUnitMessage(eco.unit, true);
                        } else {
                            TutorialScript.sendUnitMessage(eco.unit, false);
                        }
                        Node node = eco.unit;
                        int size = primaryListeners.size();
                        while(--size >= 0) {
                            ((GameEvent)primaryListeners.elementAt(size)).onArrive(node);
                        }
                        size = secondaryListeners.size();
                        while(--size >= 0) {
                            ((GameEvent)secondaryListeners.elementAt(size)).onArrive(node);
                        }
                        size = tertiaryListeners.size();
                        while(--size >= 0) {
                            ((GameEvent)tertiaryListeners.elementAt(size)).onArrive(node);
                        }
                    } else {
                        // With both slots empty, the node is released with its owner kept, and no
                        // listener is told.
                        eco.unit.economy = null;
                        eco.unit.setOwner(eco.unit.owner);
                        if(MapController.isSelected(eco.unit)) {
                            MapController.select(eco.unit);
                        }
                        queue.removeElement(eco);
                        eco.queueTimer.unregister();
                        eco.clearSlots();
                    }
                    }
                        break;
                }
            }
        }
    }

    /**
     * Drops every entry at once without running finish or unregistering their timers.
     */
    public static void clearQueue() {
        queue.removeAllElements();
    }

    private void clearSlots() {
        int length = slots.length;
        while(--length >= 0) {
            slots[length] = 0;
        }
    }

    /**
     * index must be 0, 1 or 2; the counter is not bounded here.
     */
    public final void addSlot(int amount, int index) {
        slots[index] += amount;
    }

    /**
     * Each entry is stored as a region index byte and a structure index short, then timeout, state
     * and one byte per slot, so slot counts must stay within -128..127 to survive a save.
     */
    public static void saveQueue(DataOutputStream stream) throws IOException {
        stream.writeInt(queue.size());
        for(int i = 0; i < queue.size(); ++i) {
            EconomyManager eco = (EconomyManager)queue.elementAt(i);
            stream.writeByte(GameState.indexOf(eco.unit.map));
            stream.writeShort(eco.unit.map.structures.indexOf(eco.unit));
            stream.writeInt(eco.timeout);
            stream.writeByte(eco.state);
            for(int j = 0; j < eco.slots.length; ++j) {
                stream.writeByte(eco.slots[j]);
            }
        }
    }

    /**
     * Rebuilds each entry through the Node constructor, which enqueues it and runs its selection
     * and alert steps, then overwrites the timeout and state that constructor set. The indexed
     * structure must be a Building.
     */
    public static void loadQueue(DataInputStream stream) throws IOException {
    int count = stream.readInt();
        for(int i = 0; i < count; ++i) {
            EconomyManager eco = new EconomyManager((Building)GameState.getRegion(stream.readByte()).structures.elementAt(stream.readShort()));
            eco.timeout = stream.readInt();
            eco.state = stream.readByte();
            for(int j = 0; j < eco.slots.length; ++j) {
                eco.slots[j] = stream.readByte();
            }
        }
    }

    /**
     * Binds a new instance to node, deactivates it if it is a building, and joins the queue in
     * state 0 with a first timeout 140 progress ticks ahead. Alert 13 is posted here and removed
     * again by finish.
     */
    public EconomyManager(Node node) {
        queueTimer = new Animation((byte)0);
        slots = new int[3];
        unit = node;
        node.economy = this;
        if(node instanceof Building) {
            ((Building)node).setActive(false);
        }
        // Reselects the node when it is the selected building, except while HG is in mode 1.
        if(MapController.getSelectedBuilding() == node && HG.getMode() != 1) MapController.select(node);
        timeout = GameState.progress + 50 + 90;
        queue.addElement(this);
        // For a node on a map that is not loaded, an alert is queued and the music switches at
        // once.
        if(!node.map.loaded) {
            TutorialScript.queueAlert();
            updateMusic();
        }
        MapController.postAlert((byte)13, node);
    }

    /**
     * Queues at most one ambient sound per 10000 elapsed units. One time in ten it queues sound 7;
     * otherwise it scans up to 1000 home structures from a random start, wrapping around, and
     * queues the stat 16 sound of the first built one that has one. If the scan finds none, sound
     * 7 is queued.
     */
    public static void scheduleAmbientSound() {
        if(HG.elapsed - nextNoiseTime > 10000) {
            nextNoiseTime = HG.elapsed + 10000;
            if(GameUtil.random(10) == 0) {
                scheduleSound(HG.elapsed, 7);
            } else {
    int min = Math.min(1000, GameState.getHome().structures.size());
    // The random start offset lets a different building's sound be picked each time.
    int start = GameUtil.random(GameState.getHome().structures.size());
    int i = 0;
                for(;i < min; ++i) {
    Building building;
                    if((building = (Building)GameState.getHome().structures.elementAt((i + start) % GameState.getHome().structures.size())).built) {
    int soundId;
                        if((soundId = building.getStat(16)) != -1) {
                            scheduleSound(HG.elapsed, soundId);
                            return;
                        }
                    }
                }
            }
            scheduleSound(HG.elapsed, 7);
        }
    }

    /**
     * Every 90 elapsed units, plays at most one sound: the front of the list, once its time has
     * passed. A negative id is removed without playing.
     */
    public static void tickNoise() {
        if(HG.elapsed - nextCheckTime > 90) {
            nextCheckTime = HG.elapsed + 90;
            if(timeList.size > 0 && timeList.first() < HG.elapsed) {
                timeList.removeAt(0);
    int sound = valueList.first();
                valueList.removeAt(0);
                if(sound >= 0) GameUtil.playSound(sound);
            }
        }
    }

    // Keeps sounds sorted by time; a sound close to an existing one may replace it if it ranks higher
    public static void scheduleSound(int time, int value) {
    // An entry scheduled less than 500 units before time clashes with the new sound: a
    // lower-priority entry is overwritten with the new time and id, otherwise the new sound goes
    // in at that entry's position, and either way the walk stops. With an entry at 1000, a sound
    // at 1200 clashes and one at 1600 does not.
    int index;
        for(index = 0; index < timeList.size; ++index) {
    int scheduled;
            if((scheduled = timeList.get(index)) < time && scheduled + 500 > time) {
                if(GameUtil.soundPriority(valueList.get(index)) < GameUtil.soundPriority(value)) {
                    timeList.set(time, index);
                    valueList.set(value, index);
                } else {
                    timeList.insert(time, index);
                    valueList.insert(value, index);
                }
                return;
            }
            // No clash, so the new sound goes in before the first later entry, or at the end.
            if(scheduled > time) break;
        }
        timeList.insert(time, index);
        valueList.insert(value, index);
    }

    /**
     * Empties the sound list and delays the next check by 500 and the next ambient pick by 10000.
     * cycleA counts blocks of 15 and cycleB blocks of 60 in elapsed/10000, wrapped into 1..4 and
     * 1..12 with 0 mapped to the top value: elapsed 1000000 gives 100, so cycleA is 6 % 4 = 2 and
     * cycleB is 1 % 12 = 1.
     */
    public static void resetTimers() {
        valueList.clear();
        timeList.clear();
        nextCheckTime = HG.elapsed + 500;
        nextNoiseTime = HG.elapsed + 10000;
        cycleA = HG.elapsed / 10 / 1000 / 15 % 4;
        cycleB = HG.elapsed / 10 / 1000 / 60 % 12;
        if(cycleA == 0) cycleA = 4;
        if(cycleB == 0) cycleB = 12;
    }

    /**
     * Switches to audio 3 while any instance is queued and sound is on, otherwise to audio 2.
     */
    public static void updateMusic() {
        if(queue.size() != 0 && GameUtil.hasSound()) {
            GameUtil.setAudio(3);
        } else {
            GameUtil.setAudio(2);
        }
    }

    /**
     * Each unfinished tertiary listener calls finishStage, so two unfinished ones trigger it twice
     * in one call. The stage advances only when there is at least one primary listener and all of
     * them are done; with none it never advances.
     */
    public static void checkCompletion() {
        for(int i = 0; i < tertiaryListeners.size(); ++i) {
            if(!((GameEvent)tertiaryListeners.elementAt(i)).isDone()) {
                TutorialScript.finishStage();
                resetTimers();
                GameUtil.playSound(29);
            }
        }
        if(primaryListeners.size() > 0) {
            for(int i = 0; i < primaryListeners.size(); ++i) {
                if(!((GameEvent)primaryListeners.elementAt(i)).isDone()) return;
            }
            TutorialScript.advanceStage();
            resetTimers();
            GameUtil.playSound(27);
        }
    }

    /**
     * Every listener in all three vectors hears onStock, walked from last to first. For type 0
     * values, a stock at or below 0 also calls nextNotice.
     */
    private static void notifyListeners(int resource, int amount) {
        int size = primaryListeners.size();
        while(--size >= 0) {
            ((GameEvent)primaryListeners.elementAt(size)).onStock(resource, amount);
        }
        size = secondaryListeners.size();
        while(--size >= 0) {
            ((GameEvent)secondaryListeners.elementAt(size)).onStock(resource, amount);
        }
        size = tertiaryListeners.size();
        while(--size >= 0) {
            ((GameEvent)tertiaryListeners.elementAt(size)).onStock(resource, amount);
        }
        switch(resource & 16711680) {
            default:
                break;
            case 0:
                if(stockOfType(resource) <= 0) {
                    TutorialScript.nextNotice();
                }
                break;
        }
    }

    /**
     * Also drops the title, so render shows no label until titleText is loaded again.
     */
    public static void clearListeners() {
        primaryListeners.removeAllElements();
        secondaryListeners.removeAllElements();
        tertiaryListeners.removeAllElements();
        titleText = -1;
    }

    /**
     * Builds a new canvas, labels it when titleText is set and lets each listener draw itself,
     * with only the secondary ones drawing with the true flag; the canvas is then handed to
     * MapController as a dialog.
     */
    public static void render() {
        Canvas canvas = new Canvas(16);
        if(titleText != -1) canvas.setLabel(GameUtil.getText(titleText), 2, GameUtil.getColor(28), GameUtil.getColor(28));
        for(int i = 0; i < primaryListeners.size(); ++i) {
            ((GameEvent)primaryListeners.elementAt(i)).drawEvent(canvas, false);
        }
        for(int i = 0; i < secondaryListeners.size(); ++i) {
            ((GameEvent)secondaryListeners.elementAt(i)).drawEvent(canvas, true);
        }
        for(int i = 0; i < tertiaryListeners.size(); ++i) {
            ((GameEvent)tertiaryListeners.elementAt(i)).drawEvent(canvas, false);
        }
        MapController.enqueueDialog(canvas);
    }

    /**
     * Writes seed, mode, title and each listener vector as a count followed by its entries, then
     * GameState.started; loadObjectives reads them in the same order.
     */
    public static void saveObjectives(DataOutputStream stream) throws IOException {
        stream.writeInt(seed);
        stream.writeInt(mode);
        stream.writeInt(titleText);
        stream.writeInt(primaryListeners.size());
        for(int i = 0; i < primaryListeners.size(); ++i) {
            ((GameEvent)primaryListeners.elementAt(i)).save(stream);
        }
        stream.writeInt(secondaryListeners.size());
        for(int i = 0; i < secondaryListeners.size(); ++i) {
            ((GameEvent)secondaryListeners.elementAt(i)).save(stream);
        }
        stream.writeInt(tertiaryListeners.size());
        for(int i = 0; i < tertiaryListeners.size(); ++i) {
            ((GameEvent)tertiaryListeners.elementAt(i)).save(stream);
        }
        stream.writeBoolean(GameState.started);
    }

    /**
     * Listeners are appended to the vectors already held; none are cleared here.
     */
    public static void loadObjectives(DataInputStream stream) throws IOException {
        seed = stream.readInt();
        mode = stream.readInt();
        titleText = stream.readInt();
    int primaryCount = stream.readInt();
        for(int i = 0; i < primaryCount; ++i) {
            primaryListeners.addElement(new GameEvent(stream));
        }
    int secondaryCount = stream.readInt();
        for(int i = 0; i < secondaryCount; ++i) {
            secondaryListeners.addElement(new GameEvent(stream));
        }
    int tertiaryCount = stream.readInt();
        for(int i = 0; i < tertiaryCount; ++i) {
            tertiaryListeners.addElement(new GameEvent(stream));
        }
        GameState.started = stream.readBoolean();
    }

    /**
     * Builds every minimap and centres the map screen on home; zeroing transitionTimer after
     * selectCity skips the slide that selectCity starts.
     */
    public static void resetCities() {
        int index = GameState.regionCount();
        while(--index >= 0) {
            GameState.getRegion(index).buildMinimap();
        }
        selectCity(GameState.getHome());
        transitionTimer = 0;
    }

    /**
     * Frees the minimaps and forgets both city references; paint reads selectedCityRef, so
     * resetCities has to run before the next paint.
     */
    public static void clearAll() {
        int index = GameState.regionCount();
        while(--index >= 0) {
            GameState.getRegion(index).clearMinimap();
        }
        MapController.resetText();
        selectedCityRef = null;
        previousCity = null;
    }

    /**
     * Command 29 sends the nearest type 1 unit to the selected city; any other command does
     * nothing.
     */
    public static void handleCommand(int command) {
        switch(command) {
            case 29:
            {
            
    Unit nearest;
                if((nearest = TileMap.findNearestUnit(selectedCityRef, (byte)1)) != null) nearest.moveTo(selectedCityRef);
            }
            default:
            break;
        }
    }

    /**
     * Keys 2 to 5 move the selection in the four directions and are consumed even during a slide,
     * when they do nothing. Key 6 makes the selected city home and then, like key 8, switches HG
     * to mode 1; both leave the switch and return false. Key 7 acts on the city by era and returns
     * true, and other keys return false.
     */
    public static boolean handleKey(int key) {
        switch(key) {
            case 2:
                if(transitionTimer == 0) selectNeighbor(0);
                return true;
            case 3:
                if(transitionTimer == 0) selectNeighbor(3);
                return true;
            case 4:
                if(transitionTimer == 0) selectNeighbor(1);
                return true;
            case 5:
                if(transitionTimer == 0) selectNeighbor(2);
                return true;
            case 6:
                GameState.setHome(selectedCityRef);
            case 8:
                HG.setMode(1);
                break;
            case 7:
                // Era 1: when countOwned(0) is 0, the nearest type 0 unit is sent, or menu 151
                // opens when there is none; otherwise menu 152 opens.
                switch(selectedCityRef.era) {
                    default:
                    break;
                    case 1:
                    {
    
                        if(selectedCityRef.countOwned(0) == 0) {
    Unit nearest;
    if((nearest = TileMap.findNearestUnit(selectedCityRef, (byte)0)) != null) {
        nearest.moveTo(selectedCityRef);
    } else {
        MenuScreen.openById(151);
        // This break leaves only the era switch, so key 7 still returns true.
        break;
    }
} else {
    MenuScreen.openById(152);
}
                    }
                        break;
                    case 2:
                    {
                    
                        // Era 2 allows up to 3: below that, the nearest type 1 unit is sent if it
                        // carries resource 0, otherwise a menu built on command 29 opens. With no
                        // unit, menu 153 opens, and with three or more owned, menu 154 opens.
                        if(selectedCityRef.countOwned(0) < 3) {
    Unit nearest;
    if((nearest = TileMap.findNearestUnit(selectedCityRef, (byte)1)) != null) {
        if(nearest.amount(0) == 0) {
            MenuScreen.create(GameUtil.getText(155), 29, 4101, -1);
        } else {
            nearest.moveTo(selectedCityRef);
        }
    } else {
        MenuScreen.openById(153);
        break;
    }
} else {
    MenuScreen.openById(154);
}
                    }
                        break;
                }
            return true;
        }
        return false;
    }

    // Searches outward from the selected city for the nearest complete city in the given direction
    private static void selectNeighbor(int direction) {
        // With forward step d and perpendicular p, the loops test cells home + step·p + k·d for
        // step ≤ k < ring on both sides, so the search fans out one cell sideways per cell ahead.
        // Ring 2 tests home, home + d and home + d ± p. The first complete region found other than
        // the current one is selected; if none lies within five rings, the selection stays as it
        // is.
        byte homeX = selectedCityRef.homeX;
        byte homeY = selectedCityRef.homeY;
    int dx = GameState.deltaX(direction);
    int dy = GameState.deltaY(direction);
        for(int ring = 1; ring <= 5; ++ring) {
            for(int step = 0; step < ring; ++step) {
                for(int dirIndex = 1; dirIndex < 4; dirIndex += 2) {
    int x = homeX + (GameState.deltaX((direction + dirIndex) % 4) + dx) * step;
    int y = homeY + (GameState.deltaY((direction + dirIndex) % 4) + dy) * step;
                    for(int k = step; k < ring; ++k) {
                        int index = GameState.regionCount();
                        while(--index >= 0) {
    TileMap candidate = GameState.getRegion(index);
                            if(selectedCityRef != candidate && candidate.complete && candidate.homeX == x && candidate.homeY == y) {
                                selectCity(candidate);
                                return;
                            }
                        }
                        x += dx;
                        y += dy;
                    }
                }
            }
        }
    }

    /**
     * Starts a 200-tick slide from the old city to the new one and shows the new city's name.
     */
    private static void selectCity(TileMap city) {
        previousCity = selectedCityRef;
        selectedCityRef = city;
        transitionTimer = 200;
        MapController.setText(city.levelName);
    }

    /**
     * Draws the region map screen: the frames, the selected city's flag icons, a grid of region
     * minimaps and banners scrolled to the selected city, loose owner 0 units, the cursor, scroll
     * arrows and the top and bottom bars. Each call also advances the selection slide.
     */
    public static void paint(Graphics graphics) {
        MenuScreen.drawHalfBackground(graphics);
        int top = GameUtil.spriteHeight(100) - 8;
        int width = GameUtil.screenWidth - 16;
        int height = GameUtil.screenHeight - top - GameUtil.spriteHeight(121) - 3;
        int maxHomeX = 0;
        int maxHomeY = 0;
        // Each grid cell is a quarter larger than a map's pixel size.
        int cellW = TileMap.mapPixelW * 5 / 4;
        int cellH = TileMap.mapPixelH * 5 / 4;
        int pad1w = GameUtil.spriteWidth(7);
        int pad1h = GameUtil.spriteHeight(7);
        int pad2w = GameUtil.spriteWidth(162);
        int pad2h = GameUtil.spriteHeight(162);
        int pad3w = GameUtil.spriteWidth(114);
        int pad3h = GameUtil.spriteHeight(114);
        GameUtil.drawPanel(graphics, pad1w + 8, top + pad1h, width - (pad1w << 1), height - (pad1h << 1), 7, 60, GameUtil.getColor(12));
        top += 3;
        width -= 6;
        int innerH = height - (pad3h + 9);
        int innerX = pad2w + 11;
        int innerY = top + pad2h;
        int innerW = width - (pad2w << 1);
        int innerHH = innerH - (pad2h << 1);
        // The inner frame is cut down to a multiple of 4 and centred by half the remainder, so an
        // inner width of 103 gives a frame 100 wide shifted right by 1.
        int frameX = innerX + (innerW & 3) / 2;
        int frameY = innerY + (innerHH & 3) / 2;
        int frameW = innerW & -4;
        int frameH = innerHH & -4;
        GameUtil.drawPanel(graphics, frameX, frameY, frameW, frameH, 162);
        top += 8;
        width -= 16;
        innerH -= 16;
        int flagBits;
    // Only flag bits 3, 6, 7 and 8 (mask 456) show icons; each bit number is also the
    // resourceTable row whose icon frame is drawn.
    int flagCount = GameUtil.bitCount(flagBits = selectedCityRef.flags & 456);
        int iconY = top + innerH + 8 + 3;
    // Icons are centred as a row of flagCount icons with 3 pixel gaps between them and none after
    // the last.
    int iconX = 19 + (width - (flagCount * (pad3w + 3) - 3)) / 2;
    int iconIndex = 0;
        while(flagBits != 0) {
            if((flagBits & 1) != 0) {
                GameUtil.drawSprite(graphics, iconX, iconY, 114, tableValue(iconIndex << 16, 1));
                iconX += pad3w + 3;
            }
            flagBits >>>= 1;
            ++iconIndex;
        }
        // One bit per grid cell, eight columns per row
        int mask = 0;
        int hasIncomplete = 0;
        int regionIndex = GameState.regionCount();
        while(--regionIndex >= 0) {
            TileMap region = GameState.getRegion(regionIndex);
            maxHomeX = Math.max(maxHomeX, region.homeX);
            maxHomeY = Math.max(maxHomeY, region.homeY);
            // An incomplete region still widens the grid but marks no cells.
            if(!region.complete) {
                hasIncomplete = 1;
                continue;
            }
            // Each complete region marks every cell from the top left up to its home, so a set bit
            // means some complete region lies at or beyond that cell on both axes.
            for(int column = 0; column <= region.homeX; ++column) {
                for(int row = 0; row <= region.homeY; ++row) {
                    mask |= 1 << column << (row << 3);
                }
            }
        }
    int columns = maxHomeX + 1;
    int rows = maxHomeY + 1;
    int boardW = columns * cellW + 20;
    int boardH = rows * cellH + 20;
    int cursorX = selectedCityRef.homeX * cellW + cellW / 2 + cellW * selectedCityRef.biasX / 400;
    int cursorY = selectedCityRef.homeY * cellH + cellH / 2 + cellH * selectedCityRef.biasY / 400;
    // A board that fits is centred; a wider one is scrolled in proportion to the selected city's
    // column, from 0 at column 0 to width - boardW at the last. Width 200, board 260 and column 1
    // of 3 give -20.
    int offsetX = boardW <= width ? (width - boardW) / 2 : (width - boardW) * selectedCityRef.homeX / maxHomeX;
    int offsetY = boardH <= innerH ? (innerH - boardH) / 2 : (innerH - boardH) * selectedCityRef.homeY / maxHomeY;
        // While sliding, offsets and cursor are mixed from the previous city's values by
        // transitionTimer/200: 200 shows the previous city fully and 0 the current one. Dropping
        // 30 per paint, the slide lasts seven paints, at 200, 170, 140, 110, 80, 50 and 20.
        if(transitionTimer != 0) {
    int targetX = boardW <= width ? (width - boardW) / 2 : (width - boardW) * previousCity.homeX / maxHomeX;
    int targetY = boardH <= innerH ? (innerH - boardH) / 2 : (innerH - boardH) * previousCity.homeY / maxHomeY;
    int targetCursorX = previousCity.homeX * cellW + cellW / 2 + cellW * previousCity.biasX / 400;
    int targetCursorY = previousCity.homeY * cellH + cellH / 2 + cellH * previousCity.biasY / 400;
            offsetX = (targetX - offsetX) * transitionTimer / 200 + offsetX;
            offsetY = (targetY - offsetY) * transitionTimer / 200 + offsetY;
            cursorX = (targetCursorX - cursorX) * transitionTimer / 200 + cursorX;
            cursorY = (targetCursorY - cursorY) * transitionTimer / 200 + cursorY;
            if((transitionTimer -= 30) < 0) transitionTimer = 0;
        }
        // Shifts the board by its 10 pixel margin, half of the 20 added to boardW and boardH.
        offsetX += 10;
        offsetY += 10;
        // Where a row's run of marked cells from the left ends before the last column, panel 163
        // is drawn over the frame from that cell rightward and downward through a clip; a run
        // ending at column 0, or any run on row 0, clips from the screen edge.
        if(hasIncomplete != 0) {
            for(int row = 0; row <= maxHomeY; ++row) {
    int bits = mask >> (row << 3) & 255;
    int col = 0;
                for(;(bits & 1) == 1; bits >>= 1) {
                    ++col;
                }
                if(col < maxHomeX) {
    int clipX = col == 0 ? 0 : col * cellW + offsetX + 19;
    int clipY = row == 0 ? 0 : row * cellH + offsetY + top;
                    graphics.setClip(clipX, clipY, GameUtil.screenWidth - clipX, GameUtil.screenHeight - clipY);
                    GameUtil.drawPanel(graphics, frameX, frameY, frameW, frameH, 163);
                }
            }
        }
        // Minimaps, banners, units and cursor are clipped to the inner area; banners are drawn
        // after all minimaps so that no neighbouring map covers them.
        graphics.setClip(19, top, width, innerH);
        int minimapIndex = GameState.regionCount();
        while(--minimapIndex >= 0) {
            TileMap region;
            if((region = GameState.getRegion(minimapIndex)).complete) {
                region.drawMinimap(graphics, region.homeX * cellW + cellW / 2 + cellW * region.biasX / 400 + 19 + offsetX, region.homeY * cellH + cellH / 2 + cellH * region.biasY / 400 + top + offsetY);
            }
        }
        int bannerIndex = GameState.regionCount();
        while(--bannerIndex >= 0) {
            TileMap region;
            if((region = GameState.getRegion(bannerIndex)).complete) {
                region.drawBanner(graphics, region.homeX * cellW + cellW / 2 + cellW * region.biasX / 400 + 19 + offsetX, region.homeY * cellH + cellH / 2 + cellH * region.biasY / 400 + top + offsetY);
            }
        }
        // Only units on no map and held by owner 0 are drawn here, with their offsets scaled by
        // 200 where regions use 400.
        int size = TileMap.getAllUnits().size();
        while(--size >= 0) {
            Unit unit;
            if((unit = (Unit)TileMap.getAllUnits().elementAt(size)).map == null) {
                switch(unit.owner) {
                    default:
                    break;
                    case 0:
                        GameUtil.drawSprite(graphics, offsetX + 19 + unit.posX * cellW + cellW / 2 + cellW * unit.offsetX / 200, top + offsetY + unit.posY * cellH + cellH / 2 + cellH * unit.offsetY / 200, 169, unit.owner == 0 ? 0 : 1);
                    break;
                }
            }
        }
        GameUtil.drawSprite(graphics, cursorX + 19 + offsetX + TileMap.mapPixelW / 8, cursorY + top + offsetY + TileMap.mapPixelH / 8, 95, 16405);
        GameUtil.resetClip(graphics);
        // Arrows mark board content lying beyond an edge by more than the margin: left when
        // offsetX is under -10, right when the board's right edge passes width by the same amount,
        // and likewise vertically.
        if(offsetX < -10) {
            GameUtil.drawFrameAnchored(graphics, 19, top + innerH / 2, 18, 16390, 10);
        }
        if(offsetX > width - boardW + 10) {
            GameUtil.drawFrameAnchored(graphics, width + 19, top + innerH / 2, 18, 16391, 6);
        }
        if(offsetY < -10) {
            GameUtil.drawFrameAnchored(graphics, 19 + width / 2, top, 18, 16388, 33);
        }
        if(offsetY > innerH - boardH + 10) {
            GameUtil.drawFrameAnchored(graphics, 19 + width / 2, top + innerH, 18, 16389, 17);
        }
        GameUtil.drawSprite(graphics, GameUtil.screenWidth, 0, 165);
        // Shows the selected city's total population at the top right.
        GameUtil.drawNumber(graphics, -18 + GameUtil.screenWidth, 7, selectedCityRef.totalPopulation(), 24, 96);
        GameUtil.drawSprite(graphics, 0, 0, 166);
        GameUtil.drawFrameAnchored(graphics, 0, 0, 167, selectedCityRef.theme, 3);
        GameUtil.drawTiled(graphics, 0, GameUtil.screenHeight, GameUtil.screenWidth, 9);
        // Era 2 and era 1 cities get different soft key labels; other eras get none.
        switch(selectedCityRef.era) {
            case 2:
            MapController.drawSoftKey(graphics, 117, 34);
            break;
            case 1:
            MapController.drawSoftKey(graphics, 117, 33);
            break;
        }
        MapController.drawCorner(graphics, 2);
        MapController.drawTextBox(graphics);
    }

    static {
    // All per-type arrays are made with nine entries, one per resourceTable row; queue starts with
    // room for 8 entries and grows by 4.
    EconomyManager.valueList = new IntList();
    EconomyManager.timeList = new IntList();
    EconomyManager.queue = new Vector<>(8, 4);
    EconomyManager.stock = new int[9];
    EconomyManager.reserve = new int[9];
    EconomyManager.reserveCopy = new int[9];
    EconomyManager.limits = new int[9];
    EconomyManager.active = false;
    EconomyManager.resourceTable = new int[][] { { 267, 5, -1, 1, 1 }, { 273, 0, -1, 20, 2 }, { 272, 1, -1, 50, 5 }, { 269, 2, -1, 100, 10 }, { 265, 18, -1, 40, 4 }, { 270, 17, -1, 80, 8 }, { 268, 24, -1, 120, 12 }, { 271, 8, -1, 200, 20 }, { 266, 22, -1, 400, 40 } };
    EconomyManager.cycleList = new IntList(10, 20);
        EconomyManager.titleText = -1;
        EconomyManager.primaryListeners = new Vector();
        EconomyManager.secondaryListeners = new Vector();
        EconomyManager.tertiaryListeners = new Vector();
    }
}
