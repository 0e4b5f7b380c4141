/*
 * Hands out UDP port pairs, each an even base port and the odd port after it, and tracks socket
 * addresses in use. All sets share one lock. Pairs are stored by base port, so either port of a
 * pair releases it. Automatic allocation walks the range round-robin from where it last stopped,
 * and pairs it hands out are also marked as auto-assigned.
 */
package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

// Hands out RTP/RTCP UDP port pairs from a range and keeps track of the socket addresses in use
public class UDPPortManager
{
	private Object lock = new Object();
	private int minPort = 6970;
	private int maxPort = 9999;
	private int nextPort = 6970;
	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();
	private Set<SocketAddress> socketAddresses = new HashSet<SocketAddress>();

	public UDPPortManager()
	{
	}

	public UDPPortManager(int minPort, int maxPort)
	{
		// An odd minimum is rounded up to the next even port, so 6971 becomes 6972. The maximum is
		// kept as given.
		this.minPort = minPort + (minPort % 2);
		this.maxPort = maxPort;
		this.nextPort = this.minPort;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Returns false if the address is already held, so the first caller wins.
	 */
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized (lock)
		{
			return socketAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized (lock)
		{
			return socketAddresses.remove(socketAddress);
		}
	}

	/**
	 * For example, 5001 or 5000 both give 5000 and 5001.
	 */
	public int[] expandToPortPair(int port)
	{
		int base = port - (port % 2);
		return new int[]{base, base + 1};
	}

	/**
	 * Claims the given pair even outside the range. It is not marked auto-assigned, and -1 means
	 * the pair is taken.
	 */
	public int acquireUDPPortPair(int port)
	{
		int base = expandToPortPair(port)[0];
		synchronized (lock)
		{
			if (usedPorts.contains(base))
				return -1;
			usedPorts.add(base);
		}
		return base;
	}

	/**
	 * Tries each pair in the range at most once, starting after the last one handed out. nextPort
	 * wraps to minPort when its odd partner would pass maxPort. With range 6970 to 6975, it hands
	 * out 6970, 6972 and 6974, then wraps back to 6970.
	 */
	public int acquireUDPPortPair()
	{
		synchronized (lock)
		{
			int count = (maxPort - minPort + 1) / 2;
			for (int i = 0; i < count; i++)
			{
				int port = nextPort;
				nextPort += 2;
				if (nextPort + 1 > maxPort)
					nextPort = minPort;
				if (usedPorts.add(port))
				{
					autoAssignedPorts.add(port);
					return port;
				}
			}
		}
		return -1;
	}

	public void releaseUDPPortPair(int port)
	{
		int base = expandToPortPair(port)[0];
		synchronized (lock)
		{
			usedPorts.remove(base);
			autoAssignedPorts.remove(base);
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized (lock)
		{
			return autoAssignedPorts.contains(expandToPortPair(port)[0]);
		}
	}
}
