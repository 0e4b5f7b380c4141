/*
 * Merges up to three per-track cursors into a single sequence of samples. Each track has its own
 * IQTMediaCursor and an at-end flag. After any call that moves a cursor or changes a flag,
 * selectCurrent picks the cursor whose sample comes first and records its type in currentType, and
 * the sample getters read from that cursor. A move steps only the current cursor, so the other
 * tracks wait until their sample is the earliest; a track whose move fails stays ended until a
 * reset or set call checks it again. Per-track calls pass through to that track's cursor and
 * return 0 or -1 when the track is absent.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/*
 * walks the audio, video and data tracks of a file together: the current sample is the earliest one of the three
 * (cursor type 1: by timecode; otherwise by time in milliseconds, then by file position)
 */
public class H264Cursor
{
	/**
	 * currentType holds one of these codes, or -1 when no track has a sample left.
	 */
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;

	protected QTAtomtrak videoTrackAtom = null;
	protected QTAtomtrak audioTrackAtom = null;
	protected QTAtomtrak dataTrackAtom = null;

	protected IQTMediaCursor vCursor = null;
	protected IQTMediaCursor aCursor = null;
	protected IQTMediaCursor dCursor = null;

	/**
	 * True means the track gives no more samples; an absent track always stays true, which is how
	 * selectCurrent skips it.
	 */
	protected boolean vAtEnd = true;
	protected boolean aAtEnd = true;
	protected boolean dAtEnd = true;

	/**
	 * Passed to each track cursor; the value 1 also makes compare use seek points instead of time
	 * and file position.
	 */
	protected int cursorType = 2;
	protected int currentType = -1;
	/**
	 * Set by movePrevSample and cleared by every forward or absolute move; it flips the direction
	 * of the comparison.
	 */
	protected boolean reverse = false;

	public H264Cursor(QTAtomtrak videoTrackAtom, QTAtomtrak audioTrackAtom, QTAtomtrak dataTrackAtom)
	{
		this(videoTrackAtom, audioTrackAtom, dataTrackAtom, 2);
	}

	public H264Cursor(QTAtomtrak videoTrackAtom, QTAtomtrak audioTrackAtom, QTAtomtrak dataTrackAtom, int cursorType)
	{
		this.videoTrackAtom = videoTrackAtom;
		this.audioTrackAtom = audioTrackAtom;
		this.dataTrackAtom = dataTrackAtom;
		this.cursorType = cursorType;
		// Video, audio and data are set up in that order and each step calls selectCurrent, so the
		// current type is settled only after initDataCursor.
		initVideoCursor();
		initAudioCursor();
		initDataCursor();
	}

	private IQTMediaCursor createCursor(QTAtomtrak trak)
	{
		// A missing track gives a null cursor, which every getter treats as an absent track.
		if (trak == null)
			return null;
		IQTMediaCursor ret = new QTMediaCursor(trak);
		ret.setCursorType(cursorType);
		return ret;
	}

	protected void initVideoCursor()
	{
		vCursor = createCursor(videoTrackAtom);
		// A track that is present but has no valid sample 0 counts as ended from the start.
		vAtEnd = vCursor == null || !vCursor.isSampleValid(0);
		// In the constructor this runs before initDataCursor, while dCursor is still null, so it
		// does nothing there.
		initDataAtEnd();
		selectCurrent();
	}

	protected void initAudioCursor()
	{
		aCursor = createCursor(audioTrackAtom);
		aAtEnd = aCursor == null || !aCursor.isSampleValid(0);
		initDataAtEnd();
		selectCurrent();
	}

	// a data cursor set by a subclass (e.g. a caption provider) starts at its first sample
	private void initDataAtEnd()
	{
		if (dCursor != null && dAtEnd)
			dAtEnd = !dCursor.isSampleValid(dCursor.getSample());
	}

