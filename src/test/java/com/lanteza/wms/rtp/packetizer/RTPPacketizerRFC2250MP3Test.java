/*
 * Packetizes one 3001-byte MP3 audio packet for an interleaved track and reads the fragment
 * offsets back from the output. Each interleaved frame is a dollar sign, a channel byte and a
 * two-byte length. The loop steps by that length and, for RTP channel 2, reads the four-byte word
 * right after the 12-byte RTP header, where the MPEG audio header keeps the fragment offset.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.file.MediaStreamFilePlayTest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class RTPPacketizerRFC2250MP3Test
{
	@Test
	public void fragmentOffsetsGoInTheMPEGAudioHeader()
	{
		RTPStream rtpStream = new RTPStream(new RTPContext(null), "mp3");
		rtpStream.setSession(new RTPSession("1"));
		RTPTrack track = new RTPTrack("trackID=2");
		track.setStream(rtpStream);
		track.setTrackType(8);
		track.setTimescale(44100);
		track.setInterleaved(true);
		track.setRTPOutPortNum(2);
		track.setRTCPOutPortNum(3);
		RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
		packetizer.init((IApplicationInstance)MediaStreamFilePlayTest.proxy(IApplicationInstance.class, Map.of("getRTPProperties", new WMSProperties())), rtpStream.getSession());

		byte[] data = new byte[3001];
		data[0] = 0x2F;
		AMFPacket audio = new AMFPacket(8, 1, data.length);
		audio.addData(data, 0, data.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, null, track, audio, 1000);

		List<Integer> offsets = new ArrayList<Integer>();
		byte[] stream = out.toByteArray();
		for (int pos = 0; pos < stream.length; pos += 4 + BufferUtils.byteArrayToInt(stream, pos + 2, 2))
			if (stream[pos + 1] == 2)
				offsets.add(BufferUtils.byteArrayToInt(stream, pos + 4 + 12, 4));
		// Each fragment starts 1356 bytes after the one before it, so 3001 bytes need three
		// packets, and the last one carries 289 bytes.
		assertEquals(List.of(0, 1356, 2712), offsets);
	}
}
