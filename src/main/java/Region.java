/**
 * A rectangle of a SpriteSheet's image.
 */
final class Region {
    final int x;
    final int y;
    final int width;
    final int height;

    Region(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
