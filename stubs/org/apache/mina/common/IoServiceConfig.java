// Stands in for the network library's IoServiceConfig (org.apache.mina.common.IoServiceConfig): the filters,
// thread model and session settings a service gives each session it creates.
package org.apache.mina.common;

public abstract class IoServiceConfig implements Cloneable
{
	private DefaultIoFilterChainBuilder filterChain = new DefaultIoFilterChainBuilder();
	/**
	 * MANUAL is the default here, while the library's default adds an executor thread model.
	 */
	private ThreadModel threadModel = ThreadModel.MANUAL;

	public abstract IoSessionConfig getSessionConfig();

	public DefaultIoFilterChainBuilder getFilterChain()
	{
		return filterChain;
	}

	public ThreadModel getThreadModel()
	{
		return threadModel;
	}

	public void setThreadModel(ThreadModel threadModel)
	{
		this.threadModel = threadModel;
	}
}
