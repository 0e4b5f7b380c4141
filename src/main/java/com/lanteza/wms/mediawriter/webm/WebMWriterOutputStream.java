/*
 * Append-only byte array for EBML output that doubles as it fills, with one method to patch bytes
 * in place for sizes known only later.
 */
package com.lanteza.wms.mediawriter.webm;

/*
 * growing byte buffer that EBML elements are written to; the position is the offset of its first byte in the whole stream
 */
public class WebMWriterOutputStream
{
	private byte[] buffer = null;
	private int count = 0;
	private int position = 0;

	public WebMWriterOutputStream(int initialSize)
	{
		buffer = new byte[Math.max(16, initialSize)];
	}

	private void ensure(int extra)
	{
		if (count + extra <= buffer.length)
			return;
		// Grows to double the length or the needed size, whichever is larger, copying only the
		// count bytes in use.
		byte[] newBuffer = new byte[Math.max(buffer.length * 2, count + extra)];
		System.arraycopy(buffer, 0, newBuffer, 0, count);
		buffer = newBuffer;
	}

	public void write(int b)
	{
		ensure(1);
		buffer[count++] = (byte)b;
	}

	public void write(byte[] data, int offset, int len)
	{
		ensure(len);
		System.arraycopy(data, offset, buffer, count, len);
		count += len;
	}

	/*
	 * overwrites bytes already written (offset within this buffer)
	 */
	public void writeAt(int offset, byte[] data)
	{
		// Changes neither count nor the array size, so the range must lie inside bytes already
		// written.
		System.arraycopy(data, 0, buffer, offset, data.length);
	}

	public int size()
	{
		return count;
	}

	public int getPosition()
	{
		return position + count;
	}

	public void setPosition(int position)
	{
		// Stores a base so getPosition returns the given value now and moves forward with each
		// later write.
		this.position = position - count;
	}

	/*
	 * the bytes written; with trim a copy of exactly that length, else the internal buffer
	 */
	public byte[] getBuffer(boolean trim)
	{
		// The untrimmed array may be longer than size(); only its first size() bytes are valid.
		if (!trim)
			return buffer;
		byte[] ret = new byte[count];
		System.arraycopy(buffer, 0, ret, 0, count);
		return ret;
	}
}
