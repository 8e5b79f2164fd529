/*
 * Parses a text resource into named rows of Cell entries and answers lookups by row and column.
 * load reads the whole stream and splits it into lines. A line containing '|' names a new row, and
 * the comma-separated lines after it add Cells to that row through setRow and addEntry, which grow
 * the arrays one slot at a time. Each accessor checks its bounds and returns null, 0, false or a
 * fallback name rather than throwing. Calling load again appends rows after the existing ones.
 */
import java.io.InputStream;
import java.util.Vector;

final class ResourceTable implements LocaleTable
{
   private String[] names = null;
   private boolean[] flags = null;
   private Cell[][] entries = null;

   public ResourceTable() {}

   // Lines containing '|' start a new row; other lines are comma-separated entries of the current row.
   public final void load(InputStream r, ProgressTracker progress)
   {
   	
      // Starting from the last existing row makes a second load append rather than overwrite.
      int row = -1;
      if (null != names)
         row = names.length - 1;

      // Any exception in here, such as a non-numeric fourth field, stops parsing and is swallowed;
      // rows and entries already read are kept.
      try
      {
         StringBuffer buffer = new StringBuffer();

         int c = r.read();
         while (-1 != c)
         {
            // NUL characters are dropped while the stream is copied.
            if ((char)c != 0)
               buffer.append((char)c);
            c = r.read();
         }

         if (0 == buffer.length())
            return;

      
		  Vector lineTokens = GameUtils.splitString(buffer.toString(), '\n');

                          
         for (int lineIndex = 0; lineIndex < lineTokens.size(); ++lineIndex)
         {
            String lineText = (String)lineTokens.elementAt(lineIndex);

            if (-1 != lineText.indexOf('|'))
            {
               Vector parts = GameUtils.splitString(lineText, '|');
               // Only lines that split into exactly two parts start a row, and the text after the
               // '|' becomes its name, so "1|Rock" names the next row "Rock". Rows 0, 1 and 2 are
               // flagged optional.
               if (2 == parts.size())
               {
                  String text = (String)parts.elementAt(1);
                  boolean optional = ((row + 1) < 3);
                  setRow(row + 1, text, optional);
               	row += 1;
               }
            }
            else
            {
            	         	
               Vector cells = GameUtils.splitString(lineText, ',');
               // Entry lines that come before the first row header are ignored.
               if (-1 != row)
               {
                  // Only lines with 4 or 5 fields become entries. The fourth field must parse as
                  // an int, and a fifth field equal to "encore" sets that Cell flag.
                  if ((4 == cells.size()) || (5 == cells.size()))
                  {
                  	
                     boolean encore = false;
                     if (cells.size() >= 5)
                        encore = "encore" .equals(cells.elementAt(4));
                     addEntry(row, new Cell((String)cells.elementAt(0),
                                       (String)cells.elementAt(1),
                                       (String)cells.elementAt(2),
                                       Integer.parseInt((String)cells.elementAt(3)),
                                       null, null, false, encore, progress));
                  }
               }
            }
         }
      }
      catch (Throwable e)
      {
      }
   }

   /**
    * Grows all three arrays to row + 1 when needed, copying the old rows, then sets the name and
    * flag; any entries the row already has are kept.
    */
   private void setRow(int row, String text, boolean optional)
   {
      if (null == names)
      {
         names = new String[row + 1];
         flags = new boolean[row+1];
         entries = new Cell[row + 1][];
      }
      else if (row >= names.length)
      {
         String[] namesA = names;
         boolean[] flagsA = flags;
         Cell[][] entriesA = entries;
         names = new String[row + 1];
         flags = new boolean[row + 1];
         entries = new Cell[row + 1][];
         for (int j = 0; j < namesA.length; j++)
         {
            names[j] = namesA[j];
            flags[j] = flagsA[j];
            entries[j] = entriesA[j];
         }
      }
      names[row] = text;
      flags[row] = optional;
   }

   public final boolean isOptional(int row)
   {
      if ((null == flags)
       || (0 > row)
       || (row >= flags.length)) return false;
      return flags[row];
   }

   /**
    * Appends by copying the row into an array one longer; a row index outside the table drops the
    * Cell.
    */
   private void addEntry(int row, Cell cell)
   {
      if ((null == entries)
       || (0 > row)
       || (row >= entries.length)) return;
      if (null == entries[row])
      {
         entries[row] = new Cell[1];
      }
      else
      {
         Cell[] original = entries[row];
         entries[row] = new Cell[entries[row].length + 1];
         for (int j = 0; j < original.length; j++)
         {
            entries[row][j] = original[j];
         }
      }
      entries[row][entries[row].length - 1] = cell;
   }

   public final int getEntryCount(int row)
   {
      if ((null == entries)
       || (0 > row)
       || (row >= entries.length)) return 0;
      Cell[] items = entries[row];
      if (null == items) return 0;
      else return items.length;
   }

   public final Cell getEntry(int row, int column)
   {
      Cell cell = null;
      if ((null != entries)
       && (0 <= row)
       && (row < entries.length))
      {
         Cell[] items = entries[row];
         if ((null != items)
          && (0 <= column)
          && (column < items.length))
         {
            cell = items[column];
         }
      }
      return cell;
   }

   public final String getEntryText(int row, int column)
   {
      Cell cell = getEntry(row, column);
      if (null == cell) return null;
      else return cell.title;
   }

   public final int getRowCount()
   {
      if (null == names) return 0;
      else return names.length;
   }

   /**
    * Out-of-range rows get a fallback GameCanvas string instead of null.
    */
   public final String getName(int row)
   {
      if ((null == names)
       || (0 > row)
       || (row >= names.length)) return GameCanvas.getString(39);
      else return names[row];
   }

   /**
    * Puts title, a fixed GameCanvas string and artist on separate lines, then ", " and the year.
    * For a missing cell, StringBuffer writes "null" for the text parts and 0 for the year.
    */
   public final String describe(int row, int column)
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append(getEntryText(row, column));
      buffer.append("\n");
      buffer.append(GameCanvas.getString(40));
      buffer.append("\n");
      Cell cell = getEntry(row, column);
      buffer.append((null == cell) ? null : cell.artist); 
      buffer.append(", ");
      cell = getEntry(row, column);
      buffer.append((null == cell) ? 0 : cell.year);
      return buffer.toString();
   }
}
