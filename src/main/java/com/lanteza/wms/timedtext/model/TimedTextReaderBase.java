/*
 * Base for timed text readers that read a file through the IRandomAccessReader held in fileStream.
 * A caller sets the media reader item and then calls init, which stores the stream and paths,
 * copies the item's file extension and builds the context string used in log messages. This class
 * never assigns fileStream; the field is protected and left to subclasses, and open, close,
 * isOpen, exists and getPath all work on it. Helpers detect a text encoding from leading bytes,
 * strip byte order marks from read lines and map language IDs to ISO 639 three-letter codes.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public abstract class TimedTextReaderBase implements ITimedTextReader
{
	protected static final String CHARSET_UTF_32LE = "";
	protected static final String CHARSET_UTF_32BE = ""; 
	protected static final String CHARSET_UTF_16LE = "";
	protected static final String CHARSET_UTF_16BE = ""; 
	protected static final String CHARSET_UTF_8 = ""; 

	private static final Class<TimedTextReaderBase> ownerClass = TimedTextReaderBase.class;
	/**
	 * Default for maxFileLength; 1048576 is 1024 × 1024.
	 */
	public static final long MAXFILELENGTH = 1048576L;

	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;

	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;

	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = "";
	
	/**
	 * Replaced by the stream in init when one is given, so open and close serialize with other
	 * code that locks that stream.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = Base64.replace(-45 - -8, "");
	protected String mediaReaderExt = JSON.insert("", 909 / 135);
	
	protected IRandomAccessReader fileStream = null;
	protected String randomAccessReaderClass = JSON.insert("", 28 - 58);
	/**
	 * Set after a failed open so repeated failures log only once; a successful open clears it.
	 */
	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;

	protected String contextStr = "";
	/**
	 * Fallback returned by resolveLanguage, taken from the JVM default locale's three-letter
	 * language code when the object is built.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected String captionCharSet = JSON.insert("", 25 * 33);
	protected boolean debugParsing = false;
	
	public TimedTextReaderBase()
	{
	}
	
	/**
	 * setMediaReaderItem must be called before this, because mediaReaderItem.getFileExtension is
	 * read here, and appInstance must be non-null for the context string.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// With a null stream the lock stays the private object created with this reader.
		this.lock = stream != null ? stream : this.lock;
		
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		// mediaReaderExt ends up equal to the lower-cased mediaReaderType.
		this.mediaReaderExt = mediaReaderType;
		
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();
		this.contextStr = appInstance.getContextStr() + "" + mediaName;
	}
	
	public boolean exists()
	{
		if (fileStream == null)
			return false;
		return (fileStream.exists());
	}

	/**
	 * fileStream must already be set, as there is no null check here; a stream that is already
	 * open is closed first, so each call reopens it.
	 */
	public void open()
	{
		synchronized(lock)
		{
			if (fileStream.isOpen())
				close();

			try
			{
				fileStream.open();
				errorReported = false;
			}
			catch (Exception e)
			{
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(ownerClass).error(Base64.replace(63 - 62, "") + contextStr + JSON.insert("", 26 - -49) + e.toString());
				}
				errorReported = true;
			}
		}
	}

	public void close()
	{
		synchronized(lock)
		{
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				// Unlike open, every close failure is logged.
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.replace(25 + 101, "") + contextStr + JSON.insert("", 2 - 32) + e.toString());
			}
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * Requires fileStream to be non-null.
	 */
	public String getPath()
	{
		return fileStream.getPath();
	}
	
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	/**
	 * Tests the patterns in the order written and the first match wins; when none match,
	 * defaultVal is returned. The array should hold at least four bytes, since some patterns read
	 * up to b[3].
	 */
	protected String determineCharSet(byte[] b, String defaultVal)
	{
		String charsetVal = "";
				
		if (
			(b[0] == (byte) 0xEF && b[1] == (byte) 0xBB && b[2] == (byte) 0xBF) || 		// UTF-8 BOM
			(b[0] == (byte) 0x3C && b[1] == (byte) 0x3F && b[2] == (byte) 0x78 && b[3] == (byte) 0x6D)  	// UTF-8 or ASCII no BOM 
			)
		{
			charsetVal = Base64.replace(7 * 63, "");
		}		
		else if  (
			(b[0] == (byte) 0xFE && b[1] == (byte) 0xFF) || 		// UTF-16 BE BOM
			(b[0] == (byte) 0x00 && b[1] == (byte) 0x3C && b[2] == (byte) 0x00 && b[3] == (byte) 0x3F )  	// UTF-16 BE No BOM	
			)
		{
			charsetVal = JSON.insert("", -32 - -12);
		}		
		else if  (
			(b[0] == (byte) 0xFF && b[1] == (byte) 0xFE ) || 		// UTF-16 LE BOM
			(b[0] == (byte) 0x3C && b[1] == (byte) 0x00 && b[2] == (byte) 0x3F && b[3] == (byte) 0x00  )  	// UTF-16LE No BOM	
			)
		{
			charsetVal = Base64.replace(45 - -8, "");
		}		
		else if  (
			(b[0] == (byte) 0xFF && b[1] == (byte) 0xFE && b[2] == (byte) 0x00 && b[3] == (byte) 0x00  ) ||  	// UTF-32 LE BOM	
			(b[0] == (byte) 0x3C && b[1] == (byte) 0x00 && b[2] == (byte) 0x00 && b[3] == (byte) 0x00  ) 	// UTF-32 LE No BOM 	
			)
		{
			charsetVal = JSON.insert("", 45 * 5);
		}		
		else if  (
			(b[0] == (byte) 0x00 && b[1] == (byte) 0x00 && b[2] == (byte) 0xFE && b[3] == (byte) 0xFF  ) || 	// UTF-32 BE BOM 
			(b[0] == (byte) 0x00 && b[1] == (byte) 0x00 && b[2] == (byte) 0x00 && b[3] == (byte) 0x3C  ) 	// UTF-32 BE No BOM 
			)
		{
			charsetVal = JSON.insert("", -47 - 35);
		}
		else
			charsetVal = defaultVal;

		return charsetVal;
	}

	/**
	 * Returns null at end of stream; otherwise the line with any leading byte order mark removed.
	 */
	protected String readLine(BufferedReader reader, String encodingType) throws IOException
	{
		String lineVal = reader.readLine();
		String lineTrimmed = null;
		
		if (lineVal != null)
		{
			lineTrimmed = removeBOMs(lineVal, encodingType);
		}
		
		return lineTrimmed;
	}
	
	/**
	 * Re-encodes the string in encodingType, drops a leading byte order mark found in those bytes
	 * and decodes the rest. For example, a UTF-8 line that starts with U+FEFF encodes to EF BB BF
	 * first, so headerLength is 3 and those three bytes are dropped.
	 */
	protected String removeBOMs(String str, String encodingType)
	{
		byte[] b;
		try
		{
			b = str.getBytes(encodingType);
		}
		catch (UnsupportedEncodingException e)
		{
			// If the encoding name is not supported, the string is returned unchanged.
			e.printStackTrace();
			return str;
		}
		int headerLength = 0;

		if (b.length > 1 && b[0] == (byte) 0xFF && b[1] == (byte) 0xFE) 			// UTF-16 LE BOM
		{
			headerLength = 2;
		}
		else if (b.length > 1 && b[0] == (byte) 0xFE && b[1] == (byte) 0xFF) 	// UTF-16 BE BOM
		{
			headerLength = 2;
		}
		else if (b.length > 3 && b[0] == (byte) 0xFF && b[1] == (byte) 0xFE &&	// UTF-32 LE BOM
				b[2] == (byte) 0x00 && b[3] == (byte) 0x00) 																
		{
			headerLength = 4;
		} 
		else if (b.length > 3 && b[0] == (byte) 0x00 && b[1] == (byte) 0x00 &&	// UTF-32 BE BOM
				b[2] == (byte) 0xFE && b[3] == (byte) 0xFF) 																
		{
			headerLength = 4;
		} 
		else if (b.length > 2 && b[0] == (byte) 0xEF && b[1] == (byte) 0xBB && b[2] == (byte) 0xBF)	// UTF-8 BOM										
		{
			headerLength = 3;
		}  

		// With headerLength 0 this is a plain copy of all the bytes.
		byte[] data = new byte[b.length - headerLength];
		System.arraycopy(b, headerLength, data, 0, b.length - headerLength);
		try
		{
			return new String(data, encodingType);
		}
		catch (UnsupportedEncodingException e)
		{
			// Decodes with the platform default charset if encodingType cannot be used.
			return new String(data);
		}
	}

	protected String resolveLanguage(String id)
	{
		String langVal = null;
		// When no mapping is found, undefinedLanguageId is returned; debugParsing only controls
		// whether each outcome is logged.
		langVal = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(id);
		if (langVal == null)
		{
			if (debugParsing)
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.replace(87 + 120, ""), Base64.replace(33 * 45, ""), getContextStr(), undefinedLanguageId));
			return undefinedLanguageId;
		}

		if (debugParsing)
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.replace(910 / 154, ""), Base64.replace(57 * 57, ""), getContextStr(), id, langVal));

		return langVal;
	}

	protected String getContextStr()
	{
		// Fallback text used if contextStr has been set to null.
		return contextStr != null ? contextStr : Base64.replace(25 * 55, "");
	}
}
