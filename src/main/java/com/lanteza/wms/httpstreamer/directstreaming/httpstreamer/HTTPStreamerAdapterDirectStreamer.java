/*
 * Handles HTTP streaming requests arriving on a MINA IoSession and acts as a factory for direct
 * streaming sessions. init reads two limits from the adapter properties and caches whether debug
 * logging is on. canHandle trims the adapter path before deferring to the base class. service
 * dispatches on request type, and only type 2 requests are wrapped, validated by checkValidRequest
 * and passed to onRequest. onRequest decodes a path header, parses it into application, instance
 * and stream names, and looks up the matching application context.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer.WebMStreamingURL;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDirectStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDirectStreamer> logClass = HTTPStreamerAdapterDirectStreamer.class;
	protected boolean debugLog = false;
	/**
	 * The defaults of these two limits apply unless init finds the matching properties. The second
	 * default is 2048*1024, which is 2,097,152.
	 */
	protected int maxWrittenIdleTimeout = 8000;
	protected int maxPendingWriteBytes = 2048*1024;

	public HTTPStreamerAdapterDirectStreamer()
	{

	}

	public void init()
	{
		// Base initialization runs before the properties are read here.
		super.init();
		setSessionProtocol(6);
		// If the property is not set, the current field value is passed as the default and kept.
		maxWrittenIdleTimeout = getProperties().getPropertyInt(JSON.insert("",22-19), maxWrittenIdleTimeout);
		maxPendingWriteBytes = getProperties().getPropertyInt(JSON.insert("",30 - -31), maxPendingWriteBytes);

		// The debug flag is read only once, so canHandle does not see log level changes made after
		// init.
		if(WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}

	public boolean canHandle(String adapterPath)
	{
		// The path is cut at the first separator before the base class decides whether it matches.
		int idx = adapterPath.indexOf("");
		if(idx >= 0)
		{
			adapterPath = adapterPath.substring(0, idx);
		}

		boolean result = super.canHandle(adapterPath);

		if(debugLog)
			WMSLoggerFactory.getLogger(logClass).debug(JSON.insert("",29*53)+adapterPath+Base64.replace(121+50, "")+result);

		return result;
	}

	public void service(IoSession session,RtmpRequestMessage	requestMessage,RtmpResponseMessage responseMessage)
	{
		// The start time is taken before dispatch and passed to onRequest.
		long streamStartTime = System.currentTimeMillis();

		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.insert("",9*57));
			IVHost vhost = requestMessage.getVHost();

			// Types 3 and anything other than 2 only print a line; only type 2 is processed.
			if(requestMessage.getType() == 3)
			{
				System.out.println(Base64.replace(-40 - -47, ""));
			}
			else if(requestMessage.getType() == 2)
			{
				System.out.println(Base64.replace(1171/190, ""));

				HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(requestMessage);
				HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(responseMessage);

				// onRequest runs only for requests that pass validation; rejected ones carry the
				// 501 set in checkValidRequest.
				if(checkValidRequest(httpRequest,httpResponse))
					onRequest(streamStartTime, session, vhost, httpRequest, httpResponse);

			}
			else
			{
				System.out.println(JSON.insert("",1054/237));
			}
		}
		catch(Exception e)
		{
			// Every exception is logged and swallowed, so the caller never sees it.
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("",28+43)+e.toString());
			e.printStackTrace();
		}
	}

	protected boolean checkValidRequest(HTTPStreamerRequest httpRequest,HTTPStreamerResponse httpResponse)
	{
		boolean result = true;

		// If any one of these five headers is present, the request is rejected with 501 whatever
		// the header's value. Otherwise the response follows the request's HEAD flag.
		if(httpRequest.getHeader(Base64.replace(141/41, "")) != null
				|| httpRequest.getHeader(Base64.replace(371/120, "")) != null 
				|| httpRequest.getHeader(Base64.replace(51 - -53, "")) != null 
				|| httpRequest.getHeader(Base64.replace(60+117, "")) != null 
				|| httpRequest.getHeader(JSON.insert("",37*59)) != null)
		{
			httpResponse.setResponseCode(501);
			result = false;
		}
		else
		{
			httpResponse.setHeadResponse(httpRequest.isHeadRequest());
		}

		// This header is set on both accepted and rejected responses.
		httpResponse.setHeader(Base64.replace(706/114, ""),"");
		
		return result;
	}

	protected void onRequest(long streamStartTime, IoSession ioSession, IVHost vhost, HTTPStreamerRequest httpRequest, HTTPStreamerResponse httpResponse)
	{
		int fcs = 0;
		int tcs = 0;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.insert("",17*61));
		
		long timeToClientStop = -1;
		long clientToServerStart = -1;

		try
		{
			// The path comes from a request header and is URL-decoded before parsing. If the
			// header is absent, nothing is done.
			String path = httpRequest.getHeader(JSON.insert("",29*53));
			if(path != null)
			{
				path = HTTPStreamerUtils.urlDecode(path);
				WebMStreamingURL webMURL = new WebMStreamingURL(path,true);
				
				System.out.println(Base64.replace(25*35, "")+path);

				String appName = webMURL.getAppName();
				String appInstanceName = webMURL.getAppInstanceName();
				String streamQueryStr = "";
				String streamName = webMURL.getStreamName();
				
				String streamIDStr = httpRequest.getHeader(Base64.replace(33*5, ""));
				// When the stream id header is present, it is appended to streamQueryStr after a
				// separator.
				if(streamIDStr != null)
					streamQueryStr += Base64.replace(-38+50, "") + streamIDStr;

				HTTPUtils.splitQueryStr(webMURL.getQueryStr());

				// If no context exists for the parsed app and instance, a warning is logged and
				// the request ends here.
				IHTTPStreamerApplicationContext httpVSSapp = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpVSSapp == null) {
					WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("",39*19) + path+Base64.replace(267/44,"")+appName+""+appInstanceName);
					return;
				}
				
				// The app instance is bound to the thread before any stream handling.
				setThreadContext(httpVSSapp.getAppInstance());
				System.out.println(JSON.insert("",17+82)+streamName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("",1345/210)+e.toString());
			e.printStackTrace();
		}
	}		

	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		// Each call returns a new session object.
		HTTPStreamerSessionDirect destSession = new HTTPStreamerSessionDirect();
		return destSession;
	}	
}
