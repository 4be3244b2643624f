package unnamed;

/**
 * A labelled touch area of the canvas; code is the key code a press on it sends.
 */
final class Button
{
	private final String label;
	private final int code, x, y, width, height;
	Button(String label, int code, int x, int y, int width, int height)
	{
		this.label=label;
		this.code=code;
		this.x=x;
		this.y=y;
		this.width=width;
		this.height=height;
	}
	String getLabel()
	{
		return label;
	}
	int getCode()
	{
		return code;
	}
	int getX()
	{
		return x;
	}
	int getY()
	{
		return y;
	}
	int getWidth()
	{
		return width;
	}
	int getHeight()
	{
		return height;
	}
}
