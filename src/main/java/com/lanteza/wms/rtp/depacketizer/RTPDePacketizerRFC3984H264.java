/*
 * Reassembles H.264 video carried in RTP into frames of length-prefixed NAL units. handleRTPPacket
 * reads each packet's RTP timestamp and sequence number. When the timestamp changes it closes and
 * forwards the current frame. After sequence gaps it drops packets until the next timestamp. It
 * then appends each NAL unit as a 4-byte big-endian length followed by payload fragments. Single
 * NAL units, STAP-A aggregates and FU-A fragments are rebuilt, and types 25, 26, 27 and 29 only
 * log a one-time warning. sendPacket holds one frame back so that a later frame with a lower
 * timecode can give the held frame a time offset, and startup registers an RTCP listener that
 * reads adjusted timecodes through getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Fed every packet in handleRTPPacket; its longValue is compared with lastSequence to detect
	 * gaps.
	 */
	private RTPSequence sequence = new RTPSequence();
	
	/**
	 * Frame being built for the current RTP timestamp; null between frames and created lazily by
	 * startPacket.
	 */
	private RTPPacket currentPacket = null;
	private byte[] pendingBuffer = null;
	private byte[] scratchBuffer = null;
	private Object lock = new Object();

	/**
	 * RTP timestamp of the last accepted packet, or -1 until one is accepted, in which case
	 * getAdjTimecode returns -1.
	 */
	private long lastTimecode = -1;
	/**
	 * -1 disables the gap check for the next packet.
	 */
	private long lastSequence = -1;
	
	/**
	 * While true, packets are discarded until one arrives with a new timestamp.
	 */
	private boolean resyncPending = false;
	private int skippedPackets = 0;
	
	private boolean pendingFlag = false;
	/**
	 * Running FU-A NAL length, counting the rebuilt 1-byte NAL header plus all fragment payloads.
	 */
	private int fragmentLength = 0;
	/**
	 * Five-byte prefix of the open FU-A unit; its first four bytes stay zero until
	 * finishFragmentHeader writes fragmentLength into them.
	 */
	private byte[] fuaHeaderBuffer = null;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Sized for 32 bits to match the RTP timestamp field; set from each packet's raw timestamp.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean codecConfigSeen = false;
	private long previousTimecode = -1;
	/**
	 * -1 before the first packet, so the first timestamp change does not count as a new frame.
	 */
	private long lastTimestamp = -1;
	/**
	 * Frame held back by sendPacket until the next one arrives.
	 */
	private RTPPacket previousPacket = null;
	
	/**
	 * Count of out-of-sequence packets since the last in-order one; above 30 it forces a resync.
	 */
	private int gapCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	/**
	 * When set, payloads are appended whole without NAL parsing, and sendPacket converts start
	 * codes to lengths.
	 */
	private boolean convertStartCodes = false;
	/**
	 * Zero disables the frame size cap.
	 */
	private long maxPacketSize = 0;
	private String contextName = Base64.replace(511 / 101, "");
	
	/**
	 * One bit per unsupported NAL type (25, 26, 27, 29) so each type is warned about only once.
	 */
	private int flagWarned = 0;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dpItem)
	{
		super.init(rtpContext, dpItem);
		// Both settings keep their current field values when the property is absent.
		convertStartCodes = properties.getPropertyBoolean(JSON.insert("", -2 - 58), convertStartCodes);
		maxPacketSize = properties.getPropertyLong(Base64.replace(1250 / 188, ""), maxPacketSize);
		if(debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 288 / 93));
		}
	}
	
	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if(!rtpTrack.isVideo())
			return false;
		
		return true;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress serverAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(serverAddress, rtpTrack, buffer, offset, length);

		if(debugLog)
		{
			int debugLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.replace(5 * 63, "")+rtpTrack.getTrackId()+""+length+Base64.replace(-30 - 26, "")+DebugUtils.formatBytesShort(buffer, offset, debugLength)+"");
		}

		// RTCP packets that fail the SSRC check never reach rtcpHandler.
		if(!checkRTCPSSRC(serverAddress, rtpTrack, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(serverAddress, rtpTrack, buffer, offset, length);
	}

	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		// Latches: once the track reports codec config, later calls return true without asking it
		// again.
		if(!codecConfigSeen)
			codecConfigSeen = rtpTrack.isCodecConfig();
		return codecConfigSeen;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}

	// writes the accumulated FU-A length into the pending 4-byte length prefix
	private final void finishFragmentHeader()
	{
		// Example: a 1000-byte FU-A start unit gives 999, and two 800-byte continuations add 798
		// each, for 2595, which is written as 00 00 0A 23.
		if(fuaHeaderBuffer != null)
		{
			fuaHeaderBuffer[0] = (byte) ((fragmentLength >> 24) & 0xff);
			fuaHeaderBuffer[1] = (byte) ((fragmentLength >> 16) & 0xff);
			fuaHeaderBuffer[2] = (byte) ((fragmentLength >> 8) & 0xff);
			fuaHeaderBuffer[3] = (byte) (fragmentLength & 0xff);
		}
		
		// Clearing the buffer makes later calls do nothing until a new FU-A start, so each length
		// is written exactly once.
		fuaHeaderBuffer = null;
		fragmentLength = 0;
	}

	private final void startPacket(long timecode)
	{
		// Reuses an existing frame, so all NAL units sharing a timestamp land in one packet.
		if(currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(1);
			currentPacket.setTimecode(timecode);
		}
	}

	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String context = "";
		Date timeNow = new Date();
		FastDateFormat df = FastDateFormat.getInstance(Base64.replace(55 * 27, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String timeStr = df.format(timeNow);
		
		if(rtpTrack == null)
			context = JSON.insert("", 629 / 170)+JSON.insert("", 63 * 43)+timeStr+Base64.replace(391 / 88, "");
		else
			context = rtpTrack.getStream().getStreamName()+JSON.insert("", 63 * 43)+timeStr+Base64.replace(391 / 88, "");
		
		return context;
	}

	public static String logContext(RTPTrack rtpTrack)
	{
		String context = "";
		
		if(rtpTrack == null)
			context = JSON.insert("", 41 * 11);
		else
			context = rtpTrack.getStream().getStreamName();
		
		return context;
	}

	@Override
	public void handleRTPPacket(SocketAddress serverAddress, RTPTrack rtpTrack, byte[] rtpPacketBuf, int rtpPayloadOff, int rtpPayloadLen)
	{
		super.handleRTPPacket(serverAddress,  rtpTrack, rtpPacketBuf, rtpPayloadOff, rtpPayloadLen);

		if(debugLog)
		{
			int debugLength = Math.min(rtpPayloadLen, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 102 - 48)+rtpTrack.getTrackId()+""+rtpPayloadLen+JSON.insert("", 21 * 51)+DebugUtils.formatBytesShort(rtpPacketBuf, rtpPayloadOff, debugLength)+"");
		}

		// The receiver report handler sees every packet, including ones the SSRC check then
		// rejects.
		receiverReportHandler.handleRTPPacket(serverAddress, rtpTrack, rtpPacketBuf, rtpPayloadOff, rtpPayloadLen);

		if(!checkRTPSSRC(serverAddress, rtpTrack, rtpPacketBuf, rtpPayloadOff, rtpPayloadLen))
			return;
		
		rtpPayloadLen = removeRTPPadding(rtpPacketBuf, rtpPayloadOff, rtpPayloadLen);
		sequence.handleRTPPacket(rtpTrack, rtpPacketBuf, rtpPayloadOff, rtpPayloadLen);

		// Bytes 4 to 7 of the RTP header hold the big-endian timestamp; rtpPayloadOff points at
		// the header start.
		long timestamp = BufferUtils.byteArrayToLong(rtpPacketBuf, rtpPayloadOff+4, 4);
		this.timestamp.set(timestamp);
		
		setVideoCodecId(rtpTrack, 7);
		
		try
		{

			boolean marker = (rtpPacketBuf[rtpPayloadOff+1] >> 7 & 1) == 1;
			boolean newFrame = false;
			
			// A timestamp change ends the frame: any open FU-A length is finalized first so the
			// sent frame carries correct prefixes.
			if(this.timestamp.get() != lastTimestamp)
			{
				if(currentPacket != null)
				{
					finishFragmentHeader();
					sendPacket(rtpTrack, currentPacket, false);
				}

				currentPacket = null;
				
				if(lastTimestamp >= 0)
					newFrame = true;
				
				lastTimestamp = this.timestamp.get();
			}
			
			// An oversized frame is dropped unsent and assembly continues with a fresh frame.
			if(currentPacket != null && maxPacketSize > 0 && currentPacket.getSize() > maxPacketSize)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.replace(111 + 31, "") + contextName + Base64.replace(40 - 17, "")+currentPacket.getSize()+Base64.replace(41 * 7, "")+maxPacketSize);
				currentPacket = null;
			}
			
			// skip the 12-byte RTP header and any header extensions
			int payloadOff = 12;
			// payloadOff stays relative to rtpPayloadOff and ends up past the fixed header and any
			// extensions.
			payloadOff = skipRTPExtensions(rtpPacketBuf, rtpPayloadOff, rtpPayloadLen, payloadOff);
				
			// Only the first packet of a new timestamp ends a resync; setting lastSequence to its
			// sequence minus one lets it pass the gap check.
			if(resyncPending)
			{
				if(!newFrame)
				{
					skippedPackets++;
					currentPacket = null;
					if(debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.replace(-53 - -41, "")+skippedPackets);
					}
					return;
				}
	
				lastTimecode = this.timestamp.get();
				lastSequence = this.sequence.longValue()-1;
				resyncPending = false;
			}
				
			long newSequence = this.sequence.longValue();
			
			// Example: last 100, new 103 is a forward jump and triggers resync, while last 100,
			// new 98 is a late packet that is dropped with the state unchanged, unless more than
			// 30 gaps have piled up.
			if(lastSequence != -1 && (lastSequence+1 != newSequence))
			{
				boolean badPacket = false;
				
				gapCount++;
				
				if(gapCount > 30)
				{
					badPacket = true;
					resyncPending = true;
					skippedPackets = 0;
					if(debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+JSON.insert("", 965 / 161)+newSequence+Base64.replace(104 - 32, "")+lastSequence+JSON.insert("", 62 + 90)+gapCount);
					}						
				}
				else if(newSequence > lastSequence)
				{
					badPacket = true;
					resyncPending = true;
					skippedPackets = 0;
					if(debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.replace(156 / 33, "")+newSequence+Base64.replace(47 * 7, "")+lastSequence+JSON.insert("", 5 + 6)+gapCount);
					}				
				}
				else
				{
					if(debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+JSON.insert("", 114 - 53)+newSequence+JSON.insert("", 30 + 55)+lastSequence+Base64.replace(-41 - 46, "")+gapCount);
					}
					return;
				}
				
				if(badPacket)
				{
					// The partial frame is discarded, and the new sequence becomes the baseline so
					// the gap is counted once.
					currentPacket = null;
					lastSequence = this.sequence.longValue();
					return;
				}
			}

			lastTimecode = this.timestamp.get();
			lastSequence = this.sequence.longValue();
			// An in-order packet resets the consecutive gap count.
			gapCount = 0;

			// A packet with no payload after the headers adds nothing.
			if(payloadOff < rtpPayloadLen)
			{
				if(convertStartCodes)
				{
					startPacket(this.timestamp.get());

					PacketFragment packetFragment = new PacketFragment(rtpPacketBuf, rtpPayloadOff+payloadOff, rtpPayloadLen-payloadOff);
					currentPacket.addFragment(packetFragment);					
				}
				else
				{
					int val = rtpPacketBuf[rtpPayloadOff+payloadOff+0] & 0x1F;
	
					// For type 30 the real NAL type is read 12 bytes further on.
					if(val == 30)
						payloadOff += 12;
					
					val = rtpPacketBuf[rtpPayloadOff+payloadOff+0] & 0x1F;
					
					// single NAL unit packet
					if(val >= 0 && val <= 23)
					{
						int naluLength = rtpPayloadLen-payloadOff;

						if(debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 508 / 122)+this.timestamp.get()+Base64.replace(5 + 45, "")+naluLength);
						}
						
						if(naluLength > 0)
						{							
							startPacket(this.timestamp.get());
							// Closes any open FU-A unit before a new NAL unit starts.
							finishFragmentHeader();
	
							byte[] acc = new byte[4];
							acc[0] = (byte) ((naluLength >> 24) & 0xff);
							acc[1] = (byte) ((naluLength >> 16) & 0xff);
							acc[2] = (byte) ((naluLength >> 8) & 0xff);
							acc[3] = (byte) (naluLength & 0xff);
			
							PacketFragment packetFragment = new PacketFragment(acc, 0, acc.length);
							
							currentPacket.addFragment(packetFragment);
			
							packetFragment = new PacketFragment(rtpPacketBuf, rtpPayloadOff+payloadOff, rtpPayloadLen-payloadOff);
							currentPacket.addFragment(packetFragment);
						}
					}
					else
					{
						// STAP-A aggregation packet
						if(val == 24)
						{
							if(debugLog)
							{
								WMSLoggerFactory.getLogger(null).debug(Base64.replace(1279 / 195, "")+this.timestamp.get());
							}
							
							// STAP-A layout: a 1-byte header, then entries of a 2-byte size and a
							// NAL unit, read until fewer than 2 bytes remain or a size of zero.
							int headerLength = 1;
							int naluBufLen = rtpPayloadLen-payloadOff-headerLength;
							int naluBufOff = rtpPayloadOff+payloadOff+headerLength;
							int naluBufPos = 0;
							int naluLength;
							
							do
							{
								if(naluBufLen-naluBufPos < 2)
									break;
								naluLength = BufferUtils.byteArrayToInt(rtpPacketBuf, naluBufOff+naluBufPos, 2);
								if(naluLength == 0)
									break;
	
								naluBufPos += 2;
								// A size larger than the bytes left skips past the end, which ends
								// the loop.
								if(naluLength <= 0 || naluLength > naluBufLen-naluBufPos)
								{
									naluBufPos += naluLength;
									continue;
								}
	
								val = rtpPacketBuf[naluBufOff+naluBufPos] & 0x1F;
								
								if(debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(Base64.replace(33 * 15, "")+this.timestamp.get()+Base64.replace(27 * 61, "")+naluLength);
								}
	
								// Types 0, 14 and 24 to 31 found inside the aggregate are stepped
								// over and not kept.
								if(val >= 1 && val <= 23 && val != 14)
								{
									startPacket(this.timestamp.get());
									finishFragmentHeader();
				
									byte[] acc = new byte[4];
									acc[0] = (byte) ((naluLength >> 24) & 0xff);
									acc[1] = (byte) ((naluLength >> 16) & 0xff);
									acc[2] = (byte) ((naluLength >> 8) & 0xff);
									acc[3] = (byte) (naluLength & 0xff);

									
									PacketFragment packetFragment = new PacketFragment(acc, 0, acc.length);
									currentPacket.addFragment(packetFragment);
	
									packetFragment = new PacketFragment(rtpPacketBuf, naluBufOff+naluBufPos, naluLength);
									currentPacket.addFragment(packetFragment);
								}
								
								naluBufPos += naluLength;
								
							} while(naluBufPos < naluBufLen);
						}
						// FU-A fragmentation unit
						else if(val == 28)
						{	
							// FU-A needs at least the indicator byte and the FU header byte.
							if(payloadOff+1 < rtpPayloadLen)
							{
								boolean start = (rtpPacketBuf[rtpPayloadOff+payloadOff+1] >> 7 & 1) == 1;
	
								if(debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(Base64.replace(1574 / 226, "")+this.timestamp.get()+Base64.replace(-35 - -42, "")+start);
								}
								
								startPacket(this.timestamp.get());

								if(start)
								{
									// The original NAL header is rebuilt from the indicator's top
									// 3 bits and the FU header's type bits; for example, indicator
									// 0x7C and FU header 0x85 give 0x65.
									finishFragmentHeader();
									int indic = ((int)rtpPacketBuf[rtpPayloadOff+payloadOff+0])&0xff;
									int type = ((int)rtpPacketBuf[rtpPayloadOff+payloadOff+1])&0xff;
									type &= 0x1F;
									type |= indic & 0xE0;
							
									// Four bytes of length placeholder plus the rebuilt header
									// byte, which is why fragmentLength adds 1.
									fuaHeaderBuffer = new byte[4+1];
									fragmentLength = rtpPayloadLen-payloadOff-2+1;
									
									fuaHeaderBuffer[4] = (byte)(type&0xff);

									PacketFragment packetFragment = new PacketFragment(fuaHeaderBuffer, 0, fuaHeaderBuffer.length);
									currentPacket.addFragment(packetFragment);
								}
								else
								{
									// Continuations add their data minus the 2 FU bytes; without a
									// prior start, fuaHeaderBuffer is null and
									// finishFragmentHeader drops this count.
									fragmentLength += rtpPayloadLen-payloadOff-2;	
								}
								
								PacketFragment packetFragment = new PacketFragment(rtpPacketBuf, rtpPayloadOff+payloadOff+2, rtpPayloadLen-payloadOff-2);
								currentPacket.addFragment(packetFragment);
							}
						}
						else if(val == 25)
						{
							int notificationFlag = 1<<0;
							// Each of these types is warned about once per instance and the packet
							// adds nothing to the frame.
							if((flagWarned & notificationFlag) == 0)
							{
								WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.insert("", -4 - 13) + contextName + Base64.replace(-41 - 23, ""));
								flagWarned |= notificationFlag;
							}
						}
						else if(val == 26)
						{
							int notificationFlag = 1<<1;
							if((flagWarned & notificationFlag) == 0)
							{
								WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.insert("", 35 - -6) + contextName + JSON.insert("", -6 + 27));
								flagWarned |= notificationFlag;
							}
						}
						else if(val == 27)
						{
							int notificationFlag = 1<<2;
							if((flagWarned & notificationFlag) == 0)
							{
								WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.replace(-28 - 50, "") + contextName + Base64.replace(7 * 23, ""));
								flagWarned |= notificationFlag;
							}
						}
						else if(val == 29)
						{
							int notificationFlag = 1<<3;
							if((flagWarned & notificationFlag) == 0)
							{
								WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.insert("", 59 * 13) + contextName + Base64.replace(87 + 26, ""));
								flagWarned |= notificationFlag;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged and swallowed so a single packet does not stop later packets;
			// frame state stays as it was when the exception occurred.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.insert("", 511 / 167) + contextName + JSON.insert("", 464 / 90) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// With wait-for-first-end set, packets are dropped until the timestamp first changes.
		resyncPending = rtpTrack.isWaitForFirstEnd();

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		RTPStream stream = rtpTrack.getRTPStream();
		IMediaStream mediaStream = stream.getStream();
		if(mediaStream != null)
			contextName = mediaStream.getStreams().getAppInstance().getContextStr()+""+stream.getStreamName();
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	
	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a packet has been accepted and RTCP sync is ready for that timecode.
		if(lastTimecode == -1 || !rtcpHandler.isTimeSyncReady(rtpTrack,lastTimecode))
			return -1;

		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
	}

	// holds back one packet so out-of-order (B-frame) timecodes can be turned into offsets
	@Override
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket rtpPacket, boolean flush)
	{
		// Conversion happens before buffering, so the held frame is already length-prefixed.
		if(convertStartCodes)
			rtpPacket.h264StartCodesToLengths();

		RTPPacket sendPacket = null;
		
		if(previousPacket != null)
		{
			sendPacket = previousPacket;

			long sendTimecode = sendPacket.getTimecode();
			long nextTimecode = rtpPacket.getTimecode();
			
			// Example: held 3000, next 1500, previous sent 0 gives (0+1500)/2 = 750, so the held
			// frame is sent at 750 with offset sync(3000) minus sync(750).
			if(nextTimecode < sendTimecode)
			{
				long lastTimecode = sendTimecode;
				sendTimecode = nextTimecode;
				
				if(previousTimecode != -1)
					sendTimecode = (previousTimecode + nextTimecode)/2;
				
				int timescale = rtpTrack.getTimescale();
				long sendSyncTimecode = rtcpHandler.convertTimeSyncTimecode(sendTimecode, timescale);
				long lastSyncTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, timescale);
				
				sendPacket.setTimecode(sendTimecode);
				sendPacket.setTimeoffset(lastSyncTimecode-sendSyncTimecode);
			}
		}
		
		// The incoming frame is always held, so the first call sends nothing and flush only
		// applies to the frame released now.
		previousPacket = rtpPacket;
		
		if(sendPacket != null)
		{
			// Recorded after any adjustment so the next averaging uses the timecode actually sent.
			previousTimecode = sendPacket.getTimecode();
			super.sendPacket(rtpTrack, sendPacket, flush);
		}		
	}
}
