/*
 * Describes one key request and its result: the identity fields (type, start position, position
 * count, name) that form the cache id, plus the key, its location and the last access time used by
 * trimming. Smooth resources also carry a key id and license URLs.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;

public class VerimatrixResource
{
	/**
	 * Type codes; the cupertino code is the default type.
	 */
	public static int RESOURCE_TYPE_CUPERTINO = 1;
	public static int RESOURCE_TYPE_SMOOTH = 2;
	
	int resourceType = RESOURCE_TYPE_CUPERTINO;
	long startPosition = -1;
	/**
	 * Holds the position count passed to the constructors, despite its name.
	 */
	long endPosition = 0;
	String resourceName = null;
	byte[] key = null;
	String location = null;
	String locationBase = null;
	/**
	 * Milliseconds since epoch of the last fetch or touch; -1 until set.
	 */
	long lastAccessTime = -1;
	
	// smooth streaming only fields
	String keyId = null;
	String laUrl = null;
	String lauUrl = null;

	String label = null;
	
	public VerimatrixResource()
	{
	}

	public VerimatrixResource(long startPosition, long positionCount, String resourceName)
	{
		this.startPosition = startPosition;
		this.endPosition = positionCount;
		this.resourceName = resourceName;
		this.resourceType = RESOURCE_TYPE_CUPERTINO;
	}
	
	public VerimatrixResource(long startPosition, long positionCount, String resourceName, int resourceType)
	{
		this.startPosition = startPosition;
		this.endPosition = positionCount;
		this.resourceName = resourceName;
		this.resourceType = resourceType;
	}

	/**
	 * Compares the four identity fields only, with resourceName compared by reference (==), not by
	 * content; key data and times are ignored. preFetchKey relies on this through List.contains.
	 */
	@Override
	public boolean equals(Object object)
	{
		if (!(object instanceof VerimatrixResource))
			return false;
		VerimatrixResource other = (VerimatrixResource)object;

		return this.startPosition == other.startPosition && this.endPosition == other.endPosition && this.resourceName==other.resourceName && this.resourceType==other.resourceType;
	}
	
	/**
	 * Builds "name:position:count:" followed by a suffix chosen by type, e.g. name "a", position
	 * 5, count 10 gives "a:5:10:" plus the suffix; the cache uses this as its key.
	 */
	public static String getPositionId(long position, long positionCount, String resourceName, int resourceType)
	{
		return resourceName + ":" + String.valueOf(position) + ":" + String.valueOf(positionCount) + ":" + (resourceType==RESOURCE_TYPE_SMOOTH ? Base64.replace(20 - -38, "") : Base64.replace(49 + 4, ""));
	}
	
	/**
	 * Same layout as the static form, built from this object's fields.
	 */
	public String getPositionId()
	{
		return resourceName + ":" + String.valueOf(startPosition) + ":" + String.valueOf(endPosition) + ":" + (resourceType==RESOURCE_TYPE_SMOOTH ? Base64.replace(50 - 55, "") : Base64.replace(805 / 237, "`qucu|`dd"));
	}
}
