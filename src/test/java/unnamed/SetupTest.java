/*
 * Tests the Setup form and the settings it edits. setupChoice picks the Setup command and returns
 * the ChoiceGroup with the given label on the form that appears. The tests change a choice,
 * confirm with OK or Cancel, and check the result through the running timer, the screen's settings
 * and the set's store. The tests share one started screen, so a test that changes a setting puts
 * it back.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SetupTest
{
   static QuickTimerScreen screen;

   @BeforeClass
   public static void start() { screen = Phone.start(); }

   /**
    * Fails with an AssertionError when no item on the form has that label.
    */
   static ChoiceGroup setupChoice( String label )
   {
      Phone.command( "Setup" );
      Form form = (Form) Phone.waitShown( Form.class );
      for ( int i = 0; i < form.size(); ++i )
      {
         if ( label.equals( form.get( i ).getLabel() ) ) return (ChoiceGroup) form.get( i );
      }
      throw new AssertionError( "no " + label );
   }

   @Test
   public void timerModeChosenOnSetupCountsUp()
   {
      ChoiceGroup mode = setupChoice( "Display Mode" );
      assertEquals( "Countdown", mode.getString( mode.getSelectedIndex() ) );
      // Index 1 is the entry the later check reads back as "Timer".
      mode.setSelectedIndex( 1, true );
      Phone.command( "OK" );
      Phone.waitShown( TimerCanvas.class );
      Phone.command( "Start" );
      // With Timer chosen the session counts up: spent seconds grow while the remaining time stays
      // 0.
      Phone.waitUntil( "two seconds counted up", new Phone.Condition() { public boolean holds() { return screen.session.getSpentSeconds() >= 2; } } );
      assertEquals( 0, Phone.remaining() );
      Phone.command( "Stop" );
      Phone.waitReady();
      mode = setupChoice( "Display Mode" );
      assertEquals( "Timer", mode.getString( mode.getSelectedIndex() ) );
      // Puts Countdown back so later tests start from the default mode.
      mode.setSelectedIndex( 0, true );
      Phone.command( "OK" );
      Phone.waitShown( TimerCanvas.class );
   }

   @Test
   public void endSoundChosenOnSetupIsMirroredIntoTheSet()
   {
      ChoiceGroup sound = setupChoice( "End Sound" );
      sound.setSelectedIndex( 3, true );
      Phone.command( "OK" );
      Phone.waitShown( TimerCanvas.class );
      // Setting 82 holds the chosen index, and the set's store gets the same value as the text "3"
      // under key 6.
      assertEquals( 3, screen.getSetting( 82 ) );
      assertEquals( "3", screen.session.getStore().get( SettingsStore.keyAt( 6 ) ) );
   }

   @Test
   public void cancelKeepsTheSettings()
   {
      ChoiceGroup mode = setupChoice( "Display Mode" );
      mode.setSelectedIndex( 1, true );
      Phone.command( "Cancel" );
      Phone.waitShown( TimerCanvas.class );
      // Cancel leaves setting 83 at 0 even though Timer was selected on the form.
      assertEquals( 0, screen.getSetting( 83 ) );
   }

   @Test
   public void helpShowsTheTextOfTheShownScreen()
   {
      Phone.command( "Help" );
      Form help = (Form) Phone.waitShown( Form.class );
      String text = ((StringItem) help.get( 0 )).getText();
      assertTrue( text, text.startsWith( "Quickly set an alarm for a number of minutes or seconds." ) );
      assertTrue( text, text.indexOf( "Times: Select from a list of preferred times" ) > 0 );
      Phone.command( "Back" );
      Phone.waitShown( TimerCanvas.class );
      assertTrue( screen.session.isIdle() );
   }

   @Test
   public void anEndSoundIndexPastTheSoundsFallsBackToDefault()
   {
      // Saves an out-of-range index and restores it, expecting restoreSettings to replace it with
      // 0.
      screen.settingsData[82] = 99;
      screen.saveSettings();
      screen.restoreSettings();
      assertEquals( 0, screen.getSetting( 82 ) );
   }
}
