/*
 * A map unit that runs a script of packed int commands in a loop, one tick at a time. tick()
 * counts down waitTicks, then either starts the command at scriptPos through executeCommand, or
 * applies that command's finishing effect once a walk (state 2) or a timed wait (states 3 to 5)
 * has ended, and then calls advanceScript. A command that walks starts on one tick and finishes on
 * a later one, and command holds its packed value in between. moveTo plans a Path and hands each
 * later tick to advanceMovement. Position is a tile plus a pixel offset, and the unit sits in a
 * per-tile doubly linked list in world.sprites while it is linked.
 */
import java.util.Vector;

// Commands are packed ints: the top byte selects the operation,
// EconomyManager splits out the category and the amount below it.
public final class Worker {

	private TileMap world;
	public Building base;
	/**
	 * Building the current command walks to or acts on. It is set by the 0x80000000, 0x90000000
	 * and 0x70000000 searches, or from outside through setFocus.
	 */
	private Building focus;
	public MapObject carryItem;
	int animation;
	int facing;
	Animation sprites;
	public int tileX;
	public int tileY;
	private int pathX;
	private int pathY;
	/**
	 * Pixel offset from tileX/tileY, at 11 pixels per tile. advanceMovement keeps the target
	 * offset within 0 to 11 on x and -11 to 0 on y.
	 */
	public int offsetX;
	public int offsetY;
	private int targetOffsetX;
	private int targetOffsetY;
	private int recoil;
	boolean reachable;
	private int[] script;
	/**
	 * Working register for the A0 to A7 commands; the fetch commands also load goods amounts into
	 * it.
	 */
	private int accumulator;
	private int scriptPos;
	/**
	 * Packed command in progress, kept from its start until tick() finishes it; 0 when there is
	 * none.
	 */
	private int command;
	/**
	 * tick() treats 0, 9 and 10 as ready to start a command, 1 as resting, 2 as walking, 3 to 5 as
	 * timed waits and 11 as re-planning a route that has no path.
	 */
	private int state;
	private int waitTicks;
	Path route;
	private int stepDir;
	private int routeIndex;
	private int mode;
	/**
	 * Packed category and amount being carried, or 0 when empty. resetCommand turns a non-zero
	 * value into a 0x23000000 command.
	 */
	private int cargo;
	/**
	 * Links in the list headed at world.sprites[cellX][cellY]. cellX holds 0x80000000 while the
	 * unit is not linked.
	 */
	Worker cellPrev;
	Worker cellNext;
	private int cellX;
	private int cellY;

	/**
	 * Modes 0 and 1 are added to world.floaters and get world.home as base. Any other mode is
	 * returned unregistered with base still null, so updateAnimation uses its mode branch.
	 */
	public static Worker create(TileMap world, int mode) {
		Worker unit = new Worker();
		unit.mode = mode;
		unit.world = world;
		switch (mode) {
			case 0:
				world.floaters.addElement(unit);
				unit.setBase(null);
				break;
			case 1:
				world.floaters.addElement(unit);
				unit.setBase(null);
				break;
		}
		return unit;
	}

	/**
	 * Leaving rest state 1 makes the next tick check again whether the unit stands on the new
	 * base. A null argument falls back to world.home.
	 */
	public final void setBase(Building buildingbase) {
		if (state == 1)
			setState(0);
		if (buildingbase != null)
			base = buildingbase;
		else
			base = world.home;
	}

	public final void setFocus(Building focusnode) {
		// Only clearing a focus that is set has side effects. In state 3 the unit is first placed
		// on the old focus tile with zero offsets, and in every state the script is dropped.
		if (focus != null && focusnode == null)
			switch (state) {
			case 3:
				tileX = focus.posX;
				tileY = focus.posY;
				offsetX = 0;
				offsetY = 0;
				// fall through
			default:
				setScript(null);
				break;
			}
		focus = focusnode;
	}

