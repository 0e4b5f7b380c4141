// Stands in for the network library's ByteBuffer (org.apache.mina.common.ByteBuffer): a java.nio.ByteBuffer
// with auto-expansion and an attached extra object. Buffers are not pooled, so acquire and release have nothing to hold.
package org.apache.mina.common;

import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

public class ByteBuffer
{
	private java.nio.ByteBuffer buf;
	private boolean autoExpand = false;
	private Object extra = null;

	protected ByteBuffer(java.nio.ByteBuffer buf)
	{
		this.buf = buf;
	}

	public static ByteBuffer allocate(int capacity)
	{
		return allocate(capacity, false);
	}

	public static ByteBuffer allocate(int capacity, boolean direct)
	{
		return new ByteBuffer(direct ? java.nio.ByteBuffer.allocateDirect(capacity) : java.nio.ByteBuffer.allocate(capacity));
	}

	public static ByteBuffer wrap(java.nio.ByteBuffer nioBuffer)
	{
		return new ByteBuffer(nioBuffer);
	}

	public static ByteBuffer wrap(byte[] byteArray)
	{
		return new ByteBuffer(java.nio.ByteBuffer.wrap(byteArray));
	}

	public static ByteBuffer wrap(byte[] byteArray, int offset, int length)
	{
		return new ByteBuffer(java.nio.ByteBuffer.wrap(byteArray, offset, length));
	}

	public java.nio.ByteBuffer buf()
	{
		return buf;
	}

	public void acquire()
	{
	}

	/**
	 * Does nothing. The library counts acquire and release on pooled buffers and throws
	 * IllegalStateException when a buffer is released too many times; this stub never throws.
	 */
	public void release()
	{
	}

	public Object getExtra()
	{
		return extra;
	}

	public void setExtra(Object extra)
	{
		this.extra = extra;
	}

	public ByteBuffer setAutoExpand(boolean autoExpand)
	{
		this.autoExpand = autoExpand;
		return this;
	}

	private void expand(int pos, int expectedRemaining)
	{
		int end = pos + expectedRemaining;
		if (end > buf.capacity())
		{
			int newCapacity = Math.max(buf.capacity(), 16);
			while (newCapacity < end)
				newCapacity <<= 1;
			java.nio.ByteBuffer old = buf;
			int position = old.position();
			int limit = old.limit();
			old.clear();
			buf = old.isDirect() ? java.nio.ByteBuffer.allocateDirect(newCapacity) : java.nio.ByteBuffer.allocate(newCapacity);
			buf.order(old.order());
			buf.put(old);
			buf.limit(limit);
			buf.position(position);
		}
		if (end > buf.limit())
			buf.limit(end);
	}

	private void autoExpand(int expectedRemaining)
	{
		if (autoExpand)
			expand(buf.position(), expectedRemaining);
	}

	public int position()
	{
		return buf.position();
	}

	public ByteBuffer position(int newPosition)
	{
		if (autoExpand)
			expand(newPosition, 0);
		buf.position(newPosition);
		return this;
	}

	public int limit()
	{
		return buf.limit();
	}

	public ByteBuffer flip()
	{
		buf.flip();
		return this;
	}

	public int remaining()
	{
		return buf.remaining();
	}

	public byte[] array()
	{
		return buf.array();
	}

	public int arrayOffset()
	{
		return buf.arrayOffset();
	}

	public byte get(int index)
	{
		return buf.get(index);
	}

	public ByteBuffer get(byte[] dst)
	{
		buf.get(dst);
		return this;
	}

	public ByteBuffer get(byte[] dst, int offset, int length)
	{
		buf.get(dst, offset, length);
		return this;
	}

	public ByteBuffer put(byte b)
	{
		autoExpand(1);
		buf.put(b);
		return this;
	}

	public ByteBuffer put(byte[] src)
	{
		return put(src, 0, src.length);
	}

	public ByteBuffer put(byte[] src, int offset, int length)
	{
		autoExpand(length);
		buf.put(src, offset, length);
		return this;
	}

	public ByteBuffer put(ByteBuffer src)
	{
		autoExpand(src.remaining());
		buf.put(src.buf());
		return this;
	}

	public ByteBuffer putString(CharSequence val, CharsetEncoder encoder) throws CharacterCodingException
	{
		CharBuffer in = CharBuffer.wrap(val);
		encoder.reset();
		CoderResult cr = encoder.encode(in, buf, true);
		while (cr.isOverflow() && autoExpand)
		{
			autoExpand((int)Math.ceil(in.remaining() * encoder.maxBytesPerChar()) + 1);
			cr = encoder.encode(in, buf, true);
		}
		if (!cr.isUnderflow())
			cr.throwException();
		encoder.flush(buf);
		return this;
	}
}
