/*
 * Returns whether an HTTP streamer request, given its host port and path, passes validation.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.server.RtmpRequestMessage;

public interface IVHostHTTPStreamerRequestValidator
{
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage request, HostPort hostPort, String requestPath);
}