	public final void setScript(int[] newScript) {
		// Passing the current script again keeps its position. Otherwise resetCommand runs before
		// the swap, which may turn carried cargo into a pending 0x23000000, and the new script
		// starts at entry 0.
		if (script == newScript)
			return;
		resetCommand();
		script = newScript;
		scriptPos = 0;
		carryItem = null;
	}

	public final void tick() {
		// Nothing else happens while a wait runs; the tick on which it reaches zero goes on into
		// the state switch.
		if (waitTicks != 0) {
			if (--waitTicks > 0)
				return;
			waitTicks = 0;
		}
		switch (state) {
		case 0:
		case 9:
		case 10:
			// Ready states read script[scriptPos] on every tick, so a command that returns without
			// advancing or changing state is retried.
			if (script != null) {
				command = script[scriptPos];
				executeCommand();
				return;
			}
			// Without a script the unit walks back to base and then rests in state 1.
			if (tileX != base.posX || tileY != base.posY) {
				moveToTarget(base);
				return;
			}
			setState(1);
			return;
		case 1:
			if (script != null) {
				setState(0);
				command = script[scriptPos];
				executeCommand();
			}
			return;
		case 2:
			// Walking finishes the command only on the tick the route runs out.
			if (!advanceMovement())
				return;
			break;
		case 3:
		case 4:
		case 5:
		case 6:
			break;
		case 11:
			// Tries again every tick toward the route's last entry until a path exists.
			moveTo(route.xs.last(), route.ys.last());
			return;
		default:
			return;
		}
		// the current command has run its course: finish it
		if (command != 0) {
			int cmd = EconomyManager.typeMask(command);
			int param = EconomyManager.categoryMask(command);
			int operand = EconomyManager.valueMask(command);
			switch (cmd) {
			case 0x80000000:
				// The target counts only while it is still the structure at its own tile.
				if (focus != null && focus == world.getStructureAt(focus.posX, focus.posY)) {
					int goods = -1;
					if (focus.hasSlots()) {
						// Takes the highest-index slot whose low 16 bits are non-zero and keeps
						// bits 16 to 23. For example, a count of 0x030005 yields goods 0x030005
						// and leaves 0x030000. The claim is registered again only if pendingCount
						// is still non-zero.
						for (int i = focus.counts.length; --i >= 0;) {
							if ((focus.counts[i] & 0xffff) > 0) {
								goods = focus.counts[i];
								focus.counts[i] &= 0xff0000;
								focus.map.releaseClaim(focus);
								if (focus.pendingCount() != 0)
									focus.map.registerClaim(focus);
								break;
							}
						}
					}
					// goods stays -1 when no slot holds anything, and both registers receive it.
					accumulator = goods;
					cargo = accumulator;
				} else {
					// Target gone: the command is dropped and the unit is placed on its base tile.
					resetCommand();
					tileX = base.posX;
					tileY = base.posY;
				}
				// Every outcome here leaves base as focus, so a 0x03000000 issued next walks to
				// base.
				focus = base;
				break;
			case 0x90000000:
				// Leaves its cell list and pauses for randomRange(2, 15) times 5 ticks.
				waitTicks = GameUtil.randomRange(2, 15) * 5;
				removeFromCell();
				break;
			case 0x91000000:
				world.floaters.removeElement(this);
				removeFromCell();
				break;
			case 0x02000000:
				tileX = base.posX;
				tileY = base.posY;
				break;
			case 0x03000000:
				tileX = focus.posX;
				tileY = focus.posY;
				break;
			case 0x10000000:
			case 0x11000000:
			case 0x12000000:
			case 0x30000000:
			case 0x31000000:
				cargo = 0;
				break;
			case 0x20000000: {
				// With operand 4, a left value of 4 raises no alert, 2 calls setAlert(..., 0) and
				// 0 calls setAlert(..., 1).
				int left = focus.deposit(param, operand);
				cargo = 0;
				if (left < operand)
					focus.setAlert(EconomyManager.alertType(param), left == 0 ? 1 : 0);
				break;
			}
			case 0x21000000:
			case 0x22000000: {
				// Subtracts the carried amount from accumulator without going below 0, then
				// deposits exactly what cargo holds.
				accumulator -= EconomyManager.valueMask(cargo);
				accumulator = Math.max(accumulator, 0);
				int left = focus.deposit(EconomyManager.categoryMask(cargo), EconomyManager.valueMask(cargo));
				cargo = 0;
				if (left < operand)
					focus.setAlert(EconomyManager.alertType(param), left == 0 ? 1 : 0);
				break;
			}
			case 0x23000000:
				// hand the carried goods back to the stock
				EconomyManager.addStock(param, operand);
				cargo = 0;
				break;
			case 0x40000000:
				// Only an item with 0x20 in the upper nibble of kind is flagged 0x80 and reset to
				// level 0.
				if (carryItem != null && (carryItem.kind & 0xf0) == 32) {
					carryItem.flags |= 0x80;
					carryItem.level = 0;
				}
				break;
			case 0x41000000:
				// Kind 38 is left as is. Kind 37 keeps its flags, and every other kind also loses
				// flag 0x80.
				switch (carryItem.kind) {
				case 37:
					carryItem.level = 0;
					carryItem.frame = 0;
					break;
				case 38:
					break;
				default:
					carryItem.flags &= ~0x80;
					carryItem.level = 0;
					carryItem.frame = 0;
					break;
				}
				break;
			case 0x42000000:
				cargo = 0;
				break;
			case 0x71000000:
				// Clearing focus means a repeated 0x71000000 takes its null branch.
				focus.setStatus(0);
				focus = null;
				break;
			default:
				break;
			}
		}
		advanceScript();
	}

