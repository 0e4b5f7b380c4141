/*
 * Turns DVR packet holders into DvrChunk objects whose bytes are an MP4 fragment: a moof header
 * followed by the payloads of the holder's packets. Each chunk-building public method flattens the
 * holder into DvrMediaPacket wrappers through getPacketsFromHolder and toSmoothPacket. It then
 * copies timing, codec and encryption data onto the chunk and computes a bitrate from the payload
 * sizes. buildMp4Header writes the header atoms through DvrChunkCreator, and buildChunkBytes
 * appends the payload fragments behind that header. Metadata chunks instead get a moof-only header
 * from DvrOnMetadataChunkWriter and carry no payload, and the converter keeps no state between
 * calls.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketConverter implements IDvrPacketConverter
{
	/**
	 * Builds an audio chunk. The holder's codec info must be a MediaCodecInfoAudio, or the cast
	 * below throws ClassCastException. Start timecodes and the UTC start come from the holder
	 * itself, not from its first packet.
	 */
	public DvrChunk createDvrAudioChunk(long dvrStart, int chunkSequence, int chunkDuration, DvrPacketHolder audioHolder)
	{
		List<DvrMediaPacket> mediaPackets = getPacketsFromHolder(audioHolder);
		long packetStartTC = audioHolder.getPacketTimecode();
		long packetStartTC90 = audioHolder.getPacketTimecode90();
		long utcTimecode = audioHolder.getUtcTimecode();
		
		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(dvrStart);
		chunk.setDuration(chunkDuration);
		chunk.setUtcStart(utcTimecode);
		chunk.setPacketStart(packetStartTC);
		chunk.setPacketStart90(packetStartTC90);

		MediaCodecInfoAudio mi = (MediaCodecInfoAudio)audioHolder.getCodecInfo();
		chunk.setMediaInfoAudio(mi);
		
		// The bitrate comes from the summed payload sizes of the converted packets. It is stored
		// on the chunk and also passed to buildMp4Header, which writes it into the DVR chunk
		// header atom.
		int computedBitrate = computeBitrate(chunkDuration, mediaPackets);
		chunk.setBitrate(computedBitrate);
		
		// The chunk gets a fresh holder filled with the source entries one by one, so adding to it
		// later does not touch the packet holder's own holder. A null or empty source leaves the
		// chunk's holder empty.
		DvrEncryptionInfoHolder holderToCopy = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder holderWithData = audioHolder.getEncryptions();		
		if (holderWithData != null && !CollectionUtils.isEmpty(holderWithData.getEncrypts()))
		{
			for (IDvrEncryptionInfo securityInfo : holderWithData.getEncrypts())
			{
				holderToCopy.addEncryption(securityInfo);
			}
		}
		chunk.setEncrypts(holderToCopy);

		// The header is built before the payload is joined because buildChunkBytes puts the header
		// fragment first.
		DvrChunkHeader mp4ChunkHeader = buildMp4Header(dvrStart, chunkSequence, chunkDuration, computedBitrate, audioHolder);
		byte[] chunkBuffer = buildChunkBytes(mediaPackets, mp4ChunkHeader);
		chunk.setBytes(chunkBuffer);
		
		return chunk;
	}

	/**
	 * Joins the header fragment and then every packet's fragments, in list order, into one array.
	 * The mdat body is exactly these fragments, so their order has to match the sample order
	 * buildMp4Header wrote into the track run.
	 */
	private final byte[] buildChunkBytes(List<DvrMediaPacket> mediaPackets, DvrChunkHeader chunkHeader)
	{
		PacketFragmentList mediaPacketFragments = new PacketFragmentList();
		mediaPacketFragments.addPacketFragment(chunkHeader.getHeaderData());
		
		for (DvrMediaPacket packet : mediaPackets)
		{
			SmoothStreamingMediaPacket ssPacket = packet.getSmoothMediaPacket();
			PacketFragmentList fList = ssPacket.getFragmentList();
			for (IPacketFragment frag : fList.getFragments())
			{
				mediaPacketFragments.addPacketFragment(frag);
			}
		}
		
		return mediaPacketFragments.toByteArray();
	}
	

	/**
	 * Follows the same steps as createDvrAudioChunk. Here the codec info must be a
	 * MediaCodecInfoVideo, and it is stored on the chunk as video media info.
	 */
	public DvrChunk createDvrVideoChunk(long dvrStart, int chunkSequence, int chunkDuration, DvrPacketHolder videoHolder)
	{
		List<DvrMediaPacket> videoPackets = getPacketsFromHolder(videoHolder);
		DvrChunk chunk = new DvrChunk();

		long packetStartTC = videoHolder.getPacketTimecode();
		long packetStartTC90 = videoHolder.getPacketTimecode90();
		long utcTimecode = videoHolder.getUtcTimecode();
		
	    chunk.setDvrStart(dvrStart);
	    chunk.setDuration(chunkDuration);
	    chunk.setUtcStart(utcTimecode);
	    chunk.setPacketStart(packetStartTC);
	    chunk.setPacketStart90(packetStartTC90);

	    MediaCodecInfoVideo mi = (MediaCodecInfoVideo)videoHolder.getCodecInfo();
	    chunk.setMediaInfoVideo(mi);
	    
	    int computedBitrate = computeBitrate(chunkDuration, videoPackets);
	    chunk.setBitrate(computedBitrate);		
		
		DvrEncryptionInfoHolder holderToCopy = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder holderWithData = videoHolder.getEncryptions();		
		if (holderWithData != null && !CollectionUtils.isEmpty(holderWithData.getEncrypts()))
		{
			for (IDvrEncryptionInfo securityInfo : holderWithData.getEncrypts())
			{
				holderToCopy.addEncryption(securityInfo);
			}
		}
		chunk.setEncrypts(holderToCopy);

		DvrChunkHeader mp4ChunkHeader = buildMp4Header(dvrStart, chunkSequence, chunkDuration, computedBitrate, videoHolder);
		byte[] chunkBuffer = buildChunkBytes(videoPackets, mp4ChunkHeader);
		chunk.setBytes(chunkBuffer);
		
		return chunk;
	}
	
	
	
	/*
	 * Builds the MP4 fragment header (moof atoms plus the mdat header) that precedes
	 * the media packet data of a chunk.
	 */
	private final DvrChunkHeader buildMp4Header(long dvrStart, int chunkSequence, int chunkDuration, int computedBitrate, DvrPacketHolder mediaHolder)
	{
		DvrChunkHeader chunkHeader = null;
		try
		{
			// The packet list is rebuilt from the holder here rather than passed in, so the
			// packets are converted a second time in the same order.
			List<DvrMediaPacket> mediaPackets = getPacketsFromHolder(mediaHolder);
			List<IMP4MediaPacket> smoothMediaPackets = new ArrayList<IMP4MediaPacket>(mediaPackets.size());
			
			for (DvrMediaPacket packet : mediaPackets)
			{
				SmoothStreamingMediaPacket sp = packet.getSmoothMediaPacket();
				smoothMediaPackets.add(sp);
			}
			
			MP4FragmentWriterContext wContext = new MP4FragmentWriterContext(); 
			MP4FragmentWriterMedia writerMediaPacket = new MP4FragmentWriterMedia();
			writerMediaPacket.packets = smoothMediaPackets;
			// lastTimecode is the first packet's timecode plus the chunk duration scaled by 10000,
			// the same factor toSmoothPacket applies to packet timecodes. Example: a first
			// timecode of 50,000,000 and a chunkDuration of 2000 give 70,000,000. An empty packet
			// list makes get(0) throw, and the catch below then returns a null header.
			writerMediaPacket.lastTimecode = smoothMediaPackets.get(0).getTimecode() + (chunkDuration * 10000);
			writerMediaPacket.timescaleAdjust = 1l;
			writerMediaPacket.sequenceNumber = chunkSequence;
			// startTimecode is the DVR start, not the first packet's timecode, scaled by the same
			// factor of 10000.
			writerMediaPacket.startTimecode = dvrStart * 10000L;
			writerMediaPacket.duration = chunkDuration * 10000;
			
			IMediaCodecInfo mi = mediaHolder.getCodecInfo();

			// Both sizes are computed before writing so the array can be allocated once at its
			// final length. The payload size is needed for the mdat header even though the payload
			// itself never goes into this array.
			int fragmentHeaderSize = DvrChunkCreator.getFragmentSize(writerMediaPacket, mediaHolder, false);
			int mediaPacketsSize = DvrChunkCreator.getMediaSize(writerMediaPacket);
			
			byte[] fragmentData = new byte[fragmentHeaderSize];

			// write fragment
			int pos = 0;
			// Each writer returns the next write position. The order builds a moof box holding the
			// DVR chunk header and codec info UUID atoms, then mfhd, then a traf holding tfhd,
			// trun, sdtp and a UUID atom. The start and stop calls bracket each container box.
			pos = DvrChunkCreator.writeStartMOOF(fragmentData, pos, wContext);
            pos = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(fragmentData, pos, wContext, mediaHolder, dvrStart, chunkDuration, computedBitrate);
            pos = DvrChunkCreator.writeAtomUUIDCodecInfo(fragmentData, pos, wContext, mi, mediaHolder.getType(), mediaHolder.getCodec());
			pos = DvrChunkCreator.writeAtomMFHD(fragmentData, pos, wContext, writerMediaPacket);
			pos = DvrChunkCreator.writeStartTRAF(fragmentData, pos, wContext);
			pos = DvrChunkCreator.writeAtomTFHD(fragmentData, pos, wContext, writerMediaPacket);
			pos = DvrChunkCreator.writeAtomTRUN(fragmentData, pos, wContext, writerMediaPacket);
			pos = DvrChunkCreator.writeAtomSDTP(fragmentData, pos, wContext, writerMediaPacket);
			pos = DvrChunkCreator.writeAtomUUID(fragmentData, pos, wContext, writerMediaPacket);
			pos = DvrChunkCreator.writeStopTRAF(fragmentData, pos, wContext);
			pos = DvrChunkCreator.writeStopMOOF(fragmentData, pos, wContext);
			
			// Only the mdat header goes into fragmentData. It is given mediaPacketsSize so that it
			// covers the payload buildChunkBytes appends afterwards.
			pos = DvrChunkCreator.writeStartMDAT(fragmentData, pos, wContext);
			pos = DvrChunkCreator.writeStopMDAT(fragmentData, pos, wContext, mediaPacketsSize);
			chunkHeader = new DvrChunkHeader();
			PacketFragment pf = new PacketFragment(fragmentData, 0, fragmentHeaderSize);
			chunkHeader.setHeaderData(pf);
		}
		
		catch (Exception mp4Exception)
		{
			// Any failure while building the header is logged here, and the method returns null.
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.replace(851 / 247, "") + mp4Exception.toString());
			mp4Exception.printStackTrace();
		}
		
		return chunkHeader;
	}

	/**
	 * Builds a moof-only header holding one UUID atom that carries the metadata packet. Unlike
	 * buildMp4Header it writes no mdat, so this array is the whole chunk body. It returns null
	 * after logging if writing fails.
	 */
	private final DvrChunkHeader buildMetadataHeader(long dvrStart, long startTimecode, AMFPacket metaDataPacket)
	{
		DvrChunkHeader chunkHeader = null;
		try
		{
			MP4FragmentWriterContext wContext = new MP4FragmentWriterContext(); 
			int pos = 0;
			
			int fragmentHeaderSize = DvrOnMetadataChunkWriter.getFragmentSize(metaDataPacket);
			byte[] fragmentData = new byte[fragmentHeaderSize];
			
			pos = DvrOnMetadataChunkWriter.writeStartMOOF(fragmentData, pos, wContext);
            pos = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(fragmentData, pos, wContext, metaDataPacket);
			pos = DvrOnMetadataChunkWriter.writeStopMOOF(fragmentData, pos, wContext);
			
			chunkHeader = new DvrChunkHeader();
			PacketFragment pf = new PacketFragment(fragmentData, 0, fragmentHeaderSize);
			chunkHeader.setHeaderData(pf);
		}
		catch (Exception mp4Exception)
		{
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.replace(9 * 63,
"") + mp4Exception.toString());
			mp4Exception.printStackTrace();
		}
		
		return chunkHeader;
	}

	@SuppressWarnings("unchecked")
	private final List<DvrMediaPacket> getPacketsFromHolder(DvrPacketHolder packetHolder)
	{
		List<DvrMediaPacket> newPacketList = new ArrayList<DvrMediaPacket>();
		
		if (packetHolder.isGroup())
		{
			List<DvrPacketHolder> holders = packetHolder.getHolders();
			if (holders != null && !holders.isEmpty())
			{
				for (DvrPacketHolder holder : holders)
				{
					DvrMediaPacket newMediaPacket = toMediaPacket(holder);
					newPacketList.add(newMediaPacket);
				}
			}
		}
		else
		{
			DvrMediaPacket newMediaPacket = toMediaPacket(packetHolder);
			newPacketList.add(newMediaPacket);
		}
		
		return newPacketList;
	}
	
	/**
	 * Pairs the converted packet with the holder's getPacketTimecode90 value. Returns null for a
	 * group holder, or when toSmoothPacket does not handle the packet type.
	 */
	private final DvrMediaPacket toMediaPacket(DvrPacketHolder packetHolder)
	{
		DvrMediaPacket newMediaPacket = null;
		
		if (!packetHolder.isGroup())
		{
			SmoothStreamingMediaPacket smoothPacket = toSmoothPacket(packetHolder.getPacket());
			long ptimecode = packetHolder.getPacketTimecode90();
			if (smoothPacket != null)
			{
				newMediaPacket = new DvrMediaPacket(smoothPacket);
				newMediaPacket.setTimecode90(ptimecode);
			}
		}
		
		return newMediaPacket;
	}
	
	/**
	 * Drops FLV tag header bytes from the packet body according to the tag type and builds a
	 * SmoothStreamingMediaPacket from the rest of the buffer. Types other than 8, 9 and 18 give
	 * null. The timecode is the absolute timecode times 10000.
	 */
	private final SmoothStreamingMediaPacket toSmoothPacket(AMFPacket packetToChange)
	{
		SmoothStreamingMediaPacket newSmoothPacket = null;
		int packetType = packetToChange.getType();
		int packetSize = packetToChange.getSize();
        long packetTimecode = packetToChange.getAbsTimecode() * 10000L;
		
        byte[] packetBuffer = packetToChange.getData();
		// The first body byte holds the frame type and codec id for video, or the sound format for
		// audio.
		int headerByte = packetBuffer[0] & 0xFF;
		// Type 9 is an FLV video tag.
		if (packetType == 9)
		{
			int frameType = FLVUtils.getFrameType(headerByte);
			int codecId = FLVUtils.getVideoCodec(headerByte);

			// The composition time offset is read only for codec id 7 (AVC) with at least five
			// bytes, and it is scaled by 10000 like the timecode. Other codecs keep an offset of
			// 0.
			int ctts = 0;
			if (codecId == 7 && packetSize >= 5)
				ctts = FLVUtils.getVideoTimecodeOffset(packetBuffer) * 10000;

			PacketFragmentList tmpFragList = new PacketFragmentList();
			
			// Five bytes are skipped for every video packet: the header byte, the AVC packet type
			// and the three-byte composition time. Example: a 1,205-byte packet yields a
			// 1,200-byte fragment starting at offset 5.
			PacketFragment tmpFragment = new PacketFragment(packetBuffer, 5, packetSize - 5);
			tmpFragList.addPacketFragment(tmpFragment);

			newSmoothPacket = new SmoothStreamingMediaPacket();
			newSmoothPacket.setType(9);
			newSmoothPacket.getFragmentList().addPacketFragments(tmpFragList);
			newSmoothPacket.setTimecode(packetTimecode);
			newSmoothPacket.setCTTS(ctts);
			newSmoothPacket.setFrameType(frameType);
		}
		else if (packetType == 8)
		{
			// Audio tags drop one header byte, or two for codec id 10 (AAC), whose second byte is
			// the AAC packet type.
			int packetHeaderOffset = 1;

			int audioCodecId = FLVUtils.getAudioCodec(headerByte);
			if (audioCodecId == 10)
				packetHeaderOffset = 2;

			newSmoothPacket = new SmoothStreamingMediaPacket();
			newSmoothPacket.setType(8);
			newSmoothPacket.setTimecode(packetTimecode);

			PacketFragment tmpFragment = new PacketFragment(packetBuffer, packetHeaderOffset, packetSize - packetHeaderOffset);
			newSmoothPacket.getFragmentList().addPacketFragment(tmpFragment);
		}
		else if (packetType == 18)
		{			
			// Type 18 (script data) keeps the whole body, with no header bytes dropped.
			newSmoothPacket = new SmoothStreamingMediaPacket();
			newSmoothPacket.setType(18);
			newSmoothPacket.setTimecode(packetTimecode);

			PacketFragment tmpFragment = new PacketFragment(packetBuffer, 0, packetSize);
			newSmoothPacket.getFragmentList().addPacketFragment(tmpFragment);			
		}
		
		return newSmoothPacket;
	}

	
	/**
	 * Follows the same steps as the audio and video builders, but stores no codec info on the
	 * chunk. The holder's codec info still reaches the header through buildMp4Header.
	 */
	public DvrChunk createDvrDataChunk(long dvrStart, int chunkSequence, int chunkDuration, DvrPacketHolder packetHolder)
	{
		long packetStartTC = packetHolder.getPacketTimecode();
		long packetStartTC90 = packetHolder.getPacketTimecode90();
		long utcTimecode = packetHolder.getUtcTimecode();
		
		List<DvrMediaPacket> mediaPackets = getPacketsFromHolder(packetHolder);
		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(dvrStart);
		chunk.setDuration(chunkDuration);
		chunk.setUtcStart(utcTimecode);
		chunk.setPacketStart(packetStartTC);
		chunk.setPacketStart90(packetStartTC90);
		
		int computedBitrate = computeBitrate(chunkDuration, mediaPackets);
		chunk.setBitrate(computedBitrate);		
	
		DvrEncryptionInfoHolder holderToCopy = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder holderWithData = packetHolder.getEncryptions();		
		if (holderWithData != null && !CollectionUtils.isEmpty(holderWithData.getEncrypts()))
		{
			for (IDvrEncryptionInfo securityInfo : holderWithData.getEncrypts())
			{
				holderToCopy.addEncryption(securityInfo);
			}
		}
		chunk.setEncrypts(holderToCopy);		

		DvrChunkHeader mp4ChunkHeader = buildMp4Header(dvrStart, chunkSequence, chunkDuration, computedBitrate, packetHolder);
		byte[] chunkBuffer = buildChunkBytes(mediaPackets, mp4ChunkHeader);
		chunk.setBytes(chunkBuffer);

		return chunk;
	}
	
	/**
	 * Metadata chunks have zero duration and carry no bitrate, UTC start, codec or encryption
	 * data. packetStart90 is startTimecode times 90, so 1,000 becomes 90,000.
	 */
	public DvrChunk createDvrOnMetadataChunk(long dvrStart, long startTimecode, AMFPacket metaDataPacket)
	{
		DvrChunk chunk = new DvrChunk();
		
		chunk.setPacketStart(startTimecode);
		chunk.setPacketStart90(startTimecode * 90L);
		chunk.setDvrStart(dvrStart);
		chunk.setDuration(0);
		

		DvrChunkHeader mp4ChunkHeader = buildMetadataHeader(dvrStart, startTimecode, metaDataPacket);
		// The header array was allocated at exactly its fragment size with offset 0, so getBuffer
		// returns the whole chunk.
		byte[] chunkBuffer = mp4ChunkHeader.getHeaderData().getBuffer();
		chunk.setBytes(chunkBuffer);
		
		return chunk;
	}

	/**
	 * The rate is the total payload bytes times 8000, divided by chunkDuration. Example: 250,000
	 * bytes over a chunkDuration of 2000 give 250,000 * 8 * 1000 / 2000 = 1,000,000. The product
	 * is computed in long, and a duration of 0 or less yields 0 instead of dividing.
	 */
	private final int computeBitrate(long chunkDuration, List<DvrMediaPacket> dvrPackets)
	{
		int computedBitrate = 0;
		long totalBytes = 0;
		for (DvrMediaPacket packet : dvrPackets)
		{
			totalBytes += packet.getSmoothMediaPacket().getSize();
		}
		
		if (chunkDuration > 0)
		{
			long chunkBits = totalBytes * 8L * 1000L;	
			computedBitrate = (int)(chunkBits / chunkDuration);
		}
		return computedBitrate;
	}
}
