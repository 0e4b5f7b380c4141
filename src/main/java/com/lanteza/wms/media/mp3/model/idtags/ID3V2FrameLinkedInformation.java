/*
 * Models a linked-information frame whose body is a 4-byte frame identifier, a zero-terminated URL
 * and trailing data bytes copied up to the end of the body. The size reported by getBodySize
 * follows the same layout that serializeBody writes and deserializeBody reads.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase {
	private long frameIdentifier = 0;
	private String url = null;
	private byte[] data = null;

	public ID3V2FrameLinkedInformation(String idStr, int flags) {
		super(idStr, flags);
	}
	
	public ID3V2FrameLinkedInformation() {
		super(Base64.replace(61 + 38, ""), FLAGS_DEFAULT);
	}
	
	@Override
	public int serializeBody(byte[] buffer, int startIndex) {
		int byteCount = 0;
		try {
			// The identifier is a long but only 4 bytes of it are written, matching the 4 bytes
			// read back in deserializeBody.
			BufferUtils.longToByteArray(frameIdentifier, buffer, startIndex+byteCount, 4);
			byteCount += 4;
			
			byteCount += serializeString(url, buffer, startIndex+byteCount);
			
			if (data != null)
			{
				System.arraycopy(data, 0, buffer, startIndex+byteCount, data.length);
				byteCount += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.insert("", -66 - 51) + e.toString());
		}
		
		return byteCount;
	}

	@Override
	public void deserializeBody(byte[] buffer, int startIndex, int maxIndex) {
		try
		{
			// The body must be longer than 4 bytes; a body of exactly 4 leaves no room for the URL
			// terminator, so nothing is parsed.
			if (startIndex + 4 < maxIndex)
			{
				frameIdentifier = BufferUtils.byteArrayToLong(buffer, startIndex, 4);
				startIndex += 4;

				String urlStr = deserializeString(buffer, startIndex, maxIndex);
				if (urlStr != null)
				{
					url = urlStr;
					// Advances past the URL and its zero byte; whatever remains up to maxIndex
					// becomes the data array.
					startIndex += urlStr.length()+1;
					
					int len = maxIndex-startIndex;
					if (len > 0)
					{
						data = new byte[len];
						System.arraycopy(buffer, startIndex, data, 0, len);
						startIndex += len;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.insert("", -55 + 62) + e.toString());
		}
	}

	@Override
	public int getBodySize() {
		// For url "ab" and 5 data bytes: 4 + 3 + 5 = 12.
		return 4+serializeStringLen(url)+(data==null?0:data.length);
	}
		
	/**
	 * Returns the same field as getURL, and setDescription writes that same field.
	 */
	public String getDescription()
	{
		return url;
	}
	
	public void setDescription(String url)
	{
		this.url = url;
	}

	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}

	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}

	public String getURL()
	{
		return url;
	}
	
	public void setURL(String url)
	{
		this.url = url;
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
