/*
 * Wraps an RMS RecordEnumeration and yields store keys. Record ids at or below the offset are
 * skipped, and the rest are returned as the id minus the offset, so with offset 1, record 5
 * becomes key 4.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.rms.RecordEnumeration;

public final class OffsetRecordEnumeration implements Enumeration
{
   private RecordEnumeration recordEnum;
   private int idOffset;
   private Object nextValue;
   
   public OffsetRecordEnumeration( RecordEnumeration re, int offset )
   {
      recordEnum = re;
      idOffset = offset;
   }
   /**
    * This advances on each call, so call it once per nextElement; ids whose lookup throws are
    * skipped.
    */
   public final boolean hasMoreElements()
   {
      boolean has = false;
      nextValue = null;
      for(;;)
      {
         has = recordEnum.hasNextElement();
         if ( !has ) break;
         try
         {
            int id = recordEnum.nextRecordId();
            if ( id <= idOffset ) continue;
            nextValue = new Integer(id - idOffset);
            break;
         }
         catch( Exception e ){}
      }
      return has;
   }

   public final Object nextElement(){ return nextValue; }
}
