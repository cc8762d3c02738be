/*
 * Runs a scripted campaign keyed on GameState.slot on top of a static building table and its
 * lookup helpers. Slots 0 to 6 are fixed levels, and slot -1 is a map generated from save bytes.
 * setupLevel creates and fills the regions. buildPhaseMessages sets unlock bits, seeds stocks,
 * queues the opening Canvas dialogs and installs the first GameEvent listeners. advanceStage,
 * applyAction, checkProgress, sendUnitMessage and the other hooks then move EconomyManager.mode
 * forward one step at a time: each step clears old listeners, queues dialogs and adds the next
 * listener. Unlock state lives in two shared bit sets, GameState.lastTime (read per building type
 * by canUnlock) and GameState.turn (read by getScaledItems for its 75% rule).
 */
import java.util.Vector;

/**
 * Only static members are used; the private constructor further down blocks instances, so all
 * mutable state touched here lives in GameState and EconomyManager fields.
 */
public final class TutorialScript
{
	/**
	 * Used by reference as the third sub-array of every type 0 and type 2 level row, so
	 * getRewardItems hands out this same array for all six rows, and a write through any returned
	 * reference would show up in all of them.
	 */
	private static final int[] defaultFlags = { Integer.MIN_VALUE, -268435456, 553648128, -268435456 };
	/**
	 * Shared by reference as the third sub-array of all three type 4 level rows; the same sharing
	 * rule as for defaultFlags applies.
	 */
	private static final int[] altFlags = { 1073742024, 1358954496 };
	public static final int[] unitMasks = { -268435456, -268435456, 117440512 };
	public static final int[] pairMasks = { -1879048192, -1862270976 };
	/**
	 * Indexed as [type][level]; each level row holds an attribute array, an item array (which may
	 * be null), and on some types a third array. There are 20 types: types 0, 2, 3 and 4 have
	 * three levels, type 1 has five, and the rest have one. The attribute columns read in this
	 * class are 1 (a flag word), 4 (the minimum EconomyManager.savedTotal), 5 (the build limit)
	 * and 6 (the cost). Rows of types 1, 3 and 13 to 16 have only two sub-arrays, so
	 * getRewardItems returns null for them.
	 */
	private static final int[][][][] buildingTable = { { { { 25, 7, -1, -1, 0, 1, 2, 0, 2000, 14, 3, 3, 572657937, 47, 0, 4, -1, -1 }, null, TutorialScript.defaultFlags }, { { 25, 7, -1, -1, 0, 1, 3, 0, 4000, 14, 3, 3, 572657937, 48, 0, 5, -1, -1 }, { 200 }, TutorialScript.defaultFlags }, { { 25, 7, -1, -1, 0, 1, 3, 0, 7000, 14, 3, 3, 572657937, 49, 0, 6, -1, -1 }, { 200 }, TutorialScript.defaultFlags } },
			{ { { 29, 16777217, 52, -1, 0, 256, 0, 0, 12, 0, 2, 2, 0, 58, 0, 0, -1, -1 }, { 65636 } }, { { 30, 16777217, 52, -1, 0, 256, 0, 0, 20, 0, 2, 2, 0, 59, 0, 0, -1, -1 }, { 65636 } }, { { 31, 16777217, 52, -1, 0, 256, 0, 0, 30, 0, 2, 2, 0, 60, 0, 0, -1, -1 }, { 65736, 131172 } }, { { 32, 16777217, 52, -1, 0, 256, 0, 0, 40, 0, 2, 2, 0, 61, 0, 0, -1, -1 }, { 65836, 131272, 196708 } }, { { 33, 16777217, 52, -1, 0, 256, 0, 0, 50, 0, 2, 2, 0, 62, 0, 0, -1, -1 }, { 65936, 131372, 196808 } } },
			{ { { 23, 3, 51, -1, 0, 10, 2, 10, 500, 0, 4, 4, 0, 67, 0, 4, 8, -1 }, { 200, 66136 }, TutorialScript.defaultFlags }, { { 23, 3, 51, -1, 0, 10, 3, 15, 1000, 0, 4, 4, 0, 68, 0, 4, 8, -1 }, { 100 }, TutorialScript.defaultFlags }, { { 23, 3, 51, -1, 0, 10, 3, 20, 1500, 0, 4, 4, 0, 69, 0, 6, 8, -1 }, { 100 }, TutorialScript.defaultFlags } },
			{ { { 34, 1, 50, -1, 0, 2, 1, 20, 1, 0, 3, 3, 983040, 73, 0, 4, 9, -1 }, { 600, 66736, 131372 } }, { { 34, 1, -1, -1, 0, 2, 1, 30, 2, 0, 3, 3, 983040, 74, 0, 5, 9, -1 }, { 300 } }, { { 34, 1, -1, -1, 0, 2, 1, 40, 3, 0, 3, 3, 983040, 75, 0, 6, 9, -1 }, { 300 } } },
			{ { { 11, 1, 49, -1, 0, 5, 1, 100, 0, 0, 3, 3, 0, 70, 0, 4, 10, -1 }, { 400, 66536, 131272, 196808 }, TutorialScript.altFlags }, { { 11, 1, -1, -1, 0, 5, 1, 150, 0, 0, 3, 3, 0, 71, 0, 5, 10, -1 }, { 200 }, TutorialScript.altFlags }, { { 11, 1, -1, -1, 0, 5, 1, 200, 0, 0, 3, 3, 0, 72, 0, 6, 10, -1 }, { 200 }, TutorialScript.altFlags } },
			{ { { 22, 33554433, 2, -1, 0, 10, 1, 4, 500, 1, 2, 2, 0, 50, 37, 0, -1, 11 }, { 100 }, { 65636, -218103803, 67108864, 1090519110, 536936548, -268435456 } } },
			{ { { 26, 33816577, 1, -1, 0, 10, 1, 12, 500, 0, 2, 2, 0, 51, 0, 0, -1, 12 }, { 150, 66036 }, { 131172, 50331648, 1073742004, 537002084, -268435456 } } },
			{ { { 24, 33816577, 0, -1, 0, 10, 1, 18, 500, 0, 2, 2, 0, 52, 0, 0, -1, 12 }, { 600, 66036, 131572 }, { 196708, 50331648, 1073742044, 537067620, -268435456 } } },
			{ { { 18, 33554433, 3, -1, 0, 10, 1, 8, 500, 1, 2, 2, 0, 53, 33, 0, 14, -1 }, { 120, 65936 }, { 262244, 67108864, -1509949435, 1073741834, -1526726647, 1090519080, -234618780, 1090519080, 570687588, -268435456 } } },
			{ { { 15, 33554433, 4, -1, 0, 10, 1, 12, 500, 1, 2, 2, 0, 54, 38, 0, 13, -1 }, { 150, 65936 }, { 327780, 67108864, -1509949435, -268435406, -1526726647, 1090519085, -234553244, 1090519085, 570753124, -268435456 } } },
			{ { { 20, 33554433, 16, -1, 0, 10, 1, 24, 500, 1, 2, 2, 0, 55, 34, 0, 14, -1 }, { 200, 65936, 131272 }, { 393316, 67108864, -1509949435, 1073741834, -1526726647, 1090519090, -234487708, 1090519090, 570818660, -268435456 } } },
			{ { { 35, 33554433, 17, -1, 0, 10, 1, 36, 500, 1, 2, 2, 0, 56, 35, 0, 14, -1 }, { 300, 65936, 131672, 196808 }, { 458852, 67108864, -1509949435, 1073741834, -1526726647, 1090519095, -234422172, 1090519095, 570884196, -268435456 } } },
			{ { { 16, 33554433, 18, -1, 0, 10, 1, 48, 500, 1, 2, 2, 0, 57, 36, 0, 14, -1 }, { 500, 66036, 131872, 197008 }, { 524388, 67108864, -1509949435, 1073741834, -1526726647, 1090519100, -234356636, 1090519100, 570949732, -268435456 } } },
			{ { { 14, 50331649, 19, 6, 0, 10, 0, 8, 0, 6, 2, 2, 0, 63, 0, 0, 15, -1 }, { 150, 66036 } } },
			{ { { 36, 50331649, 20, 19, 0, 10, 0, 16, 0, 8, 3, 3, 0, 64, 0, 0, 16, -1 }, { 500, 65936, 131672 } } },
			{ { { 12, 50331649, 32, 7, 0, 10, 0, 28, 0, 10, 3, 3, 0, 65, 0, 0, 17, -1 }, { 1200, 66136, 132072, 196908 } } },
			{ { { 37, 50331649, 33, 23, 0, 10, 0, 48, 0, 12, 3, 3, 0, 66, 0, 0, 18, -1 }, { 1600, 66136, 132972, 197108 } } },
			{ { { 19, 67108865, 35, -1, 0, 1, 1, 15, 0, 0, 2, 2, 0, 76, 0, 0, 19, -1 }, { 150, 66036, 131372 }, { 1879048193, 1895825408 } } },
			{ { { 27, 67108865, 36, -1, 0, 1, 1, 30, 0, 0, 2, 2, 0, 77, 0, 0, 20, -1 }, { 400, 66036, 131472, 196808 }, { 1879048194, 1895825408 } } },
			{ { { 21, 67108865, 48, -1, 0, 1, 1, 40, 0, 0, 2, 2, 0, 78, 0, 0, 21, -1 }, { 700, 66036, 131872, 197008 }, { 1879048195, 1895825408 } } } };
	public static final int[][] rewardTable = { { 200, 66036 }, { 500, 66536, 197108 } };
	/**
	 * Five rows of seven columns, reached only through rangeCount and getRange. Nothing in this
	 * class writes to it.
	 */
	private static int[][] levelRanges = { { 46, 0, 16, 0, 8192, 0, 35 }, { 47, 1, 48, 8192, 24576, 2, 48 }, { 48, 2, 112, 24576, 57344, 6, 60 }, { 49, 3, 240, 57344, 114688, 14, 75 }, { 50, 4, 496, 122880, 98304, 14, 90 } };
	public static final int[] thresholds = { 200, 400, 800, 1300, 2000, Integer.MAX_VALUE };
	
	static
	{
		int[] levelSteps = { 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24 };
		int[] delays = { 30, 20, 10 };
		int[] offsets = { 0, 1, 2 };
		int[] ratesHigh = { 100, 150, 200 };
		int[] ratesLow = { 100, 125, 150 };
	}
	
	/**
	 * Returns 20 with the table as written. Every type argument accepted by the methods below must
	 * lie in 0..19, or the array access throws ArrayIndexOutOfBoundsException.
	 */
	public static int buildingTypeCount()
	{
		return TutorialScript.buildingTable.length;
	}
	
	/**
	 * Reads one column of the attribute row for a type and level, with no bounds checks. Columns
	 * run 0..17, and a level past the type's last row throws rather than clamping; getBuildLimit
	 * is the only reader here that clamps.
	 */
	public static int getAttribute(int type, int level, int colIndex)
	{
		return TutorialScript.buildingTable[type][level][0][colIndex];
	}
	
	/**
	 * Tests bit 0x2 of column 1. For example, type 0 has column 1 = 7, and 7 & 2 = 2 gives true.
	 * Type 1 has 16777217 (0x01000001), and the AND gives 0, so the result is false.
	 */
	public static boolean isFlagSet(int type, int level)
	{
		return (TutorialScript.getAttribute(type, level, 1) & 0x2) != 0;
	}
	
	/**
	 * Returns -1 when the row has no third array or when its first element has any bit in the top
	 * byte set. Otherwise it returns categoryMask of that element shifted down 16. Type 0 hits the
	 * top-byte case because defaultFlags[0] is Integer.MIN_VALUE, whose top bit is set.
	 */
	public static int getRewardLevel(int type, int level)
	{
		int rewards[];
		if ((rewards = TutorialScript.getRewardItems(type, level)) == null)
			return -1;
		return (rewards[0] & 0xff000000) != 0 ? -1 : EconomyManager.categoryMask(rewards[0]) >> 16;
	}
	
	/**
	 * Row count of levelRanges, which is 5 as written; valid row indices for getRange are 0 up to
	 * this value minus one.
	 */
	public static int rangeCount()
	{
		return TutorialScript.levelRanges.length;
	}
	
	public static int getRange(int rowIndex, int colIndex)
	{
		// Plain two-index read with no bounds checks; colIndex must be 0..6 because every row has
		// seven entries.
		return TutorialScript.levelRanges[rowIndex][colIndex];
	}
	
	/**
	 * Sets one bit of the int GameState.turn. Java uses only the low five bits of an int shift
	 * distance, so an index of 32 or above wraps around (1 << 33 equals 1 << 1). applyAction only
	 * passes indices 0 to 5.
	 */
	private static void setFlagBit(int flagIndex)
	{
		GameState.turn |= 1 << flagIndex;
	}
	
	/**
	 * Bits 0 and 1 of GameState.turn switch getScaledItems to the 75% rule; bits 2 to 5 are set by
	 * applyAction but are not read in this class.
	 */
	public static final boolean isFlagBitSet(int flagIndex)
	{
		return (GameState.turn & 1 << flagIndex) != 0;
	}
	
	/**
	 * A level past the type's last row yields null instead of throwing, and so does a row with
	 * only two sub-arrays (length - 2 <= 0). The type is not range-checked. The array returned is
	 * the table's own, often shared, so callers must not write to it.
	 */
	public static int[] getRewardItems(int type, int level)
	{
		return TutorialScript.buildingTable[type].length <= level || TutorialScript.buildingTable[type][level].length - 2 <= 0 ? null : TutorialScript.buildingTable[type][level][2];
	}
	
	/**
	 * Column 6 of the attribute row; for example, type 0 costs 2, 3 and 3 at levels 0, 1 and 2,
	 * and type 2 costs 2, 3 and 3 as well.
	 */
	public static int getCost(int type, int levelIndex)
	{
		return TutorialScript.getAttribute(type, levelIndex, 6);
	}
	
	/**
	 * Index of the last level row, so a type with one row returns 0 and type 1 returns 4.
	 * canUnlock uses this to reject level indices the type does not have.
	 */
	public static int getMaxLevel(int type)
	{
		return TutorialScript.buildingTable[type].length - 1;
	}
	
	private static int getBuildLimit(int type, int levelIndex)
	{
		// The level is clamped to the last row, so asking for level 2 of a one-level type reads
		// row 0. The result is column 5; for example, type 0 gives 1, type 2 gives 10 and type 17
		// gives 1.
		return TutorialScript.buildingTable[type][Math.min(levelIndex, TutorialScript.getMaxLevel(type))][0][5];
	}
	
	/**
	 * Returns a fresh copy of the item array for one level, and may scale each value to 75%
	 * depending on the row's flag word and the GameState.turn bits. A null item array yields a new
	 * empty array, so callers never see null.
	 */
	public static int[] getScaledItems(int type, int level)
	{
		int dataIndex, multiples;
		
		if (TutorialScript.buildingTable[type][level][1] == null)
			return new int[0];
		
		// The values are copied before scaling so that the discount never changes the static
		// table; without the copy, each discounted call would shrink the stored numbers again.
		final int srcValues[] = new int[TutorialScript.buildingTable[type][level][1].length];
		System.arraycopy(TutorialScript.buildingTable[type][level][1], 0, srcValues, 0, srcValues.length);
		
		multiples = 100;
		// Only the top byte of column 1 picks the rule. Type 1 rows carry 0x01000000 there and
		// types 13 to 16 carry 0x03000000; every other type falls through with the multiplier left
		// at 100.
		switch (TutorialScript.getAttribute(type, level, 1) & 0xff000000)
		{
			case 0x01000000:
				// Level 0 of a 0x01000000 type is never discounted; only upgrades (level > 0) drop
				// to 75% once turn bit 0 is set, which applyAction does for map theme 2, action 2.
				if (level > 0 && TutorialScript.isFlagBitSet(0))
					multiples = 75;
				break;
			case 0x03000000:
				// Turn bit 1, set by applyAction for theme 2, action 3, discounts every level of
				// the 0x03000000 types, level 0 included.
				if (TutorialScript.isFlagBitSet(1))
					multiples = 75;
				break;
		}
		
		if (multiples != 100)
		{
			// Walks the copy from the last element to the first; each element is rewritten in
			// place, so the order does not affect the result.
			dataIndex = srcValues.length;
			while (--dataIndex >= 0)
			{
				int cat = EconomyManager.categoryMask(srcValues[dataIndex]);
				int val = EconomyManager.valueMask(srcValues[dataIndex]);
				int step = EconomyManager.unitFactor(cat);
				// The category bits are kept and only the value part is scaled, then truncated
				// down to a multiple of the category's unit step. For example, with value 130 and
				// step 10: 130 * 75 / 100 = 97, then 97 / 10 * 10 = 90.
				srcValues[dataIndex] = cat | (val * multiples / 100 / step * step);
			}
		}
		return srcValues;
	}
	
