package unnamed;

import java.util.Vector;

/**
 * The canvas's Buttons, in drawing order.
 */
final class ButtonList extends Vector
{
	void addButton(Button button)
	{
		addElement(button);
	}
	Button buttonAt(int index)
	{
		return (Button)elementAt(index);
	}
	// The first button whose area holds the point, or null
	Button findAt(int x, int y)
	{
		for (int i=0; i<size(); i++)
		{
			Button b=buttonAt(i);
			if (x>=b.getX() && x<b.getX()+b.getWidth() && y>=b.getY() && y<b.getY()+b.getHeight())
				return b;
		}
		return null;
	}
}
