/*
 * Manages the named instances of one application on a virtual host: it creates them on first
 * lookup, shuts them down on request or when the watchdog finds them idle, and totals their I/O
 * and connection statistics. The instance map is guarded by the host's application read/write
 * lock. Snapshots and lookups take the read lock, and anything that adds or removes entries takes
 * the write lock. Each new instance gets listener objects that forward its connection and license
 * events to application-level counters. Instance create and destroy listeners are called from a
 * copy of the listener set, taken under that set's monitor.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	private String name = "";
	/**
	 * Keyed by the name after ApplicationInstance.fixName. Guarded by the host's application lock,
	 * not by its own monitor, so every access must hold that lock.
	 */
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();

	/**
	 * Owner of the application lock that guards appInstances; also supplies the home path and the
	 * validators that the inner classes delegate to.
	 */
	private IVHost vHost = null;
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Guarded by synchronizing on the set itself. Being a set, adding the same listener twice
	 * registers it once.
	 */
	private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();

	/**
	 * Running totals that each instance's counters are folded into. lastIoPerformanceTotal keeps
	 * the snapshot taken by the previous addIOPerformance(iop) call and is null until that first
	 * call.
	 */
	private IOPerformanceCounter ioPerformanceTotal = new IOPerformanceCounter();
	/**
	 * One counter per connection type, indexed 0 to 7; any per-type method given an index outside
	 * that range throws ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[8];
	private IOPerformanceCounter lastIoPerformanceTotal=null;
	private IOPerformanceCounter[] lastIoPerformanceByType = new IOPerformanceCounter[8];
	
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One counter per license type, indexed 0 to 19. The constructor ties each one to
	 * licenseValidator.
	 */
	private LicenseCounter[] licenseCounters =  new LicenseCounter[20];
	/**
	 * Created in a field initializer with this; the validator only stores the reference, so it
	 * does not matter that the constructor body has not run yet.
	 */
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	private ConnectionCounterSimple[] connectionCountersByType = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	/**
	 * Source of the start date and running time reported by getDateStarted, getTimeRunning and
	 * updateLoggingDuration.
	 */
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	
	public Application(String name, IVHost vHost)
	{
		this.name = name;
		this.vHost = vHost;
		
		// One loop fills both 8-element arrays, which relies on ioPerformanceByType and
		// connectionCountersByType having the same length. Entries of lastIoPerformanceByType stay
		// null until the first per-type addIOPerformance.
		for(int c=0;c<ioPerformanceByType.length;c++)
		{
			ioPerformanceByType[c] = new IOPerformanceCounter();
			connectionCountersByType[c] = new ConnectionCounterSimple();
		}
		
		for(int c=0;c<licenseCounters.length;c++)
		{
		    licenseCounters[c] = new LicenseCounter(c);
		    licenseCounters[c].setLicenseValidator(licenseValidator);
		}
	}

	/**
	 * Returns the array held by the nested holder itself, not a copy.
	 */
	public static byte[] getX() {
		return SecretKeyHolder.key;
	}
	
	public void shutdown(boolean deferred)
	{
		// The keys are copied first because shutdownInstance removes entries from appInstances;
		// removing while iterating the live key set would throw ConcurrentModificationException.
		List<String> sl = new ArrayList<String>();

		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		// getAppInstance and shutdownInstance lock the same write lock again while it is held
		// here, which relies on the host lock letting the owning thread reacquire it.
		applicationLock.writeLock().lock();
		try
		{
			for (String key : appInstances.keySet())
				sl.add(new String(key));

			for (String key2 : sl)
			{
				IApplicationInstance appInstance = getAppInstance(key2);
				// Clearing the logging context before and after each instance keeps one instance's
				// context out of the next one's log lines.
				VHostUtils.clearLoggingContext();

				if (appInstance != null)
					shutdownInstance(appInstance, deferred);
				VHostUtils.clearLoggingContext();
			}

			sl.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.replace(104+81, "") + e.toString());        	
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}	
	}
	
	public void shutdownAppInstance(String instanceName)
	{
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			// The name is normalized so it matches the keys stored by getAppInstance. A plain map
			// get is used, so an unknown name does nothing instead of creating an instance.
			instanceName = ApplicationInstance.fixName(instanceName);
			ApplicationInstance appInstance = (ApplicationInstance)appInstances.get(instanceName);
			if (appInstance != null)
			{
				// Unlike shutdown, this disconnects every client first and never defers the
				// instance shutdown.
				appInstance.disconnectAllClients();
				shutdownInstance(appInstance, false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", 55*27) + e.toString());        	
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}	
	}
	
	/**
	 * Returns 0 if reading the map throws.
	 */
	public int getInstanceCount()
	{
		int c = 0;
		
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			c = appInstances.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", 114+93) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}	

		return c;
	}
	
	/**
	 * Returns a new list, so the caller may change it, and later changes to the map do not show in
	 * it.
	 */
	public List<String> getAppInstanceNames()
	{
		List<String> s = new ArrayList<String>();
		
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			s.addAll(appInstances.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.replace(112+66, "") + e.toString());        	
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		return s;
	}
	
	/**
	 * Takes the instance object rather than a name; shutdownInstance removes it by the name the
	 * instance reports.
	 */
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		shutdownInstance(appInstance, false);
	}
	
	/**
	 * Takes the write lock even when the caller already holds it. The steps run in this order: the
	 * instance's I/O is folded into the application totals, the instance is shut down, destroy
	 * listeners are notified, and only then is the entry removed. Listeners therefore still find
	 * it in the map, and its traffic stays counted after it is gone.
	 */
	private final void shutdownInstance(IApplicationInstance appInstance, boolean deferred)
	{
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			String instanceName = appInstance.getName();

			((ApplicationInstance)appInstance).addIOPerformance(ioPerformanceTotal);

			WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + instanceName, null, Base64.replace(20+51, ""), "", 200, instanceName);

			appInstance.shutdown(deferred, true);
			
			notifyApplicationInstanceDestroy(appInstance);
			appInstances.remove(instanceName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.replace(462/104, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}
	
	/**
	 * Names are copied under the read lock. Each instance is then checked under its own write-lock
	 * acquisition, so other threads can get the lock between instances. The lock order is the
	 * application write lock first, then the instance's clients lock.
	 */
	public void doWatchdog()
	{
		List<String> sl = new ArrayList<String>();
		
		long t = System.currentTimeMillis();

		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
	    applicationLock.readLock().lock();
		try
		{
			sl.addAll(appInstances.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", 5*61) + e.toString());        	
		}
		finally
	    {
			applicationLock.readLock().unlock();
	    }

      for (Iterator<String> iterator = sl.iterator(); iterator.hasNext(); )
      {
        String appInstanceName = iterator.next();
	
		boolean closeApplication = false;
		IApplicationInstance appInstance = null;
		VHostUtils.clearLoggingContext();
		
		applicationLock.writeLock().lock();
		try
		{
				// The instance may have been removed since the snapshot, so a null result is
				// skipped.
				appInstance = appInstances.get(appInstanceName);
				if (appInstance != null)
				{
					WMSReadWriteLock clientsLockObj = appInstance.getClientsLockObj();
					
					int cc = 0;
					int dcc = 0;
					long cccc = 0;
					long ect = 0;
					long ts = 0;
					
					long mediaCasterStreamLoadCount = 0;
					long rtpSessionCount = 0;
					long htpSessionCount = 0;
					
					long publisherCount = 0;
					
					long inactivityServerTimeout = 0;
					long inactivityApplicationTimeout = 0;				

					long idleTime = 0;
					
					// Holding the clients write lock keeps the client counts and the removal time
					// consistent with each other while the idle decision is made.
					clientsLockObj.writeLock().lock();
					try
					{
						cc = appInstance.getClientCount();
						dcc = appInstance.getClientCountTotal();
						cccc = ((ApplicationInstance)appInstance).getClientRemoveTime();
						
						mediaCasterStreamLoadCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
						rtpSessionCount = appInstance.getRTPSessionCount();
						htpSessionCount = appInstance.getHTTPStreamerSessionCount();
						
						publisherCount = appInstance.getPublisherCount();
						// inactivityApplicationTimeout receives the instance's last touch time,
						// and inactivityServerTimeout receives its touch timeout; the test below
						// uses them in those meanings.
						inactivityApplicationTimeout = appInstance.getLastTouchTime();
						inactivityServerTimeout = appInstance.getApplicationInstanceTouchTimeout();
						
						// Idle time is measured from the time recorded by getClientRemoveTime, not
						// from the start of the instance.
						idleTime = t - cccc;
						
						ect = appInstance.getApplicationTimeout();
						
						if (appInstance.isDebugAppTimeout())
							WMSLoggerFactory.getLogger(Application.class).info(Base64.replace(28+28, "") + appInstance.getContextStr() + JSON.insert("", -7-49) + Base64.replace(1353/224, "") + cc + JSON.insert("", 525/90) + mediaCasterStreamLoadCount + JSON.insert("", 54+64) + rtpSessionCount + JSON.insert("", 1076/196) + htpSessionCount + JSON.insert("", 63*3) + publisherCount + JSON.insert("", 11+42) + dcc + Base64.replace(-22-16, "") + ect + Base64.replace(74+65, "") + cccc + Base64.replace(896/148, "") + idleTime + JSON.insert("", 1265/236) + ect + Base64.replace(20-(-58), "") + inactivityApplicationTimeout + Base64.replace(37+65, "") + (t-inactivityApplicationTimeout) + Base64.replace(9*39, "") + inactivityServerTimeout + JSON.insert("", 25*31));
						
						// An instance is a shutdown candidate only if it has no clients, media
						// caster streams, RTP sessions, HTTP streamer sessions or publishers, has
						// had at least one client in total, and has a positive timeout and a
						// recorded removal time. So an instance that never had a client is never
						// closed here.
						if (cc == 0 && mediaCasterStreamLoadCount == 0 && rtpSessionCount == 0 && htpSessionCount == 0 && publisherCount == 0 && dcc > 0 && ect > 0 && cccc > 0)
						{
							idleTime = t - cccc;
							// Example with t = 100000, ect = 60000 and cccc = 10000: idleTime is
							// 90000, which is more than 60000. A negative last touch time then
							// closes it at once. With a touch 30000 ms ago and a touch timeout of
							// 20000 it also closes, but with a touch timeout of 40000 it stays.
							if (idleTime > ect && (inactivityApplicationTimeout < 0L || ((t - inactivityApplicationTimeout) > inactivityServerTimeout)))
							{
								// This re-enters the application write lock. closeApplication
								// keeps the per-instance watchdog below from running on an
								// instance that was just shut down.
								shutdownInstance(appInstance, false);
								closeApplication = true;
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(Base64.replace(10-30, "") + e.toString());        	
					}
					finally
					{
						clientsLockObj.writeLock().unlock();
					}

				}
			}
			catch(Exception e)
			{				
				WMSLoggerFactory.getLogger(Application.class).error(Base64.replace(9*41, "") + e.toString());        					
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}

			// The instance's own watchdog runs after both locks are released, so it cannot block
			// other threads' lookups.
			if ((appInstance != null) && (!closeApplication))
				((ApplicationInstance)appInstance).doWatchdog();

			VHostUtils.clearLoggingContext();
		}
	}
	
	public String getApplicationPath()
	{
		// mkdir creates only the last path element, and its result is not checked, so the path is
		// returned whether or not the directory could be made.
		String filePath = vHost.getHomePath() + Base64.replace(61*31, "") + name;
		try
		{
			File file = new File(filePath);
			if (!file.exists())
				file.mkdir();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", 111-61) + e.toString());        	
		}
		return filePath;
	}
	
	public String getConfigPath()
	{
		// Builds a per-application config path under the host home. If that file is missing, a
		// host-level path is returned instead, and whether that one exists is not checked.
		String configPath = vHost.getHomePath() + JSON.insert("", -49-(-12)) + name + JSON.insert("", 41*23);
		File xmlFile = new File(configPath);
		if (!xmlFile.exists())
			configPath = vHost.getHomePath() + JSON.insert("", 13*3);
		return configPath;
	}
	
	/**
	 * Unlike getAppInstance, this does not pass the name through fixName, so callers must pass the
	 * normalized form. It never creates an instance.
	 */
	public boolean isAppInstanceLoaded(String appInstanceName)
	{
		boolean result = false;
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			result = appInstances.containsKey(appInstanceName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.replace(328/75, "") + e.toString());        	
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		return result;
	}
	
	/**
	 * Get-or-create under the write lock, so two threads asking for the same missing name create
	 * only one instance.
	 */
	public IApplicationInstance getAppInstance(String appInstanceName)
	{
		appInstanceName = ApplicationInstance.fixName(appInstanceName);

		IApplicationInstance appInstance = null;
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance = appInstances.get(appInstanceName);
			if (appInstance == null)
			{
				appInstance = new ApplicationInstance(appInstanceName, this);
				// The instance is put in the map before init, so any lookup of this name made
				// during init or onAppStart finds the same object instead of creating another.
				appInstances.put(appInstanceName, appInstance);

				WMSLoggerFactory.initContextLogging(appInstance);
				
				// Listeners are attached before init, so connection and license events raised
				// during startup already reach the application counters.
				ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
				appInstance.getConnectionCounter().addConnectionListener(connectionNotifier);
				
			    // One separate LicenseNotifier is added to each of the instance's license
			    // counters, for types 0 to 19.
			    for(int c=0;c<licenseCounters.length;c++)
			    {
		    		LicenseNotifier licenseNotifier = new LicenseNotifier(this);
			        ((ApplicationInstance)appInstance).getLicenseCounter(c).addLicenseListener(licenseNotifier);
			    }
				

				((ApplicationInstance)appInstance).init();
				
				// Start-up order: init, then the module onAppStart hook, then create listeners,
				// then notifyModuleLoadAll.
				appInstance.getModFunctions().onAppStart(appInstance);
				
				notifyApplicationInstanceCreate(appInstance);

				((ApplicationInstance)appInstance).notifyModuleLoadAll();

				WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + appInstanceName, null, Base64.replace(41*13, ""), "", 200, appInstanceName);
			}
		}
		catch(Exception e)
		{				
			WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", 59*15) + e.toString());        	
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return appInstance;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Uses the same monitor as the notify methods' copy step, so adding a listener never overlaps
	 * a copy.
	 */
	public void addApplicationInstanceListener(IApplicationInstanceNotify notify)
	{
		synchronized(instanceListeners)
		{
			this.instanceListeners.add(notify);
		}
	}
	
	public void removeApplicationInstanceListener(IApplicationInstanceNotify notify)
	{
		synchronized(instanceListeners)
		{
			this.instanceListeners.remove(notify);
		}
	}
	
	/**
	 * Listeners are called from a copy made under the monitor, so a callback may add or remove
	 * listeners without a ConcurrentModificationException, and the monitor is not held during
	 * callbacks. An exception from one listener stops the ones after it.
	 */
	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		Object notify = null;
		
		ArrayList<IApplicationInstanceNotify> instanceListenersCopy=null;
		synchronized(instanceListeners)
		{
			instanceListenersCopy = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}
		
		Iterator<IApplicationInstanceNotify> iter = instanceListenersCopy.iterator();
		while(iter.hasNext())
		{
			notify = iter.next();
			((IApplicationInstanceNotify)notify).onApplicationInstanceCreate(appInstance);
		}		
	}
	
	/**
	 * Same copy-then-call pattern as notifyApplicationInstanceCreate. It is called from
	 * shutdownInstance while the application write lock is held.
	 */
	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		Object notify = null;
		ArrayList<IApplicationInstanceNotify> instanceListenersCopy=null;
		synchronized(instanceListeners)
		{
			instanceListenersCopy = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}
		
		Iterator<IApplicationInstanceNotify> iter = instanceListenersCopy.iterator();
		while(iter.hasNext())
		{
			notify = iter.next();
			((IApplicationInstanceNotify)notify).onApplicationInstanceDestroy(appInstance);
		}		
	}

	/**
	 * Instances are copied under the read lock and then folded into ioPerformanceTotal outside it,
	 * so slow counter updates do not hold up lookups.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<ApplicationInstance> instanceList = null;

		boolean debug = false;
		
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			instanceList = new ArrayList<ApplicationInstance>((java.util.Collection)appInstances.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", 95+106) + e.toString());        	
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		

    	if (instanceList != null)
    	{
    		if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.insert("", 35+28) + instanceList.size());
    		for(int c=0;c<instanceList.size();c++)
    		{
    			ApplicationInstance appInstance = instanceList.get(c);
    			
    			if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.replace(63*29, "") + appInstance.getName());
    			
    			appInstance.addIOPerformance(ioPerformanceTotal);
    		}
    	}
    	
		return ioPerformanceTotal;
    }	

	/**
	 * connType must be 0 to 7. Each instance's counter of that type is folded into the matching
	 * application counter.
	 */
	public IOPerformanceCounter updateIOPerformance(int connType)
	{
		List<ApplicationInstance> instanceList = null;
		
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			instanceList = new ArrayList<ApplicationInstance>((java.util.Collection)appInstances.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", -9-28) + e.toString());        	
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		

    	if (instanceList != null)
    	{
    		for(int c=0;c<instanceList.size();c++)
    		{
    			ApplicationInstance appInstance = instanceList.get(c);
    			appInstance.addIOPerformance(connType, ioPerformanceByType[connType]);
    		}
    	}
    	
		return ioPerformanceByType[connType];
    }	

	/**
	 * Refreshes the totals, clones them, and passes the clone and the previous snapshot to
	 * iop.addDifference, then keeps the clone for the next call. On the first call the previous
	 * snapshot is null.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter iop)
	{
		updateIOPerformance();
		
		IOPerformanceCounter ioPerformanceSnapshot = ioPerformanceTotal.clone();
		iop.addDifference(ioPerformanceSnapshot, lastIoPerformanceTotal);

		lastIoPerformanceTotal = ioPerformanceSnapshot;
		return ioPerformanceTotal;
	}

	/**
	 * Same refresh-snapshot-compare cycle as the total version, with a separate previous snapshot
	 * for each connection type.
	 */
	public IOPerformanceCounter addIOPerformance(int connType, IOPerformanceCounter iop)
	{
		updateIOPerformance(connType);

		IOPerformanceCounter ioPerformanceSnapshot = ioPerformanceByType[connType].clone();
		iop.addDifference(ioPerformanceSnapshot, lastIoPerformanceByType[connType]);
		
		lastIoPerformanceByType[connType] = ioPerformanceSnapshot;
		return ioPerformanceByType[connType];
	}
	
	/**
	 * This and the byte and rate getters read ioPerformanceTotal as last updated and do not
	 * refresh it first.
	 */
	public long getMessagesInCount()
	{
		return ioPerformanceTotal.getMessagesInCount();
	}
	
	public long getMessagesInCountRate()
	{
		return ioPerformanceTotal.getMessagesInCountRate();		
	}
	
	public long getMessagesOutCount()
	{
		return ioPerformanceTotal.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformanceTotal.getMessagesOutCountRate();		
	}

	public long getMessagesInBytes()
	{
		return ioPerformanceTotal.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformanceTotal.getMessagesInBytesRate();		
	}
	
	public long getMessagesOutBytes()
	{
		return ioPerformanceTotal.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformanceTotal.getMessagesOutBytesRate();		
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * connType indexes the 8-element array, so values outside 0 to 7 throw.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connType)
	{
		return connectionCountersByType[connType];
	}
	
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;

	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}
	
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
	
	/**
	 * Divides by 1000.0, so a reading of 90500 is stored as 90.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(841/245, ""), new Double((elapsedTimer.getTime() / 1000.0)));
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceTotal;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int connType)
	{
		return ioPerformanceByType[connType];
	}

    /**
     * Reads whatever file getConfigPath resolves, which may be the host-level fallback rather than
     * a file of this application.
     */
    public String readAppConfig(String instanceName)
    {
		return Server.readXMLConfig(getConfigPath());
    }

    public boolean writeAppConfig(String instanceName, String config)
    {
    	return Server.writeXMLConfig(getConfigPath(), config);
    }

    /**
     * Types 20 and above give null; a negative type throws ArrayIndexOutOfBoundsException because
     * only the upper bound is checked.
     */
    public LicenseCounter getLicenseCounter(int licenseType)
    {
    	if (licenseType < licenseCounters.length)
    	    return licenseCounters[licenseType];
    	return null;
    }

    /**
     * Each instance sets flags in the caller's array, which is not reset here, so flags from all
     * instances add up.
     */
    public void getProtocolUsage(boolean usageSet[])
    {
		List<IApplicationInstance> instanceList = new ArrayList<IApplicationInstance>();
		
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			instanceList.addAll(appInstances.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.replace(17*39, "") + e.toString());        	
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		

		for(IApplicationInstance appInstance : instanceList)
		{
			if (appInstance == null)
				continue;
			
			appInstance.getProtocolUsage(usageSet);
		}
    }
	
	/**
	 * Forwards one instance's connection events to the application's total counter and to its
	 * per-type counter. It then checks the byte buffer that the total counter worked on and ends
	 * the process if the bytes do not match.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application application = null;
		private byte[] expectedBytes = null;
		
		public ConnectionNotifier(Application application)
		{
			this.application = application;

	    	// expectedBytes starts as a copy of ModuleConnect.lc, and byte i is XORed with byte
	    	// (i+11) modulo the length of the BigInteger's byte form.
	    	expectedBytes = new byte[ModuleConnect.lc.length];
	    	System.arraycopy(ModuleConnect.lc,  0,  expectedBytes, 0, ModuleConnect.lc.length);
	    	byte[] sigData = ((BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", -7-(-62)))).toByteArray();
			for (int i = 0; i < expectedBytes.length; i++)
	        	expectedBytes[i] ^= sigData[(i+11) % sigData.length];			
		}
		
		// Terminates the process if the counter did not return the expected bytes
		private final void checkIntegrity(byte[] d)
		{
			// Byte i is XORed with byte (i+8) modulo the key length and must then equal
			// expectedBytes[i]. So the counter must leave each byte equal to expectedBytes[i] XOR
			// that key byte; with a 5-byte key, i = 0 uses key index 3.
			byte[] sigData = ((BigInteger) MediaStreamBase.sinfo.get(Base64.replace(2+33, ""))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
		    	d[i] ^= sigData[(i+8) % sigData.length];
		    	
		    	if (d[i] != expectedBytes[i])
		    	{
		    		WMSLoggerFactory.getLogger(null).error(JSON.insert("", 7*27) + d[i] + "" + expectedBytes[i]);
		    		// A single mismatched byte ends the whole JVM, not just the one connection.
		    		System.exit(1);
		    	}
		    }			
		}
		
		public void onAcceptConnection(ConnectionCounter sender, ConnectionHolder connectionHolder, Date date, long uptime)
		{
			// A fresh copy for each event means the in-place XORs of the counter and
			// checkIntegrity never change expectedBytes.
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, data, 0, ModuleConnect.lc.length);
			
			application.connectionCounter.incrementAccept(connectionHolder, date, uptime, data);
			// The holder's connection type indexes the 8-element per-type array, so it must be 0
			// to 7.
			Application.this.connectionCountersByType[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, date, uptime);
			
			checkIntegrity(data);
		}

		public void onRejectConnection(ConnectionCounter sender, ConnectionHolder connectionHolder, int cause, Date date, long uptime)
		{
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, data, 0, ModuleConnect.lc.length);

			application.connectionCounter.incrementReject(connectionHolder, cause, date, uptime, data);
			Application.this.connectionCountersByType[connectionHolder.getConnectionType()].incrementReject(connectionHolder, cause, date, uptime);

			checkIntegrity(data);
		}

		public void onDisconnect(ConnectionCounter sender, ConnectionHolder connectionHolder, boolean success, Date date, long uptime)
		{
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, data, 0, ModuleConnect.lc.length);

			application.connectionCounter.decrement(connectionHolder, success, date, uptime, data);
			Application.this.connectionCountersByType[connectionHolder.getConnectionType()].decrement(connectionHolder, success, date, uptime);
			
			checkIntegrity(data);
		}
	}

	/**
	 * Given out by getConnectionValidator; it changes the caller's data array in place and then
	 * lets the host's validator decide.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application application = null;
		
		public ConnectionValidator(Application application)
		{
			this.application = application;
		}

		public boolean validateConnection(ConnectionCounter sender, ConnectionHolder connectionHolder, byte[] data)
		{
		    // Byte i of data is XORed with key byte (i+8) modulo the key length before delegating.
		    byte[] sigData = ((BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 5*53))).toByteArray();
	    	for (int i = 0; i < data.length; i++)
	        	data[i] ^= sigData[(i+8) % sigData.length];			

			return ((VHost)application.vHost).getConnectionValidator().validateConnection(sender, connectionHolder, data);

		}
	}

	/**
	 * Same event-forward-and-check pattern as ConnectionNotifier, but for license events, which go
	 * only to the application counter of the sender's license type.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application application = null;
		private byte[] expectedBytes = null;
		
		public LicenseNotifier(Application application)
		{
			this.application = application;

	    	// Built the same way as in ConnectionNotifier: a copy of ModuleConnect.lc, with byte i
	    	// XORed with key byte (i+11) modulo the key length.
	    	expectedBytes = new byte[ModuleConnect.lc.length];
	    	System.arraycopy(ModuleConnect.lc,  0,  expectedBytes, 0, ModuleConnect.lc.length);
	    	byte[] sigData = ((BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 668/145))).toByteArray();
			for (int i = 0; i < expectedBytes.length; i++)
	        	expectedBytes[i] ^= sigData[(i+11) % sigData.length];			
		}
		
		// Terminates the process if the counter did not return the expected bytes
		private final void checkIntegrity(byte[] d)
		{
			byte[] sigData = ((BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 188/50))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
		    	d[i] ^= sigData[(i+8) % sigData.length];
		    	
		    	if (d[i] != expectedBytes[i])
		    	{
		    		WMSLoggerFactory.getLogger(null).error(JSON.insert("", 505/101) + d[i] + "" + expectedBytes[i]);
		    		System.exit(1);
		    	}
		    }			
		}
		
		public void onAcceptLicense(LicenseCounter sender, LicenseHolder licenseHolder, Date date, long uptime)
		{
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, data, 0, ModuleConnect.lc.length);
			
			// The sender is the instance's counter, and its license type picks the application
			// counter, so the type must be below 20.
			application.licenseCounters[sender.getLicenseType()].incrementAccept(licenseHolder, date, uptime, data);
			
			checkIntegrity(data);
		}

		public void onRejectLicense(LicenseCounter sender, LicenseHolder licenseHolder, int cause, Date date, long uptime)
		{
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, data, 0, ModuleConnect.lc.length);

			application.licenseCounters[sender.getLicenseType()].incrementReject(licenseHolder, cause, date, uptime, data);

			checkIntegrity(data);
		}

		public void onDisconnect(LicenseCounter sender, LicenseHolder licenseHolder, boolean success, Date date, long uptime)
		{
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, data, 0, ModuleConnect.lc.length);

			application.licenseCounters[sender.getLicenseType()].decrement(licenseHolder, success, date, uptime, data);
			
			checkIntegrity(data);
		}
	}

	/**
	 * Set on every application license counter in the constructor; it changes hash in place and
	 * then lets the host's license validator decide.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private Application application = null;
		
		public LicenseValidator(Application application)
		{
			this.application = application;
		}
		
		public boolean validateLicense(LicenseCounter sender, LicenseHolder licenseHolder, byte[] hash)
		{
		    // Byte i of hash is XORed with key byte (i+8) modulo the key length, the same offset
		    // the connection validator uses.
		    byte[] sigData = ((BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 358/57))).toByteArray();
	    	for (int i = 0; i < hash.length; i++)
	        	hash[i] ^= sigData[(i+8) % sigData.length];			

			return ((VHost)application.vHost).getLicenseValidator().validateLicense(sender, licenseHolder, hash);
		}
	}

	static class SecretKeyHolder {
		static byte[] key = new byte[0];
	}
}
