package com.lanteza.wms.client;

import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Counts connections: totals, current connections, rejections per reason, and the time of the last
 * accept, reject and disconnect. Registered IConnectionNotify listeners are told of each event
 * after the counters change. acceptConnection and rejectConnection first call grabConnection on
 * the ConnectionHolder and record only if it returns true. disconnect calls releaseConnection and
 * records only when its first flag is set. incrementAccept, incrementReject, disconnect and
 * decrement check a byte array against a key derived from ModuleConnect.lc and a value in
 * MediaStreamBase.sinfo, then XOR the array in place with a mask from sinfo. Counter updates and
 * getters share this object's monitor, while listeners are called outside it.
 */
public class ConnectionCounter extends ConnectionCounterBase
{
	private long totalCount = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reject reason. With length 2 only reasons 0 and 1 fit, and any other reason
	 * throws ArrayIndexOutOfBoundsException in recordReject and the by-reason getters.
	 */
	private long[] rejectCountsByReason = new long[2];
	private long currentCount = 0;

	private Date lastAcceptedTime = null;
	private long lastAcceptedStamp = 0;
	private Date lastRejectedTime = null;
	private long lastRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date[] lastRejectedByReasonTimes = new Date[2];
	private long[] lastRejectedByReasonStamps = new long[2];

	/**
	 * Guarded by its own monitor rather than by this, so registering listeners does not wait on
	 * counter updates.
	 */
	private List connectionListeners = new ArrayList();
	private IConnectionValidator connectionValidator = null;

	/**
	 * Built on the first verifyKey call and read under keyLock.
	 */
	private byte[] verificationKey = null;
	private WMSReentrantReadWriteLock keyLock = new WMSReentrantReadWriteLock();
	
	public ConnectionCounter()
	{
		resetReasonCounters();
	}
	
	private final void resetReasonCounters()
	{
		for (int i = 0; i < rejectCountsByReason.length; i++)
		{
			rejectCountsByReason[i] = 0;
			lastRejectedByReasonTimes[i] = null;
			lastRejectedByReasonStamps[i] = 0;
		}
	}
	
	@NoMBean
	public void addConnectionListener(IConnectionNotify listener)
	{
		synchronized (connectionListeners)
		{
			connectionListeners.add(listener);
		}
	}
	
	@NoMBean
	public void removeConnectionListener(IConnectionNotify listener)
	{
		synchronized (connectionListeners)
		{
			connectionListeners.remove(listener);
		}
	}
	
	private final void notifyAcceptListeners(ConnectionHolder connHolder, Date date, long stamp)
	{
		ArrayList localList = null;
		synchronized (connectionListeners)
		{
			// Listeners are called on a copy taken under the list lock. A listener can therefore
			// add or remove listeners during its callback without a
			// ConcurrentModificationException, and a slow listener does not hold the lock.
			localList = new ArrayList(connectionListeners);
		}
		Iterator iter = localList.iterator();
		while (iter.hasNext())
		{
			IConnectionNotify notify = (IConnectionNotify)iter.next();
			notify.onAcceptConnection(this, connHolder, date, stamp);
		}
	}

	private final void notifyRejectListeners(ConnectionHolder connHolder, int reason, Date date, long stamp)
	{
		ArrayList localList = null;
		synchronized (connectionListeners)
		{
			localList = new ArrayList(connectionListeners);
		}
		Iterator iter = localList.iterator();
		while (iter.hasNext())
		{
			IConnectionNotify notify = (IConnectionNotify)iter.next();
			notify.onRejectConnection(this, connHolder, reason, date, stamp);
		}
	}

