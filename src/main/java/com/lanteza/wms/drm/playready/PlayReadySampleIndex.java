/*
 * Holds the description of one protected sample as mutable bean properties: a file position, a
 * size, flags, an algorithm ID, an IV size, a key ID and a local-key-ID flag. Every field starts
 * at zero, false or null until its setter is called.
 */
package com.lanteza.wms.drm.playready;

public class PlayReadySampleIndex
{
	private long filePos = 0;
	private int size = 0;
	private int flags = 0;
	private int algorithmID = 0;
	private int ivSize = 0;
	/**
	 * The setter stores the caller's array reference and the getter hands back that same
	 * reference, so changes to the array by either side are seen by both.
	 */
	private byte[] keyID = null;
	private boolean localKeyId = false;

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public int getAlgorithmID()
	{
		return algorithmID;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return keyID;
	}

	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}

	public boolean isLocalKeyId()
	{
		return localKeyId;
	}

	public void setLocalKeyId(boolean localKeyId)
	{
		this.localKeyId = localKeyId;
	}
}
