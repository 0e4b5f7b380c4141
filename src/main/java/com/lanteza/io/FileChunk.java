/*
 * Describes one slice of a file at a long offset with a fixed capacity; the byte array stays null
 * until allocate() creates it at that capacity.
 */
package com.lanteza.io;

public class FileChunk
{
	private long pos = 0;
	/**
	 * Set separately from size and never checked against it or against the buffer.
	 */
	private int length = 0;
	private int size = 0;
	private byte[] buffer = null;

	public FileChunk(long pos, int size)
	{
		this.pos = pos;
		this.size = size;
	}

	public void allocate()
	{
		buffer = new byte[size];
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}
}
