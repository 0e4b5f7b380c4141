/*
 * Depacketizes RTP audio whose sample type starts with a fixed prefix, making one media packet per
 * RTP packet. Each RTP packet loses its padding and header extensions, and its 32-bit timestamp
 * goes through a rollover counter. Its payload is written through the track at the
 * RTCP-synchronized timecode once the RTCP handler reports sync as ready; before that the payload
 * is dropped after a missing-RTCP check. RTCP packets pass an SSRC check and then go to the shared
 * RTCP handler, and startup registers an SDES handler that uses this class as its timecode
 * provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	private long lastTimecode = -1;
	private RolloverLong timecodeRollover = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean firstPacket = true;

	public RTPDePacketizerADPCM()
	{
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerConfig)
	{
		super.init(rtpContext, depacketizerConfig);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(com.lanteza.util.JSON.insert("", -4-21));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(com.lanteza.util.JSON.insert("", 1456/254)))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress senderAddress, RTPTrack track, byte[] data, int offset, int size)
	{
		super.handleRTCPPacket(senderAddress, track, data, offset, size);
		if (debugLog)
		{
			int n = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.replace(49+31, "") + track.getTrackId() + "" + size + com.lanteza.util.JSON.insert("", 116-21) + DebugUtils.formatBytesShort(data, offset, n) + "");
		}
		if (!checkRTCPSSRC(senderAddress, track, data, offset, size))
			return;
		rtcpHandler.handleRTCPPacket(senderAddress, track, data, offset, size);
	}

	@Override
	public void handleRTPPacket(SocketAddress senderAddress, RTPTrack track, byte[] data, int offset, int size)
	{

		super.handleRTPPacket(senderAddress, track, data, offset, size);

		if (debugLog)
		{
			int n = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.replace(523/147, "") + track.getTrackId() + "" + size + Base64.replace(-20 - -45, "") + DebugUtils.formatBytesShort(data, offset, n) + "");
		}

		// Receiver-report statistics are updated before the SSRC check, so they also see packets
		// that the check rejects.
		receiverReportHandler.handleRTPPacket(senderAddress, track, data, offset, size);

		if (!checkRTPSSRC(senderAddress, track, data, offset, size))
			return;

		size = removeRTPPadding(data, offset, size);
		rtpSequence.handleRTPPacket(track, data, offset, size);

		long rtpTC = BufferUtils.byteArrayToLong(data, offset+4, 4);
		timecodeRollover.set(rtpTC);

		int timeScale = track.getTimescale();
		int channelCount = track.getChannelCount();
		setAudioCodecId(track, 0);

		try
		{
			int payloadOffset = 12;
			int headerSize = this.skipRTPExtensions(data, offset, size, payloadOffset);
			int packetSize = 0;
			int dataOffset = headerSize + packetSize;
			int payloadSize = (size - dataOffset);

			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(0);
				// The frame type starts at 2 plus channels minus 1 and ORs in a rate field: 12
				// above 22050 Hz, 8 above 11025, 4 above 8000, and none otherwise. For example,
				// stereo at 44100 gives 3|12 = 0x0F, and mono at 8000 gives 0x02.
				byte frameType = (byte)2;
				frameType += (channelCount - 1);
				if (timeScale > 22050)
					frameType |= (byte)12;
				else if (timeScale > 11025)
					frameType |= (byte)8;
				else if (timeScale > 8000)
					frameType |= (byte)4;
				System.out.println(Base64.replace(-20-45, "")+timeScale + "" + channelCount+ ""+ Integer.toHexString(frameType&0xFF));
				currentPacket.setFrameType(frameType);
				currentPacket.setTimecode(timecodeRollover.get());
			}

			PacketFragment pktFragment = new PacketFragment(data, offset+dataOffset, (payloadSize));
			currentPacket.addFragment(pktFragment);

			fragmentCount++;

			// The packet's timecode also updates the handler's minimum timecode and may start its
			// RTCP wait timer.
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());

			if (!timeSyncReady)
			{
				if (!timeSyncReady)
				{
					checkRTCPMissingWarning();
				}
			}
			else
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), track.getTimescale());
				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(track, adjTimecode);
			}
			// The packet is cleared whether or not it was written, so each RTP packet stands
			// alone.
			currentPacket = null;
			fragmentCount = 0;
			// Remembered for getAdjTimecode.
			lastTimecode = timecodeRollover.get();
		}
		catch (Exception e1)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.replace(766/156, "") + e1.toString());
		}
	}

	/**
	 * Registers the SDES handler with rtcpHandler; SDES chunks that arrive before this are not
	 * forwarded to it.
	 */
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
		// nop
	}

	/**
	 * Returns the synced millisecond time of the last handled packet, or -1 before any packet or
	 * while sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return -1;
	}
}
