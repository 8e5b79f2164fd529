import javax.microedition.lcdui.Image;

/**
 * A list widget drawn beside or below a text line: one Image, a Gauge with an optional overlay
 * Gauge drawn while focused, or a row of cells of which the first lit ones show the "on" sheet.
 * dx widens (or narrows) the space the widget takes left of its text; top moves it down.
 */
final class Container {
    private final Image image;
    private final Gauge gauge;
    private final Gauge overlay;
    private final SpriteSheet on;
    private final SpriteSheet off;
    private final int cells;
    private final int lit;
    private final int gap;
    private final int dx;
    private final int top;

    private Container(Image image, Gauge gauge, Gauge overlay, SpriteSheet on, SpriteSheet off, int cells, int lit, int gap, int dx, int top) {
        this.image = image;
        this.gauge = gauge;
        this.overlay = overlay;
        this.on = on;
        this.off = off;
        this.cells = cells;
        this.lit = lit;
        this.gap = gap;
        this.dx = dx;
        this.top = top;
    }

    Container(Image image, int dx, int top) {
        this(image, null, null, null, null, 1, 1, 0, dx, top);
    }

    Container(Gauge gauge, int dx, int top) {
        this(null, gauge, null, null, null, 1, 1, 0, dx, top);
    }

    Container(Gauge gauge, Gauge overlay, int dx, int top) {
        this(null, gauge, overlay, null, null, 1, 1, 0, dx, top);
    }

    Container(SpriteSheet on, SpriteSheet off, int cells, int lit, int gap, int dx, int top) {
        this(null, null, null, on, off, cells, lit, gap, dx, top);
    }

    final int getCellWidth() {
        if (null != image) {
            return image.getWidth();
        }
        if (null != gauge) {
            return gauge.getWidth();
        }
        return (null == on) ? 0 : on.getWidth();
    }

    final int getHeight() {
        if (null != image) {
            return image.getHeight();
        }
        if (null != gauge) {
            return gauge.getHeight();
        }
        return (null == on) ? 0 : on.getHeight();
    }

    final int getGap() {
        return gap;
    }

    final int getContentWidth() {
        return cells * getCellWidth() + (cells - 1) * gap;
    }

    final int getWidth() {
        return getContentWidth() + dx;
    }

    final int getTopOffset() {
        return top;
    }

    final int getTop() {
        return top;
    }

    /**
     * Draws with the top left corner at x, y. A focused gauge gets its overlay on top; with
     * overlayOnly nothing but the overlay is drawn.
     */
    final void paint(GraphicsContext g, int x, int y, boolean focused, boolean overlayOnly) {
        int w = getCellWidth();
        int h = getHeight();
        if (null != image && !overlayOnly) {
            g.drawImage(image, x, y);
        }
        if (null != gauge) {
            if (!overlayOnly) {
                gauge.drawAt(g, x + w / 2, y + h / 2);
            }
            if (focused && null != overlay) {
                overlay.drawAt(g, x + w / 2, y + h / 2);
            }
        }
        for (int i = 0; null != on && i < cells && !overlayOnly; i++) {
            SpriteSheet cell = (i < lit) ? on : off;
            cell.drawCentered(g, x + i * (w + gap) + w / 2, y + h / 2, 0, 0);
        }
    }
}
