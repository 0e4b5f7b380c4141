/*
 * Turns live FLV-style packets into chunks handed to an ILiveStreamPacketizerChunkWriter.
 * handlePacket optionally reorders packets through a sorter, reads codec settings from config
 * packets or the first MP3/AC3 frames, drops late and unusable packets, and refines audio
 * timestamps into 90 kHz units. It wraps what is kept in LiveStreamPacketizerPacketHolder objects
 * for handleHolder. handleHolderInternal decides for each holder whether it goes into the open
 * chunk or waits in savedHolders for the next one, and when the chunk must end. The chunk writer
 * must be set before the first packet, because every codec validity check and every chunk call
 * goes through it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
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
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

	public static final int STREAMMODE_AUDIOVIDEO = 1;
	public static final int STREAMMODE_AUDIO = 2;

	/** Target duration of chunks in milliseconds */
	protected int chunkDurationTarget = 10000;

	/** Tolerance for chunk duraction checks in milliseconds */
	protected int chunkDurationTolerance = 500;

	/** Use to set the maximum holder size before splitting the segments */
	protected int maxSaveHolderSize = 500;

	/** Use to set the maximum number of keys before splitting the segments */
	protected int maxChunkKeyCount = 50;

	/** Use the PTS timecode offsets when determining chunk size */
	protected boolean chunkBreakOnPTS = true;

	/** Time in milliseconds to wait for both codecs before locking the codec selection */
	protected int waitForCodecTime = 9000;

	protected boolean enableDataEvents = true;

	/**
	 * While true, video packets are discarded until a key frame arrives; doStreamReset sets it
	 * back to true.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * The last accepted timecode per track, -1 meaning none yet; a smaller timecode on the same
	 * track is rejected as going backwards.
	 */
	protected long lastAudioTimecode = -1L;
	protected long lastVideoTimecode = -1L;
	protected long lastDataTimecode = -1L;
	/**
	 * Decoded from the latest AAC config packet. Its sample rate and sample count drive AAC
	 * timestamp smoothing, and it stays null until a config decodes.
	 */
	protected AACFrame aacFrame = null;
	/**
	 * For AAC and MP3, the last sample rate seen and a running position counted in samples rather
	 * than milliseconds.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected int lastMP3SampleRate = -1;
	protected long lastMP3Timecode = -1;
	/**
	 * The group holder being filled when audioGroupCount is above 1; null between groups.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;
	/**
	 * FLV codec ids reported by the publisher, -1 until known. They are read only before the codec
	 * lock.
	 */
	protected int videoCodec = -1;
	protected int audioCodec = -1;
	/**
	 * Once locked, holders stop being parked for codec discovery and streamMode is fixed.
	 */
	protected boolean codecIsLocked = false;
	protected long codecLockStartTimecode = -1;
	protected int streamMode = STREAMMODE_AUDIOVIDEO;
	/**
	 * Holders kept back from the open chunk: those parked while waiting for codecs, and those
	 * carried over to start the next chunk.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
	protected int audioGroupCount = 0;
	/**
	 * Reordering window in milliseconds; zero or less bypasses the sorter.
	 */
	protected int packetSortTime = 0;
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	protected byte mp3HeaderBuf[] = null;
	protected MP3HeaderData mp3HeaderData = null;

	/**
	 * Codec info for the current chunk and whether it has been passed to the writer yet; both are
	 * cleared when a chunk ends.
	 */
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;

	protected long chunkLastAudioTimecode = -1;
	/**
	 * Set by the key frame that ends the chunk. Later video waits for the next chunk while audio
	 * drains up to this timecode.
	 */
	protected long chunkHitEndKeyTimecode = -1;
	protected boolean chunkHitEndKey = false;
	protected long chunkStartTimecode = -1;
	protected long chunkStartTimecodePTS = -1;
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	protected long chunkAudioDuration = 0;
	protected long chunkAudioInARowCount = 0;

	protected boolean isChunkOpen = false;
	/**
	 * Ending a chunk is deferred: this flag makes the next holder processed call endChunk with its
	 * own timecode.
	 */
	protected boolean sendEndChunk = false;
	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;

	/**
	 * The latest video config received while still waiting for a key frame, sent just ahead of the
	 * first accepted video frame.
	 */
	protected AMFPacket saveVideoCodecConfig = null;
	/**
	 * Consecutive backwards timecodes per track; more than 10 on either track forces resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;

	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;

	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	protected IMediaStream lastStream = null;
	/**
	 * True only when a reset happens while a chunk is open, so the next qualifying holder forces a
	 * chunk break.
	 */
	protected boolean didStreamReset = false;

	protected boolean lastAdjAudioTimecodeWarning = true, lastAdjVideoTimecodeWarning = true;

	/**
	 * Same as resetStream, plus an info log naming the stream.
	 */
	public void startStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();

		WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 57 - 44) + getContextStr(stream) + "");
	}

	/**
	 * Also called from handlePacket itself when timecodes keep running backwards.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();
	}

	/**
	 * Clears timing, warning and key frame state only. The codec lock, chosen codecs and chunk
	 * state survive, and a fresh sorter drops any packets still buffered in the old one.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;

		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeWarning = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		
		waitForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
		// A reset with no open chunk needs no forced break, because the next chunk starts fresh
		// anyway.
		didStreamReset = isChunkOpen;
	}

	/**
	 * Falls back to the last stream seen when given null. The string is built from the application
	 * name, the instance name and the stream name.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		if (stream == null)
			stream = lastStream;

		if (stream != null)
			return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();

		return JSON.insert("", 67 + 39);
	}

	/**
	 * With sorting on, each packet is stamped with wall-clock time. Whatever the sorter releases
	 * for that time and window is processed in the order returned, so a single call may process
	 * zero, one or several packets.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, amfPacket);
		}
		else
		{
			long ts = System.currentTimeMillis();

			packetSorter.addPacket(amfPacket, ts);

			List<AMFPacket> packets = packetSorter.getPackets(ts, packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket amfPacket2 : packets)
				{
					handlePacketSorted(stream, amfPacket2);
				}
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket)
	{
		handlePacket(stream, amfPacket, false);
	}

	/**
	 * Classifies one packet by FLV tag type (9 video, 8 audio, 18 data) and captures codec info.
	 * It rejects invalid or backwards packets, then builds holders for handleHolder. Exceptions
	 * are logged and not rethrown, and the backwards-count check at the end still runs.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean skipCodecCheck)
	{
		try
		{
			boolean isCodecConfig = false;
			boolean isKeyFrame = false;
			boolean saveHolder = true;
			// The absolute timecode is in milliseconds; multiplying by 90 gives the 90 kHz clock
			// passed to holders, e.g. 1000 ms gives 90000.
			long timecode = amfPacket.getAbsTimecode();
			
			int packetType = amfPacket.getType();
			int packetSize = amfPacket.getSize();
			if (packetSize <= 0)
				return;
			
			// Codec ids come from the publisher's reported values, and a value is kept once it is
			// found.
			if (!codecIsLocked)
			{
				if (videoCodec == -1)
				{
					int vc = stream.getPublishVideoCodecId();
					if (vc != -1)
					{
						videoCodec = vc;
						WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 20 - -41) + getContextStr(stream) + JSON.insert("", -52 - -44) + FLVUtils.videoCodecToString(vc) + JSON.insert("", 5 * 57) + isValidVideoCodec(vc));
					}
				}

				if (audioCodec == -1)
				{
					int ac = stream.getPublishAudioCodecId();
					if (ac != -1)
					{
						audioCodec = ac;
						WMSLoggerFactory.getLogger(CLASS).info(Base64.replace(179 / 42, "") + getContextStr(stream) + Base64.replace(11 * 49, "") + FLVUtils.audioCodecToString(ac) + JSON.insert("", 4 - 52) + isValidAudioCodec(ac));
					}
				}
			}

			int videoCodecId = -1;
			int audioCodecId = -1;
			
			if (packetType == 9)
			{
				isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
				isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
				videoCodecId = FLVUtils.getVideoCodec(amfPacket.getFirstByte());

				// A packet whose codec the writer rejects is dropped before any state changes.
				if (!isValidVideoCodec(videoCodecId))
					return;

				if (isCodecConfig)
				{
					switch (videoCodecId)
					{
						// H.264: the AVC decoder configuration record follows the 5-byte FLV video
						// header, so at least one byte past it is required. The stored config
						// excludes those 5 header bytes.
						case 7:
							H264CodecConfigInfo configInfo = null;
							if (amfPacket.getSize() > 5)
								configInfo = H264Utils.decodeAVCC(amfPacket.getData(), 5);
							
							if (configInfo != null)
							{
								byte[] codecConfig = new byte[amfPacket.getSize() - 5];
								System.arraycopy(amfPacket.getData(), 5, codecConfig, 0, codecConfig.length);
								
								codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(videoCodecId);
								codecInfoVideo.setVideoLevel(configInfo.levelIDC);
								codecInfoVideo.setVideoProfile(configInfo.profileIDC);
								codecInfoVideo.setVideoWidth(configInfo.width);
								codecInfoVideo.setVideoHeight(configInfo.height);
								codecInfoVideo.setDisplayWidth(configInfo.displayWidth);
								codecInfoVideo.setDisplayHeight(configInfo.displayHeight);
								codecInfoVideo.setFrameRate(configInfo.frameRate);
								codecInfoVideo.setCodecConfig(codecConfig);
							}
							break;
						// For codec 8 the bytes after the same 5-byte header are decoded as a WebM
						// video track.
						case 8:
						{
							byte[] packetData = amfPacket.getData();
							int offset = 5;
							codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(packetData, offset, packetData.length - offset);
						}
						break;
					}
				}

				if (waitForKeyFrame)
				{
					if (isKeyFrame)
						waitForKeyFrame = false;
					else
					{
						saveHolder = false;
						// Only the most recent config seen before the first key frame is kept.
						if (isCodecConfig)
							saveVideoCodecConfig = amfPacket;
					}
				}
			}
			else if (packetType == 8)
			{
				isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
				audioCodecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

				if (!isValidAudioCodec(audioCodecId))
					return;

				if (isCodecConfig)
				{
					switch (audioCodecId)
					{
						// AAC: the AudioSpecificConfig follows the 2-byte FLV audio header, so at
						// least 2 config bytes are required. aacFrame is reset first, so a failed
						// decode turns AAC timestamp smoothing off.
						case 10:
							aacFrame = null;
							if (amfPacket.getSize() >= 4)
								aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);

							if (aacFrame != null)
							{
								byte[] codecConfig = new byte[amfPacket.getSize() - 2];
								System.arraycopy(amfPacket.getData(), 2, codecConfig, 0, codecConfig.length);
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(audioCodecId);
								codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
								codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								codecInfoAudio.setAudioChannels(aacFrame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
								codecInfoAudio.setCodecConfig(codecConfig);
							}
							break;
                        // For audio codec 9 the bytes after the 2-byte header are decoded as a
                        // WebM audio track.
                        case 9:
                            byte[] packetData = amfPacket.getData();
                            int offset = 2;
                            codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(packetData, offset, packetData.length - offset);
                        break;
					}
				}
				
				// MP3 has no config packet. Codec info is built once, from the 4 header bytes that
				// follow the 1-byte FLV audio header, and only while codecInfoAudio is still null.
				if (audioCodecId == 2)
				{
					if (codecInfoAudio == null && amfPacket.getSize() >= 5)
					{
                        byte[] fh = new byte[4];
                        MP3HeaderData fhData = new MP3HeaderData();

                        System.arraycopy(amfPacket.getData(), 1, fh, 0, 4);

                        int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, fh, fhData);
                        if (syncHeader != 0)
                        {
                        	MP3BufferedDecoder.decodeHeader(syncHeader, 0, fhData);

	                        // In the MPEG audio header, mode 3 is single channel; every other mode
	                        // is treated as two channels.
	                        int channels = 2;
	                        switch (fhData.h_mode)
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

							codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(audioCodecId);
							codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(fhData.h_layer));
							codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(fhData));
							codecInfoAudio.setAudioChannels(channels);
							codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(fhData));
                        }
					}
				}
				else if (audioCodecId == 1)
				{
					// For audio codec 1 the codec info is built once from a frame decoded after
					// the 1-byte audio header, and the frame must be at least 9 bytes.
					if (codecInfoAudio == null && amfPacket.getSize() >= 9)
					{
						byte[] packetData = amfPacket.getData();
						int offset = 1;
						AC3Frame frame = AC3Utils.decodeAC3Frame(packetData, offset, amfPacket.getSize() - offset);
						if (frame != null)
						{
							codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(audioCodecId);
							codecInfoAudio.setAudioObjectType(0);
							codecInfoAudio.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
							codecInfoAudio.setAudioChannels(frame.getChannels());
							codecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
							codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(frame));
						}
					}
				}
			}
			else if (packetType == 18)
			{
				if (lastDataTimecode >= 0 && timecode < lastDataTimecode)
					return;
				lastDataTimecode = timecode;
			}
			else
				return;

			// Video frames before the first key frame are dropped
			if (!saveHolder)
				return;

			LiveStreamPacketizerPacketHolder holder = null;
			
			if (packetType == 9)
			{
				// A backwards video timecode drops the packet and logs one warning per reset. The
				// counter grows until a forward timecode resets it, or until it passes 10 and
				// forces a stream reset.
				if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
				{
	        		if (lastAdjVideoTimecodeWarning)
	        		{
	        			WMSLoggerFactory.getLogger(CLASS).warn(Base64.replace(-51 - 60, "") + getContextStr(stream) + Base64.replace(43 * 31, "") + timecode + "" + lastVideoTimecode);
	        			lastAdjVideoTimecodeWarning = false;
	        		}
	        		lastAdjVideoTimecodeBackwardsCount++;
				}		
				else
				{
					lastVideoTimecode = timecode;

					// reset back wards timecode counter
					lastAdjVideoTimecodeBackwardsCount = 0;

					// The held config is sent with the first accepted frame's timecode and marked
					// as config, so the decoder setup comes before the key frame.
					if (saveVideoCodecConfig != null)
					{
						holder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, packetType, videoCodecId, true, timecode, timecode * 90);
						saveVideoCodecConfig = null;
						handleHolder(stream, holder);
					}
	
					holder = new LiveStreamPacketizerPacketHolder(amfPacket, packetType, videoCodecId, isCodecConfig, timecode, timecode * 90);
					holder.setKey(isKeyFrame);
					holder.setCodecInfo(codecInfoVideo);

					if (saveHolder)
						handleHolder(stream, holder);
				}
			}
			else if (packetType == 8)
			{
				// Backwards audio follows the same drop, warn and count rule as video.
				if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
				{
	        		if (lastAdjAudioTimecodeWarning)
	        		{
	        			WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 53 * 39) + getContextStr(stream) + Base64.replace(23 - 16, "") + timecode + "" + lastAudioTimecode);
	        			lastAdjAudioTimecodeWarning = false;
	        		}
	
	        		lastAdjAudioTimecodeBackwardsCount++;
	        	}
	        	else
	        	{
					lastAudioTimecode = timecode;

					// reset back wards timecode counter
					lastAdjAudioTimecodeBackwardsCount = 0;

					// Default 90 kHz time from the millisecond timecode; the smoothing branches
					// below may replace it.
					long tcx90 = timecode * 90;
					// MP3 smoothing. At 44100 Hz with 1152-sample frames, a first frame at 1000 ms
					// sets the position to 44100. A frame at 1026 ms then predicts 45252 samples,
					// or 1026 ms, which is within 1 ms, so tcx90 becomes 92351 instead of 92340.
					if (amfPacket.getSize() >= 5 && audioCodecId == 2)
					{
						if (mp3HeaderBuf == null)
						{
		                    mp3HeaderBuf = new byte[4];
		                    mp3HeaderData = new MP3HeaderData();
						}

                        System.arraycopy(amfPacket.getData(), 1, mp3HeaderBuf, 0, 4);

                        int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);
                        if (syncHeader != 0)
                        {
                        	MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3HeaderData);
							int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
							int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
							
							// A first frame or a sample rate change restarts the sample position
							// from the millisecond timecode.
							if (lastMP3SampleRate == -1 || lastMP3SampleRate != sampleRate)
							{
								lastMP3SampleRate = sampleRate;
								lastMP3Timecode = Math.round((timecode * lastMP3SampleRate) / 1000.0);
							}
							else
							{
								long newTimecode = lastMP3Timecode + samplesPerFrame;
								long ts = Math.round((newTimecode * 1000.0) / lastMP3SampleRate);
								int ttDiff = (int)Math.abs(ts - timecode);
								if (debugMP3Timecodes)
									System.out.println(JSON.insert("", 45 * 13) + ttDiff + Base64.replace(-57 - 63, "") + ts + "" + timecode + "" + lastMP3SampleRate);

								if (ttDiff <= 1)
								{
									lastMP3Timecode = newTimecode;
									tcx90 = Math.round((double)(newTimecode * 90000L) / lastMP3SampleRate);
								}
								else
								{
									// If the prediction is off by more than 1 ms, the sample
									// position resyncs to the packet timecode and tcx90 keeps its
									// default.
									lastMP3Timecode = Math.round((timecode * lastMP3SampleRate) / 1000.0);									
									if (debugMP3Timecodes)
										System.out.println(JSON.insert("", 14 - -36) + lastMP3Timecode);
								}
							}
                        }
					}
					else if (!isCodecConfig && audioCodecId == 10 && aacFrame != null)
					{
						// AAC uses the same scheme with the sample count and rate from the last
						// config. At 48000 Hz and 1024 samples, frames at 0 and 21 ms give
						// positions 0 and 1024, and tcx90 becomes 1920 instead of 1890.
						if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
						{
							lastAACSampleRate = aacFrame.getSampleRate();
							lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000.0);
						}
						else
						{
							long newTimecode = lastAACTimecode + aacFrame.getSampleCount();
							long ts = Math.round((newTimecode * 1000.0) / lastAACSampleRate);
							int ttDiff = (int)Math.abs(ts - timecode);
							if (debugAACTimecodes)
								System.out.println(Base64.replace(414 / 134, "") + ttDiff + Base64.replace(913 / 254, "") + ts + "" + timecode + "" + lastAACSampleRate);
							
							if (ttDiff <= 1)
							{
								lastAACTimecode = newTimecode;
								tcx90 = Math.round((double)(newTimecode * 90000L) / lastAACSampleRate);
							}
							else
							{
								lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000.0);
								if (debugAACTimecodes)
									System.out.println(JSON.insert("", 427 / 130) + lastAACTimecode);
							}
						}
					}

					if (saveHolder)
					{
						holder = new LiveStreamPacketizerPacketHolder(amfPacket, packetType, audioCodecId, isCodecConfig, timecode, tcx90);
						holder.setCodecInfo(codecInfoAudio);
						
						// With grouping on, audio holders collect in one group holder that takes
						// the first member's timecodes. The group goes to handleHolder only once
						// it holds audioGroupCount packets, so a partial group waits for more
						// audio.
						if (audioGroupCount > 1)
						{
							if (audioGroupPacket == null)
							{
								audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, packetType, audioCodecId, false, timecode, tcx90);
								audioGroupPacket.setCodecInfo(codecInfoAudio);
							}
							
							audioGroupPacket.addHolder(holder);
							if (audioGroupPacket.getPacketCount() >= audioGroupCount)
							{
								handleHolder(stream, audioGroupPacket);
								audioGroupPacket = null;
							}
						}
						else
							handleHolder(stream, holder);
					}
	        	}
			}
			else if (packetType == 18)
			{
				// Data holders carry codec -1 and are not key frames.
				holder = new LiveStreamPacketizerPacketHolder(amfPacket, packetType, -1, isCodecConfig, timecode, timecode * 90);
				holder.setKey(isKeyFrame);
				handleHolder(stream, holder);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 57 * 63) + e.toString());
			e.printStackTrace();
		}
		
        // This check runs after the try block, so it also applies when the packet failed. It
        // clears both counters and resets the stream, which clears the last timecodes and lets the
        // new timeline be accepted.
        if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
        {
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", -88 + 125) + getContextStr(stream) + JSON.insert("", 9 * 51) + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + Base64.replace(56 - -63, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;

			resetStream(stream);
		}
	}
	
	/**
	 * saveHolder means the holder stays out of the current chunk and is kept for later. breakChunk
	 * means the current chunk is finished and the kept holders must be replayed.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean breakChunk = false;		
		
		HandlerHolderResult()
		{
		}		
	}
	
	/**
	 * Routes one holder through the chunk state machine and keeps it if asked. On a break, it
	 * replays every kept holder in order so they can fill the next chunk, and anything still kept
	 * afterwards becomes the new savedHolders.
	 */
	public void handleHolder(IMediaStream stream, LiveStreamPacketizerPacketHolder packetHolder)
	{
		try
		{
			// The saved count is passed so the maxSaveHolderSize limits can force a break.
			HandlerHolderResult hhr = handleHolderInternal(packetHolder, false, savedHolders.size());
			
			if (hhr.saveHolder)
				savedHolders.add(packetHolder);
			
			if (hhr.breakChunk)
			{
				List<LiveStreamPacketizerPacketHolder> holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				holders.addAll(savedHolders);
				savedHolders.clear();
				
				// Bounds how many breaks can occur during one replay: ten times the number of
				// holders being replayed.
				int MAX_ITERATIONS = holders.size() * 10;
				int iterations = 0;

				List<LiveStreamPacketizerPacketHolder> saveHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				while(holders.size() > 0)
				{
					LiveStreamPacketizerPacketHolder holder = holders.remove(0);
					// During replay the saved count is passed as 0, so the size limits cannot
					// trigger a break.
					hhr = handleHolderInternal(holder, true, 0);
					if (hhr.saveHolder)
						saveHolders.add(holder);
						
					if (hhr.breakChunk)
					{
						// If a break comes on the last holder, the holders saved during the replay
						// are simply kept.
						if (holders.size() <= 0)
							break;
						// On a further break, the holders saved so far go back to the front, so
						// replay continues with them as the start of the next chunk.
						holders.addAll(0, saveHolders);
						saveHolders.clear();
						
						iterations++;

						// When the limit is passed, the warning is logged and both the pending
						// saved holders and the unprocessed ones are discarded.
						if (iterations > MAX_ITERATIONS)
						{
							saveHolders.clear();
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.replace(47 * 25, "") + getContextStr(stream) + JSON.insert("", -20 - 10));
							break;
						}						
					}
				}
				
				savedHolders.addAll(saveHolders);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 60 - -23) + getContextStr(stream) + Base64.replace(87 - 56, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Decides where one holder goes. During codec discovery it only parks holders. After that it
	 * works out chunk boundaries from key frames, PTS, durations and counts, adds the holder to
	 * the open chunk unless it is being kept, and signals a break that takes effect when the next
	 * holder arrives.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder packetHolder, boolean skipCodecCheck, int saveHoldersSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		long timecode = packetHolder.getTimecode();
		long timecodePTS = packetHolder.getTimecode();
		int packetType = packetHolder.getType();
		
		long ptsOffsetHC = 0;
		
		// Is this a video frame containing a PTS offset
		if (packetType == 9 && packetHolder.getPacket() != null)
			ptsOffsetHC = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());
		
		// Video composition offsets are added so boundary checks use presentation time rather than
		// decode time.
		if (chunkBreakOnPTS)
			timecodePTS += ptsOffsetHC;

		// The holder's end time, its timecode plus duration, is used for audio and duration
		// checks.
		long lastTimecode = timecode + packetHolder.getDuration();
		int codec = packetHolder.getCodec();
		
		if (!codecIsLocked)
		{
			// Until the lock, every holder is parked. Locking requests a break so that
			// handleHolder replays everything parked so far.
			boolean returnEarly = false;
			
			// The wait window is measured in stream time from the first holder seen, not in
			// wall-clock time.
			if (codecLockStartTimecode == -1L)
				codecLockStartTimecode = timecode;
			
			if (videoCodec != -1 && audioCodec != -1)
			{
				codecIsLocked = true;
				returnEarly = true;
				result.saveHolder = true;
				result.breakChunk = true;
			}
			else if (saveHoldersSize <= maxSaveHolderSize && (timecode - codecLockStartTimecode) <= waitForCodecTime)
			{
				// Still waiting: the saved count is within the limit and at most waitForCodecTime
				// ms have passed. With the default 9000 and a first holder at 0, a holder at 9001
				// forces the lock.
				result.saveHolder = true;
				returnEarly = true;
			}
			else
			{
				// Waited long enough for the missing codec, lock with what is known
				codecIsLocked = true;
				returnEarly = true;
				result.saveHolder = true;
				result.breakChunk = true;
			}
			
			if (returnEarly)
			{
				// Without a video codec, or when the writer does not packetize video, the stream
				// becomes audio only and later video holders are dropped.
				if (codecIsLocked)
				{
					if (videoCodec == -1 || !chunkWriter.isPacketizeVideo())
						streamMode = STREAMMODE_AUDIO;
				}
				return result;
			}
		}
		
		// Holders whose codec the writer rejects return an empty result, so they are neither kept
		// nor written.
		boolean sendChunk = false;
		
		if (packetType == 8)
		{
			if (!isValidAudioCodec(codec))
				return result;
		}
		else if (packetType == 9)
		{
			if (!isValidVideoCodec(codec))
				return result;
			else if (streamMode == STREAMMODE_AUDIO)
				return result;
		}

		// Closes the chunk ended by the previous break at this holder's timecode, then clears all
		// per-chunk state before the holder is considered.
		if (sendEndChunk)
		{
			endChunk(timecode);
			
			chunkLastAudioTimecode = -1;
			chunkHitEndKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartTimecodePTS = -1;
			chunkStartKeyTimecode = -1;
			chunkStopKeyTimecode = -1;
			chunkHitEndKey = false;
			
			chunkCodecInfoAudio = null;
			chunkCodecInfoAudioSent = false;
			chunkCodecInfoVideo = null;
			chunkCodecInfoVideoSent = false;
			
			chunkKeyCount = 0;
			chunkAudioInARowCount = 0;
			chunkAudioDuration = 0;
			sendEndChunk = false;
		}

		// A new chunk's start times come from its first holder.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = timecode;
			chunkStartTimecodePTS = timecodePTS;
		}

		if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
		{
			boolean startWithKey = false;

			if (packetType == 9)
			{
				// reset audio in a row counter
				chunkAudioInARowCount = 0;

				// Once the ending key frame has been seen, all further video waits for the next
				// chunk. startWithKey notes that a later key frame can itself trigger the break.
				if (chunkHitEndKey)
				{
					result.saveHolder = true;
					startWithKey = packetHolder.isKey();
				}
				else
				{
					if (packetHolder.isKey())
					{
						boolean codecChanged = false;

						MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
						if (codecInfo != null)
						{
							if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(codecInfo))
								codecChanged = true;
							
							if (chunkCodecInfoVideo == null)
								chunkCodecInfoVideo = codecInfo;
						}
						
						// A reset during an open chunk is treated like a codec change and forces a
						// break at this key frame.
						if (didStreamReset)
						{
							codecChanged = true;
							didStreamReset = false;
						}
						
						chunkKeyCount++;

						// The first key frame of a chunk sets its stop point. With PTS 0, target
						// 10000 and tolerance 500, the stop is at 9500, so a key frame at PTS 9500
						// or later ends the chunk.
						if (chunkStartKeyTimecode < 0)
						{
							chunkStartKeyTimecode = timecodePTS;
							chunkStopKeyTimecode = timecodePTS + (chunkDurationTarget - chunkDurationTolerance);
						}

						// The key frame that ends the chunk is kept so it starts the next chunk;
						// audio keeps filling the current one.
						if (codecChanged || chunkKeyCount > maxChunkKeyCount || timecodePTS < chunkStartTimecodePTS || timecodePTS >= chunkStopKeyTimecode)
						{
							chunkHitEndKeyTimecode = timecode;
							chunkHitEndKey = true;
							
							result.saveHolder = true;
						}
					}
				}
			}
			else if (packetType == 8)
			{
				// increase audio in a row counter
				chunkAudioInARowCount++;

				// The first audio holder of a chunk adds no duration. A negative gap is replaced
				// by a fixed 47 before being summed.
				long audioDuration = 0;
				if (chunkLastAudioTimecode >= 0)
					audioDuration = lastTimecode - chunkLastAudioTimecode;
				if (audioDuration < 0)
					audioDuration = 47;

				chunkAudioDuration += audioDuration;

				if (chunkCodecInfoAudio == null)
					chunkCodecInfoAudio = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
				
				chunkLastAudioTimecode = lastTimecode;
			}

			// 100+ audio in a row without a video frame so send a chunk
			if ((chunkAudioInARowCount >= 100 && chunkAudioDuration >= chunkDurationTarget) || (chunkHitEndKey && (saveHoldersSize > maxSaveHolderSize || (startWithKey || chunkLastAudioTimecode >= chunkHitEndKeyTimecode))))
			{
				// The chunk is sent after 100 or more audio holders in a row covering the target
				// duration. It is also sent after an ending key frame once the saved count passes
				// the limit, another key frame arrives, or audio reaches that key frame's
				// timecode. Audio that triggers it is kept for the next chunk.
				sendChunk = true;
				if (packetType == 8)
					result.saveHolder = true;
			}
		}
		else if (isValidVideoCodec(videoCodec))
		{
			// In video-only mode, the key frame that meets a break condition is kept and sends the
			// chunk at once.
			if (packetHolder.isKey())
			{
				boolean codecChanged = false;
				
				MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
				if (codecInfo != null)
				{
					if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(codecInfo))
						codecChanged = true;

					if (chunkCodecInfoVideo == null)
						chunkCodecInfoVideo = codecInfo;
				}
				
				if (didStreamReset)
				{
					codecChanged = true;
					didStreamReset = false;
				}
				
				chunkKeyCount++;

				if (chunkStartKeyTimecode < 0)
				{
					chunkStartKeyTimecode = timecodePTS;
					chunkStopKeyTimecode = timecodePTS + (chunkDurationTarget - chunkDurationTolerance);
				}

				if (codecChanged || chunkKeyCount > maxChunkKeyCount || timecodePTS < chunkStartTimecodePTS || timecodePTS >= chunkStopKeyTimecode)
				{
					chunkHitEndKeyTimecode = timecode;
					chunkHitEndKey = true;
					
					sendChunk = true;
					
					result.saveHolder = true;
				}
			}
		}
		else
		{
			// In audio-only or data-only mode, this holder still goes into the current chunk
			// before the break. With target 10000 and a chunk start of 0, a holder ending at 10000
			// closes the chunk.
			boolean codecChanged = false;
			if (didStreamReset)
			{
				codecChanged = true;
				didStreamReset = false;
			}

			if (codecChanged || saveHoldersSize > maxSaveHolderSize || lastTimecode < chunkStartTimecode || (lastTimecode - chunkStartTimecode) >= chunkDurationTarget)
				sendChunk = true;
		}

		// Add the holder to the open chunk unless it is kept for the next one
		if (!result.saveHolder)
		{
			// Chunks are opened lazily by the first holder written, at the chunk's recorded start
			// time.
			if (!isChunkOpen)
			{
				startChunk(chunkStartTimecode);
				isChunkOpen = true;
			}
			
			if (packetHolder.getType() == 8 && chunkCodecInfoAudio == null)
				chunkCodecInfoAudio = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
			
			// Codec info goes to the writer once per chunk, before the first segment that follows
			// it.
			if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
			{
				chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
				chunkCodecInfoAudioSent = true;
			}
			
			if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
				chunkCodecInfoVideoSent = true;
			}
			
			// The writer may decline a track, in which case the holder is counted in chunk state
			// but not written.
			boolean addSegment = true;
			switch (packetHolder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						addSegment = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						addSegment = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						addSegment = false;
					break;
			}
			if (addSegment)
				addToChunk(packetHolder);
		}

		if (sendChunk)
		{
			// Only marks the end as pending, because endChunk runs on the next holder. With no
			// chunk open, just the replay break is signalled.
			if (isChunkOpen)
			{
				sendEndChunk = true;
				isChunkOpen = false;
			}
			
			result.breakChunk = true;
		}
		
		return result;
	}
	
	protected void startChunk(long timecode)
	{
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, timecode);
	}
	
	protected void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}
	
	protected void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		chunkWriter.addToChunk(packetHolder);
	}
	
	/**
	 * Gets the audio packet group count
	 * @return the number of audio packets grouped into one holder
	 */
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}
	
	/**
	 * Set the audio packet group count
	 * @param count the number of audio packets grouped into one holder
	 */
	public void setAudioGroupCount(int count)
	{
		// A count of 1 or less sends each audio holder on its own.
		audioGroupCount = count;
	}
	
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Measured in stream timecode milliseconds from the first holder handled.
	 */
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
		// Also used as the minimum audio duration for audio-run breaks and as the chunk length in
		// audio-only mode.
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

	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
	{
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

	/**
	 * Only compared during live handling; replays pass 0 as the saved count.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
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
		return this.maxChunkKeyCount;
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
		// Milliseconds passed to the sorter; zero or less processes packets as they arrive.
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		// When true, video key frame boundaries compare presentation timestamps that include the
		// composition offset.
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
	
	/**
	 * Delegates to the writer, so setChunkWriter must be called before any packet is handled.
	 */
	protected boolean isValidAudioCodec(int audioCodec)
	{
		return chunkWriter.isValidAudioCodec(audioCodec);
	}
	
	protected boolean isValidVideoCodec(int videoCodec)
	{
		return chunkWriter.isValidVideoCodec(videoCodec);
	}
}
