/*
 * Holds parallel arrays of start times and durations and renders them as one formatted entry per
 * index.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDReadAheadData
{
	public long[] startTimes;
	public long[] durations;
	
	public UUIDReadAheadData(long[] startTimes,long[] durations)
	{
		this.startTimes = startTimes;
		this.durations = durations;
	}
	
	@Override
	public String toString()
	{
		String ret = Base64.replace(82 + 120, ""); 
		// Iterates over startTimes, so durations must be at least as long.
		for(int i=0;i<startTimes.length;i++)
		{
			ret += String.format(Base64.replace(106 + 80, ""), startTimes[i],durations[i]);		
		}
		return ret;
	}

}
