/*
 * Holds one stream's DVR recording and does its reading and writing. It maps incoming packet
 * timecodes onto a continuous DVR timeline, turns audio, video and data packet groups into chunk
 * artifacts on a file system, and builds manifest entries that it hands to the stream manager.
 * init() must run first: it merges properties, lets the subclass set up storage and purge control,
 * and builds the chunk cache, converter, chunker, manifest and time mapper in that order. Reads
 * try a memory cache, the subclass store, an optional media cache and then repeater origins.
 * Recording flags, the time mapper and the manifest are guarded by the instance lock, and the
 * listener list by its own lock.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Subclasses supply storage setup, purge control, manifest creation, reading from the store and
 * removal of artifacts. createChunkArtifact uses fileSystem and many methods use manifest, so
 * initializeStorageSystem and createManifest are expected to set these two fields.
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrStreamStoreBase> logClass = DvrStreamStoreBase.class;

	/**
	 * These three logging switches start off and are only turned on through properties in
	 * initProperties.
	 */
	private boolean logStateChanges = false;
	private boolean logRetrievals = false;
	private boolean logFailedRetrievals = false;

	protected IDvrPacketConverter packetConverter;

	/**
	 * The time mapper stays null until the end of init(), which is why resetTimeMap checks for
	 * null before using it.
	 */
	private DvrTimeMapper timeMapper;

	/**
	 * Tolerance in milliseconds used twice in storeChunks: for the gap between the first audio and
	 * first video timecodes, and for how far the audio duration may exceed the video duration.
	 */
	protected int allowableAVPacketDelta = 2000;
	/**
	 * Upper bound in milliseconds for any single audio or video chunk duration (120000 ms is two
	 * minutes); longer chunks are rejected.
	 */
	protected int allowableMaximumChunkDuration = 120000;
	protected boolean logInvalidChunkDetails = false;
	/**
	 * maxInvalidChunksLogged and maxValidChunksLogged cap the detailed chunk dumps; a maximum of 0
	 * means no cap, and the counters never reset within this class.
	 */
	protected int maxInvalidChunksLogged = 10;
	protected int numInvalidChunksLogged = 0;
	protected boolean logValidChunkDetails = false;
	protected int maxValidChunksLogged = 10;
	protected int numValidChunksLogged = 0;
	/**
	 * packetDeltaToTriggerTimeReset is a deviation in milliseconds from the expected packet time
	 * that forces a new time mapping; the mapping is only reported to the manager when the
	 * deviation also exceeds packetDeltaToNotify.
	 */
	protected int packetDeltaToTriggerTimeReset = 200;
	protected int packetDeltaToNotify = 200;
	/**
	 * 108000 seconds is 30 hours. Here the value is only read from properties;
	 * stopIfMaximumRecordingReached is the hook that can act on it.
	 */
	protected long maxRecordingLengthSeconds = 108000L;

	/**
	 * Optional hook that can replace the chosen UTC time in determineUtcTimes; it is only created
	 * when a delegate class name is configured.
	 */
	protected IDvrChunkUtcDelegate utcDelegate = null;

	/**
	 * Values put here before init() take priority over the manager's properties, because
	 * initProperties merges the manager's values first and then the earlier values on top.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamName;
	protected IDvrManifest manifest;

	/**
	 * Length in seconds of the time span that shares one chunk directory; the chunker receives it
	 * in init().
	 */
	protected int chunkGroupingSeconds = 600;
	/**
	 * Initial cache class name; initProperties overwrites it from properties before
	 * initChunkCaching runs.
	 */
	protected String chunkMemoryCacheClass = Base64.replace(1246 / 199, "");
	protected String purgeControlClass = JSON.insert("", 105 - 24);
	protected IDvrPurgeController purgeController;

	protected DvrArtifactChunker chunker;
	protected IDvrFileSystem fileSystem;

	protected IDvrManifestPersister manifestWriter;
	protected String manifestPersisterClass;

	/**
	 * Recording state flags. They are changed by the start, pause, resume and stop methods and are
	 * reported together through notifyStateChange.
	 */
	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false;
	protected boolean isLive = false;
	protected boolean isManifestLoaded = false;

	protected String contextString = "";

	/**
	 * Guarded by its own monitor rather than the store lock, so listeners can be added or removed
	 * while a chunk write holds the store lock.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();
	/**
	 * Packet timecode at which the next video or audio chunk is expected to start. The value -1
	 * means no chunk has been stored yet, and it forces a time-map reset on the first chunk.
	 */
	protected long vNextExpectedPacketTime = -1;
	protected long aNextExpectedPacketTime = -1;

	protected IDvrChunkMemoryCache chunkCache;
	protected IDvrStreamManager dvrManager;
	protected String repeaterChunkOriginUrl;

	/**
	 * Warn-once flags. Once a repeater or media-cache lookup has logged a failure, later failures
	 * stay silent for the life of the store.
	 */
	private boolean repeaterWarned = false;
	private boolean mediaCacheWarned = false;

	/**
	 * useHolderTimecode lets audio act as the UTC reference when audio is present; useAmfUtcTime
	 * takes UTC from the first packet instead of from the holder.
	 */
	private boolean useHolderTimecode = true;
	private boolean useAmfUtcTime = false;

	private boolean mediaCacheEnabled = false;
	private String mediaCacheKey = Base64.replace(337 / 53, "");

	/**
	 * Per-format names. initProperties adds an 8-character random suffix to each one when its
	 * format is enabled.
	 */
	String cupertinoMediaName = Base64.replace(23 * 51, "");
	String smoothRandomString = "";
	String sanJoseRandomString = "";

	protected int dvrWindowSeconds = 0;

	// Constructor
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		// Only stores the collaborators; nothing is usable until init() is called.
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}

	// Lifecycle
	@Override
	public void init()
	{
		// The order matters: the context string is set before anything logs, properties are read
		// before storage, cache and chunker use them, and the manifest must exist before the time
		// mapper is seeded from it.
		synchronized (this)
		{
			this.contextString = dvrManager.getContextStr() + "" + streamName;
			logStateChange(JSON.insert("", 31 + 115));
			initProperties();
			initializeStorageSystem();
			
			initChunkCaching();
			initPacketConverter();
			initPurgeController();
			// The chunker receives chunkGroupingSeconds as just read from properties; changing the
			// field later does not affect this chunker.
			chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);
			createManifest();
			// Seeding the mapper with the latest DVR time already in the manifest makes a reloaded
			// recording continue after its stored content instead of restarting at 0.
			long lastDvrTime = getNextDvrTimeFromManifest();
			timeMapper = new DvrTimeMapper(lastDvrTime);
		}
	}
	
	// Storage System
	protected abstract void initializeStorageSystem();

	// Purge Control
	protected abstract void initPurgeController();

	// Compressed Chunks to DVR Chunk 
	protected void initPacketConverter()
	{
		// Default converter from packet holders to DVR chunks; subclasses may override this to
		// plug in another converter.
		packetConverter = new DvrPacketConverter();
	}

	protected void initChunkCaching()
	{
		// The factory receives the class name that initProperties has already taken from
		// properties (an empty string when none is set).
		chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}

	protected void initProperties() 
	{
		// The application context is fetched first because the repeater origin URL below comes
		// from it.
		DvrApplicationContext applicationContext = getDvrApplicationContext();

		// Layering: the manager's properties are the base and values already set on this store
		// override them. For example, manager X=1 and store X=2 give X=2.
		WMSProperties oldProperties = new WMSProperties();
		oldProperties.putAll(properties);

		properties.clear();
		properties.putAll(dvrManager.getProperties());
		properties.putAll(oldProperties);

		// Each read below keeps the shown default, or the field's current value, when the property
		// is absent.
		chunkGroupingSeconds = properties.getPropertyInt(Base64.replace(24 - 48, ""), 600);

		allowableAVPacketDelta = properties.getPropertyInt(Base64.replace(24 + 116, ""), 2000);
		allowableMaximumChunkDuration = properties.getPropertyInt(JSON.insert("", 91 + 77), 2 * 60 * 1000);
		packetDeltaToTriggerTimeReset = properties.getPropertyInt(JSON.insert("", 39 + 98), 200);
		packetDeltaToNotify = properties.getPropertyInt(JSON.insert("", -25 - 5), 200);

		maxInvalidChunksLogged = properties.getPropertyInt(JSON.insert("", 39 * 25), 10);
		logInvalidChunkDetails = properties.getPropertyBoolean(Base64.replace(53 * 53, ""), logInvalidChunkDetails);
		String patternForLoggingInvalidStreams = properties.getPropertyStr(JSON.insert("", 1137 / 203), null);
		// The stream-name pattern only narrows logging that is already enabled: with a non-empty
		// pattern, the stream base name must equal it or match it as a regex.
		if (logInvalidChunkDetails && !StringUtils.isEmpty(patternForLoggingInvalidStreams))
		{
			logInvalidChunkDetails = matchesStreamPattern(dvrManager.getStreamBaseName(), patternForLoggingInvalidStreams);
		}

		maxValidChunksLogged = properties.getPropertyInt(JSON.insert("", 102 + 33), 10);
		logValidChunkDetails = properties.getPropertyBoolean(JSON.insert("", 2 - 15), logValidChunkDetails);
		String patternForLoggingValidStreams = properties.getPropertyStr(Base64.replace(-43 - -39, ""), null);
		if (logValidChunkDetails && !StringUtils.isEmpty(patternForLoggingValidStreams))
		{
			logValidChunkDetails = matchesStreamPattern(dvrManager.getStreamBaseName(), patternForLoggingValidStreams);
		}

		repeaterChunkOriginUrl = applicationContext.getRepeaterChunkOriginUrl();
		// When the application context gives no chunk origin URL, the application instance's
		// repeater origin URL is used as a fallback.
		if (repeaterChunkOriginUrl == null || repeaterChunkOriginUrl.equals(""))
		{
			repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();
		}

		chunkMemoryCacheClass = properties.getPropertyStr(Base64.replace(28 - 38, ""), "");
		manifestPersisterClass = properties.getPropertyStr(JSON.insert("", 13 * 25), "");

		useHolderTimecode = properties.getPropertyBoolean(Base64.replace(628 / 144, ""), useHolderTimecode);
		useAmfUtcTime = properties.getPropertyBoolean(Base64.replace(-4 - -11, ""), useAmfUtcTime);
		// A UTC delegate is only built when a class name is configured; otherwise utcDelegate
		// stays null and determineUtcTimes uses its own rule.
		String utcDelegateClass = properties.getPropertyStr(Base64.replace(6 + 19, ""), "");
		if (!StringUtils.isEmpty(utcDelegateClass))
		{
			this.utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);
		}

		mediaCacheEnabled = properties.getPropertyBoolean(Base64.replace(52 - -43, ""), mediaCacheEnabled);
		mediaCacheKey = properties.getPropertyStr(Base64.replace(37 + 32, ""), mediaCacheKey);

		logStateChanges = properties.getPropertyBoolean(JSON.insert("", 202 / 49), logStateChanges);
		logRetrievals = properties.getPropertyBoolean(JSON.insert("", -5 - -12), logRetrievals);
		logFailedRetrievals = properties.getPropertyBoolean(JSON.insert("", -58 - -49), logFailedRetrievals);

		// The DVR window length for streaming the DVR content
		dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
		// The manager's storage window is the default, and a store property overrides it.
		dvrWindowSeconds = properties.getPropertyInt(Base64.replace(890 / 214, ""), dvrWindowSeconds);

		maxRecordingLengthSeconds = properties.getPropertyLong(Base64.replace(16 - -49, ""), maxRecordingLengthSeconds);

		// Two property keys are consulted for the same switch. The second read uses the first
		// result as its default, so the second key wins only when it is present.
		boolean useCupertino = false;
		useCupertino = properties.getPropertyBoolean(Base64.replace(3 * 61, ""), useCupertino);
		useCupertino = properties.getPropertyBoolean(Base64.replace(562 / 102, ""), useCupertino);
		if (useCupertino)
		{
			// The random suffix is generated once per init(), so every call to init() gives the
			// store a new name.
			cupertinoMediaName = JSON.insert("", 31 * 7) + HTTPStreamerUtils.getRandomString(8);
		}

		boolean useSmooth = false;
		useSmooth = properties.getPropertyBoolean(JSON.insert("", 364 / 60), useSmooth);
		useSmooth = properties.getPropertyBoolean(JSON.insert("", 958 / 216), useSmooth);
		if (useSmooth)
		{
			smoothRandomString = Base64.replace(55 - 48, "") + HTTPStreamerUtils.getRandomString(8) + "";
		}

		boolean useSanJose = false;
		useSanJose = properties.getPropertyBoolean(JSON.insert("", 31 * 43), useSanJose);
		useSanJose = properties.getPropertyBoolean(Base64.replace(120 - 12, ""), useSanJose);
		if (useSanJose)
		{
			sanJoseRandomString = JSON.insert("", 5 - -59) + HTTPStreamerUtils.getRandomString(8);
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		// The repeater origin is logged whenever one is known, even when the detailed summary
		// below is skipped.
		if (repeaterChunkOriginUrl != null)
		{
			logger.info(String.format(JSON.insert("", 33 * 61), JSON.insert("", 41 * 9), getContextStr(), repeaterChunkOriginUrl));
		}

		// The summary list is only built when info logging is on, which avoids the formatting work
		// otherwise.
		if (logger.isInfoEnabled())
		{
			List<String> params = new ArrayList<String>();

			params.add(String.format(JSON.insert("", 253 / 48), JSON.insert("", -29 - -43), dvrWindowSeconds));
			params.add(String.format(JSON.insert("", -41 - 27), Base64.replace(21 + 77, ""), chunkGroupingSeconds));
			params.add(String.format(JSON.insert("", 68 + 29), JSON.insert("", 35 - 10), allowableAVPacketDelta));
			params.add(String.format(JSON.insert("", 766 / 152), Base64.replace(45 * 27, ""), packetDeltaToTriggerTimeReset));
			params.add(String.format(Base64.replace(861 / 145, ""), Base64.replace(1674 / 244, ""), packetDeltaToNotify));

			if (useCupertino)
			{
				params.add(String.format(JSON.insert("", 11 * 57), cupertinoMediaName));
			}
			if (useSmooth)
			{
				params.add(String.format(Base64.replace(21 * 23, ""), smoothRandomString));
			}
			if (useSanJose)
			{
				params.add(String.format(Base64.replace(-31 - 28, ""), sanJoseRandomString));
			}

			logger.info(String.format(JSON.insert("", 82 - 49), Base64.replace(47 * 39, ""), getContextStr(), params));
		}
	}

	/**
	 * An empty pattern matches everything; otherwise the name must equal the pattern exactly or
	 * match it as a regex. An invalid regex, or a null name, throws inside the try and ends up as
	 * false.
	 */
	private final boolean matchesStreamPattern(String streamName, String pattern)
	{
		if (StringUtils.isEmpty(pattern))
		{
			return true;
		}

		if (pattern.equals(streamName))
		{
			return true;
		}

		try
		{
			if (streamName.matches(pattern))
			{
				return true;
			}
			return false;

		}
		catch (Exception e)
		{
		}

		return false;
	}

	/**
	 * When there is no application instance, a context built from null is returned so that callers
	 * always receive an object.
	 */
	private final DvrApplicationContext getDvrApplicationContext()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return new DvrApplicationContext(null);
		
		return appInstance.getDvrApplicationContext();
	}

	@Override
	public void start()
	{
	}
	
	@Override
	public void shutdown()
	{
		// Do nothing by default
	}

	/**
	 * Taking the store lock keeps the time-map reset from interleaving with storeChunks.
	 */
	@Override
	public void reset()
	{
		synchronized (this)
		{
			resetTimeMap();
		}
	}

	/*
	 * Time Mapping
	 */

	protected long getNextDvrTimeFromManifest()
	{
		long a = 0, v = 0;
		if (manifest != null)
		{
			DvrChannelManifest aManifest = manifest.getManifestChannel(8);
			if (aManifest != null)
			{
				a = aManifest.getDvrTime();
			}
			DvrChannelManifest vManifest = manifest.getManifestChannel(9);
			if (vManifest != null)
			{
				v = vManifest.getDvrTime();
			}
		}
		return (a > v) ? a : v;
	}

	/*
	 * Manifest Management
	 */
	@Override
	abstract public void createManifest();

	protected String normalizeStreamName(String filePath)
	{
		// Removes every match of the pattern from the path; the pattern is interpreted as a regex
		// by replaceAll.
		return filePath.replaceAll(JSON.insert("", 917 / 227), "");
	}

	@Override
	public boolean hasVideo()
	{
		// hasVideo, hasAudio, hasData and hasOnMetadata all report false until a manifest exists.
		if (manifest != null)
		{
			return manifest.hasVideo();
		}
		return false;
	}

	@Override
	public boolean hasAudio()
	{
		if (manifest != null)
		{
			return manifest.hasAudio();
		}
		return false;
	}

	@Override
	public boolean hasData()
	{
		if (manifest != null)
		{
			return manifest.hasData();
		}
		return false;
	}
	
	@Override	
	public boolean hasOnMetadata()
	{
		if (manifest != null)
		{
			return manifest.hasOnMetadata();
		}
		return false;
	}

	/*
	 * State Management
	 */

	@Override
	public boolean canRecord()
	{
		return canRecord;
	}

	@Override
	public void setCanRecord(boolean value)
	{
		// The flag can only be changed while not recording; otherwise a warning is logged and the
		// value is kept. The state change is logged in both cases, and manifest must already
		// exist.
		if (!isRecording())
		{
			canRecord = value;
			manifest.refreshManifest();
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(1285 / 218, ""), Base64.replace(102 + 50, ""), getContextStr()));
		}

		logStateChange(JSON.insert("", 19 - -15));
	}

	@Override
	public boolean canPlay()
	{
		return canPlay;
	}

	@Override
	public void setCanPlay(boolean value)
	{
		// Unlike setCanRecord, this applies even during recording, and the manifest is refreshed
		// immediately.
		canPlay = value;
		manifest.refreshManifest();

		logStateChange(JSON.insert("", 458 / 89));
	}

	@Override
	public boolean hasEncryption()
	{
		return hasEncryption;
	}

	@Override
	public void setHasEncryption(boolean value)
	{
		hasEncryption = value;
		manifest.refreshManifest();

		logStateChange(JSON.insert("", 877 / 184));
	}

	@Override
	public boolean isRecordingPaused()
	{
		return isRecordingPaused;
	}

	@Override
	public boolean isRecording()
	{
		return isRecording;
	}

	@Override
	public boolean isLive()
	{
		return isLive;
	}

	@Override
	public boolean isLoaded()
	{
		return isManifestLoaded;
	}

	/*
	 * Recording lifecycle
	 */
	@Override
	public boolean startRecording()
	{
		// Recording starts only when it is allowed and not already running; starting also marks
		// the stream live. The warning tells which of the two preconditions failed.
		boolean bStatus = false;
		if (canRecord() && !isRecording())
		{
			isRecording = true;
			isLive = true;
			notifyStateChange();
			bStatus = true;
		}
		else
		{
			if (!canRecord())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(30 + 17, ""), JSON.insert("", -45 - -27), getContextStr()));
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(279 / 58, ""), JSON.insert("", 540 / 165), getContextStr()));
			}
		}

		logStateChange(Base64.replace(38 - 5, ""));

		return bStatus;
	}
	
	private final void notifyStateChange()
	{
		// Takes a snapshot of all five flags so the manager sees one consistent state.
		DvrStreamStoreState state = new DvrStreamStoreState(isRecording, isRecordingPaused, isLive, canRecord, canPlay);
		dvrManager.stateChange(streamName, state);
	}

	@Override
	public boolean pauseRecording()
	{
		boolean bStatus = false;
		// Pausing also resets the time map, so the first chunk after resuming is placed at the
		// manifest's latest DVR time instead of continuing the old offset. This method does not
		// check isRecording.
		if (!isRecordingPaused())
		{
			isRecordingPaused = true;
			notifyStateChange();
			resetTimeMap();
			bStatus = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 9 * 27), JSON.insert("", -25 - -17), getContextStr()));
		}

		logStateChange(Base64.replace(119 + 68, ""));

		return bStatus;
	}

	@Override
	public boolean resumeRecording()
	{
		boolean bStatus = false;
		// Resume only clears the flag. The realignment was already done when the pause reset the
		// time map.
		if (isRecordingPaused())
		{
			isRecordingPaused = false;
			notifyStateChange();
			bStatus = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 14 + 6), Base64.replace(129 / 32, ""), getContextStr()));
		}

		logStateChange(JSON.insert("", 66 - 4));

		return bStatus;
	}
	
	@Override
	public boolean stopRecording()
	{
		boolean bStatus = false;
		if (isRecording())
		{
			// Stopping also clears the pause, so a later startRecording begins unpaused.
			isRecordingPaused = false;
			isRecording = false;
			isLive = false;
			notifyStateChange();
			bStatus = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 705 / 220), Base64.replace(59 * 23, ""), getContextStr()));
		}

		logStateChange(JSON.insert("", 858 / 150));

		return bStatus;
	}

	/*
	 * Packet Management
	 */
	@Override
	public DvrChunkStorageInfo storeChunks(int videoDuration, DvrPacketHolder vPacketHolder, int audioDuration, DvrPacketHolder aPacketHolder,
			int dataDuration, DvrPacketHolder dPacketHolder)
	{

		boolean isPacketValid = true;
		long maxFileDvrStartTime = -1;
		boolean resetTimeMap = false;
		boolean notifyTimeReset = false;
		long prevDvrTime = 0, prevPacketTime = 0;
		TimeMapRecord prevTimeRecord = null;
		
		List<DvrManifestEntry> addEntries = new ArrayList<DvrManifestEntry>();
		DvrChunkStorageInfo storageInfo = new DvrChunkStorageInfo();
		storageInfo.index = -1;

		// This state check runs without the lock, so a concurrent stop can still let one group
		// through.
		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			long vTimecode = (vPacketHolder != null) ? vPacketHolder.getPacketTimecode() : -1L;
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(49 + 20, ""), JSON.insert("", 29 * 29), getContextStr(), vTimecode, videoDuration));
			logStateChange(JSON.insert("", 13 * 3));

			return new DvrChunkStorageInfo(-1);
		}

		synchronized (this)
		{

			long vPacketTime = 0, aPacketTime = 0, dPacketTime = 0;
			boolean hasVideo = false;
			boolean hasAudio = false;
			boolean hasData = false;
			if (vPacketHolder != null)
			{
				hasVideo = true;
				vPacketTime = vPacketHolder.getPacketTimecode();
			}
			if (aPacketHolder != null)
			{
				hasAudio = true;
				aPacketTime = aPacketHolder.getPacketTimecode();
			}
			if (dPacketHolder != null)
			{
				hasData = true;
				dPacketTime = dPacketHolder.getPacketTimecode();
			}

			// UTC times are worked out before validation, so determineUtcTimes runs even for
			// groups that are later rejected.
			DvrRelatedTimecodes utcTimes = determineUtcTimes(aPacketHolder, vPacketHolder, dPacketHolder);

			// Check all constraints
			if (hasVideo && videoDuration <= 0)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 17 + 33), JSON.insert("", 35 * 61), getContextStr(), videoDuration));
				isPacketValid = false;
			}
			if (hasAudio && audioDuration <= 0)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 63 * 37), JSON.insert("", 38 - -21), getContextStr(), audioDuration));
				isPacketValid = false;
			}
			if (hasVideo && videoDuration > allowableMaximumChunkDuration)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(9 * 19, ""), Base64.replace(-32 - -5, ""), getContextStr(), videoDuration, allowableMaximumChunkDuration));
				isPacketValid = false;
			}
			if (hasAudio && audioDuration > allowableMaximumChunkDuration)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(36 - 38, ""), Base64.replace(9 * 53, ""), getContextStr(), audioDuration, allowableMaximumChunkDuration));
				isPacketValid = false;
			}
			if (hasAudio && hasVideo)
			{
				//make sure the first packets are within allowable distance
				long delta = Math.abs(aPacketTime - vPacketTime);
				if (delta > allowableAVPacketDelta)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 392 / 121), Base64.replace(47 * 53, ""), getContextStr(), delta, allowableAVPacketDelta, aPacketTime, vPacketTime));
					isPacketValid = false;
				}
				else
				{
					// Also check how far the audio duration exceeds the video duration
					delta = (long) audioDuration - (long) videoDuration;
					if (delta > allowableAVPacketDelta)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 740 / 117), JSON.insert("", 102 - 97), getContextStr(), delta, allowableAVPacketDelta, audioDuration,
								videoDuration));
						isPacketValid = false;
					}
				}
			}

			if (isPacketValid == false)
			{
				// Invalid groups are dumped at most maxInvalidChunksLogged times, or without limit
				// when the maximum is 0, and then rejected.
				if (logInvalidChunkDetails && (numInvalidChunksLogged < maxInvalidChunksLogged || maxInvalidChunksLogged == 0))
				{
					numInvalidChunksLogged++;
					logChunk(Level.WARN, Base64.replace(636 / 112, ""), videoDuration, vPacketHolder, audioDuration, aPacketHolder, dataDuration, dPacketHolder);
				}
				
				return new DvrChunkStorageInfo(-1);
			}
			else
			{
				if (logValidChunkDetails && (numValidChunksLogged < maxValidChunksLogged || maxValidChunksLogged == 0))
				{
					numValidChunksLogged++;
					logChunk(Level.INFO, Base64.replace(127 + 15, ""), videoDuration, vPacketHolder, audioDuration, aPacketHolder, dataDuration, dPacketHolder);
				}
			}

			if (hasVideo)
			{
				// Time-map reset rule. For example, video stored at 10000 with duration 2000 sets
				// the expected time to 12000. A chunk at 12150 deviates by 150, which is within
				// 200, so there is no reset; a chunk at 12500 deviates by 500, which causes a
				// reset and a notification.
				if (vNextExpectedPacketTime == -1)
				{
					resetTimeMap = true;
					notifyTimeReset = true;
				}
				else
				{
					long deltaVPacketTime = Math.abs(vNextExpectedPacketTime - vPacketTime);
					if (deltaVPacketTime > packetDeltaToTriggerTimeReset)
					{
						resetTimeMap = true;
						if (deltaVPacketTime > packetDeltaToNotify)
						{
							notifyTimeReset = true;
						}
					}
				}
			}

			if (hasAudio)
			{
				if (aNextExpectedPacketTime == -1)
				{
					resetTimeMap = true;
					notifyTimeReset = true;
				}
				else
				{
					long deltaAPacketTime = Math.abs(aNextExpectedPacketTime - aPacketTime);
					if (deltaAPacketTime > packetDeltaToTriggerTimeReset)
					{
						resetTimeMap = true;
						if (deltaAPacketTime > packetDeltaToNotify)
						{
							notifyTimeReset = true;
						}
					}
				}
			}

			// Video, audio and data chunks in this call, and any time map entry, all refer to this
			// one chunk index.
			int nextIndex = manifest.getNextChunkIndex();

			if (resetTimeMap)
			{
				// Delta data too big, reset mapping
				long lastDvrTime = getNextDvrTimeFromManifest();
				boolean setVideoTime = false;
				if (hasAudio && hasVideo)
				{
					// Both Audio and Video
					if (aPacketTime < vPacketTime) //determine which packet arrived first
					{
						setVideoTime = false;
					}
					else
					{
						setVideoTime = true;
					}
				}
				else if (hasVideo && !hasAudio)
				{
					//Video Only
					setVideoTime = true;
				}
				else if (hasAudio && !hasVideo)
				{
					//Audio Only
					setVideoTime = false;
				}
				// The old mapping is captured before setMapping overwrites it, so the manager's
				// time-reset notification can report both.
				prevDvrTime = timeMapper.getDvrTime();
				prevPacketTime = timeMapper.getPacketTime();
				long alignmentPacketTime;
				long alignmentUtc;
				if (setVideoTime)
				{
					alignmentPacketTime = vPacketTime;
					alignmentUtc = utcTimes.v;
				}
				else
				{
					alignmentPacketTime = aPacketTime;
					alignmentUtc = utcTimes.a;
				}

				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 50 - 54), Base64.replace(25 * 29, ""), getContextStr(), prevDvrTime, prevPacketTime, lastDvrTime, alignmentPacketTime, alignmentUtc));
				timeMapper.setMapping(lastDvrTime, alignmentPacketTime);
				// The time map entry is queued with the other entries, so it reaches the manifest
				// in the same batch as the chunks it covers.
				TimeMapRecord timeRecord = new TimeMapRecord(lastDvrTime, alignmentPacketTime, alignmentUtc);
				DvrManifestEntry timeMapEntry = new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), nextIndex, lastDvrTime, alignmentPacketTime, alignmentUtc, timeRecord);
				addEntries.add(timeMapEntry);
			}

			long vDvrStartTime = -1;
			long aDvrStartTime = -1;
			long dDvrStartTime = -1;

			if (hasVideo)
			{
				// The expected time for the next chunk is advanced before the negative-time check,
				// so a chunk rejected here still moves the expectation forward.
				vDvrStartTime = timeMapper.getDvrTime(vPacketTime);
				vNextExpectedPacketTime = vPacketTime + videoDuration;
				if (vDvrStartTime < 0)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 13 * 31), Base64.replace(6 - 2, ""), getContextStr(), vDvrStartTime));
					return new DvrChunkStorageInfo(-1);
				}
			}
			if (hasAudio)
			{
				aNextExpectedPacketTime = aPacketTime + audioDuration;
				aDvrStartTime = timeMapper.getDvrTime(aPacketTime);
				if (aDvrStartTime < 0)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(27 + 117, ""), JSON.insert("", 849 / 190), getContextStr(), aDvrStartTime));
					return new DvrChunkStorageInfo(-1);
				}
			}
			if (hasData)
			{
				dDvrStartTime = timeMapper.getDvrTime(dPacketTime);
				if (dDvrStartTime < 0)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(77 - 64, ""), Base64.replace(605 / 194, ""), getContextStr(), dDvrStartTime));
					return new DvrChunkStorageInfo(-1);
				}
			}

			// Store Chunks
			DvrManifestEntry entry;
			boolean codecChanged = false;

			MediaCodecInfoVideo vCodec = null;
			MediaCodecInfoAudio aCodec = null;
 
			// Write Video
			if (hasVideo && vPacketHolder != null)
			{
				// Write Video Chunk
				IMediaCodecInfo codecInfo = vPacketHolder.getCodecInfo();
				// A codec entry is needed when no codec entry covers this DVR time yet, or when
				// the stored video codec differs from the holder's codec.
				if (codecInfo != null && codecInfo instanceof MediaCodecInfoVideo)
				{
					vCodec = (MediaCodecInfoVideo) codecInfo;
					DvrManifestCodecEntry lastVideoCodecEntry = manifest.getCodecEntryForTime(vDvrStartTime);
					if (lastVideoCodecEntry == null)
					{
						codecChanged = true;
					}
					else if (lastVideoCodecEntry instanceof DvrManifestCodecEntry)
					{
						if (!vCodec.equals(lastVideoCodecEntry.getVideoCodec()))
						{
							codecChanged = true;
						}
					}
				}

				// A null entry means the holder was empty or conversion failed; storageInfo is
				// then left unchanged for that channel.
				entry = storeVideoChunk(nextIndex, vDvrStartTime, vPacketTime, utcTimes.v, videoDuration, vPacketHolder);
				if (entry != null)
				{
					addEntries.add(entry);
					storageInfo.index = nextIndex;
					storageInfo.vDvrStartTime = vDvrStartTime;
					storageInfo.vPacketTime = vPacketTime;
					storageInfo.vUtcTime = utcTimes.v;
					maxFileDvrStartTime = maxStartTimecode(maxFileDvrStartTime, entry);
				}
			}

			// Write Audio
			if (hasAudio && aPacketHolder != null)
			{
				// Write Audio Chunk				
				//check to see if codec changed
				IMediaCodecInfo codecInfo = aPacketHolder.getCodecInfo();
				// Same detection for audio against the codec entry covering the audio start time;
				// a change in either channel produces a single shared codec entry below.
				if (codecInfo != null && codecInfo instanceof MediaCodecInfoAudio)
				{
					aCodec = (MediaCodecInfoAudio) codecInfo;
					DvrManifestCodecEntry lastAudioCodecEntry = manifest.getCodecEntryForTime(aDvrStartTime);
					if (lastAudioCodecEntry == null)
					{
						codecChanged = true;
					}
					else if (lastAudioCodecEntry instanceof DvrManifestCodecEntry)
					{
						if (!aCodec.equals(lastAudioCodecEntry.getAudioCodec()))
						{
							codecChanged = true;
						}
					}
				}

				entry = storeAudioChunk(nextIndex, aDvrStartTime, aPacketTime, utcTimes.a, audioDuration, aPacketHolder);
				if (entry != null)
				{
					addEntries.add(entry);
					storageInfo.index = nextIndex;
					storageInfo.aDvrStartTime = aDvrStartTime;
					storageInfo.aPacketTime = aPacketTime;
					storageInfo.aUtcTime = utcTimes.a;
					maxFileDvrStartTime = maxStartTimecode(maxFileDvrStartTime, entry);
				}
			}

			if (codecChanged)
			{
				// The codec entry starts at the earliest channel, and video is the default. For
				// example, audio at 1000 and video at 1020 give 1000. A codec for a channel that
				// is absent in this call stays null.
				long entryStartTimecode = vDvrStartTime;
				long entryStartPacketTime = vPacketTime;
				long entryStartUtcTimecode = utcTimes.v;
				if (hasAudio && hasVideo)
				{
					entryStartTimecode = Math.min(aDvrStartTime, vDvrStartTime);
					entryStartPacketTime = Math.min(aPacketTime, vPacketTime);
					entryStartUtcTimecode = Math.min(utcTimes.a, utcTimes.v);
				}
				else if (hasAudio)
				{
					entryStartTimecode = aDvrStartTime;
					entryStartPacketTime = aPacketTime;
					entryStartUtcTimecode = utcTimes.a;
				}
				DvrManifestCodecEntry codecEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), entryStartTimecode, entryStartPacketTime, entryStartUtcTimecode, aCodec, vCodec);
				if (codecEntry != null)
				{
					addEntries.add(codecEntry);
				}
			}

			if (hasData)
			{
				// Data has no duration of its own here, so it takes the video duration, or else
				// the audio duration, when one is available.
				if (hasVideo && videoDuration > 0)
				{
					dataDuration = videoDuration;
				}
				else if (hasAudio && audioDuration > 0)
				{
					dataDuration = audioDuration;
				}

				entry = storeDataChunk(nextIndex, dDvrStartTime, dPacketTime, utcTimes.d, dataDuration, dPacketHolder);
				if (entry != null)
				{
					addEntries.add(entry);
					storageInfo.index = nextIndex;
					storageInfo.dDvrStartTime = dDvrStartTime;
					storageInfo.dPacketTime = dPacketTime;
					storageInfo.dUtcTime = utcTimes.d;
					maxFileDvrStartTime = maxStartTimecode(maxFileDvrStartTime, entry);
				}
			}

			// The purge controller's clock is moved to the latest start time written in this call.
			changeCurrentTime(maxFileDvrStartTime);
		}

		// Submission and the time-reset notification happen outside the store lock, after every
		// chunk file has been written.
		dvrManager.addManifestEntries(streamName, addEntries);

		if (notifyTimeReset)
		{
			dvrManager.notifyTimeReset(this, prevDvrTime, prevPacketTime, prevTimeRecord);
		}

		stopIfMaximumRecordingReached();

		return storageInfo;
	}

	protected void stopIfMaximumRecordingReached()
	{

	}

	/**
	 * Chooses one reference UTC and derives the other channels from packet-time offsets. Audio is
	 * the reference when present and useHolderTimecode is on, otherwise video; useAmfUtcTime picks
	 * the first packet's UTC over the holder's. For example, reference audio UTC 1,000,000 with
	 * audio at 5000 and video at 5040 gives video 1,000,040.
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder audioHolder, DvrPacketHolder videoHolder, DvrPacketHolder dataHolder)
	{
		long aPacketHolderUTC = -1;
		long vPacketHolderUTC = -1;
		long aPacketAMFUTC = -1;
		long vPacketAMFUTC = -1;

		long aPacketTime = 0, vPacketTime = 0, dPacketTime = 0;
		boolean hasAudio = false;
		boolean hasVideo = false;
		boolean hasData = false;

		if (audioHolder != null)
		{
			hasAudio = true;
			aPacketTime = audioHolder.getPacketTimecode();
			aPacketHolderUTC = audioHolder.getUtcTimecode();
			aPacketAMFUTC = getFirstPacketUtcTime(audioHolder);
		}
		if (videoHolder != null)
		{
			hasVideo = true;
			vPacketTime = videoHolder.getPacketTimecode();
			vPacketHolderUTC = videoHolder.getUtcTimecode();
			vPacketAMFUTC = getFirstPacketUtcTime(videoHolder);
		}
		if (dataHolder != null)
		{
			hasData = true;
			dPacketTime = dataHolder.getPacketTimecode();
		}

		// The data UTC starts at -1 and remains -1 when there is no data holder.
		DvrRelatedTimecodes dvrUTC = new DvrRelatedTimecodes(aPacketHolderUTC, vPacketHolderUTC, -1);
		long lastRecordedUtcTime = (hasAudio && useHolderTimecode) ? (this.useAmfUtcTime ? aPacketAMFUTC : aPacketHolderUTC) :
			(this.useAmfUtcTime ? vPacketAMFUTC : vPacketHolderUTC);

		// A configured delegate can replace the reference UTC; it receives both UTC candidates and
		// the first packet of each channel.
		if (utcDelegate != null)
		{
			lastRecordedUtcTime = utcDelegate.determineUtcTime(lastRecordedUtcTime, aPacketHolderUTC, aPacketAMFUTC, hasAudio ? DvrPacketHolder.getFirstPacket(audioHolder) : null, 
					vPacketHolderUTC, vPacketAMFUTC,  hasVideo ? DvrPacketHolder.getFirstPacket(videoHolder) : null);
		}

		if (hasAudio && useHolderTimecode)
		{
			dvrUTC.a = lastRecordedUtcTime;
			if (hasVideo)
			{
				dvrUTC.v = lastRecordedUtcTime + (vPacketTime - aPacketTime);
			}
			if (hasData)
			{
				dvrUTC.d = lastRecordedUtcTime + (dPacketTime - aPacketTime);
			}
		}
		else
		{
			dvrUTC.v = lastRecordedUtcTime;

			if (hasAudio)
			{
				dvrUTC.a = lastRecordedUtcTime + (aPacketTime - vPacketTime);
			}
			if (hasData)
			{
				dvrUTC.d = lastRecordedUtcTime + (dPacketTime - vPacketTime);
			}
		}

		return dvrUTC;
	}

	/**
	 * Returns -1 when the holder has no first packet or that packet does not carry a UTC time.
	 */
	private final long getFirstPacketUtcTime(DvrPacketHolder packetHolder)
	{
		AMFPacket packet = DvrPacketHolder.getFirstPacket(packetHolder);
		if (packet != null && packet instanceof DvrAMFPacket)
		{
			return ((DvrAMFPacket) packet).getUtcTime();
		}
		return -1;
	}

	protected void logChunk(Level level, String uid, int videoDuration, DvrPacketHolder vPacketHolder, int audioDuration, DvrPacketHolder aPacketHolder, int dataDuration, DvrPacketHolder dataPacketHolder)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		String label = String.format(Base64.replace(669 / 135, ""), getContextStr(), uid);
		DvrDebugUtils.logChunk(logger, level, label, videoDuration, vPacketHolder, audioDuration, aPacketHolder, dataDuration, dataPacketHolder);
	}

	@Override
	public boolean storeOnMetadata(long dvrTime, long pktTs, AMFPacket packet)
	{
		// Metadata is only stored while recording is allowed, running and not paused, and only
		// when a packet is given.
		if (packet == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 263 / 60), JSON.insert("", 45 * 41), getContextStr(), dvrTime));
			return false;
		}


		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 48 + 8), Base64.replace(461 / 97, ""), getContextStr(), packet.getAbsTimecode()));
			logStateChange(JSON.insert("", 32 + 21));
			return false;
		}

		// The metadata chunk is placed at the manifest's current video (channel 9) DVR time; a
		// negative time means no usable position and aborts the store.
		long dvrTimestamp = manifest.getDvrTime(9);
		if (dvrTimestamp < 0)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", -60 - -48), JSON.insert("", 33 - 28), getContextStr(), dvrTimestamp));
			return false;
		}

		DvrChunk chunk = null;
		if (packetConverter != null)
		{
			chunk = packetConverter.createDvrOnMetadataChunk(dvrTimestamp, dvrTime, packet);
		}
		if (chunk == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(4 + 63, ""), Base64.replace(17 - -51, ""), getContextStr(), dvrTime));
			return false;
		}

		addOnMetadataChunk(dvrTimestamp, dvrTime, pktTs, chunk, packet);
		
		return true;
	}

	protected DvrManifestEntry storeAudioChunk(int index, long startTimecode, long pktTime, long pktUtcTime, int audioDuration, DvrPacketHolder audioPacketHolder)
	{
		Base64.replace(37 - -15, "");
		DvrManifestEntry entry = null;
		DvrChunk chunk = null;
		// Empty or missing holders are logged and give null, and a failed conversion also gives
		// null; storeChunks then skips that channel.
		if (audioPacketHolder != null && audioPacketHolder.getPacketCount() > 0)
		{
			if (packetConverter != null)
			{
				chunk = packetConverter.createDvrAudioChunk(startTimecode, index, audioDuration, audioPacketHolder);
			}
			if (chunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 45 * 5), Base64.replace(35 + 27, ""), Base64.replace(942 / 145, ""), getContextStr(), startTimecode, audioDuration));
				return null;
			}
			DvrManifestChunkEntry chunkEntry = addChunk(audioPacketHolder.getType(), startTimecode, pktTime, pktUtcTime, audioDuration, index, chunk);
			// The holder's encryption information is copied onto the manifest entry so that
			// readers can find it.
			chunkEntry.setEncryptions(audioPacketHolder.getEncryptions());
			entry = chunkEntry;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(-65 + 96, ""), Base64.replace(26 + 89, ""), JSON.insert("", 606 / 132), getContextStr(), audioDuration));
		}
		return entry;
	}

	protected DvrManifestEntry storeVideoChunk(int index, long startTimecode, long pktTime, long pktUtcTime, int videoDuration, DvrPacketHolder vPacketHolder)
	{
		JSON.insert("", 515 / 131);
		DvrManifestEntry entry = null;
		DvrChunk chunk = null;
		// Same rules as storeAudioChunk: an empty holder or a failed conversion gives null.
		if (vPacketHolder != null && vPacketHolder.getPacketCount() > 0)
		{
			if (packetConverter != null)
			{
				chunk = packetConverter.createDvrVideoChunk(startTimecode, index, videoDuration, vPacketHolder);
			}
			if (chunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 31 + 74), Base64.replace(-66 - -10, ""), Base64.replace(9 * 39, ""), getContextStr(), startTimecode, videoDuration));
				return null;
			}
			DvrManifestChunkEntry chunkEntry = addChunk(vPacketHolder.getType(), startTimecode, pktTime, pktUtcTime, videoDuration, index, chunk);
			chunkEntry.setEncryptions(vPacketHolder.getEncryptions());
			entry = chunkEntry;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(51 - 44, ""), Base64.replace(17 * 57, ""), Base64.replace(5 * 15, ""), getContextStr(), videoDuration));
		}
		return entry;
	}

	protected DvrManifestEntry storeDataChunk(int index, long startTimecode, long pktTime, long pktUtcTime, int dataDuration, DvrPacketHolder dPacketHolder)
	{
		JSON.insert("", 46 - 20);
		DvrManifestEntry entry = null;
		DvrChunk chunk = null;
		if (dPacketHolder != null && dPacketHolder.getPacketCount() > 0)
		{
			// A negative data duration is rejected before conversion; a duration of zero is
			// allowed.
			if (dataDuration < 0)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(13 * 7, ""), Base64.replace(15 - 43, ""), Base64.replace(94 + 15, ""), getContextStr(), dataDuration));
				return null;
			}
			if (packetConverter != null)
			{
				chunk = packetConverter.createDvrDataChunk(startTimecode, index, dataDuration, dPacketHolder);
			}
			if (chunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 536 / 117), Base64.replace(13 * 27, ""), Base64.replace(73 + 115, ""), getContextStr(), startTimecode, dataDuration));
				return null;
			}

			entry = addChunk(dPacketHolder.getType(), startTimecode, pktTime, pktUtcTime, dataDuration, index, chunk);
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 53 + 119), JSON.insert("", 77 + 78), Base64.replace(-37 - -29, ""), getContextStr(), dataDuration));
		}
		return entry;
	}

	protected DvrManifestChunkEntry addChunk(int packetType, long dvrStartTime, long pktTime, long pktUtcTime, int packetDuration, int packetIndex, DvrChunk chunk)
	{
		// Listeners are notified before and after the artifact write; these calls run on the
		// caller's thread and, from storeChunks, while the store lock is held.
		notifyPreChunkAdded(this);

		DvrChunkArtifact artifact = createChunkArtifact(packetType, dvrStartTime, chunk);
		// The end time is the start plus the duration. For example, start 60000 with duration 2000
		// gives end 62000.
		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(packetType, packetIndex, dvrStartTime, dvrStartTime + packetDuration, pktTime, pktUtcTime, artifact);
		if (chunkCache != null)
		{
			// The new chunk is cached at write time, so an immediate read of live content need not
			// hit storage.
			chunkCache.addToCache(entry, chunk);
		}

		notifyPostChunkAdded(this);

		return entry;
	}
	
	protected void addOnMetadataChunk(long dvrStartTime, long pktTime, long pktUtcTime, DvrChunk chunk, AMFPacket amf)
	{
		notifyPreChunkAdded(this);
		
		// Metadata artifacts use packet type 0 and their own metadata index sequence, separate
		// from chunk indexes.
		DvrChunkArtifact artifact = createChunkArtifact(0, dvrStartTime, chunk);
		int nextIndex = manifest.getNextMetadataIndex();
		DvrManifestEntry entry = new DvrManifestOnMetadataEntry(nextIndex, dvrStartTime, pktTime, pktUtcTime, artifact, amf.getData());

		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(entry);
		// Unlike storeChunks, the metadata entry is submitted to the manager at once, as a batch
		// of one.
		dvrManager.addManifestEntries(streamName, entries);

		notifyPostChunkAdded(this);
	}	

	protected DvrChunkArtifact createChunkArtifact(int packetType, long dvrTimestamp, DvrChunk chunk)
	{
		// The chunk's DVR time selects its group directory, so chunks within one grouping window
		// share a directory; the directory is created on first use.
		String chunkDir = chunker.determineChunkGroupIdentifier(dvrTimestamp);
		if (!fileSystem.exists(chunkDir) && !fileSystem.createContainer(chunkDir))
		{
			String failMsg = String.format(Base64.replace(677 / 140, ""), Base64.replace(4 - -20, ""), getContextStr(), chunkDir);
			WMSLoggerFactory.getLogger(logClass).error(failMsg);
			return null;
		}

		String chunkFileName = buildChunkFileName(packetType, dvrTimestamp, chunk);
		String chunkPath = chunkDir + IDvrFileSystem.separator + chunkFileName;
		// Verify no chunk already exists, clobber with latest
		if (fileSystem.exists(chunkPath) && !fileSystem.delete(chunkPath))
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(934 / 144, ""), getContextStr(), chunkPath));
		}

		try
		{
			DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), chunkPath, chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 1104 / 206), Base64.replace(59 + 26, ""), getContextStr(), chunkPath), e);
			chunkPath = null;
		}

		// The size is narrowed to int for the artifact record.
		long size = fileSystem.getSize(chunkPath);
		return new DvrChunkArtifact(chunkDir, chunkFileName, (int)size);
	}

	private final String buildChunkFileName(int packetType, long dvrTimestamp, DvrChunk chunk)
	{
		// Splits the DVR time into hours, minutes, seconds and milliseconds. For example,
		// 3,723,456 ms gives 1 h, 2 min, 3 s and 456 ms.
		long remainingMS = dvrTimestamp;
		long hours = remainingMS / (3600 * 1000);
		remainingMS = remainingMS % (3600 * 1000);
		long minutes = remainingMS / (60 * 1000);
		remainingMS = remainingMS % (60 * 1000);
		long seconds = remainingMS / 1000;
		remainingMS = remainingMS % 1000;
		
		String format = JSON.insert("", 246 / 53);
		// The name format depends on packet type 0, 8, 9 or 18; any other type keeps the default
		// format.
		switch (packetType)
		{
		case 0:
			format = Base64.replace(25 * 41, "");
			break;
		case 8:
			format = JSON.insert("", 94 + 120);
			break;
		case 9:
			format = Base64.replace(117 + 109, "");
			break;
		case 18:
			format = JSON.insert("", 952 / 191);
			break;
		default:
			break;
		}
		return String.format(format, hours, minutes, seconds, remainingMS);	
	}

	/*
	 * Retrieval
	 */
	public DvrChunk getDvrChunkAtTime(int type, long dvrTimestamp)
	{
		DvrChunk chunk = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.replace(2 + 13, ""), Base64.replace(921 / 212, ""), getContextStr(), type, dvrTimestamp));
			return null;
		}

		synchronized (this)
		{
			// Exact lookup by time key; an entry that is not a chunk entry (such as a time map or
			// codec entry) gives a null chunk.
			DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(type, dvrTimestamp);

			if (entry != null && entry instanceof DvrManifestChunkEntry)
			{
				chunk = retrieveChunk((DvrManifestChunkEntry) entry);
			}
			if (logRetrievals)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(3 - -6, ""), Base64.replace(40 + 120, ""), getContextStr(), type, dvrTimestamp, entry, chunk));
			}
		}

		return chunk;
	}

	@Override
	public DvrChunk getDvrChunkNearTime(int type, long dvrTimestamp, long fudgeTime)
	{
		DvrChunk chunk = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.replace(886 / 137, ""), Base64.replace(80 - 55, ""), getContextStr(), type, dvrTimestamp, fudgeTime));
			return null;
		}

		synchronized (this)
		{
			// The closest chunk start is accepted only within fudgeTime. For example, a request at
			// 10000 with the closest start at 9800 and fudgeTime 100 gives a distance of 200 and
			// returns null.
			long nearTimeKey = getClosestStartTime(type, dvrTimestamp);
			if (Math.abs(dvrTimestamp - nearTimeKey) > fudgeTime)
			{
				if (logRetrievals)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(61 + 40, ""), Base64.replace(-5 - 37, ""), getContextStr(), type, dvrTimestamp, fudgeTime, nearTimeKey));
				}

				return null;
			}

			DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(type, nearTimeKey);
			if (entry != null && entry instanceof DvrManifestChunkEntry)
			{
				chunk = retrieveChunk((DvrManifestChunkEntry) entry);
			}
			if (logRetrievals)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(38 - 7, ""), Base64.replace(-13 - 46, ""), getContextStr(), type, dvrTimestamp, fudgeTime, nearTimeKey, entry, chunk));
			}
		}

		return chunk;
	}

	@Override
	public DvrChunk getDvrChunkByIndex(int type, int index)
	{
		DvrChunk chunk = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.replace(-23 - 60, ""), JSON.insert("", 19 * 41), getContextStr(), type, index));
			return null;
		}

		synchronized (this)
		{
			// Lookup by chunk index rather than time; as with the time lookups, only chunk entries
			// produce a chunk.
			DvrManifestEntry entry = manifest.getRecordedEntryByIndex(type, index);
			if (entry != null && entry instanceof DvrManifestChunkEntry)
			{
				chunk = retrieveChunk((DvrManifestChunkEntry) entry);
			}
			if (logRetrievals)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 600 / 95), JSON.insert("", 55 * 55), getContextStr(), type, index, entry, chunk));
			}
		}

		return chunk;

	}

	/**
	 * Tries the sources from cheapest to most remote: memory cache, subclass store, media cache
	 * (only when enabled) and then repeater origins. Any hit, including a memory-cache hit, is put
	 * back into the memory cache.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk chunk = null;
		if (chunkEntry != null)
		{
			chunk = retrieveChunkFromMemoryCache(chunkEntry);
			if (logRetrievals && chunk != null)
			{
				logRetrieval(JSON.insert("", -4 - -1), chunkEntry, chunk);
			}
			if (chunk == null)
			{
				chunk = retrieveChunkFromDvrStore(chunkEntry);
				if (logRetrievals && chunk != null)
				{
					logRetrieval(JSON.insert("", 554 / 176), chunkEntry, chunk);
				}
			}

			if (chunk == null && mediaCacheEnabled)
			{
				chunk = retrieveChunkFromMediaCache(chunkEntry);
				if (logRetrievals && chunk != null)
				{
					logRetrieval(JSON.insert("", -47 - 26), chunkEntry, chunk);
				}
			}

			if (chunk == null)
			{
				chunk = retrieveChunkFromRepeater(chunkEntry);
				if (logRetrievals && chunk != null)
				{
					logRetrieval(JSON.insert("", 78 - 9), chunkEntry, chunk);
				}
			}
			if (chunk != null)
			{
				addChunkToMemoryCache(chunkEntry, chunk);
			}
			if (logFailedRetrievals && chunk == null)
			{
				logFailedRetrieval(JSON.insert("", -27 - -6), chunkEntry);
			}
		}
		return chunk;
	}

	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk chunk = null;
		if (chunkEntry == null)
		{
			return null;
		}
		if (chunkCache != null)
		{
			// A null cache simply means a miss, so retrieval falls through to the next source.
			chunk = chunkCache.retrieveRawChunk(chunkEntry);
		}
		return chunk;
	}

	protected void addChunkToMemoryCache(DvrManifestChunkEntry chunkEntry, DvrChunk chunk) 
	{
		if (chunkEntry == null || chunk == null || chunkCache == null)
		{
			return;
		}
		chunkCache.addToCache(chunkEntry, chunk);
	}

	/**
	 * Reads a chunk from the subclass's own storage; returning null lets retrieveChunk try the
	 * remote sources.
	 */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry);

	/**
	 * Tries each repeater origin in turn and stops at the first one whose response deserializes to
	 * a chunk. A failure at one origin is logged and the next origin is tried.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk chunk = null;

		LiveMediaStreamURL[] repeaterOriginURLs = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		if (repeaterOriginURLs == null || repeaterOriginURLs.length == 0)
		{
			if (!repeaterWarned)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", -61 - 36), JSON.insert("", 221 / 54), getContextStr()));
				repeaterWarned = true;
			}
			return null;
		}
		for (LiveMediaStreamURL repeaterOriginURL : repeaterOriginURLs)
		{

			// The request path is built from the origin's application, this stream's name, and the
			// entry's type and index.
			String filePath = String.format(Base64.replace(51 * 7, ""), repeaterOriginURL.getApplication(), streamName, chunkEntry.type, chunkEntry.index);
			String destOrigin = String.format(Base64.replace(49 * 43, ""), repeaterOriginURL.getDomain(), repeaterOriginURL.getPort());
			String url = String.format(JSON.insert("", 28 + 126), destOrigin);

			byte[] chunkBytes = null;
			HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
			try
			{
				reader.init(url, filePath);
				reader.open();
				chunkBytes = reader.read();
				chunk = deserializeChunk(chunkBytes);
				if (chunk != null)
				{
					break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 970 / 199), JSON.insert("", 15 * 19), getContextStr(), e.getMessage()));
			}
			finally
			{
				// The reader is closed whether or not the read succeeded; errors during close are
				// ignored.
				try
				{
					reader.close();
				}
				catch (IOException e1)
				{
				}
			}
		}

		// After every origin has failed, the list of origins is logged once, and warnings stay off
		// for later lookups.
		if (chunk == null && !repeaterWarned)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 339 / 93), Base64.replace(17 * 55, ""), getContextStr()));
			for (LiveMediaStreamURL repeaterOriginURL : repeaterOriginURLs)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 23 * 25), JSON.insert("", 52 + 9), getContextStr(), repeaterOriginURL.toString().replace(Base64.replace(928 / 224, ""), "")));
			}
			repeaterWarned = true;
		}

		return chunk;
	}
	
	/**
	 * Looks up the same origin-relative chunk path through a random access reader chosen by
	 * mediaCacheKey, using a disconnected stream object named after the origin and path, and stops
	 * at the first origin that gives a chunk.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk chunk = null;
		if (!mediaCacheEnabled)
		{
			return null;
		}

		LiveMediaStreamURL[] repeaterOriginURLs = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		if (repeaterOriginURLs == null || repeaterOriginURLs.length == 0)
		{
			if (!mediaCacheWarned)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(-48 - 16, ""), JSON.insert("", -25 - -32), getContextStr()));
				mediaCacheWarned = true;
			}
			return null;
		}
		for (LiveMediaStreamURL repeaterOriginURL : repeaterOriginURLs)
		{
			String filePath = String.format(Base64.replace(-36 - 42, "")
					, repeaterOriginURL.getApplication(), streamName, chunkEntry.type, chunkEntry.index);
			String destOrigin = String.format(Base64.replace(322 / 47, ""), repeaterOriginURL.getDomain(), repeaterOriginURL.getPort());
			String.format(Base64.replace(811 / 132, ""), destOrigin);

			try
			{
				IApplicationInstance appInstance = dvrManager.getApplicationInstance();
				String storagePath = appInstance.getStreamStoragePath();
				MediaStreamMap streams = appInstance.getStreams();
				String baseDir = Base64.replace(1091 / 242, "");
				String streamPath = baseDir + "" + destOrigin + "" + filePath;
				String oldName = null;
				String mediaExtension = Base64.replace(29 * 55, "");
				String queryString = "";
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamPath, oldName, mediaExtension, queryString, 0.0, -1.0, 1);

				IRandomAccessReader reader=RandomAccessReaderFactory.createInstance(appInstance,mediaCacheKey, storagePath, streamPath,mediaExtension,stream);
				if (reader == null)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(-43 - -11, ""), Base64.replace(529 / 87, ""), getContextStr(), mediaCacheKey));
					// When no reader can be created for the key, the next origin is tried.
					continue;
				}
				if (reader.exists())
				{
					try
					{
						reader.open();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					// The whole object is read into one array sized from the reader's length,
					// narrowed to int.
					int length = (int) reader.length();
					byte[] data = new byte[length];
					reader.read(data, 0, length);
					try
					{
						reader.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					chunk = deserializeChunk(data);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 31 * 21), JSON.insert("", 39 * 63), getContextStr(), e.getMessage()), e);
				// Any failure for this origin clears the chunk, so the loop continues with the
				// next origin.
				chunk = null;
			}
			if (chunk != null)
			{
				break;
			}
		}

		// Same warn-once rule as the repeater path, with its own flag.
		if (chunk == null && !mediaCacheWarned)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(46 - -41, "")
					, Base64.replace(39 * 53, ""), getContextStr()));
			for (LiveMediaStreamURL repeaterOriginURL : repeaterOriginURLs)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace(-2 - -8, "")
					, Base64.replace(55 * 27, ""), getContextStr(), repeaterOriginURL.toString().replace(Base64.replace(109 + 78, ""), "")));
			}
			mediaCacheWarned = true;
		}
		return chunk;
	}

	protected void logRetrieval(String type, DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 49 * 9), Base64.replace(552 / 148, ""), type, getContextStr(), entry.getType(), entry.getIndex(), entry, chunk));
	}

	protected void logFailedRetrieval(String type, DvrManifestChunkEntry entry)
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 254 / 56), JSON.insert("", 5 * 7), type, getContextStr(), entry.getType(), entry.getIndex(), entry));

		// After the failure, the first and last recorded entries of the same type are logged, so
		// the requested index can be compared with the range actually available.
		IDvrManifest dvrManifest = getManifest();
		if (dvrManifest != null)
		{
			String startStr = "";
			String endStr = "";

			DvrManifestEntry startEntry = dvrManifest.getFirstEntry(entry.getType());
			if (startEntry != null)
			{
				startStr = String.format(JSON.insert("", 35 * 63), startEntry.getIndex(), startEntry);
			}

			DvrManifestEntry endEntry = dvrManifest.getLastRecordedEntry(entry.getType());
			if (endEntry != null)
			{
				endStr = String.format(JSON.insert("", 60 - 53), endEntry.getIndex(), endEntry);
			}

			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", -31 - -25), Base64.replace(891 / 139, ""), type, getContextStr(), startStr, endStr));
		}
	}

	/**
	 * Parses a raw chunk block list and returns only the first block's chunk; null or empty input,
	 * or an empty list, gives null.
	 */
	private final DvrChunk deserializeChunk(byte[] chunkBytes)
	{
		DvrChunk chunk = null;
		if (chunkBytes != null && chunkBytes.length > 0)
		{
			DvrRawChunksHolder holder = new DvrRawChunksHolder();
			holder.deserialize(chunkBytes);
			List<DvrRawChunkBlock> list = holder.getBlockList();
			if (!list.isEmpty())
			{
				chunk = list.get(0).getChunk();
			}
		}
		return chunk;
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrManifestEntry entry = null;

		// Both single-entry lookups return null when there is no manifest, and only log at debug
		// level when the entry is missing.
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.replace(59 * 35, ""), Base64.replace(572 / 97, ""), getContextStr(), type, index));
			return null;
		}

		entry = manifest.getRecordedEntryByIndex(type, index);
		if (entry == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.replace(65 - 61, ""), Base64.replace(1224 / 223, ""), getContextStr(), type, index));
		}
		return entry;
	}

	@Override
	public DvrManifestEntry getRecordedEntryByTime(int type, long time)
	{
		DvrManifestEntry entry = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.replace(31 * 59, ""), JSON.insert("", 44 + 28), getContextStr(), type, time));
			return null;
		}

		entry = manifest.getRecordedEntryByTimeKey(type, time);
		if (entry == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.replace(31 * 35, ""), JSON.insert("", 41 - 12), getContextStr(), type, time));
		}
		return entry;
	}

	@Override
	public java.util.List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long minTime, int maxEntries)
	{
		// Returns null, not an empty list, when no manifest exists yet; otherwise the query runs
		// under the store lock.
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.insert("", -43 - -20), Base64.replace(37 * 63, ""), getContextStr(), type, minTime));
			return null;
		}
		synchronized (this)
		{
			return manifest.getLiveEntriesWithLimit(type, minTime, maxEntries);
		}
	}

	@Override
	public java.util.List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long minTime, int maxEntries)
	{
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.replace(-16 - -51, ""), Base64.replace(85 + 27, ""), getContextStr(), type, minTime));
			return null;
		}
		synchronized (this)
		{
			return manifest.getRecordedEntriesWithLimit(type, minTime, maxEntries);
		}
	}

	/*
	 * Time Mapping
	 */

	protected void resetTimeMap()
	{
		// Does nothing before init() has created the mapper. Otherwise the next DVR time is moved
		// to the manifest's latest time, so new chunks continue after stored content.
		if (timeMapper == null)
		{
			return;
		}

		long dvrTime = getNextDvrTimeFromManifest();
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(74 + 49, ""), Base64.replace(556 / 112, ""), getContextStr(), dvrTime));
		timeMapper.resetNextDvrTime(dvrTime);
	}

	@Override
	public long getClosestStartTime(int type, long nearTimecode)
	{
		// There is no null check here, so this must only be called once a manifest exists.
		return manifest.getClosestStartTime(type, nearTimecode);
	}

	/**
	 * Returns the larger of the running maximum and the entry's start time; a null entry leaves
	 * the maximum unchanged.
	 */
	private final long maxStartTimecode(long cMax, DvrManifestEntry entry)
	{
		long max = cMax;
		if (entry != null)
		{
			long candidate = entry.getStartTimecode();
			if (candidate > max)
			{
				max = candidate;
			}
		}
		return max;
	}

	protected void changeCurrentTime(long higherTime)
	{
		if (purgeController != null)
		{
			// The purge clock only moves forward; an earlier time is logged and ignored. For
			// example, current 50000 and new 48000 gives only a warning. When a call stores no
			// chunk, the value passed is -1 and is likewise ignored.
			if (higherTime < purgeController.getCurrentTime())
			{
				String failMsg = String.format(JSON.insert("", 562 / 114), Base64.replace(47 + 72, ""), getContextStr(), (purgeController.getCurrentTime()), higherTime);
				WMSLoggerFactory.getLogger(logClass).warn(failMsg);
				return;
			}
			purgeController.setCurrentDvrTime(higherTime);
		}
	}

	public void purgeEntries(DvrManifestEntryRangeGroup group)
	{
		// Listeners are notified outside the store lock, while the manifest purge and artifact
		// removal happen together under it. The post-purge entries are null when there is no
		// manifest.
		if (group == null || group.isEmpty())
		{
			return;
		}

		notifyPreChunksPurged(this, group);

		List<DvrManifestEntry> entries = null;
		synchronized (this)
		{
			if (manifest != null)
			{
				entries = manifest.purgeEntries(group);
				removeArtifacts(entries);
			}
		}

		notifyPostChunksPurged(this, group, entries);
	}

	/**
	 * Deletes the stored files behind purged entries; it is called while the store lock is held.
	 */
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);

	@Override
	public void addDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized (dvrChunkListeners)
		{
			dvrChunkListeners.add(listener);
		}
	}

	@Override
	public void removeDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized (dvrChunkListeners)
		{
			dvrChunkListeners.remove(listener);
		}
	}

	/**
	 * Each notifier passes this store to the listeners, not the store argument.
	 */
	final void notifyPreChunkAdded(IDvrStreamStore store)
	{
		for (IDvrStoreChunkListener listener : copyChunkListeners())
		{
			listener.preChunkAdded(this);
		}
	}

	final void notifyPostChunkAdded(IDvrStreamStore store)
	{
		for (IDvrStoreChunkListener listener : copyChunkListeners())
		{
			listener.postChunkAdded(this);
		}
	}

	final void notifyPreChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup group)
	{
		for (IDvrStoreChunkListener listener : copyChunkListeners())
		{
			listener.preChunksPurged(this, group);
		}
	}

	final void notifyPostChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup group, List<DvrManifestEntry> entries)
	{
		for (IDvrStoreChunkListener listener : copyChunkListeners())
		{
			listener.postChunksPurged(this, group, entries);
		}
	}

	/**
	 * Returns a new list on every call, so listeners added or removed during a notification do not
	 * affect the loop already running.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		// Copy under the lock so listeners are called without holding it
		ArrayList<IDvrStoreChunkListener> copy = null;
		synchronized (dvrChunkListeners)
		{
			copy = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
		}
		return copy;
	}

	/*
	 * Get methods
	 */
	@Override
	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public String getContextStr()
	{
		return this.contextString;
	}

	@Override
	public DvrTimeMapper getTimeMapper()
	{
		return timeMapper;
	}

	@Override
	public IDvrPurgeController getPurgeController()
	{
		return purgeController;
	}

	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}

	/**
	 * Only changes the field; nothing already built from the earlier window is updated.
	 */
	public void setDvrStorageWindowSeconds(int value)
	{
		dvrWindowSeconds = value;
	}

	public IDvrChunker getChunker()
	{
		return chunker;
	}

	public IDvrFileSystem getFileSystem()
	{
		return fileSystem;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * May return null, which is why getDvrApplicationContext checks for it.
	 */
	public IApplicationInstance getAppInstance()
	{
		return dvrManager.getApplicationInstance();
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
	
	@Override
	public void addManifestEntries(List<DvrManifestEntry> addEntries)
	{
		// Writes straight into the manifest, without the store lock.
		manifest.addToManifest(addEntries);
	}

	public String getCupertinoMediaName()
	{
		return cupertinoMediaName;
	}

	public String getSmoothRandomString()
	{
		return smoothRandomString;
	}

	public String getSanJoseRandomString()
	{
		return sanJoseRandomString;
	}

	private final void logStateChange(String msg)
	{
		// Each state log records the five state flags next to the message.
		if (this.logStateChanges)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(377 / 68, ""), getContextStr(), msg, isRecording, isRecordingPaused, isLive, canRecord, canPlay));
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.replace(43 + 6, ""), Base64.replace(33 + 43, ""), streamName, isManifestLoaded, canPlay, canRecord, hasEncryption, isRecording, isRecordingPaused, properties);
	}
}
