/*
 * Defines a DVR recorder for one named stream. init binds the stream and recorder names, the
 * application instance and the recorder item, and handlePacket receives packets. startStream,
 * resetStream and shutdown follow the stream's lifecycle, and an id and a license holder are
 * exposed.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem recorderItem);
	public void setDvrRecorderId(int id);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public IMediaStream getStream();
	public LicenseHolder getLicenseHolder();
	public void shutdown();
}
