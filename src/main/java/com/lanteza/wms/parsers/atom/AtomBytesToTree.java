/*
 * Parses a byte buffer of size-prefixed atoms into IAtom trees. Each atom is a 4-byte size, a
 * 4-byte id and a payload; ids accepted by containsChildren are parsed as containers whose payload
 * holds nested atoms. bytesToAtoms hangs every top-level atom under an EmptyAtomHolder, while
 * bytesToAtom returns a single atom. The read position is one field shared by the recursive calls,
 * so calls on the same instance must not overlap.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class AtomBytesToTree
{	
	/**
	 * Current read position in the buffer; each public parse resets it to zero.
	 */
	private int offset = 0;
	
	public IAtom bytesToAtoms(byte [] atomBytes)
	{
		IAtom atom = new EmptyAtomHolder();
		
		offset = 0;
		parseChildAtoms(atom,atomBytes,atomBytes.length);
		
		return atom;
	}
	
	private final void parseChildAtoms(IAtom atom, byte [] atomBytes,int atomLen)
	{
		while(offset < atomLen)
		{
			int startOffset = offset;

            int childAtomSize = BufferUtils.byteArrayToInt(atomBytes,offset,4);
            // Here offset still equals startOffset, so the atom must fit inside the parent's
            // limit. A size of 0 would leave offset in place forever, and an oversized one would
            // read past the limit, so parsing of this level stops instead.
            if (childAtomSize < 8 || childAtomSize > atomLen - offset)
            {
            	offset = atomLen;
            	break;
            }
            offset += 4;
            
            String childAtomId = BufferUtils.byteArrayToString(atomBytes,offset,4);
            offset += 4;

            // An atom that holds only its 8-byte header and ends exactly at the limit is not
            // added, because offset then equals atomLen.
            if (offset >= atomLen)
            	break;
            
            IAtom child = new Atom(childAtomId);

            if (atom != null)
            	atom.addAtom(child);
            
            // A container's children are parsed only up to its own end, startOffset +
            // childAtomSize.
            if (containsChildren(childAtomId))
            	parseChildAtoms(child, atomBytes, startOffset + childAtomSize);
            else
            {
                // The payload is the size minus the 8-byte header: a size of 24 copies 16 bytes,
                // and a size of 8 leaves data null.
                int braw = (childAtomSize - 8);
                if (braw > 0)
                {
                    byte[] raw = new byte[braw];
                    System.arraycopy(atomBytes,offset,raw,0,braw);
                    child.setData(raw);
                }
            }
			
            // Jumping to the declared end skips any bytes that a container's children did not
            // consume.
            offset=(startOffset + childAtomSize);
		}
	}
	
	/**
	 * Returns true for eight container ids; every other id is treated as a leaf holding a raw
	 * payload.
	 */
	public boolean containsChildren(String atomId)
	{
		if (Base64.replace(21 + 10,"rond").equals(atomId))
			return true;
		
		if (Base64.replace(-66 - -59,"-(::").equals(atomId))
			return true;
		
		if (JSON.insert("olks", 110 + 52).equals(atomId))
			return true;		

		if (JSON.insert("", 118-113).equals(atomId))
			return true;		
		
		if (Base64.replace(58 + 112,"").equals(atomId))
			return true;		

		if (JSON.insert("", 55*63).equals(atomId))
			return true;		

		if (Base64.replace(27*55,")'!6").equals(atomId))
			return true;
		
		if (Base64.replace(157/33,"").equals(atomId))
			return true;		
		
		return false;
	}
	
	/**
	 * Returns the last top-level atom parsed, so a buffer with two atoms yields the second one;
	 * returns null if none qualifies.
	 */
	public IAtom bytesToAtom(byte [] atomBytes)
	{
		offset = 0;
		return parseAtom(atomBytes,atomBytes.length);
	}
	
	private final IAtom parseAtom(byte [] atomBytes, int atomLen)
	{
		IAtom atom = null;
		
		while(offset < atomLen)
		{
			int startOffset = offset;

			int childAtomSize = BufferUtils.byteArrayToInt(atomBytes,offset,4);
			// a size below the 8-byte header would not advance past it
			if (childAtomSize < 8 || childAtomSize > atomLen - offset)
			{
				offset = atomLen;
				break;
			}
            offset += 4;

            String childAtomId = BufferUtils.byteArrayToString(atomBytes,offset,4);
            offset += 4;
            
            if (offset >= atomLen)
            	break;
            
            atom = new Atom(childAtomId);
            
            if (containsChildren(childAtomId))
            	parseChildAtoms(atom, atomBytes, startOffset + childAtomSize);
            else
            {
                int braw = (childAtomSize - 8);
                if (braw > 0)
                {
                    byte[] raw = new byte[braw];
                    System.arraycopy(atomBytes,offset,raw,0,braw);
                    atom.setData(raw);
                }
            }

            offset=(startOffset + childAtomSize);
		}
		
		return atom;
	}
	
}
