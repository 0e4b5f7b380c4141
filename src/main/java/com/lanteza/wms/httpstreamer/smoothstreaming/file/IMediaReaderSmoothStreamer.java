/*
 * Media reader contract for Smooth Streaming. Setters choose video and audio, the media version
 * numbers and the session. indexEntry fills an index entry, and the fragment getters return an
 * entry's audio or video fragment for a stream timecode and a trun table entry index.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderSmoothStreamer extends IMediaReader
{
	public void setSmoothVideo(boolean isVideo);
	public void setSmoothAudio(boolean isAudio);
	public void setSmoothStreamingMediaMajorVersion(int majorVersion);
	public void setSmoothStreamingMediaMinorVersion(int minorVersion);
	public void setHttpStreamerSession(IHTTPStreamerSession httpSession);
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry);
	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long streamTimecode, int trunTableEntryIndex);
	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long streamTimecode, int trunTableEntryIndex);
}
