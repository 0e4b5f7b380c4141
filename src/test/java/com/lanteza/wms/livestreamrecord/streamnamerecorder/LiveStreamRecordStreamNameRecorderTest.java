/*
 * Checks that LiveStreamRecordStreamNameRecorder turns publish and unpublish events on streams of
 * a registered name into start, switch and stop callbacks that carry the registered opaque. The
 * application-instance proxy stores every listener passed to addMediaStreamListener. createStream
 * sets up a MediaStreamDisconnected and hands it to those listeners, which is how the recorder
 * attaches to each stream. The callbacks record one line each in events, so every test compares
 * the exact sequence.
 */
package com.lanteza.wms.livestreamrecord.streamnamerecorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class LiveStreamRecordStreamNameRecorderTest
{
	private final List<IMediaStreamNotify> streamListeners = new ArrayList<IMediaStreamNotify>();
	private final MediaStreamMap streams = new MediaStreamMap(null);

	/**
	 * hashCode and equals are answered by identity so the proxy works as a hash-map key. The
	 * default branch would otherwise return 0 and false, and the proxy would not even equal
	 * itself.
	 */
	private final IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IApplicationInstance.class}, (proxy, method, args) -> {
		switch (method.getName())
		{
			case "addMediaStreamListener": streamListeners.add((IMediaStreamNotify)args[0]); return null;
			case "getStreams": return streams;
			case "hashCode": return System.identityHashCode(proxy);
			case "equals": return proxy == args[0];
			default:
				Class<?> type = method.getReturnType();
				return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
		}
	});

	private final List<String> events = new ArrayList<String>();
	private final List<Object> stoppedOpaques = new ArrayList<Object>();

	private final ILiveStreamRecordStreamNameRecorderActionNotify notify = new ILiveStreamRecordStreamNameRecorderActionNotify()
	{
		public void onStartRecord(IApplicationInstance app, IMediaStream stream, String streamName, Object opaque)
		{
			// Each event line carries the name, the stream's src and the opaque, so the assertions
			// show which stream and registration a callback came from.
			events.add("start " + streamName + " " + stream.getSrc() + " " + opaque);
		}

		public void onSwitchRecord(IApplicationInstance app, IMediaStream stream, IMediaStream switchToStream, String streamName, Object opaque)
		{
			events.add("switch " + streamName + " " + stream.getSrc() + ">" + switchToStream.getSrc());
		}

		public void onStopRecord(IApplicationInstance app, IMediaStream stream, String streamName, Object opaque)
		{
			events.add("stop " + streamName + " " + stream.getSrc());
			stoppedOpaques.add(opaque);
		}
	};

	/**
	 * Streams must be created after the recorder is set up and the name registered, since only
	 * listeners already added are told about the stream.
	 */
	private MediaStreamDisconnected createStream(int src)
	{
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(streams, src, new WMSProperties());
		for (IMediaStreamNotify listener : streamListeners)
			listener.onMediaStreamCreate(stream);
		return stream;
	}

	@Test
	public void recordsRegisteredNameAcrossPublishRepublishAndUnpublish()
	{
		LiveStreamRecordStreamNameRecorder recorder = new LiveStreamRecordStreamNameRecorder();
		recorder.init(null, notify);
		recorder.registerStreamName(appInstance, "camera", "opaque");
		assertSame("opaque", recorder.getStreamOpaque(appInstance, "camera"));

		MediaStreamDisconnected first = createStream(1);
		MediaStreamDisconnected second = createStream(2);
		MediaStreamDisconnected other = createStream(3);

		// Stream 1 starts the recording. The "lobby" publish is ignored because that name is not
		// registered. Stream 2 publishing the same name switches the recording from 1 to 2. Stream
		// 1's unpublish then does nothing, because it no longer records, and stream 2's unpublish
		// stops the recording.
		first.notifyActionPublish("camera", false, false);
		other.notifyActionPublish("lobby", false, false);
		second.notifyActionPublish("camera", false, false);
		first.notifyActionUnPublish("camera", false, false);
		second.notifyActionUnPublish("camera", false, false);

		assertEquals(List.of("start camera 1 opaque", "switch camera 1>2", "stop camera 2"), events);
	}

	@Test
	public void unregisterStopsRunningRecordingAndForgetsName()
	{
		LiveStreamRecordStreamNameRecorder recorder = new LiveStreamRecordStreamNameRecorder();
		recorder.init(null, notify);
		recorder.registerStreamName(appInstance, "camera", "opaque");

		MediaStreamDisconnected stream = createStream(5);
		stream.notifyActionPublish("camera", false, false);
		// Unregistering stops the running recording at once. The later unpublish and republish of
		// "camera" raise no events, and no opaque remains.
		recorder.unregisterStreamName(appInstance, "camera");
		stream.notifyActionUnPublish("camera", false, false);
		stream.notifyActionPublish("camera", false, false);

		assertEquals(List.of("start camera 5 opaque", "stop camera 5"), events);
		assertEquals(0, recorder.getStreamOpaques(appInstance).size());
	}

	@Test
	public void registeringAgainStopsTheRecordingOfThePreviousOpaque()
	{
		LiveStreamRecordStreamNameRecorder recorder = new LiveStreamRecordStreamNameRecorder();
		recorder.init(null, notify);
		recorder.registerStreamName(appInstance, "camera", "first");

		MediaStreamDisconnected stream = createStream(5);
		stream.notifyActionPublish("camera", false, false);
		// Registering the name again with a new opaque stops the running recording, and the stop
		// callback gets the old opaque. No new start follows without a new publish.
		recorder.registerStreamName(appInstance, "camera", "second");

		assertEquals(List.of("start camera 5 first", "stop camera 5"), events);
		assertEquals(List.of("first"), stoppedOpaques);
	}
}
