/*
 * Checks that WebMUtils writes a video TrackEntry and parses its display size and frame rate back
 * unchanged.
 */
package com.lanteza.wms.media.webm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import org.junit.jupiter.api.Test;

public class WebMUtilsTest
{
	@Test
	public void videoTrackEntryIsWrittenAndParsedBack()
	{
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setDisplayWidth(1280);
		video.setDisplayHeight(720);
		video.setFrameRate(25.0);
		byte[] track = WebMUtils.videoCodecConfigToWebMTrack(video, 1, 0);

		// TrackEntry element with an 8 byte size that covers the rest
		assertEquals((byte)0xae, track[0]);
		assertEquals(0x01, track[1]);
		// One ID byte and eight size bytes come before the content, so the size is the length
		// minus 9. It fits in the last size byte because the entry is shorter than 256 bytes.
		assertEquals(track.length - 9, track[8] & 0xff);

		MediaCodecInfoVideo parsed = WebMUtils.webmTrackToVideoCodecConfig(track, 0, track.length);
		assertEquals(1280, parsed.getDisplayWidth());
		assertEquals(720, parsed.getDisplayHeight());
		assertEquals(25.0, parsed.getFrameRate(), 0.001);
	}
}
