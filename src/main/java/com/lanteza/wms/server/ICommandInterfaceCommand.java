/*
 * A command-interface command: canHandle tests a request, and invoke fills the response.
 */
package com.lanteza.wms.server;

public interface ICommandInterfaceCommand
{
	public void invoke(CommandInterfaceRequestMessage requestMsg, CommandInterfaceResponseMessage resp);

	public boolean canHandle(CommandInterfaceRequestMessage requestMsg);
}
