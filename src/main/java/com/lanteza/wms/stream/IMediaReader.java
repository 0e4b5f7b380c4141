/*
 * Contract for a per-file media reader. init and open bind it to a stream and a file, and seek
 * returns a PlaylistSeekResult. The writePackets family emits media while sharing a
 * PlaylistCursor, write control, write results, per-track statistics and fast-play settings with
 * its caller.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

public interface IMediaReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
	public void open(String basePath, String mediaName);
	public boolean isOpen();
	public void close();
	public void rewind();
	public void startPlayback();
	/**
	 * A PlaylistSeekResult built from the timecode starts with resultTimecode equal to it and
	 * resultVideoTimecode at -1 until the reader fills them in.
	 */
	public PlaylistSeekResult seek(long timecode, int seekMode);
	/**
	 * Positions are opaque here, since IMediaReaderStreamPosition exposes only isValid; callers
	 * can save one and pass it back through setStreamPosition without knowing the reader's format.
	 */
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
	public List<ByteBuffer> getMetadata();
	/**
	 * One overload writes to an OutputStream with separate AMFObj state for audio, video and data.
	 * The other appends AMFPacket objects to a list. Both take the same cursor, control, results,
	 * trackStats and fast-play arguments, and the one taking fastPlaySettings as an explicit
	 * parameter may receive a different object than the cursor's.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj amfAudio, AMFObj amfVideo, AMFObj amfData, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] trackStats, FastPlaySettings fastPlaySettings, boolean isPaused);
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] trackStats, FastPlaySettings fastPlaySettings);
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj amfAudio, AMFObj amfVideo, AMFObj amfData, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] trackStats, FastPlaySettings fastPlaySettings, boolean isPaused);
	/**
	 * Takes an int timecode, unlike seek's long, and an isAbs flag selecting how that timecode is
	 * sent.
	 */
	public int sendZeroLengthPacket(int type, int timecode, boolean isAbs, IMediaStream stream, OutputStream out, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] trackStats, boolean isPaused);
}
