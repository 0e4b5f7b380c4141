/*
 * Smooth Streaming VOD transcoder index with maxWidth, maxHeight and audioBitrate, all zero until
 * set.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

public class HTTPStreamerSmoothStreamerTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	public int maxWidth = 0;
	public int maxHeight = 0;
	public int audioBitrate = 0;
}
