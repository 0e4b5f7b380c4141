/*
 * Maps a stream to the File to read or to write. The longer overloads also take an explicit stream
 * name, extension and query string.
 */
package com.lanteza.wms.stream;

import java.io.File;

public interface IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream);
	public File streamToFileForRead(IMediaStream stream, String streamName, String ext, String queryStr);
	public File streamToFileForWrite(IMediaStream stream);
	public File streamToFileForWrite(IMediaStream stream, String streamName, String ext, String queryStr);
}
