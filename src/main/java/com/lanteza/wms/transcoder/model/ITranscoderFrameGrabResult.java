/*
 * Callback that receives the video frame produced by a frame grab request.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderFrameGrabResult
{
	public void onGrabFrame(TranscoderNativeVideoFrame videoFrame);
}
