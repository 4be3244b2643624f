/*
 * Tests the record stores under the timer's sets. A SettingsStore or IndexedRecordStore is opened
 * on a named store with an " ST" suffix. Records go in through the screen, the keypad or the store
 * API, and are read back through the same classes or through the raw RecordStore to see how they
 * are laid out. FormRecordView, set up once from the interval form items, turns records into field
 * values, and FieldComparator sorts records by those values.
 */
package unnamed;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Item;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static javax.microedition.rms.RecordComparator.*;
import static org.junit.Assert.*;

public class StorageTest
{
   static QuickTimerScreen screen;
   static Item[] items;
   /**
    * "Interval" is registered with the interval form items before the FormRecordView is built on
    * them.
    */
   static ItemRegistry registry = new ItemRegistry();
   static FormRecordView form;

   @BeforeClass
   public static void start()
   {
      screen = Phone.start();
      items = IntervalEntry.formItems;
      registry.register( "Interval", items );
      form = new FormRecordView( registry, items );
   }

   static SettingsStore open( String name )
   {
      // init() must run before values, quick times or records are read.
      SettingsStore s = new SettingsStore( store( name ), form, 999 );
      s.init();
      return s;
   }

   static IndexedRecordStore store( String name )
   {
      return new IndexedRecordStore( screen.getMidlet(), name + " ST", (byte) 0 );
   }

   static RecordStore raw( String name ) throws Exception
   {
      // false means the store must already exist; this opens it without going through the tested
      // classes.
      return screen.getMidlet().openRecordStore( name + " ST", false );
   }

   static String keys( Enumeration e )
   {
      String s = "";
      while ( e.hasMoreElements() ) s += e.nextElement() + " ";
      return s;
   }

   @Test
   public void aSetMadeByTheScreenReadsBackAndAQuickTimeOutlivesRestart() throws Exception
   {
      String[] intervals = new String[25];
      // Even i gives minutes and odd i gives seconds: i = 0 is "\t1\tm\tpart 0\t", 60 s; i = 1 is
      // "\t2\ts\tpart 1\t", 2 s.
      for ( int i = 0; i < 25; ++i ) intervals[i] = "\t" + (i + 1) + (i % 2 == 0 ? "\tm" : "\ts") + "\tpart " + i + "\t";
      screen.createSetRecord( "Laps", 0, 0, 80, 1, intervals, 2 );
      SettingsStore set = open( "Laps" );
      Enumeration keys = set.enumerate( null, null );
      for ( int i = 0; i < 25; ++i )
      {
         set.fillForm( keys.nextElement(), form, items );
         IntervalEntry e = new IntervalEntry( items );
         assertEquals( (i + 1) * (i % 2 == 0 ? 60 : 1), e.duration );
         assertEquals( "part " + i, e.description );
      }
      assertFalse( keys.hasMoreElements() );
      // The first four values are the ones passed to createSetRecord.
      assertArrayEquals( new int[]{ 0, 0, 80, 1, 1, 1, 0 }, set.loadValues() );
      set.close();
      // Clears the time, types 45 and runs the timer briefly, so 45 becomes the newest quick time
      // before the restart.
      Phone.key( ' ' );
      Phone.keys( "45" );
      Phone.command( "Start" );
      Phone.waitForRemaining( 44 );
      Phone.command( "Stop" );
      Phone.waitReady();
      screen = Phone.restart();
      assertEquals( new Integer( 45 ), screen.session.getQuickTimes().elementAt( 0 ) );
   }

   @Test
   public void theHeaderKeepsValuesAndTwelveQuickTimesAcrossReopen() throws Exception
   {
      SettingsStore s = open( "Meta" );
      int[] values = { 1, 0, 100, 3, 0, 1, 4 };
      s.saveValues( values );
      // Adds twelve times from 10000 to 10011; they read back newest first, 10011 down to 10000.
      for ( int t = 10000; t < 10012; ++t ) s.addQuickTime( t );
      s.close();
      RecordStore raw = raw( "Meta" );
      // Record 1, the header, has a fixed size of 256 bytes.
      assertEquals( 256, raw.getRecordSize( 1 ) );
      // The version is kept so the check after reopening can show that nothing was written.
      int version = raw.getVersion();
      raw.closeRecordStore();
      s = open( "Meta" );
      assertArrayEquals( values, s.loadValues() );
      assertEquals( 12, s.getQuickTimes().size() );
      for ( int i = 0; i < 12; ++i ) assertEquals( new Integer( 10011 - i ), s.getQuickTimes().elementAt( i ) );
      s.close();
      // Read and closed unchanged, the padded header is not written again.
      raw = raw( "Meta" );
      assertEquals( version, raw.getVersion() );
      raw.closeRecordStore();
   }

