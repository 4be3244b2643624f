package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Display set-up the canvas asks for once.
 */
final class DisplayHelper
{
	// Does nothing: no helper state depends on the display
	static void init(Display display)
	{
	}
}