	/**
	 * Walking commands call moveToTarget and return, so tick() finishes them on arrival. Commands
	 * that break reach advanceScript at the end. Those that return without moving or changing
	 * state run again on the next tick.
	 */
	private void executeCommand() {
		int cmd = EconomyManager.typeMask(command);
		int param = EconomyManager.categoryMask(command);
		int operand = EconomyManager.valueMask(command);
		switch (cmd) {
		case 0x80000000:
			// With no claims the unit waits 50 ticks and retries the same entry, because
			// resetCommand leaves scriptPos alone.
			if (world.hasClaims()) {
				focus = world.findBestTarget(this);
				if (focus != null) {
					moveToTarget(focus);
					return;
				}
				// The script is cleared directly rather than through setScript, so cargo is not
				// converted.
				setState(0);
				script = null;
				return;
			}
			resetCommand();
			waitTicks = 50;
			return;
		case 0x90000000: {
			// The value is tested against 1 << building.type, so it acts as a type mask limited by
			// base.supply. A mask of 0 returns and the entry is retried.
			int structuretype = TutorialScript.getRange(base.level, 4);
			Vector vector = world.structures;
			int i = vector.size();
			int j = GameUtil.random(i);
			focus = null;
			if ((structuretype &= base.supply) == 0)
				return;
			// Scans each structure once from a random start: with 5 structures and j = 2 the order
			// is 1, 0, 4, 3, 2.
			for (int k = i; --k >= 0;) {
				Building building = (Building) vector.elementAt((k + j) % i);
				if ((structuretype & 1 << building.type) != 0 && moveToTarget(building)) {
					focus = building;
					break;
				}
			}
			if (focus == null) {
				world.floaters.removeElement(this);
				removeFromCell();
			}
			return;
		}
		case 0x91000000:
			if (!moveToTarget(base)) {
				world.floaters.removeElement(this);
				removeFromCell();
			}
			return;
		// A0 to A4 set, add, subtract (clamped at 0), multiply and divide the accumulator by
		// operand, then advance.
		case 0xA0000000:
			accumulator = operand;
			break;
		case 0xA1000000:
			accumulator += operand;
			break;
		case 0xA2000000:
			accumulator = Math.max(accumulator - operand, 0);
			break;
		case 0xA3000000:
			accumulator *= operand;
			break;
		case 0xA4000000:
			accumulator /= operand;
			break;
		// Jumps write scriptPos and return without calling advanceScript, so the target runs on
		// the next tick. A6 jumps on a non-zero accumulator and A7 on zero.
		case 0xA5000000:
			scriptPos = operand;
			return;
		case 0xA6000000:
			if (accumulator != 0) {
				scriptPos = operand;
				return;
			}
			advanceScript();
			return;
		case 0xA7000000:
			if (accumulator == 0) {
				scriptPos = operand;
				return;
			}
			advanceScript();
			return;
		case 0xF0000000:
			setState(0);
			waitTicks = GameUtil.randomRange(2, 15);
			break;
		case 0xF1000000:
			// Advances first so the rest ends on the following entry; setState(1) replaces the
			// state that advanceScript chose.
			advanceScript();
			setState(1);
			waitTicks = GameUtil.randomRange(100, 140);
			return;
		case 0xF2000000:
			cargo = param | operand;
			break;
		case 0xF3000000:
			mode = operand;
			break;
		case 0x02000000:
			moveToTarget(base);
			return;
		case 0x03000000:
			moveToTarget(focus);
			return;
		case 0x04000000: {
			// Among parts with 0x20 in the upper nibble of kind, readyItem is the last level-10
			// part met and freeItem the last one without flag 0x80.
			carryItem = null;
			MapObject readyItem = null;
			MapObject freeItem = null;
			int length = focus.parts.length;
			int start = GameUtil.random(length);
			for (int j = length; --j >= 0;) {
				MapObject item = focus.parts[(j + start) % length];
				if ((item.kind & 0xf0) == 0x20) {
					if (item.level == 10)
						readyItem = item;
					if ((item.flags & 0x80) == 0)
						freeItem = item;
				}
			}
			// A ready item wins and sets accumulator to 1. A free item sets it to 0 unless its
			// kind is 0x26. With neither, focus is switched off.
			if (readyItem != null) {
				carryItem = readyItem;
				accumulator = 1;
			} else
			if (freeItem != null && freeItem.kind != 0x26) {
				carryItem = freeItem;
				accumulator = 0;
			} else {
				focus.setActive(false);
			}
			if (carryItem != null) {
				moveToTarget(carryItem);
				return;
			}
			resetCommand();
			waitTicks = 50;
			return;
		}
		case 0x06000000:
			if (world.home == null) {
				waitTicks = GameUtil.randomRange(2, 15);
				return;
			}
			moveToTarget(world.home);
			return;
		case 0x07000000: {
			// step to a random free neighbouring tile
			int dir = GameUtil.random(4);
			int x = tileX + GameState.deltaX(dir);
			int y = tileY + GameState.deltaY(dir);
			// A blocked tile leaves the state unchanged, so a new random direction is tried on the
			// next tick.
			if (world.tiles[x][y].isPlain() && world.objects[x][y] == null)
				moveTo(x, y);
			return;
		}
		case 0x10000000: {
			int taken;
			if ((taken = EconomyManager.takeFromStock(param, operand)) > 0) {
				cargo = param | taken;
				moveToTarget(focus);
				return;
			}
			// State 10 runs like state 0 in tick(), so the entry is retried. The alert goes to
			// focus, or to home when param has no category part.
			setState(10);
			if (EconomyManager.categoryMask(param) != 0) {
				focus.setAlert(EconomyManager.alertType(param), 1);
				return;
			}
			world.home.setAlert(EconomyManager.alertType(0), 1);
			return;
		}
		case 0x11000000:
			accumulator = EconomyManager.consumeStock(param, operand);
			if (accumulator > 0) {
				cargo = param | accumulator;
				moveToTarget(focus);
				// A delivery below the low 4 bits of operand raises the alert with 0; a delivery
				// of nothing raises it with 1 and waits in state 10.
				if (accumulator < (operand & 0xf))
					focus.setAlert(EconomyManager.alertType(param), 0);
				return;
			}
			focus.setAlert(EconomyManager.alertType(param), 1);
			setState(10);
			return;
		case 0x12000000:
			accumulator = EconomyManager.drain(operand, carryItem);
			if (accumulator > 0) {
				cargo = param | accumulator;
				moveToTarget(focus);
				return;
			}
			waitTicks = GameUtil.randomRange(2, 15);
			return;
		case 0x13000000:
			if (cargo > 0) {
				accumulator = EconomyManager.valueMask(cargo);
				moveToTarget(focus);
				return;
			}
			setState(10);
			return;
		case 0x20000000:
			cargo = param | operand;
			// Raises an alert when focus already holds its maximum of this category, but still
			// walks there.
			if (focus.countOf(param) >= focus.maxSlots())
				focus.setAlert(EconomyManager.alertType(param), 1);
			moveToTarget(focus);
			return;
		case 0x21000000: {
			// Category and amount come from accumulator, which a 0x80000000 pickup fills. An
			// operand of 0 carries everything; otherwise at most operand, so 5 held with operand 3
			// carries 3.
			int good = EconomyManager.categoryMask(accumulator);
			if (operand == 0)
				operand = EconomyManager.valueMask(accumulator);
			cargo = good | Math.min(EconomyManager.valueMask(accumulator), operand);
			if (focus.countOf(good) >= focus.maxSlots())
				focus.setAlert(EconomyManager.alertType(good), 1);
			moveToTarget(focus);
			return;
		}
		case 0x22000000:
			accumulator = EconomyManager.drain(operand, carryItem);
			if (operand == 0)
				operand = accumulator;
			cargo = param | Math.min(accumulator, operand);
			moveToTarget(focus);
			return;
		case 0x40000000:
			// The operand sets the wait, and tick() finishes the action when the wait runs out.
			waitTicks = operand;
			setState(3);
			return;
		case 0x41000000:
			waitTicks = operand;
			setState(4);
			return;
		case 0x42000000:
			setState(5);
			waitTicks = operand;
			return;
		case 0x51000000: {
			// Below the stat-15 target the base gains one unit. Exactly at the target, an alert is
			// posted if any type-0 node still has room. The case advances on its own, so it
			// returns.
			int amount = base.amount(base.owner);
			int target = base.getStat(15);
			if (amount < target) {
				TutorialScript.triggerAdvice(9);
				base.addStock(1, base.owner);
			}
			if (amount == target) {
				// raise an alert while any node still has room
				Vector nodes = base.map.getUnitsOfType(0);
				for (int i = nodes.size(); --i >= 0;) {
					Node node = (Node) nodes.elementAt(i);
					if (node.amount(0) < node.getCapacity()) {
						MapController.postAlert((byte) 2, base);
						break;
					}
				}
			}
			advanceScript();
			return;
		}
		case 0x70000000: {
			focus = null;
			Vector structures = world.extras;
			for (int j = structures.size(); --j >= 0;) {
				Building building;
				Path path;
				if ((building = (Building) structures.elementAt(j)).type == 1 && building.kind == operand && (path = Path.findPath(world, tileX, tileY, building.posX, building.posY, 1)) != null && path.hasPath() && (focus == null || building.parts[0].level > focus.parts[0].level))
					focus = building;
			}
			if (focus != null) {
				// Setting the level to 0x80000000, the smallest int, makes this building lose the
				// level comparison in later searches.
				focus.parts[0].level = 0x80000000;
				moveToTarget(focus);
				MapController.removeAlert((byte) 12, focus);
				return;
			}
			// If nothing is found, the unit waits 50 ticks when at base. Elsewhere the command
			// becomes 0x02000000, so arrival places the unit on the base tile.
			if (tileX == base.posX && tileY == base.posY) {
				waitTicks = 50;
				return;
			}
			command = 0x02000000;
			moveToTarget(base);
			return;
		}
		case 0x71000000:
			if (focus == null) {
				setState(0);
				waitTicks = 15;
				break;
			}
			// A focus still in place is marked as in 0x70000000 and waited on in state 3 for
			// randomRange(2, 15) times 10 ticks. A focus that has gone skips to the next entry.
			if (focus == world.getStructureAt(focus.posX, focus.posY)) {
				focus.parts[0].level = 0x80000000;
				waitTicks = GameUtil.randomRange(2, 15) * 10;
				MapController.removeAlert((byte) 12, focus);
				setState(3);
				return;
			}
			advanceScript();
			return;
		default:
			break;
		}
		advanceScript();
	}

