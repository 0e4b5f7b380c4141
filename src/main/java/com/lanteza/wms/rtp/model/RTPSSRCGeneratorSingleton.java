package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

// Hands out random RTP synchronization source identifiers, none of them twice
public class RTPSSRCGeneratorSingleton
{
	private static final RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();
	private Set<Long> used = new HashSet<Long>();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc;
		do
		{
			ssrc = random.nextInt() & 0xFFFFFFFFL;
		}
		while (ssrc == 0 || !used.add(ssrc));
		return ssrc;
	}
}
