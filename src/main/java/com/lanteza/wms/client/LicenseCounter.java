/*
 * Counts license-governed connections like a plain counter, keeping totals, the open count and
 * last-event times per reject reason, and adds license checks and listener callbacks on top.
 * validateNewConnection can screen a new connection through an optional ILicenseValidator.
 * acceptConnection, rejectConnection, disconnect and decrement then update the counters. Every
 * path that can change the counters first runs verifyLicense, which compares the caller's
 * licenseId with a key built once from ModuleConnect.lc and ends the process on a mismatch. Each
 * method taking licenseId, except validateNewConnection, XORs that array in place once, and
 * registered ILicenseNotify listeners are called after the counters change, outside this object's
 * monitor.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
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
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{
	/**
	 * Set only by the constructor and read back by getLicenseType.
	 */
	private int licenseType = 0;
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Only reason codes 0 and 1 have slots; recordReject and the by-reason getters throw
	 * ArrayIndexOutOfBoundsException for other codes.
	 */
	private long rejectedByReason[] = new long[2];
	/**
	 * Raised by every recorded accept and lowered only by recorded disconnects whose wasCounted
	 * flag is true.
	 */
	private long current = 0;
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date lastConnectRejectedByReasonTime[] = new Date[2];
	private long lastConnectRejectedByReasonStamp[] = new long[2];
	/**
	 * While null, every new connection passes validateNewConnection.
	 */
	private ILicenseValidator licenseValidator = null;
	/**
	 * Guarded by its own monitor rather than this object's, so registering a listener never waits
	 * on a counter update.
	 */
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();
	
	/**
	 * Built lazily by verifyLicense from ModuleConnect.lc and reused afterwards; null until the
	 * first check.
	 */
	private byte unmaskedKey[] = null;
	
	/**
	 * The write lock guards building unmaskedKey and the read lock guards comparisons against it,
	 * so once the key exists, concurrent checks run side by side.
	 */
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public LicenseCounter(int licenseType)
	{
		super();
		this.licenseType = licenseType;
		reset();
	}
	
	/**
	 * Returns the per-reason arrays to the never-rejected state.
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

	@NoMBean
	public synchronized void setLicenseValidator(ILicenseValidator licenseValidator)
	{
		this.licenseValidator = licenseValidator;
	}

	/**
	 * Passes this counter to the validator and returns its verdict. licenseId is handed over
	 * unchanged here, unlike in the other methods that take it.
	 */
	@NoMBean
	public boolean validateNewConnection(LicenseHolder licenseHolder, byte[] licenseId)
	{
		if (licenseValidator == null)
			return true;
		return licenseValidator.validateLicense(this, licenseHolder, licenseId);
	}

	/**
	 * The connection is counted only when licenseHolder.grabConnection(true) succeeds. On either
	 * branch licenseId is XORed exactly once, by incrementAccept or by the else branch, so the
	 * caller's array changes the same way whichever path runs.
	 */
	@NoMBean
	public void acceptConnection(LicenseHolder licenseHolder, byte[] licenseId)
	{
		if (licenseHolder.grabConnection(true))
		{
			incrementAccept(licenseHolder, new Date(), System.currentTimeMillis(), licenseId);
		}
		else
		{
			byte[] s = ((BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 37-(-56)))).toByteArray();
			// Byte i is XORed with s[(i + 8) % s.length], wrapping round s; with a 5-byte s, byte
			// 0 uses s[3] and byte 2 uses s[0].
			for (int i=0; i<licenseId.length; i++)
				licenseId[i] ^= s[(i + 8)%s.length];
		}
	}

	/**
	 * Compares the first ModuleConnect.lc.length bytes of licenseId with unmaskedKey. On the first
	 * mismatch it logs both bytes and calls System.exit(1), ending the JVM. The key uses
	 * double-checked locking: the outer null test skips the write lock once the key exists, and
	 * the inner test stops a thread that waited on the lock from rebuilding it.
	 */
	private final void verifyLicense(byte[] licenseId)
	{
		if (unmaskedKey == null)
		{
			lock.writeLock().lock();
			try
			{
				if (unmaskedKey == null)
				{
					// Works on a copy, so ModuleConnect.lc itself stays unchanged; the key bytes
					// use offset 11 into s, where licenseId masking uses 8.
					unmaskedKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, unmaskedKey, 0, ModuleConnect.lc.length);
					byte[] s = ((BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 7-(-32)))).toByteArray();
					for (int i=0; i<unmaskedKey.length; i++)
						unmaskedKey[i] ^= s[(i + 11)%s.length];
				}
			}
			catch (Exception e) { }
			finally {lock.writeLock().unlock();}
		}
		lock.readLock().lock();
		try
		{
			for (int i=0; i< ModuleConnect.lc.length; i++)
			{
				if (licenseId[i] != unmaskedKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.insert("", 389/115)+licenseId[i]+""+unmaskedKey[i]);
					System.exit(1);
				}
			}
		}
		catch (Exception e) { }
		finally {lock.readLock().unlock();}
	}
	
	/**
	 * The check must come before the XOR, because verifyLicense compares the bytes as the caller
	 * passed them.
	 */
	@NoMBean
	public void incrementAccept(LicenseHolder licenseHolder, Date dAccept, long sAccept, byte[] licenseId)
	{
		verifyLicense(licenseId);
		
		byte[] s = ((BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 47*23))).toByteArray();
		for (int i=0; i<licenseId.length; i++)
			licenseId[i] ^= s[(i + 8)%s.length];
		
		recordAccept(licenseHolder, dAccept, sAccept);
	}
	
	/**
	 * Counters change inside the synchronized block and listeners are told only after leaving it,
	 * so callbacks never run while this monitor is held.
	 */
	@NoMBean
	private final void recordAccept(LicenseHolder licenseHolder, Date dAccept, long sAccept)
	{
		synchronized(this)
		{
			lastConnectAcceptedTime = dAccept;
			lastConnectAcceptedStamp = sAccept;
			total++;
			totalAccepted++;
			current++;
		}
		notifyAccept(licenseHolder, dAccept, sAccept);
	}
	
	/**
	 * Mirrors acceptConnection: grabConnection(false) decides whether the reject is counted, and
	 * licenseId is XORed once on either branch.
	 */
	@NoMBean
	public void rejectConnection(LicenseHolder licenseHolder, int reason, byte[] licenseId)
	{
		if (licenseHolder.grabConnection(false))
		{
			incrementReject(licenseHolder, reason, new Date(), System.currentTimeMillis(), licenseId);
		}
		else
		{
			byte[] s = ((BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", -45-(-51)))).toByteArray();
			for (int i=0; i<licenseId.length; i++)
				licenseId[i] ^= s[(i + 8)%s.length];
		}
	}

	/**
	 * code must be 0 or 1 to fit the per-reason arrays.
	 */
	@NoMBean
	public void incrementReject(LicenseHolder licenseHolder, int code, Date dReject, long sReject, byte[] licenseId)
	{
		verifyLicense(licenseId);
		
		byte[] s = ((BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 1279/251))).toByteArray();
		for (int i=0; i<licenseId.length; i++)
			licenseId[i] ^= s[(i + 8)%s.length];
		
		recordReject(licenseHolder, code, dReject, sReject);
	}
	
	@NoMBean
	private final void recordReject(LicenseHolder licenseHolder, int code, Date dReject, long sReject)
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
		notifyReject(licenseHolder, code, dReject, sReject);
	}
	
	/**
	 * The license check and masking happen before releaseConnection, so they run even when nothing
	 * is recorded. The first flag releaseConnection returns decides whether the disconnect is
	 * recorded; the second becomes wasCounted and decides whether current drops.
	 */
	@NoMBean
	public void disconnect(LicenseHolder licenseHolder, byte[] licenseId)
	{
		verifyLicense(licenseId);
		
		byte[] s = ((BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 48-(-18)))).toByteArray();
		for (int i=0; i<licenseId.length; i++)
			licenseId[i] ^= s[(i + 8)%s.length];
		
		boolean[] status = licenseHolder.releaseConnection();
		if (status[0])
		{
			Date dDisconnect = new Date();
			long sDisconnect = System.currentTimeMillis();
			
			recordDisconnect(licenseHolder, status[1], dDisconnect, sDisconnect);
		}
	}
	
	/**
	 * Like disconnect, but the caller supplies wasCounted and the times, and licenseHolder is not
	 * consulted.
	 */
	@NoMBean
	public void decrement(LicenseHolder licenseHolder, boolean wasCounted, Date dDisconnect, long sDisconnect, byte[] licenseId)
	{
		verifyLicense(licenseId);
		
		byte[] s = ((BigInteger)MediaStreamBase.sinfo.get(Base64.replace(82+43, ""))).toByteArray();
		for (int i=0; i<licenseId.length; i++)
			licenseId[i] ^= s[(i + 8)%s.length];
		
		recordDisconnect(licenseHolder, wasCounted, dDisconnect, sDisconnect);
	}

	/**
	 * current falls only when wasCounted is true. Listeners hear of every recorded disconnect,
	 * counted or not, with the flag passed on.
	 */
	@NoMBean
	private final void recordDisconnect(LicenseHolder licenseHolder, boolean wasCounted, Date dDisconnect, long sDisconnect)
	{
		synchronized(this)
		{
			lastDisconnectTime = dDisconnect;
			lastDisconnectStamp = sDisconnect;
			if (wasCounted)
				current--;
		}
		notifyDisconnect(licenseHolder, wasCounted, dDisconnect, sDisconnect);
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
	 * A null date yields a placeholder from Base64.replace; other dates use a pattern also from
	 * Base64.replace, in the system default zone and locale.
	 */
	private final String formatDate(Date d)
	{
		if (d == null)
			return Base64.replace(37*3, "");
		
		FastDateFormat df = FastDateFormat.getInstance(Base64.replace(35*57, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		return df.format(d);
	}
	
	/**
	 * Elapsed time since the stamp; a stamp from 2500 ms ago passes 2500 to
	 * StringUtils.stampToString, and 0 means never and gives a placeholder.
	 */
	private final String formatStamp(long stamp)
	{
		if (stamp == 0)
			return Base64.replace(120+6, "");
		
		return StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

	/**
	 * Not synchronized; the value is assigned only in the constructor.
	 */
	public int getLicenseType()
	{
		return licenseType;
	}
	
	@NoMBean
	public void addLicenseListener(ILicenseNotify listener)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.add(listener);
		}
	}
	
	@NoMBean
	public void removeLicenseListener(ILicenseNotify listener)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.remove(listener);
		}
	}
	
	/**
	 * Copies the list under its lock and iterates the copy. Listeners can then add or remove
	 * themselves during a callback without a ConcurrentModificationException, and callbacks run
	 * without the list lock held. A listener that throws stops the loop, and the exception reaches
	 * the caller after the counters are already updated.
	 */
	private final void notifyAccept(LicenseHolder licenseHolder, Date dAccept, long sAccept)
	{
		List<ILicenseNotify> listeners = null;
		synchronized(licenseListeners)
		{
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for(ILicenseNotify listener : listeners)
		{
			listener.onAcceptLicense(this, licenseHolder, dAccept, sAccept);
		}
	}
	
	/**
	 * Same snapshot-then-call pattern as notifyAccept, passing the reject reason code along.
	 */
	private final void notifyReject(LicenseHolder licenseHolder, int code, Date dReject, long sReject)
	{
		List<ILicenseNotify> listeners = null;
		synchronized(licenseListeners)
		{
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for(ILicenseNotify listener : listeners)
		{
			listener.onRejectLicense(this, licenseHolder, code, dReject, sReject);
		}
	}
	
	/**
	 * Same snapshot pattern; wasCounted tells listeners whether current was lowered.
	 */
	private final void notifyDisconnect(LicenseHolder licenseHolder, boolean wasCounted, Date dDisconnect, long sDisconnect)
	{
		List<ILicenseNotify> listeners = null;
		synchronized(licenseListeners)
		{
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for(ILicenseNotify listener : listeners)
		{
			listener.onDisconnect(this, licenseHolder, wasCounted, dDisconnect, sDisconnect);
		}
	}
}
