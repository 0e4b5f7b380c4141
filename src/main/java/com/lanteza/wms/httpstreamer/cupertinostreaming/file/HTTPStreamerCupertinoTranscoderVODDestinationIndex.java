/*
 * Describes one transcoder VOD destination as a playlist entry; the session's indexTranscoderVOD
 * fills it in.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

public class HTTPStreamerCupertinoTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	/**
	 * Video then audio codec strings, joined by a comma; empty when neither is known.
	 */
	public String codecStr = "";
	/**
	 * Width x height, or empty when unknown.
	 */
	public String resolutionStr = "";
	public boolean addAudioOnlyParam = false;
	private TranscoderVODDestination transcoderVODDestination = null;
	/**
	 * Total bitrate, made unique among destinations by the session.
	 */
	private int bitrate = 0;

	public TranscoderVODDestination getTranscoderVODDestination()
	{
		return transcoderVODDestination;
	}

	public void setTranscoderVODDestination(TranscoderVODDestination transcoderVODDestination)
	{
		this.transcoderVODDestination = transcoderVODDestination;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
}
