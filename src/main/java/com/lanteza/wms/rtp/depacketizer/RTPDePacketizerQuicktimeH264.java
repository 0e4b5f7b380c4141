/*
 * Rebuilds video frames from RTP packets that carry a payload header ahead of the media bytes.
 * handleRTPPacket reads that header and may collect optional description data across consecutive
 * packets. Once complete, it passes the data to parsePayloadDescription, which walks nested atoms
 * and stores one atom's body as the track's codec config. The media bytes go into currentPacket as
 * fragments, which is sent on the marker bit or flushed on a sequence gap. startup must run first
 * so the RTCP listener is registered; getAdjTimecode then converts the last frame timecode once
 * RTCP time sync is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    /**
     * Extended RTP sequence counter, updated first for every accepted packet; its longValue is
     * compared for gaps and config continuity.
     */
    private RTPSequence sequence = new RTPSequence();
    private RTPPacket currentPacket = null;
    
    /**
     * Description bytes gathered so far across packets; null when no collection is in progress.
     */
    private byte[] pendingConfig = null;
    /**
     * Sequence of the last packet appended to pendingConfig, or -1 when no collection is active.
     */
    private long lastConfigSequence = -1;
    private Object configLock = new Object();

    /**
     * Rollover-extended RTP timestamp of the latest frame data, or -1 before any; read by
     * getAdjTimecode.
     */
    private long frameTimecode = -1;
    private long lastSequence = -1;

    /**
     * While true, packets are discarded until one with the marker bit arrives; startup replaces
     * this default with the track's setting.
     */
    private boolean waitForFirstEnd = true;
    private int fragmentCount = 0;

    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    /**
     * Extends the 32-bit RTP timestamp across wraparound so timecodes keep increasing.
     */
    private RolloverLong timestamp = new RolloverLong(32);
    /**
     * Once true it stays true; it is set by setCodecConfig or taken from the track.
     */
    private boolean codecConfigReady = false;
  
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 35 * 19));
	}

	/**
	 * Accepts only video tracks whose lowercased sample type starts with a fixed prefix; a null
	 * sample type or a non-video track gives false.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && 
					sampleType.toLowerCase().startsWith(JSON.insert("", 127 + 99)))
				return true;
		}
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buf, int offset, int size)
	{
	    super.handleRTCPPacket(remoteAddr, rtpTrack, buf, offset, size);

		if (debugLog)
		{
		    int packetLogSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 62 - 11) + rtpTrack.getTrackId() + "" + size + Base64.replace(15 + 106, "") + DebugUtils.formatBytesShort(buf, offset, packetLogSize) + "");
		}

		// Packets from an unexpected SSRC stop here and never reach rtcpHandler.
		if (!checkRTCPSSRC(remoteAddr, rtpTrack, buf, offset, size))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddr, rtpTrack, buf, offset, size);
	}
    
	public void setCodecConfig(RTPTrack rtpTrack, byte[] buf, int offset, int len)
	{
        synchronized(configLock)
        {
            // Copies the slice so the track's config does not depend on the caller's buffer, such
            // as pendingConfig, afterwards.
            byte[] codecConfig = new byte[len];
            System.arraycopy(buf, offset, codecConfig, 0, len);
            rtpTrack.setCodecConfig(codecConfig);
            codecConfigReady = true;
        }
		
	}
		
    @Override
    protected boolean isCodecConfig(RTPTrack rtpTrack)
    {
    	// Until a config is known, the track is asked on each call, so a config set on the track
    	// elsewhere is picked up.
    	if (!codecConfigReady)
    		codecConfigReady = rtpTrack.isCodecConfig();
    	
		return codecConfigReady;
    }
    
    @Override
    protected byte[] getCodecConfig(RTPTrack rtpTrack)
    {
		return rtpTrack.getCodecConfig();
    }    
	
    public static String logTimeContext(RTPTrack rtpTrack)
    {
	    String ret = "";
	    
	    Date now = new Date();
        // Builds a log prefix of the stream name, or fixed text when the track is null, followed
        // by the current time in the default time zone and locale.
        FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.insert("", 90 - 10), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	    ret = (rtpTrack == null) ? JSON.insert("", 3 * 5) : rtpTrack.getStream().getStreamName();
	    ret += JSON.insert("", 33 * 43) + fastDateFormat.format(now) + JSON.insert("", 51 * 29);	    
	    return ret;
    }
    
	public void parsePayloadDescription(RTPTrack rtpTrack, byte[] data)
    {
        String atomLabel = "";
        if(data.length >=4)
        	atomLabel = BufferUtils.byteArrayToString(data, 0, 4);
        // Data without the expected leading 4-byte label is ignored.
        if(!atomLabel.equals(Base64.replace(5 * 15, "")))
            return;
        // Entries start after the 4-byte label and the next 4 bytes; each has a 2-byte size and a
        // 2-byte name.
        int j = 8;
        while(j < data.length)
        {
        	int compressedHeaderAtomSize = BufferUtils.byteArrayToInt(data, j, 2);
        	String compressedHeaderAtomName = BufferUtils.byteArrayToString(data, j+2, 2);

        	try
        	{
        		if(compressedHeaderAtomName.equals(JSON.insert("", 1116 / 249)))
        		{
        			int atomPos = j + 4;
        		    int iTrakAtomSize = BufferUtils.byteArrayToInt(data, atomPos, 4);
					// The inner atom's 4-byte size counts from atomPos, so trakEnd bounds the
					// child scan below.
					int trakEnd = atomPos + iTrakAtomSize;
        		    String trakTag = BufferUtils.byteArrayToString(data, atomPos+4, 4);
        		    if(trakTag.equals(Base64.replace(-66 - -5, "")))
        		    {
	        			atomPos += 8;
	        			// skip the fixed sample description fields
	        			int headerSize = 8;
		        		headerSize += 4;
		        		headerSize += 4;
		        		headerSize += 4;
		        		headerSize += 4;
		        		headerSize += 2;
		        		headerSize += 2;
		        		headerSize += 4;
		        		headerSize += 4;
		        		headerSize += 4;
		        		headerSize += 2;
		        		int nameSize = BufferUtils.byteArrayToInt(data, atomPos + headerSize, 1);
		        		BufferUtils.byteArrayToString(data, atomPos + headerSize + 1, nameSize);
		        		headerSize += nameSize + 1;
		        		headerSize += 30;
		        		atomPos += headerSize;
		        		do
		        		{
		        		    int atomSize = BufferUtils.byteArrayToInt(data, atomPos, 4);
		        		    // A zero size would leave atomPos unchanged and loop forever, so the
		        		    // scan stops there.
		        		    if(atomSize == 0)
		        		    	break;
		        		    atomLabel = BufferUtils.byteArrayToString(data, atomPos+4, 4);
		        		    if(atomLabel.equals(JSON.insert("", 258 / 56)))
		        		    	setCodecConfig(rtpTrack, data, atomPos + 8, atomSize - 8);
		        		    atomPos += atomSize;
		        		} while(atomPos < trakEnd);
        		    }
        		}
        	}
        	catch(Exception exception)
        	{
        		// A malformed size that reads past the data lands here; the loop still moves on to
        		// the next entry.
        		WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.insert("", 47 - -57) + exception.toString());			
        		exception.printStackTrace();
        	}
    		// The entry size excludes its own 4-byte header. For example, size 20 at j = 8 moves j
    		// to 32.
    		j += compressedHeaderAtomSize + 4;
    		// Stops when the next entry header would reach or pass the end of the data.
    		if(j + 4 >= data.length)
    			break;
        }
    }

	@Override
    public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buf, int offset, int size)
	{
	    super.handleRTPPacket(remoteAddr, rtpTrack, buf, offset, size);
	    
		if (debugLog)
		{
		    int packetLogSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 7 * 27) + rtpTrack.getTrackId() + "" + size + Base64.replace(10 + 45, "") + DebugUtils.formatBytesShort(buf, offset, packetLogSize) + "");
		}
				
	    // Receiver reports see every packet, including ones that the SSRC check rejects next.
	    receiverReportHandler.handleRTPPacket(remoteAddr, rtpTrack, buf, offset, size);
	    
        if(!checkRTPSSRC(remoteAddr, rtpTrack, buf, offset, size))
            return;

		int mediaSize = size;
	    mediaSize = removeRTPPadding(buf, offset, mediaSize);       // remove padding if present
	    
	    sequence.handleRTPPacket(rtpTrack, buf, offset, mediaSize);
	    
        // Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
        long timecode = BufferUtils.byteArrayToLong(buf, offset+4, 4);
        timestamp.set(timecode);
        
        setVideoCodecId(rtpTrack, 7);
        
	    try {	
	        // The top bit of the second RTP byte marks the last packet of a frame.
	        boolean marker = ((buf[offset + 1] >> 7) & (0x01)) == 0x01;       // RTP marker bit
	        int packetOffset = skipRTPExtensions(buf, offset, mediaSize, 12);           // skip RTP variable length packet fields
	        
			int tp = (buf[offset + packetOffset + 0] >> 2) & 0x03;	
			// When set, new frames get frame type 1, otherwise 2.
			boolean fuFlag = ((buf[offset + packetOffset + 0] >> 1) & (0x01)) == 0x01;
			// When set, a length-prefixed description data block follows the 4-byte payload
			// header.
			boolean longFlag = (buf[offset + packetOffset + 0] & (0x01)) == 0x01;
			// When set, an adjunct block follows the data block and is skipped.
			boolean lPbit = ((buf[offset + packetOffset + 1] >> 7) & (0x01)) == 0x01;
			boolean lCbit = ((buf[offset + packetOffset + 2] >> 7) & (0x01)) == 0x01;

			int lDataSize = 0;
			int lAdjunctSize = 0;
			
			if (longFlag)
			{
				int lCpSize = 0;
				boolean lDbit = ((buf[offset + packetOffset + 4 + 0] >> 7) & (0x01)) == 0x01;
				boolean lSbit = ((buf[offset + packetOffset + 4 + 0] >> 6) & (0x01)) == 0x01;
				// E starts a new description collection and Y finishes one.
				boolean lEbit = ((buf[offset + packetOffset + 4 + 0] >> 5) & (0x01)) == 0x01;
				boolean lYbit = ((buf[offset + packetOffset + 4 + 0] >> 4) & (0x01)) == 0x01;

				// Bytes 2 and 3 of the data block hold its length; a negative or oversized result
				// is caught just below.
				lCpSize = (buf[offset + packetOffset + 4 + 2] << 8) + (buf[offset + packetOffset + 4 + 3] & 0xFF);
				
				// data is padded to a multiple of 4 bytes
				int pad = (4 - (lCpSize % 4));
				if (pad == 4)
					pad = 0;
				lDataSize = lCpSize + pad;
				
				if (lDataSize < 0 || packetOffset + 4 + lDataSize > mediaSize)
				{
					// A bad length drops the packet and abandons any partial description.
					pendingConfig = null;
					lastConfigSequence = -1;
					return;
				}
				
				if (!isCodecConfig(rtpTrack))
				{
	                if (lEbit)
	                {
	                    // First packet
	                    pendingConfig = new byte[lDataSize - 4];
	                    System.arraycopy(buf, offset + packetOffset + 4 + 4, pendingConfig, 0, pendingConfig.length);
	                    lastConfigSequence = sequence.longValue();
	                }
	                else if (pendingConfig != null && lastConfigSequence != -1 && sequence.longValue() == lastConfigSequence + 1)
	                {
	                    // Added packet
	                    byte[] tmpCodecConfig = new byte[pendingConfig.length + lDataSize - 4];
	                    System.arraycopy(pendingConfig, 0, tmpCodecConfig, 0, pendingConfig.length);
	                    System.arraycopy(buf, offset + packetOffset + 4 + 4, tmpCodecConfig, pendingConfig.length, lDataSize-4);
	                    pendingConfig = tmpCodecConfig;
	                    lastConfigSequence = sequence.longValue();
	                }
	                
	                if (lYbit)
	                {
	                    if (pendingConfig != null)
	                    {
	                        // Last packet
	                        parsePayloadDescription(rtpTrack, pendingConfig);
	                        pendingConfig = null;
	                    }
	                    // A final packet with nothing collected just ends the collection.
	                    lastConfigSequence = -1;
	                }
				}
			}
			
			if (lPbit)
			{
				// The adjunct length is read from the 2 bytes after its own first 2 bytes, then
				// padded the same way as the data length.
				lAdjunctSize = (buf[offset + packetOffset + 4 + lDataSize + 2] << 8) + (buf[offset + packetOffset + 4 + lDataSize + 3] & 0xFF);
				
				int pad = (4 - (lAdjunctSize % 4));
				if (pad == 4)
					pad = 0;
				lAdjunctSize += pad;
			}
	
			packetOffset += 4;          // payload header
			// packetOffset now points at the media bytes. For example, 12 + 4 + 12 + 0 gives 28.
			packetOffset += lDataSize + lAdjunctSize;		// data and adjunct
			
			if (waitForFirstEnd)
			{
				// The marker packet itself is still dropped, but its timestamp and sequence are
				// recorded so the next packet is checked for continuity.
				if (marker)
				{
					frameTimecode = timestamp.get();
					lastSequence = sequence.longValue();

					waitForFirstEnd = false;
				}

				fragmentCount++;
				
				currentPacket = null;
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.replace(286 / 80, "") + fragmentCount);
					
			    return;
			}
			
	        long mySequence = sequence.longValue();

		    if(lastSequence != -1 && ((lastSequence + 1) != mySequence))
		    {
                // flush current packet
		        boolean flush = false;
		        // A duplicate or older packet is dropped without changing any state.
		        if(mySequence <= lastSequence)
		        {
		            if (debugLog)
		                WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.replace(29 * 47, "") + mySequence + Base64.replace(-63 - 50, "") + lastSequence);
		            return;
		        }
		        else if(lastSequence + 2 == mySequence)
		        {
		            flush = true;
	                if(debugLog)
	                    WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.insert("", 41 + 111) + mySequence + JSON.insert("", -53 - 23) + lastSequence);
	                
			        if(frameTimecode == -1 || currentPacket == null || frameTimecode == timestamp.get())
			        {
			            waitForFirstEnd = true;
		                fragmentCount = 0;
			        }
		        }
		        else
		        {
		            // A larger gap always forces a resync.
		            flush = true;
		            waitForFirstEnd = true;
	                fragmentCount = 0;
	                if(debugLog)
	                    WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.insert("", 8 + 48) + mySequence + Base64.replace(59 * 33, "") + lastSequence);
		        }
		        
		        if(flush)
		        {
                    if(currentPacket != null)
                    {
                        if(debugLog)
                            WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.insert("", 20 - 18));
                        // A flushed partial frame is sent with true, whereas a complete frame is
                        // sent with false.
                        sendPacket(rtpTrack, currentPacket, true);
                    }
                    currentPacket = null;
		        }
		        
		        // While resyncing, this packet is dropped too.
		        if(waitForFirstEnd)
		        {
		            currentPacket = null;
		            return;
		        }
		    }
			
	        // Timecode and sequence advance only for packets that will be used.
	        frameTimecode = timestamp.get();
	        lastSequence = sequence.longValue();
	        
	        if(debugLog)
	            WMSLoggerFactory.getLogger(null).debug(Base64.replace(-43 - -15, "") + (mediaSize - packetOffset) + Base64.replace(41 * 45, "") + timestamp + Base64.replace(-14 - -34, "") + marker + JSON.insert("", 37 - 17) + sequence.longValue());

			// A packet carrying only headers adds nothing, but its marker can still end the frame.
			if (packetOffset < mediaSize)
			{
				if (currentPacket == null)
				{
					// The frame type comes from the first packet of the frame only.
					int ft = fuFlag ? 1 : 2;
					
					currentPacket = new RTPPacket();
					currentPacket.setType(9);
					currentPacket.setCodec(7);
					currentPacket.setFrameType(ft);
					currentPacket.setTimecode(timestamp.get());
				}
				
				PacketFragment fragment = new PacketFragment(buf, offset + packetOffset, mediaSize - packetOffset);
				currentPacket.addFragment(fragment);
			}
			
			if (marker && currentPacket != null)
			{
				sendPacket(rtpTrack, currentPacket, false);
				currentPacket = null;
			}
		}
		catch(Exception e)
		{
            // Any error is logged and the packet is dropped; currentPacket is kept for later
            // packets.
            WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.replace(450 / 136, "") + e.toString());			
            e.printStackTrace();
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// Registers this object as the timecode provider so RTCP events can query getAdjTimecode.
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	    
	}
	
	public long getAdjTimecode(RTPTrack rtpTrack)
    {
        // Returns -1 before the first frame or before RTCP time sync is ready for that timecode.
        if (frameTimecode != -1)
        {
            if (rtcpHandler.isTimeSyncReady(rtpTrack, frameTimecode))
                return rtcpHandler.convertTimeSyncTimecode(frameTimecode, rtpTrack.getTimescale());
        }

        return -1;
    }
}
