/*
 * Holds a duration and a start time; toString passes startTime before duration, the reverse of the
 * constructor's argument order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class UUIDDurationData
{	
	public long duration = 0;
	public long startTime = 0;
	
	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}
	
	public String toString()
	{
		return String.format(JSON.insert("", 918/230),
				startTime,
				duration
			);
	}
}
