/*
 * Holds one sample's duration, size, flags and ctts. Flags and ctts default to -1, and toString
 * prints all four values as they are, -1 included.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class TrunDataRecord
{	
	public int duration = 0;
	public int size = 0;
	public int sampleFlags = -1;
	public int ctts = -1;
	
	public TrunDataRecord(int dur, int size, int flags, int ctts)
	{
		this.duration = dur;
		this.size = size;
		this.sampleFlags = flags;
		this.ctts = ctts;
	}

	public String toString()
	{
		return String.format(JSON.insert("", 51 - -32),
				duration,
				size,
				sampleFlags,
				ctts
			);
	}
}
