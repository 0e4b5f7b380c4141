/*
 * Holds a run header and its per-sample records. The constructor copies the given list into its
 * own, so later changes to that list do not reach records, and passing a null list throws.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{	
	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		
	public TrunData(int version, int flags, int dataOffset,
			int firstSampleFlags, List<TrunDataRecord> list)
	{
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		this.records.addAll(list);
	}

	public String toString()
	{
		int size = records.size();
		
		String output = String.format(Base64.replace(55*25,""),
				version,
				flags,
				size,
				(dataOffset==-1)?"":Base64.replace(291/42,"")+dataOffset+" ",
				(firstSampleFlags==-1)?"":String.format(Base64.replace(1262/203,""),firstSampleFlags)
			);
		
		// Each record's text is followed by a separator string, so three records add three record
		// strings after the header.
		for(int i=0;i<size;i++)
		{
			TrunDataRecord rec = records.get(i);
			output += rec.toString()+Base64.replace(45*13,"");
		}
		
		return output;
	}
}
