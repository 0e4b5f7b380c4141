/*
 * Holds an ordered sequence of AMF values and converts it to and from bytes where the values sit
 * back to back with no count or terminator. Deserializing reads values until the buffer is
 * exhausted. Serializing writes each value in turn through one shared serialize context,
 * optionally after raw preamble bytes. Scalars passed to add or set are wrapped in AMFDataItem,
 * and the typed getters unwrap them, returning null, zero or false past the end. Both directions
 * reset the context's object encoding to 0 after every value, so an encoding switch does not carry
 * from one value into the next.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData 
{
	/**
	 * Elements in list order. Elements may be any AMFData subtype, and getValue hands out this
	 * same list.
	 */
	private List items = new ArrayList();

	public AMFDataList()
	{
		this.type = 10;
	}

	public AMFDataList(byte[] buf)
	{
		this.type = 10;
		// Buffer constructors parse at once. A parse error is logged inside deserialize, so the
		// list may be left holding only the values read before the error.
		deserialize(ByteBuffer.wrap(buf));
	}

	public AMFDataList(byte[] buf, int off, int len)
	{
		this.type = 10;
		deserialize(ByteBuffer.wrap(buf, off, len));
	}

	public AMFDataList(ByteBuffer bb)
	{
		this.type = 10;
		deserialize(bb);
	}

	public AMFDataList(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		this.type = 10;
		deserialize(bb, context);
	}

	public AMFData remove(int index)
	{
		// Only the upper bound is checked; a negative index goes straight to List.remove.
		if (index < items.size())
			return (AMFData)items.remove(index);
		return null;
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData item)
	{
		items.add(item);
	}

	public void add(String itemString)
	{
		items.add(new AMFDataItem(itemString));
	}

	public void add(double itemDouble)
	{
		items.add(new AMFDataItem(itemDouble));
	}

	public void add(int itemInt)
	{
		items.add(new AMFDataItem(itemInt));
	}

	public void add(long itemLong)
	{
		items.add(new AMFDataItem(itemLong));
	}

	public void add(Date itemDate)
	{
		items.add(new AMFDataItem(itemDate));
	}

	public void add(boolean itemBoolean)
	{
		items.add(new AMFDataItem(itemBoolean));
	}

	public void add(int index, AMFData item)
	{
		items.add(index, item);
	}

	public void add(int index, String itemString)
	{
		items.add(index, new AMFDataItem(itemString));
	}

	public void add(int index, double itemDouble)
	{
		items.add(index, new AMFDataItem(itemDouble));
	}

	public void add(int index, int itemInt)
	{
		items.add(index, new AMFDataItem(itemInt));
	}

	public void add(int index, long itemLong)
	{
		items.add(index, new AMFDataItem(itemLong));
	}

	public void add(int index, Date itemDate)
	{
		items.add(index, new AMFDataItem(itemDate));
	}

	public void add(int index, boolean itemBoolean)
	{
		items.add(index, new AMFDataItem(itemBoolean));
	}

	public void set(int index, AMFData item)
	{
		items.set(index, item);
	}

	public void set(int index, String itemString)
	{
		items.set(index, new AMFDataItem(itemString));
	}

	public void set(int index, double itemDouble)
	{
		items.set(index, new AMFDataItem(itemDouble));
	}

	public void set(int index, int itemInt)
	{
		items.set(index, new AMFDataItem(itemInt));
	}

	public void set(int index, long itemLong)
	{
		items.set(index, new AMFDataItem(itemLong));
	}

	public void set(int index, Date itemDate)
	{
		items.set(index, new AMFDataItem(itemDate));
	}

	public void set(int index, boolean itemBoolean)
	{
		items.set(index, new AMFDataItem(itemBoolean));
	}

	public int getType(int index)
	{
		try
		{
			// An index past the end, a null element, or any exception such as one from a negative
			// index all yield -1 rather than a type code.
			if (index >= items.size())
				return -1;

			AMFData item = (AMFData)items.get(index);
			if (item == null)
				return -1;
			return item.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.replace(812 / 198, "") + e.toString());
			e.printStackTrace();
			return -1;
		}
	}

	public AMFData get(int index)
	{
		try
		{
			if (index >= items.size())
				return null;
			return (AMFData)items.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.replace(798 / 151, "") + e.toString());
			e.printStackTrace();
			return null;
		}
	}

	public String getString(int index)
	{
		// The element must be an AMFDataItem or this cast throws; the same holds for every typed
		// getter below.
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.toString();
		return null;
	}

	public int getInt(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.intValue();
		return 0;
	}

	public long getLong(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.longValue();
		return 0;
	}

	public double getDouble(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.doubleValue();
		return 0.0;
	}

	public float getFloat(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.floatValue();
		return 0.0f;
	}

	public short getShort(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.shortValue();
		return 0;
	}

	public byte getByte(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.byteValue();
		return 0;
	}

	public boolean getBoolean(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.booleanValue();
		return false;
	}

	public Date getDate(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		Date d = null;

		if (item != null)
		{
			// Only an element of type 11 yields a Date; any other type, like a missing element,
			// gives null.
			if (item.getType() == 11)
			{
				d = (Date)item.getValue();
			}
		}
		return d;
	}

	public AMFDataObj getObject(int index)
	{
		// Returns null past the end, and the cast throws if the element is not an AMFDataObj.
		return (AMFDataObj)get(index);
	}

	@Override
	public void deserialize(ByteBuffer bb)
	{
		// Each top-level parse starts from a fresh context, so references from an earlier parse
		// are not visible here.
		deserialize(bb, AMFData.createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		try
		{
			// The list has no length prefix, so every remaining byte is read as further values.
			while (bb.hasRemaining())
			{
				AMFData item = AMFData.deserializeInnerObject(bb, context);

				if (item != null)
				{
					items.add(item);
				}
				else
				{
					// A value that fails to parse is logged and left out, and reading goes on with
					// the next value.
					WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.replace(901 / 217, ""));
				}

				// Resetting here means each value starts decoding in encoding 0, even if the
				// previous value switched the context.
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// Values parsed before the failure stay in the list. The buffer position and limit are
			// logged, and the full byte dump only at debug level.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.replace(103 + 65, "") +
					bb.position() + "" + bb.limit() + Base64.replace(21 * 31, "") +
					e.toString());

			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(JSON.insert("", 55 * 7) +
						DebugUtils.formatBytes(bb.array()) + Base64.replace(40 - -44, ""));

				e.printStackTrace();
			}
		}
	}

	@Override
	public void serialize(DataOutputStream dos)
	{
		serialize(dos, AMFData.createContextSerialize(0), null);
	}

	@Override
	public void serialize(DataOutputStream dos, int clientEncoding)
	{
		serialize(dos, AMFData.createContextSerialize(clientEncoding), null);
	}

	@Override
	public void serialize(DataOutputStream dos, AMFDataContextSerialize context)
	{
		serialize(dos, context, null);
	}

	public void serialize(DataOutputStream dos, AMFDataContextSerialize context, byte[] preamble)
	{
		try
		{
			// The preamble is copied raw ahead of the first value and is not touched by the
			// context.
			if (preamble != null)
				dos.write(preamble);

			int targetEncoding = context.getTargetEncoding();

			for (Iterator iter = items.iterator(); iter.hasNext();)
			{
				AMFData item = (AMFData)iter.next();

				// switch the stream to the target encoding before the first item that needs it
				if (context.getObjectEncoding() < targetEncoding && triggerAMF3Switch(item))
				{
					dos.write(17);
					context.setObjectEncoding(targetEncoding);
				}

				item.serialize(dos, context);
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// Errors are swallowed, so callers get only the bytes written before the failure.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.insert("", 1412 / 205) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(0));
	}

	@Override
	public byte[] serialize(int clientEncoding)
	{
		return serialize(AMFData.createContextSerialize(clientEncoding));
	}

	@Override
	public byte[] serialize(AMFDataContextSerialize context)
	{
		return serialize(context, null);
	}

	public byte[] serialize(AMFDataContextSerialize context, byte[] preamble)
	{
		// Collects the streamed output in memory; on an error the array holds whatever had been
		// written up to that point.
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		serialize(new DataOutputStream(bas), context, preamble);
		return bas.toByteArray();
	}

	@Override
	public Object getValue()
	{
		// Returns the backing list itself, so changes made through it change this object.
		return items;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.insert("", 24 - 2));

		int ndx = 0;

		for (Iterator iter = items.iterator(); iter.hasNext();)
		{
			AMFData item = (AMFData)iter.next();

			// Values of type 3 get a different separator after the index than all other values.
			if (item.getType() == 3)
			{
				sb.append("" + ndx + Base64.replace(1117 / 206, "")
						+ item.toString() + "\n");
			}
			else
			{
				sb.append("" + ndx + JSON.insert("", 516 / 143)
						+ item.toString() + "\n");
			}

			ndx++;
		}

		return sb.toString();
	}
}