	protected void initDataCursor()
	{
		dCursor = createCursor(dataTrackAtom);
		dAtEnd = dCursor == null || !dCursor.isSampleValid(0);
		selectCurrent();
	}

	/**
	 * Unknown types, including -1, map to null; this is how the current-sample getters detect that
	 * every track has ended.
	 */
	private IQTMediaCursor cursorOfType(int type)
	{
		switch (type)
		{
		case TYPE_AUDIO:
			return aCursor;
		case TYPE_VIDEO:
			return vCursor;
		case TYPE_DATA:
			return dCursor;
		default:
			return null;
		}
	}

	/*
	 * negative when the first cursor's sample comes before the second's
	 */
	private long compare(IQTMediaCursor c1, IQTMediaCursor c2)
	{
		long diff;
		if (cursorType == 1)
			diff = c1.getSeekPoint() < c2.getSeekPoint() ? -1 : (c1.getSeekPoint() > c2.getSeekPoint() ? 1 : 0);
		else
		{
			// Example: audio and video both at 1000 ms, with audio at file offset 5000 and video
			// at 8000, gives -3000, so audio comes first.
			diff = c1.getTimeMillis() - c2.getTimeMillis();
			if (diff == 0)
				diff = c1.getFileLoc() - c2.getFileLoc();
		}
		// Negating the result makes selectCurrent, which keeps the smallest, choose the latest
		// sample while stepping backward.
		return reverse ? -diff : diff;
	}

	protected void selectCurrent()
	{
		// Reset first, so that when every track is ended or absent currentType stays -1 and
		// isAtEnd returns true.
		currentType = -1;
		IQTMediaCursor current = null;
		int[] types = {TYPE_VIDEO, TYPE_AUDIO, TYPE_DATA};
		boolean[] atEnd = {vAtEnd, aAtEnd, dAtEnd};
		// Scans video, audio and data in that order and replaces the choice only on a strictly
		// smaller result, so a tie keeps the earlier track: video before audio before data.
		for (int i = 0; i < types.length; i++)
		{
			IQTMediaCursor c = cursorOfType(types[i]);
			if (c == null || atEnd[i])
				continue;
			if (current == null || compare(c, current) < 0)
			{
				current = c;
				currentType = types[i];
			}
		}
	}

	private void setAtEnd(int type, boolean atEnd)
	{
		switch (type)
		{
		case TYPE_AUDIO:
			aAtEnd = atEnd;
			break;
		case TYPE_VIDEO:
			vAtEnd = atEnd;
			break;
		case TYPE_DATA:
			dAtEnd = atEnd;
			break;
		}
	}

	public int getCurrentType()
	{
		return currentType;
	}

	public boolean isAtEnd()
	{
		return currentType < 0;
	}

	public boolean moveNextSample()
	{
		// Only the current track's cursor moves; a failed step marks that track ended, and the
		// next earliest track becomes current.
		IQTMediaCursor current = cursorOfType(currentType);
		if (current == null)
			return false;
		// Forward order must be restored before selectCurrent runs, or an earlier backward step
		// would leave the comparison inverted.
		reverse = false;
		if (!current.moveNextSample())
			setAtEnd(currentType, true);
		selectCurrent();
		return !isAtEnd();
	}

	public boolean movePrevSample()
	{
		// Mirrors moveNextSample; with reverse set, the track holding the latest sample becomes
		// current.
		IQTMediaCursor current = cursorOfType(currentType);
		if (current == null)
			return false;
		reverse = true;
		if (!current.movePrevSample())
			setAtEnd(currentType, true);
		selectCurrent();
		return !isAtEnd();
	}