   @Test
   public void aTwelveByteVersionOneHeaderGrowsToHoldTheValues() throws Exception
   {
      RecordStore raw = screen.getMidlet().openRecordStore( "Old ST", true );
      // A short 12-byte header is written by hand before any SettingsStore opens this store;
      // saving seven values must still work, and reopening must read them back.
      raw.addRecord( new byte[]{ 0x7F, 0x72, 0x73, 0x6D, 1, 1, 10, 0, 0, 0, 0, 0 }, 0, 12 );
      raw.closeRecordStore();
      SettingsStore s = open( "Old" );
      int[] values = { 1, 0, 100, 3, 0, 1, 4 };
      s.saveValues( values );
      s.close();
      s = open( "Old" );
      assertArrayEquals( values, s.loadValues() );
      s.close();
   }

   @Test
   public void recordsAddedAcrossReopensFillBlocksOfTen() throws Exception
   {
      IndexedRecordStore store = store( "Blocks" );
      for ( int i = 1; i <= 25; ++i )
      {
         // Opens before record 1 and record 16, and closes after 15 and 25, so adding spans two
         // sessions while keys keep counting 1 to 25.
         if ( i == 1 || i == 16 ) store.open( form );
         assertEquals( new Integer( i ), store.addRecordAndCache( new byte[]{ (byte) i } ) );
         if ( i == 15 || i == 25 ) store.close();
      }
      RecordStore raw = raw( "Blocks" );
      // The 25 records use only 5 raw records, so many records share one stored record.
      assertEquals( 5, raw.getNumRecords() );
      raw.closeRecordStore();
      store.open( form );
      Enumeration keys = store.enumerate( null, null );
      // Each record holds its own key as its only byte, so reading back in order checks keys and
      // data together.
      for ( int i = 1; i <= 25; ++i ) assertEquals( i, store.readRecord( keys.nextElement() )[0] );
      assertFalse( keys.hasMoreElements() );
      store.close();
   }

   @Test
   public void unknownAndDeletedKeysThrowAndAreSkipped() throws Exception
   {
      IndexedRecordStore store = store( "Gaps" );
      store.open( form );
      store.close();
      // Block 0 as stored, with entry 2 RecordTable's deleted marker.
      RecordSerializer out = new RecordSerializer();
      out.setOutput( null );
      // The entries read back as keys 1 to 3; the -2 in the middle fills the slot of key 2.
      out.writeObject( new Vector( Arrays.asList( new byte[]{ 1 }, new Integer( -2 ), new byte[]{ 3 } ) ) );
      RecordStore raw = raw( "Gaps" );
      raw.addRecord( out.toByteArray(), 0, out.toByteArray().length );
      raw.closeRecordStore();
      store.open( form );
      // Keys 0 and 4 lie outside the stored entries, and key 2 is marked deleted; all three must
      // throw.
      for ( int key = 0; key <= 4; key += 2 )
      {
         try
         {
            store.readRecord( new Integer( key ) );
            fail( "read key " + key );
         }
         catch( InvalidRecordIDException e )
         {
         }
      }
      assertEquals( 3, store.readRecord( new Integer( 3 ) )[0] );
      // The cached enumeration and enumerate() both skip the deleted key 2.
      assertEquals( "1 3 ", keys( new CachedRecordEnumeration( store ) ) );
      assertEquals( "1 3 ", keys( store.enumerate( null, null ) ) );
      store.close();
   }

   @Test
   public void numbersCompareByValueAndTextAsText()
   {
      // Each line is split on tabs into the form items and serialized.
      byte[] nine = form.serialize( form.parse( "9\t5\tm\tWalk", '\t' ).getItems() );
      byte[] ten = form.serialize( form.parse( "10\t10\ts\tRun", '\t' ).getItems() );
      assertEquals( new Integer( 10 ), form.getFieldValue( ten, 0 ) );
      assertEquals( new Integer( 1 ), form.getFieldValue( ten, 2 ) );
      // The start offset 13 is in the low 16 bits and the end offset 16 in the high bits; "Run" is
      // the three bytes between them.
      assertEquals( 13 | 16 << 16, form.getFieldBounds( ten, 3 ) ); // "Run" after "10", "10", "1"
      FieldComparator c = new FieldComparator( form );
      c.setSortField( 0 );
      // Field 0 compares as numbers, so 9 comes before 10.
      assertEquals( PRECEDES, c.compare( nine, ten ) );
      c.setSortField( 3 );
      // Field 3 compares as text, so "Walk" comes after "Run".
      assertEquals( FOLLOWS, c.compare( nine, ten ) );
      // Without items the bytes count: "10" before "9".
      c = new FieldComparator( new FormRecordView( registry, null ) );
      c.setSortField( 0 );
      assertEquals( FOLLOWS, c.compare( nine, ten ) );
   }
}
