/*
 * Holds a timed text region: an ID, a style reference and a WMSProperties bag. The ID and
 * properties accessors synchronize on a lock object that getLock exposes, so callers can hold it
 * around a series of edits. getProperties returns the live object, not a copy.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextRegion
{
	@SuppressWarnings("unused")
	private static final Class<TimedTextRegion> ownerClass = TimedTextRegion.class;

	protected Object lock = new Object();
	
	protected String id;
	protected String styleRef = null;
	protected WMSProperties properties = new WMSProperties();

	public TimedTextRegion(String id)
	{
		this.id = id;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	public String getId()
	{
		synchronized(lock)
		{
			return id;
		}
	}

	public void setId(String id)
	{
		synchronized(lock)
		{
			this.id = id;
		}
	}
	
	/**
	 * The style reference accessors do not take the lock.
	 */
	public String getStyleRef()
	{
		return styleRef;
	}

	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}

	@Override
	public String toString()
	{
		// Describes the region with its ID, style reference and properties as listed by
		// StringUtils.toStringList.
		String str = String.format(Base64.replace(-23 - -28, ""), Base64.replace(47 * 55, ""), id, styleRef, StringUtils.toStringList(properties));
		return str;
	}

}
