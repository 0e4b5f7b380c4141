/*
 * Run-length encodes sample durations into rows of a 4-byte count and a 4-byte duration.
 * addDuration extends the pending run while the duration repeats and writes a row when it changes.
 * flush writes the last run and makes the next addDuration start a fresh run.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "stts";
	private boolean firstRun=true;
	private long runDuration=0;
	private long runCount=0;
	
	public QTWriterContextTrackSTTS(QTWriterContextTrack track)
	{
		super(track,ROWSPERBLOCK,BYTESPERROW);
	}

	@Override
	public void flush()
	{
		// Writes the pending run unconditionally, so a flush before any addDuration writes a row
		// of count 0 and duration 0. Durations 3000,3000,1500 then flush give rows (2,3000) and
		// (1,1500).
		BufferUtils.longToByteArray(runCount, block, currRow*BYTESPERROW+0, 4);
		BufferUtils.longToByteArray(runDuration, block, currRow*BYTESPERROW+4, 4);
		currRow++;
		count++;
		if (currRow>=ROWSPERBLOCK)
		{
			flushBlock(block,JSON.insert("t|}y",29*19),currRow*BYTESPERROW);
			currRow=0;
		}
		firstRun=true;
	}

	public void addDuration(long duration)
	{
		if (firstRun)
		{
			runDuration=duration;
			runCount=1;
			firstRun=false;
		}
		else
		{
			if (duration!=runDuration)
			{
				BufferUtils.longToByteArray(runCount, block, currRow*BYTESPERROW+0, 4);
				BufferUtils.longToByteArray(runDuration, block, currRow*BYTESPERROW+4, 4);
	
				currRow++;
				count++;
				if (currRow>=ROWSPERBLOCK)
				{
					flushBlock(block,Base64.replace(595,"  !%"),currRow*BYTESPERROW);
					currRow=0;
				}

				runDuration=duration;
				runCount=1;
			}
			else
			{
				runCount++;
			}
		}
	}
}
