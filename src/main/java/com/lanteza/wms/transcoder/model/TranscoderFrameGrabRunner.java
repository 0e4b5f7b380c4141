/*
 * Runnable that delivers one grabbed video frame to the callback in its holder, so that the
 * callback can run on another thread than the one that produced the frame.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder holder = null;
	private TranscoderNativeVideoFrame videoFrame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder holder, TranscoderNativeVideoFrame videoFrame)
	{
		this.holder = holder;
		this.videoFrame = videoFrame;
	}

	public void run()
	{
		try
		{
			holder.frameGrabResult.onGrabFrame(videoFrame);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderFrameGrabRunner.class).error("TranscoderFrameGrabRunner.run: " + e.toString());
		}
	}
}
