/*
 * Pulls an RTP stream into the server for one media caster and keeps it running. init reads
 * properties, loads a session description data provider by class name and calls connect, which
 * hands a Reconnector to the virtual host's thread pool. The Reconnector retries getStreamInfo and
 * openRTPSession until a session exists or a connection is no longer wanted. doWatchdog watches
 * the newest play packet's sequence number and calls forceReset when it stalls for longer than
 * streamTimeout. Session state is guarded by lock, while reconnectPending and watchdogRunning use
 * flagLock; where both are held, lock is always taken first.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * The session is rebuilt by closeRTPSession followed by scheduleReconnect, both from forceReset,
 * whether the provider's disconnect callback or the watchdog triggers it.
 */
public class RTPMediaCaster extends MediaCaster
{
	private static final Class			logClass										= RTPMediaCaster.class;

	/**
	 * Values returned by getRTPRequestTransportMode; init overwrites the UDP default with the
	 * application instance's setting.
	 */
	public static final int				RTSPTRANSPORTMODE_UNKNOWN						= 0;
	public static final int				RTSPTRANSPORTMODE_INTERLEAVE					= 1;
	public static final int				RTSPTRANSPORTMODE_UDP							= 2;
	public static final int				RTSPTRANSPORTMODE_TUNNEL						= 3;

	/**
	 * True from scheduleReconnect until the Reconnector ends, so at most one Reconnector is queued
	 * or running at a time.
	 */
	private boolean									reconnectPending				= false;
	/**
	 * Set only while doWatchdog runs its check; the Reconnector keeps sleeping rather than
	 * attempting while it is true.
	 */
	private boolean									watchdogRunning					= false;
	private Object									flagLock						= new Object();
	
	private String									streamName						= null;

	/**
	 * Cleared by disconnect; the Reconnector and onDisconnect read it so that no reconnect follows
	 * an explicit disconnect.
	 */
	private boolean									connectRequested				= false;
	/**
	 * Non-null only after openRTPSession has fully set up, played and recorded the stream; the
	 * Reconnector treats non-null as success.
	 */
	private RTPSession								session							= null;

	private IRTPSessionDescriptionDataProvider	dataProvider					= null;
	private IRTPSessionDescriptionSessionHandler	sessionHandler					= new RTPSessionDescriptionSessionHandler();
	private String									dataProviderClassName	= JSON.insert("", 7 * 43);
	/**
	 * Turned off after a failed port check so repeated retries do not log the same warnings, and
	 * turned back on after a successful connect.
	 */
	private boolean									portWarningsEnabled		= true;
	/**
	 * Counts Reconnector runs over the caster's lifetime and is used only in their log lines.
	 */
	private int	reconnectCount	= 0;
	private int									transportMode					= RTSPTRANSPORTMODE_UDP;

