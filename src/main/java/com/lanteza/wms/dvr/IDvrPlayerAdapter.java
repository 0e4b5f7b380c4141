/*
 * Player-facing bridge to DVR storage. It resolves a stream version, builds playlist requests from
 * HTTP parameters for one store or several, checks whether a playlist can be served, estimates a
 * track's bitrate from a start time and supplies the alignment used across multi-bitrate
 * playlists.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager streamManager, String streamNameExt);

	/**
	 * Each query has a single-store form and a list-of-stores form, with the list used for
	 * multi-bitrate playback.
	 */
	public boolean isPlaylistReady(IDvrStreamStore saveStore, DvrPlaylistRequest dvrPlaylistRequest);

	public boolean isPlaylistReady(List<IDvrStreamStore> saveStores, DvrPlaylistRequest dvrPlaylistRequest);

	public int calcBitrate(IDvrStreamStore saveStore, int trackId, long startTime);

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, IDvrStreamStore dvrStreamStore, Map<String, String> parameters);

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, List<IDvrStreamStore> dvrStreamStores, Map<String, String> parameters);

	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
}
