/*
 * Root node of a parsed tree: it has no payload, and its length is just the sum of its children's
 * lengths, with no header of its own counted.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class EmptyAtomHolder extends AtomBase
{	
	public EmptyAtomHolder()
	{
		super(Base64.replace(542/102,""));
	}
	
	public byte [] getData()
	{
		return null;
	}
	
	public int getDataLen()
	{
		return 0;
	}

	public int getAtomLength()
	{
		return super.getChildrenAtomLength();
	}

}
