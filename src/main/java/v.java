/*
 * Runs a "more games" browser. loadProperties fills properties from the /mg resource. refresh
 * selects entry current, loads the button strip once and the entry's logo, then setText wraps the
 * name and description into the area left between the buttons and below the logo. showMessage puts
 * other text in that area, and visit opens an entry's link through the platform. The class never
 * creates properties, so the caller must assign it before loadProperties runs.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The more-games list, read from the properties file /mg (key=value lines, UTF-8).
 * Entries 1..n are moregames.game.<n>.*, the last one moregames.operator.* if that is named;
 * each has name, desc, link (or link.jad.key) and an optional logo image; moregames.buttons is an
 * optional button strip (frames: 0 visit, 1 back, 4 right, 5 left).
 */
public final class v {

    public Hashtable properties;
    public int mode = -1;
    public String url;
    public int nameTextId;
    public int entryCount;
    public int current;
    public String visitText;
    public String backText;
    public boolean platformRequest;
    public boolean exitOnVisit;
    public int[] colors = new int[6];
    public String[] lines;
    public int scrollDelay;
    public int scrollOffset;
    public int textX;
    public int textY;
    public int textWidth;
    public int textHeight;
    public boolean showingMessage;
    public Image logo;
    public Image buttons;
    public int buttonWidth;
    public int buttonHeight;

    public boolean loadProperties() {
        InputStream in = this.getClass().getResourceAsStream("/mg");
        if (in == null) {
            return false;
        }
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                // A line ends at a newline or at end of stream, so a last line with no newline is
                // still parsed; trim removes a trailing carriage return.
                if (c == '\n' || c == -1) {
                    String s = line.toString().trim();
                    int eq = s.indexOf('=');
                    // eq > 0 skips lines with no key or none at all, '#' marks comment lines, and
                    // a repeated key replaces the earlier value.
                    if (eq > 0 && s.charAt(0) != '#') {
                        this.properties.put(s.substring(0, eq).trim(), s.substring(eq + 1).trim());
                    }
                    line.setLength(0);
                } else {
                    // The reader returns one UTF-16 unit at a time, so each read value is appended
                    // as a char.
                    line.append((char)c);
                }
            } while (c != -1);
            reader.close();
            return true;
        } catch (IOException e) {
            // On a read error, any pairs stored before it stay in the table.
            return false;
        }
    }

    public String getProperty(String key) {
        return key == null ? null : (String)this.properties.get(key);
    }

    private boolean isOperator(int entry) {
        // The operator entry takes the last index only when the operator name is set: with
        // entryCount 4 that gives games 1 to 3 plus the operator.
        return this.getProperty("moregames.operator.name") != null && entry == this.entryCount;
    }

    private String key(int entry) {
        return this.isOperator(entry) ? "moregames.operator." : "moregames.game." + entry + ".";
    }

    /** Loads the current entry: its logo and its name and description as the text. */
    public void refresh() {
        if (this.current < 1) {
            this.current = 1;
        }
        if (this.buttons == null) {
            this.buttons = loadImage(this.getProperty("moregames.buttons"));
            // The strip holds six frames side by side, so a frame is a sixth of its width; without
            // a strip the buttons take no width and one font-1 line of height.
            this.buttonWidth = this.buttons == null ? 0 : this.buttons.getWidth() / 6;
            this.buttonHeight = this.buttons == null ? GameUtil.fontHeight(1) : this.buttons.getHeight();
        }
        String key = this.key(this.current);
        this.logo = loadImage(this.getProperty(key + "logo"));
        this.showingMessage = false;
        String desc = this.getProperty(key + "desc");
        this.setText(this.getProperty(key + "name") + (desc == null ? "" : "\n" + desc));
    }

    public void showMessage(String message) {
        this.showingMessage = true;
        this.setText(message);
    }

    private void setText(String text) {
        this.textX = this.buttonWidth;
        this.textWidth = GameUtil.screenWidth - 2 * this.buttonWidth;
        // Text starts 5 px from the top unless a game entry shows a logo, then 10 px below it: a
        // 40 px logo puts it at 50.
        this.textY = this.logo == null || this.showingMessage || this.isOperator(this.current) ? 5 : this.logo.getHeight() + 10;
        // The bottom band of buttonHeight stays free for the button row.
        this.textHeight = GameUtil.screenHeight - this.textY - this.buttonHeight;
        this.lines = GameUtil.wrapText(text, GameUtil.getFont(1), this.textWidth);
        this.scrollOffset = 0;
        // Each new text starts unscrolled and waits scrollDelay before it scrolls.
        this.scrollDelay = 2000;
    }

    /** Opens the link of an entry in the browser; leaves the game if the phone needs that. */
    public void visit(int entry) {
        String key = this.key(entry);
        // link.jad.key names an application property whose value is tried first; the plain link
        // property is the fallback.
        String link = GameUtil.getAppProperty(this.getProperty(key + "link.jad.key"));
        if (link == null) {
            link = this.getProperty(key + "link");
        }
        if (link != null) {
            try {
                // A true result from platformRequest, or exitOnVisit, sends HG command 4100;
                // exceptions from the request are ignored.
                if (HG.instance.platformRequest(link) || this.exitOnVisit) {
                    HG.handleCommand(4100, 0);
                }
            } catch (Exception e) {
            }
        }
    }

    private static Image loadImage(String path) {
        try {
            // A missing path or an unreadable image both give null, and callers treat null as no
            // logo or no button strip.
            return path == null ? null : Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }
}
