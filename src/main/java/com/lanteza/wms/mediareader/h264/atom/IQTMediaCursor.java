/*
 * Cursor over the samples of one track. It moves to the next sample, the previous sample or a
 * given sample, each move returning whether it succeeded, and it reports values of the current
 * sample such as time, file location, size and key-frame flag. It also converts between sample
 * numbers, timecodes and milliseconds. H264Cursor keeps one per track, sets the cursor type when
 * creating it, and orders samples across tracks with getSeekPoint, or with getTimeMillis and then
 * getFileLoc.
 */
package com.lanteza.wms.mediareader.h264.atom;

public interface IQTMediaCursor
{
	public long getTotalTrackSize();
	public int getCTTS();
	public int getCTTSMillis();
	public long getTimeMillis();
	public long getTimeSL();
	public long getTimeScaled(int scale);
	public long timeMillisToTimecode(long timeMillis);
	public long timecodeToTimeMillis(long timecode);
	public long timecodeToTimeSL(long timecode);
	public long timecodeToTimeSL();
	public int getKeyFrameCount();
	public long getKeyFrameSample(int keyFrameNum);
	public long findKeySample(long sampleNum, int seekToFlvKeyFrame);
	public int sampleToCTTS(long sampleNum);
	public long sampleToTimecode(long sampleNum);
	public long sampleToSize(int sampleNum);
	public long timecodeToSample(long timecode);
	public long getAudioTime();
	public long get90HzTime();
	public double getSeekPoint();
	public long getFileLoc();
	public long getSample();
	public long getSampleDesc();
	public boolean isKeyFrame();
	public long getSize();
	public void setCursorType(int cursorType);
	public boolean isSampleValid(long sampleNum);
	public boolean moveToSample(long sampleNum);
	public boolean movePrevSample();
	public boolean moveNextSample();
	public long getSampleCount();
	public long[] getKeyFrameTimecodes();
	public long[] getKeyFrameTimesMillis();
	public long getTimescale();
	public void close();
	public int getTrackBiterate(long chunkOffset);
}
