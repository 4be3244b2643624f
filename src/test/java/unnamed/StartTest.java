/*
 * Checks the first start: the built-in one-interval set named Quick Timer, no time left, and the
 * main commands on the timer screen.
 */
package unnamed;

import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest
{
   @Test
   public void startsOnTheReadyTimerScreenOfTheBuiltInSet()
   {
      QuickTimerScreen screen = Phone.start();
      assertEquals( "Quick Timer", screen.session.getName() );
      assertEquals( 1, screen.session.size() );
      assertEquals( 0, Phone.remaining() );
      assertEquals( "Quick Timer", Phone.shown().getTitle() );
      Vector commands = Phone.commands();
      String[] expected = { "Start", "Times", "Clear", "Exit", "Setup", "Help" };
      // Uses contains rather than order, so any other commands and their order do not matter.
      for ( int i = 0; i < expected.length; ++i ) assertTrue( commands.toString(), commands.contains( expected[i] ) );
   }
}
