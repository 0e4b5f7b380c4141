/*
 * Callbacks for a stream's header and metadata maps, for AAC codec configuration with its timecode
 * and AAC frames with an offset, for MP3 frames with their sample rate, samples per frame,
 * channels, sync word and codec config, and for a trim request.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onHeaderData(Map<String, String> headerData);
	public void onMetaData(Map<String, String> metaData);
	public void onCodecConfigAAC(AACFrame frame, byte[] configData, long timecode);
	public void onFrameAAC(AACFrame frame, byte[] data, long offset);
	public void onFrameMP3(int sampleRate, int samplesPerFrame, int channels, byte[] syncWord, byte[] codecConfig, byte[] frameData);
	public void onTrim();
}