	/**
	 * Wraps at the end of the script, or clears command when there is no script. A mode 0 unit
	 * then enters state 0 with no wait when defaultLimit exceeds random(50), and state 9
	 * otherwise; other modes take state 0.
	 */
	private void advanceScript() {
		if (script == null) {
			scriptPos = 0;
			command = 0;
		} else
		if (++scriptPos >= script.length)
			scriptPos = 0;
		switch (mode) {
		case 0:
			if (EconomyManager.defaultLimit > GameUtil.random(50)) {
				setState(0);
				waitTicks = 0;
				return;
			}
			setState(9);
			return;
		default:
			setState(0);
			return;
		}
	}

	private void resetCommand() {
		// A pending 0x23000000 is kept. Carried cargo becomes such a command, which adds the goods
		// back to stock when it finishes; only an empty unit is cleared and set to state 0.
		if (EconomyManager.typeMask(command) == 0x23000000)
			return;
		if (cargo != 0) {
			command = 0x23000000 | cargo;
			return;
		}
		command = 0;
		setState(0);
	}

	/**
	 * Returns whether a path exists. reachable, passed to findPath as 1, holds only when the
	 * destination has a structure and the unit stands on a structure or on an object with flag 4.
	 */
	private boolean moveTo(int desttilex, int desttiley) {
		Building building = world.getStructureAt(desttilex, desttiley);
		Node node = world.getStructureAt(tileX, tileY);
		reachable = building != null && (node != null || world.objects[tileX][tileY] != null && world.objects[tileX][tileY].hasFlag4());
		if (node != null) {
			tileX = node.posX;
			tileY = node.posY;
		}
		route = Path.findPath(world, tileX, tileY, desttilex, desttiley, reachable ? 1 : 0);
		if (route != null && route.hasPath()) {
			// Paths are walked from index 0 when goalKey packs the start tile (tile 3,7 packs to
			// 0x30007), otherwise from the last index down. Starting on a structure skips its own
			// entry.
			if (route.goalKey == (tileX << 16 | tileY)) {
				routeIndex = 0;
				stepDir = 1;
			} else {
				routeIndex = route.xs.size - 1;
				stepDir = -1;
			}
			if (node != null)
				routeIndex += stepDir;
			tileX = route.xs.get(routeIndex);
			tileY = route.ys.get(routeIndex);
		}
		targetOffsetX = 0;
		targetOffsetY = 0;
		pathX = tileX;
		pathY = tileY;
		// Even with an empty path the unit enters state 2, where advanceMovement passes it to
		// state 11.
		setState(2);
		if (route != null && route.hasPath())
			return true;
		else
			return false;
	}

