/*
 * Contract for writing text output for a media item: init supplies context and names, open and
 * close bracket the writes, and the append flag is read and set separately. Writes accept raw
 * bytes, char arrays, strings and their sub-ranges; only the char and string forms declare
 * IOException.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface ITextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public String getBasePath();

	public String getMediaName();

	public String getPath();

	public boolean exists();

	public long lastModified();

	public long length();

	public void write(byte[] buffer, int offset, int length);

	public void write(char[] cbuf) throws IOException;

	public void write(char[] cbuf, int off, int len) throws IOException;

	public void write(String str) throws IOException;

	public void write(String str, int off, int len) throws IOException;

	public boolean isAppend();

	public void setAppend(boolean append);
}
