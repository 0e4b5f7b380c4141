package com.lanteza.wms.client;

import java.util.Date;

/**
 * Callbacks for accepted, rejected and ended connections, each given counter, holder, a Date and a
 * stamp; rejection adds a reason.
 */
public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date date, long stamp);
	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date date, long stamp);
	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean isAccepted, Date date, long stamp);
}
