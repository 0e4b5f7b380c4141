/*
 * Rebuilds encryption descriptors from a serialized layout: a version byte, a type byte, and from
 * version 2 on a 16-bit info field, followed by fields that each start with a 16-bit length. Type
 * 1 yields a CupertinoEncInfo; from version 2 it may carry a nested serialized blob, which is
 * parsed by recursion and kept only if it is a PlayReadyKeyInfo. Type 2 yields a PlayReadyKeyInfo.
 * An unknown type, or any exception while reading, returns null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory 
{
	/**
	 * Used in this class only to get the logger when deserialization fails.
	 */
	private static final Class<DvrEncryptionInfoFactory> logClass = DvrEncryptionInfoFactory.class;

	public static IDvrEncryptionInfo deserialize(byte[] buffData)
	{
		// ByteBuffer.wrap reads the array in place, in the default big-endian byte order.
		return deserialize(ByteBuffer.wrap(buffData));
	}

	public static IDvrEncryptionInfo deserialize(ByteBuffer buff)
	{
		IDvrEncryptionInfo encInfo = null;

		try
		{
			short info = 0;
			byte ver = buff.get();
			byte type = buff.get();
			
			// Versions below 2 have no info field, so the type-specific fields start right after
			// the type byte.
			if (ver >= 2)
				info = buff.getShort();
			
			switch(type)
			{
				case 1:
				{
					String encURI = null;
					short encURISize = buff.getShort();
					// Lengths are signed shorts, so zero or a negative value leaves the field
					// null; strings are decoded with the platform default charset.
					if (encURISize > 0)
					{
						byte[] encURIBytes = new byte[encURISize];
						buff.get(encURIBytes, 0, encURISize);
						encURI = new String(encURIBytes);
					}

					String encKeyServerURI = null;
					short encKeyServerURISize = buff.getShort();
					if (encKeyServerURISize > 0)
					{
						byte[] encKeyServerURIBytes = new byte[encKeyServerURISize];
						buff.get(encKeyServerURIBytes, 0, encKeyServerURISize);
						encKeyServerURI = new String(encKeyServerURIBytes);
					}

					byte[] encKey = null;
					short encKeySize = buff.getShort();
					if (encKeySize > 0)
					{
						encKey = new byte[encKeySize];
						buff.get(encKey, 0, encKeySize);
					}
					
					// Version 1 records end after these three fields and use the three-argument
					// constructor.
					if (ver < 2)
					{
						encInfo = new CupertinoEncInfo(encURI, encKey, encKeyServerURI);
						break;
					}
					
					// Bit 0 of info sets the PlayReady flag; no other bit is read here.
					boolean isPlayReady = (info & 0x01) == 0x01;
					
					short encIVType = buff.getShort();
					
					String encIVString = null;
					short encIVSize = buff.getShort();
					if (encIVSize > 0)
					{
						byte[] encIVBytes = new byte[encIVSize];
						buff.get(encIVBytes, 0, encIVSize);
						encIVString = new String(encIVBytes);
					}
					
					String encMethod = null;
					short encMethodSize = buff.getShort();
					if (encMethodSize > 0)
					{
						byte[] encMethodBytes = new byte[encMethodSize];
						buff.get(encMethodBytes, 0, encMethodSize);
						encMethod = new String(encMethodBytes);
					}
					
					byte[] encIVBytes = null;
					short encIVByteSize = buff.getShort();
					if (encIVByteSize > 0)
					{
						encIVBytes = new byte[encIVByteSize];
						buff.get(encIVBytes, 0, encIVByteSize);
					}

					PlayReadyKeyInfo prInfo = null;
					
					short drmBytesSize = buff.getShort();
					if (drmBytesSize > 0)
					{
						byte[] drmBytes = new byte[drmBytesSize];
						buff.get(drmBytes, 0, drmBytesSize);

						// The nested bytes carry their own version and type header; a result of
						// any class other than PlayReadyKeyInfo is discarded.
						IDvrEncryptionInfo drmEnc = DvrEncryptionInfoFactory.deserialize(drmBytes);
						if (drmEnc != null && drmEnc instanceof PlayReadyKeyInfo)
							prInfo = (PlayReadyKeyInfo)drmEnc;
					}
					
					CupertinoEncInfo cei = new CupertinoEncInfo(encIVType, encURI, encKey, encKeyServerURI, encIVString, encMethod, isPlayReady);
					if (prInfo != null)
						cei.setPlayReadyKeyInfo(prInfo); 
					if (encIVBytes != null)
						cei.setEncIVBytes(encIVBytes);
					
					encInfo = cei;
					
					break;
				}
				case 2:	
				{
					// Type 2 starts with two 4-byte ints before the length-prefixed key id, seed,
					// content key, checksum and license URL.
					int algorithmId = buff.getInt();
					int ivLen = buff.getInt();
					
					byte[] keyId = null;
					short keyIdSize = buff.getShort();
					if (keyIdSize > 0)
					{
						keyId = new byte[keyIdSize];
						buff.get(keyId, 0, keyIdSize);
					}
					byte[] seed = null;
					short seedSize = buff.getShort();
					if (seedSize > 0)
					{
						seed = new byte[seedSize];
						buff.get(seed, 0, seedSize);
					}
					byte[] contentKey = null;
					short contentKeySize = buff.getShort();
					if (contentKeySize > 0)
					{
						contentKey = new byte[contentKeySize];
						buff.get(contentKey, 0, contentKeySize);
					}
					byte[] checksum = null;
					short checksumSize = buff.getShort();
					if (checksumSize > 0)
					{
						checksum = new byte[checksumSize];
						buff.get(checksum,0,checksumSize);
					}
					String licenseURL = null;
					short licenseURLSize = buff.getShort();
					if (licenseURLSize > 0)
					{
						byte[] licenseURLBytes = new byte[licenseURLSize];
						buff.get(licenseURLBytes, 0, licenseURLSize);
						licenseURL = new String(licenseURLBytes);
					}
			
					PlayReadyKeyInfo prInfo = new PlayReadyKeyInfo();
					prInfo.setAlgorithmId(algorithmId);
					prInfo.setIvLen(ivLen);
					prInfo.setKeyId(keyId);
					prInfo.setSeed(seed);
					prInfo.setContentKey(contentKey);
					prInfo.setChecksum(checksum);
					prInfo.setLicenseURL(licenseURL);
					encInfo = prInfo;
					break;
				}
				default:
					return null;
			}
		}
		catch (Exception ex)
		{
			// Failures such as a length larger than the remaining buffer, which makes
			// ByteBuffer.get throw, are logged and returned as null instead of propagating.
			WMSLoggerFactory.getLogger(logClass).error(Base64.replace(27 * 61, "") + ex.toString());
			ex.printStackTrace();
			return null;
		}
		
		return encInfo;
	}
}
