/*
 * HTTP streamer session whose constructor sets session protocol code 6 on the base session.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;

public class HTTPStreamerSessionDirect extends HTTPStreamerSessionBase
{
	public HTTPStreamerSessionDirect()
	{
		super();
		setSessionProtocol(6);
	}
}
