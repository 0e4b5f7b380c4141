/*
 * Contract for a connection as NetConnection implements it: its application instance and streams,
 * protocol and handshake state, outgoing calls and pings queued as messages with listeners for
 * their replies, idle and publish handlers, validation flags, byte counters with a receipt
 * confirmation threshold, chunk sizes, and stores for leftover bytes and partial request
 * functions. Calls and pings only queue messages in getRespFunctions; replies come back through
 * handleCallback and handlePingResult, matched by the ids issued when each was queued.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

public interface INetConnection
{
	public int getNetConnectionId();
	public int getClientId();
	public void setClientId(int clientId);
	public IApplicationInstance getAppInstance();
	public MediaStreamMap getStreams();
	public String getStreamType();
	public int getObjectEncoding();
	public int getProtocol();
	public void setProtocol(int protocol);
	public WOWZSession getWowzSession();
	public void setWowzSession(WOWZSession wowzSession);
	public int getHandshake();
	public void setHandshake(int handshake);
	public INetConnectionCallResult getHandshakeResult();
	public INetConnectionIdle getIdleHandler();
	public INetConnectionPublisher getPublishHandler();
	public int getIdleFrequency();
	public void doIdle();
	public void close();
	/**
	 * In NetConnection a non-null listener gets a call id; without one the id is 0 and no reply is
	 * tracked.
	 */
	public void call(String cmd, INetConnectionCallResult listener, Object... params);
	public void call(String cmd, IMediaStream stream, INetConnectionCallResult listener, Object... params);
	public void callConnect(INetConnectionCallResult listener, Object... params);
	public NetConnectionCallResults getCallResults();
	public void handleCallback(RequestFunction function);
	/**
	 * Returns the id under which the listener waits for handlePingResult.
	 */
	public int ping(INetConnectionPingResult listener);
	public void handlePingResult(int id, boolean result);
	public void checkPingTimeout();
	public void checkLastIdlePing();
	public void packetComplete();
	public long getLastValidateTime();
	public void setLastValidateTime(long lastValidateTime);
	public boolean isValidatingConnection();
	public void setValidatingConnection(boolean validatingConnection);
	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);
	public ResponseFunctions getRespFunctions();
	public List getReqAMFObjs();
	public Map getPartialFunctions();
	public void addPartialFunction(Integer id, RequestFunction function);
	public void clearPartialFunctions();
	public int getReceiveChunkSize();
	public void setReceiveChunkSize(int receiveChunkSize);
	public int getSendChunkSize();
	public long getTotalInBytes();
	public long getNextConfirmBytesReceived();
	/**
	 * Raises the confirmation threshold by one step and returns the new value.
	 */
	public long incrementNextConfirmBytesReceived();
	public byte[] getLeftOverData();
	public int getLeftOverCID();
	/**
	 * The three-argument form stores -1 as the id.
	 */
	public void setLeftOverData(byte[] data, int offset, int size);
	public void setLeftOverData(byte[] data, int offset, int size, int cid);
	public void clearLeftOverData();
}
