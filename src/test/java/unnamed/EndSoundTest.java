/*
 * Checks that setting 82 chooses the sound played when a countdown runs out and how it behaves on
 * the completed screen. runOut types a time, starts, and polls until the session is finished and
 * the current sound is playing.
 */
package unnamed;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EndSoundTest
{
   static QuickTimerScreen screen;

   @BeforeClass
   public static void start() { screen = Phone.start(); }

   static void runOut( String time )
   {
      Phone.key( ' ' );
      Phone.keys( time );
      Phone.command( "Start" );
      Phone.waitUntil( "the time ran out", new Phone.Condition() { public boolean holds() { return screen.session.isFinished(); } } );
      Phone.waitUntil( "the end sound started", new Phone.Condition() { public boolean holds() {
         // livePlayer() only reads: getPlayer() would make a Player on this thread while the worker makes its own
         Sound s = TimerScreen.getCurrentPlayer( screen );
         Player p = s == null ? null : s.livePlayer();
         // A ToneSound has no Player, so its being current counts as started.
         return p != null ? p.getState() == Player.STARTED : s instanceof ToneSound; } } );
   }

   static Player player( Sound s )
   {
      try
      {
         // Wraps getPlayer's checked exceptions; a ToneSound gives null.
         return s.getPlayer();
      }
      catch( Exception e )
      {
         throw new RuntimeException( e );
      }
   }

   static void keyToReady()
   {
      Phone.key( '1' );
      Phone.waitReady();
   }

   @Test
   public void theDefaultEndSoundLoopsOnTheCompletedScreen() throws Exception
   {
      screen.setSetting( 82, 0 );
      runOut( "3" );
      // With "3" typed the session ends exactly 3 ticks after its start.
      assertEquals( 3, screen.session.getFinishedAt() - screen.session.getStartTick() );
      assertTrue( Phone.commands().contains( "Stop" ) );
      Sound sound = TimerScreen.getCurrentPlayer( screen );
      assertEquals( "Completed", sound.getName() );
      // Reads the player's private iLoopCount by reflection to see the loop count set: 100.
      Field loops = player( sound ).getClass().getDeclaredField( "iLoopCount" );
      loops.setAccessible( true );
      assertEquals( 100, loops.getInt( player( sound ) ) );
      keyToReady();
      // Going back to ready clears the current sound.
      Phone.waitUntil( "the sound stopped", new Phone.Condition() { public boolean holds() { return TimerScreen.getCurrentPlayer( screen ) == null; } } );
   }

   @Test
   public void theEndSoundSettingSelectsTheSound()
   {
      screen.setSetting( 82, 3 );
      runOut( "1" );
      Sound sound = TimerScreen.getCurrentPlayer( screen );
      assertEquals( "Single Tone", sound.getName() );
      assertNull( player( sound ) );
      keyToReady();
   }
}
