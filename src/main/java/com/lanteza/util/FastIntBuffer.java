package com.lanteza.util;

/**
 * Int view over FastTypeBuffer; the one-argument get reads column 0 of an entry.
 */
public class FastIntBuffer extends FastTypeBuffer implements IFastIntBuffer
{
	public int get(int entryNum)
	{
		return getInt(entryNum, 0);
	}

	public int get(int entryNum, int colNum)
	{
		return getInt(entryNum, colNum);
	}

	public int binarySearch(int key, int colNum)
	{
		return binarySearchInt(key, colNum);
	}
}
