package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Notes played as a Standard MIDI File (format 0, one track, channel 1) made in memory.
 * A row is {delta ticks, value, program, velocity}: delta is the ticks since the previous row, at
 * 480 ticks per quarter note and the default tempo (500000 us per quarter note, so 480 ticks are
 * half a second); value is the note's length in microseconds; program is the General MIDI program
 * (0-based: 115 woodblock, 8 celesta); velocity is the note-on velocity, and 0 sounds nothing.
 * The rows give no pitch: every note is middle C (60). The last row ({960, 7, 0, 0}) sounds
 * nothing, and the track ends at its tick, so each loop of the sequence lasts until there.
 */
final class SequenceSound extends PlayerPreset
{
	private static final int TICKS_PER_QUARTER=480;
	private static final int MICROS_PER_QUARTER=500000;
	private static final int NOTE=60;
	private final int[][] rows;
	SequenceSound(String name, int[][] rows)
	{
		super(name);
		this.rows=rows;
	}
	protected Player createMediaPlayer() throws IOException, MediaException
	{
		return Manager.createPlayer(new ByteArrayInputStream(toMidi()), "audio/midi");
	}
	/**
	 * The rows as the bytes of a Standard MIDI File.
	 */
	byte[] toMidi()
	{
		// Events {tick, status, data...} in tick order
		Vector events=new Vector();
		int tick=0, program=-1;
		for (int i=0; i<rows.length; i++)
		{
			int[] row=rows[i];
			tick+=row[0];
			if (row[3]==0)
				continue;
			if (row[2]!=program)
			{
				program=row[2];
				insert(events, new int[] {tick, 0xC0, program}, false);
			}
			insert(events, new int[] {tick, 0x90, NOTE, row[3]}, false);
			// The length in microseconds, rounded to ticks
			int end=tick+(int)(((long)row[1]*TICKS_PER_QUARTER+MICROS_PER_QUARTER/2)/MICROS_PER_QUARTER);
			insert(events, new int[] {end, 0x80, NOTE, 0}, true);
		}
		ByteArrayOutputStream track=new ByteArrayOutputStream();
		int last=0;
		for (int i=0; i<events.size(); i++)
		{
			int[] event=(int[])events.elementAt(i);
			writeVarLen(track, event[0]-last);
			last=event[0];
			for (int j=1; j<event.length; j++)
				track.write(event[j]);
		}
		// End of track at the last row's tick, or at the last note's end if that is later
		writeVarLen(track, Math.max(tick, last)-last);
		track.write(0xFF);
		track.write(0x2F);
		track.write(0);
		ByteArrayOutputStream file=new ByteArrayOutputStream();
		// Header chunk: "MThd", length 6, format 0, one track, ticks per quarter note
		writeInt(file, 0x4D546864, 4);
		writeInt(file, 6, 4);
		writeInt(file, 0, 2);
		writeInt(file, 1, 2);
		writeInt(file, TICKS_PER_QUARTER, 2);
		// Track chunk: "MTrk", length, events
		writeInt(file, 0x4D54726B, 4);
		writeInt(file, track.size(), 4);
		byte[] bytes=track.toByteArray();
		file.write(bytes, 0, bytes.length);
		return file.toByteArray();
	}
	// Puts the event in tick order: before the events of its tick when first, else after them
	private static void insert(Vector events, int[] event, boolean first)
	{
		int i=events.size();
		while (i>0)
		{
			int t=((int[])events.elementAt(i-1))[0];
			if (t<event[0] || (t==event[0] && !first))
				break;
			i--;
		}
		events.insertElementAt(event, i);
	}
	// Big-endian, in the given number of bytes
	private static void writeInt(ByteArrayOutputStream out, int value, int bytes)
	{
		for (int shift=(bytes-1)*8; shift>=0; shift-=8)
			out.write(value>>>shift);
	}
	// MIDI variable-length quantity: 7 bits a byte, high bit set on all but the last
	private static void writeVarLen(ByteArrayOutputStream out, int value)
	{
		int shift=21;
		while (shift>0 && (value>>>shift)==0)
			shift-=7;
		for (; shift>0; shift-=7)
			out.write(0x80|((value>>>shift)&0x7F));
		out.write(value&0x7F);
	}
}
