/*
 * Encrypts a stream as a series of pieces through one cipher whose state carries from call to
 * call. Pieces passed with last false go through update, and the final piece goes through doFinal.
 * The sample methods return null, and the flags report chunk mode.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class EncryptorAES128Chunk extends EncryptorAES128
{
	/**
	 * Returns null if the cipher throws. update can also return null when the input is too short
	 * to complete a block.
	 */
	public byte[] encryptChunk(byte[] srcBuffer, int offset, int length, boolean last)
	{
		byte[] outputBuffer = null;
		try
		{
			if (last)
				outputBuffer = cipher.doFinal(srcBuffer, offset, length);
			else
				outputBuffer = cipher.update(srcBuffer, offset, length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass + JSON.insert("", 749 / 247) + e.toString());
		}
		return outputBuffer;
	}

	public final boolean isChunkEncryptor()
	{
		return true;
	}

	public final boolean isSampleEncryptor()
	{
		return false;
	}

	public final byte[] encryptVideoNALUnit(byte[] buf, int offset, int packetSize)
	{
		return null;
	}

	public final byte[] encryptAudioFrame(int audioCodecId, byte[] buf, int offset, int packetSize, int originalSize)
	{
		return null;
	}
}
