/*
 * Extends the stream listener with metadata packets and onPauseRaw, a pause callback separate from
 * the base onPause.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);
	public void onPauseRaw(IMediaStream stream, boolean isPause, long location);
}
