/*
 * Stack of start offsets of open atoms for nested atom writing; each pushStartLoc must be matched
 * by one popStartLoc, in reverse order.
 */
package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayList;
import java.util.List;

public class MP4FragmentWriterContext
{
	private List<Integer> startLocs = new ArrayList<Integer>();

	/*
	 * start offset of an open atom; its size is written when it is closed
	 */
	public void pushStartLoc(int startLoc)
	{
		startLocs.add(startLoc);
	}

	/**
	 * Popping an empty stack throws IndexOutOfBoundsException from ArrayList.
	 */
	public int popStartLoc()
	{
		return startLocs.remove(startLocs.size() - 1);
	}
}
