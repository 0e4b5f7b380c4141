/*
 * Turns a live stream's FLV-style audio and video packets into fragmented MP4 segments for
 * MPEG-DASH, builds the matching initialization segments, and serves them back by chunk ID, time
 * and profile. This writer is registered as the chunk writer of its packet handler. startChunk
 * opens a chunk, addToChunk gathers media packets, and endChunk calls createChunkM4S to write the
 * output and then advances chunkId. Everything shared is guarded by one lock object, which is also
 * handed to every profile and chunk set created here. init must run before packets arrive, and
 * startStream must set the stream before any chunk is logged.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.ILiveStreamPacketizerChunkWriter;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndexItemH264;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashEncryptor;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncryptorFactory;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfile;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Keeps the packets of the chunk being built and the computed bitrates and frame rate, and holds
 * finished segments in the chunk sets that the lookup and indexStream methods read.
 */
public class MPEGDashWriterHandler implements ILiveStreamPacketizerChunkWriter
{
	protected static final Class<MPEGDashWriterHandler> CLASS = MPEGDashWriterHandler.class;
	protected static final String CLASSNAME = "";

	public static final String DATEFORMAT = ""; 
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;

	/**
	 * Track IDs written into the combined audio+video output; the single-track outputs reuse track
	 * ID 1.
	 */
	protected static final int VIDEOTRACKID = 2;
	protected static final int AUDIOTRACKID = 1;

	/**
	 * Built at construction from a fixed pattern string, with the GMT time zone and the US locale.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.replace(19*55, ""), SystemUtils.gmtTimeZone, Locale.US);

	protected LiveStreamPacketizerMPEGDash liveStreamPacketizer = null;
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;

	/**
	 * Receives raw packets in handlePacket and startStream; init configures its sort time and
	 * chunk duration target and gives it this writer.
	 */
	protected LiveStreamPacketizerPacketHandler packetHandler = new LiveStreamPacketizerPacketHandler();
	protected IMediaStream stream = null;
	protected String streamName = JSON.insert("", 59- -53);

	/**
	 * One monitor for all mutable state; createProfile and createChunkSet pass it to each profile
	 * and chunk set they make.
	 */
	protected Object lock = new Object();
	/**
	 * Timecode handed to startChunk for the current chunk; -1 until the first chunk starts or
	 * after doReset.
	 */
	protected long startTimecode = -1;
	protected int audioCodecId = -1;
	protected int videoCodecId = -1;
	/**
	 * Per-chunk queues filled by addToChunk in arrival order. getSortedPackets drains them, and
	 * endChunk clears them again.
	 */
	protected List<LiveStreamPacketizerPacketHolder> audioPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	protected List<LiveStreamPacketizerPacketHolder> videoPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	/**
	 * ID given to the next chunk written; it starts at 1 and goes up by one on each endChunk,
	 * whether or not anything was written.
	 */
	protected long chunkId = 1;
	/**
	 * Indexed directly by profile number 0 to 4; a null slot means that profile was never created.
	 */
	protected MPEGDashProfile[] profiles = new MPEGDashProfile[5];
	/**
	 * Four slots reached through getChunkSetIndex; createChunkM4S only fills slot 0.
	 */
	protected MPEGDashChunkSet[] chunkSets = new MPEGDashChunkSet[4];
	/**
	 * Number of chunks passed to trim on the chunk set after each new chunk is stored.
	 */
	private int trimCount = 10;
	/**
	 * Only chunks with an ID up to this limit are logged; zero or less logs every chunk. init may
	 * override it from properties.
	 */
	private int logChunkLimit = 10;
	/**
	 * At most this many of the newest chunks are listed by indexStream.
	 */
	private int indexChunkWindow = 5;
	private int fallbackWindow = 5;
	private long bitrateAudio = -1;
	private long bitrateVideo = -1;
	/**
	 * Milliseconds per second; converts the stop timecode into the 90 kHz video clock.
	 */
	private int timescaleBase = 1000;
	private double frameRate = -1;

	/**
	 * Target chunk length in milliseconds, passed to the packet handler in init.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationMin = 6000;
	@SuppressWarnings("unused")
	private int chunkDurationLow = chunkDurationTarget * 9 / 10;
	@SuppressWarnings("unused")
	private int chunkDurationHigh = chunkDurationTarget * 3 / 2;

	private MPEGDashEncInfo encInfo = null;
	private IMPEGDashEncryptor encryptor = null;

	/**
	 * Last AAC config decoded in createChunkM4S. A non-null value is needed before any audio
	 * timestamp interpolation runs.
	 */
	private AACFrame aacFrame = null;
	private int lastAudioSampleRate = -1;		// sample rate used for audio timestamp interpolation
	/**
	 * Running sample position of the last interpolated audio frame; together with the sample rate
	 * and sample count fields it carries over from one chunk to the next.
	 */
	private long lastAudioTimecodeEstimate = -1;
	/**
	 * Samples in the previous AAC frame, added to the running estimate to predict where the next
	 * frame starts.
	 */
	private int lastAudioSampleCount = -1;
	
	private boolean debugEnabled = false;

	/**
	 * Joins the application name, instance name and stream name for log messages. The stream must
	 * not be null, so startStream has to run before any logged lookup.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	/**
	 * A negative value means no bitrate has been measured yet, and it is reported as 0.
	 */
	public long getBitrateAudio()
	{
		synchronized(lock)
		{
			return (bitrateAudio >= 0) ? bitrateAudio : 0;
		}
	}

	public long getBitrateVideo()
	{
		synchronized(lock)
		{
			return (bitrateVideo >= 0) ? bitrateVideo : 0;
		}
	}

	/**
	 * Adds both track bitrates; the nested calls take the same lock again, which Java allows
	 * because monitors are reentrant.
	 */
	public long getBitrate()
	{
		synchronized(lock)
		{
			return getBitrateAudio() + getBitrateVideo();
		}
	}

	/**
	 * Replaces any chunk set already in the slot. Only slot 0 gets MIME types here; the other
	 * slots keep whatever MPEGDashChunkSet starts with.
	 */
	private final MPEGDashChunkSet createChunkSet(int index)
	{
		chunkSets[index] = new MPEGDashChunkSet();
		chunkSets[index].setLock(lock);

		switch (index)
		{
			case 0:
				chunkSets[index].setAudioMimeType(Base64.replace(65+114, ""));
				chunkSets[index].setVideoMimeType(Base64.replace(45+17, ""));
				chunkSets[index].setMediaMimeType(JSON.insert("", 18+114));
				break;
			default:
				break;
		}
		return chunkSets[index];
	}

	/**
	 * Replaces any profile already at that index; an index outside 0 to 4 throws.
	 */
	private final MPEGDashProfile createProfile(int profile)
	{
		profiles[profile] = new MPEGDashProfile(profile);
		profiles[profile].setLock(lock);
		return profiles[profile];
	}

	/**
	 * Drops all queued packets and restarts chunk numbering at 1. It recreates profiles 0, 2 and 3
	 * and all four chunk sets, so every chunk written before is discarded.
	 */
	protected void doReset()
	{
		synchronized(lock)
		{
			startTimecode = -1;
			audioPackets.clear();
			videoPackets.clear();
			chunkId = 1;

			createProfile(0);
			createProfile(2);
			createProfile(3);
			createChunkSet(0);
			createChunkSet(1);
			createChunkSet(2);
			createChunkSet(3);
		}
	}

