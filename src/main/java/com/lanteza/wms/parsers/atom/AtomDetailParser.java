/*
 * Decodes the payloads of individual MP4 atoms into typed result objects, one static method per
 * atom kind. Each method takes the atom's payload from getData(), reads fields with BufferUtils
 * from fixed offsets or from offsets that depend on flag bits, moves a running position forward,
 * and wraps the fields in a holder. For UUID atoms, reading starts after the GUID prefix, and the
 * prefix length comes from the writer class that produces that atom. The methods share no state
 * and need no call order. Lengths are not checked first, so the caller must pass a payload that
 * holds every field the atom's flags announce.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AtomDetailParser
{
	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		// Skips the 4-byte version and flags word and reads the 4-byte value at offset 4.
		return new MfhdData(BufferUtils.byteArrayToInt(atom.getData(), 4, 4));
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Byte 0 is the version. Bytes 1 to 3 are skipped, and everything from offset 4 to the end
		// is kept as the per-sample bytes.
		return new SdtpData(data[0] & 0xff, Arrays.copyOfRange(data, 4, data.length));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[0] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int trackId = BufferUtils.byteArrayToInt(data, 4, 4);
		int pos = 8;
		long baseDataOffset = -1;
		int sampleDescriptionIndex = -1;
		int defaultSampleDuration = -1;
		int defaultSampleSize = -1;
		int defaultSampleFlags = -1;
		// Optional fields follow the 8-byte header in a fixed order and are present only when
		// their flag bit is set, so pos advances only for fields actually read, and absent fields
		// stay -1. Example: flags 0x18 read the default duration at 8 and the default size at 12,
		// while flags 0x01 alone put the 8-byte base data offset at 8 to 15.
		if ((flags & 0x01) != 0)
		{
			baseDataOffset = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		if ((flags & 0x02) != 0)
		{
			sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x08) != 0)
		{
			defaultSampleDuration = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x10) != 0)
		{
			defaultSampleSize = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		// This is the last optional field, so pos is not advanced after it.
		if ((flags & 0x20) != 0)
			defaultSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
		return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[0] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int count = BufferUtils.byteArrayToInt(data, 4, 4);
		int pos = 8;
		// Both stay -1 when their flag bits (0x01, 0x04) are clear.
		int dataOffset = -1;
		int firstSampleFlags = -1;
		if ((flags & 0x01) != 0)
		{
			dataOffset = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x04) != 0)
		{
			firstSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		// Each record holds only the fields whose bits 0x100, 0x200, 0x400 and 0x800 are set, in
		// that order. A missing duration or size defaults to 0, and missing flags or composition
		// offset default to -1. Example: flags 0x301 with count 2 read the data offset at 8,
		// record 0 at 12 (duration) and 16 (size), and record 1 at 20 and 24.
		for (int i = 0; i < count; i++)
		{
			int duration = 0;
			int size = 0;
			int sampleFlags = -1;
			int ctts = -1;
			if ((flags & 0x100) != 0)
			{
				duration = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x200) != 0)
			{
				size = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x400) != 0)
			{
				sampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x800) != 0)
			{
				ctts = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(duration, size, sampleFlags, ctts));
		}
		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = MP4FragmentWriter.DURATION_GUID_BYTES.length;
		// The version byte follows the GUID, and the 3 flag bytes after it are skipped. Version 1
		// uses 8-byte fields and any other version uses 4-byte fields. Start time comes before
		// duration in the payload, though the holder takes duration first.
		int version = data[pos] & 0xff;
		pos += 4;
		int len = version == 1 ? 8 : 4;
		long startTime = BufferUtils.byteArrayToLong(data, pos, len);
		long duration = BufferUtils.byteArrayToLong(data, pos + len, len);
		return new UUIDDurationData(duration, startTime);
	}

	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = MP4FragmentWriter.READ_AHEAD_GUID_BYTES.length;
		int version = data[pos] & 0xff;
		pos += 4;
		// A single-byte count (0 to 255) follows the version word. Each entry is a start time and
		// duration pair of len bytes each. Example: version 0 and count 2 read entries at GUID+5
		// and GUID+13.
		int count = data[pos] & 0xff;
		pos += 1;
		int len = version == 1 ? 8 : 4;
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = BufferUtils.byteArrayToLong(data, pos, len);
			durations[i] = BufferUtils.byteArrayToLong(data, pos + len, len);
			pos += len * 2;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Skips the GUID and a 4-byte word that is not read. Then come a 2-byte type, a 4-byte
		// codec and the 2-byte length of the serialized codec info.
		int pos = DvrChunkCreator.CODEC_INFO_GUID_BYTES.length + 4;
		int type = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 2;
		int codec = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int size = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 2;
		IMediaCodecInfo codecInfo = null;
		// A length of 0 returns a null codec info. Type 9 builds the video holder and any other
		// type builds the audio holder.
		if (size > 0)
		{
			codecInfo = type == 9 ? new MediaCodecInfoVideo() : new MediaCodecInfoAudio();
			codecInfo.deserialize(data, pos, size);
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES.length;
		int version = data[pos] & 0xff;
		pos += 4;
		// After the GUID and the 4-byte version word come four 8-byte times, then 4-byte flags,
		// duration and encryption-info length. The encryption bytes therefore start at GUID+48.
		long dvrStart = BufferUtils.byteArrayToLong(data, pos, 8);
		long realStart = BufferUtils.byteArrayToLong(data, pos + 8, 8);
		long packetStart = BufferUtils.byteArrayToLong(data, pos + 16, 8);
		long packetStart90 = BufferUtils.byteArrayToLong(data, pos + 24, 8);
		pos += 32;
		int flags = BufferUtils.byteArrayToInt(data, pos, 4);
		int duration = BufferUtils.byteArrayToInt(data, pos + 4, 4);
		int encryptionSize = BufferUtils.byteArrayToInt(data, pos + 8, 4);
		pos += 12;
		DvrEncryptionInfoHolder encrypts = null;
		// A length of 0 or less leaves the encryption info null. Otherwise exactly encryptionSize
		// bytes are copied out for deserialize.
		if (encryptionSize > 0)
		{
			encrypts = new DvrEncryptionInfoHolder();
			encrypts.deserialize(Arrays.copyOfRange(data, pos, pos + encryptionSize));
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, flags, encrypts);
	}

	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// The 4-byte word right after the GUID is not read. A 4-byte length follows it, and then
		// that many bytes of metadata.
		int pos = DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES.length + 4;
		int len = BufferUtils.byteArrayToInt(data, pos, 4);
		return new UUIDMetadataData(Arrays.copyOfRange(data, pos + 4, pos + 4 + len));
	}

	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = MP4FragmentWriter.PLAYREADY_GUID_BYTES.length;
		int version = data[pos] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, pos + 1, 3);
		pos += 4;
		int ivSize = 8;
		// Flag 0x01 means a 20-byte block follows the version word: its byte 3 gives the IV size,
		// and the whole block is skipped. Without the flag, the IV size defaults to 8.
		if ((flags & 0x01) != 0)
		{
			ivSize = data[pos + 3] & 0xff;
			pos += 20;
		}
		int recordCount = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		// Flag bit 0x02 becomes the 1 or 0 argument. Every byte after the record count is kept
		// unparsed for the recordCount entries.
		return new UUIDPlayReadyData(recordCount, version, flags, ivSize, (flags & 0x02) != 0 ? 1 : 0, Arrays.copyOfRange(data, pos, data.length));
	}
}
