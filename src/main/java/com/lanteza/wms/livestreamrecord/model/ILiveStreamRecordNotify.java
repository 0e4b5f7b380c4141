/*
 * Callback pair a listener implements to hear when a recorder's segment starts and ends.
 */
package com.lanteza.wms.livestreamrecord.model;

public interface ILiveStreamRecordNotify
{
	public void onSegmentStart(ILiveStreamRecord liveStreamRecord);
	public void onSegmentEnd(ILiveStreamRecord liveStreamRecord);
}
