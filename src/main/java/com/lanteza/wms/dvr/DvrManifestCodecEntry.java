package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> loggerClass = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;

	/**
	 * Creates a DVR manifest Codec Entry
	 * @param index Index for this entry.
	 * @param dvrStart DVR start time for this entry.
	 * @param packetTime Packet time for this entry.
	 * @param utcTime UTC time for this entry.
	 * @param codecAudio Audio codec information.
	 * @param codecVideo Video codec information.
	 * */
	public DvrManifestCodecEntry(int index, long dvrStart, long packetTime, long utcTime, MediaCodecInfoAudio codecAudio, MediaCodecInfoVideo codecVideo)
	{
		// codec entries use type 999 and have no duration
		super(999, index, dvrStart, dvrStart, packetTime, utcTime);

		this.videoCodec = codecVideo;
		this.audioCodec = codecAudio;
	}

	/**
	 * Get the video codec information.
	 * @return Video codec information.
	 * */
	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}

	/**
	 * Get the audio codec information.
	 * @return Audio codec information.
	 * */
	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void serialize(DataOutputStream o)
	{
		try
		{
			// version of the format
			o.writeByte(DvrManifestEntry.SERIALIZE_CURRENT_VERSION);

			// write out the type of the entry
			o.writeInt(type);
			// write out the index
			o.writeInt(index);

			// write out the start timecode
			o.writeLong(dvrStart);
			// write out the packet time
			o.writeLong(packetTime);

			// write out the UTC start time
			o.writeLong(utcTime);

			// write out the video codec
			if (videoCodec == null)
			{
				o.writeInt(0);
			}
			else
			{
				int codecInfoVideoSize = videoCodec.getSerializeSize();
				byte[] codecInfoVideoBytes = new byte[codecInfoVideoSize];
				videoCodec.serialize(codecInfoVideoBytes, 0);
				o.writeInt(codecInfoVideoSize);
				o.write(codecInfoVideoBytes);
			}

			// write out the audio codec
			if (audioCodec == null)
			{
				o.writeInt(0);
			}
			else
			{
				int codecInfoAudioSize = audioCodec.getSerializeSize();
				byte[] codecInfoAudioBytes = new byte[codecInfoAudioSize];
				audioCodec.serialize(codecInfoAudioBytes, 0);
				o.writeInt(codecInfoAudioSize);
				o.write(codecInfoAudioBytes);
			}

		}

		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace(821 / 158, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		String initialText = getCommonInitialTextRepString();
		String audioTagText = String.format(JSON.insert("", 35 + 29), JSON.insert("", -8 - 8),
				encodeBytes(audioCodec == null ? null : audioCodec.serialize()), Base64.replace(39 * 21, ""),
				encodeBytes(videoCodec == null ? null : videoCodec.serialize()));

		String closingText = Base64.replace(1610 / 252, "");

		return initialText + audioTagText + closingText;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.replace(17 + 121, ""), JSON.insert("", 180 / 43), type, index, dvrStart, dvrStop, videoCodec, audioCodec);
	}

}
