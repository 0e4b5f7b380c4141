/*
 * Callback that supplies a file name for a given recorder.
 */
package com.lanteza.wms.livestreamrecord.model;

public interface ILiveStreamRecordFileVersionDelegate
{
	public String getFilename(ILiveStreamRecord liveStreamRecord);
}
