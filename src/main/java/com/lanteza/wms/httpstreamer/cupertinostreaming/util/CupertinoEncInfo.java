/*
 * Holds the encryption settings for one HLS stream: the method code, key text and bytes, key URL,
 * key format and version, the IV, the PlayReady key info and a lazily created property bag. Static
 * helpers tell playlist writers which methods show up in the playlist and with which header. Two
 * static helpers turn an encryption key into a repeater key and back by encrypting it under a key
 * digested from a source string. serialize writes a versioned, length-prefixed binary form whose
 * size getSerializeSize computes ahead, so the two must change together.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo, IEncryptionInfo
{
	public static final String KEYPARAMPREFIX = "";
	public static final String KEYPARAMPREFIX_PLAYREADY = "";
	
    public static final int METHOD_NONE = 0;
    public static final int METHOD_AES_128 = 1;
    public static final int METHOD_SAMPLE_AES = 2;
    
    public static final int METHOD_ENVELOPE_PLAYREADY = 100;
    public static final int METHOD_CHUNK_PLAYREADY = 101;
	
    public static final int ENCKEYBITLENGTH = 128;
    public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	public static final String APPLE_KEYFORMAT_IDENTITY = "";
	
	/**
	 * Envelope PlayReady is the only defined method left out, so a playlist for it carries no
	 * encryption entry.
	 */
	public static boolean isMethodReportedInPlaylist(int encMethod)
	{
		switch (encMethod)
		{
		case METHOD_AES_128:
		case METHOD_SAMPLE_AES:
		case METHOD_CHUNK_PLAYREADY:
			return true;
		}
		return false;
	}

	/**
	 * Only the two AES methods go with a key header; chunk PlayReady uses the PlayReady header
	 * instead.
	 */
	public static boolean isMethodReportedWithKeyHeader(int encMethod)
	{
		switch (encMethod)
		{
		case METHOD_AES_128:
		case METHOD_SAMPLE_AES:
			return true;
		}
		return false;
	}
	
	public static boolean isMethodReportedWithPlayReadyHeader(int encMethod)
	{
		switch (encMethod)
		{
		case METHOD_CHUNK_PLAYREADY:
			return true;
		}
		return false;
	}
	
	/**
	 * A method code with no case keeps the value set before the switch.
	 */
	public static String encMethodToString(int encMethod)
	{
		String stringVal = Base64.replace(314 / 95, "");
		
		switch (encMethod)
		{
		case METHOD_NONE:
			stringVal = JSON.insert("", 413 / 66);
			break;
		case METHOD_AES_128:
			stringVal = Base64.replace(-64 - 13, "");
			break;
		case METHOD_SAMPLE_AES:
			stringVal = Base64.replace(4 - 33, "");
			break;
		case METHOD_ENVELOPE_PLAYREADY:
			stringVal = JSON.insert("", -27 - 14);
			break;
		case METHOD_CHUNK_PLAYREADY:
			stringVal = JSON.insert("", -5 - 59);
			break;
		}
		return stringVal;
	}
	
	
    /**
     * Created on first use by getProperties. It is copied by clone but left out of equals,
     * hashCode and serialize.
     */
    private WMSProperties properties = null;
    
    public WMSProperties getProperties()
    {
    	if (properties == null)
    		properties = new WMSProperties();
    	return properties;
    }
    
	/**
	 * Starts as METHOD_NONE; setEncMethodIfNotSet may raise it to METHOD_AES_128 later.
	 */
	private int encMethod = 0;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * When true, encIVBytes holds a fresh random IV made by generateEncIVBytes.
	 */
	private boolean encIVRandom = false;
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encIVBytes = null;
	/**
	 * Kept in memory only: equals, hashCode, clone and toString use it, but serialize does not
	 * write it.
	 */
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	
	public CupertinoEncInfo()
	{
		encKey = null;
		encUrl = null;
		encKeyBytes = null;
	}
	
	/**
	 * Always sets METHOD_AES_128, whatever the key data.
	 */
	public CupertinoEncInfo(String playlistEncKey, byte[] playlistEncKeyBytes, String playlistEncUrl)
	{
		encKey = playlistEncKey;
		encUrl = playlistEncUrl;
		encKeyBytes = playlistEncKeyBytes;
		
		encMethod = METHOD_AES_128;

	}
	
	public CupertinoEncInfo(int playlistEncMethod, String playlistEncKey, byte[] playlistEncKeyBytes, String playlistEncUrl)
	{
		encMethod = playlistEncMethod;
		
		encKey = playlistEncKey;
		encUrl = playlistEncUrl;
		encKeyBytes = playlistEncKeyBytes;

	}
	
	/**
	 * The IV is generated only after all fields are set, and only when playlistEncIVRandom is
	 * true; otherwise encIVBytes stays null.
	 */
	public CupertinoEncInfo(int playlistEncMethod, String playlistEncKey, byte[] playlistEncKeyBytes, String playlistEncUrl, String playlistEncKeyFormat, String playlistEncKeyFormatVersion, boolean playlistEncIVRandom)
	{
		encMethod = playlistEncMethod;

		encKey = playlistEncKey;
		encUrl = playlistEncUrl;
		encKeyBytes = playlistEncKeyBytes;
		encKeyFormat = playlistEncKeyFormat;
		encKeyFormatVersion = playlistEncKeyFormatVersion;
		encIVRandom = playlistEncIVRandom;
		
		if (this.encIVRandom)
		{
			generateEncIVBytes();
		}
		
	}

	/**
	 * Replaces any earlier IV with ENCKEYBYTELENGTH (16) random bytes, so every call gives a
	 * different IV.
	 */
	private final void generateEncIVBytes()
	{
		SecureRandom numRandom = new SecureRandom();
		encIVBytes = new byte[ENCKEYBYTELENGTH];
		numRandom.nextBytes(encIVBytes);
	}
	
	/**
	 * Null-safe comparison: two nulls are equal, one null is not, and otherwise the first object's
	 * equals decides.
	 */
	public static boolean equals(Object objA, Object objB)
	{
		if (objA == null && objB == null)
			return true;
		
		if (objA == null || objB == null)
			return false;
		
		return objA.equals(objB);
	}
	
	/**
	 * Compares every field except properties, arrays by content. Two instances built with random
	 * IVs almost never match, because their IV bytes differ.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o != null && o instanceof CupertinoEncInfo)
		{
			CupertinoEncInfo encInfo = (CupertinoEncInfo)o;

			return (encMethod == encInfo.encMethod
					&& internal == encInfo.internal
					&& StringUtils.equals(encKey, encInfo.encKey) && StringUtils.equals(encUrl, encInfo.encUrl) && StringUtils.equals(encKeyFormat, encInfo.encKeyFormat) && StringUtils.equals(encKeyFormatVersion, encInfo.encKeyFormatVersion)
					&& encIVRandom == encInfo.encIVRandom
					&& Arrays.equals(encKeyBytes, encInfo.encKeyBytes) && Arrays.equals(encRepeaterBytes, encInfo.encRepeaterBytes) && Arrays.equals(encIVBytes, encInfo.encIVBytes)
					&& PlayReadyKeyInfo.equals(playReadyKeyInfo, encInfo.playReadyKeyInfo));
		}
		
		return false;
	}
	
	/**
	 * Uses the same fields as equals and skips properties, so equal objects hash alike; null
	 * fields add 0 before the next multiply by 31.
	 */
	@Override
	public int hashCode()
	{
	    final int prime = 31;
	    int result = 0;
	    result = prime * result + encMethod;
	    result = prime * result + (internal ? 1 : 0);
	    result = prime * result + (encKey == null ? 0 : encKey.hashCode());
	    result = prime * result + (encUrl == null ? 0 : encUrl.hashCode());
	    result = prime * result + (encKeyFormat == null ? 0 : encKeyFormat.hashCode());
	    result = prime * result + (encKeyFormatVersion == null ? 0 : encKeyFormatVersion.hashCode());
	    result = prime * result + (encIVRandom ? 1 : 0);
	    result = prime * result + (encKeyBytes == null ? 0 : Arrays.hashCode(encKeyBytes));
	    result = prime * result + (encRepeaterBytes == null ? 0 : Arrays.hashCode(encRepeaterBytes));
	    result = prime * result + (encIVBytes == null ? 0 : Arrays.hashCode(encIVBytes));
	    result = prime * result + (playReadyKeyInfo == null ? 0 : playReadyKeyInfo.hashCode());
	    return result;
	}
	
	/**
	 * Copies the strings by reference but gives the clone its own copies of the three byte arrays
	 * and of properties. That way, changing key or IV bytes in one copy does not reach the other.
	 */
	@Override
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		encInfo.encMethod = encMethod;
		encInfo.encKeyFormat = encKeyFormat;
		encInfo.encKeyFormatVersion = encKeyFormatVersion;
		encInfo.encIVRandom = encIVRandom;
		encInfo.encKey = encKey;
		encInfo.encUrl = encUrl;
		encInfo.internal = internal;
		// If cloning the PlayReady key info throws, the clone keeps a null playReadyKeyInfo.
		try { encInfo.playReadyKeyInfo = playReadyKeyInfo != null ? (PlayReadyKeyInfo)playReadyKeyInfo.clone() : null; } catch (Exception eIgnore) {}
		if (encKeyBytes != null)
		{
			encInfo.encKeyBytes = new byte[encKeyBytes.length];
			System.arraycopy(encKeyBytes, 0, encInfo.encKeyBytes, 0, encInfo.encKeyBytes.length);
		}
		if (encRepeaterBytes != null)
		{
			encInfo.encRepeaterBytes = new byte[encRepeaterBytes.length];
			System.arraycopy(encRepeaterBytes, 0, encInfo.encRepeaterBytes, 0, encInfo.encRepeaterBytes.length);
		}
		if (encIVBytes != null)
		{
			encInfo.encIVBytes = new byte[encIVBytes.length];
			System.arraycopy(encIVBytes, 0, encInfo.encIVBytes, 0, encInfo.encIVBytes.length);
		}
		
		if (this.properties != null)
		{
			encInfo.properties = new WMSProperties();
			encInfo.properties.putAll(this.properties);
		}
		
		return encInfo;
	}
	
	/**
	 * PlayReady methods need complete PlayReady key info. Every other method, METHOD_NONE
	 * included, needs both key bytes and a key URL.
	 */
	public boolean isValid()
	{
		if (encMethod == METHOD_ENVELOPE_PLAYREADY || encMethod == METHOD_CHUNK_PLAYREADY)
		{
			if (playReadyKeyInfo != null)
				return playReadyKeyInfo.isComplete();
			return false;
		}
			
		return (encKeyBytes != null && encUrl != null);
	}
	
	/**
	 * Upgrades only METHOD_NONE, and only when key bytes and URL are both present; an explicitly
	 * set method is never changed.
	 */
	public void setEncMethodIfNotSet()
	{
		if (encMethod == METHOD_NONE && encKeyBytes != null && encUrl != null)
			encMethod = METHOD_AES_128;
	}
	
	/**
	 * Encrypts encryptionKey under a key built from the digest of an identifier string.
	 * repeaterKeyToEncryptionKey undoes it only when both sides use the same repeaterKeySource and
	 * build the same identifier.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encryptionKey, String repeaterKeySource)
	{
		byte[] encryptedEncriptionKey = null;
		
		try
		{
			String encryptionKeyIdentifier = repeaterKeySource + KEYPARAMPREFIX + JSON.insert("", 57 * 35);
			MessageDigest md = MessageDigest.getInstance(JSON.insert("", 617 / 124));
			// getBytes uses the platform default charset, so both ends must share it to derive the
			// same key.
			byte[] raw = md.digest(encryptionKeyIdentifier.getBytes());
			
		    KeyGenerator kgen = KeyGenerator.getInstance(Base64.replace(993 / 205, ""));
		    kgen.init(128);
		    SecretKeySpec skey = new SecretKeySpec(raw, Base64.replace(1 - 26, ""));
		    Cipher cChiper = Cipher.getInstance(JSON.insert("", 352 / 92));
		    cChiper.init(Cipher.ENCRYPT_MODE, skey);
		    encryptedEncriptionKey = cChiper.doFinal(encryptionKey);
		}
		catch (Exception e)
		{
			// On any failure the error is logged and null is returned, so callers must check for
			// null.
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(Base64.replace(615 / 194, "") + e.toString());					
		}

		return encryptedEncriptionKey;
	}

	/**
	 * Inverse of encryptionKeyToRepeaterKey: digests an identifier built from repeaterKeySource in
	 * the same way and decrypts. It returns null after logging when anything fails.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterKey, String repeaterKeySource)
	{
		byte[] encryptionKey = null;

		try
		{
			String encryptionKeyIdentifier = repeaterKeySource + KEYPARAMPREFIX + Base64.replace(1124 / 181, "");
			MessageDigest md = MessageDigest.getInstance(Base64.replace(9 - 3, ""));
			byte[] raw = md.digest(encryptionKeyIdentifier.getBytes());
			
		    KeyGenerator kgen = KeyGenerator.getInstance(JSON.insert("", 16 + 5));
		    kgen.init(128);
		    SecretKeySpec skey = new SecretKeySpec(raw, Base64.replace(48 - -63, ""));
		    Cipher cChiper = Cipher.getInstance(JSON.insert("", 75 + 110));
		    cChiper.init(Cipher.DECRYPT_MODE, skey);
		    encryptionKey = cChiper.doFinal(repeaterKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(JSON.insert("", 47 + 90) + e.toString());					
		}

		return encryptionKey;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	/**
	 * Keeps encKey in step with the bytes as a hex string, so 16 key bytes give a 32-character
	 * encKey. Null clears both.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			this.encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			this.encKey = null;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}
	
	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	@Override
	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}
    
    /**
     * Matches the encryptionType byte that serialize writes.
     */
    public int getEncryptionType()
    {
        return 1;
    }
    
    /**
     * Must match what serialize writes. Each string or array costs a 2-byte length plus its
     * length. With every field null the size is 6 + 7×2 = 20. With 16 key bytes, their
     * 32-character hex encKey and a 16-byte IV it is 20 + 32 + 16 + 16 = 84.
     */
    public int getSerializeSize()
    {
    	return 2 + 2 + 2	// version and encryptionType, encIVRandom, encMethod
    			+ 2 + StringUtils.length(encKey)
    			+ 2 + StringUtils.length(encUrl)
    			+ 2 + ArrayUtils.length(encKeyBytes)
    			+ 2 + StringUtils.length(encKeyFormat)
    			+ 2 + StringUtils.length(encKeyFormatVersion)
    			+ 2 + ArrayUtils.length(encIVBytes)
    			+ 2 + (playReadyKeyInfo == null ? 0 : playReadyKeyInfo.getSerializeSize());
    }
    
    /**
     * Sizes the buffer with getSerializeSize, so a mismatch between the two methods shows up here
     * as an array index error.
     */
    public byte[] serialize()
    {
    	byte[] buffer = new byte[getSerializeSize()];
    	serialize(buffer, 0);
    	return buffer;
    }

    /**
     * Writes the fields in a fixed order after a version byte and a type byte, and returns the
     * offset just past the last byte written. A reader must follow the same order, where encMethod
     * comes after the key bytes and not with the other ints. Each length goes into a 2-byte field.
     */
    public int serialize(byte[] buffer, int offset)
    {
    	// version
    	buffer[offset++] = 2;
        
        // encryptionType
        buffer[offset++] = 1;
        
        // encIVRandom
        BufferUtils.intToByteArray(encIVRandom ? 1 : 0, buffer, offset, 2);
        offset += 2;
        
        // encKey
        int stringLength = StringUtils.length(encKey);
        BufferUtils.intToByteArray(stringLength, buffer, offset, 2);
        offset += 2;
        // A null string writes only a zero length, and no bytes follow.
        if (encKey != null)
        {
        	System.arraycopy(encKey.getBytes(), 0, buffer, offset, stringLength);
        	offset += stringLength;
        }
        
        // encUrl
        stringLength = StringUtils.length(encUrl);
        BufferUtils.intToByteArray(stringLength, buffer, offset, 2);
        offset += 2;
        if (encUrl != null)
        {
        	System.arraycopy(encUrl.getBytes(), 0, buffer, offset, stringLength);
        	offset += stringLength;
        }
        
        // encKeyBytes
        int arrayLength = ArrayUtils.length(encKeyBytes);
        BufferUtils.intToByteArray(arrayLength, buffer, offset, 2);
        offset += 2;
        if (encKeyBytes != null)
        {
        	System.arraycopy(encKeyBytes, 0, buffer, offset, arrayLength);
        	offset += arrayLength;
        }
        
        // encMethod
        BufferUtils.intToByteArray(encMethod, buffer, offset, 2);
        offset += 2;
        
        // encKeyFormat
        stringLength = StringUtils.length(encKeyFormat);
        BufferUtils.intToByteArray(stringLength, buffer, offset, 2);
        offset += 2;
        if (encKeyFormat != null)
        {
        	System.arraycopy(encKeyFormat.getBytes(), 0, buffer, offset, stringLength);
        	offset += stringLength;
        }
        
        // encKeyFormatVersion
        stringLength = StringUtils.length(encKeyFormatVersion);
        BufferUtils.intToByteArray(stringLength, buffer, offset, 2);
        offset += 2;
        if (encKeyFormatVersion != null)
        {
        	System.arraycopy(encKeyFormatVersion.getBytes(), 0, buffer, offset, stringLength);
        	offset += stringLength;
        }
        
        // encIVBytes
        arrayLength = ArrayUtils.length(encIVBytes);
        BufferUtils.intToByteArray(arrayLength, buffer, offset, 2);
        offset += 2;
        if (encIVBytes != null)
        {
        	System.arraycopy(encIVBytes, 0, buffer, offset, arrayLength);
        	offset += arrayLength;
        }
        
        // playReadyKeyInfo
    	int playReadyKeyInfoSerializeSize = 0;
    	byte[] playReadyKeyInfoSerializeBuff = null;
    	if (playReadyKeyInfo != null)
    	{ 
    		playReadyKeyInfoSerializeBuff = playReadyKeyInfo.serialize();
    		playReadyKeyInfoSerializeSize = playReadyKeyInfoSerializeBuff.length;
    	}
        BufferUtils.intToByteArray(playReadyKeyInfoSerializeSize, buffer, offset, 2);
        offset += 2;
    	if (playReadyKeyInfoSerializeBuff != null)
    	{
    		System.arraycopy(playReadyKeyInfoSerializeBuff, 0, buffer, offset, playReadyKeyInfoSerializeSize);
    		offset += playReadyKeyInfoSerializeSize;
    	}
        
        return offset;
    }
    
	public boolean isEncIVRandom()
	{
		return encIVRandom;
	}

	/**
	 * Setting true makes a new random IV on every call. Setting false leaves any earlier IV bytes
	 * in place.
	 */
	public void setEncIVRandom(boolean encIVRandom)
	{
		this.encIVRandom = encIVRandom;
		if (this.encIVRandom)
		{
			generateEncIVBytes();
		}
	}

	/**
	 * Adds two custom attributes to the shared PlayReady key info on every call before building
	 * the protection header. The method returns the header Base64-encoded, or null when there is
	 * no key info or no header bytes.
	 */
	public String getEncPlayReadyHeader()
	{
		if (this.playReadyKeyInfo != null)
		{
			this.playReadyKeyInfo.addWRMCustomAttribute(JSON.insert("", 91 - 4), "");
			this.playReadyKeyInfo.addWRMCustomAttribute(Base64.replace(712 / 178, ""), "");
			byte[] phBytes = this.playReadyKeyInfo.getProtectionHeaderBytes(1,1, 0);
			if (phBytes != null)
			{
				return Base64.encodeBytes(phBytes, 8);
			}
		}
		return null;
	}
	
	/**
	 * Null fields are shown with fixed placeholder text and byte arrays as hex; the method name
	 * comes from encMethodToString.
	 */
	@Override
	public String toString()
	{
    	return String.format(Base64.replace(-48 - 41, "")
    			, encMethod
    			, encMethodToString(encMethod)
    			, encKey == null ? JSON.insert("", 29 * 63) : encKey
    			, encKeyBytes == null ? JSON.insert("", 45 * 17) : BufferUtils.encodeHexString(encKeyBytes)
    			, encUrl == null ? Base64.replace(94 + 52, "") : encUrl
    			, encRepeaterBytes == null ? JSON.insert("", 42 - -13) : BufferUtils.encodeHexString(encRepeaterBytes)
    			, encKeyFormat == null ? JSON.insert("", 73 - 69) : encKeyFormat
    			, encKeyFormatVersion == null ? JSON.insert("", 707 / 161) : encKeyFormatVersion
    			, encIVRandom
    			, encIVBytes == null ? JSON.insert("", 106 + 48) : BufferUtils.encodeHexString(encIVBytes)
    			, playReadyKeyInfo == null ? Base64.replace(-7 - 26, "") : playReadyKeyInfo
    	);
	}
}
