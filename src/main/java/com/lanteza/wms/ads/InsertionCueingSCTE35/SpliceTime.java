/*
 * A splice time in PTS units, built from a plain 32-bit value or from a flagged buffer form.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;

public class SpliceTime
{
	boolean timeSpecified = false;
	boolean hasValue = false;
	long pts = 0;
	
	public SpliceTime(int time)
	{
		this.timeSpecified = true;
		this.hasValue = true;
		this.pts = time;
	}

	public SpliceTime(ByteBuffer buffer)
	{
		byte val = buffer.get();
		this.timeSpecified = (val & 0x80) == 0x80;
		// When the time is unset, only the flag byte is consumed and pts stays 0; otherwise bit 0
		// plus four bytes give 33 bits.
		if (this.timeSpecified)
		{
			this.pts = ((long)(val & 0x01)) << 32;
			this.pts |= buffer.getInt() & 0xFFFFFFFFL;
		}
	}
	
}
