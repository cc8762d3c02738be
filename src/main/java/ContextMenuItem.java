import javax.microedition.lcdui.Graphics;

// An entry of the map's radial context menu: an icon that runs an HG command when chosen.
public final class ContextMenuItem {
    public String label;
    // icon sprite (117, or 119 for buildings) and its frame code; -1 draws nothing
    public int sprite;
    public int icon;
    // HG command and its argument (building type, packed tile x << 16 | y, unit kind or region)
    public int action;
    public int param;
    public boolean enabled;

    // the centre of the menu: no icon and no command
    public ContextMenuItem() {
        this("", -1, -1, -1, 0, true);
    }

    // a destination for the selected ship: move to that region
    public ContextMenuItem(String regionName, int region) {
        this(regionName, 117, 52, 30, region, true);
    }

    public ContextMenuItem(int labelText, int sprite, int icon, int action, int param, boolean enabled) {
        this(GameUtil.getText(labelText), sprite, icon, action, param, enabled);
    }

    private ContextMenuItem(String label, int sprite, int icon, int action, int param, boolean enabled) {
        this.label = label;
        this.sprite = sprite;
        this.icon = icon;
        this.action = action;
        this.param = param;
        this.enabled = enabled;
    }

    public void activate() {
        HG.handleCommand(action, param);
    }

    public void draw(Graphics g, int x, int y) {
        if (sprite != -1)
            GameUtil.drawSprite(g, x, y, sprite, icon);
    }
}
