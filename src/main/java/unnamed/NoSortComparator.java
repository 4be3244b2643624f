/*
 * Treats every pair as equal; RecordStoreBase.enumerate checks for this type to choose its key
 * walk.
 */
package unnamed;

import javax.microedition.rms.RecordComparator;

public final class NoSortComparator implements RecordComparator
{
   public final int compare( byte[] rec0, byte[] rec1 )
   {
      return RecordComparator.EQUIVALENT;
   }
}
