/*
 * Serves an MP3 file as Smooth Streaming audio. indexEntry reads the stream once to fill an index
 * entry's audio media info, codec info and bitrates. It also cuts the play range into fixed-length
 * fragments keyed by start timecode. getAudioFragment later turns one of those fragments into
 * packets by reading MP3 frames from the inherited bitstream. Both methods hold the inherited lock
 * because they share and move the same read position. Of the setters, only the audio flag is kept;
 * the entry is always marked as not video and no video fragment is served.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javazoom.jl.decoder.Header;

public class MediaReaderMP3SmoothStreamer extends MediaReaderMP3 implements IMediaReaderSmoothStreamer
{
	/**
	 * Copied into the entry's audio flag at the end of indexEntry.
	 */
	private boolean isSmoothAudio = false;

	public void setSmoothVideo(boolean isVideo)
	{
	}

	public void setSmoothAudio(boolean isAudio)
	{
		this.isSmoothAudio = isAudio;
	}

	public void setSmoothStreamingMediaMajorVersion(int majorVersion)
	{
	}

	public void setSmoothStreamingMediaMinorVersion(int minorVersion)
	{
	}

	public void setHttpStreamerSession(IHTTPStreamerSession httpSession)
	{
	}

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		synchronized (lock)
		{
			try
			{
				SmoothStreamingMediaInfoAudio mediaInfo = entry.getMediaInfoAudio();
				// The first frame's sync header gives the wave format. The frame is then closed
				// and the stream rewound, so later reading starts again at the beginning. With no
				// frame, the wave format is left unset.
				Header h = bitstream.readFrame();
				if (h != null)
				{
					h.getSyncHeader(syncHeader);
					mediaInfo.setAudioWaveFormatEx(MP3Utils.mp3FrameToWaveFormatEX(syncHeader));
					bitstream.closeFrame();
				}
				bitstream.rewind();
				mediaInfo.setAudioSamplingRate(frequency);
				mediaInfo.setAudioChannels(channels);
				mediaInfo.setAudioPacketSize(channels << 1);
				// Scaled by 10000, the same factor applied to the fragment bounds below.
				mediaInfo.setAudioTrackDuration(duration * 10000L);

				// Bytes times 8000 over duration: 1,000,000 bytes over a duration of 62,500 gives
				// 128,000. A zero or negative duration yields 0 instead of dividing by zero.
				int bitrate = duration > 0 ? (int)(streamSize * 8L * 1000L / duration) : 0;
				mediaInfo.setAudioBitrate(bitrate);
				entry.setEntryBitrateAudio(bitrate);
				entry.setEntryBitrateTotal(bitrate);

				MediaCodecInfoAudio codecInfo = entry.getCodecInfoAudio();
				codecInfo.setAudioChannels(channels);
				codecInfo.setAudioSampleFrequency(frequency);
				codecInfo.setAudioSamplesPerFrame(samplesPerFrame);
				codecInfo.setCodecId(2);
				codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(layers));

				// A positive play duration clips the range at playStart + playDuration, never past
				// the file's duration; otherwise the range runs to the end.
				long endTime = entry.getPlayDuration() > 0 ? Math.min(duration, entry.getPlayStart() + entry.getPlayDuration()) : duration;
				SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
				// Fragments step by AUDIOFRAGMENTDURATION and the last one is cut at endTime. With
				// a step of 2000, start 0 and endTime 5000, the keys are 0, 20,000,000 and
				// 40,000,000, and the last fragment ends at 50,000,000. A start at or past endTime
				// leaves the map empty.
				for (long time = entry.getPlayStart(); time < endTime; time += MediaReaderH264SmoothStreamer.AUDIOFRAGMENTDURATION)
					frags.put(time * 10000L, new SmoothStreamerIndexBaseFrag(time * 10000L, Math.min(time + MediaReaderH264SmoothStreamer.AUDIOFRAGMENTDURATION, endTime) * 10000L));
				entry.setAudioFrags(frags);
				entry.setVideo(false);
				entry.setAudio(isSmoothAudio);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SmoothStreamer.class).error("MediaReaderMP3SmoothStreamer.indexEntry: " + e.toString());
			}
		}
	}

	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long streamTimecode, int trunTableEntryIndex)
	{
		// Only an exact key from indexEntry matches; a missing map or key returns null without
		// reading.
		SmoothStreamerIndexBaseFrag frag = entry.getAudioFrags() == null ? null : entry.getAudioFrags().get(streamTimecode);
		if (frag == null)
			return null;

		synchronized (lock)
		{
			try
			{
				long startTime = frag.timecode / 10000L;
				long audioTimecode = sample2TC(currentSample);
				// Reading continues from the current position when that position lies within the
				// first half of this fragment, as it does right after the previous fragment was
				// read. Otherwise the reader seeks to the fragment start. A null seek result
				// leaves the position unchanged.
				if (audioTimecode < startTime || audioTimecode >= startTime + MediaReaderH264SmoothStreamer.AUDIOFRAGMENTDURATION / 2)
				{
					PlaylistSeekResult seekResult = seek(startTime, 3);
					if (seekResult != null)
						setStreamPosition(seekResult.getStreamPos());
				}

				List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>();
				Header h = null;
				// The bound is checked before each read, so a frame that starts just before
				// endTimecode is still included.
				while (currentSample * 10000000L / frequency < frag.endTimecode && (h = bitstream.readFrame()) != null)
				{
					if (bitstream.framesize <= 0)
						break;
					byte[] frame = new byte[syncHeader.length + bitstream.framesize];
					h.getSyncHeader(syncHeader);
					System.arraycopy(syncHeader, 0, frame, 0, syncHeader.length);
					System.arraycopy(bitstream.frame_bytes, 0, frame, syncHeader.length, bitstream.framesize);
					bitstream.closeFrame();

					SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
					mediaPacket.setType(8);
					// Stamped with the frame's first sample before currentSample advances. At
					// 44100 Hz with 1152 samples per frame, the second frame gets 11,520,000,000 /
					// 44100 = 261,224.
					mediaPacket.setTimecode(currentSample * 10000000L / frequency);
					mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(frame, 0, frame.length));
					packets.add(mediaPacket);
					currentSample += samplesPerFrame;
				}
				return MediaReaderH264SmoothStreamer.toFragment(packets, frag);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SmoothStreamer.class).error("MediaReaderMP3SmoothStreamer.getAudioFragment: " + e.toString());
			}
		}
		return null;
	}

	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long streamTimecode, int trunTableEntryIndex)
	{
		return null;
	}
}
