/*
 * Holds an ordered list of values and encodes it as a dense array. In AMF0 this is a 4-byte count;
 * in AMF3 it is a count header plus a key string. Each element is read through
 * AMFData.deserializeInnerObject with the shared context.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AMFDataArray extends AMFData
{
	/**
	 * May hold null entries left by unreadable elements; serialize writes these as null items.
	 */
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		this.type = 10;
	}

	public AMFDataArray(byte[] buf)
	{
		this.type = 10;
		deserialize(ByteBuffer.wrap(buf));
	}

	public AMFDataArray(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		this.type = 10;
		deserialize(bb, context);
	}

	public void add(AMFData item)
	{
		items.add(item);
	}

	public void add(String value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(double value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(boolean value)
	{
		items.add(new AMFDataItem(value));
	}

	public void set(int index, AMFData item)
	{
		items.set(index, item);
	}

	public AMFData get(int index)
	{
		// An out-of-range index gives null rather than an exception, while set relies on List.set
		// and throws.
		if (index < 0 || index >= items.size())
			return null;
		return items.get(index);
	}

	public AMFData remove(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return items.remove(index);
	}

	public int size()
	{
		return items.size();
	}

	public AMFDataObj getObject(int index)
	{
		AMFData data = get(index);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	public String getString(int index)
	{
		AMFData data = get(index);
		return data == null ? null : data.toString();
	}

	@Override
	public Object getValue()
	{
		// Returns the live list, so changes made through it change this array.
		return items;
	}

	@Override
	public void deserialize(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		try
		{
			int count = 0;
			if (context.isAMF0())
			{
				count = bb.getInt();
			}
			else
			{
				if (context.isIntData())
				{
					// The AMF3 dispatcher already read and parked the header and consumed the
					// empty key, so only the count remains; header 7 gives 7 >> 1 = 3.
					count = context.clearIntData() >> 1;
				}
				else
				{
					count = AMF3Utils.deserializeInt(bb) >> 1;
					AMF3Utils.deserializeString(bb, context);
				}
			}
			// Registered before its elements so that a nested back-reference to this array finds
			// the right index.
			context.addObject(this);

			for (int i = 0; i < count; i++)
				items.add(AMFData.deserializeInnerObject(bb, context));
		}
		catch (Exception e)
		{
			// Failures are only logged, and the elements read so far stay in the list.
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: " + e.toString());
		}
	}

	@Override
	public void serialize(DataOutputStream dos, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				dos.write(10);
				dos.writeInt(items.size());
			}
			else
			{
				dos.write(9);
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(dos, ref << 1);
					return;
				}
				// Three items give (3 << 1) | 0x01 = 7, followed by an empty key string for no
				// named entries.
				AMF3Utils.serializeInt(dos, (items.size() << 1) | 0x01);
				AMF3Utils.serializeZeroLengthString(dos);
			}

			for (AMFData item : items)
			{
				if (item == null)
					item = new AMFDataItem();
				item.serialize(dos, context);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		return items.toString();
	}
}
