/*
 * Audio transcoding session. It creates audio encode sessions for the shared base, holds the audio
 * codec info and the decoder's channel count and sample rate, and moves the decoder's current
 * frame past frames that no encoder still holds.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

public class TranscoderSessionAudio extends TranscoderSessionBase<TranscoderSessionAudioEncode>
{
	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	public TranscoderSessionAudio()
	{
		super(TranscoderSession.BEHINDFILTER_AUDIO_ALL);
	}

	protected TranscoderSessionAudioEncode newEncodeSession(String name)
	{
		return new TranscoderSessionAudioEncode(name);
	}

	public void markEncoderAllFramesDone()
	{
		synchronized (lock)
		{
			// Clearing every encoder counter lets the loop below advance the current frame all the
			// way to the sent count.
			encoderFrameCounters.clear();
			releaseDoneFrames();
		}
	}

	/**
	 * Advances decoderCurrentFrame past frames with no entry in encoderFrameCounters, stopping at
	 * the first frame still tracked or at decoderSentFrames. Example: current 5, sent 9 and a
	 * counter only for 7 gives 7. It is called here with the lock held.
	 */
	protected final void releaseDoneFrames()
	{
		// The key is boxed as a Long, so the lookup matches keys stored as Long.
		while (decoderCurrentFrame < decoderSentFrames && !encoderFrameCounters.containsKey(new Long(decoderCurrentFrame)))
			decoderCurrentFrame++;
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		this.decoderChannels = channels;
		this.decoderSampleRate = sampleRate;
	}
}
