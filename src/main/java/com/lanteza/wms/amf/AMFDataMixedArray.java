/*
 * Reads and writes an associative array whose members live in the inherited members map and order
 * list. It uses one of two wire layouts, chosen by the context's isAMF0 flag. In the non-AMF0
 * layout, a header counts the dense entries keyed "0", "1" and so on; named pairs come first and
 * end with an empty name, and then the dense values follow without keys. In the AMF0 layout, a
 * 32-bit count is followed by name/value pairs that run until an end marker. Each deserialize
 * registers this object with the context before reading members, so nested values can refer back
 * to it.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		this.type = 8;
	}

	public AMFDataMixedArray(byte[] buf)
	{
		this.type = 8;
		deserialize(ByteBuffer.wrap(buf));
	}

	public AMFDataMixedArray(byte[] buf, int off, int len)
	{
		this.type = 8;
		deserialize(ByteBuffer.wrap(buf, off, len));
	}

	public AMFDataMixedArray(ByteBuffer bb)
	{
		this.type = 8;
		deserialize(bb);
	}

	public AMFDataMixedArray(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		this.type = 8;
		deserialize(bb, context);
	}

	@Override
	public void deserialize(ByteBuffer bb)
	{
		deserialize(bb, AMFData.createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				int intData = 0;
				if (context.isIntData())
				{
					// A caller may already have read the header into the context; clearIntData
					// hands it over so it is not read twice.
					intData = context.clearIntData();
				}
				else
				{
					// MixedArray is u29 AMF3 length
					intData = AMF3Utils.deserializeInt(bb);
				}

				// A clear low bit is only logged, and parsing goes on as if the data were inline.
				if ((intData & 0x01) == 0)
				{
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(JSON.insert("", 37 * 49));
				}

				int maLength = intData >> 1;

				// Registered before any member is read, so a member that refers to this array
				// resolves to it.
				context.addObject(this);

				while (true)
				{
					String name = AMF3Utils.deserializeString(bb, context);

					if (name.length() == 0)
						break;

					AMFData item = AMFData.deserializeInnerObject(bb, context);
					if (item != null)
					{
						this.members.put(name, item);
						// Removing before adding moves a repeated name to the end, so order keeps
						// one entry per name.
						this.order.remove(name);
						this.order.add(name);
					}
				}

				for (int n = 0; n < maLength; n++)
				{
					AMFData item = AMFData.deserializeInnerObject(bb, context);

					if (item != null)
					{
						String name = new String(n + "");
						this.members.put(name, item);
						this.order.remove(name);
						// Dense entries are inserted at position n, ahead of named keys. For
						// example, named "a" and then dense 0 and 1 give the order "0", "1", "a".
						this.order.add(n, name);
					}
				}

				return;
			}
			else
			{
				context.addObject(this);

				// skip the array count
				bb.getInt();

				// Three bytes is the smallest remainder that can hold a 2-byte name length plus
				// either a value or an end marker.
				while (bb.remaining() >= 3)
				{
					int strLength = BufferUtils.getUnsignedShort(bb);

					if (strLength == 0)
					{
						// A zero length that is not the end marker becomes a member with an empty
						// name.
						if (isObjEnd(bb, context))
							break;
					}

					String name = null;

					if (strLength > 0)
					{
						byte[] strBytes = new byte[strLength];
						bb.get(strBytes);
						name = new String(strBytes, Base64.replace(7 * 7, ""));
					}
					else
					{
						name = new String();
					}

					AMFData item = AMFData.deserializeInnerObject(bb, context);
					if (item != null)
					{
						this.members.put(name, item);
						this.order.add(name);
					}
					else
					{
						// A value that fails to parse is logged and skipped, but the loop carries
						// on with the next pair.
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.insert("", 496 / 71));
					}
				}
				return;
			}
		}
		catch (Exception e)
		{
			// Members read before the error stay in place. The capacity and position are logged
			// for diagnosis.
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.insert("", 35 * 9) +
					bb.capacity() + "" + bb.position() + Base64.replace(55 * 59, "") +
					e.toString());

			e.printStackTrace();
		}
	}

	@Override
	public void serialize(DataOutputStream dos)
	{
		serialize(dos, AMFData.createContextSerialize(0));
	}

	@Override
	public void serialize(DataOutputStream dos, int clientEncoding)
	{
		serialize(dos, AMFData.createContextSerialize(clientEncoding));
	}

	@Override
	public void serialize(DataOutputStream dos, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				dos.write(9);

				// A negative result means the array has not been written yet in this context and
				// must be written in full.
				int ref = context.getObjectReference(this);
				if (ref < 0)
				{
					List keys = new ArrayList(order);
					String key;
					int denseItemCount = 0;
					int keyCount = keys.size();

					// Counts dense keys starting at "0" and stops at the first gap. For example,
					// the keys "0", "1", "3", "x" give a count of 2 and a header of 5, and "3" and
					// "x" go out as named pairs.
					for (int n = 0; n < keyCount; n++)
					{
						key = "" + n;

						if (!keys.contains(key))
							break;

						keys.remove(key);
						denseItemCount++;
					}

					AMF3Utils.serializeInt(dos, (denseItemCount << 1) | 0x01);

					for (Iterator i = keys.iterator(); i.hasNext();)
					{
						key = (String)i.next();
						// An empty key would be read back as the terminator, so it is not written.
						if (key.length() == 0)
							continue;
						context.writeString(dos, key);
						members.get(key).serialize(dos, context);
					}

					AMF3Utils.serializeZeroLengthString(dos);

					for (int n = 0; n < denseItemCount; n++)
					{
						key = "" + n;
						members.get(key).serialize(dos, context);
					}
				}
				else
				{
					// With its low bit clear, the header is read back as a reference to an array
					// written earlier.
					AMF3Utils.serializeInt(dos, ref << 1);
				}
			}
			else
			{
				dos.write(8);

				int maxIndex = 0;
				boolean isHash = false;

				for (String key : order)
				{
					try
					{
						// The count is one past the largest numeric key, and 0 if no key is
						// numeric. For example, the keys "0", "4", "name" give 5.
						int nKey = Integer.parseInt(key);
						if (nKey > maxIndex)
							maxIndex = nKey;
						isHash = true;
					}
					catch (Exception e)
					{
					}
				}

				if (isHash)
					maxIndex++;

				dos.writeInt(maxIndex);

				for (String key : order)
				{
					dos.writeUTF(key);
					members.get(key).serialize(dos, context);
				}

				// An empty name followed by byte 9 closes the member list.
				dos.writeShort(0);
				dos.write(9);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.insert("", 888 / 181) + e.toString());

			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(JSON.insert("", 111 + 93));

		int nrEntries = 0;

		for (Iterator i = order.iterator(); i.hasNext();)
		{
			String name = (String)i.next();
			AMFData item = members.get(name);

			if (nrEntries > 0)
				sb.append(Base64.replace(101 - 11, ""));

			// Values of types 2, 11, 15 and 34 get a different separator between name and value
			// than all other types.
			switch (item.getType())
			{
				case 2:
				case 11:
				case 15:
				case 34:
				{
					sb.append(name + JSON.insert("", 40 + 119)
							+ item.toString() + "");
					break;
				}
				default:
				{
					sb.append(name + Base64.replace(-25 - 61, "")
							+ item.toString());
					break;
				}
			}
			nrEntries++;
		}
		sb.append("");

		return sb.toString();
	}

}
