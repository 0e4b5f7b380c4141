/*
 * Defines a per-stream packetizer. init binds the stream name, the packetizer name, the
 * application instance and the item, and handlePacket receives each packet. startStream,
 * resetStream and shutdown follow the stream's lifecycle. touch takes the current time in
 * milliseconds, isActive reports a flag, and an id and a repeater-edge flag can be set.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public IMediaStream getAndSetStartStream(IMediaStream stream);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public IApplicationInstance getApplicationInstance();
	public String getContextStr();
	public WMSProperties getProperties();
	public void shutdown();
	public boolean isActive();
	public void touch(long currentTimeMillis);
	/**
	 * Both repeater getters fill the caller's list instead of returning a new one, for Cupertino
	 * and San Jose holders respectively, given a lastSequence.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterHolders, long lastSequence);
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterHolders, long lastSequence);
	public long getRepeaterLastSeqence();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public boolean isRepeaterEdge();
	public void setRepeaterEdge(boolean isRepeaterEdge);
}
