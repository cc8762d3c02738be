/*
 * List entry that shows an Alert's icon beside its wrapped text. Activating it activates the
 * alert, and when the alert has details, key 7 opens them as a text menu. measure sizes the entry
 * before paint runs, reserving the same icon and margin space that paint later cuts from the
 * shared MenuScreen rectangle.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemView extends Item {

    private Alert alert;

    public ItemView(Alert alert) {
        super(alert.text);
        this.alert = alert;
        this.selectable = true;
    }

    public final void measure() {
        // The subtracted 5 plus the icon width matches iconSpace in paint, and the 6 matches
        // paint's 3-pixel inset on each side.
        this.lines = GameUtil.wrapText(this.text, GameUtil.getFont(this.fontId), this.owner.listWidth - 5 - GameUtil.spriteWidth(118) - 6);
        // The height is the taller of the text block and the icon, plus 6 pixels of padding.
        this.height = Math.max(this.lines.length * GameUtil.fontHeight(this.fontId), GameUtil.spriteHeight(118)) + 6;
    }

    public final int getSoftKeyIcon() {
        return this.alert.details == null?-1:5;
    }

    public final boolean handleKey(int key, boolean pressed) {
        switch(key) {
        case 7:
            if(this.alert.details != null) {
                MenuScreen.fromText(this.alert.details).rightSoftMode = 2;
                return true;
            }
        // Key 7 without details falls through to here and is reported as unhandled.
        default:
            return false;
        }
    }

    public final boolean activate() {
        this.alert.activate();
        return true;
    }

    public final void paint(Graphics graphics) {
        int iconSpace = GameUtil.spriteWidth(118) + 5;
        int padX = GameUtil.spriteWidth(7);
        int padY = GameUtil.spriteHeight(7);
        if(this.isFocused()) {
            GameUtil.drawPanel(graphics, MenuScreen.itemX + padX, MenuScreen.itemY + padY, MenuScreen.itemWidth - (padX << 1), MenuScreen.itemHeight - (padY << 1), 7, 60, GameUtil.getColor(12));
        }

        // Shrinks the shared MenuScreen item rectangle in place, so the focus panel above must be
        // drawn first on the full area.
        MenuScreen.itemWidth -= 6;
        MenuScreen.itemHeight -= 6;
        MenuScreen.itemX += 3;
        MenuScreen.itemY += 3;
        GameUtil.drawFrameAnchored(graphics, MenuScreen.itemX, MenuScreen.itemY, 118, this.alert.icon, 20);
        MenuScreen.itemWidth -= iconSpace;
        MenuScreen.itemX += iconSpace;
        this.owner.drawLines(graphics, this.lines, this.fontId, this.anchor, 0, this.color, this.shadowColor);
    }
}
