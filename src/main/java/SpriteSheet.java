/*
 * Cuts one loaded image into frames, each a list of equally sized grid cells, and draws or
 * measures a chosen cell. create or addFrame builds the frames and their regions, then draw,
 * drawCentered and the size getters look up a frame by index and one of its regions. Each of these
 * lookups is bounded by frameCount, and a frame index outside it falls back to the whole image.
 */
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private final Image image;
    /**
     * Frames filled so far; only indices below this are read.
     */
    private int frameCount = 0;
    private Frame[] frames = null;

    /**
     * Sizes the frame array up front; addFrame itself only creates a one-slot array, so call this
     * first to hold more than one frame.
     */
    public final void allocateFrames(int n) {
        this.frames = new Frame[n];
    }

    /**
     * Returns a frame's last region index, or 0 for an unknown frame.
     */
    public final int getMaxIndex(int frameIndex) {
        if (frameIndex < 0 || frameIndex >= this.frameCount) return 0;
        return this.frames[frameIndex].count - 1;
    }

    public static SpriteSheet create(String resourcePath, int columns, int rows) {
        SpriteSheet sprite;
        // A zero width, which getWidth also reports for a null image, yields no sheet.
        if ((sprite = new SpriteSheet(resourcePath)).getWidth() == 0) {
            return null;
        } else {
            // Builds frame 0 from the whole image split into columns by rows.
            sprite.addFrame(columns, rows, -1, -1, -1, -1, 1);
            return sprite;
        }
    }

    public SpriteSheet(String resourcePath) {
        this.image = LayoutConfig.loadImage(resourcePath);
    }

    /**
     * Appends a frame of count repeats of a columns-by-rows grid and returns its index, or -1 when
     * columns is below 1.
     */
    public final int addFrame(int columns, int rows, int originX, int originY, int cellWidth, int cellHeight, int count) {
        if (columns < 1) {
            return -1;
        } else {
            // all bounds at -1: split the whole image into the grid
            if (-1 == originX && -1 == originY && -1 == cellWidth && -1 == cellHeight) {
                originX = 0;
                originY = 0;
                // For a 64x32 image with 4 columns and 2 rows, each cell is 16x16; integer
                // division drops leftover pixels.
                cellWidth = this.image.getWidth() / columns;
                cellHeight = this.image.getHeight() / rows;
            }

            if (this.frames == null) {
                this.frames = new Frame[1];
            }

            int index;

            if (this.frames == null) {
                index = -1;
            } else {
                index = this.frameCount++;
                this.frames[index] = new Frame();
            }

            Frame sub = this.frames[index];
            // Repeating the grid count times fills exactly this many slots, row by row within each
            // pass.
            sub.regions = new Region[count * rows * columns];

            for (int frameNum = 0; frameNum < count; ++frameNum) {
                for (int y1 = 0; y1 < rows; ++y1) {
                    for (int x1 = 0; x1 < columns; ++x1) {
                        if (index >= 0 && index < this.frameCount) {
                            Frame target = this.frames[index];
                            if (target.regions != null) {
                                // In the 16x16 example, cell column 2, row 1 starts at (32,16).
                                target.regions[target.count++] = new Region(originX + x1 * cellWidth, originY + y1 * cellHeight, cellWidth, cellHeight);
                            }
                        }
                    }
                }
            }

            return index;
        }
    }

    public final void draw(GraphicsContext g, int x, int y, int frameIndex, int regionIndex) {
        if (frameIndex >= 0 && frameIndex < this.frameCount) {
            Frame sub = this.frames[frameIndex];
            int region = regionIndex;
            // Out-of-range region indices are clamped to the first or last region.
            if (region < 0) {
                region = 0;
            } else if (region > sub.count - 1) {
                region = sub.count - 1;
            }

            g.drawRegion(this.image, x, y, sub.regions[region].width, sub.regions[region].height, sub.regions[region].x, sub.regions[region].y);
        } else {
            // An unknown frame draws the full image instead.
            g.drawImage(this.image, x, y);
        }

    }

    public final void drawCentered(GraphicsContext g, int x, int y, int frameIndex, int regionIndex) {
        if (frameIndex >= 0 && frameIndex < this.frameCount) {
            Frame sub = this.frames[frameIndex];
            if (regionIndex < 0) {
                regionIndex = 0;
            } else if (regionIndex > sub.count - 1) {
                regionIndex = sub.count - 1;
            }

            // Shifts by half the cell size, so a 16-wide cell centred at x=40 starts at 32.
            x -= sub.regions[regionIndex].width / 2;
            y -= sub.regions[regionIndex].height / 2;
            g.drawRegion(this.image, x, y, sub.regions[regionIndex].width, sub.regions[regionIndex].height, sub.regions[regionIndex].x, sub.regions[regionIndex].y);
        } else {
            g.drawImage(this.image, x - this.getWidth() / 2, y - this.getHeight() / 2);
        }

    }

    public final int getFrameWidth(int frameIndex, int regionIndex) {
        if (frameIndex >= 0 && frameIndex < this.frameCount) {
            Frame sub = this.frames[frameIndex];
            // Unlike draw, a bad region index gives 0 rather than being clamped, while a bad frame
            // gives the whole image width.
            return regionIndex >= 0 && regionIndex < sub.count ? sub.regions[regionIndex].width : 0;
        } else {
            return this.getWidth();
        }
    }

    public final int getFrameHeight(int frameIndex, int regionIndex) {
        if (frameIndex >= 0 && frameIndex < this.frameCount) {
            Frame sub = this.frames[frameIndex];
            return regionIndex >= 0 && regionIndex < sub.count ? sub.regions[regionIndex].height : 0;
        } else {
            return this.getHeight();
        }
    }

    public final int getWidth() {
        return this.image != null ? this.image.getWidth() : 0;
    }

    public final int getHeight() {
        return this.image != null ? this.image.getHeight() : 0;
    }
}
