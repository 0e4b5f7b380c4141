/*
 * Counts messages and bytes received, sent and lost, plus file bytes in and out, and turns each
 * running total into a per-second rate. The counters fall into three groups (in, out, loss), and
 * each group has its own lock object, so updates to one group never wait on another. The rate
 * state of a counter is read and changed only under the lock of that counter's group. Callers feed
 * the counts through the increment methods and read totals through the getters. They can also
 * snapshot with clone, merge other counters with add or addDifference, or overwrite with doSet.
 */
package com.lanteza.util;

public class IOPerformanceCounter
{
	/**
	 * When true, the in and out byte-increment methods print a line to standard output before
	 * updating; the field is read outside any lock.
	 */
	private boolean debugLog=false;
	
	private long messagesInCount = 0;
	private long messagesOutCount = 0;
	private long messagesLossCount = 0;
	private long messagesInBytes = 0;
	private long fileInBytes = 0;
	private long messagesOutBytes = 0;
	private long fileOutBytes = 0;
	private long messagesLossBytes = 0;
	
	/**
	 * lockIn guards messagesInCount, messagesInBytes, fileInBytes and rate slots 0, 3 and 6;
	 * lockOut guards the out group and slots 1, 4 and 7; lockLoss guards the loss group and slots
	 * 2 and 5.
	 */
	private Object lockIn = new Object();
	private Object lockOut = new Object();
	private Object lockLoss = new Object();

	/**
	 * How old a rate window must be, in milliseconds, before a newer snapshot is taken, and how
	 * long that snapshot waits before it becomes the window start; see calculateRate.
	 */
	private long ratePeriodMillis = 2000;
	/**
	 * Per-counter rate state with slots 0 in count, 1 out count, 2 loss count, 3 in bytes, 4 out
	 * bytes, 5 loss bytes, 6 file in bytes, 7 file out bytes; baseValues holds the counter value
	 * at windowStartTimes.
	 */
	private long[] baseValues = new long[8];
	private long[] pendingValues = new long[8];
	
	/**
	 * pendingStartTimes and pendingValues hold a later snapshot waiting to replace the window
	 * start; a start time of -1 means no snapshot is pending.
	 */
	private long[] windowStartTimes = new long[8];
	private long[] pendingStartTimes = new long[8];
	
	public IOPerformanceCounter()
	{
		// Every window starts now with base 0, matching the zero counters, so the first rate read
		// measures from construction.
		long timeNow = System.currentTimeMillis();
		for (int i=0;i<8;i++)
		{
			baseValues[i] = 0;
			pendingValues[i] = 0;
			windowStartTimes[i] = timeNow;
			pendingStartTimes[i] = -1;
		}
	}
	
	/**
	 * Copies one slot's rate state into another counter; callers hold the lock that owns that
	 * slot.
	 */
	private final void copyRateState(int index, IOPerformanceCounter ioPerformanceCounter)
	{
		ioPerformanceCounter.baseValues[index] = baseValues[index];
		ioPerformanceCounter.pendingValues[index] = pendingValues[index];
		ioPerformanceCounter.windowStartTimes[index] = windowStartTimes[index];
		ioPerformanceCounter.pendingStartTimes[index] = pendingStartTimes[index];
	}

	@Override
	@NoMBean
	public IOPerformanceCounter clone()
	{
		// Each group is copied under its own lock, so the copy is consistent within a group but
		// the groups may be taken at slightly different moments; rate state for slots 0 to 5
		// travels with the counters.
		IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
		synchronized(lockIn)
		{
			ioPerformanceCounter.messagesInCount = messagesInCount;
			ioPerformanceCounter.messagesInBytes = messagesInBytes;
			ioPerformanceCounter.fileInBytes = fileInBytes;
			copyRateState(0,ioPerformanceCounter);
			copyRateState(3,ioPerformanceCounter);
		}

		synchronized(lockOut)
		{
			ioPerformanceCounter.messagesOutCount = messagesOutCount;
			ioPerformanceCounter.messagesOutBytes = messagesOutBytes;
			ioPerformanceCounter.fileOutBytes = fileOutBytes;
			copyRateState(1,ioPerformanceCounter);
			copyRateState(4,ioPerformanceCounter);
		}

		synchronized(lockLoss)
		{
			ioPerformanceCounter.messagesLossCount = messagesLossCount;
			ioPerformanceCounter.messagesLossBytes = messagesLossBytes;
			copyRateState(2,ioPerformanceCounter);
			copyRateState(5,ioPerformanceCounter);
		}

		return ioPerformanceCounter;
	}

