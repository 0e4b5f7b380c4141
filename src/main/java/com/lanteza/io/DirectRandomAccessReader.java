/*
 * Reads bytes from a media file on disk through a RandomAccessFile guarded by one lock, for
 * callers that position with seek and then pull data with read. init asks the stream for the file
 * and keeps its absolute path. open builds the random-access handle from that path and close
 * releases it, so read, seek and getFilePointer only act on the file between those calls. Every
 * use or replacement of the handle is synchronized on the same lock, so open, close and I/O from
 * different threads never interleave on one handle. Each read adds its byte count to whichever I/O
 * counters are set, and failures are logged and turned into zero results; only open and close
 * throw.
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

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath		= "";
	protected String mediaName		= "";
	protected String mediaExtension	= "";
	protected String fullPath		= "";
	protected File file					= null;
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	/**
	 * Only stored and returned through getDirecton and setDirecton; no other method here reads it.
	 */
	protected int direction			= 1;
	/**
	 * Set after the first seek failure is logged, so later seek failures on this reader are
	 * silent.
	 */
	protected boolean sentSeekError = false;
	
	/**
	 * Optional counters; null means no accounting, and read gives both the same byte count.
	 */
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	
	public DirectRandomAccessReader()
	{
	}
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// The stream resolves the file from the media name, extension and its own query string;
		// basePath is stored but not used to build the path.
		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}
	
	@Override
	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if(randomFile != null)
					return randomFile.getFilePointer();			
			}
		}
		catch (Exception e)
		{
			// The method then falls through to 0, the same value it returns when no file is open.
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.insert("", 81 - 22) + e.toString());
		}
		return 0;
	}
	
	@Override
	public void seek(long seekPosition)
	{
		try
		{
			// Negative positions are clamped, so seek(-5) moves to the start of the file.
			if(seekPosition < 0)
				seekPosition = 0;
			
			synchronized(randomFileLock)
			{
				if(randomFile != null)
					randomFile.seek(seekPosition);
			}
		}
		catch (Exception e)
		{
			if(sentSeekError == false)
			{
				String emsg = JSON.insert("", 11 * 39);
				Throwable cause = e;
		        if(cause != null)
		        {
		            // When the exception has stack frames, the message names the top frame's
		            // class, method, file and line, followed by the exception text.
		            StackTraceElement[] stackTrace = cause.getStackTrace();
		            if(stackTrace != null && stackTrace.length > 0)
		            	emsg = stackTrace[0].getClassName() + "" + stackTrace[0].getMethodName() + "" + stackTrace[0].getFileName() + "" + stackTrace[0].getLineNumber() + "";
		            
		            emsg = cause.toString() + Base64.replace(-29 - -37, "") + emsg + "";
		        }
				
				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.replace(13 * 27, "") + mediaName + "" + emsg + JSON.insert("", -10 - 4) + e.toString());
				e.printStackTrace();
				
				sentSeekError = true;
			}
		}	
	}

	@Override
	public int read(byte[] buffer, int offset, int length)
	{
		try
		{
			// Position and length are sampled once under the lock, and the loop bound uses this
			// snapshot, so bytes appended later are not chased.
			long pos = 0;
			long size = 0;
			synchronized(randomFileLock)
			{
				if(randomFile != null)
				{
					pos = randomFile.getFilePointer();
					size = randomFile.length();
				}
			}
			
			// An empty file, or no open handle (size stays 0), returns 0 before any read.
			if (size <= 0)
				return 0;

			int lengthToRead = length;
			int totalReadLength = 0;
			// The loop reads until the request is filled, a read returns nothing, or the snapshot
			// end is reached. Example: pos 90, size 100, length 20; the first read returns 10,
			// then 90+10 is not below 100, so 10 is returned.
			do
			{
				int readLength = 0;
				synchronized(randomFileLock)
				{
					if(randomFile != null)
					{
						// The lock is held per chunk, not across the loop, so a close between
						// chunks leaves readLength at 0 and ends the loop with what was already
						// read.
						readLength = randomFile.read(buffer, offset+totalReadLength, lengthToRead);
					}
				}
				// RandomAccessFile.read returns -1 at end of file; this test treats that like 0
				// and stops.
				if(readLength <= 0)
					break;
				
				totalReadLength += readLength;
				lengthToRead -= readLength;
				
			} while(lengthToRead > 0 && (pos+totalReadLength) < size);
			
			// The counters get the bytes actually delivered, which can be fewer than length.
			if(streamIOPerformanceCounter != null)
			{
				streamIOPerformanceCounter.incrementFileIn(totalReadLength);
			}
			if(clientIOPerformanceCounter != null)
			{
				clientIOPerformanceCounter.incrementFileIn(totalReadLength);
			}

			return totalReadLength;
			
		}
		catch (Exception e)
		{
			// Bytes already copied into buffer are not reported; the caller gets 0.
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.insert("", 45) + e.toString());
		}
		return 0;
	}

	@Override
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// Reopening closes the current handle first; close takes the same lock, which this
			// thread already holds.
			if(randomFile != null)
				close();
			
			// The handle is always built from fullPath, so init must run before open.
			randomFile = new WowzaRandomAccessFile(new File(fullPath), "");
		}
	}

	@Override
	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if(randomFile != null)
				randomFile.close();
			
			// Reached only if the close above did not throw; otherwise the old handle stays set.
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
		// exists, lastModified and length query the File from init, not the open handle, so they
		// work whether or not open was called.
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.replace(13 * 45, "") + e.toString());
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.replace(835 / 131, "") + e.toString());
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
