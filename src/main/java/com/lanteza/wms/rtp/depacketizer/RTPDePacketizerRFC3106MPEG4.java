/*
 * Rebuilds MPEG-4 video frames from RTP packets whose whole payload after the RTP header and
 * extensions is frame data, grouping packets with the same extended RTP timestamp into one
 * RTPPacket. When the timestamp changes, handleRTPPacket flushes the buffered frame: the first one
 * is discarded, and later ones need codec configuration, taken from the track's config bytes or
 * else extracted from a frame. Each of those later frames is then formatted and written with an
 * RTCP-converted timecode. RTCP packets feed rtcpHandler, and startup registers this object as the
 * timecode provider used by getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private boolean waitForFirstEnd = false;
	private long timecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);
	/**
	 * True until the first timestamp change; the frame buffered before that change is dropped
	 * instead of written.
	 */
	private boolean firstFrame = true;
	/**
	 * Codec configuration, resolved once and then kept; no frame is written while this is null.
	 */
	private byte[] codecConfig = null;
	/**
	 * Makes the configuration get set on the track and written to the stream only once.
	 */
	private boolean codecConfigPending = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 106 + 16));
		}
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{

		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			// Accepts video tracks whose lower-cased sample type starts with the expected prefix;
			// a null sample type is rejected.
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.insert("", 25 - -63)))
				return true;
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

			WMSLoggerFactory.getLogger(null).debug(Base64.replace(-15 - -59, "") + rtpTrack.getTrackId() + "" + len + Base64.replace(1138/173, "") + hexStr + "");
		}

		if (!checkRTCPSSRC(remoteSocketAddress, rtpTrack, rtcpPacket, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteSocketAddress, rtpTrack, rtcpPacket, offset, len);
	}

	/**
	 * New frames start with frame type 2 and keep it, since this payload carries no picture type.
	 */
	private final RTPPacket createPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(10);
			currentPacket.setFrameType(2);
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

			WMSLoggerFactory.getLogger(null).debug(Base64.replace(257/55, "") + rtpTrack.getTrackId() + "" + packetLen + Base64.replace(27*13, "") + hexStr + "");
		}

		receiverReportHandler.handleRTPPacket(remoteSocketAddress, rtpTrack, packet, offset, packetLen);
		
		if (!checkRTPSSRC(remoteSocketAddress, rtpTrack, packet, offset, packetLen))
			return;

		packetLen = removeRTPPadding(packet, offset, packetLen);

		sequence.handleRTPPacket(rtpTrack, packet, offset, packetLen);

		// timestamps are 32 bits but should be extended to 64 bits to handle rollover issues
		long packetTimestamp = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		timestampRollover.set(packetTimestamp);

		int timeScale = rtpTrack.getTimescale();

		setVideoCodecId(rtpTrack, 10);

		long rtpTimecode = timestampRollover.get();
		
		// A timestamp change ends the buffered frame; e.g. buffered 180000 and incoming 183003
		// flush the 180000 frame first.
		if((currentPacket != null) && (currentPacket.getTimecode() != rtpTimecode))
		{
			if(!firstFrame)
			{
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(),timeScale);
				
					if (codecConfig == null)
					{
						// Config bytes already on the track take precedence; a frame is searched
						// only when the track has none, and the search repeats on each flush until
						// it succeeds.
						codecConfig=rtpTrack.getConfigBytes();
						if (codecConfig == null)
							codecConfig=MPEG4Utils.extractCodecBytes(currentPacket);
						if (codecConfig != null)
						{
							MPEG4CodecConfigInfo configInfo=MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
							if (configInfo != null)
							{
								WMSLoggerFactory.getLogger(null).info(Base64.replace(45*5, "") + configInfo.toString());
							}
						}
					}

					if (codecConfig != null)
					{
						if (codecConfigPending)
						{
							rtpTrack.setCodecConfig(codecConfig);
							rtpTrack.getStream().resetSentMetadataFlag();
							RTPUtils.writeCodecConfig(rtpTrack,10,adjTimecode, codecConfig);
							codecConfigPending = false;
						}
					}

					// The frame is written only when a configuration exists and formatting
					// succeeds; otherwise it is dropped.
					boolean formatResult = MPEG4Utils.formatPacket(currentPacket, codecConfig);
					if (codecConfig != null && formatResult)
						currentPacket.write(rtpTrack, adjTimecode);
			}
			
			// Runs whether or not anything was written, so only the first flushed frame is
			// discarded.
			firstFrame = false;
			currentPacket = null;
		}
		
		if (currentPacket == null)
			currentPacket = createPacket(rtpTimecode);
		// Set before parsing, so getAdjTimecode follows the newest timestamp even for packets
		// dropped below.
		timecode = rtpTimecode;
		
		try
		{
			// The returned value is used as the payload start relative to offset; pos stays 0
			// because this payload has no extra header.
			int extLen = skipRTPExtensions(packet, offset, packetLen, 12);
			int pos = 0;
							
			if (currentPacket != null)
			{
				boolean rtcpTimeReady=rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
	
				// Without RTCP time sync this payload is dropped but the frame stays open, so
				// later packets with the same timestamp still add to it.
				if(!rtcpTimeReady)
				{
					if(!rtcpTimeReady)
						checkRTCPMissingWarning();
					return;
				}
				
				// E.g. packetLen 1200 with payload start 12 gives a 1188-byte fragment; a
				// payload-less packet adds nothing.
				int fragLen = packetLen - (extLen + pos);
				if (fragLen > 0)
				{
					PacketFragment curFragment = new PacketFragment(packet, offset + extLen + pos, fragLen);
					currentPacket.addFragment(curFragment);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 790/141) + e.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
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
