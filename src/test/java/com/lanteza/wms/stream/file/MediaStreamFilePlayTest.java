/*
 * Tests MediaStreamFilePlay playback and the playlist helpers it relies on. MP4StyleReader is a
 * reader registered under "mp4" that emits one audio/video step every 500 ms up to a 10-second
 * duration. It sends the video codec config through MediaReaderH264 whenever the cursor no longer
 * holds it. startPlay builds a client, stream and vhost from proxies so playback can run, and play
 * runs a number of rounds into one byte buffer. Other tests check playlist replace and append,
 * cursor interrupts, the video frame filter, and codec config change detection.
 */
package com.lanteza.wms.stream.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class MediaStreamFilePlayTest
{
	/**
	 * MediaStreamFilePlay creates the reader from its class name, so it must be a public static
	 * class with a no-argument constructor.
	 */
	public static class MP4StyleReader implements IMediaReader
	{
		private boolean open = false;
		/**
		 * The timecode of the next step in milliseconds. It moves forward 500 per step, and seek
		 * and rewind set it.
		 */
		private long nextTC = 0;
		/**
		 * Used only to send the codec config in the same form as the H.264 reader.
		 */
		private final MediaReaderH264 h264 = new MediaReaderH264();

		public int writePackets(IMediaStream stream, OutputStream out, AMFObj amfAudio, AMFObj amfVideo, AMFObj amfData, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] trackStats, FastPlaySettings fastPlaySettings, boolean isPaused)
		{
			int count = 0;
			// A round writes every step up to the write window's maximum timecode, without passing
			// the duration. With maxTC 2000 from 0, it writes 0, 500, ..., 2000, five steps.
			for (; nextTC <= writeControl.getMaxTC() && nextTC <= getDuration(); nextTC += 500, count++)
			{
				// the video codec config goes first, again after a seek has cleared it, as MediaReaderH264 sends it
				boolean abs = cursor.isSendAbsVideoTC();
				cursor.setSendAbsVideoTC(false);
				// compareAndSetVideoCodecConfig returns false when the stored config differs or
				// was cleared, and stores the new one. So the config goes out on the first step
				// and again only after a seek or reset. An absolute timecode adds the start
				// offset; otherwise it is the delta from the last video timecode.
				if (!cursor.compareAndSetVideoCodecConfig(new byte[] {1}))
					h264.sendVideoTrakData((int)(abs ? nextTC + cursor.getStartTCOffset() : nextTC - cursor.getLastVideoTC()), abs, stream, out, amfVideo, cursor, writeControl, writeResults, trackStats, isPaused, new byte[] {1});
				cursor.setLastAudioTC(nextTC);
				cursor.setLastVideoTC(nextTC);
				writeResults.incAudioPackets();
				writeResults.incVideoPackets();
				writeResults.setLastTC(nextTC);
			}
			// nextTC only passes 10000 after the step at 10000 has been written, so the end is
			// reported only once the whole duration has gone out.
			writeResults.setHitEnd(nextTC > getDuration());
			return count;
		}

		public long getDuration() { return 10000; }
		public void open(String basePath, String mediaName) { open = true; }
		public boolean isOpen() { return open; }
		public void close() { open = false; }
		public void rewind() { nextTC = 0; }
		public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName) { }
		public void setMediaReaderItem(MediaReaderItem mediaReaderItem) { }
		public void setProperties(WMSProperties properties) { }
		public void startPlayback() { }
		/**
		 * The seek moves the next step straight to the requested time and reports it back.
		 */
		public PlaylistSeekResult seek(long timecode, int seekMode) { nextTC = timecode; return new PlaylistSeekResult(timecode); }
		public IMediaReaderStreamPosition getStreamPosition() { return null; }
		public void setStreamPosition(IMediaReaderStreamPosition streamPosition) { }
		public long getLength() { return 0; }
		public String getPath() { return null; }
		public String getMediaExtension() { return "mp4"; }
		public List<ByteBuffer> getMetadata() { return null; }
		public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] trackStats, FastPlaySettings fastPlaySettings) { return 0; }
		public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj amfAudio, AMFObj amfVideo, AMFObj amfData, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] trackStats, FastPlaySettings fastPlaySettings, boolean isPaused) { return 0; }
		public int sendZeroLengthPacket(int type, int timecode, boolean isAbs, IMediaStream stream, OutputStream out, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] trackStats, boolean isPaused) { return 0; }
	}

	/**
	 * Builds a proxy that answers methods named in answers with the given value. Any other method
	 * gets the primitive default from a one-element array, or null, so primitive returns never
	 * unbox null.
	 */
	public static Object proxy(Class<?> type, Map<String, Object> answers)
	{
		return Proxy.newProxyInstance(MediaStreamFilePlayTest.class.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
			if (answers.containsKey(method.getName()))
				return answers.get(method.getName());
			Class<?> returnType = method.getReturnType();
			return returnType.isPrimitive() && returnType != void.class ? Array.get(Array.newInstance(returnType, 1), 0) : null;
		});
	}

	private static MediaStreamFilePlay startPlay()
	{
		MediaReaderList readers = new MediaReaderList();
		// Maps the "mp4" extension to MP4StyleReader, so that setName with "mp4" below plays
		// through this reader.
		readers.getMediaReaderDefs().put("mp4", new MediaReaderItem("mp4", MP4StyleReader.class.getName()));
		IVHost vhost = (IVHost)proxy(IVHost.class, Map.of("getMediaReaders", readers));
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, Map.of("getVHost", vhost, "getStreamProperties", new WMSProperties(), "getMediaReaderProperties", new WMSProperties()));
		MediaStreamMap streams = new MediaStreamMap(appInstance);
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(streams, 1, new WMSProperties());
		Client client = new Client(vhost, 1);
		// The client is marked connected and the stream marked playing, so play actually writes
		// packets.
		client.setIsConnected(true);
		client.addPlayStreams(stream);
		stream.setClient(client);
		stream.setIsPlaying(true);

		MediaStreamFilePlay filePlay = new MediaStreamFilePlay();
		filePlay.init(stream, streams);
		filePlay.setName("sample", null, "mp4", null, 0, -1, 1);
		// A 20-second buffer time is wider than the 10-second file, which lets the rounds reach
		// the end instead of stopping at a short window.
		filePlay.setBufferTime(20000);
		return filePlay;
	}

	private static byte[] play(MediaStreamFilePlay filePlay, int rounds)
	{
		IMediaStream stream = filePlay.getParent();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < rounds; i++)
			filePlay.play(out, stream.getRespAMFAudioObj(), stream.getRespAMFVideoObj(), stream.getRespAMFDataObj(), new long[6]);
		return out.toByteArray();
	}

	// a message header of the absolute form: time, length, type after a format 0 chunk byte
	private static boolean hasAbsMessage(byte[] out, int time, int len, int type)
	{
		// Time is the 3-byte timestamp, length a 3-byte field with only its low byte set (so len
		// must be under 256), and type the message type; the preceding byte must have format bits
		// 00.
		byte[] header = {(byte)(time >> 16), (byte)(time >> 8), (byte)time, 0, 0, (byte)len, (byte)type};
		// Starts at 1 so that a chunk basic header byte can precede the match.
		for (int i = 1; i + header.length <= out.length; i++)
			if ((out[i - 1] & 0xC0) == 0 && Arrays.equals(out, i, i + header.length, header, 0, header.length))
				return true;
		return false;
	}

	@Test
	public void mp4StylePlaybackRunsPastTheTimecodeWindowToItsEnd()
	{
		MediaStreamFilePlay filePlay = startPlay();
		play(filePlay, 3);
		// Three rounds are enough to reach the 10000 ms duration, and the first playlist item
		// records it as its stop time.
		assertEquals(10000, filePlay.playlist.get(0).getStopTC());
	}

	@Test
	public void seekDuringMP4StylePlayGoesOnFromTheSeekTime()
	{
		MediaStreamFilePlay filePlay = startPlay();
		play(filePlay, 1);
		// The seek comes after one round, so packets have already gone out, and then it must
		// restart from 5000.
		filePlay.seek(5000);
		byte[] out = play(filePlay, 3);
		// After the seek there must be an absolute zero-length audio message at 5000, and an
		// absolute 6-byte video message at 5000 carrying the resent codec config.
		assertTrue(hasAbsMessage(out, 5000, 0, 8));
		assertTrue(hasAbsMessage(out, 5000, 6, 9));
	}

	@Test
	public void playResetReplacesPlaylistAndAppendAddsToIt()
	{
		MediaStreamMap streams = new MediaStreamMap(null);
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(streams, 1, new WMSProperties());
		MediaStreamFilePlay filePlay = new MediaStreamFilePlay();
		filePlay.init(stream, streams);
		// With an empty playlist there is nothing to play, so play returns false.
		assertFalse(filePlay.play());

		filePlay.setName("intro", null, "mp4", null, 0, -1, 1);
		// A reset value of 0 appends to the playlist. Start 5 and length 10 are given in seconds
		// and stored as 5000.0 and 10000.0 ms.
		filePlay.setName("main", null, "flv", null, 5, 10, 0);
		assertTrue(filePlay.play());
		assertEquals(2, filePlay.playlist.size());
		assertEquals("main", filePlay.playlist.get(1).getName());
		assertEquals(5000.0, filePlay.playlist.get(1).getPlayStart());
		assertEquals(10000.0, filePlay.playlist.get(1).getPlayLen());

		// A reset value of 3 replaces the playlist, leaving only the new mp3 item.
		filePlay.setName("other", null, "mp3", null, 0, -1, 3);
		assertEquals(1, filePlay.playlist.size());
		assertEquals("mp3", filePlay.playlist.get(0).getStreamExt());
	}

	@Test
	public void interruptOnlyBreaksReaderThatIsRunning()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		// Outside a reader an interrupt does not set the break flag.
		cursor.setInterruptPlay();
		assertFalse(cursor.isBreakLoop());

		// Inside a reader the interrupt breaks the loop, and leaving the reader clears the flag
		// again.
		cursor.enterReader();
		cursor.setInterruptPlay();
		assertTrue(cursor.isBreakLoop());
		cursor.leaveReader();
		assertFalse(cursor.isBreakLoop());
	}

	@Test
	public void videoFilterPassesOnlySelectedFrameTypes()
	{
		PlaylistWriteControl writeControl = new PlaylistWriteControl();
		// With no filter every frame type passes. The frame type is the high nibble: 0x17 is 1,
		// 0x27 is 2.
		assertTrue(writeControl.testVideoFrame(0x17));
		assertTrue(writeControl.testVideoFrame(0x27));
		// Filter 1 lets only frame type 1 through, so 0x27 and 0x37 are refused until reset
		// removes the filter.
		writeControl.setVideoFilter(1);
		assertTrue(writeControl.testVideoFrame(0x17));
		assertFalse(writeControl.testVideoFrame(0x27));
		assertFalse(writeControl.testVideoFrame(0x37));
		writeControl.reset();
		assertTrue(writeControl.testVideoFrame(0x37));
	}

	@Test
	public void codecConfigIsResentOnlyWhenItChanges()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		// Returns false and stores the bytes when they differ from the stored config, and true
		// when they are the same. A change in any byte, such as 2 to 3, counts as new.
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2}));
		assertTrue(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2}));
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 3}));
		// reset clears the stored config, so even bytes equal to the last ones count as new again.
		cursor.reset();
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 3}));
	}
}
