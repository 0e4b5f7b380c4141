package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

// 0xFF stuffing bytes for the adaptation fields of MPEG-TS packets
public class RTPMPEGTSFill
{
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xFF);
	}
}
