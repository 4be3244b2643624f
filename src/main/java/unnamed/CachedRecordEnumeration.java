/*
 * Enumerates the record keys 1, 2, 3 and so on of a RecordStoreBase in key order. Each key is read
 * through readRecord, so it also lands in the store's cache, and keys whose read fails are
 * skipped.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;

public final class CachedRecordEnumeration implements Enumeration
{
   private RecordStoreBase store;
   private Object nextValue;
   private int nextIndex;
   private int endId;
   
   public CachedRecordEnumeration( RecordStoreBase s ) throws RecordStoreException
   {
      store = s;
      nextIndex = 1;
      endId = store.getNextRecordID();
   }
   /**
    * This advances on every call, so call it exactly once before each nextElement; a second call
    * skips a key.
    */
   public final boolean hasMoreElements()
   {
      boolean has = false;
      nextValue = null;
      while ( nextIndex < endId )
      {
         try
         {
            Integer id = new Integer(nextIndex++);
            store.readRecord( id );
            nextValue = id;
            has = true;
            break;
         }
         catch( InvalidRecordIDException leaveNulls )
         {
         }
         catch( Exception e )
         {
         }
      }
      return has;
   }

   public final Object nextElement()
   {
      return nextValue;
   }
}
