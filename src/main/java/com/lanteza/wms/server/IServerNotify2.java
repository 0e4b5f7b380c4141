/*
 * Server lifecycle callbacks. start fires create, config-loaded and init in that order, and
 * stopServer fires shutdown-start and then shutdown-complete.
 */
package com.lanteza.wms.server;

public interface IServerNotify2
{
	public void onServerCreate(IServer server);

	public void onServerConfigLoaded(IServer server);

	public void onServerInit(IServer server);

	public void onServerShutdownStart(IServer server);

	public void onServerShutdownComplete(IServer server);
}
