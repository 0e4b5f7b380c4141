/*
 * Timing record for one span of DVR chunks that adds start and end chunk indexes and a duration to
 * the dvr, packet and UTC times inherited from TimeMapRecord. create builds a span from an
 * existing record. toString renders the index range and the start and end of the span on each time
 * axis.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.TimeMapRecord;

/**
 * DVR Chunk span/TimeMap record for MBR playlist support.
 */
public class DvrChunkSpan extends TimeMapRecord
{
	public long startIndex;
	public long endIndex;
	public long duration;

	public DvrChunkSpan()
	{
	}

	/**
	 * @param startIndex Start index
	 * @param endIndex End index
	 * @param duration Duration
	 * @param dvrTime DVR time
	 * @param packetTimecode Packet timecode
	 * @param utcTime UTC timecode
	 */
	public DvrChunkSpan(long startIndex, long endIndex, long duration, long dvrTime, long packetTimecode, long utcTime)
	{
		super(dvrTime, packetTimecode, utcTime);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}

	/**
	 * Copies only the three times and the name; startIndex, endIndex and duration stay 0 until the
	 * caller sets them.
	 */
	public static DvrChunkSpan create(TimeMapRecord time)
	{
		DvrChunkSpan chunk = new DvrChunkSpan();
		chunk.dvrTime = time.dvrTime;
		chunk.packetTimecode = time.packetTimecode;
		chunk.utcTimecode = time.utcTimecode;
		chunk.name = time.name;

		return chunk;
	}

	@Override
	public String toString()
	{
		long chunkUtcTime = utcTimecode;
		String format = JSON.insert("", 31 + 58);
		long chunkDuration = duration;
		// Each end value adds the same duration to its own start. For example, packetTimecode 5000
		// with duration 2000 prints as 5.0 to 7.0 after the division by 1000.
		long chunkDurationPkt = packetTimecode + chunkDuration;
		long chunkDurationUtc = chunkUtcTime + chunkDuration;
		String chunkUtc = formatTimecode(chunkUtcTime);
		String chunkDurationUtcFormat = formatTimecode(chunkDurationUtc);
		long chunkOffset = dvrTime;
		long chunkOffsetEnd = chunkOffset + chunkDuration;

		return String.format(format, startIndex, endIndex, chunkDuration, (double) packetTimecode / 1000.0, (double) chunkDurationPkt / 1000.0, chunkUtc, chunkDurationUtcFormat, (double) chunkOffset / 1000.0, (double) chunkOffsetEnd / 1000.0);
	}

	private final String formatTimecode(long tcValue)
	{
		String formatStringTime = Base64.replace(-34 - -16, "");
		String chunkUtc = String.format(formatStringTime, ((double) tcValue / 1000.0));
		// Drops the first ten characters of the formatted text; formatted output shorter than ten
		// characters would throw StringIndexOutOfBoundsException.
		chunkUtc = chunkUtc.substring(10);
		return chunkUtc;
	}

}
