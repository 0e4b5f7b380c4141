/*
 * Turns a list of packet holders into the blocks of a chunk. It first shifts every 90 kHz timecode
 * by an optional offset and writes a stream header. It then walks the holders in order: video is
 * packetized one packet at a time, audio is batched into groups, and data events become ID3
 * blocks. Finally it flushes leftover audio and writes a footer. The packetizer instance is kept
 * across calls, so its counters carry over from chunk to chunk unless resetting is enabled.
 * Holders are shifted in place, so passing the same list to fillChunk twice adds the offset twice.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.List;

// builds a VOD chunk (transport stream or packed audio) from the packets a media reader read for it
public class LiveStreamPacketizerCupertinoChunker
{
	/**
	 * Ten seconds at 90 kHz: 10 * 90000 = 900000 ticks, added to every timecode when addTSOffset
	 * is on.
	 */
	public static final long TS_OFFSET = 10 * 90000L;

	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
	/**
	 * Number of audio packets per block before a flush. setAudioGroupCount keeps it at 1 or more.
	 */
	private int audioGroupCount = 3;
	private boolean enableDataEvents = false;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = true;

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, boolean audioOnly, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> holders, int videoCodec, int audioCodec, ID3Frames id3Header, ID3Frames id3Footer, ICupertinoEncryptor encryptor, boolean isClientSegmented)
	{
		// Only a sample encryptor is handed to the packetizer. Any other encryptor is cleared from
		// it for this chunk.
		boolean sampleEncryption = encryptor != null && encryptor.isSampleEncryptor();
		packetizer.setEncryptor(sampleEncryption ? encryptor : null);
		// Mode 1, or the all-as-TS flag, selects transport stream output. Every other mode writes
		// raw audio behind an ID3 tag header.
		boolean isTS = chunk.getStreamMode() == 1 || packetizeAllStreamsAsTS;
		long offset = addTSOffset ? TS_OFFSET : 0;
		// Example: a start of 2000 with the offset on gives 2000 * 90 + 900000 = 1080000.
		long startTimecode90 = chunk.getStartTimecode() * 90L + offset;
		// Holders are shifted in place, so their timecodes and startTimecode90 share the same
		// base.
		for (CupertinoPacketHolder holder : holders)
			holder.setTimecode90(holder.getTimecode90() + offset);

		// The reset happens before the header is written, so the header is produced from fresh
		// packetizer counters.
		if (onChunkStartResetCounter)
			packetizer.resetCounters();
		// In the non-TS case, the ID3 header takes the first audio holder's shifted timecode, or
		// the chunk start when the chunk has no audio.
		if (isTS)
			addBlock(chunk, packetizer.getTSHeader(videoCodec, index.getCodecInfoVideo(), audioCodec, index.getCodecInfoAudio(), sampleEncryption));
		else
			addBlock(chunk, CupertinoTSPacketizer.getAudioID3TagHeader(firstAudioTimecode90(holders, startTimecode90), audioCodec, index.getCodecInfoAudio(), sampleEncryption));
		// The header data frames come right after the stream header. They are written only when
		// data events are enabled.
		addDataBlock(chunk, id3Header, startTimecode90, isTS);

		List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			// Holders without a packet are skipped.
			if (packet == null)
				continue;
			int type = holder.getType();
			// Type 9 is handled as video, 8 as audio, and 18 or 15 as data. Video is dropped
			// entirely when videoCodec is negative, and data is dropped unless data events are
			// enabled.
			if (type == 9 && videoCodec >= 0)
			{
				// Pending audio is flushed before each video packet, so the blocks keep the
				// holders' order.
				flushAudio(chunk, audioGroup, isTS);
				byte[] data = packet.getData();
				// A second byte of 0 marks codec configuration: the packet only feeds the
				// packetizer and adds no block and no count. Packets of one byte or less skip this
				// test.
				if (packet.getSize() > 1 && data[1] == 0)
				{
					packetizer.videoCodecConfigIngest(packet);
					continue;
				}
				// The frame is a key frame when the high nibble of the first byte is 1. For
				// example, 0x17 gives 1 (key) and 0x27 gives 2 (not key).
				boolean isKey = ((data[0] >> 4) & 0x0f) == 1;
				holder.setKey(isKey);
				// Counters and dataSize grow only when the packetizer returned a non-empty block.
				if (addBlock(chunk, packetizer.videoPacketToTS(holder)))
				{
					chunk.incVideoCount();
					if (isKey)
						chunk.incVideoKeyCount();
					chunk.incDataSize(packet.getSize());
				}
			}
			else if (type == 8)
			{
				audioGroup.add(holder);
				// Example: with the default count of 3, the third audio holder triggers a flush.
				// Audio therefore goes out in blocks of three unless a video packet or the end of
				// the list flushes it sooner.
				if (audioGroup.size() >= audioGroupCount)
					flushAudio(chunk, audioGroup, isTS);
			}
			else if ((type == 18 || type == 15) && enableDataEvents)
			{
				ID3Frames id3Frames = new ID3Frames();
				// The application context receives a fresh ID3Frames to fill. If it stays empty,
				// addDataBlock writes nothing.
				appContext.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, audioOnly, packet, id3Frames);
				addDataBlock(chunk, id3Frames, holder.getTimecode90(), isTS);
			}
		}
		// Flushes whatever audio is left after the last holder, before the footer.
		flushAudio(chunk, audioGroup, isTS);
		// The footer is stamped at start plus duration. For example, 1080000 + 6000 * 90 = 1620000
		// when the duration is 6000.
		addDataBlock(chunk, id3Footer, startTimecode90 + chunk.getDuration() * 90L, isTS);
	}

	private long firstAudioTimecode90(List<CupertinoPacketHolder> holders, long defaultTimecode90)
	{
		for (CupertinoPacketHolder holder : holders)
		{
			// Returns the already shifted value, because fillChunk adds the offset to the holders
			// before calling this.
			if (holder.getType() == 8)
				return holder.getTimecode90();
		}
		return defaultTimecode90;
	}

	private void flushAudio(LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> audioGroup, boolean isTS)
	{
		// An empty group writes nothing, so the repeated calls before each video packet do nothing
		// when no audio is pending.
		if (audioGroup.isEmpty())
			return;
		byte[] block = null;
		if (isTS)
			block = packetizer.audioPacketsToTS(audioGroup);
		else if (chunk.getStreamMode() == 2)
			block = packetizer.audioPacketsToMP3(audioGroup);
		else if (chunk.getStreamMode() == 4)
			block = packetizer.audioPacketsToAC3(audioGroup);
		else
			block = packetizer.audioPacketsToAAC(audioGroup);
		// A whole audio block adds one to audioCount no matter how many packets it holds, while
		// dataSize adds the size of every packet in it.
		if (addBlock(chunk, block))
		{
			chunk.incAudioCount();
			for (CupertinoPacketHolder holder : audioGroup)
				chunk.incDataSize(holder.getPacket().getSize());
		}
		// The group is cleared even when no block was produced, so those packets are not carried
		// into the next group.
		audioGroup.clear();
	}

	private void addDataBlock(LiveStreamPacketizerCupertinoChunk chunk, ID3Frames id3Frames, long timecode90, boolean isTS)
	{
		// A data block needs data events switched on and a non-empty frame set. TS output uses the
		// given timecode; the AAC path does not take it.
		if (!enableDataEvents || id3Frames == null || id3Frames.isEmpty())
			return;
		addBlock(chunk, isTS ? packetizer.dataPacketsToTS(id3Frames, timecode90) : packetizer.dataPacketsToAAC(id3Frames));
	}

	private boolean addBlock(LiveStreamPacketizerCupertinoChunk chunk, byte[] block)
	{
		// Null or empty output is dropped and reported as false, so callers skip their counters.
		if (block == null || block.length == 0)
			return false;
		chunk.addBlock(block, 0, block.length);
		return true;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		// Values below 1 become 1; for example, 0 or -5 give 1, so every audio packet is flushed
		// on its own.
		this.audioGroupCount = Math.max(audioGroupCount, 1);
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
		// The flag is kept both here and in the packetizer, and this setter updates both together.
		packetizer.setEnableDataEvents(enableDataEvents);
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	public void setAddTSOffset(boolean addTSOffset)
	{
		this.addTSOffset = addTSOffset;
	}
}
