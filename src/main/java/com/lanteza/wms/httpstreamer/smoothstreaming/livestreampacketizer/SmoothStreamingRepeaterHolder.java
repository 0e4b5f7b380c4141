/*
 * Holds one repeater item: a repeater type, a media type, a fragment id, and start and end times.
 * It also holds one payload chosen by the repeater type: a media packet, a fragment header with
 * its media info, or a text message. deserialize rebuilds an item from bytes, and
 * SmoothStreamingRepeaterList numbers items and trims them by fragment.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class SmoothStreamingRepeaterHolder
{
	/**
	 * Not part of the serialized form; SmoothStreamingRepeaterList.addRepeaterItem assigns it.
	 */
	private long sequence = 0;
	/**
	 * deserialize treats 8 as audio when choosing which media info to decode.
	 */
	private int type = 0;
	/**
	 * Selects the payload in deserialize; SmoothStreamingRepeaterList.trim treats value 1 as the
	 * start of a fragment.
	 */
	private int repeaterType = 0;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	// layout: repeaterType(1) type(1) fragmentId(8) startTime(8) endTime(8), then by repeater type:
	// 2 media packet (type, timecode, ctts, frameType, len, bytes), 3 header (len, bytes) and media info (len, bytes), 100 message (UTF)
	public static SmoothStreamingRepeaterHolder deserialize(byte[] bytes, int offset, int len)
	{
		try
		{
			// Reading is limited to len bytes from offset. Running short throws EOFException,
			// which is caught, so the method returns null. The common part takes 26 bytes
			// (1+1+8+8+8), read big-endian by DataInputStream.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes, offset, len));
			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			// readByte is signed, so a stored byte above 127 arrives negative and matches none of
			// the cases.
			holder.repeaterType = dis.readByte();
			holder.type = dis.readByte();
			holder.fragmentId = dis.readLong();
			holder.startTime = dis.readLong();
			holder.endTime = dis.readLong();
			switch (holder.repeaterType)
			{
				case 2:
				{
					SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
					packet.setType(dis.readByte());
					packet.setTimecode(dis.readLong());
					packet.setCTTS(dis.readInt());
					packet.setFrameType(dis.readByte());
					// A negative length makes the allocation throw, which also ends in null. Type
					// 2 needs 18 bytes plus the data after the common part.
					byte[] data = new byte[dis.readInt()];
					dis.readFully(data);
					packet.getFragmentList().addPacketFragment(new PacketFragment(data));
					holder.mediaPacket = packet;
					break;
				}
				case 3:
				{
					byte[] header = new byte[dis.readInt()];
					dis.readFully(header);
					holder.fragmentHeader = new SmoothStreamingFragmentHeader();
					holder.fragmentHeader.setHeaderData(new PacketFragment(header));
					byte[] info = new byte[dis.readInt()];
					dis.readFully(info);
					// Any type other than 8 goes to the video media info.
					if (holder.type == 8)
						holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(info, 0, info.length);
					else
						holder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(info, 0, info.length);
					break;
				}
				case 100:
					// readUTF expects a two-byte length followed by modified UTF-8.
					holder.repeaterMessage = dis.readUTF();
					break;
			}
			// A repeater type without a case, such as 1, returns a holder with only the common
			// fields.
			return holder;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.deserialize: " + e.toString());
		}
		return null;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
