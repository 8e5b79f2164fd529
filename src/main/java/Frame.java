/**
 * One frame of a SpriteSheet: the regions it is cut into, count of them in use.
 */
final class Frame {
    int count = 0;
    Region[] regions = null;
}
