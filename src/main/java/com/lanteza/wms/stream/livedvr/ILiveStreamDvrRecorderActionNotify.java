/*
 * Listener told when a DVR recorder is created or initialised for a stream name, and when it is
 * destroyed.
 */
package com.lanteza.wms.stream.livedvr;

public interface ILiveStreamDvrRecorderActionNotify
{
	public void onLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder recorder, String streamName);
	public void onLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder recorder, String streamName);
	public void onLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder recorder);
}
