/*
 * Reads fixed-width big-endian entries from a packed byte table. The table is either held entirely
 * in memory or paged in one chunk at a time from a random access reader. Each entry is entrySize
 * bytes and holds columns of dataSize bytes, so entry n, column c starts at n*entrySize +
 * c*dataSize. In reader mode, allocateBuffer must run after the sizes are set; loadChunkForEntry
 * then pages the chunk holding a requested entry into data. generateIntIndex or generateLongIndex
 * record each chunk's last key so the binary searches can jump straight to one chunk, and all
 * access to the shared buffer is guarded by lock.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

import java.nio.ByteBuffer;
import java.util.SortedMap;
import java.util.TreeMap;

public class FastTypeBuffer
{
	public static final int DEFAULT_BUFFER_SIZE = 65536;	// 64k default buffer size for random access files
	
	// common
	protected byte[] data = null;
	/**
	 * Bytes per entry. Every offset, count and chunk size is derived by multiplying or dividing by
	 * it, so zero makes length() throw ArithmeticException.
	 */
	protected int entrySize = 4;		// function of the number of columns in this index
	/**
	 * Bytes per column value. The readBigEndian helpers take their inline path only for widths of
	 * 4 and 8; any other width goes through BufferUtils.
	 */
	protected int dataSize = 4;			// data types in this index (e.g. all int, int, short or all long)
	/**
	 * Byte length of the whole table, and -1 until setData or setTotalSize runs; in reader mode it
	 * is the size of the region on the reader, not of data.
	 */
	protected int totalSize = -1;
	
	// random access file
	protected long randomAccessReaderStartPos = -1;
	protected IRandomAccessReader randomAccessReader = null;
	/**
	 * Target chunk size in bytes; allocateBuffer rounds it down to whole entries.
	 */
	protected int bufferSize = DEFAULT_BUFFER_SIZE;
	/**
	 * Entries per chunk; it stays zero until allocateBuffer runs, and the chunk arithmetic divides
	 * by it.
	 */
	protected int entriesPerBuffer = 0;
	/**
	 * Index of the chunk currently in data; -1 means none is loaded, so the first
	 * loadChunkForEntry always reads.
	 */
	protected int currChunk = -1;
	/**
	 * Maps each chunk's last key to that chunk's first entry number; null makes the searches scan
	 * data from entry 0.
	 */
	protected SortedMap searchIndex = null;
	/**
	 * Guards data and currChunk; setRandomAccessReader replaces it with the reader, so every
	 * buffer sharing that reader serializes on the same monitor.
	 */
	protected Object lock = new Object();
	
	protected String name = JSON.insert("", 39 * 25);

	public FastTypeBuffer()
	{
	}

	public byte[] getData()
	{
		return data;
	}

	/**
	 * The whole table is now in memory, so totalSize becomes the array length; a null array throws
	 * NullPointerException here.
	 */
	public void setData(byte[] data)
	{
		this.data = data;
		this.totalSize = data.length;
	}
	
	public int getEntrySize()
	{
		return entrySize;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}
	
	public long getLong(int entryNum)
	{
		return getLong(entryNum,0);
	}
	
	/**
	 * For 8-byte widths the bytes are combined most significant first, and masking with 0xFF stops
	 * negative bytes from sign-extending; for example 00 00 00 00 00 00 01 2C gives 300.
	 */
	private final long readBigEndianLong(byte[] source, int pos, int len)
	{
		long result = 0;
    	if (len == 8)
    	{
            result <<= 8;
            result |= (source[pos + 0] & 0xFF);
            result <<= 8;
            result |= (source[pos + 1] & 0xFF);
            result <<= 8;
            result |= (source[pos + 2] & 0xFF);
            result <<= 8;
            result |= (source[pos + 3] & 0xFF);
            result <<= 8;
            result |= (source[pos + 4] & 0xFF);
            result <<= 8;
            result |= (source[pos + 5] & 0xFF);
            result <<= 8;
            result |= (source[pos + 6] & 0xFF);
            result <<= 8;
            result |= (source[pos + 7] & 0xFF);
    	}
    	else
    	{
    		result = BufferUtils.byteArrayToLong(source, pos, len);
    	}
    	return result;
	}
	
	/**
	 * In reader mode the entry number is first converted to its position inside the loaded chunk:
	 * with 1000 entries per buffer, entry 2500 loads chunk 2 and reads local entry 500. It returns
	 * 0 when data is null, which looks the same as a stored zero.
	 */
	public long getLong(int entryNum, int colNum)
	{
		long result = 0;
		if (data != null)
		{
			if (randomAccessReader != null)
			{
				synchronized(lock)
				{
					entryNum = loadChunkForEntry(entryNum);
					result = readBigEndianLong(data,(entryNum*entrySize) + colNum*dataSize,dataSize);
				}
			}
			else
			{
				result = readBigEndianLong(data,(entryNum*entrySize) + colNum*dataSize,dataSize);
			}
		}
		return result;
	}
	
	public long getIntSum()
	{
		return getIntSum(0);
	}
	
	/**
	 * Adds consecutive 4-byte big-endian values from the start of the table; a records value of
	 * zero or less means every entry.
	 */
	public long getIntSum(int records)
	{
		long result = 0;
		int items = length();
		if (records > 0)
		{
			items = Math.min(items, records);
		}
		
		if (randomAccessReader != null)
		{
			int len = items * entrySize;
			// Below 500 KiB the range is read in one call into a temporary array, which leaves
			// data and currChunk untouched; larger ranges are summed chunk by chunk through the
			// shared buffer.
			if (len < (500 * 1024))
			{
				byte[] buff = new byte[len];
				synchronized(lock)
				{
					randomAccessReader.seek(randomAccessReaderStartPos);
					randomAccessReader.read(buff,0,buff.length);
				}
				ByteBuffer bb = ByteBuffer.wrap(buff);
	
				for(int i=0;i<items;i++)
				{
					result += bb.getInt();
				}
			}
			else
			{
				synchronized(lock)
				{
					int pos = 0;
					ByteBuffer bb = ByteBuffer.wrap(data);
					do
					{
						loadChunkForEntry(pos);
						
						int chunkItems = entriesPerBuffer;
						// Trims the final chunk so that exactly items values are added; for 2500
						// items and 1000 per chunk the passes add 1000, 1000 and 500.
						if ((pos+chunkItems) > items)
						{
							chunkItems = (items-pos);
						}
						
						bb.position(0);
						for(int i=0;i<chunkItems;i++)
						{
							result += bb.getInt();
						}
						
						pos += chunkItems;
					} while(pos < items);
				}
			}
		}
		else
		{
			ByteBuffer bb = ByteBuffer.wrap(data);
			for(int i=0;i<items;i++)
			{
				result += bb.getInt();
			}
		}
		return result;
	}
	
	public long getLongSum()
	{
		return getLongSum(0);
	}
	
	/**
	 * Same summing as getIntSum but over 8-byte values, and in reader mode it always pages through
	 * the shared buffer.
	 */
	public long getLongSum(int records)
	{
		long result = 0;
		int items = length();
		if (records > 0)
		{
			items = Math.min(items, records);
		}
	
		if (randomAccessReader != null)
		{
			synchronized(lock)
			{
				int pos = 0;
				ByteBuffer bb = ByteBuffer.wrap(data);
				do
				{
					loadChunkForEntry(pos);
					
					int chunkItems = entriesPerBuffer;
					if ((pos+chunkItems) > items)
					{
						chunkItems = (items-pos);
					}
					
					bb.position(0);
					for(int i=0;i<chunkItems;i++)
					{
						result += bb.getLong();
					}
					
					pos += chunkItems;
				} while(pos < items);
			}
		}
		else
		{
			ByteBuffer bb = ByteBuffer.wrap(data);
			for(int i=0;i<items;i++)
			{
				result += bb.getLong();
			}
		}
		return result;
	}

	public int getInt(int entryNum)
	{
		return getInt(entryNum,0);
	}
	
	/**
	 * Same scheme as readBigEndianLong for 4-byte widths; for example bytes 00 00 01 00 give 256.
	 */
	private final int readBigEndianInt(byte[] source, int pos, int len)
	{
		int result = 0;
    	if (len == 4)
    	{
            result <<= 8;
            result |= (source[pos + 0] & 0xFF);
            result <<= 8;
            result |= (source[pos + 1] & 0xFF);
            result <<= 8;
            result |= (source[pos + 2] & 0xFF);
            result <<= 8;
            result |= (source[pos + 3] & 0xFF);
    	}
    	else
    	{
    		result = BufferUtils.byteArrayToInt(source, pos, len);
    	}
    	return result;
	}
	
	/**
	 * Uses the same chunk-local conversion as getLong, and returns 0 when data is null.
	 */
	public int getInt(int entryNum, int colNum)
	{
		int result = 0;
		if (data != null)
		{
			if (randomAccessReader != null)
			{
				synchronized(lock)
				{
					entryNum = loadChunkForEntry(entryNum);
					result = readBigEndianInt(data,(entryNum*entrySize) + colNum*dataSize,dataSize);
				}
			}
			else
			{
				result = readBigEndianInt(data,(entryNum*entrySize) + colNum*dataSize,dataSize);
			}
		}
		return result;
	}
	
	public long getRandomAccessReaderStartPos()
	{
		return randomAccessReaderStartPos;
	}

	public void setRandomAccessReaderStartPos(long randomAccessReaderStartPos)
	{
		this.randomAccessReaderStartPos = randomAccessReaderStartPos;
	}
	
	/**
	 * Counts the entries in the whole table from totalSize rather than from data. While totalSize
	 * is still -1 and entrySize is above 1, integer division makes this 0.
	 */
	public int length()
	{
		return totalSize/entrySize;
	}
	
	public int binarySearchInt(int key)
	{
		return binarySearchInt(key,0);
	}
	
	/**
	 * Expects the column to be sorted ascending. It returns the absolute entry index on a match,
	 * or -(insertion point + 1) when the key is absent, so a key that falls just after local entry
	 * mid in a chunk starting at 1000 yields -(1000+mid+2).
	 */
	public int binarySearchInt(int key, int colNum)
	{
		int retv = -1;
		int entryCount = length();
		int low = 0;
		int high = entryCount-1;
		int baseEntry = 0;
		int mid = 0;
		int val;
		
		synchronized(lock)
		{
			if (searchIndex != null)
			{
				// The tail holds the chunks whose last key is at least key, and the first of them
				// is the only chunk that can contain it. For an index of {50→0, 90→1000}, key 70
				// searches entries from 1000 on; an empty tail means the key sorts after
				// everything.
				SortedMap smap = searchIndex.tailMap(new Integer(key));
				if (smap.isEmpty())
				{
					return -(entryCount+1);
				}
 
				// set the base entry to the entry that might contain the key
				Integer foundIndex = (Integer)smap.get((Integer)smap.firstKey());
				baseEntry = foundIndex.intValue();
				
				// force loading of chunk 
				loadChunkForEntry(baseEntry);
				
				// set the high number
				high = entriesPerBuffer-1;
				// The last chunk may be partial: with 2500 entries and base 2000, high becomes 499
				// instead of 999.
				if ((baseEntry+high) >= entryCount)
				{
					high = (entryCount-baseEntry-1);
				}
			}
			
	        // While searchIndex is set, mid indexes the chunk just loaded, and baseEntry turns it
	        // back into an absolute entry.
	        while (low <= high) 
	        {
	            mid = (low + high) / 2;
	            val = BufferUtils.byteArrayToInt(data,(mid*entrySize) + colNum*dataSize,dataSize);
	            
	            if (key < val)
	            {
	            	high = mid - 1;
	            	if (high < low)
	            	{
	            		return -(baseEntry+mid+1);
	            	}
	            }
	            else if (key > val)
	            {
	            	low = mid + 1;
	            	if (low > high)
	            	{
	            		return -(baseEntry+mid+2);
	            	}
	            }
	            else
	            {
	            	return baseEntry+mid; // found
	            }
	        }
	        retv = -1;
		}
		return retv; // not found
	}
	
	public int binarySearchLong(long key)
	{
		return binarySearchLong(key,0);
	}
	
	/**
	 * Same search over long keys; the index must come from generateLongIndex, because the keys are
	 * cast to Long.
	 */
	public int binarySearchLong(long key, int colNum)
	{
		int retv = -1;
		int entryCount = length();
		int low = 0;
		int high = entryCount-1;
		int baseEntry = 0;
		int mid = 0;
		long val;
		
		synchronized(lock)
		{
			if (searchIndex != null)
			{
				SortedMap smap = searchIndex.tailMap(new Long(key));
				if (smap.isEmpty())
				{
					return -(entryCount+1);
				}
 
				// set the base entry to the entry that might contain the key
				Integer foundIndex = (Integer)smap.get((Long)smap.firstKey());
				baseEntry = foundIndex.intValue();
				
				// force loading of chunck
				loadChunkForEntry(baseEntry);
				
				// set the high number
				high = entriesPerBuffer-1;
				if ((baseEntry+high) >= entryCount)
				{
					high = (entryCount-baseEntry-1);
				}
			}
			
	        while (low <= high) 
	        {
	            mid = (low + high) / 2;
	            val = BufferUtils.byteArrayToLong(data,(mid*entrySize) + colNum*dataSize,dataSize);
	            
	            if (key < val)
	            {
	            	high = mid - 1;
	            	if (high < low)
	            	{
	            		return -(baseEntry+mid+1);
	            	}
	            }
	            else if (key > val)
	            {
	            	low = mid + 1;
	            	if (low > high)
	            	{
	            		return -(baseEntry+mid+2);
	            	}
	            }
	            else
	            {
	            	return baseEntry+mid; // found
	            }
	        }
	        retv = -1;// not found
		}
		return retv;
	}
	
	public IRandomAccessReader getRandomAccessReader()
	{
		return randomAccessReader;
	}

	/**
	 * A null reader keeps the previous lock and switches back to purely in-memory reads.
	 */
	public void setRandomAccessReader(IRandomAccessReader randomAccessReader)
	{
		this.randomAccessReader = randomAccessReader;
		if (this.randomAccessReader != null)
			lock = this.randomAccessReader;
	}
	
	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void generateIntIndex()
	{
		generateIntIndex(0);
	}
	
	/**
	 * Needs a reader, the start position and allocateBuffer. For each chunk it reads only that
	 * chunk's last entry into the front of data and maps its column value to the chunk's first
	 * entry. With totalSize 10000 and entrySize 4 (chunks of 1000 entries, 4000 bytes), the third
	 * chunk holds 500 entries, so it reads at offset 8000+499*4.
	 */
	public void generateIntIndex(int colNum)
	{
		searchIndex = new TreeMap();
		int chunkStartPos = 0;
		int baseEntry = 0;
		int chunks = 0;
		int entryCount = length();
		synchronized(lock)
		{
			do
			{
				chunks = entriesPerBuffer-1;
				if ((baseEntry+chunks) >= entryCount)
				{
					chunks = (entryCount-baseEntry-1);
				}
				randomAccessReader.seek(randomAccessReaderStartPos+chunkStartPos + (chunks*entrySize));
				randomAccessReader.read(data,0,entrySize);
				int endVal = BufferUtils.byteArrayToInt(data,colNum*dataSize,dataSize);
				searchIndex.put(new Integer(endVal),new Integer(baseEntry));
				baseEntry += entriesPerBuffer;
				// Advances by a full chunk of bytes; the loop ends once the start passes
				// totalSize.
				chunkStartPos += data.length;
			} while(chunkStartPos<totalSize);
		}
	}

	public void generateLongIndex()
	{
		generateLongIndex(0);
	}
	
	/**
	 * Same index build as generateIntIndex, storing Long keys for binarySearchLong.
	 */
	public void generateLongIndex(int colNum)
	{
		searchIndex = new TreeMap();
		int chunkStartPos = 0;
		int baseEntry = 0;
		int chunks = 0;
		int entryCount = length();
		synchronized(lock)
		{
			do
			{
				chunks = entriesPerBuffer-1;
				if ((baseEntry+chunks) >= entryCount)
				{
					chunks = (entryCount-baseEntry-1);
				}
				randomAccessReader.seek(randomAccessReaderStartPos+chunkStartPos + (chunks*entrySize));
				randomAccessReader.read(data,0,entrySize);
				long endVal = BufferUtils.byteArrayToLong(data,colNum*dataSize,dataSize);
				searchIndex.put(new Long(endVal),new Integer(baseEntry));
				baseEntry += entriesPerBuffer;
				chunkStartPos += data.length;
			} while(chunkStartPos<totalSize);
		}
	}
	
	public int getTotalSize()
	{
		return totalSize;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}
	
	/**
	 * Entries the current buffer can hold; before any buffer exists it falls back to the whole
	 * table.
	 */
	public int itemsPerChunk()
	{
		int retv = 0;
		if (data != null)
			retv = data.length/entrySize;
		else
			retv = totalSize/entrySize;
		return retv;
	}
	
	/**
	 * Ceiling division, so 2500 entries at 1000 per chunk gives 3.
	 */
	public int chunkCount()
	{
		int retv = (totalSize/entrySize)/entriesPerBuffer;
		if (((totalSize/entrySize)%entriesPerBuffer) > 0)
			retv++;
		return retv;
	}
	
	/**
	 * Returns the entry's position within its chunk, or entryNum unchanged when there is no
	 * reader. It reads only when the chunk differs from currChunk, and callers hold lock around
	 * this call and their use of data.
	 */
	private final int loadChunkForEntry(int entryNum)
	{
		int entryPos = entryNum;
		if (randomAccessReader != null)
		{
			int chunkNum = entryNum/entriesPerBuffer;
			entryPos = entryNum%entriesPerBuffer;
			if (currChunk != chunkNum)
			{
				// read
				int readLen = data.length;
				// The last chunk can be shorter than the buffer: with totalSize 10000 and a
				// 4000-byte buffer, chunk 2 reads 2000 bytes, and the rest of data keeps its
				// earlier contents.
				if (((chunkNum*data.length)+readLen) > totalSize)
				{
					// make sure not to read past file limits, just in case
					readLen = (totalSize - (chunkNum*data.length));
				}
				randomAccessReader.seek(randomAccessReaderStartPos+(chunkNum*data.length));
				randomAccessReader.read(data,0,readLen);
				currChunk = chunkNum;
			}			
		}
		return entryPos;
	}
	
	/**
	 * Rounds bufferSize down to whole entries; for example 65536 with entrySize 12 gives 65532
	 * bytes and 5461 entries. It is capped at totalSize so a small table fits in one chunk.
	 * totalSize must be set first, because -1 here gives a negative array size.
	 */
	public void allocateBuffer()
	{
		int len = (bufferSize/entrySize)*entrySize;
		if (len > totalSize)
			len = totalSize;
		data = new byte[len];
		entriesPerBuffer = len/entrySize;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}	

}
