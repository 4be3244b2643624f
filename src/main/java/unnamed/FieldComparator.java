/*
 * Gives record enumerations an ordering chosen by setSortField. When the form has an item for the
 * field, both records are decoded through the form and compared as ints if both values are
 * Integer, otherwise by their toString text. Without such an item, the field's byte range (or, for
 * -1, the whole record) is compared byte by byte, and a shorter common prefix comes first.
 */
package unnamed;

import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordComparator;

/* -------------------------------------------------------------------------- *
 * Compares records, either by one field or, with field -1, as whole records.
 * Raw bytes are compared unsigned.
 */
public final class FieldComparator implements RecordComparator
{
   private Item     sortItem;
   private RecordFormBase form;
   private int      sortField;
   private int      sortMode = 0;
   
   public FieldComparator( RecordFormBase form )
   {
      this.form = form;
   }
   
   /**
    * The item lookup decides which path compare takes. An index the form lacks still sorts on that
    * field's raw bytes.
    */
   public final void setSortField( int index )
   {  
      sortField = index;
      sortItem = null;
      if ( index != -1 && form.hasItem( index ) )
      {
         sortItem = form.getItem( index );
      }
   }

   public final int compare( byte[] rec0, byte[] rec1 )
   {         
      if ( rec0 == null )
      {
         if ( rec1 == null ) return RecordComparator.EQUIVALENT;
         return RecordComparator.PRECEDES;
      }
      else if ( rec1 == null )
      {
         return RecordComparator.FOLLOWS;
      }
      else if ( sortItem != null )
      {
         Object obj0 = form.getFieldValue(rec0, sortField);
         Object obj1 = form.getFieldValue(rec1, sortField);
         
         int c = 0;
         if ( obj0 instanceof Integer && obj1 instanceof Integer )
         {
            int n0 = ((Integer)obj0).intValue();
            int n1 = ((Integer)obj1).intValue();
            if ( n0 < n1 ) c = -1;
            if ( n0 > n1 ) c = 1;
         }
         else
         {
            // String.compareTo orders by char values, so "10" precedes "9" and "B" precedes "a".
            c = obj0.toString().compareTo( obj1.toString() );
         }
            
         if ( c < 0 )
         {
            return RecordComparator.PRECEDES;
         }
         else if ( c > 0 )
         {
            return RecordComparator.FOLLOWS;
         }
      }
      else
      {
         int pos_len0;
         int pos_len1;
         int pos0;
         int pos1;
         int len0;
         int len1;
         
         if ( sortField != -1 )
         {
            // The bounds come packed, with the end offset in the high 16 bits and the start in the
            // low 16: 0x000A0004 means bytes 4 to 9, a length of 6.
            pos_len0 = form.getFieldBounds(rec0, sortField);
            pos_len1 = form.getFieldBounds(rec1, sortField);
            
            pos0 = pos_len0 & 0xFFFF;
            pos1 = pos_len1 & 0xFFFF;
            
            len0 = (pos_len0 >>> 16) - pos0; // length
            len1 = (pos_len1 >>> 16) - pos1; 
         }
         else
         {
            pos0 = pos1 = 0;
            len0 = rec0.length;
            len1 = rec1.length;
         }
         
         int len = Math.min(len0, len1);
   
         for(int i = 0; i < len; i++)
         {
            // Masking makes 0x80 (128) follow 0x7F (127) instead of preceding it as a signed -128.
            int b0 = rec0[pos0+i] & 0xff;
            int b1 = rec1[pos1+i] & 0xff;
            if (b0 < b1)
            {
               return RecordComparator.PRECEDES;
            }
            else if (b0 > b1)
            {
               return RecordComparator.FOLLOWS;
            }
         }
   
         // If the fields are equal over the common length, the shorter one precedes, so "ab" sorts
         // before "abc".
         if (len0 < len1)
         {
            return RecordComparator.PRECEDES;
         }
         else if (len0 > len1)
         {
            return RecordComparator.FOLLOWS;
         }
      }
         
      return RecordComparator.EQUIVALENT;
   }
}
