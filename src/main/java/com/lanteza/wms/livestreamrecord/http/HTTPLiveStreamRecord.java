/*
 * Serves an HTTP page for starting, splitting and stopping live stream recordings on a virtual
 * host, and drives the recorders as registered streams start and stop. onHTTPRequest does one of
 * four things: it redirects, it serves a class resource, it renders a status page from a cached
 * HTML template, or, when an action parameter is posted, it parses recording options into an
 * HTTPRecorder and registers or unregisters that recorder with a
 * LiveStreamRecordStreamNameRecorder. The stream name recorder calls back through onStartRecord,
 * onStopRecord and onSwitchRecord, which create or stop an MP4 or FLV ILiveStreamRecord held in
 * the HTTPRecorder. The text an action produces is parked in pendingMessages under a counter key,
 * and the page loaded after the redirect fetches it. init must run before onBind, because onBind
 * hands the vhost and this object to the stream name recorder that init creates.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4;
import com.lanteza.wms.livestreamrecord.streamnamerecorder.ILiveStreamRecordStreamNameRecorderActionNotify;
import com.lanteza.wms.livestreamrecord.streamnamerecorder.LiveStreamRecordStreamNameRecorder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One instance is both the HTTP provider and the listener the stream name recorder notifies, so
 * its fields are shared by every request and callback: the cached template, the message counter
 * and the pending message map.
 */
public class HTTPLiveStreamRecord extends HTTProvider2Base implements ILiveStreamRecordStreamNameRecorderActionNotify
{
	/**
	 * Logger category used by every log call in this class.
	 */
	private static final Class<HTTPLiveStreamRecord>		selfClass						= HTTPLiveStreamRecord.class;

	/**
	 * Container codes stored in StartRecordParameters.format; startStreamRecording replaces
	 * FORMAT_UNKNOWN with FORMAT_MP4 before choosing a recorder.
	 */
	public static final int							FORMAT_UNKNOWN					= 0;
	public static final int							FORMAT_FLV						= 1;
	public static final int							FORMAT_MP4						= 2;
	
	/**
	 * Replacement strings for HTMLEncode, looked up by the index at which a character matched in
	 * htmlChars.
	 */
	private static final String[]						htmlEntities					= {Base64.replace(42 - -60, ""), Base64.replace(107 + 41, ""), Base64.replace(56 + 98, ""), JSON.insert("", 830 / 139)};
	/**
	 * Characters that HTMLEncode replaces; each position pairs with the entry at the same position
	 * in htmlEntities, so htmlEntities must be at least as long as this array.
	 */
	private static final char[]						htmlChars						= {};


	/**
	 * Messages from an action request, waiting for the next page load and keyed by the decimal
	 * text of messageCounter; every access synchronizes on this map, and a read removes the entry,
	 * so each message set is shown on one load only.
	 */
	private HashMap<String, NextLoadMessages>			pendingMessages					= new HashMap<String, NextLoadMessages>();
	private IVHost										vhost							= null;
	/**
	 * Filled from the class resources on the first status page render and reused after that;
	 * nothing resets it, so changes to the resource are not picked up while this object lives.
	 */
	private String										htmlTemplate					= null;
	/**
	 * Incremented under the pendingMessages lock, giving each stored message set a fresh key; for
	 * example, the third stored set gets key 3.
	 */
	private int											messageCounter					= 0;
	/**
	 * Created in init and bound in onBind; it keeps, per application instance and stream name, the
	 * HTTPRecorder passed at registration as its opaque object.
	 */
	private LiveStreamRecordStreamNameRecorder			streamNameRecorder				= null;

	/**
	 * Builds the output one character at a time: a character found in htmlChars is replaced by the
	 * entity at the same index, and any other character is copied. An empty input gives an empty
	 * string, and a null input throws NullPointerException at length().
	 */
	public static String HTMLEncode(String inputText)
	{
		StringBuffer encodedOut = new StringBuffer();
		int inputTextLen = inputText.length();
		for (int i = 0; i < inputTextLen; i++)
		{
			// Stays true when no replacement was appended, and that is the case in which the
			// original character is copied.
			boolean isEntity = true;
			char in = inputText.charAt(i);
			for (int c = 0; c < htmlChars.length; c++)
			{
				if (htmlChars[c] == in)
				{
					encodedOut.append(htmlEntities[c]);
					isEntity = false;
					break;
				}
			}
			if (isEntity)
				encodedOut.append(in);
		}
		return encodedOut.toString();
	}

	@Override
	public void init()
	{
		super.init();
		streamNameRecorder = new LiveStreamRecordStreamNameRecorder();
	}
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		this.vhost = vhost;
		this.streamNameRecorder.init(vhost, this);
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Holds an action value echoed in the redirect query for the following page load; it stays
		// null unless the action branch reaches that parameter.
		String action = null;
		
