/*
 * Groups the source video and audio settings with a property set. init only records the transcoder
 * and ignores the stream argument.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private WMSProperties properties = new WMSProperties();
	private LiveStreamTranscoder liveStreamTranscoder = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		// TranscoderStreamSourceAudio has no toString of its own, so the audio part prints
		// Object's default form.
		return "{video:" + video + ", audio:" + audio + "}";
	}
}
