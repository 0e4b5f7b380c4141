/*
 * Packetizes two FLV H.264 access units to interleaved RTP with RTPPacketizerRFC3984H264, then
 * feeds the RTP packets back through RTPDePacketizerRFC3984H264 and compares the rebuilt frame
 * with the original NAL units. The track is set to interleaved output on channel 0 for RTP and 1
 * for RTCP, so the byte stream can be split at each '$' frame and RTCP frames skipped. The
 * depacketizer subclass collects frames in a list instead of sending them on. Exactly one frame,
 * the key frame, is expected, and after start-code conversion it must match the length-prefixed
 * SPS and IDR.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class RTPH264RoundTripTest
{
	/**
	 * Fills a NAL unit after its header byte with a position-based pattern so that a misplaced or
	 * dropped byte changes the content.
	 */
	static byte[] nal(int header, int size)
	{
		byte[] nal = new byte[size];
		nal[0] = (byte)header;
		for (int i = 1; i < size; i++)
			nal[i] = (byte)(i * 7 + header);
		return nal;
	}

	// an FLV video body: frame type and codec, AVC NALU packet type, composition time, length-prefixed NAL units
	static AMFPacket accessUnit(boolean key, byte[]... nals)
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// 0x17 is an AVC key frame and 0x27 an AVC inter frame. The following 1 marks NAL units,
		// and three zero bytes give a composition time of 0.
		body.write(key ? 0x17 : 0x27);
		body.writeBytes(new byte[]{1, 0, 0, 0});
		for (byte[] nal : nals)
		{
			body.writeBytes(BufferUtils.intToByteArray(nal.length));
			body.writeBytes(nal);
		}
		byte[] data = body.toByteArray();
		AMFPacket packet = new AMFPacket(9, 1, data.length);
		packet.addData(data, 0, data.length);
		return packet;
	}

	@Test
	public void h264AccessUnitIsPacketizedToRTPAndDepacketizedBack() throws Exception
	{
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IApplicationInstance.class},
			(proxy, method, args) -> method.getName().equals("getRTPProperties") ? new WMSProperties() : null);
		RTPContext rtpContext = new RTPContext(null);
		RTPStream rtpStream = new RTPStream(rtpContext, "h264");
		rtpStream.setSession(new RTPSession("1"));
		rtpStream.setAVSyncMethod(3);
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(rtpStream);
		track.setTrackType(9);
		track.setTimescale(90000);
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);

		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.init(appInstance, rtpStream.getSession());
		byte[] sps = nal(0x67, 12);
		// 4000 bytes is far larger than one RTP packet, so the IDR is split into fragments, which
		// is why more than three RTP packets are expected.
		byte[] idr = nal(0x65, 4000);
		byte[] slice = nal(0x41, 300);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, null, track, accessUnit(true, sps, idr), 1000);
		packetizer.handleAMFPacket(out, null, track, accessUnit(false, slice), 1040);
		// flushPackets writes whatever the packetizer still holds after the last access unit.
		packetizer.flushPackets(out, null, track);

		List<RTPPacket> frames = new ArrayList<RTPPacket>();
		RTPDePacketizerRFC3984H264 depacketizer = new RTPDePacketizerRFC3984H264()
		{
			@Override
			protected void sendPacket(RTPTrack rtpTrack, RTPPacket rtpPacket, boolean flush)
			{
				frames.add(rtpPacket);
			}
		};
		depacketizer.init(rtpContext, new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName()));

		byte[] stream = out.toByteArray();
		int rtpPackets = 0;
		// Each interleaved frame is '$', a channel byte, a 2-byte length, then the packet, so the
		// position advances by 4 + len.
		for (int pos = 0; pos < stream.length; )
		{
			assertEquals('$', stream[pos]);
			int len = BufferUtils.byteArrayToInt(stream, pos + 2, 2);
			// Odd channels carry RTCP (channel 1 here) and are skipped; only RTP goes to the
			// depacketizer.
			if ((stream[pos + 1] & 1) == 0)
			{
				depacketizer.handleRTPPacket(null, track, stream, pos + 4, len);
				rtpPackets++;
			}
			pos += 4 + len;
		}
		assertTrue(rtpPackets > 3);

		assertEquals(1, frames.size());
		RTPPacket frame = frames.get(0);
		assertEquals(1, frame.getFrameType());
		// The depacketized frame holds start codes, so it is converted to 4-byte lengths before
		// the comparison with the packetizer's input format.
		frame.h264StartCodesToLengths();
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		for (byte[] nal : new byte[][]{sps, idr})
		{
			expected.writeBytes(BufferUtils.intToByteArray(nal.length));
			expected.writeBytes(nal);
		}
		assertArrayEquals(expected.toByteArray(), frame.toArray());
	}
}
