/*
 * Tests the trial limit across restarts. A first start shows the restriction notice, and a setting
 * saved before exit is still there after restart. Settings 4 to 6 are then given other days and
 * the MIDlet is relaunched, which must block the timer: Start is accepted but no seconds are
 * counted.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TrialTest
{
   @Test
   public void exitSavesTheSettingsAndTheTrialCountsDays()
   {
      QuickTimerScreen screen = Phone.start();
      assertEquals( "Use of quicktimer is restricted to 3 separate days during the trial period.", Phone.notice );
      screen.setSetting( 83, 1 );
      screen = Phone.restart();
      // Same day: counted already, so no notice.
      assertNull( Phone.notice );
      assertEquals( 1, screen.getSetting( 83 ) );
      assertEquals( "Quick Timer", screen.session.getName() );
      assertFalse( screen.isBlocked() );

      // Three other days stored before the start: the fourth blocks the timer.
      int today = screen.getSetting( 4 );
      // Fills settings 4, 5 and 6 with three different values derived from setting 4, so with
      // today the count reaches four days.
      for ( int n = 4; n < 7; ++n ) screen.setSetting( n, today % 100 + n );
      Phone.relaunch();
      Phone.waitUntil( "the trial has ended", new Phone.Condition() { public boolean holds() { return Phone.screen().isBlocked(); } } );
      Phone.pause( 300 );
      assertTrue( Phone.dismiss().indexOf( "has ended" ) > 0 );
      final QuickTimerScreen blocked = Phone.screen();
      Phone.command( "Start" );
      // Spent seconds stay the same over 2.1 seconds after Start while the session is not idle, so
      // the blocked timer does not count.
      int spent = blocked.session.getSpentSeconds();
      Phone.pause( 2100 );
      assertEquals( spent, blocked.session.getSpentSeconds() );
      assertFalse( blocked.session.isIdle() );
   }
}
