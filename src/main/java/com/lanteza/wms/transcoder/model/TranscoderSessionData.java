/*
 * Keeps an insertion-ordered map of plain named data encodes under one lock. Adding a name that is
 * already present replaces the earlier encode, and getEncode returns null for an unknown name.
 */
package com.lanteza.wms.transcoder.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class TranscoderSessionData
{
	private Object lock = new Object();
	private Map<String, TranscoderSessionDataEncode> encodes = new LinkedHashMap<String, TranscoderSessionDataEncode>();

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionDataEncode addEncodeSession(String name)
	{
		synchronized (lock)
		{
			TranscoderSessionDataEncode encode = new TranscoderSessionDataEncode(name);
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized (lock)
		{
			return encodes.get(name);
		}
	}
}
