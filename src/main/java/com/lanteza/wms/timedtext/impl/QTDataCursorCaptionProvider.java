/*
 * Presents one language's captions as a media track cursor, so code that walks QuickTime-style
 * tracks can step through captions like samples. Sample numbers are caption indexes, and each
 * sample's timecode and size come from the provider's language rendition. The timescale is fixed
 * at 1000 ticks per second. A single Cursor holds the current position; the move methods change
 * its sample and then call updateCursor to refresh the derived fields. Key frames, composition
 * offsets and file locations are reported as constants, since captions have none.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

public class QTDataCursorCaptionProvider implements IQTMediaCursor
{
	/**
	 * Current position; every field except sample is rewritten by updateCursor after each move.
	 */
	class Cursor
	{
		public long sample = 0;
		public long timecode = 0;
		public long fileLoc = 0;
		public long sampleSize;
		public int ctts;
		public boolean isKeyFrame = false;
		public long sampleDesc = 0;
		
		@Override
		public String toString()
		{
			return Base64.replace(13 + 3, "")+sample+Base64.replace(94 + 93, "")+timecode+JSON.insert("", 53 * 5)+fileLoc+JSON.insert("", -37 - 5)+isKeyFrame;
		}		
	}

	private ITimedTextProviderAMF provider;
	private String languageId = "";
	private TimedTextLanguageRenditionAMF rendition = null;
	/**
	 * With 1000 ticks per second, timecodes equal milliseconds. For example, getTimeMillis at
	 * timecode 2500 gives round(2500*1000/1000) = 2500.
	 */
	private long timescale = 1000;
	private long sampleCount = 0;
	
    Cursor cursor = new Cursor();
	
    public QTDataCursorCaptionProvider(String languageId, ITimedTextProviderAMF provider)
    {
    	this.provider = provider;
    	this.languageId = languageId;
    	// The rendition must be loaded first, because moveToSample checks sampleCount. With no
    	// captions, the move fails and the cursor keeps its defaults.
    	loadRendition();
    	moveToSample(0);
    }

	private final void loadRendition()
	{
		if (provider != null)
		{
			// sampleCount stays 0 when the provider or its rendition is missing, which makes every
			// sample invalid.
			rendition = provider.getLanguageRenditionAMF(languageId);
			if (rendition != null)
			{
				sampleCount = rendition.getNumberCaptions();
			}
		}
	}

	@Override
	public long getTotalTrackSize()
	{
		// Sums the size of every caption; returns 0 without a rendition.
		long size = 0;
		if (rendition != null)
		{
			int c = rendition.getNumberCaptions();
			
			for(int i=0;i<c;i++)
			{
				size += rendition.sampleToSize(i);
			}
		}
		
		return size;
	}

	@Override
	public int getCTTS()
	{
		return cursor.ctts;
	}
	
	@Override
	public int getCTTSMillis()
	{
		// Rounds the start and start+ctts separately and subtracts, so the offset matches the
		// rounded presentation times. updateCursor always sets ctts to 0, so the result is 0.
		long startMillis = Math.round((cursor.timecode * 1000.) / timescale);
		int ctts = (int) (Math.round(((cursor.timecode + cursor.ctts) * 1000.) / timescale)-startMillis);
		return ctts;
	}

	@Override
	public long getTimeMillis()
	{
		long timeMillis = Math.round((cursor.timecode * 1000.) / timescale);
		return timeMillis;	
	}

	@Override
	public long getTimeSL()
	{
		// Uses 10,000,000 units per second with truncating long division. For example, timecode
		// 2500 becomes 25,000,000.
		long timeSL = (cursor.timecode * 10000000L) / timescale;
		return timeSL;	
	}

	@Override
	public long getTimeScaled(int scale)
	{
		// The product timecode*scale is formed in long arithmetic before the cast to double, and
		// the result is then rounded.
		long v = Math.round(((double)(cursor.timecode*scale) / (double)timescale));
		return v;		
	}

	@Override
	public long timeMillisToTimecode(long timeMillis)
	{
		long timecode = Math.round(((double)timeMillis * (double)timescale / 1000.0));
		return timecode;	
	}

	@Override
	public long timecodeToTimeMillis(long timecode)
	{
		long timeMillis = Math.round((timecode * 1000.) / timescale);
		return timeMillis;	
	}

	@Override
	public long timecodeToTimeSL(long timecode)
	{
		long timeSL = (timecode * 10000000L) / timescale;
		return timeSL;	
	}

	/**
	 * Uses the current cursor position and rounds, unlike the one-argument form, which truncates.
	 */
	@Override
	public long timecodeToTimeSL()
	{
		return getTimeScaled(10000000);		
	}

	@Override
	public int getKeyFrameCount()
	{
		// There is no key-frame table: the count is 0, lookups return -1, and findKeySample
		// returns the requested sample unchanged.
		return 0;
	}

	@Override
	public long getKeyFrameSample(int keyFrameNum)
	{
		return -1;
	}

	@Override
	public long findKeySample(long sampleNum, int seekToFlvKeyFrame)
	{
		return sampleNum;
	}

	@Override
	public int sampleToCTTS(long sampleNum)
	{
		return 0;
	}

	@Override
	public long sampleToTimecode(long sampleNum)
	{
		long timecode = 0;
		
		// A negative sample or a missing rendition maps to timecode 0.
		if (sampleNum >= 0)
		{
			if (rendition != null)
			{
				timecode = rendition.sampleToTimecode(sampleNum);
			}
		}
		
		return timecode;
	}

	@Override
	public long sampleToSize(int sampleNum)
	{
		long size = 0; 
		if (sampleNum >= 0)
		{
			if (rendition != null)
			{
				size = rendition.sampleToSize(sampleNum);
			}
		}
		
		return size;
	}

	@Override
	public long timecodeToSample(long timecode)
	{
		long sample = 0;
		// A timecode of 0 or less, or a missing rendition, maps to sample 0.
		if (timecode > 0)
		{
			if (rendition != null)
			{
				sample = rendition.timecodeToSample(timecode);
			}
		}
		
		return sample;
	}

	@Override
	public long getAudioTime()
	{
		// Scales by 32000 per second; timecode 2500 gives 2500*32000/1000 = 80000.
		long timeMillis = (cursor.timecode * 8000 * 4) / timescale;
		return timeMillis;
	}

	@Override
	public long get90HzTime()
	{
		// Converts to a 90 kHz clock; timecode 2500 gives 225000.
		long time90Hz = Math.round((cursor.timecode * 90000.) / timescale);
		return time90Hz;
	}

	@Override
	public double getSeekPoint()
	{
		// Seconds as a double; timecode 2500 gives 2.5.
		return (((double)cursor.timecode)/timescale);
	}

	@Override
	public long getFileLoc()
	{
		return -1;
	}

	@Override
	public long getSample()
	{
		return cursor.sample;
	}

	@Override
	public long getSampleDesc()
	{
		// The stored value is treated as one-based. updateCursor stores -1, so any positioned
		// cursor reports 0.
		long sampleDesc = 0;
		if (cursor.sampleDesc >= 1)
			sampleDesc = cursor.sampleDesc-1;
		return sampleDesc;
	}

	@Override
	public boolean isKeyFrame()
	{
		return cursor.isKeyFrame;
	}

	@Override
	public long getSize()
	{
		return cursor.sampleSize;
	}
	
	/**
	 * Reads only the sample from its argument and always writes this.cursor. Timecode and size
	 * come from the rendition, and the remaining fields are reset to caption defaults.
	 */
	private final void updateCursor(Cursor cursor)
	{
        this.cursor.timecode = sampleToTimecode(cursor.sample);
        this.cursor.fileLoc = 0;
        this.cursor.sampleSize = sampleToSize((int)cursor.sample);
        this.cursor.sampleDesc = -1;
        this.cursor.isKeyFrame = false;
        this.cursor.ctts = 0;
	}

	@Override
	public void setCursorType(int cursorType)
	{
	}

	/**
	 * Valid samples run from 0 to sampleCount-1.
	 */
	@Override
	public boolean isSampleValid(long sampleNum)
	{
		if (sampleNum >= 0 && sampleNum < sampleCount)
		{
			return true;
		}
		
		return false;
	}

	@Override
	public boolean moveToSample(long sampleNum)
	{
        // An out-of-range request leaves the cursor where it was and returns false.
        if (sampleNum >= 0 && sampleNum < sampleCount)
        {
            cursor.sample = sampleNum;
            updateCursor(cursor);
            return true;
        }
        return false;
	}

	@Override
	public boolean movePrevSample()
	{
        boolean isError = true;

        // At sample 0 nothing moves and false is returned.
        if (cursor.sample > 0)
        {
            cursor.sample -= 1;
            updateCursor(cursor);
            isError = false;
        }
        return !isError;
	}

	@Override
	public boolean moveNextSample()
	{
        boolean isError = true;
        // Stops at the last caption. With sampleCount 0 the bound is -1, so the cursor never
        // moves.
        if (cursor.sample < (sampleCount - 1))
        {
            cursor.sample += 1;
            updateCursor(cursor);
            isError = false;
        }
        return !isError;
	}

	@Override
	public long getSampleCount()
	{
		return sampleCount;
	}

	@Override
	public long [] getKeyFrameTimecodes()
	{
		return null;
	}

	@Override
	public long [] getKeyFrameTimesMillis()
	{
		return null;
	}

	@Override
	public long getTimescale()
	{
		return timescale;
	}

	@Override
	public void close()
	{
		// Zeroing sampleCount makes every later move or validity check fail.
		timescale = 0;
		sampleCount = 0;
	}

	@Override
	public int getTrackBiterate(long chunkOffset)
	{
		return 0;
	}

}
