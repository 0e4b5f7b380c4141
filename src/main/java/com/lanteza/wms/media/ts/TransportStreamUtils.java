/*
 * Builds single-packet MPEG-2 transport stream tables: a PAT that points program 1 at the PMT PID,
 * and a PMT that lists at most one video and one audio stream. fillPAT and fillPMT assemble the
 * section bytes from the table id through the last stream entry. fillSectionPacket then writes the
 * 4-byte TS header and the pointer field into the caller's block at pptr, copies the section,
 * appends its CRC-32 and pads the packet to 188 bytes. The caller supplies the continuity counter
 * and must leave 188 free bytes at pptr. The codec mappers return the stream types fillPMT
 * expects, or -1 to leave a stream out.
 */
package com.lanteza.wms.media.ts;

public class TransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	public static final int PMT_PID = 0x1000;
	public static final int PROGRAM_NUMBER = 1;

	public static final int STREAMTYPE_MPEG2_VIDEO = 0x02;
	public static final int STREAMTYPE_MPEG1_AUDIO = 0x03;
	public static final int STREAMTYPE_AAC = 0x0f;
	public static final int STREAMTYPE_MPEG4_VIDEO = 0x10;
	public static final int STREAMTYPE_H264 = 0x1b;
	public static final int STREAMTYPE_AC3 = 0x81;

	/*
	 * TS stream type of a video codec id (7 H.264, 10 MPEG-4 part 2, 11 MPEG-2); -1 when there is none
	 */
	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
		case 7:
			return STREAMTYPE_H264;
		case 10:
			return STREAMTYPE_MPEG4_VIDEO;
		case 11:
			return STREAMTYPE_MPEG2_VIDEO;
		default:
			return -1;
		}
	}

	/*
	 * TS stream type of an audio codec id (10 AAC, 2 MP3, 1 AC-3); -1 when there is none
	 */
	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		switch (audioCodec)
		{
		case 10:
			return STREAMTYPE_AAC;
		case 2:
			return STREAMTYPE_MPEG1_AUDIO;
		case 1:
			return STREAMTYPE_AC3;
		default:
			return -1;
		}
	}

	/**
	 * MPEG-2 CRC-32: MSB-first, polynomial 0x04c11db7, start value all ones and no final
	 * inversion; masking after each shift keeps the result within 32 bits of the long.
	 */
	public static long crc32(byte[] buf, int offset, int len)
	{
		long crc = 0xffffffffL;
		for (int i = 0; i < len; i++)
		{
			crc ^= (long)(buf[offset + i] & 0xff) << 24;
			for (int bit = 0; bit < 8; bit++)
			{
				if ((crc & 0x80000000L) != 0)
					crc = ((crc << 1) ^ 0x04c11db7L) & 0xffffffffL;
				else
					crc = (crc << 1) & 0xffffffffL;
			}
		}
		return crc;
	}

	/**
	 * Always returns 188, so a caller can add the result to its write position; 5 header bytes
	 * plus the section plus 4 CRC bytes must fit in 188.
	 */
	private static int fillSectionPacket(byte[] block, int pptr, int pid, long cc, byte[] section, int sectionLen)
	{
		int pos = pptr;
		block[pos++] = 0x47;
		// 0x40 sets payload unit start because each table begins in this packet; the top 5 bits of
		// the PID go in the same byte.
		block[pos++] = (byte)(0x40 | ((pid >> 8) & 0x1f));
		block[pos++] = (byte)(pid & 0xff);
		// 0x10 means payload only, with no adaptation field; only the low 4 bits of cc are kept,
		// so 16 wraps to 0.
		block[pos++] = (byte)(0x10 | (cc & 0x0f));
		block[pos++] = 0;	// pointer field
		System.arraycopy(section, 0, block, pos, sectionLen);
		// The CRC covers the section from its table id, not the pointer field, and is written
		// big-endian right after it.
		long crc = crc32(section, 0, sectionLen);
		pos += sectionLen;
		block[pos++] = (byte)(crc >> 24);
		block[pos++] = (byte)(crc >> 16);
		block[pos++] = (byte)(crc >> 8);
		block[pos++] = (byte)crc;
		// Example: a PAT uses 5 + 12 + 4 = 21 bytes, so 167 bytes of 0xff follow it.
		while (pos < pptr + TS_PACKETLEN)
			block[pos++] = (byte)0xff;
		return TS_PACKETLEN;
	}

	public static int fillPAT(byte[] block, int pptr, long cc)
	{
		byte[] section = new byte[12];
		// Section length counts the bytes after the length field: 9 bytes (index 3 to 11) plus the
		// 4 CRC bytes gives 13.
		int sectionLength = 13;
		section[0] = 0x00;
		section[1] = (byte)(0xb0 | (sectionLength >> 8));
		section[2] = (byte)sectionLength;
		section[3] = 0x00;
		section[4] = 0x01;	// transport stream id
		section[5] = (byte)0xc1;
		section[6] = 0;
		section[7] = 0;
		section[8] = (byte)(PROGRAM_NUMBER >> 8);
		section[9] = (byte)PROGRAM_NUMBER;
		section[10] = (byte)(0xe0 | (PMT_PID >> 8));
		section[11] = (byte)PMT_PID;
		return fillSectionPacket(block, pptr, 0, cc, section, section.length);
	}

	public static int fillPMT(byte[] block, int pptr, long cc, boolean disablePCRPID, int videoPID, int audioPID, int streamTypeVideo, int streamTypeAudio)
	{
		byte[] section = new byte[32];
		// 0x1fff, the null PID, means no PCR; otherwise the PCR rides on the video PID when video
		// is present and on the audio PID when it is not.
		int pcrPID = disablePCRPID ? 0x1fff : (streamTypeVideo >= 0 ? videoPID : audioPID);
		int pos = 3;
		section[pos++] = (byte)(PROGRAM_NUMBER >> 8);
		section[pos++] = (byte)PROGRAM_NUMBER;
		section[pos++] = (byte)0xc1;
		section[pos++] = 0;
		section[pos++] = 0;
		section[pos++] = (byte)(0xe0 | ((pcrPID >> 8) & 0x1f));
		section[pos++] = (byte)pcrPID;
		section[pos++] = (byte)0xf0;
		section[pos++] = 0;
		// Each stream entry takes 5 bytes, so with both streams pos goes from 12 to 22, inside the
		// 32-byte buffer.
		if (streamTypeVideo >= 0)
			pos = fillStreamEntry(section, pos, streamTypeVideo, videoPID);
		if (streamTypeAudio >= 0)
			pos = fillStreamEntry(section, pos, streamTypeAudio, audioPID);
		// Example: with video and audio, pos is 22, so the length is 22 - 3 + 4 = 23. Bytes 0 to 2
		// are written last because the length is known only here.
		int sectionLength = pos - 3 + 4;
		section[0] = 0x02;
		section[1] = (byte)(0xb0 | (sectionLength >> 8));
		section[2] = (byte)sectionLength;
		return fillSectionPacket(block, pptr, PMT_PID, cc, section, pos);
	}

	private static int fillStreamEntry(byte[] section, int pos, int streamType, int pid)
	{
		section[pos++] = (byte)streamType;
		section[pos++] = (byte)(0xe0 | ((pid >> 8) & 0x1f));
		section[pos++] = (byte)pid;
		section[pos++] = (byte)0xf0;
		section[pos++] = 0;
		return pos;
	}
}
