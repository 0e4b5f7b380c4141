/*
 * Reads and writes the fixed 6-byte prefix shared by every control message: a 1-byte version,
 * 3-byte flags and a 2-byte msgId. Subclasses call these methods first and then append their own
 * fields, so the prefix always sits at the front.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class WOWZProtocolMsgBase
{
	/**
	 * Prefix length in bytes: 1 + 3 + 2.
	 */
	public static final int SIZE = 6;
	
	public int version = 0;
	public int flags = 0;
	public int msgId = -1;
	
	@Override
	public String toString()
	{
		return Base64.replace(5 * 25, "") + version
				+ JSON.insert("", -19 - 37)       + flags
				+ JSON.insert("", 55 - 21)       + msgId
      + "";
	}

	/**
	 * Writes the prefix at pos and returns the position just after it, pos + 6, which is where a
	 * subclass continues.
	 */
	public int serialize(byte[] destBuffer, int pos)
	{
		// version
		BufferUtils.intToByteArray(version, destBuffer, pos, 1);
		pos += 1;
		
		// flags
		BufferUtils.intToByteArray(flags, destBuffer, pos, 3);
		pos += 3;

		// msgId
		BufferUtils.intToByteArray(msgId, destBuffer, pos, 2);
		pos += 2;

		return pos;
	}

	public int deserialize(byte[] srcBuffer, int pos)
	{
		// version
		version = BufferUtils.byteArrayToInt(srcBuffer, pos, 1);
		pos += 1;
		
		// flags
		flags = BufferUtils.byteArrayToInt(srcBuffer, pos, 3);
		pos += 3;
		
		// msgId
		msgId = BufferUtils.byteArrayToInt(srcBuffer, pos, 2);
		pos += 2;
		
		return pos;
	}
	
	/**
	 * Returns null when fewer than SIZE bytes are available. It does not check msgId, so callers
	 * use the result to see which subclass to parse next.
	 */
	public static WOWZProtocolMsgBase parse(byte[] buffer, int pos, int len)
	{
		if (len < SIZE)
			return null;
		
		WOWZProtocolMsgBase msg = new WOWZProtocolMsgBase();
		
		msg.deserialize(buffer, pos);
		
		return msg;		
	}

}
