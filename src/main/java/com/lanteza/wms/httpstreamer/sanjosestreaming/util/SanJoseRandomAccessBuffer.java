/*
 * Bytes are appended at pos, and the array grows on demand. Once a box is finished, writeAtomSize
 * patches its size into the box's first four bytes. toArray then copies out the bytes written.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import java.util.Arrays;

// growable byte buffer with a write position, used to build F4V boxes
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int pos = 0;
	private int len = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		buffer = new byte[Math.max(initialSize, 16)];
	}

	private void ensure(int count)
	{
		if (pos + count > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, pos + count));
	}

	public void write(int b)
	{
		ensure(1);
		buffer[pos++] = (byte)b;
		len = Math.max(len, pos);
	}

	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int offset, int count)
	{
		ensure(count);
		System.arraycopy(b, offset, buffer, pos, count);
		pos += count;
		len = Math.max(len, pos);
	}

	public long getFilePointer()
	{
		return pos;
	}

	// writes the size of the box that starts at boxPos and ends at the current position
	public void writeAtomSize(long boxPos)
	{
		// The four bytes at boxPos must already exist as a placeholder. The size is stored
		// big-endian; for example, a box from 8 to 40 gets 32.
		int size = pos - (int)boxPos;
		buffer[(int)boxPos] = (byte)((size >> 24) & 0xff);
		buffer[(int)boxPos + 1] = (byte)((size >> 16) & 0xff);
		buffer[(int)boxPos + 2] = (byte)((size >> 8) & 0xff);
		buffer[(int)boxPos + 3] = (byte)(size & 0xff);
	}

	public void close()
	{
	}

	public byte[] toArray()
	{
		return Arrays.copyOf(buffer, len);
	}
}
