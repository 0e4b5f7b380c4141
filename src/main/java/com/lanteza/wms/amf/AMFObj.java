/*
 * Holds the reassembly state of one AMF object on a chunk stream: header fields, timecodes and a
 * byte container of copied chunks. A reader sets size, then for each piece calls addChunk and
 * incByteContainerLevel, tests isByteContainerFull, reads getChunks, and calls clearByteContainer
 * before the next object. The level counter is kept apart from the chunk list, so both must be
 * updated together.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

public class AMFObj
{
	private int id = 0;
	private int objectEncoding = 0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;
	private int byteContainerLevel = 0;
	private List chunks = new ArrayList();

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Keeps only the low 24 bits, e.g. 0x1234567 becomes 0x234567; setAbsTimecodeLong stores the
	 * full value.
	 */
	public void setAbsTimecodeShort(long absTimecode)
	{
		this.absTimecode = absTimecode & 0xffffffL;
	}

	public void incAbsTimecode(long delta)
	{
		this.absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	/**
	 * Copies the bytes, so the caller may reuse buf afterwards; the level is not raised here.
	 */
	public void addChunk(byte[] buf, int offset, int len)
	{
		byte[] copy = new byte[len];
		System.arraycopy(buf, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	/**
	 * Returns the live list; a list taken before clearByteContainer keeps the old chunks, because
	 * the field is replaced, not emptied.
	 */
	public List getChunks()
	{
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	/**
	 * Uses >= so a level past size still counts as full; with size 0 an empty container is already
	 * full.
	 */
	public boolean isByteContainerFull()
	{
		return byteContainerLevel >= size;
	}

	public void clearByteContainer()
	{
		chunks = new ArrayList();
		byteContainerLevel = 0;
	}
}
