/*
 * Turns FLV-framed H.264 video packets, whose body after a 5-byte header holds length-prefixed NAL
 * units, into RTP payloads and builds the matching SDP description. The payloads are single NAL
 * unit packets, STAP-A aggregates or FU-A fragments. handleAMFPacket picks one of two strategies
 * once per instance. The single path scans a whole packet first, then sends either one STAP-A or
 * one packet per NAL unit; the multi path greedily groups consecutive small units in
 * pendingFragments and flushes them through emitPendingFragments. Every payload is queued as a
 * pending block with 12 leading bytes reserved for the RTP header, and writePendingBlocks sends
 * the queue at the end of each packet.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Largest payload, in bytes, that a NAL unit may have before it is split into FU-A fragments;
	 * it also caps the size of an aggregate built in either path.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * Multi path only: small NAL units of the current packet, held as buffer, offset and length,
	 * waiting to be packed by emitPendingFragments.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Multi path only: true splits an oversized NAL unit into evenly sized FU-A fragments, false
	 * into full maxPacketSize-2 fragments with a short last one.
	 */
	protected boolean isBalanced = true;
	/**
	 * Count and total NAL byte size of pendingFragments; emitPendingFragments does not reset them,
	 * so every caller zeroes both right after calling it.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * Last media timecode converted to the RTP timescale, -1 until the first media packet.
	 */
	protected long lastTimecode = -1L;
	
	/**
	 * Chooses the single path when true and the multi path when false; handleAMFPacket may replace
	 * it from a stream property on its first call.
	 */
	protected boolean singleOptimization = true;
	
	/**
	 * Set after the first handleAMFPacket call so the stream property is read only once, even when
	 * that first call had no stream or properties.
	 */
	protected boolean inited = false;
	
	/**
	 * Parts and decoded info of the latest AVC sequence header, replaced on each one; the info's
	 * nalUnitLen sets how many bytes prefix each NAL unit.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	public RTPPacketizerRFC3984H264()
	{
		// Dynamic RTP payload type used both for the RTP blocks and in the SDP lines.
		this.sdpTypeId = 97;
	}
	
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack videoTrack, AMFPacket amfPacket, long absTimecode)
	{
		// The option is read only on the first call; a null stream or property set keeps the
		// default of true and is not retried later.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties properties = stream.getProperties();
				
				if (properties != null)
				{
					singleOptimization = properties.getPropertyBoolean(Base64.replace(33 * 3, ""), singleOptimization);
				}
			}
			
			inited = true;
		}
		
		if (singleOptimization)
			return this.handleAMFPacketSingleOptimization(out, stream, videoTrack, amfPacket, absTimecode);
		
		return this.handleAMFPacketMultiOptimization(out, stream, videoTrack, amfPacket, absTimecode);
	}

	/**
	 * Multi path: sends RTCP first, so its bytes count even when the packet is then dropped, then
	 * walks the NAL units in order, aggregating small ones and fragmenting large ones, and sends
	 * all queued blocks at the end.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream out, IMediaStream stream, RTPTrack videoTrack, AMFPacket amfPacket, long absTimecode)
	{
		int bytesSent = 0;

		bytesSent += rtcpSender.sendRTCP(out, this, stream, videoTrack, amfPacket, absTimecode);
	
		try
		{
			// Nine bytes is the 5-byte FLV video header plus one 4-byte NAL length field.
			if (amfPacket.getSize() < 9)		// minimum size required
				return bytesSent;
			
			byte[] bufferArray = amfPacket.getData();
			int bodySize = amfPacket.getSize();
			int videoCodecId = amfPacket.getFirstByte();
			int packetType = amfPacket.getSecondByte();
			// For H.264 (FLV codec id 7) only AVC packet type 1 carries NAL units; for type 0, the
			// sequence header, the AVCC record after the 5-byte header is cached, and any other
			// type is dropped without sending media.
			if (FLVUtils.getVideoCodec(videoCodecId) == 7 && packetType != 1)
			{
				if (packetType == 0)
				{
					h264CodecConfigPart = H264Utils.breakApartAVCC(bufferArray, 5, bodySize-5);
					h264CodecConfigInfo = H264Utils.decodeAVCC(bufferArray, 5);
				}
				
				return bytesSent;
			}
			
			if (FLVUtils.isVideoCodecConfig(amfPacket))
				return bytesSent;

			int rtpVideoTimescale = videoTrack.getTimescale();
			int timeOffset = FLVUtils.getVideoTimecodeOffset(bufferArray);
			// The composition offset is added to the absolute millisecond time before scaling;
			// absTimecode 1000, offset 40 and a 90000 timescale give 1040*90000/1000 = 93600, and
			// the long arithmetic keeps the product from overflowing int.
			long timecode = (absTimecode + timeOffset) * rtpVideoTimescale / 1000;		// need to adjust the timecode by the rtp video timescale
			lastTimecode = timecode;
			
			// Four-byte NAL lengths are assumed until a sequence header provides the real size.
			int nalLenByteCount = 4;
			if (h264CodecConfigInfo != null)
				nalLenByteCount = h264CodecConfigInfo.nalUnitLen;

			int dataLen = 0;
			int offset = 5;
			// Each iteration reads one length prefix and the NAL unit after it; a whole length
			// field must fit for the loop to continue.
			while(offset + nalLenByteCount <= bodySize)
			{
	    		dataLen = BufferUtils.byteArrayToInt(bufferArray, offset, nalLenByteCount);
	    		offset += nalLenByteCount;
	    		
	    		// A zero, negative or overrunning length ends parsing of this packet, but units
	    		// already queued are still flushed below.
	    		if (dataLen <= 0 || (offset + dataLen) > bodySize)
	    			break;
	    		
	    		if (dataLen > maxPacketSize)
	    		{
	    			// Queued small units are emitted first so that packet order matches NAL unit
	    			// order in the stream.
	    			if (pendingCount > 0)
    				{
	    				this.emitPendingFragments(out, pendingCount, pendingSize, timecode);
	    				pendingCount = 0;
	    				pendingSize = 0;
    				}
	    			
	    			if (isBalanced)
	    			{
		    			// The fragment count is the ceiling of (dataLen-1)/(maxPacketSize-2): the
		    			// -1 drops the NAL header byte and the -2 leaves room for the FU indicator
		    			// and header. The average is the ceiling of (dataLen-1)/numPackets, so
		    			// dataLen 3000 gives 3 packets of 1000, 1000 and 999 bytes.
		    			int numPackets = (dataLen-1)/(maxPacketSize-2)+(((dataLen-1)%(maxPacketSize-2))>0?1:0);
		
		    			int avg_packet_size = (dataLen-1)/numPackets+(((dataLen-1)%numPackets)>0?1:0);
		    			
	    				// Copying starts after the original NAL header byte, whose NRI and type
	    				// are carried in the FU indicator and header instead.
	    				int copyOffset = 1;	// -1 because we handle the first byte for each fragment
	    				
	    				//TODO: select proper nal header based on the type of data were sending
	    				byte nalHeader = bufferArray[offset];
	    				byte nalType = (byte)(nalHeader & 0x1f);
	    				byte nri = (byte)(nalHeader & 0xE0);
	
	    				int count = 0;
			    		do 
			    		{
			    			int currentSize = avg_packet_size;
				    		if ((copyOffset + currentSize) > dataLen)
				    			currentSize = dataLen - copyOffset;
				    		
				    		// start the transmission of the packet and writing the header
				    		// (12-byte RTP header, then the 2-byte FU-A indicator and header)
			    			int newSize = 12 + 2 + currentSize;
			    			byte[] newArray = new byte[newSize];
				    		this.addPendingBlock(new RTPPacketizerBase.PendingBlock(newArray, newSize, timecode));
				    			    		
				    		// FU indicator: the original NRI bits with type 28 (FU-A).
				    		newArray[12] = (byte) (nri+28);
				    		// FU header: start bit 0x80 on the first fragment, end bit 0x40 on the
				    		// one that reaches dataLen, plus the original NAL type.
				    		newArray[13] = (byte) ((count==0?0x80:0)+((copyOffset+currentSize==dataLen)?0x40:0)+nalType);
				    		
				    		System.arraycopy(bufferArray, offset+copyOffset, newArray, 12+2, currentSize);
				    		
				    		count++;
				    		copyOffset += currentSize;
			    		} while (copyOffset < dataLen);
	    			}
	    			else
	    			{
	    				int copyOffset = 1;	// -1 because we handle the first byte for each fragment
	    				
	    				//TODO: select proper nal header based on the type of data were sending
	    				byte nalHeader = bufferArray[offset];
	    				byte nalType = (byte)(nalHeader & 0x1f);
	    				byte nri = (byte)(nalHeader & 0xE0);
	
	    				int count = 0;
			    		do 
			    		{
			    			// Fixed-size split: with dataLen 3000, the 2999 payload bytes go out
			    			// as 1358, 1358 and 283.
			    			int currentSize = maxPacketSize-2;
				    		if ((copyOffset + currentSize) > dataLen)
				    			currentSize = dataLen - copyOffset;
				    		
				    		// start the transmission of the packet and writing the header
			    			int newSize = 12 + 2 + currentSize;
			    			byte[] newArray = new byte[newSize];
				    		this.addPendingBlock(new RTPPacketizerBase.PendingBlock(newArray, newSize, timecode));
				    			    		
				    		newArray[12] = (byte) (nri+28);
				    		newArray[13] = (byte) ((count==0?0x80:0)+((copyOffset+currentSize==dataLen)?0x40:0)+nalType);
				    		
				    		System.arraycopy(bufferArray, offset+copyOffset, newArray, 12+2, currentSize);
				    		
				    		count++;
				    		copyOffset += currentSize;
			    		} while (copyOffset < dataLen);
	    			}
	    		}
	    		else
	    		{
	    			// if we have items pending and we cant add this fragment to the packet then finish the packet and queue it
	    			if ((1+(2*(pendingCount+1))+pendingSize+dataLen) > maxPacketSize)
	    			{
	    				this.emitPendingFragments(out, pendingCount, pendingSize, timecode);
	    				pendingCount = 0;
	    				pendingSize = 0;
	    			}

	    			// The fragment points into this packet's data array at the unit's offset.
	    			this.pendingFragments.add(new PacketFragment(bufferArray, offset, dataLen));
	    			pendingCount++;
	    			pendingSize += dataLen;
	    		}
	    		
	    		offset += dataLen;
	    		if (offset >= bodySize)
	    			break;
			}
			
			// Remaining units are emitted before returning, so an aggregate never mixes units from
			// packets with different timecodes.
			if (pendingCount > 0)
			{
				this.emitPendingFragments(out, pendingCount, pendingSize, timecode);
				pendingCount = 0;
				pendingSize = 0;
			}
			
			// Sends every block queued by this call and adds its bytes to the RTCP bytes.
			bytesSent += this.writePendingBlocks(out, videoTrack, this.sdpTypeId);			
		}
		catch(Exception e)
		{
			// Any exception is logged and the bytes counted so far are returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.replace(19 * 11, "") + e.toString());
			e.printStackTrace();
		}
		
		return bytesSent;
	}

	/**
	 * Empties pendingFragments into one block. A lone fragment becomes a single NAL unit packet
	 * with no STAP-A overhead; two or more become a STAP-A sized from fragmentCount and
	 * fragmentSize, so the caller's counters must match the list. Units of 10 and 20 bytes give
	 * 12+1+2*2+30 = 47 bytes.
	 */
	private final void emitPendingFragments(OutputStream out, int fragmentCount, int fragmentSize, long timecode)
	{
		int numFragments = this.pendingFragments.size();
		if (numFragments > 0)
		{
			if (numFragments == 1)
			{
				PacketFragment fragment = this.pendingFragments.remove(0);
				int newSize2 = 12 + fragment.getLen();
				byte[] newArray2 = new byte[newSize2];
				this.addPendingBlock(new RTPPacketizerBase.PendingBlock(newArray2, newSize2, timecode));
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), newArray2, 12, fragment.getLen());
			}
			else
			{
				int newSize2 = 12 + 1+(2*fragmentCount)+fragmentSize;
				byte[] newArray2 = new byte[newSize2];
				this.addPendingBlock(new RTPPacketizerBase.PendingBlock(newArray2, newSize2, timecode));	
			
				// NAL type 24 marks the payload as STAP-A.
				newArray2[12] = 0x18;								// STAP-A 
	
				int newOffset = 1;
				while(numFragments > 0)
				{
					PacketFragment fragment = this.pendingFragments.remove(0);
					// Each unit is preceded by its length as a 2-byte field.
					BufferUtils.intToByteArray(fragment.getLen(), newArray2, 12+newOffset, 2);
					newOffset+=2;
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), newArray2, 12+newOffset, fragment.getLen());
					newOffset+=fragment.getLen();
					numFragments--;
				}
			}
		}
	}
	
	/**
	 * Writes nothing and returns 0.
	 */
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack videoTrack)
	{
		return 0;
	}
	
	/**
	 * Builds the SDP media lines for the video track and returns them with the timescale and
	 * payload type. Format parameters, frame size and frame rate come from the AVCC record in
	 * videoConfigPacket when it decodes. Any fmtp or size still missing is then taken from the
	 * stream's own video track.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket videoPacket, AMFPacket videoConfigPacket, int resolutionHeight, int rtpTimeScale)
	{
		StringBuffer sb = new StringBuffer();
		
		// A timescale of zero or less falls back to 90000.
		if (rtpTimeScale <= 0)
			rtpTimeScale = 90000;

		try
		{
			String videoFormat = Base64.replace(282 / 49, "");
			String fmtp = null;
			String videoSize = null;
			double videoFrameRate = 0;
						
			boolean displayMode = false;
			
			// Display mode, read from the application's RTP properties, uses display width and
			// height in place of coded width and height.
			if (videoTrack != null)
			{
				RTPStream rtpStream = videoTrack.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
						displayMode = appInstance.getRTPProperties().getPropertyBoolean(JSON.insert("", 43 * 49), displayMode);
				}
			}
			
			long firstVideoTimecode = videoPacket==null?0:videoPacket.getAbsTimecode();
			// The AVCC record is parsed from after the 5-byte header only when the packet has at
			// least 7 bytes.
			if(videoConfigPacket != null && videoConfigPacket.getSize() >= 7)
			{
				int offset = 5;
				H264CodecConfigParts h264CodecConfigPart = H264Utils.breakApartAVCC(videoConfigPacket.getData(), offset, videoConfigPacket.getSize()-offset);
				if(h264CodecConfigPart != null)
				{
					try
					{
						H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(videoConfigPacket.getData(), offset);
						if(h264CodecConfigInfo != null)
						{
							double decodeFrameRate = h264CodecConfigInfo.frameRate;
							// A decoded frame rate of zero or less leaves the rate line out of the
							// SDP.
							if(decodeFrameRate > 0)
								videoFrameRate = decodeFrameRate;
								
							if (displayMode)
							{
								String decodeVideoSize = h264CodecConfigInfo.displayWidth+""+h264CodecConfigInfo.displayHeight;
								if(decodeVideoSize != null)
									videoSize = decodeVideoSize;
								
								String decodeFMTP = JSON.insert("", 36 + 62)+h264CodecConfigInfo.displayHeight+""+h264CodecConfigInfo.displayWidth;
								if(decodeFMTP != null)
									fmtp = decodeFMTP;
							}
							else
							{
								String decodeVideoSize = h264CodecConfigInfo.width+""+h264CodecConfigInfo.height;
								if(decodeVideoSize != null)
									videoSize = decodeVideoSize;
								
								String decodeFMTP = JSON.insert("", 23 * 45)+h264CodecConfigInfo.height+""+h264CodecConfigInfo.width;
								if(decodeFMTP != null)
									fmtp = decodeFMTP;
							}
						}
					}
					catch(Exception e) 
					{}
					
					// Decode failures above are swallowed, so profile-level-id and sprop parameter
					// sets are still added from the split-apart record; empty strings add nothing.
					String profileLevelId = h264CodecConfigPart.getProfileLevelIdStr();
					if(profileLevelId.length() > 0)
						videoFormat += Base64.replace(-35 - -23, "") + profileLevelId.toUpperCase();
					
					String spropParameterSets = h264CodecConfigPart.getSpropParameterSetsStr();
					if(spropParameterSets.length() > 0)
						videoFormat += JSON.insert("", 315 / 102) + spropParameterSets;
				}
			}
			
			// Only values still missing are filled from the stream's video track, and a size is
			// used only when both dimensions are positive.
			if (fmtp == null || videoSize == null)
			{
				if (stream != null)
				{
					RTPStream rtpStream = stream.getRTPStream();
					if (rtpStream != null)
					{
						RTPTrack streamVideoTrack = rtpStream.getVideoTrack();
						if (streamVideoTrack != null)
						{
							if(fmtp == null)
							{
								String rtpFMTP = streamVideoTrack.getTrackInfo(JSON.insert("", 57 + 105));
								if (rtpFMTP != null)
									fmtp = rtpFMTP;
							}
							
							if (videoSize == null)
							{
								int decodeWidth = streamVideoTrack.getFrameWidth();
								int decodeHeight = streamVideoTrack.getFrameHeight();
								
								if (displayMode)
								{
									decodeWidth = streamVideoTrack.getDisplayWidth();
									decodeHeight = streamVideoTrack.getDisplayHeight();
								}
								
								if(decodeWidth > 0 && decodeHeight > 0)
									videoSize = decodeWidth+""+decodeHeight;
							}
						}
					}
				}
			}
			
			int sdpTypeId = this.sdpTypeId;
			sb.append(JSON.insert("", 719 / 187) + sdpTypeId + JSON.insert("", 27 - -40) + rtpTimeScale + JSON.insert("", 57 + 89));
			sb.append(JSON.insert("", 23 - 56) + sdpTypeId + " " + videoFormat+Base64.replace(6 + 21, ""));
			// Optional lines are appended only for values that were found.
			if (fmtp != null)
				sb.append(JSON.insert("", -53 - -62)+fmtp+Base64.replace(16 + 107, ""));
			if (videoSize != null)
				sb.append(JSON.insert("", 64 - 47) + sdpTypeId + " " + videoSize + JSON.insert("", 55 * 41));
			if (videoFrameRate > 0)
				sb.append(Base64.replace(37 + 44, "") + videoFrameRate + JSON.insert("", 246 / 39));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.replace(11 * 23, "") + e.toString());
		}

		// The result is built even after an exception, holding whatever SDP text was appended
		// before it.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sb.toString());
		describeInfo.setTimescale(rtpTimeScale);
		describeInfo.setSDPTypeId(this.sdpTypeId);
		return describeInfo;
	}
	
	/**
	 * Single path: after RTCP, a first pass over the NAL units counts them, sums their STAP-A size
	 * and notes any unit over maxPacketSize. A second pass then writes either one STAP-A or one
	 * packet per unit, fragmenting the large ones.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream out, IMediaStream stream, RTPTrack videoTrack, AMFPacket amfPacket, long absTimecode)
	{
		int bytesSent = 0;

		bytesSent += rtcpSender.sendRTCP(out, this, stream, videoTrack, amfPacket, absTimecode);
	
		try
		{
			if (amfPacket.getSize() < 9)		// minimum size required
				return bytesSent;
			
			byte[] bufferArray = amfPacket.getData();
			int bodySize = amfPacket.getSize();
			int videoCodecId = amfPacket.getFirstByte();
			int packetType = amfPacket.getSecondByte();
			if (FLVUtils.getVideoCodec(videoCodecId) == 7 && packetType != 1)
			{
				if (packetType == 0)
				{
					h264CodecConfigPart = H264Utils.breakApartAVCC(bufferArray, 5, bodySize-5);
					h264CodecConfigInfo = H264Utils.decodeAVCC(bufferArray, 5);
				}
				
				return bytesSent;
			}
			
			if (FLVUtils.isVideoCodecConfig(amfPacket))
				return bytesSent;

			int rtpVideoTimescale = videoTrack.getTimescale();
			int timeOffset = FLVUtils.getVideoTimecodeOffset(bufferArray);
			long timecode = (absTimecode + timeOffset) * rtpVideoTimescale / 1000;		// need to adjust the timecode by the rtp video timescale
			lastTimecode = timecode;
			
			int nalLenByteCount = 4;
			if (h264CodecConfigInfo != null)
				nalLenByteCount = h264CodecConfigInfo.nalUnitLen;

			int dataLen = 0;
			int numNalUnits = 0;
			int offset = 5;
			
			boolean isFragmenting = false;
			
			// fragmentSize gains 2+dataLen per unit, so units of 20 and 500 bytes give 1+22+502 =
			// 525.
			int fragmentSize = 1;		// include room for the STAP-A header
			
			while(offset + nalLenByteCount <= bodySize)
			{
	    		dataLen = BufferUtils.byteArrayToInt(bufferArray, offset, nalLenByteCount);
	    		offset += nalLenByteCount;
	    		
	    		if (dataLen <= 0 || (offset + dataLen) > bodySize)
	    			break;
	    		
	    		numNalUnits++;
	    		
	    		fragmentSize += 2+dataLen;
	    		
	    		if (dataLen > maxPacketSize)
	    			isFragmenting = true;
	    		
	    		offset += dataLen;
	    		if (offset >= bodySize)
	    			break;
			}

			// If were not fragmenting and there is more than 1 NAL unit and if the size of
			// the combined nal units can fit in a single packet, then were packaging up the
			// nal packets into a single STAP-A, otherwise were sending a NALU per packet.
			//
			// TODO: implement packing of NALUs into MTU size packets so that we can fill up the packet as much as possible
			if (!isFragmenting && numNalUnits > 1 && fragmentSize <= maxPacketSize)
			{
				//--------------------------------------------------------------------------------
				
				int newPacketSize = 12 + fragmentSize;
				// A lone NAL unit is never aggregated; this STAP-A block is 12+fragmentSize bytes.
				byte[] newArray = new byte[newPacketSize];
	    		this.addPendingBlock(new RTPPacketizerBase.PendingBlock(newArray, newPacketSize, timecode));
				
	    		int writeOffset = 0;
	    		newArray[12+writeOffset] = 0x18; 	// STAP-A
	    		writeOffset += 1;
	    		
	    		// The rescan stops at the same units as the first pass, so writeOffset ends
	    		// exactly at fragmentSize.
	    		offset = 5;
				while(offset + nalLenByteCount <= bodySize)
				{
		    		dataLen = BufferUtils.byteArrayToInt(bufferArray, offset, nalLenByteCount);
		    		offset += nalLenByteCount;
		    		
		    		if (dataLen <= 0 || (offset + dataLen) > bodySize)
		    			break;
		    		
					BufferUtils.intToByteArray(dataLen, newArray, 12+writeOffset, 2);
		    		writeOffset += 2;
		    		
					System.arraycopy(bufferArray, offset, newArray, 12+writeOffset, dataLen);
					writeOffset += dataLen;
					
		    		offset += dataLen;
		    		if (offset >= bodySize)
		    			break;
				}
				
				//--------------------------------------------------------------------------------
			}
			else
			{
				//--------------------------------------------------------------------------------

	    		offset = 5;
				// Fallback: each unit within maxPacketSize is sent whole in its own packet, and
				// the others as FU-A fragments of maxPacketSize-2 payload bytes each.
				while(offset + nalLenByteCount <= bodySize)
				{
		    		dataLen = BufferUtils.byteArrayToInt(bufferArray, offset, nalLenByteCount);
		    		offset += nalLenByteCount;
		    		
		    		if (dataLen <= 0 || (offset + dataLen) > bodySize)
		    			break;
		    		
		    		if (dataLen <= maxPacketSize)
		    		{
						int newPacketSize = 12 + dataLen;
						byte[] newArray = new byte[newPacketSize];
			    		this.addPendingBlock(new RTPPacketizerBase.PendingBlock(newArray, newPacketSize, timecode));
						
						System.arraycopy(bufferArray, offset, newArray, 12, dataLen);
		    		}
		    		else
		    		{
	    				int copyOffset = 1;	// -1 because we handle the first byte for each fragment
	    				
	    				//TODO: select proper nal header based on the type of data were sending
	    				byte nalHeader = bufferArray[offset];
	    				byte nalType = (byte)(nalHeader & 0x1f);
	    				byte nri = (byte)(nalHeader & 0xE0);
	
	    				int count = 0;
			    		do 
			    		{
			    			int currentSize = maxPacketSize-2;
				    		if ((copyOffset + currentSize) > dataLen)
				    			currentSize = dataLen - copyOffset;
				    		
				    		// start the transmission of the packet and writing the header
			    			int newSize = 12 + 2 + currentSize;
			    			byte[] newArray = new byte[newSize];
				    		this.addPendingBlock(new RTPPacketizerBase.PendingBlock(newArray, newSize, timecode));
				    			    		
				    		newArray[12] = (byte) (nri+28);
				    		// The end bit is set once the copied bytes reach or pass dataLen.
				    		newArray[13] = (byte) ((count==0?0x80:0)+((copyOffset+currentSize>=dataLen)?0x40:0)+nalType);
				    		
				    		System.arraycopy(bufferArray, offset+copyOffset, newArray, 12+2, currentSize);
				    		
				    		count++;
				    		copyOffset += currentSize;
			    		} while (copyOffset < dataLen);
		    		}
		    		
		    		offset += dataLen;
		    		if (offset >= bodySize)
		    			break;
				}
				
				//--------------------------------------------------------------------------------
			}
						
			bytesSent += this.writePendingBlocks(out, videoTrack, this.sdpTypeId);			
		}
		catch(Exception e)
		{
			// The exception is logged and the bytes counted so far are returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(JSON.insert("", 461 / 100) + e.toString());
			e.printStackTrace();
		}
		
		return bytesSent;
	}
}
