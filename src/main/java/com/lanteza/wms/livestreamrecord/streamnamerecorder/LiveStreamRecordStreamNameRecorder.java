/*
 * Tracks the stream names that callers register for each application instance and tells an
 * ILiveStreamRecordStreamNameRecorderActionNotify when a stream with such a name starts, switches
 * or stops publishing. One AppInstanceStreams is created lazily per instance. It listens for
 * stream creation and for publish events on every stream, and keeps two maps keyed by name: the
 * caller's opaque object and the stream now being recorded. Map changes happen while holding the
 * AppInstanceStreams lock; notify callbacks run after that lock is released. init must be called
 * first so that actionNotify is set.
 */
package com.lanteza.wms.livestreamrecord.streamnamerecorder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamRecordStreamNameRecorder
{
	/**
	 * State for one application instance. It registers as a stream-creation listener and as a
	 * client listener on every stream that already exists, so publish events from old and new
	 * streams reach startRecord and stopRecord.
	 */
	class AppInstanceStreams implements IMediaStreamNotify, IMediaStreamActionNotify
	{
		IApplicationInstance appInstance = null;
		/**
		 * Name to opaque object; startRecord treats a name as registered only when its value here
		 * is non-null.
		 */
		Map<String, Object> opaques = new HashMap<String, Object>();
		/**
		 * Name to the stream whose recording was announced by onStartRecord or onSwitchRecord and
		 * has not yet been stopped.
		 */
		Map<String, IMediaStream> recording = new HashMap<String, IMediaStream>();

		AppInstanceStreams(IApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
			appInstance.addMediaStreamListener(this);
			List<IMediaStream> streams = appInstance.getStreams().getStreams();
			for (IMediaStream stream : streams)
				stream.addClientListener(this);
		}

		public void onMediaStreamCreate(IMediaStream stream)
		{
			stream.addClientListener(this);
		}

		public void onMediaStreamDestroy(IMediaStream stream)
		{
			stream.removeClientListener(this);
		}

		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			startRecord(this, stream, streamName);
		}

		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			stopRecord(this, stream, streamName);
		}

		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
		{
		}

		public void onPause(IMediaStream stream, boolean isPause, long location)
		{
		}

		public void onSeek(IMediaStream stream, double location)
		{
		}

		public void onStop(IMediaStream stream)
		{
		}
	}

	private IVHost vhost = null;
	private ILiveStreamRecordStreamNameRecorderActionNotify actionNotify = null;
	private Map<IApplicationInstance, AppInstanceStreams> appInstances = new HashMap<IApplicationInstance, AppInstanceStreams>();

	public void init(IVHost vhost, ILiveStreamRecordStreamNameRecorderActionNotify actionNotify)
	{
		this.vhost = vhost;
		this.actionNotify = actionNotify;
	}

	/**
	 * Synchronized on the outer object so two callers cannot create two AppInstanceStreams for the
	 * same instance; with create false it returns null for an unknown instance.
	 */
	private synchronized AppInstanceStreams getAppInstanceStreams(IApplicationInstance appInstance, boolean create)
	{
		AppInstanceStreams appStreams = appInstances.get(appInstance);
		if (appStreams == null && create)
		{
			appStreams = new AppInstanceStreams(appInstance);
			appInstances.put(appInstance, appStreams);
		}
		return appStreams;
	}

	/**
	 * Registers a name or replaces its registration. Any recording announced under the old
	 * registration is first stopped with the old opaque. If the named stream exists and is not a
	 * play stream, recording is started with the new opaque. Example: re-registering a name that
	 * is recording removes its recording entry, so the caller sees onStopRecord with the old
	 * opaque and then onStartRecord with the new one.
	 */
	public void registerStreamName(IApplicationInstance appInstance, String streamName, Object opaque)
	{
		AppInstanceStreams appStreams = getAppInstanceStreams(appInstance, true);
		IMediaStream current = null;
		Object previousOpaque = null;
		synchronized (appStreams)
		{
			previousOpaque = appStreams.opaques.put(streamName, opaque);
			current = appStreams.recording.remove(streamName);
		}

		// The lookup and callbacks run after the synchronized block, so listener code never runs
		// while appStreams is locked.
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (current != null)
			actionNotify.onStopRecord(appInstance, current, streamName, previousOpaque);
		if (stream != null && !stream.isPlay())
			startRecord(appStreams, stream, streamName);
	}

	public void unregisterStreamName(IApplicationInstance appInstance, String streamName)
	{
		// create is false because an instance that was never registered has nothing to remove.
		AppInstanceStreams appStreams = getAppInstanceStreams(appInstance, false);
		if (appStreams == null)
			return;

		Object opaque = null;
		IMediaStream current = null;
		synchronized (appStreams)
		{
			opaque = appStreams.opaques.remove(streamName);
			current = appStreams.recording.remove(streamName);
		}
		// A stop is announced only if something was recording and the removed opaque is non-null.
		if (current != null && opaque != null)
			actionNotify.onStopRecord(appInstance, current, streamName, opaque);
	}

	public Object getStreamOpaque(IApplicationInstance appInstance, String streamName)
	{
		AppInstanceStreams appStreams = getAppInstanceStreams(appInstance, false);
		if (appStreams == null)
			return null;
		synchronized (appStreams)
		{
			return appStreams.opaques.get(streamName);
		}
	}

	/**
	 * Returns a copy taken under the lock, so later registrations do not change it; the map is
	 * empty for an unknown instance.
	 */
	public Map getStreamOpaques(IApplicationInstance appInstance)
	{
		Map<String, Object> ret = new HashMap<String, Object>();
		AppInstanceStreams appStreams = getAppInstanceStreams(appInstance, false);
		if (appStreams != null)
		{
			synchronized (appStreams)
			{
				ret.putAll(appStreams.opaques);
			}
		}
		return ret;
	}

	/**
	 * Ignores names without a non-null opaque, then records the stream under the name. It
	 * announces nothing when the same stream publishes again, onSwitchRecord when another stream
	 * already held the name, and onStartRecord otherwise.
	 */
	private void startRecord(AppInstanceStreams appStreams, IMediaStream stream, String streamName)
	{
		Object opaque = null;
		IMediaStream previous = null;
		synchronized (appStreams)
		{
			opaque = appStreams.opaques.get(streamName);
			if (opaque == null)
				return;
			previous = appStreams.recording.put(streamName, stream);
		}

		// Identity comparison, so a repeated publish from the same stream object is not announced
		// twice.
		if (previous == stream)
			return;
		if (previous != null)
			actionNotify.onSwitchRecord(appStreams.appInstance, previous, stream, streamName, opaque);
		else
			actionNotify.onStartRecord(appStreams.appInstance, stream, streamName, opaque);
	}

	/**
	 * Only the stream currently recorded under the name can stop it, so an unpublish from a stream
	 * that was already switched away from is ignored.
	 */
	private void stopRecord(AppInstanceStreams appStreams, IMediaStream stream, String streamName)
	{
		Object opaque = null;
		synchronized (appStreams)
		{
			if (appStreams.recording.get(streamName) != stream)
				return;
			appStreams.recording.remove(streamName);
			opaque = appStreams.opaques.get(streamName);
		}
		if (opaque != null)
			actionNotify.onStopRecord(appStreams.appInstance, stream, streamName, opaque);
	}
}
