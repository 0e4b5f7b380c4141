/*
 * Bundles a VOD destination with the H.264 chunk to transcode and the native transcoder settings
 * for it. The fields are set once in the constructor and have no setters.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;

public class TranscoderVODChunkContext
{
	private TranscoderVODDestination destination = null;
	private MediaReaderH264Chunk chunk = null;
	private TranscoderNativeVODTranscoderSettings settings = null;

	public TranscoderVODChunkContext(TranscoderVODDestination destination, MediaReaderH264Chunk chunk, TranscoderNativeVODTranscoderSettings settings)
	{
		this.destination = destination;
		this.chunk = chunk;
		this.settings = settings;
	}

	public TranscoderVODDestination getDestination()
	{
		return destination;
	}

	public MediaReaderH264Chunk getChunk()
	{
		return chunk;
	}

	public TranscoderNativeVODTranscoderSettings getSettings()
	{
		return settings;
	}
}
