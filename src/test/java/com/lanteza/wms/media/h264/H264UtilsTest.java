/*
 * Checks H264Utils on hand-built bitstreams. A bit writer builds an SPS, which is wrapped in an
 * avcC record and decoded back into size, aspect and frame rate. Slice headers select the frame
 * type. SEI messages are extracted, extended and injected back into an FLV-style video packet with
 * 4-byte NAL lengths.
 */
package com.lanteza.wms.media.h264;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

public class H264UtilsTest
{
	/**
	 * Writes bits most significant first and emits each byte once 8 bits are collected; bits of an
	 * unfinished byte stay in current.
	 */
	static class Bits
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int current = 0;
		int count = 0;

		void bit(int b)
		{
			current = (current << 1) | (b & 1);
			if (++count == 8)
			{
				out.write(current);
				current = 0;
				count = 0;
			}
		}

		void bits(long value, int len)
		{
			for (int i = len - 1; i >= 0; i--)
				bit((int)(value >> i) & 1);
		}

		void ue(int value)
		{
			// Unsigned Exp-Golomb: value + 1 takes len bits and is preceded by len - 1 zeros. For
			// ue(4), 5 is 101, so the bits are 00101.
			int len = 32 - Integer.numberOfLeadingZeros(value + 1);
			bits(0, len - 1);
			bits(value + 1, len);
		}

