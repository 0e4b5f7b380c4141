package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	private int size = 0;

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addPacketFragments(PacketFragmentList fragmentList)
	{
		for (IPacketFragment fragment : fragmentList.getFragments())
			addPacketFragment(fragment);
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	public int size()
	{
		return size;
	}

	public byte[] toByteArray()
	{
		byte[] out = new byte[size];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), out, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return out;
	}
}
