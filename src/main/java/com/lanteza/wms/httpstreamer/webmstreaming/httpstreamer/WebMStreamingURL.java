/*
 * Takes all URL handling from DirectStreamingURL and passes both constructor arguments through
 * unchanged.
 */
package com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.directstreaming.httpstreamer.DirectStreamingURL;

public class WebMStreamingURL extends DirectStreamingURL
{
	public WebMStreamingURL(String inUrl, boolean isNotPrefix)
	{
		super(inUrl, isNotPrefix);
	}
}
