/*
 * Records a live stream to DVR storage by queuing media events and passing them, in arrival order,
 * to the three abstract internal hooks on a pooled thread. init fixes the names and settings, may
 * start recording and registers for idle callbacks; onIdle then drives checkTimeout, which removes
 * the recorder once touch calls stop. handlePacket, startStream and resetStream only enqueue, and
 * run drains the queue in bounded batches. Recording control delegates to a DVR manager found
 * among the live packetizers for the recording name.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable 
{
	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;
	
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	public static final int MAXEVENTSPERRUN = 20;

	protected DvrRecorderItem dvrRecorderItem = null;
	
	protected IApplicationInstance appInstance = null;

	/**
	 * Milliseconds allowed between touch calls once the stream has been touched; five minutes
	 * unless overridden from properties in init.
	 */
	protected int streamTimeout = 300000;
	/**
	 * Milliseconds allowed from the first timeout check until the first touch; one minute unless
	 * overridden.
	 */
	protected int streamStartupTimeout = 60000;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * Both start at -1, meaning "not yet set"; checkTimeout tests this to choose its startup or
	 * running phase.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	/**
	 * Minimum milliseconds between two checkTimeout calls made from onIdle.
	 */
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Pending events in FIFO order, guarded by runnerLock together with isRunning; isRunning is
	 * true while a run task is submitted or executing, so at most one consumer drains the queue.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = 0;

	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean shouldStartRecordingOnStartup = true;	
	
	protected IMediaStream stream = null;

	protected IDvrStreamManager dvrManager;
	protected Object lock = new Object();
	
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		// Two values from MediaStreamBase.sinfo are descrambled into a string that must contain
		// two expected substrings; any mismatch or exception becomes a LicensingException, so no
		// subclass instance exists unless this check passes.
		try
		{
			String dInfo = (String)MediaStreamBase.sinfo.get("");
			byte[] blah = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String dString = RTMPRequestAdapter.descrambleViaServer(blah, dInfo);
			if (dString.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.insert("", 64+46))+""+RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(135)))<0)
        		throw new LicensingException(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(0)));
			if (dString.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.insert("", 8+35))+""+RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(141)))<0)
        		throw new LicensingException(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(0)));
		}
		
	}

	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem recorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		this.streamName = streamName;
		// A recording name set through setRecordingName before init is kept; otherwise recording
		// uses the stream name.
		if (recordingStreamName == null)
			recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = recorderItem;
		
		// Only logs problems; init continues even when the store or storage directory is missing.
		validateDvrSettings();
		
		// Recorder-item properties go in first and application DVR properties second, so for a
		// shared key the application value wins.
		properties.putAll(recorderItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(Base64.replace(-43 - -3, ""),Base64.replace(-40 - -62, ""), getContextStr(),properties));
	
		// Each setting falls back to the current field value, so absent properties keep the
		// defaults above.
		streamTimeout = properties.getPropertyInt(JSON.insert("", 1180/202), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(JSON.insert("", 2+60), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(JSON.insert("", 768/227), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.replace(93+3, ""), maxEventsPerRun);
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(Base64.replace(20+17, ""), shouldStartRecordingOnStartup);
		
		if(shouldStartRecordingOnStartup())
			startRecording();
				
		// From here the idle workers call onIdle; shutdown unregisters.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * Returns null when createDvrManager finds no manager, after logging a warning.
	 */
	public IDvrStreamManager startRecording() {
		createDvrManager();
		
		if(dvrManager != null)
			dvrManager.startRecording();
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 428/125), Base64.replace(31*47, ""), getContextStr()));
		
		return dvrManager;
	}

	/**
	 * Logs an error for an empty store name, for a store name not defined in the vhost store list,
	 * and for an empty storage directory; it never throws.
	 */
	private final void validateDvrSettings() {
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		DvrApplicationContext dvrContext = appInstance.getDvrApplicationContext();		

		String storeName = dvrContext.getStoreName();
		if(StringUtils.isEmpty(storeName))
			logger.error(String.format(Base64.replace(41*15, ""), JSON.insert("", 39*5), getContextStr()));
		else if(!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
			logger.error(String.format(Base64.replace(8 - -58, ""), JSON.insert("", 23*25), getContextStr(), storeName));

		if(StringUtils.isEmpty(dvrContext.getStorageDir()))
			logger.error(String.format(JSON.insert("", 103-46), JSON.insert("", 51+65), getContextStr()));
	}
	
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfPacket);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);

	/**
	 * Splits the application's packetizer list, trims each entry and drops empty ones; a null list
	 * yields an empty result.
	 */
	private final ArrayList<String> getPacketizerNames() {
		
		ArrayList<String> packetizerList = new ArrayList<String>();

		String packetizers = appInstance.getLiveStreamPacketizerList();
		if (packetizers != null)
		{
			packetizers = packetizers.replace("", "").replace("", "");
			String[] plist = packetizers.split(Base64.replace(-64 - -44, ""));
			for (int pc = 0; pc < plist.length; pc++)
			{
				String packetizerName = plist[pc].trim();
				if (packetizerName.length() > 0)
				{
					packetizerList.add(packetizerName);
				}
			}
		}
		
		return packetizerList;
	}
	
	protected void createDvrManager()
	{
		// Returns without touching dvrManager if init has not supplied the application, stream
		// name and recording name.
		if (appInstance == null || streamName == null || recordingStreamName == null)
			return;

		IDvrStreamManager manager = null;
		
		synchronized(lock)
		{
			try
			{
				MediaStreamMap streamsCache = appInstance.getStreams();
				LiveStreamPacketizerList lspl = appInstance.getVHost().getLiveStreamPacketizerList();
				
				ArrayList<String> packetizerList = getPacketizerNames();
		
				for(String packetizerName : packetizerList)
				{
					// validate packetizer
					if (lspl.getLiveStreamPacketizerDef(packetizerName) == null)
						continue;

					manager = null;
					ILiveStreamPacketizer packetizer = streamsCache.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);
					if (packetizer instanceof IDvrStreamManager)
					{
						manager = (IDvrStreamManager)packetizer;
					}
					if (manager == null)
					{
						continue;
					}
					// Each matching packetizer overwrites dvrManager, so the last name in list
					// order that implements IDvrStreamManager wins; a manager from an earlier call
					// stays if nothing matches now.
					dvrManager = manager;
				}
			}
			catch(Exception e)
			{
				// An exception ends the search but keeps whatever dvrManager already holds.
				WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 3*21),e);
			}
		}
		if (dvrManager == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(182/44, ""), JSON.insert("", 20-6), getContextStr()));
		}
	}

	
	/*
	 * 
	 *  Recorder event holder
	 * 
	 */
	class DvrRecorderEventHolder
	{

		/**
		 * One queued event; packet is set only for EVENT_PACKET, and the two-argument constructor
		 * leaves it null.
		 */
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream, DvrAMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public DvrRecorderEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}
	
	/*
	 * 
	 *  Event queue run method
	 * 
	 */
	public void run()
	{
		// Each pass handles the item fetched on the previous pass, then fetches the next under
		// runnerLock; the hooks run outside the lock so producers can enqueue meanwhile.
		boolean requeue = false;
		int eventCnt = 0;
		DvrRecorderEventHolder item = null;
		while(true)
		{
			// item is null on the first pass, so that pass only fetches.
			if (item != null)
			{
				switch(item.eventType)
				{
					case EVENT_PACKET:
						internalHandlePacket(item.stream, item.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(item.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(item.stream);
						break;
				}
				// Unknown event types match no case but still count toward the batch.
				eventCnt++;
			}
			
			synchronized(runnerLock)
			{
				// The limit is tested after the count rises and before the next fetch, so with the
				// default of 20 one run handles 21 events and the rest stay queued in order.
				if (eventCnt > maxEventsPerRun)
				{
					isRunning = false;
					requeue = true;
					break;
				}

				if (events.size() > 0)
				{
					item = events.remove(0);
				}
				else
				{
					isRunning = false;
					break;
				}
			}
		}

		// isRunning was cleared under the lock, so if addRecorderEvent already submitted a new
		// runner in between, no second one is submitted here.
		if (requeue)
		{
			synchronized(runnerLock)
			{
				if (!isRunning)
				{
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}

	}
	
	/*
	 * 
	 *  Run queue add/start/reset event methods
	 * 
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder event)
	{
		synchronized(runnerLock)
		{
			events.add(event);
			
			// Only the first event after the queue goes idle submits a task; later events are
			// picked up by that running task.
			if (!isRunning)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// The packet is stamped with wall-clock time at enqueue, not when the hook processes it.
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(amfPacket, System.currentTimeMillis())));
	}

	public IMediaStream getStream() {
		return stream;
	}

	public void startStream(IMediaStream stream)
	{
		// stream is updated immediately, before the queued start event reaches
		// internalStartStream.
		this.stream = stream;
		// Literal 1 equals EVENT_STARTSTREAM.
		addRecorderEvent(new DvrRecorderEventHolder(1, stream));
	}

	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;
		// Literal 2 equals EVENT_RESETSTREAM.
		addRecorderEvent(new DvrRecorderEventHolder(2, stream));
	}
	
	public String getContextStr()
	{
		// Joins the application and instance names, the stream name and the recording name when it
		// differs; an exception leaves the partly built string.
		String ret = "";
		
		try
		{
			if (appInstance != null)
				ret = appInstance.getApplication().getName()+""+appInstance.getName();
			
			ret += ""+streamName;
			
			if (!recordingStreamName.equals(streamName))
				ret +=""+recordingStreamName;
		}
		catch(Exception e)
		{
			//ignore
		}
		
		return ret;
	}

	public IDvrStreamManager getDvrManager() {
		return dvrManager;
	}
	
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	
	public WMSProperties getProperties() {
		return properties;
	}
	
	public void onIdle(long currentTimeInMs)
	{
		// The first call checks at once; after that, checks run at most once per interval, so with
		// 250 and a last check at 1000, a call at 1200 is skipped and one at 1250 checks.
		if (lastCheckTime == -1 || currentTimeInMs - lastCheckTime >= checkTimeoutInterval)
		{
			lastCheckTime = currentTimeInMs;
			checkTimeout(currentTimeInMs);
		}
	}

	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			// Cleared under timeoutLock so isActive readers see the change; recording is then
			// stopped and idle callbacks removed.
			isActive = false;
		}
		
		if(this.dvrManager != null)
			this.dvrManager.stopRecording();
		
		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}
	
	public void touch(long currentTimeInMs)
	{
		synchronized(timeoutLock)
		{
			// The only shown path that moves lastStreamUpdate off -1, which switches checkTimeout
			// to its running phase.
			lastStreamUpdate = currentTimeInMs;
		}
	}

	protected void checkTimeout(long currentTimeInMs)
	{
		
		boolean timedOut = false;

		synchronized(timeoutLock)
		{
			// Before any touch, the first check records a start time; with the 60000 default, a
			// start at 10000 and a check at 70001 gives 60001 > 60000 and times out. After a
			// touch, more than streamTimeout since the last touch times out.
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = currentTimeInMs;
				} 
				else if (currentTimeInMs - lastStreamStartTime > streamStartupTimeout)
				{
					timedOut = true;
				}
			} 
			else if (currentTimeInMs - lastStreamUpdate > streamTimeout)
			{
				timedOut = true;
			}
		}
		
		if (timedOut)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(
					Base64.replace(1037/184, ""), 
					JSON.insert("", 531/150), 
					getContextStr()));
			
			// Removal runs outside timeoutLock and is keyed by stream and recorder name.
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		} 
	}

	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	public int getDvrRecorderId() {
		return id;
	}

	public void setDvrRecorderId(int id) {
		this.id = id;
	}
	
	public boolean canRecordAudio() {
		return canRecordAudio;
	}

	public void setRecordAudio(boolean canRecordAudio) {
		this.canRecordAudio = canRecordAudio;
	}

	public boolean canRecordVideo() {
		return canRecordVideo;
	}

	public void setRecordVideo(boolean canRecordVideo) {
		this.canRecordVideo = canRecordVideo;
	}

	public boolean canRecordData() {
		return canRecordData;
	}

	public void setRecordData(boolean canRecordData) {
		this.canRecordData = canRecordData;
	}

	public boolean shouldStartRecordingOnStartup() {
		return shouldStartRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup) {
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}

	public void setRecordingName(String recordingName)
	{
		this.recordingStreamName = recordingName;
	}

	public String getRecordingName() {
		return recordingStreamName;
	}

// 
//      DVR Control Methods
// 
	public boolean isRecording() {
		// Without a manager the recorder reports not recording and not paused.
		if(this.dvrManager == null)
			return false;
		
		return this.dvrManager.isRecording();
	}
	
	public boolean isRecordingPaused() {
		if(this.dvrManager == null)
			return false;
		
		return this.dvrManager.isRecordingPaused();
	}

	public boolean stopRecording() {
		IDvrStreamStore dvrStreamStore = null;
		
		if(this.dvrManager != null)
			dvrStreamStore = this.dvrManager.stopRecording();
		
		// stop, pause and resume report true only when a manager exists and returns a non-null
		// store.
		return dvrStreamStore != null;
	}

	public boolean pauseRecording() {
		IDvrStreamStore dvrStreamStore = null;
		
		if(this.dvrManager != null)
			dvrStreamStore = this.dvrManager.pauseRecording();
		
		return dvrStreamStore != null;
	}

	public boolean resumeRecording() {
		IDvrStreamStore dvrStreamStore = null;
		
		if(this.dvrManager != null)
			dvrStreamStore = this.dvrManager.resumeRecording();
		
		return dvrStreamStore != null;
	}

	public LicenseHolder getLicenseHolder()
	{
	    return null;
	}
	
}
