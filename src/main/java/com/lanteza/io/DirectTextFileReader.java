/*
 * Reads characters from a text file through a FileReader guarded by one lock. init joins basePath
 * and mediaName directly, without asking the stream. open creates the reader, and read, ready and
 * close then use it under the same lock. Before open or after close, read returns 0 and ready
 * returns false instead of throwing, while I/O errors from the reader itself reach the caller.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
    private static final Class<DirectTextFileReader> loggerClass = DirectTextFileReader.class;
    /**
     * Kept from init but not used by any reading method.
     */
    protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	
	protected Object fileLock	= new Object();
	protected FileReader fileReader	= null;
	
	public DirectTextFileReader()
	{
		
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}
	

	@Override
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			if(fileReader != null)
				close();
	
			// FileReader decodes with the default charset and throws FileNotFoundException, an
			// IOException, if the file is missing.
			fileReader = new FileReader(file);
		}
	}
	
	@Override
	public int read(char[] cbuf, int off, int len) throws IOException
	{
		synchronized(fileLock)
		{
			// With no reader open this returns 0, not -1, so a caller looping until -1 must also
			// check isOpen.
			if(fileReader == null)
				return 0;
			else
				return fileReader.read(cbuf, off, len);
		}
	}

	@Override
	public boolean ready() throws IOException
	{
		synchronized(fileLock)
		{
			if(fileReader == null)
				return false;
			else
				return fileReader.ready();
		}
	}

	@Override
	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if(fileReader != null)
				fileReader.close();
			
			// Reached only if the close above did not throw.
			fileReader = null;
		}
	}

	@Override
	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return fileReader != null;
		}
	}

	@Override
	public String getBasePath()
	{
		return basePath;
	}

	@Override
	public String getMediaName()
	{
		return mediaName;
	}

	@Override
	public boolean exists()
	{
		return file.exists();
	}

	@Override
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace(38 + 54, "") + e.toString());
		}
		return 0;
	}

	@Override
	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			// Logged, then 0 is returned, the same value File reports for a missing file.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace(324 / 63, "icio}b1,") + e.toString());
		}
		return 0;
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}
}
