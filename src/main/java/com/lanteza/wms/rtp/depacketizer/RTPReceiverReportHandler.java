package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

// Keeps the reception statistics of one RTP source and writes them as an RTCP receiver report block (RFC 3550 6.4.2)
public class RTPReceiverReportHandler
{
	private long ssrc = -1;
	private RTPSequence sequence = new RTPSequence();
	private long baseSequence = -1;
	private long maxSequence = -1;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private long lastTransit = Long.MIN_VALUE;
	private double jitter = 0;
	private long lastSenderReportTime = -1;
	private long lastSenderReportArrival = -1;

	public synchronized void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] data, int offset, int size)
	{
		if (size < 12)
			return;
		ssrc = BufferUtils.byteArrayToLong(data, offset + 8, 4);
		sequence.handleRTPPacket(track, data, offset, size);
		if (baseSequence < 0)
			baseSequence = sequence.longValue();
		maxSequence = Math.max(maxSequence, sequence.longValue());
		received++;

		int timescale = track == null ? 0 : track.getTimescale();
		if (timescale > 0)
		{
			long rtpTimestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
			long arrival = (System.currentTimeMillis() * timescale) / 1000;
			long transit = arrival - rtpTimestamp;
			if (lastTransit != Long.MIN_VALUE)
			{
				long d = Math.abs(transit - lastTransit);
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
		}
	}

	public synchronized boolean fillInRTCP(byte[] data, int pos, long lastSenderReportTime)
	{
		if (received == 0 || data.length < pos + 24)
			return false;

		if (lastSenderReportTime != this.lastSenderReportTime)
		{
			this.lastSenderReportTime = lastSenderReportTime;
			lastSenderReportArrival = System.currentTimeMillis();
		}

		long extendedMax = maxSequence;
		long expected = extendedMax - baseSequence + 1;
		long lost = Math.max(0, Math.min(expected - received, 0x7FFFFF));
		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		long lostInterval = expectedInterval - receivedInterval;
		expectedPrior = expected;
		receivedPrior = received;
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);

		BufferUtils.longToByteArray(ssrc, data, pos, 4);
		data[pos + 4] = (byte)fraction;
		BufferUtils.longToByteArray(lost, data, pos + 5, 3);
		BufferUtils.longToByteArray(extendedMax & 0xFFFFFFFFL, data, pos + 8, 4);
		BufferUtils.longToByteArray(((long)jitter) & 0xFFFFFFFFL, data, pos + 12, 4);
		long lsr = lastSenderReportTime < 0 ? 0 : lastSenderReportTime;
		long dlsr = lastSenderReportTime < 0 ? 0 : ((System.currentTimeMillis() - lastSenderReportArrival) * 65536) / 1000;
		BufferUtils.longToByteArray(lsr & 0xFFFFFFFFL, data, pos + 16, 4);
		BufferUtils.longToByteArray(dlsr & 0xFFFFFFFFL, data, pos + 20, 4);
		return true;
	}
}
