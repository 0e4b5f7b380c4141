/*
 * Takes RTP packets for video tracks of one sample type through the same SSRC check, padding
 * removal, and sequence and timestamp tracking as the other depacketizers. It marks the track's
 * video codec id as 2 on every packet. The payload is then opened with a BitReader positioned just
 * past the RTP header, and its first bits are read. startup connects the RTCP event handler, with
 * this object as timecode provider, to rtcpHandler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Supplies the sequence number taken from each accepted packet.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * While this is -1, getAdjTimecode returns -1 without consulting rtcpHandler.
	 */
	private long lastTimecode = -1;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	/**
	 * Receives the 32-bit RTP timestamp of every accepted packet.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	private boolean waitForFirstEnd = false;

	public RTPDePacketizerSorensonVideo3()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.replace(33 - 20, ""));
	}

	/**
	 * Accepts only video tracks whose lower-cased sample type starts with a fixed prefix; a null
	 * sample type is rejected.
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
				if (sampleType.startsWith(Base64.replace(583 / 164, "")))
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
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 1135 / 185) + rtpTrack.getTrackId() + "" + length + Base64.replace(51 + 57, "") + DebugUtils.formatBytesShort(data, offset, dataLen) + "");
		}

		// RTCP packets whose SSRC does not match are ignored after the base handling and logging.
		if (!checkRTCPSSRC(sourceAddress, rtpTrack, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(sourceAddress, rtpTrack, data, offset, length);
	}

	@Override
	public void handleRTPPacket(SocketAddress sourceAddress, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(sourceAddress, rtpTrack, data, offset, length);

		if (debugLog)
		{
			int dataLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 19 * 55) + rtpTrack.getTrackId() + "" + length + JSON.insert("", 919 / 167) + DebugUtils.formatBytesShort(data, offset, dataLen) + "");
		}

		// Receiver reports count every packet, including ones the SSRC check then rejects.
		receiverReportHandler.handleRTPPacket(sourceAddress, rtpTrack, data, offset, length);

		if (!checkRTPSSRC(sourceAddress, rtpTrack, data, offset, length))
			return;

		// The returned length excludes RTP padding, so later bounds stop before it.
		length = removeRTPPadding(data, offset, length);

		sequence.handleRTPPacket(rtpTrack, data, offset, length);
		// Reads the timestamp from bytes 4 to 7 of the RTP fixed header.
		long timecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(timecode);

		@SuppressWarnings("unused")
		int timeScale = rtpTrack.getTimescale();

		// Sets codec id 2 unconditionally, before any payload byte is inspected.
		setVideoCodecId(rtpTrack, 2);

		try
		{

			System.out.println(DebugUtils.formatBytes(data, offset, Math.min(length, 128)));
			System.out.println(Base64.replace(41 * 61, "") + timestamp.get() + JSON.insert("", 1218 / 229) + length + Base64.replace(47 * 7, "") + sequence.longValue());

			// Header size counted from the 12-byte fixed part plus any extension, used to find the
			// payload start.
			int rtpPacketSize = skipRTPExtensions(data, offset, length, 12);
			int bufferOffset = 0;

			// Built over data with length + offset, the index just past the padding-stripped
			// packet.
			BitReader bitReader = new BitReader(data, length + offset);
			// Converts the payload's byte position to bits with << 3; for example, offset 0 and a
			// 12-byte header skip 96 bits.
			bitReader.skip((offset + rtpPacketSize + bufferOffset) << 3);

			// leading header bits are read but not used
			bitReader.skip(1);
			bitReader.getInt(1);
			bitReader.getInt(1);
			bitReader.getInt(1);

		}
		catch (Exception e)
		{
			// Exceptions, such as reading past a short payload, are logged at error level and the
			// packet is abandoned.
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 558 / 154) + e.toString());
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();

		// Sets this object as timecode provider before the handler is registered with rtcpHandler.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{

	}

	/**
	 * Returns -1 unless lastTimecode is set and RTCP time sync is ready for it; otherwise converts
	 * it with the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());

		return -1L;
	}
}
