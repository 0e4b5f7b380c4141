/*
 * Turns an atom tree into one byte array. toBytes sizes the buffer from the root's getAtomLength,
 * then write recurses depth-first, writing each atom's length, 4-byte id and data before its
 * children, and returning the next free offset.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

import java.nio.charset.StandardCharsets;

public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		byte[] buffer = new byte[atom.getAtomLength()];
		write(atom, buffer, 0);
		return buffer;
	}

	private int write(IAtom atom, byte[] buffer, int offset)
	{
		// An EmptyAtomHolder writes nothing of its own, only its children.
		if (!(atom instanceof EmptyAtomHolder))
		{
			BufferUtils.intToByteArray(atom.getAtomLength(), buffer, offset, 4);
			byte[] id = atom.getId().getBytes(StandardCharsets.ISO_8859_1);
			// Ids longer than 4 bytes are cut to 4. Shorter ones leave the rest of the field as
			// zero bytes.
			System.arraycopy(id, 0, buffer, offset + 4, Math.min(4, id.length));
			offset += 8;
			if (atom.getDataLen() > 0)
			{
				System.arraycopy(atom.getData(), 0, buffer, offset, atom.getDataLen());
				offset += atom.getDataLen();
			}
		}
		for (IAtom child : atom.getAtoms())
			offset = write(child, buffer, offset);
		return offset;
	}
}