	public RTPMediaCaster()
	{
		super();

		mediaCasterType = 3;
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.insert("", 45 * 7)+hashCode()+"");
	}

	// MediaCaster

	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String restURL, String restUsername)
	{
		// Properties are read with the current values as defaults, and the provider is loaded
		// before connect so the first reconnect attempt can query it.
		super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, restURL, restUsername);
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.insert("", 217 / 62)+hashCode()+"");
		
		transportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();

		streamTimeout = getProperties().getPropertyInt(Base64.replace(55 * 21, ""), streamTimeout);
		dataProviderClassName = getProperties().getPropertyStr(Base64.replace(341 / 89, ""), dataProviderClassName);

		initDataProvider();

		this.streamName = restURL;
		connect();
	}

	/**
	 * If the class cannot be loaded or instantiated, the error is logged and dataProvider stays
	 * null, so getStreamInfo then returns null.
	 */
	private final void initDataProvider()
	{
		try
		{
			Class<?> cls = Class.forName(dataProviderClassName);
			if (cls != null)
			{
				synchronized(lock)
				{
					dataProvider = (IRTPSessionDescriptionDataProvider)cls.newInstance();
					dataProvider.init(this);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 29 * 11), JSON.insert("", 79 + 43), getContextStr(), dataProviderClassName, e.toString()));
		}
	}

	/**
	 * Delegates to the provider, passing sessionHandler so the provider can report disconnects
	 * back through onDisconnect.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int streamIdx)
	{
		if (dataProvider != null)
			return dataProvider.getSessionDescriptionData(this.getAppInstance(), streamName, streamIdx, sessionHandler, this);

		return null;
	}
	
	public void onSessionStart(RTPSession rtpSession)
	{
		if (dataProvider != null)
			dataProvider.sessionStart(rtpSession);
	}
	
	/**
	 * Called under lock from the Reconnector; any existing session is closed first, so at most one
	 * session belongs to this caster.
	 */
	public void openRTPSession(RTPSessionDescriptionData sessionDescriptionData)
	{
		synchronized(lock)
		{
			if (session != null)
				closeRTPSession();

			String sdpData = sessionDescriptionData.getSessionDescriptionData();

			IApplicationInstance appInstance = this.getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			// The id is reserved before the session exists and is released at the end if no
			// session results.
			String sesionId = rtpSessions.getNextSessionId();

			// A stream context can override the timeout and reconnect wait, with the current
			// values passed as fallbacks.
			MediaCasterStreamContext streamContext = sessionDescriptionData.getRTPStreamContext();
			if (streamContext != null)
			{
				this.setStreamTimeout(streamContext.streamTimeout.get(streamTimeout));
				this.setReconnectWaitTime(streamContext.reconectWaitTime.get(reconnectWaitTime));
			}

			String sessionLabel = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
			RTPStream rtspStream = RTPUtils.decodeStreamInfo(appInstance, sessionDescriptionData.getRTPStreamContext(), rtpContext, sessionLabel, sdpData);
			rtspStream.setRTSPPull(sessionDescriptionData.isPortsNegotiated());

			// leaving this block skips session creation; the reserved session id is released below
			createSession:
			{
				// Only when the provider has not negotiated ports are the incoming UDP ports
				// checked here; every track is validated before any pair is acquired, so a single
				// bad port reserves nothing.
				if(!sessionDescriptionData.isPortsNegotiated())
				{
					boolean portsAvailable = true;
					List<String> trackNames = rtspStream.getTrackNames();
					for(String trackName : trackNames)
					{
						RTPTrack rtpTrack = rtspStream.getTrack(trackName);
						if (rtpTrack == null)
							continue;

						int rtpPort = rtpTrack.getRTPInPortNum();
						int rtcpPort = rtpTrack.getRTCPInPortNum();

						boolean isRTPPortValid = true;
						boolean isRTCPPortValid = true;
						if (rtpPort > 0)
							isRTPPortValid = appInstance.isRTPIncomingDatagramPortValid(rtpPort);
						// The RTCP port is checked only for tracks that use RTCP; a port of zero
						// or less skips its check and counts as valid.
						if (rtpTrack.isRTCP() && rtcpPort > 0)
							isRTCPPortValid = appInstance.isRTPIncomingDatagramPortValid(rtcpPort);

						if(!isRTPPortValid)
						{
							if(portWarningsEnabled)
								WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.replace(1278 / 200, "")+sessionLabel+JSON.insert("", 924 / 230)+rtpPort);
							portsAvailable = false;
						}

						if(!isRTCPPortValid)
						{
							if(portWarningsEnabled)
								WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.replace(9 * 43, "")+sessionLabel+JSON.insert("", 899 / 161)+rtcpPort);
							portsAvailable = false;
						}	
					}

					if(portsAvailable)
					{
						for(String trackName : trackNames)
						{
							RTPTrack rtpTrack = rtspStream.getTrack(trackName);
							if (rtpTrack == null)
								continue;
			
							int rtpPort = rtpTrack.getRTPInPortNum();
							if (rtpPort > 0)
								rtpContext.acquireUDPPortPair(rtpPort);
						}
					}
					else
					{
						portWarningsEnabled = false;
						break createSession;
					}
				}

				// The session is registered before the stream is announced; if the stream never
				// comes to exist, it is removed again by id.
				RTPSession rtpSession = new RTPSession(sesionId);
				rtpSessions.addSession(rtpSession);

				rtspStream.setMode(2);
				rtpSession.addRTSPStream(rtspStream);
				rtpSession.setAppInstance(appInstance);

				rtspStream.setAppName(appInstance.getApplication().getName());
				rtspStream.setAppInstanceName(appInstance.getName());
				String[] streamNameArray = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());

				String streamNameOnly = streamNameArray[0];
				String streamExtOnly = streamNameArray[1];

				rtspStream.setStreamName(streamNameOnly);
				rtspStream.setStreamNameLogging(streamNameOnly);
				rtspStream.setStreamExt(streamExtOnly);
				rtspStream.setStreamType(mediaCasterDef.getStreamType());
				rtspStream.setCheckSSRC(false);
				rtspStream.setCheckIpAddr(true);

				rtpSessions.notifySessionCreate(appInstance, rtpSession);		// notify session create

				RTPRequestStatus requestStatus = new RTPRequestStatus();

				// announce may already create the stream, so createStream runs only when it did
				// not; the second check catches a failed creation.
				rtspStream.announce(requestStatus);

				if (!rtspStream.streamExists())
					rtspStream.createStream(requestStatus);

				if (rtspStream.streamExists())
				{
					this.setStream(rtspStream.getStream());

					List<String> trackNames = rtspStream.getTrackNames();
					for(String trackName : trackNames)
					{
						RTPTrack rtpTrack = rtspStream.getTrack(trackName);
						
						if (rtpTrack == null)
							continue;
						
						rtpTrack.setup(requestStatus, null);
						rtpTrack.play(requestStatus, false);
					}
					
					rtspStream.record(requestStatus);
					
					rtspStream.getMetadataPacket();

					// Assigned only after tracks are set up and playing and recording has begun,
					// so a failure earlier leaves session null.
					this.session = rtpSession;
					onSessionStart(rtpSession);
				}
			}

			// For example, with a port failure or no stream after createStream, session is still
			// null here because closeRTPSession cleared it at the start.
			if(this.session == null)
				rtpSessions.removeSession(sesionId);
		}
	}

	/**
	 * The provider is told to stop even when no session exists; the live stream packetizer is
	 * removed by the stream's name before the stream is detached.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.replace(69 + 94, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+"");
		synchronized(lock)
		{
			if (dataProvider != null)
				dataProvider.sessionStop(session);

			RTPSession rtpSession = session;
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = this.getAppInstance();

				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				rtpContext.shutdownRTPSession(rtpSession);

				IMediaStream stream = this.getStream();

				if (stream != null)
				{
	        			appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
				}

				setStream(null);
			}

			// Resetting the missing time and last sequence to -1 makes the watchdog start fresh on
			// the next session.
			session = null;
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

	/**
	 * Always returns true; the actual connection happens asynchronously in the Reconnector.
	 */
	public boolean connect()
	{
		synchronized(lock)
		{
			connectRequested = true;

			scheduleReconnect();

			return true;
		}
	}

	/**
	 * flagLock is released before submitting the Reconnector, and a call while one is pending does
	 * nothing.
	 */
	private final void scheduleReconnect()
	{
		boolean schedule = false;
		synchronized(flagLock)
		{
			if (!reconnectPending)
			{
				reconnectPending = true;
				schedule = true;
			}
		}

		if (schedule)
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
	}

	// MediaStreamPlay

	@SuppressWarnings("unused")
	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	@SuppressWarnings("unused")
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	// RTPSessionDescriptionSessionHandler

	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		/**
		 * Ignored once disconnect has cleared connectRequested, so a late disconnect callback does
		 * not restart the stream.
		 */
		public void onDisconnect()
		{
			synchronized(lock)
			{
				if(connectRequested)
					forceReset();
			}
		}
	}

	public void sessionOpened(@SuppressWarnings("unused") IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.insert("", 11 - -1));
	}

	public void sessionClosed(@SuppressWarnings("unused") IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.replace(49 + 108, ""));
	}

	// MediaCaster

	public void disconnect()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.replace(75 + 125, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+"");

			// Clearing the flag first makes a pending Reconnector exit at its next check instead
			// of reopening the session.
			connectRequested = false;
			this.setStreamRunning(false);
			closeRTPSession();
		}
	}

	/**
	 * Closes the session and queues a reconnect; if a Reconnector is already pending, only the
	 * close takes effect.
	 */
	@Override
	public void forceReset()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.replace(54 - 32, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.replace(572 / 139, ""));

			this.setStreamRunning(false);

			closeRTPSession();

			scheduleReconnect();
		}
	}

	/**
	 * Timecodes are reset only when the stream supports timecode control; otherwise a warning is
	 * logged.
	 */
	public void resetStreamTimecodes()
	{	
		IMediaStream stream = this.getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(JSON.insert("", 31 * 9));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.replace(53 - 34, ""));
		}
	}

	/**
	 * The wait flag is ignored; shutdown is a plain disconnect.
	 */
	public void shutdown(@SuppressWarnings("unused") boolean waitForShutdown)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.replace(-17 - -52, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+JSON.insert("", 41 - -34)+streamName);
		disconnect();
	}

	/**
	 * Skipped while a reconnect is pending, and watchdogRunning brackets the check so the
	 * Reconnector does not attempt during it; an exception is logged and the result stays false.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(flagLock)
		{
			if(reconnectPending)
				return false;

			watchdogRunning = true;
		}

		boolean resetSuccess = false;
		try
		{
			resetSuccess = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace(83 + 113, ""), JSON.insert("", 49 - 19), getContextStr(), e.toString()));
		}

		synchronized(flagLock)
		{
			watchdogRunning = false;
		}

		return resetSuccess;
	}

	/**
	 * Returns false on every path, and a reset it decides on is carried out through forceReset.
	 * The provider's doIdle may ask to skip the check, in which case reason 0 is recorded with the
	 * time.
	 */
	public boolean doWatchdogInternal()
	{
		boolean skipWatchDog = false;
		synchronized(lock)
		{
			if(dataProvider != null)
				skipWatchDog = dataProvider.doIdle(this);
		}

		if(this.validateMediaCaster())
		{
			boolean streamReset = false;
			int reason = 0;
			long currentTime = System.currentTimeMillis();
			if (!skipWatchDog)
			{
				long streamDiff = 0;
	
				// Reason codes as set here: 1 when the timeout is zero or less, 6 with no session,
				// 4 with no stream, 100 when the stream is healthy, and 101 while it is stale.
				if (streamTimeout <= 0)
					reason = 1;
				else
				{
					synchronized(lock)
					{
						if (session == null)
							reason = 6;
						else
						{
							IMediaStream mediaStream = this.getStream();
							if (mediaStream == null)
								reason = 4;
							else
							{
								reason = 100;

								boolean streamMissing = false;

								List<AMFPacket> playPackets = mediaStream.getPlayPackets();
								if (playPackets.size() == 0)
									streamMissing = true;
								else
								{
									// the stream counts as missing when the newest packet has not changed since the last check
									AMFPacket videoPacket = playPackets.get(playPackets.size()-1);

									// For example, a newest packet with sequence 57 on two checks
									// in a row marks the stream missing on the second check.
									long streamSeq = videoPacket.getSeq();
									if (streamSeq != streamLastSeq)
										streamLastSeq = streamSeq;
									else
										streamMissing = true;
								}

								if (streamMissing)
								{
									reason = 101;
									// With streamTimeout 12000, a first miss at 1000 ms records
									// 1000, and a still-missing check at 14000 gives a difference
									// of 13000, which exceeds 12000 and triggers a reset.
									if (streamMissingTime == -1)
										streamMissingTime = currentTime;
									else
									{
										streamDiff = currentTime-streamMissingTime;
										if (streamDiff > streamTimeout)
											streamReset = true;
									}
								}
								else
									streamMissingTime = -1;

								if (streamReset)
								{
									// resetMediaCaster from the base class decides whether this
									// reset may proceed; if it refuses, the missing time is kept
									// and the next check tries again.
									if (resetMediaCaster())
									{
										WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.insert("", -20 - 2)+hashCode()+""+appInstance.getContextStr()+""+streamName+JSON.insert("", 12 + 23)+streamTimeout+JSON.insert("", 852 / 248)+streamDiff+Base64.replace(35 + 11, "")+reason);
										this.setStreamRunning(false);

										setStreamTimeoutLastReset(currentTime);
										forceReset();
									}
								}
								else if (!streamMissing)
									this.setStreamRunning(true);						
							}
						}
					}
				}
			}

			// Recorded on every validated pass, including skipped ones, so the last reason and
			// time always reflect the latest check.
			setStreamTimeoutReason(reason);
			setStreamTimeoutLastTime(currentTime);
		}

		return false;
	}

	/**
	 * Runs on the thread pool, one instance per scheduleReconnect that found no pending reconnect,
	 * and retries until success, cancellation or an exception.
	 */
	class Reconnector implements Runnable
	{
		private RTPMediaCaster caster = null;

		public Reconnector(RTPMediaCaster caster)
		{
			this.caster = caster;
		}

		public void run()
		{
			// A local copy of the counter is taken under lock so the log lines at the start and
			// end of the run show the same number.
			int reconnectCount = 0;
			
			synchronized(lock)
			{
				RTPMediaCaster.this.reconnectCount++;
				reconnectCount = RTPMediaCaster.this.reconnectCount;
			}

			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.insert("", 25 * 33)+caster.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.replace(628 / 166, "")+reconnectCount);

			try
			{
				int streamIdx = 0;
				resetStreamTimecodes();
				
				synchronized(lock)
				{
					setStreamRunning(false);
				}

				while(true)
				{
					long attemptTime = System.currentTimeMillis();

					// The delay is at least 100 ms, so a zero delay from getReconnectDelay still
					// waits 100 ms between attempts.
					int reconnectDelay = Math.max(getReconnectDelay(attemptTime), 100);
					WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 57 - -12)+reconnectDelay);
					
					if(reconnectDelay > 0)
						Thread.sleep(reconnectDelay);
					
					// continue returns to the top of the loop, so the thread sleeps again before
					// rechecking.
					synchronized(flagLock)
					{
						// pause until the watchdog is finished
						if(watchdogRunning)
							continue;
					}
					
					// Validity is read before the locked section and applied there together with
					// connectRequested.
					boolean playlistValid = getMediaCasterStreamItem().isValid();
					attemptTime = System.currentTimeMillis();
					setConnectLastAttempt(attemptTime);

					resetStreamTimeout();

					synchronized(lock)
					{
						// stop retrying once a connection is no longer wanted or the item is invalid
						if((caster == null) || !connectRequested || !playlistValid)
						{
							synchronized (flagLock)
							{
								reconnectPending = false;
							}
							break;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(caster);

						RTPSessionDescriptionData sessionDescriptionData = null;
						try
						{
							// A provider failure or an invalid description is logged or skipped,
							// and the loop continues to the failure notice.
							sessionDescriptionData = getStreamInfo(streamName, streamIdx);
							if(sessionDescriptionData.isValid())
								openRTPSession(sessionDescriptionData);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPMediaCaster.logClass).error(String.format(JSON.insert("", 295 / 47), Base64.replace(31 * 25, ""), getContextStr(), e.toString()));
							e.printStackTrace();
						}
						// Each attempt asks the provider for the next index, so successive retries
						// pass 0, 1, 2 and so on.
						streamIdx++;

						if(session != null)
						{
							setConnectLastSuccess(attemptTime);

							synchronized (flagLock)
							{
								reconnectPending = false;
							}

							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(caster);

							// Re-enabled after success so a later port problem is logged again.
							portWarningsEnabled = true;
							
							break;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(caster);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.logClass).error(String.format(JSON.insert("", 49 * 21), JSON.insert("", 49 - 3), getContextStr(), e.toString()));
				e.printStackTrace();
				// Clearing the pending flag lets a later forceReset or connect schedule a new
				// Reconnector after this one fails.
				synchronized (flagLock)
				{
					reconnectPending = false;
				}
			}

			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.replace(1193 / 220, "")+caster.hashCode()+""+appInstance.getContextStr()+""+streamName+JSON.insert("", 61 * 3)+reconnectCount);			
		}
	}
	
	// RTPMediaCaster

	public int getRTPRequestTransportMode()
	{
		// One of the RTSPTRANSPORTMODE values unless a caller has set something else.
		return transportMode;
	}
	
	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}
}