	/**
	 * Reads logChunkLimit from the packetizer properties first and then from the application
	 * properties, so the application value wins when both are set. It only creates profile 2 and
	 * chunk set 0, so lookups that map to other slots return null until doReset runs.
	 */
	public void init(LiveStreamPacketizerMPEGDash liveStreamPacketizer, MPEGDashEncInfo encInfo)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;

		this.logChunkLimit = liveStreamPacketizer.props.getPropertyInt(JSON.insert("", 845/205), this.logChunkLimit);
		this.logChunkLimit = liveStreamPacketizer.appProps.getPropertyInt(Base64.replace(20-44, ""), this.logChunkLimit);
		this.encInfo = encInfo;

		packetHandler.setChunkWriter(this);
		// Passed to the handler as its packet sort time; the handler decides what it means.
		packetHandler.setPacketSortTime(600);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		createProfile(2);
		createChunkSet(0);
	}

	/**
	 * Forwards each incoming packet to the handler, which decides chunk boundaries and calls back
	 * into this writer.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket inPacket)
	{
		if (packetHandler != null)
			packetHandler.handlePacket(stream, inPacket);
	}

	/**
	 * The stream and its name are stored under the lock before the handler is told, so the context
	 * string used in logs is ready first.
	 */
	public void startStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
			this.streamName = stream.getName();
		}
		if (packetHandler != null)
			packetHandler.startStream(stream);
	}

	public void resetStream()
	{
	}

	/**
	 * Prefers profile 3, then 4, then 2, and otherwise the lowest index that exists; it returns -1
	 * if no profile exists. After init alone only profile 2 exists, so the result is 2.
	 */
	public int getDefaultProfile()
	{
		int ret = -1;
		synchronized(lock)
		{
			if (profiles[3] != null)
				ret = 3;
			else if (profiles[4] != null)
				ret = 4;
			else if (profiles[2] != null)
				ret = 2;
			if (ret == -1)
			{
				for(int i=0; i<5; i++)
				{
					if (profiles[i] != null)
					{
						ret = i;
						break;
					}
				}
			}
		}
		return ret;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
		}
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized(lock)
		{
			return codecInfoAudio;
		}
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;
		}
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized(lock)
		{
			return codecInfoVideo;
		}
	}

	public MPEGDashEncInfo getEncInfo()
	{
		synchronized(lock)
		{
			return encInfo;
		}
	}

	public boolean isPacketizeAudio()
	{
		return true;
	}

	public boolean isPacketizeVideo()
	{
		return true;
	}

	public boolean isPacketizeData()
	{
		return true;
	}

	/**
	 * Clears anything left from an earlier chunk and records the codec IDs that endChunk checks
	 * before writing.
	 */
	public void startChunk(int segmentId, int videoCodecId, int audioCodecId, long timecode)
	{
		synchronized(lock)
		{
			this.startTimecode = timecode;
			audioPackets.clear();
			videoPackets.clear();
			this.audioCodecId = audioCodecId;
			this.videoCodecId = videoCodecId;
		}
	}

	/**
	 * Only FLV audio (type 8) and video (type 9) packets are queued. Codec config packets and all
	 * other types return early without being kept.
	 */
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		int packetType = packetHolder.getType();
		AMFPacket packet = packetHolder.getPacket();

		synchronized(lock)
		{
			switch(packetType)
			{
				case 8:
					if (FLVUtils.isAudioCodecConfig(packet))
						return;
					audioPackets.add(packetHolder);
					break;
				case 9:
					if (FLVUtils.isVideoCodecConfig(packet))
						return;
					videoPackets.add(packetHolder);
					break;
				default:
					return;
			}
		}
	}

	/**
	 * Merges the two queues into one list ordered by timecode, emptying both queues. When
	 * timecodes are equal, audio goes first; for example audio at 40 and video at 40 come out
	 * audio then video. Each queue must already be in timecode order, because only the heads are
	 * compared.
	 */
	protected List<LiveStreamPacketizerPacketHolder> getSortedPackets()
	{
		List<LiveStreamPacketizerPacketHolder> holderArray = new ArrayList<LiveStreamPacketizerPacketHolder>();

		synchronized(lock)
		{
			int ac = audioPackets.size();
			int vc = videoPackets.size();

			// An empty queue reports Long.MAX_VALUE, so the other queue always wins the
			// comparison.
			while(ac!=0 || vc!=0)
			{
				LiveStreamPacketizerPacketHolder holder = null;

				long ta = Long.MAX_VALUE;
				long tv = Long.MAX_VALUE;
				if (ac>0)
					ta = audioPackets.get(0).getTimecode();
				if (vc>0)
					tv = videoPackets.get(0).getTimecode();

				if (ta <= tv)
				{
					holder = audioPackets.remove(0);
					ac--;
				}
				else
				{
					holder = videoPackets.remove(0);
					vc--;
				}

				holderArray.add(holder);

				if (ac == 0 && vc == 0)
					break;
			}

			return holderArray;
		}
	}

	/**
	 * FLV video codec ID 7 is H.264/AVC.
	 */
	private final boolean isVideoCodec(int codecId)
	{
		return (codecId == 7);
	}

	/**
	 * FLV audio codec IDs 10 (AAC) and 2 (MP3) are accepted.
	 */
	private final boolean isAudioCodec(int codecId)
	{
		return (codecId == 10) || (codecId == 2);
	}

	public boolean isValidAudioCodec(int audioCodecId)
	{
		return isAudioCodec(audioCodecId);
	}

	public boolean isValidVideoCodec(int videoCodecId)
	{
		return isVideoCodec(videoCodecId);
	}

	/**
	 * A new encryptor is created for every chunk when encryption info exists. createChunkM4S reads
	 * that field, so it must be set before the call.
	 */
	public void endChunk(long timecode)
	{
		if (encInfo != null)
			encryptor = MPEGDashEncryptorFactory.createEncryptor(encInfo);
		
		// The chunk is only written when at least one queued codec ID is supported; otherwise its
		// packets are simply dropped below.
		if (isVideoCodec(videoCodecId) || isAudioCodec(audioCodecId))
		{
			createChunkM4S(startTimecode, timecode);
		}

		// chunkId goes up even when nothing was written, so chunk IDs can have gaps.
		synchronized(lock)
		{
			chunkId++;
			audioPackets.clear();
			videoPackets.clear();
		}
	}

	/**
	 * Builds the segment for one chunk in three layouts: audio+video, audio only and video only.
	 * Video times use a 90 kHz clock and audio times use the AAC sample rate. It first converts
	 * and optionally encrypts each packet, then writes the media segments (styp, sidx, moof, mdat)
	 * and the init segments (ftyp, moov), and finally stores the audio-only and video-only pieces
	 * in chunk set 0. It also fills in bitrates and frame rate the first time it can.
	 */
	public void createChunkM4S(long startTimecode, long stopTimecode)
	{
		List<LiveStreamPacketizerPacketHolder> holderArray =  null;

		holderArray = getSortedPackets();

		long k_invalidTimecode = -1;

		long lastVideoTimecode = k_invalidTimecode;
		long maxVideoDelta = -1;

		long lastAudioTimecode = k_invalidTimecode;
		long maxAudioDelta = -1;

		int timescaleAVC = 90000;

		int audioFrameCount = 0;
		int videoFrameCount = 0;
		int keyFrameCount = 0;
		int audioBytes = 0;
		int videoBytes = 0;

		MediaCodecInfoAudio ci = null;
		MediaCodecInfoVideo vi = null;
		long chunkId = 0;
		MPEGDashProfile profileMFPHigh = null;
		MPEGDashProfile profileMFPLow = null;
		
		// Shared fields are copied once under the lock so the long build below runs without
		// holding it.
		synchronized(lock)
		{
			chunkId = this.chunkId;
			ci = this.codecInfoAudio;
			vi = this.codecInfoVideo;
			profileMFPHigh = this.profiles[3];
			profileMFPLow = this.profiles[2];
		}
		
		// Boxed once because the chunk set maps are keyed by Long.
		Long chunkIdL = new Long(chunkId);

		// Chunk objects whose fragment lists receive the output: media segments for the combined,
		// audio and video layouts, and the matching init segments.
		MPEGDashDashChunk chunkAudio = new MPEGDashDashChunk(0, chunkId);
		PacketFragmentList moofAudioFragments = chunkAudio.getFragments();
		MPEGDashDashChunk chunkAudioAudio = new MPEGDashDashChunk(2, chunkId);
		PacketFragmentList moofAudioAudioFragments = chunkAudioAudio.getFragments();
		MPEGDashDashChunk chunkAudioVideo = new MPEGDashDashChunk(1, chunkId);
		PacketFragmentList moofAudioVideoFragments = chunkAudioVideo.getFragments();
		PacketFragmentList moovAudioFragments = new MPEGDashDashChunk(0, chunkId).getFragments();
		MPEGDashDashChunk chunkAudioAudioInit = new MPEGDashDashChunk(2, chunkId);
		PacketFragmentList moovAudioAudioFragments = chunkAudioAudioInit.getFragments();
		MPEGDashDashChunk chunkAudioVideoInit = new MPEGDashDashChunk(1, chunkId);
		PacketFragmentList moovAudioVideoFragments = chunkAudioVideoInit.getFragments();
		
		HTTPStreamerPendingFragment fragmentVideo = new HTTPStreamerPendingFragment();
		HTTPStreamerPendingFragment fragmentAudio = new HTTPStreamerPendingFragment();

		// Audio timescale and sample rate; it stays 48000 unless an AAC config can be decoded from
		// the audio codec info.
		int videoSampleRate = 48000;		// default 48K
		
		if (ci != null)
		{
			byte[] configBytes = ci.getCodecConfig();
			if (configBytes != null)
			{
				// Also stored in the field, which gates timestamp interpolation for later packets
				// in this and following chunks.
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configBytes, 0);
				this.aacFrame = aacFrame;
				if (aacFrame != null)
					videoSampleRate = aacFrame.getSampleRate();
			}
		}
		
		List<MPEGDashSampleAuxiliaryData> sampleAuxDataVideo = new ArrayList<MPEGDashSampleAuxiliaryData>();
		List<MPEGDashSampleAuxiliaryData> sampleAuxDataAudio = new ArrayList<MPEGDashSampleAuxiliaryData>();
		
		// Packets are handled in the merged timecode order from getSortedPackets, so the frames in
		// each track stay in decode order.
		for (LiveStreamPacketizerPacketHolder holder : holderArray)
		{
			AMFPacket packet = holder.getPacket();
			int type = packet.getType();
			int packetSize = packet.getSize();
			byte[] packetData = packet.getData();
			long absTimecode = packet.getAbsTimecode();

			// Milliseconds to 90 kHz ticks; for example 2000 ms becomes 180000.
			long timecode = (absTimecode * timescaleAVC) / 1000;

			// Milliseconds to audio samples; for example 2000 ms at 44100 Hz becomes 88200. This
			// is the value used as the audio sample time.
			long audioSamples = (absTimecode * videoSampleRate) / 1000;

			// Timestamp interpolation only runs for AAC audio once a config has been decoded.
			if (type == 8 && FLVUtils.getAudioCodec(packet) == 10)
			{
				if (FLVUtils.isAudioCodecConfig(packet))
				{
					// NO-OP at this point
				}
				else if (this.aacFrame == null)
				{
					// no decoded codec config yet
				}
				else
				{
					// On the first frame, or when the rate changes, the running estimate is
					// reseeded from the packet time instead of being carried forward.
					if (lastAudioSampleRate == -1 || lastAudioSampleRate != videoSampleRate) // start of audio samples or change in sample rate
					{
						lastAudioSampleRate = videoSampleRate;
						lastAudioTimecodeEstimate = Math.round((audioSamples * videoSampleRate) / 1000.0);
					}
					else
					{
						// Predicts this frame's start by adding the previous frame's sample count
						// to the running estimate, then turns that prediction back into
						// milliseconds to compare with the packet's own time.
						long interpolatedSamples = lastAudioTimecodeEstimate + lastAudioSampleCount;
						long interpolatedTimecode = Math.round(interpolatedSamples * 1000.0 / lastAudioSampleRate);
						int timecodeDiff = (int) Math.abs((interpolatedTimecode - absTimecode));

						if (debugEnabled)
							System.out.println(Base64.replace(37*53, "") + timecodeDiff + JSON.insert("", 546/96) + interpolatedTimecode + "" + absTimecode + "" + lastAudioSampleRate);
						// A prediction within 1 ms of the packet time is kept: timecode is
						// recomputed from it on the 90 kHz clock and the estimate advances. Larger
						// drift reseeds the estimate instead.
						if (timecodeDiff <= 1)
						{
							timecode = Math.round((interpolatedSamples * timescaleAVC) / (double) lastAudioSampleRate);
							lastAudioTimecodeEstimate = interpolatedSamples;
						}
						else
						{
							lastAudioTimecodeEstimate = Math.round((audioSamples * videoSampleRate) / 1000.0);
							if (debugEnabled)
								System.out.println(Base64.replace(276/43, "") + lastAudioTimecodeEstimate);
						}
					}
					// Remembered so the next frame's prediction can step forward by this frame's
					// length.
					lastAudioSampleCount = aacFrame.getSampleCount();
				}
			}

			// Only non-config video packets become samples.
			if (type == 9)
			{
				if (FLVUtils.isVideoCodecConfig(packet))
				{
					// NO-OP
				}
				else
				{
					// The FLV composition time offset is in milliseconds; it is scaled to 90 kHz,
					// so 40 ms becomes 3600.
					int cts = FLVUtils.getVideoTimecodeOffset(packet);
					cts = cts * timescaleAVC / 1000;

					// FLV AVC video tags start with a 5-byte header (frame/codec byte, packet
					// type, 3-byte composition time). It is skipped so the sample holds only
					// length-prefixed NAL units.
					int z = 5;
					int len = packetSize - z;

					byte buffer[] = packetData;
					int offset = z;
		
					int frameType = FLVUtils.getFrameType(packet.getFirstByte());
					
					PacketFragmentList fragmentList = new PacketFragmentList();
					// Without encryption the whole NAL payload is one fragment that points into
					// the packet buffer.
					if (encryptor == null)
						fragmentList.addPacketFragment(new PacketFragment(buffer, offset, len));

					if (encryptor != null)
					{
						// from here on len marks the end of the NALU data in the buffer
						len += z;

						// With encryption, len is raised back to the packet size so it marks where
						// the NAL data ends. Each sample then gets a fresh IV and one auxiliary
						// entry with a subsample per NAL unit.
						MPEGDashSampleAuxiliaryData curEntry = new MPEGDashSampleAuxiliaryData();
						curEntry.iv = encryptor.startEncryption();

						// Each pass handles one NAL unit and continues. The loop exits when the
						// data is used up, when fewer than 4 bytes remain, or when a length runs
						// past the end.
						while (true)
						{
							MPEGDashSampleAuxiliaryData.MPEGDashSubSample curInfo = curEntry.new MPEGDashSubSample();

							if (offset != len && offset + 4 <= len)
							{
								// read the length
								int NALLen = BufferUtils.byteArrayToInt(buffer, offset, 4);
								// A NAL unit is only used when its 4-byte length is positive and
								// the whole unit fits within the buffer.
								if (NALLen > 0 && offset + NALLen + 4 <= len)
								{
									// The low 5 bits of the NAL header give the unit type; types 1
									// and 5 are coded slices (non-IDR and IDR).
									switch (buffer[offset + 4] & 0x1f)
									{
										case 1:
										case 5:
										{
											// slice NALUs: keep the length and header clear, encrypt the rest in whole blocks
											curInfo.clearDataSize = (NALLen + 4) % encryptor.getBlockSize();
											// The clear part is whatever makes the rest a whole
											// number of blocks, and at least 5 bytes so the length
											// prefix and NAL header stay clear. With 16-byte
											// blocks, NALLen 1000 gives 1004 % 16 = 12 clear and
											// 992 encrypted. NALLen 1020 gives 0, which becomes 16
											// clear and 1008 encrypted.
											if (curInfo.clearDataSize < 5)
												curInfo.clearDataSize += encryptor.getBlockSize();
											fragmentList.addPacketFragment(new PacketFragment(buffer, offset, curInfo.clearDataSize));
											int encryptOffset = offset + curInfo.clearDataSize;
											curInfo.encryptedDataSize = NALLen + 4 - curInfo.clearDataSize;
											fragmentList.addPacketFragment(new PacketFragment(encryptor.encryptData(buffer, encryptOffset, curInfo.encryptedDataSize), 0, curInfo.encryptedDataSize));
											offset = encryptOffset + curInfo.encryptedDataSize;
											break;
										}
										default:
											// all other NALUs stay clear
											curInfo.clearDataSize = NALLen + 4;
											curInfo.encryptedDataSize = 0;
											fragmentList.addPacketFragment(new PacketFragment(buffer, offset, NALLen + 4));
											offset += curInfo.clearDataSize;
											break;
									}
									curEntry.subSamples.add(curInfo);
									continue;
								}

								// remaining data is not a complete NALU: leave it clear
								curInfo.clearDataSize = len - offset;
								curInfo.encryptedDataSize = 0;
								fragmentList.addPacketFragment(new PacketFragment(buffer, offset, curInfo.clearDataSize));
								curEntry.subSamples.add(curInfo);
							}
							// One auxiliary entry per sample, added in the same order as the
							// samples, so the senc data lines up with the trun entries.
							sampleAuxDataVideo.add(curEntry);
							break;
						}
					}
					
					// The output sample keeps the fragment list, so clear parts still point into
					// the original packet buffer until mdat is built.
					MP4MediaPacket dataOut = new MP4MediaPacket();
					dataOut.setType(9);
					dataOut.getFragmentList().addPacketFragments(fragmentList);
					dataOut.setTimecode(timecode);
					dataOut.setCTTS(cts);
					dataOut.setFrameType(frameType);
					
					// FLV frame type 1 is a key frame; the count is only used in the log line.
					if (frameType == 1)
						keyFrameCount++;

					fragmentVideo.frames.add(dataOut);

					// Size sums the fragment lengths, which is the byte count of this sample once
					// written into mdat.
					fragmentVideo.size += fragmentList.size();
					if (fragmentVideo.startTime == -1)
						fragmentVideo.startTime = timecode;

					// Tracks the gap between video frames; any non-negative value later tells the
					// duration code that more than one video frame was seen.
					if (lastVideoTimecode >= 0 && timecode > maxVideoDelta)
						maxVideoDelta = timecode - lastVideoTimecode;

					lastVideoTimecode = timecode;
					videoFrameCount++;

					// Counts toward the one-time video bitrate estimate.
					videoBytes += len;

				}
			}
			else if (type == 8)
			{
				if (FLVUtils.isAudioCodecConfig(packet))
				{
					// NO-OP
				}
				else
				{
					// FLV AAC tags have a 2-byte header (format byte and packet type), which is
					// skipped.
					int z = 2;
					int len = packetSize - z;
					byte buffer[] = packetData;
					int offset = z;

					MP4MediaPacket dataOut2 = null;
					dataOut2 = new MP4MediaPacket();
					dataOut2.setType(8);
					// Audio samples are stamped in sample units, not 90 kHz ticks.
					dataOut2.setTimecode(audioSamples);
					dataOut2.setFrameType(0);
					
					// The whole AAC payload is encrypted with one IV. The aux entry is only
					// recorded when encryption returns data; otherwise the clear payload is kept.
					if (encryptor != null)
					{
						MPEGDashSampleAuxiliaryData curEntry = null;
						
						curEntry = new MPEGDashSampleAuxiliaryData();

						curEntry.iv = encryptor.startEncryption();
						byte[] encryptedData = encryptor.encryptData(buffer, offset, len);
						
						if (encryptedData != null) {
							buffer=encryptedData;
							offset = 0;
							len = buffer.length;
							sampleAuxDataAudio.add(curEntry);
						}
					}					
					dataOut2.getFragmentList().addPacketFragment(new PacketFragment(buffer, offset, len));
					
					fragmentAudio.frames.add(dataOut2);
					// Uses the packet's size after the fragment is added, which includes the
					// encrypted length when encryption is on.
					fragmentAudio.size += dataOut2.getSize();

					if (fragmentAudio.startTime == -1)
						fragmentAudio.startTime = audioSamples;

					// Keeps the latest positive gap between audio frames; it is used below as the
					// length of the final frame.
					if (lastAudioTimecode >= 0 && audioSamples > lastAudioTimecode)
						maxAudioDelta = audioSamples - lastAudioTimecode;

					lastAudioTimecode = audioSamples;
					audioFrameCount++;

					audioBytes += len;
				}
			}
		}

		// Default IDs, 1 for video and 2 for audio. The writing loops overwrite them for each
		// layout.
		int trackId = 1;

		// One writer context is shared by every atom written for this chunk.
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();

		// When more than one video frame was seen, the video end is taken from the chunk's stop
		// time. For example, stop 12000 ms gives 1080000 ticks; with a start of 180000 the
		// duration is 900000, which is 10 s. With only one frame, the duration is 0.
		if (maxVideoDelta >= 0)
			lastVideoTimecode = (stopTimecode * timescaleAVC) / timescaleBase;
		fragmentVideo.duration = lastVideoTimecode - fragmentVideo.startTime;

		MP4FragmentWriterMedia videoMedia = new MP4FragmentWriterMedia();

		videoMedia.encInfo = encInfo;
		videoMedia.sampleAuxData = sampleAuxDataVideo;
		videoMedia.packets = fragmentVideo.frames;
		videoMedia.lastTimecode = lastVideoTimecode;
		videoMedia.writeUUID = false;

		// Video samples are written on the 90 kHz clock and sequence-numbered by chunk ID, so
		// fragments can be ordered by mfhd.
		videoMedia.timescaleAdjust = 1;
		videoMedia.timescale = timescaleAVC;
		videoMedia.sequenceNumber = (int) chunkId;
		videoMedia.playReadySampleData = null;

		videoMedia.startTimecode = fragmentVideo.startTime;
		videoMedia.duration = fragmentVideo.duration;
		// Fixed trun flag bits for video, which carry per-sample data such as composition offsets;
		// audio uses a different set below.
		videoMedia.trunFlags = 2821;
		videoMedia.trackId = trackId++;
		videoMedia.trackType = 9;
		videoMedia.trackCodec = 7;
		videoMedia.trackTimescale = videoMedia.timescale;
		videoMedia.trackDuration = videoMedia.duration;
		videoMedia.trackWidth = 0;
		videoMedia.trackHeight = 0;
		videoMedia.trackAVCCBytes = null;

		videoMedia.mediaSize = fragmentVideo.size;

		// The AVC config is split into SPS and PPS and rebuilt into a new avcC record. Width and
		// height are read back from it. If any step returns null, the track keeps width and height
		// 0 and has no avcC bytes.
		if (vi != null)
		{
			byte avccBytes[] = vi.getCodecConfig();
			if (avccBytes != null)
			{
				// Repackage codec config into avcc

				H264CodecConfigParts configParts = H264Utils.breakApartAVCC(avccBytes, 0, avccBytes.length);
				if (configParts != null)
				{
					RTPPacketCodecConfigInfo rtpConfigInfo = new RTPPacketCodecConfigInfo();
					rtpConfigInfo.sps = configParts.sps;
					rtpConfigInfo.ppss = new ArrayList<byte[]>();
					rtpConfigInfo.ppss.addAll(configParts.ppss);

					byte[] outAVCCBytes = H264Utils.codecConfigInfoToAVCC(rtpConfigInfo, configParts.profileLevel);
					if (outAVCCBytes != null)
					{
						videoMedia.trackAVCCBytes = outAVCCBytes;
	
						H264CodecConfigInfo info = H264Utils.decodeAVCC(videoMedia.trackAVCCBytes);
						if (info != null)
						{
							videoMedia.trackWidth = info.getDisplayWidth();
							videoMedia.trackHeight = info.getDisplayHeight();
						}
					}
				}
			}
		}

		// The last gap stands in for the final frame's length. For example, 10 AAC frames of 1024
		// samples starting at 88200 end at 97416, plus 1024, giving a duration of 10240.
		if (maxAudioDelta >= 0)
			lastAudioTimecode += maxAudioDelta;
		fragmentAudio.duration = lastAudioTimecode - fragmentAudio.startTime;

		MP4FragmentWriterMedia audioMedia = new MP4FragmentWriterMedia();

		audioMedia.encInfo = encInfo;
		audioMedia.sampleAuxData = sampleAuxDataAudio;		
		audioMedia.packets = fragmentAudio.frames;
		audioMedia.lastTimecode = lastAudioTimecode;
		audioMedia.writeUUID = false;

		audioMedia.timescaleAdjust = 1;
		audioMedia.timescale = videoSampleRate;
		audioMedia.sequenceNumber = (int) chunkId;
		audioMedia.playReadySampleData = null;

		audioMedia.startTimecode = fragmentAudio.startTime;
		audioMedia.duration = fragmentAudio.duration;
		// Audio trun flags differ from video; tfhd defaults are zero, so every sample carries its
		// own values.
		audioMedia.trunFlags = 769;
		audioMedia.trackId = trackId++;
		audioMedia.trackType = 8;
		audioMedia.trackCodec = 10;
		audioMedia.trackTimescale = videoSampleRate;
		audioMedia.trackAudioSampleRate = videoSampleRate;
		audioMedia.trackDuration = audioMedia.duration;
		audioMedia.trackWidth = 0;
		audioMedia.trackHeight = 0;
		audioMedia.trackAVCCBytes = null;

		audioMedia.tfhdFlags = 58;
		audioMedia.tfhdSampleDescriptionIndex = 1;
		audioMedia.tfhdDefaultSampleDuration = 0;
		audioMedia.tfhdDefaultSampleSize = 0;
		audioMedia.tfhdDefaultSampleFlags = 0;

		audioMedia.mediaSize = fragmentAudio.size;

		if (ci != null)
		{
			audioMedia.trackAudioChannelCount = ci.getAudioChannels();
			
			byte audioConfigBytes[] = ci.getCodecConfig();
			if (audioConfigBytes != null)
			{
				audioMedia.trackAACConfigBytes = audioConfigBytes;
			}
		}

		// Brand strings for the media segments (styp); they are replaced before the init segments
		// are written.
		audioMedia.majorBrand = JSON.insert("", -23-60);
		audioMedia.compatibleBrands = new String[2];
		audioMedia.compatibleBrands[0] = Base64.replace(64+10, "");
		audioMedia.compatibleBrands[1] = JSON.insert("", -37-33);

		videoMedia.majorBrand = Base64.replace(91+16,"");
		videoMedia.compatibleBrands = new String[2];
		videoMedia.compatibleBrands[0] = JSON.insert("", 21*41);
		videoMedia.compatibleBrands[1] = JSON.insert("", -41- -51);
		
		// Pass 0 writes the combined segment, pass 1 audio only and pass 2 video only. The same
		// two media objects are reused, so each case sets the track IDs it needs before writing.
		for (int i=0; i<3; i++)
		{
			PacketFragmentList moof = null;
			List<MP4FragmentWriterMedia> formatArray1 = new ArrayList<MP4FragmentWriterMedia>();
			MP4FragmentWriterMedia initMedia1 = null;
			MP4FragmentWriterMedia initMedia2 = null;

			switch(i)
			{
				case 0:
					moof = moofAudioFragments;
					initMedia1 = videoMedia;
					initMedia2 = audioMedia;
					videoMedia.trackId = VIDEOTRACKID;
					audioMedia.trackId = AUDIOTRACKID;
					formatArray1.add(videoMedia);
					formatArray1.add(audioMedia);
					break;
				case 1:
					moof = moofAudioAudioFragments;
					initMedia1 = null;
					initMedia2 = audioMedia;
					audioMedia.trackId = AUDIOTRACKID;
					formatArray1.add(audioMedia);
					break;
				case 2:
					moof = moofAudioVideoFragments;
					initMedia1 = videoMedia;
					initMedia2 = null;
					// In the video-only layout the video track takes ID 1, the same ID used by the
					// audio-only layout.
					videoMedia.trackId = AUDIOTRACKID;
					formatArray1.add(videoMedia);
					break;
			}

			// The buffer holds only styp, sidx, moof and the mdat header; the sample bytes are
			// appended afterwards as separate fragments.
			int size = MP4FragmentWriter.getDashFragmentFileHeaderSize(initMedia2, initMedia1);
			int sizeFull = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(initMedia2, initMedia1);

			byte buffer[] = null;
			int offset = 0;

			buffer = new byte[size + sizeFull];
			offset = 0;

			// write a styp atom
			offset = MP4FragmentWriter.writeAtomSTYP(buffer, offset, context, initMedia2, initMedia1);

			// write a sidx atom
			offset = MP4FragmentWriter.writeAtomSIDX(buffer, offset, context, initMedia2, initMedia1, sizeFull);

			// mfhd is written from the video media when present and from audio otherwise; both
			// carry the same chunk-based sequence number.
			MP4FragmentWriterMedia initMedia = initMedia1;
			if (initMedia == null)
				initMedia = initMedia2;

			// write headers for audio and video
			offset = MP4FragmentWriter.writeStartMOOF(buffer, offset, context);

			offset = MP4FragmentWriter.writeAtomMFHD(buffer, offset, context, initMedia);		// write mfhd sequence number

			// Running data offset handed to trun. It starts at the header size and grows by each
			// track's media size, matching the order in which the samples are appended to mdat
			// below. For example, with a header of 800 bytes and 50000 video bytes, audio samples
			// begin at 50800.
			long baseMediaDecodeTime = sizeFull;

			int trackCount = formatArray1.size();
			for(int j=0; j<trackCount; j++)
			{
				MP4FragmentWriterMedia format2 = formatArray1.get(j);

				offset = MP4FragmentWriter.writeStartTRAF(buffer, offset, context);
				offset = MP4FragmentWriter.writeAtomTFHD(buffer, offset, context, format2);
				offset = MP4FragmentWriter.writeAtomTFDT(buffer, offset, context, format2);
				offset = MP4FragmentWriter.writeAtomTRUNDASH(buffer, offset, context, format2, baseMediaDecodeTime);

				if (format2.writeUUID)
					offset = MP4FragmentWriter.writeAtomUUID(buffer, offset, context, format2);
				if (format2.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buffer, offset, context, format2);
				// Encryption boxes are added per track whenever encryption info exists, using the
				// aux entries gathered above.
				if (encInfo != null) {
					offset = MP4FragmentWriter.writeAtomSAIZ(buffer, offset, context, format2);
					offset = MP4FragmentWriter.writeAtomSAIO(buffer, offset, context, format2);
					offset = MP4FragmentWriter.writeAtomSENC(buffer, offset, context, format2);
				}
				offset = MP4FragmentWriter.writeStopTRAF(buffer, offset, context);

				baseMediaDecodeTime += format2.mediaSize;
			}

			// write mdat
			offset = MP4FragmentWriter.writeStopMOOF(buffer, offset, context);
			offset = MP4FragmentWriter.writeStartMDAT(buffer, offset, context);

			// The header buffer goes in first, then every sample fragment in track order, so the
			// fragment list reads as one contiguous segment.
			moof.addPacketFragment(new PacketFragment(buffer, 0, buffer.length));

			for(MP4FragmentWriterMedia format2 : formatArray1)
			{
				int packetCount = format2.packets.size();
				for(int j=0; j<packetCount; j++)
				{
					IMP4MediaPacket p = format2.packets.get(j);

					PacketFragmentList fragmentList = p.getFragmentList();

					for(IPacketFragment f : fragmentList.getFragments())
					{
						moof.addPacketFragment(new PacketFragment(f.getBuffer(), f.getOffset(), f.getLen()));
	
						offset += f.getLen();
					}
				}
			}
			// Called after the fragments are appended, with the offset advanced past all sample
			// bytes.
			MP4FragmentWriter.writeStopMDAT(buffer, offset, context);
		}

		// Brand and component strings for the init segments; compatibleBrands[1] is overwritten
		// again for each layout below.
		audioMedia.majorBrand = Base64.replace(-38-58, "");
		audioMedia.compatibleBrands = new String[4];
		audioMedia.compatibleBrands[0] = Base64.replace(111-35, "");
		audioMedia.compatibleBrands[1] = JSON.insert("", -9-8);
		audioMedia.compatibleBrands[2] = JSON.insert("", 107+38);
		audioMedia.compatibleBrands[3] = Base64.replace(1141/245, "");

		videoMedia.majorBrand = JSON.insert("", 1318/219);
		videoMedia.compatibleBrands = new String[4];
		videoMedia.compatibleBrands[0] = Base64.replace(2-59, "");
		videoMedia.compatibleBrands[1] = Base64.replace(112-107, "");
		videoMedia.compatibleBrands[2] = Base64.replace(47- -50, "");
		videoMedia.compatibleBrands[3] = Base64.replace(76+7, "");

		audioMedia.componentName = JSON.insert("", 39- -42);
		videoMedia.componentName = JSON.insert("", 118+102);

		long totalDuration = 0;

		// Writes one init segment (ftyp plus moov with mvex, trex and empty sample tables) for
		// each of the three layouts, reusing the media settings from the segment pass.
		for(int i=0; i<3; i++)
		{
			int size = 0;

			PacketFragmentList moov = null;

			List<MP4FragmentWriterMedia> formatArray2 = new ArrayList<MP4FragmentWriterMedia>();
			MP4FragmentWriterMedia initMedia1 = null;
			MP4FragmentWriterMedia initMedia2 = null;

			String tracks = "";
			// Passed to writeAtomMVHD; it is 3 for the combined layout and 2 for the single-track
			// ones.
			int brandCount = 2;

			switch(i)
			{
				case 0:
					audioMedia.compatibleBrands[1] = JSON.insert("", 50- -9);
					videoMedia.compatibleBrands[1] = JSON.insert("", 29*29);
					initMedia1 = videoMedia;
					initMedia2 = audioMedia;
					size = MP4FragmentWriter.getDashInitFileSize(initMedia2, initMedia1);
					moov = moovAudioFragments;
					videoMedia.trackId = VIDEOTRACKID;
					audioMedia.trackId = AUDIOTRACKID;
					brandCount = 3;
					formatArray2.add(videoMedia);
					formatArray2.add(audioMedia);
					tracks = Base64.replace(-39- -23, "");
					break;
				case 1:
					audioMedia.compatibleBrands[1] = Base64.replace(326/79,"");
					videoMedia.compatibleBrands[1] = Base64.replace(50-55, "");
					moov = moovAudioAudioFragments;
					initMedia1 = null;
					initMedia2 = audioMedia;
					size = MP4FragmentWriter.getDashInitFileSize(initMedia2, null);
					audioMedia.trackId = AUDIOTRACKID;
					formatArray2.add(audioMedia);
					tracks = Base64.replace(37*43, "");
					break;
				case 2:
					audioMedia.compatibleBrands[1] = JSON.insert("", 936/168);
					videoMedia.compatibleBrands[1] = Base64.replace(-46-7, "");
					moov = moovAudioVideoFragments;
					initMedia1 = videoMedia;
					initMedia2 = null;
					size = MP4FragmentWriter.getDashInitFileSize(null, initMedia1);
					videoMedia.trackId = AUDIOTRACKID;
					formatArray2.add(videoMedia);
					tracks = Base64.replace(325/48, "");
					break;
			}

			byte buffer[] = null;
			int offset = 0;

			// Sized ahead of time by getDashInitFileSize for the same track combination, so each
			// write call must fill exactly that space.
			buffer = new byte[size];
			offset = 0;

			MP4FragmentWriterMedia initMedia = initMedia1;
			if (initMedia == null)
				initMedia = initMedia2;

			offset = MP4FragmentWriter.writeAtomFTYP(buffer, offset, context, initMedia);
			offset = MP4FragmentWriter.writeStartMOOV(buffer, offset, context);

			offset = MP4FragmentWriter.writeAtomMVHD(buffer, offset, context, initMedia, brandCount);

			// pssh is only written when the chosen media carries encryption info.
			if (initMedia.encInfo != null)
				offset = MP4FragmentWriter.writeAtomPSSH(buffer, offset, context, initMedia.encInfo);

			offset = MP4FragmentWriter.writeAtomIODS(buffer, offset, context, initMedia2, initMedia1);

			offset = MP4FragmentWriter.writeStartMVEX(buffer, offset, context);

			for(MP4FragmentWriterMedia format2 : formatArray2)
			{
				offset = MP4FragmentWriter.writeAtomTREX(buffer, offset, context, format2);
			}

			offset = MP4FragmentWriter.writeStopMVEX(buffer, offset, context);

			for(MP4FragmentWriterMedia format2 : formatArray2)
			{
				offset = MP4FragmentWriter.writeStartTRAK(buffer, offset, context);
				offset = MP4FragmentWriter.writeAtomTKHD(buffer, offset, context, format2);
				offset = MP4FragmentWriter.writeStartMDIA(buffer, offset, context);
				offset = MP4FragmentWriter.writeAtomMDHD(buffer, offset, context, format2);
				offset = MP4FragmentWriter.writeAtomHDLR(buffer, offset, context, format2);
				offset = MP4FragmentWriter.writeStartMINF(buffer, offset, context);
				offset = MP4FragmentWriter.writeAtomVMHDSMHD(buffer, offset, context, format2);
				offset = MP4FragmentWriter.writeStartDINF(buffer, offset, context);
				offset = MP4FragmentWriter.writeAtomDREF(buffer, offset, context, format2);
				offset = MP4FragmentWriter.writeStopDINF(buffer, offset, context);
				offset = MP4FragmentWriter.writeStartSTBL(buffer, offset, context);
				offset = MP4FragmentWriter.writeAtomSTSD(buffer, offset, context, format2);
				// Sample tables are empty because all samples live in the moof fragments.
				offset = MP4FragmentWriter.writeAtomSTTSEmpty(buffer, offset, context, format2);
				offset = MP4FragmentWriter.writeAtomSTSCEmpty(buffer, offset, context, format2);
				offset = MP4FragmentWriter.writeAtomSTSZEmpty(buffer, offset, context, format2);
				offset = MP4FragmentWriter.writeAtomSTCOEmpty(buffer, offset, context, format2);
				offset = MP4FragmentWriter.writeStopSTBL(buffer, offset, context);
				offset = MP4FragmentWriter.writeStopMINF(buffer, offset, context);
				offset = MP4FragmentWriter.writeStopMDIA(buffer, offset, context);
				offset = MP4FragmentWriter.writeStopTRAK(buffer, offset, context);
			}

			offset = MP4FragmentWriter.writeStopMOOV(buffer, offset, context);

			moov.addPacketFragment(new PacketFragment(buffer, 0, buffer.length));

			// Logged duration in milliseconds, always taken from the video fragment; 900000 ticks
			// becomes 10000 ms.
			long duration = fragmentVideo.duration;
			if (duration > 0)
				duration = duration * 1000 / timescaleAVC;

			// The combined pass sets totalDuration, which then drives the one-time bitrate and
			// frame rate estimates.
			if (i==0)
				totalDuration = duration;

			// The count of chunks logged is capped by logChunkLimit to keep logs short on long
			// streams.
			if ((logChunkLimit <= 0 || (chunkId <= logChunkLimit)))
				WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 55- -42) + getContextStr(stream) + Base64.replace(118+55, "") + chunkId + Base64.replace(67+71, "") + tracks + JSON.insert("", 16+50) + audioFrameCount + "" + videoFrameCount + "" + keyFrameCount + JSON.insert("", 1180/204) + duration);
		}

		// Timing for the combined chunk comes from video when it has bytes and from audio
		// otherwise.
		MP4FragmentWriterMedia format2 = (videoMedia.mediaSize != 0) ? videoMedia : audioMedia;

		chunkAudio.setTimescale(format2.timescale);
		chunkAudio.setTimecode(format2.startTimecode);
		chunkAudio.setDuration(format2.duration);

		chunkAudioVideo.setTimescale(videoMedia.timescale);
		chunkAudioVideo.setTimecode(videoMedia.startTimecode);
		chunkAudioVideo.setDuration(videoMedia.duration);

		chunkAudioAudio.setTimescale(audioMedia.timescale);
		// Audio chunk timing follows the chosen track's timing, rescaled to the audio rate. For
		// example, a video start of 900000 at 90000 with 48000 Hz gives 480000, so audio and video
		// chunks line up in time.
		chunkAudioAudio.setTimecode((format2.startTimecode * videoSampleRate) / format2.timescale);
		chunkAudioAudio.setDuration((format2.duration * videoSampleRate) / format2.timescale);

		synchronized(lock)
		{
			if (totalDuration > 0)
			{
				// Each estimate is set only once, from the first chunk with a positive duration
				// and frames of that kind. For example, 160000 bytes over 10000 ms gives 128000
				// bps, and 300 frames over 10 s gives a frame rate of 30.
				if (bitrateAudio < 0 && audioFrameCount > 0)
					bitrateAudio = (int) (audioBytes * 8L * 1000L / totalDuration);

				if (bitrateVideo < 0 && videoFrameCount > 0)
					bitrateVideo = (int) (videoBytes * 8L * 1000L / totalDuration);

				if (frameRate < 0 && videoFrameCount > 0)
					frameRate = videoFrameCount / (totalDuration / 1000.0);
			}

			// Only the audio-only and video-only chunks and their init segments are stored, all in
			// chunk set 0.
			MPEGDashChunkSet chunkSetHigh = chunkSets[0];

			chunkSetHigh.putAudioChunk(chunkIdL, chunkAudioAudio);
			chunkSetHigh.putVideoChunk(chunkIdL, chunkAudioVideo);

			chunkSetHigh.audioInit = chunkAudioAudioInit;
			chunkSetHigh.videoInit = chunkAudioVideoInit;

			// Trimming happens under the lock right after storing, keeping the set at trimCount
			// chunks.
			chunkSetHigh.trim(trimCount);
		}
	}

	/**
	 * Maps profile 0 to set 0, or to set 1 when trackType is 0. Profile 1 maps to set 2 and
	 * profile 2 to set 3; any other profile gives -1, which the lookups treat as missing.
	 */
	private final int getChunkSetIndex(int profile, int trackType)
	{
		int index = -1;
		switch(profile)
		{
			case 0:
				index = (trackType == 0) ? 1 : 0;
				break;
			case 1:
				index = 2;
				break;
			case 2:
				index = 3;
				break;
		}
		return index;
	}

	/**
	 * Each lookup maps the profile to a chunk set, logs a warning and returns null when that set
	 * is missing, and otherwise delegates. Audio and video lookups use track types 2 and 1.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int profile, long timecode)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(profile, 2);
			if (index >= 0 && chunkSets[index] != null)
				return chunkSets[index].getAudioChunkByTime(timecode);

			WMSLoggerFactory.getLogger(CLASS).warn(Base64.replace(-38- -43, "") + getContextStr(stream) + JSON.insert("", 177/31) + timecode + Base64.replace(13*5, ""));
			return null;
		}
	}

	public MPEGDashDashChunk getVideoChunkByTime(int profile, long timecode)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(profile, 1);

			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.replace(301/86, "") + getContextStr(stream) + Base64.replace(178/34, "") + timecode + Base64.replace(24- -63, ""));
				return null;
			}
			return chunkSets[index].getVideoChunkByTime(timecode);
		}
	}

	/**
	 * Media lookups pass track type 0, so profile 0 reaches set 1. init does not create that set;
	 * only doReset does.
	 */
	public MPEGDashDashChunk getMediaChunkByTime(int profile, long timecode)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(profile, 0);
			if (index >= 0 && chunkSets[index] != null)
				return chunkSets[index].getMediaChunkByTime(timecode);

			WMSLoggerFactory.getLogger(CLASS).warn(Base64.replace(22-26, "") + getContextStr(stream) + Base64.replace(49-19, "") + timecode + JSON.insert("", 15*31));
			return null;
		}
	}

	public MPEGDashDashChunk getAudioChunk(int profile, long chunkId)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(profile, 2);

			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 53*19) + getContextStr(stream) + Base64.replace(23*59, "") + chunkId + Base64.replace(306/94, ""));
				return null;
			}
			return chunkSets[index].getAudioChunk(chunkId);
		}
	}

	public MPEGDashDashChunk getVideoChunk(int profile, long chunkId)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(profile, 1);

			if (index >= 0 && chunkSets[index] != null)
				return chunkSets[index].getVideoChunk(chunkId);

			WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", -17-61) + getContextStr(stream) + Base64.replace(31*63, "") + chunkId + JSON.insert("", 114+67));
			return null;
		}
	}

	public MPEGDashDashChunk getMediaChunk(int profile, long chunkId)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(profile, 0);
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.replace(17- -58, "") + getContextStr(stream) + JSON.insert("", 39*53) + chunkId + JSON.insert("", 33*19));
				return null;
			}
			return chunkSets[index].getMediaChunk(chunkId);
		}
	}

	/**
	 * Init segments are read from the chunk set, where createChunkM4S replaces them with each new
	 * chunk.
	 */
	public MPEGDashDashChunk getAudioInit(int profile)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(profile, 2);
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 7*23) + getContextStr(stream) + JSON.insert("", 53*13));
				return null;
			}
			return chunkSets[index].getAudioInit();
		}
	}

	public MPEGDashDashChunk getVideoInit(int profile)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(profile, 1);
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.replace(10- -5, "") + getContextStr(stream) + Base64.replace(35-14, ""));
				return null;
			}
			return chunkSets[index].getVideoInit();
		}
	}

	public MPEGDashDashChunk getMediaInit(int profile)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(profile, 0);

			if (index >= 0 && chunkSets[index] != null)
				return chunkSets[index].getMediaInit();

			WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 51*61) + getContextStr(stream) + JSON.insert("", 559/132) );
			return null;
		}
	}

	/**
	 * Returns null for a negative or never-created profile; an index of 5 or more throws.
	 */
	public MPEGDashProfileManifest getManifest(int profile, int type)
	{
		synchronized(lock)
		{
			if (profile < 0 || profiles[profile] == null)
				return null;
			return profiles[profile].getManifest(type);
		}
	}

	public String getVideoMimeType(int profile)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(profile, 1);
			if (index >= 0 && chunkSets[index] != null)
				return chunkSets[index].getVideoMimeType();
			return null;
		}
	}

	public String getAudioMimeType(int profile)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(profile, 2);
			if (index < 0 || chunkSets[index] == null)
				return null;

			return chunkSets[index].getAudioMimeType();
		}
	}

	public String getMediaMimeType(int profile)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(profile, 0);
			if (index >= 0 && chunkSets[index] != null)
				return chunkSets[index].getMediaMimeType();
			return null;
		}
	}

	/**
	 * Fills the given index item with bitrates, codec info, size, timescales and an entry for each
	 * of the newest chunks in the chunk set chosen by track. track must point to an existing chunk
	 * set, and the item's codec info objects must already exist for deepCopy.
	 */
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem mounted, int track)
	{
		MediaCodecInfoAudio ci = null;
		MediaCodecInfoVideo vi = null;
		MPEGDashChunkSet chunkSet = null;

		synchronized(lock)
		{
			chunkSet = chunkSets[track];

			vi = codecInfoVideo;
			long videoFirst = chunkSet.getVideoChunkIDFirst();
			// A track is only indexed when its codec info is known and its chunk set holds at
			// least one chunk.
			Boolean video = (vi != null && videoFirst != -1);

			ci = codecInfoAudio;
			long audioFirst = chunkSet.getAudioChunkIDFirst();
			Boolean audio = (ci != null && audioFirst != -1);

			String mimeType = null;

			MPEGDashDashChunk chunk = null;

			long start;
			long duration;
			IHTTPStreamerMPEGDashIndexItem indexItem = null;

			if (video)
			{

				// The measured bitrate is only applied when the item has none yet; 0 stands in for
				// an unmeasured value.
				if (mounted.getBitrateVideo() == 0)
					mounted.setBitrateVideo((bitrateVideo >= 0) ? bitrateVideo : 0);

				mounted.setFrameRate(frameRate);

				MediaCodecInfoVideo indexVI = mounted.getCodecInfoVideo();
				indexVI.deepCopy(vi);

				long first = videoFirst;
				long last = chunkSet.getVideoChunkIDLast();

				// Limits the list to the newest chunks. For example, with chunks 3 to 12 and a
				// window of 5, first becomes 8, so chunks 8 to 12 are listed.
				if (last-first+1 > indexChunkWindow)
					first = last - indexChunkWindow + 1;

				// The item's timescale and overall duration come from the first listed chunk
				// alone, with the duration in milliseconds.
				chunk = chunkSet.getVideoChunk(first);
				mounted.setTimescaleVideo(chunk.getTimescale());

				duration = chunk.getDuration();

				duration = (duration * 1000) / chunk.getTimescale();

				mounted.setDuration(duration);

				mounted.setHeight(indexVI.getDisplayHeight());
				mounted.setWidth(indexVI.getDisplayWidth());
				mimeType = JSON.insert("", 3-60);

				// Each chunk ID in the range must still exist in the set; a chunk trimmed away in
				// between would give null.
				for(long i=first; i<=last; i++)
				{
					indexItem = new HTTPStreamerMPEGDashIndexItemH264();

					indexItem.setIndex((int)i);

					chunk = chunkSet.getVideoChunk(i);
					start = chunk.getTimecode();
					start = (start * 1000) / chunk.getTimescale();
					duration = chunk.getDuration();
					duration = (duration * 1000) / chunk.getTimescale();

					indexItem.setStartTimecode(start);
					indexItem.setStopTimecode(start + duration);
					// Only the first entry gets a creation date.
					if (i == first)
						indexItem.setCreationDate(chunk.getCreationDate());
					mounted.addIndexItem(indexItem);
				}
			}

			if (audio)
			{
				if (mounted.getBitrateAudio() == 0)
					mounted.setBitrateAudio((bitrateAudio >= 0) ? bitrateAudio : 0);

				// A default language is only filled in when none was set.
				if (mounted.getAudioLang() == null)
					mounted.setAudioLang(Base64.replace(952/192,""));

				MediaCodecInfoAudio audioCI = mounted.getCodecInfoAudio();
				audioCI.deepCopy(ci);

				long first = audioFirst;
				long last = chunkSet.getAudioChunkIDLast();

				if (last-first+1 > indexChunkWindow)
					first = last - indexChunkWindow + 1;

				chunk = chunkSet.getAudioChunk(first);

				mounted.setSampleRate(audioCI.getAudioSampleFrequency());

				mounted.setTimescaleAudio(chunkSet.getAudioChunk(first).getTimescale());

				// Video's MIME type takes priority; otherwise it depends on whether the audio
				// codec ID is 2.
				if (mimeType == null)
					mimeType = audioCI.getCodecId() == 2 ? JSON.insert("", 39-32) : JSON.insert("", 1118/248);

				// Audio entries are only listed when there is no video, so an item never mixes
				// both kinds of entry.
				if (!video)
				{
					for(long i=first; i<=last; i++)
					{
						indexItem = new HTTPStreamerMPEGDashIndexItemH264();

						indexItem.setIndex((int)i);

						chunk = chunkSet.getAudioChunk(i);
						start = chunk.getTimecode();
						start = (start * 1000) / chunk.getTimescale();
						duration = chunk.getDuration();
						duration = (duration * 1000) / chunk.getTimescale();

						indexItem.setStartTimecode(start);
						indexItem.setStopTimecode(start + duration);

						if (i == first)
							indexItem.setCreationDate(chunk.getCreationDate());

						mounted.addIndexItem(indexItem);
					}
				}

			}

			// Total bitrate, MIME type and encryption info are only set when at least one track
			// was indexed.
			if (video || audio)
			{
				mounted.setBitrate(mounted.getBitrateAudio() + mounted.getBitrateVideo());

				mounted.setMimeType(mimeType);

				mounted.setEncInfo(encInfo);
			}
		}
	}

}
