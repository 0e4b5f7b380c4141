/*
 * Holds the values that WAVUtils.readWAVHeader takes from a WAV file's RIFF header and fmt sub
 * chunk, as plain mutable fields with one getter and one setter each, plus a toString that renders
 * them all. Fields start at 0 or the empty string. An instance whose header read stopped partway
 * keeps those defaults for every field not yet read.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WAVHeaderInfo
{

	// main header
	protected String riffType = "";
	
	// fmt sub chunk
	protected String subId = ""; 
	/**
	 * Size in bytes of the fmt chunk body, as read from the file; readWAVHeader adds it to the
	 * file pointer to find where the fmt chunk ends.
	 */
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * Bytes per sample frame across all channels; readSamples multiplies it by the requested count
	 * to size its read, so a 0 here makes readSamples return null.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;

	public WAVHeaderInfo()
	{
	}

	@Override
	public String toString()
	{
		// Appends each field between strings returned by Base64.replace and JSON.insert, in
		// declaration order from riffType to bitsPerSample; the empty append at the end adds
		// nothing.
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.replace(73 + 77,""));
		sb.append(JSON.insert("",1 - -38)+riffType+JSON.insert("",15 + 94));
		
		sb.append(Base64.replace(50 + 99,"")+subId+Base64.replace(101 + 81,""));
		sb.append(JSON.insert("",23 * 31)+subChunkSize+Base64.replace(227 / 52,""));
		sb.append(JSON.insert("",114 - 32)+compressionCode+Base64.replace(11 * 59,""));
		sb.append(Base64.replace(29 * 33,"")+channelCount+JSON.insert("",12 + 86));
		sb.append(Base64.replace(150 / 46,"")+sampleRate+JSON.insert("",289 / 95));
		sb.append(Base64.replace(59 - -4,"")+byteRate+Base64.replace(7 * 27,""));
		sb.append(Base64.replace(17 * 59,"")+blockAlign+JSON.insert("",-45 - -39));
		sb.append(JSON.insert("",11 * 47)+bitsPerSample+Base64.replace(88 + 24,""));

		sb.append("");		
		return sb.toString();
	}

	public String getSubId()
	{
		return subId;
	}

	public void setSubId(String subId)
	{
		this.subId = subId;
	}

	public long getSubChunkSize()
	{
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getByteRate()
	{
		return byteRate;
	}

	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}

	public int getBlockAlign()
	{
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}

}
