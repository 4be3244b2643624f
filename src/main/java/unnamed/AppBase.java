package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.FormItemSpec;

/**
 * The app's screens, its settings bytes and its tick loop. Screens are named by label, and the
 * home screen's label is getTitle(). A command goes to handleCommand, whose answer names the next
 * screen: null stays, "Back" is the home screen.
 */
public abstract class AppBase extends Controller implements CommandListener, Runnable
{
   /** Suffix of the name of the app's own settings store; set stores end in " ST". */
   protected static String storeSuffix = " Settings";

   protected final AppHost midlet;
   protected final AppUi   ui;
   protected byte[]        settingsData = new byte[100];
   /** 1 while the app runs, 7 once the trial is used up. */
   protected int           appState;
   protected boolean       quitRequested;
   protected Command       okCommand = new Command( "OK", Command.OK, 1 );
   protected Command       exitCommand = new Command( "Exit", Command.EXIT, 9 );
   protected Command       lockCommand = new Command( "Lock", Command.SCREEN, 8 );
   protected Command       unlockCommand = new Command( "Unlock", Command.SCREEN, 8 );
   private Command         backCommand = new Command( "Back", Command.BACK, 1 );

   private ItemSlot[]      slots;
   private Thread          tickThread;
   private boolean         suspended, terminating, locked;
   private String          shownLabel;
   private Displayable     shown;
   private Vector          shownCommands = new Vector();
   private Form            itemForm;

   public AppBase( AppHost host )
   {
      midlet = host;
      ui = new AppUi( host );
   }

   public abstract String getTitle();
   protected abstract void initItems();

   public final AppHost getMidlet(){ return midlet; }

   public void onStart( boolean resumed )
   {
      terminating = false;
      if ( !resumed )
      {
         restoreSettings();
         appState = 1;
      }
   }

   public void onShownChanged( boolean shown )
   {
      suspended = !shown;
      if ( shown )
      {
         showMenu();
         startTicking();
      }
   }

   public void onExit()
   {
      saveSettings();
      close();
   }

   /**
    * Ends the tick loop.
    */
   protected void close()
   {
      terminating = true;
      synchronized ( this )
      {
         notifyAll();
      }
   }

   public final boolean isSuspended()  { return suspended; }
   public final boolean isTerminating(){ return terminating; }
   public final boolean isActive()     { return appState != 0; }
   public final boolean isBlocked()    { return appState == 7; }
   protected final boolean isLocked(){ return locked; }

   /**
    * The app has no way to be registered, so it always runs as a trial.
    */
   protected final boolean isRegistered(){ return false; }

   protected final void enterState( int state )
   {
      appState = state;
      if ( isBlocked() )
      {
         showInfo( "Information", "The trial period of " + getTitle() + " has ended." );
      }
   }

   // ---- tick loop ----

   /**
    * Starts the tick loop if it is not running, and wakes it for a tick now.
    */
   protected final synchronized void startTicking()
   {
      if ( tickThread == null || !tickThread.isAlive() )
      {
         tickThread = new Thread( this );
         tickThread.start();
      }
      notifyAll();
   }

   public final void run()
   {
      while ( !terminating )
      {
         try
         {
            updateTick( 1000 );
         }
         catch( Throwable t )
         {
            logError( t );
         }
      }
   }

   /**
    * Waits the period in milliseconds, or until startTicking wakes the loop.
    */
   protected void updateTick( long period )
   {
      synchronized ( this )
      {
         try
         {
            if ( period > 0 && !terminating ) wait( period );
         }
         catch( InterruptedException e ){}
      }
   }

   // ---- settings bytes ----

   /** Big-endian value of length bytes at offset. */
   protected final long readValue( int offset, int length )
   {
      long value = 0;
      for ( int i = 0; i < length; ++i )
      {
         value = (value << 8) | (settingsData[offset + i] & 0xFF);
      }
      return value;
   }

   protected final void writeValue( int offset, int length, long value )
   {
      for ( int i = length - 1; i >= 0; --i )
      {
         settingsData[offset + i] = (byte) value;
         value >>= 8;
      }
   }

   protected final int getSetting( int offset ){ return settingsData[offset] & 0xFF; }
   protected final void setSetting( int offset, int value ){ settingsData[offset] = (byte) value; }

   /**
    * Clears the settings bytes.
    */
   protected void resetRecords()
   {
      settingsData = new byte[100];
   }

