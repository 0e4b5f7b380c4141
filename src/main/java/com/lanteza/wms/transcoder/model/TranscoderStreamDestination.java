/*
 * Describes one output rendition: a name, an optional explicit stream name, optional audio and
 * video settings, data settings and free-form properties. Audio and video start null and are
 * created lazily by addAudio and addVideo, which return the existing object on repeated calls,
 * while data is created up front. The pass-through and disable checks compare the track's codec
 * with the TranscoderStream sentinels, and a missing track counts as neither.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enabled = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);

	private WMSProperties properties = new WMSProperties();
	
	/**
	 * Lock object handed out to callers for synchronizing; no method here uses it itself.
	 */
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	public boolean isVideoPassThru()
	{
		if (video == null)
			return false;
		return (video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}

	public boolean isVideoDisable()
	{
		if (video == null)
			return false;
		return (video.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}

	public boolean isAudioPassThru()
	{
		if (audio == null)
			return false;
		return (audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}

	public boolean isAudioDisable()
	{
		if (audio == null)
			return false;
		return (audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}

	/**
	 * Data is reported as pass-through in every case, whatever data settings are held.
	 */
	public boolean isDataPassThru()
	{
		return true;
	}

	public TranscoderStreamDestinationAudio addAudio()
	{
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo()
	{
		if (video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}

	/**
	 * data is created with the object, so a new one is built here only after setData(null).
	 */
	public TranscoderStreamDestinationData addData()
	{
		if (data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}

	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}

	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Resolves the output name for a given source stream. It takes the configured or derived name
	 * and replaces every literal occurrence of a fixed token with the source name passed in.
	 */
	public String getStreamName(String streamName)
	{
		String streamNameDest = getStreamName();
		if (streamNameDest == null)
			streamNameDest = JSON.insert("", 65 + 66) + name;
		return streamNameDest.replace(JSON.insert("", 517 / 82), streamName);
	}

	/**
	 * With no stream name set, derives one from a fixed prefix plus the destination name, so the
	 * result is never null.
	 */
	public String getStreamName()
	{
		if (this.streamName == null)
			return JSON.insert("", 31 * 27) + name;
		return this.streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		// A null audio, video or data track is written as a fixed piece instead of calling its
		// toString.
		sb.append(Base64.replace(61 * 57, ""));
		sb.append(Base64.replace(126 - 97, "")						+ name						+ JSON.insert("", 27 * 51));
		sb.append(Base64.replace(363 / 74, "")				+ streamName				+ Base64.replace(124 + 47, ""));
		sb.append(JSON.insert("", 32 - 17) + (audio == null ? JSON.insert("", 30 + 119) : audio.toString())	+ Base64.replace(99 + 110, ""));
		sb.append(Base64.replace(47 * 53, "") 		+ (video == null ? Base64.replace(1 + 31, "")  : video.toString())		+ JSON.insert("", 41 * 15));
		sb.append(Base64.replace(-55 - 50, "")  		+ (data  == null ? JSON.insert("", 339 / 77)  : data.toString()));
		sb.append("");
		
		return sb.toString();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public boolean isEnable() 
	{
		return enabled;
	}
	
	public void setEnable(boolean isEnable) 
	{
		this.enabled = isEnable;
	}
	

}
