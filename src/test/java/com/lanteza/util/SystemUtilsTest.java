/*
 * Checks ${} variable expansion and the conversion of milliseconds to NTP time.
 */
package com.lanteza.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class SystemUtilsTest
{
	@Test
	public void variablesExpandFromTheMapThenSystemProperties()
	{
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("app", "live");
		System.setProperty("systemutilstest.home", "/opt/home");
		// A map value and a system property both expand, while an unknown name is left as literal
		// text.
		assertEquals("/opt/home/live/${unknown}", SystemUtils.expandEnvironmentVariables("${systemutilstest.home}/${app}/${unknown}", vars));
	}

	@Test
	public void ntpTimeCountsFrom1900()
	{
		// 2208988800 is the number of seconds between the 1900 and 1970 epochs; half a second is
		// 0x80000000 in the 32-bit fraction.
		assertEquals(2208988800L << 32 | 0x80000000L, SystemUtils.toNTPTime(500));
	}
}
