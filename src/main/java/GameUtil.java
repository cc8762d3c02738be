import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Shared helpers: screen, texts and fonts, sprites, colours, random numbers, saves, sound and platform calls.
public final class GameUtil {

    public static int screenWidth;
    public static int screenHeight;

    private GameUtil() {
    }

    // ---------------------------------------------------------------- resources

    private static String[][] texts = new String[2][];
    private static Vector addedTexts = new Vector();
    private static int[] palette;
    private static Font[] fonts;
    // per sprite: width, height, frames per variant, variant count, frames in all, pivot x, pivot y
    private static int[][] sprites;
    private static Image[] images;
    private static boolean[] missing;
    private static InputStream spriteStream;

    public static InputStream openResource(String name) {
        return GameUtil.class.getResourceAsStream(name);
    }

    // lines of a UTF-8 text resource; an empty array when it is missing
    private static String[] readLines(InputStream in) {
        Vector lines = new Vector();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end; a null stream (missing resource) throws here and yields
            // no lines.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            // A trailing newline adds no empty last line; "a\n\nb" gives "a", "", "b".
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                // Lines ending in CRLF lose the carriage return.
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                lines.addElement(line);
                start = end + 1;
            }
        } catch (Exception e) {
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    // "a b c" -> ints
    private static int[] parseInts(String line) {
        Vector parts = new Vector();
        int i = 0;
        while (i < line.length()) {
            // Any char up to space, tabs and control chars included, separates numbers; a token
            // that is not a decimal integer throws NumberFormatException.
            while (i < line.length() && line.charAt(i) <= ' ') {
                i++;
            }
            int start = i;
            while (i < line.length() && line.charAt(i) > ' ') {
                i++;
            }
            if (i > start) {
                parts.addElement(line.substring(start, i));
            }
        }
        int[] out = new int[parts.size()];
        for (int n = 0; n < out.length; n++) {
            out[n] = Integer.parseInt((String) parts.elementAt(n));
        }
        return out;
    }

    // "/gt" texts, "/c" palette, "/f" fonts
    public static void loadResource(String name) {
        String[] lines = readLines(openResource(name));
        if (name.equals("/gt")) {
            // Lines before "---" form table 0, those after it table 1; without it table 1 is
            // empty. The "---" line belongs to neither.
            int split = lines.length;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].equals("---")) {
                    split = i;
                    break;
                }
                lines[i] = unescape(lines[i]);
            }
            texts[0] = new String[split];
            System.arraycopy(lines, 0, texts[0], 0, split);
            int rest = Math.max(0, lines.length - split - 1);
            texts[1] = new String[rest];
            for (int i = 0; i < rest; i++) {
                texts[1][i] = unescape(lines[split + 1 + i]);
            }
        } else if (name.equals("/c")) {
            palette = new int[lines.length];
            for (int i = 0; i < lines.length; i++) {
                // Hex RGB per line, an empty line giving 0; "FF8000" gives 0xFF8000.
                palette[i] = lines[i].length() == 0 ? 0 : Integer.parseInt(lines[i].trim(), 16);
            }
        } else if (name.equals("/f")) {
            fonts = new Font[lines.length];
            for (int i = 0; i < lines.length; i++) {
                int[] v = parseInts(lines[i]);
                // Face, style and size as passed to Font.getFont; fewer than three numbers give
                // the default font.
                fonts[i] = v.length < 3 ? Font.getDefaultFont() : Font.getFont(v[0], v[1], v[2]);
            }
        }
    }

    private static String unescape(String s) {
        int i = s.indexOf("\\n");
        // Each two-character backslash-n sequence becomes a newline; other escapes stay as they
        // are.
        return i < 0 ? s : s.substring(0, i) + '\n' + unescape(s.substring(i + 2));
    }

    // opens the sprite table "/sp" and reads it
    public static void openResources() {
        spriteStream = openResource("/sp");
        String[] lines = readLines(spriteStream);
        sprites = new int[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            int[] v = parseInts(lines[i]);
            if (v.length >= 6) {
                // File columns are width, height, pivot x, pivot y, frames per variant, variants;
                // "16 16 8 8 3 2" is stored as {16, 16, 3, 2, 6, 8, 8}. A line with fewer than six
                // numbers leaves the sprite null, so it never draws and measures 0.
                sprites[i] = new int[] {v[0], v[1], v[4], v[5], v[4] * v[5], v[2], v[3]};
            }
        }
        images = new Image[lines.length];
        missing = new boolean[lines.length];
    }

    public static void closeResources() {
        try {
            spriteStream.close();
        } catch (Exception e) {
        }
        spriteStream = null;
    }

    // ---------------------------------------------------------------- loader steps
    // sprite images load when first drawn and sounds when first played, so a load only has
    // to drop what the screens before it held

    public static void resetLoading() {
    }

    // a new set of screens: the sprite images of the old ones are dropped and load again when drawn
    public static void resetCanvas() {
        if (sprites != null) {
            // missing is reset too, so sheets that failed to load are tried again.
            images = new Image[sprites.length];
            missing = new boolean[sprites.length];
        }
    }

    // image banks of the coming screens (the sprite table has no banks: every image loads when drawn)
    public static void setCursor(int mask, boolean on) {
    }

    public static void setFlag(int bank, boolean on) {
    }

    public static void setLoaded(boolean done) {
    }

    // frees what the dropped screens held
    public static void flush() {
        System.gc();
    }

    public static void unlock() {
    }

    // ---------------------------------------------------------------- texts and fonts

    public static String getText(int id) {
        int table = id >>> 16;
        int index = id & 0xBFFF;
        if (table == 2) {
            return index < addedTexts.size() ? (String) addedTexts.elementAt(index) : "";
        }
        String[] t = table < texts.length ? texts[table] : null;
        return t != null && index < t.length ? t[index] : "";
    }

    // a runtime text; returns its id (an equal text already added is reused when unique is set)
    public static int addText(String text, boolean unique) {
        // With unique, an equal text already added is reused; otherwise every call adds a new
        // entry.
        int index = unique ? addedTexts.indexOf(text) : -1;
        if (index < 0) {
            index = addedTexts.size();
            addedTexts.addElement(text);
        }
        // Table 2: the third added text gets id 0x20002.
        return 2 << 16 | index;
    }

    // the name of the action key that the tutorial texts ask for
    public static String getKey() {
        return HG.buildKeyText(1, -1).trim();
    }

    public static String mix(String text, String key) {
        int i = text.indexOf("%k");
        // Every "%k" is replaced, left to right.
        return i < 0 ? text : text.substring(0, i) + key + mix(text.substring(i + 2), key);
    }

    public static Font getFont(int id) {
        // Also the default font before /f is loaded.
        return fonts != null && id >= 0 && id < fonts.length ? fonts[id] : Font.getDefaultFont();
    }

    public static int fontHeight(int id) {
        return getFont(id).getHeight();
    }

    public static int measureText(String text, Font font) {
        return font.stringWidth(text);
    }

    // text for the one-line ticker
    public static String wrapText(String text) {
        return text.replace('\n', ' ');
    }

    // splits text into lines that fit width, at line breaks and spaces
    public static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        // <= so that a text ending in a newline ends with an empty line and an empty text gives
        // one empty line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String para = text.substring(start, end);
            while (font.stringWidth(para) > width) {
                int cut = para.length();
                // Looks for the last space whose preceding text fits; the line ends before that
                // space and the space is dropped.
                while (cut > 0 && (para.charAt(cut - 1) != ' ' || font.substringWidth(para, 0, cut - 1) > width)) {
                    cut--;
                }
                if (cut == 0) {
                    // one word wider than the line: break it
                    cut = para.length() - 1;
                    // Longest prefix that fits, at least one character so the loop always
                    // progresses.
                    while (cut > 1 && font.substringWidth(para, 0, cut) > width) {
                        cut--;
                    }
                    cut = Math.max(cut, 1);
                    lines.addElement(para.substring(0, cut));
                } else {
                    lines.addElement(para.substring(0, cut - 1));
                }
                para = para.substring(cut);
            }
            lines.addElement(para);
            start = end + 1;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    // mode 1: outlined in shadow colour, 2: drop shadow, else plain
    public static void drawText(Graphics g, int x, int y, String text, int font, int anchor, int mode, int color, int shadow) {
        Font f = getFont(font);
        g.setFont(f);
        // MIDP drawString rejects VCENTER, so it becomes TOP with y raised half the font height.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() / 2;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        // Once any anchor bit is set, both a vertical and a horizontal one are required; a missing
        // one defaults to TOP or LEFT.
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        // Shadow copies go first so the text covers them.
        g.setColor(shadow);
        if (mode == 1) {
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        } else if (mode == 2) {
            g.drawString(text, x + 1, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    // one line in a box that scrolls sideways when it is wider than the box:
    // x, y, w, h, mode, colour, shadow, scroll offset, text width, pause
    public static int[] layoutScrollText(int[] layout, String text, int font, int x, int y, int w, int h, int mode, int color, int shadow) {
        if (layout == null || layout.length < 10) {
            layout = new int[10];
        }
        layout[0] = x;
        layout[1] = y;
        layout[2] = w;
        layout[3] = h;
        layout[4] = mode;
        layout[5] = color;
        layout[6] = shadow;
        layout[7] = 0;
        layout[8] = measureText(text, getFont(font));
        // 30 frames of pause before scrolling starts.
        layout[9] = 30;
        return layout;
    }

    // draws it clipped to its box and moves it on; the caller restores the clip
    public static void drawScrollText(Graphics g, int[] layout, String text, int font) {
        int x = layout[0];
        int w = layout[2];
        int cy = layout[1] + layout[3] / 2;
        // clipRect intersects with the clip already set.
        g.clipRect(x, layout[1], w, layout[3]);
        if (layout[8] <= w) {
            drawText(g, x + w / 2, cy, text, font, Graphics.HCENTER | Graphics.VCENTER, layout[4], layout[5], layout[6]);
            return;
        }
        // One copy follows another half a box width behind; a 150-pixel text in a 100-pixel box
        // loops every 200 pixels, the second copy showing once the offset passes 100.
        int loop = layout[8] + w / 2;
        drawText(g, x - layout[7], cy, text, font, Graphics.LEFT | Graphics.VCENTER, layout[4], layout[5], layout[6]);
        if (loop - layout[7] < w) {
            drawText(g, x - layout[7] + loop, cy, text, font, Graphics.LEFT | Graphics.VCENTER, layout[4], layout[5], layout[6]);
        }
        if (layout[9] > 0) {
            layout[9]--;
        } else if ((layout[7] += 2) >= loop) {
            layout[7] = 0;
            layout[9] = 30;
        }
    }

    // ---------------------------------------------------------------- sprites

    private static int[] sprite(int id) {
        return sprites != null && id >= 0 && id < sprites.length ? sprites[id] : null;
    }

    // the sheet /i<id>.png, loaded when first needed
    private static Image image(int id) {
        if (sprite(id) == null || missing[id]) {
            // A sheet that failed to load is not tried again until resetCanvas.
            return null;
        }
        if (images[id] == null) {
            try {
                images[id] = Image.createImage("/i" + id + ".png");
            } catch (Throwable t) {
                missing[id] = true;
            }
        }
        return images[id];
    }

    public static int spriteWidth(int id) {
        int[] s = sprite(id);
        return s == null ? 0 : s[0];
    }

    public static int spriteHeight(int id) {
        int[] s = sprite(id);
        return s == null ? 0 : s[1];
    }

    // 0 width, 1 height, 2 frames per variant, 3 variants, 4 frames in all, 5 pivot x, 6 pivot y
    public static int spriteInfo(int id, int field) {
        int[] s = sprite(id);
        return s == null ? 0 : s[field];
    }

    public static int makeFrame(int frame, int variant) {
        return variant << 4 | frame;
    }

    public static int levelFrame(int variant, int frame) {
        return variant << 4 | frame;
    }

    // top-left corner of a frame in its sheet, or null when the sheet lacks it;
    // a code with bit 14 set counts frames over the whole sheet, row by row
    private static int[] frameOrigin(Image img, int[] s, int code) {
        int sx;
        int sy;
        // Bit 14: a frame index counted row by row, so 0x4005 on a sheet three frames wide is
        // column 2, row 1. Otherwise the low 4 bits are the column and bits 4-13 the row, as
        // makeFrame builds them: 0x21 is column 1, row 2.
        if ((code & 0x4000) != 0) {
            int n = code & 0x3FFF;
            int columns = Math.max(1, img.getWidth() / s[0]);
            sx = n % columns * s[0];
            sy = n / columns * s[1];
        } else {
            sx = (code & 15) * s[0];
            sy = (code >> 4 & 0x3FF) * s[1];
        }
        // A frame outside the sheet draws nothing.
        if (sx + s[0] > img.getWidth() || sy + s[1] > img.getHeight()) {
            return null;
        }
        return new int[] {sx, sy};
    }

    // frame whose top-left corner lands on (x, y)
    private static void blit(Graphics g, int x, int y, int id, int code) {
        int[] s = sprite(id);
        Image img = image(id);
        if (img == null) {
            return;
        }
        int[] o = frameOrigin(img, s, code);
        if (o != null) {
            g.drawRegion(img, o[0], o[1], s[0], s[1], 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawSprite(Graphics g, int x, int y, int id) {
        drawSprite(g, x, y, id, 0);
    }

    // frame with the sprite's pivot on (x, y)
    public static void drawSprite(Graphics g, int x, int y, int id, int frame) {
        int[] s = sprite(id);
        if (s != null) {
            // The pivot lands on (x, y).
            blit(g, x - s[5], y - s[6], id, frame);
        }
    }

    // frame placed by an anchor on its box
    public static void drawFrameAnchored(Graphics g, int x, int y, int id, int frame, int anchor) {
        int[] s = sprite(id);
        if (s == null) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= s[0] / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= s[0];
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= s[1] / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= s[1];
        }
        blit(g, x, y, id, frame);
    }

    // a number in the digit frames 0-9 of a sprite, frame 10 the minus sign
    public static void drawNumber(Graphics g, int x, int y, int value, int anchor, int id) {
        String digits = String.valueOf(value);
        int w = spriteWidth(id);
        int total = digits.length() * w;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= total / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= total;
        }
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            // Digits are drawn left-anchored side by side; only the vertical anchor is kept.
            drawFrameAnchored(g, x + i * w, y, id, c == '-' ? 10 : c - '0', anchor & ~(Graphics.HCENTER | Graphics.RIGHT) | Graphics.LEFT);
        }
    }

    // horizontal strip from x over width: frames 0, 1, 2 = left end, middle (repeated), right end;
    // a one-frame sprite is repeated over the whole width. y is the sprite's pivot line.
    public static void drawTiled(Graphics g, int x, int y, int width, int id) {
        int[] s = sprite(id);
        if (s == null || s[0] <= 0) {
            return;
        }
        int top = y - s[6];
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int end = x + width;
        // Three or more frames: both ends once and the middle repeated, clipped so the last repeat
        // does not cover the right end.
        if (s[2] >= 3) {
            blit(g, x, top, id, 0);
            blit(g, end - s[0], top, id, 2);
            g.clipRect(x + s[0], top, width - 2 * s[0], s[1]);
            for (int i = x + s[0]; i < end - s[0]; i += s[0]) {
                blit(g, i, top, id, 1);
            }
        } else {
            g.clipRect(x, top, width, s[1]);
            for (int i = x; i < end; i += s[0]) {
                blit(g, i, top, id, 0);
            }
        }
        // Restores the caller's clip.
        g.setClip(cx, cy, cw, ch);
    }

    // rectangle covered with frame 0 of a sprite
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int id) {
        int[] s = sprite(id);
        if (s == null || s[0] <= 0 || s[1] <= 0) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int j = y; j < y + h; j += s[1]) {
            for (int i = x; i < x + w; i += s[0]) {
                blit(g, i, j, id, 0);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    // panel: the box filled with colour at the given opacity (percent), framed outside by a border
    // sprite laid out as a 3x3 grid (variants = rows: top, middle, bottom; frames = left, middle, right)
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int border, int opacity, int color) {
        // Opacity percent to alpha: 50 gives 127.
        fillAlpha(g, x, y, w, h, (opacity * 255 / 100) << 24 | color & 0xFFFFFF);
        int[] s = sprite(border);
        if (s == null || s[0] <= 0 || s[1] <= 0) {
            return;
        }
        int bw = s[0];
        int bh = s[1];
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // Codes are variant << 4 | frame: 1 and 33 are the middle of the top and bottom rows, 16
        // and 18 the left and right of the middle row.
        g.clipRect(x, y - bh, w, h + 2 * bh);
        for (int i = x; i < x + w; i += bw) {
            blit(g, i, y - bh, border, 1);
            blit(g, i, y + h, border, 33);
        }
        g.setClip(cx, cy, cw, ch);
        g.clipRect(x - bw, y, w + 2 * bw, h);
        for (int j = y; j < y + h; j += bh) {
            blit(g, x - bw, j, border, 16);
            blit(g, x + w, j, border, 18);
        }
        g.setClip(cx, cy, cw, ch);
        // Corners 0, 2, 32 and 34 come last, unclipped.
        blit(g, x - bw, y - bh, border, 0);
        blit(g, x + w, y - bh, border, 2);
        blit(g, x - bw, y + h, border, 32);
        blit(g, x + w, y + h, border, 34);
    }

    // true when (0, 0) hits an opaque pixel of the frame drawn at (x, y)
    public static boolean hitTest(int id, int frame, int x, int y) {
        int[] s = sprite(id);
        if (s == null) {
            return false;
        }
        // (x, y) is where the frame was drawn relative to the point; the pivot offset finds the
        // pixel under it.
        int px = s[5] - x;
        int py = s[6] - y;
        if (px < 0 || py < 0 || px >= s[0] || py >= s[1]) {
            return false;
        }
        Image img = image(id);
        int[] o = img == null ? null : frameOrigin(img, s, frame);
        if (o == null) {
            // A frame that cannot be read counts as a hit.
            return true;
        }
        int[] pixel = new int[1];
        img.getRGB(pixel, 0, 1, o[0] + px, o[1] + py, 1, 1);
        return (pixel[0] >>> 24) != 0;
    }

    // ---------------------------------------------------------------- colours and filling

    public static int getColor(int index) {
        if (palette == null) {
            // The palette loads on first use.
            loadResource("/c");
        }
        return index >= 0 && index < palette.length ? palette[index] : 0;
    }

    // c0 + (c1 - c0) * step / steps, per ARGB channel
    public static int blendColor(int c0, int c1, int step, int steps) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = c0 >>> shift & 255;
            int b = c1 >>> shift & 255;
            // Per channel: halfway (1 of 2) from 0x00 to 0xFF gives 0x7F.
            out |= (a + (b - a) * step / steps & 255) << shift;
        }
        return out;
    }

    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    // dims the area with the current colour
    public static void fillShaded(Graphics g, int x, int y, int w, int h) {
        // Alpha 0x80, about half.
        fillAlpha(g, x, y, w, h, 0x80000000 | g.getColor());
    }

    private static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
        // Fully opaque needs no blending.
        if (argb >>> 24 == 255) {
            g.setColor(argb);
            g.fillRect(x, y, w, h);
            return;
        }
        int x0 = Math.max(x, 0);
        int x1 = Math.min(x + w, screenWidth);
        // The row buffer covers only the on-screen part, so x and y are clipped to the screen;
        // alpha 0 draws nothing.
        if (x1 <= x0 || argb >>> 24 == 0) {
            return;
        }
        int[] row = new int[x1 - x0];
        for (int i = 0; i < row.length; i++) {
            row[i] = argb;
        }
        for (int j = Math.max(y, 0); j < Math.min(y + h, screenHeight); j++) {
            // processAlpha true blends each pixel over what is already drawn.
            g.drawRGB(row, 0, row.length, x0, j, row.length, 1, true);
        }
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // the large animated menu art needs a tall screen
    public static boolean isHighDetail() {
        return screenHeight > 200;
    }

    // ---------------------------------------------------------------- random numbers and maths

    private static final Random rnd = new Random();

    public static int random(int n) {
        // n of 0 or less gives 0 instead of an exception.
        return n <= 0 ? 0 : rnd.nextInt(n);
    }

    public static int randomRange(int lo, int hi) {
        // Both ends included: (3, 5) gives 3, 4 or 5.
        return lo + random(hi - lo + 1);
    }

    public static boolean randomBoolean() {
        return rnd.nextInt(2) == 0;
    }

    // index of a randomly chosen set bit, -1 when there is none
    public static int randomBit(int mask) {
        // Each set bit is equally likely: 0b1010 gives 1 or 3; a mask of 0 gives -1.
        int pick = random(bitCount(mask));
        for (int bit = 0; bit < 32; bit++) {
            if ((mask >>> bit & 1) != 0 && pick-- == 0) {
                return bit;
            }
        }
        return -1;
    }

    public static int bitCount(int mask) {
        int n = 0;
        // Each step clears the lowest set bit, so negative masks count too.
        for (; mask != 0; mask &= mask - 1) {
            n++;
        }
        return n;
    }

    public static int sign(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    // mode 0: a straight line from 'from' to 'to' over total steps
    public static int interpolate(int mode, int from, int to, int t, int total) {
        // mode is not used; t is not clamped, so t beyond total goes past 'to'.
        if (total <= 0) {
            return to;
        }
        return from + (to - from) * t / total;
    }

    // 16.16 fixed point
    public static int sin(int angle) {
        // Angle and result are both scaled by 65536: 65536 is one radian.
        return (int) (Math.sin(angle / 65536.0) * 65536.0);
    }

    // ---------------------------------------------------------------- save storage
    // slot 0 settings, 1 shown advice, 2 campaign game, 3 free game; slot n is record n + 1

    private static RecordStore store;
    private static ByteArrayOutputStream outBytes;
    private static DataOutputStream out;
    private static int outSlot = -1;

    public static void initStorage() {
        if (store != null) {
            return;
        }
        try {
            store = RecordStore.openRecordStore("HG", true);
            // Records 1-8 are created empty so setRecord works for slots 0-7. A store that fails
            // to open stays null and every later access fails inside its try.
            while (store.getNextRecordID() <= 8) {
                store.addRecord(new byte[0], 0, 0);
            }
        } catch (Exception e) {
        }
    }

    public static boolean hasSaveSlot(int slot) {
        initStorage();
        try {
            // Empty or unreadable counts as no save.
            return store.getRecordSize(slot + 1) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static void clearSave(int slot) {
        initStorage();
        try {
            store.setRecord(slot + 1, new byte[0], 0, 0);
        } catch (Exception e) {
        }
    }

    // the slot's bytes (none when it is empty)
    public static DataInputStream openSaveInput(int slot) {
        byte[] data = null;
        initStorage();
        try {
            data = store.getRecord(slot + 1);
        } catch (Exception e) {
        }
        // An empty or unreadable slot gives an empty stream, so the first read throws
        // EOFException.
        return new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
    }

    // starts a new save of a slot; what was written since the last one is dropped
    public static void beginSave(int slot) {
        outSlot = slot;
        outBytes = new ByteArrayOutputStream();
        out = new DataOutputStream(outBytes);
    }

    public static DataOutputStream openSaveOutput(int slot) {
        // Several writers for the same slot append to one save; another slot starts a new one.
        if (out == null || outSlot != slot) {
            beginSave(slot);
        }
        return out;
    }

    // stores what was written to the open output in its slot
    public static void endSave() throws IOException {
        if (out == null) {
            return;
        }
        byte[] data = outBytes.toByteArray();
        // Cleared before storing, so a failed store loses the data and raises IOException.
        out = null;
        outBytes = null;
        initStorage();
        try {
            store.setRecord(outSlot + 1, data, 0, data.length);
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    public static void writeIntArray(DataOutputStream stream, int[] values) throws IOException {
        if (values == null) {
            // -1 marks null; readIntArray returns null for any negative length.
            stream.writeInt(-1);
            return;
        }
        stream.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            stream.writeInt(values[i]);
        }
    }

    public static int[] readIntArray(DataInputStream stream) throws IOException {
        int n = stream.readInt();
        if (n < 0) {
            return null;
        }
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = stream.readInt();
        }
        return values;
    }

    // ---------------------------------------------------------------- sound
    // /snd<id>.wav; music volume is settings byte 4, effects volume byte 5; byte 0 mutes both, byte 6 allows vibration

    private static Player[] players = new Player[32];
    private static int track = -1;
    private static int effect = -1;

    private static Player player(int id) {
        if (id < 0 || id >= players.length) {
            return null;
        }
        // A sound that fails to load stays null and is tried again on the next call.
        if (players[id] == null) {
            try {
                InputStream in = openResource("/snd" + id + ".wav");
                if (in != null) {
                    Player p = Manager.createPlayer(in, "audio/x-wav");
                    p.realize();
                    p.prefetch();
                    players[id] = p;
                }
            } catch (Throwable t) {
            }
        }
        return players[id];
    }

    private static int volume(int index) {
        // Settings byte 0 non-zero mutes everything.
        return HG.getSaveByte(0) != 0 ? 0 : HG.getSaveByte(index);
    }

    private static void setVolume(Player p, int level) {
        try {
            VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        } catch (Throwable t) {
        }
    }

    private static boolean isPlaying(int id) {
        return id >= 0 && id < players.length && players[id] != null && players[id].getState() == Player.STARTED;
    }

    private static void stop(int id) {
        try {
            if (isPlaying(id)) {
                players[id].stop();
            }
        } catch (Throwable t) {
        }
    }

    private static void start(int id, int loops, int level) {
        try {
            Player p = player(id);
            if (p != null) {
                // Restarts from the beginning; a player that cannot seek goes on from where it
                // stopped.
                p.stop();
                try {
                    p.setMediaTime(0);
                } catch (Throwable t) {
                }
                // -1 loops without end.
                p.setLoopCount(loops);
                setVolume(p, level);
                p.start();
            }
        } catch (Throwable t) {
        }
    }

    // priority of a sound: end-of-level jingles, then alerts and clicks, then ambient noises
    public static int soundPriority(int id) {
        return id >= 27 ? 4 : id >= 22 ? 3 : id >= 7 ? 1 : 2;
    }

    // a one-shot sound; one that is playing is only cut off by one of at least its priority
    public static void playSound(int id) {
        int level = volume(5);
        // Blocked only by a playing effect of strictly higher priority; equal priority cuts it
        // off.
        if (level <= 0 || isPlaying(effect) && soundPriority(effect) > soundPriority(id)) {
            return;
        }
        if (effect != id) {
            stop(effect);
        }
        effect = id;
        start(id, 1, level);
    }

    // looping music (0 once sound is switched on, 2 in the game, 3 while troops are out); -1 stops it
    public static void setAudio(int id) {
        // The track is remembered even when music is off, so refreshMusic and onResume can start
        // it later.
        if (id == track && isPlaying(id)) {
            return;
        }
        stop(track);
        track = id;
        if (id >= 0 && volume(4) > 0) {
            start(id, -1, volume(4));
        }
    }

    public static boolean hasSound() {
        return volume(4) > 0;
    }

    // the music that is playing, or -1
    public static int playingTrack() {
        return isPlaying(track) ? track : -1;
    }

    public static void stopSound(int id) {
        stop(id);
    }

    // releases a loaded sound
    public static void releaseSound(int id) {
        if (id >= 0 && id < players.length && players[id] != null) {
            try {
                players[id].close();
            } catch (Throwable t) {
            }
            players[id] = null;
        }
    }

    // volumes of the settings to the players
    public static void applyVolumes() {
        for (int id = 0; id < players.length; id++) {
            if (players[id] != null) {
                // The music player takes the music volume, the rest the effects volume.
                setVolume(players[id], volume(id == track ? 4 : 5));
            }
        }
    }

    // music on or off as the settings say
    public static void refreshMusic() {
        if (volume(4) <= 0) {
            stop(track);
        } else if (track >= 0 && !isPlaying(track)) {
            setAudio(track);
        }
    }

    public static void onPause() {
        // track stays set so onResume restarts it.
        stop(track);
        stop(effect);
    }

    public static void onResume() {
        if (track >= 0) {
            setAudio(track);
        }
    }

    public static void vibrate(int ms) {
        if (HG.getSaveByte(6) != 0) {
            Display.getDisplay(HG.instance).vibrate(ms);
        }
    }

    // ---------------------------------------------------------------- platform

    public static String getAppProperty(String key) {
        // A null key gives null without asking the platform.
        return key == null ? null : HG.instance.getAppProperty(key);
    }

    public static void openUrl(String url) {
        try {
            // Failures are ignored.
            HG.instance.platformRequest(url);
        } catch (Exception e) {
        }
    }

    // a housing level lacks the goods to grow; the caller posts the alert itself
    public static void report(int textId) {
    }
}
