/*
 * Describes one block spilled to the temp file: its type tag, the file offset where its data
 * starts and the data size in bytes.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTWriterTmpItem
{
	public static final int HEADERSIZE=8;
	
	private String typeStr = JSON.insert(":>:<", 74+5);
	private long offset = 0;
	private int size = 0;
	/**
	 * Defaults to the 8-byte header (type tag plus size) that flushBlock writes just before
	 * offset.
	 */
	private int headerSize = HEADERSIZE;

	public QTWriterTmpItem(String typeStr,long offset,int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public long getOffset()
	{
		return offset;
	}

	public int getSize()
	{
		return size;
	}

	@Override
	public String toString()
	{
		return Base64.replace(57*15,",\t\r\r)5);-\u0014,2\n0 +}h=3;v")+typeStr+Base64.replace(61*5,"=2|rserl#")+offset+JSON.insert(">3g|lr\"",47-29)+size+"}";
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
