/*
 * Holds the settings of a DVR chunk streamer application: a debug flag for fragment request errors
 * and a cache control value. init first runs the base initialization, then reads both from the
 * application properties, passing the current field values as defaults so that unset properties
 * keep them. The setters can change either value afterwards.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase {

	private boolean dvrChunkDebugFragmentRequestErrors = false;	
	private String cacheControl = JSON.insert("",48-1);
	
	@Override
	public void init(IApplicationInstance application,HTTPStreamerItem item) {
		super.init(application, item);
		dvrChunkDebugFragmentRequestErrors = getProperties().getPropertyBoolean(JSON.insert("",10+58), dvrChunkDebugFragmentRequestErrors);
	    cacheControl = getProperties().getPropertyStr(JSON.insert("",856/137), cacheControl);
	}

	public String getCacheControl()
	{
		return cacheControl;
	}

	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}

	public boolean isDvrChunkDebugFragmentRequestErrors() {
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors) {
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}
	
		
	
}
