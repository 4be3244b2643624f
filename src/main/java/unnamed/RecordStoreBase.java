/*
 * Wraps one RMS RecordStore whose leading record is a header and whose later records are data
 * addressed by Integer keys, where the key plus recordOffset gives the record id. open must run
 * first: it creates or reads the header, then raises an older header version step by step to 4.
 * Reads go through a Hashtable cache keyed the same way. Metadata text sits in the header record
 * after its fixed bytes; flush rewrites the header when that text or the dirty flag has changed,
 * and close flushes before closing.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStoreBase
{
   /**
    * Maps each key to its record bytes; created by open and set to null by close.
    */
   protected Hashtable cache = null;
   
   // header record: 4 magic bytes, header version, record id offset, ...; metadata text follows from headerSize on
   private static byte[] HEADER = new byte[]
                                           {
         0x7F, 0x72, (byte) 0x73, 0x6D, (byte) 4, 1,
         0, 0, 0, 0, 0,0
                                           };
   
   private static int headerSize = HEADER.length;
   
   /**
    * Set when the in-memory header differs from the stored one; flush writes the header and clears
    * the flag.
    */
   protected boolean dirty;
   
   protected byte[] header = null;
   
   /**
    * Number of store ids before the first data record: with offset 1, key 3 is record 4.
    */
   protected int recordOffset;
   protected int idLimit;
   protected int formatVersion = 1;
   
   private String storeName;
      
   private RecordStore store;
   private AppHost       host;
   private PreferenceStore  metadata;
   private String metadataText;
   private byte headerVersion = 4;
   
   private RecordFormBase owner;

   public RecordStoreBase( AppHost host, String filename )
   {
      storeName = filename;
      this.host = host;
   }
   
   protected void resetState()
   {
      idLimit = -1;
   }
      
   public final void open( RecordFormBase owner ) throws RecordStoreException
   {
      resetState();
      
      this.owner = owner;
      
      store = host.openRecordStore( storeName, true );
      
      // A store that has never had a record added hands out id 1 next, so it gets a new header.
      if ( store.getNextRecordID() == 1 )
      {
         recordOffset = createHeader();
         idLimit = 1;
      }
      else
      {
         recordOffset = loadHeader(); 
      }
      cache = new Hashtable();
      
      // Each step bumps the version byte and marks the header to be rewritten on the next flush.
      while ( headerVersion < (byte) 4 )
      {
         ++headerVersion;
         header[4] = headerVersion;
         dirty = true;
      }
   }
   
   protected final RecordFormBase getOwner(){ return owner; }

   protected int createHeader() throws RecordStoreException
   {
      header = new byte[headerSize];
      for( int i = 0; i < headerSize; ++i )
      {
         header[i] = HEADER[i];
      }
      metadataText = "";
      metadata = new PreferenceStore( metadataText );
      byte[] hr = header;
      int n;
      // The first record is padded with zeros to getExtraHeaderSize() bytes, 200 by default, so
      // later metadata text fits in the same stored size.
      if ( (n = getExtraHeaderSize()) != 0 )
      {
         hr = new byte[Math.max(n,header.length)];
         System.arraycopy( header, 0, hr, 0, header.length );
      }
      headerRecordId = store.addRecord( hr, 0, hr.length );
      return headerRecordId;
   }
   
   private int headerRecordId;
   
   protected int loadHeader() throws RecordStoreException
   {
      int      recordOffset = 0;
      boolean  fullMismatch = false;
      metadataText = "";
      headerRecordId = 1;
      byte[] headerRecord = readRecordBytes( headerRecordId );
      try
      {
         // Only the first four bytes are checked; a record shorter than that throws and counts as
         // a mismatch.
         for( int i = 0; i < 4; ++i )
         {
            if ( headerRecord[i] != HEADER[i] ) 
            {
               fullMismatch = true;
               break;
            }
         }
      }
      catch( Exception x )
      {
         fullMismatch = true;
      }
      if ( fullMismatch /*is bad*/ )
      {
         // With no header, recordOffset stays 0 and flush leaves record 1 alone.
         header = null;
      }
      else
      {
         recordOffset = headerRecord[5];
         header = headerRecord;
         
         headerVersion = headerRecord[4];
         
         // A version-1 header is raised to 2 and its text is not read, so the metadata starts
         // empty.
         if ( headerRecord[ 4 ] == 1 )
         {
            headerRecord[ 4 ] = 2;
            dirty = true;
         }
         else
         {
            // After the fixed 12 bytes comes the metadata text in the platform's default
            // encoding, up to the zero bytes that pad the record to its stored size.
            int end = headerSize;
            while ( end < headerRecord.length && headerRecord[end] != 0 )
            {
               ++end;
            }
            metadataText = new String( headerRecord, headerSize, end - headerSize );
         }
      }
      metadata = new PreferenceStore( metadataText );
      return recordOffset;
   }

   /**
    * Flush failures are swallowed so the store still gets closed, and the cache is dropped even if
    * no store was open.
    */
   public final void close()
   {
      if ( store != null ) 
      {
         try
         {
            try
            {
               flush();
            }
            catch( Exception e )
            {
            }
            store.closeRecordStore();
         }
         catch( Exception e ){}
         store = null;
      }
      cache = null;
   }
   
   public void flush() throws RecordStoreException
   {
      byte[] buffer;
      if ( header != null )
      {
         // Comparing with the text last loaded or written avoids a rewrite when the metadata is
         // unchanged.
         String newMetadataText = this.metadata.toString();
         if ( !newMetadataText.equals( metadataText ) )
         {
            dirty = true;
            byte[] metadataBinary = newMetadataText.getBytes();
            // The new header is the fixed bytes followed by the encoded text, for example 12 + 30
            // = 42 bytes.
            byte[] barr = new byte[HEADER.length + metadataBinary.length];
            System.arraycopy( header, 0, barr, 0, headerSize );
            System.arraycopy( metadataBinary, 0, barr, headerSize, metadataBinary.length );
            header = barr;
            metadataText = newMetadataText;
         }
         if ( dirty )
         {      
            if ( header[ 6 ] == 0 && this instanceof BlockedRecordStore )
            {
               System.out.println( "**** WARNING recsPerBlockZero "+storeName );
            }
            int newSz;
            int oldSz = getRecordSize(headerRecordId);
            // A shorter header is zero-padded to the stored size: 42 bytes in a 200-byte record
            // leaves 158 zeros, where loadHeader's text scan stops.
            if ( (newSz = header.length) < oldSz )
            {
               buffer = new byte[ oldSz ];
               System.arraycopy( header, 0, buffer, 0, newSz );
            }
            else
            {
               buffer = header;
            }
            // the header record keeps its stored size, or grows to hold a longer header
            writeRecord( headerRecordId, buffer, 0, buffer.length );
            dirty = false;
         }
      }
   }
   

   /**
    * On OutOfMemoryError every cached record is dropped and only this one is kept.
    */
   protected final void cacheRecord( Object key, byte[] data )
   {
      try
      {
         cache.put( key, data );
      }
      catch( OutOfMemoryError e )
      {
         System.out.println( "Clearing RecordStoreRecordProvider cache on OutOfMemory" );
         cache = null;
         cache = new Hashtable();
         cache.put( key, data );
      }
   }
   
   protected int toRecordId( Object index )
   {
      int i = ((Integer) index).intValue();
      return recordOffset + i;
   }
   
   public int getNumRecords() throws RecordStoreException
   {
      return store.getNumRecords() - recordOffset;
   }

   /**
    * The cache is checked first. A miss reads record key + recordOffset and caches it, and a
    * missing id surfaces as the store's exception.
    */
   public byte[] readRecord( Object key ) throws RecordStoreException
   {
      byte[] data = (byte[]) cache.get( key );
      if ( data == null ) 
      {
         data = readRecordBytes( toRecordId(key) );
         cacheRecord( key, data );
      }
      return data;
   }
   
   protected final byte[] readRecordBytes( int recordId ) throws RecordStoreException
   {
      return store.getRecord( recordId );
   }
   
   protected final void writeRecord( int recordId, byte[] data, int offset, int length ) throws RecordStoreException
   {
      store.setRecord( recordId, data, 0, length );
   }

   protected final int appendRecord( byte[] data, int offset, int length ) throws RecordStoreException
   {
      return store.addRecord( data, 0, length );
   }

   public int getNextRecordID() throws RecordStoreException
   {
      return store.getNextRecordID();
   }
   
   public Object addRecordAndCache( byte[] data ) throws RecordStoreException
   {
      int recordId = appendRecord( data, 0, data.length );
      
      // The returned key is the new id minus the offset: id 7 with offset 1 gives key 6.
      Object key = new Integer(recordId - recordOffset);
      
      cacheRecord( key, data );
      
      return key;
   }
   
   public final void touch( int recordId )
   {
   }

   /**
    * A NoSortComparator selects a walk over keys in id order, and that walk does not apply the
    * filter. Any other comparator goes to the store's own filtered, sorted enumeration, with ids
    * mapped back to keys.
    */
   public Enumeration enumerate( RecordFilter filter, RecordComparator comparator ) throws RecordStoreException
   {
      Enumeration normal = null;
      if ( (comparator instanceof NoSortComparator) )
      {
         normal = new CachedRecordEnumeration(this);
      }
      else
      {
         RecordEnumeration re = store.enumerateRecords( filter, comparator, false );
         normal = new OffsetRecordEnumeration( re, recordOffset );
      }
      return normal;
   }

   public final PreferenceStore getMetadata()
   {
      return metadata;
   }

   public final void upgradeFormat( int formatVersion )
   {
      this.formatVersion = formatVersion;
   }

   protected final int getRecordSize( int recordId ) throws RecordStoreException
   {
      return store.getRecordSize( recordId );
   }

   /**
    * Size the first record is padded to when a store is created; subclasses can override it.
    */
   protected int getExtraHeaderSize(){ return 200; }

   protected int getMinBlockSize(){ return 0; }
}
