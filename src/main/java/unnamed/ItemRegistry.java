/*
 * Numbers item arrays in registration order: register returns 0, 1, 2 and so on, even for a
 * repeated title. getItems returns null before the first registration or for an unknown index.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Item;

public final class ItemRegistry
{  
   private Vector      names;
   private Hashtable   itemsByIndex;
   
   public final int register( String title, Item[] items )
   {
      if ( names == null )
      {
         names = new Vector();
         itemsByIndex = new Hashtable();
      }
      names.addElement( title );
      int index = names.size()-1;
      itemsByIndex.put( new Integer( index ), items );
      return index;
   }
   
   public final Item[] getItems( int index )
   {
      return itemsByIndex == null ? null : (Item[]) itemsByIndex.get( new Integer( index ) );
   }
}
