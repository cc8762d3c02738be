import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// An objective of the level, checked against the running game. kind >> 12 says what it asks:
// 1 a building of type target, 3 more than target people, 4 target (type << 16 | amount) in stock,
// 5 target people in house class extra, 6 city rank target (of the region, or of any own region),
// 7 target ships of kind extra, 8 target (type << 16 | amount) produced or earned from now on,
// 10 the region is the player's, 11 target battles won.
public final class GameEvent {
    private int kind;
    private int nameText;
    private int descText;
    private int target;
    private int extra = -1;
    private TileMap region;
    private int count;

    public GameEvent(int kind, int nameText, int descText, int target, Object extra) {
        this.kind = kind;
        this.nameText = nameText;
        this.descText = descText;
        this.target = target;
        if (extra != null)
            this.extra = ((Integer) extra).intValue();
    }

    public GameEvent(int kind, int descText, TileMap region, int target) {
        this.kind = kind;
        this.nameText = -1;
        this.descText = descText;
        this.region = region;
        this.target = target;
    }

    public GameEvent(DataInputStream in) throws IOException {
        kind = in.readInt();
        nameText = in.readInt();
        descText = in.readInt();
        target = in.readInt();
        extra = in.readInt();
        int index = in.readByte();
        region = index == -1 ? null : GameState.getRegion(index);
        count = in.readInt();
    }

    public void save(DataOutputStream out) throws IOException {
        out.writeInt(kind);
        out.writeInt(nameText);
        out.writeInt(descText);
        out.writeInt(target);
        out.writeInt(extra);
        out.writeByte(region == null ? -1 : GameState.indexOf(region));
        out.writeInt(count);
    }

    public void onStock(int resource, int delta) {
        if (kind >> 12 == 8 && delta > 0 && EconomyManager.categoryMask(resource) == EconomyManager.categoryMask(target))
            count += delta;
    }

    // a battle won by the player at the node
    public void onArrive(Node node) {
        if (kind >> 12 == 11)
            count++;
    }

    // a battle lost at the node: it does not count
    public void onLeave(Node node) {
    }

    public boolean isDone() {
        return current() >= needed();
    }

    private int needed() {
        switch (kind >> 12) {
        case 3:
            return target + 1;
        case 4:
        case 8:
            return EconomyManager.valueMask(target);
        case 1:
        case 10:
            return 1;
        default:
            return target;
        }
    }

    private int current() {
        int value = 0;
        switch (kind >> 12) {
        case 4:
            return EconomyManager.stockOfType(target);

        case 7:
            for (int i = TileMap.getAllUnits().size(); --i >= 0;) {
                Unit unit = (Unit) TileMap.getAllUnits().elementAt(i);
                if (unit.kind == extra && unit.owner == 0)
                    value++;
            }
            return value;

        case 8:
        case 11:
            return count;

        case 10:
            return region.era == 0 ? 1 : 0;
        }
        if (region != null)
            return region.theme;
        for (int r = GameState.regionCount(); --r >= 0;) {
            TileMap map = GameState.getRegion(r);
            if (map.era != 0)
                continue;
            switch (kind >> 12) {
            case 1:
                if (map.getStructure(target, 0) != null)
                    value = 1;
                break;
            case 3:
                value += map.totalPopulation();
                break;
            case 5:
                value += map.resourceTotals[extra][0];
                break;
            case 6:
                value = Math.max(value, map.theme);
                break;
            }
        }
        return value;
    }

    // adds the objective's line to the objectives dialog; optional ones are greyed, reached ones green
    public void drawEvent(Canvas dialog, boolean optional) {
        String line = GameUtil.getText(descText);
        if (region != null)
            line += ' ' + region.levelName;
        else if (nameText != -1)
            line += ' ' + GameUtil.getText(nameText);
        int needed = needed();
        if (needed > 1 && kind >> 12 != 3) {
            int current = Math.min(current(), needed);
            if (kind >> 12 == 4 || kind >> 12 == 8) {
                current = EconomyManager.displayValue(EconomyManager.categoryMask(target) | current);
                needed = EconomyManager.displayValue(target);
            }
            line += ": " + current + '/' + needed;
        }
        int color = isDone() ? 0x008000 : optional ? 0x707070 : 0;
        dialog.setLabel(line, 1, color, color);
    }
}
