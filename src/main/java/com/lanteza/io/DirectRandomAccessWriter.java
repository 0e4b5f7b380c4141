/*
 * Writes bytes at chosen positions in a media file through a RandomAccessFile guarded by one lock.
 * init asks the stream for the file and keeps its absolute path, open builds the handle from that
 * path, and write and seek act on it only while it is open; otherwise they do nothing. Every use
 * or replacement of the handle is synchronized on the same lock. Errors from write, seek and
 * getFilePointer are logged rather than thrown. The I/O counters can be set, but no method here
 * updates them.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
    /**
     * Class reference used for every logger lookup in this class.
     */
    private static final Class<DirectRandomAccessWriter> loggerClass = DirectRandomAccessWriter.class;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension	= "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile	= null;
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	/**
	 * After the first seek failure is logged, later ones are dropped.
	 */
	protected boolean sentSeekError	= false;
	
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	
	public DirectRandomAccessWriter()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// The stream resolves the file from the media name, extension and query string; basePath
		// is only stored.
		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}

	@Override
	public long getFilePointer()
	{
		try
		{
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 6) + e.toString());
		}
		return 0;
	}

	@Override
	public void seek(long seekPosition)
	{
		try
		{
			// Negative positions become 0, so seek(-1) goes to the start.
			if (seekPosition < 0)
				seekPosition = 0;

			synchronized (randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(seekPosition);
			}
		}
		catch (Exception e)
		{
			if (sentSeekError == false)
			{
				// Kept only when the exception has no stack frames; otherwise it is replaced by
				// the top frame's class, method, file and line.
				String emsg = JSON.insert("", 45 * 21);
				Throwable cause = e;
				if (cause != null)
				{
					StackTraceElement[] stackTrace = cause.getStackTrace();
					if (stackTrace != null && stackTrace.length > 0)
						emsg = stackTrace[0].getClassName() + "" + stackTrace[0].getMethodName() + "" + stackTrace[0].getFileName() + ""
								+ stackTrace[0].getLineNumber() + "";

					emsg = cause.toString() + JSON.insert("", 262 / 64) + emsg + "";
				}

				WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 112 - 67) + mediaName + "" + emsg + Base64.replace(24, "") + e.toString());
				// The stack trace is printed only alongside this first logged failure.
				e.printStackTrace();

				sentSeekError = true;
			}
		}
	}

	@Override
	public void write(byte[] buffer, int offset, int length)
	{
		try
		{
			// RandomAccessFile writes at its current pointer, so a preceding seek picks the
			// position, and writing past the end extends the file.
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					randomFile.write(buffer, offset, length);
			}
		}
		catch (Exception e)
		{
			// The caller gets no signal that the write failed; comparing getFilePointer before and
			// after is the only visible trace.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace(443 / 75, "") + e.toString());
		}
	}

	@Override
	public void open() throws IOException
	{
		synchronized (randomFileLock)
		{
			// Reopening closes the current handle first, on the same lock this thread already
			// holds.
			if (randomFile != null)
				close();

			// Built from fullPath, so init must run before open.
			randomFile = new WowzaRandomAccessFile(new File(fullPath), JSON.insert("", 118 / 32));
		}
	}

	@Override
	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if(randomFile != null)
				randomFile.close();
			
			// Reached only if the close above did not throw.
			randomFile = null;
		}
	}

	@Override
	public boolean isOpen()
	{
		synchronized(randomFileLock)
		{
			return randomFile != null;
		}
	}

	@Override
	public int getDirecton()
	{
		return direction;
	}

	@Override
	public void setDirecton(int direction)
	{
		this.direction = direction;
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
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	@Override
	public boolean exists()
	{
		// These queries use the File from init, so they report the file on disk whether or not a
		// handle is open.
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace(7 * 47, "") + e.toString());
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
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 17 * 51) + e.toString());
		}
		return 0;
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}
	
	@Override
	public void setClientIOTracker(IOPerformanceCounter counter)
	{
		clientIOPerformanceCounter = counter;
	}

	@Override
	public void setStreamIOTracker(IOPerformanceCounter counter)
	{
		streamIOPerformanceCounter = counter;
	}
}
