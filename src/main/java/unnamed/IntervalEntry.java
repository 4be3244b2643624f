/*
 * Describes one interval by its duration in seconds, sound index and description, read from a
 * shared static set of form items. The constructor reads the duration text and the
 * minutes-or-seconds choice, converts them through DecimalValue, and leaves duration at 0 when
 * parsing fails.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class IntervalEntry
{
	int duration;
	int soundIndex;
	String description;
	public static Item[] formItems;
	private static ChoiceGroup minSecChoice;
	private static ChoiceGroup soundChoice;
	static
	{
		minSecChoice=new ChoiceGroup("Mins or Secs", Controller.CHOICE_TYPE, new String[]{"m", "s"}, null);
		minSecChoice.setSelectedIndex(0, true);
		soundChoice=new ChoiceGroup("Sound", Controller.CHOICE_TYPE, TimerScreen.soundNames, null);
		// The constructor reads these by position: 1 duration, 2 unit, 3 description, 4 sound;
		// index 0 is not read.
		formItems=new Item[]{new TextInput("Interval No.", ""), new TextField("Duration", "", 4, TextField.DECIMAL),
				minSecChoice, new TextField("Description", "", 50, TextField.ANY),
				soundChoice
				};
	}
	public IntervalEntry(Item[] items)
	{
		try
		{
			Item[] fields=items;
			String duration=((TextField)fields[1]).getString();
			boolean minutes;
			int multiply=(minutes=((ChoiceGroup)fields[2]).getSelectedIndex()==0)? 60: 1;
			// Example: "1.5" with minutes selected gives 90 seconds.
			int result=new DecimalValue(duration).scaleBy(multiply);
			// A zero result still stores 0, but rewrites the field to sixty seconds in the chosen
			// unit.
			if(result==0)
				((TextField)fields[1]).setString(minutes? "1": "60");
			else if(result<0)
				throw new NumberFormatException();
			this.duration=result;
		}
		catch(Exception ignore)
		{}
		// These are read even when the duration failed to parse.
		this.description=((TextField)items[3]).getString();
		this.soundIndex=((ChoiceGroup)items[4]).getSelectedIndex();
	}
}
