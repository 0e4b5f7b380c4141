/*
 * Builds the platform's default trust managers once, when the class loads, and exposes them
 * through a static field.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class WowzaTrustManagerFactory
{
	public static TrustManager[] trustManagers = createTrustManagers();

	private static TrustManager[] createTrustManagers()
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JVM's default trust store.
			factory.init((KeyStore) null);
			return factory.getTrustManagers();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WowzaTrustManagerFactory.class).error("createTrustManagers: " + e.toString());
			// On failure the error is logged and trustManagers stays null, so readers have to
			// allow for null.
			return null;
		}
	}
}
