package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Starts the app: the host and the controller are created on the first start, then every
 * lifecycle call of the platform is handed to the controller.
 */
public abstract class BaseMidlet extends MIDlet
{
   private Controller controller;

   protected abstract AppHost CreateHost();
   protected abstract Controller CreateController( AppHost host );

   protected void startApp()
   {
      boolean resumed = controller != null;
      if ( !resumed )
      {
         controller = CreateController( CreateHost() );
      }
      controller.onStart( resumed );
      controller.onShownChanged( true );
   }

   protected void pauseApp()
   {
      controller.onShownChanged( false );
   }

   protected void destroyApp( boolean unconditional )
   {
      controller.onExit();
   }
}
