/*
 * Contract for positioned byte reading of a media item: init supplies the application instance,
 * stream and name parts, open and close manage the underlying handle, and seek with read move
 * through the data. Direction is a separately settable integer.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IRandomAccessReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public long getFilePointer();

	public void seek(long pos);

	public int read(byte[] buf, int off, int size);

	public int getDirecton();

	public void setDirecton(int direction);

	public String getBasePath();

	public String getMediaName();

	public String getMediaExtension();

	public String getPath();

	public boolean exists();

	public long lastModified();

	public long length();
}
