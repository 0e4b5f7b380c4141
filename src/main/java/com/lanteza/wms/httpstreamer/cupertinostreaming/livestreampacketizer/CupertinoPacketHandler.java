/*
 * Turns a live stream's packets, which use the FLV tag types 8 (audio), 9 (video) and 18 (data),
 * into holders and cuts them into chunks for an ICupertinoChunkWriter. A packet enters through
 * handlePacket and may first pass through a wall-clock LiveReceiverPacketSorter. Each type is then
 * checked for non-decreasing timecodes, codec details are parsed from config or header bytes, and
 * the packet is wrapped in a CupertinoPacketHolder. Audio is grouped several packets to a holder
 * and gets sample-accurate 90 kHz timecodes. handleHolder sends each holder through
 * handleHolderInternal, which queues holders until the codecs are settled and then places chunk
 * breaks from key frames, PTS windows, key counts and audio duration. Queued holders wait in
 * pendingHolders and are replayed on a flush; all this state lives in instance fields, and nothing
 * in the class synchronizes access to it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * One instance holds the packet-to-chunk state for one stream. startStream and resetStream clear
 * only the per-packet timecode checks; codec and chunk state stays in place.
 */
public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> handlerClass = CupertinoPacketHandler.class;
	
	/**
	 * Set by resetStream so that the next video key frame forces a chunk break, or the next holder
	 * when there is no valid video codec. It is cleared as soon as that decision is made.
	 */
	private boolean 					configPending=false;
	/**
	 * While true, every video packet that is not a key frame is dropped. Both reset methods set it
	 * again.
	 */
	private boolean 					awaitingFirstKeyFrame=true;
	/**
	 * Last accepted timecode for each packet type, with -1 meaning none yet. A packet whose
	 * timecode is lower than the stored one for its type is not passed on.
	 */
	private long 						lastAudioTimecode=-1;
	private long 						lastVideoTimecode=-1;
	private long 						lastDataTimecode = -1;
	private boolean 					logVideoCodecInfo=true;
	private boolean 					logAudioCodecInfo=true;
	/**
	 * Most recently decoded AAC configuration. Its sample rate and per-frame sample count drive
	 * the AAC timecode smoothing, which is skipped while this is null.
	 */
	private AACFrame					aacConfigFrame=null;
	/**
	 * Per-codec sample clock, where a rate of -1 means not started. The position counts samples
	 * from time zero and is re-anchored to the packet timecode whenever the rate changes or the
	 * drift exceeds 1 ms.
	 */
	private int 						aacSampleRate = -1;
	private long 						aacSamplePosition = -1;
	private int 						mp3SampleRate = -1;
	private long 						mp3SamplePosition = -1;
	private int 						ac3SampleRate = -1;
	private long 						ac3SamplePosition = -1;
	/**
	 * Open audio group that collects audio holders until audioGroupCount of them are gathered. It
	 * is null when no group is open.
	 */
	private CupertinoPacketHolder 		audioGroup = null;
	/**
	 * Codec ids taken from the publisher, or set to 7 when the codec wait times out; -1 until
	 * known. These ids, not the detected ones, gate the codec wait and the chunk rules.
	 */
	private int 						videoCodecId = -1;
	private int 						audioCodecId = -1;
	private int							detectedVideoCodec = -1;				// the video codec found in the stream
	private int 						detectedAudioCodec = -1;				// the audio codec found in the stream
	/**
	 * Becomes true once handleHolderInternal stops waiting for codec details. No method here sets
	 * it back to false.
	 */
	private boolean						codecsKnown=false;
	/**
	 * Timecode of the first audio or video holder seen while codecs were unknown. The codec wait
	 * is measured from it.
	 */
	private long 						firstTimecode = -1;
	/**
	 * Chunk kind passed to the writer. It is 1 by default and is changed to 2, 3 or 4 by the
	 * audio-only codec checks. startChunk sets it back to 1 when a valid video codec is found.
	 */
	private int 						chunkType = 1;

	/**
	 * Holders that handleHolderInternal returned as queued, kept in arrival order. They are
	 * replayed on each flush.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();

	private int 						audioGroupCount = 3;					// number of audio packets grouped into one holder
	private int 						waitForCodecTime = 9000;				// the time in milliseconds to wait before assuming a specific audio or video codec does not exist in the stream
	private int 						chunkDurationTarget = 10000;			// the target chunk duration
	private int 						chunkDurationTolerance = 500;
	private int 						maxSaveHolderSize = 500;				// the maximum size of the packet holder array
	private int 						maxChunkKeyCount = 50;					// the maximum number of video key frames to create in a chunk - used to force a break in chunks if the stream has a high number of key frames
	private boolean 					chunkBreakOnPTS = true;					// if true, add the video composition offset to the timecode used for chunk breaks
	private int 						packetSortTime = 0;						// the packet sort time in ms to hand out-of-order packets from the encoders
	private boolean						debugAACTimecodes = false;				// turn on to debug AAC packet timecode drift
	private boolean						debugMP3Timecodes = false;				// turn on to debug MP3 packet timecode drift
	private boolean						debugAC3Timecodes = false;				// turn on to debug AC3 packet timecode drift
	
	/**
	 * Reusable buffers for parsing MP3 frame headers during timecode smoothing, allocated on the
	 * first MP3 packet.
	 */
	private byte[]						mp3HeaderBytes = null;
	private MP3HeaderData				mp3HeaderData = null;
	private boolean						enableDataEvents=true;
	
	private MediaCodecInfoAudio 		chunkAudioCodecInfo = null;				// the audio codec info for this chunk
	private boolean 					chunkAudioInfoSent = false;				// the audio codec info for this chunk has been set in the streaming process
	private MediaCodecInfoVideo 		chunkVideoCodecInfo = null;				// the video codec info for this chunk
	private boolean 					chunkVideoInfoSent = false;				// the video codec info for this chunk has been set in the streaming process

	private long 						lastAudioEndTimecode = -1;				// the end timecode of the last audio holder
	private long 						chunkBreakTimecode = -1;				// the chunk timecode boundary to break on 
	private boolean 					chunkBreakPending = false;				// pending chunk break flag
	private long 						chunkStartTimecode = -1;				// the start timecode of this chunk
	private long 						chunkStartPts = -1;						// the PTS timecode of the start of this chunk
	private long 						chunkStartTimecode90 = -1;				// the start timecode of this chunk x 90 
	private long 						chunkWindowStart = -1;					// the PTS timecode of the first key frame in this chunk
	private long 						chunkWindowEnd = -1;					// the PTS timecode boundary after which a key frame breaks the chunk
	private long 						keyCount = 0;							// the key frame count of this chunk
	private long 						audioDurationSum = 0;					// the audio sample duration of this chunk
	/**
	 * Despite its name, this counts audio holders, each of which is a group of packets. Every
	 * video holder sets it back to zero.
	 */
	private long 						audioPacketsSinceKey = 0;				// the number of audio packets since the last video packet

	
	/**
	 * True between startChunk and the break that sets chunkEndPending. It keeps the writer's chunk
	 * from being opened twice.
	 */
	private boolean						chunkStarted = false;
	private boolean 					chunkEndPending = false;				// the chunk is pending end and start of a new chunk
	
	/**
	 * Receives every chunk call. The codec checks and the chunk methods dereference it without a
	 * null check, so it must be set through setChunkWriter before packets are handled.
	 */
	private ICupertinoChunkWriter		chunkWriter = null;

	/**
	 * Video config packet seen before the first key frame. It is emitted as a config holder just
	 * ahead of the next accepted video packet.
	 */
	private AMFPacket					pendingVideoPacket = null;

	/**
	 * Gate for handlePacketSorted. It is true from construction, and no method here changes it.
	 */
	private boolean 					initialized = true;
	/**
	 * Full stream name, refreshed on every sorted packet and used in the codec-wait log messages.
	 */
	private String 						streamKey = null; 					// full name of the stream

	/**
	 * Consecutive out-of-order drops per type. When either passes 10, handlePacket resets the
	 * stream.
	 */
	private int                         droppedAudioCount=0;
	private int                         droppedVideoCount=0;
    private boolean                     logAudioTimecodeWarning=true;
    private boolean                     logVideoTimecodeWarning=true;
	
	/**
	 * Latest codec details parsed from config or header packets. They are attached to each new
	 * holder and passed to the writer when a chunk starts.
	 */
	private MediaCodecInfoAudio			audioCodecInfo = null;
	private MediaCodecInfoVideo			videoCodecInfo = null;
	
	/**
	 * Reorders packets when packetSortTime is positive. It is replaced on each reset, so packets
	 * the old sorter still held are dropped.
	 */
	private LiveReceiverPacketSorter	packetSorter = new LiveReceiverPacketSorter();
	
	private boolean						assumeStreamHasVideo = false;			// if true, assume H.264 video when no video codec is found in time
	
	/**
	 * Outcome of handleHolderInternal. queued tells the caller to keep the holder in
	 * pendingHolders for later replay; flush tells it to replay the pending holders now.
	 */
	class HandlerHolderResult
	{
		boolean queued = false;
		boolean flush = false;
	}
	
	/**
	 * Starts a new publish: clears the timecode checks and drop counters, then logs a message with
	 * the stream's full name.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.replace(-27 - -23, "") + getStreamFullName(stream)+"");
	}

	/**
	 * Called after too many out-of-order packets. It does the same as resetState and also sets
	 * configPending, so the chunk breaks at the next key frame.
	 */
	public void resetStream(IMediaStream stream)
	{
        droppedAudioCount=0;
        droppedVideoCount=0;
        logAudioTimecodeWarning = true;
        logVideoTimecodeWarning = true;
        lastAudioTimecode=-1;
        lastVideoTimecode=-1;
        lastDataTimecode=-1;
		awaitingFirstKeyFrame=true;
		configPending = true;

		// reset packet sorter
		packetSorter = new LiveReceiverPacketSorter();
	}
	
    private final void resetState()
    {
        droppedAudioCount=0;
        droppedVideoCount=0;
        logAudioTimecodeWarning = true;
        logVideoTimecodeWarning = true;
        lastAudioTimecode=-1;
        lastVideoTimecode=-1;
        lastDataTimecode=-1;
		awaitingFirstKeyFrame=true;
		
		// reset packet sorter
		packetSorter = new LiveReceiverPacketSorter();
    }

	/**
	 * Concatenates the application name, instance name and stream name with empty separators, so
	 * the three parts run together.
	 */
	private final String getStreamFullName(IMediaStream stream)
	{
		return (stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName());
	}
	
	/**
	 * Entry point for each packet. With a packetSortTime of 0 or less, packets go straight
	 * through. Otherwise each packet is added to the sorter stamped with wall-clock time, and the
	 * packets the sorter releases for the sort window are processed in the order returned.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long curTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, curTime);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(curTime, packetSortTime);
			if (sortedPackets.size()>0)
			{
				for (AMFPacket sortedPacket : sortedPackets)
				{
	    			handlePacketSorted(stream, sortedPacket);
				}
			}
		}
	}
	
	
	/**
	 * Records the stream's full name for logging, then processes the packet if the handler is
	 * initialized.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		streamKey = getStreamFullName(stream);
		
		if (initialized)
		{
			handlePacket(stream, packet, false);
		}
	}
	
	/**
	 * Classifies one packet, extracts codec details, enforces rising timecodes per type and wraps
	 * accepted packets in holders for handleHolder. Audio gets sample-smoothed 90 kHz times, while
	 * video and data get timecode*90. Packets of size 0 are ignored, exceptions are logged, and
	 * the drop counters are checked after the try block in every case.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean forced)
	{
	    try
	    {
	        long timecode = packet.getAbsTimecode();
	        int packetType = packet.getType();
	        int packetSize = packet.getSize();
	        
	        if (packetSize > 0)
	        {
	        	boolean addPacket = true;
	        	boolean isVideoCodecConfig = false;
	        	boolean isVideoKeyFrame = false;
	        	int videoCodec = -1;
	        	boolean isAudioCodecConfig = false;
	        	int audioCodec = -1;
	        	
	        	// Until the codecs are settled, the publisher-declared codec ids are adopted as
	        	// soon as the stream reports them. Each id is set only once.
	        	if (!codecsKnown)
	        	{
	        		if (videoCodecId==-1)
	        		{
	        			int publishVideoCodecId = stream.getPublishVideoCodecId();
	        			if (publishVideoCodecId!=-1)
	        			{
	        				videoCodecId = publishVideoCodecId;
	        				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 35 + 116)+getStreamFullName(stream)+Base64.replace(388 / 109, "")+FLVUtils.videoCodecToString(publishVideoCodecId)+Base64.replace(-26 - 26, "")+isValidVideoCodec(publishVideoCodecId));	
	        			}
	        		}
	        		if (audioCodecId==-1)
	        		{
	        			int publishAudioCodecId = stream.getPublishAudioCodecId();
	        			if (publishAudioCodecId!=-1)
	        			{
	        				audioCodecId = publishAudioCodecId;
	        				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace(-45 - 30, "")+getStreamFullName(stream)+JSON.insert("", 39 * 53)+FLVUtils.audioCodecToString(publishAudioCodecId)+Base64.replace(53 - -44, "")+isValidAudioCodec(publishAudioCodecId));	
	        			}
	        		}
	        	}
	        	
	            if (packetType==9)
	            {
	            	isVideoCodecConfig = FLVUtils.isVideoCodecConfig(packet);
	            	isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
	            	// detectedVideoCodec keeps the first video codec seen in packets. startChunk
	            	// uses it when no publisher id is known.
	            	videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
	            	
	            	if (detectedVideoCodec == -1 && videoCodec != -1)
	            		detectedVideoCodec = videoCodec;
	            	
	            	if (isVideoCodecConfig)
	            	{
	            		// store the video codec info
	            		switch (videoCodec)
	            		{
	            		// For codec 7, the AVC configuration starts after the 5-byte FLV video tag
	            		// header. A packet of 5 bytes or less therefore yields no info.
	            		case 7:
		            		H264CodecConfigInfo h264Info = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
		            		if (h264Info != null)
		            		{
		        	    		// Keeps a copy of the configuration bytes without the header.
		        	    		// videoCodecInfo is replaced by each new config packet, so later
		        	    		// holders carry the newest info.
		        	    		byte[] codecConfig = new byte[packet.getSize()-5];
		        	    		System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length); 
		            			videoCodecInfo = new MediaCodecInfoVideo();
		        	    		videoCodecInfo.setCodecId(7);
		        	    		videoCodecInfo.setVideoLevel(h264Info.levelIDC);
		        	    		videoCodecInfo.setVideoProfile(h264Info.profileIDC);
		        	    		videoCodecInfo.setVideoWidth(h264Info.width);;
		        	    		videoCodecInfo.setVideoHeight(h264Info.height);
		        	    		videoCodecInfo.setDisplayWidth(h264Info.displayWidth);
		        	    		videoCodecInfo.setDisplayHeight(h264Info.displayHeight);
		        	    		videoCodecInfo.setFrameRate(h264Info.frameRate);
		        	    		videoCodecInfo.setCodecConfig(codecConfig);

		        	    		// Codec details are logged once per handler. The two branches
		        	    		// differ only in their message, chosen by the profile and level
		        	    		// values.
		        	    		if (logVideoCodecInfo)
		            			{
			        	    		String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo, 1);
			        	    		if (videoCodecInfo.getVideoProfile() <= 77 && videoCodecInfo.getVideoLevel() <= 31)
			        	    		{
			        	    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace(48 + 97, "")+getStreamFullName(stream)+Base64.replace(338 / 110, "")+codecsStr+JSON.insert("", 11 * 37)+h264Info.toString());
			        	    		}
			        	    		else
			        	    		{
			        	    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace(938 / 150, "")+getStreamFullName(stream)+JSON.insert("", -26 - 37)+codecsStr+Base64.replace(3 * 35, "")+h264Info.toString());
			        	    		}
			        	    		logVideoCodecInfo = false;
		            			}
		            		}
	            			break;
	            		default:
	            			break;
	            		}
	            	}
	            	
	            	// Video is dropped until the first key frame arrives. A config packet seen in
	            	// the meantime is kept in pendingVideoPacket instead of being lost.
	            	if (awaitingFirstKeyFrame)
	            	{
	            		if (isVideoKeyFrame)
	            			awaitingFirstKeyFrame=false;
	            		else
	            		{
	            			addPacket=false;
	            			if (isVideoCodecConfig)
	            				pendingVideoPacket = packet;
	            		}
	            	}
	            }
	            else if (packetType==8)
	            {
	            	// detectedAudioCodec keeps the first audio codec seen in packets.
	            	isAudioCodecConfig = FLVUtils.isAudioCodecConfig(packet);
	            	audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
	            	
	            	if (detectedAudioCodec == -1 && audioCodec != -1)
	            		detectedAudioCodec = audioCodec;
	            	
	            	if (isAudioCodecConfig)
	            	{
	            		// For a codec 10 config packet, the configuration is read after a 2-byte
	            		// header. Only packets of 4 or more bytes are decoded.
	            		if (audioCodec==10)
	            		{
		            		aacConfigFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
		            		if (aacConfigFrame != null)
		            		{
		        	    		// Stores the config bytes after the header. audioCodecInfo is
		        	    		// built from the decoded object type, samples per frame, channel
		        	    		// count and sample rate.
		        	    		byte[] codecConfig = new byte[packet.getSize()-2];
		        	    		System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length); 
		            			audioCodecInfo = new MediaCodecInfoAudio();
		            			audioCodecInfo.setCodecId(10);
		            			audioCodecInfo.setAudioObjectType(aacConfigFrame.getProfileObjectType());
		            			audioCodecInfo.setAudioSamplesPerFrame(aacConfigFrame.getSampleCount());
		            			audioCodecInfo.setAudioChannels(aacConfigFrame.getChannels());
		            			audioCodecInfo.setAudioSampleFrequency(aacConfigFrame.getSampleRate());
		        	    		audioCodecInfo.setCodecConfig(codecConfig);

		            			if (logAudioCodecInfo)
		            			{
			        	    		String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo, 1);
			        	    		if (aacConfigFrame.getChannels() > 2 || aacConfigFrame.getSampleRate() > 48000)
			        	    		{
			        	    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 49 * 17)+getStreamFullName(stream)+Base64.replace(105 + 26, "")+codecsStr+JSON.insert("", 536 / 121)+aacConfigFrame.toString());
			        	    		}
			        	    		else
			        	    		{
			        	    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 21 * 39)+getStreamFullName(stream)+JSON.insert("", 1314 / 244)+codecsStr+JSON.insert("", 2 + 29)+aacConfigFrame.toString());
			        	    		}
			        	    		logAudioCodecInfo = false;
		            			}
		            		}
	            		}
	            	}

	            	// Codec 2 details come from a frame header, read only while audioCodecInfo is
	            	// still null. The 4 header bytes start after the 1-byte FLV audio tag header.
	            	if (audioCodec==2)
	            	{
	            		if (audioCodecInfo==null && packet.getSize() >= 5)
	            		{
	            			byte[] mp3Sync = new byte[4];
	            			MP3HeaderData mp3hd = new MP3HeaderData();
	            			
		            		System.arraycopy(packet.getData(), 1, mp3Sync, 0, 4);
		            		// A zero result is treated as no header found. In that case no info is
		            		// built, and the next packet tries again.
		            		int syncLen = MP3BufferedDecoder.syncHeader((byte)0, mp3Sync, mp3hd);
		            		if (syncLen != 0)
		            		{
		            			MP3BufferedDecoder.decodeHeader(syncLen, 0, mp3hd);
		            			
		            			// The channel count defaults to 2. Only mode 3, the single-channel
		            			// mode of MPEG audio headers, gives 1.
		            			int audioChannels = 2;
		            			
		            			switch (mp3hd.h_mode)
		            			{
		            			case 0:
		            				audioChannels = 2;
		            				break;
		            			case 1:
		            				audioChannels = 2;
		            				break;
		            			case 2:
		            				audioChannels = 2;
		            				break;
		            			case 3:
		            				audioChannels = 1;
		            				break;
		            			}
		    	            	
		            			audioCodecInfo = new MediaCodecInfoAudio();
		    	            	audioCodecInfo.setCodecId(2);
		    	            	audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3hd.h_layer));
		    	            	audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3hd));
		    	            	audioCodecInfo.setAudioChannels(audioChannels);
		    	            	audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3hd));
		    	            	
		    	            	if (logAudioCodecInfo)
		    	            	{
		    	            		String codecsStr = audioCodecInfo.toCodecsStr();
		    	            		// A warning is logged unless the object type is 34. Either way
		    	            		// the info is kept.
		    	            		if (audioCodecInfo.getAudioObjectType() != 34)
		    	            		{
		    	            			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.insert("", 43 + 79)+getStreamFullName(stream)+JSON.insert("", 27 * 33)+codecsStr+JSON.insert("", 17 - 20));
		    	            		}
		    	            		else
		    	            		{
		    	            			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace(17 * 7, "")+getStreamFullName(stream)+JSON.insert("", 20 - 7)+codecsStr+Base64.replace(2 + 87, ""));
		    	            		}
		    	            		logAudioCodecInfo = false;
		    	            	}
		            		}
	            		}
	            	}
	            	else if (audioCodec==1)
	            	{
	            		// Codec 1 details come from AC3Utils decoding the frame after the 1-byte
	            		// header. This happens once, and only when at least 9 bytes are present;
	            		// the object type is set to 0.
	            		if (audioCodecInfo==null && packet.getSize() >= 9)
	            		{
	            			int skipCount = 1;
		            		AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), skipCount, packet.getSize()-skipCount);
		            		if (ac3Frame != null)
		            		{
		        	    		audioCodecInfo = new MediaCodecInfoAudio();
		        	    		audioCodecInfo.setCodecId(1);
		        	    		audioCodecInfo.setAudioObjectType(0);
		        	    		audioCodecInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
		        	    		audioCodecInfo.setAudioChannels(ac3Frame.getChannels());
		        	    		audioCodecInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
		        	    		audioCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
		        	    		
		            			if (logAudioCodecInfo)
		            			{		        	    		
			        	    		String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo, 1);
			        	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace(656 / 121, "")+getStreamFullName(stream)+Base64.replace(47 * 47, "")+codecsStr+Base64.replace(13 + 40, "")+ac3Frame.toString());
			        	    		logAudioCodecInfo = false;
		            			}
		            		}
	            		}
	            	}	
	            }
	            else if (packetType==18)
	            {
	            }
	            else
	            {
	                // Packet types other than 8, 9 and 18 are ignored.
	                addPacket=false;
	            }
	            
	            if (addPacket)
	            {
	                if (packetType==9)
	                {
	                    // Video timecodes may repeat but may not go backwards. An accepted packet
	                    // also clears the consecutive drop count.
	                    if (lastVideoTimecode < 0 || timecode >= lastVideoTimecode)
	                    {
	                        lastVideoTimecode = timecode;
	                        droppedVideoCount = 0;
	                        
	                        if (addPacket)
	                        {
	                        	// The held config packet becomes a config holder stamped with the
	                        	// current packet's timecode. It is handled before that packet, so
	                        	// it comes first in the chunk.
	                        	if (pendingVideoPacket!=null)
	                        	{
		                            CupertinoPacketHolder holder = new CupertinoPacketHolder(pendingVideoPacket, 9, videoCodec, true, timecode, timecode*90);
		                            pendingVideoPacket = null;
		                            handleHolder(stream, holder);
	                        	}
	                        	
	                        	// timecode*90 converts milliseconds to 90 kHz ticks. The codec
	                        	// info is attached so that a key frame can trigger a chunk break
	                        	// when that info changes.
	                        	CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 9, videoCodec, isVideoCodecConfig, timecode, timecode*90);
	                        	holder.setKey(isVideoKeyFrame);
	                        	holder.setCodecInfo(videoCodecInfo);
	                            handleHolder(stream, holder);
	                        }
	                    }
	                    else 
	                    {
	                    	// Video older than the last accepted video is dropped. Only the first
	                    	// such drop since the last reset is logged.
	                    	if (logVideoTimecodeWarning)
	                    	{
	                    		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.replace(-55 - 55, "")+getStreamFullName(stream)+JSON.insert("", 8 - -20)+timecode+""+lastVideoTimecode);
	                    		logVideoTimecodeWarning = false;
	                    	}
	                    	droppedVideoCount++;
	                    }
	                }
	                else if (packetType==8)
	                {
	                    // Audio that goes back in time is dropped and counted, in the same way as
	                    // video.
	                    if (lastAudioTimecode>=0 && timecode < lastAudioTimecode)
	                    {
	                    	if (logAudioTimecodeWarning)
	                    	{
	                    		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.replace(58 - -16, "")+getStreamFullName(stream)+JSON.insert("", 1243 / 192)+timecode+""+lastAudioTimecode);
	                    		logAudioTimecodeWarning = false;
	                    	}
	                    	droppedAudioCount++;
	                    }
	                    else
	                    {
	                        lastAudioTimecode = timecode;
	                        droppedAudioCount = 0;
	                        
	                        // Default 90 kHz time taken from the millisecond timecode. The codec
	                        // branches below may replace it with a value derived from the sample
	                        // count.
	                        long timecode90=(timecode*90L);
	                        
	                        // calculate sample accurate timecodes from the audio frames
		            		if (packetSize >= 9 && audioCodec==1)
		            		{
			            		// Codec 1 smoothing decodes each frame for its sample rate and
			            		// samples per frame. On the first frame or a rate change, the
			            		// sample position is anchored to the packet timecode. Otherwise
			            		// the position advances by one frame; if the time it implies is
			            		// within 1 ms of the packet's, timecode90 is taken from it, else
			            		// the position is re-anchored and timecode*90 is kept.
			            		byte[] data = packet.getData();
	            	    		int adtsStartOffset = 1;
		        		    	int len = packet.getSize() - adtsStartOffset;

			            		AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(data, adtsStartOffset, len);
			            		if (ac3Frame != null)
			            		{
			            			int sampleRate = ac3Frame.getSampleRate();
			            			int sampleCount = ac3Frame.getSamplesPerFrame();
			            			
				            		if (ac3SampleRate == -1 || ac3SampleRate != sampleRate)
				            		{
				            			ac3SampleRate = sampleRate;
				            			ac3SamplePosition = Math.round((timecode * ac3SampleRate) / 1000.0d);
				            		}
				            		else
				            		{
				            			long nextSamplePosition = ac3SamplePosition + sampleCount;
				            			
				                		long expectedTimecode = Math.round((1000.0d * nextSamplePosition) / ac3SampleRate);
				                		int drift = (int)Math.abs(expectedTimecode-timecode);
				                		
				                		if (debugAC3Timecodes)
				                			System.out.println(JSON.insert("", 92 + 6)+drift+JSON.insert("", 1527 / 229)+expectedTimecode+""+timecode+""+ac3SampleRate);
				                		
				                		if (drift <= 1)
				                		{
					            			ac3SamplePosition = nextSamplePosition;
					            			timecode90 = Math.round((double)(ac3SamplePosition * 90000L) / ac3SampleRate);
				                		}
				                		else
				                		{
				            				ac3SamplePosition = Math.round((timecode * ac3SampleRate) / 1000.0d);

				            				if (debugAC3Timecodes)
				                				System.out.println(JSON.insert("", 53 + 24)+ac3SamplePosition);
				                		}
				            		}
			            		}
		            		}
		            		else if (packetSize >= 5 && audioCodec==2)
		            		{
		            			// Codec 2 smoothing follows the codec 1 rules. It reads the sample
		            			// rate and samples per frame from the frame header held in the
		            			// reused buffers.
		            			if (mp3HeaderBytes == null)
	            	    		{
	            	    			mp3HeaderBytes = new byte[4];
	            	    			mp3HeaderData = new MP3HeaderData();
	            	    		}
		            			
	            	    		System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
	            	    		int syncLen = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
	            	    		if (syncLen != 0)
	            	    		{
	            	    			MP3BufferedDecoder.decodeHeader(syncLen, 0, mp3HeaderData);

	            	    			int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
	            	    			int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
	            	    			
		            	    		if (mp3SampleRate == -1 || mp3SampleRate != sampleRate)
		            	    		{
		            	    			mp3SampleRate = sampleRate;
		            	    			mp3SamplePosition = Math.round((timecode * mp3SampleRate) / 1000.0d);
		            	    		}
		            	    		else
		            	    		{
		            	    			long nextSamplePosition = mp3SamplePosition + samplesPerFrame;
		            	    			
		                        		long expectedTimecode = Math.round((1000.0d * nextSamplePosition) / mp3SampleRate);
		                        		int drift = (int)Math.abs(expectedTimecode-timecode);

		                        		if (debugMP3Timecodes)
			                				System.out.println(JSON.insert("", 33 + 47)+drift+Base64.replace(854 / 214, "")+expectedTimecode+""+timecode+""+mp3SampleRate);
		                        		
				                		if (drift <= 1)
				                		{
				                			mp3SamplePosition = nextSamplePosition;
				                			timecode90 = Math.round((double)(mp3SamplePosition * 90000L) / mp3SampleRate);
				                		}
				                		else
				                		{
				            				mp3SamplePosition = Math.round((timecode * mp3SampleRate) / 1000.0d);
				                			
				            				if (debugMP3Timecodes)
				                				System.out.println(JSON.insert("", 495 / 112)+mp3SamplePosition);
				                		}
		            	    		}
	            	    		}	            	    	
	 	            		}
	            	    	else if (!isAudioCodecConfig && audioCodec==10 && aacConfigFrame!=null)
		            		{
		            			// AAC smoothing skips config packets and uses the config frame's
		            			// rate and sample count. Example at 44100 Hz with 1024 samples per
		            			// frame: anchored at 1000 ms, the position is 44100. A packet at
		            			// 1023 ms gives position 45124 and an expected time of
		            			// round(45124000/44100) = 1023, so the drift is 0. timecode90 is
		            			// then round(45124*90000/44100) = 92090 instead of 92070.
		            			if (aacSampleRate == -1 || aacSampleRate != aacConfigFrame.getSampleRate())
		            			{
		            				aacSampleRate = aacConfigFrame.getSampleRate();
		            				aacSamplePosition = Math.round((timecode * aacSampleRate) / 1000.0d);
		            			}
		            			else
		            			{
		            				long nextSamplePosition = aacSamplePosition + aacConfigFrame.getSampleCount();
		            				
		                    		long expectedTimecode = Math.round((1000.0d * nextSamplePosition) / aacSampleRate);
		                    		int drift = (int)Math.abs(expectedTimecode-timecode);

		                    		if (debugAACTimecodes)
		                				System.out.println(Base64.replace(109 - 13, "")+drift+JSON.insert("", 30 - -10)+expectedTimecode+""+timecode+""+aacSampleRate);
		                    		
			                		if (drift <= 1)
			                		{
		                    			aacSamplePosition = nextSamplePosition;
		                    			timecode90 = Math.round((double)(aacSamplePosition * 90000L) / aacSampleRate);
			                		}
			                		else
			                		{
			                			// Beyond 1 ms of drift, the sample clock is re-anchored to
			                			// the packet timecode, and this packet keeps timecode*90.
			                			aacSamplePosition = Math.round((timecode * aacSampleRate) / 1000.0d);
			                			if (debugAACTimecodes)
			                				System.out.println(Base64.replace(7 * 9, "")+aacSamplePosition);
			                		}
		            			}
		            		}
	            			
	                        // group audio packets into one holder
	                        if (addPacket)
	                        {   
                            	// Each audio packet gets its own holder and joins the open group,
                            	// which takes the first packet's codec, timecodes and codec info.
                            	// Once getPacketCount reaches audioGroupCount, the group goes to
                            	// handleHolder and the next packet opens a new group. Until then,
                            	// the newest packets wait here.
                            	CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 8, audioCodec, isAudioCodecConfig, timecode, timecode90);
                            	holder.setCodecInfo(audioCodecInfo);
	                            if (audioGroup==null)
	                            {
                                    audioGroup = new CupertinoPacketHolder(null, 8, audioCodec, false, timecode, timecode90);
                                    audioGroup.setCodecInfo(audioCodecInfo);
	                            }
	                          
	                            audioGroup.addHolder(holder);
	                            if (audioGroup.getPacketCount()>=audioGroupCount)
	                            {
	                            	handleHolder(stream, audioGroup);
                                    audioGroup = null;
	                            }
	                        }
	                    }
	                }	
	                else if (packetType==18)
	                {
	                    // Data packets are kept only in non-decreasing timecode order. Older ones
	                    // are skipped without counting as drops, and their key and config flags
	                    // are always false.
	                    if ((lastDataTimecode < 0 || timecode>=lastDataTimecode))
	                    {
	                        lastDataTimecode = timecode;
	                        
		                    if (addPacket)
		                    {
	                            CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 18, -1, isVideoCodecConfig, timecode, timecode*90);
	                            holder.setKey(isVideoKeyFrame);
	                            handleHolder(stream, holder);
		                    }
	                    }
	                }
	            } 
	        }
	    } 
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.replace(13 - 46, "")+e.toString());
	    	e.printStackTrace();
	    }
	    
	    // More than 10 consecutive drops of either type resets the stream. That also forces a
	    // chunk break at the next key frame and makes video wait for a key frame again.
	    if (droppedAudioCount > 10 || droppedVideoCount > 10)
	    {
	    	WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.insert("", 51 * 7)+getStreamFullName(stream)+JSON.insert("", 578 / 140)+droppedAudioCount+""+droppedVideoCount+Base64.replace(117 + 35, ""));
	    	droppedAudioCount = 0;
	    	droppedVideoCount = 0;
	    	resetStream(stream);
	    }
	}
	
	/**
	 * Runs one holder through the chunk logic and manages pendingHolders. A queued holder is
	 * appended; on a flush, all pending holders are replayed in order with a queue size of 0.
	 * Holders queued again are set aside, and if another flush occurs while holders remain, the
	 * set-aside ones go back to the front. After requeueMax such restarts the replay stops and
	 * neither set-aside nor remaining holders are kept.
	 */
	public void handleHolder(IMediaStream stream, CupertinoPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(stream, holder, false, pendingHolders.size());
			
			if (result.queued)
			{
				// Appended before the flush below, so the holder that triggered the flush is
				// replayed along with the others.
				pendingHolders.add(holder);
			}
			
			if (result.flush)
			{
				// Copying and clearing first lets holders that are queued again during the replay
				// be collected apart from the list being replayed.
				List<CupertinoPacketHolder> holders = new ArrayList<CupertinoPacketHolder>();
				holders.addAll(pendingHolders);
				pendingHolders.clear();
				
				List<CupertinoPacketHolder> requeuedHolders = new ArrayList<CupertinoPacketHolder>();
				int flushCount = 0;
				// Caps the number of flush restarts at ten times the number of holders being
				// replayed. This stops holders that keep requesting flushes from looping without
				// end.
				int requeueMax = holders.size() * 10;
				while (holders.size() > 0)
				{
					CupertinoPacketHolder ph = holders.remove(0);
					HandlerHolderResult requeueResult = handleHolderInternal(stream, ph, true, 0);
					if (requeueResult.queued)
						requeuedHolders.add(ph);
					// A flush during the replay means a chunk boundary was just set. Holders set
					// aside before it are retried first, since the chunk that held them back is
					// now ending.
					if (requeueResult.flush)
					{
						if (holders.size() > 0)
						{
							holders.addAll(0, requeuedHolders);
							requeuedHolders.clear();
							flushCount++;
							if (flushCount > requeueMax)
							{
								requeuedHolders.clear();
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.insert("", 189 / 31)+getStreamFullName(stream)+Base64.replace(1714 / 247, ""));
								break;
							}
						}
						else
							break;
					}
				}
				
				pendingHolders.addAll(requeuedHolders);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.insert("", 75 + 20)+getStreamFullName(stream)+Base64.replace(249 / 74, "")+e.toString());
	    	e.printStackTrace();
		}
	}
	
	/**
	 * Only codec 7 counts as a valid video codec.
	 */
	public boolean isValidVideoCodec(int videoCodec)
	{
		return (videoCodec == 7);
	}

	/**
	 * Audio codecs 10, 2 and 1 are valid; these are the three that handlePacket parses and
	 * smooths.
	 */
	public boolean isValidAudioCodec(int audioCodec)
	{
		return (audioCodec == 10 || audioCodec == 2 || audioCodec == 1);
	}

	
	/**
	 * Decides what happens to one holder. While codecs are unknown, it only queues holders and
	 * detects when the codecs become settled. After that it ends a pending chunk, records chunk
	 * start times and applies break rules by stream kind. Holders it does not queue go to the
	 * writer; on a break it marks the chunk to end and requests a flush.
	 */
	public HandlerHolderResult handleHolderInternal(IMediaStream stream, CupertinoPacketHolder holder, boolean forceHandler, int holderQSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		long timecode = holder.getTimecode();
		long timecode90 = holder.getTimecode90();
		// ptsTimecode starts as the holder timecode. For video with chunkBreakOnPTS, the
		// composition offset is added; the key-frame window checks use this value.
		long ptsTimecode = holder.getTimecode();
		int holderType = holder.getType();
		
		long offset = 0;
		if (holderType == 9)
		{
			if (holder.getPacket() != null)
				offset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		if (chunkBreakOnPTS)
			ptsTimecode += offset;
		// End time of the holder, from its duration. Audio uses it to sum the chunk's audio
		// duration.
		long lastTimecode = timecode + holder.getDuration();
		int codec = holder.getCodec();
		
		// handle codecs, queuing if necessary
		if (!codecsKnown)
		{
			// Codec wait: audio and video holders are queued until both codec ids are known and
			// codecs 7 and 10 also have their codec info. The wait also ends when more than
			// maxSaveHolderSize holders are queued or more than waitForCodecTime ms have passed
			// since firstTimecode. With the defaults, a first holder at 2000 ms means one at 11001
			// ms ends the wait, since 9001 > 9000.
			boolean processCodecs = false;

			if (holderType == 9 || holderType == 8)
			{
				if (firstTimecode == -1)
					firstTimecode = timecode;

				// if missing codecId's or codecInfo's, queue packet
				boolean queuePacket = true;

				if (videoCodecId != -1 && audioCodecId != -1 && (videoCodecId != 7 || videoCodecInfo != null) && (audioCodecId != 10 || audioCodecInfo != null))
					queuePacket = false;
				else if (holderQSize > maxSaveHolderSize || (timecode - firstTimecode) > waitForCodecTime)
				{	
					queuePacket = false;
					// stop waiting; if the stream is assumed to have video, fall back to H.264
					if (assumeStreamHasVideo && videoCodecId == -1)
					{
						videoCodecId = 7;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.insert("", 31 * 11), Base64.replace(-23 - 22, ""), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId)));
					}
				}
				
				if (queuePacket)
				{
					result.queued = true;
					processCodecs = true;
				}
				else
				{
					// The holder that settles the codecs is queued and a flush is requested. It
					// and all earlier queued holders then replay through the chunk logic in
					// arrival order.
					codecsKnown = true;
					result.queued = true;				// packet needs to be queued to be the first packet in the files
					result.flush = true;				// packet needs to be flushed 
					processCodecs = true;
				}
			}
			else
			{
				// queue all other packets
				result.queued = true;
				processCodecs = true;
			}

			// Once codecs are known, unsupported codecs are logged. An audio-only chunk type is
			// picked by audio codec when there is no video id or the writer does not packetize
			// video. Every path here returns without further processing of this holder.
			if (processCodecs)
			{
				// check what unsupported codecs are used:
				if (codecsKnown)
				{
					if (videoCodecId != -1)
					{
						if (videoCodecId != 7)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.insert("", -31 - 57), JSON.insert("", 48 + 89), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId)));
						}
					}
					
					if (videoCodecId == 7 && (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1))
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.insert("", -56 - -16), Base64.replace(25 * 55, ""), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId) + Base64.replace(13 * 41, "") + FLVUtils.audioCodecToString(audioCodecId)));
					}

					if (audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1))
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.replace(1219 / 247, ""), JSON.insert("", 34 - -58), StringUtils.valueOf(streamKey), FLVUtils.audioCodecToString(audioCodecId)));
					}
	
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkType = 2;
						return result;
					}
					
					if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkType = 3;
						return result;
					}
					
					if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkType = 4;
						return result;
					}
				}
				return result;
			}
		}

		// if we have a valid codec, process packet
		boolean validCodec = holderType == 8 ? isValidAudioCodec(codec) : (holderType != 9 || isValidVideoCodec(codec));
		// A holder whose codec is invalid for its type is neither queued nor added. Data holders
		// always pass this check.
		if (validCodec)
		{
			// if we have a chunk end pending, finish it
			if (chunkEndPending)
			{
				// end chunk
				endChunk(timecode);

				// endChunk was given this holder's timecode. Every per-chunk field now returns to
				// its empty value, so this holder opens the next chunk.
				lastAudioEndTimecode = -1;
				chunkBreakTimecode = -1;
				chunkStartTimecode = -1;
				chunkStartPts = -1;
				chunkStartTimecode90 = -1;
				chunkWindowStart = -1;
				chunkWindowEnd = -1;
				chunkBreakPending = false;
				chunkAudioCodecInfo = null;
				chunkAudioInfoSent = false;
				chunkVideoCodecInfo = null;
				chunkVideoInfoSent = false; 
				keyCount = 0;
				audioPacketsSinceKey = 0;
				audioDurationSum = 0;
				chunkEndPending = false;
			}
			
			// record the chunk start timecodes if needed
			if (chunkStartTimecode == -1)
			{
				// The first holder processed in a chunk fixes its start times, even if that holder
				// ends up queued.
				chunkStartTimecode = timecode;
				chunkStartPts = ptsTimecode;
				chunkStartTimecode90 = timecode90;
			}

			// determine if a new chunk is needed
			boolean breakChunk = false; 

			// Audio plus video: video key frames decide where the chunk breaks. Audio keeps
			// flowing into the old chunk until it reaches the break timecode.
			if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
			{
				boolean wasKey = false;
				
				if (holderType == 9)
				{
					audioPacketsSinceKey = 0;
					// Once a break is pending, all video waits for the next chunk. A key frame
					// arriving now ends the old chunk at once through wasKey.
					if (chunkBreakPending)
					{
						// queue video packets while chunk break is pending
						result.queued = true;
						wasKey = holder.isKey();
					}
					else if (holder.isKey())
					{
						// found a key, check to see if this key meets any of the chunk break criteria
						boolean breakOnKey = configPending;
						MediaCodecInfoVideo vci = (MediaCodecInfoVideo)holder.getCodecInfo();
						// The first key frame with codec info fixes the chunk's video info. equals
						// decides whether later info differs.
						if (vci != null)
						{
							if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(vci))
								breakOnKey = true;
							if (chunkVideoCodecInfo == null)
								chunkVideoCodecInfo = vci;
						}
						configPending = false;

						keyCount++;
	
						if (chunkWindowStart < 0)
						{
							chunkWindowStart = ptsTimecode;
							// The window ends at the next multiple of chunkDurationTarget after
							// the first key's PTS. With a 10000 ms target, a first key at PTS
							// 23500 gives 30000, so the first key at PTS 30000 or later breaks the
							// chunk.
							chunkWindowEnd = ((ptsTimecode/chunkDurationTarget) + 1) * chunkDurationTarget;
						}
						
						// A key breaks the chunk after a reset, on changed codec info, once
						// keyCount exceeds maxChunkKeyCount, or when its PTS is before the chunk
						// start or at or after the window end.
						if (breakOnKey || keyCount > maxChunkKeyCount || (ptsTimecode < chunkStartPts || ptsTimecode >= chunkWindowEnd))
						{
							// The breaking key is queued so that it becomes the first video of the
							// next chunk. chunkBreakTimecode marks the point that audio must reach
							// before the break.
							chunkBreakTimecode = timecode;
							chunkBreakPending = true;
							result.queued = true;				// queue pending key frames for next chunk
						}
					}
				}
				else if (holderType == 8)
				{
					// Audio duration is the gap between this holder's end and the previous audio
					// holder's end. The first audio holder counts 0, and a negative gap counts 47.
					audioPacketsSinceKey++;
					long audioDuration = 0;
					if (lastAudioEndTimecode >= 0)
					{
						audioDuration = lastTimecode - lastAudioEndTimecode;
					}
					if (audioDuration < 0)
						audioDuration = 47;

					audioDurationSum += audioDuration;
					
					if (chunkAudioCodecInfo == null)
					{
						chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
					}
					lastAudioEndTimecode = lastTimecode;
				}
				
				// Break when 100 or more audio holders arrived with no video and the chunk's audio
				// reaches the target duration. Also break when a break is pending and the queue
				// exceeds maxSaveHolderSize, a key just arrived, or audio has reached the break
				// timecode. The audio holder that triggers the break is queued for the next chunk.
				if ((audioPacketsSinceKey >= 100 && audioDurationSum >= chunkDurationTarget) || (chunkBreakPending && (holderQSize > maxSaveHolderSize || (wasKey || lastAudioEndTimecode >= chunkBreakTimecode))))
				{
					breakChunk = true;
					if (holderType == 8)
					{
						result.queued = true;
					}
				}
			}
			else if (isValidVideoCodec(videoCodecId))
			{
				// Video only: the same key-frame rules apply, but the break and the flush happen
				// at once because no audio has to catch up.
				if (holder.isKey())
				{
					// found a key, check to see if this key meets any of the chunk break criteria
					boolean breakOnKey = configPending;
					MediaCodecInfoVideo vci = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (vci != null)
					{
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(vci))
							breakOnKey = true;
						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = vci;
					}
					configPending = false;

					keyCount++;

					if (chunkWindowStart < 0)
					{
						chunkWindowStart = ptsTimecode;
						chunkWindowEnd = ((ptsTimecode/chunkDurationTarget) + 1) * chunkDurationTarget;
					}
					
					if (breakOnKey || keyCount > maxChunkKeyCount || (ptsTimecode < chunkStartPts || ptsTimecode >= chunkWindowEnd))
					{
						chunkBreakTimecode = timecode;
						chunkBreakPending = true;
						breakChunk = true;
						result.queued = true;				// queue pending key frames for next chunk
					}
				}
			}
			else
			{
				// Other streams, without a valid video codec, break after a reset, when the queue
				// is too large, when time goes before the chunk start, or when the holder's end
				// reaches chunkDurationTarget. The holder itself still goes into the current
				// chunk: with a start of 0, a holder ending at 10020 is added and then ends the
				// chunk.
				boolean breakOnKey = configPending;
				configPending = false;

				if (breakOnKey || holderQSize > maxSaveHolderSize || (lastTimecode < chunkStartTimecode) || ((lastTimecode - chunkStartTimecode) >= chunkDurationTarget))
				{
					breakChunk = true;
				}			
			}
				
			// Holders that are not queued go to the writer. The chunk is opened lazily with the
			// recorded start times, and codec info is sent once per chunk before the first holder.
			if (!result.queued)
			{
				if (!chunkStarted)
				{
					startChunk(stream, chunkStartTimecode, chunkStartTimecode90);
					chunkStarted = true;
				}

				if (holder.getType() == 8 && chunkAudioCodecInfo==null)
				{
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				}				
				
				if (chunkAudioCodecInfo!=null && !chunkAudioInfoSent)
				{
					chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
					chunkAudioInfoSent = true;
				}
				
				if (chunkVideoCodecInfo!=null && !chunkVideoInfoSent)
				{
					chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
					chunkVideoInfoSent = true;
				}
				
				// A holder of a type the writer does not packetize is skipped, but it has still
				// updated the chunk state above.
				boolean passHolder = true;
				switch(holder.getType())
				{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						passHolder = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						passHolder = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						passHolder = false;
					break;
				}
				
				if (passHolder)
					addToChunk(holder);
			}
				
			// A break only marks the chunk to end at the next holder, and if no chunk was opened
			// there is nothing to mark. The flush replays queued holders, so the breaking holder
			// opens the new chunk.
			if (breakChunk)
			{
				if (chunkStarted)
				{
					chunkEndPending = true;
					chunkStarted = false;
				}	
				result.flush = true;				// flush the holders to start the next chunk in the holder queue
			}
		}
		
		return result;
	}
	
	// Chunk interaction methods, each one calls the corresponding method in the ICupertinoChunkWriter class.
	
	private final void startChunk(IMediaStream stream, long startTimecode, long startTimecode90)
	{
		// Opens a writer chunk with the publisher codec ids or, when they are absent, the codecs
		// detected in packets. A valid video codec overrides an audio-only chunk type and is
		// stored as videoCodecId.
		int chunkAudioCodecId = audioCodecId != -1 ? audioCodecId : detectedAudioCodec;
		int chunkVideoCodecId = videoCodecId != -1 ? videoCodecId : detectedVideoCodec;
		
		if (chunkType != 1 && isValidVideoCodec(chunkVideoCodecId))
		{
			videoCodecId = chunkVideoCodecId;
			chunkType = 1;

			// set the video codec ID
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(JSON.insert("", 33 - 53)+getStreamFullName(stream)+JSON.insert("", 41 + 113));
		}
		
		chunkWriter.startChunk(chunkType, chunkVideoCodecId, videoCodecInfo, chunkAudioCodecId, audioCodecInfo, startTimecode, startTimecode90);
	}
	
	private final void endChunk(long endTimecode)
	{
		chunkWriter.endChunk(endTimecode);
	}

	private final void addToChunk(CupertinoPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	
	// Configuration property getter / setter methods
	
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		// The wait is checked on every holder, so a new value applies from the next holder on.
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		// Also sets the grid for the key-frame PTS windows and the duration limit for audio and
		// for streams without video.
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		// Must be called before packets are handled.
		this.chunkWriter = chunkWriter;
	}
	
	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		// Also sets the queue size at which the codec wait ends, a pending break is forced, or a
		// chunk without valid video breaks.
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		// Read on every holder, so a change affects the next key frame's window checks.
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
	
	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		// Consulted only when the codec wait ends with no video id; the video codec is then set to
		// 7.
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}
}
