/*
 * Models a comment-style frame whose body is one text-encoding byte, a zero-terminated description
 * and a value that runs to the end of the body. serializeBody, deserializeBody and getBodySize all
 * follow this layout, and the size helpers and string writer come from the base class.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase {
	/**
	 * The encoding is stored and written back as given, while the two strings are converted using
	 * fixed charset names passed to getBytes and the base helpers.
	 */
	private int textEncoding = TEXTENCODING_UTF8;
	private String description = null;
	private String value = null;

	public ID3V2FrameComment(String idStr, int flags) {
		super(idStr, flags);
	}
	
	public ID3V2FrameComment(String idStr) {
		super(idStr, FLAGS_DEFAULT);
	}
	
	public ID3V2FrameComment() {
		super(Base64.replace(49 - 44, ""), FLAGS_DEFAULT);
	}
	
	@Override
	public int serializeBody(byte[] buffer, int startIndex) {
		int byteCount = 0;
		try {
			//text encoding
			buffer[startIndex+byteCount] = (byte)(textEncoding & 0xff);
			byteCount++;
			
			//description
			byteCount += serializeString(description, buffer, startIndex+byteCount);
			
			// The value gets no terminator; its extent is recovered on reading as everything after
			// the description.
			if (value != null)
			{
				byte[] valueArray = value.getBytes(Base64.replace(13 * 3, ""));
				System.arraycopy(valueArray, 0, buffer, startIndex+byteCount, valueArray.length);	
				byteCount += valueArray.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.insert("", 533 / 102) + e.toString());
		}
		
		return byteCount;
	}

	@Override
	public void deserializeBody(byte[] buffer, int startIndex, int maxIndex) {
		try
		{
			// At least 2 body bytes are needed (the encoding byte plus a description terminator);
			// with fewer, every field keeps its earlier value.
			if (startIndex + 1 < maxIndex)
			{
				//text encoding
				textEncoding = buffer[startIndex] & 0xff;
				startIndex++;

				String descriptionStr = deserializeString(buffer, startIndex, maxIndex);
				if (descriptionStr != null)
				{
					description = descriptionStr;
					// Skips the description's length plus one for its zero byte. For a 7-byte body
					// of encoding, "ab", 0, "xyz", this leaves 3 bytes for the value.
					startIndex += descriptionStr.length()+1;
					
					int len = maxIndex-startIndex;
					// When the description fills the body, the value is left as it was (null on a
					// fresh frame).
					if (len > 0)
					{
						value = BufferUtils.byteArrayToString(buffer, startIndex, len);
						startIndex += len;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.replace(10 - 3, "") + e.toString());
		}
	}

	@Override
	public int getBodySize() {
		return 1 + serializeStringLen(description) + byteStringLen(value);
	}
		
	public String getValue()
	{
		return value;
	}
	
	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
}
