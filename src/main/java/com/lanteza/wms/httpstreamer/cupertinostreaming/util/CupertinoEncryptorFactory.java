/*
 * Creates the right encryptor for a stream's encryption method and makes sure the security
 * provider is registered first. Provider setup runs at most once per process, guarded by a shared
 * lock and flag.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory
{
	static public Object initProviderLock = new Object();
	static public boolean initProvider = true;
	/**
	 * The flag is cleared even when registration throws, so a failed registration is logged once
	 * and not retried.
	 */
	static private void initSecurityProvider()
	{
		synchronized (initProviderLock)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace(125 + 24, "") + e.toString());
				}
				initProvider = false;
			}
		}
	}

	/**
	 * Returns a new encryptor on each call. It returns null for METHOD_NONE or any unknown method
	 * code, so callers must check for null.
	 */
	static public ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo)
	{
		ICupertinoEncryptor iCupertinoEncryptor = null;
		
		initSecurityProvider();
		
		switch (encInfo.getEncMethod())
		{
			case CupertinoEncInfo.METHOD_AES_128:
				iCupertinoEncryptor = new CupertinoEncryptorAES128();
				break;
			case CupertinoEncInfo.METHOD_SAMPLE_AES:
				iCupertinoEncryptor = new CupertinoEncryptorSampleAES();
				break;
			case CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY:
				iCupertinoEncryptor = new CupertinoEncryptorEnvelopePlayReady();
				break;
			case CupertinoEncInfo.METHOD_CHUNK_PLAYREADY:
				iCupertinoEncryptor = new CupertinoEncryptorChunkPlayReady();
				break;
		}

		return iCupertinoEncryptor;
	}
}
