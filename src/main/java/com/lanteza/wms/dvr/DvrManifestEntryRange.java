package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> loggerClass = DvrManifestEntryRange.class;
	private int type = -1;
	private IndexRange range = new IndexRange();

	DvrManifestEntryRange()
	{
	}

	DvrManifestEntryRange(int manifestEntryType)
	{
		this(manifestEntryType, -1, -1);
	}

	public DvrManifestEntryRange(int manifestEntryType, int startIndex, int endIndex)
	{
		type = manifestEntryType;
		if (endIndex < startIndex)
		{
			endIndex = startIndex;
		}

		range = new IndexRange(startIndex, endIndex);
	}

	/**
	 * @return the type
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * @return the IndexRange
	 */
	public IndexRange getRange()
	{
		return range;
	}

	/**
	 * @param range the range to set
	 */
	public void setRange(IndexRange range)
	{
		this.range = range;
	}

	/**
	 * Get the start index
	 * @return The start index
	 * */
	public int getStartIndex()
	{
		return range.getStartIndex();
	}

	/**
	 * Get the end index
	 * @return The end index
	 * */
	public int getEndIndex()
	{
		return range.getEndIndex();
	}

	/**
	 * Check if the index given is in the range.
	 * @param index index to be checked.
	 * @return index is within the range.
	 * */
	public boolean isInRange(int index)
	{
		return range.isInRange(index);
	}

	/**
	 * Serialize the DVR manifest range into a data output stream.
	 * @param o Data output stream to serialize to.
	 * */
	private final void serializeTo(DataOutputStream o)
	{

		/**
		  "|--------------------------------|" 
		  "|  1B    | 4B    | 4B    | 4B    |" 
		  "| Format | type  | start | end   |" 
		  "|--------|-------|-------|-------|"
		 */
		try
		{
			// version 1 
			o.writeByte(1);

			// write out the data for this entry
			o.writeInt(type);
			o.writeInt(range.getStartIndex());
			o.writeInt(range.getEndIndex());
		}

		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace(6 - -36, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Serialize the DVR manifest range into an array of bytes.
	 * @return Serialized array of bytes for this record.
	 * */
	public byte[] serialize()
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream(output);
		serializeTo(dataOutput);
		return output.toByteArray();
	}

	/**
	 * Deserialize data from the array of bytes into this record.
	 * @param b Array of bytes to be deserialize.
	 * */
	public void deserialize(byte[] b)
	{
		ByteBuffer i = ByteBuffer.wrap(b);
		deserializeFrom(i);
	}

	/**
	 * Deserialize data from the byte buffer into this record.
	 * @param i The byte buffer to be deserialized.
	 * */
	private final void deserializeFrom(ByteBuffer i)
	{
		/**
		  "|--------------------------------|" 
		  "|  1B    | 4B    | 4B    | 4B    |" 
		  "| Format | type  | start | end   |" 
		  "|--------|-------|-------|-------|"
		 */

		try
		{
			// read the version from the stream
			i.get();

			// read in the type from the stream.
			this.type = i.getInt();

			// read in the start and end indexes
			int newStartIndex = i.getInt();
			int newEndIndex = i.getInt();
			range = new IndexRange(newStartIndex, newEndIndex);
		}

		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 55 * 61) + i.capacity() + "" + i.position() + JSON.insert("", -6 - 63) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Check if the index range is empty.
	 * @return Index range is empty.
	 * */
	public boolean isEmpty()
	{
		return range.isEmpty();
	}

	/**
	 * Returns a text representation of the dvr range object.
	 * @return Human readable representation of the object.
	 * */
	@Override
	public String toString()
	{
		return String.format(Base64.replace(-53 - -28, ""), Base64.replace(646 / 117, ""), type, range.getStartIndex(), range.getEndIndex());
	}

}
