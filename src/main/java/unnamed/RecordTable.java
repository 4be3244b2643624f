/*
 * Holds records as a Vector of byte arrays indexed from 0, which can be serialized to bytes with
 * RecordSerializer and rebuilt from them. A failure in either direction is rethrown as a
 * RecordStoreException carrying the original message.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;

public final class RecordTable
{
   /**
    * A slot equal to Integer -2 counts as deleted, and checkRecordId rejects it.
    */
   private static final Object deletedMarker = new Integer(-2);
   
   private Vector records;

   public RecordTable( int num )
   {
      records = new Vector( num );
   }
   
   public RecordTable( byte[] data ) throws RecordStoreException
   {
      try
      {
         RecordSerializer rs = new RecordSerializer();
         rs.setInput( data );
         records = (Vector) rs.readObject();
      }
      catch( Exception e )
      {
         throw new RecordStoreException( e.getMessage() );
      }
   }
   
   final byte[] toByteArray() throws RecordStoreException
   {
      try
      {
         RecordSerializer rs = new RecordSerializer();
         rs.setOutput( null );
         rs.writeObject( records );
         return rs.toByteArray();
      }
      catch( Exception e )
      {
         throw new RecordStoreException( e.getMessage() );
      }
   }
   
   final int size()
   {
      return records.size();
   }
  
   final byte[] getRecord( int index ) throws InvalidRecordIDException
   {  
      checkRecordId( index );
      return (byte[]) records.elementAt( index );
   }
   
   final int addRecord( byte[] data, int offset, int length ) throws InvalidRecordIDException
   {
      // A placeholder goes in first so that the new index exists before the check; the copy then
      // replaces it.
      records.addElement( null );
      
      int index = records.size() - 1;

      checkRecordId( index );
      
      // Copies the first length bytes into a new array, so later changes to the caller's array do
      // not reach the table.
      byte[] record = new byte[length];
      for( int i = 0; i < record.length; ++i )
      {
         record[i] = data[i];
      }
      
      records.setElementAt( record, index );
      return index;
   }

   private void checkRecordId( int i ) throws InvalidRecordIDException
   {
      Object x;
      // Indexes at or past the size, and deleted slots, throw; a null slot passes, and getRecord
      // then returns null.
      if ( i >= records.size() || ((x = records.elementAt(i)) != null && x.equals(deletedMarker)) )
      {
         throw new InvalidRecordIDException( "Bad record "+i );
      }
   }
}
