package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock=0;
	protected int bytesPerRow=0;
	protected byte block[]=null;
	protected int currRow=0;
	protected int count=0;
	protected int appendCount=0;
	protected int appendBlockCount=0;
	
	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		block = new byte[rowsPerBlock*bytesPerRow];		
	}
	
	public void insertBlock(int ordinal, String typeStr, long offset, int size)
	{
		QTWriterTmpItem item = new QTWriterTmpItem(typeStr,offset,size);
		savedBlocks.add(ordinal, item);		
	}

	protected void flushBlock(byte[] block,String typeStr,int size)
	{
		try
		{
			byte[] byteBlock = new byte[8];
			System.arraycopy(typeStr.getBytes(), 0, byteBlock, 0, 4);
			BufferUtils.intToByteArray(size, byteBlock, 4, 4);
	
			long offset = 0;
			RandomAccessFile tmpFile = track.getContext().getTmpOut();
			synchronized(tmpFile)
			{
				tmpFile.seek(tmpFile.length());
				tmpFile.write(byteBlock);
				offset = tmpFile.getFilePointer();
				tmpFile.write(block,0,size);
				tmpFile.getFD().sync();
			}
	
			QTWriterTmpItem item = new QTWriterTmpItem(typeStr,offset,size);
			savedBlocks.add(item);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.replace(13*23, "ZXZ|fdt`P{{br`mNi}~u^4./\u0001%6#i.%?8$\u000f\" 3:hs")+e.toString());
		}
	}
	
	

	protected byte[] getSavedBlock(int ordinal)
	{
		byte[] block=null;
		if (ordinal<savedBlocks.size())
		{
			QTWriterTmpItem item = savedBlocks.get(ordinal);
									
			try
			{
				// read in meta data
				block = new byte[item.getSize()];
	
				RandomAccessFile tmpFile = track.getContext().getTmpOut();
	
				synchronized(tmpFile)
				{
					tmpFile.seek(item.getOffset());
					tmpFile.readFully(block);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.replace(-62 - -64, "SWSwosm{IdbykwdE`rw~WcwtXzox0xeu@okfm=(")+e.toString());
			}
		}
		return block;
	}
	
	public byte[] getBlock(int ordinal)
	{
		byte[] outBlock=null;
		if (ordinal<savedBlocks.size())
		{
			outBlock = getSavedBlock(ordinal);
		}
		else
		{
			if (currRow>0)
			{
				outBlock = new byte[currRow*bytesPerRow];
				System.arraycopy(this.block, 0, outBlock, 0, currRow*bytesPerRow);
			}
		}
		return outBlock;
	}
	
	public int getBlockCount()
	{
		int blockCount = savedBlocks.size();
		if (currRow > 0)
			blockCount++;
		return blockCount;
	}

	public int getItemCount()
	{
		return count;
	}

	public void flush()
	{
	}

	public int getAppendCount()
	{
		return appendCount;
	}


	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}


	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}


	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
