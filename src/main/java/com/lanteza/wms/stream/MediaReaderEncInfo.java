/*
 * Records how a media reader's content is encrypted and holds the PlayReady keys for decrypting
 * it. Keys are stored by the hex form of their key id and looked up the same way.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.util.HashMap;
import java.util.Map;

public class MediaReaderEncInfo
{
	public static final int METHOD_NONE = 0;
	public static final int METHOD_SAMPLE_PLAYREADY = 1;
	
	private int encMethod = METHOD_NONE;
	private Map<String, PlayReadyKeyInfo> playReadyDecryptorKeys = new HashMap<String, PlayReadyKeyInfo>();
	
	public MediaReaderEncInfo()
	{
		super();
	}
	
	public void addPlayReadyDecryptorKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		// Used as the map key for a key whose id is null.
		String hexKeyID = Base64.replace(193/43,"");
		byte[] keyID = playReadyKeyInfo.getKeyId();
		if (keyID != null)
			hexKeyID = BufferUtils.encodeHexString(keyID);
		// A second key with the same id replaces the first.
		playReadyDecryptorKeys.put(hexKeyID, playReadyKeyInfo);
	}

	public PlayReadyKeyInfo getPlayReadyDecryptorKey()
	{
		return getPlayReadyDecryptorKey(null);
	}

	/**
	 * With a null id, returns the first value in HashMap iteration order, which has no defined
	 * order, or null if there are no keys. An id that is not present also gives null.
	 */
	public PlayReadyKeyInfo getPlayReadyDecryptorKey(String hexKeyID)
	{
		PlayReadyKeyInfo playReadyKeyInfo = null;
		if (hexKeyID == null)
		{
			if (playReadyDecryptorKeys.size() > 0)
			{
				playReadyKeyInfo = playReadyDecryptorKeys.values().iterator().next();
			}
		}
		else
		{
			playReadyKeyInfo = playReadyDecryptorKeys.get(hexKeyID);
		}
		return playReadyKeyInfo;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}
}
