/*
 * Holds a decimal number as a non-negative long mantissa, a separate sign and a scale of 0 to 9
 * places, with divisor kept at ten to that scale. scaleBy and toString both call normalize first,
 * so the mantissa fits an int before it is multiplied or printed.
 */
package unnamed;

public final class DecimalValue
{
	private long mantissa;
	private int sign, scale, divisor;
	static
	{
		int[] table=new int[]{0, 0, 1, 0, 5, 0, 3, 1, 3, 2, 3, 3, 6, 1, 66, 2, 666, 3,
			100123456, 6, 100001234, 4, 999999999, 0};
	}
	private void normalize()
	{
		int newScale=scale;
		// Drop decimal places until the mantissa fits in an int
		while(mantissa>Integer.MAX_VALUE)
		{
			// Rounds half up, e.g. 1234567895 becomes 123456790.
			mantissa=(mantissa+5)/10;
			newScale--;
		}
		// If rounding takes the scale below zero, setScale throws ArithmeticException.
		if(newScale!=scale)
			setScale(newScale);
	}
	public DecimalValue(String text)
	{
		String s=text.trim();
		if(s.length()==0)
			s="0";
		String afterBuffer="";
		int after=0;
		int sign=1;
		if(s.charAt(0)=='-')
		{
			sign=-1;
			s=s.substring(1);
		}
		int decimalPoint=s.indexOf('.');
		if(decimalPoint!=-1)
		{
			afterBuffer=s.substring(decimalPoint+1);
			after=afterBuffer.length();
			s=s.substring(0, decimalPoint);
		}
		long mantissa=Integer.parseInt(s);
		// Example: "12.05" gives 12, then 120, then 1205, with scale 2.
		for (int c=0; c<after; c++)
		{
			mantissa*=10;
			int d=0;
			if(after>c)
			{
				d=afterBuffer.charAt(c)-'0';
				if(d<0 || d>9)
					throw new NumberFormatException(text.trim());
				mantissa=mantissa+d;
			}
		}
		mantissa*=sign;
		if(mantissa>=0)
		{
			this.mantissa=mantissa;
			this.sign=1;
		}
		else
		{
			this.mantissa=-mantissa;
			this.sign=-1;
		}
		this.setScale(after);
	}
	private void setScale(int scale)
	{
		if(scale<0 || scale>9)
			throw new ArithmeticException("Number out of range");
		else
			this.scale=scale;
		divisor=pow10(scale);
	}
	private static int pow10(int power)
	{
		int result=1;
		while(power-->0)
			result*=10;
		return result;
	}
	public final int scaleBy(int multiplier)
	{
		normalize();
		long scaled=mantissa*multiplier;
		// Example: 1.5 is mantissa 15 with divisor 10, so scaleBy(60) returns 900/10 = 90; the
		// division truncates.
		scaled=scaled/divisor;
		long result=sign*scaled;
		return (int)result;
	}
	public final String toString()
	{
		normalize();
		int before=(int)mantissa;
		String sign=this.sign==1? "": "-";
		if(scale==0)
			return sign+before;
		// Example: mantissa 1205 at scale 2 prints 12, then "5" padded to "05".
		int intPart=before/divisor;
		String fractionPart=Integer.toString(before%divisor);
		while(fractionPart.length()<scale)
			fractionPart="0"+fractionPart;
		return sign+(intPart)+"."+fractionPart;
	}
}
