package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Turns the items of a form into a record and back. A record holds one field per item, each
 * written by DataOutputStream.writeUTF (2-byte length, then the text): a TextField's text, a
 * ChoiceGroup's selected index as decimal text, and an empty text for any other item.
 */
public abstract class RecordFormBase
{
   private Item[] items;

   public final void setItems( Item[] items )
   {
      this.items = items;
   }

   public final Item[] getItems()
   {
      return items;
   }

   public final boolean hasItem( int i )
   {
      return items != null && i >= 0 && i < items.length;
   }

   public final Item getItem( int i )
   {
      return items[i];
   }

   /**
    * Records sort by their first field (the record's number), or by store order without items.
    */
   public final int getSortField()
   {
      return hasItem( 0 ) ? 0 : -1;
   }

   public byte[] serialize( Item[] items )
   {
      try
      {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream( bytes );
         for ( int i = 0; i < items.length; ++i )
         {
            String text = "";
            if ( items[i] instanceof TextField )
            {
               text = ((TextField) items[i]).getString();
            }
            else if ( items[i] instanceof ChoiceGroup )
            {
               text = String.valueOf( ((ChoiceGroup) items[i]).getSelectedIndex() );
            }
            out.writeUTF( text );
         }
         return bytes.toByteArray();
      }
      catch( IOException e )
      {
         throw new RuntimeException( e.toString() );
      }
   }

   /**
    * Sets the items from the fields of rec, as far as both go.
    */
   public final void deserialize( byte[] rec, Item[] items )
   {
      int fields = countFields( rec );
      for ( int i = 0; i < items.length && i < fields; ++i )
      {
         setItemText( items[i], readField( rec, i ), true );
      }
   }

   /**
    * An Integer for a numeric TextField or a ChoiceGroup whose text is a number, otherwise the
    * field's text.
    */
   public final Object getFieldValue( byte[] rec, int i )
   {
      String text = readField( rec, i );
      Item item = hasItem( i ) ? items[i] : null;
      if ( item instanceof ChoiceGroup
            || (item instanceof TextField && (((TextField) item).getConstraints() & TextField.CONSTRAINT_MASK) == TextField.NUMERIC) )
      {
         try
         {
            return new Integer( Integer.parseInt( text ) );
         }
         catch( NumberFormatException e )
         {
         }
      }
      return text;
   }

   /**
    * The byte range of field i's text in rec: start in the low 16 bits, end in the high 16 bits.
    */
   public final int getFieldBounds( byte[] rec, int i )
   {
      int pos = 0;
      for ( int f = 0; f < i; ++f )
      {
         pos += 2 + fieldLength( rec, pos );
      }
      return (pos + 2) | ((pos + 2 + fieldLength( rec, pos )) << 16);
   }

   /**
    * Fills the items from text split at separator, e.g. "1\t0\tm\t\t". A TextField takes its
    * text; a ChoiceGroup selects the entry equal to the text, else the index the text names,
    * else entry 0. Missing fields count as empty. Returns this view.
    */
   public final FormRecordView parse( String text, char separator )
   {
      int start = 0;
      for ( int i = 0; i < items.length; ++i )
      {
         int end = text.indexOf( separator, start );
         if ( end == -1 )
         {
            end = text.length();
         }
         setItemText( items[i], start < end ? text.substring( start, end ) : "", false );
         start = Math.min( end + 1, text.length() );
      }
      return (FormRecordView) this;
   }

   protected abstract int getRecordKind();

   private static void setItemText( Item item, String text, boolean byIndex )
   {
      if ( item instanceof TextField )
      {
         ((TextField) item).setString( text );
      }
      else if ( item instanceof ChoiceGroup )
      {
         ChoiceGroup choice = (ChoiceGroup) item;
         int index = -1;
         for ( int c = 0; !byIndex && c < choice.size(); ++c )
         {
            if ( choice.getString( c ).equals( text ) )
            {
               index = c;
               break;
            }
         }
         if ( index == -1 )
         {
            try
            {
               index = Integer.parseInt( text );
            }
            catch( NumberFormatException e )
            {
               index = 0;
            }
         }
         if ( index >= 0 && index < choice.size() )
         {
            choice.setSelectedIndex( index, true );
         }
      }
   }

   // The 2-byte length written by writeUTF at pos.
   private static int fieldLength( byte[] rec, int pos )
   {
      return ((rec[pos] & 0xFF) << 8) | (rec[pos + 1] & 0xFF);
   }

   private static int countFields( byte[] rec )
   {
      int n = 0;
      for ( int pos = 0; pos + 2 <= rec.length; pos += 2 + fieldLength( rec, pos ) )
      {
         ++n;
      }
      return n;
   }

   private String readField( byte[] rec, int i )
   {
      int bounds = getFieldBounds( rec, i );
      int start = bounds & 0xFFFF;
      try
      {
         return new DataInputStream( new ByteArrayInputStream( rec, start - 2, (bounds >>> 16) - start + 2 ) ).readUTF();
      }
      catch( IOException e )
      {
         throw new RuntimeException( e.toString() );
      }
   }
}
