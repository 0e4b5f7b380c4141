// Stands in for ExecutorExecutor of this project's modified copy of the network library
// (org.apache.mina.filter.executor.ExecutorExecutor): hands the ExecutorFilter's work to a java.util.concurrent.Executor.
package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

public class ExecutorExecutor implements Executor
{
	private final Executor executor;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}
