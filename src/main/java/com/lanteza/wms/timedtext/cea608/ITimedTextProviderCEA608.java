/*
 * Supplies the CEA-608 captions of one language for a time range, keyed by start time.
 */
package com.lanteza.wms.timedtext.cea608;

public interface ITimedTextProviderCEA608
{
	public TimedTextCEA608Set getCEA608Data(String language, long startTime, long endTime);
}
