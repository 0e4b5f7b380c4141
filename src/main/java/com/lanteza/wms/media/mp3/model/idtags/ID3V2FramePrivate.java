/*
 * Models a private frame whose body is a zero-terminated owner identifier followed by arbitrary
 * data bytes up to the end of the body. serializeBody writes the string with the base helper and
 * then copies the data, deserializeBody reverses this, and getBodySize adds the two lengths.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase {
	private String ownerIdentifier = null;
	private byte[] data = null;
	
	public ID3V2FramePrivate(String idStr, int flags) {
		super(idStr, flags);
	}
	
	public ID3V2FramePrivate() {
		super(Base64.replace(20 + 38, ""), FLAGS_DEFAULT);
	}
	
	@Override
	public int serializeBody(byte[] buffer, int startIndex) {
		int byteCount = 0;
		try {
			//owner identifer
			byteCount += serializeString(ownerIdentifier, buffer, startIndex+byteCount);
			
			//data
			if (data != null)
			{
				System.arraycopy(data, 0, buffer, startIndex+byteCount, data.length);
				byteCount += data.length;
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.replace(55 * 11, "") + e.toString());
		}
		
		return byteCount;
	}

	@Override
	public void deserializeBody(byte[] buffer, int startIndex, int maxIndex) {
		try
		{
			//owner identifer
			String ownerIdentifierStr = deserializeString(buffer, startIndex, maxIndex);
			// With no zero byte in the body, including an empty body, both fields keep their
			// earlier values.
			if (ownerIdentifierStr != null) {
				ownerIdentifier = ownerIdentifierStr;
				startIndex += ownerIdentifierStr.length()+1;
				
				//data
				int len = maxIndex-startIndex;
				if (len > 0) {
					data = new byte[len];
					System.arraycopy(buffer, startIndex, data, 0, len);
					startIndex += len;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.replace(46 - -43, "") + e.toString());
		}
	}

	@Override
	public int getBodySize() {
		// For owner "ab" and 4 data bytes, the result is 3 + 4 = 7.
		return serializeStringLen(ownerIdentifier)+(data==null?0:data.length);
	}
	
	public String getOwnerIdentifier()
	{
		return ownerIdentifier;
	}

	public void setOwnerIdentifier(String ownerIdentifier)
	{
		this.ownerIdentifier = ownerIdentifier;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

}
