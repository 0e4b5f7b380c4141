/*
 * Checks that fragment runs gathered into QTFragmentTrakData become sample tables that a cursor
 * walks. track builds the trak, mdia, minf and stbl chain and registers it under an id. addRun
 * appends one trun's samples, marking a key sample if asked and adding one chunk per run. The
 * container's flush is called only after all runs and offsets are in. The first test walks one
 * track's locations, times, key frames and lookups; the second interleaves a video and an audio
 * track by time.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import org.junit.jupiter.api.Test;

public class H264CursorTest
{
	private static QTAtomtrak track(QTAtommoov moov, int trackId, long timescale)
	{
		QTAtomtrak trak = new QTAtomtrak("trak", 0, 0, 8);
		QTAtommdia mdia = new QTAtommdia("mdia", 0, 0, 8);
		QTAtomminf minf = new QTAtomminf("minf", 0, 0, 8);
		minf.setStblAtom(new QTAtomstbl("stbl", 0, 0, 8));
		mdia.setMinfAtom(minf);
		mdia.setTimescale(timescale);
		trak.setMdiaAtom(mdia);
		moov.putTrack(trackId, trak);
		return trak;
	}

	// sample tables of a fragmented file, gathered the way the parser does for each trun
	private static void addRun(QTFragmentTrakData data, int[] sizes, int duration, int[] ctts, boolean firstIsKey)
	{
		// The sample count before the run is the index of its first sample, which becomes the key
		// sample.
		int start = data.getCurrentSample();
		data.incCurrentSample(sizes.length);
		for (int i = 0; i < sizes.length; i++)
		{
			data.addTimeToSample(duration);
			data.addSampleSize(sizes[i]);
			if (i == 0 && firstIsKey)
				data.addSyncSample(start);
			data.addCTTS(ctts == null ? 0 : ctts[i]);
		}
		data.addChunk(sizes.length, 1);
	}

	@Test
	public void fragmentsBecomeSampleTablesTheCursorWalks()
	{
		QTMediaContainer container = new QTMediaContainer("", 0, 0, 0);
		QTAtommoov moov = new QTAtommoov("moov", 0, 0, 8);
		container.setMoovAtom(moov);
		container.setFragmented(true);
		QTAtomtrak trak = track(moov, 1, 1000);

		QTFragmentTrakData data = container.getFragmentTrakData(1);
		addRun(data, new int[]{10, 20, 30}, 1000, new int[]{0, 2000, 0}, true);
		// The first run's chunk starts at 100, so its samples sit at 100, 110 and 130 with times
		// 0, 1000 and 2000.
		data.addChunkFileOffset(100);

		// a run without a data offset starts at the data of the mdat that follows its moof
		QTAtommoof moof = new QTAtommoof("moof", 0, 0, 8);
		QTFragmentMfhdData mfhd = moof.getFragmentTrakData(1);
		// Set before the run is added so the run takes the mdat offset that setMdatFileOffset
		// supplies: 500, giving samples at 500 and 505.
		mfhd.doFileoffset = true;
		addRun(data, new int[]{5, 5}, 1000, null, true);
		moof.setMdatFileOffset(500, container);
		container.flush();

		QTMediaCursor cursor = new QTMediaCursor(trak);
		// 3 + 2 samples.
		assertEquals(5, cursor.getSampleCount());
		assertEquals(100, cursor.getFileLoc());
		assertTrue(cursor.isKeyFrame());
		assertTrue(cursor.moveNextSample());
		assertEquals(110, cursor.getFileLoc());
		assertEquals(20, cursor.getSize());
		assertEquals(1000, cursor.getTimeMillis());
		// The second sample's CTTS of 2000 in timescale 1000 is 2000 ms.
		assertEquals(2000, cursor.getCTTSMillis());
		assertFalse(cursor.isKeyFrame());
		assertTrue(cursor.moveToSample(3));
		assertEquals(500, cursor.getFileLoc());
		assertTrue(cursor.moveNextSample());
		assertEquals(505, cursor.getFileLoc());
		assertEquals(4000, cursor.getTimeMillis());
		assertFalse(cursor.moveNextSample());

		// Key samples are 0 and 3; from sample 2 the second argument picks either the earlier one
		// or the later one.
		assertEquals(0, cursor.findKeySample(2, 1));
		assertEquals(3, cursor.findKeySample(2, 2));
		assertEquals(3, cursor.findKeySample(2, 3));
		// 2500 ms falls in the sample covering 2000 to 3000.
		assertEquals(2, cursor.timecodeToSample(2500));
		// 10 + 20 + 30 + 5 + 5 = 70.
		assertEquals(70, cursor.getTotalTrackSize());
	}

	@Test
	public void playbackInterleavesTracksByTime()
	{
		QTMediaContainer container = new QTMediaContainer("", 0, 0, 0);
		QTAtommoov moov = new QTAtommoov("moov", 0, 0, 8);
		container.setMoovAtom(moov);
		container.setFragmented(true);
		QTAtomtrak video = track(moov, 1, 1000);
		QTAtomtrak audio = track(moov, 2, 1000);

		QTFragmentTrakData videoData = container.getFragmentTrakData(1);
		addRun(videoData, new int[]{100, 100}, 1000, null, true);
		videoData.addChunkFileOffset(1000);
		QTFragmentTrakData audioData = container.getFragmentTrakData(2);
		// Audio has four 500 ms samples from offset 50 and no key marks; video has two 1000 ms
		// samples at 1000 and 1100. Type 8 is the audio track and type 9 the video track.
		addRun(audioData, new int[]{10, 10, 10, 10}, 500, null, false);
		audioData.addChunkFileOffset(50);
		container.flush();

		H264Cursor cursor = new H264Cursor(video, audio, null);
		StringBuffer order = new StringBuffer();
		while (!cursor.isAtEnd())
		{
			order.append(cursor.getCurrentType()).append('@').append(cursor.getTimeMillis()).append(' ');
			cursor.moveNextSample();
		}
		// at equal times the sample earlier in the file comes first
		assertEquals("8@0 9@0 8@500 8@1000 9@1000 8@1500 ", order.toString());

		H264CursorPosition position = new H264CursorPosition();
		position.videoSample = 1;
		position.videoAtEnd = false;
		// The position's audio fields stay at their defaults, and the cursor then reports audio at
		// its end, so the current sample is video sample 1 at 1100.
		cursor.setCurrentPosition(position);
		assertEquals(9, cursor.getCurrentType());
		assertEquals(1100, cursor.getFileLoc());
		assertTrue(cursor.isAtAudioEnd());
	}
}
