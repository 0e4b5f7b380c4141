/*
 * Pairs a stream destination with the frame-size holder for its video output.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;

public class TranscoderVODDestination
{
	private TranscoderStreamDestination streamDestination = null;
	private TranscoderVideoFrameSizeHolder videoFrameSizeHolder = null;

	public TranscoderVODDestination(TranscoderStreamDestination streamDestination, TranscoderVideoFrameSizeHolder videoFrameSizeHolder)
	{
		this.streamDestination = streamDestination;
		this.videoFrameSizeHolder = videoFrameSizeHolder;
	}

	public TranscoderStreamDestination getStreamDestination()
	{
		return streamDestination;
	}

	public TranscoderVideoFrameSizeHolder getVideoFrameSizeHolder()
	{
		return videoFrameSizeHolder;
	}

	public boolean isAudioOnly()
	{
		// A destination is audio-only when it has no video track or its video is disabled. A
		// pass-through video track still counts as video.
		return streamDestination.getVideo() == null || streamDestination.getVideo().isDisable();
	}

	public String toString()
	{
		return "TranscoderVODDestination[" + streamDestination.getName() + "]";
	}
}
