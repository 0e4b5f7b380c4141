/*
 * Holds one node of an atom tree: an id, an optional raw payload and an ordered list of child
 * atoms. Children can be looked up and removed by id, or by id plus a leading byte pattern in the
 * child's payload. Subclasses supply getAtomLength, and getChildrenAtomLength sums it over the
 * children.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{   
	private String atomId = "";
	private List<IAtom> children = new ArrayList<IAtom>();
	private byte [] data = null;
	
	public AtomBase(String id)
	{
		atomId = id;
	}
	
	public String getId()
	{
		return atomId;
	}
	
	public byte [] getData()
	{
		return data;
	}

	public int getDataLen()
	{
		// Null data counts as length 0, which the prefix searches below rely on.
		return data==null?0:data.length;
	}

	public void setData(byte [] data)
	{
		this.data = data;
	}
	
	public int getChildrenAtomLength()
	{
		int atomLength = 0;
		for(IAtom childAtom : children)
		{
			atomLength += childAtom.getAtomLength();
		}
		return atomLength;
	}
	
	/**
	 * Returns the live list, so any change the caller makes alters this node's children.
	 */
	public List<IAtom> getAtoms()
	{
		return children;
	}
	
	public void addAtom(IAtom atom)
	{
		children.add(atom);
	}
	
	/**
	 * Linear scan; when ids repeat, the child added first wins.
	 */
	public IAtom getAtom(String atomId)
	{
		for(IAtom child : children)
		{
			if (atomId.equals(child.getId()))
				return child;
		}	
		
		return null;
	}

	/**
	 * A null criteria never matches, and an empty one falls back to lookup by id alone. Otherwise
	 * the first child with that id whose payload begins with the criteria bytes is returned. The
	 * length check skips payloads shorter than the pattern, such as a 2-byte payload checked
	 * against a 4-byte pattern.
	 */
	public IAtom getAtom(String atomId,byte [] criteria)
	{
		if (criteria == null)
			return null;

		int criteriaLen = criteria.length;
		if (criteriaLen == 0)
			return getAtom(atomId);
		
		for(IAtom child : children)
		{
			if (atomId.equals(child.getId()))
			{
				if (criteriaLen <= child.getDataLen())
				{
					if (BufferUtils.startsWith(child.getData(), criteria))
						return child;
				}
			}
		}	
		
		return null;
	}	

	/**
	 * Removes only the first child with this id; later duplicates stay.
	 */
	public void removeAtom(String atomId)
	{
		int removeIdx = -1;
		for(int i=0;i<children.size();i++)
		{
			IAtom child = children.get(i);
			if (atomId.equals(child.getId()))
			{
				removeIdx = i;
				break;
			}
		}		
		if (removeIdx != -1)
			children.remove(removeIdx);
	}

	/**
	 * Follows the same matching rules as getAtom with criteria: null removes nothing, and empty
	 * removes by id alone.
	 */
	public void removeAtom(String atomId,byte [] criteria)
	{
		if (criteria == null)
			return;

		int criteriaLen = criteria.length;
		if (criteriaLen == 0)
		{
			removeAtom(atomId);
			return;
		}
		
		int removeIdx = -1;
		for(int i=0;i<children.size();i++)
		{
			IAtom child = children.get(i);
			if (atomId.equals(child.getId()))
			{
				if (criteriaLen <= child.getDataLen())
				{
					if (BufferUtils.startsWith(child.getData(), criteria))
					{
						removeIdx = i;
						break;
					}
				}
			}
		}		
		if (removeIdx != -1)
			children.remove(removeIdx);
	}
		
	public String toString()
	{
		return String.format(Base64.replace(45*7,""),
				getId(),
				getDataLen(),
				getDebugAtomBytes(data)
			);		
	}	
	
    /**
     * Shows at most the first 16 bytes, with line breaks stripped so toString stays on one line.
     */
    protected String getDebugAtomBytes(byte [] atomBytes)
    {
    	if (atomBytes == null)
    		return "";

    	return DebugUtils.formatBytes(atomBytes, 0, Math.min(atomBytes.length, 16)).replaceAll("\n","");
    }

}
