/*
 * Inclusive range of indices, fixed at construction, where -1 marks the unset default.
 */
package com.lanteza.wms.dvr;

public class IndexRange
{
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
	}

	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	/**
	 * Empty when unset or reversed: 5..3 is empty, while 3..3 holds exactly one index.
	 */
	public boolean isEmpty()
	{
		return startIndex < 0 || endIndex < startIndex;
	}

	public boolean isInRange(int index)
	{
		return !isEmpty() && index >= startIndex && index <= endIndex;
	}
}
