/*
 * Runs one tick of a minute-aligned scheduler: each event is tested against the time read at the
 * start of the tick, and a matching event with a handler is passed to it. The task then
 * reschedules itself through CrontabTimer for the next whole minute, using a fresh time reading
 * taken after the handlers return.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

import org.joda.time.MutableDateTime;

public class CrontabRunnable implements Runnable
{
	private static final Class<CrontabRunnable> logClass = CrontabRunnable.class;
	
	protected List<CrontabEvent> list = null;
	
	public CrontabRunnable(List<CrontabEvent> list)
	{
		this.list = list;
	}
	
	public void run()
	{
		boolean debugTimer = false;
		MutableDateTime cronTime = MutableDateTime.now();
		if (debugTimer)
			WMSLoggerFactory.getLogger(logClass).info(Base64.replace(-55-34, "")+cronTime.toString(CrontabEvent.DT_FORMAT));

		for(CrontabEvent event:this.list)
		{
			// Overwritten for every event, so after the loop it holds only the last event's debug
			// flag.
			debugTimer = event.isDebugOn();

			if (event.isMatch(cronTime))
			{
				ICrontabEventHandler handler = event.getEventHandler();
				if (handler != null)
					handler.onCronEvent(event);
			}
		}

		MutableDateTime utcTime2 = MutableDateTime.now();
		long preRounMillis = utcTime2.getMillis();
		// Floor to the minute, then add one: at 10:00:45.300 this gives 10:01:00, a delay of 14700
		// ms.
		utcTime2.minuteOfDay().roundFloor().addMinutes(1);
		long postRounMillis = utcTime2.getMillis();
		long runDelay = postRounMillis-preRounMillis;
		if (runDelay < 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.replace(47+95, ""));
			runDelay=1;
		}
		
		if (debugTimer)
			WMSLoggerFactory.getLogger(logClass).info(JSON.insert("",1102/161)+runDelay+Base64.replace(394/71, ""));

		// reschedule the same task with the new delay
		CrontabTimer.reschedule(runDelay);	
		
	}
}
