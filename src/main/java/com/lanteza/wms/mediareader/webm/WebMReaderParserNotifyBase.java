/*
 * Empty default handlers for the three events, so a subclass overrides only the ones it needs. The
 * parser calls onTrackVideo and onTrackAudio while reading an entry, then onTrack once the entry
 * is finished.
 */
package com.lanteza.wms.mediareader.webm;

/*
 * what the WebM parser reports; subclasses override the events they need
 */
public class WebMReaderParserNotifyBase
{
	/**
	 * The track type arrives as the element's raw bytes.
	 */
	public void onTrack(long lTrackNumber, long dTrackUid, byte[] lTrackType, long lDefaultDuration, String sCodecID, String sName, byte[] codecPrivate)
	{
	}

	public void onTrackVideo(long trackNumber, long trackUID, long pixelWidth, long pixelHeight, long[] videoColorSpace, double frameRate, boolean interlaced)
	{
	}

	public void onTrackAudio(double dAudioSamplingFrequency, double dAudioOutputSamplingFrequency, long lAudioChannels, long lAudioBitDepth)
	{
	}
}
