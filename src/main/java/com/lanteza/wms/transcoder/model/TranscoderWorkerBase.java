/*
 * Forms the base for transcoder workers that run on the vhost handler thread pool. init caches the
 * session and its native handle, so it must run before runIfNeeded. runIfNeeded submits this
 * worker only when it is not already running and the subclass reports work waiting. The active
 * flag, the running flag and the frame count share one lock.
 */
package com.lanteza.wms.transcoder.model;

public abstract class TranscoderWorkerBase implements ITranscoderWorker, Runnable
{
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	protected int maxCycleCount = 10;
	protected long frameCount = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
	}

	protected abstract boolean isWorkWaiting();

	protected void runIfNeeded()
	{
		synchronized (lock)
		{
			// Test and set happen under one lock, so two concurrent callers cannot both submit the
			// worker.
			if (isRunning || !isWorkWaiting())
				return;
			isRunning = true;
		}
		// The pool submission happens after the lock is released.
		liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(this);
	}

	public boolean deactivate()
	{
		synchronized (lock)
		{
			active = false;
			// Returns whether a run is in progress, so the caller can tell whether the worker is
			// still busy after deactivation.
			return isRunning;
		}
	}

	public boolean isActive()
	{
		synchronized (lock)
		{
			return active;
		}
	}

	public boolean isRunning()
	{
		synchronized (lock)
		{
			return isRunning;
		}
	}

	public Object getLock()
	{
		return lock;
	}

	public long incFrameCount()
	{
		synchronized (lock)
		{
			// Post-increment returns the count from before the call, so the first call returns 0.
			return frameCount++;
		}
	}

	public boolean isEncoderInUse()
	{
		synchronized (lock)
		{
			// An encoder counts as in use only while active and after at least one frame has been
			// counted.
			return active && frameCount > 0;
		}
	}

	public void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}
}
