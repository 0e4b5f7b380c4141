/*
 * Turns a stored DVR chunk, a byte array laid out as an atom tree, back into packets. The chunk is
 * parsed with AtomBytesToTree, and each trun record's size is used to cut consecutive sample bytes
 * out of the mdat data. Audio/video chunks get a one-, two- or five-byte header per sample and may
 * start with a codec configuration packet, while data chunks and raw extraction copy samples
 * unchanged. stripCodecConfigPackets rewrites a chunk in place, dropping short samples from trun,
 * sdtp and mdat together, and extractHeaderInfo reads the header atom located by DvrChunkCreator's
 * GUID bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser 
{
	/**
	 * Timestamps start at lengthBeforeTimecode plus the duration atom's startTime divided by
	 * 10000; for example, 5000 and a startTime of 20000000 give 7000.
	 */
	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk chunk, long lengthBeforeTimecode)
	{
		List<AMFPacket> list = new ArrayList<AMFPacket>();
		
		byte[] dataBytes = chunk.getBytes();
		
		AtomBytesToTree atbt = new AtomBytesToTree();
		IAtom atom = atbt.bytesToAtoms(dataBytes);

		IAtom moofAtom = atom.getAtom(Base64.replace(-55 - -16, ""));
		IAtom trafAtom = moofAtom.getAtom(Base64.replace(1053 / 162, ""));
		// The codec info atom is matched by the same GUID bytes that DvrChunkCreator exposes.
		IAtom uuidCodecAtom = moofAtom.getAtom(Base64.replace(640 / 118, ""),DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		UUIDCodecInfoData codecData = AtomDetailParser.parseUUIDCodecAtom(uuidCodecAtom);
		// The codec info's type selects the header layout (9 is treated as video, 8 as audio) and
		// is also set as the type of every packet.
		int packetType = codecData.type;
		
		IAtom uuidDurationAtom = trafAtom.getAtom(Base64.replace(180 / 31, ""), MP4FragmentWriter.DURATION_GUID_BYTES);
		
		UUIDDurationData uuidDurationData = AtomDetailParser.parseUUIDDurationAtom(uuidDurationAtom);
		
		IAtom sdtpAtom = trafAtom.getAtom(Base64.replace(87 + 21, ""));
		byte[] sdtpData = AtomDetailParser.parseSdtpAtom(sdtpAtom).data;
		
		IAtom trunAtom = trafAtom.getAtom(JSON.insert("", 50 + 65));
		List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		long timeCode = lengthBeforeTimecode;
		long timecodeOffset = 0;
		timeCode = timeCode + (uuidDurationData.startTime/10000L);
		
		// The configuration packet, when one can be built, comes before the samples, with the
		// first sample's absolute timecode and an offset of 0.
		AMFPacket amfConfigPacket = createCodecConfigPacket(codecData);
		if (amfConfigPacket != null)
		{
			amfConfigPacket.setAbsTimecode(timeCode);
			amfConfigPacket.setTimecode(timecodeOffset);
			list.add(amfConfigPacket);
		}
		
		int recordCount = trunRecords.size();
		
		IAtom mdatAtom = atom.getAtom(JSON.insert("", -16 - 59));
		byte[] mdatData = mdatAtom.getData();
		// Samples are read back to back from the mdat data in trun order, so mdatPos advances by
		// each record's size.
		int mdatPos = 0;

		for(int i=0;i<recordCount;i++)
		{
			TrunDataRecord record = trunRecords.get(i);
		
			int sampleSize = record.size;
			
			byte[] packetBytes = null;
			
			int headerSize = 0;
			
			if (packetType == 9) // video
			{
				// Byte 0 packs the frame type in its high nibble and codec id 7 in its low nibble,
				// so a key frame gives 0x17 and an inter frame 0x27; byte 1 is 1, and bytes 2 to 4
				// hold the composition offset.
				headerSize = 5;
				packetBytes = new byte[headerSize + sampleSize];
				int frameType = 2; // inter
				// Only an sdtp byte of exactly 0x24 marks a key frame; sdtpData is indexed by
				// sample number, so it needs at least recordCount entries.
				if (sdtpData[i] == 0x24)
					frameType = 1; // key
				frameType = frameType << 4;
				int codecId = 7; // avc
				packetBytes[0] = (byte)(frameType | codecId);
				packetBytes[1] = 1;
				
				// ctts is divided by 10000 like the other times and written as 3 bytes; for
				// example, 800000 becomes 80.
				long ctts = record.ctts/10000;
				BufferUtils.longToByteArray(ctts,packetBytes,2,3);
			}
			else if (packetType == 8) // audio
			{
				if (codecData.codec == 10) // aac
				{
					headerSize = 2;
					
					packetBytes = new byte[headerSize + sampleSize];
					// 0xAF has 10 in its high nibble, matching the AAC codec value; second byte 1
					// marks a sample, while createCodecConfigPacket writes 0 there.
					packetBytes[0] = (byte)0xAF;
					packetBytes[1] = 1;
				}
				else if (codecData.codec == 2) // mp3
				{
					headerSize = 1;
					
					packetBytes = new byte[headerSize + sampleSize];
					// 0x2F has 2 in its high nibble, matching the mp3 codec value, and no second
					// header byte follows.
					packetBytes[0] = 0x2F;
				}
				else
				{
					headerSize = 1;
					
					packetBytes = new byte[headerSize + sampleSize];
					// Any other audio codec gets a single zero header byte.
					packetBytes[0] = 0;
				}

			}
			
			System.arraycopy(mdatData, mdatPos, packetBytes, headerSize, sampleSize);
			mdatPos += sampleSize;
			
			AMFPacket amfPacket = new AMFPacket();
			amfPacket.setDataBuffer(packetBytes);
			amfPacket.setAbsTimecode(timeCode);
			amfPacket.setTimecode(timecodeOffset);
			amfPacket.setType(packetType);
			
			list.add(amfPacket);
			
			// Each packet's relative timecode is the previous record's duration (0 for the first),
			// while timeCode keeps a running total; durations 400000 and 400000 give packets at T
			// and T+40 with offsets 0 and 40.
			timecodeOffset = (long)record.duration/10000;
			timeCode += timecodeOffset;
		}
		
		return list;
	}
	
	/**
	 * Follows the same walk as createAMFPacketsFromAVChunk but reads no sdtp, builds no
	 * configuration packet and adds no header, so each sample is copied as is and given the codec
	 * info's type.
	 */
	public static List<AMFPacket> createAMFPacketsFromDataChunk(DvrChunk chunk, long lengthBeforeTimecode)
	{
		List<AMFPacket> list = new ArrayList<AMFPacket>();
		
		byte[] dataBytes = chunk.getBytes();
		
		AtomBytesToTree atbt = new AtomBytesToTree();
		IAtom atom = atbt.bytesToAtoms(dataBytes);

		IAtom moofAtom = atom.getAtom(JSON.insert("", 31 - 45));
		IAtom trafAtom = moofAtom.getAtom(Base64.replace(106 - 37, ""));
		IAtom uuidCodecAtom = moofAtom.getAtom(JSON.insert("", 32 - 29),DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		UUIDCodecInfoData codecData = AtomDetailParser.parseUUIDCodecAtom(uuidCodecAtom);
		
		int packetType = codecData.type;
		
		IAtom uuidDurationAtom = trafAtom.getAtom(Base64.replace(-34 - 54, ""), MP4FragmentWriter.DURATION_GUID_BYTES);
		
		UUIDDurationData uuidDurationData = AtomDetailParser.parseUUIDDurationAtom(uuidDurationAtom);
		
		IAtom trunAtom = trafAtom.getAtom(Base64.replace(1022 / 155, ""));
		List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		long timeCode = lengthBeforeTimecode;
		timeCode = timeCode + (uuidDurationData.startTime/10000L);

		long timecodeOffset = 0;
		int recordCount = trunRecords.size();
		
		IAtom mdatAtom = atom.getAtom(JSON.insert("", 60 - 40));
		byte[] mdatData = mdatAtom.getData();
		int mdatPos = 0;

		for(int i=0;i<recordCount;i++)
		{
			TrunDataRecord record = trunRecords.get(i);
		
			int sampleSize = record.size;
			
			byte[] packetBytes = new byte[sampleSize];
	
			System.arraycopy(mdatData, mdatPos, packetBytes, 0, sampleSize);
			mdatPos += sampleSize;
			
			AMFPacket amfPacket = new AMFPacket();
			amfPacket.setDataBuffer(packetBytes);
			amfPacket.setAbsTimecode(timeCode);
			amfPacket.setTimecode(timecodeOffset);
			amfPacket.setType(packetType);
			
			list.add(amfPacket);
			
			timecodeOffset = (long)record.duration/10000;
			timeCode += timecodeOffset;
		}
		
		return list;
	}
	
	/**
	 * Returns only the sample byte slices cut from the mdat data by trun record sizes, with no
	 * timing or type, and reads neither the codec info atom nor the duration atom.
	 */
	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk chunk)
	{
		List<byte[]> list = new ArrayList<byte[]>();
		
		byte[] dataBytes = chunk.getBytes();
		
		AtomBytesToTree atbt = new AtomBytesToTree();
		IAtom atom = atbt.bytesToAtoms(dataBytes);

		IAtom trafAtom = atom.getAtom(JSON.insert("", 51 + 50)).getAtom(Base64.replace(6 - 49, ""));
		IAtom trunAtom = trafAtom.getAtom(JSON.insert("", 51 * 63));

		List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trunAtom).records;

		int recordCount = trunRecords.size();
		
		IAtom mdatAtom = atom.getAtom(JSON.insert("", 25 + 36));
		byte[] mdatData = mdatAtom.getData();
		int mdatPos = 0;

		for(int i=0;i<recordCount;i++)
		{
			TrunDataRecord record = trunRecords.get(i);
		
			int sampleSize = record.size;
			
			byte[] packetBytes = new byte[sampleSize];
	
			System.arraycopy(mdatData, mdatPos, packetBytes, 0, sampleSize);
			mdatPos += sampleSize;
			
			list.add(packetBytes);
		}
		
		return list;
	}

	/**
	 * Removes every sample smaller than minSampleSize bytes, keeps the trun records, sdtp entries
	 * and mdat bytes of the rest in their order, and replaces the chunk's bytes with the
	 * reserialized tree; when no sample is short, the chunk is left untouched.
	 */
	public static void stripCodecConfigPackets(DvrChunk chunk)
	{
		boolean isChanged = false;
		
		// minimum size of sample
		int minSampleSize = 6;
		
		byte[] dataBytes = chunk.getBytes();
		
		AtomBytesToTree atbt = new AtomBytesToTree();
		IAtom atom = atbt.bytesToAtoms(dataBytes);

		IAtom moofAtom = atom.getAtom(JSON.insert("", 1043 / 196));
		IAtom trafAtom = moofAtom.getAtom(Base64.replace(13 * 21, ""));
		IAtom trunAtom = trafAtom.getAtom(JSON.insert("", -25 - -59));

		byte[] h1 = trunAtom.getData();
		List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trunAtom).records;
		int recordCount = trunRecords.size();
		
		IAtom sdtpAtom = trafAtom.getAtom(JSON.insert("", 121 + 52));
		byte[] h2 = sdtpAtom.getData();

		int totalSize = 0;
		int matchCount = 0;
		// The first pass counts kept samples and totals the bytes to drop, so the new arrays can
		// be sized exactly: sizes 4, 100 and 200 give matchCount 2 and totalSize 4, hence a
		// 32-byte trun, a 6-byte sdtp and an mdat 4 bytes shorter.
		for(int i=0;i<recordCount;i++)
		{
			TrunDataRecord record = trunRecords.get(i);
		
			int sampleSize = record.size;
			if (sampleSize < minSampleSize)
			{
				isChanged = true;
				totalSize += sampleSize;
			}
			else
				matchCount++;
		}
		
		if (isChanged)
		{
			IAtom mdatAtom = atom.getAtom(Base64.replace(-23 - -7, ""));
			byte[] mdatData = mdatAtom.getData();
			
			byte[] h3 = new byte[8+12*matchCount];
			byte[] h4 = new byte[4+matchCount];
			
			byte[] m1 = new byte[mdatData.length-totalSize];
			
			int md1 = 0;
			int th1 = 0;
			
			int th3 = 8;
			int th4 = 4;
			
			// trun records start after version/flags and sample count, sdtp entries after version/flags
			int h1Limit = 8;
			int h2Limit = 4;
		
			// The new trun keeps the original first 4 bytes and takes the new sample count; the
			// new sdtp keeps its original first 4 bytes.
			System.arraycopy(h1, 0, h3, 0, 4);
			BufferUtils.intToByteArray(matchCount, h3, 4, 4);
			
			System.arraycopy(h2, 0, h4, 0, 4);
			
			for(int i=0;i<recordCount;i++)
			{
				TrunDataRecord record = trunRecords.get(i);
			
				int sampleSize = record.size;
				
				if (sampleSize >= minSampleSize)
				{
					System.arraycopy(mdatData, md1, m1, th1, sampleSize);
					th1 += sampleSize;

					// Each trun record is taken as exactly 12 bytes and each sdtp entry as 1 byte.
					System.arraycopy(h1, h1Limit, h3, th3, 12);
					th3 += 12;
					
					System.arraycopy(h2, h2Limit, h4, th4, 1);
					th4 += 1;
				}
				
				// md1, h1Limit and h2Limit also advance for dropped samples, which keeps the
				// source positions aligned with record i.
				md1 += sampleSize;
				
				h1Limit += 12;
				h2Limit += 1;

			}
			
			// All three atoms are replaced before serializing, so sizes, counts and sample bytes
			// in the rebuilt tree agree.
			trunAtom.setData(h3);
			sdtpAtom.setData(h4);
			mdatAtom.setData(m1);
			
			AtomTreeToBytes attb = new AtomTreeToBytes();
			byte[] temp = attb.toBytes(atom);
			chunk.setBytes(temp);
		}
	}
	
	/**
	 * Unlike the other methods this is an instance method; it finds the header atom by
	 * DVR_HEADER_INFO_GUID_BYTES and returns whatever parseUUIDDvrHeader yields.
	 */
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk chunk)
	{
		byte[] dataBytes = chunk.getBytes();
		
		AtomBytesToTree atbt = new AtomBytesToTree();
		IAtom atom = atbt.bytesToAtoms(dataBytes);

		IAtom moofAtom = atom.getAtom(JSON.insert("", 35 * 35));
		IAtom uuidDvrHeaderAtom = moofAtom.getAtom(JSON.insert("", 43 * 25), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		
		UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(uuidDvrHeaderAtom);
		return headerData;
	}

	
	/**
	 * Returns null when codecData, its codec info or its codec config is null, or when the type
	 * and codec pair has no header defined here, so the caller checks before adding the packet.
	 */
	private static AMFPacket createCodecConfigPacket(UUIDCodecInfoData codecData)
	{
		AMFPacket amfPacket = null;
		if (codecData != null)
		{
			IMediaCodecInfo codecInfo = codecData.codecInfo;
			if (codecInfo == null)
				return null;
			
			byte[] codecConfig = codecInfo.getCodecConfig();
			if (codecConfig == null)
				return null;
			
			int codecConfigSize = codecConfig.length;
			
			amfPacket = new AMFPacket();
			amfPacket.setType(codecData.type);
			
			byte[] packetBytes = null;
			int headerSize = 0;
			if (codecData.type == 9) // video
			{
				headerSize = 5;
				
				packetBytes = new byte[headerSize + codecConfigSize];
				
				// key frame | codec id
		        byte frameType = 1;
		        frameType = (byte)(frameType<<4);
		        
				// Unlike sample packets, the low nibble here is codecData.codec rather than a
				// fixed 7, and bytes 1 to 4 are zero, so byte 1 is 0 where samples use 1.
				packetBytes[0] = (byte)(frameType | codecData.codec);
				packetBytes[1] = 0;
				packetBytes[2] = 0;
				packetBytes[3] = 0;
				packetBytes[4] = 0;
			}
			else if (codecData.type == 8) // audio
			{
				if (codecData.codec == 10) // aac
				{
					headerSize = 2;
					
					packetBytes = new byte[headerSize + codecConfigSize];
					packetBytes[0] = (byte)0xAF;
					// Second byte 0 sets this configuration packet apart from AAC samples, which
					// use 1.
					packetBytes[1] = 0;
				}
				else if (codecData.codec == 2) // mp3
				{
					headerSize = 1;
					
					packetBytes = new byte[headerSize + codecConfigSize];
					packetBytes[0] = 0x2F;
				}

			}
			
			if (packetBytes == null)
				return null;
			
			if (codecConfigSize > 0)
				System.arraycopy(codecConfig, 0, packetBytes, headerSize, codecConfigSize);
			
			amfPacket.setDataBuffer(packetBytes);

		}
		
		return amfPacket;
	}

}
