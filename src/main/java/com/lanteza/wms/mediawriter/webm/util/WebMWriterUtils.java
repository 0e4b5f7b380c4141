/*
 * Serializes EBML elements into a WebMWriterOutputStream: ids big-endian as given, sizes as
 * variable length integers, integers in the fewest bytes. Master elements are opened with
 * pushGroupStart and closed with popGroupStart, which patches an eight byte size in place once the
 * content is written.
 */
package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/*
 * writes EBML elements: the element id (marker bits included), a variable length size, then the data
 */
public class WebMWriterUtils
{
	/**
	 * writeSize emits this value as 0x01 followed by seven 0xff bytes.
	 */
	public static final long SIZE_UNKNOWN = 0x00FFFFFFFFFFFFFFL;

	private static SecureRandom random = new SecureRandom();

	private static int byteCount(long value)
	{
		// Fewest bytes that hold the value, from 1 for zero up to 8 for a value using the top byte
		// or a negative one.
		int count = 1;
		while (count < 8 && (value >>> (8 * count)) != 0)
			count++;
		return count;
	}

	public static void writeId(WebMWriterOutputStream output, long id)
	{
		int len = byteCount(id);
		// Leading zero bytes are dropped: 0x1234 becomes 0x12 0x34.
		for (int i = len - 1; i >= 0; i--)
			output.write((int)(id >>> (8 * i)) & 0xff);
	}

	/*
	 * size as an EBML variable length integer in the fewest bytes (8 bytes for the unknown size)
	 */
	public static void writeSize(WebMWriterOutputStream output, long size)
	{
		if (size == SIZE_UNKNOWN)
		{
			output.write(0x01);
			for (int i = 0; i < 7; i++)
				output.write(0xff);
			return;
		}
		int len = 1;
		// Example: 100 fits one byte as 0xE4, but 127 moves to two bytes, 0x40 0x7F, so a one byte
		// size is never all value bits set.
		while (len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		long value = size | (1L << (7 * len));
		for (int i = len - 1; i >= 0; i--)
			output.write((int)(value >>> (8 * i)) & 0xff);
	}

	private static byte[] sizeBytes8(long size)
	{
		byte[] ret = new byte[8];
		ret[0] = 0x01;
		// The low 56 bits of size fill bytes 1 to 7 big-endian after the 0x01 marker; higher bits
		// are dropped.
		for (int i = 1; i < 8; i++)
			ret[i] = (byte)(size >>> (8 * (7 - i)));
		return ret;
	}

	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream output, long id)
	{
		writeId(output, id);
		// Records the buffer offset of the size field, so push and pop must use the same stream.
		WebMWriterGroupItem item = new WebMWriterGroupItem(id, output.size());
		output.write(sizeBytes8(0), 0, 8);
		return item;
	}

	public static void popGroupStart(WebMWriterOutputStream output, WebMWriterGroupItem item)
	{
		// Counts the bytes after the size field: id at 0 to 3, size at 4 to 11 and 20 content
		// bytes give size() 32 and a size of 20.
		long size = output.size() - (item.sizeOffset + 8);
		output.writeAt(item.sizeOffset, sizeBytes8(size));
	}

	public static void writeGroupStart(WebMWriterOutputStream output, long id, long size)
	{
		writeId(output, id);
		writeSize(output, size);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream output, long id, long value)
	{
		// Zero still takes one byte.
		int len = byteCount(value);
		writeId(output, id);
		writeSize(output, len);
		for (int i = len - 1; i >= 0; i--)
			output.write((int)(value >>> (8 * i)) & 0xff);
	}

	public static void writeUnsignedInt(WebMWriterOutputStream output, long id, int value)
	{
		// Masking makes negative ints unsigned: -1 is written as four 0xff bytes.
		writeUnsignedLong(output, id, value & 0xffffffffL);
	}

	public static void writeDouble(WebMWriterOutputStream output, long id, double value)
	{
		// Always eight bytes, the IEEE bits big-endian.
		long bits = Double.doubleToLongBits(value);
		writeId(output, id);
		writeSize(output, 8);
		for (int i = 7; i >= 0; i--)
			output.write((int)(bits >>> (8 * i)) & 0xff);
	}

	public static void writeString(WebMWriterOutputStream output, long id, String value)
	{
		writeBytes(output, id, value.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeBytes(WebMWriterOutputStream output, long id, byte[] value)
	{
		writeId(output, id);
		writeSize(output, value.length);
		output.write(value, 0, value.length);
	}

	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}

	public static byte[] generateUUID(int len)
	{
		byte[] ret = new byte[len];
		random.nextBytes(ret);
		return ret;
	}
}
