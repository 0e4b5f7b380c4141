/*
 * Estimates the audio and video bitrates of an incoming stream during a short start-up window.
 * Each packet goes to handlePacket: audio and video packets, except codec-config packets, go to a
 * per-track CalculatorValues that sums byte counts and clamped timecode gaps, and data packets go
 * to inspectOnMetaData, which records any declared rates. Calculation ends when both declared
 * rates are known or the wall-clock window has passed. The getters then return a declared rate if
 * one was seen, and the measured one otherwise. init should run before packets arrive so the
 * configured limits apply.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator {

	protected boolean calculating = true;
	protected long startTimecode = -1;
	/**
	 * Wall-clock length of the measurement window in milliseconds, compared against
	 * System.currentTimeMillis in handlePacket.
	 */
	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;
	
	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();
	
	protected boolean haveAudioDataRate = false;
	protected int audioDataRate = -1;

	protected boolean haveVideoDataRate = false;
	protected int videoDataRate = -1;
	
	/**
	 * Per-track accumulator. A packet's size is added only when the next packet arrives, paired
	 * with the gap to it, so the bytes of the latest packet are never in the total.
	 */
	class CalculatorValues
	{
		long firstTimecode = -1;
		long lastTimecode = -1;
		int lastSize = -1;
		long totalBytes = -1;
		long totalDuration = -1;
		int defaultDuration = 30;
		int maxDuration = 1000;
		String streamKey = "";
		
		public void handlePacket(IMediaStream inStream, AMFPacket audioPacket)
		{
			long packetAbsTimecode = audioPacket.getAbsTimecode();
			int bufferSize = audioPacket.getSize();
			if (firstTimecode < 0)
				firstTimecode = packetAbsTimecode;
			else
			{
				long deltaTimecode = packetAbsTimecode-lastTimecode;	
				// A gap that goes backwards or is longer than maxDuration is replaced by
				// defaultDuration. With the defaults, a 1500 ms jump counts as 30 ms, so a pause
				// or timecode reset does not dilute the rate.
				if (deltaTimecode < 0)
					deltaTimecode = defaultDuration;
				else if (deltaTimecode > maxDuration)
					deltaTimecode = defaultDuration;
				totalDuration += deltaTimecode;
				totalBytes += lastSize;
			}
			lastTimecode = packetAbsTimecode;
			lastSize = bufferSize;
		}
		
		public long getBitrate()
		{
			// Result is in bits per second: 3750 bytes over 1000 ms gives 8*3750*1000/1000 =
			// 30000. Zero is returned until a positive duration has accumulated.
			if (totalDuration > 0)
				return (8*totalBytes*1000)/totalDuration;
			return 0;
		}

	}
	
	public TranscoderSessionBitrateCalculator()
	{
		
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream inStream)
	{
		WMSProperties props = liveStreamTranscoder.getProperties();
		// Each property falls back to the current field value when unset, so the field
		// initialisers act as the defaults.
		bitrateCalculatorDuration = props.getPropertyInt(Base64.replace(2+50,""), bitrateCalculatorDuration);
		bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(Base64.replace(788/230,""), bitrateCalculatorDefaultAudioDuration);
		bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(Base64.replace(-40+27,""), bitrateCalculatorDefaultVideoDuration);
		bitrateCalculatorMaxAudioDuration = props.getPropertyInt(JSON.insert("",36+4), bitrateCalculatorMaxAudioDuration);
		bitrateCalculatorMaxVideoDuration = props.getPropertyInt(Base64.replace(640/180,""), bitrateCalculatorMaxVideoDuration);
		// Each track adds its own suffix to this shared key below, so the audio and video
		// accumulators carry distinct keys.
		String streamKey = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName();
		
		audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
		audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
		audioValues.streamKey = streamKey+Base64.replace(57*29,"");
		videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
		videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
		videoValues.streamKey = streamKey+Base64.replace(49+17,"");
	}

	public void inspectOnMetaData(IMediaStream inStream, AMFPacket dataPacket)
	{
		OnMetadataBasic od = FLVUtils.getOnMetadataData(dataPacket);
		
		if (od != null)
		{
			if (od.audiodatarate > 0)
			{
				haveAudioDataRate = true;
				// Declared rates are multiplied by 1024, so a declared 128 becomes 131072. Once
				// set, they take precedence over the measured values in the getters.
				audioDataRate = (int)(od.audiodatarate*1024);
			}
			if (od.videodatarate > 0)
			{
				haveVideoDataRate = true;
				videoDataRate = (int)(od.videodatarate*1024);
			}
		}
	}
	
	public void handlePacket(IMediaStream inStream, AMFPacket packet)
	{
		// The window is timed in server wall-clock time from the first packet seen, not from
		// stream timecodes.
		long currentTimecode = System.currentTimeMillis();
		if (startTimecode < 0)
			startTimecode = currentTimecode;

		switch (packet.getType())
		{
			case 8: // audio
			{
				// Codec-config packets are skipped so their size and timecode do not enter the
				// totals.
				if (!FLVUtils.isAudioCodecConfig(packet))
				{
					audioValues.handlePacket(inStream, packet);
				}
			}
			break;

			case 9: // video
			{
				if (!FLVUtils.isVideoCodecConfig(packet))
				{
					videoValues.handlePacket(inStream, packet);
				}
			}
			break;

			case 18: // data
			{
				inspectOnMetaData(inStream, packet);
			}
			break;
		}
		
		// Tested after every packet. Nothing in this class sets calculating back to true except
		// setCalculating, though packets keep accumulating after it turns false.
		if ((haveAudioDataRate && haveVideoDataRate) || currentTimecode-startTimecode > bitrateCalculatorDuration)
			calculating = false;

	}
		
	public boolean isCalculating()
	{
		return calculating;
	}

	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}

	public long getVideoBitrate()
	{
		// A declared metadata rate wins over the measured estimate, even if the stream's real rate
		// differs.
		if (haveVideoDataRate)
			return videoDataRate;
		
		return videoValues.getBitrate();
	}

	public long getAudioBitrate()
	{
		if (haveAudioDataRate)
			return audioDataRate;
		return audioValues.getBitrate();
	}
	
}
