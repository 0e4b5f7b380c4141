/*
 * Interface with a single clear() callback; what gets cleared is left to each implementation.
 */
package com.lanteza.wms.vhost;

public interface IWorkerThreadClear
{
	public void clear();
}
