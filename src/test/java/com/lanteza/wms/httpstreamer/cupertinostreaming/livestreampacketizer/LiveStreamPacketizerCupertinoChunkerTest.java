/*
 * Feeds two video and two audio packets through LiveStreamPacketizerCupertinoChunker into one
 * chunk, joins the chunk's blocks and checks the bytes as an MPEG transport stream. The checks
 * cover packet size and sync bytes, the table PIDs, the PAT's CRC, the order of the video units,
 * and one framed audio sample. A second test checks the timestamp tag built for packed audio.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LiveStreamPacketizerCupertinoChunkerTest
{
	/**
	 * Wraps the given bytes in an AMFPacket of the given type at an absolute timecode in ms,
	 * paired with the same instant on the 90 kHz clock (ms × 90).
	 */
	private static CupertinoPacketHolder holder(int type, long timecode, int... bytes)
	{
		AMFPacket packet = new AMFPacket(type, 0, bytes.length);
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte)bytes[i];
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return new CupertinoPacketHolder(packet, timecode * 90);
	}

	/**
	 * Returns the first offset where the pattern matches, comparing bytes as unsigned values, or
	 * -1 if there is none.
	 */
	private static int indexOf(byte[] data, int... pattern)
	{
		for (int i = 0; i + pattern.length <= data.length; i++)
		{
			int j = 0;
			while (j < pattern.length && (data[i + j] & 0xff) == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}

	@Test
	void vodChunkIsTransportStreamWithTablesKeyFrameAndAdtsAudio()
	{
		List<CupertinoPacketHolder> holders = new ArrayList<CupertinoPacketHolder>();
		holders.add(holder(9, 0, 0x17, 0, 0, 0, 0, 1, 0x42, 0xc0, 0x1e, 0xff, 0xe1, 0, 4, 0x67, 0x42, 0xc0, 0x1e, 1, 0, 2, 0x68, 0xce));
		holders.add(holder(9, 0, 0x17, 1, 0, 0, 0, 0, 0, 0, 5, 0x65, 0x88, 0x84, 0x00, 0x10));
		holders.add(holder(8, 0, 0xaf, 0, 0x12, 0x10));
		holders.add(holder(8, 23, 0xaf, 1, 1, 2, 3, 4));

		// The index proxy answers every call with null.
		IHTTPStreamerCupertinoIndex index = (IHTTPStreamerCupertinoIndex)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IHTTPStreamerCupertinoIndex.class}, (proxy, method, args) -> null);
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(0);
		chunk.setStartTimecode(0);
		LiveStreamPacketizerCupertinoChunker chunker = new LiveStreamPacketizerCupertinoChunker();
		chunker.setAudioGroupCount(1);
		chunker.setAddTSOffset(false);
		chunker.fillChunk(null, index, null, false, chunk, holders, 7, 10, null, null, null, false);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (IPacketFragment block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] ts = out.toByteArray();

		// A transport stream is whole 188-byte packets, each starting with the sync byte 0x47.
		assertEquals(0, ts.length % 188);
		for (int i = 0; i < ts.length; i += 188)
			assertEquals(0x47, ts[i] & 0xff);
		// The 13-bit PID is the low 5 bits of byte 1 plus byte 2. The first packet must carry PID
		// 0 and the second packet, at offset 188, the PMT PID.
		assertEquals(0, ((ts[1] & 0x1f) << 8) | (ts[2] & 0xff));
		assertEquals(CupertinoTSPacketizer.PID_PMT, ((ts[189] & 0x1f) << 8) | (ts[190] & 0xff));
		// a section followed by its CRC checks to zero
		int section = 4 + ((ts[3] & 0x20) != 0 ? 1 + (ts[4] & 0xff) : 0) + 1;
		// The section starts after the 4-byte header, then after an adaptation field of 1 + its
		// length byte when flag 0x20 is set, then after a 1-byte pointer field; with no adaptation
		// field it starts at byte 5. The 12-bit length after the table id covers everything
		// through the CRC, so the check runs over 3 + patLen bytes.
		int patLen = ((ts[section + 1] & 0x0f) << 8) | (ts[section + 2] & 0xff);
		assertEquals(0, CupertinoTSPacketizer.crc32(ts, section, 3 + patLen));
		// These patterns are searched across the whole stream, so their position inside the PMT is
		// not checked.
		assertTrue(indexOf(ts, 0x1b, 0xe1, 0x01) > 0);
		assertTrue(indexOf(ts, 0x0f, 0xe1, 0x02) > 0);
		// Units taken from the video packets are written behind 4-byte start codes, and the unit
		// from the second video packet must follow those from the first.
		assertTrue(indexOf(ts, 0, 0, 0, 1, 0x67, 0x42) > 0);
		assertTrue(indexOf(ts, 0, 0, 0, 1, 0x65, 0x88) > indexOf(ts, 0, 0, 0, 1, 0x68, 0xce));
		// An ADTS header without CRC is 7 bytes long, so adts + 7 is the first payload byte of the
		// second audio packet, whose data begins with 1.
		int adts = indexOf(ts, 0xff, 0xf1, 0x50, 0x80);
		assertTrue(adts > 0);
		assertEquals(1, ts[adts + 7]);
		// Only one of the two video packets and one of the two audio packets is counted, and the
		// counted video packet is a key frame.
		assertEquals(1, chunk.getVideoCount());
		assertEquals(1, chunk.getVideoKeyCount());
		assertEquals(1, chunk.getAudioCount());
	}

	@Test
	void packedAudioHeaderCarriesTimestamp()
	{
		// The tag starts with 'I'. Bytes 6–9 hold the tag size after the 10-byte header at 7 bits
		// per byte. The timestamp 0x1ABCDEF01 ends the tag as 01 AB CD EF 01, so its top bit sits
		// five bytes from the end and its low byte 0x01 is last.
		byte[] tag = CupertinoTSPacketizer.getAudioID3TagHeader(0x1ABCDEF01L, 10, null, false);
		assertEquals('I', tag[0]);
		assertEquals(tag.length - 10, (tag[6] << 21) | (tag[7] << 14) | (tag[8] << 7) | tag[9]);
		assertEquals(0x01, tag[tag.length - 5] & 0xff);
		assertEquals(0x01, tag[tag.length - 1] & 0xff);
		assertEquals(0xef, tag[tag.length - 2] & 0xff);
	}
}
