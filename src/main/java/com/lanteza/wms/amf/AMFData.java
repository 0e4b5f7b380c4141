/*
 * Base for the value tree: each node keeps an integer type code and reads or writes itself through
 * a context. The context carries the current encoding, where 0 means AMF0 and any other value is
 * handled as AMF3, plus the reference tables. deserializeInnerObject reads one marker byte and
 * builds the matching node. Nodes call it back for each nested value, so one context threads
 * through the whole tree.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;

public abstract class AMFData
{
	/**
	 * Defaults to 5, which AMFDataItem reports as null and which AMF0 serialization writes for
	 * unknown types.
	 */
	protected int type = 5;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void serialize(DataOutputStream dos, AMFDataContextSerialize context);

	public abstract void deserialize(ByteBuffer bb, AMFDataContextDeserialize context);

	public void deserialize(ByteBuffer bb)
	{
		// A fresh context per call means back-references resolve only within this one read.
		deserialize(bb, createContextDeserialize());
	}

	public void serialize(DataOutputStream dos)
	{
		serialize(dos, createContextSerialize(0));
	}

	public void serialize(DataOutputStream dos, int clientEncoding)
	{
		serialize(dos, createContextSerialize(clientEncoding));
	}

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int clientEncoding)
	{
		return serialize(createContextSerialize(clientEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize context)
	{
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		serialize(new DataOutputStream(bas), context);
		return bas.toByteArray();
	}

	public static AMFDataContextSerialize createContextSerialize(int targetEncoding)
	{
		return new AMFDataContextSerialize(targetEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	public static boolean triggerAMF3Switch(AMFData data)
	{
		// Recurses through objects, arrays and lists, and returns true as soon as a byte array is
		// found at any depth.
		if (data == null)
			return false;
		if (data instanceof AMFDataByteArray)
			return true;
		if (data instanceof AMFDataObj)
		{
			AMFDataObj obj = (AMFDataObj)data;
			for (Iterator<String> iter = obj.order.iterator(); iter.hasNext();)
			{
				if (triggerAMF3Switch(obj.get(iter.next())))
					return true;
			}
		}
		else if (data instanceof AMFDataArray)
		{
			AMFDataArray array = (AMFDataArray)data;
			for (int i = 0; i < array.size(); i++)
			{
				if (triggerAMF3Switch(array.get(i)))
					return true;
			}
		}
		else if (data instanceof AMFDataList)
		{
			AMFDataList list = (AMFDataList)data;
			for (int i = 0; i < list.size(); i++)
			{
				if (triggerAMF3Switch(list.get(i)))
					return true;
			}
		}
		return false;
	}

	public static AMFData deserializeInnerObject(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		if (!context.isAMF0())
			return deserializeAMF3(bb, context);

		int marker = bb.get() & 0xff;
		switch (marker)
		{
			case 0:
			case 1:
			case 2:
			case 5:
			case 6:
			case 11:
			case 12:
			case 15:
			{
				AMFDataItem item = new AMFDataItem();
				item.deserializeAMF0(marker, bb);
				return item;
			}
			case 3:
			{
				AMFDataObj obj = new AMFDataObj();
				obj.deserialize(bb, context);
				return obj;
			}
			case 16:
			{
				// The class name is skipped unread and the body is read as a plain object, so the
				// name is lost.
				int classNameLength = bb.getShort() & 0xffff;
				bb.position(bb.position() + classNameLength);
				AMFDataObj obj = new AMFDataObj();
				obj.deserialize(bb, context);
				return obj;
			}
			case 8:
				return new AMFDataMixedArray(bb, context);
			case 10:
				return new AMFDataArray(bb, context);
			case 7:
				// A 16-bit index into the AMF0 object table; an index past the end yields null.
				return context.getObject(bb.getShort() & 0xffff);
			case 17:
			{
				int encoding = context.getObjectEncoding();
				// Switches to encoding 3 for exactly one value, then restores the previous
				// encoding so the rest of the stream reads as before.
				context.setObjectEncoding(3);
				AMFData data = deserializeAMF3(bb, context);
				context.setObjectEncoding(encoding);
				return data;
			}
			default:
				// The marker byte is already consumed, so the caller goes on at the next byte with
				// a null item.
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unsupported AMF0 marker: " + marker);
				return null;
		}
	}

	private static AMFData deserializeAMF3(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		int marker = bb.get() & 0xff;
		switch (marker)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 11:
			{
				// These markers carry a header integer. Low bit 0 is a back-reference to index ref
				// >> 1 of the AMF3 object table. Otherwise the header is parked with setIntData,
				// and the item's reader takes it back through clearIntData instead of reading it
				// again.
				if (marker == 8 || marker == 7 || marker == 11)
				{
					int ref = AMF3Utils.deserializeInt(bb);
					if ((ref & 0x01) == 0)
						return context.getObject(ref >> 1);
					context.setIntData(ref);
				}
				AMFDataItem item = new AMFDataItem();
				item.deserializeAMF3(marker, bb, context);
				return item;
			}
			case 9:
			{
				int ref = AMF3Utils.deserializeInt(bb);
				if ((ref & 0x01) == 0)
					return context.getObject(ref >> 1);
				context.setIntData(ref);
				// A 0x01 right after the header is an empty key, meaning no named entries. In that
				// case it is consumed and the values are read as a dense array; anything else goes
				// to the mixed-array reader.
				if (bb.remaining() > 0 && bb.get(bb.position()) == 0x01)
				{
					bb.get();
					return new AMFDataArray(bb, context);
				}
				return new AMFDataMixedArray(bb, context);
			}
			case 10:
			{
				int ref = AMF3Utils.deserializeInt(bb);
				if ((ref & 0x01) == 0)
					return context.getObject(ref >> 1);
				context.setIntData(ref);
				return new AMFDataObj(bb, context);
			}
			case 12:
			{
				int ref = AMF3Utils.deserializeInt(bb);
				if ((ref & 0x01) == 0)
					return context.getObject(ref >> 1);
				context.setIntData(ref);
				AMFDataByteArray byteArray = new AMFDataByteArray();
				byteArray.deserialize(bb, context);
				return byteArray;
			}
			default:
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unsupported AMF3 marker: " + marker);
				return null;
		}
	}
}
