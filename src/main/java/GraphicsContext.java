import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The drawing target of the screens: the back buffer's Graphics, its size and the current font
 * skin. setTitleFont sets the default font that setDefaultFont returns to. Images are drawn in the
 * clip set here, whatever clip the Graphics was given directly, except in widget mode, where they
 * keep the Graphics' clip (the list body's).
 */
final class GraphicsContext {
    final int width;
    final int height;
    private Graphics graphics = null;
    private Menu defaultFont = null;
    private Menu font = null;
    private boolean widgetMode = false;
    private int clipX = 0;
    private int clipY = 0;
    private int clipWidth;
    private int clipHeight;

    GraphicsContext(int width, int height) {
        this.width = width;
        this.height = height;
        this.clipWidth = width;
        this.clipHeight = height;
    }

    final Graphics getGraphics() {
        return graphics;
    }

    final void setGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    final void setTitleFont(Menu font) {
        this.defaultFont = font;
    }

    final void setFont(Menu font) {
        this.font = font;
    }

    final void setDefaultFont() {
        this.font = defaultFont;
    }

    final Menu getTextStyle() {
        return font;
    }

    final byte[] encode(String s) {
        return font.encode(s);
    }

    final int stringWidth(byte[] text) {
        return font.stringWidth(text);
    }

    final int stringWidth(String s) {
        return font.stringWidth(s);
    }

    final int textWidth(byte[] text) {
        return font.getWidth(text);
    }

    final int getLineHeight() {
        return font.getLineHeight();
    }

    /** Draws the lines of an encoded text; the widest line's width comes back in bits 10 to 17. */
    final int drawText(byte[] text, int x, int y, int anchor) {
        return font.drawLines(graphics, text, x, y, anchor) << 10;
    }

    final void drawString(String s, int x, int y, int anchor) {
        font.drawLabel(graphics, s, x, y, anchor);
    }

    final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    final void fillRect(int rgb, int x, int y, int w, int h) {
        graphics.setColor(rgb);
        graphics.fillRect(x, y, w, h);
    }

    final void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        graphics.setClip(x, y, w, h);
    }

    final void resetClip() {
        setClip(0, 0, width, height);
    }

    final void setWidgetMode(boolean on) {
        widgetMode = on;
    }

    final void drawImage(Image image, int x, int y) {
        if (null != image) {
            if (!widgetMode) {
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    final void drawRegion(Image image, int x, int y, int w, int h, int srcX, int srcY) {
        if (null != image) {
            if (!widgetMode) {
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            graphics.drawRegion(image, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
