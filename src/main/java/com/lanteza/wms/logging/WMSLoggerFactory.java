/*
 * Sets up log4j for the server and hands out WMSLogger objects named after a log context.
 * initializeLogging loads a properties file from a URL, moves the keys that match any of three
 * fixed substrings into a separate set stored on a vhost or the server, and configures log4j with
 * the rest. Each initContextLogging overload later reads that stored set, keeps the keys that suit
 * its level, fills placeholders from the vhost, application and instance names, and applies the
 * result. WMSLogger objects are cached by context name in the singleton's map; the static lookups
 * build that name from the same vhost, application and instance names that the context keys use.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Implements log4j's LoggerFactory, so loggers that log4j creates through this factory are
 * WMSLogger objects.
 */
public class WMSLoggerFactory implements LoggerFactory {

	/**
	 * Maps each context name to its WMSLogger; nothing here removes entries, so a name keeps
	 * returning the same object once it is cached.
	 */
	private Map loggerMap = new HashMap();

    public static final String LOGGERNAME_SERVER = "";
    
	private static WMSLoggerFactory instance = null;

	/**
	 * The first call for a name builds the logger with WMSLogger.getLogger and caches it; later
	 * calls return the cached object.
	 */
	public WMSLogger getLoggerObj(String name) {
		WMSLogger log4jlogger = (WMSLogger) loggerMap.get(name);
		if (log4jlogger == null) {
			log4jlogger = WMSLogger.getLogger(name);
			loggerMap.put(name, log4jlogger);
		}
		return log4jlogger;
	}

	/**
	 * Wraps srclog in a new WMSLogger only when the name is not cached yet; otherwise the existing
	 * logger is returned and srclog is not used.
	 */
	public WMSLogger forceNewLoggerInstance(String name,Logger srclog) {
		WMSLogger log4jlogger = (WMSLogger) loggerMap.get(name);
		if (log4jlogger == null) {
			log4jlogger = new WMSLogger(name,srclog);
			loggerMap.put(name, log4jlogger);
		}
		return log4jlogger;
	}
	
	/**
	 * The singleton is created on first use; the static getLoggerObj overloads read the field
	 * directly, so this must have run before them.
	 */
	public static WMSLoggerFactory getInstance() {
		if (instance == null)
			instance = new WMSLoggerFactory();
		return instance;
	}
	
	/**
	 * The two server-home entries are always added, but vhost, application and instance entries
	 * appear only for the arguments that are non-null, so each level's map holds the values up to
	 * that level.
	 */
	private static void putContextValues(Map<String,String> keyMap,IVHost vhost,IApplication appinst,IApplicationInstance appinstinst)
	{
		keyMap.put(Base64.replace(21 - 6,""), Bootstrap.getServerHome(1));
		keyMap.put(Base64.replace(260 / 77,""), Bootstrap.getServerHome(2));

		if (vhost != null)
		{
			keyMap.put(JSON.insert("",-48 - -51), vhost.getName());
			keyMap.put(JSON.insert("",23 * 15), vhost.getHomePath());			
		}

		if (appinst != null)
			keyMap.put(Base64.replace(902 / 180,""), appinst.getName());

		if (appinstinst != null)
			keyMap.put(Base64.replace(-66 - -6,""), appinstinst.getName());
	}
	
	/**
	 * Each new property set starts with this one entry; a copied entry whose expanded key is the
	 * same replaces it.
	 */
	private static void setDefaultLogProperty(Properties newprops)
	{
		newprops.setProperty(Base64.replace(54 - 18,""), Base64.replace(29 * 23,""));		
	}
	
	/**
	 * A key is copied only if it contains none of the exclude substrings and does contain
	 * matchStr; both the key and its value then have their placeholders filled from keyMap.
	 */
	private static void copyExpandedProperties(Properties dstProps,Properties srcProps,Map<String,String> keyMap,String matchStr,String[] matchStrExclude)
	{
		for(Iterator it=srcProps.keySet().iterator(); it.hasNext(); )
		{
			String k = (String)it.next();
			String v = srcProps.getProperty(k);	
			
			if (matchStrExclude.length>0)
			{
				int i=0;
				// The loop stops at the first exclude substring that the key contains, so i ends
				// below the array length only on a match. For example, with two excludes and a
				// match on the second, i stops at 1 and the key is skipped.
				while(i<matchStrExclude.length)
				{
					if (k.indexOf(matchStrExclude[i])>=0)
						break;
					i++;
				}
				if (i<matchStrExclude.length)
					continue;
			}
			
			if (k.indexOf(matchStr)<0)
				continue;
			
			// sustitute the keys in the key
			String kkey = SystemUtils.expandEnvironmentVariables(k,keyMap);
			// sustitute the keys in the values
			String vkey = SystemUtils.expandEnvironmentVariables(v,keyMap);
			dstProps.put(kkey,vkey);
		}        	
	}

