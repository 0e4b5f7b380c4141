/*
 * Writes two audio and two video packets through MediaWriterFLV into a temporary file, then reads
 * the file back tag by tag to check the FLV header and the order of the tags. The stream proxy
 * answers getStreamFileForWrite with the temporary file, false for boolean methods and null for
 * everything else, so the writer runs without a real stream. The read loop walks the FLV tag
 * layout and builds a compact "type@time:size" trace of every tag except script data. The trace is
 * then compared as one string.
 */
package com.lanteza.wms.mediawriter.flv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class MediaWriterFLVTest
{
	private static List<Object> list(Object... items)
	{
		List<Object> ret = new ArrayList<Object>();
		for (Object item : items)
			ret.add(item);
		return ret;
	}

	@Test
	public void writesHeaderAndTagsInTimeOrder() throws Exception
	{
		final File file = File.createTempFile("mediawriter", ".flv");
		file.deleteOnExit();
		// The file is deleted right after it is created, so only its path is reused and the writer
		// has to create the file itself.
		file.delete();
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class[]{IMediaStream.class}, (proxy, method, args) -> {
			if (method.getName().equals("getStreamFileForWrite"))
				return file;
			if (method.getReturnType() == boolean.class)
				return false;
			return null;
		});

		MediaWriterFLV writer = new MediaWriterFLV();
		writer.setParent(stream);
		// Each audio body is 0xaf followed by 1, which is an AAC raw frame in FLV, plus one
		// payload byte, so each audio tag body is 3 bytes.
		List<Object> audio = list(ByteBuffer.wrap(new byte[]{(byte)0xaf, 1, 10}), ByteBuffer.wrap(new byte[]{(byte)0xaf, 1, 11}));
		List<Object> audioTimecodes = list(0L, 23L);
		// 0x17 and 0x27 are an AVC key frame and an AVC inter frame, 1 is a NALU packet, three
		// zero bytes are the composition time, and one data byte follows, so each video tag body
		// is 6 bytes.
		List<Object> video = list(ByteBuffer.wrap(new byte[]{0x17, 1, 0, 0, 0, 20}), ByteBuffer.wrap(new byte[]{0x27, 1, 0, 0, 0, 21}));
		List<Object> videoTimecodes = list(0L, 40L);
		writer.writePackets(audio, video, new ArrayList<Object>(), audioTimecodes, videoTimecodes, new ArrayList<Object>(), null, true, false);

		RandomAccessFile in = new RandomAccessFile(file, "r");
		try
		{
			byte[] header = new byte[9];
			in.readFully(header);
			assertEquals("FLV", new String(header, 0, 3, "US-ASCII"));
			assertEquals(9, header[8]);
			StringBuffer tags = new StringBuffer();
			// Skips the previous-tag-size field that follows the 9-byte header.
			in.readInt();
			while (in.getFilePointer() < in.length())
			{
				int type = in.read();
				int size = (in.read() << 16) | (in.read() << 8) | in.read();
				// FLV stores 24 low timestamp bits followed by an extension byte, so the fourth
				// byte read is shifted to the top 8 bits.
				int timecode = (in.read() << 16) | (in.read() << 8) | in.read() | (in.read() << 24);
				// Skips the 3-byte stream id and the body, after which the previous-tag-size field
				// must equal 11 header bytes plus the body size.
				in.skipBytes(3 + size);
				assertEquals(11 + size, in.readInt());
				// Type 18 is script data (metadata), which is left out so that the trace holds
				// only audio (8) and video (9) tags, e.g. "9@40:6" for the second video packet.
				if (type != 18)
					tags.append(type).append('@').append(timecode).append(':').append(size).append(' ');
			}
			// the empty audio tag first, then the packets interleaved by time
			assertEquals("8@0:0 9@0:6 8@0:3 8@23:3 9@40:6 ", tags.toString());
		}
		finally
		{
			in.close();
		}
	}
}
