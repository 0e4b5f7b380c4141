package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Utility class to hold onto information of chunk artifacts
 */
public class DvrChunkArtifact
{
	/**
	 * Constructor
	 * @param container - the container
	 * @param artifact - the chunk artifact
	 * @param size - the size
	 */
	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}

	/**
	 * The container of artifact
	 */
	public String container;

	/**
	 * Name of artifact
	 */
	public String artifact;

	/**
	 * Size of artifact
	 */
	public int size;

	/**
	 * @return - the pseudo path
	 */
	public String getPath()
	{
		return container + IDvrFileSystem.separator + artifact;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.replace(37 - -17, ""), container, artifact, size);
	}
}
