package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode);

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track);

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket packet, AMFPacket codecConfigPacket, int value1, int value2);

	public void extractStreamInfo(RTPTrack track, AMFPacket amfPacket, AMFPacket metaData);

	public long getPacketCount();

	public long getByteCount();

	public long getRTCPOctetCount();

	public boolean isRTPWrapped();

	public void setRTPWrapped(boolean isRTPWrapped);

	public void resetSequence();

	public int getNextSequence();

	public int getSDPTypeId();

	public void setSDPTypeId(int sdpTypeId);
}