	/**
	 * Adds up the (possibly discounted) item values of every level from 0 through the given one,
	 * bucketed by category. The result holds one packed entry per category with a positive total,
	 * in ascending category order. The totals array has 9 slots, so a category index of 9 or more
	 * would throw.
	 */
	public static int[] getRewardSummary(int type, int level)
	{
		final int totals[] = new int[9];
		int dataIndex;
		final int top = level;
		
		// The level parameter is reused as the loop counter after its original value is saved in
		// top, so level 0 is always included.
		level = 0;
		while (level <= top)
		{
			final int[] data = TutorialScript.getScaledItems(type, level);
			for (dataIndex = 0; dataIndex < data.length; dataIndex++)
				totals[EconomyManager.categoryMask(data[dataIndex]) >> 16] += EconomyManager.valueMask(data[dataIndex]);
			level++;
		}
		
		// The first pass only counts the buckets that are above zero, so the result array can be
		// sized exactly.
		level = 0;
		for (dataIndex = 0; dataIndex < totals.length; dataIndex++)
			if (totals[dataIndex] > 0)
				level++;
		
		// Each entry packs the category back into the high bits: a total of 300 in bucket 1
		// becomes (1 << 16) | 300 = 65836. Buckets at zero are dropped, so an item-less type gives
		// an empty array.
		final int summary[] = new int[level];
		level = 0;
		for (dataIndex = 0; dataIndex < totals.length; dataIndex++)
			if (totals[dataIndex] > 0)
				summary[level++] = (dataIndex << 16) | totals[dataIndex];
		return summary;
	}
	
	/**
	 * Sets the flag that hasAnyUnlocked checks first; until this runs, hasAnyUnlocked returns
	 * false whatever the unlock bits say.
	 */
	public static void activate()
	{
		GameState.started = true;
	}
	
	/**
	 * Sets or clears one bit of the long GameState.lastTime. Bits 0 to 19 match building type
	 * indices and are what canUnlock reads. Higher bits such as 47 to 60 are toggled by the
	 * campaign script and cleared again for slot -1.
	 */
	public static void setFlagState(int flagIndex, boolean enabled)
	{
		if (enabled)
			GameState.lastTime |= 1L << flagIndex;
		else
			GameState.lastTime &= ~(1L << flagIndex);
	}
	
	public static boolean isLongFlagSet(int flagIndex)
	{
		// The long literal matters: 1L shifts within 64 bits, while an int 1 would wrap at 32 and
		// test the wrong bit for indices such as 47 to 60.
		return (GameState.lastTime & 1L << flagIndex) != 0;
	}
	
	/**
	 * Bit n of typeMask stands for building type n. Returns true as soon as one type that is both
	 * in the mask and set in lastTime passes canUnlock at level 0.
	 */
	public static boolean hasAnyUnlocked(long typeMask)
	{
		if (!GameState.started)
			return false;
		
		// Types whose lastTime bit is clear are dropped from the mask before the loop, so
		// canUnlock is only called for types the script has enabled.
		typeMask &= GameState.lastTime;
		int type = 0;
		// Stops when no set bits remain or after the last table type. Bits above 19 are never
		// tested, and the type bound also ends the loop if the arithmetic right shift keeps a sign
		// bit set.
		while (typeMask != 0 && type < TutorialScript.buildingTable.length)
		{
			if ((typeMask & 1) != 0 && TutorialScript.canUnlock(type, 0))
				return true;
			typeMask >>= 1;
			type++;
		}
		return false;
	}
	
	/**
	 * Decides whether a type can be built at a level, combining four checks: the level is in range
	 * and at most 2, the home-state rule for the type holds, the savedTotal is at least column 4,
	 * and the type's lastTime bit is set. Levels 3 and 4 of type 1 therefore never pass.
	 */
	public static boolean canUnlock(int type, int levelIndex)
	{
		final boolean ok;
		
		if (levelIndex < 0 || levelIndex > 2 || levelIndex > TutorialScript.getMaxLevel(type))
			return false;
		
		switch (type)
		{
			case 0:
				// Type 0 is allowed only while the home region has no home structure, and only at
				// level 0.
				ok = GameState.getHome().home == null && levelIndex == 0;
				break;
			default:
				// Other types need a home structure in an era-0 home region, and the three stats
				// entries for the type must add up to less than the build limit. For example, type
				// 17 has a limit of 1, so it passes only while its three counts add up to 0.
				ok = GameState.getHome().home != null && GameState.getHome().era == 0 && GameState.getHome().stats[type][0] + GameState.getHome().stats[type][1] + GameState.getHome().stats[type][2] < TutorialScript.getBuildLimit(type, levelIndex);
				break;
		}
		
		// Every row in the table has 0 in column 4, so the savedTotal test fails only when
		// savedTotal is negative. The lastTime bit for the type is the gate the script actually
		// toggles.
		if (EconomyManager.savedTotal >= TutorialScript.buildingTable[type][Math.min(levelIndex, TutorialScript.getMaxLevel(type))][0][4] && TutorialScript.isLongFlagSet(type) && ok)
			return true;
		return false;
	}
	
	public static boolean isFinalPhase()
	{
		// Slot 6 is the last fixed level handled in this class; the script checks GameState.slot
		// directly elsewhere rather than calling this.
		return GameState.slot == 6;
	}
	
	private TutorialScript()
	{
		// not instantiable
	}
	
	/**
	 * Only slot 0 reacts here: touching a type 5 building queues advice 6, which triggerAdvice
	 * shows at most once per savedCount bit.
	 */
	public static void handleStep(Building target)
	{
		switch (GameState.slot)
		{
			case 0:
				switch (target.type)
				{
					case 5:
						TutorialScript.triggerAdvice(6);
						break;
				}
				break;
		}
	}
	
	public static void scheduleStart()
	{
		// Advice 0 is skipped when EconomyManager.mode is 2. triggerAdvice also applies its own
		// once-only and slot guards.
		if (EconomyManager.mode != 2)
			TutorialScript.triggerAdvice(0);
	}
	
	/**
	 * Phases 1 to 3 queue advice 3, 4 and 5 and set lastTime bits 17, 18 and 19, which are the
	 * canUnlock bits for building types 17 to 19. Phase 1 leaves bit 17 alone in slot 0, where
	 * advanceStage sets it at mode 7 instead.
	 */
	public static void advanceTutorial(int phase)
	{
		switch (phase)
		{
			case 0:
				break;
			case 1:
				TutorialScript.triggerAdvice(3);
				if (GameState.slot != 0)
					TutorialScript.setFlagState(17, true);
				break;
			case 2:
				TutorialScript.triggerAdvice(4);
				TutorialScript.setFlagState(18, true);
				break;
			case 3:
				TutorialScript.triggerAdvice(5);
				TutorialScript.setFlagState(19, true);
				break;
		}
	}
	
	/**
	 * Dispatches on the map's theme, then for theme 1 on the slot, then on the action number. Each
	 * matched case marks a region complete or sets a flag bit, queues a Canvas, and often replaces
	 * listeners and advances EconomyManager.mode. Combinations with no case do nothing.
	 */
	public static void applyAction(TileMap map, int action)
	{
		switch (map.theme)
		{
			case 1:
				switch (GameState.slot)
				{
					case 2:
						switch (action)
						{
							case 1:
								// Slot 2, action 1 completes region 1, announces it with text 139,
								// and adds a region-1 listener to the secondary list without
								// changing the mode.
								GameState.getRegion(1).complete = true;
								final Canvas canvas = new Canvas();
								canvas.setLabel(GameUtil.getText(139), 1, 0, 0);
								MapController.enqueueDialog(canvas);
								final GameEvent ev = new GameEvent(40960, 65568, GameState.getRegion(1), 0);
								EconomyManager.secondaryListeners.addElement(ev);
								break;
						}
						break;
					
					case 4:
						switch (action)
						{
							case 1:
								GameState.getRegion(3).complete = true;
								final Canvas canvas = new Canvas();
								canvas.setLabel(GameUtil.getText(139), 1, 0, 0);
								MapController.enqueueDialog(canvas);
								
								final GameEvent ct = new GameEvent(24576, 65560, GameState.getRegion(3), 1);
								EconomyManager.secondaryListeners.addElement(ct);
								// After a region-3 listener is added to the secondary list, slot 4
								// moves from its opening mode 24 to 25.
								EconomyManager.mode = 25;
								break;
							case 2:
								// Both listener lists are emptied before the new pair is added, so
								// no earlier step's events can fire after region 4 is completed.
								// The mode then moves to 26, whose advanceStage step ends the
								// level with a MAX_VALUE code.
								EconomyManager.secondaryListeners.removeAllElements();
								EconomyManager.primaryListeners.removeAllElements();
								GameState.getRegion(4).complete = true;
								final Canvas canvas2 = new Canvas();
								canvas2.setLabel(GameUtil.getText(65696), 1, 0, 0);
								canvas2.kind = 0x00005B;
								MapController.enqueueDialog(canvas2);
								
								final GameEvent ev2 = new GameEvent(16384, 267, 65572, 20000, null);
								EconomyManager.primaryListeners.addElement(ev2);
								final GameEvent ev3 = new GameEvent(24576, 10, 65559, 5, null);
								EconomyManager.primaryListeners.addElement(ev3);
								EconomyManager.mode = 26;
								break;
						}
						break;
					case 5:
						switch (action)
						{
							case 1:
								GameState.getRegion(2).complete = true;
								
								// The secondary list is cleared first, then refilled with
								// listeners on regions 2 and 1 plus one timed event, and mode 28
								// is set in between; the order of adding only affects list order.
								EconomyManager.secondaryListeners.removeAllElements();
								final Canvas canvas = new Canvas();
								canvas.setLabel(GameUtil.getText(139), 1, 0, 0);
								MapController.enqueueDialog(canvas);
								
								final GameEvent ft = new GameEvent(24576, 65560, GameState.getRegion(2), 1);
								EconomyManager.secondaryListeners.addElement(ft);
								EconomyManager.mode = 28;
								
								final GameEvent ft2 = new GameEvent(24576, 65560, GameState.getRegion(1), 1);
								EconomyManager.secondaryListeners.addElement(ft2);
								final GameEvent ti2 = new GameEvent(24576, 10, 65559, 3, null);
								EconomyManager.secondaryListeners.addElement(ti2);
								break;
							case 2:
								// Action 2 of slot 5 completes region 3 and installs listeners on
								// regions 1 to 3 plus a timed event, moving the mode to 29.
								GameState.getRegion(3).complete = true;
								EconomyManager.secondaryListeners.removeAllElements();
								final Canvas canvas2 = new Canvas();
								canvas2.setLabel(GameUtil.getText(139), 1, 0, 0);
								MapController.enqueueDialog(canvas2);
								
								final GameEvent ti3 = new GameEvent(24576, 10, 65559, 3, null);
								EconomyManager.secondaryListeners.addElement(ti3);
								EconomyManager.mode = 29;
								final GameEvent ft3 = new GameEvent(24576, 65560, GameState.getRegion(1), 1);
								EconomyManager.secondaryListeners.addElement(ft3);
								final GameEvent ft4 = new GameEvent(24576, 65560, GameState.getRegion(2), 1);
								EconomyManager.secondaryListeners.addElement(ft4);
								final GameEvent ft5 = new GameEvent(24576, 65560, GameState.getRegion(3), 1);
								EconomyManager.secondaryListeners.addElement(ft5);
								break;
							case 3:
								GameState.getRegion(4).complete = true;
								// Both lists are cleared before the single region-4 listener is
								// added and the mode becomes 30, which advanceStage answers with
								// the closing dialogs.
								EconomyManager.secondaryListeners.removeAllElements();
								EconomyManager.primaryListeners.removeAllElements();
								final Canvas canvas3 = new Canvas();
								canvas3.setLabel(GameUtil.getText(65711), 1, 0, 0);
								canvas3.kind = 0x000059;
								MapController.enqueueDialog(canvas3);
								
								final GameEvent ti4 = new GameEvent(40960, 65561, GameState.getRegion(4), 0);
								EconomyManager.primaryListeners.addElement(ti4);
								EconomyManager.mode = 30;
								break;
						}
						break;
					case 6:
						switch (action)
						{
							case 1:
								GameState.getRegion(2).complete = true;
								// Slot 6, action 1 replaces both lists with a primary event and
								// four secondary ones, and sets mode 32.
								EconomyManager.primaryListeners.removeAllElements();
								EconomyManager.secondaryListeners.removeAllElements();
								final Canvas canvas = new Canvas();
								canvas.setLabel(GameUtil.getText(139), 1, 0, 0);
								MapController.enqueueDialog(canvas);
								
								final GameEvent ji = new GameEvent(16384, 270, 65563, 377680, null);
								EconomyManager.primaryListeners.addElement(ji);
								EconomyManager.mode = 32;
								
								final GameEvent ti5 = new GameEvent(45056, 10, 65576, 15, null);
								EconomyManager.secondaryListeners.addElement(ti5);
								final GameEvent ti6 = new GameEvent(24576, 10, 65559, 3, null);
								EconomyManager.secondaryListeners.addElement(ti6);
								
								final GameEvent ft6 = new GameEvent(24576, 65560, GameState.getRegion(1), 1);
								EconomyManager.secondaryListeners.addElement(ft6);
								final GameEvent ft7 = new GameEvent(24576, 65560, GameState.getRegion(2), 1);
								EconomyManager.secondaryListeners.addElement(ft7);
								break;
							case 2:
								GameState.getRegion(3).complete = true;
								// Action 2 clears both lists, queues four dialogs in a fixed
								// order, installs new listeners and sets mode 33. It then
								// reconfigures the economy through reset and setThreshold;
								// sendUnitMessage waits for mode 33 to finish the level.
								EconomyManager.primaryListeners.removeAllElements();
								EconomyManager.secondaryListeners.removeAllElements();
								final Canvas canvas2 = new Canvas();
								canvas2.setLabel(GameUtil.getText(65728), 1, 0, 0);
								canvas2.kind = 0x00005A;
								MapController.enqueueDialog(canvas2);
								
								final Canvas canvas4 = new Canvas();
								canvas4.setLabel(GameUtil.getText(65729), 1, 0, 0);
								canvas4.kind = 0x000059;
								MapController.enqueueDialog(canvas4);
								
								final Canvas canvas6 = new Canvas();
								canvas6.setLabel(GameUtil.getText(65730), 1, 0, 0);
								canvas6.kind = 0x00005A;
								MapController.enqueueDialog(canvas6);
								
								final Canvas canvas8 = new Canvas();
								canvas8.setLabel(GameUtil.getText(65731), 1, 0, 0);
								canvas8.kind = 0x000059;
								MapController.enqueueDialog(canvas8);
								
								final GameEvent ji2 = new GameEvent(16384, 270, 65562, 377680, null);
								EconomyManager.primaryListeners.addElement(ji2);
								EconomyManager.mode = 33;
								
								final GameEvent ti7 = new GameEvent(45056, 10, 65576, 15, null);
								EconomyManager.secondaryListeners.addElement(ti7);
								final GameEvent ti8 = new GameEvent(24576, 10, 65559, 3, null);
								EconomyManager.secondaryListeners.addElement(ti8);
								
								EconomyManager.reset(-1, 4, 40, 5, 8, 1, 50);
								EconomyManager.setThreshold(16, 6);
								break;
						}
						break;
				}
				break;
			case 2:
				switch (action)
				{
					case 1:
						final Canvas canvas = new Canvas();
						canvas.setLabel(GameUtil.getText(96), 1, 0, 0);
						MapController.enqueueDialog(canvas);
						// Theme 2, action 1 sets lastTime bit 56, which buildPhaseMessages also
						// clears at every fixed slot.
						TutorialScript.setFlagState(56, true);
						break;
					case 2:
						// Turn bit 0 enables the 75% rule for upgrades of the 0x01000000 types in
						// getScaledItems.
						TutorialScript.setFlagBit(0);
						final Canvas canvas2 = new Canvas();
						canvas2.setLabel(GameUtil.getText(117), 1, 0, 0);
						MapController.enqueueDialog(canvas2);
						break;
					case 3:
						// Turn bit 1 enables the 75% rule for every level of the 0x03000000 types.
						TutorialScript.setFlagBit(1);
						final Canvas canvas3 = new Canvas();
						canvas3.setLabel(GameUtil.getText(118), 1, 0, 0);
						MapController.enqueueDialog(canvas3);
						break;
				}
				break;
			case 3:
				switch (action)
				{
					case 1:
						TutorialScript.setFlagState(54, true);
						final Canvas canvas = new Canvas();
						canvas.setLabel(GameUtil.getText(106), 1, 0, 0);
						MapController.enqueueDialog(canvas);
						break;
					case 2:
						// Theme 3, action 2 and theme 5, action 2 both set turn bit 2, each with
						// its own message text.
						TutorialScript.setFlagBit(2);
						final Canvas canvas2 = new Canvas();
						canvas2.setLabel(GameUtil.getText(119), 1, 0, 0);
						MapController.enqueueDialog(canvas2);
						break;
				}
				break;
			case 4:
				switch (action)
				{
					case 1:
						TutorialScript.setFlagBit(4);
						final Canvas canvas = new Canvas();
						canvas.setLabel(GameUtil.getText(120), 1, 0, 0);
						MapController.enqueueDialog(canvas);
						break;
					case 2:
						TutorialScript.setFlagBit(3);
						final Canvas canvas2 = new Canvas();
						canvas2.setLabel(GameUtil.getText(121), 1, 0, 0);
						MapController.enqueueDialog(canvas2);
						break;
				}
				break;
			case 5:
				switch (action)
				{
					case 1:
						TutorialScript.setFlagBit(5);
						final Canvas canvas = new Canvas();
						canvas.setLabel(GameUtil.getText(122), 1, 0, 0);
						MapController.enqueueDialog(canvas);
						break;
					case 2:
						TutorialScript.setFlagBit(2);
						final Canvas canvas2 = new Canvas();
						canvas2.setLabel(GameUtil.getText(123), 1, 0, 0);
						MapController.enqueueDialog(canvas2);
						break;
				}
				break;
		}
	}
	
