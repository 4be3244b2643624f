/*
 * Draws digit strings as seven-segment glyphs, or with a bold font when the digits would be too
 * small for segments. computeLayout derives digit, segment and spacing sizes from an available
 * area and a character count and caches them in fields. layoutDigits and drawLines recompute only
 * when their inputs change or the last layout came from the other method, and drawDigits paints
 * with the cached values. The offsets array is reused and returned to callers as the drawn block's
 * position relative to the centre point.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SegmentDisplay
{
	// sizes and positions below are kept in tenths of a pixel unless noted
	private int		lastWidth;
	private int		lastHeight;
	/**
	 * Height-to-width ratio in tenths, used by drawLines to size each line; 15 means 1.5.
	 */
	private int		aspect		= 15;
	/**
	 * Set when the cached layout came from drawLines; it makes layoutDigits recompute and lets
	 * drawLines keep its cache.
	 */
	private boolean		multiLine;
	private int		lastSize;
	private int		charCount;
	private int		lineCount;
	private int		digitHeight;
	private int		digitWidth;
	private int		colonWidth;
	private int		startX;
	/**
	 * Returned to callers: [0] is the left edge's x offset from the centre, and [1] is a y offset
	 * set by whichever draw method ran last.
	 */
	private int[]		offsets		= new int[2];
	/**
	 * In whole pixels, as are segWidth, vSegLength and hSegLength; segHeight is the thickness of
	 * the horizontal segments and the colon dots, and segWidth that of the vertical ones.
	 */
	private int		segHeight;
	private int		segWidth;
	private static Font	font		= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * Non-null when the digits are too short for segments; drawDigits then draws the characters
	 * with the bold font.
	 */
	private Font		fallbackFont;
	/**
	 * -1 highlights nothing, 2 inverts the last two characters, and 1 inverts those more than two
	 * from the end.
	 */
	private int		highlight	= -1;
	private int		vSegLength;
	private int		hSegLength;

	private static Hashtable segmentMasks = new Hashtable();

	static
	{
		// bits 0-2 are the horizontal segments from top to bottom, bits 3-6 the vertical ones
		segmentMasks.put(new Integer(48), new Integer(7 << 4 | 13));
		segmentMasks.put(new Integer(49), new Integer(5 << 4 | 0));
		segmentMasks.put(new Integer(50), new Integer(3 << 4 | 7));
		segmentMasks.put(new Integer(51), new Integer(5 << 4 | 7));
		segmentMasks.put(new Integer(52), new Integer(5 << 4 | 10));
		segmentMasks.put(new Integer(53), new Integer(4 << 4 | 15));
		segmentMasks.put(new Integer(54), new Integer(6 << 4 | 15));
		segmentMasks.put(new Integer(55), new Integer(5 << 4 | 1));
		segmentMasks.put(new Integer(56), new Integer(7 << 4 | 15));
		segmentMasks.put(new Integer(57), new Integer(5 << 4 | 11));
	}

	/**
	 * Together with segCol and segRow, places each segment on the digit's grid: the three
	 * horizontals stack in column 0, verticals 3 and 5 sit on the left, and 4 and 6 on the right.
	 */
	private static final boolean[] vertical	=
	{false, false, false, true, true, true, true};
	private static final int[]	segCol		=
	{0, 0, 0, 0, 1, 0, 1};
	private static final int[]	segRow		=
	{0, 1, 2, 0, 0, 1, 1};

	public final int layoutDigits(int centerX, int availableWidth, int availableHeight, int charCount)
	{
		if (this.multiLine || availableWidth != this.lastWidth || availableHeight != this.lastHeight
				|| charCount != this.charCount)
		{
			computeLayout(centerX, availableWidth, availableHeight, charCount);
			this.multiLine = false;
		}
		return this.offsets[0];
	}

	private void computeLayout(int centerX, int availableWidth, int availableHeight, int charCount)
	{
		// Sizes start as the whole area minus a 4-pixel margin, in tenths, with 6 pixels (60) kept
		// between digits; the side that breaks the 1.5 ratio is then cut. For 100 by 50 pixels and
		// 5 characters, height is 460 and width 960/5-60 = 132, so height becomes 198.
		this.digitHeight = (availableHeight - 4) * 10;

		this.digitWidth = (availableWidth - 4) * 10 / charCount - 60;

		if (this.digitWidth * 15 / 10 > this.digitHeight)
		{
			this.digitWidth = this.digitHeight / 15 * 10;
		}
		else if (this.digitWidth * 15 / 10 < this.digitHeight)
		{
			this.digitHeight = this.digitWidth * 15 / 10;
		}

		// In that example segWidth is 19/6 = 3, already odd so the tip centres on a pixel;
		// segHeight is 2, vSegLength (19-6)/2-1 = 5 and hSegLength 13-6 = 7.
		this.segWidth = this.digitHeight / 10 / 6;
		if (this.segWidth % 2 != 1)
		{
			this.segWidth--;
		}
		this.segHeight = this.segWidth / 2 + 1;
		this.vSegLength = (this.digitHeight / 10 - this.segHeight * 3) / 2 - 1;

		this.hSegLength = this.digitWidth / 10 - (this.segWidth << 1);

		this.lastWidth = availableWidth;

		this.lastHeight = availableHeight;
		this.charCount = charCount;

		this.colonWidth = this.segHeight * 10;
		this.startX = centerX * 10;

		// Moves startX left from the centre by half the span between the first and last character
		// centres; with 5 characters of width 132, that is 2*192 = 384 tenths.
		if (charCount % 2 == 0)
		{
			this.startX -= (this.digitWidth + 60) * (charCount - 1) / 2;

		}
		else
		{
			this.startX -= (this.digitWidth + 60) * ((charCount - 1) / 2);
		}
		// From four characters on, one cell is the narrower colon, so the row shifts right by half
		// the difference: (132-20)/2 = 56 tenths.
		if (charCount >= 4)
		{
			this.startX += (this.digitWidth - this.colonWidth) / 2;
		}
		int left = this.startX / 10 - this.digitWidth / 10 / 2;

		// The font replaces segments when a digit would be less than 5 pixels taller than the
		// font.
		if (this.digitHeight / 10 < font.getHeight() + 5)
		{
			this.fallbackFont = font;
		}
		else
		{
			this.fallbackFont = null;
		}

		this.offsets[0] = left - centerX;
	}

	public static int getFontHeight(int ignored)
	{
		return font.getHeight();
	}

	public final int[ ] drawLines(Graphics g, String[ ] lines, int centerX, int centerY, int size, int reserved)
	{
		int maxLength = 0;
		int count = lines.length;
		for (int n = 0; n < count; n++)
		{
			String line;
			if ((line = lines[n]).length() > maxLength)
			{
				maxLength = line.length();
			}
		}

		// The cache is reused only if the last layout came from here with the same size, line
		// count and longest-line length.
		if (!this.multiLine || size != this.lastSize || count != this.lineCount
				|| maxLength != this.charCount)
		{
			// counts down from area / 2 to the integer square root of area
			int area;
			int side;
			// area shrinks as the block grows taller relative to its width. For size 40 and 2
			// lines of 5 characters, the divisor is 136 and area is 1176, so side is 34; the
			// layout then gets width 68 and height 15*68*2/10/5 = 40.
			for (side = (area = size * size * 100 / (100 + count * 225
					* count / maxLength / maxLength)) / 2; side * side > area; side--)
			{
				;
			}

			computeLayout(centerX, side << 1, this.aspect * (side << 1) * count / 10 / maxLength, maxLength);
			this.lastSize = size;
			this.lineCount = count;
			this.charCount = maxLength;
			this.multiLine = true;
		}
		// Lines are stacked one pixel apart and centred on centerY, and offsets[1] ends up two
		// pixels above the block's top.
		int lineHeight = this.digitHeight / 10 + 1;
		int halfHeight = count * lineHeight / 2;

		int y = centerY - halfHeight;
		for (int n = 0; n < count; n++)
		{
			drawDigits(g, lines[n], y, lineHeight - 1, -1);
			y += lineHeight;
		}

		this.offsets[1] = -halfHeight - 2;
		return this.offsets;
	}

	public final int[ ] drawText(Graphics g, String text, int centerX, int y, int width, int height, int bgColor)
	{
		this.layoutDigits(centerX, width, height, text.length());
		this.drawDigits(g, text, y, height, bgColor);
		this.offsets[1] = -this.digitHeight / 10 / 2;
		return this.offsets;
	}

	public final void drawDigits(Graphics g, String text, int y, int height, int bgColor)
	{
		int length;
		if ((length = text.length()) == 0)
		{
			return;
		}

		if (text == null)

		{

			return;

		}
		else
		{
			int x = this.startX;
			// Centres the digits vertically in the given height.
			int top = y + (height - (this.digitHeight + 5) / 10) / 2;

			for (int index = 0; index < length; index++)
			{
				char ch = text.charAt(index);
				int fromEnd;
				// The third character from the end gets the narrower colon cell; in "12:34" that
				// is index 2.
				int cellWidth = (fromEnd = length - (index + 1)) == 2 ? this.colonWidth / 10 : this.digitWidth / 10;

				int left = x / 10 - cellWidth / 2;
				// A bgColor of -1 means no background is painted.
				if (bgColor != -1)
				{
					g.setColor(bgColor);
					g.fillRect(left - 1, top - 1, cellWidth + 2, this.digitHeight / 10 + 2);
				}
				Integer mask = (Integer) segmentMasks.get(new Integer(ch));
				int drawn = 0;
				try
				{
					if (mask == null)
					{
						if (ch == ':')
						{
							// The colon is two segHeight-sized squares, one above and one below
							// the middle of the given height.
							int dot = this.segHeight;
							int dotY = y + height / 2 - dot / 2;
							int halfDot = dot / 2;
							g.setColor(0xFF000066);
							g.fillRect(x / 10 - halfDot, dotY - dot, dot, dot);
							g.fillRect(x / 10 - halfDot, dotY + dot, dot, dot);
							drawn = 1;
						}
					}
					else
					{
						int on = 0xFF000066;
						int off = 0xEEEEEE;
						// Highlighting fills the cell's box and swaps colours, so lit segments
						// take bgColor and unlit ones the fill colour; the colon cell is never
						// highlighted.
						if (this.highlight != -1 && (fromEnd <= 1 && this.highlight == 2 || fromEnd > 2 && this.highlight == 1))
						{
							g.setColor(0xFF000066);
							g.fillRect(left - 2, top - 2, cellWidth + 4 + 1, this.digitHeight / 10 + 4);
							on = bgColor;
							off = 0xFF000066;
						}

						if (this.fallbackFont != null)
						{
							g.setColor(on);
							g.setFont(TimerCanvas.boldFont);
							g.drawChar(ch, x / 10, top, Graphics.TOP | Graphics.HCENTER);
						}
						else
						{
							int onColor = on;
							int halfThick = this.segHeight / 2;
							int wide = this.segWidth;
							int tip = this.segWidth / 2 + 1;
							int thick = this.segHeight;
							int bevel = wide - tip + 1;
							int inset = thick - halfThick;
							// Every segment is drawn, unlit ones in the off colour, as a rectangle
							// with a triangular point at each end; sx and sy step across the grid
							// by thickness plus segment length.
							for (int seg = 0; seg < segCol.length; seg++)
							{
								int color = (mask.intValue() & 1 << seg) > 0 ? onColor : off;
								int sx = left + segCol[seg] * (wide + this.hSegLength);
								int sy = top + segRow[seg] * (thick + this.vSegLength);
								if (!vertical[seg])
								{
									g.setColor(color);
									g.fillTriangle(sx + bevel + 1, sy + halfThick, sx + wide + 1, sy, sx + wide + 1,
											sy + this.segHeight);
									int right = sx + this.digitWidth / 10;
									g.fillTriangle(right - bevel - 1, sy + halfThick, right - wide - 1, sy, right - wide - 1,
											sy + this.segHeight);
									g.fillRect(sx + wide + 1, sy, this.hSegLength - 2, this.segHeight + 1);
								}
								else
								{
									g.setColor(color);
									g.fillTriangle(sx + tip, sy + inset + 1, sx, sy + thick + 1, sx + this.segWidth,
											sy + thick + 1);
									int bottom = sy + this.vSegLength + (this.segHeight << 1);
									g.fillTriangle(sx + tip, bottom - inset - 1, sx, bottom - thick - 1, sx + this.segWidth,
											bottom - thick - 1);
									g.fillRect(sx, sy + thick + 1, this.segWidth + 1, this.vSegLength - 2);
								}
							}
						}
						drawn = 1;
					}
				}
				catch (Exception e)
				{
					// If drawing fails, the cell is blanked, and because drawn stays 0 the
					// character is then drawn with the font; characters with no mask other than
					// ':' take the same font path.
					g.setColor(bgColor);
					g.fillRect(left, top, this.digitWidth / 10, this.digitHeight / 10);
				}

				if (drawn == 0)
				{
					g.setColor(0xFF000066);
					g.setFont(TimerCanvas.boldFont);
					g.drawChar(ch, x / 10, top, Graphics.TOP | Graphics.HCENTER);
				}

				// The character before the colon and the colon itself advance by half a digit plus
				// half the colon plus 6 pixels, which centres the colon between its neighbours;
				// other characters advance a full digit plus 6 pixels.
				if (fromEnd != 3 && fromEnd != 2)
				{
					x += this.digitWidth + 60;

				}
				else
				{
					x += (this.digitWidth + this.colonWidth) / 2 + 60;

				}
			}
		}
	}

	public final void setHighlight(int highlight)
	{
		this.highlight = highlight;
	}
}
