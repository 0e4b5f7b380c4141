/*
 * Mutable bean holding an application name, a media caster type and a stream name. Every field
 * starts as null, and the setters store values without checks.
 */
package com.lanteza.wms.vhost;

public class StartupStream
{
	private String applicationName = null;
	private String mediaCasterType = null;
	private String streamName = null;

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
}
