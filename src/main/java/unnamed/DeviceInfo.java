package unnamed;

import javax.microedition.lcdui.Display;

/**
 * What the phone's display offers.
 */
final class DeviceInfo
{
   private final Display display;

   DeviceInfo( Display display )
   {
      this.display = display;
   }

   /**
    * Display.flashBacklight answers false where no backlight can be controlled.
    */
   final boolean hasBacklight()
   {
      return display.flashBacklight( 0 );
   }
}
