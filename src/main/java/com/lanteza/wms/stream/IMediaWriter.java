/*
 * Receives buffered packets from a stream as parallel lists: audio, video and data buffers with
 * their matching timecode lists. It also receives other packets and flags for writing the header
 * and marking the final write.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream parent);
	public void setVersionFile(boolean versionFile);
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public void putMetaData(String key, AMFData value);
	public long getDuration();
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List otherPackets, boolean writeHeader, boolean finalWrite);
}
