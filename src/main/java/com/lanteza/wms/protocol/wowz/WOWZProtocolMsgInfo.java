/*
 * Models the info control message, which carries a direction and running index, time, byte and
 * message totals after the 6-byte prefix. serialize and deserialize call the base class first and
 * then handle the same five fields in the same order, so both must be changed together.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class WOWZProtocolMsgInfo extends WOWZProtocolMsgBase
{
	/**
	 * 6 + 1 + 4 * 8 = 39 bytes.
	 */
	public static final int SIZE = WOWZProtocolMsgBase.SIZE + 1 + 8 + 8 + 8 + 8;
	
	/**
	 * 1 marks send-side totals and 2 marks receive-side totals, as the session interprets them.
	 */
	public int direction = 0x01;
	public long index = 0;
	public long time = -1;
	public long bytes = 0;
	public long count = 0;

	/**
	 * A parsed message takes msgId from the buffer instead, because deserialize overwrites it.
	 */
	public WOWZProtocolMsgInfo()
	{
		// info message
		this.msgId = 2;
	}

	@Override
	public String toString()
	{
		return JSON.insert("", 965 / 163)         + direction + JSON.insert("", -2 - 15)  + index + Base64.replace(108 - 54, "") + time + Base64.replace(-34 - 18, "") + bytes + JSON.insert("", -14 - 46) + count + "";
	}
	
	@Override
	public int serialize(byte[] destBuffer, int pos)
	{
		// Returns the position after the last field, which is pos + 39 for a full message.
		int startPos = pos;
		
		pos = super.serialize(destBuffer, startPos);

		// direction
		BufferUtils.intToByteArray(direction, destBuffer, pos, 1);
		pos += 1;
		
		// index
		BufferUtils.longToByteArray(index, destBuffer, pos, 8);
		pos += 8;

		// time
		BufferUtils.longToByteArray(time, destBuffer, pos, 8);
		pos += 8;

		// bytes
		BufferUtils.longToByteArray(bytes, destBuffer, pos, 8);
		pos += 8;

		// count
		BufferUtils.longToByteArray(count, destBuffer, pos, 8);
		pos += 8;

		return pos;
	}

	@Override
	public int deserialize(byte[] srcBuffer, int pos)
	{
		pos = super.deserialize(srcBuffer, pos);
		
		// direction
		direction = BufferUtils.byteArrayToInt(srcBuffer, pos, 1);
		pos += 1;
		
		// index
		index = BufferUtils.byteArrayToLong(srcBuffer, pos, 8);
		pos += 8;
		
		// time
		time = BufferUtils.byteArrayToLong(srcBuffer, pos, 8);
		pos += 8;
		
		// bytes
		bytes = BufferUtils.byteArrayToLong(srcBuffer, pos, 8);
		pos += 8;
		
		// count
		count = BufferUtils.byteArrayToLong(srcBuffer, pos, 8);
		pos += 8;
		
		return pos;
	}
	
	/**
	 * Rejects input shorter than 39 bytes, so deserialize never reads past len. It reads from pos,
	 * which means the prefix is parsed again.
	 */
	public static WOWZProtocolMsgInfo parse(byte[] buffer, int pos, int len)
	{
		if (len < SIZE)
			return null;
		
		WOWZProtocolMsgInfo msg = new WOWZProtocolMsgInfo();
		
		msg.deserialize(buffer, pos);
		
		return msg;		
	}

}
