/*
 * Returns whether an RTSP request message passes a host-level validation check.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.rtsp.RTSPRequestMessage;

public interface IVHostRTSPRequestValidator
{
	public boolean validateRTSPRequest(RTSPRequestMessage request);
}
