/*
 * Collects the byte blocks of one output chunk in order, keeping a running total of their lengths
 * in size, together with per-chunk timing, encryption, codec and counter state. addBlock appends a
 * block and insertBlock places one at any index, and both add its length to size. The header and
 * footer helpers build small byte arrays and hand them to addBlock or insertBlock. Because
 * addMDATHeader writes size plus its own 8 bytes, it counts only the blocks already present when
 * it is called.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Sum of the lengths of all blocks added through addBlock or insertBlock; setSize overrides
	 * it, and setBlockList does not update it.
	 */
	private int size = 0;
	/**
	 * A separate counter, changed only by setDataSize and incDataSize and not tied to the block
	 * list.
	 */
	private int dataSize = 0;
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;
	
	public LiveStreamPacketizerSanJoseChunk(int id)
	{
		this.chunkIndex = id;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}
	
	public void addBlock(byte[] b, int offset, int len)
	{
		blockList.add(new LiveStreamingSanJoseBlock(b, offset, len));
		size += len;
	}

	public void insertBlock(int index, byte[] b, int offset, int len)
	{
		blockList.add(index, new LiveStreamingSanJoseBlock(b, offset, len));
		size += len;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}
	
	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}
	
	public int getBlockCount()
	{
		return blockList.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}
	
	public void incDataSize(int dataSize)
	{
		this.dataSize += dataSize;
	}
	
	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}
	
	public void incAudioCount()
	{
		audioCount++;
	}
	
	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	
	/**
	 * Appends an 11-byte header: a type byte, dataSize as 3 bytes high byte first, the low 24 bits
	 * of timecode high byte first followed by its bits 24 to 31, then three zero bytes. For
	 * dataSize 300 the size bytes are 00 01 2C; for timecode 0x12345678 the timecode bytes are 34
	 * 56 78 12.
	 */
	public void addRTMPHeader(int type, int dataSize, long timecode)
	{
		byte[] cHeader = new byte[11];
		
		int index = 0;
		cHeader[0 + index] = (byte)type;
		index++;
		
		// Sizes above 0xFFFFFF lose their upper bits, since only three bytes are written.
		cHeader[0 + index] = (byte)(0xFF & (dataSize >> 16));
		cHeader[1 + index] = (byte)(0xFF & (dataSize >> 8));
		cHeader[2 + index] = (byte)(0xFF & dataSize);
		index+=3;
		
		cHeader[0 + index] = (byte)(0xFF & (timecode >> 16));
		cHeader[1 + index] = (byte)(0xFF & (timecode >> 8));
		cHeader[2 + index] = (byte)(0xFF & timecode);
		cHeader[3 + index] = (byte)(0xFF & (timecode >> 24));
		index+=4;
		
		cHeader[0 + index] = 0x0;
		cHeader[1 + index] = 0x0;
		cHeader[2 + index] = 0x0;
		index+=3;
		
		addBlock(cHeader, 0, cHeader.length);
	}
	
	/**
	 * Appends the 4-byte length of the whole tag, dataLen plus the 11 header bytes, high byte
	 * first; dataLen 300 gives 311, written as 00 00 01 37.
	 */
	public void addRTMPFooter(int dataLen)
	{
		byte[] bFooter = new byte[4];
		
		int index = 0;
		int tagLength = dataLen + 11;
		bFooter[0 + index] = (byte)(0xFF & (tagLength >> 24));
		bFooter[1 + index] = (byte)(0xFF & (tagLength >> 16));
		bFooter[2 + index] = (byte)(0xFF & (tagLength >> 8));
		bFooter[3 + index] = (byte)(0xFF & tagLength);
		
		addBlock(bFooter, 0, bFooter.length);
	}
	
	/**
	 * Prepends an 8-byte header: the first four bytes hold size plus 8 and the last four are the
	 * bytes of a fixed four-character string. For a chunk of 1000 bytes the length field holds
	 * 1008, and insertBlock then raises size to 1008, so size and the header agree.
	 */
	public void addMDATHeader()
	{
		byte mdatHeader[] = new byte[8];
		
		int totalSize = size+8;
		
		BufferUtils.intToByteArray(totalSize, mdatHeader, 0, 4);
		System.arraycopy(JSON.insert("", 67 + 68).getBytes(), 0, mdatHeader, 4, 4);
		
		// Index 0 puts this header ahead of every block added earlier.
		insertBlock(0, mdatHeader, 0, mdatHeader.length);
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}
	
	

}
