// Stands in for the network library's IoSessionRecycler (org.apache.mina.common.IoSessionRecycler): keeps the
// datagram sessions of a transport.
package org.apache.mina.common;

public interface IoSessionRecycler
{
	void put(IoSession session);

	void remove(IoSession session);
}