	public H264CursorPosition getCurrentPosition()
	{
		// Snapshot that setCurrentPosition can restore later.
		H264CursorPosition ret = new H264CursorPosition();
		ret.audioSample = getAudioSample();
		ret.videoSample = getVideoSample();
		ret.dataSample = getDataSample();
		ret.audioAtEnd = aAtEnd;
		ret.videoAtEnd = vAtEnd;
		ret.dataAtEnd = dAtEnd;
		return ret;
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		if (position == null)
			return;
		// Short-circuit: moveToSample is not called for a track flagged as ended, so that cursor
		// stays where it was and is still left out.
		aAtEnd = aCursor == null || position.audioAtEnd || !aCursor.moveToSample(position.audioSample);
		vAtEnd = vCursor == null || position.videoAtEnd || !vCursor.moveToSample(position.videoSample);
		dAtEnd = dCursor == null || position.dataAtEnd || !dCursor.moveToSample(position.dataSample);
		reverse = false;
		selectCurrent();
	}

	private IQTMediaCursor current()
	{
		return cursorOfType(currentType);
	}

	/**
	 * This and the getters that follow read the current sample. With no current track they return
	 * 0, except that getFileLoc and getSample return -1 and isKeyFrame returns false.
	 */
	public long getTimeMillis()
	{
		IQTMediaCursor c = current();
		return c == null ? 0 : c.getTimeMillis();
	}

	public long getTimeScaled(int scale)
	{
		IQTMediaCursor c = current();
		return c == null ? 0 : c.getTimeScaled(scale);
	}

	public int getCTTSMillis()
	{
		IQTMediaCursor c = current();
		return c == null ? 0 : c.getCTTSMillis();
	}

	public long getFileLoc()
	{
		IQTMediaCursor c = current();
		return c == null ? -1 : c.getFileLoc();
	}

	public long getSize()
	{
		IQTMediaCursor c = current();
		return c == null ? 0 : c.getSize();
	}

	public long getSample()
	{
		IQTMediaCursor c = current();
		return c == null ? -1 : c.getSample();
	}

	public long getSampleDesc()
	{
		IQTMediaCursor c = current();
		return c == null ? 0 : c.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		IQTMediaCursor c = current();
		return c != null && c.isKeyFrame();
	}

	public boolean containsAudio()
	{
		return aCursor != null;
	}

	public boolean containsVideo()
	{
		return vCursor != null;
	}

	public boolean containsData()
	{
		return dCursor != null;
	}

	public boolean isAtAudioEnd()
	{
		return aAtEnd;
	}

	public boolean isAtVideoEnd()
	{
		return vAtEnd;
	}

	public boolean isAtDataEnd()
	{
		return dAtEnd;
	}

	/**
	 * Leaves the data track out of selection without moving its cursor; resetDataAtEnd can bring
	 * it back if its sample is still valid.
	 */
	public void setDataAtEnd()
	{
		dAtEnd = true;
		selectCurrent();
	}

	public void resetAudioAtEnd()
	{
		// Checks the cursor's present sample again, so a track ended by a failed step can come
		// back once its cursor sits on a valid sample.
		aAtEnd = aCursor == null || !aCursor.isSampleValid(aCursor.getSample());
		selectCurrent();
	}

	public void resetVideoAtEnd()
	{
		vAtEnd = vCursor == null || !vCursor.isSampleValid(vCursor.getSample());
		selectCurrent();
	}

	public void resetDataAtEnd()
	{
		dAtEnd = dCursor == null || !dCursor.isSampleValid(dCursor.getSample());
		selectCurrent();
	}

	public long getAudioSample()
	{
		return aCursor == null ? -1 : aCursor.getSample();
	}

	public long getVideoSample()
	{
		return vCursor == null ? -1 : vCursor.getSample();
	}

	public long getDataSample()
	{
		return dCursor == null ? -1 : dCursor.getSample();
	}

	public void setAudioSample(long sample)
	{
		// Moves only the audio track, and a failed move ends it; the direction goes back to
		// forward.
		aAtEnd = aCursor == null || !aCursor.moveToSample(sample);
		reverse = false;
		selectCurrent();
	}

