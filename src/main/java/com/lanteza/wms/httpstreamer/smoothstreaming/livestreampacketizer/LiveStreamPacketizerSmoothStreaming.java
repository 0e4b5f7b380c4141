/*
 * Turns one live media stream into fragmented output plus a text manifest. Packets reach a packet
 * handler through internalHandlePacket, and that handler calls back into the start, add, end and
 * header methods for the audio and video tracks. Each fragment waits in a pending map keyed by its
 * start timecode until its header call. The header call then builds the finished fragment, stores
 * it in a trimmed fragment list and rebuilds the manifest. Every step is also pushed as an item
 * onto a per-track repeater list under reapeaterItemsLock, which keeps a shared sequence counter.
 * The manifest strings are rebuilt under ismcXMLLock and read back through synchronized getters.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * init must run before any packet arrives, because it sets the fragment-list limits, the stream
 * id, the key info and the packet handler that drives the callbacks below.
 */
public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Factor between the millisecond settings and the fragment timecode units. For example, a
	 * 24000 ms manifest target becomes 240,000,000 units, and durations are divided by it again
	 * for logging and for getPlaylistDuration.
	 */
	public final static int MILLISTOSILVERLIGHT = 10000;

	/**
	 * The type values given to these lists (9 and 8) are the same values the video and audio
	 * repeater items carry.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	
	/**
	 * Holds fragments from their start call until their header call. Each entry is keyed by start
	 * timecode, so a second start with the same timecode replaces the first entry. These are plain
	 * maps, and nothing in this class locks them.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	

	/**
	 * Replaced as a whole by each manifest rebuild; readers get it through getXMLISMC.
	 */
	protected String xmlISMC = JSON.insert("", 22 - -21);
	protected String xmlSmoothStreamingMedia = "";
	
	/**
	 * The published manifest parts. They are written only inside updateISMCXML while holding
	 * ismcXMLLock, and each getter reads them under the same lock.
	 */
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	
	
	/**
	 * Also handed to dataTracks, so data-track changes and manifest rebuilds use one lock.
	 */
	protected Object ismcXMLLock = new Object();

	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();
	
	/**
	 * Defaults only; init overwrites each one it looks up when the stream's properties hold a
	 * value.
	 */
	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = 4;
	protected int smoothManifestTargetDuration = 24000;
	protected int smoothManifestMinFragmentCount = 4;
	protected int smoothRepeaterTargetDuration = 24000;
	protected int smoothRepeaterMinFragmentCount = 4;
	protected int smoothPlayReadyH264ClearSize = 5; 
	
	protected int smoothFragmentTargetAudioDuration = 2*1000; // ms
	protected int smoothFragmentMaximumAudioDuration = 20*1000; // ms

	/**
	 * Per-track fragment counters. They start at 0 and grow by one on each start call, and
	 * clearing a track does not reset them.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	/**
	 * A negative value turns off per-fragment logging, 0 logs every fragment, and a positive n
	 * logs fragment ids 0 through n. For example, 10 gives eleven log lines.
	 */
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = 0;
	protected boolean alignAudioWithVideo = false;

	/**
	 * Guards both repeater lists, repeaterSeq and the three key and encryptor fields.
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counts items added to either repeater list, so it grows across audio and video together.
	 */
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	
	/**
	 * Built with ismcXMLLock, so it shares the manifest lock.
	 */
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	protected String contextStr = "";
	
	protected IHTTPStreamerApplicationContext appContext = null;

	/**
	 * Callers can hold this lock to read several manifest getters as one consistent snapshot.
	 */
	public Object getManifestLock() {
		return ismcXMLLock;
	}
	
	/**
	 * Both repeater lists get the same lock object, so adding an item and bumping repeaterSeq
	 * happen as one locked step for either track.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		super();
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}

	@Override
	public void init(String streamName, String streamType, IApplicationInstance appInstance, LiveStreamPacketizerItem streamPacketizerItem)
	{
		// The base class is set up first, because getProperties below reads from it.
		super.init(streamName, streamType, appInstance, streamPacketizerItem);
		
		// The second argument asks for the context to be created if it does not yet exist. It is
		// needed later for the video codec id override.
		appContext = appInstance.getHTTPStreamerApplicationContext(JSON.insert("", 47 - 38), true);
		// Prefixes every log line for this stream.
		contextStr = appInstance.getContextStr()+streamName;
		
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();

		// Each lookup passes the current value as its default, so a missing key keeps the field's
		// initial value.
		readAheadSize = props.getPropertyInt(JSON.insert("", -4 - 33), readAheadSize);
		smoothBufferTargetDuration = props.getPropertyInt(Base64.replace(-56 - 28, ""), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(JSON.insert("", 45 * 25), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(Base64.replace(-14 - -3, ""), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(JSON.insert("", 709 / 175), smoothRepeaterTargetDuration);
		smoothBufferMinFragmentCount = props.getPropertyInt(Base64.replace(1407 / 209, ""), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(JSON.insert("", 47 * 19), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(JSON.insert("", 25 + 46), smoothRepeaterMinFragmentCount);
		dvrWindowDuration = props.getPropertyLong(Base64.replace(22 - 51, ""), dvrWindowDuration);
		smoothPlayReadyH264ClearSize = props.getPropertyInt(JSON.insert("", 925 / 180), smoothPlayReadyH264ClearSize);
		
		smoothFragmentTargetAudioDuration = props.getPropertyInt(Base64.replace(7 - 40, ""), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(JSON.insert("", 1638 / 251), smoothFragmentMaximumAudioDuration);
		alignAudioWithVideo = props.getPropertyBoolean(JSON.insert("", 21 + 124), alignAudioWithVideo);
		
		// Two keys feed this field; when both are present the later lookup wins, because its
		// default is the earlier result.
		maxChunkLogCount = props.getPropertyInt(JSON.insert("", 1011 / 184), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(JSON.insert("", 18 + 35), maxChunkLogCount);
		
		packetSortTime = props.getPropertyInt(Base64.replace(33 * 63, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.replace(16 - 34, ""), packetSortTime);
	
		// The packetizer properties are read first and the application properties second, so an
		// application-level value overrides the stream-level one.
		enableDataEvents = props.getPropertyBoolean(JSON.insert("", -11 - 61), enableDataEvents);
		enableDataEvents = appProps.getPropertyBoolean(JSON.insert("", 121 + 53), enableDataEvents);
		dataEventFrequency = props.getPropertyInt(JSON.insert("", 732 / 107), dataEventFrequency);
		dataEventFrequency = appProps.getPropertyInt(JSON.insert("", 50 - -20), dataEventFrequency);

		
		// The three fragment lists get identical limits, so audio, video and data are trimmed
		// against the same targets.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);

		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);
		
		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);
		
		// Application properties are read last, so they take precedence over the packetizer
		// properties for the version numbers.
		smoothStreamingMediaMajorVersion = props.getPropertyInt(JSON.insert("", 13 * 31), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(Base64.replace(70 + 101, ""), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(JSON.insert("", 43 * 43), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(JSON.insert("", 1073 / 164), smoothStreamingMediaMinorVersion);

		// randomize stream id
		boolean randomizeStreamId = false;
		// Four lookups in a row; the last key that is present decides. When the result is false,
		// randomStreamId stays empty.
		randomizeStreamId = props.getPropertyBoolean(JSON.insert("", 29 + 60), randomizeStreamId);
		randomizeStreamId = appProps.getPropertyBoolean(Base64.replace(9 + 49, ""), randomizeStreamId);
		randomizeStreamId = props.getPropertyBoolean(Base64.replace(33 + 53, ""), randomizeStreamId);
		randomizeStreamId = appProps.getPropertyBoolean(Base64.replace(55 - 48, ""), randomizeStreamId);
		// Eight random characters after a fixed prefix. Because it is set here once, every
		// manifest rebuild for this stream reuses the same id.
		if(randomizeStreamId)
			randomStreamId = JSON.insert("", 31 * 55)+HTTPStreamerUtils.getRandomString(8)+"";
		

		// support PlayReady
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		// An empty key info object is created when none is stored, so the module hook below can
		// still fill it in.
		if (keyInfo == null)
		{
			keyInfo = new PlayReadyKeyInfo();
		}
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
		// Only a key info that the module hook or the stored data made complete is kept. Otherwise
		// the stream stays unencrypted and no protection section is written.
		if (!keyInfo.isComplete())
			keyInfo = null;
		if (keyInfo != null)
		{
			setPlayReadKeyInfo(keyInfo);
		}
		
		// Runs last, after every setting above is in place, because the handler is initialised
		// with this packetizer.
		packetHandler.init(this);
	}

	/**
	 * Each call builds new audio and video encryptors from the key, or drops both when given null.
	 * The swap happens under the repeater lock, which also guards getPlayReadKeyInfo, so readers
	 * there never see a key without its encryptors. The log line is written after the lock is
	 * released.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		synchronized (reapeaterItemsLock)
		{
			playReadyKeyInfo = keyInfo;
			if (keyInfo != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(keyInfo);
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(keyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}
		if (keyInfo != null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.insert("", 69 - 17) + contextStr + Base64.replace(47 + 33, "")+PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId())+Base64.replace(51 - -39, "") + keyInfo.getKeyIdAsString());
		}
	}
	
	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized (reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
	}
	
	/**
	 * Passes the stream to the current packet handler. After internalResetStream, that is a new
	 * handler.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Replaces the packet handler so no per-stream state carries over, then clears both tracks.
	 * Each clear also pushes a clear marker onto its repeater list.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.insert("", 31 + 47)+stream.getContextStr()+"");
		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);
		clearFragmentAudio();
		clearFragmentVideo();
	}

	/**
	 * Marks the packetizer as active with the current time before the packet is processed, and the
	 * handler gets that same time value.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		long curTime = System.currentTimeMillis();
		touch(curTime);
		packetHandler.handlePacket(curTime, stream, amfPacket);
	}

	/**
	 * Returns the audio list's own sequence. getRepeaterLastSeqence gives the shared count over
	 * both tracks.
	 */
	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	/**
	 * Fills the caller's list with audio items, using repeaterSeq as the starting point. This
	 * parameter shadows the field of the same name.
	 */
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long repeaterSeq)
	{
		repeaterListAudio.getRepeaterItems(repeaterItems, repeaterSeq);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * Read under the repeater lock so it matches the lists at the moment of reading.
	 */
	public long getRepeaterLastSeqence()
	{
		synchronized(reapeaterItemsLock)
		{
			return repeaterSeq;
		}
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long repeaterSeq)
	{
		repeaterListVideo.getRepeaterItems(repeaterItems, repeaterSeq);
	}
	
	/**
	 * Adds the item and bumps the shared counter under one lock. Trimming is asked for only by the
	 * end step, and it trims against the earliest last start time across audio and video.
	 */
	private final void addRepeaterItemAudio(SmoothStreamingRepeaterHolder repeaterItem, boolean doTrim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(repeaterItem);
			repeaterSeq++;
			if (doTrim)
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastFragmentStartTimecode());
		}
	}

	private final void addRepeaterItemVideo(SmoothStreamingRepeaterHolder repeaterItem, boolean doTrim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(repeaterItem);
			repeaterSeq++;
			if (doTrim)
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastFragmentStartTimecode());
		}
	}
	
	/**
	 * Turns a pending fragment into a stored one. The header bytes go in first and then every
	 * frame's fragments in arrival order, so the stored bytes are the header followed by the
	 * media. The duration set by the end step is read here, so the end call must come before the
	 * header call.
	 */
	private final void addFragmentAndTrim(SmoothStreamingFragments pSSFs, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader fragmentHeader, long timecode)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(pendingFragment.startTime);
		fragment.setStopTimecode(pendingFragment.startTime + pendingFragment.duration);
		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		fragment.setDuration(pendingFragment.duration);
		
		PacketFragmentList fragmentList = fragment.getFragmentList();
		fragmentList.addPacketFragment(fragmentHeader.getHeaderData());
		for(IMP4MediaPacket frame : (List<IMP4MediaPacket>)pendingFragment.frames)
			fragmentList.addPacketFragments(frame.getFragmentList());
		
		// Stored under its start timecode, the same key that the getAudioPacket and getVideoPacket
		// lookups use.
		pSSFs.addFragment(fragment.getStartTimecode(), fragment);
		// The trim point was computed by the caller before this fragment was added.
		pSSFs.trim(timecode);
		// The manifest is rebuilt after every stored fragment, so it always reflects the trimmed
		// list.
		updateISMCXML();
	}

	/**
	 * Drops pending and stored audio and rebuilds the manifest. It then pushes a clear marker with
	 * repeater type 5 without trimming.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();
		SmoothStreamingRepeaterHolder mediaPacket = new SmoothStreamingRepeaterHolder();
		mediaPacket.setType(8);
		mediaPacket.setRepeaterType(5);
		addRepeaterItemAudio(mediaPacket, false);
	}
	
	/**
	 * The first step for an audio fragment. It takes the next id and opens the pending entry, then
	 * pushes a start marker with repeater type 1.
	 */
	public void startFragmentAudio(long startTimecode)
	{
		HTTPStreamerPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTimecode;
		pendingFragment.fragmentId = nextFragmentIdAudio;
		nextFragmentIdAudio++;
		// The key is the start timecode, so the later add, end and header calls must pass that
		// same value to find this entry.
		pendingAudioFragments.put(new Long(startTimecode), (SmoothStreamingPendingFragment)pendingFragment);

		SmoothStreamingRepeaterHolder mediaPacket = new SmoothStreamingRepeaterHolder();
		mediaPacket.setFragmentId(pendingFragment.fragmentId);
		mediaPacket.setType(8);
		mediaPacket.setRepeaterType(1);
		mediaPacket.setStartTime(startTimecode);
		addRepeaterItemAudio(mediaPacket, false);
	}
	
	/**
	 * A null packet is ignored. A packet for a start timecode with no pending entry is logged and
	 * dropped.
	 */
	public void addFragmentAudioMediaPacket(long startTimecode, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket == null)
			return;
		
		HTTPStreamerPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTimecode));
		if (pendingFragment != null)
		{
			// Frames are kept in arrival order; recalculateDuration and addFragmentAndTrim depend
			// on that order.
			pendingFragment.frames.add(mediaPacket);
			SmoothStreamingRepeaterHolder repeaterMediaPacket = new SmoothStreamingRepeaterHolder();
			repeaterMediaPacket.setFragmentId(pendingFragment.fragmentId);
			repeaterMediaPacket.setType(8);
			repeaterMediaPacket.setRepeaterType(2);
			repeaterMediaPacket.setStartTime(startTimecode);
			repeaterMediaPacket.setMediaPacket(mediaPacket);
			addRepeaterItemAudio(repeaterMediaPacket, false);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.insert("", -7 - -4) + getContextStr() + Base64.replace(525 / 149, "") + startTimecode);
		}
	}

	/**
	 * Returns the smaller of the two tracks' last start timecodes. A value of 0 or less counts as
	 * absent. For example, audio 50,000,000 and video 48,000,000 give 48,000,000; audio 0 and
	 * video 48,000,000 give 48,000,000; both absent gives -1.
	 */
	private final long getLastFragmentStartTimecode()
	{
		long timecodeAudio = audioFragments.getLastStartTimecode();
		long timecodeVideo = videoFragments.getLastStartTimecode();
		
		if (timecodeAudio > 0 && timecodeVideo > 0)
			return Math.min(timecodeAudio, timecodeVideo);
		if (timecodeAudio > 0)
			return timecodeAudio;
		if (timecodeVideo > 0)
			return timecodeVideo;
		return -1;
	}
	
	/**
	 * The last step for an audio fragment. It removes the pending entry, so a repeated header call
	 * for the same timecode does nothing.
	 */
	public void setFragmentAudioHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(startTimecode));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = mediaInfoAudio;
			// The trim point is taken before this fragment is added, so it does not include the
			// fragment's own start.
			addFragmentAndTrim(audioFragments, pendingFragment, fragmentHeader, getLastFragmentStartTimecode());
			
			SmoothStreamingRepeaterHolder repeaterMediaPacket = new SmoothStreamingRepeaterHolder();
			repeaterMediaPacket.setFragmentId(pendingFragment.fragmentId);
			repeaterMediaPacket.setType(8);
			repeaterMediaPacket.setRepeaterType(3);
			repeaterMediaPacket.setStartTime(startTimecode);
			repeaterMediaPacket.setFragmentHeader(fragmentHeader);
			repeaterMediaPacket.setMediaInfoAudio(mediaInfoAudio);
			// The header item is pushed without trimming; only the end step trims the repeater
			// list.
			addRepeaterItemAudio(repeaterMediaPacket, false);

			// The duration is divided by 10000 so it prints in milliseconds.
			if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount))
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.insert("", 379 / 100) + getContextStr() + Base64.replace(625 / 178, "") + pendingFragment.fragmentId + JSON.insert("", 86 - 56) + pendingFragment.frames.size() + JSON.insert("", 57 * 27) + pendingFragment.duration/10000);
		}
	}
	
	/**
	 * Rebuilds a duration from the frame timecodes when end minus start comes out negative. A
	 * backwards step reuses the last good gap. For example, frames at 100, 200, 150 and 300 with
	 * an end of 250 add 100, then 100 reused, then 150, and finally 150 reused for the end, giving
	 * 500. A fragment with no frames gives 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long endTimecode)
	{
		long totalDuration = 0;
		long lastTimecode = -1;
		long lastDuration = 0;
		for(IMP4MediaPacket mp4MediaPacket : (List<IMP4MediaPacket>)pendingFragment.frames)
		{
			long timecode = mp4MediaPacket.getTimecode();
			if (lastTimecode < 0)
			{
				lastTimecode = timecode;
			}
			else
			{
				long duration = timecode - lastTimecode;
				if (duration < 0)
					duration = lastDuration;
				else
					lastDuration = duration;
				totalDuration += duration;
				lastTimecode = timecode;
			}
		}
		if (lastTimecode >= 0)
		{
			long duration = (endTimecode - lastTimecode);
			if (duration < 0)
				duration = lastDuration;
			totalDuration += duration;
		}
		return totalDuration;
	}
	
	/**
	 * Fixes the fragment's duration while keeping it pending, so the header call that follows can
	 * read it. This is the only step that trims the audio repeater list.
	 */
	public void endFragmentAudio(long startTimecode, long endTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTimecode));
		if (pendingFragment != null)
		{
			// Normally just end minus start. For example, a start of 10,000,000 and an end of
			// 30,000,000 give 20,000,000; only a negative result falls back to the frame-by-frame
			// sum.
			pendingFragment.duration = endTimecode - startTimecode;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, endTimecode);
			
			SmoothStreamingRepeaterHolder repeaterMediaPacket = new SmoothStreamingRepeaterHolder();
			repeaterMediaPacket.setFragmentId(pendingFragment.fragmentId);
			repeaterMediaPacket.setType(8);
			repeaterMediaPacket.setRepeaterType(4);
			repeaterMediaPacket.setStartTime(startTimecode);
			repeaterMediaPacket.setEndTime(endTimecode);
			addRepeaterItemAudio(repeaterMediaPacket, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.insert("", 100 + 111) + getContextStr() + JSON.insert("", -45 - 3) + startTimecode);
		}
	}

	/**
	 * Works like the audio clear, for video: pending and stored fragments are dropped and a type 5
	 * marker is pushed.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();
		SmoothStreamingRepeaterHolder mediaPacket = new SmoothStreamingRepeaterHolder();
		mediaPacket.setType(9);
		mediaPacket.setRepeaterType(5);
		addRepeaterItemVideo(mediaPacket, false);
	}
	
	/**
	 * Opens a pending video fragment. It follows the same rules as startFragmentAudio, with its
	 * own id counter.
	 */
	public void startFragmentVideo(long startTimecode)
	{
		HTTPStreamerPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTimecode;
		pendingFragment.fragmentId = nextFragmentIdVideo;
		nextFragmentIdVideo++;
		pendingVideoFragments.put(new Long(startTimecode), (SmoothStreamingPendingFragment)pendingFragment);

		SmoothStreamingRepeaterHolder mediaPacket = new SmoothStreamingRepeaterHolder();
		mediaPacket.setFragmentId(pendingFragment.fragmentId);
		mediaPacket.setType(9);
		mediaPacket.setRepeaterType(1);
		mediaPacket.setStartTime(startTimecode);
		addRepeaterItemVideo(mediaPacket, false);
	}
	
	/**
	 * Follows the same rules as addFragmentVideoMediaPacket's audio counterpart: null packets are
	 * ignored and unknown timecodes are only logged.
	 */
	public void addFragmentVideoMediaPacket(long startTimecode, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket == null)
			return;
		
		HTTPStreamerPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTimecode));
		if (pendingFragment != null)
		{
			pendingFragment.frames.add(mediaPacket);
			SmoothStreamingRepeaterHolder repeaterMediaPacket = new SmoothStreamingRepeaterHolder();
			repeaterMediaPacket.setFragmentId(pendingFragment.fragmentId);
			repeaterMediaPacket.setType(9);
			repeaterMediaPacket.setRepeaterType(2);
			repeaterMediaPacket.setStartTime(startTimecode);
			repeaterMediaPacket.setMediaPacket(mediaPacket);
			addRepeaterItemVideo(repeaterMediaPacket, false);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.replace(-6 + 47, "") + getContextStr() + JSON.insert("", -17 - 26) + startTimecode);
		}
	}

	/**
	 * Finishes a video fragment as setFragmentAudioHeader does for audio. It needs the end call to
	 * have set the duration first.
	 */
	public void setFragmentVideoHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(startTimecode));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mediaInfoVideo;
			addFragmentAndTrim(videoFragments, pendingFragment, fragmentHeader, getLastFragmentStartTimecode());
			
			SmoothStreamingRepeaterHolder mediaPacket = new SmoothStreamingRepeaterHolder();
			mediaPacket.setFragmentId(pendingFragment.fragmentId);
			mediaPacket.setType(9);
			mediaPacket.setRepeaterType(3);
			mediaPacket.setStartTime(startTimecode);
			mediaPacket.setFragmentHeader(fragmentHeader);
			mediaPacket.setMediaInfoVideo(mediaInfoVideo);
			addRepeaterItemVideo(mediaPacket, false);

			if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount))
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.insert("", 43 * 39) + getContextStr() + JSON.insert("", 628 / 164) + pendingFragment.fragmentId + JSON.insert("", 39 * 13) + pendingFragment.frames.size() + Base64.replace(28 - -13, "") + pendingFragment.duration/10000);
		}
	}

	/**
	 * Sets the video fragment's duration and trims the video repeater list. The entry stays
	 * pending until its header arrives.
	 */
	public void endFragmentVideo(long startTimecode, long endTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTimecode));
		if (pendingFragment != null)
		{
			pendingFragment.duration = endTimecode - startTimecode;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, endTimecode);
		
			SmoothStreamingRepeaterHolder mediaPacket = new SmoothStreamingRepeaterHolder();
			mediaPacket.setFragmentId(pendingFragment.fragmentId);
			mediaPacket.setType(9);
			mediaPacket.setRepeaterType(4);
			mediaPacket.setStartTime(startTimecode);
			mediaPacket.setEndTime(endTimecode);
			addRepeaterItemVideo(mediaPacket, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.replace(84 + 5, "") + getContextStr() + Base64.replace(940 / 188, "") + startTimecode);
		}
	}

	/**
	 * Rebuilds the whole manifest from the current fragment lists. Each piece is built into a
	 * local first, and the fields are swapped in together under ismcXMLLock. When all three lists
	 * are empty nothing is written, so the fields keep their last values. An exception before the
	 * locked block also leaves the previous manifest in place.
	 */
	public void updateISMCXML()
	{
		try
		{
			long[] startStopTimecodes;
			String xmlSuffix;

			String xmlStreamIndexVideo = "";
			String xmlQualityLevelVideo = "";
			StringBuffer xmlSamplesVideo = new StringBuffer();
			String xmlStreamIndexAudio = "";
			String xmlQualityLevelAudio = "";
			StringBuffer xmlSamplesAudio = new StringBuffer();
			StringBuffer xmlSamplesData = new StringBuffer();
			StringBuffer xmlData = new StringBuffer();
			StringBuffer xmlProtection = new StringBuffer();
			
			int videoFragmentCount = videoFragments.size();
			int audioFragmentCount = audioFragments.size();
			int dataFragmentCount = dataFragments.size();
			
			if (videoFragmentCount > 0 || audioFragmentCount > 0 || dataFragmentCount > 0)
			{
				// Stays at -1 when neither audio nor video yields start and stop values; the -1
				// bounds are then passed on to getTimeInfo.
				long minUsedDuration = -1;
				long maxUsedDuration = -1;
				{
					// Index 0 is used as the start, index 1 as the stop, and index 2 only to widen
					// the window. A null result means the list gave no range, and the cases below
					// cover either track missing.
					startStopTimecodes = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
					long[] videoStartStopTimecodes = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
					// The window is at least the manifest target in timecode units. It grows to
					// index 2 of either track when that is larger.
					long maxWindowDuration = smoothManifestTargetDuration*MILLISTOSILVERLIGHT;
					if (startStopTimecodes != null)
						maxWindowDuration = Math.max(maxWindowDuration, startStopTimecodes[2]);
					if (videoStartStopTimecodes != null)
						maxWindowDuration = Math.max(maxWindowDuration, videoStartStopTimecodes[2]);
					
					// With both tracks present, the shared overlap is the later start to the
					// earlier stop. For example, audio 0 to 300,000,000 and video 20,000,000 to
					// 290,000,000 give an overlap of 270,000,000. With a 240,000,000 window, the
					// range becomes 50,000,000 to 290,000,000.
					if (startStopTimecodes != null && videoStartStopTimecodes != null)
					{
						long minStart = Math.max(startStopTimecodes[0], videoStartStopTimecodes[0]);
						long maxStop = Math.min(startStopTimecodes[1], videoStartStopTimecodes[1]);
						if ((maxStop - minStart) >= maxWindowDuration)
				    	{
				    		maxUsedDuration = maxStop;
				    		minUsedDuration = maxUsedDuration - maxWindowDuration;
				    		// When the window would start before 0, it is moved to start at 0 with
				    		// the same length.
				    		if (minUsedDuration < 0)
				    		{
				    			minUsedDuration = 0;
				    			maxUsedDuration = minUsedDuration + maxWindowDuration;
				    		}
				    	}
				    	else if ((maxStop - minStart) > 0)
				    	{
				    		// When the overlap is shorter than the window, the window starts at
				    		// the overlap's start. If it then runs past the later of the two
				    		// stops, it is pulled back to end there.
				    		minUsedDuration = minStart;
				    		maxUsedDuration = minUsedDuration + maxWindowDuration;
				    		if (maxUsedDuration > Math.max(startStopTimecodes[1], videoStartStopTimecodes[1]))
				    		{
					    		maxUsedDuration = Math.max(startStopTimecodes[1], videoStartStopTimecodes[1]);
					    		minUsedDuration = maxUsedDuration - maxWindowDuration;
					    		if (minUsedDuration < 0)
					    		{
					    			minUsedDuration = 0;
					    			maxUsedDuration = minUsedDuration + maxWindowDuration;
					    		}
				    		}
				    	}
				    	else
				    	{
				    		// With no overlap, the window ends at the later stop of the two
				    		// tracks.
				    		maxUsedDuration = Math.max(startStopTimecodes[1], videoStartStopTimecodes[1]);
				    		minUsedDuration = maxUsedDuration - maxWindowDuration;
				    		if (minUsedDuration < 0)
				    		{
				    			minUsedDuration = 0;
				    			maxUsedDuration = minUsedDuration + maxWindowDuration;
				    		}
				    	}
					}
					else if (startStopTimecodes != null)
					{
						// When only audio gives a range, the window ends at its stop.
						maxUsedDuration = startStopTimecodes[1];
						minUsedDuration = maxUsedDuration - maxWindowDuration;
						if (minUsedDuration < 0)
						{
							minUsedDuration = 0;
							maxUsedDuration = minUsedDuration + maxWindowDuration;
						}
					}
					else if (videoStartStopTimecodes != null)
					{
						// When only video gives a range, the window ends at its stop.
						maxUsedDuration = videoStartStopTimecodes[1];
						minUsedDuration = maxUsedDuration - maxWindowDuration;
						if (minUsedDuration < 0)
						{
							minUsedDuration = 0;
							maxUsedDuration = minUsedDuration + maxWindowDuration;
						}
					}
				}			
				
				// ismc XML
				xmlSuffix = JSON.insert("", 43 - 22)+smoothStreamingMediaMajorVersion+Base64.replace(39 * 9, "")+smoothStreamingMediaMinorVersion+Base64.replace(488 / 96, "")+readAheadSize+Base64.replace(35 - 5, "")+(dvrWindowDuration*10000L)+Base64.replace(71 - 51, "")+"\n";

				// audio
				if (audioFragmentCount > 0)
				{
					// Holding the list's lock keeps the media info and the time entries from
					// changing while this track's text is built.
					synchronized(audioFragments.getLock())
					{
						// Comes from the stored audio fragments. The list is known to be non-empty
						// here, and the code reads this without a null check.
						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
						xmlStreamIndexAudio = Base64.replace(195 / 59, "")+randomStreamId+JSON.insert("", 19 - 54)+Base64.replace(33 * 5, "")+JSON.insert("", 57 - -28)+Base64.replace(27 - 33, "")+JSON.insert("", 31 * 31)+"\n";
						
						String codecPrivateDataHex = "";
						// The codec data part is added only when the wave format bytes exist, and
						// then as a hex string.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null) {
							codecPrivateDataHex = Base64.replace(4 - 14, "") + BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx()) + "";
						}
						
						String audioFourCC = mediaInfoAudio.getAudioFourCC();
						
						xmlQualityLevelAudio = JSON.insert("", -27 - -56)+audioFourCC+JSON.insert("", 64 - 36)+mediaInfoAudio.getAudioSamplingRate()+Base64.replace(312 / 80, "")+mediaInfoAudio.getAudioChannels()+Base64.replace(5 * 63, "")+mediaInfoAudio.getAudioBitsPerSample()+JSON.insert("", 21 + 34)+mediaInfoAudio.getAudioPacketSize()+Base64.replace(31 * 19, "")+mediaInfoAudio.getAudioTag()+""+codecPrivateDataHex+JSON.insert("", -9 - -49)+"\n";
						
						// The manifest sample entries are the list's fragments inside the computed
						// window, with at least the manifest minimum count.
						List<long[]> timeInfo = audioFragments.getTimeInfo(minUsedDuration, maxUsedDuration, smoothManifestMinFragmentCount);
						Iterator<long[]> it = timeInfo.iterator();
						int cnt = 0;
						while (it.hasNext())
						{
							long[] startStop = it.next();
							cnt++;
							String durationAttr = "";
							// Only the last sample entry carries an explicit duration, which is
							// its stop minus its start.
							if (cnt == timeInfo.size())
								durationAttr = Base64.replace(82 + 49, "") + (startStop[1]-startStop[0]) + "";
							xmlSamplesAudio.append(Base64.replace(11 - -50, "") + startStop[0] + "" + durationAttr + JSON.insert("", -55 - 12) + "\n");
						}
					}
				}
				
				// video
				if (videoFragmentCount > 0)
				{
					// Mirrors the audio block under the video list's lock.
					synchronized(videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
					
						xmlStreamIndexVideo = JSON.insert("", 11 * 47)+mediaInfoVideo.getVideoWidth()+Base64.replace(14 + 25, "")+mediaInfoVideo.getVideoHeight()+Base64.replace(3 + 36, "")+mediaInfoVideo.getDisplayWidth()+Base64.replace(22 + 90, "")+mediaInfoVideo.getDisplayHeight()+JSON.insert("", 19 * 33)+randomStreamId+Base64.replace(127 - 61, "")+Base64.replace(37 * 17, "")+Base64.replace(29 * 49, "")+JSON.insert("", -19 + 53)+JSON.insert("", 43 * 59)+"\n";
	
						String codecPrivateDataHex = "";
						if (mediaInfoVideo.getVideoCodecPrivateData() != null) {
							codecPrivateDataHex = Base64.replace(31 + 28, "") + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + "";
						}
						
						String videoFourCC = mediaInfoVideo.getVideoFourCC();
						// When the stored fourCC equals one fixed value, the codec id from the
						// application context replaces it. This needs appContext to be the casted
						// type; any exception here lands in the outer catch.
						if (appContext != null && JSON.insert("", 85 + 8).equals(videoFourCC))
						{
							videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
						}
						
						xmlQualityLevelVideo = JSON.insert("", 121 + 22)+videoFourCC+JSON.insert("", -49 - 45)+mediaInfoVideo.getVideoWidth()+JSON.insert("", 124 + 10)+mediaInfoVideo.getVideoHeight()+""+codecPrivateDataHex+JSON.insert("", 1463 / 224)+"\n";
	
						List<long[]> timeInfo = videoFragments.getTimeInfo(minUsedDuration, maxUsedDuration, smoothManifestMinFragmentCount);
						Iterator<long[]> it = timeInfo.iterator();
						int cnt = 0;
						while (it.hasNext())
						{
							long[] startStop = it.next();
							cnt++;
							String durationAttr = "";
							if (cnt == timeInfo.size())
								durationAttr = JSON.insert("", -19 - -2) + (startStop[1]-startStop[0]) + "";
							xmlSamplesVideo.append(Base64.replace(424 / 91, "") + startStop[0] + "" + durationAttr + Base64.replace(-38 - -25, "") + "\n");
						}
					}
				}
				
				// The data section is built only when data fragments exist. It still comes out
				// empty when no track handler is set.
				if (dataFragmentCount > 0)
				{
					appendDataTrackXml(xmlData, minUsedDuration, maxUsedDuration, dataTrackHandler);
				}

				// The protection section is written only while a key is set. A key without header
				// bytes writes an empty encoded header.
				if (playReadyKeyInfo != null)
				{
					// write encryption information
					String protectionXMLHeaderBase64 = "";
					byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();
					if (protectionHeaderBytes != null)
						protectionXMLHeaderBase64 = Base64.encodeBytes(protectionHeaderBytes, 8);
					xmlProtection.append(JSON.insert("", 27 * 23));
					xmlProtection.append(Base64.replace(37 * 41, "") + protectionXMLHeaderBase64 + Base64.replace(-27 - -23, "") + "\n");
					xmlProtection.append(JSON.insert("", 20 - 44));
				}
				
				// xml out
				StringBuffer out = new StringBuffer();
				// Everything below swaps in the new values, so the getters never see half of one
				// rebuild and half of another.
				synchronized(ismcXMLLock)
				{
					out.append(Base64.replace(3 * 31, ""));

					out.append(xmlSuffix);

					// The header line is kept separately for getXMLSmoothStreamingMedia.
					xmlSmoothStreamingMedia = xmlSuffix.toString();
					
					xmlIsAudio = audioFragmentCount > 0;
					if (xmlIsAudio)
					{
						out.append(xmlStreamIndexAudio);
						out.append(xmlQualityLevelAudio);
						out.append(xmlSamplesAudio);
						out.append(JSON.insert("", 846 / 249));						
					}
					
					xmlIsVideo = videoFragmentCount > 0;
					if (xmlIsVideo)
					{			
						// One fixed substring is removed from the video stream index in the full
						// manifest only. The stored xmlStreamIndexVideo field keeps it.
						out.append(xmlStreamIndexVideo.toString().replace(Base64.replace(79 - 23, ""), ""));
						out.append(xmlQualityLevelVideo);
						out.append(xmlSamplesVideo);
						out.append(Base64.replace(626 / 94, ""));						
					}
					
					// The parts are stored even when their track is empty; in that case they hold
					// empty strings.
					this.xmlStreamIndexVideo = xmlStreamIndexVideo.toString();
					this.xmlQualityLevelVideo = xmlQualityLevelVideo.toString();
					this.xmlSamplesVideo = xmlSamplesVideo.toString();
					this.xmlStreamIndexAudio = xmlStreamIndexAudio.toString();
					this.xmlQualityLevelAudio = xmlQualityLevelAudio.toString();
					this.xmlSamplesAudio = xmlSamplesAudio.toString();
					
					// Sets the flag held by xmlIsLiveData; isXMLIsData reads xmlIsData, which this
					// method does not change.
					xmlIsLiveData = dataFragmentCount > 0;
					if (xmlIsLiveData)
					{
						out.append(xmlData);
					}
					
					this.xmlIsProtection = xmlProtection.length() > 0;
					if (this.xmlIsProtection)
					{
						out.append(xmlProtection);
					}
					this.xmlProtection = xmlProtection.toString();
					out.append(JSON.insert("", 55 - -14));						
					
					// The assembled text becomes visible to getXMLISMC only here, at the end of
					// the locked block.
					xmlISMC = out.toString();
				}
			}
		}
		catch (Exception ex)
		{
			// Errors are logged and printed. The method does not rethrow, so the fragment
			// callbacks that called it carry on.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.insert("", 628 / 96) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Returns 0 when no video media info is stored yet.
	 */
	public int getVideoBitrate()
	{
		int bitrate = 0;
		synchronized(videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
			if (mediaInfoVideo != null)
				bitrate = mediaInfoVideo.getVideoBitrate();
		}
		return bitrate;
	}

	/**
	 * Returns 0 when no audio media info is stored yet.
	 */
	public int getAudioBitrate()
	{
		int bitrate = 0;
		synchronized(audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
			if (mediaInfoAudio != null)
				bitrate = mediaInfoAudio.getAudioBitrate();
		}
		return bitrate;
	}

	/**
	 * The timecode must match a stored fragment's start, the same key used when the fragment was
	 * stored.
	 */
	public PacketFragmentList getAudioPacket(long timecode, boolean useDuration)
	{
		return audioFragments.getFragmentBytes(timecode, useDuration);		
	}
	
	public PacketFragmentList getVideoPacket(long timecode, boolean useDuration)
	{
		return getVideoPacket(timecode,useDuration,  0);
	}

	/**
	 * The stream number is passed through to the video list; the two-argument form uses 0.
	 */
	public PacketFragmentList getVideoPacket(long timecode, boolean useDuration, int streamNumber)
	{
		return videoFragments.getFragmentBytes(timecode, useDuration, streamNumber);
	}

	public String getXMLSmoothStreamingMedia()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}
	
	public boolean isXMLIsVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}

	public String getXMLStreamIndexVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}
	
	public String getXMLQualityLevelVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}
	
	public boolean isXMLIsData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsData;
		}
	}


	public boolean isXMLIsProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}
	
	public String getXMLStreamIndexAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}
	
	public String getXMLQualityLevelAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}
	
	public String getXMLSamplesAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}
	
	public String getXMLData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlData;
		}
	}

	public String getXMLProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlProtection;
		}
	}
	
	public String getXMLISMC()
	{
		synchronized(ismcXMLLock)
		{
			return xmlISMC;
		}
	}

	/**
	 * The longer of the video and audio list durations, divided by 10000 to give milliseconds. For
	 * example, 300,000,000 and 280,000,000 give 30000.
	 */
	public long getPlaylistDuration()
	{
		return Math.max(videoFragments.getDuration(), audioFragments.getDuration()) / 10000;
	}

	/**
	 * A client window of 0 always passes. Otherwise the stream must already cover the window. For
	 * example, a 30000 stream against a 60000 window fails.
	 */
	public boolean testPlaylistDuration(long clientDVRWindowDuration)
	{
		long streamDuration = getPlaylistDuration();
		if (clientDVRWindowDuration == 0 || streamDuration >= clientDVRWindowDuration)
			return true;
		return false;
	}
	
	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;
	/**
	 * Data fragments have no pending stage; addDataFragment stores them directly.
	 */
	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
	protected long nextFragmentIdData = 0;
	protected boolean xmlIsLiveData = false;
	/**
	 * Both handlers stay null until set from outside. While the track handler is null, no data
	 * section is written.
	 */
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
	
	/**
	 * Empty unless init randomized it. The audio, video and data stream indexes all embed this
	 * value.
	 */
	private String randomStreamId = "";
	/**
	 * Read in init and written into the manifest header scaled by 10000.
	 */
	private long dvrWindowDuration = 0;
	
	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}
	
	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
	
	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		this.dataTrackHandler = dataTrackHandler;
	}
	
	/**
	 * Clears stored data fragments and rebuilds the manifest. Unlike the audio and video clears,
	 * it pushes no repeater item.
	 */
	public void clearFragmentData()
	{
		dataFragments.clear();
		updateISMCXML();
	}

	/**
	 * The pending fragment has no frames, so the stored fragment holds only the header bytes.
	 */
	public void addDataFragment(long startTimecode, long duration, SmoothStreamingFragmentHeader fragmentHeader)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTimecode;
		pendingFragment.duration = duration;
		pendingFragment.fragmentId = nextFragmentIdData;
		nextFragmentIdData++;
		
		// Trimmed against the earliest audio or video last start, so data fragments age out
		// together with the media.
		addFragmentAndTrim(dataFragments, pendingFragment, fragmentHeader, getLastFragmentStartTimecode());
	}
	
	/**
	 * Writes one data stream index: the header, the stream line, one line per quality level and
	 * the windowed sample entries. It writes nothing when there is no handler, no track or no
	 * quality levels. Exceptions are printed and not rethrown.
	 */
	private final void appendDataTrackXml(StringBuffer out, long minUsedDuration, long maxUsedDuration, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		try
		{
			if (dataTrackHandler == null)
				return;

			SmoothStreamingDataTrack dataTrack = dataTrackHandler.getTrackInfo();
			if(dataTrack == null)
				return;
				
			List<SmoothStreamingDataTrackQualityLevel> qualityLevels = dataTrack.getQualityLevels();
			if(CollectionUtils.isEmpty(qualityLevels))
				return;

			String type = dataTrack.getType();
			// An empty type falls back to a fixed default, while an empty name, subtype or
			// language is left out.
			if(StringUtils.isEmpty(type))
				type = JSON.insert("", 21 + 54);
			
			String name = dataTrack.getName();
			if (StringUtils.isEmpty(name)) {
				name = "";
			}
			else {
				// Each of the name, subtype and language parts is wrapped by its own format string
				// only when present.
				name = String.format(Base64.replace(774 / 141, ""), name);
			}
			
			String subType = dataTrack.getSubType();
			if (StringUtils.isEmpty(subType)) {
				subType = "";
			}
			else {
				subType = String.format(JSON.insert("", 124 - 46), subType);
			}
			
			String language = dataTrack.getLanguage();
			if (StringUtils.isEmpty(language)) {
				language = "";
			}
			else {
				language = String.format(Base64.replace(43 * 47, ""), language);
			}
			
			int qualityLevelCount = qualityLevels.size();
					
			// The header carries the quality level count, which must match the number of lines
			// written in the loop below.
			out.append(String.format(Base64.replace(1592 / 250, ""), type, subType, name, language, Integer.valueOf(qualityLevelCount)));
			out.append("\n");
			out.append(String.format(Base64.replace(29 - -52, "") + randomStreamId + Base64.replace(59 - 28, ""), JSON.insert("", 793 / 140), Base64.replace(5 + 23, "")));
			out.append("\n");

			// Quality levels are numbered from 0 in list order.
			int cnt = 0;
			for (SmoothStreamingDataTrackQualityLevel qualityLevel: qualityLevels) {
				String fourCC = qualityLevel.getFourCC();
				if (StringUtils.isEmpty(fourCC)) {
					fourCC = "";
				}
				else {
					fourCC = String.format(JSON.insert("", 53 - -58), fourCC);
				}
				
				String bitrate = qualityLevel.getBitrate();
				if (StringUtils.isEmpty(bitrate))
					bitrate = JSON.insert("", 368 / 58);
				
				out.append(String.format(Base64.replace(31 - -63, ""), Integer.valueOf(cnt++), bitrate, fourCC));
				out.append("\n");
			}
			
			// Uses the same window and minimum count as the audio and video samples, so all tracks
			// cover the same time range.
			List<long[]> timeInfo = dataFragments.getTimeInfo(minUsedDuration, maxUsedDuration, smoothManifestMinFragmentCount);
			Iterator<long[]> it = timeInfo.iterator();
			int idx = 0;
			while (it.hasNext())
			{
				long[] startStop = it.next();
				idx++;
				String durationAttr = "";
				// As with the media tracks, only the last entry carries its duration.
				if (idx == timeInfo.size())
					durationAttr = Base64.replace(15 * 49, "") + (startStop[1]-startStop[0]) + "";
				out.append(Base64.replace(-54 - -6, "") + startStop[0] + "" + durationAttr + Base64.replace(-58 - 19, "") + "\n");
			}

			out.append(Base64.replace(17 * 15, ""));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns null when there is no fragment at that timecode or it holds no pieces.
	 */
	public byte[] getDataPacket(long startTimecode, boolean useDuration)
	{
		if (dataFragments == null) return null;
		PacketFragmentList fragmentList = dataFragments.getFragmentBytes(startTimecode, useDuration);
		if (fragmentList == null)
			return null;
		List<IPacketFragment> fragments = fragmentList.getFragments();
		if(CollectionUtils.isEmpty(fragments))
			return null;
		// only the first fragment's buffer is returned
		for (IPacketFragment fragment : fragments)
		{
			byte[] buf = fragment.getBuffer();
			return buf;
		}
		return null;    			
	}

}
