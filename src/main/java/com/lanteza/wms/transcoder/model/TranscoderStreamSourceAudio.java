/*
 * Records whether a stop has been logged for source audio, reading and writing the flag under the
 * object's monitor.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceAudio
{
	private boolean logStop = false;

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
