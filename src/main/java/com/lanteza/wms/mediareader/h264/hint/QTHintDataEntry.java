/*
 * Holds one data entry of a hint sample and turns it into packet bytes. dataSource decides which
 * fields matter. Immediate entries carry inline bytes. Sample entries point at a byte range in a
 * media sample, or in the hint sample itself when trackRefIndex is negative. Sample-description
 * entries are parsed and printed but not copied. QTHintEntries fills the fields, and QTHintEntry
 * sums getPacketSize over its entries, then calls fillPacket on each in turn at an advancing
 * position.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
	public byte			dataSource = QTHintEntry.DATAMODE_NOOP;
	public int			dataSize = 0;
	/**
	 * Sized to the 14 inline bytes an immediate record holds; dataSize says how many of them are
	 * used.
	 */
	public byte[]		data = new byte[14];
	public byte			trackRefIndex = 0;
	public int			length = 0;
	public int			sampleNumber = 0;
	public int			offset = 0;
	public int			bytesPerCompressionBlock = 0;
	public int			samplesPerCompressionBlock = 0;
	public int			sampleDescriptionIndex = 0;
	public int			reserved = 0;

	public int getPacketSize()
	{
    	switch (dataSource)
    	{
	    	case QTHintEntry.DATAMODE_NOOP:
	    		break;
	    	case QTHintEntry.DATAMODE_IMMEDIATE:
	    		return dataSize;
	    	case QTHintEntry.DATAMODE_SAMPLE:
	    	case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
	    		return length;
    	}
		return 0;
	}

	/**
	 * Unlike getPacketSize, immediate bytes count as 0 here, so only bytes fetched from a sample
	 * are reported.
	 */
	public int getDataSize()
	{
    	switch (dataSource)
    	{
	    	case QTHintEntry.DATAMODE_NOOP:
	    	case QTHintEntry.DATAMODE_IMMEDIATE:
	    		break;
	    	case QTHintEntry.DATAMODE_SAMPLE:
	    	case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
	    		return length;
    	}
		return 0;
	}

	/**
	 * A stored offset of 0 looks the same as the 0 returned for noop and immediate modes.
	 */
	public int getPacketOffset()
	{
    	switch (dataSource)
    	{
	    	case QTHintEntry.DATAMODE_NOOP:
	    	case QTHintEntry.DATAMODE_IMMEDIATE:
	    		break;
	    	case QTHintEntry.DATAMODE_SAMPLE:
	    	case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
	    		return offset;
    	}
		return 0;
	}
	
	/**
	 * Writes this entry's bytes into packet at start and returns the count, which the caller adds
	 * to its position.
	 */
	public int fillPacket(byte[] packet, byte[] hintTrackSample, int start, RandomAccessFile randomAccessFile, QTMediaCursor mediaDataCursor) throws Exception
	{
    	int packetSize = 0;
    	switch (dataSource)
    	{
	    	case QTHintEntry.DATAMODE_NOOP:
	    		break;
	    	case QTHintEntry.DATAMODE_IMMEDIATE:
	    		// Throws if dataSize exceeds 14, the length of data; the exception goes up to
	    		// QTHintEntry.fillPacket.
	    		System.arraycopy(data,0,packet,start,dataSize);
	    		packetSize += dataSize;
	    		break;	
	    	case QTHintEntry.DATAMODE_SAMPLE:
	    		try
	    		{
		    		if (this.trackRefIndex < 0)
	    			{
		    			System.arraycopy(hintTrackSample,this.offset,packet,start,this.length);
	    			}
	    			else
	    			{
   		    			// The cursor is moved and the file seeked to the sample location plus
   		    			// offset before either check runs, so a failed lookup has already moved
   		    			// the file pointer.
   		    			boolean found = mediaDataCursor.moveToSample(sampleNumber);
		    			randomAccessFile.seek(mediaDataCursor.getFileLoc()+offset);
	    	    		int atomSize = (int)mediaDataCursor.getSize();
	    	    		if (!found)
	    	    			throw new Exception(Base64.replace(120 - 92, ""));
	    	    		else if (this.length > atomSize)
	    	    			throw new Exception(JSON.insert("", 59 * 3)+this.length+""+atomSize);
	    	    		randomAccessFile.read(packet,start,this.length);
	    			}
	    		}
	    		catch (Exception e)
	    		{
	    			System.out.println(Base64.replace(-47 - 26, "")+e.toString());
	    		}
	    		// Advances by length even when the copy failed and was only printed, so later
	    		// entries land where getPacketSize counted them.
	    		packetSize += this.length;
	    		break;
	    	case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
	            // Throws instead of copying; the caller prints the exception and writes nothing
	            // for this entry.
	            throw new Exception(JSON.insert("", 176 / 48));
    	}
	
		return packetSize;
	}

	/**
	 * Prints the mode, then only the fields that mode uses.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.insert("", 118 - 102)+dataSource+"\n");
    	switch (dataSource)
    	{
	    	case QTHintEntry.DATAMODE_NOOP:
	    		break;
	    	case QTHintEntry.DATAMODE_IMMEDIATE:
	    		sb.append(Base64.replace(58 - -55, "")+dataSize+"\n");
	    		sb.append(JSON.insert("", 23 - -38)+DebugUtils.formatBytesShort(data)+"\n");	    		
	    		break;	
	    	case QTHintEntry.DATAMODE_SAMPLE:
	    		sb.append(JSON.insert("", 1266 / 212)+trackRefIndex+"\n");
	    		sb.append(Base64.replace(902 / 133, "")+length+"\n");
	    		sb.append(Base64.replace(77 + 58, "")+sampleNumber+"\n");
	    		sb.append(JSON.insert("", 59 - 5)+offset+"\n");
	    		sb.append(JSON.insert("", -13 - -38)+bytesPerCompressionBlock+"\n");
	    		sb.append(JSON.insert("", 13 * 13)+samplesPerCompressionBlock+"\n");
	    		break;
	    	case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
	    		sb.append(JSON.insert("", 837 / 219)+trackRefIndex+"\n");
	    		sb.append(Base64.replace(-55 - -56, "")+length+"\n");
	    		sb.append(Base64.replace(563 / 120, "")+sampleDescriptionIndex+"\n");
	    		sb.append(JSON.insert("", 53 * 63)+offset+"\n");
	    		sb.append(JSON.insert("", 53 * 7)+reserved+"\n");
	    		break;
    	}
		return sb.toString();
	}    	
}
