/*
 * Checks WebMUtils in both directions. A video codec info written as a WebM TrackEntry and parsed
 * back keeps its width, height and frame rate, and a TrackEntry placed after a five-byte prefix is
 * parsed using the offset and length given.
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
		// The header is nine bytes, a one-byte ID plus the eight-byte size, so the size's last
		// byte must equal the length of the rest of the array. This check holds only while that
		// rest is under 256 bytes.
		assertEquals(track.length - 9, track[8] & 0xff);

		MediaCodecInfoVideo parsed = WebMUtils.webmTrackToVideoCodecConfig(track, 0, track.length);
		assertEquals(1280, parsed.getDisplayWidth());
		assertEquals(720, parsed.getDisplayHeight());
		assertEquals(25.0, parsed.getFrameRate(), 0.001);
	}

	@Test
	public void trackAfterFiveBytePrefixIsParsedToItsEnd()
	{
		// 5 byte packet prefix, then TrackEntry { TrackNumber 1, Video { PixelWidth 1280, PixelHeight 720 } }
		byte[] packet = {0x17, 0x00, 0x00, 0x00, 0x00, (byte)0xae, (byte)0x8d, (byte)0xd7, (byte)0x81, 0x01,
			(byte)0xe0, (byte)0x88, (byte)0xb0, (byte)0x82, 0x05, 0x00, (byte)0xba, (byte)0x82, 0x02, (byte)0xd0};

		// Offset 5 skips the prefix, and the length runs exactly to the end of the array, so the
		// whole entry must be read within those bounds.
		MediaCodecInfoVideo parsed = WebMUtils.webmTrackToVideoCodecConfig(packet, 5, packet.length - 5);
		assertEquals(1280, parsed.getDisplayWidth());
		assertEquals(720, parsed.getDisplayHeight());
	}
}
