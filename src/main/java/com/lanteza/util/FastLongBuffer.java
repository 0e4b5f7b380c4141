/*
 * Long view over FastTypeBuffer; the one-argument get reads column 0 of an entry.
 */
package com.lanteza.util;

public class FastLongBuffer extends FastTypeBuffer implements IFastLongBuffer
{
	public long get(int entryNum)
	{
		return getLong(entryNum, 0);
	}

	public long get(int entryNum, int colNum)
	{
		return getLong(entryNum, colNum);
	}

	public int binarySearch(long key, int colNum)
	{
		return binarySearchLong(key, colNum);
	}

	public void generateIndex()
	{
		// Index generation runs only once a reader is attached.
		if (randomAccessReader != null)
			generateLongIndex();
	}
}
