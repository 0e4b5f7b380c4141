/*
 * Limits logging: doLog returns true at most once per interval (default 1000 ms) and counts
 * refused calls, resetting that count to zero whenever a log is allowed.
 */
package com.lanteza.wms.logging;

public class WMSLoggingThrottle
{
	private long interval = 1000;
	private long lastLogTime = -1;
	private long suppressedCount = 0;

	public WMSLoggingThrottle()
	{
	}

	public WMSLoggingThrottle(long interval)
	{
		this.interval = interval;
	}

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		if (lastLogTime < 0 || now - lastLogTime >= interval)
		{
			lastLogTime = now;
			suppressedCount = 0;
			return true;
		}
		suppressedCount++;
		return false;
	}

	public synchronized long getSuppressedCount()
	{
		return suppressedCount;
	}
}
