/*
 * JUnit tests that drive one QuickTimerScreen through Phone: typing digits sets the interval,
 * commands are picked by label, and waits poll the remaining count. They check the countdown
 * moves, pause holds it, stop and restart bring back the typed interval, the command set of each
 * state, the lock and the volume steps.
 */
package unnamed;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CountdownTest
{
   /**
    * Started once for the whole class and shared, so each test must leave the screen ready for the
    * next.
    */
   static QuickTimerScreen screen;

   @BeforeClass
   public static void start() { screen = Phone.start(); }

   static void assertCommands( String[] expected )
   {
      Vector shown = Phone.commands();
      // Equal sizes plus every expected label being present means the shown set matches exactly;
      // order is not checked.
      assertEquals( shown.toString(), expected.length, shown.size() );
      for ( int i = 0; i < expected.length; ++i ) assertTrue( shown.toString(), shown.contains( expected[i] ) );
   }

   @Test
   public void startPauseResumeStopAndStartAgain()
   {
      Phone.keys( "20" );
      Phone.waitForRemaining( 20 );
      Phone.command( "Start" );
      Phone.waitForRemaining( 19 );
      Phone.waitForRemaining( 18 );
      Phone.command( "Pause" );
      int held = Phone.remaining();
      // The count must stay frozen for 2100 ms of pause.
      Phone.pause( 2100 );
      assertEquals( held, Phone.remaining() );
      Phone.command( "Resume" );
      // Resume goes on from the held count, not from the typed 20.
      Phone.waitForRemaining( held - 1 );
      Phone.command( "Stop" );
      Phone.waitReady();
      // Stop brings back the typed interval, so the next Start counts down from 20 again.
      assertEquals( 20, Phone.remaining() );
      Phone.command( "Start" );
      Phone.waitForRemaining( 19 );
      Phone.command( "Stop" );
      Phone.waitReady();
   }

   @Test
   public void eachStateOffersItsCommands()
   {
      assertCommands( new String[]{ "Start", "Times", "Clear", "Exit", "Setup", "Help" } );
      Phone.keys( "30" );
      Phone.command( "Start" );
      Phone.waitForRemaining( 29 );
      assertCommands( new String[]{ "Stop", "Pause", "Restart", "Volume +", "Volume -", "Lock" } );
      Phone.command( "Pause" );
      assertCommands( new String[]{ "Stop", "Resume", "Lock" } );
      Phone.command( "Resume" );
      Phone.command( "Lock" );
      assertCommands( new String[]{ "Stop", "Pause", "Restart", "Volume +", "Volume -", "Unlock" } );
      int left = Phone.remaining();
      // While locked, 'S' must not stop the session, and the count can only have gone down.
      Phone.key( 'S' );
      assertTrue( Phone.remaining() <= left && !screen.session.isIdle() );
      Phone.command( "Unlock" );
      Phone.key( 'S' );
      Phone.waitReady();
      Phone.command( "Start" );
      Phone.waitForRemaining( 29 );
      // Lower-case 's' stops too, with no lock on.
      Phone.key( 's' );
      Phone.waitReady();
   }

   @Test
   public void restartStartsTheIntervalAgain()
   {
      Phone.key( ' ' );
      Phone.keys( "40" );
      Phone.command( "Start" );
      Phone.waitForRemaining( 38 );
      Phone.command( "Restart" );
      Phone.waitReady();
      // Restart returns to ready with the full 40, though 38 had been reached.
      assertEquals( 40, Phone.remaining() );
   }

   @Test
   public void volumeKeysStepByTenWithinZeroAndHundred()
   {
      Phone.key( ' ' );
      Phone.keys( "50" );
      Phone.command( "Start" );
      Phone.waitForRemaining( 49 );
      int start = screen.getVolumeByte();
      Phone.key( '2' );
      // One step adds 10, capped at 100; 12 more steps reach 100 from any start, and 12 down-steps
      // go past 0 to show it is the floor.
      assertEquals( Math.min( 100, start + 10 ), screen.getVolumeByte() );
      for ( int i = 0; i < 12; ++i ) Phone.key( '2' );
      assertEquals( 100, screen.getVolumeByte() );
      for ( int i = 0; i < 12; ++i ) Phone.key( '8' );
      assertEquals( 0, screen.getVolumeByte() );
      Phone.command( "Volume +" );
      assertEquals( 10, screen.getVolumeByte() );
      Phone.command( "Stop" );
      Phone.waitReady();
   }
}
