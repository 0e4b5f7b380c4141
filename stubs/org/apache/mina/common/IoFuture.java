// Stands in for the network library's IoFuture (org.apache.mina.common.IoFuture): the result of an asynchronous operation.
package org.apache.mina.common;

public interface IoFuture
{
	IoSession getSession();

	void join();
}
