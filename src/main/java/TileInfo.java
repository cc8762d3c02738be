/*
 * Holds one map cell's sprite ids, flag bits and optional animations, and draws the cell according
 * to those flags.
 */
import javax.microedition.lcdui.Graphics;

public final class TileInfo {

    public int tileId;
    public int paletteId;
    public int flags;
    public Animation topItem;
    public Animation overlayItem;

    public TileInfo() {
    }

    public TileInfo(int tileId, int paletteId) {
        this.tileId = tileId;
        this.paletteId = paletteId;
    }

    public final void draw(Graphics graphics, int x, int y) {
        // Hidden takes priority and draws sprite 22 with topItem's frame, so a hidden tile
        // requires a non-null topItem.
        if(this.isHidden()) {
            GameUtil.drawSprite(graphics, x, y, 22, this.topItem.frame);
        } else if(this.isDisabled()) {
            // A blinking tile, whether disabled or not, gets sprite 23 underneath, using frame 0
            // when there is no topItem.
            if(this.isBlinking()) {
                GameUtil.drawSprite(graphics, x, y, 23, this.topItem != null?this.topItem.frame:0);
            }

            // The overlay animation's frame is ORed into the palette id.
            GameUtil.drawSprite(graphics, x, y, this.tileId, this.overlayItem == null?this.paletteId:this.paletteId | this.overlayItem.frame);
        } else if(this.isBlinking()) {
            if(this.topItem != null) {
                GameUtil.drawSprite(graphics, x, y, 23, this.topItem.frame);
            } else {
                GameUtil.drawSprite(graphics, x, y, 23, 0);
            }

            GameUtil.drawSprite(graphics, x, y, this.tileId, this.paletteId);
        } else {
            GameUtil.drawSprite(graphics, x, y, this.tileId, this.paletteId);
        }

    }

    public final boolean isHidden() {
        return (this.flags & 512) != 0;
    }

    public final boolean isDisabled() {
        return (this.flags & 16384) != 0;
    }

    public final boolean isBlinking() {
        return (this.flags & 1024) != 0;
    }

    public final boolean isPlain() {
        // 17920 is 16384 + 1024 + 512, so a tile is plain only when none of the disabled, blinking
        // or hidden bits is set.
        return (this.flags & 17920) == 0;
    }

    public final boolean isBlocked() {
        return (this.flags & 256) == 0;
    }
}
