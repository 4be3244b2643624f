/*
 * Drives the time entry of the timer screen as a user does, through Phone: typed digits, the #
 * key, arrow game keys and touched buttons. After each step it waits until the session reports the
 * expected remaining seconds. A space key before each test brings the time back to zero.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class KeyEntryTest
{
   @BeforeClass
   public static void start() { Phone.start(); }

   @Before
   public void clear()
   {
      Phone.key( ' ' );
      Phone.waitForRemaining( 0 );
   }

   @Test
   public void digitsHashAndArrowsSetTheTime()
   {
      Phone.keys( "130" );
      // "130" is read as 1 minute 30 seconds, so 90.
      Phone.waitForRemaining( 90 );
      Phone.key( '#' );
      Phone.waitForRemaining( 13 );
      Phone.gameKey( Canvas.DOWN );
      Phone.waitForRemaining( 12 );
      Phone.gameKey( Canvas.RIGHT );
      Phone.gameKey( Canvas.UP );
      // From 12, RIGHT then UP gives 72, so after RIGHT each UP adds a minute (12 + 60).
      Phone.waitForRemaining( 72 );
      Phone.key( '0' );
      Phone.waitForRemaining( 0 );
   }

   @Test
   public void aTensDigitOfSixOrMoreCarriesAMinute()
   {
      // "190" is 1 minute and 90 seconds; the 90 carries to 2:30, which is 150 seconds.
      Phone.keys( "190" );
      Phone.waitForRemaining( 150 );
   }

   @Test
   public void leadingZerosAreDroppedAndFiveDigitsKept()
   {
      Phone.keys( "0007" );
      Phone.waitForRemaining( 7 );
      Phone.keys( "12345" );
      // Five digits are kept: "12345" is 123 minutes 45 seconds.
      Phone.waitForRemaining( 123 * 60 + 45 );
   }

   @Test
   public void leftAndRightSwitchBetweenTheSecondAndMinuteStep()
   {
      Phone.gameKey( Canvas.UP );
      Phone.waitForRemaining( 1 );
      Phone.gameKey( Canvas.LEFT );
      Phone.gameKey( Canvas.UP );
      Phone.waitForRemaining( 61 );
      Phone.gameKey( Canvas.LEFT );
      Phone.gameKey( Canvas.UP );
      Phone.waitForRemaining( 62 );
   }

   @Test
   public void thePlusMinusAndQuickTimeButtonsSetTheTime()
   {
      Phone.largeDisplay();
      // Fetched first, once the larger display has been drawn, so the later touches can use it;
      // 180 is its time in seconds.
      Button threeMinutes = Phone.button( 32768 + 180 );
      Phone.touch( Phone.button( 32754 ) );
      Phone.waitForRemaining( 1 );
      Phone.touch( Phone.button( 32752 ) );
      Phone.waitForRemaining( 61 );
      Phone.touch( Phone.button( 32755 ) );
      Phone.waitForRemaining( 60 );
      Phone.touch( threeMinutes );
      // 179 rather than 180 means the countdown has begun, so Stop and waitReady bring the set
      // back to Ready.
      Phone.waitForRemaining( 179 );
      Phone.command( "Stop" );
      Phone.waitReady();
   }
}