   /**
    * Reads the settings bytes from the app's own store; a store without them gets the defaults.
    */
   protected void restoreSettings()
   {
      try
      {
         RecordStore rs = midlet.openRecordStore( midlet.getAppName() + storeSuffix, true );
         try
         {
            if ( rs.getNumRecords() > 0 )
            {
               byte[] data = rs.getRecord( 1 );
               System.arraycopy( data, 0, settingsData, 0, Math.min( data.length, settingsData.length ) );
               return;
            }
         }
         finally
         {
            rs.closeRecordStore();
         }
         resetRecords();
      }
      catch( RecordStoreException e )
      {
         logError( e );
      }
   }

   protected void saveSettings()
   {
      try
      {
         RecordStore rs = midlet.openRecordStore( midlet.getAppName() + storeSuffix, true );
         try
         {
            if ( rs.getNumRecords() > 0 )
            {
               rs.setRecord( 1, settingsData, 0, settingsData.length );
            }
            else
            {
               rs.addRecord( settingsData, 0, settingsData.length );
            }
         }
         finally
         {
            rs.closeRecordStore();
         }
      }
      catch( RecordStoreException e )
      {
         logError( e );
      }
   }

   /**
    * The setting slots that Setup shows; each item shows the slot's settings value.
    */
   protected final void setItems( ItemSlot[] items )
   {
      slots = items;
      for ( int i = 0; i < slots.length; ++i )
      {
         slots[i].setValue( (int) readValue( slots[i].offset, slots[i].length ) );
      }
   }

   // ---- screens ----

   protected final void showMenu()
   {
      showScreen( getTitle() );
   }

   /**
    * Builds the screen of the label through updateMenu and shows it with its commands.
    */
   private void showScreen( String label )
   {
      FormItemSpec spec = new FormItemSpec( label );
      updateMenu( spec );
      Displayable d;
      if ( spec.value instanceof Item[] )
      {
         // An item belongs to one form at a time, so the last form lets go of its items first.
         if ( itemForm != null ) itemForm.deleteAll();
         itemForm = new Form( label );
         Item[] items = (Item[]) spec.value;
         for ( int i = 0; i < items.length; ++i )
         {
            itemForm.append( items[i] );
         }
         d = itemForm;
      }
      else if ( spec.value instanceof Displayable )
      {
         d = (Displayable) spec.value;
      }
      else
      {
         return;
      }
      if ( spec.title != null ) d.setTitle( spec.title );

      Vector commands = new Vector();
      if ( spec.data == ScreenTypes.LIST )
      {
         commands.addElement( backCommand );
      }
      else if ( spec.data instanceof Vector )
      {
         commands = (Vector) spec.data;
      }
      else if ( spec.data instanceof Object[] )
      {
         Object[] data = (Object[]) spec.data;
         for ( int i = 0; i < data.length; ++i ) commands.addElement( data[i] );
      }
      for ( int i = 0; i < shownCommands.size(); ++i )
      {
         shown.removeCommand( (Command) shownCommands.elementAt(i) );
      }
      toCommands( commands );
      for ( int i = 0; i < commands.size(); ++i )
      {
         d.addCommand( (Command) commands.elementAt(i) );
      }
      d.setCommandListener( this );
      shown = d;
      shownLabel = label;
      shownCommands = commands;
      ui.show( d );
   }

   /**
    * The home screen's commands: what addCommands offers, a String becoming a Command of that
    * same label.
    */
   protected final Vector getMenuCommands()
   {
      Vector commands = new Vector();
      addCommands( commands );
      toCommands( commands );
      return commands;
   }

   private static void toCommands( Vector commands )
   {
      for ( int i = 0; i < commands.size(); ++i )
      {
         Object c = commands.elementAt(i);
         if ( c instanceof String )
         {
            commands.setElementAt( new Command( (String) c, Command.SCREEN, i + 1 ), i );
         }
      }
   }

   protected void addCommands( Vector commands )
   {
      commands.addElement( "Setup" );
      commands.addElement( "Help" );
   }

