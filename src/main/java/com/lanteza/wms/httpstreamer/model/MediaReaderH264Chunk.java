/*
 * Describes one chunk of a media file: its time window, sample range and bitrate, which media to
 * include, and the packets gathered for it. The -1 defaults mark unset positions, and
 * MediaReaderH264SmoothStreamer leaves endSample at -1 for the last fragment.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

public class MediaReaderH264Chunk
{
	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	public long startTimecode = 0;
	public long endTimecode = -1;
	public long sampleVideoStart = -1;
	public long sampleVideoStop = -1;
	public long startSample = -1;
	public long endSample = -1;
	public long chunkDurationTarget = 0;
	public int bitrate = 0;
	public boolean includeAudio = true;
	public boolean includeVideo = true;
	public boolean includeData = true;
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
}
