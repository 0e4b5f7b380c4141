/*
 * Decodes incoming FLV audio packets for a live transcoding session and hands each decoded frame
 * to the session's audio encoder workers. handlePacket queues packets on the shared
 * TranscoderSessionAudio under its lock. run drains that queue, taking a frame slot number from
 * the session for each packet and calling processPacket outside the lock. processPacket learns
 * codec parameters from codec-config or early data packets, publishes them as MediaCodecInfoAudio,
 * creates the native decoder and sets up the encoders. It then decodes frames into a ring of
 * native buffers indexed by slot number modulo the decoder total frames, while pass-through
 * encoders receive the raw packets instead.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	/**
	 * Source that gets setLogStop(true) once the native decoder has been created and its codec
	 * parameters logged.
	 */
	private TranscoderStreamSourceAudio streamSource = null;
	private TranscoderWorkerAudioEncoder audioEncoderWorker = null;
	/**
	 * Shared audio state: packet queue, frame slot counters and codec info. Its lock also becomes
	 * this worker's lock in init.
	 */
	private TranscoderSessionAudio audioSession = null;
	/**
	 * Stays true until a packet yields codec parameters and the decoder has been created, or
	 * skipped because there are no encoders.
	 */
	private boolean needsDecoderInit = true;
	/**
	 * Stays true until setupEncoder has been called once on every encoder worker.
	 */
	private boolean needsEncoderSetup = true;
	/**
	 * Cleared when an MP3 layer 3 stream has a sample rate outside 32000, 44100 and 48000; while
	 * false, no data frame is ever decoded.
	 */
	private boolean sampleRateSupported = true;
	
	/**
	 * MP3 layer from the last parsed header. For MP3, createDecoder passes it to the native
	 * decoder in place of the factory implementation.
	 */
	private int mp3Layer = 3;
	/**
	 * Sample rate from the last parsed MP3 header; the initial -1 fails isSupportedSampleRate.
	 */
	private int mp3SampleRate = -1;
	
	/**
	 * Counts packets rejected by isValidPacket; a warning is logged at counts 0, 250, 500 and so
	 * on.
	 */
	private long unsupportedPacketCount = 0;

    /**
     * Must run before any other call, because it sets lock to the audio session's lock, which
     * every synchronized block here relies on.
     */
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSource)
    {
        super.init(liveStreamTranscoder);
        audioSession = this.transcodingSession.getSessionAudio();
        this.lock = audioSession.getLock();
        this.streamSource = streamSource;
    }
	
    /**
     * Asks the native session for one decoder buffer per decoder total frame, then allocates each
     * with a per-codec sample size and the decoded channel count and sample rate. A native error
     * code is logged and the method returns without throwing.
     */
    private final void createDecoderBuffers(int audioCodec, int channelCount, int sampleRate)
    {
        try
        {
			long err = 0;

			// initialize the buffer count for the decoder
			err = nativeSession.audioDecoderBuffersCreate(nativeObj, audioSession.getDecoderTotalFrames());
			doNativeLogging();
			
			// if there's a problem add a log entry and return
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(1092 / 186, "")+err);
				return;
			}
			
			// set the buffersize 
			long bufferSize = 1024;
			
			switch(audioCodec)
			{
				case 1: // AC3
					bufferSize = 2048;
					break;
				case 2: // MP3
					bufferSize = 2048;
					break;
				case 7:
				case 8:
					bufferSize = 2048;
					break;
				case 10: // AAC
					bufferSize = 1024;
					break;
				case 11: // SPEEX
					bufferSize = 2048;
					break;
			}
			
			// allocate buffers for each frame
			
			err = nativeSession.audioDecoderBuffersAllocate(nativeObj, bufferSize, channelCount, sampleRate);
			doNativeLogging();
			
			// if there's a problem add a log entry
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 576 / 95)+err);
				return;
			}
        }
        catch(Exception ex)
        {
        	WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.insert("", 32 - 12)+ex.toString()); 
        }       
        
    }
    /**
     * Used only for MP3 layer 3; for example 22050 or the unset -1 is rejected.
     */
    final boolean isSupportedSampleRate(int sampleRate)
    {
    	 return (sampleRate == 32000 ||
    			    sampleRate == 44100 ||
    			    sampleRate == 48000);
    }
    
    /**
     * Chooses the native implementation from the transcoder factory, except for MP3, where the
     * parsed layer is used. A layer 3 stream at an unsupported rate is logged, clears
     * sampleRateSupported and returns without creating a decoder. The caller still clears
     * needsDecoderInit, so later data packets are skipped. Otherwise it creates and initializes
     * the native decoder and logs the session codec info.
     */
    private final void createDecoder(int audioCodec)
    {
        try
        {
			long err = 0;
			
			// look for the codec in the factory based on the audio codec
			int decoder = liveStreamTranscoder.getDecoderAudioImplementation(audioCodec);
			
			if (audioCodec == 2) // MP3
			{
				decoder = mp3Layer;
				if (mp3Layer == 3)
				{
					if (!isSupportedSampleRate(mp3SampleRate))
					{
						
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(86 - 41, "")+liveStreamTranscoder.getContextStr()+JSON.insert("", 77 + 7)+mp3SampleRate+Base64.replace(1172 / 206, ""));
						sampleRateSupported = false;
						return;
					}
				}
			}
			
			// create and initialize the native decoder
			
			err = nativeSession.audioDecoderCreate(nativeObj, audioCodec, decoder);
			doNativeLogging();
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(21 * 7, "")+err);
				return;
			}
			
			err = nativeSession.audioDecoderInitialize(nativeObj);
			doNativeLogging();
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(679 / 99, "")+err);
				return;
			}
			
			// Builds a one-line summary of codec, object type, sample rate and channels; if no
			// codec info is set, an empty line is logged.
			MediaCodecInfoAudio codecInfo = audioSession.getCodecInfo();
			StringBuffer sb = new StringBuffer();
			
			// dump the codec config data to a buffer, then dump to the access log
			if (codecInfo != null)
			{
				sb.append(Base64.replace(47 - 34, "")+FLVUtils.audioCodecToString(codecInfo.getCodecId())+Base64.replace(9 * 33, ""));
				sb.append(JSON.insert("", 15 * 37));
				
				// log different codecs
				switch(codecInfo.getCodecId())
				{
					// AAC and MP3 object types are printed through the AAC profile name helper;
					// other codecs print the raw number.
					case 10: // AAC
					case 2: // MP3
						sb.append(AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()));
						break;
					default:
						sb.append(codecInfo.getAudioObjectType()+"");
						break;
				}
				
				sb.append(JSON.insert("", 52 + 51));
				sb.append(Base64.replace(971 / 181, "")+codecInfo.getAudioSampleFrequency()+JSON.insert("", 19 + 118));
				sb.append(Base64.replace(924 / 251, "")+codecInfo.getAudioChannels());
			}

			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+sb.toString()+"", null, Base64.replace(7 + 82, ""), "", 200, this.liveStreamTranscoder.getStreamName());
			streamSource.setLogStop(true);			
        }
        catch(Exception ex)
        {
        	WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.insert("", 550 / 94)+ex.toString()); 
        }       
        
    }

	/**
	 * Work counts as waiting only while active, and it is read under the lock so it agrees with
	 * packets queued by handlePacket.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (active)
			{
				return audioSession.isDecoderWorkWaiting();
			}
		}
		
		return false;
	}

    /**
     * Queuing and the scheduling check happen under one lock, so a packet cannot be queued after a
     * run has decided to stop without runIfNeeded seeing it.
     */
    public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
    {
        synchronized (lock)
        {
            audioSession.addPacket(new TranscoderAMFPacketHolder(amfPacket));
            runIfNeeded();
		}
    }
    
    /**
     * An encoder finishing a slot can free it in the session, which may unblock decoding, so the
     * worker is rescheduled.
     */
    public void markEncoderFrameDone(long lastEncoderFrame)
    {
        synchronized (lock)
        {
            audioSession.markEncoderFrameDone(lastEncoderFrame);
            runIfNeeded();
        }
    }
    
    /**
     * Advancing the decoder's current frame can change the free slots, so the worker is
     * rescheduled.
     */
    public void incDecoderCurrentFrame()
    {
        synchronized (lock)
        {
            audioSession.incDecoderCurrentFrame();
            runIfNeeded();
        }
    }
	
	// loop to handle requests to the decoder queue
	
	public void run()
	{
		boolean doProcessPacket;
		// Counts only packets that reach processPacket; once it exceeds maxCycleCount the run ends
		// and runIfNeeded may schedule a fresh one.
		int cycleCount = 0;
		
        // Slot number for the packet being processed, taken under the lock before the packet is
        // popped.
        long decoderNextFrame = -1;
		AMFPacket amfPacket = null;

		while(true)
		{
			try
			{
				amfPacket = null;
				doProcessPacket = true;
	
				// get the gate
				synchronized (lock)
				{
					// check to see that the transcoder is still active
					if (!active || cycleCount > maxCycleCount)
					{
						// not active or too much work: stop this run and start the next task if needed
						
						isRunning = false;
						// isRunning is cleared before runIfNeeded so that a new run can be
						// scheduled if work remains.
						runIfNeeded();
						return;
					}
					
					// get the next frame to assign a sequence number
					
					decoderNextFrame = audioSession.getDecoderNextFrame();
					
					// A negative slot means none is free. The run stops before popPacket, so the
					// packet stays queued until an encoder frees a slot.
					if (decoderNextFrame < 0)
					{
						// if we run out of frame stop running
						
						isRunning = false;
						runIfNeeded();
						return;
					}
					
					// get the next packet in the list
					TranscoderAMFPacketHolder packetHolder = audioSession.popPacket();
					// The queue is empty; the run ends until handlePacket adds another packet.
					if (packetHolder == null)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					
					// get the packet and the flags
					amfPacket = packetHolder.packet;
					// Null packets and codec config packets are always processed. With a decoder
					// filter of 255, ordinary audio packets are popped here and dropped.
					if (amfPacket == null)
						doProcessPacket = true;
					else if (FLVUtils.isAudioCodecConfig(amfPacket) || audioSession.getDecoderFilter() != 255)
						doProcessPacket = true;
					else
						doProcessPacket = false;
					
					// only count packets that will be processed
					if (doProcessPacket)
						cycleCount++;
				}
				
				// process the packet outside the lock
				if (doProcessPacket)
					processPacket(amfPacket, decoderNextFrame);
			}
			catch(Exception ex)
			{
				// A failing packet is logged and the loop moves on to the next one.
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.replace(1150 / 228, "")+ex.toString());
			}
		}
	}	
	
	/**
	 * Only Speex payloads are checked, through SpeexUtils; every other codec is accepted as is.
	 */
	private final boolean isValidPacket(int audioCodec, byte[] data, int inputOffset, int size, long timecode)
	{
		boolean result = true;
		
		// check the packet
		switch(audioCodec)
		{
			case 11: // SPEEX
				result = SpeexUtils.validatePacket(data, inputOffset, size);
				break;
		}
		
		return result;
	}
    
	/**
	 * Runs outside the lock for one popped packet and its slot number: it handles pass-through,
	 * learns codec parameters, performs one-time decoder and encoder setup, and finally decodes
	 * data frames.
	 */
	@SuppressWarnings("unused")
    private final void processPacket(AMFPacket amfPacket, long packetDecoderNextFrame)
    {
        try
        {
			long err = 0;
			// Size of the native buffer ring; a slot maps to a buffer by modulo, so slot 13 with 8
			// frames uses buffer 5.
			long decoderTotalFrames = audioSession.getDecoderTotalFrames();
	
			boolean ready = true;
			
			List<TranscoderWorkerAudioEncoder> audioEncoderWorkers = this.transcodingSession.getAudioEncoderWorkers();
			
			// Only type 8 (audio) packets do anything; null packets and other types fall through.
			if (amfPacket != null && amfPacket.getType() == 8) // audio
			{
				// Pass-through encoders get the packet itself. If every encoder is pass-through,
				// the frame is marked sent and all encoder frames done, and ready=false skips
				// decoding, though codec parsing below still runs.
				if (audioSession.getPassThroughCount() > 0)
				{
					int activeEncoderCount = 0;
					for(TranscoderWorkerAudioEncoder audioEncoder : audioEncoderWorkers)
					{
						if (audioEncoder.isPassThrough())
							audioEncoder.addPassThroughPacket(amfPacket);
						else
							activeEncoderCount++;
					}
					
					// if there are no active encoders then all the work is done
					if (activeEncoderCount == 0)
					{
						synchronized(lock)
						{
			                audioSession.incDecoderSentFrames();
			                audioSession.markEncoderAllFramesDone();
						}
						ready = false;
					}
				}
					
				boolean processCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
				byte[] data = amfPacket.getData();
				int inputSize = amfPacket.getSize();
				
				// skip packets that are too small to carry any data
				if (inputSize > 2)
				{
					long absTimecode = amfPacket.getAbsTimecode();
					// The codec id comes from the first byte, the FLV audio tag header, and the
					// payload normally starts right after it.
					int audioCodec = FLVUtils.getAudioCodec(data[0]);
					int inputOffset = 1;
					
					// AAC has an extra packet-type byte, so its payload starts at offset 2.
					if (audioCodec == 10) // AAC
					{
						inputOffset++;	// skip over the AAC packet type byte
					}
					
					boolean hasValidFrame = false;
					
					if (processCodecConfig)
					{
						long options = 0;
						
						// if the incoming codec is AAC, it's safe to build a shared codec config from the 
						// flv data
						
						if (audioCodec == 10) // AAC
						{
							// The AAC config is copied from offset 2 to the end of the packet; for
							// example, a 4-byte packet gives a 2-byte config.
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, inputOffset);
							
							if (aacFrame != null)
							{
								byte[] aacCodecConfig = new byte[amfPacket.getSize()-inputOffset];
								System.arraycopy(data, inputOffset, aacCodecConfig, 0, aacCodecConfig.length);
								
									MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();;

								codecInfo.setCodecId(10);
								codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								codecInfo.setAudioChannels(aacFrame.getChannels());
								codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								codecInfo.setCodecConfig(aacCodecConfig);
								
								audioSession.setCodecInfo(codecInfo);
								
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
							}
						}
						
						// Set for every config packet, even when it is not AAC or the AAC parse
						// returned null.
						hasValidFrame = true;
					}
					else if (needsDecoderInit || needsEncoderSetup)
					{
						// Until both setup flags are cleared, data packets are parsed for codec
						// parameters. A packet that yields none leaves hasValidFrame false, so
						// setup waits for a later packet.
						switch(audioCodec)
						{
							case 2: // MP3
							{
								// Needs the tag byte plus a 4-byte MP3 header, copied from offset
								// 1.
								if (amfPacket.getSize() >= 5)
								{
									byte[] header = new byte[4];
									MP3HeaderData mp3HeaderData = new MP3HeaderData();
									
									System.arraycopy(amfPacket.getData(), 1, header, 0, header.length);
									
									// A zero result means the four bytes are not a usable frame
									// header.
									int mp3HeaderInt = MP3BufferedDecoder.syncHeader((byte) 0, header, mp3HeaderData);
									if (mp3HeaderInt != 0)
									{
			
										MP3BufferedDecoder.decodeHeader(mp3HeaderInt, 0, mp3HeaderData);
										
										int channelCount = 2;
										// Only mode 3 is mono; every other mode, including unknown
										// values, gives 2 channels.
										switch(mp3HeaderData.h_mode)
										{
											case 0: // stereo
												channelCount = 2;
												break;
											case 1: // joint stereo
												channelCount = 2;
												break;
											case 2: // dual channel
												channelCount = 2;
												break;
											case 3: // single channel
												channelCount = 1;
												break;
										}
					
										MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
										
										codecInfo.setCodecId(2);
										codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
										codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
										codecInfo.setAudioChannels(channelCount);
										codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
										
										// Stored for createDecoder, which chooses the
										// implementation and checks the sample rate from these
										// fields.
										mp3Layer = mp3HeaderData.h_layer;
										mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
										
										audioSession.setCodecInfo(codecInfo);
										
										liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
										
										hasValidFrame = true;
									}
								}
								break;
							}
							case 8:
							case 7:
							{
								// Codec ids 7 and 8 have no header parsed here, so fixed
								// parameters are published: mono, 16000 Hz, 1024 samples per
								// frame.
								MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
								
								codecInfo.setCodecId(audioCodec);
								codecInfo.setAudioObjectType(0);
								codecInfo.setAudioSamplesPerFrame(1024);
								codecInfo.setAudioChannels(1);
								codecInfo.setAudioSampleFrequency(16000);
								
								audioSession.setCodecInfo(codecInfo);
								
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
								
								hasValidFrame = true;
								break;
							}
							case 1: // AC3
							{
								// AC3 needs at least 9 bytes; its frame header is decoded from
								// offset 1 across the rest of the packet.
								if (amfPacket.getSize() >= 9)
								{
									int inputStartOffset = 1;
									AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(amfPacket.getData(), inputStartOffset, amfPacket.getSize()-inputStartOffset);

									if (ac3Frame != null)
									{
										MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
										
										codecInfo.setCodecId(1);
										codecInfo.setAudioObjectType(0);
										codecInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
										codecInfo.setAudioChannels(ac3Frame.getChannels());
										codecInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
										codecInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
										
										audioSession.setCodecInfo(codecInfo);
										
										liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
										
										hasValidFrame = true;
									}
								}
								break;
							}
							case 11: // SPEEX
							{
								// Speex uses fixed parameters: mono, 16000 Hz, 320 samples per
								// frame, object type 1.
								MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
								
								codecInfo.setCodecId(audioCodec);
								codecInfo.setAudioObjectType(1);
								codecInfo.setAudioSamplesPerFrame(320);
								codecInfo.setAudioChannels(1);
								codecInfo.setAudioSampleFrequency(16000);

								audioSession.setCodecInfo(codecInfo);
								
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
								
								hasValidFrame = true;
								break;
							}
						}
						
					}
					
					if (ready)
					{
						if (hasValidFrame)
						{
							if (needsDecoderInit)
							{
								// optionally create the decoder and send the codec config.  
										
								if (audioSession.getEncoderCount() > 0)
								{
									createDecoder(audioCodec);
									// A config packet is fed to the new decoder right away. On
									// failure the method returns before needsDecoderInit is
									// cleared, so the next valid packet creates the decoder again.
									if (processCodecConfig)
									{
										err = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, data, inputOffset, inputSize-inputOffset);
										doNativeLogging();
										if (err != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 51 * 59)+err);
											return;
										}
									}	
								}
								needsDecoderInit = false;
							}
							// setupEncoder runs once for every encoder, pass-through ones
							// included.
							if (needsEncoderSetup)
							{
								// if the encoder was not set up and the parameters exchanged then do the set up.
								
								for(TranscoderWorkerAudioEncoder audioEncoder : audioEncoderWorkers)
								{
									audioEncoder.setupEncoder();
								}
								needsEncoderSetup = false;
							}
						}

						// Config packets are never decoded as audio frames.
						if (!processCodecConfig)
						{
							if (!needsDecoderInit && !needsEncoderSetup && sampleRateSupported)
							{
								if (audioSession.getEncoderCount() > 0)
								{
									// if we have a valid data frame then figure out how to handle it
									boolean isFirstAudioFrameDecoded = (nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj) != 0);
									doNativeLogging();
									
									if (!isFirstAudioFrameDecoded)
									{
										// Ids 7 and 8 get a synthetic 9-byte first frame: byte 0
										// is 1, bytes 1-4 hold the sample rate and bytes 5-8 the
										// channel count. The rate defaults to 8000 or comes from
										// the stream's RTP audio track timescale; channels are
										// always 1.
										if (audioCodec == 7 || audioCodec == 8)
										{
											// set up the first frame
											byte[] firstGuessFrame = new byte[9];
											
											int targetSampleRate = 8000;
											int targetChannels = 1;
											
											String streamName = this.liveStreamTranscoder.getStreamName();
											if (streamName != null)
											{
												IMediaStream stream = this.liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
												if (stream != null)
												{
													RTPStream rtpStream = stream.getRTPStream();
													if (rtpStream != null)
													{
														RTPTrack audioTrack = rtpStream.getAudioTrack();
														if (audioTrack != null)
														{
															targetSampleRate = audioTrack.getTimescale();
														}
													}
												}
											}
											
											int i = 0;
											firstGuessFrame[i++] = 1;
											
											// Each value fills 4 bytes at i, which then advances;
											// the rate lands in bytes 1-4 and the channels in
											// bytes 5-8.
											BufferUtils.intToByteArray(targetSampleRate, firstGuessFrame, i, 4);i += 4;
											BufferUtils.intToByteArray(targetChannels, firstGuessFrame, i, 4);i += 4;	
		
											err = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, firstGuessFrame, 0, firstGuessFrame.length);
										}
										else
										{
											// Other codecs use the packet payload itself as the
											// first frame.
											err = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, data, inputOffset, inputSize-inputOffset);
										}
										
										doNativeLogging();
										if (err != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(725 / 130, "")+err);
											return;
										}
										
										// the first frame has to get decoded to finish initialization
										isFirstAudioFrameDecoded = (nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj) != 0);
										if (!isFirstAudioFrameDecoded)
											return;
										
										// it's at this point that the encoder should be initialized and the decoder buffers created.
										
										// get the number of channels and the sample rate 
			
										TranscoderLongByReference sampleRateRef = new TranscoderLongByReference();
										nativeSession.audioDecoderGetSampleRate(nativeObj,sampleRateRef);
										doNativeLogging();
										int sampleRate = (int)sampleRateRef.value;
										
										TranscoderLongByReference channelsRef = new TranscoderLongByReference();
										nativeSession.audioDecoderGetChannels(nativeObj,channelsRef);
										doNativeLogging();
										int channelCount = (int)channelsRef.value;
										
										// initialize the audio encoder proper number of channels.
										for(TranscoderWorkerAudioEncoder audioEncoder : audioEncoderWorkers)
										{
											audioEncoder.initializeEncoder(channelCount, sampleRate);
										}
										
										// Buffers are allocated only now because their layout
										// depends on the decoded channel count and sample rate.
										this.createDecoderBuffers(audioCodec, channelCount, sampleRate);
										
										audioSession.setDecoderAudioInfo(channelCount, sampleRate);
									}
									
									if (isFirstAudioFrameDecoded)
									{							
										err = 0;
										
										// A rejected packet leaves err at 0, so the slot is still
										// counted as sent and queued to the encoders below.
										if (isValidPacket(audioCodec, data, inputOffset, inputSize-inputOffset, absTimecode))
										{
											// The slot number modulo the ring size selects which
											// native buffer receives the decoded samples.
											err = nativeSession.audioDecoderDecodeFrame(nativeObj, data, inputOffset, inputSize-inputOffset, absTimecode, packetDecoderNextFrame % decoderTotalFrames);	
										}
										else
										{
											// Logged for the 1st, 251st, 501st and later
											// rejections, with the running count.
											if ((unsupportedPacketCount % 250) == 0)
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 13 * 35)+liveStreamTranscoder.getContextStr()+""+FLVUtils.audioCodecToString(audioCodec)+JSON.insert("", 60 + 86)+(1+unsupportedPacketCount));
											
											unsupportedPacketCount++;
										}
										
										doNativeLogging();
										if (err != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(1072 / 156, "")+err);
											return;
										}
										else
										{
											// Under the lock, each non-pass-through encoder gets a
											// frame holding the slot number.
											// addEncoderFrameCounter records how many encoders
											// must finish that slot; with 3 encoders, one of them
											// pass-through, it records 2.
											int validEncoderCount = 0;
											
											synchronized(lock)
											{
								                audioSession.incDecoderSentFrames();
								                
												for(TranscoderWorkerAudioEncoder audioEncoder : audioEncoderWorkers)
												{
													if (!audioEncoder.isPassThrough())
													{
														validEncoderCount++;
														
														TranscoderDecodedFrame encodeFrame = new TranscoderDecodedFrame();
														
														encodeFrame.decoderNextFrame = packetDecoderNextFrame;
														
														audioEncoder.addEncoderFrame(encodeFrame);
													}
												}
												
												if (validEncoderCount > 0)
													audioSession.addEncoderFrameCounter(packetDecoderNextFrame,validEncoderCount);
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
        catch(Exception ex)
        {
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 399 / 64)+ex.toString()); 
        	// Exceptions stop at this point, so run keeps looping after a failed packet.
        	ex.printStackTrace();
        }       
    }
}
