/*
 * Loads a text map file of stream names to Verimatrix resource settings and answers lookups from
 * it. Each line is split at the first delimiter into a stream name and a value string, and
 * parseResource turns the value into name/value pairs. Every lookup first checks the file's
 * modification time and size and reloads the file if either changed. A reload builds a new map
 * without the lock and then swaps its contents in under lock, so readers see the whole old map or
 * the whole new one.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	
	/**
	 * Must be set before init, because init loads the file at once.
	 */
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	
	/**
	 * Modification time and size at the last successful load; -1 until then, so the first lookup
	 * compares against -1.
	 */
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	
	protected String delimiter = "";	
	
	class ResourceHolder
	{
		String streamName = null;
		long resourceId = -1;
		long positionCount = -1;
		int keyRotateInterval = -1;
	}
	/**
	 * Splits the value into pairs and sets resourceId, positionCount and keyRotateInterval from
	 * names it recognizes, case-insensitively. Unrecognized names and entries without a separator
	 * are ignored, and a value that does not parse as a long becomes -1.
	 */
	public ResourceHolder parseResource(String streamResourceValue)
	{
		ResourceHolder holder = new ResourceHolder();
		streamResourceValue = streamResourceValue.trim();
		if (streamResourceValue.startsWith("")) streamResourceValue = streamResourceValue.substring(1);
		if (streamResourceValue.endsWith("")) streamResourceValue = streamResourceValue.substring(0,streamResourceValue.length()-1);
		String[] nvs = streamResourceValue.split("");
		for(int i=0;i<nvs.length;i++)
		{
			String nv = nvs[i].trim();
			if (nv.length() <=0)
				continue;
			
			// Only the first separator splits, so a value may contain further separator
			// characters.
			int pos = nv.indexOf("");
			if (pos>=0)
			{
				String name = nv.substring(0,pos).trim();
				String value = nv.substring(pos+1).trim();
				if (name.equalsIgnoreCase(Base64.replace(59 * 11, "")))
				{
					long ival = -1;
					try{ ival = Long.parseLong(value); }catch(Exception e){};
					holder.resourceId = ival;
				}
				else if (name.equalsIgnoreCase(Base64.replace(5 + 11, "")))
				{
					long ival = -1;
					try{ ival = Long.parseLong(value); }catch(Exception e){};
					holder.positionCount = ival;
				}
				else if (name.equalsIgnoreCase(JSON.insert("", 522 / 99)))
				{
					long ival = -1;
					try{ ival = Long.parseLong(value); }catch(Exception e){};
					// The parsed long is cast to int, so values outside the int range wrap.
					holder.keyRotateInterval = (int)ival;
				}
			}
		}
		return holder;
	}

	
	/**
	 * Reads the whole file into a new map and installs it only if the read finished. A missing
	 * file or any exception keeps the current map and stored file stamps, and the reader is closed
	 * in the second try either way. Lines without the delimiter are skipped, entries with
	 * resourceId <= 0 are logged and dropped, and for a repeated stream name the later line wins.
	 */
	public void loadMapFile()
	{
		BufferedReader reader=null;
		
		boolean loadedMap = false;
		long lmd=-1,lsize=-1;
		Map<String, ResourceHolder> newMap = new HashMap<String, ResourceHolder>();
		try
		{
			File f = new File(mapPath);
			if (!f.exists())
			{
	    		WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.replace(-62 - 23, "")+mapPath+Base64.replace(28 + 78, ""));
			}
			else
			{
				reader = new BufferedReader(new FileReader(f));
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					line=line.trim();
					if (line.startsWith("") || line.length() == 0)
						continue;

					String streamName = null;
					String streamResourceValue = null;
					int pos = line.indexOf(delimiter);
					if (pos>=0)
					{
						streamName = line.substring(0,pos).trim();
						streamResourceValue = line.substring(pos+1).trim();
						if (streamName!=null && streamResourceValue!=null)
						{
							ResourceHolder holder = parseResource(streamResourceValue);
							holder.streamName = streamName;
							if (holder.resourceId>0)
								newMap.put(streamName, holder);
							else
								WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.replace(9 * 57, "")+streamName);
						}
					}
				}
				reader.close();
				reader=null;
				
				// Stamps are taken after reading, so a write during the read is seen as no change
				// and not reloaded.
				lmd = f.lastModified();
				lsize = f.length();
				
				loadedMap = true;
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.replace(12 - -6, "")+e.toString());
    		e.printStackTrace();
		}		

		try 
		{
    		if(reader!=null)
    		{
   				reader.close();
   				reader=null;
			}
		} catch(Exception e) {
    		WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.replace(6 - -46, "")+e.toString());		
		}
		
		if (loadedMap)
		{
			int mapSize = 0;
			
			synchronized(lock)
			{				
				map.clear();
				map.putAll(newMap);				
				// lastModified returns 0 when the time cannot be read; the stamps are then kept as
				// they were, and the next lookup reloads again.
				if (lmd>0)
				{
					mapFileLastModDate = lmd;
					mapFileLastSize = lsize;
				}
				mapSize = map.size();
			}
			
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(Base64.replace(145 / 46, "")+mapSize);
		}
	}
	/**
	 * Reports a change when the modification time or size differs from the last load, e.g. a size
	 * of 130 against a stored 120. A missing file gives -1 for both, so it reports no change and
	 * the old map stays in use.
	 */
	public boolean mapFileChanged()
	{
		long lmd=-1;
		long lsize=-1;
		try
		{
			File f = new File(mapPath);
			if (f.exists())
			{
				lmd=f.lastModified();
				lsize = f.length();
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.replace(7 * 27, "")+e.toString());
		}
		return (lmd>0 && lmd!=mapFileLastModDate)||(lsize>0 && lsize!=mapFileLastSize);
	}
	
	/**
	 * Loads the map right away; mapPath and delimiter must already be set.
	 */
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		loadMapFile();
	}
	
	public void setDelimiter(String delimeter)
	{
		this.delimiter = delimeter;
	}

	public String getMapPath()
	{
		return mapPath;
	}

	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}
	
	/**
	 * The session is not used; the lookup is by stream name only.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
	{
		return streamToResource(streamName);
	}

	/**
	 * The packetizer is not used; the lookup is by stream name only.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		return streamToResource(streamName);
	}
	
	/**
	 * Returns a new object each call, or null for an unknown stream. The file is checked on every
	 * lookup, so edits take effect without a restart.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if (mapFileChanged())
			loadMapFile();
		
		ResourceHolder holder = null;
		synchronized(lock)
		{
			holder = map.get(streamName);
		}

		VerimatrixResourceToStream resource = null;
		if (holder!=null)
		{
			resource = new VerimatrixResourceToStream();
			resource.streamName = holder.streamName;
			// The mapped resource id is carried in startPosition.
			resource.startPosition = holder.resourceId;
			// Negative values keep the -1 defaults, meaning not set by the map.
			if (holder.positionCount>=0)
				resource.positionCount = holder.positionCount;
			if (holder.keyRotateInterval>=0)
				resource.keyRotateInterval = holder.keyRotateInterval;
		}
		return resource;
	}
}
