/*
 * Scans EBML elements in a byte range. parseTracks recurses into Tracks, passes TrackEntry to
 * parseTrackEntry, and skips everything else. parseTrackEntry gathers the entry's fields and hands
 * its Video and Audio children to parseVideo and parseAudio, which report straight away; onTrack
 * fires after the entry ends, so the video and audio events come first. parseVideo gets only the
 * track number and uid read before the Video element, so values that appear later in the entry
 * reach it as 0. After each element the reader jumps to the element's end, which skips unknown or
 * partly read elements; a read past the buffer end throws and is not caught here.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

import java.nio.charset.StandardCharsets;

/*
 * parses the Tracks element (or single TrackEntry elements) of WebM data and reports each track to the context's listener
 */
public class WebMReaderParser
{
	/**
	 * Ids include their marker bits, as readId returns them, so 0xAE is a one-byte id.
	 */
	public static final long ID_TRACKS = 0x1654AE6BL;
	public static final long ID_TRACKENTRY = 0xAEL;
	public static final long ID_TRACKNUMBER = 0xD7L;
	public static final long ID_TRACKUID = 0x73C5L;
	public static final long ID_TRACKTYPE = 0x83L;
	public static final long ID_DEFAULTDURATION = 0x23E383L;
	public static final long ID_NAME = 0x536EL;
	public static final long ID_CODECID = 0x86L;
	public static final long ID_CODECPRIVATE = 0x63A2L;
	public static final long ID_VIDEO = 0xE0L;
	public static final long ID_PIXELWIDTH = 0xB0L;
	public static final long ID_PIXELHEIGHT = 0xBAL;
	public static final long ID_FLAGINTERLACED = 0x9AL;
	public static final long ID_FRAMERATE = 0x2383E3L;
	public static final long ID_COLOURSPACE = 0x2EB524L;
	public static final long ID_AUDIO = 0xE1L;
	public static final long ID_SAMPLINGFREQUENCY = 0xB5L;
	public static final long ID_OUTPUTSAMPLINGFREQUENCY = 0x78B5L;
	public static final long ID_CHANNELS = 0x9FL;
	public static final long ID_BITDEPTH = 0x6264L;

	public static void parseTracks(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, int length)
	{
		// The range ends at the buffer end or at position + length, whichever comes first; a
		// negative length counts as 0.
		int end = Math.min(reader.getEnd(), reader.getPosition() + Math.max(0, length));
		while (reader.getPosition() < end)
		{
			long id = reader.readId();
			long size = reader.readSize();
			// An unknown size (-1) runs to the end of the enclosing range; a known size is capped
			// at it.
			int elementEnd = size < 0 ? end : (int)Math.min(end, reader.getPosition() + size);
			if (id == ID_TRACKS)
			{
				// The recursion reads the Tracks children and leaves the reader at the end of
				// Tracks, so the jump below is skipped.
				parseTracks(reader, context, elementEnd - reader.getPosition());
				continue;
			}
			if (id == ID_TRACKENTRY)
				parseTrackEntry(reader, context, elementEnd);
			// Moves past the rest of the element whether or not it was read.
			reader.setPosition(elementEnd);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, int end)
	{
		long trackNumber = 0;
		long trackUid = 0;
		byte[] trackType = null;
		long defaultDuration = 0;
		String codecId = null;
		String name = null;
		byte[] codecPrivate = null;
		WebMReaderParserNotifyBase listener = context.getParserListener();

		while (reader.getPosition() < end)
		{
			long id = reader.readId();
			// An unknown size (-1) runs the element to the end of the entry.
			int size = (int)reader.readSize();
			int elementEnd = size < 0 ? end : Math.min(end, reader.getPosition() + size);
			// Each value is read with its element's own size: readUnsigned(2) on bytes 01 02 gives
			// 258.
			if (id == ID_TRACKNUMBER)
				trackNumber = reader.readUnsigned(size);
			else if (id == ID_TRACKUID)
				trackUid = reader.readUnsigned(size);
			else if (id == ID_TRACKTYPE)
				trackType = reader.readBytes(size);
			else if (id == ID_DEFAULTDURATION)
				defaultDuration = reader.readUnsigned(size);
			else if (id == ID_CODECID)
				codecId = new String(reader.readBytes(size), StandardCharsets.UTF_8);
			else if (id == ID_NAME)
				name = new String(reader.readBytes(size), StandardCharsets.UTF_8);
			else if (id == ID_CODECPRIVATE)
				codecPrivate = reader.readBytes(size);
			else if (id == ID_VIDEO)
				parseVideo(reader, listener, trackNumber, trackUid, elementEnd);
			else if (id == ID_AUDIO)
				parseAudio(reader, listener, elementEnd);
			// Jumps to the element's end even when a child read fewer bytes.
			reader.setPosition(elementEnd);
		}
		// Elements that did not appear are reported as 0 or null; the track type is passed as raw
		// bytes.
		if (listener != null)
			listener.onTrack(trackNumber, trackUid, trackType, defaultDuration, codecId, name, codecPrivate);
	}

	private static void parseVideo(WebMRandomAccessReaderBuffer reader, WebMReaderParserNotifyBase listener, long trackNumber, long trackUid, int end)
	{
		long pixelWidth = 0;
		long pixelHeight = 0;
		long[] colorSpace = null;
		double frameRate = 0;
		boolean interlaced = false;
		while (reader.getPosition() < end)
		{
			long id = reader.readId();
			int size = (int)reader.readSize();
			int elementEnd = Math.min(end, reader.getPosition() + size);
			if (id == ID_PIXELWIDTH)
				pixelWidth = reader.readUnsigned(size);
			else if (id == ID_PIXELHEIGHT)
				pixelHeight = reader.readUnsigned(size);
			else if (id == ID_FRAMERATE)
				frameRate = reader.readFloat(size);
			else if (id == ID_FLAGINTERLACED)
				interlaced = reader.readUnsigned(size) != 0;
			else if (id == ID_COLOURSPACE)
			{
				// One long per byte of the colour space element.
				colorSpace = new long[size];
				for (int i = 0; i < size; i++)
					colorSpace[i] = reader.readByte();
			}
			reader.setPosition(elementEnd);
		}
		if (listener != null)
			listener.onTrackVideo(trackNumber, trackUid, pixelWidth, pixelHeight, colorSpace, frameRate, interlaced);
	}

	private static void parseAudio(WebMRandomAccessReaderBuffer reader, WebMReaderParserNotifyBase listener, int end)
	{
		// Defaults reported when the elements are absent: 8000 Hz and one channel.
		double samplingFrequency = 8000.0;
		double outputSamplingFrequency = 0;
		long channels = 1;
		long bitDepth = 0;
		while (reader.getPosition() < end)
		{
			long id = reader.readId();
			int size = (int)reader.readSize();
			int elementEnd = Math.min(end, reader.getPosition() + size);
			if (id == ID_SAMPLINGFREQUENCY)
				samplingFrequency = reader.readFloat(size);
			else if (id == ID_OUTPUTSAMPLINGFREQUENCY)
				outputSamplingFrequency = reader.readFloat(size);
			else if (id == ID_CHANNELS)
				channels = reader.readUnsigned(size);
			else if (id == ID_BITDEPTH)
				bitDepth = reader.readUnsigned(size);
			reader.setPosition(elementEnd);
		}
		if (listener != null)
			listener.onTrackAudio(samplingFrequency, outputSamplingFrequency > 0 ? outputSamplingFrequency : samplingFrequency, channels, bitDepth);
	}
}
