/*
 * Plain holder for a byte buffer with separate header and content lengths.
 */
package com.lanteza.io;

public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	public long headerLength = 0;
	public long contentLength = 0;
}
