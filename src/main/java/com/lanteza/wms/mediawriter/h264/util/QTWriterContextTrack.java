/*
 * Writes each sample's bytes at the current file position and records it in six sample tables:
 * time-to-sample, sample-to-chunk, sizes, chunk offsets, sync samples and composition offsets. A
 * sample joins the open chunk only if it starts exactly where this track's previous sample ended
 * and uses the same sample description; otherwise it opens a new chunk. Durations lag one sample
 * behind, because a sample's duration is known only when the next timecode arrives, and flush
 * supplies the last one. The append counters shift sample and chunk numbers so new entries
 * continue the numbering of an existing file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigAudio;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigVideo;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/*
 * one track of an MP4 file being written: its sample descriptions and sample tables; the media data goes straight into the mdat
 * and samples written one after another form a chunk
 */
public class QTWriterContextTrack
{
	private QTWriterContext context = null;
	private int trackType = 0;
	private int sampleType = -1;
	/**
	 * Units per second for every timecode and duration of this track: 1000 unless the constructor
	 * picks 90000 for video, or setTimescale or an audio config changes it.
	 */
	private long timescale = 1000;
	/**
	 * Once setTimescale has run, addCodecConfig no longer replaces the time scale with an audio
	 * sample rate.
	 */
	private boolean timescaleSet = false;
	private int width = 0;
	private int height = 0;
	private List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
	/**
	 * 1-based index into codecConfigs of the description that new samples use, as stored in
	 * sample-to-chunk rows.
	 */
	private int currentDescriptionIndex = 1;

	private QTWriterContextTrackSTTS stts = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSS stss = null;
	private QTWriterContextTrackCTTS ctts = null;

	private long sampleCount = 0;
	private long totalDuration = 0;
	/**
	 * -1 means no sample since creation or the last flush, so the next sample adds no duration.
	 */
	private long lastTimecode = -1;
	/**
	 * Latest gap between timecodes, reused by flush as the last sample's duration.
	 */
	private long lastDuration = 0;

	private long chunkCount = 0;
	/**
	 * File position just after this track's last sample in the open chunk.
	 */
	private long chunkEnd = -1;
	private long chunkSampleCount = 0;
	private int chunkDescriptionIndex = 1;
	/**
	 * The last row written to the sample-to-chunk table; a chunk equal to it in both values adds
	 * no row.
	 */
	private long lastRowSamplesPerChunk = -1;
	private int lastRowDescriptionIndex = -1;

	/**
	 * Counts from the file appended to, added so new sample and chunk numbers continue after it.
	 */
	private long appendSampleCount = 0;
	private long appendDuration = 0;
	private long appendChunkCount = 0;
	private QTWriterTmpItem trakAtomTmpItem = null;

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		if (trackType == QTWriterContext.TRACKTYPE_VIDEO)
			timescale = 90000;
		stts = new QTWriterContextTrackSTTS(this);
		stsc = new QTWriterContextTrackSTSC(this);
		stsz = new QTWriterContextTrackSTSZ(this);
		stco = new QTWriterContextTrackSTCO(this);
		stss = new QTWriterContextTrackSTSS(this);
		ctts = new QTWriterContextTrackCTTS(this);
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public boolean isVideo()
	{
		return trackType == QTWriterContext.TRACKTYPE_VIDEO;
	}

	/*
	 * 0 H.264, 1 AAC, 2 MP3, 3 and 4 data, 5 Speex
	 */
	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
		this.timescaleSet = true;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public long millisToTimecode(long millis)
	{
		// Example: 1500 ms at 90000 gives 135000; multiplying first keeps precision, and the
		// result truncates.
		return (millis * timescale) / 1000L;
	}

	/*
	 * adds a sample description; with isNewVersion a description equal to the one in use is not added again.
	 * The samples that follow use the added (or matching) description.
	 */
	public void addCodecConfig(QTWriterTrackCodecConfig codecConfig, boolean isNewVersion)
	{
		// Example: with configs A and B, an equal copy of A under isNewVersion selects index 1 and
		// adds nothing; without isNewVersion A is appended and index 3 is used. Matching uses the
		// configs' equals.
		if (isNewVersion)
		{
			for (int i = 0; i < codecConfigs.size(); i++)
			{
				if (codecConfigs.get(i).equals(codecConfig))
				{
					currentDescriptionIndex = i + 1;
					return;
				}
			}
		}
		codecConfigs.add(codecConfig);
		currentDescriptionIndex = codecConfigs.size();
		// An audio sample rate becomes the time scale only before the first sample and when no
		// explicit time scale was set, e.g. 44100; a rate of 0 or less is ignored.
		if (codecConfig instanceof QTWriterTrackCodecConfigAudio && !timescaleSet && sampleCount == 0)
		{
			int sampleRate = ((QTWriterTrackCodecConfigAudio)codecConfig).getAudioSampleRate();
			if (sampleRate > 0)
				timescale = sampleRate;
		}
		if (codecConfig instanceof QTWriterTrackCodecConfigVideo)
		{
			QTWriterTrackCodecConfigVideo videoConfig = (QTWriterTrackCodecConfigVideo)codecConfig;
			// Width and height are replaced only when both are positive.
			if (videoConfig.getVideoWidth() > 0 && videoConfig.getVideoHeight() > 0)
			{
				width = videoConfig.getVideoWidth();
				height = videoConfig.getVideoHeight();
			}
		}
	}

