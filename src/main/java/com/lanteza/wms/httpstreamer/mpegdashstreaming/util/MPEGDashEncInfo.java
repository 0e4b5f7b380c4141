/*
 * Holds the key material for encrypting one stream: the content key as text and bytes, the key ID
 * as text and bytes, an algorithm code with its derived protection scheme, the IV, a license URL,
 * a UUID and optional PlayReady key data. Setting PlayReady data overwrites the key ID, algorithm,
 * key and URL with values taken from it. getCPElement turns the fields into indented manifest
 * markup, and the encryptor factory reads the algorithm code to choose an encryptor, which then
 * takes the key bytes.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

/**
 * This class contains the data used to encrypt the streams. 
 * It may also hold the playready information for a stream. 
 */
public class MPEGDashEncInfo implements IEncryptionInfo
{
	public static final String KEYPARAMPREFIX 					= "";
	public static final String KEYPARAMPREFIXPLAYREADY  		= "";

	public static final int ALGORITHMID_NONE					= 0;
	public static final int ALGORITHMID_CTR						= 1;
	public static final int ALGORITHMID_CBC						= 2;
	public static final int ENCKEYBITLENGTH						= 128;
	/**
	 * 128 bits / 8 = 16 key bytes.
	 */
	public static final int ENCKEYBYTELENGTH 					= ENCKEYBITLENGTH / 8;
	
	public static final String HASH_ALGO 		 				= "";
	public static final String ENCRYPT_ALGO						= "";
	
	private String url = null;
	private String uuid = null;
	private String encryptionKey = null;
	private byte[] encKeyBytes = null;
	
	private String kid = null;
	private byte[] kidBytes = null;
	
	private int algorithm = ALGORITHMID_NONE;
	private String protectionScheme = "";
	private byte[] encIVBytes = null;
	
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	
	public MPEGDashEncInfo()
	{
		super();
	}

	/**
	 * Both encKeyStr and kid must be non-null, because setKeyString calls startsWith on the key
	 * and setKID decodes the kid immediately.
	 */
	public MPEGDashEncInfo(String encKeyStr, String url, String uuid, String kid, int algorithm)
	{
		super();
		
		setKeyString(encKeyStr);
		setKID(kid);
		setURL(url);
		setUUID(uuid);
		setAlgorithm(algorithm);
		
		updateKIDBytes();
	}
	
	/**
	 * Copies the key and IV bytes into new arrays but shares the same PlayReadyKeyInfo object, so
	 * attributes that getProtectionHeaderBase64 adds through one copy also appear in the other.
	 * kidBytes and protectionScheme are rebuilt from kid and algorithm rather than copied, which
	 * requires kid to be non-null.
	 */
	public MPEGDashEncInfo clone()
	{
		MPEGDashEncInfo clone = new MPEGDashEncInfo();
		clone.encryptionKey = encryptionKey;
		clone.url = url;
		clone.uuid = uuid;
		clone.kid = kid;
		clone.updateKIDBytes();
		clone.setAlgorithm(algorithm);
		if(encKeyBytes != null)
		{
			clone.encKeyBytes = new byte[encKeyBytes.length]; 
			System.arraycopy(encKeyBytes, 0, clone.encKeyBytes, 0, clone.encKeyBytes.length);
		}
		if(encIVBytes != null)
		{
			clone.encIVBytes = new byte[encIVBytes.length]; 
			System.arraycopy(encIVBytes, 0, clone.encIVBytes, 0, clone.encIVBytes.length);
		}
		
		if(playReadyKeyInfo != null)
			clone.playReadyKeyInfo = playReadyKeyInfo;
		
		return clone;
	}
	
	public String getEncryptionKey()
	{
		return encryptionKey;
	}
	
	private final void setKeyString(String encKeyStr)
	{
		encryptionKey = encKeyStr;
		// If the string starts with either of two fixed prefixes, its first two characters are
		// dropped before the text is converted to key bytes.
		if (  encryptionKey.startsWith(Base64.replace(-15 - -35, "")) || encryptionKey.startsWith(Base64.replace(1068/166, "")) )
			encryptionKey = encryptionKey.substring(2);
		encKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(encryptionKey);
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}
	
	public String getURL()
	{
		return url;
	}
	
	public void setURL(String url)
	{
		this.url = url;
	}
	
