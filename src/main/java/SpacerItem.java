import javax.microedition.lcdui.Graphics;

/** An empty gap of a given height. */
public final class SpacerItem extends Entity {

    public SpacerItem(byte height) {
        this.height = height;
    }

    public final void paint(Graphics g) {
    }
}
