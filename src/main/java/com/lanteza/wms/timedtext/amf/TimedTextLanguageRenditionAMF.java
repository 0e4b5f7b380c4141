/*
 * Track-style view of one language's captions. The duration, sample timecodes, sample sizes and
 * the sample for a given timecode all come from the inherited captions and their key list, where
 * sample n is the n-th key.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;

import java.nio.charset.StandardCharsets;
import java.util.List;

// the AMF captions of one language; as a data track each caption is a sample (millisecond timescale)
// holding a 3GPP text sample: a 16-bit length and the UTF-8 text
public class TimedTextLanguageRenditionAMF extends TimedTextLanguageRendition
{
	/**
	 * This default holds until setTrackIndex changes it.
	 */
	private int trackIndex = 99;

	public TimedTextLanguageRenditionAMF(String languageID)
	{
		super(languageID);
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	// duration in seconds up to the end of the last caption
	public synchronized long getDuration()
	{
		long end = 0;
		for (TimedTextEntry entry : getTimedText())
			end = Math.max(end, Math.max(entry.getStartTime(), entry.getEndTime()));
		// For example, a last end of 61001 ms gives 62 seconds and 61000 ms gives 61; no captions
		// give 0.
		return (end + 999) / 1000;
	}

	public synchronized long sampleToTimecode(long sampleNum)
	{
		List<Long> keys = getTimedTextKeys();
		if (sampleNum < 0 || sampleNum >= keys.size())
			return 0;
		return keys.get((int)sampleNum).longValue();
	}

	public synchronized long sampleToSize(int sampleNum)
	{
		List<Long> keys = getTimedTextKeys();
		if (sampleNum < 0 || sampleNum >= keys.size())
			return 0;
		String text = getTimedText(keys.get(sampleNum).longValue()).getText();
		// For example, the text "é" is 2 UTF-8 bytes, so the sample is 4 bytes; null text gives 2.
		return 2 + (text == null ? 0 : text.getBytes(StandardCharsets.UTF_8).length);
	}

	// the last sample that starts at or before the timecode
	public synchronized long timecodeToSample(long timecode)
	{
		List<Long> keys = getTimedTextKeys();
		long sample = 0;
		// The scan stops at the first key past the timecode, so it relies on the keys ascending.
		// With keys 0, 2000 and 5000, a timecode of 3000 yields sample 1, and a timecode before
		// the first key yields 0.
		for (int i = 0; i < keys.size() && keys.get(i).longValue() <= timecode; i++)
			sample = i;
		return sample;
	}
}
