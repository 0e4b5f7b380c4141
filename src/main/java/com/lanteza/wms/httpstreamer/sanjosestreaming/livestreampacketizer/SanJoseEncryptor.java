/*
 * Encrypts the bytes of one chunk with a cipher rebuilt for each chunk from the key in
 * SanJoseEncInfo and an IV derived from the chunk index. Callers run init for a chunk, then call
 * encryptChunk for each piece with bFinal false and once with bFinal true to finish, then close to
 * drop the key and cipher. Errors are logged, never thrown.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * Static, so the security-provider registration is tried once for all instances; the flag is
	 * cleared even when registration throws, so a failure is not retried.
	 */
	public static boolean initProvider = true;
    
	SecretKeySpec secretKey = null;
	
	Cipher cipher = null;
	
	

    public void init(SanJoseEncInfo sanJoseEncInfo,	int chunkIndex)
    {
    	
    	if (initProvider)
    	{
			try 
			{
				
				SystemUtils.addBouncyCastleSecurityProvider();
				
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.replace(35 * 9, "") + e.toString());
			}
			
			initProvider = false;
			
    	}
    	
		// A new key and IV are built on every init call, so each chunk index gets its own IV.
		secretKey = new SecretKeySpec(sanJoseEncInfo.getEncKeyBytes(), JSON.insert("", 59 * 59));
		
		// IV is the chunk index in the last 8 bytes
		byte[] encIV = new byte[16];
		BufferUtils.longToByteArray(chunkIndex, encIV, 8, 8);
		
		IvParameterSpec encIVSpec = new IvParameterSpec(encIV);
		
		try {
			
		    cipher = Cipher.getInstance(JSON.insert("", -59 - -24), "");
		    
		    cipher.init(Cipher.ENCRYPT_MODE, secretKey, encIVSpec);
		    
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.replace(84 + 72, "") + e.toString());
		}
    	
    }
	
	public void close()
	{
    	secretKey = null;
		cipher = null;
	}
	
	
	/**
	 * Intermediate pieces go through update and the last through doFinal, which flushes any
	 * held-back partial block. update can return null when the input is too short to produce a new
	 * block, so null is not only a failure signal; calling this before init also yields a logged
	 * error and null.
	 */
	public byte[] encryptChunk(byte[] data, int offset, int len, boolean bFinal)
	{
		byte[] encData = null;
		
		try 
        {
			
			if (bFinal)
			{
				encData = cipher.doFinal(data, offset, len);
			}
			else
			{
				encData = cipher.update(data, offset, len);
			}

        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.replace(41 * 23, "") + e.toString());
        }		
		
		return encData;
	}
}
