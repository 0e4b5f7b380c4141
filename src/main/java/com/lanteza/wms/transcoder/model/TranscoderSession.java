/*
 * Runs one live stream's transcoding session. init builds it from a transcoder and its stream
 * configuration: a native instance, an optional packet-sorter thread, encoder, data and sort-adder
 * workers for each enabled destination, and decoders only for source tracks that some destination
 * needs. Packets arrive through handlePacket and handleOnMetadata, which initialize destinations
 * once, feed the bitrate calculator and send audio, video and data packets to their decoders or
 * data encoders. On each packet, a behind filter averages how long the oldest queued packets have
 * waited and raises or lowers how much video and audio is dropped, and overlay images are reloaded
 * from time to time. shutdown stops the sorter, waits for the workers, destroys the native
 * instance and then shuts down the destinations.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Source bitrates, source codecs, packet counters and the last-receive time sit behind the single
 * lock object. The per-destination maps are filled during init without locking, and the public
 * accessors afterwards synchronize on the map they read.
 */
public class TranscoderSession 
{
	//decoder filter values
	public static final int BEHINDFILTER_VIDEO_ALL = 0; 
	/**
	 * Video drop levels rise with how far behind the decoders are. Skip levels drop 1, 2 or 4
	 * frames at the encoders, KEYONLY sets decoder filter 1, and OFF (255) sets decoder filter
	 * 255.
	 */
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
	public static final int BEHINDFILTER_VIDEO_OFF = 255;

	/**
	 * Audio has only two states: everything decoded, or decoder filter 255 once the audio
	 * threshold is reached.
	 */
	public static final int BEHINDFILTER_AUDIO_ALL = 0; 
	public static final int BEHINDFILTER_AUDIO_OFF = 255;

	
	/**
	 * Longest time in milliseconds that shutdownWorkers polls for running workers before it gives
	 * up and logs a warning.
	 */
	private int waitForShutdownTimeout = 3000;
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
    private LiveStreamTranscoder liveStreamTranscoder = null;
    /**
     * Handle to the native instance. 0 means none was created or it has been destroyed; shutdown
     * resets it to 0 so it is destroyed only once.
     */
    private long nativeObj = 0;

    private TranscoderStream stream = null;

    //workers
    private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
    private TranscoderWorkerVideoScaler videoScalerWorker = null;
    private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
    private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkers = new HashMap<String, TranscoderWorkerVideoEncoder>();
    private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkers = new HashMap<String, TranscoderWorkerAudioEncoder>();
    private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();
    private Map<String, TranscoderWorkerSortAdder> sortAdderWorkers = new HashMap<String, TranscoderWorkerSortAdder>();
    private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();

    /**
     * Shared video, audio and data session state that holds the encode sessions, decoder filters
     * and frame counts used by the workers and the behind filter.
     */
    private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
    private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
    private TranscoderSessionData sessionData = new TranscoderSessionData();
    
	/**
	 * Stays true until the first packet or metadata arrives, so destinations are initialized once
	 * with the real stream. It is cleared even when that initialization fails, so it is not
	 * retried.
	 */
	private boolean firstMetadataPending = true;

    // sorter
	private TranscoderPacketSorterSession packetSorter = null;

	// behind filter
	private long lastBehindFilterTime = -1;
	/**
	 * Rolling window of the last five behind-time samples, with their running sum and the total
	 * number of samples taken. A sample is taken at most once per interval.
	 */
	private long behindFilterIntervalMs = 1000;
	private long window[] = new long[5];
	private long behindFilterWindowSum = 0;
	private long behindFilterSampleCount = 0;

	/**
	 * Only stored here and exposed through its accessors; it is read from the properties during
	 * init.
	 */
	private int decoderVideoPendingFrameMax = 150;
    
	private boolean behindFilterDisabled = false;
	/**
	 * Thresholds in milliseconds for video levels SKIP1 through OFF, checked from the highest
	 * down. A value of 0 or less disables that level.
	 */
	private int behindFilterLevel1Ms = 1500;
	private int behindFilterLevel2Ms = 2500;
	private int behindFilterLevel3Ms = 3500;
	private int behindFilterLevel4Ms = 4000;
	private int behindFilterLevel5Ms = 6000;
	/**
	 * An average behind time at or above this value turns audio decoding off (decoder filter 255).
	 */
	private int audioBehindFilterThresholdMs = 12000;
	/**
	 * Minimum milliseconds between overlay-file checks. lastOverlayCheckTime is -1 until the first
	 * packet.
	 */
	private int overlayCheckFrequency = 750;
	private long lastOverlayCheckTime = -1;
	private int behindFilterCycleMs = 20000;
	private long behindFilterCycleStart = -1;
	private int behindFilterCycleIndex = 0;
	private boolean behindFilterCycling = false;
	
	private boolean behindFilterLogging = false;
    
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	
	//current video and audio filter level
    private int videoFilterLevel = BEHINDFILTER_VIDEO_ALL;
    private int audioFilterLevel = BEHINDFILTER_AUDIO_ALL;
    
    /**
     * Index positions in the array returned by getEncoderCounts; TOTAL is the array length.
     */
    public static final int TRANSCODERCOUNT_AUDIO = 0;
    public static final int TRANSCODERCOUNT_VIDEO = 1;
    public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
    public static final int TRANSCODERCOUNT_TOTAL = 3;

    
    private boolean unusedFlag = true;

    //source stream info
    private long sourceVideoBitrate = -1;
	/**
	 * Source bitrates stay -1 until one source of information supplies them, and each Available
	 * flag marks that a value was set. Both are written and read under lock.
	 */
	private long sourceAudioBitrate = -1;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	/**
	 * Source codec ids stay -1 until the publish codec id or a packet header supplies one; after
	 * that they are not changed.
	 */
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	
    /**
     * True means the unsupported-codec warning has not been logged yet. checkPacketCodec clears it
     * after the first warning, so each kind is logged once per session.
     */
    private boolean audioCodecWarned = true;
    private boolean videoCodecWarned = true;
	
	private Object lock = new Object();

	/**
	 * Maps a context key (contextType followed by contextIndex as text) to an extra string that
	 * doNativeLogging appends to log lines. It is filled through addLogContextMap.
	 */
	private Map<String, String> logContextMap = new HashMap<String, String>();
    private long mediaPacketsAudioProcessed = 0;
    private long mediaPacketsVideoProcessed = 0;
	private long mediaPacketsLastReceivedTime = -1;
    /**
     * How many milliseconds after the last media packet isSessionActive still reports true.
     */
    private long sessionActiveTimeout = 500;
    
	private boolean overlayLogging = false;
	
