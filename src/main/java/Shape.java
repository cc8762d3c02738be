/*
 * Draws a horizontal bar with a knob, plus optional left and right captions and a value caption
 * above it. Left/right actions move the value by one step, clamped to min..max. A slider with a
 * non-negative id reads its start value from the save bytes and writes each change straight back
 * through HG.setSaveByte. measure reserves an extra font line whenever any caption is shown, and
 * paint uses the same hasLabels test so the bar sits below that line.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A number slider moved with left/right. A slider with id >= 0 holds the settings byte of that
 * address; a negative id marks a free slider whose value is set with setValue and read with getValue.
 */
public final class Shape extends Entity {

    public byte id;
    /** 0 = bar only, 1 = with its value, 2 = with its value in percent */
    public int mode;
    private int min;
    private int max;
    private int step;
    private int value;
    private int leftText;
    private int rightText;

    public Shape(byte id, int min, int max, int step, int value) {
        this(id, min, max, step, value, -1, -1);
    }

    public Shape(byte id, int min, int max, int step, int value, int leftText, int rightText) {
        this.id = id;
        this.min = min;
        this.max = max;
        this.step = step;
        // With a settings address, the value argument is ignored and the stored byte is used.
        this.value = id >= 0 ? HG.getSaveByte(id) : value;
        this.leftText = leftText;
        this.rightText = rightText;
        this.selectable = true;
    }

    public final void setValue(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    private boolean hasLabels() {
        return this.mode != 0 || this.leftText != -1 || this.rightText != -1;
    }

    public final void measure() {
        this.height = Math.max(GameUtil.spriteHeight(16), GameUtil.spriteHeight(120)) + 6;
        if (this.hasLabels()) {
            this.height += GameUtil.fontHeight(1);
        }
    }

    public final boolean handleKey(int action, boolean repeated) {
        if (action != 3 && action != 4) {
            return false;
        }
        // Action 3 subtracts a step and action 4 adds one, and the result is clamped. For example,
        // with range 0..10, step 3 and value 9, action 4 gives 12, which is clamped to 10.
        this.value = Math.max(this.min, Math.min(this.max, this.value + (action == 3 ? -this.step : this.step)));
        if (this.id >= 0) {
            HG.setSaveByte(this.id, this.value);
        }
        return true;
    }

    public final void paint(Graphics g) {
        int arrowWidth = GameUtil.spriteWidth(120);
        // 1.5 arrow widths are left free on each side of the bar, and the focus arrows are drawn
        // 3/4 of an arrow width outside its ends.
        int barX = MenuScreen.itemX + arrowWidth * 3 / 2;
        int barWidth = MenuScreen.itemWidth - arrowWidth * 3;
        int labelHeight = this.hasLabels() ? GameUtil.fontHeight(1) : 0;
        // The bar is centred vertically in the part of the item below the caption line.
        int barY = MenuScreen.itemY + labelHeight + (MenuScreen.itemHeight - labelHeight) / 2;
        int textColor = GameUtil.getColor(22);
        int shadowColor = GameUtil.getColor(19);
        if (this.leftText != -1) {
            GameUtil.drawText(g, barX, MenuScreen.itemY, GameUtil.getText(this.leftText), 1, 20, 1, textColor, shadowColor);
        }
        if (this.rightText != -1) {
            GameUtil.drawText(g, barX + barWidth, MenuScreen.itemY, GameUtil.getText(this.rightText), 1, 24, 1, textColor, shadowColor);
        }
        if (this.mode != 0) {
            GameUtil.drawText(g, barX + barWidth / 2, MenuScreen.itemY, this.value + (this.mode == 2 ? "%" : ""), 1, 17, 1, textColor, shadowColor);
        }
        GameUtil.drawTiled(g, barX, barY, barWidth, 16);
        // The knob travels over the bar width less 3 pixels at each end. For example, with a width
        // of 106 and value 5 in 0..10, it sits at barX + 3 + 100*5/10 = barX + 53.
        GameUtil.drawSprite(g, barX + 3 + (barWidth - 6) * (this.value - this.min) / (this.max - this.min), barY, 15);
        if (this.isFocused()) {
            GameUtil.drawSprite(g, barX - arrowWidth * 3 / 4, barY, 120, 0);
            GameUtil.drawSprite(g, barX + barWidth + arrowWidth * 3 / 4, barY, 120, 1);
        }
    }
}
