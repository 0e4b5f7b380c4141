/*
 * Declares a boolean check of an RTSP request for an RTP session, with the response messages
 * passed in.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

public interface IAuthenticateRTSP
{
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspClientResponse);
}
