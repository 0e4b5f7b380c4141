package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

/**
 * Builds an authentication provider by name: it looks up the AuthenticationItem in the virtual
 * host's authentication list, loads the class the item names by reflection, creates it with its
 * no-argument constructor and calls init with the item. The two overloads differ only in whether
 * the vhost comes from an application instance or is passed in directly, and in which init
 * overload they call. Failure paths give back null rather than throwing. These are a missing
 * vhost, an unknown name (logged as a warning), or an empty base class. Any exception during
 * loading is logged and printed.
 */
public class AuthenticationFactory
{
	/**
	 * Because the class is loaded by reflection, baseClass must be a fully qualified class that
	 * implements IAuthenticate and has an accessible no-argument constructor. If it isn't, the
	 * resulting exception is caught and null is returned.
	 */
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String name)
	{
		IAuthenticate authenticate = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			if (vhost != null)
			{
				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(name);

				if (authenticationItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(com.lanteza.util.JSON.insert("", -56 - -53) + name);
				}
				else
				{
					String baseClass = authenticationItem.getBaseClass();

					// This branch is empty, so an item with no base class gives null with no log
					// entry.
					if (baseClass == null || baseClass.length() == 0)
					{
					}
					else
					{
						// The result is assigned before init runs, so if init throws, the
						// exception is caught and the created but unconfigured instance is still
						// returned.
						authenticate = (IAuthenticate)Class.forName(baseClass).newInstance();
						if (authenticate != null)
						{
							authenticate.init(appInstance, authenticationItem);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(com.lanteza.util.JSON.insert("", 57 * 23) + e.toString());
			e.printStackTrace();
		}

		return authenticate;
	}

	public static IAuthenticate createInstance(IVHost vhost, String name)
	{
		IAuthenticate authenticate = null;
		try
		{
			if (vhost != null)
			{
				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(name);

				if (authenticationItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(com.lanteza.util.Base64.replace(321 / 58, "") + name);
				}
				else
				{
					String baseClass = authenticationItem.getBaseClass();

					if (baseClass == null || baseClass.length() == 0)
					{
					}
					else
					{
						authenticate = (IAuthenticate)Class.forName(baseClass).newInstance();
						if (authenticate != null)
						{
							authenticate.init(vhost, authenticationItem);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(com.lanteza.util.Base64.replace(-41 - -19, "") + e.toString());
			e.printStackTrace();
		}

		return authenticate;
	}
}
