/*
 * Parses the table of packet entries in a hint sample into reusable QTHintEntry objects.
 * parseEntry reads the count and sizes the arrays through setEntryCount and
 * QTHintEntry.setDataCount. It then walks the bytes with a single position: a 12-byte entry
 * header, an optional TLV block, then each data entry. The arrays only grow and keep their
 * objects, so one instance can be parsed repeatedly; fields that a new parse does not reach keep
 * their old values.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTHintEntries
{
	/**
	 * Bit masks tested against flags[1], the low byte of the entry's two flag bytes.
	 */
	public static final int FLAG_HASTLV = 4;
	public static final int FLAG_ISBFRAME = 2;
	public static final int FLAG_ISRFRAME = 1;

	public int 				entryCount = 0;
	public QTHintEntry[]	hintEntries = null;
	
	public QTHintEntries() 
	{
		hintEntries = new QTHintEntry[8];
		for(int i=0;i<hintEntries.length;i++)
			hintEntries[i] = new QTHintEntry();
	}

	/**
	 * Grows to exactly entryCount, keeping the old entries and creating new ones for the rest; it
	 * never shrinks.
	 */
	private final void ensureCapacity()
	{
		if (entryCount > hintEntries.length)
		{
			QTHintEntry[] mech = new QTHintEntry[entryCount];
			for(int i=0;i<mech.length;i++)
			{
				if (i < hintEntries.length)
					mech[i] = hintEntries[i];
				else
					mech[i] = new QTHintEntry();
			}
			hintEntries = mech;
		}
	}

	public void setEntryCount(int len)
	{
		entryCount = len;
		ensureCapacity();
	}
	
	public void parseEntry(byte[] data, int loc, int maxLen)
	{
		QTHintEntry entry;
		QTHintDataEntry dataEntry;
		int tlvLen, numEntries, pos, atomSize;
		
		pos = loc;
		// pos skips four bytes: the two-byte count and two more bytes after it.
		numEntries = BufferUtils.byteArrayToInt(data,0,2); pos += 4;

		this.setEntryCount(numEntries);
		
		for(int i=0;i<numEntries;i++)
		{
			entry = hintEntries[i];
        	entry.relativeTransmissionTime = BufferUtils.byteArrayToInt(data,pos,4); pos += 4;
        	System.arraycopy(data,pos,entry.headerInfo,0,2); pos += 2;
            // Sets the high bit of the first header byte, whatever the file stored.
            entry.headerInfo[0] |= 0x80;
        	entry.seqNum = BufferUtils.byteArrayToInt(data,pos,2); pos += 2;
        	System.arraycopy(data,pos,entry.flags,0,2); pos += 2;        	        	
        	int dataCount = BufferUtils.byteArrayToInt(data,pos,2); pos += 2;
        	entry.setDataCount(dataCount);

        	entry.hasTLV = (entry.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
        	entry.isBFrame = (entry.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
        	entry.isRFrame = (entry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;
        	entry.timecodeOffset = 0;

        	if (entry.hasTLV)
        	{
        		// tlvLen counts its own four bytes, so curLen starts at 4. Each atom is a 4-byte
        		// size, a 4-byte tag and atomSize - 8 payload bytes. For tlvLen 16 and one atom of
        		// size 12, curLen goes 4, 8, 12, 16 and the loop ends.
        		int tlvStart = pos;
        		tlvLen = BufferUtils.byteArrayToInt(data,pos,4); pos += 4;
            	int curLen = 4;
            	byte[] tag = new byte[4];
            	do {
        			atomSize = BufferUtils.byteArrayToInt(data,pos,4); pos += 4; curLen += 4;
        			// A size below 8 cannot cover the atom's own header, so the walk stops here.
        			if (atomSize < 8)
        				break;
        			System.arraycopy(data,pos,tag,0,4); pos += 4; curLen += 4;
        			if (new String(tag).equals(Base64.replace(4 + 18, "")))
        				entry.timecodeOffset = BufferUtils.byteArrayToInt(data,pos,4);
        			curLen += atomSize-8;
        			pos += atomSize-8;
            	} while (curLen < tlvLen);
            	// pos is reset from tlvLen rather than from the walk, so an early stop still lands
            	// on the first data entry.
            	pos = tlvStart + tlvLen;
        		
        	}
        	
    		for(int j=0;j<entry.dataCount;j++)
    		{
    			dataEntry = entry.dataEntries[j];
    			// Each non-noop record is 16 bytes including this mode byte: immediate 1+1+14,
    			// sample 1+1+2+4+4+2+2, description 1+1+2+4+4+4. A noop uses only this byte.
    			dataEntry.dataSource = data[pos]; pos++;

    	    	switch (dataEntry.dataSource)
    	    	{
    		    	case QTHintEntry.DATAMODE_NOOP:
    		    		break;
    		    	case QTHintEntry.DATAMODE_IMMEDIATE:
    		    		dataEntry.dataSize = BufferUtils.byteArrayToShort(data,pos,1); pos += 1;
    		    		System.arraycopy(data,pos,dataEntry.data,0,14); pos += 14;
    		    		break;	
    		    	case QTHintEntry.DATAMODE_SAMPLE:
    		    		dataEntry.trackRefIndex = data[pos]; pos++;
    		    		dataEntry.length = BufferUtils.byteArrayToInt(data,pos,2); pos += 2;
    		    		
    		    		dataEntry.sampleNumber = BufferUtils.byteArrayToInt(data,pos,4); pos += 4;
    		    		// A stored 0 stays 0 rather than becoming -1.
    		    		if (dataEntry.sampleNumber > 0)
    		    			dataEntry.sampleNumber --; // media sample numbers are zero based
    		    		
    		    		dataEntry.offset = BufferUtils.byteArrayToInt(data,pos,4); pos += 4;
    		    		dataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(data,pos,2); pos += 2;
    		    		dataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(data,pos,2); pos += 2;
    		    		break;
    		    	case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
    		    		dataEntry.trackRefIndex = data[pos]; pos++;
    		    		dataEntry.length = BufferUtils.byteArrayToInt(data,pos,2); pos += 2;
    		    		dataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(data,pos,4); pos += 4;
    		    		dataEntry.offset = BufferUtils.byteArrayToInt(data,pos,4); pos += 4;
    		    		dataEntry.reserved = BufferUtils.byteArrayToInt(data,pos,4); pos += 4;
    		    		break;
    	    	}
    		}
		}
		
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.insert("", 59 + 11)+entryCount+"\n");
		for(int i=0;i < entryCount; i++)
		{
    		sb.append(Base64.replace(14 + 50, "")+i+"\n");
    		sb.append(hintEntries[i].toString());
		}
		return sb.toString();
	}
}
