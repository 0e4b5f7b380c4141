/*
 * Per-application context for HTTP streaming. init takes an application instance and an
 * HTTPStreamerItem. The getters supply properties, the repeater media caster definition, the
 * stream type string, the HTTP origin and stream domain protection switches, and a filter over
 * query string maps.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;

import java.util.Map;

public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public MediaCasterItem getRepeaterMediaCasterDef();
	public String getStreamTypeStr();
	public boolean isHTTPOriginOn();
	public boolean isStreamDomainProtectionActive();
	public Map<String, String> filterQueryStr(Map<String, String> queryStr);
}
