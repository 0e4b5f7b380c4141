/*
 * Runs a pool of daemon idle worker threads and spreads clients over them round-robin. The worker
 * count, poll frequency and minimum wait must be set before start(), since they are read only when
 * the workers are created. halt() stops every worker and forgets all client assignments, so
 * clients must register again after a later start(). Every public operation that touches the lists
 * is synchronized on this object.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IdleWorkersUtil
{
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private int nextWorker = 0;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> clientWorkers = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();

	public void setWorkerCount(int workerCount)
	{
		// Values below 1 are raised to 1, so there is always at least one worker.
		this.workerCount = Math.max(1, workerCount);
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public synchronized void start()
	{
		for (int i = 0; i < workerCount; i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, workerCount);
			worker.setMinimumWaitTime(minimumWaitTime);
			worker.setDaemon(true);
			workers.add(worker);
			worker.start();
			// Listeners are notified after the thread starts. They are notified from a copy of the
			// list, so a listener can add or remove listeners during the callback.
			for (IIdleWorkerNotify listener : new ArrayList<IIdleWorkerNotify>(listeners))
				listener.onIdleWorkerCreate(worker);
		}
	}

	public synchronized void halt()
	{
		for (IdleWorkerUtil worker : workers)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : new ArrayList<IIdleWorkerNotify>(listeners))
				listener.onIdleWorkerDestroy(worker);
		}
		workers.clear();
		clientWorkers.clear();
	}

	public synchronized void registerIdleClient(IIdleNotify idleNotify)
	{
		// Ignored before start(), after halt(), or for a client already registered, so a client is
		// never on two workers.
		if (workers.isEmpty() || clientWorkers.containsKey(idleNotify))
			return;
		// Round-robin over the workers. With 3 workers, successive clients go to workers 0, 1, 2,
		// then 0 again.
		IdleWorkerUtil worker = workers.get(nextWorker++ % workers.size());
		worker.registerIdleClient(idleNotify);
		clientWorkers.put(idleNotify, worker);
	}

	public synchronized void unregisterIdleClient(IIdleNotify idleNotify)
	{
		// Unknown clients are ignored.
		IdleWorkerUtil worker = clientWorkers.remove(idleNotify);
		if (worker != null)
			worker.unregisterIdleClient(idleNotify);
	}

	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.add(listener);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.remove(listener);
	}
}
