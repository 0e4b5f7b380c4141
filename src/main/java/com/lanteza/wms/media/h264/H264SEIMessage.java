/*
 * One SEI message: a payload type and a private copy of the payload bytes, plus the index of the
 * SEI NAL unit it came from, which is -1 until set.
 */
package com.lanteza.wms.media.h264;

public class H264SEIMessage
{
	private int payloadType = 0;
	private byte[] payload = null;
	private int seiUnitID = -1;

	public H264SEIMessage(int payloadType, byte[] buf, int offset, int len)
	{
		this.payloadType = payloadType;
		this.payload = new byte[len];
		System.arraycopy(buf, offset, this.payload, 0, len);
	}

	public int getPayloadType()
	{
		return payloadType;
	}

	public byte[] getPayload()
	{
		return payload;
	}

	public int getSEIUnitID()
	{
		return seiUnitID;
	}

	public void setSEIUnitID(int seiUnitID)
	{
		this.seiUnitID = seiUnitID;
	}

	/*
	 * message as written in a SEI NAL unit (type and size coded in 255 steps), not yet escaped
	 */
	public byte[] serialize()
	{
		// Type and size each take value/255 bytes of 0xff plus one final byte; e.g. a payload of
		// 300 bytes is sized with 0xff then 45, followed by the 300 payload bytes.
		byte[] ret = new byte[payloadType / 255 + 1 + payload.length / 255 + 1 + payload.length];
		int pos = 0;
		int value = payloadType;
		while (value >= 255)
		{
			ret[pos++] = (byte)0xff;
			value -= 255;
		}
		ret[pos++] = (byte)value;
		value = payload.length;
		while (value >= 255)
		{
			ret[pos++] = (byte)0xff;
			value -= 255;
		}
		ret[pos++] = (byte)value;
		System.arraycopy(payload, 0, ret, pos, payload.length);
		return ret;
	}
}
