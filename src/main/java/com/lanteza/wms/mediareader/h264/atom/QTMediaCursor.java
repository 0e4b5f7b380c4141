/*
 * Steps through the samples of one track and, for the current sample, gives its decode time, file
 * position, size, sample description and composition offset, plus conversions of timecodes to
 * milliseconds and other scales. The constructor takes the tables from the track's stbl, derives
 * the sample count and total duration from stts, caps the count by the size table, and moves to
 * sample 0. moveToSample keeps running positions in the stts, stsc and ctts tables: a forward move
 * continues from the current entries, while a backward move rewinds them to the start. The
 * sampleTo and timecodeToSample helpers scan the tables from the start each time and leave the
 * cursor state alone.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/*
 * walks the samples of one track through its sample tables (stts, stsz, stsc, stco, stss, ctts)
 */
public class QTMediaCursor implements IQTMediaCursor
{
	private IFastIntBuffer timeToSample = null;
	private IFastIntBuffer sampleSizes = null;
	private long constantSampleSize = 0;
	private IFastIntBuffer sampleToChunk = null;
	private IFastLongBuffer chunkOffsets = null;
	private IFastLongBuffer syncSamples = null;
	private IFastIntBuffer cttsValues = null;
	/**
	 * Default used when there is no mdia or its timescale is not positive.
	 */
	private long timescale = 1000;
	private long sampleCount = 0;
	private long duration = 0;
	/**
	 * Only stored and returned here.
	 */
	private int cursorType = 2;

	/**
	 * -1 means no current sample, which makes moveToSample rewind the table positions.
	 */
	private long sample = -1;
	private long timecode = 0;
	private long fileLoc = 0;
	private long size = 0;
	private long sampleDesc = 0;
	private int ctts = 0;

	// table positions of the current sample
	private int sttsEntry = 0;
	/**
	 * First sample and first time covered by stts entry sttsEntry; with entries (3, 100) and (2,
	 * 50), entry 1 starts at sample 3 and time 300.
	 */
	private long sttsSampleStart = 0;
	private long sttsTimeStart = 0;
	private int stscEntry = 0;
	/**
	 * One-based chunk number, like the stsc first-chunk values, so its offset is chunkOffsets
	 * entry chunk - 1.
	 */
	private long chunk = 0;
	private long chunkFirstSample = 0;
	private int cttsEntry = 0;
	private long cttsSampleStart = 0;

