package app;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.AppHost;
import unnamed.AppInfo;
import unnamed.ExportRow;

/**
 * The platform services of the QuickTimer MIDlet: its display, its lifecycle and the phone's
 * record stores.
 */
final class QuickTimerHost implements AppHost
{
   private final QuickTimer midlet;

   QuickTimerHost( QuickTimer midlet )
   {
      this.midlet = midlet;
   }

   public String getVersion()            { return AppInfo.versionDate + "." + AppInfo.buildNumber; }
   public String getAppName()            { return AppInfo.appName; }

   // Repaints the current screen when it is a canvas.
   public void refresh()
   {
      Displayable d = getCurrent();
      if ( d instanceof Canvas )
      {
         ((Canvas) d).repaint();
      }
   }

   public Display getDisplay()           { return Display.getDisplay( midlet ); }

   // Active while the app has a screen of its own.
   public boolean isActive()             { return getCurrent() != null; }

   public void setCurrent( Displayable d ) { getDisplay().setCurrent( d ); }
   public Displayable getCurrent()       { return getDisplay().getCurrent(); }

   public void notifyPaused()            { midlet.notifyPaused(); }
   public void notifyDestroyed()         { midlet.notifyDestroyed(); }
   public void resumeRequest()           { midlet.resumeRequest(); }

   public boolean platformRequest( String url )
   {
      try
      {
         return midlet.platformRequest( url );
      }
      catch( ConnectionNotFoundException e )
      {
         return false;
      }
   }

   public boolean isForeground()         { return isActive() && getCurrent().isShown(); }

   // The host handles no keys itself.
   public boolean handleKey( Object sender, int key, int keycode ) { return false; }

   public RecordStore openRecordStore( String name, boolean createAllowed ) throws RecordStoreException
   {
      return RecordStore.openRecordStore( name, createAllowed );
   }
   public String[] listRecordStores()    { return RecordStore.listRecordStores(); }
   public void deleteRecordStore( String name ) throws RecordStoreException
   {
      RecordStore.deleteRecordStore( name );
   }

   public String titleOf( Displayable d ) { return d.getTitle(); }

   public void addListCommand( List l, Command c ) { l.addCommand( c ); }

   // MIDP 2.0 gives no Bluetooth address.
   public String getBluetoothAddress()   { return null; }

   public String getLocale()             { return System.getProperty( "microedition.locale" ); }

   // No screen history is kept.
   public Vector getHistory()            { return new Vector(); }

   public boolean isBusy()               { return false; }

   // MIDP 2.0 has no way to set the orientation.
   public void setOrientation( int mode ) {}

   // A row naming the app and its version.
   public ExportRow getSettings()
   {
      ExportRow row = new ExportRow();
      row.name = getAppName();
      row.tag = getVersion();
      return row;
   }

   public boolean flashBacklight( int duration ) { return getDisplay().flashBacklight( duration ); }
   public boolean vibrate()              { return getDisplay().vibrate( 1000 ); }
   public void playAlert( AlertType type, int volume, int duration ) { type.playSound( getDisplay() ); }
}
