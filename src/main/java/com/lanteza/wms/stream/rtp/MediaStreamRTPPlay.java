/*
 * File playback for RTP: it swaps in an RTPPlayer as the playlist player, and getInternalPlayer
 * hands that player back with its own type.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.MediaStreamFilePlay;
import com.lanteza.wms.stream.file.Playlist;
import com.lanteza.wms.stream.file.PlaylistPlayer;

public class MediaStreamRTPPlay extends MediaStreamFilePlay
{
	@Override
	protected PlaylistPlayer createPlayer(Playlist playlist, IMediaStream stream)
	{
		return new RTPPlayer(playlist, stream);
	}

	public RTPPlayer getInternalPlayer()
	{
		// The cast holds while player comes from createPlayer above, which always returns an
		// RTPPlayer.
		return (RTPPlayer)player;
	}

	// the packetizers number the RTP packets, and the reader starts where the play range put it
	public void setRTPTargetAudioPacketSeq(long seq)
	{
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
	}
}
