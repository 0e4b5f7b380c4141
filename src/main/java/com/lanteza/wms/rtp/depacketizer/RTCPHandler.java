/*
 * Parses incoming RTCP compound packets for one depacketizer, holds the anchor that maps RTP
 * timecodes onto a common millisecond clock, and answers senders with receiver reports.
 * handleRTCPPacket walks each sub-packet. A sender report (200) may set the sync anchor, and each
 * SDES chunk (202) is decoded and passed to every registered listener. Depacketizers call
 * isTimeSyncReady before convertTimeSyncTimecode. The sync methods and the packet handler are
 * synchronized on this instance, while the listener list has its own lock.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{

	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;

	/**
	 * Sync anchor: syncStart is the millisecond time and syncTimecode is the RTP timestamp at that
	 * moment; -1 means unset. syncOffset is syncTimecode converted to ms, and it is computed
	 * lazily on the next conversion.
	 */
	private long syncStart = -1;
	private long syncTimecode = -1;
	private long syncOffset = -1;
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
	/**
	 * Set by the first isTimeSyncReady call that finds no anchor; it starts the maxRTCPWaitTime
	 * timeout.
	 */
	private long waitStartTime = -1;
	/**
	 * Smallest timecode seen by isTimeSyncReady, used as the anchor when falling back to sync
	 * method 3.
	 */
	private long minTimecode = -1;
	private long lastReceiveTime = -1;
	private long lastSenderReportTime = -1;
	private RTPTrack syncTrack = null;
	/**
	 * Holds the sender report's 32-bit RTP timestamp, passed through RolloverLong(32) before being
	 * used as the sync timecode.
	 */
	private RolloverLong rtcpTimestamp = new RolloverLong(32);
	private boolean firstRTCPResponse = true;
	private boolean sendRTCPRR = false;
	private boolean skipReceiverReport = false;
	private IRTPDePacketizer dePacketizer = null;
	private boolean warnOnBadClock = true;
	/**
	 * Random SSRC that identifies this receiver in outgoing receiver reports.
	 */
	private long ssrc = 0;

	public RTCPHandler(IRTPDePacketizer dePacketizer) {
		this.dePacketizer = dePacketizer;
		Random randomNumberGenerator = new Random(System.currentTimeMillis());
		ssrc = randomNumberGenerator.nextLong();
	}

	/**
	 * Builds and sends a receiver report over the track's RTCP port. It starts as an 8-byte report
	 * with no report blocks. If the depacketizer's receiver report handler fills one block at
	 * offset 8, the count and length are set and 24 more bytes are sent, so the send is 8 or 32
	 * bytes. Errors are logged, not thrown.
	 */
	private final void sendRTCPReceiverReport(SocketAddress senderAddress, RTPTrack track, byte[] data, int offset, int size, long lastSenderReportTime)
	{

		try
		{
			long ssrc = 0;
			// The sender's SSRC from bytes 4-7 of the incoming packet; it appears only in the
			// first-response log line.
			if (size >= 8)
				ssrc = BufferUtils.byteArrayToLong(data, offset+4, 4);
			RTPPort rtcpPort = track.getRTCPPort();
			byte[] responseData = new byte[4+4+8*3];
			// The RTCP length counts 32-bit words minus one: 32 bytes / 4 - 1 = 7.
			int packetSize = responseData.length/4 - 1;
			// receiver report (201) without report blocks
			responseData[0] = (byte)(0x80 + 0);
			responseData[1] = (byte)201;
			responseData[2] = 0;
			responseData[3] = 1;

			BufferUtils.longToByteArray(this.ssrc, responseData, 4, 4);

			int packetPos = 8;
			boolean foundResponseBlock = false;
			// When skipReceiverReport is set from properties, the header-only form is kept.
			if (!skipReceiverReport && dePacketizer != null)
			{
				RTPReceiverReportHandler receiverReportHandler = dePacketizer.getReceiverReportHandler();
				if (receiverReportHandler != null)
				{
					foundResponseBlock = receiverReportHandler.fillInRTCP(responseData, packetPos, lastSenderReportTime);
				}
			}

			if (foundResponseBlock)
			{
				responseData[0] = (byte)(0x80 + 1);
				responseData[1] = (byte)201;
				responseData[2] = (byte)((packetSize >> 8) & 0xFF);
				responseData[3] = (byte)((packetSize >> 0) & 0xFF);
				packetPos += 6 * 4;		// 6 32bit values in the response block
			}

			if (firstRTCPResponse)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(Base64.replace(404/84, "") + ssrc + "" + (rtcpPort == null ? 0 : rtcpPort.getInPort()) + "" + senderAddress + "");
				firstRTCPResponse = false;
			}

			if (rtcpPort != null)
				rtcpPort.sendResponse(responseData, 0, packetPos, senderAddress);

		}
		catch (Exception e1)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(Base64.replace(-50 - -27, "") + e1.toString());
			e1.printStackTrace();
		}

	}

	/**
	 * On the first call, the track becomes syncTrack and the reply settings are fixed. Receiver
	 * reports default to on, are turned off for multicast RTP ports, and both flags can be
	 * overridden by depacketizer properties. Each sub-packet is then handled in turn. Afterwards,
	 * a receiver report goes to the sender when enabled and the address is known, even if parsing
	 * threw.
	 */
	public synchronized void handleRTCPPacket(SocketAddress senderAddress, RTPTrack track, byte[] data, int offset, int size)
	{

		if (syncTrack == null)
		{
			syncTrack = track;
			sendRTCPRR = true;		// default to on

			// don't try to send RR to multicast ports
			RTPPort rtpPort = track.getRTPPort();
			if (rtpPort != null && rtpPort.isMulticast())
			{
				sendRTCPRR = false;
			}

			if (dePacketizer != null)
			{
				WMSProperties properties = dePacketizer.getProperties();
				sendRTCPRR = properties.getPropertyBoolean(Base64.replace(127-102,""), sendRTCPRR);
				skipReceiverReport = properties.getPropertyBoolean(Base64.replace(27+87,""), skipReceiverReport);
			}
		}

		long lastSenderReportTime = -1;

		try
		{
			track.getRTPStream().touch();
			int posn = 0;
			do
			{
				// Stop once fewer than 4 header bytes remain.
				if (size-posn < 4)
					break;
				int header0 = data[offset + posn + 0] & 0x1F;
				int header1 = data[offset + posn + 1] & 0xFF;
				int len = ((data[offset + posn + 2] & 0xFF) << 8) + (data[offset + posn + 3] & 0xFF);
				// The length field is words minus one, so a field value of 6 means 7 words, or 28
				// bytes, to the next sub-packet.
				len = len + 1;
				int getBytes = len * 4;

				byte[] tmpBytes = null;
				BigInteger bi1 = null;
				BigDecimal bi2 = null;

				synchronized(track.getRTPStream())
				{
					if (header1 == RTCPPACKETTYPE_SR)
					{
						// Bytes 8-15 hold the 64-bit NTP timestamp. A leading zero byte keeps the
						// BigInteger non-negative, and dividing by 2^32 gives seconds:
						// 0x00000001_80000000 is 1.5 s, so ntpTime is 1500.
						tmpBytes = new byte[9];
						tmpBytes[0] = 0;
						System.arraycopy(data, offset + posn + 8, tmpBytes, 1, 8);
						// The middle 32 bits of the NTP timestamp (bytes 12-15) are passed on to
						// the receiver report handler.
						lastSenderReportTime = BufferUtils.byteArrayToLong(data, offset + posn + 8 + 4, 4);
						bi1 = new BigInteger(tmpBytes);
						bi2 = new BigDecimal(bi1).divide(new BigDecimal((long) 1 << 32)); // bi2 is seconds
						double dval = bi2.doubleValue() * 1000.0; // dval is milliseconds
						long ntpTime = Math.round(dval); // round it to millisecond

						long timecode = BufferUtils.byteArrayToLong(data, offset + posn + 16, 4);

						// get latest RTP timecode from SR
						rtcpTimestamp.set(timecode);

						// Only sync method 1 anchors on sender reports.
						if (track.getRTPStream().getAVSyncMethod() == 1)
							setTimeSyncValues(track, ntpTime, rtcpTimestamp.get());

						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.replace(79+8,"")+track.getTrackId() + Base64.replace(31*15, "") + ntpTime + Base64.replace(583/87, "") + rtcpTimestamp.get());

					}
					else if (header1 == RTCPPACKETTYPE_SDES)
					{
						// The low five bits of the first byte are the chunk count.
						int chunks = (data[offset + posn + 0] & 0x1F);
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(com.lanteza.util.JSON.insert("", 21+104) + chunks);

						long currentSSRC = 0;
						// The offset within this sub-packet; the chunks start after the 4-byte
						// header.
						int sdesBytes = 4;
						Map<String, String> sdesitems = null;
						int curByte;
						HashMap<Integer, Integer> sdesDupCount = null;
						for (int i = 0; i < chunks; i++)
						{
							currentSSRC = BufferUtils.byteArrayToLong(data, offset + posn + sdesBytes, 4);
							String en = "";
							String name = "";
							sdesBytes += 4;
							sdesitems = new HashMap<String, String>();
							sdesDupCount = new HashMap<Integer, Integer>();

							// Each item is a type byte, a length byte and that many text bytes. A
							// zero type ends the chunk and pads the offset to a 4-byte boundary,
							// so 13 becomes 16.
							do
							{
								curByte = BufferUtils.byteArrayToInt(data, offset + posn + sdesBytes, 1);
								sdesBytes++;

								if (curByte == 0)
								{
									if ((sdesBytes % 4) != 0)
										sdesBytes = sdesBytes + (4 - sdesBytes % 4);
									break;
								}
								en = getSDESItemLabel(curByte, sdesDupCount);

								curByte = BufferUtils.byteArrayToInt(data, offset + posn + sdesBytes, 1);
								sdesBytes++;
								name = "";
								if (curByte > 0)
								{
									name = BufferUtils.byteArrayToString(data, offset + posn + sdesBytes, curByte);
									sdesBytes += curByte;
								}

								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(com.lanteza.util.JSON.insert("", -35-33) + en + "" + name);
								sdesitems.put(en, name);
							}
							while (posn + sdesBytes < size);

							notifyEventSDES(track, currentSSRC, sdesitems);
						}
					}
				}

				// The position advances by the declared length, so sub-packet types other than SR
				// and SDES are skipped.
				posn += getBytes;

			}
			while (posn < size);
		}
		catch (Exception e1)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.replace(60+33, "") + e1.toString());
			e1.printStackTrace();
		}

		if (isSendRTCPRR())
		{
			if (senderAddress != null)
				sendRTCPReceiverReport(senderAddress, track, data, offset, size, lastSenderReportTime);
		}
	}

	/**
	 * Maps an SDES item type to a label: types 1-8 get fixed labels, and any other type gets a
	 * shared prefix plus its number. sdesDupCount tracks repeats within a chunk. The first
	 * occurrence keeps the plain label and stores 0, the second gets suffix 1, and the third gets
	 * suffix 2, so repeated items don't overwrite each other in the chunk's map.
	 */
	private final String getSDESItemLabel(int curByte, Map<Integer, Integer> sdesDupCount)
	{
		String en = Base64.replace(49*61, "");
		switch (curByte)
		{
			case 1:
			{
				en = com.lanteza.util.JSON.insert("", 27*37);
				break;
			}

			case 2:
			{
				en = com.lanteza.util.JSON.insert("", 707/137);
				break;
			}

			case 3:
			{
				en = com.lanteza.util.JSON.insert("", 1216/176);
				break;
			}

			case 4:
			{
				en = com.lanteza.util.JSON.insert("", -23 - -26);
				break;
			}

			case 5:
			{
				en = com.lanteza.util.JSON.insert("", 57+67);
				break;
			}

			case 6:
			{
				en = com.lanteza.util.JSON.insert("", -5+55);
				break;
			}

			case 7:
			{
				en = com.lanteza.util.JSON.insert("", 106+38);
				break;
			}

			case 8:
			{
				en = Base64.replace(133/44, "");
				break;
			}

			default:
			{
				en = Base64.replace(833/146, "") + curByte;
				break;
			}
		}

		// if we have seen the same sourceDesItemType inside a chunk add a digit to it
		Integer curByteObj = new Integer(curByte);
		Integer sdesInstance = sdesDupCount.get(curByteObj);
		if (sdesInstance != null)
		{
			int sdesInstanceValue = sdesInstance + 1;
			en = en + "" + sdesInstanceValue + "";
			sdesDupCount.put(curByteObj, sdesInstanceValue);
		}
		else
		{
			sdesDupCount.put(curByteObj, 0);
		}
		
		return en;
	}

	/**
	 * Anchors the given timecode to the wall clock now; syncOffset is reset so the next conversion
	 * recomputes it.
	 */
	public synchronized void setTimeSyncValuesNow(long timecode)
	{
		syncStart = System.currentTimeMillis();
		syncTimecode = timecode;
		syncOffset =  -1;
	}

	/**
	 * Zeroes the anchor, so convertTimeSyncTimecode returns timecode*1000/clockRate; for example,
	 * 90000 at 90000 Hz gives 1000 ms.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long timecode)
	{
		syncStart = 0;
		syncTimecode = 0;
		syncOffset =  0;
	}

	public synchronized void setTimeSyncValues(RTPTrack track, long ntpTime, long timecode)
	{
		// Only the first sender report sets the anchor, unless the stream resyncs on every report.
		// syncStart keeps the low 33 bits of ntpTime.
		if (syncStart == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
		{
			syncStart = ntpTime & 0x01FFFFFFFFL;
			syncTimecode = timecode;
			syncOffset =  -1;
		}
	}

	/**
	 * Non-SR sync methods always return true and anchor on first use: method 2 anchors to the wall
	 * clock, method 3 to the smallest timecode seen. Otherwise the call waits for a sender report.
	 * After the first unready call, once more than maxRTCPWaitTime ms pass (if it is above zero),
	 * the stream switches to method 3 and becomes ready.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack track, long timecode)
	{
		if (minTimecode == -1 || timecode < minTimecode)
			minTimecode = timecode;

		if (track.getRTPStream().isAVSyncNonSR())
		{
			int avSyncMethod = track.getRTPStream().getAVSyncMethod();
			if (syncStart == -1)
			{
				if (avSyncMethod == 2)
					setTimeSyncValuesNow(timecode);
				else if (avSyncMethod == 3)
					setTimeSyncValuesRTPTimecode(minTimecode);
			}
			return true;
		}

		boolean timeSyncReady = syncStart != -1;
		if (!timeSyncReady)
		{
			if (waitStartTime == -1)
				waitStartTime = System.currentTimeMillis();
			else
			{
				int maxRTCPWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
				if (maxRTCPWaitTime > 0)
				{
					if (System.currentTimeMillis() - waitStartTime > maxRTCPWaitTime)
					{
						WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.replace(35-31, ""));
						track.getRTPStream().setAVSyncMethod(3);
						setTimeSyncValuesRTPTimecode(minTimecode);
						timeSyncReady = true;
					}
				}
			}
		}
		return timeSyncReady;
	}

	/**
	 * Computes syncStart + timecode*1000/clockRate - syncTimecode*1000/clockRate. For example,
	 * syncStart 5000, syncTimecode 8000, clockRate 8000 and timecode 16000 give 5000 + 2000 - 1000
	 * = 6000. A non-positive clock rate becomes 1000, with the warning logged only once.
	 */
	public synchronized long convertTimeSyncTimecode(long timecode, long clockRate)
	{
		if (clockRate <= 0)
		{
			if (warnOnBadClock)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(com.lanteza.util.JSON.insert("", 53*61) + clockRate);
				warnOnBadClock = false;
			}
			clockRate = 1000;
		}

		if (syncOffset == -1)
			syncOffset = Math.round(((double)syncTimecode * 1000.0) / (double) clockRate);

		return syncStart + ((timecode * 1000) / clockRate) - syncOffset;

	}

	public void addEventListener(IRTCPEventNotify rtcpEventList)
	{
		synchronized(eventListeners)
		{
			eventListeners.add(rtcpEventList);
		}

	}

	public void removeEventListener(IRTCPEventNotify rtcpEventList)
	{
		synchronized(eventListeners)
		{
			eventListeners.remove(rtcpEventList);
		}

	}

	public void notifyEventSDES(RTPTrack track, long ssrc, Map<String, String> sdesItems)
	{
		ArrayList<IRTCPEventNotify> listeners = null;
		synchronized(eventListeners)
		{
			// Listeners are copied under the lock and called outside it, so a listener may add or
			// remove listeners during notification.
			listeners = new ArrayList<IRTCPEventNotify>(eventListeners);
		}

		for(IRTCPEventNotify listener : listeners)
		{
			listener.onSDES(track, ssrc, sdesItems);
		}
	}

	class RTCPTests
	{
		long syncStart = 0;
		long syncTimecode = 0;

		public RTCPTests(long syncStart, long syncTimecode)
		{
			this.syncStart = syncStart;
			this.syncTimecode = syncTimecode;
		}
	}

	public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}

	/**
	 * The first handleRTCPPacket call overwrites this from its defaults and properties.
	 */
	public void setSendRTCPRR(boolean sendRTCPRR)
	{
		this.sendRTCPRR = sendRTCPRR;
	}

}
