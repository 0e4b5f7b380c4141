/*
 * Builds stub vhost and application instances with dynamic proxies, creates the "basic"
 * authenticator through AuthenticationFactory and attaches it to an RTPSession. It then sends a
 * SIP INVITE carrying a Basic Authorization header, the way the SIP adapter calls it, and expects
 * the request to be refused with a 401 added to the responses.
 */
package com.lanteza.wms.authentication;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessages;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

public class AuthenticateBasicTest
{
	@Test
	public void sipRequestIsAuthenticatedAsTheSIPAdapterCallsIt()
	{
		AuthenticationList authenticationList = new AuthenticationList();
		authenticationList.put("basic", new AuthenticationItem("basic", AuthenticateBasic.class.getName()));
		// Only getAuthenticationList returns a value; every other IVHost method returns null.
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IVHost.class}, (p, m, a) -> m.getName().equals("getAuthenticationList") ? authenticationList : null);
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IApplicationInstance.class}, (p, m, a) -> {
			if (m.getName().equals("getVHost"))
				return vhost;
			// The application gets an empty WMSProperties and null for anything other than
			// getVHost.
			return m.getName().equals("getProperties") ? new WMSProperties() : null;
		});

		RTPSession sipSession = new RTPSession("1");
		// The double cast requires the created authenticator to implement both IAuthenticateSIP
		// and IAuthenticateRTSP, since the setter takes the RTSP type.
		sipSession.setAuthenticatePlayHandler((IAuthenticateRTSP)(IAuthenticateSIP)AuthenticationFactory.createInstance(appInstance, "basic"));
		byte[] bytes = "INVITE sip:live@localhost SIP/2.0\r\nCSeq: 1 INVITE\r\nAuthorization: Basic dXNlcjpwYXNz\r\n\r\n".getBytes();
		// The whole byte array is parsed, from offset 0 to its full length.
		SIPRequestMessage sipRequest = new SIPRequestMessage(new RtmpRequestMessage(), bytes, 0, bytes.length);
		SIPResponseMessages sipResponses = new SIPResponseMessages(null);

		assertFalse(((IAuthenticateSIP)sipSession.getAuthenticatePlayHandler()).authenticateSIP(sipSession, sipRequest, sipResponses));
		// Refusal is seen both in the false result and in a 401 status line written into the
		// response set.
		assertTrue(sipResponses.toString().contains(" 401 "));
	}
}
