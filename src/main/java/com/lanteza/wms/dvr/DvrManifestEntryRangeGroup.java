/*
 * Holds a list of entry ranges, each tagged with a type, and answers whether a given type and
 * entry index fall inside any of them. serialize and deserialize round-trip the list through a
 * byte format: a version byte, a range count, then each range's own serialized bytes with a length
 * prefix. Each range decides its own index and empty checks, so this class only iterates, frames
 * and locks. addRange, isInRange, isEmpty and the private read and write steps synchronize on the
 * group.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup>	logClass					= DvrManifestEntryRangeGroup.class;

	public List<DvrManifestEntryRange>						ranges					= new ArrayList<DvrManifestEntryRange>();

	public DvrManifestEntryRangeGroup()
	{

	}

	public synchronized void addRange(DvrManifestEntryRange r)
	{
		ranges.add(r);
	}

	/**
	 * Only ranges whose type matches are asked about the index, so an index covered only by a
	 * range of another type still yields false.
	 */
	public synchronized boolean isInRange(int type, int entryIndex)
	{
		for (DvrManifestEntryRange r : ranges)
		{
			if (r.getType() == type)
			{
				if (r.isInRange(entryIndex))
					return true;
			}
		}
		return false;
	}

	public synchronized boolean isEmpty()
	{
		// A group with no ranges and a group whose every range is empty both count as empty.
		if (ranges.isEmpty())
			return true;

		for (DvrManifestEntryRange r : ranges)
		{
			if (!r.isEmpty())
				return false;
		}
		return true;
	}

	private final synchronized void writeRanges(DataOutputStream dos)
	{
		try
		{
			// format version
			dos.writeByte(1);

			// The count comes first, then one length-prefixed blob per range; readRanges expects
			// exactly this order after the version byte.
			dos.writeInt(ranges.size());
			for (DvrManifestEntryRange r : ranges)
			{
				byte[] data = r.serialize();
				dos.writeInt(data.length);
				dos.write(data);
			}
		}
		catch (Exception e)
		{
			// A write failure is logged and swallowed, so serialize returns whatever bytes were
			// written before it.
			WMSLoggerFactory.getLogger(logClass).error(Base64.replace(1041 / 174, "") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		writeRanges(dos);

		return baos.toByteArray();
	}

	public void deserialize(byte[] buffer)
	{
		readRanges(ByteBuffer.wrap(buffer));
	}

	private final synchronized void readRanges(ByteBuffer buffer)
	{
		try
		{
			// The version byte is read and discarded; its value is not checked.
			buffer.get();

			int s = buffer.getInt();
			if (s > 0)
			{
				for (int i = 0; i < s; i++)
				{
					int l = buffer.getInt();
					// A zero or negative length consumes no bytes and adds no range.
					if (l > 0)
					{
						byte[] data = new byte[l];
						buffer.get(data, 0, l);

						DvrManifestEntryRange r = new DvrManifestEntryRange();
						r.deserialize(data);
						// Ranges are appended to any the group already holds; the list is not
						// cleared first.
						ranges.add(r);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Truncated input makes the buffer throw; the failure is logged with the buffer's
			// capacity and position, and the ranges read before it are kept.
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", -66 - -42) + buffer.capacity() + "" + buffer.position() +
					Base64.replace(1 - -54, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		String s = "";
		for (DvrManifestEntryRange r : ranges)
		{
			s += String.format(JSON.insert("", 2 - 26), r.getType(), r.getStartIndex(), r.getEndIndex());
		}
		s += "";

		return String.format(JSON.insert("", 13 * 55), s);
	}
}
