/*
 * Reads an H.264 MP4 file through the base class's container and cursor and serves it as Smooth
 * Streaming fragments. indexEntry fills an index entry with codec and media info, bitrates and two
 * fragment maps, with video key frames and fixed audio steps as fragment starts. It also sets
 * codecConfigParts and nalUnitLen, which getFragment relies on, so it must run first.
 * getAudioFragment and getVideoFragment find the fragment that starts at the requested timecode
 * and read its packets through the base fillChunk methods. They turn those packets into media
 * packets and pass them to toFragment for the moof and mdat header. Indexing and reading share the
 * base lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class MediaReaderH264SmoothStreamer extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer
{
	// audio fragments are cut about as long as the usual key-frame group
	static final long AUDIOFRAGMENTDURATION = 2000;

	private boolean isSmoothVideo = false;
	private boolean isSmoothAudio = false;
	/**
	 * Below 2, getFragment splits each video frame into delimited NAL units; at 2 or more, a frame
	 * goes out as one piece.
	 */
	private int smoothStreamingMediaMajorVersion = 2;
	private IHTTPStreamerSession httpSession = null;
	private H264CodecConfigParts codecConfigParts = null;
	// first sample of each fragment by its start timecode (100 ns units)
	private TreeMap<Long, Long> videoSamples = new TreeMap<Long, Long>();
	/**
	 * Same mapping for audio. Both maps live on the reader, so every entry it indexes adds to
	 * them.
	 */
	private TreeMap<Long, Long> audioSamples = new TreeMap<Long, Long>();

	public void setSmoothVideo(boolean isVideo)
	{
		this.isSmoothVideo = isVideo;
	}

	public void setSmoothAudio(boolean isAudio)
	{
		this.isSmoothAudio = isAudio;
	}

	public void setSmoothStreamingMediaMajorVersion(int majorVersion)
	{
		this.smoothStreamingMediaMajorVersion = majorVersion;
	}

	public void setSmoothStreamingMediaMinorVersion(int minorVersion)
	{
	}

	public void setHttpStreamerSession(IHTTPStreamerSession httpSession)
	{
		this.httpSession = httpSession;
	}

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		synchronized (lock)
		{
			try
			{
				QTAtomtrak trakv = isSmoothVideo ? container.getMoovAtom().getVideoTrack(trackIndexVideo) : null;
				QTAtomtrak traka = isSmoothAudio ? container.getMoovAtom().getAudioTrack(trackIndexAudio) : null;
				// Play start and duration are in milliseconds and become 100 ns units, so 5000 ms
				// gives 50,000,000. A duration of 0 or less leaves the end open.
				long startTime = entry.getPlayStart() * 10000L;
				long endTime = entry.getPlayDuration() > 0 ? startTime + entry.getPlayDuration() * 10000L : Long.MAX_VALUE;

				if (trakv != null)
				{
					MediaCodecInfoVideo codecInfo = entry.getCodecInfoVideo();
					extractCodecInfoVideo(trakv, codecInfo);
					byte[] avcc = codecInfo.getCodecConfig();
					// The AVCC record is split into parts. Its NAL length size goes into
					// nalUnitLen, so getFragment knows whether to rewrite frames to 4-byte
					// lengths.
					codecConfigParts = avcc == null ? null : H264Utils.breakApartAVCC(avcc, 0, avcc.length);
					SmoothStreamingMediaInfoVideo mediaInfo = entry.getMediaInfoVideo();
					if (codecConfigParts != null)
					{
						nalUnitLen = codecConfigParts.nalUnitLen;
						mediaInfo.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(codecConfigParts));
					}
					mediaInfo.setVideoWidth(codecInfo.getVideoWidth());
					mediaInfo.setVideoHeight(codecInfo.getVideoHeight());
					mediaInfo.setDisplayWidth(codecInfo.getDisplayWidth());
					mediaInfo.setDisplayHeight(codecInfo.getDisplayHeight());

					long duration = cursor.videoTimecodeToTimeSL(trakv.getMdiaAtom().getDuration());
					// Bits per second from the track's byte total over a duration in 100 ns units.
					// Example: 5,000,000 bytes over 1,000,000,000 units gives 5,000,000 * 8 *
					// 10,000,000 / 1,000,000,000 = 400,000. A zero duration gives 0 instead of a
					// division.
					int bitrate = duration > 0 ? (int)(cursor.videoGetTotalTrackSize() * 8L * 10000000L / duration) : 0;
					mediaInfo.setVideoTrackDuration(duration);
					mediaInfo.setVideoBitrate(bitrate);
					entry.setEntryBitrateVideo(bitrate);

					// Each key frame starts a video fragment, keyed by its time in 100 ns units.
					for (int i = 0; i < cursor.getVideoKeyFrameCount(); i++)
					{
						long sample = cursor.getVideoKeyFrameSample(i);
						videoSamples.put(cursor.videoTimecodeToTimeSL(cursor.videoSampleToTimecode(sample)), sample);
					}
					entry.setVideoFrags(toFrags(videoSamples, startTime, endTime, duration));
				}

				if (traka != null)
				{
					MediaCodecInfoAudio codecInfo = entry.getCodecInfoAudio();
					extractCodecInfoAudio(traka, codecInfo);
					byte[] config = codecInfo.getCodecConfig();
					SmoothStreamingMediaInfoAudio mediaInfo = entry.getMediaInfoAudio();
					// WaveFormatEx data is set only when audioCodec is 10 and config bytes exist.
					if (audioCodec == 10 && config != null)
						mediaInfo.setAudioWaveFormatEx(AACUtils.codecConfigToWaveFormatEX(config, 0, config.length));
					mediaInfo.setAudioSamplingRate(codecInfo.getAudioSampleFrequency());
					mediaInfo.setAudioChannels(codecInfo.getAudioChannels());
					// Two bytes per channel, so stereo gives 4.
					mediaInfo.setAudioPacketSize(codecInfo.getAudioChannels() << 1);

					long duration = cursor.audioTimecodeToTimeSL(traka.getMdiaAtom().getDuration());
					int bitrate = duration > 0 ? (int)(cursor.audioGetTotalTrackSize() * 8L * 10000000L / duration) : 0;
					mediaInfo.setAudioTrackDuration(duration);
					mediaInfo.setAudioBitrate(bitrate);
					entry.setEntryBitrateAudio(bitrate);

					// Places a start every 2000 ms while it lies inside the track, snaps it to the
					// sample at that time, and keys it by that sample's own start. A 6,500 ms
					// track gives starts near 0, 2000, 4000 and 6000. Two steps that land on one
					// sample collapse into one key.
					for (long time = 0; time * 10000L < duration; time += AUDIOFRAGMENTDURATION)
					{
						long sample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(time));
						audioSamples.put(cursor.audioTimecodeToTimeSL(cursor.audioSampleToTimecode(sample)), sample);
					}
					entry.setAudioFrags(toFrags(audioSamples, startTime, endTime, duration));
				}

				// An exception earlier skips these flags and the total bitrate, and leaves
				// whatever was already filled in.
				entry.setVideo(trakv != null);
				entry.setAudio(traka != null);
				entry.setEntryBitrateTotal(entry.getEntryBitrateVideo() + entry.getEntryBitrateAudio());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.indexEntry: " + e.toString());
			}
		}
	}

	/**
	 * Keeps starts from startTime inclusive to endTime exclusive. Each fragment ends at the next
	 * start in the full map, even past endTime, or at the track duration for the last one.
	 * Example: starts 0, 20,000,000 and 40,000,000 with duration 50,000,000 and startTime
	 * 20,000,000 give 20,000,000 to 40,000,000 and 40,000,000 to 50,000,000.
	 */
	private static SortedMap<Long, SmoothStreamerIndexBaseFrag> toFrags(TreeMap<Long, Long> samples, long startTime, long endTime, long duration)
	{
		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
		for (Long timecode : samples.subMap(startTime, endTime).keySet())
		{
			Long next = samples.higherKey(timecode);
			frags.put(timecode, new SmoothStreamerIndexBaseFrag(timecode, next == null ? duration : next));
		}
		return frags;
	}

	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long streamTimecode, int trunTableEntryIndex)
	{
		// trunTableEntryIndex is passed on as getFragment's bitrate parameter and ends up in
		// chunk.bitrate.
		return getFragment(entry.getAudioFrags(), audioSamples, streamTimecode, trunTableEntryIndex, false);
	}

	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long streamTimecode, int trunTableEntryIndex)
	{
		return getFragment(entry.getVideoFrags(), videoSamples, streamTimecode, trunTableEntryIndex, true);
	}

	private PacketFragmentList getFragment(SortedMap<Long, SmoothStreamerIndexBaseFrag> frags, TreeMap<Long, Long> samples, long timecode, int bitrate, boolean isVideo)
	{
		// Only an exact fragment start matches, so a timecode not taken from this entry's index
		// returns null.
		SmoothStreamerIndexBaseFrag frag = frags == null ? null : frags.get(timecode);
		if (frag == null)
			return null;

		synchronized (lock)
		{
			try
			{
				MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
				// The start sample is present because frags were built from this map's keys. The
				// next entry's sample bounds the chunk, or -1 for the last fragment.
				chunk.startSample = samples.get(timecode);
				Map.Entry<Long, Long> next = samples.higherEntry(timecode);
				chunk.endSample = next == null ? -1 : next.getValue();
				chunk.bitrate = bitrate;
				if (isVideo)
					fillChunkVideo(httpSession, chunk);
				else
					fillChunkAudio(httpSession, chunk);

				List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>();
				for (MediaReaderH264Packet packet : chunk.packets)
				{
					byte[] fb = packet.getPacket().getData();
					int dataOffset = packet.getDataOffset();
					int frameLength = fb.length - dataOffset;
					int vftype = FLVUtils.getFrameType(fb[0]);
					SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
					mediaPacket.setType(isVideo ? 9 : 8);
					mediaPacket.setTimecode(packet.getTimecodeAlt());
					if (isVideo)
					{
						// The frame's timecode offset, times 10000, becomes the CTTS in 100 ns
						// units.
						mediaPacket.setCTTS(FLVUtils.getVideoTimecodeOffset(fb) * 10000);
						mediaPacket.setFrameType(vftype);
						// A frame whose NAL units carry length prefixes other than 4 bytes is
						// rewritten with 4-byte prefixes into a new array, which is then read from
						// offset 0.
						byte[] fixedFb = nalUnitLen == 4 ? null : H264Utils.fixNALUnitSizeLen(fb, dataOffset, frameLength, nalUnitLen, 4);
						if (fixedFb != null)
						{
							fb = fixedFb;
							dataOffset = 0;
							frameLength = fb.length;
						}
					}
					PacketFragmentList pl = new PacketFragmentList();
					if (isVideo && smoothStreamingMediaMajorVersion < 2)
						pl = H264Utils.breakH264PacketIntoDelimitedNALUnits(fb, dataOffset, frameLength, vftype, codecConfigParts);
					else
						pl.addPacketFragment(new PacketFragment(fb, dataOffset, frameLength));
					// A packet whose splitting yields null is left out of the fragment.
					if (pl != null)
					{
						mediaPacket.setFragmentList(pl);
						packets.add(mediaPacket);
					}
				}
				return toFragment(packets, frag);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.getFragment: " + e.toString());
			}
		}
		// Also reached after a logged exception.
		return null;
	}

	// the fragment's header (moof and the mdat header), as the live packetizer writes it, then its media data
	static PacketFragmentList toFragment(List<IMP4MediaPacket> packets, SmoothStreamerIndexBaseFrag frag)
	{
		MP4FragmentWriterContext fragmentContext = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.packets = packets;
		media.lastTimecode = frag.endTimecode;
		// Timecodes are already in 100 ns units, so no timescale adjustment is needed. The
		// duration is end minus start: 40,000,000 - 20,000,000 = 20,000,000 for a 2 s fragment.
		media.timescaleAdjust = 1;
		media.startTimecode = frag.timecode;
		media.duration = frag.endTimecode - frag.timecode;

		// The array is sized from the same media description, and each write returns the position
		// for the next one, so the call order here fixes the box layout.
		byte[] fragmentData = new byte[MP4FragmentWriter.getFragmentSize(media, false)];
		int dp = 0;
		dp = MP4FragmentWriter.writeStartMOOF(fragmentData, dp, fragmentContext);
		dp = MP4FragmentWriter.writeAtomMFHD(fragmentData, dp, fragmentContext, media);
		dp = MP4FragmentWriter.writeStartTRAF(fragmentData, dp, fragmentContext);
		dp = MP4FragmentWriter.writeAtomTFHD(fragmentData, dp, fragmentContext, media);
		dp = MP4FragmentWriter.writeAtomTRUN(fragmentData, dp, fragmentContext, media);
		dp = MP4FragmentWriter.writeAtomSDTP(fragmentData, dp, fragmentContext, media);
		dp = MP4FragmentWriter.writeAtomUUID(fragmentData, dp, fragmentContext, media);
		dp = MP4FragmentWriter.writeStopTRAF(fragmentData, dp, fragmentContext);
		dp = MP4FragmentWriter.writeStopMOOF(fragmentData, dp, fragmentContext);
		dp = MP4FragmentWriter.writeStartMDAT(fragmentData, dp, fragmentContext);
		MP4FragmentWriter.writeStopMDAT(fragmentData, dp, fragmentContext, MP4FragmentWriter.getMediaSize(media));

		PacketFragmentList fragmentList = new PacketFragmentList();
		fragmentList.addPacketFragment(new PacketFragment(fragmentData, 0, fragmentData.length));
		// Packet data follows the header in media.packets order.
		for (IMP4MediaPacket packet : packets)
			fragmentList.addPacketFragments(packet.getFragmentList());
		return fragmentList;
	}
}