	public QTMediaCursor(QTAtomtrak trak)
	{
		QTAtommdia mdia = trak.getMdiaAtom();
		if (mdia != null)
		{
			if (mdia.getTimescale() > 0)
				timescale = mdia.getTimescale();
			QTAtomstbl stbl = mdia.getMinfAtom() == null ? null : mdia.getMinfAtom().getStblAtom();
			if (stbl != null)
			{
				timeToSample = stbl.getTimeToSample();
				sampleSizes = stbl.getSampleSizes();
				constantSampleSize = stbl.getSampleSize();
				sampleToChunk = stbl.getSampleToChunk();
				chunkOffsets = stbl.getChunkOffsets();
				syncSamples = stbl.getSyncSamples();
				cttsValues = stbl.getCttsValues();
			}
		}
		// The count is the sum of the run counts and the duration is the sum of count times delta:
		// entries (3, 100) and (2, 50) give 5 samples and a duration of 400.
		if (timeToSample != null)
		{
			for (int i = 0; i < timeToSample.length(); i++)
			{
				long count = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
				sampleCount += count;
				duration += count * timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION);
			}
		}
		else if (sampleSizes != null)
			sampleCount = sampleSizes.length();
		// Capping by the size table keeps sampleToSize inside the table.
		if (sampleSizes != null && sampleSizes.length() < sampleCount)
			sampleCount = sampleSizes.length();
		// Without these tables no sample can be placed, so the count drops to 0, every move fails,
		// and sample stays -1 after the move below.
		if (timeToSample == null || sampleToChunk == null || chunkOffsets == null)
			sampleCount = 0;
		moveToSample(0);
	}

	private long chunkCount()
	{
		return chunkOffsets.length();
	}

	private long samplesPerChunk(int entry)
	{
		return sampleToChunk.get(entry, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK);
	}

	/**
	 * A stsc row covers chunks up to the chunk before the next row's first chunk; the last row
	 * runs to the last chunk.
	 */
	private long lastChunkOfEntry(int entry)
	{
		if (entry + 1 < sampleToChunk.length())
			return sampleToChunk.get(entry + 1, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) - 1;
		return chunkCount();
	}

	private void updateSample()
	{
		// time
		while (sttsEntry < timeToSample.length() - 1 && sample >= sttsSampleStart + timeToSample.get(sttsEntry, QTAtomstbl.TIMETOSAMPLE_COUNT))
		{
			long count = timeToSample.get(sttsEntry, QTAtomstbl.TIMETOSAMPLE_COUNT);
			sttsTimeStart += count * timeToSample.get(sttsEntry, QTAtomstbl.TIMETOSAMPLE_DURATION);
			sttsSampleStart += count;
			sttsEntry++;
		}
		// With entries (3, 100) and (2, 50), sample 4 moves past entry 0 (start 3, time 300),
		// giving 300 + 1 * 50 = 350. The loop never leaves the last entry, so samples past its
		// count continue with its delta.
		timecode = sttsTimeStart + (sample - sttsSampleStart) * timeToSample.get(sttsEntry, QTAtomstbl.TIMETOSAMPLE_DURATION);

		// chunk and position in the file
		while (sample >= chunkFirstSample + samplesPerChunk(stscEntry))
		{
			// Moves one chunk at a time and switches to the next stsc row once the chunk passes
			// the row's last chunk. With rows (1, 2) and (3, 1) over 4 chunks, sample 5 passes
			// chunk 1 (samples 0-1), chunk 2 (2-3) and chunk 3 (4), and ends in chunk 4 with
			// chunkFirstSample 5.
			chunkFirstSample += samplesPerChunk(stscEntry);
			chunk++;
			if (chunk > lastChunkOfEntry(stscEntry) && stscEntry < sampleToChunk.length() - 1)
				stscEntry++;
		}
		sampleDesc = sampleToChunk.get(stscEntry, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION);
		// The sample's position is its chunk's offset plus the sizes of the samples before it in
		// the same chunk.
		fileLoc = chunkOffsets.get((int)chunk - 1);
		for (long s = chunkFirstSample; s < sample; s++)
			fileLoc += sampleToSize((int)s);
		size = sampleToSize((int)sample);

		// composition offset
		ctts = 0;
		if (cttsValues != null && cttsValues.length() > 0)
		{
			while (cttsEntry < cttsValues.length() - 1 && sample >= cttsSampleStart + cttsValues.get(cttsEntry, QTAtomstbl.CTTS_COUNT))
			{
				cttsSampleStart += cttsValues.get(cttsEntry, QTAtomstbl.CTTS_COUNT);
				cttsEntry++;
			}
			// Looked up the same way as the stts position; with no table, or an empty one, the
			// offset stays 0.
			ctts = cttsValues.get(cttsEntry, QTAtomstbl.CTTS_DURATION);
		}
	}

	public boolean moveToSample(long sampleNum)
	{
		if (!isSampleValid(sampleNum))
			return false;
		// A backward move or the first move rewinds all table positions; forward moves reuse them,
		// so stepping forward does not rescan the tables.
		if (sampleNum < sample || sample < 0)
		{
			sttsEntry = 0;
			sttsSampleStart = 0;
			sttsTimeStart = 0;
			stscEntry = 0;
			// Chunk counting starts at the first stsc row's first chunk.
			chunk = sampleToChunk.get(0, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK);
			chunkFirstSample = 0;
			cttsEntry = 0;
			cttsSampleStart = 0;
		}
		sample = sampleNum;
		updateSample();
		return true;
	}

	public boolean moveNextSample()
	{
		// Past the last sample the move fails and the cursor stays on the last sample.
		return moveToSample(sample + 1);
	}

	public boolean movePrevSample()
	{
		return moveToSample(sample - 1);
	}

	public boolean isSampleValid(long sampleNum)
	{
		return sampleNum >= 0 && sampleNum < sampleCount;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long sampleToSize(int sampleNum)
	{
		// A positive constant size wins over the table; table values are read as unsigned 32-bit.
		if (sampleSizes == null || constantSampleSize > 0)
			return constantSampleSize;
		return sampleSizes.get(sampleNum) & 0xffffffffL;
	}

	/**
	 * A negative sample gives 0; a sample past all entries continues with the last entry's delta.
	 */
	public long sampleToTimecode(long sampleNum)
	{
		if (timeToSample == null || sampleNum < 0)
			return 0;
		long start = 0;
		long time = 0;
		for (int i = 0; i < timeToSample.length(); i++)
		{
			long count = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
			long delta = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION);
			if (sampleNum < start + count || i == timeToSample.length() - 1)
				return time + (sampleNum - start) * delta;
			start += count;
			time += count * delta;
		}
		return time;
	}

	/*
	 * last sample that starts at or before the timecode
	 */
	public long timecodeToSample(long timecode)
	{
		// With entries (3, 100) and (2, 50), timecode 320 falls in entry 1 (times 300-400), giving
		// sample 3 + 20 / 50 = 3. Returns -1 when there is no table or no samples; otherwise the
		// result is clamped to 0 .. sampleCount - 1, and a zero delta gives the entry's first
		// sample.
		if (timeToSample == null || sampleCount <= 0)
			return -1;
		long start = 0;
		long time = 0;
		for (int i = 0; i < timeToSample.length(); i++)
		{
			long count = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
			long delta = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION);
			if (timecode < time + count * delta || i == timeToSample.length() - 1)
			{
				long s = start + (delta > 0 ? Math.max(0, timecode - time) / delta : 0);
				return Math.max(0, Math.min(s, sampleCount - 1));
			}
			start += count;
			time += count * delta;
		}
		return sampleCount - 1;
	}

	/**
	 * A sample past all entries gives 0, and so does a missing table.
	 */
	public int sampleToCTTS(long sampleNum)
	{
		if (cttsValues == null)
			return 0;
		long start = 0;
		for (int i = 0; i < cttsValues.length(); i++)
		{
			long count = cttsValues.get(i, QTAtomstbl.CTTS_COUNT);
			if (sampleNum < start + count)
				return cttsValues.get(i, QTAtomstbl.CTTS_DURATION);
			start += count;
		}
		return 0;
	}

	/**
	 * With no sync table every sample is a key frame; the table holds one-based numbers, so it is
	 * searched for sampleNum + 1.
	 */
	private boolean isSyncSample(long sampleNum)
	{
		if (syncSamples == null)
			return true;
		return syncSamples.binarySearch(sampleNum + 1, 0) >= 0;
	}

	public int getKeyFrameCount()
	{
		if (syncSamples == null)
			return (int)sampleCount;
		return syncSamples.length();
	}

	/**
	 * Without a sync table, key frame n is sample n; otherwise the stored one-based number minus
	 * one.
	 */
	public long getKeyFrameSample(int keyFrameNum)
	{
		if (keyFrameNum < 0 || keyFrameNum >= getKeyFrameCount())
			return -1;
		if (syncSamples == null)
			return keyFrameNum;
		return syncSamples.get(keyFrameNum) - 1;
	}

	/*
	 * key frame for a seek: 1 the one at or before the sample, 2 the one at or after it, 3 the nearest in time
	 */
	public long findKeySample(long sampleNum, int seekToFlvKeyFrame)
	{
		if (syncSamples == null || syncSamples.length() == 0 || sampleNum < 0)
			return sampleNum;
		// A negative result carries the insertion point as -(insert + 1). For example, sync
		// entries 1, 31, 61 (samples 0, 30, 60) and sample 40 give before 30 and after 60; modes 1
		// and other values pick 30, mode 2 picks 60, and mode 3 picks whichever is closer in time.
		// A side with no key frame is -1, and the other side is then used.
		int index = syncSamples.binarySearch(sampleNum + 1, 0);
		if (index >= 0)
			return syncSamples.get(index) - 1;
		int insert = -(index + 1);
		long before = insert > 0 ? syncSamples.get(insert - 1) - 1 : -1;
		long after = insert < syncSamples.length() ? syncSamples.get(insert) - 1 : -1;
		switch (seekToFlvKeyFrame)
		{
		case 2:
			return after >= 0 ? after : before;
		case 3:
			if (before < 0)
				return after;
			if (after < 0)
				return before;
			long time = sampleToTimecode(sampleNum);
			// Equal distances go to the earlier key frame.
			return (time - sampleToTimecode(before)) <= (sampleToTimecode(after) - time) ? before : after;
		default:
			return before >= 0 ? before : after;
		}
	}

	public long[] getKeyFrameTimecodes()
	{
		long[] ret = new long[getKeyFrameCount()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = sampleToTimecode(getKeyFrameSample(i));
		return ret;
	}

	public long[] getKeyFrameTimesMillis()
	{
		long[] ret = getKeyFrameTimecodes();
		for (int i = 0; i < ret.length; i++)
			ret[i] = timecodeToTimeMillis(ret[i]);
		return ret;
	}

	public long getTotalTrackSize()
	{
		long total = 0;
		if (sampleSizes == null || constantSampleSize > 0)
			return constantSampleSize * sampleCount;
		for (int i = 0; i < sampleCount; i++)
			total += sampleToSize(i);
		return total;
	}

	/*
	 * average bitrate of the track in bits per second
	 */
	public int getTrackBiterate(long chunkOffset)
	{
		if (duration <= 0)
			return 0;
		// Bits over seconds: 1,000,000 bytes across 90000 ticks at timescale 90000 give 8,000,000.
		// A duration of 0 or less gives 0.
		return (int)((getTotalTrackSize() * 8L * timescale) / duration);
	}

	public int getCTTS()
	{
		return ctts;
	}

	public int getCTTSMillis()
	{
		// Computed as the difference of two rounded conversions, so the offset lines up with
		// getTimeMillis.
		return (int)(timecodeToTimeMillis(timecode + ctts) - timecodeToTimeMillis(timecode));
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(timecode);
	}

	public long getTimeSL()
	{
		return timecodeToTimeSL(timecode);
	}

	public long getTimeScaled(int scale)
	{
		// timecode * scale is multiplied in long before the conversion to double.
		return Math.round((double)(timecode * scale) / (double)timescale);
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		return Math.round((double)timeMillis * (double)timescale / 1000.0);
	}

	public long timecodeToTimeMillis(long timecode)
	{
		return Math.round((timecode * 1000.) / timescale);
	}

	public long timecodeToTimeSL(long timecode)
	{
		// Units of 100 ns, truncated: timecode 1500 at timescale 1000 gives 15,000,000.
		return (timecode * 10000000L) / timescale;
	}

	public long timecodeToTimeSL()
	{
		return getTimeScaled(10000000);
	}

	public long getAudioTime()
	{
		// Ticks of 1/32000 second, truncated by integer division.
		return (timecode * 8000 * 4) / timescale;
	}

	public long get90HzTime()
	{
		// 90 kHz clock ticks, rounded.
		return Math.round((timecode * 90000.) / timescale);
	}

	public double getSeekPoint()
	{
		return ((double)timecode) / timescale;
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public long getSample()
	{
		return sample;
	}

	public long getTimecode()
	{
		return timecode;
	}

	/*
	 * zero based sample description index
	 */
	public long getSampleDesc()
	{
		// stsc stores one-based indexes; 0 maps to 0 as well.
		return sampleDesc >= 1 ? sampleDesc - 1 : 0;
	}

	public boolean isKeyFrame()
	{
		return isSyncSample(sample);
	}

	public long getSize()
	{
		return size;
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

	public int getCursorType()
	{
		return cursorType;
	}

	public long getTimescale()
	{
		return timescale;
	}

	/**
	 * After close every move fails, because no sample number is valid; the tables are kept.
	 */
	public void close()
	{
		sampleCount = 0;
		sample = -1;
	}
}
