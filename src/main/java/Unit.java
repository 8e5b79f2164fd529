/**
 * Packs a tile's kind, level and two 8-bit level sets into one int, and a four-bit size mask plus
 * group into another. The constructor sets a mask bit for each positive size among four and keeps
 * the largest as size. setBit adds a level to both sets or clears it from the second only. isMatch
 * and isFullMatch compare those sets with the mask, needing any overlap unless keypressSupport
 * requires every mask bit.
 */
public final class Unit
{
  public static final int[] COLORS = { 65280, 16711680, 16776960, 255, 60152 };

  public static Unit[] tiles = null;

  public final int id;

  public int hits = 0;

  public int flags2 = 0;

  public final int size;

  // state: flags in bits 0-7, bits in 8-15, kind in 16-23, level in 24-31
  private int state = 0;
  // mask: size mask in bits 0-7, group above
  private int mask;

  public final int getKind() { return this.state >>> 16 & 0xFF; }

  public final void setKind(int kind) {
    // -16711681 is ~0x00FF0000, clearing the kind byte; kind is ORed in unmasked, so it must fit
    // 0..255.
    this.state &= -16711681;
    this.state |= kind << 16;
  }

  /**
   * Signed shift, so the -1 set by the constructor reads back as -1.
   */
  public final int getLevel() { return this.state >> 24; }

  public final void setLevel(int val) {
    this.state &= 16777215;
    this.state |= val << 24;
  }

  private int getMask() {
    return this.mask & 0xFF;
  }

  private int getFlags() {
    return this.state & 0xFF;
  }

  private int getBits() {
    return this.state >> 8 & 0xFF;
  }

  private void setBits(int bits) {
    // -65281 is ~0xFF00, clearing the second set before the new bits go in.
    this.state &= -65281;
    this.state |= bits << 8;
  }

  public final int getGroup() {
    return this.mask >>> 8;
  }

  public final boolean isDead() {
    return size > 150;
  }

  public Unit(int group, int id, byte kind, int size_a, int size_b, int size_c, int size_d)
  {
    setKind(0);
    setLevel(-1);

    // Group sits above the low byte that holds the size bits.
    mask &= 255;
    mask |= group << 8;

    setKind(kind);

    this.id = id;

    // Size is the largest of four, e.g. 3, 7, 0, 5 gives 7 with bits 1|2|8 = 11.
    int size_e = size_a > size_b ? size_a : size_b;
    int size_f = size_c > size_d ? size_c : size_d;

    this.size = (size_e > size_f ? size_e : size_f);
    int bits = 0;

    if (size_a > 0) bits |= 1;
    if (size_b > 0) bits |= 2;
    if (size_c > 0) bits |= 4;
    if (size_d > 0) bits |= 8;

    mask &= -256;
    mask |= bits & 0xFF;
  }

  public final int countBits()
  {
    int bits = this.getMask();

    // Counts set size bits, e.g. mask 11 gives 3.
    return (bits & 0x1) + (bits >>> 1 & 0x1) + (bits >>> 2 & 0x1) + (bits >>> 3 & 0x1);
  }

  /**
   * Without keypress support, only the lowest set bit qualifies: mask 11 at level 1 returns false
   * because bit 0 is set, while with support it returns true.
   */
  public final boolean hasBitBelow(int level) {
    int mask = this.getMask();
    if (!LayoutConfig.keypressSupport) {
      for (int i = 0; i < level; i++)
      {
        if (0 != (mask >>> i & 0x1)) {
          return false;
        }
      }
    }

    if (0 != (mask >>> level & 0x1)) {
      return true;
    }

    return false;
  }

  public final void setBit(int level, boolean isSet)
  {
    // -1 is the unset level and changes nothing.
    if (-1 == level) {
      return;
    }

    if (isSet) {
      int flags = this.getFlags() | 1 << level;
      this.state &= -256;
      this.state |= flags;
      this.setBits(this.getBits() | 1 << level);
      return;
    }
    // Clearing touches only the second set; the first keeps every level ever set.
    this.setBits(this.getBits() & ~(1 << level));
  }

  public final boolean isMatch() {
    int mask = getMask();
    int flags = getFlags();
    if (!LayoutConfig.keypressSupport) {
      if (0 != (mask & flags)) {
        return true;
      }
      return false;
    }

    if (mask == (mask & flags)) {
      return true;
    }

    return false;
  }
  /**
   * With keypress support, the second set must equal the mask exactly; otherwise any overlap
   * suffices.
   */
  public final boolean isFullMatch() {
    if (!isMatch())
    {
      return false;
    }
    int mask = getMask();
    int bits = getBits();
    if (!LayoutConfig.keypressSupport) {
      if (0 != (mask & bits)) {
        return true;
      }
      return false;
    }
    if ((isMatch()) && (mask == bits)) {
      return true;
    }
    return false;
  }
}