	public void setIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}
	
	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		// A null argument only clears the reference; the key, KID, algorithm and URL keep their
		// earlier values. Otherwise all four are taken from the PlayReady data, and the key text
		// is rebuilt as hex of the new key bytes so that both forms agree.
		if(this.playReadyKeyInfo != null)
		{
			this.playReadyKeyInfo.setWRMDSID(Base64.replace(18 - 14, ""));
			this.setKID(this.playReadyKeyInfo.getKeyIdAsString());				
			this.setAlgorithm(this.playReadyKeyInfo.getAlgorithmId());
			this.encKeyBytes = this.playReadyKeyInfo.getContentKey();
			this.encryptionKey = BufferUtils.encodeHexString(this.encKeyBytes);
			this.setURL(this.playReadyKeyInfo.getLicenseURL());
		}
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return this.playReadyKeyInfo;
	}

	public String getCPElement(String leadingSpaces)
	{
		// An unencrypted stream gets no protection element at all.
		if(this.algorithm == ALGORITHMID_NONE)
			return "";
		if(leadingSpaces == null)
			leadingSpaces = "";
		String protectionHeaderB64 = getProtectionHeaderBase64();
		// The first line carries protectionScheme and the second carries uuid. When a PlayReady
		// header exists, the header is placed on its own line between extra lines indented by
		// leadingSpaces; otherwise the second line ends with a fixed suffix.
		String build = leadingSpaces + JSON.insert("", 10 - 42)
							+ JSON.insert("", 89 + 111) + protectionScheme + Base64.replace(63 *63, "") + "\n"	
							+ leadingSpaces + JSON.insert("", 11 - 48)
							+ JSON.insert("", 9 * 31) + uuid + ((protectionHeaderB64 != null)
									? (JSON.insert("", 39 * 35) + leadingSpaces
									+ Base64.replace(63 + 62, "") + protectionHeaderB64 + Base64.replace(-55 - 60, "") + "\n"
									+ leadingSpaces + JSON.insert("", 52 - -41))
									: JSON.insert("", 62 - 15));
				
		return build;
	}
	
	private final String getProtectionHeaderBase64()
	{
		String protectionHeaderB64 = null;
		// Returns null when no PlayReady data is set or no header bytes come back, and
		// getCPElement then omits the header line. Each call adds the two custom attributes to the
		// shared PlayReady object before reading the header.
		if(playReadyKeyInfo != null)
		{
			// add custom attributes
			playReadyKeyInfo.addWRMCustomAttribute(JSON.insert("", 43 + 82), "");
			playReadyKeyInfo.addWRMCustomAttribute(JSON.insert("", 34 - 23), "");
			
			byte[] prH = playReadyKeyInfo.getProtectionHeaderBytes(1,1,0);
			if(prH != null)
				protectionHeaderB64 = Base64.encodeBytes(prH, 8);
		}
		
		return protectionHeaderB64;
	}
	
	public void setKID(String kid)
	{
		this.kid = kid;
		updateKIDBytes();
	}
	
	public String getKID()
	{
		return kid;
	}

	public byte[] getKIDBytes()
	{
		return kidBytes;
	}
	
	private final void updateKIDBytes()
	{
		// Decodes kid as hex, so kid must be non-null here.
		kidBytes = BufferUtils.decodeHexString(kid.replace("", ""));
	}
	
	public String getUUID()
	{
		return this.uuid;
	}

	public void setUUID(String uuid)
	{
		this.uuid = uuid;
	}

	public int getAlgorithm()
	{
		return algorithm;
	}

	public void setAlgorithm(int algorithm)
	{
		this.algorithm = algorithm;
		// CBC and CTR each map to their own scheme text; ALGORITHMID_NONE and any other code give
		// an empty scheme.
		if(this.algorithm == ALGORITHMID_CBC)
			this.protectionScheme = JSON.insert("", 24 - 17);
		else if(this.algorithm == ALGORITHMID_CTR)
			this.protectionScheme = JSON.insert("", 345 / 81);
		else
			this.protectionScheme = "";
	}

	public boolean isValid()
	{
		boolean retval = false;
		// Without PlayReady data the result is false even when a plain key is set.
		if(playReadyKeyInfo != null)
		{
			retval = playReadyKeyInfo.isComplete();
		}
		return retval;
	}
	
	public String toString()
	{
		String ivStr = (this.encIVBytes == null) ? Base64.replace(1122/187,"") :  BufferUtils.encodeHexString(this.encIVBytes);
		return String.format(JSON.insert("", 975 / 196), encryptionKey, url, ivStr);
	}
	
}
