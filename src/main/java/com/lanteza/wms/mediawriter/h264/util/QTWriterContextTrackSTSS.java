/*
 * Lists sync sample numbers as 4-byte rows, one per addSyncSample call, and spills each full
 * 4096-row buffer to the temp file through flushBlock. count gives the total number of entries
 * across saved and pending blocks.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTSS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "stss";

	public QTWriterContextTrackSTSS(QTWriterContextTrack track)
	{
		super(track,ROWSPERBLOCK,BYTESPERROW);
	}


	public void addSyncSample(long sampleNumber)
	{
		BufferUtils.longToByteArray(sampleNumber, block, currRow*BYTESPERROW, BYTESPERROW);
		currRow++;
		count++;
		if (currRow>=ROWSPERBLOCK)
		{
			flushBlock(block,JSON.insert("ppvu",634/169),currRow*BYTESPERROW);
			currRow=0;
		}
	}
}
