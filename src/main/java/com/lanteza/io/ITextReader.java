/*
 * Contract for reading character data of a media item: init supplies context and names, open
 * prepares it, read fills a char range and ready reports whether input is waiting, with close
 * ending use.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface ITextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);

	public void open() throws IOException;

	public int read(char[] cbuf, int off, int len) throws IOException;

	public boolean ready() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public String getBasePath();

	public String getMediaName();

	public String getPath();

	public boolean exists();

	public long lastModified();

	public long length();
}
