/*
 * Thread that calls the recorder's work method repeatedly, sleeping 50 ms between calls, until
 * quit is set, then calls workStop once.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class LiveStreamRecorderWorker extends Thread
{
	private static final long WORK_INTERVAL = 50;

	private ILiveStreamRecord recorder = null;
	private volatile boolean quit = false;
	private volatile boolean running = false;

	public LiveStreamRecorderWorker(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}

	@Override
	public synchronized void start()
	{
		// Set before the thread starts, so running() is already true when start returns.
		running = true;
		super.start();
	}

	public void quit()
	{
		quit = true;
	}

	public boolean running()
	{
		return running;
	}

	@Override
	public void run()
	{
		try
		{
			while (!quit)
			{
				recorder.work();
				// Checked again so that a quit set during work skips the sleep.
				if (quit)
					break;
				Thread.sleep(WORK_INTERVAL);
			}
			recorder.workStop();
		}
		catch (Exception e)
		{
			// An exception, including an interrupted sleep, ends the loop without calling
			// workStop.
			WMSLoggerFactory.getLogger(LiveStreamRecorderWorker.class).error("LiveStreamRecorderWorker.run: " + e.toString());
		}
		finally
		{
			running = false;
		}
	}
}
