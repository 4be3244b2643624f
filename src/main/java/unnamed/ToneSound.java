package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * One note of a given length, played with Manager.playTone; it has no media Player.
 */
final class ToneSound extends Sound
{
	private final int note, durationMs;
	ToneSound(String name, int note, int durationMs)
	{
		super(name);
		this.note=note;
		this.durationMs=durationMs;
	}
	protected Player createMediaPlayer()
	{
		return null;
	}
	void start() throws MediaException
	{
		Manager.playTone(note, durationMs, volume);
	}
}
