/*
 * Listener told when a packetizer is created or initialised for a stream name, and when it is
 * destroyed.
 */
package com.lanteza.wms.stream.livepacketizer;

public interface ILiveStreamPacketizerActionNotify
{
	public void onLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName);
	public void onLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName);
	public void onLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer);
}
