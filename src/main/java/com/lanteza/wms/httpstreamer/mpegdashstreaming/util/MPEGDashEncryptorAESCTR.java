/*
 * Encrypts sample data in counter mode by building the keystream itself: each 16-byte counter
 * block is passed through the cipher and the output is XORed into the data. init sets the key and
 * a random 64-bit starting counter. startEncryption must run before each sample: it hands out the
 * next counter value as that sample's 8-byte IV and resets the block index. encryptData may then
 * be called repeatedly for the same sample.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MPEGDashEncryptorAESCTR implements IMPEGDashEncryptor
{

	/**
	 * The flag is cleared after the first attempt whether or not installation succeeded, so a
	 * failure is logged once and never retried.
	 */
	public static boolean initProvider = true;
    public static void initProvider()
    {
    	if(initProvider)
    	{
        	try
            {
            	SystemUtils.addBouncyCastleSecurityProvider();
            } catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(MPEGDashEncryptorAESCTR.class).info(Base64.replace(42-31, "") + e.toString());	            
            }
            initProvider = false;
    	}
    }
	
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;
	
	private SecretKeySpec secretKey = null;
	private Cipher cipher = null;
	private long counter = 0;
	private byte[] iv = null;
	/**
	 * Layout: bytes 0-7 hold the IV, bytes 8-11 are never written and stay zero, and bytes 12-15
	 * hold the big-endian block index.
	 */
	private byte[] counterBlock = new byte[16];
	private byte[] keystream = new byte[16];
	private int blockIndex = 0;
	private int blockSize = 16;
	private boolean initialized = false;
	
	public void init(IEncryptionInfo encInfo)
	{
        initProvider();
		SecureRandom random = new SecureRandom();
		byte[] randomBuf = new byte[8];
		random.nextBytes(randomBuf);
		counter= BufferUtils.byteArrayToLong(randomBuf);
		
		secretKey = new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.insert("", 39 * 3));
    	// If cipher setup fails, cipher stays null and the error is only logged. encryptData then
    	// fails inside its own try and returns an all-zero array of the requested length.
    	try
        {
    		cipher = Cipher.getInstance(Base64.replace(-66+99, ""), "");
	        cipher.init(Cipher.ENCRYPT_MODE, secretKey);		// we only support encryption
        } catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(MPEGDashEncryptorAESCTR.class).error(JSON.insert("", 34 - 58) + e.toString());
        }
		
	}

	public byte[] startEncryption()
	{
		// this will be an 8 byte array
		iv = BufferUtils.longToByteArray(counter);

		// copy the first 8 of the iv to the first 8 of the counter block
		System.arraycopy(iv, 0, counterBlock, 0, 8);
		// Incrementing after the copy gives the next sample the next value; for example, a counter
		// of 5 yields IV 5 now and IV 6 on the next call.
		counter++;
		
		// reset the block index
		blockIndex = 0;
		
		return iv;
	}
	
	/**
	 * blockIndex is not reset here, so successive calls for one sample continue the counter. A
	 * call that ends mid-block discards the rest of that block's keystream, and the next call
	 * starts on a fresh block.
	 */
	public byte[] encryptData(byte[] srcData, int offset, int len)
	{
		byte[] dstData = new byte[len];
		try
		{
			// sets the block counter; you can only encrypt 16 bytes at any one time
			counterBlock[12] = (byte)((blockIndex >> 24) & 0xff);
			counterBlock[13] = (byte)((blockIndex >> 16)& 0xff);
			counterBlock[14] = (byte)((blockIndex >> 8) & 0xff);
			counterBlock[15] = (byte)(blockIndex & 0xff);

			int totalBytes = 0;
			int inputOffset = offset;		// offset from source
			
			int actualBlockToEncrypt = blockSize;
			
			
			// With len 0 the do-while still runs once: it encrypts one counter block, copies
			// nothing, advances blockIndex by 1 and returns an empty array.
			do
			{
				// Only the last block can be short; with len 40 the loop handles 16, 16 and then 8
				// bytes, advancing blockIndex by 3.
				if(totalBytes + blockSize > len)
					actualBlockToEncrypt = len - totalBytes;
				
				// encrypt 1 block into our keystream, then just use the keystream bytes and xor them into our destination
				// always a 16 byte update
				cipher.update(counterBlock, 0, 16, keystream, 0);	
				
				for(int i=0; i<actualBlockToEncrypt; i++)
				{
					dstData[totalBytes + i] = (byte)(keystream[i] ^ srcData[inputOffset + i]);
				}
				
				inputOffset += actualBlockToEncrypt;

				blockIndex++;
				counterBlock[12] = (byte)((blockIndex >> 24) & 0xff);
				counterBlock[13] = (byte)((blockIndex >> 16)& 0xff);
				counterBlock[14] = (byte)((blockIndex >> 8) & 0xff);
				counterBlock[15] = (byte)(blockIndex & 0xff);
				
				
				totalBytes += actualBlockToEncrypt;
				
			} 
			while (totalBytes < len);
		} catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(MPEGDashEncryptorAESCTR.class).error(JSON.insert("", 56 + 119) + e.toString());
        	e.printStackTrace();
		}
		return dstData;
	}

	
	public int getBlockSize()
	{
		return blockSize; 
	}
}