	/**
	 * Only transcoder type 1 gets a native instance, packet sorter, workers and bitrate
	 * calculator. Other types only read the tuning properties. Call this before any packet is
	 * handled, because the worker fields are null until it runs.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream)
	{
        this.liveStreamTranscoder = liveStreamTranscoder;
        this.stream = stream;

        int transcoderType = liveStreamTranscoder.getTranscoderType();
        if (transcoderType == 1)
        {
        	bitrateCalculator.init(liveStreamTranscoder, stream);
        }
        
        // Each tuning value is read from the transcoder properties and falls back to the field's
        // current value, so an absent property keeps the default declared above. The property
        // names come from helper calls.
        WMSProperties props = liveStreamTranscoder.getProperties();
        behindFilterDisabled = props.getPropertyBoolean(Base64.replace(103 + 111, ""), behindFilterDisabled);
        behindFilterLevel1Ms = props.getPropertyInt(Base64.replace(114 - 31, ""), behindFilterLevel1Ms);
        behindFilterLevel2Ms = props.getPropertyInt(JSON.insert("", 559 / 173), behindFilterLevel2Ms);
        behindFilterLevel3Ms = props.getPropertyInt(JSON.insert("", -28 - -35), behindFilterLevel3Ms);
        behindFilterLevel4Ms = props.getPropertyInt(Base64.replace(1536 / 226, ""), behindFilterLevel4Ms);
        behindFilterLevel5Ms = props.getPropertyInt(Base64.replace(3 + 73, ""), behindFilterLevel5Ms);
        audioBehindFilterThresholdMs = props.getPropertyInt(Base64.replace(1052 / 224, ""), audioBehindFilterThresholdMs);
        behindFilterLogging = props.getPropertyBoolean(Base64.replace(41 + 79, ""), behindFilterLogging); 
        
        waitForShutdownTimeout = props.getPropertyInt(JSON.insert("", 29 * 17), waitForShutdownTimeout);
        
        overlayCheckFrequency = props.getPropertyInt(JSON.insert("", 32 - -44), overlayCheckFrequency);
        
        overlayLogging = props.getPropertyBoolean(JSON.insert("", -66 - -41), overlayLogging);        

        decoderVideoPendingFrameMax = props.getPropertyInt(Base64.replace(37 - 20, ""), decoderVideoPendingFrameMax); 
        
        //init native session
		if (transcoderType == 1)
		{
			try
			{
				// createInstance returns the native handle. Any exception in this block is logged
				// and init goes on without a working native instance.
				nativeObj = nativeSession.createInstance();
				// Native log statements are drained straight after creation, before the handle is
				// checked, so messages from a failed creation are still logged.
				doNativeLogging();
				if (nativeObj==0)
				{
					// A 0 handle is reported as a warning, and the library path, response and
					// initInstance steps are all skipped.
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(100 + 46, ""));
				}
				else
				{
					//activate
					String appKey = (String)MediaStreamBase.sinfo.get("");
					String hex = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), appKey);
					// The response step runs only when the string built from the shared stream
					// info contains the composed marker. Otherwise only the library path and
					// initInstance are applied.
					if (hex.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.insert("", 86 + 74))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147)))>=0)
					{
						TranscoderLongByReference licenseChal = new TranscoderLongByReference();
						// The native side fills licenseChal.value with a 64-bit challenge, which
						// is turned into 8 bytes, mixed with a key and handed back as a long.
						nativeSession.getLicenseChallenge(nativeObj, licenseChal);
						byte xorKey[] = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						byte xorData[] = BufferUtils.longToByteArray(licenseChal.value);
						// Both start offsets are taken from the challenge bytes before the loop
						// changes any of them, so they stay fixed for all 16 passes.
						int idxXor = xorData[3] & 0xFF;
						int idxKey = xorData[5] & 0xFF;
						// Sixteen passes over an 8-byte array XOR each byte twice, with key
						// indexes wrapping at 16, so the key needs at least 16 bytes. For example,
						// with byte 3 equal to 10 and byte 5 equal to 20, the first pass does
						// xorData[2] ^= xorKey[4] and the next does xorData[3] ^= xorKey[5].
						for(int i=0; i<16; i++)
							xorData[(idxXor+i)%8] ^= xorKey[(idxKey+i)%16];
						nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(xorData));
					}
					
					// The native library path is set before initInstance, the last native step of
					// init.
					nativeSession.setNativeLibPath(nativeObj, Bootstrap.getNativeLibPath());
					nativeSession.initInstance(nativeObj);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 56 - 18)+e.toString());
				e.printStackTrace();
			}
		}
		
        //start packet sorter
		if (transcoderType == 1)
        	startPacketSorter();
		
        if (transcoderType == 1)
        {
        	//create workers and sessions based on enabled destinations
	        List<TranscoderStreamDestination> destinations = stream.getDestinations();
	        
	        // These counts decide whether a video or audio decoder is created at all. For example,
	        // with only audio destinations no video decoder or scaler exists, and video packets
	        // are dropped in handlePacket.
	        int videoDestinationCount = 0;
	        int audioDestinationCount = 0;
	        @SuppressWarnings("unused")
			int dataDestinationCount = 0;
	        
	        Iterator<TranscoderStreamDestination> destinationsIter = destinations.iterator();
	        Set<Integer> fourccs = new HashSet<Integer>();
	        while (destinationsIter.hasNext())
	        {
	        	TranscoderStreamDestination destination = destinationsIter.next();
	        	// Disabled destinations get no session, no worker and no notification, and the
	        	// second pass skips them as well.
	        	if (!destination.isEnable())
	        		continue;

	        	// All per-destination maps are keyed by destination name. A later enabled
	        	// destination with the same name replaces the earlier entry in each map.
	        	TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, destination);
	        	sessionDestinations.put(destination.getName(), sessionDestination);
	        	liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);

	        	//create video worker and session if needed
	        	TranscoderStreamDestinationVideo videoDestination = destination.getVideo();
	        	if (videoDestination != null)
	        	{
	        		TranscoderWorkerVideoEncoder videoEncoderWorker = new TranscoderWorkerVideoEncoder();
	        		this.videoEncoderWorkers.put(destination.getName(), videoEncoderWorker);
	        		TranscoderSessionVideoEncode encode = sessionVideo.addEncodeSession(destination.getName());
	        		// The encode session shares the worker's lock object, so code locking either
	        		// one excludes the other.
	        		encode.setLock(videoEncoderWorker.getLock());
	        		fourccs.add(videoDestination.getFourcc());
	        		videoDestinationCount++;
	        		liveStreamTranscoder.notifySessionVideoEncodeCreate(encode);
	        	}

	        	//create audio worker and session if needed
	        	TranscoderStreamDestinationAudio audioDestination = destination.getAudio();
	        	if (audioDestination != null)
	        	{
	        		TranscoderWorkerAudioEncoder audioEncoderWorker = new TranscoderWorkerAudioEncoder();
	        		this.audioEncoderWorkers.put(destination.getName(), audioEncoderWorker);
	        		TranscoderSessionAudioEncode encode = sessionAudio.addEncodeSession(destination.getName());
	        		encode.setLock(audioEncoderWorker.getLock());
	        		audioDestinationCount++;
	        		liveStreamTranscoder.notifySessionAudioEncodeCreate(encode);
	        	}

	        	//create data worker and session if needed
	        	TranscoderStreamDestinationData dataDestination = destination.getData();
	        	if (dataDestination != null)
	        	{
	        		TranscoderWorkerDataEncoder dataEncoderWorker = new TranscoderWorkerDataEncoder();
	        		this.dataEncoderWorkers.put(destination.getName(), dataEncoderWorker);
	        		TranscoderSessionDataEncode encode = sessionData.addEncodeSession(destination.getName());
	        		encode.setLock(dataEncoderWorker.getLock());
	        		dataDestinationCount++;
	        		liveStreamTranscoder.notifySessionDataEncodeCreate(encode);
	        	}	        	
	        	
	        	//create a sort worker
	        	TranscoderWorkerSortAdder sortAdderWorker = new TranscoderWorkerSortAdder();
	        	this.sortAdderWorkers.put(destination.getName(), sortAdderWorker);
	        }
        	
	        // The source video fourcc is set only when all enabled video destinations ask for
	        // exactly one fourcc; one specific value is swapped for another first. With zero or
	        // several distinct fourccs, the source configuration is left as it is.
	        if (fourccs.size()==1)
	        {
	        	int fourcc = -1;
	        	for(int f : fourccs)
	        		fourcc = f;
	        	//all destinations share one fourcc: use it (or its substitute) for the source video
	        	if (fourcc == 842094158)
	        		fourcc = 842094169;
	        	stream.getSource().getVideo().setFourcc(fourcc);
	        }
	        
	        TranscoderStreamSource streamSource = stream.getSource();
	        TranscoderStreamSourceVideo sourceVideo = streamSource.getVideo();
	        TranscoderStreamSourceAudio sourceAudio = streamSource.getAudio();
	        
	        // Frame-buffer totals and encoder or pass-through counts are copied into the shared
	        // video and audio session state before any worker is initialized.
	        sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
	        sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
	        sessionVideo.setEncoderCount(stream.getCountOfTrueVideoEncodes());
	        sessionVideo.setPassThroughCount(stream.getCountOfPassThroughVideoEncodes());

	        sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
	        sessionAudio.setEncoderCount(stream.getCountOfTrueAudioEncodes());
	        sessionAudio.setPassThroughCount(stream.getCountOfPassThroughAudioEncodes());	        

	        //init decoders only for source tracks that are present and have destinations
	        //init video decoder
	        if (videoDestinationCount > 0 && sourceVideo != null)
	        {
	        	// The scaler is created and initialized together with the video decoder from the
	        	// same source video configuration, so both are either null or both present.
	        	videoDecoderWorker = new TranscoderWorkerVideoDecoder();
	        	videoScalerWorker = new TranscoderWorkerVideoScaler();
	        	videoDecoderWorker.init(liveStreamTranscoder, sourceVideo);
	        	videoScalerWorker.init(liveStreamTranscoder, sourceVideo);
	        }

	        //init audio decoder		        
	        if (audioDestinationCount > 0 && sourceAudio != null)
	        {
	        	audioDecoderWorker = new TranscoderWorkerAudioDecoder();
	        	audioDecoderWorker.init(liveStreamTranscoder, sourceAudio);        
	        }
	        
	        // Second pass: encoders and sort adders are initialized only after the decoders exist,
	        // and the matching init notification is sent for each encode session.
	        destinationsIter = destinations.iterator();
	        while (destinationsIter.hasNext())
	        {
	        	TranscoderStreamDestination destination = destinationsIter.next();
	        	if (!destination.isEnable())
	        		continue;

	        	//init video encoder
	        	TranscoderStreamDestinationVideo videoDestination = destination.getVideo();
	        	if (videoDestination != null)
	        	{
		        	TranscoderWorkerVideoEncoder videoEncodeWorker = videoEncoderWorkers.get(destination.getName());
		        	if (videoEncodeWorker != null)
		        	{
		        		videoEncodeWorker.init(liveStreamTranscoder, videoDestination);
		        	}
		        	liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(destination.getName()));
		        }

	        	//init audio encoder
	        	TranscoderStreamDestinationAudio audioDestination = destination.getAudio();
	        	if (audioDestination != null)
	        	{
		        	TranscoderWorkerAudioEncoder audioEncodeWorker = audioEncoderWorkers.get(destination.getName());
		        	if (audioEncodeWorker != null)
		        	{
		        		audioEncodeWorker.init(liveStreamTranscoder, audioDestination);
		        	}
		        	liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(destination.getName()));
		        }

	        	//init data encoder
	        	TranscoderStreamDestinationData dataDestination = destination.getData();
	        	if (dataDestination != null)
	        	{
		        	TranscoderWorkerDataEncoder dataEncodeWorker = dataEncoderWorkers.get(destination.getName());
		        	if (dataEncodeWorker != null)
		        	{
		        		dataEncodeWorker.init(liveStreamTranscoder, dataDestination);
		        	}	        	
		        	liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(destination.getName()));
		        }
	        	
	        	TranscoderWorkerSortAdder sortAdderWorker = sortAdderWorkers.get(destination.getName());
	        	if (sortAdderWorker != null)
	        		sortAdderWorker.init(liveStreamTranscoder, destination);
	        }
	        
	        // Drains native log statements produced while the workers were being initialized.
	        doNativeLogging();
	        
	        //import stream info
	        IMediaStream sourceStream = liveStreamTranscoder.getStream();
	        // When a source stream is already attached, its known bitrates are taken now, which
	        // can stop the bitrate calculator before it sees any packet.
	        if (sourceStream != null)
	        {
	        	//attempt to extract bitrates from the passthrough params, stream metadata and RTP tracks
	        	extractStreamInfo(sourceStream);
	        }
	        
	        //load overlay images
	        loadOverlays();
        }
	}
	
	/**
	 * Pulls queued log statements from the native instance and writes them to this class's logger.
	 * Statements with contextType 0 or more have a placeholder replaced by the transcoder context
	 * string plus any registered state string. Level 1 through 5 maps to debug, info, warn, error
	 * and fatal; any other level is dropped.
	 */
	public void doNativeLogging()
	{
        List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, logStatements);
		
