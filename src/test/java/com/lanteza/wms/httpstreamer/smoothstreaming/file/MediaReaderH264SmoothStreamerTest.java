/*
 * Checks that a Smooth Streaming index entry splits an MP4 source into one fragment per key-frame
 * group and reads the right file bytes for a fragment request. SourceReader fills the container
 * and cursor in memory as parsing a fragmented MP4 would, with one avc1 track of four 10-byte,
 * 1000 ms samples and key frames at samples 0 and 2. Its file reader serves bytes out of FILE. The
 * test registers SourceReader as the "mp4" media reader through proxies of IVHost and
 * IApplicationInstance and opens the entry. It then checks fragment timecodes and bitrate, and
 * finally compares the packets gathered for the second fragment with file bytes 20 to 39.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class MediaReaderH264SmoothStreamerTest
{
	// four 1 s H.264 frames of 10 bytes in two key-frame groups
	private static final byte[] FILE = new byte[40];
	static
	{
		// Each byte equals its own offset, so the bytes a packet carries show exactly which file
		// range was read.
		for (int i = 0; i < FILE.length; i++)
			FILE[i] = (byte)i;
	}

	// the MP4 reader opens no file (its random access reader class name is hidden): its container is filled as the parser fills it
	public static class SourceReader extends MediaReaderH264SmoothStreamer
	{
		/**
		 * Holds the chunk from the last fillChunkVideo call, so the test can inspect the packets
		 * read for a fragment request.
		 */
		MediaReaderH264Chunk chunk = null;

		@Override
		public void open(String basePath, String mediaName)
		{
			container = new QTMediaContainer("", 0, 0, 0);
			container.setMoovAtom(new QTAtommoov("moov", 0, 0, 8));
			container.setFragmented(true);
			QTAtomtrak trak = new QTAtomtrak("trak", 0, 0, 8);
			QTAtommdia mdia = new QTAtommdia("mdia", 0, 0, 8);
			QTAtomminf minf = new QTAtomminf("minf", 0, 0, 8);
			QTAtomstbl stbl = new QTAtomstbl("stbl", 0, 0, 8);
			stbl.addDataType("avc1");
			AVCCData avcc = new AVCCData();
			avcc.setAvccBytes(new byte[] {1, 0x42, 0, 0x1e, (byte)0xff, (byte)0xe1, 0, 2, 0x67, 0x42, 1, 0, 2, 0x68, (byte)0xce});
			stbl.addAVCCData(avcc);
			minf.setStblAtom(stbl);
			mdia.setMinfAtom(minf);
			mdia.setTimescale(1000);
			mdia.setDuration(4000);
			trak.setMdiaAtom(mdia);
			container.getMoovAtom().addTrak(trak);
			// The track is both added to moov and put under id 1; getFragmentTrakData(1) and
			// getVideoTrack(0) below rely on that.
			container.getMoovAtom().putTrack(1, trak);

			QTFragmentTrakData data = container.getFragmentTrakData(1);
			// The sample count is raised before the per-sample entries are added, in the same
			// order H264CursorTest's addRun uses.
			data.incCurrentSample(4);
			for (int i = 0; i < 4; i++)
			{
				data.addTimeToSample(1000);
				data.addSampleSize(10);
				data.addCTTS(0);
			}
			// Key frames at samples 0 and 2 make two groups, samples 0–1 and 2–3, so the entry
			// builds fragments starting at 0 s and 2 s.
			data.addSyncSample(0);
			data.addSyncSample(2);
			// One chunk holds all four samples and starts at file offset 0, so sample i lies at
			// bytes 10·i to 10·i + 9.
			data.addChunk(4, 1);
			data.addChunkFileOffset(0);
			// Called after all samples are added and before the cursor is built from the video
			// track.
			container.flush();
			cursor = new H264Cursor(container.getMoovAtom().getVideoTrack(0), null, null, cursorType);

			// The position lives in an array so the lambda can change it. Seek records the offset,
			// and read copies the requested length from FILE at that offset into the caller's
			// array. Read does not move the position, so each read starts at the last seek.
			long[] pos = {0};
			videoFileStream = (IRandomAccessReader)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IRandomAccessReader.class}, (p, m, a) -> {
				if (m.getName().equals("seek"))
					pos[0] = (Long)a[0];
				if (!m.getName().equals("read"))
					return null;
				System.arraycopy(FILE, (int)pos[0], (byte[])a[0], (Integer)a[1], (Integer)a[2]);
				return a[2];
			});
		}

		@Override
		public void fillChunkVideo(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
		{
			super.fillChunkVideo(httpSession, chunk);
			this.chunk = chunk;
		}
	}

	@Test
	public void entryGetsAFragmentPerKeyFrameGroupAndAFragmentRequestReadsItsSamples()
	{
		MediaReaderItem readerItem = new MediaReaderItem("mp4", SourceReader.class.getName());
		readerItem.setFileExtension("mp4");
		MediaReaderList readers = new MediaReaderList();
		readers.getMediaReaderDefs().put("mp4", readerItem);
		// The vhost proxy answers only getMediaReaders; every other call returns null.
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IVHost.class}, (p, m, a) -> m.getName().equals("getMediaReaders") ? readers : null);
		// The array lets the lambda return a map that is created after the proxy, because
		// MediaStreamMap itself needs the application instance.
		MediaStreamMap[] streams = new MediaStreamMap[1];
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IApplicationInstance.class}, (p, m, a) -> {
			switch (m.getName())
			{
				case "getVHost": return vhost;
				case "getStreams": return streams[0];
				case "getStreamStoragePath": return "";
			}
			// Calls returning WMSProperties get a fresh, empty instance. Primitive returns get
			// their zero value, read from a new one-element array, and everything else gets null.
			if (m.getReturnType() == WMSProperties.class)
				return new WMSProperties();
			return m.getReturnType().isPrimitive() && m.getReturnType() != void.class ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null;
		});
		streams[0] = new MediaStreamMap(appInstance);

		// The entry finds its reader through the "mp4" extension, which readerItem is registered
		// under.
		HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry("sample", "mp4", "0");
		entry.setVideo(true);
		entry.open(new HTTPStreamerSessionSmoothStreamer(), appInstance, 2, 1);

		// timecodes in 100 ns units
		assertEquals(List.of(0L, 20000000L), List.copyOf(entry.getVideoFrags().keySet()));
		// The second fragment runs from sample 2 at 2 s to the end of sample 3 at 4 s, that is
		// 40,000,000 units.
		assertEquals(40000000L, entry.getVideoFrags().get(20000000L).endTimecode);
		// 40 bytes over 4 s: 320 bits / 4 s = 80.
		assertEquals(80, entry.getMediaInfoVideo().getVideoBitrate());

		// the fragment's header stops at the MP4 writer's empty atom names: its media data is checked where the reader reads it
		entry.getVideoFragment(20000000L, 0, false);
		// The entry's media reader is the SourceReader created from the registered class name, so
		// its captured chunk is available here.
		List<MediaReaderH264Packet> packets = ((SourceReader)entry.mediaReader).chunk.packets;
		assertEquals(2, packets.size());
		byte[] media = new byte[20];
		for (int i = 0; i < packets.size(); i++)
			System.arraycopy(packets.get(i).getPacket().getData(), 5, media, i * 10, 10);
		// Samples 2 and 3 live at offsets 20 to 39, so the second fragment must carry exactly
		// those bytes.
		assertArrayEquals(Arrays.copyOfRange(FILE, 20, 40), media);
	}
}
