/*
 * Carries the settings for starting a recording in a public, mutable StartRecordParameters object
 * and holds the recorder that is active for them. The recorder reference is read and set through
 * synchronized methods, so every thread sees the latest value. The parameter object has no locking
 * of its own.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;

public class HTTPRecorder
{
	public class StartRecordParameters
	{
		public String action = null;
		public IApplicationInstance appInstance = null;
		public String fullStreamName = null;
		public String outputPath = null;
		public String outputFile = null;
		public String fileTemplate = null;
		public boolean append = false;
		public boolean versionFile = true;
		public boolean startOnKeyFrame = true;
		public boolean recordData = false;
		/**
		 * Stays HTTPLiveStreamRecord.FORMAT_UNKNOWN until a caller chooses a format.
		 */
		public int format = HTTPLiveStreamRecord.FORMAT_UNKNOWN;
		public long segmentSize = 0;
		public long segmentDuration = 0;
		public String segmentSchedule = null;
	}

	public StartRecordParameters recordParams = new StartRecordParameters();

	private ILiveStreamRecord streamRecorder = null;

	public synchronized ILiveStreamRecord getStreamRecorder()
	{
		return streamRecorder;
	}

	public synchronized void setStreamRecorder(ILiveStreamRecord streamRecorder)
	{
		this.streamRecorder = streamRecorder;
	}
}
