/*
 * Tests the Times list of quick times, one step after another. The tests run in name order and
 * share one started screen: the first starts a time from the fresh list, the second adds a typed
 * time that pushes the oldest one out, and the third uses Other. stop() ends a running timer and
 * waits until the set is Ready again, so the next test starts from a stopped timer.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class TimesTest
{
   static QuickTimerScreen screen;

   @BeforeClass
   public static void start() { screen = Phone.start(); }

   static void stop()
   {
      Phone.command( "Stop" );
      Phone.waitReady();
   }

   static Vector quickTimes() { return screen.session.getQuickTimes(); }

   @Test
   public void aChosenTimeFromTheFreshListStarts()
   {
      Phone.command( "Times" );
      List list = (List) Phone.waitShown( List.class );
      // "Other" comes first, then twelve times in minutes:seconds, matching the twelve quick times
      // checked below.
      String[] expected = { "Other", "1:00", "3:00", "4:00", "5:00", "10:00", "15:00", "20:00", "25:00", "30:00", "45:00", "60:00", "120:00" };
      assertEquals( expected.length, list.size() );
      for ( int i = 0; i < expected.length; ++i ) assertEquals( expected[i], list.getString( i ) );
      // Index 2 is "3:00", 180 seconds; seeing 179 left shows that picking it starts the
      // countdown.
      list.setSelectedIndex( 2, true );
      Phone.display().commandAction( List.SELECT_COMMAND, list );
      Phone.waitForRemaining( 179 );
      Phone.waitShown( TimerCanvas.class );
      assertEquals( new Integer( 180 ), quickTimes().elementAt( 0 ) );
      // Using a time moves it to the front without growing the list past twelve.
      assertEquals( 12, quickTimes().size() );
      stop();
   }

   @Test
   public void aNewTimeJoinsTheFrontAndTheOldestLeaves()
   {
      Phone.key( ' ' );
      Phone.keys( "45" );
      Phone.command( "Start" );
      Phone.waitForRemaining( 44 );
      stop();
      assertEquals( new Integer( 45 ), quickTimes().elementAt( 0 ) );
      assertEquals( 12, quickTimes().size() );
      // The 45 joins at the front and 7200, the "120:00" entry at the end, is removed, so the list
      // stays at twelve.
      assertTrue( !quickTimes().contains( new Integer( 7200 ) ) );
      // Shown again, the app seeds the defaults only into an empty list.
      screen.onShownChanged( true );
      assertEquals( new Integer( 45 ), quickTimes().elementAt( 0 ) );
   }

   @Test
   public void otherGoesBackToTheTimerToSetATimeByHand()
   {
      Phone.command( "Times" );
      List list = (List) Phone.waitShown( List.class );
      // Index 0 is "Other", which returns to the timer without starting it; Clear then sets the
      // time back to 0.
      list.setSelectedIndex( 0, true );
      Phone.display().commandAction( List.SELECT_COMMAND, list );
      Phone.waitShown( TimerCanvas.class );
      assertTrue( screen.session.isIdle() );
      Phone.command( "Clear" );
      Phone.waitForRemaining( 0 );
   }
}
