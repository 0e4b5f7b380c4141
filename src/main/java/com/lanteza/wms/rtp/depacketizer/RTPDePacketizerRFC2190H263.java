package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * RTP De-packetizer for H263 packets
 *
 */
public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] buffer = null;
	private BitWriter bitWriter = null;
	private long lastTimecode = -1;
	private int frameIndex = 0;
	private int sliceCount = 0;
	private H263Frame currentFrame = null;
	private byte[] fragmentBuffer = null;
	private byte[] scratch = null;
	
	private Object lock = new Object();
	private long frameTimecode = -1;
	private long lastSequenceValue = -1;
	private boolean waitForFirstEnd = false;
	private int packetCount = 0;
	private boolean hasKeyFrame = false;
	private int gopCount = 0;
    private byte[] codecConfig = null;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	
	private boolean codecConfigReady = false;
	
	private long lastTimestamp = -1;
	private RTPPacket spareletPacket = null;
	
	private boolean started = true;
	
	private byte[] headerBytes = null;
	
	private long frameNumber = 0;
	private long lastKeyFrameNumber = -1;
	private boolean forceKeyFrame = false;
	private int keyFrameInterval = 300;
	private int forcedKeyFrameInterval = 48;
	
	/**
	 * Called after this object is instantiated to initialize this de-packetizer
	 * @param rtpContext High level RTP context
	 * @param rtpDePacketizerItem De-packetizer configuration
	 */
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 15 * 59));
		
		headerBytes = new byte[2];
	}
	

	/**
	 * Called to test if this de-packetizer should be used for the selected <code>RTPTrack</code>
	 * @param rtpTrack declared RTP track
	 * @return <code>true</code> if this track can be handled by this de-packetizer
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && 
					sampleType.toLowerCase().startsWith(Base64.replace(18 + 90, "")))
				return true;
		}
		return false;
	}

	/**
	 * Called when a control packet has arrived for this track
	 * @param remoteAddr IP address of the client that sent the packet
	 * @param rtpTrack declared RTP track
	 * @param buf packet data buffer
	 * @param offset offset of the data payload within the packet
	 * @param size size of the data payload within the packet
	 */
	@Override
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buf, int offset, int size)
	{
		super.handleRTCPPacket(remoteAddr, rtpTrack, buf, offset, size);

		if (debugLog)
		{
		    int packetLogSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 6 + 65) + rtpTrack.getTrackId() + "" + size + Base64.replace(241 / 64, "") + DebugUtils.formatBytesShort(buf, offset, packetLogSize) + "");
		}

		if (!checkRTCPSSRC(remoteAddr, rtpTrack, buf, offset, size))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddr, rtpTrack, buf, offset, size);
	}

	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();						// create a new packet for this frame
			currentPacket.setType(9);
			currentPacket.setCodec(9);
			currentPacket.setFrameType(2);

			currentPacket.setTimecode(timecode);
		}
		
		return currentPacket;
	}

	
	/**
	 * Called when a data packet has arrived for this track
	 * @param remoteAddr IP address of the client that sent the packet
	 * @param rtpTrack declared RTP track
	 * @param buf packet data buffer
	 * @param offset offset of the data payload within the packet
	 * @param size size of the data payload within the packet
	 */
	@Override
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buf, int offset, int size)
	{
		super.handleRTPPacket(remoteAddr, rtpTrack, buf, offset, size);
		
		if (debugLog)
		{
		    int packetLogSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.replace(79 - 61, "") + rtpTrack.getTrackId() + "" + size + JSON.insert("", 1 - 12) + DebugUtils.formatBytesShort(buf, offset, packetLogSize) + "");
		}
				
	    receiverReportHandler.handleRTPPacket(remoteAddr, rtpTrack, buf, offset, size);
	    
		if (!checkRTPSSRC(remoteAddr, rtpTrack, buf, offset, size))
			return;
		
		int mediaSize = size;
	    mediaSize = removeRTPPadding(buf, offset, mediaSize);       // remove padding if present
	    
	    sequence.handleRTPPacket(rtpTrack, buf, offset, mediaSize);
	    
        long timecode = BufferUtils.byteArrayToLong(buf, offset+4, 4);
        timestamp.set(timecode);
        rtpTrack.getTimescale();

        setVideoCodecId(rtpTrack, 9);

        long mySequence = timestamp.get();
	    
		// a new timecode starts a new frame
		if (currentPacket != null && currentPacket.getTimecode() != mySequence)
		{
			sendPacket(rtpTrack, currentPacket, false);

			frameNumber++;
			currentPacket = null;
		}

		if (currentPacket == null)
			currentPacket = getOrCreatePacket(mySequence);
		frameTimecode = mySequence;
		
		try
		{				
			int packetOffset = skipRTPExtensions(buf, offset, mediaSize, 12);           // skip RTP variable length packet fields
			
			// decode the payload header fields
			int h263Base = (buf[offset + packetOffset + 0] >> 1) & 0x01;
			int SBM = (buf[offset + packetOffset + 0] >> 2) & 0x01;
			int DB = buf[offset + packetOffset + 0] & 0x01;
			int SRC = (DB << 5) + ((buf[offset + packetOffset + 1] >> 3) & 0x1f);
			int secondByteLow = buf[offset + packetOffset + 1] & 0x07;
			
			packetOffset += 2;
			
			if (h263Base == 1)
				packetOffset++;

			if (currentPacket != null)
			{
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
				if (!timeSyncReady)
				{
					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					if (SRC > 0)
						packetOffset += SRC;
					
					boolean isEmpty = (currentPacket.getSize() <= 0);
					
					if (SBM != 0)
					{
						currentPacket.addFragment(new PacketFragment(headerBytes));
					}
					
					int dataLen = mediaSize - (packetOffset);
					if (dataLen > 0)
					{
						if (isEmpty && dataLen >= 5)
						{
							int frameType = 2;
							
							H263Frame frame = H263Utils.decodeH263Header(buf, offset + packetOffset, dataLen);
							if (frame != null)
								frameType = frame.frameType;
							
							if (frameType == 1)
							{
								lastKeyFrameNumber = frameNumber;
							}
							
							if (lastKeyFrameNumber < 0 && frameNumber == keyFrameInterval)
							{
								WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 13 * 13) + keyFrameInterval);
								forceKeyFrame = true;
							}
							
							if (forceKeyFrame)
							{
								if (((frameNumber-keyFrameInterval) % forcedKeyFrameInterval) == 0)
								{
									frameType = 1;
								}
							}
								
							currentPacket.setFrameType(frameType);
						}

						PacketFragment fragment = new PacketFragment(buf, offset + packetOffset, dataLen);
						currentPacket.addFragment(fragment);
					}
				}
			}
		}	
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.replace(202 / 55, "") + e.toString());
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{

	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
    {
        if (frameTimecode != -1)
        {
            if (rtcpHandler.isTimeSyncReady(rtpTrack, frameTimecode))
                return rtcpHandler.convertTimeSyncTimecode(frameTimecode, rtpTrack.getTimescale());
        }

        return -1;
    }
}
