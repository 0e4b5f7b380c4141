package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

// The 16 bit RTP sequence number extended across its rollovers
public class RTPSequence
{
	private long value = -1;

	public void handleRTPPacket(RTPTrack track, byte[] data, int offset, int size)
	{
		if (size < 4)
			return;
		int seq = ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
		if (value < 0)
		{
			value = seq;
			return;
		}
		int last = (int)(value & 0xFFFF);
		long cycles = value & ~0xFFFFL;
		int delta = seq - last;
		if (delta < -0x8000)
			cycles += 0x10000;
		else if (delta > 0x8000 && cycles > 0)
			cycles -= 0x10000;
		value = cycles | seq;
	}

	public long longValue()
	{
		return value;
	}
}