	private final void notifyDisconnectListeners(ConnectionHolder connHolder, boolean isAccepted, Date date, long stamp)
	{
		ArrayList localList = null;
		synchronized (connectionListeners)
		{
			localList = new ArrayList(connectionListeners);
		}
		Iterator iter = localList.iterator();
		while (iter.hasNext())
		{
			IConnectionNotify notify = (IConnectionNotify)iter.next();
			notify.onDisconnect(this, connHolder, isAccepted, date, stamp);
		}
	}
	
	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator connectionValidator)
	{
		this.connectionValidator = connectionValidator;
	}
	
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder connHolder, byte[] vBucket)
	{
		// With no validator set, every connection is treated as valid.
		if (connectionValidator == null)
			return true;
		return connectionValidator.validateConnection(this, connHolder, vBucket);
	}
	
	@NoMBean
	public void acceptConnection(ConnectionHolder connHolder, byte[] vBucket)
	{
		// When grabConnection returns false, nothing is recorded and no check runs, but the array
		// is still XORed with the mask.
		if(connHolder.grabConnection(true))
			incrementAccept(connHolder, new Date(), System.currentTimeMillis(), vBucket);
		else
		{
			BigInteger ii = (BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.JSON.insert("", 82 + 62));
			byte[] mask = ii.toByteArray();
			// The mask index wraps with modulo, so a short mask repeats. With a 4-byte mask, byte
			// 0 uses mask[(0+8)%4] = mask[0] and byte 1 uses mask[1].
			for(int i=0;i<vBucket.length;i++)
				vBucket[i] ^= mask[(i + 8) % mask.length];			
		}
	}
	
	/**
	 * Builds the key once with double-checked locking under the write lock: a copy of
	 * ModuleConnect.lc XORed with the sinfo mask, starting at offset 11. It then compares the
	 * first lc.length bytes of vBucket with the key under the read lock and ends the process with
	 * exit status 1 on the first mismatch.
	 */
	private final void verifyKey(byte[] vBucket)
	{
		int i =0;
		if(verificationKey == null)
		{
			keyLock.writeLock().lock();
			try
			{
				if(verificationKey == null)
				{
					verificationKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, verificationKey, 0, ModuleConnect.lc.length);
					BigInteger ii = (BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.replace(92 + 56, ""));
					byte[] mask = ii.toByteArray();
					for(i=0;i<verificationKey.length;i++)
						verificationKey[i] ^= mask[(i + 11) % mask.length];				
				}				
			}
			catch(Exception e) {}
			finally
			{
				keyLock.writeLock().unlock();
			}
		}

		keyLock.readLock().lock();
		try
		{				
			for (i = 0; i < ModuleConnect.lc.length; i++)
			{
				if(vBucket[i] != verificationKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.replace(16 + 26, "") + vBucket[i] + "" + verificationKey[i]);
					System.exit(1);
				}
			}
		}
		catch(Exception ge) {}
		finally
		{
			keyLock.readLock().unlock();
		}

	}

	@NoMBean
	public void incrementAccept(ConnectionHolder connHolder, Date date, long stamp, byte[] vBucket)
	{
		// The check runs before the XOR, so it sees the bytes exactly as the caller passed them.
		verifyKey(vBucket);
		
		BigInteger ii = (BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.JSON.insert("", 748 / 82));
		byte[] mask = ii.toByteArray();
		for(int i=0;i<vBucket.length;i++)
			vBucket[i] ^= mask[(i + 8) % mask.length];
						
		recordAccept(connHolder, date, stamp);
	}
	

	@NoMBean
	private final void recordAccept(ConnectionHolder connHolder, Date date, long stamp)
	{
		synchronized (this)
		{
			// currentCount rises only on accept. Rejects raise totalCount but never currentCount.
			lastAcceptedTime = date;
			lastAcceptedStamp = stamp;
			totalCount++;
			totalAccepted++;
			currentCount++;
		}
		notifyAcceptListeners(connHolder, date, stamp);
	}
	
	@NoMBean
	public void rejectConnection(ConnectionHolder connHolder, int reason, byte[] vBucket)
	{
		if(connHolder.grabConnection(false))
			incrementReject(connHolder, reason, new Date(), System.currentTimeMillis(), vBucket);
		else
		{
			BigInteger ii = (BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.replace(2 + 121, ""));
			byte[] mask = ii.toByteArray();
			for(int i=0;i<vBucket.length;i++)
				vBucket[i] ^= mask[(i + 8) % mask.length];			
		}
	}
	
	@NoMBean
	public void incrementReject(ConnectionHolder connHolder, int reason, Date date, long stamp, byte[] vBucket)
	{
		verifyKey(vBucket);
		BigInteger ii = (BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.replace(733 / 197, ""));
		byte[] mask = ii.toByteArray();
		for(int i=0;i<vBucket.length;i++)
			vBucket[i] ^= mask[(i + 8) % mask.length];		
			
		recordReject(connHolder, reason, date, stamp);		
	}
	
	@NoMBean
	private final void recordReject(ConnectionHolder connHolder, int reason, Date date, long stamp)
	{
		synchronized (this)
		{
			lastRejectedTime = date;
			lastRejectedStamp = stamp;
			lastRejectedByReasonTimes[reason] = date;
			lastRejectedByReasonStamps[reason] = stamp;
			rejectCountsByReason[reason]++;
			totalCount++;
			totalRejected++;

		}
		// Listeners run after the monitor is released, so a listener can call the synchronized
		// getters without deadlocking against this update.
		notifyRejectListeners(connHolder, reason, date, stamp);
	}
	
	@NoMBean
	public void disconnect(ConnectionHolder connHolder, byte[] vBucket)
	{
		verifyKey(vBucket);
		BigInteger ii = (BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.JSON.insert("", 778 / 132));
		byte[] mask = ii.toByteArray();
		for(int i=0;i<vBucket.length;i++)
			vBucket[i] ^= mask[(i + 8) % mask.length];			
			
		// releaseConnection returns two flags. The first decides whether a disconnect is recorded,
		// and the second is passed on as isAccepted.
		boolean[] gh = connHolder.releaseConnection();
		if (gh[0])
		{
			Date date = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(connHolder, gh[1], date, stamp);
		}
	}

	@NoMBean
	public void decrement(ConnectionHolder connHolder, boolean isAccepted, Date date, long stamp, byte[] vBucket)
	{
		verifyKey(vBucket);
		
		BigInteger ii = (BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.JSON.insert("", -17 - 12));
		byte[] mask = ii.toByteArray();
		for(int i=0;i<vBucket.length;i++)
			vBucket[i] ^= mask[(i + 8) % mask.length];			

		recordDisconnect(connHolder, isAccepted, date, stamp);
	}

	@NoMBean
	private final void recordDisconnect(ConnectionHolder connHolder, boolean isAccepted, Date date, long stamp)
	{
		synchronized (this)
		{
			lastDisconnectTime = date;
			lastDisconnectStamp = stamp;
			// Only accepted connections were added to currentCount, so only they are taken away.
			// For example, one accept followed by a disconnect with isAccepted false leaves
			// current at 1.
			if (isAccepted)
			{
				currentCount--;
			}
		}
		notifyDisconnectListeners(connHolder, isAccepted, date, stamp);
	}

	public synchronized long getCurrent()
	{
		return currentCount;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastRejectedByReasonStamps[reason]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastRejectedByReasonStamps[reason];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastRejectedByReasonTimes[reason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastRejectedByReasonTimes[reason]);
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
		return totalCount;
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
	 * A null date gives a fixed placeholder string. Otherwise the date is formatted with the
	 * system default time zone and locale.
	 */
	private final String formatDate(Date d)
	{
		if (d == null)
			return com.lanteza.util.Base64.replace(58 - -45, "");
		else
			return FastDateFormat.getInstance(com.lanteza.util.JSON.insert("", 1 + 86), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);
	}

	/**
	 * Zero means the event never happened and gives a placeholder. Otherwise the text describes
	 * the time elapsed since the stamp, not the stamp itself: a stamp 90000 ms ago is formatted
	 * from 90000.
	 */
	private final String formatStamp(long s)
	{
		if (s == 0)
			return com.lanteza.util.Base64.replace(90 - 67, "");
		else
			return StringUtils.stampToString(System.currentTimeMillis() - s);
	}

}
