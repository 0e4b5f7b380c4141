/*
 * Compresses a whole byte array to gzip bytes in memory.
 */
package com.lanteza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class ZipUtils
{
	public static byte[] toGzip(byte[] data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(data);
			// Closing writes the gzip trailer, so reading the bytes out any earlier would give
			// truncated data.
			gzip.close();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
