/*
 * Turns RTP audio packets carrying MPEG-4 AU headers into media packets for the track.
 * handleRTPPacket checks the SSRC, strips padding and feeds each packet's 32-bit RTP timestamp
 * into rolloverTimecode. Once the AU header bit lengths have been read from the track info, it
 * parses each AU header in the payload and moves the matching AU bytes into a pending RTPPacket.
 * It writes that packet with a time-sync adjusted timecode, or drops it while RTCP time sync is
 * not ready. handleRTCPPacket passes RTCP to the shared rtcpHandler, and startup registers this
 * object as a timecode provider, so getAdjTimecode can report the last timecode after conversion.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Stays true until the first AU is written under time sync. It is cleared then even if the
	 * track has no codec config, so this class writes the config at most once.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Holds the packet being assembled for one AU. Each time it reaches the time-sync check it is
	 * either written or set to null, so it does not carry over to later AUs.
	 */
	private RTPPacket pendingPacket = null;  
	/**
	 * Set once auSizeLength plus timestampLength is positive. Until then the track info is read
	 * again on every packet and no AU is emitted.
	 */
	private boolean paramsLoaded = false;
	private int sizeLength = 0;
	/**
	 * Extra bytes skipped before the AU data, derived from sizeLength. For example, sizeLength 13
	 * gives 13/8 = 1, plus 1 for the remainder, plus 2, which is 4. It stays 0 when sizeLength is
	 * 0.
	 */
	private int auHeaderBytes = 0;
	private int fixedAuSize = 0;
	private int defaultDuration = 0;
	private int indexLength = 0;
	private int indexDeltaLength = 0;
	private int auSizeLength = 0;
	private int timestampLength = 0;
	private int timestampDeltaLength = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int randomAccessLength = 0;
	private int auxDataLength = 0;
	/**
	 * -1 until the first RTP packet is handled. getAdjTimecode returns -1 while it keeps that
	 * value.
	 */
	private long lastTimecode=-1;
	/**
	 * Created with 32 to match the 4-byte RTP timestamp field stored into it. Later AUs in a
	 * packet move it forward with setAbs.
	 */
	private RolloverLong rolloverTimecode = new RolloverLong(32);

	
	private boolean strictSizeCheck = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 837 / 247));
		
		// Uses the current field value as the default, so it stays false when the property is
		// absent.
		strictSizeCheck = properties.getPropertyBoolean(Base64.replace(5 - -30, ""), strictSizeCheck);
	}

	public boolean canHandle(RTPTrack track)
	{
		return track.isAudio();
	}

	@Override
	public void handleRTCPPacket(SocketAddress inAddr, RTPTrack track, byte[] rtcp, int seq, int len)
	{
		super.handleRTCPPacket(inAddr, track, rtcp, seq, len);
				
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 45 * 61)+track.getTrackId()+""+len+Base64.replace(57 + 80, "")+DebugUtils.formatBytesShort(rtcp,seq,Math.min(len, 16))+"");

		// Packets whose SSRC check fails never reach rtcpHandler.
		if (checkRTCPSSRC(inAddr, track, rtcp, seq, len) == false)
			return;
		
		rtcpHandler.handleRTCPPacket(inAddr, track, rtcp, seq, len);
		
	}

	/**
	 * Returns defaultValue when the key is missing or its value is not a valid integer, so a value
	 * such as "x" acts as if unset.
	 */
	private final int getTrackInfoInt(RTPTrack track, String key, int defaultValue)
	{
		int resultValue = defaultValue;
		String prop = track.getTrackInfo(key);
		if (prop != null)
		{
			try
			{
				resultValue = Integer.parseInt(prop);
			}
			catch (Exception e)
			{
				resultValue = defaultValue;
			}
		}
		return resultValue;
	}
		
	@Override
	public void handleRTPPacket(SocketAddress inAddr, RTPTrack track, byte[] rtp, int seq, int len)
	{
		super.handleRTPPacket(inAddr, track, rtp, seq, len);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.replace(101 + 104, "")+track.getTrackId()+""+len+Base64.replace(42 - 41, "")+DebugUtils.formatBytesShort(rtp,seq,Math.min(len, 16))+"");

		// The receiver report handler sees every packet, even those later rejected by the SSRC
		// check.
		receiverReportHandler.handleRTPPacket(inAddr, track, rtp, seq, len);

		if (checkRTPSSRC(inAddr, track, rtp, seq, len) == false)
			return;
		
		// Padding is removed first so that all later bounds checks use the real payload length.
		len = removeRTPPadding(rtp, seq, len);

		rtpSequence.handleRTPPacket(track, rtp, seq, len);
		
		// Bytes 4 to 7 of the fixed RTP header hold the 32-bit timestamp.
		long timecode = BufferUtils.byteArrayToLong(rtp, seq + 4, 4);

		rolloverTimecode.set(timecode);
		
		setAudioCodecId(track, 10);

		try
		{
			
			// The marker bit is the top bit of the second header byte. Here it is used only in
			// debug output.
			boolean marker = (byte)((rtp[seq + 1] >> 7) & 0x01)  == 0x01 ? true : false;
			
			// Starts from 12, the size of the fixed RTP header, and moves past any header
			// extension.
			int headerOffset = skipRTPExtensions(rtp, seq, len, 12);
			
			if (!paramsLoaded)
			{
				sizeLength = getTrackInfoInt(track, Base64.replace(1058 / 160, ""), 0); 
				fixedAuSize = getTrackInfoInt(track, Base64.replace(47 * 49, ""), 0); 
				defaultDuration = getTrackInfoInt(track, Base64.replace(39 * 49, ""), 0); 
				indexLength = getTrackInfoInt(track, Base64.replace(375 / 124, ""), 0); 
				indexDeltaLength = getTrackInfoInt(track, Base64.replace(1029 / 170, ""), 0); 
				auSizeLength = getTrackInfoInt(track, Base64.replace(3 * 25, ""), 0);
				timestampLength = getTrackInfoInt(track, JSON.insert("", -59 - -43), 0);
				timestampDeltaLength = getTrackInfoInt(track, Base64.replace(274 / 42, ""), 0);
				ctsDeltaLength = getTrackInfoInt(track, JSON.insert("", 515 / 133), 0);
				dtsDeltaLength = getTrackInfoInt(track, Base64.replace(13 * 15, ""), 0);
				randomAccessLength = getTrackInfoInt(track, Base64.replace(216 / 41, ""), 0);
				auxDataLength = getTrackInfoInt(track, Base64.replace(-48 - 61, ""), 0);
								
				if (sizeLength > 0)
					auHeaderBytes = sizeLength/8+(sizeLength%8>0?1:0)+2;
								
				if ((auSizeLength+timestampLength) > 0)
					paramsLoaded = true;
				
				if (paramsLoaded && debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 3 * 47)+sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.replace(55 * 41, "")+fixedAuSize);
					WMSLoggerFactory.getLogger(null).debug(Base64.replace(99 - 70, "")+defaultDuration);
					
					WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 19 - 11)+indexLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 11 - 3)+indexDeltaLength);
					
					WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 66 + 115)+auSizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.replace(121 + 101, "")+auSizeLength);
					
					WMSLoggerFactory.getLogger(null).debug(JSON.insert("", -40 - -47)+timestampDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 101 + 46)+ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.insert("", -36 - 33)+dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 7 - 6)+randomAccessLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 982 / 152)+auxDataLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.replace(23 * 61, "")+sizeLength);
				}
			}
			
			if (paramsLoaded)
			{
				BitReader headerReader=null;

				// AU-headers-length in bits
				int headerSize = (rtp[seq + headerOffset] & 0xFF)<<8;
				headerSize += (rtp[seq + headerOffset+1] & 0xFF);
				// Rounds the bit count up to whole bytes and adds 2 for the length field itself.
				// For example, 16 bits gives 2 + 0 + 2 = 4 bytes.
				int auHeaderLen = headerSize/8+(headerSize%8>0?1:0)+2;

				// If the announced header section is longer than the payload, headerReader stays
				// null, the loop is skipped and no AU from this packet is emitted.
				if (auHeaderLen <= (len-headerOffset))
				{
					byte[] headerBuffer = new byte[auHeaderLen-2];
					System.arraycopy(rtp, seq + headerOffset+2, headerBuffer, 0, auHeaderLen-2);
					headerReader = new BitReader(headerBuffer);
				}

				int audioSampleRate=track.getTimescale();

				int count=0;

				boolean firstHeader = true;
				int cumAuSize = 0;
				// timestamps after the first AU header are deltas to this value
				int rtpAuPts = 0;
				long timecodeBase = 0;

				timecodeBase=rolloverTimecode.get();

				// Each pass reads one AU header, taking only the fields whose configured length is
				// above zero. Running out of bits ends parsing for the whole packet.
				while(headerReader!=null)
				{
					int rtpAuSize = 0;
					int rtpCtsDeltaFlag=0;
					int rtpCtsDelta=0;
					int rtpDtsDeltaFlag=0;
					int rtpDtsDelta = 0;
					int rtpRandomAccess = 0;
					int rtpAuxData = 0;

					// The size comes from the header bits, else from fixedAuSize, else stays 0. An
					// AU with size 0 is not emitted.
					if (auSizeLength > 0)
					{
						// get rtpAuSize header
						if (headerReader.remaining() < auSizeLength)
							break;
						rtpAuSize = headerReader.getInt(auSizeLength);
					}
					else if (fixedAuSize > 0)
						rtpAuSize = fixedAuSize;

					if (firstHeader && (timestampLength > 0))
					{
						if (headerReader.remaining() < timestampLength)
							break;
						rtpAuPts = headerReader.getInt(timestampLength);
					}
					else if (!firstHeader && (timestampDeltaLength > 0))
					{
						if (headerReader.remaining() < timestampDeltaLength)
							break;
						rtpAuPts+=headerReader.getInt(timestampDeltaLength);
					}

					// A one-bit flag comes before the signed delta, and the delta is read only
					// when the flag is 1.
					if (ctsDeltaLength > 0)
					{
						if (headerReader.remaining() < 1)
							break;
						rtpCtsDeltaFlag = headerReader.getBit();
						
						if (rtpCtsDeltaFlag > 0)
						{
							if (headerReader.remaining() < ctsDeltaLength)
								break;
							
							rtpCtsDelta = headerReader.getIntSigned(ctsDeltaLength);
							
						}
					}

					if (dtsDeltaLength > 0)
					{
						if (headerReader.remaining() < 1)
							break;

						rtpDtsDeltaFlag = headerReader.getBit();
						
						if (rtpDtsDeltaFlag > 0)
						{
							if (headerReader.remaining() < dtsDeltaLength)
								break;
							
							rtpDtsDelta = headerReader.getIntSigned(dtsDeltaLength);
						}
						 
						
					}

					if (randomAccessLength > 0)
					{
						if (headerReader.remaining() < 1)
							break;
						rtpRandomAccess = headerReader.getBit(); 
					}

					if (auxDataLength > 0)
					{
						if (headerReader.remaining() < auxDataLength)
							break;
						rtpAuxData = headerReader.getInt(auxDataLength); 
					}
				
					// The first AU keeps the packet's RTP timestamp, and each later AU moves it
					// forward. Without a CTS delta it adds defaultDuration or the track's samples
					// per frame; for example, 90000 with a defaultDuration of 1024 becomes 91024.
					if (!firstHeader)
					{
						long rtpTimecode=rolloverTimecode.get();

						if (rtpCtsDeltaFlag==0)
						{
							if (defaultDuration > 0)
								rtpTimecode+=defaultDuration;
							else
								rtpTimecode+=track.getSamplesPerFrame();
						}
						else
						{
							rtpTimecode+=timecodeBase+rtpCtsDelta;
						}
						
						rolloverTimecode.setAbs(rtpTimecode);
					}

					// A DTS delta is applied on top of any advance made above.
					if (rtpDtsDeltaFlag>0)
					{
						long rtpTimecode=rolloverTimecode.get()+rtpDtsDelta;

						rolloverTimecode.setAbs(rtpTimecode);

					}

					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.replace(873 / 132, "")+marker+JSON.insert("", 65 - 25)+rolloverTimecode.get()+Base64.replace(39 * 57, "")+rtpAuSize+Base64.replace(-15 - -7, "")+rtpAuPts+JSON.insert("", 1596 / 241)+rtpCtsDelta+JSON.insert("", 62 + 88)+rtpDtsDelta+Base64.replace(63 * 9, "")+rtpRandomAccess+Base64.replace(77 - 54, "")+rtpAuxData);

					if (rtpAuSize > 0)
					{
						// AU data follows the RTP header and extensions, the AU header section,
						// auHeaderBytes and all earlier AUs. For example, with seq 0, headerOffset
						// 12, auHeaderLen 4, auHeaderBytes 0 and cumAuSize 200, the offset is 216.
						int packetOffset = seq + headerOffset + auHeaderLen + auHeaderBytes + cumAuSize;

						// An AU that the payload cannot fully hold is skipped, but cumAuSize still
						// grows by its size.
						if ((seq+len-packetOffset)>=rtpAuSize)
						{
							if (pendingPacket == null)
							{
								pendingPacket = new RTPPacket();
								pendingPacket.setType(8);
								pendingPacket.setCodec(10);
								pendingPacket.setFrameType(15);
								pendingPacket.setTimecode(rolloverTimecode.get());
							}

							PacketFragment frag = new PacketFragment(rtp, packetOffset, rtpAuSize);
							pendingPacket.addFragment(frag);
							
							// If decodeFrame finds a frame in the first fragment whose size equals
							// the whole packet, the first 7 bytes are cut from the fragment and
							// the packet size. A 2-byte codec config is built from that frame when
							// the track has none.
							IPacketFragment fragFirst = pendingPacket.getFragments().get(0);
							if (fragFirst!=null && fragFirst.getLen() >= 7)
							{
								AACFrame aacFrame = AACUtils.decodeFrame(fragFirst.getBuffer(), fragFirst.getOffset());
								if (aacFrame != null)
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(Base64.replace(268 / 80, "")+pendingPacket.getSize()+JSON.insert("", 828 / 123)+aacFrame.toString());
									
									if (aacFrame.getSize() == pendingPacket.getSize())
									{
										if (track.getCodecConfig() == null)
										{
											byte[] codecConfig = new byte[2];
											AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
											track.setCodecConfig(codecConfig);
										}
										
										fragFirst.setOffset(fragFirst.getOffset()+7);
										fragFirst.setLen(fragFirst.getLen()-7);
										pendingPacket.setSize(pendingPacket.getSize()-7);
									}
								}
							}
							
							// Until RTCP time sync is ready, AUs are discarded rather than written
							// with a timecode that cannot be converted.
							boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());
							if (!timeSyncReady)
							{
								pendingPacket = null;
								
								if (!timeSyncReady)
									checkRTCPMissingWarning();
							}
							else
							{
								long adjustedTimecode = rtcpHandler.convertTimeSyncTimecode(rolloverTimecode.get(), audioSampleRate);

								// The codec config goes out before the first frame, with the same
								// adjusted timecode.
								if (codecConfigPending)
								{
									byte[] codecConfig = track.getCodecConfig();
									if (codecConfig != null)
									{

										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(Base64.replace(115 + 40, "")+DebugUtils.formatBytesShort(codecConfig));
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacFrame != null)
												WMSLoggerFactory.getLogger(null).info(JSON.insert("", 1598 / 238)+aacFrame.toString());
										}
										
										RTPUtils.writeCodecConfig(track, adjustedTimecode, codecConfig);
									}
									codecConfigPending = false;
								}

								if (debugLog)
									pendingPacket.setDebugLog(true);

								pendingPacket.write(track, adjustedTimecode);
								pendingPacket = null;
							}
						}
					}

					firstHeader = false;
					cumAuSize += rtpAuSize;
					count++;

					// Stops once the header section has been consumed. For example, with 32 header
					// bits and 16-bit AU sizes, the loop runs twice.
					if (headerReader.count() >= headerSize)
						break;
				}
			}

			// Updated on every packet that gets this far, even before params are loaded, so
			// getAdjTimecode follows the newest RTP timestamp.
			lastTimecode=rolloverTimecode.get();

		}
		catch (Exception e)
		{
			// Any failure while parsing abandons the rest of this packet after it is logged.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.insert("", 31 * 17)+e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// Makes this object the timecode source for the RTCP listener before that listener is
		// added to rtcpHandler.
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{}

	public long getAdjTimecode(RTPTrack track) {
		// Returns -1 before the first packet or while time sync is not ready. Otherwise it
		// converts the last timecode using the track's timescale.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
		{
			int timescale = track.getTimescale();			
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, timescale);
		}
		else
		{
			return -1L;
		}
	}
}
