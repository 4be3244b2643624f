package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Ticker;

/**
 * Shows the app's screens on the host's display and keeps the help text of each label.
 */
public final class AppUi implements CommandListener
{
   private final AppHost   host;
   private final Hashtable help = new Hashtable();
   private Displayable     screen;
   private Alert           alert;

   AppUi( AppHost host )
   {
      this.host = host;
   }

   public final void registerLabel( Object label, Object helpText )
   {
      help.put( label, helpText );
   }

   /**
    * The help registered for the label, or null.
    */
   final Object helpFor( String label )
   {
      return label == null ? null : help.get( label );
   }

   /**
    * Shows d. An alert stays until it ends, and then the last screen shown comes back.
    */
   public final void show( Displayable d )
   {
      if ( d instanceof Alert )
      {
         alert = (Alert) d;
         alert.setCommandListener( this );
         host.setCurrent( d );
      }
      else
      {
         screen = d;
         // Setting the shown screen again would hide and show it, and drop a key in between.
         if ( alert == null && host.getCurrent() != d ) host.setCurrent( d );
      }
   }

   /**
    * The alert on screen was dismissed or timed out.
    */
   public final void commandAction( Command c, Displayable d )
   {
      alert = null;
      host.setCurrent( screen );
   }

   public final void showToast( String text, int millis )
   {
      Alert alert = new Alert( null, text, null, null );
      alert.setTimeout( millis );
      show( alert );
   }

   /**
    * A screen saying what the app is busy with; the next screen shown replaces it.
    */
   public final void showProgress( String text )
   {
      Form form = new Form( null );
      form.append( text );
      show( form );
   }

   /**
    * Sets the title and the ticker text of d and adds the given commands; a null title or ticker
    * clears it, a null command is left out.
    */
   public final void setDecorations( Displayable d, String title, String tickerText, Command first, Command second )
   {
      d.setTitle( title );
      d.setTicker( tickerText == null ? null : new Ticker( tickerText ) );
      if ( first != null ) d.addCommand( first );
      if ( second != null ) d.addCommand( second );
   }
}
