/*
 * Holds one track's data type, algorithm id, IV size and key id, with a plain getter and setter
 * for each and no validation or copying.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;

public class PlayReadyTrackInfo
{
	private String dataType = Base64.replace(52+20,"");
	/**
	 * Starts at 0, the same value that PlayReadyKeyInfo defines as ALGORITHMID_NONE.
	 */
	private int algorithmId = 0;
	private int ivSize = 0;
	private byte[] keyId = null;

	public PlayReadyTrackInfo()
	{
		
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public int getAlgorithmID() {
		return algorithmId;
	}

	public void setAlgorithmID(int algorithmID) {
		this.algorithmId = algorithmID;
	}

	public int getIvSize() {
		return ivSize;
	}

	public void setIvSize(int ivSize) {
		this.ivSize = ivSize;
	}

	public byte[] getKeyID() {
		return keyId;
	}

	/**
	 * Keeps the caller's array reference rather than a copy.
	 */
	public void setKeyID(byte[] keyID) {
		this.keyId = keyID;
	}
}
