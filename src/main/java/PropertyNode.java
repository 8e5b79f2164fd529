/**
 * Carries an integer key and three coordinates fixed at construction, plus a small tag-to-value
 * map built as a chain of overflow nodes. put fills this node's slot when it is empty (tag 0) or
 * already holds the tag; otherwise it recurses down the chain, creating overflow nodes with key 0
 * as needed. get walks the same chain. Because tag 0 marks an empty slot, toString skips such
 * slots when it writes <key|[x,y,z]|tag:value...>.
 */
public final class PropertyNode
{
   public PropertyNode next = null;

   public PropertyNode sibling = null;

   public final int key;
   public final int x;
   public final int y;
   public final int z;

   private int tag = 0;
   private Object value = null;
   // Further tag/value pairs are chained here.
   private PropertyNode overflow = null;

   public PropertyNode(int k)
   {
      this(k, 0, 0, 0);
   }

   public PropertyNode(int k, int a)
   {
      this(k, a, 0, 0);
   }

   public PropertyNode(int k, int a, int b)
   {
      this(k, a, b, 0);
   }

   public PropertyNode(int k, int a, int b, int c)
   {
      key = k;
      x = a;
      y = b;
      z = c;
   }

   public final Object get(int t)
   {
      if (t == tag) return value;
      else if (null != overflow) return overflow.get(t);
      else return null;
   }

   /**
    * Returns this so puts can be chained, and a repeated tag replaces its earlier value.
    */
   public final PropertyNode put(int t, Object v)
   {
      if ((0 == tag) || (t == tag))
      {
         tag = t;
         value = v;
      }
      else
      {
         if (null == overflow) overflow = new PropertyNode(0);
         overflow.put(t, v);
      }
      return this;
   }

   public final String toString()
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append("<");
      buffer.append(key);
      buffer.append("|[");
      buffer.append(x);
      buffer.append(",");
      buffer.append(y);
      buffer.append(",");
      buffer.append(z);
      buffer.append("]");
      for (PropertyNode n = this; null != n; n = n.overflow)
      {
         if (0 != n.tag)
         {
            buffer.append("|");
            buffer.append(n.tag);
            buffer.append(":");
            buffer.append(n.value);
         }
      }
      buffer.append(">");
      return buffer.toString();
   }
}
