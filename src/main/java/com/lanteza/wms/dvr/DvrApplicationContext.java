/*
 * Holds mutable DVR settings tied to one application instance: storage directory, archive
 * strategy, window duration, repeater chunk origin URL and store name. Storage directory and
 * archive strategy start from looked-up defaults, window duration starts at 0, store name starts
 * empty, and the origin URL stays null until it is set. Setters store any value, including null,
 * without checks.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext
{
	private IApplicationInstance applicationInstance = null;
	private String storageDir = JSON.insert("", 104 + 4);
	private String archiveStrategy = JSON.insert("", -38 - 58);
	private int windowDuration = 0;
	private String repeaterChunkOriginUrl;
	private String storeName = "";

	public DvrApplicationContext(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String value)
	{
		storageDir = value;
	}

	public String getStoreName() 
	{
		return storeName;
	}

	public void setStoreName(String storeName) 
	{
		this.storeName = storeName;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}

	public int getWindowDuration()
	{
		return windowDuration;
	}

	public void setWindowDuration(int value)
	{
		windowDuration = value;
	}

	public String getRepeaterChunkOriginUrl()
	{
		return repeaterChunkOriginUrl;
	}

	public void setRepeaterChunkOriginUrl(String value)
	{
		repeaterChunkOriginUrl = value;
	}

	@Override
	public String toString()
	{
		// The output covers every setting except the application instance, in the order store
		// name, storage directory, strategy, window and origin URL.
		return String.format(Base64.replace(35 * 41, ""), 
				storeName,storageDir, archiveStrategy, windowDuration, repeaterChunkOriginUrl);
	}
}
