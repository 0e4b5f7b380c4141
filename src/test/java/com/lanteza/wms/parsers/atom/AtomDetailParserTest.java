/*
 * Parses a byte buffer of two boxes into an atom tree, reads fields out of each child with the
 * detail parsers, and writes the tree back to check that the output matches the input byte for
 * byte. A second case checks that a box whose declared size is smaller than its own header stops
 * the walk, so only the box before it is kept.
 */
package com.lanteza.wms.parsers.atom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.util.BufferUtils;

import org.junit.jupiter.api.Test;

public class AtomDetailParserTest
{
	@Test
	public void trunFieldsFollowTheFlagsAndTheTreeWritesBack()
	{
		byte[] bytes = BufferUtils.decodeHexString(
			"00000010" + "6d666864" + "00000000" + "00000007" +
			"00000024" + "7472756e" + "00000301" + "00000002" + "00000040" +
			"00000bb8" + "00000100" + "00000bb9" + "00000200");

		IAtom tree = new AtomBytesToTree().bytesToAtoms(bytes);
		assertEquals(2, tree.getAtoms().size());
		assertEquals(7, AtomDetailParser.parseMfhdAtom(tree.getAtoms().get(0)).sequence);

		TrunData trun = AtomDetailParser.parseTrunAtom(tree.getAtoms().get(1));
		assertEquals(0x40, trun.dataOffset);
		// A field that the flags leave out reads back as -1, as the composition offset of each
		// record does below.
		assertEquals(-1, trun.firstSampleFlags);
		assertEquals(2, trun.records.size());
		assertEquals(3001, trun.records.get(1).duration);
		assertEquals(0x200, trun.records.get(1).size);
		assertEquals(-1, trun.records.get(1).ctts);

		assertArrayEquals(bytes, new AtomTreeToBytes().toBytes(tree));
	}

	@Test
	public void boxSmallerThanItsHeaderEndsTheTree()
	{
		byte[] bytes = BufferUtils.decodeHexString("00000010" + "6d666864" + "00000000" + "00000007" + "00000007" + "66726565" + "00");
		assertEquals(1, new AtomBytesToTree().bytesToAtoms(bytes).getAtoms().size());
	}
}
