/*
 * Listener for a live stream transcoder's life: its creation, its initialization and its
 * destruction, each call passing the transcoder and its source stream.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoderNotify
{
	public void onLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);
	public void onLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);
	public void onLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);
}
