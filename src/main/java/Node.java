import java.util.Vector;

// Anything on a region that holds troops: a building or a ship.
public abstract class Node implements Action {
    public TileMap map;
    public int posX;
    public int posY;
    public byte owner;
    public EconomyManager economy;
    public int troops;

    // Troop limit of this node.
    public abstract int getCapacity();

    public int getGridX() {
        return posX;
    }

    public int getGridY() {
        return posY;
    }

    /**
     * Any other faction always sees zero here.
     */
    public final int amount(int faction) {
        return faction == owner ? troops : 0;
    }

    /**
     * Only the owner's count changes; other factions are ignored.
     */
    public final void addStock(int n, int faction) {
        if (faction == owner) {
            troops += n;
        }
    }

    public final void setStock(int n, int faction) {
        if (faction == owner) {
            troops = n;
        }
    }

    // Troops of the faction move here from its other nodes in the region.
    public final void give(int n, int faction) {
        // Walks the faction's nodes from the end and stops once n reaches 0. It skips this node
        // and nodes with a battle running (economy set). Troops leave the source at once, with one
        // effect queued per troop.
        Vector sources = map.getUnitsOfType(faction);
        for (int i = sources.size(); --i >= 0 && n > 0; ) {
            Node src = (Node) sources.elementAt(i);
            if (src == this || src.economy != null) {
                continue;
            }
            int k = Math.min(n, src.amount(faction));
            src.troops -= k;
            n -= k;
            while (--k >= 0) {
                map.queueEffect(src.posX, src.posY, posX, posY, 1, faction);
            }
        }
    }

    // Troops leave here for the faction's other nodes that have room.
    public final void take(int n, int faction) {
        // Never sends more than this node holds.
        n = Math.min(n, amount(faction));
        Vector targets = map.getUnitsOfType(faction);
        for (int i = targets.size(); --i >= 0 && n > 0; ) {
            Node dst = (Node) targets.elementAt(i);
            if (dst == this || dst.economy != null) {
                continue;
            }
            // Room counts troops already on their way (queued effects), so repeated takes cannot
            // overfill a node.
            int k = Math.min(n, dst.getCapacity() - dst.amount(faction) - map.countEffectsFor(dst, faction));
            if (k <= 0) {
                continue;
            }
            troops -= k;
            n -= k;
            while (--k >= 0) {
                map.queueEffect(posX, posY, dst.posX, dst.posY, 1, faction);
            }
        }
    }

    // Troops arrive; another faction's troops start or join a battle here.
    public final void receive(int n, int faction) {
        if (economy == null) {
            if (faction == owner) {
                troops += n;
                return;
            }
            // The constructor must set economy, which the next line uses. The defender's troops
            // become the first slot and the plain count drops to 0.
            new EconomyManager(this);
            economy.addSlot(troops, owner);
            troops = 0;
        }
        // Once a battle runs, every arrival, the owner's too, joins as a slot.
        economy.addSlot(n, faction);
    }

    public void setOwner(int faction) {
        owner = (byte) faction;
    }

    public void stop() {
        troops = 0;
    }
}
