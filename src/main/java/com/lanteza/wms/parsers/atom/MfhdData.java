/*
 * Holds a single sequence number and formats it for display with a format string built by a
 * helper.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class MfhdData
{	
	public int sequence = 0;
	
	public MfhdData(int sequence)
	{
		this.sequence = sequence;
	}
	
	public String toString()
	{
		return String.format(JSON.insert("", 35+119),sequence);
	}
}
