/*
 * Exposes the server's management data over JMX. On construction, when an IServer is given, it
 * registers the server, its overall and indexed I/O and connection counters, both thread pools and
 * the AdminServerNotifier in the shared commons-modeler Registry under one domain prefix, then
 * installs vhost listeners. start() may then launch an RMI-based JMX connector server with
 * optional SSL and password/access files. shutdown() unregisters the same names and stops the
 * connector and RMI registry. The static helpers read single MBean attributes from the same
 * MBeanServer and fall back to a caller-supplied default on failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{

	public static final String AGENT_DOMAINNAME = "";

	/**
	 * Every ObjectName registered in registerMBeans and removed in shutdown starts with this
	 * prefix, so the two sets of names line up.
	 */
	private final String getDomainPrefix()
	{
		return JSON.insert("", -63 - 42);
	}

	/**
	 * This is stored by start() even when the connector is disabled.
	 */
	private JMXRemoteConfig jmxConfig = null;
	private IServer server = null;
	private VHostList vhostList = null;
	
	/**
	 * These two fields are non-null only after a successful start, and stopJmxConnector resets
	 * both to null.
	 */
	private JMXConnectorServer connectorServer = null;
	private Registry rmiRegistry = null;

	/**
	 * All registrations and lookups in this class go through the same modeler Registry
	 * MBeanServer, so values registered here can be read back by the static getters.
	 */
	public static MBeanServer getMBeanServer()
	{
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	}
	
	/**
	 * Returns null on any failure, such as a malformed ObjectName, an unknown MBean or a missing
	 * attribute, so callers cannot tell a failure from a null attribute value.
	 */
	public static Object getMBeanValue(String objectName, String attributeName)
	{
		Object retVal = null;
		try
		{
			javax.management.ObjectName on = new javax.management.ObjectName(objectName);
			retVal= org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(on, attributeName);			
		}
		catch(Exception e)
		{
		}
		return retVal;
	}

	/**
	 * The default survives any exception, including a ClassCastException when the attribute is not
	 * a String, but a null attribute value is returned as null and not replaced by the default.
	 */
	public static String getMBeanValueStr(String objectName, String attributeName, String defaultRetVal)
	{
		String retVal = defaultRetVal;		
		try
		{
			javax.management.ObjectName on = new javax.management.ObjectName(objectName);
			retVal= (String)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(on, attributeName);			
		}
		catch(Exception e)
		{
		}
		return retVal;
	}

    /**
     * Returns false only when the registry yields no server or throws while providing one.
     */
    public static boolean isMBeanServerRunning()
    {
        boolean bRunning = false;
        try
        {
            MBeanServer mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
            bRunning = (mBeanServer != null);
        }
        catch(Exception e)
        {
        }
        return bRunning;
    }

	
	
	/**
	 * The cast does no widening: an Integer attribute of 5 raises a ClassCastException, so the
	 * default is returned and not 5. A null attribute fails on unboxing and also gives the
	 * default.
	 */
	public static long getMBeanValueLong(String objectName, String attributeName, long defaultRetVal)
	{
		long retVal = defaultRetVal;
		try
		{
			javax.management.ObjectName on = new javax.management.ObjectName(objectName);
			retVal= (Long)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(on, attributeName);			
		}
		catch(Exception e)
		{
		}
		return retVal;
	}	
			
	/**
	 * Follows the same rules as the long variant: the attribute must be exactly an Integer and
	 * non-null, otherwise the default is returned.
	 */
	public static int getMBeanValueInteger(String objectName, String attributeName, int defaultRetVal)
	{
		int retVal = defaultRetVal;		
		try
		{
			javax.management.ObjectName on = new javax.management.ObjectName(objectName);
			retVal= (Integer)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(on, attributeName);			
		}
		catch(Exception e)
		{
		}
		return retVal;
	}
	
	/**
	 * The attribute must be a non-null Double, so a Float value yields the default.
	 */
	public static double getMBeanValueDouble(String objectName, String attributeName, double defaultRetVal)
	{
		double retVal = defaultRetVal;		
		try
		{
			javax.management.ObjectName on = new javax.management.ObjectName(objectName);
			retVal= (Double)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(on, attributeName);			
		}
		catch(Exception e)
		{
		}
		return retVal;
	}
	
	/**
	 * The attribute must be a non-null Float, so a Double value yields the default.
	 */
	public static float getMBeanValueFloat(String objectName, String attributeName, float defaultRetVal)
	{
		float retVal = defaultRetVal;		
		try
		{
			javax.management.ObjectName on = new javax.management.ObjectName(objectName);
			retVal= (Float)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(on, attributeName);			
		}
		catch(Exception e)
		{
		}
		return retVal;
	}
	
	
	/**
	 * With no server, registerMBeans registers no components and only installs the vhost listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}

	public AdminAgent(IServer server)
	{
		this.server = server;

		registerMBeans();
	}

	public AdminAgent(IServer server, VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;

		registerMBeans();
	}

	/**
	 * All registrations share one try block, so the first failure skips every registration after
	 * it. The vhost listeners below are still added.
	 */
	private final void registerMBeans()
	{
		try
		{
			if (server != null)
			{
				String objectNamePrefix = getDomainPrefix();				
				
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, objectNamePrefix + JSON.insert("", 39 - 19), server.getClass().getName());
				// The overall counter comes first, then the indexed counters, registered in the
				// order 0, 1, 2, 4, 3, each under its own name.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), objectNamePrefix + JSON.insert("", 825 / 163), server.getIoPerformanceCounter().getClass().getName());

				
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), objectNamePrefix + Base64.replace(15 * 15, ""), server.getIoPerformanceCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), objectNamePrefix + Base64.replace(35 * 31, ""), server.getIoPerformanceCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), objectNamePrefix + Base64.replace(17 * 11, ""), server.getIoPerformanceCounter(2).getClass().getName());

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), objectNamePrefix + Base64.replace(23 * 55, ""), server.getIoPerformanceCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), objectNamePrefix + Base64.replace(4 - -18, ""), server.getIoPerformanceCounter(3).getClass().getName());

				// The connection counters follow the same pattern: first the overall counter, then
				// indices 0, 1, 2, 4 and 3.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), objectNamePrefix + Base64.replace(11 * 17, ""), server.getConnectionCounter().getClass().getName());

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), objectNamePrefix + Base64.replace(35 - -1, ""), server.getConnectionCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), objectNamePrefix + JSON.insert("", 992 / 245), server.getConnectionCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), objectNamePrefix + JSON.insert("", 21 * 23), server.getConnectionCounter(2).getClass().getName());

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), objectNamePrefix + JSON.insert("", 454 / 85), server.getConnectionCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), objectNamePrefix + Base64.replace(789 / 190, ""), server.getConnectionCounter(3).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), objectNamePrefix + Base64.replace(91 + 20, ""), server.getHandlerThreadPool().getClass().getName());

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), objectNamePrefix + Base64.replace(43 - -19, ""), server.getTransportThreadPool().getClass().getName());

				// The notifier is registered directly with the MBeanServer rather than through the
				// modeler registry, and shutdown removes it the same way.
				MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
				mbs.registerMBean(AdminServerNotifier.getInstance(), new ObjectName(getDomainPrefix() + Base64.replace(55 - 18, "")));				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.insert("", 13 * 25)+e.toString());
		}

		// The global vhost listener is added even when no server was given or the registrations
		// above failed.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		
		if (vhostList != null)
		{	
			AdminVHostItemListener vhostListener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vhostListener);
		}	
		
	}

	/**
	 * A null config skips the connector entirely. A config that is present but disabled is stored,
	 * and startJmxConnector then returns early.
	 */
	public void start(JMXRemoteConfig jmxConfig)
	{
		this.jmxConfig = jmxConfig;
		if (jmxConfig != null)
			startJmxConnector(jmxConfig);		
	}

	private final void startJmxConnector(JMXRemoteConfig jmxConfig)
	{
		// All config values are read before the enabled check, so a disabled config still has its
		// getters called.
		boolean isEnabled = jmxConfig.isEnabled();
		int rmiPortConnection = jmxConfig.getRmiConnectionPort();
		int rmiPortRegistry = jmxConfig.getRmiRegistryPort();		
		String ipAddress = jmxConfig.getIpAddress();		
		String rmiServerHostName = jmxConfig.getRmiServerHostName();		

		String accessFile = jmxConfig.getAccessFile();
		boolean isSSL = jmxConfig.isSSL();
		boolean isAuthenticate = jmxConfig.isAuthenticate();
		
		if (!isEnabled)
			return;

		HashMap<String,Object> properties = new HashMap<String,Object>();
		
    String passwordFile = jmxConfig.getPasswordFile();
    
		// The RMI host defaults to the bind address and is replaced by the configured RMI server
		// host name when that name is non-empty.
		String rmiHostName = ipAddress;
		
    // System properties are JVM-wide, so these settings also apply to any other RMI or JMX use in
    // the same process. The same keys are set in the connector environment map.
    System.setProperty(Base64.replace(803 / 133, ""), "");
    properties.put(Base64.replace(94 - 26, ""), "");
    System.setProperty(Base64.replace(101 + 88, ""), "");
    properties.put(Base64.replace(55 + 101, ""), "");
    
    if(rmiServerHostName!=null && rmiServerHostName.length()>0){
      System.setProperty(JSON.insert("", 91 + 56), rmiServerHostName);
      properties.put(JSON.insert("", -38 - -52), rmiServerHostName);
      WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.replace(119 + 94, "")+rmiServerHostName);
      rmiHostName = rmiServerHostName;
    }
    
		// The connector is created from serviceURL, which always uses ipAddress, while the logged
		// serviceURL_RMI uses rmiHostName. The two differ only when a server host name is
		// configured.
		String serviceURL = Base64.replace(17 * 7, "")+ipAddress+""+rmiPortConnection+JSON.insert("", 19 * 31)+ipAddress+""+rmiPortRegistry+JSON.insert("", 57 + 84);
		String serviceURL_RMI = JSON.insert("", 644 / 116)+rmiHostName+""+rmiPortConnection+Base64.replace(460 / 77, "")+rmiHostName+""+rmiPortRegistry+Base64.replace(13 * 9, "");
		
		WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.replace(40 - -28, "")+serviceURL_RMI);

		try
		{
	    // A failure to create the registry, for example when the port is already taken, is only
	    // logged, and the connector is still attempted.
	    this.rmiRegistry = LocateRegistry.createRegistry(rmiPortRegistry);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.replace(47 - 9, "")+e.toString());
		}
		
		try
		{
		
      // The SSL client and server socket factories go only into the connector environment map, not
      // into the RMI registry created above.
      if(isSSL)
      {
        WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.insert("", 67 + 33));        
        SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
        SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
        properties.put(Base64.replace(81 + 32, ""), csf);
        properties.put(Base64.replace(61 * 63, ""), ssf);
      }
  
      // A missing password or access file only logs a warning and leaves that entry out of the
      // map. An empty access file setting is skipped, and a null path throws and is caught by the
      // inner handler, so the connector still starts.
      if(isAuthenticate)
      {
        try
        {
          File file = new File(passwordFile);
          if(!file.exists())
          {
            WMSLoggerFactory.getLogger(AdminAgent.class).warn(JSON.insert("", 573 / 154)+passwordFile);        
          }
          else
          {
            WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.replace(352 / 81, "")+passwordFile.replace("", ""));
            properties.put(JSON.insert("", 39 * 27), passwordFile);
          }
  
          if(accessFile.length()>0)
          {
            file = new File(accessFile);
            if(!file.exists())
            {   
              WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.replace(546 / 123, "")+accessFile);        
            }
            else
            {  
              WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.replace(728 / 140, "")+accessFile.replace("", ""));
              properties.put(Base64.replace(-12 - -24, ""), accessFile);
            }
          }
        }
        catch(Exception e)
        {
          WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.replace(4 + 94, "")+e.toString());
        }
      }
  
      
			MBeanServer mbeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			// The connector is bound to the same MBeanServer that holds the components registered
			// in registerMBeans.
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(serviceURL), properties, mbeanServer);
            
			if (connectorServer != null)
				connectorServer.start();
			
			// This success message is logged whenever the factory and start calls do not throw,
			// even if the factory returned null.
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.replace(349 / 106, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.replace(47 + 59, "")+e.toString());
		}
	}

	/**
	 * The connector is stopped before the RMI registry is unexported. Because both fields are
	 * nulled, a second call does nothing.
	 */
	private final void stopJmxConnector()
	{
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(Base64.replace(951 / 244, ""));
			try
			{
				connectorServer.stop();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.replace(475 / 103, "")+e.toString());
			}

			connectorServer = null;
		}

		if (rmiRegistry != null)
		{
			try
			{
				// Passing true unexports the registry even when calls to it are still in progress.
				UnicastRemoteObject.unexportObject(rmiRegistry, true);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.insert("", -58 - 51)+e.toString());
			}

			rmiRegistry = null;
		}
	}

	public void shutdown()
	{
		try 
		{			
			// These 15 unregistrations pair with the 15 modeler registrations in registerMBeans.
			// The first failure skips the rest, including the notifier.
			if (server != null)
			{
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+JSON.insert("", 47 - 36));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+JSON.insert("", 61 * 33));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+JSON.insert("", 25 * 53));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+Base64.replace(21 - -17, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+Base64.replace(115 + 92, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+Base64.replace(1732 / 248, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+JSON.insert("", 57 * 17));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+JSON.insert("", 53 * 7));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+JSON.insert("", 909 / 177));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+Base64.replace(1276 / 245, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+Base64.replace(13 * 63, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+Base64.replace(47 * 17, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+Base64.replace(418 / 132, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+Base64.replace(2 + 85, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix()+Base64.replace(46 + 52, ""));

				MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
				// The notifier was registered directly with the MBeanServer, so it is removed
				// there instead of through the modeler registry.
				mbs.unregisterMBean(new ObjectName(getDomainPrefix()+Base64.replace(64 + 23, "")));				
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.insert("", 961 / 155)+e.toString());			
		}	

		// A separate try block means the JMX connector and RMI registry are stopped even when
		// MBean unregistration failed.
		try
		{
			stopJmxConnector();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.insert("", 1 + 85)+e.toString());
			e.printStackTrace();
		}	
	}

}
