package unnamed;

import java.util.Vector;

/**
 * The Sounds the End Sound choice offers, in its order.
 */
final class PlayerList extends Vector
{
	String[] getNames()
	{
		String[] names=new String[size()];
		for (int i=0; i<names.length; i++)
			names[i]=((Sound)elementAt(i)).getName();
		return names;
	}
	// The index of the sound with this name, -1 when there is none
	int findSound(String name)
	{
		for (int i=0; i<size(); i++)
			if (((Sound)elementAt(i)).getName().equals(name))
				return i;
		return -1;
	}
	// Adds nothing: the built-in sounds are the ones registerSounds adds
	void loadDefaults()
	{
	}
	// Adds nothing: the app ships no sound files to load
	void loadCustom()
	{
	}
}
