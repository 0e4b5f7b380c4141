package javazoom.jl.decoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.junit.jupiter.api.Test;

public class BitstreamTest
{
	public static class Reader
	{
		private final byte[] data;
		private int pos = 0;

		public Reader(byte[] data)
		{
			this.data = data;
		}

		public int read(byte[] b, int off, int len)
		{
			int n = Math.min(len, data.length - pos);
			System.arraycopy(data, pos, b, off, Math.max(n, 0));
			pos += Math.max(n, 0);
			return n;
		}

		public long getFilePointer()
		{
			return pos;
		}

		public void seek(long p)
		{
			pos = (int)p;
		}

		public long length()
		{
			return data.length;
		}
	}

	private static final byte[] MPEG1_LAYER3_128K_44100_STEREO = { (byte)0xFF, (byte)0xFB, (byte)0x90, 0x00 };

	@Test
	public void headersAreParsedAndBadOnesRefused()
	{
		MP3HeaderData data = new MP3HeaderData();
		int header = MP3BufferedDecoder.syncHeader((byte)0, MPEG1_LAYER3_128K_44100_STEREO, data);
		MP3BufferedDecoder.decodeHeader(header, 0, data);
		assertEquals(0xFFFB9000, header);
		assertEquals(3, data.h_layer);
		assertEquals(0, data.h_mode);
		assertEquals(44100, MP3BufferedDecoder.frequency(data));
		assertEquals(128000, data.bitrate_instant());
		assertEquals(1152, MP3BufferedDecoder.samples_per_frame(data));
		assertEquals(413, MP3BufferedDecoder.calculateFrameSize(data));

		int mpeg2 = MP3BufferedDecoder.syncHeader((byte)0, new byte[] { (byte)0xFF, (byte)0xF3, (byte)0x80, (byte)0xC0 }, data);
		MP3BufferedDecoder.decodeHeader(mpeg2, 0, data);
		assertEquals(3, data.h_mode);
		assertEquals(22050, MP3BufferedDecoder.frequency(data));
		assertEquals(576, MP3BufferedDecoder.samples_per_frame(data));
		assertEquals(204, MP3BufferedDecoder.calculateFrameSize(data));

		assertEquals(0, MP3BufferedDecoder.syncHeader((byte)0, new byte[] { (byte)0xFF, (byte)0xFB, (byte)0xF0, 0x00 }, data));
		assertEquals(0, MP3BufferedDecoder.syncHeader((byte)0, new byte[] { (byte)0xFF, (byte)0x7B, (byte)0x90, 0x00 }, data));
	}

	@Test
	public void framesAreReadAfterTheTagAndRewound() throws Exception
	{
		int frameLength = 417;
		byte[] file = new byte[15 + 3 + 2 * frameLength + 128];
		byte[] id3 = { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 5 };
		System.arraycopy(id3, 0, file, 0, id3.length);
		for (int i = 0; i < 2; i++)
		{
			System.arraycopy(MPEG1_LAYER3_128K_44100_STEREO, 0, file, 18 + i * frameLength, 4);
			file[18 + i * frameLength + 4] = (byte)(i + 1);
		}
		file[file.length - 128] = 'T';
		file[file.length - 127] = 'A';
		file[file.length - 126] = 'G';
		Reader reader = new Reader(file);

		Bitstream bitstream = new Bitstream(reader);
		Header header = bitstream.readFrame();
		assertEquals(18, bitstream.header_pos());
		assertEquals(128, bitstream.tail_size());
		assertEquals(413, bitstream.framesize);
		assertEquals(1, bitstream.frame_bytes[0]);
		assertFalse(header.vbr());
		assertEquals(2, header.max_number_of_frames(2 * frameLength));
		byte[] sync = new byte[4];
		header.getSyncHeader(sync);
		assertEquals(0xFF, sync[0] & 0xFF);
		bitstream.closeFrame();

		bitstream.readFrame();
		assertEquals(2, bitstream.frame_bytes[0]);
		assertEquals(18 + 2 * frameLength, reader.getFilePointer());
		assertNull(bitstream.readFrame());

		bitstream.rewind();
		bitstream.readFrame();
		assertEquals(1, bitstream.frame_bytes[0]);
	}
}
