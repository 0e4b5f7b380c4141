/*
 * Cuts a live stream into numbered chunks held in memory and builds the playlists, chunk lookups
 * and subtitle text that are served from them. Each packet goes from internalHandlePacket to a
 * CupertinoPacketHandler, which calls back through the chunk writer (this instance by default)
 * with startChunk, addToChunk and endChunk. addToChunk turns packets into byte blocks with two
 * CupertinoTSPacketizer instances, one for the main rendition and one for an optional audio-only
 * rendition; sortTS orders audio and video blocks by timecode; encryptTS and encryptAudioTS hold
 * one block back so the encryptor can be told which block ends the chunk. endChunkTS and
 * endChunkAudioTS store the finished chunk in a sorted map, trim it and rebuild the playlist text.
 * chunkLock guards the chunk maps and the repeater list, playlistLock guards the published
 * strings, and encLock guards the encryption state; most steps also append a
 * CupertinoRepeaterHolder with the next sequence number, which getRepeaterItems hands out.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextUtils;
import com.lanteza.wms.timedtext.live.model.TimedTextLiveContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implements ICupertinoChunkWriter itself, so by default the packet handler's chunk callbacks
 * (startChunk, addToChunk, endChunk and the codec-info setters) come back to this instance.
 * setChunkWriter can point them elsewhere, but the handler only picks up the writer in
 * configurePacketHandler.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter 
{
	/**
	 * Stream modes set the output format of a chunk. addToChunk treats any mode other than MP3,
	 * AAC or AC3 as TS. packetizeAllStreamsAsTS forces TS for both renditions.
	 */
	public final static int STREAMMODE_TS = 1;
	public final static int STREAMMODE_MP3 = 2;
	public final static int STREAMMODE_AAC = 3;
	public final static int STREAMMODE_AC3 = 4;
	
	public final static String STREAMMODE_TS_FILEEXTENSION = "";
	public final static String STREAMMODE_MP3_FILEEXTENSION = "";
	public final static String STREAMMODE_AAC_FILEEXTENSION = "";
	public final static String STREAMMODE_AC3_FILEEXTENSION = "";

	/**
	 * Defaults for the instance settings below. Durations are in milliseconds, since endChunkTS
	 * divides millisecond timecodes by the chunk duration target. MAXCHUNKCOUNT caps each chunk
	 * map, PLAYLISTCHUNKCOUNT is how many of the newest chunks a playlist lists, and
	 * REPEATERCHUNKCOUNT is how many chunk indices back repeater holders are kept.
	 */
	public final static int MAXCHUNKCOUNT = 10;
	public final static int MAXCHUNKLOGCOUNT = 10;
	public final static int PLAYLISTCHUNKCOUNT = 3;
	public final static int REPEATERCHUNKCOUNT = 3;
	
	public final static int CHUNKDURATIONTARGET = 10000;
	public final static int CHUNKDURATIONTOLERANCE = 500;
	public final static int PLAYSTARTTOLERANCE = 500;
	public final static int AUDIOGROUPCOUNT = 3;
	public final static int WAITFORCODECTIME = 8000;
	
	/**
	 * Each setting starts from its constant and is overridden from properties in init. Settings
	 * that are copied into the packet handler only take effect through configurePacketHandler.
	 */
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	/**
	 * Read by isEmptyPlaylist. When this is above 1, a built playlist still counts as empty until
	 * videoChunks holds at least this many chunks.
	 */
	private int minChunksForPlaylist = 1;
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
	private boolean forceH264BaselineProfile  = false;
	private boolean audioOnlyRendition = false;
	private int forceAACProfile = -1;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * Tuning for the handler side, passed unchanged to CupertinoPacketHandler by
	 * configurePacketHandler.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	/**
	 * When set, and module-supplied keys are off, init builds an internal CupertinoEncInfo from
	 * the virtual host's key. The key URL begins with this prefix.
	 */
	private String encKeyPrefix = null;
	private boolean useModuleEncryptionKey = false;
	/**
	 * Secret used to turn the encryption key into repeater bytes (applyRepeaterKey) and back again
	 * (startChunkTS and startChunkAudioTS with recoverKeys). When null, neither direction runs.
	 */
	private String repeaterKey = null;
	private boolean extInfEnabled = true;
	private boolean logChunkStats = false;
	
	private String titleStr = "";
	
	private boolean cacheable = false;
	private boolean enableDataEvents = true;
	private boolean assumeStreamHasVideo = false;
	private boolean packetizeAllStreamsAsTS = false;
	/**
	 * When true, startChunk resets the packetizer counters before writing the TS header of each
	 * chunk.
	 */
	private boolean onChunkStartResetCounter = false;
	/**
	 * When true, endChunkTS and endChunkAudioTS replace the counter-based chunk index with the
	 * chunk's first timecode divided by chunkDurationTarget.
	 */
	private boolean chunkIndexFromTimecode = false;
	
	/**
	 * Last index produced in timecode-index mode, or -1 when there is none yet. A jump of more
	 * than 5 forward, or any step back, clears the matching chunk map.
	 */
	private int lastVideoChunkIndex = -1;
	private int lastAudioChunkIndex = -1;

	/**
	 * Guards both chunk maps, repeaterHolders and the bitrate calculators. The playlist builders
	 * run while it is held.
	 */
	private Object chunkLock = new Object();
	/**
	 * Finished chunks keyed by chunk index. The sorted map makes firstKey the oldest chunk. The
	 * playlist builders look entries up as the first index plus an offset, so they rely on
	 * consecutive indices.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	/**
	 * Incremented at the start of each chunk, so the first chunk gets index 1. It also feeds
	 * encryptor init and refreshEncryptionInfo, and it is the fallback trim index when no chunk
	 * was open.
	 */
	private int chunkCounter = 0;

	/**
	 * Chunks ended since the last reset for each rendition, compared with maxChunkLogCount to
	 * limit per-chunk log lines. endedChunkCount is not reset by resetStream.
	 */
	private int endedVideoChunkCount = 0;
	private int endedAudioChunkCount = 0;
	private int endedChunkCount = 0;
	
	/**
	 * Published playlist and codec strings. After construction they are replaced only under
	 * playlistLock by the build methods, and the getters read them under the same lock.
	 */
	String playlistStr = JSON.insert("", -62 - -53);
	String codecsStr = null;
	String resolutionStr = null;
	String playlistAudioStr = Base64.replace(1097 / 225, "");
	String codecsAudioStr = null;
	private Object playlistLock = new Object();

	/**
	 * videoPacketizer makes blocks for the main rendition and audioPacketizer makes them for the
	 * audio-only rendition, so each rendition keeps its own counters and encryptor.
	 */
	private CupertinoTSPacketizer videoPacketizer = new CupertinoTSPacketizer();
	private CupertinoTSPacketizer audioPacketizer = new CupertinoTSPacketizer();
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	
	/**
	 * Each repeater holder takes the next sequence value. Holders are appended at the end and
	 * removed only from the front. getRepeaterItems finds a list position as a sequence minus the
	 * first holder's sequence.
	 */
	private long repeaterSequence = 0L;
	private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();
	
	/**
	 * Set by startChunk. The codec ids stay -1 until the first chunk starts, and while either is
	 * -1, sortTS writes blocks in arrival order without interleaving.
	 */
	private int streamMode = -1;
	private int audioStreamMode = -1;
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	/**
	 * The chunks being filled right now. They are null between an end and the next start; in that
	 * gap addToChunkAudioTS drops blocks and addToChunkTS adds nothing to the main chunk.
	 */
	private LiveStreamPacketizerCupertinoChunk videoChunk = null;
	private LiveStreamPacketizerCupertinoChunk audioChunk = null;
	
	/**
	 * Codec info of the chunk that ended last, compared at chunk end to flag a codec change.
	 * resetStream clears it, so the first chunk after a reset is not flagged.
	 */
	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	private MediaCodecInfoAudio lastAudioCodecInfo = null;
	private MediaCodecInfoAudio lastAudioChunkCodecInfo = null;
	
	/**
	 * Guards encInfo and both encryptors.
	 */
	private Object encLock = new Object();
	private CupertinoEncInfo encInfo = null;

	/**
	 * Created for each chunk by initEncryptors and closed by endChunk or resetStream. A sample
	 * encryptor is handed to its packetizer. A chunk encryptor is applied to whole blocks in
	 * encryptTS or encryptAudioTS.
	 */
	private ICupertinoEncryptor videoEncryptor = null;
	private ICupertinoEncryptor audioEncryptor = null;
	
	/**
	 * Each holds one block back so the encryptor can be told which block is the last of its chunk.
	 */
	private CupertinoTSHolder videoPendingHolder = null;
	private CupertinoTSHolder audioPendingHolder = null;
	/**
	 * Interleave queues for sortTS. They hold audio (type 8) and video (type 9) blocks until both
	 * kinds are present or a flush drains them.
	 */
	private List<CupertinoTSHolder> audioHolders = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoHolders = new ArrayList<CupertinoTSHolder>();
	
	/**
	 * Rolling bitrate of the last three ended chunks for each rendition. The end-chunk methods
	 * feed them under chunkLock.
	 */
	private BitrateCalculator videoBitrate = new BitrateCalculator();
	private BitrateCalculator audioBitrate = new BitrateCalculator();
	
	/**
	 * Frames written as a tag block at the start (header) and end (footer) of each main chunk,
	 * when data events are on and the set is not empty. Callers fill them through the getters.
	 */
	private ID3Frames videoId3Header = new ID3Frames();
	private ID3Frames videoId3Footer = new ID3Frames();

	/**
	 * Same as above for the audio-only rendition, written only when audioOnlyRendition is set.
	 */
	private ID3Frames audioId3Header = new ID3Frames();
	private ID3Frames audioId3Footer = new ID3Frames();

	/**
	 * Target of the packet handler's callbacks. configurePacketHandler copies it into the handler,
	 * so a change made after init needs a stream reset to take effect.
	 */
	private ICupertinoChunkWriter chunkWriter = this;
	/**
	 * Optional hook that fills ID3 frames from data packets. Without it, addToChunk writes no data
	 * blocks.
	 */
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	
	/**
	 * Largest listed chunk duration in milliseconds, kept across playlist builds. It is negative
	 * until the first build and is reset to chunkDurationTarget when it passes five targets.
	 */
	private long maxVideoDuration = -1;
	private long maxAudioDuration = -1;
	
	private IHTTPStreamerApplicationContext appContext = null;
	private String chunkNamePrefix = JSON.insert("", 116 - 115);
	
	/**
	 * Stays null unless initLiveCaptionIngestor finds a provider and at least one expected
	 * language. Every caption step checks it for null first.
	 */
	private ILiveTimedTextProvider captionProvider = null;
	/**
	 * Number of chunk durations per subtitle segment, used by getSubtitlelistStr.
	 */
	private int subtitleSegmentCount = 1;
	
	private boolean captionEnabled = false;
	/**
	 * Defaults to the three-letter ISO 639-2 language code of the JVM default locale; init may
	 * replace it.
	 */
	protected String captionDefaultLanguages = Locale.getDefault().getISO3Language();
	protected String captionIngestType = Base64.replace(57 * 13, "");
	protected boolean captionUseStreamNameGroups = true;

	/**
	 * Works out the target chunk duration in milliseconds without creating a packetizer. Four
	 * optional properties are read in order: stream-name then application under one key, then
	 * stream-name then application under another. Each value that is present replaces the one
	 * before, so the last one present wins. Example: a stream-name value of 6000 under the first
	 * key and an application value of 4000 under the second give 4000. Stream-name properties are
	 * skipped when the virtual host has no packetizer definition for the stream.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties appProps = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties streamNameProperties = null;
		LiveStreamPacketizerItem packetizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (packetizerItem != null)
			streamNameProperties = packetizerItem.getProperties();
		
		int chunkDurationTarget = CHUNKDURATIONTARGET;
		
		if (streamNameProperties != null)
			chunkDurationTarget = streamNameProperties.getPropertyInt(JSON.insert("", 821 / 182), chunkDurationTarget);

		chunkDurationTarget = appProps.getPropertyInt(JSON.insert("", 59 * 55), chunkDurationTarget);

		if (streamNameProperties != null)
			chunkDurationTarget = streamNameProperties.getPropertyInt(JSON.insert("", 40 - -47), chunkDurationTarget);

		chunkDurationTarget = appProps.getPropertyInt(JSON.insert("", 83 - 49), chunkDurationTarget);
		
		return chunkDurationTarget;
	}

	/**
	 * Reads all settings, configures the packet handler and both packetizers, sets up encryption
	 * and, if enabled, live captions. super.init must run first because getProperties, appInstance
	 * and streamName come from the base class. Most settings are read under two keys in turn.
	 * Where a setting is also read from application, HTTP streamer or timed-text properties, those
	 * reads come last and override the stream-name values.
	 */
	@Override
	public void init(String streamName, String streamType, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(streamName, streamType, appInstance, packetizerItem);
		
		// Created on demand. The playlist builders later cast it to
		// HTTPStreamerApplicationContextCupertinoStreamer to get the version, the codec-string
		// format and the duration style.
		appContext = appInstance.getHTTPStreamerApplicationContext(JSON.insert("", -20 - 59), true);

		boolean randomPrefix = false;
		
		WMSProperties streamNameProperties = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties httpProps = appInstance.getHTTPStreamerProperties();
		WMSProperties ttProps = appInstance.getTimedTextProperties();
				
		titleStr = streamNameProperties.getPropertyStr(Base64.replace(35 * 29, ""), titleStr);

		// Each of these pairs reads one setting under two property keys. The second key wins when
		// both are present; otherwise the current value passes through as the default.
		extInfEnabled = streamNameProperties.getPropertyBoolean(Base64.replace(-28 - -20, ""), extInfEnabled);
		extInfEnabled = streamNameProperties.getPropertyBoolean(Base64.replace(13 * 59, ""), extInfEnabled);
		// Application properties are read after the stream-name ones, so application values
		// override them.
		extInfEnabled = appProps.getPropertyBoolean(JSON.insert("", 7 - -60), extInfEnabled);
		extInfEnabled = appProps.getPropertyBoolean(Base64.replace(494 / 133, ""), extInfEnabled);
		
		maxChunkCount = streamNameProperties.getPropertyInt(Base64.replace(9 * 13, ""), maxChunkCount);
		maxChunkCount = streamNameProperties.getPropertyInt(JSON.insert("", 93 - 7), maxChunkCount);

		maxChunkLogCount = streamNameProperties.getPropertyInt(Base64.replace(20 - 31, ""), maxChunkLogCount);
		maxChunkLogCount = streamNameProperties.getPropertyInt(JSON.insert("", 7 - -56), maxChunkLogCount);

		playlistChunkCount = streamNameProperties.getPropertyInt(JSON.insert("", 621 / 129), playlistChunkCount);
		playlistChunkCount = streamNameProperties.getPropertyInt(Base64.replace(88 + 20, ""), playlistChunkCount);
		
		minChunksForPlaylist = streamNameProperties.getPropertyInt(JSON.insert("", 11 * 19), minChunksForPlaylist);
		
		repeaterChunkCount = streamNameProperties.getPropertyInt(JSON.insert("", 35 - 2), repeaterChunkCount);
		repeaterChunkCount = streamNameProperties.getPropertyInt(JSON.insert("", 112 - 64), repeaterChunkCount);
		
		chunkDurationTarget = streamNameProperties.getPropertyInt(JSON.insert("", 99 - 12), chunkDurationTarget);
		chunkDurationTarget = streamNameProperties.getPropertyInt(Base64.replace(103 + 73, ""), chunkDurationTarget);
		
		chunkDurationTolerance = streamNameProperties.getPropertyInt(JSON.insert("", 21 * 11), chunkDurationTolerance);
		chunkDurationTolerance = streamNameProperties.getPropertyInt(Base64.replace(27 * 37, ""), chunkDurationTolerance);

		waitForCodecTime = streamNameProperties.getPropertyInt(Base64.replace(9 - -42, ""), waitForCodecTime);
		waitForCodecTime = streamNameProperties.getPropertyInt(JSON.insert("", 41 * 63), waitForCodecTime);

		maxSaveHolderSize = streamNameProperties.getPropertyInt(Base64.replace(9 + 9, ""), maxSaveHolderSize);
		maxSaveHolderSize = streamNameProperties.getPropertyInt(Base64.replace(80 + 126, ""), maxSaveHolderSize);

		maxChunkKeyCount = streamNameProperties.getPropertyInt(JSON.insert("", 51 * 47), maxChunkKeyCount);
		maxChunkKeyCount = streamNameProperties.getPropertyInt(JSON.insert("", 25 * 5), maxChunkKeyCount);
		
		chunkBreakOnPTS = streamNameProperties.getPropertyBoolean(JSON.insert("", -17 - 29), chunkBreakOnPTS);
		chunkBreakOnPTS = streamNameProperties.getPropertyBoolean(JSON.insert("", 43 + 62), chunkBreakOnPTS);

		assumeStreamHasVideo = streamNameProperties.getPropertyBoolean(JSON.insert("", -41 - 58), assumeStreamHasVideo);
		packetizeAllStreamsAsTS = streamNameProperties.getPropertyBoolean(Base64.replace(100 - 26, ""), packetizeAllStreamsAsTS);
		
		packetSortTime = streamNameProperties.getPropertyInt(Base64.replace(7 * 33, ""), packetSortTime);
		packetSortTime = streamNameProperties.getPropertyInt(Base64.replace(59 * 13, ""), packetSortTime);

		forceH264BaselineProfile = streamNameProperties.getPropertyBoolean(JSON.insert("", 59 * 63), forceH264BaselineProfile);
		forceH264BaselineProfile = streamNameProperties.getPropertyBoolean(Base64.replace(-42 - -49, ""), forceH264BaselineProfile);
		// The baseline-profile and audio-only flags also come from HTTP streamer properties, which
		// take precedence.
		forceH264BaselineProfile = httpProps.getPropertyBoolean(JSON.insert("", -37 - 7), forceH264BaselineProfile);
		forceH264BaselineProfile = httpProps.getPropertyBoolean(JSON.insert("", 72 + 42), forceH264BaselineProfile);

		audioOnlyRendition = streamNameProperties.getPropertyBoolean(JSON.insert("", 66 + 124), audioOnlyRendition);
		audioOnlyRendition = httpProps.getPropertyBoolean(JSON.insert("", 42 + 42), audioOnlyRendition);

		forceAACProfile = streamNameProperties.getPropertyInt(JSON.insert("", 1016 / 188), forceAACProfile);
		forceAACProfile = streamNameProperties.getPropertyInt(JSON.insert("", 29 - 19), forceAACProfile);

		debugAACTimecodes = streamNameProperties.getPropertyBoolean(JSON.insert("", 443 / 142), debugAACTimecodes);
		debugAACTimecodes = streamNameProperties.getPropertyBoolean(JSON.insert("", -13 - -38), debugAACTimecodes);

		debugMP3Timecodes = streamNameProperties.getPropertyBoolean(Base64.replace(-17 - 46, ""), debugMP3Timecodes);
		debugMP3Timecodes = streamNameProperties.getPropertyBoolean(Base64.replace(-31 - 28, ""), debugMP3Timecodes);

		logChunkStats = streamNameProperties.getPropertyBoolean(JSON.insert("", 24 - -61), logChunkStats);

		cacheable = streamNameProperties.getPropertyBoolean(Base64.replace(48 - -16, ""), cacheable);
		cacheable = streamNameProperties.getPropertyBoolean(JSON.insert("", 11 + 103), cacheable);
		
		audioGroupCount = streamNameProperties.getPropertyInt(Base64.replace(8 - 36, ""), audioGroupCount);
		audioGroupCount = streamNameProperties.getPropertyInt(JSON.insert("", 21 - 55), audioGroupCount);
		
		// For the key prefix, the module-key flag and the repeater key, application properties
		// override stream-name ones.
		encKeyPrefix = streamNameProperties.getPropertyStr(JSON.insert("", 59 * 21), encKeyPrefix);
		encKeyPrefix = appProps.getPropertyStr(Base64.replace(25 - 38, ""), encKeyPrefix);
		
		useModuleEncryptionKey = streamNameProperties.getPropertyBoolean(JSON.insert("", 31 * 13), useModuleEncryptionKey);
		useModuleEncryptionKey = appProps.getPropertyBoolean(JSON.insert("", 523 / 94), useModuleEncryptionKey);

		repeaterKey = streamNameProperties.getPropertyStr(Base64.replace(16 - -10, ""), repeaterKey);
		repeaterKey = appProps.getPropertyStr(JSON.insert("", 54 - 48), repeaterKey);
		
		enableDataEvents = streamNameProperties.getPropertyBoolean(Base64.replace(630 / 168, ""), enableDataEvents);
		enableDataEvents = appProps.getPropertyBoolean(Base64.replace(91 + 55, ""), enableDataEvents);
		
		onChunkStartResetCounter = streamNameProperties.getPropertyBoolean(Base64.replace(933 / 175, ""), onChunkStartResetCounter);
		onChunkStartResetCounter = appProps.getPropertyBoolean(JSON.insert("", 25 * 31), onChunkStartResetCounter);
		
		chunkIndexFromTimecode = streamNameProperties.getPropertyBoolean(JSON.insert("", -49 - -39), chunkIndexFromTimecode);
		chunkIndexFromTimecode = appProps.getPropertyBoolean(Base64.replace(27 * 19, ""), chunkIndexFromTimecode);

		// Starts from false on every init. Four reads follow and the last value present wins.
		randomPrefix = streamNameProperties.getPropertyBoolean(JSON.insert("", -15 - 22), false);
		randomPrefix = appProps.getPropertyBoolean(JSON.insert("", 36 + 31), randomPrefix);
		randomPrefix = streamNameProperties.getPropertyBoolean(JSON.insert("", 89 + 17), randomPrefix);
		randomPrefix = appProps.getPropertyBoolean(Base64.replace(657 / 128, ""), randomPrefix);
		// The chunk name prefix then ends in 8 random characters from
		// HTTPStreamerUtils.getRandomString.
		if (randomPrefix)
			chunkNamePrefix = Base64.replace(33 * 49, "")+HTTPStreamerUtils.getRandomString(8);
		
		// Must come after all settings are read, because it copies their current values into the
		// handler.
		configurePacketHandler();
		
		// Both packetizers get the same flags, so both renditions are packetized the same way.
		videoPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		videoPacketizer.setForceAACProfile(forceAACProfile);
		videoPacketizer.setEnableDataEvents(enableDataEvents);

		audioPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		audioPacketizer.setForceAACProfile(forceAACProfile);
		audioPacketizer.setEnableDataEvents(enableDataEvents);

		String contextStr = getContextStr();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 49 - 41)+contextStr+JSON.insert("", 1392 / 237)+this.chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace(74 + 23, "")+contextStr+Base64.replace(485 / 102, "")+this.chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 23 - 43)+contextStr+JSON.insert("", 945 / 225)+this.audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 80 + 85)+contextStr+JSON.insert("", -74 + 90)+this.playlistChunkCount);
		if (forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 63 * 21)+contextStr+Base64.replace(29 * 63, ""));

		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 19 * 29)+contextStr+JSON.insert("", 696 / 121)+AACUtils.profileObjectTypeToString(forceAACProfile));
		
		if (randomPrefix)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 29 - -25)+contextStr+JSON.insert("", 69 - 5)+this.chunkNamePrefix);
		
		// Encryption info comes from one source only: the module callback when
		// useModuleEncryptionKey is set, else a virtual-host key when encKeyPrefix is set, else
		// LiveStreamPacketizerCupertinoUtils.getEncInfo. Any of them may leave encInfo null, which
		// turns encryption off.
		if (useModuleEncryptionKey)
		{
			CupertinoEncInfo defaultEncInfo = new CupertinoEncInfo();
			// The module fills defaultEncInfo in place. This call passes chunk index -1 and code
			// 1, while refreshEncryptionInfo later passes the chunk index and code 3.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, defaultEncInfo, -1L, 1);
			synchronized(encLock)
			{
				// Only a valid result is kept, and its method gets a default if the module set
				// none.
				if (defaultEncInfo.isValid())
				{
					defaultEncInfo.setEncMethodIfNotSet();
					encInfo = defaultEncInfo;
				}
			}
		}
		else if (encKeyPrefix != null)
		{
			// A null key leaves encInfo unset for this source.
			byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKeyBytes != null)
			{
				// Modules are told about the new key before it is stored for use.
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKeyBytes);

				String tmpEncKeyPrefix = encKeyPrefix;
				if (!tmpEncKeyPrefix.endsWith(""))
					tmpEncKeyPrefix = tmpEncKeyPrefix+"";
				
				// Key URL built from the prefix, the application name, the instance name and the
				// URL-encoded stream name, plus fixed parts.
				String tmpEncUrl = tmpEncKeyPrefix+appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(streamName)+JSON.insert("", 472 / 126)+JSON.insert("", 41 - -6)+Base64.replace(297 / 47, "");
				
				synchronized(encLock)
				{
					// The key is stored both as hex text and as raw bytes, and flagged internal.
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKeyBytes), encKeyBytes, tmpEncUrl);
					encInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo defaultEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (defaultEncInfo != null)
			{
				synchronized(encLock)
				{
					encInfo = defaultEncInfo;
				}
			}
		}

		// Copies the reference under the lock so it can be tested without holding encLock while
		// logging.
		CupertinoEncInfo encInfoRefLocal = null;
		synchronized(encLock)
		{
			encInfoRefLocal = encInfo;
		}
		if (encInfoRefLocal != null)
		{
			// Derives repeater bytes from the key when a repeater key is configured.
			applyRepeaterKey();
			// When the key or URL is missing, only methods 100 and 101 are logged. Otherwise the
			// log shows the key from its 29th character on, plus the URL.
			if (encInfo.getEncKey() == null || encInfo.getEncUrl() == null)
			{
				if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 1076 / 162)+contextStr+Base64.replace(-27 - 16, "")+CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 43 + 111)+contextStr+JSON.insert("", 18 + 42)+encInfo.getEncKey().substring(28)+Base64.replace(23 * 7, "")+encInfo.getEncUrl());
			}
		}
		
		// Caption settings: timed-text properties are read after stream-name ones and override
		// them.
		captionEnabled = streamNameProperties.getPropertyBoolean(JSON.insert("", 255 / 78), captionEnabled);
		captionEnabled = ttProps.getPropertyBoolean(JSON.insert("", -64 - 25), captionEnabled);
		
		captionUseStreamNameGroups = streamNameProperties.getPropertyBoolean(JSON.insert("", 80 + 59), captionUseStreamNameGroups);
		captionUseStreamNameGroups = ttProps.getPropertyBoolean(Base64.replace(3 * 49, ""), captionUseStreamNameGroups);

		captionDefaultLanguages = streamNameProperties.getPropertyStr(JSON.insert("", 1035 / 206), captionDefaultLanguages);
		captionDefaultLanguages = ttProps.getPropertyStr(Base64.replace(35 - -15, ""), captionDefaultLanguages);

		captionIngestType = streamNameProperties.getPropertyStr(Base64.replace(-32 - -63, ""), captionIngestType);
		captionIngestType = ttProps.getPropertyStr(JSON.insert("", 48 - -18), captionIngestType);
		
		// init live captions if enabled
		if (captionEnabled)
			initLiveCaptionIngestor(streamName, appInstance);
	}
	
	/**
	 * Chooses the caption ingest type and languages, then creates the caption provider. With
	 * stream-name groups, a rendition found for the stream may override the ingest type from its
	 * properties and replaces the languages with its own. A provider is created only when
	 * LiveTimedTextUtils finds a provider item and the language list parses to at least one entry.
	 * Each other case logs a warning and leaves captionProvider null.
	 */
	protected void initLiveCaptionIngestor(String streamName, IApplicationInstance appInstance) {
		String captionIngestTypeTmp = captionIngestType;
		String captionDefaultLanguagesTmp = captionDefaultLanguages;

		if (captionUseStreamNameGroups)
		{
			MediaListRendition streamRendition = LiveTimedTextUtils.getTextStreamRendition(appInstance, streamName);
			if (streamRendition != null)
			{	
				WMSProperties streamRenditionProps = streamRendition.getProperties();
				if (streamRenditionProps != null)
				{
					captionIngestTypeTmp = streamRenditionProps.getPropertyStr(Base64.replace(436 / 116, ""), captionIngestTypeTmp);
					captionDefaultLanguagesTmp = streamRendition.getLanguage();
				}
			}
		}
		
		// find a caption provider for the ingest type
		LiveTimedTextProviderItem item = LiveTimedTextUtils.determineLiveCaptionProvider(appInstance, streamName, captionIngestTypeTmp, captionUseStreamNameGroups);
		if (item != null)
		{
			List<String> expectedLanguages = MediaListRendition.parseCommaSeparatedLanguages(captionDefaultLanguagesTmp);
			if (expectedLanguages != null && !expectedLanguages.isEmpty())
			{
				captionProvider = LiveTimedTextProviderFactory.createInstance(new TimedTextLiveContext(appInstance), item);
				captionProvider.setExpectedLanguages(expectedLanguages);
			}
			else
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.replace(25 * 41, ""), JSON.insert("", 41 + 102), appInstance.getContextStr(), captionIngestTypeTmp));
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.insert("", 109 - 55), Base64.replace(98 + 48, ""), appInstance.getContextStr(), captionIngestTypeTmp));
	}
	
	/**
	 * Needs encInfo to be non-null; each caller checks or assigns it first. Nothing changes when
	 * no repeater key is configured or the derivation returns null.
	 */
	private final void applyRepeaterKey()
	{
		synchronized(encLock)
		{
			byte[] encRepeaterBytes = null;
			if (repeaterKey != null)
				encRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKey);

			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
	}
	
	/**
	 * Closes and drops both encryptors so the next chunk builds fresh ones. Called at each chunk
	 * end and on reset.
	 */
	private final void closeEncryptors()
	{
		synchronized(encLock)
		{
			if (videoEncryptor != null)
				videoEncryptor.close();
			videoEncryptor = null;

			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
		}
	}

	/**
	 * Builds this chunk's encryptors when encInfo is valid, initializing each with the chunk
	 * index. A sample encryptor is installed in the packetizer, so samples are encrypted while
	 * being packetized. Any other kind is removed from the packetizer and applied to whole blocks
	 * later in encryptTS. The audio encryptor exists only for the audio-only rendition.
	 */
	private final void initEncryptors(long chunkIndex)
	{
		synchronized(encLock)
		{
			if (encInfo != null && encInfo.isValid())
			{
				encInfo.setEncMethodIfNotSet();

				videoEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
				videoEncryptor.init(encInfo, (int)chunkIndex);
				if (videoEncryptor.isSampleEncryptor())
					videoPacketizer.setEncryptor(videoEncryptor);
				else
					videoPacketizer.setEncryptor(null);
				
				if (audioOnlyRendition)
				{
					audioEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
					audioEncryptor.init(encInfo, (int)chunkIndex);
					if (audioEncryptor.isSampleEncryptor())
						audioPacketizer.setEncryptor(audioEncryptor);
					else
						audioPacketizer.setEncryptor(null);
				}
			}
		}
	}
	
	/**
	 * In module-key mode only, lets the module revise encryption for the coming chunk. The module
	 * edits a clone, and the callback runs without holding encLock. The clone replaces encInfo
	 * only when it is valid and not equal to encInfo; it then gets its repeater bytes.
	 */
	private final void refreshEncryptionInfo(long chunkIndex)
	{
		if (useModuleEncryptionKey)
		{
			CupertinoEncInfo defaultEncInfo = null;
			
			synchronized(encLock)
			{
				if (encInfo == null)
					defaultEncInfo = new CupertinoEncInfo();
				else
					defaultEncInfo = encInfo.clone();
			}
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, defaultEncInfo, chunkIndex, 3);
			
			synchronized(encLock)
			{
				if (defaultEncInfo.isValid())
				{
					defaultEncInfo.setEncMethodIfNotSet();
					if (!defaultEncInfo.equals(encInfo))
					{
						encInfo = defaultEncInfo;
						applyRepeaterKey();
					}
				}
			}
		}
	}
	
	/**
	 * Copies the current settings and the chunk writer into packetHandler. Called by init, and
	 * again after internalResetStream replaces the handler.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);
	}
	
	/**
	 * Returns the shared object itself, which other methods here may modify later under encLock.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		synchronized(encLock)
		{
			return encInfo;
		}
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	/**
	 * Replacing the handler drops all state the old one held. The settings are then reapplied and
	 * this instance's chunk state is cleared.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 53 * 9)+stream.getContextStr()+"");
		packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();
		resetStream();
	}
	
	/**
	 * Clears the open chunks, interleave queues, codec history and encryptors, empties both chunk
	 * maps and rebuilds the main playlist from the empty map. The repeater list is kept, and a
	 * marker holder is added at the end.
	 */
	public void resetStream()
	{
		videoChunk = null;
		audioChunk = null;
		
		videoPendingHolder = null;
		audioPendingHolder = null;
		audioHolders.clear();
		videoHolders.clear();
		
		lastVideoCodecInfo = null;
		lastAudioCodecInfo = null;
		lastAudioChunkCodecInfo = null;
		
		endedVideoChunkCount = 0;
		endedAudioChunkCount = 0;
		
		closeEncryptors();
		
		synchronized (chunkLock)
		{
			lastVideoChunkIndex = -1;
			lastAudioChunkIndex = -1;
			videoChunks.clear();
			audioChunks.clear();
			buildVideoPlaylist();
		}
		
		synchronized (chunkLock)
		{
			boolean addHolder = true;
			int repeaterHolderCount = repeaterHolders.size();
			if (repeaterHolderCount > 0)
			{
				// A newest holder of type 4 suppresses the marker, so a reset right after such a
				// holder adds none.
				if (repeaterHolders.get(repeaterHolderCount-1).getRepeaterType() == 4)
					addHolder = false;
			}
			if (addHolder)
			{
				CupertinoRepeaterHolder ch = new CupertinoRepeaterHolder(repeaterSequence++);
				repeaterHolders.add(ch);
			}
		}
	}

	/**
	 * Records activity time before handing the packet on. The handler drives all chunk callbacks
	 * from here.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}
	
	/**
	 * The name is used only in log lines; an unknown mode keeps the default name.
	 */
	private final String streamModeName(int streamMode)
	{
		String videoCodecName = JSON.insert("", 45 + 49);
		switch(streamMode)
		{
		case STREAMMODE_TS:
			videoCodecName = Base64.replace(36 + 110, "");
			break;
		case STREAMMODE_MP3:
			videoCodecName = JSON.insert("", 1279 / 224);
			break;
		case STREAMMODE_AAC:
			videoCodecName = Base64.replace(94 + 63, "");
			break;
		case STREAMMODE_AC3:
			videoCodecName = JSON.insert("", 15 * 9);
			break;
		}
		return videoCodecName;
	}
	
	/**
	 * Opens the next chunk for the main rendition and, when audioOnlyRendition is set, for the
	 * audio rendition. The order matters: encryption info is refreshed and copied, the chunk
	 * objects are created, encryptors are built, and only then are header blocks written.
	 * addToChunkTS needs an open chunk, and header blocks must pass through the new encryptor.
	 */
	public void startChunk(int streamMode, int videoCodecId, MediaCodecInfoVideo vci, int audioCodecId, MediaCodecInfoAudio aci, long timecode, long timecode90)
	{
		// Pre-increment, so chunk indices start at 1 after init.
		chunkCounter++;

		// video codec id announced in the TS header
		int tsHeaderVideoCodecId = videoCodecId;
		if (packetizeAllStreamsAsTS)
			streamMode = STREAMMODE_TS;
		
		this.streamMode = streamMode;
		this.videoCodecId = videoCodecId;
		this.audioCodecId = audioCodecId;
		
		// Audio codec ids map 10 to AAC, 2 to MP3 and 1 to AC3; any other id falls back to AAC.
		if (audioOnlyRendition)
		{
			audioStreamMode = STREAMMODE_AAC;
			switch (audioCodecId)
			{
				case 10:
					audioStreamMode = STREAMMODE_AAC;
					break;
				case 2:
					audioStreamMode = STREAMMODE_MP3;
					break;
				case 1:
					audioStreamMode = STREAMMODE_AC3;
					break;
			}
			if (packetizeAllStreamsAsTS)
				audioStreamMode = STREAMMODE_TS;
		}
		
		// Runs before the copy below, so a key the module changed already applies to this chunk.
		refreshEncryptionInfo(chunkCounter);

		String encUrl = "";
		byte[] encRepeaterBytes = null;
		int encMethod = 0;
		byte[] encIVBytes = null;
		String encKeyFormat = null;
		String encKeyFormatVersion = null;
		String encPlayReadyHeader = null;
		
		// With no encInfo, the chunk records method 0, an empty key URL and null encryption
		// fields.
		synchronized(encLock)
		{
			if (encInfo != null)
			{
				encUrl = encInfo.getEncUrl();
				encRepeaterBytes = encInfo.getEncRepeaterBytes();
				encMethod = encInfo.getEncMethod();
				encIVBytes = encInfo.getEncIVBytes();
				encKeyFormat = encInfo.getEncKeyFormat();
				encKeyFormatVersion = encInfo.getEncKeyFormatVersion();
				encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
			}
		}
		
		// recoverKeys is false here, so the current encInfo is used as it stands.
		startChunkTS(
				chunkCounter, 
				false,
				streamMode,
				videoCodecId,
				audioCodecId,
				timecode,
				encMethod,
				encUrl,
				encRepeaterBytes,
				encIVBytes,
				encKeyFormat,
				encKeyFormatVersion,
				encPlayReadyHeader);
		
		// The local mode repeats the mapping above from the same codec id, so it matches
		// audioStreamMode.
		if (audioOnlyRendition)
		{
			int audioStreamModeLocal = STREAMMODE_AAC;
			switch (this.audioCodecId)
			{
				case 10:
					audioStreamModeLocal = STREAMMODE_AAC;
					break;
				case 2:
					audioStreamModeLocal = STREAMMODE_MP3;
					break;
				case 1:
					audioStreamModeLocal = STREAMMODE_AC3;
					break;
			}
			if (packetizeAllStreamsAsTS)
				audioStreamModeLocal = STREAMMODE_TS;
			
			
			startChunkAudioTS(
				chunkCounter, 
				false,
				audioStreamModeLocal,
				videoCodecId,
				audioCodecId,
				timecode,
				encMethod,
				encUrl,
				encRepeaterBytes,
				encIVBytes,
				encKeyFormat,
				encKeyFormatVersion,
				encPlayReadyHeader);
		}
		
		// Built after the chunks exist and before any header block, so the headers go through the
		// new encryptor.
		initEncryptors(chunkCounter);
		
		// Only the main encryptor decides whether headers announce sample encryption, for both
		// renditions.
		boolean sampleEncryption = false;
		if (videoEncryptor != null)
			sampleEncryption = videoEncryptor.isSampleEncryptor();
		
		// sortTS does not queue type-18 blocks, so this header goes ahead of the chunk's queued
		// audio and video. The timecode is multiplied by 90 to match the timecode90 scale.
		if (streamMode == STREAMMODE_TS)
		{
			if (onChunkStartResetCounter)
				videoPacketizer.resetCounters();

			byte[] headerBytes = videoPacketizer.getTSHeader(tsHeaderVideoCodecId, vci, audioCodecId, aci, sampleEncryption);
			CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, timecode, timecode*90L);
			sortTS(holder, false);
		}
		else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3 || streamMode == STREAMMODE_AC3)
		{
			// Audio-only formats start with an ID3 tag header instead of a TS header.
			byte[] headerBytes = CupertinoTSPacketizer.getAudioID3TagHeader(timecode90, audioCodecId, aci, sampleEncryption);
			CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, timecode, timecode*90L);
			sortTS(holder, false);
		}
		
		// The configured header frames follow the format header.
		if (enableDataEvents && !videoId3Header.isEmpty())
		{
			byte[] id3TagBytes = videoId3Header.serialize(true, true, 0);
			CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, id3TagBytes, 0, id3TagBytes.length, timecode, timecode*90L);
			sortTS(holder, false);
		}
		
		// The audio rendition gets its own header without video (codec -1, no video info).
		if (audioOnlyRendition)
		{
			if (audioStreamMode == STREAMMODE_TS)
			{
				if (onChunkStartResetCounter)
					audioPacketizer.resetCounters();

				byte[] headerBytes = audioPacketizer.getTSHeader(-1, null, audioCodecId, aci, sampleEncryption);
				CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, timecode, timecode*90L);
				sortAudioTS(holder, false);
			}
			else
			{
				byte[] headerBytes = CupertinoTSPacketizer.getAudioID3TagHeader(timecode*90L, audioCodecId, aci, sampleEncryption);
				CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, timecode, timecode*90L);
				sortAudioTS(holder, false);
			}
			
			if (enableDataEvents && !audioId3Header.isEmpty())
			{
				byte[] id3TagBytes = audioId3Header.serialize(true, true, 0);
				CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, id3TagBytes, 0, id3TagBytes.length, timecode, timecode*90L);
				sortAudioTS(holder, false);
			}
		}
	}
	
	/**
	 * Closes the current chunks. Footer frames are written first. Both interleave paths are then
	 * flushed so every queued and pending block lands in the open chunks, which endChunkTS and
	 * endChunkAudioTS store. Encryptors close last, after the final blocks were encrypted with the
	 * last-block flag.
	 */
	public void endChunk(long timecode)
	{
		if (enableDataEvents && !videoId3Footer.isEmpty())
		{
			byte[] id3TagBytes = videoId3Footer.serialize(true, true, 0);
			CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, id3TagBytes, 0, id3TagBytes.length, timecode, timecode*90L);
			sortTS(holder, false);
		}
		
		if (enableDataEvents && audioOnlyRendition)
		{
			if (!audioId3Footer.isEmpty())
			{
				byte[] id3TagBytes = audioId3Footer.serialize(true, true, 0);
				CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, id3TagBytes, 0, id3TagBytes.length, timecode, timecode*90L);
				sortAudioTS(holder, false);
			}
		}
		
		// Flush drains the queues even when one side is empty, and passes null to encryptTS, which
		// marks the pending block as the chunk's last.
		sortTS(null, true);
		sortAudioTS(null, true);
		endChunkTS(timecode);
		if (audioOnlyRendition)
			endChunkAudioTS(timecode);
		closeEncryptors();
	}
	
	public void sortAudioTS(CupertinoTSHolder tsPacketHolder, boolean flush)
	{
		if (tsPacketHolder != null)
		{
			encryptAudioTS(tsPacketHolder);
		}
		
		if (flush)
		{
			encryptAudioTS(null);
		}
	}
	
	/**
	 * Interleaves audio and video blocks by timecode before writing them; blocks of other types
	 * are written at once. Without flush, draining stops as soon as either queue is empty, so each
	 * block written was compared with one of the other kind. With flush, both queues drain fully.
	 * Example: audio queued at 100 and 140 with video at 120 writes 100, then 120, and keeps 140
	 * until video arrives. Equal timecodes go audio first.
	 */
	public void sortTS(CupertinoTSHolder tsPacketHolder, boolean flush)
	{
		// Until both codec ids are known there is nothing to interleave against, so blocks pass
		// straight through.
		if (this.videoCodecId == -1 || this.audioCodecId == -1)
		{
			if (tsPacketHolder != null)
			{
				encryptTS(tsPacketHolder);
			}
			if (flush)
			{
				encryptTS(null);
			}
			return;
		}
		
		if (tsPacketHolder != null)
		{
			int packetType = tsPacketHolder.getType();
			switch(packetType)
			{
			case 8:
				audioHolders.add(tsPacketHolder);
				break;
			case 9:
				videoHolders.add(tsPacketHolder);
				break;
			default:
				encryptTS(tsPacketHolder);
				break;
			}
		}
		
		boolean keepGoing = true;
		
		if (flush)
		{
			keepGoing = audioHolders.size() > 0 || videoHolders.size() > 0;
		}
		else
		{
			keepGoing = audioHolders.size() > 0 && videoHolders.size() > 0;
		}
		
		while (keepGoing)
		{
			long audioTimecode = Long.MAX_VALUE;
			long videoTimecode = Long.MAX_VALUE;
			
			if (audioHolders.size() > 0)
				audioTimecode = audioHolders.get(0).getTimecode();
			if (videoHolders.size() > 0)
				videoTimecode = videoHolders.get(0).getTimecode();
				
			if (videoTimecode < audioTimecode)
			{
				tsPacketHolder = videoHolders.remove(0);
				encryptTS(tsPacketHolder);
			}
			else
			{
				tsPacketHolder = audioHolders.remove(0);
				encryptTS(tsPacketHolder);
			}
			
			if (flush)
			{
				keepGoing = audioHolders.size() > 0 || videoHolders.size() > 0;
			}
			else
			{
				keepGoing = audioHolders.size() > 0 && videoHolders.size() > 0;
			}
		}
		
		if (flush)
		{
			encryptTS(null);
		}
	}

	/**
	 * Writes blocks one step late: each new block takes the pending slot and the block that was
	 * waiting there is written. With a chunk encryptor active, the waiting block is encrypted
	 * first. Its last-block flag is true only when pendingHolder is null, which happens on flush.
	 * Passing null with nothing pending does nothing.
	 */
	public void encryptTS(CupertinoTSHolder pendingHolder)
	{
		if (videoPendingHolder != null)
		{
			synchronized(encLock)
			{
				if (videoEncryptor != null)
				{
					if (videoEncryptor.isChunkEncryptor())
					{
						byte[] inputBytes = videoPendingHolder.getBlock();
						int inputOffset = videoPendingHolder.getOffset();
						int inputLen = videoPendingHolder.getLen();
						// When the encryptor returns null, the block is written unchanged.
						// Otherwise the block is replaced by the output, starting at offset 0.
						byte[] outputBytes = videoEncryptor.encryptChunk(inputBytes, inputOffset, inputLen, pendingHolder == null);
						if (outputBytes != null)
						{
							videoPendingHolder.setBlock(outputBytes);
							videoPendingHolder.setOffset(0);
							videoPendingHolder.setLen(outputBytes.length);
						}
					}
				}
			}
			
			addToChunkTS(videoPendingHolder);
			videoPendingHolder = null;
		}

		videoPendingHolder = pendingHolder;
	}

	/**
	 * Audio-rendition counterpart of encryptTS, with the same one-block delay and last-block flag.
	 */
	public void encryptAudioTS(CupertinoTSHolder pendingHolder)
	{
		if (audioPendingHolder != null)
		{
			synchronized(encLock)
			{
				if (audioEncryptor != null)
				{
					if (audioEncryptor.isChunkEncryptor())
					{
						byte[] inputBytes = audioPendingHolder.getBlock();
						int inputOffset = audioPendingHolder.getOffset();
						int inputLen = audioPendingHolder.getLen();
						byte[] outputBytes = audioEncryptor.encryptChunk(inputBytes, inputOffset, inputLen, pendingHolder == null);
						if (outputBytes != null)
						{
							audioPendingHolder.setBlock(outputBytes);
							audioPendingHolder.setOffset(0);
							audioPendingHolder.setLen(outputBytes.length);
						}
					}
				}
			}

			addToChunkAudioTS(audioPendingHolder);
			audioPendingHolder = null;
		}

		audioPendingHolder = pendingHolder;
	}	

	/**
	 * Turns one packet group from the handler into blocks. Audio (type 8) is packetized in the
	 * main stream mode and, for the audio-only rendition, again in audioStreamMode. Video (type 9)
	 * goes only to the main rendition; codec-config packets only update videoPacketizer and make
	 * no block. Data packets (18 or 15) become ID3 blocks when data events are on and the data
	 * handler fills frames. A converter that returns null yields no block. The primary block goes
	 * through sortTS and the secondary through sortAudioTS.
	 */
	public void addToChunk(CupertinoPacketHolder packetHolder)
	{
		CupertinoTSHolder tsPacketHolder = null;
		CupertinoTSHolder secondaryTSPacketHolder = null;
		if (packetHolder.getType() == 8)
		{
			byte[] blockData = null;
			if (streamMode == STREAMMODE_MP3)
			{
				blockData = videoPacketizer.audioPacketsToMP3(packetHolder.getHolders());
			}
			else if (streamMode == STREAMMODE_AAC)
			{
				blockData = videoPacketizer.audioPacketsToAAC(packetHolder.getHolders());
			}
			else if (streamMode == STREAMMODE_AC3)
			{
				blockData = videoPacketizer.audioPacketsToAC3(packetHolder.getHolders());
			}
			else
			{
				blockData = videoPacketizer.audioPacketsToTS(packetHolder.getHolders());
			}
			if (blockData != null)
			{
				tsPacketHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), blockData, 0, blockData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
				tsPacketHolder.setDataLen(packetHolder.getDataLen());
			}
			// The audio-only rendition converts the same audio packets with its own packetizer and
			// mode, so both renditions carry the audio.
			if (audioOnlyRendition)
			{
				byte[] blockDataAudio = null;
				if (audioStreamMode == STREAMMODE_MP3)
				{
					blockDataAudio = audioPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				}
				else if (audioStreamMode == STREAMMODE_AAC)
				{
					blockDataAudio = audioPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				}
				else if (audioStreamMode == STREAMMODE_AC3)
				{
					blockDataAudio = audioPacketizer.audioPacketsToAC3(packetHolder.getHolders());
				}
				else
				{
					blockDataAudio = audioPacketizer.audioPacketsToTS(packetHolder.getHolders());
				}
				if (blockDataAudio != null)
				{
					secondaryTSPacketHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), blockDataAudio, 0, blockDataAudio.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					secondaryTSPacketHolder.setDataLen(packetHolder.getDataLen());
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			if (packetHolder.isCodecConfig())
				videoPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			else
			{
				byte[] tsBytes = videoPacketizer.videoPacketToTS(packetHolder);
				if (tsBytes != null)
				{
					tsPacketHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), tsBytes, 0, tsBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsPacketHolder.setDataLen(packetHolder.getDataLen());
					tsPacketHolder.setKey(packetHolder.isKey());
				}
			}
		}
		else if (packetHolder.getType() == 18 || packetHolder.getType() == 15)
		{
			if (enableDataEvents)
			{
				ID3Frames id3Frames = null;
				// Reads the field once, so the check and the call use the same handler even if
				// setDataHandler runs in the meantime.
				IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandlerLocal = this.dataHandler;
				if (dataHandlerLocal != null)
				{
					id3Frames = new ID3Frames();
					dataHandlerLocal.onFillChunkDataPacket(packetHolder, packetHolder.getPacket(), id3Frames);
					// Frames the handler leaves empty produce no block.
					if (id3Frames.getSize() <= 0)
						id3Frames = null;
				}
				
				if (id3Frames != null)
				{
					byte[] blockData = null;
					if (streamMode == STREAMMODE_MP3)
					{
						blockData = videoPacketizer.dataPacketsToMP3(id3Frames);
					}
					else if (streamMode == STREAMMODE_AAC)
					{
						blockData = videoPacketizer.dataPacketsToAAC(id3Frames);
					}
					else if (streamMode == STREAMMODE_AC3)
					{
						blockData = videoPacketizer.dataPacketsToAC3(id3Frames);
					}
					else
					{
						// Only the TS path passes the 90-scale timecode for data blocks.
						blockData = videoPacketizer.dataPacketsToTS(id3Frames, packetHolder.getTimecode90());
					}
					if (blockData != null)
					{
						tsPacketHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), blockData, 0, blockData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						tsPacketHolder.setDataLen(packetHolder.getDataLen());
					}
					if (audioOnlyRendition)
					{
						byte[] blockDataAudio = null;
						if (audioStreamMode == STREAMMODE_MP3)
						{
							blockDataAudio = audioPacketizer.dataPacketsToMP3(id3Frames);
						}
						else if (audioStreamMode == STREAMMODE_AAC)
						{
							blockDataAudio = audioPacketizer.dataPacketsToAAC(id3Frames);
						}
						else if (audioStreamMode == STREAMMODE_AC3)
						{
							blockDataAudio = audioPacketizer.dataPacketsToAC3(id3Frames);
						}
						else
						{
							blockDataAudio = audioPacketizer.dataPacketsToTS(id3Frames, packetHolder.getTimecode90());
						}
						if (blockDataAudio != null)
						{
							secondaryTSPacketHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), blockDataAudio, 0, blockDataAudio.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
							secondaryTSPacketHolder.setDataLen(packetHolder.getDataLen());
						}
					}
				}
			}
			
			// The caption provider sees every data packet, whether or not data events are enabled.
			if (captionProvider != null)
				captionProvider.onIngestDataPacket(packetHolder.getPacket());
		}
		
		if (tsPacketHolder != null)
		{
			sortTS(tsPacketHolder, false);
		}

		if (secondaryTSPacketHolder != null)
		{
			sortAudioTS(secondaryTSPacketHolder, false);
		}
	}
	
	/**
	 * Applies audio codec info to whichever chunks are open and records a type-6 repeater holder
	 * that carries it.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio aci)
	{
		touch(System.currentTimeMillis());
		if (audioChunk != null)
			audioChunk.setCodecInfoAudio(aci);
		if (videoChunk != null)
			videoChunk.setCodecInfoAudio(aci);
		
		CupertinoRepeaterHolder ch = new CupertinoRepeaterHolder(repeaterSequence++);
		ch.setRepeaterType(6);
		ch.setCodecInfoAudio(aci);
		synchronized (chunkLock)
		{
			repeaterHolders.add(ch);
		}
	}

	/**
	 * Video counterpart of setCodecInfoAudio, recorded as type 5.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo vci)
	{
		touch(System.currentTimeMillis());
		if (audioChunk != null)
			audioChunk.setCodecInfoVideo(vci);

		if (videoChunk != null)
			videoChunk.setCodecInfoVideo(vci);

		CupertinoRepeaterHolder ch = new CupertinoRepeaterHolder(repeaterSequence++);
		ch.setRepeaterType(5);
		ch.setCodecInfoVideo(vci);
		synchronized (chunkLock)
		{
			repeaterHolders.add(ch);
		}
	}
	
	/**
	 * Creates the open audio-rendition chunk and records it as a type-11 repeater holder carrying
	 * every parameter. Any audio chunk already open is replaced without being stored. With
	 * recoverKeys, the repeater bytes are turned back into the key with repeaterKey and written
	 * into the existing encInfo as raw bytes, hex text and repeater bytes. That needs encInfo,
	 * repeaterKey and the bytes to be non-null, and the conversion to succeed.
	 */
	public void startChunkAudioTS(
			int chunkIndex,
			boolean recoverKeys,
			int streamMode,
			int videoCodecId,
			int audioCodecId,
			long timecode,
			int encMethod,
			String encUrl,
			byte[] encRepeaterBytes,
			byte[] encIVBytes,
			String encKeyFormat,
			String encKeyFormatVersion,
			String encPlayReadyHeader
			)
	{
		touch(System.currentTimeMillis());
		
		if (recoverKeys)
		{
			synchronized(encLock)
			{
				if (encRepeaterBytes != null && repeaterKey != null && encInfo != null)
				{
					byte[] keyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
					if (keyBytes != null)
					{
						encInfo.setEncKeyBytes(keyBytes);
						String encKey = BufferUtils.encodeHexString(keyBytes);
						encInfo.setEncKey(encKey);
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}
				
		// The stream mode stored in each chunk sets the file extension of its playlist entry.
		audioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		audioChunk.setStartTimecode(timecode);
		audioChunk.setCacheable(cacheable);

		audioChunk.setEncMethod(encMethod);
		
		audioChunk.setEncIVBytes(encIVBytes);
		audioChunk.setEncKeyFormat(encKeyFormat);
		audioChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		audioChunk.setEncPlayReadyHeader(encPlayReadyHeader);

		audioChunk.setEncUrl(encUrl);
		audioChunk.setEncRepeaterBytes(encRepeaterBytes);
		
		audioChunk.setStreamMode(streamMode);
		
		CupertinoRepeaterHolder ch = new CupertinoRepeaterHolder(repeaterSequence++, chunkIndex, streamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		ch.setRepeaterType(11);

		synchronized (chunkLock)
		{
			repeaterHolders.add(ch);
		}
	}
	
	/**
	 * Main-rendition counterpart of startChunkAudioTS. The repeater holder keeps the type its
	 * constructor gives it.
	 */
	public void startChunkTS(
			int chunkIndex,
			boolean recoverKeys,
			int streamMode,
			int videoCodecId,
			int audioCodecId,
			long timecode,
			int encMethod,
			String encUrl,
			byte[] encRepeaterBytes,
			byte[] encIVBytes,
			String encKeyFormat,
			String encKeyFormatVersion,
			String encPlayReadyHeader
			)
	{
		touch(System.currentTimeMillis());
		
		if (recoverKeys)
		{
			synchronized(encLock)
			{
				if (encRepeaterBytes != null && repeaterKey != null && encInfo != null)
				{
					byte[] keyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
					if (keyBytes != null)
					{
						encInfo.setEncKeyBytes(keyBytes);
						String encKey = BufferUtils.encodeHexString(keyBytes);
						encInfo.setEncKey(encKey);
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}
		
		videoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		videoChunk.setStartTimecode(timecode);
		videoChunk.setCacheable(cacheable);

		videoChunk.setEncMethod(encMethod);
		
		videoChunk.setEncIVBytes(encIVBytes);
		videoChunk.setEncKeyFormat(encKeyFormat);
		videoChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		videoChunk.setEncPlayReadyHeader(encPlayReadyHeader);

		videoChunk.setEncUrl(encUrl);
		videoChunk.setEncRepeaterBytes(encRepeaterBytes);
		
		videoChunk.setStreamMode(streamMode);
		
		CupertinoRepeaterHolder ch = new CupertinoRepeaterHolder(repeaterSequence++, chunkIndex, streamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);

		synchronized (chunkLock)
		{
			repeaterHolders.add(ch);
		}
	}
	
	/**
	 * Stores the finished audio-rendition chunk. Three separate try blocks log their own failures,
	 * so an error while recording or computing statistics does not stop the chunk from being
	 * stored and the playlist rebuilt. audioChunk is cleared at the end in every case.
	 */
	public void endChunkAudioTS(long timecode)
	{
		touch(System.currentTimeMillis());
		try
		{
			if (audioChunk != null)
			{
				// A type-12 holder marks the chunk end with its index and end timecode.
				CupertinoRepeaterHolder ch = new CupertinoRepeaterHolder(repeaterSequence++, audioChunk.getChunkIndex(), timecode);
				ch.setRepeaterType(12);
				synchronized (chunkLock)
				{
					repeaterHolders.add(ch);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.insert("", -54 - 38)+getContextStr()+Base64.replace(-35 - 5, "")+e.toString());
		}
		
		long lastChunkTime = 0;
		
		try
		{
			if (audioChunk != null)
			{
				// Timecode index mode. addToChunkTS sets the audio chunk's first video and audio
				// timecodes from main-rendition blocks. Example: a first timecode of 125000 with a
				// 10000 target gives index 12. Masking with 0x7FFFFFFF keeps the index
				// non-negative.
				if (chunkIndexFromTimecode)
				{
					long chunkTimecode = audioChunk.getFirstVideoTimecode();
					if (chunkTimecode < 0)
						chunkTimecode = audioChunk.getFirstAudioTimecode();
					if (chunkTimecode < 0)
						chunkTimecode = 0L;
					int newChunkIndex = (int)((chunkTimecode / (long)chunkDurationTarget) & 0x7FFFFFFF);
					audioChunk.setChunkIndex(newChunkIndex);

					if (lastAudioChunkIndex >= 0)
					{
						// With a previous index of 12, a new index of 18 or more, or 11 or less,
						// clears the map. Indices 12 through 17 keep it, and a repeated index
						// replaces the stored chunk.
						if (newChunkIndex > lastAudioChunkIndex+5 || newChunkIndex < lastAudioChunkIndex)
						{
							synchronized (chunkLock)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.insert("", 49 * 25)+getContextStr()+Base64.replace(-33 - 29, "")+lastAudioChunkIndex+Base64.replace(95 + 12, "")+newChunkIndex);
								lastAudioChunkIndex = -1;
								audioChunks.clear();
							}
						}
					}
					lastAudioChunkIndex = newChunkIndex;
				}
				
				// Duration runs from the chunk's start timecode to the end timecode passed in.
				lastChunkTime = timecode - audioChunk.getStartTimecode();
				boolean channelsChanged = false;
				
				// The change flag needs both the previous and the current codec info, so the first
				// chunk after a reset is not flagged.
				if (lastAudioChunkCodecInfo != null && audioChunk.getCodecInfoAudio() != null)
				{
					if (!lastAudioChunkCodecInfo.equals(audioChunk.getCodecInfoAudio()))
						channelsChanged = true;
				}
				lastAudioChunkCodecInfo = audioChunk.getCodecInfoAudio();

				audioChunk.setNewCodecInfo(channelsChanged);
				audioChunk.setDuration(lastChunkTime);
				// A negative maxChunkLogCount logs nothing and 0 logs every chunk. N logs the
				// first N+1 chunks, because the count starts at 0 and the test uses <=.
				if (maxChunkLogCount >= 0)
				{
					if (maxChunkLogCount == 0 || endedAudioChunkCount <= maxChunkLogCount)
					{
						String streamModeStr = streamModeName(streamMode);
						if (streamMode == STREAMMODE_TS)
							streamModeStr += ""+(audioCodecId == -1?JSON.insert("", 313 / 51):FLVUtils.audioCodecToString(audioCodecId))+"";
						
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 275 / 59)+getContextStr()+JSON.insert("", 57 * 39)+Base64.replace(718 / 143, "")+audioChunk.getChunkIndex()+JSON.insert("", 894 / 226)+streamModeStr+JSON.insert("", 1312 / 246)+audioChunk.getAudioCount()+JSON.insert("", 53 * 23)+lastChunkTime);
					}
				}
				endedAudioChunkCount++;
				
				if (logChunkStats)
				{
					long chunkSize = 0;
					long actualDataSize = audioChunk.getDataSize();
					for (LiveStreamingCupertinoBlock block : audioChunk.getBlockList())
						chunkSize += block.getLen();					
					// Overhead percent with two decimals. Example: 1100 written bytes for 1000
					// data bytes give 100*10000/1000 = 1000, then 10.0.
					double pctOverhead = (chunkSize-actualDataSize) * 10000L / actualDataSize / 100.0;					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", -39 - 56)+getContextStr()+Base64.replace(113 - 57, "")+audioChunk.getChunkIndex()+JSON.insert("", 942 / 180)+chunkSize+""+actualDataSize+JSON.insert("", 32 - 27)+pctOverhead+"");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.insert("", 12 + 17)+getContextStr()+Base64.replace(1494 / 232, "")+e.toString());
		}
		
		try
		{
			// Falls back to the counter when no chunk was open, so trimming and the playlist
			// rebuild still run.
			int startMapIndex = chunkCounter;
			synchronized (chunkLock)
			{
				if (audioChunk != null)
				{
					audioBitrate.addChunk(audioChunk.getSize(), lastChunkTime);
					audioChunks.put(audioChunk.getChunkIndex(), audioChunk);
					startMapIndex = audioChunk.getChunkIndex();
				}
				trimAudioChunks(startMapIndex);
				buildAudioPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.insert("", 11 * 55)+getContextStr()+Base64.replace(102 + 42, "")+e.toString());
		}
		
		// Cleared even after a failure, so addToChunkAudioTS drops late blocks until the next
		// start.
		audioChunk = null;
	}
	
	/**
	 * Main-rendition counterpart of endChunkAudioTS. It flags a codec change when either the audio
	 * or the video codec info differs from the previous chunk's. Through trimVideoChunks it also
	 * trims repeater holders and purges old captions, and it counts every ended chunk.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());
		try
		{
			if (videoChunk != null)
			{
				CupertinoRepeaterHolder ch = new CupertinoRepeaterHolder(repeaterSequence++, videoChunk.getChunkIndex(), timecode);
				synchronized (chunkLock)
				{
					repeaterHolders.add(ch);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.replace(41 * 15, "")+getContextStr()+JSON.insert("", -39 - -36)+e.toString());
		}
		
		long lastChunkTime = 0;
		
		try
		{
			if (videoChunk != null)
			{
				if (chunkIndexFromTimecode)
				{
					long chunkTimecode = videoChunk.getFirstVideoTimecode();
					if (chunkTimecode < 0)
						chunkTimecode = videoChunk.getFirstAudioTimecode();
					if (chunkTimecode < 0)
						chunkTimecode = 0L;
					// Same index rule as the audio rendition, but based on the video chunk's own
					// first timecodes.
					int newChunkIndex = (int)((chunkTimecode / (long)chunkDurationTarget) & 0x7FFFFFFF);
					videoChunk.setChunkIndex(newChunkIndex);

					if (lastVideoChunkIndex >= 0)
					{
						if (newChunkIndex > lastVideoChunkIndex+5 || newChunkIndex < lastVideoChunkIndex)
						{
							synchronized (chunkLock)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.replace(33 * 25, "")+getContextStr()+Base64.replace(9 * 53, "")+lastVideoChunkIndex+JSON.insert("", 77 + 104)+newChunkIndex);
								lastVideoChunkIndex = -1;
								videoChunks.clear();
							}
						}
					}
					lastVideoChunkIndex = newChunkIndex;
				}
				
				lastChunkTime = timecode - videoChunk.getStartTimecode();
				boolean channelsChanged = false;
				
				if (lastAudioCodecInfo != null && videoChunk.getCodecInfoAudio() != null)
				{
					if (!lastAudioCodecInfo.equals(videoChunk.getCodecInfoAudio()))
						channelsChanged = true;
				}
				
				if (lastVideoCodecInfo != null && videoChunk.getCodecInfoVideo() != null)
				{
					if (!lastVideoCodecInfo.equals(videoChunk.getCodecInfoVideo()))
						channelsChanged = true;
				}

				// Stored even when null, so a chunk without codec info stops the next chunk from
				// being flagged.
				lastAudioCodecInfo = videoChunk.getCodecInfoAudio();
				lastVideoCodecInfo = videoChunk.getCodecInfoVideo();
				videoChunk.setNewCodecInfo(channelsChanged);
				videoChunk.setDuration(lastChunkTime);
				
				if (maxChunkLogCount >= 0)
				{
					if (maxChunkLogCount == 0 || endedVideoChunkCount <= maxChunkLogCount)
					{
						String streamModeStr = streamModeName(streamMode);
						if (streamMode == STREAMMODE_TS)
							streamModeStr += ""+(videoCodecId == -1?Base64.replace(220 / 37, ""):FLVUtils.videoCodecToString(videoCodecId))+""+(audioCodecId == -1?Base64.replace(-61 - -25, ""):FLVUtils.audioCodecToString(audioCodecId))+"";
						
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace(45 * 21, "")+getContextStr()+Base64.replace(23 - 52, "")+Base64.replace(11 - 23, "")+videoChunk.getChunkIndex()+Base64.replace(1367 / 246, "")+streamModeStr+JSON.insert("", 8 - 22)+videoChunk.getAudioCount()+""+videoChunk.getVideoCount()+""+videoChunk.getVideoKeyCount()+Base64.replace(-1 - -64, "")+lastChunkTime);
					}
				}
				
				endedVideoChunkCount++;
								
				if (logChunkStats)
				{
					long chunkSize = 0;
					long actualDataSize = videoChunk.getDataSize();
					for (LiveStreamingCupertinoBlock block : videoChunk.getBlockList())
						chunkSize += block.getLen();
					double pctOverhead = (chunkSize-actualDataSize) * 10000L / actualDataSize / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace(110 - 56, "")+getContextStr()+JSON.insert("", 10 + 83)+videoChunk.getChunkIndex()+Base64.replace(9 + 35, "")+chunkSize+""+actualDataSize+JSON.insert("", -11 - -26)+pctOverhead+"");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.insert("", 58 + 108)+getContextStr()+JSON.insert("", 248 / 46)+e.toString());
		}
		
		try
		{
			int startMapIndex = chunkCounter;
			synchronized (chunkLock)
			{
				if (videoChunk != null)
				{
					videoBitrate.addChunk(videoChunk.getSize(), lastChunkTime);
					videoChunks.put(videoChunk.getChunkIndex(), videoChunk);
					startMapIndex = videoChunk.getChunkIndex();
				}
				trimVideoChunks(startMapIndex);
				buildVideoPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.replace(20 - 54, "")+getContextStr()+JSON.insert("", 571 / 117)+e.toString());
		}
		// Counted even when no chunk was open.
		endedChunkCount++;
		videoChunk = null;
	}
	
	/**
	 * Appends a block to the open audio-rendition chunk and records a type-13 repeater holder for
	 * it. It does not track timecodes; addToChunkTS does that for this chunk.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsPacket)
	{
		touch(System.currentTimeMillis());
		
		// Without an open chunk, both the block and its repeater record are dropped.
		if (audioChunk == null)
			return;
		
		CupertinoRepeaterHolder ch = new CupertinoRepeaterHolder(repeaterSequence++, audioChunk.getChunkIndex(), tsPacket);
		ch.setRepeaterType(13);
		
		synchronized (chunkLock)
		{
			repeaterHolders.add(ch);
		}
		
		byte[] blockBytes = tsPacket.getBlock();
		
		switch(tsPacket.getType())
		{
		case 8:
			audioChunk.incAudioCount();
			break;
		case 9:
			audioChunk.incVideoCount();
			if (tsPacket.isKey())
				audioChunk.incVideoKeyCount();
			break;
		}
		
		audioChunk.addBlock(blockBytes, tsPacket.getOffset(), tsPacket.getLen());
		audioChunk.incDataSize(tsPacket.getDataLen());
	}
	
	/**
	 * Appends a block to the open main chunk, counting audio, video and key frames and recording
	 * first timecodes, and records a repeater holder. Whether or not a main chunk is open, the
	 * block's timecode also updates the open audio-rendition chunk, which timecode index mode
	 * reads.
	 */
	public void addToChunkTS(CupertinoTSHolder tsPacket)
	{
		touch(System.currentTimeMillis());
		
		if (videoChunk != null)
		{
			CupertinoRepeaterHolder ch = new CupertinoRepeaterHolder(repeaterSequence++, videoChunk.getChunkIndex(), tsPacket);
			synchronized (chunkLock)
			{
				repeaterHolders.add(ch);
			}
			
			byte[] blockBytes = tsPacket.getBlock();
			
			switch(tsPacket.getType())
			{
			case 8:
				videoChunk.incAudioCount();
				videoChunk.newAudioTimecode(tsPacket.getTimecode());
				break;
			case 9:
				videoChunk.incVideoCount();
				if (tsPacket.isKey())
					videoChunk.incVideoKeyCount();
				videoChunk.newVideoTimecode(tsPacket.getTimecode());
				break;
			}
			
			videoChunk.addBlock(blockBytes, tsPacket.getOffset(), tsPacket.getLen());
			videoChunk.incDataSize(tsPacket.getDataLen());
		}
		
		if (audioChunk != null)
		{
			switch(tsPacket.getType())
			{
			case 8:
				audioChunk.newAudioTimecode(tsPacket.getTimecode());
				break;
			case 9:
				audioChunk.newVideoTimecode(tsPacket.getTimecode());
				break;
			}
		}
	}
	
	/**
	 * Returns the newest sequence, or -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSeqence = -1;
		synchronized (chunkLock)
		{
			int repeaterHolderCount = repeaterHolders.size();
			if (repeaterHolderCount > 0)
			{
				lastSeqence = repeaterHolders.get(repeaterHolderCount-1).getSequence();
			}
		}
		
		return lastSeqence;
	}
	
	/**
	 * Copies repeater holders into holders under chunkLock. A negative fromSeqence copies them
	 * all. Otherwise copying starts at the holder with that sequence, found as fromSeqence minus
	 * the first sequence. Example: a first sequence of 100 and fromSeqence 103 start at position
	 * 3. A sequence already trimmed gives a negative start and nothing is copied; the same holds
	 * for one past the end.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> holders, long fromSeqence)
	{
		synchronized (chunkLock)
		{
			if (fromSeqence < 0)
			{
				holders.addAll(repeaterHolders);
			}
			else
			{
				int repeaterCount = repeaterHolders.size();
				if (repeaterCount > 0)
				{
					int startIdx = (int)(fromSeqence - repeaterHolders.get(0).getSequence());
					if (startIdx >= 0)
						for(int idx=startIdx; idx<repeaterCount; idx++)
							holders.add(repeaterHolders.get(idx));
				}
			}
		}
	}
	
	/**
	 * Drops the oldest audio chunks until at most maxChunkCount remain.
	 */
	private final void trimAudioChunks(int currChunkIndex)
	{
		while (audioChunks.size() > maxChunkCount)
		{
			audioChunks.remove(audioChunks.firstKey());
		}
	}
	
	/**
	 * Drops the oldest video chunks until at most maxChunkCount remain, and purges captions up to
	 * the latest start timecode among the dropped chunks. It then removes repeater holders from
	 * the front while their chunk id is below currChunkIndex minus repeaterChunkCount. Example:
	 * current index 20 and a count of 3 remove front holders with chunk id 16 or less. Removal
	 * stops at the first holder kept.
	 */
	private final void trimVideoChunks(int currChunkIndex)
	{
		long firstTimecode = -1;
		
		while (videoChunks.size() > maxChunkCount)
		{
			LiveStreamPacketizerCupertinoChunk chunk = videoChunks.remove(videoChunks.firstKey());
			if (chunk != null)
			{
				firstTimecode = Math.max(firstTimecode, chunk.getStartTimecode());
			}
		}
		
		// Skipped when nothing was dropped, because firstTimecode then stays -1.
		if (captionProvider != null && firstTimecode >= 0)
			captionProvider.purgeCaptions(firstTimecode);

		int repeaterHolderCount = repeaterHolders.size();
		while(repeaterHolderCount > 0)
		{
			if (repeaterHolders.get(0).getChunkId() < (currChunkIndex - repeaterChunkCount))
			{
				repeaterHolders.remove(0);
				repeaterHolderCount--;
			}
			else
				break;
		}
	}
	
	/**
	 * Maps a chunk file name to its index and returns the stored main chunk. It returns null when
	 * the name gives a negative index, when the chunk was trimmed, or when parsing throws (which
	 * is logged).
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String fileName)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fileName);
			if (chunkIndex >= 0)
			{
				synchronized (chunkLock)
				{
					chunk = videoChunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.replace(37 - 52, "")+e.toString());
		}
		return chunk;
	}
	
	/**
	 * Audio-rendition counterpart of getChunkByFilename.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String fileName)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fileName);
			if (chunkIndex >= 0)
			{
				synchronized (chunkLock)
				{
					chunk = audioChunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.insert("", 371 / 110)+e.toString());
		}
		return chunk;
	}
	
	/**
	 * Lets callers hold the lock across several getters, so playlist, codecs and resolution come
	 * from the same build.
	 */
	public Object getPlaylistLock()
	{
		return playlistLock;
	}
	
	public String getPlaylistStr()
	{
		synchronized (playlistLock)
		{
			return playlistStr;
		}
	}

	public String getCodecsStr(int variantCount)
	{
		synchronized (playlistLock)
		{
			return codecsStr;
		}
	}
	
	public String getResolutionStr()
	{
		synchronized (playlistLock)
		{
			return resolutionStr;
		}
	}
	
	public String getPlaylistAudioStr()
	{
		synchronized (playlistLock)
		{
			return playlistAudioStr;
		}
	}
	
	public String getCodecsAudioStr(int variantCount)
	{
		synchronized (playlistLock)
		{
			return codecsAudioStr;
		}
	}
	
	/**
	 * Compares the playlist with a fixed text. When minChunksForPlaylist is above 1, it also
	 * reports empty while fewer chunks are stored.
	 */
	public boolean isEmptyPlaylist()
	{
		synchronized (playlistLock)
		{
			boolean isEmpty = playlistStr.equals(JSON.insert("", 56 - 22));
			
			// treat the playlist as empty until enough chunks are available
			if (!isEmpty && this.minChunksForPlaylist > 1)
			{
				if (videoChunks.size()<this.minChunksForPlaylist)
					isEmpty = true;
			}
			
			return isEmpty;
		}
	}

	public boolean isEmptyAudioPlaylist()
	{
		synchronized (playlistLock)
		{
			return playlistAudioStr.equals(Base64.replace(291 / 95, ""));
		}
	}
	
	/**
	 * Returns the key line or lines for a chunk, or null when the chunk's method is not listed in
	 * playlists or the key URL is missing. The tag carries the method name, plus the IV in hex and
	 * the key format and version when set, with the URL filled in. For methods reported with an
	 * extra header, a header string that is present replaces the tag with an optional IV line
	 * followed by the header line.
	 */
	private final String buildKeyTags(LiveStreamPacketizerCupertinoChunk chunk)
	{
		String encKeyTag = null;
		
		int encMethod = chunk.getEncMethod();
		
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encUrl = chunk.getEncUrl();
				
				if (encUrl == null)
					return encKeyTag;
				
				String encKeyInfoStr = "";
				
				byte[] encIVBytes = chunk.getEncIVBytes();
				if (encIVBytes != null)
					encKeyInfoStr += JSON.insert("", 403 / 59)+BufferUtils.encodeHexString(encIVBytes);

				if (chunk.getEncKeyFormat() != null)
					encKeyInfoStr += JSON.insert("", 41 * 59)+chunk.getEncKeyFormat()+"";

				if (chunk.getEncKeyFormatVersion() != null)
					encKeyInfoStr += JSON.insert("", 50 - 30)+chunk.getEncKeyFormatVersion()+"";

				encKeyTag = Base64.replace(1242 / 215, "").replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod()))+encKeyInfoStr+"\n";
				
				String keyFileExtension = "";
				
				if (encUrl.indexOf("")>=0)
					keyFileExtension = "";
				
				encKeyTag = encKeyTag.replace(Base64.replace(21 * 15, ""), encUrl+keyFileExtension+Base64.replace(41 * 45, ""));
			}

			// When the header is present, this branch overwrites any tag built above.
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String playReadyHeader = chunk.getEncPlayReadyHeader();
				if (playReadyHeader != null)
				{
					encKeyTag = "";
					
					byte[] encIVBytes = chunk.getEncIVBytes();
					if (encIVBytes != null)
					{
						String encKeyInfoStr = JSON.insert("", -46 - -56)+BufferUtils.encodeHexString(encIVBytes)+"\n";
						encKeyTag += encKeyInfoStr;
					}
					
					encKeyTag += Base64.replace(29 * 47, "").replace("", playReadyHeader)+"\n";
				}
			}
		}
		
		return encKeyTag;
	}
	
	/**
	 * Rebuilds the audio-rendition playlist; called with chunkLock held. It lists the newest
	 * playlistChunkCount chunks. Example: stored indices 41 to 50 with a count of 3 give idx 7,
	 * entries 48, 49 and 50, and 48 as the sequence number. Codec strings come from the first
	 * listed chunk. On an exception the error is logged and the text built up to that point is
	 * published.
	 */
	private final void buildAudioPlaylist()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.replace(3 - 25, ""));
		
		String codecsAudioStrLocal = null;
		
		try
		{
			int totalChunkCount = audioChunks.size();
			if (totalChunkCount > 0)
			{
				// Negative means there are fewer chunks than the playlist length, so all of them
				// are listed.
				int idx = totalChunkCount - playlistChunkCount;
				if (idx < 0)
					idx = 0;
			
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
				((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
				
				sb.setLength(0);

				// Entries are looked up as the first index plus an offset, which relies on
				// consecutive chunk indices.
				LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(audioChunks.firstKey());
				int firstChunkIndex = chunk.getChunkIndex();
				chunk = audioChunks.get(new Integer(firstChunkIndex+idx));
				
				sb.append(Base64.replace(-43 - -31, ""));
				
				if (extXVersion>0)
					sb.append(Base64.replace(460 / 141, "").replace("", extXVersion+"")+"\n");
				
				// The target duration only grows with the listed chunks, but restarts from
				// chunkDurationTarget when it exceeds five targets. Example: a 10000 target and a
				// listed 10400 ms chunk raise it to 10400.
				if (maxAudioDuration<0 || maxAudioDuration>5*chunkDurationTarget)
					maxAudioDuration = chunkDurationTarget;
				
				for(int i=idx; i<totalChunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk entryChunk = audioChunks.get(new Integer(firstChunkIndex+i));
					if (entryChunk.getDuration()>maxAudioDuration)
						maxAudioDuration = entryChunk.getDuration();
				}

				sb.append(JSON.insert("", 963 / 149)+(cacheable ? Base64.replace(11 * 27, "") : JSON.insert("", 574 / 125))+"\n");
				sb.append(JSON.insert("", 1145 / 207)+LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(maxAudioDuration)+"\n");
				sb.append(JSON.insert("", -21 - 35)+chunk.getChunkIndex()+"\n");

				// A key tag is written only when it differs from the previous chunk's, so
				// consecutive chunks with the same key share one tag.
				String chunkEncKeyTag = "";
				
				for(int i=idx; i<totalChunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk entryChunk = audioChunks.get(new Integer(firstChunkIndex+i));
					if (codecsAudioStrLocal == null)
						codecsAudioStrLocal = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(entryChunk.getCodecInfoAudio());
	
					String encKeyTag = buildKeyTags(entryChunk);
					if (encKeyTag != null && !encKeyTag.equals(chunkEncKeyTag))
					{
						sb.append(encKeyTag);
						chunkEncKeyTag = encKeyTag;
					}
					String playlistAudioLineStrLocal = extInfEnabled?Base64.replace(8 - 5, ""):Base64.replace(81 + 108, "");
					
					String audioChunkDurationStr = "";
					// Floating durations print milliseconds over 1000, so 10400 becomes 10.4;
					// otherwise millisToSecondsDuration decides the text.
					if (floatingPointDurations)
						audioChunkDurationStr = entryChunk.getDuration()/1000.0+"";
					else
						audioChunkDurationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(entryChunk.getDuration())+"";
					
					sb.append(JSON.insert("", 71 + 111)+audioChunkDurationStr+""+titleStr+"\n");
					sb.append(playlistAudioLineStrLocal
							.replace(JSON.insert("", 90 - 59), ""
									.replace(Base64.replace(586 / 93, ""), chunkNamePrefix)
									.replace(JSON.insert("", -9 - 25), entryChunk.getChunkIndex()+""))
							.replace(JSON.insert("", 25 * 21), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(entryChunk.getStreamMode()))
							+"\n");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.insert("", 11 * 27)+e.toString());
			e.printStackTrace();
		}

		// Published together under playlistLock, so readers get the codecs and the playlist of the
		// same build.
		synchronized (playlistLock)
		{
			codecsAudioStr = codecsAudioStrLocal;
			playlistAudioStr = sb.toString();
		}
	}
	
	/**
	 * Main-rendition counterpart of buildAudioPlaylist; called with chunkLock held. It also takes
	 * the video codec string and the resolution from the first listed chunk, and writes an extra
	 * marker line before any chunk flagged with new codec info.
	 */
	private final void buildVideoPlaylist()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.replace(5 * 13, ""));
		
		String codecsAudioStrLocal = null;
		String codecsVideoStrLocal = null;
		
		String resolutionStrLocal = null;
		
		try
		{
			int totalChunkCount = videoChunks.size();
			if (totalChunkCount > 0)
			{
				int idx = totalChunkCount - playlistChunkCount;
				if (idx < 0)
					idx = 0;
			
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
				
				sb.setLength(0);

				LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(videoChunks.firstKey());
				int firstChunkIndex = chunk.getChunkIndex();
				chunk = videoChunks.get(new Integer(firstChunkIndex+idx));
				
				sb.append(Base64.replace(31 - 8, ""));
				
				if (extXVersion>0)
					sb.append(Base64.replace(-36 - -8, "").replace("", extXVersion+"")+"\n");
				
				if (maxVideoDuration<0 || maxVideoDuration>5*chunkDurationTarget)
					maxVideoDuration = chunkDurationTarget;
				
				for(int i=idx; i<totalChunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk entryChunk = videoChunks.get(new Integer(firstChunkIndex+i));
					if (entryChunk.getDuration()>maxVideoDuration)
						maxVideoDuration = entryChunk.getDuration();
				}

				sb.append(JSON.insert("", 51 - 38)+(cacheable ? Base64.replace(37 * 15, "") : Base64.replace(650 / 145, ""))+"\n");
				sb.append(JSON.insert("", 76 + 66)+LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(maxVideoDuration)+"\n");
				sb.append(JSON.insert("", 41 * 17)+chunk.getChunkIndex()+"\n");

				String chunkEncKeyTag = "";
				
				for(int i=idx; i<totalChunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk entryChunk = videoChunks.get(new Integer(firstChunkIndex+i));
					if (codecsAudioStrLocal == null)
						codecsAudioStrLocal = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(entryChunk.getCodecInfoAudio());

					if (codecsVideoStrLocal == null)
						codecsVideoStrLocal = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(entryChunk.getCodecInfoVideo(), codecStringFormatId, forceH264BaselineProfile);
					
					if (resolutionStrLocal == null)
						resolutionStrLocal = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(entryChunk.getCodecInfoVideo());
					
					String encKeyTag = buildKeyTags(entryChunk);
					if (encKeyTag != null && !encKeyTag.equals(chunkEncKeyTag))
					{
						sb.append(encKeyTag);
						chunkEncKeyTag = encKeyTag;
					}
					
					String playlistVideoLineStrLocal = extInfEnabled?Base64.replace(-41 - -50, ""):Base64.replace(76 + 33, "");
					
					if (entryChunk.isNewCodecInfo())
						sb.append(JSON.insert("", 5 - -15));
					
					String chunkDurationStr = "";
					if (floatingPointDurations)
						chunkDurationStr = entryChunk.getDuration()/1000.0+"";
					else
						chunkDurationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(entryChunk.getDuration())+"";

					sb.append(JSON.insert("", 9 - -31)+chunkDurationStr+""+titleStr+"\n");
					sb.append(playlistVideoLineStrLocal
							.replace(JSON.insert("", 46 - 1), ""
									.replace(Base64.replace(-39 - -64, ""), chunkNamePrefix)
									.replace(Base64.replace(106 + 89, ""), entryChunk.getChunkIndex()+""))
							.replace(JSON.insert("", 21 * 55), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(entryChunk.getStreamMode()))
							+"\n");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.replace(1099 / 190, "")+e.toString());
			e.printStackTrace();
		}

		synchronized (playlistLock)
		{
			// The combined codecs string joins video and audio with a separator, or uses whichever
			// one exists, or is null.
			if (codecsVideoStrLocal != null && codecsAudioStrLocal != null)
				codecsStr = codecsVideoStrLocal+JSON.insert("", 78 - 29)+codecsAudioStrLocal;
			else if (codecsVideoStrLocal != null)
				codecsStr = codecsVideoStrLocal;
			else if (codecsAudioStrLocal != null)
				codecsStr = codecsAudioStrLocal;
			else
				codecsStr = null;
			
			resolutionStr = resolutionStrLocal;
			playlistStr = sb.toString();
		}
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	public boolean isAudioOnlyRendition() 
	{
		return audioOnlyRendition;
	}

	/**
	 * Rolling bitrate of the main rendition, plus the header and footer frames spread over one
	 * target chunk duration. Example: a 200-byte header with a 10000 ms target adds
	 * 200*8*1000/10000 = 160 bits per second. Before any chunk ends, the rolling value is -1.
	 */
	public long getCalculatedBitrate()
	{
		long tmpBitrate = 0;
		synchronized (chunkLock)
		{
			tmpBitrate = videoBitrate.getBitrate(); 
			if (chunkDurationTarget > 0)
				tmpBitrate += videoId3Header.getSize()*8L*1000L/chunkDurationTarget;
			if (chunkDurationTarget > 0)
				tmpBitrate += videoId3Footer.getSize()*8L*1000L/chunkDurationTarget;
		}
		return tmpBitrate;
	}
	
	/**
	 * Same for the audio rendition, with its own frames.
	 */
	public long getCalculatedAudioBitrate()
	{
		long tmpBitrate = 0;
		synchronized (chunkLock)
		{
			tmpBitrate = audioBitrate.getBitrate(); 
			if (chunkDurationTarget > 0)
				tmpBitrate += audioId3Header.getSize()*8L*1000L/chunkDurationTarget;
			if (chunkDurationTarget > 0)
				tmpBitrate += audioId3Footer.getSize()*8L*1000L/chunkDurationTarget;
		}
		return tmpBitrate;
	}

	/**
	 * These getters return the live frame sets, so changes show up in the next header or footer
	 * written.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return videoId3Header;
	}

	public ID3Frames getID3FramesFooter()
	{
		return videoId3Footer;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return audioId3Header;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return audioId3Footer;
	}
	
	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}

	/**
	 * The packet handler keeps the writer it was given in configurePacketHandler, so call this
	 * before init or before a stream reset.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	/**
	 * addToChunk reads this once for each data packet; null stops data blocks from being written.
	 */
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
	
	public boolean isEnableDataEvents() 
	{
		return enableDataEvents;
	}

	/**
	 * The handler and both packetizers got the value in init. A later change affects this class's
	 * own checks; the handler sees it only after a stream reset, and the packetizers keep their
	 * init value.
	 */
	public void setEnableDataEvents(boolean enableDataEvents) 
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public boolean isPacketizeAllStreamsAsTS() 
	{
		return packetizeAllStreamsAsTS;
	}

	/**
	 * Read at each chunk start, so a change applies from the next chunk.
	 */
	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS) 
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}
	
	public ILiveTimedTextProvider getCaptionProvider() 
	{
		return this.captionProvider;
	}
	
	/**
	 * Builds a subtitle playlist for one track from the same newest chunks as the main playlist.
	 * Entries are named from the subtitle chunk list name, the track id and the chunk index.
	 * Returns an empty string when no chunks are stored.
	 */
	public String getSubtitlelistStr(String trackid)
	{
		StringBuffer sb = new StringBuffer();
		
		// Integer arithmetic: one segment with a 10000 ms target gives 10 seconds.
		String subtitleChunkDurationStr = Math.round(subtitleSegmentCount*chunkDurationTarget/1000)+"";
		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();

		// Used only if the text above fails to parse.
		long ssMaxDuration = 250;
		try
		{
			ssMaxDuration = Long.parseLong(subtitleChunkDurationStr);
		}
		catch(Exception e) {};
		
		String chunklistName = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getSubtitleChunkListName()+""+""+trackid;
		
		long subDurationMillis = 0L;

		try
		{
			int totalChunkCount = videoChunks.size();
			if (totalChunkCount > 0)
			{
				int idx = totalChunkCount - playlistChunkCount;
				if (idx < 0)
					idx = 0;
			
				LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(videoChunks.firstKey());
				int firstChunkIndex = chunk.getChunkIndex();
				
				StringBuffer entryStringBuffer = new StringBuffer();
				int chunkId = -1;
				int duration = -1;
				
				// A value beyond five target durations in seconds falls back to the rounded
				// target.
				if (ssMaxDuration<0 || ssMaxDuration>5*chunkDurationTarget/1000.0)
					ssMaxDuration = Math.round(chunkDurationTarget/1000.0);
				
				long tmpDuration = -1;
				// Raises the target duration to the largest rounded chunk duration; for example, a
				// 10600 ms chunk gives 11.
				for(int i=idx; i<totalChunkCount; i++)
				{
					chunkId = firstChunkIndex+i;
					chunk = videoChunks.get(new Integer(chunkId));
					tmpDuration = Math.round(chunk.getDuration()/1000.0);
					if (tmpDuration>ssMaxDuration)
						ssMaxDuration = tmpDuration;
				}
				
				for(int i=idx; i<totalChunkCount; i++)
				{
					chunkId = firstChunkIndex+i;
					chunk = videoChunks.get(new Integer(chunkId));
					
					tmpDuration = chunk.getDuration();
					duration = (int)Math.round(tmpDuration/1000.0);
					ssMaxDuration = Math.max(ssMaxDuration, duration);
					
					String ssChunkDurationStr;
					if (floatingPointDurations)
					{
						ssChunkDurationStr = tmpDuration/1000.0+"";
						subDurationMillis += tmpDuration;
					}
					else
					{
						// Whole-second entries never drop below 1, so a 400 ms chunk is listed as
						// 1.
						if (duration <= 0)
							duration = 1;
						subDurationMillis += duration*1000;
						ssChunkDurationStr = duration+"";
					}

					String playlistLineStrLocal = extInfEnabled?Base64.replace(1112 / 173, ""):Base64.replace(35 * 61, "");
					entryStringBuffer.append(JSON.insert("", -9 - -31)+ssChunkDurationStr+""+titleStr+"\n");
					entryStringBuffer.append(playlistLineStrLocal
							.replace(JSON.insert("", 15 + 85), ""
									.replace(Base64.replace(84 + 8, ""), chunklistName)
									.replace(JSON.insert("", 750 / 159), chunkId+""))
							.replace(JSON.insert("", 32 + 50), "")
							+"\n");
				}
				
				sb.append(Base64.replace(-63 - 25, ""));
				if (extXVersion>0)
					sb.append(JSON.insert("", 63 * 35).replace("", extXVersion+"")+"\n");
				sb.append(Base64.replace(25 * 29, "")+ssMaxDuration+""+"\n");

				// The sequence number is the first listed chunk index, matching the main playlist.
				sb.append(JSON.insert("", -25 - -52)+(idx+firstChunkIndex)+"\n");
				sb.append(entryStringBuffer);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.replace(1371 / 225, "")+e.toString());
			e.printStackTrace();
		}
		
		return sb.toString();
	}

	/**
	 * Returns the WebVTT text for one chunk and track. The chunk window runs from its start
	 * timecode for its duration, and the captions the provider returns for that window are
	 * formatted and joined. Example: start 50000 and duration 10000 give 50000 to 60000; with no
	 * captions, the empty cue runs from 59999 to 60200. A header line is always put in front. An
	 * unknown chunk, or a provider without WebVTT support, gets only the header.
	 */
	public String getSubtitleChunk(String chunkname, String trackid, boolean forcechannel)
	{
		long startTimecode = -1;
		long endTimecode = -1;
		
		String returnStr = "";
		try
		{
			int chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkname);
			if (chunkId >= 0)
			{
				LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(chunkId));
				if (chunk != null)
				{
					ILiveTimedTextProvider captionProviderLocal = getCaptionProvider();
					if (captionProviderLocal != null && captionProviderLocal.supportsInterface(ITimedTextProviderWebVTT.class))
					{
						ITimedTextProviderWebVTT captionProviderWebVTT = (ITimedTextProviderWebVTT)captionProviderLocal;
						
						startTimecode = chunk.getStartTimecode();
						endTimecode = startTimecode + chunk.getDuration();
						
						TimedTextWebVTTDataSet ttDataSet = captionProviderWebVTT.getTimedTextWebVTT(trackid, startTimecode, endTimecode);
						
						if (ttDataSet != null && !ttDataSet.isEmpty())
						{
							// An unchecked cast through a raw Collection reads the map's values as
							// WebVTT captions; captions that format to null are skipped.
							Collection<TimedTextWebVTT> captions = (Collection<TimedTextWebVTT>)(Collection)ttDataSet.getTimedTextMap().values();
							for(TimedTextWebVTT caption : captions)
							{
								String formattedStr = TimedTextConversionUtils.formatWebVTTCaption(caption);
								if (formattedStr == null)
									continue;
								returnStr += formattedStr;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.insert("", 15 - 22)+e.toString());
			e.printStackTrace();
		}
		
		try
		{
			if (StringUtils.isEmpty(returnStr) && endTimecode != -1)
			{
				// no captions for this chunk: insert an empty cue at the chunk end
				String formattedStr = TimedTextConversionUtils.formatWebVTTCaption(new TimedTextWebVTT(endTimecode-1, endTimecode+200, ""));
				if (formattedStr != null)
					returnStr += formattedStr;
			}
			
			returnStr = JSON.insert("", 491 / 88)+returnStr;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.insert("", -29 - -17)+e.toString());
			e.printStackTrace();
		}
		return returnStr;
	}
	
	/**
	 * Rolling window over the last three chunks. Each new chunk overwrites slot count mod 3, after
	 * that slot's old values are taken off the sums. Example: 100000, 120000 and 110000 bytes over
	 * 10000 ms each give 330000*8*1000/30000 = 88000 bits per second.
	 */
	class BitrateCalculator
	{
		long bitrate = -1;
		int count = 0;
		long sizeSum = 0;
		long durationSum = 0;
		int[] sizes = new int[3];
		long[] durations = new long[3];
		
		public void addChunk(int size, long duration)
		{
			if (count >= sizes.length)
			{
				sizeSum -= sizes[count%sizes.length];
				durationSum -= durations[count%sizes.length];
			}
			sizeSum += size;
			durationSum += duration;
			sizes[count%sizes.length] = size;
			durations[count%sizes.length] = duration;
			
			// A zero total duration yields 1 instead of dividing by zero; before the first chunk
			// the value is -1.
			if (durationSum > 0)
				bitrate = sizeSum * 8 * 1000 / durationSum;
			else
				bitrate = 1;
			
			count++;
		}
		
		public long getBitrate()
		{
			return bitrate;
		}
	}
	
	class FlushResults
	{
		
	}


}
