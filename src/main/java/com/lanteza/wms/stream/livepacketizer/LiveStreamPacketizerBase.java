/*
 * Queues packet, start and reset events for a live packetizer and drains them in order on the
 * virtual host's handler thread pool, handing each one to a subclass hook (internalHandlePacket,
 * internalStartStream, internalResetStream). The events list and isRunning are guarded by
 * runnerLock, so at most one runner drains the queue at a time. Separately, idle-worker callbacks
 * check whether touch has been called recently enough, and remove the packetizer from the
 * application's streams when it has not. Timing fields are guarded by timeoutLock. init must run
 * before any event is queued, because queuing uses appInstance to reach the thread pool.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable {

	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;

	public static final int MAXEVENTSPERRUN = 20;

	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;

	/**
	 * Milliseconds, compared against differences of System.currentTimeMillis: 12000 by default,
	 * and the startup timeout defaults to twice that, 24000.
	 */
	protected int streamTimeout = 2 * 6000;
	protected int streamStartupTimeout = streamTimeout * 2;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;

	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();

	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;

	protected WMSProperties properties = new WMSProperties();

	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;

	/**
	 * FIFO queue shared by the callers of addPacketizerEvent and the runner; read and written only
	 * under runnerLock.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	/**
	 * True while a runner is queued or executing, including across a reschedule, so that
	 * addPacketizerEvent does not start a second one.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();

	protected int id = -1;

	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;

	protected int maxEventCount = 10000;
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;

	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);

	public LiveStreamPacketizerBase() {
	}

	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem) {
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		isRepeater = liveStreamPacketizerItem.isRepeater();
		// Application-level packetizer properties are merged after the item's own properties, so a
		// key present in both takes the application value.
		properties.putAll(liveStreamPacketizerItem.getProperties());
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());
		// Each tunable is read from the merged properties, passing its current value as the
		// default.
		streamTimeout = properties.getPropertyInt(Base64.replace(5 * 53, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.replace(96 - 1, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(Base64.replace(47 * 55, ""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(JSON.insert("", -63 - -47), maxEventsPerRun);
		maxEventCount = properties.getPropertyInt(JSON.insert("", 85 + 84), maxEventCount);

		// Registers for onIdle callbacks, which drive checkTimeout.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public void run() {
		boolean reschedule = false;
		int eventCount = 0;
		PacketizerEventHolder event = null;

		// Each pass handles the event taken on the previous pass, then takes the next one under
		// the lock; the first pass has no event and only takes one.
		while (true) {
			if (event != null) {
				inProcessEvent = true;
				eventProcessCount++;
				try {
					switch (event.eventType) {
					case EVENT_PACKET:
						internalHandlePacket(event.stream, event.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(event.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(event.stream);
						break;
					default:
						break;
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(JSON.insert("", 181 / 38) + e.toString());
				}
				inProcessEvent = false;
				eventCount++;
			}

			long currentTime = System.currentTimeMillis();
			synchronized (runnerLock) {
				if (events.size() > 0) {
					// After event k is handled, eventCount is k, so with maxEventsPerRun 20 up to
					// 21 events run before the runner yields; the rest wait for a fresh submission
					// to the pool.
					if (eventCount <= maxEventsPerRun) {
						lastEventProcessTC = currentTime;
						event = events.remove(0);
						continue;
					}
					reschedule = true;
				} else {
					// Cleared under the same lock that addPacketizerEvent checks, so an event
					// added right after this sees false and starts a new runner instead of being
					// stranded.
					isRunning = false;
				}
			}

			break;
		}

		if (reschedule)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
	}

	protected void addPacketizerEvent(PacketizerEventHolder event) {
		boolean startRunner = false;
		boolean drop = false;
		int count = 0;

		synchronized (runnerLock) {
			count = events.size();
			// The limit is checked against the size before adding, so with the default 10000 the
			// queue can reach 10001 and the next event is dropped; a limit of zero or less
			// disables dropping.
			if (maxEventCount > 0 && count > maxEventCount)
				drop = true;
			else {
				events.add(event);
				// Any accepted event resets the drop counter, so the warning cadence restarts
				// after each backlog.
				maxEventCountErrors = 0;
			}

			// A runner is started even when the event was dropped, if none is running.
			if (!isRunning) {
				isRunning = true;
				startRunner = true;
			}
		}

		if (startRunner) {
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		}

		if (drop) {
			// Warns on the first drop and then on every 250th (counter 0, 250, 500, ...),
			// reporting the queue size, the last dequeue time, total events processed and whether
			// a hook is in progress.
			if ((maxEventCountErrors % 250) == 0) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(JSON.insert("", 110 + 11) + maxEventCountErrors + JSON.insert("", 79 - 68) + count + Base64.replace(57 * 13, "") + lastEventProcessTC + Base64.replace(100 - 89, "") + eventProcessCount + Base64.replace(35 * 25, "") + inProcessEvent);
			}
			maxEventCountErrors++;
		}
	}

	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket) {
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, amfPacket));
	}

	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket);

	@Override
	public IMediaStream getAndSetStartStream(IMediaStream stream) {
		return startStream.getAndSet(stream);
	}
	
	@Override
	public void startStream(IMediaStream stream) {
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}

	public abstract void internalStartStream(IMediaStream stream);

	@Override
	public void resetStream(IMediaStream stream) {
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}

	public abstract void internalResetStream(IMediaStream stream);

	@Override
	public IApplicationInstance getApplicationInstance() {
		return appInstance;
	}

	@Override
	public String getContextStr() {
		// Without an application instance only the stream name is used, or an empty string when it
		// is null; otherwise application name, instance name and stream name are joined with empty
		// separators.
		String ret = streamName == null ? "" : streamName;
		if (appInstance != null)
			ret = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		return ret;
	}

	@Override
	public WMSProperties getProperties() {
		return properties;
	}

	@Override
	public void onIdle(long currentTimeMillis) {
		// The first call checks at once; later calls check at most once per checkTimeoutInterval,
		// 250 ms by default.
		if (lastCheckTime == -1 || ((currentTimeMillis - lastCheckTime) >= checkTimeoutInterval)) {
			lastCheckTime = currentTimeMillis;
			checkTimeout(currentTimeMillis);
		}
	}

	@Override
	public void shutdown() {
		synchronized (timeoutLock) {
			isActive = false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	@Override
	public boolean isActive() {
		synchronized (timeoutLock) {
			return isActive;
		}
	}

	@Override
	public void touch(long currentTimeMillis) {
		synchronized (timeoutLock) {
			lastStreamUpdate = currentTimeMillis;
		}
	}

	protected void checkTimeout(long currentTimeMillis) {
		// Repeater packetizers and repeater edges never time out here.
		if (isRepeater)
			return;

		if (isRepeaterEdge)
			return;

		boolean streamTimedOut = false;

		// before the first update the startup timeout applies, afterwards the regular timeout
		synchronized (timeoutLock) {
			// Example with the default startup timeout of 24000: the first check at 1000 records
			// the start time, a check at 25000 does not time out, and one at 25001 does.
			if (lastStreamUpdate == -1) {
				if (lastStreamStartTime == -1) {
					lastStreamStartTime = currentTimeMillis;
				} else if ((currentTimeMillis - lastStreamStartTime) > streamStartupTimeout) {
					streamTimedOut = true;
				}
			} else if ((currentTimeMillis - lastStreamUpdate) > streamTimeout) {
				streamTimedOut = true;
			}
		}

		// Removal is called outside timeoutLock.
		if (streamTimedOut)
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}

	public int getStreamTimeout() {
		synchronized (timeoutLock) {
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout) {
		synchronized (timeoutLock) {
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout() {
		synchronized (timeoutLock) {
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout) {
		synchronized (timeoutLock) {
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	/**
	 * The base class adds no repeater chunks; these three stubs give empty results, and -1 as the
	 * last sequence.
	 */
	@Override
	public void getRepeaterItems(List<CupertinoRepeaterHolder> chunks, long itemId) {
	}

	@Override
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> sanJoseHolders, long lastSequence) {
	}

	@Override
	public long getRepeaterLastSeqence() {
		return -1;
	}
	
	@Override
	public int getLiveStreamPacketizerId() {
		return id;
	}

	@Override
	public void setLiveStreamPacketizerId(int id) {
		this.id = id;
	}

	@Override
	public boolean isRepeaterEdge() {
		return isRepeaterEdge;
	}

	@Override
	public void setRepeaterEdge(boolean isRepeaterEdge) {
		this.isRepeaterEdge = isRepeaterEdge;
	}

	public boolean isPacketizeAudio() {
		return packetizeAudio;
	}

	public void setPacketizeAudio(boolean packetizeAudio) {
		this.packetizeAudio = packetizeAudio;
	}

	public boolean isPacketizeVideo() {
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean packetizeVideo) {
		this.packetizeVideo = packetizeVideo;
	}

	public boolean isPacketizeData() {
		return packetizeData;
	}

	public void setPacketizeData(boolean packetizeData) {
		this.packetizeData = packetizeData;
	}
	
	public int getMaxEventCount() {
		return maxEventCount;
	}

	public void setMaxEventCount(int maxEventCount) {
		this.maxEventCount = maxEventCount;
	}

	/**
	 * One queued event; the two-argument constructor leaves packet null, which is what start and
	 * reset events use.
	 */
	class PacketizerEventHolder {
		int eventType = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;

		public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket amfPacket) {
			this.eventType = eventType;
			this.stream = stream;
			this.packet = amfPacket;
		}

		public PacketizerEventHolder(int eventType, IMediaStream stream) {
			this.eventType = eventType;
			this.stream = stream;
		}
	}
}
