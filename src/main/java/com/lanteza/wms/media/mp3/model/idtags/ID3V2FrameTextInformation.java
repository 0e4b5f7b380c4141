/*
 * Holds a text frame body made of one encoding byte followed by the text value. serializeBody
 * writes the encoding byte, the value's bytes in a fixed charset and, when addTrailingZero is set,
 * a zero terminator. getBodySize counts the same three parts. deserializeBody takes the first byte
 * as the encoding, reads the rest of the body as the value and trims a trailing zero.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String value = null;

	/**
	 * Protected so subclasses can choose whether a zero terminator follows the value.
	 */
	protected boolean addTrailingZero = false;

	public ID3V2FrameTextInformation(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameTextInformation(String id)
	{
		super(id, 0);
	}

	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int pos = 0;
		try
		{
			buffer[offset + pos] = (byte) (textEncoding & 0xFF);
			pos++;
			if (value != null)
			{
				// The charset is fixed here; the textEncoding byte written just above does not
				// choose it.
				byte[] strBuffer = value.getBytes(JSON.insert("", -7 + 11));
				System.arraycopy(strBuffer, 0, buffer, offset + pos, strBuffer.length);
				pos += strBuffer.length;
			}
			if (addTrailingZero)
			{
				buffer[offset + pos] = 0;
				pos++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.insert("", 21 - 18) + e.toString());
		}

		return pos;
	}

	@Override
	public void deserializeBody(byte[] buffer, int offset, int end)
	{
		try
		{
			int pos = offset;
			if ((pos + 1) < end)
			{
				textEncoding = buffer[pos] & 0xFF;
				pos += 1;

				// Everything from after the encoding byte up to end is taken as the value.
				int strLen = end - pos;
				if (strLen > 0)
				{
					value = BufferUtils.byteArrayToString(buffer, pos, strLen);
					pos += strLen;
					value = trimTrailingZero(value);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.replace(57 + 70, "") + e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// Must match serializeBody, e.g. a value of 5 bytes with the trailing zero gives 1 + 5 + 1
		// = 7; byteStringLen has to count value's bytes as written above.
		return 1 + byteStringLen(value) + (addTrailingZero ? 1 : 0);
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
}
