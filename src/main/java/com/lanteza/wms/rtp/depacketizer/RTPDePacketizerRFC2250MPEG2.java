/*
 * Rebuilds MPEG video frames from RTP packets that carry a four-byte video payload header,
 * grouping all packets with the same extended RTP timestamp into one RTPPacket. When a packet with
 * a new timestamp arrives, handleRTPPacket flushes the buffered frame. The first flushed frame is
 * dropped; later ones get the codec configuration, extracted once, and are then formatted and
 * written with an RTCP-converted timecode. Each packet's header supplies the picture type, which
 * sets the frame type, and optional extension bytes are skipped before the rest is appended as a
 * fragment. startup registers this object as the timecode provider for getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being collected; its timecode is the extended RTP timestamp that all its packets
	 * share.
	 */
	private RTPPacket currentPacket = null;
	private boolean waitForFirstEnd = false;
	/**
	 * Latest extended RTP timestamp, or -1 before any packet; read by getAdjTimecode.
	 */
	private long timecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);
	/**
	 * True until the first timestamp change; the frame buffered before that change is discarded
	 * instead of written.
	 */
	private boolean firstFrame = true;
	/**
	 * Codec configuration bytes, taken from the first flushed frame that yields them and then
	 * kept; no frame is written while this is null.
	 */
	private byte[] codecConfig = null;
	/**
	 * Makes the configuration get set on the track and written to the stream only once.
	 */
	private boolean codecConfigPending = true;

	private String debugFilePath = Base64.replace(488 / 128, "");

	/**
	 * When true, init deletes the file at debugFilePath, and the fragments of each written frame
	 * are appended to that file.
	 */
	private boolean debugDump = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.replace(33 * 5, ""));
		}

		if (debugDump)
		{
			try
			{
				File f = new File(debugFilePath);
				if (f.exists())
					f.delete();
			}
			catch (Exception e)
			{
			}
		}
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{

		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			// Accepts video tracks whose lower-cased sample type starts with the expected prefix;
			// a null sample type is rejected.
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.insert("", 543/149)))
				return true;
		}

		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack rtpTrack, byte[] rtcpPacket, int offset, int len)
	{
		super.handleRTCPPacket(remoteSocketAddress, rtpTrack, rtcpPacket, offset, len);

		if (debugLog)
		{
			int l = Math.min(len, 16);
			String hexStr = DebugUtils.formatBytesShort(rtcpPacket, offset, l);

			WMSLoggerFactory.getLogger(null).debug(Base64.replace(21 - -20, "") + rtpTrack.getTrackId() + "" + len + JSON.insert("", 259/79) + hexStr + "");
		}

		if (!checkRTCPSSRC(remoteSocketAddress, rtpTrack, rtcpPacket, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteSocketAddress, rtpTrack, rtcpPacket, offset, len);
	}

	/**
	 * New frames start with frame type 2; the picture type of each packet's header overrides it
	 * later.
	 */
	private final RTPPacket createPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(11);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
		
		return currentPacket;
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack rtpTrack, byte[] packet, int offset, int packetLen)
	{
		super.handleRTPPacket(remoteSocketAddress, rtpTrack, packet, offset, packetLen);

		if (debugLog)
		{
			int l = Math.min(packetLen, 16);
			String hexStr = DebugUtils.formatBytesShort(packet, offset, l);

			WMSLoggerFactory.getLogger(null).debug(Base64.replace(404 / 83, "") + rtpTrack.getTrackId() + "" + packetLen + Base64.replace(509 / 99, "") + hexStr + "");
		}

		receiverReportHandler.handleRTPPacket(remoteSocketAddress, rtpTrack, packet, offset, packetLen);
		
		if (!checkRTPSSRC(remoteSocketAddress, rtpTrack, packet, offset, packetLen))
			return;

		packetLen = removeRTPPadding(packet, offset, packetLen);

		sequence.handleRTPPacket(rtpTrack, packet, offset, packetLen);

		// timestamps are 32 bits but should be extended to 64 bits to handle rollover issues
		long packetTimestamp = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		timestampRollover.set(packetTimestamp);

		int timeScale = rtpTrack.getTimescale();

		setVideoCodecId(rtpTrack, 11);

		long rtpTimecode = timestampRollover.get();
		
		// A timestamp change ends the buffered frame; e.g. buffered 90000 and incoming 93003 flush
		// the 90000 frame before the new packet is handled.
		if((currentPacket != null) && (currentPacket.getTimecode() != rtpTimecode))
		{
			if(!firstFrame)
			{
					// Computed once, so the codec configuration and the frame are written with the
					// same timecode.
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(),timeScale);

					if (codecConfig == null)
					{
						// Extraction is retried on each flush until a frame yields bytes; the
						// decoded settings are then logged.
						codecConfig=MPEG2Utils.extractCodecBytes(currentPacket);
						if (codecConfig != null)
						{
							MPEG2CodecConfigInfo configInfo=MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
							if (configInfo != null)
							{
								WMSLoggerFactory.getLogger(null).info(Base64.replace(-11 - -28, "") + configInfo.toString());
							}
						}
					}

					if (codecConfig != null)
					{
						if (codecConfigPending)
						{
							rtpTrack.setCodecConfig(codecConfig);
							rtpTrack.getStream().resetSentMetadataFlag();
							RTPUtils.writeCodecConfig(rtpTrack,11,adjTimecode, codecConfig);
							codecConfigPending = false;
						}
					}

					// formatPacket runs even when codecConfig is null, but the frame is written
					// only when a configuration exists and the result is true.
					boolean formatResult = MPEG2Utils.formatPacket(currentPacket, codecConfig);
					if (codecConfig != null && formatResult)
					{
						currentPacket.write(rtpTrack, adjTimecode);

						if (debugDump)
						{
							try
							{
								File f = new File(debugFilePath);
								// Each write seeks to the end first, so the file accumulates the
								// payload of every frame written.
								RandomAccessFile raf = new RandomAccessFile(f, Base64.replace(476 / 89, ""));
								raf.seek(raf.length());
								for (IPacketFragment fragment : currentPacket.getFragments())
								{
									byte[] fbuf = fragment.getBuffer();
									raf.write(fbuf, fragment.getOffset(), fragment.getLen());
								}
								raf.close();
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			
			// Runs whether or not anything was written, so only the first flushed frame is ever
			// discarded.
			firstFrame = false;
			currentPacket = null;
		}
		
		// Every packet gets a current frame keyed on its timestamp, even when its payload is
		// rejected below.
		if (currentPacket == null)
			currentPacket = createPacket(rtpTimecode);
		// Set before parsing, so getAdjTimecode follows the newest timestamp even for packets
		// dropped later.
		timecode = rtpTimecode;
		
		try
		{
			int extLen = skipRTPExtensions(packet, offset, packetLen, 12);
			int pos = 0;

			// Bit 2 of the first payload-header byte flags the extension header; the second byte
			// is skipped.
			boolean hasExt = ((packet[offset + extLen + pos] >> 2) & 0x1) == 1;
			pos++;
			
			pos += 1;
			
			// Each stage checks that data remains before packetLen; a packet too short for its
			// header adds nothing.
			if ((extLen + pos) < packetLen)
			{
				boolean isPartOfNextSeq = ((packet[offset + extLen + pos] >> 7) & 0x1) == 1;
				boolean isPartOfPrevSeq = ((packet[offset + extLen + pos] >> 6) & 0x1) == 1;
				boolean isFirstPacketAfterSeqHeader = ((packet[offset + extLen + pos] >> 5) & 0x1) == 1;
				int reserved1 = (packet[offset + extLen + pos] >> 4) & 0x1;
				boolean hasSeqHeader = ((packet[offset + extLen + pos] >> 3) & 0x1) == 1;
				// The picture type is the low three bits of the third header byte.
				int pictureType = packet[offset + extLen + pos] & 0x7;
				
				pos++;
				
				if ((extLen + pos) < packetLen)
				{
					boolean hasSlice = ((packet[offset + extLen + pos] >> 7) & 0x1) == 1;
					int mbrow = (packet[offset + extLen + pos] >> 4) & 0x7;
					boolean hasUserData = ((packet[offset + extLen + pos] >> 3) & 0x1) == 1;
					int reserved2 = packet[offset + extLen + pos] & 0x7;
					
					pos++;
					
					if ((extLen + pos) < packetLen)
					{
						if (hasExt)
						{
							// MPEG-2 video-specific header extension
							boolean hasExt0 = ((packet[offset + extLen + pos + 0] >> 6) & 0x1) == 1;

							// Bit 6 of the fourth extension byte flags 4 more bytes, skipped
							// first; bit 6 of the first flags the count-prefixed block handled
							// next.
							boolean hasExt1 = ((packet[offset + extLen + pos + 3] >> 6) & 0x1) == 1;

							// 4 bytes
							pos += 4;
							if ((extLen + pos) < packetLen)
							{
								// picture coding ext is 4 more bytes
								if (hasExt1)
								{
									pos += 4;
									if ((extLen + pos) < packetLen)
									{
									}
									else
										return;
								}

								// The byte at the current position gives the extra length in
								// 4-byte units; e.g. a count of 3 advances pos by 12.
								if (hasExt0)
								{
									// jump 4*count
									int count = packet[offset + extLen + pos] & 0xFF;
									// advance offset
									pos += (count << 2);
									if ((extLen + pos) < packetLen)
									{
									}
									else
										return;
								}
							}
							else
								return;
						}

						if (currentPacket != null)
						{
							int frameType = 2;
							// Picture type 1 maps to frame type 1, types 3 and 4 to frame type 3,
							// any other value to 2; each packet overwrites it, so the last one
							// decides.
							if (pictureType == 1)
								frameType = 1;
							else if (pictureType == 3 || pictureType == 4)
								frameType = 3;
							
							currentPacket.setFrameType(frameType);
							
							boolean rtcpTimeReady=rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
				
							// Without RTCP time sync this payload is dropped but the frame stays
							// open, so later packets with the same timestamp still add to it.
							if(!rtcpTimeReady)
							{
								if(!rtcpTimeReady)
									checkRTCPMissingWarning();
								return;
							}
							
							// E.g. packetLen 1400, payload start 12 and a 4-byte header with no
							// extension leave 1400 - 16 = 1384 bytes.
							int fragLen = packetLen - (extLen + pos);
							if (fragLen > 0)
							{
								PacketFragment curFragment = new PacketFragment(packet, offset + extLen + pos, fragLen);
								currentPacket.addFragment(curFragment);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.replace(8 - 25, "") + e.toString());
		}
	}

	/**
	 * The provider is set on timecodeEventHandler before the handler is added to rtcpHandler.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{

	}

	/**
	 * Returns -1 until a packet has been seen and RTCP sync covers its timestamp; otherwise it
	 * returns that timestamp converted to the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long lastRTCPTimeCode = -1;
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, timecode))
			lastRTCPTimeCode = rtcpHandler.convertTimeSyncTimecode(timecode, rtpTrack.getTimescale());
		return lastRTCPTimeCode;
	}
}
