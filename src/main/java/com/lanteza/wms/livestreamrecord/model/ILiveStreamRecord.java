/*
 * Defines a live stream recorder. It is set up with init, configured through the setters, started
 * by one of the startRecording overloads (plain, or split into segments by size, duration or
 * schedule) and ended by stopRecording. work and workStop are the repeated step and the final step
 * that LiveStreamRecorderWorker drives from its own thread. The getters expose the stream name,
 * file paths, current file, segment number and start time.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

import org.joda.time.DateTime;

public interface ILiveStreamRecord
{
	public void init(IApplicationInstance appInstance);
	public void setRecordData(boolean recordData);
	public void setVersionFile(boolean versionFile);
	public void setStartOnKeyFrame(boolean startOnKeyFrame);
	public void startRecording(IMediaStream stream, boolean appendFile);
	public void startRecording(IMediaStream stream, String recordingName, boolean appendFile);
	public void startRecording(IMediaStream stream, String recordingName, boolean appendFile, Map<String, Object> dirtyOptions);
	public void startRecording(IMediaStream stream, String recordingName, boolean appendFile, Map<String, Object> dirtyOptions, int options);
	public void startRecordingSegmentBySize(IMediaStream stream, String recordingName, Map<String, Object> dirtyOptions, long segmentSize);
	public void startRecordingSegmentByDuration(IMediaStream stream, String recordingName, Map<String, Object> dirtyOptions, long segmentDuration);
	public void startRecordingSegmentBySchedule(IMediaStream stream, String recordingName, Map<String, Object> dirtyOptions, String segmentSchedule);
	public void stopRecording();
	public void splitRecordingNow();
	/**
	 * LiveStreamRecorderWorker calls this about every 50 ms until it is told to quit, then calls
	 * workStop once.
	 */
	public void work();
	public void workStop();
	public String getStreamName();
	public String getFilePath();
	public String getBaseFilePath();
	public String getCurrentFile();
	public int getSegmentNumber();
	public DateTime getStartTime();
	public boolean isVersionFile();
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate();
}
