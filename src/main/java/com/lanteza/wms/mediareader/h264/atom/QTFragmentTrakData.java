/*
 * Collects one track's sample tables from the fragments of a file as big-endian byte streams, then
 * turns them into table buffers on a QTAtomstbl. Callers feed values one sample at a time, in
 * sample order. Durations and composition offsets are merged into runs: the last value and its
 * count stay pending and are written out only when a different value arrives. apply must therefore
 * append the pending run once at the end. apply does nothing when no sample size was added.
 * currentSample is a separate counter that callers advance themselves through incCurrentSample.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.io.ByteArrayOutputStream;

/*
 * sample tables of one track gathered from the fragments (moof/traf/trun) of a fragmented file
 */
public class QTFragmentTrakData
{
	private int trakId = 0;
	private int currentSample = 0;
	private ByteArrayOutputStream timeToSample = new ByteArrayOutputStream();
	/**
	 * Starting at -1 with a count of 0 means the first duration never triggers a write.
	 */
	private int lastDuration = -1;
	private int lastDurationCount = 0;
	private ByteArrayOutputStream sampleSizes = new ByteArrayOutputStream();
	private ByteArrayOutputStream ctts = new ByteArrayOutputStream();
	private int lastCTTS = 0;
	private int lastCTTSCount = 0;
	private boolean hasCTTS = false;
	private ByteArrayOutputStream syncSamples = new ByteArrayOutputStream();
	private int syncSampleCount = 0;
	private ByteArrayOutputStream sampleToChunk = new ByteArrayOutputStream();
	private int chunkCount = 0;
	private ByteArrayOutputStream chunkOffsets = new ByteArrayOutputStream();
	private int sampleCount = 0;

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	public int getTrakId()
	{
		return trakId;
	}

	public int getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	/**
	 * Writes the low len bytes of value, most significant first: 0x01020304 with len 4 gives 01 02
	 * 03 04, and len 8 writes a full long offset.
	 */
	private static void write(ByteArrayOutputStream out, long value, int len)
	{
		for (int i = len - 1; i >= 0; i--)
			out.write((int)((value >> (8 * i)) & 0xff));
	}

	public void addTimeToSample(int duration)
	{
		// A run is written only when the value changes: durations 10, 10, 20 write (2, 10) when 20
		// arrives and leave (1, 20) pending.
		if (duration != lastDuration && lastDurationCount > 0)
		{
			write(timeToSample, lastDurationCount, 4);
			write(timeToSample, lastDuration, 4);
			lastDurationCount = 0;
		}
		lastDuration = duration;
		lastDurationCount++;
	}

	public void addSampleSize(int size)
	{
		write(sampleSizes, size, 4);
		sampleCount++;
	}

	public void addCTTS(int offset)
	{
		// Only a nonzero offset turns the table on, so a track whose offsets are all 0 gets no
		// ctts table, even though its runs are still collected.
		if (offset != 0)
			hasCTTS = true;
		if (offset != lastCTTS && lastCTTSCount > 0)
		{
			write(ctts, lastCTTSCount, 4);
			write(ctts, lastCTTS, 4);
			lastCTTSCount = 0;
		}
		lastCTTS = offset;
		lastCTTSCount++;
	}

	/*
	 * zero based sample number of a sync sample
	 */
	public void addSyncSample(int sample)
	{
		// Stored plus one because the sync table holds one-based numbers: sample 0 is written as
		// 1.
		write(syncSamples, sample + 1, 4);
		syncSampleCount++;
	}

	public void addChunk(int samplesPerChunk, int sampleDescriptionIndex)
	{
		// Each call adds one sample-to-chunk row whose first chunk is the running count, so rows
		// are numbered 1, 2, 3; a description index of 0 or less is written as 1.
		chunkCount++;
		write(sampleToChunk, chunkCount, 4);
		write(sampleToChunk, samplesPerChunk, 4);
		write(sampleToChunk, sampleDescriptionIndex <= 0 ? 1 : sampleDescriptionIndex, 4);
	}

	public void addChunkFileOffset(long offset)
	{
		// Eight bytes per offset, matching the entry size that apply passes to longTable.
		write(chunkOffsets, offset, 8);
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	/**
	 * entrySize is the bytes per row and each field is 4 bytes, so an 8-byte stts row holds a
	 * count and a duration and a 12-byte stsc row holds three fields.
	 */
	private static IFastIntBuffer intTable(byte[] data, int entrySize)
	{
		IFastIntBuffer ret = new FastIntDirect();
		ret.setEntrySize(entrySize);
		ret.setDataSize(4);
		ret.setData(data);
		return ret;
	}

	/**
	 * The data size equals the entry size, so each row is a single value of that width: 8 bytes
	 * for chunk offsets, 4 for sync samples.
	 */
	private static IFastLongBuffer longTable(byte[] data, int entrySize)
	{
		IFastLongBuffer ret = new FastLongDirect();
		ret.setEntrySize(entrySize);
		ret.setDataSize(entrySize);
		ret.setData(data);
		return ret;
	}

	/*
	 * hands the gathered tables to the track's sample table
	 */
	public void apply(QTAtomstbl stbl)
	{
		if (sampleCount <= 0)
			return;
		// The pending run is appended to a copy, so the collected stream itself never contains it.
		ByteArrayOutputStream stts = new ByteArrayOutputStream();
		byte[] done = timeToSample.toByteArray();
		stts.write(done, 0, done.length);
		write(stts, lastDurationCount, 4);
		write(stts, lastDuration, 4);
		stbl.setTimeToSample(intTable(stts.toByteArray(), 8));
		stbl.setSampleSizes(intTable(sampleSizes.toByteArray(), 4));
		// A size of 0 makes readers use the per-sample size table; QTMediaCursor uses the constant
		// size only when it is above 0.
		stbl.setSampleSize(0);
		stbl.setSampleCount(sampleCount);
		stbl.setSampleToChunk(intTable(sampleToChunk.toByteArray(), 12));
		stbl.setChunkOffsets(longTable(chunkOffsets.toByteArray(), 8));
		if (syncSampleCount > 0)
			stbl.setSyncSamples(longTable(syncSamples.toByteArray(), 4));
		if (hasCTTS)
		{
			ByteArrayOutputStream cttsAll = new ByteArrayOutputStream();
			done = ctts.toByteArray();
			cttsAll.write(done, 0, done.length);
			write(cttsAll, lastCTTSCount, 4);
			write(cttsAll, lastCTTS, 4);
			stbl.setCttsValues(intTable(cttsAll.toByteArray(), 8));
		}
	}
}
