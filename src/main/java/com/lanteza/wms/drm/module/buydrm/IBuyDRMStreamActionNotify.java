/*
 * Callbacks fired when PlayReady protection is set up for Smooth or Cupertino HTTP streaming; the
 * VOD forms get the HTTP streamer session, the live forms the stream name, and all receive the
 * BuyDRMKeyInfo.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IBuyDRMStreamActionNotify
{
	public void onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession session, BuyDRMKeyInfo info);
	public void onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession session, BuyDRMKeyInfo info);
	public void onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo info);
	public void onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo info);
}
