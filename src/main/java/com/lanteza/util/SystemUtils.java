/*
 * System helpers for placeholder expansion, NTP time conversion and registering the Bouncy Castle
 * provider.
 */
package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemUtils
{
	/**
	 * Read once at class load, so later changes to the JVM defaults don't show here.
	 */
	public static Locale defaultLocale = Locale.getDefault();
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	private static final long NTP_OFFSET = 2208988800L;

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	public static String expandEnvironmentVariables(String str, Map<String, ?> env)
	{
		if (str == null)
			return null;

		StringBuffer sb = new StringBuffer();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			int end = start < 0 ? -1 : str.indexOf("}", start + 2);
			if (start < 0 || end < 0)
			{
				sb.append(str.substring(pos));
				break;
			}

			String name = str.substring(start + 2, end);
			Object value = null;
			if (env != null)
				value = env.get(name);
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);

			sb.append(str.substring(pos, start));
			sb.append(value == null ? str.substring(start, end + 1) : value.toString());
			pos = end + 1;
		}
		return sb.toString();
	}

	public static long toNTPTime(long millis)
	{
		// Upper 32 bits hold seconds counted from the NTP epoch, lower 32 the fraction: 1500 ms
		// gives a fraction of 500 * 2^32 / 1000 = 0x80000000.
		long seconds = (millis / 1000) + NTP_OFFSET;
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}

	public static void addBouncyCastleSecurityProvider()
	{
		try
		{
			// Loaded by name, so there is no compile-time dependency; added only when no provider
			// named BC exists, and any failure, a missing class included, is ignored.
			if (Security.getProvider("BC") == null)
				Security.addProvider((Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").getDeclaredConstructor().newInstance());
		}
		catch (Exception e)
		{
		}
	}
}
