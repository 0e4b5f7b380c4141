/*
 * Callbacks for a store's recording life cycle and for time resets, which carry the previous and
 * current start times and the time-map record.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamStore store);

	public void recordingPaused(IDvrStreamStore store);

	public void recordingResumed(IDvrStreamStore store);

	public void recordingReset(IDvrStreamStore store);

	public void recordingStopped(IDvrStreamStore store);

	public void timeReset(IDvrStreamStore store, long prevStartTime, long curStartTime, TimeMapRecord timeMap);
}
