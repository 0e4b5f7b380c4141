/*
 * Per-stream entry of a live DASH index. It holds stream metadata (sizes, bitrates, timescales,
 * codec info, language, encryption info) and a list of segment items, and it keeps a reference to
 * a live packetizer that supplies every chunk. Each chunk getter forwards its arguments unchanged
 * to the packetizer. Any exception is caught, its text is logged, and null is returned, so callers
 * must expect null. Until setLivePacketizer is called, each getter hits a NullPointerException
 * that is handled the same way, while indexStream does nothing.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMPEGDashLiveIndexItem
{
    protected static final Class<HTTPStreamerMPEGDashLiveIndexItem> CLASS = HTTPStreamerMPEGDashLiveIndexItem.class;
    protected static final String CLASSNAME = "";

    protected String metaData = null;
    /**
     * Sizes start at -1 to mark "not yet known", unlike bitrates, timescales and rates, which
     * start at 0.
     */
    protected int width = -1;
    protected int height = -1;
    protected int displayWidth = -1;
    protected int displayHeight = -1;
    protected long duration = -1;
    protected long bitrate = 0;
    protected long bitrateVideo = 0;
    protected long bitrateAudio = 0;
    protected long timescaleVideo = 0;
    protected long timescaleAudio = 0;
    protected double frameRate = 0.0;
    protected int sampleRate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
    protected String streamName = null;
    protected String mimeType = Base64.replace(95 + 108, "");
    /**
     * Segment items in insertion order. An item's position here is the number addIndexItem
     * returned for it.
     */
    protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
    /**
     * Owning live index. It is set only by the constructor and has no setter in this class.
     */
    protected HTTPStreamerMPEGDashLiveIndex index = null;
    /**
     * Both codec info objects are created with the entry, and no setter here replaces them. The
     * getters therefore return these same instances, and callers fill them in place.
     */
    protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
    protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected String audioLang = null;
	protected MPEGDashEncInfo encInfo = null;
	/**
	 * The only source of chunks and init segments for the getters below.
	 */
	protected LiveStreamPacketizerMPEGDash livePacketizerMPEGDash;
	protected int nextVideoTimecodeIndex = 0;
	protected int nextAudioTimecodeIndex = 0;
    
    public HTTPStreamerMPEGDashLiveIndexItem(HTTPStreamerMPEGDashLiveIndex index)
    {
    	this.index = index;
    }
    
    /**
     * Returns the zero-based position of the appended item: the first call on an empty list
     * returns 0, the next 1. Nothing checks for duplicates, so adding the same item twice gives it
     * two positions.
     */
    public int addIndexItem(IHTTPStreamerMPEGDashIndexItem item)
    {
    	items.add(item);
    	return items.size()-1;
    }
   
    public int getItemCount()
    {
    	return items.size();
    }
    
    /**
     * Only the upper bound is checked. With 3 items, index 3 or more yields null, while a negative
     * index goes on to List.get, which throws IndexOutOfBoundsException.
     */
    public IHTTPStreamerMPEGDashIndexItem getIndexItem(int index)
    {
    	if (index < items.size())
    		return items.get(index);
    	return null;
    }
    
	public void setEncInfo(MPEGDashEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}
	
	public MPEGDashEncInfo getEncInfo()
	{
		return encInfo;
	}
	
	public String getMimeType()
	{
		return this.mimeType;
	}
    
	public void setMimeType(String mt)
	{
		this.mimeType = mt;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getTimescaleAudio()
	{
		return timescaleAudio;
	}

	public void setTimescaleAudio(long timescaleAudio)
	{
		this.timescaleAudio = timescaleAudio;
	}
	
	public long getTimescaleVideo()
	{
		return timescaleVideo;
	}

	public void setTimescaleVideo(long timescaleVideo)
	{
		this.timescaleVideo = timescaleVideo;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public String getStreamName()
	{
		return this.streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getWidth()
	{
		return width;
	}
	
	public void setWidth(int width)
	{
		this.width = width;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	public long getBitrate()
	{
		return this.bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public long getBitrateAudio()
	{
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrateAudio)
	{
		this.bitrateAudio = bitrateAudio;
	}

	public long getBitrateVideo()
	{
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrateVideo)
	{
		this.bitrateVideo = bitrateVideo;
	}
	
	
	public String getAudioLang()
	{
		return audioLang;
	}

	public void setAudioLang(String audioLang)
	{
		this.audioLang = audioLang;
	}

	public LiveStreamPacketizerMPEGDash getLivePacketizer()
	{
		return livePacketizerMPEGDash;
	}
	
	public void setLivePacketizer(LiveStreamPacketizerMPEGDash livePacketizerMPEGDash)
	{
		this.livePacketizerMPEGDash = livePacketizerMPEGDash;
	}
	
	/**
	 * Only this entry is handed to the packetizer; the session and stream name arguments go no
	 * further. With no packetizer set, the call returns without indexing.
	 */
	public void indexStream(IHTTPStreamerSession httpStreamerSession, String streamName)
	{
		if (livePacketizerMPEGDash != null)
			livePacketizerMPEGDash.indexStream(this);
	}
	
	/**
	 * Init segment for the combined stream in the given buffer. On failure only the exception's
	 * toString is logged, so no stack trace appears, and null is returned.
	 */
	public MPEGDashDashChunk getMediaInit(int bufferId)
	{
		MPEGDashDashChunk initChunk = null;
		try
		{
			initChunk = livePacketizerMPEGDash.getMediaInit(bufferId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.replace(102 + 35, "") + e.toString());
		}
		return initChunk;
	}
	
	/**
	 * Looks up a combined chunk by playback type and start timecode. A null from the packetizer
	 * and a caught exception look the same to the caller.
	 */
	public MPEGDashDashChunk getMediaChunk(int playbackType, long startTimecode)
	{
		MPEGDashDashChunk dashChunk = null;
		try
		{
			dashChunk = livePacketizerMPEGDash.getMediaChunk(playbackType, startTimecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.replace(21 * 57, "") + e.toString());
		}
		return dashChunk;
	}
	
	/**
	 * Same as getMediaChunk, but it passes a frame PTS where getMediaChunk passes a start
	 * timecode.
	 */
	public MPEGDashDashChunk getMediaChunkByTime(int playbackType, long framePTS)
	{
		MPEGDashDashChunk dashChunk = null;
		try
		{
			dashChunk = livePacketizerMPEGDash.getMediaChunkByTime(playbackType, framePTS);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.replace(-44 - -10, "") + e.toString());
		}
		return dashChunk;
	}
	
	/**
	 * Video-only init segment for the buffer id. It follows the same catch, log and return-null
	 * pattern as the combined getters.
	 */
	public MPEGDashDashChunk getVideoInit(int bufferId)
	{
		MPEGDashDashChunk initChunk = null;
		try
		{
			initChunk = livePacketizerMPEGDash.getVideoInit(bufferId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.replace(2 - 26, "") + e.toString());
		}
		return initChunk;
	}
	
	/**
	 * Video-only chunk by start timecode. Only the log prefix differs from the other getters.
	 */
	public MPEGDashDashChunk getVideoChunk(int playbackType, long startTimecode)
	{
		MPEGDashDashChunk dashChunk = null;
		try
		{
			dashChunk = livePacketizerMPEGDash.getVideoChunk(playbackType, startTimecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 47 + 1) + e.toString());
		}
		return dashChunk;
	}
	
	/**
	 * Video-only chunk located by frame PTS.
	 */
	public MPEGDashDashChunk getVideoChunkByTime(int playbackType, long framePTS)
	{
		MPEGDashDashChunk dashChunk = null;
		try
		{
			dashChunk = livePacketizerMPEGDash.getVideoChunkByTime(playbackType, framePTS);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.replace(50 + 5, "") + e.toString());
		}
		return dashChunk;
	}
	
	/**
	 * Audio-only init segment for the buffer id.
	 */
	public MPEGDashDashChunk getAudioInit(int bufferId)
	{
		MPEGDashDashChunk initChunk = null;
		try
		{
			initChunk = livePacketizerMPEGDash.getAudioInit(bufferId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", -48 - 29) + e.toString());
		}
		return initChunk;
	}
	
	/**
	 * Audio-only chunk by start timecode.
	 */
	public MPEGDashDashChunk getAudioChunk(int playbackType, long startTimecode)
	{
		MPEGDashDashChunk dashChunk = null;
		try
		{
			dashChunk = livePacketizerMPEGDash.getAudioChunk(playbackType, startTimecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 90 + 67) + e.toString());
		}
		return dashChunk;
	}
	
	/**
	 * Audio-only chunk located by frame PTS. Like every getter here, it returns null after logging
	 * if the packetizer throws.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int playbackType, long framePTS)
	{
		MPEGDashDashChunk dashChunk = null;
		try
		{
			dashChunk = livePacketizerMPEGDash.getAudioChunkByTime(playbackType, framePTS);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.replace(7 * 63, "") + e.toString());
		}
		return dashChunk;
	}
}
