/*
 * Counter that hands out ids: incMediaCasterID returns the current value and then adds one.
 */
package com.lanteza.wms.mediacaster;

public class MediaCasterID
{
	private int mediaCasterId = 0;

	public MediaCasterID(int mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}

	public int incMediaCasterID()
	{
		return mediaCasterId++;
	}
}
