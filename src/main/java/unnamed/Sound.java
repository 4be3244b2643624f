package unnamed;

import java.io.IOException;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A sound the timer plays; its name is what the End Sound choice shows. Its media Player is made
 * on first use, and made again once the last one has been closed.
 */
abstract class Sound
{
	private final String name;
	private Player player;
	// Level 0..100: given to the player's VolumeControl, and to tones
	protected int volume=100;
	Sound(String name)
	{
		this.name=name;
	}
	final String getName()
	{
		return name;
	}
	// Makes this sound's media Player; null where the sound has none
	protected abstract Player createMediaPlayer() throws IOException, MediaException;
	/**
	 * The media Player, null where the sound has none.
	 */
	Player getPlayer() throws IOException, MediaException
	{
		if (player==null || player.getState()==Player.CLOSED)
			player=createMediaPlayer();
		return player;
	}
	// The player made so far, while it is realized and not closed; null otherwise
	protected final Player livePlayer()
	{
		if (player==null || player.getState()<Player.REALIZED)
			return null;
		return player;
	}
	void prepare() throws IOException, MediaException
	{
		Player p=getPlayer();
		if (p!=null)
		{
			p.prefetch();
			setVolume(volume);
		}
	}
	void start() throws IOException, MediaException
	{
		Player p=getPlayer();
		if (p==null)
			throw new MediaException("No player for "+name);
		p.start();
	}
	void stop() throws MediaException
	{
		Player p=livePlayer();
		if (p!=null)
			p.stop();
	}
	void close()
	{
		if (player!=null)
			player.close();
		player=null;
	}
	void deallocate()
	{
		Player p=livePlayer();
		if (p!=null)
			p.deallocate();
	}
	void setVolume(int level)
	{
		volume=level;
		Player p=livePlayer();
		if (p!=null)
		{
			VolumeControl control=(VolumeControl)p.getControl("VolumeControl");
			if (control!=null)
				control.setLevel(level);
		}
	}
}
