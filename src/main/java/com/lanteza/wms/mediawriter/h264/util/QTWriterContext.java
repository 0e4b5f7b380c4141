/*
 * Holds the shared state for writing one MP4 file: the tracks, a stack of start positions for
 * atoms still open, the brand fields, the movie time scale and, when appending, the offsets, atoms
 * and duration taken from the existing file. The typed track getters create tracks lazily, and
 * each track keeps a reference back to this context. flush must run before getDuration is read,
 * because a track adds its last sample's duration only when it is flushed.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/*
 * state of one MP4 file being written: its tracks, the open atoms and what was loaded from a file that is appended to
 */
public class QTWriterContext
{
	/**
	 * Added to the Unix time in seconds when time is set at construction.
	 */
	public static final long MAC_EPOCH_OFFSET = 2082844800L;

	public static final int TRACKTYPE_VIDEO = 0;
	public static final int TRACKTYPE_AUDIO = 1;
	public static final int TRACKTYPE_DATA = 2;

	private String outPath = null;
	private RandomAccessFile tmpOut = null;
	/**
	 * The same 64 byte array is returned on every call, so anything one caller leaves in it can be
	 * overwritten by the next.
	 */
	private byte[] workBuffer = new byte[64];
	/**
	 * Used as a stack: popStartLoc removes the value pushed last, and popping an empty stack
	 * throws IndexOutOfBoundsException, so every push needs exactly one later pop.
	 */
	private List<Long> startLocs = new ArrayList<Long>();
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	/**
	 * Shortcuts to the first track of each type; further tracks of the same type are kept only in
	 * tracks.
	 */
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * Movie time scale in units per second; getDuration converts every track's duration into it.
	 */
	private long timescale = 1000;
	/**
	 * Fixed when the context is created, so getTime always returns this one value.
	 */
	private long time = System.currentTimeMillis() / 1000 + MAC_EPOCH_OFFSET;
	private String majorBrand = "isom";
	private int majorBrandVersion = 512;
	private String[] compatibleBrands = {"isom", "iso2", "avc1", "mp41"};
	/**
	 * Only grows, through updateHighestAtomVersion.
	 */
	private int highestAtomVersion = 0;
	private long mdatLocation = 0;

	private boolean isAppend = false;
	private long appendDuration = 0;
	private QTAtom mdatAppendAtom = null;
	/**
	 * -1 means the offset is not known; isMoovAboveMDat is false unless both offsets are set.
	 */
	private long mdatAppendOffset = -1;
	private long moovAppendOffset = -1;
	private QTWriterTmpItem moovAtomTmpItem = null;

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public void pushStartLoc(long startLoc)
	{
		startLocs.add(startLoc);
	}

	public long popStartLoc()
	{
		return startLocs.remove(startLocs.size() - 1);
	}

	public void addTrack(QTWriterContextTrack track)
	{
		// Every track is listed whatever its type; a type outside the three constants gets no
		// shortcut.
		tracks.add(track);
		switch (track.getTrackType())
		{
		case TRACKTYPE_VIDEO:
			if (videoTrack == null)
				videoTrack = track;
			break;
		case TRACKTYPE_AUDIO:
			if (audioTrack == null)
				audioTrack = track;
			break;
		case TRACKTYPE_DATA:
			if (dataTrack == null)
				dataTrack = track;
			break;
		}
	}

	public List<QTWriterContextTrack> getTracks()
	{
		return tracks;
	}

	/**
	 * The getters below ignore the returned track and rely on addTrack having filled the type's
	 * shortcut.
	 */
	private QTWriterContextTrack createTrack(int trackType)
	{
		QTWriterContextTrack track = new QTWriterContextTrack(this, trackType);
		addTrack(track);
		return track;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		// The first call creates an empty track, so merely asking for it adds one; such a track
		// stays out of getDuration and getNextTrackId until it has samples.
		if (videoTrack == null)
			createTrack(TRACKTYPE_VIDEO);
		return videoTrack;
	}

	public QTWriterContextTrack getAudioTrack()
	{
		if (audioTrack == null)
			createTrack(TRACKTYPE_AUDIO);
		return audioTrack;
	}

	public QTWriterContextTrack getDataTrack()
	{
		if (dataTrack == null)
			createTrack(TRACKTYPE_DATA);
		return dataTrack;
	}

	/*
	 * ends the open chunk and the pending table runs of each track
	 */
	public void flush(RandomAccessFile out)
	{
		// Tracks are flushed in the order they were added.
		for (QTWriterContextTrack track : tracks)
			track.flush();
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	/*
	 * creation time in seconds since 1904
	 */
	public long getTime()
	{
		return time;
	}

	/*
	 * movie duration in the movie time scale: the longest track
	 */
	public long getDuration()
	{
		// Example at the default scale 1000: a 90000 track holding 180000 units gives 2000 and a
		// 48000 track holding 100800 units gives 2100, so the result is 2100; tracks with no
		// samples are skipped.
		long duration = 0;
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTotalSampleCount() > 0)
				duration = Math.max(duration, track.getDuration(timescale));
		}
		return duration;
	}

	/*
	 * id for the next track: one more than the tracks that are written
	 */
	public int getNextTrackId()
	{
		// Example: a video track with samples and an audio track with none gives 2, so an empty
		// track never takes an id.
		int count = 0;
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTotalSampleCount() > 0)
				count++;
		}
		return count + 1;
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

	public void updateHighestAtomVersion(int version)
	{
		if (version > highestAtomVersion)
			highestAtomVersion = version;
	}

	public long getMdatLocation()
	{
		return mdatLocation;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setIsAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	/*
	 * duration of the file appended to, in the movie time scale
	 */
	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendDurationMillis()
	{
		// Integer division truncates, e.g. 1000 units at scale 600 gives 1666 ms; a time scale of
		// zero or less returns 0 instead of dividing.
		return timescale > 0 ? (appendDuration * 1000L) / timescale : 0;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public long getMdatAppendOffset()
	{
		return mdatAppendOffset;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public long getMoovAppendOffset()
	{
		return moovAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	public boolean isMoovAboveMDat()
	{
		// True only when both offsets are known and the moov atom starts before the mdat atom.
		return moovAppendOffset >= 0 && mdatAppendOffset >= 0 && moovAppendOffset < mdatAppendOffset;
	}

	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
}
