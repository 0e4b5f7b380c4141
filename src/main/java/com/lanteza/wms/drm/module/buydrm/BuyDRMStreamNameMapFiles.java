/*
 * Singleton registry of BuyDRMStreamNameMapFile objects, created eagerly, plus a static name
 * delimiter that defaults to a slash.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/*
 * the stream name map files shared by all applications, one per path (each loads itself again when its file changes)
 */
public class BuyDRMStreamNameMapFiles
{
	private static BuyDRMStreamNameMapFiles instance = new BuyDRMStreamNameMapFiles();
	private static String nameDelimeter = "/";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		return instance;
	}

	public static String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static void setNameDelimeter(String delimeter)
	{
		nameDelimeter = delimeter;
	}

	public synchronized BuyDRMStreamNameMapFile getMapFile(File file)
	{
		// Keyed by absolute path, so one file reached by different relative names maps to a single
		// object; an entry is created on first request and never removed.
		String path = file.getAbsolutePath();
		BuyDRMStreamNameMapFile mapFile = mapFiles.get(path);
		if (mapFile == null)
		{
			mapFile = new BuyDRMStreamNameMapFile(file);
			mapFiles.put(path, mapFile);
		}
		return mapFile;
	}
}