   /**
    * Builds AppBase's own screens: Setup, the form of the setting slots, and Help.
    */
   public void updateMenu( FormItemSpec spec )
   {
      if ( "Setup".equals( spec.label ) )
      {
         initItems();
         Item[] items = new Item[slots.length];
         for ( int i = 0; i < items.length; ++i ) items[i] = slots[i].item;
         spec.value = items;
         spec.data = new Object[]{ okCommand, CommonCommands.CANCEL, "Help" };
      }
      else if ( "Help".equals( spec.label ) )
      {
         spec.value = new Item[]{ new StringItem( null, helpText() ) };
         spec.data = new Object[]{ backCommand };
      }
   }

   /**
    * The help registered for the shown screen's title, then for each of its commands and items.
    */
   private String helpText()
   {
      StringBuffer text = new StringBuffer();
      Object help = ui.helpFor( shown.getTitle() );
      if ( help != null ) text.append( help );
      Vector labels = new Vector();
      for ( int i = 0; i < shownCommands.size(); ++i )
      {
         labels.addElement( ((Command) shownCommands.elementAt(i)).getLabel() );
      }
      for ( int i = 0; shown == itemForm && i < itemForm.size(); ++i )
      {
         labels.addElement( itemForm.get(i).getLabel() );
      }
      for ( int i = 0; i < labels.size(); ++i )
      {
         help = ui.helpFor( (String) labels.elementAt(i) );
         if ( help != null ) text.append( "\n\n" ).append( labels.elementAt(i) ).append( ": " ).append( help );
      }
      return text.toString();
   }

   public final void commandAction( Command c, Displayable d )
   {
      // The Back of a screen AppBase opened goes home without reaching handleCommand.
      if ( c == backCommand )
      {
         showMenu();
         return;
      }
      FormItemSpec spec = new FormItemSpec( shownLabel );
      spec.command = c;
      spec.hint = c.getLabel();
      spec.value = d;
      String next = handleCommand( spec );
      if ( "Back".equals( next ) )
      {
         showMenu();
      }
      else if ( next != null )
      {
         showScreen( next );
      }
   }

   /**
    * Exit, Setup's OK, Cancel and Lock/Unlock; any other command opens the screen of its label.
    */
   public String handleCommand( FormItemSpec spec )
   {
      Command c = spec.command;
      if ( c == exitCommand )
      {
         quitRequested = true;
         onExit();
         midlet.notifyDestroyed();
         return null;
      }
      if ( c == okCommand && "Setup".equals( spec.label ) )
      {
         for ( int i = 0; i < slots.length; ++i )
         {
            writeValue( slots[i].offset, slots[i].length, slots[i].getValue() );
         }
         initItems();
         saveSettings();
         return "Back";
      }
      if ( c == CommonCommands.CANCEL )
      {
         return "Back";
      }
      if ( c == lockCommand || c == unlockCommand )
      {
         locked = c == lockCommand;
         return "Back";
      }
      return spec.hint;
   }

   // ---- messages ----

   protected final void showInfo( String title, String text )
   {
      ui.show( new Alert( title, text, null, AlertType.INFO ) );
   }

   /**
    * A message that stays until it is dismissed.
    */
   protected final void showMessage( String title, String text )
   {
      Alert alert = new Alert( title, text, null, null );
      alert.setTimeout( Alert.FOREVER );
      ui.show( alert );
   }

   protected final void reportError( String where, Throwable t )
   {
      logError( t );
      showMessage( "Error", where + ": " + t );
   }

   // ---- helpers ----

   protected final DeviceInfo getDeviceInfo(){ return new DeviceInfo( midlet.getDisplay() ); }

   /**
    * The image at path, or null where the app ships none.
    */
   protected static Image loadImage( String path )
   {
      try
      {
         return Image.createImage( path );
      }
      catch( Exception e )
      {
         return null;
      }
   }

   protected static Vector sortNames( Vector names ){ return sorted( names, false ); }
   protected static Vector sortTimes( Vector times ){ return sorted( times, true ); }

   /**
    * An insertion-sorted copy: Integers by value, anything else by its text.
    */
   private static Vector sorted( Vector v, boolean numbers )
   {
      Vector result = new Vector( v.size() );
      for ( int i = 0; i < v.size(); ++i )
      {
         Object o = v.elementAt(i);
         int j = result.size();
         while ( j > 0 && (numbers ? ((Integer) result.elementAt(j - 1)).intValue() > ((Integer) o).intValue()
                                   : result.elementAt(j - 1).toString().compareTo( o.toString() ) > 0) )
         {
            --j;
         }
         result.insertElementAt( o, j );
      }
      return result;
   }
}
