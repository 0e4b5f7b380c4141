/*
 * Base for username and password providers that keeps the vhost, client and RTP session given by
 * the setters in protected fields, leaving getPassword and userExists to subclasses.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

public abstract class AuthenticateUsernamePasswordProviderBase implements IAuthenticateUsernamePasswordProvider
{
	protected IVHost vhost = null;
	protected IClient client = null;
	protected RTPSession rtpSession = null;

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}
}