	/**
	 * Called with a unit and the map it is on. A kind 0 unit in an era-1 map first places a new
	 * structure and is stopped. In slot 3, kind 1 units of owner 2 on region 0 drive the mode 18,
	 * 19 and 22 steps, and on region 3 they are stopped.
	 */
	public static void checkProgress(Unit u, TileMap map)
	{
		if (u.kind == 0 && map.era == 1)
		{
			// Runs before the slot switch, so it applies in every slot, slot -1 included.
			map.placeNewStructure((byte) 0);
			u.stop();
		}
		
		switch (GameState.slot)
		{
			case 3:
				// The region test uses GameState.indexOf(u.map), so the step only fires for owner
				// 2, kind 1 units standing on region 0.
				if (u.kind == 1 && u.owner == 2 && GameState.indexOf(u.map) == 0)
					switch (EconomyManager.mode)
					{
						// Mode 18 runs once: it queues the long dialog sequence, installs two
						// primary listeners, moves to mode 19, and sets lastTime bits 4 and 52,
						// which enables building type 4 in canUnlock.
						case 18:
							final Canvas canvas = new Canvas();
							canvas.setLabel(GameUtil.getText(65654), 1, 0, 0);
							canvas.kind = 0x00005B;
							MapController.enqueueDialog(canvas);
							
							final Canvas canvas2 = new Canvas();
							canvas2.setLabel(GameUtil.getText(65655), 1, 0, 0);
							canvas2.kind = 0x000059;
							MapController.enqueueDialog(canvas2);
							
							final Canvas canvas3 = new Canvas();
							canvas3.setLabel(GameUtil.getText(65656), 1, 0, 0);
							canvas3.kind = 0x00005B;
							MapController.enqueueDialog(canvas3);
							
							final Canvas canvas4 = new Canvas();
							canvas4.setLabel(GameUtil.getText(65657), 1, 0, 0);
							canvas4.kind = 0x000059;
							MapController.enqueueDialog(canvas4);
							
							final Canvas canvas5 = new Canvas(16);
							canvas5.setLabel(GameUtil.getText(65658), 1, 0, 0);
							canvas5.kind = 0x00005B;
							MapController.enqueueDialog(canvas5);
							
							final Canvas canvas6 = new Canvas(16);
							canvas6.setLabel(GameUtil.getText(65659), 1, 0, 0);
							canvas6.kind = 0x000059;
							MapController.enqueueDialog(canvas6);
							
							final Canvas dd = new Canvas(18);
							dd.setLabel(GameUtil.getText(65660), 1, 0, 0);
							dd.kind = 0x00005D;
							MapController.enqueueDialog(dd);
							
							final Canvas dd2 = new Canvas(18);
							dd2.setLabel(GameUtil.getText(65661), 1, 0, 0);
							dd2.kind = 0x000059;
							MapController.enqueueDialog(dd2);
							
							final Canvas dd3 = new Canvas(18);
							dd3.setLabel(GameUtil.getText(65662), 1, 0, 0);
							dd3.kind = 0x00005D;
							MapController.enqueueDialog(dd3);
							
							final Canvas dd4 = new Canvas(18);
							dd4.setLabel(GameUtil.getText(65663), 1, 0, 0);
							dd4.kind = 0x000059;
							MapController.enqueueDialog(dd4);
							
							final Canvas dd5 = new Canvas(18);
							dd5.setLabel(GameUtil.getText(65664), 1, 0, 0);
							dd5.kind = 0x00005D;
							MapController.enqueueDialog(dd5);
							
							final Canvas dd6 = new Canvas(18);
							dd6.setLabel(GameUtil.getText(65665), 1, 0, 0);
							dd6.kind = 0x000059;
							MapController.enqueueDialog(dd6);
							
							final Canvas dd7 = new Canvas(18);
							dd7.setLabel(GameUtil.getText(65666), 1, 0, 0);
							dd7.kind = 0x00005D;
							MapController.enqueueDialog(dd7);
							
							final Canvas dd8 = new Canvas(18);
							dd8.setLabel(GameUtil.getText(65667), 1, 0, 0);
							dd8.kind = 0x00005B;
							MapController.enqueueDialog(dd8);
							
							final Canvas dd9 = new Canvas(18);
							dd9.setLabel(GameUtil.getText(65668), 1, 0, 0);
							dd9.kind = 0x000059;
							MapController.enqueueDialog(dd9);
							
							final Canvas dd10 = new Canvas(18);
							dd10.setLabel(GameUtil.getText(65669), 1, 0, 0);
							dd10.kind = 0x00005D;
							MapController.enqueueDialog(dd10);
							
							final Canvas dd11 = new Canvas();
							dd11.setLabel(GameUtil.getText(65670), 1, 0, 0);
							dd11.kind = 0x00005B;
							MapController.enqueueDialog(dd11);
							// Code 10 makes handleMessage trim stock type 0 down to 800 when this
							// dialog is handled.
							dd11.code = 10;
							
							final Canvas dd12 = new Canvas();
							dd12.setLabel(GameUtil.getText(65671), 1, 0, 0);
							dd12.kind = 0x000059;
							MapController.enqueueDialog(dd12);
							// Code 20 makes handleMessage move a road unit from region 0 to region
							// 3 when this dialog is handled.
							dd12.code = 20;
							
							final GameEvent ti = new GameEvent(4096, 11, 65557, 4, null);
							EconomyManager.primaryListeners.addElement(ti);
							final GameEvent ft7 = new GameEvent(28672, 10, 65575, 1, new Integer(1));
							EconomyManager.primaryListeners.addElement(ft7);
							EconomyManager.mode = 19;
							
							TutorialScript.setFlagState(4, true);
							TutorialScript.setFlagState(52, true);
							final Canvas advice = new Canvas();
							advice.setLabel(GameUtil.getText(102), 1, 0, 0);
							MapController.enqueueDialog(advice);
							break;
						// Modes 19 and 22 do not change the mode here, so while stock 0 stays
						// above 1000 each later call from such a unit queues these two dialogs
						// again.
						case 19:
							if (EconomyManager.stockOf(0) > 1000)
							{
								final Canvas canvas4b2 = new Canvas();
								canvas4b2.setLabel(GameUtil.getText(65672), 1, 0, 0);
								canvas4b2.kind = 0x00005D;
								MapController.enqueueDialog(canvas4b2);
								
								final Canvas canvas5b2 = new Canvas(32);
								canvas5b2.setLabel(GameUtil.getText(65673), 1, 0, 0);
								canvas5b2.kind = 0x00005B;
								MapController.enqueueDialog(canvas5b2);
							}
							break;
							
						case 22:
							if (EconomyManager.stockOf(0) > 1000)
							{
								final Canvas canvas4b = new Canvas();
								canvas4b.setLabel(GameUtil.getText(65672), 1, 0, 0);
								canvas4b.kind = 0x00005D;
								MapController.enqueueDialog(canvas4b);
								
								final Canvas canvas7 = new Canvas(32);
								canvas7.setLabel(GameUtil.getText(65673), 1, 0, 0);
								canvas7.kind = 0x00005B;
								MapController.enqueueDialog(canvas7);
							}
							break;
					}
				
				// In slot 3, a kind 1, owner 2 unit that reaches region 3 is stopped whatever the
				// mode.
				if (u.kind == 1 && u.owner == 2 && GameState.indexOf(u.map) == 3 && u != null)
					u.stop();
				break;
		}
	}
	
