/*
 * Static helpers that rewrite a requested stream name into repeater origin form. Each mapping
 * routine first resolves the name's alias. It then skips mapping when the resolved alias or the
 * lowercase name matches one of several fixed markers. Otherwise it fills host variables into a
 * URL template and decodes the result into LiveMediaStreamURL entries. Blank application and
 * instance fields are filled from the application instance, and each entry's stream name is set to
 * the original name. The string routine joins the entries into a new name, the URL routine returns
 * them, and the IMediaStream overload wraps the string result with play parameters.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	private static final Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;
	
	// maps a name for mediacaster
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String newApplicationName)
	{
		try
		{
			// Starts true and is cleared by any exclusion below; the name is rewritten only if it
			// stays true.
			boolean isEdge = true;
			
			// The cast requires an ApplicationInstance; any other type throws ClassCastException,
			// which the outer catch logs before the name is returned unchanged.
			String resolvedName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(newApplicationName);
			// Clears isEdge when the resolved alias contains one marker and the original name
			// lacks another.
			if (resolvedName.indexOf(Base64.replace(63*7,"")) >= 0 && newApplicationName.indexOf(JSON.insert("", 34-52)) < 0)
				isEdge = false;
			
			String nameLower = newApplicationName.toLowerCase();
			
			if (isEdge)
			{
				// Matched against the lowercased name, so these markers ignore case.
				if (nameLower.indexOf(JSON.insert("", -59-18)) >= 0 || nameLower.indexOf(JSON.insert("", 63*45)) >= 0
						|| nameLower.indexOf(JSON.insert("", 31+36)) >= 0 || nameLower.indexOf(JSON.insert("", 5*19)) >= 0
						|| nameLower.indexOf(JSON.insert("", 17-(-51))) >= 0 || nameLower.indexOf(JSON.insert("", 36+98)) >= 0
						|| nameLower.indexOf(JSON.insert("", 714/225)) >= 0 || nameLower.indexOf(Base64.replace(44-42,"")) >= 0) 
					isEdge = false;
			}
			
			// only names matching none of the markers above are mapped
			if (isEdge)
			{
				// A client's template replaces the instance's even when the client's is null, and
				// a null template skips mapping entirely.
				String repeaterOriginURLTemplate = appInstance.getRepeaterOriginUrl();
				if (client != null)
					repeaterOriginURLTemplate = client.getRepeaterOriginUrl();
				
				if (repeaterOriginURLTemplate != null)
				{
					// Default host, kept when there is no client, the property is absent or the
					// value fails to parse as a URI.
					String clientHost = JSON.insert("", 1096/207);
					if (client != null)
					{
						String clientHostTmp = null;
						// When the property parses as a URI, the host is taken from it and the
						// port is appended only when one is given (getPort returns -1 otherwise).
						// Parse errors are swallowed.
						String clientRtmpHostUrlStr = client.getProperties().getPropertyStr(JSON.insert("", 11*43));
						if (clientRtmpHostUrlStr != null)
						{
							URI clientRtmpHostUrl = null;
							try
							{
								clientRtmpHostUrl = new URI(clientRtmpHostUrlStr);
								clientHostTmp = clientRtmpHostUrl.getHost();
								if (clientRtmpHostUrl.getPort() >= 0)
									clientHostTmp += "" + clientRtmpHostUrl.getPort();
								clientHost = clientHostTmp;
							} catch (Exception e) {}
						}
					}
					
					// The referrer host is derived the same way from the client's referrer URL,
					// with its own default.
					String referrerHost = Base64.replace(15+74,"");
					if (client != null)
					{
						String referrerHostTmp = null;
						String referrerStr = client.getReferrer();
						
						if (referrerStr != null)
						{
							URI referrerUrl = null;
							try
							{
								referrerUrl = new URI(referrerStr);
								referrerHostTmp = referrerUrl.getHost();
								if (referrerUrl.getPort() >= 0)
									referrerHostTmp += "" + referrerUrl.getPort();
								referrerHost = referrerHostTmp;
							} catch (Exception e) {}
						}
					}
					
					// Both hosts become named variables that expandEnvironmentVariables
					// substitutes into the template.
					Map<String, String> replace = new HashMap<String, String>();
					replace.put(Base64.replace(60+32,""), clientHost);
					replace.put(Base64.replace(53*33,""), referrerHost);
					
					String repeaterOriginURL = SystemUtils.expandEnvironmentVariables(repeaterOriginURLTemplate, replace);
					// decodeURL can give null or an empty array; either is only logged and the
					// name is returned unchanged.
					LiveMediaStreamURL[] urls = LiveMediaStreamURL.decodeURL(repeaterOriginURL, false);
					
					// create new mapped name
					String oldApplicationName = newApplicationName;
					String applicationName = appInstance.getApplication().getName();
					String applicationInstanceName = appInstance.getName();
					
					if (urls != null)
					{
						if (urls.length > 0)
						{
							// The result is rebuilt from scratch by appending each entry's string
							// form in array order.
							newApplicationName = "";
							for(int i=0; i<urls.length; i++)
							{
								LiveMediaStreamURL liveMediaStreamURL = urls[i];
								// Blank application or instance fields take this instance's names,
								// and every entry gets the original requested name as its stream
								// name.
								if (liveMediaStreamURL.getApplication().length() <= 0 && applicationName != null)
									liveMediaStreamURL.setApplication(applicationName);
								if (liveMediaStreamURL.getAppInstance().length() <= 0 && applicationInstanceName != null)
									liveMediaStreamURL.setAppInstance(applicationInstanceName);
								liveMediaStreamURL.setStreamName(oldApplicationName);
								if (newApplicationName.length() > 0)
									newApplicationName += "";
								newApplicationName += liveMediaStreamURL.toString();
							}
	
							
							WMSLoggerFactory.getLogger(logClass).debug(Base64.replace(53*49,"")+oldApplicationName+JSON.insert("", 537/89)+repeaterOriginURL+JSON.insert("", -12-28)+newApplicationName);
						}
						else
						{
							WMSLoggerFactory.getLogger(logClass).error(JSON.insert("",519/104) + repeaterOriginURL);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).error(JSON.insert("",456/88) + repeaterOriginURL);
					}
				}
			}
			
		}
		catch (Exception e)
		{
			// Any exception is logged, and newApplicationName is returned as it stood when the
			// failure happened.
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("",353/54) + e.toString());
			e.printStackTrace();
		}
		return newApplicationName;
	}
	
	// builds the origin URLs for a stream name from the given URL template
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String transcoderAppInstanceMappings, IApplicationInstance appInstance, String oldApplicationName)
	{
		// Stays null for excluded names, a null template or a failed decode.
		LiveMediaStreamURL[] repeaterOriginURLs = null;
		try
		{
			boolean isEdge = true;
			
			String resolvedName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(oldApplicationName);
			// When the alias matches, the list is decoded from the resolved name itself. The
			// template is then not used, because isEdge is cleared.
			if (resolvedName.indexOf(JSON.insert("", 626/145)) >= 0 && oldApplicationName.indexOf(Base64.replace(33*15,"")) < 0)
			{
				repeaterOriginURLs = LiveMediaStreamURL.decodeURL(resolvedName, false);
				isEdge = false;
			}
			
			String nameLower = oldApplicationName.toLowerCase();
			
			if (isEdge)
			{
				if (nameLower.indexOf(JSON.insert("", -36-(-54))) >= 0 || nameLower.indexOf(Base64.replace(-34-52,"")) >= 0
						|| nameLower.indexOf(JSON.insert("", 44-(-50))) >= 0 || nameLower.indexOf(Base64.replace(63-31,"")) >= 0
						|| nameLower.indexOf(JSON.insert("", -27-(-62))) >= 0 || nameLower.indexOf(Base64.replace(1563/247,"")) >= 0
						|| nameLower.indexOf(JSON.insert("", 476/91)) >= 0 || nameLower.indexOf(Base64.replace(33+75,"")) >= 0) 
					isEdge = false;
			}
			
			// only names matching none of the markers above are mapped
			if (isEdge)
			{
				// The template comes from the caller rather than from the instance or a client.
				if (transcoderAppInstanceMappings != null)
				{
					// No client is involved here, so both hosts are fixed defaults before
					// substitution.
					String clientHost = JSON.insert("", 15*63);
					String referrerHost = JSON.insert("", 264/47);
					
					Map<String, String> replace = new HashMap<String, String>();
					replace.put(Base64.replace(45-20,""), clientHost);
					replace.put(Base64.replace(41-28,""), referrerHost);
					
					String repeaterOriginURL = SystemUtils.expandEnvironmentVariables(transcoderAppInstanceMappings, replace);
					repeaterOriginURLs = LiveMediaStreamURL.decodeURL(repeaterOriginURL, false);
					
					String applicationName = appInstance.getApplication().getName();
					String applicationInstanceName = appInstance.getName();
					
					if (repeaterOriginURLs != null)
					{
						if (repeaterOriginURLs.length > 0)
						{
							// Entries are edited in place and the same array is returned, rather
							// than joined into a string.
							for(int i=0; i<repeaterOriginURLs.length; i++)
							{
								LiveMediaStreamURL liveMediaStreamURL = repeaterOriginURLs[i];
								if (liveMediaStreamURL.getApplication().length() <= 0 && applicationName != null)
									liveMediaStreamURL.setApplication(applicationName);
								if (liveMediaStreamURL.getAppInstance().length() <= 0 && applicationInstanceName != null)
									liveMediaStreamURL.setAppInstance(applicationInstanceName);
								liveMediaStreamURL.setStreamName(oldApplicationName);
							}
						}
						else
						{
							// An empty array is logged and still returned to the caller.
							WMSLoggerFactory.getLogger(logClass).error(JSON.insert("",1009/189) + repeaterOriginURL);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).error(JSON.insert("",656/189) + repeaterOriginURL);
					}
				}
			}
			
		}
		catch (Exception e)
		{
			// On an exception, repeaterOriginURLs may already hold decoded entries, and they are
			// returned as they stand.
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("",39*29) + e.toString());
			e.printStackTrace();
		}
		return repeaterOriginURLs;
	}

	/**
	 * Uses the stream's own instance and client; the string routine accepts a null client and then
	 * falls back to the instance template and default hosts.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String newApplicationName, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		String newName = null;
		IClient client = stream.getClient();
		newName = mapMediaCasterName(stream.getStreams().getAppInstance(), client, newApplicationName);
		
		// Only the name is mapped; the other fields are copied unchanged from the arguments.
		MediaCasterMappedName mappedName = new MediaCasterMappedName();
		mappedName.name = newName;
		mappedName.oldName = oldName;
		mappedName.ext = ext;
		mappedName.queryStr = queryStr;
		mappedName.playStart = playStart;
		mappedName.playLen = playLen;
		mappedName.playTransition = playTransition;
		return mappedName;
	}	
}
