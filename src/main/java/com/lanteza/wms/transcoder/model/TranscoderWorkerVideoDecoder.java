/*
 * Decodes the source video of a live transcoding session with a native decoder and passes decoded
 * frames to the video scaler worker. Packets arrive through handlePacket and are queued on the
 * shared session video object. run pops them under the session lock, applies the decoder filter
 * and the key-frame wait, and calls decodePacket outside the lock. A codec config packet creates
 * the native decoder, its buffers and the encoder buffers once, and sets up each encoder worker
 * once. Data packets are held in pendingFrames by timecode until the decoder returns them, and
 * init must run first because it binds the lock and session objects used everywhere else.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo streamSourceVideo = null;

	private TranscoderSessionVideo sessionVideo = null;
	
	private TranscoderWorkerVideoScaler videoScalerWorker = null;

	/**
	 * Cleared only by the first config packet that reaches decoder creation while at least one
	 * encoder exists. Until then decodePacket drops every data packet.
	 */
	private boolean needDecoderInit = true;
	/**
	 * Cleared after the first config packet sets up the encoder workers. No shown code sets it
	 * back to true, so later config packets do not set up the encoders again.
	 */
	private boolean needEncoderSetup = true;

	/**
	 * Frames sent to the native decoder, keyed by presentation timecode. The sorted order lets the
	 * decode loop drop every entry older than the frame the decoder returns.
	 */
	private TreeMap<Long, TranscoderDecodedFrame> pendingFrames = new TreeMap<Long, TranscoderDecodedFrame>();
	/**
	 * A value of 0 or below turns off the overflow reset in decodePacket. init replaces this
	 * default with the session setting.
	 */
	private int pendingFrameMax = 150;
	
	/**
	 * Full copy of the last config packet, including its 5-byte header. It is replayed into a
	 * decoder that is recreated after pendingFrames overflows.
	 */
	private byte[] codecConfigData = null;
	/**
	 * Byte length of the NAL size prefixes in H.264 data, taken from the AVCC config. It is used
	 * only when scanning for SEI units and stays 4 until an H.264 config is seen.
	 */
	private int nalUnitLength = 4;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSourceVideo)
	{
		super.init(liveStreamTranscoder);
		
		pendingFrameMax = transcodingSession.getDecoderVideoPendingFrameMax();

		sessionVideo = transcodingSession.getSessionVideo();
		
		// Uses the session video's lock, so this worker, the session object and the other holders
		// of that lock all synchronize on the same monitor.
		lock = sessionVideo.getLock();

		this.streamSourceVideo = streamSourceVideo;
		
		this.videoScalerWorker = transcodingSession.getVideoScalerWorker();
	}
	
	/**
	 * Creates the encoder buffer sets and stops if that call returns nonzero. It then sizes each
	 * encoder frame size from the given source dimensions and records the native buffer index for
	 * it. A size whose add fails, or returns a negative index, keeps its previous frame index.
	 * decodePacket calls this only when both display dimensions are positive.
	 */
	public void allocateEncoderBuffers(long width, long height)
	{
		long retVal = 0;
		
		try
		{
			retVal = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace(7 * 55, "") + e.toString());
		}

		if (retVal != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(84 - 47, "") + sessionVideo.getEncoderTotalFrames());
			return;
		}
	
		try
		{
			for (TranscoderVideoFrameSizeHolder frameSizeHolder:sessionVideo.getEncoderFrameSizes())
			{
				frameSizeHolder.calculateActualSize(width, height);
				
				TranscoderLongByReference idx = new TranscoderLongByReference();
				// Starting at -1 means that a native call which never writes the index counts as a
				// failure in the check below.
				idx.value = -1;
			
				TranscoderVideoFrameSize encoderFrameSize = frameSizeHolder.getVideoFrameSize();
				
				try
				{
					retVal = nativeSession.videoEncoderBufferAdd(nativeObj, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight(), encoderFrameSize.getFitMode(), encoderFrameSize.getFourcc(), idx);
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace(-30 - 16, "") + frameSizeHolder.toString() + JSON.insert("", 34 - 7) + e.toString());
				}
				
				if (retVal != 0 || idx.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(43 * 51, "") + frameSizeHolder.toString() + Base64.replace(433 / 130, ""));
					continue;
				}
				
				frameSizeHolder.setFrameIndex(idx.value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 61 - -11) + e.toString());
		}
	}

	/**
	 * Runs these native steps in order: create the decoder for the codec, the transcoder's chosen
	 * implementation and the source fourcc; set the GPU id; apply any encoding parameters;
	 * optionally read back and log every parameter; initialize. A nonzero return at any step is
	 * only logged, so the later steps still run. logInfo is true for the first creation and false
	 * when the decoder is rebuilt after an overflow.
	 */
	private final void createDecoder(int codecId, boolean logInfo)
	{
		try
		{
			long retVal = 0;
			
			retVal = nativeSession.videoDecoderCreate(nativeObj, codecId, liveStreamTranscoder.getDecoderVideoImplementation(codecId), streamSourceVideo.getFourcc());
			doNativeLogging();
			if (retVal != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 5 * 5)+retVal);

			retVal = nativeSession.videoDecoderSetGPUID(nativeObj, streamSourceVideo.getGPUID());
			doNativeLogging();
			if (retVal != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", -53 + 62)+retVal);

			// set parameters from encodingParameters in the stream source
			Map<String, String> encodingParameters = streamSourceVideo.getEncodingParameters();
			if (encodingParameters != null && encodingParameters.size() > 0)
			{
				// Implementation index 0 is passed both when resolving the configured parameter
				// names and when listing parameters for read-back.
				int nativeImplementation = 0;
				List<TranscoderNativeParameterValue> paramList = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(encodingParameters, nativeImplementation);
				if (paramList != null && paramList.size() > 0)
				{
					TranscoderNativeParameterValue[] params = paramList.toArray(new TranscoderNativeParameterValue[paramList.size()]);
					retVal = nativeSession.videoDecoderSetParameterValues(nativeObj, params);
					doNativeLogging();
					if (retVal != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(307 / 71, "")+retVal);
				}				
			}
			
			// The full parameter dump needs both the caller's logInfo flag and the source's
			// logging setting.
			if (logInfo && streamSourceVideo.isLogDecodingParameters())
			{
				boolean showAll = true;
				int nativeImplementation = 0;
				List<TranscoderNativeParameterValue> paramList = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(nativeImplementation, showAll);
				if (paramList != null && paramList.size() > 0)
				{
					TranscoderNativeParameterValue[] params = paramList.toArray(new TranscoderNativeParameterValue[paramList.size()]);
					retVal = nativeSession.videoDecoderGetParameterValues(nativeObj, params);
					doNativeLogging();
					if (retVal != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 28 + 11)+retVal);
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						
						logger.info(JSON.insert("", 103 - 35));
						for (int i=0; i<params.length; i++)
						{
							// Each element is cast to the holder type to reach its description and
							// value text. Any other subtype would throw ClassCastException, which
							// the outer catch logs.
							TranscoderNativeParameterHolder dp = (TranscoderNativeParameterHolder)params[i];
							logger.info(Base64.replace(41 * 27, "") + dp.dataTypeToString() + Base64.replace(673 / 158, "") + dp.getDescription());
							logger.info(dp.getGroupName()+""+dp.getVariableName()+JSON.insert("", 59 * 23) + dp.valueToString());	
						}
					}
				}
			}

			// Initialization comes after the parameter values have been pushed, and it is
			// attempted even if an earlier step returned nonzero.
			retVal = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if (retVal != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(760 / 113, "")+retVal);
			
			if (logInfo)
			{			
				MediaCodecInfoVideo videoCodecInfo = sessionVideo.getCodecInfo();
				StringBuffer info = new StringBuffer();
				if (videoCodecInfo != null)
				{
					info.append(Base64.replace(808 / 127, "")+FLVUtils.videoCodecToString(videoCodecInfo.getCodecId())+JSON.insert("", 189 / 34));
					// Codec id 7 is the FLV id for AVC, so only H.264 profile and level are shown
					// by name. Other codecs show the raw numbers.
					info.append(JSON.insert("", 352 / 70)+(videoCodecInfo.getCodecId() == 7 ? H264Utils.profileIDCToString(videoCodecInfo.getVideoProfile()) : videoCodecInfo.getVideoProfile()+"")+Base64.replace(3 * 47, ""));
					info.append(JSON.insert("", 94 + 73)+(videoCodecInfo.getCodecId() == 7 ? H264Utils.levelIDCToString(videoCodecInfo.getVideoLevel()) : videoCodecInfo.getVideoLevel()+"")+Base64.replace(19 - 14, ""));
					info.append(JSON.insert("", -41 - -25)+videoCodecInfo.getVideoWidth()+""+videoCodecInfo.getVideoHeight()+JSON.insert("", 23 * 57));
					info.append(Base64.replace(-49 - -26, "")+videoCodecInfo.getDisplayWidth()+""+videoCodecInfo.getDisplayHeight()+JSON.insert("", 11 * 27));
					info.append(JSON.insert("", 37 - 8)+videoCodecInfo.getFrameRate());
				}
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+info.toString()+"", null, JSON.insert("", 5 * 35), "", 200, liveStreamTranscoder.getStreamName());
				streamSourceVideo.setLogStop(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.insert("", 5 * 11) + e.toString()); 
		}
	}

	/**
	 * Allocates the decoder's frame slots from getDecoderTotalFrames. The decode loop in
	 * decodePacket picks a slot as nextTCDecoderFrame modulo that same total.
	 */
	private final void createDecoderBuffers()
	{
		try
		{
			long retVal = 0;
			retVal = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			if (retVal != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(124 + 18, "")+retVal);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.insert("", 15 * 55) + e.toString()); 
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		// An inactive worker never reports waiting work. Otherwise the session video decides, read
		// under the shared lock.
		synchronized(lock)
		{
			if (!active)
				return false;
			return sessionVideo.isDecoderWorkWaiting();
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(lock)
		{
			// The packet is queued and runIfNeeded is called inside one lock hold, so run cannot
			// see the queue half updated.
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}
	
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			// The counter changes under the lock, and runIfNeeded is then given the chance to
			// start a run.
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	// this thread runs as long as there is decoding or encoding to do and will exit when done
	public void run() 
	{
		// Counts the packets this run has passed on to decodePacket, including polls with no
		// packet. Once it exceeds maxCycleCount the run ends, so one invocation cannot loop
		// without limit.
		int packetCount = 0;
		
		while(true)
		{
			try
			{
				boolean done = false;
				boolean mayDecodeNext = true;
				long nextTCDecoderFrame = -1;
				// Stays null when the decoder is still busy with the previous packet. decodePacket
				// then skips sending new input and only polls the decoder for output.
				AMFPacket packet = null;
				
				synchronized(lock)
				{
					if (!active || packetCount > maxCycleCount)
					{
						done = true;
					}
					else
					{
						// A negative next frame ends the run before any packet is popped.
						nextTCDecoderFrame = sessionVideo.getDecoderNextFrame();
						if (nextTCDecoderFrame < 0)
						{
							done = true;
						}
						else
						{
							// don't try to get another packet if the decoder is still working on the current one
							if (!sessionVideo.isPacketInProcess())
							{
								// prepare a packet for decoding
								TranscoderAMFPacketHolder packetHolder = sessionVideo.popPacket();
								// An empty queue ends the run.
								if (packetHolder == null)
								{
									done = true;
								}
								else
								{
									packet = packetHolder.packet;
									
									// Config packets and null holders skip the filter, so config
									// data always reaches decodePacket and can create the decoder.
									if (packet != null && !FLVUtils.isVideoCodecConfig(packet))
									{
										boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);									
										boolean lastKeyFrame = sessionVideo.isLastDecodeKeyFrame();
										// Example with filter 1: key frame K passes, and delta D1
										// passes because lastKeyFrame is still true. decodePacket
										// then sets lastKeyFrame to false, so D2, D3 and so on are
										// popped and discarded until the next key frame.
										int decoderFilter = sessionVideo.getDecoderFilter();
										// 255: nothing is decoded, 1: only key frames and frames following a key frame
										if (decoderFilter == 255 ||
											(decoderFilter == 1 && !(isKeyFrame || lastKeyFrame))) 
										{
											mayDecodeNext = false;
										}
										else if (sessionVideo.isWaitForKeyFrame())	// continue to wait for a key frame?
										{
											// While waiting for a key frame, every non-key packet
											// popped here is discarded. The first key frame clears
											// the wait and is decoded.
											if (isKeyFrame)
											{
												sessionVideo.setWaitForKeyFrame(false);									
											}
											else
											{
												mayDecodeNext = false;				
											}
										}						
									}
								}
							}

							// Only packets that will actually be decoded, or polls with no packet,
							// count toward maxCycleCount.
							if (!done && mayDecodeNext)
							{
								packetCount++;
							}
						}
					}
					
					if (done)
					{
						// isRunning is cleared while the lock is still held, before runIfNeeded is
						// called and the thread returns.
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
		
				if (mayDecodeNext)
				{
					// Native decoding runs outside the lock, so handlePacket and
					// incDecoderCurrentFrame callers are not blocked by it.
					decodePacket(packet, nextTCDecoderFrame);
				}
				
			}
			catch(Exception e)
			{
				// An exception ends only the current pass of the loop. The loop then carries on
				// with the next packet.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.replace(101 + 73, "") + e.toString());
			}
		}
	}

	/**
	 * Reads a frame-rate string from the RTP video track info. It returns 0 if the stream, the RTP
	 * stream or the track is missing, or if the value does not parse as a double.
	 */
	private final double getTrackFrameRate()
	{
		double retFR = 0;
		
		IMediaStream stream = liveStreamTranscoder.getStream();
		if (stream != null)
		{
			RTPStream rtpStream = stream.getRTPStream();
			if (rtpStream != null)
			{
				RTPTrack videoTrack = rtpStream.getVideoTrack();
				if (videoTrack != null)
				{
					String frameRate = videoTrack.getTrackInfo(JSON.insert("", 11 * 21));
					if (frameRate != null)
					{
						try
						{
							retFR = Double.parseDouble(frameRate);
						}
						catch (Exception e)
						{}
					}
				}
			}
		}
		
		return retFR;
	}
	
	/**
	 * Sends one packet to the native decoder, or none when packet is null, and then polls the
	 * decoder. Config packets set up codec info, the decoder and the encoders. Data packets are
	 * recorded in pendingFrames and added to the decoder. The loop at the end hands at most one
	 * decoded frame to the scaler each call.
	 */
	private final void decodePacket(AMFPacket packet, long nextTCDecoderFrame)
	{
		try
		{
			long retVal = 0;
			
			long nativeDecoderTotalFrames = sessionVideo.getDecoderTotalFrames();
			
			boolean decode = true;
	
			boolean isConfigPacket = false;
			int codecId = 0;
			boolean isKeyFrame = false;
			byte[] msg = null;
			int packetSize = 0;
			long absTC = 0;
			long videoTimecodeOffset = 0;
			long packetTC = 0;
			long frameType = 0;
	
			// Only video messages are handled here; message type 9 is the RTMP/FLV video type, and
			// any other type returns at once.
			if (packet != null)
			{
				// only video data packets are decoded
				if (packet.getType() != 9)
					return;

				// Each pass-through encoder receives the raw packet, config packets included. If
				// no encoder needs decoded frames, the frame is counted as sent and the encoders
				// are marked done. Config handling below still runs in that case.
				int ptCount = sessionVideo.getPassThroughCount();
				if (ptCount > 0)
				{
					Iterator<TranscoderWorkerVideoEncoder> iterator = transcodingSession.getVideoEncoderWorkers().iterator();							
					int encodeCount = 0;
				    while (iterator.hasNext())
				   	{
				   		TranscoderWorkerVideoEncoder worker = iterator.next();
				   		if (worker.isPassThrough())
				   			worker.addPassThroughPacket(packet);
				   		else
				   			encodeCount++;
				   	}

				   	if (encodeCount == 0)
					{
						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
						decode = false;
					}
				}
				
				isConfigPacket = FLVUtils.isVideoCodecConfig(packet);
				isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				if (!isConfigPacket)
				{
					// Config packets leave lastKeyFrame unchanged, so they do not affect the
					// decoder filter in run.
					sessionVideo.setLastDecodeKeyFrame(isKeyFrame); 
				}
				
				msg = packet.getData();
				packetSize =packet.getSize();
				// The payload starts after the 5-byte FLV video header, so a packet of 5 bytes or
				// less has nothing to decode.
				if (packetSize <= 5)
					return;
						
				absTC = packet.getAbsTimecode();
				videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(packet); 
				
				// The presentation timecode is the absolute timecode plus the composition offset.
				// For example, 1000 + 66 gives 1066. This value is the key that matches a
				// pendingFrames entry to the frameGroup the decoder returns.
				packetTC = absTC+videoTimecodeOffset;
				// The high nibble of the first byte holds the FLV frame type and the low nibble
				// holds the codec id.
				frameType = FLVUtils.getFrameType(msg[0]);
				codecId = FLVUtils.getVideoCodec(msg[0]);
			
				if (isConfigPacket)
				{
					long retSize = 0;
					int displayWidth = 0;
					int displayHeight = 0;
					double frameRate = 0;
					
					MediaCodecInfoVideo videoCodecInfo = null;
							
					// Codec ids 7, 10 and 11 are parsed with the H.264, MPEG-4 and MPEG-2 helpers.
					// Any other id leaves the display size and frame rate at 0, so no encoder
					// buffers are allocated and the encoders get 0x0.
					switch (codecId)
					{
					case 7:
						{
							H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(msg, 5);
							if (configInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(configInfo);
								
								videoCodecInfo = new MediaCodecInfoVideo();
								byte[] configBytes = new byte[msg.length-5];
								System.arraycopy(msg, 5, configBytes, 0, configBytes.length);
								videoCodecInfo.setCodecId(codecId);
								videoCodecInfo.setVideoLevel(configInfo.levelIDC);
								videoCodecInfo.setVideoProfile(configInfo.profileIDC);
								videoCodecInfo.setVideoWidth(configInfo.width);
								videoCodecInfo.setVideoHeight(configInfo.height);
								videoCodecInfo.setDisplayWidth(configInfo.displayWidth);
								videoCodecInfo.setDisplayHeight(configInfo.displayHeight);
								videoCodecInfo.setFrameRate(configInfo.frameRate);
								videoCodecInfo.setCodecConfig(configBytes);								
								
								// Only H.264 configs update the NAL prefix length.
								nalUnitLength = configInfo.nalUnitLen;
								displayWidth = configInfo.displayWidth;
								displayHeight = configInfo.displayHeight;
								frameRate = configInfo.frameRate;
								
								sessionVideo.setCodecInfo(videoCodecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
							}
						}
						break;
					case 10:
						{
							MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(msg, 5, msg.length-5);
							if (configInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(configInfo);
								
								videoCodecInfo = new MediaCodecInfoVideo();
								byte[] configBytes = new byte[msg.length-5];
								System.arraycopy(msg, 5, configBytes, 0, configBytes.length);
								videoCodecInfo.setCodecId(codecId);
								videoCodecInfo.setVideoLevel(configInfo.level);
								videoCodecInfo.setVideoProfile(configInfo.profile);
								videoCodecInfo.setVideoWidth(configInfo.frameWidth);
								videoCodecInfo.setVideoHeight(configInfo.frameHeight);
								videoCodecInfo.setDisplayWidth(configInfo.displayWidth);
								videoCodecInfo.setDisplayHeight(configInfo.displayHeight);
								videoCodecInfo.setFrameRate(configInfo.frameRate);
								videoCodecInfo.setCodecConfig(configBytes);								
								
								displayWidth = configInfo.displayWidth;
								displayHeight = configInfo.displayHeight;
								frameRate = configInfo.frameRate;
								
								sessionVideo.setCodecInfo(videoCodecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
							}
						}
						break;
					case 11:
						{
							MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(msg, 5, msg.length-5);
							if (configInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(configInfo);
								
								videoCodecInfo = new MediaCodecInfoVideo();
								byte[] configBytes = new byte[msg.length-5];
								System.arraycopy(msg, 5, configBytes, 0, configBytes.length);
								videoCodecInfo.setCodecId(codecId);
								videoCodecInfo.setVideoLevel(configInfo.level);
								videoCodecInfo.setVideoProfile(configInfo.profile);
								videoCodecInfo.setVideoWidth(configInfo.frameWidth);
								videoCodecInfo.setVideoHeight(configInfo.frameHeight);
								videoCodecInfo.setDisplayWidth(configInfo.displayWidth);
								videoCodecInfo.setDisplayHeight(configInfo.displayHeight);
								videoCodecInfo.setFrameRate(configInfo.frameRate);
								videoCodecInfo.setCodecConfig(configBytes);								
								
								displayWidth = configInfo.displayWidth;
								displayHeight = configInfo.displayHeight;
								frameRate = configInfo.frameRate;
								
								sessionVideo.setCodecInfo(videoCodecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
							}
						}
						break;
					}
					
					// Frame-rate fallback order is config, then the RTP track, then the source
					// stream's frame rate, which also logs a warning. For example, config 0 and a
					// track value of 29.97 give 29.97.
					if (frameRate <= 0)
					{
						double trackFR = getTrackFrameRate();
						if (trackFR > 0)
							frameRate = trackFR;
					}
					
					if (frameRate <= 0)
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 520 / 137)+liveStreamTranscoder.getContextStr()+Base64.replace(21 * 61, "")+ frameRate);
					}
					
					// A rate above a positive maximum is replaced by the source stream frame rate.
					// For example, a config rate of 120 with a maximum of 60 falls back to that
					// rate.
					double maxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					if (maxFrameRate > 0 && frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 40 + 82)+liveStreamTranscoder.getContextStr()+Base64.replace(5 + 96, "")+maxFrameRate+Base64.replace(31 - -54, "")+ frameRate);
					}
					
					// save the packet so we can recreate the decoder if needed
					if (msg != null && msg.length > 5)
					{
						codecConfigData = new byte[msg.length];
						System.arraycopy(msg, 0, codecConfigData, 0, codecConfigData.length);
					}

					// With no encoders the native decoder is never created. needDecoderInit then
					// stays true, and every data packet returns early below.
					if (sessionVideo.getEncoderCount() > 0)
					{
						if (needDecoderInit)
						{
							createDecoder(codecId, true);
							createDecoderBuffers();
							if (displayWidth > 0 && displayHeight > 0)
							{
								allocateEncoderBuffers(displayWidth, displayHeight);
							}
							// The flag is cleared even if the native steps returned errors,
							// because those are only logged.
							needDecoderInit = false;
						}
	
						// Every config packet is fed to the decoder, not only the first. A failure
						// returns before encoder setup, so if the encoders were not yet set up,
						// data packets stay blocked.
						retVal = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, msg, 5L, packetSize-5);
						doNativeLogging();
						if (retVal != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", -31 - -33) + retVal); 
							return;
						}
					}
	
					if (needEncoderSetup)
					{
						Iterator<TranscoderWorkerVideoEncoder> iterator = transcodingSession.getVideoEncoderWorkers().iterator();							
					    while (iterator.hasNext())
					   	{
					   		TranscoderWorkerVideoEncoder worker = iterator.next();
					   		// Encoders are set up from the first config that gets here. Later
					   		// configs with a different size or rate do not reach them through this
					   		// path.
					   		worker.setSourceVideoParams(displayWidth, displayHeight, frameRate);
							worker.setupEncoder();
					   	}
						needEncoderSetup = false;						
					}
				}

				// Nothing is submitted for config packets, for pure pass-through, or before both
				// setups have finished.
				if (!decode || isConfigPacket || needDecoderInit || needEncoderSetup)
					return;
				
				// The reset happens only on a key frame, so the rebuilt decoder starts from a
				// frame it can decode on its own. For example, with a maximum of 150 and 150
				// frames pending, the next key frame clears the map before it is added itself.
				if (pendingFrameMax > 0 && isKeyFrame && pendingFrames.size() >= pendingFrameMax)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(629 / 177, "")+pendingFrames.size()+JSON.insert("", -50 - -45)+pendingFrameMax+JSON.insert("", -16 - -9));
					// Rebuilds the decoder without logging and replays the saved config. Decoder
					// and encoder buffers are not reallocated here.
					pendingFrames.clear();
					// force a reset of the decoder buffers
					createDecoder(codecId, false);
					if (codecConfigData != null)
					{
						retVal = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, codecConfigData, 5L, codecConfigData.length-5);
						doNativeLogging();
						if (retVal != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 51 * 45) + retVal);
						}
					}
				}
				
				sessionVideo.notifyOnBeforeDecodeFrame(streamSourceVideo, frameCount);
			
				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.timecode = packetTC;
				decodedFrame.frameType = frameType;
				
				TranscoderVideoFrameInfo frameInfo = null;
				
				// SEI units are collected only from H.264 data, using the NAL prefix length from
				// the config, and only when the transcoder asks for SEI extraction.
				if (codecId == 7 && liveStreamTranscoder.isExtractSEIDataFromDecodedStream())
				{
					List<int[]> seiNALUnits = new ArrayList<int[]>();
					H264Utils.getSEINALUnits(msg, 5, packetSize-5, seiNALUnits, nalUnitLength);
					if (seiNALUnits.size() > 0)
					{
						if (frameInfo == null)
							frameInfo = new TranscoderVideoFrameInfo(decodedFrame);
						frameInfo.setSEINALUnits(msg, seiNALUnits);
					}
				}
				
				if (frameInfo != null)
				{
					// The frame info is stored on the stream source under the same presentation
					// timecode and then trimmed.
					streamSourceVideo.putFrameInfo(packetTC, frameInfo);
					streamSourceVideo.trimFrameInfo();
				}
				
				// A second packet with the same timecode replaces the earlier pending entry.
				pendingFrames.put(new Long(packetTC), decodedFrame);
				
				nativeSession.videoDecoderAddFrame(nativeObj, msg, 5L, packetSize-5, packetTC, frameType);
				doNativeLogging();
				// Marking the packet in process stops run from popping more packets until the
				// decoder reports that it has consumed this input.
				sessionVideo.setPacketInProcess(true);
				sessionVideo.notifyOnAfterDecodeFrame(streamSourceVideo, frameCount);
				frameCount++;
			}
			
			// Polls the decoder until it reports that it has consumed the input (bit 1) or until a
			// decoded frame is handled (bits 2 and 4).
			TranscoderLongByReference availGroup = new TranscoderLongByReference();
			TranscoderLongByReference frameGroup = new TranscoderLongByReference();
			
			boolean doneDecoding = false;
			do {
				availGroup.value = 0;
				frameGroup.value = -1;
				// Selects a decoder slot by ring index. For example, next frame 205 with 8 total
				// frames uses slot 5.
				nativeSession.videoDecoderDecode(nativeObj, nextTCDecoderFrame%nativeDecoderTotalFrames, availGroup, frameGroup);				
				doNativeLogging();
				
				TranscoderDecodedFrame decodedFrame = null;
				
				// the decoder has consumed the input packet
				if ((availGroup.value&1L) == 1L)
				{
					// Clearing this lets run pop the next packet.
					sessionVideo.setPacketInProcess(false);
					doneDecoding = true;
				}
				
				// a decoded frame is available
				if ((availGroup.value&2L) == 2L && (availGroup.value&4L) == 4L)
				{
					if (frameGroup.value != -1)
					{
						// headMap gives a live view of the keys below this one, so clearing it
						// removes those entries from pendingFrames. For example, with {1000, 1033,
						// 1066} and a returned 1033, entry 1000 is dropped, 1033 is removed and
						// returned, and 1066 stays.
						Long searchKey = new Long(frameGroup.value);
						// drop the pending frames older than the decoded one
						SortedMap<Long, TranscoderDecodedFrame> missingFrames = pendingFrames.headMap(searchKey);
						
						int mfSize = missingFrames.size();
						if (mfSize > 0)
						{
							missingFrames.clear();
						}
						
						decodedFrame = pendingFrames.remove(searchKey);
					}
					
					boolean isDecodedKeyFrame = (availGroup.value&8L) == 8L;
					
					synchronized(lock)
					{
						// If the returned timecode was not pending, nothing is forwarded, but the
						// loop still ends.
						if (decodedFrame != null)
						{
							sessionVideo.incDecoderSentFrames();
							if (videoScalerWorker != null)
							{
								// The frame carries the decoder frame counter that was used for
								// this decode call.
								decodedFrame.decoderNextFrame = nextTCDecoderFrame;
								videoScalerWorker.addDecodedFrame(decodedFrame);
							}
						}
						doneDecoding = true;
					}
				}
			} while(!doneDecoding);
			
		}
		catch (Exception e)
		{
			// Any exception stops this packet's processing. It is logged, and its stack trace is
			// printed.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 17 + 56) + e.toString());
			e.printStackTrace();
		}
	}

}
