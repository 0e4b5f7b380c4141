/*
 * Represents one named member of a stream name group, with flags saying whether its audio and
 * video count. For each track it takes the codec from the destination's encoder, or from the
 * session's source codec when the destination is missing, lacks the track, or passes it through.
 * checkRediness adds one readiness vote per call to a shared tally.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	public boolean isAudio = true;
	public boolean isVideo = true;

	private String name = null;
	private Object lock = new Object();
	private MediaListRendition mediaListRendition = new MediaListRendition();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaListRendition getMediaListRendition()
	{
		return mediaListRendition;
	}

	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		TranscoderStreamDestination destination = transcodingStream.getDestination(name);
		// A missing destination, a missing audio track or a pass-through track all fall back to
		// the source audio codec reported by the session.
		if (destination == null || destination.getAudio() == null || destination.getAudio().isPassThrough())
			return liveStreamTranscoder.getTranscodingSession().getSourceAudioCodec();
		return destination.getAudio().getCodec();
	}

	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		TranscoderStreamDestination destination = transcodingStream.getDestination(name);
		// Same fallback as getAudioCodec, applied to the video track.
		if (destination == null || destination.getVideo() == null || destination.getVideo().isPassThrough())
			return liveStreamTranscoder.getTranscodingSession().getSourceVideoCodec();
		return destination.getVideo().getCodec();
	}

	public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		TranscoderSession session = liveStreamTranscoder.getTranscodingSession();
		TranscoderStreamDestination destination = transcodingStream.getDestination(name);
		// A track switched off through isAudio or isVideo stays true, so it never holds the member
		// back.
		boolean audioReady = true;
		boolean videoReady = true;
		synchronized (lock)
		{
			if (isAudio)
			{
				// A pass-through track is ready as soon as the session reports any source codec
				// other than -1.
				if (destination == null || destination.getAudio() == null || destination.getAudio().isPassThrough())
					audioReady = session.getSourceAudioCodec() != -1;
				else
				{
					TranscoderSessionAudioEncode encode = session.getSessionAudio().getEncode(name);
					// A transcoded track is ready only once its encode exists under this member's
					// name and has codec info set.
					audioReady = encode != null && encode.getCodecInfo() != null;
				}
			}
			if (isVideo)
			{
				if (destination == null || destination.getVideo() == null || destination.getVideo().isPassThrough())
					videoReady = session.getSourceVideoCodec() != -1;
				else
				{
					TranscoderSessionVideoEncode encode = session.getSessionVideo().getEncode(name);
					videoReady = encode != null && encode.getCodecInfo() != null;
				}
			}
		}
		// The vote is added after the lock is released, and each call adds exactly one vote.
		rediness.addMember(audioReady && videoReady);
	}
}
