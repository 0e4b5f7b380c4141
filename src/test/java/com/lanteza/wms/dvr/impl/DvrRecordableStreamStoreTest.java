/*
 * Records audio chunks through a DvrRecordableStreamStore backed by temporary storage. It checks
 * the chunk indices, manifest and time map the store builds, including the rebasing after a jump
 * in packet time, and what a UTC delegate receives. The application instance and the stream
 * manager are proxies, and the manager feeds manifest additions and purges back into the store
 * under test. A small converter replaces chunk packing, so the chunks carry only their timing.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DvrRecordableStreamStoreTest
{
	/**
	 * JUnit creates a fresh directory for each test, and the manager proxy returns it as the DVR
	 * storage directory.
	 */
	@TempDir
	Path dir;

	/**
	 * The manager proxy reads this field each time it forwards a call, so it must be assigned
	 * before the store triggers any forwarding.
	 */
	private DvrRecordableStreamStore store;

	/**
	 * Gives proxies a non-null value for primitive returns, since a proxy returning null for a
	 * primitive return type throws; every other type gets null.
	 */
	static Object defaultValue(Class<?> type)
	{
		if (type == boolean.class)
			return false;
		if (type == int.class)
			return 0;
		if (type == long.class)
			return 0L;
		return null;
	}

	@SuppressWarnings("unchecked")
	private IDvrStreamManager createManager()
	{
		IApplicationInstance appInstance = (IApplicationInstance) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IApplicationInstance.class }, (p, m, args) -> {
			if (m.getName().equals("getContextStr"))
				return "dvrapp/_definst_";
			if (m.getName().equals("getDvrApplicationContext"))
				return new DvrApplicationContext(null);
			return defaultValue(m.getReturnType());
		});
		return (IDvrStreamManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDvrStreamManager.class }, (p, m, args) -> {
			switch (m.getName())
			{
			case "getContextStr":
				return "dvrapp/_definst_/";
			case "getApplicationInstance":
				return appInstance;
			case "getProperties":
				return new WMSProperties();
			case "getDvrFileSystemClass":
				return DvrDefaultFileSystem.class.getName();
			case "getDvrStorageDir":
				return dir.toString();
			case "addManifestEntries":
				// Manifest changes the store sends through its manager land back on the store
				// itself.
				store.addManifestEntries((List<DvrManifestEntry>) args[1]);
				return null;
			case "purgeManifestEntries":
				store.purgeEntries((DvrManifestEntryRangeGroup) args[1]);
				return null;
			default:
				return defaultValue(m.getReturnType());
			}
		});
	}

	/**
	 * Builds one audio holder of `packets` type-8 packets spaced packetDuration apart, starting at
	 * timecode, each also given that timecode times 90. For example, (5000, 4, 500) gives 5000,
	 * 5500, 6000 and 6500, and 450000 for the first packet.
	 */
	private static DvrPacketHolder audioChunk(long timecode, int packets, int packetDuration)
	{
		DvrPacketHolder group = new DvrPacketHolder();
		for (int i = 0; i < packets; i++)
		{
			AMFPacket packet = new AMFPacket(8, 1, 6);
			packet.addData(new byte[] { (byte) 0xAF, 1, 0x21, 0x10, 0x04, 0x60 }, 0, 6);
			packet.setTimecodes(packetDuration, timecode + i * packetDuration);
			group.addHolder(new DvrPacketHolder(packet, 8, 10, false, timecode + i * packetDuration, (timecode + i * packetDuration) * 90));
		}
		group.setType(8);
		group.setCodecInfo(new MediaCodecInfoAudio());
		return group;
	}

	// the MP4 chunk bytes of DvrPacketConverter stop at hidden atom names, so chunks here carry only their timing
	static class PlainChunkConverter implements IDvrPacketConverter
	{
		private DvrChunk chunk(long dvrStart, int chunkDuration, DvrPacketHolder holder)
		{
			DvrChunk chunk = new DvrChunk();
			chunk.setDvrStart(dvrStart);
			chunk.setDuration(chunkDuration);
			// All timing is copied from the holder; the body is always the same three bytes.
			chunk.setUtcStart(holder.getUtcTimecode());
			chunk.setPacketStart(holder.getPacketTimecode());
			chunk.setPacketStart90(holder.getPacketTimecode90());
			chunk.setBytes(new byte[] { 1, 2, 3 });
			return chunk;
		}

		public DvrChunk createDvrAudioChunk(long dvrStart, int chunkSequence, int chunkDuration, DvrPacketHolder audioHolder)
		{
			return chunk(dvrStart, chunkDuration, audioHolder);
		}

		public DvrChunk createDvrVideoChunk(long dvrStart, int chunkSequence, int chunkDuration, DvrPacketHolder videoHolder)
		{
			return chunk(dvrStart, chunkDuration, videoHolder);
		}

		public DvrChunk createDvrDataChunk(long dvrStart, int chunkSequence, int chunkDuration, DvrPacketHolder packetHolder)
		{
			return chunk(dvrStart, chunkDuration, packetHolder);
		}

		/**
		 * Produces no metadata chunk.
		 */
		public DvrChunk createDvrOnMetadataChunk(long dvrStart, long startTimecode, AMFPacket metaDataPacket)
		{
			return null;
		}
	}

	@Test
	void recordsChunksIntoManifestAndRebasesTimeOnPacketJump()
	{
		store = new DvrRecordableStreamStore(createManager(), "myStream_0")
		{
			@Override
			public void init()
			{
				super.init();
				// Assigned after super.init, so it overrides whatever converter super.init set.
				packetConverter = new PlainChunkConverter();
			}
		};
		store.init();
		assertTrue(store.startRecording());

		// Each call stores one 2000 ms chunk (four packets of 500 ms) and returns its index,
		// counting from 0.
		assertEquals(0, store.storeChunks(0, null, 2000, audioChunk(5000, 4, 500), 0, null).index);
		assertEquals(1, store.storeChunks(0, null, 2000, audioChunk(7000, 4, 500), 0, null).index);
		// Packet time jumps from 9000 to 60000, yet DVR time runs on: this chunk starts at DVR
		// 4000.
		assertEquals(2, store.storeChunks(0, null, 2000, audioChunk(60000, 4, 500), 0, null).index);

		IDvrManifest manifest = store.getManifest();
		assertTrue(manifest.hasAudio());
		assertEquals(3, manifest.getNextChunkIndex());
		// Chunk 1 starts 2000 into DVR time, while its packet time is 7000.
		assertEquals(2000, manifest.getRecordedEntryByIndex(8, 1).getStartTimecode());
		assertEquals(4000, store.getRecordedEntryByTime(8, 4000).getStartTimecode());
		assertEquals(7000, manifest.getRecordedEntryByIndex(8, 1).getPacketStartTime());

		IDvrTimeMap timeMap = manifest.getTimeMap();
		// The jump in packet time opened a second time-map entry.
		assertEquals(2, manifest.getRecordedEntries(998).size());
		// 6500 falls in the first span, which maps 5000 to 0: 6500 - 5000 = 1500.
		assertEquals(1500, timeMap.toDvr(6500, DvrTimeScale.PACKET_TIME));
		// 61000 falls in the span opened at packet time 60000, which maps to DVR 4000: 4000 + 1000
		// = 5000.
		assertEquals(5000, timeMap.toDvr(61000, DvrTimeScale.PACKET_TIME));
		// 4000 lies before the first recorded packet time, 5000.
		assertTrue(!timeMap.containsTime(4000, DvrTimeScale.PACKET_TIME));

		assertTrue(store.stopRecording());
		// After stopRecording, storing is refused and reported with index -1.
		assertEquals(-1, store.storeChunks(0, null, 2000, audioChunk(62000, 4, 500), 0, null).index);
	}

	@Test
	void utcDelegateGetsEachTracksFirstPacket()
	{
		List<AMFPacket> firstPackets = new ArrayList<AMFPacket>();
		store = new DvrRecordableStreamStore(createManager(), "myStream_0")
		{
			@Override
			public void init()
			{
				super.init();
				packetConverter = new PlainChunkConverter();
				// Captures the fourth and seventh arguments, which the assertions below compare
				// with the first audio packet and the first video packet, and returns the first
				// argument unchanged.
				utcDelegate = (IDvrChunkUtcDelegate) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDvrChunkUtcDelegate.class }, (p, m, args) -> {
					firstPackets.add((AMFPacket) args[3]);
					firstPackets.add((AMFPacket) args[6]);
					return args[0];
				});
			}
		};
		store.init();
		assertTrue(store.startRecording());

		DvrPacketHolder audio = audioChunk(5000, 4, 500);
		DvrPacketHolder video = new DvrPacketHolder(new AMFPacket(9, 1, 5), 9, 7, false, 5000, 450000);
		// The first call carries both a video holder and an audio chunk; the second call carries
		// audio only.
		store.storeChunks(2000, video, 2000, audio, 0, null);
		store.storeChunks(0, null, 2000, audioChunk(7000, 4, 500), 0, null);

		assertSame(DvrPacketHolder.getFirstPacket(audio), firstPackets.get(0));
		assertSame(video.getPacket(), firstPackets.get(1));
		// Index 3 is the second call's video slot, which is null because that call had no video.
		assertNull(firstPackets.get(3));
	}
}
