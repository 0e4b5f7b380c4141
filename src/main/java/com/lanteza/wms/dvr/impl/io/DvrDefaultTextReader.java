/*
 * Reads a DVR text artifact as characters through a file-system path. exists asks the file system,
 * length takes the file's size in bytes from the File without needing open, and read needs open
 * first.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class DvrDefaultTextReader implements IDvrTextReader
{
	protected IDvrFileSystem fileSystem;
	protected String mediaName;
	protected Reader reader;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName)
	{
		this.fileSystem = fileSystem;
		this.mediaName = mediaName;
	}

	public boolean exists()
	{
		return fileSystem.exists(mediaName);
	}

	public void open() throws IOException
	{
		// ISO-8859-1 maps each byte to exactly one char, so the number of chars read matches
		// length in bytes.
		reader = new InputStreamReader(new FileInputStream(getFile()), StandardCharsets.ISO_8859_1);
	}

	private final File getFile()
	{
		return new File(fileSystem.getAbsolutePath(mediaName));
	}

	public long length() throws IOException
	{
		return getFile().length();
	}

	/**
	 * Repeats reads until length chars arrive or the stream ends, so a short result means end of
	 * file.
	 */
	public int read(char[] buffer, int offset, int length) throws IOException
	{
		int total = 0;
		while (total < length)
		{
			int count = reader.read(buffer, offset + total, length - total);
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
		if (reader != null)
		{
			reader.close();
			reader = null;
		}
	}
}
