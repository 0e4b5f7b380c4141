/*
 * A media packet for MP4 fragment writing, carrying type, timecode, composition offset, frame
 * type, size and payload fragments.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

public interface IMP4MediaPacket
{
	public int getType();
	public long getTimecode();
	public int getCTTS();
	public int getFrameType();
	public int getSize();
	public PacketFragmentList getFragmentList();
}
