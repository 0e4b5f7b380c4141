/*
 * Maps a stream name to the Verimatrix resource settings used for it. init is called once with the
 * application instance, and the two-argument lookups carry an HTTP session or a live packetizer as
 * extra context.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IVerimatrixStreamToResourceMapper
{
	public void init(IApplicationInstance appInstance);
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession);
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer);
	/**
	 * Returns null when no resource is known for the stream name.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName);
}
