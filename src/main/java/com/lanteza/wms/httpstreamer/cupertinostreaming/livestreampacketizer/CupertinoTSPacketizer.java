/*
 * Turns FLV-style audio, video and ID3 data into MPEG-2 transport stream packets or into raw
 * packed audio. getTSHeader writes the PAT and PMT and decides whether the PCR rides on audio, so
 * it must run before audioPacketsToTS. videoCodecConfigIngest stores the NAL length size and the
 * parameter sets that later key frames use. AAC config seen in audio packets or in codec info
 * feeds every ADTS header. All output goes through writePackets, which keeps one 4-bit continuity
 * counter per PID across calls until resetCounters.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

// MPEG-2 transport stream writer: PAT/PMT, H.264 video, AAC/MP3/AC-3 audio and ID3 timed metadata PES packets
public class CupertinoTSPacketizer
{
	public static final int TS_PACKETSIZE = 188;
	public static final int PID_PAT = 0;
	public static final int PID_PMT = 0x100;
	public static final int PID_VIDEO = 0x101;
	public static final int PID_AUDIO = 0x102;
	public static final int PID_DATA = 0x103;
	public static final String ID3_TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";

	private static final int[] AAC_FREQUENCIES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
	private static final byte[] NAL_START = {0, 0, 0, 1};
	private static final byte[] NAL_AUD = {0, 0, 0, 1, 9, (byte)0xf0};

	/**
	 * Continuity counters indexed by counterIndex: PMT 0, video 1, audio 2, data 3 and PAT 4.
	 */
	private int[] counters = new int[5];
	private ICupertinoEncryptor encryptor = null;
	private boolean forceH264BaselineProfile = false;
	private int forceAACProfile = -1;
	private boolean enableDataEvents = false;
	private boolean pcrOnAudio = false;

	/**
	 * Number of bytes in each NAL length prefix; 4 until a config record says otherwise.
	 */
	private int nalLengthSize = 4;
	/**
	 * SPS then PPS units without start codes, replaced as a whole by each config ingest.
	 */
	private List<byte[]> parameterSets = new ArrayList<byte[]>();
	/**
	 * AAC object type, frequency index and channel count used for ADTS headers; the defaults are
	 * 2, 4 and 2.
	 */
	private int aacObjectType = 2;
	private int aacFrequencyIndex = 4;
	private int aacChannels = 2;
	/**
	 * Set only by a config packet; until then every AAC frame retries the holder's codec info.
	 */
	private boolean aacConfigKnown = false;

	public void resetCounters()
	{
		counters = new int[5];
	}

	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	// PAT and PMT for a video stream (videoCodecId < 0: none), an audio stream (audioCodecId < 0: none) and, with data events, an ID3 stream
	public byte[] getTSHeader(int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, boolean encrypted)
	{
		// Codec info given here seeds the ADTS fields before any config packet arrives.
		if (audioCodecInfo != null)
			setAACConfig(audioCodecInfo);

		// Fixed PAT: one program, number 1, whose PMT is on PID 0x100. writeSection adds the CRC.
		byte[] pat = new byte[] {0, (byte)0xb0, 13, 0, 1, (byte)0xc1, 0, 0, 0, 1, (byte)(0xe0 | (PID_PMT >> 8)), (byte)(PID_PMT & 0xff)};

		ByteArrayOutputStream streams = new ByteArrayOutputStream();
		// With no video, the PCR is carried on the audio PID, and audioPacketsToTS then writes it.
		pcrOnAudio = videoCodecId < 0;
		int pcrPid = pcrOnAudio ? PID_AUDIO : PID_VIDEO;
		// Stream type 0x1b for video, 0x24 for video codec 12, and 0xdb for any encrypted video.
		if (videoCodecId >= 0)
			writeStreamEntry(streams, encrypted ? 0xdb : (videoCodecId == 12 ? 0x24 : 0x1b), PID_VIDEO);
		if (audioCodecId >= 0)
			writeStreamEntry(streams, audioStreamType(audioCodecId, encrypted), PID_AUDIO);
		// The ID3 data stream is declared, with stream type 0x15, only when data events are
		// enabled.
		if (enableDataEvents)
			writeStreamEntry(streams, 0x15, PID_DATA);
		byte[] entries = streams.toByteArray();

		// The section length counts the 9 bytes after it, the entries and the 4-byte CRC, while
		// the array leaves the CRC out. With video and audio the entries are 10 bytes, giving a
		// length of 23 and a 22-byte array.
		int sectionLength = 9 + entries.length + 4;
		byte[] pmt = new byte[3 + sectionLength - 4];
		pmt[0] = 2;
		pmt[1] = (byte)(0xb0 | (sectionLength >> 8));
		pmt[2] = (byte)(sectionLength & 0xff);
		pmt[3] = 0;
		pmt[4] = 1;
		pmt[5] = (byte)0xc1;
		pmt[6] = 0;
		pmt[7] = 0;
		pmt[8] = (byte)(0xe0 | (pcrPid >> 8));
		pmt[9] = (byte)(pcrPid & 0xff);
		// Program info length is 0, so the stream entries start at byte 12.
		pmt[10] = (byte)0xf0;
		pmt[11] = 0;
		System.arraycopy(entries, 0, pmt, 12, entries.length);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeSection(out, PID_PAT, pat);
		writeSection(out, PID_PMT, pmt);
		return out.toByteArray();
	}

	private static int audioStreamType(int audioCodecId, boolean encrypted)
	{
		// Codec 10 maps to 0x0f (0xcf when encrypted), 2 to 0x03, and 1 to 0x81 (0xc1 when
		// encrypted); any other id falls back to 0x0f.
		switch (audioCodecId)
		{
			case 10:
				return encrypted ? 0xcf : 0x0f;
			case 2:
				return 0x03;
			case 1:
				return encrypted ? 0xc1 : 0x81;
		}
		return 0x0f;
	}

	private static void writeStreamEntry(ByteArrayOutputStream out, int streamType, int pid)
	{
		// Five bytes per entry: the type, reserved bits plus the 13-bit PID, and a zero ES info
		// length.
		out.write(streamType);
		out.write(0xe0 | (pid >> 8));
		out.write(pid & 0xff);
		out.write(0xf0);
		out.write(0);
	}

	private void writeSection(ByteArrayOutputStream out, int pid, byte[] section)
	{
		// Writes a leading zero pointer field, the section, then its CRC big-endian. Sections
		// never carry a PCR or a random access flag.
		byte[] payload = new byte[1 + section.length + 4];
		System.arraycopy(section, 0, payload, 1, section.length);
		int crc = crc32(section, 0, section.length);
		payload[payload.length - 4] = (byte)(crc >> 24);
		payload[payload.length - 3] = (byte)(crc >> 16);
		payload[payload.length - 2] = (byte)(crc >> 8);
		payload[payload.length - 1] = (byte)crc;
		writePackets(out, pid, payload, -1, false);
	}

	/**
	 * MPEG-2 CRC-32: polynomial 0x04c11db7, bits taken high first, starting from all ones and
	 * returned without a final inversion. A section followed by its own CRC checks to 0.
	 */
	public static int crc32(byte[] data, int offset, int len)
	{
		int crc = 0xffffffff;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (data[i] & 0xff) << 24;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
		}
		return crc;
	}

	// ID3 tag with a PRIV frame carrying the 33 bit MPEG-2 timestamp of the first audio sample (packed audio)
	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, boolean encrypted)
	{
		// The owner string is 44 bytes, so the frame body is 53 bytes and the tag 73. The header
		// size field gets 63, the tag minus its own 10-byte header.
		byte[] owner = ID3_TIMESTAMP_OWNER.getBytes();
		int frameSize = owner.length + 1 + 8;
		byte[] tag = new byte[10 + 10 + frameSize];
		tag[0] = 'I';
		tag[1] = 'D';
		tag[2] = '3';
		tag[3] = 4;
		writeSyncSafe(tag, 6, 10 + frameSize);
		tag[10] = 'P';
		tag[11] = 'R';
		tag[12] = 'I';
		tag[13] = 'V';
		writeSyncSafe(tag, 14, frameSize);
		System.arraycopy(owner, 0, tag, 20, owner.length);
		// The byte after the owner stays zero as its terminator, and the 33-bit timestamp follows
		// as 8 big-endian bytes.
		int pos = 20 + owner.length + 1;
		long timestamp = timecode90 & 0x1ffffffffL;
		for (int i = 7; i >= 0; i--)
			tag[pos++] = (byte)(timestamp >> (i * 8));
		return tag;
	}

	private static void writeSyncSafe(byte[] buffer, int offset, int value)
	{
		// Stores seven bits per byte, so values up to 2^28-1 fit; 300 becomes 0, 0, 2, 44.
		buffer[offset] = (byte)((value >> 21) & 0x7f);
		buffer[offset + 1] = (byte)((value >> 14) & 0x7f);
		buffer[offset + 2] = (byte)((value >> 7) & 0x7f);
		buffer[offset + 3] = (byte)(value & 0x7f);
	}

	// FLV AVC sequence header: keeps the NAL length size and the SPS/PPS in Annex B form
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		byte[] data = packet == null ? null : packet.getData();
		// Only an AVC sequence header (second byte 0) of at least 11 bytes is read; anything else
		// leaves the stored state unchanged.
		if (data == null || packet.getSize() < 11 || data[1] != 0)
			return;
		int pos = 5;
		// Byte 9 holds the configuration record's length size minus one, so 0xff there gives
		// 4-byte lengths.
		nalLengthSize = (data[pos + 4] & 0x03) + 1;
		pos += 5;
		List<byte[]> sets = new ArrayList<byte[]>();
		for (int type = 0; type < 2 && pos < packet.getSize(); type++)
		{
			// The SPS count uses the low 5 bits and the PPS count the whole byte; each unit has a
			// 16-bit length.
			int count = type == 0 ? (data[pos++] & 0x1f) : (data[pos++] & 0xff);
			for (int i = 0; i < count && pos + 2 <= packet.getSize(); i++)
			{
				int len = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
				pos += 2;
				byte[] nal = new byte[len];
				System.arraycopy(data, pos, nal, 0, len);
				// Forcing baseline rewrites profile_idc, the byte after each SPS NAL header, to
				// 66.
				if (type == 0 && forceH264BaselineProfile && len > 1)
					nal[1] = 66;
				sets.add(nal);
				pos += len;
			}
		}
		parameterSets = sets;
	}

	// one FLV AVC frame as a PES packet: access unit delimiter, SPS/PPS before key frames, NAL units with start codes
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		byte[] data = packet == null ? null : packet.getData();
		// Only AVC NAL unit packets (second byte 1) are converted; sequence headers and short
		// packets give null.
		if (data == null || packet.getSize() < 5 || data[1] != 1)
			return null;
		int size = packet.getSize();
		// The composition offset is a signed 24-bit value, so 0xfffffe sign-extends to -2.
		int cts = ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
		if ((cts & 0x800000) != 0)
			cts |= 0xff000000;
		// Frame type 1 in the high nibble marks a key frame even if the holder says otherwise.
		boolean isKey = holder.isKey() || ((data[0] >> 4) & 0x0f) == 1;

		ByteArrayOutputStream es = new ByteArrayOutputStream();
		es.write(NAL_AUD, 0, NAL_AUD.length);
		// Key frames carry the stored SPS and PPS so decoding can start there.
		if (isKey)
		{
			for (byte[] nal : parameterSets)
			{
				es.write(NAL_START, 0, 4);
				es.write(nal, 0, nal.length);
			}
		}
		int pos = 5;
		// Walks the length-prefixed NAL units. A zero length, or one that runs past the packet,
		// ends the walk and drops the rest.
		while (pos + nalLengthSize <= size)
		{
			int len = 0;
			for (int i = 0; i < nalLengthSize; i++)
				len = (len << 8) | (data[pos + i] & 0xff);
			pos += nalLengthSize;
			if (len <= 0 || pos + len > size)
				break;
			int nalType = data[pos] & 0x1f;
			// Delimiters from the source are dropped because one was already written at the start.
			if (nalType != 9)
			{
				es.write(NAL_START, 0, 4);
				byte[] encrypted = null;
				// Only slice NAL units, types 1 and 5, go through a sample encryptor; a null
				// result writes the clear bytes.
				if (encryptor != null && encryptor.isSampleEncryptor() && (nalType == 1 || nalType == 5))
					encrypted = encryptor.encryptVideoNALUnit(data, pos, len);
				if (encrypted != null)
					es.write(encrypted, 0, encrypted.length);
				else
					es.write(data, pos, len);
			}
			pos += len;
		}
		long dts = holder.getTimecode90();
		// Milliseconds times 90 give 90 kHz ticks: a DTS of 900000 with an offset of 40 gives a
		// PTS of 903600.
		long pts = dts + (cts * 90L);
		byte[] pes = buildPES(0xe0, es.toByteArray(), pts, dts, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The first TS packet carries the DTS as PCR, plus the random access flag on key frames.
		writePackets(out, PID_VIDEO, pes, dts, isKey);
		return out.toByteArray();
	}

	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		// All frames in the list become one PES packet timed by the first holder's timestamp.
		// Random access is always set, and the PCR is written only when there is no video.
		byte[] frames = audioFrames(holders, true);
		if (frames == null || frames.length == 0)
			return null;
		int codec = firstCodec(holders);
		long pts = holders.get(0).getTimecode90();
		// Codec 1 uses private stream id 0xbd; AAC and MP3 use 0xc0.
		byte[] pes = buildPES(codec == 1 ? 0xbd : 0xc0, frames, pts, pts, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writePackets(out, PID_AUDIO, pes, pcrOnAudio ? pts : -1, true);
		return out.toByteArray();
	}

	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		// Raw frames for packed audio: AAC gets ADTS headers, while MP3 and AC-3 are written bare.
		return audioFrames(holders, true);
	}

	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioFrames(holders, false);
	}

	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> holders)
	{
		return audioFrames(holders, false);
	}

	// the elementary audio frames of the FLV audio packets, AAC with ADTS headers
	private byte[] audioFrames(List<CupertinoPacketHolder> holders, boolean adts)
	{
		if (holders == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			byte[] data = packet == null ? null : packet.getData();
			// Packets shorter than 2 bytes are skipped.
			if (data == null || packet.getSize() < 2)
				continue;
			int size = packet.getSize();
			// The FLV codec id is the high nibble. AAC frames start after 2 header bytes and
			// others after 1, and any non-AAC id other than 2 is handled as codec 1.
			int codec = (data[0] >> 4) & 0x0f;
			if (codec == 10)
			{
				// An AAC config packet updates the ADTS fields and produces no output.
				if (data[1] == 0)
				{
					ingestAACConfig(data, 2, size - 2);
					continue;
				}
				if (!aacConfigKnown && holder.getCodecInfo() instanceof MediaCodecInfoAudio)
					setAACConfig((MediaCodecInfoAudio)holder.getCodecInfo());
				writeAudioFrame(out, 10, data, 2, size - 2, adts);
			}
			else
				writeAudioFrame(out, codec == 2 ? 2 : 1, data, 1, size - 1, false);
		}
		return out.toByteArray();
	}

	private void writeAudioFrame(ByteArrayOutputStream out, int codec, byte[] data, int offset, int len, boolean adts)
	{
		byte[] frame = null;
		// A sample encryptor may replace the frame; a null result keeps the clear bytes.
		if (encryptor != null && encryptor.isSampleEncryptor())
			frame = encryptor.encryptAudioFrame(codec, data, offset, len, len);
		if (frame != null)
		{
			data = frame;
			offset = 0;
			len = frame.length;
		}
		// The ADTS length is taken after encryption so it matches the bytes written.
		if (adts)
			out.write(getADTSHeader(len), 0, 7);
		out.write(data, offset, len);
	}

	private int firstCodec(List<CupertinoPacketHolder> holders)
	{
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet != null && packet.getData() != null && packet.getSize() > 0)
			{
				int codec = (packet.getData()[0] >> 4) & 0x0f;
				// The first non-empty packet decides. Ids other than 10 and 2 count as 1, and a
				// list with no data counts as AAC.
				return codec == 10 || codec == 2 ? codec : 1;
			}
		}
		return 10;
	}

	private void ingestAACConfig(byte[] data, int offset, int len)
	{
		if (len < 2)
			return;
		// AudioSpecificConfig bits: 5 for the object type, 4 for the frequency index and 4 for the
		// channels. Bytes 0x12 0x10 give type 2, index 4 and 2 channels.
		aacObjectType = (data[offset] >> 3) & 0x1f;
		aacFrequencyIndex = ((data[offset] & 0x07) << 1) | ((data[offset + 1] >> 7) & 0x01);
		aacChannels = (data[offset + 1] >> 3) & 0x0f;
		aacConfigKnown = true;
	}

	private void setAACConfig(MediaCodecInfoAudio codecInfo)
	{
		// Only positive values override, and a sample rate missing from the table leaves the index
		// as it was.
		if (codecInfo.getAudioObjectType() > 0)
			aacObjectType = codecInfo.getAudioObjectType();
		if (codecInfo.getAudioChannels() > 0)
			aacChannels = codecInfo.getAudioChannels();
		for (int i = 0; i < AAC_FREQUENCIES.length; i++)
		{
			if (AAC_FREQUENCIES[i] == codecInfo.getAudioSampleFrequency())
				aacFrequencyIndex = i;
		}
	}

	public byte[] getADTSHeader(int frameLen)
	{
		// A positive forced profile replaces the stored object type.
		int objectType = forceAACProfile > 0 ? forceAACProfile : aacObjectType;
		// The 13-bit frame length includes the 7-byte header. A 371-byte frame gives 378, so byte
		// 4 is 0x2f and byte 5 is 0x5f.
		int fullLen = frameLen + 7;
		byte[] header = new byte[7];
		header[0] = (byte)0xff;
		// Sync word, MPEG-4 and no CRC. Byte 2 holds the object type minus one, the frequency
		// index and the top channel bit.
		header[1] = (byte)0xf1;
		header[2] = (byte)((((objectType - 1) & 0x03) << 6) | ((aacFrequencyIndex & 0x0f) << 2) | ((aacChannels >> 2) & 0x01));
		header[3] = (byte)(((aacChannels & 0x03) << 6) | ((fullLen >> 11) & 0x03));
		header[4] = (byte)((fullLen >> 3) & 0xff);
		header[5] = (byte)(((fullLen & 0x07) << 5) | 0x1f);
		// Buffer fullness is all ones, with one raw data block per header.
		header[6] = (byte)0xfc;
		return header;
	}

	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		byte[] tag = id3Frames.serialize(true, false, 0);
		if (tag == null)
			return null;
		// The ID3 tag goes into one private-stream PES on the data PID with its PTS, never with a
		// PCR or a random access flag.
		byte[] pes = buildPES(0xbd, tag, timecode90, timecode90, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writePackets(out, PID_DATA, pes, -1, false);
		return out.toByteArray();
	}

	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		// Packed audio formats carry the serialized tag as it is.
		return id3Frames.serialize(true, false, 0);
	}

	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return id3Frames.serialize(true, false, 0);
	}

	public byte[] dataPacketsToAC3(ID3Frames id3Frames)
	{
		return id3Frames.serialize(true, false, 0);
	}

	public static byte[] buildPES(int streamId, byte[] payload, long pts, long dts, boolean writeDts)
	{
		// A DTS is written only when asked for and when it differs from the PTS, so a video frame
		// with a zero offset gets a PTS alone.
		writeDts = writeDts && dts != pts;
		int headerDataLen = writeDts ? 10 : 5;
		// pesLen counts the bytes after the length field: a 100-byte payload with PTS only gives
		// 108 and a 114-byte array.
		int pesLen = 3 + headerDataLen + payload.length;
		byte[] pes = new byte[6 + pesLen];
		// Bytes 0 and 1 stay zero, which gives the 00 00 01 start code.
		pes[2] = 1;
		pes[3] = (byte)streamId;
		// The video PES length is left at 0, as is the length of any PES too long for 16 bits.
		if (pesLen <= 0xffff && streamId != 0xe0)
		{
			pes[4] = (byte)(pesLen >> 8);
			pes[5] = (byte)pesLen;
		}
		pes[6] = (byte)0x80;
		pes[7] = (byte)(writeDts ? 0xc0 : 0x80);
		pes[8] = (byte)headerDataLen;
		// The PTS prefix is 3 when a DTS follows and 2 when the PTS stands alone; the DTS prefix
		// is 1.
		writeTimestamp(pes, 9, writeDts ? 3 : 2, pts);
		if (writeDts)
			writeTimestamp(pes, 14, 1, dts);
		System.arraycopy(payload, 0, pes, 9 + headerDataLen, payload.length);
		return pes;
	}

	private static void writeTimestamp(byte[] buffer, int offset, int prefix, long timestamp)
	{
		// The 33 bits are split 3, 15 and 15, with a marker bit 1 after each part.
		buffer[offset] = (byte)((prefix << 4) | (((timestamp >> 30) & 0x07) << 1) | 1);
		buffer[offset + 1] = (byte)(timestamp >> 22);
		buffer[offset + 2] = (byte)((((timestamp >> 15) & 0x7f) << 1) | 1);
		buffer[offset + 3] = (byte)(timestamp >> 7);
		buffer[offset + 4] = (byte)(((timestamp & 0x7f) << 1) | 1);
	}

	private int counterIndex(int pid)
	{
		// The PMT, video, audio and data PIDs are consecutive from 0x100, so they map to 0 to 3,
		// and the PAT takes 4.
		return pid == PID_PAT ? 4 : pid - PID_PMT;
	}

	// splits a payload into 188 byte packets, the first one with payload_unit_start, the PCR and the random access flag, the last one stuffed
	private void writePackets(ByteArrayOutputStream out, int pid, byte[] payload, long pcr, boolean randomAccess)
	{
		int pos = 0;
		boolean first = true;
		// Runs at least once, so an empty payload still produces one packet.
		while (pos < payload.length || first)
		{
			byte[] adaptation = null;
			if (first && (pcr >= 0 || randomAccess))
			{
				// The flags byte uses 0x40 for random access and 0x10 for PCR. With a PCR the
				// field is 7 bytes, with the PCR extension left at 0.
				adaptation = new byte[pcr >= 0 ? 7 : 1];
				adaptation[0] = (byte)((randomAccess ? 0x40 : 0) | (pcr >= 0 ? 0x10 : 0));
				if (pcr >= 0)
				{
					// The 33-bit base is spread over four bytes and the top bit of the fifth; the
					// rest of the fifth holds reserved ones.
					adaptation[1] = (byte)(pcr >> 25);
					adaptation[2] = (byte)(pcr >> 17);
					adaptation[3] = (byte)(pcr >> 9);
					adaptation[4] = (byte)(pcr >> 1);
					adaptation[5] = (byte)(((pcr & 0x01) << 7) | 0x7e);
				}
			}
			// Space is 184 payload bytes minus the adaptation field and its length byte, which
			// gives 176 when a PCR is present.
			int space = TS_PACKETSIZE - 4 - (adaptation == null ? 0 : adaptation.length + 1);
			int remaining = payload.length - pos;
			// The last packet is padded with 0xff in the adaptation field. For 20 remaining bytes
			// and no field, the length is 163, and 1 + 163 + 4 + 20 = 188. With exactly 1 byte to
			// fill, the field is just a zero length byte.
			if (remaining < space)
			{
				int stuffing = space - remaining;
				int oldLen = adaptation == null ? 0 : adaptation.length;
				int newLen = adaptation == null ? stuffing - 1 : oldLen + stuffing;
				byte[] grown = new byte[newLen];
				if (adaptation != null)
					System.arraycopy(adaptation, 0, grown, 0, oldLen);
				for (int i = Math.max(oldLen, 1); i < newLen; i++)
					grown[i] = (byte)0xff;
				adaptation = grown;
				space = remaining;
			}

			byte[] packet = new byte[TS_PACKETSIZE];
			int idx = counterIndex(pid);
			int counter = counters[idx];
			// Each packet advances its PID's counter, which wraps at 16.
			counters[idx] = (counter + 1) & 0x0f;
			packet[0] = 0x47;
			// Payload unit start is set only on the first packet; the PID keeps 13 bits.
			packet[1] = (byte)((first ? 0x40 : 0) | ((pid >> 8) & 0x1f));
			packet[2] = (byte)(pid & 0xff);
			// 0x30 means an adaptation field plus payload; 0x10 means payload only.
			packet[3] = (byte)((adaptation == null ? 0x10 : 0x30) | counter);
			int p = 4;
			if (adaptation != null)
			{
				packet[p++] = (byte)adaptation.length;
				System.arraycopy(adaptation, 0, packet, p, adaptation.length);
				p += adaptation.length;
			}
			System.arraycopy(payload, pos, packet, p, space);
			pos += space;
			out.write(packet, 0, TS_PACKETSIZE);
			first = false;
		}
	}
}
