/*
 * San Jose VOD transcoder index with maxWidth and maxHeight, zero until set.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

public class HTTPStreamerSanJoseTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	public int maxWidth = 0;
	public int maxHeight = 0;
}
