/*
 * Writes text to a DVR artifact at the file-system path, overwriting by default or appending after
 * setAppend(true).
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class DvrDefaultTextWriter implements IDvrTextWriter
{
	protected IDvrFileSystem fileSystem;
	protected String mediaName;
	/**
	 * Read only by open, so setAppend must come before open to take effect.
	 */
	protected boolean append = false;
	protected Writer writer;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName)
	{
		this.fileSystem = fileSystem;
		this.mediaName = mediaName;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public void open() throws IOException
	{
		// ISO-8859-1 gives one byte per char, matching the reader; chars outside that set are
		// replaced when written.
		writer = new OutputStreamWriter(new FileOutputStream(fileSystem.getAbsolutePath(mediaName), append), StandardCharsets.ISO_8859_1);
	}

	public void write(String text) throws IOException
	{
		writer.write(text);
	}

	public void close() throws IOException
	{
		if (writer != null)
		{
			writer.close();
			writer = null;
		}
	}
}
