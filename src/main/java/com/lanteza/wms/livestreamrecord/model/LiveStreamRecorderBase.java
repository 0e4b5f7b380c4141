/*
 * Holds the configuration and shared state for a live stream recorder that subclasses extend. init
 * reads application properties once and picks the file-naming delegate. It also marks each
 * property it finds as set, so later setter calls cannot override that value and only produce a
 * debug message. The recording entry points here do nothing. Segment settings and the split flag
 * are written under writeLock, listeners are guarded by their own list, and notifications run over
 * a copy of that list. Cron events hand the split off to the virtual host's thread pool.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.CrontabParser;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class LiveStreamRecorderBase implements ILiveStreamRecord, ICrontabEventHandler {
	private static final Class<LiveStreamRecorderBase> logClass = LiveStreamRecorderBase.class;

	protected LiveStreamRecorderWorker worker = null;
	protected IMediaStream stream = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamRecordActionNotifier streamNotifier = null;

	/**
	 * Guards segmentSize, segmentDuration and splitNow; getWriteLock exposes it so code outside
	 * this class can synchronize on the same object.
	 */
	protected Object writeLock = new Object();

	protected boolean moveFirstVideoFrameToZero = true;

	/**
	 * Chosen in init from the simple-naming property, and replaceable through
	 * setFileVersionDelegate.
	 */
	protected ILiveStreamRecordFileVersionDelegate fileVersionDelegate = null;

	protected String baseFilePath = null;

	/**
	 * onCronEvent only schedules a split when this equals 1.
	 */
	protected int splitType = 0;

	/**
	 * Set by splitRecordingNow; nothing in this class reads or clears it.
	 */
	protected boolean splitNow = false;
	protected long currentSize = 0;
	protected long currentDuration = 0;

	protected LiveStreamRecordCronEventWorker cronEventWorker = null;

	/**
	 * Every access synchronizes on the list itself.
	 */
	protected List<ILiveStreamRecordNotify> listeners = new ArrayList<ILiveStreamRecordNotify>();

	protected File file = null;

	protected int segmentNumber = 0;
	protected DateTime recordStartTime = null;

	protected boolean debugLog = false;
	protected String contextStr = "";

	protected String currentOutputFile = null;

	protected boolean splitOnTcDiscontinuity = false;
	protected boolean useSimpleFileVersionNaming = false;
	private String filePath = null;
	private boolean versionFile = false;
	private boolean appendFile = false;
	private boolean startOnKeyFrame = true;
	private boolean recordData = false;
	private long segmentSize = 0;
	private long segmentDuration = 0;
	private String segmentScheduleSpec = null;
	private String fileModeProperty = null;
	private CrontabEvent segmentScheduleEvent = null;

	/**
	 * Replaces the directory part of any path given to setFilePath once the file-path property has
	 * been read.
	 */
	private String filePathPrefix = null;
	/**
	 * Each PropertySet flag is set in init when its property exists; the matching setter then
	 * keeps the configured value and only logs the rejected one.
	 */
	private boolean filePathPropertySet = false;
	private boolean fileModePropertySet = false;
	private boolean startOnKeyFramePropertySet = false;
	private boolean recordDataPropertySet = false;
	private boolean segmentSizePropertySet = false;
	private boolean segmentDurationPropertySet = false;
	private boolean segmentSchedulePropertySet = false;

	/**
	 * Must run before scheduling or logging, because it sets appInstance, contextStr,
	 * cronEventWorker and the naming delegate.
	 */
	public void init(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
		this.contextStr = appInstance.getContextStr();
		cronEventWorker = new LiveStreamRecordCronEventWorker(this);
		WMSLoggerFactory.getLogger(logClass).info("" + contextStr + "" + Base64.replace(-23-14,""));

		WMSProperties properties = appInstance.getProperties();
		debugLog = properties.getPropertyBoolean(JSON.insert("",11-58), debugLog);
		splitOnTcDiscontinuity = properties.getPropertyBoolean(JSON.insert("",3-(-56)), splitOnTcDiscontinuity);
		useSimpleFileVersionNaming = properties.getPropertyBoolean(JSON.insert("",794/244), useSimpleFileVersionNaming);

		// The simple delegate versions through FileUtils; the other builds names from a tag
		// template.
		if (useSimpleFileVersionNaming) {
			fileVersionDelegate = new LiveStreamRecordSimpleFileVersionDelegate();
		}
		else {
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
		}

		if (properties.containsKey(Base64.replace(9*59,""))) {
			filePathPrefix = properties.getPropertyStr(Base64.replace(78-67,""), filePathPrefix);

			filePathPropertySet = true;
		}

		// Three mode values are recognized: one turns on append, one turns off both append and
		// versioning, and one turns on versioning. An unrecognized value leaves both flags
		// unchanged but still marks the mode as set, which locks the setters.
		if (properties.containsKey(JSON.insert("",45-(-32)))) {
			fileModeProperty = properties.getPropertyStr(Base64.replace(11*7,""));
			if (fileModeProperty.equalsIgnoreCase(JSON.insert("",1+114))) {
				appendFile = true;
				versionFile = false;
			}
			if (fileModeProperty.equalsIgnoreCase(Base64.replace(29*47,""))) {
				appendFile = false;
				versionFile = false;
			}
			if (fileModeProperty.equalsIgnoreCase(Base64.replace(27-(-16),""))) {
				appendFile = false;
				versionFile = true;
			}

			fileModePropertySet = true;
		}

		if (properties.containsKey(Base64.replace(47*49,""))) {
			startOnKeyFrame = properties.getPropertyBoolean(JSON.insert("",221/32), startOnKeyFrame);
			startOnKeyFramePropertySet = true;
		}

		if (properties.containsKey(JSON.insert("",22-(-30)))) {
			recordData = properties.getPropertyBoolean(JSON.insert("",299/61), recordData);
			recordDataPropertySet = true;
		}

		if (properties.containsKey(Base64.replace(89+71,""))) {
			segmentSize = properties.getPropertyLong(JSON.insert("",15+47), segmentSize);
			segmentSizePropertySet = true;
		}

		if (properties.containsKey(JSON.insert("",305/49))) {
			segmentDuration = properties.getPropertyLong(JSON.insert("",790/227), segmentDuration);
			segmentDurationPropertySet = true;
		}

		if (properties.containsKey(Base64.replace(9+61,""))) {
			segmentScheduleSpec = properties.getPropertyStr(Base64.replace(107-13,""), segmentScheduleSpec);
			segmentSchedulePropertySet = true;
		}
	}

	public int getSplitType()
	{
		return splitType;
	}

	public long getSegmentSize() {
		return segmentSize;
	}

	public long getSegmentDuration() {
		return segmentDuration;
	}

	public long getCurrentSize() {
		return currentSize;
	}

	public long getCurrentDuration() {
		return currentDuration;
	}

	/**
	 * The write happens under writeLock so another thread reading the limit does not race it.
	 */
	public void setSegmentSize(long segmentSize) {
		long value = segmentSize;
		if (!segmentSizePropertySet) {
			synchronized (writeLock) {
				this.segmentSize = (value);
			}
		}
		else if (value != this.segmentSize) {
			// A configured property wins, so the argument is dropped and only reported in debug
			// output.
			debug(logClass, JSON.insert("",1384/229) + this.segmentSize);
		}
	}

	public void setSegmentDuration(long segmentDuration)
	{
		long value = segmentDuration;
		if (!segmentDurationPropertySet) {
			synchronized (writeLock) {
				this.segmentDuration = (value);
			}
		}
		else if (value != this.segmentDuration) {
			debug(logClass, JSON.insert("",719/106) + this.segmentDuration);
		}
	}

	/**
	 * Parses the configured schedule when that property was set, otherwise the argument. It stores
	 * the resulting event, attaches the given handler and returns the event.
	 */
	public CrontabEvent createSegmentSchedule(String schedule, ICrontabEventHandler cronEventHandler, boolean debugLog) {
		String value = this.segmentScheduleSpec;
		if (!segmentSchedulePropertySet) {
			value = schedule;
		}
		else if (schedule != this.segmentScheduleSpec) {
			debug(logClass, Base64.replace(150/38,"") + this.segmentScheduleSpec);
		}

		segmentScheduleEvent = CrontabParser.parseString(value, this.debugLog);
		segmentScheduleEvent.setEventHandler(cronEventHandler);

		return segmentScheduleEvent;
	}

	public CrontabEvent getSegmentSchedule() {
		return segmentScheduleEvent;
	}

	public int getSegmentNumber() {

		return segmentNumber;
	}

	public String getBaseFilePath() {
		return baseFilePath;
	}

	public void setBaseFilePath(String baseFilePath) {
		this.baseFilePath = baseFilePath;
	}


	public String getCurrentFile()
	{
		return currentOutputFile;
	}

	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate delegate) {
		fileVersionDelegate = delegate;
	}

	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate() {
		return fileVersionDelegate;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * When the property is set, only the file name after the last separator is kept and joined to
	 * the configured prefix. Example: with a prefix of /rec and '/' as the separator, /a/b/c.mp4
	 * becomes /rec/c.mp4. A value with no separator gives lastIndexOf -1, so the whole value is
	 * kept as the name.
	 */
	public void setFilePath(String filePath) {
		String value = filePath;
		if (!filePathPropertySet) {
			this.filePath = value;
		}
		else if (value != this.filePath) {
			String fileNamePart = File.separator + value.substring(value.lastIndexOf(File.separator) + 1);
			this.filePath = filePathPrefix + fileNamePart;
			debug(logClass, JSON.insert("",514/153) + this.filePath);
		}
	}

	/**
	 * Requires stream to be set; it is null until something assigns it.
	 */
	public String getStreamName() {
		return stream.getName();
	}

	public DateTime getStartTime() {
		return recordStartTime;
	}

	public boolean isStartOnKeyFrame() {
		return startOnKeyFrame;
	}

	public void setStartOnKeyFrame(boolean startOnKeyFrame) {
		boolean value = startOnKeyFrame;
		if (!startOnKeyFramePropertySet) {
			this.startOnKeyFrame = value;
		}
		else if (value != this.startOnKeyFrame) {
			debug(logClass, Base64.replace(34-58,"") + this.startOnKeyFrame);
		}
	}

	public boolean isRecordData() {
		return recordData;
	}

	public void setRecordData(boolean recordData) {
		boolean value = recordData;
		if (!recordDataPropertySet) {
			this.recordData = value;
		}
		else if (value != this.recordData) {
			debug(logClass, Base64.replace(1286/223,"") + this.recordData);
		}
	}

	public boolean isVersionFile() {
		return versionFile;
	}

	/**
	 * Versioning and appending share one property, so setting the file mode locks both setters.
	 */
	public void setVersionFile(boolean versionFile) {
		boolean value = versionFile;
		if (!fileModePropertySet) {
			this.versionFile = value;
		}
		else if (value != this.versionFile) {
			debug(logClass, Base64.replace(53-(-29),"") + fileModeProperty);
		}
	}

	public boolean isAppendFile() {
		return appendFile;
	}

	public void setAppendFile(boolean appendFile) {
		boolean value = appendFile;
		if (!fileModePropertySet) {
			this.appendFile = value;
		}
		else if (value != this.appendFile) {
			debug(logClass, JSON.insert("",546/127) + fileModeProperty);
		}
	}

	public Object getWriteLock() {
		return writeLock;
	}

	public boolean isMoveFirstVideoFrameToZero()
	{
		return moveFirstVideoFrameToZero;
	}

	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero)
	{
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}

	/*
	 the following are no ops in this base class
	 */
	@Override
	public void startRecording(IMediaStream stream, boolean appendFile) {
	}

	@Override
	public void startRecording(IMediaStream stream, String recordingName, boolean appendFile) {
		// not implemented
	}

	@Override
	public void startRecording(IMediaStream stream, String recordingName, boolean appendFile, Map<String, Object> dirtyOptions) {
		// not implemented
	}

	@Override
	public void startRecording(IMediaStream stream, String recordingName, boolean appendFile, Map<String, Object> dirtyOptions, int options) {
		// not implemented
	}

	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String recordingName, Map<String, Object> dirtyOptions, long segmentSize) {
		// not implemented
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String recordingName, Map<String, Object> dirtyOptions, long segmentDuration) {
		// not implemented
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String recordingName, Map<String, Object> dirtyOptions, String segmentSchedule) {
		// not implemented
	}

	// stop recording
	@Override
	public void stopRecording() {
		// not implemented
	}

	@Override
	public void work() {
		// not implemented
	}

	@Override
	public void workStop() {
		// not implemented 
	}

	public void onPublish() {
	}

	public void onUnPublish() {
	}

	/**
	 * Only raises the flag under writeLock; the split itself happens elsewhere.
	 */
	public void splitRecordingNow() {
		synchronized (writeLock) {
			splitNow = true;
		}
	}

	// listener support
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
		return listener;
	}

	/**
	 * Removes one occurrence and reports whether the listener was found.
	 */
	public boolean removeListener(ILiveStreamRecordNotify listener) {
		synchronized (listeners) {
			return listeners.remove(listener);
		}
	}

	// cron events
	// we use this to arrange for the split to happen in its own thread context
	@Override
	public void onCronEvent(CrontabEvent event) {
		// The split runs on a pool thread, off the cron thread. It is only scheduled when the
		// split type is 1 and a worker exists and reports that it is running.
		if (splitType == 1 && worker != null && worker.running()) {
			appInstance.getVHost().getThreadPool().execute(cronEventWorker);
		}
	}

	/**
	 * Notifications iterate over this copy, so listeners can add or remove listeners during a
	 * callback, and no lock is held while callbacks run.
	 */
	protected List<ILiveStreamRecordNotify> getLocalListeners() {
		List<ILiveStreamRecordNotify> localListeners = new ArrayList<ILiveStreamRecordNotify>();
		synchronized (listeners) {
			localListeners.addAll(listeners);
		}
		return localListeners;
	}

	protected void notifySegmentStart(ILiveStreamRecord liveStreamRecordControl) {
		List<ILiveStreamRecordNotify> localListeners = getLocalListeners();
		for (ILiveStreamRecordNotify listener : localListeners) {
			listener.onSegmentStart(liveStreamRecordControl);
		}
	}

	protected void notifySegmentEnd(ILiveStreamRecord liveStreamRecordControl) {
		List<ILiveStreamRecordNotify> localListeners = getLocalListeners();
		for (ILiveStreamRecordNotify listener : localListeners) {
			listener.onSegmentEnd(liveStreamRecordControl);
		}
	}

	/**
	 * Messages are written at info level only when debugLog was turned on in init; otherwise they
	 * are dropped.
	 */
	protected void debug(Class callingClass, String statement) {
		// try to minimize the log output if not debugLog

		if (debugLog) {
			WMSLoggerFactory.getLogger(callingClass).info(callingClass + "" + contextStr + "" + statement);
		}
	}

}
