/*
 * Requests a video frame grab whose result is delivered to a callback, with or without a requested
 * width and height.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult);
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height);
}
