/*
 * Carries one media packet between packetizer steps, together with its type, codec, timecode,
 * flags, optional metadata packet and codec info. The full constructor seeds dataLen with the
 * packet size only for packets that are not codec config, so config packets and null packets start
 * at 0; setDataLen can override it. toString formats type, codec, the config flag, timecode and
 * dataLen for logging.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class SanJosePacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	
	private IMediaCodecInfo codecInfo = null;
	
	public SanJosePacketHolder()
	{
		
	}
	
	public SanJosePacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		
		// A 512-byte packet gives dataLen 512 unless codecConfig is true.
		if (packet != null && !codecConfig)
			dataLen += packet.getSize();
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	public long getTimecode()
	{
		return timecode;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}
	
	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	
	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}
	
	public boolean isKey()
	{
		return key;
	}
	
	public void setKey(boolean isKey)
	{
		this.key=isKey;
	}

	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}
	
	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}
	
	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
	
	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}
	
	@Override
	public String toString()
	{
		// The config flag is printed as one of two fixed strings chosen by codecConfig.
		return String.format(JSON.insert("", 51 * 51),type,codec,(codecConfig) ? JSON.insert("", 45 * 63) : JSON.insert("", 125 + 74),timecode,dataLen);
	}
}
