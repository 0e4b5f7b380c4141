/*
 * Drives one video destination of a live transcode: it registers the destination's output frame
 * size, configures and initializes a native encoder in a fixed order, then runs a worker loop that
 * takes queued decoded frames or pass-through packets, decides which to encode, and delivers the
 * output. Frames enter through addEncoderFrame or addPassThroughPacket into a queue guarded by the
 * session video's lock, which other users of that session also hold. init must run before
 * setupEncoder, because setupEncoder looks up the frame size init registered. Before the first
 * encoded packet, a codec config packet is sent, and every packet then goes to the session's
 * packet sorter if one exists, otherwise straight to the destination's publisher.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationVideo videoDestination = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	/**
	 * Index of this destination's frame size in the session's encoder frame size table; stays -1
	 * until setupEncoder finds the registered size, and is passed to every native buffer and
	 * encode call.
	 */
	private long frameSizeIndex = -1L;

	/**
	 * Handle returned by the native videoEncoderAdd; remains -1 if setup stopped before the
	 * encoder was added, so later native calls then receive -1.
	 */
	private long encoderId = -1L;
	/**
	 * Passed unchanged to videoEncoderSetDefaults together with profileId.
	 */
	private long defaultsValue = 0L;
	private long profileId = 0;

	/**
	 * Holds work in arrival order; each holder carries either a decoded frame (encoderNextFrame
	 * set) or a pass-through AMF packet. Only touched while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codec = -1;
	/**
	 * Number of non-key frames to drop between sent frames; it also divides the frame rate
	 * reported to the encoder by skipFrameCount + 1.
	 */
	private int skipFrameCount = 0;
	private TranscoderSessionVideoEncode sessionVideoEncode = null;
	private long lastFrameIndex = -1L;
	
	/**
	 * When false, run() forces key frames itself every keyFrameInterval frames instead of
	 * following the source's key frames.
	 */
	private boolean keyFrameFollowSource = true;
	private int keyFrameInterval = 60;
	
	private ITranscoderWorkerSorterSender sorterSender = null;
	/**
	 * Length-prefix size of NAL units in encoded H.264 output, used when reading and rewriting SEI
	 * messages in sendH264Frame; replaced by the value decoded from the AVCC in
	 * sendH264CodecConfig.
	 */
	private int nalUnitLen = 4; 
	private TranscoderStreamSourceVideo sourceVideo = null;
	/**
	 * Ensures the warning about captions being skipped while frames are dropped is logged once per
	 * worker, not once per packet.
	 */
	private boolean captionWarningPending = true;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo videoDestination)
	{
		// The base init sets up transcodingSession, nativeSession and nativeObj used below, so it
		// must run first.
		super.init(liveStreamTranscoder);

		destinationName = videoDestination.getDestination().getName();
		
	    TranscoderStream transcoderStream = liveStreamTranscoder.getTranscodingStream();
	    TranscoderStreamSource streamSource = transcoderStream.getSource();
		sessionVideo = transcodingSession.getSessionVideo();
		sourceVideo = streamSource.getVideo();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sorterSender = transcodingSession.getSortAdderWorker(destinationName);
		// The worker's lock is the session video's lock, so queue changes here serialize with
		// everything else that locks the same session video object.
		lock = sessionVideo.getLock();
		
		passThrough = videoDestination.isPassThrough();
		disabled = videoDestination.isDisable();
		
		// framesize passthrough doesn't need to be added
		if (passThrough == false && disabled == false)
		{
			// The rounding step depends on the output codec, so the registered size already
			// matches what that encoder accepts.
			int frameSizeRound = TranscoderStreamUtils.codecIdToFrameSizeRound(videoDestination.getCodec());
			frameSize = new TranscoderVideoFrameSize(videoDestination.getFrameSizeWidth(), videoDestination.getFrameSizeHeight(), videoDestination.getFrameSizeFitMode(), videoDestination.getCrop(), videoDestination.getSrcRect(), videoDestination.getFourcc(), frameSizeRound);
			// Registers the size with the session so setupEncoder can get back a holder with its
			// frame index and actual width and height.
			sessionVideo.addEncoderFrameSize(frameSize);
		}
		
		this.videoDestination = videoDestination;
		videoScaler = transcodingSession.getVideoScalerWorker();
		// Turns the configured profile into the numeric id handed to videoEncoderSetDefaults.
		profileId = TranscoderStreamUtils.videoProfileToId(videoDestination.getProfile());
		codec = videoDestination.getCodec();
		skipFrameCount = videoDestination.getSkipFrameCount();
		// Caches the per-destination encode state object used by setupEncoder, the skip logic and
		// codec info updates.
		sessionVideoEncode = sessionVideo.getEncode(destinationName);
		keyFrameFollowSource = videoDestination.isKeyFrameIntervalFollowSource();
		keyFrameInterval = videoDestination.getKeyFrameIntervalInterval();
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

	/**
	 * Stores the decoder's picture size and frame rate on the shared session; setupEncoder and
	 * sendVP8CodecConfig read the frame rate back from there.
	 */
	public void setSourceVideoParams(int width, int height, double frameRate)
	{
		synchronized(lock)
		{
			sessionVideo.setDecoderWidth(width);
			sessionVideo.setDecoderHeight(height);
			sessionVideo.setDecoderFrameRate(frameRate);
		}
	}

	/**
	 * Configures the native encoder one step at a time, and each step runs only when the previous
	 * one returned 0: buffer crop or source rect, add encoder, defaults, frame rate, bitrate,
	 * frame size, key frame follow, GPU id, optional custom parameters, optional parameter
	 * logging, initialize. A failed step logs a warning and skips every later step, yet
	 * setSetup(true) and the setup notification still happen at the end in all cases, including an
	 * exception.
	 */
	public void setupEncoder()
	{
		long err = 0L;

		try
		{
			if (!videoDestination.isPassThrough() && !videoDestination.isDisable())
			{
				TranscoderVideoFrameSizeHolder encoderFrameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
				// Null means init never registered this frameSize with the session, so no frame
				// index exists and the encoder is not created at all.
				if (encoderFrameSizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 58 - -39) + destinationName + Base64.replace(13 + 4, "") + frameSize.toString());
				}
				else
				{
					frameSizeIndex = encoderFrameSizeHolder.getFrameIndex();

					videoDestination.setFrameSizeIndex(frameSizeIndex);
					int[] crop = videoDestination.getCrop();
					int[] srcRect = videoDestination.getSrcRect();

					// Frame rate given to the encoder is the decoder rate reduced by skipping; for
					// example 30 fps with skipFrameCount 2 sends one frame in three, giving 10
					// fps.
					double frameRate = sessionVideo.getDecoderFrameRate();
					if (skipFrameCount > 0)
						frameRate /= skipFrameCount + 1;
					
					// Crop wins over srcRect when both are set. Both arrays are read as four
					// values here, so they need at least four elements.
					if(crop != null)
					{
						long[] longCrop = new long[4];
						for(int i=0;i<4;i++)
							longCrop[i] = crop[i];
						 nativeSession.videoEncoderBufferSetCrop(nativeObj, frameSizeIndex, longCrop);
					}
					else if(srcRect != null)
					{						
						long[] longSrcRect = new long[4];
						for(int i=0;i<4;i++)
							longSrcRect[i] = srcRect[i];
						 nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameSizeIndex, longSrcRect);
					}
					
					TranscoderLongByReference longByRef = new TranscoderLongByReference();
					// The new encoder's id comes back through longByRef; it is only read after a
					// zero return code.
					err = nativeSession.videoEncoderAdd(nativeObj, videoDestination.getCodec(), videoDestination.getImplementation(), longByRef);

					if (err != 0L)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 12 + 35) + destinationName + Base64.replace(-61 - 51, "") + FLVUtils.videoCodecToString(videoDestination.getCodec()));
					}
					else
					{
						encoderId = longByRef.value;
						// Maps the encoder id to the destination name so native log output can be
						// tied to this destination.
						transcodingSession.addLogContextMap(Base64.replace(82 - 76, "") + encoderId, destinationName);
						doNativeLogging();

						// encoder defaults
						err = nativeSession.videoEncoderSetDefaults(nativeObj, encoderId, profileId, defaultsValue);
						doNativeLogging();

						if (err != 0L)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 843 / 131) + destinationName + JSON.insert("", 70 + 36) + FLVUtils.videoCodecToString(videoDestination.getCodec()) + JSON.insert("", -48 - 15) + err);
						}
						else
						{
							// frame rate
							err = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderId, frameRate);
							doNativeLogging();
							if (err != 0L)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 5 * 59) + destinationName + Base64.replace(26 + 73, "") + FLVUtils.videoCodecToString(videoDestination.getCodec()) + Base64.replace(37 * 61, "") + err);
							}
							else
							{
								// bitrate
								err = nativeSession.videoEncoderSetBitrate(nativeObj, encoderId, videoDestination.getBitrate());
								doNativeLogging();
								if (err != 0L)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(33 * 37, "") + destinationName + Base64.replace(98 + 74, "") + FLVUtils.videoCodecToString(videoDestination.getCodec()) + Base64.replace(13 * 61, "") + err);
								}
								else
								{
									// frame size
									err = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderId, encoderFrameSizeHolder.getActualWidth(), encoderFrameSizeHolder.getActualHeight());
									doNativeLogging();
									if (err != 0L)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(38 + 97, "") + destinationName + Base64.replace(200 / 38, "") + FLVUtils.videoCodecToString(videoDestination.getCodec()) + Base64.replace(25 * 19, "") + err);
									}
									else
									{
										// The source-following flag is passed as 1 or 0; when it
										// is 0, run() sends keyFrameOverrideFlag values to force
										// or suppress key frames.
										err = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderId, videoDestination.isKeyFrameIntervalFollowSource() ? 1L : 0L);
										doNativeLogging();
										if (err != 0L)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(51 - 21, "") + destinationName + JSON.insert("", -51 - 29) + FLVUtils.videoCodecToString(videoDestination.getCodec()) + JSON.insert("", 511 / 90) + err);
										}
										else
										{
											err = nativeSession.videoEncoderSetGPUID(nativeObj, encoderId, videoDestination.getGPUID());
											doNativeLogging();
											if (err != 0L)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(76 + 29, "") + destinationName + Base64.replace(-24 - 37, "") + FLVUtils.videoCodecToString(videoDestination.getCodec()) + JSON.insert("", -38 - 62) + err);
											}
											else
											{
												Map<String,String> encodingParametersMap = videoDestination.getEncodingParameters();
												// Custom parameters are optional; a failure applying
												// them is logged but, unlike the steps above, does
												// not stop initialization.
												if(encodingParametersMap != null && encodingParametersMap.size() > 0)
												{
													// Converts the name/value map into native parameter
													// values valid for this codec and implementation; an
													// empty result means nothing is sent.
													List<TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParametersMap, videoDestination.getCodec(), videoDestination.getImplementation());
													if(parameterList != null && parameterList.size() > 0)
													{
														TranscoderNativeParameterValue[] arrayParameterList = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
														err = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderId, arrayParameterList);
														doNativeLogging();
														if(err != 0L)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 1123 / 174) + destinationName + Base64.replace(21 * 25, "") + FLVUtils.videoCodecToString(videoDestination.getCodec()) + JSON.insert("", 21 - 33) + err);
														}
													}
												}	
												
												if(videoDestination.isLogEncodingParameters())
												{
													// Asks for the full parameter list of this codec and
													// implementation so the native encoder can fill in
													// the current values for logging.
													List<TranscoderNativeParameterValue> logParameterList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(videoDestination.getCodec(), videoDestination.getImplementation(), true);
													if(logParameterList != null && logParameterList.size() > 0)
													{
														TranscoderNativeParameterValue[] arrayLogParameterList = logParameterList.toArray(new TranscoderNativeParameterValue[logParameterList.size()]);
														err = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderId, arrayLogParameterList);
														doNativeLogging();
														if(err != 0L)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(311 / 46, "") + destinationName + JSON.insert("", 53 * 47) + FLVUtils.videoCodecToString(videoDestination.getCodec()) + JSON.insert("", 16 + 15) + err);
														}
														else
														{ 															
															// Sorting by settingIndex logs parameters in index
															// order; two holders with the same index keep only
															// the last one. Each element must be a
															// TranscoderNativeParameterHolder, or the cast
															// throws into the outer catch and setup ends.
															TreeMap<Integer, TranscoderNativeParameterHolder> logHolderMap = new TreeMap<Integer, TranscoderNativeParameterHolder>();
															
															for (int i = 0; i < arrayLogParameterList.length; i++)
															{
																TranscoderNativeParameterHolder paramHolder = (TranscoderNativeParameterHolder)arrayLogParameterList[i];
																logHolderMap.put(new Integer(paramHolder.settingIndex), paramHolder);
															}
															
															WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
															logger.info(JSON.insert("", 12 + 124) + destinationName + Base64.replace(41 - -16, ""));
															
															Set<Integer> keys = logHolderMap.keySet(); 	
															for (Integer key: keys)
															{
																TranscoderNativeParameterHolder paramHolder = logHolderMap.get(key);															
																logger.info(JSON.insert("", 47 * 47) + paramHolder.dataTypeToString() + JSON.insert("", 253 / 63) + paramHolder.getDescription());															
																logger.info(paramHolder.getGroupName() + "" + paramHolder.getVariableName() + JSON.insert("", 53 * 49) + paramHolder.valueToString());
															}											
														}													
													}												
												}	
												
												// initialize
												err = nativeSession.videoEncoderInitialize(nativeObj, encoderId);
												doNativeLogging();
												if (err != 0L)
												{
													WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 708 / 141) + destinationName + JSON.insert("", 37 * 53) + FLVUtils.videoCodecToString(videoDestination.getCodec()) + Base64.replace(499 / 153, "") + err);
												}
												else
												{
													// Takes the session video lock before the encode
													// state's own lock, so other code that holds both
													// must use the same order. The encode state is
													// fetched again here rather than taken from the
													// field.
													synchronized(lock)
													{
														TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.getEncode(destinationName);
														if (sessionVideoEncode != null)
														{
															synchronized(sessionVideoEncode.getLock())
															{
																// Records the actual encoded size and reduced frame
																// rate, which may differ from the requested size
																// after rounding.
																sessionVideoEncode.setEncoderWidth((int)encoderFrameSizeHolder.getActualWidth());
																sessionVideoEncode.setEncoderHeight((int)encoderFrameSizeHolder.getActualHeight());
																sessionVideoEncode.setEncoderFrameRate(frameRate);
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(-59 - -26, "") + destinationName + Base64.replace(55 * 13, "") + err);
		}

		// Marks setup as done even when the encoder failed to configure, so whatever waits on this
		// notification is not left waiting.
		sessionVideoEncode.setSetup(true);
		liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
		
	}
	
	/**
	 * Builds one info line from the destination name, bitrate and, when codec info is known,
	 * codec, profile, level, coded and display size and frame rate. For codec id 7 the profile and
	 * level go through the H.264 name helpers; other codecs show the raw numbers.
	 */
	private final void logCodecInfo()
	{
        MediaCodecInfoVideo mci = sessionVideoEncode.getCodecInfo();
        
        StringBuffer buf = new StringBuffer();
        buf.append(Base64.replace(364 / 70, "") + destinationName + JSON.insert("", 8 - 13));
        buf.append(Base64.replace(1013 / 253, "") + videoDestination.getBitrate() + Base64.replace(58 + 41, ""));

        if (mci != null)
        {
        	buf.append(JSON.insert("", 95 + 57) + FLVUtils.videoCodecToString(mci.getCodecId()) + Base64.replace(1205 / 242, ""));
	        buf.append(Base64.replace(37 * 55, "") + (mci.getCodecId() == 7 ? H264Utils.profileIDCToString(mci.getVideoProfile()) : mci.getVideoProfile()+"") + Base64.replace(247 / 38, ""));
	        buf.append(JSON.insert("", -22 - 21) + (mci.getCodecId() == 7 ? H264Utils.levelIDCToString(mci.getVideoLevel()) : mci.getVideoLevel()+"") + JSON.insert("", 17 * 41));
	        buf.append(JSON.insert("", 460 / 87) + mci.getVideoWidth() + "" + mci.getVideoHeight() + JSON.insert("", 41 + 88));
	        buf.append(Base64.replace(55 - -59, "") + mci.getDisplayWidth() + "" + mci.getDisplayHeight() + Base64.replace(1057 / 253, ""));
	        buf.append(JSON.insert("", 353 / 76) + mci.getFrameRate());        
        }
        
	    // Logs only when getAndSetLogStop() returns false, so repeated config packets do not
	    // repeat the line after the flag is set.
	    if (!videoDestination.getAndSetLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(buf.toString(), null, JSON.insert("", 10 + 35), "", 200, liveStreamTranscoder.getStreamName());
		}
	}

	/**
	 * Queues an AMF packet that bypasses the encoder; run() forwards it unchanged in queue order
	 * with the encoded frames.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));

			runIfNeeded();
		}
	}

	/**
	 * Queues a decoded frame for encoding under the shared lock, then runIfNeeded is called while
	 * the lock is still held.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(decodedFrame));

			runIfNeeded();
		}
	}

	/**
	 * Calls the native preprocess step on this destination's slot for the frame; runs without the
	 * lock, and errors are only logged.
	 */
	public void preprocessEncoderFrame(TranscoderDecodedFrame decodedFrame)
	{
		try
		{
			// Wraps the running frame number into the range 0 to getEncoderTotalFrames() - 1; for
			// example frame 10 with 4 total gives slot 2. A total of 0 throws, which the catch
			// below logs.
			long frameIndex = decodedFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames();
			long err = nativeSession.videoEncoderPreprocessFrame(nativeObj, encoderId, frameIndex, frameSizeIndex);
			doNativeLogging();
			if (err != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.insert("", 19 * 57) + destinationName + Base64.replace(71 - 16, "") + err);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace(25 + 106, "") + destinationName + JSON.insert("", 47 * 45) + e.toString());
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// An inactive worker reports no work even when frames are still queued, so it is not
			// scheduled again.
			if (!active)
				return false;
			return frameQueue.size() > 0;
		}
	}
	
	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}
	
	
	/**
	 * Sends one encoded H.264 packet, first optionally copying the source's caption SEI into it.
	 * It returns true whenever the packet had data, even if delivery below threw, because the
	 * inner catch only logs. The encodeFrameHolder argument is not read.
	 */
	public boolean sendH264Frame(TranscoderEncodeFrameHolder encodeFrameHolder, TranscoderPacket packet) 
	{
	    boolean isOK = false;
	    try 
	    {
	        if (packet.buffer != null && packet.len > 0L)
	        {
	            // The packet's timecode offset becomes the 24-bit composition time in the header,
	            // while packet.timecode is the timestamp used for delivery.
	            long timecode = packet.timecodeOffset;
	            if(videoDestination.isCopyCEA608CaptionsFromSourceStream())
	            {
	            	// Only this destination's own skip count is checked; with frames dropped,
	            	// source captions are not copied and a warning is logged once.
	            	if(skipFrameCount > 0)
	            	{
	            		if(captionWarningPending)
	            		{
	            			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(-65 - -13, "") + destinationName + Base64.replace(119 + 124, ""));
	            			captionWarningPending = false;
	            		}
	            	}
	            	else
	            	{
		            	// Source frame info is looked up by the packet's presentation time,
		            	// timecode plus offset, so captions are taken from the matching source
		            	// frame.
		            	TranscoderVideoFrameInfo videoFrameInfo = sourceVideo.getFrameInfo(packet.timecode + packet.timecodeOffset);
		            	if(videoFrameInfo != null)
		            	{
		            		H264SEIMessage cea608Message = null;
		            		List<IPacketFragment> seiFragments = videoFrameInfo.getSEINALUnits();
		            		if(seiFragments != null)
		            		{
		            			for(IPacketFragment nalUnit: seiFragments)
		            			{     		
		            				H264SEIMessages allSEIMessages = new H264SEIMessages();
		            				// Parses each source SEI NAL unit; the first unit that yields
		            				// no messages ends the whole search, so later units are not
		            				// examined.
		            				H264SEIMessages.extractSEIMessagesFromSEIUnit(allSEIMessages, 0, nalUnit.getBuffer(), nalUnit.getOffset(), nalUnit.getLen());
		            				if(allSEIMessages.isEmpty())
		            					break;
	            					// iterate for the cea608 message
	            					int numSEIMessages = allSEIMessages.getMessageCount(); 
	            					for(int i=0;i<numSEIMessages; i++)
	            					{
	            						H264SEIMessage seiMessage = allSEIMessages.getMessage(i);
	            						// The first SEI message with payload type 4 is taken as
	            						// the caption message; the search stops at the first
	            						// match.
	            						if(seiMessage.getPayloadType() == 4L)
	            						{
	            							cea608Message = seiMessage;
	            							break;
	            						}		            						
	            					}
	            					// caption message found
	            					if(cea608Message != null)
	            						break;
		            			}
		            		}
		            		
		            		// add caption stuff to the encoded buffer 
		            		if(cea608Message != null)
		            		{
		            			// extract existing SEI messages from encoded packet
		            			H264SEIMessages allSEIMessages = H264SEIMessages.extractSEIMessages(packet.buffer, 0, (int)packet.len, nalUnitLen);
		            			if(allSEIMessages != null)
		            			{
		            				int numSEIMessages = allSEIMessages.getMessageCount(); 
		            				for(int i=0;i<numSEIMessages; i++)
		            				{
		            					H264SEIMessage seiMessage = allSEIMessages.getMessage(i);
		            					// Removes the encoder's own type 4 message, only the first
		            					// one, so the source's message replaces it instead of
		            					// adding a second.
		            					if(seiMessage.getPayloadType() == 4L)
		            					{
		            						allSEIMessages.removeMessage(i);
		            						break;
		            					}		            						
		            				}
		            			}
		            			else
		            				allSEIMessages = new H264SEIMessages();
		            			
		            			// The unit id of -1 is set on the copied message before it is
		            			// added to the packet's SEI messages for injection.
		            			cea608Message.setSEIUnitID(-1);
		            			allSEIMessages.addMessage(cea608Message);
		            			allSEIMessages.setModified(true);
		            			// Injection rebuilds the packet data, so both buffer and len are
		            			// replaced; len must follow the new buffer length for the header
		            			// and delivery below.
		            			packet.buffer = allSEIMessages.injectSEIMessages(packet.buffer, 0, (int)packet.len, nalUnitLen).toByteArray(true);
		            			packet.len = packet.buffer.length;
		            		}
		            	}
		            }
	            }
	            
	            // Builds the FLV video tag header: codec id in the low nibble and frame type in
	            // the high nibble, packet type 1 for coded frames, then the composition time as 24
	            // bits, big-endian. For codec 7, frame type 1 and offset 33 the bytes are 0x17, 1,
	            // 0, 0, 33; an offset of -1 gives 0xFF in all three time bytes.
	            byte[] header = new byte[5];
	            header[0] = (byte) (codec + (packet.frameType << 4));
	            header[1] = 1;
	            header[2] = (byte) ((timecode >> 16) & 0xFF);
	            header[3] = (byte) ((timecode >> 8) & 0xFF);
	            header[4] = (byte) (timecode & 0xFF);
	
	            try 
	            {
	                TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
	                // With a packet sorter, header and payload go in as two fragments of one
	                // holder and the sorter delivers them; otherwise they are written straight to
	                // the publisher.
	                if (packetSorterSession != null)
	                {
	                    TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode);
	                    holder.addFragment(header, 0, header.length);
	                    holder.addFragment(packet.buffer, 0, (int) packet.len);
	                    packetSorterSession.addVideoPacket(destinationName, holder);
	                }
	                else
	                {
	                    // The destination lock keeps the three publisher writes together so no
	                    // other writer's data lands between startVideoData and the two adds. A
	                    // null publisher drops the packet silently.
	                    synchronized(sessionDestination.getLock()) 
	                    {
	                        Publisher publisher = sessionDestination.getPublisher();
	                        if (publisher != null) 
	                        {
	                            publisher.startVideoData((int) (packet.len + header.length), packet.timecode);
	                            publisher.addVideoDataInc(header, 0, header.length);
	                            publisher.addVideoDataInc(packet.buffer, 0, (int) packet.len);
	                        }
	                    }
	                }
	            } 
	            catch (Exception e)
	            {
	                WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace(28 - 54, "") + destinationName + Base64.replace(85 + 35, "") + e.toString());
	            }
	            isOK = true;
	        }
	    } 
	    catch (Exception e) 
	    {
	        WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 121 + 34) + destinationName + JSON.insert("", -44 - -29) + e.toString());
	    }
	    return isOK;
	}

	/**
	 * Same delivery as H.264 but with no caption handling, and the composition time bytes are
	 * always zero.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet) 
	{
	    boolean isOK = false;
	    try 
	    {
	        if (packet.buffer != null && packet.len > 0L)
	        {
	            long timecode = 0;
	            
	            byte[] header = new byte[5];
	            header[0] = (byte) (codec + (packet.frameType << 4));
	            header[1] = 1;
	            header[2] = (byte) ((timecode >> 16) & 0xFF);
	            header[3] = (byte) ((timecode >> 8) & 0xFF);
	            header[4] = (byte) (timecode & 0xFF);
	            
	            try 
	            {
	                TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
	                if (packetSorterSession != null)
	                {
	                    TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode);
	                    holder.addFragment(header, 0, header.length);
	                    holder.addFragment(packet.buffer, 0, (int) packet.len);
	                    packetSorterSession.addVideoPacket(destinationName, holder);
	                }
	                else
	                {    		
		                synchronized(sessionDestination.getLock())
		                {
		                    Publisher publisher = sessionDestination.getPublisher();
		                    if (publisher != null)
		                    {
		                    	publisher.startVideoData((int) (packet.len + header.length), packet.timecode);
		                        publisher.addVideoDataInc(header, 0, header.length);
		                        publisher.addVideoDataInc(packet.buffer, 0, (int) packet.len);
		                    }
		                }
	                }
	            } 
	            catch (Exception e) 
	            {
	                WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 15 * 27) + destinationName + Base64.replace(-9 - -30, "") + e.toString());
	            }
	            isOK = true;
	        }
	    } 
	    catch (Exception e) 
	    {
	        WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 95 + 25) + destinationName + Base64.replace(7 + 8, "") + e.toString());
	    }
	    return isOK;
	}

	/**
	 * H.263 output carries only a one-byte header, codec id plus frame type in the high nibble,
	 * with no packet type or composition time.
	 */
	public boolean sendH263Frame(TranscoderPacket packet) 
	{
	    boolean isOK = false;
	    try 
	    {
	        if (packet.buffer != null && packet.len > 0L)
	        {
	            byte[] header = new byte[1];
	            header[0] = (byte) (codec + (packet.frameType << 4));
	            
	            try 
	            {
	                TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
	                if (packetSorterSession != null)
	                {
	                    TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode);
	                    holder.addFragment(header, 0, header.length);
	                    holder.addFragment(packet.buffer, 0, (int) packet.len);
	                    packetSorterSession.addVideoPacket(destinationName, holder);
	                } 
	                else
	                {
	    		        synchronized(sessionDestination.getLock())
	    		        {
	    		            Publisher publisher = sessionDestination.getPublisher();
	    		            if (publisher != null)
	    		            {
	    		            	publisher.startVideoData((int) (packet.len + header.length), packet.timecode);
	    		                publisher.addVideoDataInc(header, 0, header.length);
	    		                publisher.addVideoDataInc(packet.buffer, 0, (int) packet.len);
	                        }
	    		        }
	                }
	            } 
	            catch (Exception e) 
	            {
	                WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 199 / 37) + destinationName + JSON.insert("", -62 - 18) + e.toString());
	            }
	            isOK = true;
	        }
        } 
	    catch (Exception e) 
	    {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 17 * 21) + destinationName + JSON.insert("", 29 * 59) + e.toString());
        }
	    return isOK;
	}

	/**
	 * Forwards a pass-through AMF packet's data as it is, using the packet's absolute timecode,
	 * through the sorter or directly to the publisher.
	 */
	public boolean sendPassThroughPacket(AMFPacket amfPacket)
	{
		boolean isOK = false;
		try
		{
	        TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
        	if (packetSorterSession != null)
        	{
        		TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, 9, amfPacket.getAbsTimecode());
        		holder.addFragment(amfPacket.getData(), 0, amfPacket.getSize());
        		packetSorterSession.addVideoPacket(destinationName, holder);
        	}
        	else
        	{
        		synchronized(sessionDestination.getLock())
        		{
        			Publisher publisher = sessionDestination.getPublisher();
        			if (publisher != null)
        				publisher.addVideoData(amfPacket.getData(), 0, amfPacket.getSize(), amfPacket.getAbsTimecode());
        		}
        	}
        	isOK=true;
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 46 + 60) + destinationName + JSON.insert("", 57 * 5) + e.toString());
		}
		return isOK;
	}

	/**
	 * Always succeeds so that run() clears the pending config flag and sends H.263 frames right
	 * away.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket packet)
	{
	    // provides no codec config data
	    return true;
	}

	/**
	 * Builds codec info from the encoder's actual frame size and reduced frame rate, publishes it
	 * to the session, destination and transcoder, then sends a config packet made from WebM track
	 * data. If the frame size holder is missing the call throws, the outer catch returns false,
	 * and run() tries again with the next packet.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
	    boolean isOK = false;
	    try 
	    {
	        MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
	        TranscoderVideoFrameSizeHolder fsh = sessionVideo.getEncoderFrameSize(frameSize);
	        videoCodecInfo.setCodecId(8);
	        videoCodecInfo.setVideoWidth((int)fsh.getActualWidth());
	        videoCodecInfo.setVideoHeight((int)fsh.getActualHeight());
	        videoCodecInfo.setDisplayWidth((int)fsh.getActualWidth());
	        videoCodecInfo.setDisplayHeight((int)fsh.getActualHeight());
	
	        double frameRate = sessionVideo.getDecoderFrameRate();
	        if (skipFrameCount > 0)
	        	frameRate /= skipFrameCount + 1;
	        // A decoder frame rate of zero or less leaves the frame rate unset in the codec info.
	        if (frameRate > 0.0)
	        	videoCodecInfo.setFrameRate(frameRate);
	
	        sessionVideoEncode.setCodecInfo(videoCodecInfo);
	        sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, videoCodecInfo);
	        liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, videoCodecInfo);
	        
	        logCodecInfo();
	        
	        byte[] vp8Header = WebMUtils.videoCodecConfigToWebMTrack(videoCodecInfo, 0, 5);
	        // VP8 codec id with key frame type
	        vp8Header[0] = (byte) (8 + (1 << 4));
	        vp8Header[1] = 0x0;
	        vp8Header[2] = 0x0;
	        vp8Header[3] = 0x0;
	        vp8Header[4] = 0x0;
	
	        try 
	        {
	            TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
	            if (packetSorterSession != null)
	            {
	                TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode);
	                holder.addFragment(vp8Header, 0, vp8Header.length);
	                // Only the config bytes are sent; the encoded packet's own data is not part of
	                // this message.
	                packetSorterSession.addVideoPacket(destinationName, holder);
	            }
	            else
	            {
			        synchronized(sessionDestination.getLock())
			        {
			            Publisher publisher = sessionDestination.getPublisher();
			            if (publisher != null)
			            {
		            		publisher.startVideoData(vp8Header.length, packet.timecode);
			                publisher.addVideoDataInc(vp8Header, 0, vp8Header.length);
			            }
			        }
	            }

	        } 
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace(-59 - 34, "") + destinationName + JSON.insert("", -48 - -36) + e.toString());
	        }
	
	        isOK = true;
	    } 
	    catch (Exception e) 
	    {
	        WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace(745 / 237, "") + destinationName + JSON.insert("", 57 + 25) + e.toString());
	    }
	
	    return isOK;
	}

	/**
	 * Derives the codec config from the encoded H.264 packet itself: extracts its parameter sets,
	 * turns them into an AVCC record, decodes that for profile, level, sizes and frame rate, and
	 * sends the AVCC with a sequence header. Any step returning null leaves the result false, so
	 * run() keeps the frame back and tries again on the next packet.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
	    boolean isOK = false;
	    
	    try 
	    {
	    	if (packet.buffer != null && packet.len > 0L)
	    	{
				RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int) packet.len);
				if (codecConfigInfo != null)
				{
		            byte[] avcc = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
		            if (avcc != null)
		            {
			            H264CodecConfigInfo h264CodecInfo = H264Utils.decodeAVCC(avcc, 0);
			            
			            if (h264CodecInfo != null)
			            {
				            MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
				            videoCodecInfo.setCodecId(7);
				            videoCodecInfo.setVideoLevel(h264CodecInfo.levelIDC);
				            videoCodecInfo.setVideoProfile(h264CodecInfo.profileIDC);
				            videoCodecInfo.setVideoWidth(h264CodecInfo.width);
				            videoCodecInfo.setVideoHeight(h264CodecInfo.height);
				            videoCodecInfo.setDisplayWidth(h264CodecInfo.displayWidth);
				            videoCodecInfo.setDisplayHeight(h264CodecInfo.displayHeight);
				            videoCodecInfo.setFrameRate(h264CodecInfo.frameRate);
				            videoCodecInfo.setCodecConfig(avcc);
				
				            // Records the NAL length size from the AVCC so sendH264Frame can parse
				            // SEI messages in later encoded packets.
				            nalUnitLen = h264CodecInfo.nalUnitLen;
				
				            sessionVideoEncode.setCodecInfo(videoCodecInfo);
				            sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, videoCodecInfo);
				            liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, videoCodecInfo);
				            
				            logCodecInfo();
				            
				            int timecode = 0;
				
				            byte[] header = new byte[5];
				            // Header for the config record: codec plus key frame type (0x17 for
				            // codec 7), packet type 0 instead of 1, and zero composition time.
				            header[0] = (byte)(codec + (1 << 4));
				            header[1] = 0;
				            header[2] = (byte) ((timecode >> 16) & 0xFF);
				            header[3] = (byte) ((timecode >> 8) & 0xFF);
				            header[4] = (byte) (timecode & 0xFF);
				
				            try 
				            {
				                TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
				                if (packetSorterSession != null)
				                {
				                    TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode);
				                    holder.addFragment(header, 0, header.length);
				                    holder.addFragment(avcc, 0, avcc.length);
				                    packetSorterSession.addVideoPacket(destinationName, holder);
				                }
				                else
				                {
							        synchronized(sessionDestination.getLock())
							        {
							            Publisher publisher = sessionDestination.getPublisher();
							            if (publisher != null)
							            {
							            	publisher.startVideoData(avcc.length + header.length, packet.timecode);
							                publisher.addVideoDataInc(header, 0, header.length);
							                publisher.addVideoDataInc(avcc, 0, avcc.length);
							            }
							        }
				                }
				            } 
				            catch (Exception e)
				            {
				            	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace(32 + 111, "") + destinationName + Base64.replace(692 / 105, "") + e.toString());
				            }
				
				            isOK = true;
			            }
		            }
			    }
	    	}
	    } 
	    catch (Exception e) 
	    {
	        WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace(15 * 3, "") + destinationName + JSON.insert("", -57 - -6) + e.toString());
	    }
	
	    return isOK;
	}

	/**
	 * Sets the stream's published video codec id under the destination lock; a destination without
	 * a publisher is skipped.
	 */
	public void setPublishCodec(int codecId)
	{
		// inform publisher what video codec we are outputting
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishVideoCodecId(codecId);
		}
	}

	/**
	 * Worker loop: removes queued items one at a time under the lock, encodes or forwards each
	 * outside the lock, and returns once the worker is inactive, the queue is empty or the cycle
	 * budget is spent. An exception is logged and the loop starts again; i is not reset, so the
	 * budget carries over.
	 */
	public void run()
	{
		int i = 0;
		
		while (true)
		{
			try
			{
				while (true)
				{
					TranscoderEncodeFrameHolder frameHolder = null;
			
					synchronized(lock)
					{
						boolean exit = false;
						// i is checked before it grows, so up to maxCycleCount + 1 items are
						// handled per run; for example with maxCycleCount 2, items are taken at i
						// = 0, 1 and 2 and the worker stops at 3.
						if (!active || i++>maxCycleCount || frameQueue.size() == 0)
							exit = true;
						else
							frameHolder = frameQueue.remove(0);
			
						if (exit)
						{
							// Clears the running flag and calls runIfNeeded while still holding
							// the lock, the same lock the add methods use when they queue work.
							isRunning = false;
							runIfNeeded();
							return;
						}
					}
			
					if (frameHolder.encoderNextFrame != null)
					{
						boolean sendFrame = true;
						synchronized(lock)
						{
							boolean oc = sessionVideoEncode.isKeyFramesOnly();
							// The destination's own skip count and the session encode state's
							// count add up. Example with a total of 2: a key frame is sent and
							// resets the counter, the next two non-key frames are dropped, the
							// third is sent and resets it, so one in three goes out.
							int _skipFrameCount = skipFrameCount + sessionVideoEncode.getSkipFrameCount();
							int skippedFrames = sessionVideoEncode.getFramesSkipped();
							if (oc)
							{
								// In key-frames-only mode only frame type 1 is encoded and the
								// skip counter is kept at zero.
								if (frameHolder.encoderNextFrame.frameType == 1L)
									sendFrame = true;
								else
									sendFrame = false;
								skippedFrames = 0;
							}
							else
							{
								if (_skipFrameCount > 0)
								{
									if (frameHolder.encoderNextFrame.frameType != 1L && skippedFrames < _skipFrameCount)
									{
										sendFrame = false;
										skippedFrames++;
									}
									else
										skippedFrames = 0;
								}
								else
									skippedFrames = 0;
							}
							
							// A disabled destination still updates the skip counter, and its
							// frames are still marked done below; they are just never encoded.
							if(disabled) {
								 sendFrame = false;
							}
							
							sessionVideoEncode.setFramesSkipped(skippedFrames);
						}
						
						if (sendFrame)
						{
							try
							{
								List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
			
						        long keyFrameOverrideFlag = 0;
								// set force keyframe on or off
								long framenum = incFrameCount();
								if(!keyFrameFollowSource)
									keyFrameOverrideFlag =(framenum % keyFrameInterval) == 0 ? 1 : 2;
						        sessionVideoEncode.notifyOnBeforeEncodeFrame(videoDestination, framenum);
						        
								long err = 0L;
			
								// Same slot mapping as preprocessEncoderFrame, so the encoder
								// reads the buffer the preprocess step prepared.
								long frameIndex = frameHolder.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames();
								err = nativeSession.videoEncoderAddFrame(nativeObj, encoderId, frameIndex, frameSizeIndex, keyFrameOverrideFlag);
								doNativeLogging();
								if (err != 0L)
								{
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.insert("", 693 / 167) + destinationName + JSON.insert("", 675 / 102) + err);
								}

								// Encoded output can lag input, so this call can return zero, one
								// or several packets, each sent below.
								err = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderId, packetList);
								doNativeLogging();
								if (err != 0L)
								{
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.replace(227 / 55, "") + destinationName + Base64.replace(25 - -19, "") + err);
								}
									
								if(videoDestination.isFrameGrabAvailable())
								{
									// frame grab
									List<TranscoderFrameGrabHolder> grabHolderList = videoDestination.getAndClearPendingFrameGrabs();
									
									for (TranscoderFrameGrabHolder grabHolder : grabHolderList)
									{																				
										TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame(); 
										videoFrame.setWidth(grabHolder.width);
										videoFrame.setHeight(grabHolder.height);
																			
										nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, frameIndex, frameSizeIndex, videoFrame);
										if(videoFrame.bytes != null)
										{
											TranscoderFrameGrabRunner runnable = new TranscoderFrameGrabRunner(grabHolder, videoFrame);
											liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(runnable);
										}
									}									
			
								}
								
						        sessionVideoEncode.notifyOnAfterEncodeFrame(videoDestination, framenum);
			
								// send packets
						        for (TranscoderPacket packet : packetList)
								{
						        	// The pending config flag is read again for every packet, so a
						        	// config that failed is retried on the next packet, and that
						        	// packet's frame data is not sent until a config succeeds.
						        	boolean preConfigVideo = sessionDestination.isSendPublisherCodecConfigVideo();							        	
						        	// first send codec config
						        	if(preConfigVideo)
						        	{
						        		setPublishCodec(codec);
							            switch (codec) 
							            {
							                case 9:
							                	if(sendH263CodecConfig(packet))
							                		preConfigVideo = false;
							                	break;
							                case 8:
							                	if(sendVP8CodecConfig(packet))
							                		preConfigVideo = false;
							                	break;
							                case 7:
							                	if(sendH264CodecConfig(packet))
							                		preConfigVideo = false;
							                	break;
							                default:
							                	preConfigVideo = false;
							                	break;
							            }
							            
							            // Saves the flag back so the config is sent only once per
							            // destination after a success; codecs outside 7, 8 and 9
							            // clear it without sending anything.
							            sessionDestination.setSendPublisherCodecConfigVideo(preConfigVideo);
						        	}		
			
						        	if(!preConfigVideo)
						        	{
								            // Codecs other than 7, 8 and 9 have no frame sender,
								            // so their packets are dropped.
								            switch (codec) 
								            {
								                case 9:
								                	sendH263Frame(packet);
			
								                	break;
								                case 8:
								                	sendVP8Frame(packet);
			
								                	break;
								                case 7:
									                sendH264Frame(frameHolder, packet);
									                break;
								                default:
								                	break;
								            }
			
						        	}
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.replace(81 - 34, "") + destinationName + Base64.replace(-45 - 59, "") + e.toString());
							}
						}
						
						// Every dequeued frame is marked done, including skipped, disabled and
						// failed ones, so the scaler is not left waiting on it.
						videoScaler.markEncoderFrameDone(frameHolder.encoderNextFrame.encoderNextFrame);
					}
			
					if (frameHolder.packet != null)
					{
			        	// An item whose holder carries an AMF packet is forwarded without
			        	// encoding, keeping its place in queue order with the encoded frames.
			        	sendPassThroughPacket(frameHolder.packet);
						
					}
					
					// has metadata been updated?
					sessionDestination.sendOnMetadataUpdate();	
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.replace(3 * 59, "") + e.toString());
				// After logging, the outer while loop starts processing again with the same cycle
				// counter.
				e.printStackTrace();
			}
		}
	}
}