	private boolean moveToTarget(Action action) {
		return moveTo(action.getGridX(), action.getGridY());
	}

	// Walks one pixel along the route; true once the route is used up.
	private boolean advanceMovement() {
		if (route != null && !route.hasPath()) {
			setState(11);
			return false;
		}
		// The unit is unlinked for the step and linked again at the end, since its tile may
		// change.
		removeFromCell();
		if (offsetX == targetOffsetX && offsetY == targetOffsetY) {
			// Without a route the walk counts as finished at once.
			if (route == null)
				return true;
			int nextX = route.xs.get(routeIndex);
			int nextY = route.ys.get(routeIndex);
			// Completes a pending +x or -y step by folding offset 11 or -11 into the tile.
			if (offsetX == 11) {
				offsetX -= 11;
				targetOffsetX -= 11;
				tileX++;
				pathX++;
			}
			if (offsetY == -11) {
				offsetY += 11;
				targetOffsetY += 11;
				tileY--;
				pathY--;
			}
			// Advances past the reached entry and moves the cursor onto any entries holding
			// structures. Running off either end clears the route, zeroes the offsets and reports
			// arrival.
			if (pathX == nextX && pathY == nextY) {
				do {
					routeIndex += stepDir;
					if (routeIndex < 0 || routeIndex >= route.length) {
						targetOffsetX = 0;
						offsetX = 0;
						targetOffsetY = 0;
						offsetY = 0;
						route = null;
						if (base != null && base.type != 17) {
							tileX = pathX;
							tileY = pathY;
						}
						return true;
					}
					nextX = route.xs.get(routeIndex);
					nextY = route.ys.get(routeIndex);
					if (world.getStructureAt(nextX, nextY) != null) {
						pathX = nextX;
						pathY = nextY;
					}
				} while (world.getStructureAt(nextX, nextY) != null);
			}
			tileX = pathX;
			tileY = pathY;
			// Aims 11 pixels toward the next entry, then folds the target into 0..11 on x. For a
			// deltaX of -1, the target -11 becomes 0 with offset 11 and tileX one less, so the
			// tile changes at once; a +1 target of 11 changes the tile only on arrival.
			int dir = GameState.direction(tileX, tileY, nextX, nextY);
			targetOffsetX += GameState.deltaX(dir) * 11;
			targetOffsetY += GameState.deltaY(dir) * 11;
			while (targetOffsetX > 11) {
				offsetX -= 11;
				targetOffsetX -= 11;
				tileX++;
				pathX++;
			}
			while (targetOffsetX < 0) {
				offsetX += 11;
				targetOffsetX += 11;
				tileX--;
				pathX--;
			}
			while (targetOffsetY < -11) {
				offsetY += 11;
				targetOffsetY += 11;
				tileY--;
				pathY--;
			}
			while (targetOffsetY > 0) {
				offsetY -= 11;
				targetOffsetY -= 11;
				tileY++;
				pathY++;
			}
			updateFacing();
		}
		// One pixel per axis per tick, so a straight step takes 11 ticks.
		if (offsetX < targetOffsetX)
			offsetX++;
		else if (offsetX > targetOffsetX)
			offsetX--;
		if (offsetY < targetOffsetY)
			offsetY++;
		else if (offsetY > targetOffsetY)
			offsetY--;
		if (recoil > 0)
			recoil--;
		else if (recoil < 0)
			recoil++;
		insertIntoCell();
		return false;
	}

