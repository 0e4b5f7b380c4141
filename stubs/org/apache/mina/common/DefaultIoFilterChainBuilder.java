// Stands in for the network library's DefaultIoFilterChainBuilder (org.apache.mina.common.DefaultIoFilterChainBuilder):
// the named filters a service config puts into the chain of each new session.
package org.apache.mina.common;

import java.util.ArrayList;
import java.util.List;

public class DefaultIoFilterChainBuilder
{
	private final List<Object[]> entries = new ArrayList<Object[]>();

	public synchronized void addFirst(String name, IoFilter filter)
	{
		entries.add(0, new Object[] { name, filter });
	}

	public synchronized void addLast(String name, IoFilter filter)
	{
		// A duplicate name is kept here, where the library throws IllegalArgumentException.
		entries.add(new Object[] { name, filter });
	}

	public synchronized void buildFilterChain(IoFilterChain chain)
	{
		for (Object[] entry : entries)
			chain.addLast((String)entry[0], (IoFilter)entry[1]);
	}
}
