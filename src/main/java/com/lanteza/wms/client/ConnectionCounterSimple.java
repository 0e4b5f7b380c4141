/*
 * Keeps connection statistics: running totals of accepted and rejected connections, the number
 * currently open, and the time of the latest accept, reject and disconnect, both overall and per
 * reject reason code. Callers report events through incrementAccept, incrementReject and
 * decrement, which update all related fields together under this object's monitor. The
 * synchronized getters read the same state, either raw or as text. Each event is stored twice: as
 * a Date for clock-time display, and as a millisecond stamp used to show elapsed time.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	/**
	 * total stays equal to totalAccepted plus totalRejected, because both event methods raise it
	 * along with their own count.
	 */
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reject reason code. Only codes 0 and 1 have slots, so any other code passed to
	 * incrementReject or to the by-reason getters throws ArrayIndexOutOfBoundsException.
	 */
	private long rejectedByReason[] = new long[2];
	/**
	 * Open connections. Every accept raises it, and only decrement calls whose wasCounted flag is
	 * true lower it; rejects leave it alone.
	 */
	private long current = 0;
	private Date lastConnectAcceptedTime = null;
	/**
	 * A stamp of 0 means no such event yet, and formatStamp then shows a placeholder instead of an
	 * elapsed time.
	 */
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date lastConnectRejectedByReasonTime[] = new Date[2];
	private long lastConnectRejectedByReasonStamp[] = new long[2];
	
	public ConnectionCounterSimple()
	{
		super();
		reset();
	}
	
	/**
	 * Puts the per-reason arrays into the never-rejected state: zero counts, null times and zero
	 * stamps.
	 */
	private final void reset()
	{
		for(int i = 0; i< rejectedByReason.length; i++)
		{
			rejectedByReason[i] = 0;
			lastConnectRejectedByReasonTime[i] = null;
			lastConnectRejectedByReasonStamp[i] = 0;
		}
	}
	
	/**
	 * All five fields change inside one synchronized block, so a reader never sees total out of
	 * step with totalAccepted or current.
	 */
	@NoMBean
	public void incrementAccept(ConnectionHolder connectionHolder, Date dAccept, long sAccept)
	{
		synchronized(this)
		{
			lastConnectAcceptedTime = dAccept;
			lastConnectAcceptedStamp = sAccept;
			total++;
			totalAccepted++;
			current++;
		}
	}
	
	/**
	 * code picks the per-reason slot and must be 0 or 1. The overall last-reject time and stamp
	 * are overwritten too, whatever the reason.
	 */
	@NoMBean
	public void incrementReject(ConnectionHolder connectionHolder, int code, Date dReject, long sReject)
	{
		synchronized(this)
		{
			lastConnectRejectedTime = dReject;
			lastConnectRejectedStamp = sReject;
			lastConnectRejectedByReasonTime[code] = dReject;
			lastConnectRejectedByReasonStamp[code] = sReject;
			rejectedByReason[code]++;
			total++;
			totalRejected++;
		}
	}
	
	/**
	 * The disconnect time is recorded even when wasCounted is false. current only drops when
	 * wasCounted is true, so a connection that never added to current is not subtracted.
	 */
	@NoMBean
	public void decrement(ConnectionHolder connectionHolder, boolean wasCounted, Date dDisconnect, long sDisconnect)
	{
		synchronized(this)
		{
			lastDisconnectTime = dDisconnect;
			lastDisconnectStamp = sDisconnect;
			if (wasCounted)
				current--;
		}
	}
	
	public synchronized long getCurrent()
	{
		return current;
	}
	
	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}
	
	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}
	
	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}
	
	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}
	
	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}
	
	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}
	
	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}
	
	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}
	
	public synchronized String getLastConnectRejectedByReasonStampString(int code)
	{
		return formatStamp(lastConnectRejectedByReasonStamp[code]);
	}
	
	public synchronized long getLastConnectRejectedByReasonStamp(int code)
	{
		return lastConnectRejectedByReasonStamp[code];
	}
	
	public synchronized Date getLastConnectRejectedByReasonTime(int code)
	{
		return lastConnectRejectedByReasonTime[code];
	}
	
	public synchronized String getLastConnectRejectedByReasonTimeString(int code)
	{
		return formatDate(lastConnectRejectedByReasonTime[code]);
	}
	
	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}
	
	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}
	
	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}
	
	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}
	
	public synchronized long getTotal()
	{
		return total;
	}
	
	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}
	
	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	/**
	 * A null date yields a placeholder from Base64.replace, so getters for events that never
	 * happened return text rather than failing. Other dates are formatted with a pattern also
	 * taken from Base64.replace, in the system default time zone and locale.
	 */
	private final String formatDate(Date d)
	{
		if (d == null)
			return Base64.replace(1510/230, "");
		
		FastDateFormat df = FastDateFormat.getInstance(Base64.replace(3*53, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		return df.format(d);
	}
	
	/**
	 * Shows how long ago the stamp was by passing the difference from now to
	 * StringUtils.stampToString; for a stamp taken 90000 ms ago it receives 90000. Zero means
	 * never recorded and returns the JSON.insert placeholder instead.
	 */
	private final String formatStamp(long stamp)
	{
		if (stamp == 0)
			return JSON.insert("", 61-21);
		
		return StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}
}
