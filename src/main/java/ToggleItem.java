/*
 * Menu entry backed by one save byte; it counts as on when that byte equals its value, and it
 * draws a two-frame box to show this. Mode 0 flips the byte between 0 and the value. Any other
 * mode sets the byte and clears the other toggles that share the mode.
 */
import javax.microedition.lcdui.Graphics;

public final class ToggleItem extends ActionItem {

    private byte address;
    private byte mode;
    private byte value;

    public ToggleItem(int id, byte address, byte mode, byte value) {
        super(id);
        this.address = address;
        this.mode = mode;
        this.value = value;
    }

    private boolean isOn() {
        return HG.getSaveByte(this.address) == this.value;
    }

    public final boolean activate() {
        if(this.mode == 0) {
            // Turning the toggle off writes 0 rather than some other value.
            HG.setSaveByte(this.address, this.isOn()?0:this.value);
        } else if(!this.isOn()) {
            // radio behaviour: switch off the other toggles of the same group
            HG.setSaveByte(this.address, this.value);
            int i = this.owner.itemCount;

            while(--i >= 0) {
                ToggleItem other;
                // A group is the set of toggles sharing this mode, and toggles with the same
                // address are skipped. An entry in these modes that is already on cannot be turned
                // off by activating it.
                if(this.owner.getItem(i) instanceof ToggleItem && (other = (ToggleItem)this.owner.getItem(i)).mode == this.mode && other.address != this.address) {
                    HG.setSaveByte(other.address, 0);
                }
            }
        }

        return true;
    }

    protected final void drawToggle(Graphics graphics) {
        // The box is one and a half sprite widths; for example, 10 becomes 15.
        int boxSize = GameUtil.spriteWidth(14) * 3 / 2;
        int padding = GameUtil.spriteWidth(13);
        // The width covers the text, 2 pixels and the box, capped at the list width. The item is
        // centred, and itemX and itemWidth are left describing the text area for the caller.
        int width = Math.min(GameUtil.measureText(this.text, GameUtil.getFont(2)) + 2 + boxSize, this.owner.listWidth);
        MenuScreen.itemWidth = width - boxSize;
        MenuScreen.itemX = this.owner.listLeft + boxSize + (this.owner.listWidth - width) / 2;
        if(this.isFocused()) {
            GameUtil.drawTiled(graphics, this.owner.listLeft + (this.owner.listWidth - width) / 2 - padding / 2, MenuScreen.itemY, width + padding, 13);
        }

        GameUtil.drawFrameAnchored(graphics, MenuScreen.itemX - boxSize / 2, MenuScreen.itemTextY, 14, this.isOn()?1:0, 3);
    }
}
