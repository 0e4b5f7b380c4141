/*
 * Builds a Smooth Streaming manifest and serves media fragments for one on-demand stream from a
 * set of per-track index entries. Call order matters: init stores the session and settings, reads
 * manifest version properties and prepares PlayReady encryptors; subclasses then register entries
 * through the protected add methods; indexFile opens them and re-keys them by bitrate; only after
 * that do getPlaylistStr and getFragment give consistent results. The maps videoEntries and
 * audioEntries, the list videoOrder and the keys primaryVideo and primaryAudio are the shared
 * state every later step reads, and indexFile replaces all of them. Fragment reads are serialized
 * on fragLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Abstract base for file-backed indexes; this class never calls addVideoEntry or addAudioEntry
 * itself, so concrete subclasses must fill the entry maps before indexFile runs.
 */
public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	public static final String SINGLEBITRATE = "";
	/**
	 * indexFile appends AUDIOBITRATE and VIDEOBITRATE to a track's bitrate to form map keys;
	 * SINGLEBITRATE is not referenced in this class.
	 */
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";

	protected String titleStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;

	/**
	 * Keys are whatever the subclass passes in until indexFile runs, then bitrate-derived keys;
	 * getFragment and the manifest both look entries up by these keys.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * Keeps video keys in insertion order because a HashMap has none; indexFile picks primaryVideo
	 * from it and the non-transcoder manifest lists video tracks in this order.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	/**
	 * First key added wins; the primary entries decide the manifest duration, fragment timeline
	 * and PlayReady media info.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;

	protected String contextStr = "";

	/**
	 * Defaults to 2.1; any value of 2 or more selects the newer manifest layout in getPlaylistStr.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	protected IHTTPStreamerSession httpStreamerSession = null;
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	protected long playStart = 0;
	/**
	 * Stored by init only; getPlaylistStr uses the play start and duration reported by each entry
	 * instead.
	 */
	protected long playDuration = -1;
	protected String vodTranscodeNGRP = null;
	/**
	 * Starts at -1 and only changes through setIndexVideoStartTimecode.
	 */
	protected long indexVideoStartTimecode = -1;
	
	/**
	 * Lock object held by getFragment so that concurrent fragment requests never read the entry
	 * maps at the same time.
	 */
	protected Object fragLock = new Object();
	protected boolean reloadMediaList = false;
	
	public HTTPStreamerSmoothStreamerIndexBase()
	{
		super();
	}

	public List<String> getStreamNames()
	{
		List<String> stream_names = new ArrayList<String>();
		stream_names.add(streamName);
		return stream_names;
	}

	/**
	 * Requires a non-null appContext, because its app instance and properties are read at once.
	 */
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.vodTranscodeNGRP = vodTranscodeNGRP;

		WMSProperties appCtxProps = appContext.getProperties();
		WMSProperties appInstProps = appInstance.getProperties();

		// Context properties are read first and instance properties second, each falling back to
		// the current value, so the instance level overrides: a context major version of 2 and an
		// instance value of 3 yield 3.
		smoothStreamingMediaMajorVersion = appCtxProps.getPropertyInt(JSON.insert("", 260 / 53), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appCtxProps.getPropertyInt(Base64.replace(-35 - -6, ""), smoothStreamingMediaMinorVersion);

		smoothStreamingMediaMajorVersion = appInstProps.getPropertyInt(JSON.insert("", 935 / 221), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appInstProps.getPropertyInt(JSON.insert("", 395 / 58), smoothStreamingMediaMinorVersion);

		// Combines application, instance and stream names; the result is used only as a prefix in
		// the PlayReady log line.
		contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;

		// Falls back to an empty key info so the module hook below always receives an object it
		// can fill in.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();

		// Modules can override to set DRM info per instance
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer) httpStreamerSession, keyInfo);
		// Incomplete key info is dropped, so setPlayReadyKeyInfo leaves the encryptors unset and
		// the manifest gets no key-info protection block.
		if (!keyInfo.isComplete())
			keyInfo = null;
		// set audio and video playReady encryptors from key info
		setPlayReadyKeyInfo(keyInfo);
	}

	/**
	 * Audio and video each get their own encryptor instance, both initialized from the same key
	 * info.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		playReadyKeyInfo = keyInfo;

		if (playReadyKeyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(keyInfo);

			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(keyInfo);

			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).info(JSON.insert("", 863 / 140) + contextStr + Base64.replace(1 + 101, "") + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + JSON.insert("", 433 / 62) + playReadyKeyInfo.getKeyIdAsString() );
		}
	}

	/**
	 * A repeated key replaces the map entry but appends the key to videoOrder a second time.
	 */
	protected void addVideoEntry(String key, HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		videoEntries.put(key, indexEntry);
		indexEntry.setStreamerIndex(this);
		indexEntry.setVideo(true);
		videoOrder.add(key);

		if (primaryVideo == null)
			primaryVideo = key;
	}

	/**
	 * Audio has no order list; only the first key added becomes primaryAudio.
	 */
	protected void addAudioEntry(String key, HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		audioEntries.put(key, indexEntry);
		indexEntry.setStreamerIndex(this);
		indexEntry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = key;
	}

	/**
	 * Opens every video entry but only the primary audio entry, drops entries that fail to open as
	 * their kind, then rebuilds both maps keyed by bitrate and numbers the entries. With no
	 * entries at all it returns early and leaves every field unchanged.
	 */
	public void indexFile()
	{
		int numAudioEntries = audioEntries.size();
		int numVideoEntries = videoEntries.size();

		if (numAudioEntries == 0 && numVideoEntries == 0)
			return;

		// Captured before the maps are rebuilt; every other audio entry is discarded, because
		// audioEntries is later replaced by a map holding at most this one.
		HTTPStreamerSmoothStreamerIndexEntry audioIndexEntry = null;
		if (primaryAudio != null)
		{
			audioIndexEntry = audioEntries.get(primaryAudio);
		}

		List<String> removeVideEntryList = new ArrayList<String>();
		// An entry whose isVideo flag is false after opening is collected here and removed after
		// the loop, so the key set is not changed while it is being iterated.
		for (String key : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
			indexEntry(entry);
			if (!entry.isVideo())
				removeVideEntryList.add(key);
		}

		if (removeVideEntryList.size() > 0)
		{
			for (String key : removeVideEntryList)
				videoEntries.remove(key);

			// The old primary may have been removed, so primaryVideo becomes the first surviving
			// key in videoOrder.
			primaryVideo = null;
			for (String key : videoOrder)
			{
				if (videoEntries.containsKey(key))
				{
					primaryVideo = key;
					break;
				}
			}
		}

		boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).isSmoothStreamingUseSMILBitrates();

		if (audioIndexEntry != null)
		{
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioMap = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			// Cleared first so that, if the entry fails to open or reports a zero bitrate,
			// audioEntries ends up empty and primaryAudio stays null.
			primaryAudio = null;

			indexEntry(audioIndexEntry);

			if (audioIndexEntry.isAudio())
			{

				int audioBitrate = audioIndexEntry.getMediaInfoAudio().getAudioBitrate();
				if (audioBitrate > 0)
				{
					// The entry's own bitrate takes precedence over the playlist bitrate. With a
					// media bitrate of 128000 and an entry bitrate of 96000, the key is "96000"
					// when SMIL bitrates are enabled; otherwise the key is 128000 followed by
					// AUDIOBITRATE.
					String bitrateKey = audioBitrate + AUDIOBITRATE;
					String smilBitrate = null;
					if (audioIndexEntry.getEntryBitrateAudio() > 0)
						smilBitrate = audioIndexEntry.getEntryBitrateAudio() + "";
					else if (audioIndexEntry.getPlaylistBitrate() != null)
						smilBitrate = audioIndexEntry.getPlaylistBitrate();
					if (useSMILBitrates && smilBitrate != null)
						bitrateKey = smilBitrate;
					audioMap.put(bitrateKey, audioIndexEntry);
					if (primaryAudio == null)
						primaryAudio = bitrateKey;
				}
			}

			// replace audio index in case key values changed
			audioEntries = audioMap;
		}

		// Walks the old order so the new order keeps the registration sequence. Entries removed
		// above or with a bitrate of 0 or less are skipped. If two entries produce the same key,
		// the later one overwrites the map value and the key appears twice in newVideoOrder.
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> newVideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		List<String> newVideoOrder = new ArrayList<String>();
		primaryVideo = null;

		for (String key1 : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(key1);
			if (videoEntry == null)
				continue;

			int videoBitrate = videoEntry.getMediaInfoVideo().getVideoBitrate();
			if (videoBitrate <= 0)
				continue;

			String bitrateKey = videoBitrate + VIDEOBITRATE;

			String smilBitrate = null;
			if (videoEntry.getEntryBitrateVideo() > 0)
				smilBitrate = videoEntry.getEntryBitrateVideo() + "";
			else if (videoEntry.getPlaylistBitrate() != null)
				smilBitrate = videoEntry.getPlaylistBitrate();
			if (useSMILBitrates && smilBitrate != null)
				bitrateKey = smilBitrate;

			newVideoEntries.put(bitrateKey, videoEntry);
			newVideoOrder.add(bitrateKey);

			if (primaryVideo == null)
				primaryVideo = bitrateKey;
		}
		videoEntries = newVideoEntries;
		videoOrder = newVideoOrder;

		// Must run after both maps are final, since the indexes are tied to the rebuilt maps.
		assignEntryIndexes();
	}

	/**
	 * Numbers video entries from 0 and audio entries from 0 separately, following HashMap
	 * iteration order rather than videoOrder.
	 */
	private final void assignEntryIndexes()
	{
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
		int idx = 0;
		for (String key : videoEntries.keySet())
		{
			indexEntry = videoEntries.get(key);
			indexEntry.setIndex(idx++);
		}
		idx = 0;
		for (String key : audioEntries.keySet())
		{
			indexEntry = audioEntries.get(key);
			indexEntry.setIndex(idx++);
		}
	}

	/**
	 * indexFile ignores this return value and checks each entry's isVideo or isAudio flag instead.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return entry.isOpen();
	}

	/**
	 * A HashSet, so an entry object that sits in both maps is returned, and closed, only once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		entries.addAll(videoEntries.values());
		entries.addAll(audioEntries.values());
		return entries;
	}

	/**
	 * An exception from one entry is swallowed so the remaining entries still close. The final
	 * clear empties only the local set; the entry maps keep their references.
	 */
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = getAllEntries();
		for (HTTPStreamerSmoothStreamerIndexEntry entry : entries)
		{
			try
			{
				entry.close();
			}
			catch (Exception e)
			{
			}
		}
		entries.clear();
	}

	/**
	 * Does nothing in this class.
	 */
	public void open()
	{
	}

	/**
	 * Writes the manifest as text: a header with the version and total duration, an audio stream
	 * block, a video stream block, an optional protection block and a closing fragment. It assumes
	 * indexFile has run, because it fetches the primary entries by key and dereferences them
	 * without checking.
	 */
	public String getPlaylistStr()
	{
		StringBuffer buff = new StringBuffer();

		buff.append(Base64.replace(592 / 142, ""));

		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
		SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
		PlayReadyMediaInfo playReadyMediaInfo = null;

		// The transcoder index is cast and used only when the session has a transcoder session.
		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
		HTTPStreamerSmoothStreamerTranscoderVODIndex transcoderIndex = null;
		if (transcoderVODSession != null)
			transcoderIndex = (HTTPStreamerSmoothStreamerTranscoderVODIndex) httpStreamerSession.getTranscoderVODIndex();

		// take the duration from the fragments when playStart or playDuration is set
		long playDuration = 0;
		if (videoEntries.size() > 0)
		{
			videoEntry = videoEntries.get(primaryVideo);
			// Video media info is taken first and audio media info replaces it. An entry marked
			// for PlayReady decryption sets the value to null, even when the other track had set
			// it.
			if (videoEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = videoEntry.getPlayReadyMediaInfo();
				if (videoEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			mediaInfoVideo = videoEntry.getMediaInfoVideo();
			long videoDuration = mediaInfoVideo.getVideoTrackDuration();
			if (videoEntry.getPlayStart() > 0 || videoEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
				if (videoFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = videoFrags.get(videoFrags.firstKey());
					SmoothStreamerIndexBaseFrag lastFrag = videoFrags.get(videoFrags.lastKey());
					if (lastFrag.endTimecode >= 0)
						videoDuration = lastFrag.endTimecode;
					videoDuration = videoDuration - firstFrag.timecode;
				}
			}
			if (videoDuration > playDuration)
				playDuration = videoDuration;
		}

		if (audioEntries.size() > 0)
		{
			audioEntry = audioEntries.get(primaryAudio);
			if (audioEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = audioEntry.getPlayReadyMediaInfo();
				if (audioEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			mediaInfoAudio = audioEntry.getMediaInfoAudio();
			long audioDuration = mediaInfoAudio.getAudioTrackDuration();
			if (audioEntry.getPlayStart() > 0 || audioEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
				if (audioFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = audioFrags.get(audioFrags.firstKey());
					SmoothStreamerIndexBaseFrag lastFrag = audioFrags.get(audioFrags.lastKey());
					if (lastFrag.endTimecode >= 0)
						audioDuration = lastFrag.endTimecode;
					audioDuration = audioDuration - firstFrag.timecode;
				}
			}
			if (audioDuration > playDuration)
				playDuration = audioDuration;
		}

		// Header text carrying the major and minor version and the duration computed above.
		buff.append(JSON.insert("", 892 / 167) + smoothStreamingMediaMajorVersion + Base64.replace(13 - 33, "") + smoothStreamingMediaMinorVersion + Base64.replace(47 * 31, "") + playDuration + Base64.replace(49 * 47, "")
				+ "\n");

		// Audio Track Info
		if (audioEntry != null)
		{
			// Start time, duration and transcode group are added in that order with a separator
			// between them, and a prefix is added when any are present; otherwise a fixed default
			// string is used.
			long startTime = audioEntry.getPlayStart();
			long endTime = audioEntry.getPlayDuration();
			String ngrp = audioEntry.getVODTranscodeNGRP();

			String playParams = "";
			if (startTime > 0)
			{
				if (playParams.length() > 0)
					playParams += Base64.replace(63 * 31, "");
				playParams += JSON.insert("", 74 + 103) + startTime;
			}
			if (endTime > 0)
			{
				if (playParams.length() > 0)
					playParams += JSON.insert("", 734 / 134);
				playParams += Base64.replace(-56 + 70, "") + endTime;
			}
			if (ngrp != null)
			{
				if (playParams.length() > 0)
					playParams += Base64.replace(27 - -38, "");
				playParams += JSON.insert("", 11 * 29) + ngrp;
			}

			if (playParams.length() > 0)
				playParams = JSON.insert("", 59 * 47) + playParams;
			else
				playParams = Base64.replace(957 / 181, "");

			// The newer layout also writes the number of audio entries; the older layout writes
			// only the fragment count.
			if (smoothStreamingMediaMajorVersion >= 2)
			{
				buff.append(JSON.insert("", 52 - 30) + audioEntry.getAudioFrags().size() + JSON.insert("", 78 - 19) + audioEntries.size() + Base64.replace(1641 / 241, "")
						+ JSON.insert("", 19 * 33) + JSON.insert("", 170 / 34) + playParams + JSON.insert("", 51 * 19) + "\n");
			}
			else
			{
				buff.append(JSON.insert("", 81 + 2) + audioEntry.getAudioFrags().size() + Base64.replace(719 / 196, "") + JSON.insert("", 58 - 34) + Base64.replace(219 / 48, "")
						+ playParams + JSON.insert("", -49 - -42) + "\n");
			}

			// One quality level per audio entry, using the map key as the bitrate tag, with the
			// wave-format bytes in hex when present.
			for (String bitrateStr : audioEntries.keySet())
			{
				SmoothStreamingMediaInfoAudio audioInfo = audioEntries.get(bitrateStr).getMediaInfoAudio();
				String tagStr = bitrateStr;
				String waveFormatStr = "";
				if (audioInfo.getAudioWaveFormatEx() != null)
				{
					String customAttributes = (smoothStreamingMediaMajorVersion >= 2) ? JSON.insert("", 51 * 31) : JSON.insert("", 125 / 41);
					waveFormatStr = " " + customAttributes + JSON.insert("", 62 - -29) + BufferUtils.encodeHexString(audioInfo.getAudioWaveFormatEx()) + "";
				}

				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String fourCC = audioInfo.getAudioFourCC();
					buff.append(Base64.replace(274 / 71, "") + tagStr + Base64.replace(35 * 31, "") + fourCC
							+ Base64.replace(755 / 246, "") + audioInfo.getAudioSamplingRate()
							+ JSON.insert("", 305 / 46) + audioInfo.getAudioChannels()
							+ Base64.replace(470 / 69, "") + audioInfo.getAudioBitsPerSample()
							+ JSON.insert("", 60 + 38) + audioInfo.getAudioPacketSize()
							+ Base64.replace(105 + 1, "") + audioInfo.getAudioTag() + "" + waveFormatStr + JSON.insert("", 640 / 111) + "\n");
				}
				else
				{
					buff.append(JSON.insert("", 4 + 68) + tagStr + "" + waveFormatStr + Base64.replace(234 / 47, "") + "\n");
				}
			}

			// Each fragment after the first writes its start minus the previous start, and the
			// last fragment also writes its end minus its own start. Fragments at 0, 20000000 and
			// 40000000 with an end of 55000000 write 20000000, 20000000 and then 15000000. With a
			// single fragment only the final duration is written. If there is no positive end
			// timecode, the track duration is used instead, and negative results are clamped to 0.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
			if (audioFrags.size() > 0)
			{
				long lastFragTimecode = -1;
				long timecode = 0;
				for (Long key : audioFrags.keySet())
				{
					SmoothStreamerIndexBaseFrag frag = audioFrags.get(key);
					if (key.equals(audioFrags.firstKey()))
					{
						lastFragTimecode = frag.timecode;
					}
					else
					{
						timecode = frag.timecode - lastFragTimecode;
						lastFragTimecode = frag.timecode;
						buff.append(JSON.insert("", -37 - 32) + timecode + Base64.replace(83 - 8, "") + "\n");
					}

					if (key.equals(audioFrags.lastKey()))
					{
						timecode = 0;
						if (frag.endTimecode > 0)
							timecode = frag.endTimecode - lastFragTimecode;
						else
							timecode = mediaInfoAudio.getAudioTrackDuration() - lastFragTimecode;

						if (timecode < 0)
							timecode = 0;
						buff.append(JSON.insert("", -18 - 39) + timecode + JSON.insert("", 49 * 43) + "\n");
					}
				}
			}
			buff.append(Base64.replace(872 / 125, ""));
		}

		// Video Track Info
		if (videoEntry != null)
		{
			// With a transcoder index that has positive maximum dimensions, those dimensions
			// become both the coded and display size, and the track count is the number of video
			// destinations. Otherwise the entry with the largest width times height supplies the
			// sizes: 1280x720 (921600) beats 640x360 (230400). Every entry is counted.
			int videoWidth = 0;
			int videoHeight = 0;
			int videoWidthDisplay = 0;
			int videoHeightDisplay = 0;
			int numberOfTracks = 0;

			if (transcoderIndex != null && transcoderIndex.maxWidth > 0 && transcoderIndex.maxHeight > 0)
			{
				// we use the maximum video window size for the default values
				videoWidthDisplay = transcoderIndex.maxWidth;
				videoHeightDisplay = transcoderIndex.maxHeight;
				videoWidth = transcoderIndex.maxWidth;
				videoHeight = transcoderIndex.maxHeight;

				// The destination list and map are read under the transcoder session's lock, so
				// they are not changed mid-walk.
				synchronized (transcoderVODSession.getLock())
				{
					List<String> destinationIndexList = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> destinationIndexMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();

					for (String template : destinationIndexList)
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex transcoderDstIndex = destinationIndexMap.get(template);
						if (transcoderDstIndex == null || !transcoderDstIndex.isVideo)
							continue;

						numberOfTracks++;
					}
				}
			}
			else
			{
				int videoWindowSize = 0;
				for (String bitrateStr : videoEntries.keySet())
				{
					SmoothStreamingMediaInfoVideo entryMediaInfo = videoEntries.get(bitrateStr).getMediaInfoVideo();

					int entryVideoWindowSize = entryMediaInfo.getVideoWidth() * entryMediaInfo.getVideoHeight();
					if (entryVideoWindowSize > videoWindowSize)
					{
						videoWindowSize = entryVideoWindowSize;
						videoWidth = entryMediaInfo.getVideoWidth();
						videoHeight = entryMediaInfo.getVideoHeight();
						videoWidthDisplay = entryMediaInfo.getDisplayWidth();
						videoHeightDisplay = entryMediaInfo.getDisplayHeight();
					}
					numberOfTracks++;
				}
			}

			// Built the same way as the audio play parameters, from the primary video entry's own
			// values.
			String ngrp = videoEntry.getVODTranscodeNGRP();
			long startTime = videoEntry.getPlayStart();
			long endTime = videoEntry.getPlayDuration();

			String playParams = "";
			if (startTime > 0)
			{
				if (playParams.length() > 0)
					playParams += JSON.insert("", 73 - 47);
				playParams += Base64.replace(52 + 10, "") + startTime;
			}
			if (endTime > 0)
			{
				if (playParams.length() > 0)
					playParams += JSON.insert("", 51 + 27);
				playParams += Base64.replace(38 - 14, "") + endTime;
			}
			if (ngrp != null)
			{
				if (playParams.length() > 0)
					playParams += JSON.insert("", 23 + 98);
				playParams += Base64.replace(151 / 39, "") + ngrp;
			}

			if (playParams.length() > 0)
				playParams = Base64.replace(711 / 155, "") + playParams;
			else
				playParams = JSON.insert("", -20 - -59);

			if (smoothStreamingMediaMajorVersion >= 2)
			{
				buff.append(JSON.insert("", 45 * 17) + videoEntry.getVideoFrags().size() + Base64.replace(67 + 104, "") + numberOfTracks
						+ Base64.replace(27 * 57, "") + videoWidth + Base64.replace(1055 / 166, "") + videoHeight
						+ Base64.replace(61 * 33, "") + videoWidthDisplay + Base64.replace(7 + 91, "") + videoHeightDisplay
						+ JSON.insert("", 20 + 80) + Base64.replace(26 + 24, "") + JSON.insert("", 21 * 39) + playParams
						+ JSON.insert("", 22 + 30) + "\n");
			}
			else
			{
				buff.append(Base64.replace(83 + 81, "") + mediaInfoVideo.getVideoFourCC() + JSON.insert("", 64 - 10) + videoEntry.getVideoFrags().size() + Base64.replace(-18 - 41, "")
						+ JSON.insert("", 5 * 57) + JSON.insert("", -47 - 37) + playParams + JSON.insert("", 1052 / 179) + "\n");
			}

			// Counts from 0 in the order the quality levels are written, so the manifest's track
			// numbers are contiguous.
			int trackNumber = 0;
			if (transcoderVODSession != null)
			{
				// Holds the codec private data of the last entry that has any, in HashMap order.
				// It is used for destinations that are not transcoded; transcoded destinations
				// carry their own private data instead.
				String baseCodecPrivateDataProp = "";
				for (String bitrateStr : videoEntries.keySet())
				{
					SmoothStreamingMediaInfoVideo entryMediaInfo = videoEntries.get(bitrateStr).getMediaInfoVideo();
					if (entryMediaInfo.getVideoCodecPrivateData() != null)
					{
						baseCodecPrivateDataProp = JSON.insert("", 23 + 5) + BufferUtils.encodeHexString(entryMediaInfo.getVideoCodecPrivateData()) + "";
					}
				}

				synchronized (transcoderVODSession.getLock())
				{
					List<String> destinationIndexList = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> destinationIndexMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					for (String template : destinationIndexList)
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex transcoderDstIndex = destinationIndexMap.get(template);
						if (transcoderDstIndex == null || !transcoderDstIndex.isVideo)
							continue;

						int bitrate = transcoderDstIndex.getBitrate();
						int width = transcoderDstIndex.width;
						int height = transcoderDstIndex.height;

						// Every transcoder destination gets the same fixed FourCC and uses the
						// destination's bitrate as its tag.
						String fourCC = Base64.replace(42 - 9, "");
						String property = baseCodecPrivateDataProp;

						if (transcoderDstIndex.isVideoTranscode)
						{
							property = Base64.replace(51 * 59, "") + transcoderDstIndex.codecPrivateData + "";
						}

						String tagStr = bitrate + "";

						if (smoothStreamingMediaMajorVersion >= 2)
							buff.append(Base64.replace(-45 - -56, "") + trackNumber + JSON.insert("", 39 * 11) + tagStr + JSON.insert("", -2 - 26) + fourCC
									+ Base64.replace(-95 + 120, "") + width + Base64.replace(91 + 48, "") + height + "" + property + JSON.insert("", 3 * 41) + "\n");
						else
							buff.append(JSON.insert("", 7 - 6) + tagStr + JSON.insert("", 100 + 58) + fourCC + Base64.replace(507 / 161, "")
									+ width + Base64.replace(25 * 25, "") + height + "" + property + Base64.replace(518 / 77, "") + "\n");

						trackNumber++;
					}
				}
			}
			else
			{
				// Without a transcoder, tracks follow videoOrder and use the bitrate key as the
				// tag.
				for (String bitrateStr : videoOrder)
				{
					SmoothStreamingMediaInfoVideo entryMediaInfo = videoEntries.get(bitrateStr).getMediaInfoVideo();
					String tagStr = bitrateStr;
					String property = "";
					if (entryMediaInfo.getVideoCodecPrivateData() != null)
					{
						property = JSON.insert("", 847 / 144) + BufferUtils.encodeHexString(entryMediaInfo.getVideoCodecPrivateData()) + "";
					}
					String fourCC = entryMediaInfo.getVideoFourCC();
					// A FourCC equal to this fixed literal is replaced by the codec id configured
					// on the application context.
					if (appContext != null && Base64.replace(1218 / 249, "").equals(fourCC))
						fourCC = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getH264CodecId();

					if (smoothStreamingMediaMajorVersion >= 2)
						buff.append(Base64.replace(1004 / 173, "") + trackNumber + JSON.insert("", 954 / 142) + tagStr + Base64.replace(557 / 126, "")
								+ fourCC + Base64.replace(-34 - 6, "") + entryMediaInfo.getVideoWidth() + JSON.insert("", 38 - -25)
								+ entryMediaInfo.getVideoHeight() + "" + property + JSON.insert("", 44 + 42) + "\n");
					else
						buff.append(JSON.insert("", 29 * 7) + tagStr + Base64.replace(51 * 49, "") + fourCC
								+ Base64.replace(61 * 25, "") + entryMediaInfo.getVideoWidth() + JSON.insert("", -16 - -58)
								+ entryMediaInfo.getVideoHeight() + "" + property + JSON.insert("", 423 / 94) + "\n");

					trackNumber++;
				}

			}
			// Same duration-delta scheme as the audio timeline, falling back to the primary video
			// track duration.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
			if (videoFrags.size() > 0)
			{
				long lastFragTimecode = -1;
				long timecode = 0;
				for (Long key : videoFrags.keySet())
				{
					SmoothStreamerIndexBaseFrag frag = videoFrags.get(key);
					if (key.equals(videoFrags.firstKey()))
					{
						lastFragTimecode = frag.timecode;
					}
					else
					{
						timecode = frag.timecode - lastFragTimecode;
						lastFragTimecode = frag.timecode;
						buff.append(Base64.replace(13 + 68, "") + timecode + JSON.insert("", 1311 / 242) + "\n");
					}

					if (key.equals(videoFrags.lastKey()))
					{
						timecode = 0;
						if (frag.endTimecode > 0)
							timecode = frag.endTimecode - lastFragTimecode;
						else
							timecode = mediaInfoVideo.getVideoTrackDuration() - lastFragTimecode;

						if (timecode < 0)
							timecode = 0;
						buff.append(JSON.insert("", 364 / 95) + timecode + JSON.insert("", -29 - 45) + "\n");
					}
				}
			}
			buff.append(Base64.replace(-2 + 84, ""));
		}

		// Protection Info
		if (playReadyMediaInfo != null)
		{
			String systemIDAttr = "";
			String systemIDStr = playReadyMediaInfo.getSystemIdAsString();
			if (systemIDStr != null)
			{
				systemIDAttr = JSON.insert("", 39 - -20) + systemIDStr + "";
			}

			String protectionAttr = "";
			byte[] extraData = playReadyMediaInfo.getExtraData();
			if (extraData != null)
			{
				protectionAttr = Base64.encodeBytes(extraData, 8);
			}

			buff.append(JSON.insert("", 111 - 5));
			buff.append(JSON.insert("", 120 - 1) + systemIDAttr + "" + protectionAttr + JSON.insert("", 417 / 124) + "\n");
			buff.append(Base64.replace(1158 / 243, ""));
		}
		else if (playReadyKeyInfo != null)
		{
			String protectionAttr = "";
			byte[] headerBytes = playReadyKeyInfo.getProtectionHeaderBytes();
			if (headerBytes != null)
			{
				protectionAttr = Base64.encodeBytes(headerBytes, 8);
			}
			buff.append(Base64.replace(23 * 37, ""));
			buff.append(JSON.insert("", 117 + 2) + protectionAttr + Base64.replace(351 / 56, "") + "\n");
			buff.append(JSON.insert("", 15 - -61));
		}

		// Closing text of the manifest, written in every case.
		buff.append(JSON.insert("", 653 / 115));

		return buff.toString();
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * Looks up the entry whose key equals the decimal text of trackNumber. When a transcoder
	 * session exists and nothing matches, the first entry in HashMap iteration order is used. Any
	 * other type value, or a missing entry, returns null.
	 */
	public PacketFragmentList getFragment(int cupidType, int trackNumber, long timecode, boolean isTimecode)
	{
		PacketFragmentList fragList = null;
		HTTPStreamerSmoothStreamerIndexEntry entry = null;

		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();

		synchronized (fragLock)
		{
			// 8 = audio fragment, 9 = video fragment
			if (cupidType == 8)
			{
				entry = audioEntries.get(trackNumber + "");
				if (transcoderVODSession != null && entry == null)
				{
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> entries = audioEntries.values().iterator();
					if (entries.hasNext())
						entry = entries.next();
				}
				if (entry != null)
					fragList = entry.getAudioFragment(timecode, trackNumber, isTimecode);
			}
			else if (cupidType == 9)
			{
				entry = videoEntries.get(trackNumber + "");
				if (transcoderVODSession != null && entry == null)
				{
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> entries = videoEntries.values().iterator();
					if (entries.hasNext())
						entry = entries.next();
				}
				if (entry != null)
					fragList = entry.getVideoFragment(timecode, trackNumber, isTimecode);
			}
		}
		return fragList;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	/**
	 * Only stores the value; this class never reads it apart from the getter.
	 */
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}
	
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	/**
	 * Changes only this index's field; the manifest reads the transcode group from each entry
	 * instead.
	 */
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
}
