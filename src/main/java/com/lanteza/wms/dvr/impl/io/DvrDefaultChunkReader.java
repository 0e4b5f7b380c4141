/*
 * Reads a chunk file from the DVR file system as raw bytes: init records the name, open resolves
 * the absolute path and opens it read-only, and length and read need open to have run first.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DvrDefaultChunkReader implements IDvrChunkReader
{
	protected IDvrFileSystem fileSystem;
	protected String mediaName;
	protected RandomAccessFile file;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName)
	{
		this.fileSystem = fileSystem;
		this.mediaName = mediaName;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public void open() throws IOException
	{
		file = new RandomAccessFile(new File(fileSystem.getAbsolutePath(mediaName)), "r");
	}

	public long length() throws IOException
	{
		return file.length();
	}

	/**
	 * Loops because one RandomAccessFile read may return fewer bytes than asked; the result falls
	 * short only at end of file, so with 10 bytes left and 16 requested it returns 10.
	 */
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		int total = 0;
		while (total < length)
		{
			int count = file.read(buffer, offset + total, length - total);
			if (count < 0)
			{
				break;
			}
			total += count;
		}
		return total;
	}

	public void close() throws IOException
	{
		// Clearing the field makes a second close do nothing.
		if (file != null)
		{
			file.close();
			file = null;
		}
	}
}
