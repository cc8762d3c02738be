import javax.microedition.lcdui.Graphics;

/** A paragraph of text, wrapped to the list width. */
public class Item extends Entity {

    public String text;
    public int fontId;
    public String[] lines;
    /** anchor of the lines (Graphics constants) */
    public int x;
    public int colorA;
    public int colorB;

    public Item(String text) {
        this(text, 1);
    }

    public Item(String text, int fontId) {
        this.text = text;
        this.fontId = fontId;
        this.x = 17;
        this.colorA = GameUtil.getColor(22);
        this.colorB = GameUtil.getColor(19);
    }

    public Item(int textId, byte fontId, byte anchor) {
        this(GameUtil.getText(textId), fontId);
        this.x = anchor;
    }

    public void measure() {
        this.lines = GameUtil.wrapText(this.text, GameUtil.getFont(this.fontId), this.owner.listWidth);
        this.height = this.lines.length * GameUtil.fontHeight(this.fontId);
    }

    public void paint(Graphics g) {
        this.owner.drawLines(g, this.lines, this.fontId, this.x, 1, this.colorA, this.colorB);
    }
}
