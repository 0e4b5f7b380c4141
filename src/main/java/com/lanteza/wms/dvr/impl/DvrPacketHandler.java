/*
 * Turns a live stream's FLV-style packets (type 8 audio, 9 video, 18 data) into a sequence of
 * recording chunks delivered to an IDvrPacketWriter. handlePacket can reorder packets by a
 * wall-clock delay. handlePacketSorted then filters them, extracts codec configuration, derives 90
 * kHz presentation times, groups audio and wraps everything in DvrPacketHolder objects.
 * handleHolder feeds each holder to handleHolderInternal, which either writes it into the current
 * chunk or keeps it in pendingHolders, and replays that queue whenever codecs get resolved or a
 * chunk boundary is reached. All of this shares instance fields, so setChunkWriter must be called
 * before packets arrive, and startStream or resetStream clear the per-stream timing state.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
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

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> logClass = DvrPacketHandler.class;

	/**
	 * Shared by every instance and has no setter here; when true, stream start/reset and chunk
	 * start/close are logged at info level.
	 */
	private static boolean debugEnabled = false;
	/**
	 * Set by resetStream. The next video key frame seen by handleHolderInternal treats it as a
	 * codec change, which forces a chunk break, and clears it; without a valid video codec the
	 * next holder of any type consumes it.
	 */
	private boolean streamReset = false;
	/**
	 * While true, video packets before the first key frame are dropped; it starts true only when
	 * video is recorded.
	 */
	private boolean awaitingVideoKey = true;
	
	/**
	 * Last accepted absolute timecode per packet type, -1 when none; a smaller timecode marks a
	 * packet as out of order.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	private long lastAudioPacketTimecode = -1;
	private long lastVideoKeyTimecode = -1;
	
	/**
	 * Last decoded AAC configuration; its sample rate and samples per frame drive the sample-based
	 * AAC timestamps.
	 */
	private AACFrame aacCodecConfig = null;
	/**
	 * Running AAC sample position and the rate it was computed at, -1 until the first AAC frame
	 * after a config; a rate change reseeds the count from the packet timecode.
	 */
	private int audioSampleRate = -1;
	private long audioSampleCount = -1;

	/**
	 * Same sample tracking as for AAC, but for MP3 frames, whose rate and frame size come from
	 * each packet's header.
	 */
	private int mp3SampleRate = -1;
	private long mp3SampleCount = -1;
	
	/**
	 * Collects non-config audio holders until audioGroupSize is reached, then goes to handleHolder
	 * as one holder; a new group is made on the next audio packet.
	 */
	private DvrPacketHolder audioGroupHolder = null;
	/**
	 * Codec ids read from the stream's publish properties, -1 until known; they select which
	 * chunk-break rules handleHolderInternal applies.
	 */
	private int publishVideoCodec = -1;
	private int publishAudioCodec = -1;
	/**
	 * True once codecs are known or the wait limit passed; before that every holder is queued
	 * instead of written. clearStreamState leaves it set.
	 */
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first non-data holder seen before resolution; codecWaitTime is measured from
	 * it.
	 */
	private long firstPacketTimecode = -1;
	/**
	 * Passed to the writer with every startChunk; starts at 1 and becomes 2, 3 or 4 at resolution
	 * when the audio codec is 2, 10 or 1 and video cannot be recorded.
	 */
	private int chunkRejectReason = 1;
	/**
	 * Holders returned with keepHolder, waiting to be replayed on the next flush; its size is the
	 * queueSize handleHolderInternal compares with maxSaveHolderSize.
	 */
	private List<DvrPacketHolder> pendingHolders =  new ArrayList<DvrPacketHolder>();
	private int audioGroupSize = 3;
	/**
	 * Milliseconds of stream timecode to wait for publish codec ids before resolving with whatever
	 * is known.
	 */
	private int codecWaitTime = 8000;
	/**
	 * A key frame more than this many milliseconds after the chunk start may break the chunk.
	 */
	private int minChunkDuration = 1500;
	/**
	 * Audio total that, with at least 100 audio holders since the last video holder, ends a chunk;
	 * also the time limit when no valid video codec is known.
	 */
	private int targetChunkDuration = 2000;
	/**
	 * Queue length above which the codec wait ends and pending breaks are forced.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Audio and video packets whose getTimecode value exceeds this are dropped with a warning.
	 */
	private int maxPacketDuration = 5000;
	/**
	 * Key frames per chunk above which the next key frame breaks the chunk.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, chunk durations use presentation time, meaning decode timecode plus the video
	 * composition offset.
	 */
	private boolean chunkBreakOnPts = true;
	// debug output for incoming audio timing data
	private boolean debugAacTimecodes = false;
	private boolean debugMp3Timecodes = false;
	/**
	 * Reused buffer and parsed header for per-packet MP3 timing, allocated on the first MP3
	 * packet.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3Header = null;

	/**
	 * Codec info for the current chunk, sent to the writer once per chunk and cleared when the
	 * chunk closes.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	
	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	
	/**
	 * Start and end timecode of the last audio holder in the current chunk; the end decides when a
	 * pending key-frame break may close the chunk.
	 */
	private long chunkAudioStart = -1;
	private long chunkAudioEnd = -1;
	/**
	 * Set when a key frame triggers a break: audio keeps filling the chunk until it passes
	 * chunkKeyTimecode, while video waits in the queue.
	 */
	private long chunkKeyTimecode = -1;
	private boolean chunkKeyPending = false;
	/**
	 * Decode timecode, presentation timecode and UTC time of the first holder after the last chunk
	 * closed, -1 until set.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long chunkStartUtc = -1;
	/**
	 * Per-chunk counters: key frames seen, summed audio gaps, and audio holders since the last
	 * video holder.
	 */
	private long videoKeyCount = 0;
	private long audioDurationSum = 0;
	private long audioPacketCount = 0;
	/**
	 * True after startChunk reached the writer and until the chunk is marked for closing; it stops
	 * a second startChunk.
	 */
	private boolean chunkStartReported = false;
	/**
	 * Marks a chunk that the next handled holder must end; endChunk is deferred until then.
	 */
	private boolean chunkOpen = false;

	private IDvrPacketWriter chunkWriter = null;	
	private String streamName = "";
	
	// tracking for out-of-order packets
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	/**
	 * Allow one out-of-order warning per type until the next stream reset.
	 */
	private boolean audioOutOfOrderWarned = true;
	private boolean videoOutOfOrderWarned = true;
	
	// initial codec config packets
	private MediaCodecInfoAudio audioCodecConfigInfo = null;
	private MediaCodecInfoVideo videoCodecConfigInfo = null;
	private AMFPacket videoConfigPacket = null;
	
	private boolean metadataSent = false;
	/**
	 * Last data packet recognised as the stream's metadata call; it is preferred over the
	 * provider's start metadata and kept across resets.
	 */
	private AMFPacket metadataPacket = null;
	
	// which packet types may be recorded
	private boolean recordAudio = true;
	private boolean recordVideo = true;
	private boolean recordData = true;
	
	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	
	private boolean debugTossedHolders = false;
	
	/**
	 * Milliseconds of wall-clock delay used to reorder packets; 0 or less passes packets straight
	 * through.
	 */
	private int packetSortDelay = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Sets which packet types are recorded and re-arms the wait for a video key frame, which only
	 * applies when video is recorded.
	 */
	public void initCapabilities(boolean recordAudio, boolean recordVideo, boolean recordData)
	{
		this.recordAudio = recordAudio;
		this.recordVideo = recordVideo;
		this.recordData = recordData;
		this.awaitingVideoKey = canRecordVideo();
	}
	
	/**
	 * Takes the stream's label when a stream is given and clears timing, queue and sorter state;
	 * codec resolution and chunk state are kept.
	 */
	public void startStream(IMediaStream stream)
	{
		if(stream != null)
			streamName = getStreamName(stream);
		clearStreamState();
		if(DvrPacketHandler.debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 871 / 182) + getStreamLabel() + "");
	}
	
	/**
	 * Like startStream, but also sets streamReset so the next eligible holder forces a chunk
	 * break; also called when too many packets arrive out of order.
	 */
	public void resetStream(IMediaStream stream)
	{
		if(stream != null)
			streamName = getStreamName(stream);
		clearStreamState();
		this.streamReset = true;
		if(DvrPacketHandler.debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(Base64.replace(810 / 140, "") + getStreamLabel() + "");
	}
	
	/**
	 * Drops queued holders without writing them and replaces the sorter, so packets it still held
	 * are lost; metadata will be sent again.
	 */
	private final void clearStreamState()
	{
		this.audioOutOfOrderCount = 0;
		this.videoOutOfOrderCount = 0;
		this.audioOutOfOrderWarned = true;
		this.videoOutOfOrderWarned = true;
		this.lastAudioTimecode = -1;
		this.lastVideoTimecode = -1;
		this.lastDataTimecode = -1;
		this.lastAudioPacketTimecode = -1;
		this.lastVideoKeyTimecode = -1;
		awaitingVideoKey = canRecordVideo();
		metadataSent = false;
		pendingHolders.clear();
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Logs one packet's type-specific details; used only while raw packet debugging is on.
	 */
	private final void logPacket(DvrAMFPacket packet)
	{
		boolean keyFrame;
		boolean codecConfig;
		int type;
		int codec;
		String info = String.format(Base64.replace(53 - 56, ""), getStreamLabel());

		type = packet.getType();
		if (type == 9)
		{
			keyFrame = FLVUtils.isVideoKeyFrame(packet);
			codecConfig = FLVUtils.isVideoCodecConfig(packet);
			codec = FLVUtils.getVideoCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(744 / 108, "")
					,info
					,packet.getAbsTimecode()
					,(keyFrame?Base64.replace(-24 - 20, ""):JSON.insert("", 51 * 3))
					,(codecConfig?JSON.insert("", 43 * 11):Base64.replace(416 / 112, "#$%&'"))
					,codec
					,packet));
		}
		else if (type == 8)
		{
			codecConfig = FLVUtils.isAudioCodecConfig(packet);
			codec = FLVUtils.getAudioCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 3 - -24)
					,info
					,packet.getAbsTimecode()
					,(codecConfig?JSON.insert("", 47 + 96):JSON.insert("$%&'(", 378 / 89))
					,codec
					,packet));			
		}
		else if (type == 18)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace(-60 - 17, ""), info, packet.getAbsTimecode(), packet));
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 759 / 119), packet.getAbsTimecode(), info, packet.getAbsTimecode(), packet));
		}
	}
	
	/**
	 * Entry point for each incoming packet. With a sort delay, the packet is stamped with the
	 * current wall time, and every packet whose delay has passed is handled in the order the
	 * sorter returns; otherwise it is handled at once.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		// raw packet logging for debugging
		if(debugRawPackets)
		{
			// A limit of 0 logs every packet.
			if(debugRawPacketLimit == 0 || (debugRawPacketCount < debugRawPacketLimit))
			{
				debugRawPacketCount++;
				logPacket(packet);
			}
		}
		if(packetSortDelay <= 0)
			handlePacketSorted(stream, packet);
		else
		{
			long wallTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, wallTime);
			List<DvrAMFPacket> sortedPackets = packetSorter.getPackets(wallTime, packetSortDelay);
			if(sortedPackets.size() > 0)
			{
				for(DvrAMFPacket sortedPacket:sortedPackets)
				{
					handlePacketSorted(stream, sortedPacket);
				}
			}
		}
	}
	
	/**
	 * Filters and classifies one packet, updates codec config and timing, then wraps accepted
	 * packets in holders for handleHolder. Exceptions are logged and swallowed so one bad packet
	 * does not stop the stream, and the out-of-order check after the try still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		try
		{
			int packetType = packet.getType();
			if (shouldIgnorePacket(packet, packetType))
			{
				return;
			}
			long timecode = packet.getAbsTimecode();
			// Milliseconds to 90 kHz ticks: 1000 ms becomes 90000. Audio may replace this with a
			// sample-based value below.
			long ptsTimecode = timecode * 90L;
			int packetSize = packet.getSize();
			// Empty packets skip all processing but still reach the out-of-order check.
			if (packetSize > 0)
			{			
				boolean keyFrame = false;
				boolean isCodecConfig = false;
				int videoCodec = -1;
				int audioCodec = -1;
				boolean packetAccepted = true;
				
				// Data packets are inspected for the metadata call; a parse error is logged and
				// the packet still goes on.
				if(packetType == 18)
				{
					try
					{
						byte[] data = packet.getData();
						if(data != null && data.length > 0)
						{
							int offset = 0;
							// A leading zero byte is skipped before AMF decoding.
							if(data[0] == 0)
								offset++;
							
							AMFDataList list = new AMFDataList(data, offset, data.length - offset);
							
							// AMF type 2 is a string. If the first string equals a fixed marker it
							// is removed, and the next string is compared case-insensitively with
							// a fixed name; a match stores this packet as the metadata to send.
							if(list.size() > 1 && list.get(0).getType() == 2)
							{
								String eventType = list.getString(0);
								if(eventType.equals(JSON.insert("", 41 * 49)))
									list.remove(0);
								
								if(list.size() > 1 && list.get(0).getType() == 2)
								{
									String methodName = list.getString(0);
									if(methodName.equalsIgnoreCase(JSON.insert("", 4 - 17)))
										metadataPacket = packet;
								}
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 49 * 57) + getStreamLabel() + JSON.insert("", 1053 / 187) + e.toString());
					}
				}
				
				// Publish codec ids are polled on every packet until resolution; each is taken
				// once, and only for types being recorded.
				if(!codecsResolved)
				{
					// codec ids come from the stream's publish properties
					if(publishVideoCodec == -1 && canRecordVideo())
					{
						int psvc = stream.getPublishVideoCodecId();
						if(psvc != -1)
						{
							publishVideoCodec = psvc;
							WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 11 + 78) + getStreamLabel() + JSON.insert("", 57 - 31) + FLVUtils.videoCodecToString(psvc) + Base64.replace(-52 - -10, "") + isValidVideoCodec(psvc));
						}
					}
					if(publishAudioCodec == -1 && canRecordAudio())
					{
						int psac = stream.getPublishAudioCodecId();
						if(psac != -1)
						{					
							publishAudioCodec = psac;
							WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 1057 / 170) + getStreamLabel() + Base64.replace(31 * 21, "") + FLVUtils.audioCodecToString(psac) + JSON.insert("", 972 / 155) + isValidAudioCodec(psac));
						}
					}
					
				}
				
				if(packetType == 9)
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					keyFrame = FLVUtils.isVideoKeyFrame(packet);
					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
					// For H.264 config packets the AVC configuration starts at byte 5 of the FLV
					// video body; its decoded fields and raw bytes become the codec info attached
					// to later video holders.
					if(isCodecConfig && videoCodec == 7)
					{
						H264CodecConfigInfo h264ConfigInfo = packetSize > 5 ? H264Utils.decodeAVCC(packet.getData(), 5):null;
						if(h264ConfigInfo != null)
						{
							byte[] codecConfigBytes = new byte[packet.getSize() - 5];
							System.arraycopy(packet.getData(), 5, codecConfigBytes, 0, codecConfigBytes.length);

							videoCodecConfigInfo = new MediaCodecInfoVideo();
							this.videoCodecConfigInfo.setCodecId(7);
							this.videoCodecConfigInfo.setVideoLevel(h264ConfigInfo.levelIDC);
							this.videoCodecConfigInfo.setVideoProfile(h264ConfigInfo.profileIDC);
							this.videoCodecConfigInfo.setVideoWidth(h264ConfigInfo.width);
							this.videoCodecConfigInfo.setVideoHeight(h264ConfigInfo.height);
							this.videoCodecConfigInfo.setDisplayWidth(h264ConfigInfo.displayWidth);
							this.videoCodecConfigInfo.setDisplayHeight(h264ConfigInfo.displayHeight);
							this.videoCodecConfigInfo.setFrameRate(h264ConfigInfo.frameRate);
							this.videoCodecConfigInfo.setCodecConfig(codecConfigBytes);
						}
					}
					
					// Before the first key frame video is dropped, though a config packet among
					// them was already decoded above.
					if(awaitingVideoKey)
					{
						// if we get a video key frame, start on this packet
						if(keyFrame)
							awaitingVideoKey = false;
						else
						{
							// save packet in case it is a codec config packet
							// wait for first video key frame
							packetAccepted = false;
							if(isCodecConfig)
								videoConfigPacket = packet;
						}
					}					
				}
				else if(packetType == 8)
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
					if(isCodecConfig)
					{
						// AAC config starts at byte 2, after the audio tag byte and the AAC packet
						// type byte.
						if(audioCodec == 10)
						{
							aacCodecConfig = packetSize >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2):null;
							if(aacCodecConfig != null)
							{
								byte[] codecConfigBytes = new byte[packet.getSize() - 2];
								System.arraycopy(packet.getData(), 2, codecConfigBytes, 0, codecConfigBytes.length);

								this.audioCodecConfigInfo = new MediaCodecInfoAudio();
								this.audioCodecConfigInfo.setCodecId(10);
								this.audioCodecConfigInfo.setAudioObjectType(aacCodecConfig.getProfileObjectType());
								this.audioCodecConfigInfo.setAudioSamplesPerFrame(aacCodecConfig.getSampleCount());
								this.audioCodecConfigInfo.setAudioChannels(aacCodecConfig.getChannels());
								this.audioCodecConfigInfo.setAudioSampleFrequency(aacCodecConfig.getSampleRate());
								this.audioCodecConfigInfo.setCodecConfig(codecConfigBytes);
							}
						}
					}
					else if(audioCodec == 2 && audioCodecConfigInfo == null)
					{
						if(packetSize >= 5)
						{
							byte[] mp3Header = new byte[4];
							MP3HeaderData h = new MP3HeaderData();
							System.arraycopy(packet.getData(), 1, mp3Header, 0, 4);
							byte firstByte = 0;
							int syncResult = MP3BufferedDecoder.syncHeader(firstByte, mp3Header, h);
							if(syncResult != 0)
							{
								MP3BufferedDecoder.decodeHeader(syncResult, 0, h);
								
								int channels = 2;
								switch (h.h_mode) {
								case 0 :
									channels = 2;
									break;
								case 1 :
									channels = 2;
									break;
								case 2 :
									channels = 2;
									break;
								case 3 :
									channels = 1;
									break;
								}
								
								this.audioCodecConfigInfo = new MediaCodecInfoAudio();
								this.audioCodecConfigInfo.setCodecId(2);
								this.audioCodecConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(h.h_layer));
								this.audioCodecConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(h));
								this.audioCodecConfigInfo.setAudioChannels(channels);
								this.audioCodecConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(h));
								this.audioCodecConfigInfo.setCodecConfig(mp3Header);
							}
						}
						
					}
				}
				else if(packetType != 18)
				{
					packetAccepted = false;
				}
				
				if (packetAccepted)
				{
					
					if(packetType == 9)
					{
						// A timecode before the last accepted video timecode counts as out of
						// order and the packet is dropped; only the first such packet per reset is
						// logged.
						if(lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if(videoOutOfOrderWarned)
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.replace(-39 - 29, "") + getStreamLabel() + Base64.replace(61 * 37, "") + timecode + "" + lastVideoTimecode);
								this.videoOutOfOrderWarned = false;
							}
							videoOutOfOrderCount++;
						}
						else if(!isCodecConfig && packet.getTimecode() > maxPacketDuration)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("", 90 + 79) + getStreamLabel() + JSON.insert("", 43 * 51) + packet);
						}
						else
						{
							lastVideoTimecode = timecode;
							if(!isCodecConfig)
								lastVideoKeyTimecode = timecode;
							videoOutOfOrderCount = 0;
							if(packetAccepted)
							{
								// The first accepted packet after a start or reset triggers
								// sending metadata to the writer.
								sendInitialMetadata(stream, timecode);
								// Config packets are not queued; their content reaches the writer
								// only as codec info on later holders.
								if(!isCodecConfig)
								{
									// add immediately to queue
									DvrPacketHolder holder = new DvrPacketHolder(packet, 9, videoCodec, isCodecConfig, timecode, ptsTimecode);
									holder.setUtcTimecode(packet.getUtcTime());
									holder.setKey(keyFrame);
									holder.setCodecInfo(videoCodecConfigInfo);
									handleHolder(holder);
								}
							}
						}
					}
					else if(packetType == 8)
					{
						if(lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if(audioOutOfOrderWarned)
							{
								WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("", 69 + 62) + getStreamLabel() + Base64.replace(487 / 116, "") + timecode + Base64.replace(599 / 162, "") + lastAudioTimecode);
								this.audioOutOfOrderWarned = false;
							}
							audioOutOfOrderCount++;
						}
						else if(!isCodecConfig && packet.getTimecode() > maxPacketDuration)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.replace(29 * 3, "") + getStreamLabel() + JSON.insert("", 108 + 126) + packet);
						}
						else
						{

							lastAudioTimecode = timecode;
							if(!isCodecConfig)
								this.lastAudioPacketTimecode = timecode;
							audioOutOfOrderCount = 0;
							
							// calculate AAC and MP3 timecodes if cumulative sample counts and samples per frame exist. Otherwise, just use the original timecode.
							if(packetSize >= 5 && audioCodec == 2)
							{
								if(mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3Header = new MP3HeaderData();
								}
								System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
								byte firstByte = 0;
								int syncResult = MP3BufferedDecoder.syncHeader(firstByte, mp3HeaderBytes, mp3Header);
								if(syncResult != 0)
								{
									MP3BufferedDecoder.decodeHeader(syncResult, 0, mp3Header);
									
									int mp3SamplesPerFrameVal = MP3BufferedDecoder.samples_per_frame(mp3Header);
									int mp3SampleRateVal = MP3BufferedDecoder.frequency(mp3Header);
									if(mp3SampleRate == -1 || mp3SampleRate != mp3SampleRateVal)
									{
										mp3SampleRate = mp3SampleRateVal;
										mp3SampleCount = Math.round(((double)(timecode * mp3SampleRate)) / 1000.0);
									}
									else
									{
										long microsecondFrequency = mp3SampleCount + mp3SamplesPerFrameVal;
										long mp3Timecode = Math.round((microsecondFrequency * 1000.0)/mp3SampleRate);
										int delta = (int)Math.abs(mp3Timecode - timecode);
										
										if(debugMp3Timecodes)
											System.out.println(JSON.insert("", 1255 / 244) + delta + JSON.insert("", 43 * 41) + mp3Timecode + "" + timecode + "" + mp3SampleRate);
										if(delta <= 1)
										{
											ptsTimecode = Math.round( (double) (microsecondFrequency * 90000L) / mp3SampleRate);
											mp3SampleCount = microsecondFrequency;								
										}
										else
										{
											mp3SampleCount = Math.round(((double) (timecode * mp3SampleRate)) / 1000.0);
											if(debugMp3Timecodes)
												System.out.println(Base64.replace(88 + 29, "") + mp3SampleCount);
										}
									}
								}
							}
							else if(!isCodecConfig && audioCodec == 10 && aacCodecConfig != null)
							{
								if(audioSampleRate == -1 || audioSampleRate != aacCodecConfig.getSampleRate())
								{
									this.audioSampleRate = aacCodecConfig.getSampleRate();
									this.audioSampleCount = Math.round(((double)(timecode * audioSampleRate)) / 1000.0);
								}
								else
								{
									// if timecode matches expected time within 1 millisecond, use the sample-based pts
									long microsecondFrequency = this.audioSampleCount + aacCodecConfig.getSampleCount();
									long aacTimecode = Math.round((microsecondFrequency * 1000.0)/this.audioSampleRate);
									int delta = (int)Math.abs(aacTimecode - timecode);
									if(debugAacTimecodes)
										System.out.println(JSON.insert("", 573 / 159) + delta + JSON.insert("", -55 - -8) + aacTimecode + "" + timecode + "" + audioSampleRate);
									if(delta <= 1)
									{
										ptsTimecode = Math.round( (double) (microsecondFrequency * 90000L) / this.audioSampleRate);
										this.audioSampleCount = microsecondFrequency;								
									}
									else
									{
										this.audioSampleCount = Math.round(((double) (timecode * audioSampleRate)) / 1000.0);
										if(debugAacTimecodes)
											System.out.println(Base64.replace(44 - -1, "") + this.audioSampleCount);
									}
								}
							}
							
							
							if(packetAccepted)
							{
								sendInitialMetadata(stream, timecode);
								
								// A new group takes this packet's timecode, PTS, codec info and
								// UTC time as its own.
								if(audioGroupHolder == null)
								{
									audioGroupHolder = new DvrPacketHolder(null, 8, audioCodec, false, timecode, ptsTimecode);
									audioGroupHolder.setCodecInfo(audioCodecConfigInfo);
									audioGroupHolder.setUtcTimecode(packet.getUtcTime());
								}
								DvrPacketHolder holder = new DvrPacketHolder(packet, 8, audioCodec, isCodecConfig, timecode, ptsTimecode);
								holder.setCodecInfo(audioCodecConfigInfo);
								holder.setUtcTimecode(packet.getUtcTime());
								// Only non-config audio joins the group; a config holder is built
								// but not passed on.
								if(!isCodecConfig)
									audioGroupHolder.addHolder(holder);
								// With the default size of 3, every third audio packet releases
								// the group to handleHolder.
								if(audioGroupHolder.getPacketCount() >= audioGroupSize)
								{
									handleHolder(audioGroupHolder);
									audioGroupHolder = null;
								}
							}
						}
					}
					else if(packetType == 18)
					{
						// skip data packets older than the last one
						if(lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;
							sendInitialMetadata(stream, timecode);
							if(packetAccepted && !isCodecConfig)
							{
								// add immediately to queue
								DvrPacketHolder holder = new DvrPacketHolder(packet, 18, -1, isCodecConfig, timecode, ptsTimecode);
								holder.setKey(keyFrame);
								holder.setUtcTimecode(packet.getUtcTime());
								handleHolder(holder);
							}
						}						
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.replace(11 * 47, "") + getStreamLabel() + JSON.insert("", 358 / 52) + e.toString());
			e.printStackTrace();
		}
		// More than 10 out-of-order packets of one type, with no accepted in-order packet between
		// them, reset the stream and discard queued holders.
		if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("", 3 * 17) + getStreamLabel() + JSON.insert("", 86 + 30) + audioOutOfOrderCount + "" + videoOutOfOrderCount + Base64.replace(834 / 126, ""));
			audioOutOfOrderCount = 0;
			videoOutOfOrderCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Drops packet types whose recording is turned off; subclasses may override it.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int packetType) {
		if (packetType == 8 && !canRecordAudio())
		{
			return true;
		}
		else if (packetType == 9 && !canRecordVideo())
		{
			return true;
		}
		else if (packetType == 18 && !canRecordData())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Sends metadata at most once per start or reset. A captured metadata packet wins, otherwise
	 * the stream's provider is asked; metadataSent is set even when neither yields a packet.
	 */
	private final void sendInitialMetadata(IMediaStream stream, long timecode)
	{
		// once a valid handler is called, send onMetaData to chunk writer
		if(!metadataSent)
		{
			List<AMFPacket> metaDataPackets = null;
			AMFPacket packet = null;
			if(metadataPacket != null)
				packet = metadataPacket;
			else
				packet = fetchStartMetadata(stream, timecode);
			
			if(packet != null)
				sendMetadata(timecode, packet);	
			metadataSent = true;
		}
	}
	
	/**
	 * Asks the provider for start-of-stream packets at this timecode and returns only the first;
	 * null if the stream, provider or result is missing.
	 */
	private final AMFPacket fetchStartMetadata(IMediaStream stream, long timecode)
	{
		if(stream == null)
			return null;
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if(metaDataProvider == null)
			return null;
		List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(metaDataPackets, timecode);
		if(metaDataPackets.size() <= 0)
			return null;
		return metaDataPackets.get(0);
	}
	
	/**
	 * Runs a holder through handleHolderInternal and queues it if kept. On a flush, every queued
	 * holder, including the one just added, is replayed with queue size 0. Holders kept again are
	 * collected and, after each further flush, put back in front of the rest so the boundary is
	 * retried. Passes are capped at ten times the starting queue length; past that the remaining
	 * holders are discarded.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, pendingHolders.size());
			if(result.keepHolder)
				this.pendingHolders.add(holder);
			if(result.flushChunk)
			{
				// re-process all holders still in the queue
				List<DvrPacketHolder> tempHolders = new ArrayList<DvrPacketHolder>();
				tempHolders.addAll(pendingHolders);
				pendingHolders.clear();
				List<DvrPacketHolder> repeatingHolders = new ArrayList<DvrPacketHolder>();
				DvrPacketHolder tempHolder = null;
				HandlerHolderResult lastResult = null;
				// limit the number of passes over the queue
				int loopCount = 0;
				int loopMax = tempHolders.size() * 10;
				while(tempHolders.size() > 0)
				{
					tempHolder = tempHolders.remove(0);
					lastResult = handleHolderInternal(tempHolder, 0);
					if(lastResult.keepHolder)
						repeatingHolders.add(tempHolder);
					if(lastResult.flushChunk)
					{
						// A flush on the last holder ends the replay; holders kept so far stay
						// queued.
						if(tempHolders.size() <= 0)
							break;
						else
						{
							// Kept holders are retried first, so a key frame that triggered a
							// break opens the next chunk before later holders.
							tempHolders.addAll(0, repeatingHolders);
							repeatingHolders.clear();
							loopCount++;
							// give up after too many passes
							if(loopCount <= loopMax)
								continue;
							else
							{
								repeatingHolders.clear();
								WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("", 49 - -42) + getStreamLabel() + Base64.replace(53 * 63, ""));
								if(debugTossedHolders)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
									logger.warn(Base64.replace(489 / 146, "") + getStreamLabel() + Base64.replace(1056 / 177, ""));
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", tempHolder);
									logger.warn(Base64.replace(100 - 65, ""));
									for(DvrPacketHolder ph:pendingHolders)
										DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", ph);
								}
								break;
							}
						}
					}
				}
				pendingHolders.addAll(repeatingHolders);
				return;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.replace(-15 - -35, "") + getStreamLabel() + JSON.insert("", 15 - -33) + e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isValidVideoCodec(int videoCodec)
	{
		return videoCodec == 7;
	}
	
	public boolean isValidAudioCodec(int audioCodec)
	{
		return audioCodec == 10 || audioCodec == 2;
	}
	
	/**
	 * Decides the fate of one holder: keepHolder means it must wait in the queue, flushChunk means
	 * the queue must be replayed. With neither set, the holder was written to the current chunk or
	 * dropped.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder packetHolder, int queueSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		long timecode = packetHolder.getPacketTimecode();
		long utcTimecode = packetHolder.getUtcTimecode();

		// Break checks may use presentation time, while timecode itself stays the decode time.
		long chunkCheckTimecode =  packetHolder.getPacketTimecode();
		
		int codecType = packetHolder.getType();
		int codec = packetHolder.getCodec();
		
		long timecodeOffset = 0;
		if(codecType == 9 && packetHolder.getPacket() != null)
			timecodeOffset = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());
		
		if(chunkBreakOnPts)
			chunkCheckTimecode += timecodeOffset;
		
		// End of this holder's span, used for audio duration accounting.
		long packetEndTimecode = timecode + packetHolder.getDuration();
		
		boolean checkCodecs = false;
		// Until codecs are resolved nothing is written: data holders are simply queued, and other
		// holders are queued while the wait goes on.
		if (!codecsResolved)
		{
			// always pass onMetaData through
			if (codecType == 18)
			{
				result.keepHolder = true;
				return result;
			}
			else
			{
				checkCodecs = true;
				if (firstPacketTimecode == -1)
				{
					firstPacketTimecode = timecode;
				}
			}
		}
		if(checkCodecs && (!codecsResolved))
		{
			// Resolve codecs as early as possible, but with a timeout.
			// If the timeout is reached, start with what we have.
			if ((canRecordAudio() && canRecordVideo() && publishVideoCodec != -1 && publishAudioCodec != -1)
					|| (canRecordAudio() && !canRecordVideo() && publishAudioCodec != -1)
					|| (!canRecordAudio() && canRecordVideo() && publishVideoCodec != -1))
			{
				codecsResolved = true;
				result.keepHolder = true;
				result.flushChunk = true;
			}
			else
			{
				if(queueSize > maxSaveHolderSize || (timecode - firstPacketTimecode > codecWaitTime))
				{
					codecsResolved = true;
					result.keepHolder = true;
					result.flushChunk = true;
				}
				else
				{
					result.keepHolder = true;
				}
			}
			// After resolution, an audio codec of 2, 10 or 1 with no publish video, or with a
			// writer that cannot record video, sets the reason passed to startChunk; reason 2 also
			// makes later video holders be dropped.
			if(codecsResolved)
			{
				// audio without recordable video sets the reject reason
				if(publishAudioCodec == 2)
				{
					if(publishVideoCodec == -1 || !chunkWriter.canRecordVideo())
					{
						chunkRejectReason = 2;
						return result;
					}
				}
				else if(publishAudioCodec == 10)
				{
					if(publishVideoCodec == -1 || !chunkWriter.canRecordVideo())
					{
						chunkRejectReason = 3;
						return result;
					}
				}
				else if(publishAudioCodec == 1)
				{
					if(publishVideoCodec == -1 || !chunkWriter.canRecordVideo())
					{
						chunkRejectReason = 4;
						return result;
					}
				}
				
			}
			return result;
		}
		
		// Holders whose codec is not 7 for video or 10 or 2 for audio are dropped.
		if (codecType == 8)
		{
			if (!isValidAudioCodec(codec))
			{
				return result;
			}
		}
		else if(codecType == 9)
		{
			if (!isValidVideoCodec(codec))
			{
				return result;
			}
			else if(chunkRejectReason == 2)
			{
				logger.warn(String.format(Base64.replace(1405 / 250, ""), Base64.replace(41 * 11, ""), getStreamLabel()));
				return result;
			}
		}

		// A chunk marked for closing by the last flush is ended before this holder is placed. The
		// writer gets this holder's timecode and the last audio end, and all per-chunk state
		// resets.
		if (chunkOpen)
		{
			if (DvrPacketHandler.debugEnabled)
				logger.info(String.format(JSON.insert("", 727 / 220), JSON.insert("", 20 + 97), getStreamLabel(), timecode, chunkAudioStart));

			endChunk(timecode, chunkAudioEnd);

			chunkAudioStart = -1;
			chunkAudioEnd = -1;
			chunkKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkStartUtc = -1;
			chunkKeyPending = false;

			audioCodecInfo = null;
			audioCodecInfoSent = false;
			videoCodecInfo = null;
			videoCodecInfoSent = false;

			videoKeyCount = 0;
			audioDurationSum = 0;
			audioPacketCount = 0;
			
			this.chunkOpen = false;
		}
		
		// The first holder after a close fixes the chunk start, even if that holder is then kept.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = timecode;
			chunkStartPts = chunkCheckTimecode;
		}
		
		if(chunkStartUtc == -1)
			chunkStartUtc = utcTimecode;
		
		boolean writeChunk = false;
		long audioDuration;
		
		// check if we have codecs and break chunk if criteria for time, size, or max keys is met
		if (isValidVideoCodec(publishVideoCodec) && isValidAudioCodec(publishAudioCodec))
		{
			boolean isKey = false;
			if(codecType == 9)
			{
				// Any video holder restarts the count of consecutive audio holders.
				audioPacketCount = 0;
				// While a break is pending, video waits; another key frame closes the chunk at
				// once.
				if(chunkKeyPending)
				{
					// don't write this frame
					result.keepHolder = true;
					isKey = packetHolder.isKey();
				}
				else
				{
					if(packetHolder.isKey())
					{
						boolean videoCodecChanged = false;
						MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
						if(codecInfo != null)
						{
							if(videoCodecInfo != null && !videoCodecInfo.equals(codecInfo))
							{
								videoCodecChanged = true;
							}
							if(videoCodecInfo == null)
								videoCodecInfo = codecInfo;
						}
						if(this.streamReset)
						{
							videoCodecChanged = true;
							this.streamReset = false;
						}
						
						videoKeyCount++;
						// The first key frame of a chunk never breaks it. With chunkBreakOnPts and
						// the 1500 minimum, a chunk starting at 0 breaks at a key frame decoded at
						// 1480 with offset 40 (1520); without chunkBreakOnPts it would not.
						if(videoKeyCount > 1 && (videoCodecChanged || videoKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || (chunkCheckTimecode - chunkStartTimecode > minChunkDuration)))
						{
							chunkKeyTimecode = timecode;
							chunkKeyPending = true;
							// break on codec change or to enforce minimum chunk duration
							result.keepHolder = true;
						}
					}
				}
			}
			else if(codecType == 8)
			{
				audioDuration = 0;
				
				audioPacketCount++;
				if(chunkAudioEnd >= 0)
					audioDuration = packetEndTimecode - chunkAudioEnd;
				
				// A negative gap, as when audio goes backward, is counted as 47 ms.
				if(audioDuration < 0)
					audioDuration = 47;
				
				// this is now the actual end timecode of the audio packet
				
				audioDurationSum += audioDuration;
				if(audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
				chunkAudioEnd = packetEndTimecode;
				chunkAudioStart = timecode;
			}
			
			// Closes the chunk when 100 consecutive audio holders sum to at least
			// targetChunkDuration, or when a pending key break is met by audio passing the key
			// timecode, a queue over maxSaveHolderSize, or another key frame. The audio holder
			// that crosses is kept for the next chunk.
			if((audioPacketCount >= 100 && audioDurationSum >= targetChunkDuration) || 
					(chunkKeyPending && (chunkAudioEnd > chunkKeyTimecode || queueSize > this.maxSaveHolderSize || isKey)))
			{
				// break on target audio length when key frames are not forcing shorter chunks
				writeChunk = true;
				if(codecType == 8)
					result.keepHolder = true;
			}
				
		}
		else if (isValidVideoCodec(publishVideoCodec))
		{
			// video only

			if(packetHolder.isKey())
			{
				
				boolean videoCodecChanged = false;
				MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
				if(codecInfo != null)
				{
					if(videoCodecInfo != null && !videoCodecInfo.equals(codecInfo))
						videoCodecChanged = true;
					if(videoCodecInfo == null)
						videoCodecInfo = codecInfo;
				}
				if(this.streamReset)
				{
					videoCodecChanged = true;
					this.streamReset = false;
				}
				
				videoKeyCount++;
				if(videoCodecChanged || queueSize > this.maxSaveHolderSize || videoKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || exceedsChunkDuration(chunkCheckTimecode))
				{
					chunkKeyTimecode = timecode;
					chunkKeyPending = true;
					writeChunk = true;
					result.keepHolder = true;
				}
			}
		}
		else
		{
			// Without a valid video codec, any holder breaks the chunk after a reset, a queue over
			// the limit, a backward timecode or more than targetChunkDuration since the chunk
			// start.
			boolean varCodecChanged = false;
			if(this.streamReset)
			{
				varCodecChanged = true;
				this.streamReset = false;
			}
			if(varCodecChanged || queueSize > this.maxSaveHolderSize || timecode < chunkStartTimecode || exceedsTargetDuration(timecode))
			{
				writeChunk = true;
				result.keepHolder = true;
			}				
		}
		
		// The chunk is started lazily on its first written holder using the stored start times,
		// codec infos go once per chunk, and the writer's capabilities decide whether the holder
		// is added.
		if(!result.keepHolder)
		{
			if(!chunkStartReported)
			{
				if (DvrPacketHandler.debugEnabled)
					logger.info(JSON.insert("", -1 + 21) + getStreamLabel() + Base64.replace(-37 - 63, "") + chunkStartTimecode + Base64.replace(5 * 49, "") + chunkStartUtc);

				startChunk(chunkStartTimecode, chunkStartUtc);
				// don't start chunk two times in a row without closing it
				chunkStartReported = true;
			}
			
			if(packetHolder.getType() == 8 && audioCodecInfo == null)
			{
				audioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
			}
			if(audioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(audioCodecInfo);
				audioCodecInfoSent = true;
			}
			if(videoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(videoCodecInfo);
				videoCodecInfoSent = true;
			}
			
			boolean sendHolder = true;
			switch(packetHolder.getType())
			{
				case 8:
					if(!chunkWriter.canRecordAudio())
						sendHolder = false;
					break;
				case 9:
					if(!chunkWriter.canRecordVideo())
						sendHolder = false;
					break;
				case 18:
					if(!chunkWriter.canRecordData())
						sendHolder = false;
					break;
			}
			if(sendHolder)
				addToChunk(packetHolder);
		}
		
		// chunkOpen is set only if a chunk was started, so an empty chunk is never ended; the
		// flush makes handleHolder replay the queue into the next chunk.
		if(writeChunk)
		{
			if(chunkStartReported)
			{
				this.chunkOpen = true;
				chunkStartReported = false;
			}
			result.flushChunk = true;
		}
		
		return result;
	}
	
	/**
	 * Used by the video-only path with minChunkDuration.
	 */
	private final boolean exceedsChunkDuration(long timecode)
	{
		return timecode - chunkStartTimecode > minChunkDuration;
	}
	
	/**
	 * Used with targetChunkDuration when no valid video codec is known.
	 */
	private final boolean exceedsTargetDuration(long timecode)
	{
		return timecode - chunkStartTimecode > targetChunkDuration;
	}
	
	private final void sendMetadata(long timecode, AMFPacket metaDataPacket)
	{
		if(metaDataPacket != null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(timecode, metaDataPacket);
		}
	}
	
	private final void startChunk(long timecode, long utcTimecode)
	{
		chunkWriter.startChunk(chunkRejectReason, publishVideoCodec, publishAudioCodec, timecode, utcTimecode);
	}
	
	private final void endChunk(long ptsTimecode, long timecode)
	{
		chunkWriter.endChunk(ptsTimecode, timecode);
	}
	
	private final void addToChunk(DvrPacketHolder packetHolder)
	{
		chunkWriter.addToChunk(packetHolder);
	}

	public int getAudioGroupCount() {
		return audioGroupSize;
	}

	/**
	 * With a size of 1, each audio packet goes to handleHolder as its own group.
	 */
	public void setAudioGroupCount(int audioGroupSize) {
		this.audioGroupSize = audioGroupSize;
	}

	public int getWaitForCodecTime() {
		return codecWaitTime;
	}

	public void setWaitForCodecTime(int codecWaitTime) {
		this.codecWaitTime = codecWaitTime;
	}

	public int getChunkDurationMinimum() {
		return minChunkDuration;
	}

	public void setPacketDurationMaximum(int maxPacketDuration) {
		this.maxPacketDuration = maxPacketDuration;
	}

	public int getPacketDurationMaximum() {
		return maxPacketDuration;
	}

	public void setChunkDurationMinimum(int minChunkDuration) {
		this.minChunkDuration = minChunkDuration;
	}

	public int getChunkTargetDuration() {
		return targetChunkDuration;
	}

	public void setChunkTargetDuration(int targetChunkDuration) {
		this.targetChunkDuration = targetChunkDuration;
	}

	public void setChunkWriter(IDvrPacketWriter chunkWriter) {
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes() {
		return debugAacTimecodes;
	}

	public void setDebugAACTimecodes(boolean debug) {
		this.debugAacTimecodes = debug;
	}
	
	public boolean isDebugRawPackets()
	{
		return this.debugRawPackets;
	}
	
	/**
	 * A logCount of 0 removes the limit; the count already logged is not reset.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int logCount)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = logCount;
	}

	public boolean isDebugTossedHolders() {
		return this.debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean logDebugTossedHolders)
	{
		this.debugTossedHolders = logDebugTossedHolders;
	}
	
	public int getMaxSaveHolderSize() {
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize) {
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes() {
		return debugMp3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMp3Timecodes) {
		this.debugMp3Timecodes = debugMp3Timecodes;
	}

	public int getMaxChunkKeyCount() {
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount) {
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio() {
		return recordAudio;
	}

	public boolean canRecordVideo() {
		return recordVideo;
	}

	public boolean canRecordData() {
		return recordData;
	}
	
	public int getPacketSortTime() {
		return packetSortDelay;
	}

	/**
	 * Takes effect on the next packet; 0 or less bypasses the sorter.
	 */
	public void setPacketSortTime(int sortTime) {
		this.packetSortDelay = sortTime;
	}

	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPts;
	}

	public void setChunkBreakOnPTS(boolean val) {
		this.chunkBreakOnPts = val;
	}
	
	/**
	 * Joins the application, instance and stream names; any failure along the chain leaves an
	 * empty name.
	 */
	private final String getStreamName(IMediaStream stream)
	{
		String name = "";
		try
		{
			name = stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		}
		catch(Exception e){}
		return name;
	}

	private final String getStreamLabel()
	{
		return streamName != null ? streamName:"";
	}
	
	/**
	 * Outcome of handleHolderInternal: keepHolder keeps the holder queued for a later pass, and
	 * flushChunk tells handleHolder to replay the queue.
	 */
	class HandlerHolderResult
	{
		boolean keepHolder = false;
		boolean flushChunk = false;
		
		@Override
		public String toString()
		{
			return JSON.insert("", 1460 / 240) + keepHolder + JSON.insert("", 884 / 130) + flushChunk;
		}
	}

}
