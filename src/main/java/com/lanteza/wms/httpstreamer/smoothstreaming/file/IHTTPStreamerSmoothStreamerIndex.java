/*
 * Contract for a Smooth Streaming index. init gives it the session, application context, stream
 * name and extension, play window and a vodTranscodeNGRP string, and open, indexFile and close
 * manage it. It returns stream names, the playlist string, fragments by type, track and timecode,
 * and whether the media list needs a reload.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, String vodTranscodeNGRP);
	public void open();
	public void indexFile();
	public void close();
	public List<String> getStreamNames();
	public String getPlaylistStr();
	public PacketFragmentList getFragment(int cupidType, int trackNumber, long timecode, boolean isTimecode);
	public boolean isReloadMediaList();
}
