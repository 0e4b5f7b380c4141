/*
 * Records three video samples and two audio samples through a QTWriterContext, with the audio
 * written between the video samples, then flushes the context. It checks each track's sample
 * tables by reading their first block as fixed-width big-endian integers. rows turns a table block
 * into a flat list of values, and str joins them with spaces so a whole table compares as one
 * string. The durations, the context duration and the next track id are checked last.
 */
package com.lanteza.wms.mediawriter.h264.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.jupiter.api.Test;

public class QTWriterContextTrackTest
{
	/**
	 * Returns an empty array when the table has no block yet. Values are read big-endian, and a
	 * trailing partial value is dropped by the integer division.
	 */
	private static long[] rows(QTWriterContextTrackAtomBase table, int bytesPerValue)
	{
		byte[] block = table.getBlock(0);
		if (block == null)
			return new long[0];
		long[] ret = new long[block.length / bytesPerValue];
		for (int i = 0; i < ret.length; i++)
		{
			long value = 0;
			for (int j = 0; j < bytesPerValue; j++)
				value = (value << 8) | (block[i * bytesPerValue + j] & 0xff);
			ret[i] = value;
		}
		return ret;
	}

	private static String str(long[] values)
	{
		StringBuffer ret = new StringBuffer();
		for (long value : values)
			ret.append(value).append(' ');
		return ret.toString().trim();
	}

	@Test
	public void recordedSamplesFillTheSampleTables() throws Exception
	{
		File file = File.createTempFile("qtwriter", ".mp4");
		file.deleteOnExit();
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		try
		{
			QTWriterContext context = new QTWriterContext();
			QTWriterContextTrack video = context.getVideoTrack();
			QTWriterContextTrack audio = context.getAudioTrack();
			// With a timescale of 1000 the audio timecodes 0 and 20 are passed through unchanged,
			// while video timecodes go through millisToTimecode.
			audio.setTimescale(1000);
			byte[] data = new byte[10];

			video.addPacket(out, data, 0, 10, true, video.millisToTimecode(0), 0);
			// The last argument ends up in CTTS ("1 0 1 3600 1 0" gives one sample per offset).
			// STTS "3 3600" shows 40 ms became 3600 ticks.
			video.addPacket(out, data, 0, 8, false, video.millisToTimecode(40), 3600);
			audio.addPacket(out, data, 0, 4, false, 0);
			audio.addPacket(out, data, 0, 4, false, 20);
			// The audio samples break the video run. Video samples of 10 and 8 bytes at offset 0
			// form chunk 1, audio of 4+4 bytes sits at 18, and the 6-byte video sample at 26
			// starts chunk 2. That gives STSC rows (1,2,1) and (2,1,1), and STCO "0 26".
			video.addPacket(out, data, 0, 6, true, video.millisToTimecode(80), 0);
			context.flush(out);

			// samples written one after another form a chunk; a chunk row is added when the samples per chunk change
			assertEquals("1 2 1 2 1 1", str(rows(video.getSTSC(), 4)));
			assertEquals("0 26", str(rows(video.getSTCO(), 8)));
			assertEquals("10 8 6", str(rows(video.getSTSZ(), 4)));
			assertEquals("1 3", str(rows(video.getSTSS(), 4)));
			assertEquals("3 3600", str(rows(video.getSTTS(), 4)));
			assertEquals("1 0 1 3600 1 0", str(rows(video.getCTTS(), 4)));
			assertEquals("1 2 1", str(rows(audio.getSTSC(), 4)));
			assertEquals("18", str(rows(audio.getSTCO(), 8)));
			assertEquals("2 20", str(rows(audio.getSTTS(), 4)));

			// Three video samples of 3600 ticks each give 10800. Converted to the context
			// timescale this is 120, which the context also reports as its duration. Two tracks
			// leave 3 as the next track id.
			assertEquals(10800, video.getDuration());
			assertEquals(120, video.getDuration(context.getTimescale()));
			assertEquals(120, context.getDuration());
			assertEquals(3, context.getNextTrackId());
		}
		finally
		{
			out.close();
		}
	}
}
