import java.util.Vector;

// One kind of alert (a shortage, a full store, a battle ...) with the buildings and ships it concerns.
public final class Alert {
    public byte type;
    // frame of the alert icon sprite 118
    public int icon;
    public String text;
    // longer explanation shown from the alert list, or null (no alert has one)
    public String details;
    // buildings and ships concerned; a null entry stands for the whole economy
    public Vector entities;
    public boolean dismissed;
    private int shown = -1;

    public Alert(byte type) {
        this.type = type;
        icon = type;
        // the alert texts are ids 126-138, one per type
        text = GameUtil.getText(125 + type);
    }

    public void add(Node node) {
        if (entities == null)
            entities = new Vector();
        entities.addElement(node);
    }

    public void remove(Node node) {
        if (entities != null)
            entities.removeElement(node);
    }

    public boolean isEmpty() {
        return entities == null || entities.isEmpty();
    }

    // moves the view to the next building or ship concerned; false if there is none
    public boolean activate() {
        int count = entities == null ? 0 : entities.size();
        // Each entity is tried at most once per call, starting after the last one shown, so
        // repeated calls cycle through them; null entries are skipped.
        for (int i = count; --i >= 0;) {
            // shown starts at -1, so the first call begins at index 0.
            if (++shown >= count)
                shown = 0;
            Node node = (Node) entities.elementAt(shown);
            if (node != null) {
                HG.setMode(1);
                Canvas dialog = new Canvas(16);
                dialog.region = node.map;
                dialog.setTarget(node);
                MapController.enqueueDialog(dialog);
                return true;
            }
        }
        // Also false when every entry is null.
        return false;
    }
}
