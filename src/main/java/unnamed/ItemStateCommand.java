/*
 * An OK-type Command labelled ItemStateChange, with priority 9.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

public final class ItemStateCommand extends Command
{
   ItemStateCommand( Item source )
   {
      super( "ItemStateChange", Command.OK, 9 );
   }
}
