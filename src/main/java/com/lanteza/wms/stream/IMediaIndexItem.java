/*
 * Index entry holding a checksum taken from a random-access reader, an extent, a hit-end flag and
 * a last-access time; clone is public.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

public interface IMediaIndexItem extends Cloneable
{
	public String getChecksum();
	public void setChecksum(IRandomAccessReader reader);
	public long getExtent();
	public boolean isHitEnd();
	public long getLastAccessed();
	public void setLastAccessed(long lastAccessed);
	public Object clone();
}
