/*
 * Declares the contract of one server application within a virtual host: shutdown of the whole
 * application or one named instance, a watchdog hook, lookup of loaded instances by name, instance
 * listeners and properties. It also exposes statistics: message counts, byte counts and rates, IO
 * performance counters, and connection and license counters, several with an overload keyed by an
 * int connection or license type.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	public void shutdown(boolean deferred);
	public void shutdownAppInstance(String instanceName);
	public int getInstanceCount();
	public List<String> getAppInstanceNames();
	public void doWatchdog();
	public String getApplicationPath();
	public String getConfigPath();
	public boolean isAppInstanceLoaded(String appInstanceName);
	public IApplicationInstance getAppInstance(String appInstanceName);
	public String getName();
	public void setName(String name);
	public IVHost getVHost();
	public WMSProperties getProperties();
	public void addApplicationInstanceListener(IApplicationInstanceNotify notify);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify notify);
	public IOPerformanceCounter updateIOPerformance();
	public IOPerformanceCounter updateIOPerformance(int connType);
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter iop);
	public IOPerformanceCounter addIOPerformance(int connType, IOPerformanceCounter iop);
	public long getMessagesInCount();
	public long getMessagesInCountRate();
	public long getMessagesOutCount();
	public long getMessagesOutCountRate();
	public long getMessagesInBytes();
	/**
	 * Byte rates are returned as double, while the message count rates are long.
	 */
	public double getMessagesInBytesRate();
	public long getMessagesOutBytes();
	public double getMessagesOutBytesRate();
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int connType);
	public IConnectionValidator getConnectionValidator();
	public ILicenseValidator getLicenseValidator();
	public String getDateStarted();
	public double getTimeRunningSeconds();
	public void updateLoggingDuration();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int connType);
	public LicenseCounter getLicenseCounter(int licenseType);
	/**
	 * Returns nothing, so any result can only come back through the caller's usageSet array.
	 */
	public void getProtocolUsage(boolean usageSet[]);
}

