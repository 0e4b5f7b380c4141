/*
 * Output stream that collects bytes as a list of segments instead of one growing array. buffers
 * and ranges are parallel lists: entry i of ranges holds the offset and length used in array i.
 * Writes fill an open block, which is sealed into the lists when it fills, before a by-reference
 * segment is added and before any read-out; size holds the total byte count across sealed and open
 * parts.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	private List<byte[]> buffers = new ArrayList<byte[]>();
	private List<int[]> ranges = new ArrayList<int[]>();
	/**
	 * Open block; bytes from currentStart to currentPos are written but not yet recorded in the
	 * lists.
	 */
	private byte[] current = null;
	private int currentStart = 0;
	private int currentPos = 0;
	private int blockSize = 1024;
	private int size = 0;

	public FasterByteArrayOutputStream()
	{
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		this.blockSize = blockSize;
	}

	private final void closeCurrent()
	{
		// Records only a non-empty tail; if the block still has room, later writes continue in the
		// same array and become a new segment starting at currentPos.
		if (current != null && currentPos > currentStart)
		{
			buffers.add(current);
			ranges.add(new int[]{currentStart, currentPos - currentStart});
		}
		if (current != null && currentPos < current.length)
			currentStart = currentPos;
		else
		{
			current = null;
			currentStart = 0;
			currentPos = 0;
		}
	}

	public void write(int b)
	{
		if (current == null || currentPos >= current.length)
		{
			closeCurrent();
			current = new byte[blockSize];
			currentStart = 0;
			currentPos = 0;
		}
		current[currentPos++] = (byte)b;
		size++;
	}

	public void write(byte[] buf, int off, int len)
	{
		while (len > 0)
		{
			if (current == null || currentPos >= current.length)
			{
				closeCurrent();
				// A write longer than blockSize gets a block of its own size: with blockSize 1024,
				// 3000 bytes into an empty stream go into one 3000-byte array, and the next write
				// starts a fresh 1024-byte block.
				current = new byte[Math.max(blockSize, len)];
				currentStart = 0;
				currentPos = 0;
			}
			int count = Math.min(len, current.length - currentPos);
			System.arraycopy(buf, off, current, currentPos, count);
			currentPos += count;
			off += count;
			len -= count;
			size += count;
		}
	}

	public void write(byte[] buf)
	{
		write(buf, 0, buf.length);
	}

	public void write(byte[] buf, int off, int len, boolean byReference)
	{
		if (!byReference)
		{
			write(buf, off, len);
			return;
		}
		// Sealing first keeps byte order, since the open block's pending bytes come before the
		// referenced array; that array is stored, not copied, so it must stay unchanged until the
		// output is read.
		closeCurrent();
		buffers.add(buf);
		ranges.add(new int[]{off, len});
		size += len;
	}

	/**
	 * streamOffset, chunkBreak and debugLevel are ignored; all len bytes are written and len is
	 * returned.
	 */
	public int write(byte[] buf, int off, int len, int streamOffset, int chunkBreak, int debugLevel)
	{
		write(buf, off, len);
		return len;
	}

	private final List<byte[]> segments()
	{
		closeCurrent();
		return buffers;
	}

	public void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte)
	{
		List<byte[]> bufs = segments();
		boolean skip = skipFirstByte;
		for (int i = 0; i < bufs.size(); i++)
		{
			int[] range = ranges.get(i);
			int off = range[0];
			int len = range[1];
			// Only the first non-empty segment loses its first byte; encryption works in place on
			// the stored arrays, by-reference ones included.
			if (skip && len > 0)
			{
				off++;
				len--;
				skip = false;
			}
			if (len > 0)
				encrypt.encrypt(bufs.get(i), off, len);
		}
	}

	public int size()
	{
		return size;
	}

	public void reset()
	{
		// Drops the references; the arrays themselves are not cleared.
		buffers.clear();
		ranges.clear();
		current = null;
		currentStart = 0;
		currentPos = 0;
		size = 0;
	}

	public byte[] toByteArray()
	{
		byte[] out = new byte[size];
		List<byte[]> bufs = segments();
		int pos = 0;
		for (int i = 0; i < bufs.size(); i++)
		{
			int[] range = ranges.get(i);
			System.arraycopy(bufs.get(i), range[0], out, pos, range[1]);
			pos += range[1];
		}
		return out;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	public List<ByteBuffer> getBuffers()
	{
		List<byte[]> bufs = segments();
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>();
		for (int i = 0; i < bufs.size(); i++)
		{
			int[] range = ranges.get(i);
			ret.add(ByteBuffer.wrap(bufs.get(i), range[0], range[1]));
		}
		return ret;
	}
}
