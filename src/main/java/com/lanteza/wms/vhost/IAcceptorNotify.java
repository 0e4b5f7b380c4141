/*
 * Listener told, with a hints map, when a HostPort acceptor is created or destroyed.
 */
package com.lanteza.wms.vhost;

import java.util.Map;

public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map hints);

	public void onAcceptorDestroy(HostPort hostPort, Map hints);
}
