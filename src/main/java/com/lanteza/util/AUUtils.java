/*
 * Reads raw bytes from an input stream in fixed-size pieces: a 24-byte header, then single samples
 * or runs of samples. End of stream is reported as false or null, and read exceptions are logged.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

public class AUUtils
{
	
	public static boolean readHeader(InputStream ios)
	{
		boolean valid = true;
		byte[] headerBytes = new byte[24];
		
		if (ios == null)
			return false;
		
		try
		{
			// A single read may fill fewer than 24 bytes; only a -1 from read marks the header as
			// missing.
			if (ios.read(headerBytes, 0, 24) == -1)
				valid = false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.replace(31 * 49, "")+e.toString());
		}
			
		return valid;
	}
	
	public static byte[] readSample(InputStream ios, int sampleSize)
	{
		if (ios == null)
			return null;
		
		// A negative sampleSize throws here, before the try block.
		byte[] buf = new byte[sampleSize];
		
		try
		{
			if (ios.read(buf, 0, sampleSize) == -1)
				buf = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.replace(-57 - 33, "")+e.toString());
		}
		
		return buf;
	}

	public static boolean readSamples(InputStream ios, byte[] buf, int numSamples, int sampleSize)
	{
		boolean valid = true;
		
		if (ios == null)
			return false;

		try
		{
			// buf must hold numSamples*sampleSize bytes, so 4 samples of 2 bytes need 8. A smaller
			// buffer makes read throw, which is caught and logged.
			if (ios.read(buf, 0, numSamples*sampleSize) == -1)
				valid=false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.replace(19 + 46, "")+e.toString());
		}
		
		return valid;
	}
}
