/*
 * Encryption hook for chunks. It is initialised with encryption info and an index, then either
 * encrypts whole chunks piece by piece with a flag for the last piece, or encrypts video NAL units
 * and audio frames one at a time. close ends its use.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

public interface ICupertinoEncryptor
{
	public void init(IEncryptionInfo encInfo, int index);
	public void close();
	public boolean isChunkEncryptor();
	public boolean isSampleEncryptor();
	public byte[] encryptChunk(byte[] buf, int offset, int len, boolean last);
	public byte[] encryptVideoNALUnit(byte[] buf, int offset, int len);
	public byte[] encryptAudioFrame(int audioCodecId, byte[] buf, int offset, int len, int originalSize);
}