	public void setVideoSample(long sample)
	{
		vAtEnd = vCursor == null || !vCursor.moveToSample(sample);
		reverse = false;
		selectCurrent();
	}

	public void setDataSample(long sample)
	{
		dAtEnd = dCursor == null || !dCursor.moveToSample(sample);
		reverse = false;
		selectCurrent();
	}

	/**
	 * The track-level queries below return 0 for counts, timescales and sizes, and -1 for sample
	 * numbers and times, when the track is absent.
	 */
	public long getAudioSampleCount()
	{
		return aCursor == null ? 0 : aCursor.getSampleCount();
	}

	public long getVideoSampleCount()
	{
		return vCursor == null ? 0 : vCursor.getSampleCount();
	}

	public long getDataSampleCount()
	{
		return dCursor == null ? 0 : dCursor.getSampleCount();
	}

	public boolean getAudioSampleValid(long sample)
	{
		return aCursor != null && aCursor.isSampleValid(sample);
	}

	public boolean getVideoSampleValid(long sample)
	{
		return vCursor != null && vCursor.isSampleValid(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return dCursor != null && dCursor.isSampleValid(sample);
	}

	public long getAudioTimescale()
	{
		return aCursor == null ? 0 : aCursor.getTimescale();
	}

	public long getVideoTimescale()
	{
		return vCursor == null ? 0 : vCursor.getTimescale();
	}

	public long audioGetTotalTrackSize()
	{
		return aCursor == null ? 0 : aCursor.getTotalTrackSize();
	}

	public long videoGetTotalTrackSize()
	{
		return vCursor == null ? 0 : vCursor.getTotalTrackSize();
	}

	public long audioSampleToTimecode(long sample)
	{
		return aCursor == null ? -1 : aCursor.sampleToTimecode(sample);
	}

	public long videoSampleToTimecode(long sample)
	{
		return vCursor == null ? -1 : vCursor.sampleToTimecode(sample);
	}

	public long dataSampleToTimecode(long sample)
	{
		return dCursor == null ? -1 : dCursor.sampleToTimecode(sample);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return aCursor == null ? -1 : aCursor.timecodeToSample(timecode);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return vCursor == null ? -1 : vCursor.timecodeToSample(timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return dCursor == null ? -1 : dCursor.timecodeToSample(timecode);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return aCursor == null ? -1 : aCursor.timeMillisToTimecode(timeMillis);
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return vCursor == null ? -1 : vCursor.timeMillisToTimecode(timeMillis);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return dCursor == null ? -1 : dCursor.timeMillisToTimecode(timeMillis);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return aCursor == null ? -1 : aCursor.timecodeToTimeMillis(timecode);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return vCursor == null ? -1 : vCursor.timecodeToTimeMillis(timecode);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return dCursor == null ? -1 : dCursor.timecodeToTimeMillis(timecode);
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		return aCursor == null ? -1 : aCursor.timecodeToTimeSL(timecode);
	}

	public long videoTimecodeToTimeSL(long timecode)
	{
		return vCursor == null ? -1 : vCursor.timecodeToTimeSL(timecode);
	}

	public long videoFindKeySample(long sample, int seekType)
	{
		return vCursor == null ? -1 : vCursor.findKeySample(sample, seekType);
	}

	public int getVideoKeyFrameCount()
	{
		return vCursor == null ? 0 : vCursor.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int keyFrameNum)
	{
		return vCursor == null ? -1 : vCursor.getKeyFrameSample(keyFrameNum);
	}

	public void close()
	{
		// After closing, every flag is ended and currentType is -1, but the cursor references
		// remain, so the contains methods still report the tracks.
		if (aCursor != null)
			aCursor.close();
		if (vCursor != null)
			vCursor.close();
		if (dCursor != null)
			dCursor.close();
		aAtEnd = true;
		vAtEnd = true;
		dAtEnd = true;
		currentType = -1;
	}
}
