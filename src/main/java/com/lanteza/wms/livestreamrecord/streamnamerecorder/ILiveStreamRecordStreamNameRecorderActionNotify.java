/*
 * Callbacks that LiveStreamRecordStreamNameRecorder fires when a registered stream name starts
 * recording, moves to a different stream object under the same name, or stops. Each callback
 * passes back the opaque object given at registration.
 */
package com.lanteza.wms.livestreamrecord.streamnamerecorder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamRecordStreamNameRecorderActionNotify
{
	public void onStartRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object opaque);
	public void onSwitchRecord(IApplicationInstance appInstance, IMediaStream stream, IMediaStream switchToStream, String streamName, Object opaque);
	public void onStopRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object opaque);
}