	/**
	 * Sets the opening state of the current slot: it toggles lastTime bits, replaces stocks,
	 * queues the intro dialogs, installs the first listeners and sets EconomyManager.mode. The
	 * starting modes are 1, 10, 15, 18, 24, 27 and 31 for slots 0 to 6. Slot 0 reads
	 * GameState.getHome(), which setupLevel sets.
	 */
	public static void buildPhaseMessages()
	{
		Canvas dlg = null;
		GameEvent evt;
		
		switch (GameState.slot)
		{
			case 0:
				// Slot 0 clears the lastTime bits 55 to 60 that later slots set, so that leftovers
				// from an earlier level cannot carry into the first one.
				TutorialScript.setFlagState(58, false);
				TutorialScript.setFlagState(57, false);
				TutorialScript.setFlagState(60, false);
				TutorialScript.setFlagState(55, false);
				TutorialScript.setFlagState(56, false);
				TutorialScript.setFlagState(59, false);
				
				// stockExtra is declared inside case 0 but is in scope for the later cases of the
				// same switch block; each later case assigns it before using it.
				int stockExtra[] =
				{ 65936, 262444, 131372, 600 };
				EconomyManager.setStocks(stockExtra);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65577), 1, 0, 0);
				dlg.kind = 0x000058;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65578), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65579), 1, 0, 0);
				dlg.kind = 0x00005A;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65580), 1, 0, 0);
				dlg.kind = 0x000058;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65581), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65582), 1, 0, 0);
				dlg.kind = 0x00005A;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas();
				dlg.setLabel(GameUtil.getText(65583), 1, 0, 0);
				dlg.kind = 0x00005B;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas();
				dlg.setLabel(GameUtil.getText(65584), 1, 0, 0);
				dlg.kind = 0x00005B;
				MapController.enqueueDialog(dlg);
				
				// The first listener is added to the primary list after mode 1 is set;
				// advanceStage's slot-0 chain begins from that mode.
				evt = new GameEvent(4096, 28, 65557, 1, null);
				EconomyManager.mode = 1;
				EconomyManager.primaryListeners.addElement(evt);
				
				// Bit 1 enables building type 1 in canUnlock from the start of slot 0.
				TutorialScript.setFlagState(1, true);
				dlg = new Canvas();
				dlg.setTarget(GameState.getHome().getStructure(0, 0));
				dlg.setLabel(GameUtil.getText(71), 1, 0, 0);
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas();
				dlg.setLabel(TutorialScript.lookupText(72), 1, 0, 0);
				MapController.enqueueDialog(dlg);
				break;
			case 1:
				// Later slots repeat a growing set of lastTime bits. Slot 1 enables types 1, 5, 8,
				// 9 and 13; slot 2 adds 2, 3, 6 and 10; slot 3 adds 7, 11 and 14; slot 4 adds 12,
				// 15 and 16; and slots 5 and 6 add 4.
				TutorialScript.setFlagState(58, true);
				TutorialScript.setFlagState(57, true);
				TutorialScript.setFlagState(60, true);
				TutorialScript.setFlagState(55, true);
				TutorialScript.setFlagState(56, false);
				TutorialScript.setFlagState(59, true);
				TutorialScript.setFlagState(1, true);
				TutorialScript.setFlagState(5, true);
				TutorialScript.setFlagState(9, true);
				TutorialScript.setFlagState(13, true);
				TutorialScript.setFlagState(8, true);
				TutorialScript.setFlagState(50, true);
				TutorialScript.setFlagState(49, true);
				TutorialScript.setFlagState(48, true);
				TutorialScript.setFlagState(47, true);
				
				stockExtra = new int[]
				{ 66136, 262444, 1000 };
				EconomyManager.setStocks(stockExtra);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65595), 1, 0, 0);
				dlg.kind = 0x000058;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65596), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65597), 1, 0, 0);
				dlg.kind = 0x000058;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65598), 1, 0, 0);
				dlg.kind = 0x00005A;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65599), 1, 0, 0);
				dlg.kind = 0x000058;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas();
				dlg.setLabel(GameUtil.getText(65600), 1, 0, 0);
				dlg.kind = 0x00005B;
				MapController.enqueueDialog(dlg);
				
				// Slot 1 installs one primary listener plus one that goes to the primary list and
				// five to the secondary list, then sets mode 10, the first case of advanceStage's
				// shared switch.
				evt = new GameEvent(24576, 10, 65559, 1, null);
				EconomyManager.primaryListeners.addElement(evt);
				final GameEvent ev1 = new GameEvent(4096, 26, 65557, 6, null);
				EconomyManager.primaryListeners.addElement(ev1);
				final GameEvent ev2 = new GameEvent(4096, 22, 65557, 5, null);
				EconomyManager.secondaryListeners.addElement(ev2);
				final GameEvent ev3 = new GameEvent(4096, 18, 65557, 8, null);
				EconomyManager.secondaryListeners.addElement(ev3);
				final GameEvent ev4 = new GameEvent(4096, 15, 65557, 9, null);
				EconomyManager.secondaryListeners.addElement(ev4);
				final GameEvent ev5 = new GameEvent(4096, 14, 65557, 13, null);
				EconomyManager.secondaryListeners.addElement(ev5);
				final GameEvent ev6 = new GameEvent(4096, 19, 65557, 17, null);
				EconomyManager.secondaryListeners.addElement(ev6);
				
				EconomyManager.mode = 10;
				TutorialScript.setFlagState(6, true);
				dlg = new Canvas();
				dlg.setLabel(GameUtil.getText(91), 1, 0, 0);
				MapController.enqueueDialog(dlg);
				break;
			case 2:
				TutorialScript.setFlagState(58, true);
				TutorialScript.setFlagState(57, true);
				TutorialScript.setFlagState(60, true);
				TutorialScript.setFlagState(55, true);
				TutorialScript.setFlagState(56, false);
				TutorialScript.setFlagState(59, true);
				TutorialScript.setFlagState(1, true);
				TutorialScript.setFlagState(5, true);
				TutorialScript.setFlagState(9, true);
				TutorialScript.setFlagState(13, true);
				TutorialScript.setFlagState(8, true);
				TutorialScript.setFlagState(6, true);
				TutorialScript.setFlagState(3, true);
				TutorialScript.setFlagState(2, true);
				TutorialScript.setFlagState(10, true);
				TutorialScript.setFlagState(53, true);
				TutorialScript.setFlagState(50, true);
				TutorialScript.setFlagState(49, true);
				TutorialScript.setFlagState(48, true);
				TutorialScript.setFlagState(47, true);
				
				stockExtra = new int[]
				{ 66036, 262444, 1000 };
				EconomyManager.setStocks(stockExtra);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65605), 1, 0, 0);
				dlg.kind = 0x000058;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65606), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65607), 1, 0, 0);
				dlg.kind = 0x000058;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65608), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65609), 1, 0, 0);
				dlg.kind = 0x000058;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65610), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65611), 1, 0, 0);
				dlg.kind = 0x00005A;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65612), 1, 0, 0);
				dlg.kind = 0x000058;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65613), 1, 0, 0);
				dlg.kind = 0x00005A;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65614), 1, 0, 0);
				dlg.kind = 0x000058;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65615), 1, 0, 0);
				dlg.kind = 0x00005A;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65616), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65617), 1, 0, 0);
				dlg.kind = 0x00005A;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65618), 1, 0, 0);
				dlg.kind = 0x000058;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65619), 1, 0, 0);
				dlg.kind = 0x00005A;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65620), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas();
				dlg.setLabel(GameUtil.getText(65621), 1, 0, 0);
				dlg.kind = 0x00005B;
				MapController.enqueueDialog(dlg);
				
				// Slot 2 starts at mode 15 with one primary listener; advanceStage handles modes
				// 15 to 17 for this slot.
				evt = new GameEvent(24576, 10, 65559, 2, null);
				EconomyManager.mode = 15;
				EconomyManager.primaryListeners.addElement(evt);
				break;
			case 3:
				TutorialScript.setFlagState(58, true);
				TutorialScript.setFlagState(57, true);
				TutorialScript.setFlagState(60, true);
				TutorialScript.setFlagState(55, true);
				TutorialScript.setFlagState(56, false);
				TutorialScript.setFlagState(59, true);
				TutorialScript.setFlagState(1, true);
				TutorialScript.setFlagState(5, true);
				TutorialScript.setFlagState(9, true);
				TutorialScript.setFlagState(13, true);
				TutorialScript.setFlagState(8, true);
				TutorialScript.setFlagState(6, true);
				TutorialScript.setFlagState(3, true);
				TutorialScript.setFlagState(2, true);
				TutorialScript.setFlagState(10, true);
				TutorialScript.setFlagState(14, true);
				TutorialScript.setFlagState(11, true);
				TutorialScript.setFlagState(7, true);
				TutorialScript.setFlagState(53, true);
				TutorialScript.setFlagState(50, true);
				TutorialScript.setFlagState(49, true);
				TutorialScript.setFlagState(48, true);
				TutorialScript.setFlagState(51, true);
				TutorialScript.setFlagState(47, true);
				
				stockExtra = new int[]
				{ 66136, 262444, 1000 };
				EconomyManager.setStocks(stockExtra);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65645), 1, 0, 0);
				dlg.kind = 0x000058;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65646), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65647), 1, 0, 0);
				dlg.kind = 0x000058;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65648), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65649), 1, 0, 0);
				dlg.kind = 0x000058;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65650), 1, 0, 0);
				dlg.kind = 0x00005A;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65651), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65652), 1, 0, 0);
				dlg.kind = 0x000058;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas();
				dlg.setLabel(GameUtil.getText(65653), 1, 0, 0);
				dlg.kind = 0x00005B;
				MapController.enqueueDialog(dlg);
				
				// Slot 3 starts at mode 18; checkProgress and advanceStage both treat mode 18 as
				// the first step of this slot.
				evt = new GameEvent(16384, 267, 65572, 6000, null);
				EconomyManager.mode = 18;
				EconomyManager.primaryListeners.addElement(evt);
				break;
			case 4:
				TutorialScript.setFlagState(58, true);
				TutorialScript.setFlagState(57, true);
				TutorialScript.setFlagState(60, true);
				TutorialScript.setFlagState(55, true);
				TutorialScript.setFlagState(56, false);
				TutorialScript.setFlagState(59, true);
				TutorialScript.setFlagState(1, true);
				TutorialScript.setFlagState(5, true);
				TutorialScript.setFlagState(9, true);
				TutorialScript.setFlagState(13, true);
				TutorialScript.setFlagState(8, true);
				TutorialScript.setFlagState(6, true);
				TutorialScript.setFlagState(3, true);
				TutorialScript.setFlagState(2, true);
				TutorialScript.setFlagState(10, true);
				TutorialScript.setFlagState(14, true);
				TutorialScript.setFlagState(11, true);
				TutorialScript.setFlagState(7, true);
				TutorialScript.setFlagState(12, true);
				TutorialScript.setFlagState(15, true);
				TutorialScript.setFlagState(16, true);
				TutorialScript.setFlagState(53, true);
				TutorialScript.setFlagState(52, true);
				TutorialScript.setFlagState(51, true);
				TutorialScript.setFlagState(50, true);
				TutorialScript.setFlagState(49, true);
				TutorialScript.setFlagState(48, true);
				TutorialScript.setFlagState(47, true);
				
				stockExtra = new int[]
				{ 66136, 262444, 1000 };
				EconomyManager.setStocks(stockExtra);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65685), 1, 0, 0);
				dlg.kind = 0x000058;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65686), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65687), 1, 0, 0);
				dlg.kind = 0x000058;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65688), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65689), 1, 0, 0);
				dlg.kind = 0x000058;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65690), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65691), 1, 0, 0);
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas();
				dlg.setLabel(GameUtil.getText(65692), 1, 0, 0);
				dlg.kind = 0x00005C;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas();
				dlg.setLabel(GameUtil.getText(65693), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas();
				dlg.setLabel(GameUtil.getText(65694), 1, 0, 0);
				dlg.kind = 0x00005C;
				MapController.enqueueDialog(dlg);
				
				dlg = new Canvas();
				dlg.setLabel(GameUtil.getText(65695), 1, 0, 0);
				dlg.kind = 0x00005B;
				MapController.enqueueDialog(dlg);
				
				// Slot 4 sets mode 24 between the two primary listeners and adds secondary
				// listeners on regions 1 and 2; applyAction's slot 4 cases take it on to 25 and
				// 26.
				evt = new GameEvent(16384, 267, 65572, 20000, null);
				EconomyManager.primaryListeners.addElement(evt);
				EconomyManager.mode = 24;
				
				evt = new GameEvent(24576, 10, 65559, 5, null);
				EconomyManager.primaryListeners.addElement(evt);
				
				evt = new GameEvent(24576, 65560, GameState.getRegion(1), 1);
				EconomyManager.secondaryListeners.addElement(evt);
				final GameEvent ev7 = new GameEvent(24576, 65560, GameState.getRegion(2), 1);
				EconomyManager.secondaryListeners.addElement(ev7);
				break;
			case 5:
				TutorialScript.setFlagState(58, true);
				TutorialScript.setFlagState(57, true);
				TutorialScript.setFlagState(60, true);
				TutorialScript.setFlagState(55, true);
				TutorialScript.setFlagState(56, false);
				TutorialScript.setFlagState(59, true);
				TutorialScript.setFlagState(1, true);
				TutorialScript.setFlagState(5, true);
				TutorialScript.setFlagState(9, true);
				TutorialScript.setFlagState(13, true);
				TutorialScript.setFlagState(8, true);
				TutorialScript.setFlagState(6, true);
				TutorialScript.setFlagState(3, true);
				TutorialScript.setFlagState(2, true);
				TutorialScript.setFlagState(10, true);
				TutorialScript.setFlagState(14, true);
				TutorialScript.setFlagState(11, true);
				TutorialScript.setFlagState(7, true);
				TutorialScript.setFlagState(12, true);
				TutorialScript.setFlagState(15, true);
				TutorialScript.setFlagState(16, true);
				TutorialScript.setFlagState(4, true);
				TutorialScript.setFlagState(53, true);
				TutorialScript.setFlagState(52, true);
				TutorialScript.setFlagState(50, true);
				TutorialScript.setFlagState(49, true);
				TutorialScript.setFlagState(48, true);
				TutorialScript.setFlagState(51, true);
				TutorialScript.setFlagState(47, true);
				
				stockExtra = new int[]
				{ 66536, 262444, 1500 };
				EconomyManager.setStocks(stockExtra);
				
				// Slot 5 reconfigures the economy with fixed arguments before any dialog is
				// queued, then starts at mode 27.
				EconomyManager.reset(10, 10, 40, 4, 6, 1, 30);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65699), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65700), 1, 0, 0);
				dlg.kind = 0x00005E;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65701), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65702), 1, 0, 0);
				dlg.kind = 0x00005E;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65703), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65704), 1, 0, 0);
				dlg.kind = 0x00005E;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65705), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(17);
				dlg.setLabel(GameUtil.getText(65706), 1, 0, 0);
				MapController.enqueueDialog(dlg);
				dlg = new Canvas();
				dlg.setLabel(GameUtil.getText(65707), 1, 0, 0);
				dlg.kind = 0x00005B;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas();
				dlg.setLabel(GameUtil.getText(65708), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas();
				dlg.setLabel(GameUtil.getText(65709), 1, 0, 0);
				dlg.kind = 0x00005B;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas();
				dlg.setLabel(GameUtil.getText(65710), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				
				evt = new GameEvent(16384, 270, 65564, 377680, null);
				EconomyManager.primaryListeners.addElement(evt);
				EconomyManager.mode = 27;
				
				evt = new GameEvent(24576, 10, 65559, 2, null);
				EconomyManager.secondaryListeners.addElement(evt);
				final GameEvent ti9 = new GameEvent(40960, 65568, GameState.getRegion(1), 0);
				EconomyManager.secondaryListeners.addElement(ti9);
				break;
			case 6:
				TutorialScript.setFlagState(58, true);
				TutorialScript.setFlagState(57, true);
				TutorialScript.setFlagState(60, true);
				TutorialScript.setFlagState(55, true);
				TutorialScript.setFlagState(56, false);
				TutorialScript.setFlagState(59, true);
				TutorialScript.setFlagState(1, true);
				TutorialScript.setFlagState(5, true);
				TutorialScript.setFlagState(9, true);
				TutorialScript.setFlagState(13, true);
				TutorialScript.setFlagState(8, true);
				TutorialScript.setFlagState(6, true);
				TutorialScript.setFlagState(3, true);
				TutorialScript.setFlagState(2, true);
				TutorialScript.setFlagState(10, true);
				TutorialScript.setFlagState(14, true);
				TutorialScript.setFlagState(11, true);
				TutorialScript.setFlagState(7, true);
				TutorialScript.setFlagState(12, true);
				TutorialScript.setFlagState(15, true);
				TutorialScript.setFlagState(16, true);
				TutorialScript.setFlagState(4, true);
				TutorialScript.setFlagState(53, true);
				TutorialScript.setFlagState(52, true);
				TutorialScript.setFlagState(50, true);
				TutorialScript.setFlagState(49, true);
				TutorialScript.setFlagState(48, true);
				TutorialScript.setFlagState(51, true);
				TutorialScript.setFlagState(47, true);
				
				stockExtra = new int[]
				{ 66536, 262444, 131372, 2000 };
				EconomyManager.setStocks(stockExtra);
				
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65716), 1, 0, 0);
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65717), 1, 0, 0);
				dlg.kind = 0x00005C;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65718), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65719), 1, 0, 0);
				dlg.kind = 0x00005E;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65720), 1, 0, 0);
				dlg.kind = 0x00005C;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65721), 1, 0, 0);
				dlg.kind = 0x00005E;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65722), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65723), 1, 0, 0);
				dlg.kind = 0x00005E;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(18);
				dlg.setLabel(GameUtil.getText(65724), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(1);
				dlg.setLabel(GameUtil.getText(65725), 1, 0, 0);
				dlg.kind = 0x00005B;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(1);
				dlg.setLabel(GameUtil.getText(65726), 1, 0, 0);
				dlg.kind = 0x000059;
				MapController.enqueueDialog(dlg);
				dlg = new Canvas(1);
				dlg.setLabel(GameUtil.getText(65727), 1, 0, 0);
				dlg.kind = 0x00005B;
				MapController.enqueueDialog(dlg);
				
				// Slot 6 starts at mode 31 with one primary listener and three secondary ones;
				// applyAction moves it to 32 and 33.
				evt = new GameEvent(16384, 270, 65563, 377680, null);
				EconomyManager.primaryListeners.addElement(evt);
				EconomyManager.mode = 31;
				
				evt = new GameEvent(45056, 10, 65576, 15, null);
				EconomyManager.secondaryListeners.addElement(evt);
				evt = new GameEvent(24576, 10, 65559, 3, null);
				EconomyManager.secondaryListeners.addElement(evt);
				final GameEvent ti10 = new GameEvent(24576, 65560, GameState.getRegion(1), 1);
				EconomyManager.secondaryListeners.addElement(ti10);
				break;
		}
		
		// Slot -1 matches none of the cases above and only clears bits 54, 56 and 17 to 19, so a
		// generated map starts without those unlocks.
		if (GameState.slot == -1)
		{
			TutorialScript.setFlagState(56, false);
			TutorialScript.setFlagState(54, false);
			TutorialScript.setFlagState(17, false);
			TutorialScript.setFlagState(18, false);
			TutorialScript.setFlagState(19, false);
		}
	}
	
	/**
	 * Runs one scripted step for the current slot and mode. Typically it clears the primary
	 * listeners, queues dialogs, adds the next listener and moves EconomyManager.mode on by one. A
	 * step that queues a dialog with code Integer.MAX_VALUE ends the level when that dialog
	 * finishes, through handleMessageEnd.
	 */
	public static void advanceStage()
	{
		// slots 0 and 1 fall through to the shared step switch below; the others skip it
		stages:
		{
			switch (GameState.slot)
			{
				case 0:
					// Slot 0 walks modes 1 to 9 in order. Each step points a dialog at a home
					// structure, sets the lastTime bits for the next building type, and installs
					// the listener that leads to the next mode.
					switch (EconomyManager.mode)
					{
						case 1:
							HG.setMode(1);
							EconomyManager.primaryListeners.removeAllElements();
							final Canvas canvas = new Canvas();
							canvas.setTarget(GameState.getHome().getStructure(1, 0));
							canvas.setLabel(GameUtil.getText(65585), 1, 0, 0);
							canvas.kind = 0x00005B;
							MapController.enqueueDialog(canvas);
							
							final GameEvent ft = new GameEvent(12288, 10, 65571, 0, null);
							EconomyManager.primaryListeners.addElement(ft);
							EconomyManager.mode = 2;
							TutorialScript.setFlagState(58, true);
							TutorialScript.setFlagState(60, true);
							
							final Canvas dd2 = new Canvas();
							dd2.setLabel(TutorialScript.lookupText(76), 1, 0, 0);
							MapController.enqueueDialog(dd2);
							break;
						case 2:
							EconomyManager.primaryListeners.removeAllElements();
							final Canvas canvas2 = new Canvas();
							canvas2.setTarget(GameState.getHome().getStructure(1, 0));
							canvas2.setLabel(GameUtil.getText(65586), 1, 0, 0);
							canvas2.kind = 0x00005B;
							MapController.enqueueDialog(canvas2);
							
							final GameEvent fs2 = new GameEvent(4096, 22, 65557, 5, null);
							EconomyManager.primaryListeners.addElement(fs2);
							final GameEvent ft2 = new GameEvent(32768, 273, 65573, 65636, null);
							EconomyManager.mode = 3;
							EconomyManager.primaryListeners.addElement(ft2);
							TutorialScript.setFlagState(5, true);
							
							final Canvas dd3 = new Canvas();
							dd3.setLabel(TutorialScript.lookupText(79), 1, 0, 0);
							MapController.enqueueDialog(dd3);
							TutorialScript.setFlagState(49, true);
							
							final Canvas dd4 = new Canvas();
							dd4.setLabel(GameUtil.getText(81), 1, 0, 0);
							MapController.enqueueDialog(dd4);
							break;
							
						case 3:
							EconomyManager.primaryListeners.removeAllElements();
							final Canvas canvas3 = new Canvas();
							canvas3.setTarget(GameState.getHome().getStructure(5, 0));
							canvas3.setLabel(GameUtil.getText(65587), 1, 0, 0);
							canvas3.kind = 0x00005B;
							MapController.enqueueDialog(canvas3);
							
							final GameEvent fs3 = new GameEvent(4096, 18, 65557, 8, null);
							EconomyManager.primaryListeners.addElement(fs3);
							final GameEvent ft3 = new GameEvent(32768, 265, 65573, 262244, null);
							EconomyManager.mode = 4;
							EconomyManager.primaryListeners.addElement(ft3);
							TutorialScript.setFlagState(8, true);
							
							final Canvas dd5 = new Canvas();
							dd5.setLabel(GameUtil.getText(82), 1, 0, 0);
							MapController.enqueueDialog(dd5);
							break;
						case 4:
							EconomyManager.primaryListeners.removeAllElements();
							final Canvas canvas4 = new Canvas();
							canvas4.setTarget(GameState.getHome().getStructure(8, 0));
							canvas4.setLabel(GameUtil.getText(65588), 1, 0, 0);
							canvas4.kind = 0x00005B;
							MapController.enqueueDialog(canvas4);
							
							final GameEvent ft4 = new GameEvent(32768, 267, 65565, 20, null);
							EconomyManager.mode = 5;
							EconomyManager.primaryListeners.addElement(ft4);
							TutorialScript.setFlagState(55, true);
							
							final Canvas dd6 = new Canvas();
							dd6.setLabel(GameUtil.getText(85), 1, 0, 0);
							MapController.enqueueDialog(dd6);
							break;
						case 5:
							EconomyManager.primaryListeners.removeAllElements();
							final Canvas canvas5 = new Canvas();
							canvas5.setLabel(GameUtil.getText(65589), 1, 0, 0);
							canvas5.kind = 0x00005B;
							MapController.enqueueDialog(canvas5);
							
							final GameEvent fs5 = new GameEvent(4096, 15, 65557, 9, null);
							EconomyManager.primaryListeners.addElement(fs5);
							final GameEvent ft5 = new GameEvent(32768, 270, 65573, 327780, null);
							EconomyManager.mode = 6;
							EconomyManager.primaryListeners.addElement(ft5);
							TutorialScript.setFlagState(9, true);
							TutorialScript.setFlagState(48, true);
							break;
						case 6:
							EconomyManager.primaryListeners.removeAllElements();
							final Canvas canvas6 = new Canvas();
							canvas6.setTarget(GameState.getHome().getStructure(9, 0));
							canvas6.setLabel(GameUtil.getText(65590), 1, 0, 0);
							canvas6.kind = 0x00005B;
							MapController.enqueueDialog(canvas6);
							
							final Canvas vc2 = new Canvas();
							vc2.setTarget(GameState.getHome().getStructure(1, 0));
							vc2.setLabel(GameUtil.getText(65591), 1, 0, 0);
							vc2.kind = 0x00005B;
							MapController.enqueueDialog(vc2);
							
							final GameEvent fs6 = new GameEvent(4096, 14, 65557, 13, null);
							EconomyManager.primaryListeners.addElement(fs6);
							final GameEvent ft6 = new GameEvent(20480, 10, 65569, 40, new Integer(1));
							EconomyManager.primaryListeners.addElement(ft6);
							EconomyManager.mode = 7;
							TutorialScript.setFlagState(13, true);
							
							final Canvas dd7 = new Canvas();
							dd7.setLabel(GameUtil.getText(87), 1, 0, 0);
							MapController.enqueueDialog(dd7);
							
							final Canvas dd8 = new Canvas();
							dd8.setLabel(GameUtil.getText(88), 1, 0, 0);
							MapController.enqueueDialog(dd8);
							break;
						case 7:
							EconomyManager.primaryListeners.removeAllElements();
							final Canvas canvas7 = new Canvas();
							canvas7.setLabel(GameUtil.getText(65592), 1, 0, 0);
							canvas7.kind = 0x00005B;
							MapController.enqueueDialog(canvas7);
							
							final GameEvent fs7 = new GameEvent(4096, 19, 65557, 17, null);
							EconomyManager.primaryListeners.addElement(fs7);
							EconomyManager.mode = 8;
							TutorialScript.setFlagState(17, true);
							TutorialScript.setFlagState(47, true);
							
							final Canvas dd9 = new Canvas();
							dd9.setLabel(GameUtil.getText(97), 1, 0, 0);
							MapController.enqueueDialog(dd9);
							break;
						case 8:
							EconomyManager.primaryListeners.removeAllElements();
							final Canvas canvas8 = new Canvas();
							canvas8.setLabel(GameUtil.getText(65593), 1, 0, 0);
							canvas8.kind = 0x00005B;
							MapController.enqueueDialog(canvas8);
							
							final GameEvent ev3 = new GameEvent(24576, 10, 65559, 1, null);
							EconomyManager.mode = 9;
							EconomyManager.primaryListeners.addElement(ev3);
							
							final Canvas vc8b = new Canvas();
							vc8b.setLabel(GameUtil.getText(90), 1, 0, 0);
							MapController.enqueueDialog(vc8b);
							break;
						case 9:
							EconomyManager.primaryListeners.removeAllElements();
							final Canvas vc = new Canvas();
							vc.setLabel(GameUtil.getText(65594), 1, 0, 0);
							vc.kind = 0x00005B;
							MapController.enqueueDialog(vc);
							// Mode 9 ends slot 0: the mode is not advanced, and the MAX_VALUE code
							// makes handleMessageEnd call GameState.leave(true).
							vc.code = Integer.MAX_VALUE;
							break;
					}
					// This is a plain break out of the inner switch, so slot 0 goes on to the
					// shared mode switch, which sees the mode as just updated. A slot-0 step
					// leaves the mode between 2 and 9, which none of the shared cases match.
					break;
				case 1:
					// Slot 1 has no steps of its own; its modes 10 to 14 are handled by the shared
					// switch below.
					break;
				case 2:
					switch (EconomyManager.mode)
					{
						case 15:
							EconomyManager.primaryListeners.removeAllElements();
							EconomyManager.secondaryListeners.removeAllElements();
							final Canvas canvas = new Canvas();
							canvas.setLabel(GameUtil.getText(65622), 1, 0, 0);
							canvas.kind = 0x00005B;
							MapController.enqueueDialog(canvas);
							
							final Canvas canvas2 = new Canvas();
							canvas2.setLabel(GameUtil.getText(65623), 1, 0, 0);
							canvas2.kind = 0x000059;
							MapController.enqueueDialog(canvas2);
							
							final Canvas canvas2b2 = new Canvas(16);
							canvas2b2.setLabel(GameUtil.getText(65624), 1, 0, 0);
							MapController.enqueueDialog(canvas2b2);
							
							final Canvas dd = new Canvas(18);
							dd.setLabel(GameUtil.getText(65625), 1, 0, 0);
							dd.kind = 0x00005E;
							MapController.enqueueDialog(dd);
							
							final Canvas dd2 = new Canvas(18);
							dd2.setLabel(GameUtil.getText(65626), 1, 0, 0);
							dd2.kind = 0x000059;
							MapController.enqueueDialog(dd2);
							
							final Canvas dd3 = new Canvas(18);
							dd3.setLabel(GameUtil.getText(65627), 1, 0, 0);
							dd3.kind = 0x00005E;
							MapController.enqueueDialog(dd3);
							
							final Canvas dd4 = new Canvas(18);
							dd4.setLabel(GameUtil.getText(65628), 1, 0, 0);
							dd4.kind = 0x000059;
							MapController.enqueueDialog(dd4);
							
							final Canvas dd5 = new Canvas(18);
							dd5.setLabel(GameUtil.getText(65629), 1, 0, 0);
							dd5.kind = 0x00005E;
							MapController.enqueueDialog(dd5);
							
							final Canvas canvas3 = new Canvas();
							canvas3.setLabel(GameUtil.getText(65630), 1, 0, 0);
							canvas3.kind = 0x00005B;
							MapController.enqueueDialog(canvas3);
							
							final Canvas canvas4 = new Canvas();
							canvas4.setLabel(GameUtil.getText(65631), 1, 0, 0);
							canvas4.kind = 0x000059;
							MapController.enqueueDialog(canvas4);
							
							final Canvas canvas5 = new Canvas();
							canvas5.setLabel(GameUtil.getText(65632), 1, 0, 0);
							canvas5.kind = 0x00005B;
							MapController.enqueueDialog(canvas5);
							
							GameEvent evt = new GameEvent(16384, 267, 65572, 2000, null);
							EconomyManager.primaryListeners.addElement(evt);
							final GameEvent evft = new GameEvent(20480, 10, 65569, 100, new Integer(2));
							EconomyManager.primaryListeners.addElement(evft);
							EconomyManager.mode = 16;
							
							evt = new GameEvent(4096, 34, 65557, 3, null);
							EconomyManager.secondaryListeners.addElement(evt);
							final GameEvent evt2 = new GameEvent(4096, 36, 65557, 14, null);
							EconomyManager.secondaryListeners.addElement(evt2);
							final GameEvent evt3 = new GameEvent(40960, 65568, GameState.getRegion(1), 0);
							EconomyManager.secondaryListeners.addElement(evt3);
							final GameEvent evt4 = new GameEvent(4096, 24, 65557, 7, null);
							EconomyManager.secondaryListeners.addElement(evt4);
							final GameEvent evt5 = new GameEvent(4096, 27, 65557, 18, null);
							EconomyManager.secondaryListeners.addElement(evt5);
							
							TutorialScript.setFlagState(14, true);
							TutorialScript.setFlagState(7, true);
							
							final Canvas dd6 = new Canvas();
							dd6.setLabel(GameUtil.getText(99), 1, 0, 0);
							MapController.enqueueDialog(dd6);
							break;
						case 16:
							EconomyManager.primaryListeners.removeAllElements();
							EconomyManager.secondaryListeners.removeAllElements();
							
							// Mode 16 takes 2000 from stock through removeFromStock before the
							// next dialog batch is queued.
							EconomyManager.removeFromStock(2000);
							
							final Canvas canvas6 = new Canvas();
							canvas6.setLabel(GameUtil.getText(65633), 1, 0, 0);
							canvas6.kind = 0x00005B;
							MapController.enqueueDialog(canvas6);
							
							final Canvas canvas7 = new Canvas(16);
							canvas7.setLabel(GameUtil.getText(65634), 1, 0, 0);
							canvas7.kind = 0x000059;
							MapController.enqueueDialog(canvas7);
							
							final Canvas dd7 = new Canvas(16);
							dd7.setLabel(GameUtil.getText(65635), 1, 0, 0);
							dd7.kind = 0x00005B;
							MapController.enqueueDialog(dd7);
							
							final Canvas dd8 = new Canvas(2);
							dd8.setLabel(GameUtil.getText(65636), 1, 0, 0);
							dd8.kind = 0x00005E;
							MapController.enqueueDialog(dd8);
							
							final Canvas dd9 = new Canvas(18);
							dd9.setLabel(GameUtil.getText(65637), 1, 0, 0);
							dd9.kind = 0x000059;
							MapController.enqueueDialog(dd9);
							
							final Canvas dd10 = new Canvas(18);
							dd10.setLabel(GameUtil.getText(65638), 1, 0, 0);
							dd10.kind = 0x00005E;
							MapController.enqueueDialog(dd10);
							
							final Canvas dd11 = new Canvas(18);
							dd11.setLabel(GameUtil.getText(65639), 1, 0, 0);
							dd11.kind = 0x000059;
							MapController.enqueueDialog(dd11);
							
							final Canvas dd12 = new Canvas(18);
							dd12.setLabel(GameUtil.getText(65640), 1, 0, 0);
							dd12.kind = 0x00005E;
							MapController.enqueueDialog(dd12);
							
							final Canvas canvas8 = new Canvas();
							canvas8.setLabel(GameUtil.getText(65641), 1, 0, 0);
							canvas8.kind = 0x00005B;
							MapController.enqueueDialog(canvas8);
							
							final Canvas canvas9 = new Canvas();
							canvas9.setLabel(GameUtil.getText(65642), 1, 0, 0);
							canvas9.kind = 0x000059;
							MapController.enqueueDialog(canvas9);
							
							final Canvas canvas10 = new Canvas();
							canvas10.setLabel(GameUtil.getText(65643), 1, 0, 0);
							canvas10.kind = 0x00005B;
							MapController.enqueueDialog(canvas10);
							
							evt = new GameEvent(32768, 271, 65573, 458852, null);
							EconomyManager.primaryListeners.addElement(evt);
							
							evt = new GameEvent(4096, 24, 65557, 7, null);
							EconomyManager.secondaryListeners.addElement(evt);
							
							final GameEvent evt2b2 = new GameEvent(4096, 35, 65557, 11, null);
							EconomyManager.primaryListeners.addElement(evt2b2);
							
							final GameEvent evt3b2 = new GameEvent(40960, 65568, GameState.getRegion(2), 0);
							EconomyManager.primaryListeners.addElement(evt3b2);
							EconomyManager.mode = 17;
							
							// Region 2 is marked complete and its flags are set to 182, the same
							// value setupLevel gives it for slot 2.
							GameState.getRegion(2).complete = true;
							GameState.getRegion(2).flags = 182;
							TutorialScript.setFlagState(11, true);
							break;
						case 17:
							EconomyManager.primaryListeners.removeAllElements();
							final Canvas canvas2b3 = new Canvas();
							canvas2b3.setLabel(GameUtil.getText(65644), 1, 0, 0);
							canvas2b3.kind = 0x00005B;
							MapController.enqueueDialog(canvas2b3);
							canvas2b3.code = Integer.MAX_VALUE;
							break;
					}
					// Labelled break: slots 2 to 6 and default leave the whole block, so the
					// shared mode switch is reached only from slots 0 and 1.
					break stages;
				case 3:
					switch (EconomyManager.mode)
					{
						case 18:
							EconomyManager.primaryListeners.removeAllElements();
							final Canvas canvas = new Canvas();
							canvas.region = GameState.getRegion(0);
							canvas.setTarget(GameState.getRegion(0).getStructure(0, 0));
							MapController.enqueueDialog(canvas);
							
							// Mode 18 spawns a kind 1, owner 2 unit and sends it to region 0
							// without changing the mode; checkProgress then advances to 19 when
							// such a unit is on region 0.
							new Unit((byte) 1, (byte) 2).moveTo(GameState.getRegion(0));
							break;
						case 19:
							EconomyManager.primaryListeners.removeAllElements();
							final Canvas canvas2 = new Canvas();
							canvas2.setLabel(GameUtil.getText(65682), 1, 0, 0);
							canvas2.kind = 0x000059;
							MapController.enqueueDialog(canvas2);
							
							final GameEvent ev = new GameEvent(16384, 270, 65567, 377680, null);
							EconomyManager.primaryListeners.addElement(ev);
							// Mode 19 moves to 22 and installs two primary listeners. Mode 22 is
							// also one of the states where checkProgress repeats its stock
							// dialogs.
							EconomyManager.mode = 22;
							
							final GameEvent fc = new GameEvent(16384, 267, 65572, 6000, null);
							EconomyManager.primaryListeners.addElement(fc);
							break;
						case 20:
							EconomyManager.primaryListeners.removeAllElements();
							final Canvas canvas3 = new Canvas();
							canvas3.setLabel(GameUtil.getText(65683), 1, 0, 0);
							canvas3.kind = 0x00005D;
							MapController.enqueueDialog(canvas3);
							
							final Canvas canvas4 = new Canvas();
							canvas4.setLabel(GameUtil.getText(65684), 1, 0, 0);
							canvas4.kind = 0x00005B;
							MapController.enqueueDialog(canvas4);
							canvas4.code = Integer.MAX_VALUE;
							break;
						// Modes 22 and 23 share the closing dialogs with mode 20 and end slot 3
						// through the MAX_VALUE code.
						case 22:
						case 23:
							EconomyManager.primaryListeners.removeAllElements();
							final Canvas vc = new Canvas();
							vc.setLabel(GameUtil.getText(65683), 1, 0, 0);
							vc.kind = 0x00005D;
							MapController.enqueueDialog(vc);
							
							final Canvas vc3 = new Canvas();
							vc3.setLabel(GameUtil.getText(65684), 1, 0, 0);
							vc3.kind = 0x00005B;
							MapController.enqueueDialog(vc3);
							vc3.code = Integer.MAX_VALUE;
							break;
					}
					break stages;
					
				case 4:
					switch (EconomyManager.mode)
					{
						case 26:
							EconomyManager.primaryListeners.removeAllElements();
							final Canvas canvas = new Canvas();
							canvas.setLabel(GameUtil.getText(65697), 1, 0, 0);
							canvas.kind = 0x00005B;
							MapController.enqueueDialog(canvas);
							
							final Canvas vc = new Canvas();
							vc.setLabel(GameUtil.getText(65698), 1, 0, 0);
							MapController.enqueueDialog(vc);
							vc.code = Integer.MAX_VALUE;
							break;
					}
					break stages;
				case 5:
					switch (EconomyManager.mode)
					{
						case 30:
							EconomyManager.primaryListeners.removeAllElements();
							final Canvas canvas = new Canvas();
							canvas.setLabel(GameUtil.getText(65712), 1, 0, 0);
							canvas.kind = 0x00005C;
							MapController.enqueueDialog(canvas);
							
							final Canvas dd2 = new Canvas();
							dd2.setLabel(GameUtil.getText(65713), 1, 0, 0);
							dd2.kind = 0x000059;
							MapController.enqueueDialog(dd2);
							
							final Canvas dd3 = new Canvas();
							dd3.setLabel(GameUtil.getText(65714), 1, 0, 0);
							dd3.kind = 0x00005C;
							MapController.enqueueDialog(dd3);
							
							final Canvas dd4 = new Canvas();
							dd4.setLabel(GameUtil.getText(65715), 1, 0, 0);
							dd4.kind = 0x000059;
							MapController.enqueueDialog(dd4);
							
							dd4.code = Integer.MAX_VALUE;
							break;
					}
					break stages;
					
				case 6:
					switch (EconomyManager.mode)
					{
						case 34:
							EconomyManager.primaryListeners.removeAllElements();
							
							final Canvas dc = new Canvas();
							dc.setLabel(GameUtil.getText(65732), 1, 0, 0);
							dc.kind = 0x00005A;
							MapController.enqueueDialog(dc);
							
							final Canvas dc2 = new Canvas();
							dc2.setLabel(GameUtil.getText(65733), 1, 0, 0);
							dc2.kind = 0x000059;
							MapController.enqueueDialog(dc2);
							
							final Canvas dc3 = new Canvas(2);
							dc3.setLabel(GameUtil.getText(65734), 1, 0, 0);
							dc3.kind = 0x000059;
							MapController.enqueueDialog(dc3);
							
							final Canvas dc4 = new Canvas(2);
							dc4.setLabel(GameUtil.getText(65735), 1, 0, 0);
							dc4.kind = 0x000058;
							MapController.enqueueDialog(dc4);
							
							final Canvas dc5 = new Canvas(2);
							dc5.setLabel(GameUtil.getText(65736), 1, 0, 0);
							dc5.kind = 0x00005A;
							MapController.enqueueDialog(dc5);
							
							final Canvas dc6 = new Canvas(2);
							dc6.setLabel(GameUtil.getText(65737), 1, 0, 0);
							dc6.kind = 0x000058;
							MapController.enqueueDialog(dc6);
							
							final Canvas dc6b = new Canvas(2);
							dc6b.setLabel(GameUtil.getText(65738), 1, 0, 0);
							dc6b.kind = 0x000059;
							MapController.enqueueDialog(dc6b);
							
							final Canvas dc6c = new Canvas(2);
							dc6c.setLabel(GameUtil.getText(65739), 1, 0, 0);
							dc6c.kind = 0x00005C;
							MapController.enqueueDialog(dc6c);
							
							final Canvas dc6e = new Canvas(2);
							dc6e.setLabel(GameUtil.getText(65740), 1, 0, 0);
							dc6e.kind = 0x000058;
							MapController.enqueueDialog(dc6e);
							
							final Canvas dc6f = new Canvas(2);
							dc6f.setLabel(GameUtil.getText(65741), 1, 0, 0);
							dc6f.kind = 0x000059;
							MapController.enqueueDialog(dc6f);
							
							final Canvas dc6g = new Canvas(2);
							dc6g.setLabel(GameUtil.getText(65742), 1, 0, 0);
							dc6g.kind = 0x00005C;
							MapController.enqueueDialog(dc6g);
							
							final Canvas dc6h = new Canvas(2);
							dc6h.setLabel(GameUtil.getText(65743), 1, 0, 0);
							dc6h.kind = 0x000059;
							MapController.enqueueDialog(dc6h);
							
							final Canvas dc6i = new Canvas(2);
							dc6i.setLabel(GameUtil.getText(65744), 1, 0, 0);
							dc6i.kind = 0x00005E;
							MapController.enqueueDialog(dc6i);
							
							final Canvas dc6j = new Canvas(2);
							dc6j.setLabel(GameUtil.getText(65745), 1, 0, 0);
							dc6j.kind = 0x000058;
							MapController.enqueueDialog(dc6j);
							
							dc6j.code = Integer.MAX_VALUE;
							break;
					}
					break stages;
				// Any other slot, including -1, skips the shared switch; the slot -1 check after
				// the block then leaves the level.
				default:
					break stages;
			}
			
			// Handles modes 10 to 14 for slots 0 and 1, moving from 10 to 14 one call at a time.
			// Mode 14 queues the closing dialog with a MAX_VALUE code.
			switch (EconomyManager.mode)
			{
				case 10:
					EconomyManager.primaryListeners.removeAllElements();
					EconomyManager.secondaryListeners.removeAllElements();
					final Canvas canvas = new Canvas();
					canvas.setLabel(GameUtil.getText(65601), 1, 0, 0);
					canvas.kind = 0x00005B;
					MapController.enqueueDialog(canvas);
					
					final GameEvent ev = new GameEvent(4096, 34, 65557, 3, null);
					EconomyManager.primaryListeners.addElement(ev);
					EconomyManager.mode = 11;
					
					final Canvas canvas2 = new Canvas();
					canvas2.setLabel(GameUtil.getText(92), 1, 0, 0);
					MapController.enqueueDialog(canvas2);
					TutorialScript.setFlagState(3, true);
					TutorialScript.setFlagState(2, true);
					// Mode 10 also marks region 1 complete and enables building types 2 and 3
					// through their lastTime bits.
					GameState.getRegion(1).complete = true;
					break;
				case 11:
					EconomyManager.primaryListeners.removeAllElements();
					final Canvas canvas3 = new Canvas();
					canvas3.setLabel(GameUtil.getText(93), 1, 0, 0);
					MapController.enqueueDialog(canvas3);
					
					final GameEvent ev2 = new GameEvent(28672, 10, 65574, 1, new Integer(0));
					EconomyManager.primaryListeners.addElement(ev2);
					EconomyManager.mode = 12;
					TutorialScript.setFlagState(53, true);
					break;
				case 12:
					EconomyManager.primaryListeners.removeAllElements();
					final Canvas canvas4 = new Canvas();
					canvas4.setLabel(GameUtil.getText(65602), 1, 0, 0);
					canvas4.kind = 0x00005B;
					MapController.enqueueDialog(canvas4);
					
					final GameEvent ev3 = new GameEvent(40960, 65568, GameState.getRegion(1), 0);
					EconomyManager.primaryListeners.addElement(ev3);
					EconomyManager.mode = 13;
					
					final Canvas canvas5 = new Canvas();
					canvas5.setLabel(TutorialScript.lookupText(94), 1, 0, 0);
					MapController.enqueueDialog(canvas5);
					break;
				case 13:
					EconomyManager.primaryListeners.removeAllElements();
					final Canvas canvas6 = new Canvas();
					canvas6.setLabel(GameUtil.getText(65603), 1, 0, 0);
					canvas6.kind = 0x00005B;
					MapController.enqueueDialog(canvas6);
					
					final GameEvent ev4 = new GameEvent(16384, 268, 65572, 394216, null);
					EconomyManager.primaryListeners.addElement(ev4);
					EconomyManager.mode = 14;
					
					final GameEvent ev5 = new GameEvent(4096, 20, 65557, 10, null);
					EconomyManager.secondaryListeners.addElement(ev5);
					final GameEvent ev6 = new GameEvent(24576, 10, 65559, 2, null);
					EconomyManager.secondaryListeners.addElement(ev6);
					// Bit 10 enables building type 10 in canUnlock.
					TutorialScript.setFlagState(10, true);
					break;
				case 14:
					EconomyManager.primaryListeners.removeAllElements();
					final Canvas vc = new Canvas();
					vc.setLabel(GameUtil.getText(65604), 1, 0, 0);
					vc.kind = 0x00005B;
					MapController.enqueueDialog(vc);
					vc.code = Integer.MAX_VALUE;
					break;
			}
		}
		
		// For a generated map, every advanceStage call ends the level at once with leave(true),
		// since no case above matched.
		if (GameState.slot == -1)
			GameState.leave(true);
	}
	
	/**
	 * Slot 5 queues an empty dialog with code Integer.MIN_VALUE, which handleMessageEnd answers
	 * with leave(false). Slot -1 leaves directly, and other slots do nothing.
	 */
	public static void finishStage()
	{
		final Canvas dd;
		
		switch (GameState.slot)
		{
			case 5:
				dd = new Canvas();
				dd.code = Integer.MIN_VALUE;
				MapController.enqueueDialog(dd);
				break;
		}
		
		if (GameState.slot == -1)
			GameState.leave(false);
	}
	
	/**
	 * Slot 3 only: when stock 0 is above 1999 and a draw from GameUtil.randomRange(0, 10) is 0, it
	 * spawns a kind 1, owner 2 unit with added stock and sends it to region 0. This happens
	 * outside modes 18, 20, 21 and 23, and only while region 0 counts no units for owner 2.
	 */
	public static void triggerEvent()
	{
		final Canvas canvas;
		switch (GameState.slot)
		{
			case 3:
				// The mode list keeps these random spawns from overlapping the scripted spawn of
				// mode 18 and the closing states 20 and 23.
				if (EconomyManager.stockOf(0) > 1999 && GameUtil.randomRange(0, 10) == 0 && EconomyManager.mode != 21 && EconomyManager.mode != 18 && EconomyManager.mode != 20 && EconomyManager.mode != 23 && GameState.getRegion(0).countMyUnits(2) == 0)
				{
					canvas = new Canvas();
					canvas.setTarget(GameState.getRegion(0).getStructure(0, 0));
					canvas.region = GameState.getRegion(0);
					MapController.enqueueDialog(canvas);
					
					final Unit au = new Unit((byte) 1, (byte) 2);
					au.addStock(4, 2);
					au.moveTo(GameState.getRegion(0));
				}
				break;
		}
	}
	
	/**
	 * Slot 3, outside modes 20, 21 and 23: it drops both listener lists and switches to mode 23
	 * with a single listener. That mode is then answered by the closing dialogs in advanceStage.
	 */
	public static void queueAlert()
	{
		switch (GameState.slot)
		{
			case 3:
				if (EconomyManager.mode != 21 && EconomyManager.mode != 20 && EconomyManager.mode != 23)
				{
					EconomyManager.primaryListeners.removeAllElements();
					EconomyManager.secondaryListeners.removeAllElements();
					
					final GameEvent ev = new GameEvent(16384, 270, 65567, 377680, null);
					EconomyManager.primaryListeners.addElement(ev);
					EconomyManager.mode = 23;
				}
				break;
		}
	}
	
	/**
	 * Shows notice text 107 + GameState.mode, then advances GameState.mode. While the new value is
	 * at most 3 it adds 1000 to stock. When it exceeds 3, the dialog gets code MIN_VALUE and no
	 * stock is added. Calls from mode 0 show texts 107, 108, 109 and finally 110.
	 */
	public static void nextNotice()
	{
		final Canvas canvas = new Canvas();
		canvas.setLabel(GameUtil.getText(107 + GameState.mode), 1, 0, 0);
		canvas.kind = 0x00005B;
		MapController.enqueueDialog(canvas);
		if (++GameState.mode > 3)
		{
			canvas.code = Integer.MIN_VALUE;
			return;
		}
		EconomyManager.addToStock(1000);
	}
	
	public static void sendUnitMessage(Node node, boolean isHostile)
	{
		final Canvas canvas = new Canvas();
		
		// The text depends on whether the node is a Unit and on isHostile: a hostile Unit gives
		// 56, another Unit 60, a hostile non-Unit 55, and any other node 59.
		canvas.setLabel(GameUtil.getText((node instanceof Unit) ? (isHostile ? 56 : 60) : (isHostile ? 55 : 59)), 1, 0, 0);
		canvas.setTarget(node);
		MapController.enqueueDialog(canvas);
		
		switch (GameState.slot)
		{
			case 3:
				// In slot 3, the reaction fires only for nodes outside region 3, in modes other
				// than 20 and 21, and while region 0 counts no effects of type 2.
				if (node.map != GameState.getRegion(3) && EconomyManager.mode != 21 && EconomyManager.mode != 20 && GameState.getRegion(0).countEffectsOfType((byte) 0x2) == 0)
				{
					// Only when region 0 has no type-2 structures left does the script switch to
					// mode 20, complete region 3 and reconfigure the economy. The unit move below
					// runs in either case.
					if (GameState.getRegion(0).getStructuresOfType(2).size() == 0)
					{
						EconomyManager.primaryListeners.removeAllElements();
						EconomyManager.secondaryListeners.removeAllElements();
						
						final Canvas canvas2 = new Canvas();
						canvas2.setLabel(GameUtil.getText(65678), 1, 0, 0);
						canvas2.kind = 0x00005B;
						MapController.enqueueDialog(canvas2);
						
						final Canvas dd2 = new Canvas();
						dd2.setLabel(GameUtil.getText(65679), 1, 0, 0);
						dd2.kind = 0x00005D;
						MapController.enqueueDialog(dd2);
						
						final Canvas dd3 = new Canvas();
						dd3.setLabel(GameUtil.getText(65680), 1, 0, 0);
						dd3.kind = 0x00005B;
						MapController.enqueueDialog(dd3);
						
						final Canvas dd4 = new Canvas();
						dd4.setLabel(GameUtil.getText(65681), 1, 0, 0);
						dd4.kind = 0x000059;
						MapController.enqueueDialog(dd4);
						
						final GameEvent evw = new GameEvent(40960, 65561, GameState.getRegion(3), 0);
						EconomyManager.primaryListeners.addElement(evw);
						EconomyManager.mode = 20;
						
						GameState.getRegion(3).complete = true;
						EconomyManager.reset(-1, 10, 100, 4, 4, 1, 12);
						EconomyManager.setThreshold(8, 4);
						// refillCity is called four times in a row on region 3; how far each call
						// refills is decided inside EconomyManager.
						EconomyManager.refillCity(GameState.getRegion(3));
						EconomyManager.refillCity(GameState.getRegion(3));
						EconomyManager.refillCity(GameState.getRegion(3));
						EconomyManager.refillCity(GameState.getRegion(3));
					}
					
					// Sends one owner-2, kind-1 road unit from region 0 to region 3, if
					// findRoadUnit finds one.
					final Unit w2 = GameState.getRegion(0).findRoadUnit((byte) 1, (byte) 2);
					if (w2 != null)
						w2.moveTo(GameState.getRegion(3));
				}
				break;
			case 6:
				// In slot 6, only mode 33 (set by applyAction) reacts: it completes region 4,
				// replaces all listeners with a single region-4 one and sets mode 34, whose
				// advanceStage step queues the final dialogs.
				if (EconomyManager.mode == 33)
				{
					EconomyManager.primaryListeners.removeAllElements();
					EconomyManager.secondaryListeners.removeAllElements();
					
					GameState.getRegion(4).complete = true;
					
					final Canvas vc = new Canvas();
					vc.setLabel(GameUtil.getText(65746), 1, 0, 0);
					vc.kind = 0x00005B;
					MapController.enqueueDialog(vc);
					
					final Canvas vc2 = new Canvas();
					vc2.setLabel(GameUtil.getText(65747), 1, 0, 0);
					vc2.kind = 0x000059;
					MapController.enqueueDialog(vc2);
					
					final GameEvent ip = new GameEvent(40960, 65566, GameState.getRegion(4), 0);
					EconomyManager.primaryListeners.addElement(ip);
					EconomyManager.mode = 34;
				}
				break;
		}
	}
	
	public static void sendUnitNotice(Node node, boolean isSetup)
	{
		// Text choice mirrors sendUnitMessage: a Unit gives 53 or 58 and any other node gives 52
		// or 57, depending on isSetup. Nothing else changes.
		final Canvas dd = new Canvas();
		dd.setLabel(GameUtil.getText((node instanceof Unit) ? (isSetup ? 53 : 58) : (isSetup ? 52 : 57)), 1, 0, 0);
		dd.setTarget(node);
		MapController.enqueueDialog(dd);
	}
	
	/**
	 * Ends the level with code MIN_VALUE when no region is in era 0 any more. Otherwise it may
	 * show a note for the given region, depending on flags and on whether the map is generated.
	 */
	public static void checkAdvance(TileMap region, int flags)
	{
		int i = 0;
		int r = GameState.regionCount();
		// i becomes 1 if any region has era 0. With zero regions the loop does not run, i stays 0,
		// and the level ends.
		while (--r >= 0)
			i |= GameState.getRegion(r).era == 0 ? 1 : 0;
		
		Canvas dd;
		// The end dialog returns early, so the flags-based notes below are skipped once all
		// regions have left era 0.
		if (i == 0)
		{
			dd = new Canvas();
			dd.setLabel(GameUtil.getText(112), 1, 0, 0);
			dd.kind = 0x00005B;
			dd.code = Integer.MIN_VALUE;
			MapController.enqueueDialog(dd);
			return;
		}
		
		if (flags == 0)
		{
			dd = new Canvas();
			dd.setLabel(GameUtil.getText(111), 1, 0, 0);
			dd.kind = 0x00005B;
			dd.region = region;
			MapController.enqueueDialog(dd);
		}
		
		// The flags == 2 note only appears on generated maps (slot -1).
		if (flags == 2 && GameState.slot == -1)
		{
			dd = new Canvas();
			dd.setLabel(GameUtil.getText(124), 1, 0, 0);
			dd.kind = 0x00005B;
			dd.region = region;
			MapController.enqueueDialog(dd);
		}
	}
	
	/**
	 * Acts on the custom codes set on earlier dialogs; codes other than 10 and 20 are ignored
	 * here.
	 */
	public static void handleMessage(Canvas message)
	{
		Unit unit;
		switch (message.code)
		{
			case 10:
				// Removes the excess of stock type 0 over 800. For example, a stock of 1300 gives
				// max(0, 500) = 500, and a stock of 600 gives max(0, -200) = 0, so nothing is
				// removed.
				EconomyManager.removeFromStock(Math.max(0, EconomyManager.stockOfType(0) - 800));
				break;
			
			case 20:
				// The found unit is only moved when findRoadUnit returns one, so a region with no
				// such unit is a quiet no-op.
				if ((unit = GameState.getRegion(0).findRoadUnit((byte) 1, (byte) 2)) != null)
					unit.moveTo(GameState.getRegion(3));
				break;
		}
	}
	
	/**
	 * Integer.MAX_VALUE marks the level as finished through leave(true), and Integer.MIN_VALUE
	 * through leave(false); any other code is ignored.
	 */
	public static void handleMessageEnd(Canvas message)
	{
		switch (message.code)
		{
			case Integer.MAX_VALUE:
				GameState.leave(true);
				break;
			
			case Integer.MIN_VALUE:
				GameState.leave(false);
				break;
		}
	}
	
	/**
	 * With isLarge, trims stock type 0 down to 150 and queues a dialog with code 20, so
	 * handleMessage later moves a road unit to region 3. Otherwise it switches to mode 23,
	 * reconfigures the economy and dispatches a transfer from region 0.
	 */
	public static void showBanner(boolean isLarge)
	{
		if (isLarge)
		{
			final Canvas dd3 = new Canvas();
			dd3.setLabel(GameUtil.getText(65676), 1, 0, 0);
			dd3.kind = 0x00005B;
			MapController.enqueueDialog(dd3);
			
			// Same clamping as in handleMessage, with a floor of 150: a stock of 400 loses 250,
			// and a stock of 100 loses nothing.
			EconomyManager.removeFromStock(Math.max(0, EconomyManager.stockOfType(0) - 150));
			
			final Canvas canvas4 = new Canvas();
			canvas4.setLabel(GameUtil.getText(65677), 1, 0, 0);
			canvas4.kind = 0x00005D;
			MapController.enqueueDialog(canvas4);
			
			canvas4.code = 20;
			return;
		}
		
		// Only the primary list is cleared here; secondary listeners stay active into mode 23.
		EconomyManager.primaryListeners.removeAllElements();
		
		final Canvas canvas2 = new Canvas();
		canvas2.setLabel(GameUtil.getText(65674), 1, 0, 0);
		canvas2.kind = 0x000059;
		MapController.enqueueDialog(canvas2);
		
		final Canvas dd2b2 = new Canvas();
		dd2b2.setLabel(GameUtil.getText(65675), 1, 0, 0);
		dd2b2.kind = 0x00005D;
		MapController.enqueueDialog(dd2b2);
		
		final GameEvent ev = new GameEvent(16384, 270, 65567, 377680, null);
		EconomyManager.primaryListeners.addElement(ev);
		EconomyManager.mode = 23;
		
		EconomyManager.reset(-1, 5, 100, 4, 8, 1, 20);
		EconomyManager.dispatchTransfer(GameState.getRegion(0));
	}
	
	/**
	 * Creates the regions for the current slot and sets the home region. Slot 3, 5 and 6 maps also
	 * get a prebuilt owner-2 base through assignWeapons. For slot -1 it generates the map from
	 * save bytes 9 to 13, and it returns early if byte 10 is not 0, 1 or 2.
	 */
	public static void setupLevel()
	{
		int cellX = 0;
		int cellY = 0;
		
		switch (GameState.slot)
		{
			case 0:
				// Slot 0 is a single region that becomes home and receives one new structure.
				GameState.createRegions(1);
				GameState.getRegion(0).initialize(GameUtil.getText(157), 24, 22, 0, 0, GameUtil.randomRange(0, 1), GameUtil.randomRange(0, 1), 0, 30, 25, 10);
				GameState.setHome(GameState.getRegion(0));
				
				GameState.getRegion(0).placeNewStructure((byte) 0);
				GameState.getRegion(0).flags = 0;
				GameState.getRegion(0).flags = 50;
				break;
			
			case 1:
				GameState.createRegions(2);
				
				GameState.getRegion(0).flags = 0;
				GameState.getRegion(0).flags = 54;
				
				GameState.getRegion(0).initialize(GameUtil.getText(157), 24, 26, 0, 0, GameUtil.randomRange(1, 2), GameUtil.randomRange(0, 1), 1, 32, 22, 15);
				
				GameState.getRegion(1).flags = 0;
				GameState.getRegion(1).flags = 118;
				GameState.getRegion(1).initialize(GameUtil.getText(65543), 22, 20, 2, 1, GameUtil.randomRange(0, 1), GameUtil.randomRange(0, 1), GameUtil.randomRange(0, 1), 26, 20, 12);
				
				GameState.setHome(GameState.getRegion(0));
				GameState.getRegion(0).complete = true;
				GameState.getRegion(0).placeNewStructure((byte) 0);
				break;
			
			case 2:
				GameState.createRegions(3);
				
				GameState.getRegion(0).flags = 0;
				GameState.getRegion(0).flags = 62;
				GameState.getRegion(0).initialize(GameUtil.getText(157), 28, 24, 0, 1, GameUtil.randomRange(0, 1), 1, GameUtil.randomRange(2, 3), 34, 22, 15);
				
				GameState.getRegion(1).flags = 0;
				GameState.getRegion(1).flags = 118;
				GameState.getRegion(1).initialize(GameUtil.getText(65543), 24, 20, 0, 2, GameUtil.randomRange(0, 1), GameUtil.randomRange(0, 1), 1, 26, 20, 12);
				
				GameState.getRegion(2).flags = 0;
				GameState.getRegion(2).flags = 182;
				GameState.getRegion(2).initialize(GameUtil.getText(65549), 20, 22, 2, 2, 0, 0, GameUtil.randomRange(1, 2), 20, 20, 12);
				
				GameState.setHome(GameState.getRegion(0));
				GameState.getRegion(0).complete = true;
				GameState.getRegion(0).placeNewStructure((byte) 0);
				break;
			
			case 3:
				GameState.createRegions(4);
				
				GameState.getRegion(0).flags = 0;
				GameState.getRegion(0).flags = 54;
				GameState.getRegion(0).initialize(GameUtil.getText(157), 28, 22, 0, 0, GameUtil.randomRange(0, 1), GameUtil.randomRange(1, 2), GameUtil.randomRange(1, 2), 34, 22, 15);
				GameState.getRegion(0).placeNewStructure((byte) 0);
				
				GameState.getRegion(1).flags = 0;
				GameState.getRegion(1).flags = 118;
				GameState.getRegion(1).initialize(GameUtil.getText(65543), 24, 20, 1, 0, GameUtil.randomRange(0, 1), GameUtil.randomRange(0, 1), 0, 26, 20, 12);
				GameState.getRegion(1).placeNewStructure((byte) 0);
				
				GameState.getRegion(2).flags = 0;
				GameState.getRegion(2).flags = 190;
				GameState.getRegion(2).initialize(GameUtil.getText(65549), 22, 22, 0, 1, 0, 0, GameUtil.randomRange(1, 2), 20, 20, 12);
				
				GameState.getRegion(3).flags = 0;
				GameState.getRegion(3).flags = 54;
				GameState.getRegion(3).initialize(GameUtil.getText(65547), 20, 22, 2, 2, 0, 0, 1, 20, 20, 12);
				
				// Slot 3 builds sixteen owner-2 buildings in region 3, ten of type 1 (seven at
				// level 0, three at level 1) and one each of six other types. assignWeapons then
				// places and links them.
				final Vector vx = new Vector();
				vx.addElement(Building.create(GameState.getRegion(3), 1, 0, (byte) 2));
				vx.addElement(Building.create(GameState.getRegion(3), 1, 0, (byte) 2));
				vx.addElement(Building.create(GameState.getRegion(3), 1, 0, (byte) 2));
				vx.addElement(Building.create(GameState.getRegion(3), 1, 0, (byte) 2));
				vx.addElement(Building.create(GameState.getRegion(3), 1, 0, (byte) 2));
				vx.addElement(Building.create(GameState.getRegion(3), 1, 0, (byte) 2));
				vx.addElement(Building.create(GameState.getRegion(3), 1, 0, (byte) 2));
				vx.addElement(Building.create(GameState.getRegion(3), 1, 1, (byte) 2));
				vx.addElement(Building.create(GameState.getRegion(3), 1, 1, (byte) 2));
				vx.addElement(Building.create(GameState.getRegion(3), 1, 1, (byte) 2));
				vx.addElement(Building.create(GameState.getRegion(3), 13, 0, (byte) 2));
				vx.addElement(Building.create(GameState.getRegion(3), 8, 0, (byte) 2));
				vx.addElement(Building.create(GameState.getRegion(3), 9, 0, (byte) 2));
				vx.addElement(Building.create(GameState.getRegion(3), 5, 0, (byte) 2));
				vx.addElement(Building.create(GameState.getRegion(3), 3, 0, (byte) 2));
				vx.addElement(Building.create(GameState.getRegion(3), 4, 0, (byte) 2));
				// The list must be complete before this call, because assignWeapons places each
				// listed building and routes a path from it to the region's type 2 structure.
				TutorialScript.assignWeapons(GameState.getRegion(3), 2, vx);
				
				GameState.setHome(GameState.getRegion(0));
				GameState.getRegion(0).complete = true;
				GameState.getRegion(1).complete = true;
				GameState.getRegion(2).complete = true;
				break;
			
			case 4:
				GameState.createRegions(5);
				
				GameState.getRegion(0).flags = 0;
				GameState.getRegion(0).flags = 62;
				GameState.getRegion(0).initialize(GameUtil.getText(157), 26, 22, 2, 0, GameUtil.randomRange(0, 1), GameUtil.randomRange(1, 2), GameUtil.randomRange(2, 3), 34, 22, 15);
				
				GameState.getRegion(1).flags = 0;
				GameState.getRegion(1).flags = 118;
				GameState.getRegion(1).initialize(GameUtil.getText(65543), 24, 20, 0, 0, GameUtil.randomRange(0, 1), GameUtil.randomRange(0, 1), 0, 26, 20, 12);
				GameState.getRegion(1).complete = true;
				
				GameState.getRegion(2).flags = 0;
				GameState.getRegion(2).flags = 182;
				GameState.getRegion(2).initialize(GameUtil.getText(65549), 20, 22, 0, 1, 0, 0, GameUtil.randomRange(0, 2), 20, 20, 12);
				GameState.getRegion(2).complete = true;
				
				GameState.getRegion(3).flags = 0;
				GameState.getRegion(3).flags = 310;
				GameState.getRegion(3).initialize(GameUtil.getText(65539), 22, 20, 1, 2, 0, 0, GameUtil.randomRange(0, 2), 20, 20, 12);
				
				GameState.getRegion(4).flags = 0;
				GameState.getRegion(4).flags = 54;
				GameState.getRegion(4).initialize(GameUtil.getText(65542), 32, 28, 2, 3, 2, 1, GameUtil.randomRange(0, 2), 35, 20, 12);
				
				GameState.setHome(GameState.getRegion(0));
				GameState.getRegion(0).placeNewStructure((byte) 0);
				GameState.getRegion(0).complete = true;
				GameState.getRegion(1).complete = true;
				break;
			
			case 5:
				GameState.createRegions(5);
				
				GameState.getRegion(0).flags = 0;
				GameState.getRegion(0).flags = 118;
				GameState.getRegion(0).initialize(GameUtil.getText(157), 28, 22, 0, 0, GameUtil.randomRange(0, 1), GameUtil.randomRange(1, 2), GameUtil.randomRange(1, 2), 34, 22, 15);
				GameState.getRegion(0).placeNewStructure((byte) 0);
				
				GameState.getRegion(1).flags = 0;
				GameState.getRegion(1).flags = 318;
				GameState.getRegion(1).initialize(GameUtil.getText(65538), 26, 22, 1, 1, GameUtil.randomRange(1, 3), GameUtil.randomRange(0, 1), 2, 26, 20, 12);
				
				GameState.getRegion(2).flags = 0;
				GameState.getRegion(2).flags = 246;
				GameState.getRegion(2).initialize(GameUtil.getText(65540), 22, 22, 0, 2, 0, 0, GameUtil.randomRange(0, 2), 20, 20, 12);
				
				GameState.getRegion(3).flags = 0;
				GameState.getRegion(3).flags = 190;
				GameState.getRegion(3).initialize(GameUtil.getText(65552), 22, 22, 2, 1, 0, 0, GameUtil.randomRange(1, 2), 20, 20, 12);
				
				GameState.getRegion(4).flags = 0;
				GameState.getRegion(4).flags = 54;
				GameState.getRegion(4).initialize(GameUtil.getText(65546), 26, 24, 2, 2, 1, 0, 2, 20, 20, 12);
				
				// Slot 5 puts twenty-nine buildings into region 4, fifteen of them type 1 at
				// levels 1 and 2.
				final Vector vy = new Vector();
				vy.addElement(Building.create(GameState.getRegion(4), 1, 2, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 1, 2, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 1, 2, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 1, 2, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 1, 2, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 1, 2, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 1, 2, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 1, 2, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 1, 2, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 1, 2, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 1, 2, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 1, 2, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 1, 1, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 1, 1, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 1, 1, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 13, 0, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 14, 0, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 18, 0, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 17, 0, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 8, 0, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 9, 0, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 10, 0, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 5, 0, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 7, 0, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 6, 0, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 2, 1, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 4, 1, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 4, 2, (byte) 2));
				vy.addElement(Building.create(GameState.getRegion(4), 3, 2, (byte) 2));
				TutorialScript.assignWeapons(GameState.getRegion(4), 2, vy);
				
				GameState.setHome(GameState.getRegion(0));
				GameState.getRegion(0).complete = true;
				GameState.getRegion(1).complete = true;
				break;
			
			case 6:
				GameState.createRegions(5);
				
				GameState.getRegion(0).flags = 0;
				GameState.getRegion(0).flags = 118;
				GameState.getRegion(0).initialize(GameUtil.getText(157), 28, 22, 0, 0, GameUtil.randomRange(0, 1), GameUtil.randomRange(1, 2), GameUtil.randomRange(1, 2), 34, 22, 15);
				GameState.getRegion(0).placeNewStructure((byte) 0);
				
				GameState.getRegion(1).flags = 0;
				GameState.getRegion(1).flags = 190;
				GameState.getRegion(1).initialize(GameUtil.getText(65545), 26, 22, 1, 0, GameUtil.randomRange(1, 2), GameUtil.randomRange(0, 1), 2, 26, 20, 12);
				
				GameState.getRegion(2).flags = 0;
				GameState.getRegion(2).flags = 310;
				GameState.getRegion(2).initialize(GameUtil.getText(65540), 22, 22, 0, 1, 0, 0, GameUtil.randomRange(1, 2), 20, 20, 12);
				
				GameState.getRegion(3).flags = 0;
				GameState.getRegion(3).flags = 502;
				GameState.getRegion(3).initialize(GameUtil.getText(65552), 22, 22, 2, 1, 0, 0, GameUtil.randomRange(0, 2), 20, 20, 12);
				
				GameState.getRegion(4).flags = 0;
				GameState.getRegion(4).flags = 54;
				GameState.getRegion(4).initialize(GameUtil.getText(65541), 28, 28, 1, 2, 1, 0, GameUtil.randomRange(1, 2), 30, 20, 12);
				
				// Slot 6 fills region 4 with twenty-nine buildings, including type 1 up to level 4
				// and types 13 to 19.
				final Vector vz = new Vector();
				vz.addElement(Building.create(GameState.getRegion(4), 1, 4, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 1, 4, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 1, 4, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 1, 4, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 1, 3, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 1, 3, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 1, 3, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 1, 2, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 1, 2, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 1, 2, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 1, 1, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 1, 1, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 1, 1, (byte) 2));
				
				vz.addElement(Building.create(GameState.getRegion(4), 16, 0, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 13, 0, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 14, 0, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 15, 0, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 19, 0, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 18, 0, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 17, 0, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 8, 0, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 9, 0, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 10, 0, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 5, 0, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 7, 0, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 6, 0, (byte) 2));
				
				vz.addElement(Building.create(GameState.getRegion(4), 2, 1, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 2, 2, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 4, 0, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 4, 1, (byte) 2));
				vz.addElement(Building.create(GameState.getRegion(4), 3, 2, (byte) 2));
				TutorialScript.assignWeapons(GameState.getRegion(4), 2, vz);
				
				GameState.setHome(GameState.getRegion(0));
				GameState.getRegion(0).complete = true;
				GameState.getRegion(1).complete = true;
				break;
		}
		
		if (GameState.slot == -1)
		{
			int px;
			int py;
			
			// Save byte 10 selects the region size: 0 draws 18 to 20, 1 draws 24 to 26 and 2 draws
			// 30 to 32, each axis separately. Any other value returns before any region is
			// created.
			switch (HG.getSaveByte(10))
			{
				case 0:
					px = GameUtil.randomRange(18, 20);
					py = GameUtil.randomRange(18, 20);
					break;
				case 1:
					px = GameUtil.randomRange(24, 26);
					py = GameUtil.randomRange(24, 26);
					break;
				case 2:
					px = GameUtil.randomRange(30, 32);
					py = GameUtil.randomRange(30, 32);
					break;
				
				default:
					return;
			}
			// Save byte 9 gives the region count; everything below assumes at least one region,
			// since region 0 is read without a check.
			GameState.createRegions(HG.getSaveByte(9));
			// bits of the name indices still free for the other regions
			int freeNames = 29;
			
			// Each region gets a grid cell, a name and a size-derived initialization, and is
			// marked complete.
			for (int i = 0; i < GameState.regionCount(); i++)
			{
				int name = 157;
				if (i < 4)
				{
					// The first four regions take the corners of a 3x3 grid: i = 0 gives (0,0), 1
					// gives (2,0), 2 gives (0,2) and 3 gives (2,2).
					cellX = (i & 1) << 1;
					cellY = (i >> 1) << 1;
				} else
					while (true)
					{
						// Regions 4 and up draw random cells, rejecting the centre (1,1) and any
						// cell whose homeX and homeY match regions 0 to 3. Only those four are
						// compared, not other regions of index 4 or more.
						cellX = GameUtil.random(3);
						cellY = GameUtil.random(3);
						if (cellX == 1 && cellY == 1)
							continue;
						int j;
						// j counts down from 3; a match breaks with j >= 0, and j < 0 means no
						// corner region holds this cell, so the draw is accepted.
						for (j = 4; --j >= 0;)
							if (GameState.getRegion(j).homeX == cellX && GameState.getRegion(j).homeY == cellY)
								break;
						if (j < 0)
							break;
					}
				
				if (i > 0)
				{
					// 29 is binary 11101, so the first picks come from bits 0, 2, 3 and 4, giving
					// names 156, 158, 159 and 160. Each chosen bit is cleared, so no name repeats.
					int bit = GameUtil.randomBit(freeNames);
					freeNames &= ~(1 << bit);
					name = bit + 156;
				}
				// Every argument after the cell is derived from px. For example, px = 24 gives 2,
				// 1, the constant 2, then 24, 24 and 12.
				GameState.getRegion(i).initialize(GameUtil.getText(name), px, py, cellX, cellY, px / 12, px / 14, 0x2, px, px, px / 2);
				GameState.getRegion(i).complete = true;
			}
			
			GameState.setHome(GameState.getRegion(0));
			GameState.getRegion(0).placeNewStructure((byte) 0);
			
			// With more than one region and a nonzero save byte 13, the last region becomes an
			// owner-2 formation with flags 511. Byte 13 values 1 and 2 choose the economy
			// settings.
			if (GameState.regionCount() > 1 && HG.getSaveByte(13) != 0)
			{
				final TileMap ttr = GameState.getRegion(GameState.regionCount() - 1);
				TutorialScript.setupFormation(ttr, 2, 2);
				
				ttr.flags = 511;
				switch (HG.getSaveByte(13))
				{
					case 1:
						EconomyManager.reset(50, 5, 40, 4, 8, 1, 20);
						break;
					case 2:
						EconomyManager.reset(40, 4, 40, 6, 12, 1, 50);
						EconomyManager.setThreshold(16, 8);
						break;
				}
			}
			
			// markDirty and recount run after all regions exist and the formation is placed, so
			// the counts include every building created above.
			EconomyManager.markDirty();
			EconomyManager.recount();
			
			// Save byte 12 picks the starting stock set; values other than 0, 1 and 2 keep the
			// stocks as they were.
			switch (HG.getSaveByte(12))
			{
				case 0:
					EconomyManager.setStocks(new int[]
					{ 65936, 262344, 500 });
					break;
				case 1:
					EconomyManager.setStocks(new int[]
					{ 66136, 262544, 131272, 1000 });
					break;
				case 2:
					EconomyManager.setStocks(new int[]
					{ 66536, 262944, 328080, 393416, 131572, 2000 });
					break;
			}
			
			// i counts the regions that can receive extra flag bits, which excludes the formation
			// region when one was made.
			int i = GameState.regionCount();
			if (GameState.regionCount() > 1 && HG.getSaveByte(13) != 0)
				i--;
			
			// Each extra bit goes to at most picks regions: save byte 11 plus one, capped at the
			// region count.
			final int picks = Math.min(i, HG.getSaveByte(11) + 1);
			
			// cellX is reused as a loop counter here. Every non-formation region restarts at flags
			// 55, which sets none of the bits handed out below.
			cellX = i;
			while (--cellX >= 0)
				GameState.getRegion(cellX).flags = 55;
			
			cellX = 9;
			while (--cellX >= 0)
			{
				int j = 1 << cellX;
				// 0x1c8 selects bits 3, 6, 7 and 8; the loop runs over bits 8 down to 0 and hands
				// out only those four.
				if ((j & 0x1c8) != 0)
				{
					int pick = picks;
					while (--pick >= 0)
					{
						// k starts between i and 2i - 1 and counts down to 0, so k % i visits
						// every region at least once. For example, with i = 3 and a draw of 1 it
						// tries regions 1, 0, 2, 1 and so on. The first region lacking the bit
						// receives it, which keeps picks within distinct regions.
						int k = i + GameUtil.random(i);
						do
						{
							final TileMap target = GameState.getRegion(k % i);
							if ((target.flags & j) == 0)
							{
								target.flags |= j;
								break;
							}
						} while (--k >= 0);
					}
				}
			}
		}
	}
	
	/**
	 * Creates two level-0 type-4 and eight level-0 type-1 buildings for owner 2 and hands them to
	 * assignWeapons; the formation and playerSide arguments are not read.
	 */
	public static void setupFormation(TileMap region, int formation, int playerSide)
	{
		final Vector vz = new Vector();
		int count = 2;
		
		while (--count >= 0)
			vz.addElement(Building.create(region, 4, 0, (byte) 2));
		count = 8;
		while (--count >= 0)
			vz.addElement(Building.create(region, 1, 0, (byte) 2));
		assignWeapons(region, 2, vz);
	}
	
	/**
	 * Places every listed building for owner 2 and joins it by path to the region's type 2
	 * structure, then marks the region dirty.
	 */
	private static void assignWeapons(TileMap region, int formation, Vector vz)
	{
		Node node;
		// A type 2 structure placed by placeNewStructure is used if there is one. Otherwise one is
		// created and placed with performAction, so that node is never null when the paths are
		// computed.
		if ((node = region.placeNewStructure((byte) 2)) == null)
		{
			node = Building.create(region, 2, 0, (byte) 2);
			region.performAction(node);
		}
		
		int index = vz.size();
		// Buildings are processed from the end of the list to the start, and each is placed before
		// its path is searched, so the path starts at its final position.
		while (--index >= 0)
		{
			final Building building;
			(building = (Building) vz.elementAt(index)).owner = 2;
			region.performAction(building);
			// The path runs from the building's position to the anchor's position with the flag
			// value 0x3, and is applied to the region straight away.
			region.applyPath(Path.findPath(region, building.posX, building.posY, node.posX, node.posY, 0x3));
		}
		region.markDirty(true, true);
	}
	
	/**
	 * Sets EconomyManager's capacities each time it is called, then lists the entries allowed in
	 * the current slot. Slot 0 gets four, slots 1 and 2 five (without 0x30000), slot 3 seven, and
	 * every other slot, including -1 and 4 to 6, eight.
	 */
	public static IntList getPaletteList()
	{
		final IntList list = new IntList(9);
		// Fixed capacity triples are written on every call, regardless of slot.
		final int caps[] = { 0x10001, 0x20003, 0x40008 };
		EconomyManager.setCapacities(caps);
		switch (GameState.slot)
		{
			default:
				list.add(0x10000);
				list.add(0x20000);
				list.add(0x30000);
				list.add(0x40000);
				list.add(0x50000);
				list.add(0x60000);
				list.add(0x70000);
				list.add(0x80000);
				break;
			case 3:
				list.add(0x10000);
				list.add(0x20000);
				list.add(0x30000);
				list.add(0x40000);
				list.add(0x50000);
				list.add(0x60000);
				list.add(0x70000);
				break;
			case 2:
				list.add(0x10000);
				list.add(0x20000);
				list.add(0x40000);
				list.add(0x50000);
				list.add(0x60000);
				break;
			case 1:
				list.add(0x10000);
				list.add(0x20000);
				list.add(0x40000);
				list.add(0x50000);
				list.add(0x60000);
				break;
			case 0:
				list.add(0x10000);
				list.add(0x20000);
				list.add(0x40000);
				list.add(0x50000);
				break;
		}
		return list;
	}
	
	/**
	 * Shows an advice message at most once. The savedCount bit for the id is set before any slot
	 * check. For ids 0, 1, 2, 3, 6 and 7, the text is then shown only in slot 0; in other slots
	 * the bit stays set, so the advice never appears later either.
	 */
	public static void triggerAdvice(int adviceId)
	{
		// No advice is shown while the home region reports loaded or has showGrid off, and the
		// savedCount bit is left clear, so a later call can still show it.
		if (GameState.getHome().loaded || !GameState.getHome().showGrid)
			return;
		// Each advice id owns one bit of savedCount, so ids must stay below 32.
		if ((EconomyManager.savedCount & (1 << adviceId)) != 0)
			return;
		// Because slot -1 returns here, the slot != -1 tests inside the cases below only hold back
		// slots other than 0.
		if (GameState.slot == -1)
			return;
		EconomyManager.savedCount |= 1 << adviceId;
		Canvas dd;
		
		switch (adviceId)
		{
			case 3:
				if (GameState.slot != -1 && GameState.slot != 0)
					break;
				
				dd = new Canvas();
				dd.setTarget(GameState.getHome().getStructure(1, 0));
				dd.setLabel(GameUtil.getText(89), 1, 0, 0);
				MapController.enqueueDialog(dd);
				
				dd = new Canvas();
				dd.setLabel(GameUtil.getText(113), 1, 0, 0);
				MapController.enqueueDialog(dd);
				break;
			
			case 5:
				dd = new Canvas();
				dd.setLabel(GameUtil.getText(101), 1, 0, 0);
				MapController.enqueueDialog(dd);
				break;
			
			case 7:
				if (GameState.slot != -1 && GameState.slot != 0)
					break;
				
				dd = new Canvas();
				dd.setLabel(TutorialScript.lookupText(114), 1, 0, 0);
				MapController.enqueueDialog(dd);
				break;
			
			case 4:
				dd = new Canvas();
				dd.setLabel(GameUtil.getText(100), 1, 0, 0);
				MapController.enqueueDialog(dd);
				
				// Advice 4 also enables building type 7 through lastTime bit 7 between its two
				// dialogs.
				TutorialScript.setFlagState(7, true);
				dd = new Canvas();
				dd.setLabel(GameUtil.getText(105), 1, 0, 0);
				MapController.enqueueDialog(dd);
				break;
			
			case 9:
				dd = new Canvas();
				dd.setLabel(GameUtil.getText(103), 1, 0, 0);
				MapController.enqueueDialog(dd);
				
				dd = new Canvas();
				dd.setLabel(GameUtil.getText(104), 1, 0, 0);
				MapController.enqueueDialog(dd);
				HG.setMode(1);
				break;
			
			case 2:
				if (GameState.slot != -1 && GameState.slot != 0)
					break;
				
				dd = new Canvas();
				dd.setLabel(GameUtil.getText(98), 1, 0, 0);
				MapController.enqueueDialog(dd);
				break;
			
			case 1:
				if (GameState.slot != -1 && GameState.slot != 0)
					break;
				
				dd = new Canvas();
				dd.setLabel(TutorialScript.lookupText(74), 1, 0, 0);
				MapController.enqueueDialog(dd);
				break;
			
			case 6:
				if (GameState.slot != -1 && GameState.slot != 0)
					break;
				
				dd = new Canvas();
				dd.setLabel(TutorialScript.lookupText(83), 1, 0, 0);
				MapController.enqueueDialog(dd);
				
				dd = new Canvas();
				dd.setLabel(GameUtil.getText(86), 1, 0, 0);
				MapController.enqueueDialog(dd);
				
				dd = new Canvas();
				dd.setLabel(GameUtil.getText(116), 1, 0, 0);
				MapController.enqueueDialog(dd);
				
				// Advice 6 sets lastTime bit 50 after its three dialogs are queued.
				TutorialScript.setFlagState(50, true);
				break;
			
			case 8:
				dd = new Canvas();
				dd.setLabel(TutorialScript.lookupText(76), 1, 0, 0);
				MapController.enqueueDialog(dd);
				
				HG.setMode(1);
				break;
			
			case 0:
				if (GameState.slot != -1 && GameState.slot != 0)
					break;
				
				dd = new Canvas();
				dd.setLabel(GameUtil.getText(78), 1, 0, 0);
				MapController.enqueueDialog(dd);
				
				// Advice 0 sets lastTime bit 59, which buildPhaseMessages clears for slot 0 and
				// sets for slots 1 to 6.
				TutorialScript.setFlagState(59, true);
				break;
		}
	}
	
	/**
	 * Passes the text for the id through GameUtil.mix together with GameUtil.getKey(); several
	 * dialogs use this instead of the plain text.
	 */
	private static String lookupText(int i)
	{
		return GameUtil.mix(GameUtil.getText(i), GameUtil.getKey());
	}
	
	/**
	 * For every building type, creates and places in the home region as many buildings as the
	 * type's level-0 build limit. Each gets a random level or the type's last level.
	 */
	public static void spawnSlots(boolean randomLevels)
	{
		// Type 0 is included only while the home region has no home structure, which matches
		// canUnlock's rule for type 0.
		int type = (GameState.getHome().home == null) ? 0 : 1;
		while (type < TutorialScript.buildingTable.length)
		{
			// The count is column 5 of level 0: type 0 gives one building, type 2 gives ten, and
			// type 1 gives 256.
			for (int j = 0; j < getBuildLimit(type, 0); j++)
			{
				int slotLevel;
				// randomRange runs from 0 to the type's last level, so one-level types always get
				// level 0.
				if (randomLevels)
					slotLevel = GameUtil.randomRange(0, TutorialScript.getMaxLevel(type));
				else
					slotLevel = getMaxLevel(type);
				GameState.getHome().performAction(Building.create(GameState.getHome(), type, slotLevel, (byte) 0));
			}
			type++;
		}
	}
}
