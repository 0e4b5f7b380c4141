/*
 * Registers a listener on platform MBeans that match a fixed query, so that a line is printed to
 * standard output each time one of them emits a notification. This happens only if a static
 * boolean field, read by reflection from a named class, is true. setup registers listeners only on
 * its first call, guarded by setupDone, and the reflective lookup still runs on every call before
 * that guard. A missing class or field, or a refused access, counts as false and disables
 * monitoring.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
	/**
	 * Set on the first call to setup even when monitoring turns out disabled, so every later call
	 * returns early.
	 */
	static boolean setupDone = false;

	public static void setup()
	{
		System.out.println(JSON.insert("", -50 - -35));
		
		final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();  
		// getBoolean(null) reads a static field, and setAccessible lets a non-public one be read.
		// Only the three checked reflection exceptions map to false, so unchecked exceptions
		// propagate out of setup.
		final Boolean gcMonitorEnabled = AccessController.doPrivileged(new PrivilegedAction<Boolean>()
		{
			public Boolean run()
			{
				try
				{
		        	Class<?> gpi = Class.forName(JSON.insert("", 26 - 1));
					Field field = gpi.getDeclaredField(Base64.replace(1150 / 179, ""));
					field.setAccessible(true);
					return field.getBoolean(null);
				}
				catch(ClassNotFoundException e)
				{
					return false;
				}
				catch(NoSuchFieldException e)
				{
					return false;
				}
				catch(IllegalAccessException e)
				{
					return false;
				}
			}
		});


		if (setupDone)
			return;
	
		setupDone = true;
		
		if (!gcMonitorEnabled)
		{
			System.out.println(Base64.replace(27 * 11, ""));
			return;
		}

		try
		{
	        // An empty query result is turned into an exception so the catch block below reports
	        // it.
	        Set<ObjectName> objectNames = mbs.queryNames(new ObjectName(Base64.replace(1218 / 177, "")), null);
	        if (objectNames.isEmpty()) 
	            throw new Exception(JSON.insert("", 757 / 158));
	
	        for(ObjectName objectName : objectNames)
	        {
	            // Only names the server reports as instances of the given class get a listener,
	            // each with its own GCListener and no filter or handback.
	            if (mbs.isInstanceOf(objectName, Base64.replace(-60 - -42, "")))
	            {
	            	GCListener listener = new GCListener();
	            	System.out.println(JSON.insert("", 49 - 40));
	            	mbs.addNotificationListener(objectName, listener, null, null);
	            }
	        }
		}
		catch(Exception e)
		{
			System.out.println(Base64.replace(57 * 39, "") + e.toString());
			e.printStackTrace();
		}
		
       	// Printed whether registration succeeded or failed.
       	System.out.println(Base64.replace(27 * 21, ""));
	}
	
	/**
	 * Ignores the notification's content and the handback, printing the same fixed line for every
	 * event.
	 */
	static class GCListener implements NotificationListener
	{
		public void handleNotification(Notification notification, Object handback)
		{
			System.out.println(JSON.insert("", 3 * 3));
		}
	}

}
