/*
 * Records play progress per cell in a Hashtable keyed by cell id; each value is six packed ints
 * holding best stars and best count per level and kind. update raises those bests, adds count
 * gains to running totals, and for optional table rows recomputes unlock flags from every stored
 * entry and the resource table. unlockBits holds only the flags newly set during that call. save
 * and load share one binary layout, and the static flagged marks unsaved change: update sets it,
 * save and load clear it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ProgressTracker
  implements Persistable
{
  private String key = "";
  private long stamp = 0L;
  private int count1 = 0;
  private int count2 = 0;
  public static boolean flagged = false;
  private boolean[] unlocked = new boolean[8];
  public int unlockBits = 0;
  // Each entry holds 6 ints indexed by kind * 3 + level: stars in the top 4 bits, count in the low 28 bits
  private final Hashtable entries = new Hashtable();
  private long total = 0L;
  private long rewards = 0L;

  /**
   * Null cells map to a null key; otherwise the cell id, which may itself be null.
   */
  private static String keyOf(Cell cell) {
    if (null == cell) return null;
    return cell.id;
  }
  /**
   * Returns 0 when the cell, its id or its entry is missing.
   */
  public final int getStars(Cell cell, int level, int kind) {
    String key;
    if ((key = keyOf(cell)) == null) return 0;

    int[] units;
    if ((units = (int[])entries.get(key)) == null) return 0;

    return stars(units, level, kind);
  }

  /**
   * Slot index is kind * 3 + level, e.g. level 2, kind 1 gives slot 5; the unsigned shift plus
   * mask yields 0..15.
   */
  private int stars(int[] units, int level, int kind) {
    return units[kind * 3 + level] >>> 28 & 0xF;
  }
  /**
   * The low 28 bits allow counts up to 268435455.
   */
  private int count(int[] units, int level, int kind) {
    return units[kind * 3 + level] & 0xFFFFFFF;
  }

  /**
   * Adds a zeroed entry only when none exists, so stored progress is never reset; Hashtable
   * rejects null keys, so the cell needs a non-null id.
   */
  public final void ensureEntry(Cell cell) {
    String key = keyOf(cell);

    if (null == entries.get(key)) {
      int[] unit = new int[6];
      entries.put(key, unit);
    }
  }

  public final void update(ResourceTable rtable, Cell cell, int count, int stars, int bestStreak, int table, int level, int kind)
  {
    // These are set before the early returns, so even a rejected result marks progress as changed
    // and reports no new unlocks.
    flagged = true;
    unlockBits = 0;

    // Results under 3 stars or with no count are not stored.
    if (stars < 3) return;
    if (count < 1) return;

    if (null == cell) return;

    String key = keyOf(cell);
    if (null == key) return;

    ensureEntry(cell);

    int[] entry;
    entry = (int[])entries.get(key);

    int difference = 0;

    int old_count;
    // Only a higher count replaces the stored one, keeping the star bits; e.g. stored 40 and new
    // 55 adds 15 to total.
    if ((old_count = count(entry, level, kind)) < count) {
      entry[(kind * 3 + level)] = (entry[(kind * 3 + level)] & 0xF0000000 | count & 0xFFFFFFF);
      difference = count - old_count;
    }
    total += difference;

    // rewards only grows from gains on optional tables.
    if (rtable.isOptional(table)) rewards += difference;

    int old_stars;
    // Stars keep their best value independently of count; only the low 4 bits of stars are stored.
    if ((old_stars = stars(entry, level, kind)) < stars) {
      entry[(kind * 3 + level)] = (entry[(kind * 3 + level)] & 0xFFFFFFF | stars << 28 & 0xF0000000);
    }

    // The unlock checks below run only for optional tables.
    if (!rtable.isOptional(table)) return;

    if (count > 150000) unlock(10);
    if (bestStreak > 300) unlock(9);

    int has_first = 0;
    int has_practice = 0;

    // one_each counts entries with any nonzero count at any level and kind; the breaks stop at the
    // first hit.
    int one_each = 0;
    Enumeration e = entries.keys();

    while (e.hasMoreElements()) {
      key = (String)e.nextElement();
      entry = (int[])entries.get(key);
      if (null != entry)
      {
        boolean nonzero = false;
        for (int lev = 0; lev < 3; lev++)
        {
          for (int k = 0; k < 2; k++)
          {
            if (count(entry, lev, k) > 0) {
              nonzero = true;
              break;
            }
          }
          if (nonzero) {
            break;
          }
        }
        if (nonzero) {
          one_each++;
        }
      }
    }

    int perfect = 0;
    int total_entries = 0;

    // Walks optional rows only; total_entries sums their entry counts, including slots whose cell
    // is null.
    int rowCount = rtable.getRowCount();
    for (int row = 0; row < rowCount; row++) {
      if (!rtable.isOptional(row))
      {
        continue;
      }

      int entryCount = rtable.getEntryCount(row);

      int finished = 0;

      total_entries += entryCount;

      for (int i = 0; i < entryCount; i++) {
        Cell cell2 = rtable.getEntry(row, i);

        if (null != cell2)
        {
          // Cells without an id are skipped.
          if (null == (key = keyOf(cell2)))
          {
            continue;
          }
          if (null != (entry = (int[])entries.get(key)))
          {
            // [0]: played as kind 0, [1]: played as kind 1, [2]: reached 5 stars
            int[] entry_info = new int[] { 0, 0, 0 };

            // A level counts as finished when played at level 2, or at level 1 on slow handsets,
            // and only those levels are checked for 5 stars; finished counts cell-level pairs, so
            // on a slow handset one cell played at levels 1 and 2 adds 2.
            for (int lev = 0; lev < 3; lev++) {
              boolean done = false;
              for (int k = 0; k < 2; k++)
              {
                int count_chk = count(entry, lev, k);
                int stars_chk = stars(entry, lev, k);

                if (count_chk >= 1)
                {
                  if (0 == k) entry_info[0] = 1;
                  else entry_info[1] = 1;

                  if ((lev == 2) || ((LayoutConfig.slowHandset) && (lev == 1)))
                  {
                    done = true;
                    if (stars_chk >= 5) entry_info[2] = 1;
                  }
                }
              }
              if (done) finished++;
            }
            if (entry_info[0] != 0) has_first++;
            if (entry_info[1] != 0) has_practice++;
            if (entry_info[2] != 0) perfect++;
          }
        }
      }
      // A row whose finished count is below its entry count unlocks nothing; rows 0, 1 and 2
      // otherwise set flags 1, 2 and 3.
      if (finished < entryCount) { continue;
      }

      switch (row) { case 0:
        unlock(1); break;
      case 1:
        unlock(2); break;
      case 2:
        unlock(3);
      }

    }

    // Flag 0 needs five played cells; flags 4 and 5 need every optional entry played as kind 1 and
    // kind 0 respectively, so both hold when there are no optional entries; flags 6 to 8 need 5,
    // 10 and 15 cells with 5 stars.
    if (one_each >= 5) unlock(0);
    if (has_practice >= total_entries) unlock(4);
    if (has_first >= total_entries) unlock(5);
    if (perfect >= 5) unlock(6);
    if (perfect >= 10) unlock(7);
    if (perfect >= 15) unlock(8);
  }

  /**
   * Ignores indices outside 0..7 and adds a bit only on first unlock, e.g. two unlock(3) calls add
   * 8 once.
   */
  private void unlock(int index)
  {
    if ((index < 0) || (index >= 8)) return;
    if (!unlocked[index]) unlockBits += (1 << index);
    unlocked[index] = true;
  }

  public final boolean isUnlocked(int index) {
    if ((index < 0) || (index >= 8)) return false;
    return unlocked[index];
  }

  /**
   * Range-checks level and kind, then returns 0 for any missing cell, id or entry.
   */
  public final int getCount(Cell cell, int level, int kind)
  {
    if (null == cell) return 0;

    if ((kind < 0) || (kind >= 2)) return 0;
    if ((level < 0) || (level >= 3)) return 0;

    String key = keyOf(cell);
    if (null == key) return 0;

    int[] entry = (int[])entries.get(key);
    if (null == entry) return 0;

    return count(entry, level, kind);
  }

  public final long getRewards()
  {
    return rewards;
  }

  /**
   * True for the alternate path, the first row or a non-optional row; otherwise every cell of the
   * previous row needs a count above 1 in either kind at this level, and a null cell counts as 0.
   */
  public final boolean allPrevCompleted(ResourceTable rtable, int level, int row) {
    if (LayoutConfig.useAltPath) return true;
    if (row <= 0) return true;

    if (!rtable.isOptional(row)) return true;

    int prevRow = row - 1;

    Cell cell = null;

    int length = rtable.getEntryCount(prevRow);
    for (int i = 0; i < length; i++) {
      cell = rtable.getEntry(prevRow, i);
      boolean flag = false;

      for (int j = 0; j < 2; j++) {
        if (getCount(cell, level, j) > 1) {
          flag = true;
        }
      }
      if (!flag) return false; 
    }
    return true;
  }

  /**
   * Like allPrevCompleted but checks this row itself and skips hidden cells; every cell read here
   * must be non-null.
   */
  public final boolean allCompleted(ResourceTable rtable, int level, int row)
  {
    if (LayoutConfig.useAltPath) return true;
    if (!rtable.isOptional(row)) return true;

    int length = rtable.getEntryCount(row);

    Cell cell = null;

    for (int i = 0; i < length; i++)
    {
      cell = rtable.getEntry(row, i);


      if (!cell.hidden)
      {
        boolean flag = false;

        for (int ctype = 0; ctype < 2; ctype++)
        {
          if (getCount(cell, level, ctype) > 1) {
            flag = true;
          }
        }
        if (!flag) return false; 
      }
    }
    return true;
  }

  /**
   * Writes the header fields, then 8 and one byte per flag, then the entry count as one byte, then
   * per entry its key, 3, and for each level its index followed by the kind 0 and kind 1 ints.
   */
  public final void save(DataOutputStream dos, boolean num) throws IOException
  {
    flagged = false;

    dos.writeUTF(key);
    dos.writeLong(stamp);
    dos.writeInt(count1);
    dos.writeInt(count2);
    dos.writeLong(total);
    dos.writeLong(rewards);

    dos.writeByte(8);
    for (int i = 0; i < 8; i++)
    {
      dos.writeByte(isUnlocked(i) ? 1 : 0);
    }

    int numkeys = entries.size();
    dos.writeByte(numkeys);

    Enumeration e = entries.keys();

    while (e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      int[] entry = (int[])entries.get(key);

      dos.writeUTF(key);

      dos.writeByte(3);
      for (int level = 0; level < 3; level++)
      {
        dos.writeByte(level);

        for (int kind = 0; kind < 2; kind++)
        {
          // level + kind * 3 addresses the same slot as kind * 3 + level.
          dos.writeInt(entry[(level + kind * 3)]);
        }
      }
    }
  }

  /**
   * Clears flags and entries before reading, so no earlier state survives; fields are read in the
   * order save writes them.
   */
  public final void load(DataInputStream dis, boolean num) throws IOException
  {
    flagged = false;

    for (int i = 0; i < unlocked.length; i++)
    {
      unlocked[i] = false;
    }

    entries.clear();

    key = dis.readUTF();
    stamp = dis.readLong();
    count1 = dis.readInt();
    count2 = dis.readInt();
    total = dis.readLong();
    rewards = dis.readLong();

    byte numunlocks = dis.readByte();
    // Capped at 8 to fit the flag array.
    if (numunlocks > 8) numunlocks = 8;

    for (int i = 0; i < numunlocks; i++)
    {
      unlocked[i] = (1 == dis.readByte());
    }

    // Read unsigned, matching the single byte save writes, so 0..255 entries.
    int numkeys = dis.readUnsignedByte();

    for (int i = 0; i < numkeys; i++) {
      String key = dis.readUTF();
      byte numlevels = dis.readByte();
      int[] entry = new int[6];
      entries.put(key, entry);

      for (int j = 0; j < numlevels; j++)
      {
        // Each level carries its own index, so slots are filled by that index rather than by
        // stream order; unread slots stay zero.
        byte level = dis.readByte();

        for (int kind = 0; kind < 2; kind++)
        {
          entry[(level + kind * 3)] = dis.readInt();
        }
      }
    }
  }
}
