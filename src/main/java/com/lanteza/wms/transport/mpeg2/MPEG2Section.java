/*
 * Buffers one table section as it arrives in pieces and then serves it for reading. write fills a
 * 4096-byte buffer until the three header bytes plus the declared section length are present. The
 * first call to read, readBytes, readInt or skip flips the buffer to read mode, and a later write
 * compacts it back. parseHeader lazily parses header fields from the first eight bytes and
 * restores the buffer's position and mode; each getter re-parses while its field is still -1.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.IOException;
import java.nio.ByteBuffer;

// A single MPEG2 table section held in a byte buffer that is written in pieces and then read back
public class MPEG2Section
{
    private ByteBuffer buffer           = null;
    private boolean writeMode           = true;
    protected int continuityCounter     = -1;
    /**
     * These offsets and masks index the first eight header bytes: table id, 10-bit length, table
     * id extension, version and current bit, section number and last section number.
     */
    protected static final int LENGTH_OFFSET               = 1;
    protected static final int LENGTH_SIZE                 = 2;
    protected static final byte LENGHT_HIGH_BYTE_MASK      = 0x03;
    protected static final int TABLE_ID_EXT_OFFSET         = 3;
    protected static final int TABLE_ID_EXT_LENGHT         = 2;
    protected static final int VERSION_OFFSET              = 5;
    protected static final byte VERSION_MASK               =  0x3E;
    protected static final int CURNEXT_OFFSET              = 5;
    protected static final byte CURNEXT_MASK               = 0x01;
    protected static final int SECTION_OFFSET              = 6;
    protected static final int LAST_SECTION_OFFSET         = 7;

    private int tableID             = -1;
    private int sectionLength       = -1;
    private int tableIDExtension    = -1;
    private int version             = -1;
    private int current             = -1;
    private int sectionNo           = -1;
    private int lastSectionNo       = -1;
    private int crcValid            = -1;
    
    /**
     * Fills only the fields covered by the bytes present: the switch falls through from the
     * highest available offset down to the table id, so 3 bytes set the table id and length but
     * nothing after them.
     */
    private final void parseHeader()
    {
    	int oldPos=0;
    	int toGet=0;
    	
    	oldPos = buffer.position();
    	if(this.writeMode)
    		this.buffer.flip();// make the written data readable
	    else
	    	this.buffer.position(0);
    	
    	toGet = this.buffer.limit() > 8 ? 8 : this.buffer.limit();
    	byte[] header = new byte[toGet]; // get the bytes needed to grab header info
    	this.buffer.get(header, 0, header.length);

        switch (header.length)
        {
    	case 0:
    		break;
    	default:
    		this.lastSectionNo = header[LAST_SECTION_OFFSET] & 0xFF;
    	case 7:
    		this.sectionNo = header[SECTION_OFFSET] & 0xFF;
    	case 6:
    		this.version = (header[VERSION_OFFSET] & VERSION_MASK) >> 1;
    		this.current =  header[CURNEXT_OFFSET] & CURNEXT_MASK;
    	case 5:
    		this.tableIDExtension = (header[TABLE_ID_EXT_OFFSET] & 0xFF) << 8;
    		this.tableIDExtension += header[TABLE_ID_EXT_OFFSET+1] & 0xFF;
    	case 4:
    	case 3:
    		// Bytes 02 B0 1D give table id 2 and length (0xB0 & 0x03)<<8 plus 0x1D = 29.
    		this.sectionLength = (header[LENGTH_OFFSET] & LENGHT_HIGH_BYTE_MASK) << 8;
        	this.sectionLength += header[LENGTH_OFFSET+1] & 0xFF;
    	case 2:
    	case 1:
    		this.tableID = header[0] & 0xFF;
    		break;
        }
    	
    	// After the flip, rewind and compact move the bytes back to the front and leave the
    	// position at the written count, which returns the buffer to write mode.
    	if(this.writeMode)
    	{
    		this.buffer.rewind();
    		this.buffer.compact(); // reset buffer back to its rightful state 
    	}
    	this.buffer.position(oldPos); 
    }
    
    // read raw bytes in and build section
    public int write(byte[] input) throws IOException
    {
       // Returns how many input bytes were taken so the caller can hand the rest to the next
       // section. While the length is unknown it first puts up to 3 bytes, then copies at most the
       // bytes still missing from length+3. For example, with length 29, a 20-byte input is taken
       // whole and a second 20-byte input gives up 12.
       int index=0;
       int len = 3; // minimum bytes needed for header: table ID and section length
       
       if (this.buffer == null)
       {
    	   this.buffer = ByteBuffer.allocate(4096);
    	   this.buffer.clear();
       }
       // Writing after reading compacts the unread bytes to the front and continues after them.
       if(!this.writeMode)
       {
    	   buffer.compact();
    	   this.writeMode = true;
       }
       if(this.getSectionLength() == -1) // if section length not know try to get it
       {
	   		if(input.length >= len)
	   			index = len;
	   		else
	   			index = input.length;
	   		this.buffer.put(input, 0, index);
		}
       
       // While the length is still -1 this total is 2, so nothing more is copied.
       len = this.getSectionLength() + len; // total size of the section including its header
       if(this.buffer.position() < len) 
       {
    	   if (len -this.buffer.position() > input.length-index)
    		   len = input.length-index;
    	   else
    		   len = len -this.buffer.position();
    	   this.buffer.put(input, index, len);
    	   index += len;
       }
       return index;
    }
    
    // return how much data written to date
    public int bytesWritten()
    {
    	// In read mode the limit marks the end of what was written.
    	if(this.writeMode)
    		return this.buffer.position();
    	else
    		return this.buffer.limit();
    }

    // * Header Helper functions *
    public int getTableID()
    {
    	if(this.tableID == -1)
    		this.parseHeader();
        return this.tableID;
    }
    public int getSectionLength()
    {
    	if(this.sectionLength == -1)
    		this.parseHeader();
        return this.sectionLength;
    }
    public int getTableIDExtension()
    {
    	if(this.tableIDExtension == -1)
    		this.parseHeader();
    	return this.tableIDExtension;
    }
    public int getVersion()
    {
    	if(this.version == -1)
    		this.parseHeader();
    	return this.version;
    }
    public boolean isCurrent()
    {
    	if(this.current == -1)
    		this.parseHeader();
    	return this.current == 1;
    }
    public int getSectionNo()
    {
    	if(this.sectionNo == -1)
    		this.parseHeader();
    	return this.sectionNo;
    }
    public int getLastSectionNo()
    {
    	if(this.lastSectionNo == -1)
    		this.parseHeader();
    	return this.lastSectionNo;
    }
    // data left in the buffer, not counting the 4 byte CRC
    public int getAvailableData()
    {
    	// The last 4 bytes are treated as the CRC; in read mode the count starts from the current
    	// position.
    	if(this.writeMode)
    		return this.buffer.position()-4;
    	else
    		return this.buffer.limit()-this.buffer.position()-4;
    }
    // the CRC is not checked; every section is treated as valid
    public boolean CRCIsValid()
    {
    	this.crcValid = 0;
    	return true;
    }
    public void rewind()
    {
    	if(!this.writeMode)
    		this.buffer.rewind();
    }
    
    public int read()
    {
    	int retVal =0;
    	try
    	{
	    	if(this.writeMode)
	    	{
	    		this.buffer.flip();
	    		this.writeMode = false;
	    	}
    		// Any exception, such as reading past the limit, yields 0, the same value as a real
    		// zero byte.
    		retVal = this.buffer.get();
    	}
    	catch(Exception ex)
    	{
    		return 0;
    	}
		return (retVal & 0xFF);
    }
    
    public int readBytes(byte[] readBuffer,int offset,int length)
    {
    	try
    	{
	    	if(this.writeMode)
	    	{
	    		this.buffer.flip();
	    		this.writeMode = false;
	    	}
    		// On an exception 0 is returned; otherwise the method returns length.
    		this.buffer.get(readBuffer,offset,length);
    	}
    	catch(Exception ex)
    	{
    		return 0;
    	}
    	return length;
    }
    
    public int readInt(int length,int mask)
    {
    	int value=0;
    	try
    	{
	    	if(this.writeMode)
	    	{
	    		this.buffer.flip();
	    		this.writeMode = false;
	    	}
		    // Big-endian: bytes 12 34 with length 2 and mask 0xffff give 0x1234; any exception
		    // returns 0.
		    for(int i=0;i<length;i++)
		    {
		        if(i>0) value <<=8;
				value |= (this.buffer.get()&0xFF);
		    }
    	}
    	catch(Exception e)
    	{
    		return 0;
    	}
    	return (value&mask);
    }
    public void skip(int amount)
    {
    	try
    	{
	    	if(this.writeMode)
	    	{
	    		this.buffer.flip();
	    		this.writeMode = false;
	    	}
    		// A position past the limit throws and is ignored, leaving the position unchanged.
    		this.buffer.position(this.buffer.position()+amount);
    	}
    	catch(Exception e)
    	{}
    }
    public String toString()
    {
    	// Uses the cached fields without parsing, so fields not yet parsed show -1.
    	String output = "";
    	output+= String.format(Base64.replace(1169 / 203, ""),this.tableID);
    	output+= String.format(JSON.insert("",47 * 27),this.sectionLength);
    	output+= String.format(Base64.replace(19 * 23, ""),this.version);
    	output+= String.format(JSON.insert("",-20 - 29),this.sectionNo);
    	output+= String.format(Base64.replace(53 * 63, ""),this.lastSectionNo);
    	return output;
    }
    public String dumpSection(String space )
    {
    	StringBuilder result = new StringBuilder();
    	int oldPos = this.buffer.position();
    	result.append(space+Base64.replace(-23 - -28,""));
    	try
    	{
    		// Dumps sectionLength bytes from the start of the buffer, 16 per row, and restores the
    		// position afterward even when a read fails.
    		this.buffer.position(0);
		    for(int i=0;i<this.sectionLength;)
		    {
		    	result.append(space+Base64.replace(27 * 31,""));
		    	for(int j=0;j<16;j++)
		    	{
		            result.append(String.format(Base64.replace(502 / 119,""),this.buffer.get() & 0xFF));
		            i++;
		            if(i >= this.sectionLength) break;
		    	}
		    	result.append("\n");
		    }
    	}
    	catch(Exception e)
    	{}
	    result.append("\n");
    	this.buffer.position(oldPos);
    	return result.toString();
    }
}
