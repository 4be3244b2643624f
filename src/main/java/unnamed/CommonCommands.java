package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Commands that several screens share.
 */
public final class CommonCommands
{
   public static final Command CANCEL = new Command( "Cancel", Command.CANCEL, 2 );
}
