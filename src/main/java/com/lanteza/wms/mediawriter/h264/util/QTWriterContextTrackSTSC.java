/*
 * Records sample-to-chunk rows in the order addChunk is called, with no merging of repeated rows.
 * Each row has three 4-byte fields: first chunk, samples per chunk and description index. Every
 * 4096 rows (49152 bytes) the buffer goes to the temp file through flushBlock and currRow restarts
 * at 0, while count keeps the running total.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTSC extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 12;
	public static final String TYPESTR = "stsc";
	
	/**
	 * These three public fields are only stored and exposed through the accessors below; no method
	 * in this class uses them.
	 */
	public long appendSamplesAccountedFor=0;
	public long appendLastSamplesPerChunk=0;
	public long appendLastFirstChunk=0;

	public QTWriterContextTrackSTSC(QTWriterContextTrack track)
	{
		super(track,ROWSPERBLOCK,BYTESPERROW);
	}

	public void addChunk(long firstChunk, long samplesPerChunk, long descriptionIndex)
	{
		BufferUtils.longToByteArray(firstChunk, block, currRow*BYTESPERROW+0, 4);
		BufferUtils.longToByteArray(samplesPerChunk, block, currRow*BYTESPERROW+4, 4);
		BufferUtils.longToByteArray(descriptionIndex, block, currRow*BYTESPERROW+8, 4);
		currRow++;
		count++;
		if (currRow>=ROWSPERBLOCK)
		{
			flushBlock(block,JSON.insert("<$\"1",127+112),currRow*BYTESPERROW);
			currRow=0;
		}
	}

	public long getAppendSamplesAccountedFor()
	{
		return appendSamplesAccountedFor;
	}

	public void setAppendSamplesAccountedFor(long appendSamplesAccountedFor)
	{
		this.appendSamplesAccountedFor = appendSamplesAccountedFor;
	}

	public long getAppendLastSamplesPerChunk()
	{
		return appendLastSamplesPerChunk;
	}

	public void setAppendLastSamplesPerChunk(long appendLastSamplesPerChunk)
	{
		this.appendLastSamplesPerChunk = appendLastSamplesPerChunk;
	}

	public long getAppendLastFirstChunk()
	{
		return appendLastFirstChunk;
	}

	public void setAppendLastFirstChunk(long appendLastFirstChunk)
	{
		this.appendLastFirstChunk = appendLastFirstChunk;
	}

}
