/*
 * Declares the same boolean check for a SIP request within an RTP session, given the SIP response
 * messages.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessages;

public interface IAuthenticateSIP
{
	public boolean authenticateSIP(RTPSession sipSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses);
}