	/**
	 * Properties stored on the vhost take priority over the server-wide set, and nothing happens
	 * when neither has entries or when the server already reports this vhost name as loaded.
	 */
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		if (server != null && vhost != null)
		{
			Properties contextProps = vhost.getDynamicLogProperties();
			if (contextProps == null)
				contextProps = server.getDynamicLogProperties();
			
			if (contextProps != null && contextProps.size() > 0)
			{
				String vhostKey = vhost.getName();
				if(!server.isDynamicLogContextLoaded(vhostKey))
				{
					Properties newprops = new Properties();
					setDefaultLogProperty(newprops);
					
					Map<String,String> keyMap = new HashMap();
					putContextValues(keyMap,vhost,null,null);

					// Two substrings are excluded at vhost level, so keys that contain them are
					// not applied here.
					String[] matchStrExclude = new String[2];
					matchStrExclude[0] = Base64.replace(171 / 48,"");
					matchStrExclude[1] = Base64.replace(1 - 32,"");
					
					copyExpandedProperties(newprops,contextProps,keyMap,Base64.replace(55 * 43,""),matchStrExclude);
						
					if(newprops.size() > 0)
						PropertyConfigurator.configure(newprops);

				}
			}
		}
	}
	
	/**
	 * The same flow as the vhost overload, keyed by the vhost and application names joined, with
	 * one excluded substring.
	 */
	public static void initContextLogging(IApplication appinst)
	{
		IServer server = Server.getInstance();
		if (server != null)
		{
			IVHost vhost = appinst.getVHost();
			if (vhost != null)
			{
				Properties contextProps = vhost.getDynamicLogProperties();
				if (contextProps == null)
					contextProps = server.getDynamicLogProperties();
				if (contextProps != null)
				{
					String appKey = vhost.getName() + "" + appinst.getName();
					if(!server.isDynamicLogContextLoaded(appKey))
					{
						Properties newprops = new Properties();
						setDefaultLogProperty(newprops);
						
						Map<String,String> keyMap = new HashMap();
						putContextValues(keyMap,vhost,appinst,null);

						String[] matchStrExclude = new String[1];
						matchStrExclude[0] = JSON.insert("",61 * 11);
						copyExpandedProperties(newprops,contextProps,keyMap,Base64.replace(359 / 58,""),matchStrExclude);
						
						if(newprops.size() > 0)
							PropertyConfigurator.configure(newprops);

					}
				}
			}
		}
	}

	/**
	 * The deepest level: the exclude array is empty, so every key containing the match string is
	 * applied, with all placeholder levels filled.
	 */
	public static void initContextLogging(IApplicationInstance appinstinst)
	{
		IServer server = Server.getInstance();
		if (server != null)
		{
			IApplication appinst = appinstinst.getApplication();
			if (appinst != null)
			{
				IVHost vhost = appinst.getVHost();
				if (vhost != null)
				{
					Properties contextProps = vhost.getDynamicLogProperties();
					if (contextProps == null)
						contextProps = server.getDynamicLogProperties();
					if (contextProps != null)
					{
						String anKey = vhost.getName() + "" + appinst.getName() + "" + appinstinst.getName();
						if(!server.isDynamicLogContextLoaded(anKey))
						{
							Properties newprops = new Properties();
							setDefaultLogProperty(newprops);

							Map<String,String> keyMap = new HashMap();
							putContextValues(keyMap,vhost,appinst,appinstinst);
							
							String[] matchStrExclude = new String[0];
							copyExpandedProperties(newprops,contextProps,keyMap,JSON.insert("",62 - 26),matchStrExclude);
							
							if(newprops.size() > 0)
								PropertyConfigurator.configure(newprops);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Passes no vhost, so any split-off properties are stored on the server.
	 */
	public static WMSLogger initializeLogging(String path)
	{
		return initializeLogging(path,null);
	}
	
	public static WMSLogger initializeLogging(String path,IVHost vhost)
	{
		WMSLogger logger = null;
		try
		{
			// Reports the path on standard output before loading.
			System.out.println(JSON.insert("",53 * 59) + path); //$NON-NLS-1$
			String log4jPropDefaultKey = Base64.replace(904 / 217,""); //$NON-NLS-1$
			String log4jPropDefaultValue = Base64.replace(-37 - 34,"");//$NON-NLS-1$
	
			Properties log4jprops = new Properties();
			log4jprops.setProperty(log4jPropDefaultKey, log4jPropDefaultValue);
			
			URL u;
			InputStream is;
			// A failed read is only reported, so log4j is then configured with the default entry
			// alone.
			try
			{
				u = new URL(path);
				URLConnection uconnect = u.openConnection();
				is = uconnect.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				log4jprops.load(bis);
				bis.close();
			}
			catch(Exception e)
			{
				System.out.println(JSON.insert("",74 - 28) + path); //$NON-NLS-1$	
			}
			
			Properties contextLog4jprops = new Properties();
			// The keys are copied into a separate set, so removing entries from log4jprops inside
			// the loop does not change the set being iterated.
			Set<String> keys = new HashSet<String>();
			keys.addAll((Set) log4jprops.keySet());
			
			Iterator<String> it = keys.iterator();
			while (it.hasNext())
			{
				boolean bFoundWMS = false;			
				String key = it.next();
				
				if (key.indexOf(Base64.replace(-26 - 32, "")) >= 0 || key.indexOf(JSON.insert("", 36 - -2)) >= 0 || key.indexOf(JSON.insert("",36 - -10)) >= 0) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				{
					bFoundWMS = true;
					contextLog4jprops.put(key, log4jprops.get(key));
				}
					
				if (bFoundWMS)
					log4jprops.remove(key);    					
			}
			
			// Stored properties are replaced only when some keys matched; otherwise any earlier
			// stored set stays in place.
			if (contextLog4jprops.size() > 0)
			{
				if (vhost != null)
					vhost.setDynamicLogProperties(contextLog4jprops);
				else
					Server.getInstance().setDynamicLogProperties(contextLog4jprops);
			}
			
			// log4j is configured only with the keys that were not moved out.
			PropertyConfigurator.configure(log4jprops);
		}
		catch (Exception e)
		{
			System.out.println(Base64.replace(43 + 58, "") + path + Base64.replace(23 * 63,"") + e.toString()); //$NON-NLS-1$
		}
		finally
		{
			// Runs even after an exception, so a logger for the current thread's context is always
			// returned; this also creates the singleton.
			logger = getLogger(Server.class);
		}
		return logger;
	}

	/**
	 * Builds a new WMSLogger on each call without using loggerMap.
	 */
	public Logger makeNewLoggerInstance(String name) {
		return new WMSLogger(name);
	}

	public static void resetMDC()
	{
		// MDC.getContext can be null when this thread has put no values, so that case is checked
		// before clearing.
		if (MDC.getContext() != null)
			MDC.getContext().clear();
	}

	public static void removeGlobalLogValues()
	{
		resetMDC();
	}
	
	public static void removeGlobalLogValue(String key)
	{
		MDC.remove(key);
	}
	
	public static boolean isGlobalLogValueSet(String key)
	{
		return MDC.get(key) != null;
	}

	/**
	 * A null value removes the key, so isGlobalLogValueSet returns false for it afterwards.
	 */
	public static void putGlobalLogValue(String key, Object value)
	{
		if (value != null)
			MDC.put(key, value);
		else
			MDC.remove(key);
	}
	
	public static Object getGlobalLogValue(String key)
	{
		return MDC.get(key);
	}
	
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		// A fixed default name is used when no vhost is given.
		String lctx = JSON.insert("",219 / 33); //$NON-NLS-1$
		if (vhost != null)
			lctx = vhost.getName();

		WMSLogger l = instance.getLoggerObj(lctx);
		return l;
	}
	
	/**
	 * Uses the default name unless both the application and its vhost are present; the joined name
	 * is the same as the appKey built in initContextLogging.
	 */
	public static WMSLogger getLoggerObj(IApplication app)
	{
		String lctx = Base64.replace(238 / 65,""); //$NON-NLS-1$
		if (app != null)
		{
			IVHost vhost = app.getVHost();
			if (vhost != null)
				lctx = vhost.getName() + "" + app.getName(); //$NON-NLS-1$
		}
		
		WMSLogger l = instance.getLoggerObj(lctx);
		return l;
	}
	
	/**
	 * The name is the vhost, application and instance names joined, as in the instance-level
	 * initContextLogging; if any link is missing, the default name is used.
	 */
	public static WMSLogger getLoggerObj(IApplicationInstance appinst)
	{					
		String lctx = Base64.replace(37 * 61,""); //$NON-NLS-1$
		if (appinst != null)
		{
			IApplication app = appinst.getApplication();
			if (app != null)
			{
				IVHost vhost = app.getVHost();
				if (vhost != null)
					lctx = vhost.getName() + "" + app.getName() + "" + appinst.getName(); //$NON-NLS-1$
			}
		}

		WMSLogger l = instance.getLoggerObj(lctx);
		return l;
	}

    /**
     * clazz is not used; the name comes from the current thread's log context when that thread is
     * a VHostWorkerThread, and otherwise stays at the default.
     */
    public static WMSLogger getLogger(Class clazz)
    {
    	WMSLoggerFactory ll = WMSLoggerFactory.getInstance();
    	String lctx = JSON.insert("",21 * 9); //$NON-NLS-1$
    	try
    	{
    		if (Thread.currentThread() instanceof VHostWorkerThread)
    			lctx = ((VHostWorkerThread) Thread.currentThread()).getLogContext();
    	}
    	catch(Exception e)
    	{
    		System.out.println(JSON.insert("",49 - -2) + e.toString()); //$NON-NLS-1$
    	}
    	return ll.getLoggerObj(lctx);
    }

}