	/**
	 * Every entry into state 1 comes here; besides unlinking, it also empties cargo.
	 */
	private final void reset() {
		removeFromCell();
		animation = -1;
		facing = 0;
		cargo = 0;
		sprites.setSequence(null);
	}

	/**
	 * Picks animation and sequence from base.type and state, or from mode when base is null. For
	 * base types 0 and 2 and unlisted types, any state except 2 ends in reset, which also clears
	 * cargo.
	 */
	private void updateAnimation() {
		if (base != null) {
			switch (base.type) {
			case 0:
			case 2:
				animation = cargo != 0 ? 146 : 145;
				switch (state) {
				case 2:
					sprites.setSequence(Animation.defaultSeq);
					return;
				}
				reset();
				return;

			case 5:
				switch (state) {
				case 2:
					animation = cargo != 0 ? 149 : 147;
					sprites.setSequence(Animation.defaultSeq);
					return;
				case 3:
				case 4:
					animation = 148;
					sprites.setSequence(Animation.bendSeq);
					insertIntoCell();
					return;
				default:
					animation = 147;
					sprites.setSequence(Animation.flipSeq);
					return;
				}

			case 1:
				animation = 140 + base.level;
				switch (state) {
				case 2:
					sprites.setSequence(Animation.defaultSeq);
					insertIntoCell();
					return;
				}
				removeFromCell();
				return;

			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				switch (state) {
				case 0:
					sprites.stop();
					sprites.frame = 0;
					animation = 150;
					facing = 0;
					return;
				case 2:
					animation = 150;
					sprites.setSequence(Animation.defaultSeq);
					return;
				case 3:
					animation = 151;
					sprites.setSequence(Animation.turnSeq);
					insertIntoCell();
					return;
				case 4:
					animation = 151;
					sprites.setSequence(Animation.turnAltSeq);
					return;
				}
				return;

			case 17:
				switch (state) {
				case 2:
					animation = 152;
					sprites.setSequence(Animation.halfTurnSeq);
					return;
				case 3:
					animation = 153;
					sprites.setSequence(Animation.halfTurnSeq);
					insertIntoCell();
					return;
				}
				return;

			case 18:
				switch (state) {
				case 2:
					animation = 155;
					sprites.setSequence(Animation.defaultSeq);
					return;
				}
				return;

			case 19:
				switch (state) {
				case 2:
					animation = 154;
					sprites.setSequence(Animation.halfTurnSeq);
					return;
				}
				return;
			}
			reset();
			return;
		}
		switch (mode) {
		case 9:
			insertIntoCell();
			switch (state) {
			case 2:
				animation = 159;
				sprites.setSequence(Animation.defaultSeq);
				return;

			default:
				animation = 160;
				sprites.setSequence(Animation.idleSeq);
				return;
			}

		case 7:
			insertIntoCell();
			switch (state) {
			case 2:
				animation = 157;
				sprites.setSequence(Animation.defaultSeq);
				return;

			default:
				animation = 158;
				sprites.setSequence(Animation.idleSeq);
				return;
			}
		}
	}

