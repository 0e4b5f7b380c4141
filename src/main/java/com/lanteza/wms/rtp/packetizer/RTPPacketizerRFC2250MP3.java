/*
 * Carries MP3 audio in RTP behind a 4-byte header that holds each fragment's byte offset, and
 * builds the SDP. handleAMFPacket sends RTCP, then for codec 2 splits the data after the 1-byte
 * tag into chunks that fit maxPacketSize, queues one block per chunk and writes them with
 * writePendingBlocks. getDescribeInfo reads 4 bytes after the tag as an MP3 frame header to find
 * the sample rate, unless the caller supplies one, and the channel count.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer {
	/**
	 * The limit covers the 4-byte MP3 header plus data; the 12 RTP header bytes come on top.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerRFC2250MP3() {
		super();
		// Static payload type 14 is used in RTP headers and SDP.
		sdpTypeId = 14;
	}

	@Override
	public int handleAMFPacket(OutputStream outs, IMediaStream stream, RTPTrack videoTrack, AMFPacket audioPacket, long currentTime) {
		int bytesSent=0;
    	
    	bytesSent += rtcpSender.sendRTCP(outs, this, stream, videoTrack, audioPacket, currentTime);		
    	
		try
		{
	    	if(audioPacket.getSize() >= 2)
	    	{
	    		// check for MP3 audio
	    		int audioTag = audioPacket.getFirstByte();
	    		int audioCodec = FLVUtils.getAudioCodec(audioTag);
	            if(audioCodec == 2)
	    		{
		    		byte[] audioBytes = audioPacket.getData();
		    		int srcOffset = 1;
		    		int audioPacketLen = audioPacket.getSize()-srcOffset;
		            int timescale = videoTrack.getTimescale();

		            int packetStart = 0;
		            do 
		    		{
		    			// For example, 3000 bytes give chunks of 1356, 1356 and 288 at offsets 0,
		    			// 1356 and 2712.
		    			int packetSize = maxPacketSize-4;
			            if(packetSize > (audioPacketLen-packetStart))
			            	packetSize = audioPacketLen-packetStart;
		            	
			    		int pendingBlockLen = 12+4+packetSize;
						byte[] pendingBlockBytes = new byte[pendingBlockLen];
						// Every fragment of a frame gets the same timestamp in track units.
						PendingBlock pendingBlock = new PendingBlock(pendingBlockBytes, pendingBlockLen, currentTime * timescale / 1000);
						addPendingBlock(pendingBlock);		
						
						// Bytes 14–15 hold the chunk's offset within the frame; bytes 12–13 stay
						// zero.
						BufferUtils.intToByteArray(packetStart, pendingBlockBytes, 12+2, 2);
						System.arraycopy(audioBytes, srcOffset+packetStart, pendingBlockBytes, 12+4, packetSize);
						
				    	packetStart += packetSize;
			    	}
		            while(packetStart < audioPacketLen);
										
					bytesSent += writePendingBlocks(outs,videoTrack,sdpTypeId);
		    	}
	    	}
		}
	    catch(Exception e)
	    {	    	
	    	WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.replace(394 / 57, "")+e.toString());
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
		// Channels reset to 0 and stay there unless a header is decoded.
		channels = 0;
    	this.timescale = timescale;

		try
		{
    		if(videoPacket != null)
    		{
	    		byte[] audioBytes = videoPacket.getData();
	    		int srcOffset = 1;
	    		int audioBytesLen = videoPacket.getSize()-srcOffset;
	    		// Exactly four bytes are copied, so a packet shorter than five bytes throws here;
	    		// the catch below leaves the SDP empty.
	    		byte[] audioConfigBytes = new byte[4];
	    		System.arraycopy(audioBytes, srcOffset, audioConfigBytes, 0, audioConfigBytes.length);

	    		MP3HeaderData mp3HeaderData = new MP3HeaderData();
	    		int startOffset = MP3BufferedDecoder.syncHeader((byte)0x00, audioConfigBytes, mp3HeaderData);
	    		// A result of 0 is treated as no header found, leaving the timescale and channels
	    		// as set above.
	    		if(startOffset != 0)
	    		{
		    		MP3BufferedDecoder.decodeHeader(startOffset, 0, mp3HeaderData);
		    		if(this.timescale <= 0)
		    			this.timescale = MP3BufferedDecoder.frequency(mp3HeaderData);
		    		
		    		channels = 0;
		    		// Mode values 0 to 2 give two channels and 3 gives one; any other value keeps
		    		// 0.
		    		switch(mp3HeaderData.h_mode)
					{
						case 0: channels = 2;
							break;
						case 1: channels = 2;
							break;
						case 2: channels = 2;
							break;
						case 3: channels = 1;
							break;
					}
	    		}
    		}
            
        	// The SDP line carries the payload type, the clock rate and the channel count.
        	sdpSb.append(Base64.replace(-17 - 7, "")+sdpTypeId+Base64.replace(51 * 7, "")+this.timescale+""+this.channels+JSON.insert("", -10 - -59));
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(Base64.replace(33 * 63, "")+e.toString());
		}

        // Returned even after a failure, with the SDP text built so far.
        RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpSb.toString());
		rtpDescribeInfo.setTimescale(this.timescale);
		rtpDescribeInfo.setChannels(channels);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		
		return rtpDescribeInfo;
	}
	
}
