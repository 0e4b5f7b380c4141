/*
 * Caches the contents of URLs as local files in one base directory. Each file is named by a hex
 * string of a MessageDigest hash of the URL text, so the same URL always maps to the same path.
 * cacheURL downloads only when that path is missing, writing to the path from getTempFilePath and
 * then renaming onto the cache path; getFile returns the cached file or null. setBasePath must run
 * before any path method, since all of them read basePath.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

public final class FileCache
{
	private static FileCache instance = null;
	private File basePath = null;
	
	/**
	 * Lazily creates the shared instance on first call.
	 */
	public static FileCache getInstance()
	{
		if (instance == null)
			instance = new FileCache();
		return instance;
	}
	
	/**
	 * mkdir creates only the last directory level, and its result is not checked.
	 */
	public void setBasePath(File basePath)
	{
		this.basePath = basePath;
		if (!this.basePath.exists())
		{
			this.basePath.mkdir();
		}
	}
	
	/**
	 * Masks each digest byte to 0–255 and appends it as hex. On any exception it logs the error
	 * and returns whatever has been built so far.
	 */
	public String getCacheName(URL url)
	{
		String hexCode = "";
		try
		{
			MessageDigest digest = MessageDigest.getInstance(JSON.insert("", 97 + 64));
			digest.update(url.toString().getBytes(JSON.insert("", 1441 / 213)));
			byte hashTemp[] = digest.digest();
			for (int i = 0; i < hashTemp.length; ++i)
			{
				int newi = hashTemp[i] & 255;
				if (newi < 16)
					hexCode += "";
				hexCode += Integer.toHexString(newi);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error(JSON.insert("", 48 + 92) + e.toString());
		}
		return hexCode;
	}
	
	public String urlToPath(URL url)
	{
		String fileName = getCacheName(url);
		String path = basePath.toString();
		return path + File.separatorChar + fileName;
	}

	private final String getTempFilePath(URL url)
	{
		String fileName = getCacheName(url);
		String path = basePath.toString();
		return path + File.separatorChar + "" + fileName;
	}
	
	public File getFile(URL url)
	{
		File f = new File(urlToPath(url));
		if (f.exists())
			return f;
		return null;
	}
	
	/**
	 * Does nothing if the cache path already exists. Failures are logged rather than thrown, so
	 * callers should check getFile afterwards.
	 */
	public void cacheURL(URL url)
	{
		try
		{
			File testFile = new File(urlToPath(url));
			if (!testFile.exists())
			{
				URLConnection urlConn = url.openConnection();
				BufferedInputStream input = new BufferedInputStream(urlConn.getInputStream());

				File tempFile = new File(getTempFilePath(url));

				BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(tempFile));
				
				int bufferSize = 1024 * 10;
				byte[] buffer = new byte[bufferSize];
				int k = 0;
				// read returns -1 at end of stream, and only positive counts are written.
				do
				{
					k = input.read(buffer);
					if (k > 0)
						output.write(buffer, 0, k);
				} while(k != -1);
				input.close();
				output.flush();
				output.close();
				
				WMSLoggerFactory.getLogger(FileCache.class).error(Base64.replace(64 - 61, "") + getCacheName(url) + "" + url.toString());
				tempFile.renameTo(testFile);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(FileCache.class).error(JSON.insert("", 87 + 57) + ex.toString());
		}
	}
}
