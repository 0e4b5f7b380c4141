/*
 * Turns a live stream's packets (audio type 8, video type 9, data type 18) into chunks written
 * through an ISanJoseChunkWriter. handlePacket can first reorder packets through a
 * LiveReceiverPacketSorter. handlePacketSorted then reads codec settings from H.264, AAC and MP3
 * headers, drops audio and video that go back in time, and wraps each packet it keeps in a
 * SanJosePacketHolder. handleHolder and handleHolderInternal share the pendingHolders queue and
 * the chunk state fields. They hold packets back until both codecs are known, or a wait limit runs
 * out, and again while a chunk break is being settled, then replay the queue in order.
 * setChunkWriter must be called before the first chunk starts, because startChunk and the code
 * that sends codec info call the writer without a null check.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler {
	
	/**
	 * Set by resetStream. It is used up at the next key frame, or at the next holder when no video
	 * codec is known, to force a chunk break.
	 */
	private boolean forceChunkBreak = false;
	/**
	 * Until a key frame arrives, video packets are marked not to be sent. Both reset paths set
	 * this back to true.
	 */
	private boolean awaitingFirstKeyFrame = true;
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean awaitingVideoConfig = true;
	private boolean awaitingAudioConfig = true;
	/**
	 * Holds the last decoded AAC config. Its sample count and rate drive the audio sample clock
	 * for later AAC frames.
	 */
	private AACFrame aacFrame = null;
	
	private int audioSampleRate = -1;
	/**
	 * A running count of audio samples. It is seeded from a packet timecode and then moves forward
	 * by each frame's sample count.
	 */
	private long audioSampleClock = -1;
	
	private SanJosePacketHolder lastHolder = null;
	/**
	 * Stays -1 until the publisher reports a codec. Once both ids are known, handleHolderInternal
	 * marks itself initialized.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	private boolean initialized = false;
	private long firstTimecode = -1;
	private int chunkNumber = 1;
	
	/**
	 * Holders not yet written: those queued while waiting for codecs, and those held back for the
	 * next chunk after a break. handleHolder replays them in order when a flush is asked for.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();
	
	/**
	 * Measured in packet timecode milliseconds from the first holder's timecode, not in wall-clock
	 * time. After this span, initialization is forced.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * The chunk length in milliseconds. It is also the size of the PTS windows whose end points
	 * are multiples of this value.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Past this many queued holders, initialization is forced, and in the branch that does not use
	 * key frames a break is forced.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	/**
	 * Zero or less skips the sorter and handles packets at once.
	 */
	private int packetSortTime = 0;
	
	private boolean debugAACTimecodes =  false;
	
	/**
	 * The end timecode (timecode plus duration) of the last audio holder in the chunk, or -1 at
	 * chunk start. Audio durations are measured from it.
	 */
	private long lastAudioEndTimecode = -1;
	/**
	 * The timecode of the key frame that asked for the pending break.
	 */
	private long breakTimecode = -1;
	private boolean chunkBreakPending = false;
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	/**
	 * Set from the first key frame of each chunk. ptsWindowEnd is the next multiple of
	 * chunkDurationTarget above that key frame's PTS.
	 */
	private long ptsWindowStart = -1;
	private long ptsWindowEnd = -1;
	private long keyFrameCount = 0;
	private long audioDurationSum = 0;
	private long audioFrameCount = 0;
	private boolean chunkStarted = false;
	/**
	 * Set when a break happens. endChunk is called only when the next holder is processed, using
	 * that holder's timecode.
	 */
	private boolean chunkEndPending = false;
	private ISanJoseChunkWriter chunkWriter = null;
	/**
	 * Per-chunk counts of written packets. writeHolder uses a zero count to prepend codec config
	 * to the first packet of that type.
	 */
	private int audioPacketsInChunk = 0;
	private int videoPacketsInChunk = 0;
	private int dataPacketsInChunk = 0;
	
	private boolean sendMetaOnStart = true;
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean chunkAudioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean chunkVideoCodecInfoSent = false;
	private com.lanteza.wms.amf.AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;
	
	private int audioDroppedCount = 0;
	private int videoDroppedCount = 0;
	/**
	 * True means the next out-of-order drop still logs a warning. It is set false after one
	 * warning and back to true on reset.
	 */
	private boolean audioDropWarned = true;
	private boolean videoDropWarned = true;

	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();	

	/**
	 * Clears drop counts, last timecodes and the sorter without setting forceChunkBreak, then logs
	 * the stream key.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.insert("", 6 + 58)+streamKey(stream)+"");
	}

	/**
	 * Also called from handlePacketSorted after more than 10 drops in a row. Clearing the last
	 * timecodes lets the next packet of each type through, and setting forceChunkBreak starts a
	 * new chunk at the next break point. Packets buffered in the old sorter are not replayed.
	 */
	public void resetStream(IMediaStream stream) {
		audioDroppedCount = 0;
		videoDroppedCount = 0;
		audioDropWarned = true;
		videoDropWarned = true; 
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		awaitingFirstKeyFrame = true;
		forceChunkBreak = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final void resetState()
	{
		audioDroppedCount = 0;
		videoDroppedCount = 0;
		audioDropWarned = true;
		videoDropWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		awaitingFirstKeyFrame = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Joins the application, instance and stream names for use in log lines.
	 */
	private final String streamKey(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}
	
	public void handlePacket(IMediaStream stream,AMFPacket amfPacket)
	{
		handlePacket(stream, amfPacket, false);
	}
	
	/**
	 * With sorting on, each packet is added under the current wall-clock time, and the sorter
	 * hands back the packets due for packetSortTime. One call can pass on zero packets or several.
	 */
	public void handlePacket(IMediaStream stream,AMFPacket amfPacket, boolean isOldPacket)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, amfPacket, isOldPacket);
		}
		else
		{		
			long systemTimecode = System.currentTimeMillis();
			packetSorter.addPacket(amfPacket, systemTimecode);
			
			List<AMFPacket>amfPacketList = packetSorter.getPackets(systemTimecode, packetSortTime);
			if (amfPacketList.size() > 0)
			{		
				for (AMFPacket sortedPacket : amfPacketList)
				{
					handlePacketSorted(stream, sortedPacket, isOldPacket);
				}
			}
		}
	}
	
	public void handlePacketSorted(IMediaStream stream,AMFPacket amfPacket,boolean proxy)
	{
		try
		{
			long timecode = amfPacket.getAbsTimecode();
			int type = amfPacket.getType();
			
			// Zero-size packets are skipped, but the drop-count check at the end of the method
			// still runs.
			if (amfPacket.getSize() > 0)
			{
				boolean sendPacket = true;
				boolean key = false;
				boolean codecConfig = false;
				int audioCodec = -1;
				int videoCodec = -1;
				
				// 18: data packet
				if (type == 18)
				{
					try
					{
						// A data packet is checked for a metadata name. When the name matches,
						// this packet becomes the metaDataPacket that is attached to later
						// holders.
						byte[] metadataBuffer = amfPacket.getData();
						if (metadataBuffer != null && metadataBuffer.length > 0)
						{
							int metaOffset = 0;
							// A leading zero byte is skipped before the AMF list is parsed.
							if (metadataBuffer[0] == 0)
								metaOffset = 1;
	
							AMFDataList list = new AMFDataList(metadataBuffer, metaOffset, metadataBuffer.length - metaOffset);
							
							// 2: AMF string
							if (list.size() > 1 && list.get(0).getType() == 2)
							{
	
								// A fixed leading marker string is removed, so that the name after
								// it is the one compared case-insensitively below.
								if (list.getString(0).equals(JSON.insert("", 21 * 21)))
									list.remove(0);
	
								if (list.size() > 1)
								{
									if (list.get(0).getType() == 2 && list.getString(0).equalsIgnoreCase(Base64.replace(46 - -15, "")))
									{
										metaDataPacket  = amfPacket;
									}
								}
							}							
						}
					}
					catch(Exception e)
					{
						// A parse failure is only logged. The data packet still goes on to be
						// queued like any other.
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(Base64.replace(-53 - -35, "")+e.toString());
					}
				}
				
				// get the metadata packet
				if (metaDataPacket == null)
				{
					// Until a metadata packet has been seen, the stream's provider is asked on
					// every packet, and the first packet it returns is used.
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> sendPacketList = new ArrayList<AMFPacket>();
				
						metaDataProvider.onStreamStart(sendPacketList, timecode);
				
						if (sendPacketList.size() > 0)
						{
							AMFPacket metadataPacket = sendPacketList.get(0);
							if (metadataPacket != null)
							{
								metaDataPacket  = metadataPacket;
							}
						}
					}
				}

				if (!initialized)
				{
					// Before initialization, the publisher's codec ids are polled on each packet.
					// The first value other than -1 is kept and logged.
					if (videoCodecId == -1)
					{
						int codecId = stream.getPublishVideoCodecId();
						if (codecId != -1)
						{
							videoCodecId = codecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.insert("", 1136 / 187)+streamKey(stream)+Base64.replace(29 * 37, "")+FLVUtils.videoCodecToString(codecId));
						}
					}

					if (audioCodecId == -1)
					{
						int codecId = stream.getPublishAudioCodecId();
						if (codecId != -1)
						{
							audioCodecId = codecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.replace(5 * 63, "")+streamKey(stream)+Base64.replace(1 - -54, "")+FLVUtils.audioCodecToString(codecId));
						}
					}
				}				

				// 9: video packet
				if (type == 9)
				{
					codecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					key = FLVUtils.isVideoKeyFrame(amfPacket);
					videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
					
					if (codecConfig)
					{
						// The choice is made on the codec id the publisher reported, not on the
						// codec byte of the packet. Only H.264 (7) is decoded.
						switch (videoCodecId)
						{
							// 7: H.264
							case 7:
								H264CodecConfigInfo info = null;
								// The AVCC record starts after the 5-byte FLV video tag header.
								// For example, a 40-byte packet gives a 35-byte config buffer. The
								// decoded size, level, profile and frame rate become the current
								// videoCodecInfo.
								if (amfPacket.getSize() > 5)
									info = H264Utils.decodeAVCC(amfPacket.getData(), 5);
	
								if (info != null)
								{
									byte[] codecConfigBuffer = new byte[amfPacket.getSize()-5];
									System.arraycopy(amfPacket.getData(), 5, codecConfigBuffer, 0, codecConfigBuffer.length);									
									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(info.levelIDC);
									videoCodecInfo.setVideoProfile(info.profileIDC);
									videoCodecInfo.setVideoWidth(info.width);
									videoCodecInfo.setVideoHeight(info.height);
									videoCodecInfo.setDisplayWidth(info.displayWidth);
									videoCodecInfo.setDisplayHeight(info.displayHeight);
									videoCodecInfo.setFrameRate(info.frameRate);
									videoCodecInfo.setCodecConfig(codecConfigBuffer);
									if (awaitingVideoConfig)
										awaitingVideoConfig = false;
								}
								break;
						}
					}

					// Key frames and configs are still parsed before this point. Only the sending
					// of the packet is held back until the first key frame.
					if (awaitingFirstKeyFrame)
					{
						if (key)
							awaitingFirstKeyFrame = false;
						else
							sendPacket = false;
					}
				}
				// 8: audio packet
				else if (type == 8)
				{
					codecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
					
					// 10: AAC
					if (codecConfig && audioCodec == 10)
					{	
						aacFrame = null;
						// The AudioSpecificConfig starts after the 2-byte FLV audio header, so at
						// least 4 bytes are needed for a 2-byte config.
						if (amfPacket.getSize() >= 4)
							aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);
						
						if (aacFrame != null)
						{
							byte[] codecConfigBuffer = new byte[amfPacket.getSize()-2];
							System.arraycopy(amfPacket.getData(), 2, codecConfigBuffer, 0, codecConfigBuffer.length);
							
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioCodecInfo.setAudioChannels(aacFrame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioCodecInfo.setCodecConfig(codecConfigBuffer);
							if (awaitingAudioConfig)
								awaitingAudioConfig = false;
						}
					}
					
					// 2: MP3
					if (audioCodec == 2)
					{	
						// MP3 settings are read only while no audio codec info exists yet. The 4
						// header bytes after the 1-byte FLV audio header are synced and decoded.
						if (audioCodecInfo == null)
						{
							if (amfPacket.getSize() >= 5)
							{
								byte[] mp3 = new byte[4];
	
								MP3HeaderData header = new MP3HeaderData();

								System.arraycopy(amfPacket.getData(), 1, mp3, 0, 4); 	
								int r = MP3BufferedDecoder.syncHeader((byte)0,mp3,header);
	
								if (r != 0)
								{
									MP3BufferedDecoder.decodeHeader(r,0,header);
									
									int channels = 2;
									
									// MPEG audio mode 3 is single channel. Every other mode counts
									// as 2 channels.
									switch (header.h_mode)
									{
										case 0:
											channels = 2;
											break;
										case 1:
											channels = 2;
											break;
										case 2:
											channels = 2;
											break;
										case 3:
											channels = 1;
											break;
									}
									
									audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(2);
									audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
									audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
									audioCodecInfo.setAudioChannels(channels);
									audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
									
									if (awaitingAudioConfig)
									{
										String audioCodecStr = audioCodecInfo.toCodecsStr();
										
										// The warning is logged at most once, while
										// awaitingAudioConfig is still set, and only for object
										// types other than 34.
										if (audioCodecInfo.getAudioObjectType() != 34)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.replace(66 - 42, "")+streamKey(stream)+JSON.insert("", 35 * 25)+audioCodecStr+JSON.insert("", 31 * 29));
										
										awaitingAudioConfig = false;
									}
								}
							}
						}
					}
				}
				else if (type != 18)
					sendPacket = false;
					
				if (sendPacket)
				{
					if (type == 9)
					{
						// Equal timecodes are accepted. Only a strictly earlier video timecode is
						// counted as a drop, and each in-order packet resets the count.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (videoDropWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.insert("", 58 + 43)+streamKey(stream)+Base64.replace(635 / 105, "")+timecode+""+lastVideoTimecode);
								videoDropWarned = false;
							}
							videoDroppedCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							videoDroppedCount = 0;
							 
							if (sendPacket)
							{
								// The holder carries the current video codec info and metadata
								// packet. These are the values at the moment of arrival, so later
								// codec changes do not alter holders already queued.
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, type, videoCodec, codecConfig, timecode);

								holder.setKey(key);
								holder.setCodecInfo(videoCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								
								handleHolder(stream, holder);
							}
						}
					}
					else if (type == 8)
					{
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (audioDropWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.replace(481 / 73, "")+streamKey(stream)+JSON.insert("", 47 * 25)+timecode+""+lastAudioTimecode);
								audioDropWarned = false;
							}
							audioDroppedCount++;
						}
						else
						{
							long pktPTS = timecode;
							lastAudioTimecode = timecode;
							audioDroppedCount = 0;

							// timecode on the 90 kHz clock
							pktPTS = timecode*90;

							// Codec config packets do not move the AAC sample clock.
							if (!codecConfig)
							{
								if (audioCodec == 10 && aacFrame != null)
								{
									// The clock is seeded on the first frame or on a rate change.
									// For example, timecode 2000 ms at 44100 Hz gives 88200
									// samples.
									if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
									{
										audioSampleRate = aacFrame.getSampleRate();
										audioSampleClock = Math.round((timecode*audioSampleRate)/1000.0);
									}
									else
									{
										// Predicts the next clock from the frame size. For
										// example, 88200 + 1024 = 89224 samples, which rounds to
										// 2023 ms. An incoming timecode of 2023 gives a difference
										// of 0, so the clock moves forward and the PTS becomes
										// round(89224*90000/44100) = 182090.
										long newAudioSampleClock = audioSampleClock + aacFrame.getSampleCount();
										long newClock = Math.round((double)newAudioSampleClock*1000.0/(double)audioSampleRate);
										int clockDiff = (int)Math.abs(newClock-timecode);
										
										if (debugAACTimecodes)
											System.out.println(JSON.insert("", 821 / 161)+clockDiff+JSON.insert("", 283 / 46)+newClock+""+timecode+""+audioSampleRate);
																	
										if (clockDiff <= 1) 
										{
											pktPTS = Math.round((double)newAudioSampleClock*90000.0/(double)audioSampleRate);
											audioSampleClock = newAudioSampleClock;
										}
										else
										{
											// When the timecode drifts more than 1 ms from the
											// prediction, the sample clock is seeded again from
											// the packet timecode, in samples.
											pktPTS = Math.round((double)timecode*audioSampleRate/1000.0);
											audioSampleClock = pktPTS;
											
											if (debugAACTimecodes)
												System.out.println(JSON.insert("", 13 * 17)+audioSampleClock);
										}
									}
								}
							}
							
							if (sendPacket)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, type, audioCodec, codecConfig, timecode);
							
								holder.setCodecInfo(audioCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								
								handleHolder(stream, holder);
							}
						}
					}
					else if (type == 18)
					{
						// Data packets that go back in time are skipped without being counted as
						// drops.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;

							if (sendPacket)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, type, -1, false, timecode);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(stream, holder);
							}
						}
					}
				}			
			}
		}
		catch (Exception e)
		{
			// Any exception in packet handling is only logged. The drop check below still runs.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.replace(59 + 5, "")+e.toString());
			e.printStackTrace();
		}

		// Triggers on more than 10 audio or video drops in a row, for example 11 video packets
		// each older than lastVideoTimecode. The stream state is then reset.
		if (audioDroppedCount > 10 || videoDroppedCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.insert("", 9 * 21)+streamKey(stream)+JSON.insert("", 4 - -35)+audioDroppedCount+""+videoDroppedCount+Base64.replace(53 + 20, ""));
			audioDroppedCount = 0;
			videoDroppedCount = 0;
			resetStream(stream);
		}
	}
	
	public void handleHolder(IMediaStream stream,SanJosePacketHolder holder)
	{
		try
		{
	        // The live queue size is passed so that handleHolderInternal can force progress when
	        // the queue grows past maxSaveHolderSize.
	        HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());
	        
	        if (result.addToQueue)
	        {
	        	// A holder asked to be queued is appended before any flush, so it is replayed
	        	// together with the older holders.
	        	pendingHolders.add(holder);
	        }
	        
	        if (result.flushQueue)
	        {
	            // The replay works on a copy, and pendingHolders is cleared first, so holders
	            // queued again during the replay collect in saveHolders.
	            List<SanJosePacketHolder> holders = new ArrayList<SanJosePacketHolder>();
	            holders.addAll(pendingHolders);
	            pendingHolders.clear();
	
	            List<SanJosePacketHolder> saveHolders = new ArrayList<SanJosePacketHolder>();
	            int loopCount = 0;
	            // Each flush during the replay puts the saved holders back in front of the
	            // remaining ones. This cap, 10 times the starting count, stops endless requeuing.
	            // Past the cap, the saved holders are discarded.
	            int maxLoopCount = holders.size() * 10;
	            
	            while (holders.size() > 0)
	            {
	            	SanJosePacketHolder savedHolder = holders.remove(0);
	            	// A queue size of 0 is passed, so the maxSaveHolderSize checks never fire
	            	// during a replay.
	            	HandlerHolderResult result2 = handleHolderInternal(savedHolder, true, 0);
	            	
	            	if (result2.addToQueue)
	                {
	                	saveHolders.add(savedHolder);
	                }
	                
	                if (result2.flushQueue)
	                {
	                	// A flush with nothing left to replay ends the loop. The saved holders
	                	// then go back to pendingHolders.
	                	if (holders.size() > 0)
	                	{
	                		holders.addAll(0, saveHolders);
	                		saveHolders.clear();
	                		
	                		loopCount++;
	                		
	                		if (loopCount > maxLoopCount)
	                		{
	                			saveHolders.clear();
	                			
	                			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(Base64.replace(49 + 7, "")+streamKey(stream)+JSON.insert("", 62 - 15));
	                			break;
	                		}
	                	}
	                	else
	                	{
	                		break;
	                	}
	                }
	            }
	            
	            pendingHolders.addAll(saveHolders);
	        }
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.replace(35 * 43, "")+e.toString());
	    	e.printStackTrace();
	    }
	}	
	
	/**
	 * Either writes the holder into the open chunk or asks the caller to queue it (addToQueue). It
	 * also signals that the queue must be replayed (flushQueue) after initialization or a chunk
	 * break. The forcePending argument is not read here.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean forcePending, int currentSize)
	{
        HandlerHolderResult result = new HandlerHolderResult();
        
        long holderTimecode = holder.getTimecode();
        // The end timecode feeds the chunk duration and audio duration checks.
        long holderTCEnd = holderTimecode + holder.getDuration();
        int type = holder.getType();
        int codec = holder.getCodec();
		
        long ptsOffset = 0;
        long packetPTS = holder.getTimecode();
        if (type == 9 && holder.getPacket() != null)
        {
        	// For video, the FLV composition offset is added when chunkBreakOnPTS is set, so
        	// breaks follow presentation time rather than decode time.
        	ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
        }

        if (chunkBreakOnPTS)
        	packetPTS += ptsOffset;
		  
        // make sure that all the codecs have been initialized
        if (!initialized)
        {
            // Every holder before initialization is queued and returned unwritten, including the
            // one that completes initialization. The flush then replays them all as initialized.
            boolean skipPacket = false;
            
            if (firstTimecode == -1)
            	firstTimecode = holderTimecode;
            
            if (videoCodecId != -1 && audioCodecId != -1)
            {
                initialized = true;
                result.addToQueue = true;
                result.flushQueue = true;
                skipPacket = true;
            }
            else
            {
            	// With the default limits and a first timecode of 1000, a holder at 10001 ms
            	// forces initialization. Reaching 501 queued holders also forces it. One or both
            	// codec ids can then still be -1.
            	if (currentSize > maxSaveHolderSize || holderTimecode-firstTimecode > waitForCodecTime)
                {
                    /** FORCE_INITIALIZATION **/
                    initialized = true;
                    result.addToQueue = true;
                    result.flushQueue = true;
                    skipPacket = true;  
                }
            	else
            	{
            		// keep queuing while waiting for the codecs
            		result.addToQueue = true;
            		skipPacket = true;
            	}
            }

            if (skipPacket)
            {
                return result;
            }
        }
        
        // check to see if we need to end the chunk
        if (chunkEndPending)
        {
        	// Closes the chunk at the first holder after the break and clears all per-chunk state.
        	// The holder that triggered the break is usually replayed here and starts the new
        	// chunk.
        	endChunk(holderTimecode);
        	lastAudioEndTimecode = -1;
            breakTimecode = -1;
            chunkStartTimecode = -1;
            chunkStartPts = -1;
            ptsWindowStart = -1;
            ptsWindowEnd = -1;
            chunkBreakPending = false;
            chunkAudioCodecInfo = null;
            chunkAudioCodecInfoSent = false;
            chunkVideoCodecInfo = null;
            chunkVideoCodecInfoSent = false;
            metaDataSent = false;
            audioFrameCount = 0;
            audioDurationSum = 0;
            keyFrameCount = 0;
           
        	chunkEndPending = false;
        }
        
        // remember where the current chunk starts
        if (chunkStartTimecode == -1)
        {
        	// Taken from the first holder after a reset, even when that holder ends up queued.
        	chunkStartTimecode = holderTimecode;
        	chunkStartPts = packetPTS;
        }
 
        boolean breakPacket = false;
        
        // at most one codec is known: video only breaks on key frames,
        // otherwise break on the plain timecode
        if (videoCodecId == -1 || audioCodecId == -1)
        {
        	// With a video codec known, only key frames can break. Otherwise, each holder is
        	// checked against the chunk's duration.
        	boolean forceBreakPacket = false;
        	
        	if (videoCodecId != -1)
        	{
            	boolean isKey = false;
            	boolean isNewVideoCodecInfo = false;
            	
	        	// A key frame breaks on a changed codec info, a forced break, more than
	        	// maxChunkKeyCount key frames, a PTS before the chunk start, or a PTS reaching the
	        	// window end.
	        	if (holder.isKey())
	    	    {
        			isKey = true;
	        		MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
	        		if (videoCodecInfo != null)
	        		{
	        			if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
	        				isNewVideoCodecInfo = true;
	        			
	        			if (chunkVideoCodecInfo == null)
	            			chunkVideoCodecInfo = videoCodecInfo;	        			
	        		}

	        		if (forceChunkBreak)
	        		{
	        			isNewVideoCodecInfo = true;
	        			forceChunkBreak = false;
	        		}
		        	
	        		keyFrameCount++;
	    			if (ptsWindowStart < 0)
	    			{
	    				// For example, a PTS of 23500 with a target of 10000 gives 23500/10000 + 1
	    				// = 3, so the window ends at 30000.
	    				ptsWindowStart = packetPTS;
	    				ptsWindowEnd = packetPTS / chunkDurationTarget + 1;
	    				ptsWindowEnd = ptsWindowEnd * chunkDurationTarget;
	    			}
	    			 	    	    
	    			if (!isNewVideoCodecInfo && keyFrameCount <= maxChunkKeyCount && packetPTS >= chunkStartPts && packetPTS < ptsWindowEnd)
	    				forceBreakPacket = false;
	    			else
	    				forceBreakPacket = true;
	            }
	        	
        		if (forceBreakPacket)
    	        {
    				breakPacket = true;
    				// The breaking key frame is queued, so it opens the next chunk instead of
    				// closing this one.
    				if (isKey)
    				{
    	            	breakTimecode = holderTimecode;
        	            chunkBreakPending = true;
        	            result.addToQueue = true;    					
    				}
    	        }
        	}
        	else
        	{
            	if (forceChunkBreak)
            	{
            		forceBreakPacket = true;
            		forceChunkBreak = false;
            	}
            	
	        	// For example, with a chunk start of 0 and a target of 10000, a holder ending at
	        	// 10000 breaks. It is written first, so it is the last holder of this chunk.
	        	if (currentSize > maxSaveHolderSize || holderTCEnd < chunkStartTimecode || holderTCEnd-chunkStartTimecode >= chunkDurationTarget)
	            {
		        	forceBreakPacket = true;
		        }
        		if (forceBreakPacket)
    	        {
    				breakPacket = true;
    	        }        		
        	}
        }
        else
        {
            boolean isKey = false;
            boolean forceBreakPacket = false;
            
            if (type == 9)
            {
            	// Each video holder restarts the audio frame count, so the audio-only duration
            	// break below only fires after 100 audio frames in a row.
            	audioFrameCount = 0;

            	// While a break is pending, every video holder is queued so that it lands in the
            	// next chunk.
            	if (chunkBreakPending)
            	{
            		result.addToQueue = true;
            		isKey = holder.isKey();
            	}
            	else if (holder.isKey())
        	    {
	            	isKey = true;
	            	boolean isNewVideoCodecInfo = false;
            		MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
            		if (videoCodecInfo != null)
            		{
            			if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
            				isNewVideoCodecInfo = true;
            			
            			if (chunkVideoCodecInfo == null)
	            			chunkVideoCodecInfo = videoCodecInfo;	        			
            		}

	        		if (forceChunkBreak)
	        		{
	        			isNewVideoCodecInfo = true;
	        			forceChunkBreak = false;
	        		}
            		
                	keyFrameCount++;
	    			if (ptsWindowStart < 0)
	    			{
	    				ptsWindowStart = packetPTS;
	    				ptsWindowEnd = packetPTS / chunkDurationTarget + 1;
	    				ptsWindowEnd = ptsWindowEnd * chunkDurationTarget;
	    			}

                	// Same break rules as the single-codec path. A key frame that sets the pending
                	// break also sets isKey, so the check below breaks in the same call.
                	if (isNewVideoCodecInfo || keyFrameCount > maxChunkKeyCount || packetPTS < chunkStartPts || packetPTS >= ptsWindowEnd)
    	            {
    	            	breakTimecode = holderTimecode;
    	            	chunkBreakPending = true;
    	            	result.addToQueue = true;
    	            }

            	}
            }
            else if (type == 8)
            {
            	audioFrameCount++;

            	long audioDuration = 0;
            	
            	// The duration is the gap between this audio's end and the previous audio's end.
            	// It is 0 for the first audio of a chunk and becomes 47 when the gap is negative.
            	if (lastAudioEndTimecode >= 0)
            	{
            		audioDuration = holderTCEnd-lastAudioEndTimecode;
            	}
            	
            	if (audioDuration < 0)
	                audioDuration = 47;
            	
            	audioDurationSum += audioDuration;

            	// The first audio holder of the chunk fixes the chunk's audio codec info.
            	if (chunkAudioCodecInfo == null)
            	{
            		chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
            	}
            	
            	lastAudioEndTimecode = holderTCEnd;
            }
            
            // Because && binds tighter than ||, a break happens either when at least 100 audio
            // frames add up to chunkDurationTarget, or when a break is pending and the queue is
            // too large, this is a key frame, or audio has reached breakTimecode. An audio holder
            // that breaks is queued for the next chunk.
            if (audioFrameCount >= 100L && audioDurationSum >= chunkDurationTarget || chunkBreakPending && (currentSize > maxSaveHolderSize || isKey || lastAudioEndTimecode >= breakTimecode))
            {
            	forceBreakPacket = true;
            	
            	if (type == 8)
            		result.addToQueue = true;
            }
        	

            if (forceBreakPacket)
            {
                breakPacket = true;
            }            
        }

        if (!result.addToQueue)
        {
            // The writer's chunk is opened only when the first holder is actually written, using
            // the recorded chunk start timecode.
            if (!chunkStarted)
            {
            	startChunk(chunkStartTimecode);
            	chunkStarted = true;
            }
            
            if (!metaDataSent)
            {
            	// The metadata is sent at most once per chunk, rewrapped as a data holder with the
            	// current holder's timecode.
            	AMFPacket metaDataPacket = holder.getMetaDataPacket();
            	if (metaDataPacket != null)
            	{
                	SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(metaDataPacket, 18, -1, false, holder.getTimecode());
                	chunkWriter.setMetaData(metaDataHolder);
                	metaDataSent = true;
            	}
            }
            
            if (holder.getType() == 8 && chunkAudioCodecInfo == null)
        	{
            	chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
        	}

            // Audio and video codec info are each passed to the writer once per chunk, after it
            // starts.
            if (chunkAudioCodecInfo != null && !chunkAudioCodecInfoSent)
            {
        		chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
        		chunkAudioCodecInfoSent = true;
            }

            if (chunkVideoCodecInfo != null && !chunkVideoCodecInfoSent)
            {
        		chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
        		chunkVideoCodecInfoSent = true;
            }

        	boolean addHolder = true;
            // Holders of types the writer does not packetize are left out of the chunk, but they
            // still take part in the break decisions above.
            switch (holder.getType())
        	{
        		case 8:
        			if (!chunkWriter.isPacketizeAudio())
        				addHolder = false;
        			break;
        		case 18:
        			if (!chunkWriter.isPacketizeData())
        				addHolder = false;
        			break;
        		case 9:
        			if (!chunkWriter.isPacketizeVideo())
        				addHolder = false;
        			break;
        	}
        	
        	if (addHolder)
        	{
        		writeHolder(holder);
            }
        }
              
        if (breakPacket)
        {
	        // Only a started chunk is marked to end. The writer's endChunk call waits for the next
	        // holder.
	        if (chunkStarted)
	        {
	            chunkEndPending = true;
	            chunkStarted = false;
	        }
	
	        result.flushQueue = true;
        }
        
        return result;	
    }
	
	/**
	 * Resetting the counts makes writeHolder prepend codec config to the first video and audio
	 * packets of the new chunk.
	 */
	private final void startChunk(long timecode)
	{
		chunkWriter.startChunk(chunkNumber, videoCodecId, audioCodecId, timecode);
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}

	/**
	 * Passes the end timecode to the writer and clears the per-chunk counts.
	 */
	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}
	
	private final void writeHolder(SanJosePacketHolder holder)
    {
    	int type = holder.getType();
    	if (chunkWriter != null)
    	{
    		long packetTimecode  = holder.getTimecode();
    		// first H.264 packet of the chunk: prepend the codec config
    		if (type == 9 && videoPacketsInChunk == 0 && holder.getCodec() == 7)
    		{
    			// Rebuilds an FLV AVC sequence header from the stored AVCC. 0x17 marks a key frame
    			// with codec 7, 0x00 marks a sequence header, and the three composition bytes stay
    			// zero.
    			MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
    			if (videoCodecInfo != null)
    			{
    				byte[] videoCodecConfig = videoCodecInfo.getCodecConfig();
    				if (videoCodecConfig != null)
    				{
    					byte[] buff = new byte[videoCodecConfig.length + 5];
    					buff[0] = 0x17;
    					buff[1] = 0x00;
    					System.arraycopy(videoCodecConfig, 0, buff, 5, videoCodecConfig.length);
    					AMFPacket configPacket = new AMFPacket(9, 0, buff.length);
						configPacket.setAbsTimecode(packetTimecode);
						configPacket.addData(buff, 0, buff.length);
    					SanJosePacketHolder vcfgHolder = new SanJosePacketHolder(configPacket, 9, 7, false, packetTimecode);
    					chunkWriter.addToChunk(vcfgHolder);
    				}
    			}
    		}
    		
    		// first AAC packet of the chunk: prepend the codec config
    		if (type == 8 && audioPacketsInChunk == 0 && holder.getCodec() == 10)
    		{
    			// Rebuilds an FLV AAC sequence header. 0xAF carries sound format 10 in its high
    			// nibble, and 0x00 marks a sequence header.
    			MediaCodecInfoAudio audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
    			if (audioCodecInfo != null)
    			{
    				byte[] audioCodecConfig = audioCodecInfo.getCodecConfig();
    				if (audioCodecConfig != null)
    				{
    					byte[] buff = new byte[audioCodecConfig.length + 2];
    					buff[0] = (byte)0xAF;
    					buff[1] = 0x00;
    					System.arraycopy(audioCodecConfig, 0, buff, 2, audioCodecConfig.length);
						AMFPacket configPacket = new AMFPacket(8, 0, buff.length);
						configPacket.setAbsTimecode(packetTimecode);
						configPacket.addData(buff, 0, buff.length);
						SanJosePacketHolder acfgHolder = new SanJosePacketHolder(configPacket, 8, 10, false, packetTimecode);
    					chunkWriter.addToChunk(acfgHolder);
    				}
    			}
    		}

    		chunkWriter.addToChunk(holder);
    	}
    	
		// The counts go up even when no writer is set.
		if (type == 9)
		{
			videoPacketsInChunk++;
		}
		else if (type == 8)
		{
			audioPacketsInChunk++;
		}
		else
		{
			dataPacketsInChunk++;
		}
    }

    /**
     * Measured on packet timecodes in milliseconds.
     */
    public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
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

	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	/**
	 * addToQueue means the holder was not written and must be kept. flushQueue means the pending
	 * holders must be replayed now.
	 */
	class HandlerHolderResult
	{
		boolean addToQueue = false;
		boolean flushQueue = false;
		
		HandlerHolderResult()
		{
			
		}
	}

	public boolean isDebugAACTimecodes() {
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes) {
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize() {
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize) {
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount() {
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount) {
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	/**
	 * A value above zero routes packets through the sorter for that time.
	 */
	public int getPacketSortTime() {
		return packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime) {
		this.packetSortTime = packetSortTime;
	}

	/**
	 * When true, video key frame checks use decode time plus composition offset.
	 */
	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) {
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
}
