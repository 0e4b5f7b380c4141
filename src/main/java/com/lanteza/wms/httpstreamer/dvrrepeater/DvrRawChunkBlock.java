/*
 * Converts one DVR chunk, tagged with an index and a type, to and from bytes. The layout is a
 * version byte, the index, the type, and a length followed by the chunk's own bytes.
 * DataOutputStream and a default ByteBuffer are both big-endian, so the two sides agree. Neither
 * direction throws; failures are logged.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> loggerClass = com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock.class;
	protected DvrChunk chunk;
	/**
	 * A value of -1 means unset, and serialize writes nothing while index or type is negative.
	 */
	int index = -1;
	int type = -1;

	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}

	public DvrRawChunkBlock()
	{
	}

	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}

	public void serialize(DataOutputStream out)
	{
		try
		{
			// When this check fails, only a warning is logged and no bytes are written.
			if (index >= 0 && type >= 0 && chunk != null)
			{
				out.writeByte((byte) 1);
				out.writeInt(index);
				out.writeInt(type);
				byte[] data;

				data = chunk.serialize(false);
				if (data != null && data.length > 0)
				{
					out.writeInt(data.length);
					out.write(data);
				}
				else
				{
					// A zero length tells the reader to leave chunk unset.
					out.writeInt(0);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 37 * 27) + index + JSON.insert("", 636 / 98) + type
						+ Base64.replace(35 - -39, "") + chunk);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 60 + 4) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty array when the guard in serialize(DataOutputStream) writes nothing.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(outStream);
		serialize(out);
		byte[] payload = outStream.toByteArray();
		return payload;
	}

	public void deserialize(byte[] data)
	{
		ByteBuffer bb = ByteBuffer.wrap(data);
		deserialize(bb);
	}

	public void deserialize(ByteBuffer bb)
	{
		try
		{
			// The version byte is skipped without being checked.
			bb.get(); // version
			index = bb.getInt();
			type = bb.getInt();
			int len;

			len = bb.getInt();
			if (len > 0)
			{
				// Fails before allocating when the length is too large: a length of 500 with 100
				// bytes left throws, and the catch below logs the error.
				if (len > bb.remaining())
					throw new BufferUnderflowException();
				byte[] data = new byte[len];
				bb.get(data, 0, len);
				chunk = new DvrChunk();
				chunk.deserialize(data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(
					Base64.replace(88 + 51, "") + bb.capacity() + "" + bb.position()
							+ Base64.replace(99 + 73, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.replace(59 * 13, ""), index, type, chunk);
	}

}
