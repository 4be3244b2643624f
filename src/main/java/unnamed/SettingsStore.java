/*
 * Keeps seven int settings and up to twelve quick times in the PreferenceStore of its base class.
 * Settings are read and written by index through lower-case key names, and take defaults when a
 * value will not parse. Quick times load lazily from keys qt0 to qt11, are kept most recent first
 * in memory, and are written back by close only when changed.
 */
package unnamed;

import java.util.Vector;

public final class SettingsStore extends SettingsBase
{
	private static final String[] settingKeys = new String[]{"Vibrate", "Countdown",
		"Volume", "Repeats", "Backlight", "Background", "End Sound"};
	private static int[] defaultValues = new int[]{1, 1, 50, 1, 1, 1, 0}; // Same order as settingKeys
	private Vector quickTimes;
	private boolean quickTimesDirty=false;
	private Vector recentTimes;
	public SettingsStore(RecordStoreBase recordStore, RecordFormBase form, int maxIndex)
	{
		super(recordStore, form, maxIndex);
	}
	/***
	 * Returns the lower-case storage key of the setting at index
	 */
	public static String keyAt(int index)
	{
		return SettingsStore.settingKeys[index].toLowerCase();
	}
	public final int[] loadValues()
	{
		int[] result = new int[settingKeys.length];
		PreferenceStore store = super.getStore();
		for (int i = 0; i < result.length; i++)
		{
			try
			{
				// Anything that fails to parse takes the default at the same index, e.g. 50 for
				// volume.
				String entry = store.get(keyAt(i));
				int value = Integer.parseInt(entry);
				result[i] = value;
			}
			catch (Exception ohwell)
			{
				result[i] = defaultValues[i];
			}
		}
		return result;
	}
	public final void saveValues(int[] entries)
	{
		PreferenceStore store = super.getStore();
		for (int i = 0; i < settingKeys.length; i++)
		{
			String next = entries[i] + "";
			store.put(keyAt(i), next);
		}
	}
	public final Vector getQuickTimes()
	{
		if(quickTimes==null)
		{
			Vector times=new Vector(12);
			PreferenceStore store=getStore();
			for (int i=0; i<12; i++)
			{
				String next=store.get("qt"+i);
				if(next!=null)
				{
					try
					{
						int val = Integer.parseInt(next);
						// Zero, negative and unparsable values are dropped, so later times move
						// up.
						if(val>0)
							times.addElement(new Integer(val));
					}
					catch(Exception ignore)
					{}
				}
			}
			quickTimes=times;
			quickTimesDirty=false;
		}
		return quickTimes;
	}
	public final Vector getRecentTimes(int more)
	{
		if(recentTimes==null || more!=recentTimes.size())
		{
			Vector temp=new Vector();
			// quickTimes must already be loaded and hold at least more elements, or elementAt
			// throws.
			synchronized (quickTimes)
			{
				for(int c=0; c<more; c++)
					temp.addElement(quickTimes.elementAt(c));
			}
			// The copy is cached until a different count is asked for or addQuickTime moves a time
			// to the front.
			recentTimes=Controller.copy(temp);
		}
		return recentTimes;
	}
	public final void addQuickTime(int second)
	{
		if(quickTimes==null)
			getQuickTimes();
		synchronized (quickTimes)
		{
			Integer key=new Integer(second);
			int index=quickTimes.indexOf(key);
			// Example: adding 90 to [60, 90, 30] gives [90, 60, 30]; a time that is already first
			// changes nothing.
			if(index!=0)
			{
				if(index>0)
					quickTimes.removeElementAt(index);
				quickTimes.insertElementAt(key, 0);
				quickTimesDirty=true;
				recentTimes=null;
			}
			// Trims to twelve, the number of qt keys read back.
			while(quickTimes.size()>12)
				quickTimes.removeElementAt(12);
		}
	}
	public final void close()
	{
		if(quickTimesDirty)
		{
			PreferenceStore store=getStore();
			for (int c=0; c<quickTimes.size(); c++)
				store.put("qt"+c, quickTimes.elementAt(c).toString());
			quickTimesDirty=false;
		}
		super.close();
	}
}