		byte[] rbsp()
		{
			// The stop bit 1 followed by zero padding ends the RBSP on a byte boundary.
			bit(1);
			while (count != 0)
				bit(0);
			return out.toByteArray();
		}
	}

	// baseline 640x368 cropped to 360, 4:3 pixels, 30000/1001 fps
	private static byte[] buildSPS()
	{
		Bits b = new Bits();
		b.bits(0x67, 8);
		b.bits(66, 8);
		b.bits(0xc0, 8);
		b.bits(30, 8);
		b.ue(0);	// sps id
		b.ue(0);	// log2_max_frame_num_minus4
		b.ue(2);	// pic_order_cnt_type
		b.ue(1);	// max_num_ref_frames
		b.bit(0);
		// Width is 40 × 16 = 640, and height is 23 × 16 = 368 before cropping.
		b.ue(39);	// 40 macroblocks wide
		b.ue(22);	// 23 macroblocks high
		b.bit(1);	// frame_mbs_only
		b.bit(1);
		b.bit(1);	// cropping
		b.ue(0);
		b.ue(0);
		b.ue(0);
		// The crop unit is 2 lines for frame-only 4:2:0, so 4 × 2 = 8 lines come off: 368 - 8 =
		// 360.
		b.ue(4);	// 8 lines off the bottom
		b.bit(1);	// vui
		b.bit(1);
		b.bits(255, 8);
		b.bits(4, 16);
		b.bits(3, 16);
		b.bit(0);
		b.bit(0);
		b.bit(0);
		b.bit(1);	// timing
		b.bits(1001, 32);
		b.bits(60000, 32);
		b.bit(1);
		b.bit(0);
		b.bit(0);
		b.bit(0);
		b.bit(0);
		byte[] rbsp = b.rbsp();
		// Emulation-prevention bytes are added so the RBSP becomes a valid NAL payload.
		return H264Utils.nalEscape(rbsp, 0, rbsp.length);
	}

	private static byte[] buildAVCC(byte[] sps, byte[] pps)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// avcC layout: version 1, then profile, compatibility and level copied from SPS bytes 1 to
		// 3. 0xff sets 4-byte NAL lengths, and 0xe1 announces one SPS.
		out.write(1);
		out.write(sps[1]);
		out.write(sps[2]);
		out.write(sps[3]);
		out.write(0xff);
		out.write(0xe1);
		out.write(sps.length >> 8);
		out.write(sps.length);
		out.write(sps, 0, sps.length);
		out.write(1);
		out.write(pps.length >> 8);
		out.write(pps.length);
		out.write(pps, 0, pps.length);
		return out.toByteArray();
	}

	private static void nal(ByteArrayOutputStream out, byte[] nal)
	{
		// Writes a 4-byte big-endian length whose two upper bytes are zero, so it only serves NALs
		// under 65536 bytes.
		out.write(0);
		out.write(0);
		out.write(nal.length >> 8);
		out.write(nal.length);
		out.write(nal, 0, nal.length);
	}

	@Test
	public void decodesSizeAspectAndFrameRateFromSPS()
	{
		byte[] sps = buildSPS();
		byte[] pps = {0x68, (byte)0xce, 0x3c, (byte)0x80};
		H264CodecConfigInfo info = H264Utils.decodeAVCC(buildAVCC(sps, pps), 0);
		assertNotNull(info);
		assertEquals(66, info.profileIDC);
		assertEquals(30, info.levelIDC);
		assertEquals(4, info.nalUnitLen);
		assertEquals(640, info.width);
		assertEquals(360, info.height);
		// The 4:3 sample aspect widens 640 to 640 × 4 / 3 = 853.33, which is kept as 853.
		assertEquals(853, info.getDisplayWidth());
		assertEquals(360, info.getDisplayHeight());
		// 60000 / (2 × 1001) ≈ 29.97 frames per second.
		assertEquals(29.97, info.frameRate, 0.01);

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(buildAVCC(sps, pps), 0, buildAVCC(sps, pps).length);
		assertArrayEquals(sps, parts.sps);
		assertArrayEquals(pps, parts.ppss.get(0));
		// The string is the SPS's profile, compatibility and level bytes in hex.
		assertEquals("42c01e", parts.getProfileLevelIdStr());
	}

	@Test
	public void frameTypeComesFromTheSliceType()
	{
		ByteArrayOutputStream idr = new ByteArrayOutputStream();
		nal(idr, new byte[]{0x65, (byte)0x88, 0x40});
		ByteArrayOutputStream bFrame = new ByteArrayOutputStream();
		// The leading SEI NAL is passed over, and the type comes from the slice that follows.
		nal(bFrame, new byte[]{0x06, 0x05, 0x00, (byte)0x80});
		nal(bFrame, new byte[]{0x01, (byte)0xa0, 0x00});	// first_mb 0, slice_type 1 (B)
		ByteArrayOutputStream pFrame = new ByteArrayOutputStream();
		nal(pFrame, new byte[]{0x41, (byte)0xc0, 0x00});	// slice_type 0 (P)

		// The IDR slice gives 1, a B slice 3 and a P slice 2.
		assertEquals(1, H264Utils.extractFrameType(idr.toByteArray(), 0, idr.size(), 4));
		assertEquals(3, H264Utils.extractFrameType(bFrame.toByteArray(), 0, bFrame.size(), 4));
		assertEquals(2, H264Utils.extractFrameType(pFrame.toByteArray(), 0, pFrame.size(), 4));
	}

	@Test
	public void seiMessagesSurviveExtractAndInject()
	{
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// The 5-byte header comes first: 0x17 and 1 mark an AVC key-frame NALU packet, followed by
		// a 3-byte zero composition time.
		frame.write(0x17);
		frame.write(1);
		frame.write(0);
		frame.write(0);
		frame.write(0);
		// SEI with payload type 4, size 3, payload "abc" and the 0x80 trailing bits.
		nal(frame, new byte[]{0x06, 0x04, 0x03, 'a', 'b', 'c', (byte)0x80});
		byte[] idr = {0x65, (byte)0x88, 0x00, 0x00, 0x01};
		nal(frame, idr);
		AMFPacket packet = new AMFPacket();
		packet.setDataBuffer(frame.toByteArray());

		H264SEIMessages messages = H264SEIMessages.extractSEIMessages(packet, 4);
		assertEquals(1, messages.getMessageCount());
		assertEquals(4, messages.getMessage(0).getPayloadType());
		assertArrayEquals(new byte[]{'a', 'b', 'c'}, messages.getMessage(0).getPayload());

		byte[] large = new byte[300];
		// The 0 0 1 inside the payload forces escaping on inject, and 300 bytes is more than 255,
		// so the size needs an extension byte. The exact round trip shows that both are undone on
		// extract.
		large[10] = 0;
		large[11] = 0;
		large[12] = 1;
		messages.addMessage(new H264SEIMessage(5, large, 0, large.length));
		messages.setModified(true);
		messages.injectSEIMessages(packet, 4);

		H264SEIMessages again = H264SEIMessages.extractSEIMessages(packet, 4);
		assertEquals(2, again.getMessageCount());
		assertEquals(5, again.getMessage(1).getPayloadType());
		assertArrayEquals(large, again.getMessage(1).getPayload());

		byte[] data = packet.getData();
		// Units are returned as offset and length pairs after the 5-byte header. Two units mean
		// the messages went into a single SEI NAL, and the last unit must still be the untouched
		// IDR.
		List<int[]> units = H264Utils.getNALUnits(data, 5, packet.getSize() - 5, 4);
		assertEquals(2, units.size());
		int[] last = units.get(1);
		byte[] lastNal = new byte[last[1]];
		System.arraycopy(data, last[0], lastNal, 0, last[1]);
		assertArrayEquals(idr, lastNal);
	}
}
