/*
 * Contract for the platform services the rest of the code reaches through one object: the display
 * and current screen, lifecycle notices, opening, listing and deleting record stores, key
 * handling, locale and device address, orientation, and feedback such as backlight, vibration and
 * alert sounds.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public interface AppHost
{
   String    getVersion();
   String    getAppName();
   
   void      refresh();
   
   Display   getDisplay();
   
   boolean   isActive();
   
   void      setCurrent( Displayable d );
   Displayable getCurrent();
   
   void      notifyPaused();
   
   void      notifyDestroyed();
   
   void      resumeRequest();
   
   boolean   platformRequest( String url );

   boolean   isForeground();

   boolean   handleKey( Object sender, int key, int keycode );
   
   /**
    * RecordStoreBase.open calls this with createAllowed true to get its backing store.
    */
   RecordStore openRecordStore( String name, boolean createAllowed ) throws RecordStoreException;
   String[]    listRecordStores();
   void        deleteRecordStore( String name ) throws RecordStoreException;

   String      titleOf( Displayable d );

   void      addListCommand( List l, Command c );

   String    getBluetoothAddress();

   String    getLocale();

   Vector    getHistory();

   boolean   isBusy();

   
   void      setOrientation( int mode );


   ExportRow getSettings();

   boolean   flashBacklight( int duration );
   boolean   vibrate();
   void      playAlert( AlertType type, int volume, int duration );
}
