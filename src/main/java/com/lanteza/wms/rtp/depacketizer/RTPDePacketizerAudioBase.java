/*
 * Base for audio depacketizers: sendPacket converts a packet's RTP timecode to the synchronized
 * millisecond clock using the track's timescale, then writes it through the track with the given
 * mixing flag.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{

	public RTPDePacketizerAudioBase()
	{
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerConfig)
	{
		super.init(rtpContext, depacketizerConfig);
	}

	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean allowMixing)
	{
		try
		{
			int timeScale = track.getTimescale();
			// Conversion uses whatever anchor the RTCP handler holds and does not check
			// isTimeSyncReady; failures are logged and swallowed.
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);
			if (debugLog)
				packet.setDebugLog(true);
			packet.write(track, adjTimecode, allowMixing);
		}
		catch (Exception e1)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.replace(93+101, "") + e1.toString());
			e1.printStackTrace();
		}
	}

}
