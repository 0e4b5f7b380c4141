/*
 * Packs AAC audio frames into RTP as LATM, one frame per RTP packet, and builds the SDP that
 * describes the stream. handleAMFPacket sends RTCP first, learns the sample rate, channels and
 * samples per frame from the stream's codec config packet on first use, derives an RTP timestamp,
 * prefixes the payload-length bytes and queues the block for writePendingBlocks. getDescribeInfo
 * resets the timescale and channels, reads optional settings from the stream's RTP audio track,
 * and generates a StreamMuxConfig hex string when the track supplies none. The timescale, channels
 * and sampleCount fields are shared by both methods, and the last-timestamp fields carry
 * continuity from one frame to the next.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer {
	/**
	 * A value of -1 means the rate is not yet known; handleAMFPacket tries to load it from the
	 * codec config only while it is negative.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per AAC frame, 1024 until a config is decoded; it is the step added to the previous
	 * RTP timestamp for each new frame.
	 */
	protected int sampleCount = 1024;

	/**
	 * Rate and RTP timestamp used for the previous frame, both -1 before the first frame is sent.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	public RTPPacketizerMPEG4LATM() {
		super();
		// Dynamic payload type 96, written into every RTP header and into the SDP lines.
		sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream outs, IMediaStream stream, RTPTrack videoTrack, AMFPacket audioPacket, long currentTime) {
		int bytesSent=0;
    	
    	// RTCP goes out before any size or codec check, so it is sent even for packets that are
    	// then dropped.
    	bytesSent += rtcpSender.sendRTCP(outs, this, stream, videoTrack, audioPacket, currentTime);		
    	
		try
		{
	    	if(audioPacket.getSize() >= 4)
	    	{
	    		// skip the AAC audio sequence header
	    		int audioTag = audioPacket.getFirstByte();
	    		int packetType = audioPacket.getSecondByte();
	    		int audioCodec = FLVUtils.getAudioCodec(audioTag);
	            // For codec 10 only packet type 1 goes on; codec values other than 10 are not
	            // filtered out here and take the same path.
	            if(audioCodec != 10 || packetType == 1)
	    		{
		            if(timescale < 0)
		            {
		                AMFPacket aacConfigPacket = stream.getAudioCodecConfigPacket(currentTime);
		                if(aacConfigPacket != null && aacConfigPacket.getSize() >= 4)
		                {
		                	// Offset 2 skips the audio tag byte and the packet-type byte of the
		                	// config packet.
		                	AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacConfigPacket.getData(),2);
		                	if(aacFrame != null)
		                	{
		                		timescale = aacFrame.getSampleRate();
		                		channels = aacFrame.getChannels();
		                		sampleCount = aacFrame.getSampleCount();
		                	}
		                }
		            }

		            // Until a config has been decoded the timescale stays negative and frames are
		            // dropped.
		            if(timescale > 0)
		            {
			            // Wall-clock time converted to sample units, for example 1000 ms at 44100
			            // Hz gives 44100.
			            long timecode = Math.round((currentTime * timescale) / 1000.0);
			            
		            	// With an unchanged rate the timestamp is predicted as previous plus
		            	// sampleCount and kept only if it maps back within 1 ms of currentTime.
		            	// For example, 44100 + 1024 = 45124, which is 1023 ms, so a currentTime of
		            	// 1022 to 1024 keeps it.
		            	if(lastAACSampleRate != -1 && lastAACSampleRate == timescale)
		            	{
		            		timecode = lastAACTimecode + sampleCount; 
		            		long timecodeMS = Math.round((timecode * 1000.0) / lastAACSampleRate);
		            		long timeDiff = Math.abs(timecodeMS-currentTime);
		            		
		            		if((int)timeDiff <= 1)
		            		{
		            			lastAACTimecode = timecode; 
		            		}
		            		else
		            		{
			            		// Drift over 1 ms resynchronises the timestamp to the wall clock.
			            		lastAACTimecode = Math.round((currentTime * lastAACSampleRate) / 1000.0);
			            		timecode = lastAACTimecode;
		            		}
		            	}
		            	else
		            	{
		            		// First frame or a change of rate: the wall-clock value becomes the
		            		// new base.
		            		lastAACSampleRate = timescale;
		            		lastAACTimecode = Math.round((currentTime * lastAACSampleRate) / 1000.0);
		            		timecode = lastAACTimecode;
		            	}

			    		byte[] audioBytes = audioPacket.getData();
			    		int srcOffset = 2;
			    		// Frame length excludes the two FLV header bytes.
			    		int packetLen = audioPacket.getSize()-srcOffset;

				    	// The frame length is written as LATM PayloadLengthInfo: one 0xFF byte per
				    	// 255, then a closing byte below 255. For example, 300 bytes become FF 2D,
				    	// and exactly 255 becomes FF 00.
				    	byte[] rtpFirstByte = new byte[6];
				    	int rtpFirstByteLen = 0;
				    	
				    	int pl = packetLen;
			    		while(pl > 255)
			    		{
			        		rtpFirstByte[rtpFirstByteLen++] = (byte)0xFF;
			    			pl -= 255;
			    		}
			    		if(pl == 255)
			    		{
			        		rtpFirstByte[rtpFirstByteLen++] = (byte)0xFF;
			        		rtpFirstByte[rtpFirstByteLen++] = (byte)0x00;
			    		}
			    		else
			    		{
			        		rtpFirstByte[rtpFirstByteLen++] = (byte)pl;
			    		}

			    		//
			    		// Don't support fragmentation, use single RTP per AAC audio frame. Create a pending packet
			    		//
			    		
			        	int pendingBlockLen = 12+rtpFirstByteLen+packetLen;
						// The first 12 bytes are left for the RTP header that writePendingBlocks
						// fills in, followed by the length bytes and the frame.
						byte[] pendingBlockBytes = new byte[pendingBlockLen];
						PendingBlock pendingBlock = new PendingBlock(pendingBlockBytes, pendingBlockLen, timecode);
						// The block is queued before its array is filled; the copies below must
						// finish before writePendingBlocks runs.
						addPendingBlock(pendingBlock);
						
				    	System.arraycopy(rtpFirstByte, 0, pendingBlockBytes, 12, rtpFirstByteLen);
				    	System.arraycopy(audioBytes, srcOffset, pendingBlockBytes, 12+rtpFirstByteLen, packetLen);
						
						bytesSent += writePendingBlocks(outs,videoTrack,sdpTypeId);
		            }	    		
	    		}
	    	}
		}
	    catch(Exception e)
	    {	    	
	    	WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.replace(308 / 51, "")+e.toString());
	    	e.printStackTrace();
	    }
	    
	    return bytesSent;
	}
	
	@Override
	public int flushPackets(OutputStream outs, IMediaStream stream, RTPTrack track) {
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack sdpSourceTrack, IMediaStream stream, AMFPacket videoPacket, AMFPacket audioPacket, int videoStreamId, int timescale) {
		StringBuffer sdpSb = new StringBuffer();
		// Channels start at 0 and the timescale at the caller's value; a value of 0 or less is
		// replaced by the decoded config's sample rate.
		channels = 0;
    	this.timescale = timescale;

		try
		{
			long currentTime = videoPacket == null ? 0 : videoPacket.getAbsTimecode(); 
            
			// These defaults go into the generated StreamMuxConfig when no audio config packet
			// decodes.
			int configObjType = 2;
            int configRateIndex = 4;
            int configChannelIndex = 2;
            int sbr = 0;
            int latmBufferFullness = 0xFF;
            
    		String configStr = null;
    		RTPTrack audioTrack = null;
           	// Defaults used in the fmtp line when the track's packetizer setting does not match; a
           	// value of -1 leaves that parameter out.
           	int auSize = 0;
 			int auIndexSize = 15;
 			int auIndexDeltaSize = 2;
 			int configSize = -1;
 			int trackChannels = -1;
 			int trackTimescale = -1;
    		if(stream != null)
    		{
	            RTPStream rtpStream = stream.getRTPStream();
	            if(rtpStream != null)
	            {
	            	audioTrack = rtpStream.getAudioTrack();
	            	if(audioTrack != null)
	            	{
	            		String packetizer = audioTrack.getTrackInfo(JSON.insert("", 1162 / 219));
	            		if(packetizer != null && packetizer.equalsIgnoreCase(Base64.replace(61 * 27, "")))
	            		{
		    	    		String trackInfoStr = audioTrack.getTrackInfo(Base64.replace(-45 - -25, ""));
	    	    			if(trackInfoStr != null)
	    	    			{
	    	    				try
	    		    			{
	    	    					// An unparsable value keeps the earlier default, while a
	    	    					// missing key sets -1 so the parameter is omitted.
	    	    					auSize = Integer.parseInt(trackInfoStr);
	    	    				}
	    	    				catch(Exception e)
	    	    				{
	    	    				}	    		    			
	    	    			}
	    	    			else
	    	    			{
	    	    				auSize = -1;
	    	    			}

	    	    			trackInfoStr = audioTrack.getTrackInfo(JSON.insert("", 262 / 56));
	    	    			if(trackInfoStr != null)
	    	    			{
	    	    				// A track-supplied config string replaces the generated
	    	    				// StreamMuxConfig entirely.
	    	    				configStr = trackInfoStr;
	    	    			}

	    	    			trackInfoStr = audioTrack.getTrackInfo(JSON.insert("", 107 + 85));
	    	    			if(trackInfoStr != null)
	    	    			{
	    	    				try
	    		    			{
	    	    					configSize = Integer.parseInt(trackInfoStr);
	    	    				}
	    	    				catch(Exception e)
	    	    				{
	    	    				}
	    	    			}
	    	    			else
	    	    			{
	    	    				configSize = -1;
	    	    			}

	    	    			trackInfoStr = audioTrack.getTrackInfo(JSON.insert("", -48 - -20));
	    	    			if(trackInfoStr != null)
	    	    			{
	    	    				try
	    		    			{
	    	    					auIndexSize = Integer.parseInt(trackInfoStr);
	    	    				}
	    	    				catch(Exception e)
	    	    				{
	    	    				}
	    	    			}
	    	    			else
	    	    			{
	    	    				auIndexSize = -1;
	    	    			}

	    	    			trackInfoStr = audioTrack.getTrackInfo(Base64.replace(420 / 79, ""));
    	    				if(trackInfoStr != null)
    	    				{
    	    					try
    	    					{
    	    						auIndexDeltaSize = Integer.parseInt(trackInfoStr);
    	    					}
    	    					catch(Exception e)
    	    					{
    	    					}
    	    				}
    	    				else
    	    				{
    	    					auIndexDeltaSize = -1;
    	    				}

	    	    			
	    	    			trackTimescale = audioTrack.getTimescale();
	    	    			trackChannels = audioTrack.getChannelCount();
	            		}
	            	}
	            }
    		}

    		// configure AAC audio
    		if(audioPacket != null && audioPacket.getSize() >= 4)
    		{
	    		byte[] audioBytes = audioPacket.getData();
	    		int srcOffset = 2;
	    		int audioBytesLen = audioPacket.getSize()-srcOffset;
	    		byte[] audioConfigBytes = new byte[audioBytesLen];
	    		System.arraycopy(audioBytes, srcOffset, audioConfigBytes, 0, audioConfigBytes.length);
	            // The copy already starts after the two FLV bytes, so decoding starts at offset 0.
	            AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioConfigBytes,0);
	            if(aacFrame != null)
	            {
	            	if(this.timescale <= 0)
	            		this.timescale = aacFrame.getSampleRate();
	            	this.channels = aacFrame.getChannels();
	            	configObjType = aacFrame.getProfileObjectType();
	                configRateIndex = aacFrame.getRateIndex();
	                configChannelIndex = aacFrame.getChannelIndex();
	            }            
    		}
            
    		//
    		// StreamMuxConfig
    		// 1 bit // audioMuxVersion = 0;
    		// 1 bit // allStreamsSameTimeFraming = 1;
    		// 6 bits // numSubFrames = 0;
    		// 4 bits // numProgram = 0;
    		// 3 bits // numLayer = 0;
    		// 
    		// AudioSpecificConfig - numLayer == 0
    		//	16 bits // AudioSpecificConfig
    		// 
    		// 3 bits // frameLengthType = 0;
    		// 8 bits // latmBufferFullness=0xFF
    		// 6 bits // otherDataPresent = 0, crcCheckPresent = 0, padding = 0
    		//
    		
            if(configStr == null)
            {
	    		// The six bytes hold exactly the 48 bits written below: 15 bits of mux header, 16
	    		// of AudioSpecificConfig and 17 of trailer.
	    		byte[] configData = new byte[6];
	    		BitWriter configBits = new BitWriter(configData);
	    		
	    		configBits.putInt(1, 0); // StreamMuxConfig() - 1 bit // audioMuxVersion = 0;
	    		configBits.putInt(1, 1); // StreamMuxConfig() - 1 bit // allStreamsSameTimeFraming = 1;
	    		configBits.putInt(6, 0); // StreamMuxConfig() - 6 bits // numSubFrames = 0;
	    		configBits.putInt(4, 0); // StreamMuxConfig() - 4 bits // numProgram = 0;
	    		configBits.putInt(3, 0); // StreamMuxConfig() - 3 bits // numLayer = 0;

	    		configBits.putInt(5, configObjType); // AudioSpecificConfig() - 5 bits audioObjectType
	    		configBits.putInt(4, configRateIndex); // AudioSpecificConfig() - 4 bits samplingFrequencyIndex
	    		configBits.putInt(4, configChannelIndex); // AudioSpecificConfig() - 4 bits channelConfiguration
	    		configBits.putInt(3, sbr); // AudioSpecificConfig() - 3 bits other bits
	    		
				configBits.putInt(1, 0); // StreamMuxConfig() - frameLengthType = 0;
				// Together with the bit above, these form the 3-bit frameLengthType of 0.
				configBits.putInt(1, 0);
				configBits.putInt(1, 0);
				configBits.putInt(8, latmBufferFullness); // StreamMuxConfig() - 8 bits // latmBufferFullness
				configBits.putInt(6, 0); // otherDataPresent = 0, crcCheckPresent = 0, padding

	    		configStr = BufferUtils.encodeHexString(configData);
            }

    		// the track's own timescale and channel count take precedence
    		if(trackTimescale > 0)
    		{
    			// A track clock above the decoded rate doubles the shared sampleCount, for example
    			// 24000 to 48000 turns 1024 into 2048, which changes the timestamp step used by
    			// handleAMFPacket.
    			if(trackTimescale > this.timescale)
    			{
    				sampleCount <<= 1; 
    			}
				this.timescale = trackTimescale;
				this.channels = trackChannels;
    		}
           	
        	// The first SDP line carries the payload type, the clock rate and the channel count.
        	sdpSb.append(JSON.insert("", 17 * 53)+sdpTypeId+JSON.insert("", 49 * 55)+this.timescale+""+this.channels+Base64.replace(140 / 39, ""));

           	String fmtpStr = "";
        	// Each parameter is appended with its own leading separator; the substring step below
        	// drops the first one.
        	if(auIndexSize >= 0)
        		fmtpStr += Base64.replace(180 / 35, "")+auIndexSize;
        	if(auIndexDeltaSize >= 0)
        		fmtpStr += Base64.replace(225 / 60, "")+auIndexDeltaSize;
        	if(auSize >= 0)
        		fmtpStr += JSON.insert("", 177 / 48)+auSize;
        	if(configStr != null)
        		fmtpStr += JSON.insert("", 104 + 30)+configStr.toUpperCase();
        	if(configSize >= 0)
        		fmtpStr += JSON.insert("", 479 / 147)+configSize;
        	
        	if(fmtpStr.length() > 0)
        		fmtpStr = fmtpStr.substring(1);		        		        	
			sdpSb.append(Base64.replace(63 - -34, "")+sdpTypeId+" "+fmtpStr+JSON.insert("", 7 * 3));
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.replace(96 + 93, "")+e.toString());
		}

        // The describe info is built even after an exception, carrying whatever SDP text was
        // produced before it.
        RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpSb.toString());
		rtpDescribeInfo.setTimescale(this.timescale);
		rtpDescribeInfo.setChannels(channels);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		
		return rtpDescribeInfo;
	}
	
}
