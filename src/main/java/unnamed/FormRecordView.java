/*
 * Record form whose item set can be switched. It starts with the items given to the constructor,
 * and selectRecordDefinition swaps in a set from the ItemRegistry, or back to the defaults for -1.
 * The registry field is static, so all views share the one passed to the latest constructor.
 */
package unnamed;

import javax.microedition.lcdui.Item;

public final class FormRecordView extends RecordFormBase
{
   private static ItemRegistry registry;
   private byte       recordDefinitionIndex;
   private Item[]     defaultItems;

   public FormRecordView( ItemRegistry itemRegistry, Item[] items )
   {
      registry = itemRegistry;
      defaultItems = items;
      
      setItems( defaultItems );
   }
   
   public final void selectRecordDefinition( int index ) throws Exception
   {
      recordDefinitionIndex = (byte) index;
      Item[] items;
      if ( index == -1 )
      {
         items = defaultItems;
      }
      else if ( (items = registry.getItems(recordDefinitionIndex)) == null )
      {
         throw new Exception( "Invalid recordDefinitionIndex " + index );
      }
      setItems( items );
   }

 
   protected final int getRecordKind(){ return 0; }

   public final byte[] serialize( Item[] items )
   {
      return super.serialize( items );
   }
   
}
