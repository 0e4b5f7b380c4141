/*
 * Rebuilds video frames from RTP packets whose payload starts with a two-byte header carrying
 * frame start and end flags plus frame-type and codec-type bit fields. Each packet passes an SSRC
 * check, padding removal, and sequence and timestamp tracking. Its payload is then appended as a
 * fragment to one pending RTPPacket, and a sequence gap discards that data until the next start
 * flag. On the end flag the frame is written with an RTCP-synchronized timecode, or dropped if
 * time sync is not ready. startup must run first so the RTCP event handler has this object as its
 * timecode provider.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Gives the current packet's sequence number; handleRTPPacket compares it with lastSequence to
	 * find gaps.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Stays -1 until a packet completes the try block; while it is -1, getAdjTimecode returns -1.
	 */
	private long lastTimecode = -1L;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	/**
	 * Holds the 32-bit timestamp from each RTP header; its get value stamps frames and feeds the
	 * RTCP conversion.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	private boolean waitForFirstEnd = false;

	/**
	 * The frame being assembled, or null when none is pending; the first fragment creates it
	 * through getOrCreatePacket.
	 */
	private RTPPacket packet = null;

	/**
	 * -1 means no packet has been processed yet, which forces the frame-start wait on the first
	 * packet.
	 */
	private long lastSequence = -1;
	/**
	 * While true, payloads are dropped until a packet with the start flag arrives.
	 */
	private boolean awaitingFrameStart = true;

	public RTPDePacketizerScreenCodec()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", -9 - -34));
	}

	/**
	 * True only for video tracks whose lower-cased sample type starts with a fixed prefix; a null
	 * sample type gives false.
	 */
	public boolean canHandle(RTPTrack track)
	{
		boolean supported = false;

		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				sampleType = sampleType.toLowerCase();
				if (sampleType.startsWith(JSON.insert("", 30 + 62)))
					supported = true;
			}
		}

		return supported;
	}

	@Override
	public void handleRTCPPacket(SocketAddress sourceAddress, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(sourceAddress, rtpTrack, data, offset, length);

		if (debugLog)
		{
			int dataLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.replace(597 / 96, "") + rtpTrack.getTrackId() + "" + length + Base64.replace(1083 / 187, "") + DebugUtils.formatBytesShort(data, offset, dataLen) + "");
		}

		if (!checkRTCPSSRC(sourceAddress, rtpTrack, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(sourceAddress, rtpTrack, data, offset, length);
	}

	private final void clearPacket()
	{
		packet = null;
	}

	/**
	 * The arguments are applied only when a new packet is created, so later fragments of the same
	 * frame keep the first fragment's codec, frame type and timecode. Codec type 0 maps to codec 3
	 * and any other value to 6, the same mapping used for setVideoCodecId.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int codecType, int frameType)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(codecType == 0 ? 3 : 6);
			packet.setFrameType(frameType);
			packet.setTimecode(timecode);
		}
		return packet;
	}

	@Override
	public void handleRTPPacket(SocketAddress sourceAddress, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(sourceAddress, rtpTrack, data, offset, length);

		if (debugLog)
		{
			int dataLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 939 / 177) + rtpTrack.getTrackId() + "" + length + Base64.replace(127 - 48, "") + DebugUtils.formatBytesShort(data, offset, dataLen) + "");
		}

		// The receiver report handler sees every packet, including those the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(sourceAddress, rtpTrack, data, offset, length);

		if (!checkRTPSSRC(sourceAddress, rtpTrack, data, offset, length))
			return;

		// Padding is stripped first, so the fragment length below excludes it.
		length = removeRTPPadding(data, offset, length);

		sequence.handleRTPPacket(rtpTrack, data, offset, length);
		// Bytes 4 to 7 of the RTP fixed header are the media timestamp.
		long timecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(timecode);

		int timeScale = rtpTrack.getTimescale();

		try
		{
			// per packet
			int rptPacketSize = skipRTPExtensions(data, offset, length, 12);
			int bufferOffset = 0;

			// two byte payload header: 0x40 starts a frame, 0x20 ends it, then frame type and codec type bits
			boolean packetHasMarkerBit = (data[offset + rptPacketSize + bufferOffset] & 0x40) == 0x40;
			boolean packetHasDropBit = (data[offset + rptPacketSize + bufferOffset] & 0x20) == 0x20;
			// Example: a first byte of 0x5A has 0x40 set and 0x20 clear, gives frame type (0x5A >>
			// 3) & 3 = 3, and codec type (0x5A >> 1) & 3 = 1, which selects codec id 6.
			int frameType = (data[offset + rptPacketSize + bufferOffset] >> 3) & 0x3;
			int codecType = (data[offset + rptPacketSize + bufferOffset] >> 1) & 0x3;
			// The second header byte is skipped without being read.
			bufferOffset += 2;
			setVideoCodecId(rtpTrack, codecType == 0 ? 3 : 6);

			RTPPacket completedPacket = null;

			// A first packet or any jump in sequence, such as 41 followed by 43, restarts the wait
			// for a frame start.
			if (lastSequence == -1 || lastSequence + 1 != sequence.longValue())
				awaitingFrameStart = true;

			if (awaitingFrameStart && packetHasMarkerBit)
				awaitingFrameStart = false;

			if (awaitingFrameStart)
				clearPacket();
			else
			{
				completedPacket = getOrCreatePacket(timestamp.get(), codecType, frameType);
				// Fragment length is the packet length minus the RTP header and the two
				// payload-header bytes.
				completedPacket.addFragment(new PacketFragment(data, offset + rptPacketSize + bufferOffset, length - (rptPacketSize + bufferOffset)));
			}

			// The 0x20 flag completes the frame; when RTCP time sync is not ready yet, the frame
			// is discarded rather than held.
			if (completedPacket != null && packetHasDropBit)
			{
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, completedPacket.getTimecode());

				if (!timeSyncReady)
				{
					clearPacket();

					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					// Converts the current packet's timestamp, not the timecode stored in the
					// packet when it was created.
					long finalTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timeScale);
					if (debugLog)
						completedPacket.setDebugLog(true);
					completedPacket.write(rtpTrack, finalTimecode);
					clearPacket();
				}
			}
			// Updated even for packets dropped during the wait, so the next packet is checked
			// against this one.
			lastSequence = sequence.longValue();
			lastTimecode = timestamp.get();
		}
		catch (Exception e)
		{
			// Any exception, such as reading past a short packet, skips this packet and leaves
			// lastSequence and lastTimecode unchanged.
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", -11 - -46) + e.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();

		// Passes this object to the RTCP event handler as its timecode provider, then registers
		// that handler with rtcpHandler.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{

	}

	/**
	 * Returns -1 before the first processed packet or until RTCP time sync covers lastTimecode;
	 * otherwise converts it using the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());

		return -1L;
	}
}
