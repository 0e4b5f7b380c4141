/*
 * Reassembles Vorbis audio frames from the RTP packets of one track. Each packet passing the SSRC
 * check has its padding, RTP header, extensions and first payload byte removed. The rest is
 * appended as a fragment to the frame in progress, which is sent when the marker bit arrives.
 * Sequence handling matches the VP8 depacketizer: a forward gap or more than 30 anomalies drops
 * the partial frame and waits for the next marker bit, while a late or repeated packet is
 * discarded. startup wires the RTCP event handler, and getAdjTimecode reports the last accepted
 * timestamp through RTCP time sync.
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

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	public final static int FLAGS_ISFIRST = 0x80;
	public final static int FLAGS_ISLAST = 0x40;
	public final static int FLAGS_ISKEY = 0x01;

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame in progress. It is null between frames and after any resync.
	 */
	private RTPPacket currentPacket = null;
	private byte[] scratchBuffer = null;
	private byte[] spareBuffer = null;
	private Object lock = new Object();

	/**
	 * RTP timestamp of the last accepted packet, or -1 before any.
	 */
	private long syncTimecode = -1;

	private long lastSequence = -1;

	/**
	 * When set, packets are discarded until one with the marker bit, which re-establishes the sync
	 * point.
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
	 * Anomalies since the last in-order packet. A value above 30 forces a resync.
	 */
	private int outOfOrderCount = 0;

	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	@Override
	public void init(RTPContext context, RTPDePacketizerItem depacketizerItem)
	{
		super.init(context, depacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.replace(758 / 124, ""));
	}

	/**
	 * Only audio tracks whose lower-cased sample type starts with a fixed prefix qualify. A null
	 * sample type fails.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (!track.isAudio())
			return false;

		String sampleType = track.getSampleType();
		if (sampleType == null || !sampleType.toLowerCase().startsWith(Base64.replace(11 * 7, "")))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.replace(310 / 56, "") + rtpTrack.getTrackId() + "" + packetSize + Base64.replace(-47 - 23, "") + DebugUtils.formatBytesShort(packetBuffer, packetOffset, numBytes) + "");
		}

		if (!checkRTCPSSRC(ssrcInfo, rtpTrack, packetBuffer, packetOffset, packetSize))
			return;

		rtcpHandler.handleRTCPPacket(ssrcInfo, rtpTrack, packetBuffer, packetOffset, packetSize);
	}

	/**
	 * Keeps the first packet's timecode for the whole frame. Unlike video, no frame type is set.
	 */
	private final void startPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(9);
			currentPacket.setTimecode(timecode);
		}
	}

	/**
	 * Log prefix of the stream name (fixed text for a null track) and the current time in the
	 * system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String msg = "";

		Date timeNow = new Date();
		FastDateFormat format = FastDateFormat.getInstance(JSON.insert("", 1361 / 235), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		msg = (rtpTrack == null ? Base64.replace(72 + 1, "") : rtpTrack.getStream().getStreamName()) + JSON.insert("", -69 + 121) + format.format(timeNow) + JSON.insert("", 26 + 126);

		return msg;
	}

	@Override
	public void handleRTPPacket(SocketAddress ssrcInfo, RTPTrack rtpTrack, byte[] packetBuffer, int packetOffset, int packetSize)
	{
		super.handleRTPPacket(ssrcInfo, rtpTrack, packetBuffer, packetOffset, packetSize);

		if (debugLog)
		{
			int numBytes = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.replace(84 + 88, "") + rtpTrack.getTrackId() + "" + packetSize + Base64.replace(78 - 66, "") + DebugUtils.formatBytesShort(packetBuffer, packetOffset, numBytes) + "");
		}

		// Every packet reaches the receiver-report handler before SSRC filtering.
		receiverReportHandler.handleRTPPacket(ssrcInfo, rtpTrack, packetBuffer, packetOffset, packetSize);

		if (!checkRTPSSRC(ssrcInfo, rtpTrack, packetBuffer, packetOffset, packetSize))
			return;

		// packetSize shrinks here, so later bounds checks exclude padding.
		packetSize = removeRTPPadding(packetBuffer, packetOffset, packetSize);

		sequence.handleRTPPacket(rtpTrack, packetBuffer, packetOffset, packetSize);

		// Header bytes 4 to 7 hold the RTP timestamp.
		long timestampDelta = BufferUtils.byteArrayToLong(packetBuffer, packetOffset + 4, 4);
		timestamp.set(timestampDelta);

		setVideoCodecId(rtpTrack, 8);

		try
		{

			int extensionSize = 12;
			// The offset returned is relative to packetOffset and lies past the 12-byte fixed
			// header and any extensions.
			int payloadOffset = skipRTPExtensions(packetBuffer, packetOffset, packetSize, extensionSize);

			// Top bit of the second header byte is the RTP marker bit, used here as the end of a
			// frame.
			boolean bLast = ((packetBuffer[packetOffset + 1] >> 7) & 0x01) == 1;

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
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.insert("", 127 - 11) + waitingPacketCount);
				}
			}
			else
			{
				long currentSequence = sequence.longValue();
				// Example: with lastSequence 200, packet 201 is accepted. Packet 205 counts an
				// anomaly and starts a resync, while packet 198 counts one and is discarded with
				// lastSequence left at 200.
				if (lastSequence != -1 && lastSequence + 1 != currentSequence)
				{
					outOfOrderCount++;

					if (outOfOrderCount > 30)
					{
						waitForFirstEnd = true;
						waitingPacketCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.insert("", 33 * 13) + currentSequence + Base64.replace(93 + 102, "") + lastSequence + Base64.replace(47 - 55, "") + outOfOrderCount);
					}
					else
					{
						if (currentSequence <= lastSequence)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.insert("", 118 - 42) + currentSequence + JSON.insert("", 1140 / 178) + lastSequence + Base64.replace(47 * 5, "") + outOfOrderCount);

							return;
						}
						else
						{
							waitForFirstEnd = true;
							waitingPacketCount = 0;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.insert("", 633 / 178) + currentSequence + JSON.insert("", 479 / 78) + lastSequence + JSON.insert("", -11 - -1) + outOfOrderCount);
						}
					}

					// After starting a resync, the partial frame is dropped and lastSequence jumps
					// to this packet.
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

				// Skip the first payload byte
				int offset = payloadOffset;
				if (offset < packetSize)
				{
					byte b = packetBuffer[packetOffset + offset++];

					// Example: payloadOffset 12 and packetSize 40 give a 27-byte fragment starting
					// at packetOffset + 13. A payload of only one byte adds nothing.
					if (offset < packetSize)
					{
						startPacket(timestamp.get());

						PacketFragment fragment = new PacketFragment(packetBuffer, packetOffset + offset, packetSize - offset);
						currentPacket.addFragment(fragment);

						// The marker bit ends the frame, which goes to sendPacket and is written
						// only after RTCP time sync is ready.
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
			// An exception is logged and the packet lost, while the sequence state already updated
			// stays.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.insert("", 83 - 47) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Seeds waitForFirstEnd from the track and makes this object the RTCP event handler's timecode
	 * provider before adding that handler to rtcpHandler.
	 */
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
	 * Gives -1 until a packet has been accepted and RTCP time sync covers its timestamp.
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
