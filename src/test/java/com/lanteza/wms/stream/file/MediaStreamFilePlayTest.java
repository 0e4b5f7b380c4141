package com.lanteza.wms.stream.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import org.junit.jupiter.api.Test;

public class MediaStreamFilePlayTest
{
	@Test
	public void playResetReplacesPlaylistAndAppendAddsToIt()
	{
		MediaStreamMap streams = new MediaStreamMap(null);
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(streams, 1, new WMSProperties());
		MediaStreamFilePlay filePlay = new MediaStreamFilePlay();
		filePlay.init(stream, streams);
		assertFalse(filePlay.play());

		filePlay.setName("intro", null, "mp4", null, 0, -1, 1);
		filePlay.setName("main", null, "flv", null, 5, 10, 0);
		assertTrue(filePlay.play());
		assertEquals(2, filePlay.playlist.size());
		assertEquals("main", filePlay.playlist.get(1).getName());
		assertEquals(5000.0, filePlay.playlist.get(1).getPlayStart());
		assertEquals(10000.0, filePlay.playlist.get(1).getPlayLen());

		filePlay.setName("other", null, "mp3", null, 0, -1, 3);
		assertEquals(1, filePlay.playlist.size());
		assertEquals("mp3", filePlay.playlist.get(0).getStreamExt());
	}

	@Test
	public void interruptOnlyBreaksReaderThatIsRunning()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.setInterruptPlay();
		assertFalse(cursor.isBreakLoop());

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
		assertTrue(writeControl.testVideoFrame(0x17));
		assertTrue(writeControl.testVideoFrame(0x27));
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
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2}));
		assertTrue(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2}));
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 3}));
		cursor.reset();
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 3}));
	}
}
