/*
 * Converts DVR audio and video packet holders into transport-stream or audio-only blocks and
 * appends them to a Cupertino chunk, always one block behind. init stores the track setup and
 * holds a header block built for the mode. addToChunk converts each packet and hands it to
 * replaceHolder, which writes the previously held block to the chunk, passing it through a chunk
 * encryptor first when one is set. Because the newest block stays held, a final
 * replaceHolder(null, ...) is what flushes it and tells the encryptor that it was the last block.
 * setEncryptor must come before init if the header is to be built as encrypted.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class DvrCupertinoTSPacketizer
{
	private static final Class<DvrCupertinoTSPacketizer> logClass = DvrCupertinoTSPacketizer.class;
	private static final Object logTag = Base64.replace(-29 - -55, "");

	/**
	 * One packetizer serves the whole chunk and keeps state across calls: ingested video codec
	 * config and counters that a mode 1 header may reset.
	 */
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
	
	private int mode;
	
	/**
	 * Block converted but not yet written; it waits here until the next replaceHolder call, so the
	 * chunk encryptor learns whether it is the last one.
	 */
	private CupertinoTSHolder currentHolder = null;
	private LiveStreamPacketizerCupertinoChunk chunk = null;
	private ICupertinoEncryptor encryptor = null;
	private int trackIndex = 0;
	private MediaCodecInfoVideo videoInfo = null;
	private int audioTrackId = 0;
	private MediaCodecInfoAudio audioInfo = null;
	private DvrPlayerAdapterContextCupertino playerContext = null;
	
	/**
	 * Static, so the cap of 8 logged encryption failures is shared by every instance in the
	 * process.
	 */
	private static int errorCount = 0;

	/**
	 * Any block already held is written before the new header is held. The header holder is typed
	 * 18 with codec -1 and a 90 kHz timestamp, e.g. timecode 2000 gives 180000. When the mode
	 * builds no header, nothing new is held.
	 */
	public void init(LiveStreamPacketizerCupertinoChunk chunk, DvrPlayerAdapterContextCupertino playerContext, int mode, int trackIndex, MediaCodecInfoVideo videoInfo, int audioTrackId, MediaCodecInfoAudio audioInfo, long timecode)
	{
		this.chunk = chunk;
		this.playerContext = playerContext;
		this.mode = mode;
		this.trackIndex = trackIndex;
		this.videoInfo = videoInfo;
		this.audioTrackId = audioTrackId;
		this.audioInfo = audioInfo;
		byte[] block = buildChunkHeader(this.playerContext, mode, trackIndex, videoInfo, audioTrackId, audioInfo, timecode);
		if (block != null)
			replaceHolder(new CupertinoTSHolder(18, -1, block, 0, block.length, timecode, timecode*90), false);
	}

	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;

		// A sample encryptor is given to the packetizer so samples are encrypted during
		// conversion; otherwise the packetizer gets none, and only replaceHolder's chunk
		// encryption path can apply.
		if (encryptor.isSampleEncryptor())
			packetizer.setEncryptor(encryptor);
		else
			packetizer.setEncryptor(null);
	}

	public void addToChunk(CupertinoPacketHolder packetHolder, int audioSourceFormat)
	{
		if (packetHolder == null || packetizer == null)
			return;

		CupertinoTSHolder holder = null;

		// Type 8 is audio, 9 video; 18 is the header type and is ignored here.
		if (packetHolder.getType() == 8)
		{
			byte[] block = null;
			
			// audioSourceFormat picks the output: 2 MP3, 3 AAC, 4 AC3, anything else transport
			// stream.
			if (audioSourceFormat == 2)
				block = packetizer.audioPacketsToMP3(packetHolder.getHolders());
			else if (audioSourceFormat == 3)
				block = packetizer.audioPacketsToAAC(packetHolder.getHolders());
			else if (audioSourceFormat == 4)
				block = packetizer.audioPacketsToAC3(packetHolder.getHolders());
			else
				block = packetizer.audioPacketsToTS(packetHolder.getHolders());

			if (block != null)
			{
				holder = new CupertinoTSHolder(8, packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode(), packetHolder.getTimecode90()); 
				holder.setDataLen(packetHolder.getDataLen());
			}
			// Runs even when conversion gave null: the held block is then written and marked final
			// to the encryptor, and nothing stays held.
			replaceHolder(holder, false);
		}
		else if (packetHolder.getType() == 9)
		{
			if (packetHolder.isCodecConfig())
			{
				// Codec config produces no block, so the held block stays held.
				packetizer.videoCodecConfigIngest(packetHolder.getPacket());
			}
			else
			{
				byte[] block = packetizer.videoPacketToTS(packetHolder);
				if (block != null)
				{
					holder = new CupertinoTSHolder(9, packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					holder.setDataLen(packetHolder.getDataLen());
					// The key flag lets writeHolder count key frames.
					holder.setKey(packetHolder.isKey());
				}
				replaceHolder(holder, false);
			}
		}
		else if (packetHolder.getType() == 18)
		{
		}
	}

	private final byte[] buildChunkHeader(DvrPlayerAdapterContextCupertino playerContext, int mode, int trackIndex, MediaCodecInfoVideo videoInfo, int audioTrackId, MediaCodecInfoAudio audioInfo, long timecode)
	{
		byte[] block = null;
		boolean encrypted = false;
		if (encryptor != null && encryptor.isSampleEncryptor())
			encrypted = true;

		// Mode 1 gets a transport-stream header, modes 2 to 4 an ID3 tag header stamped with
		// timecode*90; any other mode returns null.
		if (mode == 1)
		{
			if (playerContext != null)
			{
				if(playerContext.onChunkStartResetCounter)
					packetizer.resetCounters();	
			}
			block = packetizer.getTSHeader(trackIndex, videoInfo, audioTrackId, audioInfo, encrypted);
		}
		else if (mode == 3 || mode == 2 || mode == 4)
		{
			block = CupertinoTSPacketizer.getAudioID3TagHeader(timecode*90, audioTrackId, audioInfo, encrypted);
		}

		return block;
	}

	// Writes out the held block (chunk-encrypting it first if needed) and holds the new one
	final void replaceHolder(CupertinoTSHolder holder, boolean immediate)
	{
		if (currentHolder != null)
		{
			if (this.encryptor != null && this.encryptor.isChunkEncryptor())
			{
				byte[] block = currentHolder.getBlock();
				int offset = currentHolder.getOffset();
				int len = currentHolder.getLen();

				try
				{
					// The last argument is true when no block follows, marking this one as final.
					block = encryptor.encryptChunk(block, offset, len, holder == null);
					// The encrypted bytes replace the held block from offset 0; on null or an
					// exception the block is written as it was.
					if (block != null)
					{
						currentHolder.setBlock(block);
						currentHolder.setOffset(0);
						currentHolder.setLen(block.length);
					}
				}
				catch (Exception e)
				{
					if (errorCount < 8)
					{
						WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(1353 / 207, ""), logTag, offset, len, e.getMessage()), e);
						errorCount++;
						e.printStackTrace();
					}
				}
			}
			writeHolder(currentHolder);
			currentHolder = null;
		}
		currentHolder = holder;
	}

	/**
	 * With no chunk the block is dropped. Only types 9 and 8 update counts; a header adds bytes
	 * only.
	 */
	private final void writeHolder(CupertinoTSHolder holder)
	{
		if (chunk == null || holder == null)
			return;

		byte[] block = holder.getBlock();
		switch (holder.getType())
		{
			case 9:
				chunk.incVideoCount();
				if (holder.isKey())
					chunk.incVideoKeyCount();
				break;
			case 8:
				chunk.incAudioCount();
				break;
		}
		
		int offset = holder.getOffset();
		int len = holder.getLen();
		chunk.addBlock(block, offset, len);
		// The data size added is the source packet's length set in addToChunk, not the converted
		// block length.
		chunk.incDataSize(holder.getDataLen());
	}
	
}
