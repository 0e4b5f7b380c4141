/*
 * Handler for a connection's MINA session events: idle, opened and closed, each given connection
 * and session.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle
{
	public void onIdle(INetConnection netConnection, IoSession session);
	public void onSessionOpened(INetConnection netConnection, IoSession session);
	public void onSessionClosed(INetConnection netConnection, IoSession session);
}
