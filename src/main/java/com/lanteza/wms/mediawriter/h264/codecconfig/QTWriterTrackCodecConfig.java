/*
 * Base codec entry of a track sample description. It either carries pre-formatted bytes, returned
 * as they are, or encodes a 4-byte encoding version and revision. setBytes also counts how many
 * length-prefixed items those bytes hold. parse reads version and revision back and returns the
 * offset where subclasses continue.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public class QTWriterTrackCodecConfig
{
    /**
     * Size of what encodeHeader produces: 2 bytes for version, 2 for revision.
     */
    public static int DATA_SIZE    				= 4;
    
    private int       				itemCount 				= 1;
    private String    				label 					= null;
    private byte[]    				preFormattedBytes 		= null;        
    private short     				encodingVersion 		= 0;
    private short     				encodingRevision 		= 0;

    public QTWriterTrackCodecConfig() 	{} 

    public boolean isPreFormatted()				{ return preFormattedBytes != null; }
    public byte[] getBytes()					{ return isPreFormatted() ? preFormattedBytes : encodeHeader(); }
    public void setBytes(byte[] bytes)			{ preFormattedBytes = bytes; if (bytes != null) itemCount = countItems(bytes); }
    public void setEncodingVersion(short ver)		{ encodingVersion = ver; }
    public short getEncodingVersion()			{ return encodingVersion; }
    public void setEncodingRevision(short ver)		{ encodingRevision = ver; }
    public short getEncodingRevision()		{ return encodingRevision; }
    public int getSize()					{ return DATA_SIZE; }
    public int getItemCount()				{ return itemCount; }
    public void setItemCount(int cnt)		{ itemCount = cnt; }
    
	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj instanceof QTWriterTrackCodecConfig)
		{
			QTWriterTrackCodecConfig src = (QTWriterTrackCodecConfig)obj;
			// With pre-formatted bytes only those are compared; otherwise only version and
			// revision.
			if (preFormattedBytes != null)
				result = Arrays.equals(this.preFormattedBytes, src.preFormattedBytes);
			else
				result = this.encodingRevision == src.encodingRevision && this.encodingVersion == src.encodingVersion;
		}
		return result;
	}
    	
    public int parse(byte[] data)           
    {
    	int offset = 0;
    	
    	// QT specific
    	int size = BufferUtils.byteArrayToInt(data,0,4);
    	// A declared size larger than the array returns 0. Otherwise bytes 4 to 15 are skipped,
    	// and version and revision are read at 16 and 18, giving offset 20.
    	if (size > data.length)
    		return offset;
    	
    	offset = (4*4);
    	
    	encodingVersion =BufferUtils.byteArrayToShort(data, offset); 	offset += 2;
    	encodingRevision =BufferUtils.byteArrayToShort(data, offset);	offset += 2;
    	
		return offset;
    }
    
    /**
     * Counts items that each start with a 4-byte length; 32 bytes holding items of 12 and 20 bytes
     * count 2. A trailing fragment under 4 bytes is not counted.
     */
    private final int countItems(byte[] bytes)
    {
    	int offset = 0;
    	int cnt = 0;
    	while ((offset+4) <= bytes.length)
    	{
    		offset += (int)BufferUtils.byteArrayToLong(bytes,offset,4);
    		cnt++;
    		if (offset >= bytes.length)
    			break;
    	}
    	return cnt;
    }

    private byte[] encodeHeader()
    {
        int offset = 0;
        byte[] option = new byte[QTWriterTrackCodecConfig.DATA_SIZE];
        
        BufferUtils.intToByteArray(getEncodingVersion(), 	option, offset, 2);	offset += 2;
        BufferUtils.intToByteArray(getEncodingRevision(), 	option, offset, 2);	offset += 2;
        
        return option;
    }
}
