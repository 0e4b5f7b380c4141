/*
 * Pairs a VOD transcoder destination with a bitrate through accessors. The San Jose and Smooth
 * Streaming destination index classes implement it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

public interface IHTTPStreamerTranscoderVODDestinationIndex
{
	public TranscoderVODDestination getTranscoderVODDestination();
	public void setTranscoderVODDestination(TranscoderVODDestination transcoderVODDestination);
	public int getBitrate();
	public void setBitrate(int bitrate);
}
