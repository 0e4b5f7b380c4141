package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

// Sends an RTCP sender report (RFC 3550 6.4.1) for a packetizer's track every few seconds
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final long NTP_EPOCH_OFFSET = 2208988800L;
	public static final int REPORT_INTERVAL = 5000;

	private long lastReportTime = -1;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		long now = System.currentTimeMillis();
		if (lastReportTime >= 0 && now - lastReportTime < REPORT_INTERVAL)
			return 0;
		lastReportTime = now;

		byte[] report = new byte[28];
		report[0] = (byte)0x80;
		report[1] = (byte)200;
		BufferUtils.longToByteArray(6, report, 2, 2);
		BufferUtils.longToByteArray(track.getSSRC(), report, 4, 4);
		BufferUtils.longToByteArray(now / 1000 + NTP_EPOCH_OFFSET, report, 8, 4);
		BufferUtils.longToByteArray(((now % 1000) << 32) / 1000, report, 12, 4);
		BufferUtils.longToByteArray((timecode * track.getTimescale() / 1000) & 0xFFFFFFFFL, report, 16, 4);
		BufferUtils.longToByteArray(packetizer.getPacketCount() & 0xFFFFFFFFL, report, 20, 4);
		BufferUtils.longToByteArray(packetizer.getRTCPOctetCount() & 0xFFFFFFFFL, report, 24, 4);
		return track.sendRCTPMessage(outputStream, report, 0, report.length);
	}
}
