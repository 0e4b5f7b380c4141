/*
 * Wraps one media packet with its timing, codec and encryption details, or acts as a group that
 * collects child holders. A group is built with the no-argument constructor and filled through
 * addHolder. addHolder takes the first child's packet and timecodes, counts non-configuration
 * children and their sizes, and stretches the duration to reach the end of the latest child.
 * getFirstPacket and getLastPacket descend through nested groups to a leaf packet. Codec
 * configuration packets add nothing to the byte size or the packet count.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;

	private List<DvrPacketHolder> holders = null;
	/**
	 * Timecodes stay at -1 until a constructor, a setter or addHolder sets them.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		super();
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = timecode;
		this.packetTimecode90 = timecode90;
		// A configuration packet leaves both dataLen and duration at 0.
		if (packet != null && !codecConfig)
		{
			this.dataLen += computePacketSize(packet);
			// The packet's own timecode, cast to int, is taken as the initial duration.
			this.duration = (int) packet.getTimecode();
		}
	}

	private final int computePacketSize(AMFPacket packet)
	{
		int dataLen = packet.getSize();
		// FLV audio tag carrying AAC
		if (packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10)
		{
			// Such packets count 5 bytes more than their stored size; for example, a 200-byte AAC
			// packet counts as 205.
			dataLen += 5;
		}
		return dataLen;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public DvrPacketHolder()
	{
		super();
	}

	public void setPacketTimecode(long timecode)
	{
		this.packetTimecode = timecode;
	}

	public long getPacketTimecode()
	{
		return this.packetTimecode;
	}

	public void setPacketTimecode90(long timecode)
	{
		this.packetTimecode90 = timecode;
	}

	public long getPacketTimecode90()
	{
		return this.packetTimecode90;
	}

	public void setUtcTimecode(long timecode)
	{
		this.utcTimecode = timecode;
	}

	public long getUtcTimecode()
	{
		return this.utcTimecode;
	}

	public void addHolder(DvrPacketHolder packet)
	{
		// The list is created on the first child and that child is added at once, so a holder
		// becomes a group only when it has at least one child.
		if (holders == null)
			holders = new ArrayList<DvrPacketHolder>();

		holders.add(packet);

		// Only non-configuration children raise packetCount and dataLen; configuration children
		// are still stored in the list.
		if (!packet.isCodecConfig())
		{
			this.packetCount++;
			this.dataLen += computePacketSize(packet.getPacket());
		}

		// The first child sets the group's packet, timecodes and metadata packet.
		if (holders.size() == 1)
		{
			this.packet = packet.packet;
			this.packetTimecode = packet.packetTimecode;
			this.packetTimecode90 = packet.packetTimecode90;
			this.metaDataPacket = packet.metaDataPacket;
		}
		else
		{
			if (holders.size() > 1)
			{
				// Duration runs from the first child's timecode to the end of this child. For
				// example, a first child at 1000 and this one at 1066 lasting 23 give 89.
				this.duration = (int) (packet.packetTimecode - this.packetTimecode + packet.duration);
			}
		}
	}

	public boolean isGroup()
	{
		return holders != null;
	}

	public List<DvrPacketHolder> getHolders()
	{
		return this.holders;
	}

	public int getPacketCount()
	{
		return this.packetCount;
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

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public int getDuration()
	{
		return this.duration;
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

	static public AMFPacket getLastPacket(DvrPacketHolder packetHolder)
	{
		// Recurses into the last child until it reaches a holder that is not a group.
		if (packetHolder.isGroup())
		{
			List<DvrPacketHolder> holders = packetHolder.getHolders();
			return getLastPacket(holders.get(holders.size() - 1));
		}
		return packetHolder.getPacket();
	}

	static public AMFPacket getFirstPacket(DvrPacketHolder packetHolder)
	{
		if (packetHolder.isGroup())
		{
			return getFirstPacket(packetHolder.getHolders().get(0));
		}
		// A leaf made with the no-argument constructor returns null here.
		return packetHolder.getPacket();
	}

	public void addEncryption(IDvrEncryptionInfo ei)
	{
		// The holder is already created in the field initializer; this check only rebuilds it if
		// the field is null.
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();

		encryptions.addEncryption(ei);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> ei)
	{
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();

		encryptions.addEncryptions(ei);
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	public String toString()
	{
		String s_key = "";
		String s_cfg = "";

		if (this.key)
			s_key = Base64.replace(119 - 4,
					"");

		if (this.codecConfig)
			s_cfg = Base64.replace(-8 - 16,
					"");

		String s_flags = String.format(Base64.replace(45 * 57, ""), s_key, s_cfg);

		String media_type = "";
		// Only FLV tag types 8 (audio) and 9 (video) get their own label.
		switch (this.type)
		{
			case 8:
				media_type = "";
				break;
			case 9:
				media_type = "";
				break;
			default:
				media_type = "";
		}

		return String.format(JSON.insert("", -27 - -37), media_type, packetTimecode, utcTimecode, duration, s_flags,
				codec, packetCount, dataLen, encryptions.size(), packet);
	}
}
