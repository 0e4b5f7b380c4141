/*
 * Owns one WMSProperties map, returned live by getProperties.
 */
package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

public class DebugServer
{
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
