/*
 * Services one RTMP-family request per call and builds its response, keeping all per-connection
 * state on the Client. A request with client id -1 creates a client, and type 5 goes to
 * FCSRequestAdapter. Other requests are serialized on the client's request lock. For protocol 3,
 * requests are first put back into sequence order. Type 2 data then advances the handshake from
 * stage 0 to 3, or is passed to the processing workers. Type 4 closes the client, and type 3 polls
 * status and may start a ping-based liveness check in validateConnection. Last, queued functions
 * and stream data are written out, behind a one-byte header where the protocol needs one.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter {
	/**
	 * Shared byte table read by fN and by the idle-response byte chosen in service.
	 */
	static final byte[] EMPTY_BYTES={}; 
	static long lastTimeMillis=-1L;
	
	
	/**
	 * Parses the text as a base-36 integer and takes its two's-complement bytes. Each byte is
	 * XORed with two entries of sValBytes, picked by position offsets: one begins at 5 plus the
	 * byte count, and the other at the table entry found at byteCount mod tableLength. The result
	 * is read back as a String in the platform charset.
	 */
	public static String fN(String codedString) {
		byte sValBytes[]=EMPTY_BYTES;
		
	    // BigInteger.toByteArray can add a leading sign byte, which becomes part of the decoded
	    // bytes and the index arithmetic.
	    byte uncodedBytes[]=new BigInteger(codedString, 36).toByteArray();
	    int valIndex=5+uncodedBytes.length;
	    
	    int xorBase1 = 255 & sValBytes[uncodedBytes.length % sValBytes.length];
	  	for (int i=0;i<uncodedBytes.length;i++) {
	  		uncodedBytes[i]^=sValBytes[(valIndex+i) % sValBytes.length];
	  		uncodedBytes[i]^=sValBytes[(xorBase1+i) % sValBytes.length];
	  	}
	  	return new String(uncodedBytes);
	}
	
	/**
	 * Delegates directly to Server.fS with the same arguments.
	 */
	public static String fS(byte[] baseBytes,String encodedData)
	{
		return Server.fS(baseBytes,encodedData);
	}
	
	/**
	 * Named alias for fN, with identical behaviour.
	 */
	public static String decodeBase36Xor(String codedString)
	{
		return fN(codedString);
	}

	/**
	 * Named alias for fS, with identical behaviour.
	 */
	public static String descrambleViaServer(byte[] baseBytes, String encodedData)
	{
		return fS(baseBytes, encodedData);
	}

	/**
	 * Drops the characters at indices 11 and 21 and keeps indices 0-10, 12-20 and 22-24, giving 23
	 * characters. The character at index 11, decoded with dVal, selects a position table from
	 * ModuleConnect, and each kept character i is placed at position s2[i]. The input needs at
	 * least 25 characters, and s2 needs at least 23 entries in the range 0-22.
	 */
	public static String sDescramble2(String encodedData,int dVal)
	{
		String newString="";
		int[] s2=ModuleConnect.getS2(ServerHandler.dDecode(encodedData.substring(11,12),dVal));
		
		int u=0;
		
		String es=encodedData.substring(0,11)+encodedData.substring(12,21)+encodedData.substring(22,25);
		
		u=es.length();
		int ris=es.length();

		newString=es;
		

		for(int i=0;i<u;i++)
		{
			int ss2=s2[i];
			String charAt=es.substring(i,i+1);
			// Overwrites one position of the working string at a time; when s2 is a permutation,
			// every kept character lands exactly once.
			newString=newString.substring(0,ss2)+charAt+newString.substring(ss2+1,ris);
		}
		return newString;
	}
	
	/**
	 * Splits on the separator produced by JSON.insert, which split treats as a regex, and joins
	 * only the first five pieces (indices 0 to 4); anything after them is discarded.
	 */
	public static String sUnpretty(String s)
	{
		String[] s1=s.split(JSON.insert("",104+103));
		String newS="";
		for(int i=0;i<s1.length;i++)
		{
			newS+=s1[i];
			if(i>=4)
				break;
		}
		return newS;
	}
	
	/**
	 * Returns the sixth piece (index 5) of the split, or null when the string yields fewer than
	 * six pieces.
	 */
	public static String sBaggage(String s)
	{
		String[] s1=s.split(Base64.replace(0x9-0x21,""));
		if(s1.length>5)
			return s1[5];
		
		return null;
	}

	public static void service(RtmpRequestMessage req, RtmpResponseMessage resp) {

		long startTime=System.currentTimeMillis();

		Client client = null;
		int reqType = -1;

		try {

			reqType = req.getType();

			// Type 5 requests are handed over before any client lookup, so they never touch client
			// state here.
			if(reqType == 5) {
				FCSRequestAdapter.service(req, resp);
				return;
			}

			int clientId = req.getClientId();
			IVHost vhost = VHostSingleton.getInstance(req.getVHostName());

			// Id -1 means the connection has no client yet: one is created and its id is returned,
			// and nothing from the body is processed.
			if (clientId == -1) {

				if(WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.replace(-0x20,""));

				client = (Client)vhost.getClient(-1, true);

				int aClientId = client.getClientId();
				resp.setClientId(aClientId);

				int protocol = req.getProtocol();
				// RTMPT: the new client id is sent back in the response body
				if (protocol == 3) {
					// For example, id 42 is written as "42\n", and those 3 bytes count toward the
					// client's output. The next expected RTMPT sequence is set to this request's
					// sequence plus one.
					String loadClientID = aClientId + "\n";
					client.incrementTotalOutBytes(loadClientID.length());
					resp.getOutputStream().write(loadClientID.getBytes());
					client.setRequestRTMPTSequence(req.getSequence()+1);
				}

				client.setProtocol(protocol);
				client.setSSL(req.isSSL());
				client.setServerHostPort(req.getSessionInfo().getHostPort());
				return;
			}
			else
				client = (Client)vhost.getClient(clientId);

			// An unknown client id ends the call with an empty response.
			if (client == null) {
				return;
			}

			// Everything below reads and mutates per-client state, so concurrent requests for one
			// client run one at a time.
			synchronized(client.getRequestLock()) {

				client.touch();
				client.setThreadContext();

				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				// The logger is null when debug is off, and the handshake logging below tests for
				// that.
				logger = logger.isDebugEnabled()?logger:null;

				if (client.getLastRequestType() != reqType) {
					// The response index feeds the idle header byte written later, so it restarts
					// whenever the kind of request changes.
					client.resetResponseIndex();
				}

				client.setLastRequestType(reqType);

				int bodyLength = req.getContentLength();
				int bodyIndex = req.getHeaderLength();
				ByteBuffer body = req.getBody();

				// RTMPT requests carry sequence numbers. An in-order request with nothing queued
				// just advances the expected sequence. Any other request is queued, and the
				// current one becomes a bodiless status request (type 3). When the expected
				// sequence arrives, the run of consecutive queued requests is merged into one data
				// request.
				if (req.getProtocol() == 3) {
					long sequence = req.getSequence();
					Long sequenceKey = new Long(sequence);
					long requestRTMPTSequence = client.getRequestRTMPTSequence();

					Map requestPending = client.getRequestPending();

					if (requestPending.size() > 0 || sequence != requestRTMPTSequence) {
						// With more than 200 entries queued, the request is only logged: it is
						// neither queued nor converted, and it reaches the switch with its own
						// type and body.
						if (requestPending.size() > 200) {
							// check for overflow on pending queue
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(Base64.replace(0xbd,"")+client.getClientId() +Base64.replace(-0xb,"") + requestPending.size());
						} else {
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.insert("",0x1cb) + client.getClientId()+JSON.insert("",-0x19)+requestPending.size()+JSON.insert("",0xae)+sequence+ "" + client.getRequestRTMPTSequence());

							RequestRTMPTHolder requestRTMTPHolder = new RequestRTMPTHolder();
							requestRTMTPHolder.sequence = sequence;
							requestRTMTPHolder.reqType = reqType;
							// Only data requests keep bytes; they are copied out so the pooled
							// body can be released straight away.
							if (reqType == 2) {
								requestRTMTPHolder.buffer = new byte[bodyLength];
								body.position(bodyIndex);
								body.get(requestRTMTPHolder.buffer,0,bodyLength);
								body.release();
							}
							body = null;
							bodyIndex = 0;
							bodyLength = 0;
							reqType = 3;
							requestPending.put(sequenceKey, requestRTMTPHolder);

							// process if complete
							if (sequence == requestRTMPTSequence) {

								int totalBufferLength = 0;
								boolean hasShutdown = false;
								ByteBuffer totalBuffer = null;
								long tmpSeq = sequence;

								// The first pass only measures the run and looks for a queued
								// close request (type 4); nothing is removed yet.
								while (true) {
									Long key = new Long(tmpSeq++);
									RequestRTMPTHolder requestTempTMTPHolder = (RequestRTMPTHolder)requestPending.get(key);
									if (requestTempTMTPHolder == null) {
										break;
									}
									if (requestTempTMTPHolder.buffer != null) {
										totalBufferLength += requestTempTMTPHolder.buffer.length;
									}

									if (requestTempTMTPHolder.reqType == 4) {
										hasShutdown = true;
									}
								}

								// If no request in the run carries data, no buffer is made, the
								// request stays a status request, and a queued close is not
								// recorded here.
								if (totalBufferLength > 0) {
									totalBuffer = ByteBuffer.allocate(totalBufferLength, false);
								}

								tmpSeq = sequence;

								while (true) {
									Long key = new Long(tmpSeq++);
									RequestRTMPTHolder requestTempTMTPHolder = (RequestRTMPTHolder)requestPending.remove(key);
									if (requestTempTMTPHolder == null) {
										break;
									}
									client.setRequestRTMPTSequence(requestTempTMTPHolder.sequence+1);

									if (requestTempTMTPHolder.buffer != null) {
										totalBuffer.put(requestTempTMTPHolder.buffer);
									}

								}

								if (totalBuffer != null) {
									body = totalBuffer;
									bodyIndex = 0;
									bodyLength = totalBufferLength;

									// Each put advanced the position, so it is rewound before the
									// merged buffer is read as the body.
									body.position(0);
									reqType = 2;
									if (hasShutdown) {
										client.setShutdownClient(true);
									}
								}
							} else {
								// check if we have to much data pending
								Iterator it = requestPending.values().iterator();
								// Out-of-order arrival: too many queued bytes or entries flags the
								// client for shutdown. The status branch below then closes it.
								int totalBufferLength = 0;
								while (it.hasNext()) {
									RequestRTMPTHolder requestTempTMTPHolder = (RequestRTMPTHolder)it.next();
									if (requestTempTMTPHolder.buffer != null) {
										totalBufferLength += requestTempTMTPHolder.buffer.length;
									}
								}
								if (totalBufferLength > client.getMaximumPendingReadBytes() || requestPending.size() > 200) {
									// shutdown the connection
									client.setShutdownClient(true);
								}
							}
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.replace(0x843,"") + client.getClientId()+Base64.replace(0x6c,"")+ requestPending.size()+JSON.insert("",0x94)+sequence+ "" + client.getRequestRTMPTSequence());

						}

					} else {
						client.setRequestRTMPTSequence(sequence+1);
					}
				}

				boolean createResp = true;

				switch (reqType) {
				case 2:
					client.touch();
					client.incrementTotalInBytes(bodyLength);

					int handshake = client.getHandshake();

					// Stage 0 needs the 1-byte type plus the 1536-byte client block (1537 bytes).
					// Shorter input is saved and merged on the next request by readRequestBody.
					// Example: 1000 bytes are held, 600 more make 1600, and the last 63 bytes are
					// kept as leftover.
					if (handshake == 0) {

						byte b[] = readRequestBody(client, body, bodyIndex, bodyLength);
						if (logger != null)
							logger.info(Base64.replace(0x15A/0x37,"")+ b.length);

						if (b.length >= 1536 + 1) {

							client.setHandshake(1);
							// Index 1536 is the final byte of the client block, which spans
							// indices 1 to 1536.
							client.setLastHandshakeByte(b[1536]);

							int  i=0;
							IServer server = Server.getInstance();

							int wowzClientVersion = WOWZUtils.getWOWZClientVersion(b, 1);
							if(((Server)server).debugWOWZProtocol) {
								WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.replace(0x118/0x35,"")+wowzClientVersion+Base64.replace(0x6e9,"")+server.isAcceptWOWZConnections());
							}

							OutputStream outputStream = resp.getOutputStream();

							// The alternate protocol 4 is used only when the block reports a
							// version of 1 or more and the server accepts such connections.
							if (wowzClientVersion >= 1 && server.isAcceptWOWZConnections()) {

								WOWZSession wowzSession = new WOWZSession(wowzClientVersion, 0);

								client.setProtocol(4);
								client.setWowzSession(wowzSession);

								IFasterByteArrayOutputStream.setProtocol(outputStream,client.getProtocol());
								IFasterByteArrayOutputStream.setWOWZSession(outputStream, wowzSession);


								boolean encrypted = false;
								client.setEncrypted(encrypted);

								byte[] clientHandshake = new byte[1536];
								System.arraycopy(b, 1, clientHandshake, 0, clientHandshake.length);

								// Only the first byte of this array is written.
								byte[] header = new byte[1+3];

								header[0] = RequestConnectHandshake.getServerHandshakeType(b[0]);

								// Reply layout: one type byte, the fixed server block, then an
								// echo of the client's 1536 bytes; i counts them for output
								// statistics.
								outputStream.write(header, 0, 1); i += 1;

								outputStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1); i+= RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length;
								outputStream.write(clientHandshake); i+=clientHandshake.length;
							}
							else {

								// Type byte 6 selects the encrypted handshake. Without a provider
								// the client is reset to stage 0 and its connection is killed.
								boolean encrypted = b[0] == 6;

								if (encrypted && RequestConnectHandshake.rtmpTransportSecureHandshakeProvider==null) {
									WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(Base64.replace(0x43,""));
									client.setHandshake(0);
									RequestProcessData.killConnection(vhost, client);
									return;
								}

								client.setEncrypted(encrypted);

								int clientHandshakeLocation=1;
								byte[] clientHandshake = null;
								// When the byte at index 5 is zero the client block is echoed as
								// is; otherwise the reply is generated from the located part of
								// the block.
								if (b[5] == 0x00) {
									clientHandshake = new byte[1536];
									System.arraycopy(b, 1, clientHandshake, 0, clientHandshake.length);
								} else {
									clientHandshakeLocation = RequestConnectHandshake.getClientHandshakeLocation(b, 1);
									clientHandshake = RequestConnectHandshake.generateServerHandshake(b, 1, clientHandshakeLocation, encrypted);
								}
								byte serverHandshakeType = RequestConnectHandshake.getServerHandshakeType(b[0]);
								
								byte[] header = new byte[2];
								
								// Protocol 1 writes only the type byte. Other protocols prefix a 1
								// byte, the same leading byte that data responses use below.
								if (req.getProtocol() == 1) {
									header[0] = serverHandshakeType;
									outputStream.write(header, 0, 1); i += 1;
								}
								else {
									header[0] = 1;
									header[1] = serverHandshakeType;
									outputStream.write(header, 0, 2); i += 2;
								}

								if (encrypted) {
									outputStream.write(RequestConnectHandshake.generateServerHandshake(client, b, 1, clientHandshakeLocation, encrypted));
								}
								else {
									outputStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
								}
								outputStream.write(clientHandshake);
								i+= (RequestConnectHandshake.clientHandshakeRTMPFMS3.length + clientHandshake.length);
							}

							client.incrementTotalOutBytes(i);

							// Bytes past the 1537-byte client part are kept for the next stage.
							if(b.length > (1536+1)) {
								client.setLeftOverData(b, 1+1536, b.length-(1+1536));
							}

							return;
						}
						else {
							client.setLeftOverData(b, 0, b.length);
							return;
						}
					}

					byte b[]=null;
					boolean doneProcessing=false;

					// Stage 1 waits for more than 1536 bytes. Its first 4 bytes set the timebase,
					// and everything after byte 1536 passes directly to stage 2 in the same call.
					// Example: 1600 bytes leave 64 for stage 2.
					if (handshake == 1) {
						b = readRequestBody(client, body, bodyIndex, bodyLength);
						if(logger != null)
							logger.debug(Base64.replace(0x610/0xe5,"") + b.length);

						if(b.length <= 1536) {
							client.setLeftOverData(b, 0, b.length);
							return;
						} else {
							client.setTimebase(~0L&((long)BufferUtils.byteArrayToInt(b, 0)));
							handshake = 2;
							client.setHandshake(handshake);
							byte sb[] = b;
							b = new byte[sb.length-1536];
							System.arraycopy(sb, 1536, b, 0, b.length);
						}
					}


					// Stage 2 processes the first message only once it is complete. RTMPT is
					// always processed; protocol 4 needs the header and the payload its size
					// names. Otherwise, incomplete input is saved as leftover.
					if (handshake == 2) {

						boolean doProcessNextRequestFunc = false;

						if(b == null) {
							b = readRequestBody(client, body, bodyIndex, bodyLength);
						}

						if (logger != null)
							logger.debug(Base64.replace(0x5B4/0xe8,"") + b.length);

						if (req.getProtocol() == 3) {
							doProcessNextRequestFunc = true;
						}
						else if (client.getProtocol() == 4) {
							WOWZSession wowzSession = client.getWowzSession();
							boolean pushBackData = true;
							if (b.length >= 1) {
								int hsize = wowzSession.getHeaderSize(b[0]);
								if (b.length >= hsize) {
									WOWZHeader headerData = wowzSession.parseHeader(b, 0, b.length);
									if (headerData != null && b.length >= hsize + headerData.size) {
										pushBackData = false;
										doProcessNextRequestFunc = true;
									}
								}
							}

							if (pushBackData) {
								client.setLeftOverData(b, 0, b.length);
							}
						} else {

							if (b.length > 12) {
								// Reads a 3-byte message length at offset 4 of the 12-byte header,
								// and adds one byte per extra chunk. Example: length 300 with
								// chunk size 128 gives 2 extra chunks, needing 314 bytes; length
								// 256 gives 1, needing 269.
								int totalmsgsize = BufferUtils.byteArrayToInt(b, 4, 3, false);
								int headerCnt = totalmsgsize / client.getReceiveChunkSize();
								if ((totalmsgsize % client.getReceiveChunkSize()) == 0) {
									headerCnt--;
								}

								if (b.length < 12 + totalmsgsize + headerCnt) {
									client.setLeftOverData(b, 0, b.length);
								} else {
									doProcessNextRequestFunc = true;
								}
							} else {
								client.setLeftOverData(b, 0, b.length);
							}
						}

						if (!doProcessNextRequestFunc) {
							return;
						}

						// After the first message the client is at stage 3, so later data skips
						// all of this and goes to ClientWorker.
						doneProcessing = true;
						handshake = 3;
						client.setHandshake(handshake);

						bodyLength = b.length;
						body = ByteBuffer.wrap(b);

						String myIp = req.getSessionInfo().getIpAddress();
						if (myIp != null) {
							client.setIp(myIp);
						}

						ArrayList respFuncs = new ArrayList();
						// Functions parsed from the message are collected into respFuncs and
						// executed only after parsing finishes.
						RequestProcessData.processNextRequest(vhost, client, body, 0, bodyLength, respFuncs);
						client.touch();
						RequestProcessFunctions.processFunctions(vhost, client, respFuncs);

						client.touch();
					}

					if(!doneProcessing) {

						// decrypt incoming data if needed
						IRTMPEncrypt dh = client.getRTMPEncryptHandlerIn();
						// Decrypts in place through the buffer's backing array, so the body must
						// be heap-backed.
						if (dh != null) {
							dh.encrypt(body.array(), bodyIndex, bodyLength);
						}

						ClientWorker.processNextReq(vhost, client, body, bodyIndex, bodyLength);
					}
					client.touch();
					break;
				case 4:
					// client closed request
					closeClient(client, req, resp);
					break;
				case 3:
					// client status request
					client.touch();
					if (req.getProtocol() == 1 
							|| req.getProtocol() == 4 ) {
						// Only protocols 1 and 4 run liveness validation on status polls.
						validateConnection(req, client);
					}
					client.checkPingTimeout();
					// A shutdown flagged by the queue limits or by a failed validation is carried
					// out here, and no response body is built.
					if (client.isShutdownClient()) {
						closeClient(client, req, resp);
						createResp = false;
					}
					break;
				default:
					break;
				}

				// create response
				if (createResp) {
					resp.addResponseListener(client.getWriteListener());

					client.touch();
					// Play data, shared-object updates and direct messages are pulled into the
					// pending queues only when the client allows sending.
					boolean sendData = client.canSendData();
					if (sendData) {
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}
					client.touch();

					ResponseFunctions respFuncs = client.getRespFunctions();
					ResponseStreams respStreams = client.getRespStreams();

					IFasterByteArrayOutputStream outputStream = (IFasterByteArrayOutputStream) resp.getOutputStream();
					IFasterByteArrayOutputStream.setProtocol(outputStream,client.getProtocol());
					IFasterByteArrayOutputStream.setWOWZSession(outputStream, client.getWowzSession());
					boolean doEncryption = false;
					int len = 0;

					// Protocols other than 1 and 4 always begin a response with one byte: 1 when
					// data follows, otherwise the idle byte chosen below.
					boolean needByteHeader = (req.getProtocol() != 1 && req.getProtocol() != 4 );

					if (sendData && (respFuncs.isPending() || respStreams.isPending())) {
					
						client.resetResponseIndex();


						if (req.getProtocol() != 1  
								&& req.getProtocol() != 4 ) {

							byte sendBytes[] = new byte[1];
							sendBytes[0] = 1;

							outputStream.write(sendBytes);
							len += sendBytes.length;
							doEncryption = true;
						}

						len += respFuncs.output(outputStream, client.getSendChunkSize());

						client.touch();

						len += respStreams.output(outputStream,client);

						client.touch();
						needByteHeader = false;
					}

					if (needByteHeader) {
						byte[] b = null;
						len = 1;

						b = new byte[1];
						// Counts consecutive empty responses since the last reset. Counts past the
						// end of the table always produce 0x21.
						int clientIndex = client.incResponseIndex();
						if (clientIndex >= EMPTY_BYTES.length) {
							b[0] = (byte)0x21;
						}
						else {
							b[0] = EMPTY_BYTES[clientIndex];
						}

						client.touch();
						outputStream.write(b);
						
						doEncryption = true;
					}

					if (len > 0) {
						client.incrementTotalOutBytes(len);
					}

					if (sendData) {
						client.doneSendData();
					}

					// Immediate idle is never requested for RTMPT responses.
					if (client.clearImmediateIdle() && req.getProtocol() != 3 ) {
						resp.setImmediateIdle(true);
					}


					IRTMPEncrypt eh = client.getRTMPEncryptHandlerOut();
					if (eh != null) {
						// The flag passed is true only when this response wrote a leading byte.
						outputStream.encrypt(eh, doEncryption);
					}
				}

				if ((req.getProtocol()==1 || req.getProtocol()==4 ) && reqType == 2) {
					// Data on protocols 1 and 4 counts as proof of life and postpones the next
					// validation ping.
					client.setLastValidateTime(System.currentTimeMillis());
				}
			}
		} catch (Exception ex) {
			// Exceptions are only printed; the response is left as far as it was built.
			ex.printStackTrace();
		}
	
		long ct=System.currentTimeMillis()-startTime;

	}

	/**
	 * Puts saved leftover bytes in front of the new body and clears them, so each byte is consumed
	 * once. Only the new bytes go through the incoming cipher, because leftover bytes were
	 * processed on arrival. Example: 1000 leftover plus 600 new gives 1600 bytes, with 1000-1599
	 * deciphered. The body is released, so callers must not read it afterwards.
	 */
	private static byte[] readRequestBody(Client client, ByteBuffer body, int bodyIndex, int bodyLength) {
		byte b[]=null;
		byte leftOverData[] = client.getLeftOverData();

		client.clearLeftOverData();
		IRTMPEncrypt eh = client.getRTMPEncryptHandlerIn();

		if (leftOverData != null) {
			b = new byte[leftOverData.length+bodyLength];
			System.arraycopy(leftOverData, 0, b, 0, leftOverData.length);
			body.position(bodyIndex);
			body.get(b, leftOverData.length, bodyLength);

			if (eh != null) {
				eh.encrypt(b, leftOverData.length, bodyLength);
			}
		}
		else {
			b = new byte[bodyLength];
			body.position(bodyIndex);
			body.get(b);

			if (eh != null) {
				eh.encrypt(b, 0, bodyLength);
			}
		}

		body.release();

		return b;
	}

	/**
	 * Removes the client from its vhost and marks the response closed; if the vhost cannot be
	 * found, nothing happens.
	 */
	private static void closeClient(Client client, RtmpRequestMessage req, RtmpResponseMessage resp) {
		int mClientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(req.getVHostName());
		if (vhost != null) {
			WMSLoggerFactory.getLogger(VHost.class).debug(JSON.insert("",0x1a9/0x5f) + req.getVHostName() + JSON.insert("",0x53)+mClientId);
			vhost.removeClient(mClientId);
			resp.setDidClose(true);
		}
	}

	/**
	 * Decides whether to ping the client and judge from IoSession write counters whether it still
	 * drains data. The first call only records the time. Later calls ping when the validation
	 * period has passed, or when scheduled write bytes exceed the limit, and never while a ping is
	 * outstanding.
	 */
	private static void validateConnection(final RtmpRequestMessage req,Client client) {

		long time = System.currentTimeMillis();
		long lastValidate=client.getLastValidateTime();
		long validationFrequency=client.getValidationFrequency();
		boolean isShutdown=false;
		long maxPendingWriteBytes=client.getMaximumPendingWriteBytes();

		if (maxPendingWriteBytes > 0) {
			IoSession session=client.getIoSession();
			long pendingWriteBytes =session != null?session.getScheduledWriteBytes():0;
			isShutdown =pendingWriteBytes>maxPendingWriteBytes;

		}

		if(lastValidate==0)
			client.setLastValidateTime(time);
		else {
			// Encoder clients are skipped unless validation is enabled for them, and a zero
			// frequency disables validation.
			if ((!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections()) && !client.isValidatingConnection() && validationFrequency > 0) {

				if (time-lastValidate > validationFrequency || isShutdown) {

					client.setValidatingConnection(true);
					time=System.currentTimeMillis();
					client.setLastValidateTime(time);
					final long startTime=time;

					// Snapshots the session's written bytes, first queued write id and scheduled
					// bytes at ping time, for comparison when the ping result arrives.
					class ValidateResult implements IModulePingResult
					{
						private long startTime=0;
						private long writtenBytes=0;
						private long firstWriteId=-1;
						private long scheduledBytes=0;
						
						public ValidateResult(Client client,long startTime)
						{
							this.startTime=startTime;
							IoSession session=client.getIoSession();
							if(session != null)
							{
								this.writtenBytes=session.getWrittenBytes();
								this.firstWriteId=session.getFirstWriteRequestId();
								this.scheduledBytes=session.getScheduledWriteBytes();
							}
						}
						/**
						 * The isTimeout flag ends as the keep decision: true resets the timer and
						 * clears the validating flag, while false shuts the client down.
						 */
						@Override
						public void onResult(IClient client, long txid,int result,boolean isTimeout) {

							Client myClient=(Client)client;
							IoSession session=myClient.getIoSession();
							
							long currWrittenBytes=0;
							long currFirstWriteId=-1;
							long lastPingWriteId=myClient.getLastPingWriteId();
							long currScheduledBytes=0;
							
							if(session != null)
							{
								currWrittenBytes=session.getWrittenBytes();
								currScheduledBytes=session.getScheduledWriteBytes();
								currFirstWriteId=session.getFirstWriteRequestId();
							}
							
							boolean doLogging=false; // set to true for debugging
							
							if(doLogging)
								WMSLoggerFactory.getLogger(null).info(JSON.insert("",-0x3)+myClient.getClientId()+JSON.insert("",0x5)+isTimeout + Base64.replace(0x37,"")+startTime + JSON.insert("",0x6)+myClient.getLastValidateTime()+Base64.replace(-0x1a,"")+scheduledBytes+Base64.replace(0x2c,"")+writtenBytes+Base64.replace(0x4,"")+currWrittenBytes);
							if(!isTimeout)
							{
								// Progress checks run only when the head of the write queue
								// changed since the previous result; the id is saved after each
								// result for the next comparison.
								if(lastPingWriteId == -1 || lastPingWriteId != currFirstWriteId)
								{

									// Written bytes that moved while data was scheduled show the
									// link is draining, so the client is kept.
									if(writtenBytes > 0 && currWrittenBytes > 0 && scheduledBytes > 0 && writtenBytes != currWrittenBytes)
									{
										if(doLogging)
											WMSLoggerFactory.getLogger(VHost.class).info(Base64.replace(0x7e5,"")+myClient.getClientId()+Base64.replace(0x4b,"")+scheduledBytes+JSON.insert("",0x17)+writtenBytes+""+currWrittenBytes);

										isTimeout = true;
									}
									

									// A validation time that changed since this ping started means
									// newer traffic was seen, so the client is kept.
									if(startTime != myClient.getLastValidateTime())
									{
										if(doLogging)
											WMSLoggerFactory.getLogger(VHost.class).info(JSON.insert("",-0xe)+myClient.getClientId()+Base64.replace(0x1c,"")+startTime+""+myClient.getLastValidateTime());
										isTimeout = true;
									}
								}
							}
							myClient.setLastPingWriteId(currFirstWriteId);
							
							String logString="";
							
							long maxPendingWriteBytes=myClient.getMaximumPendingWriteBytes();
							// A write backlog above the limit overrides the keep decision and
							// forces shutdown.
							if(maxPendingWriteBytes>0 && currScheduledBytes>maxPendingWriteBytes)
							{
								isTimeout = false;
								logString+=JSON.insert("",0x573)+currScheduledBytes+Base64.replace(0x87,"")+maxPendingWriteBytes+"";
							}
							if(lastPingWriteId != -1 && lastPingWriteId == currFirstWriteId)
							{
								logString+=JSON.insert("",0xc3)+lastPingWriteId+JSON.insert("",0x6)+currFirstWriteId+Base64.replace(0xa9,"")+firstWriteId+"";
							}
							

						
							if(!isTimeout)
							{
								WMSLoggerFactory.getLogger(VHost.class).info(JSON.insert("",0x1a7)+myClient.getClientId()+Base64.replace(-0x9,"")+logString,Base64.replace(0x25,""),"",0x191,myClient.getClientId()+"");
								myClient.setShutdownClient(true);
							}
							else
							{
								myClient.setValidatingConnection(false);
								myClient.setLastValidateTime(System.currentTimeMillis());
							}
						}
					}
					// The validating flag set above blocks further pings until this result clears
					// it or shuts the client down.
					client.ping(		new ValidateResult(client,startTime));
				}

			}
		}

		if (client.isValidatingConnection()) {
		}
	}
}
