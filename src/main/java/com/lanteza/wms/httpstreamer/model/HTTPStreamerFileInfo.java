/*
 * Read-only description of a file: its name, size, length and an extension derived from the name.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private String fileExt = null;
	private long fileSize = 0;
	private double fileLength = 0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
		// The extension is the text after the last dot. For example, "clip.mp4" gives "mp4" and
		// "a.b.ts" gives "ts". A null name or a name with no dot leaves the extension null, and a
		// trailing dot gives an empty string.
		int idx = fileName == null ? -1 : fileName.lastIndexOf('.');
		if (idx >= 0)
			this.fileExt = fileName.substring(idx + 1);
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		return fileExt;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
