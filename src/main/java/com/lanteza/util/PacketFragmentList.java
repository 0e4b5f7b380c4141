/*
 * Ordered list of byte windows that can be flattened into one array.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
	}

	public void addPacketFragments(PacketFragmentList fragmentList)
	{
		// Adds the same fragment objects, not copies; passing this list to itself throws
		// ConcurrentModificationException, since it grows while being iterated.
		for (IPacketFragment fragment : fragmentList.getFragments())
			addPacketFragment(fragment);
	}

	public List<IPacketFragment> getFragments()
	{
		// Both getters hand out the live list, so callers can change it.
		return fragments;
	}

	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	public int size()
	{
		// Recomputed on every call by summing fragment lengths.
		int size = 0;
		for (IPacketFragment fragment : fragments)
			size += fragment.getLen();
		return size;
	}

	public byte[] toByteArray(boolean copy)
	{
		if (!copy && fragments.size() == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			// Shortcut only for one fragment covering its whole array; the returned array is
			// shared, so writing to it changes the fragment.
			if (fragment.getOffset() == 0 && fragment.getLen() == fragment.getBuffer().length)
				return fragment.getBuffer();
		}
		return toByteArray();
	}

	public byte[] toByteArray()
	{
		byte[] out = new byte[size()];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), out, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return out;
	}
}
