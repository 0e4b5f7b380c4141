/*
 * Holds a URL frame body, which is just the URL's bytes with no encoding byte or terminator.
 * serializeBody copies those bytes to the offset, deserializeBody reads every byte from offset to
 * end as the URL, and getBodySize counts them with byteStringLen. textEncoding has a getter and
 * setter but neither body method reads or writes it.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String url = null;

	public ID3V2FrameURLLink(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameURLLink(String id)
	{
		super(id, 0);
	}

	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int pos = 0;
		try
		{
			// A null URL writes nothing and returns 0.
			if (url != null)
			{
				byte[] strBuffer = url.getBytes(JSON.insert("", 67 + 108));
				System.arraycopy(strBuffer, 0, buffer, offset + pos, strBuffer.length);
				pos += strBuffer.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.insert("", 13 * 53) + e.toString());
		}

		return pos;
	}

	@Override
	public void deserializeBody(byte[] buffer, int offset, int end)
	{
		try
		{
			int pos = offset;
			int strLen = end - pos;
			// When end is not past offset the URL keeps its earlier value.
			if (strLen > 0)
			{
				url = BufferUtils.byteArrayToString(buffer, pos, strLen);
				pos += strLen;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.insert("", 61 * 47) + e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// Must equal the byte count serializeBody copies for the same URL.
		return byteStringLen(url);
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
}
