/*
 * Checks the PAT and PMT sections TransportStreamUtils writes into two 188-byte packets. It reads
 * their fields at standard MPEG-TS offsets and verifies each section's CRC.
 */
package com.lanteza.wms.media.ts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class TransportStreamUtilsTest
{
	@Test
	public void patAndPmtAreValidSections()
	{
		byte[] block = new byte[2 * 188];
		TransportStreamUtils.fillPAT(block, 0, 3);
		int videoType = TransportStreamUtils.videoCodecToStreamType(7);
		int audioType = TransportStreamUtils.audioCodecToStreamType(10, 2);
		TransportStreamUtils.fillPMT(block, 188, 3, false, 256, 257, videoType, audioType);

		assertEquals(0x47, block[0] & 0xff);
		// 0x13 means payload only, with continuity counter 3, the counter passed to fillPAT.
		assertEquals(0x13, block[3] & 0xff);
		// After the 4-byte header and the pointer field, the table id sits at 5 and the 12-bit
		// section length at 6 and 7.
		int patLength = ((block[6] & 0x0f) << 8) | (block[7] & 0xff);
		// the CRC over a section and its own CRC is zero
		assertEquals(0, TransportStreamUtils.crc32(block, 5, 3 + patLength));
		// Program number at 13 and 14, then the PMT PID at 15 and 16.
		assertEquals(TransportStreamUtils.PMT_PID, ((block[15] & 0x1f) << 8) | (block[16] & 0xff));

		int pmt = 188 + 5;
		assertEquals(TransportStreamUtils.PMT_PID, ((block[189] & 0x1f) << 8) | (block[190] & 0xff));
		// In the PMT the PCR PID is at +8, program-info length at +10, and the first stream entry
		// at +12 with type, PID and ES-info length. The second stream's type therefore sits at +17
		// and its PID at +18.
		int pmtLength = ((block[pmt + 1] & 0x0f) << 8) | (block[pmt + 2] & 0xff);
		assertEquals(0, TransportStreamUtils.crc32(block, pmt, 3 + pmtLength));
		assertEquals(256, ((block[pmt + 8] & 0x1f) << 8) | (block[pmt + 9] & 0xff));
		// 0x1b is the H.264 stream type that videoCodecToStreamType returned for 7, and 0x0f below
		// is what audioCodecToStreamType gave for 10.
		assertEquals(0x1b, block[pmt + 12] & 0xff);
		assertEquals(0x0f, block[pmt + 17] & 0xff);
		assertEquals(257, ((block[pmt + 18] & 0x1f) << 8) | (block[pmt + 19] & 0xff));
		// The rest of the packet is filled with 0xff.
		assertEquals(0xff, block[2 * 188 - 1] & 0xff);
	}
}
