/*
 * Reads and writes the variable-length 29-bit integers and the inline or back-referenced UTF-8
 * strings of the AMF3 encoding, resolving string references through the deserialize context.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class AMF3Utils
{
	public static int deserializeInt(ByteBuffer bb)
	{
		int value = 0;
		// Up to three bytes carry 7 bits each, and a set high bit means another byte follows; 0x81
		// 0x00 gives (1 << 7) | 0 = 128.
		for (int i = 0; i < 3; i++)
		{
			int b = bb.get() & 0xff;
			value = (value << 7) | (b & 0x7f);
			if ((b & 0x80) == 0)
				return value;
		}
		// A fourth byte adds all 8 bits, and a set bit 28 sign-extends the 29-bit result to a
		// negative int.
		value = (value << 8) | (bb.get() & 0xff);
		if ((value & 0x10000000) != 0)
			value |= 0xe0000000;
		return value;
	}

	public static void serializeInt(DataOutputStream dos, int value) throws IOException
	{
		// Only the low 29 bits are kept, so -1 becomes 0x1fffffff and takes the four-byte form,
		// which deserializeInt sign-extends back to -1.
		value &= 0x1fffffff;
		if (value < 0x80)
		{
			dos.write(value);
		}
		else if (value < 0x4000)
		{
			dos.write(((value >> 7) & 0x7f) | 0x80);
			dos.write(value & 0x7f);
		}
		else if (value < 0x200000)
		{
			dos.write(((value >> 14) & 0x7f) | 0x80);
			dos.write(((value >> 7) & 0x7f) | 0x80);
			dos.write(value & 0x7f);
		}
		else
		{
			dos.write(((value >> 22) & 0x7f) | 0x80);
			dos.write(((value >> 15) & 0x7f) | 0x80);
			dos.write(((value >> 8) & 0x7f) | 0x80);
			dos.write(value & 0xff);
		}
	}

	public static void serializeZeroLengthString(DataOutputStream dos) throws IOException
	{
		dos.write(0x01);
	}

	public static String deserializeString(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		int ref = deserializeInt(bb);
		// Low bit 0 marks a back-reference to string index ref >> 1; the empty string is never
		// tabled, which matches the writer.
		if ((ref & 0x01) == 0)
			return context.getString(ref >> 1);

		int len = ref >> 1;
		if (len == 0)
			return "";
		if (len > bb.remaining())
			throw new BufferUnderflowException();

		byte[] strBytes = new byte[len];
		bb.get(strBytes);
		String str = new String(strBytes, StandardCharsets.UTF_8);
		context.addString(str);
		return str;
	}
}
