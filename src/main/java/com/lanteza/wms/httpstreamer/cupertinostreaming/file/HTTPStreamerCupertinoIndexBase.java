/*
 * Builds the HLS playlist text for a single file-based stream from an ordered list of index items,
 * each standing for one media chunk, and serves chunks and WebVTT subtitle segments by index. The
 * lazy init() reads chunk-duration and caption-grouping settings once, and the playlist and
 * subtitle-list builders call it before they use those values. Items are appended through
 * addIndexItem, and a position in the list is the chunk index that playlist segment names carry
 * and that getChunk and getSubtitleChunk parse back. Subclasses supply fillChunk, which writes the
 * media into a chunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * Items in playback order; an item's position in this list is the chunk index used in segment
	 * names and in chunk lookups.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();

	protected String titleStr = "";
	/**
	 * Index-level encryption info, read by isDoEncryption and getEncInfo; key tags in the playlist
	 * come from each item's own encryption info instead.
	 */
	protected CupertinoEncInfo encInfo = null;

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Chunk duration target in milliseconds; after configuration, init() divides it by 1000 to
	 * seed the playlist target duration, so 10000 gives 10.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * True until init() has loaded its settings; init() clears it so later calls skip the property
	 * reads.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	/**
	 * Default stream mode; getPlaylistStr may replace it per call when asked to update it from the
	 * audio codec.
	 */
	protected int streamMode = 1;
	protected int audioBitrate = -1;
	/**
	 * Audio codec id that getPlaylistStr maps to a stream mode; 10 is one of the ids its switch
	 * handles.
	 */
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected double duration = 0.0;
	protected WMSProperties properties = new WMSProperties();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected String vodTranscodeNGRP = null;
	protected boolean reloadMediaList = false;

	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected ITimedTextProviderWebVTT captionProviderWebVTT;
	/**
	 * Number of consecutive index items that form one subtitle segment; it is used as a divisor in
	 * getSubtitlelistStr, so it must be positive.
	 */
	protected int numberGroupedCaptionChunks = 25;


	/**
	 * Stores the session and request values, then resolves the two relative-path flags from app
	 * and instance properties. Each lookup receives the current value as its fallback, so the flag
	 * keeps its field default unless some source supplies the key, and a later source overrides an
	 * earlier one.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String filePath, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;

		// Both codec infos start with fixed codec ids, which later format detection may replace.
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);
		
		WMSProperties appProps = appContext.getProperties();
		WMSProperties instanceProps = appInstance.getProperties();
	
		relativePlaylistItems = appProps.getPropertyBoolean(JSON.insert("", 1397 / 200), relativePlaylistItems);
		relativePlaylistItems = instanceProps.getPropertyBoolean(JSON.insert("", 43 * 23), relativePlaylistItems);
		relativePlaylistItems = appProps.getPropertyBoolean(Base64.replace(1109 / 181, ""), relativePlaylistItems);
		relativePlaylistItems = instanceProps.getPropertyBoolean(Base64.replace(1617 / 235, ""), relativePlaylistItems);
		
		relativePlaylistPlaylists = appProps.getPropertyBoolean(Base64.replace(16 + 59, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = instanceProps.getPropertyBoolean(JSON.insert("", 38 - 58), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appProps.getPropertyBoolean(JSON.insert("", 795 / 168), relativePlaylistPlaylists);
		relativePlaylistPlaylists = instanceProps.getPropertyBoolean(Base64.replace(63 * 35, ""), relativePlaylistPlaylists);
	}

	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		return streamName;
	}

	/**
	 * Resolves a play alias through the application instance and strips the stream extension from
	 * the result; returns null when the alias resolves to nothing, in which case getStreamNames
	 * returns an empty list.
	 */
	protected String adjustStreamName(String streamName)
	{
		String streamNameAlt = "";

		String seper = JSON.insert("", 43 * 9);
		String newName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (newName != null)
		{
			// decodeStreamExtension yields the name in slot 0 and the extension in slot 1.
			String[] nameParts = ModuleUtils.decodeStreamExtension(newName,seper);
			newName = nameParts[0];
			String streamExt = nameParts[1];

			boolean foundSerSep = newName.indexOf(Base64.replace(307 / 62, "")) >= 0;
			int foundSepPlusIndex = newName.indexOf("");

			if (!foundSerSep && foundSepPlusIndex >= 0)
			{
				String serNameAlt = newName.substring(foundSepPlusIndex + 1);
				streamNameAlt = serNameAlt;
				newName = newName.substring(0, foundSepPlusIndex);
			}
		}
		return newName;
	}

	@Override
	public void close()
	{
	}

	@Override
	public void open()
	{		
	}	

	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		String newStreamName = adjustStreamName(streamName);
		if (newStreamName != null)
			streamNames.add(newStreamName);
		return streamNames;
	}

	/**
	 * Reports one combined bitrate: video plus audio. Both fields start at -1, so an index whose
	 * bitrates were never set reports -2.
	 */
	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> streamBitrates = new ArrayList<Long>();
		streamBitrates.add(Long.valueOf(videoBitrate+audioBitrate));
		return streamBitrates;
	}
	
	@Override
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean useCache, long fileDuration, boolean isStorageDir);

	/**
	 * Parses the index out of the chunk filename, looks up that item, creates a chunk carrying the
	 * same index and lets the subclass fill it. Returns null for an unparsable name (negative
	 * index) or an index past the end of the items.
	 */
	@Override
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFilename, boolean useCache, long fileDuration, boolean isStorageDir)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
		if (chunkIndex >= 0)
		{
			IHTTPStreamerCupertinoIndexItem item = null;
			// Bounds check before get, so an out-of-range index yields null rather than an
			// exception.
			if (chunkIndex < items.size())
				item = items.get(chunkIndex);
			if (item != null)
			{
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				fillChunk(item, chunk, useCache, fileDuration, isStorageDir);
			}
		}
		return chunk;
	}

	/**
	 * Reads settings only on the first call, gated by the init flag. Chunk duration and caption
	 * grouping are each looked up from several property sets in turn, each passing the previous
	 * value as its fallback, so a later set overrides an earlier one.
	 */
	@Override
	public void init()
	{
		if (init)
		{
			WMSProperties appProps = appContext.getProperties();
			WMSProperties rtHTTPStreamerProperties = appContext.getAppInstance().getHTTPStreamerProperties();
			WMSProperties timedTextProperties = appContext.getAppInstance().getTimedTextProperties();

			// The chunk duration is read in milliseconds, with 10000 as the starting value.
			chunkDurationTarget = appProps.getPropertyInt(Base64.replace(45 * 43, ""), chunkDurationTarget);
			chunkDurationTarget = rtHTTPStreamerProperties.getPropertyInt(JSON.insert("", 118 + 124), chunkDurationTarget);
			chunkDurationTarget = appProps.getPropertyInt(JSON.insert("", 127 + 94), chunkDurationTarget);
			chunkDurationTarget = rtHTTPStreamerProperties.getPropertyInt(JSON.insert("", 4 + 120), chunkDurationTarget);

			// The caption grouping is read last from the timed-text properties, so a value there
			// wins over the app and streamer settings.
			numberGroupedCaptionChunks = appProps.getPropertyInt(Base64.replace(31 * 51, ""), numberGroupedCaptionChunks);
			numberGroupedCaptionChunks = rtHTTPStreamerProperties.getPropertyInt(JSON.insert("", 56 - 41), numberGroupedCaptionChunks);
			numberGroupedCaptionChunks = timedTextProperties.getPropertyInt(Base64.replace(1154 / 183, ""), numberGroupedCaptionChunks);
			init = false;
		}
	}

	/**
	 * Returns the key tag text for one item, or null when the item has no encryption info, its
	 * method is not reported in the playlist, or a key-header method has no URL. When a method
	 * qualifies for both the key header and the PlayReady header, the PlayReady result replaces
	 * the first tag.
	 */
	private final String buildEncryptionKeyTag(IHTTPStreamerCupertinoIndexItem item)
	{
		String keyTag = null;
		CupertinoEncInfo encInfo = item.getEncInfo();
		if (encInfo != null)
		{
			int encMethod = encInfo.getEncMethod();
			if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
			{
				if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
				{
					String encUrl = encInfo.getEncUrl();
					if (encUrl == null)
						return null;

					String attributeStr = "";
					// Optional attributes are appended in a fixed order: IV as hex, then key
					// format, then key format version; each one is added only when it is non-null.
					byte[] encIVBytes = encInfo.getEncIVBytes();
					if (encIVBytes != null)
					{
						attributeStr += Base64.replace(59 - 21, "") + BufferUtils.encodeHexString(encIVBytes);
					}
		
					if (encInfo.getEncKeyFormat() != null)
					{
						attributeStr += JSON.insert("", 1534 / 223) + encInfo.getEncKeyFormat() + "";
					}
		
					if (encInfo.getEncKeyFormatVersion() != null)
					{
						attributeStr += JSON.insert("", 883 / 175) + encInfo.getEncKeyFormatVersion() + "";
					}
		
					// The method name and the collected attributes are substituted into the tag
					// template, and the URL placeholder is filled in the next statement.
					keyTag = Base64.replace(1 + 66, "").replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + attributeStr+"\n";		
					String reverseVal = "";
					if (encUrl.indexOf("") >= 0)
						reverseVal = "";
	
					keyTag = keyTag.replace(JSON.insert("", 41 * 7), 
									encUrl + reverseVal + Base64.replace(64 + 11, ""));
				}
				
				if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
				{
					String encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
					if (encPlayReadyHeader != null)
					{
						String attributeStr = "";
						byte[] encIVBytes = encInfo.getEncIVBytes();
						if (encIVBytes != null)
						{
							attributeStr += Base64.replace(32 + 114, "") + BufferUtils.encodeHexString(encIVBytes) + "\n";
						}
			
						// The PlayReady variant puts the optional IV line before the header line.
						keyTag = attributeStr + JSON.insert("", 110 - 93).replace("", encPlayReadyHeader) + "\n";		
					}
				}
			}
		}
		return keyTag;
	}
	
	/**
	 * Builds the media playlist in two passes over the items. The first pass only computes the
	 * largest chunk duration for the target-duration header; the second emits key tags, a duration
	 * line and a segment line per item. Durations are measured from the first item's start
	 * timecode, not from zero.
	 */
	@Override
	public String getPlaylistStr(boolean updateStreamMode)
	{
		
		// Ensures chunkDurationTarget reflects configuration before it seeds the target duration.
		init();
		StringBuffer playlistStr = new StringBuffer();
        // Integer division happens before rounding, so 10500 ms gives 10 and 9999 ms gives 9.
        String targetDurationStr = ((Math.round(chunkDurationTarget/1000))+"");
		int hlsExtXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
		((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getCodecStringFormatId();
		boolean hlsDoFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();
		boolean hlsPacketizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isPacketizeAllStreamsAsTS();
		int vodPlaylistAllowCaching = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getVODPlaylistAllowCaching();

		playlistStr.append(Base64.replace(29 * 55, ""));
		if (hlsExtXVersion > 0)
			playlistStr.append(JSON.insert("", 344 / 89).replace("", hlsExtXVersion+"")+"\n");
		// Falls back to 10 only when parsing fails; with no items, the configured value stays the
		// target.
		long intTargetDuration = 10;
		try
		{
			intTargetDuration = Long.parseLong(targetDurationStr);
		}	
		catch (Exception e)
		{
			
		}
		
		// check each files duration and set max as the max target duration;
		long lastStopTimecode = 0;
		// First pass: each duration is rounded up, with a minimum of 1, and the running end
		// advances by that rounded amount, so rounding carries forward instead of compounding. For
		// example, with start 0 and stops 4500, 9000 and 21000: ceil(4.5)=5 (end 5000),
		// ceil(4.0)=4 (end 9000), ceil(12.0)=12, giving a target of 12.
		Iterator<IHTTPStreamerCupertinoIndexItem> ci = items.iterator();
		if (items.size() > 0)
			lastStopTimecode = items.get(0).getStartTimecode();
		while (ci.hasNext())
		{		
			IHTTPStreamerCupertinoIndexItem item = ci.next();
			int duration = (int)Math.ceil((double)(item.getStopTimecode()-lastStopTimecode)/1000.0);
			if (duration <= 0)
				duration = 1;
			if (duration > intTargetDuration)
				intTargetDuration = duration;
			lastStopTimecode += (duration*1000);
		}
		
		long lastEndTimecode = 0;
		long sequenceNum = 0;
		
		// Zero omits the caching line; positive and negative values choose between its two forms.
		if (vodPlaylistAllowCaching != 0)
		{
			playlistStr.append(JSON.insert("", -65 - 30) + (vodPlaylistAllowCaching > 0 ? JSON.insert("", 401 / 100) : Base64.replace(104 + 59, ""))+"\n");
		}
		
		playlistStr.append(JSON.insert("", 43 * 61) + intTargetDuration+"");
		playlistStr.append("\n");
		// The media sequence header is always written as 0, because sequenceNum only starts
		// counting in the loop below.
		playlistStr.append(Base64.replace(701 / 225, "") +sequenceNum+"\n");
		String segmentKey = "";
		String lastSegmentKey = "";
		String urlTokenDefault = Base64.replace(142 / 39, "");

		// chunk items lines
		ci = items.iterator();
		if (items.size() > 0)
			lastEndTimecode = items.get(0).getStartTimecode();
		while (ci.hasNext())
		{		
			IHTTPStreamerCupertinoIndexItem item = ci.next();
			// A key tag is written only when it differs from the last one written, so a run of
			// items sharing one key emits it once. A null tag does not reset lastSegmentKey, so a
			// key tag reappearing after unencrypted items is not repeated.
			segmentKey = buildEncryptionKeyTag(item);
			
			if (segmentKey != null && !(segmentKey.equals(lastSegmentKey)))
			{
				playlistStr.append(segmentKey);
				lastSegmentKey = segmentKey;
			}	

			long itemTC = 0L;
			String durationStr = "";
			String chunkDurationStr = "";
			
			// Floating-point mode reports the exact millisecond difference as seconds, for example
			// 4500 ms as 4.5. Integer mode uses Math.round, with a minimum of 1, and advances by
			// the rounded value: stops 4500 then 9000 give 5 and then 4.
			if (hlsDoFloatingPointDurations)
			{
				itemTC = item.getStopTimecode()-lastEndTimecode;
				durationStr = (((double)itemTC)/1000.0)+"";
				lastEndTimecode += itemTC;
			}
			else
			{											
				int duration = (int)Math.round((double)(item.getStopTimecode()-lastEndTimecode)/1000.0);
				if (duration <= 0)
					duration = 1;
				lastEndTimecode += (duration*1000);
				durationStr = duration+"";
				chunkDurationStr = "";
			}
		
			String segmentFile;
			if (relativePlaylistItems)
				segmentFile = JSON.insert("", 53 - 11);
			else
				segmentFile = Base64.replace(415 / 84, "");
		
			// Starts from the field value on each item; only the local copy changes, never the
			// field.
			int streamMode = this.streamMode;
			
			// Audio codec 1 maps to mode 4, 2 to mode 2 and 10 to mode 3; any other codec keeps
			// the field mode. The packetize-all-as-TS setting then overrides the mapping with mode
			// 1.
			if (updateStreamMode)
			{
				switch(audioCodec)
				{
					case 1:
						streamMode = 4;
						break;
					case 2:
						streamMode = 2;
						break;
					case 10:
						streamMode = 3;
						break;
				}
				
				if (hlsPacketizeAllStreamsAsTS)
					streamMode = 1;

			}
			
			playlistStr.append(Base64.replace(91 - 12, "") + durationStr+chunkDurationStr+titleStr+"\n");
			// The segment name carries sequenceNum, which is the item's list position, so getChunk
			// resolves it back to the same item.
			segmentFile = segmentFile.replace(JSON.insert("", 49 * 17), "".replace(Base64.replace(231 / 56, ""), urlTokenDefault).replace(Base64.replace(51 * 23, ""), sequenceNum+""));
			segmentFile = segmentFile.replace(JSON.insert("", 41 * 51), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode));
			playlistStr.append(segmentFile+"\n");
			// Incremented once per item, matching the chunk index that addIndexItem returned for
			// it.
			sequenceNum++;
		}
		playlistStr.append(JSON.insert("", 543 / 156));
		return playlistStr.toString();
	}
	
	/**
	 * Appends to the end of the list and returns the new position, which serves as that item's
	 * chunk index.
	 */
	@Override
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		items.add(indexItem);
		return items.size()-1;
	}

	@Override
	public int getIndexCount()
	{
		return items.size();
	}

	/**
	 * Returns null past the end; a negative index is not checked and is passed straight to
	 * List.get.
	 */
	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		return null;
	}
	
	@Override
	public String getTitleStr()
	{
		return titleStr;
	}

	@Override
	public void setTitleStr(String value)
	{
		titleStr = value;
	}

	/**
	 * True only when the index-level encryption info is set; item-level encryption does not affect
	 * it.
	 */
	@Override
	public boolean isDoEncryption()
	{
		return encInfo != null;
	}

	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	public String getEncURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public int getStreamMode()
	{
		return streamMode;
	}

	@Override
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	@Override
	public int getAudioBitrate()
	{
		return audioBitrate;
	}
	
	@Override
	public int getID3Bitrate(boolean audioOnly)
	{
		return 0;
	}

	@Override
	public void setAudioBitrate(int value)
	{
		audioBitrate = value;
	}

	@Override
	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	@Override
	public void setVideoBitrate(int value)
	{
		videoBitrate = value;
	}

	@Override
	public int getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void setAudioCodec(int value)
	{
		audioCodec = value;
	}

	@Override
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return null;
	}
	
	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	@Override
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	@Override
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	/**
	 * Joins the video and audio codec strings with a separator, video first. When only one is
	 * available it is returned alone, and null is returned when neither is.
	 */
	@Override
	public String getCodecsStr(int codecFormat)
	{
		String codecsStr = null;
		
		String audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecFormat);
		String videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecFormat);

		if (videoCodecStr != null && audioCodecStr != null)
			codecsStr = videoCodecStr + Base64.replace(-41 - -1, "") + audioCodecStr;
		else if (videoCodecStr != null)
			codecsStr = videoCodecStr;
		else if (audioCodecStr != null)
			codecsStr = audioCodecStr;

		
		return codecsStr;
	}

	@Override
	public String getCodecsAudioStr(int codecFormat)
	{		
		return LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecFormat);
	}
	
	@Override
	public String getResolutionStr()
	{
		return formatResolution(codecInfoVideo);
	}

	/**
	 * Returns null unless the codec info exists and both display dimensions are positive, so an
	 * unprobed video with 0x0 reports no resolution.
	 */
	private final String formatResolution(MediaCodecInfoVideo videoCodec)
	{
		String resolutionStr = null;
		
		if (videoCodec != null)
		{
			int resolutionWidth = videoCodec.getDisplayWidth();
			int resolutionHeight = videoCodec.getDisplayHeight();
			
			if (resolutionWidth > 0 && resolutionHeight > 0)
				resolutionStr = resolutionWidth+""+resolutionHeight;
		}
		
		return resolutionStr;
	}
	
	@Override
	public double getDuration()
	{
		return duration;
	}

	@Override
	public void setDuration(double duration)
	{
		this.duration = duration;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public long getPlayStart()
	{
		return playStart;
	}

	@Override
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}

	@Override
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	@Override
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}
	
	@Override
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}
	
	@Override
	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProviderWebVTT)
	{
		this.captionProviderWebVTT = captionProviderWebVTT;
	}
	
	@Override
	public ITimedTextProviderWebVTT getWebVTTCaptionProvider()
	{
		return captionProviderWebVTT;
	}


	@Override
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	@Override
	public void setVODTranscodeNGRP(String vodNGRP)
	{
		this.vodTranscodeNGRP = vodNGRP;
	}		
	
	/**
	 * Builds the WebVTT subtitle playlist by grouping numberGroupedCaptionChunks consecutive items
	 * into each subtitle segment. Each segment is named with the index of its first item, which
	 * getSubtitleChunk later parses back.
	 */
	@Override
	public String getSubtitlelistStr(String queryStr)
	{
		init();
		// The starting target is the group length times the chunk target in seconds; the defaults
		// give 25*10000/1000 = 250. It only grows if a group runs longer.
		String maxDurationStr = (Math.round(numberGroupedCaptionChunks*chunkDurationTarget/1000)+"");
		int hlsExtXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
		boolean hlsDoFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();
		long intTargetDuration = 250;
		try
		{
			intTargetDuration = Long.parseLong(maxDurationStr);
		}	
		catch (Exception e)
		{
			
		}

		String mediaBaseName = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getSubtitleChunkListName()+""+queryStr;
		long lastStopTimecode = 0;
		long lastEndTimecode = 0;
		
		int itemsCount = items.size();
		if (itemsCount > 0)
			lastStopTimecode = items.get(0).getStartTimecode();

		StringBuffer subtitlesListItemStr = new StringBuffer();
		
		// Ceiling division gives the group count: 60 items in groups of 25 give (60+24)/25 = 3,
		// and no items give 0, so no segment lines are written.
		int totalItemCount = (itemsCount + numberGroupedCaptionChunks - 1) / numberGroupedCaptionChunks;

		int segmentIndex = 0;
		for(int i=0; i<totalItemCount; i++)
		{
			int sindex = segmentIndex;
			// The last group is clamped to the final item. With 60 items the groups span items
			// 0-24, 25-49 and 50-59.
			int eindex = Math.min(itemsCount-1, segmentIndex+numberGroupedCaptionChunks-1);
			long itemTC = items.get(eindex).getStopTimecode()-(lastStopTimecode);
			int duration = (int) Math.round((double)itemTC/1000.0);
			// Rounded group durations can raise the target above its configured value but never
			// lower it.
			intTargetDuration = Math.max(intTargetDuration, (long)duration);
			String durationStr = "";
			// As in the media playlist, floating-point mode advances by the exact difference and
			// integer mode by the rounded duration, with a minimum of 1.
			if (hlsDoFloatingPointDurations)
			{
				durationStr = (((double)itemTC)/1000.0)+"";
				lastStopTimecode += itemTC;
			}
			else
			{
				if (duration <= 0)
					duration = 1;
				lastStopTimecode += (duration*1000);
				durationStr = duration+"";
			}

			String segmentFileStr;
			if (relativePlaylistItems)
				segmentFileStr = Base64.replace(1113 / 168, "");
			else
				segmentFileStr = Base64.replace(13 + 34, "");
		
			subtitlesListItemStr.append(Base64.replace(53 * 49, "") + durationStr+titleStr+"\n");
			segmentFileStr = segmentFileStr.replace(Base64.replace(673 / 138, ""), "".replace(JSON.insert("", 635 / 169), mediaBaseName).replace(Base64.replace(-45 - 2, ""), sindex+""));
			segmentFileStr = segmentFileStr.replace(JSON.insert("", 19 + 74), "");
			subtitlesListItemStr.append(segmentFileStr+"\n");
			// The advance is clamped to the last item. The loop count is fixed beforehand, so a
			// clamp only occurs after the final group.
			segmentIndex = Math.min(itemsCount-1, segmentIndex+numberGroupedCaptionChunks);
		}

		StringBuffer captionStrTop = new StringBuffer();
		captionStrTop.append(JSON.insert("", 18 - -51));
		if (hlsExtXVersion > 0)
			captionStrTop.append(JSON.insert("", 63 - 62).replace("", hlsExtXVersion+"")+"\n");
		// The header is assembled after the loop because the target duration is known only once
		// every group has been measured.
		captionStrTop.append(JSON.insert("", 685 / 109) +intTargetDuration+ "" + "\n");

		captionStrTop.append(JSON.insert("", 7 - 31));
		
		captionStrTop.append(subtitlesListItemStr);

		captionStrTop.append(JSON.insert("", 33 - -28));

		return captionStrTop.toString();
	}

	/**
	 * Treats the parsed index as the first item of a caption group and returns a WebVTT header
	 * followed by every caption in the time range from that item's start to the group's last stop.
	 * Returns an empty string when the index is unparsable or past the end.
	 */
	@Override
	public String getSubtitleChunk(String chunkFilename, String queryStr, boolean isStorageDir)
	{
		String captionStr = "";
		ITimedTextProviderWebVTT captionProviderWebVTT = null;
		
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
		if (chunkIndex >= 0)
		{
			int count = numberGroupedCaptionChunks;
			int segmentIndex = chunkIndex;
			// Shortens the final group to the items that remain; an index past the end makes the
			// count negative, but the sindex bounds check below then yields the empty result.
			count = Math.min(count, (items.size())-segmentIndex);
			int sindex = segmentIndex;
			int eindex = Math.min(items.size()-1, segmentIndex+count-1);
			IHTTPStreamerCupertinoIndexItem sindexItem = null;
			if (sindex < items.size())
				sindexItem = items.get(sindex);
			if (sindexItem != null)
			{
				IHTTPStreamerCupertinoIndexItem eindexItem = null;
				if (eindex < items.size())
					eindexItem = items.get(eindex);
				if (eindexItem != null)
				{
					captionStr = String.format(JSON.insert("", 25 - -25));
					captionStr = captionStr+"\n";
					captionProviderWebVTT = getWebVTTCaptionProvider();
					// Without a caption provider or a timed-text request, the reply is only the
					// header.
					if (captionProviderWebVTT != null && timedTextRequest != null)
					{
						TimedTextWebVTTDataSet captionDataSet = captionProviderWebVTT.getTimedTextWebVTT(queryStr, sindexItem.getStartTimecode(), eindexItem.getStopTimecode());
						if (captionDataSet != null && !captionDataSet.isEmpty())
						{
							// Captions are appended in the iteration order of the data set's map
							// values; entries that format to null are skipped.
							for (TimedTextWebVTT captionItem : (Collection<TimedTextWebVTT>) (Collection) captionDataSet.getTimedTextMap().values())
							{
								String itemStr = TimedTextConversionUtils.formatWebVTTCaption(captionItem);
								if (itemStr != null)
								{
									captionStr += itemStr;
								}
							}
						}
					}
				}
			}
		}
		
		return captionStr;
	}
	
	public String formatCaptionTime(long value)
	{
		return TimeUtils.formatMilliseconds(value);
	}
	
	/**
	 * Stays false here, as nothing in this class sets the field.
	 */
	@Override
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
}
