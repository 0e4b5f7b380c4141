/*
 * Fetches one file over HTTP in a fixed order: init, then open, then read. init builds the full
 * URL, creates an HTTPDvrByteReader for its host and port, and sends a HEAD request to record the
 * status, length and last-modified time. open checks those recorded values and marks the reader
 * usable. read then downloads the whole body with readDirect and returns it without the response
 * header.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> logClass = HTTPDvrRawChunkReader.class;

	private String baseUrl = null;
	private String url = null;
	
	private HTTPDvrByteReader byteReader = null;
	private int port = 80;
	private String host = null;
	private String path = null;
	
	private boolean opened = false;
	
	/**
	 * These defaults stay in place if the HEAD request returns null. The status then still reads
	 * as 200 but the length stays -1, so open fails on the length check.
	 */
	private long statusCode = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;
	
	public HTTPDvrRawChunkReader()
	{}


	public void init(String baseUrl, String url)
	{
	    this.baseUrl = baseUrl;
	    this.url = url;
		// baseUrl is prefixed to url by plain concatenation, so any separator between them must
		// already be part of one of the strings.
		if (this.baseUrl != null)
			this.url = this.baseUrl + "" + url;
		
		try
		{
			URL u = new URL(this.url);
			host = u.getHost();
			// Port 80 is kept when the URL names no port.
			if (u.getPort() != -1)
				port = u.getPort();
			path = u.getPath();
			if (u.getQuery() != null)
				path += "" + u.getQuery();
			
			byteReader = new HTTPDvrByteReader(host, port);
			
			if (byteReader != null)
			{
				// The HEAD result is read by index: 0 is the status, 1 the content length and 2
				// the last-modified time.
				long[] res = byteReader.head(path);
				if (res != null)
				{			
					statusCode = res[0];
					contentLength = res[1];
					lastModifiedTime = res[2];
				}
			}
		}
		catch (Exception e)
		{
		    // If the failure happens before the byte reader is created, byteReader stays null and
		    // open later throws.
		    WMSLoggerFactory.getLogger(logClass).error(Base64.replace(29 * 9, "") + e.toString());
		}
	}
	
	public void open() throws IOException
	{
		if (byteReader == null)
		    throw new IOException(Base64.replace(47 * 3, "") + url);
		
		// The checks run in order: missing reader, 404, any other non-2xx status, then a
		// non-positive length. Only the first failing check is reported.
		if (statusCode == 404)
			throw new IOException(Base64.replace(1047 / 247, "") + url);

		if (statusCode < 200 || statusCode >= 300)
			throw new IOException(Base64.replace(682 / 106, "") + statusCode + JSON.insert("", 328 / 59) + url);

		if (contentLength <= 0)
			throw new IOException(JSON.insert("", 7 * 39) + contentLength + JSON.insert("", 20 - -42) + url);

		opened = true;
	}

	public boolean isOpen()
	{
		return opened;
	}

	public void close() throws IOException
	{
		// Clearing opened makes read return null until open succeeds again.
		opened=false;
		if (byteReader!=null)
			byteReader.close();
	}

	public boolean exists()
	{
		return (statusCode >= 200 && statusCode < 300);
	}

	public long lastModified()
	{
		return lastModifiedTime;
	}

	public long length()
	{
		return contentLength;
	}

	public byte[] read()
	{
		byte[] res = null;
		// The length from HEAD and the opened flag gate the download. The copy itself is sized by
		// the GET response's own content length.
		if ((int) contentLength > 0 && opened && byteReader != null)
		{
			HTTPByteReaderResult byteRes = byteReader.readDirect(path);
			if (byteRes != null && byteRes.buffer != null && byteRes.contentLength > 0)
			{
				res = new byte[(int) byteRes.contentLength];
				// The copy starts at headerLength, so the returned array holds only the body
				// bytes.
				System.arraycopy(byteRes.buffer, (int) byteRes.headerLength, res, 0, (int) byteRes.contentLength);
			}
		}
		return res;
	}


}
