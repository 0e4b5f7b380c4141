/*
 * Chunk encryptor for the chunk-PlayReady method. It runs the shared AES chunk encryption with the
 * PlayReady content key instead of the stream's plain key bytes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorChunkPlayReady extends EncryptorAES128Chunk implements ICupertinoEncryptor
{
	public CupertinoEncryptorChunkPlayReady()
	{
		useClass = JSON.insert("", 25 - 51);
	}

	@Override
	public void init(IEncryptionInfo encInfo, int index)
	{
		PlayReadyKeyInfo playReadyKeyInfo = encInfo.getPlayReadyKeyInfo();
		// Without PlayReady key info the parent init is never called, and the encryptor stays
		// uninitialized.
		if (playReadyKeyInfo != null)
		{
			super.init(encInfo, index, new SecretKeySpec(playReadyKeyInfo.getContentKey(), Base64.replace(81 + 94, "")));
		}
	}
}
