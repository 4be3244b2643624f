/*
 * Repeats a key action on a background thread while a key is held, passing the mode to the owner's
 * handleKey. Mode 0 idles, mode 1 releases the pressed key and repaints, and any other mode
 * repeats, with the delay shrinking by 100 ms per repeat down to 100 ms. start, stop and destroy
 * change the mode or thread and wake the waiting loop.
 */
package unnamed;

final class KeyRepeater implements Runnable
{
	private int mode;
	private Thread thread;
	private int delay, repeatCount;
	private final TimerCanvas owner;
	KeyRepeater(TimerCanvas owner)
	{
		this.owner=owner;
		mode=0;
	}
	public final void start(int mode)
	{
		synchronized (this)
		{
			this.mode=mode;
			// At least 500 ms, or 200 ms beyond the owner's slowest paint.
			delay=Math.max(500, owner.getMaxPaintMillis()+200);
			repeatCount=0;
			if (thread==null)
			{
				if (mode!=0)
				{
					owner.handleKey(this.mode);
					repeatCount++;
				}
				thread=new Thread(this);
				thread.start();
			}
			else
			{
				notifyAll();
			}
		}
	}
	public final void destroy()
	{
		thread=null;
		synchronized(this)
		{
			notifyAll();
		}
	}
	public final int getRepeatCount()
	{
		return repeatCount;
	}
	public final void stop()
	{
		synchronized (this)
		{
			mode=1;
			notifyAll();
		}
	}
	public final void run()
	{
		try
		{
			// Runs until destroy clears thread or repeatCount passes 100.
			while (thread==Thread.currentThread() && repeatCount<=100)
			{
				synchronized (this)
				{
					wait(delay);
				}
				if(mode==0)
				{
					// A delay of 0 makes the next wait block until notified.
					delay=0;
				}
				else if(mode==1)
				{
					owner.resetPressedKey(0);
					owner.repaint();
					mode=0;
				}
				else
				{
					owner.handleKey(mode);
					repeatCount++;
					delay-=100;
					if(delay<100)
						delay=100;
				}
			}
		}
		catch(Exception e){}
		catch (Throwable ugh) { Controller.logError(ugh); }
		mode=0;
		owner.resetPressedKey(0);
		owner.repaint();
		thread=null;
	}
}
