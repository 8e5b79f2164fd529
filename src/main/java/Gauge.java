import javax.microedition.lcdui.Image;

/**
 * A sprite placed by its centre: one frame of a SpriteSheet, or one Image. update steps the frame
 * every alpha milliseconds (-1 keeps it still); the frame counts on, and a sheet shows it modulo
 * its frame count, so isAtFrame tells that a sprite has run at least that far.
 */
public final class Gauge {
    public int x;
    public int y;
    public int frame = 0;
    public final int frameCount;
    public int alpha = 0;
    public final SpriteSheet sheet;
    public final Image image;
    private int originX = 0;
    private int originY = 0;
    private long lastStep = -1L;

    public Gauge(Image image, int x, int y) {
        this.image = image;
        this.sheet = null;
        this.frameCount = 0;
        this.x = x;
        this.y = y;
    }

    public Gauge(SpriteSheet sheet, int x, int y, int alpha) {
        this.sheet = sheet;
        this.image = null;
        this.frameCount = (null == sheet) ? 0 : sheet.getMaxIndex(0) + 1;
        this.x = x;
        this.y = y;
        this.alpha = alpha;
    }

    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public final void update() {
        if (alpha < 0) {
            return;
        }
        long now = System.currentTimeMillis();
        if (lastStep < 0L) {
            lastStep = now;
        } else if (now - lastStep >= alpha) {
            lastStep = now;
            frame++;
        }
    }

    public final boolean isAtFrame(int n) {
        return frame >= n;
    }

    public final void draw(GraphicsContext g) {
        drawAt(g, x, y);
    }

    public final void paint(GraphicsContext g) {
        drawAt(g, x, y);
    }

    public final void drawAt(GraphicsContext g, int x, int y) {
        x += originX;
        y += originY;
        if (null != sheet) {
            sheet.drawCentered(g, x, y, 0, frameCount > 0 ? frame % frameCount : 0);
        } else if (null != image) {
            g.drawImage(image, x - image.getWidth() / 2, y - image.getHeight() / 2);
        }
    }

    public final int getWidth() {
        if (null != sheet) {
            return sheet.getFrameWidth(0, frameCount > 0 ? frame % frameCount : 0);
        }
        return (null == image) ? 0 : image.getWidth();
    }

    public final int getHeight() {
        if (null != sheet) {
            return sheet.getFrameHeight(0, frameCount > 0 ? frame % frameCount : 0);
        }
        return (null == image) ? 0 : image.getHeight();
    }
}
