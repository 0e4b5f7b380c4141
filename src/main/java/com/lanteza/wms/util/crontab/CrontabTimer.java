/*
 * Keeps one shared list of CrontabEvent objects and one daemon scheduler thread. The first add
 * creates the scheduler and queues a CrontabRunnable for the next whole minute. Removing the last
 * event shuts the scheduler down, and a later add starts a fresh one.
 */
package com.lanteza.wms.util.crontab;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.joda.time.MutableDateTime;

public class CrontabTimer
{
	/**
	 * Copy-on-write, so a runnable holding this list can iterate while add and remove change it.
	 */
	private static List<CrontabEvent> events = new CopyOnWriteArrayList<CrontabEvent>();
	private static ScheduledExecutorService scheduler = null;

	public static synchronized boolean add(CrontabEvent event)
	{
		// Duplicates, judged by equals, are rejected with false.
		if (events.contains(event))
			return false;
		events.add(event);
		if (scheduler == null)
		{
			scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
			{
				public Thread newThread(Runnable r)
				{
					Thread thread = new Thread(r, "CrontabTimer");
					thread.setDaemon(true);
					return thread;
				}
			});
			MutableDateTime next = MutableDateTime.now();
			long now = next.getMillis();
			// Example: at 10:15:42.300 the time floors to 10:15:00 and moves to 10:16:00, giving a
			// delay of 17,700 ms.
			next.minuteOfDay().roundFloor().addMinutes(1);
			reschedule(next.getMillis() - now);
		}
		return true;
	}

	public static synchronized void remove(CrontabEvent event)
	{
		events.remove(event);
		if (events.isEmpty() && scheduler != null)
		{
			scheduler.shutdownNow();
			scheduler = null;
		}
	}

	public static synchronized void reschedule(long delay)
	{
		// Does nothing once the scheduler has been shut down.
		if (scheduler != null)
			scheduler.schedule(new CrontabRunnable(events), delay, TimeUnit.MILLISECONDS);
	}
}
