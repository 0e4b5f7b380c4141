/*
 * Turns AAC frames carried in AMF packets into RTP packets. Each payload starts with a two-byte
 * field giving the total header length, then one two-byte size header per frame, then the frame
 * data. Frames small enough for one packet are gathered into a group of up to maxAudioGroupSize.
 * Before a frame is added, the group is sent if it is full or the frame would not fit; a frame too
 * large for one packet is split into parts sent at once, and flushPackets sends any remainder. The
 * sample rate comes from the stream's codec config packet or from getDescribeInfo, which also
 * builds the SDP text, and frames are dropped until a positive rate is known.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
    //The actual size of a packet is maxPacketSize + UDPOverhead
    protected int maxPacketSize;
    /**
     * Frames waiting to be packed into one grouped packet. pendingCount and pendingSize mirror
     * this list's count and total data length, and pendingTimecode holds the first frame's RTP
     * timestamp, or -1 while the group is empty.
     */
    protected List<PacketFragment> pendingFragments;
    protected int maxAudioGroupSize;

    protected int pendingCount;
    protected int pendingSize;
    protected long pendingTimecode;
    /**
     * -1 means not yet known. handleAMFPacket looks up the codec config only while this is
     * negative, and sends frames only once it is positive.
     */
    protected int timescale;
    protected int channels;
    protected int sampleCount;
    protected long lastTimecode;
    protected int lastAACSampleRate;
    /**
     * Sample position of the previous frame and the rate it was counted at, used to keep RTP
     * timestamps on exact frame steps.
     */
    protected long lastAACTimecode;
    /**
     * Set once the first handleAMFPacket call has read the group-size property, so later property
     * changes are not picked up.
     */
    protected boolean inited;

    public RTPPacketizerMPEG4AAC()
    {
        maxPacketSize = 1360;
        pendingFragments = new ArrayList<PacketFragment>();

        maxAudioGroupSize = 4;

        pendingCount = 0;
        pendingSize = 0;
        pendingTimecode = -1;

        timescale = -1;
        channels = -1;
        sampleCount = 1024; //AAC default

	 	// 96 is the first value of the RTP dynamic payload type range.
	 	sdpTypeId = 96;

        lastTimecode = -1;
        lastAACSampleRate = -1;
        lastAACTimecode = -1;
        
        inited = false;
    }

    /**
     * Returns the bytes written for RTCP plus any RTP packets this call sent. A frame that only
     * joins the pending group adds nothing until a later flush.
     */
    public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
    {
    	int sentBytes = 0;
    	
    	if(inited == false)
    	{
        	if(stream != null)
        	{
        		WMSProperties props = stream.getProperties();
        		// When the property is present, it replaces both the default and any value set
        		// through setMaxAudioGroupSize before the first call.
        		if(props != null)
        			maxAudioGroupSize = props.getPropertyInt(Base64.replace(369/76, ""), maxAudioGroupSize);
        	}
        	inited = true;
    	}
    	
        // rtcpSender comes from init(), and it is called for every packet, including ones dropped
        // below.
        sentBytes += rtcpSender.sendRTCP(os, this, stream, track, amfPacket, timecode);

        try
        {
            // Packets under four bytes are ignored. Their first two bytes are the audio tag header
            // that startIndex skips below.
            if (amfPacket.getSize() >= 4)
            {
                int firstByte = amfPacket.getFirstByte();
                int secondByte = amfPacket.getSecondByte();

                int audioCodec = FLVUtils.getAudioCodec(firstByte);

                // Codec config packets themselves are never sent as RTP.
                if (!FLVUtils.isAudioCodecConfig(amfPacket))
                {
                    if (timescale < 0)
                    {
                        //look for codecconfig packet
                        AMFPacket cachedAMFPacket = stream.getAudioCodecConfigPacket(timecode);
                        if (cachedAMFPacket != null)
                        {
                            if (cachedAMFPacket.getSize() >= 4)
                            {
                                // The cached config is decoded from offset 2, past the tag header.
                                // If it cannot be decoded, timescale stays -1 and this frame is
                                // dropped.
                                AACFrame aacFrame = AACUtils.decodeAACCodecConfig(cachedAMFPacket.getData(), 2);
                                if (aacFrame != null)
                                {
                                    timescale = aacFrame.getSampleRate();
                                    channels = aacFrame.getChannels();
                                    sampleCount = aacFrame.getSampleCount();
                                }
                            }
                        }
                    }

                    if (timescale > 0)
                    {
                        // Converts the millisecond timecode to sample units. For example, 1000 ms
                        // at 44100 Hz gives 44100.
                        long packetSampleTime = Math.round((timecode * timescale) / 1000.00);
                        int absDiff = 0;

                        // On the first frame or after a rate change, the running position restarts
                        // from the packet's own timecode.
                        if (lastAACSampleRate == -1 || lastAACSampleRate != timescale)
                        {
                            lastAACSampleRate = timescale;
                            lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000.00);
                        }
                        else
                        {
                            lastAACTimecode += sampleCount; //advance by one frame

                            long calcAACTimecodeMS = Math.round((lastAACTimecode * 1000.0) / lastAACSampleRate);
                            absDiff = (int) Math.abs(calcAACTimecodeMS - timecode);

                            // Stepping by one frame's sample count avoids rounding drift from
                            // millisecond timecodes. At 44100 Hz with 1024 samples per frame,
                            // timecodes 0 and 23 give positions 0 and 1024, because 1024 samples
                            // round to 23 ms; direct conversion would give 1014. A gap over 1 ms
                            // resyncs to the timecode.
                            if (absDiff <= 1)
                            {
                                packetSampleTime = lastAACTimecode;

                            }
                            else
                            {
                                lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000.00);
                            }
                        }

                        int startIndex = 2; //skip header
                        byte[] dataBytes = amfPacket.getData();
                        int len = amfPacket.getSize() - startIndex;
                        // Full frame size in bits, repeated in the size header of every part.
                        int packetLenBits = len << 3;

                        //Frame does not fit in one packet: split it into parts
                        if (2 + 2 + len > maxPacketSize)
                        {
                            //Write any pending frames
                            flushFragments(os, pendingCount, pendingSize, pendingTimecode);
                            // A frame goes down this path when two bytes of header length, two
                            // bytes of size header and its data exceed maxPacketSize. Any pending
                            // group is sent first, so packet order follows frame order.
                            sentBytes += writePendingBlocks(os, track, sdpTypeId);

                            pendingCount = 0;
                            pendingSize = 0;
                            pendingTimecode = -1;

                            //The maximum data size for the current frame
                            int maxBodySize = maxPacketSize - 2 /*au header*/ - 2 /*first part of data*/ ;

                            //Number of parts needed
                            int fullPartNum = len / maxBodySize + (len % maxBodySize > 0 ? 1 : 0);

                            //The part size
                            int partLen = 0;
                            // Parts are sized evenly, rounded up, and only the last one is
                            // shorter. With the default maxPacketSize, maxBodySize is 1356, so a
                            // 2713-byte frame needs 3 parts of 905, 905 and 903 bytes.
                            partLen = len / fullPartNum + (len % fullPartNum > 0 ? 1 : 0);

                            //Create all parts
                            int partNum = 0;
                            int currIndex = 0;
                            do
                            {
                                // Shrinks only the last part, to the bytes that remain.
                                partLen = partLen + currIndex > len ? len - currIndex : partLen;

                                //Create data buffer for the packet
                                byte[] fullPacket = new byte[RTPHEADERSIZE + 2 /*au header*/ + 2 /*first part of data*/ + partLen];

                                //Append to pending blocks
                                addPendingBlock(new PendingBlock(fullPacket, fullPacket.length, timecode * timescale / 1000));

                                //Pack au-header and data into the packet
                                BufferUtils.intToByteArray(2 * 8, fullPacket, RTPHEADERSIZE, 2);
                                // Each part carries a header length of 16 bits, meaning one size
                                // header, and the whole frame's size rather than the part's own.
                                BufferUtils.intToByteArray(packetLenBits, fullPacket, RTPHEADERSIZE + 2, 2);

                                // Copies this part from the frame offset reached so far. Every
                                // part was queued with the same timestamp, computed by integer
                                // division of timecode times timescale rather than taken from
                                // packetSampleTime.
                                System.arraycopy(dataBytes, startIndex + currIndex, fullPacket, RTPHEADERSIZE + 4, partLen);

                                partNum++;
                                currIndex += partLen;
                            }
                            while (currIndex < len);

                            //Write the parts
                            sentBytes += writePendingBlocks(os, track, sdpTypeId);
                        }
                        else
                        {
                            //Flush the group when it is full or the frame would not fit
                            if (pendingCount >= maxAudioGroupSize || 2 + 2 * (pendingCount + 1) + pendingSize + len > maxPacketSize)
                            {
                                // The flush happens before adding, so the group limit and the size
                                // test both cover the new frame. The size counts the length field
                                // plus one header per frame including the new one. For example,
                                // three pending frames totalling 1000 bytes and a new 400-byte
                                // frame need 2 + 8 + 1400 = 1410 bytes, which is over 1360, so the
                                // three go out first.
                                flushFragments(os, pendingCount, pendingSize, pendingTimecode);
                                sentBytes += writePendingBlocks(os, track, sdpTypeId);

                                pendingCount = 0;
                                pendingSize = 0;
                                pendingTimecode = -1;
                            }

                            pendingFragments.add(new PacketFragment(dataBytes, startIndex, len));

                            pendingCount++;
                            pendingSize += len;

                            // The group takes the RTP timestamp of its first frame.
                            if (pendingTimecode < 0)
                                pendingTimecode = packetSampleTime;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Errors are logged, and bytes already sent are still counted in the return value.
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.replace(-41-(-56), "") + e.toString());
            e.printStackTrace();
        }

        return sentBytes;
    }

    /**
     * Builds one grouped packet from pendingFragments and queues it; the caller must then call
     * writePendingBlocks and reset the pending counters. The buffer is sized from count and total
     * but filled from the list, so they must match. For example, frames of 300 and 350 bytes give
     * a 12 + 6 + 650 = 668-byte buffer with header fields 32, 2400 and 2800.
     */
    private final void flushFragments(OutputStream os, int count, int total, long pendingTimecode)
    {
        int size = pendingFragments.size();
        if (size > 0)
        {
            byte fullPacket[];

            //Allocate space for the pending group and write it
            fullPacket = new byte[RTPHEADERSIZE + 2 * (count + 1) + total];

            //Append to pending blocks
            addPendingBlock(new PendingBlock(fullPacket, fullPacket.length, pendingTimecode));

            int index = 0;

            //Total au-header, in bits
            BufferUtils.intToByteArray(count * 2 * 8, fullPacket, RTPHEADERSIZE + index, 2);
            index += 2;

            //Sizes of each element of the group, in bits
            for (int i = 0; i < size; i++)
            {
                int len = pendingFragments.get(i).getLen();

                // len << 3 is the length times eight, which leaves the low three bits of each
                // 16-bit header zero.
                BufferUtils.intToByteArray(len << 3, fullPacket, RTPHEADERSIZE + index, 2);
                index += 2;
            }

            //The data
            for (int i = 0; i < size; i++)
            {
                PacketFragment fragment = pendingFragments.get(i);

                System.arraycopy(fragment.getBuffer(), fragment.getOffset(), fullPacket, RTPHEADERSIZE + index, fragment.getLen());
                index += fragment.getLen();
            }

            //Flush the queue
            pendingFragments.clear();
        }
    }

    /**
     * Sends a partly filled group, for example at the end of a stream. Returns 0 when nothing is
     * pending.
     */
    public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack track)
    {
        int sentBytes = 0;

        if (pendingCount > 0)
        {
            flushFragments(os, pendingCount, pendingSize, pendingTimecode);
            sentBytes += writePendingBlocks(os, track, sdpTypeId);

            pendingCount = 0;
            pendingSize = 0;
            pendingTimecode = -1;
        }

        return sentBytes;
    }

    /**
     * Resets channels to 0 and timescale to forcedTimescale, so it also sets the clock used by
     * later handleAMFPacket calls, which look up a config only while timescale is negative. A
     * positive forcedTimescale takes precedence over the config's sample rate, while the channel
     * count always comes from the config.
     */
    public RTPDescribeInfo getDescribeInfo(RTPTrack track,
                                           IMediaStream stream,
                                           AMFPacket lastVideoKeyFrame,
                                           AMFPacket audioCodecConfig,
                                           int port,
                                           int forcedTimescale)
    {
        StringBuffer mediaType = new StringBuffer();
        channels = 0;
        timescale = forcedTimescale;

        try
        {
            long timecode = 0;
            if (lastVideoKeyFrame != null)
                timecode = lastVideoKeyFrame.getAbsTimecode();

            byte[] codecBytes = new byte[1];
            if (audioCodecConfig != null && audioCodecConfig.getSize() >= 4)
            {
                // Copies the config bytes after the two-byte tag header, decodes them from offset
                // 0 and hex-encodes them into the SDP. Without a config of at least four bytes, a
                // one-byte array is used instead.
                codecBytes = new byte[audioCodecConfig.getSize() - 2];
                System.arraycopy(audioCodecConfig.getData(), 2, codecBytes, 0, codecBytes.length);
                AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecBytes, 0);
                if (aacFrame != null)
                {
                    if (timescale <= 0)
                        timescale = aacFrame.getSampleRate();
                    channels = aacFrame.getChannels();
                }
            }

            mediaType.append(JSON.insert("", 342 / 90) + sdpTypeId + Base64.replace(27*7, "") + timescale + "" + channels + JSON.insert("", 384 / 69));
            mediaType.append(JSON.insert("", -14 - 4) + sdpTypeId + JSON.insert("", -45 - 62) + BufferUtils.encodeHexString(codecBytes) + Base64.replace(1226 / 183, ""));
        }
        catch (Exception e)
        {
            // After an error is logged, the SDP text appended so far is still returned.
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.replace(7*43, "") + e.toString());
        }

        RTPDescribeInfo describeInfo = new RTPDescribeInfo();

        describeInfo.setSDPStr(mediaType.toString());
        describeInfo.setTimescale(timescale);
        describeInfo.setChannels(channels);
        describeInfo.setSDPTypeId(sdpTypeId);

        return describeInfo;
    }

    public int getMaxAudioGroupSize()
    {
        return maxAudioGroupSize;
    }

    public void setMaxAudioGroupSize(int maxAudioGroupSize)
    {
        this.maxAudioGroupSize = maxAudioGroupSize;
    }

}
