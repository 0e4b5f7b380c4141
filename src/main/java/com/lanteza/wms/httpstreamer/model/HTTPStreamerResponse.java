/*
 * HTTP response wrapper that adds a setter passing a forced content length straight to the
 * underlying response message.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

public class HTTPStreamerResponse extends HTTPResponse
{
	public HTTPStreamerResponse(RtmpResponseMessage resp)
	{
		super(resp);
	}

	public void setForcedContentLength(int forcedContentLength)
	{
		resp.setForcedContentLength(forcedContentLength);
	}
}
