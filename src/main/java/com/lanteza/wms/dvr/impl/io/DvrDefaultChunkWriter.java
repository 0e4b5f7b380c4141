/*
 * Writes a chunk file as raw bytes at the path the file system resolves for the media name; open
 * creates or truncates the file, and write needs open first.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DvrDefaultChunkWriter implements IDvrChunkWriter
{
	protected IDvrFileSystem fileSystem;
	protected String mediaName;
	protected OutputStream output;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName)
	{
		this.fileSystem = fileSystem;
		this.mediaName = mediaName;
	}

	public void open() throws IOException
	{
		output = new FileOutputStream(fileSystem.getAbsolutePath(mediaName));
	}

	public void write(byte[] buffer, int offset, int length) throws IOException
	{
		output.write(buffer, offset, length);
	}

	public void close() throws IOException
	{
		// The null check and reset let close run twice, or before open, without error.
		if (output != null)
		{
			output.close();
			output = null;
		}
	}
}
