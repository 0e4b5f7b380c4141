/*
 * Writes a reassembled frame to its track once RTCP time sync is ready for its timecode,
 * converting that timecode into the track timescale. Codec 7 frames get extra handling: codec
 * config is derived from the packet when the subclass reports none, frames are withheld until
 * config exists, and the first written frame is preceded by the subclass's config bytes.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared after the first frame is written, whatever its codec.
	 */
	protected boolean isFirstPacket = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
	}

	/**
	 * Hook returning false here. Subclasses override it to report that the track already has codec
	 * config.
	 */
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		return false;
	}

	/**
	 * Returns null here, so nothing is written ahead of the first frame unless a subclass supplies
	 * bytes.
	 */
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return null;
	}

	protected void sendPacket(RTPTrack rtpTrack, RTPPacket rtpPacket, boolean flush)
	{
		try
		{
			int timescale = rtpTrack.getTimescale();
			boolean isCodecConfig = isCodecConfig(rtpTrack);
			boolean isTimeSyncReady = false;

			isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, rtpPacket.getTimecode());

			if (rtpPacket.getCodec() == 7 && !isCodecConfig)
			{
				RTPPacketCodecConfigInfo configInfo = rtpPacket.getH264CodecConfigInfo(rtpTrack);
				if (configInfo != null)
				{
					byte[] profileLevelID = rtpTrack.getProfileLevelIdBytes();
					byte[] codecConfig = RTPUtils.formatH264CodecConfig(configInfo.sps, configInfo.ppss, profileLevelID);
					rtpTrack.setCodecConfig(codecConfig);
					isCodecConfig = true;
				}
			}

			// Frames that arrive before time sync is ready are not buffered. The missing-RTCP
			// warning check runs and the frame is dropped.
			if (!isTimeSyncReady)
			{
				if (!isTimeSyncReady)
					checkRTCPMissingWarning();
			}

			if (isTimeSyncReady)
			{
				// Without codec config a codec 7 frame is dropped even after sync, so writing
				// starts only once config exists.
				if (rtpPacket.getCodec() == 7 && !isCodecConfig)
					return;

				long adjTimecodeFixed = rtcpHandler.convertTimeSyncTimecode(rtpPacket.getTimecode(), timescale);
				if (isFirstPacket)
				{
					if (rtpPacket.getCodec() == 7)
					{
						byte[] codecConfig = getCodecConfig(rtpTrack);
						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.replace(67 - 63, "") + (codecConfig == null ? Base64.replace(62 - 45, "") : DebugUtils.formatBytes(codecConfig)));
						if (codecConfig != null)
							RTPUtils.writeCodecConfig(rtpTrack, adjTimecodeFixed, codecConfig);
					}

					isFirstPacket = false;
				}

				if (debugLog)
					rtpPacket.setDebugLog(true);

				rtpPacket.write(rtpTrack, adjTimecodeFixed, flush);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.insert("", 13 + 105) + e.toString());
			e.printStackTrace();
		}
	}

}
