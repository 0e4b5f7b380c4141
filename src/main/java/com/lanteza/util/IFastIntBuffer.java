/*
 * Contract for a table of int entries: setters give the name, entry, data, buffer and total sizes
 * and an optional reader with its start position, allocateBuffer or setData supplies the bytes,
 * and get and binarySearch read entries by row and column.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public interface IFastIntBuffer
{
	public void setName(String name);

	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader randomAccessReader);

	public void setRandomAccessReaderStartPos(long randomAccessReaderStartPos);

	public void setTotalSize(int totalSize);

	public void allocateBuffer();

	public void setData(byte[] data);

	public int length();

	public int get(int entryNum);

	public int get(int entryNum, int colNum);

	public int binarySearch(int key, int colNum);
}
