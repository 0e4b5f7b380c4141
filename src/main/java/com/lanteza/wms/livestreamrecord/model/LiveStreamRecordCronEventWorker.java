/*
 * Runnable that calls splitRecordingNow on its recorder each time it runs, so a scheduler can
 * trigger a split.
 */
package com.lanteza.wms.livestreamrecord.model;

public class LiveStreamRecordCronEventWorker implements Runnable
{
	private LiveStreamRecorderBase recorder = null;

	public LiveStreamRecordCronEventWorker(LiveStreamRecorderBase recorder)
	{
		this.recorder = recorder;
	}

	public void run()
	{
		recorder.splitRecordingNow();
	}
}
