/*
 * Per-HTTP-session transcoding state for video on demand. Source codec info is set first, so that
 * index() can prepare the live stream transcoder and build the list of enabled destinations with
 * their frame sizes. Index() then asks the HTTP session to index. Each chunk is filled by
 * fillChunkStart, then fillChunkTranscode, then fillChunkStop: the transcode step swaps the
 * chunk's video frames for frames from a native transcoder instance. That instance is created
 * lazily on first use and destroyed once by shutdown(). Mutable fields and every native call are
 * guarded by one shared lock.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSize;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.List;

public class TranscoderVODSession
{
	/**
	 * The single monitor for the mutable fields and for every call into nativeSession. It is
	 * exposed by getLock so callers can join the same critical sections.
	 */
	private Object lock = new Object();
	private IApplicationInstance appInstance = null;
	private IHTTPStreamerSession httpSession = null;
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private TranscoderSessionNative nativeSession = null;
	/**
	 * A handle from nativeSession.createInstance. Zero means no instance yet, a failed creation,
	 * or an instance already destroyed by shutdown().
	 */
	private long nativeObj = 0;
	private List<TranscoderVODDestination> vodDestinations = new ArrayList<TranscoderVODDestination>();
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private int audioBitrate = 0;
	private int videoBitrate = 0;
	/**
	 * Set once by the first index() call, so that later calls return at once.
	 */
	private boolean indexed = false;
	/**
	 * A one-way flag. Once set, no native instance is created or used again.
	 */
	private boolean shutdown = false;
	/**
	 * Refreshed by index(), fillChunkStart and fillChunkStop, and read under the lock by
	 * getLastTouchTime.
	 */
	private long lastTouchTime = System.currentTimeMillis();

	public TranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, LiveStreamTranscoder liveStreamTranscoder)
	{
		this.appInstance = appInstance;
		this.httpSession = httpSession;
		this.liveStreamTranscoder = liveStreamTranscoder;
	}

	public Object getLock()
	{
		return lock;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public long getLastTouchTime()
	{
		synchronized (lock)
		{
			return lastTouchTime;
		}
	}

	public void setSourceAudioInfo(MediaCodecInfoAudio codecInfoAudio, int audioBitrate)
	{
		synchronized (lock)
		{
			this.codecInfoAudio = codecInfoAudio;
			this.audioBitrate = audioBitrate;
		}
	}

	public void setSourceVideoInfo(MediaCodecInfoVideo codecInfoVideo, int videoBitrate)
	{
		synchronized (lock)
		{
			this.codecInfoVideo = codecInfoVideo;
			this.videoBitrate = videoBitrate;
		}
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate while index() may still be
	 * adding to the real list.
	 */
	public List<TranscoderVODDestination> getVODDestinations()
	{
		synchronized (lock)
		{
			return new ArrayList<TranscoderVODDestination>(vodDestinations);
		}
	}

	/**
	 * Only the first call on a session that is not shut down does any work. The flag is claimed
	 * under the lock, but the slower transcoder setup runs outside it.
	 */
	public void index(IHTTPStreamerApplicationContext appContext, String sourceName)
	{
		synchronized (lock)
		{
			if (indexed || shutdown)
				return;
			indexed = true;
			lastTouchTime = System.currentTimeMillis();
		}

		// The source name is passed both as the stream name and as the third argument. The
		// transcoding stream must be loaded here before its destinations are read below.
		liveStreamTranscoder.init(sourceName, null, sourceName, appInstance, null);

		List<TranscoderVODDestination> destinations = new ArrayList<TranscoderVODDestination>();
		for (TranscoderStreamDestination destination : liveStreamTranscoder.getTranscodingStream().getDestinations())
		{
			// Null or disabled destinations get no TranscoderVODDestination at all, so they never
			// appear in getVODDestinations.
			if (destination == null || !destination.isEnable())
				continue;
			TranscoderVideoFrameSizeHolder frameSizeHolder = null;
			TranscoderStreamDestinationVideo video = destination.getVideo();
			// Only video that is actually transcoded gets a frame size holder. Pass-through or
			// disabled video keeps a null holder, and createSettings then leaves width and height
			// unset.
			if (video != null && !video.isPassThrough() && !video.isDisable())
			{
				TranscoderVideoFrameSize frameSize = new TranscoderVideoFrameSize(video.getFrameSizeWidth(), video.getFrameSizeHeight(), video.getFrameSizeFitMode(), video.getCrop(), video.getSrcRect(), video.getFourcc(), TranscoderStreamUtils.codecIdToFrameSizeRound(video.getCodec()));
				frameSizeHolder = new TranscoderVideoFrameSizeHolder(frameSize);
				// The actual size can only be worked out from the source dimensions if
				// setSourceVideoInfo ran before index(). Otherwise the holder is left without a
				// calculated size.
				if (codecInfoVideo != null)
					frameSizeHolder.calculateActualSize(codecInfoVideo.getVideoWidth(), codecInfoVideo.getVideoHeight());
			}
			destinations.add(new TranscoderVODDestination(destination, frameSizeHolder));
		}

		// The whole list is published in one step and before indexTranscoderVOD. That way the HTTP
		// session never sees a partly built destination list.
		synchronized (lock)
		{
			vodDestinations.addAll(destinations);
		}
		httpSession.indexTranscoderVOD(appContext, sourceName);
	}

	/**
	 * Creates the native instance on first demand and returns 0 once shutdown has run. If
	 * createInstance returns 0, the next call tries again with a fresh TranscoderSessionNative.
	 */
	private final long getNativeInstance()
	{
		synchronized (lock)
		{
			if (nativeObj == 0 && !shutdown)
			{
				nativeSession = new TranscoderSessionNative();
				nativeObj = nativeSession.createInstance();
				if (nativeObj != 0)
					nativeSession.initInstance(nativeObj);
			}
			return nativeObj;
		}
	}

	/**
	 * Copies one destination's encoder settings into a fresh settings object. Width and height are
	 * the holder's actual size cast to int, which drops any fraction. The frame rate comes from
	 * the source video info, if it has been set.
	 */
	private final TranscoderNativeVODTranscoderSettings createSettings(TranscoderVODDestination destination)
	{
		TranscoderNativeVODTranscoderSettings settings = new TranscoderNativeVODTranscoderSettings();
		TranscoderStreamDestinationVideo video = destination.getStreamDestination().getVideo();
		if (video != null)
		{
			settings.videoCodec = video.getCodec();
			settings.videoImplementation = video.getImplementation();
			settings.videoBitrate = video.getBitrate();
			settings.keyFrameInterval = video.getKeyFrameIntervalInterval();
			TranscoderVideoFrameSizeHolder frameSizeHolder = destination.getVideoFrameSizeHolder();
			if (frameSizeHolder != null)
			{
				settings.width = (int)frameSizeHolder.getActualWidth();
				settings.height = (int)frameSizeHolder.getActualHeight();
			}
		}
		TranscoderStreamDestinationAudio audio = destination.getStreamDestination().getAudio();
		if (audio != null)
		{
			settings.audioCodec = audio.getCodec();
			settings.audioBitrate = audio.getBitrate();
			settings.audioSampleRate = audio.getSampleRate();
		}
		if (codecInfoVideo != null)
			settings.frameRate = codecInfoVideo.getFrameRate();
		return settings;
	}

	/**
	 * Asks the native transcoder for this destination's codec config and returns a copy of it.
	 * Returns null if there is no native instance, the session shut down, the call returned
	 * non-zero, or no buffer came back.
	 */
	public byte[] getVideoTranscoderAVCCBytes(TranscoderVODDestination destination)
	{
		long inst = getNativeInstance();
		if (inst == 0)
			return null;
		TranscoderPacket codecConfigPacket = new TranscoderPacket();
		synchronized (lock)
		{
			// Shutdown is checked again under the lock, because it may have destroyed the instance
			// after getNativeInstance returned its handle.
			if (shutdown || nativeSession.vodTranscoderGetCodecConfig(inst, createSettings(destination), codecConfigPacket) != 0 || codecConfigPacket.buffer == null)
				return null;
		}
		// Only len bytes are copied, so a native buffer larger than the payload is trimmed.
		byte[] avccBytes = new byte[(int)codecConfigPacket.len];
		System.arraycopy(codecConfigPacket.buffer, 0, avccBytes, 0, avccBytes.length);
		return avccBytes;
	}

	/**
	 * Builds the settings once per chunk, so every fillChunkTranscode call for this chunk reuses
	 * the same settings object.
	 */
	public TranscoderVODChunkContext fillChunkStart(TranscoderVODDestination destination, MediaReaderH264Chunk chunk)
	{
		synchronized (lock)
		{
			lastTouchTime = System.currentTimeMillis();
		}
		return new TranscoderVODChunkContext(destination, chunk, createSettings(destination));
	}

	/**
	 * Replaces the chunk's video frames in place with transcoded frames. The list is left
	 * untouched when video is pass-through or disabled, when there is no native instance, when
	 * there are no frames, or when the native call fails.
	 */
	public void fillChunkTranscode(TranscoderVODChunkContext context, List<MediaReaderH264Packet> packets)
	{
		TranscoderStreamDestinationVideo video = context.getDestination().getStreamDestination().getVideo();
		if (video == null || video.isPassThrough() || video.isDisable())
			return;
		long inst = getNativeInstance();
		if (inst == 0)
			return;

		List<Integer> positions = new ArrayList<Integer>();
		List<TranscoderPacket> inputs = new ArrayList<TranscoderPacket>();
		for (int i = 0; i < packets.size(); i++)
		{
			MediaReaderH264Packet packet = packets.get(i);
			// Only packets of type 9 that are not codec config are transcoded. Their indexes are
			// kept in ascending order in positions.
			if (packet.getPacketType() != 9 || packet.isCodecConfig())
				continue;
			AMFPacket amfPacket = packet.getPacket();
			byte[] data = amfPacket.getData();
			TranscoderPacket input = new TranscoderPacket();
			// The input payload is the packet's bytes after its data offset. For example, size 120
			// with offset 5 gives a 115-byte copy starting at byte 5.
			input.len = amfPacket.getSize() - packet.getDataOffset();
			input.buffer = new byte[(int)input.len];
			System.arraycopy(data, packet.getDataOffset(), input.buffer, 0, input.buffer.length);
			input.timecode = amfPacket.getAbsTimecode();
			input.frameType = FLVUtils.getFrameType(data[0]);
			positions.add(new Integer(i));
			inputs.add(input);
		}
		if (inputs.size() == 0)
			return;

		List<TranscoderPacket> outputs = new ArrayList<TranscoderPacket>();
		synchronized (lock)
		{
			// The native call and the shutdown check share the lock, so the instance cannot be
			// destroyed in the middle of a transcode.
			if (shutdown || nativeSession.vodTranscoderTranscodeFrames(inst, context.getSettings(), inputs.toArray(new TranscoderPacket[inputs.size()]), outputs) != 0)
				return;
		}

		// Removal runs from the highest index down so the remaining indexes stay valid. For
		// example, positions 1, 3 and 4 are removed as 4, then 3, then 1.
		for (int i = positions.size() - 1; i >= 0; i--)
			packets.remove(positions.get(i).intValue());
		// All outputs are inserted as one run where the first input frame was. With frames at 1
		// and 3 and another packet at 2, that packet ends up after every output frame.
		int insertAt = positions.get(0).intValue();
		for (TranscoderPacket output : outputs)
		{
			AMFPacket amfPacket = new AMFPacket(9, 1, (int)output.len + 5);
			// A 5-byte header that the packet size above allows for. The first byte holds the
			// codec in the low nibble and the frame type shifted into the high nibble, so codec 7
			// with frame type 1 gives 0x17. Next comes a constant 1, then timecodeOffset as three
			// big-endian bytes.
			byte[] header = new byte[]{(byte)(video.getCodec() + (output.frameType << 4)), 1, (byte)(output.timecodeOffset >> 16), (byte)(output.timecodeOffset >> 8), (byte)output.timecodeOffset};
			amfPacket.addData(header, 0, header.length);
			amfPacket.addData(output.buffer, 0, (int)output.len);
			amfPacket.setTimecodes(output.timecode, output.timecode);
			packets.add(insertAt++, new MediaReaderH264Packet(amfPacket, output.timecode, video.getCodec(), 5, false));
		}
	}

	/**
	 * Only refreshes the touch time; the context is not used.
	 */
	public void fillChunkStop(TranscoderVODChunkContext context)
	{
		synchronized (lock)
		{
			lastTouchTime = System.currentTimeMillis();
		}
	}

	/**
	 * Idempotent: the first call destroys the native instance under the lock. It then removes the
	 * session from the VHost's transcoder VOD context and shuts down the live transcoder.
	 */
	public void shutdown(IMediaStream stream)
	{
		synchronized (lock)
		{
			if (shutdown)
				return;
			shutdown = true;
			if (nativeObj != 0)
				nativeSession.destroyInstance(nativeObj);
			nativeObj = 0;
		}
		((VHost)appInstance.getVHost()).getTranscoderVODContext().removeSession(this);
		// A failure while shutting down the transcoder is logged and not rethrown, so the session
		// stays marked shut down and removed.
		try
		{
			liveStreamTranscoder.shutdown(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODSession.class).error("TranscoderVODSession.shutdown: " + e.toString());
		}
	}
}
