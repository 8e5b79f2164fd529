import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font skin. The resource holds five numbers: the face, style and size of the device font, and
 * the text and outline colours of its default scheme. Colour schemes {text, outline} may be given
 * instead. Text is encoded one byte per character (ISO-8859-1); countLines breaks an encoded text
 * in place, turning the space before each wrapped word into '\n', and drawing follows those breaks.
 */
final class Menu {
    static GameCanvas canvas = null;

    private final Font font;
    private final int[][] schemes;
    private int scheme = 0;
    private int spacing = 0;

    Menu(String path) {
        this(path, null);
    }

    Menu(String path, int[][] schemes) {
        int[] spec = { 0, 0, 0, 0xFFFFFF, 0 };
        try {
            InputStream in = GameUtils.openResource(path);
            StringBuffer text = new StringBuffer();
            for (int c = in.read(); c != -1; c = in.read()) {
                text.append((char) c);
            }
            in.close();
            java.util.Vector values = GameUtils.splitString(text.toString().replace('\n', ' '), ' ');
            for (int i = 0; i < spec.length && i < values.size(); i++) {
                spec[i] = Integer.parseInt((String) values.elementAt(i));
            }
        } catch (Exception e) {
            // a missing or broken skin leaves the plain device font
        }
        this.font = Font.getFont(spec[0], spec[1], spec[2]);
        this.schemes = (null != schemes) ? schemes : new int[][] { { spec[3], spec[4] } };
    }

    /** The glyph height with one pixel of outline above and below. */
    final int getHeight() {
        return font.getHeight() + 2;
    }

    final int getLineHeight() {
        return getHeight() + spacing;
    }

    final void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    final void selectScheme(int n) {
        scheme = GameUtils.clamp(n, 0, schemes.length - 1);
    }

    final void setColor(int n) {
        selectScheme(n);
    }

    /** Styles count from 1. */
    final void setStyle(int n) {
        selectScheme(n - 1);
    }

    final int charWidth(char c) {
        return font.charWidth(c);
    }

    final int stringWidth(String s) {
        return font.stringWidth(s);
    }

    final int stringWidth(byte[] text) {
        return stringWidth(decode(text, 0, text.length));
    }

    /** The width of the widest line. */
    final int getWidth(byte[] text) {
        int widest = 0;
        int start = 0;
        for (int i = 0; i <= text.length; i++) {
            if (i == text.length || text[i] == '\n') {
                widest = Math.max(widest, stringWidth(decode(text, start, i)));
                start = i + 1;
            }
        }
        return widest;
    }

    final byte[] encode(String s) {
        byte[] out = new byte[s.length()];
        for (int i = 0; i < out.length; i++) {
            char c = s.charAt(i);
            out[i] = (byte) (c < 256 ? c : '?');
        }
        return out;
    }

    private static String decode(byte[] text, int from, int to) {
        char[] chars = new char[to - from];
        for (int i = from; i < to; i++) {
            chars[i - from] = (char) (text[i] & 0xFF);
        }
        return new String(chars);
    }

    /** How many leading characters of s fit in width. */
    final int fitChars(String s, int width) {
        int used = 0;
        for (int i = 0; i < s.length(); i++) {
            used += font.charWidth(s.charAt(i));
            if (used > width) {
                return i;
            }
        }
        return s.length();
    }

    /** Wraps the text to width in place and returns its number of lines. */
    final int countLines(byte[] text, int width) {
        int lines = 1;
        int lineStart = 0;
        int lastSpace = -1;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == '\n') {
                lines++;
                lineStart = i + 1;
                lastSpace = -1;
                continue;
            }
            if (text[i] == ' ') {
                lastSpace = i;
            }
            if (lastSpace > lineStart && stringWidth(decode(text, lineStart, i + 1)) > width) {
                text[lastSpace] = '\n';
                lines++;
                lineStart = lastSpace + 1;
                lastSpace = -1;
            }
        }
        return lines;
    }

    /**
     * Draws one line in the selected scheme: the outline colour around, then the text colour.
     * Anchors as in Graphics; a missing vertical anchor means TOP, a missing horizontal one LEFT.
     */
    final void drawLabel(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor &= ~Graphics.VCENTER;
            y -= getHeight() / 2;
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        // The glyphs sit one pixel inside the outline.
        y += ((anchor & Graphics.TOP) != 0) ? 1 : -1;
        int[] colors = schemes[scheme];
        g.setFont(font);
        g.setColor(colors[1]);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(colors[0]);
        g.drawString(s, x, y, anchor);
    }

    /** Draws the encoded lines one below the other and returns the width of the widest. */
    final int drawLines(Graphics g, byte[] text, int x, int y, int anchor) {
        int start = 0;
        for (int i = 0; i <= text.length; i++) {
            if (i == text.length || text[i] == '\n') {
                drawLabel(g, decode(text, start, i), x, y, anchor);
                y += getLineHeight();
                start = i + 1;
            }
        }
        return getWidth(text);
    }

    /** Wraps s to width and draws it; a VCENTER anchor centres the whole block on y. */
    final void drawText(Graphics g, String s, int x, int y, int width, int anchor) {
        byte[] text = encode(s);
        int lines = countLines(text, width);
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= lines * getLineHeight() / 2;
        }
        drawLines(g, text, x, y, anchor);
    }
}
