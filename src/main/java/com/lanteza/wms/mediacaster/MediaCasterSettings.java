/*
 * Media caster settings: a processor count that defaults to 2, and a host and port config created
 * along with the settings, returned by reference and never replaced.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

public class MediaCasterSettings
{
	private int mediaCasterProcessorCount = 2;
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return mediaCasterHostPortConfig;
	}
}
