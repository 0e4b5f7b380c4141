/*
 * Gives RTP depacketizers shared state and helpers that their own packet handlers call.
 * handleRTPPacket finds the packet whose sequence number matches the track's RTP-Info sequence. It
 * passes that packet's RTP timestamp, with the RTP-Info NTP time in milliseconds, to the RTCP
 * handler as the time-sync point. checkRTPSSRC and checkRTCPSSRC lock onto the first sender
 * address and SSRC and then reject packets that differ, and one ssrc field serves both. The
 * padding and extension helpers give where the payload ends and starts. init reads the properties,
 * so setProperties has to come first.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;

	// support for SSRC checking on RTP packets
	private long ssrc = -1;
	/**
	 * Shared by the RTP address check, the RTP SSRC check and the RTCP address check, so only the
	 * first of those mismatches is logged; the RTCP SSRC check has its own flag.
	 */
	private boolean mismatchWarned = false;
	private boolean rtcpMismatchWarned = false;
	protected boolean debugLog = false;
	
 	// Checking of SSRC
	private boolean firstRTPPacket = true;
	/**
	 * Both SSRC switches are overwritten from the track's stream settings on the first packet of
	 * each kind; the host addresses stay null, which turns the address check off, unless the
	 * stream asks for it.
	 */
	private boolean checkSSRC = true;
	private String rtpHostAddress = null;
	private boolean firstRTCPPacket = true;
	private boolean checkRTCPSsrcEnabled = true;
	private String rtcpHostAddress = null;
	
	// optional warning when no rtcp packets are recieved
	protected int rtcpMissingWarningTime = 6000;
	/**
	 * -1 means the missing-RTCP timer has not started; rtcpMissingWarningTime is in milliseconds,
	 * and zero or less turns the warning off.
	 */
	protected long lastRTCPCheckTime = -1;
	protected static final String RTCPWAITING_WARNING = "";

	protected WMSProperties properties = new WMSProperties();
	
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	
	/**
	 * Latch flags so each codec id is published to the track once, by the first call.
	 */
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;
	
	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();

	/**
	 * If bit 0x20 of the first byte is set, the last byte is the pad count to drop: 172 bytes
	 * ending in 0x04 give 168. A pad count larger than the packet clamps to 0, and an empty packet
	 * returns 0.
	 */
	protected int removeRTPPadding(byte[] buffer, int offset, int bytesRead)
	{
		boolean padding = bytesRead > 0 && ((buffer[offset + 0] >> 5) & 1) == 1;
		int bufferPosition = bytesRead;
		if (padding && bufferPosition > 0)
		{
			int padCount = buffer[offset + bufferPosition-1] & 0xFF;
			bufferPosition -= padCount;
			if (bufferPosition < 0)
				bufferPosition = 0;
		}
		return bufferPosition;
	}
	
	/**
	 * Only a packet of at least the 12-byte fixed header whose sequence number (bytes 2-3) equals
	 * the track's RTP-Info sequence is used; its timestamp (bytes 4-7) is paired with the RTP-Info
	 * NTP time.
	 */
	public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] buffer, int offset, int bytesRead)
	{
		long rtpInfoSeq = track.getRTPInfoSeq();
		if (rtpInfoSeq >= 0 && bytesRead >= 12 && BufferUtils.byteArrayToLong(buffer, offset + 2, 2) == rtpInfoSeq)
		{
			long rtpTimestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
			long ntpTime = track.getRTPInfoNTPTime();

			// derive npt using a 64bit value which is simulated using byte arrays to emulate an unsigned long
			byte[] temp = new byte[9];	
			// The zero lead byte keeps BigInteger non-negative when the top bit of the 64-bit time
			// is set, so the value reads as unsigned.
			temp[0] = 0;
			BufferUtils.longToByteArray(ntpTime, temp, 1, 8);					

			BigInteger bigIntTime = new BigInteger(temp);							
	        BigDecimal bigDecTime = new BigDecimal(bigIntTime);
	        BigDecimal bigDec2 = new BigDecimal((double)0x100000000L);

	        // Dividing by 2^32 and multiplying by 1000 gives milliseconds: 0x0000000280000000
	        // becomes 2.5 and so npt 2500.
	        BigDecimal bigDecTime2 = bigDecTime.divide(bigDec2);
	        double d = bigDecTime2.doubleValue()*1000.0;
	        long npt = Math.round(d);

			rtcpHandler.setTimeSyncValues(track, npt, rtpTimestamp);

			// Clearing the sequence stops later packets from applying the same sync point again.
			track.setRTPInfoSeq(-1);
		}
	}

	public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] packet, int offset, int length)
	{
	}
	
	protected void setVideoCodecId(RTPTrack track, int codecId)
	{
		if (!setVideoCodecId)
		{
			track.setPublishVideoCodecId(codecId);
			setVideoCodecId = true;
		}
	}

	protected void setAudioCodecId(RTPTrack track, int codecId)
	{
		if (!setAudioCodecId)
		{
			track.setPublishAudioCodecId(codecId);
			setAudioCodecId = true;
		}
	}
	
	/**
	 * Sets properties for depacketizer 
	 * @param properties Properties
	 */
	public void setProperties(WMSProperties properties)
	{
		// Merges into the existing map, so keys passed in overwrite same-named ones and the rest
		// remain.
		this.properties.putAll(properties);
	}

	/**
	 * Gets properties for depacketizer
	 * @return Properties
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		
		// The factory calls setProperties before init, so a configured value here overrides the
		// 6000 ms default.
		rtcpMissingWarningTime = properties.getPropertyInt(Base64.replace(26 + 5, ""), rtcpMissingWarningTime);
		
		initDebugLog();
	}

	protected void initDebugLog()
	{
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}

	/**
	 * The first call only starts the clock; later calls warn once more than rtcpMissingWarningTime
	 * ms have passed and restart it, so with 6000, calls at 0 and 7000 ms warn once, at 7000.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
			lastRTCPCheckTime = System.currentTimeMillis();
		else
		{
			if (rtcpMissingWarningTime > 0 && System.currentTimeMillis() - lastRTCPCheckTime > rtcpMissingWarningTime)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.replace(635 / 118, ""));
				lastRTCPCheckTime = System.currentTimeMillis();
			}
		}		
	}
	
	/**
	 * Returns false for a packet to drop: one from a host other than the first RTP sender when
	 * address checking is on, or one whose SSRC differs from the first seen when SSRC checking is
	 * on.
	 */
	public boolean checkRTPSSRC(SocketAddress remoteSocketAddress, RTPTrack track, byte[] buffer, int offset, int bytesRead)
	{
		if (firstRTPPacket)
		{
			checkSSRC = track.getRTPStream().isCheckSSRC();

			if (track.getRTPStream().isCheckIpAddr())
				if (remoteSocketAddress != null && remoteSocketAddress instanceof InetSocketAddress)
					rtpHostAddress = ((InetSocketAddress)remoteSocketAddress).getAddress().getHostAddress();
			
			firstRTPPacket = false;
		}

		boolean checkIpAddrOK = true;
		
		// make sure the packets are coming from the appropriate ip address
		if (rtpHostAddress != null)
		{
			if (remoteSocketAddress != null && remoteSocketAddress instanceof InetSocketAddress && ! ((InetSocketAddress)remoteSocketAddress).getAddress().getHostAddress().equals(rtpHostAddress))
			{
				checkIpAddrOK = false;
			
				if (!checkIpAddrOK && !mismatchWarned){
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.replace(43 * 31, "") + ((InetSocketAddress)remoteSocketAddress).getAddress().getHostAddress() + "" + rtpHostAddress);
					mismatchWarned = true;
				}
			}
		}

		// make sure the packets are from the determined ssrc
		boolean checkSsrcOK = true;
		if (checkSSRC)
		{
			checkSsrcOK = false;
			long localSsrc = BufferUtils.byteArrayToLong(buffer, offset+8, 4);
			// The ssrc field is shared with checkRTCPSSRC, so whichever packet type arrives first
			// fixes the expected SSRC for both.
			if (ssrc == -1)
			{
				ssrc = localSsrc;
				checkSsrcOK = true;
			}
			else if (localSsrc == ssrc)
				checkSsrcOK = true;

			if (!checkSsrcOK)
			{
				if (!mismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.replace(14 + 56, "") + Long.toHexString(ssrc) + "" + Long.toHexString(localSsrc));
					mismatchWarned = true;
				}
			}
		}
		
		return checkIpAddrOK && checkSsrcOK;
	}

	public boolean checkRTCPSSRC(SocketAddress remoteSocketAddress, RTPTrack track, byte[] buffer, int offset, int bytesRead)
	{
		if (firstRTCPPacket)
		{
			checkRTCPSsrcEnabled = track.getRTPStream().isCheckSSRC();

			if (track.getRTPStream().isCheckIpAddr())
				if (remoteSocketAddress != null && remoteSocketAddress instanceof InetSocketAddress)
					rtcpHostAddress = ((InetSocketAddress)remoteSocketAddress).getAddress().getHostAddress();
			
			firstRTCPPacket = false;
		}

		boolean checkIpAddrOK = true;
		
		// make sure the packets are coming from the appropriate ip address
		if (rtcpHostAddress != null)
		{
			if (remoteSocketAddress != null && remoteSocketAddress instanceof InetSocketAddress && ! ((InetSocketAddress)remoteSocketAddress).getAddress().getHostAddress().equals(rtcpHostAddress))
			{
				checkIpAddrOK = false;
			
				if (!checkIpAddrOK && !mismatchWarned){
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.replace(101 + 40, "") + ((InetSocketAddress)remoteSocketAddress).getAddress().getHostAddress() + "" + rtpHostAddress);
					mismatchWarned = true;
				}
			}
		}

		// make sure the packets are from the determined ssrc
		boolean checkSsrcOK = true;
		if (checkRTCPSsrcEnabled)
		{
			checkSsrcOK = false;
			// In RTCP the sender SSRC sits at bytes 4-7, after the 4-byte common header.
			long localSsrc = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
			if (ssrc == -1)
			{
				ssrc = localSsrc;
				checkSsrcOK = true;
			}
			else if (localSsrc == ssrc)
				checkSsrcOK = true;

			if (!checkSsrcOK)
			{
				if (!rtcpMismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.insert("", 68 + 77) + Long.toHexString(ssrc) + "" + Long.toHexString(localSsrc));
					rtcpMismatchWarned = true;
				}
			}
		}
		
		return checkIpAddrOK && checkSsrcOK;
	}
	
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack track)
	{
		if (track.getStream().getAppInstance() == null)
			return;
		
		String className = properties.getPropertyStr(JSON.insert("", 10 - 38));
		if (className != null)
		{
			try
			{
				Class<?> c = Class.forName(className);
				if (c != null)
				{
					// The class needs a public no-argument constructor and must implement
					// IRTCPEventNotify; otherwise the exception is logged below and no listener is
					// added.
					IRTCPEventNotify rtcpEventNotify = (IRTCPEventNotify)c.newInstance();
					if (rtcpEventNotify != null)
					{
						rtcpEventNotify.setTimecodeProvider(timecodeProvider);
						rtcpHandler.addEventListener(rtcpEventNotify);
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.replace(61 - 52, "") + className);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(JSON.insert("", 19 * 29) + className);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.insert("", 53 * 27) + e.toString());
			}
		}		
	}
	
	/**
	 * The extension, flagged by bit 0x10 of the first byte, has a 4-byte header whose length at
	 * start+2 counts 32-bit words: start 12 with length 2 gives 12 + (2+1)*4 = 24. An end at or
	 * past bytesRead falls back to start.
	 */
	public int skipRTPExtensions(byte[] buffer, int offset, int bytesRead, int start)
	{
		int extStart = start;
		boolean extension = ((buffer[offset + 0] >> 4) & 1) == 1;
		if (extension)
		{
			extStart += (((buffer[offset+extStart+2] & 0xFF) << 8) + (buffer[offset+extStart+3] & 0xFF) + 1) << 2;
			if (extStart >= bytesRead)
			{
				extStart = start;
			}
		}	
		return extStart;
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return receiverReportHandler;
	}

}