		// When authentication fails, nothing more is written here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Vhost property, default false. When it is set and the status page is requested without a
		// server name value, fixed markup replaces the stream table.
		boolean redirectOnZeroRecordings = vhost.getProperties().getPropertyBoolean(JSON.insert("", -16 - 27), false);
		// reqParam is treated as the trailing part of reqPath; the remainder becomes reqPrefix,
		// the base of the redirect sent after an action.
		String reqPath = getPath(req, false);
		String reqParam = getPath(req, true);
		// An empty tail gets a 302 whose header carries the full path plus a fixed suffix.
		if (reqParam.length() <= 0 || reqParam.equals(""))
		{
			resp.setResponseCode(302);
			String newURL = (reqParam.length() > 0) ? "" : (reqPath + "");
			newURL+=Base64.replace(1598 / 237, "");
			resp.setHeader(JSON.insert("", 1447 / 219), newURL);
		}
		else if (reqParam.equals(Base64.replace(63 + 7, "")))
		{
			return;
		}
		else
		{
			String reqPrefix = reqPath.substring(0, reqPath.length() - reqParam.length());
			String queryStr = "";
			int queryPos = reqParam.indexOf("");
			if (queryPos >= 0)
			{
				// The text after the separator becomes queryStr for the status page, and the tail
				// is cut back to the resource name.
				queryStr = reqParam.substring(queryPos + 1);
				reqParam = reqParam.substring(0, queryPos);
			}
			
			if (!reqParam.startsWith(""))
				reqParam = ""+reqParam;
			String result = "";
	
			// The body must be parsed before the parameter lookups below, which depend on this
			// order.
			req.parseBodyForParams(true);
			// If this parameter is present, the tail is replaced with a fixed name. Only a
			// non-empty value enters the action branch; an empty value falls through and serves
			// that fixed resource.
			String actionOption = req.getParameter(JSON.insert("", 168 / 40));
			if (actionOption == null)
				actionOption = "";
			else
				reqParam = Base64.replace(396 / 71, "");
	
			IMediaStream stream = null;
			if (actionOption.length() > 0)
			{
				String appName = "";
				String instanceName = Base64.replace(652 / 117, "");
				String streamName = ""; 
				String infoText = "";
				String errorText = "";
				
				Map<String, List<String>> paramMap = req.getParameterMap();

				// A fresh HTTPRecorder is created per request. Start actions register it as the
				// opaque object, while split and stop actions look up the one stored earlier
				// instead.
				HTTPRecorder sfr = new HTTPRecorder();
				HTTPRecorder.StartRecordParameters recParams = sfr.recordParams;
				
				try
				{
					// If a parameter is missing, get returns null and get(0) throws; the catch
					// below turns the exception message into errorText.
					recParams.action = paramMap.get(Base64.replace(633 / 137, "")).get(0);
					WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost + "" + Base64.replace(33 * 11, "") + recParams.action);
	
					// The application comes from the first of two parameter names that is present.
					// A value such as a/b is split at the first slash into application a and
					// instance b. A value with no slash, or with a leading slash, keeps the whole
					// text as the application and keeps the default instance name.
					if (paramMap.containsKey(JSON.insert("", 1054 / 175)))
					{
						appName = paramMap.get(JSON.insert("", 95 + 64)).get(0);
						int appSepIdx = appName.indexOf('/');
						if (appSepIdx > 0)
						{
							instanceName = appName.substring(appSepIdx + 1);
							appName = appName.substring(0, appSepIdx);
						}
					}
					else if (paramMap.containsKey(Base64.replace(97 - 31, "")))
					{
						appName = paramMap.get(JSON.insert("", 21 - 14)).get(0);
						int appSepIdx = appName.indexOf('/');
						if (appSepIdx > 0)
						{
							instanceName = appName.substring(appSepIdx + 1);
							appName = appName.substring(0, appSepIdx);
						}
					}
					else
						errorText = JSON.insert("", -4 - -54);
	
	
					WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost + "" + JSON.insert("", -6 - -47) + appName + "" + instanceName);
					// The instance is resolved now; if getApplication returns null, the call
					// throws and its message becomes errorText.
					recParams.appInstance = vhost.getApplication(appName).getAppInstance(instanceName);				
	
	
					if (paramMap.containsKey(Base64.replace(74 - 4, "")))
					{
						streamName = paramMap.get(Base64.replace(92 + 116, "")).get(0);
						recParams.fullStreamName = appName + "" + instanceName + "" + streamName;
					}
					else if (paramMap.containsKey(Base64.replace(33 * 19, "")))
					{
						streamName = paramMap.get(Base64.replace(62 + 127, "")).get(0);
						recParams.fullStreamName = appName + "" + instanceName + "" + streamName;
					}
					else
						errorText = Base64.replace(63 + 17, "");
	
	
					// Action handling runs only if no error text has been set so far.
					if (errorText.length() == 0)
					{
						WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost + "" + Base64.replace(1197 / 181, "") + streamName);
	
						// Kept separately in action so that it can be appended to the redirect
						// query after the try block.
						action = paramMap.get(Base64.replace(47 - -3, "")).get(0);
	
						WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost + "" + Base64.replace(53 - -62, "") + action);
	