	/**
	 * Directions 3, 0, 1 and 2 give facing 0, 16, 32 and 48; any other value keeps the old facing.
	 */
	private void updateFacing() {
		switch (GameState.direction(offsetX, offsetY, targetOffsetX, targetOffsetY)) {
		case 3:
			facing = 0;
			return;

		case 0:
			facing = 16;
			return;

		case 1:
			facing = 32;
			return;

		case 2:
			facing = 48;
			return;
		}
	}

	/**
	 * State 4 links the unit and faces it to 0, then shares state 3's sound step. The sound is
	 * scheduled only when base is on the home map, active, and has stat 17 other than -1.
	 */
	private void setState(int taskstate) {
		state = taskstate;
		switch (taskstate) {
		case 1:
			reset();
			break;
		case 2:
		case 7:
			insertIntoCell();
			updateFacing();
			updateAnimation();
			break;
		case 4:
			insertIntoCell();
			facing = 0;
			// fall through
		case 3: {
			int slotIndex;
			if (GameState.getHome() == base.map && base.active && (slotIndex = base.getStat(17)) != -1)
				EconomyManager.scheduleSound(HG.elapsed, slotIndex);
			break;
		}
		default:
			break;
		}
		updateAnimation();
	}

	/**
	 * Pushes the unit onto the front of its tile's list. Calling removeFromCell first stops it
	 * from being linked twice.
	 */
	private void insertIntoCell() {
		removeFromCell();
		cellX = tileX;
		cellY = tileY;
		cellNext = world.sprites[cellX][cellY];
		cellPrev = null;
		if (cellNext != null)
			cellNext.cellPrev = this;
		world.sprites[cellX][cellY] = this;
	}

	/**
	 * Does nothing when cellX holds 0x80000000. Otherwise it splices the unit out, moving the head
	 * when there is no predecessor.
	 */
	public final void removeFromCell() {
		if (cellX == 0x80000000)
			return;
		if (world.sprites[cellX][cellY] != null) {
			if (cellPrev != null)
				cellPrev.cellNext = cellNext;
			else
				world.sprites[cellX][cellY] = cellNext;
			if (cellNext != null)
				cellNext.cellPrev = cellPrev;
		}
		cellPrev = null;
		cellNext = null;
		cellX = 0x80000000;
	}

	/**
	 * Starts unlinked, so the first removeFromCell does nothing.
	 */
	private Worker() {
		sprites = new Animation();
		cellX = 0x80000000;
		cellY = 0x80000000;
	}
}
