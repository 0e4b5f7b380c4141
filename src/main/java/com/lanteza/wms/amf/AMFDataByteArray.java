/*
 * Holds raw bytes and always writes them in AMF3 form, switching an AMF0 stream to AMF3 for this
 * value only.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class AMFDataByteArray extends AMFData
{
	private byte[] data = null;

	public AMFDataByteArray()
	{
		this.type = 44;
	}

	public AMFDataByteArray(byte[] data)
	{
		this.type = 44;
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	@Override
	public Object getValue()
	{
		return data;
	}

	@Override
	public void deserialize(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		// The header comes from the dispatcher's parked value or, when called directly, from the
		// buffer; this array is registered before its bytes are read.
		int intData = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(bb);
		context.addObject(this);
		int len = intData >> 1;
		// A header that sign-extended negative, or that claims more bytes than remain, throws
		// instead of allocating.
		if (len < 0 || len > bb.remaining())
			throw new BufferUnderflowException();
		data = new byte[len];
		bb.get(data);
	}

	@Override
	public void serialize(DataOutputStream dos, AMFDataContextSerialize context)
	{
		try
		{
			boolean switched = context.isAMF0();
			if (switched)
			{
				// Writes the switch marker itself, so a byte array nested in AMF0 data stays
				// readable even with no target encoding set.
				dos.write(17);
				context.setObjectEncoding(3);
			}

			dos.write(12);
			int ref = context.getObjectReference(this);
			if (ref >= 0)
			{
				AMF3Utils.serializeInt(dos, ref << 1);
			}
			else
			{
				int len = data == null ? 0 : data.length;
				// Null data is written as length 0; 5 bytes give (5 << 1) | 0x01 = 11.
				AMF3Utils.serializeInt(dos, (len << 1) | 0x01);
				if (len > 0)
					dos.write(data);
			}

			if (switched)
				context.setObjectEncoding(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		return "ByteArray[" + (data == null ? 0 : data.length) + "]";
	}
}
