/*
 * Declares a password lookup and a user existence test by username, plus setters for the vhost,
 * client and RTP session context.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticateUsernamePasswordProvider
{
	public String getPassword(String username);

	public boolean userExists(String username);

	public void setVHost(IVHost vhost);

	public void setClient(IClient client);

	public void setRTPSession(RTPSession rtpSession);
}
