/*
 * Contract for an HTTP streaming adapter. It is configured through an id, properties, a virtual
 * host and an HTTPStreamerItem, and has init. It answers canHandle for a path and an idle
 * frequency, services a request and response on a MINA session, and shuts down one HTTP session in
 * an application instance.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public void init();
	public String getID();
	public void setID(String id);
	public void setProperties(WMSProperties properties);
	public void setVHost(IVHost vhost);
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public boolean canHandle(String path);
	public int getIdleFrequency();
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
}
