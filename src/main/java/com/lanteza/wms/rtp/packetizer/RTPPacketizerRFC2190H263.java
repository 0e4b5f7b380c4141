/*
 * Splits H.263 video frames into RTP packets no larger than maxPacketSize and describes the stream
 * in SDP. handleAMFPacket sends RTCP, then for codec 9 carves the frame data into chunks, each
 * behind 12 bytes of RTP header space and a 2-byte payload header, queues them and writes them all
 * with writePendingBlocks. getDescribeInfo only builds an SDP string with the clock rate, which
 * defaults to 90000.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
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

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer {
	/**
	 * The limit covers the 2-byte payload header plus data; the 12-byte RTP header is reserved on
	 * top of it.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;
	
	public RTPPacketizerRFC2190H263() {
		super();
		sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream outs, IMediaStream stream, RTPTrack videoTrack, AMFPacket videoPacket, long currentTime) {
		int bytesSent=0;
    	
    	bytesSent += rtcpSender.sendRTCP(outs, this, stream, videoTrack, videoPacket, currentTime);		
    	
		try
		{
	    	if(videoPacket.getSize() >= 2)
	    	{
	    		// check for H.263 video
	    		int videoTag = videoPacket.getFirstByte();
	    		int packetType = videoPacket.getSecondByte();
	    		int videoCodec = FLVUtils.getVideoCodec(videoTag);
	            if(videoCodec == 9)
	    		{
		    		byte[] videoBytes = videoPacket.getData();
		    		// Frame data starts 3 bytes into the packet.
		    		int srcOffset = 3;
		    		int videoPacketLen = videoPacket.getSize()-srcOffset;
		            // All fragments of one frame share one timestamp, taken from the track's
		            // timescale.
		            int timescale = videoTrack.getTimescale();
		            int packetStart = 0;
		            int packetHeaderLen = 2;

		            // The do-while emits at least one block, even when the frame has no data after
		            // the offset. For example, 3000 bytes split into 1436, 1436 and 128.
		            do 
		    		{
		    			int packetSize = maxPacketSize-packetHeaderLen;
			            if(packetSize > (videoPacketLen-packetStart))
			            	packetSize = videoPacketLen-packetStart;
			            
	            		int pendingBlockLen = 12+packetHeaderLen+packetSize;
	    				byte[] pendingBlockBytes = new byte[pendingBlockLen];
	    				// Integer arithmetic, for example 1000 ms at 90000 gives 90000.
	    				PendingBlock pendingBlock = new PendingBlock(pendingBlockBytes, pendingBlockLen, currentTime * timescale / 1000);
	    				addPendingBlock(pendingBlock);
	    				
	    				// The first payload-header byte is 4 on the first fragment only and 0 on
	    				// later ones; the second byte stays 0.
	    				pendingBlockBytes[12+0] = (byte)(packetStart == 0 ? 4 : 0);
	    				
	        			System.arraycopy(videoBytes, srcOffset+packetStart, pendingBlockBytes, 12+packetHeaderLen, packetSize);
			            		        			
	    				packetStart += packetSize;
			    	}
		            while(packetStart < videoPacketLen);
					
					bytesSent += writePendingBlocks(outs,videoTrack,sdpTypeId);
	    		}
	    	}
		}
	    catch(Exception e)
	    {	    	
	    	WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.replace(883 / 244, "")+e.toString());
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

		// default to a clock rate of 90000
        if(timescale <=0)
        	timescale = 90000;
		try
		{
        	sdpSb.append(Base64.replace(47 * 57, "")+sdpTypeId+Base64.replace(-12 + 20, "")+timescale+JSON.insert("", 61 * 21));
	    }
	    catch(Exception e)
	    {	    	
	    	WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.insert("", 101 + 90)+e.toString());
	    }

		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpSb.toString());
		rtpDescribeInfo.setTimescale(timescale);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		
		return rtpDescribeInfo;
	}
	
}
