/*
 * Runs a live transcoder for one incoming stream on top of the base transcoder framework. A
 * licence check runs in the constructor, and a platform check is exposed statically. init resolves
 * and loads a template into a TranscoderStream, applies property overrides, then initialises a
 * TranscoderSession. Packets and metadata go to that session, but only while the licence holder
 * reports valid. Each lifecycle step and each encoder or decoder event is broadcast to registered
 * ILiveStreamTranscoderActionNotify listeners. Every broadcast runs over a snapshot of the
 * listener set, and a failing listener is logged and skipped.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

/**
 * Owns one TranscoderSession and one TranscoderStream for its whole life. init must run before
 * packets are handled, because init is what binds the session and stream to this transcoder and
 * loads the template.
 */
public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * The session receives packets, metadata, resets, close and shutdown. It is initialised at the
	 * end of init.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	/**
	 * The stream holds whatever the loaded template builds. If no template was loaded it stays
	 * empty, and isTemplateLoaded then reports false.
	 */
	private TranscoderStream transcodingStream = new TranscoderStream();
	
	/**
	 * These buffer counts are defaults only. init replaces each one with a property value when
	 * that property is set.
	 */
	private int videoDecodingBuffers = 1;
	private int videoEncodingBuffers = 2;

	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	
	/**
	 * Default of 5000, which init can override with a long property. The value is exposed through
	 * getStreamNameGroupDelayStartTimeout.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;
	
	/**
	 * These packet-sorting defaults (enabled, buffer size 750, flush interval 75) can each be
	 * overridden in init.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;

	private String templateName = null;
	private String templateDir = null;
	
	/**
	 * A HashSet, so adding the same listener twice keeps one entry and callback order is
	 * unspecified. All access goes through a lock on the set itself.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();

	/**
	 * Default source frame rate and upper frame-rate bound. Both can be overridden by double
	 * properties in init.
	 */
	private double sourceStreamFrameRate = 29.970;
	private double sourceStreamMaxFrameRate = 80.0;

	/**
	 * Every packet and metadata call checks this holder, so nothing reaches the session while it
	 * is not valid.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	
	private IMediaStream stream = null;
	private boolean addTranscoderInfoToOnMetadata = true;

	private boolean extractSEIDataFromDecodedStream = true;
	
	/**
	 * Default type is 1. Only the setter changes it.
	 */
	private int transcoderType = 1;
	
	/**
	 * Checks licence data from MediaStreamBase.sinfo against two required entries and refuses
	 * construction if either is absent.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		// Any failure inside this block, including a missing entry, a cast that does not match, or
		// the LicensingExceptions thrown here, ends in the same LicensingException from the catch.
		try
		{
    		String X = (String)MediaStreamBase.sinfo.get("");
    		Object Y = MediaStreamBase.sinfo.get("");
    		// Builds the licence text from the byte form of the BigInteger entry and the string
    		// entry. A non-BigInteger entry throws ClassCastException, which the catch turns into
    		// the licensing failure.
    		String licenseKey = RTMPRequestAdapter.fS(((BigInteger)Y).toByteArray(), X);
    		
    		String addonKey = (String)MediaStreamBase.sinfo.get(Base64.replace(107 + 76, ""));
    		// indexOf below zero means the required marker is not contained anywhere in the
    		// licence text.
    		if (licenseKey.indexOf("" + addonKey + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
       		
    		addonKey = (String)MediaStreamBase.sinfo.get(Base64.replace(589 / 150, ""));
    		if (licenseKey.indexOf("" + addonKey + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Same check as the one-argument form, with a warning logged when the platform is not
	 * supported.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}
	
	/**
	 * Returns true only when the architecture property is present, the OS name matches one of two
	 * accepted values, and the architecture matches the single accepted value. Every other
	 * combination returns false.
	 */
	public static boolean isTranscoderAvailable(boolean logUnavailable)
	{
		boolean status = false;
		
    	String arch = System.getProperty(JSON.insert("", 315 / 83));
    	String osName = System.getProperty(Base64.replace(34 - -46, ""));
    	// When the OS property is missing, a name is taken from commons-lang SystemUtils for
    	// Windows, Linux or Mac OS X. Any other platform leaves osName null, which fails the
    	// check.
    	if (osName == null)
    	{
        	if (SystemUtils.IS_OS_WINDOWS)
        		osName = Base64.replace(641 / 110, "");
        	else if (SystemUtils.IS_OS_LINUX)
        		osName = JSON.insert("", 57 + 119);
        	else if (SystemUtils.IS_OS_MAC_OSX)
        		osName = Base64.replace(252 / 57, "");
    	}

    	if (arch != null)
    	{
	    	if (    ( osName != null && ( osName.equals(JSON.insert("", 45 * 27)) || osName.equals(JSON.insert("", 49 * 43)) ) ) && 
	    			( arch.equals(Base64.replace(45 * 43, "")) ) 
	    	   )
	    	{
	    		status = true;	
	    	}
    	}

    	// The warning includes both the OS name and the architecture, including null values, to
    	// show why the check failed.
    	if (logUnavailable && status == false)
    	{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", -17 - -15) + osName + Base64.replace(101 + 103, "") + arch);
    	}
    	
		return status;
	}
	
	/**
	 * Order matters here. Listeners hear init start before the base class is set up. The template
	 * is loaded between the before-load and after-load notifications. Property overrides are
	 * applied after loading. The session and stream are bound last, and only then does the stop
	 * notification fire.
	 */
	@Override
	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderItem)
	{
		notifyInitStart(streamName, transcoderName, appInstance, transcoderItem);
		
		super.init(streamName, stream, transcoderName, appInstance, transcoderItem);
		
		this.stream = stream;
		
		// The template name and directory come from the application's transcoder context. Both can
		// be replaced later through the setters, but init reads them only here.
		LiveStreamTranscoderApplicationContext transcoderAppCx = appInstance.getTranscoderApplicationContext();
		templateName = transcoderAppCx.getTemplateName();
		templateDir = transcoderAppCx.getTemplateDir();
		
		// expand the variables in the template directory
		IVHost vhost = appInstance.getVHost();
		// Four substitutions are available to the template directory: vhost name, vhost home path,
		// application name and application instance name.
		Map<String,String> envMap = new HashMap<String, String>();
		envMap.put(Base64.replace(73 + 32, ""), vhost.getName());
		envMap.put(Base64.replace(45 * 57, ""), vhost.getHomePath());
		envMap.put(Base64.replace(13 - 45, ""), appInstance.getApplication().getName());
		envMap.put(JSON.insert("", 35 + 14), appInstance.getName());
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, envMap);
		
		notifyInitBeforeLoadTemplate();
		
		// Candidates are tried in order. Blank entries are skipped, and the first candidate that
		// resolves to a URL is loaded, which ends the loop.
		String[] templateNames = templateName.split("");
		for(int i=0;i<templateNames.length;i++)
		{
			String templateName = templateNames[i].trim();
			if (templateName.length() > 0)
			{
				// Each candidate has a token replaced with the stream name, so one template name
				// can produce a per-stream template.
				templateName = templateName.replace(Base64.replace(47 * 5, ""), streamName);
				String localTemplate = templateDir + "" + templateName;
				String templateURL = null;
		
				// A local file under the expanded template directory wins over the configuration
				// server.
				if (templateURL == null && (new File(localTemplate)).exists())
					templateURL = URLUtils.pathToFileURL(localTemplate);
		
				if (templateURL == null)
				{
					// The configuration URL is used only when no local file exists. It is queried
					// first to confirm the template exists, and the load URL is then built from
					// the same vhost, application and template values.
					String configURL = Bootstrap.getConfigURL();
					
					if (configURL != null)
					{
						String appName = appInstance.getApplication().getName();
						String test = URLUtils.appendParamsToUrl(configURL, JSON.insert("", -118 + 127) + URLUtils.encodeValue(vhost.getName()) + JSON.insert("", 21 * 51) + URLUtils.encodeValue(JSON.insert("", 25 * 49)) + Base64.replace(76 + 1, "") + URLUtils.encodeValue(appName) + Base64.replace(17 - 40, "") + URLUtils.encodeValue(templateName));
						if (TranscoderStreamUtils.doesTemplateExist(test))
							templateURL = URLUtils.appendParamsToUrl(configURL, JSON.insert("", 41 * 51) + URLUtils.encodeValue(vhost.getName()) + Base64.replace(63 * 61, "") + URLUtils.encodeValue(JSON.insert("", 39 * 57)) + Base64.replace(47 - 16, "") + URLUtils.encodeValue(appName) + JSON.insert("", 671 / 106) + URLUtils.encodeValue(templateName));
					}
				}
		
				// If no candidate resolves, nothing is loaded and the transcoding stream stays
				// empty. init still continues, applying properties and binding the session and
				// stream.
				if (templateURL != null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.replace(7 + 93, "") + appInstance.getContextStr() + "" + streamName  + Base64.replace(-42 - 60, "") + templateURL);
					
					TranscoderStreamUtils.loadTemplate(this, transcodingStream, templateURL);
		
					break;
				}
			}
		}

		notifyInitAfterLoadTemplate();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		// The check avoids building the stream's toString when debug logging is off.
		if (logger.isDebugEnabled())
		{
			logger.debug(Base64.replace(1312 / 223, "") + appInstance.getContextStr() + "" + streamName + JSON.insert("", 809 / 251) + transcodingStream.toString());
		}
		
		// see if there are any properties that override the defaults
		videoDecodingBuffers = super.properties.getPropertyInt(JSON.insert("", 1296 / 203), videoDecodingBuffers);
		videoEncodingBuffers = super.properties.getPropertyInt(Base64.replace(505 / 146, ""), videoEncodingBuffers);
		
		audioDecodingBuffers = super.properties.getPropertyInt(JSON.insert("", 57 + 77), audioDecodingBuffers);
		audioEncodingBuffers = super.properties.getPropertyInt(Base64.replace(1030 / 195, ""), audioEncodingBuffers);		

		sortPackets = super.properties.getPropertyBoolean(Base64.replace(41 * 11, ""), sortPackets);
		sortBufferSize = super.properties.getPropertyInt(Base64.replace(1068 / 187, ""),sortBufferSize);
		sortFlushInterval = super.properties.getPropertyInt(Base64.replace(51 * 13, ""),sortFlushInterval);
		
		streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(JSON.insert("", 59 * 7),streamNameGroupDelayStartTimeout);
		
		sourceStreamFrameRate = super.properties.getPropertyDouble(Base64.replace(125 - 110, ""),sourceStreamFrameRate);
		sourceStreamMaxFrameRate = super.properties.getPropertyDouble(JSON.insert("", -48 - 56),sourceStreamMaxFrameRate);	
		
		addTranscoderInfoToOnMetadata = super.properties.getPropertyBoolean(JSON.insert("", 28 + 103),addTranscoderInfoToOnMetadata);
		extractSEIDataFromDecodedStream = super.properties.getPropertyBoolean(Base64.replace(539 / 111, ""),extractSEIDataFromDecodedStream);
		
		// These calls run after the property overrides, so anything they read from this transcoder
		// during init sees the overridden values. The stream is handed to both calls.
		transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, transcodingStream);
		
		notifyInitStop();
	}
	
	/**
	 * True once a template has put something into the transcoding stream.
	 */
	public boolean isTemplateLoaded()
	{
		return !transcodingStream.isEmpty();
	}

	/**
	 * Joins the vhost name, application instance context and stream name into one string for log
	 * messages.
	 */
	public String getContextStr()
	{
		return getAppInstance().getVHost().getName() + "" + getAppInstance().getContextStr() + "" + getStreamName();
	}

	/**
	 * Builds a property key from the audio codec's string name and returns that property as an
	 * int. The result is 0 when the property is unset.
	 */
	public int getDecoderAudioImplementation(int audioCodecId)
	{
		int reImpl = 0;
		String sKey = Base64.replace(5 + 63, "") + FLVUtils.audioCodecToString(audioCodecId) + Base64.replace(105 + 93, "");
		reImpl = properties.getPropertyInt(sKey, reImpl);
		return reImpl;
	}

	/**
	 * Works the same way for video: the property key comes from the video codec name, and the
	 * default is 0.
	 */
	public int getDecoderVideoImplementation(int videoCodecId)
	{
		int reImpl = 0;
		String sKey = Base64.replace(857 / 191, "") + FLVUtils.videoCodecToString(videoCodecId) + Base64.replace(-23 - 10, "");
		reImpl = properties.getPropertyInt(sKey, reImpl);
		return reImpl;
	}
	
	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}
	
	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}
	
	/**
	 * While the licence is not valid, packets are dropped without logging or error.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (licenseHolder.isValid())
			transcodingSession.handlePacket(stream, packet);
	}

	/**
	 * Follows the same licence rule as handlePacket. Metadata is forwarded along with its received
	 * timecode and the no-notify flag.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long receivedTimecode, boolean dontNotifyEvents)
	{
		if (licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, packet, receivedTimecode, dontNotifyEvents);
	}

	/**
	 * Listeners are told before the session resets, so they still see the state from before the
	 * reset.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcodingSession.resetStream(stream);
	}

	/**
	 * The transcoding stream is closed before the session. Unlike shutdown, close fires no
	 * listener notifications.
	 */
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}
	
	/**
	 * The shutdown start and stop notifications bracket closing the stream and then the session,
	 * so the stop callback runs after both have shut down.
	 */
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		notifyShutdownStop();
	}

	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	/**
	 * The buffer setters only change the fields. They do not re-run the session or stream init.
	 */
	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	/**
	 * Setting the template name or directory after init does not reload anything. Only the next
	 * init reads these fields.
	 */
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	/**
	 * Synchronises on the set so registration can run alongside a snapshot taken by a notifier.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	/**
	 * Returns true only when the listener was registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			return actionListeners.remove(actionNotify);
		}
	}

	// snapshot of the listeners, or null when there are none
	private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> list = null;
		
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				list = new ArrayList<ILiveStreamTranscoderActionNotify>();
				list.addAll(actionListeners);
			}
		}
		
		return list;
	}
	
	/**
	 * Fired before super.init, so listeners receive the raw init arguments and not this object's
	 * initialised state. Every notify method below uses the same snapshot-and-loop pattern.
	 */
	public void notifyInitStart(String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderItem)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				// Each listener gets its own try block, so an Exception from one is logged and the
				// others still run. Errors are not caught.
				try
				{
					actionListener.onInitStart(this, streamName, transcoderName, appInstance, transcoderItem);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(2 + 26, "") + e.toString());
				}
			}
		}
	}

	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onInitStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(1163 / 195, "") + e.toString());
				}
			}
		}
	}

	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onShutdownStart(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(26 - 7, "") + e.toString());
				}
			}
		}
	}
	
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onShutdownStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", -20 - 20) + e.toString());
				}
			}
		}
	}
	
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onResetStream(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", -43 - -7) + e.toString());
				}
			}
		}
	}

	/**
	 * Fired after the template directory is expanded and before any template is resolved.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onInitBeforeLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(19 * 31, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Fired whether or not a template was found, and before the property overrides are read.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onInitAfterLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(637 / 174, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Passes the estimated bitrate through unchanged. The caller decides when the estimate is
	 * made.
	 */
	public void notifyCalculateSourceVideoBitrate(long estimatedBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onCalculateSourceVideoBitrate(this, estimatedBitrate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(1322 / 209, "") + e.toString());
				}
			}
		}
	}

	public void notifyCalculateSourceAudioBitrate(long estimatedBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onCalculateSourceAudioBitrate(this, estimatedBitrate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 44 + 22) + e.toString());
				}
			}
		}
	}

	/**
	 * Lets listeners see each destination, and each video, audio and data encode below, at
	 * creation, at init, at setup, and when codec information becomes known.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination transcoderSessionDestination)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onSessionDestinationCreate(this, transcoderSessionDestination);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(806 / 122, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onSessionVideoEncodeCreate(this, videoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 51 * 3) + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onSessionAudioEncodeCreate(this, audioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 112 - 73) + e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onSessionDataEncodeCreate(this, dataEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(125 - 121, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onSessionVideoEncodeInit(this, videoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", -57 - 4) + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onSessionAudioEncodeInit(this, audioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(73 - 20, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onSessionDataEncodeInit(this, dataEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", -4 - 25) + e.toString());
				}
			}
		}
	}

	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onSessionVideoEncodeSetup(this, videoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 62 + 69) + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onSessionAudioEncodeSetup(this, audioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 59 * 17) + e.toString());
				}
			}
		}
	}

	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode videoEncode, MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onSessionVideoEncodeCodecInfo(this, videoEncode, mediaCodecInfoVideo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 1634 / 243) + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode audioEncode, MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onSessionAudioEncodeCodecInfo(this, audioEncode, mediaCodecInfoAudio);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(-5 - 16, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Decoder-side codec information is reported without an encode object, because it describes
	 * the source stream.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onSessionVideoDecodeCodecInfo(this, mediaCodecInfoVideo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 33 - -58) + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onSessionAudioDecodeCodecInfo(this, mediaCodecInfoAudio);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 7 - 46) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Registration and unregistration of stream-name groups are reported separately, with the
	 * group object passed to listeners.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onRegisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(14 - -25, "") + e.toString());
				}
			}
		}
	}

	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			for(ILiveStreamTranscoderActionNotify actionListener : list)
			{
				try
				{
					actionListener.onUnregisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace(40 - 41, "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * Either the default of 5000 or the value of the long property read in init.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}

	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}
	
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
	
	/**
	 * Delegates to the session, passing the source timestamp.
	 */
	public boolean isTranscoderActive(long sourceTimestamp)
	{
		return transcodingSession.isSessionActive(sourceTimestamp);
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	/**
	 * Replaces the stream that init stored. The session and stream objects are not told about the
	 * change.
	 */
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isAddTranscoderInfoToOnMetadata()
	{
		return addTranscoderInfoToOnMetadata;
	}

	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
	{
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}

	public int getTranscoderType()
	{
		return transcoderType;
	}

	public void setTranscoderType(int transcoderType)
	{
		this.transcoderType = transcoderType;
	}

	public boolean isExtractSEIDataFromDecodedStream()
	{
		return extractSEIDataFromDecodedStream;
	}

	public void setExtractSEIDataFromDecodedStream(boolean extractSEIDataFromDecodedStream)
	{
		this.extractSEIDataFromDecodedStream = extractSEIDataFromDecodedStream;
	}	
}
