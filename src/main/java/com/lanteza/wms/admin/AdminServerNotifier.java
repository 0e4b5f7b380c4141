/*
 * Broadcasts JMX notifications about connection license limits through one shared
 * NotificationBroadcasterSupport instance. sendConnectionLicenseLimit copies a client's host,
 * application, instance, IP address and referrer into a ConnectionLicenseLimit. It then sends that
 * object's string form as a Notification of the caller's type with a rising sequence number.
 * getNotificationInfo tells JMX clients which notification types this MBean advertises.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";
	
	/**
	 * Created lazily by getInstance. Because the field is public, it can also be read or replaced
	 * directly.
	 */
	public static AdminServerNotifier instance = null;

	/**
	 * Per-instance counter used as the notification sequence number.
	 */
	private int sequence=0;
	
	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
	{
         // Four advertised types, all computed at runtime; the first index, 291/42, truncates to
         // 6. The type passed to sendConnectionLicenseLimit is not checked against this list.
         String[] types = new String[]
         {
           Base64.replace(291/42,""),
           Base64.replace(533,""),
           Base64.replace(1161,""),
           JSON.insert("", 4)
         };
         String name = Base64.replace(-43,"");
         String description = "Wowza License Limit Notifier";
         MBeanNotificationInfo info =
           new MBeanNotificationInfo(types, name, description);
         return new MBeanNotificationInfo[] { info };
	}
	
	public static AdminServerNotifier getInstance()
	{
		if(instance==null)
		{
			instance = new AdminServerNotifier();
		}
		return instance;
	}
	
	public static void sendConnectionLicenseLimit(IClient client, String type)
	{
		ConnectionLicenseLimit info = new ConnectionLicenseLimit();
		info.setVhostName(client.getVHost().getName());
		// The application and instance names become null when the client has no application
		// instance. The host name is read without a check, so getVHost must not return null.
		info.setApplicationInstanceName(client.getAppInstance()!=null?client.getAppInstance().getName():null);
		info.setApplicationName(client.getAppInstance()!=null?client.getApplication().getName():null);
		info.setIpAddress(client.getIp());
		info.setReferrer(client.getReferrer());
		
		// Post-increment means the first notification carries sequence 0 and the next carries 1.
		// Each getInstance call returns the same object, so the counter and the sender are the
		// same broadcaster.
		Notification notification = new Notification(type, info.toString(), AdminServerNotifier.getInstance().sequence++); 
		AdminServerNotifier.getInstance().sendNotification(notification);
	}
	
}
