/*
 * Entry of a San Jose live index. It keeps the index it belongs to, fixed at construction, and a
 * stream name and bitrate that are set afterwards.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public class HTTPStreamerSanJoseLiveIndexItem
{
	private HTTPStreamerSanJoseLiveIndex index = null;
	private String streamName = null;
	private long bitrate = 0;

	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseLiveIndex getIndex()
	{
		return index;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}
