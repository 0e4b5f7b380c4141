/*
 * Mutable holder for one manifest string, null until set.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

public class MPEGDashProfileManifest
{
	private String manifest = null;

	public String getManifest()
	{
		return manifest;
	}

	public void setManifest(String manifest)
	{
		this.manifest = manifest;
	}
}
