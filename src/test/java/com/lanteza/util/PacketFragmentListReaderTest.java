/*
 * Builds a list of three fragments (1 2, an empty one, and 3 4 5) and checks size, flattening,
 * reads, skips and trims across the fragment boundaries.
 */
package com.lanteza.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class PacketFragmentListReaderTest
{
	private static PacketFragmentList fragments()
	{
		PacketFragmentList list = new PacketFragmentList();
		// Offset 1 and length 2 take only bytes 1 and 2 of the backing array.
		list.addPacketFragment(new PacketFragment(new byte[]{9, 1, 2, 9}, 1, 2));
		// An empty fragment adds nothing, and the reader has to step past it.
		list.addPacketFragment(new PacketFragment(new byte[0], 0, 0));
		list.addPacketFragment(new PacketFragment(new byte[]{3, 4, 5}));
		return list;
	}

	@Test
	public void readsAcrossFragmentEdges()
	{
		PacketFragmentList list = fragments();
		assertEquals(5, list.size());
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, list.toByteArray());

		PacketFragmentListReader reader = new PacketFragmentListReader(list.getFragments(), list.size());
		assertEquals(1, reader.getByte());
		assertEquals(2, reader.getByte());
		assertEquals(3, reader.getByte());
		assertEquals(2, reader.remaining());
		assertEquals(4, reader.getByte());
		assertEquals(5, reader.getByte());
		assertEquals(0, reader.remaining());
	}

	@Test
	public void skipCrossesFragmentEdges()
	{
		PacketFragmentList list = fragments();
		PacketFragmentListReader reader = new PacketFragmentListReader(list.getFragments(), list.size());
		// Skipping 3 bytes passes the first fragment and the empty one, then lands on byte 4.
		reader.skip(3);
		assertEquals(3, reader.count());
		assertEquals(4, reader.getByte());
	}

	@Test
	public void trimCutsTheLastFragmentAndDropsTheRest()
	{
		PacketFragmentList list = fragments();
		// Trimming to 4 bytes keeps all three fragments (2 + 0 + 2) and cuts the last one to 2
		// bytes.
		PacketFragmentListReader.trim(list.getFragments(), 4);
		assertEquals(3, list.getFragments().size());
		assertEquals(2, list.getFragments().get(2).getLen());

		// The first fragment already covers 2 bytes, so the empty fragment and everything after it
		// are dropped.
		PacketFragmentListReader.trim(list.getFragments(), 2);
		assertEquals(1, list.getFragments().size());
	}
}
