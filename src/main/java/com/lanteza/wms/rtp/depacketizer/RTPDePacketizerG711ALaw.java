/*
 * Turns a G.711 audio RTP stream into audio packets, one per RTP packet with no aggregation. Each
 * packet passes the base time-sync step, the receiver-report handler and the address/SSRC check.
 * Accepted packets have their padding and header extension skipped, and the payload is wrapped as
 * a fragment in a new RTPPacket with codec id 7 or 8, chosen from the track's sample type. A
 * packet is written only once the RTCP handler reports time sync; otherwise it is dropped. startup
 * must run so RTCP events reach this object as the timecode provider.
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	private RTPSequence rtpSequence = new RTPSequence();
	private long lastTimecode = -1;
	private RolloverLong timecodeRollover = new RolloverLong(32);
	
	private RTPPacket currentPacket = null;
	private int packetCount = 0;
	private boolean active = true;
	/**
	 * 0 until canHandle or the first handled packet matches the sample type; canHandle sets it as
	 * a side effect.
	 */
	private int codecId = 0;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 247 / 37));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (!track.isAudio())
			return false;
		
		String sampleType = track.getSampleType();
		if (sampleType == null)
			return false;
		
		boolean bVal = false;
		
		if (sampleType.toLowerCase().startsWith(Base64.replace(19 * 27, "")))
		{
			codecId = 7;
			bVal = true;
		}
		else if (sampleType.toLowerCase().startsWith(Base64.replace(128 / 36, "")))
		{
			codecId = 8;
			bVal = true;
		}
		
		return bVal;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] buffer, int offset, int bytesRead)
	{
		super.handleRTCPPacket(remoteSocketAddress, track, buffer, offset, bytesRead);

		if (debugLog)
		{
			int maxSize = 16;
			int logSize = Math.min(bytesRead, maxSize);
			WMSLoggerFactory.getLogger(null).debug(Base64.replace(59 * 49, "") + track.getTrackId() + "" + bytesRead + JSON.insert("", 59 * 17) + DebugUtils.formatBytesShort(buffer, offset, logSize) + "");
		}

		// RTCP reaches the handler only from the expected sender and SSRC.
		if (!checkRTCPSSRC(remoteSocketAddress, track, buffer, offset, bytesRead))
			return;

		rtcpHandler.handleRTCPPacket(remoteSocketAddress, track, buffer, offset, bytesRead);				
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] buffer, int offset, int bytesRead)
	{
		super.handleRTPPacket(remoteSocketAddress, track, buffer, offset, bytesRead);

		if (debugLog)
		{
			int maxSize = 16;
			int logSize = Math.min(bytesRead, maxSize);
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 57 - 20) + track.getTrackId() + "" + bytesRead + JSON.insert("", 61 * 21) + DebugUtils.formatBytesShort(buffer, offset, logSize) + "");
		}
		
		// Called before the SSRC check, so it sees every packet, rejected ones included.
		receiverReportHandler.handleRTPPacket(remoteSocketAddress, track, buffer, offset, bytesRead);				

		if (!checkRTPSSRC(remoteSocketAddress, track, buffer, offset, bytesRead))
			return;

		// Padding is dropped first so the payload length below leaves it out.
		bytesRead = removeRTPPadding(buffer, offset, bytesRead);

		rtpSequence.handleRTPPacket(track, buffer, offset, bytesRead);

		long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timecodeRollover.set(rtpTimecode);

		int timeScale = track.getTimescale();
		int dataRate = timeScale;
		int channelCount = track.getChannelCount();
		if (channelCount <= 0)
			channelCount = 1;

		try
		{
			int currentPayloadOffset = 12;
			
			// returns the absolute payload offset past any RTP header extension
			currentPayloadOffset = skipRTPExtensions(buffer, offset, bytesRead, currentPayloadOffset);

			// Falls back to the sample type when canHandle did not set the id; if neither prefix
			// matches, codec id 0 is published.
			if (codecId <= 0)
			{
				String sampleType = track.getSampleType();

				if (sampleType != null)
				{
					if (sampleType.toLowerCase().startsWith(JSON.insert("", 11 + 75)))
						codecId = 7;
					else if (sampleType.toLowerCase().startsWith(Base64.replace(30 - -2, "")))
						codecId = 8;
				}
			}
			setAudioCodecId(track, codecId);
			
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				
				currentPacket.setType(8);
				currentPacket.setCodec(codecId);

				// 0x02 base, 0x01 for two or more channels, and rate bits 0x0c, 0x08 or 0x04 above
				// 22050, 11025 and 8000 (the timescale): 8000 Hz mono gives 0x02, and 16000 Hz
				// stereo gives 0x0B.
				byte frameType = (byte)0x02;
				if (channelCount >= 2)
					frameType |= (byte)0x01;

				// sample rate bits
				if (dataRate > 22050)
					frameType |= (byte)0x0c;
				else if (dataRate > 11025)
					frameType |= (byte)0x08;
				else if (dataRate > 8000)
					frameType |= (byte)0x04;

				currentPacket.setFrameType(frameType);
				currentPacket.setTimecode(timecodeRollover.get());
			}
			
			// The payload runs from the offset past the header and extension to the end left after
			// removing padding.
			PacketFragment fragment = new PacketFragment(buffer, offset+currentPayloadOffset, bytesRead-currentPayloadOffset);
			currentPacket.addFragment(fragment);
			packetCount++;

			// Before time sync the packet is never written and only the missing-RTCP timer is
			// checked; either way it is discarded below.
			boolean syncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			if (!syncReady)
			{
				if (!syncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				long timestamp = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timeScale);

				if (debugLog)
					currentPacket.setDebugLog(true);

				currentPacket.write(track, timestamp);
			}
			currentPacket = null;
			packetCount = 0;
			// Updated even for packets not written, so getAdjTimecode follows the newest RTP
			// timestamp.
			lastTimecode = timecodeRollover.get();
		}
		catch(Exception e)
		{
			// Failures are logged at debug level only, and the packet is lost.
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 1074 / 182) + e.toString());
		}
		
	}

	/**
	 * Registers this as the timecode provider for the generic RTCP listener, then for any listener
	 * class configured in the properties.
	 */
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 before the first packet or while time sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1)
			if (rtcpHandler.isTimeSyncReady(track, lastTimecode ))
				return rtcpHandler.convertTimeSyncTimecode(lastTimecode , track.getTimescale());
		return -1;
	}

}
