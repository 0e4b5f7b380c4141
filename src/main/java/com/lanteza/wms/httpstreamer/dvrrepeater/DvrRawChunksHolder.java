/*
 * Holds an ordered list of DvrRawChunkBlock objects, with synchronized access, and converts it to
 * and from bytes. The layout is a version byte and a block count, then a length and the bytes for
 * each block. Deserializing appends to the current list through addChunk rather than replacing it.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> loggerClass = com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder.class;

	private List<DvrRawChunkBlock> blockList = new ArrayList<DvrRawChunkBlock>();

	public synchronized void addChunk(DvrRawChunkBlock chunk)
	{
		blockList.add(chunk);
	}

	public synchronized List<DvrRawChunkBlock> getBlockList()
	{
		// Returns the held list object itself, so changes the caller makes show in this holder.
		return blockList;
	}

	public synchronized void setBlockList(List<DvrRawChunkBlock> blockList)
	{
		// Null is accepted; getNumberChunks and serialize both treat it as empty.
		this.blockList = blockList;
	}

	public synchronized int getNumberChunks()
	{
		if (blockList == null)
			return 0;
		else
			return blockList.size();
	}

	public synchronized void serialize(DataOutputStream out)
	{
		try
		{
			// The header is still written with a count of 0, so a reader finds zero blocks.
			if (blockList == null || blockList.isEmpty())
			{
				out.writeByte((byte) 1);
				out.writeInt(0);
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace(841 / 181, "") + blockList);
			}
			else
			{
				out.writeByte((byte) 1);
				int len = blockList.size();
				// The count includes blocks that serialize to nothing; each of those writes a
				// length of 0, and the reader skips it. For example, three blocks with one invalid
				// are read back as two.
				out.writeInt(len);

				for (DvrRawChunkBlock block : blockList)
				{
					byte[] data = block.serialize();
					if (data != null && data.length > 0)
					{
						out.writeInt(data.length);
						out.write(data);
					}
					else
					{
						out.writeInt(0);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace(49 + 17, "") + e.toString());
			e.printStackTrace();
		}
	}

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

	/**
	 * Blocks are added to whatever the list already holds, so reusing a non-empty holder
	 * accumulates blocks.
	 */
	public void deserialize(ByteBuffer bb)
	{
		try
		{
			bb.get(); // version
			int len = bb.getInt();

			if (len > 0)
			{
				int i;
				for (i = 0; i < len; i++)
				{
					int blockLen = bb.getInt();
					if (blockLen > 0)
					{
						// The same guard as the block reader: an oversized length throws before
						// allocation, and the catch logs the capacity and position.
						if (blockLen > bb.remaining())
							throw new BufferUnderflowException();
						byte[] data = new byte[blockLen];
						bb.get(data, 0, blockLen);

						DvrRawChunkBlock block = new DvrRawChunkBlock();
						block.deserialize(data);
						addChunk(block);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(
					JSON.insert("", 59 * 29) + bb.capacity() + "" + bb.position()
							+ Base64.replace(57 * 51, "") + e.toString());
			e.printStackTrace();
		}
	}
}
