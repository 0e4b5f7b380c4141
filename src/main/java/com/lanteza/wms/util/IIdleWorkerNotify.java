/*
 * Told by IdleWorkersUtil as each idle worker is started or halted.
 */
package com.lanteza.wms.util;

public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker);

	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker);
}
