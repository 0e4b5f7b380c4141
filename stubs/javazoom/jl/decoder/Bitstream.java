// Stands in for Bitstream of this project's modified copy of the MPEG audio decoder library (javazoom.jl.decoder.Bitstream):
// reads MPEG audio frames one at a time from a random access reader, reading no byte past the frame so that the
// reader's position stays the stream position. The reader is the project's random access reader; it is reached through
// its read(byte[], int, int), getFilePointer(), seek(long) and length() methods so that this file needs only the JDK.
package javazoom.jl.decoder;

import java.lang.reflect.Method;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class Bitstream
{
	public int framesize = 0;
	public byte[] frame_bytes = new byte[1732];

	private final Object source;
	private final Method read;
	private final Method getFilePointer;
	private final Method seek;
	private final MP3HeaderData syncData = new MP3HeaderData();
	private long headerPos = -1;
	private long dataStart = 0;
	private int tailSize = 0;

	public Bitstream(Object source)
	{
		this.source = source;
		try
		{
			Class<?> type = source.getClass();
			read = type.getMethod("read", byte[].class, int.class, int.class);
			getFilePointer = type.getMethod("getFilePointer");
			seek = type.getMethod("seek", long.class);
			long length = ((Number)type.getMethod("length").invoke(source)).longValue();
			byte[] tag = new byte[10];
			if (length >= 128)
			{
				seek(length - 128);
				if (read(tag, 3) == 3 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
					tailSize = 128;
			}
			seek(0);
			if (read(tag, 10) == 10 && tag[0] == 'I' && tag[1] == 'D' && tag[2] == '3')
				dataStart = 10 + ((tag[6] & 0x7f) << 21 | (tag[7] & 0x7f) << 14 | (tag[8] & 0x7f) << 7 | (tag[9] & 0x7f)) + ((tag[5] & 0x10) != 0 ? 10 : 0);
			seek(dataStart);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	private int read(byte[] b, int len) throws Exception
	{
		return read(b, 0, len);
	}

	private int read(byte[] b, int off, int len) throws Exception
	{
		int total = 0;
		while (total < len)
		{
			int n = ((Number)read.invoke(source, b, off + total, len - total)).intValue();
			if (n <= 0)
				break;
			total += n;
		}
		return total;
	}

	private void seek(long pos) throws Exception
	{
		seek.invoke(source, pos);
	}

	private long position() throws Exception
	{
		return ((Number)getFilePointer.invoke(source)).longValue();
	}

	/**
	 * Reads the next frame: its header is returned, its bytes after the header are in frame_bytes[0..framesize).
	 * Returns null at the end of the stream.
	 */
	public Header readFrame() throws BitstreamException
	{
		try
		{
			byte[] sync = new byte[4];
			if (read(sync, 4) < 4)
				return null;
			while (true)
			{
				int header = MP3BufferedDecoder.syncHeader(headerPos < 0 ? MP3BufferedDecoder.INITIAL_SYNC : MP3BufferedDecoder.STRICT_SYNC, sync, syncData);
				if (header != 0)
				{
					MP3HeaderData data = new MP3HeaderData();
					MP3BufferedDecoder.decodeHeader(header, MP3BufferedDecoder.INITIAL_SYNC, data);
					int size = MP3BufferedDecoder.calculateFrameSize(data);
					if (size > 0)
					{
						if (headerPos < 0)
						{
							headerPos = position() - 4;
							MP3BufferedDecoder.decodeHeader(header, MP3BufferedDecoder.INITIAL_SYNC, syncData);
						}
						if (frame_bytes.length < size)
							frame_bytes = new byte[size];
						if (read(frame_bytes, size) < size)
							return null;
						framesize = size;
						return new Header(header, frame_bytes, size);
					}
				}
				System.arraycopy(sync, 1, sync, 0, 3);
				if (read(sync, 3, 1) < 1)
					return null;
			}
		}
		catch (Exception e)
		{
			throw new BitstreamException(e);
		}
	}

	public void closeFrame()
	{
		framesize = 0;
	}

	public void rewind()
	{
		try
		{
			seek(headerPos >= 0 ? headerPos : dataStart);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public int header_pos()
	{
		return (int)(headerPos >= 0 ? headerPos : dataStart);
	}

	public int tail_size()
	{
		return tailSize;
	}

	public void close()
	{
		framesize = 0;
	}
}
