/*
 * Cursor over a byte array that reads EBML ids, sizes, big-endian unsigned integers and floats.
 * setPosition can move it anywhere, but every read checks against end and throws
 * ArrayIndexOutOfBoundsException past it.
 */
package com.lanteza.wms.mediareader.webm.util;

/*
 * reads EBML data from a byte array between a start and an end offset
 */
public class WebMRandomAccessReaderBuffer
{
	private byte[] buffer = null;
	private int position = 0;
	private int end = 0;

	public WebMRandomAccessReaderBuffer(byte[] buffer, int offset, int end)
	{
		this.buffer = buffer;
		this.position = offset;
		// The end is capped at the array length; the start offset is used as given.
		this.end = Math.min(end, buffer.length);
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public int getEnd()
	{
		return end;
	}

	public int available()
	{
		return end - position;
	}

	public int readByte()
	{
		if (position >= end)
			throw new ArrayIndexOutOfBoundsException("end of EBML data");
		return buffer[position++] & 0xff;
	}

	public byte[] readBytes(int len)
	{
		if (len < 0 || position + len > end)
			throw new ArrayIndexOutOfBoundsException("end of EBML data");
		byte[] ret = new byte[len];
		System.arraycopy(buffer, position, ret, 0, len);
		position += len;
		return ret;
	}

	/*
	 * element id with its marker bits
	 */
	public long readId()
	{
		int first = readByte();
		int len = 1;
		// The length comes from the first set bit of the first byte: 0x1A has its top set bit in
		// fourth place, so three more bytes follow, and the id keeps that bit.
		while (len <= 4 && (first & (0x80 >> (len - 1))) == 0)
			len++;
		long id = first;
		for (int i = 1; i < len; i++)
			id = (id << 8) | readByte();
		return id;
	}

	/*
	 * element size without its marker bit; -1 for the unknown size
	 */
	public long readSize()
	{
		int first = readByte();
		int len = 1;
		while (len <= 8 && (first & (0x80 >> (len - 1))) == 0)
			len++;
		// The marker bit is removed: 0x82 gives length 1 and size 2, and 0x40 0x05 gives length 2
		// and size 5.
		long size = first & (0xff >> len);
		// All value bits set means unknown size, so a single 0xFF returns -1.
		boolean allOnes = size == (0xff >> len);
		for (int i = 1; i < len; i++)
		{
			int b = readByte();
			allOnes = allOnes && b == 0xff;
			size = (size << 8) | b;
		}
		return allOnes ? -1 : size;
	}

	public long readUnsigned(int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | readByte();
		return value;
	}

	public double readFloat(int len)
	{
		long bits = readUnsigned(len);
		// Four bytes are read as a float; any other length is taken as double bits, so length 0
		// gives 0.0.
		if (len == 4)
			return Float.intBitsToFloat((int)bits);
		return Double.longBitsToDouble(bits);
	}
}
