package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;

/**
 * The app's logic as the MIDlet drives it: BaseMidlet starts it, shows and hides it and ends it.
 */
public abstract class Controller
{
   /** Type of the choice groups on the settings forms. */
   public static final int CHOICE_TYPE = Choice.EXCLUSIVE;
   /** Type of the Start and Stop commands. */
   public static final int COMMAND_TYPE = Command.SCREEN;

   public abstract void onStart( boolean resumed );
   public abstract void onShownChanged( boolean shown );
   public abstract void onExit();

   /**
    * A new Vector holding the same elements.
    */
   public static Vector copy( Vector v )
   {
      Vector result = new Vector( v.size() );
      for ( int i = 0; i < v.size(); ++i )
      {
         result.addElement( v.elementAt(i) );
      }
      return result;
   }

   /**
    * The one error logger: prints the throwable and its trace.
    */
   public static void logError( Throwable t )
   {
      System.out.println( "ERROR " + t );
      t.printStackTrace();
   }
}
