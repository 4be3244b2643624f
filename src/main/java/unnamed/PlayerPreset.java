package unnamed;

import javax.microedition.media.Player;

/**
 * A sound whose loop count is preset before it plays.
 */
abstract class PlayerPreset extends Sound
{
	PlayerPreset(String name)
	{
		super(name);
	}
	/**
	 * Sets the loop count of the player made so far, unless it has started (MMAPI refuses that).
	 * -2 is the sound's own preset: play once, which is also the count a new Player has.
	 */
	final void setLoopCount(int count)
	{
		Player p=livePlayer();
		if (p!=null && p.getState()!=Player.STARTED)
			p.setLoopCount(count==-2 ? 1 : count);
	}
}
