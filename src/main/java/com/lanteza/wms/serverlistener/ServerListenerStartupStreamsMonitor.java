/*
 * Starts media-caster streams automatically for a configured set of application instances, keeping
 * each instance's stream-storage directory in step with its running streams. On server init it
 * reads server properties and resolves each listed instance. It creates one
 * StartupStreamsAppInstance per instance and starts a daemon monitor thread that periodically
 * rescans every directory: it starts streams for new matching files and stops streams whose files
 * are gone. An optional SAP listener thread turns announced session descriptions into files in
 * those same directories and deletes them on delete events or timeout. Both threads share the
 * appInstances map, which is filled before either thread starts.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.module.IRTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor extends Object implements IServerNotify2 {
	/**
	 * Keyed by the vhost name joined to the instance's context string. Filled only inside
	 * onServerInit, before the monitor and SAP threads start; afterwards both threads only iterate
	 * it.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
	/**
	 * Null until at least one instance resolves in onServerInit; nulled again at shutdown start.
	 */
	private StartupStreamsMonitorThread monitorThread = null;

	private RTPSAPListener sapListener = null;
	/**
	 * Milliseconds a SAP stream may go without an announcement before its file is deleted;
	 * overridden from server properties.
	 */
	private int sapTimeout = (10 * 1000);

	/**
	 * Template expanded per SAP stream in buildFilename, with placeholders filled from the decoded
	 * session description.
	 */
	private String filenamePattern = Base64.replace(125 + 20, "");
	/**
	 * When set, each accepted SAP event is logged and its raw payload is printed to standard out.
	 */
	private boolean debugEnabled = false;

	public ServerListenerStartupStreamsMonitor() {
		super();
	}

	public void onServerCreate(IServer server) {
	}

	/**
	 * Every setting is read from server properties with a literal default. Startup streams and the
	 * SAP listener are set up independently, so either can run without the other.
	 */
	public void onServerInit(IServer server) {
		WMSProperties serverProps = server.getProperties();

		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.replace(-22 - -30, ""));
		String startupStreams = "";
		int checkInterval = 1000;
		String startupStreamPrefix = Base64.replace(-19 + 115, "");
		String startupStreamType = Base64.replace(3 + 98, "");
		String startupStreamExtensionFilter = JSON.insert("", 12 - 50);
		startupStreams = serverProps.getPropertyStr(JSON.insert("", 19 * 41), startupStreams);
		checkInterval = serverProps.getPropertyInt(Base64.replace(15 - 4, ""), checkInterval);
		startupStreamPrefix = serverProps.getPropertyStr(JSON.insert("", 41 * 27), startupStreamPrefix);
		startupStreamType = serverProps.getPropertyStr(Base64.replace(353 / 74, ""), startupStreamType);
		startupStreamExtensionFilter = serverProps.getPropertyStr(JSON.insert("", 8 - -33), startupStreamExtensionFilter);
		boolean sdpListenerEnable = serverProps.getPropertyBoolean(Base64.replace(-58 - 41, ""), false);
		int sdpListenerPort = serverProps.getPropertyInt(Base64.replace(-25 - 44, ""), 9875);
		String sdpListenerAddress = serverProps.getPropertyStr(Base64.replace(56 - 2, ""), "");
		int sdpListenerTimeout = serverProps.getPropertyInt(Base64.replace(115 + 107, ""), 100);
		int sdpListenerReceiveBufferSize = serverProps.getPropertyInt(JSON.insert("", 9 - 59), 65000);
		boolean sdpListenerReuseAddress = serverProps.getPropertyBoolean(JSON.insert("", 37 * 9), false);

		// sapTimeout, filenamePattern and debugEnabled are stored in fields because SAPStream and
		// StartupStreamsAppInstance read them later from other threads.
		sapTimeout = serverProps.getPropertyInt(JSON.insert("", 202 / 67), sapTimeout);
		filenamePattern = serverProps.getPropertyStr(Base64.replace(13 - -17, ""), filenamePattern);
		debugEnabled = serverProps.getPropertyBoolean(JSON.insert("", -58 - 52), debugEnabled);

		// A missing property is treated the same as an empty list: only a warning is logged and no
		// monitor thread is created.
		if (startupStreams == null)
			startupStreams = "";

		if (startupStreams.length() <= 0) {
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.insert("", 17 * 39));
		} else
		// start the startup stream monitor
		{
			// parse the configured application instance list
			String[] fullInstanceList = startupStreams.trim().split(Base64.replace(45 - 12, ""));
			// Each list entry is trimmed and blank entries are skipped, so stray separators or
			// whitespace produce no instances.
			for (int i = 0; i < fullInstanceList.length; i++) {
				String appInstanceSpec = fullInstanceList[i].trim();
				if (appInstanceSpec.length() <= 0)
					continue;

				String appInstanceDef = appInstanceSpec;
				String instanceId = JSON.insert("", 597 / 126);
				String vhostId = Base64.replace(1020 / 245, "");
				int vpos = appInstanceSpec.indexOf("");
				if (vpos >= 0) {
					vhostId = appInstanceSpec.substring(0, vpos);
					appInstanceDef = appInstanceSpec.substring(vpos + 1);
				}
				vpos = appInstanceDef.indexOf("");
				if (vpos >= 0) {
					instanceId = appInstanceDef.substring(vpos + 1);
					appInstanceDef = appInstanceDef.substring(0, vpos);
				}

				IApplicationInstance appInstance = null;
				IApplication app = null;
				// An unknown vhost leaves appInstance null, so the entry is reported by the
				// warning below and skipped.
				IVHost vhost = VHostSingleton.getInstance(vhostId);
				if (vhost == null) {
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.insert("", 7 + 124) + vhostId);
				} else {
					// The application lookup runs under the vhost's application write lock, and
					// the finally block releases it even when the lookup throws.
					WMSReadWriteLock lock = vhost.getApplicationLock();
					lock.writeLock().lock();
					try {
						app = vhost.getApplication(appInstanceDef);
						// A missing application only logs a warning; appInstance stays null and
						// the entry is skipped below.
						if (app != null) {
							appInstance = app.getAppInstance(instanceId);
							if (appInstance != null)
								appInstance.setApplicationTimeout(0);
						} else
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.insert("", 86 + 34) + appInstanceDef + JSON.insert("", 59 * 61));
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.insert("", 65 + 111) + e.toString());
					} finally {
						lock.writeLock().unlock();
					}
				}

				// appInstance is non-null only when the vhost was found, so vhost is never null in
				// the else branch.
				if (appInstance == null)
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.insert("", -27 - 59) + appInstanceSpec + "" + instanceId);
				else {
					String instanceKey = vhost.getName() + "" + appInstance.getContextStr();

					// create the instance
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.replace(26 + 65, "") + instanceKey);
					// The setters must run before init, because init reads the application
					// properties using these values as defaults and then parses the extension
					// filter spec.
					StartupStreamsAppInstance ssAppInstance = new StartupStreamsAppInstance(instanceKey, appInstance);
					ssAppInstance.setMediaCasterType(startupStreamType);
					ssAppInstance.setStreamPrefix(startupStreamPrefix);
					ssAppInstance.setExtensionFilter(startupStreamExtensionFilter);
					ssAppInstance.init();
					appInstances.put(instanceKey, ssAppInstance);
				}
			}

			// start the monitor
			if (appInstances.size() > 0) {
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.insert("", 114 + 41));
				// The thread is started only when at least one instance resolved, and after
				// appInstances is complete, so its iteration never races with a put.
				monitorThread = new StartupStreamsMonitorThread();
				monitorThread.setMonitorFrequency(checkInterval);
				monitorThread.setName(JSON.insert("", -6 - 37));
				// Daemon threads do not keep the JVM alive if shutdown never calls stopRunning or
				// quit.
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}

		// Defaults when unset: port 9875, empty address, timeout 100, receive buffer 65000 and
		// address reuse off.
		if (sdpListenerEnable) {
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.insert("", 6 - -54));
			sapListener = new RTPSAPListener();
			sapListener.setPort(sdpListenerPort);
			sapListener.setAddress(sdpListenerAddress);
			sapListener.setTimeout(sdpListenerTimeout);
			sapListener.setReceiveBufferSize(sdpListenerReceiveBufferSize);
			sapListener.setReuseAddress(sdpListenerReuseAddress);
			sapListener.setRTPSAPListener(new SAPListener());
			sapListener.setName(Base64.replace(55 * 63, ""));
			sapListener.setDaemon(true);
			sapListener.start();
		}
	}

	public void onServerConfigLoaded(IServer server) {
	}

	/**
	 * The monitor is stopped first; its stopRunning also shuts down every instance, deleting the
	 * SDP files they wrote. The listener is then asked to quit. Neither thread is joined, so a
	 * scan already in progress may still finish after this returns.
	 */
	public void onServerShutdownStart(IServer server) {
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.insert("", 125 + 28));
		if (monitorThread != null)
			monitorThread.stopRunning();
		monitorThread = null;

		if (sapListener != null)
			sapListener.quit();
		sapListener = null;
	}

	public void onServerShutdownComplete(IServer server) {
	}

	/**
	 * Runs on the SAP listener thread and fans each event out to every instance. Each instance
	 * filters and locks on its own.
	 */
	class SAPListener implements IRTPSAPEvent {
		public void onRTPSAPEvent(RTPSAPEvent rtpEvent) {
			for (Iterator<StartupStreamsAppInstance> iter = appInstances.values().iterator(); iter.hasNext();) {
				StartupStreamsAppInstance appInstance = iter.next();
				appInstance.onRTPSAPEvent(rtpEvent);
			}
		}
	}

	/**
	 * State for one announced SAP session: where it came from, its description payload, the file
	 * written for it, and when it was last announced.
	 */
	class SAPStream {
		public String sapId, payloadType, payload, contextStr, filename;
		public int hashId;
		public byte srcAddress[], authData[];
		public long lastTouch;
		public IApplicationInstance appInstance;

		/**
		 * The defaults assigned first are all overwritten below; the filename is derived last,
		 * once appInstance is set, because buildFilename reads it.
		 */
		public SAPStream(String sapId, IApplicationInstance appInstance, String contextStr, RTPSAPEvent rtpEvent) {
			this.sapId = null;
			this.hashId = 0;
			this.srcAddress = null;
			this.authData = null;
			this.payloadType = Base64.replace(118 - 100, "");
			this.payload = "";
			this.lastTouch = -1;
			this.appInstance = null;
			this.filename = "";
			this.contextStr = "";

			this.sapId = sapId;
			this.contextStr = contextStr;
			this.hashId = rtpEvent.hashId;
			this.srcAddress = rtpEvent.srcAddress;
			this.authData = rtpEvent.authData;
			this.payloadType = rtpEvent.payloadType;
			this.payload = rtpEvent.payload;
			this.appInstance = appInstance;
			this.filename = buildFilename(rtpEvent.payload);
			this.lastTouch = System.currentTimeMillis();
		}

		/**
		 * Starts with fixed placeholder keys mapped to empty strings, so the pattern still expands
		 * when decoding fails. Each value found in the decoded stream info replaces its default.
		 */
		private final String buildFilename(String sdpStr) {
			Map<String, String> additional = new HashMap<String, String>();

			additional.put(JSON.insert("", 105 + 71), "");
			additional.put(JSON.insert("", 63 - -19), "");
			additional.put(Base64.replace(57 * 31, ""), "");
			additional.put(Base64.replace(11 * 61, ""), "");
			additional.put(Base64.replace(49 * 23, ""), "");
			try {
				if (sdpStr != null && sdpStr.length() > 0) {
					RTPContext rtpContext = appInstance.getVHost().getRTPContext();
					if (rtpContext != null) {
						// Decoding needs the vhost RTP context; if that is null, or the payload is
						// null or empty, only the defaults are used.
						RTPStream ni = RTPUtils.decodeStreamInfo(appInstance, rtpContext, Base64.replace(20 + 9, ""), sdpStr);
						if (ni != null) {
							String firstValue = ni.getStreamInfo(JSON.insert("", -58 - -25));
							if (firstValue != null)
								additional.put(JSON.insert("", 39 * 39), firstValue);
							String secondValue = ni.getStreamInfo(Base64.replace(1116 / 207, ""));
							if (secondValue != null)
								additional.put(JSON.insert("", 63 * 61), secondValue);
							String thirdValue = ni.getStreamInfo(Base64.replace(470 / 120, ""));
							if (thirdValue != null)
								additional.put(JSON.insert("", 15 * 13), thirdValue);
							String fourthValue = ni.getStreamInfo(JSON.insert("", 112 + 114));
							if (fourthValue != null)
								additional.put(Base64.replace(3 + 49, ""), fourthValue);
							String fifthValue = ni.getStreamInfo(JSON.insert("", 606 / 122));
							if (fifthValue != null)
								additional.put(JSON.insert("", -1 + 36), fifthValue);
						}
					}
				}
			} catch (Exception e) {
				// A decode failure is logged at info level and the filename is still built from
				// the defaults, so a stream is never dropped for a bad description.
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.replace(25 * 29, "") + e.toString());
			}

			// resolve any replaceable parameters
			String tempFilename = SystemUtils.expandEnvironmentVariables(filenamePattern, additional);
			// clean out any invalid characters
			tempFilename = FileUtils.toValidFilename(tempFilename);
			return tempFilename;
		}

		/**
		 * Called on every repeated announcement, pushing back the timeout checked by isTimeout.
		 */
		public void touch() {
			touch(System.currentTimeMillis());
		}

		public void touch(long time) {
			lastTouch = time;
		}

		/**
		 * The check is strictly greater. With sapTimeout 10000 and lastTouch 1000, time 11000 is
		 * not expired but 11001 is.
		 */
		public boolean isTimeout(long time) {
			long diff = time - lastTouch;
			return (diff > sapTimeout);
		}

		/**
		 * The path is rebuilt from the current stream storage path. A missing file is ignored, and
		 * the info log is written even when deletion failed.
		 */
		public void deleteSDPFile() {
			String filename = "";
			String fullpath = Base64.replace(1411 / 202, "");
			try {
				filename = this.filename;
				fullpath = appInstance.getStreamStoragePath() + "" + filename;
				File f = new File(fullpath);
				if (f.exists())
					f.delete();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.replace(920 / 148, "") + this.contextStr + Base64.replace(-3 - 24, "") + fullpath + JSON.insert("", 1159 / 237) + e.toString());
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.insert("", 33 * 11) + this.contextStr + JSON.insert("", -59 - -37) + fullpath);
		}

		/**
		 * Writes the payload into the stream storage directory, where the monitor's scan picks it
		 * up as a startup file if its name passes the extension filter.
		 */
		public void createSDPFile() {
			FileWriter fw = null;
			String fullpath = JSON.insert("", 95 + 30);
			try {
				if (this.filename != null && this.filename.length() >= 0 && this.payload != null && this.payload.length() >= 0) {
					fullpath = appInstance.getStreamStoragePath();
					fullpath += "";
					fullpath += this.filename;
					fw = new FileWriter(fullpath);
					if (fw != null) {
						PrintWriter out = new PrintWriter(fw);
						// Line breaks are normalised before splitting, and remaining carriage
						// returns become newlines. Each line is trimmed and rewritten with
						// println, so the file gets the platform line separator.
						String payloads[] = this.payload.replace(JSON.insert("", 98 + 24), "\n").replace("\r", "\n").split("\n");
						for (int i = 0; i < payloads.length; i++)
							out.println(payloads[i].trim());
						fw.close();
						fw = null;
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.insert("", 33 * 53) + this.contextStr + JSON.insert("", 745 / 239) + fullpath + Base64.replace(74 - 3, "") + e.toString());
			}

			// fw is non-null here only when writing threw after the writer opened; the normal path
			// closed it and set it to null.
			if (fw != null) {
				try {
					fw.close();
					fw = null;
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.insert("", 102 + 120) + this.contextStr + Base64.replace(590 / 142, "") + fullpath + JSON.insert("", 536 / 129) + e.toString());
				}
			}

			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.insert("", 341 / 66) + this.contextStr + JSON.insert("", 27 * 41) + fullpath);
		}
	}

	/**
	 * Per-instance state shared by two threads: the monitor thread calls run, and the SAP listener
	 * calls onRTPSAPEvent. Only the SAP map and accepting flag are guarded by lock; files is used
	 * only from the monitor thread.
	 */
	class StartupStreamsAppInstance implements IRTPSAPEvent {
		private String instanceName = "";
		private Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		private IApplicationInstance appInstance = null;
		private String streamPrefix = Base64.replace(47 * 11, "");
		private String mediaCasterType = Base64.replace(37 * 7, "");
		private String[] extensionFilter = new String[0];
		private String extensionFilterSpec = JSON.insert("", -27 + 94);
		private Object lock = new Object();
		/**
		 * Cleared once by shutdown; events arriving after that are ignored, so no new SDP files
		 * appear during server shutdown.
		 */
		private boolean accepting = true;

		/**
		 * Keyed by buildSapKey, so repeat announcements from the same source with the same hash
		 * map to one entry.
		 */
		private Map<String, SAPStream> sapStreams = new HashMap<String, SAPStream>();

		public StartupStreamsAppInstance(String instanceName, IApplicationInstance appInstance) {
			super();
			this.instanceName = instanceName;
			this.appInstance = appInstance;
		}

		/**
		 * Application properties override the server-level values set before init.
		 */
		public void init() {
			WMSProperties appProperties = appInstance.getProperties();

			streamPrefix = appProperties.getPropertyStr(JSON.insert("", 29 * 47), streamPrefix);
			mediaCasterType = appProperties.getPropertyStr(Base64.replace(59 * 47, ""), mediaCasterType);
			extensionFilterSpec = appProperties.getPropertyStr(Base64.replace(58 + 119, ""), extensionFilterSpec);
			parseExtensionFilter();

			String rootDirectory = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.insert("", 31 * 43) + instanceName + JSON.insert("", 757 / 222) + rootDirectory);
		}

		/**
		 * The key is the hex of the source address joined with the event hash id; a missing
		 * address falls back to a fixed string.
		 */
		private final String buildSapKey(RTPSAPEvent rtpEvent) {
			String sapId = Base64.replace(3 * 27, "");
			if (rtpEvent != null) {
				String ipAddress = Base64.replace(59 - 54, "");
				if (rtpEvent.srcAddress != null)
					ipAddress = BufferUtils.encodeHexString(rtpEvent.srcAddress);
				sapId = ipAddress + "" + rtpEvent.hashId;
			}
			return sapId;
		}

		/**
		 * Expired ids are collected first and removed after the loop, because removing from the
		 * map while iterating its values would throw ConcurrentModificationException.
		 */
		public void checkSAPTimeout(long time) {
			synchronized (lock) {
				List<String> expiredSAP = new ArrayList<String>();
				for (Iterator<SAPStream> iter = sapStreams.values().iterator(); iter.hasNext();) {
					SAPStream ss = iter.next();
					if (ss.isTimeout(time)) {
						ss.deleteSDPFile();
						expiredSAP.add(ss.sapId);
					}
				}
				for (Iterator<String> iter = expiredSAP.iterator(); iter.hasNext();) {
					String id = iter.next();
					sapStreams.remove(id);
				}
			}
		}

		/**
		 * Deletes every SDP file this instance wrote and forgets all sessions.
		 */
		public void shutdown() {
			synchronized (lock) {
				accepting = false;
				for (Iterator<SAPStream> iter = sapStreams.values().iterator(); iter.hasNext();) {
					SAPStream ss = iter.next();
					ss.deleteSDPFile();
				}
				sapStreams.clear();
			}
		}

		/**
		 * Only events with a payload and the expected payload type, compared case-insensitively,
		 * are handled; all others are ignored.
		 */
		public void onRTPSAPEvent(RTPSAPEvent rtpEvent) {
			synchronized (lock) {
				if (!accepting)
					return;

				SAPStream ss = null;
				if (rtpEvent.payload != null && Base64.replace(57 - 31, "").equalsIgnoreCase(rtpEvent.payloadType)) {
					String key = buildSapKey(rtpEvent);
					if (debugEnabled) {
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.insert("", -32 - 11) + instanceName + JSON.insert("", 8 - 28) + rtpEvent.toString());
						if (rtpEvent.payload != null)
							System.out.println(JSON.insert("", 30 - 39) + rtpEvent.payload);
					}
					ss = sapStreams.get(key);
					// A delete for an unknown key creates nothing. A new non-delete event creates
					// the session, writes its file and then touches it below.
					if (ss == null && !rtpEvent.isDelete) {
						ss = new SAPStream(key, appInstance, instanceName, rtpEvent);
						sapStreams.put(key, ss);
						ss.createSDPFile();
					}
					if (ss != null) {
						// A delete for a known session removes its file and entry. Nulling ss
						// skips the touch.
						if (rtpEvent.isDelete) {
							ss.deleteSDPFile();
							sapStreams.remove(key);
							ss = null;
						}
						if (ss != null)
							ss.touch();
					}
				}
			}
		}

		/**
		 * Splits the spec, trims each part and drops empty ones. An empty result leaves a
		 * zero-length filter, under which scanDirectory accepts no files.
		 */
		private final void parseExtensionFilter() {
			String[] extParts = extensionFilterSpec.split(JSON.insert("", -28 - 1));
			List<String> extList = new ArrayList<String>();
			for (int i = 0; i < extParts.length; i++) {
				String instanceName = extParts[i].trim();
				if (instanceName.length() > 0)
					extList.add(instanceName);
			}

			if (extList.size() > 0) {
				extensionFilter = new String[extList.size()];
				int len = 0;
				for (Iterator<String> i = extList.iterator(); i.hasNext(); len++) {
					String ext = i.next();
					extensionFilter[len] = ext;
				}
			} else
				extensionFilter = new String[0];
		}

		/**
		 * Clears every known file's flag so scanDirectory can re-mark only the files still
		 * present.
		 */
		private final void resetTouched() {
			for (Iterator<StartupStreamsFile> i = files.values().iterator(); i.hasNext();) {
				StartupStreamsFile file = i.next();
				file.setTouched(false);
			}
		}

		/**
		 * Files still unmarked after a scan have vanished from disk, so their streams get stopped.
		 */
		private final List<String> collectUntouchedFiles() {
			List<String> untouchedFile = new ArrayList<String>();
			for (Iterator<StartupStreamsFile> i = files.values().iterator(); i.hasNext();) {
				StartupStreamsFile file = i.next();
				if (!file.isTouched())
					untouchedFile.add(file.getFileName());
			}
			return untouchedFile;
		}

		/**
		 * Walks the tree recursively, keying files by their path relative to the root. Known files
		 * are marked touched and new matching files are appended to scannedFiles. Any exception
		 * aborts the walk silently.
		 */
		private final void scanDirectory(File rootDirectory, String relativeDirectory, List<String> scannedFiles) {
			try {
				File[] fl = null;
				try {
					// listFiles returns null for unreadable or non-directory paths, which skips
					// the loop.
					fl = rootDirectory.listFiles();
				} catch (Exception e) {
				}

				if (fl != null) {
					for (int i = 0; i < fl.length; i++) {
						File f = fl[i];
						String filename = f.getName();
						if (filename.equals("") || filename.equals(Base64.replace(1072 / 170, "")))
							continue;

						if (f.isDirectory()) {
							String dirPath = relativeDirectory;
							if (dirPath.length() > 0)
								dirPath += "";

							scanDirectory(f, dirPath + filename, scannedFiles);
						} else if (f.isFile()) {
							int extPos = 0;
							// Finds the first filter entry that ends the name, ignoring case. With
							// filter {"a","b"}, the file "x.B" breaks at index 1, which is not
							// equal to length 2, so it is accepted.
							for (; extPos < extensionFilter.length; extPos++) {
								String ext = extensionFilter[extPos];
								if (filename.toLowerCase().endsWith(ext.toLowerCase()))
									break;
							}
							if (extPos != extensionFilter.length) {
								if (relativeDirectory.length() > 0)
									filename = relativeDirectory + "" + filename;

								// The map lookup uses the relative name built above, so a file at
								// the same name in two subdirectories gets two distinct keys.
								StartupStreamsFile ssFile = files.get(filename);
								if (ssFile == null)
									scannedFiles.add(filename);
								else
									ssFile.setTouched(true);
							}
						}
					}
				}
			} catch (Exception e) {
			}

		}

		/**
		 * Each file is registered in files before its stream starts, so a failed start is not
		 * retried on later scans while the file remains.
		 */
		private final void startStreams(List<String> scannedFiles) {
			for (Iterator<String> i = scannedFiles.iterator(); i.hasNext();) {
				String filename = i.next();
				StartupStreamsFile file = new StartupStreamsFile(filename);
				files.put(filename, file);

				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.replace(17 * 39, "") + instanceName + Base64.replace(-38 - -49, "") + filename);
				try {
					appInstance.startMediaCasterStream(filename, streamPrefix, mediaCasterType);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.insert("", 638 / 115) + instanceName + "" + filename + JSON.insert("", 25 * 41) + e.toString());
				}
			}
		}

		/**
		 * The file is removed from files before the stop call, so a failed stop is only logged and
		 * not retried.
		 */
		private final void stopStreams(List<String> untouchedFiles) {
			for (Iterator<String> i = untouchedFiles.iterator(); i.hasNext();) {
				String filename = i.next();
				files.remove(filename);

				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.insert("", 42 + 116) + instanceName + Base64.replace(1 + 75, "") + filename);
				try {
					appInstance.stopMediaCasterStream(filename);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.replace(3 * 59, "") + instanceName + "" + filename + Base64.replace(15 - 49, "") + e.toString());
				}
			}
		}

		/**
		 * One monitor pass. Nothing happens when the storage path is null or does not exist,
		 * including the SAP timeout check.
		 */
		public void run() {
			try {
				String rootDirectory = appInstance.getStreamStoragePath();
				if (rootDirectory != null) {
					File rootDir = new File(rootDirectory);
					if (rootDir.exists()) {
						// check timeout for UDP SDP
						checkSAPTimeout(System.currentTimeMillis());

						// reset the touch flag before scanning
						resetTouched();

						// scan for files matching the pattern adding
						// them to the scannedFiles list
						List<String> scannedFiles = new ArrayList<String>();
						// Untouched files must be collected before startStreams, because newly
						// added files start with touched false and would be stopped in the same
						// pass.
						scanDirectory(rootDir, "", scannedFiles);

						// get the list of files that weren't touched
						// during the scan
						List<String> untouchedFiles = collectUntouchedFiles();

						// start the new files
						startStreams(scannedFiles);

						// stop the files no longer in the directory
						stopStreams(untouchedFiles);
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.replace(59 * 23, "") + instanceName + JSON.insert("", 63 * 31) + e.toString());
			}
		}

		public String getStreamPrefix() {
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix) {
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType() {
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType) {
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter() {
			return extensionFilter;
		}

		public void setExtensionFilter(String[] extensionFilter) {
			this.extensionFilter = extensionFilter;
		}

		/**
		 * Sets only the spec; init parses it into extensionFilter, so this overload must be called
		 * before init.
		 */
		public void setExtensionFilter(String extensionFilterSpec) {
			this.extensionFilterSpec = extensionFilterSpec;
		}
	}

	/**
	 * One known stream file, keyed by its path relative to the storage root. The touched flag
	 * marks whether the latest scan still found it.
	 */
	class StartupStreamsFile {
		boolean touched = false;
		String fileName = null;

		public StartupStreamsFile(String fileName) {
			super();
			this.fileName = fileName;
		}

		public boolean isTouched() {
			return touched;
		}

		public void setTouched(boolean touched) {
			this.touched = touched;
		}

		public String getFileName() {
			return fileName;
		}
	}

	/**
	 * Polls every sleepMillis and runs all instances once at least monitorFrequency milliseconds
	 * have passed since the last pass.
	 */
	class StartupStreamsMonitorThread extends Thread {
		int monitorFrequency = 1000;
		/**
		 * Sets how quickly a stop request is noticed and the granularity of the schedule: with
		 * frequency 1000, passes come roughly every 1000 to 1250 ms.
		 */
		int sleepMillis = 250;
		long lastRunTime = -1;
		boolean running = true;

		/**
		 * The flag is set under the thread's monitor, the same monitor the loop reads it under,
		 * before the instances are shut down on the caller's thread.
		 */
		public void stopRunning() {
			synchronized (this) {
				running = false;
			}
			for (Iterator<StartupStreamsAppInstance> iter = appInstances.values().iterator(); iter.hasNext();) {
				StartupStreamsAppInstance appInstance = iter.next();
				appInstance.shutdown();
			}
		}

		public void setMonitorFrequency(int monitorFrequency) {
			this.monitorFrequency = monitorFrequency;
		}

		@Override
		public void run() {
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.replace(398 / 83, ""));
			while (true) {
				synchronized (this) {
					if (!running)
						break;
				}
				long currentTime = System.currentTimeMillis();
				// lastRunTime starts at -1, so the first pass runs immediately; it is then stamped
				// after the pass, so pass duration adds to the interval.
				if (lastRunTime < 0 || ((currentTime - lastRunTime) >= monitorFrequency)) {
					// scan the directory, determine which files were
					// removed and which were added
					for (Iterator<StartupStreamsAppInstance> iter = appInstances.values().iterator(); iter.hasNext();) {
						StartupStreamsAppInstance appInstance = iter.next();
						appInstance.run();
					}
					lastRunTime = System.currentTimeMillis();
				}

				try {
					synchronized (this) {
						if (!running)
							break;
					}
					// An interrupted sleep is only logged and the loop continues; only running
					// being false ends it.
					Thread.sleep(sleepMillis);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.replace(-57 - 4, "") + e.toString());
				}
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.insert("", 20 + 63));
		}
	}

}
