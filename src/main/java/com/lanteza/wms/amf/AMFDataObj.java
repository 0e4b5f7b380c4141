/*
 * Holds named values in insertion order, with a map for lookup and a list for order, and encodes
 * them as an AMF0 object or an AMF3 dynamic object. Reading handles AMF0 name/value pairs up to an
 * end marker. It also handles AMF3 objects with inline or referenced traits, sealed members,
 * dynamic members or a single externalized value. Writing in AMF0 can switch one member at a time
 * to AMF3 when it contains a byte array and a target encoding is set.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AMFDataObj extends AMFData implements IAMFDataObj
{
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	/**
	 * Keeps keys in order of first insertion; putting a key again keeps its place, and toString,
	 * getKeys and serialization follow this order.
	 */
	protected List<String> order = new ArrayList<String>();

	public AMFDataObj()
	{
		this.type = 3;
	}

	public AMFDataObj(byte[] buf)
	{
		this.type = 3;
		deserialize(ByteBuffer.wrap(buf));
	}

	public AMFDataObj(ByteBuffer bb)
	{
		this.type = 3;
		deserialize(bb);
	}

	public AMFDataObj(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		this.type = 3;
		deserialize(bb, context);
	}

	public void put(String name, AMFData data)
	{
		if (!members.containsKey(name))
			order.add(name);
		members.put(name, data);
	}

	public void put(String name, String value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, int value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, long value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, double value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, boolean value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, Date value)
	{
		put(name, new AMFDataItem(value));
	}

	public AMFData get(String name)
	{
		return members.get(name);
	}

	public AMFData get(int index)
	{
		if (index < 0 || index >= order.size())
			return null;
		return members.get(order.get(index));
	}

	public String getKey(int index)
	{
		if (index < 0 || index >= order.size())
			return null;
		return order.get(index);
	}

	public List<String> getKeys()
	{
		return new ArrayList<String>(order);
	}

	public AMFData remove(String name)
	{
		order.remove(name);
		return members.remove(name);
	}

	public boolean containsKey(String name)
	{
		return members.containsKey(name);
	}

	public int size()
	{
		return order.size();
	}

	public String getString(String name)
	{
		AMFData data = get(name);
		return data == null ? null : data.toString();
	}

	/**
	 * Missing keys and non-scalar values give 0, false or null rather than an exception.
	 */
	public int getInt(String name)
	{
		AMFData data = get(name);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).intValue() : 0;
	}

	public long getLong(String name)
	{
		AMFData data = get(name);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).longValue() : 0;
	}

	public double getDouble(String name)
	{
		AMFData data = get(name);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).doubleValue() : 0;
	}

	public boolean getBoolean(String name)
	{
		AMFData data = get(name);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).booleanValue() : false;
	}

	public AMFDataObj getObject(String name)
	{
		AMFData data = get(name);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	public AMFDataArray getArray(String name)
	{
		AMFData data = get(name);
		return data instanceof AMFDataArray ? (AMFDataArray)data : null;
	}

	@Override
	public Object getValue()
	{
		return members;
	}

	protected boolean isObjEnd(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		// Only a zero-length name followed by byte 9 ends the object; a zero-length name without
		// it is read as an empty key.
		if (bb.remaining() > 0 && bb.get(bb.position()) == 9)
		{
			bb.get();
			return true;
		}
		return false;
	}

	@Override
	public void deserialize(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				deserializeAMF3(bb, context);
				return;
			}

			// Registered before members are read, so nested AMF0 references get the same indexes
			// as on the writing side.
			context.addObject(this);
			// Stops at the end marker or when fewer than 3 bytes remain, and leaves out any value
			// that failed to read.
			while (bb.remaining() >= 3)
			{
				int strLength = bb.getShort() & 0xffff;
				if (strLength == 0 && isObjEnd(bb, context))
					break;

				byte[] strBytes = new byte[strLength];
				bb.get(strBytes);
				String name = new String(strBytes, StandardCharsets.UTF_8);

				AMFData item = AMFData.deserializeInnerObject(bb, context);
				if (item != null)
					put(name, item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: " + e.toString());
		}
	}

	private void deserializeAMF3(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		int intData = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(bb);
		context.addObject(this);

		Object[] traits = null;
		// Low bits 01 mean the traits were sent earlier and sit at index intData >> 2. Otherwise
		// 0x04 marks externalizable, 0x08 marks dynamic, and the remaining bits count the sealed
		// names. The writer's 0x0b therefore means inline traits, not externalizable, dynamic, and
		// no sealed names.
		if ((intData & 0x03) == 0x01)
		{
			traits = context.getTraits(intData >> 2);
		}
		else
		{
			boolean externalizable = (intData & 0x04) != 0;
			boolean dynamic = (intData & 0x08) != 0;
			int sealedCount = intData >> 4;
			String className = AMF3Utils.deserializeString(bb, context);
			String[] sealedNames = new String[sealedCount];
			for (int i = 0; i < sealedCount; i++)
				sealedNames[i] = AMF3Utils.deserializeString(bb, context);
			// Layout used below: class name, sealed names, dynamic flag, externalizable flag.
			traits = new Object[]{className, sealedNames, Boolean.valueOf(dynamic), Boolean.valueOf(externalizable)};
			context.addTraits(traits);
		}

		if (((Boolean)traits[3]).booleanValue())
		{
			AMFData item = AMFData.deserializeInnerObject(bb, context);
			// An externalized body is read as one value and kept under the empty key, which AMF3
			// serialization skips.
			if (item != null)
				put("", item);
			return;
		}

		String[] sealedNames = (String[])traits[1];
		// Sealed values follow in the order in which their names were declared.
		for (int i = 0; i < sealedNames.length; i++)
		{
			AMFData item = AMFData.deserializeInnerObject(bb, context);
			if (item != null)
				put(sealedNames[i], item);
		}

		if (((Boolean)traits[2]).booleanValue())
		{
			while (true)
			{
				// Dynamic members are name/value pairs ended by an empty name.
				String name = AMF3Utils.deserializeString(bb, context);
				if (name.length() == 0)
					break;
				AMFData item = AMFData.deserializeInnerObject(bb, context);
				if (item != null)
					put(name, item);
			}
		}
	}

	@Override
	public void serialize(DataOutputStream dos, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				dos.write(10);
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(dos, ref << 1);
					return;
				}
				// Header 0x0b declares inline traits for a dynamic object with no sealed members,
				// followed by the empty class name.
				AMF3Utils.serializeInt(dos, 0x0b);
				AMF3Utils.serializeZeroLengthString(dos);
				for (String key : order)
				{
					if (key.length() == 0)
						continue;
					// Names go through the string table, so a repeated key is written as a
					// back-reference.
					context.writeString(dos, key);
					members.get(key).serialize(dos, context);
				}
				AMF3Utils.serializeZeroLengthString(dos);
				return;
			}

			dos.write(3);
			for (String key : order)
			{
				AMFData item = members.get(key);
				// writeUTF puts a 2-byte length before the name, matching the 2-byte length the
				// reader takes.
				dos.writeUTF(key);
				if (context.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(item))
				{
					dos.write(17);
					context.setObjectEncoding(context.getTargetEncoding());
					item.serialize(dos, context);
					context.setObjectEncoding(0);
				}
				else
				{
					item.serialize(dos, context);
				}
			}
			// A zero-length name followed by 9 closes the object, as isObjEnd expects.
			dos.writeShort(0);
			dos.write(9);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		int count = 0;
		for (String key : order)
		{
			if (count++ > 0)
				sb.append(", ");
			sb.append(key + ": " + members.get(key));
		}
		sb.append("}");
		return sb.toString();
	}
}
