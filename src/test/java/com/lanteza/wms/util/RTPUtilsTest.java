/*
 * Checks RTPUtils against fixed inputs: an RTSP Range value, an SPS and PPS pair, two SDP
 * descriptions and an XML depacketizer config. Each result is compared with what the returned
 * arrays, RTPStream, RTPTrack and RTPContext report.
 */
package com.lanteza.wms.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTS;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RTPUtilsTest
{
	@Test
	public void decodesRangeHeaders()
	{
		// A result is start and end in seconds; an open end and a "now" start both come back as
		// -1.
		assertArrayEquals(new double[] { 10.5, 20 }, RTPUtils.decodeRangeHeader("npt=10.5-20"), 0.0001);
		assertArrayEquals(new double[] { 3, -1 }, RTPUtils.decodeRangeHeader("npt=3-"), 0.0001);
		assertArrayEquals(new double[] { -1, -1 }, RTPUtils.decodeRangeHeader("npt=now-"), 0.0001);
	}

	@Test
	public void formatsAnAVCDecoderConfigurationRecord()
	{
		byte[] sps = new byte[] { 0x67, 0x42, (byte) 0xC0, 0x1E };
		byte[] pps = new byte[] { 0x68, (byte) 0xCE };
		// The record is version 1, then profile 0x42, compatibility 0xC0 and level 0x1E copied
		// from SPS bytes 1 to 3. Next come 0xFF for four-byte NAL lengths and 0xE1 for one SPS.
		// After that each parameter set follows its 16-bit length, with a PPS count of 1 between
		// them.
		byte[] expected = new byte[] { 1, 0x42, (byte) 0xC0, 0x1E, (byte) 0xFF, (byte) 0xE1, 0, 4, 0x67, 0x42, (byte) 0xC0, 0x1E, 1, 0, 2, 0x68, (byte) 0xCE };
		assertArrayEquals(expected, RTPUtils.formatH264CodecConfig(sps, Arrays.asList(pps), null));
	}

	@Test
	public void sdpMediaSectionsBecomeTracksWithCodecAndRTCPPort()
	{
		RTPContext rtpContext = new RTPContext(null);
		// Tracks are looked up by their a=control value. With no a=rtcp line the RTCP port is the
		// media port plus one, so 5000 gives 5001; audio's a=rtcp:5007 replaces 5003. The channel
		// count 2 is rtpmap's third field.
		RTPStream stream = RTPUtils.decodeStreamInfo(null, rtpContext, "av", "v=0\r\nc=IN IP4 127.0.0.1\r\n"
			+ "m=video 5000 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:trackID=1\r\n"
			+ "m=audio 5002 RTP/AVP 97\r\na=rtpmap:97 MPEG4-GENERIC/44100/2\r\na=rtcp:5007 IN IP4 127.0.0.1\r\na=control:trackID=2\r\n");
		assertEquals(2, stream.getTrackNames().size());
		RTPTrack video = stream.getTrack("trackID=1");
		RTPTrack audio = stream.getTrack("trackID=2");
		assertTrue(video.isVideo() && audio.isAudio());
		assertEquals("H264", video.getSampleType());
		assertEquals(97, audio.getRTPMapType());
		assertEquals(2, audio.getChannelCount());
		assertEquals(5001, video.getRTCPInPortNum());
		assertEquals(5007, audio.getRTCPInPortNum());

		// a static payload type without an rtpmap line
		RTPTrack ts = RTPUtils.decodeStreamInfo(null, rtpContext, "ts", "v=0\r\nm=video 6000 RTP/AVP 33\r\n").getTrack("trackID=0");
		assertEquals(6001, ts.getRTCPInPortNum());
		assertEquals(33, ts.getRTPMapType());
		assertEquals("MP2T", ts.getSampleType());
		assertEquals(90000, ts.getTimescale());
		assertEquals(RTPDePacketizerMPEGTS.class.getSimpleName(), rtpContext.getDePacketizerName(ts));
	}

	@Test
	public void configuredDepacketizerGetsAnInstance(@TempDir Path dir) throws Exception
	{
		Path config = dir.resolve("RTP.xml");
		// loadConfigFile takes the file as a URI string. The test expects the named class to be
		// instantiated, and ts to come just before RTPDePacketizerRFC3984H264 and
		// RTPDePacketizerMPEG4AAC at the end of the name list.
		Files.writeString(config, "<Root><DePacketizer><Name>ts</Name><BaseClass>" + RTPDePacketizerMPEGTS.class.getName() + "</BaseClass></DePacketizer></Root>");
		RTPContext rtpContext = new RTPContext(null);
		RTPUtils.loadConfigFile(rtpContext, config.toUri().toString());
		assertTrue(rtpContext.getDePacketizerList().getDePacketizerItem("ts").getInstance() instanceof RTPDePacketizerMPEGTS);
		List<String> names = new ArrayList<String>(rtpContext.getDePacketizerList().getDePacketizerItemNames());
		assertEquals(List.of("ts", "RTPDePacketizerRFC3984H264", "RTPDePacketizerMPEG4AAC"), names.subList(names.size() - 3, names.size()));
	}
}
