/*
 * A resource extended with per-stream settings, as returned by the stream mapper. The defaults
 * (-1, 0, true) stand for values the mapping left unset; the mapper shown fills in only
 * streamName, positionCount and keyRotateInterval.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	public long positionCount = -1;
	public int keyRotateInterval = -1;
	public int liveChunksPerKey = 0;
	public int vodChunksPerKey = 0;
	public boolean doHLS = true;
	public boolean doPlayReady = true;
}