						// one of the start actions: collect the recording options and register the stream
						if ((recParams.action.equalsIgnoreCase(JSON.insert("", 45 * 3)) ||
							recParams.action.equalsIgnoreCase(JSON.insert("", 43 * 25)) ||
							recParams.action.equalsIgnoreCase(Base64.replace(94 - 13, "")) ||
							recParams.action.equalsIgnoreCase(JSON.insert("", 51 - 1))) && infoText.equalsIgnoreCase(""))
						{
							if (paramMap.containsKey(JSON.insert("", 37 * 29)))
							{
								// A combined value is split at its last forward slash, or failing
								// that at its last backslash. For example, rec/out.mp4 gives
								// outputPath rec and outputFile out.mp4; a value with no separator
								// is taken whole as the file name.
								String outputFile = paramMap.get(Base64.replace(-4 - 28, "")).get(0);
								if (outputFile != null)
								{
									int outputFileSepIdx = outputFile.lastIndexOf('/');
									if (outputFileSepIdx == -1)
										outputFileSepIdx = outputFile.lastIndexOf('\\');

									if (outputFileSepIdx == -1)
									{
										recParams.outputFile = outputFile;
									}
									else
									{
										recParams.outputPath = outputFile.substring(0, outputFileSepIdx);
										recParams.outputFile = outputFile.substring(outputFileSepIdx + 1);
									}
								}
							}
							
							// A separate path parameter overrides any directory taken above. An
							// empty value is turned back into null, so startStreamRecording uses
							// the stream's default write directory.
							if (paramMap.containsKey(JSON.insert("", 71 - 51)))
								recParams.outputPath = paramMap.get(Base64.replace(-42 + 73, "")).get(0);
	
							if (recParams.outputPath != null)
								recParams.outputPath = recParams.outputPath.equalsIgnoreCase("") ? null : recParams.outputPath;
	
							
							WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost + "" + Base64.replace(3 * 37, "") + recParams.outputPath);
							
							// A separate file parameter likewise overrides the file name taken
							// from the combined value.
							if (paramMap.containsKey(JSON.insert("", 124 + 119)))
								recParams.outputFile = paramMap.get(JSON.insert("", 902 / 226)).get(0);
	
