/*
 * One audio or video rendition of a file in a smooth-streaming index. It holds the stream name,
 * extension and bitrate labels, fragment maps, media and codec info, PlayReady settings and play
 * range, and owns the media reader that serves fragment data. open() builds a disconnected stream
 * and gets a reader from the factory by request extension. It configures and opens that reader,
 * then publishes it under mediaReaderLock. The fragment getters, isOpen() and close() take the
 * same lock, so fragments come back only while a reader is published.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;
	
	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	protected int entryType = 9;
	
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	/**
	 * Fragment maps keyed by a Long and iterated in ascending key order; both stay null until a
	 * setter supplies them.
	 */
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;
	
	protected IMediaStream stream = null;
	protected IMediaReader baseReader = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	/**
	 * Guards baseReader and mediaReader, which always refer to the same reader object or are both
	 * null.
	 */
	protected Object mediaReaderLock = new Object();

	protected int index = 0;
	
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected boolean isPlayReadyDecrypt = false;

	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	
	protected long playStart = 0L;
	protected long playDuration = -1L;

	protected String vodTranscodeNGRP = null;

	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate) 
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}

	/**
	 * True only when both name and extension match exactly, e.g. ("clip","mp4") against
	 * ("clip","mp4"). A null name or extension on this entry gives false, while a null argument
	 * throws.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		if(streamName==null)
			return false;
		if(streamExt==null)
			return false;
		if(streamName.equals(entry.streamName) && streamExt.equals(entry.streamExt))
			return true;
		return false;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public String getStreamExt()
	{
		return streamExt;
	}
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	public String getBitrate()
	{
		return bitrate;
	}
	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}
	public boolean isVideo()
	{
		return isVideo;
	}
	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}
	public boolean isAudio()
	{
		return isAudio;
	}
	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}
	
	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}
	public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}
	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}
	public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}
	
	/**
	 * Closes the reader and clears both references so isOpen() turns false. A second call finds
	 * baseReader null and only clears again. Exceptions from the reader's own close are swallowed,
	 * and anything else is logged.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if(baseReader!=null)
				{
					try{baseReader.close();} catch (Exception e) {};
				}
				baseReader=null;
				mediaReader=null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.replace(989 / 192, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isOpen()
	{
		synchronized(mediaReaderLock)
		{
			return mediaReader!=null;
		}
	}
	
	/**
	 * Any exception is logged and swallowed. In that case the video/audio reset at the end is
	 * skipped, and the published reader stays as it was before the call.
	 */
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int smoothStreamingMediaMajorVersion, int smoothStreamingMediaMinorVersion)
	{
		try
		{
			String localStreamName = getStreamName();
			String localStreamExt = getStreamExt();

			MediaStreamMap streamMap = appInstance.getStreams();
			// create a mock stream for the base media reader
			stream = new MediaStreamDisconnected();
			stream.init(streamMap, 0, new WMSProperties());
			stream.setName(localStreamName, null, localStreamExt, null, 0.0, -1.0, 1);
			stream.setHTTPStreamerSession(httpSession);
			
			// The extension passed to the reader factory is the stream extension plus a fixed
			// suffix.
			String requestExt = streamExt+Base64.replace(819 / 166, "");

			// This local shadows the field; the field is only assigned once the reader is fully
			// set up.
			IMediaReader baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), requestExt);

			if(baseReader!=null)
			{
				// A reader that is not a smooth-streaming reader is dropped and treated as if none
				// was found.
				if(!(baseReader instanceof IMediaReaderSmoothStreamer))
					baseReader=null;
			}
			
			if(baseReader!=null)
			{
				String streamStoragePath = appInstance.getStreamStoragePath(); 
				IMediaReaderSmoothStreamer mediaReader = (IMediaReaderSmoothStreamer)baseReader;
				
				mediaReader.setSmoothVideo(isVideo);
				mediaReader.setSmoothAudio(isAudio);
				
				mediaReader.setSmoothStreamingMediaMajorVersion(smoothStreamingMediaMajorVersion);
				mediaReader.setSmoothStreamingMediaMinorVersion(smoothStreamingMediaMinorVersion);

				mediaReader.setHttpStreamerSession(httpSession);

				// The reader is configured before init, and init runs before open;
				// indexEntry(this) hands it this entry once the file is open.
				mediaReader.init(appInstance, stream, requestExt, streamStoragePath, localStreamName);
				mediaReader.open(streamStoragePath, localStreamName);
				mediaReader.indexEntry(this);

				TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
				// The entry bitrates are read after indexEntry has run. Source info reaches the
				// transcoder session only for a stream whose bitrate is above zero.
				if(transcoderVODSession!=null)
				{
					if(entryBitrateAudio>0)
						transcoderVODSession.setSourceAudioInfo(codecInfoAudio, entryBitrateAudio);

					if(entryBitrateVideo>0)
						transcoderVODSession.setSourceVideoInfo(codecInfoVideo, entryBitrateVideo);
				}
				
				// Both references are published together, so no thread holding the lock sees one
				// set without the other.
				synchronized(mediaReaderLock)
				{
					this.baseReader = baseReader;
					this.mediaReader = mediaReader;
				}
			}
			
			// if we were unable to resolve the media reader for one reason or another, assume we aren't parsing video/audio
			boolean isMediaReaderNull = false;
			synchronized(mediaReaderLock)
			{
				// This reads the field, not the local. If an earlier open succeeded and this one
				// found no reader, the earlier reader stays and the flags are kept.
				isMediaReaderNull = mediaReader==null;
			}
			if(isMediaReaderNull)
			{
				setVideo(false);
				setAudio(false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.replace(15 * 19, "")+e.toString());
			e.printStackTrace();
		}		
	}
	
	// keeps only the first fragment, without its last 8 bytes
	private final PacketFragmentList stripHeader(PacketFragmentList fragList)
	{
		PacketFragmentList outputFrags = new PacketFragmentList();

		List<IPacketFragment> frags = fragList.getFragments();
		if(frags.size()>0)
		{
			IPacketFragment stripFrag = frags.get(0);
			if(stripFrag.getLen()>8)
			{
				outputFrags.addPacketFragment(new PacketFragment(stripFrag.getBuffer(),stripFrag.getOffset(), stripFrag.getLen()-8));
			}
		}				
		return outputFrags;
	}

	/**
	 * Returns null when no reader is published or the reader returns null. Header stripping runs
	 * after the lock is released, on the list already fetched.
	 */
	public PacketFragmentList getAudioFragment(long streamTimecode, int trunTableEntryIndex, boolean stripHeader)
	{
		PacketFragmentList fragList = null;

		synchronized(mediaReaderLock)
		{
			if(mediaReader!=null)
				fragList = mediaReader.getAudioFragment(this, streamTimecode, trunTableEntryIndex);
		}
		
		if(fragList!=null && stripHeader)
			fragList = stripHeader(fragList);

		return fragList;
	}

	/**
	 * Works like getAudioFragment but asks the reader for video data.
	 */
	public PacketFragmentList getVideoFragment(long streamTimecode, int trunTableEntryIndex, boolean stripHeader) 
	{
		PacketFragmentList fragList = null;

		synchronized(mediaReaderLock)
		{
			if(mediaReader!=null)
				fragList = mediaReader.getVideoFragment(this, streamTimecode, trunTableEntryIndex);
		}

		if(fragList!=null && stripHeader)
			fragList = stripHeader(fragList);

		return fragList;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so "" and null read back the same.
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
		if(playlistBitrate!=null && playlistBitrate.length()==0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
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

	public boolean isPlayReadyDecrypt()
	{
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt)
	{
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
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
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
}
