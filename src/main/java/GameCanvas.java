/*
 * Full-screen canvas that hands painting, key presses and key releases to HG, pauses through
 * HG.instance when hidden, and reports its size to HG when shown or resized.
 */
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends javax.microedition.lcdui.Canvas {

    public GameCanvas() {
        this.setFullScreenMode(true);
    }

    protected final void paint(Graphics graphics) {
        HG.paint(graphics);
    }

    protected final void keyPressed(int keyCode) {
        HG.setTaskFlag(keyCode, true);
    }

    protected final void keyReleased(int keyCode) {
        HG.setTaskFlag(keyCode, false);
    }

    protected final void hideNotify() {
        HG.instance.pauseApp();
    }

    protected final void showNotify() {
        // The size is sent again on every show, not only on resize events.
        HG.setScreenSize(this.getWidth(), this.getHeight());
    }

    protected final void sizeChanged(int width, int height) {
        HG.setScreenSize(width, height);
    }
}
