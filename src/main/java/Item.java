/*
 * Holds a paragraph for a menu list. measure must run before paint: it wraps the text to the
 * owner's listWidth to fill lines, and sets height to the line count times the font height. paint
 * hands those lines, the anchor, the colour and the shadow colour to the owner's drawLines.
 */
import javax.microedition.lcdui.Graphics;

/** A paragraph of text, wrapped to the list width. */
public class Item extends Entity {

    public String text;
    public int fontId;
    public String[] lines;
    /** anchor of the lines (Graphics constants) */
    public int anchor;
    public int color;
    public int shadowColor;

    public Item(String text) {
        this(text, 1);
    }

    public Item(String text, int fontId) {
        this.text = text;
        this.fontId = fontId;
        // 17 is Graphics TOP|HCENTER; the byte constructor and IconItem replace it.
        this.anchor = 17;
        this.color = GameUtil.getColor(22);
        this.shadowColor = GameUtil.getColor(19);
    }

    public Item(int textId, byte fontId, byte anchor) {
        this(GameUtil.getText(textId), fontId);
        this.anchor = anchor;
    }

    public void measure() {
        this.lines = GameUtil.wrapText(this.text, GameUtil.getFont(this.fontId), this.owner.listWidth);
        this.height = this.lines.length * GameUtil.fontHeight(this.fontId);
    }

    public void paint(Graphics g) {
        this.owner.drawLines(g, this.lines, this.fontId, this.anchor, 1, this.color, this.shadowColor);
    }
}
