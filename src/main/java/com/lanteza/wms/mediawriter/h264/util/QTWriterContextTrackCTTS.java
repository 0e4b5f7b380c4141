/*
 * Builds a run-length table of per-sample composition offsets. addOffset merges equal consecutive
 * offsets into one pending run and writes a row when the offset changes, and flush writes the
 * final run. Each row holds a 4-byte count, then a 4-byte offset, and every full 4096-row buffer
 * is spilled to the shared temp file through flushBlock.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackCTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "ctts";
	
	private boolean firstRun=true;
	private long runOffset=0;
	private long runCount=0;

	public QTWriterContextTrackCTTS(QTWriterContextTrack track)
	{
		super(track,ROWSPERBLOCK,BYTESPERROW);
	}

	@Override
	public void flush()
	{
		// While no row exists, a pending run with offset zero is skipped. So offsets 0,0,0 then
		// flush leave count at 0, while offsets 2,2,5 then flush give rows (2,2) and (1,5).
		if (count>0 || runOffset!=0)
		{
			BufferUtils.longToByteArray(runCount, block, currRow*BYTESPERROW+0, 4);
			BufferUtils.longToByteArray(runOffset, block, currRow*BYTESPERROW+4, 4);
	
			currRow++;
			count++;
			if (currRow>=ROWSPERBLOCK)
			{
				flushBlock(block,Base64.replace(-97, "|tuq"),currRow*BYTESPERROW);
				currRow=0;
			}
			
			firstRun=true;
		}
	}

	
	public boolean isAllZero()
	{
		boolean allZero=false;
		if (count<=0 || (count==1 && runOffset==0))
			allZero=true;
		return allZero;
	}

	public void addOffset(long offset)
	{
		if (firstRun)
		{
			runOffset=offset;
			runCount=1;
			firstRun=false;
		}
		else
		{
			if (offset!=runOffset)
			{
				BufferUtils.longToByteArray(runCount, block, currRow*BYTESPERROW+0, 4);
				BufferUtils.longToByteArray(runOffset, block, currRow*BYTESPERROW+4, 4);
	
				currRow++;
				count++;
				if (currRow>=ROWSPERBLOCK)
				{
					flushBlock(block,JSON.insert("tlmi",34-11),currRow*BYTESPERROW);
					currRow=0;
				}
	
				runOffset=offset;
				runCount=1;
			}
			else
			{
				runCount++;
			}
		}
	}
}
