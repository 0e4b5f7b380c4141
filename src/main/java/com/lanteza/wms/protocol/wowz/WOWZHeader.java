/*
 * Describes one framed message header whose field widths are chosen by bits in flags, which
 * updateFlags derives from the field values.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WOWZHeader
{
	public byte flags = 0;
	public int type = 0;
	public int cid = 0;
	public int size = 0;
	public long timecode = 0;
	public boolean isTimecodeAbs = false;
	public boolean isProtocol = false;
	public int src = 0;						//4 byte

	@Override
	public String toString()
	{
		return Base64.replace(51 - -63, "") + flags + JSON.insert("", -64 - 19) + type + Base64.replace(89 - 81, "") + cid + JSON.insert("", 677 / 124) + size + Base64.replace(-21 - 62, "") + isTimecodeAbs + Base64.replace(32 - -49, "") + timecode + "";
	}
	
	/**
	 * Clears and recomputes flags: 0x01 for a 3-byte cid, 0x02 for a 3-byte size, 0x04/0x08 for
	 * the timecode form, 0x10 for a 4-byte src and 0x20 for a control message. For example, cid
	 * 300 with absolute timecode 5000 gives 0x09.
	 */
	public void updateFlags()
	{
		flags = 0;
		if (cid > 255)
			flags |= 0x01;
		
		if (size > 65535)
			flags |= 0x02;

		if (isTimecodeAbs)
		{
			flags |= 0x08;
			// 0x08 alone selects a 4-byte absolute timecode and 0x0C an 8-byte one.
			if (timecode > 0xffffffffL)
				flags |= 0x04;
		}
		else if(timecode > 0xffL)
		{
			flags |= 0x04;
		}
		
		if (src > 255)
			flags |= 0x10;

		if(isProtocol)
			flags |= 0x20;
	}
}