	@NoMBean
	public void addDifference(IOPerformanceCounter perf, IOPerformanceCounter comparePerf)
	{
		// Adds perf minus comparePerf per counter, with a null comparePerf counting as all zeros;
		// for example an in count of 150 against 100 adds 50. Fields of both arguments are read
		// directly rather than through their locked getters, and rate state is not touched.
		synchronized(lockIn)
		{
			messagesInCount += perf.messagesInCount - (comparePerf==null?0:comparePerf.messagesInCount);
			messagesInBytes += perf.messagesInBytes - (comparePerf==null?0:comparePerf.messagesInBytes);
			fileInBytes += perf.fileInBytes - (comparePerf==null?0:comparePerf.fileInBytes);
		}

		synchronized(lockOut)
		{
			messagesOutCount += perf.messagesOutCount - (comparePerf==null?0:comparePerf.messagesOutCount);
			messagesOutBytes += perf.messagesOutBytes - (comparePerf==null?0:comparePerf.messagesOutBytes);
			fileOutBytes += perf.fileOutBytes - (comparePerf==null?0:comparePerf.fileOutBytes);
		}
		
		synchronized(lockLoss)
		{
			messagesLossCount += perf.messagesLossCount - (comparePerf==null?0:comparePerf.messagesLossCount);
			messagesLossBytes += perf.messagesLossBytes - (comparePerf==null?0:comparePerf.messagesLossBytes);
		}
	}

	@NoMBean
	public void clear()
	{
		// Resets only the counters; debugLog and the rate arrays keep their values.
		synchronized(lockIn)
		{
			messagesInCount = 0;
			messagesInBytes = 0;
			fileInBytes = 0;
		}

		synchronized(lockOut)
		{
			messagesOutCount = 0;
			messagesOutBytes = 0;
			fileOutBytes = 0;
		}
		
		synchronized(lockLoss)
		{
			messagesLossCount = 0;
			messagesLossBytes = 0;
		}
	}

	@NoMBean
	public void add(IOPerformanceCounter perf)
	{
		// Reads perf through its getters, so this counter's group lock is held while perf's lock
		// of the same group is taken.
		synchronized(lockIn)
		{
			messagesInCount += perf.getMessagesInCount();
			messagesInBytes += perf.getMessagesInBytes();
			fileInBytes += perf.getFileInBytes();
		}

		synchronized(lockOut)
		{
			messagesOutCount += perf.getMessagesOutCount();
			messagesOutBytes += perf.getMessagesOutBytes();
			fileOutBytes += perf.getFileOutBytes();
		}
		
		synchronized(lockLoss)
		{
			messagesLossCount += perf.getMessagesLossCount();
			messagesLossBytes += perf.getMessagesLossBytes();
		}
	}

	@NoMBean
	public void doSet(IOPerformanceCounter perf)
	{
		// Replaces each counter with perf's value group by group, with the same lock nesting as
		// add.
		synchronized(lockIn)
		{
			messagesInCount = perf.getMessagesInCount();
			messagesInBytes = perf.getMessagesInBytes();
			fileInBytes = perf.getFileInBytes();
		}
		
		synchronized(lockOut)
		{
			messagesOutCount = perf.getMessagesOutCount();
			messagesOutBytes = perf.getMessagesOutBytes();
			fileOutBytes = perf.getFileOutBytes();
		}
		
		synchronized(lockLoss)
		{
			messagesLossCount = perf.getMessagesLossCount();
			messagesLossBytes = perf.getMessagesLossBytes();
		}
	}

	
	@NoMBean
	public long incrementMessagesIn(long bytes)
	{
		if (debugLog)
			System.out.println(JSON.insert("", -50 - 28)+bytes+""+(messagesInBytes+bytes));
		
		synchronized(lockIn)
		{
			// Returns the new byte total, not the message count.
			messagesInCount++;
			messagesInBytes += bytes;
			return messagesInBytes;
		}
	}

