/*
 * Shared state for positioned readers: init stores the context and name parts, and the file
 * pointer and direction are plain fields. Subclasses supply open, close, read and the file
 * queries, which stay abstract here.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected long pos = 0;
	/**
	 * Starts at 1 until setDirecton changes it.
	 */
	protected int direction = 1;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		// Only records the position; no I/O happens here and no range check is made.
		this.pos = pos;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public String getPath()
	{
		// Returns the media name alone as the path.
		return mediaName;
	}
}
