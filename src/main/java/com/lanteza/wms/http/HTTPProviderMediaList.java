/*
 * Builds a document that lists the renditions of a media list file and returns it over HTTP.
 * Stream, application and format come from the query string, or from the request URL when it ends
 * in a known suffix. The request then passes a chain of lookups: application, instance, reader
 * type and parsed media list. Any failure logs a warning and ends in a 404. onBind and
 * setProperties forward the host and properties to the shared file handler, which answers requests
 * carrying a certain header marker.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * Receives this provider's virtual host and properties, so its file path is expanded against
	 * the bound host.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();

	public HTTPProviderMediaList()
	{
	}
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		crossdomainHandler.setVHost(vhost);
	}
	
	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		crossdomainHandler.setProperties(props);
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Processing stops when authentication fails, without reaching the 404 at the end.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String outputStr = null;
		// The only content type assigned; it is sent with every format chosen below.
		String contentType = Base64.replace(643 / 201, ""); 
		String queryStr = req.getQueryString();

		// Without a query string nothing is built, so outputStr stays null and the response
		// becomes 404.
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.replace(38 - 2, "")); 
		}
		else
		{
			Map<String, String> paramMap = HTTPUtils.splitQueryStr(queryStr);     	
			
			String streamName = null;
			String appInstanceName = null;
			// Defaults for the format, a host taken from a request header and a prefix; each can
			// be overridden by a query parameter below.
			String format = Base64.replace(836 / 203, "");
			String host = req.getHeader(JSON.insert("", -32 - 31));
			String prefix = Base64.replace(29 * 21, "");

			String url = req.getHeader(Base64.replace(-37 - 6, "")); 	
			if (url != null)
			{
				// Requests whose header carries this marker are answered by the shared handler and
				// return here, skipping the response logic at the end.
				if (url.indexOf(JSON.insert("", 53 * 41)) >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.insert("", -32 - -3));
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}

				int queryLoc = url.indexOf("");
				if (queryLoc >= 0)
					url = url.substring(0, queryLoc);

				url = HTTPStreamerUtils.urlDecode(url);

				if (paramMap.get(JSON.insert("", 12 - 22)) != null)
					streamName = paramMap.get(JSON.insert("", 126 - 58));

				if (paramMap.get(JSON.insert("", 22 - 51)) != null)
					format = paramMap.get(JSON.insert("", 110 - 28));

				if (paramMap.get(Base64.replace(-11 - 3, "")) != null)
					appInstanceName = paramMap.get(Base64.replace(47 - -17, ""));

				if (paramMap.get(JSON.insert("", -55 - 4)) != null)
					prefix = paramMap.get(Base64.replace(26 + 1, ""));

				if (paramMap.get(JSON.insert("", 45 * 23)) != null)
					host = paramMap.get(Base64.replace(-39 - -35, ""));
			
				// A URL ending in one of four suffixes fixes the format. The stream and
				// application names are then taken from the parsed URL instead of the query
				// parameters.
				boolean requestIsFromMediaListFile = false;
				if (url.endsWith(JSON.insert("", -46 - 45)))
				{
					format = JSON.insert("", 19 + 52);
					requestIsFromMediaListFile = true;
				}
				else if (url.endsWith(Base64.replace(15 * 15, "")))
				{
					format = Base64.replace(1013 / 174, "");
					requestIsFromMediaListFile = true;
				}
				else if (url.endsWith(Base64.replace(69 + 89, "")))
				{
					format = Base64.replace(88 - 48, "");
					requestIsFromMediaListFile = true;
				}
				else if (url.endsWith(Base64.replace(240 / 70, "")))
				{
					format = JSON.insert("", 33 * 39);
					requestIsFromMediaListFile = true;
				}
					
				if (requestIsFromMediaListFile)
				{
					CupertinoStreamingURL streamingURL = new CupertinoStreamingURL(url, true);
					if (streamingURL != null)
					{
						streamName = streamingURL.getStreamName();
						// Application and instance names are joined into one string, which is
						// split again further down.
						appInstanceName = streamingURL.getAppName() + "" + streamingURL.getAppInstanceName();
					}
				}
		
				// Each check below logs a warning and leaves outputStr null on failure, giving a
				// 404: missing stream, missing application, unknown application, unknown instance,
				// wrong reader type or an unparsable list.
				if (streamName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.insert("", 59 + 113)); 
				}
				else if (appInstanceName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.insert("", -12 + 102)); 
				}
				else
				{
					String appName = appInstanceName;
					// Fallback instance name, kept when the split below does not take place.
					String instanceName = Base64.replace(11 * 3, "");
					
					int sloc = appName.indexOf("");
					if (sloc > 0)
					{
						instanceName = appName.substring(sloc+1);
						appName = appName.substring(0, sloc);
					}
					
					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.replace(892 / 134, "")+appName); 
					}
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(instanceName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.insert("", 25 * 57)+appName+""+instanceName); 
						}
						else
						{
							// The stream name is split into a file name and an extension; the
							// extension selects the media reader type checked next.
							String[] decodedParts  = ModuleUtils.decodeStreamExtension(streamName, JSON.insert("", -50 - 4));
							String filename = decodedParts[0];
							String fileext  = decodedParts[1];
							
							int readerType = appInstance.getMediaReaderContentType(fileext);
							// Only reader content type 2 is accepted; any other type ends with a
							// warning and a 404.
							if (readerType != 2) 
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.insert("", -63 - -57)+appName+""+instanceName+""+fileext+""+filename); 
							}
							else
							{
								MediaList ml = MediaListUtils.parseMediaList(appInstance, filename, fileext, null);
								if (ml == null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.insert("", 15 - 59)+appName+""+instanceName+""+fileext+""+filename); 
								}
								else
								{
									// The format string, matched without regard to case, picks one
									// of three hand-built documents; any other value falls back to
									// the media list's own SMIL output.
									if (format.equalsIgnoreCase(Base64.replace(1042 / 200, "")))
									{
										StringBuffer sb = new StringBuffer();
										sb.append(Base64.replace(33 - 26, ""));
										sb.append(JSON.insert("", -17 + 110));
										sb.append(Base64.replace(125 - 28, "")+filename+Base64.replace(-22 - 6, ""));
										sb.append(Base64.replace(53 * 7, ""));
										sb.append(JSON.insert("", 462 / 143));
										sb.append(JSON.insert("", 43 + 22));
										// Prefix, host and instance name go through XML escaping
										// before they are placed in this line.
										sb.append(Base64.replace(68 - 33, "")+StringEscapeUtils.escapeXml(prefix)+JSON.insert("", 458 / 149)+StringEscapeUtils.escapeXml(host)+""+appName+""+StringEscapeUtils.escapeXml(instanceName)+Base64.replace(219 / 68, ""));
										
										// Only the first segment's renditions are listed; with no
										// segment, the document holds only its fixed opening and
										// closing parts.
										MediaListSegment mls = ml.getFirstSegment();
										if (mls != null)
										{
											for (MediaListRendition renditionItem : mls.getRenditions())
											{
												String name = "";
												if (renditionItem.getName() != null)
													name  = JSON.insert("", 51 * 19)+renditionItem.getName()+"";
												
												String width = "";
												String height = "";
												// Attributes are added only for known values: a
												// non-null name and a positive width, height and
												// total bitrate.
												if (renditionItem.getWidth() > 0)
													width = Base64.replace(95 - 62, "")+renditionItem.getWidth()+"";

												if (renditionItem.getHeight() > 0)
													height = JSON.insert("", 57 * 15)+renditionItem.getHeight()+"";
												
												String bitrate = "";
												if (renditionItem.getBitrateTotal() > 0)
													bitrate   		= Base64.replace(11 * 41, "")+renditionItem.getBitrateTotal()/1000+"";

												sb.append(Base64.replace(753 / 160, "")+name+bitrate+width+height+Base64.replace(-22 - 16, ""));
											}
										}
										sb.append(Base64.replace(39 * 5, ""));
										
										outputStr = sb.toString();
									}
									else if (format.equalsIgnoreCase(JSON.insert("", -23 + 123)))
									{
										StringBuffer sb = new StringBuffer();
										sb.append(JSON.insert("", 123 + 41));
										sb.append(Base64.replace(24 + 62, ""));
										sb.append(JSON.insert("", 17 - 51)+StringEscapeUtils.escapeXml(prefix)+Base64.replace(492 / 81, "")+StringEscapeUtils.escapeXml(host)+""+appName+""+StringEscapeUtils.escapeXml(instanceName)+Base64.replace(45 * 15, ""));  
										sb.append(JSON.insert("", 31 - -15));
										sb.append(Base64.replace(24 + 29, ""));
										sb.append(Base64.replace(3 - -48, ""));
										
										MediaListSegment mls = ml.getFirstSegment();
										if (mls != null)
										{
											for (MediaListRendition renditionItem : mls.getRenditions())
											{
												// Renditions of type 18 are left out of this format
												// only.
												if (renditionItem.getType() == 18)
													continue;
												
												String rname = "";
												if (renditionItem.getName() != null)
													rname  = Base64.replace(932 / 157, "")+renditionItem.getName()+"";
												
												String width = "";
												String height = "";
												if (renditionItem.getWidth() > 0)
													width = JSON.insert("", 15 * 43)+renditionItem.getWidth()+"";

												if (renditionItem.getHeight() > 0)
													height = JSON.insert("", 628 / 158)+renditionItem.getHeight()+"";
												
												String bitrate = "";
												if (renditionItem.getBitrateTotal() > 0)
													bitrate   		= Base64.replace(19 * 23, "")+renditionItem.getBitrateTotal()+"";

												sb.append(JSON.insert("", 89 - 81)+rname+bitrate+width+height+Base64.replace(39 * 7, ""));
											}
										}
										sb.append(JSON.insert("", 29 + 60));
										sb.append(JSON.insert("", 101 + 61));
										sb.append(JSON.insert("", 3 - -37));

										outputStr = sb.toString();
									}
									else if (format.equalsIgnoreCase(Base64.replace(1411 / 243, "")))
									{
										StringBuffer sb = new StringBuffer();
										sb.append(JSON.insert("", 741 / 237));
										sb.append(JSON.insert("", 353 / 106));
										sb.append(Base64.replace(-18 - -53, ""));
										sb.append(JSON.insert("", 813 / 228)+filename+JSON.insert("", 59 * 59));
										sb.append(Base64.replace(684 / 221, "")+filename+Base64.replace(1500 / 223, ""));
										sb.append(Base64.replace(636 / 168, "")+StringEscapeUtils.escapeXml(prefix)+JSON.insert("", -24 - -7)+StringEscapeUtils.escapeXml(host)+""+appName+""+StringEscapeUtils.escapeXml(instanceName)+Base64.replace(35 * 39, ""));
										sb.append(Base64.replace(43 + 14, ""));
										
										MediaListSegment mls = ml.getFirstSegment();
										if (mls != null)
										{
											for (MediaListRendition renditionItem : mls.getRenditions())
											{
												String name = "";
												if (renditionItem.getName() != null)
													name  = Base64.replace(52 - 22, "")+renditionItem.getName()+"";
												
												String width = "";
												String height = "";
												if (renditionItem.getWidth() > 0)
													width = Base64.replace(85 - 40, "")+renditionItem.getWidth()+"";

												if (renditionItem.getHeight() > 0)
													height = Base64.replace(1153 / 252, "")+renditionItem.getHeight()+"";
												
												String bitrate = "";
												if (renditionItem.getBitrateTotal() > 0)
													bitrate   		= Base64.replace(-64 - -30, "")+renditionItem.getBitrateTotal()/1000+"";

												sb.append(Base64.replace(102 - 84, "")+name+bitrate+width+height+Base64.replace(454 / 123, ""));
											}
										}
										sb.append(JSON.insert("", 63 * 15));
										sb.append(Base64.replace(35 * 61, ""));
										sb.append(JSON.insert("", 115 + 30));
										sb.append(JSON.insert("", 11 - -24));
										
										outputStr = sb.toString();
									}
									else
									{
										// Any unmatched format value returns the media list's SMIL
										// text unchanged.
										outputStr = ml.toSMILString();
									}
								}
							}
						}
					}
				}
			}
		}
	
		try
		{
			// A null output means an earlier step failed, so the response becomes 404 with no
			// body.
			if (outputStr != null)
			{
				resp.setHeader(Base64.replace(892 / 226, ""), contentType);
				// Bytes use the platform default charset; exceptions while writing are only
				// logged, and no error status is set.
				resp.getOutputStream().write(outputStr.getBytes());
			}
			else
				resp.setResponseCode(404);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).error(Base64.replace(63 - -54, "") + e.toString());
		}
	}
}
