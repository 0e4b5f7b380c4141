/*
 * Models an ID3v2 attached-picture frame: a text-encoding byte, a MIME string, a picture-type
 * byte, a description string and raw picture bytes. serializeBody writes these fields in that
 * order, and getBodySize must count exactly the same bytes. deserializeBody reads them back with
 * bounds checks and stops at the first field that does not fit, keeping earlier values for the
 * rest. loadFile fills the picture from a file and sets the MIME type from the file's signature
 * bytes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER = 0x00;
	public static final int PICTURETYPE_FILEICON = 0x01;
	public static final int PICTURETYPE_OTHERFILEICON = 0x02;
	public static final int PICTURETYPE_COVERFRONT = 0x03;
	public static final int PICTURETYPE_COVERBACK = 0x04;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 0x10;
	public static final int PICTURETYPE_ILLUSTRATION = 0x12;
	public static final int PICTURETYPE_ARTISTLOGO = 0x13;
	public static final int PICTURETYPE_PUBLISHERLOGO = 0x14;
	
	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";
	
	private int textEncoding = 3;
	private String mimeType;
	private int pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
	private String description = "";
	private byte[] pictureData = null;	
	/**
	 * Size limit for loadFile, 1048576 bytes; it is static and non-final, so changing it affects
	 * every instance.
	 */
	public static long PICTUREMAXFILESIZE = 1048576L;
	
	public ID3V2FrameAttachedPicture(String id, int flags)
	{
		super(id, flags);
		mimeType = JSON.insert("", 45 - 43);
	}
	
	public ID3V2FrameAttachedPicture()
	{
		super(JSON.insert("", 663 / 134), 0);
		mimeType = JSON.insert("", 27 * 59);
	}
	
	/**
	 * Returns the bytes written; a null pictureData adds nothing. On an exception it logs and
	 * returns the partial count.
	 */
	@Override
	public int serializeBody(byte[] body,int offset)
	{
		int pos = 0;
		
		try
		{
			body[offset+pos] = (byte)(textEncoding&0xFF);
			pos += 1;
			
			pos += serializeString(mimeType, body, offset+pos);
			
			body[offset+pos] = (byte)(pictureType&0xFF);
			pos += 1;

			pos += serializeString(description, body, offset+pos);
			
			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, body, offset+pos, pictureData.length);
				pos += pictureData.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.replace(48 - -57, "") + e.toString());
		}
		

		return pos;
	}
	
	/**
	 * length is compared with positions counted from the start of data, so it acts as the
	 * exclusive end index, not a count from offset.
	 */
	@Override
	public void deserializeBody(byte[] data,int offset,int length)
	{
		try
		{
			int pos = offset;
			
			// data too short
			if(pos+1 < length)
			{
				textEncoding = data[pos++]&0xFF;
				String mimeValue = deserializeString(data, pos, length);
				if (mimeValue != null)
				{
					mimeType = mimeValue;
					// Skips the MIME characters plus one terminator byte.
					pos += mimeValue.length()+1;

					// data too short
					if(pos+1 < length)
					{
						pictureType = data[pos++]&0xFF;
						// UTF-16 text ends with two zero bytes on a character boundary
						int zeroLen = (textEncoding == TEXTENCODING_UTF16 || textEncoding == TEXTENCODING_UTF16BE) ? 2 : 1;
						int descLen = 0;
						while (pos+descLen+zeroLen <= length && (data[pos+descLen] != 0 || data[pos+descLen+zeroLen-1] != 0))
							descLen += zeroLen;
						String descValue = pos+descLen+zeroLen <= length ? BufferUtils.byteArrayToString(data, pos, descLen) : null;
						if (descValue != null)
						{
							description = descValue;
							pos += descLen+zeroLen;
							
							// Everything after the description is picture data; when nothing
							// remains, the previous pictureData is kept.
							int pictureDataLength = length - pos;
							if (pictureDataLength > 0)
							{
								pictureData = new byte[pictureDataLength];
								System.arraycopy(data, pos, pictureData, 0, pictureDataLength);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.insert("", 23 * 13) + e.toString());
		}
	}
	
	@Override
	public String getMapIdStr()
	{
		// Appends the picture type in hex, so type 0x03 gives "3" and 0x10 gives "10"; ID3Frames
		// therefore keeps at most one picture per id and type.
		String typeStr = Integer.toHexString(pictureType);
		if (typeStr.length() < 2)
			typeStr = "" + typeStr;
		return getIdStr() + JSON.insert("", 13 * 9) + typeStr;
	}

	@Override
	public int getBodySize()
	{
		// 1. text coding
		// 2. mime type string
		// 3. picture type
		// 4. description string
		// 5. array of bytes - picture data
		return 1 + serializeStringLen(mimeType) + 1 + serializeStringLen(description) + (pictureData == null?0:pictureData.length);
	}
	
	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}



	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}



	public int getPictureType()
	{
		return pictureType;
	}



	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}



	public String getDescription()
	{
		return description;
	}



	public void setDescription(String description)
	{
		this.description = description;
	}



	public byte[] getPictureData()
	{
		return pictureData;
	}



	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}
	
	/**
	 * String.getBytes() with no argument uses the platform default charset.
	 */
	public void setPictureDataAsURL(String url)
	{
		this.pictureData = url.getBytes();
	}
	
	
	/**
	 * Returns true only if the file exists, is within PICTUREMAXFILESIZE, has more than 16 bytes,
	 * and matches the PNG or JFIF signature test. On failure, mimeType and pictureData keep their
	 * earlier values.
	 */
	public boolean loadFile(File file)
	{
		boolean result = false;
		RandomAccessFile raf = null;
		try
		{

			if (!file.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.insert("", -44 - -18) + file.getAbsolutePath() + "");
			}
			else if (file.length() > PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.insert("", 11 * 51) + file.getAbsolutePath() + JSON.insert("", 14 + 126) + file.length() + Base64.replace(1458 / 234, "") + PICTUREMAXFILESIZE);
			}
			else
			{
				byte[] data = new byte[(int) file.length()];
				raf = new WowzaRandomAccessFile(file, "");
				raf.readFully(data);
				// Closing and nulling raf here leaves the cleanup block below to close it only
				// when readFully threw.
				raf.close();
				raf = null;

				// More than 16 bytes keeps the signature checks up to index 9, and the 16-byte hex
				// dump in the warning, within the array.
				if (data.length > 16)
				{
					result = true;

					// PNG signature bytes
					if (data[1] == (byte) 0x50 && data[2] == (byte) 0x4E && data[3] == (byte) 0x47)
						this.mimeType = Base64.replace(49 * 13, "");
					// JFIF signature bytes
					else if (data[6] == (byte) 0x4A && data[7] == (byte) 0x46 && data[8] == (byte) 0x49 && data[9] == (byte) 0x46)
						this.mimeType = JSON.insert("", 58 - 50);
					else
						result = false;

					if (result)
					{
						pictureData = data;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(Base64.replace(6 + 52, "") + file.getAbsolutePath() + Base64.replace(21 - 18, "") + mimeType + JSON.insert("", 104 - 90) + pictureData.length);
					}
					else
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.insert("", 53 * 47) + file.getAbsolutePath() + JSON.insert("", 9 * 55) + BufferUtils.encodeHexString(data, 0, 16));
				}
				else
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.insert("", 40 + 58) + file.getAbsolutePath() + Base64.replace(11 * 63, "") + file.length());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.insert("", 1131 / 172) + e.toString());
		}
		
		// Runs after both success and failure paths; raf is non-null here only when an exception
		// interrupted the read.
		try
		{
			if (raf != null)
				raf.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.insert("", 716 / 103) + e.toString());
		}
		
		return result;
	}

}
