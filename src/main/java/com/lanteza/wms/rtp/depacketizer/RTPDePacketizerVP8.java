/*
 * Reassembles VP8 video frames from the RTP packets of one track. Each packet that passes the SSRC
 * check is sequence-checked and stripped of its RTP header, header extensions and VP8 payload
 * descriptor. The remaining bytes are appended as a fragment to the frame in progress until the
 * marker bit closes it and sendPacket writes it. A forward sequence gap, or more than 30 anomalies
 * in a row, drops the partial frame and sets waitForFirstEnd, while a late or repeated packet is
 * simply discarded. startup registers the RTCP event handler, and getAdjTimecode exposes the last
 * accepted RTP timestamp converted through RTCP time sync.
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
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public final static int FLAGS_ISFIRST = 0x80;
	public final static int FLAGS_ISLAST = 0x40;
	public final static int FLAGS_ISKEY = 0x01;

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled. It is null between frames, created lazily by startPacket, and cleared
	 * after a marker bit or any resync.
	 */
	private RTPPacket currentPacket = null;
	private byte[] scratchBuffer = null;
	private byte[] spareBuffer = null;
	private Object lock = new Object();

	/**
	 * Timestamp of the last accepted packet. It is -1 until one arrives, and while it stays -1
	 * getAdjTimecode returns -1.
	 */
	private long syncTimecode = -1;

	/**
	 * While this is -1 the gap check is skipped, so the first packet after construction is always
	 * taken as in order.
	 */
	private long lastSequence = -1;

	/**
	 * While true, every packet is discarded until one carries the marker bit. startup seeds it
	 * from the track.
	 */
	private boolean waitForFirstEnd = false;
	private int waitingPacketCount = 0;

	private boolean started = false;

	private int bufferCount = 0;
	private byte[] pendingBuffer = null;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong timestamp = new RolloverLong(32);

	private boolean disabled = false;

	private long lastTimecode = -1;
	private long firstTimecode = -1;

	private RTPPacket pendingPacket = null;

	/**
	 * Counts sequence anomalies since the last accepted in-order packet. Once it exceeds 30, a
	 * resync is forced.
	 */
	private int outOfOrderCount = 0;

	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	@Override
	public void init(RTPContext context, RTPDePacketizerItem depacketizerItem)
	{
		super.init(context, depacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.replace(-39 - -49, ""));
	}

	/**
	 * Accepts only video tracks whose lower-cased sample type starts with a fixed prefix. A null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (!track.isVideo())
			return false;

		String sampleType = track.getSampleType();
		if (sampleType == null || !sampleType.toLowerCase().startsWith(Base64.replace(48 + 39, "")))
			return false;

		return true;
	}

	@Override
	public void handleRTCPPacket(SocketAddress ssrcInfo, RTPTrack rtpTrack, byte[] packetBuffer, int packetOffset, int packetSize)
	{
		super.handleRTCPPacket(ssrcInfo, rtpTrack, packetBuffer, packetOffset, packetSize);

		if (debugLog)
		{
			int numBytes = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.replace(-56 - 26, "") + rtpTrack.getTrackId() + "" + packetSize + JSON.insert("", -53 - 33) + DebugUtils.formatBytesShort(packetBuffer, packetOffset, numBytes) + "");
		}

		if (!checkRTCPSSRC(ssrcInfo, rtpTrack, packetBuffer, packetOffset, packetSize))
			return;

		rtcpHandler.handleRTCPPacket(ssrcInfo, rtpTrack, packetBuffer, packetOffset, packetSize);
	}

	/**
	 * Does nothing while a frame is open, so the frame keeps the timestamp of its first packet.
	 * Frame type 2 is the starting value and is replaced by 1 when a key-frame start is seen.
	 */
	private final void startPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(8);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
	}

	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String msg = "";

		Date timeNow = new Date();
		FastDateFormat format = FastDateFormat.getInstance(JSON.insert("", 1051 / 157), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		msg = (rtpTrack == null ? Base64.replace(713 / 115, "") : rtpTrack.getStream().getStreamName()) + Base64.replace(24 - 29, "") + format.format(timeNow) + Base64.replace(6 - 35, "");

		return msg;
	}

	@Override
	public void handleRTPPacket(SocketAddress ssrcInfo, RTPTrack rtpTrack, byte[] packetBuffer, int packetOffset, int packetSize)
	{
		super.handleRTPPacket(ssrcInfo, rtpTrack, packetBuffer, packetOffset, packetSize);

		if (debugLog)
		{
			int numBytes = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.replace(10 + 76, "") + rtpTrack.getTrackId() + "" + packetSize + Base64.replace(1025 / 253, "") + DebugUtils.formatBytesShort(packetBuffer, packetOffset, numBytes) + "");
		}

		// The receiver-report handler sees every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(ssrcInfo, rtpTrack, packetBuffer, packetOffset, packetSize);

		if (!checkRTPSSRC(ssrcInfo, rtpTrack, packetBuffer, packetOffset, packetSize))
			return;

		// Padding is cut before anything else reads packetSize, so every payload bound below
		// excludes it.
		packetSize = removeRTPPadding(packetBuffer, packetOffset, packetSize);

		sequence.handleRTPPacket(rtpTrack, packetBuffer, packetOffset, packetSize);

		long timestampDelta = BufferUtils.byteArrayToLong(packetBuffer, packetOffset + 4, 4);
		timestamp.set(timestampDelta);

		setVideoCodecId(rtpTrack, 8);

		try
		{

			int extensionSize = 12;
			// 12 is the fixed RTP header length. The returned offset, relative to packetOffset, is
			// where the payload begins.
			int payloadOffset = skipRTPExtensions(packetBuffer, packetOffset, packetSize, extensionSize);

			boolean bLast = ((packetBuffer[packetOffset + 1] >> 7) & 0x01) == 1;

			// During resync the marker packet itself is also discarded. It only sets the sync
			// point, so the next packet is checked against its sequence number.
			if (waitForFirstEnd)
			{
				if (bLast)
				{
					syncTimecode = timestamp.get();
					lastSequence = sequence.longValue();
					waitForFirstEnd = false;
				}

				waitingPacketCount++;
				currentPacket = null;

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.replace(-29 - 27, "") + waitingPacketCount);
				}
			}
			else
			{
				long currentSequence = sequence.longValue();
				// Example: lastSequence is 100. Packet 101 passes. Packet 103 counts as an anomaly
				// and, being ahead, starts a resync. Packet 99 also counts but is dropped without
				// moving lastSequence, so one late packet does not disturb assembly.
				if (lastSequence != -1 && lastSequence + 1 != currentSequence)
				{
					outOfOrderCount++;

					if (outOfOrderCount > 30)
					{
						waitForFirstEnd = true;
						waitingPacketCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.insert("", 25 - -58) + currentSequence + Base64.replace(773 / 123, "") + lastSequence + JSON.insert("", -36 - -54) + outOfOrderCount);
					}
					else
					{
						if (currentSequence <= lastSequence)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.insert("", 651 / 120) + currentSequence + JSON.insert("", 59 * 9) + lastSequence + JSON.insert("", 517 / 114) + outOfOrderCount);

							return;
						}
						else
						{
							waitForFirstEnd = true;
							waitingPacketCount = 0;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.insert("", 9 * 29) + currentSequence + Base64.replace(-36 - -15, "") + lastSequence + JSON.insert("", 396 / 124) + outOfOrderCount);
						}
					}

					// Reached only when a resync was just started. The open frame is abandoned and
					// lastSequence moves to this packet.
					if (waitForFirstEnd)
					{
						currentPacket = null;
						lastSequence = sequence.longValue();
						return;
					}
				}

				syncTimecode = timestamp.get();
				lastSequence = sequence.longValue();
				outOfOrderCount = 0;

				// Skip the payload descriptor: its first byte, then the extension bytes that its X bit announces
				int offset = payloadOffset;
				if (offset < packetSize)
				{
					byte b = packetBuffer[packetOffset + offset++];
					if ((b & 0x80) != 0 && offset < packetSize)
					{
						byte x = packetBuffer[packetOffset + offset++];
						if ((x & 0x80) != 0 && offset < packetSize)
							offset += (packetBuffer[packetOffset + offset] & 0x80) != 0 ? 2 : 1;
						if ((x & 0x40) != 0)
							offset++;
						if ((x & 0x30) != 0)
							offset++;
					}

					// a frame starts with partition 0 (S set, PID 0): its payload header's P bit is 0 on a key frame
					boolean isKeyFrame = (b & 0x17) == 0x10 && offset < packetSize && (packetBuffer[packetOffset + offset] & 0x01) == 0;

					// A packet whose payload is empty after the descriptor adds no fragment, so a
					// marker bit on it sends nothing.
					if (offset < packetSize)
					{
						startPacket(timestamp.get());

						PacketFragment fragment = new PacketFragment(packetBuffer, packetOffset + offset, packetSize - offset);
						currentPacket.addFragment(fragment);
						if (isKeyFrame)
							currentPacket.setFrameType(1);

						// The marker bit closes the frame and hands it to sendPacket, which writes
						// it only once RTCP time sync is ready.
						if (bLast)
						{
							if (currentPacket != null)
								sendPacket(rtpTrack, currentPacket, false);

							currentPacket = null;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// A parse failure is logged and the packet dropped, leaving the assembly state as it
			// was.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.replace(21 - 17, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{

	}

	/**
	 * Returns the last accepted timestamp in the track's timescale once RTCP time sync covers it,
	 * otherwise -1.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
		{
			int timescale = rtpTrack.getTimescale();
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, timescale);
		}
		return -1;
	}
}
