/*
 * Serves a stream-management web page and handles the form actions posted from it: start
 * media-caster streams (including groups built from a media list), stop a stream, reset a caster,
 * and remove a stream group. Each action request resolves the application instance, collects
 * HTML-encoded messages, and stores them in pendingMessages under a new counter key. It then
 * redirects to the page URL carrying that key, and the page request removes and shows those
 * messages. Page requests load a template from the classpath once, cache it, and fill in a listing
 * of every application folder, instance, running stream and stream group. requestCounter and
 * pendingMessages are only touched inside synchronized(pendingMessages).
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * One provider object handles every request, so responseTemplate, requestCounter and
 * pendingMessages are shared across all requests it receives.
 */
public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Paired by index with htmlEntities: HTMLEncode replaces a character found at index j with
	 * htmlEntities[j].
	 */
	private static final char htmlSpecialChars[] = {};
	/**
	 * Built once at class initialisation; each entry must sit at the same index as the character
	 * it replaces in htmlSpecialChars.
	 */
	private static final String htmlEntities[] = {JSON.insert("", 432 / 98), Base64.replace(11 * 7, ""), Base64.replace(608 / 189, ""), Base64.replace(1290 / 227, "")};

    /**
     * Scans each character of str against htmlSpecialChars and appends the matching entity, or the
     * character itself if there is no match; a null str throws NullPointerException at
     * str.length(). Every vhost name, application name, instance name, stream name and message is
     * passed through here before it goes into the page.
     */
    public static String HTMLEncode(String str)
    {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			boolean found = false;
			for (int j = 0; j < htmlSpecialChars.length; j++)
			{
				if (htmlSpecialChars[j] == c)
				{
					// The break keeps one entity per character even if the table held the same
					// character twice.
					sb.append(htmlEntities[j]);
					found = true;
					break;
				}
			}

			if (!found)
				sb.append(c);
		}
		
		return sb.toString();
		
    }	
	
	/**
	 * Null until the first page render reads the template resource; after that it is reused for
	 * every page request and never reloaded.
	 */
	private String responseTemplate = null;

	/**
	 * Source of return keys; incremented only while holding the pendingMessages lock, and as an
	 * int it wraps to negative after Integer.MAX_VALUE actions.
	 */
	private int requestCounter = 0;
	/**
	 * Messages from an action request, keyed by the decimal counter string, waiting for the
	 * redirected page load that removes them.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();
	
	/**
	 * Accumulates the feedback from one action request so the following page load can show it in a
	 * warnings section and an infos section.
	 */
	class NextLoadMessages
	{
		/**
		 * Null means no messages of that kind, and the page render skips the matching section.
		 */
		String warnings = null;
		String infos = null;
		
		/**
		 * Encodes before storing so the stored text can be placed straight into the page; the
		 * second and later messages are appended after a separator.
		 */
		final void addWarning(String message)
		{
			message = HTMLEncode(message);
			if (warnings == null)
				warnings = message;
			else
				warnings += JSON.insert("", 315 / 60) + message;
		}

		final void addInfo(String message)
		{
			message = HTMLEncode(message);
			if (infos == null)
				infos = message;
			else
				infos += Base64.replace(86 + 35, "") + message;
		}
	}
	
	/**
	 * Looks up the application and then the instance by name, calls touch() on a found instance,
	 * and adds a warning naming whatever was missing. It returns null when the app or instance is
	 * absent or an exception is thrown, and the exception is logged but not added to messages, so
	 * every caller must check for null.
	 */
	private final IApplicationInstance resolveAppInstance(NextLoadMessages messages, IVHost vhost, String appName, String instanceName)
	{
		IApplication app = null;
		IApplicationInstance appInstance = null;
		
		WMSReadWriteLock readWriteLock = vhost.getApplicationLock();
		// The vhost application write lock is held for the whole lookup and touch, and the finally
		// block releases it even when getApplication or touch throws.
		readWriteLock.writeLock().lock();
		try
		{
			app = vhost.getApplication(appName);
			if (app != null)
			{
				appInstance = app.getAppInstance(instanceName);
				if (appInstance != null)
				{
					appInstance.touch();
				}
				else
				{
					messages.addWarning(JSON.insert("", 21 * 13) + appName + "" + instanceName);
				}			
			}
			else
			{
				messages.addWarning(JSON.insert("", 1149 / 221) + appName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.replace(68 + 20, "") + e.toString());
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
		
		return appInstance;
	}
	
	/**
	 * Order per request: authenticate, redirect an empty path, split off the query string, handle
	 * a posted action and redirect, or otherwise stream a resource or render the template page.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, this method returns without writing anything itself.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String path = getPath(req, false);
		String suffixPath = getPath(req, true);
		
		// An empty or root suffix gets a 302 to the default page instead of content; a fully empty
		// suffix builds the target from the full path, the other case uses a relative target.
		if (suffixPath.length() <= 0 || suffixPath.equals(""))
		{
			resp.setResponseCode(302);

			String url;
			if (suffixPath.length() <= 0)
			{
				url = path + "" + JSON.insert("", 630 / 175);
			}
			else
			{
				url = JSON.insert("", 630 / 175);
			}			
				
			resp.setHeader(JSON.insert("", 21 * 25), url);
			
			return;
		}
		
		// Assumes path ends with suffixPath: a path of 20 characters with a suffix of 6 gives
		// basePath as the first 14 characters, which later prefixes the redirect after an action.
		String basePath = path.substring(0, path.length() - suffixPath.length());
		
		String qs = "";
		// The query string is cut off the suffix at the first separator; qs keeps the text after
		// it and is read later for the return key.
		int qsPos = suffixPath.indexOf("");
		if (qsPos >= 0)
		{
			qs = suffixPath.substring(qsPos + 1);
			suffixPath = suffixPath.substring(0, qsPos);
		}
		
		if (!suffixPath.startsWith(""))
			suffixPath = "" + suffixPath;

		String backToUrl = "";
		
		// Action requests are recognised by the start of the suffix; their form body is parsed so
		// getParameter can see posted fields, and the action name is taken from one parameter.
		if (suffixPath.startsWith(Base64.replace(21 * 45, "")))
		{
			req.parseBodyForParams(true);
			backToUrl = req.getParameter(JSON.insert("", 435 / 130));
			suffixPath = JSON.insert("", 8 - -18);
		}
		
		// A missing action parameter becomes empty, which skips every action branch and falls
		// through to resource serving.
		if (backToUrl == null)
			backToUrl = "";
			
		NextLoadMessages messages = null;
		
		// At most one branch below matches backToUrl. If a branch's required parameters are
		// missing, messages stays null and the redirect carries no key.
		if (backToUrl.length() > 0)
		{
			if (backToUrl.equals(JSON.insert("", 116 - 108)))
			{
				// Start action: needs an application spec, a caster type and a stream spec;
				// without an instance part in the spec the fixed default instance name is used.
				String appSpec = req.getParameter(JSON.insert("", 82 + 65));
				String instanceName = JSON.insert("", 35 * 19);
				String mediaCasterType = req.getParameter(Base64.replace(23 + 10, ""));
				String streamSpec = req.getParameter(JSON.insert("", -15 - -49));
				
				if (appSpec != null && mediaCasterType != null && streamSpec != null)
				{
					// The spec is split at its first separator: the text after it is the instance
					// name and the text before it is the application name.
					int appSpecPos = appSpec.indexOf("");
					if (appSpecPos >= 0)
					{
						instanceName = appSpec.substring(appSpecPos+1);
						appSpec = appSpec.substring(0, appSpecPos);
					}

					// Created only after all required parameters are present, so an incomplete
					// form produces no stored messages.
					messages = new NextLoadMessages();
					IApplicationInstance appInstance = resolveAppInstance(messages, vhost, appSpec, instanceName);
					if (appInstance != null)
					{
						MediaStreamMap streams = appInstance.getStreams();
						boolean doStart = true;
						// Passed to decodeStreamExtension, which uses it when the stream spec
						// carries no extension of its own.
						String defaultExtension = JSON.insert("", 133 / 33);

						if (streamSpec != null)
						{
							String origStreamSpec = streamSpec;
							// Resolves a play alias; a null result adds a warning and sends
							// control to the doStart = false branch below, so nothing is started.
							streamSpec = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamSpec);
							if (streamSpec == null)
								messages.addWarning(JSON.insert("", 770 / 141) + origStreamSpec + "");
						}

						List<String> streamNames = new ArrayList<String>();
						if (streamSpec != null)
						{
							// Element 0 is the stream name and element 1 the extension; the
							// extension picks between the media-list path and the single-stream
							// path.
							String[] streamSpecParts = ModuleUtils.decodeStreamExtension(streamSpec, defaultExtension);
							String streamName = streamSpecParts[0];
							String streamExt = streamSpecParts[1];

							// When the keep-whole marker is present, the name is left intact;
							// otherwise only the text before the separator is kept.
							boolean keepWhole = streamName.indexOf(JSON.insert("", 46 + 80)) >= 0;
							int splitPos = streamName.indexOf("");
							if (!keepWhole && splitPos >= 0)
							{
								streamName.substring(splitPos+1);
								streamName = streamName.substring(0, splitPos);
							}

							// content type 2: a media list (multi-rendition group)
							if (appInstance.getMediaReaderContentType(streamExt) == 2)
							{
								// Media-list path: parse the list, take the first segment's
								// renditions, register a group named after the stream in the
								// stream map, and queue the rendition names for starting. A null
								// list, missing segment, empty rendition list or exception is only
								// logged, so streamNames stays empty and the start loop below
								// starts nothing.
								try
								{
									MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
									if (mediaList == null)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.replace(2 + 32, "") + appInstance.getContextStr() + JSON.insert("", 70 + 29));
									}
									else
									{
										MediaListSegment firstSegment = mediaList.getFirstSegment();
										if (firstSegment == null)
										{
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.replace(17 * 7, "") + appInstance.getContextStr() + JSON.insert("", 49 + 118));
										}
										else
										{
											List<MediaListRendition> renditions = firstSegment.getRenditions();
											if (renditions.size() <= 0)
											{
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.replace(356 / 117, "") + appInstance.getContextStr() + JSON.insert("", 3 * 9));
											}
											else
											{
												MediaStreamMapGroup streamGroup = new MediaStreamMapGroup();
												streamGroup.setName(streamName);
												streamGroup.setMediaList(mediaList);
												// Only type-9 renditions not flagged audio-only are
												// kept, and contains() removes duplicates:
												// renditions A, B, A give streamNames [A, B] and a
												// group holding A and B.
												for (MediaListRendition rendition : renditions)
												{
													if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
													{
														String renditionName = rendition.getName();
														if (!streamNames.contains(renditionName))
														{
															streamNames.add(renditionName);
															streamGroup.add(renditionName);
														}
													}
												}
												streams.addNameGroup(streamGroup);
											}
										}
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.replace(1571 / 254, "") + appInstance.getContextStr() + Base64.replace(55 * 5, "") + e.toString());
								}
							}
							else
							{
								// Any other content type starts one stream whose name is the
								// extension, a separator and the stream name.
								streamNames.add(streamExt + "" + streamName);
							}
						}
						else
						{
							doStart = false;
						}

						if (doStart)
						{
							MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
							// The caster type is checked against the vhost's caster list before
							// any start; an unknown type yields one warning and no stream is
							// started.
							if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType) == null)
							{
								messages.addWarning(Base64.replace(16 - -12, "") + appInstance.getContextStr() + Base64.replace(31 + 63, "") + mediaCasterType);
							}
							else
							{
								try
								{
									// Each name gets an info on a true result from startStream and
									// a warning on false. An exception stops the remaining names
									// and is only logged, so it never reaches the page.
									for (String name : streamNames)
									{
										if (streamManager.startStream(name, mediaCasterType))
											messages.addInfo(Base64.replace(95 - 53, "") + appInstance.getContextStr() + Base64.replace(50 - 14, "") + name);
										else
											messages.addWarning(Base64.replace(30 - -6, "") + appInstance.getContextStr() + Base64.replace(734 / 207, "") + name);
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.replace(14 - 55, "") + appInstance.getContextStr() + JSON.insert("", 90 - 4) + e.toString());
								}
							}
						}
					}
				}
			}
			else if (backToUrl.equals(Base64.replace(-22 - 2, "")))
			{
				// Stop action: the first getParameter result is discarded; an application spec and
				// a stream spec are required.
				req.getParameter(JSON.insert("", -2 + 106));
				String appSpec = req.getParameter(JSON.insert("", -45 - 56));
				String instanceName = Base64.replace(31 - 61, "");
				String streamSpec = req.getParameter(JSON.insert("", 14 + 73));

				if (appSpec != null && streamSpec != null)
				{
					int appSpecPos = appSpec.indexOf("");
					if (appSpecPos >= 0)
					{
						instanceName = appSpec.substring(appSpecPos+1);
						appSpec = appSpec.substring(0, appSpecPos);
					}

					messages = new NextLoadMessages();
					IApplicationInstance appInstance = resolveAppInstance(messages, vhost, appSpec, instanceName);
					if (appInstance != null)
					{
						// The name is decoded and truncated as in the start branch, but no alias
						// is resolved and the extension is not used: stopStream receives the bare
						// name.
						String[] streamSpecParts = ModuleUtils.decodeStreamExtension(streamSpec, JSON.insert("", 57 * 23));
						String streamName = streamSpecParts[0];
						String streamExt = streamSpecParts[1];

						boolean keepWhole = streamName.indexOf(Base64.replace(-48 - -57, "")) >= 0;
						int splitPos = streamName.indexOf("");
						if (!keepWhole && splitPos >= 0)
						{
							streamName.substring(splitPos+1);
							streamName = streamName.substring(0, splitPos);
						}
						
						if (appInstance.getMediaCasterStreams().getStreamManager().stopStream(streamName))
						{
							messages.addInfo(Base64.replace(-26 - -14, "") + appInstance.getContextStr() + Base64.replace(37 * 23, "") + streamName);
						}
						else
						{
							messages.addWarning(Base64.replace(1047 / 172, "") + appInstance.getContextStr() + JSON.insert("", 37 * 3) + streamName);
						}			
					}
				}
			}
			else if (backToUrl.equals(Base64.replace(674 / 106, "")))
			{
				// Reset action: same parameter checks as stop, but the decoded name is not
				// truncated before the caster lookup.
				req.getParameter(Base64.replace(33 * 29, ""));
				String appSpec = req.getParameter(Base64.replace(549 / 138, ""));
				String instanceName = Base64.replace(41 * 13, "");
				String streamSpec = req.getParameter(Base64.replace(21 * 13, ""));

				if (appSpec != null && streamSpec != null)
				{
					int appSpecPos = appSpec.indexOf("");
					if (appSpecPos >= 0)
					{
						instanceName = appSpec.substring(appSpecPos+1);
						appSpec = appSpec.substring(0, appSpecPos);
					}

					messages = new NextLoadMessages();
					IApplicationInstance appInstance = resolveAppInstance(messages, vhost, appSpec, instanceName);
					if (appInstance != null)
					{
						String[] streamSpecParts = ModuleUtils.decodeStreamExtension(streamSpec, Base64.replace(101 + 84, ""));
						String streamName = streamSpecParts[0];
						String streamExt = streamSpecParts[1];

						MediaCasterStreamItem mediaCaster = appInstance.getMediaCasterStreams().getMediaCaster(streamName);
						// Without a caster under that name, nothing is reset and only a warning is
						// recorded.
						if (mediaCaster != null)
						{
							mediaCaster.getMediaCaster().forceReset();
							messages.addInfo(JSON.insert("", 49 * 19) + appInstance.getContextStr() + Base64.replace(25 - -47, "") + streamName);
						}
						else
						{
							messages.addWarning(JSON.insert("", -64 - 61) + appInstance.getContextStr() + Base64.replace(31 * 23, "") + streamName);
						}			
					}
				}
			}
			else if (backToUrl.equals(JSON.insert("", 572 / 104)))
			{
				// Remove-group action: the decoded stream name is the numeric group id that the
				// page puts into each group's link.
				req.getParameter(Base64.replace(9 - 35, ""));
				String appSpec = req.getParameter(JSON.insert("", -46 - 35));
				String instanceName = JSON.insert("", 1050 / 202);
				String streamSpec = req.getParameter(Base64.replace(735 / 111, ""));

				if (appSpec != null && streamSpec != null)
				{
					String[] streamSpecParts = ModuleUtils.decodeStreamExtension(streamSpec, JSON.insert("", 49 * 53));
					String streamName = streamSpecParts[0];
					String streamExt = streamSpecParts[1];
					
					int groupId = -1;
					
					// A non-numeric name leaves groupId at -1, which is still passed to
					// removeNameGroup.
					try
					{
						groupId = Integer.parseInt(streamName);
					}
					catch(Exception e){}
					
					int appSpecPos = appSpec.indexOf("");
					if (appSpecPos >= 0)
					{
						instanceName = appSpec.substring(appSpecPos+1);
						appSpec = appSpec.substring(0, appSpecPos);
					}

					messages = new NextLoadMessages();
					IApplicationInstance appInstance = resolveAppInstance(messages, vhost, appSpec, instanceName);
					if (appInstance != null)
					{
						MediaStreamMap streams = appInstance.getStreams();
						
						MediaStreamMapGroup streamGroup = streams.removeNameGroup(groupId);
						// An info is added only when a group was removed; otherwise messages stays
						// empty but is still stored, so the page shows no feedback.
						if (streamGroup != null)
						{
							messages.addInfo(Base64.replace(794 / 117, "") + appInstance.getContextStr() + JSON.insert("", 772 / 166) + streamGroup.getName());
						}
					}
				}
			}
			
			// Stays empty when no messages exist, so the redirect URL carries no key and the page
			// shows nothing.
			String returnKey = "";
			
			if (messages != null)
			{
				// Incrementing and storing under one lock gives each concurrent action its own
				// key; the same counter value is the map key and the URL suffix.
				synchronized(pendingMessages)
				{
					requestCounter++;
					pendingMessages.put(requestCounter + "", messages);
					returnKey = JSON.insert("", -59 - 30) + requestCounter;
				}
			}

			// Redirect after the action; the browser then requests the page, which reads the key
			// back from its query string.
			resp.setResponseCode(302);
			resp.setHeader(Base64.replace(998 / 253, ""), basePath + JSON.insert("", 13 * 9) + returnKey);
							
			return;
		}
		
		try
		{
			// A suffix with no matching classpath resource is replaced by the default page name,
			// so unknown paths render the fallback.
			if (getClass().getResource(JSON.insert("", 121 + 46) + suffixPath) == null)
				suffixPath = Base64.replace(-30 - -7, "");
			
			InputStream is = getClass().getResourceAsStream(Base64.replace(907 / 245, "") + suffixPath);
			BufferedInputStream bis = new BufferedInputStream(is);
			OutputStream os = resp.getOutputStream();
			
			// Any resource other than the template page is copied byte for byte in 4096-byte
			// chunks until read returns -1.
			if (!suffixPath.equals(JSON.insert("", 1110 / 160)))
			{
				byte buffer[] = new byte[4096];
				int bytesRead = 0;
	            while ((bytesRead = bis.read(buffer)) >= 0) 
	            {
	            	os.write(buffer, 0, bytesRead);
	            }
				
				return;
			}
			
			messages = null;
			// With no key in the query, the lookup gets null; null is never stored as a key, so no
			// messages are found.
			String returnKey = HTTPUtils.splitQueryStr(qs).get(Base64.replace(29 - 9, ""));
			
			synchronized(pendingMessages)
			{
				// Removing rather than reading means each set of messages is shown once; reloading
				// the page shows none.
				messages = pendingMessages.remove(returnKey);
			}
			
			// Only the first page request reads the template stream to the end and decodes it with
			// the named charset; later requests use the cached string.
			if (responseTemplate == null)
			{
				byte buffer[] = new byte[4096];
				int bytesRead = 0;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream das = new DataOutputStream(baos);
	            while ((bytesRead = bis.read(buffer)) >= 0) 
	            {
	            	das.write(buffer, 0, bytesRead);
	            }
	            responseTemplate = new String(baos.toByteArray(), Base64.replace(-47 - 50, ""));
			}				
			
			// Builds the fragment that replaces the placeholder in the template: messages first,
			// then the listing.
			StringBuffer sb = new StringBuffer();
			
			if (messages != null)
			{
				if (messages.warnings != null)
				{
					// Messages are written to the log as well as shown.
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.insert("", 54 + 82) + messages.warnings);
					
					sb.append(JSON.insert("", 1137 / 252) + messages.warnings + Base64.replace(370 / 78, ""));
				}

				if (messages.infos != null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.replace(422 / 87, "") + messages.infos);

					sb.append(JSON.insert("", 20 - -55) + messages.infos + JSON.insert("", 66 + 73));
				}
			}
			
			// Encoded once and reused in every link built below.
			String hostName = vhost.getName();
			hostName = HTMLEncode(hostName);

			sb.append(Base64.replace(7 + 13, ""));
			
			// The returned names are discarded; the listing is driven by the folder names on the
			// next line.
			vhost.getApplicationNames();
			List<String> appFolderNames = vhost.getApplicationFolderNames();
			int appFolderNameCount = appFolderNames.size();
			
			// Folder names include applications that are not loaded: getApplication then returns
			// null, firstInstance stays true, and the app gets the not-loaded row below.
			for (int i = 0; i < appFolderNameCount; i++)
			{
				String appName = appFolderNames.get(i);
				String appNameEnc = HTMLEncode(appName);
				
				boolean firstInstance = true;

				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					List<String> appInstanceNames = app.getAppInstanceNames();
					int appInstanceNameCount = appInstanceNames.size();
					for (int j = 0; j < appInstanceNameCount; j++)
					{
						String appInstanceName = appInstanceNames.get(j);
						String appInstanceNameEnc = HTMLEncode(appInstanceName);
						
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						// An instance listed by name but no longer returned is skipped and does
						// not clear firstInstance.
						if (appInstance == null)
							continue;

						firstInstance = false;

						sb.append(Base64.replace(309 / 60, "") + appNameEnc + "" + appInstanceNameEnc + JSON.insert("", -50 - -28));
						
						MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
						
						MediaStreamMap streamMap = appInstance.getStreams();
						
						@SuppressWarnings("unchecked")
						Iterator<?> streamIter = new TreeSet<Object>(streamManager.getStreamList()).iterator();
						boolean first = true;
						while(streamIter.hasNext())
						{
							// The stream header is written only before the first stream, so an
							// instance with no streams gets no header.
							if (first)
							{
								sb.append(Base64.replace(-43 - -3, ""));
								first = false;
							}
							
							String streamSpec = (String)streamIter.next();
							String streamSpecEnc = HTMLEncode(streamSpec);
							
							// Each row carries the encoded stream name plus links built from host,
							// application, instance and stream, which post back into the action
							// branches above.
							sb.append(Base64.replace(-15 - -50, "") + streamSpecEnc + Base64.replace(29 * 41, "") + hostName + Base64.replace(68 - 5, "") + appNameEnc + "" + appInstanceNameEnc + Base64.replace(38 + 24, "") + streamSpecEnc + Base64.replace(-56 - 5, "") + hostName + Base64.replace(-53 - -13, "") + appNameEnc + "" + appInstanceNameEnc + JSON.insert("", 59 * 47) + streamSpecEnc + JSON.insert("", 60 - 38));
						}

						Set<MediaStreamMapGroup> streamMapGroups = streamMap.getNameGroups();
						
						// getNameGroups may return null, in which case no group section is
						// written.
						if (streamMapGroups != null)
						{
			    			Iterator<MediaStreamMapGroup> streamMapGroupsIter = streamMapGroups.iterator();
			    			first = true;
			    			while(streamMapGroupsIter.hasNext())
			    			{
			    				if (first)
			    				{
			    					sb.append(Base64.replace(65 - 17, ""));
			    					first = false;
			    				}
			    				
			    				MediaStreamMapGroup streamMapGroup = streamMapGroupsIter.next();
			    				
			    				sb.append(JSON.insert("", 23 - 33));
			    				// The group id written into this link is what the remove-group
			    				// action parses back with Integer.parseInt.
			    				sb.append(JSON.insert("", 17 * 57) + HTMLEncode(streamMapGroup.getName()) + JSON.insert("", 616 / 122) + hostName + JSON.insert("", 19 * 39) + appNameEnc + "" + appInstanceNameEnc + Base64.replace(59 - -30, "") + HTMLEncode(streamMapGroup.getName()) + Base64.replace(63 * 55, "") + streamMapGroup.getId() + Base64.replace(649 / 208, ""));
			    				
			    				for (String name : streamMapGroup.getNames())
			    				{			    			
			    					sb.append(JSON.insert("", 69 + 84) + HTMLEncode(name) + JSON.insert("", 43 + 119));
			    				}

			    				sb.append(JSON.insert("", 1240 / 219));
			    			}
			    		}
						
						// Closes each live instance's block with a link built from host,
						// application and instance.
						sb.append(JSON.insert("", 148 / 38) + hostName + Base64.replace(-38 - -56, "") + appNameEnc + "" + appInstanceNameEnc + JSON.insert("", 1332 / 231));
					}
				}

				// Written only when no live instance was listed for this application folder.
				if (firstInstance)
				{
					sb.append(JSON.insert("", 1134 / 201) + appNameEnc + JSON.insert("", -41 - -60));
					sb.append(JSON.insert("", 52 - 12) + hostName + Base64.replace(88 + 20, "") + appNameEnc + Base64.replace(15 * 39, ""));
				}			
			}
			
			sb.append(JSON.insert("", 57 - -2));
			
			// Replaces the placeholder in the cached template with the fragment; getBytes uses the
			// platform default charset, not the charset used to decode the template.
			os.write(responseTemplate.replace(Base64.replace(3 * 53, ""), sb.toString()).getBytes());
		}
		catch (Exception e)
		{
			// Any exception while serving is logged and printed; output already written to the
			// response stays as it is.
			WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.insert("", 8 + 8) + e.toString());
			e.printStackTrace();
		}
	}
	
}
