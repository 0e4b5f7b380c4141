/*
 * Collects 64-bit chunk offsets, one 8-byte row per addOffset call. Each full 4096-row buffer
 * (32768 bytes) is spilled to the temp file through flushBlock, and the buffer then starts over.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTCO extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "stco";
	
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean append64Bit=true;

	public QTWriterContextTrackSTCO(QTWriterContextTrack track)
	{
		super(track,ROWSPERBLOCK,BYTESPERROW);
	}


	public void addOffset(long offset)
	{
		BufferUtils.longToByteArray(offset, block, currRow*BYTESPERROW, BYTESPERROW);
		currRow++;
		count++;
		if (currRow>=ROWSPERBLOCK)
		{
			flushBlock(block,Base64.replace(-41-48, "t|je"),currRow*BYTESPERROW);
			currRow=0;
		}
	}


	public boolean isAppend64Bit()
	{
		return append64Bit;
	}


	public void setAppend64Bit(boolean append64Bit)
	{
		this.append64Bit = append64Bit;
	}
}
