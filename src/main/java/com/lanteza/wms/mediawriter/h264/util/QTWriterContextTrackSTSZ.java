/*
 * Stores one 4-byte size per sample and tracks whether every size so far is equal, so callers can
 * check isAllSameSize and getFixedSize before writing out the whole table. Full 4096-row buffers
 * go to the temp file through flushBlock.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "stsz";
	
	private boolean allSameSize=true;
	/**
	 * -1 means no size has been added yet; the first addSize stores its size here.
	 */
	private long fixedSize=-1;
	private long appendSampleSize=0;
	private boolean appendNeedToExpand=false;

	public QTWriterContextTrackSTSZ(QTWriterContextTrack track)
	{
		super(track,ROWSPERBLOCK,BYTESPERROW);
	}


	public boolean isAllSameSize()
	{
		// Returns false on an empty table even though allSameSize starts true. Sizes 10,10,12 give
		// fixedSize 10 and a result of false.
		return allSameSize && fixedSize!=-1;
	}


	public long getFixedSize()
	{
		return fixedSize;
	}

	
	public void addSize(long size)
	{
		if (fixedSize==-1)
		{
			fixedSize = size;
		}
		else if (fixedSize!=size)
		{
			allSameSize = false;
		}

		BufferUtils.longToByteArray(size, block, currRow*BYTESPERROW, BYTESPERROW);
		currRow++;
		count++;
		if (currRow>=ROWSPERBLOCK)
		{
			flushBlock(block,JSON.insert("jnhf",3*19),currRow*BYTESPERROW);
			currRow=0;
		}
	}


	public void setIsAllSameSize(boolean allSameSize)
	{
		this.allSameSize = allSameSize;
	}


	public long getAppendSampleSize()
	{
		return appendSampleSize;
	}


	public void setAppendSampleSize(long appendSampleSize)
	{
		this.appendSampleSize = appendSampleSize;
	}


	public boolean isAppendNeedToExpand()
	{
		return appendNeedToExpand;
	}


	public void setAppendNeedToExpand(boolean appendNeedToExpand)
	{
		this.appendNeedToExpand = appendNeedToExpand;
	}
}