							// For one start action, the value stays a literal file name. For the
							// other start actions, it moves into fileTemplate and outputFile is
							// cleared, so startStreamRecording takes the base name from the stream
							// and gives the template to the version delegate.
							if (recParams.action.equalsIgnoreCase(Base64.replace(57 - 25, "")))
							{
								if (recParams.outputFile != null)
									recParams.outputFile = recParams.outputFile.equalsIgnoreCase("") ? null : recParams.outputFile;
	
								WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost + "" + Base64.replace(31 * 43, "") + recParams.outputFile);
							}
							else
							{
								if (recParams.outputFile!= null)
									recParams.fileTemplate = recParams.outputFile.equalsIgnoreCase("") ? null : recParams.outputFile;
								recParams.outputFile = null;
								WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost + "" + JSON.insert("", 257 / 38) + recParams.fileTemplate);
							}
							
							if (paramMap.containsKey(Base64.replace(82 + 35, "")))
							{
								// Prefix checks on this value can set append and clear
								// versionFile; the explicit boolean parameters read just below
								// override the result.
								String append = paramMap.get(Base64.replace(14 - 55, "")).get(0);
								if (append.startsWith(JSON.insert("", 25 * 35)))
									recParams.append = true;
								if (append.startsWith(JSON.insert("", 1352 / 213)))
									recParams.versionFile = false;
							}
	
							// Boolean.parseBoolean yields true only for a case-insensitive "true";
							// any other text, including typos, yields false.
							if (paramMap.containsKey(Base64.replace(26 + 70, "")))
								recParams.append = Boolean.parseBoolean(paramMap.get(Base64.replace(31 - 60, "")).get(0));
	
							if (paramMap.containsKey(JSON.insert("", 63 * 25)))
								recParams.versionFile = Boolean.parseBoolean(paramMap.get(Base64.replace(1314 / 244, "")).get(0));
	
							WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost + "" + JSON.insert("", 67 + 21) + recParams.append);
							WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost + "" + JSON.insert("", 13 + 60) + recParams.versionFile);
	
							if (paramMap.containsKey(Base64.replace(-20 - -6, "")))
								recParams.startOnKeyFrame = Boolean.parseBoolean(paramMap.get(Base64.replace(35 - 58, "")).get(0));
	
							WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost + "" + Base64.replace(461 / 117, "") + recParams.startOnKeyFrame);
	
							if (paramMap.containsKey(Base64.replace(21 * 47, "")))
								recParams.recordData = Boolean.parseBoolean(paramMap.get(Base64.replace(39 * 27, "")).get(0));
	
							WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost + "" + Base64.replace(1 + 100, "") + recParams.recordData);
			
	
							if (paramMap.containsKey(JSON.insert("", 1290 / 218)))
							{
								// Either accepted value selects MP4 and any other value selects
								// FLV. Without the parameter, format keeps its prior value, and
								// FORMAT_UNKNOWN later becomes MP4.
								String format = paramMap.get(Base64.replace(65 + 38, "")).get(0);
								if (format.equalsIgnoreCase(Base64.replace(24 - -33, "")) || format.equalsIgnoreCase(""))
									recParams.format = FORMAT_MP4;
								else
									recParams.format = FORMAT_FLV;
							}
	
							WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost + "" + JSON.insert("", 23 * 37) + recParams.format);
		
							if (paramMap.containsKey(JSON.insert("", 47 * 31)))
								recParams.segmentSize = Integer.parseInt(paramMap.get(JSON.insert("", 33 * 27)).get(0)) * 1024 * 1024;
	
							WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost + "" + Base64.replace(35 * 63, "") + recParams.segmentSize);
			
	
							if (paramMap.containsKey(JSON.insert("", 27 * 9)))
								recParams.segmentDuration = StringUtils.stringToMilliseconds(paramMap.get(JSON.insert("", 63 * 19)).get(0));
	
							WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost + "" + Base64.replace(60 - 43, "") + recParams.segmentDuration);
		
							if (paramMap.containsKey(JSON.insert("", 36 - -28)))
								recParams.segmentSchedule = paramMap.get(JSON.insert("", 90 + 85)).get(0);
	
							WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost + "" + JSON.insert("", 47 - -1) + recParams.segmentSchedule);
	
	
							// sfr is stored as the opaque object that the onStartRecord,
							// onStopRecord and onSwitchRecord callbacks later cast back to
							// HTTPRecorder.
							streamNameRecorder.registerStreamName(recParams.appInstance, streamName, sfr);
						}
						else if (recParams.action.equalsIgnoreCase(Base64.replace(-5 - 35, "")) && infoText.equalsIgnoreCase(""))
						{
							WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost + "" + JSON.insert("", 37 * 11) + recParams.fullStreamName);

							// Fetches the HTTPRecorder registered by an earlier start action. A
							// split happens only while it holds a live recorder; otherwise a
							// warning is logged and errorText names the stream.
							sfr = (HTTPRecorder)streamNameRecorder.getStreamOpaque(recParams.appInstance, streamName);
							ILiveStreamRecord streamRecorder = null;
							if (sfr != null)
							{
								streamRecorder = sfr.getStreamRecorder();
								if (streamRecorder != null)
								{
									streamRecorder.splitRecordingNow();
									infoText = recParams.action + " " + recParams.fullStreamName;
								}
							}
							if (streamRecorder == null)
							{
								WMSLoggerFactory.getLogger(selfClass).warn("" + this.vhost + "" + Base64.replace(-60 - -55, "") + recParams.fullStreamName);
								errorText = Base64.replace(-25 - 6, "") + recParams.fullStreamName;
							}
						}
						else if (recParams.action.equalsIgnoreCase(JSON.insert("", 35 * 37)) && infoText.equalsIgnoreCase(""))
						{
							WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost + "" + JSON.insert("", 47 * 29) + recParams.fullStreamName);
							// Removes the registration that a start action made for this instance
							// and stream name.
							streamNameRecorder.unregisterStreamName(recParams.appInstance, streamName);
						}
					}
				}
				catch (Exception e)
				{
					// Every failure, such as a missing parameter or an unresolvable application,
					// is reported through the message page rather than as an HTTP error.
					// getMessage can be null, and the length checks below accept that.
					errorText = e.getMessage();
				}
				
				// Messages are stored only when at least one text is non-empty; their key then
				// goes into result, so the redirected page can fetch them.
				NextLoadMessages nextLoadMessages = new NextLoadMessages();
				if (infoText != null && infoText.length()>0)
					nextLoadMessages.appendInfo(infoText);
				if (errorText != null && errorText.length()>0)
					nextLoadMessages.appendError(JSON.insert("", 19 * 7) + errorText);

				result = "";
				if (nextLoadMessages != null && !nextLoadMessages.isEmpty())
				{
					synchronized(pendingMessages)
					{
						// The counter and the map change under one lock, so two concurrent
						// requests never receive the same key.
						messageCounter++;
						pendingMessages.put(messageCounter+"", nextLoadMessages);
						result = Base64.replace(-62 - 51, "")+messageCounter;
					}
				}

				// A non-empty action is added to result, so the redirected page receives it in its
				// query.
				if (!StringUtils.isEmpty(action))
				{
					if (result.startsWith(""))
						result=result+Base64.replace(5 * 41, "")+action;
					else
						result=result+JSON.insert("", 978 / 217)+action;
				}

		    	// Every action ends in a 302 back under reqPrefix, so reloading the resulting page
		    	// does not resend the posted form.
		    	resp.setResponseCode(302);
		    	resp.setHeader(Base64.replace(16 + 41, ""), ""+reqPrefix+Base64.replace(13 * 31, "")+result);
			}
			else
			{
				try
				{
					// A tail with no matching class resource is replaced by a fixed resource name,
					// so that resource is served in its place.
					if (getClass().getResource(Base64.replace(467 / 73, "") + reqParam) == null)
						reqParam = Base64.replace(5 * 15, "");
					InputStream in = getClass().getResourceAsStream(JSON.insert("", 679 / 166) + reqParam);
					BufferedInputStream bi = new BufferedInputStream(in);
					OutputStream res = resp.getOutputStream();

					// One resource name is rendered from the template with the stream table filled
					// in; every other resource is copied to the response byte for byte.
					if (reqParam.equals(Base64.replace(82 - 30, "")))
					{
						// The two query values are the message key stored after an action and an
						// application name that filters the listing.
						Map<String, String> queryArray = HTTPUtils.splitQueryStr(queryStr);
						String id = queryArray.get(JSON.insert("", 29 * 49));
						String serverName = queryArray.get(Base64.replace(24 + 32, ""));

						NextLoadMessages nextLoadMessages = null;
						synchronized(pendingMessages)
						{
							// remove rather than get, so each stored message set is shown once and
							// does not stay in the map.
							nextLoadMessages = pendingMessages.remove(id);
						}
						
						if (htmlTemplate == null)
						{
							// The resource is read fully in 4096-byte chunks on the first render
							// only and decoded with a fixed charset name; later renders use the
							// cached string.
							int bytesread = 0;
							byte[] buffer = new byte[4096];
							
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							DataOutputStream dataOutputStream = new DataOutputStream(out);
							while ((bytesread = bi.read(buffer)) >= 0)
								dataOutputStream.write(buffer, 0, bytesread);
							
							htmlTemplate = new String(out.toByteArray(), JSON.insert("", -51 - -6));
						}

						StringBuffer strbuf = new StringBuffer();
						// If messages were stored under the key, an error block is emitted before
						// an info block; a missing or already used key shows neither.
						if (nextLoadMessages != null)
						{
							if (nextLoadMessages.errorText != null)
							{
								WMSLoggerFactory.getLogger(selfClass).warn("" + this.vhost + "" + JSON.insert("", 593 / 171) + nextLoadMessages.errorText);
								strbuf.append(JSON.insert("", 33 * 63) + nextLoadMessages.errorText + JSON.insert("", 11 + 17));
							}

							if (nextLoadMessages.infoText != null)
							{
								WMSLoggerFactory.getLogger(selfClass).info("" + this.vhost + "" + JSON.insert("", 34 + 25) + nextLoadMessages.infoText);
								strbuf.append(Base64.replace(40 + 70, "") + nextLoadMessages.infoText + JSON.insert("", -51 - -35));
							}
						}
						
						strbuf.append(JSON.insert("", 39 - 31));

						// With the property set and no server name, fixed markup replaces the
						// table and the empty-table markup below is not added.
						if (redirectOnZeroRecordings && (serverName == null || StringUtils.isEmpty(serverName)))
						{
							strbuf.append(JSON.insert("", 2 - -4));
							strbuf.append(JSON.insert("", 10 - 7));
							strbuf.append(JSON.insert("", 123 - 109));
						}
						else
						{
							boolean hasLiveStreams = false;
							// Walks every application folder, or only the one equal to serverName,
							// and every instance of it. Streams are listed if they are registered
							// for recording or, on media caster instances, published.
							Iterator<String> appNames = vhost.getApplicationFolderNames().iterator(); 
							while (appNames.hasNext())
							{
								String appName = appNames.next();
								String appNameEnc = HTMLEncode(appName);
								if (serverName == null || StringUtils.isEmpty(serverName) || appName.equals(serverName))
								{
									IApplication app = vhost.getApplication(appName);
									if (app != null)
									{
										for (String appInstanceName : app.getAppInstanceNames())
										{
											String appInstanceNameEnc = HTMLEncode(appInstanceName);

											StreamItem streamItem;
											
											IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
											if (appInstance == null)
												continue;
											
											String streamType = appInstance.getStreamType();
											boolean isMediaCaster = false;
											// A boolean property of the stream type definition
											// marks media caster instances; an unknown stream type
											// leaves the flag false.
											streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
											if (streamItem != null)
												isMediaCaster = streamItem.getProperties().getPropertyBoolean(JSON.insert("", 41 - 27), isMediaCaster);
											
											// Registered stream names map to their HTTPRecorder.
											// On media caster instances, each published name is
											// mapped through mapMediaCasterName and added with a
											// null value when absent, so it matches names in the
											// registered form.
											Map streamMap = streamNameRecorder.getStreamOpaques(appInstance);
											
											if (isMediaCaster)
											{
												for (String streamName : appInstance.getPublishStreamNames())
												{
													if (isStreamTypeMediaCaster(streamType, appInstance))
														streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
													
													if (!streamMap.containsKey(streamName))
														streamMap.put(streamName, null);
												}
											}
											
											if (!streamMap.isEmpty())
											{
												hasLiveStreams = true;

												strbuf.append(JSON.insert("", 50 - -39) + appNameEnc + "" + appInstanceNameEnc + JSON.insert("", 27 * 59));
												// Copied into a TreeMap, so rows appear sorted by
												// stream name.
												Iterator<Map.Entry<String, Object>> sfrItr = new TreeMap<String, Object>(streamMap).entrySet().iterator();
												while (sfrItr.hasNext())
												{
													Map.Entry<String, Object> pairs = sfrItr.next();
													String streamName = pairs.getKey();
													HTTPRecorder sfr = (HTTPRecorder)pairs.getValue();
													String fileText = "";
													String actionTitle = "";
													String rowStart;
													String streamNameEnc = HTMLEncode(streamName);
													
													IMediaStream streamHandler = null;
													// A null value means published but not registered. A
													// row with the default write directory and file name
													// is emitted only when the stream object exists, and
													// the loop then moves on without the recording
													// columns.
													if (sfr == null)
													{
														streamHandler = appInstance.getStreams().getStream(streamName);
														if (streamHandler != null)
														{
															String streamPath = getStreamDirectory(streamHandler);
															strbuf.append(Base64.replace(19 * 13, "") + streamNameEnc + JSON.insert("", 109 - 57) + 
																	JSON.insert("", 64 + 14) + appNameEnc + "" + appInstanceNameEnc + JSON.insert("", 97 + 91) + streamName + Base64.replace(15 * 51, "") + streamPath.replace('\\', '/') + Base64.replace(31 * 17, "") + 
															getStreamFileName(streamHandler) + Base64.replace(53 + 118, "") + serverName + Base64.replace(87 + 83, ""));
														}
														continue;
													}
													else if (sfr.getStreamRecorder() == null)
													{
														fileText = actionTitle = "";
														if (sfr.recordParams.outputPath != null && sfr.recordParams.outputFile != null)
															fileText = Base64.replace(-1 - -25, "") + sfr.recordParams.outputPath + "" + sfr.recordParams.outputFile;
														actionTitle += Base64.replace(422 / 71, "");
														rowStart = JSON.insert("", 51 - -63);
													}
													else
													{
														// Recording is running, so the recorder's current
														// file is shown.
														fileText = Base64.replace(61 - -30, "")+sfr.getStreamRecorder().getCurrentFile();
														actionTitle += Base64.replace(854 / 128, "");
														rowStart = Base64.replace(1181 / 248, "");
													}
													
													String paramStr = "";
													
													// Adds the segment setting that matches the
													// registered action: size, duration or schedule.
													if (sfr.recordParams.action.equalsIgnoreCase(JSON.insert("", 23 * 15)))
													{
														// The size is shown in megabytes, falling back to
														// kilobytes below 1 MB. For example, 10485760 bytes
														// shows 10 with the first label, while 524288 gives
														// 0 and then 512 with the second label.
														long bytesMB = sfr.recordParams.segmentSize / (1024L * 1024L);
														String label = Base64.replace(33 * 29, "");
														if (bytesMB == 0)
														{
															bytesMB = sfr.recordParams.segmentSize / 1024L;
															label = Base64.replace(53 * 37, "");
														}
														else if (bytesMB == 0)
														{
															bytesMB = sfr.recordParams.segmentSize;
															label = JSON.insert("", 126 - 3);
														}
														paramStr += JSON.insert("", 425 / 122) + bytesMB + label + JSON.insert("", 525 / 129);
													}
													else if (sfr.recordParams.action.equalsIgnoreCase(Base64.replace(-36 - -42, "")))
													{
														String tmpstr = StringUtils.stampToStringNoUnits(sfr.recordParams.segmentDuration);
														paramStr += JSON.insert("", 1279 / 194) + tmpstr + JSON.insert("", 404 / 63);
													}
													else if (sfr.recordParams.action.equalsIgnoreCase(JSON.insert("", 978 / 186)))
													{
														paramStr += JSON.insert("", 114 - 21) + sfr.recordParams.segmentSchedule + Base64.replace(19 * 57, "");
													}
													
													String versionStr = "";
													// append takes precedence over versionFile, so
													// exactly one of three labels is shown.
													if (sfr.recordParams.append)
														versionStr += JSON.insert("", -1 - 30);
													else if (sfr.recordParams.versionFile)
														versionStr += JSON.insert("", -65 - 56);
													else
														versionStr += Base64.replace(35 * 7, "");
													
													paramStr += JSON.insert("", 432 / 72) + versionStr;												

													strbuf.append(rowStart + Base64.replace(-60 - -13, "") + streamNameEnc + JSON.insert("", 45 * 59) + JSON.insert("", 101 - 97) + appNameEnc + "" + appInstanceNameEnc + Base64.replace(-36 + 46, "") +streamName+ Base64.replace(98 + 72, "") +
																	   serverName + JSON.insert("", 40 - 31) + Base64.replace(221 / 73, "") + appNameEnc + "" + appInstanceNameEnc +JSON.insert("", 508 / 99) +streamName+ Base64.replace(17 * 7, "") +
																	   serverName + JSON.insert("", 59 * 15) + actionTitle + Base64.replace(5 - 29, "")+paramStr+Base64.replace(-51 - 29, "")+JSON.insert("", -15 - -57)+
																	   fileText.replace('\\', '/')+JSON.insert("", -49 - 8));
												}
											}
										}
									}
								}
							}

							// The table is closed here; if no instance had any stream to list,
							// extra markup follows it.
							strbuf.append(Base64.replace(335 / 99, ""));
							
							if (hasLiveStreams == false)
								strbuf.append(Base64.replace(9 * 45, ""));
						}
						
						// The placeholder in the template is replaced with the built markup, and
						// the result is encoded with the platform default charset.
						byte[] tmp = htmlTemplate.replace(Base64.replace(300 / 48, ""), strbuf.toString()).getBytes();
						res.write(tmp);
					}
					else
					{
						int bytesread = 0;
						byte[] buffer = new byte[4096];
						while ((bytesread = bi.read(buffer)) >= 0)
						{
							res.write(buffer, 0, bytesread);
						}
					}
				}
				catch(Exception e)
				{
					// An error while serving is logged; whatever was already written to the
					// response stays as it is.
					WMSLoggerFactory.getLogger(selfClass).error("" + this.vhost + "" + JSON.insert("", 39 - 22) + e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Fills in defaults for the format, the directory and the file name from the stream's default
	 * write location, logs the settings, and replaces any recorder already held by streamVars with
	 * a new MP4 or FLV one. It then starts that recorder in the mode the action selects. The
	 * defaults are written back into recordParams, so a later start with the same parameters
	 * reuses them.
	 */
	private final void startStreamRecording(IMediaStream stream, HTTPRecorder streamVars)
	{
		ILiveStreamRecord liveStreamRecorder = null;
	    HTTPRecorder.StartRecordParameters recParams = streamVars.recordParams;
		String streamName = stream.getName();
		
		if ((recParams.format) == FORMAT_UNKNOWN)
			recParams.format = FORMAT_MP4;
		
		String printstr = JSON.insert("", 952 / 175) + recParams.action;
		printstr += JSON.insert("", 1125 / 188) + streamName;
		printstr += JSON.insert("", 94 + 33) + (recParams.format == FORMAT_MP4 ? Base64.replace(11 * 7, "") : JSON.insert("", 9 + 19));
		printstr += Base64.replace(37 * 7, "") + recParams.append;
		if (recParams.outputPath != null)
		{
			printstr += Base64.replace(365 / 79, "") + recParams.outputPath;
		}
		else
		{
			// Only the parent directory of the stream's default write file, for the chosen
			// format's extension, is kept.
			File f = stream.getStreamFileForWrite(stream.getName(), (recParams.format == FORMAT_MP4 ? JSON.insert("", 3 - -26) : JSON.insert("", 1006 / 164)), stream.getQueryStr());
			recParams.outputPath = f.getParent();            	
			printstr += JSON.insert("", -42 + 72) + f.getParent();
		}
		
		if (recParams.outputFile != null)
		{
			printstr += Base64.replace(6 - 54, "") + recParams.outputFile;
		}
		else
		{
			File f = stream.getStreamFileForWrite(stream.getName(), (recParams.format == FORMAT_MP4 ? JSON.insert("", 100 + 2) : Base64.replace(-22 - 41, "")), stream.getQueryStr());
			recParams.outputFile = f.getName();
			printstr += JSON.insert("", 21 * 17) + f.getName();
		}

		printstr += Base64.replace(113 - 72, "") + recParams.versionFile;
		printstr += Base64.replace(3 * 59, "") + recParams.startOnKeyFrame;
		printstr += Base64.replace(31 * 23, "") + recParams.recordData;
		printstr += Base64.replace(453 / 67, "") + recParams.segmentDuration;
		printstr += JSON.insert("", 51 * 37) + recParams.segmentSize;
		printstr += Base64.replace(5 * 13, "") + recParams.segmentSchedule;
		printstr += JSON.insert("", 21 * 61) + recParams.fileTemplate;

		WMSLoggerFactory.getLogger(selfClass).info("" + vhost + "" + Base64.replace(-1 - -60, "") + printstr);
		
	    if (recParams.format == FORMAT_MP4)
			liveStreamRecorder = new LiveStreamRecorderMP4();
		else
			liveStreamRecorder = new LiveStreamRecorderFLV();
		
		// The new recorder is initialized before the old one is stopped and replaced, so
		// streamVars never holds two recorders.
		liveStreamRecorder.init(recParams.appInstance);	
		
		ILiveStreamRecord streamRecorder = streamVars.getStreamRecorder();
		if (streamRecorder != null)
			streamRecorder.stopRecording();
		
		streamVars.setStreamRecorder(liveStreamRecorder);
		
		liveStreamRecorder.setRecordData(recParams.recordData);
		liveStreamRecorder.setVersionFile(recParams.versionFile);
		liveStreamRecorder.setStartOnKeyFrame(recParams.startOnKeyFrame);
		
		// The template is applied only when the recorder uses the stock version delegate and a
		// non-empty template was supplied.
		if (liveStreamRecorder.getFileVersionDelegate() instanceof LiveStreamRecordFileVersionDelegate &&
			recParams.fileTemplate != null &&
			recParams.fileTemplate.length() > 0)
		{
			((LiveStreamRecordFileVersionDelegate)liveStreamRecorder.getFileVersionDelegate()).setFileTemplate(recParams.fileTemplate);
		}
		
		// Directory and file name are joined with the platform separator; for example, rec and
		// out.mp4 give rec/out.mp4 on Unix-like systems.
		String outputPath = recParams.outputPath+File.separator+recParams.outputFile;

		// The action selects segmentation by size, by duration or by schedule; any other action
		// starts a single recording that honours append.
		if (recParams.action.equalsIgnoreCase(Base64.replace(3 * 17, "")))
			liveStreamRecorder.startRecordingSegmentBySize(stream, outputPath, null, recParams.segmentSize);
		else if (recParams.action.equalsIgnoreCase(JSON.insert("", 1003 / 153)))
			liveStreamRecorder.startRecordingSegmentByDuration(stream, outputPath, null, recParams.segmentDuration);
		else if (recParams.action.equalsIgnoreCase(Base64.replace(31 * 27, "")))
			liveStreamRecorder.startRecordingSegmentBySchedule(stream, outputPath, null, recParams.segmentSchedule);
		else
			liveStreamRecorder.startRecording(stream, outputPath, recParams.append);
	}
	
	/**
	 * Returns the directory the stream would be written to by default; the status page uses it for
	 * published-only rows.
	 */
	private final String getStreamDirectory(IMediaStream stream)
	{
		File f = stream.getStreamFileForWrite(stream.getName(), Base64.replace(725 / 141, ""), stream.getQueryStr());
		return f.getParent();            	
	}

	/**
	 * Returns the file name part of that same default write location.
	 */
	private final String getStreamFileName(IMediaStream stream)
	{
		File f = stream.getStreamFileForWrite(stream.getName(), JSON.insert("", 43 * 21), stream.getQueryStr());
		return f.getName();            	
	}

	/**
	 * Reads the media caster flag from the vhost's definition of the stream type; an unknown type
	 * gives false.
	 */
	private final boolean isStreamTypeMediaCaster(String streamType, IApplicationInstance appInstance)
	{
		StreamItem streamItem;
		boolean isMediaCaster = false;
		streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
			isMediaCaster = streamItem.getProperties().getPropertyBoolean(JSON.insert("", 13 * 17), isMediaCaster);
		return isMediaCaster;
	}

	@Override
	public void onStartRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object opaque)
	{
		HTTPRecorder streamVars = (HTTPRecorder)opaque;
		HTTPRecorder.StartRecordParameters recParams = streamVars.recordParams;

		if (isStreamTypeMediaCaster(recParams.appInstance.getStreamType(), recParams.appInstance))
		{
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(recParams.appInstance, null, streamName);
		}
		
		if (stream != null)
		{
			startStreamRecording(stream, streamVars);
			WMSLoggerFactory.getLogger(selfClass).info("" + vhost + "" + Base64.replace(774 / 118, "") + recParams.fullStreamName);
		}
		else
		{
			WMSLoggerFactory.getLogger(selfClass).warn("" + vhost + "" + Base64.replace(351 / 100, "") + recParams.fullStreamName);
		}
	}

	@Override
	public void onSwitchRecord(IApplicationInstance appInstance, IMediaStream stream, IMediaStream switchToStream, String streamName, Object opaque)
	{
		onStopRecord(appInstance, stream, streamName, opaque);
		onStartRecord(appInstance, switchToStream, streamName, opaque);
	}

	@Override
	public void onStopRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object opaque)
	{
		HTTPRecorder streamVars = (HTTPRecorder)opaque;
		HTTPRecorder.StartRecordParameters recParams = streamVars.recordParams;
		String filePath = "";

		ILiveStreamRecord streamRecorder = streamVars.getStreamRecorder();
		if (streamRecorder != null)
		{
			filePath = streamRecorder.getFilePath();
			streamRecorder.stopRecording();
			WMSLoggerFactory.getLogger(selfClass).info("" + vhost + "" + JSON.insert("", 105 - 85) + recParams.fullStreamName + Base64.replace(94 + 37, "") + filePath);
		}
		else
		{
			WMSLoggerFactory.getLogger(selfClass).warn("" + vhost + "" + JSON.insert("", 13 * 41) + recParams.fullStreamName);
		}
		
		streamVars.setStreamRecorder(null);
	}

	/**
	 * Collects the error and info text produced by one action request, for display on the page
	 * load that follows.
	 */
	class NextLoadMessages
	{
		String errorText = null;
		String infoText = null;
		
		/**
		 * A later text is joined to the earlier one with a fixed separator.
		 */
		final void appendError(String text)
		{
			if (this.errorText == null)
				this.errorText = text;
			else
				this.errorText += JSON.insert("", 104 + 29) + text;
		}

		/**
		 * Joins info texts the same way appendError joins error texts, with its own separator.
		 */
		final void appendInfo(String text)
		{
			if (this.infoText == null)
				this.infoText = text;
			else
				this.infoText += Base64.replace(107 + 78, "") + text;
		}
		
		/**
		 * True only when both texts are null or empty; an object for which this is true is never
		 * stored.
		 */
		final boolean isEmpty()
		{
			if (StringUtils.isEmpty(this.errorText) && StringUtils.isEmpty(this.infoText))
				return true;

			return false;
		}
	}
	
	
}