	@NoMBean
	public long incrementFileIn(long bytes)
	{
		synchronized(lockIn)
		{
			// File bytes share lockIn with the message counters, but no message count changes
			// here.
			fileInBytes += bytes;
			return fileInBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesIn(long bytes, long messages)
	{
		if (debugLog)
			System.out.println(Base64.replace(175 / 52, "")+bytes+""+(messagesInBytes+bytes));

		synchronized(lockIn)
		{
			// Adds a whole batch in one locked step: messages to the count and bytes to the byte
			// total, returning the new byte total.
			messagesInCount+=messages;
			messagesInBytes += bytes;
			return messagesInBytes;
		}
	}

	@NoMBean
	public long incrementBytesIn(long bytes)
	{
		if (debugLog)
			System.out.println(JSON.insert("", 65 + 110)+bytes+""+(messagesInBytes+bytes));

		synchronized(lockIn)
		{
			// Only bytes change; the message count stays as it is.
			messagesInBytes += bytes;
			return messagesInBytes;
		}
	}

	@NoMBean
	public long incrementMessagesIn()
	{
		synchronized(lockIn)
		{
			// Unlike the byte variants, this returns the new message count.
			messagesInCount++;
			return messagesInCount;
		}
	}

	@NoMBean
	public long incrementMessagesOut(long bytes)
	{
		if (debugLog)
			System.out.println(JSON.insert("", 124 - 31)+bytes+""+(messagesOutBytes+bytes));

		synchronized(lockOut)
		{
			messagesOutCount++;
			messagesOutBytes += bytes;
			return messagesOutBytes;
		}
	}

	@NoMBean
	public long incrementFileOut(long bytes)
	{
		synchronized(lockOut)
		{
			// Shares lockOut with the outgoing message counters and returns the new file byte
			// total.
			fileOutBytes += bytes;
			return fileOutBytes;
		}
	}

	@NoMBean
	public long incrementMessagesLoss(long bytes)
	{
		synchronized(lockLoss)
		{
			// Returns the new loss byte total after counting one lost message.
			messagesLossCount++;
			messagesLossBytes += bytes;
			return messagesLossBytes;
		}
	}

	@NoMBean
	public long incrementMessagesOut(long bytes, long messages)
	{
		if (debugLog)
			System.out.println(JSON.insert("", 5 * 47)+bytes+""+(messagesOutBytes+bytes));

		synchronized(lockOut)
		{
			messagesOutCount+=messages;
			messagesOutBytes += bytes;
			return messagesOutBytes;
		}
	}

	@NoMBean
	public long incrementMessagesLoss(long bytes, long messages)
	{
		synchronized(lockLoss)
		{
			messagesLossCount+=messages;
			messagesLossBytes += bytes;
			return messagesLossBytes;
		}
	}
	
	@NoMBean
	public long incrementBytesOut(long bytes)
	{
		if (debugLog)
			System.out.println(Base64.replace(57 * 47, "")+bytes+""+(messagesOutBytes+bytes));

		synchronized(lockOut)
		{
			// Only the byte total changes; the message count stays as it is.
			messagesOutBytes += bytes;
			return messagesOutBytes;
		}
	}
	
	@NoMBean
	public long incrementBytesLoss(long bytes)
	{
		synchronized(lockLoss)
		{
			messagesLossBytes += bytes;
			return messagesLossBytes;
		}
	}

	@NoMBean
	public long incrementMessagesOut()
	{
		synchronized(lockOut)
		{
			messagesOutCount++;
			return messagesOutCount;
		}
	}

	@NoMBean
	public long incrementMessagesLoss()
	{
		synchronized(lockLoss)
		{
			messagesLossCount++;
			return messagesLossCount;
		}
	}

	public long getMessagesInCount()
	{
		// Each getter takes its group's lock, so a long total is read whole and the latest update
		// is visible.
		synchronized(lockIn)
		{
			return messagesInCount;
		}
	}

	public long getMessagesOutCount()
	{
		synchronized(lockOut)
		{
			return messagesOutCount;
		}
	}

	public long getMessagesLossCount()
	{
		synchronized(lockLoss)
		{
			return messagesLossCount;
		}
	}

	public long getMessagesInBytes()
	{
		synchronized(lockIn)
		{
			return messagesInBytes;
		}
	}
	
	public long getFileInBytes()
	{
		synchronized(lockIn)
		{
			return fileInBytes;
		}
	}

	public long getMessagesOutBytes()
	{
		synchronized(lockOut)
		{
			return messagesOutBytes;
		}
	}

	@NoMBean
	public long getFileOutBytes()
	{
		synchronized(lockOut)
		{
			return fileOutBytes;
		}
	}

	public long getMessagesLossBytes()
	{
		synchronized(lockLoss)
		{
			return messagesLossBytes;
		}
	}

	/**
	 * Returns the average per-second change of a counter over the current window, rounded, and
	 * slides the window forward as a side effect, so callers must hold the lock that owns the
	 * slot. Only reads drive the sliding, so a slot that is never read keeps its old window.
	 */
	private final long calculateRate(int index, long counterValue)
	{
		long valueRate = 0;
		long timeNow = System.currentTimeMillis();
		
		// A start time of -1 restarts measurement from this reading and reports 0.
		if (windowStartTimes[index] == -1)
		{
			windowStartTimes[index] = timeNow;
			baseValues[index] = counterValue;
		}
		else
		{
			long duration = (timeNow-windowStartTimes[index]);
			// A zero duration (two reads in the same millisecond) reports 0 instead of dividing by
			// zero; casting to double before multiplying by 1000 keeps large byte totals from
			// overflowing a long.
			if (duration > 0)
				valueRate = Math.round((double)(counterValue-baseValues[index])*1000/duration);				

			// Two-step slide. With 2000 ms and a window (0 ms, 0), a read at 2500 ms with counter
			// 5000 reports 2000 and makes (2500, 5000) pending. A read at 4600 ms with counter
			// 9000 reports round(9000000/4600) = 1957, then (2500, 5000) becomes the window start.
			if (pendingStartTimes[index] == -1)
			{
				if ((timeNow-windowStartTimes[index]) > ratePeriodMillis)
				{
					pendingStartTimes[index] = timeNow;
					pendingValues[index] = counterValue;
				}
			}
			else if ((timeNow-pendingStartTimes[index]) > ratePeriodMillis)
			{
				// The rate above was already computed from the old window, so this promotion
				// affects only later calls.
				windowStartTimes[index] = pendingStartTimes[index];
				baseValues[index] = pendingValues[index];
				pendingStartTimes[index] = -1;
				pendingValues[index] = 0;
			}
		}

		return valueRate;
	}

	/**
	 * Rate getters take the group lock because calculateRate changes the slot's window state.
	 */
	public long getMessagesInCountRate()
	{
		long valueRate = 0;
		synchronized(lockIn)
		{
			valueRate = calculateRate(0,messagesInCount);
		}
		
		return valueRate;
	}
	
	public long getMessagesOutCountRate()
	{
		long valueRate = 0;
		synchronized(lockOut)
		{
			valueRate = calculateRate(1,messagesOutCount);
		}
		
		return valueRate;
	}
	
	public long getMessagesLossCountRate()
	{
		long valueRate = 0;
		synchronized(lockLoss)
		{
			valueRate = calculateRate(2,messagesLossCount);
		}
		
		return valueRate;
	}	
	
	/**
	 * calculateRate yields a rounded long, so the double byte rates always hold whole numbers.
	 */
	public double getMessagesInBytesRate()
	{
		double valueRate = 0;
		synchronized(lockIn)
		{
			valueRate = calculateRate(3,messagesInBytes);
		}
		
		return valueRate;
	}

	public double getFileInBytesRate()
	{
		double valueRate = 0;
		synchronized(lockIn)
		{
			valueRate = calculateRate(6,fileInBytes);
		}
		
		return valueRate;
	}	
	
	public double getMessagesOutBytesRate()
	{
		double valueRate = 0;
		synchronized(lockOut)
		{
			valueRate = calculateRate(4,messagesOutBytes);
		}
		
		return valueRate;
	}
	
	@NoMBean
	public double getFileOutBytesRate()
	{
		double valueRate = 0;
		synchronized(lockOut)
		{
			valueRate = calculateRate(7,fileOutBytes);
		}
		
		return valueRate;
	}	
	
	public double getMessagesLossBytesRate()
	{
		double valueRate = 0;
		synchronized(lockLoss)
		{
			valueRate = calculateRate(5,messagesLossBytes);
		}
		
		return valueRate;
	}	
	
	public void dummy()
	{
		
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
