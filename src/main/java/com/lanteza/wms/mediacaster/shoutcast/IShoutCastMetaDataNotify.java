/*
 * Listener told about a ShoutCastReceiver's header data and metadata maps, and about the sample
 * rate, channels and samples per frame of its AAC or MP3 audio.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(ShoutCastReceiver receiver, Map<String, String> headerData);
	public void onMetaData(ShoutCastReceiver receiver, Map<String, String> metaData);
	public void onAACEncodeInfo(ShoutCastReceiver receiver, int sampleRate, int channels, int samplesPerFrame);
	public void onMP3EncodeInfo(ShoutCastReceiver receiver, int sampleRate, int channels, int samplesPerFrame);
}
