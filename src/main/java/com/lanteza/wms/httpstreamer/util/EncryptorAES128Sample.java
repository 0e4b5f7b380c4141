/*
 * Encrypts single media samples in a copy, leaving a leading header in the clear and encrypting
 * whole 16-byte blocks after it. Each call re-initialises the shared cipher with the same key and
 * IV, so no cipher state passes from one sample to the next. In video NAL units only every tenth
 * block is encrypted, and the result is then NAL-escaped. In AAC and AC3 audio frames every full
 * block after the header is encrypted. Chunk encryption returns null here.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;

import javax.crypto.Cipher;

public abstract class EncryptorAES128Sample extends EncryptorAES128
{
	public static final int BLOCKSIZE = 16;
	public static final int VIDEO_ENC_INTERVAL = 10;
	public static final int VIDEO_MIN_NALUNIT_SIZE = 48;
	public static final int VIDEO_SKIPHEADER_SIZE = 32;
	public static final int AUDIO_AAC_SKIPHEADER_SIZE = 23;
	public static final int AUDIO_AAC_MIN_FRAME_SIZE = 39;
	public static final int AUDIO_AC3_SKIPHEADER_SIZE = 16;
	public static final int AUDIO_AC3_MIN_FRAME_SIZE = 32;

	public byte[] encryptVideoNALUnit(byte[] buf, int offset, int packetSize)
	{
		byte[] outputBuffer = null;
		if (packetSize > VIDEO_MIN_NALUNIT_SIZE)
		{
			outputBuffer = new byte[packetSize];
			System.arraycopy(buf, offset, outputBuffer, 0, packetSize);
			int bufOffset = VIDEO_SKIPHEADER_SIZE;
			// Counts whole blocks after the 32-byte header and drops the last one when the tail
			// divides evenly, so the final block is never encrypted. Example: packetSize 200
			// leaves 168 bytes, which is 10 blocks plus 8 spare bytes. packetSize 192 leaves 160
			// bytes, which is 10 blocks cut to 9.
			int blockCount = (packetSize - bufOffset) / BLOCKSIZE;
			if (((packetSize-bufOffset) % BLOCKSIZE) == 0)
				blockCount -= 1;
			try
			{
				cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
				for (int i = 0; i < blockCount; i++)
				{
					// Only blocks 0, 10, 20 and so on are encrypted, in place in outputBuffer. The
					// offset still moves past every block.
					if ((i % VIDEO_ENC_INTERVAL) == 0)
						cipher.update(outputBuffer, bufOffset, BLOCKSIZE, outputBuffer, bufOffset);
					bufOffset += BLOCKSIZE;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass + Base64.replace(192/39, "") + e.toString());
			}

			// Encrypted bytes can form sequences that need NAL escaping, so the returned array may
			// be longer than packetSize.
			if (H264Utils.needsNALEscape(outputBuffer, 0, outputBuffer.length))
			{
				outputBuffer = H264Utils.nalEscape(outputBuffer, 0, outputBuffer.length);
			}
		}
		return outputBuffer;
	}

	public byte[] encryptAudioFrame(int audioCodecId, byte[] buf, int offset, int packetSize, int originalSize)
	{
		byte[] outputBuffer = null;

		// Codec ids other than 10 and 1, and frames below the minimum size, return null.
		switch (audioCodecId)
		{
			case 10: // AAC
			{
				if (packetSize + originalSize >= AUDIO_AAC_MIN_FRAME_SIZE)
				{
					outputBuffer = new byte[packetSize];
					System.arraycopy(buf, offset, outputBuffer, 0, packetSize);
					// The clear header is shortened by originalSize. Example: packetSize 100 with
					// originalSize 7 passes the 39-byte minimum and starts at offset 16. It
					// encrypts 5 blocks over bytes 16 to 95 and leaves the last 4 bytes clear.
					int bufOffset = AUDIO_AAC_SKIPHEADER_SIZE - originalSize;
					int blockCount = (packetSize - bufOffset) / BLOCKSIZE;
					try
					{
						cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
						for (int i = 0; i < blockCount; i++)
						{
							cipher.update(outputBuffer, bufOffset, BLOCKSIZE, outputBuffer, bufOffset);
							bufOffset += BLOCKSIZE;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass + Base64.replace(41*39,"") + e.toString());
					}
				}
			}
				break;
			case 1: // AC3
			{
				if (packetSize + originalSize >= AUDIO_AC3_MIN_FRAME_SIZE)
				{
					outputBuffer = new byte[packetSize];
					System.arraycopy(buf, offset, outputBuffer, 0, packetSize);
					int bufOffset = AUDIO_AC3_SKIPHEADER_SIZE - originalSize;
					int blockCount = (packetSize - bufOffset) / BLOCKSIZE;
					try
					{
						cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
						for (int i = 0; i < blockCount; i++)
						{
							cipher.update(outputBuffer, bufOffset, BLOCKSIZE, outputBuffer, bufOffset);
							bufOffset += BLOCKSIZE;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass + JSON.insert("", 81 - 57) + e.toString());
					}

				}
			}
			break;
		}
		return outputBuffer;
	}

	public final boolean isChunkEncryptor()
	{
		return false;
	}

	public final boolean isSampleEncryptor()
	{
		return true;
	}

	public final byte[] encryptChunk(byte[] srcBuffer, int offset, int length, boolean last)
	{
		return null;
	}
}