	public List<QTWriterTrackCodecConfig> getCodecConfigs()
	{
		return codecConfigs;
	}

	public void setCodecConfigs(List<QTWriterTrackCodecConfig> codecConfigs)
	{
		// Replaces the list without changing currentDescriptionIndex, so that index must still fit
		// the new list.
		this.codecConfigs = codecConfigs;
	}

	public int getCodecConfigCount()
	{
		return codecConfigs.size();
	}

	public void addPacket(RandomAccessFile out, byte[] buffer, int offset, int len, boolean isKeyFrame, long timecode)
	{
		addPacket(out, buffer, offset, len, isKeyFrame, timecode, 0);
	}

	/*
	 * writes one sample at the end of the mdat and adds it to the sample tables (timecode and composition offset in the track time scale)
	 */
	public void addPacket(RandomAccessFile out, byte[] buffer, int offset, int len, boolean isKeyFrame, long timecode, long compositionOffset)
	{
		try
		{
			// Taken before the write so the chunk offset table records where this sample starts.
			long position = out.getFilePointer();
			// A new chunk starts when none is open, when other data was written since this track's
			// last sample (video ends at 1500, audio fills 1500 to 1600, the next video starts at
			// 1600), or when the description changed.
			boolean newChunk = chunkSampleCount == 0 || position != chunkEnd || chunkDescriptionIndex != currentDescriptionIndex;
			out.write(buffer, offset, len);
			if (newChunk)
			{
				// The previous chunk is closed while chunkCount still numbers it, so its
				// sample-to-chunk row gets that chunk's number.
				closeChunk();
				stco.addOffset(position);
				chunkCount++;
				chunkDescriptionIndex = currentDescriptionIndex;
			}
			chunkEnd = out.getFilePointer();
			chunkSampleCount++;
		}
		catch (IOException e)
		{
			// The failed sample is left out of every table, since the write throws before any
			// table is touched.
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error("QTWriterContextTrack.addPacket[" + context.getOutPath() + "]: " + e.toString());
			return;
		}

		// Timecodes 0, 3000, 6000 add 3000 here twice and flush adds the final 3000; a timecode
		// going backwards gives 0, not a negative duration.
		if (lastTimecode >= 0)
		{
			lastDuration = Math.max(0, timecode - lastTimecode);
			stts.addDuration(lastDuration);
			totalDuration += lastDuration;
		}
		lastTimecode = timecode;

		sampleCount++;
		stsz.addSize(len);
		ctts.addOffset(compositionOffset);
		if (isKeyFrame)
			stss.addSyncSample(appendSampleCount + sampleCount);
	}

	private void closeChunk()
	{
		// Nothing to record when no chunk is open, so extra calls change nothing.
		if (chunkSampleCount <= 0)
			return;
		// Rows are written only when the run changes: chunks holding 5, 5, 5 and 3 samples give a
		// row for chunk 1 with 5 and one for chunk 4 with 3.
		if (chunkSampleCount != lastRowSamplesPerChunk || chunkDescriptionIndex != lastRowDescriptionIndex)
		{
			stsc.addChunk(appendChunkCount + chunkCount, chunkSampleCount, chunkDescriptionIndex);
			lastRowSamplesPerChunk = chunkSampleCount;
			lastRowDescriptionIndex = chunkDescriptionIndex;
		}
		// With the count at zero, the next addPacket always opens a new chunk.
		chunkSampleCount = 0;
	}

	/*
	 * ends the open chunk; the last sample gets the duration of the one before it
	 */
	public void flush()
	{
		closeChunk();
		// With a single sample lastDuration is still 0, so that sample gets duration 0.
		if (sampleCount > 0)
		{
			stts.addDuration(lastDuration);
			totalDuration += lastDuration;
			stts.flush();
			ctts.flush();
		}
		// The first sample after a flush then counts no gap back to the samples before it.
		lastTimecode = -1;
	}

	/*
	 * duration in the track time scale, appended file included
	 */
	public long getDuration()
	{
		return appendDuration + totalDuration;
	}

	public long getDuration(long toTimescale)
	{
		// Example: 180000 units at 90000 converted to 1000 gives 2000; a track time scale of 0 or
		// less gives 0.
		return timescale > 0 ? (getDuration() * toTimescale) / timescale : 0;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	/*
	 * data sample that ties the track time (seconds) to the wall clock when recording starts
	 */
	public byte[] getOnTimeCoordInfoPacket(double time)
	{
		// Serialized as an AMF list: the string onTimeCoordInfo, then an object with time and
		// systemTime, the wall clock in milliseconds as a double.
		AMFDataList dataList = new AMFDataList();
		dataList.add(new AMFDataItem("onTimeCoordInfo"));
		AMFDataObj info = new AMFDataObj();
		info.put("time", new AMFDataItem(time));
		info.put("systemTime", new AMFDataItem((double)System.currentTimeMillis()));
		dataList.add(info);
		return dataList.serialize();
	}
}
