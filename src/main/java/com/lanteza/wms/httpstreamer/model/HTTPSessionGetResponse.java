/*
 * Result of a session lookup: the session itself and whether the lookup created it.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPSessionGetResponse
{
	public IHTTPStreamerSession httpStreamerSession = null;
	public boolean didCreate = false;
}
