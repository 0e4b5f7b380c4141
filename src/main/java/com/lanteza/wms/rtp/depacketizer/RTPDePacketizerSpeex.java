/*
 * Turns each RTP packet of a matching audio track into one audio RTPPacket. After an SSRC check,
 * padding removal, and sequence and timestamp tracking, the payload after the RTP header becomes a
 * single fragment. That fragment leaves out up to two trailing marker bytes. The packet is written
 * with an RTCP-synchronized timecode when time sync is ready and otherwise dropped. Pending state
 * is cleared at the end of each successful call, so nothing is buffered across packets. The frame
 * type comes from the channel count, and a non-16000 timescale is warned about once.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Set after each successful packet; while it is -1, getAdjTimecode returns -1.
	 */
	private long lastTimecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * Normally null between calls, because handleRTPPacket resets it after every packet.
	 */
	private RTPPacket packet = null;
	/**
	 * Reset to 0 with packet, so after a successful call it never exceeds 1.
	 */
	private int fragmentCount = 0;

	/**
	 * Starts true and is cleared once the timescale warning has been logged, so the warning
	 * appears once per instance.
	 */
	private boolean headerWarned = true;

	public RTPDePacketizerSpeex()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 32 - 10));
	}

	public boolean canHandle(RTPTrack track)
	{
		boolean supported = false;

		// Matches only audio tracks whose lower-cased sample type starts with a fixed prefix; a
		// null sample type gives false.
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				sampleType = sampleType.toLowerCase();
				if (sampleType.startsWith(Base64.replace(19 + 42, "")))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.replace(59 - -33, "") + rtpTrack.getTrackId() + "" + length + Base64.replace(1361 / 254, "") + DebugUtils.formatBytesShort(data, offset, dataLen) + "");
		}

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
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", -36 + 38) + rtpTrack.getTrackId() + "" + length + Base64.replace(29 * 61, "") + DebugUtils.formatBytesShort(data, offset, dataLen) + "");
		}

		receiverReportHandler.handleRTPPacket(sourceAddress, rtpTrack, data, offset, length);

		if (!checkRTPSSRC(sourceAddress, rtpTrack, data, offset, length))
			return;

		length = removeRTPPadding(data, offset, length);

		// Sequence and timestamp are recorded before the try block, so they advance even when
		// payload handling throws.
		sequence.handleRTPPacket(rtpTrack, data, offset, length);
		long timecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(timecode);

		int timeScale = rtpTrack.getTimescale();
		int numChannels = rtpTrack.getChannelCount();

		// Codec id 11 matches the codec set on each RTPPacket below.
		setAudioCodecId(rtpTrack, 11);

		try
		{
			int rtpPacketSize = skipRTPExtensions(data, offset, length, 12);
			int bufferOffset = 0;

			// If an earlier call threw after creating the packet, it is still set, and this
			// payload is appended to it.
			if (packet == null)
			{
				packet = new RTPPacket();
				packet.setType(8);
				packet.setCodec(11);

				// Frame type is channel count plus 1: mono gives 2 and stereo gives 3.
				int frameType = (2 + (numChannels - 1));
				if (timeScale != 16000 && headerWarned)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.replace(38 + 29, ""));
					headerWarned = false;
				}

				packet.setFrameType(frameType);
				packet.setTimecode(timestamp.get());
			}

			// up to two trailing 0x7f/0xff bytes are cut from the payload
			int numFrames = 0;
			for (int i = 1; i < 3; i++)
			{
				// Java bytes are signed, so -1 here is 0xff. Example: a payload ending 0x7f 0xff
				// cuts 2 bytes, one ending 0xff 0x7f stops at the 0x7f and cuts 1, and any other
				// final byte cuts none.
				if (data[offset + length - i] == 127 || data[offset + length - i] == -1)
				{
					numFrames++;
					if (data[offset + length - i] == 127)
						break;
				}
				else
					break;
			}

			// Length is the packet minus the RTP header and the trailing bytes counted above.
			PacketFragment fragment = new PacketFragment(data, offset + rtpPacketSize + bufferOffset, length - (rtpPacketSize + bufferOffset + numFrames));
			packet.addFragment(fragment);
			fragmentCount++;

			// Time sync is tested against the timecode stored on the packet when it was created.
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());

			if (!timeSyncReady)
			{
				if (!timeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				// The written timecode converts the current RTP timestamp using the track's
				// timescale.
				long finalTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timeScale);
				if (debugLog)
					packet.setDebugLog(true);

				packet.write(rtpTrack, finalTimecode);
			}
			// Reset on both branches, so packets that arrive before time sync is ready are
			// discarded rather than queued.
			packet = null;
			fragmentCount = 0;
			lastTimecode = timestamp.get();

		}
		catch (Exception e)
		{
			// Exceptions are logged only at debug level, and packet, fragmentCount and
			// lastTimecode stay as they were.
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", -24 - 21) + e.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// Registers the RTCP event handler with this object as its timecode provider, so
		// getAdjTimecode can be queried after RTCP events.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{

	}

	/**
	 * Returns -1 before the first successful packet or until RTCP time sync covers lastTimecode;
	 * otherwise converts it using the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());

		return -1L;
	}
}
