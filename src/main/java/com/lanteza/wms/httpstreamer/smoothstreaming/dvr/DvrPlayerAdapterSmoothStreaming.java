/*
 * Builds Smooth Streaming manifests from DVR stream stores and serves single DVR chunks as Smooth
 * fragments, adding PlayReady encryption when a chunk's manifest entry carries PlayReady key info.
 * The manifest methods collect manifest entries per track type (9 video, 8 audio), shift them onto
 * the playlist timeline, then render a header, stream index blocks, quality levels and one time
 * line per chunk. The fragment methods find a chunk either by aligned playlist index or by time,
 * strip codec config packets from chunks older than version 3, optionally encrypt, rewrite the
 * chunk's atoms (playlist index, duration shift, read-ahead list) and return the whole chunk as
 * one fragment. Millisecond values are multiplied by 10000 to match the 10,000,000-per-second time
 * scale written into the manifest. The static error counter is shared by every instance and caps
 * how many encryption failures get logged.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	private final static Class<DvrPlayerAdapterSmoothStreaming> loggerClass = DvrPlayerAdapterSmoothStreaming.class;

	/**
	 * Built once when the class loads and passed as the first format argument of every log message
	 * in this class.
	 */
	private final static String logPrefix = JSON.insert("", 5 * 13);

    /**
     * Passed unchanged as the last argument of PlayReadyUtils.encryptVideo for every video packet;
     * protected, so a subclass may set a different value.
     */
    protected int dvrSmoothPlayReadyH264ClearSize = 5;
    /**
     * Tolerance handed to getDvrChunkNearTime when a chunk is looked up by time, in the same units
     * as the requested start time.
     */
    private long nearTimeTolerance = 50l;
	
    /**
     * Monitor for the synchronized encryptor setup and encryption blocks; both fragment methods
     * assign a new Object to it before they enter those blocks.
     */
    private Object encryptorLock = new Object();
    /**
     * Static, so one count is shared by every adapter instance, both fragment paths and
     * buildPlayReadyHeaders; nothing in this class resets it, so after the cap is reached later
     * encryption errors are not logged at all.
     */
    private static int encryptionErrorCount = 0;
    /**
     * Cap checked before each encryption error is logged: the first eight failures are logged with
     * stack traces, later ones are silent.
     */
    private final static Integer maxEncryptionErrorCount = 8;

	/**
	 * Starts from the base class setting and lets a boolean property in the HTTP context override
	 * it; when the property is absent the base value is kept, and a null context skips the lookup
	 * entirely.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpCtx)
	{
		boolean debugLog = super.isDebug(httpCtx);
		if(httpCtx != null)
		{
	    	WMSProperties props = httpCtx.getProperties();
	    	debugLog = props.getPropertyBoolean(Base64.replace(46 + 84, ""), debugLog);
		}
    	return debugLog;
	}

	/*
	 * Playlist functions - generate the SmoothStreaming manifest
	 */	
    public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore sourceStreamStore, DvrPlaylistRequest playlistRequest)
    {
		// Renders a single-store manifest as bytes, or returns null when the store is null, has no
		// video, has no video entries, cannot be shifted, or any step throws.
		if (sourceStreamStore == null)
			return null;
		
    	boolean debugLog = isDebug(httpCtx);
    	if (debugLog)
    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 1032 / 154), logPrefix, playlistRequest, sourceStreamStore.getContextStr()));
    	
    	// A fresh context per request holds the flags this manifest uses (version numbers, dvr,
    	// seek, pause, reverse and scrub switches, encryption, H.264 four-character code), read
    	// from the DVR properties.
    	DvrPlayerAdapterContextSmooth ctx = createSmoothContext(httpCtx);
		try
		{
			// Without a request the playlist start stays 0 and the request counts as live; the
			// converted start only selects the codec entry below.
			long dvrPlaylistStart = 0;
	        boolean dvrLiveRequest = true;
	        if (playlistRequest != null)
	        {
                // The request's start is converted into the store's own time scale; a null result
                // leaves the start at 0.
                DvrPlaylistRequest modStart = DvrTimeScaleUtils.convertToDvrTimeScale(sourceStreamStore, playlistRequest);
                if (modStart != null)
                    dvrPlaylistStart = modStart.getPlaylistStart();
	        	dvrLiveRequest = playlistRequest.isLiveRequest();
	        }

	        // Both sides must be live: a live request against a store that has stopped recording
	        // gets the non-live header with a total duration instead of a window.
	        boolean isLive = dvrLiveRequest && sourceStreamStore.isLive();
	        
			// Also drives the lookahead count written into the live header, which is this value
			// minus one.
			int minAvailChunks = sourceStreamStore.getDvrManager().getMinimumAvailableChunks();

	        StringBuffer playlist = new StringBuffer();
	        playlist.append(JSON.insert("", 1466 / 215)).append("\n");
	        
	        // Video is required; the header already appended is discarded and null is returned
	        // with a warning.
	        if (!sourceStreamStore.hasVideo())
	        {
				String msg = String.format(Base64.replace(238 / 68, ""), logPrefix, sourceStreamStore);
				WMSLoggerFactory.getLogger(loggerClass).warn(msg);
				return null;
	        }

			// video entries (track type 9)
			List<DvrManifestEntry> entries = getEntries(9, sourceStreamStore, playlistRequest, true);
			if (entries == null || entries.isEmpty())
				return null;

			// get the codec common to all streams
			DvrManifestEntry currentManifest = sourceStreamStore.getManifest().getCodecEntryForTime(dvrPlaylistStart);
			DvrManifestCodecEntry codecEntryFirst = null;
			if (currentManifest != null && currentManifest instanceof DvrManifestCodecEntry)
				codecEntryFirst = (DvrManifestCodecEntry)currentManifest;

	        // A null alignment handler is passed because a single store has no other bitrates to
	        // align with; an empty result optionally logs diagnostics and yields null.
	        List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpCtx, sourceStreamStore, entries, playlistRequest, null);
	        if (CollectionUtils.isEmpty(shiftedEntries))
	        {
	        	if (isMbrDebugOnEmptyShiftedEntries(httpCtx))
	        		logDetailsWhenShiftingFails(sourceStreamStore, entries, playlistRequest, null);
	        	return null;
	        }
			
	        // The duration and the window are both in milliseconds here; e.g. a 60 second storage
	        // window gives 60000 ms.
	        long totalDVRDuration = calculateDuration(shiftedEntries);
	        long dvrWindowDuration = determineDvrWindowDuration(sourceStreamStore.getDvrStorageWindowSeconds());

        	// Converts milliseconds to 100-nanosecond ticks: 60000 ms * 10000 = 600,000,000 ticks,
        	// which is 60 s at the 10,000,000 time scale declared below.
        	totalDVRDuration *= 10000l;
            dvrWindowDuration *= 10000l;

			long timeScale = 10000000l;
			// The live header carries the dvr and seek switches, then the lookahead count (minimum
			// available chunks minus one, e.g. 3 gives 2) with the DVR window length.
			if (isLive)
			{
	            playlist.append(String.format(JSON.insert("", 76 - 55), ctx.majorVersion, ctx.minorVersion, timeScale,
	            		ctx.dvrEnabled ? Base64.replace(-30 - -15, "") : Base64.replace(5 * 23, ""),
	            				ctx.seekEnabled ? Base64.replace(-3 - -12, "") : Base64.replace(27 * 15, "")));
	            playlist.append(String.format(Base64.replace(190 / 43, ""), minAvailChunks - 1, dvrWindowDuration));
			}
			else
			{
	            // The non-live header carries the pause and reverse switches, then the total
	            // duration only when scrubbing is enabled, otherwise 0.
	            playlist.append(String.format(Base64.replace(43 * 37, ""), ctx.majorVersion, ctx.minorVersion, timeScale,
	            		ctx.pauseEnabled ? JSON.insert("", 19 * 3) : Base64.replace(29 * 3, ""),
	            		ctx.reverseEnabled ? JSON.insert("", 28 + 88) : JSON.insert("", -26 - -49)));
	            playlist.append(String.format(JSON.insert("", 112 - 108), ctx.scrubEnabled ? totalDVRDuration : 0l));
			}
            playlist.append("\n");
            
			// videoEntries
	        int videoBitrate = calcBitrate(entries);
	        if (videoBitrate <= 0)
	        	videoBitrate = 400000;

            playlist.append(buildVideoStreamIndex(sourceStreamStore, ctx, shiftedEntries, codecEntryFirst, videoBitrate, null));
            
            // audioEntries (track type 8)
            if (sourceStreamStore.hasAudio())
            {
                // shiftedEntries is reused for audio, so from here on it holds the audio list
                // instead of the video list.
                List<DvrManifestEntry> audioEntries = getEntries(8, sourceStreamStore, playlistRequest, true);
                
                shiftedEntries = dvrEntriesToShiftedEntries(httpCtx, sourceStreamStore, audioEntries, playlistRequest, null);
                
    	        // Audio bitrate falls back to 12500 when the entries give no positive value.
    	        int audioBitrate = calcBitrate(audioEntries);
    	        if (audioBitrate <= 0)
    	        	audioBitrate = 12500;
            
                playlist.append(buildStreamIndex(sourceStreamStore, ctx, shiftedEntries, codecEntryFirst, audioBitrate, null));
            }

            // Built from whichever shifted list is current: the audio list when the store has
            // audio, otherwise the video list; an empty result adds nothing.
            String playReady = buildPlayReadyHeaders(httpCtx, sourceStreamStore, shiftedEntries);
            if (!StringUtils.isEmpty(playReady))
            	playlist.append(playReady);

            playlist.append(JSON.insert("", 57 * 45));
            
        	if (debugLog)
        		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(759 / 119, ""), logPrefix, sourceStreamStore.getContextStr(), playlist.toString()));
            
            // String.getBytes() without a charset uses the platform default encoding.
            return playlist.toString().getBytes();
		}
		catch(Exception ex)
		{
			// Any failure while building is logged with the store context and turns into a null
			// manifest.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 55 + 86), logPrefix, sourceStreamStore.getContextStr()), ex);
			ex.printStackTrace();
			return null;
		}
    }
	
	/**
	 * Produces the PlayReady protection section from the first shifted entry, or an empty string
	 * when there is no encryption delegate, the list is empty, no info is returned, or the info is
	 * not PlayReady key info.
	 */
	private final String buildPlayReadyHeaders(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore sourceStreamStore, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		StringBuffer playReadyStr = new StringBuffer();
		
		DvrBaseEncryptionInfoDelegate encryptionInfoDelegate = getChunkEncryptionDelegate(sourceStreamStore);
		if (encryptionInfoDelegate != null && !shiftedEntries.isEmpty())
		{
    		DvrManifestEntry shiftedEntry = shiftedEntries.get(0).entry;
	    	// The first entry's index serves as the start time and is narrowed to int for the
	    	// delegate call.
	    	long startTime = shiftedEntry.getIndex();
	    	
			// encryption type 2 is PlayReady
			IDvrEncryptionInfo encryptionInfo = encryptionInfoDelegate.getEncryptionInfo(2, (int)startTime, shiftedEntry, httpCtx, sourceStreamStore);
			if (encryptionInfo != null)
			{
				if (encryptionInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo)encryptionInfo;

					// Stays empty when the key info has no protection header bytes, so the section
					// is still written, just with an empty value between the fixed pieces.
					String kId = "";
					try
					{
						byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();
						if (protectionHeaderBytes != null)
							kId = Base64.encodeBytes(protectionHeaderBytes, 8);

			        	playReadyStr.append(JSON.insert("", 15 * 43));
			        	playReadyStr.append(JSON.insert("", 33 * 31)+kId+JSON.insert("", -40 - -50)+"\n");
				        playReadyStr.append(JSON.insert("", 17 * 19));
					}
					catch (Exception e)
					{
						// Failures are logged only while the shared counter is below the cap; the
						// string built so far is still returned.
						if (encryptionErrorCount < maxEncryptionErrorCount)
						{
							String msg = String.format(JSON.insert("", -55 - -17), logPrefix, sourceStreamStore.getContextStr(),
										startTime, encryptionInfo, e.getMessage(), shiftedEntry);
							WMSLoggerFactory.getLogger(loggerClass).error(msg, e);
			    			encryptionErrorCount++;
			    			e.printStackTrace();
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(629 / 209, ""), logPrefix, encryptionInfo));
					// Non-PlayReady info is dropped after the warning, so no protection section is
					// produced.
					encryptionInfo = null;
				}
			}
		}
		
		return playReadyStr.toString();
	}

    /**
     * Converts seconds to milliseconds, e.g. 30 gives 30000; zero or negative window settings give
     * 0.
     */
    protected long determineDvrWindowDuration(int dvrStorageWindowSeconds)
    {
		long dvrWindowDuration = 0;
        if (dvrStorageWindowSeconds > 0)
        	dvrWindowDuration = (dvrStorageWindowSeconds * 1000);
        return dvrWindowDuration;
    }
    
    /*
     * get the master SmoothStreaming Manifest
     */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext httpCtx, Map<String, String> props, IApplicationInstance appInstance, DvrSessionInfo dvrSession, String playlistPath, boolean calculateBitrateMap, SmoothStreamingLivePlaylist smoothPlaylist, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistHandler)
	{
		// Renders the master manifest across all bitrates of a Smooth playlist: one audio stream
		// index from a single audio store plus a shared video header with one quality level per
		// usable bitrate; any exception yields an empty string.
		try
		{
			StringBuffer manifestStr = new StringBuffer();

        	boolean debugLog = isDebug(httpCtx);
        	if (debugLog)
        		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(892 / 167, ""), logPrefix, playlistRequest, appInstance.getName(), dvrSession, playlistPath));	
			
			// The store the audio stream index is built from; it stays null if neither lookup
			// below finds one.
			IDvrStreamStore map = null;
			
			String dvrManagerName = dvrSession.getDvrManagerId();
			
			// -1 marks not yet read; it is filled from the first store reached, audio or video.
			int minAvailChunks = -1;
			
	    	DvrPlayerAdapterContextSmooth ctx = createSmoothContext(httpCtx);			

			// The first pass picks the store name for audio: the stream whose name equals the
			// audio stream name, otherwise the first entry with a non-null name.
			String storeStreamName = null;
			int entryBitrateAudio = 12500;
			String audioStreamName = smoothPlaylist.getAudioStreamName();
			
			String firstStreamName = null;
			List<String> bitrateKeys = smoothPlaylist.getBitrates();
			for (String bitrateStr : bitrateKeys)
			{
				// Bitrate keys must parse as integers; a NumberFormatException lands in the outer
				// catch and the whole manifest becomes an empty string.
				int videoBitrate = Integer.parseInt(bitrateStr);
				SmoothStreamingLivePlaylistEntry playlistEntry = smoothPlaylist.get(bitrateStr);

				String streamName = playlistEntry.getStreamName();

				if (streamName == null)
					continue;

				if (firstStreamName == null)
				{
					firstStreamName = streamName;
					// The audio bitrate defaults to the first named entry's video bitrate, later
					// overridden by playlist or calculated values.
					entryBitrateAudio = videoBitrate;
				}

				if (streamName.equals(audioStreamName))
				{
					storeStreamName = streamName;
				}
			}

			if (storeStreamName == null)
				storeStreamName = firstStreamName;
			
			// A failed lookup only warns; the second pass can still supply an audio-capable store.
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerName, storeStreamName, true);
			if (streamManager == null)
                	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(49 * 15, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), storeStreamName));
            else
            {
                String storeVersion = determineStreamVersion(streamManager, storeStreamName);
                map = streamManager.getStreamStore(storeVersion);
                if (map == null)
                	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(61 * 11, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), storeStreamName, storeVersion));
            }

			boolean isAllLive = true, isLive;
			// Keyed by bitrate string, so the later video loop can look stores up in the same
			// order as the playlist bitrates.
			Map<String, IDvrStreamStore> storeMap = new HashMap<>();
			bitrateKeys = smoothPlaylist.getBitrates();
			for (String bitrateStr : bitrateKeys)
			{
				SmoothStreamingLivePlaylistEntry smoothPlaylistEntry = smoothPlaylist.get(bitrateStr);	
				String streamName = smoothPlaylistEntry.getStreamName();
				streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerName, streamName, true);
				if (streamManager == null)
				{
	                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(-27 - 16, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamName));
	                continue;
				}

	            String storeVersion = determineStreamVersion(streamManager, streamName);
                IDvrStreamStore curStore = streamManager.getStreamStore(storeVersion);
                    
	            if (curStore == null)
	            {
	                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 1518 / 234), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamName, storeVersion));
	                continue;
	            }

				storeMap.put(bitrateStr, curStore);
				
	           	isLive = curStore.isLive();
	           	// One non-live store is enough to make the whole manifest non-live.
	           	isAllLive = (isAllLive && isLive);
	           	
	           	// Fallback: when the named audio store was not found, the first store in bitrate
	           	// order that has audio is used.
	           	if (map == null && curStore.hasAudio())
	           		map = curStore;
			}
			isLive = isAllLive;
			
			// A non-live request also forces the non-live header, even when every store is live.
			if (playlistRequest != null)
				isLive = (isLive && playlistRequest.isLiveRequest());

			long timeScale = 10000000l, dvrWindowDuration = 0, totalDVRDuration = 0;
			String audioStreamIndexStr = "";
			if (map != null && map.hasAudio())
			{
				IDvrManifest manifest = null;
				manifest = map.getManifest();
			
                // The request is converted against this manifest's own time map so the start
                // matches the store's timeline.
                DvrPlaylistRequest modStart = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);

                DvrManifestCodecEntry codecEntryFirst = null;

                DvrManifestEntry currentManifest = manifest.getCodecEntryForTime(modStart.getPlaylistStart());
                if (currentManifest != null && currentManifest instanceof DvrManifestCodecEntry)
                    codecEntryFirst = (DvrManifestCodecEntry)currentManifest;

                if (minAvailChunks == -1)
                	minAvailChunks = map.getDvrManager().getMinimumAvailableChunks();
				
                // Passes false as the last argument where getAbsolutePlaylist passes true.
                List<DvrManifestEntry> audioEntries = getEntries(8, map, modStart, false);
                if (audioEntries != null && !audioEntries.isEmpty())
                {
	                // Without bitrate calculation the audio bitrate comes from the playlist's
	                // entry audio bitrate when positive, else from its audio bitrate string when
	                // present, else it keeps the default chosen in the first pass.
	                if (!calculateBitrateMap)
	                {
		            	if (smoothPlaylist.getEntryBitrateAudio() > 0)
		            		entryBitrateAudio = smoothPlaylist.getEntryBitrateAudio();
		            	else if (smoothPlaylist.getAudioBitrate() != null)
		            		entryBitrateAudio = Integer.parseInt(smoothPlaylist.getAudioBitrate());
	                }

	                DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
	                // The alignment entry for this stream is passed to buildStreamIndex; the
	                // handler itself is used for shifting so audio and video share one timeline.
	                if (playlistHandler != null)
	                	playlistAlignmentEntry = playlistHandler.get(map.getStreamName());

	                List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpCtx, map, audioEntries, playlistRequest, playlistHandler);
	                if (CollectionUtils.isEmpty(shiftedEntries) && isMbrDebugOnEmptyShiftedEntries(httpCtx))
	                	logDetailsWhenShiftingFails(map, audioEntries, playlistRequest, playlistHandler);
	    	        
	    	        int audioBitrate = entryBitrateAudio;
	    	        // With bitrate calculation a non-positive calculated value falls back to the
	    	        // bitrate chosen above.
	    	        if (calculateBitrateMap)
	    	        {
	        	        audioBitrate = calcBitrate(audioEntries);
	        	        if (audioBitrate <= 0)
	        	        	audioBitrate = entryBitrateAudio;
	    	        }
	    	        
	                audioStreamIndexStr = buildStreamIndex(map, ctx, shiftedEntries, codecEntryFirst, audioBitrate, playlistAlignmentEntry);
                }
                else
                {
                	// An audio store with no audio entries only warns; the manifest is then built
                	// without an audio stream index.
                	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(-33 - -20, ""), logPrefix, map.getContextStr()));
                }
			}
			
            String playReadyStr = "";
			List<DvrMbrShiftedEntry> shiftedEntries;
			
			StringBuffer streamIndexs = new StringBuffer();
			String chunkTimes = "";
			
			// builtHeader makes the first bitrate with video entries supply the shared parts:
			// video header, PlayReady section, durations and chunk time lines; later bitrates only
			// add quality levels.
			boolean builtHeader = false;
			// -1 until the first non-empty shifted list is found; that list's first index is
			// stored on the DVR session.
			long useChunkIndex = -1;
			int videoIndex = 0;
			for (String bitrateStr : bitrateKeys)
			{
				int videoBitrate = Integer.parseInt(bitrateStr);
				IDvrStreamStore store = storeMap.get(bitrateStr);
				// Bitrates whose stream manager or store could not be found in the second pass are
				// skipped here.
				if (store == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 563 / 173), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), bitrateStr));
					continue;
				}
				
                // Filled here only if no audio store supplied it earlier.
                if (minAvailChunks == -1)
                	minAvailChunks = store.getDvrManager().getMinimumAvailableChunks();
                
				IDvrManifest manifest = store.getManifest();
                DvrPlaylistRequest modStart = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
                
                List<DvrManifestEntry> videoEntries = getEntries(9, store, modStart, false);
                
                DvrManifestCodecEntry codecEntryFirst = null;

                DvrManifestEntry currentManifest = manifest.getCodecEntryForTime(modStart.getPlaylistStart());
                if (currentManifest != null && currentManifest instanceof DvrManifestCodecEntry)
                    codecEntryFirst = (DvrManifestCodecEntry)currentManifest;
				
				if (videoEntries.size() > 0)
				{
					DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
					if (playlistHandler != null)
						playlistAlignmentEntry = playlistHandler.get(store.getStreamName());
					
					shiftedEntries = dvrEntriesToShiftedEntries(httpCtx, store, videoEntries, playlistRequest, playlistHandler);

					if (useChunkIndex == -1 && !CollectionUtils.isEmpty(shiftedEntries))
					{
						useChunkIndex = getFirstIndex(shiftedEntries);
						dvrSession.setFirstChunkIndex(useChunkIndex);
					}
					
					if (!builtHeader)
					{
		                playReadyStr = buildPlayReadyHeaders(httpCtx, store, shiftedEntries);

						// The track count written is the number of stores found, which can exceed
						// the number of quality levels when some stores have no video entries.
						streamIndexs.append(buildVideoStreamHeader(store, storeMap.size(), shiftedEntries, codecEntryFirst));
						streamIndexs.append("\n");
						
						totalDVRDuration = calculateDuration(shiftedEntries);
						dvrWindowDuration = determineDvrWindowDuration(store.getDvrStorageWindowSeconds());
		
		                chunkTimes = buildChunkTimeLines(ctx, shiftedEntries);
		                
		                builtHeader = true;
					}

					// videoIndex counts only bitrates that produced entries, e.g. three bitrates
					// where the second has none give quality indexes 0 and 1.
					streamIndexs.append(buildVideoQualityLevel(ctx, videoIndex, shiftedEntries, codecEntryFirst, videoBitrate));
		            streamIndexs.append("\n");
		            
		            videoIndex++;
				}
			}
			
			// Chunk times and the closing piece of the video stream index are appended once, after
			// all quality levels, and only if a header was built.
			if (!StringUtils.isEmpty(chunkTimes))
			{
				streamIndexs.append(chunkTimes);
				streamIndexs.append(Base64.replace(92 - 9, "")).append("\n");
			}
			
        	// Same millisecond to 100-nanosecond tick conversion as in getAbsolutePlaylist.
        	totalDVRDuration *= 10000l;
            dvrWindowDuration *= 10000l;

            // Header choice mirrors getAbsolutePlaylist: live uses dvr, seek, lookahead and
            // window, non-live uses pause, reverse and total duration when scrubbing is enabled.
            if (isLive)
            {
	            manifestStr.append(String.format(Base64.replace(53 * 25, ""), ctx.majorVersion, ctx.minorVersion, timeScale,
	            		ctx.dvrEnabled ? JSON.insert("", -10 - 23) : JSON.insert("", 50 - 11),
	            				ctx.seekEnabled ? Base64.replace(98 + 41, "") : JSON.insert("", 918 / 180)));
	            manifestStr.append(String.format(Base64.replace(57 + 34, ""), minAvailChunks - 1, dvrWindowDuration));
            }
            else
            {
	            manifestStr.append(String.format(JSON.insert("", 1210 / 210), ctx.majorVersion, ctx.minorVersion, timeScale,
	            		ctx.pauseEnabled ? JSON.insert("", 43 + 77) : JSON.insert("", 115 + 47),
	            				ctx.reverseEnabled ? Base64.replace(35 * 37, "") : JSON.insert("", 730 / 203)));
	            manifestStr.append(String.format(JSON.insert("", 27 * 47), ctx.scrubEnabled ? totalDVRDuration : 0l));
            }
            manifestStr.append("\n");
            
            // Output order is header, audio stream index, video stream index, PlayReady section,
            // closing text.
            manifestStr.append(audioStreamIndexStr);
            manifestStr.append(streamIndexs);
            
            if (!StringUtils.isEmpty(playReadyStr))
            	manifestStr.append(playReadyStr);

            manifestStr.append(Base64.replace(30 - -3, ""));
            
        	if (debugLog)
        		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(1001 / 226, ""), logPrefix, manifestStr.toString()));

			return manifestStr.toString();
		}
		catch(Exception ex)
		{
			// Errors are logged with the playlist path and return an empty string rather than
			// null.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 61 + 45), logPrefix, playlistPath), ex);
			ex.printStackTrace();
            return "";
		}
	}
	
	/**
	 * Renders the audio stream index: opening line with the chunk count, fixed quality value 1 and
	 * a URL built around the store's random string, then one quality level with track 0, the chunk
	 * time lines and a closing line; an empty list gives an empty string.
	 */
	private final String buildStreamIndex(IDvrStreamStore sourceMap, DvrPlayerAdapterContextSmooth ctx, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry entry, int entryBitrate, DvrPlaylistAlignmentEntry alignedEntry)
	{
        StringBuffer streamIndex = new StringBuffer();
        
		int quality = 1;
		
		int chunkCount = shiftedEntries.size();
        
        String extra = getStoreRandomString(sourceMap);
		
        if (chunkCount > 0)
        {
            String url = Base64.replace(41 * 47, "") + extra + Base64.replace(3 * 49, "");
            streamIndex.append(String.format(JSON.insert("", -9 - -13), chunkCount, quality, url));
            streamIndex.append("\n");
            
            streamIndex.append(buildAudioQualityLevel(ctx, 0, shiftedEntries, entry, entryBitrate));
            streamIndex.append("\n");

            streamIndex.append(buildChunkTimeLines(ctx, shiftedEntries));
            
            streamIndex.append(Base64.replace(19 - -35, "")).append("\n");
        }
        return streamIndex.toString();
	}
	
	/**
	 * Only called after the list is known to be non-empty; returns the shifted index of the first
	 * entry.
	 */
	private final long getFirstIndex(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		DvrMbrShiftedEntry ssiie = shiftedEntries.get(0);
		return ssiie.index;
	}
	
	/**
	 * Renders one audio quality level from the codec entry, which must be non-null: bitrate,
	 * four-character code, sample rate, channel count, a format value and the codec config as hex.
	 */
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth ctx, int trackID, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry entry, int entryBitrate)
	{
		String result = "";
		MediaCodecInfoAudio audioCodec = entry.getAudioCodec();
		
		int mediaCodec = audioCodec.getCodecId();
		int samplingRate = audioCodec.getAudioSampleFrequency();

		String codecConfig = BufferUtils.encodeHexString(audioCodec.getCodecConfig());

        String fourCC = Base64.replace(49 * 7, "");
        String wfx = Base64.replace(43 + 60, "");
        
        // Codec ids 10 and 2 each select their own four-character code and format value pair; any
        // other id keeps the defaults set above.
        if (mediaCodec == 10) {
        	fourCC = Base64.replace(13 * 23, "");
        	wfx = JSON.insert("", 3 - 47);
        }
        else if (mediaCodec == 2) {
        	fourCC = JSON.insert("", 31 * 7);
        	wfx = Base64.replace(3 - -41, "");	
        }

        // The average bitrate written is the caller's bitrate, not something measured from the
        // chunks here.
        int avgrating = entryBitrate;
		String qualityLevelEvent = String.format(JSON.insert("", 505 / 148), trackID, avgrating, fourCC, samplingRate, audioCodec.getAudioChannels(), wfx, codecConfig);
        result += qualityLevelEvent;
		result += Base64.replace(6 + 17, "");
		
		return result;
	}
	
	/**
	 * Renders the complete video stream index for a single store: opening line with chunk count,
	 * fixed quality value 1, display width and height written twice each and the URL, then one
	 * quality level with index 0, the chunk time lines and a closing line.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore sourceMap, DvrPlayerAdapterContextSmooth ctx, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry entry, int entryBitrate, DvrPlaylistAlignmentEntry playlistAlignmentEntry)
	{
        StringBuffer streamIndex = new StringBuffer();
        
		int quality = 1;
		
		int chunkCount = shiftedEntries.size();
        
        String extra = getStoreRandomString(sourceMap);
		
        if (chunkCount > 0)
        {
        	MediaCodecInfoVideo videoCodec = entry.getVideoCodec();
        	
    		int codecHeight = videoCodec.getDisplayHeight();
    		int codecWidth = videoCodec.getDisplayWidth();

            String url = JSON.insert("", -4 - 10) + extra + Base64.replace(5 + 47, "");
			
            streamIndex.append(String.format(Base64.replace(119 + 111, ""), shiftedEntries.size(), quality, codecWidth, 
            		codecHeight, codecWidth, codecHeight, url));
            streamIndex.append("\n");
            
            streamIndex.append(buildVideoQualityLevel(ctx, 0, shiftedEntries, entry, entryBitrate));
            streamIndex.append("\n");

            streamIndex.append(buildChunkTimeLines(ctx, shiftedEntries));
            
            streamIndex.append(JSON.insert("", 27 - 8)).append("\n");
        }
        return streamIndex.toString();
	}
	
	/**
	 * Renders only the opening line of the video stream index, carrying the track count instead of
	 * a fixed quality; getMultibitratePlaylist appends quality levels, chunk times and the closing
	 * piece itself.
	 */
	private final String buildVideoStreamHeader(IDvrStreamStore sourceMap, int trackCount, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry entry)
	{
        String streamIndex = "";
        
		int chunkCount = shiftedEntries.size();
        
        String extra = getStoreRandomString(sourceMap);
		
        if (chunkCount > 0)
        {
        	MediaCodecInfoVideo videoCodec = entry.getVideoCodec();
        	
    		int codecHeight = videoCodec.getDisplayHeight();
    		int codecWidth = videoCodec.getDisplayWidth();

            String url = JSON.insert("", -26 - -31) + extra + JSON.insert("", 73 + 74);

    		streamIndex = String.format(JSON.insert("", 51 + 6), chunkCount, trackCount, codecWidth, 
	    			codecHeight, codecWidth, codecHeight, url);
        }
        return streamIndex;
	}
	
	/**
	 * Renders one video quality level; the trackCount parameter is written as the quality index,
	 * with the bitrate, the H.264 four-character code from the context, display size and codec
	 * private data.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth ctx, int trackCount, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry entry, int entryBitrate)
	{
        String qualityLevels = "";
		
		if (CollectionUtils.isEmpty(shiftedEntries))
			return qualityLevels;
		
		int chunkCount = shiftedEntries.size();
		
        if (chunkCount > 0)
        {
        	MediaCodecInfoVideo videoCodec = entry.getVideoCodec();
        	
    		int codecHeight = videoCodec.getDisplayHeight();
    		int codecWidth = videoCodec.getDisplayWidth();
			
	        String smoothStreamCodecHeader = "";
	        
	        byte[] codecConfig = videoCodec.getCodecConfig();
	        
	        // The AVC configuration record is split into its parts and re-encoded as Smooth
	        // private data in hex; when splitting fails the private data is left empty rather than
	        // failing the manifest.
	        H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
			if (parts != null)
		    {
		        byte[] smoothHeader = H264Utils.configPartsToSmoothPrivateData(parts);
		        smoothStreamCodecHeader = Base64.replace(1717 / 251, "")+BufferUtils.encodeHexString(smoothHeader)+"";
		    }
	        
	        String fourCC = ctx.h264CodecId;
			
	        String tmpStr = String.format(Base64.replace(49 - 41, ""), trackCount, entryBitrate, fourCC, codecWidth, codecHeight, smoothStreamCodecHeader);
	        qualityLevels += tmpStr;
	        qualityLevels += Base64.replace(41 - 9, "");
        }
        return qualityLevels;
	}
	
	/**
	 * Writes one line per shifted entry with its start converted to ticks. Example: entries 0-2000
	 * ms and 2000-4000 ms without encryption give t=0 with no duration, then t=20,000,000 with
	 * duration 20,000,000; with encryption both lines get a duration.
	 */
	private final String buildChunkTimeLines(DvrPlayerAdapterContextSmooth ctx, List<DvrMbrShiftedEntry> shiftedEntries)
	{
        StringBuffer chunkLines = new StringBuffer();
		
		String durationStr;
		long durationMillis;
		long timeTime;
		int i = 0;
		
		for ( ; i < shiftedEntries.size(); i++)
		{
			DvrMbrShiftedEntry startDurationEntry = shiftedEntries.get(i);

			// the duration is written for every chunk when enabled, otherwise only for the last one
			durationStr = "";
			if (ctx.encrypted || i + 1 == shiftedEntries.size())
			{
				// Duration comes from the shifted stop minus start in milliseconds, then scaled by
				// 10000 like the start time.
				durationMillis = startDurationEntry.stop - startDurationEntry.start;
				durationStr = String.format(JSON.insert("", 21 * 39), durationMillis * 10000l);
			}

			// write start time
			timeTime = startDurationEntry.start * 10000l;
			
			chunkLines.append(String.format(JSON.insert("", 126 - 118), timeTime, durationStr)).append("\n");
		}
		return chunkLines.toString();
	}

	/**
	 * Each call builds a new context from the DVR properties, so property changes take effect on
	 * the next request.
	 */
	private final DvrPlayerAdapterContextSmooth createSmoothContext(IHTTPStreamerApplicationContext httpCtx)
	{
		WMSProperties props = getDvrProperties(httpCtx);
		
		DvrPlayerAdapterContextSmooth ctx = new DvrPlayerAdapterContextSmooth(props, httpCtx);

    	return ctx;
	}
	
	/*
	 * Repackages DVR chunks into Smooth Streaming fragments, encrypting them with PlayReady when required
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore sourceMap, int trackType, long dvrChunkIndex, IDvrMbrPlaylistAlignment playlistHandler)
	{
		// Serves the chunk at an aligned playlist index; returns null for a null store, an unknown
		// index, an index with no actual store, or a missing chunk or manifest entry.
		if (sourceMap == null)
			return null;
		
		PacketFragmentList fragments = null;
		
    	boolean debugLog = isDebug(httpCtx);
    	if (debugLog)
    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 5 - 4), logPrefix, sourceMap.getContextStr(), trackType, dvrChunkIndex));
    	
		DvrChunk dvrChunk = null;
        
        long chunkDelta = 0;
        
		// playlistHandler must be non-null; it maps the playlist index to the store that actually
		// holds the chunk, the index inside that store and a time delta in milliseconds.
		DvrMbrAlignedEntry dvrMbrAlignedEntry = playlistHandler.getAlignedEntryByIndex(sourceMap, dvrChunkIndex);
		if (dvrMbrAlignedEntry == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(1272 / 203, ""), logPrefix, dvrChunkIndex, sourceMap.getStreamName()));
	        return fragments;
		}
		else if (dvrMbrAlignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", -25 - -53), logPrefix, dvrChunkIndex, sourceMap.getStreamName(), dvrMbrAlignedEntry.actualStore));
	        return fragments;
		}
		
        // Read-ahead count is the minimum available chunks minus one.
        int maxReadAheadChunks = getMaxReadAheadChunks(sourceMap);			
		  
		// Chunk and manifest entry are read from the actual store at its own index, not from
		// sourceMap, so shifted bitrates serve the aligned chunk.
		dvrChunk = dvrMbrAlignedEntry.actualStore.getDvrChunkByIndex(trackType, (int)dvrMbrAlignedEntry.actualStoreIndex);
		DvrManifestEntry dvrManifestEntry = dvrMbrAlignedEntry.actualStore.getManifest().getRecordedEntryByIndex(trackType, (int)dvrMbrAlignedEntry.actualStoreIndex);
		chunkDelta = dvrMbrAlignedEntry.delta;

    	if (debugLog)
    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(57 - -10, ""), logPrefix, sourceMap.getContextStr(), dvrManifestEntry, dvrChunk));	
		
		DvrEncryptionInfoHolder encryptionInfoHolder = null;
		
		if(dvrChunk != null && dvrManifestEntry != null)
		{
	        // chunks before version 3 still carry codec config packets, strip them
	        if (getChunkHeader(dvrChunk).version < 3)
	        	DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
	        
			// Only chunk entries carry encryption info; other entry types leave the holder null
			// and the chunk is served unencrypted.
			if(dvrManifestEntry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry curChunkEntry = (DvrManifestChunkEntry)dvrManifestEntry;
				encryptionInfoHolder = curChunkEntry.getEncryptions();
			}

			PlayReadyEncryptor encryptor = null;			
			PlayReadySampleData playReadySampleData = null;

			encryptorLock = new Object();
			// Type 2 selects PlayReady, matching buildPlayReadyHeaders.
			int encryptionType = 2; // PlayReady
			if (encryptionInfoHolder != null && !encryptionInfoHolder.isEmpty())
			{
				IDvrEncryptionInfo encryptionInfo = encryptionInfoHolder.getEncryption(encryptionType);
				// Encryption info of another class is warned about and ignored, leaving the chunk
				// unencrypted.
				if (encryptionInfo != null && !(encryptionInfo instanceof PlayReadyKeyInfo))
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 36 + 13), logPrefix, encryptionInfo));
					encryptionInfo = null;
				}
				
				if (encryptionInfo != null && encryptionInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo)encryptionInfo;
					synchronized (encryptorLock)
					{
						try
						{
							encryptor = new PlayReadyEncryptor();
							encryptor.init(playReadyKeyInfo);
						}
						catch (Exception e)
						{
							// Setup failures are logged only while the shared counter is below the
							// cap.
							if (encryptionErrorCount < maxEncryptionErrorCount)
							{
								String msg = String.format(Base64.replace(1042 / 162, ""), logPrefix, sourceMap.getContextStr(),
											dvrChunkIndex, playReadyKeyInfo, e.getMessage(), dvrManifestEntry);
								WMSLoggerFactory.getLogger(loggerClass).error(msg, e);
				    			encryptionErrorCount++;
				    			e.printStackTrace();
							}
						}
					}
				}
			}
			
			if (encryptor != null)
			{				
				PlayReadyEncryptionResult playReadyEncryptionResult = null;
				// Collects the per-sample results so the PlayReady track atom can be built after
				// all packets are encrypted.
				playReadySampleData = new PlayReadySampleData();
				
				synchronized (encryptorLock)
				{				
					try
					{	
						// Encrypted packet fragments are gathered in packet order;
						// embedPlayReadySamples writes them as the chunk's media data.
						fragments = new PacketFragmentList();
			
						List<byte[]> rawPackets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
						
						for(byte[] rawPacketBuffer : rawPackets)
						{
							int remaining = rawPacketBuffer.length;
							int ptrStart = 0;
		
							// encrypt according to track type (8 audio, 9 video)
							playReadyEncryptionResult = null;
							// Audio uses encryptAudio; video uses encryptVideo with the configured
							// clear size; any other track type produces no result and adds
							// nothing.
							if (trackType == 8)
								playReadyEncryptionResult = PlayReadyUtils.encryptAudio(encryptor, rawPacketBuffer, ptrStart, remaining);
							else if (trackType == 9)
								playReadyEncryptionResult = PlayReadyUtils.encryptVideo(encryptor, rawPacketBuffer, ptrStart, remaining, dvrSmoothPlayReadyH264ClearSize);				

							if (playReadyEncryptionResult != null)
							{
								fragments.addPacketFragments(playReadyEncryptionResult.getFragments());
								playReadySampleData.add(playReadyEncryptionResult);
							}
						}				
						
						// Flushed once after the last packet so the collected sample data is
						// complete before it is embedded.
						playReadySampleData.flush();

					}
					catch (Exception e)
					{
						// Clearing the sample data makes the embedding step below skip.
						playReadySampleData = null;
						
						if (encryptionErrorCount < maxEncryptionErrorCount)
						{
							String msg = String.format(Base64.replace(18 - -46, ""), logPrefix, sourceMap.getContextStr(),
										dvrChunkIndex, encryptor, e.getMessage(), dvrManifestEntry);
							WMSLoggerFactory.getLogger(loggerClass).error(msg, e);
			    			encryptionErrorCount++;
			    			e.printStackTrace();
						}
					}
				}	
					
				if (playReadySampleData != null)
				{
					try
					{
						// On success dvrChunk becomes the rebuilt chunk; on failure it stays the
						// previous chunk and the error is logged under the cap.
						dvrChunk = embedPlayReadySamples(dvrChunk, encryptor.getKeyInfo(), playReadySampleData, fragments);
					}
					catch (Exception e)
					{
						if (encryptionErrorCount < maxEncryptionErrorCount)
						{
							String msg = String.format(Base64.replace(29 * 15, ""), logPrefix, sourceMap.getContextStr(),
										dvrChunkIndex, encryptor, e.getMessage(), dvrManifestEntry);
							WMSLoggerFactory.getLogger(loggerClass).error(msg, e);
			    			encryptionErrorCount++;
			    			e.printStackTrace();
						}
					}
				}
			}
			
			// add read ahead list to the chunk meta data, built from the following aligned chunks
			if (dvrChunk != null && maxReadAheadChunks > 0)
			{
				List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();				
				long readAheadStartTime, readAheadStopTime;
				
				for(int i=1; i <= maxReadAheadChunks; i++)
				{
					DvrMbrAlignedEntry raAlignedEntry = playlistHandler.getAlignedEntryByIndex(sourceMap, dvrChunkIndex + i);
					if (raAlignedEntry == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(35 * 21, ""), logPrefix, sourceMap.getContextStr(), dvrChunkIndex + i));
						continue;
					}
					else if (raAlignedEntry.actualStore == null)
					{
				        continue;
					}
					
					// Looked up in each following chunk's own actual store at its own index, and
					// the result is cast to a chunk entry.
					DvrManifestChunkEntry raManifestEntry = (DvrManifestChunkEntry)raAlignedEntry.actualStore.getRecordedEntryByIndex(trackType, (int)raAlignedEntry.actualStoreIndex);
					if (raManifestEntry == null)
						continue;

					readAheadStartTime = raManifestEntry.getStartTimecode();
					readAheadStopTime = raManifestEntry.getStopTimecode();
					// Start is moved by that chunk's own delta; the duration is stop minus start
					// and is unaffected by the delta.
					readAheadList.add(new DvrStartDuration(readAheadStartTime + raAlignedEntry.delta, readAheadStopTime - readAheadStartTime));
				}
				
				// The requested playlist index is narrowed to int and written into the chunk;
				// chunkDelta shifts the stored duration value.
				dvrChunk = applyAlignedChunkAtoms(trackType, sourceMap.isLive(), (int) dvrChunkIndex, dvrChunk, chunkDelta, readAheadList);
			}
			
			// The returned list always holds one fragment with the whole chunk's bytes, replacing
			// the encrypted fragment list; encrypted data reaches the client through the media
			// data written into the chunk.
			if (dvrChunk != null)
			{
				byte[] rawData = dvrChunk.getBytes();
				fragments = new PacketFragmentList();
				fragments.addPacketFragment(new PacketFragment(rawData));
			}
		}
		
    	if (debugLog)
    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(-37 - -50, ""), logPrefix, sourceMap.getContextStr(), fragments == null ? -1 : fragments.size(), dvrChunk));	
		
		return fragments;
	}

	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore sourceMap,int trackType, long dvrChunkStartTime)
	{
		// Serves the chunk nearest a start time from sourceMap directly, without alignment;
		// returns null when the store is null or no chunk and entry are found.
		if (sourceMap == null)
			return null;
		
		PacketFragmentList fragments = null;
		
    	boolean debugLog = isDebug(httpCtx);
    	if (debugLog)
    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(-37 - -22, ""), logPrefix, sourceMap.getContextStr(), trackType, dvrChunkStartTime));
    	
		DvrChunk dvrChunk = null;
		
		if(sourceMap != null)
		{
            int maxReadAheadChunks = getMaxReadAheadChunks(sourceMap);
			  
			// The chunk is found within the tolerance, while the manifest entry is looked up by
			// exact time key; both must be found to continue.
			dvrChunk = sourceMap.getDvrChunkNearTime(trackType, dvrChunkStartTime, nearTimeTolerance);
			DvrManifestEntry dvrManifestEntry = sourceMap.getManifest().getRecordedEntryByTimeKey(trackType, dvrChunkStartTime);

	        // no chunk found at time 1, retry at time 0
	        if (dvrChunk == null && dvrChunkStartTime == 1)
	        {
    			dvrChunk = sourceMap.getDvrChunkNearTime(trackType, 0, nearTimeTolerance);
	    		dvrManifestEntry = sourceMap.getManifest().getRecordedEntryByTimeKey(trackType, 0);
	        }


			DvrEncryptionInfoHolder encryptionInfoHolder = null;
			
			if(dvrChunk != null && dvrManifestEntry != null)
			{
		        // chunks before version 3 still carry codec config packets, strip them
		        if (getChunkHeader(dvrChunk).version < 3)
		        	DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
		        
				if(dvrManifestEntry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry curChunkEntry = (DvrManifestChunkEntry)dvrManifestEntry;
					encryptionInfoHolder = curChunkEntry.getEncryptions();
				}

				PlayReadyEncryptor encryptor = null;			
				PlayReadySampleData playReadySampleData = null;
				
				// Encryption setup and encryption below follow the same steps as
				// getDvrSmoothStreamingFragmentsByIndex, with the start time in log messages
				// instead of the index.
				encryptorLock = new Object();
				int encryptionType = 2; // PlayReady
				if (encryptionInfoHolder != null && !encryptionInfoHolder.isEmpty())
				{
					IDvrEncryptionInfo encryptionInfo = encryptionInfoHolder.getEncryption(encryptionType);
					if (encryptionInfo != null && !(encryptionInfo instanceof PlayReadyKeyInfo))
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 52 + 99), logPrefix, encryptionInfo));
						encryptionInfo = null;
					}
					
					if (encryptionInfo != null && encryptionInfo instanceof PlayReadyKeyInfo)
					{
						PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo)encryptionInfo;
						synchronized (encryptorLock)
						{
							try
							{
								encryptor = new PlayReadyEncryptor();
								encryptor.init(playReadyKeyInfo);
							}
							catch (Exception e)
							{
								// Logged only while the shared counter is below the cap.
								if (encryptionErrorCount < maxEncryptionErrorCount)
								{
									String msg = String.format(JSON.insert("", 105 + 40), logPrefix, sourceMap.getContextStr(), dvrChunkStartTime, playReadyKeyInfo, e.getMessage(), dvrManifestEntry);
									WMSLoggerFactory.getLogger(loggerClass).error(msg, e);
					    			encryptionErrorCount++;
					    			e.printStackTrace();
								}
							}
						}
					}
				}
				
				if (encryptor != null)
				{				
					PlayReadyEncryptionResult playReadyEncryptionResult = null;
					playReadySampleData = new PlayReadySampleData();
					
					synchronized (encryptorLock)
					{				
						try
						{	
							fragments = new PacketFragmentList();
				
							List<byte[]> rawPackets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
							
							for(byte[] rawPacketBuffer : rawPackets)
							{
								int remaining = rawPacketBuffer.length;
								int ptrStart = 0;
			
								// encrypt according to track type (8 audio, 9 video)
								playReadyEncryptionResult = null;
								if (trackType == 8)
									playReadyEncryptionResult = PlayReadyUtils.encryptAudio(encryptor, rawPacketBuffer, ptrStart, remaining);
								else if (trackType == 9)
									playReadyEncryptionResult = PlayReadyUtils.encryptVideo(encryptor, rawPacketBuffer, ptrStart, remaining, dvrSmoothPlayReadyH264ClearSize);				

								if (playReadyEncryptionResult != null)
								{
									fragments.addPacketFragments(playReadyEncryptionResult.getFragments());
									playReadySampleData.add(playReadyEncryptionResult);
								}
							}				
							
							playReadySampleData.flush();
						}
						catch (Exception e)
						{
							// Clearing the sample data skips embedding.
							playReadySampleData = null;
							
							if (encryptionErrorCount < maxEncryptionErrorCount)
							{
								String msg = String.format(JSON.insert("", 109 + 97), logPrefix, sourceMap.getContextStr(), dvrChunkStartTime, encryptor, e.getMessage(), dvrManifestEntry);
								WMSLoggerFactory.getLogger(loggerClass).error(msg, e);
				    			encryptionErrorCount++;
				    			e.printStackTrace();
							}
						}
					}
					
					if (playReadySampleData != null)
					{
						// package the encrypted data and the PlayReady sample data into the chunk atoms
						try
						{
							dvrChunk = embedPlayReadySamples(dvrChunk, encryptor.getKeyInfo(), playReadySampleData, fragments);
						}
						catch (Exception e)
						{
							if (encryptionErrorCount < maxEncryptionErrorCount)
							{
								String msg = String.format(JSON.insert("", 40 - 62), logPrefix, sourceMap.getContextStr(), dvrChunkStartTime, encryptor, e.getMessage(), dvrManifestEntry);
								WMSLoggerFactory.getLogger(loggerClass).error(msg, e);
				    			encryptionErrorCount++;
				    			e.printStackTrace();
							}
						}
					}
				}
			}
				
			// add read ahead list to the chunk meta data, built from the following recorded entries
			if (dvrChunk != null && maxReadAheadChunks > 0)
			{
				// Asks for one more entry than the read-ahead count because the first returned
				// entry is the current chunk, e.g. a count of 2 requests 3 and uses entries 1 and
				// 2.
				List<DvrManifestEntry> dvrManifestList = sourceMap.getRecordedEntriesWithLimit(trackType, dvrChunkStartTime, maxReadAheadChunks + 1);
				if (dvrManifestList.size() > 1)
				{
					List<DvrManifestEntry> raSubList = dvrManifestList.subList(1, dvrManifestList.size());
					List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
					
					long readAheadStartTime, readAheadStopTime;
					for(DvrManifestEntry raManifestEntry : raSubList)
					{
						readAheadStartTime = raManifestEntry.getStartTimecode();
						readAheadStopTime = raManifestEntry.getStopTimecode();
						// Unlike the index path, start times are not shifted by any delta.
						readAheadList.add(new DvrStartDuration(readAheadStartTime, readAheadStopTime - readAheadStartTime));
					}
					// Uses the read-ahead rewrite only; no playlist index or duration change is
					// written on this path.
					dvrChunk = applyReadAheadAtoms(trackType, sourceMap.isLive(), dvrChunk, readAheadList);
				}
			}
			
			// As in the index path, the result is one fragment with the whole chunk's bytes.
			if (dvrChunk != null)
			{
				byte[] rawData = dvrChunk.getBytes();
				fragments = new PacketFragmentList();
				fragments.addPacketFragment(new PacketFragment(rawData));
			}
		}
		
    	if (debugLog)
    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 931 / 216), logPrefix, sourceMap.getContextStr(), fragments == null ? -1 : fragments.size(), dvrChunk));	
		
		return fragments;
	}
		
	/**
	 * Rewrites a new DvrChunk filled by deepCopy from the input and returns it, so the passed
	 * chunk object itself is only read.
	 */
	private final DvrChunk applyAlignedChunkAtoms(int trackType, boolean isLive, int playlistIndex, DvrChunk dvrChunk, long chunkDelta, List<DvrStartDuration> readAheadList)
	{
		DvrChunk workChunk = new DvrChunk();
		workChunk.deepCopy(dvrChunk);
		
		byte[] chunkRawData = workChunk.getBytes();
		AtomBytesToTree bt = new AtomBytesToTree();
		IAtom chunkAtomTree = bt.bytesToAtoms(chunkRawData);
		
		// The top-level atom and its child atoms are found by fixed type strings; the removals
		// match both the type and the GUID bytes.
		IAtom uuidChunkAtom = chunkAtomTree.getAtom(JSON.insert("", 44 - -43));
	    // remove dvrheader/codecinfo from top level
		uuidChunkAtom.removeAtom(Base64.replace(-48 - 63, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
	    uuidChunkAtom.removeAtom(Base64.replace(41 * 37, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
	    
	    // write the playlist index at offset 4
	    IAtom playListAtom = uuidChunkAtom.getAtom(Base64.replace(-22 - -25, ""));
	    if (playListAtom != null)
	    {
	        byte[] playlistData = playListAtom.getData();
	        // Overwrites bytes 4 through 7 of the atom data with the requested playlist index,
	        // e.g. index 10 replaces whatever store index was there.
	        BufferUtils.intToByteArray(playlistIndex, playlistData, 4, 4);
			playListAtom.setData(playlistData);
	    }
	    
	    // Assumed present: both the duration and the read-ahead lookups dereference it without a
	    // null check.
	    IAtom readAheadParent = uuidChunkAtom.getAtom(JSON.insert("", 908 / 138));
	    // A zero delta leaves the duration untouched; e.g. a delta of 2000 ms adds 20,000,000
	    // ticks to the 8-byte value.
	    if (chunkDelta != 0)
	    {
	    	// shift the duration value at offset 20 by the chunk delta
	    	IAtom readAtom = readAheadParent.getAtom(JSON.insert("", 9 * 23), MP4FragmentWriter.DURATION_GUID_BYTES);
	    	if (readAtom != null)
	    	{
	            byte[] rawDurData = readAtom.getData();
	            long duration = BufferUtils.byteArrayToLong(rawDurData, 20, 8);
	            duration += (chunkDelta * 10000l);
	            BufferUtils.longToByteArray(duration, rawDurData, 20, 8);
	            readAtom.setData(rawDurData);
	    	}
	    }
	    
	    
	    // Live chunks get their read-ahead payload replaced with the new list; non-live chunks
	    // have the read-ahead atom removed entirely.
	    if (isLive)
	    {
		    IAtom readAheadAtom = readAheadParent.getAtom(Base64.replace(3 * 27, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		    if (readAheadAtom != null)
		    {
		    	byte[] readAheadAtomData = buildReadAheadAtomData(readAheadList);
		    	readAheadAtom.setData(readAheadAtomData);
		    }
	    }
	    else
	    {
		    // remove read ahead atom
	    	readAheadParent.removeAtom(Base64.replace(80 + 100, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);	    	
	    }
	    
		// The edited tree is serialized and stored as the new chunk's bytes.
		AtomTreeToBytes tb = new AtomTreeToBytes();
		workChunk.setBytes(tb.toBytes(chunkAtomTree));
		
		return workChunk;
	}
	
	
	/**
	 * Same read-ahead rewrite as applyAlignedChunkAtoms, without the playlist index or duration
	 * edits; a chunk with zero bytes is returned as its copy unchanged.
	 */
	private final DvrChunk applyReadAheadAtoms(int trackType, boolean isLive, DvrChunk dvrChunk, List<DvrStartDuration> readAheadList)
	{
		DvrChunk workChunk = new DvrChunk();
		workChunk.deepCopy(dvrChunk);
		
		byte[] trackRawData = workChunk.getBytes();
		if (trackRawData.length == 0)
			return workChunk;
		
		AtomBytesToTree bt = new AtomBytesToTree();
		IAtom trackAtomTree = bt.bytesToAtoms(trackRawData);
		
		IAtom uuidTrackAtom = trackAtomTree.getAtom(Base64.replace(61 * 9, ""));
	    
		// remove dvrheader/codecinfo from top level
		uuidTrackAtom.removeAtom(Base64.replace(708 / 117, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		// Header and codec info atoms are removed by type and GUID before the chunk is sent.
		uuidTrackAtom.removeAtom(Base64.replace(-38 - 52, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
	    
		IAtom readAheadParent = uuidTrackAtom.getAtom(Base64.replace(29 * 53, ""));
		// Live keeps and refreshes the read-ahead atom; non-live removes it.
		if (isLive)
		{
			IAtom readAheadAtom = readAheadParent.getAtom(Base64.replace(51 - 4, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		    if (readAheadAtom != null)
		    {
		    	byte[] readAheadAtomData = buildReadAheadAtomData(readAheadList);
		    	readAheadAtom.setData(readAheadAtomData);
		    }
	    }
		else
		{
			readAheadParent.removeAtom(Base64.replace(73 - 18, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}
		
		AtomTreeToBytes tb = new AtomTreeToBytes();
		workChunk.setBytes(tb.toBytes(trackAtomTree));
		
		return workChunk;
	}
	
	/**
	 * Replaces the media data with the encrypted fragments and adds a PlayReady track atom inside
	 * a nested track atom; keyInfo is not used in the shown body.
	 */
	private final DvrChunk embedPlayReadySamples(DvrChunk dvrChunk, PlayReadyKeyInfo keyInfo, PlayReadySampleData playReadySampleData, PacketFragmentList fragments)
	{
		DvrChunk workChunk = new DvrChunk();
		workChunk.deepCopy(dvrChunk);
			
		byte[] chunkRawData = workChunk.getBytes();
		AtomBytesToTree bt = new AtomBytesToTree();
		IAtom chunkAtomTree = bt.bytesToAtoms(chunkRawData);
		
		IAtom uuidTrackAtom = chunkAtomTree.getAtom(JSON.insert("", 1231 / 202)).getAtom(JSON.insert("",  85 + 32));

		IAtom mdatAtom = chunkAtomTree.getAtom(JSON.insert("", -37 - -30));
		// The media data is set in the atom tree only, so it reaches the chunk's bytes only when
		// the tree is serialized below.
		mdatAtom.setData(fragments.toByteArray());
		
		IAtom playReadyTrackUUIDAtom = buildPlayReadyTrackAtom(playReadySampleData);
		// When no PlayReady atom is built the tree is not written back, so the returned chunk
		// keeps the bytes it was copied with.
		if (playReadyTrackUUIDAtom != null)
		{
			uuidTrackAtom.addAtom(playReadyTrackUUIDAtom);
		
			AtomTreeToBytes tb = new AtomTreeToBytes();
			workChunk.setBytes(tb.toBytes(chunkAtomTree));
		}
		
		return workChunk;
	}

	private final byte[] buildReadAheadAtomData(List<DvrStartDuration> readAheadDurationList)
	{
		int count = readAheadDurationList.size();
		// The writer needs 29 fixed bytes plus 16 per entry (an 8-byte start and an 8-byte
		// duration); e.g. 2 entries give 61 bytes, and 53 are returned once the atom header is
		// dropped.
		int atomDataSize = 29 + (count << 4);

		byte bytes[] = new byte[atomDataSize];
		int off = 0;
		
		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.readAheadStartTimes = new long[count];
		media.readAheadDurations = new long[count];
		
		DvrStartDuration readAheadDurationEntry;
		for(int i=0;i<count;i++)
		{
			readAheadDurationEntry = readAheadDurationList.get(i);
			// Start times and durations are stored in milliseconds and scaled by 10000 to ticks
			// here.
			media.readAheadStartTimes[i] = readAheadDurationEntry.startTime * 10000l;
			media.readAheadDurations[i] = readAheadDurationEntry.duration * 10000l;
		}
		// The writer fills the whole atom from offset 0, header included.
		MP4FragmentWriter.writeAtomUUIDReadAhead(bytes, off, ctx, media);
		
		// drop the 8 byte atom header
		byte[] uuidAtomData = new byte[bytes.length - 8];
		System.arraycopy(bytes, 8, uuidAtomData, 0, uuidAtomData.length);
		
		return uuidAtomData;
	}
	
	/**
	 * Start time and duration of one read-ahead chunk in milliseconds; declared as a non-static
	 * inner class, so each instance belongs to an adapter instance.
	 */
	public class DvrStartDuration
	{
		private long startTime, duration;
		
		public DvrStartDuration(long startTime, long duration)
		{
			this.startTime = startTime;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(Base64.replace(33 * 23, ""), startTime, duration);
		}
	}
	
	/**
	 * The buffer size comes from the writer's size calculation for the same sample data, then the
	 * written bytes are parsed back into an atom so they can be added to a tree.
	 */
	private final IAtom buildPlayReadyTrackAtom(PlayReadySampleData playReadySampleData)
	{		
		int size = MP4FragmentWriter.getPlayReadySize(playReadySampleData);
		byte bytes[] = new byte[size];
		int off = 0;
		
		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.playReadySampleData = playReadySampleData;
		
		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(bytes, off, ctx, media);
				
		AtomBytesToTree bt = new AtomBytesToTree();
		return bt.bytesToAtom(bytes);
	}
	
	/**
	 * One less than the minimum available chunks, e.g. 3 gives 2; a minimum of 1 or less gives no
	 * read-ahead because callers require a value above 0.
	 */
	private final int getMaxReadAheadChunks(IDvrStreamStore store)
	{
        int minAvailableChunks = store.getDvrManager().getMinimumAvailableChunks();
        int maxReadAheadChunks = minAvailableChunks - 1;
		return maxReadAheadChunks;
	}
	
	/**
	 * Returns an empty string for a null store; any other store is cast to DvrStreamStoreBase to
	 * read its random string.
	 */
	private final String getStoreRandomString(IDvrStreamStore sourceMap)
	{
        String extra = "";
        if (sourceMap != null)
        	extra = ((DvrStreamStoreBase)sourceMap).getSmoothRandomString();
		return extra;
	}
	
	/**
	 * Maps a timestamp to a playlist index through the alignment handler; returns -1 for a null
	 * store, no aligned entry, or an aligned entry without an actual store.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore sourceMap, int trackType, long timeStamp, IDvrMbrPlaylistAlignment playlistHandler)
	{
		if (sourceMap == null)
			return -1;
		
		long playListIndex = -1;
		
    	boolean debugLog = isDebug(httpCtx);
    	if (debugLog)
    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 529 / 161), logPrefix, sourceMap.getContextStr(), trackType, timeStamp));
    	
    	DvrMbrAlignedEntry dvrMbrAlignedEntry = playlistHandler.getAlignedEntryByTime(sourceMap, timeStamp);
    	// This diagnostic is only written in debug mode, but at warn level.
    	if (debugLog)
    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(25 + 33, ""), logPrefix, dvrMbrAlignedEntry));
		if (dvrMbrAlignedEntry == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(951 / 235, ""), logPrefix, timeStamp, sourceMap.getStreamName()));
			return playListIndex;
		}
		else if (dvrMbrAlignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 119 + 58), logPrefix, timeStamp, sourceMap.getStreamName(), dvrMbrAlignedEntry.actualStore));
			return playListIndex;
		}
		
		// The actual store and its index are converted back to an index on the aligned playlist
		// timeline.
		playListIndex = playlistHandler.getPlaylistIndexByStoreIndex(dvrMbrAlignedEntry.actualStore, dvrMbrAlignedEntry.actualStoreIndex);
		
		return playListIndex;
	}
}
