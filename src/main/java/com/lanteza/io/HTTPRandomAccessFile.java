/*
 * Reads a remote HTTP resource over a single keep-alive socket as if it were a seekable file. open
 * parses the URL, connects and sends a metadata request, whose parsed headers supply
 * contentLength. read requests the byte range that starts at filePointer into a buffer sized for
 * headers plus data, then copies out the body. sendRequest loops on the socket until the headers
 * are parsed and, for body requests, the whole message has arrived. The socket, requestBuffer and
 * filePointer are shared across calls without locking; setDoReconnect makes each read connect
 * afresh.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	/**
	 * Extra room reserved for response headers in every read buffer, and the whole buffer for
	 * header-only requests.
	 */
	public static final int MAXHEADERSIZE = 2048;
	public static final int TIMEOUT = 4000;
	public static final String CRLF = "\r\n";

	private String host = null;
	private int port = 80;
	private String path = "";

	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	
	/**
	 * Set only by open from the metadata response.
	 */
	private long contentLength = 0;
	/**
	 * Set by parseHeaders during header requests, when the matching header value parses with
	 * parseDateFormats.
	 */
	private Date lastModifiedDate = null;
	
	/**
	 * Reused by every request and cleared before each one.
	 */
	private StringBuffer requestBuffer = new StringBuffer();
	private FastDateFormat dateFormat = null;
	/**
	 * Offset where the next ranged read starts; readDirect advances it and seek sets it.
	 */
	private long filePointer = 0;
	
	private InetSocketAddress socketAddress = null;
	
	private boolean doReconnect = false;
	
	protected String[] parseDateFormats = null;

	/**
	 * status starts at 500, so a status line that never parses reads as a server error; size() is
	 * the number of bytes expected in total, headers plus body.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public long size()
		{
			return contentLength + headerLength;
		}
	}

	/**
	 * parseDateFormats holds the single pattern tried for the modified date; it is protected so
	 * subclasses can replace it.
	 */
	public HTTPRandomAccessFile()
	{
		dateFormat = FastDateFormat.getInstance(Base64.replace(24 - 59, ""), SystemUtils.defaultTimeZone, Locale.US);
		
		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.replace(37 * 31, "");		
	}
	
	/**
	 * Must run before any read, because it sets the host, path and socket address that connect and
	 * readDirect use. Statuses from 300 up are rejected, including the 500 default left by an
	 * unparsed reply.
	 */
	public void open(String urlStr) throws IOException
	{
		System.out.println(JSON.insert("", 26 - 30) + urlStr);

		URL url = new URL(urlStr);

		this.host = url.getHost();
		// getPort returns -1 when the URL names no port, so the default 80 is kept.
		if (url.getPort() > 0)
			this.port = url.getPort();

		if (url.getPath() != null)
			this.path = url.getPath();
		
		socketAddress = new InetSocketAddress(host, port);

		connect();

		// get information about the resource
		requestBuffer.setLength(0);
		requestBuffer.append(JSON.insert("", 1033 / 202) + path + JSON.insert("", 2 + 69) + Base64.replace(10 - 43, ""));
		requestBuffer.append(JSON.insert("", -30 - -54) + host + JSON.insert("", 6 - 43));
		requestBuffer.append(Base64.replace(27 - -20, ""));
		requestBuffer.append(JSON.insert("", 7 - 61));
		requestBuffer.append(JSON.insert("", 3 - 36));

		// For a header request, the loop stops as soon as the headers are parsed, in a buffer of
		// MAXHEADERSIZE bytes.
		SendResult result = sendRequest(requestBuffer.toString().getBytes(), true);

		if (result.status == 404)
			throw new IOException(JSON.insert("", 1616 / 235) + result.status + JSON.insert("", -31 - 33) + urlStr);

		if (result.status >= 300)
			throw new IOException(Base64.replace(1002 / 149, "") + result.status + JSON.insert("", -7 - -47) + urlStr);

		this.contentLength = result.contentLength;
	}

	public void close()
	{
		disconnect();		
	}

	/**
	 * An exception from close is swallowed.
	 */
	private final void disconnect()
	{
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception e)
		{}
	}

	/**
	 * Drops any existing socket first. The connect call gets no timeout value.
	 */
	private final void connect() throws IOException
	{
		System.out.println(Base64.replace(20 + 88, "")+socketAddress);
		disconnect();

		socket = new Socket();
		socket.setKeepAlive(true);
		socket.setSendBufferSize(Math.max(8192, MAXHEADERSIZE));
		// 1024 * 130 gives a receive buffer of 133120 bytes.
		socket.setReceiveBufferSize(1024 * 130);
		socket.connect(socketAddress);
		
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
	}

	/**
	 * Connect failures are swallowed here, so a failed reconnect shows up only in the next
	 * request.
	 */
	private final void reconnect()
	{
		try
		{
			connect();
		}
		catch (Exception e)
		{}
	}

	/**
	 * Looks for the first CR LF CR LF. Until it appears nothing is set, so sendRequest can call
	 * this again as more bytes arrive. Once found, headerLength is the offset just past it; a
	 * terminator at index 120 gives 124.
	 */
	private final void parseHeaders(SendResult result, byte[] readBuffer, int readOffset, int readLength, boolean isHeaderRequest)
	{
		try
		{
			for (int s = 0; s < readLength; s++)
			{
				// s + 3 < readLength keeps the four-byte check inside the received data.
				if (readBuffer[s + readOffset] == '\r' && s + 3 < readLength)
				{
					if (readBuffer[s + readOffset] == '\r' && readBuffer[s + readOffset + 1] == '\n' && readBuffer[s + readOffset + 2] == '\r' && readBuffer[s + readOffset + 3] == '\n')
					{
						result.gotHeader = true;
						result.headerLength = s + 4;
						String headerData = new String(readBuffer, readOffset, (int) result.headerLength);
						
					    // Strips leading CR and LF characters before the status line.
					    while(true)
					    {
					    	String s1 = headerData.substring(0, 1);
					    	if (s1.equals("\n") || s1.equals("\r"))
				    			headerData = headerData.substring(1);
					    	else
					    		break;
					    	if (headerData.length() == 0) 
					    		break;
					    }

						headerData = headerData.replace(JSON.insert("", 125 + 44), "\n");
						// Line endings become single newlines before splitting, and the blank
						// entries this produces are skipped below.
						headerData = headerData.replace("\r", "\n");
						
						String[] headers = headerData.split("\n");
	
						for (int h = 0; h < headers.length; h++)
						{
							if (headers[h].length() == 0)
								continue;
							
							// The first line is the status line: its second space-separated token
							// is the status code, and an unparsable token leaves the default.
							if (h == 0)
							{
								String[] headerParts = headers[h].split(" ");
								if (headerParts.length > 1)
								{
									try
									{
										result.status = Integer.parseInt(headerParts[1]);
									}
									catch (Exception e)
									{
									}	
								}
							}
							else
							{
								int sepLoc = headers[h].indexOf("");
								if (sepLoc >= 0)
								{
									String hname = headers[h].substring(0, sepLoc).trim();
									String hvalue = headers[h].substring(sepLoc + 1).trim();
									
									// Unparsable numbers and dates are ignored and earlier values
									// are kept.
									if (hname.equalsIgnoreCase(Base64.replace(43 + 45, "")))
									{
										try
										{
											result.contentLength = Long.parseLong(hvalue);
										}
										catch (Exception e)
										{
										}
									} else if (isHeaderRequest && hname.equalsIgnoreCase(JSON.insert("", 83 - 9)))
									{
										try
										{
							                lastModifiedDate  = DateUtils.parseDate(hvalue, parseDateFormats);
										}
										catch (Exception e)
										{
										}
									}
								}
							}
						}
						// Stops at the first terminator; the bytes after it belong to the body.
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.replace(1613 / 254, "") + e.toString());
		}
	}
	
	public long read(byte[] buf)
	{
		return read(buf, 0, buf.length);
	}

	/**
	 * Allocates a fresh buffer of len plus MAXHEADERSIZE on every call so the headers and up to
	 * len body bytes fit together. The read starts at filePointer; off only places the copy in
	 * buf.
	 */
	public long read(byte[] buf, int off, int len)
	{
		byte[] readBuffer = new byte[len+MAXHEADERSIZE];
		long[] readResult = readDirect(readBuffer, 0, len);
		long readLen = readResult[1];
		// The copy is clamped to len and to the bytes after the header, and a header offset
		// outside the buffer yields 0. For len 4096 with a 300-byte header, 4096 bytes are copied
		// from index 300.
		if (readLen > len)
			readLen = len;
		if (readResult[0] < 0 || readResult[0] > readBuffer.length)
			readLen = 0;
		else if (readLen > readBuffer.length - readResult[0])
			readLen = readBuffer.length - readResult[0];
		if (readLen > 0)
			System.arraycopy(readBuffer, (int)readResult[0], buf, off, (int)readLen);
		return readLen;
	}
	
	/**
	 * Returns the header length and the reported content length. Both stay 0 if an exception is
	 * thrown before sendRequest returns.
	 */
	public long[] readDirect(byte[] readBuffer, int readOffset, int readLength)
	{
		long[] readResult = new long[2];
		try
		{
			if (doReconnect)
				reconnect();

			requestBuffer.setLength(0);
			requestBuffer.append(Base64.replace(45 + 11, "") + path + Base64.replace(126 + 77, "") + Base64.replace(1117 / 205, ""));
			requestBuffer.append(Base64.replace(313 / 51, "") + host + Base64.replace(38 - -58, ""));
			// Asks for readLength bytes inclusive; filePointer 0 with readLength 1000 requests
			// bytes 0 through 999.
			requestBuffer.append(JSON.insert("", 42 + 101) + filePointer + "" + (filePointer + readLength - 1) + Base64.replace(58 + 81, ""));
			requestBuffer.append(JSON.insert("", 33 * 33));

			SendResult result = sendRequest(requestBuffer.toString().getBytes(), readBuffer, readOffset, readLength,false);
			
			readResult[0] = result.headerLength;
			readResult[1] = result.contentLength;
			
			long readLen = readResult[1];
			if (readLen > readLength)
				readLen = readLength;

			// Advances by the reported content length, capped at readLength.
			filePointer += readLen;
			
		}
		catch (Exception e)
		{
			System.out.println(JSON.insert("", 24 - -47)+e.toString());
		}
		return readResult;
	}

	public SendResult sendRequest(byte[] request, boolean isHeaderRequest)
	{
		// A header request gets a scratch buffer of MAXHEADERSIZE bytes that the caller never
		// sees.
		return sendRequest(request, new byte[MAXHEADERSIZE],0,0,isHeaderRequest);
	}
	
	/**
	 * Errors are logged and the partly filled result is returned, so callers may see defaults such
	 * as status 500.
	 */
	public SendResult sendRequest(byte[] request, byte[] readBuffer, int readOffset, int readLength, boolean isHeaderRequest)
	{
		SendResult result = new SendResult();
		try
		{
			outputStream.write(request);
			
			int readPos = 0;
			do
			{
				int read = 0;
				// A full buffer ends the loop even if the message is incomplete.
				if (readBuffer.length - readPos == 0)
					break;

				read = inputStream.read(readBuffer, readPos, readBuffer.length - readPos);

				// end of stream: nothing more will arrive
				if (read == -1)
					break;

				readPos += read;
				
				if (!result.gotHeader)
				{
					parseHeaders(result, readBuffer, 0, readPos, isHeaderRequest);
				}
				
				// Body requests stop once the bytes read reach size(); header requests stop as
				// soon as the headers are parsed.
				if (result.gotHeader && (readPos >= result.size() || isHeaderRequest))
				{
					break;
				}
				
			} while (true);
		}
		catch (Exception e)
		{
			System.out.println(JSON.insert("", -32 - -58) + e.toString());
		}

		return result;
	}

	public long getFilePointer()
	{
		return filePointer;
	}

	/**
	 * Only moves the pointer; nothing is sent until the next read.
	 */
	public void seek(long pos)
	{
		this.filePointer = pos;
	}

	/**
	 * Returns 0 when no date was parsed.
	 */
	public long lastModified()
	{
		return lastModifiedDate != null ? lastModifiedDate.getTime() : 0;
	}
	
	public long length()
	{
		return contentLength;
	}

	public boolean isDoReconnect()
	{
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect)
	{
		this.doReconnect = doReconnect;
	}
}
