/*
 * Reassembles MP3 frames from RTP audio packets that carry a four-byte payload header with a
 * fragment offset, and writes each completed frame to the track with an RTCP-derived timecode.
 * handleRTPPacket starts a frame when the offset is zero and the four frame-header bytes decode,
 * then appends continuation fragments only while sequence numbers stay consecutive. frameSize,
 * inSync, currentPacket and lastSequenceNumber carry that state between calls. RTCP packets feed
 * rtcpHandler, whose time sync gates every write, and startup registers this object as the
 * timecode provider behind getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    /**
     * Registered on rtcpHandler in startup, with this object as its timecode provider.
     */
    private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
    private RTPSequence sequence = new RTPSequence();
    /**
     * Extended RTP timestamp of the latest packet that passed the checks, or -1 before any; read
     * by getAdjTimecode.
     */
    private long timecode = -1;
    /**
     * Extends the 32-bit RTP timestamp to a long, so a wrap past 2^32 does not move timecodes
     * backwards.
     */
    private RolloverLong timestampRollover = new RolloverLong(32);

    /**
     * Frame being assembled, or null. Because createPacket reuses it, the fragments of one frame
     * accumulate in one packet.
     */
    private RTPPacket currentPacket = null;
    /**
     * A continuation fragment is appended only when the current sequence value is exactly one more
     * than this.
     */
    private long lastSequenceNumber = -1;

    /**
     * False while a frame started by a header packet is being assembled. True, the initial value,
     * while waiting for the next header; continuation fragments are ignored then.
     */
    private boolean inSync = true;
    /**
     * Expected byte size of the open frame, or -1 when unknown; nothing is written while it is -1.
     */
    private int frameSize = -1;

    @Override
    public void init(RTPContext context, RTPDePacketizerItem rtpDePacketizerItem)
    {
        super.init(context, rtpDePacketizerItem);

        if (debugLog)
        {
            WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 23 * 29));
        }
    }

    /**
     * Accepts only audio tracks with RTP map type 14 whose lower-cased sample type starts with the
     * expected prefix; a null sample type is rejected.
     */
    public boolean canHandle(RTPTrack track)
    {

        if (track.isAudio())
        {
            String sampleType = track.getSampleType();
            if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.insert("", -10 - -22)))
            {
                if (track.getRTPMapType() == 14)
                    return true;
            }
        }

        return false;
    }

    @Override
    public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack rtpTrack, byte[] rtcpPacket, int offset, int len)
    {
        super.handleRTCPPacket(remoteSocketAddress, rtpTrack, rtcpPacket, offset, len);

        if (debugLog)
        {
            int l = Math.min(len, 16);
            String hexStr = DebugUtils.formatBytesShort(rtcpPacket, offset, l);

            WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 41 * 15) + rtpTrack.getTrackId() + "" + len + JSON.insert("", -52 - 59) + hexStr + "");
        }

        // Packets from an unexpected SSRC stop here, so they never reach rtcpHandler's time sync.
        if (!checkRTCPSSRC(remoteSocketAddress, rtpTrack, rtcpPacket, offset, len))
            return;

        rtcpHandler.handleRTCPPacket(remoteSocketAddress, rtpTrack, rtcpPacket, offset, len);
    }

    /**
     * Creates currentPacket with the given timecode only when none exists; while a frame is open,
     * the timecode passed in a later call is ignored.
     */
    private final RTPPacket createPacket(long timecode)
    {
        if (currentPacket == null)
        {
            currentPacket = new RTPPacket();
            currentPacket.setType(8);
            currentPacket.setCodec(2);
            currentPacket.setFrameType(15);
            currentPacket.setTimecode(timecode);
        }

        return currentPacket;
    }

    @Override
    public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack rtpTrack, byte[] packet, int offset, int packetLen)
    {
        super.handleRTPPacket(remoteSocketAddress, rtpTrack, packet, offset, packetLen);

        if (debugLog)
        {
            int l = Math.min(packetLen, 16);
            String hexStr = DebugUtils.formatBytesShort(packet, offset, l);

            WMSLoggerFactory.getLogger(null).info(Base64.replace(10 - 52, "") + rtpTrack.getTrackId() + "" + packetLen + Base64.replace(300 / 66, "") + hexStr + "");
        }

        // Receiver reports see every packet, including ones the SSRC check below rejects.
        receiverReportHandler.handleRTPPacket(remoteSocketAddress, rtpTrack, packet, offset, packetLen);

        if (!checkRTPSSRC(remoteSocketAddress, rtpTrack, packet, offset, packetLen))
            return;

        // The returned length excludes RTP padding, so padding bytes never end up in a fragment.
        packetLen = removeRTPPadding(packet, offset, packetLen);

        sequence.handleRTPPacket(rtpTrack, packet, offset, packetLen);

        // timestamps are 32 bits but should be extended to 64 bits to handle rollover issues
        long packetTimestamp = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
        timestampRollover.set(packetTimestamp);

        int timeScale = rtpTrack.getTimescale();

        setAudioCodecId(rtpTrack, 2);

        try
        {
            // The returned value is used as the payload start relative to offset. The first two
            // payload-header bytes are skipped and the next two give the fragment offset.
            int extLen = skipRTPExtensions(packet, offset, packetLen, 12);
            int pos = 0;
            pos += 2;

            int mp3Offset = BufferUtils.byteArrayToInt(packet, offset + extLen + pos, 2);
            pos += 2;

            RTPPacket audioPacket = null;

            // A nonzero offset means the packet continues a frame; zero means it begins with a
            // frame header.
            if (mp3Offset > 0)
            {
                // on a discontinuity, wait for the next frame header

                if (!inSync)
                {
                    long seq = sequence.longValue();

                    // A gap, e.g. last 100 and now 102, stops assembly; the open frame stays
                    // unwritten until the next header replaces it.
                    if (seq != (lastSequenceNumber + 1))
                    {
                        inSync = true;
                    }
                    else
                    {
                        // parse data from the offset
                        audioPacket = createPacket(timestampRollover.get());
                        // The fragment is the rest of the payload; e.g. packetLen 420 with payload
                        // start 12 gives 420 - (12 + 4) = 404 bytes.
                        PacketFragment fragment = new PacketFragment(packet, offset + extLen + pos, packetLen - (extLen + pos));
                        audioPacket.addFragment(fragment);
                    }
                }
            }
            else
            {
                // we have a MP3 frame header
                inSync = false;
                frameSize = -1;
                currentPacket = null;

                byte[] headerBuf = new byte[4];
                System.arraycopy(packet, offset + extLen + pos, headerBuf, 0, headerBuf.length);
                MP3HeaderData headerData = new MP3HeaderData();
                // Only the four bytes after the payload header are tested. Without a sync the
                // packet is not added and frameSize stays -1.
                int mp3HeaderSync = MP3BufferedDecoder.syncHeader((byte) 0, headerBuf, headerData);
                if (mp3HeaderSync != 0)
                {
                    MP3BufferedDecoder.decodeHeader(mp3HeaderSync, 0, headerData);
                    // The target is 4 more than calculateFrameSize returns; e.g. 413 becomes 417,
                    // so a 300-byte fragment followed by a 117-byte one completes the frame.
                    frameSize = MP3BufferedDecoder.calculateFrameSize(headerData) + 4;

                    audioPacket = createPacket(timestampRollover.get());
                    PacketFragment fragment = new PacketFragment(packet, offset + extLen + pos, packetLen - (extLen + pos));
                    audioPacket.addFragment(fragment);
                }
            }

            if (audioPacket != null && frameSize != -1)
            {
                // Without RTCP time sync the frame cannot be converted to a stream timecode, so it
                // is discarded and the missing-RTCP warning is checked.
                boolean rtcpTimeReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());

                if (!rtcpTimeReady)
                {
                    currentPacket = null;
                    frameSize = -1;
                    if (!rtcpTimeReady)
                        checkRTCPMissingWarning();
                }
                else if (audioPacket.getSize() >= frameSize)
                {
                    // Converts the latest extended timestamp, which is the one from the packet
                    // that completed the frame.
                    long timeCode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timeScale);
                    if (debugLog)
                        audioPacket.setDebugLog(true);
                    audioPacket.write(rtpTrack, timeCode);
                    currentPacket = null;
                    frameSize = -1;
                }
            }

            // Updated for every parsed packet, even one that was ignored, so the next gap check
            // compares against it.
            lastSequenceNumber = sequence.longValue();
            timecode = timestampRollover.get();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(JSON.insert("", 55 + 20) + e.toString());
        }
    }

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
     * Returns -1 until a packet has been seen and RTCP sync covers its timestamp; otherwise it
     * returns that timestamp converted to the track's timescale.
     */
    public long getAdjTimecode(RTPTrack rtpTrack)
    {
        long lastRTCPTimeCode = -1;
        if (timecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, timecode))
            lastRTCPTimeCode = rtcpHandler.convertTimeSyncTimecode(timecode, rtpTrack.getTimescale());
        return lastRTCPTimeCode;
    }
}
