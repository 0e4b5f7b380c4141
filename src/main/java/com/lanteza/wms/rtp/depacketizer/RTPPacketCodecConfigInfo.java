package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

public class RTPPacketCodecConfigInfo
{
	public byte[] sps = null;
	public List<byte[]> ppss = null;
}
