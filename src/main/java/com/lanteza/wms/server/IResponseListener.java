/*
 * Callbacks that run on either side of writing an RTMP response message.
 */
package com.lanteza.wms.server;

public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage responseMessage);

	public void onResponseWriteStop(RtmpResponseMessage responseMessage);
}
