/*
 * Checks that a track reports its video and audio codec ids by asking the media stream of its RTP
 * stream, here a proxy that answers both getters with fixed values.
 */
package com.lanteza.wms.rtp.model;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.MediaStreamFilePlayTest;

import java.util.Map;

import org.junit.jupiter.api.Test;

public class RTPTrackTest
{
	@Test
	public void codecIdsComeFromThePublishedStream()
	{
		IMediaStream stream = (IMediaStream)MediaStreamFilePlayTest.proxy(IMediaStream.class, Map.of("getPublishVideoCodecId", 7, "getPublishAudioCodecId", 10));
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(new RTPStream(new RTPContext(null), "live")
		{
			@Override
			public IMediaStream getStream()
			{
				return stream;
			}
		});
		assertEquals(7, track.getVideoCodecId());
		assertEquals(10, track.getAudioCodecId());
	}
}
