package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Test helper: app.QuickTimer started in MicroEmulator headless in this JVM (--rms memory), and
 * driven as a user does, with keys and commands on the shown screen.
 */
final class Phone
{
   interface Condition { boolean holds(); }

   /** The text of the notice the last start showed, or null. */
   static String notice;

   /** Starts the MIDlet and waits for its timer screen in the Ready state. */
   static QuickTimerScreen start()
   {
      System.setProperty( "java.awt.headless", "true" );
      Headless.main( new String[]{ "--rms", "memory", "--appclassloader", "system", "app.QuickTimer" } );
      return ready();
   }

   /** Exits with the Exit command and starts the MIDlet again in the same emulator, which keeps its record stores. */
   static QuickTimerScreen restart()
   {
      relaunch();
      return ready();
   }

   static void relaunch()
   {
      final QuickTimerScreen old = screen();
      command( "Exit" );
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet( true );
      waitUntil( "the MIDlet started again", new Condition() { public boolean holds() { return screen() != old && screen() != null; } } );
   }

   /** Waits for the first tick to bring the set to Ready, and dismisses the notice it may show. */
   private static QuickTimerScreen ready()
   {
      waitUntil( "the set is Ready", new Condition() { public boolean holds() {
         return screen() != null && screen().session != null && screen().session.isIdle(); } } );
      pause( 300 );
      notice = dismiss();
      waitUntil( "the timer screen is shown", new Condition() { public boolean holds() {
         return shown() instanceof TimerCanvas; } } );
      return screen();
   }

   /** Dismisses the alert on screen, if any, and gives back its text. */
   static String dismiss()
   {
      if ( !(shown() instanceof Alert) ) return null;
      Alert alert = (Alert) shown();
      display().commandAction( Alert.DISMISS_COMMAND, alert );
      pause( 100 );
      return alert.getString();
   }

   /** The controller of the running MIDlet. */
   static QuickTimerScreen screen()
   {
      try
      {
         Field f = BaseMidlet.class.getDeclaredField( "controller" );
         f.setAccessible( true );
         return (QuickTimerScreen) f.get( MIDletBridge.getCurrentMIDlet() );
      }
      catch( Exception e )
      {
         throw new RuntimeException( e );
      }
   }

   static DisplayAccess display() { return MIDletBridge.getMIDletAccess().getDisplayAccess(); }

   static Displayable shown() { return display().getCurrent(); }

   /** Presses and releases a key on the shown screen. */
   static void key( int keyCode )
   {
      display().keyPressed( keyCode );
      pause( 150 );
      display().keyReleased( keyCode );
      pause( 100 );
      display().serviceRepaints();
   }

   static void keys( String typed )
   {
      for ( int i = 0; i < typed.length(); ++i ) key( typed.charAt( i ) );
   }

   static void gameKey( int gameAction )
   {
      key( ((Canvas) shown()).getKeyCode( gameAction ) );
   }

   /** The button of that code on the shown timer screen, once it has been drawn. */
   static Button button( final int code )
   {
      final Button[] found = new Button[1];
      waitUntil( "button " + code + " is drawn", new Condition() { public boolean holds() {
         try
         {
            Field f = TimerCanvas.class.getDeclaredField( "buttons" );
            f.setAccessible( true );
            ButtonList buttons = (ButtonList) f.get( shown() );
            for ( int i = 0; buttons != null && i < buttons.size(); ++i )
            {
               if ( buttons.buttonAt( i ).getCode() == code ) found[0] = buttons.buttonAt( i );
            }
         }
         catch( Exception e )
         {
            throw new RuntimeException( e );
         }
         return found[0] != null; } } );
      return found[0];
   }

   /** Gives the phone a 240x400 display, where the quick-time buttons fit. */
   static void largeDisplay()
   {
      J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
      d.setDisplayRectangle( new Rectangle( 0, 0, 240, 400 ) );
      d.setDisplayPaintable( new Rectangle( 0, 0, 240, 400 ) );
      display().sizeChanged();
   }

   /** Touches the middle of a button. */
   static void touch( Button b )
   {
      display().pointerPressed( b.getX() + b.getWidth() / 2, b.getY() + b.getHeight() / 2 );
      pause( 150 );
      display().pointerReleased( b.getX() + b.getWidth() / 2, b.getY() + b.getHeight() / 2 );
      pause( 100 );
      display().serviceRepaints();
   }

   /** The labels of the commands on the shown screen. */
   static Vector commands()
   {
      Vector labels = new Vector();
      Vector ui = display().getCurrentUI().getCommandsUI();
      for ( int i = 0; i < ui.size(); ++i ) labels.addElement( ((CommandUI) ui.elementAt( i )).getCommand().getLabel() );
      return labels;
   }

   /** Chooses the command of that label on the shown screen. */
   static void command( String label )
   {
      Vector ui = display().getCurrentUI().getCommandsUI();
      for ( int i = 0; i < ui.size(); ++i )
      {
         Command c = ((CommandUI) ui.elementAt( i )).getCommand();
         if ( c.getLabel().equals( label ) )
         {
            display().commandAction( c, shown() );
            pause( 100 );
            return;
         }
      }
      fail( "no command " + label + " in " + commands() );
   }

   /** Waits for a screen of that class to be shown, and gives it back. */
   static Displayable waitShown( final Class type )
   {
      waitUntil( "a " + type.getName() + " is shown", new Condition() { public boolean holds() {
         return type.isInstance( shown() ); } } );
      return shown();
   }

   /** Waits for the set to be Ready for a time and Start. */
   static void waitReady()
   {
      waitUntil( "Ready", new Condition() { public boolean holds() { return screen().session.isIdle(); } } );
   }

   static void waitUntil( String what, Condition c )
   {
      for ( int waited = 0; !c.holds(); waited += 20 )
      {
         if ( waited > 8000 ) fail( "timed out waiting until " + what );
         pause( 20 );
      }
   }

   static void pause( int ms )
   {
      try
      {
         Thread.sleep( ms );
      }
      catch( InterruptedException e )
      {
         throw new RuntimeException( e );
      }
   }

   static int remaining() { return screen().session.getRemainingSeconds(); }

   static void waitForRemaining( final int seconds )
   {
      waitUntil( "the time left is " + seconds + " s (it is " + remaining() + ")", new Condition() { public boolean holds() {
         return remaining() == seconds; } } );
   }
}
