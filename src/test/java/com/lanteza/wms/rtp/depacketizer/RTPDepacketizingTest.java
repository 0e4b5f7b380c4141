/*
 * Tests RTP receive-side parts against hand-built packets. These are sequence extension across the
 * 16-bit rollover, the loss and sequence fields of a receiver report, the conversion of H.264
 * start codes into 4-byte lengths and codec config extraction, and the FLV-style video header that
 * RTPPacket.write puts before MPEG-2 video data. rtpHeader builds a bare 12-byte RTP header, and
 * only its sequence, timestamp and SSRC vary.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

public class RTPDepacketizingTest
{
	static byte[] rtpHeader(int seq, long timestamp, long ssrc)
	{
		byte[] packet = new byte[12];
		// 0x80 is RTP version 2 with no padding, extension or CSRCs, and 96 is a dynamic payload
		// type with the marker bit clear.
		packet[0] = (byte)0x80;
		packet[1] = 96;
		// The sequence number takes 2 bytes at offset 2, the timestamp 4 bytes at offset 4, and
		// the SSRC 4 bytes at offset 8, big-endian as in the RTP header.
		BufferUtils.longToByteArray(seq, packet, 2, 2);
		BufferUtils.longToByteArray(timestamp, packet, 4, 4);
		BufferUtils.longToByteArray(ssrc, packet, 8, 4);
		return packet;
	}

	@Test
	public void sequenceNumbersAreExtendedAcrossRollover()
	{
		RTPSequence sequence = new RTPSequence();
		// 65534 and 65535 then 0 roll over into 65536. The late 65535 after 1 counts as old and
		// must not roll back, so 2 ends at 65536 + 2.
		for (int seq : new int[]{65534, 65535, 0, 1, 65535, 2})
			sequence.handleRTPPacket(null, rtpHeader(seq, 0, 1), 0, 12);
		assertEquals(65536 + 2, sequence.longValue());
	}

	@Test
	public void receiverReportCountsLostPackets()
	{
		RTPReceiverReportHandler handler = new RTPReceiverReportHandler();
		byte[] report = new byte[32];
		// Before any packet has been seen, no report block is filled in.
		assertFalse(handler.fillInRTCP(report, 8, -1));
		for (int seq = 100; seq < 110; seq++)
			if (seq != 105)
				handler.handleRTPPacket(null, null, rtpHeader(seq, seq * 3000L, 0x1234), 0, 12);
		assertTrue(handler.fillInRTCP(report, 8, 0x11223344L));
		assertEquals(0x1234, BufferUtils.byteArrayToLong(report, 8, 4));
		// The report block starts at offset 8: SSRC, then the fraction lost as a byte in 1/256
		// units (1 of 10 gives 256/10 = 25), then a 3-byte cumulative loss of 1, then the extended
		// highest sequence 109.
		assertEquals(256 / 10, report[12] & 0xFF);
		assertEquals(1, BufferUtils.byteArrayToLong(report, 13, 3));
		assertEquals(109, BufferUtils.byteArrayToLong(report, 16, 4));
		// The third argument of fillInRTCP lands at offset 24, 16 bytes into the block.
		assertEquals(0x11223344L, BufferUtils.byteArrayToLong(report, 24, 4));

		// The late packet 105 brings the cumulative loss back to 0, while the highest sequence
		// stays 109 because 105 is older.
		handler.handleRTPPacket(null, null, rtpHeader(105, 105 * 3000L, 0x1234), 0, 12);
		assertTrue(handler.fillInRTCP(report, 8, 0x11223344L));
		assertEquals(0, BufferUtils.byteArrayToLong(report, 13, 3));
		assertEquals(109, BufferUtils.byteArrayToLong(report, 16, 4));
	}

	@Test
	public void startCodesBecomeNALUnitLengthsOnlyOnce()
	{
		RTPPacket packet = new RTPPacket();
		// A 4-byte start code before SPS 67 42, a 3-byte one before PPS 68 CE, and a 3-byte one
		// before slice 65 1 2 3. The first fragment ends right after the second start code.
		byte[] annexB = {0, 0, 0, 1, 0x67, 0x42, 0, 0, 1, 0x68, (byte)0xCE, 0, 0, 1, 0x65, 1, 2, 3};
		packet.addFragment(new PacketFragment(annexB, 0, 9));
		packet.addFragment(new PacketFragment(annexB, 9, annexB.length - 9));
		packet.h264StartCodesToLengths();
		assertArrayEquals(new byte[]{0, 0, 0, 2, 0x67, 0x42, 0, 0, 0, 2, 0x68, (byte)0xCE, 0, 0, 0, 4, 0x65, 1, 2, 3}, packet.toArray());
		// The two 3-byte start codes each grow to a 4-byte length, so the 18 input bytes become
		// 4+2+4+2+4+4 = 20.
		assertEquals(20, packet.getSize());

		// The SPS and PPS are taken from the converted packet without their length prefixes.
		RTPPacketCodecConfigInfo configInfo = packet.getH264CodecConfigInfo(null);
		assertArrayEquals(new byte[]{0x67, 0x42}, configInfo.sps);
		assertArrayEquals(new byte[]{0x68, (byte)0xCE}, configInfo.ppss.get(0));

		// A single NAL unit with length prefix 0,0,1,44 = 300 = 304 - 4. Its first three bytes
		// read like a 3-byte start code, yet the packet must come out unchanged because it is
		// already length-prefixed.
		byte[] lengthPrefixed = new byte[304];
		lengthPrefixed[2] = 1;
		lengthPrefixed[3] = 44;
		packet.clearFragments();
		packet.addFragment(new PacketFragment(lengthPrefixed, 0, lengthPrefixed.length));
		packet.h264StartCodesToLengths();
		assertArrayEquals(lengthPrefixed, packet.toArray());
	}

	@Test
	public void mpeg2VideoKeyFrameIsWrittenWithPacketTypeAndTimeOffset()
	{
		ByteArrayOutputStream video = new ByteArrayOutputStream();
		// The proxy copies whatever addVideoData receives into video and returns null for every
		// other call.
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMediaStream.class}, (proxy, method, args) -> {
			if (method.getName().equals("addVideoData"))
				video.write((byte[])args[0], (int)args[1], (int)args[2]);
			return null;
		});
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(new RTPStream(new RTPContext(null), "mpeg2")
		{
			@Override
			public IMediaStream getStream()
			{
				return stream;
			}
		});
		RTPPacket packet = new RTPPacket();
		packet.setType(9);
		packet.setCodec(11);
		packet.setFrameType(1);
		packet.setTimeoffset(40);
		packet.addFragment(new PacketFragment(new byte[]{0, 0, 1, (byte)0xB3}, 0, 4));
		packet.write(track, 1000);
		// 0x1B is frame type 1 in the high nibble and codec 11 in the low nibble. Then come packet
		// type 1, the 3-byte time offset 0,0,40, and the 4 payload bytes unchanged.
		assertArrayEquals(new byte[]{0x1B, 1, 0, 0, 40, 0, 0, 1, (byte)0xB3}, video.toByteArray());
	}
}
