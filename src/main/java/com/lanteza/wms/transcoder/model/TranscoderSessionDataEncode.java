/*
 * Represents a named encode entry with its own lock object. setLock can swap that lock for one
 * shared with other objects.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderSessionDataEncode
{
	private String name = null;
	private Object lock = new Object();

	public TranscoderSessionDataEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
