/*
 * Holds one media packet with its timecodes, codec, type and flags. It can also act as a group:
 * addHolder collects other holders, and the group takes its packet, timecodes and codec from the
 * first one added. A group keeps a running count and byte total of the non-config packets it
 * receives, and a duration that spans from its first holder to the end of its latest.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerPacketHolder
{
	private AMFPacket packet = null;
	private List<LiveStreamPacketizerPacketHolder> holders = null;
	private long timecode = 0;
	private long timecode90 = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	public LiveStreamPacketizerPacketHolder()
	{
	}

	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		// Size and duration come from the packet only for non-config packets. A codec config
		// holder, or one without a packet, keeps dataLen and duration at 0.
		if (packet != null && !codecConfig)
		{
			this.dataLen = packet.getSize();
			this.duration = (int)packet.getTimecode();
		}
	}

	public void addHolder(LiveStreamPacketizerPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
		holders.add(holder);
		// Config holders go into the list but are not counted in packetCount or dataLen.
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += holder.dataLen;
		}
		if (holders.size() == 1)
		{
			this.packet = holder.packet;
			this.timecode = holder.timecode;
			this.timecode90 = holder.timecode90;
			this.duration = holder.duration;
			this.codec = holder.codec;
		}
		else
			this.duration = (int)(holder.timecode - this.timecode + holder.duration);
	}

	public List<? extends LiveStreamPacketizerPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}

	public int getDuration()
	{
		return duration;
	}

	public int getCodec()
	{
		return codec;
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

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
}
