/*
 * Holds one scalar value with its type code: 0 for a Double number, 1 Boolean, 2 String, 11 Date,
 * 15 a string written with a 4-byte length in AMF0, 5 null and 6 undefined. Readers fill it from a
 * marker already taken by AMFData's dispatcher. Writers choose the AMF0 or AMF3 form from the
 * context's encoding. The typed accessors convert between kinds and fall back to zero or false.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		this.type = 5;
	}

	public AMFDataItem(String value)
	{
		this.type = value == null ? 5 : 2;
		this.value = value;
	}

	public AMFDataItem(double value)
	{
		this.type = 0;
		this.value = Double.valueOf(value);
	}

	public AMFDataItem(int value)
	{
		// Both int and long are stored as double, so longs beyond 2^53 lose precision.
		this((double)value);
	}

	public AMFDataItem(long value)
	{
		this((double)value);
	}

	public AMFDataItem(boolean value)
	{
		this.type = 1;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		this.type = value == null ? 5 : 11;
		this.value = value;
	}

	public AMFDataItem(byte[] buf)
	{
		// Uses a fresh context; if the bytes hold no scalar, the type stays at the default 5.
		deserialize(ByteBuffer.wrap(buf));
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	public double doubleValue()
	{
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		if (value instanceof String)
		{
			try
			{
				// Surrounding spaces are trimmed, and text that is not a number gives 0 rather
				// than an exception.
				return Double.parseDouble(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
		}
		return 0;
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public long longValue()
	{
		return (long)doubleValue();
	}

	public int intValue()
	{
		return (int)doubleValue();
	}

	public short shortValue()
	{
		// Narrows through int, so 70000.0 becomes 70000 and then wraps to 4464.
		return (short)doubleValue();
	}

	public byte byteValue()
	{
		return (byte)doubleValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof Number)
			return ((Number)value).doubleValue() != 0;
		if (value instanceof String)
			return Boolean.parseBoolean(((String)value).trim());
		return false;
	}

	public boolean isNull()
	{
		return type == 5 || type == 6;
	}

	@Override
	public void deserialize(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		AMFData data = AMFData.deserializeInnerObject(bb, context);
		// A non-scalar value is consumed from the buffer but leaves this item unchanged.
		if (data instanceof AMFDataItem)
		{
			this.type = data.getType();
			this.value = data.getValue();
		}
	}

	void deserializeAMF0(int marker, ByteBuffer bb)
	{
		this.type = marker;
		switch (marker)
		{
			case 0:
				value = Double.valueOf(bb.getDouble());
				break;
			case 1:
				value = Boolean.valueOf(bb.get() != 0);
				break;
			case 2:
				value = readUTF(bb, bb.getShort() & 0xffff);
				break;
			case 12:
				// Read with a 4-byte length but stored as type 2, so writing it again picks the
				// 2-byte or 4-byte form by size.
				this.type = 2;
				value = readUTF(bb, bb.getInt());
				break;
			case 15:
				value = readUTF(bb, bb.getInt());
				break;
			case 11:
				value = new Date((long)bb.getDouble());
				// Skips the 2-byte field after the time; the writer always sends 0 there.
				bb.getShort();
				break;
			default:
				value = null;
				break;
		}
	}

	void deserializeAMF3(int marker, ByteBuffer bb, AMFDataContextDeserialize context)
	{
		switch (marker)
		{
			case 0:
				type = 6;
				break;
			case 1:
				type = 5;
				break;
			case 2:
			case 3:
				type = 1;
				value = Boolean.valueOf(marker == 3);
				break;
			case 4:
				type = 0;
				value = Double.valueOf(AMF3Utils.deserializeInt(bb));
				break;
			case 5:
				type = 0;
				value = Double.valueOf(bb.getDouble());
				break;
			case 6:
				type = 2;
				value = AMF3Utils.deserializeString(bb, context);
				break;
			case 8:
				type = 11;
				// The dispatcher already handled back-references, so the parked header is only
				// cleared. The item is registered before its value is read, which keeps table
				// indexes in step with the writer.
				context.clearIntData();
				context.addObject(this);
				value = new Date((long)bb.getDouble());
				break;
			case 7:
			case 11:
				type = 15;
				context.addObject(this);
				// The string length is the parked header shifted right by one.
				value = readUTF(bb, context.clearIntData() >> 1);
				break;
		}
	}

	private static String readUTF(ByteBuffer bb, int len)
	{
		if (len > bb.remaining())
			throw new BufferUnderflowException();
		byte[] strBytes = new byte[len];
		bb.get(strBytes);
		return new String(strBytes, StandardCharsets.UTF_8);
	}

	@Override
	public void serialize(DataOutputStream dos, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
				serializeAMF0(dos);
			else
				serializeAMF3(dos, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: " + e.toString());
		}
	}

	private void serializeAMF0(DataOutputStream dos) throws java.io.IOException
	{
		switch (type)
		{
			case 0:
				dos.write(0);
				dos.writeDouble(doubleValue());
				break;
			case 1:
				dos.write(1);
				dos.write(booleanValue() ? 1 : 0);
				break;
			case 2:
			{
				byte[] strBytes = ((String)value).getBytes(StandardCharsets.UTF_8);
				// Above 65535 UTF-8 bytes, such as 70000, the length no longer fits 2 bytes, so
				// marker 12 with a 4-byte length is used.
				if (strBytes.length > 0xffff)
				{
					dos.write(12);
					dos.writeInt(strBytes.length);
				}
				else
				{
					dos.write(2);
					dos.writeShort(strBytes.length);
				}
				dos.write(strBytes);
				break;
			}
			case 15:
			{
				byte[] strBytes = ((String)value).getBytes(StandardCharsets.UTF_8);
				dos.write(15);
				dos.writeInt(strBytes.length);
				dos.write(strBytes);
				break;
			}
			case 11:
				dos.write(11);
				dos.writeDouble(((Date)value).getTime());
				dos.writeShort(0);
				break;
			case 6:
				dos.write(6);
				break;
			default:
				dos.write(5);
				break;
		}
	}

	private void serializeAMF3(DataOutputStream dos, AMFDataContextSerialize context) throws java.io.IOException
	{
		switch (type)
		{
			case 0:
			{
				double d = doubleValue();
				int i = (int)d;
				// Integral values in the signed 29-bit range use the short integer form, so 42.0
				// becomes 4 then 0x2a. Values such as 0.5 or 300000000 take marker 5 and 8 bytes.
				if (i == d && i >= -0x10000000 && i <= 0x0fffffff)
				{
					dos.write(4);
					AMF3Utils.serializeInt(dos, i);
				}
				else
				{
					dos.write(5);
					dos.writeDouble(d);
				}
				break;
			}
			case 1:
				dos.write(booleanValue() ? 3 : 2);
				break;
			case 2:
				dos.write(6);
				context.writeString(dos, (String)value);
				break;
			case 15:
			{
				dos.write(11);
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(dos, ref << 1);
					break;
				}
				byte[] strBytes = ((String)value).getBytes(StandardCharsets.UTF_8);
				AMF3Utils.serializeInt(dos, (strBytes.length << 1) | 0x01);
				dos.write(strBytes);
				break;
			}
			case 11:
			{
				dos.write(8);
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(dos, ref << 1);
					break;
				}
				// 0x01 marks an inline date rather than a reference.
				AMF3Utils.serializeInt(dos, 0x01);
				dos.writeDouble(((Date)value).getTime());
				break;
			}
			case 6:
				dos.write(0);
				break;
			default:
				dos.write(1);
				break;
		}
	}

	@Override
	public String toString()
	{
		if (value == null)
			return type == 6 ? "undefined" : "null";
		if (type == 0)
		{
			double d = doubleValue();
			// Integral numbers print without a fraction, so 3.0 gives "3".
			if (d == (long)d)
				return Long.toString((long)d);
		}
		return value.toString();
	}
}
