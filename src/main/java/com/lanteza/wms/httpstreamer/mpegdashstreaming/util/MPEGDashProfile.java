/*
 * Keeps one manifest holder per integer type and creates each on first request. The creation runs
 * under a lock that setLock can replace with one the owner shares.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.HashMap;
import java.util.Map;

public class MPEGDashProfile
{
	private int profile = 0;
	private Object lock = new Object();
	private Map<Integer, MPEGDashProfileManifest> manifests = new HashMap<Integer, MPEGDashProfileManifest>();

	public MPEGDashProfile(int profile)
	{
		this.profile = profile;
	}

	/**
	 * Replace the lock before other threads call getManifest; otherwise callers may synchronize on
	 * different objects.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	// the manifest of the given type, created empty on first use
	public MPEGDashProfileManifest getManifest(int type)
	{
		synchronized (lock)
		{
			MPEGDashProfileManifest manifest = manifests.get(Integer.valueOf(type));
			if (manifest == null)
			{
				manifest = new MPEGDashProfileManifest();
				manifests.put(Integer.valueOf(type), manifest);
			}
			return manifest;
		}
	}
}