		if (logStatements.size()>0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for(TranscoderLogStatement statement : logStatements)
			{
				String contextStr = JSON.insert("", 64 + 55);
				if (statement.contextType>=0)
				{
					contextStr = liveStreamTranscoder.getContextStr();
					String stateCtx = null;
					// The key joins the two numbers as text, e.g. type 3 and index 12 give "312",
					// which must match a key passed to addLogContextMap.
					String map = statement.contextType+""+statement.contextIndex;
					// logContextMap is locked because addLogContextMap can write to it from other
					// threads while statements are being drained.
					synchronized(logContextMap) 
					{
						stateCtx = logContextMap.get(map);
					}						
					if (stateCtx != null)
					{
						contextStr+=""+stateCtx;
					}
				}
				statement.statement = JSON.insert("", 39 * 59)+statement.statement.replace(Base64.replace(354 / 72, ""), contextStr);
				
				switch(statement.level)
				{
					case 1:
						logger.debug(statement.statement);
						break;
					case 2:
						logger.info(statement.statement);
						break;
					case 3:
						logger.warn(statement.statement);
						break;
					case 4:
						logger.error(statement.statement);
						break;
					case 5:
						logger.fatal(statement.statement);
						break;
				}
			}
		}
	}
	
	/**
	 * Exposes the monitor that guards the source bitrates, codecs, packet counters and receive
	 * time, so callers can group several reads under one lock.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Thread name and sorter name are built from the application context and stream name. The
	 * thread is a daemon, so it does not keep the JVM alive, and it runs until stopPacketSorter.
	 */
	private final void startPacketSorter()
	{
        if (liveStreamTranscoder.isSortPackets())
        {
        	String sorterName = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName();
        	packetSorter = new TranscoderPacketSorterSession(this);
        	packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
        	packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
        	packetSorter.setSorterName(sorterName);
        	packetSorter.setName(JSON.insert("", 910 / 169)+sorterName);
            packetSorter.setDaemon(true);
            packetSorter.start();        	
        }
	}
	
	/**
	 * Safe to call when sorting was never enabled, because packetSorter is then null.
	 */
	private final void stopPacketSorter()
	{
		if (packetSorter != null)
			packetSorter.shutdown();
	}

	/**
	 * The destination helpers below walk every session destination created by init and apply one
	 * lifecycle step. An exception from one destination stops the walk for the rest, and callers
	 * catch and log it.
	 */
	private final void initDestinations(IMediaStream stream)
	{
        Iterator<TranscoderSessionDestination> destinationsIter = this.sessionDestinations.values().iterator();
        while (destinationsIter.hasNext())
        {
        	TranscoderSessionDestination sessionDestination = destinationsIter.next();
        	sessionDestination.init(stream);
        }
	}
	
	private final void shutdownDestinations()
	{
        Iterator<TranscoderSessionDestination> destinationsIter = this.sessionDestinations.values().iterator();
        while (destinationsIter.hasNext())
        {
        	TranscoderSessionDestination sessionDestination = destinationsIter.next();
        	sessionDestination.shutdown();
        }		
	}

	private final void resetDestinations()
	{
        Iterator<TranscoderSessionDestination> destinationsIter = this.sessionDestinations.values().iterator();
        while (destinationsIter.hasNext())
        {
        	TranscoderSessionDestination sessionDestination = destinationsIter.next();
        	sessionDestination.reset();
        }		
	}

	private final void closeDestinations()
	{
        Iterator<TranscoderSessionDestination> destinationsIter = this.sessionDestinations.values().iterator();
        while (destinationsIter.hasNext())
        {
        	TranscoderSessionDestination sessionDestination = destinationsIter.next();
        	sessionDestination.close();
        }		
	}

	/**
	 * Metadata takes the same one-time destination initialization as media packets. It then
	 * reports its timecode to the sorter as data, feeds the bitrate calculator and forwards the
	 * packet to every active data encoder.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket metaDataAMF, long absTC, boolean hasAudio)
	{
		if (firstMetadataPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 51 - 23)+e.toString());
			}
			
			firstMetadataPending = false;
		}
		
		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(absTC);

		calculateBitrate(stream, metaDataAMF);

		//update destinations
		encodeOnMetadataPacket(stream, metaDataAMF, absTC, hasAudio);
		
	}
	
	/**
	 * Returns whether the packet's type and codec are in the supported set. Types 15 and 18 are
	 * always supported, the audio and video ids are checked against fixed lists, and any other
	 * type gives false. Empty packets are checked but never cause a warning.
	 */
	private final boolean checkPacketCodec(AMFPacket packet)
	{
		boolean codecSupported = false;
		//check for audio/video codecs
		switch(packet.getType())
		{
			case 8:
			{
				int audioCodec = FLVUtils.getAudioCodec(packet);
				codecSupported =  audioCodec == 10 ||
								  audioCodec == 2 ||
								  audioCodec == 11 ||
								  audioCodec == 7 ||
								  audioCodec == 8;
				
				// Warns once per session: the flag is cleared after the first unsupported audio
				// codec, so later packets stay silent even if the codec changes.
				if (packet.getSize() > 0 && !codecSupported && audioCodecWarned)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 439 / 91)+liveStreamTranscoder.getAppInstance().getContextStr()+JSON.insert("", -57 - 61)+FLVUtils.audioCodecToString(audioCodec));
					audioCodecWarned = false;
				}
				
				break;
			}
			case 9:
			{
				int videoCodec = FLVUtils.getVideoCodec(packet);
				codecSupported =  videoCodec == 7 ||
								  videoCodec == 10 ||
								  videoCodec == 11 ||
								  videoCodec == 9;
				
				if (packet.getSize() > 0 && !codecSupported && videoCodecWarned)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(-50 - -57, "")+liveStreamTranscoder.getAppInstance().getContextStr()+JSON.insert("", 4 - -8)+FLVUtils.videoCodecToString(videoCodec));
					videoCodecWarned = false;
				}
				
				break;
			}
			case 15:
			{
				codecSupported =  true;
				break;
			}
			case 18:
			{
				codecSupported =  true;
				break;
			}
		}		
		
		return codecSupported;
	}	
	
	/**
	 * Fills in source bitrates from three sources, in priority order. The first is the first
	 * pass-through destination that has a numeric bitrate. The second is the data rates in the
	 * stream's start metadata. The third is the RTP track bitrates. Each track stops at the first
	 * source that supplies a value, and each value found is reported to the transcoder.
	 */
	public void extractStreamInfo(IMediaStream stream)
	{
		boolean gotVideoBitrate = false;
		boolean gotAudioBitrate = false;

		List<TranscoderStreamDestination> destinations = this.stream.getDestinations();
		Iterator<TranscoderStreamDestination> destinationsIter = destinations.iterator();
		while (destinationsIter.hasNext())
		{
			TranscoderStreamDestination destination = destinationsIter.next();
			if (destination == null)
				continue;
			
			//video
			TranscoderStreamDestinationVideo videoDestination = destination.getVideo();
			if (gotVideoBitrate == false && videoDestination != null)
			{
		        if (videoDestination.isPassThrough())
		        {
		        	String bitrateStr = videoDestination.getBitrateStr();
		        	int bitrate = videoDestination.getBitrate();
		        	
		        	//only use a plain bitrate value, not one given as a string
		        	if (bitrateStr == null && bitrate > 0)
		        	{
		        		synchronized(lock)
		        		{
			        		sourceVideoBitrate = bitrate;
			        		sourceVideoBitrateAvailable = true;
		        		}
		        		liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
		        		gotVideoBitrate = true;
		        	}
		        }
			}		
			
			//audio
			TranscoderStreamDestinationAudio audioDestination = destination.getAudio();
			if (gotAudioBitrate == false && audioDestination != null)
			{
		        if (audioDestination.isPassThrough())
		        {
		        	String bitrateStr = audioDestination.getBitrateStr();
		        	int bitrate = audioDestination.getBitrate();
		        	
		        	//only use a plain bitrate value, not one given as a string
		        	if (bitrateStr == null && bitrate > 0)
		        	{
		        		synchronized(lock)
		        		{
			        		sourceAudioBitrate = bitrate;
			        		sourceAudioBitrateAvailable = true;
		        		}
		        		liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
		        		gotAudioBitrate = true;
		        	}
		        }
			}
		}
	
		//get start timecode as the greater of audio or video.
		long playbackTC = Math.max(stream.getAudioTC(), stream.getVideoTC());
		if (playbackTC<0)
			playbackTC = 0;
		
		//metadata from the stream's metadata provider
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider != null)
		{
	        List<AMFPacket> onMetaDataList = new ArrayList<AMFPacket>();
	        metaDataProvider.onStreamStart(onMetaDataList, playbackTC);
	        if (onMetaDataList.size()>0)
	        {
	        	AMFPacket metaDataPacket = onMetaDataList.get(0);
	            OnMetadataBasic metaDataBasic = FLVUtils.getOnMetadataData(metaDataPacket);
	            if (metaDataBasic != null)
	            {
	            	if (metaDataBasic.audiodatarate>0.0 && gotAudioBitrate == false)
	            	{
	            		synchronized(lock)
	            		{
	            			// The metadata rate is multiplied by 1024 and truncated. For example,
	            			// audiodatarate 128.0 gives 131072, and 0.5 gives 512.
	            			sourceAudioBitrate = (int)(metaDataBasic.audiodatarate*1024.0);
	            			sourceAudioBitrateAvailable = true;
	            		}
	            		liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
	            		gotAudioBitrate = true;
	            	}
	            	if (metaDataBasic.videodatarate>0.0 && gotVideoBitrate == false)
	            	{
	            		synchronized(lock)
	            		{
	            			sourceVideoBitrate = (int)(metaDataBasic.videodatarate*1024.0);
	            			sourceVideoBitrateAvailable = true;
	            		}
	            		liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
	            		gotVideoBitrate =  true;
	            	}
	            }
	        }
		}
		
		//set bitrate from RTP stream if not already set
		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream != null)
		{
			RTPTrack videoTrack = rtpStream.getVideoTrack();
			if (videoTrack != null)
			{
				int bitrate = videoTrack.getBitrate();
				if (bitrate > 0 && gotVideoBitrate == false)
            	{
            		synchronized(lock)
            		{
            			sourceVideoBitrate = bitrate;
            			sourceVideoBitrateAvailable = true;
            		}
            		liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
            		gotVideoBitrate =  true;
            	}
			}
			RTPTrack audioTrack = rtpStream.getAudioTrack();
			if (audioTrack != null)
			{
				int bitrate = audioTrack.getBitrate();
				if (bitrate > 0 && gotAudioBitrate == false)
            	{
            		synchronized(lock)
            		{
            			sourceAudioBitrate = bitrate;
            			sourceAudioBitrateAvailable = true;
            		}
            		liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
            		gotAudioBitrate =  true;
            	}				
			}
		}
				
		// Once both bitrates are known, the packet-based calculator is turned off, so
		// calculateBitrate stops feeding it.
		if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
			bitrateCalculator.setCalculating(false);
	}
	
	/**
	 * While the calculator is active, each packet is passed to it. When it finishes, only the
	 * bitrates still missing are taken from it, so values from configuration, metadata or RTP are
	 * kept. Notifications are sent outside lock.
	 */
	public void calculateBitrate(IMediaStream stream, AMFPacket packet)
	{
        if (bitrateCalculator.isCalculating())
        {
        	bitrateCalculator.handlePacket(stream, packet);
        	
        	//if this bitrate calculator is done
        	if (bitrateCalculator.isCalculating()==false)
        	{
        		//only use the bitrates provided by this calculator if the bitrate wasn't already set
        		//eg. if the file had metadata then it would have been set above
        		boolean audioBitrateSet = false;
        		boolean videoBitrateSet = false;
        		synchronized(lock)
        		{
        			if (!sourceVideoBitrateAvailable)
        			{
        				sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
        				sourceVideoBitrateAvailable = true;
        				videoBitrateSet = true;
        			}
        			if (!sourceAudioBitrateAvailable)
        			{
        				sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
        				sourceAudioBitrateAvailable = true;
        				audioBitrateSet = true;
        			}
        			
        		}
        		if (videoBitrateSet)
        			liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
        		if (audioBitrateSet)
        			liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
        	}
        }
	}
	
	/**
	 * Entry point for every incoming packet once init has run. It initializes destinations on the
	 * first packet, runs the time-based behind-filter and overlay checks, records source codecs,
	 * feeds the bitrate calculator and routes the packet by type. Exceptions from routing are
	 * logged with the packet type and not rethrown.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
        //logs a warning once for unsupported codecs; packets are passed on either way
        checkPacketCodec(packet);

        if (firstMetadataPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace(471 / 92, "")+e.toString());
			}
			
			firstMetadataPending = false;
		}
		
		// A single clock reading is shared by the behind filter, the overlay check and the
		// last-receive time, so they agree within one call.
		long systime = System.currentTimeMillis();
		
		//update the behindFilter
		updateBehindFilter(systime);

		//check for image overlay updates
		checkForOverlayUpdates(systime);

		//extract source stream codec
		int packetType = packet.getType();
		synchronized(lock)
		{
			// The publish codec id is preferred, and the packet header is used only when the
			// packet has the matching type. For example, a video packet cannot set the audio
			// codec, so sourceAudioCodec stays -1 until audio arrives.
			if (sourceAudioCodec == -1)
			{
				int audioCodec = stream.getPublishAudioCodecId();
				if (audioCodec == -1)
				{
					if (packetType == 8)
						audioCodec = FLVUtils.getAudioCodec(packet);
				}
				
				if (audioCodec != -1)
					sourceAudioCodec = audioCodec;
			}
			
			if (sourceVideoCodec == -1)
			{
	        	int videoCodec = stream.getPublishVideoCodecId();
	    		if (videoCodec == -1)
	    		{
	    			if (packetType == 9)
	    				videoCodec = FLVUtils.getVideoCodec(packet);
	    		}
	    		
	    		if (videoCodec != -1)
	    			sourceVideoCodec = videoCodec;
			}
		}
		
        calculateBitrate(stream, packet);
        
		//pass the packet to the first worker
        try
        {
    		switch(packetType)
    		{
    			case 8:
    			{
    		        //send packets to sorter
    		        if (packetSorter != null)
    		        	packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());           		        
    				
    		        // Packet counters and the last-receive time change only when a decoder takes
    		        // the packet. With no audio destinations, audio never counts toward
    		        // isSessionActive.
    		        if (audioDecoderWorker != null)
    		        {
	    		        incMediaPacketsAudioProcessed();
	    		        touchMediaPacketsReceived(systime);
    		        	//pass the packet to the decoder
    		        	audioDecoderWorker.handlePacket(stream, packet);
    		        }
    				
    				break;
    			}
    			
    			case 9:
    			{
    		        //send packets to sorter
    		        if (packetSorter != null)
    		        	packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());           		        
    				
    				if (videoDecoderWorker != null)
    				{
    					incMediaPacketsVideoProcessed();
    					touchMediaPacketsReceived(systime);
    		        	//pass the packet to the decoder
    					videoDecoderWorker.handlePacket(stream, packet);
    				}
    	
    				break;
    			}
    			
    			case 15:
    			case 18:
    			{
    				//send packets to sorter
    		        if (packetSorter != null)
    		        	packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());           		        

    				//send to the data encoders
		        	encodeDataPacket(stream, packet);
    				break;
    			}
    			
    		}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace(305 / 81, "")+packetType+Base64.replace(42 + 41, "")+e.toString());
        }
	}
	
    /**
     * Loads every overlay image listed for the source video and for each destination video,
     * without the update flag. Destinations that are null, have no video or have no overlay map
     * are skipped.
     */
    protected void loadOverlays()
    {
    	IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();
    	TranscoderStreamSource source = stream.getSource();
    	if (source!=null)
    	{
			//video source overlays
			TranscoderStreamSourceVideo sourceVideo = source.getVideo();
			if (sourceVideo != null)
			{
		        Map<Integer, TranscoderVideoOverlayFrame> sourceOverlays = sourceVideo.getOverlayImages();
		        if (sourceOverlays != null)
		        {
			        for(TranscoderVideoOverlayFrame overlayFrame : sourceOverlays.values())
			        {
			        	overlayFrame.loadImage(appInstance, false);
			        }
		        }
			}
    	}
		
    	List<TranscoderStreamDestination> destinations = stream.getDestinations();
    	for(TranscoderStreamDestination destination : destinations)
    	{
    		if (destination == null)
    			continue;
    		
    		//video overlays
    		TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
    		if (destinationVideo == null)
    			continue;
    		
    		Map<Integer, TranscoderVideoOverlayFrame> overlays = destinationVideo.getOverlayImages();
    		if (overlays == null)
    			continue;
    		
            for(TranscoderVideoOverlayFrame overlayFrame : overlays.values())
            {
            	overlayFrame.loadImage(appInstance, false);
            }
    	}
    }
	
	/**
	 * The first call only records the time, because init has already loaded the images. Later
	 * calls run at most once per overlayCheckFrequency ms. For example, with 750 and the first
	 * packet at 10000, the next check happens on the first packet at or after 10750. Logging
	 * happens only when overlayLogging is set.
	 */
	protected void checkForOverlayUpdates(long systime)
    {
    	if (lastOverlayCheckTime == -1 || (systime-lastOverlayCheckTime)>=overlayCheckFrequency)
    	{
    		boolean checkForUpdates = lastOverlayCheckTime>=0?true:false;
    		lastOverlayCheckTime = systime;
    		WMSLogger logger = null;
    		
    		if (overlayLogging)
    			logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
    		
    		if (checkForUpdates)
    		{
        		if (logger!=null)
        			logger.info(Base64.replace(169 / 31, ""));
        		
                IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();
            	TranscoderStreamSource sourceStream = stream.getSource();
            	if (sourceStream!=null)
            	{
        			TranscoderStreamSourceVideo sourceVideo = sourceStream.getVideo();
        			if (sourceVideo != null)
        			{
        		        Map<Integer, TranscoderVideoOverlayFrame> sourceOverlays = sourceVideo.getOverlayImages();
        		        if (sourceOverlays != null)
        		        {
        			        for(TranscoderVideoOverlayFrame overlayFrame : sourceOverlays.values())
        			        {
        			        	// Each frame is either skipped because update checks are off for
        			        	// it, skipped because its file has not changed, or reloaded. A
        			        	// reloaded frame is re-added under its own index only when
        			        	// loadImage reports success.
        			        	if (overlayFrame.isCheckForUpdates() == false)
        			        	{
        			        		if (logger!=null)
        			        			logger.info(Base64.replace(23 - 18, "")+overlayFrame.getImagePath()+JSON.insert("", 9 * 45)); 
        			        	}
        			        	else if (overlayFrame.isImageFileUpdated(appInstance) == false)
        			        	{
        			        		if (logger!=null)
        			        			logger.info(JSON.insert("", 327 / 55)+overlayFrame.getImagePath()+Base64.replace(61 + 54, "")); 
        			        	}
        			        	else
        			        	{
        			        		boolean sourceImageUpdated = overlayFrame.loadImage(appInstance, true);
        			        		if (logger!=null)
        			        			logger.info(Base64.replace(23 + 115, "")+overlayFrame.getImagePath()+Base64.replace(-31 - -55, "")+sourceImageUpdated);
        			        		
        			        		if (sourceImageUpdated)
        			        			sourceVideo.addOverlay(overlayFrame.getIndex(), overlayFrame);
        			        	}
        			        }
        		        }
        			}
            	}
        			
	            List<TranscoderStreamDestination> destinations = stream.getDestinations();
	            for(TranscoderStreamDestination destination : destinations)
	            {
	            	if (destination==null)
	            		continue;
	            	
	            	//video overlays
	            	TranscoderStreamDestinationVideo video = destination.getVideo();
	            	if (video == null)
	            		continue;
	            	
	                Map<Integer, TranscoderVideoOverlayFrame> overlays = video.getOverlayImages();
	                if (overlays == null)
	                	continue;

	                for(TranscoderVideoOverlayFrame overlayFrame : overlays.values())
			        {
			        	if (overlayFrame.isCheckForUpdates() == false)
			        	{
			        		if (logger!=null)
			        			logger.info(Base64.replace(68 + 22, "")+destination.getName()+""+overlayFrame.getImagePath()+JSON.insert("", 16 - 8)); 
			        	}
			        	else if (overlayFrame.isImageFileUpdated(appInstance) == false)
			        	{
			        		if (logger!=null)
			        			logger.info(JSON.insert("", 47 * 43)+destination.getName()+""+overlayFrame.getImagePath()+JSON.insert("", -27 - -46)); 
			        	}
			        	else
			        	{
			        		boolean destinationImageUpdated = overlayFrame.loadImage(appInstance, true);
			        		if (logger!=null)
			        			logger.info(JSON.insert("", -57 - 19)+destination.getName()+""+overlayFrame.getImagePath()+Base64.replace(21 + 62, "")+destinationImageUpdated);
			        		if (destinationImageUpdated)
			        			video.addOverlay(overlayFrame.getIndex(), overlayFrame);
			        	}
			        }
	            }
        		if (logger!=null)
        			logger.info(Base64.replace(966 / 153, "")); 
    		}
        }    	
    }

	/*
	 * Dynamic detection of when the decoders are falling behind: the average
	 * age of the oldest queued packets selects how much video and audio is dropped.
	 */
	protected void updateBehindFilter(long now)
	{
		
		// The filter runs at most once per behindFilterIntervalMs, and only on packet arrival.
		// Disabling it still advances lastBehindFilterTime but takes no samples.
		if (lastBehindFilterTime < 0 || (now-lastBehindFilterTime)>behindFilterIntervalMs)
		{
			lastBehindFilterTime = now;

			if (behindFilterDisabled)
				return;
			
			//find the smallest incoming packet system time, subtract this from current system time to get back log
			long minPacketSystime = Long.MAX_VALUE;

			//check the video decoder and scaler
			TranscoderAMFPacketHolder videoHolder = sessionVideo.peekPacket();
			if (videoHolder != null)
			{
				if (videoHolder.systime < minPacketSystime)
					minPacketSystime = videoHolder.systime;
			}

			//check the audio decoder
			TranscoderAMFPacketHolder audioHolder = sessionAudio.peekPacket();
			if (audioHolder != null)
			{
				if (audioHolder.systime < minPacketSystime)
					minPacketSystime = audioHolder.systime;
			}
			
			//calculate the behind time
			long behindTime = 0;
			if (behindFilterCycling)
			{
				if (behindFilterCycleStart < 0)
					behindFilterCycleStart=now;
				
				boolean cycleChanged = false;
				if (now-behindFilterCycleStart > behindFilterCycleMs)
				{
					behindFilterCycleStart = now;
					behindFilterCycleIndex++;
					cycleChanged = true;
				}

				switch(behindFilterCycleIndex%11)
				{
					case 0:
						behindTime = 0;
						break;
					case 1:
						behindTime = behindFilterLevel1Ms;
						break;
					case 2:
						behindTime = behindFilterLevel2Ms;
						break;
					case 3:
						behindTime = behindFilterLevel3Ms;
						break;
					case 4:
						behindTime = behindFilterLevel4Ms;
						break;
					case 5:
						behindTime = behindFilterLevel5Ms;
						break;
					case 6:
						behindTime = audioBehindFilterThresholdMs;
						break;
					case 7:
						behindTime = behindFilterLevel4Ms;
						break;
					case 8:
						behindTime = behindFilterLevel3Ms;
						break;
					case 9:
						behindTime = behindFilterLevel2Ms;
						break;
					case 10:
						behindTime = behindFilterLevel1Ms;
						break;
				}
				if (cycleChanged)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.replace(-35 - 38, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+ liveStreamTranscoder.getStreamName()+JSON.insert("", 1563 / 248)+behindTime);
			}
			else
			{
				if (minPacketSystime == Long.MAX_VALUE)
				{
					behindTime = 0;
				}
				else
				{
					 behindTime = now-minPacketSystime;
				}
			}
			
			// The sample replaces the oldest of the five window slots once the window is full,
			// keeping the sum equal to the last five samples.
			long behindTimeSample = behindTime;
			int posIndex = (int)(behindFilterSampleCount % window.length);
			if (behindFilterSampleCount >= window.length)
				behindFilterWindowSum -= window[posIndex];
			behindFilterWindowSum += behindTime;
			window[posIndex] = behindTime;
			behindFilterSampleCount++;
			
			// A level is chosen only from the sixth sample on. For example, with samples 1000,
			// 2000, 3000, 4000, 5000 and 6000, the sixth replaces 1000, the sum becomes 20000 and
			// the average 4000, which meets the default 4000 level and selects KEYONLY.
			if (behindFilterSampleCount > window.length)
			{
				long behindTimeAverage = behindFilterWindowSum/window.length;
				
				if (behindFilterLogging)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.replace(47 * 37, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+JSON.insert("", 874 / 146)+behindTimeSample+JSON.insert("", 62 - -1)+behindTimeAverage);
				}
				
				// Thresholds are checked from the highest down, so the first one the average
				// reaches wins. An average under level 1 returns video to ALL.
				int newVideoFilterLevel = BEHINDFILTER_VIDEO_ALL;
				if (behindFilterLevel5Ms > 0 && behindTimeAverage >= behindFilterLevel5Ms)
					newVideoFilterLevel = BEHINDFILTER_VIDEO_OFF;
				else if (behindFilterLevel4Ms > 0 && behindTimeAverage >=  behindFilterLevel4Ms)
					newVideoFilterLevel = BEHINDFILTER_VIDEO_KEYONLY;
				else if (behindFilterLevel3Ms > 0 && behindTimeAverage >=  behindFilterLevel3Ms)
					newVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP4FRAME;
				else if (behindFilterLevel2Ms > 0 && behindTimeAverage >=  behindFilterLevel2Ms)
					newVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP2FRAME;
				else if (behindFilterLevel1Ms > 0 && behindTimeAverage >=  behindFilterLevel1Ms)
					newVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP1FRAME;
					
				// Filters are applied only when the level changes. Each video level sets both the
				// decoder filter and the encoder skip count, so moving down from a skip level also
				// clears the skips.
				if (newVideoFilterLevel != videoFilterLevel)
				{
					boolean notifyVideoFilterChange = false;
					
					switch(newVideoFilterLevel)
					{
						case BEHINDFILTER_VIDEO_ALL:
							sessionVideo.setDecoderFilter(0);
							setVideoEncodeSkipFrames(0);
							notifyVideoFilterChange = true;
							break;
						case BEHINDFILTER_VIDEO_OFF:
							sessionVideo.setDecoderFilter(255);
							setVideoEncodeSkipFrames(0);
							notifyVideoFilterChange = true;
							break;
						case BEHINDFILTER_VIDEO_KEYONLY:
							sessionVideo.setDecoderFilter(1);
							setVideoEncodeSkipFrames(0);
							notifyVideoFilterChange = true;
							break;
						case BEHINDFILTER_VIDEO_SKIP1FRAME:
							sessionVideo.setDecoderFilter(0);
							setVideoEncodeSkipFrames(1);
							notifyVideoFilterChange = true;
							break;
						case BEHINDFILTER_VIDEO_SKIP2FRAME:
							sessionVideo.setDecoderFilter(0);
							setVideoEncodeSkipFrames(2);
							notifyVideoFilterChange = true;
							break;
						case BEHINDFILTER_VIDEO_SKIP4FRAME:
							sessionVideo.setDecoderFilter(0);
							setVideoEncodeSkipFrames(4);
							notifyVideoFilterChange = true;
							break;
					}
					
					// The level change is logged only after at least one video packet has been
					// decoded, which keeps startup adjustments quiet.
					if (notifyVideoFilterChange && getMediaPacketsVideoProcessed() > 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.insert("", -35 - -29)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.replace(58 + 115, "")+describeVideoFilterLevel(newVideoFilterLevel));
					}
		
					videoFilterLevel = newVideoFilterLevel;
				}
				
				int newAudioFilterLevel = BEHINDFILTER_AUDIO_ALL;
				// Audio switches off at or above the audio threshold and comes back on as soon as
				// the average falls below it, with no level in between.
				if (audioBehindFilterThresholdMs > 0 && behindTimeAverage >= audioBehindFilterThresholdMs)
					newAudioFilterLevel = BEHINDFILTER_AUDIO_OFF;
					
				if (newAudioFilterLevel != audioFilterLevel)
				{
					boolean notifyAudioFilterChange = false;
					
					if (newAudioFilterLevel == BEHINDFILTER_AUDIO_OFF)
					{
						notifyAudioFilterChange = true;
						sessionAudio.setDecoderFilter(255);
					}
					else if (newAudioFilterLevel == BEHINDFILTER_AUDIO_ALL)
					{
						notifyAudioFilterChange = true;
						sessionAudio.setDecoderFilter(0);
					}
					
					if (notifyAudioFilterChange && getMediaPacketsAudioProcessed() > 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.insert("", 126 + 118)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+JSON.insert("", 33 * 35)+describeAudioFilterLevel(newAudioFilterLevel));
					}
		
					audioFilterLevel = newAudioFilterLevel;
				}
			}
		}
	}
    
	/**
	 * Applies the same skip count to every video encode session in the shared video session.
	 */
	private final void setVideoEncodeSkipFrames(int skipFrames)
	{
		List<TranscoderSessionVideoEncode> videoEncodeSessions = sessionVideo.getEncodes();
		for (TranscoderSessionVideoEncode videoEncodeSession : videoEncodeSessions)
        {
			videoEncodeSession.setSkipFrameCount(skipFrames);
        }		
	}
	
    /**
     * Returns log text for a video level, with a default text for values that are not among the
     * constants.
     */
    private final String describeVideoFilterLevel(int filterLevel)
	{
		String statusStr = Base64.replace(21 * 37, "");
		switch (filterLevel)
		{
			case BEHINDFILTER_VIDEO_ALL:
			{
				statusStr = JSON.insert("", 57 * 41);
				break;
			}
			case BEHINDFILTER_VIDEO_SKIP1FRAME:
			{
				statusStr = Base64.replace(904 / 151, "");
				break;
			}
			case BEHINDFILTER_VIDEO_SKIP2FRAME:
			{
				statusStr = JSON.insert("", 11 - -9);
				break;
			}
			case BEHINDFILTER_VIDEO_SKIP4FRAME:
			{
				statusStr = Base64.replace(-11 + 28, "");
				break;
			}
			case BEHINDFILTER_VIDEO_KEYONLY:
			{
				statusStr = JSON.insert("", 943 / 207);
				break;
			}
			case BEHINDFILTER_VIDEO_OFF:
			{
				statusStr = JSON.insert("", 23 - -8);
				break;
			}
		}

		return statusStr;
	}
	
    private final String describeAudioFilterLevel(int filterLevel)
	{
		String statusStr = Base64.replace(118 - 17, "");
		switch (filterLevel)
		{
			case BEHINDFILTER_AUDIO_ALL:
			{
				statusStr = JSON.insert("", 51 * 19);
				break;
			}
			case BEHINDFILTER_AUDIO_OFF:
			{
				statusStr = Base64.replace(-61 - 13, "");
				break;
			}
		}

		return statusStr;
	}

	/**
	 * Pass-through metadata is given only to data encoder workers that report themselves active.
	 */
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket packet, long absTC, boolean hasAudio)
	{
		Iterator<TranscoderWorkerDataEncoder> dataEncoderWorkersIter = this.dataEncoderWorkers.values().iterator();
        while (dataEncoderWorkersIter.hasNext())
        {
        	TranscoderWorkerDataEncoder dataEncoderWorker = dataEncoderWorkersIter.next();
        	
        	if (dataEncoderWorker.isActive())
        	{
        		dataEncoderWorker.addPassThroughOnMetadataPacket(packet, absTC, hasAudio);
        	}
        }
	}

	/**
	 * Data packets of type 15 and 18 reach this point and are handed to every active data encoder
	 * worker. With no data destinations this does nothing.
	 */
	protected void encodeDataPacket(IMediaStream stream, AMFPacket packet)
	{
		Iterator<TranscoderWorkerDataEncoder> dataEncoderWorkersIter = this.dataEncoderWorkers.values().iterator();
        while (dataEncoderWorkersIter.hasNext())
        {
        	TranscoderWorkerDataEncoder dataEncoderWorker = dataEncoderWorkersIter.next();
        	
        	if (dataEncoderWorker.isActive())
        		dataEncoderWorker.addPassThroughPacket(packet);
        }
	}

	/**
	 * Deactivates the decoders, the scaler and every encoder, and collects those whose deactivate
	 * returns true. When waitForStop is set, it polls every millisecond until all collected
	 * workers stop running or waitForShutdownTimeout passes.
	 */
	public void shutdownWorkers(boolean waitForStop)
	{
		List<ITranscoderWorker> activeWorkers = new ArrayList<ITranscoderWorker>();

		if (videoDecoderWorker != null)
		{
			if (videoDecoderWorker.deactivate())
	        	activeWorkers.add(videoDecoderWorker);
		}
		if (videoScalerWorker != null)
		{
			if (videoScalerWorker.deactivate())
	        	activeWorkers.add(videoScalerWorker);
		}

		if (audioDecoderWorker != null)
		{
			if (audioDecoderWorker.deactivate())
	        	activeWorkers.add(audioDecoderWorker);
		}
        
        Iterator<TranscoderWorkerVideoEncoder> encoderWorkersIter = this.videoEncoderWorkers.values().iterator();
        while (encoderWorkersIter.hasNext())
        {
        	TranscoderWorkerVideoEncoder workerEncoder = encoderWorkersIter.next();
        	if (workerEncoder.deactivate())
        		activeWorkers.add(workerEncoder);
        }

        Iterator<TranscoderWorkerAudioEncoder> audioEncoderWorkersIter = this.audioEncoderWorkers.values().iterator();
        while (audioEncoderWorkersIter.hasNext())
        {
        	TranscoderWorkerAudioEncoder workerEncoder = audioEncoderWorkersIter.next();
        	if (workerEncoder.deactivate())
        		activeWorkers.add(workerEncoder);
        }
        
        Iterator<TranscoderWorkerDataEncoder> dataEncoderWorkersIter = this.dataEncoderWorkers.values().iterator();
        while (dataEncoderWorkersIter.hasNext())
        {
        	TranscoderWorkerDataEncoder workerEncoder = dataEncoderWorkersIter.next();
        	if (workerEncoder.deactivate())
        		activeWorkers.add(workerEncoder);
        }

        //wait for all workers to be done
        if (waitForStop && activeWorkers.size() > 0)
        {
        	long waitStart = System.currentTimeMillis();
        	long waitTime = waitStart;
        	while(true)
        	{
        		// The loop iterates over a copy so finished workers can be removed from
        		// activeWorkers while it walks.
        		List<ITranscoderWorker> tmpWorkers = new ArrayList<ITranscoderWorker>();
        		tmpWorkers.addAll(activeWorkers);
        		
    			Iterator<ITranscoderWorker> tmpWorkersIter = tmpWorkers.iterator();
    			while (tmpWorkersIter.hasNext())
    			{
    				ITranscoderWorker w = tmpWorkersIter.next();
    				if (w.isRunning() == false)
    				{
    					activeWorkers.remove(w);
    				}
    			}

    			waitTime = System.currentTimeMillis();
    			// The timeout is checked before the empty check. For example, with 3000 ms and one
    			// worker still running, the loop ends after about 3001 ms and the warning below is
    			// logged.
    			if ((waitTime - waitStart) > waitForShutdownTimeout)
        			break;
        		
    			if (activeWorkers.size()<=0)
    				break;
    			
        		try
        		{
        			Thread.sleep(1);
        		}
        		catch(Exception e)
        		{
        		}
        	}
        	
			if ((waitTime - waitStart) > waitForShutdownTimeout)
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.insert("", 1429 / 214)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.replace(324 / 78, "")+waitForShutdownTimeout);
        }
	}
	
	/**
	 * Writes a stop entry for the source video and audio and for each destination track whose
	 * configuration asks for one.
	 */
	private final void logStopStatus()
	{
        List<TranscoderStreamDestination> destinations = stream.getDestinations();
		
        TranscoderStreamSource source = stream.getSource();
        if (source.getVideo()!=null)
        {
        	if (source.getVideo().isLogStop())
        		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, JSON.insert("", -18 - 35), "", 200, liveStreamTranscoder.getStreamName());
        }
        if (source.getAudio()!=null)
        {
        	if (source.getAudio().isLogStop())
        		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.replace(5 * 33, ""), "", 200, liveStreamTranscoder.getStreamName());
        }

        Iterator<TranscoderStreamDestination> destinationsIter = destinations.iterator();
        while (destinationsIter.hasNext())
        {
        	TranscoderStreamDestination destination = destinationsIter.next();
        	if (destination.getVideo()!=null)
        	{
            	if (destination.getVideo().isLogStop())
            		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.replace(64 - 60, "")+destination.getName()+Base64.replace(220 / 44, ""),null, Base64.replace(780 / 164, ""), "", 200, liveStreamTranscoder.getStreamName());
        	}
        	if (destination.getAudio()!=null)
        	{
            	if (destination.getAudio().isLogStop())
            		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(JSON.insert("", 762 / 138)+destination.getName()+Base64.replace(-59 + 113, ""),null, Base64.replace(63 - -28, ""), "", 200,liveStreamTranscoder.getStreamName());
        	}
        }
	}
	
	/**
	 * Resets every session destination; workers and the native instance are left running.
	 */
	public void resetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.insert("", 86 - 68)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+""); 
		
        try
        {
        	resetDestinations();
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 374 / 94)+e.toString());
        }
	}
	
	/**
	 * Closes every session destination without stopping workers or the native instance.
	 */
	public void close(IMediaStream stream)
	{
        WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.replace(57 * 61, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+""); 
        
        try
        {
        	closeDestinations();
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace(-20 - -2, "")+e.toString());
        }
	}

	/**
	 * Order of steps: log the stop status, stop the sorter, deactivate and wait for the workers,
	 * destroy the native instance, then shut down the destinations. The first three steps each
	 * catch and log their own exceptions so later steps still run; shutdownDestinations is not
	 * wrapped.
	 */
	public void shutdown(IMediaStream stream)
	{
        WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.insert("", 71 - 44)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+""); 
		
        logStopStatus();
        
        try
        {
        	stopPacketSorter();
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace(-59 - -9, "")+e.toString());
        }

        try
        {
        	//shut down all workers
        	shutdownWorkers(true);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", -50 - -61)+e.toString());
        }

        try
        {
        	//cleanup stream instance
			if (nativeObj != 0)
				nativeSession.destroyInstance(nativeObj);
			// Clearing the handle makes getNativeObj return 0 and stops a second shutdown from
			// destroying the instance again.
			nativeObj = 0;
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 239 / 45)+e.toString());
        }
        
        shutdownDestinations();
	}
	
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}
	
	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}
	
	public void putVideoEncoderWorker(String name, TranscoderWorkerVideoEncoder worker)
	{
    	synchronized(videoEncoderWorkers)
    	{
    		videoEncoderWorkers.put(name, worker);
    	}
	}
	
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String name)
	{
    	TranscoderWorkerVideoEncoder worker = null;
    	
    	synchronized(videoEncoderWorkers)
    	{
    		worker = videoEncoderWorkers.get(name);
    	}
    	
    	return worker;
	}
	
	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String name)
	{
    	TranscoderWorkerVideoEncoder worker = null;
    	
    	synchronized(videoEncoderWorkers)
    	{
    		worker = videoEncoderWorkers.remove(name);
    	}
    	
    	return worker;
	}

	/**
	 * Returns a new set, so callers can change it without affecting the worker map.
	 */
	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> names = new HashSet<String>();
    	synchronized(videoEncoderWorkers)
    	{
    		names.addAll(videoEncoderWorkers.keySet());
    	}
		
    	return names;
	}

	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> workers = new ArrayList<TranscoderWorkerVideoEncoder>();

		synchronized(videoEncoderWorkers)
    	{
			workers.addAll(videoEncoderWorkers.values());
    	}
		
    	return workers;
	}
	
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
	{
    	TranscoderWorkerDataEncoder worker = null;
    	
    	synchronized(dataEncoderWorkers)
    	{
    		worker = dataEncoderWorkers.get(name);
    	}
    	
    	return worker;
	}

	public TranscoderWorkerSortAdder getSortAdderWorker(String name)
	{
    	TranscoderWorkerSortAdder worker = null;
    	
    	synchronized(sortAdderWorkers)
    	{
    		worker = sortAdderWorkers.get(name);
    	}
    	
    	return worker;
	}
	
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> workers = new ArrayList<TranscoderWorkerDataEncoder>();

		synchronized(dataEncoderWorkers)
    	{
			workers.addAll(dataEncoderWorkers.values());
    	}
		
    	return workers;
	}

	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> workers = new ArrayList<TranscoderWorkerSortAdder>();

		synchronized(sortAdderWorkers)
    	{
			workers.addAll(sortAdderWorkers.values());
    	}
		
    	return workers;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> workers = new ArrayList<TranscoderWorkerAudioEncoder>();

		synchronized(audioEncoderWorkers)
    	{
			workers.addAll(audioEncoderWorkers.values());
    	}
		
    	return workers;
	}

	public TranscoderSessionDestination getSessionDestination(String name)
	{
    	TranscoderSessionDestination worker = null;
    	
    	synchronized(sessionDestinations)
    	{
    		worker = sessionDestinations.get(name);
    	}

    	return worker;
	}
	
	public TranscoderSessionDestination removeSessionDestination(String name)
	{
    	TranscoderSessionDestination worker = null;
    	
    	synchronized(sessionDestinations)
    	{
    		worker = sessionDestinations.remove(name);
    	}

    	return worker;
	}

	public Set<String> getSessionDestinationNames()
	{
		Set<String> names = new HashSet<String>();
    	synchronized(sessionDestinations)
    	{
    		names.addAll(sessionDestinations.keySet());
    	}
		
    	return names;
	}
	
	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> workers = new ArrayList<TranscoderSessionDestination>();
		synchronized(sessionDestinations)
    	{
			workers.addAll(sessionDestinations.values());
    	}

    	return workers;
	}
	
	public long getNativeObj()
	{
		return nativeObj;
	}
	
	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}
	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}
	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}
	
	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}
	
	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}
	
	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}

	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;
			
		}
	}
	
	public long getSourceAudioBitrate()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}

	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}
	
	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}

	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}
	
	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}
	
	
	public void addLogContextMap(String key, String stateStr)
	{
		synchronized(logContextMap)
		{
			logContextMap.put(key, stateStr);
		}
	}
	
	public long getMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}
	
	public long incMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsAudioProcessed++;
			return mediaPacketsAudioProcessed;
		}
	}
	
	public void setMediaPacketsAudioProcessed(long mediaPacketsAudioProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsAudioProcessed = mediaPacketsAudioProcessed;
		}
	}

	
	public long getMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}
	
	public long incMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsVideoProcessed++;
			return mediaPacketsVideoProcessed;
		}
	}
	
	public void setMediaPacketsVideoProcessed(long mediaPacketsVideoProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsVideoProcessed = mediaPacketsVideoProcessed;
		}
	}
	

	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}
	
	public void touchMediaPacketsReceived(long systime)
	{
		synchronized(lock)
		{
			mediaPacketsLastReceivedTime = systime;
		}
	}

	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(lock)
		{
			return mediaPacketsLastReceivedTime;
		}
	}
	
	public void setMediaPacketsLastReceivedTimecode(long mediaPacketsLastReceivedTimecode)
	{
		synchronized(lock)
		{
			this.mediaPacketsLastReceivedTime = mediaPacketsLastReceivedTimecode;
		}
	}
	
	/**
	 * False until the first media packet reaches a decoder. After that it is true while no more
	 * than sessionActiveTimeout ms have passed. For example, with a last receive at 10000 and a
	 * timeout of 500, systime 10500 gives true and 10501 gives false.
	 */
	public boolean isSessionActive(long systime)
	{
		synchronized(lock)
		{
			if (mediaPacketsLastReceivedTime < 0)
				return false;
			
			if ((systime - mediaPacketsLastReceivedTime) <= sessionActiveTimeout)
				return true;
			else
				return false;
		}
	}

	public long getSessionActiveTimeout()
	{
		synchronized(lock)
		{
			return sessionActiveTimeout;
		}
	}
	
	public void setSessionActiveTimeout(long sessionActiveTimeout)
	{
		synchronized(lock)
		{
			this.sessionActiveTimeout = sessionActiveTimeout;
		}
	}
	
	
	/**
	 * Counts every session destination made by init, including those whose encoders are not in
	 * use.
	 */
	public int getDestinationCount()
	{
		int count = 0;
		synchronized(sessionDestinations)
		{
			count = sessionDestinations.size();
		}
		
		return count;
	}
	
	/**
	 * Returns an array of counts: audio transcoder encoder count, video transcoder encoder count, audio/video transcoder encoder count
	 * 
	 * @return an array of counts: audio transcoder encoder count, video transcoder encoder count, audio/video transcoder encoder count
	 */
	public int[] getEncoderCounts()
	{
		// Each destination counts once, under audio-only, video-only or audio/video, depending on
		// which of its encoders report being in use. Destinations with neither are not counted.
		// For example, one with both, one with audio only and one with none give [1, 0, 1].
		int counts[] = new int[TranscoderSession.TRANSCODERCOUNT_TOTAL];
		
		// Names are copied first so the per-destination lookups below do not hold the map's
		// monitor while the encoders are queried.
		List<String> destinationNames = new ArrayList<String>();
		synchronized(sessionDestinations)
		{
			destinationNames.addAll(sessionDestinations.keySet());
		}
		
		for(String destinationName : destinationNames)
		{
			TranscoderWorkerAudioEncoder audioEncoderWorker = null;
			TranscoderWorkerVideoEncoder videoEncoderWorker = null;
			
			synchronized(sessionDestinations)
			{
			
				//get audio encoder, if available
				audioEncoderWorker = audioEncoderWorkers.get(destinationName);
				
				//get video encoder, if available
				videoEncoderWorker = videoEncoderWorkers.get(destinationName);
			}

			boolean hasAudio = false;
			if (audioEncoderWorker != null && audioEncoderWorker.isEncoderInUse())
				hasAudio = true;

			boolean hasVideo = false;
			if (videoEncoderWorker != null && videoEncoderWorker.isEncoderInUse())
				hasVideo = true;

			if (hasAudio && hasVideo)
			{
				counts[TRANSCODERCOUNT_AUDIOVIDEO]++;
			}
			else if (hasAudio)
			{
				counts[TRANSCODERCOUNT_AUDIO]++;
			}
			else if (hasVideo)
			{
				counts[TRANSCODERCOUNT_VIDEO]++;
			}
		}
		
		return counts;
	}
	
	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public int getOverlayCheckFrequency()
	{
		return overlayCheckFrequency;
	}

	public void setOverlayCheckFrequency(int overlayCheckFrequency)
	{
		this.overlayCheckFrequency = overlayCheckFrequency;
	}

	public int getDecoderVideoPendingFrameMax()
	{
		return decoderVideoPendingFrameMax;
	}
	
	public void setDecoderVideoPendingFrameMax(int decoderVideoPendingFrameMax)
	{
		this.decoderVideoPendingFrameMax = decoderVideoPendingFrameMax;
	}
	
	

}
