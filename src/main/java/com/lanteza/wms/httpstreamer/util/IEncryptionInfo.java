package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public interface IEncryptionInfo {
	/**
	 * Encryption Key data content.
	 * 
	 * @return Encryption Key data content
	 */
	public byte[] getEncKeyBytes();
	/**
	 * Encryption Initialization Vector, or null.
	 * 
	 * @return Encryption Initialization Vector
	 */
	public byte[] getEncIVBytes();
	/**
	 * Provides access to the PlayReadyKeyInfo structure
	 * 
	 * @return PlayReadyKeyInfo content structure
	 */
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
}
