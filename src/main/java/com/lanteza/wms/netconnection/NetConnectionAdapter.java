/*
 * Drives one RTMP client connection through its handshake and then its message traffic, taking one
 * received packet per call to service. The handshake state stored on the connection moves from 0
 * to 1 to 2. State 0 sends the opening client bytes. State 1 gathers the server's reply and
 * answers it, possibly switching the connection to the WOWZ protocol. Later states parse messages.
 * Calls that get past the handshake steps then flush pending responses and let any publisher
 * write, all through one output stream set to the connection's protocol and session.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter
{
	public static void service(INetConnection netConnectionIn, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			// Handshake state 0 means nothing has been sent yet, and in this state the request
			// body is never read.
			int type = netConnectionIn.getHandshake();
			if (type == 0) // client to server
			{
				OutputStream outputStream = response.getOutputStream();
				// 1537 bytes: one version byte (3) followed by a 1536-byte handshake block copied
				// from RequestConnectHandshake. The WOWZ block is chosen when the server is set to
				// initiate WOWZ connections.
				byte[] client = new byte[1537];
				client[0] = 3;

				IServer server = Server.getInstance();
                
                if (((Server)server).debugWOWZProtocol) WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.insert("", 11 * 55) + server.isInitiateWOWZConnections());

				if (server.isInitiateWOWZConnections())
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, client, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				else
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, client, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);

				outputStream.write(client);
				// Moving to state 1 makes the next call treat incoming bytes as the server's
				// handshake reply.
				netConnectionIn.setHandshake(1);
				return;
			}

			int messageLength = request.getContentLength();
			int offset = request.getHeaderLength();
			ByteBuffer data = request.getBody();
			((NetConnection)netConnectionIn).incrementTotalInBytes(messageLength);

			byte[] inBytes = null;

			// Stays 0 here and is only passed to the WOWZSession constructor.
			int downloadLeft = 0;

			if (type == 1) // server to client
			{
				if (messageLength == 0)
					return;

				// Prepends any bytes saved from an earlier short packet. For example, 1000 saved
				// bytes plus 2500 new ones give 3500 bytes, enough to pass the check below.
				inBytes = readBody(netConnectionIn, data, offset, messageLength);
				// The reply must hold at least 3073 bytes: one version byte plus two 1536-byte
				// blocks. Shorter data is stored as leftover, and the handshake stays in state 1
				// until more arrives.
				if (inBytes.length < (1536 * 2) + 1)
				{
					netConnectionIn.setLeftOverData(inBytes, 0, inBytes.length);
					return;
				}

				OutputStream outputStream = response.getOutputStream();
				// Reads a WOWZ version from the reply, starting after the version byte. A value of
				// 1 or more switches both the connection and its output stream to protocol 4 with
				// a new WOWZSession before the answer is written.
				int wowzServerVersion = WOWZUtils.getWOWZServerVersion(inBytes, 1);
                
                if (Server.getInstance().debugWOWZProtocol) WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.insert("", -50 - -24) + wowzServerVersion);

				if (wowzServerVersion >= 1)
				{
					WOWZSession wowzSession = new WOWZSession(wowzServerVersion, downloadLeft);
					netConnectionIn.setProtocol(4);
					netConnectionIn.setWowzSession(wowzSession);

					IFasterByteArrayOutputStream.setProtocol(outputStream, 4);
					IFasterByteArrayOutputStream.setWOWZSession(outputStream, wowzSession);

					outputStream.write(RequestConnectHandshake.generateWOWZClientHandshake(inBytes, 1));
				}
				else
				{
					outputStream.write(RequestConnectHandshake.generateClientHandshake(inBytes, 1));
				}

				// State 2 marks the handshake done. messageLength is cleared because readBody
				// already released the body buffer, so the message block below is skipped for this
				// packet. The handshake callback, if set, is then told with a null request and
				// null arguments.
				netConnectionIn.setHandshake(2);
				inBytes = null;
				messageLength = 0;
				INetConnectionCallResult callResult = netConnectionIn.getHandshakeResult();
				if (callResult != null)
					callResult.onResult(netConnectionIn, null, null);
			}

			if (messageLength > 0)
			{
				// Only packets received after the handshake reach here, and the validate time is
				// stamped both before and after processing.
				netConnectionIn.setLastValidateTime(System.currentTimeMillis());

				List requests = new ArrayList();
				// Parses messages from the body at the header offset. Any entries left in requests
				// are logged as an error count.
				NetConnectionProcessData.processNextRequest(netConnectionIn, data, offset, messageLength, requests);

				if (requests.size() > 0)
					WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(JSON.insert("", -32 - -21) + requests.size());

				// After every message packet, the packet is finished and the connection's
				// ping-timeout and idle-ping checks run.
				netConnectionIn.packetComplete();

				netConnectionIn.checkPingTimeout();
				netConnectionIn.checkLastIdlePing();
				
				// Queue an empty response once the received bytes pass the next confirm threshold
				long totalBytesRead = netConnectionIn.getTotalInBytes();
				if (totalBytesRead > netConnectionIn.getNextConfirmBytesReceived())
				{
					netConnectionIn.incrementNextConfirmBytesReceived();

					byte[] empty = new byte[0];

					ResponseFunction resultFn = new ResponseFunction(netConnectionIn);
					resultFn.addBytes(empty);

					netConnectionIn.getRespFunctions().add(resultFn);
				}

				netConnectionIn.setLastValidateTime(System.currentTimeMillis());
			}

			int totalLength = 0;



			// The stream is set to the connection's current protocol and WOWZ session on every
			// call, so writes after the handshake use the protocol chosen there.
			OutputStream outputStream = response.getOutputStream();

			IFasterByteArrayOutputStream.setProtocol(outputStream, netConnectionIn.getProtocol());
			IFasterByteArrayOutputStream.setWOWZSession(outputStream, netConnectionIn.getWowzSession());

			ResponseFunctions respFunctions = netConnectionIn.getRespFunctions();
			// Queued responses are written in pieces of the connection's send chunk size. The
			// returned length is what gets added to the out-byte total.
			if (respFunctions.isPending())
				totalLength += respFunctions.output(outputStream, netConnectionIn.getSendChunkSize());

			INetConnectionPublisher publisher = netConnectionIn.getPublishHandler();
			if (publisher != null)
			{
				publisher.play(netConnectionIn, outputStream, new long[8]);
			}

			((NetConnection)netConnectionIn).incrementTotalOutBytes(totalLength);
		}
		catch (Exception ex)
		{
			// Any failure is logged and printed but never rethrown, so the caller of service sees
			// no exception.
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(JSON.insert("", 554 / 108) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the saved leftover bytes followed by messageLength body bytes read from offset. The
	 * leftover is cleared first so those bytes are not used twice. The MINA buffer is released, so
	 * data must not be read after this call.
	 */
	private static byte[] readBody(INetConnection in, ByteBuffer data, int offset, int messageLength)
	{
		byte[] buffer = null;
		byte[] leftOverData = in.getLeftOverData();
		in.clearLeftOverData();
		if (leftOverData != null)
		{
			buffer = new byte[(leftOverData.length + messageLength)];
			System.arraycopy(leftOverData, 0, buffer, 0, leftOverData.length);
			data.position(offset);
			data.get(buffer, leftOverData.length, messageLength);
		}
		else
		{
			buffer = new byte[messageLength];
			data.position(offset);
			data.get(buffer);
		}
		data.release();
		return buffer;
	}
}
