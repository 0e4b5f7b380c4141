package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizerRTCPSender
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer);

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode);
}
