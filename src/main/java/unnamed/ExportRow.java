/*
 * Holds a row's fields and joins them with commas, leaving label out.
 */
package unnamed;

public final class ExportRow
{
	public String date, time, name, label, notes;
	public Integer count;
	public String tag;
	public final String toString()
	{
		return date+","+time+","+count+","+name+","+tag+","+notes;
	}
}
