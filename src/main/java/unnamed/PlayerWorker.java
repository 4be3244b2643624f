/*
 * Runs sound playback for a TimerScreen on a background thread that acts on three request flags: a
 * play request selects the screen's player, a loop request selects and starts it, and a stop
 * request stops it. The request methods set the flags and start the thread when none is running.
 * The loop handles one flag per pass in that order of priority and otherwise sleeps. After a play
 * or loop it arms an idle deadline, and it raises the stop flag itself when that deadline passes
 * with no new work. The loop ends once the thread field no longer names it or the screen's player
 * thread is another worker, and it stops the player on the way out.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.media.Player;

final class PlayerWorker implements Runnable
{
	/**
	 * Counts the play and loop requests the loop has handled.
	 */
	private int			ticks;
	private final Integer		modeNone		= new Integer(0);
	private Integer		modePlay		= new Integer(1);
	private Thread			thread;
	private boolean			waiting;
	private Vector			queue			= new Vector();
	private boolean			playPending		= false;
	private boolean			loopPending		= false;
	private boolean			stopPending		= false;
	private Integer			mode			= modeNone;
	private boolean			loopSet			= false;
	private final TimerScreen	screen;
	private TimerScreen		config;

	PlayerWorker(TimerScreen screen, TimerScreen config)
	{
		this.screen = screen;
		this.config = config;
	}

	public final void start()
	{
		Thread oldThread = this.thread;
		// Publishing the new thread first makes an older worker's loop test fail, and the
		// notifyAll wakes that worker so it exits instead of sleeping out its wait.
		this.thread = new Thread(this);
		if (oldThread != null)
			synchronized (this)
			{
				notifyAll();
			}
		this.waiting = false;
		this.thread.start();
		// Blocks the caller for up to about one second (100 waits of 10 ms) until the new worker
		// reaches its idle wait and sets waiting, or until another start replaces the thread.
		synchronized (this)
		{
			Thread t = this.thread;
			for (int waited = 0; waited < 1000 && !this.waiting && this.thread == t; waited += 10)
			{
				try
				{
					wait(10L);
				}
				catch (InterruptedException e)
				{
					;
				}
			}
		}
	}

	public final void stop()
	{
		// Clearing the field ends the loop at its next test, and the wake-up cuts short any
		// pending wait.
		this.thread = null;
		synchronized (this)
		{
			notifyAll();
		}
	}

	private void ensureStarted()
	{
		if (this.thread == null)
			start();
	}

	final void requestPlay(boolean flag)
	{
		ensureStarted();
		this.playPending = true;
	}

	final void requestLoop(boolean flag)
	{
		// loopSet makes the worker skip the loop-count override for this request, and the worker
		// clears it afterwards.
		this.loopSet = true;
		setLoop(true);
	}

	final void setLoop(boolean loop)
	{
		ensureStarted();
		this.loopPending = loop;
	}

	final void requestStop(boolean flag)
	{
		ensureStarted();
		this.stopPending = true;
	}

	public final void run()
	{
		if (this.mode != modeNone)
		{

			synchronized (this.queue)
			{
				// A queued mode is turned back into a request, a single waiting thread is woken,
				// and mode returns to modeNone.
				if (this.mode == this.modePlay)
					requestPlay(true);
				else
					setLoop(true);
			}
			synchronized (this)
			{
				notify();
			}
			this.mode = modeNone;
		}
		else
		{
			// idle time after which the player is stopped
			int period;
			// Idle timeout: 5 seconds when the config screen's mode is 1, otherwise 5 minutes.
			if (this.config.mode != 1)
			{
				period = 5 * 60 * 1000;
			}
			else
			{
				period = 5000;
			}
			long stopAt = 0L;
			while (Thread.currentThread() == this.thread && this == TimerScreen.getPlayerThread(this.screen))
			{

				long now = System.currentTimeMillis();

				try
				{
					try
					{
						if (this.playPending)
						{
							this.ticks += 1;
							this.playPending = false;
							TimerScreen.selectAndGetPlayer(this.screen);
							if (period != 0)
							{
								stopAt = now + (long) period;

							}
						}
						else
						{
							if (this.loopPending)
							{
								this.ticks += 1;
								this.loopPending = false;
								Sound sound = TimerScreen.selectAndGetPlayer(this.screen);
								// For a loop request not made through requestLoop, when the target
								// index is -2 and the screen's mode is not 1, the screen's mode
								// becomes the loop count; QuickTimerScreen sets it to 100.
								if (!this.loopSet && TimerScreen.getTargetIndex(this.screen) == -2 && this.screen.mode != 1)
								{
									Player player = sound.getPlayer();
									if (player != null)
									{
										player.setLoopCount(this.screen.mode);
									}
								}

								TimerScreen.startPlayerFor(this.screen, TimerScreen.getCurrentPlayer(this.screen), false);
								if (period != 0)
									stopAt = now + (long) period;
								this.loopSet = false;

							}
							else
							{
								if (this.stopPending)
								{
									this.stopPending = false;
									TimerScreen.stopPlayerFor(this.screen);

								}
								else
								{
									synchronized (this)
									{
										// Tells start() that the worker has reached its idle
										// point.
										this.waiting = true;
										if (period != 0 && now < stopAt)
										{
											wait(stopAt - now);
											now = System.currentTimeMillis();
											// Only a wait that runs to the deadline raises the
											// stop flag; an earlier wake-up leaves the deadline
											// armed for the next pass.
											if (now >= stopAt)
											{
												this.stopPending = true;

											}
										}
										else
										{
											// With no deadline pending, the flags are still
											// rechecked at least once a minute.
											wait(60000L);
										}
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						;
					}
				}
				catch (Throwable e)
				{
					// Exceptions are dropped and other throwables are logged; either way the loop
					// keeps running.
					Controller.logError(e);
				}
			}
			TimerScreen.stopPlayerFor(this.screen);
		}
	}
}
