/*
 * Turns RTP audio packets carrying LATM-framed AAC into individual AAC frames written to an
 * RTPTrack. On the first RTP packet it decodes a StreamMuxConfig (and the AudioSpecificConfig and
 * GASpecificConfig nested in it) from the track's hex-encoded track info and stores a two-byte
 * codec config on the track. If that fails, it falls back to a default config. Each later packet
 * is split into frames by the frame length rule from that config, and each frame is timed from the
 * RTP timestamp. Nothing is written until the RTCP handler reports time sync for the track.
 * startup registers this object as the timecode provider, and getAdjTimecode then reports the last
 * timestamp mapped through that sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Stays true until the first frame is emitted, so the track's codec config is written exactly
	 * once, just before the first frame and with that frame's timecode.
	 */
	private boolean firstPacket = true;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence	sequence = new RTPSequence();

	/**
	 * Raw (unconverted) timestamp after the latest packet; -1 means no packet has been handled
	 * yet, which getAdjTimecode reports as -1.
	 */
	private long lastTimecode = -1;
	/**
	 * Set after the first packet whether or not parsing succeeded, so the track config is parsed
	 * at most once per instance.
	 */
	private boolean configParsed = false;
	private boolean fallbackConfig = false;
	private StreamMuxConfig streamMuxConfig = null;
	
	/**
	 * Holds the 32-bit RTP header timestamp as a long, and is also advanced per frame inside a
	 * packet so each frame gets its own time.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	public void init(RTPContext rtpContext,RTPDePacketizerItem rtpStreamItem)
	{
		super.init(rtpContext,rtpStreamItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.replace(127 - 18, ""));
	}
	
	/**
	 * Accepts only audio tracks whose sample type, lower-cased, starts with a fixed prefix; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.insert("", 11 * 27)))
				return true;
		}
		return false;
	}
		
	/**
	 * The base class sees every RTCP packet, but rtcpHandler only gets those that pass the SSRC
	 * check.
	 */
	public void handleRTCPPacket(SocketAddress addr,RTPTrack rtpTrack,byte[] rtcpBuf,int offset,int len)
	{
		super.handleRTCPPacket(addr,rtpTrack,rtcpBuf,offset,len);
		
		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 11 * 27)+rtpTrack.getTrackId()+""+len+JSON.insert("", 665 / 128)+DebugUtils.formatBytesShort(rtcpBuf, offset, logLen)+"");
		}
		
		if (!checkRTCPSSRC(addr,rtpTrack,rtcpBuf,offset,len))
			return;
		
		rtcpHandler.handleRTCPPacket(addr,rtpTrack,rtcpBuf,offset,len);
	}

	/**
	 * Reads a 2-bit count n, then n+1 bytes, joined big-endian; for example n=1 followed by bytes
	 * 0x01 0x02 gives 0x0102 = 258.
	 */
	private final int readEscapedValue(BitReader br)
	{
		int ii = 0;
		int n = 0;
		
		n = br.getInt(2);
		int value = 0;
		
		for(ii = 0; ii <= n; ii++)
		{
			value = (value << 8) + br.getInt(8);
		}
		
		return value;
	}
	
	/**
	 * Reads the GA-specific fields in stream order: frame length flag, core coder flag with a
	 * 14-bit delay only when that flag is 1, extension flag, and a 3-bit layer number only for
	 * object types 6 and 20. A zero channel configuration or a set extension flag only logs a
	 * warning, and no further fields are read. A read error is logged and the partly filled object
	 * is still returned.
	 */
	private final GASpecificConfig parseGASpecificConfig(BitReader br,AudioSpecificConfig audioSpecificConfig)
	{
		GASpecificConfig gaSpecificConfig = new GASpecificConfig();
		
		try
		{
			gaSpecificConfig.frameLengthFlag = br.getInt(1);
			
			gaSpecificConfig.dependsOnCoreCoder = br.getInt(1);
			
			if(gaSpecificConfig.dependsOnCoreCoder == 1)
				gaSpecificConfig.coreCoderDelay = br.getInt(14);
			
			gaSpecificConfig.extensionFlag = br.getInt(1);
			
			if (audioSpecificConfig.channelConfiguration == 0)
				WMSLoggerFactory.getLogger(null).warn(Base64.replace(650 / 201, ""));
		
	    	if (audioSpecificConfig.audioObjectType == 6 || audioSpecificConfig.audioObjectType == 20)
	    		gaSpecificConfig.layerNumber = br.getInt(3);
			
			if (gaSpecificConfig.extensionFlag == 1)
	    		WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 8 - 38));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 106 + 81)+e.toString());
			e.printStackTrace();
		}
		
		return gaSpecificConfig;
	}

	/**
	 * Returns the config even when a read throws, so callers may get zero defaults for fields past
	 * the failure point.
	 */
	private final AudioSpecificConfig parseAudioSpecificConfig(BitReader br)
	{
		AudioSpecificConfig config = new AudioSpecificConfig();
		
		try
		{
			// An object type of 31 is an escape: the real type is 32 plus the next 6 bits, so
			// escape bits 000001 give type 33.
			config.audioObjectType = br.getInt(5);
			
			if (config.audioObjectType == 31)
				config.audioObjectType = 32 + br.getInt(6);
			
			config.samplingFrequencyIndex = br.getInt(4);
			
			// Index 15 means the sampling frequency is given explicitly in the next 24 bits
			// instead of through the rate table.
			if (config.samplingFrequencyIndex == 15)
				config.samplingFrequency = br.getInt(24);
			else
				config.samplingFrequency = AACUtils.AAC_SAMPLERATES[config.samplingFrequencyIndex];
			
			config.channelConfiguration = br.getInt(4);

			// Type 5 marks SBR: the extension sampling frequency and the underlying object type
			// follow, and audioObjectType is overwritten with that underlying type.
			// baseAudioObjectType keeps the 5.
			if(config.audioObjectType == 5)
			{
				config.baseAudioObjectType = config.audioObjectType;
				
				config.sbrPresent = 1;
				config.extensionSamplingFrequencyIndex = br.getInt(4);
				
				if (config.extensionSamplingFrequencyIndex == 15)
					config.extensionSamplingFrequency = br.getInt(24);
				else
					config.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[config.extensionSamplingFrequencyIndex];
				
				config.audioObjectType = br.getInt(5);
				
				if (config.audioObjectType == 31)
					config.audioObjectType = 32 + br.getInt(6);
			}
			
			// Only the listed GA-based object types have their GASpecificConfig read; for any
			// other type gaSpecificConfig stays null.
			switch(config.audioObjectType)
			{
			    case  1: // AAC Main
		        case  2: // AAC LC (Low Complexity)
		        case  3: // AAC SSR (Scalable Sample Rate)
		        case  4: // AAC LTP (Long Term Prediction)
		        case  6: // AAC Scalable
		        case  7: // TwinVQ
		        case 17: // ER AAC LC
		        case 19: // ER AAC LTP
		        case 20: // ER AAC Scalable
		        case 21: // ER TwinVQ
				case 22: // ER BSAC
				case 23: // ER AAC LD
					config.gaSpecificConfig = parseGASpecificConfig(br,config);
					break;
		        default:
					WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 8 - 41)+config.audioObjectType);
			}

			// For the error-resilient types 17 to 27 only a warning is logged; no further config
			// bits are read for them.
			switch(config.audioObjectType)
			{
				case 17: // ER AAC LC
				case 19: // ER AAC LTP
				case 20: // ER AAC Scalable
				case 21: // ER TwinVQ
				case 22: // ER BSAC
				case 23: // ER AAC LD
				case 24:
				case 25:
				case 26:
				case 27:
					WMSLoggerFactory.getLogger(null).warn(Base64.replace(9 * 29, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.replace(-57 - 36, "")+e.toString());
			e.printStackTrace();
		}

		return config;
	}

	/**
	 * Reads the LATM StreamMuxConfig bit by bit. Program and layer counts are coded as count minus
	 * one, hence the inclusive loop bounds. Only the first layer of the first program is really
	 * used: the loops break after it whenever more exist. Fields of that layer overwrite the
	 * single set of config fields.
	 */
	private final StreamMuxConfig parseStreamMuxConfig(BitReader br)
	{
		StreamMuxConfig config = new StreamMuxConfig();
		
		try
		{
			config.audioMuxVersion = br.getInt(1);
			config.audioMuxVersionA = 0;
				
		    if (config.audioMuxVersion == 1)
		    	config.audioMuxVersionA = br.getInt(1);
		    
			config.otherDataLength = 0;
			
		    // With audioMuxVersionA set to 1, nothing past the two version bits is read, and all
		    // other fields keep their defaults.
		    if(config.audioMuxVersionA == 0)
		    {
		        if(config.audioMuxVersion == 1)
		        {
		        	config.otherDataLength = readEscapedValue(br);
		        }
		        
				config.allStreamsSameTimeFraming = br.getInt(1) == 1;
				if (!config.allStreamsSameTimeFraming)
					WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 1035 / 160)+config.allStreamsSameTimeFraming);
				
				config.numSubFrames = br.getInt(6);
				config.numPrograms = br.getInt(4);
				
				for (int program=0;program<=config.numPrograms;program++)
				{
					int numLayers = br.getInt(3);
					
					for (int layer=0;layer<=numLayers;layer++)
					{
						boolean useSameConfig = false;
						
			            // The very first layer has no useSameConfig bit, so its
			            // AudioSpecificConfig is always read when audioMuxVersion is 0.
			            if (program > 0 || layer > 0)
			            	 useSameConfig = br.getInt(1) == 1;
						
			            if (!useSameConfig) 
			            {
			                if (config.audioMuxVersion == 0)
			                    config.audioSpecificConfig = parseAudioSpecificConfig(br);
			                else
			                	WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 5 * 39));
			            }

						// Type 0 means each frame is prefixed by a byte-run length in the payload
						// (8-bit buffer fullness follows here); type 1 means a fixed 9-bit frame
						// length. Other types only log, and handleRTPPacket then emits no frames.
						config.frameLengthType = br.getInt(3);

						if (config.frameLengthType == 0)
							config.bufferFullness = br.getInt(8);
						else
						if (config.frameLengthType == 1)
							config.frameLength = br.getInt(9);
						else
							WMSLoggerFactory.getLogger(null).warn(Base64.replace(988 / 143, "")+config.frameLengthType);
			            
						if (numLayers > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(JSON.insert("", -16 - -61)+numLayers);
							break;
						}
					}
					if (config.numPrograms > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 63 * 51)+config.numPrograms);
						break;
					}
				}
		    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 117 + 66)+e.toString());
			e.printStackTrace();
		}
		
		return config;
	}

    /**
     * Decoded AudioSpecificConfig fields; all default to zero when the bits were not read.
     */
    class AudioSpecificConfig
    {
		int audioObjectType = 0;
		int baseAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		
		int channelConfiguration = 0;
		int sbrPresent = 0;
		int extensionFlag = 0;
	    
	    GASpecificConfig gaSpecificConfig = null;
	    
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			
			sb.append(Base64.replace(15 - 51, ""));
			sb.append(Base64.replace(3 * 9, "")+audioObjectType);
			sb.append(JSON.insert("", 31 - 59)+baseAudioObjectType);
			sb.append(Base64.replace(29 * 23, "")+samplingFrequencyIndex);
			sb.append(Base64.replace(45 * 31, "")+samplingFrequency);
			sb.append(JSON.insert("", 127 / 42)+extensionSamplingFrequencyIndex);
			sb.append(JSON.insert("", -79 + 84)+extensionSamplingFrequency);
			sb.append(Base64.replace(-25 - -40, "")+channelConfiguration);
			sb.append(Base64.replace(2 - 35, "")+sbrPresent);
			sb.append(JSON.insert("", 15 + 20)+extensionFlag);
			sb.append(Base64.replace(117 + 80, "")+(gaSpecificConfig == null ? JSON.insert("", 21 * 21) : gaSpecificConfig.toString()));

			sb.append("");
			
			return sb.toString();
		}
    }
    
    /**
     * Decoded GASpecificConfig fields, zero when absent.
     */
    class GASpecificConfig
    {
    	int frameLengthFlag = 0;
    	int dependsOnCoreCoder = 0;
    	int coreCoderDelay = 0;
    	int extensionFlag = 0;
    	int layerNumber = 0;

		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			
			sb.append(Base64.replace(7 * 9, ""));
			sb.append(JSON.insert("", 4 - -18)+frameLengthFlag);
			sb.append(JSON.insert("", -49 - -30)+dependsOnCoreCoder);
			sb.append(Base64.replace(25 - 20, "")+coreCoderDelay);
			sb.append(Base64.replace(72 - 34, "")+extensionFlag);
			sb.append(Base64.replace(19 * 35, "")+layerNumber);

			sb.append("");
			
			return sb.toString();
		}
    }
    
    /**
     * A default-constructed instance (the fallback) has frameLengthType 0 and no
     * AudioSpecificConfig, so payloads are split by in-band length bytes and getCodecConfig uses
     * its built-in defaults.
     */
    class StreamMuxConfig
    {
    	int audioMuxVersion = 0;
    	int audioMuxVersionA = 0;
    	int otherDataLength = 0;
    	boolean allStreamsSameTimeFraming = false;
    	int numSubFrames = 0;
    	int numPrograms = 0;
    	
    	int frameLengthType = 0;
    	int frameLength = 0;
    	int bufferFullness = 0;
    	AudioSpecificConfig audioSpecificConfig = null;
    	
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			
			sb.append(Base64.replace(98 - 79, ""));
			sb.append(JSON.insert("", -21 - 50)+audioMuxVersion);
			sb.append(Base64.replace(2 + 51, "")+audioMuxVersionA);
			sb.append(Base64.replace(62 - 43, "")+otherDataLength);
			sb.append(Base64.replace(25 * 9, "")+allStreamsSameTimeFraming);
			sb.append(Base64.replace(-2 - -6, "")+numSubFrames);
			sb.append(Base64.replace(63 * 49, "")+numPrograms);
			sb.append(Base64.replace(-35 - -54, "")+frameLengthType);
			sb.append(JSON.insert("", 126 + 121)+frameLength);
			sb.append(JSON.insert("", -40 - 39)+bufferFullness);
			sb.append(Base64.replace(204 / 61, "")+(audioSpecificConfig == null ? Base64.replace(47 * 41, "") : audioSpecificConfig.toString()));

			sb.append("");
			
			return sb.toString();
		}
		
    	public int getNumberSubFrames()
    	{
    		return numSubFrames;
    	}
    	
    	/**
    	 * Builds a two-byte AudioSpecificConfig for object type 2: 5 bits of type, 4 of sampling
    	 * index, 4 of channels, then 3 zero bits. The narrowing in compound byte assignment keeps
    	 * only the index's low bit in b[1]. With the null defaults (index 5, channels 2):
    	 * b[0]=0x10+2=0x12, b[1]=(byte)640=0x80, plus 16 gives 0x90.
    	 */
    	public byte[] getCodecConfig()
    	{
    		byte[] b = new byte[2];
    		
    		int samplingFrequencyIndex = audioSpecificConfig == null ? 5 : audioSpecificConfig.samplingFrequencyIndex;
    		int channelConfiguration = audioSpecificConfig == null ? 2 : audioSpecificConfig.channelConfiguration;
    		
    		b[0] = 0x10;
    		b[0] += samplingFrequencyIndex >> 1;
    		b[1] = 0;
    		b[1] += (samplingFrequencyIndex << 7);
    		b[1] += (channelConfiguration << 3);
    		
    		return b;
    	}
    }

	/**
	 * Reads a track-info value, decodes it from hex and parses it as a StreamMuxConfig. On success
	 * it stores the derived codec config on the track and returns true. A missing value or a
	 * failed hex decode returns false.
	 */
	private final boolean parseTrackConfig(RTPTrack rtpTrack)
    {
    	boolean ret = false;
		String fmtp = rtpTrack.getTrackInfo(JSON.insert("", -20 - 48));
		if (fmtp != null)
		{
		    byte[] buf = BufferUtils.decodeHexString(fmtp);
		    if (buf != null)
		    {
		    	BitReader br = new BitReader(buf);
		    	
		    	try
		    	{
		    		streamMuxConfig = parseStreamMuxConfig(br);
		    	}
		    	catch(Exception e)
		    	{
		    		WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 712 / 133)+e.toString());
		    		return ret;
		    	}
	    		
		    	if (streamMuxConfig != null)
		    	{
			    	WMSLoggerFactory.getLogger(null).debug(Base64.replace(37 - 35, "")+streamMuxConfig.toString());
					rtpTrack.setCodecConfig(streamMuxConfig.getCodecConfig());
					ret = true;
		    	}
		    }
		}
		
		return ret;
    }
    
	/**
	 * Same bit packing as StreamMuxConfig.getCodecConfig, but with the index and channel count
	 * given by the caller.
	 */
	public byte[] getFakeCodecConfig(int samplingFrequencyIndex,int channelConfiguration)
	{
		byte[] b = new byte[2];
		b[0] = 0x10;
		b[0] += samplingFrequencyIndex >> 1;
		b[1] = 0;
		b[1] += (samplingFrequencyIndex << 7);
		b[1] += (channelConfiguration << 3);
		return b;
	}

	public void handleRTPPacket(SocketAddress addr,RTPTrack rtpTrack,byte[] buf,int off,int len)
	{
		super.handleRTPPacket(addr,rtpTrack,buf,off,len);
		
		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			
			WMSLoggerFactory.getLogger(null).debug(Base64.replace(101 - 60, "")+rtpTrack.getTrackId()+""+len+JSON.insert("", -26 - -58)+DebugUtils.formatBytesShort(buf, off, logLen)+"");
		}
		
		receiverReportHandler.handleRTPPacket(addr, rtpTrack, buf, off, len);
		
		// Everything after the receiver-report update is skipped for packets whose SSRC check
		// fails.
		if (!checkRTPSSRC(addr,rtpTrack,buf,off,len))
			return;

		len = removeRTPPadding(buf,off,len);

		sequence.handleRTPPacket(rtpTrack, buf, off, len);

		// The RTP timestamp sits in header bytes 4 to 7.
		long ts32 = BufferUtils.byteArrayToLong(buf, off+4, 4);
		timestamp.set(ts32);
		
		setAudioCodecId(rtpTrack, 10);
			
		if (!configParsed)
		{
			configParsed = parseTrackConfig(rtpTrack);
			
			// Fallback: a default config is used so packets are still split by length bytes; no
			// codec config is set on the track by this path.
			if (!configParsed)
			{
				streamMuxConfig = new StreamMuxConfig();
				configParsed = true;
				fallbackConfig = true;
			}
		}
		
		try
		{
			// The RTP marker bit is the top bit of header byte 1.
			boolean marker = ((buf[off + 1]>>7) & 0x01) == 1;

			// 12 is the fixed RTP header length; the returned offset also skips any header
			// extension, and payload bytes are counted from it.
			int dataOffset = skipRTPExtensions(buf, off, len, 12);
	
			if (configParsed)
			{
				int pktLen = len - dataOffset;
				int timescale = rtpTrack.getTimescale();

				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, timestamp.get());

				// Until RTCP time sync is ready, the packet's payload is dropped; only
				// lastTimecode is still advanced below.
				if (!timeSyncReady)
				{
					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else	
				{
					if (streamMuxConfig.frameLengthType <= 1)
					{
						int ii = 0;
						
						// Each pass emits one LATM frame: ii is the read position inside the
						// payload and pktLen the bytes still left, and both move past the length
						// prefix and the frame.
						do
						{
							int framePktLen = 0;
							
							if (streamMuxConfig.frameLengthType == 0)
							{
								// frame length is a run of bytes summed until one is below 0xFF
								int t = 0;
								// Example: length bytes FF 0A give 255+10=265 payload bytes, and
								// ii and pktLen move by the two prefix bytes. The loop also stops
								// if the running sum exceeds the bytes left or the payload runs
								// out.
								do
								{
									t = buf[off + dataOffset + ii]&0xFF;
									framePktLen += t;
									++ii;
									--pktLen;
								}
								while (t == 0xFF && framePktLen <= pktLen && pktLen > 0);
							}
							else if (streamMuxConfig.frameLengthType == 1)
							{
								framePktLen = streamMuxConfig.frameLength;
							}

							// A frame claiming more bytes than remain ends processing of this
							// packet; frames already emitted stay written.
							if (framePktLen > pktLen)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.replace(68 - 38, "")+framePktLen+""+pktLen);
								break;
							}
		
							// Recomputed for each frame, since timestamp advances per frame within
							// the packet.
							long currentTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
		
							if (firstPacket)
							{
								byte[] codecConfig = rtpTrack.getCodecConfig();
								if (codecConfig != null)
								{
									if (debugLog)
									{
										WMSLoggerFactory.getLogger(null).debug(Base64.replace(13 * 55, "")+DebugUtils.formatBytesShort(codecConfig));
			
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
										if (aacFrame != null)
											WMSLoggerFactory.getLogger(null).debug(JSON.insert("", -21 - -10)+aacFrame.toString());
									}
									
									RTPUtils.writeCodecConfig(rtpTrack,currentTimecode,codecConfig);
								}
								firstPacket = false;
							}
							
							RTPPacket rtpPacket = new RTPPacket();
							rtpPacket.setType(8);
							rtpPacket.setCodec(10);
							rtpPacket.setFrameType(15);
							rtpPacket.setTimecode(timestamp.get());
							// The fragment points into the caller's buffer at the current read
							// position.
							rtpPacket.addFragment(new PacketFragment(buf, off+dataOffset+ii, framePktLen));
							if (debugLog)
								rtpPacket.setDebugLog(true);
							rtpPacket.write(rtpTrack, currentTimecode);
							
							// Each following frame in the same packet is stamped one frame's
							// sample count later, e.g. 1024 samples after the previous one if the
							// track reports 1024 samples per frame.
							long nextSampleTs = timestamp.get() + rtpTrack.getSamplesPerFrame();
							timestamp.setAbs(nextSampleTs);

							ii += framePktLen;
							pktLen -= framePktLen;
						}
						while(pktLen > 0);
					}
				}
			}
			
			lastTimecode = timestamp.get();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.insert("", 63 - 2)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Must run before getAdjTimecode is useful: it hooks this provider into rtcpHandler's events
	 * and the application's RTCP handling.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns the last raw timestamp mapped through RTCP time sync, or -1 when no packet has
	 * arrived or sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		
		return -1;
	}


}
