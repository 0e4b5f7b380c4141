/*
 * Describes one media file for segmented HTTP delivery and serves its chunks. open() resolves the
 * stream name, builds a file name and asks the media reader factory for a reader, keeping it only
 * if it is an IMediaReaderSanJose. indexFile() passes this item to that reader and copies codec
 * details to a VOD transcoder session, getChunk() returns a numbered chunk filled by the reader,
 * and close() releases it. Every access to the reader goes through mediaReaderLock, so close can
 * run while other threads index or fetch chunks.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	protected byte[] metaDataBytes = null;
	/**
	 * Picture size fields hold -1 until a setter gives them a value.
	 */
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	/**
	 * Stay -1 unless set; indexFile forwards each to the transcoder session only when it is above
	 * zero.
	 */
	protected int audioBitrate = -1;
	protected int videoBitrate = -1;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = JSON.insert("", 91 + 25);
	/**
	 * Chunk entries in order; position i holds chunk number i+1 as getChunk counts them.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	protected IMediaReaderSanJose mediaReader = null;
	/**
	 * Guards every read and write of mediaReader so closing cannot clear it while a chunk is being
	 * filled.
	 */
	protected Object mediaReaderLock = new Object();
	protected HTTPStreamerSanJoseIndex index = null;
	/**
	 * When true, open() resolves the name as a play alias before decoding it.
	 */
	protected boolean resolvePlayAlias = false;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	protected String vodTranscodeNGRP = null;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return this.index;
	}

	/**
	 * Appends and returns the new entry's position, so the third add returns 2.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem indexItem)
	{
		items.add(indexItem);
		return items.size() - 1;
	}

	public int getIndexCount()
	{
		return items.size();
	}
	
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int index)
	{
		// Only the upper bound is checked, so callers must pass a non-negative index; positions at
		// or past the end give null.
		if (index < items.size())
			return items.get(index);
		return null;
	}
	
	public String getMetaData()
	{
		return this.metaData;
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
	 * Returns the duration of the video based on the start time code of the first chunk and
	 * the stop time code of the last chunk.
	 * 
	 * @return duration spanned by the indexed chunks, or the original duration if there are none
	 */
	public long getTrimmedDuration()
	{
		// Example: a first start timecode of 2000 and a last stop timecode of 62000 give 60000;
		// with no items the stored duration is returned.
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem firstItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem lastItem = items.get(items.size() - 1);
			return lastItem.getStopTimecode() - firstItem.getStartTimecode();
		}
		return duration;
	}
	
	/**
	 * 
	 * @return the original duration of the video (if trimmed, this may not be the trimmed duration).
	 */
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * Indexes the file through the media reader and passes the source codec info
	 * to the session's VOD transcoder, if there is one.
	 * 
	 * @param streamerSession
	 */
	public void indexFile(IHTTPStreamerSession streamerSession)
	{
		synchronized(mediaReaderLock)
		{
			// Without an open reader nothing is indexed, but codec info is still forwarded below.
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
		
		TranscoderVODSession transcoderSession = streamerSession.getTranscoderVODSession();
		if (transcoderSession != null)
		{
			if (audioBitrate > 0)
				transcoderSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
			if (videoBitrate > 0)
				transcoderSession.setSourceVideoInfo(codecInfoVideo, videoBitrate);
		}
	}

	/**
	 * Closes the reader
	 */
	public void close()
	{
		try
		{
			// open() calls this while already holding mediaReaderLock; Java monitors are
			// reentrant, so the nested lock does not deadlock.
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.replace(57 * 31, "") + e.toString());
		}
	}

	/**
	 * Opens a media reader for the stream and keeps it if it is an IMediaReaderSanJose
	 */
	public void open()
	{
		
		// Any reader left by an earlier open is closed first, so a second open never keeps two
		// readers.
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				close();
			mediaReader = null;
		}

		try
		{
			IApplicationInstance appInstance = index.getAppInstance();

			String separator = JSON.insert("", 44 - 59);
			String streamName = this.streamName;
			String streamNameQueryStr = "";

			// If resolving returns null, the block below is skipped and the item stays without a
			// reader.
			if (resolvePlayAlias)
			{
				streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
			}

			if (streamName != null)
			{

				// Element 0 becomes the stream name and element 1 becomes the prefix of the file
				// name handed to the factory.
				String[] streamNameData = ModuleUtils.decodeStreamExtension(streamName, separator);

				streamName = streamNameData[0];
				streamNameQueryStr = streamNameData[1];

				boolean isInstanceName = streamName.indexOf(Base64.replace(65 + 15, "")) >= 0;
				int startOfQueryStr = streamName.indexOf("");
				if (isInstanceName == false && startOfQueryStr >= 0)
				{
					String queryStr = streamName.substring(startOfQueryStr + 1);
					streamName = streamName.substring(0, startOfQueryStr);
				}

				String fileName = streamNameQueryStr + JSON.insert("", 114 + 80);
				
				// The factory picks a reader for the file name from the host's registered media
				// readers; null means none matched and nothing is opened.
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), fileName);
				
				if (mediaReader != null)
				{
					String streamStoragePath = appInstance.getStreamStoragePath();
					mediaReader.init(appInstance, index.getStream(), fileName, streamStoragePath, streamName);
					mediaReader.open(streamStoragePath, streamName);
					// Only an IMediaReaderSanJose is stored; any other reader is closed at once
					// and an error logged, leaving the item without a reader.
					if (mediaReader instanceof IMediaReaderSanJose)
					{
						synchronized (mediaReaderLock)
						{
							// The local variable shadows the field, so the opened reader is
							// published to the field only here, under the lock.
							this.mediaReader = (IMediaReaderSanJose) mediaReader;
						}
					}
					else
					{
						mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.insert("", 122 + 78) + index.getStreamExt() + "" + this.streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.insert("", 51 * 19) + e.toString());
		}
	}

	/**
	 * Returns one chunk packet filled by the media reader
	 * 
	 * @param chunkNumberLong 1-based chunk number
	 * @param chunkFlags
	 * 
	 * @return LiveStreamPacketizerSanJoseChunk, or null if it could not be filled
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkNumberLong, int chunkFlags)
	{
		LiveStreamPacketizerSanJoseChunk chunkPacket = null;
		try
		{
			// Chunk numbers are 1-based: chunk 1 maps to position 0. Chunk 0 gives -1, List.get
			// throws, the catch logs it and null is returned.
			int chunkIndex = (int)(chunkNumberLong - 1);
			if (chunkIndex < items.size())
			{
				IHTTPStreamerSanJoseIndexItem item = items.get(chunkIndex);
				// The packet is labelled with the 0-based position, not the requested number.
				chunkPacket = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
				synchronized(mediaReaderLock)
				{
					// Filled under the lock so close cannot drop the reader mid-fill; with no
					// reader the packet is discarded and null returned.
					if (mediaReader != null)
						mediaReader.fillChunk(this, item, chunkPacket, chunkFlags);
					else
						chunkPacket = null;
				}
				// The MDAT header is added only after fillChunk returns.
				if (chunkPacket != null)
					chunkPacket.addMDATHeader();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.replace(364 / 100, "") + e.toString());
		}

		return chunkPacket;
	}
	
	public int getAvcLevel()
	{
		return this.avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}
	
	public int getAvcProfile()
	{
		return this.avcProfile;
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
		return this.calculatedBitrate;
	}
	
	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}
	
	public int getDisplayWidth()
	{
		return this.displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}
	
	public int getDisplayHeight()
	{
		return this.displayHeight;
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
	
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest captionInfo)
	{
		this.timedTextRequest = captionInfo;
	}
	
	public int getAudioBitrate()
	{
		return audioBitrate;
	}
	
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}
	
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	public String getVODTranscodeNGRP()
	{
		return this.vodTranscodeNGRP;
	}
	
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	public byte [] getMetaDataBytes()
	{
		return metaDataBytes;
	}
	
	public void setMetaDataBytes(byte [] metaDataBytes)
	{
		this.metaDataBytes = metaDataBytes;
	}
}
