/*
 * Listens on a media stream and forwards only publish and unpublish events to the recorder given
 * at construction, calling its onPublish and onUnPublish with no arguments. Play, pause, seek and
 * stop events are ignored.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;

public class LiveStreamRecordActionNotifier implements IMediaStreamActionNotify
{
	private LiveStreamRecorderBase recorder = null;

	public LiveStreamRecordActionNotifier(LiveStreamRecorderBase recorder)
	{
		this.recorder = recorder;
	}

	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		recorder.onPublish();
	}

	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		recorder.onUnPublish();
	}

	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
	{
	}

	public void onPause(IMediaStream stream, boolean isPause, long location)
	{
	}

	public void onSeek(IMediaStream stream, double location)
	{
	}

	public void onStop(IMediaStream stream)
	{
	}
}
