/*
 * Declares a per-application init and a lookup that turns an alias, stream name and HTTP session
 * into BuyDRMKeyInfo.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IBuyDRMStreamNameToKeyInfo
{
	public void init(IApplicationInstance appInstance);
	public BuyDRMKeyInfo streamNameToKeyInfo(String alias, IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession);
}
