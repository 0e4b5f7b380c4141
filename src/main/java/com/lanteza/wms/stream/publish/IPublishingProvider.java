/*
 * Contract for a source that a publisher plays from: playback, seeking, duration, real-time start,
 * metadata sending and closing.
 */
package com.lanteza.wms.stream.publish;

public interface IPublishingProvider
{
	public boolean play(Publisher publisher);
	public boolean seek(long ms);
	public long getDuration();
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStartTime);
	public void setSendOnMetadata(boolean sendOnMetadata);
	public void close();
}
