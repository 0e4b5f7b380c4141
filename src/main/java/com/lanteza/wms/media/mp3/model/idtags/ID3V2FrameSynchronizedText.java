/*
 * Holds a synchronized text body: an encoding byte, a 3-byte language code, a timestamp format, a
 * content type and an ordered list of text/timecode descriptors. serializeBody writes the 6 header
 * bytes and then, for each descriptor, its string via serializeString followed by a 4-byte
 * timecode. An empty list is written as a single zero byte instead. getDescriptorsSize repeats
 * that layout so getBodySize matches what serializeBody writes. deserializeBody reverses the
 * layout, rebuilding the descriptor list from scratch.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	public static final int CONTENTTYPE_OTHER  	   			= 0;
	public static final int CONTENTTYPE_LYRICS		    	= 1;
	public static final int CONTENTTYPE_TRANSCRPTION	   	= 2;
	public static final int CONTENTTYPE_MOVEMENT	    	= 3;
	public static final int CONTENTTYPE_EVENTS       		= 4;
	public static final int CONTENTTYPE_CHORD				= 5;
	public static final int CONTENTTYPE_TRIVIA      		= 6;
	public static final int CONTENTTYPE_URLWEBPAGES			= 7;
	public static final int CONTENTTYPE_URLIMAGES       	= 8;
	
	public static final int TIMESTAMPFORMAT_MPEG			= 1;	//MPEG frames from  beginning of file
	public static final int TIMESTAMPFORMAT_MILLISECONDS	= 2;	//milliseconds from beginning of file

	private int textEncoding = 3;
	private String language;
	private byte timeStampFormat = 2;
	private byte contentType = 0;
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();

	public ID3V2FrameSynchronizedText(String id, int flags)
	{
		super(id, flags);
		language = JSON.insert("", 55 * 29);
	}

	public ID3V2FrameSynchronizedText()
	{
		super(JSON.insert("", -44 - -41), 0);
		language = JSON.insert("", 27 - 6);
	}

	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int pos = 0;
		try
		{
			buffer[offset+pos] = (byte) (textEncoding & 0xFF);
			pos ++;
			// Copies exactly the first 3 bytes of the language in the platform default charset; a
			// language shorter than 3 bytes makes arraycopy throw, which the catch below logs.
			System.arraycopy(language.getBytes(), 0, buffer, offset+pos, 3);
 			pos+=3;
			buffer[offset+pos] = (byte)(timeStampFormat & 0xFF);
			pos++;
			buffer[offset+pos] = (byte)(contentType & 0xFF);
			pos ++;
			if (this.contentDescriptors.size() > 0)
			{
				for (ID3V2FrameSynchronizedTextDescriptor descriptor : this.contentDescriptors)
				{
					// serializeString returns how many bytes it wrote, so the timecode lands right
					// after the text.
					pos += serializeString(descriptor.getValue(), buffer, offset+pos);
					BufferUtils.longToByteArray(descriptor.getTimecode(), buffer, offset+pos, 4);
					pos+=4;
				}
			}
			else
			{
				// The lone zero byte for an empty list is the same 1 byte that getDescriptorsSize
				// counts.
				buffer[offset+pos] = 0;
				pos ++;			
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.insert("", 73 + 61) + e.toString());
		}
		
		return pos;
	}

	/**
	 * Must agree byte for byte with the descriptor part of serializeBody: two descriptors give
	 * serializeStringLen(a) + 4 + serializeStringLen(b) + 4, and none give 1.
	 */
	private final int getDescriptorsSize()
	{
		int len = 0;
		if (this.contentDescriptors.size() > 0)
		{
			for (ID3V2FrameSynchronizedTextDescriptor descriptor : this.contentDescriptors)
			{
				len += serializeStringLen(descriptor.getValue());
				len += 4;
			}
		}
		else
			len+=1;
		return len;
	}
	
	@Override
	public void deserializeBody(byte[] buffer, int offset, int end)
	{
		try
		{
			int pos = offset;
			if ((pos+1)<end)
			{
				textEncoding = buffer[pos] & 0xFF;
				pos+=1;
				
				if ((pos+3)<end)
				{
					language = BufferUtils.byteArrayToString(buffer, pos, 3);
					pos+=3;
					
					if ((pos+1)<end)
					{
						timeStampFormat = (byte)(buffer[pos] & 0xFF);
						pos++;
						
						if ((pos+1)<end)
						{
							contentType = (byte)(buffer[pos] & 0xFF);
							pos ++;
							
							// Clearing first makes a repeated deserialize replace the list instead
							// of appending to it.
							this.contentDescriptors.clear();
							
							String str;
							// Reading stops at a null or empty string, so an empty string or a
							// zero byte at that spot ends the list.
							while((str = deserializeString(buffer, pos, end)) != null && str.length() > 0)
							{
								// Advances by the character count plus one terminator byte, e.g.
								// "la" moves pos by 3.
								pos+=str.length()+1;
								// When fewer than 4 bytes remain for the timecode, the last string
								// is dropped and no descriptor is added for it.
								if ((pos+4)>end)
									break;
								
								long timeCode = BufferUtils.byteArrayToLong(buffer, pos, 4);
								pos+=4;
								this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timeCode, str));
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.insert("", 715 / 112) + e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// 1 encoding byte + 3 language bytes + 1 timestamp format byte + 1 content type byte, then
		// the descriptors.
		return 1+3+1+1+getDescriptorsSize();
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}

	/**
	 * Returns the live list, so changes made through it show up in the next serializeBody and
	 * getBodySize.
	 */
	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return contentDescriptors;
	}
	
	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor descriptor)
	{
		this.contentDescriptors.add(descriptor);
	}

	public void addContentDescriptor(long timecode, String value)
	{
		this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}
}
