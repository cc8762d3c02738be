/*
 * Draws a menu entry's text inside a bordered panel. measure wraps the text to the box width less
 * one border on each side and sets the height. paint then centres the box in the item area, draws
 * the panel and shrinks MenuScreen.itemX, itemY and itemWidth to the inner text area before Item's
 * painting draws the wrapped lines. paint relies on the lines and height that measure sets, so
 * measure must run first.
 */
import javax.microedition.lcdui.Graphics;

/** Text in a framed box of at least the given width and height (0 = fit the list / the text). */
public final class RectItem extends Item {

    private short boxWidth;
    private short boxHeight;

    public RectItem(int textId, short boxWidth, short boxHeight) {
        super(GameUtil.getText(textId), 1);
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
    }

    private int width() {
        // A width of zero or less, or one wider than the list, falls back to the list width: 300
        // in a 200-wide list gives 200.
        return this.boxWidth <= 0 || this.boxWidth > this.owner.listWidth ? this.owner.listWidth : this.boxWidth;
    }

    public final void measure() {
        int border = GameUtil.spriteWidth(7);
        this.lines = GameUtil.wrapText(this.text, GameUtil.getFont(this.fontId), this.width() - 2 * border);
        this.height = Math.max(this.lines.length * GameUtil.fontHeight(this.fontId) + 2 * border, this.boxHeight);
    }

    public final void paint(Graphics g) {
        int border = GameUtil.spriteWidth(7);
        int width = this.width();
        MenuScreen.itemX += (MenuScreen.itemWidth - width) / 2;
        MenuScreen.itemWidth = width;
        GameUtil.drawPanel(g, MenuScreen.itemX, MenuScreen.itemY, width, this.height, 7, 60, GameUtil.getColor(12));
        MenuScreen.itemX += border;
        MenuScreen.itemWidth -= 2 * border;
        // Centres the lines vertically when boxHeight makes the box taller than the text.
        MenuScreen.itemY += (this.height - this.lines.length * GameUtil.fontHeight(this.fontId)) / 2;
        super.paint(g);
    }
}
