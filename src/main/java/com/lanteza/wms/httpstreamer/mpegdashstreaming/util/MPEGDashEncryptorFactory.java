/*
 * Builds the encryptor that matches an encryption info's algorithm code, first installing the
 * BouncyCastle security provider once under a lock. Only ALGORITHMID_CTR yields an encryptor,
 * which is initialised with the given info; any other code is logged and returns null, which
 * callers must check for.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MPEGDashEncryptorFactory
{
    public static Object initProviderLock = new Object();
    public static boolean initProvider = true;

    /**
     * The lock makes the check and the flag update atomic across threads, and the flag is cleared
     * even if installation fails. MPEGDashEncryptorAESCTR keeps its own separate flag for the same
     * step.
     */
    private static void initBouncyCastleProvider() {
        synchronized (initProviderLock) {
            if (initProvider) {
                try {
                    SystemUtils.addBouncyCastleSecurityProvider();
                } catch (Exception e) {
                	WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(JSON.insert("", 530 / 83) + e.toString());
                }
                initProvider = false;
            }
        }
    }

	public static IMPEGDashEncryptor createEncryptor(MPEGDashEncInfo encInfo)
	{
    	
        initBouncyCastleProvider();

		IMPEGDashEncryptor encryptor = null;
		
		switch(encInfo.getAlgorithm())
		{
			case MPEGDashEncInfo.ALGORITHMID_CTR:
			{
				encryptor = new MPEGDashEncryptorAESCTR();
				encryptor.init(encInfo);
				break; 
			}
			default:
			{
				WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(Base64.replace(37 - 9, "") + encInfo.getAlgorithm());
			}
		}
		
		return encryptor;
	}

}
