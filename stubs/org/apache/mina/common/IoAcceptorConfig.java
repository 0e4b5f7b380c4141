// Stands in for the network library's IoAcceptorConfig (org.apache.mina.common.IoAcceptorConfig).
package org.apache.mina.common;

public abstract class IoAcceptorConfig extends IoServiceConfig
{
	private boolean disconnectOnUnbind = true;

	public boolean isDisconnectOnUnbind()
	{
		return disconnectOnUnbind;
	}

	public void setDisconnectOnUnbind(boolean disconnectOnUnbind)
	{
		this.disconnectOnUnbind = disconnectOnUnbind;
	}
}
