/*
 * Provides the shared RTP sending steps for packetizers. A subclass builds payload buffers that
 * keep their first twelve bytes free, queues them as pending blocks, then calls
 * writePendingBlocks. That method numbers each block, writes its RTP header in place and sends it
 * through the track. The sequence number carries over between calls, and the packet and byte
 * counters accumulate for RTCP octet counts. rtcpSender stays null until init runs.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
    public static final int RTPHEADERSIZE = 12;
    public static final int UDPOVERHEAD = 28; //20 IP + 8 UDP

    /**
     * Plain ArrayList with no locking. Subclasses fill it, and only writePendingBlocks empties it.
     */
    protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
    /**
     * Last sequence number used. writePendingBlocks increments it before each packet, so the first
     * packet after a reset carries 1.
     */
    protected long sequence = 0;
    protected IRTPPacketizerRTCPSender rtcpSender = null;
    /**
     * Atomic counters, so the getters can be read from another thread. byteCount includes the
     * twelve-byte RTP headers.
     */
    protected AtomicLong packetCount = new AtomicLong();
    protected AtomicLong byteCount = new AtomicLong();
    protected boolean isRTPWrapped = false;
    protected String baseType = JSON.insert("", 37 - 31);
    protected int sdpTypeId = 0;

    /**
     * One queued packet: data is the whole buffer including the header area, length is how many of
     * its bytes are sent, and timecode goes into the RTP timestamp field.
     */
    protected class PendingBlock
    {
        byte[] data = null;
        int length = 0;
        long timecode = 0;

        public PendingBlock(byte[] data, int length, long timecode)
        {
            this.data = data;
            this.length = length;
            this.timecode = timecode;
        }
    }

    //Obtains the RTCP sender for this session
    public void init(IApplicationInstance appInstance, RTPSession rtpSession)
    {
        // Must be called before packetizing, since subclasses call rtcpSender without a null
        // check.
        rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
    }

    protected void addPendingBlock(PendingBlock block)
    {
        pendingBlocks.add(block);
    }

    /**
     * Overwrites bytes 0-11 of packet, so callers must leave that room free. The payload type is
     * added to the marker bit, so an id of 128 or more would spill into it. For example, marker
     * true with id 96 gives 0xE0.
     */
    protected void fillHeader(byte[] packet, boolean marker, long sequence, long timecode, long ssrc, int sdpBaseMediaTypeId)
    {
        //version: '10' p: '0' x: '0' CC: '0000'
        packet[0] = (byte) 0x80;
        //Marker: '_', PT: 'xxxxxxx'
        packet[1] = (byte) (((marker) ? 0x80 : 0x00) + sdpBaseMediaTypeId);
        //Sequence
        BufferUtils.longToByteArray(sequence, packet, 2, 2);
        //Timestamp
        BufferUtils.longToByteArray(timecode, packet, 4, 4);
        //SSRC
        BufferUtils.longToByteArray(ssrc, packet, 8, 4);
    }

    public long getPacketCount()
    {
        return packetCount.get();
    }

    public long getByteCount()
    {
        return byteCount.get(); //includes headers
    }

    public long getRTCPOctetCount()
    {
        // Subtracts twelve header bytes per packet. For example, 10 packets totalling 1120 bytes
        // give 1000 payload octets.
        return byteCount.get() - (packetCount.get() * RTPHEADERSIZE); //no headers
    }

    //Fills in the RTP headers of all pending blocks, sends them and clears the queue
    protected int writePendingBlocks(OutputStream os, RTPTrack track, int sdpBaseMediaTypeId)
    {
        int size = 0;
        int count = pendingBlocks.size();
        long ssrc = track.getSSRC();

        if (count > 0)
        {
            for (int i = 0; i < count; i++)
            {
                PendingBlock pendingBlock = pendingBlocks.get(i);

                // Incremented before use, so consecutive flushes continue one numbering.
                sequence++;
                fillHeader(pendingBlock.data, i == (count - 1), sequence, pendingBlock.timecode, ssrc, sdpBaseMediaTypeId);

                track.sendRTPMessage(os, pendingBlock.data, 0, pendingBlock.length);
                size += pendingBlock.length;

                packetCount.incrementAndGet();
                byteCount.addAndGet(pendingBlock.length);
            }

            pendingBlocks.clear();
        }

        return size;
    }

    public boolean isRTPWrapped()
    {
        return isRTPWrapped;
    }

    public void setRTPWrapped(boolean isRTPWrapped)
    {
        this.isRTPWrapped = isRTPWrapped;
    }

    public void resetSequence()
    {
        sequence = 0;
    }

    public int getNextSequence()
    {
        // Gives the number the next written packet will get, reduced to 16 bits. For example,
        // after sequence 65535 it returns 0.
        return (int) ((sequence + 1) & 0xFFFF);
    }

    public void extractStreamInfo(RTPTrack track, AMFPacket amfPacket, AMFPacket metaData)
    {

    }

    public int getSDPTypeId()
    {
        return sdpTypeId;
    }

    public void setSDPTypeId(int sdpTypeId)
    {
        this.sdpTypeId = sdpTypeId;
    }

}
