/*
 * Writes text to a file through a FileWriter guarded by one lock. init fixes the path from
 * basePath and mediaName. setAppend decides whether the next open keeps existing content or
 * truncates it, so it must be called before open. The char and String write overloads funnel into
 * two methods that write only while a writer is open and log failures instead of throwing. The
 * byte-array write does nothing.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
    private static final Class<DirectTextFileWriter> loggerClass = DirectTextFileWriter.class;
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	/**
	 * Read only by open: false truncates the file, true keeps existing content and writes at its
	 * end.
	 */
	protected boolean append = false;
	
	public DirectTextFileWriter()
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
			// Reopening closes the current writer first, which flushes its pending characters.
			if(fileWriter != null)
				close();
	
			// FileWriter creates the file if it does not exist.
			fileWriter = new FileWriter(file.getAbsolutePath(), append);
		}
	}
	
	@Override
	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if(fileWriter != null)
				fileWriter.close();
			
			// Reached only if the close above did not throw.
			fileWriter = null;
		}
	}

	@Override
	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return fileWriter != null;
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace(867 / 224, "") + e.toString());
		}
		return 0;
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}


	@Override
	public void write(byte[] buffer, int offset, int length)
	{
		// Byte output is ignored by this text writer.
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace(73 + 122, "") + e.toString());
		}
		return 0;
	}


	@Override
	public void write(char[] cbuf) throws IOException
	{
		// A null array throws NullPointerException here, outside the logging catch.
		write(cbuf, 0, cbuf.length);
	}


	@Override
	public void write(char[] cbuf, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				// FileWriter can keep characters buffered until close, so exists and length may
				// not reflect them yet.
				if(fileWriter != null)
					fileWriter.write(cbuf, off, len);
			}
		}
		catch (Exception e)
		{
			// The error is logged and printed but not rethrown, even though the method declares
			// IOException.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 5 * 57) + e.toString());
			e.printStackTrace();
		}
	}

	
	@Override
	public void write(String str) throws IOException
	{
		// A null string throws NullPointerException here, before the lock is taken.
		write(str, 0, str.length());		
	}


	@Override
	public void write(String str, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				if(fileWriter != null)
					fileWriter.write(str, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace(39 - -34, "") + e.toString());
			e.printStackTrace();
		}
	}


	@Override
	public boolean isAppend()
	{
		return append;
	}


	@Override
	public void setAppend(boolean append)
	{
		// Takes effect at the next open; a writer that is already open keeps its mode.
		this.append = append;
	}
}
