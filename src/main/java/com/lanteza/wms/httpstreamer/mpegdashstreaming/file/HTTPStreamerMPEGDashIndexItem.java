/*
 * Serves one stream rendition for MPEG-DASH playback. It stores descriptive properties, keeps an
 * ordered list of child index items that are addressed as 1-based chunks, and owns a media reader
 * that fills chunk data. Callers open() the reader and call indexFile() so the reader can index
 * this rendition and encryption info can be attached to the child items. They then request init,
 * numbered or timed chunks for track types 0, 1 and 2. Every reader access happens under
 * mediaReaderLock, and close() releases the reader; with no open reader, each chunk getter returns
 * null.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashEncryptor;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncryptorFactory;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMPEGDashIndexItem
{
	protected static final Class<HTTPStreamerMPEGDashIndexItem> CLASS = HTTPStreamerMPEGDashIndexItem.class;
	protected static final String CLASSNAME = "";

	protected String metaData = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	/**
	 * The bitrate and timescale fields default to 0 and are only changed through their setters;
	 * the timescales are later used as divisors in by-time lookups.
	 */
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
	protected String mimeType = Base64.replace(475 / 74, "");
	/**
	 * Child items in chunk order: chunk number n maps to items.get(n-1), while addIndexItem
	 * reports the 0-based position.
	 */
	protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
	protected HTTPStreamerMPEGDashIndex index = null;
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected String vodTranscodeNGRP = null;
	protected String audioLang = null;
	
	protected MPEGDashEncInfo encInfo = null;

	/**
	 * Set only by open() when the created reader is an IMediaReaderMPEGDash, and cleared by
	 * close(); read and written only while holding mediaReaderLock.
	 */
	protected IMediaReaderMPEGDash mediaReader = null;
	protected Object mediaReaderLock = new Object();

	/**
	 * Rotating search cursors for findIndexByTimecode: track types 0 and 1 share the video cursor,
	 * and every other type uses the audio cursor.
	 */
	protected int nextVideoTimecodeIndex = 0;
	protected int nextAudioTimecodeIndex = 0;
	
	/**
	 * Builds a new encryptor for each chunk request from the item's own encInfo; it returns null
	 * when the item carries none, and fillChunk then receives null.
	 */
	private final IMPEGDashEncryptor createEncryptor(IHTTPStreamerMPEGDashIndexItem item)
	{
		IMPEGDashEncryptor encryptor = null;
		MPEGDashEncInfo encInfo = item.getEncInfo();
		if (encInfo != null)
		{
			encryptor = MPEGDashEncryptorFactory.createEncryptor(encInfo);
		}
		return encryptor;
	}
	

	public HTTPStreamerMPEGDashIndexItem(HTTPStreamerMPEGDashIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerMPEGDashIndex getIndex()
	{
		return index;
	}

	/**
	 * Returns the 0-based position, so the first item added returns 0 even though it is served as
	 * chunk 1.
	 */
	public int addIndexItem(IHTTPStreamerMPEGDashIndexItem item)
	{
		items.add(item);
		return items.size() - 1;
	}

	public int getItemCount()
	{
		return items.size();
	}
	
	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int i)
	{
		// Only the upper bound is checked; an index at or past the count returns null.
		if (i < items.size())
			return items.get(i);
		return null;
	}

	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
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

	/**
	 * Uses the span of the children instead of the stored duration whenever any exist: a first
	 * start of 2000 and a last stop of 62000 gives 60000. With no children the stored value,
	 * initially -1, is returned.
	 */
	public long getTrimmedDuration()
	{
		long duration = this.duration;
		if(items.size()>0)
		{
			IHTTPStreamerMPEGDashIndexItem startItem = items.get(0);
			IHTTPStreamerMPEGDashIndexItem endItem= items.get( items.size()-1 );
			duration = endItem.getStopTimecode() - startItem.getStartTimecode();
		}
		
		return duration;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	public void setEncInfo(MPEGDashEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}
	
	public MPEGDashEncInfo getEncInfo()
	{
		return encInfo;
	}
	
	public void indexFile(IHTTPStreamerSession httpStreamerSession, String key)
	{
		// The reader indexes this item first, under the lock, so the encryption info below is
		// applied to the items present after that step.
		synchronized (mediaReaderLock)
		{
			if (mediaReader!=null)
				mediaReader.indexFile(this);
		}
	
		// The combined key is used only in the log message below.
		String eKey = index.appInstance.getApplication().getName() + "" + index.appInstance.getName() + "" + key;
		// A null result replaces any earlier encInfo, but the children then keep whatever encInfo
		// they already had.
		encInfo = MPEGDashUtils.getEncInfo(index.appInstance, key);
		if (encInfo != null)
		{
			if (encInfo.getEncryptionKey() != null && encInfo.getURL() != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 43 + 40) + eKey + JSON.insert("", 630 / 149) + key + JSON.insert("", 39 + 102) + encInfo.getEncryptionKey().substring(28) + Base64.replace(56 - 35, "") + encInfo.getURL());
			}
			// Each child gets the same encInfo so createEncryptor can build an encryptor for every
			// chunk request.
			for (IHTTPStreamerMPEGDashIndexItem item : items)
			{
				item.setEncInfo(encInfo);
			}
		}
	}
	
	public void close()
	{
		try
		{
			synchronized (mediaReaderLock)
			{
				if(mediaReader!=null)
				{
					mediaReader.close();
				}
				// When close() throws, this assignment is skipped and the exception is logged
				// rather than rethrown.
				mediaReader = null;
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 61 - 53) + e.toString());
		}
	}
	
	public void open()
	{
		// Any reader already open is released first; close() takes the same monitor, which is
		// allowed because Java monitors are reentrant.
		synchronized (mediaReaderLock)
		{
			if(mediaReader!=null)
				this.close();
			
			mediaReader = null;
		}

		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String streamNameQuery = JSON.insert("", 35 * 17);
			String streamName = this.streamName;
			// With alias resolution on, the resolved name replaces streamName only in this local
			// copy; the field keeps the name that was set.
			if(resolvePlayAlias)
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
			
			// A null name leaves mediaReader null, so later chunk requests return null.
			if(streamName != null)
			{
				// The decoded pair gives the file name in element 0 and the query part in element
				// 1, and the query part builds the extension used to choose a reader.
				String streams[] = ModuleUtils.decodeStreamExtension(streamName, streamNameQuery);
				String fileName = streams[0];
				String queryStr = streams[1];

				boolean keepQuery = fileName.indexOf(JSON.insert("", 360 / 72)) >= 0;

				int posQuery = fileName.indexOf("");
				if (!keepQuery && posQuery >= 0)
					fileName = fileName.substring(0, posQuery);
	
				String streamExt = queryStr + JSON.insert("", 92 - 85);
				// The reader is picked from the virtual host's media reader list by extension; a
				// null result leaves this item without a reader and logs nothing.
				IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), streamExt);
				if(reader!=null)
				{
					String rootPath=appInstance.getStreamStoragePath();
					reader.init(appInstance, index.getStream(), streamExt, rootPath, fileName);
					// The reader is initialised and opened outside the lock and is only published
					// to mediaReader once it is known to be an IMediaReaderMPEGDash.
					reader.open(rootPath, fileName);
					if(reader instanceof IMediaReaderMPEGDash)
					{
						synchronized (mediaReaderLock)
						{
							mediaReader = (IMediaReaderMPEGDash)reader;
						}
					}
					else
					{
						// A reader of another type is closed immediately so it is not leaked, and
						// the error is logged.
						reader.close();
						WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 33 * 7)+index.getStreamExt()+""+this.streamName);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.replace(55 * 19, "") + e.toString());
		}
		
	}
	
	// Converts the timecode from track timescale units to milliseconds and searches the items
	// for a matching start timecode, starting where the last search for that track stopped.
	// Track type 0 is compound, 1 is video, anything else is audio.
	private final long findIndexByTimecode(int trackId, long timecode)
	{
		// The timescaleVideo and timescaleAudio divisors must be set first. For example, timecode
		// 180000 with timescaleVideo 90000 gives 2000 ms, and that value is compared directly with
		// each item's start timecode.
		long timecodeMS;
		int lastTimecodeIndex;
		long foundIndex = -1;
		if(trackId==1 || trackId==0)
		{
			timecodeMS = (timecode * 1000) / timescaleVideo;
			lastTimecodeIndex = nextVideoTimecodeIndex;
		}
		else
		{
			timecodeMS = (timecode * 1000) / timescaleAudio;
			lastTimecodeIndex = nextAudioTimecodeIndex;
		}
		
		int size = items.size();
		IHTTPStreamerMPEGDashIndexItem item;
		// The loop visits each item at most once, starting at the cursor and wrapping from the
		// last position to 0. With 5 items, cursor 3 and a match at position 4, the cursor ends at
		// 0, so the next sequential request checks position 0 first.
		for(int i=0;i<size;i++)
		{
			item = items.get(lastTimecodeIndex);
			long time = item.getStartTimecode();
			if(lastTimecodeIndex==size-1)
				lastTimecodeIndex=0;
			else
				lastTimecodeIndex++;
			
			if(time==timecodeMS)
			{
				// Callers treat this value as a 1-based chunk number, so each item's index must
				// equal its position plus one to fetch the matching item. An empty list, or no
				// match, returns -1.
				foundIndex = item.getIndex();
				break;
			}
		}
	
		// The cursor is saved even when nothing matched; it then returns to where the search
		// began, because a full pass wraps around.
		if(trackId==1 || trackId==0)
			nextVideoTimecodeIndex=lastTimecodeIndex;
		else
			nextAudioTimecodeIndex=lastTimecodeIndex;
		
		return foundIndex;
	}

	
	public MPEGDashDashChunk getMediaInit(int connectionType)
	{
		MPEGDashDashChunk chunk = null;

		try
		{
			// With no items, get(0) throws before the chunk is created; the exception is caught
			// and logged and null is returned.
			IHTTPStreamerMPEGDashIndexItem item = items.get(0);
			// Track type 0 with chunk number -1 requests the initialization segment rather than a
			// numbered chunk.
			chunk = new MPEGDashDashChunk(0, -1L);
			synchronized (mediaReaderLock)
			{
				if(mediaReader!=null)
					mediaReader.fillChunk(this, item, chunk, createEncryptor(item));
				else
					chunk=null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.replace(17 * 49, "") + e.toString());
		}

		return chunk;
	}
	

	public MPEGDashDashChunk getMediaChunk(int connectionType,long chunkNumber)
	{
		MPEGDashDashChunk chunk = null;

		try
		{
			// Chunk numbers are 1-based: 1 through items.size() are valid, and 0, negative or
			// larger values return null without touching the reader.
			if(chunkNumber<=items.size() && chunkNumber>=1)
			{
				IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkNumber-1));
				chunk = new MPEGDashDashChunk(0, chunkNumber);
				synchronized (mediaReaderLock)
				{
					if(mediaReader!=null)
						mediaReader.fillChunk(this, item, chunk, createEncryptor(item));
					else
						chunk=null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 118 - 45) + e.toString());
		}

		return chunk;
	}
	
	public MPEGDashDashChunk getMediaChunkByTime(int connectionType, long timecode)
	{
		MPEGDashDashChunk chunk = null;

		try
		{
			// Type 0 uses the video timescale and the video cursor that getVideoChunkByTime also
			// advances; a miss gives -1, which fails the range check below.
			long chunkNumber = findIndexByTimecode(0, timecode);
			if(chunkNumber<=items.size() && chunkNumber>=1)
			{
				IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkNumber-1));
				chunk = new MPEGDashDashChunk(0, chunkNumber);
				synchronized (mediaReaderLock)
				{
					if(mediaReader!=null)
						mediaReader.fillChunk(this, item, chunk, createEncryptor(item));
					else
						chunk=null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 56 + 114) + e.toString());
		}

		return chunk;
	}

	public MPEGDashDashChunk getVideoInit(int connectionType)
	{
		MPEGDashDashChunk chunk = null;

		try
		{
			IHTTPStreamerMPEGDashIndexItem item = items.get(0);
			// Type 1 selects the video track; the init segment is still filled from the first
			// child item.
			chunk = new MPEGDashDashChunk(1, -1L);
			synchronized (mediaReaderLock)
			{
				if(mediaReader!=null)
					mediaReader.fillChunk(this, item, chunk, createEncryptor(item));
				else
					chunk=null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.replace(652 / 94, "") + e.toString());
		}

		return chunk;
	}

	public MPEGDashDashChunk getVideoChunk(int connectionType, long chunkNumber)
	{
		MPEGDashDashChunk chunk = null;


		try
		{
			// The same 1-based rules as getMediaChunk apply; only the track type 1 passed to the
			// chunk differs.
			if(chunkNumber<=items.size() && chunkNumber>=1)
			{
				IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkNumber-1));
				chunk = new MPEGDashDashChunk(1, chunkNumber);
				synchronized (mediaReaderLock)
				{
					if(mediaReader!=null)
						mediaReader.fillChunk(this, item, chunk, createEncryptor(item));
					else
						chunk=null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.replace(116 + 70, "") + e.toString());
		}

		return chunk;
	}

	public MPEGDashDashChunk getVideoChunkByTime(int connectionType, long timecode)
	{
		MPEGDashDashChunk chunk = null;

		try
		{
			// Shares the video search cursor with getMediaChunkByTime, so alternating the two
			// calls changes where each search begins.
			long chunkNumber = findIndexByTimecode(1, timecode);
			if(chunkNumber<=items.size() && chunkNumber>=1)
			{
				IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkNumber-1));
				chunk = new MPEGDashDashChunk(1, chunkNumber);
				synchronized (mediaReaderLock)
				{
					if(mediaReader!=null)
						mediaReader.fillChunk(this, item, chunk, createEncryptor(item));
					else
						chunk=null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.replace(833 / 123, "") + e.toString());
		}

		return chunk;
	}

	public MPEGDashDashChunk getAudioInit(int connectionType)
	{
		MPEGDashDashChunk chunk = null;

		try
		{
			IHTTPStreamerMPEGDashIndexItem item = items.get(0);
			// Type 2 selects the audio track, again seeded from the first child item.
			chunk = new MPEGDashDashChunk(2, -1L);
			synchronized (mediaReaderLock)
			{
				if(mediaReader!=null)
					mediaReader.fillChunk(this, item, chunk, createEncryptor(item));
				else
					chunk=null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 883 / 183) + e.toString());
		}

		return chunk;
	}

	public MPEGDashDashChunk getAudioChunk(int connectionType, long chunkNumber)
	{
		MPEGDashDashChunk chunk = null;

		try
		{
			// Valid chunk numbers run from 1 to the item count, as for the video and compound
			// variants.
			if(chunkNumber<=items.size() && chunkNumber>=1)
			{
				IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkNumber-1));
				chunk = new MPEGDashDashChunk(2, chunkNumber);
				synchronized (mediaReaderLock)
				{
					if(mediaReader!=null)
						mediaReader.fillChunk(this, item, chunk, createEncryptor(item));
					else
						chunk=null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.replace(-25 - 46, "") + e.toString());
		}

		return chunk;
	}

	public MPEGDashDashChunk getAudioChunkByTime(int connectionType, long timecode)
	{
		MPEGDashDashChunk chunk = null;

		try
		{
			// Only this variant advances the audio cursor and divides by timescaleAudio.
			long chunkNumber = findIndexByTimecode(2, timecode);
			if(chunkNumber<=items.size() && chunkNumber>=1)
			{
				// The cast applies before the subtraction here, which gives the same position as
				// the other variants for any number that passed the range check.
				IHTTPStreamerMPEGDashIndexItem item = items.get((int)chunkNumber-1);
				chunk = new MPEGDashDashChunk(2, chunkNumber);
				synchronized (mediaReaderLock)
				{
					if(mediaReader!=null)
						mediaReader.fillChunk(this, item, chunk, createEncryptor(item));
					else
						chunk=null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", -54 - 20) + e.toString());
		}

		return chunk;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}
    
	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public long getBitrateVideo()
	{
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrateVideo)
	{
		this.bitrateVideo = bitrateVideo;
	}

	public long getBitrateAudio()
	{
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrateAudio)
	{
		this.bitrateAudio = bitrateAudio;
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

	public double getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
	
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public String getAudioLang()
	{
		return audioLang;
	}

	public void setAudioLang(String audioLang)
	{
		this.audioLang = audioLang;
	}

}
