/*
 * Encrypts and decrypts media sample data with a content key. Algorithm id 1 builds counter-mode
 * keystream by hand, and id 2 runs the cipher directly with an IV over whole 16-byte blocks. init
 * or initDecrypt must run first: it stores the key info, registers the BouncyCastle provider the
 * first time, builds the key spec and gets the cipher. init also seeds a random 64-bit nonce.
 * Before each sample, a startEncrypt or startDecrypt call loads the IV into a shared 16-byte
 * counter block and resets the block counter, and the chunk methods then dispatch on the algorithm
 * id. Because that state is per instance, one sample's calls must run in order on one object.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor 
{
	/**
	 * Cleared after the first registration attempt, whether or not it succeeded, so a failed
	 * registration is never retried by any instance.
	 */
	public static boolean initProvider = true;
	public final static int CTR_IVSIZESMALL = 8;
	public final static int CTR_IVSIZELARGE = 16;
	
	private SecretKeySpec key = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo keyInfo = null;
	/**
	 * Source of generated counter-mode IVs: seeded from random bytes in init and incremented by
	 * each startEncrypt() call.
	 */
	private long nonce = 0;
	/**
	 * Index of the next keystream block within the current sample. Encrypt paths write it into
	 * bytes 12–15 of counterBlock, decrypt paths into bytes 13–15.
	 */
	private int blockCounter = 0;
	private byte[] iv = null;
	private int algorithmId = 1;
	/**
	 * Keystream bytes used per counter value; counterBlock and keystreamBlock are fixed at 16
	 * bytes whatever this is set to.
	 */
	private int blockSize = 16;

	/**
	 * Layout: bytes 0–7 hold the sample IV, bytes 8–11 are never written and stay zero, and bytes
	 * 12–15 hold the block counter.
	 */
	private byte[] counterBlock = new byte[16];
	private byte[] keystreamBlock = new byte[16];
	/**
	 * Running keystream position used only by encryptChunkCTRChunk. It lets consecutive calls
	 * continue inside a block instead of starting a new one, and is reset by startEncrypt.
	 */
	private int keystreamOffset = 0;

	public PlayReadyEncryptor()
	{		
	}
	
	public static void initProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(Base64.replace(30 - 2, "") + e.toString());
			}
			initProvider = false;
		}
	}

	/**
	 * Same as init except that no nonce is seeded, since decryption always takes its IV from
	 * startDecrypt. An unknown algorithm id is only logged and leaves the cipher field as it was.
	 */
	public void initDecrypt(PlayReadyKeyInfo inKeyInfo)
	{
		this.keyInfo = inKeyInfo;
		this.algorithmId = keyInfo.getAlgorithmId();

		PlayReadyEncryptor.initProvider();
		
		byte[] contentKey = keyInfo.getContentKey();
		this.key = new SecretKeySpec(contentKey, JSON.insert("", 21 - 44));

		try
		{
			switch(algorithmId)
			{
				case 1:
					// Encrypt mode is used even for decryption because counter mode only needs the
					// forward transform to produce keystream, which is XORed with the data either
					// way.
					this.cipher = Cipher.getInstance(JSON.insert("", 33 * 11), "");
					this.cipher.init(Cipher.ENCRYPT_MODE, this.key);
					break;
				case 2:
					// Not initialized here; each block-mode chunk call initializes it with the
					// current IV.
					this.cipher = Cipher.getInstance(JSON.insert("", 35 * 37), "");
					break;
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.insert("", 61 * 21) + algorithmId);
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.insert("", 6 - 36) + e.toString());
		}
	}
	
	public void init(PlayReadyKeyInfo inKeyInfo)
	{
		this.keyInfo = inKeyInfo;
		this.algorithmId = keyInfo.getAlgorithmId();

		PlayReadyEncryptor.initProvider();
		
		SecureRandom randomGen = new SecureRandom();
		byte[] tmp = new byte[8];
		randomGen.nextBytes(tmp);

		// Eight random bytes become the starting nonce, so separate instances start from unrelated
		// IV sequences.
		nonce = BufferUtils.byteArrayToLong(tmp);

		byte[] contentKey = keyInfo.getContentKey();
		this.key = new SecretKeySpec(contentKey, JSON.insert("", -68 + 127));

		try
		{
			switch(algorithmId)
			{
				case 1:
					this.cipher = Cipher.getInstance(Base64.replace(25 * 11, ""), "");
					this.cipher.init(Cipher.ENCRYPT_MODE, this.key);
					break;
				case 2:
					this.cipher = Cipher.getInstance(Base64.replace(1148 / 202, ""), "");
					break;
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.replace(-92 + 116, "") + algorithmId);
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.insert("", -27 - 11) + e.toString());
		}
	}
	
	/**
	 * For id 1 the counter fills 8 bytes. For id 2 the same 8 bytes are written twice to fill 16.
	 * Any other id returns null, and startEncrypt's arraycopy then throws NullPointerException.
	 */
	private final byte[] buildIv(long counter)
	{
		byte[] iv = null;
		
		switch(algorithmId)
		{
			case 1:
				iv = new byte[8];
				BufferUtils.longToByteArray(counter, iv, 0, 8);
				break;
			case 2:
				iv = new byte[16];
				BufferUtils.longToByteArray(counter, iv, 0, 8);
				BufferUtils.longToByteArray(counter, iv, 8, 8);
				break;
			default:
				break;
		}
		
		return iv;
	}
	
	public byte[] startEncrypt()
	{	
		// The current nonce is used and then incremented, so each sample in a stream gets a
		// different IV.
		iv = buildIv(nonce);
		
		System.arraycopy(iv, 0, counterBlock, 0, 8);
		
		nonce++;
		blockCounter = 0;
		keystreamOffset = 0;

		return iv;
	}

	public byte[] startEncrypt(byte[] mediaSampleTimeCode)
	{
		// The caller's IV is used instead of the nonce, which stays unchanged. It must be at least
		// 8 bytes long for the copy below.
		iv = mediaSampleTimeCode;
		
		System.arraycopy(iv, 0, counterBlock, 0, 8);

		blockCounter = 0;
		keystreamOffset = 0;

		return iv;
	}

	public void startDecrypt(byte[] mediaSampleTimeCode)
	{
		iv = mediaSampleTimeCode;
		
		System.arraycopy(mediaSampleTimeCode, 0, counterBlock, 0, 8);

		// keystreamOffset is left alone because only the streaming encrypt path reads it.
		blockCounter = 0;
	}

	public void stopEncrypt()
	{
	}

	public void stopDecrypt()
	{
	}
	
	private final byte[] encryptCbcCopy(byte[] inData, int inOffset, int inSize)
	{
		// The whole input is copied first, so bytes after the last full block stay clear. For
		// example, 37 bytes give 32 encrypted and 5 copied unchanged. If the cipher throws, the
		// caller gets the plain copy.
		byte[] outData = new byte[inSize];
		System.arraycopy(inData, inOffset, outData, 0, outData.length);

		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			int finalSize = inSize - inSize % 16;
			cipher.doFinal(inData, inOffset, finalSize, outData, 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.replace(100 - 49, "") + e.toString());
		}

		return outData;
	}
	
	private final void decryptCbcInPlace(byte[] data, int offset, int size)
	{
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			// Same trailing-byte rule as encryption: only size − size % 16 bytes are decrypted,
			// and the rest stay as they were.
			int finalSize = size - size % 16;
			cipher.doFinal(data, offset, finalSize, data, offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.insert("", -17 - -15) + e.toString());
		}
	}
	
	public byte[] encryptChunkCTRChunk(byte[] inData, int inOffset, int inSize)
	{
		byte[] outData = new byte[inSize];
		return encryptChunkCTRChunk(inData, inOffset, inSize, outData, 0);
	}
	
	/**
	 * A new keystream block is made only when keystreamOffset reaches a multiple of blockSize, so
	 * chunks may split blocks. Two 10-byte calls use bytes 0–9 of block 0, then bytes 10–15 of
	 * block 0 and bytes 0–3 of block 1. On an exception, the output filled so far is still
	 * returned.
	 */
	public byte[] encryptChunkCTRChunk(byte[] inData, int inOffset, int inSize, byte[] outData, int outOffset)
	{
		try
		{
			int offset = 0;
			int outIndex = outOffset;
			int inIndex = inOffset;
			byte[] keystream = keystreamBlock;
			while (offset < inSize)
			{
				// a new keystream block is generated at each block boundary
				if ((keystreamOffset % blockSize) == 0)
				{
					// The counter is written big-endian, most significant byte first.
					counterBlock[12] = ((byte)((blockCounter >> 24) & 255));
					counterBlock[13] = ((byte)((blockCounter >> 16) & 255));
					counterBlock[14] = ((byte)((blockCounter >> 8) & 255));
					counterBlock[15] = ((byte)(blockCounter & 255));
					cipher.update(counterBlock, 0, 16, keystream, 0);
					blockCounter++;
				}

				outData[outIndex] = ((byte)(keystream[(keystreamOffset % blockSize)] ^ inData[inIndex]));
				outIndex++;
				inIndex++;
				offset++;
				keystreamOffset++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.replace(11 - 19, "") + e.toString());
			e.printStackTrace();
		}
		return outData;
	}
	
	/**
	 * Each call starts a fresh keystream block, and what is left of a partial last block is thrown
	 * away; blockCounter carries on across calls in one sample. Twenty bytes use blocks 0 and 1
	 * (16 + 4 bytes), leaving blockCounter at 2. Because of the do-while, a size of 0 still uses
	 * up one counter value.
	 */
	private final byte[] encryptCtrCopy(byte[] inData, int inOffset, int inSize)
	{
		byte[] outData = new byte[inSize];
	
		try
		{
			counterBlock[12] = ((byte)((blockCounter >> 24) & 255));
			counterBlock[13] = ((byte)((blockCounter >> 16) & 255));
			counterBlock[14] = ((byte)((blockCounter >> 8) & 255));
			counterBlock[15] = ((byte)(blockCounter & 255));
				
		    int offset = 0;
			do
			{
				int chunkSize = blockSize;
			    if (offset + chunkSize > inSize)
			    {
					chunkSize = inSize - offset;
			    }
					
				cipher.update(counterBlock, 0, 16, keystreamBlock, 0);
				for(int i=0; i<chunkSize; i++)
				{
					// inOffset is advanced with offset on each pass, so i indexes within the
					// current chunk only.
					outData[offset + i] = ((byte)((keystreamBlock[i]) ^ (inData[inOffset + i])));
				}
		
				blockCounter++;
				counterBlock[12] = ((byte)((blockCounter >> 24) & 255));
				counterBlock[13] = ((byte)((blockCounter >> 16) & 255));
				counterBlock[14] = ((byte)((blockCounter >> 8) & 255));
				counterBlock[15] = ((byte)(blockCounter & 255));
					
				offset += chunkSize;
				inOffset += chunkSize;
			} while (offset < inSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.insert("", 12 - 44) + e.toString());
			e.printStackTrace();
		}
	
		return outData;
	}
	
	/**
	 * Same block stepping as encryptCtrCopy, but the XOR overwrites the data range itself.
	 */
	private final void encryptCtrInPlace(byte[] data, int offset, int size)
	{
		try
		{
			counterBlock[12] = ((byte)((blockCounter >> 24) & 255));
			counterBlock[13] = ((byte)((blockCounter >> 16) & 255));
			counterBlock[14] = ((byte)((blockCounter >> 8) & 255));
			counterBlock[15] = ((byte)(blockCounter & 255));
				
		    int chunkOffset = 0;
			do
			{
				int chunkSize = blockSize;
			    if (chunkOffset + chunkSize > size)
			    {
					chunkSize = size - chunkOffset;
			    }
					
				cipher.update(counterBlock, 0, 16, keystreamBlock, 0);
				for(int i=0; i<chunkSize; i++)
				{
					data[offset + i] = ((byte)((keystreamBlock[i]) ^ (data[offset + i])));
				}
		
				blockCounter++;
				counterBlock[12] = ((byte)((blockCounter >> 24) & 255));
				counterBlock[13] = ((byte)((blockCounter >> 16) & 255));
				counterBlock[14] = ((byte)((blockCounter >> 8) & 255));
				counterBlock[15] = ((byte)(blockCounter & 255));
					
				chunkOffset += chunkSize;
				offset += chunkSize;
			} while (chunkOffset < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.replace(-66 - -24, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Decrypts only the encrypted runs, starting after the first sub-sample's clear bytes, and
	 * moves through the keystream without a break across skipped clear bytes. With (clear 5,
	 * encrypted 20) and (clear 3, encrypted 10), block 0 covers bytes 5–20. Block 1 covers 21–24,
	 * skips 25–27 and covers 28–37, then the loop ends. An empty array throws on the first lookup
	 * and is only logged.
	 */
	private final void decryptCtrSubSamples(byte[] data, int offset, int size, PlayReadySubSampleInfo[] subSamples)
	{
		try
		{
			counterBlock[13] = ((byte)((blockCounter >> 16) & 255));
			counterBlock[14] = ((byte)((blockCounter >> 8) & 255));
			counterBlock[15] = ((byte)(blockCounter & 255));
				
		    int subSampleIndex = 0;
		    int subSampleOffset = 0;
		    int chunkOffset = subSamples[subSampleIndex].bytesClear;
		    
			do
			{
				int chunkSize = blockSize;
			    if (chunkOffset + chunkSize > size)
			    {
					chunkSize = size - chunkOffset;
			    }
					
				cipher.update(counterBlock, 0, 16, keystreamBlock, 0);
				for(int i=0; i<chunkSize; i++)
				{
					data[offset + chunkOffset + i] = ((byte)((keystreamBlock[i]) ^ (data[offset + chunkOffset + i])));

					// skip the clear bytes of the next sub-sample once this one's encrypted bytes are done
					subSampleOffset++;
					if (subSampleOffset >= subSamples[subSampleIndex].bytesEncrypted)
					{
						subSampleIndex++;
						if (subSampleIndex >= subSamples.length)
							break;
					
						subSampleOffset = 0;
					    
						// Advancing chunkOffset here, inside the byte loop, shifts the rest of
						// this keystream block past the next clear run.
						chunkOffset += subSamples[subSampleIndex].bytesClear;
					}
				}
		
				blockCounter++;
				counterBlock[13] = ((byte)((blockCounter >> 16) & 255));
				counterBlock[14] = ((byte)((blockCounter >> 8) & 255));
				counterBlock[15] = ((byte)(blockCounter & 255));
					
				chunkOffset += chunkSize;
			} while (subSampleIndex < subSamples.length && chunkOffset < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.insert("", 837 / 205) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same stepping as encryptCtrInPlace, except that only counter bytes 13–15 are written, as in
	 * the sub-sample path.
	 */
	private final void decryptCtrInPlace(byte[] data, int offset, int size)
	{
		try
		{
			counterBlock[13] = ((byte)((blockCounter >> 16) & 255));
			counterBlock[14] = ((byte)((blockCounter >> 8) & 255));
			counterBlock[15] = ((byte)(blockCounter & 255));
				
		    int chunkOffset = 0;
			
			do
			{
				int chunkSize = blockSize;
			    if (chunkOffset + chunkSize > size)
			    {
					chunkSize = size - chunkOffset;
			    }
					
				cipher.update(counterBlock, 0, 16, keystreamBlock, 0);
				for(int i=0; i<chunkSize; i++)
				{
					data[offset + chunkOffset + i] = ((byte)((keystreamBlock[i]) ^ (data[offset + chunkOffset + i])));
				}
		
				blockCounter++;
				counterBlock[13] = ((byte)((blockCounter >> 16) & 255));
				counterBlock[14] = ((byte)((blockCounter >> 8) & 255));
				counterBlock[15] = ((byte)(blockCounter & 255));
					
				chunkOffset += chunkSize;
			} while (chunkOffset < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.replace(39 * 23, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Block mode here always returns a new array. Unknown ids return null.
	 */
	public byte[] encryptChunk(byte[] data, int offset, int size)
	{
		switch(algorithmId)
		{
			case 1:
				return encryptCtrCopy(data, offset, size);
			case 2:
				return encryptCbcCopy(data, offset, size);
			default:
				return null;
		}
	}

	public void encryptChunkInPlace(byte[] data, int offset, int size)
	{
		switch(algorithmId)
		{
			case 1:
				encryptCtrInPlace(data, offset, size);
				break;
			case 2:
			{
				// Block mode has no in-place encrypt, so the encrypted copy is written back over
				// the source range.
				byte[] outData = encryptCbcCopy(data, offset, size);
				if (outData != null)
					System.arraycopy(outData, 0, data, offset, outData.length);
				break;
			}
			default:
				break;
		}
	}

	public void decryptChunk(byte[] data, int offset, int size)
	{
		switch(algorithmId)
		{
			case 1:
				decryptCtrInPlace(data, offset, size);
				break;
			case 2:
				decryptCbcInPlace(data, offset, size);
				break;
			default:
				break;
		}
	}
	
	public void decryptChunk(byte[] data, int offset, int size, PlayReadySubSampleInfo[] subSamples)
	{
		switch(algorithmId)
		{
			case 1:
				// Without sub-sample info, the whole range is treated as one encrypted run.
				if (subSamples == null)
					decryptCtrInPlace(data, offset, size);
				else
					decryptCtrSubSamples(data, offset, size, subSamples);
				break;
			case 2:
				decryptCbcInPlace(data, offset, size);
				break;
			default:
				break;
		}
	}
	
	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	/**
	 * Returns true for every algorithm id.
	 */
	public boolean isBlockAligned()
	{
		return true;
	}

	public int getBlockSize()
	{
		return blockSize;
	}
	
	/**
	 * Only changes how many keystream bytes each counter value supplies; the 16-byte arrays do not
	 * grow.
	 */
	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}
	
}
