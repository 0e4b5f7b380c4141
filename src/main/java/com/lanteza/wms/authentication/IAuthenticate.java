/*
 * Declares initialization for an authentication method, given either an application instance or a
 * vhost with its AuthenticationItem.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticate
{
	public void init(IApplicationInstance applicationInstance, AuthenticationItem authenticationItem);

	public void init(IVHost vhost, AuthenticationItem authenticationItem);
}
