import javax.microedition.lcdui.Graphics;

/** One entry of a menu list. */
public abstract class Entity {

    public MenuScreen owner;
    public int height;
    public boolean selectable;

    /** Lays the entry out for the owner's list width and sets its height. */
    public void measure() {
    }

    public boolean activate() {
        return false;
    }

    public boolean handleKey(int action, boolean repeated) {
        return false;
    }

    /** Draws the entry in the box MenuScreen.itemX/itemY/itemWidth/itemHeight. */
    public abstract void paint(Graphics g);

    /** Frame of the left soft-key icon (sprite 121) for this entry, -1 for the screen's own. */
    public int getSoftKeyIcon() {
        return -1;
    }

    public final boolean isFocused() {
        return this.owner != null && this.owner.getSelectedItem() == this;
    }
}
