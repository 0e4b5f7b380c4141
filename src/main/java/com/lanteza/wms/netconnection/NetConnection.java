/*
 * Holds one outgoing connection's state: its session from the vhost connector, handshake step,
 * chunk sizes, byte counters, and pending calls and pings. call, callConnect and ping only build
 * ResponseFunction messages and queue them in respFunctions; listeners are stored in callResults
 * or pingResults under the returned ids so replies can be matched. Leftover bytes and partial
 * request functions are only stored here for other code to fill and clear, and ping times are
 * measured from connectTime, which connect resets.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class NetConnection implements INetConnection
{
	/**
	 * First threshold and the step incrementNextConfirmBytesReceived adds: 625500 becomes 1251000
	 * after one call.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;

	private int netConnectionId = 0;
	/**
	 * -1 until setClientId is called.
	 */
	private int clientId = -1;
	private IApplicationInstance appInstance = null;
	private IoSession session = null;
	private int protocol = 1;
	private WOWZSession wowzSession = null;
	private int handshake = 0;
	private int objectEncoding = 0;
	private int receiveChunkSize = 128;
	/**
	 * There is no setter, so the send size always stays 128.
	 */
	private int sendChunkSize = 128;
	private int liveRepeaterCapabilities = 0;
	/**
	 * Start of the clock for ping times; set at construction and again by connect.
	 */
	private long connectTime = System.currentTimeMillis();
	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastIdlePingTime = 0;
	private long lastPacketTime = 0;
	private long lastPingWriteId = -1;
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	private byte[] leftOverData = null;
	/**
	 * -1 when no id was given or after clearLeftOverData.
	 */
	private int leftOverCID = -1;
	private IMediaStream targetStream = null;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private INetConnectionPublisher publishHandler = null;
	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private List reqAMFObjs = new ArrayList();
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	/**
	 * Guarded by locking the list itself in registerStream and unregisterStream.
	 */
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	/**
	 * null until addIOPerformance first runs; afterwards the totals as of the last call.
	 */
	private IOPerformanceCounter totalIOPerformanceSnapshot = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
	}

	public void connect(String hostname, int port, int connectTimeout, INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
		// The handshake step restarts at 0 and connectTime moves to now before the session is
		// opened.
		this.handshake = 0;
		this.connectTime = System.currentTimeMillis();
		// Needs the instance's vhost to be a VHost, or the cast fails.
		VHost vhost = (VHost)appInstance.getVHost();
		session = vhost.getNetConnectionConnection().connect(this, hostname, port, connectTimeout);
	}

	public IoSession getSession()
	{
		return session;
	}

	public void close()
	{
		// Reading session once into a local keeps the null check and the close on the same
		// reference; closing before connect does nothing.
		IoSession ioSession = session;
		if (ioSession != null)
			ioSession.close();
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public MediaStreamMap getStreams()
	{
		return appInstance.getStreams();
	}

	public String getStreamType()
	{
		return appInstance.getStreamType();
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public int getIdleFrequency()
	{
		return appInstance.getVHost().getNetConnectionIdleFrequency();
	}

	public void doIdle()
	{
		IoSession ioSession = session;
		if (ioSession == null)
			return;

		// Runs the idle event through the MINA filter chain as both-idle and raises the idle
		// count, which needs the session to be a BaseIoSession.
		ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		((BaseIoSession)ioSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
	}

	public void call(String cmd, INetConnectionCallResult listener, Object... params)
	{
		callInternal(cmd, 0, listener, AMFUtils.convertParams(params));
	}

	public void call(String cmd, IMediaStream stream, INetConnectionCallResult listener, Object... params)
	{
		// A null stream is sent as source 0, the same as a connection-level call.
		callInternal(cmd, stream == null ? 0 : stream.getSrc(), listener, AMFUtils.convertParams(params));
	}

	public void callConnect(INetConnectionCallResult listener, Object... params)
	{
		callInternal("connect", 0, listener, AMFUtils.convertParams(params));
	}

	private final void callInternal(String cmd, int src, INetConnectionCallResult listener, AMFData[] params)
	{
		// Stays 0 without a listener, so no reply is tracked for the call.
		double callId = 0.0;
		if (listener != null)
			callId = callResults.add(listener);

		ResponseFunction data = new ResponseFunction(this);
		data.createDefaultMessage(cmd, callId);
		// The AMF number depends only on whether a stream source is given.
		data.setRetAMFNumber(src == 0 ? 3 : 4);
		data.setSrc(src);
		data.setTimecode(0L);
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
				data.addBody(params[i]);
		}
		// Only queued; nothing is sent from this method.
		respFunctions.add(data);
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public void handleCallback(RequestFunction function)
	{
		// Only logs the message at debug level.
		WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.handleCallback: " + netConnectionId + " " + function.getMessage());
	}

	public int ping(INetConnectionPingResult listener)
	{
		long pingTime = System.currentTimeMillis() - connectTime;
		// Example: 5000 ms after connect gives id 5000; the int cast wraps larger values, so past
		// 2^31 ms the id turns negative.
		int id = (int)(pingTime % 0x100000000L);

		ResponseFunction data = new ResponseFunction(this);
		// The queued message carries an empty payload.
		data.addBytes(new byte[0]);
		respFunctions.add(data);

		pingResults.add(pingTime, id, listener);
		return id;
	}

	public void handlePingResult(int id, boolean result)
	{
		pingResults.handleResult(this, id, result);
	}

	public void checkPingTimeout()
	{
		IoSession ioSession = session;
		// Timeouts are checked only when there is no session or no bytes are waiting to be
		// written.
		if (ioSession == null || ioSession.getMessageBytesWaiting() == 0)
			pingResults.checkPingTimeout(this, System.currentTimeMillis() - connectTime);
	}

	public void checkLastIdlePing()
	{
		// Only records the current time.
		lastIdlePingTime = System.currentTimeMillis();
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public void packetComplete()
	{
		lastPacketTime = System.currentTimeMillis();
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void addPartialFunction(Integer id, RequestFunction function)
	{
		partialFunctions.put(id, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		// A fresh clone is passed with the previous snapshot to the given counter and then kept,
		// so the next call measures from this moment.
		IOPerformanceCounter snapshot = totalIOPerformance.clone();
		ioPerformanceCounter.addDifference(snapshot, totalIOPerformanceSnapshot);
		totalIOPerformanceSnapshot = snapshot;
		return totalIOPerformance;
	}

	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	public long incrementTotalInBytes(long newBytes)
	{
		return totalIOPerformance.incrementMessagesIn(newBytes);
	}

	public long incrementTotalOutBytes(long newBytes)
	{
		return totalIOPerformance.incrementMessagesOut(newBytes);
	}

	public long incrementMediaInBytes(long newBytes)
	{
		return mediaIOPerformance.incrementMessagesIn(newBytes);
	}

	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	public void setLeftOverData(byte[] data, int offset, int size)
	{
		setLeftOverData(data, offset, size, -1);
	}

	public void setLeftOverData(byte[] data, int offset, int size, int cid)
	{
		// With null data the old leftover bytes stay, but the id is still replaced.
		if (data != null)
		{
			// Copies size bytes from offset, so the caller's array can be reused afterwards.
			leftOverData = new byte[size];
			System.arraycopy(data, offset, leftOverData, 0, size);
		}
		leftOverCID = cid;
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverCID = -1;
	}
}
