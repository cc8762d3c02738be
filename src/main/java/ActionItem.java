/*
 * A selectable menu entry that passes its stored command and argument to HG.handleCommand when
 * activated, where -1 means none. measure sets the row height before paint. paint first lays the
 * label box out in MenuScreen's shared static itemX and itemWidth, then draws the centred text
 * over the focus bar.
 */
import javax.microedition.lcdui.Graphics;

/** A menu entry that runs a command through HG.handleCommand. */
public class ActionItem extends Item {

    public int command;
    public int arg;

    public ActionItem(int textId) {
        this(textId, -1, -1);
    }

    public ActionItem(int textId, int command) {
        this(textId, command, -1);
    }

    public ActionItem(int textId, int command, int arg) {
        this(GameUtil.getText(textId), command, arg);
    }

    public ActionItem(String label, int command, int arg) {
        super(label, 2);
        this.selectable = true;
        this.setCommand(command, arg);
    }

    public final void setCommand(int command, int arg) {
        this.command = command;
        this.arg = arg;
    }

    public boolean activate() {
        HG.handleCommand(this.command, this.arg);
        return true;
    }

    public void measure() {
        // The row is as tall as the taller of sprite 13 and font 2, plus 2 pixels.
        this.height = Math.max(GameUtil.spriteHeight(13), GameUtil.fontHeight(2)) + 2;
    }

    public void paint(Graphics g) {
        this.drawToggle(g);
        this.owner.drawText(g, this.text, 2, 3, 1, this.color, this.shadowColor, this.isFocused());
    }

    /** Places the label box (itemX/itemWidth) and draws the focus bar. */
    protected void drawToggle(Graphics g) {
        int padding = GameUtil.spriteWidth(13);
        int width = Math.min(GameUtil.measureText(this.text, GameUtil.getFont(2)) + 2, this.owner.listWidth);
        MenuScreen.itemWidth = width;
        // Centres the box in the list: with listLeft 10, listWidth 100 and a width of 40, itemX is
        // 10 + 30 = 40.
        MenuScreen.itemX = this.owner.listLeft + (this.owner.listWidth - width) / 2;
        if (this.isFocused()) {
            GameUtil.drawTiled(g, MenuScreen.itemX - padding / 2, MenuScreen.itemY, width + padding, 13);
        }
    }
}
