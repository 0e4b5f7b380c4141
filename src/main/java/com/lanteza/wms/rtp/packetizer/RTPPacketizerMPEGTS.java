/*
 * Turns FLV-style audio and video packets into 188-byte MPEG transport stream packets and sends
 * them on the stream's transport track, grouped into blocks that may start with an RTP header.
 * Each handleAMFPacket call reads its settings once from the stream properties and emits a PAT and
 * PMT when enough wall-clock time has passed. It then either buffers audio frames in WaitingAAC
 * until a group is complete, or rewrites one video frame's length-prefixed NAL units as start-code
 * units, and cuts the resulting PES packets into TS packets. Every TS packet is claimed through
 * advanceBlock, which points pptr at its slot in the shared block array and sends the block once
 * it is full. extractStreamInfo sets the codec fields that pick the PMT stream types and decide
 * whether audio or video carries the PCR, so its results only affect packets handled after it
 * runs.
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
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds mutable per-stream state (counters, the current block, buffered audio), so one instance
 * serves one outgoing stream, and calls on it are expected to arrive in stream order.
 */
public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
    public final static int PATINTERVAL = 1000;
    public final static int PCRINTERVAL = 36;
    /**
     * Every TS packet is exactly this size, and all header, stuffing and payload arithmetic below
     * fills it to exactly 188 bytes.
     */
    public final static int TS_PACKETLEN = 188; // bytes
    /**
     * Size of the RTP header reserved at the front of each block when isRTPWrapped is set.
     */
    public final static int TS_RTPHEADER = 12;
    public final static int TS_SYNCBYTE = 0x47;
    /**
     * With the default of 7 packets, a block holds 7 * 188 = 1316 bytes of TS data, or 1328 bytes
     * with the RTP header.
     */
    public final static int TS_PACKETPERBLOCK = 7;
    /**
     * Default number of audio frames collected into one PES packet before anything is written.
     */
    public final static int TS_AUDIOGROUPCOUNT = 3;

    /**
     * Track that all TS blocks go out on; it is looked up lazily on the first handleAMFPacket
     * call, and nothing is packetized while it is null.
     */
    protected RTPTrack transportTrack = null;
    
    /**
     * Wall-clock milliseconds of the last PAT/PMT pair; -1 forces one on the first call.
     */
    protected long lastPAT = -1;
    protected int patInterval = PATINTERVAL;
    protected boolean disablePCRPID = false;
    
    /**
     * Block currently being filled; null means the next advanceBlock allocates a new one.
     */
    protected byte[] block = null;
    /**
     * Number of TS packets already claimed in block, which is also the count sendBlock transmits.
     */
    protected int pcount = 0;
    /**
     * Byte offset in block where the TS packet now being written starts.
     */
    protected int pptr = 0;
    
    protected int videoPID = 256;
    /**
     * PES stream id written into every video PES header; 0xe0 is the first video stream id in MPEG
     * systems.
     */
    protected byte videoStreamID = (byte)(0xe0 & 0xff);
    /**
     * Stays -1 until extractStreamInfo sees a video packet; while it is -1, audio carries the PCR.
     */
    protected int videoCodec = -1;

    protected int audioPID = 257;
    protected int dataPID = 258;
    /**
     * PES stream id written into every audio PES header; 0xc0 is the first audio stream id in MPEG
     * systems.
     */
    protected byte audioStreamID = (byte)(0xc0 & 0xff);
    protected int audioCodec = -1;
    protected int audioObjectType = -1;

    /**
     * Continuity counters start at -1, so the first packet written on each PID gets counter value
     * 1.
     */
    protected long videoCCounter = -1;
    protected long audioCCounter = -1;
    /**
     * Shared by the PAT and PMT packets and advanced once per pair.
     */
    protected long patCCounter = 0;
    
    /**
     * AAC configuration decoded from the AAC sequence header; raw AAC frames are dropped until it
     * is set.
     */
    protected AACFrame aacFrame = null;
    /**
     * SPS and PPS taken from the AVC sequence header, re-inserted ahead of keyframes that lack
     * them.
     */
    protected H264CodecConfigParts h264CodecConfigPart = null;
    protected H264CodecConfigInfo h264CodecConfigInfo = null;
    
    protected long lastAudioTimecode = -1;
    protected long lastVideoTimecode = -1;
    /**
     * Last PCR value in milliseconds produced by computePcrTimecode.
     */
    protected long lastPCRTimecode = -1;
    /**
     * These flags set the discontinuity indicator in the adaptation field of only the first
     * PCR-bearing packet on each PID.
     */
    protected boolean isFirstAudioPacket = true;
    protected boolean isFirstVideoPacket = true;
    
    protected WaitingAAC waitingAAC = new WaitingAAC();
    
    protected boolean inited = false;
    /**
     * Milliseconds by which the PCR trails the media timestamps, giving the receiver that much
     * buffering room.
     */
    protected int pcrBufferTime = 750;
    /**
     * When set, the partly filled block is sent at the end of every handleAMFPacket call instead
     * of waiting until it is full.
     */
    protected boolean mpegtsFlushEveryPacket = false;
    protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
    protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
    /**
     * When set, PES packet length fields are written as 0 and video frames are not split across
     * several PES packets.
     */
    protected boolean mpegtsAlwaysSendZeroPacketLen = false;
    
    protected int lastAACSampleRate = -1;
    /**
     * Running AAC position in samples at the sample rate stored in lastAACSampleRate.
     */
    protected long lastAACTimecode = -1;
    
    protected boolean debugAACTimecodes = false;
    
    /**
     * When set, AAC PTS values are derived from accumulated sample counts instead of the
     * millisecond packet timecodes.
     */
    protected boolean moreAccurateTimecodes = true;
    
    // used to override the default stream type
    protected int audioStreamType = -1;
    protected int videoStreamType = -1;
    protected int nalUnitLen = 4;

    public RTPPacketizerMPEGTS()
    {
        // Static RTP payload type for an MPEG-2 transport stream, used in RTP headers and the SDP.
        sdpTypeId = 33;
    }

    /**
     * Claims the next TS packet slot and leaves pptr at its start; callers must write all 188
     * bytes from there. When no block exists or the block is full, the full block is sent first,
     * stamped with the timecode of the packet that caused the rollover. Example with RTP wrapping:
     * the new block is 12 + 7 * 188 = 1328 bytes, the first slot is at 12, and the next ones are
     * at 200, 388 and so on.
     */
    private final void advanceBlock(OutputStream outputStream, RTPTrack track, long timecode)
    {
        if (block == null || pcount >= mpegtsPacketsPerBlock)
        {
            // send the previous block if it exists
            if (block != null)
                sendBlock(outputStream, track, false, timecode, false);

            // allocate a new block
            block = new byte[(isRTPWrapped ? TS_RTPHEADER : 0) + (mpegtsPacketsPerBlock * TS_PACKETLEN)];
            // The new array is zero-filled, which the PCR writers rely on for the extension byte
            // they skip.
            pcount = 1;
            pptr = isRTPWrapped ? TS_RTPHEADER : 0;
        }
        else
        {
            pcount++;
            pptr = pptr + TS_PACKETLEN;
        }
    }

    /**
     * Sends whatever part of the block is filled and drops it, so the next packet starts a fresh
     * block instead of appending to one already sent.
     */
    private final void flushBlock(OutputStream outputStream, RTPTrack track, boolean skipConfigCheck, long timecode, boolean videoLastPacket)
    {
        if (block != null)
        {
            sendBlock(outputStream, track, skipConfigCheck, timecode, videoLastPacket);
        }
        block = null;
    }

    /**
     * Sends the first pcount packets of the block. When wrapped, it first writes the RTP header
     * into the 12 reserved bytes and advances the shared sequence number once per block.
     */
    private final void sendBlock(OutputStream outputStream, RTPTrack track, boolean skipConfigCheck, long timecode, boolean videoLastPacket)
    {
        if (block != null)
        {
            if (isRTPWrapped)
            {
                long ssrc = track.getSSRC();
                fillHeader(block, videoLastPacket, sequence, timecode, ssrc, sdpTypeId);
                // The sequence number moves once per block, not once per TS packet.
                sequence++;
            }
            // Only claimed packets are sent, so a partly filled block is not padded out to
            // mpegtsPacketsPerBlock packets.
            int payloadLength = (isRTPWrapped ? TS_RTPHEADER : 0) + pcount * TS_PACKETLEN;
            track.sendRTPMessage(outputStream, block, 0, payloadLength);
        }
    }

    /**
     * Writes one PAT packet and one PMT packet into consecutive slots and returns the byte count
     * it accumulated for them. The PMT lists the video and audio PIDs with stream types derived
     * from the codec fields, unless the configured overrides are set.
     */
    private final int writePatAndPmt(OutputStream outputStream, IMediaStream stream, RTPTrack track, long timecode)
    {
        int bytes = 0;

        // PAT
        advanceBlock(outputStream, transportTrack, timecode);
        bytes += TS_PACKETLEN;
        // The PAT and PMT share patCCounter, which is incremented only after both are written.
        TransportStreamUtils.fillPAT(block, pptr, patCCounter);
        bytes += TS_PACKETLEN;

        // The codec fields are still -1 here if extractStreamInfo has not reported that track yet.
        int streamtype_video = TransportStreamUtils.videoCodecToStreamType(videoCodec);
        int streamtype_audio = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);

        // A configured stream type of 0 or more replaces the derived one.
        if (audioStreamType >= 0)
            streamtype_audio = audioStreamType;
        if (videoStreamType >= 0)
            streamtype_video = videoStreamType;

        // PMT
        advanceBlock(outputStream, transportTrack, timecode);
        bytes += TS_PACKETLEN;
        TransportStreamUtils.fillPMT(block, pptr, patCCounter, disablePCRPID, videoPID, audioPID, streamtype_video, streamtype_audio);
        bytes += TS_PACKETLEN;
        patCCounter++;

        return bytes;
    }
    
    /**
     * Derives the PCR in milliseconds from the last video timecode, or from the last audio
     * timecode when there is no video codec, minus pcrBufferTime. Values that would go negative
     * wrap around the top of the clock range. Example with 750 ms of buffer: a timecode of 1000
     * gives 250, and a timecode of 200 gives 95443717 - 550 = 95443167.
     */
    private final long computePcrTimecode()
    {
        long timecode = videoCodec!=-1?lastVideoTimecode:lastAudioTimecode;
        // Timecodes still at their -1 start value are treated as 0.
        if(timecode < 0)
            timecode = 0;
      
        if (timecode < pcrBufferTime)
        {
            // wrap around the 33-bit 90kHz clock (expressed in milliseconds)
            timecode = 95443717L - (pcrBufferTime - timecode);
        }
        else
        {
            timecode = timecode - pcrBufferTime;
        }
        lastPCRTimecode = timecode;
        return timecode;
    }

    /**
     * Packetizes one FLV-style packet whose timecode is startTime in milliseconds and returns the
     * TS bytes it counted. Audio is usually only buffered, while a video frame is written out at
     * once. A non-zero result with flushing enabled also sends the current block.
     */
    public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long startTime)
    {
        int bytes = 0;
        // Milliseconds times 90 gives the 90 kHz clock used for PTS and RTP timestamps; 1000 ms
        // becomes 90000.
        long timecodeTS = startTime*90;
        // RTP timestamp for any block sent during this call; the audio and video paths update it
        // to the timestamp of the data they write.
        long blockTimestamp = timecodeTS;

        // Settings are read once per instance, on the first packet; later property changes are not
        // seen.
        if (!inited)
        {
            // Falls back to the stream owning the RTP track when no stream is passed.
            if(stream == null)
                stream = track.getRTPStream().getStream();
            
            if(stream!=null)
            {
                WMSProperties props = stream.getProperties();
                if(props!=null)
                {
                    // Each property read uses the current field value as its default, so missing
                    // keys keep the built-in defaults. A second key for the same field overrides
                    // the first when both are present.
                    pcrBufferTime = props.getPropertyInt(Base64.replace(-45-42, ""), pcrBufferTime);
                    pcrBufferTime = props.getPropertyInt(Base64.replace(122+107, ""), pcrBufferTime);
                    mpegtsPacketsPerBlock = props.getPropertyInt(JSON.insert("", 4-3), mpegtsPacketsPerBlock);
                    mpegtsAudioGroupCount = props.getPropertyInt(Base64.replace(-39-(-37), ""), mpegtsAudioGroupCount);
                    mpegtsFlushEveryPacket = props.getPropertyBoolean(Base64.replace(78-60, ""), mpegtsFlushEveryPacket);

                    debugAACTimecodes = props.getPropertyBoolean(Base64.replace(642/(28*7), ""), debugAACTimecodes);
                    mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.replace(-2-47, ""), mpegtsAlwaysSendZeroPacketLen);
                    moreAccurateTimecodes = props.getPropertyBoolean(Base64.replace(391/89, ""), moreAccurateTimecodes);
                    
                    // video
                    videoPID = props.getPropertyInt(Base64.replace(394/114, ""), videoPID);
                    // The configured id keeps only its low 8 bits, since the PES stream id is one
                    // byte.
                    videoStreamID = (byte)(props.getPropertyInt(JSON.insert("", 349/55), videoStreamID)&0xff);
                    videoStreamType = props.getPropertyInt(Base64.replace(929/150, ""), videoStreamType);
                    
                    // audio
                    audioPID = props.getPropertyInt(JSON.insert("", 1200/208), audioPID);
                    audioStreamID = (byte)(props.getPropertyInt(Base64.replace(-41-21, ""), audioStreamID)&0xff);
                    audioStreamType = props.getPropertyInt(Base64.replace(3-(-3), ""), audioStreamType);
                    
                    patInterval = props.getPropertyInt(JSON.insert("", 26+115), patInterval);
                    disablePCRPID = props.getPropertyBoolean(Base64.replace(23*5, ""), disablePCRPID);
                    
                    if(mpegtsFlushEveryPacket)
                        WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(JSON.insert("", 70-67)+mpegtsFlushEveryPacket);
                }
            }
            inited = true;
        }

        // The PAT/PMT interval runs on wall-clock time, not on media timecodes.
        long systemTime = System.currentTimeMillis();
        
        // Example with the default interval: a PAT/PMT pair goes out on the first call, then on
        // the first call more than 1000 ms after the previous pair.
        if (lastPAT == -1 || ((systemTime - lastPAT) > patInterval))
        {
            lastPAT = systemTime;
            // Written before this packet's payload, so a receiver joining at a table finds the
            // PIDs before the media.
            bytes += writePatAndPmt(outputStream, stream, track, timecodeTS);
        }

        int type = amfPacket.getType();

        if (transportTrack == null)
        {
            // The transport track is fetched once and cached; if none exists yet, the lookup is
            // retried on each call.
            transportTrack = track.getRTPStream().getTrack(Base64.replace(9+92, ""));
        }
        
        // The labelled block lets each packet type leave early with break processPacket and still
        // reach the flush check at the end.
        processPacket:
        if (transportTrack != null)
        {
            track.getRTPStream();
            // Packets shorter than two bytes lack the FLV codec byte and the packet-type byte, so
            // they are skipped.
            if (amfPacket.getSize() >= 2)
            {
                int firstByte = amfPacket.getFirstByte();
                int secondByte = amfPacket.getSecondByte();

                // audio
                if (type == 0x08)
                {
                    byte[] data = amfPacket.getData();
                    int packetSize = amfPacket.getSize();

                    int codecId = FLVUtils.getAudioCodec(firstByte);
                    // For AAC (codec 10) the second byte separates raw frames (1) from other
                    // packets; only type 0, the sequence header, is used, to decode aacFrame.
                    if (codecId == 0x0a && secondByte != 0x01)
                    {
                        // get the aac codec config packet to use for decoding the aac frames
                        if (secondByte == 0x00)
                        {
                            aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
                        }
                        break processPacket;
                    }
                    // Raw AAC frames that arrive before any sequence header cannot get an
                    // ADTS-style header, so they are dropped.
                    if (codecId == 0x0a && aacFrame == null)
                    {
                        break processPacket;
                    }

                    if (codecId == 0x0a)
                    {
                        if (moreAccurateTimecodes)
                        {
                            // The running sample position is only trusted while the sample rate
                            // stays the same; a new rate restarts it from the packet timecode.
                            if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
                            {
                                // add the sample count of the current frame
                                long aacTimecode = lastAACTimecode + aacFrame.getSampleCount();
                                // get the timecode in milliseconds from the accumulated sample count
                                long newTimecode = Math.round(aacTimecode*1000.0/lastAACSampleRate);
                                // if it is within a millisecond of the stream timecode then use it and keep accumulating
                                int diffDelta = (int)Math.abs(newTimecode-startTime);
                                // Prints the drift and the timecodes involved when
                                // debugAACTimecodes is set.
                                if(debugAACTimecodes)
                                    System.out.println(Base64.replace(41-23, "")+ diffDelta +JSON.insert("", 375/56) +newTimecode+""+startTime+""+lastAACSampleRate);
                                // Example at 44100 Hz with 1024-sample frames: starting from
                                // startTime 1000, lastAACTimecode is 44100. The next frame at 1023
                                // ms gives 45124 samples, which rounds to 1023 ms, so the drift is
                                // 0 and the PTS becomes round(45124 * 90000 / 44100) = 92090
                                // instead of 1023 * 90 = 92070.
                                if(diffDelta <= 1)
                                {
                                    timecodeTS = Math.round((double)(aacTimecode * 90000)/lastAACSampleRate);
                                    // lastAACTimecode holds the start of the frame just handled,
                                    // so adding its sample count on the next frame gives the next
                                    // frame's start.
                                    lastAACTimecode = aacTimecode;
                                }
                                else
                                {
                                    // otherwise restart the accumulation from the stream timecode
                                    lastAACTimecode = Math.round((startTime*lastAACSampleRate)/1000.0);
                                    // After a resync, this frame keeps the millisecond-based PTS
                                    // from startTime * 90.
                                    if (debugAACTimecodes)
                                        System.out.println(Base64.replace(11*47, "") +diffDelta + Base64.replace(53+94, "") +lastAACTimecode);
                                }
                            }
                            else
                            {
                                // store this sample rate so we can use it to calculate the timecodes afterwards
                                lastAACSampleRate = aacFrame.getSampleRate();
                                // The first frame at a new rate also keeps the millisecond-based
                                // PTS; accumulation starts with the next frame.
                                lastAACTimecode = Math.round((startTime*lastAACSampleRate)/1000.0);
                            }
                        }

                        // generate the aac header based on the received aac frame
                        aacFrame.setSize((packetSize - 2) + 7);
                        // The frame size set above counts the 7 header bytes plus the raw payload
                        // without its two FLV bytes; e.g. a 302-byte packet gives 300 + 7 = 307.
                        byte[] aacHeader = new byte[7];
                        AACUtils.frameToDTSBuffer(aacFrame, aacHeader, 0);

                        // The header and the payload go in as two fragments, so the payload is
                        // copied straight from the packet data without joining it first.
                        waitingAAC.fragments.add(new PacketFragment(aacHeader, 0, aacHeader.length));
                        waitingAAC.dataLength = waitingAAC.dataLength + aacHeader.length;

                        // The payload fragment refers to the packet's own array, so those bytes
                        // are read when the group is written, possibly several calls later.
                        waitingAAC.fragments.add(new PacketFragment(data, 2, packetSize - 2));
                        waitingAAC.dataLength = waitingAAC.dataLength + (packetSize - 2);
                        waitingAAC.frameCount++;
                        // Only the first frame of a group sets the start time and PTS; the whole
                        // group is sent under the PTS of its first frame.
                        if(waitingAAC.firstTimecode == -1)
                        {
                            waitingAAC.firstTimecode = startTime;
                            waitingAAC.firstTimestamp = timecodeTS;
                        }
                        waitingAAC.lastTimecode = startTime;
                        waitingAAC.lastTimestamp = timecodeTS;
                    }
                    else
                    {
                        // Only codec 2 (MP3) goes on from here; every other non-AAC audio codec is
                        // dropped.
                        if (codecId != 0x02)
                        {
                            break processPacket;
                        }

                        // MP3: skip the one byte FLV audio header
                        waitingAAC.fragments.add(new PacketFragment(data, 1, packetSize - 1));
                        waitingAAC.dataLength = waitingAAC.dataLength + (packetSize - 1);
                        waitingAAC.frameCount++;
                        if(waitingAAC.firstTimecode == -1)
                        {
                            waitingAAC.firstTimecode = startTime;
                            waitingAAC.firstTimestamp = timecodeTS;
                        }
                        waitingAAC.lastTimecode = startTime;
                        waitingAAC.lastTimestamp = timecodeTS;
                    }

                    // Frames keep piling up until mpegtsAudioGroupCount is reached; with the
                    // default of 3, two calls only buffer and the third writes all three frames as
                    // one PES packet.
                    if (waitingAAC.frameCount < mpegtsAudioGroupCount)
                    {
                        break processPacket;
                    }

                    // The PCR is computed from the group's first timecode.
                    lastAudioTimecode = waitingAAC.firstTimecode;
                    int lastDataLength = waitingAAC.dataLength;
                    long waitingTimecode = waitingAAC.firstTimestamp;
                    // Audio PES headers never carry a DTS here, so the optional header is always
                    // the 5-byte PTS.
                    boolean hasDts = false;

                    int processed = 0;
                    // The group always has at least one fragment here, since frameCount reached
                    // the group count.
                    PacketFragment fragment = waitingAAC.fragments.remove(0);
                    int fragmentPos = 0;
                    int fragmentOffset = fragment.getOffset();
                    int fragmentLen = fragment.getLen();
                    byte[] fragmentData = fragment.getBuffer();
                    boolean firstLoop = true;
                    boolean writePCR = false;
                    long pcrTimecode = waitingTimecode;

                    // without video the audio stream carries the PCR
                    if (videoCodec == -1)
                    {
                        pcrTimecode = computePcrTimecode();
                        writePCR = true;
                    }

                    // Each pass writes one TS packet; the loop ends when all bytes of the group
                    // have been copied.
                    do
                    {
                        int pheader = 0;
                        // The RTP timestamp for blocks sent during audio output is the group PTS.
                        blockTimestamp = waitingTimecode;
                        advanceBlock(outputStream, transportTrack, blockTimestamp);
                        bytes += TS_PACKETLEN;

                        // fill the TS header
                        int flags = 0;
                        // 0x40 is the payload unit start indicator, set only on the packet that
                        // opens the PES packet.
                        if (firstLoop)
                            flags += 0x40;
                        block[pptr + pheader] = TS_SYNCBYTE;
                        pheader++;
                        // The top 5 PID bits share a byte with the flags; for the default audio
                        // PID 257, the first packet gets 0x41 and then 0x01.
                        block[pptr + pheader] = (byte)((((audioPID & 0x1fff) >> 8)) + flags);
                        pheader++;
                        block[pptr + pheader] = (byte)(audioPID & 0x00ff);
                        pheader++;

                        if (audioCCounter == -1)
                            audioCCounter = 1;
                        else
                            audioCCounter++;

                        // 0x10 marks payload only; the low nibble is the continuity counter, which
                        // wraps every 16 packets per PID.
                        block[pptr + pheader] = (byte)(0x10 + (audioCCounter & 0x000F));
                        pheader++;

                        int pesHeaderSize = 0;
                        if (firstLoop)
                            pesHeaderSize = 9 + (hasDts ? 10 : 5);

                        // Payload room before any adaptation field, capped at the bytes still left
                        // in the group.
                        int pesSize = TS_PACKETLEN - pheader - pesHeaderSize;
                        if (pesSize > (lastDataLength - processed))
                            pesSize = (lastDataLength - processed);

                        if (writePCR)
                        {
                            // adaptation field with the PCR
                            block[pptr + 3] |= 0x20;

                            // 8 bytes are the length byte, the flag byte and the 6 PCR bytes.
                            int afSize = 8;
                            int afPayload = TS_PACKETLEN - pheader - pesHeaderSize - afSize;
                            if (afPayload > (lastDataLength - processed))
                                afPayload = (lastDataLength - processed);
                            // Example on the first packet with 100 bytes left: the payload room is
                            // 188 - 4 - 14 - 8 = 162, which is capped to 100. The padding is 188 -
                            // 126 = 62, so the length byte written below is 7 + 62 = 69.
                            int afPadding = TS_PACKETLEN - (pheader + afPayload + pesHeaderSize + afSize);
                            if(afPadding < 0)
                                afPadding = 0;

                            // The adaptation field length excludes its own length byte, so it
                            // counts the flag byte, the PCR and the padding.
                            block[pptr + pheader] = (byte)(((afSize-1) + afPadding) & 0xff);
                            pheader++;

                            // add the adaptation field flags
                            block[pptr + pheader] = (byte)(isFirstAudioPacket?0x90:0x10);
                            pheader++;

                            // pack the PCR base, the extension is left zero
                            byte[] tsTimecode = BufferUtils.longToByteArray((pcrTimecode*90)<<7);
                            // 0x7e sets the six reserved bits between the base and the extension
                            // while keeping the lowest base bit.
                            block[pptr + pheader+4] = (byte)(0x7e + (tsTimecode[7] & 0x80));
                            block[pptr + pheader+3] = (byte)((tsTimecode[6] & 0xff));
                            block[pptr + pheader+2] = (byte)((tsTimecode[5] & 0xff));
                            block[pptr + pheader+1] = (byte)((tsTimecode[4] & 0xff));
                            block[pptr + pheader+0] = (byte)((tsTimecode[3] & 0xff));
                            pheader += 6;

                            if(afPadding > 0)
                            {
                                System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + pheader, afPadding);
                                pheader+=afPadding;
                            }

                            // The payload room is recomputed from the actual header size after the
                            // adaptation field and padding.
                            pesSize = TS_PACKETLEN - pheader - pesHeaderSize;
                            if (pesSize > (lastDataLength - processed))
                                pesSize = (lastDataLength - processed);
                        }
                        else if (pheader + pesSize + pesHeaderSize < TS_PACKETLEN)
                        {
                            // stuff the packet with an adaptation field
                            int padding = TS_PACKETLEN - (pheader + pesSize + pesHeaderSize);

                            block[pptr + 3] |= 0x20;
                            // With 1 byte to fill, a zero-length adaptation field (just its length
                            // byte) is enough. With more, it takes a length byte, a zero flag byte
                            // and padding - 2 fill bytes; e.g. padding 5 writes length 4, flags 0
                            // and 3 fill bytes.
                            if(padding > 1)
                            {
                                int afSize = padding-1;
                                block[pptr + pheader] = (byte)(afSize&0xff);
                                pheader++;
                                block[pptr + pheader] = (byte)0x00;
                                pheader++;
                                afSize--;
                                if(afSize > 0)
                                    System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + pheader, afSize);
                                pheader += afSize;
                            }
                            else
                            {
                                block[pptr + pheader] = (byte)0x00;
                                pheader++;
                            }
                        }

                        // Only the first TS packet of the group can carry the PCR.
                        writePCR = false;
                        if (firstLoop)
                        {
                            // insert the PES header
                            block[pptr + pheader] = 0x00;
                            pheader++;
                            block[pptr + pheader] = 0x00;
                            pheader++;
                            block[pptr + pheader] = 0x01;
                            pheader++;
                            block[pptr + pheader] = audioStreamID;
                            pheader++;

                            int contentLen = (hasDts ? 10 : 5);
                            // The length counts everything after the length field: the 3 flag and
                            // header-length bytes, the optional PTS header, and the whole group.
                            int packetLen = lastDataLength + contentLen + 3;

                            if(mpegtsAlwaysSendZeroPacketLen)
                                packetLen = 0;

                            // The length is written as 2 bytes, so only 16 bits of it fit.
                            BufferUtils.intToByteArray(packetLen, block, pptr + pheader, 2);
                            pheader += 2;

                            // add marker
                            block[pptr + pheader] = (byte)0x80;
                            pheader++;
                            // add optional header
                            block[pptr + pheader] = (byte)(hasDts ? 0xc0 : 0x80);
                            pheader++;
                            // add the length of the optional header
                            block[pptr + pheader] = (byte)contentLen;
                            pheader++;

                            // pack the 33-bit PTS with its marker bits
                            long pts = waitingTimecode;
                            block[pptr + pheader + 4] = (byte)(0x01 + ((pts & 0x7f) << 1));
                            pts >>= 7;
                            block[pptr + pheader + 3] = (byte)(pts & 0xff);
                            pts >>= 8;
                            block[pptr + pheader + 2] = (byte)(0x01 + ((pts & 0x7f) << 1));
                            pts >>= 7;
                            block[pptr + pheader + 1] = (byte)(pts & 0xff);
                            pts >>= 8;
                            // The top 3 PTS bits are masked with 0x07, so the value wraps at 33
                            // bits.
                            block[pptr + pheader + 0] = (byte)(0x01 + (((pts & 0x07) << 1) + (hasDts ? 0x30 : 0x20)));
                            pheader += 5;

                            if (hasDts)
                            {
                                // pack the DTS
                                long z = waitingTimecode;
                                block[pptr + pheader + 4] = (byte)(0x01 + ((z & 0x7f) << 1));
                                z >>= 7;
                                block[pptr + pheader + 3] = (byte)(z & 0xff);
                                z >>= 8;
                                block[pptr + pheader + 2] = (byte)(0x01 + ((z & 0x7f) << 1));
                                z >>= 7;
                                block[pptr + pheader + 1] = (byte)(z & 0xff);
                                z >>= 8;
                                block[pptr + pheader + 0] = (byte)(0x01 + (((z & 0x07) << 1) + (hasDts ? 0x10 : 0x20)));
                                pheader += 5;
                            }
                        }

                        // copy the data to this packet
                        do
                        {
                            int len = pesSize;
                            if (len > (fragmentLen - fragmentPos))
                                len = fragmentLen - fragmentPos;

                            // Copies from the current fragment into the packet; one TS packet may
                            // span several fragments and one fragment may span several packets.
                            System.arraycopy(fragmentData, fragmentOffset + fragmentPos, block, pptr + pheader, len);

                            fragmentPos += len;
                            pheader += len;
                            processed += len;
                            pesSize -= len;

                            // An empty fragments list at this point means the group is fully
                            // consumed, and the outer loop condition ends the writing.
                            if (fragmentPos >= fragmentLen)
                            {
                                // the current fragment is used up, move on to the next one
                                fragmentPos = 0;

                                if (waitingAAC.fragments.size() > 0)
                                {
                                    PacketFragment nextFragment = waitingAAC.fragments.remove(0);
                                    fragmentOffset = nextFragment.getOffset();
                                    fragmentLen = nextFragment.getLen();
                                    fragmentData = nextFragment.getBuffer();
                                }
                            }
                        }
                        while (pheader < TS_PACKETLEN && processed < lastDataLength);

                        firstLoop = false;
                        // Cleared after the first packet, so the discontinuity flag appears at
                        // most once on this PID.
                        isFirstAudioPacket = false;
                    }
                    while (processed < lastDataLength);

                    // The group's fragments are released here, including any references to earlier
                    // packets' data arrays.
                    waitingAAC.clear();
                }
                // video
                else if (type == 0x09)
                {
                    // Every video packet, including sequence headers, updates the timecode the PCR
                    // is derived from.
                    lastVideoTimecode = startTime;

                    int codecId = FLVUtils.getVideoCodec(firstByte);
                    byte[] data = amfPacket.getData();
                    int packetSize = amfPacket.getSize();

                    // AVC packets are only sent if they carry NAL units
                    if(codecId != 0x07 || secondByte == 0x01)
                    {
                        // FLV carries the composition offset in milliseconds; a non-zero offset
                        // means PTS and DTS differ and both are written.
                        int timecodeOffset = FLVUtils.getVideoTimecodeOffset(data);
                        long dts = startTime * 90;
                        // Example: startTime 1000 with a 40 ms offset gives a DTS of 90000 and a
                        // PTS of 93600.
                        long pts = timecodeOffset == 0 ? dts : ((startTime + timecodeOffset) * 90);

                        boolean hasDts = timecodeOffset != 0;

                        // Collects fragments in output order: each NAL unit appears as a
                        // start-code fragment followed by its body fragment.
                        List nalHeaderFrags = new ArrayList();

                        // define the NAL header to be used in place of the length field in 14496-15
                        byte[] nalHeader = new byte[4];
                        nalHeader[3] = 0x01;
                        int nalUnitSize = 4;

                        // if we have the codec config then take the nal unit size from it, otherwise use the standard of 4
                        if (h264CodecConfigInfo != null)
                        {
                            // The length-prefix size comes from the AVC configuration when one has
                            // been seen.
                            nalUnitSize = h264CodecConfigInfo.nalUnitLen;
                        }

                        int nalLen = 0;
                        int nalCount = 0;
                        // Starts after the 5-byte FLV video header: the codec byte, the packet
                        // type and the 3-byte composition offset.
                        int processed = 5;

                        boolean useSPS = false;
                        boolean usePPS = false;
                        boolean useAUD = false;

                        // convert the length prefixed nal units into start code prefixed fragments
                        while(processed+nalUnitSize <= packetSize)
                        {
                            // Reads one length prefix of nalUnitSize bytes. Example with 4-byte
                            // prefixes and 30 bytes of data: the prefix at 5 to 8 says 10, the NAL
                            // covers 9 to 18, and the next prefix is read at 19.
                            int nalDataLength = BufferUtils.byteArrayToInt(data, processed, nalUnitSize);

                            processed += nalUnitSize;

                            // A zero length or a length past the packet end stops parsing; the
                            // units already gathered are still sent.
                            if (nalDataLength > 0 && (processed+nalDataLength) <= packetSize)
                            {
                                // get the nal unit type
                                int fu_type = (int)data[processed] & 0x1f;
                                if (fu_type == 0x07)
                                    useSPS = true;
                                else if (fu_type == 0x08)
                                    usePPS = true;
                                else if (fu_type == 0x09)
                                    useAUD = true;

                                nalHeaderFrags.add(new PacketFragment(nalHeader, 0, nalHeader.length));
                                nalHeaderFrags.add(new PacketFragment(data, processed, nalDataLength));

                                processed += nalDataLength;
                                nalLen += nalDataLength+nalHeader.length;
                                nalCount++;
                            }
                            else
                                break;
                            if (processed >= packetSize)
                                break;
                        }

                        // FLV frame type 1 is a keyframe and 3 a disposable inter frame.
                        int frameType = FLVUtils.getFrameType(firstByte);
                        // pos is the index in nalHeaderFrags where the next SPS or PPS fragment is
                        // inserted.
                        int pos = 0;

                        // add an AUD if the stream has none
                        if (!useAUD)
                        {
                            // A 6-byte delimiter unit 00 00 00 01 09 xx, where the top 3 bits of
                            // the last byte give the picture type: 0x10 for I, 0x30 for P and 0x50
                            // for disposable frames; the 0x10 bit is the stop bit.
                            byte[] audData = new byte[6];
                            audData[3] = 0x01;
                            audData[4] = 0x09;
                            if(frameType == 1)
                                audData[5] = 0x10;
                            else if(frameType == 3)
                                audData[5] = 0x50;
                            else
                                audData[5] = 0x30;
                            // Put first so the delimiter starts the access unit.
                            nalHeaderFrags.add(pos, new PacketFragment(audData, 0, audData.length));
                            pos++;
                            nalLen += audData.length;
                            nalCount++;
                        }
                        else
                        {
                            // Skips the start code and body fragments of the existing delimiter,
                            // as if it were the first unit.
                            pos += 2;
                        }

                        // add the SPS and PPS for keyframes if they didnt exist in the nal stream already
                        if ((frameType == 0x01) && (!useSPS || !usePPS))
                        {
                            if(useSPS)
                                pos += 2;
                            else if (h264CodecConfigPart!=null && h264CodecConfigPart.sps != null)
                            {
                                byte[] spsHeader = new byte[4];
                                spsHeader[3] = 0x01;

                                nalHeaderFrags.add(pos, new PacketFragment(spsHeader, 0, spsHeader.length));
                                pos++;
                                nalHeaderFrags.add(pos, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
                                pos++;
                                nalLen += h264CodecConfigPart.sps.length+spsHeader.length;
                                nalCount++;
                            }

                            if(usePPS)
                                pos += 2;
                            else if(h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
                            {
                                // Every PPS from the configuration is inserted, in order, each
                                // with its own start code.
                                for(byte[] pps : h264CodecConfigPart.ppss)
                                {
                                    byte[] ppsHeader = new byte[4];
                                    ppsHeader[3] = 0x01;

                                    nalHeaderFrags.add(pos, new PacketFragment(ppsHeader, 0, ppsHeader.length));
                                    pos++;
                                    nalHeaderFrags.add(pos, new PacketFragment(pps, 0, pps.length));
                                    pos++;
                                    nalLen += pps.length+ppsHeader.length;
                                    nalCount++;
                                }
                            }
                        }

                        // Frames that produced no NAL units are not written at all.
                        if (nalCount > 0)
                        {
                            processed = 0;
                            PacketFragment nalPacket = (PacketFragment)nalHeaderFrags.remove(0);
                            int fragmentPos = 0;
                            int fragmentOffset = nalPacket.getOffset();
                            int fragmentLen = nalPacket.getLen();
                            byte[] fragmentData = nalPacket.getBuffer();

                            // Each video frame refreshes the PCR, and every PES packet of the
                            // frame carries it.
                            long pcrTimecode = computePcrTimecode();

                            int nargCount = 0;
                            // 65522 is the largest payload for which payload + 10 + 3 fits the
                            // 16-bit length field: 65522 + 13 = 65535.
                            int maxPacketSize = 65522;
                            // With zero length fields there is no limit, so the whole frame goes
                            // into one PES packet.
                            if(mpegtsAlwaysSendZeroPacketLen)
                                maxPacketSize = Integer.MAX_VALUE;

                            // send the nal units in PES packets of at most maxPacketSize bytes
                            do
                            {
                                boolean firstPesPacket = true;
                                boolean writePCR = true;
                                int nalSize = 0;
                                int len = (nalLen-processed);
                                if (len > maxPacketSize)
                                    len = maxPacketSize;

                                // Counts the PES packets of this frame; only the first gets the
                                // data alignment flag.
                                nargCount++;

                                // Each pass writes one TS packet of the current PES packet.
                                do
                                {
                                    int pheader = 0;
                                    // All video blocks sent during this call are stamped with the
                                    // frame's startTime * 90, not with its PTS.
                                    blockTimestamp = timecodeTS;
                                    advanceBlock(outputStream, transportTrack, blockTimestamp);
                                    bytes += TS_PACKETLEN;

                                    // fill the TS header
                                    int flags = 0;
                                    if (firstPesPacket)
                                        flags = 0x40;

                                    block[pptr + pheader] = TS_SYNCBYTE;
                                    pheader++;
                                    // For the default video PID 256, the first packet's second
                                    // byte is 0x41 and later packets' second byte is 0x01.
                                    block[pptr + pheader] = (byte)(((videoPID & 0x1fff) >> 8)+flags);
                                    pheader++;
                                    block[pptr + pheader] = (byte)(videoPID & 0x00ff);
                                    pheader++;

                                    if (videoCCounter == -1)
                                        videoCCounter = 1;
                                    else
                                        videoCCounter++;

                                    block[pptr + pheader] = (byte)(0x10 + (videoCCounter & 0x000F));
                                    pheader++;

                                    int pesHeaderSize = 0;
                                    if (firstPesPacket)
                                        pesHeaderSize = 9 + (hasDts ? 10 : 5);

                                    // Payload room is capped at what is left of this PES packet,
                                    // not of the whole frame.
                                    int pesSize = TS_PACKETLEN-pheader-pesHeaderSize;
                                    if (pesSize > (len-nalSize))
                                        pesSize = (len-nalSize);

                                    if (writePCR)
                                    {
                                        // adaptation field with the PCR
                                        block[pptr + 3] |= 0x20;

                                        int afSize = 8;
                                        // Same layout as the audio PCR field: 8 bytes plus padding
                                        // when little payload remains.
                                        int afPayload = TS_PACKETLEN-pheader-pesHeaderSize-afSize;
                                        if (afPayload > (len-nalSize))
                                            afPayload = (len-nalSize);
                                        int afPadding = 0;
                                        if (pheader+afPayload+pesHeaderSize+afSize < TS_PACKETLEN)
                                            afPadding = TS_PACKETLEN-(pheader+afPayload+pesHeaderSize+afSize);

                                        block[pptr + pheader] = (byte)(((afSize-1) + afPadding) & 0xff);
                                        pheader++;

                                        // add the adaptation field flags, random access for keyframes
                                        block[pptr + pheader] = (byte)((isFirstVideoPacket?0x90:0x10)|(frameType==1?0x40:0));
                                        pheader++;

                                        // pack the PCR base, the extension is left zero
                                        byte[] tsTimecode = BufferUtils.longToByteArray((pcrTimecode*90)<<7);
                                        block[pptr + pheader+4] = (byte)(0x7e + (tsTimecode[7] & 0x80));
                                        block[pptr + pheader+3] = (byte)((tsTimecode[6] & 0xff));
                                        block[pptr + pheader+2] = (byte)((tsTimecode[5] & 0xff));
                                        block[pptr + pheader+1] = (byte)((tsTimecode[4] & 0xff));
                                        block[pptr + pheader+0] = (byte)((tsTimecode[3] & 0xff));
                                        pheader += 6;

                                        if(afPadding > 0)
                                        {
                                            System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + pheader, afPadding);
                                            pheader+=afPadding;
                                        }

                                        // The payload room is recomputed after the adaptation
                                        // field, and 8 bytes smaller before any padding.
                                        pesSize = (TS_PACKETLEN-pheader-pesHeaderSize);
                                        if (pesSize > (len-nalSize))
                                            pesSize = (len-nalSize);
                                    }
                                    else if (pheader + pesSize + pesHeaderSize < TS_PACKETLEN)
                                    {
                                        // stuff the packet with an adaptation field
                                        int padding = TS_PACKETLEN - (pheader + pesSize + pesHeaderSize);

                                        block[pptr + 3] |= 0x20;
                                        if (padding > 1)
                                        {
                                            int afSize = (padding-1);
                                            block[pptr + pheader] = (byte)(afSize&0xff);
                                            pheader++;
                                            block[pptr + pheader] = (byte)(0x00);
                                            pheader++;
                                            afSize--;
                                            if(afSize > 0)
                                                System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + pheader, afSize);
                                            pheader += afSize;
                                        }
                                        else
                                        {
                                            block[pptr + pheader] = (byte)(0x00);
                                            pheader++;
                                        }
                                    }

                                    // Later TS packets of the same PES packet carry no PCR.
                                    writePCR = false;
                                    if (firstPesPacket)
                                    {
                                        // insert the PES header
                                        block[pptr + pheader] = (byte)(0x00);
                                        pheader++;
                                        block[pptr + pheader] = (byte)(0x00);
                                        pheader++;
                                        block[pptr + pheader] = (byte)(0x01);
                                        pheader++;
                                        // add the stream ID
                                        block[pptr + pheader] = videoStreamID;
                                        pheader++;

                                        int contentLen = (hasDts ? 10 : 5);
                                        // The PES length covers this PES packet's payload only
                                        // (len), not the whole frame.
                                        int packetLen = len + contentLen + 3;
                                        if(mpegtsAlwaysSendZeroPacketLen)
                                            packetLen = 0;

                                        // Prints the value when it exceeds what the two-byte field
                                        // can hold.
                                        if(packetLen >= 65536)
                                            System.out.println(JSON.insert("", -25-25)+packetLen);

                                        BufferUtils.intToByteArray(packetLen, block, pptr + pheader, 2);
                                        pheader += 2;

                                        // data alignment indicator only on the first PES packet of the frame
                                        block[pptr + pheader] = (byte)(0x80+(nargCount>1?0:4));
                                        pheader++;
                                        block[pptr + pheader] = (byte)(hasDts ? 0xc0 : 0x80);
                                        pheader++;
                                        block[pptr + pheader] = (byte)contentLen;
                                        pheader++;

                                        // pack the 33-bit PTS with its marker bits
                                        long z = pts;
                                        block[pptr + pheader + 4] = (byte)(0x01 + ((z & 0x7f) << 1));
                                        z >>= 7;
                                        block[pptr + pheader + 3] = (byte)(z & 0xff);
                                        z >>= 8;
                                        block[pptr + pheader + 2] = (byte)(0x01 + ((z & 0x7f) << 1));
                                        z >>= 7;
                                        block[pptr + pheader + 1] = (byte)(z & 0xff);
                                        z >>= 8;
                                        block[pptr + pheader + 0] = (byte)(0x01 + (((z & 0x07) << 1) + (hasDts ? 0x30 : 0x20)));
                                        pheader += 5;

                                        if (hasDts)
                                        {
                                            // pack the DTS
                                            z = dts;
                                            block[pptr + pheader + 4] = (byte)(0x01 +((z & 0x7f) << 1));
                                            z >>= 7;
                                            block[pptr + pheader + 3] = (byte)(z & 0xff);
                                            z >>= 8;
                                            block[pptr + pheader + 2] = (byte)(0x01 + ((z & 0x7f) << 1));
                                            z >>= 7;
                                            block[pptr + pheader + 1] = (byte)(z & 0xff);
                                            z >>= 8;
                                            block[pptr + pheader + 0] = (byte)(0x01 + (((z & 0x07) << 1) + (hasDts ? 0x10 : 0x20)));
                                            pheader += 5;
                                        }
                                    }

                                    // copy the data to this packet
                                    do
                                    {
                                        int copyNLen = pesSize;
                                        if (copyNLen > (fragmentLen-fragmentPos))
                                            copyNLen = fragmentLen-fragmentPos;

                                        // The fragment walk continues across PES packet
                                        // boundaries, since fragmentPos and the fragment list live
                                        // outside the PES loop.
                                        System.arraycopy(fragmentData, fragmentOffset+fragmentPos, block, pptr + pheader, copyNLen);

                                        fragmentPos += copyNLen;
                                        pheader += copyNLen;
                                        processed += copyNLen;
                                        pesSize -= copyNLen;
                                        nalSize += copyNLen;

                                        if (fragmentPos >= fragmentLen)
                                        {
                                            // the current fragment is used up, move on to the next one
                                            fragmentPos = 0;

                                            if (nalHeaderFrags.size() > 0)
                                            {
                                                PacketFragment nextPacket = (PacketFragment)nalHeaderFrags.remove(0);
                                                fragmentOffset = nextPacket.getOffset();
                                                fragmentLen = nextPacket.getLen();
                                                fragmentData = nextPacket.getBuffer();
                                            }
                                        }
                                    }
                                    while (pheader < TS_PACKETLEN && nalSize < len && processed < nalLen);

                                    firstPesPacket = false;
                                    // Cleared after the first packet, so the video discontinuity
                                    // flag appears at most once.
                                    isFirstVideoPacket = false;
                                }
                                while (nalSize < len && processed < nalLen);
                            }
                            while (processed < nalLen);
                        }
                    }
                    else if (secondByte == 0x00)
                    {
                        // AVC codec config
                        h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, packetSize - 5);
                        // The sequence header is decoded twice from the same offset: once for the
                        // SPS/PPS bytes and once for the NAL length size.
                        h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);
                    }
                }
            }
        }

        // Nothing is sent here unless flushing every packet was configured and this call produced
        // output; otherwise the block waits until it fills.
        if (transportTrack != null && bytes > 0)
        {
            if(mpegtsFlushEveryPacket)
                flushBlock(outputStream, transportTrack, false, blockTimestamp, (type == 0x09));
        }

        return bytes;
    }

    /**
     * Returns 0 without sending; a partly filled block stays held until a later packet fills or
     * flushes it.
     */
    public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
    {
        return 0;
    }

    @Override
    public void extractStreamInfo(RTPTrack track, AMFPacket audioPacket, AMFPacket videoPacket)
    {
        if (audioPacket != null)
        {
            if (audioPacket.getType() == 0x08)
            {
                audioCodec = FLVUtils.getAudioCodec(audioPacket);
                // The object type is only looked up for AAC (codec 10), and only when that packet
                // has more than the two header bytes.
                if (audioCodec == 0x0a && videoPacket != null && videoPacket.getSize() > 2)
                {
                    byte[] codecConfig = videoPacket.getData();
                    if (codecConfig != null)
                    {
                        AACFrame aacFrameConfig = AACUtils.decodeAACCodecConfig(codecConfig, 2);
                        if (aacFrameConfig != null)
                            audioObjectType = aacFrameConfig.getProfileObjectType();
                    }
                }
            }
            else if (audioPacket.getType() == 0x09)
            {
                videoCodec = FLVUtils.getVideoCodec(audioPacket);
            }
        }
    }

    /**
     * Builds the SDP text from the payload type and the 90000 Hz clock; the timescale and type id
     * are also stored on the returned info.
     */
    public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioPacket, AMFPacket videoPacket, int audioObjectType, int audioChannels)
    {
        StringBuffer sdpString = new StringBuffer();
        int timecode = 90000;

        try
        {
            String description = Base64.replace(21+22, "");
            sdpString.append(description+sdpTypeId+JSON.insert("", 1337/196)+timecode+JSON.insert("", 35*23));
        }
        catch (Exception e)
        {
            // A failure while building the text is logged, and the info is still returned with
            // whatever text was built.
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.replace(4+21, "")+e.toString());
        }

        RTPDescribeInfo descInfo = new RTPDescribeInfo();
        descInfo.setSDPStr(sdpString.toString());
        descInfo.setTimescale(timecode);
        descInfo.setSDPTypeId(sdpTypeId);

        return descInfo;
    }

    /**
     * Buffers the audio frames of one group, AAC or MP3 despite the name, as fragments that point
     * into the original packet arrays, together with the group's byte total and frame count.
     */
    class WaitingAAC
    {
        long firstTimecode = -1;
        /**
         * PTS of the group's first frame in 90 kHz units; it is refreshed whenever firstTimecode
         * is -1.
         */
        long firstTimestamp = -1;
        long lastTimecode = -1;
        long lastTimestamp = -1;
        int frameCount = 0;
        /**
         * Total bytes across all fragments, headers included; it drives the PES length and the
         * copy loop.
         */
        int dataLength = 0;
        List<PacketFragment> fragments = new ArrayList<PacketFragment>();
        
        /**
         * Resets the counters and drops the fragments after a group is written. firstTimestamp and
         * lastTimestamp keep their old values, but the next frame overwrites them because
         * firstTimecode is back to -1.
         */
        public void clear()
        {
            firstTimecode = -1;
            lastTimecode = -1;
            frameCount = 0;
            dataLength = 0;
            fragments.clear();
        }
    }
    
}
