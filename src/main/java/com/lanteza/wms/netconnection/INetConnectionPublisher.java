/*
 * Single method given a connection, an output stream and long counts.
 */
package com.lanteza.wms.netconnection;

import java.io.OutputStream;

public interface INetConnectionPublisher
{
	public void play(INetConnection netConnection, OutputStream outputStream, long[] counts);
}
