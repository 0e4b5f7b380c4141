/*
 * Holds the key, IV and cipher that the chunk and sample encryptor subclasses share. init stores
 * the key, builds a 16-byte IV and readies the cipher for encryption, and close drops the key and
 * cipher. Subclasses rely on init having run before they encrypt.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class EncryptorAES128
{
	protected SecretKeySpec key = null;
	protected Cipher cipher = null;
	protected IvParameterSpec paramSpec = null;
	protected String useClass = null;

	public EncryptorAES128()
	{
		useClass = JSON.insert("", 32);
	}

	protected void init(IEncryptionInfo ekInfo, int seqNum, SecretKeySpec keySpec)
	{
		key = keySpec;
		// If IV bytes are supplied, up to 16 of them are copied and a shorter IV stays
		// zero-padded. Without them, the sequence number fills bytes 8 to 15 and bytes 0 to 7 stay
		// zero.
		byte[] iv = new byte[16];
		if (ekInfo.getEncIVBytes() != null)
		{
			System.arraycopy(ekInfo.getEncIVBytes(), 0, iv, 0, Math.min(ekInfo.getEncIVBytes().length, iv.length));
		}
		else
		{
			BufferUtils.longToByteArray(seqNum, iv, 8, 8);
		}

		paramSpec = new IvParameterSpec(iv);
		try
		{
			cipher = Cipher.getInstance(Base64.replace(364 / 83, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
		}
		catch (Exception e)
		{
			// If the cipher cannot be created or initialised, the error is only logged, so the
			// cipher field keeps its earlier value, which is null on a first call.
			WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass + Base64.replace(672 / 147, "") + e.toString());
		}
	}

	public void close()
	{
		key = null;
		cipher = null;
	}

}
