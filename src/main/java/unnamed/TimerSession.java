/*
 * Runs a sequence of timed intervals loaded from the settings store's records, driven by tick
 * calls with the time in milliseconds. seekTo queues the next index and a count of one-second cue
 * sounds; tick plays those cues once the current interval reaches its deadline, then makes the
 * queued entry current, and finishes after the last entry unless the sequence wraps for another
 * cycle. Suspending and resuming add the time spent stopped to elapsedOffset, and resuming from a
 * pause restarts startSecond, so the deadline moves with time not run. tick and the navigation
 * methods are synchronized on the instance.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Item;

public final class TimerSession
{
	private TimerScreen view;
	private SettingsStore settings;
	private PreferenceStore preferences;
	private RecordFormBase form;
	private Vector entries;
	private int skipCount=0, currentIndex, startTick=Integer.MIN_VALUE,
		finishedAt=Integer.MIN_VALUE, startSecond, suspendedAt=0;
	private boolean alarmsEnabled;
	private long fireTime;
	private boolean suspended;
	private String name;
	private int lastSecond=-1, pendingCount, mode, maxRepeats;
	private boolean wrapped;
	private int cycleCount, repeatMode;
	private IntervalEntry currentEntry;
	private int nextIndex;
	private IntervalEntry nextEntry;
	private int elapsedOffset;
	private int[] repeatsPerEntry;
	private int entryCount;

	// 0: running, 1: paused, 2: resume requested
	private int pauseState = 0;

	public TimerSession(TimerScreen controller, String recordStoreName,
		SettingsStore settings)
	{
		this.view = controller;
		name=recordStoreName;
		this.settings = settings;
		this.settings.init();
		this.form=this.settings.getForm();
		this.preferences=this.settings.getStore();
		// Indexes follow settingKeys: 0 Vibrate, 1 Countdown (kept as mode), 2 Volume, 3 Repeats
		// (maxRepeats), 4 Backlight, 5 Background (repeatMode), 6 End Sound.
		int[] savedValues = this.settings.loadValues();
		mode=savedValues[1];
		repeatMode=savedValues[5];
		this.view.setSetting(0, savedValues[0]);
		this.view.setSetting(1, mode);
		this.view.setSetting(2, savedValues[2]);
		this.view.setSetting(3, savedValues[3]);
		this.view.setSetting(80, savedValues[4]);
		this.view.setSetting(81, repeatMode);
		this.view.setSetting(82, savedValues[6]);
		maxRepeats=savedValues[3];
		this.entries=new Vector();
		FieldComparator compare=null;
		int sortField;
		// With no sort field the records are enumerated with no comparator.
		if ((sortField = form.getSortField()) != -1)
		{
			compare=new FieldComparator(form);
			compare.setSortField(sortField);
		}
		Enumeration itr=this.settings.enumerate(null, compare);
		Item[] fields=form.getItems();
		while (itr.hasMoreElements())
		{
			Object record = itr.nextElement();
			try
			{
				// The same form items are refilled for each record and read into a new
				// IntervalEntry; a record that throws is skipped.
				this.settings.fillForm(record, form, fields);
				IntervalEntry entry=new IntervalEntry(fields);
				if (currentEntry==null)
				{
					currentEntry=entry;
				}
				this.entries.addElement(entry);
			}
			catch (Exception ignore)
			{}
		}
		entryCount = this.entries.size();
		repeatsPerEntry = new int[entryCount];
		// Example: mode 2 gives three cues to every entry of 5 seconds or more, any other nonzero
		// mode gives them to the first entry only, and mode 0 gives none.
		for (int i = 0; i < entryCount; i++)
		{
			IntervalEntry e = (IntervalEntry) this.entries.elementAt(i);
			int r = 0;

			// apply repeat rules here
			if (mode != 0)
			{
				if (i == 0 || mode == 2)
				{
					if (e.duration >= 5)
						r = 3;
				}
			}

			repeatsPerEntry[i] = r;
		}
		this.alarmsEnabled=this.view.isProtectedSet(recordStoreName);
		// -10 marks the not-yet-started state, which getPendingCount reports as -1.
		setCurrentIndex(-10);
		cycleCount=1;
		// seekTo queues the first entry, then its pending count is replaced with the first-tick
		// value.
		seekTo(0);
		this.pendingCount=initialPendingCount(true);
	}
	/**
	 * When paused, the remaining seconds are saved as a quick time and a resume is requested. This
	 * returns false only when paused with nothing left outside timer mode. Both paths clear
	 * the start and finish markers.
	 */
	public final boolean advance()
	{
		boolean result=true;
		if(isPaused())
		{
			int remaining = getRemainingSeconds();
			if (remaining > 0)
			{
				// Remember the remaining time as a quick time
				this.addQuickTime(remaining);
				resumeSession();
			}
			else if (view.isTimerMode())
			{
				resumeSession();
			}
			else
			{
				result = false;
			}
		}
		else
			seekTo(0);
		// Clearing both markers makes isFinished false and lets tick record a new startTick.
		startTick=Integer.MIN_VALUE;
		finishedAt=Integer.MIN_VALUE;
		return result;
	}

	public final void stop()
	{
		// Has no effect while paused or already stopped; afterwards isFinished is true and tick
		// has no entry to time.
		if (currentEntry!=null && !isPaused())
		{
			suspendedAt=0;
			suspended=false;
			currentEntry=null;
			setCurrentIndex(entries.size());
			nextIndex=-1;
			finishedAt=lastSecond;
		}
	}
	private void setCurrentIndex(int value)
	{
		currentIndex=value;
		// After clampIndex wraps back to 0, the next index change counts one more cycle.
		if (wrapped)
		{
			cycleCount++;
			wrapped=false;
		}
	}
	public final boolean isFinished()
	{
		if(finishedAt==Integer.MIN_VALUE)
			return false;
		else
			return true;
	}
	public final int[] saveState()
	{
		// restoreState reads these four values in the same order.
		int[] result=new int[] {startTick, currentIndex, startSecond, suspendedAt};
		return result;
	}
	public final void restoreState(int[] fromStore)
	{
		int startTick=fromStore[0];
		// Only restore a state saved within the last day
		if (System.currentTimeMillis()/1000-startTick<=86400L)
		{
			this.startTick=startTick;
			setCurrentIndex(fromStore[1]);
			this.startSecond=fromStore[2];
			this.suspendedAt=fromStore[3];
		}
	}
	public final int initialPendingCount(boolean firstTick)
	{
		int result=0;
		// On the first tick any nonzero mode cues the current entry; later only mode 2 does.
		if (firstTick)
		{
			if (mode!=0)
				result = repeatsForCurrent();
		}
		else
		{
			if (mode==2)
				result = repeatsForCurrent();
		}
		return result;
	}
	public final boolean isUnlimited()
	{
		return repeatMode==0;
	}
	public final int repeatsForCurrent()
	{
		int result = 3;

		// Outside the entry range, including the markers -10 and -9, it returns 3.
		if (currentIndex < 0 || currentIndex >= entryCount)
			return result;

		return repeatsPerEntry[currentIndex];
	}
	public final synchronized int tick(long millis)
	{
		// Returns 0 when nothing was cued, 2 when a first cue or an entry's start sound was set,
		// and 1 when seekTo queued the next entry, the last cue was set or a skip ended.
		int state = 0;
		// millis is the time in milliseconds; all work below runs at most once per whole second.
		int tick=(int)(millis/1000);
		// While suspended the second is not even recorded.
		if (this.suspended)
		{
			return 0;
		}
		if (alarmsEnabled && currentEntry != null)
		{
			if (pauseState == 1)
			{
				// Paused: nothing advances until resumed
				return 0;
			}
			else if (pauseState == 2)
			{
				// Resume requested: restart the current entry's clock
				pauseState = 0;
				startSecond = tick;
			}
		}
		if (tick!=this.lastSecond)
		{
			lastSecond=tick;
			if (this.skipCount>0) // Wait for a gap in the sounds
			{
				// moveBy sets skipCount to 1, so the next new second plays the selected sound and,
				// if cues are pending, moves currentIndex to the -9 marker.
				this.skipCount--;
				if (this.skipCount==0 && pendingCount>0)
				{
					int soundIndex=TimerScreen.selectedSoundIndex;
					this.view.setTarget(soundIndex, 1000);
					state = 1;
					setCurrentIndex(-9);
				}
			}
			else
			{
				// With no cues pending and nothing queued, reaching the deadline queues the
				// following entry; in the computeDeadline example that is second 156.
				if(pendingCount<=0 && nextIndex==-1 && currentEntry!=null && tick>=computeDeadline())
				{
					seekTo(currentIndex+1);
					state = 1;
				}
				if(state != 1)
				{
					// Cue announcements before the next entry
					if (pendingCount>0)
					{
						// With 3 pending, the first second plays the selected sound and leaves 2,
						// the next plays nothing and leaves 1, and the third plays the queued
						// entry's sound and leaves 0.
						if (pendingCount==repeatsForCurrent())
						{
							int soundIndex=TimerScreen.selectedSoundIndex;
							this.view.setTarget(soundIndex, 1000);
							state = 2;
						}
						if (pendingCount==1)
						{
							int soundIndex;
							// The last cue plays the sound of the entry seekTo queued.
							if (nextEntry!=null)
							{
								soundIndex=nextEntry.soundIndex;
							}
							else
							{
								soundIndex=-2;
							}
							this.view.setTarget(soundIndex, 1000);
							state = 1;
						}
						this.pendingCount--;
					}
					else
					{
						// Once cues are done the queued index becomes current; pendingCount -1
						// keeps later ticks out of the cue branch until seekTo sets it again.
						if (nextIndex!=-1)
						{
							setCurrentIndex(nextIndex);
							currentEntry=null;
							pendingCount=-1;
							nextEntry=null;
							nextIndex=-1;
						}
						if (currentIndex>=0)
						{
							if(currentIndex<=entries.size())
							{
								// Set once per run, when the first entry starts, shifted by any
								// elapsed offset.
								if(startTick==Integer.MIN_VALUE)
									startTick=tick+elapsedOffset;
								// A newly current entry starts its clock at this second and plays
								// its own sound, unless alarms are enabled, in which case the
								// session pauses and plays nothing until resumed.
								if(currentEntry==null)
								{
									int soundIndex;
									if(currentIndex<entries.size())
									{
										currentEntry=(IntervalEntry)entries.elementAt(currentIndex);
										soundIndex=currentEntry.soundIndex;
										elapsedOffset=0;
										startSecond=tick;
										if(alarmsEnabled)
										{
											pauseSession();
											soundIndex=-1;
										}
									}
									else
									{
										// Past the last entry: finished
										soundIndex=-2;
										this.finishedAt=tick;
										// Moving one further past the end keeps later ticks out of
										// this branch.
										currentIndex++;
										view.setRunning(false);
										view.returnToMenu();
									}
									if(soundIndex!=-1)
									{
										this.view.setTarget(soundIndex, 1000);
										state = 2;
									}
								}
							}
						}
					}
				}
			}
		}
		return state;
	}
	final int getCycleCount()
	{
		return cycleCount;
	}
	final int getMaxRepeats()
	{
		return maxRepeats;
	}
	private int clampIndex(int value)
	{
		// maxRepeats 0 means no limit. Example: with maxRepeats 2 the index wraps while cycleCount
		// is 1; at cycleCount 2 it stays at entries.size(), which tick treats as the end.
		if (value>=entries.size())
		{
			if (maxRepeats==0 || cycleCount < maxRepeats)
			{
				value=0;
				wrapped=true;
			}
			else
			{
				value=entries.size();
			}
		}
		else if(value<0)
			value=0;
		return value;
	}
	private void seekTo(int newIndex)
	{
		nextIndex=clampIndex(newIndex);
		// currentIndex is not changed here, so the cue count comes from the entry now current
		// rather than the one queued.
		pendingCount=initialPendingCount(false);
		int soundIndex;

		nextEntry=null;
		if(nextIndex<entries.size())
		{
			nextEntry=(IntervalEntry)entries.elementAt(nextIndex);
		}
		soundIndex=TimerScreen.selectedSoundIndex;
		if(initialPendingCount(false)==0)
		{
			// No repeat announcements: cue the next entry's sound directly
			pendingCount--; // Skip repeat announcements but show the sound
			if(nextEntry!=null)
				soundIndex=nextEntry.soundIndex;
			else
				soundIndex=-2;

		}
		this.view.setTarget(soundIndex, 1000);
	}
	private synchronized void pauseSession()
	{
		pauseState = 1;
		view.returnToMenu();
	}

	private synchronized void resumeSession()
	{
		// tick acts on this only when alarms are enabled and an entry is current, restarting
		// startSecond from that tick.
		pauseState = 2;
	}

	public final boolean isPaused()
	{
		return pauseState == 1;
	}
	public final synchronized void setSuspended(boolean value)
	{
		long now=System.currentTimeMillis();
		// Set on both suspending and resuming, so isActive stays true until resumeTimer, moveBy,
		// stop or reset clears it.
		suspendedAt=(int)(now/1000);
		fireTime=0;
		suspended=value;
		if(!value && currentEntry!=null)
		{
			int endOffset=computeDeadline()-suspendedAt;
			// Aims four seconds before the deadline: deadline 156 at second 140 gives 12 seconds
			// ahead; a result of zero or less leaves fireTime 0.
			endOffset -= 4;
			if (endOffset>0)
				fireTime=(now+endOffset*1000);
		}
	}
	// Second at which the current entry's cues begin
	private int computeDeadline()
	{
		int pending=initialPendingCount(false);
		int duration=currentEntry.duration;
		if (view.isTimerMode() && currentEntry.duration==0)
			duration=7*24*60*60;
		// Example: startSecond 100, duration 60, offset 0 and 3 pending give 156, which leaves the
		// three one-second cues before second 160. In timer mode a duration of 0 counts as one
		// week.
		int result=startSecond+duration+elapsedOffset-pending-1;
		return result;
	}
	public final boolean isSuspended()
	{
		return suspended;
	}
	public final boolean isActive()
	{
		if((suspendedAt!=0))
			return true;
		else
			return false;
	}
	public final long getFireTime()
	{
		return fireTime;
	}
	public final synchronized void resumeTimer()
	{
		if(suspendedAt!=0)
		{
			int now=(int)(System.currentTimeMillis()/1000);
			// Time spent suspended is added to elapsedOffset, pushing the deadline back by the
			// same seconds; setting lastSecond to now stops tick from handling this second again.
			elapsedOffset+=now-suspendedAt;
			lastSecond=now;
			suspendedAt=0;
		}
		suspended=false;
	}
	public final synchronized void next()
	{
		moveBy(true);
	}

	public final synchronized void previous()
	{
		// While a suspension is recorded this only resumes; otherwise it steps back.
		if(isActive())
		{
			resumeTimer();
		}
		else
		{
			moveBy(false);
		}
	}
	private void moveBy(boolean forward)
	{
		suspendedAt=0;
		suspended=false;
		currentEntry=null;
		int newIndex;
		// From a queued index both directions step relative to it; otherwise forward goes to the
		// next entry and back restarts the current one.
		if(nextIndex!=-1)
			newIndex=forward? nextIndex+1: nextIndex-1;
		else
			newIndex=forward? currentIndex+1: currentIndex;
		seekTo(newIndex);
		// The next new second ends this skip in tick instead of running cues.
		skipCount=1;
	}
	public final void close()
	{
		settings.close();
	}
	public final String getName()
	{
		return name;
	}
	public final int getIndex()
	{
		return currentIndex;
	}
	public final int getStartTick()
	{
		return startTick;
	}
	public final int getFinishedAt()
	{
		return finishedAt;
	}
	public final int getElapsed()
	{
		if(currentEntry==null || startTick==Integer.MIN_VALUE)
			return -1;
		else
			return this.lastSecond-startTick;
	}
	public final String getDescription()
	{
		return currentEntry==null? "": currentEntry.description;
	}
	public final String getNextLabel()
	{
		return nextEntry==null? "": " ... "+nextEntry.description;
	}
	public final int getPendingCount()
	{
		// The constructor's and reset's marker reads as no pending count.
		if(currentIndex==-10)
			return -1;
		return pendingCount;
	}
	public final int getSpentSeconds()
	{
		// startSecond 0 means no entry has started or been restored since construction or reset.
		if(startSecond==0)
			return -1;
		if (currentEntry==null)
			return -1;
		// Time spent suspended, held in elapsedOffset, is not counted.
		return lastSecond-startSecond-elapsedOffset;
	}
	public final int getRemainingSeconds()
	{
		if(currentEntry==null)
			return -1;
		int result=currentEntry.duration-getSpentSeconds();
		if(result<0)
			result=0;
		return result;
	}
	public final void adjustDuration(int by)
	{
		if (currentEntry!=null)
		{
			// The entry object is shared with the entries list, so getTotalSeconds and later
			// cycles see the change.
			currentEntry.duration+=by;
			if (currentEntry.duration<0)
				currentEntry.duration=0;
		}
	}
	/**
	 * Waiting for Start: the Ready state.
	 */
	public final boolean isIdle()
	{
		return isPaused();
	}
	public final boolean isStopped()
	{
		return currentEntry==null;
	}
	public final boolean canRestart()
	{
		return view.isRestartable() && currentEntry!=null;
	}
	public final int getTotalSeconds()
	{
		int total=0;
		// Sums the current durations once, counting neither cues nor repeated cycles.
		for (int i=0; i<entries.size(); i++)
			total+=((IntervalEntry)entries.elementAt(i)).duration;
		return total;
	}
	/**
	 * Back to the state the constructor leaves, keeping the entries and their durations.
	 */
	public final synchronized void reset()
	{
		skipCount=0;
		startTick=Integer.MIN_VALUE;
		finishedAt=Integer.MIN_VALUE;
		startSecond=0;
		suspendedAt=0;
		suspended=false;
		elapsedOffset=0;
		pauseState=0;
		currentEntry=entries.isEmpty()? null: (IntervalEntry)entries.elementAt(0);
		setCurrentIndex(-10);
		cycleCount=1;
		seekTo(0);
		this.pendingCount=initialPendingCount(true);
	}
	public final int size()
	{
		return this.entries.size();
	}
	public final PreferenceStore getStore()
	{
		return this.preferences;
	}
	public final Vector getQuickTimes()
	{
		return settings.getQuickTimes();
	}
	public final SettingsStore getSettings()
	{
		return settings;
	}
	public final void addQuickTime(int second)
	{
		settings.addQuickTime(second);
	}
}
