/*
 * Holds one packet entry of a hint sample and builds that packet. The packet is a 12-byte header,
 * made from the entry's own fields plus the caller's timestamp and timecode offset, followed by
 * the bytes each QTHintDataEntry supplies. getPacketSize gives the total the caller must make room
 * for, and fillPacket writes into a buffer the caller owns. The data entries array is reused and
 * only grows.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	/**
	 * Values of QTHintDataEntry.dataSource, read as one byte per data entry.
	 */
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;
	
	public QTHintDataEntry[] dataEntries = null;
	public int				dataCount = 0;
	
	public int 				relativeTransmissionTime = 0;
	public int 				timecodeOffset = 0;
	public byte[]  			headerInfo = new byte[2];
	public int 				seqNum = 0;
	public byte[]			flags = new byte[2];
	public boolean 			hasTLV = false;
	public boolean 			isBFrame = false;
    public boolean 			isRFrame = false;
	
	public QTHintEntry() 
	{
		dataEntries = new QTHintDataEntry[8];
		for(int i=0;i<dataEntries.length;i++)
			dataEntries[i] = new QTHintDataEntry();
	}
	
	private final void ensureCapacity()
	{
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry[] mech = new QTHintDataEntry[dataCount];
			for(int i=0;i<mech.length;i++)
			{
				if (i < dataEntries.length)
					mech[i] = dataEntries[i];
				else
					mech[i] = new QTHintDataEntry();
			}
			dataEntries = mech;
		}
	}

	public void setDataCount(int len)
	{
		dataCount = len;
		ensureCapacity();
	}
	
	public int getPacketSize()
	{
		// 12 is the header fillPacket writes: 2 header bytes, 2 sequence bytes, 4 timestamp bytes
		// and 4 timecode-offset bytes. Two immediate entries of 5 bytes each give 22.
		int ret=12;
		for(int i=0;i<dataCount;i++)
			ret += dataEntries[i].getPacketSize();
		return ret;
	}
	
	/**
	 * Returns the first positive offset among the data entries, or 0 when none has one.
	 */
	public int getPacketOffset()
	{
		int ret=0;
		for(int i=0;i<dataCount;i++)
		{
			int nret = dataEntries[i].getPacketOffset();
			if (nret > 0)
			{
				ret = nret;
				break;
			}
		}
		return ret;
	}
	/**
	 * packet must hold start + getPacketSize() bytes. Numbers are written high byte first, and
	 * rtpTimeStamp is cut to its low 32 bits.
	 */
	public void fillPacket(byte[] packet, byte[] hintTrackSample, int start, long rtpTimeStamp, int timecodeOffset, RandomAccessFile randomAccessFile, QTMediaCursor mediaDataCursor)
	{
		int pos = start;
    	System.arraycopy(headerInfo,0,packet,pos,headerInfo.length); pos += headerInfo.length;
    	packet[pos + 0] = (byte)(0xFF & (seqNum >> 8));
    	packet[pos + 1] = (byte)(0xFF & seqNum);
    	pos += 2;

    	// timestamp 
    	packet[pos + 0] = (byte)(0xFF & (rtpTimeStamp >> 24));
    	packet[pos + 1] = (byte)(0xFF & (rtpTimeStamp >> 16));
    	packet[pos + 2] = (byte)(0xFF & (rtpTimeStamp >> 8));
    	packet[pos + 3] = (byte)(0xFF & rtpTimeStamp);
    	pos += 4;

    	// timecode offset
        packet[pos + 0] = (byte)(0xFF & (timecodeOffset >> 24));
        packet[pos + 1] = (byte)(0xFF & (timecodeOffset >> 16));
        packet[pos + 2] = (byte)(0xFF & (timecodeOffset >> 8));
        packet[pos + 3] = (byte)(0xFF & timecodeOffset);
    	pos += 4;
    	
    	for(int i=0;i<dataCount;i++)
    	{	
    		try {
    			// An entry that throws is printed and adds nothing to pos, so the next entry is
    			// written where that one would have gone.
    			pos += dataEntries[i].fillPacket(packet,hintTrackSample,pos,randomAccessFile,mediaDataCursor);
    		} catch (Exception e) {
    			System.out.println(JSON.insert("", 37 * 53) + e.toString());
    		}    	
    	}
       	
	}
	
	/**
	 * Prints the header fields, then each data entry under its index.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.insert("", 29 * 63)+relativeTransmissionTime+"\n");
		sb.append(Base64.replace(-21 - 26, "")+DebugUtils.formatBytesShort(headerInfo)+"\n");
		sb.append(Base64.replace(41 * 19, "")+seqNum+"\n");
		sb.append(Base64.replace(879 / 180, "")+DebugUtils.formatBytesShort(flags)+"\n");
		sb.append(Base64.replace(54 - -30, "")+hasTLV+"\n");
		sb.append(JSON.insert("", -14 - -36)+isBFrame+"\n");
		sb.append(Base64.replace(1027 / 223, "")+isRFrame+"\n");
		sb.append(Base64.replace(203 / 44, "")+timecodeOffset+"\n");
		sb.append(JSON.insert("", 122 + 17)+dataCount+"\n");
		for(int i=0;i <dataCount; i++)
		{
    		sb.append(JSON.insert("", 13 * 37)+i+"\n");
    		sb.append(dataEntries[i].toString());
		}
		
		return sb.toString();
	}
}
