package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps recordsPerBlock records in each store record (a RecordTable). Key k (from 1) is entry
 * (k-1) % recordsPerBlock of block (k-1) / recordsPerBlock, and block b is record id
 * recordOffset + 1 + b. Header byte 6 holds recordsPerBlock. Changed blocks are written by flush.
 */
public class BlockedRecordStore extends RecordStoreBase
{
   private byte recordsPerBlock;

   // block number -> RecordTable, for the blocks read or added since open
   private Hashtable blocks;

   // block numbers added or changed since the last flush
   private Hashtable changedBlocks;

   private int storedBlocks;
   private int numRecords;

   public BlockedRecordStore( AppHost host, String name, byte recordsPerBlock )
   {
      super( host, name );
      this.recordsPerBlock = recordsPerBlock;
   }

   protected void resetState()
   {
      super.resetState();
      blocks = new Hashtable();
      changedBlocks = new Hashtable();
      storedBlocks = 0;
      numRecords = 0;
   }

   protected final int createHeader() throws RecordStoreException
   {
      return writeHeader();
   }

   /**
    * Sets recordOffset early, as countRecords reads the last block through it.
    */
   protected final int loadHeader() throws RecordStoreException
   {
      recordOffset = readHeader();
      countRecords();
      return recordOffset;
   }

   /**
    * Adds the header record with recordsPerBlock in byte 6; flush writes the byte to the store.
    */
   protected int writeHeader() throws RecordStoreException
   {
      int result = super.createHeader();
      header[6] = recordsPerBlock;
      dirty = true;
      return result;
   }

   /**
    * Reads the header record. A stored byte 6 of 0 keeps the constructor's recordsPerBlock.
    */
   protected int readHeader() throws RecordStoreException
   {
      int result = super.loadHeader();
      if ( header != null && header[6] > 0 )
      {
         recordsPerBlock = header[6];
      }
      return result;
   }

   /**
    * Bytes before the metadata text in the header record.
    */
   protected int headerSize()
   {
      return 12;
   }

   /**
    * Bytes one record is expected to take; 0 leaves blocks unpadded.
    */
   protected int recordSize()
   {
      return 0;
   }

   /**
    * A new header record reserves headerSize bytes, so the metadata fits without growing it.
    */
   protected int getExtraHeaderSize()
   {
      return headerSize();
   }

   /**
    * Blocks are written at least this long, so a block's record keeps its size as it fills.
    */
   protected int getMinBlockSize()
   {
      return recordsPerBlock * recordSize();
   }

   // Every block but the last is full, so the count follows from the last block's size.
   private void countRecords() throws RecordStoreException
   {
      storedBlocks = super.getNumRecords();
      if ( storedBlocks > 0 )
      {
         numRecords = (storedBlocks - 1) * recordsPerBlock + getBlock( storedBlocks - 1 ).size();
      }
   }

   private RecordTable getBlock( int b ) throws RecordStoreException
   {
      Integer key = new Integer( b );
      RecordTable block = (RecordTable) blocks.get( key );
      if ( block == null )
      {
         block = new RecordTable( readRecordBytes( recordOffset + 1 + b ) );
         blocks.put( key, block );
      }
      return block;
   }

   public int getNumRecords() throws RecordStoreException
   {
      return numRecords;
   }

   /**
    * The key the next added record gets.
    */
   public int getNextRecordID() throws RecordStoreException
   {
      return numRecords + 1;
   }

   /**
    * Keys outside 1..getNumRecords and deleted entries throw InvalidRecordIDException.
    */
   public byte[] readRecord( Object key ) throws RecordStoreException
   {
      int k = ((Integer) key).intValue() - 1;
      if ( k < 0 || k >= numRecords )
      {
         throw new InvalidRecordIDException( "Bad record " + key );
      }
      return getBlock( k / recordsPerBlock ).getRecord( k % recordsPerBlock );
   }

   /**
    * Appends to the last block, or starts a new one when it is full. Returns the new key.
    */
   public Object addRecordAndCache( byte[] data ) throws RecordStoreException
   {
      Integer b = new Integer( numRecords / recordsPerBlock );
      if ( numRecords % recordsPerBlock == 0 )
      {
         blocks.put( b, new RecordTable( recordsPerBlock ) );
      }
      getBlock( b.intValue() ).addRecord( data, 0, data.length );
      changedBlocks.put( b, b );
      return new Integer( ++numRecords );
   }

   /**
    * Keys of the records the filter accepts, in key order, then stably sorted by the comparator
    * when there is one. Deleted entries are left out.
    */
   public Enumeration enumerate( RecordFilter filter, RecordComparator comparator ) throws RecordStoreException
   {
      Vector keys = new Vector( numRecords );
      Vector records = new Vector( numRecords );
      for ( int k = 1; k <= numRecords; ++k )
      {
         Integer key = new Integer( k );
         byte[] data;
         try
         {
            data = readRecord( key );
         }
         catch( InvalidRecordIDException deleted )
         {
            continue;
         }
         if ( filter != null && !filter.matches( data ) )
         {
            continue;
         }
         int i = keys.size();
         while ( comparator != null && i > 0
               && comparator.compare( (byte[]) records.elementAt( i - 1 ), data ) == RecordComparator.FOLLOWS )
         {
            --i;
         }
         keys.insertElementAt( key, i );
         records.insertElementAt( data, i );
      }
      return keys.elements();
   }

   /**
    * Writes the changed blocks in block order, appending those not stored yet, then the header.
    */
   public void flush() throws RecordStoreException
   {
      for ( int b = 0; b * recordsPerBlock < numRecords; ++b )
      {
         if ( changedBlocks.containsKey( new Integer( b ) ) )
         {
            byte[] data = getBlock( b ).toByteArray();
            if ( data.length < getMinBlockSize() )
            {
               byte[] padded = new byte[getMinBlockSize()];
               System.arraycopy( data, 0, padded, 0, data.length );
               data = padded;
            }
            if ( b < storedBlocks )
            {
               writeRecord( recordOffset + 1 + b, data, 0, data.length );
            }
            else
            {
               appendRecord( data, 0, data.length );
               storedBlocks = b + 1;
            }
         }
      }
      changedBlocks.clear();
      super.flush();
   }
}
