/*
 * Adds audio and video codec info callbacks, so implementers must also handle every event of the
 * two earlier listener interfaces.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IMediaStreamActionNotify3 extends IMediaStreamActionNotify2
{
	public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio);
	public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfoVideo);
}
