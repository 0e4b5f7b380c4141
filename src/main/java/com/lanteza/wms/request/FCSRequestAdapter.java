/*
 * Answers every request with a not-found status, whatever the request holds.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		resp.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
	}
}
