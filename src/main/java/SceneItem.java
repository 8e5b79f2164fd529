/**
 * Wraps a scene object with an optional PropertyNode, a flag bitmask and a stored size, and
 * reports the item's extent. getExtent returns 0 when only a node is present, the preferred height
 * for a TextInput, top plus height for a Container only when flag 0x40 is set, and the stored size
 * in every other case.
 */
final class SceneItem
{
   Object target;         
   final PropertyNode node;
   private int flags = 0;
   private int size = 0;

   SceneItem(Object o, PropertyNode n)
   {
      target = o;
      node = n;
   }

   SceneItem(Object o)
   {
      this(o, null);
   }

   public final void setFlags(int f)
   {
      flags = f;
   }

   public final boolean hasFlag(int f)
   {
      if ((flags & f) != 0)
         return true;
      else
         return false;
   }

   final int getExtent()
   {
      int extent = 0;

      if ((target == null) && (node != null))
         return 0; 

      if (target instanceof TextInput)
         extent = ((TextInput)target).getPreferredHeight();
      else if (target instanceof Container)
      {
         if ((flags & 0x40) != 0)
            extent = ((Container)target).getTop() + ((Container)target).getHeight();
      }
      else
         extent = size;

      return extent;
   }

   final void setSize(int size)
   {
      this.size = size;
   }
}
