/*
 * Manages the name groups of one transcoder stream. It initializes each group, then starts a
 * daemon thread that polls the groups every CHECK_INTERVAL milliseconds. Each group is sent once
 * it reports ready, or once the start timeout has passed. shutdown clears the running flag so the
 * poller stops, then shuts down each group.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderStreamNameGroups
{
	public static final int CHECK_INTERVAL = 100;

	private List<TranscoderStreamNameGroup> nameGroups = new ArrayList<TranscoderStreamNameGroup>();
	private Thread starter = null;
	private boolean running = false;

	public synchronized void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		nameGroups.add(nameGroup);
	}

	private final synchronized List<TranscoderStreamNameGroup> getNameGroups()
	{
		// Returns a copy, so callers can iterate outside the monitor while addNameGroup runs.
		return new ArrayList<TranscoderStreamNameGroup>(nameGroups);
	}

	public void init(final LiveStreamTranscoder liveStreamTranscoder, final TranscoderStream transcodingStream)
	{
		final List<TranscoderStreamNameGroup> groups = getNameGroups();
		for (TranscoderStreamNameGroup nameGroup : groups)
			nameGroup.init(liveStreamTranscoder, transcodingStream);
		// With no groups, no polling thread is started.
		if (groups.size() == 0)
			return;

		synchronized (this)
		{
			running = true;
			starter = new Thread("TranscoderStreamNameGroups-" + liveStreamTranscoder.getStreamName())
			{
				public void run()
				{
					sendWhenReady(liveStreamTranscoder, groups);
				}
			};
			starter.setDaemon(true);
			starter.start();
		}
	}

	private final void sendWhenReady(LiveStreamTranscoder liveStreamTranscoder, List<TranscoderStreamNameGroup> groups)
	{
		long start = System.currentTimeMillis();
		List<TranscoderStreamNameGroup> pending = new ArrayList<TranscoderStreamNameGroup>(groups);
		try
		{
			while (pending.size() > 0)
			{
				synchronized (this)
				{
					// Checked once per pass, so shutdown stops the loop within about one interval.
					// Groups still pending are then never sent.
					if (!running)
						return;
				}
				// Once the elapsed time reaches the timeout, every group still pending is sent in
				// this same pass, ready or not.
				boolean timedOut = System.currentTimeMillis() - start >= liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
				// Iterates a copy because sent groups are removed from pending inside the loop.
				for (TranscoderStreamNameGroup nameGroup : new ArrayList<TranscoderStreamNameGroup>(pending))
				{
					TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
					nameGroup.checkRediness(rediness);
					if (timedOut || rediness.isReady())
					{
						nameGroup.send(liveStreamTranscoder);
						pending.remove(nameGroup);
					}
				}
				// An interrupt during this sleep lands in the catch block and ends polling.
				Thread.sleep(CHECK_INTERVAL);
			}
		}
		catch (Exception e)
		{
			// Any exception, whether from send, from a readiness check or from an interrupt, ends
			// polling for all remaining groups after one error log.
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroups.class).error("TranscoderStreamNameGroups.sendWhenReady: " + e.toString());
		}
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized (this)
		{
			running = false;
			starter = null;
		}
		for (TranscoderStreamNameGroup nameGroup : getNameGroups())
			nameGroup.shutdown(liveStreamTranscoder);
	}
}
