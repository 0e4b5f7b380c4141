/*
 * Encryptor contract: call init once with key info, then for each sample call startEncryption for
 * its IV before encryptData.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

public interface IMPEGDashEncryptor
{
	public void init(IEncryptionInfo encInfo);
	public byte[] startEncryption();
	public byte[] encryptData(byte[] srcData, int offset, int len);
	public int getBlockSize();
}
