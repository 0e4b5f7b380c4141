/*
 * Splits the Speex audio carried in FLV-style AMF packets into RTP payload blocks and builds the
 * SDP description for the track. handleAMFPacket first lets rtcpSender emit any RTCP, then cuts
 * the payload after the one-byte audio header into chunks of at most maxPacketSize bytes. Each
 * chunk is padded to a multiple of 4, queued with addPendingBlock and written by
 * writePendingBlocks under sdpTypeId. getDescribeInfo sets timescale and channels and returns them
 * with the SDP text.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer {

	/**
	 * Upper bound on payload bytes per block, not counting the 12 header bytes reserved in front
	 * of it.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

	/**
	 * Both stay -1 until getDescribeInfo fills them in.
	 */
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerSpeex() {
		// 96 is the first value of the dynamic RTP payload type range.
		sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long absTimecode) {

		int outputBytes = 0;
		// RTCP goes out ahead of the media, and its byte count is part of the returned total.
		outputBytes += this.rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, absTimecode);

		try {
			// Needs the header byte plus at least one payload byte, so the do-while below always
			// has data to copy.
			if (amfPacket.getSize() >= 2) {

				int audioSampleType = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

				// 11 is the FLV codec id for Speex
				if (audioSampleType == 11) {

					byte bytes[] = amfPacket.getData();

					// Skips the FLV audio header byte, which holds the codec id and format flags,
					// not Speex data.
					int offset = 1;

					int bytesLeft = amfPacket.getSize() - offset;
					int timeScaleHz = track.getTimescale();
					int bytesUsed = 0;
					do {
						// Takes a full chunk or whatever remains; a 3001-byte packet leaves 3000
						// payload bytes, cut as 1438, 1438 and 124.
						int packetSize = maxPacketSize > (bytesLeft - bytesUsed) ? (bytesLeft - bytesUsed) : maxPacketSize;
						int payloadPadding = 0;
						// Rounds the payload up to a 4-byte boundary: 1438 % 4 = 2 gives 2 padding
						// bytes, while 124 needs none.
						if ((packetSize % 4) > 0)
							payloadPadding = 4 - (packetSize % 4);

						// The first 12 bytes are the size of the fixed RTP header; they are left
						// empty here.
						int output_size = 12 + packetSize + payloadPadding;
						byte output[] = new byte[output_size];

						// Converts milliseconds to track clock ticks, e.g. 2000 ms at 16000 Hz
						// gives 32000; every chunk of one packet gets the same timecode.
						long timecode = absTimecode * timeScaleHz / 1000;
						addPendingBlock(new PendingBlock(output, output_size, timecode));

						System.arraycopy(bytes, offset + bytesUsed, output, 12, packetSize);

						// add padding
						for (int i = 0; i < payloadPadding; i++) {
							// Padding is 0x7f in the first byte and 0xff in any that follow.
							output[12 + packetSize + i] = (byte) (i == 0 ? 0x7f : 0xff);
						}

						bytesUsed += packetSize;
					} while (bytesUsed < bytesLeft);

					// Sends every block queued in the loop above and adds the bytes written to the
					// total.
					outputBytes += writePendingBlocks(outputStream, track, this.sdpTypeId);
				}
			}
		} catch (Exception ex) {
			// Errors are logged and swallowed, so the caller still gets the byte count reached so
			// far.
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(JSON.insert("", 31 * 55)+ex.toString());
			ex.printStackTrace();
		}

		return outputBytes;
	}

	/**
	 * Nothing is held back between calls, so there is nothing to flush and 0 is returned.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track) {
		int outputBytes = 0;
		return outputBytes;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioPacket, AMFPacket videoPacket, int defaultAudioTimescale, int defaultVideoTimescale) {
		StringBuffer buf = new StringBuffer();

		// Mono by default; bit 0 of the FLV audio header byte is the stereo flag and raises this
		// to 2.
		this.channels = 1;

		// The timescale comes from the defaultVideoTimescale argument; 16000 replaces a value of 0
		// or less only when an audio packet is given.
		this.timescale = defaultVideoTimescale;
		try {
			if (audioPacket != null) {
				byte[] audio = audioPacket.getData();
				int size = audioPacket.getSize() - 1;

				if (this.timescale <= 0)
					this.timescale = 16000;

				if ((audio[0] & 0x01) == 0x01)
					this.channels = 2;
			}

			// The SDP text is built from the payload type, the timescale and the channel count.
			buf.append(Base64.replace(21 * 7, "") + this.sdpTypeId + Base64.replace(55 + 98, "") + this.timescale + "" + this.channels + JSON.insert("", 59 * 29));

		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(JSON.insert("", 50 + 14)+ ex.toString());
		}

		// The info is built even after an exception, using whatever text buf holds by then.
		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(buf.toString());
		info.setTimescale(this.timescale);
		info.setChannels(this.channels);
		info.setSDPTypeId(this.sdpTypeId);
		return info;
	}
}
