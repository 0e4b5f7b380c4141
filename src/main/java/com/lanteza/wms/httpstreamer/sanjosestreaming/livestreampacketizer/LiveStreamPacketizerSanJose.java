/*
 * Turns one live stream's media packets into numbered, optionally encrypted chunks. It also builds
 * the playlist XML and the binary bootstrap (ABST) data that HTTP clients read. A
 * SanJosePacketHandler receives each packet through internalHandlePacket and calls back into this
 * writer to start a chunk, add blocks and end it. On the way, blocks pass through sortTS for
 * audio/video ordering and through encryptTS, which holds one block back. Finished chunks go into
 * a sorted map capped at maxChunkCount. Every chunk event is also appended to a sequence-numbered
 * repeater list that other readers can page through. The chunk map, the repeater list, the
 * playlist strings and the ABST buffers are shared state, guarded by one lock object that readers
 * can also obtain.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Set as the packet handler's chunk writer in applyPacketHandlerSettings, so the chunk-building
 * methods below are driven by that handler rather than directly by the stream.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	/**
	 * Stream mode values that are handed to startChunk and stored on each chunk and on the
	 * chunk-start repeater item.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	// server settings
	private int maxChunkCount = 10;
	/**
	 * isPlaylistReady reports true only once the chunk map holds at least this many chunks.
	 */
	private int playlistMinChunks = 1;
	/**
	 * In endChunkTS, 0 logs every finished chunk, a positive value logs only chunks whose index is
	 * at most this value, and a negative value turns the per-chunk log off.
	 */
	private int logChunkIndexLimit = 10;
	/**
	 * Number of newest chunks described in the start ABST; the full ABST covers one chunk more.
	 */
	private int abstChunkWindow = 4;
	/**
	 * pruneChunks drops repeater items whose chunk id is more than this many below the chunk just
	 * stored.
	 */
	private int repeaterKeepChunks = 4;
	/**
	 * abstGapSpan and abstGapTolerance choose an earlier chunk as the "current" one in buildABST
	 * and getMetaDataChunk; the logic runs only when the span is above 1 and the tolerance above
	 * 0, so the defaults leave it off.
	 */
	private int abstGapSpan = 1;
	private int abstGapTolerance = 2;
	/**
	 * Forwarded to the packet handler together with the tolerance; the handler decides when a
	 * chunk ends.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int codecWaitTime = 8000;
	private boolean debugLogging = false;
	private boolean debugAACTimecodes = false;
	/**
	 * This field, maxChunkKeyCount, chunkBreakOnPTS and packetSortTime are used here only by
	 * forwarding them to the packet handler.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;

	private String encKeyString = null;								// Base string used to build the url of a generated encryption key.
	private String repeaterKeyString = null;						// This tells the packetizer to use the provided key string to encrypt our newly generated encryption key in the repeater. If this isn't set, the encryption key is put in the clear.
	private boolean encryptionEnabled = true;
	private boolean logBlockStats = false;
	private String titleStr = null;
	/**
	 * Copied onto each new chunk in startChunkTS.
	 */
	private boolean cacheableChunks = false;
	
	// internal data
	private Object lock = new Object();
	/**
	 * Finished chunks keyed by chunk index in ascending order; firstKey is the oldest chunk and
	 * lastKey the newest. Access goes through lock.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented before each chunk starts, so the first chunk gets index 1.
	 */
	private int chunkCounter = 0;
	/**
	 * Both playlist strings are replaced as a whole by buildPlaylist under the lock. They start
	 * empty, so readers get an empty string before the first chunk ends.
	 */
	private String playlist = "";
	private String playlistFragment = "";
	/**
	 * Rebuilt together by updateABST; abstStart is served instead of abstFull only when
	 * useFullAbst is false.
	 */
	private ABSTData abstFull = new ABSTData();
	private ABSTData abstStart = new ABSTData();
	private boolean useFullAbst = true;
	/**
	 * Equals abstSequence after each rebuild; it stays -1 until the first chunk is stored.
	 */
	private int abstBootstrapVersion = -1;
	
	private SanJoseEncInfo encInfo = null;
	/**
	 * Makes startChunkTS attempt the repeater-key decryption once per packetizer, on the first
	 * restart.
	 */
	private boolean repeaterKeyApplied = false;

	// chunk building
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	/**
	 * Next sequence number for a repeater item. It is bumped once per appended item, so the list
	 * holds consecutive numbers, which getRepeaterItemsSanJose relies on.
	 */
	private long repeaterSequence = 0;
	/**
	 * Ordered event log of chunk starts, blocks, ends, metadata, codec info and resets. It is
	 * pruned from the front in pruneChunks.
	 */
	private List<SanJoseRepeaterHolder> repeaterItems = new ArrayList<SanJoseRepeaterHolder>();
	/**
	 * Values of the chunk being built; a width and height of -1 mean there is no video size, which
	 * makes sortTS pass blocks straight through.
	 */
	private int chunkStreamMode = -1;
	private int chunkWidth = -1;
	private int chunkHeight = -1;

	/**
	 * The chunk being built. It is null before the first startChunk and after each endChunkTS.
	 */
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	
	/**
	 * Block held back by one step so that the encryptor can be told which block is the last in a
	 * chunk.
	 */
	private SanJoseTSHolder pendingTS = null;
	private SanJoseEncryptor encryptor = null;
	/**
	 * Queues used only when the chunk has a width and height, to interleave audio and video blocks
	 * by timecode.
	 */
	private List<SanJoseTSHolder> audioQueue = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoQueue = new ArrayList<SanJoseTSHolder>();
	
	private String streamName = null;
	/**
	 * Incremented on every ABST rebuild and used as the bootstrap version written into both ABST
	 * boxes.
	 */
	private int abstSequence = 0;
	private int peakRepeaterItems = 0; 
	/**
	 * Bytes-per-second times 8, measured once from the first stored chunk; 0 means not yet known.
	 */
	private int bitrateEstimate = 0;
	
	/**
	 * Empty unless enabled in init; it is inserted into the playlist and bootstrap identifiers.
	 */
	private String randomTag = "";
	
	@Override
	public void init(String streamName, String name, IApplicationInstance appInstance, LiveStreamPacketizerItem internalPacketizerItem)
	{
		// The base init must run first because getProperties below reads the packetizer's
		// properties set up there.
		super.init(streamName, name, appInstance, internalPacketizerItem);
		
		WMSProperties propsPacketizer = getProperties();
		WMSProperties propsApp = appInstance.getProperties();
		
		this.streamName = streamName;
		
		// load the stream and app properties
		titleStr = propsPacketizer.getPropertyStr(Base64.replace(17 - -12, ""), titleStr);
		if (titleStr == null)
			titleStr = streamName;
		
		// Most settings are read under two property keys in turn. Each lookup gets the previous
		// value as its default, so the later key wins when both are present and the field default
		// is kept when neither is.
		encryptionEnabled = propsPacketizer.getPropertyBoolean(Base64.replace(15*51, ""), encryptionEnabled);
		encryptionEnabled = propsPacketizer.getPropertyBoolean(Base64.replace(900/235, ""), encryptionEnabled);
		// The application-level lookups come after the packetizer-level ones, so an application
		// setting overrides the packetizer's.
		encryptionEnabled = propsApp.getPropertyBoolean(JSON.insert("", 587/101), encryptionEnabled);
		encryptionEnabled = propsApp.getPropertyBoolean(JSON.insert("", 1048/158), encryptionEnabled);
		useFullAbst = propsApp.getPropertyBoolean(JSON.insert("", 27*5), useFullAbst);
		maxChunkCount = propsPacketizer.getPropertyInt(Base64.replace(63*5, ""), maxChunkCount);
		maxChunkCount = propsPacketizer.getPropertyInt(Base64.replace(1282/195, ""), maxChunkCount);
		playlistMinChunks = propsPacketizer.getPropertyInt(Base64.replace(45 - 2, ""), playlistMinChunks);
		playlistMinChunks = propsPacketizer.getPropertyInt(JSON.insert("", 633/151), playlistMinChunks);
		logChunkIndexLimit = propsPacketizer.getPropertyInt(JSON.insert("", 17*13), logChunkIndexLimit);
		logChunkIndexLimit = propsPacketizer.getPropertyInt(JSON.insert("", 453/119), logChunkIndexLimit);
		abstChunkWindow = propsPacketizer.getPropertyInt(Base64.replace(240/36, ""), abstChunkWindow);
		abstChunkWindow = propsPacketizer.getPropertyInt(JSON.insert("", 105 + 80), abstChunkWindow);
		repeaterKeepChunks = propsPacketizer.getPropertyInt(JSON.insert("", 46 - 42), repeaterKeepChunks);
		repeaterKeepChunks = propsPacketizer.getPropertyInt(JSON.insert("", 9 - -64), repeaterKeepChunks);
		abstGapSpan = propsPacketizer.getPropertyInt(Base64.replace(190/46, ""), abstGapSpan);
		abstGapTolerance = propsPacketizer.getPropertyInt(JSON.insert("", 39*53), abstGapTolerance);
		chunkDurationTarget = propsPacketizer.getPropertyInt(Base64.replace(991/216, ""), chunkDurationTarget);
		chunkDurationTarget = propsPacketizer.getPropertyInt(JSON.insert("", 9*13), chunkDurationTarget);
		chunkDurationTolerance = propsPacketizer.getPropertyInt(JSON.insert("", 115 - 45), chunkDurationTolerance);
		chunkDurationTolerance = propsPacketizer.getPropertyInt(JSON.insert("", 333/81), chunkDurationTolerance);
		codecWaitTime = propsPacketizer.getPropertyInt(Base64.replace(-50 - 21, ""), codecWaitTime);
		codecWaitTime = propsPacketizer.getPropertyInt(JSON.insert("", 344/68), codecWaitTime);
		maxSaveHolderSize = propsPacketizer.getPropertyInt(JSON.insert("", 686/209), maxSaveHolderSize);
		maxSaveHolderSize = propsPacketizer.getPropertyInt(JSON.insert("", -53 - -32), maxSaveHolderSize);
		maxChunkKeyCount = propsPacketizer.getPropertyInt(JSON.insert("", 558/135), maxChunkKeyCount);
		maxChunkKeyCount = propsPacketizer.getPropertyInt(Base64.replace(75 - 34, ""), maxChunkKeyCount);
		chunkBreakOnPTS = propsPacketizer.getPropertyBoolean(Base64.replace(-59 - 34, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = propsPacketizer.getPropertyBoolean(Base64.replace(98 + 84, ""), chunkBreakOnPTS);
		packetSortTime = propsPacketizer.getPropertyInt(JSON.insert("", 35 + 111), packetSortTime);
		packetSortTime = propsPacketizer.getPropertyInt(JSON.insert("", 12 - 59), packetSortTime);
		debugLogging = propsPacketizer.getPropertyBoolean(JSON.insert("", -61 - 23), debugLogging);
		debugLogging = propsPacketizer.getPropertyBoolean(Base64.replace(57*37, ""), debugLogging);
		debugAACTimecodes = propsPacketizer.getPropertyBoolean(JSON.insert("", 63*35), debugAACTimecodes);
		debugAACTimecodes = propsPacketizer.getPropertyBoolean(JSON.insert("", -28 - 48), debugAACTimecodes);
		logBlockStats = propsPacketizer.getPropertyBoolean(Base64.replace(-31 + 80, ""), logBlockStats);
		cacheableChunks = propsPacketizer.getPropertyBoolean(Base64.replace(51 + 52, ""), cacheableChunks);
		cacheableChunks = propsPacketizer.getPropertyBoolean(JSON.insert("", 43*33), cacheableChunks);

		// load the encryption settings
		encKeyString = propsPacketizer.getPropertyStr(JSON.insert("", 1034/240), encKeyString);
		// As above, the application value of the key base string replaces the packetizer value
		// when both are present.
		encKeyString = propsApp.getPropertyStr(JSON.insert("", 11*39), encKeyString);
		repeaterKeyString = propsPacketizer.getPropertyStr(Base64.replace(120 - 9, ""), repeaterKeyString);
		repeaterKeyString = propsApp.getPropertyStr(JSON.insert("", 76 + 21), repeaterKeyString);
		
		boolean randomTagEnable = false;
		randomTagEnable = propsPacketizer.getPropertyBoolean(Base64.replace(250/37, ""), randomTagEnable);
		randomTagEnable = propsApp.getPropertyBoolean(JSON.insert("", 15 + 96), randomTagEnable);
		randomTagEnable = propsPacketizer.getPropertyBoolean(Base64.replace(374/65, ""), randomTagEnable);
		randomTagEnable = propsApp.getPropertyBoolean(Base64.replace(455/97, ""), randomTagEnable);
		// The random tag is a fixed prefix followed by 8 random characters from HTTPStreamerUtils.
		if (randomTagEnable)
			randomTag = Base64.replace(33*41, "") + HTTPStreamerUtils.getRandomString(8);

		// Must run after the properties are loaded so the handler receives the configured values;
		// internalResetStream repeats this for its fresh handler.
		applyPacketHandlerSettings();
		
		// log server settings
		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.replace(560/108, "") + contextStr + Base64.replace(-62 - -13, "") + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.insert("", 23*45) + contextStr + Base64.replace(650/120, "") + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.replace(1661/253, "") + contextStr + JSON.insert("", 92 + 93) + abstChunkWindow);
		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.insert("", 744/170) + contextStr + Base64.replace(22 + 85, ""));
		}
		
		// setup encryption if desired
		if (encKeyString != null)
		{
			byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			// A null key leaves encInfo null, so chunks carry an empty key URL.
			if (encKeyBytes != null)
			{
				// notify the listeners that an encryption key was generated
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKeyBytes);
			
				// use the key string as the base url
				String encUrl = encKeyString;
				if (!encUrl.endsWith(""))
					encUrl += "";
				// The URL is the base string followed by the application name, the instance name
				// and the stream name.
				encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + JSON.insert("", 104 - 93);
				
				// save our new encryption key settings
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKeyBytes), encKeyBytes, encUrl);
				encInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		}
		
		// encrypt the new encryption key with the provided repeater key
		if (encInfo != null)
		{
			byte[] encRepeaterBytes = null;
			
			// encrypt the new key with the repeater key and put in the repeater info block
			if (repeaterKeyString != null)
				encRepeaterBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyString);

			// save the encrypted key for the repeater
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
	}
	
	/**
	 * Apply the settings we've been given to the packet handler
	 */
	private final void applyPacketHandlerSettings()
	{
		// Also registers this object as the handler's chunk writer, so every handler, including
		// one made after a reset, sends its chunk callbacks here.
		packetHandler.setWaitForCodecTime(codecWaitTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}

	/**
	 * Get the encryption key we're using to encrypt all chunks
	 */
	public byte[] getEncryptionKeyBytes()
	{
		// Returns null when no encryption info was set up in init.
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}
	
	/**
	 * Get the url of the encryption key
	 */
	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	/**
	 * Returns the live object itself; startChunkTS may replace its key bytes on a restart.
	 */
	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}
	
	// stream events
	
	/**
	 * Tell the packet handler to start processing packets
	 */
	public void internalStartStream(IMediaStream stream)
	{
		// The stream must be started here before packets arriving through internalHandlePacket are
		// processed.
		packetHandler.startStream(stream);
	}
	
	/**
	 * Reset the packet handler and the whole packetizer
	 */
	public void internalResetStream(IMediaStream stream)
	{
		// The handler is replaced rather than reset, so any partly built chunk state inside the
		// old handler is discarded.
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.insert("", 886/129) + stream.getContextStr() + "");
		packetHandler = new SanJosePacketHandler();
		applyPacketHandlerSettings();
		
		resetStream();
	}
	
	/**
	 * Reset the packetizer
	 */
	public void resetStream()
	{
		// get rid of anything in process
		currentChunk = null;
		// A held-back block is dropped, not written, because the chunk it belongs to is discarded
		// as well.
		pendingTS = null;
		audioQueue.clear();
		videoQueue.clear();
		
		if (encryptor != null)
			encryptor.close();
		encryptor = null;

		// reset our chunk list
		synchronized (lock)
		{
			// When the map is empty, updateABST does nothing, so the previously built playlist and
			// ABST data stay as they were.
			chunkMap.clear();
			updateABST();
		}
		
		// add a reset in the repeater
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		// If the last repeater item already has the type of this new holder, no item is added and
		// the sequence is not bumped, so back-to-back resets show up once.
		boolean addRepeaterItem = true;
		synchronized (lock)
		{
			int size = repeaterItems.size();
			if (size > 0)
			{
				SanJoseRepeaterHolder lastHolder = repeaterItems.get(size - 1);
				if (lastHolder.getRepeaterType() == repeaterHolder.getRepeaterType())
					addRepeaterItem = false;
			}
			if (addRepeaterItem)
			{
				repeaterSequence++;
				repeaterItems.add(repeaterHolder);
			}
		}
	}

	/**
	 * Pass the packet handler a packet to process
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Marks the packetizer as active at the current time before passing the packet on.
		this.touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}
	
	// code to handle info packets we create
	
	/**
	 * Set the meta data for all our chunks
	 */
	public void setMetaData(SanJosePacketHolder packetHolder)
	{
		// A null block from the conversion means nothing is recorded.
		byte[] data = SanJoseUtilities.holderToRTMPBlock(packetHolder);
		if (data != null)
			setMetaData(new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), data, 0, data.length, packetHolder.getTimecode()));
	}
	
	/**
	 * Save the meta data on the current chunk and add it to the repeater
	 */
	public void setMetaData(SanJoseTSHolder tsHolder)
	{
		this.touch(System.currentTimeMillis());
		// Between chunks there is no current chunk, so the metadata goes only to the repeater.
		if (currentChunk != null)
		{
			currentChunk.setMetaDataHolder(tsHolder);
		}

		// The holder is created with chunk id 0, so pruneChunks removes it once the current chunk
		// index exceeds repeaterKeepChunks, provided nothing earlier in the list is kept.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, 0, tsHolder);
		// Repeater types in use here: 5 for video codec info, 6 for audio codec info and 7 for
		// metadata.
		repeaterHolder.setRepeaterType(7);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}

	/**
	 * Save the codec info for the audio codec for the current chunk and add it to the repeater
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.touch(System.currentTimeMillis());
		if (currentChunk != null)
		{
			currentChunk.setCodecInfoAudio(codecInfoAudio);
		}

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}

	/**
	 * Save the codec info for the video codec for the current chunk and add it to the repeater
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.touch(System.currentTimeMillis());
		if (currentChunk != null)
		{
			currentChunk.setCodecInfoVideo(codecInfoVideo);
		}

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}

	/**
	 * Dump the contents of the repeater to the console for debugging purposes
	 */
	public void debugDumpRepeater()
	{
		// Reads repeaterItems without taking the lock. It prints a type name only when the type
		// changes, so a run of blocks prints one line.
		System.out.println(JSON.insert("", -13 - -24));
		int previousType = -1;
		
		for (SanJoseRepeaterHolder holder : repeaterItems)
		{
			int type = holder.getRepeaterType();
			if (type != previousType)
			{
				previousType = type;
				System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(type));
			}
		}
	}

	// code to handle data packets we receive
	
	/**
	 * Start a new chunk
	 */
	public void startChunk(int streamMode, int width, int height, long startTimecode)
	{
		// The counter is bumped before use, so chunk indexes start at 1 and increase by one per
		// chunk.
		chunkCounter++;
		chunkStreamMode = streamMode;
		chunkWidth = width;
		chunkHeight = height;
		
		String url = "";
		byte[] encRepeaterBytes = null;
		
		// Without encryption info, the chunk carries an empty URL and no repeater key bytes.
		if (encInfo != null)
		{
			url = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
		}

		// start the new segment
		startChunkTS(chunkCounter, false, streamMode, width, height, startTimecode, url, encRepeaterBytes);
		
		// 0 - length
		// 4 - id
		byte[] data = new byte[8];
		// Bytes 0 to 3 stay zero here and are filled by endChunk with the final chunk size. Bytes
		// 4 to 7 take the first four bytes of a fixed string.
		data[4] = Base64.replace(79 - 39, "").getBytes()[0];
		data[5] = Base64.replace(79 - 39, "").getBytes()[1];
		data[6] = Base64.replace(79 - 39, "").getBytes()[2];
		data[7] = Base64.replace(79 - 39, "").getBytes()[3];
		
		// put out an info frame at the start of the chunk
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(18, -1, data, 0, data.length, startTimecode); 
		// Type 18 is neither 8 nor 9, so sortTS hands it directly to encryptTS and it becomes the
		// first block of the chunk.
		sortTS(tsHolder, false);
	}
	
	/**
	 * End the current chunk
	 */
	public void endChunk(long timecode)
	{
		// The flush must come first so that queued and held-back blocks land in the chunk before
		// its size is written and the chunk is stored.
		sortTS(null, true);
		// The first block is the info frame from startChunk; its first 4 bytes are overwritten
		// with the total chunk size.
		if (currentChunk.getBlockList().size() > 0)
		{
			// This sets the size of the chunk in the first block
			LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
			BufferUtils.longToByteArray(currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		}
		endChunkTS(timecode);
		// The encryptor is closed and cleared after every chunk.
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
	}
	
	/**
	 * When the chunk has a width and height, audio and video are buffered so the
	 * TS chunk is written in timecode order. We solve this by buffering up a bit of
	 * audio and video to be sure which one comes first.
	 */
	public void sortTS(SanJoseTSHolder tsHolder, boolean flush)
	{
		// Without a known width and height, blocks are passed through in arrival order.
		if (chunkWidth != -1 && chunkHeight != -1)
		{
			// if we have audio and video, we need to buffer up to keep things ordered right
			// buffer video and audio then decide based on timecode which goes first
			if (tsHolder != null)
			{
				// Types 8 and 9 are queued as audio and video. Any other type is written
				// immediately, ahead of blocks still waiting in the queues.
				switch (tsHolder.getType())
				{
				case 8:
					audioQueue.add(tsHolder);
					break;
				case 9:
					videoQueue.add(tsHolder);
					break;
				default:
					encryptTS(tsHolder);
					break;
				}
			}
			
			boolean hasData = false;
			// Normally output continues only while both queues have a block, because a block can
			// be placed safely only when the other kind's next timecode is known; a flush drains
			// whatever remains.
			if (flush)
			{
				if (audioQueue.size() > 0 || videoQueue.size() > 0)
					hasData = true;
			}
			else
			{
				if (audioQueue.size() > 0 && videoQueue.size() > 0)
					hasData = true;
			}
			
			while (hasData)
			{
				// figure out if audio or video goes first
				SanJoseTSHolder tmpHolder;
				// An empty queue counts as Long.MAX_VALUE so the other queue wins during a flush.
				// Ties go to audio. For example, with audio at 100 and 123 and video at 110, this
				// emits audio 100, then video 110, and audio 123 waits.
				long audioTimecode = audioQueue.size() > 0 ? audioQueue.get(0).getTimecode() : Long.MAX_VALUE;
				long videoTimecode = videoQueue.size() > 0 ? videoQueue.get(0).getTimecode() : Long.MAX_VALUE;
				if (videoTimecode < audioTimecode)
				{
					tmpHolder = videoQueue.remove(0);
				}
				else
				{
					tmpHolder = audioQueue.remove(0);
				}
				encryptTS(tmpHolder);
				
				hasData = false;
				if (flush)
				{
					if (audioQueue.size() > 0 || videoQueue.size() > 0)
						hasData = true;
				}
				else
				{
					if (audioQueue.size() > 0 && videoQueue.size() > 0)
						hasData = true;
				}
			}
		}
		else
		{
			if (tsHolder != null)
				encryptTS(tsHolder);
		}
		// Passing null forces out the held-back block and marks it as the last block for the
		// encryptor.
		if (flush)
		{
			// push out the one pending packet
			encryptTS(null);
		}
	}

	/**
	 * Encrypt the pending block if needed and add it to the chunk
	 */
	public void encryptTS(SanJoseTSHolder tsHolder)
	{
		// NOTE: we buffer up one packet so the encryptor knows which one is the last
		
		if (pendingTS != null)
		{
			// Without an encryptor, the block is added unchanged; a null result from the encryptor
			// also leaves it unchanged.
			if (encryptor != null)
			{
				byte[] block = pendingTS.getBlock();
				int offset = pendingTS.getOffset();
				int len = pendingTS.getLen();
				// A null incoming holder only happens on a flush, so the held-back block is then
				// the chunk's last.
				boolean isLastBlock = (tsHolder == null);
				byte[] encData = encryptor.encryptChunk(block, offset, len, isLastBlock);
				if (encData != null)
				{
					pendingTS.setBlock(encData);
					pendingTS.setOffset(0);
					pendingTS.setLen(encData.length);
				}
			}
			addToChunkTS(pendingTS);
			pendingTS = null;
		}
		// The new block (or null) becomes the held-back one, so each block reaches the chunk one
		// call after it arrives.
		pendingTS = tsHolder;
	}

	/**
	 * Handle each packet as it comes in to build the chunk
	 */
	public void addToChunk(SanJosePacketHolder packetHolder)
	{
		byte[] data = null;
		SanJoseTSHolder tsHolder = null;
		
		// Codec-config audio and video packets are not written as chunk blocks; other packet types
		// are always converted and written.
		if (packetHolder.getType() == 8)
		{
			if (!packetHolder.isCodecConfig())
			{
				data = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (data != null)
				{
					tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), data, 0, data.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					sortTS(tsHolder, false);
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			if (!packetHolder.isCodecConfig())
			{
				data = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (data != null)
				{
					tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), data, 0, data.length, packetHolder.getTimecode());
					// The data length is the media payload size, which endChunkTS compares with
					// the block bytes to report container overhead.
					tsHolder.setDataLen(packetHolder.getDataLen());
					if (packetHolder.getType() == 9)
						tsHolder.setKey(packetHolder.isKey());
					sortTS(tsHolder, false);
				}
			}
		}
		else
		{
			data = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (data != null)
			{
				tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), data, 0, data.length, packetHolder.getTimecode());
				tsHolder.setDataLen(packetHolder.getDataLen());
				sortTS(tsHolder, false);
			}
		}
	}
	
	// chunk creation code
	
	/**
	 * Start a new chunk
	 */
	public void startChunkTS(int chunkIndex, boolean restart, int streamMode, int width, int height, long startTimecode, String url, byte[] encKeyBytes)
	{
		// Marks the packetizer as active before the chunk is created.
		this.touch(System.currentTimeMillis());
		
		// decrypt the repeater key if needed
		if (restart && !repeaterKeyApplied)
		{
			if (encKeyBytes != null && repeaterKeyString != null && encInfo != null)
			{
				// decrypt our new key with the repeater key
				byte[] repeaterBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encKeyBytes, repeaterKeyString);
				if (repeaterBytes != null)
				{
					// A successful decryption replaces the key in the shared encInfo, so later
					// chunks and getEncryptionKeyBytes use the recovered key.
					encInfo.setEncKeyBytes(repeaterBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(repeaterBytes));
					encInfo.setEncRepeaterBytes(encKeyBytes);
				}
			}
			repeaterKeyApplied = true;
		}
		
		// create our new chunk
		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		currentChunk.setStartTimecode(startTimecode);
		currentChunk.setCacheable(cacheableChunks);
		currentChunk.setEncUrl(url);
		currentChunk.setEncRepeaterBytes(encKeyBytes);
		currentChunk.setStreamMode(streamMode);

		// The chunk-start repeater item carries everything a reader needs to open the same chunk:
		// index, mode, size, key URL, start timecode and key bytes.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, chunkIndex, streamMode, width, height, url, startTimecode, encKeyBytes);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}
	
	/**
	 * End the current chunk
	 */
	public void endChunkTS(long endTimecode)
	{
		this.touch(System.currentTimeMillis());
		
		// build info for the repeater
		if (currentChunk != null)
		{
			try
			{
				// The chunk-end item is added before the duration and storage steps, and an error
				// here is only logged.
				SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), endTimecode);
				repeaterSequence++;
				synchronized (lock)
				{
					repeaterItems.add(repeaterHolder);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.replace(156/46, "") + getContextStr() + Base64.replace(553/118, "") + e.toString());
			}
		}
		
		// store the chunk duration in our chunk info
		long duration = 0;
		if (currentChunk != null)
		{
			try
			{
				// For example, a start of 20000 and an end of 30000 give a duration of 10000.
				duration = endTimecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(duration);
				
				// With the default limit of 10, chunks 1 to 10 are logged and later ones are not.
				if (logChunkIndexLimit >= 0 && (logChunkIndexLimit == 0 || currentChunk.getChunkIndex() <= logChunkIndexLimit))
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.insert("", 45*13) + getContextStr() + JSON.insert("", 109 - 62) + currentChunk.getChunkIndex() + Base64.replace(31 - 14, "") + currentChunk.getAudioCount() + "" + currentChunk.getVideoCount() + "" + currentChunk.getVideoKeyCount() + Base64.replace(63*5, "") + duration); 
				
				if (logBlockStats)
				{
					long totalSize = 0;
					long dataSize = currentChunk.getDataSize();
					List<LiveStreamingSanJoseBlock> blockList = currentChunk.getBlockList();
					for (LiveStreamingSanJoseBlock block : blockList)
					{
						totalSize += block.getLen();
					}
					// Overhead as a percentage with two decimals, truncated. For example, 1050
					// block bytes over 1000 payload bytes give 50*10000/1000 = 500, then 5.0. A
					// zero data size throws, and the catch below logs it.
					double percent = (totalSize - dataSize) * 10000 / dataSize / 100.0;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.replace(46 - -4, "") + getContextStr() + JSON.insert("", 63*25) + currentChunk.getChunkIndex() + JSON.insert("", 27*43) + totalSize + "" + dataSize + JSON.insert("", 42 - 23) + percent + "");
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.insert("", 9 - -26) + getContextStr() + Base64.replace(686/139, "") + e.toString());
			}
		}
		
		// store the finished chunk and update the playlist data
		try
		{
			// If there is no current chunk, the chunk counter is used as the pruning reference.
			int chunkId = chunkCounter;
			synchronized (lock)
			{
				if (currentChunk != null)
				{
					// The chunk is stored, the old chunks pruned and the ABST and playlist rebuilt
					// inside one locked section, so readers holding the lock see them change
					// together.
					chunkMap.put(currentChunk.getChunkIndex(), currentChunk);
					chunkId = currentChunk.getChunkIndex();
				}

				// prune off the old chunks
				pruneChunks(chunkId);
				updateABST();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.replace(53*31, "") + getContextStr() + JSON.insert("", 355/90) + e.toString());
		}
		// Cleared even after a logged failure, so the next block needs a new startChunk.
		currentChunk = null;
	}
	
	/**
	 * Add a block to the current chunk
	 */
	public void addToChunkTS(SanJoseTSHolder tsHolder)
	{
		this.touch(System.currentTimeMillis());
		
		// add the chunk block to the repeater
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), tsHolder);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterItems.add(repeaterHolder);
		}
		
		// save the chunk block in our chunk
		if (currentChunk != null)
		{
			byte[] block = tsHolder.getBlock();
			
			// Only audio and video blocks are counted; video key frames are counted separately.
			switch (tsHolder.getType())
			{
				case 8:
					currentChunk.incAudioCount();
					break;
					
				case 9:
					currentChunk.incVideoCount();
					if (tsHolder.isKey())
						currentChunk.incVideoKeyCount();
					break;
			}
			currentChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			// The chunk's data size grows by the payload length, not the block length.
			currentChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Return the last sequence number of the last repeater item
	 */
	public long getRepeaterLastSeqence()
	{
		// Returns -1 when the repeater list is empty.
		long sequence = -1;
		
		synchronized(lock)
		{
			int size = repeaterItems.size();
			if (size > 0)
			{
				SanJoseRepeaterHolder repeaterHolder = repeaterItems.get(size - 1);
				sequence = repeaterHolder.getSequence();
			}
		}

		return sequence;
	}
	
	/**
	 * Return the list of repeater items starting at the given sequence
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterHolders, long lastSequence)
	{
		synchronized(lock)
		{
			// A negative sequence asks for the whole list.
			if (lastSequence < 0)
			{
				repeaterHolders.addAll(repeaterItems);
			}
			else
			{
				int size = repeaterItems.size();
				if (size > 0)
				{
					SanJoseRepeaterHolder repeaterHolder = repeaterItems.get(0);
					long listSequence = repeaterHolder.getSequence();
					// The position is found from sequence numbers, not by searching. If the first
					// item has sequence 100 and 103 is requested, the copy starts at index 3, so
					// the item with sequence 103 itself is included. A sequence older than the
					// list start gives a negative offset and nothing is copied.
					int indexOffset = (int)(lastSequence - listSequence);
					if (indexOffset >= 0)
					{
						for(int i=indexOffset; i<size; i++)
						{
							SanJoseRepeaterHolder tmpHolder = repeaterItems.get(i);
							repeaterHolders.add(tmpHolder);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Remove the oldest chunks as well as old repeater items
	 */
	private final void pruneChunks(int curChunkIndex)
	{
		// remove old chunks from our list
		while (chunkMap.size() > maxChunkCount)
		{
			// Removes the lowest indexes, which are the oldest chunks, until at most maxChunkCount
			// remain.
			int firstKey = chunkMap.firstKey();
			chunkMap.remove(firstKey);
		}

		// remove old chunks from the repeater
		int size = repeaterItems.size();
		while (size > 0)
		{
			SanJoseRepeaterHolder repeaterHolder = repeaterItems.get(0);
			int chunkId = repeaterHolder.getChunkId();
			// With a current index of 10 and repeaterKeepChunks of 4, leading items with chunk id
			// below 6 are dropped. Removal stops at the first item that is kept, so later items
			// with low ids stay.
			if (chunkId < (curChunkIndex - repeaterKeepChunks))
			{
				repeaterItems.remove(0);
				size--;
			}
			else
			{
				break;
			}
		}
		
		// Records the largest list size seen, for getDebugRepeaterItemsSize.
		if (repeaterItems.size() > peakRepeaterItems)
			peakRepeaterItems = repeaterItems.size(); 
	}

	// code to read back chunks
	
	/**
	 * Return the chunk for the given filename
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String uri)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			// grab our chunk from our list
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(uri);
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					chunk = chunkMap.get(new Integer(chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.replace(95 + 54, "") + e.toString());
		}
		
		return chunk;
	}

	/**
	 * Return a two number array with the first chunk we have in cache and the last
	 */
	public long[] getChunkRange()
	{
		long[] range = new long[2];
		
		try
		{
			synchronized(lock)
			{
				// An empty map makes firstKey throw; the error is logged and {0, 0} is returned.
				range[0] = chunkMap.firstKey();
				range[1] = chunkMap.lastKey();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.replace(-63 - -41, "") + e.toString());
		}		

		return range;
	}

	/**
	 * Return the chunk for the given index
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long index)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			if (index >= 0)
			{
				synchronized(lock)
				{
					// Indexes above the int range wrap in this cast and look up a different key.
					chunk = chunkMap.get(new Integer((int)index));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.replace(695/116, "") + e.toString());
		}
		
		return chunk;
	}

	// code to build and serve up playlist info
	
	/**
	 * is the playlist ready to serve out.
	 */
	public boolean isPlaylistReady()
	{
		boolean isPlaylistReady = false;
		
		synchronized(lock)
		{
			// With the default of 1, the playlist is ready as soon as one chunk is stored.
			isPlaylistReady = chunkMap.size() >= playlistMinChunks;
		}
		
		return isPlaylistReady;
	}
	
	/**
	 * Return the playlist as a string
	 */
	public String getPlaylistStr()
	{
		String str = null;
		synchronized(lock)
		{
			str = playlist;
		}
		return str;
	}
	
	/**
	 * Return the playlist fragment as a string
	 */
	public String getPlaylistFragmentStr()
	{
		String str = null;
		synchronized(lock)
		{
			str = playlistFragment;
		}
		return str;
	}
	
	/**
	 * Return the full ABST data as a byte array
	 */
	public byte[] getABSTFullData()
	{
		byte[] data = null;
		
		synchronized(lock)
		{
			// Returns the payload array itself, not a copy. It is null only when buildABST failed
			// before allocating its buffer.
			data = abstFull.payload;
		}
		return data;
	}

	/**
	 * Return the ABST data used at start as a byte array
	 */
	public byte[] getABSTStartData()
	{
		byte[] data = null;
		
		synchronized(lock)
		{
			// useFullAbst defaults to true, so both getters return the full data unless the
			// application property turns it off.
			if (useFullAbst)
				data = abstFull.payload;
			else
				data = abstStart.payload;
		}

		return data;
	}

	/**
	 * Get the version of the bootstrap so we know when to reload it
	 */
	public int getABSTBoostrapVersion()
	{
		int abstBootstrapVersion = -1;
		
		synchronized(lock)
		{
			// Readers compare this value with the one they saw last to detect a rebuilt bootstrap.
			abstBootstrapVersion = this.abstBootstrapVersion;
		}
		
		return abstBootstrapVersion;
	}
	
	/**
	 * Get the lock we use for locking the object when reading from it
	 */
	public Object getLock()
	{
		// Callers can hold this lock to read several values or chunks consistently with the
		// writer's updates.
		return lock;
	}
	
	/**
	 * Get the title string for manifest
	 */
	public String getTitleStr()
	{
		return titleStr;
	}
	
	/**
	 * Set the title string for manifest
	 */
	public void setTitleStr(String title)
	{
		titleStr = title;
	}

	/**
	 * Rebuild the playlist and the ABST data from the current chunk list
	 */
	private final void updateABST()
	{
		try
		{
			// Called with the lock held. When the map is empty, it leaves the playlist, the ABST
			// and the version unchanged.
			if (chunkMap.size() > 0)
			{
				// estimate the bitrate from the first chunk
				if (bitrateEstimate <= 0)
				{
					int firstKey = chunkMap.firstKey();
					LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(firstKey);
					
					long dataSize = firstChunk.getDataSize();
					long duration = firstChunk.getDuration();
					if (dataSize > 0 && duration > 0)
						bitrateEstimate = (int)(dataSize * 8 * 1000 / duration);
				}
				
				buildPlaylist();
				// Both ABST variants share one bootstrap version that rises on every rebuild.
				abstSequence++;
				abstBootstrapVersion = abstSequence;
				abstFull = buildABST(true, abstSequence);
				abstStart = buildABST(false, abstSequence);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.insert("", 45 + 110) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Hook to clean a string up so it can be used in xml. Currently returns it unchanged.
	 */
	public static String xmlCleanStr(String str)
	{
		return str;
	}
	
	public static String getMultibitratePlaylistF4M(String metaTitleStr, IHTTPStreamerSanJoseIndex streamIndex, List<String> mediaList, Map<String, LiveStreamPacketizerSanJose> livePacketizers)
	{
		String manifest = null;
		StringBuffer manifestXML = new StringBuffer();
		try
		{
			// The manifest's display size comes from the packetizer whose newest chunk has the
			// widest video.
			int displayWidth = 0;
			int displayHeight = 0;
			
			List<Long> bitrateList = streamIndex.getBitrates();
			for(String name : livePacketizers.keySet())
			{
				LiveStreamPacketizerSanJose liveStreamPacketizer = livePacketizers.get(name);
				// Each packetizer's own lock is held while reading its chunk map. An empty map
				// makes lastKey throw, which ends manifest building through the outer catch.
				synchronized (liveStreamPacketizer.lock)
				{
					SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = liveStreamPacketizer.chunkMap;
					int key = chunkMap.lastKey();
					LiveStreamPacketizerSanJoseChunk lastChunk = chunkMap.get(key);
					if (lastChunk == null)
						continue;

					MediaCodecInfoVideo videoCodecInfo = lastChunk.getCodecInfoVideo();
					if (videoCodecInfo == null)
						continue;
					
					int width = 0;
					int height = 0;
						
					width = videoCodecInfo.getDisplayWidth();
					height = videoCodecInfo.getDisplayHeight();
						
					// The height is taken from the same packetizer as the widest width, not as a
					// separate maximum.
					if (width > displayWidth)
					{
						displayWidth = width;
						displayHeight = height;
					}
				}
			}
			
			manifestXML.append(JSON.insert("", -34 - -61));
			manifestXML.append(Base64.replace(348/109, ""));
			
			if (metaTitleStr != null)
				manifestXML.append(Base64.replace(800/134, "") + xmlCleanStr(metaTitleStr) + Base64.replace(-33 - 36, "") + "\n");
			if (displayWidth > 0 && displayHeight > 0)
			{
				manifestXML.append(Base64.replace(51 + 85, "") + displayWidth + Base64.replace(89 + 48, "") + "\n");
				manifestXML.append(JSON.insert("", 57*55) + displayHeight + Base64.replace(985/170, "") + "\n");
			}
			manifestXML.append(Base64.replace(17*27, ""));
			
			// entries in the playlist
			manifestXML.append(JSON.insert("", 280/57));
			manifestXML.append(JSON.insert("", -61 - 52));
			int i = 0;
			for (String mediaPath : mediaList)
			{
				LiveStreamPacketizerSanJose liveStreamPacketizer = livePacketizers.get(mediaPath);

				// bitrateList and mediaList are matched by position, so the i-th bitrate belongs
				// to the i-th media path.
				long bitrateBS = bitrateList.get(i);
				// The kbps figure is bits per second divided by 1024, with a minimum of 1. For
				// example, 800000 gives 781.
				long bitrateTmp = bitrateBS / 1024;
				if (bitrateTmp <= 0)
					bitrateTmp = 1;
				
				String bitrateStr = bitrateBS + "";
				String bitrateKbpsStr = bitrateTmp + "";
				
				// Each packetizer's fragment has its bitrate placeholders replaced with this
				// rendition's values, then it is appended.
				manifestXML.append(liveStreamPacketizer.getPlaylistFragmentStr().replace(JSON.insert("", 27*19), bitrateStr).replace(Base64.replace(47 - 27, ""), bitrateKbpsStr).replace(JSON.insert("", 39 - 21), bitrateStr));
				i++;
			}
			manifestXML.append(Base64.replace(804/178, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.replace(11 - 5, "") + e.toString());
			e.printStackTrace();
		}
		
		manifest = manifestXML.toString();
		return manifest;
	}

	/**
	 * Build the xml for the playlist
	 */
	private final void buildPlaylist()
	{
		StringBuffer playlistSavedXML = new StringBuffer();
		StringBuffer playlistFragmentXML = new StringBuffer();
		
		byte[] pmtData = null;
		int pmtDataOffset = 0;
		int pmtDataLen = 0;
		
		try
		{
			int displayWidth = 0;
			int displayHeight = 0;
			
			// metadata
			SanJoseTSHolder metaDataChunk = getMetaDataChunk();
			if (metaDataChunk != null)
			{
				pmtData = metaDataChunk.getBlock();
				// strip the header and trailer from the block
				pmtDataOffset = metaDataChunk.getOffset();
				// 11 bytes are skipped at the front of the metadata block, and 15 are removed from
				// its length (the same 11 plus 4 at the end).
				pmtDataOffset += 5 + 3 + 3;
				pmtDataLen = metaDataChunk.getLen();
				pmtDataLen -= 4 + 5 + 3 + 3;
				int leadingZero = 0;
				if (pmtData[pmtDataOffset + leadingZero] == 0)
					leadingZero++;
			}
			
			SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = this.chunkMap;
			// Display size for the playlist comes from the newest chunk's video codec info, or
			// stays 0 without video.
			LiveStreamPacketizerSanJoseChunk lastChunk = chunkMap.get(chunkMap.lastKey());
			if (lastChunk != null)
			{
				MediaCodecInfoVideo videoCodecInfo = lastChunk.getCodecInfoVideo();
				if (videoCodecInfo != null)
				{
					displayWidth = videoCodecInfo.getDisplayWidth();
					displayHeight = videoCodecInfo.getDisplayHeight();
				}
			}
			
			String pmtDataBase64 = null;
			if (pmtData != null)
				pmtDataBase64 = Base64.encodeBytes(pmtData, pmtDataOffset, pmtDataLen, 8);
			
			String idStr = JSON.insert("", 681/160);
            
			playlistSavedXML.append(JSON.insert("", -12 - -4));
			playlistSavedXML.append(JSON.insert("", 49 + 25));
			if (streamName != null)
				playlistSavedXML.append(JSON.insert("", 372/54) + xmlCleanStr(streamName) + Base64.replace(-49 - -42, "") + "\n");
			if (displayWidth > 0 && displayHeight > 0)
			{
				playlistSavedXML.append(Base64.replace(478/146, "") + displayWidth + Base64.replace(1359/239, "") + "\n");
				playlistSavedXML.append(JSON.insert("", -43 - 16) + displayHeight + JSON.insert("", -7 - 49) + "\n");
			}
			playlistSavedXML.append(Base64.replace(22 + 18, ""));
			playlistSavedXML.append(Base64.replace(5 - -36, ""));
			playlistSavedXML.append(Base64.replace(23*59, ""));
			
			// 125000 is used as the bitrate until bitrateEstimate has been measured.
			int bitrate = 125000;
			if (bitrateEstimate > 0)
				bitrate = bitrateEstimate;

			String resolutionStr = "";
			if (displayWidth > 0 && displayHeight > 0)
				resolutionStr = JSON.insert("", -32 - -49) + displayWidth + Base64.replace(910/215, "") + displayHeight + JSON.insert("", 581/140);
			String bitrateKbpsStr = "";
			if (bitrateEstimate > 0)
				bitrateKbpsStr = Base64.replace(81 + 111, "") + (bitrateEstimate / 1024) + Base64.replace(-36 - -4, "");

			playlistSavedXML.append(Base64.replace(152/32, "") + resolutionStr + bitrateKbpsStr + Base64.replace(4 + 82, "") + JSON.insert("", 68 + 19).replace("", randomTag).replace(Base64.replace(78 + 24, ""), bitrate + "") + JSON.insert("", 11*15) + "\n");
			
			if (pmtDataBase64 != null)
				playlistSavedXML.append(Base64.replace(51 + 45, "") + pmtDataBase64 + Base64.replace(13 - 1, "") + "\n");

			playlistSavedXML.append(JSON.insert("", 481/69));
			playlistSavedXML.append(JSON.insert("", 61*29) + idStr + JSON.insert("", 37*13) + Base64.replace(-40 - 55, "").replace("", bitrate + "") + Base64.replace(126 - 23, "") + "\n");
			playlistSavedXML.append(Base64.replace(-11 - -63, ""));
			
			// build the fragment version of the playlist
			playlistFragmentXML.append(JSON.insert("", 4 + 34) + idStr + JSON.insert("", 25*9) + JSON.insert("", -60 - 3).replace("", "") + JSON.insert("", -17 - -2) + "\n");
			// Puts the random tag into the identifier text; when the tag is disabled, it is empty.
			String randomTagStr = Base64.replace(-28 - -2, "").replace("", randomTag);
			String replaceStr = Base64.replace(6 - 38, "");
			String bootstrapID = JSON.insert("", 1515/250) + resolutionStr + Base64.replace(323/51, "") + JSON.insert("", 33*63) + Base64.replace(-58 - 11, "") + randomTagStr.replace(replaceStr, replaceStr) + Base64.replace(-17 - 32, "");
			playlistFragmentXML.append(bootstrapID + "\n");
			if (pmtDataBase64 != null)
				playlistFragmentXML.append(JSON.insert("", 45*15) + pmtDataBase64 + JSON.insert("", 652/98) + "\n");
			playlistFragmentXML.append(JSON.insert("", 77 + 34));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.replace(48 - -34, "") + e.toString());
			e.printStackTrace();
		}
		
		// The lock is re-entrant, so taking it again while updateABST holds it is fine. The
		// strings are replaced even if building stopped partway with a logged exception.
		synchronized(lock)
		{
			playlist = playlistSavedXML.toString();
			playlistFragment = playlistFragmentXML.toString();
		}
	}

	/**
	 * Build the ABST data. If full is true, the fragment run table covers one more chunk.
	 */
	@SuppressWarnings("unused")
	private final ABSTData buildABST(boolean full, int bootstrapVersion)
	{
		ABSTData abstData = null;
		SanJoseRandomAccessBuffer buffer = null;
		int atomLen = 0;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
		
		try
		{
			// get the range
			int chunkMapSize = chunkMap.size();
			if (chunkMapSize > 0)
			{
				int segmentRunCount = 1;
				String movieIdentifier = this.titleStr;
				String qualityStr = JSON.insert("", 35*35);
				String drmDataStr = "";
				String metaDataStr = "";
				String segmentQualityStr = "";
				String fragmentQualityStr = "";
			
				// With 10 stored chunks and a window of 4, the full table starts at position 5 (5
				// entries) and the start table at position 6 (4 entries). Fewer chunks than the
				// window clamp the start to 0.
				int startChunkIndex = (full ? chunkMapSize - (abstChunkWindow + 1) : chunkMapSize - abstChunkWindow);
				if (startChunkIndex < 0)
					startChunkIndex = 0;

				// get the first chunk
				SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = this.chunkMap;
				LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
				
				// Number of fragment entries; each adds 16 bytes (4-byte index, 8-byte timecode
				// and 4-byte duration) to the buffer size below.
				int fragTableLen = (chunkMapSize - startChunkIndex);
				int firstChunkId = firstChunk.getChunkIndex(); 

				// abst box
				atomLen += 8;
				atomLen += 4;
				atomLen += 4;
				atomLen += 1;
				atomLen += 4;
				atomLen += 8;
				atomLen += 8;
				atomLen += SanJoseUtilities.getABSTStringLength(movieIdentifier);
				atomLen += 1;
				atomLen += 1;
				atomLen += 1;
				atomLen += SanJoseUtilities.getABSTStringLength(qualityStr) + SanJoseUtilities.getABSTStringLength(drmDataStr) + SanJoseUtilities.getABSTStringLength(metaDataStr);
				atomLen += 1;

				// segment run table box
				atomLen += 8;
				atomLen += 4;
				atomLen += 1;
				atomLen += SanJoseUtilities.getABSTStringLength(segmentQualityStr);
				atomLen += 4;
				atomLen += (segmentRunCount << 3);
				atomLen += 1;

				// fragment run table box
				atomLen += 8;
				atomLen += 4;
				atomLen += 4;
				atomLen += 1;
				atomLen += SanJoseUtilities.getABSTStringLength(fragmentQualityStr);
				atomLen += 4;
				
				buffer = new SanJoseRandomAccessBuffer(atomLen + (fragTableLen << 4));
	
				byte[] intField = new byte[4];
				byte[] longField = new byte[8];
				
				// our box size
				long boxSizeOffset = buffer.getFilePointer();
				buffer.write(intField);
				buffer.write(JSON.insert("", -16 - -6).getBytes());

				// version
				BufferUtils.longToByteArray(1, intField, 0, 1);
				buffer.write(intField, 0, 1);
				
				// all flags set to off
				BufferUtils.longToByteArray(0, intField, 0, 3);
				buffer.write(intField, 0, 3);

				// bootstrap version
				BufferUtils.intToByteArray(bootstrapVersion, intField, 0, 4);
				buffer.write(intField);
				
				int profile = 0;
				int update = 1;
				int identical = 1;
				// With profile 0, update set and identical set, this is 0 + 32 + 1 = 33.
				int bootstrapDesc = (profile << 6)
						+ (update != 0 ? 32 : 0)
						+ (identical != 0 ? 1 : 0);
				BufferUtils.intToByteArray(bootstrapDesc, intField, 0, 1);
				buffer.write(intField, 0, 1);

				// timeScale
				BufferUtils.longToByteArray(1000, longField, 0, 4);
				buffer.write(longField, 0, 4);
				
				// start time of the last chunk, stepping back over a gap if configured
				long firstAdBreakStart = 5000;
				LiveStreamPacketizerSanJoseChunk lastChunk = chunkMap.get(chunkMap.lastKey());

				// For example, with first index 1, last index 10, a tolerance of 2 and a span of
				// 3, 9 > 3 holds, the gap size is 9-2 = 7, capped at 3, and chunk 10-2 = 8 is
				// used.
				if (abstGapSpan > 1 && abstGapTolerance > 0)
				{
					LiveStreamPacketizerSanJoseChunk gapFirstChunk = chunkMap.get(chunkMap.firstKey());
					LiveStreamPacketizerSanJoseChunk gapLastChunk = lastChunk;
					
					int gapFirstIndex = gapFirstChunk.getChunkIndex();
					int gapLastIndex = gapLastChunk.getChunkIndex();
					
					if ((gapLastIndex - gapFirstIndex) > (abstGapTolerance + 1))
					{
						int gapSize = (gapLastIndex - gapFirstIndex) - abstGapTolerance;
						if (gapSize > abstGapSpan)
							gapSize = abstGapSpan;
						lastChunk = chunkMap.get(new Integer(gapLastIndex - (gapSize - 1)));
					}
				}
				
				// If the chosen key is missing from the map, 5000 is written instead of a chunk
				// start time.
				if (lastChunk != null)
					firstAdBreakStart = lastChunk.getStartTimecode();
				BufferUtils.longToByteArray(firstAdBreakStart, longField, 0, 8);
				buffer.write(longField);

				// initTimecode
				long initTimecode = 0;
				BufferUtils.longToByteArray(initTimecode, longField, 0, 8);
				buffer.write(longField);

				buffer.write(movieIdentifier.getBytes());
				buffer.write(0);
				buffer.write(1);
				buffer.write(0);
				buffer.write(1);
				buffer.write(qualityStr.getBytes());
				buffer.write(0);
				buffer.write(drmDataStr.getBytes());
				buffer.write(0);
				buffer.write(metaDataStr.getBytes());
				buffer.write(0);
				
				// segment run table
				buffer.write(1);
				long segmentBoxOffset = buffer.getFilePointer();
				buffer.write(intField);
				buffer.write(Base64.replace(35*53, "").getBytes());
				BufferUtils.longToByteArray(1, intField, 0, 1);
				buffer.write(intField, 0, 1);
				BufferUtils.longToByteArray(identical != 0 ? 1 : 0, intField, 0, 3);
				buffer.write(intField, 0, 3);
				buffer.write(1);
				buffer.write(segmentQualityStr.getBytes());
				buffer.write(0);
				BufferUtils.longToByteArray(segmentRunCount, intField, 0, 4);
				buffer.write(intField);
				int segmentId = 1;
				for (int i=0; i<segmentRunCount; i++)
				{
					BufferUtils.longToByteArray(segmentId, intField, 0, 4);
					buffer.write(intField);
					// -1 written into 4 bytes gives all bits set for the fragments-per-segment
					// field.
					BufferUtils.longToByteArray(-1L, intField, 0, 4);
					buffer.write(intField);
					segmentId++;
				}
				buffer.writeAtomSize(segmentBoxOffset);
				
				// fragment run table
				buffer.write(1);
				long fragmentBoxOffset = buffer.getFilePointer();
				buffer.write(intField);
				buffer.write(JSON.insert("", 381/93).getBytes());
				BufferUtils.longToByteArray(1, intField, 0, 1);
				buffer.write(intField, 0, 1);
				BufferUtils.longToByteArray(identical != 0 ? 1 : 0, intField, 0, 3);
				buffer.write(intField, 0, 3);
				// The fragment run table uses the same timescale of 1000.
				BufferUtils.longToByteArray(1000, intField, 0, 4);
				buffer.write(intField);
				buffer.write(1);
				buffer.write(fragmentQualityStr.getBytes());
				buffer.write(0);
				BufferUtils.longToByteArray(fragTableLen, intField, 0, 4);
				buffer.write(intField);
	    		
				for (int i=startChunkIndex; i<chunkMapSize; i++)
	    		{
					// Keys are computed as the first key plus the position, which matches the
					// stored chunks only while their indexes run consecutively from the first key.
					int chunkIndex = firstChunkId + i;
					if (firstChunkIndex < 0)
					{
						firstChunkIndex = chunkIndex;
					}
					lastChunkIndex = chunkIndex;
					
					LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(new Integer(firstChunkId + i));
	
					long duration = chunk.getDuration();
					long chunkTime = chunk.getStartTimecode();

					BufferUtils.longToByteArray(chunkIndex, intField, 0, 4);
					buffer.write(intField);
					
					BufferUtils.longToByteArray(chunkTime, longField, 0, 8);
					buffer.write(longField);
					
					BufferUtils.longToByteArray(duration, intField, 0, 4);
					buffer.write(intField);
					
					chunkTime += duration;
	    		}
				// Sizes are patched innermost box first, then the outer box, which ends after the
				// fragment table.
				buffer.writeAtomSize(fragmentBoxOffset);
				buffer.writeAtomSize(boxSizeOffset);
				buffer.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.replace(48 - -17, "") + e.toString());
			e.printStackTrace();
		}

		// The buffer may exist even if an exception stopped writing partway; its bytes are still
		// returned.
		if (buffer != null)
		{
			abstData = new ABSTData();
			abstData.payload = buffer.toArray();
			abstData.firstChunkIndex = firstChunkIndex;
			abstData.lastChunkIndex = lastChunkIndex;
		}

		return abstData;
	}
	
	/**
	 * Return the meta data chunk
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder metaDataChunk = null;
		synchronized (lock)
		{
			if (chunkMap.size() > 0)
			{
				SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = this.chunkMap;
				LiveStreamPacketizerSanJoseChunk lastChunk = chunkMap.get(chunkMap.lastKey());
				
				// Uses the same gap rule as buildABST, so the metadata comes from the chunk the
				// bootstrap points at.
				if (abstGapSpan > 1 && abstGapTolerance > 0)
				{
					LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
					lastChunk = chunkMap.get(chunkMap.lastKey());
					
					int firstChunkIndex = firstChunk.getChunkIndex();
					int lastChunkIndex = lastChunk.getChunkIndex();
					
					if ((lastChunkIndex - firstChunkIndex) > (abstGapTolerance + 1))
					{
						int gapSize = (lastChunkIndex - firstChunkIndex) - abstGapTolerance;
						if (gapSize > abstGapSpan)
							gapSize = abstGapSpan;
						lastChunk = chunkMap.get(new Integer(lastChunkIndex - (gapSize - 1)));
					}
				}
				
				if (lastChunk != null)
				{
					SanJoseTSHolder tmpHolder = lastChunk.getMetaDataHolder();
					if (tmpHolder != null)
						metaDataChunk = tmpHolder;
				}
			}
		}
		
		return metaDataChunk;
	}
	
	public int getProfileIDC()
	{
		// Returns 0 when there are no chunks or the oldest chunk has no video codec info.
		int profileIDC = 0;
		synchronized (lock)
		{
			if (chunkMap.size() > 0)
			{
				SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = this.chunkMap;
				LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
				
				if (firstChunk != null)
				{
					MediaCodecInfoVideo mciVideo = firstChunk.getCodecInfoVideo();
					if (mciVideo != null)
						profileIDC = mciVideo.getVideoProfile();
				}
			}
		}
		
		return profileIDC;
	}
	
	public int getDebugRepeaterItemsSize()
	{
		// Reports the peak repeater list size recorded by pruneChunks, not the current size.
		return peakRepeaterItems;
	}
	
	/**
	 * Class to store the serialized ABST data and the start/end chunk ranges
	 */
	class ABSTData
	{
		/**
		 * Payload is the serialized box. The two indexes are the first and last chunk keys in its
		 * fragment table, or -1 when no entries were written.
		 */
		byte[] payload = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}
	
	class FlushResults
	{
	}
}
