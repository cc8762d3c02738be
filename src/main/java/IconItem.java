/*
 * Shows a text line beside a sprite frame. measure wraps the text into the list width minus the
 * sprite width and a 4-pixel gap, and sets the height to the taller of the text and the sprite,
 * plus 2. paint draws the frame first, then narrows the shared item box so the base Item paint
 * draws the lines to its right.
 */
import javax.microedition.lcdui.Graphics;

/** A line of text with an icon (a sprite frame) at its left. */
public final class IconItem extends Item {

    private int sprite;
    private int frame;

    public IconItem(int textId, int sprite, int frame) {
        super(GameUtil.getText(textId), 1);
        // 20 is Graphics TOP|LEFT; it replaces the centred default set by Item.
        this.anchor = 20;
        this.sprite = sprite;
        this.frame = frame;
    }

    public final void measure() {
        int iconSpace = GameUtil.spriteWidth(this.sprite) + 4;
        this.lines = GameUtil.wrapText(this.text, GameUtil.getFont(this.fontId), this.owner.listWidth - iconSpace);
        this.height = Math.max(this.lines.length * GameUtil.fontHeight(this.fontId), GameUtil.spriteHeight(this.sprite)) + 2;
    }

    public final void paint(Graphics g) {
        int iconSpace = GameUtil.spriteWidth(this.sprite) + 4;
        GameUtil.drawFrameAnchored(g, MenuScreen.itemX, MenuScreen.itemTextY, this.sprite, this.frame, 6);
        // This shifts MenuScreen's shared item box, not a copy, and this method does not shift it
        // back.
        MenuScreen.itemX += iconSpace;
        MenuScreen.itemWidth -= iconSpace;
        super.paint(g);
    }
}
