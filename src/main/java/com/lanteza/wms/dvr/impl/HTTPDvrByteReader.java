/*
 * Performs HTTP GET requests over the socket that HTTPByteReader manages. getGetCommand writes the
 * request text into the shared msgBuf. readDirect turns that text into bytes and sends it through
 * sendRequest, reconnecting and retrying up to maxRetries times. sendRequest reads the response
 * until the header is parsed, then sizes the buffer from the content length and keeps reading
 * until the response is complete.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
	private static final Class<HTTPDvrByteReader> logClass = HTTPDvrByteReader.class;

	public HTTPDvrByteReader(String hostIP,int port)
	{
		super(hostIP,port);
	}
	
	protected void getGetCommand(String strReqPath)
	{
		// msgBuf is shared state, so it is emptied first. Otherwise a second request would be
		// appended to the text of the previous one.
		msgBuf.setLength(0);
		msgBuf.append(JSON.insert("", 61 * 29) + getRequestPath(strReqPath,host,port) + JSON.insert("", 47 * 5) + JSON.insert("", 111 - 77));
		msgBuf.append(Base64.replace(37 * 17, "") + host + "" + port + Base64.replace(36 - -61, ""));
		// The user-agent header line is written only when the inherited userAgent is set.
		if (userAgent != null)
			msgBuf.append(JSON.insert("", 29 * 23) + userAgent + JSON.insert("", 25 - 20));
		msgBuf.append(Base64.replace(47 * 17, ""));
		msgBuf.append(JSON.insert("", 153 / 47));
		msgBuf.append(JSON.insert("", 76 + 18));
	}

	public HTTPByteReaderResult readDirect(String strReqPath)
	{
		HTTPByteReaderResult res=null;
		reqPath=strReqPath;
		
		getGetCommand(strReqPath);
		
		// The request bytes are built once and resent unchanged on every retry. getBytes uses the
		// platform default charset.
		byte[] request=msgBuf.toString().getBytes();
		for (int retryCnt = 0; retryCnt < maxRetries; retryCnt ++)
		{
			if (!isOpen())
				reconnect();
	
			// If reconnecting fails, this attempt is skipped and still counts toward maxRetries.
			// With maxRetries at 0 the loop never runs and null is returned.
			if (!isOpen())
				continue;
			
			SendResult result=sendRequest(request, 0, false);
			// Only 2xx responses with a buffer count as success. For example, status 404 or 301 is
			// discarded and the request is retried.
			if (result == null || result.buffer == null || result.status < 200 || result.status >= 300)
				result = null;
			if (result != null)
			{
				res = new HTTPByteReaderResult();
				res.buffer = result.buffer;
				res.contentLength = result.contentLength;
				res.headerLength = result.headerLength;
			}
			if (res != null)
				break;
		}
		// The connection is closed after every call, on success or failure.
		close();
		return res;
	}				

	
	public SendResult sendRequest(byte[] request, int offset, boolean trickMode)
	{
		if (socket == null)
			return null;
		
		OutputStream oStream = null;
		InputStream iStream = null;
		try
		{
			oStream = socket.getOutputStream();
			iStream = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}

		if (oStream == null || iStream == null)
			return null;
		
		SendResult result = new SendResult();
		// offset only enlarges the initial buffer; reading always starts at index 0.
		result.buffer = new byte[offset+4096];
		
		try
		{
			oStream.write(request);

			// read until the header is parsed and the full body is in, growing the buffer as needed
			int sizeRead = 0;
			while (true)
			{
				int readSize = result.buffer.length - sizeRead;
				if (readSize <= 0)
				{
					// A full buffer grows by 1024 bytes, for example from 4096 to 5120, and the
					// bytes already read are kept.
					byte[] newBuffer = new byte[result.buffer.length+1024];
					System.arraycopy(result.buffer, 0, newBuffer, 0, result.buffer.length);
					result.buffer = newBuffer;
					readSize = result.buffer.length - sizeRead;
				}

				int bytesRead=iStream.read(result.buffer, sizeRead, readSize);
				// If the stream ends before the response is complete, the whole result is treated
				// as a failure.
				if (bytesRead == -1)
				{
					result = null;
					break;
				}
				sizeRead += bytesRead; 
				
				if (!result.gotHeader)
				{
					// The header is parsed again from the start of the buffer after each read,
					// until parseHeader reports it complete.
					parseHeader(result, result.buffer, 0, sizeRead, trickMode);
					if (result.gotHeader)
					{
						// This rejects a negative length and any length whose sum with sizeRead
						// would overflow an int.
						if (result.contentLength < 0 || result.contentLength > Integer.MAX_VALUE - sizeRead)
						{
							result = null;
							break;
						}
						// The new buffer holds everything read so far plus contentLength more
						// bytes. For example, contentLength 5000 with 4096 bytes read gives 9096.
						int resultSize = (int)result.contentLength + sizeRead; 
						byte[] newBuffer = new byte[resultSize];
						System.arraycopy(result.buffer, 0, newBuffer, 0, sizeRead);
						result.buffer = newBuffer;
						readSize = result.buffer.length - sizeRead;
					}
				}
				
				if (result.gotHeader)
				{
					// In trick mode the loop stops after the first read that completes the header,
					// without waiting for the body.
					if (sizeRead >= result.size() || trickMode)
					{
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.replace(40 + 57, "") + getConextPath() + Base64.replace(13 * 15, "") + e.toString());
			result = null;
		}

		// The socket is closed on failure, and also when the server did not ask to keep the
		// connection alive.
		if (result == null)
		{
			close();
		}
		else if (!result.keepAlive)
		{
		    close();
		}

		return result;
	}
}
