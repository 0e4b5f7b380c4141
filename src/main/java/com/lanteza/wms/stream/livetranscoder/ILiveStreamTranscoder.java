/*
 * Defines a live transcoder bound at init to a stream name, a stream, a transcoder name, an
 * application instance and an item. It takes packets and metadata packets from the stream and
 * exposes whether its template is loaded, a license holder and properties. resetStream, close and
 * shutdown each take the stream.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoder
{
	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderItem);
	public boolean isTemplateLoaded();
	public LicenseHolder getLicenseHolder();
	public WMSProperties getProperties();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long receivedTimecode, boolean dontNotifyEvents);
	public void resetStream(IMediaStream stream);
	public void close(IMediaStream stream);
	public void shutdown(IMediaStream stream);
}
