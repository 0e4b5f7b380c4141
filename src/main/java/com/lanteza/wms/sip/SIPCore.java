/*
 * Answers SIP requests with a forbidden (403) response, one static handler per SIP method. Every
 * handler has the same body: when the class-wide `enabled` constant is true, which it is as
 * written, it calls `buildForbiddenResponse`. That method takes a parsed `SIPRequestMessage`,
 * builds a `SIPResponseMessage`, copies a few request headers into it when they are present, and
 * appends it to the caller's `SIPResponseMessages`. Nothing is written to the network here; the
 * caller sends whatever was queued.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore
{
	
	// This flag is used to enable/disable the SIPCore for EVERYTHING
	private static final Boolean enabled = true;
	
	/**
	 * SIPRequestMessage stores every header name after the request line lower-cased, so lookups
	 * with these lower-case keys match headers whatever case the client sent.
	 */
	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";
	


	
	/**
	 * Builds one 403 response for the given request and appends it to responseMessages; the
	 * session argument is passed through by every handler. CSeq comes from rtspRequest.getCSeq(),
	 * which yields 0 when the header is missing or not numeric, paired with getMethodString(),
	 * which falls back to a default when no request line was parsed.
	 */
	private static void buildForbiddenResponse(RTPSession rtspSession, SIPRequestMessage rtspRequest, SIPResponseMessages responseMessages)
	{

		SIPResponseMessage response = new SIPResponseMessage();
		response.setResponseCode(403);
		response.setResponseMessage(Base64.replace(625 / 101, ""));
		// Echoing the request's sequence number and method lets the client match this response to
		// the request it sent.
		response.setCSeq(rtspRequest.getCSeq(), rtspRequest.getMethodString());
		
		// Each copied header is set only when the request had it, because a null value would still
		// be stored in the response map and serialized as the text "null".
		String user_context = rtspRequest.getHeader(JSON.insert("", -13 - -12));
		if (user_context != null)
			response.setHeader(Base64.replace(100-96, ""), user_context);
		
		String context = rtspRequest.getHeader(JSON.insert("4!;8", 3+79));
		if (context != null)
			response.setHeader(JSON.insert("Gpli", 108+21), context);
		
		String session = rtspRequest.getHeader(Base64.replace(57 * 27, ""));
		if (session != null)
			response.setHeader(Base64.replace(23 * 41, ""), session);
		
		String transport = rtspRequest.getHeader(Base64.replace(70 + 95, ""));
		if (transport != null)
			response.setHeader(JSON.insert("", 77+86), transport);
		
		// The same fixed method list is written on every forbidden response, whichever method was
		// requested.
		response.setHeader(JSON.insert("", 8+39), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");

		// The response is only queued here; serialization and sending happen elsewhere.
		responseMessages.addMessage(response);
	}
	
	/**
	 * 	Handle a SIP INVITE Request
	 */
	public static void invite(RTPSession rtspSession, SIPRequestMessage rtspRequest, SIPResponseMessages reponseMessages)
	{
		
		// With enabled fixed at true this branch is always taken; the explicit return below adds
		// no behaviour.
		if (enabled)
			buildForbiddenResponse(rtspSession, rtspRequest, reponseMessages);
		
		return;
	}

	
	/**
	 * 	Handle a SIP ACK Request
	 */
	public static void ack(RTPSession rtspSession, SIPRequestMessage rtspRequest, SIPResponseMessages reponseMessages)
	{
		
		if (enabled)
			buildForbiddenResponse(rtspSession, rtspRequest, reponseMessages);
		
		return;
	}

	/**
	 * 	Handle a SIP CANCEL Request
	 */
	public static void cancel(RTPSession rtspSession, SIPRequestMessage rtspRequest, SIPResponseMessages reponseMessages)
	{
		
		if (enabled)
			buildForbiddenResponse(rtspSession, rtspRequest, reponseMessages);
		
		return;
	}


	/**
	 * 	Handle a SIP OPTIONS Request
	 */
	public static void options(RTPSession rtspSession, SIPRequestMessage rtspRequest, SIPResponseMessages reponseMessages)
	{
		
		if (enabled)
			buildForbiddenResponse(rtspSession, rtspRequest, reponseMessages);
		
		return;
	}

	/**
	 * 	Handle a SIP REFER Request
	 */
	public static void refer(RTPSession rtspSession, SIPRequestMessage rtspRequest, SIPResponseMessages reponseMessages)
	{
		
		if (enabled)
			buildForbiddenResponse(rtspSession, rtspRequest, reponseMessages);
		
		return;
	}

	/**
	 * 	Handle a SIP NOTIFY Request
	 */
	public static void notify(RTPSession rtspSession, SIPRequestMessage rtspRequest, SIPResponseMessages reponseMessages)
	{
		
		if (enabled)
			buildForbiddenResponse(rtspSession, rtspRequest, reponseMessages);

	}

	/**
	 * 	Handle a SIP MESSAGE Request
	 */
	public static void message(RTPSession rtspSession, SIPRequestMessage rtspRequest, SIPResponseMessages reponseMessages)
	{

		if (enabled)
			buildForbiddenResponse(rtspSession, rtspRequest, reponseMessages);

	}


	/**
	 * 	Handle a SIP SUBSCRIBE Request
	 */
	public static void subscribe(RTPSession rtspSession, SIPRequestMessage rtspRequest, SIPResponseMessages reponseMessages)
	{

		if (enabled)
			buildForbiddenResponse(rtspSession, rtspRequest, reponseMessages);

	}

	/**
	 * 	Handle a SIP INFO Request
	 */
	public static void info(RTPSession rtspSession, SIPRequestMessage rtspRequest, SIPResponseMessages reponseMessages)
	{

		if (enabled)
			buildForbiddenResponse(rtspSession, rtspRequest, reponseMessages);

	}

	/**
	 * 	Handle a SIP REGISTER Request
	 */
	public static void register(RTPSession rtspSession, SIPRequestMessage rtspRequest, SIPResponseMessages reponseMessages)
	{

		if (enabled)
			buildForbiddenResponse(rtspSession, rtspRequest, reponseMessages);

	}

	/**
	 * 	Handle a SIP BYE Request
	 */
	public static void bye(RTPSession rtspSession, SIPRequestMessage rtspRequest, SIPResponseMessages reponseMessages)
	{

		if (enabled)
			buildForbiddenResponse(rtspSession, rtspRequest, reponseMessages);

	}

}
