/*
 * Extends the notify listener with callbacks for connection start, success and failure, and for
 * stream start and stop.
 */
package com.lanteza.wms.mediacaster;

public interface IMediaCasterNotify2 extends IMediaCasterNotify
{
	public void onConnectStart(IMediaCaster mediaCaster);
	public void onConnectSuccess(IMediaCaster mediaCaster);
	public void onConnectFailure(IMediaCaster mediaCaster);
	public void onStreamStart(IMediaCaster mediaCaster);
	public void onStreamStop(IMediaCaster mediaCaster);
}
