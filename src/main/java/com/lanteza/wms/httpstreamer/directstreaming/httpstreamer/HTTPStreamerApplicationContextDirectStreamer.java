/*
 * Application context for direct streaming that runs base initialization with the app instance and
 * item, then calls getProperties and discards its result.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDirectStreamer extends HTTPStreamerApplicationContextBase
{
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpVSSitem)
	{
		super.init(appInstance, httpVSSitem);
		getProperties(); 
	}
}
