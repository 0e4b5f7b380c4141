/*
 * Listener told when one of a stream's playlist items starts and when it stops.
 */
package com.lanteza.wms.stream.publish;

public interface IStreamActionNotify
{
	public void onPlaylistItemStart(Stream stream, PlaylistItem item);
	public void onPlaylistItemStop(Stream stream, PlaylistItem item);
}
