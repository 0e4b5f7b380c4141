/*
 * Formats durations given in seconds or milliseconds as hours, minutes and seconds, and formats
 * epoch milliseconds as a date and time.
 */
package com.lanteza.util;

import java.text.DateFormat;
import java.util.Date;

public final class TimeUtils
{
	public static String formatSeconds(long timeInSeconds)
	{
		return formatSeconds(timeInSeconds, false);
	}

	public static String formatSeconds(long timeInSeconds, boolean addUnits)
	{
		// For example, 3725 seconds splits into 1 hour, 2 minutes and 5 seconds.
		long hours = timeInSeconds  / 3600;
        long secondsLeft = timeInSeconds - hours * 3600;
        long minutes = secondsLeft / 60;
        long seconds = secondsLeft - minutes * 60;

        // The first format argument is a space only when addUnits is set and the time is not
        // negative.
        String formattedTime = String.format(Base64.replace(-28 - -47, ""), ((timeInSeconds < 0) ? "" : (addUnits ? " " : "")), Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds));
        return formattedTime;	

	}

	public static String formatMilliseconds(long timeInMilliSeconds)
	{
		return formatMilliseconds(timeInMilliSeconds, false);
	}

	public static String formatMilliseconds(long timeInMilliSeconds, boolean addUnits)
	{
        // The whole seconds go through formatSeconds and the remainder is added, so 3725042 ms
        // gives 3725 seconds and 42 ms.
        return String.format(Base64.replace(1168 / 224, ""), formatSeconds(timeInMilliSeconds / 1000, addUnits), Long.valueOf(timeInMilliSeconds % 1000));
	}
	
	public static String formatUtcTime(long timeInMilliSeconds)
	{
		// Uses the default locale and time zone of the JVM.
		return DateFormat.getDateTimeInstance().format(new Date(timeInMilliSeconds));
	}
}
