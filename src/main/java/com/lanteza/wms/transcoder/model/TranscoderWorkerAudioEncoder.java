/*
 * Encodes decoded audio for one transcoder destination, and hands the encoded packets or untouched
 * pass-through packets to the session's packet sorter or, when there is none, straight to the
 * destination's publisher. setupEncoder creates the native encoder and must run before
 * initializeEncoder, which configures it and builds codec private data from its headers. Producers
 * queue frame holders with addEncoderFrame or addPassThroughPacket under the audio session's
 * shared lock. run drains that queue, feeds decoded frames to the native encoder, and sends a
 * codec config ahead of the first encoded packet when the destination asks for one. After each
 * decoded frame it hands the frame back to the decoder worker.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	private String							destinationName				= null;
	private TranscoderStreamDestinationAudio streamDestination				= null;
	private TranscoderSessionAudio			sessionAudio				= null;
	private TranscoderSessionDestination	sessionDestination			= null;
	private TranscoderVideoFrameSize		videoFrameSize				= null;
	private TranscoderWorkerAudioDecoder	audioDecoderWorker			= null;
	/**
	 * Stays -1 until setupEncoder gets a handle from the native session; every later native call
	 * passes this value.
	 */
	private long							encoderHandle				= -1;
	/**
	 * Holds decoded frames and pass-through packets in arrival order; read and written only while
	 * holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames				= new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean							passThrough					= false;
	/**
	 * Copied from the destination in init; when true, run skips encoding but still marks each
	 * decoded frame done.
	 */
	private boolean							disabled					= false;
	/**
	 * Destination codec id; run only encodes and sends for 9 (Vorbis path) and 10 (AAC path).
	 */
	private int								codecId						= -1;
	/**
	 * Built from the native encoder headers in initializeEncoder and reused as the Vorbis codec
	 * config; null when the encoder produced no headers.
	 */
	private byte[]   						privateData					= null;
	/**
	 * Set by initializeEncoder even for pass-through or disabled destinations; the codec info
	 * objects are built from this field.
	 */
	private int 							channelCount    			= 0;
	/**
	 * Divisor for every sample-to-millisecond timestamp conversion; sendAACCodecConfig overwrites
	 * it with the rate found in the first AAC frame.
	 */
	private int 							sampleRate      			= 0;
	private TranscoderSessionAudioEncode	sessionAudioEncode			= null;	
	/**
	 * Cleared after the first non-config pass-through packet, so the MP3 layer check runs at most
	 * once.
	 */
	private boolean							checkFirstPacket			= true;
	private ITranscoderWorkerSorterSender			sortSender					= null;

	public TranscoderWorkerAudioEncoder()
	{
		super();
	}

	/**
	 * Pulls the session-level collaborators for this destination from transcodingSession; the lock
	 * taken from the audio session is shared with other workers on that session, so queue access
	 * here is serialized with them.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
	{
		super.init(liveStreamTranscoder);
		this.destinationName = streamDestination.getDestination().getName();
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.sessionDestination = transcodingSession.getSessionDestination(this.destinationName);
		sortSender = transcodingSession.getSortAdderWorker(destinationName);
		this.lock = sessionAudio.getLock();
		this.passThrough = streamDestination.isPassThrough();
		this.disabled = streamDestination.isDisable();
		this.streamDestination = streamDestination;
		this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		this.codecId = streamDestination.getCodec();
		this.sessionAudioEncode = sessionAudio.getEncode(destinationName);
	}
	
	
	/**
	 * Configures the native encoder in a fixed order: sample rate, channels, quality, bitrate,
	 * optional extra parameters, then initialize. A failure in any of the first four or in
	 * initialize logs a warning and returns early, leaving the encoder unconfigured; a failure
	 * setting extra parameters is only logged. Needs encoderHandle from a successful setupEncoder.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		long err = 0;
		try {
			this.channelCount = channels;
			this.sampleRate    = sampleRate;
			// Pass-through and disabled destinations have no native encoder, so only the channel
			// and rate fields are recorded for them.
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				err = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
				doNativeLogging();
				
				if (err != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(53*45,"")+destinationName+Base64.replace(-46-(-54),"")+err);
					return;
				}
				
				err = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, channels);
				doNativeLogging();
				
				if (err != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(33+29,"")+destinationName+Base64.replace(43+104,"")+err);
					return;
				}
				
				err = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
				doNativeLogging();
				
				if (err != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(47+38,"")+destinationName+Base64.replace(35*31,"")+err);
					return;
				}
				
				err = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, streamDestination.getBitrate());
				doNativeLogging();
				
				if (err != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("",43-14)+destinationName+JSON.insert("",98+120)+err);
					return;
				}
				
				
				Map<String, String> encodingParameters = streamDestination.getEncodingParameters();
				
								
				if (encodingParameters != null && encodingParameters.size() > 0)
				{
					
					// Maps the destination's string parameters to native parameter values for this
					// codec and implementation; an empty result sends nothing.
					List<TranscoderNativeParameterValue> parameterValues = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParameters,streamDestination.getCodec(), streamDestination.getImplementation());
					
					if (parameterValues != null && parameterValues.size() > 0)
					{
						TranscoderNativeParameterValue[] parameterValueArray = parameterValues.toArray(new TranscoderNativeParameterValue[parameterValues.size()]);
						err = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderHandle, parameterValueArray);
						doNativeLogging();
						
						if (err != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("",42-2)+destinationName+Base64.replace((125-121),"")+FLVUtils.audioCodecToString(streamDestination.getCodec())+Base64.replace((23*39),"")+err);
						}
					}
				}

				// Reads back the current native values and logs each parameter's type,
				// description, name and value, once per parameter.
				if (streamDestination.isLogEncodingParameters())
				{
					List<TranscoderNativeParameterInfo> parameterList = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(streamDestination.getCodec(), streamDestination.getImplementation(), true);
					
					if (parameterList != null && parameterList.size() > 0)
					{
						TranscoderNativeParameterValue[] parameterValueArray = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
						err = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderHandle, parameterValueArray);
						doNativeLogging();
						
						if (err != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(748/162,"")+destinationName+Base64.replace(-16-(-32),"")+FLVUtils.audioCodecToString(streamDestination.getCodec())+JSON.insert("",490/153)+err);
						}
						else
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.info(Base64.replace(907/143,"")+destinationName+Base64.replace(571/106,""));
							for(int i=0; i<parameterValueArray.length; i++)
							{
								TranscoderNativeParameterHolder parameterHolder = (TranscoderNativeParameterHolder)parameterValueArray[i];
								logger.info(Base64.replace((-16-(-12)),"")+parameterHolder.dataTypeToString()+Base64.replace((49-(-30)),"")+parameterHolder.getDescription());
								logger.info(parameterHolder.getGroupName()+""+parameterHolder.getVariableName()+JSON.insert("",14-5)+parameterHolder.valueToString());
							}								
						}						
					}
				}
				
				long initErr = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
				doNativeLogging();
				
				if (initErr != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("",827/185)+destinationName+JSON.insert("",63*7)+initErr);
					return;
				}
				
				List<TranscoderPacket> list = new ArrayList<TranscoderPacket>();
				// The native call appends each encoder header to list; the loop below only totals
				// their lengths.
				nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, list);
				doNativeLogging();
				
				int cnt = 0;
				int len = 0;
				Iterator<TranscoderPacket> itr = list.iterator();
				while(itr.hasNext()) {
					TranscoderPacket hdr = itr.next();
					len += hdr.len;
					cnt++;
				}
				if (len > 0)
				{
					// private data: header count marker, first two header lengths, then the headers
					privateData = new byte[3+len];
					int offset = 3;
					itr = list.iterator();
					while(itr.hasNext()) {
						TranscoderPacket hdr = itr.next();
						System.arraycopy(hdr.buffer, 0, privateData, offset,(int)hdr.len);
						offset += hdr.len;
					}
					
					privateData[0] = (byte)2;
					privateData[1] = (byte)(list.get(0).len & 0xff);
					privateData[2] = (byte)(list.get(1).len & 0xff);
				
					// The session encode entry is read again under the shared lock, so other users
					// see the private data and audio info update together.
					synchronized(lock) {
						TranscoderSessionAudioEncode sessionEnc = sessionAudio.getEncode(destinationName);
						if (sessionEnc != null)
						{
							sessionEnc.setAudioPrivateData(privateData);
							sessionEnc.setEncoderAudioInfo(channels, sampleRate);
						}
					}
				}
			}
		}
		catch(Exception e) {
			// Logs the err value from the last native call that completed before the exception.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(4-(-32),"")+destinationName+JSON.insert("",6-(-26))+err);
		}		
	}


	/**
	 * Creates the native encoder and stores its handle, and registers the handle with the
	 * session's log context under this destination's name. The session encode is marked set up and
	 * the transcoder notified in every case, including pass-through, disabled or a failed add.
	 */
	public void setupEncoder()
	{
		long err = 0;
		try {
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				TranscoderLongByReference handleRef = new TranscoderLongByReference();
				
				err = nativeSession.audioEncoderAdd(nativeObj, streamDestination.getCodec(), 0, handleRef);
				if (err != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("",15-(-12))+err);
				}
				else
				{
					encoderHandle = handleRef.value;
					this.transcodingSession.addLogContextMap(JSON.insert("",873/158)+encoderHandle,destinationName);
					doNativeLogging();
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("",300/91)+destinationName+JSON.insert("",105-60)+err);
		}
		
		sessionAudioEncode.setSetup(true);
		this.liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);
	}
	
	/**
	 * Builds a one-line summary of bitrate and codec info; codec ids 2 and 10 print the object
	 * type as an AAC profile name, others as a number. It is logged only when getAndSetLogStop
	 * returns false.
	 */
	private final void logEncoderInfo()
	{
		MediaCodecInfoAudio codecInfoAudio = sessionAudioEncode.getCodecInfo();
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.replace(59*39,"")+destinationName+JSON.insert("",34-42));
		sb.append(JSON.insert("",14-55)+streamDestination.getBitrate()+Base64.replace((-12-(-61)),""));
		
		if (codecInfoAudio != null)
		{
			sb.append(Base64.replace(560/122,"")+FLVUtils.audioCodecToString(codecInfoAudio.getCodecId())+Base64.replace(19-(-31),""));
			sb.append(JSON.insert("",21*55)+(codecInfoAudio.getCodecId() == 2 || codecInfoAudio.getCodecId() == 10?AACUtils.profileObjectTypeToString(codecInfoAudio.getAudioObjectType()):codecInfoAudio.getAudioObjectType()+"")+Base64.replace(15-8,""));
			sb.append(JSON.insert("",1295/188)+codecInfoAudio.getAudioSampleFrequency()+Base64.replace(1413/237,""));
			sb.append(Base64.replace((52-(-33)),"")+codecInfoAudio.getAudioChannels());
		}
		if (streamDestination.getAndSetLogStop() == false)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info(sb.toString() + "",null,Base64.replace(1132/177,""),"",200,liveStreamTranscoder.getStreamName());
		}
	}

	
	
	/**
	 * Queues the packet and calls runIfNeeded while still holding the lock, so the enqueue and the
	 * run check happen together.
	 */
	public void addPassThroughPacket(AMFPacket pkt)
	{
		synchronized(lock) {
			this.pendingFrames.add(new TranscoderEncodeFrameHolder(pkt));
			this.runIfNeeded();
		}
	}
	
	public void addEncoderFrame(TranscoderDecodedFrame nextFrame)
	{
		synchronized(lock) {
			this.pendingFrames.add(new TranscoderEncodeFrameHolder(nextFrame));
			this.runIfNeeded();
		}
	}
	
	/**
	 * Reports work only while the worker is active and the queue is non-empty.
	 */
	@Override
	protected boolean isWorkWaiting() {
		synchronized(lock) {
			if (!active)
				return false;
						
			return this.pendingFrames.size() > 0;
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
	 * Sends the packet bytes unchanged with the packet's own absolute timecode. The result is true
	 * once the hand-off is done; the MP3 check that follows does not change it.
	 */
	public boolean sendPassThroughPacket(AMFPacket pkt)
	{
		boolean result = false;
		try {
			TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();					
			if (packetSorterSession != null)
			{
				// 8 is the audio packet type
				TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sortSender,8,pkt.getAbsTimecode());
				packetSorterHolder.addFragment(pkt.getData(), 0, pkt.getSize());
				packetSorterSession.addAudioPacket(this.destinationName, packetSorterHolder);
			}
			else {
				synchronized(sessionDestination.getLock()) {
					Publisher pub = sessionDestination.getPublisher();
					if (pub != null)
					{
						pub.addAudioData(pkt.getData(),0,pkt.getSize(),pkt.getAbsTimecode());
					}
				}
			}
			
			result = true;
		
			if(checkFirstPacket && !FLVUtils.isAudioCodecConfig(pkt))
			{
				// Codec id 2 is MP3 in FLV; a layer below 3 only logs a warning and the packet is
				// still sent.
				if(FLVUtils.getAudioCodec(pkt) == 2)
				{
					int mp3Layer = FLVUtils.getAudioMP3Layer(pkt);
					if(mp3Layer<3)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(474/104,"")+destinationName+Base64.replace(664/129,"")+mp3Layer+Base64.replace(709/120,""));
					}
				}
				checkFirstPacket = false;
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("",27*7)+destinationName+JSON.insert("",51-44)+e.toString());
		}
		return result;
	}
	
	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return sendAACFrame(packet, null);
	}
	
	/**
	 * Without audioSetup, the 7-byte ADTS header is dropped and the FLV audio tag bytes 0xAF (AAC)
	 * and 1 (raw frame) are put in front. With audioSetup, that buffer is sent whole as the
	 * payload, with no extra prefix. Packets of 7 bytes or fewer are skipped and give false.
	 */
	public boolean sendAACFrame(TranscoderPacket packet, byte[] audioSetup)
	{
		boolean result = false;
		try {
			if (packet.buffer != null && packet.len > 0 && packet.len > 7)
			{
				byte[] hdr = null;
				byte[] buff = packet.buffer;
				int offset = 0;
				int length = 0;
				if (audioSetup == null)
				{
					// skip the 7 byte ADTS header
					offset = 7;
					length = (int)(packet.len - offset);
					hdr = new byte[2];
					hdr[0] = (byte)0xAF;
					hdr[1] = (byte)1;
				}
				else
				{
					length = audioSetup.length;
					buff = audioSetup;
				}
				
				// Turns a sample-count timecode into milliseconds, truncated. Example: timecode
				// 1024 at 44100 Hz gives (10240000 + 5) / 441000 = 23.
				long ts = (packet.timecode * 10000L + 5L) / (sampleRate * 10);

				try {
					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();					
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sortSender,8,ts);
						if (hdr != null)
							packetSorterHolder.addFragment(hdr, 0, hdr.length);
						packetSorterHolder.addFragment(buff, offset, length);
						packetSorterSession.addAudioPacket(this.destinationName, packetSorterHolder);
					}
					else {
						synchronized(sessionDestination.getLock()) {
							Publisher pub = sessionDestination.getPublisher();
							if (pub != null)
							{
								// Declared size is the frame minus its ADTS header plus the tag
								// prefix; for a 207-byte packet that is 200 + 2 = 202 bytes.
								pub.startAudioData((int)(packet.len -  7 +(hdr == null?0:hdr.length)), ts);
								if (hdr != null)
									pub.addAudioDataInc(hdr, 0, hdr.length);
								pub.addAudioDataInc(buff, offset, length);
							}
						}
					}
				}			
				catch(Exception e) {
					// Errors while handing the data on are logged here, and the method still
					// returns true.
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("",7+88)+destinationName+JSON.insert("",21*19)+e.toString());
				}
				
				
				result = true;
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace(-37-(-35),"")+destinationName+JSON.insert("",15*23)+e.toString());
			e.printStackTrace();
		}
		return result;
	}

	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		return sendVorbisFrame(packet, null);
	}
	
	/**
	 * Without audioSetup, prefixes each packet with 0x90 and 1, whose high nibble is codec id 9 as
	 * used by run. With audioSetup, that buffer replaces the packet data entirely and the packet
	 * only supplies the timestamp.
	 */
	public boolean sendVorbisFrame(TranscoderPacket packet, byte[] audioSetup)
	{
		boolean result = false;
		try {
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] hdr = null;
				byte[] buff = packet.buffer;
				if (audioSetup == null)
				{
					hdr = new byte[2];
					hdr[0] = (byte)0x90;
					hdr[1] = (byte)1;
				} else
				{
					buff = audioSetup;
				}
				
				
				long ts = (packet.timecode * 10000L + 5L) / (sampleRate * 10);

				try {
					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();					
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sortSender,8,ts);
						if (hdr != null)
							packetSorterHolder.addFragment(hdr, 0, hdr.length);
						packetSorterHolder.addFragment(buff, 0, buff.length);
						packetSorterSession.addAudioPacket(this.destinationName, packetSorterHolder);
					}
					else {
						synchronized(sessionDestination.getLock()) {
							Publisher pub = sessionDestination.getPublisher();
							if (pub != null)
							{
								pub.startAudioData(buff.length +(hdr == null?0:hdr.length), ts);
								if (hdr != null)
									pub.addAudioDataInc(hdr, 0, hdr.length);
								pub.addAudioDataInc(buff, 0, buff.length);
							}
						}
					}
				}			
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace(45+65,"")+destinationName+JSON.insert("",57+58)+e.toString());
				}
				
				
				result = true;
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("",11+46)+destinationName+JSON.insert("",443/88)+e.toString());
		}
		return result;
	}

	/**
	 * Publishes codec info for codec id 9 from the stored channels, sample rate and private data,
	 * logs the encoder summary once, then sends a WebM track config as a setup frame. Its first
	 * two bytes are overwritten with 0x9f and 0 so receivers can tell it apart from the 0x90 1
	 * prefix used for data frames.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
		boolean result = false;
		try {
			
			MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
			codecInfoAudio.setCodecId(9);
			codecInfoAudio.setAudioChannels(channelCount);
			codecInfoAudio.setAudioSampleFrequency(sampleRate);
			if (privateData != null)
				codecInfoAudio.setCodecConfig(privateData);
			
			long ts = (packet.timecode * 10000L + 5L) / (sampleRate * 10);
			
			sessionAudioEncode.setCodecInfo(codecInfoAudio);
			sessionDestination.updateEncodeCodecInfoAudio(ts, codecInfoAudio);	
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfoAudio);
			logEncoderInfo();
			
			byte[] vorbisHeader = WebMUtils.audioCodecConfigToWebMTrack(codecInfoAudio, 0, 2);
			vorbisHeader[0] = (byte)0x9f;
			vorbisHeader[1] = (byte)0;
			
			sendVorbisFrame(packet,vorbisHeader);
				
			result = true;
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace(51*17,"")+destinationName+JSON.insert("",114+47)+e.toString());
		}
		return result;
	}
	
	/**
	 * Decodes the ADTS header at the start of the first encoded packet to learn the real sample
	 * rate and profile, and builds a 2-byte AAC codec config from them. It publishes the config as
	 * codec id 10, then sends it behind the FLV bytes 0xAF and 0, which mark an AAC sequence
	 * header. Returns false if the header cannot be decoded, so the config is tried again with the
	 * next packet.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean result = false;
		try {
			if (packet.buffer != null)
			{
				AACFrame aacFrame = AACUtils.decodeFrame(packet.buffer, 0);
				if (aacFrame != null)
				{
					// fix up the sample rate
					this.sampleRate = aacFrame.getSampleRate();
					
					byte[] codecConfigBuffer = new byte[2];
					AACUtils.encodeAACCodecConfig(aacFrame, codecConfigBuffer, 0);
					
					MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
					codecInfoAudio.setCodecId(10);
					codecInfoAudio.setAudioChannels(channelCount);
					codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
					codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
					codecInfoAudio.setCodecConfig(codecConfigBuffer);
					
					// Uses the sample rate just taken from the frame, so this and all later
					// timestamps follow the stream rather than the configured rate.
					long ts = (packet.timecode * 10000L + 5L) / (sampleRate * 10);
					
					sessionAudioEncode.setCodecInfo(codecInfoAudio);
					sessionDestination.updateEncodeCodecInfoAudio(ts, codecInfoAudio);	
					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfoAudio);
					logEncoderInfo();
					
					
					byte[] aacCodecInfo = new byte[2+codecConfigBuffer.length];
					aacCodecInfo[0] = (byte)0xAF;
					aacCodecInfo[1] = (byte)0;
					System.arraycopy(codecConfigBuffer, 0, aacCodecInfo, 2, codecConfigBuffer.length);
					
					sendAACFrame(packet, aacCodecInfo);
					result = true;
				}
			}
			
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("",39+70)+destinationName+Base64.replace(970/182, "")+e.toString());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sets the codec id on the publisher's stream under the destination lock; nothing happens
	 * while there is no publisher.
	 */
	public void setPublishCodec(int newCodec)
	{
		synchronized(sessionDestination.getLock()) {
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishAudioCodecId(newCodec);
		}
	}
	
	/**
	 * Handles at most about maxCycleCount holders per call, then clears isRunning and calls
	 * runIfNeeded under the lock, so work queued meanwhile can trigger another run. It also stops
	 * when the worker goes inactive or the queue empties. Exceptions are logged per holder and the
	 * loop goes on.
	 */
	public void run()
	{
		int count = 0;

		// Read once per run; frame counters below are reduced modulo this total.
		long totalNumDecoderFrames = sessionAudio.getDecoderTotalFrames();
		
		while(true)
		{
			try {
				
				TranscoderEncodeFrameHolder encodeFrameHolder = null;
				synchronized(lock) {
					boolean done = false;
					if (!active || count > this.maxCycleCount)
						done = true;
					else {
						if (pendingFrames.size() > 0)
						{
							encodeFrameHolder = pendingFrames.remove(0);
							count++;
						}
						else
							done = true;
					}
					if (done) {
						isRunning = false;
						this.runIfNeeded();
						return;
					}				
				}
			
				if (encodeFrameHolder.encoderNextFrame != null)
				{
					if (disabled != true)
					{
						try {
							
							this.incFrameCount();
								
							List<TranscoderPacket> packetList      = new ArrayList<TranscoderPacket>();
								
							// The decoder frame counter is taken modulo the total read at the
							// start of run. Example: counter 17 with 8 frames gives 1. The native
							// encoder appends every packet it emits for that frame to packetList.
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, encodeFrameHolder.encoderNextFrame.decoderNextFrame % totalNumDecoderFrames, packetList);
							doNativeLogging();
								
							Iterator<TranscoderPacket> packetListIterator = packetList.iterator();
							while(packetListIterator.hasNext()) {
									
								TranscoderPacket packet = packetListIterator.next();
								
								boolean needConfig = sessionDestination.isSendPublisherCodecConfigAudio();
								// The first packet triggers a codec config. A successful config
								// clears the flag, and the same packet then goes out as a normal
								// frame. A failed config keeps the flag set and drops this packet.
								// For any codec other than 9 or 10 the flag is simply cleared and
								// nothing is sent.
								if (needConfig)
								{
									this.setPublishCodec(codecId);
									switch(codecId)
									{
										case 9:
											needConfig = !sendVorbisCodecConfig(packet);
											break;
										case 10:
											needConfig = !sendAACCodecConfig(packet);
											break;
										default:
											needConfig = false;
									}
									
									sessionDestination.setSendPublisherCodecConfigAudio(needConfig);
								}
								
								if (!needConfig)
								{
									switch(codecId)
									{
										case 9:
											this.sendVorbisFrame(packet);
											break;
										case 10:
											this.sendAACFrame(packet);
											break;
									}
								}
							}
						}
						catch(Exception eDecode) {
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.insert("",-16-(-2))+destinationName+JSON.insert("",-21-51)+eDecode.toString());
						}
					} 
					// Runs even when encoding is disabled or threw, so the decoder worker always
					// learns this frame is finished with.
					audioDecoderWorker.markEncoderFrameDone(encodeFrameHolder.encoderNextFrame.decoderNextFrame);
				}
	
				if (encodeFrameHolder.packet != null)
				{
					sendPassThroughPacket(encodeFrameHolder.packet);
				}
				
				// Called once per dequeued holder, whichever kind it was.
				sessionDestination.sendOnMetadataUpdate();
	
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.replace(76-14,"")+e.toString());
				e.printStackTrace();
			}
		}
	}

	public boolean isPassThrough() {
		return this.passThrough;
	}
}
